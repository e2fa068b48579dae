/*
 * Keeps one shared manager that caches a CalvoDexResourceBundle and a JsMessage per Locale,
 * building each one on its first request and returning the cached object afterwards.
 */
package com.calvodex.erp.server.i18n;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/**
*
* <p>ResourceBundleMgr Utility Class</p>
*/
public class ResourceBundleMgr 
{
	private static ResourceBundleMgr instance = new ResourceBundleMgr();
	private HashMap<Locale,ResourceBundle> rbLocaleMap = null;
	private HashMap jsLocaleMap = null;
   /**
   * Constructs a Resource Bundle Manager Object Instance
   */
	private ResourceBundleMgr() 
	{
		rbLocaleMap = new HashMap<Locale,ResourceBundle>();
		jsLocaleMap = new HashMap();
	}
   /**
   * @return ResourceBundleMgr instance
   */
	public static ResourceBundleMgr getInstance()
	{
		return instance;
	}
   /**
   * @param Locale locale
   * @return CalvoDexResourceBundle rb
   */
	public CalvoDexResourceBundle getBundle(Locale locale)
	{
		CalvoDexResourceBundle rb = null;

		try
		{
			rb = (CalvoDexResourceBundle)rbLocaleMap.get(locale);
			if (rb == null) 
			{
				// If construction throws, the error is printed, nothing is cached and null is
				// returned, so the next call tries again.
				rb = new CalvoDexResourceBundle(locale); 
				rbLocaleMap.put(locale,rb);
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return rb;

	}
   /**
   * @return CalvoDexResourceBundle rb
   */
	public CalvoDexResourceBundle getBundle()
	{
		CalvoDexResourceBundle rb = null;
		// Uses the JVM default locale and shares the cache entry that getBundle(locale) would use
		// for that locale.
		Locale locale = Locale.getDefault();
		try
		{
			rb = (CalvoDexResourceBundle)rbLocaleMap.get(locale);
			if (rb == null) 
			{
				rb = new CalvoDexResourceBundle(locale); 
				rbLocaleMap.put(locale,rb);
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return rb;

	}
   /**
   * Returns JsMessage Object based on Locale
   * @param Locale locale
   * @return JsMessage jsMessage
   */
	public synchronized JsMessage getJsMessage(Locale locale)
	{
		JsMessage jsMessage = null;
		try
		{
			jsMessage = (JsMessage)jsLocaleMap.get(locale);
			// The JsMessage constructor handles its own load errors, so a locale whose file is
			// missing is cached with empty properties for the life of this manager.
			if(jsMessage == null)
			{
				jsMessage = new JsMessage(locale);
				jsLocaleMap.put(locale,jsMessage);
			}
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		return jsMessage;
	}

}
