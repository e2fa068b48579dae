/*
 * Escapes text for a quoted script string. Backslashes are doubled first, so the ones added later
 * stay single; quotes get a backslash; CR and LF are removed. Null returns null.
 */
package com.calvodex.erp.server.util;

public class HtmlUtil {
	public static String scriptEscape(String text){
		if(text == null){
			return null;
		}
		String[] chars = {"\\", "\"", "\'", "\n", "\r"};
		String result = text;
		for(String token : chars){
			if(result.contains(token)){
				if(token.equalsIgnoreCase("\\")){
					result = result.replaceAll(("\\"+token), "\\\\\\\\");
				}else if(token.equalsIgnoreCase("\n") || token.equalsIgnoreCase("\r")){
					result = result.replaceAll(token, "");
				}else{
					result = result.replaceAll(token, "\\\\"+token);
				}
			}
		}
		return result;
	}
}
