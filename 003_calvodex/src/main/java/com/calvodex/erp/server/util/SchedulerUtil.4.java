package com.calvodex.erp.server.util;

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
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and edits log-gathering schedules: the schedule and calendar rows, one scheduled task
 * per log server, a GatheringPeriod row, and GatheringServers rows that map each task instance to
 * its server.
 */
public class SchedulerUtil 
{
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * gatherTaskInput must hold "rangeDateType" and "logServerIDs", or this throws a
	 * NullPointerException. "Customize" also needs "fromDate" and "toDate" in yyyy-mm-dd form, or
	 * Date.valueOf throws IllegalArgumentException. An empty server list schedules no task and
	 * stores only the period row.
	 */
	public void createOWALogGatheringSchedule(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception 
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" createOWALogGatheringSchedule Method Begin...");

		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//Populate Schedule Task Values
		Row scheduleRow = populateScheduleTaskValues(organizationID,scheduleName,scheduleDescription,taskName,scheduleTypeInput,gatherTaskInput);
		Long scheduleID =(Long) scheduleRow.get("SCHEDULE_ID");
		
		//Populate Calendar Table Values
		populateCalendarTableValues(scheduleID,taskName,scheduleTypeInput);
		
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>)gatherTaskInput.get ("logServerIDs");
		String rangeDateType =  (String) gatherTaskInput.get ("rangeDateType");
		String tempFromDate =  (String) gatherTaskInput.get ("fromDate");
		String tempToDate =  (String) gatherTaskInput.get ("toDate");
		String lastNDaysRange =  (String) gatherTaskInput.get ("lastNDaysRange");
		DataObject logServersDataObject = persistence.constructDataObject();
		 
		Row logGatheringPeriodRow = new Row("GatheringPeriod");
		logGatheringPeriodRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		logGatheringPeriodRow.set("RANGE_DATE_TYPE", rangeDateType);
		// Type names are matched ignoring case. Any other type is stored as given, with FROM_DATE
		// and TO_DATE left unset.
		if (rangeDateType.equalsIgnoreCase("Customize")) 
		{
			logGatheringPeriodRow.set("FROM_DATE", Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE", Date.valueOf(tempToDate));
		}
		else if (rangeDateType.equalsIgnoreCase("Last N Days")) 
		{
			// For "Last N Days" the column is overwritten with lastNDaysRange, so it holds the
			// range value rather than the type name. The update method does the same.
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", lastNDaysRange);
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		else if (rangeDateType.equalsIgnoreCase("Yesterday")) 
		{
			logGatheringPeriodRow.set("FROM_DATE", null);
			logGatheringPeriodRow.set("TO_DATE", null);
		}
		logServersDataObject.addRow(logGatheringPeriodRow);
		// Each server gets its own Task_Input DataObject and its own scheduleTask call. Its
		// GatheringServers row is only collected here and written with the period row after the
		// loop. A failure partway through leaves the earlier tasks scheduled with no mapping rows
		// stored.
		for(int i=0; i<tempLogServerIDs.size();i++ )
		{
			DataObject taskInputDO = persistence.constructDataObject();
			
			Row gatheringServersRow = new Row("GatheringServers");
			Row taskInputRow = new Row("Task_Input");
			Long tempLogServerID = (Long)tempLogServerIDs.get (i);
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID",  tempLogServerID);
			logServersDataObject.addRow(gatheringServersRow);
			
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));		
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		persistence.add(logServersDataObject);

		logger.log(Level.CONFIG, Thread.currentThread()+" createOWALogGatheringSchedule Method End...");
	}



	/**
	 * Finds the schedule by name and syncs its servers with "logServerIDs". Removed servers lose
	 * their task input and mapping row, and new servers get new tasks. The same keys are required
	 * as on create.
	 */
	public void updateOWALogGatheringSchedule(String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception 
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//Update Schedule Task Values
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,0,false));
		Row scheduleRow = updateScheduleTaskValues(scheduleDO ,scheduleName,scheduleDescription,taskName,scheduleTypeInput,gatherTaskInput);
		
		//Update Calendar Table Values
		updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		
		//Update SetUp Tabls Values
		ArrayList<Long> newLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> dbLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalLogServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedLogServerIDs = new ArrayList<Long>();
		String tempFromDate =  (String) gatherTaskInput.get ("fromDate");
		String tempToDate =  (String) gatherTaskInput.get ("toDate");
		String rangeDateType =  (String) gatherTaskInput.get ("rangeDateType");
		String lastNDaysRange =  (String) gatherTaskInput.get ("lastNDaysRange");
		
		ArrayList<Long> tempLogServerIDs = (ArrayList<Long>) gatherTaskInput.get ("logServerIDs");
		for(int i=0; i<tempLogServerIDs.size();i++ )
		{
			Long tempLogServerID = tempLogServerIDs.get(i);
			newLogServerIDs.add(tempLogServerID);
		}

		// Loads the GatheringServers rows whose Task_Input row belongs to this schedule.
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
		Column col1 =  Column.getColumn("GatheringServers", "*"); 
		ArrayList colsList = new ArrayList();
		colsList.add(col1);
		sq.addSelectColumns(colsList);

		Criteria criteria1 =  new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"), 0);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0);
		Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), 2);
		sq.addJoin(join);

		DataObject gatheringServersDataObject = persistence.get(sq);
		DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));


		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while (rowIterator.hasNext())
		{
			Row tempRow = rowIterator.next();
			dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		}
		// Diff between stored and requested servers. For example, stored [1,2,3] and requested
		// [2,3,4] give removed [1] and additional [4]. Servers present in both are left untouched.
		for(int i=0;i<dbLogServerIDs.size();i++)
		{
			if(!newLogServerIDs.contains(dbLogServerIDs.get(i)))
			{
				removedLogServerIDs.add(dbLogServerIDs.get(i));
			}
		}

		for(int i=0;i<newLogServerIDs.size();i++)
		{
			if(!dbLogServerIDs.contains(newLogServerIDs.get(i)))
			{
				addtionalLogServerIDs.add(newLogServerIDs.get(i));
			}
		}


		// Each removed server's Task_Input row is found through the INSTANCE_ID on its mapping
		// row, so both rows are deleted together. Both DataObjects are written once, after the
		// loop.
		for(int i=0;i<removedLogServerIDs.size();i++)
		{
			Row tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedLogServerIDs.get(i), 0));
			long tempTaskInstanceID = ((Long)(tempRow.get("INSTANCE_ID"))).longValue();
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Long.valueOf(tempTaskInstanceID), 0));

			gatheringServersDataObject.deleteRow(tempRow);
		}
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);


		DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));

		int size = logGatheringPeriodDataObject.size("GatheringPeriod");
		// The period is only updated when a row already exists. No row is created here.
		if(size > 0)
		{		
			Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
			row.set("RANGE_DATE_TYPE",rangeDateType);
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
			else if (rangeDateType.equalsIgnoreCase("Yesterday")) 
			{
				row.set("FROM_DATE", null);
				row.set("TO_DATE", null);
			}
			logGatheringPeriodDataObject.updateRow(row);
			persistence.update(logGatheringPeriodDataObject);
		}

		//Scheduling new Tasks for the additional LogServers

		DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
		// Each task is scheduled before its mapping row is built, and all mapping rows are added
		// together after the loop.
		for(int i=0;i<addtionalLogServerIDs.size();i++)
		{
			DataObject taskInputDO = persistence.constructDataObject();
			
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));		
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

			Row logGatheringInputAddtionalServersRow = new Row("GatheringServers");
			logGatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			logGatheringInputAddtionalServersRow.set("SERVER_ID",addtionalLogServerIDs.get(i));	
			logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow );
		}
		persistence.add(logGatheringInputAddtionalServersDataObject);
	
		// The schedule DataObject is handed to the scheduler last, after the task inputs, server
		// rows and period are written.
		scheduler.updateSchedule(scheduleDO);
		logger.log(Level.CONFIG, Thread.currentThread()+" updateOWALogGatheringSchedule Method End...");
	}


	/**
	 * Writes the Schedule and Scheduled_Task rows, plus a retry row, then the ScheduleInfo
	 * credential row and the DataSources row. Returns the schedule row, whose SCHEDULE_ID callers
	 * use to link their own rows.
	 */
	public Row populateScheduleTaskValues(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatheringTaskInput) throws Exception 
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" Task - "+taskName+" - populateScheduleTaskValues Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject data = persistence.constructDataObject();

		DataObject taskEngineDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"), taskName, 0));
		Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");

		Row scheduleRow = new Row("Schedule");

		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION", scheduleDescription);


		Row scheduledTaskRow = new Row("Scheduled_Task");

		scheduledTaskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduledTaskRow.set("TASK_ID", taskengineRow.get("TASK_ID"));
		scheduledTaskRow.set("AUDIT_FLAG",true);
		scheduledTaskRow.set("TRANSACTION_TIME",new Integer(-1));
		scheduledTaskRow.set("SKIP_MISSED_SCHEDULE",true);
		scheduledTaskRow.set("REMOVE_ON_EXPIRY",true);

		// "Mailbox Content" and "Public Folder Content" (ignoring case) get neither a retry
		// handler nor a ScheduledTask_Retry row. This check and the one below must match.
		if(!(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")))
		{
			scheduledTaskRow.set("RETRY_HANDLER","com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
		}
		data.addRow(scheduleRow);
		data.addRow(scheduledTaskRow);

		if(!(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")))
		{
			Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry");
			scheduledTaskRetryRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduledTaskRetryRow.set("TASK_ID",taskengineRow.get("TASK_ID"));
			// One retry, 10 minutes after a failure, with a retry factor of 0.
			scheduledTaskRetryRow.set("RETRY_COUNT", new Integer(1));
			scheduledTaskRetryRow.set("RETRY_TIME_PERIOD", new Long(10));
			scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME","minutes");
			scheduledTaskRetryRow.set("RETRY_FACTOR",  new Integer(0));
			data.addRow(scheduledTaskRetryRow);
		}
		
		// The schedule rows are committed here, before the credential and data source rows. A
		// failure after this point leaves the schedule stored without them.
		persistence.add(data);
		
		//Setting up Credentials Info
		DataObject organizationsDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations", "ORG_ID"), organizationID, 0));
		Row orgRow = organizationsDataObject.getFirstRow("Organizations");


		DataObject dataObject =  persistence.constructDataObject();
		Row scheduleCredentialRow ;
		
		// The flag is unboxed by the if below, so a missing key throws a NullPointerException.
		// "scheduleType" must also be present.
		Boolean defaultCredentialsUsedFlag = (Boolean) gatheringTaskInput.get ("defaultCredentialsUsedFlag"); 
		String scheduleType = (String) scheduleTypeInput.get("scheduleType");
		scheduleCredentialRow = new Row("ScheduleInfo");
		Boolean runImmediatelyFlag = false;
		if(scheduleType.equalsIgnoreCase("Run Immediately"))
		{
			runImmediatelyFlag=true;
		}
		else
		{
			runImmediatelyFlag=false;
		}

		// With default credentials, the organization's CREDENTIAL_ID is reused. Otherwise a new
		// CREDENTIALS row holds the encrypted password and is linked by its own CREDENTIAL_ID in
		// the same DataObject.
		if(defaultCredentialsUsedFlag )
		{
			scheduleCredentialRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID", orgRow.get("ORG_ID"));
			scheduleCredentialRow.set("CREDENTIAL_ID", orgRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED",defaultCredentialsUsedFlag);
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			dataObject.addRow(scheduleCredentialRow);
			
			
		}
		else
		{
			String tempUserName = (String) gatheringTaskInput.get ("userName");
			String tempPassword = (String) gatheringTaskInput.get ("password");
			String tempDomainName = (String) gatheringTaskInput.get ("domainName");
			
			Row credentialsRow = new Row("CREDENTIALS");
			credentialsRow.set("USER_NAME", tempUserName);
			credentialsRow.set("PASSWORD",CommonUtil.getEncryptedString(tempPassword)); 
			credentialsRow.set("DOMAIN_NAME", tempDomainName);


			scheduleCredentialRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID", orgRow.get("ORG_ID"));
			scheduleCredentialRow.set("CREDENTIAL_ID", credentialsRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED", false);
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			dataObject.addRow(credentialsRow);
			dataObject.addRow(scheduleCredentialRow);
				
		}

		DataObject dataSourcesDataObject =  persistence.constructDataObject();
		Row row = new Row("DataSources");
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		row.set("DATA_SOURCE_TYPE",(String) gatheringTaskInput.get ("dataSourceType"));
		row.set("DATA_SOURCES", (String) gatheringTaskInput.get ("dataSources"));

		dataSourcesDataObject.addRow(row);
		// Credential rows are added before the data source rows.
		persistence.add(dataObject); 
		persistence.add(dataSourcesDataObject);
		logger.log(Level.CONFIG, Thread.currentThread()+" Task - "+taskName+" - populateScheduleTaskValues Method End...");
		return scheduleRow;
	}

}
