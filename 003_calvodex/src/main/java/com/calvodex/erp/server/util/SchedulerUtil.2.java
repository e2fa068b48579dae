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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates and updates task-engine schedules for mailbox and public folder gathering. It keeps the
 * schedule's task instances, their servers, sources and keywords in step with the values the
 * caller passes in.
 */
public class SchedulerUtil {
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Updates an existing schedule by name. Its server set is reconciled with the keys of
     * serverSourcesMap: dropped servers lose their instance and sources, kept servers have their
     * sources diffed, and new servers get a new instance. The keywords row is then overwritten.
     */
    public void updateMailboxContentGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule Method Begin...");

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // The calendar step uses the SCHEDULE_ID of the row returned by the step above.
        updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

        ArrayList<Long> newServerIDs = new ArrayList<Long>(); // Form Page
        ArrayList<Long> dbServerIDs = new ArrayList<Long>(); // DB Table
        ArrayList<Long> addtionalServerIDs = new ArrayList<Long>();
        ArrayList<Long> removedServerIDs = new ArrayList<Long>();

        // Maps each server ID to the list of source IDs chosen for it. The map must be non-null,
        // and every value must be a non-null list, since both loops below call size() on it.
        HashMap<Long, ArrayList<Long>> serverSourcesMap = (HashMap<Long, ArrayList<Long>>) gatherTaskInput.get("serverSourcesMap");
        String dataSourceType = (String) gatherTaskInput.get("dataSourceType");

        for (Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator(); serverIDsIterator.hasNext();) {
            newServerIDs.add(serverIDsIterator.next());
        }

        SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
        Column col1 = Column.getColumn("GatheringServers", "*");
        ArrayList<Column> colsList = new ArrayList<Column>();
        colsList.add(col1);
        sq.addSelectColumns(colsList);
        Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), 0);
        Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0);
        // The join condition both links GatheringServers to Task_Input by INSTANCE_ID and filters
        // Task_Input by this schedule. So only servers whose task instance belongs to this
        // schedule are loaded.
        Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), 2);
        sq.addJoin(join);
        DataObject gatheringServersDataObject = persistence.get(sq);
        logger.log(Level.CONFIG, Thread.currentThread() + " " + gatheringServersDataObject.toString());
        // Holds every task input of this schedule, so that removed instances can be deleted from
        // it and written back in one update.
        DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));

        final Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
        while (rowIterator.hasNext()) {
            Row tempRow = rowIterator.next();
            dbServerIDs.add((Long) tempRow.get("SERVER_ID"));
            logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - DB Server ID : " + tempRow.get("SERVER_ID"));
        }

        // Removed Server List
        for (int i = 0; i < dbServerIDs.size(); i++) {
            if (!newServerIDs.contains(dbServerIDs.get(i))) {
                removedServerIDs.add(dbServerIDs.get(i));
                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - Removed Server ID : " + dbServerIDs.get(i));
            }
        }

        // New Server List
        for (int i = 0; i < newServerIDs.size(); i++) {
            if (!dbServerIDs.contains(newServerIDs.get(i))) {
                addtionalServerIDs.add(newServerIDs.get(i));
                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - New Server ID : " + newServerIDs.get(i));
            }
        }

        // Remove Server
        for (int i = 0; i < removedServerIDs.size(); i++) {
            // A removed ID always comes from a row of this same object, so getRow finds it on the
            // first pass.
            Row tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedServerIDs.get(i), 0));
            long tempInstanceID = (Long) tempRow.get("INSTANCE_ID");
            // Task_Input and GatheringServers deletions are only staged here and written after the
            // loop. ContentSources rows are deleted straight away by criteria in the next step but
            // one.
            taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), new Long(tempInstanceID), 0));
            gatheringServersDataObject.deleteRow(tempRow);
            persistence.delete(new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), new Long(tempInstanceID), 0));
        }
        // Task_Input is written before GatheringServers, so task instances are gone before their
        // server links.
        persistence.update(taskInputDataObject);
        persistence.update(gatheringServersDataObject);
        // Remove Server Ends...

        // Update Server
        for (int i = 0; i < dbServerIDs.size(); i++) {
            Long tempServerID = dbServerIDs.get(i);
            // This loop also visits servers marked for removal. Their GatheringServers rows were
            // already written away at the update above, so the lookup comes back empty and the
            // hasNext check skips them.
            DataObject dbServersDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), tempServerID, 0));
            Iterator<Row> dbServersRows = dbServersDataObject.getRows("GatheringServers");
            if (dbServersRows.hasNext()) {
                Row serverRow = dbServersRows.next();

                Long instanceID = (Long) serverRow.get("INSTANCE_ID");

                // Update Source Filters
                DataObject dbSourceFiltersDataObject = persistence.get("ContentSources", new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), instanceID, 0));

                ArrayList<Long> dbSources = new ArrayList<Long>();
                final Iterator<Row> rowIteratorSources = dbSourceFiltersDataObject.getRows("ContentSources");
                while (rowIteratorSources.hasNext()) {
                    Row sourceRow = rowIteratorSources.next();
                    dbSources.add((Long) sourceRow.get("SOURCE_ID"));
                }

                // A server still on the form is a key of the map, so this list is expected to be
                // non-null. A null list fails at size() below.
                ArrayList<Long> newSources = serverSourcesMap.get(tempServerID);

                // Add Source Filters
                DataObject addedSourcesFiltersDatObject = persistence.constructDataObject();
                // Only sources not yet stored are inserted. A source already present for this
                // instance is left untouched, so resaving the same selection adds nothing.
                for (int j = 0; j < newSources.size(); j++) {
                    if (!dbSources.contains(newSources.get(j))) {
                        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - Added Source ID : " + newSources.get(j));
                        Row addedSourceFilterRow = new Row("ContentSources");
                        addedSourceFilterRow.set("INSTANCE_ID", instanceID);
                        addedSourceFilterRow.set("SOURCE_TYPE", dataSourceType);
                        addedSourceFilterRow.set("SOURCE_ID", newSources.get(j));
                        addedSourcesFiltersDatObject.addRow(addedSourceFilterRow);
                    }
                }
                persistence.update(addedSourcesFiltersDatObject);
                // Add Source Filters Ends...

                // Remove Source Filters
                for (int j = 0; j < dbSources.size(); j++) {
                    if (!newSources.contains(dbSources.get(j))) {
                        criteria1 = new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), instanceID, 0);
                        criteria2 = new Criteria(Column.getColumn("ContentSources", "SOURCE_ID"), dbSources.get(j), 0);

                        DataObject removedSourcesFiltersDatObject = persistence.get("ContentSources", criteria1.and(criteria2));
                        removedSourcesFiltersDatObject.deleteRows("ContentSources", criteria1.and(criteria2));
                        persistence.update(removedSourcesFiltersDatObject);
                    }
                }
                // Remove Source Filters Ends...

            }
        }

        // Additional Server
        DataObject gatheringAddtionalServersDataObject = persistence.constructDataObject();
        DataObject contentGatheringSourcesDataObject = persistence.constructDataObject();

        // Each newly chosen server gets its own task instance under the same schedule, run in
        // ContentGatheringThreadPool. Its GatheringServers and ContentSources rows point at that
        // instance.
        for (int i = 0; i < addtionalServerIDs.size(); i++) {
            DataObject taskInputDO = persistence.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
            taskInputDO.addRow(taskInputRow);

            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

            Row gatheringInputAddtionalServersRow = new Row("GatheringServers");
            // INSTANCE_ID is read from taskInputRow only after scheduleTask has taken the row, so
            // this code relies on the row holding the new instance ID by then. Building these rows
            // before the call would link them to no instance.
            gatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
            gatheringInputAddtionalServersRow.set("SERVER_ID", addtionalServerIDs.get(i));
            gatheringAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);

            ArrayList<Long> sourceFilters = serverSourcesMap.get(addtionalServerIDs.get(i));
            for (int j = 0; j < sourceFilters.size(); j++) {
                Row contentInputSourceRow = new Row("ContentSources");
                contentInputSourceRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
                contentInputSourceRow.set("SOURCE_TYPE", dataSourceType);
                contentInputSourceRow.set("SOURCE_ID", sourceFilters.get(j));
                contentGatheringSourcesDataObject.addRow(contentInputSourceRow);
            }
        }
        // Server links are added before their source rows, and both are added only after every new
        // instance has been scheduled.
        persistence.add(gatheringAddtionalServersDataObject);
        persistence.add(contentGatheringSourcesDataObject);
        // Additional Server Ends...

        // Update Content Gathering Keywords
        DataObject contentGatheringKeywordsDataObject = persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
        Row contentGatheringKeywordsRow = null;
        // If the schedule has no keywords row, nothing is created. The update below then writes an
        // unchanged object.
        if (contentGatheringKeywordsDataObject.size("ContentKeywords") > 0) {
            contentGatheringKeywordsRow = contentGatheringKeywordsDataObject.getFirstRow("ContentKeywords");
        }
        if (contentGatheringKeywordsRow != null) {
            contentGatheringKeywordsRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            // A key missing from gatherTaskInput stores null in its column. A value of the wrong
            // type, such as an Integer for the size keyword, throws ClassCastException.
            contentGatheringKeywordsRow.set("SUBJECT_KEYWORD", (String) gatherTaskInput.get("messageSubjectKeywords"));
            contentGatheringKeywordsRow.set("BODY_KEYWORD", (String) gatherTaskInput.get("messageBodyKeywords"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY", (String) gatherTaskInput.get("attachmentFileNameKeywords"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY", (String) gatherTaskInput.get("attachmentFileExtensionKeywords"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_REL", (String) gatherTaskInput.get("attachmentFileSizeRelation"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY", (Long) gatherTaskInput.get("attachmentFileSizeKeyword"));
            contentGatheringKeywordsRow.set("SUBJECT_KEYWORD_FLAG", (Boolean) gatherTaskInput.get("messageSubjectKeywordsFlag"));
            contentGatheringKeywordsRow.set("BODY_KEYWORD_FLAG", (Boolean) gatherTaskInput.get("messageBodyKeywordsFlag"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY_FLAG", (Boolean) gatherTaskInput.get("attachmentFileNameKeywordsFlag"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY_FLAG", (Boolean) gatherTaskInput.get("attachmentFileExtensionKeywordsFlag"));
            contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY_FLAG", (Boolean) gatherTaskInput.get("attachmentFileSizeKeywordFlag"));
            contentGatheringKeywordsDataObject.updateRow(contentGatheringKeywordsRow);
        }
        persistence.update(contentGatheringKeywordsDataObject);
        // Update Content Gathering Keywords Ends...

        // Update ScheduleTasks
        scheduler.updateSchedule(scheduleDO);

        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule Method End...");
    }

    /**
     * Creates the schedule and one task instance in DefaultThreadPool. No source or keyword rows
     * are written for this kind of schedule.
     */
    public void createPublicFolderPropertiesSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderPropertiesSchedule Method Begin...");
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

        DataObject taskInputDO = persistence.constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
        taskInputDO.addRow(taskInputRow);

        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderPropertiesSchedule Method End...");
    }

    /**
     * Only the schedule and calendar values change. Task instances are left as they are.
     */
    public void updatePublicFolderPropertiesSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " updatePublicFolderPropertiesSchedule Method Begin...");

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        scheduler.updateSchedule(scheduleDO);
        logger.log(Level.CONFIG, Thread.currentThread() + " updatePublicFolderPropertiesSchedule Method End...");
    }

    /**
     * Creates the schedule and a single task instance in ContentGatheringThreadPool. Every public
     * folder ID becomes a ContentSources row of that instance, and one keywords row is stored per
     * schedule.
     */
    public void createPublicFolderContentGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderContentGatheringSchedule Method Begin...");

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

        // Collects the ContentSources rows in one object so that they are added in a single call
        // after scheduleTask has given taskInputRow its INSTANCE_ID.
        DataObject dataObject = persistence.constructDataObject();

        DataObject taskInputDO = persistence.constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
        taskInputDO.addRow(taskInputRow);

        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

        // publicFolderIDsList must be present. A null list fails at size() after the task has
        // already been scheduled.
        ArrayList<Long> tempPublicFolderIDs = (ArrayList<Long>) gatherTaskInput.get("publicFolderIDsList");
        String dataSourceType = (String) gatherTaskInput.get("dataSourceType");
        for (int i = 0; i < tempPublicFolderIDs.size(); i++) {
            Row contentGatheringPublicRow = new Row("ContentSources");
            contentGatheringPublicRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
            contentGatheringPublicRow.set("SOURCE_TYPE", dataSourceType);
            contentGatheringPublicRow.set("SOURCE_ID", tempPublicFolderIDs.get(i));
            dataObject.addRow(contentGatheringPublicRow);
        }
        persistence.add(dataObject);

        DataObject contentGatheringKeywordsDataObject = persistence.constructDataObject();
        Row contentGatheringKeywordsRow = new Row("ContentKeywords");
        contentGatheringKeywordsRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
        contentGatheringKeywordsRow.set("SUBJECT_KEYWORD", (String) gatherTaskInput.get("messageSubjectKeywords"));
        contentGatheringKeywordsRow.set("BODY_KEYWORD", (String) gatherTaskInput.get("messageBodyKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY", (String) gatherTaskInput.get("attachmentFileNameKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY", (String) gatherTaskInput.get("attachmentFileExtensionKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_REL", (String) gatherTaskInput.get("attachmentFileSizeRelation"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY", (Long) gatherTaskInput.get("attachmentFileSizeKeyword"));
        contentGatheringKeywordsRow.set("SUBJECT_KEYWORD_FLAG", (Boolean) gatherTaskInput.get("messageSubjectKeywordsFlag"));
        contentGatheringKeywordsRow.set("BODY_KEYWORD_FLAG", (Boolean) gatherTaskInput.get("messageBodyKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY_FLAG", (Boolean) gatherTaskInput.get("attachmentFileNameKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY_FLAG", (Boolean) gatherTaskInput.get("attachmentFileExtensionKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY_FLAG", (Boolean) gatherTaskInput.get("attachmentFileSizeKeywordFlag"));
        contentGatheringKeywordsDataObject.addRow(contentGatheringKeywordsRow);

        persistence.add(contentGatheringKeywordsDataObject);
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderContentGatheringSchedule Method End...");
    }

}
