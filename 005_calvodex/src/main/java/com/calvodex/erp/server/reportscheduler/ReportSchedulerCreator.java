/*
 * Builds and edits report schedules as persistence rows: a Schedule row, a Scheduled_Task row tied
 * to the "ReportScheduling" task, a Calendar row saying when it runs, a ReportScheduler row with
 * report and mail settings, and ReportSchedulerInput and ReportSchedMultiInput rows for each input
 * element. createSchedule and createScheduleEmber collect these rows in one DataObject, add it,
 * then pass a Task_Input row bound to the "ReportsSchedulingThreadPool" pool to the Scheduler.
 * updateSchedule loads the stored rows through the "ScheduleReports_pers" personality, refills
 * them with the same row-filling helpers, replaces every input row and recomputes the next run
 * time in Task_Input. The Hashtable methods and the JSONObject "Ember" methods mirror each other
 * and differ mainly in input key names and in how values are read.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields; every method fetches the Persistence instance through CommonUtil on each call,
 * so instances carry no state between calls.
 */
public class ReportSchedulerCreator {
	
	 		/**
	 		 * Builds every row for a new schedule in one DataObject, stores it with a single
	 		 * persistence.add, then asks the Scheduler to schedule the task by schedule name. The
	 		 * SCHEDULE_ID object read from the new Schedule row is set into each child row before
	 		 * anything is stored, so all rows share one key; the final Long id is read only after
	 		 * the add, through DBUtil.fillGeneratedValues.
	 		 */
	 		public Long createSchedule(Long organizationId, String scheduleName, String scheduleDescription, Hashtable executionTimeInput,
	            Hashtable reportSchedulerInputs, Hashtable reportSchedulerInputElements, List<Map<String,Object>> filterList) throws Exception {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject data = persistence.constructDataObject();
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			String taskName = new String("ReportScheduling");
			Row reportScheduleRow = populateScheduleValues(scheduleName, scheduleDescription);
			data.addRow(reportScheduleRow);
			// Must be read after populateScheduleValues creates the row and before the child rows
			// are built, since each child row copies this same object into its SCHEDULE_ID column.
			Object scheduleId = reportScheduleRow.get("SCHEDULE_ID");
			Row scheduledTaskRow = populateScheduledTaskValues(scheduleId, taskName);
			data.addRow(scheduledTaskRow);
			Row calendarRow = populateCalendarTableValues(scheduleId, executionTimeInput);
			data.addRow(calendarRow);
			Row reportSchedulerInputRow = populateReportSchedulerInputs (scheduleId, reportSchedulerInputs);
			data.addRow(reportSchedulerInputRow);
			populateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements, filterList, data);
			// This DataObject is kept apart from data and is not added here; it carries only
			// POOL_ID and goes to scheduler.scheduleTask as the task input.
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ReportsSchedulingThreadPool"));
			taskInputDO.addRow(taskInputRow);
			// The schedule rows are stored before scheduleTask runs, so the schedule named
			// scheduleName already exists in the database when the scheduler is called with that
			// name.
			persistence.add(data);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
			// The audit step runs only when the caller passed a "monitorId"; its value must be a
			// Long or the cast throws ClassCastException after the schedule has already been
			// stored and scheduled.
			if(reportSchedulerInputs.containsKey("monitorId")){
				DBUtil.fillGeneratedValues(reportScheduleRow);
				Long scheduleID = (Long) reportScheduleRow.get("SCHEDULE_ID");
				AuditReportScheduler.updateCreatedSchedule((Long) reportSchedulerInputs.get("monitorId"), scheduleID, true);  //Integrating with Audit
			}
			// Runs again even when the audit branch already filled the generated values; the
			// returned id is the same Long the audit received.
			DBUtil.fillGeneratedValues(reportScheduleRow);			
			return (Long) reportScheduleRow.get("SCHEDULE_ID");
		}
	 		
		
		/**
		 * Only name and description are set here; the Schedule row's other columns, including
		 * SCHEDULE_ID, are not set by this code.
		 */
		public Row populateScheduleValues(String scheduleName, String scheduleDescription) throws Exception {

			Row scheduleRow = new Row("Schedule");
			scheduleRowInput(scheduleName, scheduleDescription, scheduleRow);
			return scheduleRow;
		}
		
		/**
		 * Finds the TaskEngine_Task row whose TASK_NAME equals taskName and links the new
		 * Scheduled_Task row to its TASK_ID, so a task with that name is expected to exist
		 * already. Each Scheduled_Task row built here gets the same fixed audit, expiry,
		 * missed-schedule and retry settings; only SCHEDULE_ID and TASK_ID vary.
		 */
		public Row populateScheduledTaskValues(Object scheduleId, String taskName) throws DataAccessException {

			Persistence persistence = CommonUtil.getPersistence();
			DataObject taskEngineDataObject = persistence.get("TaskEngine_Task", 
					new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),
							taskName, QueryConstants.EQUAL));

			Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");
			Row scheduledTaskRow = new Row("Scheduled_Task");
			scheduledTaskRow.set("SCHEDULE_ID", scheduleId);
			scheduledTaskRow.set("TASK_ID", taskengineRow.get("TASK_ID"));
			scheduledTaskRow.set("AUDIT_FLAG", Boolean.valueOf(true));
			scheduledTaskRow.set("TRANSACTION_TIME", new Integer(-1));
			scheduledTaskRow.set("SKIP_MISSED_SCHEDULE", Boolean.valueOf(true));
			scheduledTaskRow.set("REMOVE_ON_EXPIRY", Boolean.valueOf(true));
			scheduledTaskRow.set("RETRY_HANDLER", null);
			return scheduledTaskRow;
		}
		/**
		 * Wraps calendarRowInput around a fresh Calendar row; updateCalendarTableValues reuses the
		 * same helper on a stored row.
		 */
		public Row populateCalendarTableValues(Object scheduleId,Hashtable executionTimeInput) throws Exception
		{
			Row calendarRow = new Row("Calendar");
			calendarRowInput(scheduleId, executionTimeInput, calendarRow);
			return calendarRow;
		}
		
		/**
		 * Wraps reportSchedulerInputRow around a fresh ReportScheduler row;
		 * updateReportSchedulerInputs reuses the helper on the stored row.
		 */
		public Row populateReportSchedulerInputs (Object scheduleId, Hashtable reportSchedulerInputs) throws Exception
		{
			Row reportSchedulerRow = new Row("ReportScheduler");
			reportSchedulerInputRow(scheduleId, reportSchedulerInputs, reportSchedulerRow);
			return reportSchedulerRow;
		}
		
		
		/**
		 * Adds one ReportSchedulerInput row to the given DataObject for each key in
		 * reportSchedulerInputElements, plus ReportSchedMultiInput child rows for multi-value
		 * keys. PARAM_TYPE is INPUTPERIOD for period keys and INPUT_ELEMENT otherwise, and FILTER
		 * replaces either when the key starts with a filter prefix. Both createSchedule and
		 * updateReportSchedulerInputValues rely on it.
		 */
		public void populateReportSchedulerInputValues(Object scheduleId, Hashtable reportSchedulerInputElements, List<Map<String,Object>> filterList, DataObject reportSchedulerInputDataObject) throws Exception
		{
			List<String> filterPropList = new ArrayList<>();
			List<String> periodPropList = new ArrayList<>();
			// mailboxId starts as a one-element array holding an empty string; flag records
			// whether a mailboxId key was found and is what lets objectName switch to the mailbox
			// lookup.
			String[] mailboxId = {""};
			boolean flag = false;
			// Filter entries are matched as prefixes with startsWith, so indexed keys such as
			// "filterName_2" count, while period entries are matched by exact, case-sensitive
			// contains; the multi-value key checks below ignore case instead.
			filterPropList.add("filterInputValue");
			filterPropList.add("relOperator");
			filterPropList.add("filterName");
			filterPropList.add("isInheritChild");
			periodPropList.add("reportPeriod");
			periodPropList.add("reportingPeriod");
			periodPropList.add("reportDate");
			periodPropList.add("reportFrom");
			periodPropList.add("reportTo");
			
			// First pass over the keys, needed because Hashtable iteration order is not fixed and
			// objectName may come before mailboxId in the second pass. A value of "12,15" becomes
			// the array {"12","15"}; the value must be a String or the cast throws.
			Set inputs = reportSchedulerInputElements.keySet();
			for (Object input : inputs) {
				if(((String) input).equalsIgnoreCase("mailboxId")){
					mailboxId = ((String) reportSchedulerInputElements.get(input)).split(",");
					flag = true;
				}
			}
			// Second pass over the same key set builds the rows; each key yields exactly one
			// ReportSchedulerInput row.
			Iterator itr = inputs.iterator();
			while(itr.hasNext())
			{
				String key = (String) itr.next();
				Row reportSchedulerInputRow = new Row("ReportSchedulerInput");
				reportSchedulerInputRow.set("SCHEDULE_ID", scheduleId);
				reportSchedulerInputRow.set("PARAM_NAME", key);
				// For these five keys, compared ignoring case, the parent row only holds the
				// marker "MULTIPLE_VALUES" with IS_MULTI_VALUE true, and the real values go into
				// ReportSchedMultiInput rows sharing its SCHEDULE_ID and PARAM_NAME.
				if(key.equalsIgnoreCase("UserId")||key.equalsIgnoreCase("objectName")||key.equalsIgnoreCase("mailboxId")||key.equalsIgnoreCase("userName")||key.equalsIgnoreCase("departmentId"))
				{
					reportSchedulerInputRow.set("IS_MULTI_VALUE",Boolean.valueOf(true));
					reportSchedulerInputRow.set("PARAM_VALUE","MULTIPLE_VALUES");
					String multielement = (String) reportSchedulerInputElements.get(key);
					String[] temp = null;
					// Repeats the first pass for this key and raises flag again; the value was
					// already split the same way before the loop.
					if(key.equalsIgnoreCase("mailboxId")){
						mailboxId = multielement.split(",");
						flag = true;
					}
					// mailboxId is read before this loop, so objectName becomes mailbox alias
					// names whenever a mailboxId key is present. Otherwise it
					// falls to the split below and its own comma-separated text is stored. The
					// flag is cleared after one use.
					if(key.equalsIgnoreCase("objectName")&&flag){
						// Looks up Mailbox rows whose MAILBOX_ID is in the split id strings and
						// stores each returned MAILBOX_ALIAS_NAME as one child row under the
						// objectName key. The row count follows the matched mailboxes, not the ids
						// given: with mailboxId "3,7" and only mailbox 3 stored, one child row is
						// added, and none when nothing matches.
						SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
						query.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ALIAS_NAME"));
						query.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ID"));
						Criteria cr=new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),mailboxId,QueryConstants.IN);		
						query.setCriteria(cr);
						Persistence persistence = CommonUtil.getPersistence();
						DataObject multiElement = persistence.get(query);
						Iterator<Row> multiElementIterator = multiElement.getRows("Mailbox");
						// This initial empty Row is overwritten by the first returned row and is
						// never read before that.
						Row row1 = new Row();
						ArrayList<String> MailboxName = new ArrayList<String>();
						while(multiElementIterator.hasNext()){
							row1 = multiElementIterator.next();
							MailboxName.add((String) row1.get("MAILBOX_ALIAS_NAME"));
						}
						for(int i = 0; i < MailboxName.size(); i++){
							Row r = new Row("ReportSchedMultiInput");
							r.set("SCHEDULE_ID",scheduleId);
							r.set("PARAM_NAME", key);
							r.set("PARAM_VALUE",MailboxName.get(i));
							reportSchedulerInputDataObject.addRow(r);
						}
						MailboxName.clear();
						flag =false;
					}
					else{
						// Splits on bare commas with no trimming: "a, b" stores "a" and " b", a
						// trailing comma as in "a,b," adds no empty value, and an empty string
						// still yields one child row holding "".
						temp = multielement.split(",");
						for(int i = 0; i < temp.length; i++){
							Row r = new Row("ReportSchedMultiInput");
							r.set("SCHEDULE_ID",scheduleId);
							r.set("PARAM_NAME", key);
							r.set("PARAM_VALUE",temp[i]);
							reportSchedulerInputDataObject.addRow(r);
						}
					}
				}
				else
				{
					// Single-value keys store the element's value object as given, without
					// conversion to a String.
					reportSchedulerInputRow.set("PARAM_VALUE", reportSchedulerInputElements.get(key));
				}
				// Sets the default type; the filter loop below may still replace it with FILTER.
				if(periodPropList.contains(key))
				{
					reportSchedulerInputRow.set("PARAM_TYPE", "INPUTPERIOD");
				}
				else
				{
					reportSchedulerInputRow.set("PARAM_TYPE", "INPUT_ELEMENT");
				}
				// The four prefixes don't overlap, so at most one of them matches a given key and
				// the FILTER branch runs at most once per key.
				for (Object object : filterPropList) {
					if(key.startsWith((String)object))
					{
						reportSchedulerInputRow.set("PARAM_TYPE", "FILTER");
						if(key.startsWith("filterInputValue"))
						{
							// The suffix after the first underscore pairs a value key with its
							// filter name key: "filterInputValue_2" gives "2", so the selected
							// filter comes from "filterName_2".
							int startIndex = key.indexOf("_");
							String idxString = key.substring(startIndex + 1);
							Iterator itr1 = filterList.iterator();
							String selectedFilterName = (String) reportSchedulerInputElements.get("filterName_"+idxString);//get the selected filter name
							while(itr1.hasNext())
							{
								Map<String, Object> filter = (Map<String, Object>) itr1.next();
								String filterName = (String)filter.get("filterName"); //get the available filter name
								// Each entry in filterList whose name equals the selected one,
								// ignoring case, sets PARAM_VALUE; if several entries match, the
								// last one's value stays.
								if(selectedFilterName.equalsIgnoreCase(filterName))
								{
									List<Map<String, Object>> filterValues = (List<Map<String, Object>>) filter.get("filterValues");
									String keyValue = (String) reportSchedulerInputElements.get(key);
									// An empty value is treated as an empty JSON object, so it and
									// any object with key "0" store "All"; otherwise the object's
									// keys are turned into a comma-separated PARAM_VALUE.
									JSONObject json = keyValue.equals("") ? new JSONObject() : new JSONObject(keyValue);
									if(!json.has("0")&&!keyValue.equals(""))
									{
										String paramValue ="";
										Iterator keyItr = json.keys();
										while(keyItr.hasNext())
										{
											String values = (String) keyItr.next();
											// Adds the separator before every key except the
											// first, so keys "5" and "9" give "<first>,<second>".
											paramValue = !paramValue.equalsIgnoreCase("")?paramValue +",":paramValue;
											// For the OrganizationalUnits and Mailbox filters the
											// JSON key itself is stored; for other filters it is
											// replaced by the name of the filterValues entry with
											// a matching id. With keys "5" and "9" and
											// filterValues ids 5 "Sales" and 9 "HR", the result is
											// "Sales,HR", in the order json.keys() returns.
											if(filterName.equalsIgnoreCase("OrganizationalUnits")||filterName.equalsIgnoreCase("Mailbox")){
												paramValue += values;
											}
											Iterator itr2 = filterValues.iterator();
											while(itr2.hasNext())
											{
												 Map<String, Object> value = (Map<String, Object>) itr2.next();
												 String paramId = value.get("id").toString();
												 // The single & evaluates both sides, but with plain
												 // booleans it gives the same result as &&; the id
												 // comparison ignores case.
												 if((paramId.equalsIgnoreCase(values))&!(filterName.equalsIgnoreCase("OrganizationalUnits")||filterName.equalsIgnoreCase("Mailbox"))){
													 paramValue += (String) value.get("name");
												 }
											}
										}
										reportSchedulerInputRow.set("PARAM_VALUE", paramValue);
									}
									else
									{
										reportSchedulerInputRow.set("PARAM_VALUE", "All");
									}
								}
							}
						}
					}					
				}
				// The parent row is added after its child rows; the DataObject owns both sets
				// until the caller stores it.
				reportSchedulerInputDataObject.addRow(reportSchedulerInputRow);
			}
			
		}
		
		
		
		
		
		/**
		 * Loads the schedule's stored rows through the "ScheduleReports_pers" personality, edits
		 * the Schedule and Calendar rows in place, brings in the ReportScheduler row read
		 * separately, rebuilds every input row, and saves all of it with one persistence.update.
		 * The Scheduler is not called again; the task's next run time is refreshed only through
		 * the Task_Input row afterwards.
		 */
		public void updateSchedule(Long scheduleId, String scheduleName, String scheduleDescription,Hashtable executionTimeInput,
				Hashtable reportSchedulerInputs, Hashtable reportSchedulerInputElements, List<Map<String,Object>> filterList) throws Exception
				{
					Persistence persistence = CommonUtil.getPersistence();
					DataObject data = persistence.getForPersonality("ScheduleReports_pers", new Criteria(Column.getColumn("Schedule",
							"SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL, false));
					updateScheduleRowValues(scheduleName, scheduleDescription, data);
					updateCalendarTableValues(data, scheduleId, executionTimeInput);
					Row reportSchedulerInputRow = updateReportSchedulerInputs(scheduleId,reportSchedulerInputs); 
					data.updateRow(reportSchedulerInputRow);
					updateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements, filterList, data);
					persistence.update(data);
					DataObject taskInputDO = persistence.get("Task_Input", 
							new Criteria(new Column("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
					Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
					// The next run time is computed from data after the Calendar row has been
					// changed, so a new frequency or time of day is reflected in the stored
					// Task_Input SCHEDULE_TIME.
					taskInputRow.set("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(data, new Long(-1), true).longValue()));
					taskInputDO.updateRow(taskInputRow);
					persistence.update(taskInputDO);
				}
		
		/**
		 * Edits the Schedule row already present in data rather than building a new one.
		 */
		private void updateScheduleRowValues(String scheduleName, String scheduleDescription, DataObject data) throws DataAccessException{
			Row scheduleRow = data.getRow("Schedule");
			scheduleRowInput(scheduleName, scheduleDescription, scheduleRow);
			data.updateRow(scheduleRow);
		}
		/**
		 * Refills the stored Calendar row; when the frequency matches none of the known types, its
		 * previous date columns keep their values and only the id, unit and time of day change.
		 */
		public void updateCalendarTableValues(DataObject data, Long scheduleId, Hashtable executionTimeInput) throws Exception
		{
			Row calendarRow = data.getRow("Calendar");
			calendarRowInput(scheduleId, executionTimeInput, calendarRow);
			data.updateRow(calendarRow);
		}
		
		/**
		 * Deletes every existing ReportSchedulerInput and ReportSchedMultiInput row of the
		 * schedule from data before rebuilding, so keys left out of the new input disappear
		 * instead of remaining next to the new rows.
		 */
		public void updateReportSchedulerInputValues(Long scheduleId, Hashtable reportSchedulerInputElements, List<Map<String,Object>> filterList, DataObject data) throws Exception
		{
			data.deleteRows("ReportSchedulerInput", new Criteria(new Column("ReportSchedulerInput", "SCHEDULE_ID"),scheduleId , QueryConstants.EQUAL));
			data.deleteRows("ReportSchedMultiInput", new Criteria(new Column("ReportSchedMultiInput", "SCHEDULE_ID"),scheduleId , QueryConstants.EQUAL));
			populateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements, filterList, data);
		
		}
		
		/**
		 * Reads the stored ReportScheduler row in its own DataObject and refills it. Columns this
		 * helper skips keep their old values: an O365AccountId of zero or none leaves the stored
		 * account id, and turning mail notification off leaves the old address, subject and
		 * content in place.
		 */
		public Row updateReportSchedulerInputs (Long scheduleId, Hashtable reportSchedulerInputs) throws Exception{
			Persistence persistence = CommonUtil.getPersistence();
			DataObject reportSchedulerDataObject = persistence.get("ReportScheduler",new Criteria(new Column("ReportScheduler", "SCHEDULE_ID"),scheduleId , QueryConstants.EQUAL));
			Row reportSchedulerRow = reportSchedulerDataObject.getRow("ReportScheduler");
			reportSchedulerInputRow(scheduleId, reportSchedulerInputs, reportSchedulerRow);
			return reportSchedulerRow;
		}
		
		/**
		 * Shared by create and update, so both paths set exactly these two columns.
		 */
		private void scheduleRowInput(String scheduleName,String scheduleDescription,Row scheduleRow){
			scheduleRow.set("SCHEDULE_NAME", scheduleName);
			scheduleRow.set("DESCRIPTION", scheduleDescription);
		}
		
		/**
		 * Sets the calendar columns for one of four frequencies, compared ignoring case, and
		 * TIME_OF_DAY as seconds after midnight. Hours, minutes and the date fields must be
		 * numeric Strings; a parse failure propagates as NumberFormatException to the caller.
		 */
		public Row calendarRowInput(Object scheduleId, Hashtable executionTimeInput, Row calendarRow)
		{
			calendarRow.set("SCHEDULE_ID", scheduleId);
			calendarRow.set("UNIT_OF_TIME", "seconds");
			String scheduleType = (String) executionTimeInput.get("scheduleFrequency");
			if(scheduleType.equalsIgnoreCase("Daily"))
			{
				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY", "Daily");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}
			else if(scheduleType.equalsIgnoreCase("weekly"))
			{
				// weekDay is read through toString, so either an Integer or a numeric String is
				// accepted.
				Integer weekDay = Integer.parseInt(executionTimeInput.get("weekDay").toString());
				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY", "Weekly");
				calendarRow.set("DAY_OF_WEEK", weekDay);
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}
			else if(scheduleType.equalsIgnoreCase("monthly"))
			{
				// The day of month comes from the "monthDay" key here, while the OnlyOnce branch
				// reads "dateOfMonth".
				Integer dateOfMonth = Integer.parseInt(executionTimeInput.get("monthDay").toString());
				calendarRow.set("DATE_OF_MONTH", dateOfMonth);
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
				calendarRow.set("REPEAT_FREQUENCY", "Monthly");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}
			else if(scheduleType.equalsIgnoreCase("OnlyOnce"))
			{
				String scheduleDateOfMonth = (String) executionTimeInput.get("dateOfMonth");
				String scheduleMonthOfYear = (String) executionTimeInput.get("monthOfYear");
				String scheduleYearOfDecade = (String) executionTimeInput.get("yearOfDecade");
				calendarRow.set("DATE_OF_MONTH", Integer.valueOf(new Integer(scheduleDateOfMonth).intValue()));
				// The month is stored one lower than given: input "3" is stored as 2, while the
				// day and year are stored as given.
				calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(new Integer(scheduleMonthOfYear).intValue() - 1));
				calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(new Integer(scheduleYearOfDecade).intValue()));
				calendarRow.set("REPEAT_FREQUENCY", "None");
				calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
				calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			}
			String scheduleHours = (String) executionTimeInput.get("hours");
			String scheduleMinutes = (String) executionTimeInput.get("minutes");
			Long scheduleTime = null;
			// Seconds are optional; without them the time is whole minutes. For 14:30 the value is
			// 14*3600 + 30*60 = 52200, and with seconds "15" it is 52215.
			if(executionTimeInput.get("seconds") != null){
				String seconds = (String)executionTimeInput.get("seconds");
				scheduleTime = new Long(new Integer(scheduleHours).intValue() * 60 * 60 + new Integer(scheduleMinutes).intValue() * 60 + new Integer(seconds).intValue());
			}
			else{
				scheduleTime = new Long(new Integer(scheduleHours).intValue() * 60 * 60 + new Integer(scheduleMinutes).intValue() * 60);
			}
			
			calendarRow.set("TIME_OF_DAY", scheduleTime);
			return calendarRow;
		}

		/**
		 * Copies the report, organisation, file and mail settings into a ReportScheduler row.
		 * reportId and orgId must be Long objects and emailNotification must be a non-null
		 * Boolean, since the casts and the unboxing in the if would throw otherwise.
		 */
		public void reportSchedulerInputRow(Object scheduleId, Hashtable reportSchedulerInputs, Row reportSchedulerRow) throws Exception
		{
			Long reportId = (Long) reportSchedulerInputs.get("reportId");
			Long orgId =  (Long) reportSchedulerInputs.get("orgId");
			reportSchedulerRow.set("SCHEDULE_ID", scheduleId);
			reportSchedulerRow.set("REPORT_ID", reportId);
			reportSchedulerRow.set("ORG_ID", orgId);
			Long O365AccountId = 0L;
			// O365AccountId arrives as a String and is parsed; a missing value and "0" both leave
			// the O365_ACCOUNT_ID column unset.
			if(reportSchedulerInputs.get("O365AccountId") != null){
				O365AccountId = Long.parseLong((String)reportSchedulerInputs.get("O365AccountId"));
			}
			if(O365AccountId!=0L){
				reportSchedulerRow.set("O365_ACCOUNT_ID", O365AccountId);
			}
			reportSchedulerRow.set("REPORT_TYPE", (String) reportSchedulerInputs.get("reportType"));
			// REPORTING_PERIOD comes from reportSchedulerInputs, not from the executionTimeInput
			// used for the Calendar row.
			reportSchedulerRow.set("REPORTING_PERIOD", (String) reportSchedulerInputs.get("scheduleFrequency"));
			reportSchedulerRow.set("FILE_FORMAT", (String) reportSchedulerInputs.get("reportFormat"));
			reportSchedulerRow.set("FILE_STORAGE_PATH", (String) reportSchedulerInputs.get("storagePath"));
			Boolean emailNotification = (Boolean) reportSchedulerInputs.get("emailNotification");
			// The mail columns are written only when notification is on; otherwise just the flag
			// is set to false.
			if(emailNotification)
			{
				reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", Boolean.valueOf(true));
				reportSchedulerRow.set("TO_MAIL_ADDRESS", (String) reportSchedulerInputs.get("toAddress"));
				reportSchedulerRow.set("MAIL_SUBJECT", (String) reportSchedulerInputs.get("mailSubject"));
				reportSchedulerRow.set("MAIL_CONTENT", (String) reportSchedulerInputs.get("mailContent"));
				reportSchedulerRow.set("SENDING_OPTIONS", (String) reportSchedulerInputs.get("sendingOptions"));
				reportSchedulerRow.set("IS_ZIP_FILE",(Boolean)reportSchedulerInputs.get("isZipFile"));
			}
			else
			{
				reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", Boolean.valueOf(false));
			}
		}
		
		//EmberJs Updation  - This function is used to add schedules for ember js report.
			public Long createScheduleEmber(Long organizationId, String scheduleName, String scheduleDescription, JSONObject executionTimeInput,
		            JSONObject reportSchedulerInputs, JSONObject reportSchedulerInputElements, JSONArray filterList) throws Exception {
				Persistence persistence = CommonUtil.getPersistence();
				DataObject data = persistence.constructDataObject();
				Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
				String taskName = new String("ReportScheduling");
				Row reportScheduleRow = populateScheduleValues(scheduleName, scheduleDescription);
				data.addRow(reportScheduleRow);
				Object scheduleId = reportScheduleRow.get("SCHEDULE_ID");
				Row scheduledTaskRow = populateScheduledTaskValues(scheduleId, taskName);
				data.addRow(scheduledTaskRow);
				Row calendarRow = populateCalendarTableValuesEmber(scheduleId, executionTimeInput);
				data.addRow(calendarRow);
				Row reportSchedulerInputRow = populateReportSchedulerInputsEmber (scheduleId, reportSchedulerInputs);
				data.addRow(reportSchedulerInputRow);
				populateReportSchedulerInputValuesEmber(scheduleId, reportSchedulerInputElements, filterList, data);
				DataObject taskInputDO = persistence.constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ReportsSchedulingThreadPool"));
				taskInputDO.addRow(taskInputRow);
				persistence.add(data);
				scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
				DBUtil.fillGeneratedValues(reportScheduleRow);			
				return (Long) reportScheduleRow.get("SCHEDULE_ID");
			}
			
			/**
			 * Same row layout as populateReportSchedulerInputValues, read from a JSON object
			 * instead of a Hashtable.
			 */
			public void populateReportSchedulerInputValuesEmber(Object scheduleId, JSONObject reportSchedulerInputElements, JSONArray filterList, DataObject reportSchedulerInputDataObject) throws Exception
			{
				List<String> filterPropList = new ArrayList<String>();
				List<String> periodPropList = new ArrayList<String>();
				String[] mailboxId = {""};
				boolean flag = false;
				filterPropList.add("filterInputValue");
				filterPropList.add("relOperator");
				filterPropList.add("filterName");
				filterPropList.add("isInheritChild");
				periodPropList.add("reportPeriod");
				periodPropList.add("reportingPeriod");
				periodPropList.add("reportDate");
				periodPropList.add("reportFrom");
				periodPropList.add("reportTo");
				
				// First pass over the keys, so the mailbox ids are known before the second pass
				// regardless of the order JSONObject.keys returns.
				Iterator inputs = reportSchedulerInputElements.keys();
				while(inputs.hasNext()) {
					String input = (String) inputs.next();
					if(input.equalsIgnoreCase("mailboxId")){
						mailboxId = ((String) reportSchedulerInputElements.get(input)).split(",");
						flag = true;
					}
				}
				Iterator itr = reportSchedulerInputElements.keys();
				while(itr.hasNext())
				{
					String key = (String) itr.next();
					Row reportSchedulerInputRow = new Row("ReportSchedulerInput");
					reportSchedulerInputRow.set("SCHEDULE_ID", scheduleId);
					reportSchedulerInputRow.set("PARAM_NAME", key);
					// Same five multi-value keys as the Hashtable version; each value must be a
					// JSON string or the cast throws.
					if(key.equalsIgnoreCase("UserId")||key.equalsIgnoreCase("objectName")||key.equalsIgnoreCase("mailboxId")||key.equalsIgnoreCase("userName")||key.equalsIgnoreCase("departmentId"))
					{
						reportSchedulerInputRow.set("IS_MULTI_VALUE",Boolean.valueOf(true));
						reportSchedulerInputRow.set("PARAM_VALUE","MULTIPLE_VALUES");
						String multielement = (String) reportSchedulerInputElements.get(key);
						String[] temp = null;
						if(key.equalsIgnoreCase("mailboxId")){
							mailboxId = multielement.split(",");
							flag = true;
						}
						if(key.equalsIgnoreCase("objectName")&&flag){
							SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
							query.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ALIAS_NAME"));
							query.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ID"));
							Criteria cr=new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),mailboxId,QueryConstants.IN);		
							query.setCriteria(cr);
							Persistence persistence = CommonUtil.getPersistence();
							DataObject multiElement = persistence.get(query);
							Iterator<Row> multiElementIterator = multiElement.getRows("Mailbox");
							Row row1 = new Row();
							ArrayList<String> MailboxName = new ArrayList<String>();
							while(multiElementIterator.hasNext()){
								row1 = multiElementIterator.next();
								MailboxName.add((String) row1.get("MAILBOX_ALIAS_NAME"));
							}
							for(int i = 0; i < MailboxName.size(); i++){
								Row r = new Row("ReportSchedMultiInput");
								r.set("SCHEDULE_ID",scheduleId);
								r.set("PARAM_NAME", key);
								r.set("PARAM_VALUE",MailboxName.get(i));
								reportSchedulerInputDataObject.addRow(r);
							}
							MailboxName.clear();
							flag =false;
						}
						else{
							temp = multielement.split(",");
							for(int i = 0; i < temp.length; i++){
								Row r = new Row("ReportSchedMultiInput");
								r.set("SCHEDULE_ID",scheduleId);
								r.set("PARAM_NAME", key);
								r.set("PARAM_VALUE",temp[i]);
								reportSchedulerInputDataObject.addRow(r);
							}
						}
					}
					else
					{
						// Stores the value as the JSON object returns it, so numbers or booleans
						// keep their JSON type.
						reportSchedulerInputRow.set("PARAM_VALUE", reportSchedulerInputElements.get(key));
					}
					if(periodPropList.contains(key))
					{
						reportSchedulerInputRow.set("PARAM_TYPE", "INPUTPERIOD");
					}
					else
					{
						reportSchedulerInputRow.set("PARAM_TYPE", "INPUT_ELEMENT");
					}
					for (Object object : filterPropList) {
						if(key.startsWith((String)object))
						{
							reportSchedulerInputRow.set("PARAM_TYPE", "FILTER");
							if(key.startsWith("filterInputValue"))
							{
								int startIndex = key.indexOf("_");
								String idxString = key.substring(startIndex + 1);
								String selectedFilterName = (String) reportSchedulerInputElements.get("filterName_"+idxString);//get the selected filter name
								for(int i= 0;i<filterList.length(); i++)
								{
									JSONObject filter = (JSONObject) filterList.get(i);
									String filterName = (String) filter.get("filterName"); //get the available filter name
									// Unlike the Hashtable version, entries come from a JSONArray,
									// values are matched on the "value" field, and the
									// OrganizationalUnits and Mailbox filters get no special
									// handling.
									if(selectedFilterName.equalsIgnoreCase(filterName))
									{
										JSONArray filterValues = filter.getJSONArray("filterValues");
										// The value for this key must be a nested JSON object;
										// getJSONObject throws JSONException for a string,
										// including an empty one, so there is no empty-value case
										// here.
										JSONObject json = reportSchedulerInputElements.getJSONObject(key);
										// An object holding key "0" stores "All"; an empty object
										// stores an empty PARAM_VALUE, since the loop below adds
										// nothing.
										if(!json.has("0"))
										{
											String paramValue ="";
											Iterator keyItr = json.keys();
											while(keyItr.hasNext())
											{
												String values = (String) keyItr.next();
												paramValue = !paramValue.equalsIgnoreCase("")?paramValue +",":paramValue;
												for(int j = 0; j < filterValues.length(); j++)
												{
													 JSONObject value = filterValues.getJSONObject(j);
													 String paramId = value.get("value").toString();
													 if(paramId.equalsIgnoreCase(values)){
														 paramValue += (String) value.get("name");
													 }
												}
											}
											reportSchedulerInputRow.set("PARAM_VALUE", paramValue);
										}
										else
										{
											reportSchedulerInputRow.set("PARAM_VALUE", "All");
										}
									}
								}
							}
						}					
					}
					reportSchedulerInputDataObject.addRow(reportSchedulerInputRow);
				}
				
			}
			
			
			
			/**
			 * Wraps calendarRowInputEmber around a fresh Calendar row for createScheduleEmber.
			 */
			public Row populateCalendarTableValuesEmber(Object scheduleId,JSONObject executionTimeInput) throws Exception
			{
				Row calendarRow = new Row("Calendar");
				calendarRowInputEmber(scheduleId, executionTimeInput, calendarRow);
				return calendarRow;
			}
			
			/**
			 * Same calendar mapping as calendarRowInput, but weekly and monthly both read the day
			 * from "selectedDay". Every step is inside the try, so any exception is printed and
			 * the row is returned filled only up to the failing step: non-numeric hours, for
			 * example, leave TIME_OF_DAY unset while the frequency columns are already set.
			 */
			public Row calendarRowInputEmber(Object scheduleId, JSONObject executionTimeInput, Row calendarRow)
			{
				try
				{
				calendarRow.set("SCHEDULE_ID", scheduleId);
				calendarRow.set("UNIT_OF_TIME", "seconds");
				String scheduleType = (String) executionTimeInput.get("scheduleFrequency");
				if(scheduleType.equalsIgnoreCase("Daily"))
				{
					calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
					calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
					calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
					calendarRow.set("REPEAT_FREQUENCY", "Daily");
					calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
					calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
				}
				else if(scheduleType.equalsIgnoreCase("weekly"))
				{
					Integer weekDay = Integer.parseInt(executionTimeInput.get("selectedDay").toString());
					calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
					calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
					calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
					calendarRow.set("REPEAT_FREQUENCY", "Weekly");
					calendarRow.set("DAY_OF_WEEK", weekDay);
					calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
				}
				else if(scheduleType.equalsIgnoreCase("monthly"))
				{
					Integer dateOfMonth = Integer.parseInt(executionTimeInput.get("selectedDay").toString());
					calendarRow.set("DATE_OF_MONTH", dateOfMonth);
					calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
					calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
					calendarRow.set("REPEAT_FREQUENCY", "Monthly");
					calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
					calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
				}
				else if(scheduleType.equalsIgnoreCase("OnlyOnce"))
				{
					String scheduleDateOfMonth = (String) executionTimeInput.get("dateOfMonth");
					String scheduleMonthOfYear = (String) executionTimeInput.get("monthOfYear");
					String scheduleYearOfDecade = (String) executionTimeInput.get("yearOfDecade");
					calendarRow.set("DATE_OF_MONTH", Integer.valueOf(new Integer(scheduleDateOfMonth).intValue()));
					calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(new Integer(scheduleMonthOfYear).intValue() - 1));
					calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(new Integer(scheduleYearOfDecade).intValue()));
					calendarRow.set("REPEAT_FREQUENCY", "None");
					calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
					calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
				}
				String scheduleHours = (String) executionTimeInput.get("hours");
				String scheduleMinutes = (String) executionTimeInput.get("minutes");
				Long scheduleTime = null;
				// Uses has instead of a null check; the seconds value must be a JSON string for
				// the cast.
				if(executionTimeInput.has("seconds")){
					String seconds = (String)executionTimeInput.get("seconds");
					scheduleTime = new Long(new Integer(scheduleHours).intValue() * 60 * 60 + new Integer(scheduleMinutes).intValue() * 60 + new Integer(seconds).intValue());
				}
				else{
					scheduleTime = new Long(new Integer(scheduleHours).intValue() * 60 * 60 + new Integer(scheduleMinutes).intValue() * 60);
				}
				
				calendarRow.set("TIME_OF_DAY", scheduleTime);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				return calendarRow;
			}

			
			public Row populateReportSchedulerInputsEmber (Object scheduleId, JSONObject reportSchedulerInputs ) throws Exception
			{
				Row reportSchedulerRow = new Row("ReportScheduler");
				reportSchedulerInputRowEmber(scheduleId, reportSchedulerInputs, reportSchedulerRow);
				return reportSchedulerRow;
			}
			
			/**
			 * JSON counterpart of reportSchedulerInputRow: reportId and orgId are read with
			 * getString and parsed into Long, and emailNotification must be a JSON boolean for the
			 * cast.
			 */
			public void reportSchedulerInputRowEmber(Object scheduleId, JSONObject reportSchedulerInputs, Row reportSchedulerRow) throws Exception
			{
				Long reportId = new Long(reportSchedulerInputs.getString("reportId"));
				Long orgId =  new Long(reportSchedulerInputs.getString("orgId"));
				reportSchedulerRow.set("SCHEDULE_ID", scheduleId);
				reportSchedulerRow.set("REPORT_ID", reportId);
				reportSchedulerRow.set("ORG_ID", orgId);
				Long O365AccountId = 0L;
				// The account id must be a JSON string; a present "0" parses to zero and leaves
				// the O365_ACCOUNT_ID column unset, the same as an absent key.
				if(reportSchedulerInputs.has("O365AccountId")){
					O365AccountId = Long.parseLong((String)reportSchedulerInputs.get("O365AccountId"));
				}
				if(O365AccountId!=0L){
					reportSchedulerRow.set("O365_ACCOUNT_ID", O365AccountId);
				}
				reportSchedulerRow.set("REPORT_TYPE", (String) reportSchedulerInputs.get("reportType"));
				reportSchedulerRow.set("REPORTING_PERIOD", (String) reportSchedulerInputs.get("scheduleFrequency"));
				reportSchedulerRow.set("FILE_FORMAT", (String) reportSchedulerInputs.get("reportFormat"));
				reportSchedulerRow.set("FILE_STORAGE_PATH", (String) reportSchedulerInputs.get("storagePath"));
				Boolean emailNotification = (Boolean) reportSchedulerInputs.get("emailNotification");
				// As in the Hashtable version, the mail columns are set only when notification is
				// on; reportType, reportFormat and the other values read with get must exist, or
				// org.json throws JSONException.
				if(emailNotification)
				{
					reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", Boolean.valueOf(true));
					reportSchedulerRow.set("TO_MAIL_ADDRESS", (String) reportSchedulerInputs.get("toAddress"));
					reportSchedulerRow.set("MAIL_SUBJECT", (String) reportSchedulerInputs.get("mailSubject"));
					reportSchedulerRow.set("MAIL_CONTENT", (String) reportSchedulerInputs.get("mailContent"));
					reportSchedulerRow.set("SENDING_OPTIONS", (String) reportSchedulerInputs.get("sendingOptions"));
					reportSchedulerRow.set("IS_ZIP_FILE",(Boolean)reportSchedulerInputs.get("isZipFile"));
				}
				else
				{
					reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", Boolean.valueOf(false));
				}
			}
	}
