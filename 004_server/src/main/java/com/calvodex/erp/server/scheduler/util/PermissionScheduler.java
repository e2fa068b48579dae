/*
 * Creates and updates permission-gathering schedules through the Persistence and Scheduler beans
 * looked up from BeanUtil. Each method first has ScheduleHandler build or edit the schedule and
 * task rows, then the calendar rows, and then schedules task instances or passes the edited
 * schedule to the scheduler. The mailbox variants schedule one Task_Input instance per ID in
 * gatherTaskInput's "serverIDs" list, and record each instance-to-server pairing in
 * GatheringServers. The mailbox update compares the stored pairings with the new list, deletes the
 * instances of dropped servers and schedules instances for added ones.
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class PermissionScheduler {

	/**
	 * Loads the schedule by name, lets ScheduleHandler rewrite its schedule and task values and
	 * its calendar rows, then hands the edited DataObject to the scheduler; task instances are not
	 * touched here.
	 */
	public static void updatePermissionGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updatePermissionGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler  = (Scheduler) BeanUtil.lookup("Scheduler");

		// Fetches the Schedule_Pers personality for the schedule whose SCHEDULE_NAME equals
		// scheduleName; the calendar update and updateSchedule both work on this one DataObject.
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL,false));
		Row scheduleRow=ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName,scheduleDescription,taskName,scheduleTypeInput, gatherTaskInput);

		// SCHEDULE_ID comes from the row returned by updateScheduleTaskValues, so that call must
		// come first.
		ScheduleHandler.updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"),taskName,scheduleTypeInput);
		scheduler.updateSchedule(scheduleDO);
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updatePermissionGatheringSchedule Method End...");

	}

	/**
	 * Unlike the mailbox variant, this schedules a single task instance with no server link.
	 */
	public static void createPermissionGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createPermissionGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler  = (Scheduler) BeanUtil.lookup("Scheduler");

		// The returned row supplies the SCHEDULE_ID that the calendar rows need, so these two
		// calls must stay in this order.
		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName,scheduleDescription,taskName,scheduleTypeInput, gatherTaskInput);
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"),taskName,scheduleTypeInput);
		DataObject taskInputDO = persistence.constructDataObject();
		// Only the pool ID of DefaultThreadPool is set on the Task_Input row; its other columns
		// are not set here.
		Row taskInputRow = new Row("Task_Input");
		taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
		taskInputDO.addRow(taskInputRow);
		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createPermissionGatheringSchedule Method End...");

	}


	/**
	 * Same schedule creation as createPermissionGatheringSchedule, but the task is scheduled once
	 * for each server ID.
	 */
	public static void createMailboxPermissionSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createMailboxPermissionSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler  = (Scheduler) BeanUtil.lookup("Scheduler");

		Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName,scheduleDescription,taskName,scheduleTypeInput, gatherTaskInput);
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"),taskName,scheduleTypeInput);

		// One task instance per server, each linked to its server through GatheringServers
		DataObject dataObject = persistence.constructDataObject();
		// gatherTaskInput must hold an ArrayList<Long> under "serverIDs"; a missing key fails at
		// size(), and an empty list schedules no instance and adds no GatheringServers row.
		ArrayList<Long> serverIDs = (ArrayList<Long>) gatherTaskInput.get("serverIDs");
		for(int i=0;i<serverIDs.size();i++) {
			DataObject taskInputDO = persistence.constructDataObject();
			Row gatheringInputRow = new Row("GatheringServers"); 
			Row taskInputRow = new Row("Task_Input");
			// The link row takes the INSTANCE_ID value of this iteration's Task_Input row.
			gatheringInputRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID")); 
			gatheringInputRow.set("SERVER_ID",serverIDs.get(i));
			dataObject.addRow(gatheringInputRow);
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// All GatheringServers rows are added in one call after the loop, so they are written only
		// after every scheduleTask call has returned.
		persistence.add(dataObject);
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" createMailboxPermissionSchedule Method End...");

	}

	/**
	 * Besides updating the schedule and calendar as updatePermissionGatheringSchedule does, this
	 * brings the per-server task instances in line with the "serverIDs" list.
	 */
	public static void updateMailboxPermissionSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {

		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMailboxPermissionSchedule Method Begin...");

		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler  = (Scheduler) BeanUtil.lookup("Scheduler");
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL,false));

		Row scheduleRow=ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName,scheduleDescription,taskName,scheduleTypeInput, gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"),taskName,scheduleTypeInput);


		ArrayList<Long> newServerIDs = new ArrayList<Long>();
		ArrayList<Long> dbServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedServerIDs = new ArrayList<Long>();
		ArrayList<Long> tempserverIDs =(ArrayList<Long>) gatherTaskInput.get("serverIDs");
		for(int i=0;i<tempserverIDs.size();i++) {newServerIDs.add(tempserverIDs.get(i));}

		// Servers currently linked to this schedule's task instances
		SelectQuery sq= new SelectQueryImpl(Table.getTable("GatheringServers"));
		Column col1 = Column.getColumn("GatheringServers","*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);
		// The join keeps only GatheringServers rows whose instance belongs to a Task_Input row of
		// this schedule.
		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
		Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),Join.INNER_JOIN);
		sq.addJoin(join);
		DataObject gatheringServersDataObject = persistence.get(sq);
		// All Task_Input rows of the schedule are loaded so that rows for removed servers can be
		// deleted from this DataObject.
		DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));

		Iterator<Row> rowIterator=gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext()) {
			Row tempRow = rowIterator.next();
			dbServerIDs.add((Long)tempRow.get("SERVER_ID"));
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMailboxPermissionSchedule - DB Server ID : " + tempRow.get("SERVER_ID"));
		}


		// Set difference both ways: with stored servers [1,2,3] and a new list [2,3,4],
		// removedServerIDs becomes [1] and addtionalServerIDs becomes [4]. Servers 2 and 3 keep
		// their instances. contains uses Long.equals, so IDs match by value.
		for(int i=0;i<dbServerIDs.size();i++) {
			if(!newServerIDs.contains(dbServerIDs.get(i))) {
				removedServerIDs.add(dbServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMailboxPermissionSchedule - Removed Server ID : " + dbServerIDs.get(i));
			}
		}
		for(int i=0;i<newServerIDs.size();i++) {
			if(!dbServerIDs.contains(newServerIDs.get(i))) {
				addtionalServerIDs.add(newServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMailboxPermissionSchedule - Added Server ID : " + newServerIDs.get(i));
			}
		}
		for(int i=0;i<removedServerIDs.size();i++) {
			// Finds a GatheringServers row for the removed server, then the Task_Input row with
			// the same INSTANCE_ID, and deletes both.
			Row tempRow1 = gatheringServersDataObject.getRow("GatheringServers",new Criteria(Column.getColumn("GatheringServers","SERVER_ID"),removedServerIDs.get(i),QueryConstants.EQUAL));
			Row tempRow2 = taskInputDataObject.getRow("Task_Input",new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"),tempRow1.get("INSTANCE_ID"),QueryConstants.EQUAL));
			taskInputDataObject.deleteRow(tempRow2);
			gatheringServersDataObject.deleteRow(tempRow1);
			// Both DataObjects are written back on every iteration, so each deletion is persisted
			// as the loop goes.
			persistence.update(taskInputDataObject);
			persistence.update(gatheringServersDataObject);
		}

		DataObject gatheringInputAddtionalServersDataObject = persistence.constructDataObject();
		// Schedule changes reach the scheduler after the removals and before instances for added
		// servers are scheduled.
		scheduler.updateSchedule(scheduleDO);
		for(int i=0;i<addtionalServerIDs.size();i++) {
			DataObject taskInputDO = persistence.constructDataObject();
			Row taskInputRow = new Row("Task_Input");
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
			taskInputDO.addRow(taskInputRow);
			// The instance is scheduled before its link row is built, and the link copies the
			// INSTANCE_ID from the scheduled Task_Input row.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
			Row gatheringInputAddtionalServersRow = new Row("GatheringServers"); 
			gatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));  
			gatheringInputAddtionalServersRow.set("SERVER_ID",addtionalServerIDs.get(i));
			gatheringInputAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);

		}
		// Link rows for all added servers are stored together; with no added servers this
		// DataObject is empty.
		persistence.add(gatheringInputAddtionalServersDataObject);
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" updateMailboxPermissionSchedule Method End...");



	}


}
