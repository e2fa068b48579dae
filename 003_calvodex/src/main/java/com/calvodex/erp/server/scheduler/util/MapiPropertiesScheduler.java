/*
 * Creates and updates gathering schedules for mailbox properties and public folder properties. A
 * mailbox schedule is split by server: each id in the "serverIDs" list of gatherTaskInput gets its
 * own scheduled task instance, and a GatheringServers row maps that instance's INSTANCE_ID to the
 * server id. On update, the stored mappings are compared with the requested list. Added servers
 * get new instances and mappings, while removed servers lose both their Task_Input and
 * GatheringServers rows. Both mailbox methods also move the organization's "Mailbox Account
 * Properties" status in TaskGatheringStatus among SERVER_DEFAULT_<id>, SERVER_INSTANT_<id> and
 * SERVER_UPDATED. Every method writes schedule and calendar rows through ScheduleHandler before it
 * calls the scheduler.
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
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * <p>
 * This class holds the specific functions for creating and updating
 * various mapi properties type of schedules.
 * </p>
 */
public class MapiPropertiesScheduler
{
	/**
	 * <p>
	 * This method is used to create a new gathering(from the common Exchange properties tables) schedule
	 * </p>
	 *
	 * @param  <code>organizationID</code> of type Long.
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>schedulerDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void createMailboxPropertiesGatheringSchedule(Long organizationID,String scheduleName, String schedulerDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createMailboxPropertiesGatheringSchedule Method Begin...");

		Persistence persistence 		= 	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 	scheduler 			=	(Scheduler)BeanUtil.lookup("Scheduler");

		// The returned schedule row supplies the SCHEDULE_ID used for the calendar rows, for
		// gatherTaskInput and for the status strings built below.
		Row 		scheduleRow 		=	ScheduleHandler.populateScheduleTaskValues(organizationID,scheduleName,schedulerDescription, taskName,scheduleTypeInput,gatherTaskInput);

		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);


		// This writes into the caller's own Hashtable. It happens after populateScheduleTaskValues
		// has already read the map, so that call does not see the id.
		gatherTaskInput.put("SCHEDULE_ID", (Long)scheduleRow.get("SCHEDULE_ID"));
		// This one DataObject gathers every GatheringServers mapping row so they can all be stored
		// in a single add after the loop.
		DataObject 	dataObject 			=	persistence.constructDataObject();
		// "serverIDs" must be present and must be an ArrayList, or the cast or size() throws. An
		// empty list schedules no instance, but the status logic below still runs.
		ArrayList<Long> serverIDs = (ArrayList) gatherTaskInput.get("serverIDs");
		for(int i=0;i<serverIDs.size();i++)
		{
			DataObject 	taskInputDO 		=	persistence.constructDataObject();
			Row 		taskInputRow 		=	new Row("Task_Input");
			Row 		gatheringInputRow 		=	new Row("GatheringServers");
			gatheringInputRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringInputRow.set("SERVER_ID", serverIDs.get(i));
			dataObject.addRow(gatheringInputRow);
			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));		//default pool id
			taskInputDO.addRow(taskInputRow);

			// Each pass schedules a separate instance under the same schedule name. For example,
			// servers [4, 9] give two Task_Input instances, each paired with one mapping row.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// Mapping rows are written only after every instance is scheduled. If scheduleTask throws
		// partway through, none of them are added.
		persistence.add(dataObject);
		
		/* MapiPropertiesScheduler Task Status Update */

		String status = TaskGatheringStatus.getTaskStatus(organizationID, "Mailbox Account Properties");
        
		// The status changes only for a schedule not flagged "isDefault", or for an instant task.
		// When no status exists yet, one is set only if "isInitialTask" is present.
		if(scheduleTypeInput.get("isDefault") == null || gatherTaskInput.get("IS_INSTANT_TASK") != null){
            if(status == null && scheduleTypeInput.get("isInitialTask") != null){

                // For example, with schedule id 42 a first instant task sets "SERVER_INSTANT_42",
                // and a first non-instant task sets "SERVER_DEFAULT_42".
                String newStatus = gatherTaskInput.get("IS_INSTANT_TASK") != null ? "SERVER_INSTANT_"+scheduleRow.get("SCHEDULE_ID") : "SERVER_DEFAULT_"+scheduleRow.get("SCHEDULE_ID");

                TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties",newStatus);
                ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() +" MAPI Task status updated : " + newStatus);
            }
            else if(status != null && status.contains("SERVER_UPDATED") && gatherTaskInput.get("IS_INSTANT_TASK") != null)
                TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties","SERVER_INSTANT_"+scheduleRow.get("SCHEDULE_ID"));
            else if (status != null && status.contains("SERVER_DEFAULT")) {
                // This branch is reached only when the instant branch above did not match. A
                // status containing SERVER_UPDATED with the instant flag becomes
                // SERVER_INSTANT_<id> first, and any status containing SERVER_DEFAULT, such as
                // "SERVER_DEFAULT_42", becomes SERVER_UPDATED. A null status without
                // "isInitialTask" is left unchanged.
                TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties","SERVER_UPDATED");
                ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() +" MAPI Task status updated : SERVER_UPDATED");    
            }
                
        }
		
		
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createMailboxPropertiesGatheringSchedule Method End...");
	}

	/**
	 * <p>
	 * This method is used to create a new gathering(from the common Exchange properties tables) schedule
	 * </p>
	 *
	 * @param  <code>organizationID</code> of type Long.
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>scheduleDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void createPublicFolderPropertiesSchedule(Long organizationID,String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createPublicFolderPropertiesSchedule Method Begin...");

		Persistence persistence 		= 	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 	scheduler 			=	(Scheduler)BeanUtil.lookup("Scheduler");

		// A public folder schedule has one task instance in the default pool, with no
		// GatheringServers rows and no status change.
		Row 		scheduleRow 		=	ScheduleHandler.populateScheduleTaskValues(organizationID,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		DataObject 	taskInputDO 		=	persistence.constructDataObject();
		Row 		taskInputRow 		=	new Row("Task_Input");

		taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));		//default pool id
		taskInputDO.addRow(taskInputRow);

		scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" createPublicFolderPropertiesSchedule Method End...");
	}

	/**
	 * <p>
	 * This method is used to update an existing gathering(from the common Exchange properties tables) schedule
	 * </p>
	 *
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>scheduleDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void updateMailboxPropertiesGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateMailboxPropertiesGatheringSchedule Method Begin...");

		Persistence 	persistence 	=	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 		scheduler 		=	(Scheduler)BeanUtil.lookup("Scheduler");

		DataObject 		scheduleDO 		=	persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));

		// updateScheduleTaskValues and updateCalendarTableValues change rows held in scheduleDO.
		// Those changes reach the scheduler only through updateSchedule below.
		Row 			scheduleRow 	=	ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
		ArrayList<Long> newServerIDs = new ArrayList<Long>();
		ArrayList<Long> dbServerIDs = new ArrayList<Long>();
		ArrayList<Long> addtionalServerIDs = new ArrayList<Long>();
		ArrayList<Long> removedServerIDs = new ArrayList<Long>();
		/* Server IDs requested for this schedule */
		ArrayList<Long> tempserverIDs = (ArrayList) gatherTaskInput.get("serverIDs");

		// The requested ids are copied into a separate list that the add and remove comparisons
		// read. A missing "serverIDs" key throws here.
		for(int i=0;i<tempserverIDs.size();i++)
			newServerIDs.add(tempserverIDs.get(i));

		/** Getting servers records from GatheringTables **/
		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));

		Column col1 = Column.getColumn("GatheringServers", "*");
		ArrayList<Column> colsList = new ArrayList<Column>();
		colsList.add(col1);
		sq.addSelectColumns(colsList);

		Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
		// The inner join keeps only the GatheringServers rows whose INSTANCE_ID belongs to a
		// Task_Input row of this schedule, so mappings of other schedules are excluded.
		Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),Join.INNER_JOIN);
		sq.addJoin(join);
		DataObject gatheringServersDataObject = persistence.get(sq);
		// This schedule's Task_Input rows are loaded separately so the instance of each removed
		// server can be found and deleted.
		DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));

		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while(rowIterator.hasNext())
		{
			Row tempRow=rowIterator.next();
			dbServerIDs.add((Long)tempRow.get("SERVER_ID"));
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateMailboxPropertiesGatheringSchedule - DB Server ID : "+tempRow.get("SERVER_ID"));
		}

		// Removed servers are those stored but no longer requested. For example, stored [1, 2] and
		// requested [2, 3] give removed [1].
		for(int i=0;i<dbServerIDs.size();i++)
		{
			if(!newServerIDs.contains(dbServerIDs.get(i)))
			{
				removedServerIDs.add(dbServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateMailboxPropertiesGatheringSchedule - Removed Server ID : "+dbServerIDs.get(i));
			}
		}
		Row gatheringInputAddtionalServersRow;
		// Added servers are those requested but not stored. With the same example this gives added
		// [3], and server 2 keeps its existing instance.
		for(int i=0;i<newServerIDs.size();i++)
		{
			if(!dbServerIDs.contains(newServerIDs.get(i)))
			{
				addtionalServerIDs.add(newServerIDs.get(i));
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateMailboxPropertiesGatheringSchedule - Added Server ID : "+newServerIDs.get(i));
			}
		}

		DataObject gatheringInputAddtionalServersDataObject=persistence.constructDataObject();
		// Schedule and calendar changes are pushed to the scheduler before any added instance is
		// scheduled.
		scheduler.updateSchedule(scheduleDO);


		/** Scheduling additional servers **/
		for(int i=0;i<addtionalServerIDs.size();i++){
			DataObject 	taskInputDO 		=	persistence.constructDataObject();
			Row 		taskInputRow 		=	new Row("Task_Input");

			taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("DefaultThreadPool"));

			taskInputDO.addRow(taskInputRow);
			// Each added server gets its own instance in the default pool, just as in the create
			// method.
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

			gatheringInputAddtionalServersRow=new Row("GatheringServers");

			// INSTANCE_ID is read from the Task_Input row after scheduleTask has run with it, and
			// that value links the new mapping row to the instance.
			gatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringInputAddtionalServersRow.set("SERVER_ID", addtionalServerIDs.get(i));
			gatheringInputAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);
		}
		// All new mappings are stored in one add. When no servers were added, the DataObject is
		// empty.
		persistence.add(gatheringInputAddtionalServersDataObject);


		/** Deleting records of removed servers **/
		
		for(int i=0;i<removedServerIDs.size();i++)
		{
			Row removedServerRow=gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers","SERVER_ID"),removedServerIDs.get(i),QueryConstants.EQUAL));
			// The Task_Input row is found through the INSTANCE_ID of the removed server's mapping
			// row, so the instance and its mapping are deleted together.
			Row removedTaskInputRow=taskInputDataObject.getRow("Task_Input", new Criteria(Column.getColumn("Task_Input","INSTANCE_ID"),removedServerRow.get("INSTANCE_ID"),QueryConstants.EQUAL));
			taskInputDataObject.deleteRow(removedTaskInputRow);
			gatheringServersDataObject.deleteRow(removedServerRow);
			// Both DataObjects are persisted on every pass, so each removal is saved before the
			// next server is handled.
			persistence.update(taskInputDataObject);
			persistence.update(gatheringServersDataObject);
		}
		
		criteria1 = new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
		// This method takes no organization parameter, so the organization is read from the
		// ScheduleInfo row of this schedule.
		long organizationID = (Long) persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID");
		String status = TaskGatheringStatus.getTaskStatus(organizationID, "Mailbox Account Properties");
		// Unlike create, the update method only moves a SERVER_DEFAULT status to SERVER_UPDATED,
		// and it leaves instant or missing statuses as they are.
		if (status != null && status.contains("SERVER_DEFAULT")) {
            TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties", "SERVER_UPDATED");
            ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() +" MAPI Task status updated : SERVER_UPDATED");    
        }

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updateMailboxPropertiesGatheringSchedule Method End...");
	}

	/**
	 * <p>
	 * This method is used to update an existing gathering(from the common Exchange properties tables) schedule
	 * </p>
	 *
	 * @param  <code>scheduleName</code> of type String.
	 * @param  <code>scheduleDescription</code> of type String.
	 * @param  <code>taskName</code> of type String.
	 * @param  <code>scheduleTypeInput</code> of type Hashtable.
	 * @param  <code>gatherTaskInput</code> of type Hashtable.
	 *
	 * @throws Exception
	 */
	public static void updatePublicFolderPropertiesSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updatePublicFolderPropertiesSchedule Method Begin...");

		Persistence 	persistence 	=	(Persistence)BeanUtil.lookup("Persistence");
		Scheduler 		scheduler 		=	(Scheduler)BeanUtil.lookup("Scheduler");

		DataObject 		scheduleDO 		=	persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));

		// Only the schedule and calendar rows change here. Existing task instances are neither
		// added nor removed.
		Row 			scheduleRow 	=	ScheduleHandler.updateScheduleTaskValues(scheduleDO,scheduleName,scheduleDescription, taskName,scheduleTypeInput,gatherTaskInput);
		ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

		// Update scheduler
		scheduler.updateSchedule(scheduleDO);

		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() +" updatePublicFolderPropertiesSchedule Method End...");
	}
}
