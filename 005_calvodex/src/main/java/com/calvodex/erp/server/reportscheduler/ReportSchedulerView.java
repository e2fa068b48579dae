/*
 * Builds the data that report-schedule screens show and edit, all read through the persistence
 * layer obtained from CommonUtil. getScheduleDetails joins a schedule's Schedule, Scheduled_Task,
 * Calendar and ReportScheduler rows into one Hashtable and calls scheduleTimeDetails to add a
 * localized description of when it runs. The two getInputElementDetails overloads and
 * getFilterDetails read the schedule's ReportSchedulerInput rows. Multi-valued inputs are joined
 * by getMultiValueInputs, and filter rows are grouped by their index suffix through
 * getFilterInputs and setInput. updateScheduleId and checkStatusOfSchedule poll Schedule_Audit
 * once a second, up to fifteen times, for rows that may not exist yet.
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
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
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

public class ReportSchedulerView {

	/**
	 * Parameter-name prefixes that setInput recognises as filter parts. A stored key such as
	 * "relOperator_2" is split into this prefix and the index after the underscore. Order matters
	 * because setInput stops at the first prefix that matches.
	 */
	public static List<String> propsList = null;

	static
	{
		propsList = new ArrayList<String>();
		propsList.add("filterName");
		propsList.add("relOperator");
		propsList.add("filterInputValue");
	}

	/**
	 * Every method here logs through the shared logger named "ERPLogger".
	 */
	private static Logger logger=Logger.getLogger("ERPLogger");

	/**
	 * Throws the localized "no schedule present" message if any of the four joined tables has no
	 * row for the id. Each getFirstRow call reads one row per table, so extra rows are ignored.
	 * Every failure is printed and then rethrown to the caller.
	 */
	public static Hashtable<String,Object> getScheduleDetails(Long scheduleID) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" getScheduleDetails Method Begin...");
		logger.log(Level.CONFIG,Thread.currentThread()+" ScheduleID : "+scheduleID.toString());
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			String taskName = new String();
			Hashtable<String,Object> scheduleDetails = new Hashtable<String, Object>();
			ArrayList<String> tables = new ArrayList<String>();
			tables.add("Schedule");
			tables.add("Scheduled_Task");
			tables.add("Calendar");
			tables.add("ReportScheduler");
			// One fetch returns the Schedule row together with its related Scheduled_Task,
			// Calendar and ReportScheduler rows, all selected by SCHEDULE_ID.
			DataObject reportScheduler = persistence.get(tables,new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
			if(reportScheduler.size("Schedule")>0)
			{
				Row row = reportScheduler.getFirstRow("Schedule");
				scheduleDetails.put("scheduleID",scheduleID.toString());
				scheduleDetails.put("scheduleName",(String)row.get("SCHEDULE_NAME"));
				scheduleDetails.put("scheduleDescription",row.get("DESCRIPTION")!=null?(String)row.get("DESCRIPTION"):"");

				// To enable or disable the Edit button in the UI.
				// The button should be enabled, only if the schedule is not currently being processed
				// So disabling the button if the status is 'PROCESSING' in the Schedule_Audit table for the current schedule_id
				scheduleDetails.put("showEditButton", true);
			}
			else
			{
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			if(reportScheduler.size("Scheduled_Task")>0)
			{
				Row row = reportScheduler.getFirstRow("Scheduled_Task");
				Long taskID = (Long)row.get("TASK_ID");
				// The task name comes from a second query on TASK_ID. Only the name
				// "ReportScheduling", in any letter case, also gets a localized display label
				// under "taskNameValue".
				DataObject taskDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"),taskID,QueryConstants.EQUAL));
				if(taskDataObject.size("TaskEngine_Task")>0)
				{
					row =  taskDataObject.getFirstRow("TaskEngine_Task");
					taskName = (String)row.get("TASK_NAME");
					scheduleDetails.put("taskName",taskName);
					if(taskName!=null && taskName.equalsIgnoreCase("ReportScheduling"))
					{
						scheduleDetails.put("taskNameValue",resourceBundle.getString("erp.admin.reportScheduling.report_schedule"));
					}
				}
				else
				{
					throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
				}
			}
			else
			{
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			if(reportScheduler.size("Calendar")>0)
			{
				Row row = reportScheduler.getFirstRow("Calendar");
				// scheduleTimeDetails adds hours, minutes, scheduleTime and scheduleType to the
				// same table. For only-once schedules it may also switch showEditButton, set just
				// above, to false.
				scheduleTimeDetails(row,scheduleDetails,persistence);
			}
			else
			{
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			Long orgID;
			if(reportScheduler.size("ReportScheduler")>0)
			{
				Row row = reportScheduler.getFirstRow("ReportScheduler");
				// orgID is read here so it can later be stored as the string "orgId". Every branch
				// that skips this assignment throws first.
				orgID = (Long)row.get("ORG_ID");
				Long reportId = (Long)row.get("REPORT_ID");
				String reportingPeriod = (String)row.get("REPORTING_PERIOD");
				String fileFormat = (String)row.get("FILE_FORMAT");
				String fileStoragePath = (String)row.get("FILE_STORAGE_PATH");
				Boolean isMailNotificationEnabled = (Boolean)row.get("IS_MAIL_NOTIFICATION_ENABLED");
				// If the report or its category row is missing, the matching name keys are left
				// out, but reportId and the other scheduler fields are still stored.
				DataObject reports = persistence.get("Reports",new Criteria(Column.getColumn("Reports","REPORT_ID"),reportId,QueryConstants.EQUAL));
				if(reports.size("Reports")>0)
				{
					Row report = reports.getFirstRow("Reports");
					String reportStr = (String) report.get("TITLE");
					String reportName = ScheduledDetails.getString(resourceBundle,reportStr);
					Long reportCategoryId = (Long) report.get("REPORT_CATEGORY_ID");
					DataObject reportCategories = persistence.get("ReportCategories",new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),reportCategoryId,QueryConstants.EQUAL));
					if(reportCategories.size("ReportCategories")>0)
					{
						Row reportCategory = reportCategories.getFirstRow("ReportCategories");
						String reportCategoryName = (String)	reportCategory.get("NAME");
						scheduleDetails.put("reportCategoryId",reportCategoryId);
						scheduleDetails.put("reportCategoryName",reportCategoryName);
					}
					scheduleDetails.put("reportName",reportName);
				}
				scheduleDetails.put("reportId",reportId);
				scheduleDetails.put("reportingPeriod",reportingPeriod);
				scheduleDetails.put("reportFormat",fileFormat);
				scheduleDetails.put("storagePath",fileStoragePath);
				//TO get the organisation details
				DataObject organizationsDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations", "ORG_ID"),orgID,QueryConstants.EQUAL));
				Row orgRow = organizationsDataObject.getFirstRow("Organizations");
				scheduleDetails.put("organizationName",orgRow.get("ORG_NAME"));
				scheduleDetails.put("organizationID",orgRow.get("ORG_ID"));
				// The report type comes from ReportCategoryHandler's category details for the
				// report id, not from the category row read above.
				scheduleDetails.put("reportType", ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE"));

				//For O365 accounts in Schedule
				Long O365AccountId = (Long) row.get("O365_ACCOUNT_ID");
				if(O365AccountId!=null)
				{
					scheduleDetails.put("O365AccountId",O365AccountId);
					JSONObject json = O365AccountUtil.getAccountDetails(O365AccountId);
					scheduleDetails.put("O365AccountName",json.get("USER_NAME"));
				}
				//Adding mail properties to schedule details
				scheduleDetails.put("isMailNotificationEnabled", isMailNotificationEnabled);
				// The flag is unboxed here, so IS_MAIL_NOTIFICATION_ENABLED must hold a value. The
				// mail fields are copied only when it is true.
				if(isMailNotificationEnabled)
				{
					String toMailAddress = (String) row.get("TO_MAIL_ADDRESS");
					String mailSubject = (String) row.get("MAIL_SUBJECT");
					String mailContent = (String) row.get("MAIL_CONTENT");
					String sendingOptions = (String) row.get("SENDING_OPTIONS");

					scheduleDetails.put("toMailAddress", toMailAddress);
					scheduleDetails.put("mailSubject", mailSubject);
					scheduleDetails.put("mailContent", mailContent);
					scheduleDetails.put("sendingOptions", sendingOptions);
					// isZipFile applies only to attachment sending, in any letter case. A null
					// column value is stored as false. sendingOptions must be non-null when mail
					// is enabled.
					if(sendingOptions.equalsIgnoreCase("ATTACHMENT"))
					{
						Boolean isZipFile = (Boolean) row.get("IS_ZIP_FILE");
						if(isZipFile!=null)
							scheduleDetails.put("isZipFile", isZipFile);
						else
							scheduleDetails.put("isZipFile", false);
					}
				}
			}
			else
			{
				throw new Exception(resourceBundle.getString("erp.admin.taskScheduling.no_schedule_present_text"));
			}
			scheduleDetails.put("orgId",orgID.toString());
			logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetails : "+scheduleDetails);
			logger.log(Level.CONFIG,Thread.currentThread()+" getScheduleDetails Method End...");
			// A null schedule description is stored as an empty string above, so it passes this
			// check.
			if(scheduleDetails.get("scheduleName")==null ||
					scheduleDetails.get("scheduleID")==null ||
					scheduleDetails.get("scheduleDescription")==null ||
					scheduleDetails.get("taskName")==null ||
					scheduleDetails.get("organizationName")==null ||
					scheduleDetails.get("organizationID")==null)
			{
				throw new Exception(resourceBundle.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
			}
			return scheduleDetails;
		}
		catch(Exception e)
		{
			// The stack trace is printed and the same exception is passed on unchanged.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the non-filter inputs of the given schedule. Outside edit mode, select values are
	 * shown by their client text and long multi-value inputs are shortened.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID,boolean edit) throws Exception
	{
		// Lookups of the ScheduleElement definitions, used to map stored values to display text,
		// run only when edit is false. In edit mode, values stay as stored so forms can be
		// refilled. Rows with a null PARAM_NAME are skipped.
		Hashtable inputElementDetails =  new Hashtable();
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();
		String filter = new String("FILTER");

		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);   
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"),filter,QueryConstants.NOT_EQUAL);

		Criteria criteria = (criteria1).and(criteria2);
		DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);

		if(reportSchedulerInputDataObject.size("ReportSchedulerInput")>0)
		{
			Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while (reportSchedulerInputIterator.hasNext())
			{
				row = (Row) reportSchedulerInputIterator.next();
				String paramName =(String) row.get("PARAM_NAME");
				if(paramName!=null)
				{
					if(!edit)
					{
						Criteria crit1= new Criteria(Column.getColumn("ScheduleElement", "UICREATOR"),"com.calvodex.erp.client.components.SelectElementCreator",QueryConstants.EQUAL);
						Criteria crit2= new Criteria(Column.getColumn("ScheduleElement", "NAME"),paramName,QueryConstants.EQUAL);
						Criteria crit3 = new Criteria(Column.getColumn("ScheduleElement", "UICREATOR"),"com.calvodex.erp.client.components.SpanTextCreator",QueryConstants.EQUAL);
						// Finds the element with this parameter name whose UI creator is either
						// the select-element or span-text creator. The personality brings its
						// attribute rows along with it.
						DataObject scheduleElement = persistence.getForPersonality("ScheduleElement_pers",crit2.and( (crit1.or(crit3))));
						// Only elements that have select options take this path. Their stored
						// server value is replaced by the localized client text of the option
						// whose SERVER_VALUE matches.
						if(scheduleElement.size("ScheduleSelectElementAttr")>0)
						{
							Row clientTextRow = scheduleElement.getRow("ScheduleElementAttr",new Criteria(Column.getColumn("ScheduleElementAttr","ATTRNAME"), "PREFIX_TEXT", QueryConstants.EQUAL));
							Row clientValueRow = scheduleElement.getRow("ScheduleSelectElementAttr",new Criteria(Column.getColumn("ScheduleSelectElementAttr","SERVER_VALUE"), (String)row.get("PARAM_VALUE"), QueryConstants.EQUAL));

							if(clientTextRow!=null){
								// When the element has a PREFIX_TEXT attribute, its localized text
								// becomes the key instead of the parameter name. Both lookups go
								// through the resource bundle, so each stored text must be a
								// bundle key.
								inputElementDetails.put(resourceBundle.getString((String) clientTextRow.get("ATTRVALUE")),resourceBundle.getString((String) clientValueRow.get("CLIENT_VALUE")));
							}
							else{
								inputElementDetails.put((String)row.get("PARAM_NAME"),resourceBundle.getString((String) clientValueRow.get("CLIENT_VALUE")));
							}
						}
						else
						{
							// IS_MULTI_VALUE is compared through toString, so it must be non-null.
							// A "true" value means the actual values live in ReportSchedMultiInput
							// rather than in PARAM_VALUE.
							if(row.get("IS_MULTI_VALUE").toString().equalsIgnoreCase("true"))
							{
								String multiValue = getMultiValueInputs(scheduleID, (String)row.get("PARAM_NAME"));
								// Keeps the first 40 characters and appends seven dots. For
								// example, a 55-character list becomes 40 characters plus
								// ".......", or 47 in all. Lists of 40 characters or fewer are
								// shown whole.
								if (multiValue.length() > 40) {
									multiValue = multiValue.substring(0, 40) + ".......";
								}
								inputElementDetails.put((String)row.get("PARAM_NAME"), multiValue);
							}
							else
							{
								inputElementDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));
							}
						}    
					}
					else
					{
						if(row.get("IS_MULTI_VALUE").toString().equalsIgnoreCase("true"))
						{
							String multiValue = getMultiValueInputs(scheduleID, (String)row.get("PARAM_NAME"));
							inputElementDetails.put((String)row.get("PARAM_NAME"), multiValue);
						}
						else
						{
							inputElementDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));
						}
					}
				}
			}
		}
		return inputElementDetails;
	}

	/**
	 * Reads only rows whose PARAM_TYPE is FILTER and groups them by index. For example,
	 * filterName_1=Status, relOperator_1=EQUAL and filterInputValue_1=Active become {"1":
	 * {filterName=Status, relOperator=EQUAL, filterInputValue=Active}}. With no filter rows, the
	 * result is an empty map.
	 */
	public static Map<String,Map<String,String>> getFilterDetails(Long scheduleID) throws Exception {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		Map<String,Map<String,String>> filterInputs = new HashMap<String,Map<String,String>>();
		Hashtable filterDetails = new Hashtable();
		Persistence persistence = CommonUtil.getPersistence();
		Row row = new Row();
		String filter = new String("FILTER");

		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_TYPE"),filter,QueryConstants.EQUAL);

		Criteria criteria = (criteria1).and(criteria2);
		DataObject reportSchedulerInputDataObject = persistence.get("ReportSchedulerInput",criteria);
		if(reportSchedulerInputDataObject.size("ReportSchedulerInput")>0)
		{
			Iterator<Row> reportSchedulerInputIterator = reportSchedulerInputDataObject.getRows("ReportSchedulerInput");
			while (reportSchedulerInputIterator.hasNext())
			{
				row = (Row) reportSchedulerInputIterator.next();
				String value = (String) row.get("PARAM_VALUE");
				// A stored value of "all", in any letter case, is replaced by the localized "All"
				// select text. Any other value is kept as stored, and PARAM_VALUE must be
				// non-null.
				if(!value.equalsIgnoreCase("all"))
					filterDetails.put((String)row.get("PARAM_NAME"),(String)row.get("PARAM_VALUE"));
				else
					filterDetails.put((String)row.get("PARAM_NAME"),rb.getString("erp.report.common.select_element_client_text_all"));
			}
		}

		Enumeration<String> enumeration = filterDetails.keys();
		filterInputs = getFilterInputs(enumeration,filterDetails);
		return filterInputs;
	}

	public static Map<String,Map<String,String>> getFilterInputs(Enumeration<String> enumeration,Hashtable filterDetails)
	{
		// A TreeMap keeps the groups sorted by their index strings. Keys are compared as text, so
		// "10" sorts before "2".
		Map<String,Map<String,String>> filterValueMap = new TreeMap<String,Map<String,String>>();
		while(enumeration.hasMoreElements())
		{
			String key = enumeration.nextElement();
			setInput(key,filterDetails,filterValueMap);
		}
		return filterValueMap;
	}

	/**
	 * Adds the value of one key to the group for its index, creating the group if it is new. Keys
	 * that start with none of the prefixes in propsList are ignored. The index is everything after
	 * the first underscore, so "filterName_3" goes under "3".
	 */
	public static void setInput(String key, Hashtable filterDetails, Map<String, Map<String, String>> filterValueMap)
	{
		for(Object object:propsList)
		{
			String string = (String) object;
			if (key.startsWith(string))
			{
				int startIndex = key.indexOf("_");
				String idxString = key.substring(startIndex+1);
				Map<String, String> indexMap = (Map<String, String>) filterValueMap.get(idxString);
				if(indexMap == null)
				{
					indexMap = new HashMap<String,String>();
				}
				indexMap.put(string, (String) filterDetails.get(key));
				EmpUtil.emplog(1,  "ReportFilterUtil : setInput : Filter Params : "+string+" : "+filterDetails.get(key));
				filterValueMap.put(idxString,indexMap);
				return;
			}
		}
	}

	/** Get the given schedule date Details And display it as String
	 *
	 * @param row
	 * @param scheduleDetails
	 * @throws DataAccessException
	 */
	public static void scheduleTimeDetails(Row row, Hashtable<String,Object> scheduleDetails,Persistence persistence) throws DataAccessException
	{
		// Builds a localized scheduleTime text and a scheduleType from the Calendar row. It also
		// stores the raw hour, minute and date fields so an edit form can be refilled.
		ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
		Long timeOfDay = (Long)row.get("TIME_OF_DAY");
		String scheduleType = null;

		// TIME_OF_DAY counts seconds from midnight. For 45900, 45900/60 = 765, so hours = 765/60 =
		// 12 and minutes = 765%60 = 45. Any leftover seconds are dropped.
		Integer hours = new Integer (new Long(((timeOfDay/60)/60)).intValue());
		Integer minutes = new Integer (new Long(((timeOfDay/60)%60)).intValue());

		// The calendar starts at the current moment, and only the fields set below change it. For
		// daily and weekly schedules, just the time part is printed, so the date part does not
		// matter.
		Calendar scheduleDate= Calendar.getInstance();
		String scheduleTime =(String) row.get("REPEAT_FREQUENCY");
		Integer skipFrequency =(Integer) row.get("SKIP_FREQUENCY");
		// Any positive SKIP_FREQUENCY sets this type first. The Daily and only-once branches below
		// require no skip, so a repeating schedule with skips keeps this type, and scheduleTime
		// keeps the raw REPEAT_FREQUENCY text. Weekly and Monthly overwrite it regardless of
		// skips.
		if(skipFrequency > 0){
			scheduleType="Repeat For Every N Days";
		}
		// Prints the time in 24-hour form followed by the short time-zone name in brackets.
		SimpleDateFormat dateformatter =new SimpleDateFormat("HH:mm [z]");
		scheduleDetails.put("hours",hours.toString());
		scheduleDetails.put("minutes",minutes.toString());

		scheduleDate.set(Calendar.HOUR_OF_DAY, hours);
		scheduleDate.set(Calendar.MINUTE, minutes);

		if(scheduleTime.equalsIgnoreCase("None") && skipFrequency <= 0)
		{
			// A one-time schedule whose audit row is still PROCESSING must not be edited, so the
			// Edit button is turned off here. Recurring schedules keep the true value set by
			// getScheduleDetails.
			Criteria crit  = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("Schedule_Audit", "TASK_EXECUTION_STATUS"),new String("PROCESSING"),QueryConstants.EQUAL);
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit", crit.and(crit1));
			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
			if(scheduleAuditRows.hasNext())
			{
				scheduleDetails.put("showEditButton", false);
			}

			//Only once Schedule
			dateformatter =new SimpleDateFormat("yyyy-MM-dd HH:mm [z]");
			// Day, month and year are taken as stored and set into the calendar, which the longer
			// date pattern then prints in full.
			scheduleDate.set(Calendar.DATE, Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			scheduleDate.set(Calendar.MONTH, Integer.parseInt(row.get("MONTH_OF_YEAR").toString()));
			scheduleDate.set(Calendar.YEAR,  Integer.parseInt(row.get("YEAR_OF_DECADE").toString()));

			scheduleDetails.put("dateOfMonth", (row.get("DATE_OF_MONTH")).toString());
			scheduleDetails.put("monthOfYear",(row.get("MONTH_OF_YEAR")).toString());
			scheduleDetails.put("yearOfDecade",(row.get("YEAR_OF_DECADE")).toString());
			scheduleType="OnlyOnce";
			scheduleTime =resourceBundle.getString("erp.admin.taskScheduling.text_only_once_on")+" "+dateformatter.format(scheduleDate.getTime());
		}
		else if(scheduleTime.equalsIgnoreCase("Daily") && skipFrequency == 0)
		{
			//Daily Schedule
			scheduleType="Daily";
			scheduleTime=resourceBundle.getString("erp.admin.taskScheduling.text_daily")+" "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());
		}
		else if(scheduleTime.equalsIgnoreCase("Weekly"))
		{
			//Weekly Schedule
			String[] dayValues = {
					resourceBundle.getString("erp.admin.taskScheduling.sunday_text"),
					resourceBundle.getString("erp.admin.taskScheduling.monday_text"),
					resourceBundle.getString("erp.admin.taskScheduling.tuesday_text"),
					resourceBundle.getString("erp.admin.taskScheduling.wednesday_text"),
					resourceBundle.getString("erp.admin.taskScheduling.thursday_text"),
					resourceBundle.getString("erp.admin.taskScheduling.friday_text"),
					resourceBundle.getString("erp.admin.taskScheduling.saturday_text")
			};
			Integer dayOfWeekInteger =(Integer)row.get("DAY_OF_WEEK");
			String dayOfWeek = new String();
			// DAY_OF_WEEK counts 1 for Sunday to 7 for Saturday, so 2 selects dayValues[1],
			// Monday. A value of zero or less leaves the day name empty, and the table has room
			// only for 1 to 7.
			if(dayOfWeekInteger > 0)
			{
				dayOfWeek = dayValues[(dayOfWeekInteger-1)];
			}
			scheduleType="Weekly";
			scheduleTime=resourceBundle.getString("erp.admin.taskScheduling.text_weekly_on")+" "+dayOfWeek+" "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());
			scheduleDetails.put("dayOfWeek",row.get("DAY_OF_WEEK").toString());

		}
		else if(scheduleTime.equalsIgnoreCase("Monthly"))
		{
			//Monthly Schedule
			scheduleType="Monthly";
			// The "dd" pattern prints the day as two digits, so a DATE_OF_MONTH of 5 appears as
			// "05".
			SimpleDateFormat monthDateformatter =new SimpleDateFormat("dd");
			scheduleDate.set(Calendar.DATE, Integer.parseInt(row.get("DATE_OF_MONTH").toString()));
			scheduleDetails.put("dateOfMonth",(row.get("DATE_OF_MONTH").toString()));
			scheduleTime =resourceBundle.getString("erp.admin.taskScheduling.text_monthly_on_day")+" "+monthDateformatter.format(scheduleDate.getTime())+" "+resourceBundle.getString("erp.admin.taskScheduling.text_at")+" "+dateformatter.format(scheduleDate.getTime());

		}
		// scheduleTime is the text built by whichever branch matched. If no branch matched, it
		// stays the raw REPEAT_FREQUENCY value.
		scheduleDetails.put("scheduleTime", scheduleTime);
		scheduleDetails.put("scheduleType", scheduleType);
	}

	/**
	 * Joins the PARAM_VALUE of every matching ReportSchedMultiInput row with commas and no spaces,
	 * in the order the rows are returned. For example, rows a, b and c give "a,b,c". No rows give
	 * the empty string.
	 */
	public static String getMultiValueInputs(Long scheduleID,String paramname) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		Criteria criteria1 = new Criteria(Column.getColumn("ReportSchedMultiInput", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("ReportSchedMultiInput", "PARAM_NAME"), paramname,QueryConstants.EQUAL);
		Criteria criteria = (criteria1).and(criteria2);
		DataObject multiElement = persistence.get("ReportSchedMultiInput",criteria);
		Iterator<Row> multiElementIterator = multiElement.getRows("ReportSchedMultiInput");
		Row row1 =  new Row();
		String multiValue = "";
		while(multiElementIterator.hasNext()){
			row1 = (Row)multiElementIterator.next();
			multiValue += (String)row1.get("PARAM_VALUE");
			// The comma is added only when another row follows, so the result never ends with a
			// comma.
			if(multiElementIterator.hasNext()){
				multiValue+=",";
			}
		}
		return multiValue;
	}

	/**
	 * Waits for Schedule_Audit rows under the new id to appear, then moves them back to the old id
	 * with one update. The loop queries first and then sleeps one second. The check runs after i
	 * is incremented, so there are at most 15 queries. The sleep happens even when rows are found
	 * on the first try. Failures are only printed.
	 */
	public static void updateScheduleId(Long oldscheduleId,Long newscheduleId)
	{
		try
		{
			int i=1;
			DataObject dobj = null;
			do
			{
				dobj = CommonUtil.getPersistence().get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),newscheduleId,QueryConstants.EQUAL));
				i++;
				Thread.sleep(1000);
			}while(dobj.isEmpty() && i<=15);
			// If no rows appeared after the last try, only a log entry is written and nothing is
			// updated.
			if(dobj.isEmpty())
			{
				logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetails : "+newscheduleId+" Not Created....");
			}
			else
			{
				UpdateQuery update = new UpdateQueryImpl("Schedule_Audit");
				update.setUpdateColumn("SCHEDULE_ID",oldscheduleId );
				update.setCriteria(new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), newscheduleId, QueryConstants.EQUAL));
				CommonUtil.getPersistence().update(update);  
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns the TASK_EXECUTION_STATUS of the first audit row for the schedule. It returns
	 * "Error" if no row appeared within the wait, or the empty string if an exception occurred.
	 * Unlike updateScheduleId, it sleeps one second before each of its at most 15 queries.
	 */
	public static String checkStatusOfSchedule(Long scheduleId)
	{
		String tempStatus = "";
		try
		{
			DataObject schedule = null;
			int i=1;
			Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);
			do
			{
				Thread.sleep(1000);
				i++;
				schedule = CommonUtil.getPersistence().get("Schedule_Audit",criteria);
			}while(schedule.isEmpty() && i<=15);
			if(schedule.isEmpty())
			{
				tempStatus = "Error";
				logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetails : "+scheduleId+" Not Created....");
			}
			else
			{
				Row tempScheduleAuditRow = schedule.getFirstRow("Schedule_Audit");
				tempStatus = (String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return tempStatus;
	}

	/**
	 * Returns all inputs of the given schedule; each filter input value is stored as JSON
	 * keyed by the id of the matching filter value.
	 */
	public static Hashtable getInputElementDetails(Long scheduleID,List<Map<String, Object>> filterList) throws Exception
	{
		Hashtable inputElementDetails =  new Hashtable();
		DataObject dobj = CommonUtil.getPersistence().get("ReportSchedulerInput",new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
		Iterator itr = dobj.getRows("ReportSchedulerInput");
		while(itr.hasNext())
		{   
			JSONObject json = new JSONObject(); 
			Row row = (Row)itr.next();
			String paramname = (String)row.get("PARAM_NAME");
			String paramvalue = (String)row.get("PARAM_VALUE");
			String[] orgUnitFilterParam = {}; 
			// A filterInputValue_N row is paired, by the same suffix N, with its filterName_N row
			// from the same fetch. That row's value names the filter to look up in filterList, so
			// the row must exist.
			if(paramname.toLowerCase().contains("filterinputvalue"))
			{
				int index = paramname.indexOf("_");
				String indexval = paramname.substring(index+1);
				String filterName = "filterName_"+indexval;
				Criteria c = new Criteria(Column.getColumn("ReportSchedulerInput", "PARAM_NAME"),filterName,QueryConstants.EQUAL);
				Row filterNameRow = dobj.getRow("ReportSchedulerInput",c);
				String filterNameVal = (String)filterNameRow.get("PARAM_VALUE");
				Map filterDetails = new HashMap();
				for(int i=0;i<filterList.size();i++)
				{
					filterDetails = (Map<String, Object>)filterList.get(i);
					String tempFilterName = (String)filterDetails.get("filterName"); 
					String tempFilterType = (String)filterDetails.get("filterType"); 
					// The first filter whose name matches, ignoring letter case, decides the
					// split. SINGLE keeps the whole value as one part, and any other type splits
					// it on commas. If no filter matches, there are no parts and the stored JSON
					// is "{}".
					if(tempFilterName.equalsIgnoreCase(filterNameVal)){
						if(tempFilterType.equalsIgnoreCase("SINGLE")){
							orgUnitFilterParam = new String[] {paramvalue};
						}else{
							orgUnitFilterParam = paramvalue.split(",");
						}
						break;
					}
				}
				for(String tempParamvalue : orgUnitFilterParam){
					List<Map<String, Object>> filterValues = (List<Map<String, Object>>)filterDetails.get("filterValues");
					Map filterValueMap = new HashMap();
					for(int j=0;j<filterValues.size();j++){
						Map tempFilterValueMap = (Map<String,Object>)filterValues.get(j);
						// OrganizationalUnits and Mailbox values are matched by id, and the others
						// by name. When several entries match, the last one wins. If none match,
						// the map stays empty.
						if(filterNameVal.equalsIgnoreCase("OrganizationalUnits") || filterNameVal.equalsIgnoreCase("Mailbox")){
							if(tempFilterValueMap.get("id").toString().equalsIgnoreCase(tempParamvalue)){
								filterValueMap = tempFilterValueMap;
							}
						}else{
							if(tempFilterValueMap.get("name").toString().equalsIgnoreCase(tempParamvalue)){
								filterValueMap = tempFilterValueMap;
							}
						}
					}
					// For these four filters, each part is stored under the matched entry's id,
					// for example "a,b" gives {"idA":"a","idB":"b"}. An unmatched part is stored
					// under the key "null". For other filters, the whole stored value is put under
					// the matched id, or under "0" when no id was found.
					if(filterNameVal.equalsIgnoreCase("OrganizationalUnits") || filterNameVal.equalsIgnoreCase("PFUsers") || filterNameVal.equalsIgnoreCase("Group PFAdmin") || filterNameVal.equalsIgnoreCase("Mailbox")){
						json.put(filterValueMap.get("id")+"", tempParamvalue);
					}else{
						Object id = filterValueMap.get("id");
						if(id == null)
							id = (long) 0;
						json.put(id.toString(), paramvalue);
					}
				}
				inputElementDetails.put(row.get("PARAM_NAME"), json.toString());
			}
			else if(row.get("PARAM_VALUE").equals("MULTIPLE_VALUES"))
			{
				inputElementDetails.put(row.get("PARAM_NAME"),getMultiValueInputs(scheduleID, (String)row.get("PARAM_NAME")));
			}
			else
			{
				inputElementDetails.put(row.get("PARAM_NAME"),row.get("PARAM_VALUE"));
			}
		}
		return inputElementDetails;
	}

	/**
	 * Collects the SCHEDULE_ID of every ReportScheduler row for the report. It returns an empty
	 * list when there are none. On an error it prints the trace and returns whatever ids were
	 * gathered before the failure.
	 */
	public static ArrayList getScheduleIdList(Long reportID){
		ArrayList<Long> scheduleIDs = new ArrayList<Long>();
		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			Row row = new Row();
			Criteria criteria = new Criteria(Column.getColumn("ReportScheduler", "REPORT_ID"), reportID,QueryConstants.EQUAL);
			DataObject reportSchedulerDataObject = persistence.get("ReportScheduler",criteria);
			if(reportSchedulerDataObject.size("ReportScheduler")>0)
			{
				Iterator<Row> reportSchedulerIterator = reportSchedulerDataObject.getRows("ReportScheduler");

				while(reportSchedulerIterator.hasNext()){
					row =  (Row)reportSchedulerIterator.next();
					scheduleIDs.add((Long)row.get("SCHEDULE_ID"));
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return scheduleIDs;
	}

}
