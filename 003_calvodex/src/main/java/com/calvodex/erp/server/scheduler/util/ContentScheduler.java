/*
 * Creates and updates content-gathering schedules by writing rows to the Task_Input,
 * GatheringServers, ContentSources and ContentKeywords tables and registering task instances with
 * the task engine's Scheduler. Mailbox schedules get one Task_Input per gathering server, and that
 * task's INSTANCE_ID links the server row and its ContentSources rows. Public-folder schedules
 * share a single Task_Input among all folder ContentSources rows. The update methods read the
 * stored rows, compare them with the requested sets, delete what was dropped and add what is new.
 * Keyword filters are rebuilt from a JSON string keyed by SCHEDULE_ID. updateContentServerSource
 * rebuilds a mailbox schedule's server map from stored details and reruns the mailbox update.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Each method looks up the Persistence and Scheduler
 * beans on every call, so calls share no in-memory state, only database rows.
 */
@SuppressWarnings("rawtypes")
public class ContentScheduler {
	
	/**
	 * Creates a Mailbox Gathering Schdule with a Table for all Gathering Servers & 
	 * another Table for all the Source-Filters for each Gathering Server
	 * @param organizationID 
	 * @param scheduleName 
	 * @param schedulerDescription 
	 * @param taskName 
	 * @param scheduleTypeInput 
	 * @param gatherTaskInput 
	 * @throws Exception
	 */
	
	public static void createMailboxContentGatheringSchedule(Long organizationID, String scheduleName, String schedulerDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createMailboxContentGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		// The schedule row is created first because its SCHEDULE_ID keys the calendar rows and,
		// further down, the ContentKeywords rows.
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, schedulerDescription, taskName, scheduleTypeInput, gatherTaskInput);
		ScheduleHandler.populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		
		
		// Server rows and source rows for all servers are collected in these two data objects and
		// written only after the loop. Each Task_Input, by contrast, is scheduled inside the loop.
		DataObject dataObject = persistence.constructDataObject();
		
		// gatherTaskInput must hold serverSourcesMap (server id to list of source ids),
		// dataSourceType and contentFilters. The map and each of its lists must be non-null. A
		// server with an empty list still gets a task and a GatheringServers row, but no
		// ContentSources rows.
		HashMap <Long,ArrayList<Long>> serverSourcesMap = (HashMap<Long,ArrayList<Long>>) gatherTaskInput.get("serverSourcesMap");
		DataObject contentInputSourcesDataObject = persistence.constructDataObject();
		
		Iterator<Long> serverIDsIterator=serverSourcesMap.keySet().iterator();
		
		String dataSourceType=(String)gatherTaskInput.get("dataSourceType");
		
		// Each server gets its own Task_Input and scheduleTask call. For example, a map {10:[1,2],
		// 20:[3]} yields two scheduled tasks, two GatheringServers rows and three ContentSources
		// rows.
		while(serverIDsIterator.hasNext()) {
			Long tempServerID=serverIDsIterator.next();
			ArrayList<Long>sourceFilters=serverSourcesMap.get(tempServerID);
			
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringServersRow = new Row("GatheringServers");
			
			Row taskInputRow = new Row("Task_Input");
			// GatheringServers and ContentSources rows are tied to their task instance only
			// through this INSTANCE_ID column. The update method later joins on it to find a
			// schedule's servers.
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID", tempServerID);
			
			for(int j=0;j<sourceFilters.size();j++) {
				Row contentGatheringSourceRow = new Row("ContentSources");
				
				contentGatheringSourceRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
				contentGatheringSourceRow.set("SOURCE_TYPE", dataSourceType);
				contentGatheringSourceRow.set("SOURCE_ID",sourceFilters.get(j));
				
				contentInputSourcesDataObject.addRow(contentGatheringSourceRow);
				
			}
			
			dataObject.addRow(gatheringServersRow);
			// POOL_ID is looked up by pool name, so every gathering task runs in the same named
			// thread pool.
			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			
			// Every task is registered under the same scheduleName, so all per-server instances
			// hang off one schedule.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// If an exception is thrown during the loop, tasks scheduled earlier stay registered while
		// none of the collected server or source rows are written.
		persistence.add(dataObject);
		persistence.add(contentInputSourcesDataObject);
		
		
		// contentFilters must be a JSON object string. "{}" has length 0, so no keyword rows are
		// written.
		JSONObject filterJson = new JSONObject((String) gatherTaskInput.get("contentFilters"));
		if (filterJson.length() > 0) {
			DataObject contentGatheringKeywordsDataObject = persistence.constructDataObject();
			persistence.add(addContentKeywordDO(contentGatheringKeywordsDataObject, filterJson, scheduleRow.get("SCHEDULE_ID")));
		}
		
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createMailboxContentGatheringSchedule Method End...");
	}
	
	/**
	 * Adds one ContentKeywords row per top-level key of filterJson and returns the same data
	 * object it was given; the caller persists it. The top-level keys themselves are not stored;
	 * only the nested values are.
	 */
	private static DataObject addContentKeywordDO(DataObject contentGatheringKeywordsDataObject, JSONObject filterJson, Object scheduleID) throws Exception {
		
		Iterator keyItr = filterJson.keys();
		while(keyItr.hasNext()){
			String key = (String) keyItr.next();
			Row contentGatheringKeywordsRow = new Row("ContentKeywords");
			// Each value must be a string that itself parses as a JSON object with filterName,
			// filterRelation and filterValue. A value that is not a String fails the cast, and
			// org.json's get throws when one of the three keys is absent.
			JSONObject json = new JSONObject((String)filterJson.get(key));				
			contentGatheringKeywordsRow.set("SCHEDULE_ID", scheduleID);
			contentGatheringKeywordsRow.set("FILTER_NAME", json.get("filterName"));
			contentGatheringKeywordsRow.set("FILTER_RELATION", json.get("filterRelation"));
			contentGatheringKeywordsRow.set("FILTER_VALUE", json.get("filterValue"));
			contentGatheringKeywordsDataObject.addRow(contentGatheringKeywordsRow);
		}
		return contentGatheringKeywordsDataObject;
	}
	
	/**
	 * Update an existing content gathering schedule
	 * @param scheduleName
	 * @param scheduleDescription
	 * @param taskName
	 * @param scheduleTypeInput
	 * @param gatherTaskInput
	 * @throws Exception
	 */
	
	public static void updateMailboxContentGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMailboxContentGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
		
		// When scheduleTypeInput is null, this id from the input is what identifies the schedule.
		// Otherwise it is overwritten from the updated schedule row.
		Long scheduleID = (Long) gatherTaskInput.get("scheduleID");
		Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false);
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", c1);
		// With a null scheduleTypeInput, the schedule, calendar, keyword and updateSchedule steps
		// are all skipped, and only the server and source sets are reconciled.
		if (scheduleTypeInput != null) {
			Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
			ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
			scheduleID = (Long) scheduleRow.get("SCHEDULE_ID");
		}
		
		// newServerIDs is the requested set and dbServerIDs the stored set. The other two lists
		// receive the differences computed further down.
		ArrayList<Long> newServerIDs = new ArrayList<Long>();
		ArrayList<Long> dbServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedServerIDs = new ArrayList<Long>();
		
		Long tempInstanceID;
		Row tempRow;
		
		HashMap<Long,ArrayList<Long>> serverSourcesMap = (HashMap<Long,ArrayList<Long>>) gatherTaskInput.get("serverSourcesMap");
		String dataSourceType=(String) gatherTaskInput.get("dataSourceType");
		
		Iterator<Long> serverIDsIterator=serverSourcesMap.keySet().iterator();
		
		while(serverIDsIterator.hasNext()) {
			newServerIDs.add(serverIDsIterator.next());
		}
		
		// Selects every GatheringServers column for rows whose INSTANCE_ID matches a Task_Input of
		// this schedule, giving the servers currently stored for it.
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
		Column col1 = Column.getColumn("GatheringServers", "*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input","INSTANCE_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
		Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), Join.INNER_JOIN);
		sq.addJoin(join);
		
		DataObject gatheringServersDataObject = persistence.get(sq);
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" "+gatheringServersDataObject.toString());
		
		// The schedule's Task_Input rows are loaded separately, so that a removed server's task
		// row can be deleted and written back in one update.
		DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		
		Iterator<?> rowIterator=gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext()) {
			tempRow = (Row)rowIterator.next();
			dbServerIDs.add((Long)tempRow.get("SERVER_ID"));
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMailboxContentGatheringSchedule - DB Server ID : "+ tempRow.get("SERVER_ID"));
		}
		
		// Two membership scans produce the set differences. For example, stored [1,2,3] and
		// requested [2,3,4] give removed [1] and additional [4]. Servers 2 and 3 are kept and have
		// their sources reconciled below.
		for(int i=0; i<dbServerIDs.size(); i++){
			if(newServerIDs.contains(dbServerIDs.get(i))) {
				continue;
			}else {
				removedServerIDs.add(dbServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMailboxContentGatheringSchedule - Removed Server ID : "+ dbServerIDs.get(i));
			}
		}
		
		for (int i = 0; i < newServerIDs.size(); ++i) {
			if (dbServerIDs.contains(newServerIDs.get(i))) {
				continue;
			}
			addtionalServerIDs.add(newServerIDs.get(i));
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMailboxContentGatheringSchedule - New Server ID : "+newServerIDs.get(i));
		}
		
		// For each removed server, its GatheringServers row is found by SERVER_ID. The matching
		// Task_Input and GatheringServers rows are deleted only in the fetched data objects and
		// reach the database at the two updates below. The ContentSources delete, however, goes
		// straight to the database.
		for(int i=0; i< removedServerIDs.size(); i++){
			tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedServerIDs.get(i), QueryConstants.EQUAL));
			tempInstanceID = (Long)tempRow.get("INSTANCE_ID");
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), new Long(tempInstanceID), QueryConstants.EQUAL));
			gatheringServersDataObject.deleteRow(tempRow);
			persistence.delete(new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), new Long(tempInstanceID), QueryConstants.EQUAL));
		}
		
		// Task_Input is written before GatheringServers. Both data objects were already filled, so
		// these calls only flush the staged deletions.
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);
		
		DataObject addedSourcesFiltersDatObject;
		
		// Iterates all stored servers. Removed servers had their row deleted from
		// gatheringServersDataObject above, so the lookup finds nothing and they fall through the
		// hasNext check.
		for(int i=0; i<dbServerIDs.size(); i++){
			
			Long tempServerID=dbServerIDs.get(i);
			
			Iterator<Row> dbServersRows=gatheringServersDataObject.getRows("GatheringServers",new Criteria(Column.getColumn("GatheringServers","SERVER_ID"),tempServerID,QueryConstants.EQUAL));
			if(dbServersRows.hasNext()) {
				
				Row serverRow=dbServersRows.next();
				Long instanceID=(Long)serverRow.get("INSTANCE_ID");
				
				// Reads this server's stored source ids through the INSTANCE_ID the server row
				// shares with its ContentSources rows.
				DataObject dbSourceFiltersDataObject=persistence.get("ContentSources",new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL));
				ArrayList<Long> dbSources=new ArrayList<Long>();
				
				Iterator<Row> rowIteratorSources=dbSourceFiltersDataObject.getRows("ContentSources");
				while(rowIteratorSources.hasNext()) {
					Row sourceRow=rowIteratorSources.next();
					dbSources.add((Long)sourceRow.get("SOURCE_ID"));
				}
				
				// A kept server appears in both sets, so the map has an entry for it. Its list is
				// the requested source set, and it must be non-null.
				ArrayList<Long> newSources=serverSourcesMap.get(tempServerID);
				addedSourcesFiltersDatObject=persistence.constructDataObject();
				
				// Sources requested but not stored are added under the existing INSTANCE_ID. For
				// example, stored [1,2] and requested [2,3] add 3 here, and the loop below removes
				// 1.
				for(int j=0;j<newSources.size();j++) {
					if(!dbSources.contains(newSources.get(j))) {
						
						ScheduleHandler.logger.log(Level.CONFIG ,Thread.currentThread()+" updateMailboxContentGatheringSchedule - Added Source ID : "+newSources.get(j));
						Row addedSourceFilterRow=new Row("ContentSources");
						
						addedSourceFilterRow.set("INSTANCE_ID", instanceID);
						addedSourceFilterRow.set("SOURCE_TYPE", dataSourceType);
						addedSourceFilterRow.set("SOURCE_ID", newSources.get(j));
						addedSourcesFiltersDatObject.addRow(addedSourceFilterRow);
					}
				}
				persistence.update(addedSourcesFiltersDatObject);			
				
				// Each dropped source is fetched by INSTANCE_ID and SOURCE_ID, deleted from that
				// fetched data object, and written back, one database round trip per source.
				for(int j=0;j<dbSources.size();j++) {
					if(!newSources.contains(dbSources.get(j))){
						
						criteria1 = new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
						criteria2 = new Criteria(Column.getColumn("ContentSources", "SOURCE_ID"), dbSources.get(j), QueryConstants.EQUAL);
						
						DataObject removedSourcesFiltersDatObject=persistence.get("ContentSources",criteria1.and(criteria2));
						removedSourcesFiltersDatObject.deleteRows("ContentSources",criteria1.and(criteria2));
						persistence.update(removedSourcesFiltersDatObject);
					}
				}
			}
		}
		
		// Servers new to the schedule go through the same steps as the create path: one new
		// Task_Input, one GatheringServers row and one ContentSources row per source.
		DataObject gatheringAddtionalServersDataObject = persistence.constructDataObject();
		DataObject contentGatheringSourcesDataObject = persistence.constructDataObject();
		
		for(int i=0; i< addtionalServerIDs.size(); i++){
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
			taskInputDO.addRow(taskInputRow);
			// The Task_Input is scheduled before its INSTANCE_ID is copied onto the server and
			// source rows below.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
			
			Row gatheringInputAddtionalServersRow = new Row("GatheringServers");
			gatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
			gatheringInputAddtionalServersRow.set("SERVER_ID", addtionalServerIDs.get(i));
			gatheringAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);
			
			ArrayList<Long>sourceFilters=serverSourcesMap.get(addtionalServerIDs.get(i));
			for(int j=0;j<sourceFilters.size();j++) {
				
				Row contentInputSourceRow = new Row("ContentSources");
				contentInputSourceRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
				contentInputSourceRow.set("SOURCE_TYPE",dataSourceType);
				contentInputSourceRow.set("SOURCE_ID",sourceFilters.get(j));
				contentGatheringSourcesDataObject.addRow(contentInputSourceRow);
				
			}
		}
		// New server and source rows are written after all additional tasks have been scheduled.
		persistence.add(gatheringAddtionalServersDataObject);
		persistence.add(contentGatheringSourcesDataObject);
		
		// Keywords are replaced rather than merged: every row for the schedule is deleted, then
		// rebuilt from contentFilters. updateSchedule pushes the modified scheduleDO to the
		// Scheduler as the last step.
		if (scheduleTypeInput != null) {
			persistence.delete(new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			JSONObject filterJson = new JSONObject((String)gatherTaskInput.get("contentFilters"));
			if(filterJson.length() > 0) {
				DataObject contentGatheringKeywordsDataObject = persistence.constructDataObject();
				persistence.add(addContentKeywordDO(contentGatheringKeywordsDataObject, filterJson, scheduleID));
			}
			scheduler.updateSchedule(scheduleDO);
		}
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updateMailboxContentGatheringSchedule Method End...");
	}
	
	/**
	 * Creates a public-folder schedule with a single Task_Input. Every folder in
	 * publicFolderIDsList becomes a ContentSources row under that one INSTANCE_ID, and keywords
	 * are added as in the mailbox path.
	 */
	public static void createPublicFolderContentGatheringSchedule(
			Long organizationID,
			String scheduleName,
			String scheduleDescription,
			String taskName,
			Hashtable scheduleTypeInput,
			Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger
				.log(Level.CONFIG,
						Thread.currentThread()
								+ " createPublicFolderContentGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil
				.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(
				organizationID, scheduleName, scheduleDescription,
				taskName, scheduleTypeInput, gatherTaskInput);

		ScheduleHandler
				.populateCalendarTableValues(
						(Long) scheduleRow.get("SCHEDULE_ID"), taskName,
						scheduleTypeInput);

		DataObject dataObject = persistence.constructDataObject();

		DataObject taskInputDO = persistence.constructDataObject();
		Row taskInputRow = new Row("Task_Input");

		taskInputRow.set("POOL_ID",
				PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
		taskInputDO.addRow(taskInputRow);

		// Scheduling happens before the folder rows are built, and those rows take their
		// INSTANCE_ID from this same taskInputRow.
		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

		/* Do the Public Folder for content gathering */
		ArrayList<Long> tempPublicFolderIDs = (ArrayList<Long>) gatherTaskInput
				.get("publicFolderIDsList");
		// publicFolderIDsList must be a non-null list. An empty list schedules the task but writes
		// no ContentSources rows.
		String dataSourceType=(String) gatherTaskInput.get("dataSourceType");

		for (int i = 0; i < tempPublicFolderIDs.size(); ++i) {
			Row contentGatheringPublicRow = new Row("ContentSources");
			contentGatheringPublicRow.set("INSTANCE_ID",
					taskInputRow.get("INSTANCE_ID"));
			contentGatheringPublicRow.set("SOURCE_TYPE", dataSourceType);
			contentGatheringPublicRow.set("SOURCE_ID",
					tempPublicFolderIDs.get(i));
			dataObject.addRow(contentGatheringPublicRow);
		}

		persistence.add(dataObject);

		// Same keyword rule as the mailbox path: contentFilters is required, and an empty JSON
		// object writes nothing.
		JSONObject filterJson = new JSONObject((String) gatherTaskInput.get("contentFilters"));
		if(filterJson.length() > 0) {
			DataObject contentGatheringKeywordsDataObject = persistence.constructDataObject();
			persistence.add(addContentKeywordDO(contentGatheringKeywordsDataObject, filterJson, scheduleRow.get("SCHEDULE_ID")));
		}

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" createPublicFolderContentGatheringSchedule Method End...");
	}

	/**
	 * Unlike the mailbox update, this always updates the schedule, calendar and keywords, and it
	 * reconciles folder ids rather than servers. It relies on the schedule having one Task_Input
	 * whose INSTANCE_ID all folder rows share.
	 */
	public static void updatePublicFolderContentGatheringSchedule(String scheduleName, String scheduleDescription,
			String taskName,  Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updatePublicFolderContentGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");

		// The schedule is found by name through the Schedule_Pers personality. The returned data
		// object is modified by the ScheduleHandler calls and handed to updateSchedule at the end.
		Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false);
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", c1);

		Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		ArrayList<Long> dbPublicFolderIDs = new ArrayList<Long>();

		ArrayList<Long> additionalPublicFolderIDs = new ArrayList<Long>();
		ArrayList<Long> removedPublicFolderIDs = new ArrayList<Long>();

		ArrayList<Long> newPublicFolderIDs = (ArrayList<Long>)gatherTaskInput.get("publicFolderIDsList");
		String dataSourceType=(String) gatherTaskInput.get("dataSourceType");

		// Joins ContentSources to Task_Input on INSTANCE_ID, limited to this schedule's id, so
		// only this schedule's folder rows are fetched.
		SelectQuery sq = new SelectQueryImpl(new Table("ContentSources"));

		Column col1 = Column.getColumn("ContentSources", "*");

		ArrayList <Column> colsList = new ArrayList<Column>();
		colsList.add(col1);

		sq.addSelectColumns(colsList);

		Criteria criteria1 = new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), Column.getColumn("Task_Input","INSTANCE_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);

		Join join = new Join("ContentSources", "Task_Input", criteria2.and(criteria1), Join.INNER_JOIN);

		sq.addJoin(join);

		DataObject contentGatheringPublicDataObject = persistence.get(sq);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" "+contentGatheringPublicDataObject.toString());

		Iterator rowIterator=contentGatheringPublicDataObject.getRows("ContentSources");
		Row tempRow = null;

		// Takes the INSTANCE_ID from the stored rows, which all belong to the schedule's one
		// Task_Input. When the schedule has no stored folders, it is read from that Task_Input row.
		Long instanceID = new Long(-1);

		while(rowIterator.hasNext()) {
			tempRow = (Row)rowIterator.next();
			instanceID = (Long)tempRow.get("INSTANCE_ID");
			dbPublicFolderIDs.add((Long) tempRow.get("SOURCE_ID"));
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - DB Public Folder : "+ (Long)tempRow.get("SOURCE_ID"));
		}

		if (instanceID.longValue() == -1) {
			DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Iterator taskInputRows = taskInputDataObject.getRows("Task_Input");
			if (taskInputRows.hasNext()) {
				instanceID = (Long) ((Row) taskInputRows.next()).get("INSTANCE_ID");
			}
		}

		// Same set difference as the mailbox path. For example, stored [5,6] and requested [6,7]
		// give removed [5] and added [7].
		for(int i=0; i<dbPublicFolderIDs.size(); ++i) {
			if(! newPublicFolderIDs.contains(dbPublicFolderIDs.get(i))) {
				removedPublicFolderIDs.add(dbPublicFolderIDs.get(i));
			}
		}

		for(int i=0; i<newPublicFolderIDs.size(); ++i){
			if(! dbPublicFolderIDs.contains(newPublicFolderIDs.get(i))) {
				additionalPublicFolderIDs.add(newPublicFolderIDs.get(i));
			}
		}

		// Removed folders are deleted only from the fetched data object, matched by SOURCE_ID, and
		// reach the database through the update that follows.
		for(int i=0; i< removedPublicFolderIDs.size(); ++i) {
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - Removed Public Folder : "+removedPublicFolderIDs.get(i));
			tempRow = contentGatheringPublicDataObject.getRow("ContentSources", new Criteria(Column.getColumn("ContentSources", "SOURCE_ID"), removedPublicFolderIDs.get(i), QueryConstants.EQUAL));
			contentGatheringPublicDataObject.deleteRow(tempRow);
		}

		persistence.update(contentGatheringPublicDataObject);

		DataObject gatheringInputAddtionalPublicFolderPathsDataObject = persistence.constructDataObject();

		// New folder rows reuse the instanceID found above, so they attach to the schedule's
		// existing task rather than a new one.
		for(int i=0; i< additionalPublicFolderIDs.size(); i++) {
			Row row = new Row("ContentSources");

			row.set("INSTANCE_ID",instanceID);
			row.set("SOURCE_TYPE",dataSourceType);
			row.set("SOURCE_ID", additionalPublicFolderIDs.get(i));
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - Added Public Folder : "+ additionalPublicFolderIDs.get(i));

			gatheringInputAddtionalPublicFolderPathsDataObject.addRow(row);
		}

		persistence.add(gatheringInputAddtionalPublicFolderPathsDataObject);
		// Existing keywords for the schedule are deleted before being rebuilt from contentFilters,
		// making the update a full replacement.
		persistence.delete(new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
		
		JSONObject filterJson = new JSONObject((String) gatherTaskInput.get("contentFilters"));
		if(filterJson.length() > 0) {
			DataObject contentGatheringKeywordsDataObject = persistence.constructDataObject();
			persistence.add(addContentKeywordDO(contentGatheringKeywordsDataObject, filterJson, scheduleRow.get("SCHEDULE_ID")));
		}
		scheduler.updateSchedule(scheduleDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" updatePublicFolderContentGatheringSchedule Method End...");
	}
	
	/**
	 * Resynchronises the content schedule's servers and sources for an organisation. It reads the
	 * stored schedule id, name, data-source type and data-source string, rebuilds the
	 * server-to-sources map from them, and passes the result to the mailbox update.
	 */
	public static void updateContentServerSource(Long orgId) {
		try {
			ScheduleHandler.logger.log(Level.INFO,Thread.currentThread()+" updateContentServerSource starts");
			Long scheduleID = ContentUtil.getContentScheduleId();
			CommonUtil.getPersistence();
			ScheduleHandler.logger.log(Level.INFO,Thread.currentThread()+" updateContentServerSource - Going to update server source : "+scheduleID);
			String scheduleName = ScheduleUtil.getScheduleName(scheduleID);
			Hashtable gatheringTaskInput = new Hashtable();
			String dataSourceType = ScheduledDetails.getDataSourceType(scheduleID);
			HashMap<Long,ArrayList<Long>> serverSourcesMap = ScheduleDataSources.getServerSourcesMap(
					orgId,dataSourceType, ScheduledDetails.getDataSourcesString(scheduleID));
			
			gatheringTaskInput.put("dataSourceType", dataSourceType);
			gatheringTaskInput.put("serverSourcesMap", serverSourcesMap);
			// scheduleID must be put into the input, because with a null scheduleTypeInput the
			// mailbox update takes the id only from here.
			gatheringTaskInput.put("scheduleID", scheduleID);
			
			// A null description and a null scheduleTypeInput make the update skip the schedule,
			// calendar and keyword steps, so only GatheringServers, Task_Input and ContentSources
			// change.
			updateMailboxContentGatheringSchedule(scheduleName, null,"Mailbox Content", null, gatheringTaskInput);	
			ScheduleHandler.logger.log(Level.INFO,Thread.currentThread()+" updateContentServerSource ends");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
