package com.calvodex.erp.client.components;

import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This is a tag creator class for a <A></A> tag. 
*/
public class DefaultUICreator implements UICreator {
    /**
     * This method is used for generating a anchor tags (<A></A>).
     */
    @Override
    public String constructCell(ResourceBundle resourceBundle,Properties cellProps,String val){
        StringBuffer htmlCode = new StringBuffer();
        if(cellProps.size()>0)    {
            if(cellProps.get("LINK")!=null)        {
                htmlCode.append("<A ");
                htmlCode.append(getAttributeAsString(cellProps,val));
                htmlCode.append(">");
                if(cellProps.get("DISPLAY_TEXT")!=null) 	{
                	htmlCode.append("[");
                    htmlCode.append(resourceBundle.getString((String)cellProps.get("DISPLAY_TEXT")));
              		htmlCode.append("]");
                }
            }
            if(cellProps.get("icon_text") != null) {
            	htmlCode.append("<IMG SRC='images/"+cellProps.get("icon_text")+"' id='"+cellProps.get("id")+"'>");
            }
            if(cellProps.get("LINK") != null) {
            	htmlCode.append("</A>");
            }
        }
        return htmlCode.toString();
    }

    /**
     * This method builds the attribute list of a tag from the given properties.
     * @param cellProps Properties
     */
    public String getAttributeAsString(Properties cellProps, String val)    {
		StringBuffer attrList = new StringBuffer(" ");
		Iterator<Object> attrIterator = cellProps.keySet().iterator();
		while(attrIterator.hasNext())		{
			String key = (String)attrIterator.next();
			String value = (String)cellProps.get(key);
			attrList.append(key);
			attrList.append("='");
		
	        String tempStr=getEscapedString(value);
	        attrList.append(tempStr);
			attrList.append("' ");
		}
		return attrList.toString();
	}
    
    /**
     * This method is used to change the string.
     * @param text Actual String that need to be changed.
     * @returns a String.
     */
    public String getEscapedString(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer charBuffer = new StringBuffer();
        for (int len = 0; len < text.length(); len++) {
            char ch = text.charAt(len);
            if (ch == '\r' || ch == '\n' || ch == '"' || ch == '\'' || ch == '/') {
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
