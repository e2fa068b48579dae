/*
 * Hands out CalvoDexResourceBundle and JsMessage objects from one shared instance and caches them
 * by Locale in two maps. When a request is given, the locale comes from the session attribute
 * USER_LOCALE. Otherwise it comes from the stored USER_LOCALE system parameter, a LocaleDetails
 * row id that is resolved through the persistence layer. setUserLocale writes both the parameter
 * and the session, and updateLocaleDetails edits the row itself.
 */
package com.calvodex.erp.server.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ResourceBundleMgr {
   private static ResourceBundleMgr instance = new ResourceBundleMgr();
   private HashMap<Locale, ResourceBundle> rbLocaleMap = new HashMap<>();
   private HashMap jsLocaleMap = new HashMap();
    private  ResourceBundleMgr() {
	
    }
    public static ResourceBundleMgr getInstance() {
        return instance;
    }
    
    /**
     * Synchronized on the instance, so two threads missing the same locale cannot both build and
     * store a bundle. A null locale is a valid HashMap key and still builds a bundle.
     */
    private synchronized CalvoDexResourceBundle getBundle(Locale locale){
    	CalvoDexResourceBundle rb = null;
    	try{
        rb = (CalvoDexResourceBundle)rbLocaleMap.get(locale);
        if(rb == null){
            rb = new CalvoDexResourceBundle(locale);
            rbLocaleMap.put(locale, rb);
           
        }
       }
    	catch(Exception e){e.printStackTrace();}
        return rb;
    }
    
    public CalvoDexResourceBundle getBundle() {   

        // Uses the server-wide locale and ignores any session setting.
        CalvoDexResourceBundle rb = getBundle(getServerLocale());
	 return rb;
    }
    
 	public CalvoDexResourceBundle getBundle(HttpServletRequest request) {
        Locale locale = null;
        try{
        	locale = getClientLocale(request);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return getBundle(locale);
    }

    /**
     * A session without USER_LOCALE falls back to the server locale. Any exception, such as one
     * from a null request, returns null.
     */
    public Locale getClientLocale(HttpServletRequest request) {
        Locale locale = null;
        try{
            HttpSession session = request.getSession();
        	if((session.getAttribute("USER_LOCALE") != null))
        	   locale = (Locale) session.getAttribute("USER_LOCALE");
        	else
        	   locale = getServerLocale();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
        return locale;
    }
    
    public JsMessage getJsMessage(HttpServletRequest request){
    	 JsMessage jsMessage = null;
    	try{
    		Locale locale    = getClientLocale(request);
    		// Locks jsLocaleMap, a different monitor from the one guarding the bundle cache, while
    		// the cache is checked and filled.
    		synchronized(jsLocaleMap){
    		jsMessage = (JsMessage)jsLocaleMap.get(locale);
    		 if(jsMessage == null){
    			 jsMessage = new JsMessage(locale);
    			jsLocaleMap.put(locale,jsMessage);  
             }
    		}
    	}
    	catch (Exception e) {
            e.printStackTrace();
        }
    	return jsMessage;  
    }
    
    public String getJsMessage2(HttpServletRequest request){
    	String jsMessage = "";
    	try
        {
            Locale locale = getClientLocale(request);
            JsMessage jsBundleObj;
            synchronized(jsLocaleMap){
            jsBundleObj = (JsMessage)jsLocaleMap.get(locale);
            jsBundleObj=null;
            if(jsBundleObj == null){
                jsBundleObj = new JsMessage(locale);
                jsLocaleMap.put(locale, jsBundleObj);
            }
            }
            jsMessage = jsBundleObj.getString2();
         }
         catch(Exception e){
             e.printStackTrace();
         }
    	return jsMessage;
    }
    
public static Locale getLocale(Long localeId)
{
 	// en_US is returned when no row matches the id or when the lookup fails.
 	Locale locale = new Locale("en","US");
         try
         {
	        Criteria crit = new Criteria(Column.getColumn("LocaleDetails", "LOCALE_ID"), localeId, 0);
	        DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
	        if(!dObj.isEmpty())
	        {
	        	Row r = dObj.getFirstRow("LocaleDetails");
				
				String language = (String) r.get("LOCALE_LANGUAGE");
				String country  = (String) r.get("LOCALE_COUNTRY");
				// A row with a null or empty country gives a language-only Locale.
				if(country != null && !country.equals(""))
				{
				   locale = new Locale(language,country);
				}
				else
				{
				   locale = new Locale(language);
				}
	        }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return locale;
 }

	 public static Long getUserLocaleId(){
	 	 // -1 means the parameter is unset or not a number; 'abc' leaves -1 because the parse
	 	 // throws before the assignment.
	 	 Long localeId = -1L;
	 	try{
	 		String locale = CommonUtil.getSymParameter("USER_LOCALE");
	 		if(locale != null){
	 			localeId = Long.parseLong(locale);
	 		}
	 	}
	 	catch(Exception e){
	 		e.printStackTrace();
	 	}
	 	return localeId;
	 }
	
    public Locale getServerLocale() {   
    	Locale locale = null;
		Long localeId = ResourceBundleMgr.getUserLocaleId();
		// Ids 0 and -1 both select the JVM default locale instead of a database lookup.
		if(localeId!=0 && localeId!=-1)
		locale = ResourceBundleMgr.getLocale(localeId);
		else
		locale = Locale.getDefault();
	return locale;
    }
   
    
	public static void setUserLocale(HttpServletRequest request,String lang){
		try{
			// The parameter is written before parsing. A non-numeric lang is therefore stored, but
			// the session stays unchanged once parseLong throws.
			CommonUtil.updateSymParameter("USER_LOCALE",lang);
			long localeId = Long.parseLong(lang);
			Locale locale = ResourceBundleMgr.getLocale(localeId);
			HttpSession session = request.getSession();
			session.setAttribute("USER_LOCALE", locale );
			// Mirrors the locale into a new JSONObject under AAA_SYSTEM_SETTINGS, replacing
			// whatever was stored there.
			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE", locale);
			session.setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	public void updateLocaleDetails(Long localeId,String language,String country)
	{
		try{
			
			Criteria crit = new Criteria(Column.getColumn("LocaleDetails", "LOCALE_ID"), localeId, 0);
	        DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
	        // Only the first matching row is changed; an unknown id leaves the table untouched.
	        if(!dObj.isEmpty()){
				Row r = dObj.getFirstRow("LocaleDetails");
				r.set("LOCALE_LANGUAGE",language);
				r.set("LOCALE_COUNTRY",country);
				dObj.updateRow(r);
				CommonUtil.getPersistence().update(dObj);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	
}
