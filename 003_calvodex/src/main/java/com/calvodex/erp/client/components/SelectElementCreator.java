package com.calvodex.erp.client.components;

import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <p/>
 * This class returns the client side html string for the attributes of the
 * select element(<select name=selectNext> <option value=1>column 0</option>
 * <option value=1>column 1</option> <option value=2>column 2</option>
 * <option
 * value=3>column 3</option> </select>
 */
public class SelectElementCreator extends InputElementCreator {
    /**
     * <p/>
     * This method takes the properties and return the client side html String
     * for the attributes of the select element(<select name=selectNext> <option
     * value=1>column 0</option> <option value=1>column 1</option> <option
     * value=2>column 2</option> <option value=3>column 3</option> </select>
     * <p>
     *
     * @param elementProps a Properties variable value
     * @return Html format of the select element with it's attributes.
     */
    @Override
    public String getHtmlForElement(ResourceBundle resourceBundle, Properties elementProps, String value) {
        // The lists are removed from the caller's Properties so they are not written as
        // attributes. A second call with the same object finds no lists. serverValues must be
        // present, or size() below fails.
        List<String> clientValue = (List) elementProps.remove("clientValues");
        List<String> serverValue = (List) elementProps.remove("serverValues");

        if (clientValue == null) {
            // Without client values, the server values double as bundle keys for the labels.
            clientValue = serverValue;
        }

        // type is removed so it is not written on the SELECT tag.
        elementProps.remove("type");

        StringBuffer htmlCode = new StringBuffer();
        htmlCode.append("<SELECT ");
        htmlCode.append(getAttributesAsString(resourceBundle, elementProps, value));
        htmlCode.append(" >");

        for (int count = 0;
             count < serverValue.size();
             count++) {
            htmlCode.append("<OPTION value = \"" + getEscapedString(serverValue.get(count)) + "\" ");
            // An option is selected only when its server value equals the value argument exactly.
            if (serverValue.get(count).equals(value)) {
                htmlCode.append("selected ");
            }
            htmlCode.append(">");
            // Labels are localized, and clientValue must be at least as long as serverValue.
            htmlCode.append(resourceBundle.getString(clientValue.get(count)));
            htmlCode.append("</OPTION>");
        }
        htmlCode.append("</SELECT>");
        return htmlCode.toString();
    }
}
