/*
 * Reads report-schedule records through the persistence layer and flattens them into maps for
 * display or editing. getScheduleDetails loads the Schedule, Scheduled_Task, Calendar and
 * ReportScheduler rows for one schedule ID. It hands the Calendar row to scheduleTimeDetails for
 * the time text, then adds report, category, organization, O365 account and mail settings. The
 * input and filter methods read ReportSchedulerInput rows for the same schedule: filter rows are
 * grouped by their name suffix through getFilterInputs and setInput, and multi-valued parameters
 * are expanded by getMultiValueInputs. updateScheduleId and checkStatusOfSchedule poll
 * Schedule_Audit once a second, up to fifteen times, before acting.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.O365AccountUtil;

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

import org.json.JSONObject;

public class ReportSchedulerView
{

	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * Shared by the methods for localized labels and error texts; report titles and stored
	 * attribute values are themselves used as keys into this bundle.
	 */
	public static ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * Builds the detail table for one schedule and throws a localized exception when any required
	 * table has no row for it; any exception is printed and rethrown to the caller.
	 */
	public static Hashtable<String, Object> getScheduleDetails(Long scheduleID) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()+" getScheduleDetails Method Begin...");
        logger.log(Level.CONFIG, Thread.currentThread()+" ScheduleID : "+scheduleID.toString());
        
        try {
			
			Persistence persistence = CommonUtil.getPersistence();
			String taskName = new String();
			Hashtable<String, Object> scheduleDetails = new Hashtable<String, Object>();
			ArrayList<String> tables = new ArrayList<String>();
			
			tables.add("Schedule");
			tables.add("Scheduled_Task");
			tables.add("Calendar");
			tables.add("ReportScheduler");
			
			// One get over the four tables with a criterion on SCHEDULE_ID; each table's rows are
			// then read separately from the returned data object.
			DataObject reportScheduler = persistence.get(tables ,new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
			
			// Each required table is size-checked before its first row is read, and all of them
			// raise the same localized "no schedule present" message.
			if(reportScheduler.size("Schedule") <=0){
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			
			Row row = reportScheduler.getFirstRow("Schedule");
			scheduleDetails.put("scheduleID", scheduleID.toString());
			scheduleDetails.put("scheduleName",(String)row.get("SCHEDULE_NAME"));
			scheduleDetails.put("scheduleDescription",(String)row.get("DESCRIPTION"));
			// Starts as true; scheduleTimeDetails sets it to false for a one-time schedule whose
			// audit entry is still PROCESSING.
			scheduleDetails.put("showEditButton",true);
			
			if(reportScheduler.size("Scheduled_Task") <=0){
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			
			row = reportScheduler.getFirstRow("Scheduled_Task");
			Long taskID = (Long)row.get("TASK_ID");
			// The task name is not in the joined tables, so it is fetched separately from
			// TaskEngine_Task by the TASK_ID found on the Scheduled_Task row.
			DataObject taskDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"),taskID,QueryConstants.EQUAL));
			
			if(taskDataObject.size("TaskEngine_Task") <= 0){
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			
			row = taskDataObject.getFirstRow("TaskEngine_Task");
			taskName = (String)row.get("TASK_NAME");
			scheduleDetails.put("taskName",taskName);
			// Only the ReportScheduling task gets a localized display value under taskNameValue;
			// for any other task only the raw taskName is stored.
			if(taskName!=null && taskName.equalsIgnoreCase("ReportScheduling"))
			{
				scheduleDetails.put("taskNameValue",resourceBundle.getString("erp.admin.reportScheduling.report_schedule"));
			}
			
			if(reportScheduler.size("Calendar") <=0){
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			
			row = reportScheduler.getFirstRow("Calendar");
			// Writes hours, minutes, scheduleTime, scheduleType and any date fields into the same
			// table; it needs persistence to query Schedule_Audit for one-time schedules.
			scheduleTimeDetails(row,scheduleDetails,persistence);
			
			if(reportScheduler.size("ReportScheduler") <=0){
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			
			row = reportScheduler.getFirstRow("ReportScheduler");
			Long orgID = (Long)row.get("ORG_ID");
			Long reportId = (Long)row.get("REPORT_ID");
			String reportingPeriod = (String)row.get("REPORTING_PERIOD");
			String fileFormat = (String)row.get("FILE_FORMAT");
			String fileStoragePath = (String)row.get("FILE_STORAGE_PATH");
			Boolean isMailNotificationEnabled = (Boolean)row.get("IS_MAIL_NOTIFICATION_ENABLED");
			
			// Report and category names are added only when their rows exist. The stored TITLE is
			// a resource key that is translated here, while reportId and the other scheduler
			// fields below are stored either way.
			DataObject reports = persistence.get("Reports",new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,QueryConstants.EQUAL));
			if(reports.size("Reports")>0){
				Row report = reports.getFirstRow("Reports");
				String reportStr = (String)report.get("TITLE");
				String reportName = (String)resourceBundle.getString(reportStr);
				Long reportCategoryId = (Long)report.get("REPORT_CATEGORY_ID");
				
				DataObject reportCategories = persistence.get("ReportCategories",new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),reportCategoryId,QueryConstants.EQUAL));
				if(reportCategories.size("ReportCategories")>0){
					Row reportCategory = reportCategories.getFirstRow("ReportCategories");
					String reportCategoryName = (String)reportCategory.get("NAME");
					scheduleDetails.put("reportCategoryId", reportCategoryId);
					scheduleDetails.put("reportCategoryName", reportCategoryName);
				}
				scheduleDetails.put("reportName", reportName);
			}
			
			scheduleDetails.put("reportId", reportId);
			scheduleDetails.put("reportingPeriod", reportingPeriod);
			scheduleDetails.put("reportFormat", fileFormat);
			scheduleDetails.put("storagePath", fileStoragePath);
			
			DataObject organizations = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"),orgID,QueryConstants.EQUAL));
			Row orgRow = organizations.getFirstRow("Organizations");
			scheduleDetails.put("organizationName",orgRow.get("ORG_NAME"));
			scheduleDetails.put("organizationID",orgRow.get("ORG_ID"));
			// The report type comes from ReportCategoryHandler, read from the CATEGORY_TYPE entry
			// of its result.
			scheduleDetails.put("reportType", ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE"));
			
			// row still holds the ReportScheduler row, because the report and organization lookups
			// use their own variables, so the account and mail fields come from the scheduler
			// record.
			Long O365AccountId = (Long)row.get("O365_ACCOUNT_ID");
			if(O365AccountId != null) {
				scheduleDetails.put("O365AccountId",O365AccountId);
				JSONObject json = O365AccountUtil.getAccountDetails(O365AccountId);
				scheduleDetails.put("O365AccountName",json.get("USER_NAME"));
			}
			
			scheduleDetails.put("isMailNotificationEnabled",isMailNotificationEnabled);
			// Mail fields are copied only when notifications are enabled, so a caller must not
			// expect toMailAddress and the others otherwise.
			if(isMailNotificationEnabled)
			{
				String toMailAddress = (String)row.get("TO_MAIL_ADDRESS");
				String mailSubject = (String)row.get("MAIL_SUBJECT");
				String mailContent = (String)row.get("MAIL_CONTENT");
				String sendingOptions = (String)row.get("SENDING_OPTIONS");

				scheduleDetails.put("toMailAddress", toMailAddress);
				scheduleDetails.put("mailSubject", mailSubject);
				scheduleDetails.put("mailContent", mailContent);
				scheduleDetails.put("sendingOptions", sendingOptions);
				
				// isZipFile is stored only for ATTACHMENT sending; a null column becomes false, so
				// that branch always leaves a Boolean in the table.
				if(sendingOptions.equalsIgnoreCase("ATTACHMENT"))
				{
					Boolean isZipFile = (Boolean)row.get("IS_ZIP_FILE");
					if(isZipFile != null)
					{
						scheduleDetails.put("isZipFile",isZipFile);
					}
					else
					{
						scheduleDetails.put("isZipFile",false);
					}
				}
			}
			
			scheduleDetails.put("orgId", orgID.toString());
			logger.log(Level.CONFIG, Thread.currentThread()+" scheduleDetails : "+scheduleDetails);
	        logger.log(Level.CONFIG, Thread.currentThread()+" getScheduleDetails Method End...");
	        
	        // Last check that the mandatory keys are present; if any is missing the caller gets
	        // the localized "failed to get schedule information" message instead of a partial
	        // table.
	        if(scheduleDetails.get("scheduleName")==null || scheduleDetails.get("scheduleID")==null || scheduleDetails.get("scheduleDescription")==null || scheduleDetails.get("taskName")==null || scheduleDetails.get("organizationName")==null || scheduleDetails.get("organizationID")==null){
				throw new Exception(resourceBundle.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
			}
			return scheduleDetails;
		} catch (Exception e) {
			// The stack trace is printed, and the exception is rethrown so callers still see the
			// failure.
			e.printStackTrace();
			throw e;
		}
	} 
	
	/**
	 * Returns the schedule's non-filter parameters. With edit false the values are made readable:
	 * select values become localized client text and long multi-values are shortened. With edit
	 * true the raw stored values and full comma-joined lists are returned.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID,boolean edit) throws Exception {
		Hashtable inputElementDetails = new Hashtable();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();
		String filter = new String("FILTER");
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		// FILTER rows are excluded here because getFilterDetails handles them.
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

						// Finds the ScheduleElement definition with this parameter's name whose
						// UICREATOR is either the select creator or the span-text creator, loaded
						// with its attribute tables.
						DataObject scheduleElement = persistence.getForPersonality("ScheduleElement_pers",crit2.and(crit1.or(crit3)));

						// For a select element, the server value stored in PARAM_VALUE is mapped
						// to its CLIENT_VALUE resource key. If a PREFIX_TEXT attribute exists, its
						// localized text replaces the parameter name as the map key.
						if(scheduleElement.size("ScheduleSelectElementAttr")>0)
						{
							Row clientTextRow = scheduleElement.getRow("ScheduleElementAttr",new Criteria(Column.getColumn("ScheduleElementAttr","ATTRNAME"),"PREFIX_TEXT",QueryConstants.EQUAL)); 
							Row clientValueRow = scheduleElement.getRow("ScheduleSelectElementAttr",new Criteria(Column.getColumn("ScheduleSelectElementAttr","SERVER_VALUE"),(String)row.get("PARAM_VALUE"),QueryConstants.EQUAL));
							if(clientTextRow != null) {
								inputElementDetails.put(resourceBundle.getString((String)clientTextRow.get("ATTRVALUE")),resourceBundle.getString((String)clientValueRow.get("CLIENT_VALUE")));
							}
							else {
								inputElementDetails.put((String)row.get("PARAM_NAME"),resourceBundle.getString((String)clientValueRow.get("CLIENT_VALUE")));
							}
						}
						else
						{
							if((row.get("IS_MULTI_VALUE")).toString().equalsIgnoreCase("true"))
							{
								String multiValue = getMultiValueInputs(scheduleID,(String)row.get("PARAM_NAME"));
								// Display truncation: a 50-character joined list becomes its first
								// 40 characters followed by seven dots, 47 characters in all.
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
	 * Name prefixes that setInput recognizes in filter parameter names such as filterName_1; a key
	 * matching none of them is ignored.
	 */
	public static List<String> propsList = null;
	static {
		propsList = new ArrayList<String>();
		propsList.add("filterName");
		propsList.add("relOperator");
		propsList.add("filterInputValue");
	}
	
	/**
	 * Collects the schedule's FILTER rows, turns an "all" value in any letter case into the
	 * localized "All" text, and returns them grouped by filter index.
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
	 * Keys are the index suffixes and the TreeMap sorts them as strings, so a suffix "10" comes
	 * before "2".
	 */
	public static Map<String, Map<String, String>> getFilterInputs(Enumeration<String> enumeration, Hashtable filterDetails){

		Map<String, Map<String, String>> filterValueMap = new TreeMap<String, Map<String, String>>();
		while(enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			setInput(key, filterDetails, filterValueMap);
		}
		return filterValueMap;
	}
	/**
	 * Files one filter parameter under its index. For example, key relOperator_2 with value
	 * "equals" gives filterValueMap["2"]["relOperator"] = "equals". The suffix is the text after
	 * the first underscore; a key with no underscore uses the whole key as its index.
	 */
	public static void setInput(String key, Hashtable filterDetails, Map<String, Map<String, String>> filterValueMap) {
		for (Object object : propsList) {
			String string = (String) object;
			// The first matching prefix wins and the loop stops there, so each key is filed at
			// most once.
			if(key.startsWith(string)) {
				int startIndex = key.indexOf("_");
				String idxString = key.substring( startIndex+1);
				Map<String, String> indexMap =  filterValueMap.get(idxString); 
				if(indexMap == null) {
					indexMap = new HashMap<String, String>();
				}
				indexMap.put(string, (String) filterDetails.get(key));
				EmpUtil.emplog(1,"ReportFilterUtil : setInput : Filter Params : "+string+" : "+filterDetails.get(key));
				filterValueMap.put(idxString, indexMap);
				break;
			}
		}
	}
	
	/**
	 * Turns a Calendar row into display text and fields. TIME_OF_DAY is read as seconds since
	 * midnight: 34200 gives 34200/60/60 = 9 hours and (34200/60)%60 = 570%60 = 30 minutes.
	 */
	public static void scheduleTimeDetails(Row row,Hashtable<String, Object> scheduleDetails,Persistence persistence) throws DataAccessException {
		Long timeOfDay = (Long)row.get("TIME_OF_DAY");
		String scheduleType = null;
		Integer hours = new Integer(new Long(timeOfDay / 60 / 60).intValue());
		Integer minutes = new Integer(new Long((timeOfDay / 60) % 60).intValue());
		Calendar scheduleDate = Calendar.getInstance();
		String scheduleTime = (String)row.get("REPEAT_FREQUENCY");
		Integer skipFrequency = (Integer)row.get("SKIP_FREQUENCY");
		
		// A positive skip frequency marks a repeat-every-N-days type. The None and Daily branches
		// require no skip frequency, so for them this type and the raw REPEAT_FREQUENCY text are
		// kept, while the Weekly and Monthly branches still override both.
		if(skipFrequency>0) {
			scheduleType = "Repeat For Every N Days";
		}
		
		// The default text shows only hour, minute and time zone, for example "09:30 [ UTC ]"; the
		// one-time branch adds the date.
		SimpleDateFormat dateformatter = new SimpleDateFormat("HH:mm [ z ]");
		scheduleDetails.put("hours", hours.toString());
		scheduleDetails.put("minutes", minutes.toString());
		scheduleDate.set(Calendar.HOUR_OF_DAY,hours);
		scheduleDate.set(Calendar.MINUTE,minutes);
		
		// A one-time schedule with an audit row still PROCESSING gets its edit button hidden.
		if(scheduleTime.equalsIgnoreCase("None") && skipFrequency<=0)
		{
			Criteria crit = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"), "PROCESSING", QueryConstants.EQUAL);
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",crit.and(crit1));
			
			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			if(scheduleAuditRows.hasNext())
			{
				scheduleDetails.put("showEditButton", false);
			}
			
			dateformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm [ z ]");
			scheduleDate.set(Calendar.DATE, Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			// The stored month is passed to Calendar.MONTH unchanged, so it is read on Calendar's
			// scale, where 0 is January.
			scheduleDate.set(Calendar.MONTH, Integer.parseInt(row.get("MONTH_OF_YEAR").toString()));
			scheduleDate.set(Calendar.YEAR, Integer.parseInt(row.get("YEAR_OF_DECADE").toString()));
			scheduleDetails.put("dateOfMonth", row.get("DATE_OF_MONTH").toString());
			scheduleDetails.put("monthOfYear", row.get("MONTH_OF_YEAR").toString());
			scheduleDetails.put("yearOfDecade", row.get("YEAR_OF_DECADE").toString());
			scheduleType = "OnlyOnce";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_only_once_on") + " "+dateformatter.format(scheduleDate.getTime());
			
		}
		else if(scheduleTime.equalsIgnoreCase("Daily") && skipFrequency==0)
		{
			scheduleType = "Daily";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_daily") + " "+ resourceBundle.getString("erp.admin.taskScheduling.text_at")+ " "+dateformatter.format(scheduleDate.getTime());
		}
		else if(scheduleTime.equalsIgnoreCase("Weekly"))
		{
			// Day names are ordered from Sunday, so DAY_OF_WEEK 1 gives Sunday and 7 gives
			// Saturday; a value of 0 or less leaves the day name blank.
			String[] dayValues = {resourceBundle.getString("erp.admin.taskScheduling.sunday_text"), resourceBundle.getString("erp.admin.taskScheduling.monday_text"), resourceBundle.getString("erp.admin.taskScheduling.tuesday_text"), resourceBundle.getString("erp.admin.taskScheduling.wednesday_text"), resourceBundle.getString("erp.admin.taskScheduling.thursday_text"), resourceBundle.getString("erp.admin.taskScheduling.friday_text"), resourceBundle.getString("erp.admin.taskScheduling.saturday_text")};
			Integer dayOfWeekInteger = (Integer)row.get("DAY_OF_WEEK") ;
			String dayOfWeek = new String();
			if(dayOfWeekInteger>0)
			{
				dayOfWeek = dayValues[dayOfWeekInteger-1];
			}
			scheduleType = "Weekly";
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_weekly_on") + " " + dayOfWeek + " " + resourceBundle.getString("erp.admin.taskScheduling.text_at")+ " " +
			dateformatter.format(scheduleDate.getTime());
			scheduleDetails.put("dayOfWeek", row.get("DAY_OF_WEEK").toString());
		}
		else if(scheduleTime.equalsIgnoreCase("Monthly"))
		{
			scheduleType = "Monthly";
			// The day is printed with two digits, so 5 appears as "05".
			SimpleDateFormat monthDateformatter = new SimpleDateFormat("dd");
			// The date of the month is set on the calendar so the time text below is formatted
			// from the same Calendar instance.
			scheduleDate.set(Calendar.DATE, Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			scheduleDetails.put("dateOfMonth", row.get("DATE_OF_MONTH").toString());
			scheduleTime = resourceBundle.getString("erp.admin.taskScheduling.text_monthly_on_day") + " " +
			String.format("%02d", Integer.parseInt(row.get("DATE_OF_MONTH").toString())) + " " + resourceBundle.getString("erp.admin.taskScheduling.text_at")+ " " + dateformatter.format(scheduleDate.getTime());
		}
		// scheduleType stays null when the frequency matches no branch and the skip frequency is
		// not positive.
		scheduleDetails.put("scheduleTime", (scheduleTime));
		scheduleDetails.put("scheduleType", (scheduleType));
	
	}
	
	/**
	 * Joins the PARAM_VALUE of every ReportSchedMultiInput row for this schedule and parameter
	 * with commas, without a trailing comma, so rows a, b and c give "a,b,c". No rows give an
	 * empty string.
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
	 * Waits for the new schedule's Schedule_Audit entry, then moves the audit rows under the old
	 * schedule ID. Exceptions are only printed, so callers get no signal of failure.
	 */
	public static void updateScheduleId(Long oldscheduleId, Long newscheduleId) {
		try {
			int i=1;
			DataObject dobj;
			// Wait up to about 15 seconds for the new schedule's audit entry to appear
			do {
				dobj = CommonUtil.getPersistence().get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), newscheduleId, QueryConstants.EQUAL));
				i++;
				// The sleep follows every query, even a successful one, so the method waits at
				// least one second. The loop runs at most 15 times, since i reaches 16.
				Thread.sleep(1000);
			} while(dobj.isEmpty() && i<=15);
			// If no audit row appeared, nothing is updated and the method only logs the miss.
			if(dobj.isEmpty()) {
				logger.log(Level.CONFIG, Thread.currentThread()+" scheduleDetails : "+newscheduleId+" Not Created....");
				return;
			}
			// Every audit row carrying the new ID is re-pointed to the old ID, so the audit
			// history stays under the old schedule.
			UpdateQuery update = new UpdateQueryImpl("Schedule_Audit");
			update.setUpdateColumn("SCHEDULE_ID", oldscheduleId);
			update.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), newscheduleId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(update);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Polls Schedule_Audit for the schedule, sleeping before each of up to 15 queries. It returns
	 * "Error" if no row appears, otherwise the first row's TASK_EXECUTION_STATUS. After an
	 * exception it returns whatever tempStatus held, which starts empty.
	 */
	public static String checkStatusOfSchedule(Long scheduleId) {
		String tempStatus = "";
		try {
			DataObject schedule = null;
			int i=1;
			Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			do {
				Thread.sleep(1000);
				i++;
				schedule =  CommonUtil.getPersistence().get("Schedule_Audit",criteria);	
			}
			while ( schedule.isEmpty() && i<=15 );

			if(schedule.isEmpty()) {
				tempStatus = "Error";
				logger.log(Level.CONFIG, Thread.currentThread()+" scheduleDetails : "+scheduleId+" Not Created....");
				return tempStatus;
			}

			Row tempScheduleAuditRow = schedule.getFirstRow("Schedule_Audit");
			tempStatus = (String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
			return tempStatus;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return tempStatus;
	}

	/**
	 * Returns every input of the schedule, filters included. filterInputValue rows are resolved
	 * against filterList, where each entry holds a filterName and a filterValues list of maps with
	 * id and name. The result is a JSON string keyed by filter value id.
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
			// Stored values may be comma-joined, so each part is resolved separately against the
			// filter's values.
			String[] orgUnitFilterParam = paramvalue.split(",");
			if(paramname.toLowerCase().contains("filterinputvalue"))
			{
				for(String tempParamvalue : orgUnitFilterParam)
				{
					// The value row's suffix locates its companion filterName_<suffix> row in the
					// same data object, and that row names which filter the values belong to.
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
						if(tempFilterName.equalsIgnoreCase(filterNameVal))
						{
							List<Map<String, Object>> filterValues = (List)filterDetails.get("filterValues");
							Map filterValueMap = new HashMap();
							for(int j = 0; j<filterValues.size(); ++j)
							{
								Map tempFilterValueMap = filterValues.get(j);
								// OrganizationalUnits and Mailbox values are matched by id, and
								// other filters by name; if several entries match, the last one
								// wins.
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
							// For these three filters each part is stored as its own value under
							// its id, so "5,7" gives {"5":"5","7":"7"} when both ids are listed.
							// For other filters every match is keyed by id, or 0 when none
							// matched, with the whole comma-joined value: "a,b" with ids 3 and 4
							// gives {"3":"a,b","4":"a,b"}.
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
							// Only the first filterList entry with a matching name is used.
							break;
						}
					}
				}
				inputElementDetails.put(row.get("PARAM_NAME"),json.toString());
			}
			else
			{
				// The MULTIPLE_VALUES marker means the real values live in ReportSchedMultiInput,
				// so they are replaced by the comma-joined list.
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
	
	/**
	 * Lists the IDs of all schedules that run the given report. A persistence error is printed and
	 * the IDs gathered so far, possibly none, are returned.
	 */
	public static ArrayList getScheduleIdList(Long reportID){
		ArrayList<Long> scheduleIDs = new ArrayList();
		
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Row row = new Row();
			Criteria criteria = new Criteria(Column.getColumn("ReportScheduler","REPORT_ID"),reportID,QueryConstants.EQUAL);
			DataObject reportSchedulerDataObject = persistence.get("ReportScheduler",criteria);
			if(reportSchedulerDataObject.size("ReportScheduler")>0)
			{
				Iterator<Row> reportSchedulerIterator = (Iterator<Row>)reportSchedulerDataObject.getRows("ReportScheduler");
				while(reportSchedulerIterator.hasNext())
				{
					row = reportSchedulerIterator.next();
					scheduleIDs.add((Long)row.get("SCHEDULE_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleIDs;
	}
}
