/*
 * Manages automatic database backup for this product and for integrated products reached over a
 * REST API. Backup settings and the ticked products live in ADSBackupDB. Each run is logged in
 * ADSBackupDBAudit with a numeric STATUS, which getBackupHistory turns into i18n keys. The
 * schedule is kept as scheduler rows named AutomaticDBBackupSchedule, with its configuration
 * stored as Default_Task_Input rows. saveSchedulerSettings and backupNow derive the ticked
 * products with getSelectedProducts, filter them through getSelectedProductDetails, send settings
 * or a backup request to each integrated product, and only then handle this product locally;
 * doBackup later reads the stored task input back to run the local backup.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.SchedulerUtil;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless helper: every member is static, and all persistent state sits in the database tables
 * it reads and writes, so calls from different threads share only those tables and the logger.
 */
public class AutoBackupHandler {

	/**
	 * Most methods catch every exception, log it here at INFO and return an empty, partial or null
	 * result, so callers must check results rather than expect exceptions.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * To get the Scheduler Settings from ADSBackupDB
	 *
	 * @return
	 */

	public static JSONObject getSchedulerSettings() {
		// Starts as an empty object, so a failed read still returns a usable object without the
		// ADSBackupDB columns.
		JSONObject schedulerSettings = new JSONObject();
		try {

			DataObject dobj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
			// Only the first ADSBackupDB row is copied, so the table is treated as holding a
			// single settings row.
			schedulerSettings = JSONUtil.getTableFirstRowInJSON(dobj, "ADSBackupDB", schedulerSettings);
			// The processor class comes from product parameters rather than ADSBackupDB, so it
			// always reflects the current product configuration.
			schedulerSettings.put("BACKUP_PROCESSOR_CLASS", CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Error in reading scheduler settings from DB", e);
		}
		return schedulerSettings;
	}

    /**
     * To get the tag names of the products selected in the given params
     *
     * @return
     */
    public static List getSelectedProducts(JSONObject params) {

        // Collects the tags of the products whose parameter in params is the string "true"; the
        // result's toString, for example "[T1, T2]", is later matched by substring against product
        // tags.
        List<String> configuredProducts = new ArrayList<String>();
        List<String> tableList = new ArrayList<String>();
        try {
            Criteria c = null;
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while(i.hasNext()) {
                try{
                    Row r = (Row) i.next();
                    // A product whose tag is missing from params makes getString throw; the inner
                    // catch logs it and moves on, so that product is simply left out and the rest
                    // of the loop continues.
                    String products = params.getString(r.get("TAG_NAME").toString());
                    if(products.equals("true")){
                        configuredProducts.add(r.get("TAG_NAME").toString());
                    }
                }catch(Exception exp){

                    logger.log(Level.INFO, "");
                }
            }
            // The own product is looked up again by name and its tag appended when its parameter
            // is "true", so the list can hold that tag twice if the loop above already matched it.
            c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL);
            dO = CommonUtil.getPersistence().get("ADSProducts", c);
            Row r = dO.getRow("ADSProducts");
            // Unlike the loop, a missing parameter here is not caught locally; the outer catch
            // ends the method and returns whatever tags were collected so far.
            String products = params.getString(r.get("TAG_NAME").toString());
            if(products.equals("true")){
                configuredProducts.add(r.get("TAG_NAME").toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
        }

        return configuredProducts;
    }

    /**
     * To set the Configured Products in the given table
     *
     * @param tableName
     * @param configuredProducts
     */
    private static void setConfiguredProducts(String tableName, String configuredProducts) {

        try {

            // Writes into the first row of the table only. If the table has no rows, getFirstRow
            // yields nothing to update and the resulting exception is logged.
            DataObject sharefolderDO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Row sfrow = sharefolderDO.getFirstRow(tableName);
            sfrow.set("CONFIGURED_PRODUCTS",configuredProducts);
            sharefolderDO.updateRow(sfrow);
            CommonUtil.getPersistence().update(sharefolderDO);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in updating scheduler settings into DB", e);
        }
    }



	/**
	 * To get the calendar settings of the backup schedule
	 *
	 * @return
	 */
	public static JSONObject getCalendarSettings() {
		// Builds the form values for the backup schedule, always including INTEGRATED_PRODUCTS.
		// Returns null only if getBackupScheduleID or SchedulerUtil throws before the JSON object
		// is created.
		Long scheduleID = null;
		DataObject sdob;
		JSONObject scheduleSettings = null;
		try {
			scheduleID = getBackupScheduleID();
			sdob = null;
			sdob = SchedulerUtil.getSchedulerSettings(scheduleID);
			scheduleSettings = new JSONObject();

			scheduleSettings.put("INTEGRATED_PRODUCTS",getConfiguredProductDetails());

			if (sdob.containsTable("Calendar")) {
				Row calRow = sdob.getFirstRow("Calendar");
				long timeOfDay = 0;
				long hour = 0;
				long mins = 0;
				// TIME_OF_DAY is read as whole hours or as minutes from midnight depending on
				// UNIT_OF_TIME. For example, "Minutes" with 545 gives hour 9 and mins 5, while
				// "Hours" with 7 gives hour 7 and mins 0. Any other unit leaves both at 0.
				if(((String)calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")){
					timeOfDay = (Long) calRow.get("TIME_OF_DAY");
					hour = timeOfDay;
					mins = 0;
				}else if(((String)calRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")){
					timeOfDay = (Long) calRow.get("TIME_OF_DAY");
					hour = timeOfDay / 60;
					mins = timeOfDay % 60;
				}
				String scheduledHour = String.valueOf(hour);
				String scheduledMins = String.valueOf(mins);
				String scheduledDate = String.valueOf(calRow.get("DATE_OF_MONTH"));
				// Single-digit values are zero-padded for display: 9 and 5 become "09" and "05",
				// and a DATE_OF_MONTH of 3 becomes "03".
				if (scheduledHour.length() == 1)
					scheduledHour = "0" + scheduledHour;
				if (scheduledMins.length() == 1)
					scheduledMins = "0" + scheduledMins;
				if (scheduledDate.length() == 1)
					scheduledDate = "0" + scheduledDate;

				String temp = (String) calRow.get("REPEAT_FREQUENCY");
				// Normalises the stored frequency to a capital first letter, so "DAILY" or "daily"
				// becomes "Daily". An empty string makes substring throw, and the method then
				// returns the object with only INTEGRATED_PRODUCTS set.
				String repeatFrequency = temp.substring(0, 1).toUpperCase() + temp.substring(1).toLowerCase();

				scheduleSettings.put("HOURS", scheduledHour);
				scheduleSettings.put("MINUTES", scheduledMins);
				scheduleSettings.put("REPEAT_FREQUENCY", repeatFrequency);
				scheduleSettings.put("DAY_OF_WEEK", String.valueOf(calRow.get("DAY_OF_WEEK")));
				scheduleSettings.put("DATE_OF_MONTH", scheduledDate);

			} else {
                // Without a Calendar table the schedule has no time; "-1" fills every field except
                // the frequency, which defaults to "Daily".
                scheduleSettings.put("HOURS", "-1");
                scheduleSettings.put("MINUTES", "-1");
                scheduleSettings.put("REPEAT_FREQUENCY", "Daily");
                scheduleSettings.put("DAY_OF_WEEK", "-1");
                scheduleSettings.put("DATE_OF_MONTH", "-1");
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Error in reading calendar setting from DB", e);
		}
		return scheduleSettings;
	}

    /**
     * To get the details of the products configured in ADSBackupDB
     *
     * @return
     */
    public static JSONArray getConfiguredProductDetails() {
        // Reads the comma-joined tag string saved by setConfiguredProducts and uses it as the
        // checked-products filter. If ADSBackupDB has no CONFIGURED_PRODUCTS value, getString
        // throws and an empty array is returned.
        JSONArray productDetails = new JSONArray();
        try{
            JSONObject configuredProducts = new JSONObject();
            DataObject dobj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
            configuredProducts = JSONUtil.getTableFirstRowInJSON(dobj, "ADSBackupDB", configuredProducts);

            String checkedProducts = configuredProducts.getString("CONFIGURED_PRODUCTS");

            productDetails=getSelectedProductDetails(checkedProducts);

        }catch(Exception e){
            logger.log(Level.INFO, "", e);
        }
        return productDetails;
    }


    /**
     * To get the details of the self product and the integrated products that support backup
     *
     * @return
     */
    public static JSONArray getSelectedProductDetails(String checkedProducts) {
        // The own product is always put first, followed by each row of ADSProducts that answers
        // the GET_BACKUP_DETAILS call as a supported version. productsConfigured is true when
        // checkedProducts contains the tag as a substring; for example, "[T1, T2]" matches "T1".
        JSONObject responeJSON = null;
        Boolean isSupportedVersion = true;
        JSONArray configuredproductDetails = new JSONArray();
        JSONObject productDetails = null;
        Long productID = 0L;

        try {
            List<String> tableList = new ArrayList<String>();
            Criteria c;
            c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSProducts", c);
            Row r = dO.getRow("ADSProducts");
            productDetails = new JSONObject();
            productDetails.put("productID", r.get("PRODUCT_ID"));
            productDetails.put("productName", r.get("PRODUCT_NAME"));
            productDetails.put("displayName", r.get("DISPLAY_NAME"));
            productDetails.put("tagName", r.get("TAG_NAME"));
            productDetails.put("productsConfigured", checkedProducts.contains(r.get("TAG_NAME").toString()));
            configuredproductDetails.put(productDetails);

            c = null;
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while (i.hasNext()) {
                // Reset for each product so that one unsupported product does not hide the ones
                // after it.
                isSupportedVersion = true;
                responeJSON = new JSONObject();
                r = (Row) i.next();
                productID = (Long) r.get("PRODUCT_ID");
                try {

                    Properties params = new Properties();
                    RestAPI api = new RestAPI();
                    api.execute(productID, "GET_BACKUP_DETAILS", params);
                    responeJSON = api.getResponseJSON();
                    // An api_not_found status in the response marks the remote product as unable
                    // to do backups, so it is left out of the result.
                    if(responeJSON.has("STATUS_MESSAGE") &&  (responeJSON.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found"))) {
                        isSupportedVersion = false;
                    }
                }catch(Exception e){
                    // The code treats an exception message containing "00000006" the same way that
                    // constructErrorMessage maps it to the unsupported-version key. Any other
                    // failure, such as a connection error, still lists the product.
                    if(e.getMessage()!=null && e.getMessage().contains("00000006")) {
                        isSupportedVersion = false;
                    }
                }
                
                if(isSupportedVersion) {
                    productDetails = new JSONObject();
                    productDetails.put("productID", r.get("PRODUCT_ID"));
                    productDetails.put("productName", r.get("PRODUCT_NAME"));
                    productDetails.put("displayName", r.get("DISPLAY_NAME"));
                    productDetails.put("tagName", r.get("TAG_NAME"));
                    productDetails.put("productsConfigured", checkedProducts.contains(r.get("TAG_NAME").toString()));
                    configuredproductDetails.put(productDetails);
                }
                
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Error in getting details from DB", e);
        }
        return configuredproductDetails;
    }

    /**
     * To add a running backup entry to ADSBackupDBAudit
     *
     * @param configuration
     */
    public static void setAuditTable(JSONObject configuration) {

        try {
            // Inserts a new audit row for a backup that is starting. STATUS 3 is the value that
            // getRecentBackupDetails reports as BACKUP_RUNNING.
            DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
            Row symParamRow = new Row("ADSBackupDBAudit");
            Properties productDetails = CommonUtil.getProductDetails();
            symParamRow.set("PRODUCT_ID", CommonUtil.getProductId());
            // product.build_number must parse as a long; a missing or non-numeric value throws,
            // and no audit row is written.
            symParamRow.set("BUILD_NO", Long.parseLong(productDetails.getProperty("product.build_number").toString()));
            symParamRow.set("VERSION", productDetails.getProperty("product.version"));
            symParamRow.set("BACKUP_LOCATION", configuration.get("LOCATION").toString());
            // updatePreviousBackup later finds this row by exact BACKUP_STARTTIME, so the caller
            // has to send back this same millisecond value.
            symParamRow.set("BACKUP_STARTTIME", System.currentTimeMillis());
            symParamRow.set("STATUS", 3);

            symParamDO.addRow(symParamRow);
            CommonUtil.getPersistence().update(symParamDO);

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Error in updating audit values into DB", e);

        }

    }

    /**
     * To update the status and file size of a backup in ADSBackupDBAudit
     *
     * @param backupResultDetails
     */
    public static void updatePreviousBackup(JSONObject backupResultDetails) {
        try{
            // Matches on the start time alone, not the product ID; getRow then returns the first
            // match, and only that row gets the new STATUS and FILE_SIZE.
            Criteria c = new Criteria(Column.getColumn("ADSBackupDBAudit", "BACKUP_STARTTIME"), backupResultDetails.getLong("BACKUP_STARTTIME"), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSBackupDBAudit", c);
            Row r =dObj.getRow("ADSBackupDBAudit");
            r.set("STATUS",backupResultDetails.getInt("STATUS"));
            r.set("FILE_SIZE", backupResultDetails.getLong("FILE_SIZE"));
            dObj.updateRow(r);
            CommonUtil.getPersistence().update(dObj);

        }catch(Exception e){
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
    }

    /**
     * To get the recent backup details from ADSBackupDBAudit
     *
     * @return
     */
    public static JSONObject getRecentBackupDetails(){
        // BACKUP_RUNNING defaults to false, so a product with no audit rows returns only that key,
        // and getBackupHistory turns this into the nodata status.
        JSONObject recentBackupDetails= new JSONObject();
        JSONArray backupdetails=new JSONArray();
        try{
            recentBackupDetails.put("BACKUP_RUNNING",false);
            Criteria c = new Criteria(Column.getColumn("ADSBackupDBAudit", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("ADSBackupDBAudit", c);
            if(!dObj.isEmpty()) {
                Iterator i = dObj.getRows("ADSBackupDBAudit", c);
                while (i.hasNext()) {
                    JSONObject backupAuditDetails = new JSONObject();
                    Row r = (Row) i.next();
                    backupAuditDetails.put("backupTime",r.get("BACKUP_STARTTIME"));
                    backupAuditDetails.put("status",r.get("STATUS"));
                    backupAuditDetails.put("build_no",r.get("BUILD_NO"));
                    backupAuditDetails.put("backup_location",r.get("BACKUP_LOCATION"));
                    backupdetails.put(backupAuditDetails);
                }
                 // The rows are ordered by BackupDBUtil.doSort, and the first element after
                 // sorting is the one reported as the recent backup.
                 backupdetails=BackupDBUtil.doSort(backupdetails);
                JSONObject recentBackupFile = backupdetails.getJSONObject(0);
                recentBackupDetails.put("BACKUP_STARTTIME",recentBackupFile.getLong("backupTime"));
                recentBackupDetails.put("STATUS", recentBackupFile.getInt("status"));
                recentBackupDetails.put("BUILD_NO",recentBackupFile.getLong("build_no"));
                recentBackupDetails.put("BACKUP_LOCATION",recentBackupFile.getString("backup_location"));
                // STATUS 3 is the value setAuditTable writes for a backup in progress.
                if(recentBackupFile.getInt("status") == 3){
                    recentBackupDetails.put("BACKUP_RUNNING",true);
                }
            }

        }catch(Exception e){
            logger.log(Level.INFO, "Error in updating audit values into DB", e);
        }
        return recentBackupDetails;
    }
    /**
     * To mark running backups in ADSBackupDBAudit as halted and delete the latest one's file
     */
    public static void removeFailedBackup() {
        // Used to clean up runs left at STATUS 3, for example after a restart.
        JSONObject recentBackupDetails = new JSONObject();
        String latestBackupLocation = null;
        Long productId = CommonUtil.getProductId();
        try {
            // Rows are matched on STATUS 3 (running) and this product's ID. Every such row is
            // marked 4 (halted).
            Criteria c = new Criteria(Column.getColumn("ADSBackupDBAudit", "STATUS"), 3, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ADSBackupDBAudit", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("ADSBackupDBAudit", c);
            Iterator i = dObj.getRows("ADSBackupDBAudit", c);
            while (i.hasNext()) {
                Row r = (Row) i.next();
                r.set("STATUS", 4);
                // Overwritten on each pass, so only the location of the last row iterated is
                // passed on for file deletion; the other halted rows keep their files.
                latestBackupLocation = (String) r.get("BACKUP_LOCATION");
                dObj.updateRow(r);
            }
            // The status changes are committed before the file delete, so a failed delete still
            // leaves the rows marked halted.
            CommonUtil.getPersistence().update(dObj);
            if (latestBackupLocation != null) {
                BackupDBUtil.deleteFailedBackupFile(latestBackupLocation);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

    }

    /**
     * To get the Backup-Processor-Class
     *
     * @return
     */
    public static String getBackupProcessorClass(JSONObject configuration) {
        // A configured product parameter wins over the value in configuration. If configuration
        // lacks BACKUP_PROCESSOR_CLASS, getString throws first and null is returned even when the
        // product parameter exists.
        String backupProcessorClass = null;
        try {
            backupProcessorClass = configuration.getString("BACKUP_PROCESSOR_CLASS");
            if (CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS") != null) {
                backupProcessorClass = CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return backupProcessorClass;
    }

    /**
     * To get the status from Self and other product
     *
     * @return history of each product, followed by whether none of them has backup data
     */
    public static JSONArray getAllBackupHistory() {
        // j counts products reporting the nodata status and k counts the products checked,
        // starting at 1 for this product. k also counts products that are later left out of the
        // array.
        int j = 0;
        int k = 1;
        JSONArray backupHistory = new JSONArray();
        JSONObject history = null;
        String errorMessage =null;
        boolean isSupportedVersion =true;
        Long productID = 0L;
        try{
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            history = new JSONObject();
            // The own product's history comes from the local audit table through getBackupHistory,
            // not from a REST call.
            history = getBackupHistory();
            if(history.has("STATUS") && ((String) history.get("STATUS")).equals("ads.admin.autobackup.status.nodata")) {
                j++;
            }
            backupHistory.put(history);
            List<String> tableList = new ArrayList<String>();
            Criteria c=null;
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            DataObject dO = CommonUtil.getPersistence().get(tableList, (Criteria) null);
            Iterator i = dO.getRows("ADSProducts", (Criteria) null);
            while(i.hasNext()){
                // A fresh object per product; if execute throws, the error fields are written into
                // this empty object rather than into a response.
                history=new JSONObject();
                Row r = (Row) i.next();
                productID = (Long) r.get("PRODUCT_ID");
                try{
                k++;
                isSupportedVersion=true;
                errorMessage = null;
                    Properties params = new Properties();
                    RestAPI api = new RestAPI();
                    api.execute(productID, "GET_BACKUP_DETAILS", params);
                    history = api.getResponseJSON();
                    if(history.has("STATUS_MESSAGE") &&  (history.getString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found"))) {
                        isSupportedVersion = false;
                    }
                    if(history.has("STATUS") && ((String) history.get("STATUS")).equals("ads.admin.autobackup.status.nodata")) {
                        j++;
                    }

                }catch(Exception e){
                    // Any other failure is kept in the list as an entry whose STATUS is an error
                    // key, so the UI can show why a product's history is missing.
                    errorMessage = e.getMessage();
                    history.put("PRODUCT_NAME",CommonUtil.getProductDisplayName(productID));
                    history.put("STATUS", constructErrorMessage(errorMessage));
                }
                // Products reporting api_not_found or a "00000006" error are dropped from the
                // list, matching the filtering in getSelectedProductDetails.
                if(isSupportedVersion) {
                    if(errorMessage==null || !errorMessage.contains("00000006")) {
                       backupHistory.put(history);
                    }
                    }
                }

            // The array ends with a boolean that is true only when every checked product reported
            // nodata. For example, this product at nodata plus two integrated products, one at
            // nodata and one unreachable, gives j = 2 and k = 3, so false is appended.
            if(j == k) {
                backupHistory.put(true);
            } else {
                backupHistory.put(false);
            }

        }catch(Exception e){
            logger.log(Level.INFO, " ", e);
        }


       return backupHistory;
   }

    /**
     * Maps a REST failure message to an i18n key: text containing "00000006" gives
     * unsupportedversion, "00000011" gives connectionfailed, and anything else gives unavailable.
     * A null message throws inside the try, and null is returned.
     */
    private static String constructErrorMessage(String errorMessage) {
        try {
        
            JSONObject responseObj = null;
            if (errorMessage.contains("00000006")) {
                    errorMessage = "ads.admin.autobackup.error.unsupportedversion";}
            else if (errorMessage.contains("00000011")) {
                    errorMessage = "ads.admin.autobackup.error.connectionfailed";} 
            else {
                    errorMessage = "ads.admin.autobackup.error.unavailable";}
        
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return errorMessage;
    }
    /**
     * To backupHistory of self product
     *
     * @return
     */
    public static JSONObject getBackupHistory() {
        // Turns the latest audit entry of this product into display values: PRODUCT_NAME always,
        // build, time and location only when a location exists, and STATUS as an i18n key.
        JSONObject backupHistory = new JSONObject();
        try {

            JSONObject backupDetails = getRecentBackupDetails();
            backupHistory.put("PRODUCT_NAME",CommonUtil.getProductDisplayName());
            if(backupDetails.has("BACKUP_LOCATION")){
                backupHistory.put("BUILD_NO",backupDetails.getLong("BUILD_NO"));
                Date date = new Date(backupDetails.getLong("BACKUP_STARTTIME"));
                // The pattern gives the day without padding, the full month name, the year, the
                // AM/PM marker and then a 24-hour time, formatted in the default locale and time
                // zone.
                DateFormat dateFormat = new SimpleDateFormat("d MMMMM yyyy aaa HH:mm:ss");
                backupHistory.put("BACKUP_TIME",dateFormat.format(date));
                backupHistory.put("BACKUP_LOCATION",backupDetails.getString("BACKUP_LOCATION"));
            }
            // STATUS maps 1 to success, 2 to failed, 3 to running, 4 to halted and 5 to
            // unsupported_db. Any other number leaves STATUS unset, while a missing STATUS becomes
            // nodata.
            if(backupDetails.has("STATUS")){
                if (backupDetails.getInt("STATUS") == 3) {
                    backupHistory.put("STATUS","ads.admin.autobackup.status.backup_running");
                } else if (backupDetails.getInt("STATUS") == 1) {
                    backupHistory.put("STATUS","ads.admin.autobackup.status.success");
                } else if (backupDetails.getInt("STATUS") == 2) {
                    backupHistory.put("STATUS","ads.admin.autobackup.status.failed");
                } else if (backupDetails.getInt("STATUS") == 4) {
                    backupHistory.put("STATUS","ads.admin.autobackup.status.halted");
                } else if (backupDetails.getInt("STATUS") == 5) {
                    backupHistory.put("STATUS","ads.admin.autobackup.status.unsupported_db");
                }
            }else{
                backupHistory.put("STATUS","ads.admin.autobackup.status.nodata");
            }



        }catch (Exception e){
            logger.log(Level.INFO, " ", e);
        }
        return backupHistory;
    }

    /**
     * To backup now from self UI
     */
    public static void backupNow(JSONObject params){
        try{
            // Runs a backup at once with the location and retention from the request, without
            // touching the stored schedule. A missing LOCATION or DAYS_TO_OVERWRITE throws, and
            // nothing is backed up.
            JSONObject configuration = new JSONObject();
            configuration.put("LOCATION",params.getString("LOCATION"));
            configuration.put("DAYS_TO_OVERWRITE",params.getString("DAYS_TO_OVERWRITE"));
            configuration.put("BACKUP_PROCESSOR_CLASS",CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
            List<String> configuredProducts =  getSelectedProducts(params);
            // The list's toString, such as "[T1, T2]", is the checked-products string that
            // getSelectedProductDetails matches tags against.
            JSONArray productDetails = getSelectedProductDetails(configuredProducts.toString());
            backupDB(productDetails,configuration);
        }catch (Exception e){
            logger.log(Level.INFO, " ", e);
        }

    }
    /**
     * To back up DB of the configured products; integrated products are asked through the REST API
     *
     * @param productDetails
     * @param configuration
     */
    public static void backupDB(JSONArray productDetails,JSONObject configuration) {

        try{
            // The local backup is deferred until the loop ends, so every configured integrated
            // product is sent its DOBACKUP request first.
            boolean isSameProduct = false;
            String currentProduct = CommonUtil.getProductName();
            for(int i=0 ;i<productDetails.length();i++){
                JSONObject IntegratedProductNames = productDetails.getJSONObject(i);
                String productName = IntegratedProductNames.getString("productName");
                // optString turns the boolean productsConfigured into "true" or "false", so only
                // ticked products are backed up or contacted.
                if (currentProduct.equals(productName) && ((IntegratedProductNames.optString("productsConfigured")).equals("true"))) {
                    isSameProduct = true;
                } else {
                    if (IntegratedProductNames.optString("productsConfigured").equals("true")) {
                        try {
                            Properties params = new Properties();
                            RestAPI api = new RestAPI();
                            // The configuration JSON is URL-encoded and sent as a request
                            // parameter. A failed request for one product is logged, and the loop
                            // goes on with the next.
                            params.put("Configuration", URLEncoder.encode(configuration.toString()));
                            api.execute(IntegratedProductNames.getLong("productID"), "DOBACKUP", params);

                        } catch (Exception e) {
                            logger.log(Level.INFO, " ", e);
                        }
                    }
                }
            }
            if(isSameProduct){
                BackupAPI.backupDB(configuration);
            }
        }catch(Exception e){
            logger.log(Level.INFO ,"Error during pre&post backup process", e);
        }


    }

    /**
     * To set Backup admin status self product
     *
     * @param status
     */
    public static void setBackupAdminStatus(int status) {
        try {
            // Sets the admin status of the AutomaticDBBackupTask within AutomaticDBBackupSchedule;
            // setBackupSchedulerSettings passes 4 when the scheduler is disabled.
            SchedulerBean schedulerBean = new SchedulerBean();
            schedulerBean.setScheduledTaskAdminStatus("AutomaticDBBackupSchedule", "AutomaticDBBackupTask", status);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * To set Default task input for self product
     *
     * @param configuration
     */
    public static void setDefaultTaskInput(JSONObject configuration) {
        // Writes one Default_Task_Input row per configuration key, committing each row separately,
        // which doBackup later reads back.
        try {
            String key;
            // Null when no Task_Input row exists for the backup schedule; the rows are then
            // written with a null INSTANCE_ID.
            Long instanceID = getBackupInstanceID();
            for (Iterator iterator = configuration.keys(); iterator.hasNext();) {
                key = (String) iterator.next();
                DataObject symParamDO = CommonUtil.getPersistence().constructDataObject();
                Row symParamRow = new Row("Default_Task_Input");
                symParamRow.set("INSTANCE_ID", instanceID);
                symParamRow.set("VARIABLE_NAME", key);
                // Every value must be a String. A non-string value throws ClassCastException,
                // which stops the loop, while rows already committed for earlier keys remain.
                symParamRow.set("VARIABLE_VALUE", (String) configuration.get(key));

                symParamDO.addRow(symParamRow);
                CommonUtil.getPersistence().update(symParamDO);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * To get Backup instance ID for self product
     *
     * @return Long
     */
    public static Long getBackupInstanceID() {
        // Task_Input is keyed by schedule ID, so a null schedule ID or a missing row leaves the
        // result null.
        Long scheduleID = AutoBackupHandler.getBackupScheduleID();
        Long instanceID = null;
        Row symParamRow = null;

        try {
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);

            if (!(symParamDO.isEmpty())) {
                // Only the first matching Task_Input row is used when several share the schedule
                // ID.
                symParamRow = symParamDO.getRow("Task_Input");
                instanceID = (Long) symParamRow.get("INSTANCE_ID");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return instanceID;
    }

    /**
     * To get Backup task ID for self product
     *
     * @return Long
     */
    public static Long getBackupTaskID() {
        // Same lookup as getBackupInstanceID, but reads TASK_ID from the first matching row, or
        // returns null when none exists.
        Long scheduleID = AutoBackupHandler.getBackupScheduleID();
        Long taskID = null;
        Row symParamRow = null;
        try {
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Task_Input", c);

            if (!(symParamDO.isEmpty())) {
                symParamRow = symParamDO.getRow("Task_Input");
                taskID = (Long) symParamRow.get("TASK_ID");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return taskID;
    }

    /**
     * To get Backup schedule ID for self product
     *
     * @return Long
     */
    public static Long getBackupScheduleID() {
        Long scheduleID = null;
        Row symParamRow = null;

        try {
            // The backup schedule is found by its fixed name, which setBackupSchedulerSettings
            // reuses when it recreates the schedule, so this lookup keeps working after a save.
            Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AutomaticDBBackupSchedule", QueryConstants.EQUAL);
            DataObject symParamDO = CommonUtil.getPersistence().get("Schedule", c);
            if (!(symParamDO.isEmpty())) {
                symParamRow = symParamDO.getRow("Schedule");
                scheduleID = (Long) symParamRow.get("SCHEDULE_ID");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }

        return scheduleID;
    }

    /**
     * To get Backup configuration details
     *
     * @return JSONObject
     */
    public static JSONObject getBackupConfigurationDetails(JSONObject params) {
        // Reads the keys in order and stops at the first missing one: with no LOCATION the object
        // comes back empty, and with LOCATION but no DAYS_TO_OVERWRITE it has only LOCATION.
        JSONObject configuration = new JSONObject();
        try {
                configuration.put("LOCATION",params.getString("LOCATION"));
                configuration.put("DAYS_TO_OVERWRITE",params.getString("DAYS_TO_OVERWRITE"));
                configuration.put("BACKUP_PROCESSOR_CLASS",CommonUtil.getProductParamValue("BACKUP_PROCESSOR_CLASS"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return configuration;
    }

    /**
     * To get Scheduler configuration details
     *
     * @return JSONObject
     */
    public static JSONObject getBackupSchedulerDetails(JSONObject params) {
        // Copies the five schedule fields from the request; like getBackupConfigurationDetails, it
        // stops at the first missing key and returns the fields copied so far.
        JSONObject schedulerDetails = new JSONObject();
        try {
            schedulerDetails.put("REPEAT_FREQUENCY",params.getString("REPEAT_FREQUENCY"));
            schedulerDetails.put("HOURS",params.getString("HOURS"));
            schedulerDetails.put("MINUTES",params.getString("MINUTES"));
            schedulerDetails.put("DAY_OF_WEEK",params.getString("DAY_OF_WEEK"));
            schedulerDetails.put("DATE_OF_MONTH",params.getString("DATE_OF_MONTH"));
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return schedulerDetails;
    }

    /**
     * To save Scheduler configuration details
     *
     * @return save status of each product
     */
    public static JSONArray saveSchedulerSettings(JSONObject params) {

        // Returns one status entry per integrated product contacted, and one for this product when
        // its local settings are saved. saveUISettings decides whether the local ADSBackupDB row
        // and schedule are rewritten, and enableScheduler whether the local schedule stays active.
        boolean saveSchedulerStatus = false;
        JSONArray integratedProducts= new JSONArray();
        JSONObject configurationSettings = null;
        JSONObject schedulerSettings = null;
        String displayName = null;
        JSONObject productStatus= null;
        String saveUISettings ="false";
        String enableScheduler="false";

        try {
            String enableAutoBackup = params.getString("ENABLE_BACKUP");
            List<String> configuredProducts =  getSelectedProducts(params);

            JSONArray productDetails = getSelectedProductDetails(configuredProducts.toString());
            String currentProduct = CommonUtil.getProductName();
            for(int i=0 ;i<productDetails.length();i++){
                saveSchedulerStatus = false;
                JSONObject IntegratedProductNames = productDetails.getJSONObject(i);
                String productName = IntegratedProductNames.getString("productName");
                productStatus = new JSONObject();
                // ENABLE_SCHEDULER is "true" only when backup is enabled and this product is
                // ticked. Products that are not ticked still get the same settings, but with the
                // scheduler off.
                if(enableAutoBackup.equalsIgnoreCase("true")) {
                    if(IntegratedProductNames.optString("productsConfigured").equals("true")) {
                        configurationSettings = new JSONObject();
                        schedulerSettings = new JSONObject();
                        configurationSettings = getBackupConfigurationDetails(params);
                        schedulerSettings = getBackupSchedulerDetails(params);
                        schedulerSettings.put("ENABLE_SCHEDULER", "true");
                    }else{
                        configurationSettings = new JSONObject();
                        schedulerSettings = new JSONObject();
                        configurationSettings = getBackupConfigurationDetails(params);
                        schedulerSettings = getBackupSchedulerDetails(params);
                        schedulerSettings.put("ENABLE_SCHEDULER", "false");
                    }
                }else {
                    configurationSettings = new JSONObject();
                    schedulerSettings = new JSONObject();
                    configurationSettings = getBackupConfigurationDetails(params);
                    schedulerSettings = getBackupSchedulerDetails(params);
                    schedulerSettings.put("ENABLE_SCHEDULER", "false");
                }
                  // Other products receive their settings over REST. For this product, only its
                  // flags and display name are recorded here, because its settings are saved after
                  // the loop.
                  if (!(currentProduct.equalsIgnoreCase(productName))) {
                    try {
                        productStatus.put("PRODUCT_NAME",IntegratedProductNames.getString("displayName"));
                        Properties parameters = new Properties();
                        RestAPI api = new RestAPI();
                        String configurationDetails = URLEncoder.encode(configurationSettings.toString());
                        String schedulerDetails = URLEncoder.encode(schedulerSettings.toString());
                        parameters.put("configurationSettings", configurationDetails);
                        parameters.put("schedulerSettings", schedulerDetails);
                        api.execute(IntegratedProductNames.getLong("productID"), "SET_BACKUP_SCHEDULER", parameters);
                          String responseText = api.getResponseText();
                          // A reply of "true" counts as success. Local settings are saved only if
                          // a ticked integrated product accepted the call, which makes a failed
                          // remote save of a ticked product block the local save.
                          if(responseText != null &&  responseText.equalsIgnoreCase("true")) {
                              if ((configuredProducts.toString()).contains(IntegratedProductNames.getString("tagName"))) {
                                  saveUISettings ="true";
                              }
                              saveSchedulerStatus = true;
                          }
                          productStatus.put("STATUS", saveSchedulerStatus);

                    }catch(Exception e){
                        // The entry carries a localised EXCEPTION text instead of STATUS, so the
                        // caller can tell an error apart from a rejected save.
                        productStatus.put("EXCEPTION", getErrorMessage(e.getMessage()));
                        logger.log(Level.INFO, " ", e);
                    }
                    integratedProducts.put(productStatus);
                } else {
                    // When backup is enabled and this product is ticked, both local flags are set,
                    // so its own schedule is saved and stays active.
                    if(enableAutoBackup.equalsIgnoreCase("true")) {
                        if ((IntegratedProductNames.optString("productsConfigured")).equals("true")) {
                            saveUISettings = "true";
                            enableScheduler="true";
                        }
                    }
                    displayName = IntegratedProductNames.getString("displayName");
                }
            }

            // Runs when backup is being disabled, or when at least one ticked product was handled
            // successfully. Example: ENABLE_BACKUP "true" with nothing ticked leaves
            // saveUISettings "false", and nothing local is saved.
            if(enableAutoBackup.equalsIgnoreCase("false") || saveUISettings.equalsIgnoreCase("true")) {
                saveSchedulerStatus =false;
                productStatus = new JSONObject();
                productStatus.put("PRODUCT_NAME", displayName );
                JSONObject tableParams = JSONUtil.getTableParamsfromJSON("ADSBackupDB", params);
                boolean updateStatus = Boolean.valueOf(CommonUtil.updateRow("ADSBackupDB", null, tableParams));
                setConfiguredProducts("ADSBackupDB",(configuredProducts.toString()));
                // Uses the settings objects from the loop's last pass, whose field values come
                // from the same params every time. ENABLE_SCHEDULER is replaced with this
                // product's own flag. With an empty product list these objects are null, and the
                // outer catch ends the method.
                schedulerSettings.put("ENABLE_SCHEDULER", enableScheduler);
                Properties schedulerDetails = JSONUtil.getProperties(schedulerSettings);
                // The returned string is not checked, and STATUS is reported true once the call
                // returns.
                String setBackupSchedulerSettings=setBackupSchedulerSettings(configurationSettings,schedulerDetails);
                saveSchedulerStatus=true;
                productStatus.put("STATUS",saveSchedulerStatus);
                integratedProducts.put(productStatus);
            }

        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return integratedProducts;
    }

    /**
     * To get the Error Message
     *
     * @return
     */
    public static String getErrorMessage(String errorMessage) {

        // Like constructErrorMessage, but it returns the text resolved from the resource bundle.
        // If the bundle lookup throws, the raw message is returned unchanged, and a null message
        // returns null.
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject responseObj = null;
            if (errorMessage.contains("00000006")) {
                    errorMessage =rb.getString("ads.admin.autobackup.savesettings.unsupportedversion");}
            else if (errorMessage.contains("00000011")) {
                    errorMessage = rb.getString("ads.admin.autobackup.savesettings.connectionfailed");}
            else {
                    errorMessage = rb.getString("ads.admin.autobackup.savesettings.unavailable");}


        }catch(Exception ex){
            ex.printStackTrace();
        }

        return errorMessage;
    }


    /**
     * To set the backup scheduler settings for self product
     *
     * @param configurationSettings
     * @param schedulerDetails
     * @return "true" or "false"
     */
    public static String setBackupSchedulerSettings(JSONObject configurationSettings, Properties schedulerDetails) {
        // There is no try block here, so an unchecked exception from SchedulerUtil or from the
        // ENABLE_SCHEDULER check reaches the caller; from saveSchedulerSettings it lands in that
        // method's outer catch.
        String status = "false";
        // Both IDs are read before the schedule is deleted. The schedule is recreated under the
        // same ID, which keeps the Task_Input lookup by SCHEDULE_ID working for
        // getBackupInstanceID and doBackup.
        Long scheduleID = AutoBackupHandler.getBackupScheduleID();
        Long taskID = AutoBackupHandler.getBackupTaskID();
        //delete current schedule
        SchedulerUtil.deleteScheduleRow(scheduleID);

        //create new schedule with same ScheduleName
        SchedulerUtil.createScheduleRow(scheduleID, "AutomaticDBBackupSchedule", "Schedule for Backup");
        // The calendar row is built from the scheduler Properties, so HOURS, MINUTES,
        // REPEAT_FREQUENCY, DAY_OF_WEEK and DATE_OF_MONTH must already be in schedulerDetails.
        SchedulerUtil.createCalenderRow(scheduleID, schedulerDetails);

        //assiociate the schedule to the job
        SchedulerUtil.createScheduledTaskRow("AutomaticDBBackupSchedule", "AutomaticDBBackupTask");
        SchedulerUtil.createScheduledTaskRetry(scheduleID, taskID);
        SchedulerUtil.updateScheduledTask(scheduleID);

        // The configuration is stored as task input here, so doBackup can rebuild it when the
        // scheduled task runs.
        AutoBackupHandler.setDefaultTaskInput(configurationSettings);
        status = "true";

        // A disabled scheduler still gets its full schedule rows; only the admin status is set to
        // 4. The method returns "true" on both paths.
        if (schedulerDetails.get("ENABLE_SCHEDULER").equals("false")) {
            status = "false";
            AutoBackupHandler.setBackupAdminStatus(4);
            status = "true";

        }
        return status;
    }

    /**
     * To back up self product with the configuration stored as default task input
     */
    public static void doBackup() {
        try{
            // Rebuilds the configuration saved by setDefaultTaskInput as name and value pairs for
            // this schedule's instance. A later row with the same VARIABLE_NAME replaces an
            // earlier one in the JSON.
            JSONObject backupConfigurationDetails = new JSONObject();
            Long instanceID = AutoBackupHandler.getBackupInstanceID();
            Criteria c = new Criteria(Column.getColumn("Default_Task_Input", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("Default_Task_Input", c);
            // With no stored task input, no backup is started and nothing is logged.
            if(!dObj.isEmpty()) {
                Iterator i = dObj.getRows("Default_Task_Input", c);
                while(i.hasNext()){
                    Row r = (Row)i.next();
                    backupConfigurationDetails.put((String)r.get("VARIABLE_NAME"),(String)r.get("VARIABLE_VALUE"));
                }
                BackupAPI.backupDB(backupConfigurationDetails);
            }
        }catch(Exception e){
           logger.log(Level.INFO, " ", e);
        }
    }
}
