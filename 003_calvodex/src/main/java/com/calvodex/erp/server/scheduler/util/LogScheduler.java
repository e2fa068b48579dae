/*
 * Creates and edits scheduled log gathering jobs for two log kinds, tracked under the status names
 * "Message Tracking Logs" and "OWA Logs". Each create method asks ScheduleHandler for the schedule
 * and its timing rows, then stores one GatheringPeriod row for the date range. For each requested
 * server it also schedules a separate task instance and stores a GatheringServers row that ties
 * the server to that instance. Each update method reloads the schedule by name, rewrites the
 * timing and date range, and compares stored and requested server IDs. It adds tasks for new
 * servers, deletes the task input and server rows of dropped ones, and passes the schedule back to
 * the Scheduler. All four methods finish by moving the per-organization gathering status held by
 * TaskGatheringStatus.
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

/**
 * Has only static methods; the Persistence and Scheduler beans are looked up again on each call,
 * and all state lives behind them.
 */
public class LogScheduler 
{
	/**
	 * Builds a new message tracking schedule for one organization. scheduleTypeInput needs
	 * "scheduleType"; gatherTaskInput needs "logServerIDs" (a list of Long), "rangeDateType" and
	 * the date keys that type uses. The ScheduleHandler calls run first, so a missing key or bad
	 * date later throws after those calls have returned.
	 */
	public static void createMsgLogGatheringSchedule(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createMsgLogGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");
		
		// The returned row gives the SCHEDULE_ID that keys the timing rows, the GatheringPeriod
		// row and the status string below.
		Row scheduleRow=ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		
		// Only the exact, case-sensitive "Hourly" selects periodic timing; any other value, such
		// as "hourly", goes to the calendar table. A missing "scheduleType" makes get return null
		// and equals throw.
		if(scheduleTypeInput.get("scheduleType").equals("Hourly"))                      	
		{
			ScheduleHandler.populatePeriodicTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);		
		}
		else	
		{
			ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		ArrayList<Long> tempLogServerIDs=(ArrayList)gatherTaskInput.get("logServerIDs");
		String rangeDateType=(String)gatherTaskInput.get("rangeDateType");
		String tempFromDate=(String)gatherTaskInput.get("fromDate");
		String tempToDate=(String)gatherTaskInput.get("toDate");
		String lastNDaysRange=(String)gatherTaskInput.get("lastNDaysRange");
		
		  // Gathers the GatheringPeriod row and every GatheringServers row so that one add call
		  // after the loop stores them together.
		  DataObject logServersDataObject=(DataObject)persistence.constructDataObject();
	
		  Row logGatheringPeriodRow=new Row("GatheringPeriod");
		  logGatheringPeriodRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		  logGatheringPeriodRow.set("RANGE_DATE_TYPE",rangeDateType);
		  // The range type picks the columns to fill. For "Customize", both date strings must read
		  // yyyy-mm-dd, or Date.valueOf throws IllegalArgumentException; a null string also
		  // throws.
		  if(rangeDateType.equalsIgnoreCase("Customize"))
		  {
			  logGatheringPeriodRow.set("FROM_DATE",Date.valueOf(tempFromDate));
			  logGatheringPeriodRow.set("TO_DATE",Date.valueOf(tempToDate));
		  }
		  else if(rangeDateType.equalsIgnoreCase("Last N Days"))
		  {
			  // For "Last N Days", the RANGE_DATE_TYPE set above is overwritten with the
			  // lastNDaysRange string, so the row stores that value and not the type name.
			  logGatheringPeriodRow.set("RANGE_DATE_TYPE",lastNDaysRange);
			  logGatheringPeriodRow.set("FROM_DATE",null);
			  logGatheringPeriodRow.set("TO_DATE",null);
		  }else if(rangeDateType.equalsIgnoreCase("Yesterday") || rangeDateType.equalsIgnoreCase("Today")){
			  logGatheringPeriodRow.set("FROM_DATE",null);
			  logGatheringPeriodRow.set("TO_DATE",null);
		  }
		  logServersDataObject.addRow(logGatheringPeriodRow);
		  
		// Schedules one task instance per server. Three IDs give three Task_Input rows and three
		// scheduleTask calls under the same schedule name. An empty list schedules nothing but
		// still stores the GatheringPeriod row.
		for(int i=0;i<tempLogServerIDs.size();i++)
		{
			  
			  DataObject taskInputDO = persistence.constructDataObject();
			  Row gatheringServersRow=new Row("GatheringServers");
			  Row taskInputRow=new Row("Task_Input");           //for task input
			  Long tempLogServerID=tempLogServerIDs.get(i);
			  // Takes INSTANCE_ID from this server's own Task_Input row. The update methods later
			  // follow this link to find and delete a server's task input.
			  gatheringServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
			  gatheringServersRow.set("SERVER_ID",tempLogServerID);
			  logServersDataObject.addRow(gatheringServersRow);

			  // Every task instance made here runs in the LogGatheringThreadPool pool.
			  taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			 
			  taskInputDO.addRow(taskInputRow);
			 
			  scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// Runs only after the loop. If any scheduleTask call throws, none of the collected
		// GatheringPeriod or GatheringServers rows are stored.
		persistence.add(logServersDataObject);
    	
    	// Status changes only when "isDefault" is absent. If there is no status yet and
    	// "isInitialTask" is present, the status becomes SERVER_DEFAULT_ plus the schedule ID, for
    	// example SERVER_DEFAULT_42 for schedule 42. A status that already contains
    	// SERVER_DEFAULT_ becomes SERVER_UPDATED; any other status is left alone.
    	String status = TaskGatheringStatus.getTaskStatus(organizationID, "Message Tracking Logs");
		if (scheduleTypeInput.get("isDefault") == null) {
    		if(status == null && scheduleTypeInput.get("isInitialTask") != null) {
    			TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID"));
    			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " MTL Task status updated : SERVER_DEFAULT");
    		} else if(status != null && status.contains("SERVER_DEFAULT_")) {
    			TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_UPDATED");
    			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " MTL Task status updated : SERVER_UPDATED");
    		}
    	}
		
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createMsgLogGatheringSchedule Method End...");
	}

	/**
	 * Edits an existing message tracking schedule found by name. No organization ID is passed; it
	 * is read from the schedule's ScheduleInfo row at the end. The lookups below expect that row
	 * and the schedule to exist.
	 */
	public static void updateMsgLogGatheringSchedule(String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");
		// Loads the schedule through the Schedule_Pers personality. The ScheduleHandler calls edit
		// this DataObject, and the Scheduler receives it at the end.
		DataObject scheduleDO=persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,0,false));
	
		Row scheduleRow=ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		
		// Uses the same Hourly test as creation, so the current "scheduleType" decides whether the
		// periodic or calendar update runs.
		if(scheduleTypeInput.get("scheduleType").equals("Hourly"))                      	
		{
			ScheduleHandler.updatePeriodicTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);		
		}
		else	
		{
			ScheduleHandler.updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		}
		
		ArrayList<Long> newLogServerIDs=new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs=new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs=new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs=new ArrayList<Long>();
		String tempFromDate=(String)gatherTaskInput.get("fromDate");
		String tempToDate=(String)gatherTaskInput.get("toDate");
		String rangeDateType=(String)gatherTaskInput.get("rangeDateType");
		String lastNDaysRange=(String)gatherTaskInput.get("lastNDaysRange");
		ArrayList<Long> tempLogServerIDs=(ArrayList)gatherTaskInput.get("logServerIDs");
		
		// Copies the requested IDs into the list that serves as the "new" side of the comparison
		// below.
		for(int i=0;i<tempLogServerIDs.size();i++)
		{
			newLogServerIDs.add(tempLogServerIDs.get(i));
		}
		
		// Loads only the GatheringServers rows whose INSTANCE_ID matches a Task_Input row of this
		// schedule. This DataObject is later edited in place to drop removed servers.
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));       
		Column col1 = Column.getColumn("GatheringServers","*");
		ArrayList<Column> colsList= new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),0);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		
		Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
		sq.addJoin(join);		
		DataObject gatheringServersDataObject=(DataObject)persistence.get(sq);
		// Holds every Task_Input row of the schedule, so the removed servers' rows can be deleted
		// from it and written back in one update.
		DataObject taskInputDataObject=(DataObject)persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
		
		Iterator<Row> rowIterator=gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext())
		{
			Row tempRow=(Row)rowIterator.next();
			dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		}	
		
		// Builds both set differences with list contains. Stored [1, 2, 3] against requested [2,
		// 3, 4] gives removed [1] and additional [4]. Servers 2 and 3 appear in neither list, so
		// their existing tasks stay as they are.
		for(int i=0;i<dbLogServerIDs.size();i++)
		{
			if(newLogServerIDs.contains(dbLogServerIDs.get(i)))
			{
				//do nothing just leave that id in both the list
			}
			else
			{
				removedLogServerIDs.add(dbLogServerIDs.get(i)); 
			}
		}
		
		for(int i=0;i<newLogServerIDs.size();i++)
		{
			if(dbLogServerIDs.contains(newLogServerIDs.get(i)))
			{
				//do nothing just leave that id in both the list
			}
			else
			{
				addtionalLogServerIDs.add(newLogServerIDs.get(i)); 
			}
		}
		
		// Only an existing GatheringPeriod row is changed. If the schedule has none, the new date
		// range is not saved.
		DataObject logGatheringPeriodDataObject=persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
		int size = logGatheringPeriodDataObject.size("GatheringPeriod");

		if(size>0)
		{
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE",rangeDateType);
			// Maps the range type as creation does. A type outside these three, such as "Today",
			// keeps the FROM_DATE and TO_DATE already stored in the row.
			if(rangeDateType.equalsIgnoreCase("Customize"))
			  {
				row.set("FROM_DATE",Date.valueOf(tempFromDate));
				row.set("TO_DATE",Date.valueOf(tempToDate));
			  }
			  else if(rangeDateType.equalsIgnoreCase("Last N Days"))
			  {
				  row.set("RANGE_DATE_TYPE",lastNDaysRange);
				  row.set("FROM_DATE",null);
				  row.set("TO_DATE",null);
			  }
			  else if(rangeDateType.equalsIgnoreCase("Yesterday")){
				  row.set("FROM_DATE",null);
				  row.set("TO_DATE",null);
			  }
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}

		DataObject logGatheringInputAddtionalServersDataObject=(DataObject)persistence.constructDataObject();
		// Each added server gets a fresh task instance. It is scheduled first, and then its
		// GatheringServers row is built from that task row's INSTANCE_ID.
		for(int i=0;i<addtionalLogServerIDs.size();i++)
		{
			Row logGatheringInputAddtionalServersRow;
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow=new Row("Task_Input");           //for task input

		    taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
		    taskInputDO.addRow(taskInputRow);
		    scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		  
		    logGatheringInputAddtionalServersRow=new Row("GatheringServers");
		    logGatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
		    logGatheringInputAddtionalServersRow.set("SERVER_ID",addtionalLogServerIDs.get(i));
		    logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
		}
		
		// Stores all new server rows in one call. When no server was added, the DataObject is
		// empty.
		persistence.add(logGatheringInputAddtionalServersDataObject);
		
		// For each removed server, the first stored row with that SERVER_ID gives the INSTANCE_ID
		// whose Task_Input row is deleted, and then that server row is deleted. Both deletions
		// stay in memory until the updates below.
		for(int i=0;i<removedLogServerIDs.size();i++)
		{
			Row tempRow=gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers","SERVER_ID"),removedLogServerIDs.get(i),0));
		    long tempTaskInstanceID =(((Long)tempRow.get("INSTANCE_ID")).longValue());
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"),tempTaskInstanceID,0));
		    gatheringServersDataObject.deleteRow(tempRow);		    	
		}
		
		// Writes the task input deletions, then the server row deletions, and only then passes the
		// edited schedule to the Scheduler.
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		scheduler.updateSchedule(scheduleDO);

		// Reuses criteria1 to find the schedule's ScheduleInfo row and read its ORG_ID. Unboxing
		// into a long throws if ORG_ID is null.
		criteria1 = new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		long organizationID =  ((Long) persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID"));
		
	    // On update, a status holding SERVER_DEFAULT_ always moves to SERVER_UPDATED, with no
	    // check of "isDefault" or "isInitialTask".
	    String status = TaskGatheringStatus.getTaskStatus(organizationID, "Message Tracking Logs");
	    if(status != null && status.contains("SERVER_DEFAULT_")) {
    		TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_UPDATED");
    		ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " MTL Task status updated : SERVER_UPDATED");
    	}
	    ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method End...");
	}
	
	
	/**
	 * Builds an OWA log gathering schedule with the same steps as the message tracking version.
	 * Timing always goes to the calendar table, whatever "scheduleType" holds, and status is kept
	 * under "OWA Logs".
	 */
	public static void createOWALogGatheringSchedule(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createOWALogGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");
		
		Row scheduleRow=ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
				
		// Has no Hourly branch, so scheduleTypeInput goes straight to calendar timing.
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		ArrayList<Long> tempLogServerIDs=(ArrayList)gatherTaskInput.get("logServerIDs");
		String rangeDateType=(String)gatherTaskInput.get("rangeDateType");
		String tempFromDate=(String)gatherTaskInput.get("fromDate");
		String tempToDate=(String)gatherTaskInput.get("toDate");
		String lastNDaysRange=(String)gatherTaskInput.get("lastNDaysRange");

		DataObject logServersDataObject=persistence.constructDataObject();
	
		Row logGatheringPeriodRow=new Row("GatheringPeriod");
		logGatheringPeriodRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		logGatheringPeriodRow.set("RANGE_DATE_TYPE",rangeDateType);
		// "Customize" needs both dates as yyyy-mm-dd strings for Date.valueOf; "Last N Days"
		// stores the lastNDaysRange string as the type.
		if(rangeDateType.equalsIgnoreCase("Customize"))
		  {
			logGatheringPeriodRow.set("FROM_DATE",Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE",Date.valueOf(tempToDate));
		  }
		  else if(rangeDateType.equalsIgnoreCase("Last N Days"))
		  {
			  logGatheringPeriodRow.set("RANGE_DATE_TYPE",lastNDaysRange);
			  logGatheringPeriodRow.set("FROM_DATE",null);
			  logGatheringPeriodRow.set("TO_DATE",null);
		  }else if(rangeDateType.equalsIgnoreCase("Yesterday")){
			  logGatheringPeriodRow.set("FROM_DATE",null);
			  logGatheringPeriodRow.set("TO_DATE",null);
		  }
		logServersDataObject.addRow(logGatheringPeriodRow);
		  
		// One Task_Input row and one scheduleTask call per server, each linked to its
		// GatheringServers row by the INSTANCE_ID read from that task row.
		for(int i=0;i<tempLogServerIDs.size();i++)
		{
			  
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringServersRow=new Row("GatheringServers");
			Row taskInputRow=new Row("Task_Input");           //for task input
			Long tempLogServerID=tempLogServerIDs.get(i);
			gatheringServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID",tempLogServerID);
			logServersDataObject.addRow(gatheringServersRow);

			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			 
			taskInputDO.addRow(taskInputRow);
			 
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// Stores the period and server rows only after every task was scheduled without throwing.
		persistence.add(logServersDataObject);
		
		// Follows the same status rules as message tracking creation, keyed by "OWA Logs", so
		// SERVER_DEFAULT_ plus the schedule ID is set only for an initial task with no prior
		// status.
		String status = TaskGatheringStatus.getTaskStatus(organizationID, "OWA Logs");
		if (scheduleTypeInput.get("isDefault") == null) {
    		if(status == null && scheduleTypeInput.get("isInitialTask") != null) {
    			TaskGatheringStatus.updateStatus(organizationID, "OWA Logs", "SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID"));
    			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " OWA Task status updated : SERVER_DEFAULT");
    		} else if(status != null && status.contains("SERVER_DEFAULT_")) {
    			TaskGatheringStatus.updateStatus(organizationID, "OWA Logs", "SERVER_UPDATED");
    			ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " OWA Task status updated : SERVER_UPDATED");
    		}
    	}
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createOWALogGatheringSchedule Method End...");
	}
	
	/**
	 * Edits an existing OWA schedule by name. It matches updateMsgLogGatheringSchedule, except
	 * that timing always uses the calendar update and status is kept under "OWA Logs".
	 */
	public static void updateOWALogGatheringSchedule(String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");
		DataObject scheduleDO=persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,0,false));
	
		Row scheduleRow=ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		
		// Always updates calendar timing; "scheduleType" is not checked here.
		ScheduleHandler.updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		
		ArrayList<Long> newLogServerIDs=new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs=new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs=new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs=new ArrayList<Long>();
		String tempFromDate=(String)gatherTaskInput.get("fromDate");
		String tempToDate=(String)gatherTaskInput.get("toDate");
		String rangeDateType=(String)gatherTaskInput.get("rangeDateType");
		String lastNDaysRange=(String)gatherTaskInput.get("lastNDaysRange");
		ArrayList<Long> tempLogServerIDs=(ArrayList)gatherTaskInput.get("logServerIDs");
		
		for(int i=0;i<tempLogServerIDs.size();i++)
		{
			newLogServerIDs.add(tempLogServerIDs.get(i));
		}
		
		// Through the join, only this schedule's GatheringServers rows are loaded, and their
		// SERVER_ID values become the stored side of the comparison.
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));       
		Column col1 = Column.getColumn("GatheringServers","*");
		ArrayList<Column> colsList= new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),0);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		
		Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
		sq.addJoin(join);		
		DataObject gatheringServersDataObject=(DataObject)persistence.get(sq);
		DataObject taskInputDataObject=(DataObject)persistence.get("Task_Input",new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
			
		Iterator<Row> rowIterator=gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext())
		{
			Row tempRow=(Row)rowIterator.next();
			dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		}	
		
		// Stored [5, 6] against requested [6] gives removed [5] and no additions; requested []
		// removes every stored server.
		for(int i=0;i<dbLogServerIDs.size();i++)
		{
			if(newLogServerIDs.contains(dbLogServerIDs.get(i)))
			{
				//do nothing just leave that id in both the list
			}
			else
			{
				removedLogServerIDs.add(dbLogServerIDs.get(i)); 
			}
		}
		
		for(int i=0;i<newLogServerIDs.size();i++)
		{
			if(dbLogServerIDs.contains(newLogServerIDs.get(i)))
			{
				//do nothing just leave that id in both the list
			}
			else
			{
				addtionalLogServerIDs.add(newLogServerIDs.get(i)); 
			}
		}
		
		// Rewrites the date range only when a GatheringPeriod row exists for this schedule.
		DataObject logGatheringPeriodDataObject=persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0));
		int size = logGatheringPeriodDataObject.size("GatheringPeriod");

		if(size>0)
		{
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE",rangeDateType);
			// A type other than "Customize", "Last N Days" or "Yesterday" keeps the dates already
			// stored in the row.
			if(rangeDateType.equalsIgnoreCase("Customize"))
			  {
				row.set("FROM_DATE",Date.valueOf(tempFromDate));
				row.set("TO_DATE",Date.valueOf(tempToDate));
			  }
			  else if(rangeDateType.equalsIgnoreCase("Last N Days"))
			  {
				  row.set("RANGE_DATE_TYPE",lastNDaysRange);
				  row.set("FROM_DATE",null);
				  row.set("TO_DATE",null);
			  }else if(rangeDateType.equalsIgnoreCase("Yesterday")){
				  row.set("FROM_DATE",null);
				  row.set("TO_DATE",null);
			  }
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}

		DataObject logGatheringInputAddtionalServersDataObject=(DataObject)persistence.constructDataObject();
		// Schedules a task for each added server before building its GatheringServers row from
		// that task's INSTANCE_ID.
		for(int i=0;i<addtionalLogServerIDs.size();i++)
		{
			Row logGatheringInputAddtionalServersRow;
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow=new Row("Task_Input");           //for task input

			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		  
			logGatheringInputAddtionalServersRow=new Row("GatheringServers");
			logGatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
			logGatheringInputAddtionalServersRow.set("SERVER_ID",addtionalLogServerIDs.get(i));
			logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
		    
		}
		
		persistence.add(logGatheringInputAddtionalServersDataObject);
		
		// Deletes each removed server's task input by the INSTANCE_ID on its first matching row,
		// and then the server row itself.
		for(int i=0;i<removedLogServerIDs.size();i++)
		{
			Row tempRow=gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers","SERVER_ID"),removedLogServerIDs.get(i),0));
		    long tempTaskInstanceID =(((Long)tempRow.get("INSTANCE_ID")).longValue());
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"),tempTaskInstanceID,0));
		    gatheringServersDataObject.deleteRow(tempRow);		    	
		}
		
		// Writes the deletions before the schedule update, in the same order as the message
		// tracking update.
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		scheduler.updateSchedule(scheduleDO);

		criteria1 = new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);
		// Reads the organization from ScheduleInfo, because this method has no organization
		// parameter.
		long organizationID =  ((Long) persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID"));
		
	    // A SERVER_DEFAULT_ status for OWA logs always becomes SERVER_UPDATED here; any other
	    // status is left unchanged.
	    String status = TaskGatheringStatus.getTaskStatus(organizationID, "OWA Logs");
	    if(status != null && status.contains("SERVER_DEFAULT_")) {
    		TaskGatheringStatus.updateStatus(organizationID, "OWA Logs", "SERVER_UPDATED");
    		ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " OWA Task status updated : SERVER_UPDATED");
    	}
	    ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateOWALogGatheringSchedule Method End...");
	}

}
