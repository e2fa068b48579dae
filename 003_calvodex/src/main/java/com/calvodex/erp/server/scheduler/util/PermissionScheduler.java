/*
 * Creates and updates a schedule that runs one task instance per requested server, recording which
 * server each instance belongs to. Both methods look up the Persistence and Scheduler beans and
 * hand the schedule and calendar rows to ScheduleHandler. They then call scheduler.scheduleTask
 * once per server with a single Task_Input row, and store a GatheringServers row linking that
 * row's INSTANCE_ID to the SERVER_ID. The update path reads the servers already stored for the
 * schedule, compares them with the requested list, deletes the rows of dropped servers and
 * schedules instances only for new ones. Both expect gatherTaskInput to hold an ArrayList under
 * "serverIDs".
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
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class PermissionScheduler {

	/**
	 * creates new mailbox permission schedule
	 * @param organizationID
	 * @param scheduleName
	 * @param scheduleDescription
	 * @param taskName
	 * @param scheduleTypeInput
	 * @param gatherTaskInput
	 * @throws Exception
	 */
	public static void createMailboxPermissionSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " createMailboxPermissionSchedule Method Begin...");

		Persistence persistence 	= (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler 		= (Scheduler) BeanUtil.lookup("Scheduler");

		// Builds the schedule row first because its SCHEDULE_ID keys the calendar rows written on
		// the next line.
		Row scheduleRow		= ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput );

		ScheduleHandler.populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		// Collects every GatheringServers row so they are stored in one add after the loop, while
		// each task's input goes into its own data object.
		DataObject dataObject 				= persistence.constructDataObject();

		// A missing "serverIDs" key gives null and the loop throws NullPointerException; an empty
		// list schedules no task and adds an empty data object.
		ArrayList<Long> serverIDs			= (ArrayList) gatherTaskInput.get("serverIDs");

		for(int i=0;i<serverIDs.size();i++) {
			// A new data object per server means each scheduleTask call receives exactly one
			// Task_Input row, so N servers give N task instances under the same schedule and task
			// names.
			DataObject taskInputDO	= persistence.constructDataObject();

			// The GatheringServers row ties a server to a task instance through INSTANCE_ID, the
			// column the update method joins on to find a schedule's servers.
			Row gatheringInputRow	= new Row("GatheringServers");
			Row taskInputRow		= new Row("Task_Input");

			gatheringInputRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringInputRow.set("SERVER_ID", serverIDs.get(i));
			dataObject.addRow(gatheringInputRow);

			// Each instance is assigned the pool ID that PersistenceUtil returns for
			// "DefaultThreadPool".
			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));

			taskInputDO.addRow(taskInputRow);

			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// The server rows are written only after the loop, so an exception inside it leaves the
		// earlier tasks scheduled while none of the server rows are added.
		persistence.add(dataObject);

		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " createMailboxPermissionSchedule Method End...");
	}

	/**
	 * updates the mailbox permission schedule and syncs its gathering servers
	 * @param scheduleName
	 * @param scheduleDescription
	 * @param taskName
	 * @param scheduleTypeInput
	 * @param gatherTaskInput
	 * @throws Exception
	 */
	public static void updateMailboxPermissionSchedule( String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " updateMailboxPermissionSchedule Method Begin...");


		Persistence persistence 	= (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler 		= (Scheduler) BeanUtil.lookup("Scheduler");

		// The schedule is loaded by name through the "Schedule_Pers" personality; this same data
		// object is changed by the two ScheduleHandler calls and later passed to
		// scheduler.updateSchedule.
		DataObject scheduleDO 			= persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0,false));
		Row scheduleRow					=  ScheduleHandler.updateScheduleTaskValues( scheduleDO,  scheduleName, scheduleDescription, taskName,  scheduleTypeInput,  gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		ArrayList<Long> newServerIDs				= new ArrayList();
		ArrayList<Long> dbServerIDs					= new ArrayList();
		ArrayList<Long> addtionalServerIDs			= new ArrayList();
		ArrayList<Long> removedServerIDs			= new ArrayList();

		// Requested IDs are copied into a separate list for the comparison; for example, stored
		// {1,2,3} and requested {2,3,4} give removed {1} and added {4}, while servers 2 and 3 keep
		// their existing task instances.
		ArrayList<Long> tempserverIDs			= (ArrayList) gatherTaskInput.get("serverIDs");
		for(int i=0;i<tempserverIDs.size();i++) {
			newServerIDs.add(tempserverIDs.get(i));
		}
		
		// Selects all GatheringServers columns, joined to Task_Input on INSTANCE_ID and limited to
		// this schedule's SCHEDULE_ID, so only this schedule's servers are read.
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
		Column col1=Column.getColumn("GatheringServers", "*");
		ArrayList<Column> colsList = new ArrayList();

		colsList.add(col1);
		sq.addSelectColumns(colsList);
		
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), 0);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID") , scheduleRow.get("SCHEDULE_ID") ,0);
		Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), 2);
		sq.addJoin(join);
		
		DataObject gatheringServersDataObject = persistence.get(sq);
		// Task_Input rows are loaded separately so the row behind each removed server can be
		// deleted from this data object.
		DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext()) {
			Row tempRow = rowIterator.next();
			dbServerIDs.add((Long) tempRow.get("SERVER_ID"));
			ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " updateMailboxPermissionSchedule - DB Server ID : "+tempRow.get("SERVER_ID"));
		}
		// servers stored for this schedule but no longer requested
		for(int i=0;i<dbServerIDs.size();i++) {
			// contains compares Long values with equals, so IDs match by value; each lookup scans
			// the list.
			if(!newServerIDs.contains(dbServerIDs.get(i))) {
				removedServerIDs.add(dbServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " updateMailboxPermissionSchedule - Removed Server ID : "+dbServerIDs.get(i));
			}
		}
		// requested servers not yet stored for this schedule
		for(int i=0;i<newServerIDs.size();i++) {
			if(!dbServerIDs.contains(newServerIDs.get(i))) {
				addtionalServerIDs.add(newServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " updateMailboxPermissionSchedule - Added Server ID : "+newServerIDs.get(i));
			}
		}
		// For each removed server, its GatheringServers row is found by SERVER_ID, and the
		// Task_Input row with the same INSTANCE_ID is then found. Both are deleted and both data
		// objects are written back on every pass.
		for(int i=0;i<removedServerIDs.size();i++) {
			Row tempRow1 = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedServerIDs.get(i), 0));
			Row tempRow2 = taskInputDataObject.getRow("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), tempRow1.get("INSTANCE_ID"), 0));
			taskInputDataObject.deleteRow(tempRow2);
			gatheringServersDataObject.deleteRow(tempRow1);
			persistence.update(taskInputDataObject);
			persistence.update(gatheringServersDataObject);
		}
		DataObject gatheringInputAddtionalServersDataObject	= persistence.constructDataObject();

		// The schedule changes are pushed to the scheduler after removals and before any new
		// instance is scheduled.
		scheduler.updateSchedule(scheduleDO);

		for(int i=0;i<addtionalServerIDs.size();i++) {
			DataObject taskInputDO	= persistence.constructDataObject();
			Row taskInputRow		= new Row("Task_Input");
			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));

			taskInputDO.addRow(taskInputRow);
			// The INSTANCE_ID copied into the server row is read only after scheduleTask has run
			// with this Task_Input row.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO); 

			Row gatheringInputAddtionalServersRow	= new Row("GatheringServers");
			gatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringInputAddtionalServersRow.set("SERVER_ID", addtionalServerIDs.get(i));
			gatheringInputAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);
		}
		// New server rows are added in one call; when no server was added, the data object is
		// empty.
		persistence.add(gatheringInputAddtionalServersDataObject); 

		ScheduleHandler.logger.log(Level.CONFIG,  Thread.currentThread() + " updateMailboxPermissionSchedule Method End...");

	}

}
