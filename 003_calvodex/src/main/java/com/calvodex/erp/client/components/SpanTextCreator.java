/*
 * Builds an HTML span for one cell. It takes PREFIX_TEXT or SUFFIX_TEXT out of the properties,
 * writes the remaining properties as attributes through the inherited getAttributeAsString, then
 * adds a non-breaking space, the localized prefix, the value and the localized suffix.
 */
package com.calvodex.erp.client.components;

import java.util.Properties;
import java.util.ResourceBundle;

public class SpanTextCreator extends DefaultUICreator {
    /**
     * This method is used to create a String of <span></span> tag which is according to the Input.
     * @param resourceBundle ResourceBundle
     * @param cellProps Properties
     * @param val String
     * @returns a String.
     */
    @Override
    public String constructCell(ResourceBundle resourceBundle,Properties cellProps,String val){
    	StringBuffer htmlCode = new StringBuffer();
        if(cellProps.size() > 0) {
        	String displayText = null;
        	String suffixText = null;
        	htmlCode.append("<span ");
        	if(cellProps.get("PREFIX_TEXT") != null) {
        		// Removing the key changes the caller's Properties and keeps it out of the
        		// attributes. When both keys are set, only the prefix is taken, and SUFFIX_TEXT
        		// stays as an attribute.
        		displayText = (String)cellProps.remove("PREFIX_TEXT");
        	}
        	else if(cellProps.get("SUFFIX_TEXT") != null) {
        		suffixText = (String)cellProps.remove("SUFFIX_TEXT");
        	}
        	htmlCode.append(getAttributeAsString(cellProps,val));
			htmlCode.append(">&nbsp;");
			if(displayText != null) {
				htmlCode.append(resourceBundle.getString(displayText));
			}
			// The value is escaped as numeric references, so "a<b" becomes "a&#60;b".
			Object value = encodeText(val);
			// A null value falls back to the VALUE property, which is appended unescaped, and then
			// to "&nbsp;".
			if(val == null) {
				value = cellProps.get("VALUE");
				if(value == null) {
					value = new String("&nbsp;");
				}
			}
			htmlCode.append(value);
			if(suffixText != null) {
				htmlCode.append(resourceBundle.getString(suffixText));
			}
			htmlCode.append("</span>");
        }
		return htmlCode.toString();
    }

    private static String encodeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer charBuffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&' || ch == '<' || ch == '>' || ch == '"' || ch == '\'') {
                charBuffer.append("&#");
                charBuffer.append((int) ch);
                charBuffer.append(';');
            } else {
                charBuffer.append(ch);
            }
        }
        return charBuffer.toString();
    }

}
