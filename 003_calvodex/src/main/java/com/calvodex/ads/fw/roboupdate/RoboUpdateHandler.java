/*
 * Reads and saves the automatic-update schedule for this product and, when the product parameter
 * ROBO_UPDATE_TYPE is set, for the other products in ADSProducts, which are reached through
 * RestAPI calls. On save, setSchedulerSettings gathers the checked tags with getSelectedProducts
 * and builds the product list with getSelectedProductDetails. It sends SET_UPDATE_SCHEDULER to
 * each other product, then saves this product's settings last through setUpdateSchedulerSettings.
 * That call rewrites the ADSRoboUpdateManager row and rebuilds the schedule rows. The read side
 * (getSchedulerSettings, getCalendarSettings) and the history chain (getRecentUpdateDetails, then
 * getUpdateHistoryList, then getAllUpdateHistory) log failures at INFO and return whatever was
 * built so far.
 */
package com.calvodex.ads.fw.roboupdate;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoboUpdateHandler {

	/**
	 * Shared logger; every method here catches its own exceptions and logs them at INFO instead of
	 * rethrowing.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger"); 

	/**
	 * Copies each column of the first ADSRoboUpdateManager row into the result as a string, except
	 * CONFIGURED_PRODUCTS, which becomes the product array from getSelectedProductDetails; an
	 * exception partway leaves the columns copied so far.
	 */
	public static JSONObject getSchedulerSettings() {
		JSONObject schedulerSettings = new JSONObject();
		try {
			DataObject sharefolderDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
			Row sfrow = sharefolderDO.getFirstRow("ADSRoboUpdateManager");
			List<String> columns = sfrow.getColumns();
			for (String col : columns) {
				if (col.equals("CONFIGURED_PRODUCTS")) {
					// The stored value is a list's string form such as "[tagA, tagB]", and a null
					// column becomes "null", so later membership checks are substring tests on
					// this text.
					String checkedProducts=String.valueOf(sfrow.get(col));
					schedulerSettings.put(col, getSelectedProductDetails(checkedProducts));	
				}else {
					schedulerSettings.put(col, String.valueOf(sfrow.get(col)));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in reading scheduler settings from DB",e);
		}
		return schedulerSettings;
	}

	/**
	 * Builds one entry per product: this product first, always and without a version check, then,
	 * only if ROBO_UPDATE_TYPE is set, every ADSProducts row whose remote update API doesn't
	 * report an unsupported version. productsConfigured is a substring test, so a tag "AB" counts
	 * as configured when checkedProducts is "[ABC]".
	 */
	public static JSONArray getSelectedProductDetails(String checkedProducts){
		// Reset for each remote product inside the loop so one unsupported product doesn't hide
		// the next.
		Boolean isSupportedVersion=true;
		JSONArray configuredproductDetails=new JSONArray();
		JSONObject productDetails=null;
		Long productID=0L;
		try{
			List<String> tableList = new ArrayList<String>();
			Criteria c=new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL); 
			DataObject dO =  CommonUtil.getPersistence().get("ADSProducts", c);
			Row r = dO.getRow("ADSProducts");
			productDetails=new JSONObject();
			productDetails.put("productID",r.get("PRODUCT_ID"));
			productDetails.put("productName",r.get("PRODUCT_NAME"));
			productDetails.put("displayName",r.get("DISPLAY_NAME"));
			productDetails.put("tagName",r.get("TAG_NAME"));
			productDetails.put("productsConfigured", checkedProducts.contains(r.get("TAG_NAME").toString())?true:false);
			configuredproductDetails.put(productDetails);
			if(CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE")!=null){
				c=null;
				tableList.add("ADSProducts");
				tableList.add("ADSProductDetails");    
				dO = CommonUtil.getPersistence().get(tableList,(Criteria)null);
				Iterator i = dO.getRows("ADSProducts",(Criteria) null);
				while(i.hasNext())
				{					
					isSupportedVersion=true;
					r=(Row) i.next();
					productID=(Long) r.get("PRODUCT_ID");
					try{
						Properties params = new Properties();
						RestAPI api = new RestAPI();
						// The reply is read as a JSON array and only its first object is
						// inspected; an ERROR_CODE without PRODUCT_NAME marks an error, and only
						// code 00000006 excludes the product.
						api.execute(productID,"GET_UPDATE_DETAILS", params);
						JSONArray responseArr = new JSONArray(api.getResponseText());
						JSONObject response = responseArr.getJSONObject(0);
						if(!response.has("PRODUCT_NAME") && response.has("ERROR_CODE")){
							String response_msg=response.getString("ERROR_CODE");
							isSupportedVersion = response_msg.contains("00000006")? false: true;
						}
					}
					catch(Exception e){
						// Thrown errors exclude the product only for 00000006 or an HTTP 400;
						// other failures, such as a refused connection, keep it in the list.
						if(e.getMessage()!=null && (e.getMessage().contains("00000006")|| e.getMessage().contains("HTTP response code: 400"))){
							isSupportedVersion=false;
						}
					}
					if(isSupportedVersion){
						productDetails=new JSONObject();
						productDetails.put("productID",r.get("PRODUCT_ID"));
						productDetails.put("productName",r.get("PRODUCT_NAME"));
						productDetails.put("displayName",r.get("DISPLAY_NAME"));
						productDetails.put("tagName",r.get("TAG_NAME"));
						productDetails.put("productsConfigured", checkedProducts.contains(r.get("TAG_NAME").toString())?true:false);
						configuredproductDetails.put(productDetails);	
					}}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in getting details from DB",e);
		}
		return configuredproductDetails;
	}
	/**
	 * Returns the tags of products whose request parameter equals exactly "true" (case-sensitive).
	 * This product's row is also in ADSProducts, so its tag can be added twice; callers only test
	 * the list's string form with contains, so the duplicate changes nothing.
	 */
	public static List getSelectedProducts(HttpServletRequest request){
		List<String> configuredProducts=new ArrayList<String>();
		List<String> tableList = new ArrayList<String>();
		try{
			Criteria c=null;
			tableList.add("ADSProducts");
			tableList.add("ADSProductDetails");    
			DataObject dO = CommonUtil.getPersistence().get(tableList,(Criteria)null);      
			Iterator<Row> i = dO.getRows("ADSProducts",(Criteria) null); 
			while(i.hasNext())
			{
				Row r=i.next();
				String products=request.getParameter(r.get("TAG_NAME").toString());
				if(products!=null && products.equals("true")){
					configuredProducts.add(r.get("TAG_NAME").toString());
				}}
			c=new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL); 
			dO =  CommonUtil.getPersistence().get("ADSProducts", c);
			Row r = dO.getRow("ADSProducts");
			String products=request.getParameter(r.get("TAG_NAME").toString());
			if(products!=null && products.equals("true")){
				configuredProducts.add(r.get("TAG_NAME").toString());
			}		
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating scheduler settings into DB",e);
		}
		return configuredProducts;
	}
	
	/**
	 * Reads REPEAT_FREQUENCY, ENABLE_UPDATE, NOTIFY_ADMIN, UPDATE_MY_SELF and NOTIFY_AFTER_UPGRADE
	 * with toString, so a missing one throws, is logged, and an empty array is returned. IS_EMBER
	 * may be absent; that makes every listed product be processed whether checked or not.
	 */
	public static JSONArray setSchedulerSettings(HttpServletRequest request) {
		boolean saveSchedulerStatus=false;
		JSONArray integratedProducts=new JSONArray();
		Properties currentProductSchedulerDetails=new Properties();
		JSONObject currentProductStatus= new JSONObject();
		try {
			String repeatFrequency = request.getParameter("REPEAT_FREQUENCY").toString();
			String enableAutoUpdate = request.getParameter("ENABLE_UPDATE").toString();
			String notifyAdmin = request.getParameter("NOTIFY_ADMIN").toString();
			String updateSelf = request.getParameter("UPDATE_MY_SELF").toString();
			String notifyAfterUpgrade = request.getParameter("NOTIFY_AFTER_UPGRADE").toString();
			String isEmber = request.getParameter("IS_EMBER");
			List configuredProducts = getSelectedProducts(request);
			// Passing this request's selection as the checked string makes productsConfigured
			// reflect the new choice rather than the stored one.
			JSONArray productDetails=getSelectedProductDetails(configuredProducts.toString());
			String currentProduct=CommonUtil.getProductName();
			boolean apiSuccess=false;
			for(int i=0;i<productDetails.length();i++){
				Properties schedulerDetails = new Properties();
				saveSchedulerStatus=false;
				JSONObject integratedProductNames=productDetails.getJSONObject(i);
				String productName=integratedProductNames.getString("productName");
				JSONObject productStatus= new JSONObject();
				productStatus.put("PRODUCT_NAME", integratedProductNames.getString("displayName"));
                schedulerDetails.put("PRODUCT_NAME", integratedProductNames.getString("tagName"));
				schedulerDetails.put("CONFIGURED_PRODUCTS", configuredProducts);
				// Unchecked products are skipped only when IS_EMBER is present; without it each
				// listed product gets settings, usually disabled ones.
				if(configuredProducts.toString().contains(schedulerDetails.get("PRODUCT_NAME").toString()) || isEmber==null){
					schedulerDetails.put("ENABLE_UPDATE", enableAutoUpdate);
					// A full schedule is built only when updates are enabled and the product is
					// either checked or is this product; otherwise it falls to the disabled
					// settings below.
					if(enableAutoUpdate.equalsIgnoreCase("true") && (integratedProductNames.optString("productsConfigured").equals("true") || currentProduct.equalsIgnoreCase(productName))){
						schedulerDetails.put("REPEAT_FREQUENCY", repeatFrequency);
						schedulerDetails.put("HOURS", request.getParameter("HOURS").toString());
						schedulerDetails.put("MINUTES", request.getParameter("MINUTES").toString());
						schedulerDetails.put("DAY_OF_WEEK", request.getParameter("DAY_OF_WEEK").toString());
						schedulerDetails.put("DATE_OF_MONTH", request.getParameter("DATE_OF_MONTH").toString());
						schedulerDetails.put("ENABLE_SCHEDULER", "true");
						schedulerDetails.put("UPDATE_MY_SELF", updateSelf);
						schedulerDetails.put("NOTIFY_ADMIN", notifyAdmin);
						schedulerDetails.put("NOTIFY_AFTER_UPGRADE", notifyAfterUpgrade);					
					}
					else{
						// ENABLE_UPDATE is forced to "false" here even if the request said true,
						// which later lets setUpdateSchedulerSettings pass its gate and clear the
						// stored columns.
						RoboUpdateUtil.updateColumnsSelfProduct(productName, false, false);
						schedulerDetails.put("ENABLE_SCHEDULER", "false");
						schedulerDetails.put("ENABLE_UPDATE", "false");
					}
					// Other products are saved remotely right away; this product, and every
					// product when ROBO_UPDATE_TYPE is unset, goes to the else branch and is saved
					// locally after the loop.
					if(!currentProduct.equalsIgnoreCase(productName) && CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE")!=null){
						try{
							Properties params = new Properties();
							RestAPI api= new RestAPI();
							params.put("schedulerSettings", schedulerDetails);
							api.execute(integratedProductNames.getLong("productID"),"SET_UPDATE_SCHEDULER", params);	
							String responseText = api.getResponseText();
							// A reply of "true" or "false" sets the status, any other text becomes
							// a localized error, and a null reply leaves the status false.
							if(responseText!=null){
								if(responseText.equalsIgnoreCase("true")){
									saveSchedulerStatus=true;
								}
								else if(responseText.equalsIgnoreCase("false")){
									saveSchedulerStatus=false;
								}
								else{
									productStatus.put("EXCEPTION", getErrorMessage(responseText));
								}
							}
							productStatus.put("STATUS",saveSchedulerStatus);
							// Becomes true if at least one remote save succeeded;
							// setUpdateSchedulerSettings uses it to decide whether to write the
							// local tables.
							apiSuccess |= saveSchedulerStatus;
						}
						catch(Exception e){
							productStatus.put("EXCEPTION",getErrorMessage(e.getMessage()));
							logger.log(Level.INFO,e.getMessage(),e);
						}
						integratedProducts.put(productStatus);
					}
					else
					{
						// This product unchecked: its scheduler is turned off, while ENABLE_UPDATE
						// keeps the value set above.
						if(!configuredProducts.toString().contains(schedulerDetails.get("PRODUCT_NAME").toString())){
							schedulerDetails.put("ENABLE_SCHEDULER", "false");
						}
						schedulerDetails.put("PARENT_PRODUCT", "true");
						// A later matching entry overwrites an earlier one; the saved settings are
						// the last ones stored here.
						currentProductSchedulerDetails=schedulerDetails;
						currentProductStatus=productStatus;
					}
				}	
			}
			// If no entry reached the else branch, these Properties hold only API_SUCCESS, so
			// setUpdateSchedulerSettings returns "false" because ENABLE_UPDATE is missing.
			currentProductSchedulerDetails.put("API_SUCCESS", apiSuccess);
			String response=RoboUpdateHandler.setUpdateSchedulerSettings(currentProductSchedulerDetails);
			saveSchedulerStatus=false;
			// Only literal true/false is a status; anything else, such as the dbnotsupported key,
			// is turned into a message.
			if(response.equalsIgnoreCase("false") || response.equalsIgnoreCase("true")){
				saveSchedulerStatus=Boolean.valueOf(response);
				currentProductStatus.put("STATUS",saveSchedulerStatus);
			}
			else{
				currentProductStatus.put("EXCEPTION",getErrorMessage(response));
			}
			// This product's status is always the last element of the returned array.
			integratedProducts.put(currentProductStatus);
	} catch (Exception e) {
		logger.log(Level.INFO, "Error in updating scheduler settings into DB",e);
	}
	return integratedProducts;
}
	/**
	 * Gate: with API_SUCCESS present, tables are written only if API_SUCCESS is "true",
	 * ENABLE_SCHEDULER is "true" or ENABLE_UPDATE is "false". Example: API_SUCCESS false,
	 * ENABLE_SCHEDULER "false", ENABLE_UPDATE "true" gives "false" with nothing changed. Without
	 * API_SUCCESS the write always proceeds.
	 */
	public static String setUpdateSchedulerSettings(Properties schedulerDetails) {
		if(schedulerDetails.get("ENABLE_UPDATE")==null){
			return "false";
		}
		// Schedule rows are created only when the bundled database is postgres; elsewhere only the
		// manager row is updated and an error key is returned.
		String bundledDBName=PersistenceInitializer.getConfigurationValue("DBName");
		boolean isDBSupported=bundledDBName.equalsIgnoreCase("postgres");
		boolean updateTableValues=true;
		if(schedulerDetails.get("API_SUCCESS")!=null){
			updateTableValues = (schedulerDetails.get("API_SUCCESS").toString().equalsIgnoreCase("true")|(schedulerDetails.get("ENABLE_SCHEDULER").equals("true")))|(schedulerDetails.get("ENABLE_UPDATE").equals("false"))?true:false;
		}
		if(!updateTableValues){
			return "false";
		}
		// The schedule ID from ADSRUMScheduler is reused: the old schedule row is deleted, then
		// re-created under the same ID.
		Long scheduleID =getUpdateScheduleID();
		SchedulerUtil.deleteScheduleRow(scheduleID);
		try {
			setRoboUpdateManager(schedulerDetails);
			// The task row must exist before getUpdateTaskID can find it, so the retry row and the
			// task update come after createScheduledTaskRow.
			if (!(schedulerDetails.get("ENABLE_SCHEDULER").equals("false")) && isDBSupported) {
				SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDownloadSchedule", "Schedule for automatic downloads and updates");
				SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);				
				SchedulerUtil.createScheduledTaskRow("AutomaticDownloadSchedule", "AutomaticDownloadTask");
				Long taskID = getUpdateTaskID();
				SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
				SchedulerUtil.updateScheduledTask(scheduleID);
				return "true";
			}
			else{			
				// With the scheduler off but updates on for this product, only the schedule and
				// calendar rows are re-created, so getCalendarSettings can still read the chosen
				// time.
				if(schedulerDetails.get("ENABLE_UPDATE").equals("true") && schedulerDetails.get("PARENT_PRODUCT")!=null){
					SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDownloadSchedule", "Schedule for automatic downloads and updates");
					SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);
				}
			}
		}catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}
		// Returns the resource key that getErrorMessage recognises, rather than "false", so the
		// caller shows the database message.
		if(!isDBSupported){
			return "ads.support.robo_update.savesettings.dbnotsupported";
		}
		// Reached also on a successful disable on postgres, so disabling reports a false status.
		return "false";
	}

	/** Turns the automatic download schedule on or off; read back by o365 SchedulerUtil.isEnabled. */
	public static void setRoboUpdateStatus(Boolean enabled) {
		// Boolean.TRUE.equals makes a null argument disable the schedule.
		if (Boolean.TRUE.equals(enabled)) {
			com.calvodex.o365.server.scheduler.SchedulerUtil.enableScheduler("AutomaticDownloadSchedule");
		} else {
			com.calvodex.o365.server.scheduler.SchedulerUtil.disableScheduler("AutomaticDownloadSchedule");
		}
	}

	/**
	 * Updates the single existing ADSRoboUpdateManager row and never inserts one.
	 * CONFIGURED_PRODUCTS is written only when ROBO_UPDATE_TYPE is set and is otherwise left as
	 * is. Other columns take the given value only while ENABLE_UPDATE is "true", and every
	 * remaining column is set to false. ENABLE_UPDATE must be non-null or the loop throws and
	 * nothing is saved.
	 */
	public static void setRoboUpdateManager(Properties schedulerDetails) {
		try {
			DataObject symParamDO = CommonUtil.getPersistence().get("ADSRoboUpdateManager", (Criteria) null);
			if (!symParamDO.isEmpty()) {
				Row symParamRow = symParamDO.getFirstRow("ADSRoboUpdateManager");
				List<String> columns = symParamRow.getColumns();
				for (String col : columns) {
					if(col.equals("CONFIGURED_PRODUCTS") && schedulerDetails.get(col)!=null){
						if(CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE")!=null){
							symParamRow.set(col, schedulerDetails.get(col).toString());
						}
						continue;
					}
					// the key column is never overwritten
					if(col.equals("RUM_ID")){
						continue;
					}
					if(schedulerDetails.get(col)!=null && schedulerDetails.get("ENABLE_UPDATE").equals("true")){
						// MetaDataUtil.convert turns the string form, such as "true" or "12", into
						// the column's declared type before it is set.
						symParamRow.set(col, MetaDataUtil.convert(schedulerDetails.get(col).toString(), symParamRow.getColumnType(col)));
						continue;
					}
					symParamRow.set(col, false);
				}
				// Marking the row updated and then calling update on the persistence layer is what
				// writes the change to the database.
				symParamDO.updateRow(symParamRow);
				CommonUtil.getPersistence().update(symParamDO);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(),e);
		}
	}

	/**
	 * Returns null when ADSRUMScheduler is empty. With no Calendar row the result holds "-1" and
	 * "Daily" defaults. TIME_OF_DAY is whole hours when UNIT_OF_TIME is Hours and minutes since
	 * midnight when it is Minutes; any other unit leaves 00:00.
	 */
	public static JSONObject getCalendarSettings() {
		Long scheduleID = null;
		JSONObject scheduleSettings = null;
		try {
			DataObject symParamDO = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);
			if (!symParamDO.isEmpty()) {
				Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
				scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
				DataObject sdob = null;
				sdob = SchedulerUtil.getSchedulerSettings(scheduleID);
				scheduleSettings = new JSONObject();
				if (sdob.containsTable("Calendar")) {
					Row calRow = sdob.getFirstRow("Calendar");
					long timeOfDay=0L,hour=0L,mins=0L;
					if(calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Hours"))
					{
						timeOfDay = (Long) calRow.get("TIME_OF_DAY");
						hour=timeOfDay;
						mins=0;
					}
					else if(calRow.get("UNIT_OF_TIME").toString().equalsIgnoreCase("Minutes"))
					{
						timeOfDay = (Long) calRow.get("TIME_OF_DAY");
						// Example: Minutes with 570 gives hour 570/60 = 9 and mins 570%60 = 30,
						// shown as "09" and "30".
						hour=timeOfDay/60;
						mins=timeOfDay%60;
					}	
					String shour=String.valueOf(hour);
					String smins=String.valueOf(mins);
					String sdate=String.valueOf(calRow.get("DATE_OF_MONTH"));
					// Pads single digits to two, so 7 becomes "07"; DATE_OF_MONTH is padded the
					// same way.
					if(shour.length()==1){
						shour="0"+shour;
					}
					if(smins.length()==1){
						smins="0"+smins;
					}
					if(sdate.length()==1){
						sdate="0"+sdate;
					}
					String temp =calRow.get("REPEAT_FREQUENCY").toString();
					// Capitalises the first letter only, so "DAILY" becomes "Daily"; an empty
					// value throws and a partly filled object is returned.
					String repeatFrequency=temp.substring(0,1).toUpperCase()+temp.substring(1).toLowerCase();
					scheduleSettings.put("HOURS", shour);
					scheduleSettings.put("MINUTES", smins);
					scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency);
					scheduleSettings.put("DAY_OF_WEEK", String.valueOf(calRow.get("DAY_OF_WEEK")));
					scheduleSettings.put("DATE_OF_MONTH", sdate);
				}
				else
				{
					scheduleSettings.put("HOURS", String.valueOf("-1"));
					scheduleSettings.put("MINUTES", String.valueOf("-1"));
					scheduleSettings.put("REPEAT_FREQUENCY", "Daily");
					scheduleSettings.put("DAY_OF_WEEK", String.valueOf("-1"));
					scheduleSettings.put("DATE_OF_MONTH", String.valueOf("-1"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in reading calendar setting from DB",e);
		}
		return scheduleSettings;
	}
	/**
	 * Maps a reply or exception text to a localized message by the codes it contains; the checks
	 * run in order, so text with both 00000006 and 00000011 counts as unsupported. Unmatched text
	 * becomes the unavailable message, and a failure (including null input) returns the argument
	 * unchanged.
	 */
	public static String getErrorMessage(String errorMessage){
		try{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject responseObj = null;
			if(errorMessage.contains("00000006")){
				errorMessage=rb.getString("ads.support.robo_update.savesettings.unsupportedversion");
			}
			else if(errorMessage.contains("00000011")){
				errorMessage=rb.getString("ads.support.robo_update.savesettings.connectionfailed");
			}
			else if(errorMessage.contains("ads.support.robo_update.savesettings.dbnotsupported")){
				errorMessage=rb.getString(errorMessage);
			}
			else{
				errorMessage=rb.getString("ads.support.robo_update.savesettings.unavailable");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return errorMessage;
	}

	/**
	 * Returns the SCHEDULE_ID of the first ADSRUMScheduler row, or null when the table is empty or
	 * the read fails.
	 */
	public static Long getUpdateScheduleID() {
		Long scheduleID = null;
		try {
			DataObject symParamDO = CommonUtil.getPersistence().get("ADSRUMScheduler", (Criteria) null);
			if (!symParamDO.isEmpty()) {
				Row symParamRow = symParamDO.getFirstRow("ADSRUMScheduler");
				scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ",e);
		}
		return scheduleID;
	}

	/**
	 * Finds the Task_Input row for the current schedule ID; null when there is none, which is why
	 * setUpdateSchedulerSettings creates the task row before calling this.
	 */
	public static Long getUpdateTaskID() {
		Long scheduleID = getUpdateScheduleID();
		Long taskID = null;
		Row symParamRow = null;
		try {
			Criteria c=new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);
			if (!symParamDO.isEmpty()) {
				symParamRow = symParamDO.getRow("Task_Input");
				taskID = (Long) symParamRow.get("TASK_ID");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ",e);
		}
		return taskID;
	}

	/**
	 * Lists this product's ADSRUMAudit rows, sorted by UPDATED_TIME through JSONUtil; an empty
	 * table returns an empty array.
	 */
	public static JSONArray getRecentUpdateDetails() {
		JSONArray updateDetails=new JSONArray();
		try {
			JSONObject updateAuditDetails;
			Criteria c=new Criteria(Column.getColumn("ADSRUMAudit", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL); 
			DataObject dObj = CommonUtil.getPersistence().get("ADSRUMAudit", c);
			if(!dObj.isEmpty()){
				Iterator i=dObj.getRows("ADSRUMAudit", c);
				while(i.hasNext()){
					updateAuditDetails=new JSONObject();
					Row r=(Row) i.next();
					updateAuditDetails.put("VERSION", r.get("VERSION"));
					updateAuditDetails.put("BUILD_NO", r.get("BUILD_NO"));
					updateAuditDetails.put("UPDATED_TIME", r.get("UPDATED_TIME"));
					updateAuditDetails.put("STATUS", r.get("STATUS"));
					updateAuditDetails.put("STATUS_MESSAGE", r.get("STATUS_MESSAGE"));
					// True only for the first row when no other row follows, so
					// NO_OF_ENTRIES=SINGLE marks a one-entry history.
					if(!i.hasNext() && updateDetails.length()==0){
					updateAuditDetails.put("NO_OF_ENTRIES","SINGLE");
					}
					updateDetails.put(updateAuditDetails);
				}
			updateDetails=JSONUtil.sortJSONArray(updateDetails, "UPDATED_TIME");	
			}
			
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in updating audit values into DB",e);
		}
		return updateDetails;	
	}
	
	/**
	 * The first entry carries the product's display name and later entries carry an empty name, so
	 * a product's rows share one heading. With no audit rows it returns a single entry whose
	 * STATUS is the no-data key.
	 */
	public static JSONArray getUpdateHistoryList(){
		JSONArray updateHistoryList=new JSONArray();
		JSONObject updateHistory=new JSONObject();
		try{
			JSONArray updateDetails=RoboUpdateHandler.getRecentUpdateDetails();
			updateHistory.put("PRODUCT_NAME",CommonUtil.getProductDisplayName());
			if(updateDetails==null || updateDetails.length()==0){
				updateHistory.put("STATUS", "ads.support.robo_update.patch.status_nodata");
				updateHistoryList.put(updateHistory);
			}
			else{
				for(int i=0;i<updateDetails.length();i++){
					JSONObject jsonUpdateDetails=updateDetails.getJSONObject(i);
					updateHistory.put("BUILD_NO", jsonUpdateDetails.getLong("BUILD_NO"));
					// UPDATED_TIME is taken as milliseconds since the epoch, and the pattern
					// prints day, full month name, year, AM/PM marker, then 24-hour time.
					Date date = new Date(jsonUpdateDetails.getLong("UPDATED_TIME"));
					DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
					updateHistory.put("UPDATE_TIME", dateFormat.format(date));
					updateHistory.put("STATUS", jsonUpdateDetails.getString("STATUS_MESSAGE"));
					if(jsonUpdateDetails.has("NO_OF_ENTRIES")){
						updateHistory.put("NO_OF_ENTRIES", jsonUpdateDetails.getString("NO_OF_ENTRIES"));
					}
					updateHistoryList.put(updateHistory);
					updateHistory=new JSONObject();
					updateHistory.put("PRODUCT_NAME","");
				}	
				
		 }
			
	 }catch(Exception e){
		logger.log(Level.INFO, " ",e);
		}	
	return updateHistoryList;
	}
	
	/**
	 * The returned array is this product's history followed by each remote product's history, plus
	 * a final boolean. k counts products considered, starting at 1 for this product, and j counts
	 * those with no data or an unsupported version. Example: this product has no data (j=1), one
	 * remote product is unsupported (j=2), another has history (k=3), so the flag is false.
	 */
	public static JSONArray getAllUpdateHistory(){
		int j=0,k=1;
		JSONArray updateHistoryList=new JSONArray();
		JSONArray jsonHistory= new JSONArray();
		String errorMessage=null;
		Long productID=0L;
		try {
			I18N.getInstance().getBundle();
			updateHistoryList=RoboUpdateHandler.getUpdateHistoryList();
			// Safe to index 0 because getUpdateHistoryList returns at least one entry unless it
			// failed.
			JSONObject history=updateHistoryList.getJSONObject(0);
			if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata")){
				j++;
			}
			if(CommonUtil.getProductParamValue("ROBO_UPDATE_TYPE")!=null){
				List<String> tableList = new ArrayList<String>();
				Criteria c =null;
				tableList.add("ADSProducts");
				tableList.add("ADSProductDetails");    
				DataObject dO= CommonUtil.getPersistence().get(tableList,(Criteria)null);
				Iterator i =dO.getRows("ADSProducts",(Criteria) null);
				while(i.hasNext())
				{				
					history=new JSONObject();
					// Fresh objects per product, so an exception before a reply still has an empty
					// array and object to fill.
					jsonHistory=new JSONArray();
					Row r=(Row) i.next();
					productID=(Long) r.get("PRODUCT_ID");
					try{
						k++;	
						errorMessage=null;
						Properties params = new Properties();
						RestAPI api = new RestAPI();
						api.execute(productID,"GET_UPDATE_DETAILS", params);
						jsonHistory = new JSONArray(api.getResponseText());
						history=jsonHistory.getJSONObject(0);
						if(history.has("STATUS") && history.get("STATUS").toString().equals("ads.support.robo_update.patch.status_nodata")){
							j++;
						}
						if(!history.has("PRODUCT_NAME") && history.has("ERROR_CODE")){
							history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
							errorMessage=history.getString("ERROR_CODE");
							history.put("STATUS", constructErrorMessage(errorMessage));
						}
					}
					catch(Exception e){
						errorMessage=e.getMessage();	
						history.put("PRODUCT_NAME", CommonUtil.getProductDisplayName(productID));
						history.put("STATUS",constructErrorMessage(errorMessage));
					}
					// Unsupported products only count toward j and are left out of the list; every
					// other product, failures included, has its first entry replaced by history
					// and is appended.
					if(errorMessage!=null && (errorMessage.contains("00000006")|| errorMessage.contains("HTTP response code: 400"))){
						j++;
					}					
					else{
						jsonHistory.put(0,history);
						updateHistoryList=JSONUtil.concatJSONArray(updateHistoryList,jsonHistory);
				    }	
			   } 
			}
			// True means no product had update history to show.
			if(j==k){
				updateHistoryList.put(true);
			}
			else{
				updateHistoryList.put(false);
			}
       } catch (Exception e) {
    	logger.log(Level.INFO, " ",e);
        }
		return updateHistoryList;
	}
	/**
	 * Unlike getErrorMessage, returns resource keys rather than localized text, and also treats an
	 * HTTP 400 as an unsupported version.
	 */
	private static String constructErrorMessage(String errorMessage){
		try{
			JSONObject responseObj = null;
			if(errorMessage.contains("00000006")|| errorMessage.contains("HTTP response code: 400")){
				errorMessage="ads.support.robo_update.error.unsupportedversion";
			}
			else if(errorMessage.contains("00000011")){
				errorMessage="ads.support.robo_update.error.connectionfailed";
			}
			else{
				errorMessage="ads.support.robo_update.error.unavailable";
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return errorMessage;
	}
  }
