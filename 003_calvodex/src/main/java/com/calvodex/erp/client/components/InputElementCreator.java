package com.calvodex.erp.client.components;

import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <p/>
 * This class returns the client side html string for the attributes of the
 * input element(<input type="text" name="agentName" id="agentName">
 */
public class InputElementCreator implements UICreator {
    /**
     * <p/>
     * This method invokes the method to return the client side html String
     * for the attributes of the input element(<input type="text"
     * name="agentName" id="agentName">
     * <p>
     *
     * @param elementProps a Properties variable value
     * @return a constructed tag contents
     */
    @Override
    public String constructCell(ResourceBundle resourceBundle, Properties elementProps, String value) {
        // Delegates to createElement, so subclasses that override getHtmlForElement change what
        // constructCell returns.
        return createElement(resourceBundle, elementProps, value);
    }

    /**
     * <p/>
     * This method takes the properties and return the client side html String
     * for the attributes of the input element(<input type="text"
     * name="agentName" id="agentName">
     * <p>
     *
     * @param elementProps a Properties variable value
     * @return Html format of the input element with it's attributes.
     */
    public String createElement(ResourceBundle resourceBundle, Properties elementProps, String value) {

        StringBuffer buffer = new StringBuffer();
        buffer.append(getHtmlForElement(resourceBundle, elementProps, value));
        return buffer.toString();
    }

    /**
     * <p/>
     * This method takes the properties and return the client side html String
     * for the attributes of the input element(<input type="text"
     * name="agentName" id="agentName">
     * <p>
     *
     * @param elementProps a Properties variable value
     * @return Html format of the input element with it's attributes.
     */
    public String getHtmlForElement(ResourceBundle resourceBundle, Properties elementProps, String value) {
        StringBuffer htmlCode = new StringBuffer("<INPUT ");
        htmlCode.append(getAttributesAsString(resourceBundle, elementProps, value));
        htmlCode.append(">");
        // Radio and checkbox inputs show their raw "value" property after the closing bracket as
        // label text. It comes straight from the properties, without escaping, the value argument
        // or a bundle lookup.
        String type = (String) elementProps.get("type");
        if ("radio".equals(type) || "checkbox".equals(type)) {
            htmlCode.append(elementProps.get("value"));
        }
        return htmlCode.toString();
    }

    /**
     * <p/>
     * This method takes the properties and return the String value that
     * contains the contents of the tag along with tag details like tag name,
     * tag properties and its values.
     * <p>
     *
     * @param elementProps a Properties variable value
     * @return Contents of the tag along with tag details
     */
    public String getAttributesAsString(ResourceBundle resourceBundle, Properties elementProps, String val) {
        // Starts with a space and ends each attribute with two spaces, each value in single
        // quotes. Example: type=text gives " type='text'  ".
        StringBuffer attrList = new StringBuffer(" "); //No I18N
        // Attributes follow the Properties key set order, which is hash based, so their order in
        // the tag is not fixed.
        Iterator<Object> attrIterator = elementProps.keySet().iterator();
        while (attrIterator.hasNext()) {
            String key = (String) attrIterator.next();
            // For "value", a non-null argument wins. Only when it is null is the property used, as
            // a bundle key.
            if (key.equals("value")) { //No I18N

                if (val != null) {
                    attrList.append(key);
                    attrList.append("='");//No I18N
                    String tmpstr = getEscapedString(val);
                    attrList.append(tmpstr);
                    attrList.append("'  ");//No I18N
                } else {
                    // getString throws MissingResourceException if the key is absent from the
                    // bundle.
                    String value = resourceBundle.getString((String) elementProps.get(key));
                    attrList.append(key);
                    attrList.append("='");//No I18N
                    String tmpstr = getEscapedString(value);
                    attrList.append(tmpstr);
                    attrList.append("'  ");//No I18N
                }
            } else if (key.equals("title")) { //No I18N
                String value = resourceBundle.getString((String) elementProps.get(key));
                attrList.append(key);
                attrList.append("='");//No I18N
                String tmpstr = getEscapedString(value);
                attrList.append(tmpstr);
                attrList.append("'  ");//No I18N
            } else {
                // Every other attribute is written literally. A non-String property value fails
                // this cast.
                String value = (String) elementProps.get(key);
                attrList.append(key);
                attrList.append("='");//No I18N
                String tmpstr = getEscapedString(value);
                attrList.append(tmpstr);
                attrList.append("'  ");//No I18N
            }
        }
        return attrList.toString();
    }

    /**
     * <p/>
     * This method takes the input value and return the String value in which
     * carriage returns, line feeds, quotes, ampersands and angle brackets are
     * replaced by numeric character references.
     * </p>
     *
     * @param text the String entered by user
     * @return String which has the escape characters
     */
    public static String getEscapedString(String text) {
        // A null input gives null, and StringBuffer.append writes it as "null".
        if (text == null) {
            return null;
        }
        StringBuffer charBuffer = new StringBuffer();
        for (int i = 0;
             i < text.length();
             i++) {
            char ch = text.charAt(i);
            if (ch == '\r' || ch == '\n' || ch == '"' || ch == '\''
                    || ch == '&' || ch == '<' || ch == '>') {
                charBuffer.append("&#");//No I18N
                // Writes the character code as a decimal reference. Example: '<' becomes "&#60;",
                // '\'' becomes "&#39;" and '\n' becomes "&#10;".
                charBuffer.append((int) ch);
                charBuffer.append(';');
            } else {
                charBuffer.append(ch);
            }
        }
        return charBuffer.toString();
    }
}
