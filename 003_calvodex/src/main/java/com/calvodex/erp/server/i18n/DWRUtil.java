/*
 * Looks up script messages in the JsMessage for a locale, splitting a comma-separated parameter
 * string into format arguments and returning the key itself when no message is found.
 */
package com.calvodex.erp.server.i18n;

import java.util.Locale;

/**
*
* <p>DirectWebRemote Utility Class</p>
*/
public class  DWRUtil{
	/**
	* Returns the Value for a Key
	* @param String Key, String ParamString, String Locale
	*/
	public String getMessageString(String key, String paramString, String userLocale)
	{
		Object[] params = null;
		String message = key;
		Locale locale = null;
		// Only the first two parts count: "en_US" gives language en and country US, while "en" or
		// "en_US_x" gives language en alone.
		String[] loc = userLocale.split("_");

		if(loc.length == 2)
			locale = new Locale(loc[0], loc[1]);
		else
			locale = new Locale(loc[0]);
		// An empty string means no arguments, so the pattern comes back unformatted.
		if (paramString.equals(""))
		{
			params = null;
		}
		else
		{
			params = (Object[])paramString.split(",");
		}

		JsMessage jsMessage = ResourceBundleMgr.getInstance().getJsMessage(locale);
		message = jsMessage.getValue(key, params);
		if(message == null)
			message = key;
		return message;
	}

	public static String getMessageString(String key, String paramString,Locale userLocale)
	{
		Object[] params = null;
		String message = key;
		if (paramString.equals(""))
		{
			params = null;
		}
		else
		{
			params = (Object[])paramString.split(",");
		}

		JsMessage jsMessage = ResourceBundleMgr.getInstance().getJsMessage(userLocale);
		message = jsMessage.getValue(key, params);
		if(message == null)
			message = key;
		return message;
	}

}
