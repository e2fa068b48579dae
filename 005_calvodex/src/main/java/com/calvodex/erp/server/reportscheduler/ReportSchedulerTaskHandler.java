/*
 * Runs one scheduled report from start to finish. runSchedulerReport loads the schedule and picks
 * the report's data object and custom view. It fills in the audit SQL table name, collects header
 * values and the input period, exports the file into a dated folder and can mail it. setPeriod,
 * setDate and setReportPeriod each return the period text for the header; setPeriod also writes
 * FROM/TO and setDate writes inputDate into the inputValues map that the exporter reads.
 * makeDirectory runs before export because it returns the folder the file is written to. After
 * success or any caught exception, updateReportFolderDetails records status, message and path in
 * ReportSchedulerAuditMapping under the audit id.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.ReportSchedulerExportUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.mail.SendFailedException;

/**
 * Holds only static methods and no fields, so nothing is kept between schedule runs; each run
 * carries its data in local maps.
 */
public class ReportSchedulerTaskHandler {
	/**
	 * Takes the schedule id and the audit id under which the outcome is stored. Exceptions inside
	 * the try block are not rethrown. Each one becomes a Failure status with a bundle message, so
	 * a caller only sees exceptions from the bundle lookups before the try or from the final audit
	 * write.
	 */
	public static void runSchedulerReport(Long scheduleID, Long auditID)throws Exception
	{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String message = rb.getString("erp.admin.reportScheduling.schedule_run_successfully");
		// Status and message start as success; they are replaced by a catch branch or, when mail
		// is sent, by the mail API's returned text.
		String scheduleStatus = "Success";
		String storagePath = null;
		String fileName = null;
		String viewName = "GROUPING";
		try
		{
			//To get the report id and the schedule name to export as the path name
			Persistence persistence = CommonUtil.getPersistence();
			// The personality read loads the Schedule and ReportScheduler rows for this id
			// together. If either table is empty nothing is exported, but the audit row is still
			// written with the success message.
			DataObject reportScheduleDO = persistence.getForPersonality("ScheduleReports_pers", new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			if(reportScheduleDO.size("Schedule") >0 && reportScheduleDO.size("ReportScheduler") > 0)
			{
				Long reportId = 1L;
				Long catId = -1L;
				Long repConId = -1L;
				String schemaTableName = null;
				String tableName = null;
				Map<String,Object> inputDataMap = new HashMap<String,Object>();
	            Row reportSchedulerRow = reportScheduleDO.getFirstRow("ReportScheduler");
	            reportId  = (Long)reportSchedulerRow.get("REPORT_ID");
	            String reportType = (String) reportSchedulerRow.get("FILE_FORMAT");
	            DataObject dataObject = null;
	            long cvId = ReportAPI.getCvId(reportId);
	            Long uniqueID = AuditCVGenerator.getInstance().getGroupingViewRow(cvId, viewName);
	            // A non-zero id means a GROUPING view exists for the report's custom view, and the
	            // export data object is tried. A Reports size of -1 falls back to the plain report
	            // data object. Otherwise cvId moves to the export view id, which is later used
	            // both for the SQL placeholder and for the export view list.
	            if(uniqueID != 0){
	            	dataObject = ReportAPI.getExportDataObject(reportId, true);
	            	if(dataObject.size("Reports") == -1){
	            		dataObject = ReportAPI.getReportDataObject(reportId, true);
	            	}else{
	            		cvId = AuditCVGenerator.getInstance().getExportCvId(uniqueID);
	            	}
	            }else{
	            	dataObject = ReportAPI.getReportDataObject(reportId, true);
	            }
	            Table audRepConfig = Table.getTable("AUDReportConfig");
	            SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            	// All config rows are read from the cached persistence and filtered in memory by
            	// report id; with several matches the last row iterated sets both ids.
            	DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
            	Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            	Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);
            	while (configItr.hasNext()) {
					Row configRow = configItr.next();
					repConId = (Long) configRow.get("REPORT_CONFIG_ID");
					catId = (Long) configRow.get("CATEGORY_ID");
				}
            	// -1 is the not-found value for both ids, so the table name is substituted only
            	// when a matching config row with both ids was found.
            	if ((repConId != -1l) && (catId != -1l)) {
    				Table table = Table.getTable("AUDCategories");
    				SelectQuery query = new SelectQueryImpl(table);
    				query.addSelectColumn(Column.getColumn("AUDCategories", "SCHEMA_TABLE"));
    				query.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
    				DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);
    				c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
    				Iterator<Row> audCatItr = audCategoriesDO.getRows("AUDCategories", c);
    				while (audCatItr.hasNext()) {
    					Row audCatRow = audCatItr.next();
    					schemaTableName = (String) audCatRow.get("SCHEMA_TABLE");
    				}
    				if (schemaTableName != null) {
    					// The name is the schema table followed by the category id and config id
    					// as text; for example, schema "AudLog", category 3 and config 12 give
    					// "AudLog312".
    					tableName = schemaTableName + catId + repConId;
    					if (tableName != null) {
    						Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId, QueryConstants.EQUAL);
    	        			// Both the data SQL and the count SQL of the view's SQLQuery row get
    	        			// %TABLE_NAME% replaced; the change is kept in the data object that is
    	        			// later passed to the exporter.
    	        			Row sqlRow = dataObject.getRow("SQLQuery", criteria);
    	        			sqlRow.set("SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
    	        			sqlRow.set("COUNT_SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
    	        			dataObject.updateRow(sqlRow);
    					}
    				}
    			}
            	Row reports= dataObject.getFirstRow("Reports");
            	String reportName = (String) reports.get("REPORT_NAME");
	            // TITLE holds a bundle key, so the display name is looked up in rb rather than
	            // used as stored.
	            String displayName = rb.getString((String) reports.get("TITLE"));
	            Long orgId = Long.parseLong(reportSchedulerRow.get("ORG_ID").toString());
	            String taskDependency = (String)reports.get("TASK_DEPENDENCY");
	            String dependency = (String)reports.get("DEPENDENCY");
	            // A null collected time leaves out both collected-time header entries.
	            Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId,taskDependency);
	            String timeZone = CommonUtil.getSymParameter("TIMEZONE");
	            if(taskCollectedTime != null){
	            	Timestamp ts = com.calvodex.erp.server.util.TimeUtil.getTimeStamp(taskCollectedTime.toString(),"yyyy-MM-dd HH:mm:ss");
        			String date=com.calvodex.erp.server.util.TimeUtil.formatTimeStamp("yyyy-MM-dd", ts);
        			String defaultTime = com.calvodex.erp.server.util.TimeUtil.getDefaultTime("GMT", "yyyy-MM-dd").toString();
        			// When the collected time falls on the same day as TimeUtil's default GMT
        			// date, the current time is shown instead.
        			if(date.equalsIgnoreCase(defaultTime)){
        				taskCollectedTime = com.calvodex.erp.server.util.TimeUtil.getCurrentTimeStamp(true,"yyyy-MM-dd HH:mm:ss");
        			}
        			if((timeZone !=null) && (!timeZone.equalsIgnoreCase("GMT"))){
        				taskCollectedTime = com.calvodex.erp.server.util.TimeUtil.converToLocalTimeZone(taskCollectedTime);
        			}
		            inputDataMap.put("task_collected_time_heading", rb.getString("erp.report.common.export.data_collected_time"));
		            inputDataMap.put("task_Collected_time_value",CommonUtil.formatDate(taskCollectedTime, (TimeUtil.getDateFormat() + " " + TimeUtil.getTimeFormat()), timeZone).toString());
	            }
	            // inputValues is the shared mutable map of schedule inputs that the period
	            // helpers, business hours processing and the exporter all read and extend.
	            Map<String,String> inputValues = ReportSchedulerEdit.getScheduleReportInputs(scheduleID);
	            inputValues.put("timeZone", timeZone);
	            Map<String,String> inputPeriod = ReportSchedulerEdit.getScheduleReportInputPeriod(scheduleID);
	            // QUERY_TIME_ZONE is GMT only when TIMEZONE is GMT; any other setting, including
	            // null, uses the local zone.
	            if("GMT".equalsIgnoreCase(timeZone)){
	            	inputValues.put("QUERY_TIME_ZONE", "GMT");
	            }else{
	            	inputValues.put("QUERY_TIME_ZONE", CommonUtil.getLocalTimeZone());
	            }
	            Boolean isMultipleTable = (Boolean)reports.get("IS_MULTIPLE_TABLE");
	            inputValues.put("isMultipleTable", isMultipleTable.toString());
	            inputValues.put("orgId",orgId.toString());
	            String date = ReportAPI.getDataCollectedDate(reportId,orgId);
	            String inputDate = inputValues.get("inputDate");
	            // A date stored with the schedule takes priority; otherwise the report's data
	            // collected date is used, and setDate may overwrite it further down.
	            if(inputDate == null){
		            inputValues.put("inputDate", date);
	            }
	            // A null account id becomes an empty string. For an O365 category this makes
	            // Long.parseLong below throw NumberFormatException, which is caught as
	            // IllegalArgumentException and reported as no data available.
	            String accountId = reportSchedulerRow.get("O365_ACCOUNT_ID") == null ? "" : reportSchedulerRow.get("O365_ACCOUNT_ID").toString();
	            inputValues.put("accountId",accountId);
	            
	            List<Map<String, Object>> cvList = new ArrayList<Map<String,Object>>();
	            if(uniqueID!=0){
	            	cvList = CustomViewAPI.getExportCvIdArray(dataObject, cvId);
	            }else{
	            	cvList = CustomViewAPI.getReportCvIdArray(dataObject, inputValues, true);
	            }
	            DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
	            // Filter definitions for the organization and the schedule's saved values for them
	            // are later passed together to the exporter.
	            List<Map<String,Object>> filterList = FilterUtil.getFilterDetails(filterDataObject,orgId.toString(),null,true);
	            Map<String,Map<String,String>> filterInputs = new HashMap<String,Map<String,String>>();
	            filterInputs = ReportSchedulerEdit.getFilterInputValues(scheduleID,filterList);
	            Row scheduleRow = reportScheduleDO.getFirstRow("Schedule");
	            String scheduleName = (String) scheduleRow.get("SCHEDULE_NAME");
	            // One Calendar instance feeds both the HHmmss suffix of the file name and the
	            // exported-time header, so both show the same moment.
	            Calendar cal = Calendar.getInstance();
	            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
	            SimpleDateFormat sdf1 = new SimpleDateFormat(TimeUtil.getDateFormat());
	            // The file name is the cleaned schedule name followed by a 24-hour "HHmmss" time,
	            // for example "Weekly031502".
	            fileName = CommonUtil.specialCharactersHandler(scheduleName)+ sdf.format(cal.getTime());
	            String basePath = System.getProperty("server.dir");
	        	storagePath = (String)reportSchedulerRow.get("FILE_STORAGE_PATH");
	        	// makeDirectory may fall back to ../schedule-reports when the configured folder
	        	// cannot be created. storagePath is therefore replaced by the folder actually
	        	// used, and both the export and the audit record follow it.
	        	storagePath = makeDirectory(CommonUtil.specialCharactersHandler(scheduleName),storagePath);
	        	String logoURL = CommonUtil.getSymParameter("LOGO_URL");
				// The default logo setting is swapped for export_logo.jpg under
				// webapps/erp/images; any other LOGO_URL is resolved relative to webapps/erp under
				// server.dir.
				if(logoURL.equals("images/erp-logo-w.png")){
					inputDataMap.put("logoImagePath",basePath+File.separator+"webapps"+File.separator+"erp"+File.separator+"images"+File.separator+"export_logo.jpg");
				}else{
					inputDataMap.put("logoImagePath",basePath+File.separator+"webapps"+File.separator+"erp"+File.separator+logoURL);
				}
	            inputDataMap.put("report_title", displayName);
	            String orgText = rb.getString("erp.report.common.input_element_for_export_text_organization");
	            String orgName = (String)OrgSettingsUtil.getOrganizationDetails(orgId).get("OrgName");
	            String reportCatType = (String)ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
	            // For O365 categories the header shows the office account label and the account's
	            // user name instead of the organization name.
	            if(reportCatType.equalsIgnoreCase("O365")){
	            	orgText = rb.getString("erp.report.0365.reportscheduling.text_officeaccount");
	            	orgName = (String)O365AccountUtil.getAccountDetails(Long.valueOf(Long.parseLong(inputValues.get("accountId")))).get("USER_NAME");
	            }
	            inputDataMap.put("organization_text",orgText);
	            inputDataMap.put("organization",orgName);
	            inputDataMap.put("exported_time", MessageFormat.format(rb.getString("erp.admin.scheduling.exported_time_text"), sdf1.format(cal.getTime())));
	            String period = null;
	            // reportInput picks the period text. inputPeriodReport with a reportingPeriod
	            // fills FROM and TO, inputDateReport fixes inputDate, and noInput uses the current
	            // date. Any other value, or a period report without reportingPeriod, leaves period
	            // null, and the header then has no period line.
	            if(inputValues.get("reportInput").equalsIgnoreCase("inputPeriodReport")){
	            	if(inputPeriod.get("reportingPeriod") != null){
	            		String reportingPeriod =  inputPeriod.get("reportingPeriod");
	                	period = setPeriod(rb,reportingPeriod,inputValues,inputPeriod);
	                }
			    }else if(inputValues.get("reportInput").equalsIgnoreCase("inputDateReport")){
			    	period = setDate(reportId,inputValues);
			    }else if(inputValues.get("reportInput").equalsIgnoreCase("noInput")){
			    	period = setReportPeriod();
			    }
	            // Business hours are processed after the period branch, on the same inputValues
	            // map.
	            if(inputValues.get("businessHours") != null){
				    ReportParamsUtil.processBusinessHours(inputValues);
			    }
			    if(period != null){
		            inputDataMap.put("time_period_text", rb.getString("erp.report.common.input_element_for_export_text_period"));
		            inputDataMap.put("time_Period", period);
			    }
			    String  reportHandlerClass = (String)reports.get("HANDLER");
			    // A configured handler class is created by reflection and asked to gather fresh
			    // data before export, unless the report depends on MAPI_EWS. For O365 categories
			    // the key passed is the account id rather than the organization id.
			    if(reportHandlerClass != null){
			    	if(!(dependency != null && dependency.equalsIgnoreCase("MAPI_EWS"))){
				    	Class classToInvoke = Class.forName(reportHandlerClass.trim());
						ReportHandler reportHandler = (ReportHandler)classToInvoke.newInstance();
						String key = reportCatType.equalsIgnoreCase("O365") ? inputValues.get("accountId") : inputValues.get("orgId");
						orgId = Long.parseLong(key);
						reportHandler.gatherReportData(reportId, orgId);
				    }
			    }
			    inputDataMap.put("isPrintableView", false);
			    // This one report name goes through a dedicated exporter that does not take the
			    // data object, view list or filters.
			    if(reportName.equalsIgnoreCase("Organization Traffic Summary")){
	            	ReportSchedulerExportUtil.exportOrgSummaryTraf(rb, inputDataMap, inputValues, reportType, storagePath,fileName);
	            }else{
	            	ReportSchedulerExportUtil.exportReport(rb, dataObject, cvList, inputDataMap, inputValues, reportType,filterInputs,filterList,storagePath, fileName);
	            }
	            // Export gets the bare name; the FILE_FORMAT extension is added afterwards so the
	            // mail and audit path name the real file, e.g. "Weekly031502" becomes
	            // "Weekly031502.html".
	            fileName = fileName+"."+reportType;
	            Boolean mailReport = (Boolean)reportSchedulerRow.get("IS_MAIL_NOTIFICATION_ENABLED");
	            if(mailReport)
	            {     	
	            	String sendingOptions = (String) reportSchedulerRow.get("SENDING_OPTIONS");
	            	// Zipping happens only for attachment sending: always when IS_ZIP_FILE is set,
	            	// and for html output even when it is not.
	            	if(sendingOptions.equalsIgnoreCase("ATTACHMENT"))
	            	{
	            		Boolean isZipFile = (Boolean)reportSchedulerRow.get("IS_ZIP_FILE");
	                	if(isZipFile)
	                	{
	                		ZipUtil.addToZip(scheduleID,storagePath);            		
	                	}
	                	else if(reportType.equalsIgnoreCase("html"))
	                	{
	                		ZipUtil.addToZip(scheduleID,storagePath);
	                	}
	            	}
	            	String[] MailId = null;
	            	String mailAddress = (String)reportSchedulerRow.get("TO_MAIL_ADDRESS");
	            	// Recipients are split on commas without trimming, so spaces after commas stay
	            	// part of the following entries.
	            	MailId = mailAddress.split(",");
	            	// The text returned by the mail API replaces the success message and is what
	            	// gets stored in the audit row.
	            	message = SendMailAPI.sendAttachedMail(MailId,scheduleName,storagePath,scheduleID,rb,fileName);
	            }
			}
		}
		catch(FileNotFoundException ex)
		{
			// The specific exception types are caught before Exception, and NumberFormatException,
			// a subclass of IllegalArgumentException, ends up in the no-data-available branch.
			// Each branch logs only the message text, not the stack trace.
			scheduleStatus = "Failure";
			message = rb.getString("erp.admin.reportScheduling.file_not_found");
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
		}
		catch(NullPointerException ex)
		{
			// Every NullPointerException from the try block, wherever it comes from, is reported
			// with this mail-server-settings message.
			scheduleStatus = "Failure";
			message = rb.getString("erp.admin.reportScheduling.provide_mail_server_settings");
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);			
		}
		catch(IndexOutOfBoundsException ex)
		{
			scheduleStatus = "Failure";
			message = rb.getString("erp.admin.reportScheduling.schedule_run_no_data_available");
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
		}
		catch(SendFailedException ex)
		{
			scheduleStatus = "Failure";
			message = rb.getString("erp.admin.reportScheduling.schedule_run_mail_sending_failed");
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
		}
		catch(IllegalArgumentException ex)
		{
			scheduleStatus = "Failure";
			message = rb.getString("erp.admin.reportScheduling.schedule_run_no_data_available");
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
		}
		catch(Exception ex)
		{
			scheduleStatus = "Failure";
			message = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			EmpUtil.log(Level.INFO, "ReportSchedulerTaskHandler::exception->"+message);
		}
		// Runs after success and after each caught failure. Folder and file name are joined with a
		// backslash, which getURL turns into forward slashes when the path lies under
		// server.dir/schedule-reports.
		updateReportFolderDetails(storagePath+"\\"+fileName, message, auditID, scheduleStatus);
	}
	
	/**
	 * Inserts or updates the audit mapping. An existing row for auditId is updated in place;
	 * otherwise a new row is added to the empty data object and inserted. DIRECTORY_NAME gets the
	 * getURL form of the path, which with a null urlStr is a relative path, not a full URL.
	 */
	private static void updateReportFolderDetails(String storagePath,String message,Long auditId, String scheduleStatus) throws Exception
	{
		String filePath = getURL(storagePath,null);
		Criteria criteria = new Criteria(new Column("ReportSchedulerAuditMapping","AUDIT_ID"),auditId,QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("ReportSchedulerAuditMapping",criteria);
		if(!dataObject.isEmpty()){
			Row row = dataObject.getFirstRow("ReportSchedulerAuditMapping");
			row.set("AUDIT_ID",auditId );
			row.set("DIRECTORY_NAME",filePath);
			row.set("MESSAGE",message);
			row.set("STATUS",scheduleStatus);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}else{
			Row row = new Row("ReportSchedulerAuditMapping");
			row.set("AUDIT_ID",auditId );
			row.set("DIRECTORY_NAME",filePath);
			row.set("MESSAGE",message);
			row.set("STATUS",scheduleStatus);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}
	}
	
	private static String getURL(String storagePath,String urlStr) throws Exception{
		
		// Paths that start with a backslash are returned unchanged, without reading any settings.
		if(!storagePath.startsWith("\\")){
			String currentSecurityLevel = CommonUtil.getSymParameter("ENABLE_HTTPS");
	    	Integer portNumber = new Integer(CommonUtil.getSymParameter("PORT_NUMBER"));
	    	String hostName = java.net.InetAddress.getLocalHost().getHostName();
	    	// Port and scheme only matter for the full URL form, which is built only when urlStr
	    	// is non-null.
	    	if(currentSecurityLevel.equalsIgnoreCase("true")){
	    		portNumber = new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER"));
	    		currentSecurityLevel = "https";
	    	}
	    	String filePath = System.getProperty("server.dir") + File.separator + "schedule-reports";
	    	if(storagePath.startsWith(filePath)){
	    		// Example: with server.dir "/opt/srv",
	    		// "/opt/srv/schedule-reports/<MMMddyyyy>/Weekly031502\Weekly031502.html" becomes
	    		// "../schedule-reports/<MMMddyyyy>/Weekly031502/Weekly031502.html". Paths outside
	    		// that folder are returned as given.
	    		int index = storagePath.indexOf("schedule-reports");
	    		String storagePath2 =".." +File.separator+ storagePath.substring(index);
	    		if(urlStr != null){
	    			storagePath = currentSecurityLevel.toLowerCase()+"://"+hostName+":"+portNumber+storagePath2;
	    		}else{
	    			storagePath = storagePath2;
	    		}
	    		storagePath = storagePath.replace("\\", "/");
	    	}
		}
		return storagePath;
	}
	
	/**
	 * Reads orgId from inputValues, so that key must be set before the call. With today as D, a
	 * collected date equal to D in yyyy-MM-dd form sets inputDate to D. Any other collected date,
	 * earlier or later, sets it to D minus one day. The same day, formatted MMM dd,yyyy, goes into
	 * the returned last-run text.
	 */
	public static String setDate(Long reportId,Map<String,String> inputValues){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String period = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd,yyyy");
        Calendar cal = Calendar.getInstance(Locale.US);
        String today = sdf.format(cal.getTime());
        long orgId = Long.parseLong(inputValues.get("orgId"));
        String date = ReportAPI.getDataCollectedDate(reportId,orgId);
        if(date.equalsIgnoreCase(today)){
        	inputValues.put("inputDate",sdf.format(cal.getTime()));
        	period = MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),sdf1.format(cal.getTime()));
        }else{
        	cal.add(Calendar.DATE, -1);
        	inputValues.put("inputDate",sdf.format(cal.getTime()));
        	period = MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),sdf1.format(cal.getTime()));
        }
		return period;
	}
	
	/**
	 * Asks TimeUtil for the FROM/TO timestamps of the named period and stores them in inputValues
	 * as Timestamp strings. With TIMEZONE "Local", the JVM zone and DST offsets are added to the
	 * displayed times only; a UTC+05:30 zone adds 19,800,000 ms, and the stored FROM/TO stay
	 * unshifted. "today" and "yesterday" show only the FROM day; other periods show From and To
	 * with time of day.
	 */
	public static String setPeriod(ResourceBundle rb, String reportingPeriod,Map<String,String> inputValues,Map<String,String> inputPeriod ) throws java.text.ParseException{
		String period = null;
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
		SimpleDateFormat sdf1 = new SimpleDateFormat("MMM dd,yyyy");
			String timeZone = CommonUtil.getSymParameter("TIMEZONE");
			int offset = 0;
			if(timeZone.equals("Local")){
				Calendar cal = Calendar.getInstance();
				offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
			}
			Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod(reportingPeriod, timeZone);
			inputValues.put("FROM", periodMap.get("FROM").toString());
			inputValues.put("TO", periodMap.get("TO").toString());
			Timestamp timeFrom = Timestamp.valueOf(inputValues.get("FROM"));
			Timestamp timeTo = Timestamp.valueOf(inputValues.get("TO"));
			Date FROM = new Date(timeFrom.getTime()+offset);
			Date TO = new Date(timeTo.getTime()+offset);
			if(reportingPeriod.equals("today") || reportingPeriod.equals("yesterday")){
				period = sdf1.format(FROM);	
			}else{
				period = rb.getString("erp.common.text_from")+"  "+sdf.format(FROM)+"  "+rb.getString("erp.common.text_to")+"  "+sdf.format(TO);
			}
		return period;
	}
	
	/**
	 * Builds filePath/<MMMddyyyy>/<name><HHmmss>, for example "/data/<MMMddyyyy>/Weekly031502". A
	 * directory that already exists is reused. If mkdirs fails, the path falls back to
	 * ../schedule-reports, relative to the working directory. The path actually used is returned,
	 * and exceptions are printed and rethrown.
	 */
	public static String makeDirectory(String scheduleName,String filePath) throws Exception
	{
		String dir = "";
		String dir1 = "";
		try
		{
			Long time = System.currentTimeMillis();
			Date date = new Date(time);
			String dateFormat = "MMMddyyyy";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
			String timeFormat = "HHmmss";
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(timeFormat);
			String formattedCurrentDate = simpleDateFormat.format(date);
			String formattedCurrentTime = simpleDateFormat1.format(date);
			dateFormat = "MMM dd,yyyy";
			// dir is built once and reused by the fallback, so the fallback keeps the same date
			// and schedule-name subfolders.
			dir = formattedCurrentDate+File.separator+scheduleName+formattedCurrentTime;
			// Avoids a doubled separator: "/data/" and "/data" both lead to "/data/<dir>".
			dir1 = filePath.endsWith(File.separator) ? filePath+dir : filePath+File.separator+dir;
			File f = new File(dir1);
			if(!f.exists())
			{
				//Creating User given Custom file path..
				boolean isCustomDirCreated = f.mkdirs();
				if(!isCustomDirCreated) {
					dir1 = ".." + File.separator + "schedule-reports" +File.separator + dir;
					f = new File(dir1);//fall back to the default schedule-reports folder.
					if(!f.exists())
					{
						f.mkdirs();
					}
				}			
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return dir1;
	}
	
	/**
	 * Builds the last-run text for noInput reports with the current day as MMM dd,yyyy; unlike
	 * setDate and setPeriod it writes nothing into inputValues.
	 */
	public static String setReportPeriod(){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
		Calendar cal = Calendar.getInstance();
        if((CommonUtil.getSymParameter("TIMEZONE")).equalsIgnoreCase("GMT")){
    		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
    	}
		return MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),sdf.format(cal.getTime()));
	}
}
