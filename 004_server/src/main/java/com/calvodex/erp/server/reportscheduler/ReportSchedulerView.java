/*
 * Reads a report schedule and its saved inputs from the persistence layer and shapes them into
 * display maps for the scheduling views. getScheduleDetails joins the Schedule, Scheduled_Task,
 * Calendar and ReportScheduler rows of one schedule, hands the Calendar row to scheduleTimeDetails
 * for the readable time text, and adds report, organization, O365 and mail fields. The
 * getInputElementDetails, getFilterDetails and getMultiValueInputs families read
 * ReportSchedulerInput and ReportSchedMultiInput rows, either for one report of a schedule or for
 * the whole schedule. getFilterDetails passes the FILTER rows through getFilterInputs and
 * setInput, which group them by the index after the first underscore. updateScheduleId and
 * checkStatusOfSchedule poll Schedule_Audit for about fifteen seconds, and getScheduleIdList finds
 * the schedules that include a report.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSchedulerView {
	/**
	 * Bundle fetched once at class load. Only the report-less getInputElementDetails(Long,
	 * boolean) and getFilterDetails(Long) read it; the other methods fetch a local bundle on each
	 * call.
	 */
	public static ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
	
	public static List<String> propsList = null;

	/**
	 * Fills the three key prefixes that setInput recognizes. None of them is a prefix of another,
	 * so the order of the list does not change which prefix matches.
	 */
	static 
	{
		propsList = new ArrayList<String>();
		propsList.add("filterName");
		propsList.add("relOperator");
		propsList.add("filterInputValue");
	}

	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Builds one Hashtable for a schedule by reading each related table in a fixed order: schedule
	 * name and description, task name, time text, then report, organization, O365 and mail
	 * settings. An empty Schedule, Scheduled_Task, TaskEngine_Task, Calendar or ReportScheduler
	 * result throws the localized no-schedule message. Any exception is printed and rethrown
	 * unchanged. With isMultiplereport false, a single REPORT_ID is read from ReportScheduler;
	 * with it true, the report ids come from ReportSchedulerMapping.
	 */
	public static Hashtable<String, Object> getScheduleDetails(Long scheduleID,Boolean isMultiplereport) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" getScheduleDetails Method Begin...");
		logger.log(Level.CONFIG,Thread.currentThread()+" ScheduleID : "+scheduleID.toString());
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		try {			
			Persistence persistence = CommonUtil.getPersistence();
			String taskName 		= new String();
			// Hashtable rejects null values, so any put below that receives a null ends the call
			// with a NullPointerException; the optional columns are defaulted or null-checked
			// before they are stored.
			Hashtable<String,Object> scheduleDetails	 = new Hashtable<String,Object>();
			ArrayList<String> tables = new ArrayList<String>();
			tables.add("Schedule");
			tables.add("Scheduled_Task");
			tables.add("Calendar");	
			tables.add("ReportScheduler");
			
			// A single fetch over four tables filtered on Schedule.SCHEDULE_ID. Each section below
			// uses only the first row of its table.
			DataObject reportScheduler = persistence.get(tables, new Criteria(Column.getColumn("Schedule", 
					"SCHEDULE_ID"),
					scheduleID, QueryConstants.EQUAL));
			if(reportScheduler.size("Schedule") > 0)
			{
				Row row = reportScheduler.getFirstRow("Schedule");
				scheduleDetails.put("scheduleID", scheduleID.toString());			
				scheduleDetails.put("scheduleName", (String)row.get("SCHEDULE_NAME"));			
				scheduleDetails.put("scheduleDescription",row.get("DESCRIPTION")!=null?(String)row.get("DESCRIPTION"):"");
				// Defaults to true; scheduleTimeDetails sets it to false for a one-time schedule
				// whose audit entry is still PROCESSING.
				scheduleDetails.put("showEditButton",true);
			}			
			else
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));			

			if(reportScheduler.size("Scheduled_Task") > 0)
			{
				Row row = reportScheduler.getFirstRow("Scheduled_Task");
				Long taskID 		= (Long)row.get("TASK_ID");			
				// The task name is not in the joined tables, so it is looked up again in
				// TaskEngine_Task by the TASK_ID of the scheduled task.
				DataObject taskDataObject	= persistence.get("TaskEngine_Task",
						new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"), 
								taskID, QueryConstants.EQUAL));

				if(taskDataObject.size("TaskEngine_Task") > 0)
				{
					row = taskDataObject.getFirstRow("TaskEngine_Task");
					taskName = (String)row.get("TASK_NAME");
					scheduleDetails.put("taskName", taskName);	
					// Only the ReportScheduling task gets the localized taskNameValue; other task
					// names leave that key absent.
					if(taskName != null && taskName.equalsIgnoreCase("ReportScheduling"))
					{
						scheduleDetails.put("taskNameValue",resourceBundle.getString("erp.admin.reportScheduling.report_schedule"));
					}
				}
				else
					throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));					
			}
			else
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));		

			if(reportScheduler.size("Calendar") > 0)
			{
				Row row = reportScheduler.getFirstRow("Calendar");
				// Adds hours, minutes, scheduleTime, scheduleType and, for some types, the date
				// fields to the same map.
				scheduleTimeDetails(row,scheduleDetails, persistence);
			}
			else
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));		

			if(reportScheduler.size("ReportScheduler") > 0)
			{
				Row row = reportScheduler.getFirstRow("ReportScheduler");
				Long orgID 				= (Long)row.get("ORG_ID");
				String reportingPeriod 	= (String)row.get("REPORTING_PERIOD");
				String fileFormat		= (String)row.get("FILE_FORMAT");
				String fileStoragePath 	= (String)row.get("FILE_STORAGE_PATH");
				Boolean isMailNotificationEnabled  = (Boolean)row.get("IS_MAIL_NOTIFICATION_ENABLED"); 
				Long reportCategoryId	= null;

				// The flag is unboxed here, so a null isMultiplereport throws
				// NullPointerException.
				if(!isMultiplereport){
					Long reportId			= (Long)row.get("REPORT_ID");
					DataObject reports = persistence.get("Reports", 
							new Criteria(Column.getColumn("Reports","REPORT_ID"), 
									reportId, QueryConstants.EQUAL));
					String reportName = null;
					String reportCategoryName = null;
					if(reports.size("Reports") > 0) {
						Row report = reports.getFirstRow("Reports");
						String reportStr			= (String)report.get("TITLE");
						reportName = ScheduledDetails.getString(resourceBundle, reportStr);
						reportCategoryId			= (Long)report.get("REPORT_CATEGORY_ID");
						DataObject reportCategories = persistence.get("ReportCategories",
								new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), reportCategoryId, QueryConstants.EQUAL));
						if (reportCategories.size("ReportCategories") > 0) {
							Row reportCategory	= reportCategories.getFirstRow("ReportCategories");
							reportCategoryName	= (String) reportCategory.get("NAME");
							
							// The category keys are stored only when the category row exists, and
							// reportName only when the report row exists; reportId and reportType
							// are always stored.
							scheduleDetails.put("reportCategoryId",reportCategoryId);
							scheduleDetails.put("reportCategoryName",reportCategoryName);
						}
						scheduleDetails.put("reportName", reportName);	
					}
					
					scheduleDetails.put("reportId",reportId);
					scheduleDetails.put("reportType",ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE"));
				}else{
					// Collects every REPORT_ID mapped to the schedule, in the order the mapping
					// rows are returned.
					JSONArray reportIds = new JSONArray();
					DataObject report = persistence.get("ReportSchedulerMapping", 
							new Criteria(Column.getColumn("ReportSchedulerMapping","SCHEDULE_ID"), 
									scheduleID, QueryConstants.EQUAL));
					
					for (Iterator<Row> iterator = report.getRows("ReportSchedulerMapping"); iterator.hasNext();) {
						Row row2 = iterator.next();
						Long REPORT_ID = (Long)row2.get("REPORT_ID");						
						reportIds.put(REPORT_ID);
					}
					scheduleDetails.put("reportIds", reportIds);
					JSONObject allReportsDetails = new JSONObject();
					String names = null;
					// Builds one JSON object per report, keyed by the report id as a string. The
					// top-level reportCategoryId and reportCategoryName are overwritten on each
					// pass, so they end up holding the values of the last report that has a
					// category.
					for(int i=0; i< reportIds.length(); i++){
						JSONObject reportsDetails = new JSONObject();
						Long reportId = reportIds.getLong(i);
						reportsDetails.put("reportId", reportId);
						DataObject reports = persistence.get("Reports", 
								new Criteria(Column.getColumn("Reports","REPORT_ID"), 
										reportId, QueryConstants.EQUAL));

						if(reports.size("Reports") > 0) {
							Row report1 = reports.getFirstRow("Reports");
							String reportStr			= (String)report1.get("TITLE");
							String reportName = ScheduledDetails.getString(resourceBundle, reportStr);
							reportCategoryId			= (Long)report1.get("REPORT_CATEGORY_ID");
							scheduleDetails.put("reportCategoryId",reportCategoryId);
							DataObject reportCategories = persistence.get("ReportCategories",
									new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), reportCategoryId, QueryConstants.EQUAL));
							if (reportCategories.size("ReportCategories") > 0) {
								Row reportCategory	= reportCategories.getFirstRow("ReportCategories");
								String reportCategoryName = (String) reportCategory.get("NAME");

								reportsDetails.put("reportCategoryId", reportCategoryId);
								reportsDetails.put("reportCategoryName", reportCategoryName);
								scheduleDetails.put("reportCategoryName",reportCategoryName);
							}							
							reportsDetails.put( "reportName", reportName);	
							// Joins the resolved names with commas, for example "Sales" then
							// "Stock" gives "Sales,Stock". A report id with no Reports row is left
							// out of the names but still appears in reportsDetails with only its
							// reportId.
							if(names == null)
								names = reportName;
							else
								names = names+","+reportName;
							
						}
						allReportsDetails.put(reportId.toString(), reportsDetails);
					}
					if(names != null)
						scheduleDetails.put("reportName", names);
					scheduleDetails.put("reportsDetails", allReportsDetails);
					// The report type comes from the first mapped report only. With no mapping
					// rows, JSONArray.getLong(0) throws a JSONException, so a multi-report
					// schedule needs at least one mapping row.
					scheduleDetails.put("reportType",ReportCategoryHandler.getReportCategoryDetails(reportIds.getLong(0)).get("CATEGORY_TYPE"));
				}				

				scheduleDetails.put("reportingPeriod", reportingPeriod);
				scheduleDetails.put("reportFormat", fileFormat);
				scheduleDetails.put("storagePath", fileStoragePath);

				//Organization Details
				DataObject organizationsDataObject = persistence.get("Organizations",
						new Criteria(Column.getColumn("Organizations","ORG_ID"),
								orgID, QueryConstants.EQUAL));
				// The organization is taken from the ORG_ID of the ReportScheduler row, and both
				// its name and its raw id are stored.
				Row orgRow = organizationsDataObject.getFirstRow("Organizations");
				scheduleDetails.put("organizationName",orgRow.get("ORG_NAME"));
				scheduleDetails.put("organizationID",orgRow.get("ORG_ID"));
				
				//For O365
				Long O365AccountId = (Long) row.get("O365_ACCOUNT_ID");
				if(O365AccountId!=null){
					scheduleDetails.put("O365AccountId", O365AccountId);
					JSONObject json = O365AccountUtil.getAccountDetails(O365AccountId);
					scheduleDetails.put("O365AccountName", json.get("USER_NAME"));
				}				

				//Mail Notification Enabled
				scheduleDetails.put("isMailNotificationEnabled",isMailNotificationEnabled);
				// The address, subject, content and sending options are stored only when
				// notification is enabled.
				if(isMailNotificationEnabled)
				{
					String toMailAddress	= (String)row.get("TO_MAIL_ADDRESS");
					String mailSubject 		= (String)row.get("MAIL_SUBJECT");
					String mailContent 		= (String)row.get("MAIL_CONTENT");
					String sendingOptions 	= (String)row.get("SENDING_OPTIONS");

					scheduleDetails.put("toMailAddress",toMailAddress);
					scheduleDetails.put("mailSubject",mailSubject);
					scheduleDetails.put("mailContent",mailContent);
					scheduleDetails.put("sendingOptions",sendingOptions);

					// The zip choice matters only for ATTACHMENT sending, and a null column counts
					// as false.
					if(sendingOptions.equalsIgnoreCase("ATTACHMENT"))
					{
						Boolean isZipFile = (Boolean)row.get("IS_ZIP_FILE");
						if(isZipFile!=null)
						{
							scheduleDetails.put("isZipFile",isZipFile);
						}
						else
						{
							scheduleDetails.put("isZipFile",false);
						}
					}
				}				

				// Stored as a string, next to the raw organizationID stored from the Organizations
				// row.
				scheduleDetails.put("orgId",orgID.toString());
			}
			else
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));

			logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetails : "+scheduleDetails);
			logger.log(Level.CONFIG,Thread.currentThread()+" getScheduleDetails Method End...");
			// Last guard before returning; any of these keys being missing throws the localized
			// failure message instead of returning a partial map.
			if(
					(scheduleDetails.get("scheduleName") == null
					|| scheduleDetails.get("scheduleID") == null)
					|| (scheduleDetails.get("scheduleDescription") == null
					|| scheduleDetails.get("taskName") == null)
					|| (scheduleDetails.get("organizationName") == null
					|| scheduleDetails.get("organizationID") == null)
					)
			{
				throw new Exception(resourceBundle.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
			}

			return scheduleDetails;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Collects the non-FILTER inputs saved for one report of a schedule. With edit true, it
	 * returns each raw PARAM_VALUE, or the comma-joined multi-values in full. With edit false,
	 * select and span elements are turned into their localized label and value, and other
	 * multi-values may be shortened. A parameter row with a null PARAM_NAME is skipped.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID,boolean edit,boolean getShortMultiValue,Long reportId) throws Exception
	{
		Hashtable inputElementDetails = new Hashtable();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();
		String filter = new String("FILTER");

		Criteria criteria1 = new Criteria (Column.getColumn("ReportSchedulerInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria (Column.getColumn("ReportSchedulerInput","PARAM_TYPE"),filter,QueryConstants.NOT_EQUAL);
		Criteria criteria3 = new Criteria (Column.getColumn("ReportSchedulerInput","REPORT_ID"),reportId,QueryConstants.EQUAL);
		// All three conditions are combined: same schedule, same report, and PARAM_TYPE other than
		// FILTER.
		Criteria criteria = criteria1.and(criteria2);
		criteria = criteria.and(criteria3);
		DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",
				criteria);

		if(reportSchedulerInputDataObject.size("ReportSchedulerInput") > 0)
		{
			Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while (reportSchedulerInputIterator.hasNext()) 
			{
				row = reportSchedulerInputIterator.next();
				String paramName = (String)row.get("PARAM_NAME");
				if(paramName != null)
				{
					if(!edit)
					{
						Criteria crit1 = new Criteria(Column.getColumn("ScheduleElement","UICREATOR"),"com.calvodex.erp.client.components.SelectElementCreator",QueryConstants.EQUAL);
						Criteria crit2 = new Criteria(Column.getColumn("ScheduleElement","NAME"),paramName,QueryConstants.EQUAL);
						Criteria crit3 = new Criteria(Column.getColumn("ScheduleElement","UICREATOR"),"com.calvodex.erp.client.components.SpanTextCreator",QueryConstants.EQUAL);						
						// Looks up the UI element of this parameter through the
						// ScheduleElement_pers personality, limited to select-element and
						// span-text creators.
						DataObject scheduleElement = persistence.getForPersonality("ScheduleElement_pers",
								crit2.and(crit1.or(crit3)));
						// Select-style attributes decide the display path: when present, the
						// stored server value is replaced by its localized client value.
						if(scheduleElement.size("ScheduleSelectElementAttr") > 0)
						{
							Row clientTextRow = scheduleElement.getRow("ScheduleElementAttr",
									new Criteria(Column.getColumn("ScheduleElementAttr","ATTRNAME"),"PREFIX_TEXT",QueryConstants .EQUAL));
							Row clientValueRow = scheduleElement.getRow("ScheduleSelectElementAttr",
									new Criteria(Column.getColumn("ScheduleSelectElementAttr","SERVER_VALUE"),(String)row.get("PARAM_VALUE"),QueryConstants .EQUAL));
							// With a PREFIX_TEXT attribute row, the key becomes the localized
							// prefix text. Without it, the raw parameter name is the key, provided
							// a select value matching PARAM_VALUE exists. If neither row is found,
							// the parameter is left out.
							if(clientTextRow != null)
								inputElementDetails.put(resourceBundle.getString((String)clientTextRow.get("ATTRVALUE")),
										resourceBundle.getString((String)clientValueRow.get("CLIENT_VALUE")));
							else if(clientValueRow != null)
								inputElementDetails.put((String)row.get("PARAM_NAME"),resourceBundle.getString((String)clientValueRow.get("CLIENT_VALUE")));
						}
						else
						{
							// IS_MULTI_VALUE is compared through toString, so the check works
							// whether the column yields a Boolean or the text "true".
							if(row.get("IS_MULTI_VALUE").toString().equalsIgnoreCase("true"))
							{
								String multiValue = getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME"),reportId);
								// Applies only when short display is requested. A 50-character
								// value is cut to its first 40 characters plus seven dots, 47
								// characters in all; values of 40 characters or fewer are kept
								// whole.
								if(multiValue.length()>40 && getShortMultiValue) {
									multiValue = multiValue.substring(0, 40)+".......";
								}
								inputElementDetails.put((String)row.get("PARAM_NAME"), multiValue);
							}
							else
								inputElementDetails.put((String)row.get("PARAM_NAME"), (String)row.get("PARAM_VALUE"));
						}
					}
					else
					{
						// Edit mode skips the label lookup and truncation, so a form receives the
						// stored values unchanged.
						if(row.get("IS_MULTI_VALUE").toString().equalsIgnoreCase("true"))
						{
							String multiValue = getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME"),reportId);
							inputElementDetails.put((String)row.get("PARAM_NAME"), multiValue);
						}
						else
							inputElementDetails.put((String)row.get("PARAM_NAME"), (String)row.get("PARAM_VALUE"));
						
					}
				}
			}
		}		
		return inputElementDetails;
	}

	
	/**
	 * Reads the FILTER inputs for one report of a schedule and returns them grouped by filter
	 * index. A stored value of "all", in any case, is replaced by the localized text for all.
	 */
	public static Map<String, Map<String, String>> getFilterDetails(Long scheduleID,Long reportId) throws Exception
	{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Map<String, Map<String, String>> filterInputs = new HashMap<String, Map<String, String>>();
		Hashtable filterDetails = new Hashtable();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();		
		String filter =  new String("FILTER");

		Criteria criteria1 = new Criteria (Column.getColumn("ReportSchedulerInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria (Column.getColumn("ReportSchedulerInput","PARAM_TYPE"),filter,QueryConstants.EQUAL);
		Criteria criteria3 = new Criteria (Column.getColumn("ReportSchedulerInput","REPORT_ID"),reportId,QueryConstants.EQUAL);
		Criteria criteria = criteria1.and(criteria2);
		criteria = criteria.and(criteria3);
		
		DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",
				criteria);

		if(reportSchedulerInputDataObject.size("ReportSchedulerInput") > 0)
		{
			Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while (reportSchedulerInputIterator.hasNext()) 
			{
				row = reportSchedulerInputIterator.next();
				String value = (String)row.get("PARAM_VALUE");
				
				if(!value.equalsIgnoreCase("all")){
					filterDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));
				}
				else{
					filterDetails.put((String)row.get("PARAM_NAME"),rb.getString("erp.report.common.select_element_client_text_all"));
				}
			
			}
		}
		// The raw keys, such as filterName_0 or relOperator_0, are grouped by getFilterInputs into
		// one map per index.
		Enumeration<String> enu = filterDetails.keys();
		filterInputs = getFilterInputs(enu, filterDetails);
		
		return filterInputs;
	}
	
	/**
	 * Feeds every key of the enumeration to setInput and returns the resulting grouped map.
	 */
	public static Map<String, Map<String, String>> getFilterInputs(Enumeration<String> enu, Hashtable filterDetails) {
		// The TreeMap orders indexes as strings, so index "10" comes before "2".
		Map<String, Map<String, String>> filterValueMap = new TreeMap<String, Map<String, String>>();
		while (enu.hasMoreElements()) {
			String key = enu.nextElement();
			setInput(key, filterDetails, filterValueMap);
		}
		return filterValueMap;
	}
	
	/**
	 * Files one flat filter entry under its index. For example, key relOperator_3 with value
	 * "equals" matches the prefix relOperator, its index is "3", and the map gains {"3":
	 * {"relOperator": "equals"}}. Keys that start with none of the three prefixes are ignored.
	 */
	public static void setInput(String key, Hashtable filterDetails, Map<String, Map<String, String>> filterValueMap) {
		for (Object object : propsList) {
			String prefix = (String) object;
			if (key.startsWith(prefix)) {
				// A key with no underscore gives indexOf -1, so the substring is the whole key and
				// the key itself becomes the index.
				int startIndex = key.indexOf("_");
				String idxString = key.substring(startIndex + 1);
				Map<String, String> indexMap = filterValueMap.get(idxString);
				// The inner map is created on the first key of an index and reused for the other
				// prefixes of the same index.
				if (indexMap == null) {
					indexMap = new HashMap<String, String>();
				}
				indexMap.put(prefix, (String) filterDetails.get(key));
				EmpUtil.emplog(1, "ReportFilterUtil : setInput : Filter Params : " + prefix + " : "+ filterDetails.get(key));
				filterValueMap.put(idxString, indexMap);
				// Stops after the first matching prefix, so each key is stored at most once.
				break;
			}
		}
	}
	
	/**
	 * Turns a Calendar row into hours, minutes, a localized scheduleTime sentence and a
	 * scheduleType. TIME_OF_DAY is read as seconds after midnight. REPEAT_FREQUENCY and
	 * SKIP_FREQUENCY choose the branch: None with no skip means once, Daily with a skip of zero
	 * means daily, and Weekly or Monthly match by name alone.
	 */
	public static void scheduleTimeDetails(Row row,Hashtable<String, Object> scheduleDetails,Persistence persistence) throws DataAccessException
	{
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

		Long timeOfDay 				= (Long)row.get("TIME_OF_DAY");
		String scheduleType			= null;
		// Worked example: a TIME_OF_DAY of 34200 gives 34200/60/60 = 9 hours and (34200/60)%60 =
		// 570%60 = 30 minutes. Hours and minutes are stored as strings without padding.
		Integer hours				= new Integer(new Long(timeOfDay / 60 / 60).intValue());
		Integer minutes 			= new Integer(new Long((timeOfDay / 60) % 60).intValue());
		Calendar scheduleDate		= Calendar.getInstance();
		String scheduleTime 		= (String)row.get("REPEAT_FREQUENCY");
		Integer skipFrequency 		= (Integer)row.get("SKIP_FREQUENCY");

		// A positive skip marks an every-N-days schedule. This type survives unless the Weekly or
		// Monthly branch overwrites it, and in that case scheduleTime stays the raw
		// REPEAT_FREQUENCY text.
		if(skipFrequency > 0 )
			scheduleType = "Repeat For Every N Days";
		// The square brackets are not pattern letters, so they are printed literally around the
		// time-zone name. The calendar starts from the current moment, and only its hour and
		// minute are replaced before formatting.
		SimpleDateFormat dateformatter = new SimpleDateFormat("HH:mm [z]");

		scheduleDetails.put("hours",hours.toString());
		scheduleDetails.put("minutes",minutes.toString());

		scheduleDate.set(Calendar.HOUR_OF_DAY,hours.intValue());
		scheduleDate.set(Calendar.MINUTE,minutes.intValue());			

		// One-time schedule: the full date is shown, and the date fields are also stored
		// separately so they can be edited.
		if(scheduleTime.equalsIgnoreCase("None") && skipFrequency <= 0)
		{
			Criteria crit  = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"), row.get("SCHEDULE_ID"),QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("Schedule_Audit","TASK_EXECUTION_STATUS"),new String("PROCESSING"),QueryConstants.EQUAL);
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",crit.and(crit1));

			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			// Any PROCESSING audit row for this schedule hides the edit button.
			if(scheduleAuditRows.hasNext())
				scheduleDetails.put("showEditButton", false);
			dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm [z]");
			scheduleDate.set(Calendar.DATE,Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			// Calendar months count from zero, so MONTH_OF_YEAR is used as a zero-based month, and
			// YEAR_OF_DECADE is set as the full calendar year.
			scheduleDate.set(Calendar.MONTH,Integer.parseInt(row.get("MONTH_OF_YEAR").toString()));
			scheduleDate.set(Calendar.YEAR,Integer.parseInt(row.get("YEAR_OF_DECADE").toString()));
			scheduleDetails.put("dateOfMonth",row.get("DATE_OF_MONTH").toString());
			scheduleDetails.put("monthOfYear",row.get("MONTH_OF_YEAR").toString());
			scheduleDetails.put("yearOfDecade",row.get("YEAR_OF_DECADE").toString());
			scheduleType = "OnlyOnce";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_only_once_on") +  " "+dateformatter.format(scheduleDate.getTime());
		}
		else if(scheduleTime.equalsIgnoreCase("Daily") && skipFrequency == 0)
		{
			// The Daily text shows only the time, because the formatter has no date fields.
			scheduleType = "Daily";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_daily") + " "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());
		}
		else if(scheduleTime.equalsIgnoreCase("Weekly"))
		{
			// Localized day names ordered Sunday first, so a DAY_OF_WEEK of 1 is index 0.
			String[] dayValues = new String[7];
			dayValues[0] = resourceBundle.getString("erp.admin.taskScheduling.sunday_text");
			dayValues[1] = resourceBundle.getString("erp.admin.taskScheduling.monday_text");
			dayValues[2] = resourceBundle.getString("erp.admin.taskScheduling.tuesday_text");
			dayValues[3] = resourceBundle.getString("erp.admin.taskScheduling.wednesday_text");
			dayValues[4] = resourceBundle.getString("erp.admin.taskScheduling.thursday_text");
			dayValues[5] = resourceBundle.getString("erp.admin.taskScheduling.friday_text");
			dayValues[6] = resourceBundle.getString("erp.admin.taskScheduling.saturday_text");	

			Integer	dayOfWeekInteger = (Integer)row.get("DAY_OF_WEEK");					
			String dayOfWeek = new String();

			// For example, a DAY_OF_WEEK of 2 selects dayValues[1], the Monday text. A value of
			// zero or below leaves the day text empty.
			if(dayOfWeekInteger > 0)
				dayOfWeek = dayValues[dayOfWeekInteger.intValue() - 1];				

			scheduleType = "Weekly";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_weekly_on") + " " + dayOfWeek + " "+resourceBundle.getString("erp.admin.taskScheduling.text_at") +" "+dateformatter.format(scheduleDate.getTime());
			scheduleDetails.put("dayOfWeek",row.get("DAY_OF_WEEK").toString());
		}
		else if(scheduleTime.equalsIgnoreCase("Monthly"))
		{
			// The date set on the calendar does not appear in the output, because the formatter
			// prints only the hour, minute and zone; the day appears only through the padded
			// number in the text.
			scheduleType = "Monthly";
			// The scheduled day is shown padded to two digits, so 5 is shown as "05".
			scheduleDate.set(Calendar.DATE,Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			scheduleDetails.put("dateOfMonth",row.get("DATE_OF_MONTH").toString());
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_monthly_on_day") +" "+String.format("%02d",Integer.parseInt(row.get("DATE_OF_MONTH").toString()))+ " " +resourceBundle.getString("erp.admin.taskScheduling.text_at") +" "+dateformatter.format(scheduleDate.getTime());
		}

		// scheduleTime and scheduleType are stored last, after a branch has replaced the raw
		// frequency with the localized sentence.
		scheduleDetails.put("scheduleTime",scheduleTime);
		scheduleDetails.put("scheduleType",scheduleType);

	}	

	/**
	 * Joins the PARAM_VALUE of each ReportSchedMultiInput row for one schedule and parameter into
	 * a single comma-separated string, in row order.
	 */
	public static String getMultiValueInputs(Long scheduleID,String paramname,Long reportId) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		Criteria criteria1 = new Criteria (Column.getColumn("ReportSchedMultiInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria (Column.getColumn("ReportSchedMultiInput","PARAM_NAME"),paramname,QueryConstants.EQUAL);
		Criteria criteria = criteria1.and(criteria2);	
		
		// -1 means values from every report of the schedule
		if(reportId!=-1)
		{
			Criteria criteria3 = new Criteria (Column.getColumn("ReportSchedMultiInput","REPORT_ID"),reportId,QueryConstants.EQUAL);
			criteria = criteria.and(criteria3);
		}

		DataObject multiElement = persistence.get("ReportSchedMultiInput",criteria);
		Iterator multiElementIterator = multiElement.getRows("ReportSchedMultiInput");
		
		Row row = new Row();
		String multiValue=""; 
		while(multiElementIterator.hasNext())
		{
			row = (Row)multiElementIterator.next();
			// A separator is added only while more rows follow, so rows "a", "b", "c" give
			// "a,b,c", one row gives "a", and no rows give an empty string.
			multiValue = multiValue+(String)row.get("PARAM_VALUE");

			if(multiElementIterator.hasNext())
				multiValue = multiValue+",";
		}
		return multiValue;
	}

	/**
	 * Waits for an audit row to exist under the new schedule id, then repoints every
	 * Schedule_Audit row with that id to the old id. If no row appears in time, it logs and
	 * returns without updating. All exceptions are printed and swallowed, so callers get no
	 * failure signal.
	 */
	public static void updateScheduleId(Long oldscheduleId, Long newscheduleId) {
		try {
			DataObject dobj = null;
			int i = 1;
			// Each pass queries and then sleeps one second, even when the query found rows. The
			// counter runs from 2 to 16, so there are at most 15 queries, about 15 seconds.
			do {
				dobj = CommonUtil.getPersistence().get("Schedule_Audit",
						new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), newscheduleId, QueryConstants.EQUAL));
				i++;
				Thread.sleep(1 * 1000);
			} while (dobj.isEmpty() && i <= 15);
			if (dobj.isEmpty()) {
				logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetails : " + newscheduleId + " Not Created....");
				return;
			}
			UpdateQuery update = new UpdateQueryImpl("Schedule_Audit");
			update.setUpdateColumn("SCHEDULE_ID", oldscheduleId);
			update.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), newscheduleId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Polls in the same way as updateScheduleId, but sleeps before each query, so even an existing
	 * audit row is read only after one second. An exception is printed and the method returns the
	 * empty string.
	 */
	public static String checkStatusOfSchedule(Long scheduleId) {// returns the task execution status, or "Error" if no audit entry appears
		String tempStatus = "";
		try {
			DataObject schedule = null;
			int i = 1;
			Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			do {
				Thread.sleep(1 * 1000);
				i++;
				schedule = CommonUtil.getPersistence().get("Schedule_Audit", criteria);
			} while (schedule.isEmpty() && i <= 15);
			if (schedule.isEmpty()) {
				tempStatus = "Error";
				logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetails : " + scheduleId + " Not Created....");
				return tempStatus;
			}
			// Only the first audit row returned is read, so with several entries for the schedule
			// the status comes from whichever row the fetch returns first.
			Row tempScheduleAuditRow = schedule.getFirstRow("Schedule_Audit");
			tempStatus = (String) tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
			return tempStatus;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempStatus;
	}
	
	/**
	 * Rebuilds the saved inputs of one report of a schedule for a filter UI. Each
	 * filterInputValue_N row is paired with its filterName_N row and matched against the
	 * definitions in filterList. The result is stored as a JSON string that maps filter value ids
	 * to selected values. MULTIPLE_VALUES rows are expanded through getMultiValueInputs, and every
	 * other row is copied as it is.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID, List<Map<String, Object>> filterList,Long reportId) throws Exception {
		Hashtable inputElementDetails = new Hashtable();
		Criteria c1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"), scheduleID,
				QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("ReportSchedulerInput", "REPORT_ID"), reportId,
				QueryConstants.EQUAL);
		c1 = c1.and(c2);
		DataObject dobj = CommonUtil.getPersistence().get("ReportSchedulerInput", c1);
		Iterator itr = dobj.getRows("ReportSchedulerInput");
		while (itr.hasNext()) {
			JSONObject json = new JSONObject();
			Row row = (Row) itr.next();
			String paramname = (String) row.get("PARAM_NAME");
			String paramvalue = (String) row.get("PARAM_VALUE");
			String[] orgUnitFilterParam = new String[0];
			if (paramname.toLowerCase().contains("filterinputvalue")) {
				int index = paramname.indexOf("_");
				// The index after the first underscore links an input value to its filter name, so
				// filterInputValue_2 looks up the row named filterName_2 in the rows already
				// fetched.
				String indexval = paramname.substring(index + 1);
				String filterName = "filterName_" + indexval;
				Criteria c = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_NAME"), filterName,
						QueryConstants.EQUAL);
				Row filterNameRow = dobj.getRow("ReportSchedulerInput", c);
				String filterNameVal = (String) filterNameRow.get("PARAM_VALUE");
				Map filterDetails = new HashMap();
				// Finds the first filter definition whose filterName equals the stored name,
				// ignoring case. If none matches, the value array stays empty and the stored JSON
				// is "{}".
				for (int i = 0; i < filterList.size(); i++) {
					filterDetails = (Map) filterList.get(i);
					String tempFilterName = (String) filterDetails.get("filterName");
					String tempFilterType = (String) filterDetails.get("filterType");
					if (tempFilterName.equalsIgnoreCase(filterNameVal)) {
						// A SINGLE filter keeps the whole value as one entry, even with commas in
						// it; other types split on commas, so "5,9" gives "5" and "9".
						if (tempFilterType.equalsIgnoreCase("SINGLE")) {
							orgUnitFilterParam = new String[] { paramvalue };
						} else {
							orgUnitFilterParam = paramvalue.split(",");
						}
						break;
					}
				}
				for (String tempParamvalue : orgUnitFilterParam) {
					List<Map<String, Object>> filterValues = (List) filterDetails.get("filterValues");
					Map filterValueMap = new HashMap();

					// Organizational units and mailboxes are matched on the value id, and every
					// other filter on the value name. No loop break means the last matching entry
					// wins.
					for (int j = 0; j < filterValues.size(); j++) {
						Map tempFilterValueMap = (Map) filterValues.get(j);
						if ((filterNameVal.equalsIgnoreCase("OrganizationalUnits")) || (filterNameVal.equalsIgnoreCase("Mailbox"))) {
							if (tempFilterValueMap.get("id").toString().equalsIgnoreCase(tempParamvalue)) {
								filterValueMap = tempFilterValueMap;
							}
						} else if (tempFilterValueMap.get("name").toString().equalsIgnoreCase(tempParamvalue)) {
							filterValueMap = tempFilterValueMap;
						}
					}
					if ((filterNameVal.equalsIgnoreCase("OrganizationalUnits"))
							|| (filterNameVal.equalsIgnoreCase("PFUsers"))
							|| (filterNameVal.equalsIgnoreCase("Group PFAdmin")) || (filterNameVal.equalsIgnoreCase("Mailbox"))) {
						// For these filters each selected value gets its own key, the matched id,
						// as in {"5":"5","9":"9"}. With no match, the key becomes the text "null".
						json.put("" + filterValueMap.get("id"), tempParamvalue);
					} else {
						Object id = filterValueMap.get("id");
						if (id == null) {
							id = Long.valueOf(0L);
						}
						// Other filters key by the matched id, or 0 when none matched, and always
						// store the full unsplit parameter value.
						json.put(id.toString(), paramvalue);
					}
				}
				inputElementDetails.put(row.get("PARAM_NAME"), json.toString());
			} else if (row.get("PARAM_VALUE").equals("MULTIPLE_VALUES")) {
				inputElementDetails.put(row.get("PARAM_NAME"),
						getMultiValueInputs(scheduleID, (String) row.get("PARAM_NAME"),reportId));
			} else {
				inputElementDetails.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
			}
		}
		return inputElementDetails;
	}

	/**
	 * Returns the ids of the schedules that include the report, with the count of reports mapped
	 * to each. When status is true, only schedules whose count is exactly one are kept. Exceptions
	 * are printed, and the ids gathered so far are returned.
	 */
	public static ArrayList getScheduleIdList(Long reportID, boolean status) throws SQLException {
		ArrayList<Long> scheduleIDs = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			SelectQuery subSq = new SelectQueryImpl(Table.getTable("ReportSchedulerMapping"));
			subSq.addSelectColumn(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"));
			subSq.setCriteria(new Criteria(Column.getColumn("ReportSchedulerMapping", "REPORT_ID"), reportID, QueryConstants.EQUAL));
			// The IN subquery limits the grouped query to schedules that map this report, while
			// the outer count still covers every report mapped to each of those schedules.
			Criteria criteria = new Criteria(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"),
					new DerivedColumn("derv_col", subSq), QueryConstants.IN);

			SelectQuery query = new SelectQueryImpl(Table.getTable("ReportSchedulerMapping"));
			// Column 1 of the result is the row count and column 2 is SCHEDULE_ID, matching the
			// getValue indexes below.
			query.addSelectColumn(Column.getColumn(null, "*").count());
			query.addSelectColumn(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"));
			query.setCriteria(criteria);
			GroupByColumn gc1 = new GroupByColumn(new Column("ReportSchedulerMapping", "SCHEDULE_ID"), false);
			List<GroupByColumn> gcl = new ArrayList();
			gcl.add(gc1);
			GroupByClause gbc = new GroupByClause(gcl);
			query.setGroupByClause(gbc);

			dataSet = relationalAPI.executeQuery(query, connection);
			// Example: schedule 5 maps only report 7 (count 1), and schedule 6 maps reports 7 and
			// 9 (count 2). For report 7, status true gives [5] and status false gives [5, 6].
			while (dataSet.next()) {
				// with status set, only schedules that contain this report alone
				if (status) {
					if (((Integer) dataSet.getValue(1)).intValue() == 1) {
						scheduleIDs.add((Long) dataSet.getValue(2));
					}
				} else
					scheduleIDs.add((Long) dataSet.getValue(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The data set is closed before the connection, whether the query succeeded or failed.
			if (dataSet != null)
				dataSet.close();
			if (connection != null)
				connection.close();
		}
		return scheduleIDs;
	}

	/**
	 * Same as the report-scoped version, but it reads the inputs of every report of the schedule.
	 * In non-edit mode it always shortens long multi-values. The label lookups use the class-level
	 * bundle.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID,boolean edit) throws Exception {
		Hashtable inputElementDetails = new Hashtable();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();
		String filter = new String("FILTER");
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput","PARAM_TYPE"),filter,QueryConstants.NOT_EQUAL);
		Criteria criteria = (criteria1.and(criteria2));
		DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);
		if(reportSchedulerInputDataObject.size("ReportSchedulerInput")>0)
		{
			Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while(reportSchedulerInputIterator.hasNext())
			{
				row = reportSchedulerInputIterator.next();
				String paramName = (String)row.get("PARAM_NAME");
				if(paramName!=null)
				{
					if(!edit)
					{
						Criteria crit1 = new Criteria(Column.getColumn("ScheduleElement","UICREATOR"),"com.calvodex.erp.client.components.SelectElementCreator",QueryConstants.EQUAL);
						Criteria crit2 = new Criteria(Column.getColumn("ScheduleElement","NAME"),paramName,QueryConstants.EQUAL);
						Criteria crit3 = new Criteria(Column.getColumn("ScheduleElement","UICREATOR"),"com.calvodex.erp.client.components.SpanTextCreator",QueryConstants.EQUAL);

						DataObject scheduleElement = persistence.getForPersonality("ScheduleElement_pers",crit2.and(crit1.or(crit3)));

						if(scheduleElement.size("ScheduleSelectElementAttr")>0)
						{
							Row clientTextRow = scheduleElement.getRow("ScheduleElementAttr",new Criteria(Column.getColumn("ScheduleElementAttr","ATTRNAME"),"PREFIX_TEXT",QueryConstants.EQUAL)); 
							Row clientValueRow = scheduleElement.getRow("ScheduleSelectElementAttr",new Criteria(Column.getColumn("ScheduleSelectElementAttr","SERVER_VALUE"),(String)row.get("PARAM_VALUE"),QueryConstants.EQUAL));
							// Both rows are needed for the prefix-text key; with only a value row,
							// the raw parameter name becomes the key.
							if(clientTextRow != null && clientValueRow != null) {
								inputElementDetails.put(resourceBundle.getString((String)clientTextRow.get("ATTRVALUE")),resourceBundle.getString((String)clientValueRow.get("CLIENT_VALUE")));
							}
							else if(clientValueRow != null) {
								inputElementDetails.put((String)row.get("PARAM_NAME"),resourceBundle.getString((String)clientValueRow.get("CLIENT_VALUE")));
							}
						}
						else
						{
							if((row.get("IS_MULTI_VALUE")).toString().equalsIgnoreCase("true"))
							{
								// Values longer than 40 characters are cut to 40 characters plus
								// seven dots, whatever the caller wants.
								String multiValue = getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME"));
								if(multiValue.length()>40)
									multiValue = multiValue.substring(0, 40) + ".......";
								inputElementDetails.put((String)row.get("PARAM_NAME"), multiValue);
							}
							else
							{
								inputElementDetails.put((String)row.get("PARAM_NAME"), (String)row.get("PARAM_VALUE"));	
							}
						}
					}
					else
					{
						if((row.get("IS_MULTI_VALUE")).toString().equalsIgnoreCase("true"))
						{
							String multiValue = getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME"));
							inputElementDetails.put((String)row.get("PARAM_NAME"), multiValue);
						}
						else
						{
							inputElementDetails.put((String)row.get("PARAM_NAME"), (String)row.get("PARAM_VALUE"));	
						}
					}
				}
			}
		}
		return inputElementDetails;
	}

	/**
	 * Schedule-wide version of getFilterDetails: every FILTER input of the schedule, with "all"
	 * replaced by the class-level localized text, grouped by index.
	 */
	public static Map<String, Map<String, String>> getFilterDetails(Long scheduleID) throws Exception {
		Map<String, Map<String, String>> filterInputs = new HashMap<String,Map<String, String>>();

		Hashtable filterDetails = new Hashtable();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();
		String filter = new String("FILTER");
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput","PARAM_TYPE"),filter,QueryConstants.EQUAL);
		Criteria criteria = (criteria1.and(criteria2));
		DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);
		if(reportSchedulerInputDataObject.size("ReportSchedulerInput")>0)
		{
			Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while(reportSchedulerInputIterator.hasNext())
			{
				row = reportSchedulerInputIterator.next();
				String value = (String)row.get("PARAM_VALUE");
				if(!value.equalsIgnoreCase("all"))
				{
					filterDetails.put((String)row.get("PARAM_NAME"), (String)row.get("PARAM_VALUE"));
				}
				else
				{
					filterDetails.put((String)row.get("PARAM_NAME"), resourceBundle.getString("erp.report.common.select_element_client_text_all"));					
				}
			}
		}
		
		Enumeration<String> enumeration = filterDetails.keys();
		filterInputs = getFilterInputs(enumeration, filterDetails);
		return filterInputs; 
	}

	/**
	 * Schedule-wide join of multi-values: rows of every report with this parameter name are joined
	 * with commas, in row order.
	 */
	public static String getMultiValueInputs(Long scheduleID,String paramname) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedMultiInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedMultiInput","PARAM_NAME"),paramname,QueryConstants.EQUAL);
		Criteria criteria = (criteria1.and(criteria2));
		DataObject multiElement = persistence.get("ReportSchedMultiInput",criteria);
		Iterator<Row> multiElementIterator = multiElement.getRows("ReportSchedMultiInput");
		Row row = new Row();
		String multiValue = "";

		while(multiElementIterator.hasNext())
		{
			row = multiElementIterator.next();
			multiValue = multiValue + (String)row.get("PARAM_VALUE");
			if(multiElementIterator.hasNext())
			{
				multiValue = multiValue+",";
			}
		}
		return multiValue;
	}

	/**
	 * Schedule-wide version of the filterList mapping. It reads every input row of the schedule,
	 * with no report or PARAM_TYPE condition, and always splits the value on commas, whatever the
	 * filter type.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID, List<Map<String, Object>> filterList) throws Exception {
		Hashtable inputElementDetails = new Hashtable();
		DataObject dobj = CommonUtil.getPersistence().get("ReportSchedulerInput", new Criteria(Column.getColumn("ReportSchedulerInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
		Iterator itr = dobj.getRows("ReportSchedulerInput");
		while(itr.hasNext())
		{
			JSONObject json = new JSONObject();
			Row row = (Row)itr.next();
			String paramname = (String)row.get("PARAM_NAME");
			String paramvalue = (String)row.get("PARAM_VALUE");
			String[] orgUnitFilterParam = paramvalue.split(",");
			if(paramname.toLowerCase().contains("filterinputvalue"))
			{
				for(String tempParamvalue : orgUnitFilterParam)
				{
					// The filter name is looked up again for each split value, from the rows
					// already fetched.
					int index = paramname.indexOf("_");
					String indexval = paramname.substring(index+1);
					String filterName = "filterName"+"_"+indexval; 
					Criteria c = new Criteria(Column.getColumn("ReportSchedulerInput","PARAM_NAME"),filterName,QueryConstants.EQUAL);
					Row filterNameRow = dobj.getRow("ReportSchedulerInput",c);
					String filterNameVal = (String)filterNameRow.get("PARAM_VALUE");

					for(int i=0; i<filterList.size();++i)
					{
						Map filterDetails = filterList.get(i);
						String tempFilterName = (String)filterDetails.get("filterName");
						// The first filter definition with a matching name ends the search through
						// the break below.
						if(tempFilterName.equalsIgnoreCase(filterNameVal))
						{
							List<Map<String, Object>> filterValues = (List)filterDetails.get("filterValues");
							Map filterValueMap = new HashMap();
							for(int j = 0; j<filterValues.size(); ++j)
							{
								Map tempFilterValueMap = filterValues.get(j);
								if(filterNameVal.equalsIgnoreCase("OrganizationalUnits")||filterNameVal.equalsIgnoreCase("Mailbox")){
									if(tempFilterValueMap.get("id").toString().equalsIgnoreCase(tempParamvalue)){
										filterValueMap = tempFilterValueMap;
									}
								}
								else{
									if(tempFilterValueMap.get("name").toString().equalsIgnoreCase(tempParamvalue))
									{						
										filterValueMap = tempFilterValueMap;
									}
								}
							}
							// Here Mailbox is not in the per-value group, so for mailboxes the key
							// is the matched id, or 0, and the value is the full comma-joined
							// string.
							if(filterNameVal.equalsIgnoreCase("OrganizationalUnits")||filterNameVal.equalsIgnoreCase("PFUsers")||filterNameVal.equalsIgnoreCase("Group PFAdmin"))
							{
								json.put(""+filterValueMap.get("id"), tempParamvalue);
							}
							else
							{
								Object id = filterValueMap.get("id");
								if(id==null)
								{
									id = 0l;
								}
								json.put(id.toString(), paramvalue);
							}
							break;
						}
					}
				}
				inputElementDetails.put(row.get("PARAM_NAME"),json.toString());
			}
			else
			{
				// MULTIPLE_VALUES rows are expanded across all reports of the schedule.
				if((row.get("PARAM_VALUE")).equals("MULTIPLE_VALUES"))
				{
					inputElementDetails.put(row.get("PARAM_NAME"), getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME")));	
				}
				else
				{
					inputElementDetails.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
			}
		}
		
		return inputElementDetails;
	}
}
