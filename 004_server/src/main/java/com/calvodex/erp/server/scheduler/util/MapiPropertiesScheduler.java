/*
 * Creates and updates schedules that gather mailbox and public folder properties, using the
 * Persistence and Scheduler beans looked up by name. Each create method first has ScheduleHandler
 * build the schedule and calendar rows, then schedules task instances: for mailboxes one instance
 * per server ID in gatherTaskInput, each tied to its server by a GatheringServers row, plus a
 * SystemParams row keyed by schedule ID that holds the archive setting. The mailbox update method
 * compares stored servers with requested ones, schedules instances for new servers and deletes the
 * rows of dropped ones. Both mailbox methods may also change the organization's "Mailbox Account
 * Properties" gathering status string. The update methods find the schedule by name, so it must
 * already exist.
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
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * Holds only static methods; the schedule ID returned by ScheduleHandler is the key that ties task
 * inputs, server links and the archive parameter together.
 */
public class MapiPropertiesScheduler {

    /**
     * The serverIDs entry of gatherTaskInput must be an ArrayList of Long. An empty list schedules
     * no task but still stores the archive parameter and may still update the gathering status.
     */
    public static void createMailboxPropertiesGatheringSchedule(Long organizationID, String scheduleName,
                                                                String schedulerDescription,
                                                                String taskName, Hashtable scheduleTypeInput,
                                                                Hashtable gatherTaskInput) throws Exception {
        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxPropertiesGatheringSchedule Method Begin...");
        Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");

        Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName,
                                             schedulerDescription, taskName, scheduleTypeInput, gatherTaskInput);

        ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName,
                                                  scheduleTypeInput);


        // The caller's table gains the new schedule ID. Nothing later in this method reads it
        // back.
        gatherTaskInput.put("SCHEDULE_ID",(Long)scheduleRow.get("SCHEDULE_ID"));
        // Collects every GatheringServers row and the archive row, which are persisted together
        // after the loop.
        DataObject d1=persistence.constructDataObject();

        ArrayList<Long> serverIDs=(ArrayList<Long>)gatherTaskInput.get("serverIDs");

        for (int i=0;i<serverIDs.size();i++){
            // Each server gets its own task input DataObject and its own scheduleTask call, so one
            // schedule runs one task instance per server.
            DataObject taskInputDO=persistence.constructDataObject();
            Row row=new Row("GatheringServers");
            Row tempRow=new Row("Task_Input");
            // The INSTANCE_ID read from the new Task_Input row is what links this server row to
            // that task instance. The update method later joins on the same column.
            row.set("INSTANCE_ID",tempRow.get("INSTANCE_ID"));
            row.set("SERVER_ID",serverIDs.get(i));
            d1.addRow(row);

            tempRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
            taskInputDO.addRow(tempRow);
            scheduler.scheduleTask(scheduleName,taskName,taskInputDO);
        }
        String archiveCollection=(String)gatherTaskInput.get("archiveCollection");
        Row ArchiveData=new Row("SystemParams");
        // The parameter name is the schedule ID plus a suffix. For example, schedule 42 gives
        // "42_ARCHIVE_STATE", the same name the update method searches for.
        ArchiveData.set("PARAM_NAME",scheduleRow.get("SCHEDULE_ID")+"_ARCHIVE_STATE");
        ArchiveData.set("PARAM_VALUE",archiveCollection);
        d1.addRow(ArchiveData);
        persistence.add(d1);

        // The status is read only after the schedule and its rows are stored.
        String status = TaskGatheringStatus.getTaskStatus(organizationID, "Mailbox Account Properties");

        // Status changes happen only for non-default schedules or instant tasks.
        if (scheduleTypeInput.get("isDefault") == null || gatherTaskInput.get("IS_INSTANT_TASK") != null) {
            // With no status yet and an initial task, the status records the schedule that set it.
            // For example, an instant task on schedule 42 gives "SERVER_INSTANT_42", and a
            // non-instant one gives "SERVER_DEFAULT_42".
            if (status == null && scheduleTypeInput.get("isInitialTask") != null) {
                String newStatus = gatherTaskInput.get("IS_INSTANT_TASK") != null ? "SERVER_INSTANT_" + scheduleRow.get("SCHEDULE_ID") : "SERVER_DEFAULT_" + scheduleRow.get("SCHEDULE_ID");
                TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties", newStatus);
                ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " MAPI Task status updated : " + newStatus);
            } else if (status != null && status.contains("SERVER_UPDATED") && gatherTaskInput.get("IS_INSTANT_TASK") != null) {
                TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties", "SERVER_INSTANT_" + scheduleRow.get("SCHEDULE_ID"));
            } else if (status != null && status.contains("SERVER_DEFAULT")) {
                TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties", "SERVER_UPDATED");
                ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " MAPI Task status updated : SERVER_UPDATED");
            }
        }

        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxPropertiesGatheringSchedule Method End...");
    }

    /**
     * Schedules a single task instance with no per-server rows, no archive parameter and no status
     * change.
     */
    public static void createPublicFolderPropertiesSchedule(Long organizationID, String scheduleName,
                                                                String scheduleDescription, String taskName,
                                                                Hashtable scheduleTypeInput,
                                                                Hashtable gatherTaskInput) throws Exception {
        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderPropertiesSchedule Method Begin...");

        Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");

        Row scheduleRow = ScheduleHandler.populateScheduleTaskValues(organizationID, scheduleName,
                                             scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);

        ScheduleHandler.populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName,
                                                  scheduleTypeInput);

        DataObject taskInputDO=persistence.constructDataObject();
        Row tempRow=new Row("Task_Input");
        tempRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
        taskInputDO.addRow(tempRow);
        scheduler.scheduleTask(scheduleName,taskName,taskInputDO);

        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderPropertiesSchedule Method End...");
    }
    /**
     * Takes no organization ID. It is read later from ScheduleInfo through the schedule ID.
     */
    public static void updateMailboxPropertiesGatheringSchedule(String scheduleName,
                                                                      String scheduleDescription,
                                                                      String taskName,
                                                                      Hashtable scheduleTypeInput,
                                                                      Hashtable gatherTaskInput) throws Exception {
        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule Method Begin...");
        Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");
        // Loads the existing schedule's data through the "Schedule_Pers" personality, selected by
        // schedule name. ScheduleHandler then edits this same DataObject before the Scheduler
        // applies it.
        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",
                                        new Criteria (Column.getColumn("Schedule", "SCHEDULE_NAME"),scheduleName, 0, false));
        Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName,
                                           scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);

        ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"),
                                                taskName, scheduleTypeInput);

        ArrayList<Long> newServerIDs=new ArrayList<Long>();
        ArrayList<Long> dbServerIDs=new ArrayList<Long>();
        ArrayList<Long> additionalServerIDs=new ArrayList<Long>();
        ArrayList<Long> removedServerIDs=new ArrayList<Long>();

        ArrayList<Long> tempServerIDs=(ArrayList<Long>)gatherTaskInput.get("serverIDs");
        // Copies the requested IDs into a new list, so later work here does not change the list
        // held in gatherTaskInput.
        newServerIDs.addAll(tempServerIDs);

        DataObject gatheringServersDataObject;

        SelectQuery sq=new SelectQueryImpl(Table.getTable("GatheringServers"));

        Column col1=Column.getColumn("GatheringServers","*");

        ArrayList<Column> colsList=new ArrayList<Column>();
        colsList.add(col1);

        sq.addSelectColumns(colsList);
        // The join pairs each GatheringServers row with its Task_Input row by INSTANCE_ID. It is
        // limited to Task_Input rows of this schedule, so servers of other schedules are not
        // returned.
        Criteria criteria1=new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),0);
        Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"),0);

        Join join=new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);
        sq.addJoin(join);
        gatheringServersDataObject=persistence.get(sq);
        // Task_Input rows of this schedule, kept so that the inputs of dropped servers can be
        // deleted below.
        DataObject taskInputDataObject=persistence.get("Task_Input",
                                                       new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),scheduleRow.get("SCHEDULE_ID"), 0));

        Row tempRow;
        Iterator<Row> rowIterator=gatheringServersDataObject.getRows("GatheringServers");
        while(rowIterator.hasNext())
        {
            tempRow=rowIterator.next();
            dbServerIDs.add((Long)tempRow.get("SERVER_ID"));
            ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - DB Server ID : " + tempRow.get("SERVER_ID"));
        }

        // Compare stored servers with the requested ones to find removed and added servers
        for(int i=0;i< dbServerIDs.size();i++){
            if(!newServerIDs.contains(dbServerIDs.get(i))){
              removedServerIDs.add(dbServerIDs.get(i));
              ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - Removed Server ID : " + dbServerIDs.get(i));
            }
        }

        for(int i=0;i< newServerIDs.size();i++){
            if(!dbServerIDs.contains(newServerIDs.get(i))){
              additionalServerIDs.add(newServerIDs.get(i));
              ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - Added Server ID : " + newServerIDs.get(i));
            }
        }

        DataObject gatheringInputAddtionalServersDataObject=persistence.constructDataObject();

         // The schedule changes are applied before any new task instance is scheduled for added
         // servers.
         scheduler.updateSchedule(scheduleDO);

        for(int i=0;i<additionalServerIDs.size();i++)
        {   DataObject taskInputDO=persistence.constructDataObject();
            Row taskInputRow=new Row("Task_Input");
            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
            taskInputDO.addRow(taskInputRow);
            scheduler.scheduleTask(scheduleName,taskName,taskInputDO);

            Row gatheringInputAddtionalServersRow=new Row("GatheringServers");
            gatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
            gatheringInputAddtionalServersRow.set("SERVER_ID",additionalServerIDs.get(i));

           gatheringInputAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);
        }

        // All new server links are stored in one call. With no added servers the DataObject is
        // empty.
        persistence.add(gatheringInputAddtionalServersDataObject);

        Row tempRow1,tempRow2;
        for(int i=0;i<removedServerIDs.size();i++){
            // Finds the stored link of the dropped server, then that link's Task_Input row by
            // INSTANCE_ID, and deletes both.
            tempRow1=gatheringServersDataObject.getRow("GatheringServers", new Criteria (Column.getColumn("GatheringServers", "SERVER_ID"),removedServerIDs.get(i),0));
            tempRow2=taskInputDataObject.getRow("Task_Input",new Criteria (Column.getColumn("Task_Input", "INSTANCE_ID"),tempRow1.get("INSTANCE_ID"),0));

            taskInputDataObject.deleteRow(tempRow2);
            gatheringServersDataObject.deleteRow(tempRow1);

            // Both DataObjects are written on every pass, so each removal is stored before the
            // next server is handled.
            persistence.update(taskInputDataObject);
            persistence.update(gatheringServersDataObject);
        }
        criteria1 = new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0);
        // The organization ID comes from the ScheduleInfo row of this schedule, since it is not a
        // parameter of this method.
        long organizationID = (Long) persistence.get("ScheduleInfo", criteria1).getFirstRow("ScheduleInfo").get("ORG_ID");
        String status = TaskGatheringStatus.getTaskStatus(organizationID, "Mailbox Account Properties");
        // Unlike creation, an update only moves a "SERVER_DEFAULT" status to "SERVER_UPDATED".
        // Every other status is left as it is.
        if (status != null && status.contains("SERVER_DEFAULT")) {
            TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties", "SERVER_UPDATED");
            ScheduleHandler.logger.log(Level.INFO, Thread.currentThread() + " MAPI Task status updated : SERVER_UPDATED");
        }
        String archiveCollection=(String)gatherTaskInput.get("archiveCollection");
        Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"),scheduleRow.get("SCHEDULE_ID")+"_ARCHIVE_STATE", 0);
        DataObject archiveCollectionDao=CommonUtil.getPersistence().get("SystemParams",criteria);
        // The archive value is changed only when the parameter row already exists. No row is
        // inserted here.
        if(archiveCollectionDao.size("SystemParams")>0){
            Row archive = archiveCollectionDao.getRow("SystemParams");
            archive.set("PARAM_VALUE",archiveCollection);
            archiveCollectionDao.updateRow(archive);
            CommonUtil.getPersistence().update(archiveCollectionDao);
        }
        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule Method End...");
    }
    /**
     * Changes only the schedule and calendar rows and reapplies the schedule. Task instances are
     * left as they are.
     */
    public static void updatePublicFolderPropertiesSchedule(String scheduleName,
                                                                      String scheduleDescription,
                                                                      String taskName,Hashtable
                                                                              scheduleTypeInput,Hashtable
                                                                              gatherTaskInput) throws Exception {
        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updatePublicFolderPropertiesSchedule Method Begin...");
        Persistence persistence=(Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler=(Scheduler)BeanUtil.lookup("Scheduler");
        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",
                                        new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));
        Row scheduleRow = ScheduleHandler.updateScheduleTaskValues(scheduleDO, scheduleName,
                                           scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);

        ScheduleHandler.updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"),
                                                taskName, scheduleTypeInput);
        scheduler.updateSchedule(scheduleDO);

        ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread() + " updatePublicFolderPropertiesSchedule Method End...");
    }
}
