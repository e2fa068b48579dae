/*
 * A single shared instance resolves which Locale a request or user should see and caches one
 * CalvoDexResourceBundle and one JsMessage per Locale. A locale comes from the session's
 * USER_LOCALE attribute, or else from the USER_LOCALE sym parameter, which holds a LocaleDetails
 * id. Ids 0 and -1 mean the browser's locale is followed. setUserLocale writes that parameter, the
 * session attributes and the per-user locale rows, so later getClientLocale, getBundle and
 * getJsMessage calls see the new choice.
 */
package com.calvodex.erp.server.i18n;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.audit.archive.Restore;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.o365.server.admin.PersonalizeHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ResourceBundleMgr extends ProductDataProvider {

	private static ResourceBundleMgr instance = new ResourceBundleMgr();
	/**
	 * Bundles are only ever added here, so each Locale's bundle is built once for the life of the
	 * instance.
	 */
	private HashMap<Locale,ResourceBundle> rbLocaleMap = new HashMap<Locale,ResourceBundle>();
	/**
	 * A raw map from Locale to JsMessage, shared by both getJsMessage overloads and getJsMessage2.
	 */
	private HashMap jsLocaleMap = new HashMap();
	
	public static ResourceBundleMgr getInstance() {
		return instance;
	}
	
	/**
	 * The check and the put run under the instance lock, so two threads asking for the same new
	 * Locale store one bundle.
	 */
	public synchronized CalvoDexResourceBundle getBundle(Locale locale) {
		CalvoDexResourceBundle rb = null;
		
		try
		{
			rb = (CalvoDexResourceBundle) rbLocaleMap.get(locale);
			if(rb == null) {
				rb = new CalvoDexResourceBundle(locale);
				rbLocaleMap.put(locale, rb);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rb;
	}
	
	public CalvoDexResourceBundle getBundle() {
		// Uses only the stored sym parameter and ignores any request or session.
		Locale locale = ResourceBundleMgr.getLocale(ResourceBundleMgr.getUserLocaleId());
		CalvoDexResourceBundle rb = this.getBundle(locale);
		return rb;
	}
	
	public CalvoDexResourceBundle getBundle(HttpServletRequest request) {
		Locale locale = null;
		try
		{
			locale = getClientLocale(request);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this.getBundle(locale);
	}
	
	public Locale getClientLocale(HttpServletRequest request) {
		Locale locale = null;
		try
		{
			// getSession() creates a session if none exists; a locale saved there by setUserLocale
			// wins over the server setting.
			HttpSession session = request.getSession();
			if(session.getAttribute("USER_LOCALE") != null){
				locale = (Locale) session.getAttribute("USER_LOCALE");
			}
			else{
				locale = this.getServerLocale(request);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return locale;
	}
	
	public synchronized JsMessage getJsMessage(HttpServletRequest request) {
		JsMessage jsMessage = null;
		try
		{
			Locale locale = getClientLocale(request);
			jsMessage = (JsMessage) jsLocaleMap.get(locale);
			if(jsMessage == null){
				jsMessage = new JsMessage(locale);
				jsLocaleMap.put(locale, jsMessage);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsMessage;
	}
	
	public synchronized String getJsMessage2(HttpServletRequest request) {
		String jsMessage = "";
		try
		{
			// Returns the messages as getString2's JSON string, and stores the JsMessage it used
			// in the shared cache.
			Locale locale = getClientLocale(request);
			JsMessage jsBundleObj = (JsMessage) jsLocaleMap.get(locale);
			jsBundleObj=null;
			if(jsBundleObj == null){
				jsBundleObj = new JsMessage(locale);
				jsLocaleMap.put(locale, jsBundleObj);
			}
			jsMessage = jsBundleObj.getString2();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsMessage;
	}
	
	public static Locale getLocale(Long localeId) {
		// The default stays en_US when no LocaleDetails row matches or the lookup throws.
		Locale locale = new Locale("en","US");
		try {			
			//to get locale Object
			Criteria crit = new Criteria(Column.getColumn("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
			if(!dObj.isEmpty())
			{
				Row r = dObj.getFirstRow("LocaleDetails");					
				String language = (String) r.get("LOCALE_LANGUAGE");		
				String country = (String)r.get("LOCALE_COUNTRY");
				// A language of "--" takes the locale string stored for the current credential's
				// session, split on "_": "fr_CA" gives Locale("fr","CA") and "fr" gives
				// Locale("fr"). With no credential or string, the result stays en_US.
				if(language.equals("--"))
				{
					Credential cred = AuthUtil.getUserCredential();
					if(cred !=null)
					{
						String localeStr = CommonUtil.getUserLocaleFromSession(cred.getSessionId());
						if(localeStr != null) {
							String[] localeArr = localeStr.split("_");
							if(localeArr.length == 2){
								locale = new Locale(localeArr[0], localeArr[1]);
							}
							else if(localeArr.length == 1){
								locale = new Locale(localeArr[0]);
							}
						}
					}
				}
				else if(country != null && !country.equals("")){
					locale = new Locale(language,country);
				}
				else{
					locale = new Locale(language);
				}
				
				 
			}
		}
	    catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return locale;
	}
	
	public static Long getUserLocaleId() {
		// -1 means no parameter is stored; an unparsable value also leaves -1.
		Long localeId = -1L;
		
		try {
			String locale = CommonUtil.getSymParameter("USER_LOCALE");
			if(locale != null) {
				localeId = Long.parseLong(locale);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return localeId;
	}
	
	public Locale getServerLocale(HttpServletRequest request) {
		Locale locale = null;
		Long localeId = getUserLocaleId();
		if(localeId == 0 || localeId == -1) {
			// For example, a browser locale of zh_TW becomes zh_CN and ar_SA becomes ar_EG, pt_BR
			// stays pt_BR, and a string of three or more parts keeps only the language.
			String[] localeArr = request.getLocale().toString().split("_");
			
			if(localeArr.length >= 1){
				
				if(localeArr[0].equals("zh")){
					locale = new Locale(localeArr[0], "CN");
				}
				else if(localeArr[0].equals("ar")){
					locale = new Locale(localeArr[0], "EG");
				}
				else if(localeArr.length == 2){
					locale = new Locale(localeArr[0], localeArr[1]);
				}
				else{
					locale = new Locale(localeArr[0]);
				}
			}
			else{
				locale = Locale.getDefault();
			}
		}
		else{
			locale = getLocale(localeId);
		}	
		return locale;
	}
	
	public static void setUserLocale(HttpServletRequest request, String lang, Long loginId) {	
		// The raw lang is stored before Long.parseLong, so a non-numeric lang is still saved as
		// the parameter while the rest is skipped and only the trace is printed.
		try {
			
			//to store locale_id on sym_parameters_table
			CommonUtil.updateSymParameter("USER_LOCALE", lang);
	
			//setting session for client side - passing user locale parameters to application
			long localeId = Long.parseLong(lang);
			Locale locale = getLocale(localeId);
			String language=locale.getLanguage().toString();
			String country=locale.getCountry().toString();

			// Follows the browser with the same zh/ar mapping as getServerLocale. A language-only
			// browser locale leaves country as "--", which then reaches the AdsLocaleDetails
			// lookup and DEFAULT_LOCALE.
			if(localeId == -1 || localeId == 0) {
				language="--";
				country="--";
				String[] localeArr = request.getLocale().toString().split("_");
					
				if(localeArr.length >= 1){
					language = localeArr[0];
					if(localeArr[0].equals("zh")){
						country = "CN";
						locale = new Locale(language, country);
					}
					else if(localeArr[0].equals("ar")){
						country = "EG";
						locale = new Locale(language, country);
					}
					else if(localeArr.length == 2){
						country = localeArr[1];
						locale = new Locale(language, country);
					}
					else{
						locale = new Locale(language);
					}
				}
				
				// Records the string form, such as "en_US", against the current credential's
				// session id.
				CommonUtil.setSessionProperty(AuthUtil.getUserCredential().getSessionId(),"USER_LOCALE",locale.toString());
			}
				
			HttpSession session = request.getSession();
			// getClientLocale checks this attribute first, so later bundle and message lookups for
			// this session use this locale.
			session.setAttribute("USER_LOCALE", locale);

			JSONObject systemSettings = new JSONObject();
			systemSettings.put("USER_LOCALE", locale);
			session.setAttribute("AAA_SYSTEM_SETTINGS", systemSettings);
				
			//to store locale_id for each user in AdsUserVsLocale table
			DataObject userObject = CommonUtil.getPersistence().get("AaaUser",  (Criteria) null);	
			// Every AaaUser row gets the same LOCALE_ID, taken from the AdsLocaleDetails row
			// matched by language and country. With no match, all users are skipped.
			Iterator iterator = userObject.getRows("AaaUser",(Criteria) null);

			while(iterator.hasNext()){
				Row userRow = (Row) iterator.next();
				Long userId = (Long)userRow.get("USER_ID");
				
				//to get ADS_locale_id from ADS_Locale_details table
				Criteria criteria=new Criteria(Column.getColumn("AdsLocaleDetails", "LANGUAGE"), language, QueryConstants.EQUAL);
				criteria.and(new Criteria(Column.getColumn("AdsLocaleDetails", "COUNTRY"), country, QueryConstants.EQUAL));
				DataObject adsLocaleObj = CommonUtil.getPersistence().get("AdsLocaleDetails", criteria);	
				
				if(!adsLocaleObj.isEmpty())
				{
					Row row= adsLocaleObj.getFirstRow("AdsLocaleDetails");
												
					//update the user's row in AdsUserVsLocale table, or add one if missing
					Criteria c = new Criteria(Column.getColumn("AdsUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);		
					DataObject adsUserLocaleObj = CommonUtil.getPersistence().get("AdsUserVsLocale", c);	
								
					// An existing row is updated in place; otherwise a new one is added, so each
					// user ends with one AdsUserVsLocale row when a match exists.
					if(!adsUserLocaleObj.isEmpty())
					{
						Row userLocaleRow = adsUserLocaleObj.getFirstRow("AdsUserVsLocale");
						userLocaleRow.set("USER_ID",userId);
						userLocaleRow.set("LOCALE_ID",row.get("LOCALE_ID"));
						adsUserLocaleObj.updateRow(userLocaleRow);
						CommonUtil.getPersistence().update(adsUserLocaleObj);
					}
					else
					{
						DataObject tempObj=CommonUtil.getPersistence().get("AdsUserVsLocale", (Criteria) null);
						Row userLocaleRow = new Row("AdsUserVsLocale");
						userLocaleRow.set("USER_ID",userId);
						userLocaleRow.set("LOCALE_ID",row.get("LOCALE_ID"));
						tempObj.addRow(userLocaleRow);
						CommonUtil.getPersistence().update(tempObj);
					}
					//to store locale details as DEFAULT_LOCALE in ADS_Product_Params table
					Criteria paramCriteria = new Criteria(Column.getColumn("AdsProductParams", "PARAM_NAME"), "DEFAULT_LOCALE", QueryConstants.EQUAL);
					UpdateQuery updateQuery = new UpdateQueryImpl("AdsProductParams");
					updateQuery.setUpdateColumn("PARAM_VALUE", language+"_"+country);
					updateQuery.setCriteria(paramCriteria);
					CommonUtil.getPersistence().update(updateQuery);
				}	
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void postChanges(Long userId, Long localeId) throws Exception{
		
		// The restore category map is loaded and the user's ADS locale id is recorded before each
		// audit category reinitializes its variable list. Exceptions reach the caller.
		Restore restore = Restore.getInstance();
		restore.loadCategoryMap();
		 
		localeId = CommonUtil.getADSLocaleId(localeId);			
		PersonalizeHandler.userVsLocale.put(userId, localeId);
		HashMap categoryMap = AuditCategoryHandler.getInstance().getCategories();
		Iterator itr = (categoryMap.keySet()).iterator();
		Object catId;
		while(itr.hasNext())
		{
			catId = itr.next();
			Category catObj = (Category)categoryMap.get(catId);
			catObj.reinitalizeVariablesList();
		}
     }

     public void updateLocaleDetails(Long localeId, String language, String country){
    	 try
    	 {
	    	 // Rewrites the language and country of an existing row, which getLocale reads on its
	    	 // next call; an unknown id changes nothing.
	    	 Criteria crit = new Criteria(Column.getColumn("LocaleDetails", "LOCALE_ID"), localeId, QueryConstants.EQUAL);
				DataObject dObj = CommonUtil.getPersistence().get("LocaleDetails", crit);
				if(!dObj.isEmpty())
				{
					Row r = dObj.getFirstRow("LocaleDetails");					
					r.set("LOCALE_LANGUAGE", language);		
					r.set("LOCALE_COUNTRY", country);
					dObj.updateRow(r);
					CommonUtil.getPersistence().update(dObj);
				}
    	 }
    	 catch( Exception ex )
    	 {
    		ex.printStackTrace();
    	 }
	}
		 
    public Locale getAdminLocale() {
    	Locale locale = new Locale("en","US");
    	try
 		{
 			// Same as getLocale(getUserLocaleId()), with en_US kept if that throws.
 			locale = this.getLocale(this.getUserLocaleId());
 		}
 		catch (Exception e)
 		{
 			e.printStackTrace();
 		}
     	return locale;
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
			// Shares its cache with getJsMessage(HttpServletRequest), so both return the same
			// object for a given Locale.
			jsMessage = (JsMessage)jsLocaleMap.get(locale);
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
