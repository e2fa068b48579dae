/*
 * Creates, copies and updates scheduled report jobs by writing rows into the task-engine and
 * report-scheduler tables and registering the "ReportScheduling" task with the Scheduler bean. A
 * create builds one DataObject: a new Schedule row whose SCHEDULE_ID is copied into its
 * Scheduled_Task, Calendar, ReportScheduler, mapping and input rows. That DataObject is written
 * with one persistence.add, and only then is scheduleTask called with a Task_Input row bound to
 * the reporting thread pool. Updates load the schedule through the "ScheduleReports_pers"
 * personality, refill the Schedule, Calendar and ReportScheduler rows, delete and rebuild the
 * input rows, then recompute SCHEDULE_TIME in Task_Input. The Hashtable-based methods and the
 * JSON-based Ember methods write the same row layout: time of day in seconds, multi-valued
 * parameters split into ReportSchedMultiInput rows, and selected filter ids turned into readable
 * values.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.erp.server.audit.AuditReportScheduler;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FilterUtil;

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
 * Has no fields, so each call builds its own DataObjects from CommonUtil persistence and looks up
 * the Scheduler bean again.
 */
public class ReportSchedulerCreator
{

    /**
     * Creates a schedule of the one report named by reportSchedulerInputs' "reportId" (its mapping row,
     * and input rows tied to it, as the task reads them) and returns its generated SCHEDULE_ID.
     */
    public Long createSchedule(final Long organizationId, final String scheduleName, final String scheduleDescription, final Hashtable executionTimeInput, final Hashtable reportSchedulerInputs, final Hashtable reportSchedulerInputElements, final List<Map<String, Object>> filterList) throws Exception {
        // Every row of the new schedule goes into this one DataObject and is written by a single
        // persistence.add. scheduleTask is reached only after that write, so an exception from any
        // row builder leaves nothing added or scheduled by this call.
        final Persistence persistence = CommonUtil.getPersistence();
        final DataObject data = persistence.constructDataObject();
        final Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
        final String taskName = new String("ReportScheduling");
        final Row reportScheduleRow = this.populateScheduleValues(scheduleName,scheduleDescription);
        data.addRow(reportScheduleRow);
        // This is the id the unsaved Schedule row holds before the write. It is copied into each
        // child row so they all join to the same schedule. The stored id is read again through
        // DBUtil.fillGeneratedValues after the write.
        final Object scheduleId = reportScheduleRow.get("SCHEDULE_ID");
        final Row scheduledTaskRow = this.populateScheduledTaskValues(scheduleId,taskName);
        data.addRow(scheduledTaskRow);
        final Row calendarRow = this.populateCalendarTableValues(scheduleId,executionTimeInput);
        data.addRow(calendarRow);
        // reportSchedulerInputRow unboxes the "emailNotification" Boolean, so that key must be
        // present. reportId and orgId are copied as Long values and may be absent.
        final Row reportSchedulerInputRow = this.populateReportSchedulerInputs(scheduleId,reportSchedulerInputs);
        data.addRow(reportSchedulerInputRow);
        // A mapping row is written only when a reportId was given, and its SCHEDULE_OWNER is null.
        // The input rows below get the same reportId, or null, in REPORT_ID.
        final Long reportId = (Long) reportSchedulerInputs.get("reportId");
        if (reportId != null) {
            data.addRow(this.populateReportSchedulerMapping(scheduleId, reportId, null));
        }
        this.populateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements,filterList, data,reportId);
        final DataObject taskInputDO = persistence.constructDataObject();
        // The Task_Input row is kept out of data. It carries only the pool id of
        // "ReportsSchedulingThreadPool" and is handed to scheduleTask separately from the rows
        // written by add.
        final Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ReportsSchedulingThreadPool"));
        taskInputDO.addRow(taskInputRow);
        persistence.add(data);
        // The task is scheduled under scheduleName, the same text just stored in SCHEDULE_NAME.
        // The fixed task name is the one populateScheduledTaskValues resolved to a TASK_ID.
        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        // When the caller passes a "monitorId", the audit record is updated with the stored
        // schedule id. The cast means that value must be a Long.
        if(reportSchedulerInputs.containsKey("monitorId"))
        {
        	DBUtil.fillGeneratedValues(reportScheduleRow);
        	Long scheduleID = (Long) reportScheduleRow.get("SCHEDULE_ID");
        	AuditReportScheduler.updateCreatedSchedule((Long)reportSchedulerInputs.get("monitorId"), scheduleID, true);
        }
        DBUtil.fillGeneratedValues(reportScheduleRow);
        return (Long) reportScheduleRow.get("SCHEDULE_ID");
    }
    
	public Long createSchedule(final Long organizationId, final Long oldScheduleId, final String scheduleName,
			final String scheduleDescription, final Hashtable executionTimeInput, final Hashtable reportSchedulerInputs, final JSONObject filterInput,
			final JSONArray reportIds, final JSONObject inputValue,final String accountId,final String userName) throws Exception
	{
		
		// Multi-report variant. It writes one Schedule, Scheduled_Task, Calendar and
		// ReportScheduler row for the whole schedule. For each id in reportIds it adds a mapping
		// row and that report's input rows, all in one DataObject written by one persistence.add
		// before scheduling.
		final Persistence persistence = CommonUtil.getPersistence();
		final DataObject data = persistence.constructDataObject();
		final Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		final String taskName = new String("ReportScheduling");
		final Row reportScheduleRow = this.populateScheduleValues(scheduleName, scheduleDescription);
		data.addRow(reportScheduleRow);
		final Object scheduleId = reportScheduleRow.get("SCHEDULE_ID");
		final Row scheduledTaskRow = this.populateScheduledTaskValues(scheduleId, taskName);
		data.addRow(scheduledTaskRow);
		final Row calendarRow = this.populateCalendarTableValues(scheduleId, executionTimeInput);
		data.addRow(calendarRow);
		final Row reportSchedulerInputRow = this.populateReportSchedulerInputs(scheduleId, reportSchedulerInputs);
		data.addRow(reportSchedulerInputRow);
		// Each id is read with getLong, so entries may be JSON numbers or numeric strings.
		for (int i = 0; i < reportIds.length(); i++)
		{
			Hashtable reportSchedulerInputElements = new Hashtable();
			final Long reportId = reportIds.getLong(i);
			// This if spans the whole loop body. When oldScheduleId is set and
			// ReportHandler.isReportRunning says the report is running for organizationId, the
			// report is skipped entirely, with no mapping or input rows. With a null oldScheduleId
			// every report is taken.
			if(!ReportHandler.isReportRunning(reportId, organizationId) || oldScheduleId==null){
			// The report's filter definitions come from its filter DataObject. filterList is used
			// later to map selected filter ids to names.
			final DataObject filterDataObject = ReportAPI.getFilterDao(Long.parseLong(reportId.toString()));
			final List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(filterDataObject,
					organizationId.toString(), accountId, true);
			// Both start empty. In the copy branch they stay empty, so the businessHours check
			// after the branch only fires for fresh inputs taken from inputValue.
			JSONArray filterInputs = new JSONArray();
			JSONObject inputValues = new JSONObject();
			final Row reportSchedulerMappingRow = this.populateReportSchedulerMapping(scheduleId, reportId,userName);
			data.addRow(reportSchedulerMappingRow);
			// A non-null, non-zero oldScheduleId copies that schedule's stored inputs for this
			// report. An oldScheduleId of 0 falls through to the JSON inputs, just as null does.
			if(oldScheduleId!=null && oldScheduleId!=0)
			{
				reportSchedulerInputElements = ReportSchedulerView.getInputElementDetails(oldScheduleId,filterList,reportId);
			}
			else
			{
				 // getJSONArray needs an array stored under the report id as a string key, for
				 // example "42" for report 42. org.json throws JSONException when the key is
				 // absent or does not hold an array.
				 filterInputs =  filterInput.getJSONArray(reportId.toString());
				 // The per-report values may arrive already as a JSONObject or as another value
				 // whose text is parsed as JSON.
				 if(inputValue.get(reportId.toString()) instanceof JSONObject) 
					 {inputValues = inputValue.getJSONObject(reportId.toString());}
				else 
					inputValues = new JSONObject(inputValue.get(reportId.toString()).toString());
				
				// Each filter object at index j is flattened into keys ending in _j. So
				// [{"filterName":"Mailbox","filterInputValue":"{}"}] gives filterName_0 and
				// filterInputValue_0. populateReportSchedulerInputValues uses that suffix to pair
				// a value with its filter name. Every value must be a String or the cast fails.
				for (int j = 0; j < filterInputs.length(); j++)
				{
					JSONObject filter = filterInputs.getJSONObject(j);
					Iterator itr = filter.keys();
					while(itr.hasNext())
					{
						String filterKey = (String) itr.next();
						Object filterVal = filter.get(filterKey);
						reportSchedulerInputElements.put(filterKey+ "_" + j,(String) filterVal);
					}
				}
				 // Plain inputs are added only for keys not already set, so an input of the same
				 // name never replaces a filter-derived key such as filterName_0. Values are
				 // stored as their toString text.
				 Iterator itr = inputValues.keys();
				 while(itr.hasNext())
				 {
					 String key = (String) itr.next();
					 Object value = inputValues.get(key);
					 if(value != null && key != null){
						if(reportSchedulerInputElements.get(key) == null){
							reportSchedulerInputElements.put(key, value.toString());
						}
					 }
					 				
				 }
			}
			 // When businessHours is present, the logged-in user's id is stored as "userId" and
			 // replaces any value from the inputs. populateReportSchedulerInputValues matches
			 // "userId" case-insensitively against "UserId" and stores it as a one-item
			 // multi-value parameter.
			 if(inputValues.has("businessHours")&&  inputValues.get("businessHours") != null) {
 				Long userId =AuthUtil.getUserCredential().getUserId();
 				reportSchedulerInputElements.put("userId",userId.toString());
 			}
			// These input rows carry this report's REPORT_ID, so several reports in one schedule
			// keep separate parameter sets under the same SCHEDULE_ID.
			this.populateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements,filterList, data,reportId);
		}
		}
		final DataObject taskInputDO = persistence.constructDataObject();
		final Row taskInputRow = new Row("Task_Input");
		taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ReportsSchedulingThreadPool"));
		taskInputDO.addRow(taskInputRow);
		persistence.add(data);
		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		 if(reportSchedulerInputs.containsKey("monitorId"))
	        {
	        	DBUtil.fillGeneratedValues(reportScheduleRow);
	        	Long scheduleID = (Long) reportScheduleRow.get("SCHEDULE_ID");
	        	AuditReportScheduler.updateCreatedSchedule((Long)reportSchedulerInputs.get("monitorId"), scheduleID, true);
	        }
		DBUtil.fillGeneratedValues(reportScheduleRow);
		return (Long) reportScheduleRow.get("SCHEDULE_ID");
	}
    
    /**
     * Copies an existing schedule under a new name. It creates a fresh Schedule row, copies the
     * Scheduled_Task, Calendar, ReportScheduler, ReportSchedulerMapping, ReportSchedMultiInput and
     * ReportSchedulerInput rows, then schedules the copy with a new Task_Input. False comes only
     * from the delegation checks or, after it is printed, from any later exception.
     */
    public boolean copyReportScheduler(final String scheduleName,final int scheduleID,final ArrayList delegatedReports,final ArrayList delegatedOrgs) 
    {
        // The checks run before anything is built. The copy is refused unless the schedule's
        // organization and every mapped report are in the caller's delegated lists.
        try{
            // Left-joining ReportScheduler to ReportSchedulerMapping returns the schedule's ORG_ID
            // and all its mapped REPORT_IDs in one query.
            SelectQuery delegationCheckQuery = new SelectQueryImpl(Table.getTable("ReportScheduler"));
            delegationCheckQuery.addJoin(new Join("ReportScheduler","ReportSchedulerMapping",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},Join.LEFT_JOIN));
         
            Criteria delegationCriteria = new Criteria(Column.getColumn("ReportScheduler","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);

            delegationCheckQuery.addSelectColumn(Column.getColumn("ReportScheduler", "*"));
            delegationCheckQuery.addSelectColumn(Column.getColumn("ReportSchedulerMapping", "*"));
            delegationCheckQuery.setCriteria(delegationCriteria);
            DataObject delegationDataObject = CommonUtil.getPersistenceLite().get(delegationCheckQuery);
            // contains uses equals, so delegatedOrgs must hold Long values; an Integer 5 never
            // matches a Long 5. If no row matches the schedule id, both loops pass.
            for (Iterator iterator = delegationDataObject.getRows("ReportScheduler"); iterator.hasNext();) 
            {
                Row r = (Row) iterator.next();
                Long orgId = (Long) r.get("ORG_ID");
                if(!delegatedOrgs.contains(orgId)){
                    return false;
                }
            }	
            // Every mapped report must be delegated, and one missing REPORT_ID is enough to refuse
            // the copy. The same Long rule holds for delegatedReports.
            for (Iterator iterator = delegationDataObject.getRows("ReportSchedulerMapping"); iterator.hasNext();) 
            {
                Row r = (Row) iterator.next();
                Long reportId = (Long) r.get("REPORT_ID");
                if(!delegatedReports.contains(reportId)){
                    return false; 
                }
            }
           
            // Stays null when no credential is available. The copied mapping rows then get a null
            // SCHEDULE_OWNER.
            String scheduleOwner = null;
            final DataObject copyTask = CommonUtil.getPersistence().constructDataObject();
            final Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
            final String taskName = "ReportScheduling";
            final Criteria c = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
            // Only the source description is taken from this lookup. The name comes from the
            // scheduleName argument.
            DataObject scheduleTask = DataAccess.get("Schedule", c);
            Row row = scheduleTask.getRow("Schedule");
            // The new Schedule row is built fresh. The copy loop reads its SCHEDULE_ID and writes
            // it into every copied row, so they all belong to the copy.
            final Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME",scheduleName);
            scheduleRow.set("DESCRIPTION",row.get("DESCRIPTION"));
            copyTask.addRow(scheduleRow);
            Credential credential = AuthUtil.getUserCredential();         
            if(credential != null){
                scheduleOwner = credential.getLoginName();
            }
            // Optional tables are left-joined. Scheduled_Task and Task_Input are inner-joined, so
            // the source schedule must have rows in both for orig to hold anything to copy.
            final SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule"));
            query.addJoin(new Join("Schedule", "ReportSchedulerMapping",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Schedule", "ReportSchedulerInput",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Schedule", "ReportSchedMultiInput",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Schedule", "ReportScheduler",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Schedule", "Calendar",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("Schedule", "Scheduled_Task",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
            query.addJoin(new Join("Schedule", "Task_Input",new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Schedule", "*"));
            query.addSelectColumn(Column.getColumn("ReportSchedulerMapping", "*"));
            query.addSelectColumn(Column.getColumn("ReportSchedulerInput", "*"));
            query.addSelectColumn(Column.getColumn("ReportSchedMultiInput", "*"));
            query.addSelectColumn(Column.getColumn("ReportScheduler", "*"));
            query.addSelectColumn(Column.getColumn("Calendar", "*"));
            query.addSelectColumn(Column.getColumn("Scheduled_Task", "*"));
            query.addSelectColumn(Column.getColumn("Task_Input", "*"));
            query.setCriteria(c);
            final DataObject orig = CommonUtil.getPersistenceLite().get(query);
            // Schedule and Task_Input are not in this list. The Schedule row is already built
            // above, and a new Task_Input is created below for scheduleTask.
            final String[] tableName = { "Scheduled_Task", "Calendar", "ReportScheduler", "ReportSchedulerMapping","ReportSchedMultiInput","ReportSchedulerInput" };
            for(String table : tableName){
                 for (Iterator it = orig.getRows(table); it.hasNext();) {
                     Row r = (Row) it.next();
                     Row newRow = new Row(table);
                     // A column in the source row's primary key is left unset in the new row,
                     // except SCHEDULE_ID, which always takes the copy's id. All other columns
                     // keep their source values.
                     List<String> pkColumns = r.getPKColumns();
                     for (String colName : r.getColumns()) {
                         if (colName.equalsIgnoreCase("SCHEDULE_ID")) {
                             newRow.set(colName, scheduleRow.get("SCHEDULE_ID"));
                         
                         } else if (!pkColumns.contains(colName)) {
                             newRow.set(colName, r.get(colName));
                         }
                         // For Scheduled_Task, TASK_ID is copied from the source whatever the key
                         // check decided, so the copy runs the same task.
                         if (table.equalsIgnoreCase("Scheduled_Task")) {
                             newRow.set("TASK_ID", r.get("TASK_ID"));
                         }
                         // The copy's mapping rows belong to the user making the copy, not to the
                         // source owner.
                         if (table.equalsIgnoreCase("ReportSchedulerMapping")){
                             newRow.set("SCHEDULE_OWNER", scheduleOwner);
                         }
                     }
                     copyTask.addRow(newRow);
                 }
             }
            // As in createSchedule, the copy is persisted first and then scheduled under the new
            // name with a Task_Input bound to the reporting pool.
            final DataObject taskInputDO =  CommonUtil.getPersistence().constructDataObject();
            final Row taskInputRow = new Row("Task_Input");
            taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("ReportsSchedulingThreadPool"));
            taskInputDO.addRow(taskInputRow);
            CommonUtil.getPersistence().add(copyTask);
            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
            DBUtil.fillGeneratedValues(scheduleRow);
        }
        catch(final Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
    	
	/**
	 * The owner may be null; the single-report createSchedule passes null.
	 */
	private Row populateReportSchedulerMapping(final Object scheduleId, final Long reportId,final String userName)  
		throws Exception{
			final Row ReportSchedulerMapping = new Row("ReportSchedulerMapping");
			   ReportSchedulerMapping.set("SCHEDULE_ID", scheduleId);
			   ReportSchedulerMapping.set("REPORT_ID",reportId);
			   ReportSchedulerMapping.set("SCHEDULE_OWNER",userName);
			   return ReportSchedulerMapping;
		}
	
    /**
     * Only SCHEDULE_NAME and DESCRIPTION are set. updateScheduleRowValues reuses the same helper,
     * so create and update write these columns the same way.
     */
    public Row populateScheduleValues(final String scheduleName, final String scheduleDescription) throws Exception {
    	final Row scheduleRow = new Row("Schedule");
        scheduleRowInput(scheduleName, scheduleDescription, scheduleRow);
        return scheduleRow;
    }
    
    /**
     * TASK_ID comes from the first TaskEngine_Task row whose TASK_NAME equals taskName, so that
     * task must already be defined. The other columns are the same for every report schedule:
     * AUDIT_FLAG, SKIP_MISSED_SCHEDULE and REMOVE_ON_EXPIRY true, TRANSACTION_TIME -1 and
     * RETRY_HANDLER null.
     */
    public Row populateScheduledTaskValues(final Object scheduleId, final String taskName) throws DataAccessException {
    	final Persistence persistence = CommonUtil.getPersistence();
    	final DataObject taskEngineDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL));
    	final Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");
    	final Row scheduledTaskRow = new Row("Scheduled_Task");
    	scheduledTaskRow.set("SCHEDULE_ID", scheduleId);
    	scheduledTaskRow.set("TASK_ID", taskengineRow.get("TASK_ID"));
    	scheduledTaskRow.set("AUDIT_FLAG", new Boolean(true));
    	scheduledTaskRow.set("TRANSACTION_TIME", new Integer(-1));
    	scheduledTaskRow.set("SKIP_MISSED_SCHEDULE", new Boolean(true));
    	scheduledTaskRow.set("REMOVE_ON_EXPIRY", new Boolean(true));
    	scheduledTaskRow.set("RETRY_HANDLER", null);
    	return scheduledTaskRow;
    }
    
    /**
     * Creates the Calendar row and fills it through calendarRowInput, which
     * updateCalendarTableValues also applies to the stored row.
     */
    public Row populateCalendarTableValues(final Object scheduleId, final Hashtable executionTimeInput) throws Exception {
    	final Row calendarRow = new Row("Calendar");
    	calendarRowInput(scheduleId, executionTimeInput, calendarRow);
    	return calendarRow;
    }
    
    /**
     * Creates the ReportScheduler row and fills it through reportSchedulerInputRow, which
     * updateReportSchedulerInputs also applies to the stored row.
     */
    public Row populateReportSchedulerInputs(final Object scheduleId, final Hashtable reportSchedulerInputs) throws Exception {
    	final Row reportSchedulerRow = new Row("ReportScheduler");
    	reportSchedulerInputRow(scheduleId, reportSchedulerInputs, reportSchedulerRow);
    	return reportSchedulerRow;
    }
    
    public void populateReportSchedulerInputValues(final Object scheduleId, final Hashtable reportSchedulerInputElements, final List<Map<String, Object>> filterList, final DataObject reportSchedulerInputDataObject, Long reportId) throws Exception 
    {
    	// Turns a flat key/value table into one ReportSchedulerInput row per key, plus
    	// ReportSchedMultiInput rows for multi-valued keys. The rows are added to the given
    	// DataObject but not persisted. filterPropList holds prefixes that mark FILTER rows, and
    	// periodPropList holds exact names that mark INPUTPERIOD rows.
    	final List<String> filterPropList = new ArrayList<String>();
    	final List<String> periodPropList = new ArrayList<String>();
    	// mailboxId keeps this default only when no mailboxId key exists. flag is then false, so
    	// the Mailbox query never runs with the default.
    	String [] mailboxId = {""};
    	boolean flag = false;
    	filterPropList.add("filterInputValue");filterPropList.add("relOperator");filterPropList.add("filterName");filterPropList.add("isInheritChild");
    	periodPropList.add("reportPeriod");periodPropList.add("reportingPeriod");periodPropList.add("reportDate");periodPropList.add("reportFrom");periodPropList.add("reportTo");
        // Rows follow Hashtable key order, which is not defined. mailboxId is read first, so
        // the objectName handling below does not depend on it.
        final Set inputs = reportSchedulerInputElements.keySet();
        for (final Object input : inputs) {
        	if (((String) input).equalsIgnoreCase("mailboxId"))
        	{
        		// The value must be a comma-separated String. "11,12" becomes ["11","12"], which
        		// later feeds the IN criteria of the Mailbox query.
        		mailboxId = ((String) reportSchedulerInputElements.get(input)).split(",");
        		flag = true;
        	}
        }
        final Iterator itr = inputs.iterator();
        while (itr.hasNext()) {
            final String key = (String) itr.next();
            // Every key yields exactly one ReportSchedulerInput row, whichever branch is taken
            // below.
            final Row reportSchedulerInputRow = new Row("ReportSchedulerInput");
            reportSchedulerInputRow.set("SCHEDULE_ID",scheduleId);
            reportSchedulerInputRow.set("REPORT_ID",reportId);
            reportSchedulerInputRow.set("PARAM_NAME", key);
            // Keys in this list, matched case-insensitively (so "userId" counts), are
            // multi-valued. The parent row stores the marker MULTIPLE_VALUES, and each actual
            // value goes into its own ReportSchedMultiInput row with the same SCHEDULE_ID,
            // REPORT_ID and PARAM_NAME.
            if (key.equalsIgnoreCase("UserId") || key.equalsIgnoreCase("objectName") || key.equalsIgnoreCase("mailboxId") || key.equalsIgnoreCase("userName")||key.equalsIgnoreCase("departmentId")) {
            	reportSchedulerInputRow.set("IS_MULTI_VALUE",true);
            	reportSchedulerInputRow.set("PARAM_VALUE", "MULTIPLE_VALUES");
            	// Must be a String; any other type fails the cast.
            	final String multielement = (String)reportSchedulerInputElements.get(key);
            	String[] temp = null;
            	if(key.equalsIgnoreCase("mailboxId"))
            	{
            		mailboxId = multielement.split(",");
            		flag = true;
            	}
            	// The alias lookup runs whenever a mailboxId key is present. Otherwise objectName
            	// takes the comma split below and its raw text is stored. flag is reset after use.
            	if(key.equalsIgnoreCase("objectName") && flag )
            	{
            		// objectName's own text is not stored. Its values become the alias names of
            		// the Mailbox rows whose MAILBOX_ID is in the mailboxId list, one row each.
            		// With mailboxId "11,12" and only 11 present in Mailbox, one row holding 11's
            		// alias is written.
            		SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
            		query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            		query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            		Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.IN);
            		query.setCriteria(criteria);
        			final Persistence persistence = CommonUtil.getPersistence();
                    final DataObject multiElement = persistence.get(query);
                    final Iterator<Row> multiElementIterator = multiElement.getRows("Mailbox");
                    Row row1 = new Row();
                    ArrayList<String> MailboxName = new ArrayList<>();
                    while (multiElementIterator.hasNext()) 
                    {
                        row1 =  multiElementIterator.next();
                        MailboxName.add((String)row1.get("MAILBOX_ALIAS_NAME"));
                      
                    }
                    for(int i = 0; i < MailboxName.size(); i++)
                    {
                    	final Row r = new Row("ReportSchedMultiInput");
                    	r.set("SCHEDULE_ID", scheduleId);
                    	r.set("REPORT_ID",reportId);
                        r.set("PARAM_NAME", key);
                        r.set("PARAM_VALUE", MailboxName.get(i));
                        reportSchedulerInputDataObject.addRow(r);
                    }
                    MailboxName.clear();
                    flag = false;
            	}
            	else
            	{
            		 // This is a plain comma split, and Java drops trailing empty pieces. "a,b,"
            		 // gives two rows, "a,,b" gives three with an empty middle value, and "" gives
            		 // one row holding an empty value.
            		 temp = multielement.split(",");
            	 for (int i = 0; i < temp.length; ++i) {
                     final Row r = new Row("ReportSchedMultiInput");
                     r.set("SCHEDULE_ID", scheduleId);
                     r.set("REPORT_ID",reportId);
                     r.set("PARAM_NAME", key);
                     r.set("PARAM_VALUE", temp[i]);
                     reportSchedulerInputDataObject.addRow(r);
                 }
            	}
            
                
            }
            else {
                // Single-valued keys keep the raw value. For filterInputValue keys the value may
                // be replaced below by a readable form.
                reportSchedulerInputRow.set("PARAM_VALUE", reportSchedulerInputElements.get(key));
            }
            // The type is decided in two steps. Exact period names give INPUTPERIOD and every
            // other key gives INPUT_ELEMENT; then any key starting with a filter prefix is
            // switched to FILTER. So reportFrom gives INPUTPERIOD and relOperator_1 gives FILTER.
            if (periodPropList.contains(key)) {
                reportSchedulerInputRow.set("PARAM_TYPE", "INPUTPERIOD");
            }
            else {
                reportSchedulerInputRow.set("PARAM_TYPE", "INPUT_ELEMENT");
            }
            for (final Object object : filterPropList) {
                if (key.startsWith((String)object)) {
                    reportSchedulerInputRow.set("PARAM_TYPE", "FILTER");
                    if (key.startsWith("filterInputValue")) {
                        // The index is the text after the first underscore, so filterInputValue_2
                        // gives "2". A filterName_2 entry must therefore exist, because its value
                        // is dereferenced in the name comparison.
                        final int startIndex = key.indexOf("_");
                        final String idxString = key.substring(startIndex + 1);
                        // filterList entries are matched by filterName, case-insensitively. A name
                        // with no match leaves the raw PARAM_VALUE in place.
                        Iterator itr1 = filterList.iterator();
                        final String selectedFilterName =(String) reportSchedulerInputElements.get("filterName_"+idxString);
                        while (itr1.hasNext()) {
                             final Map<String, Object> filter = (Map<String, Object>) itr1.next();
                            final String filterName = (String) filter.get("filterName");
                            if (selectedFilterName.equalsIgnoreCase(filterName)) {
                                final List<Map<String, Object>> filterValues = (List<Map<String, Object>>) filter.get("filterValues");
                                final String keyValue = (String)reportSchedulerInputElements.get(key);
                                // The stored value is JSON whose keys are the selected ids, and an
                                // empty string counts as no selection. A key "0" or an empty value
                                // stores "All".
                                final JSONObject json = keyValue.equals("") ? new JSONObject() : new JSONObject(keyValue);
                                if(json.has("0") || keyValue.equals("")){
                                    reportSchedulerInputRow.set("PARAM_VALUE", "All");
                                }else{
                                    // Otherwise the selected ids are joined with commas in the
                                    // JSONObject's key order. For OrganizationalUnits and Mailbox
                                    // filters the ids themselves are stored. For other filters
                                    // each id is replaced by the "name" of the filterValues entry
                                    // whose "id" text equals it, so ids 3 and 5 with names A and B
                                    // give "A,B".
                                    String paramValue = "";
                                    final Iterator keyItr = json.keys();
                                    while (keyItr.hasNext()) {
                                        final String values = (String)keyItr.next();
                                        if (!paramValue.equalsIgnoreCase("")) {
                                            paramValue += ",";
                                        }
                                        if (filterName.equalsIgnoreCase("OrganizationalUnits")||filterName.equalsIgnoreCase("Mailbox")) {
                                            paramValue += values;
                                        }
                                        final Iterator itr2= filterValues.iterator();
                                        while (itr2.hasNext()) {
                                            final Map<String, Object> value = (Map<String, Object>) itr2.next();
                                            final String paramId = value.get("id").toString();
                                            if (paramId.equalsIgnoreCase(values) & !(filterName.equalsIgnoreCase("OrganizationalUnits")||filterName.equalsIgnoreCase("Mailbox"))) {
                                                paramValue += (String)value.get("name");
                                            }
                                        }
                                    }
                                    reportSchedulerInputRow.set("PARAM_VALUE",paramValue);
                                }
                            }
                        }
                    }
                }
            }
            // Added last, so the PARAM_VALUE and PARAM_TYPE set above are what gets stored.
            reportSchedulerInputDataObject.addRow(reportSchedulerInputRow);
        }
    }
    
    public void updateSchedule(final Long scheduleId, final String scheduleName, final String scheduleDescription, final Hashtable executionTimeInput, final Hashtable reportSchedulerInputs, final Hashtable reportSchedulerInputElements, final List<Map<String, Object>> filterList) throws Exception {
        final Persistence persistence = CommonUtil.getPersistence();
        // Loads the schedule's related rows through the ScheduleReports_pers personality. Every
        // change below is applied to this one DataObject and written with a single
        // persistence.update.
        final DataObject data = persistence.getForPersonality("ScheduleReports_pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL, false));
        this.updateScheduleRowValues(scheduleName, scheduleDescription, data);
        this.updateCalendarTableValues(data,scheduleId, executionTimeInput);
        // The ReportScheduler row is read by its own query, refilled and handed to data.updateRow.
        final Row reportSchedulerInputRow = this.updateReportSchedulerInputs(scheduleId, reportSchedulerInputs);
        data.updateRow(reportSchedulerInputRow);
        // Old input rows are deleted and rebuilt from reportSchedulerInputElements with a null
        // REPORT_ID. This variant leaves mapping rows untouched.
        this.updateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements, filterList, data);
        persistence.update(data);
        // SCHEDULE_TIME is computed after data is written, from data with its rewritten Calendar
        // row. The Timestamp constructor treats the long result as epoch milliseconds.
        final DataObject taskInputDO = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        final Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
        taskInputRow.set("SCHEDULE_TIME", new Timestamp(ScheduleUtil.calculateNextScheduleTime(data, new Long(-1L), true)));
        taskInputDO.updateRow(taskInputRow);
        // Task_Input is updated with a separate call, so this change is not part of the earlier
        // update of data.
        persistence.update(taskInputDO);
    }
    
    public void updateSchedule(final Long scheduleId, final String scheduleName, final String scheduleDescription,
				final Hashtable executionTimeInput, final Hashtable reportSchedulerInputs, final JSONObject filterInput,
				final JSONArray reportIds, final JSONObject inputValue,final String accountId,final Long organizationId,final String userName)
					throws Exception
	{
		// Multi-report update. All mapping and input rows of the schedule are deleted, and each
		// report in reportIds then gets a new mapping row and its input rows. They are built as in
		// the multi-report createSchedule, but with no running-report check and no copying from an
		// old schedule.
		final Persistence persistence = CommonUtil.getPersistence();
		final DataObject data = persistence.getForPersonality("ScheduleReports_pers",
				new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL, false));
		this.updateScheduleRowValues(scheduleName, scheduleDescription, data);
		this.updateCalendarTableValues(data, scheduleId, executionTimeInput);
		final Row reportSchedulerInputRow = this.updateReportSchedulerInputs(scheduleId, reportSchedulerInputs);
		data.updateRow(reportSchedulerInputRow);
		// Clears ReportSchedulerInput, ReportSchedMultiInput and ReportSchedulerMapping rows
		// first, so a report missing from reportIds loses its mapping.
		this.updateReportSchedulerInputValues(scheduleId, data);
		for(int i =0; i < reportIds.length(); i++)
		{
			
			Hashtable reportSchedulerInputElements = new Hashtable();
			final Long reportId = reportIds.getLong(i);
			final DataObject filterDataObject = ReportAPI.getFilterDao(Long.parseLong(reportId.toString()));
			final List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(filterDataObject, organizationId.toString(), accountId, true);
			final JSONArray filterInputs =  filterInput.getJSONArray(reportId.toString());
			// Unlike the create path, the values must already be a JSONObject. getJSONObject
			// throws JSONException for a string or a missing key.
			final JSONObject inputValues = inputValue.getJSONObject(reportId.toString());
			// Each new mapping row's owner is userName, replacing the owner of the deleted rows.
			final Row reportSchedulerMappingRow = this.populateReportSchedulerMapping(scheduleId, reportId,userName);
			data.addRow(reportSchedulerMappingRow);
			for (int j = 0; j < filterInputs.length(); j++)
			{
				JSONObject filter = filterInputs.getJSONObject(j);
				Iterator itr = filter.keys();
				while(itr.hasNext())
				{  String filterKey = (String) itr.next();
					Object filterVal = filter.get(filterKey);
					reportSchedulerInputElements.put(filterKey + "_" + j,(String) filterVal);
				}
			}
			 Iterator itr = inputValues.keys();
			 while(itr.hasNext())
			 {
				 String key = (String) itr.next();
				 Object value = inputValues.get(key);
				 if(value != null && key != null){
					if(reportSchedulerInputElements.get(key) == null){
						reportSchedulerInputElements.put(key, value.toString());
					}
				 }
				 				
			 }
			if(inputValues.has("businessHours")&&  inputValues.get("businessHours") != null) {
				Long userId =AuthUtil.getUserCredential().getUserId();
				reportSchedulerInputElements.put("userId",userId.toString());
			}
			this.populateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements, filterList, data, reportId);
		}
		
		// The deletions and new rows reach the database in this one update. Task_Input's time is
		// then recomputed as in the other updateSchedule.
		persistence.update(data);
		final DataObject taskInputDO = persistence.get("Task_Input",
				new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		final Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
		taskInputRow.set("SCHEDULE_TIME",
				new Timestamp(ScheduleUtil.calculateNextScheduleTime(data, new Long(-1L), true)));
		taskInputDO.updateRow(taskInputRow);
		persistence.update(taskInputDO);

	}
    
    /**
     * getRow takes the first Schedule row in data. The caller's SCHEDULE_ID criteria limits data
     * to the schedule being edited.
     */
    private void updateScheduleRowValues(final String scheduleName, final String scheduleDescription, final DataObject data) throws DataAccessException {
    	final Row scheduleRow = data.getRow("Schedule");
    	scheduleRowInput(scheduleName, scheduleDescription, scheduleRow);
    	data.updateRow(scheduleRow);
    }
    
    /**
     * Refills the stored Calendar row in place through calendarRowInput. Columns that
     * calendarRowInput does not set keep their stored values.
     */
    public void updateCalendarTableValues(final DataObject data, final Long scheduleId, final Hashtable executionTimeInput) throws Exception {
    	final Row calendarRow = data.getRow("Calendar");
    	calendarRowInput(scheduleId, executionTimeInput, calendarRow);
    	data.updateRow(calendarRow);
    }
    
    public void updateReportSchedulerInputValues(final Long scheduleId, final Hashtable reportSchedulerInputElements, final List<Map<String, Object>> filterList, final DataObject data) throws Exception {
        // Both input tables are emptied for the schedule before rebuilding. REPORT_ID is passed as
        // null, so the rebuilt rows are not tied to a report.
        data.deleteRows("ReportSchedulerInput", new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        data.deleteRows("ReportSchedMultiInput", new Criteria(Column.getColumn("ReportSchedMultiInput", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        this.populateReportSchedulerInputValues(scheduleId, reportSchedulerInputElements, filterList, data,null);
    }
    
	public void updateReportSchedulerInputValues(final Long scheduleId, final DataObject data) throws Exception
	{
		data.deleteRows("ReportSchedulerInput",
				new Criteria(Column.getColumn("ReportSchedulerInput", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		data.deleteRows("ReportSchedMultiInput",
				new Criteria(Column.getColumn("ReportSchedMultiInput", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		// Mapping rows are deleted too, so callers must add a fresh mapping row per report, as the
		// multi-report updateSchedule does.
		data.deleteRows("ReportSchedulerMapping",
				new Criteria(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));	
	}

    public Row updateReportSchedulerInputs(final Long scheduleId, final Hashtable reportSchedulerInputs) throws Exception {
        final Persistence persistence = CommonUtil.getPersistence();
        // Reads the stored ReportScheduler row. Because that same row is refilled, columns
        // reportSchedulerInputRow leaves unset keep their old values. Examples are the mail fields
        // when emailNotification is false, or O365_ACCOUNT_ID when the new value is zero.
        final DataObject reportSchedulerDataObject = persistence.get("ReportScheduler", new Criteria(Column.getColumn("ReportScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        final Row reportSchedulerRow = reportSchedulerDataObject.getRow("ReportScheduler");
        reportSchedulerInputRow(scheduleId, reportSchedulerInputs, reportSchedulerRow);
        return reportSchedulerRow;
    }
    
    private void scheduleRowInput(final String scheduleName, final String scheduleDescription, final Row scheduleRow) {
        scheduleRow.set("SCHEDULE_NAME", scheduleName);
        scheduleRow.set("DESCRIPTION", scheduleDescription);
    }
    
    public Row calendarRowInput(final Object scheduleId, final Hashtable executionTimeInput, final Row calendarRow) {
        // All times are stored as seconds from midnight in TIME_OF_DAY, hence the fixed unit.
        calendarRow.set("SCHEDULE_ID", scheduleId);
        calendarRow.set("UNIT_OF_TIME", "seconds");
        // scheduleFrequency must be present, and it is compared case-insensitively. A value other
        // than Daily, weekly, monthly or OnlyOnce sets none of the day columns but still sets
        // TIME_OF_DAY.
        final String scheduleType = (String)executionTimeInput.get("scheduleFrequency");
        if (scheduleType.equalsIgnoreCase("Daily")) {
            calendarRow.set("DATE_OF_MONTH", new Integer(-1));
            calendarRow.set("MONTH_OF_YEAR", new Integer(-1));
            calendarRow.set("YEAR_OF_DECADE", new Integer(-1));
            calendarRow.set("REPEAT_FREQUENCY", "Daily");
            calendarRow.set("DAY_OF_WEEK", new Integer(-1));
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
        else if (scheduleType.equalsIgnoreCase("weekly")) {
            // weekDay is read through toString, so an Integer or a numeric String both work. Only
            // DAY_OF_WEEK carries it.
            final Integer weekDay = Integer.parseInt(executionTimeInput.get("weekDay").toString());
            calendarRow.set("DATE_OF_MONTH", new Integer(-1));
            calendarRow.set("MONTH_OF_YEAR", new Integer(-1));
            calendarRow.set("YEAR_OF_DECADE", new Integer(-1));
            calendarRow.set("REPEAT_FREQUENCY", "Weekly");
            calendarRow.set("DAY_OF_WEEK", weekDay);
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
        else if (scheduleType.equalsIgnoreCase("monthly")) {
            // monthDay becomes DATE_OF_MONTH and is read the same way as weekDay.
            final Integer dateOfMonth = Integer.parseInt(executionTimeInput.get("monthDay").toString());
            calendarRow.set("DATE_OF_MONTH", dateOfMonth);
            calendarRow.set("MONTH_OF_YEAR", new Integer(-1));
            calendarRow.set("YEAR_OF_DECADE", new Integer(-1));
            calendarRow.set("REPEAT_FREQUENCY", "Monthly");
            calendarRow.set("DAY_OF_WEEK", new Integer(-1));
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
        else if (scheduleType.equalsIgnoreCase("OnlyOnce")) {
            // The one-time date fields must be Strings. The month is stored one lower than given,
            // so monthOfYear "3" is stored as 2, while day and year are stored as given.
            final String scheduleDateOfMonth = (String)executionTimeInput.get("dateOfMonth");
            final String scheduleMonthOfYear = (String)executionTimeInput.get("monthOfYear");
            final String scheduleYearOfDecade = (String)executionTimeInput.get("yearOfDecade");
            calendarRow.set("DATE_OF_MONTH", new Integer(new Integer(scheduleDateOfMonth)));
            calendarRow.set("MONTH_OF_YEAR", new Integer(new Integer(scheduleMonthOfYear) - 1));
            calendarRow.set("YEAR_OF_DECADE", new Integer(new Integer(scheduleYearOfDecade)));
            calendarRow.set("REPEAT_FREQUENCY", "None");
            calendarRow.set("DAY_OF_WEEK", new Integer(-1));
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
        // hours and minutes are required numeric Strings, and seconds is optional. For 14, 30 and
        // 15 the result is 14*3600 + 30*60 + 15 = 52215; without seconds, 14 and 30 give 52200.
        final String scheduleHours = (String)executionTimeInput.get("hours");
        final String scheduleMinutes = (String)executionTimeInput.get("minutes");
        Long scheduleTime = null;
        if (executionTimeInput.get("seconds") != null) {
            final String seconds = (String)executionTimeInput.get("seconds");
            scheduleTime = new Long(new Integer(scheduleHours) * 60 * 60 + new Integer(scheduleMinutes) * 60 + new Integer(seconds));
        }
        else {
            scheduleTime = new Long(new Integer(scheduleHours) * 60 * 60 + new Integer(scheduleMinutes) * 60);
        }
        calendarRow.set("TIME_OF_DAY", scheduleTime);
        return calendarRow;
    }
    
    public void reportSchedulerInputRow(final Object scheduleId, final Hashtable reportSchedulerInputs, final Row reportSchedulerRow) throws Exception {
    	 // reportId and orgId must be Long values if present; a null is stored as null.
    	 final Long reportId = (Long)reportSchedulerInputs.get("reportId");
         final Long orgId = (Long)reportSchedulerInputs.get("orgId");
         reportSchedulerRow.set("SCHEDULE_ID", scheduleId);
         reportSchedulerRow.set("REPORT_ID", reportId);
         reportSchedulerRow.set("ORG_ID", orgId);
         // Zero means "not given" for both optional ids. O365AccountId arrives as a String and is
         // parsed, owner arrives as a Long, and a zero value leaves its column untouched. So "0"
         // for O365AccountId writes nothing.
         Long O365AccountId = 0L;
         Long OwnerId = 0L;
         if(reportSchedulerInputs.get("O365AccountId") !=null) {
        	 O365AccountId=Long.parseLong((String) reportSchedulerInputs.get("O365AccountId"));
         }
         if(reportSchedulerInputs.get("owner") !=null)
         {
        	 OwnerId = (Long)reportSchedulerInputs.get("owner");
         }
         if(O365AccountId !=0)
         {
        	reportSchedulerRow.set("O365_ACCOUNT_ID",O365AccountId); 
         }
         if(OwnerId !=0)	{reportSchedulerRow.set("OWNER", OwnerId); }
         // REPORTING_PERIOD is taken from this table's scheduleFrequency, not from the
         // execution-time input.
         reportSchedulerRow.set("REPORT_TYPE", (String)reportSchedulerInputs.get("reportType"));
         reportSchedulerRow.set("REPORTING_PERIOD", (String)reportSchedulerInputs.get("scheduleFrequency"));
         reportSchedulerRow.set("FILE_FORMAT", (String)reportSchedulerInputs.get("reportFormat"));
         reportSchedulerRow.set("FILE_STORAGE_PATH", (String)reportSchedulerInputs.get("storagePath"));
         // emailNotification must be present, because a null is unboxed in the if and throws
         // NullPointerException. Mail columns are written only when it is true.
         final Boolean emailNotification = (Boolean)reportSchedulerInputs.get("emailNotification");
         if (emailNotification) {
             reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", true);
             reportSchedulerRow.set("TO_MAIL_ADDRESS", (String)reportSchedulerInputs.get("toAddress"));
             reportSchedulerRow.set("MAIL_SUBJECT", (String)reportSchedulerInputs.get("mailSubject"));
             reportSchedulerRow.set("MAIL_CONTENT", (String)reportSchedulerInputs.get("mailContent"));
             reportSchedulerRow.set("SENDING_OPTIONS", (String)reportSchedulerInputs.get("sendingOptions"));
             reportSchedulerRow.set("IS_ZIP_FILE", (Boolean)reportSchedulerInputs.get("isZipFile"));
         }
         else {
             reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", false);
         }
    }
    
    public Long createScheduleEmber(final Long organizationId, final String scheduleName, final String scheduleDescription, final JSONObject executionTimeInput, final JSONObject reportSchedulerInputs, final JSONObject reportSchedulerInputElements, final JSONArray filterList) throws Exception {
        // Ember variant of the single-report create, taking JSON inputs. It writes no
        // ReportSchedulerMapping row and does no monitorId audit, and its input rows carry no
        // REPORT_ID.
        final Persistence persistence = CommonUtil.getPersistence();
        final DataObject data = persistence.constructDataObject();
        final Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
        final String taskName = new String("ReportScheduling");
        final Row reportScheduleRow = this.populateScheduleValues(scheduleName,scheduleDescription);
        data.addRow(reportScheduleRow);
        final Object scheduleId = reportScheduleRow.get("SCHEDULE_ID");
        final Row scheduledTaskRow = this.populateScheduledTaskValues(scheduleId,taskName);
        data.addRow(scheduledTaskRow);
        // Calendar values come from JSON, where weekly and monthly schedules both read
        // selectedDay.
        final Row calendarRow = this.populateCalendarTableValuesEmber(scheduleId,executionTimeInput);
        data.addRow(calendarRow);
        final Row reportSchedulerInputRow =this.populateReportSchedulerInputsEmber(scheduleId,reportSchedulerInputs);
        data.addRow(reportSchedulerInputRow);
        this.populateReportSchedulerInputValuesEmber(scheduleId, reportSchedulerInputElements,filterList, data);
        final DataObject taskInputDO = persistence.constructDataObject();
        final Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ReportsSchedulingThreadPool"));
        taskInputDO.addRow(taskInputRow);
        persistence.add(data);
        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        DBUtil.fillGeneratedValues(reportScheduleRow);
        return (Long) reportScheduleRow.get("SCHEDULE_ID");
    }
    
    
    public void populateReportSchedulerInputValuesEmber(final Object scheduleId, final JSONObject reportSchedulerInputElements, final JSONArray filterList, final DataObject reportSchedulerInputDataObject) throws Exception {
    	// Writes the same row layout as populateReportSchedulerInputValues, read from a
    	// JSONObject, with three differences. Rows get no REPORT_ID. A filterInputValue must
    	// itself be a JSONObject, with no empty-string case. Selected ids are matched to the
    	// "value" field of filterValues for every filter, including Mailbox and
    	// OrganizationalUnits.
    	final List<String> filterPropList = new ArrayList<String>();
    	final List<String> periodPropList = new ArrayList<String>();
    	String [] mailboxId = {""};
    	boolean flag = false;
    	filterPropList.add("filterInputValue");filterPropList.add("relOperator");filterPropList.add("filterName");filterPropList.add("isInheritChild");
    	periodPropList.add("reportPeriod");periodPropList.add("reportingPeriod");periodPropList.add("reportDate");periodPropList.add("reportFrom");periodPropList.add("reportTo");
        // Scans for mailboxId first, so objectName can be resolved to alias names whatever order
        // keys() returns.
        for (final Object input : reportSchedulerInputElements.keySet()) {
        	if (((String) input).equalsIgnoreCase("mailboxId"))
        	{
        		mailboxId = ((String) reportSchedulerInputElements.get((String) input)).split(",");
        		flag = true;
        	}
        }
        final Iterator itr = reportSchedulerInputElements.keys();
        while (itr.hasNext()) 
        {
            final String key = (String) itr.next();
            final Row reportSchedulerInputRow = new Row("ReportSchedulerInput");
            reportSchedulerInputRow.set("SCHEDULE_ID",scheduleId);
            reportSchedulerInputRow.set("PARAM_NAME", key);
            if (key.equalsIgnoreCase("UserId") || key.equalsIgnoreCase("objectName") || key.equalsIgnoreCase("mailboxId") || key.equalsIgnoreCase("userName")||key.equalsIgnoreCase("departmentId"))
            {
            	reportSchedulerInputRow.set("IS_MULTI_VALUE",true);
            	reportSchedulerInputRow.set("PARAM_VALUE", "MULTIPLE_VALUES");
            	// Multi-value entries must be JSON strings; a number or an array fails the cast.
            	final String multielement = (String)reportSchedulerInputElements.get(key);
            	String[] temp = null;
            	if(key.equalsIgnoreCase("mailboxId"))
            	{
            		mailboxId = multielement.split(",");
            		flag = true;
            	}
            	if(key.equalsIgnoreCase("objectName") && flag )
            	{
            		SelectQuery query = new SelectQueryImpl(Table.getTable("Mailbox"));
            		query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
            		query.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            		Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.IN);
            		query.setCriteria(criteria);
        			final Persistence persistence = CommonUtil.getPersistence();
                    final DataObject multiElement = persistence.get(query);
                    final Iterator<Row> multiElementIterator = multiElement.getRows("Mailbox");
                    Row row1 = new Row();
                    ArrayList<String> MailboxName = new ArrayList<>();
                    while (multiElementIterator.hasNext()) 
                    {
                        row1 =  multiElementIterator.next();
                        MailboxName.add((String)row1.get("MAILBOX_ALIAS_NAME"));
                      
                    }
                    for(int i = 0; i < MailboxName.size(); i++)
                    {
                    	final Row r = new Row("ReportSchedMultiInput");
                    	r.set("SCHEDULE_ID", scheduleId);
                        r.set("PARAM_NAME", key);
                        r.set("PARAM_VALUE", MailboxName.get(i));
                        reportSchedulerInputDataObject.addRow(r);
                    }
                    MailboxName.clear();
                    flag = false;
            	}
            	else
            	{
            		 temp = multielement.split(",");
            	 for (int i = 0; i < temp.length; ++i) {
                     final Row r = new Row("ReportSchedMultiInput");
                     r.set("SCHEDULE_ID", scheduleId);
                     r.set("PARAM_NAME", key);
                     r.set("PARAM_VALUE", temp[i]);
                     reportSchedulerInputDataObject.addRow(r);
                 }
            	}
            }
            else 
            {
                // The JSON value object is stored as given, without conversion to text.
                reportSchedulerInputRow.set("PARAM_VALUE", reportSchedulerInputElements.get(key));
            }
            if (periodPropList.contains(key)) {
                reportSchedulerInputRow.set("PARAM_TYPE", "INPUTPERIOD");
            }
            else {
                reportSchedulerInputRow.set("PARAM_TYPE", "INPUT_ELEMENT");
            }
            for (final Object object : filterPropList) {
                if (key.startsWith((String)object)) {
                    reportSchedulerInputRow.set("PARAM_TYPE", "FILTER");
                    if (key.startsWith("filterInputValue")) {
                        final int startIndex = key.indexOf("_");
                        final String idxString = key.substring(startIndex + 1);
                        final String selectedFilterName =(String) reportSchedulerInputElements.get("filterName_"+idxString);
                        for (int i = 0; i < filterList.length(); i++) {
                            JSONObject filter=(JSONObject) filterList.get(i);
                            final String filterName = (String) filter.get("filterName");
                            if (selectedFilterName.equalsIgnoreCase(filterName)) {
                                final JSONArray filterValues = filter.getJSONArray("filterValues");
                                // getJSONObject throws JSONException if the value is a string.
                                // Selections must therefore be sent as a nested object whose keys
                                // are the selected ids.
                                final JSONObject json = reportSchedulerInputElements.getJSONObject(key);
                                if(json.has("0")){
                                    reportSchedulerInputRow.set("PARAM_VALUE", "All");
                                }else{
                                    String paramValue = "";
                                    final Iterator keyItr = json.keys();
                                    while (keyItr.hasNext()) {
                                        final String values = (String)keyItr.next();
                                        if (!paramValue.equalsIgnoreCase("")) {
                                            paramValue += ",";
                                        }
                                        // Each selected id is replaced by the name of the entry
                                        // whose "value" text equals it.
                                        for (int j = 0; j < filterValues.length(); j++) {
                                            final JSONObject value = filterValues.getJSONObject(j);
                                            final String paramId = value.get("value").toString();
                                            if (paramId.equalsIgnoreCase(values)) {
                                                paramValue += (String) value.get("name");
                                            }
                                        }
                                    }
                                    reportSchedulerInputRow.set("PARAM_VALUE",paramValue);
                                }
                            }
                        }
                    }
                }
            }
            reportSchedulerInputDataObject.addRow(reportSchedulerInputRow);
        }
    }
    
    public Row populateCalendarTableValuesEmber(final Object scheduleId, final JSONObject executionTimeInput) throws Exception {
    	final Row calendarRow = new Row("Calendar");
    	calendarRowInputEmber(scheduleId, executionTimeInput, calendarRow);
    	return calendarRow;
      }
    
    /**
     * Any exception is printed and rethrown unchecked, so no partly filled row is returned.
     */
    public Row calendarRowInputEmber(final Object scheduleId,final JSONObject executionTimeInput,final Row calendarRow) 
    {  
    	// The try turns the checked JSONException from get into an unchecked exception. A missing
    	// scheduleFrequency, hours or minutes key ends there.
    	try {
        calendarRow.set("SCHEDULE_ID", scheduleId);
    	calendarRow.set("UNIT_OF_TIME", "seconds");
        final String scheduleType = (String)executionTimeInput.get("scheduleFrequency");
        if (scheduleType.equalsIgnoreCase("Daily")) 
        {
        	calendarRow.set("DATE_OF_MONTH", new Integer(-1));
        	calendarRow.set("MONTH_OF_YEAR", new Integer(-1));
        	calendarRow.set("YEAR_OF_DECADE", new Integer(-1));
        	calendarRow.set("REPEAT_FREQUENCY", "Daily");
        	calendarRow.set("DAY_OF_WEEK", new Integer(-1));
        	calendarRow.set("SKIP_FREQUENCY", new Integer(0));
         }
    	else if (scheduleType.equalsIgnoreCase("weekly"))
        {
    		// Weekly and monthly both read "selectedDay", so its meaning depends on the frequency:
    		// a weekday for weekly, a date of the month for monthly.
    		final Integer weekDay = Integer.parseInt(executionTimeInput.get("selectedDay").toString());
    		calendarRow.set("DATE_OF_MONTH", new Integer(-1));
    		calendarRow.set("MONTH_OF_YEAR", new Integer(-1));
    		calendarRow.set("YEAR_OF_DECADE", new Integer(-1));
    		calendarRow.set("REPEAT_FREQUENCY", "Weekly");
    		calendarRow.set("DAY_OF_WEEK", weekDay);
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
    	else if (scheduleType.equalsIgnoreCase("monthly")) 
    	{
            final Integer dateOfMonth = Integer.parseInt(executionTimeInput.get("selectedDay").toString());
            calendarRow.set("DATE_OF_MONTH", dateOfMonth);
            calendarRow.set("MONTH_OF_YEAR", new Integer(-1));
            calendarRow.set("YEAR_OF_DECADE", new Integer(-1));
            calendarRow.set("REPEAT_FREQUENCY", "Monthly");
            calendarRow.set("DAY_OF_WEEK", new Integer(-1));
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
        else if (scheduleType.equalsIgnoreCase("OnlyOnce")) {
            final String scheduleDateOfMonth = (String)executionTimeInput.get("dateOfMonth");
            final String scheduleMonthOfYear = (String)executionTimeInput.get("monthOfYear");
            final String scheduleYearOfDecade = (String)executionTimeInput.get("yearOfDecade");
            calendarRow.set("DATE_OF_MONTH", new Integer(new Integer(scheduleDateOfMonth)));
            calendarRow.set("MONTH_OF_YEAR", new Integer(new Integer(scheduleMonthOfYear) - 1));
            calendarRow.set("YEAR_OF_DECADE", new Integer(new Integer(scheduleYearOfDecade)));
            calendarRow.set("REPEAT_FREQUENCY", "None");
            calendarRow.set("DAY_OF_WEEK", new Integer(-1));
            calendarRow.set("SKIP_FREQUENCY", new Integer(0));
        }
        final String scheduleHours = (String)executionTimeInput.get("hours");
        final String scheduleMinutes = (String)executionTimeInput.get("minutes");
        Long scheduleTime = null;
        // seconds is optional. has() is used because get() on a missing key throws instead of
        // returning null. The values must be JSON strings for the casts.
        if (executionTimeInput.has("seconds")) {
            final String seconds = (String)executionTimeInput.get("seconds");
            scheduleTime = new Long(new Integer(scheduleHours) * 60 * 60 + new Integer(scheduleMinutes) * 60 + new Integer(seconds));
        }
        else {
            scheduleTime = new Long(new Integer(scheduleHours) * 60 * 60 + new Integer(scheduleMinutes) * 60);
        }
        calendarRow.set("TIME_OF_DAY", scheduleTime);
    	} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
        
    	 return calendarRow;
    }
    
    
    /**
     * Creates the ReportScheduler row and fills it from JSON through reportSchedulerInputRowEmber.
     */
    public Row populateReportSchedulerInputsEmber(final Object scheduleId, final JSONObject reportSchedulerInputs) throws Exception {
        final Row reportSchedulerRow = new Row("ReportScheduler");
        reportSchedulerInputRowEmber(scheduleId, reportSchedulerInputs, reportSchedulerRow);
        return reportSchedulerRow;
    }
    
    public void reportSchedulerInputRowEmber(final Object scheduleId, final JSONObject reportSchedulerInputs,final Row reportSchedulerRow) throws Exception {
        // When the key is absent, optString's null default reaches the Long constructor, which
        // throws NumberFormatException, so reportId and orgId are required. Numeric JSON values
        // also work, since optString returns 42 as "42".
        final Long reportId = new Long(reportSchedulerInputs.optString("reportId", null));
        final Long orgId = new Long(reportSchedulerInputs.optString("orgId", null));
        reportSchedulerRow.set("SCHEDULE_ID", scheduleId);
        reportSchedulerRow.set("REPORT_ID", reportId);
        reportSchedulerRow.set("ORG_ID", orgId);
        Long O365AccountId = 0L;
        // O365AccountId must be a JSON string when present, and "0" writes nothing, as in the
        // Hashtable variant. No OWNER column is written here.
        if(reportSchedulerInputs.has("O365AccountId")) {
       	 O365AccountId=Long.parseLong((String) reportSchedulerInputs.get("O365AccountId"));
        }
        if(O365AccountId !=0){reportSchedulerRow.set("O365_ACCOUNT_ID",O365AccountId); }
        reportSchedulerRow.set("REPORT_TYPE", (String)reportSchedulerInputs.get("reportType"));
        reportSchedulerRow.set("REPORTING_PERIOD", (String)reportSchedulerInputs.get("scheduleFrequency"));
        reportSchedulerRow.set("FILE_FORMAT", (String)reportSchedulerInputs.get("reportFormat"));
        reportSchedulerRow.set("FILE_STORAGE_PATH", (String)reportSchedulerInputs.get("storagePath"));
        // emailNotification must be a JSON boolean. A missing key throws JSONException, and a
        // string "true" fails the Boolean cast.
        final Boolean emailNotification = (Boolean)reportSchedulerInputs.get("emailNotification");
        if (emailNotification) {
        	reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", true);
        	reportSchedulerRow.set("TO_MAIL_ADDRESS", (String)reportSchedulerInputs.get("toAddress"));
        	reportSchedulerRow.set("MAIL_SUBJECT", (String)reportSchedulerInputs.get("mailSubject"));
        	reportSchedulerRow.set("MAIL_CONTENT", (String)reportSchedulerInputs.get("mailContent"));
        	reportSchedulerRow.set("SENDING_OPTIONS", (String)reportSchedulerInputs.get("sendingOptions"));
        	reportSchedulerRow.set("IS_ZIP_FILE", (Boolean)reportSchedulerInputs.get("isZipFile"));
        }
        else {
        	reportSchedulerRow.set("IS_MAIL_NOTIFICATION_ENABLED", false);
        }
    }
}
