package com.calvodex.erp.client.components;

import java.util.Properties;
import java.util.ResourceBundle;

public class TextAreaElementCreator extends InputElementCreator {
	/**
	 * This method is used for getting the html tags of a TEXTAREA element.
	 * @param resourceBundle ResourceBundle
	 * @param elementProps Properties
	 * @returns a String.
	 */
    @Override
    public String getHtmlForElement(ResourceBundle resourceBundle, Properties elementProps, String value) {
        StringBuffer htmlCode = new StringBuffer("<TEXTAREA ");
        htmlCode.append(getAttributesAsString(resourceBundle, elementProps, value));
        htmlCode.append(">");
        String text = (value != null) ? value : elementProps.getProperty("value");
        if (value == null && text != null) {
            text = resourceBundle.getString(text);
        }
        htmlCode.append(text != null ? getEscapedString(text) : "");
        htmlCode.append("</TEXTAREA>");
        return htmlCode.toString();
    }
}
