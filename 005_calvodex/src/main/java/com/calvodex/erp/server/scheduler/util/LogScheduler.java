/*
 * Creates and updates scheduled log-gathering jobs for two kinds of log, a fixed "Message Tracking
 * Logs" kind and a kind keyed by the task name. Each create method writes the schedule rows
 * through ScheduleHandler and stores one GatheringPeriod row for the date range. It then schedules
 * one task instance per log server and links each server to its task through a GatheringServers
 * row. Each update method finds the schedule by name and rewrites its timing and period. It diffs
 * the stored server list against the requested one, adds tasks for new servers and deletes
 * Task_Input and GatheringServers rows for dropped ones. Both paths end by moving the
 * per-organization gathering status out of its SERVER_DEFAULT_ state where the conditions hold.
 */
package com.calvodex.erp.server.scheduler.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class LogScheduler
{
	/**
	 * Expects scheduleTypeInput to hold "scheduleType" and gatherTaskInput to hold "logServerIDs"
	 * and "rangeDateType", because each is dereferenced without a null check and a missing key
	 * throws NullPointerException. The optional keys "isDefault" and "isInitialTask" in
	 * scheduleTypeInput only steer the status update at the end.
	 */
	public static void createMsgLogGatheringSchedule(Long organizationID, String scheduleName,
			String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createMsgLogGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		// The returned row's SCHEDULE_ID is the key that every row written below, GatheringPeriod
		// included, is tied to.
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName,
				scheduleDescription, taskName, scheduleTypeInput,gatherTaskInput);
		// Only the exact, case-sensitive value "Hourly" takes the periodic-table path; any other
		// schedule type, for example "Daily", is stored through the calendar table instead.
		if (scheduleTypeInput.get("scheduleType").equals("Hourly"))
		{
			ScheduleHandler.populatePeriodicTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		else
		{
			ScheduleHandler.populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}

		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>) gatherTaskInput.get("logServerIDs");

		String rangeDateType = (String) gatherTaskInput.get("rangeDateType");
		String tempFromDate = (String) gatherTaskInput.get("fromDate");
		String tempToDate = (String) gatherTaskInput.get("toDate");
		String lastNDaysRange = (String) gatherTaskInput.get("lastNDaysRange");

		// One DataObject gathers the GatheringPeriod row and every GatheringServers row so that
		// they are all written by the single persistence.add call after the loop.
		DataObject logServersDataObject = persistence.constructDataObject();
		Row logGatheringPeriodRow = new Row("GatheringPeriod");
		logGatheringPeriodRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		logGatheringPeriodRow.set("RANGE_DATE_TYPE", rangeDateType);

		// "Customize" needs fromDate and toDate in the yyyy-[m]m-[d]d form that
		// java.sql.Date.valueOf accepts; a null or differently formatted string throws there,
		// before any GatheringPeriod or GatheringServers row is written.
		if (rangeDateType.equalsIgnoreCase("Customize"))
		{
			logGatheringPeriodRow.set("FROM_DATE", Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE", Date.valueOf(tempToDate));
		}
		else if (rangeDateType.equalsIgnoreCase("Last N Days"))
		{
			// For "Last N Days" the stored RANGE_DATE_TYPE is replaced by the lastNDaysRange value
			// itself, so the row records that range string rather than the literal "Last N Days".
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", lastNDaysRange);
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		else if (rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today"))
		{
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		logServersDataObject.addRow(logGatheringPeriodRow);

		// Each server gets its own Task_Input row and its own scheduleTask call, so three server
		// IDs give three task instances under the same schedule name; an empty list schedules
		// nothing and stores only the period row.
		for (int i = 0; i < tempLogServerIDs.size(); i++)
		{
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringServersRow = new Row("GatheringServers");
			Row taskInputRow = new Row("Task_Input");
			Long tempLogServerID = tempLogServerIDs.get(i);
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID", tempLogServerID);

			logServersDataObject.addRow(gatheringServersRow);

			// POOL_ID ties each task instance to the "LogGatheringThreadPool" pool.
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);

			// Tasks are scheduled one by one inside the loop, before persistence.add runs, so a
			// failure here leaves earlier tasks scheduled with no GatheringServers rows stored.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}

		persistence.add(logServersDataObject);
		
		// The status key is fixed to "Message Tracking Logs" whatever taskName was passed.
		String status = TaskGatheringStatus.getTaskStatus(organizationID, "Message Tracking Logs");
		// With "isDefault" absent, a null status plus a set "isInitialTask" becomes
		// "SERVER_DEFAULT_" plus the schedule ID, for example "SERVER_DEFAULT_7" for schedule 7,
		// and a status already holding "SERVER_DEFAULT_" becomes "SERVER_UPDATED". Any other
		// status is left alone, and a present "isDefault" skips both branches.
		if(scheduleTypeInput.get("isDefault")==null){
			if(status==null&&scheduleTypeInput.get("isInitialTask")!=null){
				TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID"));
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+" MTL Task status updated : SERVER_DEFAULT");
			}else if(status!=null && status.contains("SERVER_DEFAULT_")){
				TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_UPDATED");
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+" MTL Task status updated : SERVER_UPDATED");
			}
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createMsgLogGatheringSchedule Method End...");

	}

	/**
	 * Needs a schedule already created under scheduleName, because the schedule, its ID and its
	 * organization are all looked up from that name. Changes to the schedule rows are made in
	 * scheduleDO and only reach the scheduler at the updateSchedule call near the end.
	 */
	public static void updateMsgLogGatheringSchedule(String scheduleName, String scheduleDescription, String taskName,
			Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMsgLogGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",
				new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));
		// updateScheduleTaskValues and the periodic or calendar update below work on the same
		// scheduleDO, so the order matters: all edits must be made before scheduler.updateSchedule
		// hands that object over.
		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName,
				scheduleTypeInput, gatherTaskInput);

		if (scheduleTypeInput.get("scheduleType").equals("Hourly"))
		{
			ScheduleHandler.updatePeriodicTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName,
					scheduleTypeInput);
		}
		else
		{
			ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"),taskName,
					scheduleTypeInput);
		}

		ArrayList<Long> newLogServerIDs	= new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs = new ArrayList<Long>();
		String tempFromDate = null, tempToDate = null, rangeDateType = null, lastNDaysRange = null;
		
		tempFromDate = (String)gatherTaskInput.get("fromDate");
		tempToDate	=	(String)gatherTaskInput.get("toDate");
		rangeDateType = (String)gatherTaskInput.get("rangeDateType");
		lastNDaysRange = (String)gatherTaskInput.get("lastNDaysRange");
		
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>)gatherTaskInput.get("logServerIDs");
		// Copies the requested IDs into a separate list so the diff below works on its own list
		// rather than on the caller's.
		for(int i=0;i<tempLogServerIDs.size();i++){
			newLogServerIDs.add(tempLogServerIDs.get(i));
			
		}
		
		// Loads this schedule's GatheringServers rows by joining them to Task_Input on INSTANCE_ID
		// and filtering on the schedule's SCHEDULE_ID, since GatheringServers carries no schedule
		// column of its own.
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
		Column col1 = Column.getColumn("GatheringServers","*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),
				Column.getColumn("Task_Input","INSTANCE_ID"),0);
		
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		
		Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
		sq.addJoin(join);
		DataObject gatheringServersDataObject = persistence.get(sq);
		
		// Task_Input rows are loaded separately so that the deletions for removed servers can be
		// made in memory and written with one update.
		DataObject taskInputDataObject= persistence.get("Task_Input",
				new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext()){
			Row tempRow = rowIterator.next();
			dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		}
		//fetching removed log servers IDs
		for(int i=0;i<dbLogServerIDs.size();i++){
			// Builds the two halves of the diff: stored [1, 2, 3] against requested [2, 3, 4]
			// gives removed [1] and additional [4], while servers 2 and 3 keep their existing task
			// instances untouched.
			if(!newLogServerIDs.contains((dbLogServerIDs.get(i)))){
				removedLogServerIDs.add(dbLogServerIDs.get(i));
			}
		}
		
		//fetching additional log servers IDs
		for(int i=0;i<newLogServerIDs.size();i++){
			// contains is an equals check on Long values, and a duplicated new ID not yet stored
			// is added twice, which schedules two tasks for it.
			if(!dbLogServerIDs.contains((newLogServerIDs.get(i)))){
				addtionalLogServerIDs.add(newLogServerIDs.get(i));
			}
		}

		// The period row is only rewritten when one exists for this schedule; if none is found, no
		// new GatheringPeriod row is inserted and the range change is not stored.
		DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod", new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
		int size = logGatheringPeriodDataObject.size("GatheringPeriod");
		if (size > 0)
		{
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE", rangeDateType);
			if (rangeDateType.equalsIgnoreCase("Customize"))
			{
				row.set("FROM_DATE", Date.valueOf(tempFromDate));
				row.set("TO_DATE", Date.valueOf(tempToDate));
			}
			else if (rangeDateType.equalsIgnoreCase("Last N Days"))
			{
				// Same substitution as on create: the stored RANGE_DATE_TYPE becomes the
				// lastNDaysRange value.
				row.set("RANGE_DATE_TYPE", lastNDaysRange);
				row.set("FROM_DATE", null);
				row.set("TO_DATE", null);
			}
			else if (rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today"))
			{
				row.set("FROM_DATE", null);
				row.set("TO_DATE", null);
			}
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}
		
		//adding tasks for the additional log servers
		DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
		// Each additional server gets a fresh Task_Input row in the "LogGatheringThreadPool" pool
		// and its own scheduleTask call, which runs before the matching GatheringServers row is
		// built.
		for(int i=0;i<addtionalLogServerIDs.size();i++){
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName,taskName,taskInputDO);
					
			Row logGatheringInputAddtionalServersRow = new Row("GatheringServers");
			logGatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			logGatheringInputAddtionalServersRow.set("SERVER_ID", addtionalLogServerIDs.get(i));
			
			logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
		}
		// The add runs even when no servers were added, in which case the DataObject holds no
		// rows.
		persistence.add(logGatheringInputAddtionalServersDataObject);
		
		//deleting removed log servers IDs details
		for(int i=0;i<removedLogServerIDs.size();i++){
			// Finds the stored row for each removed server in the joined result, takes its
			// INSTANCE_ID, removes the matching Task_Input rows and then drops the
			// GatheringServers row. These are in-memory deletions until the two updates below run.
			Row tempRow = gatheringServersDataObject.getRow("GatheringServers",new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"),removedLogServerIDs.get(i),0));
			long tempTaskInstanceID = (((Long)tempRow.get("INSTANCE_ID")).longValue());
			taskInputDataObject.deleteRows("Task_Input",new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"),Long.valueOf(tempTaskInstanceID),0));
			gatheringServersDataObject.deleteRow(tempRow);
		}
		// Writes the Task_Input deletions and then the GatheringServers deletions; with nothing
		// removed, both objects are written back unchanged.
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		
		// Pushes the schedule and timing changes collected in scheduleDO since the start of the
		// method to the scheduler.
		scheduler.updateSchedule(scheduleDO);
		
		criteria1=new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		// The organization ID is not a parameter here, so it is read from the first ScheduleInfo
		// row for this schedule; if no such row exists, getFirstRow fails before the status check.
		long organizationID = (Long)persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID");
		String status = TaskGatheringStatus.getTaskStatus(organizationID, "Message Tracking Logs");
		// Unlike create, this check ignores "isDefault" and "isInitialTask": any status holding
		// "SERVER_DEFAULT_" becomes "SERVER_UPDATED", and null or other statuses stay as they are.
		if(status!= null && status.contains("SERVER_DEFAULT_")){
			TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_UPDATED");
			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+" MTL Task status updated : SERVER_UPDATED");
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMsgLogGatheringSchedule Method End...");

	}
	
	
	/**
	 * Follows the same steps as createMsgLogGatheringSchedule, but reads and writes the gathering
	 * status under taskName instead of the fixed "Message Tracking Logs" key.
	 */
	public static void createOWALogGatheringSchedule(Long organizationID, String scheduleName,
			String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + taskName+" : createLogGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName,
				scheduleDescription, taskName, scheduleTypeInput,gatherTaskInput);
		if (scheduleTypeInput.get("scheduleType").equals("Hourly"))
		{
			ScheduleHandler.populatePeriodicTableValues((Long) scheduleRow.get("SCHEDULE_ID"),taskName, scheduleTypeInput);
		}
		else
		{
			ScheduleHandler.populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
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

		// Same date handling as the message-log create: "Customize" parses both dates, "Last N
		// Days" stores lastNDaysRange as the type, and "Yesterday" or "Today" clear both dates.
		if (rangeDateType.equalsIgnoreCase("Customize"))
		{
			logGatheringPeriodRow.set("FROM_DATE", Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE", Date.valueOf(tempToDate));
		}
		else if (rangeDateType.equalsIgnoreCase("Last N Days"))
		{
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", lastNDaysRange);
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		else if (rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today"))
		{
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		logServersDataObject.addRow(logGatheringPeriodRow);

		// One Task_Input row and one scheduleTask call per server, each task placed in the
		// "LogGatheringThreadPool" pool.
		for (int i = 0; i < tempLogServerIDs.size(); i++)
		{
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringServersRow = new Row("GatheringServers");
			Row taskInputRow = new Row("Task_Input");
			Long tempLogServerID = tempLogServerIDs.get(i);
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID", tempLogServerID);

			logServersDataObject.addRow(gatheringServersRow);

			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);

			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}

		persistence.add(logServersDataObject);
		// The status key here is taskName, so each task name keeps its own status per
		// organization.
		String status = TaskGatheringStatus.getTaskStatus(organizationID, taskName);
		// Same transition rules as the message-log create, keyed by taskName: null plus
		// "isInitialTask" gives "SERVER_DEFAULT_" plus the schedule ID, and an existing
		// "SERVER_DEFAULT_" status becomes "SERVER_UPDATED".
		if(scheduleTypeInput.get("isDefault")==null){
			if(status==null&&scheduleTypeInput.get("isInitialTask")!=null){
				TaskGatheringStatus.updateStatus(organizationID, taskName, "SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID"));
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+taskName+" Task status updated : SERVER_DEFAULT");
			}else if(status!=null && status.contains("SERVER_DEFAULT_")){
				TaskGatheringStatus.updateStatus(organizationID, taskName, "SERVER_UPDATED");
				ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+taskName+" Task status updated : SERVER_UPDATED");
			}
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + taskName+" :createLogGatheringSchedule Method End...");

	}
	
/**
 * Follows the same steps as updateMsgLogGatheringSchedule, with the status read and written under
 * taskName.
 */
public static void updateOWALogGatheringSchedule(String scheduleName, String scheduleDescription, String taskName,
			Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + taskName+" :updateLogGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",
				new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));
		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName,
				scheduleTypeInput, gatherTaskInput);

		if (scheduleTypeInput.get("scheduleType").equals("Hourly"))
		{
			ScheduleHandler.updatePeriodicTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName,
					scheduleTypeInput);
		}
		else
		{
			ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"),taskName,
					scheduleTypeInput);
		}

		ArrayList<Long> newLogServerIDs	= new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs = new ArrayList<Long>();
		String tempFromDate = null, tempToDate = null, rangeDateType = null, lastNDaysRange = null;
		
		tempFromDate = (String)gatherTaskInput.get("fromDate");
		tempToDate	=	(String)gatherTaskInput.get("toDate");
		rangeDateType = (String)gatherTaskInput.get("rangeDateType");
		lastNDaysRange = (String)gatherTaskInput.get("lastNDaysRange");
		
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>)gatherTaskInput.get("logServerIDs");
		for(int i=0;i<tempLogServerIDs.size();i++){
			newLogServerIDs.add(tempLogServerIDs.get(i));
			
		}
		
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
		Column col1 = Column.getColumn("GatheringServers","*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),
				Column.getColumn("Task_Input","INSTANCE_ID"),0);
		
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		
		// Ties the stored GatheringServers rows to this schedule through Task_Input, as in the
		// message-log update.
		Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
		sq.addJoin(join);
		DataObject gatheringServersDataObject = persistence.get(sq);
		
		DataObject taskInputDataObject= persistence.get("Task_Input",
				new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext()){
			Row tempRow = rowIterator.next();
			dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		}
		//fetching removed log servers IDs
		for(int i=0;i<dbLogServerIDs.size();i++){
			// Same diff as the message-log update: stored IDs missing from the request are
			// removed, and requested IDs missing from storage are added.
			if(!newLogServerIDs.contains((dbLogServerIDs.get(i)))){
				removedLogServerIDs.add(dbLogServerIDs.get(i));
			}
		}
		
		//fetching additional log servers IDs
		for(int i=0;i<newLogServerIDs.size();i++){
			if(!dbLogServerIDs.contains((newLogServerIDs.get(i)))){
				addtionalLogServerIDs.add(newLogServerIDs.get(i));
			}
		}

		// The period is only updated when a GatheringPeriod row already exists for this schedule.
		DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod", new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
		int size = logGatheringPeriodDataObject.size("GatheringPeriod");
		if (size > 0)
		{
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE", rangeDateType);
			if (rangeDateType.equalsIgnoreCase("Customize"))
			{
				row.set("FROM_DATE", Date.valueOf(tempFromDate));
				row.set("TO_DATE", Date.valueOf(tempToDate));
			}
			else if (rangeDateType.equalsIgnoreCase("Last N Days"))
			{
				row.set("RANGE_DATE_TYPE", lastNDaysRange);
				row.set("FROM_DATE", null);
				row.set("TO_DATE", null);
			}
			else if (rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today"))
			{
				row.set("FROM_DATE", null);
				row.set("TO_DATE", null);
			}
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}
		
		//adding tasks for the additional log servers
		DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
		// New servers are scheduled first, and each GatheringServers row is collected afterwards
		// for the single add that follows the loop.
		for(int i=0;i<addtionalLogServerIDs.size();i++){
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName,taskName,taskInputDO);
					
			Row logGatheringInputAddtionalServersRow = new Row("GatheringServers");
			logGatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			logGatheringInputAddtionalServersRow.set("SERVER_ID", addtionalLogServerIDs.get(i));
			
			logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
		}
		persistence.add(logGatheringInputAddtionalServersDataObject);
		
		//deleting removed log servers IDs details
		for(int i=0;i<removedLogServerIDs.size();i++){
			// Deletes the Task_Input rows and the GatheringServers row for each removed server in
			// memory; both are written by the two updates after the loop.
			Row tempRow = gatheringServersDataObject.getRow("GatheringServers",new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"),removedLogServerIDs.get(i),0));
			long tempTaskInstanceID = (((Long)tempRow.get("INSTANCE_ID")).longValue());
			taskInputDataObject.deleteRows("Task_Input",new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"),Long.valueOf(tempTaskInstanceID),0));
			gatheringServersDataObject.deleteRow(tempRow);
		}
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		
		// The scheduler receives scheduleDO only after all server rows have been reconciled.
		scheduler.updateSchedule(scheduleDO);
		
		criteria1=new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		// The organization ID comes from the first ScheduleInfo row for the schedule, as in the
		// message-log update.
		long organizationID = (Long)persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID");
		String status = TaskGatheringStatus.getTaskStatus(organizationID, taskName);
		// Moves a "SERVER_DEFAULT_" status for this taskName to "SERVER_UPDATED"; any other status
		// is left unchanged.
		if(status!= null && status.contains("SERVER_DEFAULT_")){
			TaskGatheringStatus.updateStatus(organizationID, taskName, "SERVER_UPDATED");
			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread()+taskName+"  Task status updated : SERVER_UPDATED");
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + taskName+": updateLogGatheringSchedule Method End...");

	}
}
