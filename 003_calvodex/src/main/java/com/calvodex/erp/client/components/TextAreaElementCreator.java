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
        htmlCode.append(elementProps.get("value"));
        htmlCode.append("</TEXTAREA>");
        return htmlCode.toString();
    }
}
