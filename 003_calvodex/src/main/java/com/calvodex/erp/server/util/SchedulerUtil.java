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
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds schedule, calendar, task input and gathering rows, and hands tasks to the Scheduler. The
 * Persistence and Scheduler beans are looked up again on every call.
 */
public class SchedulerUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    // --->> Constants
    public static final int NUMBER_OF_DEFAULT_SERVERS_GATHERED                             = 1;
    public static final String ESSENTIAL_GATHERING_TASK_NAME                               = "Essential Data Gathering";
    public static final String DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME            = "Distribution List Membership";
    public static final String MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME              = "Mailbox Account Properties";
    public static final String MAILBOX_CONTENT_GATHERING_TASK                              = "Mailbox Content";
    public static final String PUBLIC_FOLDER_PROPERTIES_GATHERING_TASK                     = "Public Folder Properties";
    public static final String PUBLIC_FOLDER_CONTENT_GATHERING_TASK                        = "Public Folder Content";
    public static final String MESSAGE_TRACKING_LOGS_GATHERING_TASK                        = "Message Tracking Logs";
    public static final String OWA_LOGS_GATHERING_TASK                                     = "OWA Logs";
    public static final String CLEANUP_TASK                                                = "Cleanup Task";
    public static final String SCHEDULE_TYPE_ONLY_ONCE                                     = "Only Once";
    public static final String SCHEDULE_TYPE_RUN_IMMEDIATELY                               = "Run Immediately";
    public static final String SCHEDULE_TYPE_DAILY                                         = "Daily";
    public static final String SCHEDULE_TYPE_WEEKLY                                        = "Weekly";
    public static final String SCHEDULE_TYPE_MONTHLY                                       = "Monthly";
    public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS                           = "Repeat For Every N Days";
    public static final String LOG_DATE_RANGE_YESTERDAY                                    = "Yesterday";
    public static final String LOG_DATE_RANGE_CUSTOMIZE                                    = "Customize";
    public static final String LOG_DATE_RANGE_LAST_N_DAYS                                  = "Last N Days";
    // --->>

    /*
     * Create the default gathering schedule
     */
    public void createDefaultGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " createDefaultGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Populate the CalendarTaskTable with Schedule Values
        populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        // --->> Create DO for input Data about the thread pool to execute the gathering task
        DataObject taskInputDO  = persistence.constructDataObject();

        // A single task instance for the whole schedule, run on DefaultThreadPool.
        Row taskInputRow        = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
        taskInputDO.addRow(taskInputRow);
        // --->>

        // --->> Schedule the Task in the Scheduler
        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

        logger.log(Level.CONFIG, Thread.currentThread() + " createDefaultGatheringSchedule Method End...");
    }

    /*
     * Update the default gathering schedule
     */
    public void updateDefaultGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " updateDefaultGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        DataObject scheduleDO   = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Update the CalendarTaskTable with Schedule Values
        updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        // --->> Update the Task in the Scheduler
        scheduler.updateSchedule(scheduleDO);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " updateDefaultGatheringSchedule Method End...");
    }

    /*
     * Create the distribution list gathering schedule
     */
    public void createDistributionListGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Same steps as the default schedule: one task instance on DefaultThreadPool.
        logger.log(Level.CONFIG, Thread.currentThread() + " createDistributionListGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Populate the CalendarTaskTable with Schedule Values
        populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        // --->> Create DO for input Data about the thread pool to execute the gathering task
        DataObject taskInputDO  = persistence.constructDataObject();

        Row taskInputRow        = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
        taskInputDO.addRow(taskInputRow);
        // --->>

        // --->> Schedule the Task in the Scheduler
        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

        logger.log(Level.CONFIG, Thread.currentThread() + " createDistributionListGatheringSchedule Method End...");
    }

    /*
     * Update the distribution list gathering schedule
     */
    public void updateDistributionListGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " updateDistributionListGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        DataObject scheduleDO   = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Update the CalendarTaskTable with Schedule Values
        updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        // --->> Update the Task in the Scheduler
        scheduler.updateSchedule(scheduleDO);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " updateDistributionListGatheringSchedule Method End...");
    }

    /*
     * Create the mailbox properties gathering schedule
     */
    public void createMailboxPropertiesGatheringSchedule(Long organizationID, String scheduleName, String schedulerDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Unlike the default schedule, this creates one task instance per server and records which
        // server each instance gathers.
        logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxPropertiesGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, schedulerDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Populate the CalendarTaskTable with Schedule Values
        populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        // --->> Create DO to Store Server to be Gathered Details
        DataObject dataObject       = persistence.constructDataObject();
        // --->>

        ArrayList<Long> serverIDs   = (ArrayList<Long>)gatherTaskInput.get("serverIDs");

        // One scheduled task per server, each with its own Task_Input row. An empty list schedules
        // nothing beyond the schedule and calendar rows already written. A null list throws only
        // after those rows exist.
        for(int i=0; i<serverIDs.size(); i++) {
            // --->> Create DO for input Data about the thread pool to execute the gathering task
            DataObject taskInputDO  = persistence.constructDataObject();

            // --->> Create Rows for catering to the TaskInput and the GatheringInput tables
            Row gatheringInputRow   = new Row("GatheringServers");
            Row taskInputRow        = new Row("Task_Input");

            // The GatheringServers row takes its INSTANCE_ID from the new Task_Input row before
            // that row is scheduled. This ties each server to the one task instance created for
            // it, so it relies on a new Task_Input row already holding an INSTANCE_ID.
            gatheringInputRow.set("INSTANCE_ID",    taskInputRow.get("INSTANCE_ID"));
            gatheringInputRow.set("SERVER_ID",      serverIDs.get(i));
            dataObject.addRow(gatheringInputRow);
            // --->>

            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
            taskInputDO.addRow(taskInputRow);
            // --->>

            // --->> Schedule the Task in the Scheduler
            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        }

        // --->> Create Records in the Database for the Servers to be gathered
        persistence.add(dataObject);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxPropertiesGatheringSchedule Method End...");
    }

    /*
     * Update the mailbox properties gathering schedule
     */
    public void updateMailboxPropertiesGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Reconciles stored servers with the requested list. Only added servers get new task
        // instances, and only removed ones lose theirs.
        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        DataObject scheduleDO   = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0, false));

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Update the CalendarTaskTable with Schedule Values
        updateCalendarTableValues(scheduleDO, (Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        ArrayList<Long> newServerIDs                    = new ArrayList<Long>();
        ArrayList<Long> dbServerIDs                     = new ArrayList<Long>();
        ArrayList<Long> addtionalServerIDs              = new ArrayList<Long>();
        ArrayList<Long> removedServerIDs                = new ArrayList<Long>();
        ArrayList<Long> tempserverIDs                   = (ArrayList<Long>)gatherTaskInput.get("serverIDs");

        // The input list is copied, and all comparisons below use the copy.
        for(int i=0; i<tempserverIDs.size(); i++) {
            newServerIDs.add(tempserverIDs.get(i));
        }

        // --->> Select Query to Get the Servers currently stored for this Schedule
        SelectQuery sq                  = new SelectQueryImpl(new Table("GatheringServers"));
        Column col1                     = Column.getColumn("GatheringServers","*");
        ArrayList<Column> colsList      = new ArrayList<Column>();
        colsList.add(col1);
        sq.addSelectColumns(colsList);

        // Rows are limited to this schedule through Task_Input, joined on INSTANCE_ID. Server rows
        // belonging to other schedules are therefore never counted as stored servers.
        Criteria criteria1              = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"), Column.getColumn("Task_Input","INSTANCE_ID"), 0);
        Criteria criteria2              = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0);
        Join join                       = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),2);

        sq.addJoin(join);

        DataObject gatheringServersDataObject   = persistence.get(sq);
        // This holds all Task_Input rows of the schedule. The removal loop looks up and deletes
        // rows from it.
        DataObject taskInputDataObject          = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), 0));
        // --->>

        // --->> Separating the Servers to be Added, Removed and Active
        Iterator rowIterator    = gatheringServersDataObject.getRows("GatheringServers");

        while(rowIterator.hasNext()) {
            Row tempRow         = (Row)rowIterator.next();

            dbServerIDs.add((Long)tempRow.get("SERVER_ID"));

            logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - DB Server ID : " + tempRow.get("SERVER_ID"));
        }

        // Two set differences against the stored servers. With stored [1, 2, 3] and requested [2,
        // 3, 4], server 1 is removed and server 4 is added, while servers 2 and 3 keep their
        // existing task instances untouched. A server ID repeated in the request and absent from
        // the database is added twice and gets two tasks.
        for(int i=0; i<dbServerIDs.size(); i++) {
            if(!newServerIDs.contains(dbServerIDs.get(i))) {
                removedServerIDs.add(dbServerIDs.get(i));

                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - Removed Server ID : " + dbServerIDs.get(i));
            }
        }

        for(int i=0; i<newServerIDs.size(); i++) {
            if(!dbServerIDs.contains(newServerIDs.get(i))) {
                addtionalServerIDs.add(newServerIDs.get(i));

                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - Added Server ID : " + newServerIDs.get(i));
            }
        }
        // --->>

        // --->> Removing the extra servers which are not to be gathered
        Row tempRow1 = null;
        Row tempRow2 = null;

        for(int i=0; i<removedServerIDs.size(); i++) {
            tempRow1 = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedServerIDs.get(i), 0));
            // The Task_Input row is found through the INSTANCE_ID held on the GatheringServers
            // row. Each removed server therefore drops its own task instance, never another
            // server's.
            tempRow2 = taskInputDataObject.getRow("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), tempRow1.get("INSTANCE_ID"), 0));

            taskInputDataObject.deleteRow(tempRow2);
            gatheringServersDataObject.deleteRow(tempRow1);

            // Both data objects are written on every pass. Each write carries all deletions made
            // so far, so a failure partway leaves the earlier removals already stored.
            persistence.update(taskInputDataObject);
            persistence.update(gatheringServersDataObject);
        }

        // --->> Create Additional Entries in the Database for the Servers that are to be gathered
        DataObject gatheringInputAddtionalServersDataObject = persistence.constructDataObject();

        // The schedule changes are pushed after stale instances are deleted and before new ones
        // are scheduled. The new tasks are therefore created under the updated schedule.
        scheduler.updateSchedule(scheduleDO);

        for(int i=0; i<addtionalServerIDs.size(); i++) {
            // --->> Create DO for input Data about the thread pool to execute the gathering task
            DataObject taskInputDO  = persistence.constructDataObject();

            Row taskInputRow        = new Row("Task_Input");
            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
            taskInputDO.addRow(taskInputRow);
            // --->>

            // --->> Schedule the Task in the Scheduler
            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

            Row gatheringInputAddtionalServersRow   = new Row("GatheringServers");
            // Here the INSTANCE_ID is read after scheduleTask. It still comes from the same
            // Task_Input row handed to the scheduler, so the server row links to that instance.
            gatheringInputAddtionalServersRow.set("INSTANCE_ID",    taskInputRow.get("INSTANCE_ID"));
            gatheringInputAddtionalServersRow.set("SERVER_ID",      addtionalServerIDs.get(i));
            gatheringInputAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);
            // --->>
        }

        // All new server rows are added at once. When no server was added, this adds an empty data
        // object.
        persistence.add(gatheringInputAddtionalServersDataObject);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule Method End...");
    }

    /*
     * Create the mailbox content gathering schedule
     */
    public void createMailboxContentGatheringSchedule(Long organizationID, String scheduleName, String schedulerDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Creates one task instance per server, with its source list. It also creates a single
        // keyword row shared by the whole schedule.
        logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxContentGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        // --->> Get Row with Task and Schedule Values
        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, schedulerDescription, taskName, scheduleTypeInput, gatherTaskInput);
        // --->>

        // --->> Populate the CalendarTaskTable with Schedule Values
        populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        // --->>

        // --->> Create DO to Store Server to be Gathered Details and Details about the Sources gathered against each server
        DataObject dataObject                                                   = persistence.constructDataObject();
        HashMap<Long, ArrayList<Long>> serverSourcesMap                         = (HashMap<Long, ArrayList<Long>>)gatherTaskInput.get("serverSourcesMap");
        DataObject contentInputSourcesDataObject                                = persistence.constructDataObject();
        Iterator<Long> serverIDsIterator                                        = serverSourcesMap.keySet().iterator();
        String dataSourceType                                                   = (String)gatherTaskInput.get("dataSourceType");

        // HashMap key order is unspecified, so tasks are scheduled in no fixed server order.
        while(serverIDsIterator.hasNext()) {
            // --->> Create DO for input Data about the thread pool to execute the gathering task
            Long tempServerID                   = (Long)serverIDsIterator.next();
            ArrayList<Long> sourceFilters       = (ArrayList<Long>)serverSourcesMap.get(tempServerID);
            DataObject taskInputDO              = persistence.constructDataObject();

            // --->> Create Rows for catering to the TaskInput and the GatheringInput table
            Row gatheringServersRow             = new Row("GatheringServers");
            Row taskInputRow                    = new Row("Task_Input");

            gatheringServersRow.set("INSTANCE_ID",  taskInputRow.get("INSTANCE_ID"));
            gatheringServersRow.set("SERVER_ID",    tempServerID);

            // One ContentSources row per source, all stamped with the task's INSTANCE_ID and the
            // single dataSourceType from the input. A server with an empty source list is still
            // gathered but has no ContentSources rows.
            for(int j=0; j<sourceFilters.size(); j++) {
                Row contentGatheringSourceRow       = new Row("ContentSources");
                contentGatheringSourceRow.set("INSTANCE_ID",    taskInputRow.get("INSTANCE_ID"));
                contentGatheringSourceRow.set("SOURCE_TYPE",    dataSourceType);
                contentGatheringSourceRow.set("SOURCE_ID",      sourceFilters.get(j));

                contentInputSourcesDataObject.addRow(contentGatheringSourceRow);
            }

            dataObject.addRow(gatheringServersRow);
            // --->>

            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
            taskInputDO.addRow(taskInputRow);
            // --->>

            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        }

        // --->> Create Records in the Database for the Servers to be gathered
        persistence.add(dataObject);

        // Server rows are stored before source rows. Both sets of rows reference the same
        // INSTANCE_IDs.
        persistence.add(contentInputSourcesDataObject);
        // --->>

        // --->> Create Records in the ContentKeywords Table for the keywords to be used for mailbox content gathering
        DataObject contentGatheringKeywordsDataObject   = persistence.constructDataObject();
        Row contentGatheringKeywordsRow                 = new Row("ContentKeywords");

        // The keyword row is keyed by SCHEDULE_ID, not INSTANCE_ID, so one set of keywords applies
        // to every server task of this schedule.
        contentGatheringKeywordsRow.set("SCHEDULE_ID",              scheduleRow.get("SCHEDULE_ID"));
        // Backslashes in the subject and body keywords are doubled before storing; for example,
        // a\b is stored as a\\b. A missing keyword string throws here. The attachment name and
        // extension keywords below are stored unchanged.
        contentGatheringKeywordsRow.set("SUBJECT_KEYWORD",          ((String)gatherTaskInput.get("messageSubjectKeywords")).replace("\\", "\\\\"));
        contentGatheringKeywordsRow.set("BODY_KEYWORD",             ((String)gatherTaskInput.get("messageBodyKeywords")).replace("\\", "\\\\"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY",     (String)gatherTaskInput.get("attachmentFileNameKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY",     (String)gatherTaskInput.get("attachmentFileExtensionKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_REL",     (String)gatherTaskInput.get("attachmentFileSizeRelation"));
        // The size keyword must arrive as a Long, and each flag as a Boolean. Any other type
        // throws ClassCastException after the tasks and server rows are already stored.
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY",     (Long)gatherTaskInput.get("attachmentFileSizeKeyword"));
        contentGatheringKeywordsRow.set("SUBJECT_KEYWORD_FLAG",     (Boolean)gatherTaskInput.get("messageSubjectKeywordsFlag"));
        contentGatheringKeywordsRow.set("BODY_KEYWORD_FLAG",        (Boolean)gatherTaskInput.get("messageBodyKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY_FLAG", (Boolean)gatherTaskInput.get("attachmentFileNameKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY_FLAG", (Boolean)gatherTaskInput.get("attachmentFileExtensionKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY_FLAG", (Boolean)gatherTaskInput.get("attachmentFileSizeKeywordFlag"));

        contentGatheringKeywordsDataObject.addRow(contentGatheringKeywordsRow);

        persistence.add(contentGatheringKeywordsDataObject);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxContentGatheringSchedule Method End...");
    }

}
