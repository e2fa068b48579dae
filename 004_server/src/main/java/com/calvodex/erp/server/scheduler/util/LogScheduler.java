/*
 * Creates and updates log gathering schedules for message tracking logs and OWA logs. Each create
 * method builds schedule rows through ScheduleHandler (periodic tables when scheduleType is
 * "Hourly", calendar tables otherwise), stores one GatheringPeriod row for the date range, and for
 * each server ID schedules a Task_Input tied to the "LogGatheringThreadPool" pool, with a
 * GatheringServers row linking the task instance to the server. The update methods reload the
 * schedule by name, rewrite the period row, and compare stored server IDs with requested ones to
 * add or delete task/server pairs before calling scheduler.updateSchedule. Both kinds of method
 * can move the organization's gathering status from "SERVER_DEFAULT_<schedule id>" to
 * "SERVER_UPDATED".
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.taskalert.TaskAlertUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; each call looks up the Persistence and Scheduler beans
 * through BeanUtil itself, so no handle is kept between calls.
 */
public class LogScheduler {
	/**
	 * Builds a new message tracking log schedule, its GatheringPeriod and per-server tasks, then
	 * records alert thresholds and inputs for it; gatherTaskInput must carry "logServerIDs" as an
	 * ArrayList of Long and a non-null "rangeDateType", or the casts and equalsIgnoreCase calls
	 * throw.
	 */
	public static void createMsgLogGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		Persistence persistence = null;
		Scheduler scheduler = null;
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" createMsgLogGatheringSchedule Method Begin...");
		persistence = (Persistence) BeanUtil.lookup("Persistence");
		scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		// The returned schedule row supplies SCHEDULE_ID, which every later row in this method is
		// keyed on.
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		// The comparison is case-sensitive and calls equals on the stored value, so a missing
		// "scheduleType" throws NullPointerException, and any value other than exactly "Hourly"
		// (such as "hourly") takes the calendar branch.
		if(scheduleTypeInput.get("scheduleType").equals("Hourly")){
			ScheduleHandler.populatePeriodicTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		else{
			ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>) gatherTaskInput.get("logServerIDs");
		String rangeDateType = (String) gatherTaskInput.get("rangeDateType");
		String tempFromDate = (String) gatherTaskInput.get("fromDate");
		String tempToDate = (String) gatherTaskInput.get("toDate");
		String lastNDaysRange = (String) gatherTaskInput.get("lastNDaysRange");
		// The period row and all GatheringServers rows are collected in this one DataObject and
		// written together by the single add after the loop.
		DataObject logServersDataObject = persistence.constructDataObject();
		Row logGatheringPeriodRow = new Row("GatheringPeriod");
		logGatheringPeriodRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		// RANGE_DATE_TYPE is set to the raw range type first; only the "Last N Days" branch
		// replaces it, and any unlisted type keeps the value but leaves FROM_DATE and TO_DATE
		// unset.
		logGatheringPeriodRow.set("RANGE_DATE_TYPE", rangeDateType);
		if (rangeDateType.equalsIgnoreCase("Customize")) {
			// Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
			// IllegalArgumentException for other text, or NullPointerException when the date is
			// absent, so a "Customize" range needs both dates.
			logGatheringPeriodRow.set("FROM_DATE", Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE", Date.valueOf(tempToDate));
		} else if (rangeDateType.equalsIgnoreCase("Last N Days")) {
			// For "Last N Days" the stored type becomes the lastNDaysRange value itself rather
			// than the literal "Last N Days", and the dates stay null.
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", lastNDaysRange);
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		} else if (rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today")) {
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		logServersDataObject.addRow(logGatheringPeriodRow);
		// With an empty server list nothing is scheduled and only the period row is stored.
		for(int i=0;i<tempLogServerIDs.size();i++){
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringServersRow = new Row("GatheringServers");
			Row taskInputRow = new Row("Task_Input");
			Long tempLogServerID = tempLogServerIDs.get(i);
			// The GatheringServers row takes the same INSTANCE_ID value as the Task_Input row; the
			// update methods later join the two tables on this column to find which task belongs
			// to which server.
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID", tempLogServerID);
			logServersDataObject.addRow(gatheringServersRow);
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			// Each server gets its own scheduleTask call with a separate single-row DataObject, so
			// one schedule holds one task input per server.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}	
		
		persistence.add(logServersDataObject);		
	
		// The status lookup and update use the fixed key "Message Tracking Logs", not taskName.
		String status = TaskGatheringStatus.getTaskStatus(organizationID,"Message Tracking Logs");
		// Status changes only when "isDefault" is absent: an absent status plus an "isInitialTask"
		// flag marks the schedule as the server default, e.g. schedule ID 42 gives
		// "SERVER_DEFAULT_42"; an existing default status becomes "SERVER_UPDATED"; any other
		// status is left unchanged.
		if(scheduleTypeInput.get("isDefault")==null)
		{
			if(status==null && scheduleTypeInput.get("isInitialTask")!=null)
			{
				TaskGatheringStatus.updateStatus(organizationID,"Message Tracking Logs","SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID"));
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+" MTL Task status updated : SERVER_DEFAULT");
			}
			else if(status!=null && status.contains("SERVER_DEFAULT_"))
			{
				TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs","SERVER_UPDATED");
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+" MTL Task status updated : SERVER_UPDATED");
			}
		}
		// Unboxing to long throws NullPointerException if the schedule row has no SCHEDULE_ID.
		long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
		if(gatherTaskInput.containsKey("ADVANCED_SETTINGS"))
		{
			ScheduleHandler.logger.log(Level.INFO, "LogScheduler:: gatherTaskInput has advanced Settings value - Adding alertTaskDetails");
			
			
			JSONObject advancedSettings = (JSONObject) gatherTaskInput.get("ADVANCED_SETTINGS");
			// getBoolean and getJSONArray throw JSONException when these keys are missing, so
			// ADVANCED_SETTINGS must carry both.
			boolean isThresoldEnabled = advancedSettings.getBoolean("IS_THRESOLD_ENABLED");
			JSONArray actionThresoldValues = advancedSettings.getJSONArray("ACTION_THRESOLD_VALUES");
			
			TaskAlertUtil.setActionThresoldValues(scheduleId, actionThresoldValues, isThresoldEnabled);			
									
			
			if(advancedSettings.has("INPUT_JSON"))
			{
				JSONObject inputJson = advancedSettings.getJSONObject("INPUT_JSON");
				Hashtable selectedInputList = TaskAlertUtil.getInputs(scheduleId, taskName, inputJson);
				DataObject advDob = CommonUtil.getPersistence().constructDataObject();		
				Object inputId=null;
				// An empty selection leaves inputId null; addInputs is still called with it, so
				// the schedule gets its input link either way.
				if(!selectedInputList.isEmpty())
					inputId = InputManager.fillInputDataWithDO(advDob, selectedInputList);				
				TaskAlertUtil.addInputs(advDob, scheduleId, inputId);
				CommonUtil.getPersistence().add(advDob);
				CacheManager cm = CacheManager.getInstance();
		        // The input component cache is reset after the new input rows are added.
		        cm.resetCache("InputComponentCache");
		        EmpUtil.emplog(2, "Reset InputComponentCache Completed");
			}							
			ScheduleHandler.logger.log(Level.INFO, "LogScheduler:: gatherTaskInput advanced alert settings completed");
		}
		else
		{
			ScheduleHandler.logger.log(Level.INFO, "LogScheduler:: gatherTaskInput Dont have AdvancedSettings -So it is default task");
			// Without advanced settings the task's meta threshold values are stored with
			// thresholds disabled (false), and inputs are built from TaskAlertUtil's empty input
			// JSON, then stored the same way as in the advanced branch.
			JSONArray actionThresoldValues = TaskAlertUtil.getMetaThresoldValues(taskName);
			TaskAlertUtil.setActionThresoldValues(scheduleId, actionThresoldValues,false);
			JSONObject inputJson = TaskAlertUtil.getEmptyInputJson();
			Hashtable selectedInputList = TaskAlertUtil.getInputs(scheduleId, taskName, inputJson);
			DataObject advDob = CommonUtil.getPersistence().constructDataObject();
			Object inputId = null;
			if (!selectedInputList.isEmpty())
				inputId = InputManager.fillInputDataWithDO(advDob, selectedInputList);
			TaskAlertUtil.addInputs(advDob, scheduleId, inputId);
			CommonUtil.getPersistence().add(advDob);
			CacheManager cm = CacheManager.getInstance();
			cm.resetCache("InputComponentCache");
			EmpUtil.emplog(2, "Reset InputComponentCache Completed");
			
		}
		
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" createMsgLogGatheringSchedule Method End...");
	}
	
	/**
	 * Reworks an existing message tracking schedule located by name; no organization ID is passed
	 * in, so it is read back from ScheduleInfo further down.
	 */
	public static void updateMsgLogGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		Persistence persistence = null;
		Scheduler scheduler = null;
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
		persistence = (Persistence) BeanUtil.lookup("Persistence");
		scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		// The SCHEDULE_NAME criteria passes false as its last argument, which in this query API
		// makes the name match case-insensitive.
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule",
				"SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		if(scheduleTypeInput.get("scheduleType").equals("Hourly")){
			ScheduleHandler.updatePeriodicTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		else{
			ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		// The new, stored, added and removed ID lists drive a set difference between the requested
		// servers and those already in the database.
		ArrayList<Long> newLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs = new ArrayList<Long>();
		String tempFromDate=(String)gatherTaskInput.get("fromDate");
		String tempToDate=(String)gatherTaskInput.get("toDate");
		String rangeDateType = (String) gatherTaskInput.get("rangeDateType");
		String lastNDaysRange = (String) gatherTaskInput.get("lastNDaysRange");
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>) gatherTaskInput.get("logServerIDs");
		for(int i=0;i<tempLogServerIDs.size();i++){
			newLogServerIDs.add(tempLogServerIDs.get(i));
		}
		
		// Selects all GatheringServers columns, inner-joined to Task_Input on INSTANCE_ID and
		// limited to this schedule's task inputs, so servers tied to other schedules are excluded.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GatheringServers"));
		Column col1 = Column.getColumn("GatheringServers", "*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers",
				"INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"),
				QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input",
				"SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
		Join join = new Join("GatheringServers", "Task_Input", criteria2
				.and(criteria1), Join.INNER_JOIN);
		sq.addJoin(join);

		DataObject gatheringServersDataObject = persistence.get(sq);
		// All Task_Input rows of the schedule are loaded so that removed servers' inputs can be
		// deleted from this DataObject and written back in one update.
		DataObject taskInputDataObject = persistence.get("Task_Input",
				new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),
						scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		Iterator<Row> rowIterator = gatheringServersDataObject
				.getRows("GatheringServers");
		while (rowIterator.hasNext()) {
			Row tempRow = rowIterator.next();
			dbLogServerIDs.add((Long) tempRow.get("SERVER_ID"));
		}
		// Example: stored IDs {1, 2, 3} and requested IDs {2, 3, 4} give removed {1} and
		// additional {4}; IDs 2 and 3 keep their existing tasks untouched.
		for (int i = 0; i < dbLogServerIDs.size(); i++) {
			if (!newLogServerIDs.contains((Long) dbLogServerIDs.get(i))) {
				removedLogServerIDs.add((Long) dbLogServerIDs.get(i));
			}
		}
		for (int i = 0; i < newLogServerIDs.size(); i++) {
			if (!dbLogServerIDs.contains((Long) newLogServerIDs.get(i))) {
				addtionalLogServerIDs.add((Long) newLogServerIDs.get(i));
			}
		}
		DataObject logGatheringPeriodDataObject=persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		int size=logGatheringPeriodDataObject.size("GatheringPeriod");
		// The period row is rewritten only if one exists; when the schedule has no GatheringPeriod
		// row none is created here.
		if(size>0){
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE",rangeDateType);
			if (rangeDateType.equalsIgnoreCase("Customize")) {
				row.set("FROM_DATE",Date.valueOf(tempFromDate));
				row.set("TO_DATE",Date.valueOf(tempToDate));
			} 
			else if(rangeDateType.equalsIgnoreCase("Last N Days")){
				row.set("RANGE_DATE_TYPE",lastNDaysRange);
				row.set("FROM_DATE",null);
				row.set("TO_DATE",null);
			} 
			else if(rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today")){
				row.set("FROM_DATE",null);
				row.set("TO_DATE",null);
			}
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}
		DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
		// Each added server gets a freshly scheduled Task_Input, and the matching GatheringServers
		// row copies INSTANCE_ID from that input after scheduleTask has been called with it.
		for (int i = 0; i < addtionalLogServerIDs.size(); i++) {
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil
					.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
			Row logGatheringInputAddtionalServersRow = new Row(
					"GatheringServers");
			logGatheringInputAddtionalServersRow.set("INSTANCE_ID",
					taskInputRow.get("INSTANCE_ID"));
			logGatheringInputAddtionalServersRow.set("SERVER_ID",
					(Long) addtionalLogServerIDs.get(i));
			logGatheringInputAddtionalServersDataObject
					.addRow(logGatheringInputAddtionalServersRow);
		}
		// Additions are written before any removals are applied.
		persistence.add(logGatheringInputAddtionalServersDataObject);

		// For each removed server the stored GatheringServers row is found by SERVER_ID, its task
		// input is deleted by INSTANCE_ID, and the server row itself is deleted; these deletions
		// are only staged in the DataObjects until the two updates below.
		for (int i = 0; i < removedLogServerIDs.size(); i++) {
			Row tempRow = gatheringServersDataObject
					.getRow(
							"GatheringServers",
							new Criteria(Column.getColumn("GatheringServers",
									"SERVER_ID"), removedLogServerIDs.get(i),
									QueryConstants.EQUAL));

			long tempTaskInstanceID = ((Long) tempRow.get("INSTANCE_ID"))
					.longValue();
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column
					.getColumn("Task_Input", "INSTANCE_ID"), tempTaskInstanceID,
					QueryConstants.EQUAL));

			gatheringServersDataObject.deleteRow(tempRow);
		}
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		
		for(int i=0; i<removedLogServerIDs.size(); i++){
			// Dependency rows for removed servers are cleared under the fixed "Message Tracking
			// Logs" name after the task rows are gone.
			ScheduleUtil.deleteDependencyRows(taskName, "Message Tracking Logs", removedLogServerIDs.get(i));
		}
		// The scheduler is given the schedule DataObject that ScheduleHandler modified earlier in
		// this method.
		scheduler.updateSchedule(scheduleDO);

		criteria1 = new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
		// The organization ID comes from the schedule's ScheduleInfo row, which is expected to
		// exist for any schedule built by the create methods.
		long organizationID = (Long) persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID");
		
		String status = TaskGatheringStatus.getTaskStatus(organizationID,"Message Tracking Logs");
		
		// On update, an existing "SERVER_DEFAULT_" status always becomes "SERVER_UPDATED", with no
		// isDefault check as in the create method.
		if(status!=null && status.contains("SERVER_DEFAULT_"))
		{
			TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs","SERVER_UPDATED");
			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+" MTL Task status updated : SERVER_UPDATED");
		}
		
		// Unlike the create method, no default thresholds are applied when ADVANCED_SETTINGS is
		// absent, so existing alert settings stay as they are.
		if(gatherTaskInput.containsKey("ADVANCED_SETTINGS"))
		{
			ScheduleHandler.logger.log(Level.INFO, "LogScheduler:: gatherTaskInput has advanced Settings value- update alert Settings");
			JSONObject advancedSettings = (JSONObject) gatherTaskInput.get("ADVANCED_SETTINGS");
			long scheduleId = (Long) scheduleRow.get("SCHEDULE_ID");
			boolean isThresoldEnabled = advancedSettings.getBoolean("IS_THRESOLD_ENABLED");
			JSONArray actionThresoldValues = advancedSettings.getJSONArray("ACTION_THRESOLD_VALUES");
			
			TaskAlertUtil.setActionThresoldValues(scheduleId, actionThresoldValues, isThresoldEnabled);
			
			if(advancedSettings.has("INPUT_JSON"))
			{
				JSONObject inputJson = advancedSettings.getJSONObject("INPUT_JSON");				
				Hashtable selectedInputList = TaskAlertUtil.getInputs(scheduleId, taskName, inputJson);
				DataObject advDob = CommonUtil.getPersistence().constructDataObject();		
				Object inputId=null;
				if(!selectedInputList.isEmpty())
					inputId = InputManager.fillInputDataWithDO(advDob, selectedInputList);				
				TaskAlertUtil.addInputs(advDob, scheduleId, inputId);
				CommonUtil.getPersistence().add(advDob);
				CacheManager cm = CacheManager.getInstance();
		        cm.resetCache("InputComponentCache");
		        EmpUtil.emplog(2, "Reset InputComponentCache Completed");			
			}
			ScheduleHandler.logger.log(Level.INFO, "LogScheduler:: gatherTaskInput advanced alert settings completed");
		}
		
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMsgLogGatheringSchedule Method End...");
	}

	
	/**
	 * Same flow as the message tracking create, but the status key is taskName, no alert settings
	 * are stored, and task inputs can be written directly instead of going through the scheduler.
	 */
	public static void createOWALogGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		Persistence persistence = null;
		Scheduler scheduler = null;
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+taskName+" : createLogGatheringSchedule Method Begin...");
		persistence = (Persistence) BeanUtil.lookup("Persistence");
		scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		if(scheduleTypeInput.get("scheduleType").equals("Hourly")){
			ScheduleHandler.populatePeriodicTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		else{
			ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>) gatherTaskInput.get("logServerIDs");
		String rangeDateType = (String) gatherTaskInput.get("rangeDateType");
		String tempFromDate = (String) gatherTaskInput.get("fromDate");
		String tempToDate = (String) gatherTaskInput.get("toDate");
		String lastNDaysRange = (String) gatherTaskInput.get("lastNDaysRange");
		DataObject logServersDataObject = persistence.constructDataObject();
		Row logGatheringPeriodRow = new Row("GatheringPeriod");
		logGatheringPeriodRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		logGatheringPeriodRow.set("RANGE_DATE_TYPE", rangeDateType);
		if (rangeDateType.equalsIgnoreCase("Customize")) {
			logGatheringPeriodRow.set("FROM_DATE", Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE", Date.valueOf(tempToDate));
		} else if (rangeDateType.equalsIgnoreCase("Last N Days")) {
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", lastNDaysRange);
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		} else if (rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today")) {
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		logServersDataObject.addRow(logGatheringPeriodRow);
		// The flag is read as a Boolean when present and treated as false when absent.
		boolean isFromUpdateManager = gatherTaskInput.get("isFromUpdateManager")!=null?(Boolean)gatherTaskInput.get("isFromUpdateManager"):false;
		// The pool ID is read once from the ThreadPool table and reused for every server's task
		// input.
		Long poolId = getPoolId("LogGatheringThreadPool");
		for(int i=0;i<tempLogServerIDs.size();i++){
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringServersRow = new Row("GatheringServers");
			Row taskInputRow = new Row("Task_Input");
			Long tempLogServerID = tempLogServerIDs.get(i);
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID", tempLogServerID);
			logServersDataObject.addRow(gatheringServersRow);
			taskInputRow.set("POOL_ID", poolId);
			// From the update manager the task input row is persisted directly instead of being scheduled
			if(isFromUpdateManager){
				// The TaskEngine_Task row for taskName is looked up on each pass of the loop to
				// supply TASK_ID for the directly stored input.
				DataObject taskEngineDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"),taskName,QueryConstants.EQUAL));
				Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");
				taskInputRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
				taskInputRow.set("TASK_ID", taskengineRow.get("TASK_ID"));
				taskInputRow.set("SCHEDULE_TIME", TimeUtil.getCurrentDateTime());
				taskInputDO.addRow(taskInputRow);
				// In this path the Task_Input row is added to the shared DataObject, so it is
				// stored by the same add call as the period and server rows; taskInputDO is filled
				// but not passed to the scheduler.
				logServersDataObject.addRow(taskInputRow);
			}
			else{
				taskInputDO.addRow(taskInputRow);
				scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
			}
		}	
		
		persistence.add(logServersDataObject);	
		gatherTaskInput.put("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID")); // read back by the instant task (SchedulerAction), as MapiPropertiesScheduler hands it
		// Status is kept per taskName, so separate OWA task names each have their own
		// default/updated status.
		String status = TaskGatheringStatus.getTaskStatus(organizationID,taskName);
		if(scheduleTypeInput.get("isDefault")==null)
		{
			if(status==null && scheduleTypeInput.get("isInitialTask")!=null)
			{
				TaskGatheringStatus.updateStatus(organizationID,taskName,"SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID"));
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+taskName+ " Task status updated : SERVER_DEFAULT");
			}
			else if(status!=null && status.contains("SERVER_DEFAULT_"))
			{
				TaskGatheringStatus.updateStatus(organizationID, taskName,"SERVER_UPDATED");
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+taskName + " Task status updated : SERVER_UPDATED");
			}
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+taskName+" :createLogGatheringSchedule Method End...");
	}
	
	/**
	 * Same reconciliation as the message tracking update, keyed by taskName for status, with no
	 * alert settings handling.
	 */
	public static void updateOWALogGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		Persistence persistence = null;
		Scheduler scheduler = null;
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+taskName+" :updateLogGatheringSchedule Method Begin...");
		persistence = (Persistence) BeanUtil.lookup("Persistence");
		scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		if(scheduleTypeInput.get("scheduleType").equals("Hourly")){
			ScheduleHandler.updatePeriodicTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		else{
			ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		ArrayList<Long> newLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs = new ArrayList<Long>();
		String tempFromDate = (String) gatherTaskInput.get("fromDate");
		String tempToDate = (String) gatherTaskInput.get("toDate");
		String rangeDateType = (String) gatherTaskInput.get("rangeDateType");
		String lastNDaysRange = (String) gatherTaskInput.get("lastNDaysRange");
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>) gatherTaskInput.get("logServerIDs");
		for(int i=0;i<tempLogServerIDs.size();i++){
			newLogServerIDs.add(tempLogServerIDs.get(i));
		}
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("GatheringServers"));
		Column col1 = Column.getColumn("GatheringServers", "*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
		Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), Join.INNER_JOIN);
		sq.addJoin(join);

		DataObject gatheringServersDataObject = persistence.get(sq);
		DataObject taskInputDataObject = persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while (rowIterator.hasNext()) {
			Row tempRow = rowIterator.next();
			dbLogServerIDs.add((Long) tempRow.get("SERVER_ID"));
		}
		for (int i = 0; i < dbLogServerIDs.size(); i++) {
			if (!newLogServerIDs.contains((Long) dbLogServerIDs.get(i))) {
				removedLogServerIDs.add((Long) dbLogServerIDs.get(i));
			}
		}
		for (int i = 0; i < newLogServerIDs.size(); i++) {
			if (!dbLogServerIDs.contains((Long) newLogServerIDs.get(i))) {
				addtionalLogServerIDs.add((Long) newLogServerIDs.get(i));
			}
		}
		
		DataObject logGatheringPeriodDataObject=persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		int size=logGatheringPeriodDataObject.size("GatheringPeriod");
		if(size>0){
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE",rangeDateType);
			if (rangeDateType.equalsIgnoreCase("Customize")) {
				row.set("FROM_DATE",Date.valueOf(tempFromDate));
				row.set("TO_DATE",Date.valueOf(tempToDate));
			} 
			else if(rangeDateType.equalsIgnoreCase("Last N Days")){
				row.set("RANGE_DATE_TYPE",lastNDaysRange);
				row.set("FROM_DATE",null);
				row.set("TO_DATE",null);
			} 
			else if(rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today")){
				row.set("FROM_DATE",null);
				row.set("TO_DATE",null);
			}
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}
		DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
		for (int i = 0; i < addtionalLogServerIDs.size(); i++) {
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
			Row logGatheringInputAddtionalServersRow = new Row("GatheringServers");
			logGatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
			logGatheringInputAddtionalServersRow.set("SERVER_ID",(Long) addtionalLogServerIDs.get(i));
			logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
		}
		persistence.add(logGatheringInputAddtionalServersDataObject);

		for (int i = 0; i < removedLogServerIDs.size(); i++) {
			Row tempRow = gatheringServersDataObject.getRow("GatheringServers",new Criteria(Column.getColumn("GatheringServers","SERVER_ID"), removedLogServerIDs.get(i),QueryConstants.EQUAL));

			long tempTaskInstanceID = ((Long) tempRow.get("INSTANCE_ID")).longValue();
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), tempTaskInstanceID,QueryConstants.EQUAL));

			gatheringServersDataObject.deleteRow(tempRow);
		}
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		
		// Dependency rows use "OWA_FAILED_LOGON" only when taskName equals "Failed OWA Logs"
		// ignoring case; every other task name uses "OWA".
		String dependencyName= "OWA";
		if(taskName.equalsIgnoreCase("Failed OWA Logs"))
		{
			dependencyName= "OWA_FAILED_LOGON";
		}
		for(int i=0; i<removedLogServerIDs.size(); i++){
			ScheduleUtil.deleteDependencyRows(taskName, dependencyName, removedLogServerIDs.get(i));
		}
		scheduler.updateSchedule(scheduleDO);

		criteria1 = new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
		long organizationID = (Long) persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID");
		
		String status = TaskGatheringStatus.getTaskStatus(organizationID,taskName);
		
		// An existing "SERVER_DEFAULT_" status for this task name becomes "SERVER_UPDATED"; other
		// statuses are left unchanged.
		if(status!=null && status.contains("SERVER_DEFAULT_"))
		{
			TaskGatheringStatus.updateStatus(organizationID, taskName,"SERVER_UPDATED");
			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+taskName+"  Task status updated : SERVER_UPDATED");
		}
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+taskName+": updateLogGatheringSchedule Method End...");
	}

	/**
	 * Returns THREADPOOL_ID of the ThreadPool row whose THREADPOOL_NAME equals poolName, reading
	 * through DataAccess rather than the Persistence bean.
	 */
	private static Long getPoolId(String poolName) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("ThreadPool", "THREADPOOL_NAME"), poolName,QueryConstants.EQUAL);
		DataObject dao = DataAccess.get("ThreadPool", cri);
		Row row = dao.getFirstRow("ThreadPool");
		Long poolId = (Long) row.get("THREADPOOL_ID");
		return poolId;
	}


	
}
