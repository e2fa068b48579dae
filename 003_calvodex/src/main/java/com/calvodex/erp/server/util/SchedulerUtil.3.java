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
 * Creates and updates gathering schedules, along with their calendar, task input and source rows.
 * Every method looks up the Persistence and Scheduler beans on each call.
 */
public class SchedulerUtil
{
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Updates the schedule named scheduleName and aligns its ContentSources rows with
	 * publicFolderIDsList. The first ContentKeywords row is overwritten from gatherTaskInput.
	 */
	public void updatePublicFolderContentGatheringSchedule(String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		Row scheduleRow = null;
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0,false));
		
		scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"),taskName, scheduleTypeInput);
		Row contentGatheringKeywordsRow = null;
		
		ArrayList<Long> dbPublicFolderIDs = new ArrayList<Long>();
		ArrayList<Long> additionalPublicFolderIDs = new ArrayList<Long>();
		ArrayList<Long> removedPublicFolderIDs = new ArrayList<Long>();
		ArrayList<Long> newPublicFolderIDs = (ArrayList) gatherTaskInput.get("publicFolderIDsList");
		String dataSourceType = (String)gatherTaskInput.get("dataSourceType");
		SelectQuery sq = new SelectQueryImpl(new Table("ContentSources"));
		Column col1 = Column.getColumn("ContentSources","*");
	    ArrayList colsList = new ArrayList();
	    colsList.add(col1);
	    sq.addSelectColumns(colsList);
	    Criteria criteria1 = new Criteria(Column.getColumn("ContentSources","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),0);
	    Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"),0);
	    Join join = new Join("ContentSources","Task_Input",criteria2.and(criteria1),2);
	    sq.addJoin(join);
	    DataObject contentGatheringPublicDataObject = persistence.get(sq);
	    logger.log(Level.CONFIG,Thread.currentThread()+" "+contentGatheringPublicDataObject.toString());
	    Row tempRow;
	    Iterator<Row> rowIterator = contentGatheringPublicDataObject.getRows("ContentSources");
	    // Every added source reuses the INSTANCE_ID of the last ContentSources row read below. If
	    // the schedule has no such rows yet, the value stays -1 and the new rows are written with
	    // -1.
	    Long instanceID = new Long(-1);
	    while(rowIterator.hasNext())
	    {
	    	tempRow = rowIterator.next();
	    	instanceID = (Long)tempRow.get("INSTANCE_ID");
	    	dbPublicFolderIDs.add((Long)tempRow.get("SOURCE_ID"));
	    	logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - DB Public Folder : "+(Long)tempRow.get("SOURCE_ID"));
	    }
	    // Set difference in both directions, compared by Long value: db [1,2,3] and new [2,3,4]
	    // give removed [1] and additional [4]. A null publicFolderIDsList fails here, and a value
	    // repeated in the new list is added twice.
	    for(int i=0;i<dbPublicFolderIDs.size();i++)
		{
			if(!(newPublicFolderIDs.contains(dbPublicFolderIDs.get(i))))
				removedPublicFolderIDs.add(dbPublicFolderIDs.get(i));
		}
		for(int i=0;i<newPublicFolderIDs.size();i++)
		{
			if(!(dbPublicFolderIDs.contains(newPublicFolderIDs.get(i))))
				additionalPublicFolderIDs.add(newPublicFolderIDs.get(i));
		}
		for(int i=0;i<removedPublicFolderIDs.size();i++)
		{
			logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - Removed Public Folder : "+removedPublicFolderIDs.get(i));
			tempRow = contentGatheringPublicDataObject.getRow("ContentSources", new Criteria(Column.getColumn("ContentSources", "SOURCE_ID"), removedPublicFolderIDs.get(i),0));
			contentGatheringPublicDataObject.deleteRow(tempRow);
		}
		// Removals are written before additions, so a folder ID is never inserted while its old
		// row is still pending deletion.
		persistence.update(contentGatheringPublicDataObject);
		
		DataObject gatheringInputAddtionalPublicFolderPathsDataObject = persistence.constructDataObject();
	    Row row;
		for(int i=0;i<additionalPublicFolderIDs.size();i++)
		{
			row = new Row("ContentSources");
			row.set("INSTANCE_ID", instanceID);
			row.set("SOURCE_TYPE",dataSourceType);
			row.set("SOURCE_ID",additionalPublicFolderIDs.get(i));
			logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - Added Public Folder : "+additionalPublicFolderIDs.get(i));
			gatheringInputAddtionalPublicFolderPathsDataObject.addRow(row);
		}
		persistence.add(gatheringInputAddtionalPublicFolderPathsDataObject);
		
		DataObject contentGatheringKeywordsDataObject = persistence.get("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), (Long)scheduleRow.get("SCHEDULE_ID"),0));
		int size = contentGatheringKeywordsDataObject.size("ContentKeywords");
		
		if(size > 0){
			contentGatheringKeywordsRow = contentGatheringKeywordsDataObject.getFirstRow("ContentKeywords");
		}else{
		    contentGatheringKeywordsRow = null;
		}
		
		// With no ContentKeywords row for this schedule, the keyword inputs are ignored and none
		// is created. The update below then has nothing to write.
		if(contentGatheringKeywordsRow!=null)
		{
			contentGatheringKeywordsRow.set("SCHEDULE_ID",(Long)scheduleRow.get("SCHEDULE_ID"));
			contentGatheringKeywordsRow.set("SUBJECT_KEYWORD",(String)gatherTaskInput.get("messageSubjectKeywords"));
			contentGatheringKeywordsRow.set("BODY_KEYWORD",(String)gatherTaskInput.get("messageBodyKeywords"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY",(String)gatherTaskInput.get("attachmentFileNameKeywords"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY",(String)gatherTaskInput.get("attachmentFileExtensionKeywords"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_REL",(String)gatherTaskInput.get("attachmentFileSizeRelation"));
			// Each cast throws ClassCastException if gatherTaskInput holds another type under that
			// key. A missing key yields null.
			contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY",(Long)gatherTaskInput.get("attachmentFileSizeKeyword"));
			contentGatheringKeywordsRow.set("SUBJECT_KEYWORD_FLAG",(Boolean)gatherTaskInput.get("messageSubjectKeywordsFlag"));
			contentGatheringKeywordsRow.set("BODY_KEYWORD_FLAG",(Boolean)gatherTaskInput.get("messageBodyKeywordsFlag"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY_FLAG",(Boolean)gatherTaskInput.get("attachmentFileNameKeywordsFlag"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY_FLAG",(Boolean)gatherTaskInput.get("attachmentFileExtensionKeywordsFlag"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY_FLAG",(Boolean)gatherTaskInput.get("attachmentFileSizeKeywordFlag"));
			contentGatheringKeywordsDataObject.updateRow(contentGatheringKeywordsRow);
		}
		persistence.update(contentGatheringKeywordsDataObject);
		// The schedule data object changed by the helper calls above is written last, after all
		// source and keyword changes.
		scheduler.updateSchedule(scheduleDO);
		logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule Method End...");
	}
		
		/**
		 * Creates a schedule for organizationID with a GatheringPeriod row and one scheduled task
		 * per ID in logServerIDs.
		 */
		public void createMsgLogGatheringSchedule(Long organizationID,String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception{
			logger.log(Level.CONFIG,Thread.currentThread()+" createMsgLogGatheringSchedule Method Begin...");
			
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			Row scheduleRow = null;
			scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
			populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"),taskName,scheduleTypeInput);
			
			ArrayList<Long> tempLogServerIDs = (ArrayList)gatherTaskInput.get("logServerIDs");
			String rangeDateType = (String)gatherTaskInput.get("rangeDateType");
			String tempFromDate = (String)gatherTaskInput.get("fromDate");
			String tempToDate = (String)gatherTaskInput.get("toDate");
			String lastNDaysRange = (String)gatherTaskInput.get("lastNDaysRange");
			DataObject logServersDataObject = persistence.constructDataObject();
			Row logGatheringPeriodRow = new Row("GatheringPeriod");
			logGatheringPeriodRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", rangeDateType);
			if(rangeDateType.equalsIgnoreCase("Customize")){
				// Date.valueOf accepts only the form yyyy-[m]m-[d]d and throws
				// IllegalArgumentException otherwise. A null rangeDateType throws before this.
				logGatheringPeriodRow.set("FROM_DATE",Date.valueOf(tempFromDate));
				logGatheringPeriodRow.set("TO_DATE",Date.valueOf(tempToDate));
			}else if(rangeDateType.equalsIgnoreCase("Last N Days")){
				// For "Last N Days", RANGE_DATE_TYPE is overwritten with the lastNDaysRange value,
				// so the stored column holds that range string, not the type label. Any type other
				// than the three handled leaves FROM_DATE and TO_DATE unset.
				logGatheringPeriodRow.set("RANGE_DATE_TYPE",lastNDaysRange);
				logGatheringPeriodRow.set("FROM_DATE", null);
				logGatheringPeriodRow.set("TO_DATE", null);
			}else if(rangeDateType.equalsIgnoreCase("Yesterday")){
				logGatheringPeriodRow.set("FROM_DATE", null);
				logGatheringPeriodRow.set("TO_DATE", null);
			}
			logServersDataObject.addRow(logGatheringPeriodRow);
			// One Task_Input row and one scheduled task per log server. An empty list schedules
			// nothing and stores only the period row.
			for(int i=0;i<tempLogServerIDs.size();i++)
			{
				DataObject taskInputDO = persistence.constructDataObject();
				Row gatheringServersRow = new Row("GatheringServers");
				Row taskInputRow = new Row("Task_Input");
				Long tempLogServerID = tempLogServerIDs.get(i);
				gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
				gatheringServersRow.set("SERVER_ID", tempLogServerID);
				logServersDataObject.addRow(gatheringServersRow);
				taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
				taskInputDO.addRow(taskInputRow);
				scheduler.scheduleTask(scheduleName , taskName, taskInputDO);
			}
			// GatheringServers rows and the period row are stored in one add, after every task has
			// been scheduled.
			persistence.add(logServersDataObject);
			logger.log(Level.CONFIG,Thread.currentThread()+" createMsgLogGatheringSchedule Method End...");
		}

		/**
		 * Updates the schedule named scheduleName and its period row. Tasks and GatheringServers
		 * rows are added or removed so they match logServerIDs.
		 */
		public void updateMsgLogGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception{
			logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
			
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			Row scheduleRow = null;
			DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0,false));
			scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
			updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"),taskName, scheduleTypeInput);
			
			ArrayList<Long> newLogServerIDs = new ArrayList<Long>();
			ArrayList<Long> dbLogServerIDs = new ArrayList<Long>();
			ArrayList<Long> addtionalLogServerIDs = new ArrayList<Long>();
			ArrayList<Long> removedLogServerIDs = new ArrayList<Long>();
			String tempFromDate = (String)gatherTaskInput.get("fromDate");
			String tempToDate = (String)gatherTaskInput.get("toDate");
			String rangeDateType = (String)gatherTaskInput.get("rangeDateType");
			String lastNDaysRange = (String)gatherTaskInput.get("lastNDaysRange");
			ArrayList<Long> tempLogServerIDs = (ArrayList)gatherTaskInput.get("logServerIDs");
			// Copies the input list so later lookups run on a separate list.
			for(int i=0;i<tempLogServerIDs.size();i++)
			{
				newLogServerIDs.add(tempLogServerIDs.get(i));
			}
			SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));

			Column col1 = Column.getColumn("GatheringServers","*");
		    ArrayList colsList = new ArrayList();
		    colsList.add(col1);
		    sq.addSelectColumns(colsList);
		    Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),0);
		    Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"),0);
		    Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
		    sq.addJoin(join);
		    DataObject gatheringServersDataObject = persistence.get(sq);
		    // All Task_Input rows of this schedule are loaded so that those of removed servers can
		    // be deleted.
		    DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"), 0));
			Row tempRow;
		    Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		    while(rowIterator.hasNext())
		    {
		    	tempRow = rowIterator.next();
		    	dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		    }
		    // Same two-way difference as for public folders: db [5,6] and new [6,7] give removed
		    // [5] and additional [7].
		    for(int i=0;i<dbLogServerIDs.size();i++)
			{
				if(!(newLogServerIDs.contains(dbLogServerIDs.get(i))))
				{
					removedLogServerIDs.add(dbLogServerIDs.get(i));
				}
			}
			for(int i=0;i<newLogServerIDs.size();i++)
			{
				if(!(dbLogServerIDs.contains(newLogServerIDs.get(i))))
				{
					addtionalLogServerIDs.add(newLogServerIDs.get(i));
				}
			}
			for(int i=0;i<removedLogServerIDs.size();i++)
			{
				tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedLogServerIDs.get(i),0));
				long tempTaskInstanceID = ((Long)tempRow.get("INSTANCE_ID")).longValue();
				// A removed server's Task_Input row is found through the INSTANCE_ID of its
				// GatheringServers row, so both rows for that server go together.
				taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"),Long.valueOf(tempTaskInstanceID), 0));
				gatheringServersDataObject.deleteRow(tempRow);
			}
			// Task_Input deletions are written before the GatheringServers deletions.
			persistence.update(taskInputDataObject);
			persistence.update(gatheringServersDataObject);
			
			DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"),0));	
			int size = logGatheringPeriodDataObject.size("GatheringPeriod");
			// With no GatheringPeriod row, the period inputs are ignored and none is created. A
			// type other than the three handled changes only RANGE_DATE_TYPE.
			if(size > 0)
			{
				Row row = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
				row.set("RANGE_DATE_TYPE",rangeDateType);
				if(rangeDateType.equalsIgnoreCase("Customize")){
					row.set("FROM_DATE", Date.valueOf(tempFromDate));
					row.set("TO_DATE", Date.valueOf(tempToDate));
				}else if(rangeDateType.equalsIgnoreCase("Last N Days")){
					row.set("RANGE_DATE_TYPE", lastNDaysRange);
					row.set("FROM_DATE", null);
					row.set("TO_DATE", null);
				}else if(rangeDateType.equalsIgnoreCase("Yesterday")){
					row.set("FROM_DATE", null);
					row.set("TO_DATE", null);
				}
				logGatheringPeriodDataObject.updateRow(row);
				persistence.update(logGatheringPeriodDataObject);
			}
			
			DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
			for(int i=0;i<addtionalLogServerIDs.size();i++)
			{
				DataObject taskInputDO = persistence.constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
				taskInputDO.addRow(taskInputRow);
				scheduler.scheduleTask(scheduleName , taskName, taskInputDO);
				Row logGatheringInputAddtionalServersRow = new Row("GatheringServers");
				// INSTANCE_ID is read from the Task_Input row after scheduleTask has been given
				// its data object.
				logGatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
				logGatheringInputAddtionalServersRow.set("SERVER_ID",addtionalLogServerIDs.get(i));
				logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
			}
			persistence.add(logGatheringInputAddtionalServersDataObject);
			scheduler.updateSchedule(scheduleDO);
			logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method End...");
		}	

}
