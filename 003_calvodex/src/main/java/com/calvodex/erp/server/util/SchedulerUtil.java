/*
 * Creates, edits, lists, enables, disables and deletes gathering schedules held in the task
 * engine's tables, and answers lookups about organizations, servers and data sources for the
 * scheduling pages. Each create method writes the Schedule, Scheduled_Task, credential and
 * DataSources rows through populateScheduleTaskValues and a Calendar row through
 * populateCalendarTableValues, then hands one or more Task_Input rows to the Scheduler, linking
 * per-server and per-source rows to them by INSTANCE_ID. Update methods load the schedule by name,
 * change its rows in that DataObject, reconcile stored servers and sources with the new input, and
 * finish with Scheduler.updateSchedule.
 */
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
import java.sql.Date;
import com.adventnet.ds.query.QueryConstants;
import java.util.Calendar;
import java.util.TimeZone;
import com.adventnet.ds.query.SortColumn;
import java.util.List;
import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.SimpleTimeZone;

public class SchedulerUtil {

	/**
	 * Shared by every static and instance method; progress and detail messages all go out at
	 * CONFIG level, so they appear only when that level is enabled for this logger.
	 */
	private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Loaded once when the class initialises and shared by all callers; it supplies the localized
     * task names, weekday names and error texts. Every key read below must exist in the bundle, or
     * getString throws MissingResourceException at the point of use.
     */
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

    // --->> Constants
    public static final int NUMBER_OF_DEFAULT_SERVERS_GATHERED                             = 1;
    /**
     * Task names as stored in TaskEngine_Task. The methods below compare against the same text
     * written as string literals, case-insensitively, rather than through these constants, so
     * editing a constant here alone does not change their behaviour.
     */
    public static final String ESSENTIAL_GATHERING_TASK_NAME                               = "Essential Data Gathering";
    public static final String DISTRIBUTION_LIST_MEMBERSHIP_GATHERING_TASK_NAME            = "Distribution List Membership";
    public static final String MAILBOX_ACCOUNT_PROPERTIES_GATHERING_TASK_NAME              = "Mailbox Account Properties";
    public static final String MAILBOX_CONTENT_GATHERING_TASK                              = "Mailbox Content";
    public static final String PUBLIC_FOLDER_PROPERTIES_GATHERING_TASK                     = "Public Folder Properties";
    public static final String PUBLIC_FOLDER_CONTENT_GATHERING_TASK                        = "Public Folder Content";
    public static final String MESSAGE_TRACKING_LOGS_GATHERING_TASK                        = "Message Tracking Logs";
    public static final String OWA_LOGS_GATHERING_TASK                                     = "OWA Logs";
    public static final String CLEANUP_TASK                                                = "Cleanup Task";
    /**
     * Values expected under the scheduleType key of the schedule-type input.
     * populateCalendarTableValues maps each one to a REPEAT_FREQUENCY and SKIP_FREQUENCY pair, and
     * getScheduleDetails and getSchedulesList map that pair back to one of these texts.
     */
    public static final String SCHEDULE_TYPE_ONLY_ONCE                                     = "Only Once";
    public static final String SCHEDULE_TYPE_RUN_IMMEDIATELY                               = "Run Immediately";
    public static final String SCHEDULE_TYPE_DAILY                                         = "Daily";
    public static final String SCHEDULE_TYPE_WEEKLY                                        = "Weekly";
    public static final String SCHEDULE_TYPE_MONTHLY                                       = "Monthly";
    public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS                           = "Repeat For Every N Days";
    /**
     * Values of rangeDateType for the log-gathering tasks. For Last N Days the stored
     * RANGE_DATE_TYPE is replaced by the N itself, so only Yesterday and Customize ever appear
     * literally in GatheringPeriod.
     */
    public static final String LOG_DATE_RANGE_YESTERDAY                                    = "Yesterday";
    public static final String LOG_DATE_RANGE_CUSTOMIZE                                    = "Customize";
    public static final String LOG_DATE_RANGE_LAST_N_DAYS                                  = "Last N Days";
    // --->>

    /*
     * Create the default gathering schedule
     */
    public void createDefaultGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Writes the schedule-level rows first and the Calendar row second, then registers a
        // single task instance. The SCHEDULE_ID on the row returned by populateScheduleTaskValues
        // is the only link handed to the calendar helper, so the first helper must complete before
        // the second can run. Both helpers persist their rows before scheduleTask, which is handed
        // the schedule by name rather than by row.
        logger.log(Level.CONFIG, Thread.currentThread() + " createDefaultGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        // Both services are looked up anew on every call; nothing is cached between calls or kept
        // in fields.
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

        // A single Task_Input row means this schedule runs as one task instance, with no
        // GatheringServers or ContentSources rows attached to it.
        Row taskInputRow        = new Row("Task_Input");
        // POOL_ID chooses the thread pool that executes the instance; the property and list tasks
        // all use DefaultThreadPool, while content and log tasks use their own pools further down.
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
        // The one-row DataObject becomes the input of the instance that scheduleTask creates under
        // this schedule and task name.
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
        // Looks the schedule up by name through the Schedule_Pers personality, edits its Schedule
        // and Calendar rows inside that one DataObject, and lets Scheduler.updateSchedule write
        // them back. The name passed in is both the lookup key and the value written back to
        // SCHEDULE_NAME.
        logger.log(Level.CONFIG, Thread.currentThread() + " updateDefaultGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        // The existing Task_Input row is left as it is; only schedule, credential, data-source and
        // calendar values change for this task kind.
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        DataObject scheduleDO   = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));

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
        // Follows the same sequence as createDefaultGatheringSchedule: schedule rows, calendar
        // row, then a single task instance on DefaultThreadPool with no per-server rows.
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

        // gatherTaskInput is read only inside populateScheduleTaskValues for this task; no server
        // list is taken from it here.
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
        // Same flow as updateDefaultGatheringSchedule; only the Schedule, credential, DataSources
        // and Calendar values change, and the single task instance stays untouched.
        logger.log(Level.CONFIG, Thread.currentThread() + " updateDistributionListGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        DataObject scheduleDO   = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));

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
        // Creates one task instance per server instead of one per schedule, so each server is
        // gathered by its own Task_Input row, and records which server each instance covers in
        // GatheringServers. Keeping one instance per server is what lets the update method later
        // drop or add single servers.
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

        // gatherTaskInput must hold an ArrayList<Long> under serverIDs. An empty list schedules no
        // instance and later adds an empty DataObject, while the schedule and calendar rows
        // already written stay in place.
        for(int i=0; i<serverIDs.size(); i++) {
            // --->> Create DO for input Data about the thread pool to execute the gathering task
            DataObject taskInputDO  = persistence.constructDataObject();

            // --->> Create Rows for catering to the TaskInput and the GatheringInput tables
            Row gatheringInputRow   = new Row("GatheringServers");
            // A fresh Task_Input row per server, so each server's instance can later be removed
            // without touching the instances of the other servers.
            Row taskInputRow        = new Row("Task_Input");

            // The server row takes the INSTANCE_ID value read from the Task_Input row built just
            // above, so the GatheringServers row and the task instance share one key; the update
            // methods and getTaskInstanceServerInfo join the two tables on it.
            gatheringInputRow.set("INSTANCE_ID",    taskInputRow.get("INSTANCE_ID"));
            gatheringInputRow.set("SERVER_ID",      serverIDs.get(i));
            // Server rows are collected in one DataObject and added after the loop, so every task
            // instance has been scheduled before any GatheringServers row is written.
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
        // Reconciles the servers stored for the schedule with the serverIDs list in
        // gatherTaskInput: servers found only in the database lose their task instance and
        // GatheringServers row, servers found only in the input get a new instance and row, and
        // servers present in both keep their existing instance untouched.
        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule Method Begin...");

        // --->> Get Entry Points for Required EJB's
        Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
        Scheduler scheduler     = (Scheduler)BeanUtil.lookup("Scheduler");
        // --->>

        DataObject scheduleDO   = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));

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

        // Copies the caller's list into a separate ArrayList, so the comparison lists used below
        // are not the object the caller passed in.
        for(int i=0; i<tempserverIDs.size(); i++) {
            newServerIDs.add(tempserverIDs.get(i));
        }

        // --->> Select Query to Get the Servers currently stored for this Schedule
        SelectQuery sq                  = new SelectQueryImpl(new Table("GatheringServers"));
        // Selects only GatheringServers columns; Task_Input takes part through the join alone,
        // which restricts the rows to instances of this schedule.
        Column col1                     = Column.getColumn("GatheringServers","*");
        ArrayList<Column> colsList      = new ArrayList<Column>();
        colsList.add(col1);
        sq.addSelectColumns(colsList);

        Criteria criteria1              = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"), Column.getColumn("Task_Input","INSTANCE_ID"), QueryConstants.EQUAL);
        Criteria criteria2              = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
        // The join condition carries both the INSTANCE_ID link and the SCHEDULE_ID filter, so no
        // separate WHERE criteria are set on the query.
        Join join                       = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),Join.INNER_JOIN);

        sq.addJoin(join);

        // Holds the server rows currently attached to this schedule's instances; the removal loop
        // deletes rows from this same DataObject.
        DataObject gatheringServersDataObject   = persistence.get(sq);
        // All Task_Input rows of the schedule are fetched on their own so that a removed server's
        // task row can be found by INSTANCE_ID and deleted from this DataObject.
        DataObject taskInputDataObject          = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
        // --->>

        // --->> Separating the Servers to be Added, Removed and Active
        Iterator rowIterator    = gatheringServersDataObject.getRows("GatheringServers");

        while(rowIterator.hasNext()) {
            Row tempRow         = (Row)rowIterator.next();

            // Stored server IDs are collected in the order the rows come back.
            dbServerIDs.add((Long)tempRow.get("SERVER_ID"));

            logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - DB Server ID : " + tempRow.get("SERVER_ID"));
        }

        // Set difference by List.contains: for database [1, 2, 3] and input [2, 3, 4],
        // removedServerIDs becomes [1] and the next loop yields addtionalServerIDs [4]. contains
        // compares through Long.equals, so IDs match by value, not by object identity.
        for(int i=0; i<dbServerIDs.size(); i++) {
            if(!newServerIDs.contains(dbServerIDs.get(i))) {
                removedServerIDs.add(dbServerIDs.get(i));

                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - Removed Server ID : " + dbServerIDs.get(i));
            }
        }

        // Input servers absent from the database. Repeated IDs in the input are not collapsed, so
        // a new server listed twice gets two instances and two GatheringServers rows.
        for(int i=0; i<newServerIDs.size(); i++) {
            if(!dbServerIDs.contains(newServerIDs.get(i))) {
                addtionalServerIDs.add(newServerIDs.get(i));

                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule - Added Server ID : " + newServerIDs.get(i));
            }
        }
        // --->>

        // --->> Removing the extra servers which are not to be gathered
        Row removedServerRow = null;
        Row removedTaskInputRow = null;

        // For each removed server, finds its GatheringServers row by SERVER_ID in the fetched
        // DataObject, then the Task_Input row carrying the same INSTANCE_ID, and marks both
        // deleted.
        for(int i=0; i<removedServerIDs.size(); i++) {
            removedServerRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedServerIDs.get(i), QueryConstants.EQUAL));
            removedTaskInputRow = taskInputDataObject.getRow("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), removedServerRow.get("INSTANCE_ID"), QueryConstants.EQUAL));

            taskInputDataObject.deleteRow(removedTaskInputRow);
            gatheringServersDataObject.deleteRow(removedServerRow);

            // Both DataObjects are written after each deletion, so every pass persists the changes
            // made up to that point.
            persistence.update(taskInputDataObject);
            persistence.update(gatheringServersDataObject);
        }

        // --->> Create Additional Entries in the Database for the Servers that are to be gathered
        DataObject gatheringInputAddtionalServersDataObject = persistence.constructDataObject();

        // The edited Schedule and Calendar rows are written through the scheduler before any new
        // instance is scheduled for the added servers.
        scheduler.updateSchedule(scheduleDO);

        for(int i=0; i<addtionalServerIDs.size(); i++) {
            // --->> Create DO for input Data about the thread pool to execute the gathering task
            DataObject taskInputDO  = persistence.constructDataObject();

            // Each added server gets a new Task_Input row on DefaultThreadPool, scheduled under
            // the same schedule and task names as the existing instances.
            Row taskInputRow        = new Row("Task_Input");
            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
            taskInputDO.addRow(taskInputRow);
            // --->>

            // --->> Schedule the Task in the Scheduler
            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

            Row gatheringInputAddtionalServersRow   = new Row("GatheringServers");
            // INSTANCE_ID is read from the Task_Input row after scheduleTask has been called with
            // it and stored on the server row, linking the new instance to its server.
            gatheringInputAddtionalServersRow.set("INSTANCE_ID",    taskInputRow.get("INSTANCE_ID"));
            gatheringInputAddtionalServersRow.set("SERVER_ID",      addtionalServerIDs.get(i));
            gatheringInputAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);
            // --->>
        }

        // All new GatheringServers rows are written in one call after every new instance has been
        // scheduled; with no added servers this adds an empty DataObject.
        persistence.add(gatheringInputAddtionalServersDataObject);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxPropertiesGatheringSchedule Method End...");
    }

    /*
     * Create the mailbox content gathering schedule
     */
    public void createMailboxContentGatheringSchedule(Long organizationID, String scheduleName, String schedulerDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Schedules one content-gathering instance per server key of serverSourcesMap, records the
        // server in GatheringServers and each of that server's source IDs in ContentSources, all
        // keyed by the instance's INSTANCE_ID, then stores one ContentKeywords row shared by the
        // whole schedule.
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
        // Maps a server ID to the source IDs gathered on that server, in the shape
        // getServerSourcesMap builds. For {7=[100, 101], 8=[100]} two instances are scheduled, one
        // with two ContentSources rows and one with a single row. HashMap iteration order decides
        // the order in which the instances are scheduled.
        HashMap<Long, ArrayList<Long>> serverSourcesMap                         = (HashMap<Long, ArrayList<Long>>)gatherTaskInput.get("serverSourcesMap");
        DataObject contentInputSourcesDataObject                                = persistence.constructDataObject();
        Iterator<Long> serverIDsIterator                                        = serverSourcesMap.keySet().iterator();
        // Every ContentSources row of this schedule gets this same SOURCE_TYPE; the map values
        // hold only the IDs.
        String dataSourceType                                                   = (String)gatherTaskInput.get("dataSourceType");

        while(serverIDsIterator.hasNext()) {
            // --->> Create DO for input Data about the thread pool to execute the gathering task
            Long tempServerID                   = serverIDsIterator.next();
            ArrayList<Long> sourceFilters       = serverSourcesMap.get(tempServerID);
            DataObject taskInputDO              = persistence.constructDataObject();

            // --->> Create Rows for catering to the TaskInput and the GatheringInput table
            Row gatheringServersRow             = new Row("GatheringServers");
            Row taskInputRow                    = new Row("Task_Input");

            gatheringServersRow.set("INSTANCE_ID",  taskInputRow.get("INSTANCE_ID"));
            gatheringServersRow.set("SERVER_ID",    tempServerID);

            // An empty source list still schedules the instance and records the server; it just
            // adds no ContentSources rows for it.
            for(int j=0; j<sourceFilters.size(); j++) {
                Row contentGatheringSourceRow       = new Row("ContentSources");
                contentGatheringSourceRow.set("INSTANCE_ID",    taskInputRow.get("INSTANCE_ID"));
                contentGatheringSourceRow.set("SOURCE_TYPE",    dataSourceType);
                contentGatheringSourceRow.set("SOURCE_ID",      sourceFilters.get(j));

                contentInputSourcesDataObject.addRow(contentGatheringSourceRow);
            }

            // The server row is collected once per server, after its source rows; both collections
            // are written only after the loop ends.
            dataObject.addRow(gatheringServersRow);
            // --->>

            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
            // Content instances run on ContentGatheringThreadPool, a separate pool from the one
            // the property and list tasks use.
            taskInputDO.addRow(taskInputRow);
            // --->>

            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        }

        // --->> Create Records in the Database for the Servers to be gathered
        persistence.add(dataObject);

        // Server rows and source rows go in as two separate add calls, after all instances have
        // been scheduled.
        persistence.add(contentInputSourcesDataObject);
        // --->>

        // --->> Create Records in the ContentKeywords Table for the keywords to be used for mailbox content gathering
        DataObject contentGatheringKeywordsDataObject   = persistence.constructDataObject();
        Row contentGatheringKeywordsRow                 = new Row("ContentKeywords");

        contentGatheringKeywordsRow.set("SCHEDULE_ID",              scheduleRow.get("SCHEDULE_ID"));
        // Backslashes in the subject and body keywords are doubled before storage, so an input of
        // a\b is stored as a\\b; the attachment name and extension keywords are stored unchanged.
        // A missing keyword key gives a null String and the replace call throws
        // NullPointerException.
        contentGatheringKeywordsRow.set("SUBJECT_KEYWORD",          ((String)gatherTaskInput.get("messageSubjectKeywords")).replace("\\", "\\\\"));
        contentGatheringKeywordsRow.set("BODY_KEYWORD",             ((String)gatherTaskInput.get("messageBodyKeywords")).replace("\\", "\\\\"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY",     (String)gatherTaskInput.get("attachmentFileNameKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY",     (String)gatherTaskInput.get("attachmentFileExtensionKeywords"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_REL",     (String)gatherTaskInput.get("attachmentFileSizeRelation"));
        // The size keyword must be a Long and the relation a String in gatherTaskInput; a value of
        // any other type fails the cast with ClassCastException.
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY",     (Long)gatherTaskInput.get("attachmentFileSizeKeyword"));
        // Each flag is stored as given, beside its keyword column; no check here ties a true flag
        // to a non-empty keyword.
        contentGatheringKeywordsRow.set("SUBJECT_KEYWORD_FLAG",     (Boolean)gatherTaskInput.get("messageSubjectKeywordsFlag"));
        contentGatheringKeywordsRow.set("BODY_KEYWORD_FLAG",        (Boolean)gatherTaskInput.get("messageBodyKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY_FLAG", (Boolean)gatherTaskInput.get("attachmentFileNameKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY_FLAG", (Boolean)gatherTaskInput.get("attachmentFileExtensionKeywordsFlag"));
        contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY_FLAG", (Boolean)gatherTaskInput.get("attachmentFileSizeKeywordFlag"));

        contentGatheringKeywordsDataObject.addRow(contentGatheringKeywordsRow);

        // The keyword row is keyed by SCHEDULE_ID rather than by instance, so every instance of
        // the schedule shares it; it is written last, after the server and source rows.
        persistence.add(contentGatheringKeywordsDataObject);
        // --->>

        logger.log(Level.CONFIG, Thread.currentThread() + " createMailboxContentGatheringSchedule Method End...");
    }


    // ---- from SchedulerUtil.2.java ----


    public void updateMailboxContentGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        // Reconciles three levels with the input: servers, taken from the keys of
        // serverSourcesMap; the source IDs of each server that stays; and the schedule's single
        // ContentKeywords row. Removed servers lose their Task_Input, GatheringServers and
        // ContentSources rows, kept servers have sources added or removed one by one, and new
        // servers get a fresh instance with all their sources.
        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule Method Begin...");

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
        // Schedule-level edits come first; the SCHEDULE_ID on the returned row drives every query
        // that follows.
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

        ArrayList<Long> newServerIDs = new ArrayList<Long>(); // Form Page
        ArrayList<Long> dbServerIDs = new ArrayList<Long>(); // DB Table
        ArrayList<Long> addtionalServerIDs = new ArrayList<Long>();
        ArrayList<Long> removedServerIDs = new ArrayList<Long>();

        HashMap<Long, ArrayList<Long>> serverSourcesMap = (HashMap<Long, ArrayList<Long>>) gatherTaskInput.get("serverSourcesMap");
        String dataSourceType = (String) gatherTaskInput.get("dataSourceType");

        // Only the map keys are needed at this point; the per-server source lists are read later,
        // when kept or added servers are processed.
        for (Iterator<Long> serverIDsIterator = serverSourcesMap.keySet().iterator(); serverIDsIterator.hasNext();) {
            newServerIDs.add(serverIDsIterator.next());
        }

        SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
        Column col1 = Column.getColumn("GatheringServers", "*");
        ArrayList<Column> colsList = new ArrayList<Column>();
        colsList.add(col1);
        sq.addSelectColumns(colsList);
        Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
        // The join carries both the INSTANCE_ID link and the SCHEDULE_ID filter; it is reused
        // unchanged by the per-server queries further down.
        Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), Join.INNER_JOIN);
        sq.addJoin(join);
        DataObject gatheringServersDataObject = persistence.get(sq);
        logger.log(Level.CONFIG, Thread.currentThread() + " " + gatheringServersDataObject.toString());
        // Fetched on its own so removed servers' Task_Input rows can be marked deleted in it by
        // INSTANCE_ID.
        DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));

        final Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
        while (rowIterator.hasNext()) {
            Row tempRow = rowIterator.next();
            dbServerIDs.add((Long) tempRow.get("SERVER_ID"));
            logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - DB Server ID : " + tempRow.get("SERVER_ID"));
        }

        // Removed Server List
        for (int i = 0; i < dbServerIDs.size(); i++) {
            // Example: database servers [7, 8] and input keys [8, 9] give removedServerIDs [7]
            // here and addtionalServerIDs [9] in the next loop, while 8 is reconciled source by
            // source.
            if (!newServerIDs.contains(dbServerIDs.get(i))) {
                removedServerIDs.add(dbServerIDs.get(i));
                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - Removed Server ID : " + dbServerIDs.get(i));
            }
        }

        // New Server List
        for (int i = 0; i < newServerIDs.size(); i++) {
            // Input keys absent from the database; each one gets a new instance in the
            // additional-server step below.
            if (!dbServerIDs.contains(newServerIDs.get(i))) {
                addtionalServerIDs.add(newServerIDs.get(i));
                logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule - New Server ID : " + newServerIDs.get(i));
            }
        }

        // Remove Server
        for (int i = 0; i < removedServerIDs.size(); i++) {
            // The GatheringServers row in memory is found by SERVER_ID; its INSTANCE_ID then
            // identifies the Task_Input row to drop and the ContentSources rows to delete.
            Row tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedServerIDs.get(i), QueryConstants.EQUAL));
            // Unboxed into a primitive long, so a null INSTANCE_ID on the row throws
            // NullPointerException here.
            long tempInstanceID = (Long) tempRow.get("INSTANCE_ID");
            taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), new Long(tempInstanceID), QueryConstants.EQUAL));
            gatheringServersDataObject.deleteRow(tempRow);
            // ContentSources rows are deleted at once with a criteria delete, while the Task_Input
            // and GatheringServers deletions are only marked in their DataObjects until the two
            // update calls after the loop.
            persistence.delete(new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), new Long(tempInstanceID), QueryConstants.EQUAL));
        }
        // Written once after the loop, so all removed servers are persisted together; with nothing
        // removed these updates carry no changes.
        persistence.update(taskInputDataObject);
        persistence.update(gatheringServersDataObject);
        // Remove Server Ends...

        // Update Server
        for (int i = 0; i < dbServerIDs.size(); i++) {
            // Walks every server read from the database, the removed ones included; their
            // GatheringServers rows are already gone by now, so the query finds no row and the
            // body is skipped.
            Long tempServerID = dbServerIDs.get(i);
            // Reuses the select column and the join built earlier, so this query is also limited
            // to instances of this schedule, then narrows it to one SERVER_ID.
            SelectQuery serverQuery = new SelectQueryImpl(new Table("GatheringServers"));
            serverQuery.addSelectColumn(col1);
            serverQuery.addJoin(join);
            serverQuery.setCriteria(new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), tempServerID, QueryConstants.EQUAL));
            DataObject dbServersDataObject = persistence.get(serverQuery);
            Iterator<Row> dbServersRows = dbServersDataObject.getRows("GatheringServers");
            // If the server has more than one instance in this schedule, only the first row
            // returned is reconciled.
            if (dbServersRows.hasNext()) {
                Row serverRow = dbServersRows.next();

                Long instanceID = (Long) serverRow.get("INSTANCE_ID");

                // Update Source Filters
                DataObject dbSourceFiltersDataObject = persistence.get("ContentSources", new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL));

                ArrayList<Long> dbSources = new ArrayList<Long>();
                final Iterator<Row> rowIteratorSources = dbSourceFiltersDataObject.getRows("ContentSources");
                while (rowIteratorSources.hasNext()) {
                    Row sourceRow = rowIteratorSources.next();
                    dbSources.add((Long) sourceRow.get("SOURCE_ID"));
                }

                // The new source list for this kept server; a kept server is by construction a key
                // of serverSourcesMap, so get finds an entry.
                ArrayList<Long> newSources = serverSourcesMap.get(tempServerID);

                // Add Source Filters
                DataObject addedSourcesFiltersDatObject = persistence.constructDataObject();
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
                // Written with update rather than add; when no source is new the DataObject is
                // empty.
                persistence.update(addedSourcesFiltersDatObject);
                // Add Source Filters Ends...

                // Remove Source Filters
                for (int j = 0; j < dbSources.size(); j++) {
                    if (!newSources.contains(dbSources.get(j))) {
                        // Reassigning the local variables does not alter the join built earlier,
                        // which keeps references to the Criteria objects it was given.
                        criteria1 = new Criteria(Column.getColumn("ContentSources", "INSTANCE_ID"), instanceID, QueryConstants.EQUAL);
                        criteria2 = new Criteria(Column.getColumn("ContentSources", "SOURCE_ID"), dbSources.get(j), QueryConstants.EQUAL);

                        // Each removed source is fetched and deleted on its own, matching both
                        // INSTANCE_ID and SOURCE_ID, so rows for the same source under other
                        // instances are left alone.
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

        // New servers are set up the same way as at creation: one instance each on
        // ContentGatheringThreadPool, one GatheringServers row, and one ContentSources row per
        // source ID.
        for (int i = 0; i < addtionalServerIDs.size(); i++) {
            DataObject taskInputDO = persistence.constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
            taskInputDO.addRow(taskInputRow);

            scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

            Row gatheringInputAddtionalServersRow = new Row("GatheringServers");
            gatheringInputAddtionalServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
            gatheringInputAddtionalServersRow.set("SERVER_ID", addtionalServerIDs.get(i));
            gatheringAddtionalServersDataObject.addRow(gatheringInputAddtionalServersRow);

            // The source list must be non-null for every new key; an empty list records the server
            // with no sources.
            ArrayList<Long> sourceFilters = serverSourcesMap.get(addtionalServerIDs.get(i));
            for (int j = 0; j < sourceFilters.size(); j++) {
                Row contentInputSourceRow = new Row("ContentSources");
                contentInputSourceRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
                contentInputSourceRow.set("SOURCE_TYPE", dataSourceType);
                contentInputSourceRow.set("SOURCE_ID", sourceFilters.get(j));
                contentGatheringSourcesDataObject.addRow(contentInputSourceRow);
            }
        }
        // Both collections are added after all new instances have been scheduled; either may be
        // empty.
        persistence.add(gatheringAddtionalServersDataObject);
        persistence.add(contentGatheringSourcesDataObject);
        // Additional Server Ends...

        // Update Content Gathering Keywords
        DataObject contentGatheringKeywordsDataObject = persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
        Row contentGatheringKeywordsRow = null;
        // Only the first ContentKeywords row of the schedule is changed; when none exists, no row
        // is created and the update below carries no changes.
        if (contentGatheringKeywordsDataObject.size("ContentKeywords") > 0) {
            contentGatheringKeywordsRow = contentGatheringKeywordsDataObject.getFirstRow("ContentKeywords");
        }
        if (contentGatheringKeywordsRow != null) {
            contentGatheringKeywordsRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
            // Values come straight from gatherTaskInput; a key missing from it stores null in that
            // column.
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
        // Called whether or not a keyword row was found; without one the DataObject holds nothing
        // to write.
        persistence.update(contentGatheringKeywordsDataObject);
        // Update Content Gathering Keywords Ends...

        // Update ScheduleTasks
        scheduler.updateSchedule(scheduleDO);

        logger.log(Level.CONFIG, Thread.currentThread() + " updateMailboxContentGatheringSchedule Method End...");
    }

    /**
     * Creates a schedule with one task instance on DefaultThreadPool and no per-server or
     * per-source rows; the selected data sources are kept only in the DataSources row written by
     * populateScheduleTaskValues.
     */
    public void createPublicFolderPropertiesSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderPropertiesSchedule Method Begin...");
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

        // A one-row task input, as in createDefaultGatheringSchedule.
        DataObject taskInputDO = persistence.constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("DefaultThreadPool"));
        taskInputDO.addRow(taskInputRow);

        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderPropertiesSchedule Method End...");
    }

    /**
     * Edits only the schedule-level rows and the calendar; the single task instance and its pool
     * stay as they were.
     */
    public void updatePublicFolderPropertiesSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " updatePublicFolderPropertiesSchedule Method Begin...");

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        // Looked up by name through the same personality as the other update methods; the same
        // name is written back to the Schedule row.
        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
        Row scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        updateCalendarTableValues(scheduleDO, (Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);
        scheduler.updateSchedule(scheduleDO);
        logger.log(Level.CONFIG, Thread.currentThread() + " updatePublicFolderPropertiesSchedule Method End...");
    }

    /**
     * Uses a single task instance on ContentGatheringThreadPool for all selected public folders:
     * every folder ID becomes a ContentSources row carrying that instance's INSTANCE_ID, and one
     * ContentKeywords row holds the filters for the schedule.
     */
    public void createPublicFolderContentGatheringSchedule(Long organizationID, String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception {
        logger.log(Level.CONFIG, Thread.currentThread() + " createPublicFolderContentGatheringSchedule Method Begin...");

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        Row scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
        populateCalendarTableValues((Long) scheduleRow.get("SCHEDULE_ID"), taskName, scheduleTypeInput);

        // Collects the ContentSources rows; it is written only after the instance has been
        // scheduled and its INSTANCE_ID copied into each row.
        DataObject dataObject = persistence.constructDataObject();

        DataObject taskInputDO = persistence.constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("ContentGatheringThreadPool"));
        taskInputDO.addRow(taskInputRow);

        // Scheduled before the source rows are built; those rows then copy INSTANCE_ID from this
        // same Task_Input row.
        scheduler.scheduleTask(scheduleName, taskName, taskInputDO);

        // publicFolderIDsList must be a non-null list of Long IDs; an empty list schedules the
        // instance with no source rows.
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


    // ---- from SchedulerUtil.3.java ----

	
	public void updatePublicFolderContentGatheringSchedule(String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception
	{
		// Reconciles the schedule's ContentSources rows with publicFolderIDsList and rewrites its
		// ContentKeywords row. No task instance is added or removed here: removed folders only
		// lose their source rows, and added folders are attached to an instance the schedule
		// already has.
		logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule Method Begin...");
		
		Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		Row scheduleRow = null;
		// Looked up by name; scheduleRow is assigned from the helper on the next step.
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL,false));
		
		scheduleRow = updateScheduleTaskValues(scheduleDO, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
		updateCalendarTableValues(scheduleDO,(Long)scheduleRow.get("SCHEDULE_ID"),taskName, scheduleTypeInput);
		Row contentGatheringKeywordsRow = null;
		
		ArrayList<Long> dbPublicFolderIDs = new ArrayList<Long>();
		ArrayList<Long> additionalPublicFolderIDs = new ArrayList<Long>();
		ArrayList<Long> removedPublicFolderIDs = new ArrayList<Long>();
		// Taken from the input without copying; this method only reads the list.
		ArrayList<Long> newPublicFolderIDs = (ArrayList) gatherTaskInput.get("publicFolderIDsList");
		String dataSourceType = (String)gatherTaskInput.get("dataSourceType");
		// Reads source rows rather than server rows, joined to Task_Input so only sources of this
		// schedule's instances come back.
		SelectQuery sq = new SelectQueryImpl(new Table("ContentSources"));
		Column col1 = Column.getColumn("ContentSources","*");
	    ArrayList colsList = new ArrayList();
	    colsList.add(col1);
	    sq.addSelectColumns(colsList);
	    Criteria criteria1 = new Criteria(Column.getColumn("ContentSources","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),QueryConstants.EQUAL);
	    // SCHEDULE_ID is cast to Long here; the same value filters every later lookup in this
	    // method.
	    Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
	    Join join = new Join("ContentSources","Task_Input",criteria2.and(criteria1),Join.INNER_JOIN);
	    sq.addJoin(join);
	    DataObject contentGatheringPublicDataObject = persistence.get(sq);
	    logger.log(Level.CONFIG,Thread.currentThread()+" "+contentGatheringPublicDataObject.toString());
	    Row tempRow;
	    Iterator<Row> rowIterator = contentGatheringPublicDataObject.getRows("ContentSources");
	    // Every added source reuses the INSTANCE_ID of the last ContentSources row read below. If
	    // the schedule has no such rows yet, the INSTANCE_ID of its Task_Input row is used.
	    Long instanceID = new Long(-1);
	    while(rowIterator.hasNext())
	    {
	    	tempRow = rowIterator.next();
	    	instanceID = (Long)tempRow.get("INSTANCE_ID");
	    	dbPublicFolderIDs.add((Long)tempRow.get("SOURCE_ID"));
	    	logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - DB Public Folder : "+(Long)tempRow.get("SOURCE_ID"));
	    }
	    // Example: stored [10, 11] and input [11, 12] give removedPublicFolderIDs [10] here and
	    // additionalPublicFolderIDs [12] in the next loop.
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
			// Looks the row up by SOURCE_ID alone, among rows already restricted to this schedule,
			// and marks it deleted.
			tempRow = contentGatheringPublicDataObject.getRow("ContentSources", new Criteria(Column.getColumn("ContentSources", "SOURCE_ID"), removedPublicFolderIDs.get(i),QueryConstants.EQUAL));
			contentGatheringPublicDataObject.deleteRow(tempRow);
		}
		// All deletions are persisted in one update after the loop.
		persistence.update(contentGatheringPublicDataObject);
		
		if(instanceID.longValue() == -1)
		{
			DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), (Long)scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			// When the schedule has neither source rows nor a Task_Input row, instanceID keeps -1
			// and every added row carries that value.
			if(taskInputDataObject.size("Task_Input") > 0)
				instanceID = (Long)taskInputDataObject.getFirstRow("Task_Input").get("INSTANCE_ID");
		}
		DataObject gatheringInputAddtionalPublicFolderPathsDataObject = persistence.constructDataObject();
	    Row row;
		for(int i=0;i<additionalPublicFolderIDs.size();i++)
		{
			row = new Row("ContentSources");
			// Every added folder shares the one INSTANCE_ID chosen above.
			row.set("INSTANCE_ID", instanceID);
			row.set("SOURCE_TYPE",dataSourceType);
			row.set("SOURCE_ID",additionalPublicFolderIDs.get(i));
			logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule - Added Public Folder : "+additionalPublicFolderIDs.get(i));
			gatheringInputAddtionalPublicFolderPathsDataObject.addRow(row);
		}
		// Added in one call; with no new folders the DataObject is empty.
		persistence.add(gatheringInputAddtionalPublicFolderPathsDataObject);
		
		// Only an existing first keyword row is changed; none is created when the schedule has no
		// keyword row.
		DataObject contentGatheringKeywordsDataObject = persistence.get("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), (Long)scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));
		int size = contentGatheringKeywordsDataObject.size("ContentKeywords");
		
		if(size > 0){
			contentGatheringKeywordsRow = contentGatheringKeywordsDataObject.getFirstRow("ContentKeywords");
		}else{
		    contentGatheringKeywordsRow = null;
		}
		
		if(contentGatheringKeywordsRow!=null)
		{
			contentGatheringKeywordsRow.set("SCHEDULE_ID",(Long)scheduleRow.get("SCHEDULE_ID"));
			contentGatheringKeywordsRow.set("SUBJECT_KEYWORD",(String)gatherTaskInput.get("messageSubjectKeywords"));
			contentGatheringKeywordsRow.set("BODY_KEYWORD",(String)gatherTaskInput.get("messageBodyKeywords"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY",(String)gatherTaskInput.get("attachmentFileNameKeywords"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY",(String)gatherTaskInput.get("attachmentFileExtensionKeywords"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_REL",(String)gatherTaskInput.get("attachmentFileSizeRelation"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY",(Long)gatherTaskInput.get("attachmentFileSizeKeyword"));
			contentGatheringKeywordsRow.set("SUBJECT_KEYWORD_FLAG",(Boolean)gatherTaskInput.get("messageSubjectKeywordsFlag"));
			contentGatheringKeywordsRow.set("BODY_KEYWORD_FLAG",(Boolean)gatherTaskInput.get("messageBodyKeywordsFlag"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_NAME_KEY_FLAG",(Boolean)gatherTaskInput.get("attachmentFileNameKeywordsFlag"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_EXTN_KEY_FLAG",(Boolean)gatherTaskInput.get("attachmentFileExtensionKeywordsFlag"));
			contentGatheringKeywordsRow.set("ATTACH_FILE_SIZE_KEY_FLAG",(Boolean)gatherTaskInput.get("attachmentFileSizeKeywordFlag"));
			contentGatheringKeywordsDataObject.updateRow(contentGatheringKeywordsRow);
		}
		persistence.update(contentGatheringKeywordsDataObject);
		// The Schedule and Calendar edits are written last, after all source and keyword changes.
		scheduler.updateSchedule(scheduleDO);
		logger.log(Level.CONFIG,Thread.currentThread()+" updatePublicFolderContentGatheringSchedule Method End...");
	}
		
		/**
		 * Creates one instance per log server on LogGatheringThreadPool and a single
		 * GatheringPeriod row describing which days of logs to gather. The period row and all
		 * GatheringServers rows share one DataObject written after the loop.
		 */
		public void createMsgLogGatheringSchedule(Long organizationID,String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception{
			logger.log(Level.CONFIG,Thread.currentThread()+" createMsgLogGatheringSchedule Method Begin...");
			
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			Row scheduleRow = null;
			scheduleRow = populateScheduleTaskValues(organizationID, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatherTaskInput);
			populateCalendarTableValues((Long)scheduleRow.get("SCHEDULE_ID"),taskName,scheduleTypeInput);
			
			// logServerIDs must be present in the input, and rangeDateType must be non-null since
			// equalsIgnoreCase is called on it.
			ArrayList<Long> tempLogServerIDs = (ArrayList)gatherTaskInput.get("logServerIDs");
			String rangeDateType = (String)gatherTaskInput.get("rangeDateType");
			String tempFromDate = (String)gatherTaskInput.get("fromDate");
			String tempToDate = (String)gatherTaskInput.get("toDate");
			String lastNDaysRange = (String)gatherTaskInput.get("lastNDaysRange");
			DataObject logServersDataObject = persistence.constructDataObject();
			// One GatheringPeriod row per schedule, keyed by SCHEDULE_ID; every server instance of
			// the schedule reads the same range.
			Row logGatheringPeriodRow = new Row("GatheringPeriod");
			logGatheringPeriodRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			logGatheringPeriodRow.set("RANGE_DATE_TYPE", rangeDateType);
			// Customize stores parsed dates: Date.valueOf accepts text in yyyy-[m]m-[d]d form and
			// throws IllegalArgumentException otherwise, before any server instance is scheduled.
			if(rangeDateType.equalsIgnoreCase("Customize")){
				logGatheringPeriodRow.set("FROM_DATE",Date.valueOf(tempFromDate));
				logGatheringPeriodRow.set("TO_DATE",Date.valueOf(tempToDate));
			}else if(rangeDateType.equalsIgnoreCase("Last N Days")){
				// For Last N Days the N text replaces the type in RANGE_DATE_TYPE, so
				// lastNDaysRange 7 stores 7. getScheduleDetails and getLogGatheringPeriodInfo
				// treat any stored value other than Customize or Yesterday as such a count.
				logGatheringPeriodRow.set("RANGE_DATE_TYPE",lastNDaysRange);
				logGatheringPeriodRow.set("FROM_DATE", null);
				logGatheringPeriodRow.set("TO_DATE", null);
			}else if(rangeDateType.equalsIgnoreCase("Yesterday")){
				// Yesterday stores no dates; getLogGatheringPeriodInfo computes the day when
				// asked.
				logGatheringPeriodRow.set("FROM_DATE", null);
				logGatheringPeriodRow.set("TO_DATE", null);
			}
			// A type other than the three leaves FROM_DATE and TO_DATE unset and keeps the type
			// text as given.
			logServersDataObject.addRow(logGatheringPeriodRow);
			for(int i=0;i<tempLogServerIDs.size();i++)
			{
				DataObject taskInputDO = persistence.constructDataObject();
				Row gatheringServersRow = new Row("GatheringServers");
				Row taskInputRow = new Row("Task_Input");
				Long tempLogServerID = tempLogServerIDs.get(i);
				// Links the server row to its instance through the INSTANCE_ID value of the
				// Task_Input row built in the same pass.
				gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
				gatheringServersRow.set("SERVER_ID", tempLogServerID);
				logServersDataObject.addRow(gatheringServersRow);
				// Log instances run on LogGatheringThreadPool, as do the OWA log instances.
				taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
				taskInputDO.addRow(taskInputRow);
				scheduler.scheduleTask(scheduleName , taskName, taskInputDO);
			}
			// Period and server rows are written together, after every instance has been
			// scheduled.
			persistence.add(logServersDataObject);
			logger.log(Level.CONFIG,Thread.currentThread()+" createMsgLogGatheringSchedule Method End...");
		}

		/**
		 * Same server reconciliation as updateMailboxPropertiesGatheringSchedule, on
		 * LogGatheringThreadPool, plus an in-place update of the schedule's GatheringPeriod row.
		 */
		public void updateMsgLogGatheringSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatherTaskInput) throws Exception{
			logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
			
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
			Row scheduleRow = null;
			DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers",new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL,false));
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
			// Copies the input list into a separate ArrayList used for the comparisons below.
			for(int i=0;i<tempLogServerIDs.size();i++)
			{
				newLogServerIDs.add(tempLogServerIDs.get(i));
			}
			SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));

			Column col1 = Column.getColumn("GatheringServers","*");
		    ArrayList colsList = new ArrayList();
		    colsList.add(col1);
		    sq.addSelectColumns(colsList);
		    Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),QueryConstants.EQUAL);
		    Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL);
		    Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),Join.INNER_JOIN);
		    sq.addJoin(join);
		    // Server rows of this schedule's instances, through the same join as the other update
		    // methods.
		    DataObject gatheringServersDataObject = persistence.get(sq);
		    DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));
			Row tempRow;
		    Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		    while(rowIterator.hasNext())
		    {
		    	tempRow = rowIterator.next();
		    	dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		    }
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
			// Removed servers: the server row's INSTANCE_ID selects the Task_Input rows to mark
			// deleted; both DataObjects are written once after the loop.
			for(int i=0;i<removedLogServerIDs.size();i++)
			{
				tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedLogServerIDs.get(i),QueryConstants.EQUAL));
				// Unboxed with longValue, so a null INSTANCE_ID throws NullPointerException.
				long tempTaskInstanceID = ((Long)tempRow.get("INSTANCE_ID")).longValue();
				taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"),Long.valueOf(tempTaskInstanceID), QueryConstants.EQUAL));
				gatheringServersDataObject.deleteRow(tempRow);
			}
			persistence.update(taskInputDataObject);
			persistence.update(gatheringServersDataObject);
			
			// The schedule's GatheringPeriod row, if any; it is changed in place, never created
			// here.
			DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"),(Long)scheduleRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));	
			int size = logGatheringPeriodDataObject.size("GatheringPeriod");
			// The same three-way mapping as at creation is applied, so switching to Yesterday or
			// Last N Days clears the stored dates, while any other type keeps the old dates and
			// stores the type text.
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
			
			// Additions follow the create pattern: one LogGatheringThreadPool instance per new
			// server, then its GatheringServers row.
			DataObject logGatheringInputAddtionalServersDataObject = persistence.constructDataObject();
			for(int i=0;i<addtionalLogServerIDs.size();i++)
			{
				DataObject taskInputDO = persistence.constructDataObject();
				Row taskInputRow = new Row("Task_Input");
				taskInputRow.set("POOL_ID",PersistenceUtil.getPoolID("LogGatheringThreadPool"));
				taskInputDO.addRow(taskInputRow);
				scheduler.scheduleTask(scheduleName , taskName, taskInputDO);
				Row logGatheringInputAddtionalServersRow = new Row("GatheringServers");
				logGatheringInputAddtionalServersRow.set("INSTANCE_ID",taskInputRow.get("INSTANCE_ID"));
				logGatheringInputAddtionalServersRow.set("SERVER_ID",addtionalLogServerIDs.get(i));
				logGatheringInputAddtionalServersDataObject.addRow(logGatheringInputAddtionalServersRow);
			}
			persistence.add(logGatheringInputAddtionalServersDataObject);
			// Schedule and Calendar edits are written after all server and period changes.
			scheduler.updateSchedule(scheduleDO);
			logger.log(Level.CONFIG,Thread.currentThread()+" updateMsgLogGatheringSchedule Method End...");
		}	


    // ---- from SchedulerUtil.4.java ----

	public void createOWALogGatheringSchedule(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception 
	{
		// Same shape as createMsgLogGatheringSchedule: one LogGatheringThreadPool instance per
		// server plus one GatheringPeriod row. Only the task name passed in tells the two kinds of
		// schedule apart.
		logger.log(Level.CONFIG, Thread.currentThread()+" createOWALogGatheringSchedule Method Begin...");

		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//Populate Schedule Task Values
		Row scheduleRow = populateScheduleTaskValues(organizationID,scheduleName,scheduleDescription,taskName,scheduleTypeInput,gatherTaskInput);
		// Read once and reused for the calendar row.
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
		// Customize parses fromDate and toDate with Date.valueOf, which needs yyyy-[m]m-[d]d text;
		// Last N Days stores the N text as the type, e.g. 7.
		if (rangeDateType.equalsIgnoreCase("Customize")) 
		{
			logGatheringPeriodRow.set("FROM_DATE", Date.valueOf(tempFromDate));
			logGatheringPeriodRow.set("TO_DATE", Date.valueOf(tempToDate));
		}
		else if (rangeDateType.equalsIgnoreCase("Last N Days")) 
		{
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
		// Each server gets its own instance and a GatheringServers row sharing that instance's
		// INSTANCE_ID.
		for(int i=0; i<tempLogServerIDs.size();i++ )
		{
			DataObject taskInputDO = persistence.constructDataObject();
			
			Row gatheringServersRow = new Row("GatheringServers");
			Row taskInputRow = new Row("Task_Input");
			Long tempLogServerID = tempLogServerIDs.get (i);
			gatheringServersRow.set("INSTANCE_ID", taskInputRow.get("INSTANCE_ID"));
			gatheringServersRow.set("SERVER_ID",  tempLogServerID);
			logServersDataObject.addRow(gatheringServersRow);
			
			taskInputRow.set("POOL_ID", PersistenceUtil.getPoolID("LogGatheringThreadPool"));		
			taskInputDO.addRow(taskInputRow);
			scheduler.scheduleTask(scheduleName, taskName, taskInputDO);
		}
		// Period row and server rows go in together after every instance has been scheduled.
		persistence.add(logServersDataObject);

		logger.log(Level.CONFIG, Thread.currentThread()+" createOWALogGatheringSchedule Method End...");
	}



	public void updateOWALogGatheringSchedule(String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatherTaskInput) throws Exception 
	{
		// Mirrors updateMsgLogGatheringSchedule step for step: schedule and calendar edits, server
		// reconciliation, GatheringPeriod update, new instances, then updateSchedule.
		logger.log(Level.CONFIG, Thread.currentThread()+" updateMsgLogGatheringSchedule Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		
		//Update Schedule Task Values
		DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),scheduleName,QueryConstants.EQUAL,false));
		// The same name is the lookup key and the value written back to SCHEDULE_NAME.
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
		// Copies the input server IDs into a separate list for the comparisons below.
		for(int i=0; i<tempLogServerIDs.size();i++ )
		{
			Long tempLogServerID = tempLogServerIDs.get(i);
			newLogServerIDs.add(tempLogServerID);
		}

		SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
		Column col1 =  Column.getColumn("GatheringServers", "*"); 
		ArrayList colsList = new ArrayList();
		colsList.add(col1);
		sq.addSelectColumns(colsList);

		Criteria criteria1 =  new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"), QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL);
		Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), Join.INNER_JOIN);
		sq.addJoin(join);

		// Server rows of this schedule's instances, joined through Task_Input on INSTANCE_ID.
		DataObject gatheringServersDataObject = persistence.get(sq);
		DataObject taskInputDataObject = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));


		Iterator<Row> rowIterator = gatheringServersDataObject.getRows("GatheringServers");
		while (rowIterator.hasNext())
		{
			Row tempRow = rowIterator.next();
			dbLogServerIDs.add((Long)tempRow.get("SERVER_ID"));
		}
		// Example: stored [3, 4] and input [4, 5] give removedLogServerIDs [3] and
		// addtionalLogServerIDs [5].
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


		// Each removed server's Task_Input rows are found through the INSTANCE_ID on its
		// GatheringServers row; nothing is written until the two updates after the loop.
		for(int i=0;i<removedLogServerIDs.size();i++)
		{
			Row tempRow = gatheringServersDataObject.getRow("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), removedLogServerIDs.get(i), QueryConstants.EQUAL));
			long tempTaskInstanceID = ((Long)(tempRow.get("INSTANCE_ID"))).longValue();
			taskInputDataObject.deleteRows("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), Long.valueOf(tempTaskInstanceID), QueryConstants.EQUAL));

			gatheringServersDataObject.deleteRow(tempRow);
		}
		// Removals are persisted together; with nothing removed these updates carry no changes.
		persistence.update(taskInputDataObject);
		persistence.update(gatheringServersDataObject);


		DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"), QueryConstants.EQUAL));

		int size = logGatheringPeriodDataObject.size("GatheringPeriod");
		// The period row is changed only if it exists; the same mapping as at creation decides
		// which columns are written.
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
		// New servers each get a fresh LogGatheringThreadPool instance and a GatheringServers row
		// holding its INSTANCE_ID.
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
	
		// The edited Schedule and Calendar rows are written last.
		scheduler.updateSchedule(scheduleDO);
		logger.log(Level.CONFIG, Thread.currentThread()+" updateOWALogGatheringSchedule Method End...");
	}


	/**
	 * Writes every schedule-level row for a new schedule and returns the new Schedule row, whose
	 * SCHEDULE_ID the callers pass on to the calendar helper and, for content and log schedules,
	 * to their keyword and period rows. Rows go to the database in three add calls: schedule and
	 * task rows, then credential rows, then the DataSources row.
	 */
	public Row populateScheduleTaskValues(Long organizationID,String scheduleName,String scheduleDescription,String taskName,Hashtable scheduleTypeInput,Hashtable gatheringTaskInput) throws Exception 
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" Task - "+taskName+" - populateScheduleTaskValues Method Begin...");
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject data = persistence.constructDataObject();

		// The task must already exist in TaskEngine_Task under exactly this name; getFirstRow
		// takes the first match.
		DataObject taskEngineDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_NAME"), taskName, QueryConstants.EQUAL));
		Row taskengineRow = taskEngineDataObject.getFirstRow("TaskEngine_Task");

		// Only name and description are set from input; the schedule's timing lives in the
		// Calendar row written by populateCalendarTableValues.
		Row scheduleRow = new Row("Schedule");

		scheduleRow.set("SCHEDULE_NAME", scheduleName);
		scheduleRow.set("DESCRIPTION", scheduleDescription);


		Row scheduledTaskRow = new Row("Scheduled_Task");

		// Linked through the SCHEDULE_ID value read from the new Schedule row; both rows are added
		// together in one DataObject below.
		scheduledTaskRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		scheduledTaskRow.set("TASK_ID", taskengineRow.get("TASK_ID"));
		// Fixed values written on every new scheduled task; none of them comes from the input
		// tables.
		scheduledTaskRow.set("AUDIT_FLAG",true);
		scheduledTaskRow.set("TRANSACTION_TIME",new Integer(-1));
		scheduledTaskRow.set("SKIP_MISSED_SCHEDULE",true);
		scheduledTaskRow.set("REMOVE_ON_EXPIRY",true);

		// Content tasks get no retry handler and no ScheduledTask_Retry row; every other task name
		// gets both. Names are compared case-insensitively.
		if(!(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")))
		{
			scheduledTaskRow.set("RETRY_HANDLER","com.adventnet.taskengine.internal.DefaultScheduleRetryHandler");
		}
		data.addRow(scheduleRow);
		data.addRow(scheduledTaskRow);

		// The same name test decides whether the retry row is added, so the handler and the retry
		// row are always written together.
		if(!(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")))
		{
			Row scheduledTaskRetryRow = new Row("ScheduledTask_Retry");
			scheduledTaskRetryRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
			scheduledTaskRetryRow.set("TASK_ID",taskengineRow.get("TASK_ID"));
			// Retry values are fixed: RETRY_COUNT 1, RETRY_TIME_PERIOD 10 with unit minutes,
			// RETRY_FACTOR 0.
			scheduledTaskRetryRow.set("RETRY_COUNT", new Integer(1));
			scheduledTaskRetryRow.set("RETRY_TIME_PERIOD", new Long(10));
			scheduledTaskRetryRow.set("RETRY_UNIT_OF_TIME","minutes");
			scheduledTaskRetryRow.set("RETRY_FACTOR",  new Integer(0));
			data.addRow(scheduledTaskRetryRow);
		}
		
		// Schedule, Scheduled_Task and retry rows are persisted before the credential rows are
		// built.
		persistence.add(data);
		
		//Setting up Credentials Info
		DataObject organizationsDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations", "ORG_ID"), organizationID, QueryConstants.EQUAL));
		Row orgRow = organizationsDataObject.getFirstRow("Organizations");


		DataObject dataObject =  persistence.constructDataObject();
		Row scheduleCredentialRow ;
		
		// Unboxed in the if below, so gatheringTaskInput must hold a Boolean under this key; a
		// missing key throws NullPointerException.
		Boolean defaultCredentialsUsedFlag = (Boolean) gatheringTaskInput.get ("defaultCredentialsUsedFlag"); 
		String scheduleType = (String) scheduleTypeInput.get("scheduleType");
		scheduleCredentialRow = new Row("ScheduleInfo");
		// Recorded on ScheduleInfo because the Calendar row alone cannot separate Run Immediately
		// from Only Once: both store REPEAT_FREQUENCY None. getScheduleDetails and
		// getSchedulesList read this flag to tell them apart.
		Boolean runImmediatelyFlag = false;
		if(scheduleType.equalsIgnoreCase("Run Immediately"))
		{
			runImmediatelyFlag=true;
		}
		else
		{
			runImmediatelyFlag=false;
		}

		// Default credentials: the schedule points at the organization's CREDENTIAL_ID and no
		// CREDENTIALS row is created, so deleteSchedule leaves that shared row alone.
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
			// Custom credentials: a new CREDENTIALS row belongs to this schedule alone; the
			// password goes through CommonUtil.getEncryptedString before storage, and
			// getScheduleDetails and getCredentialsMap decrypt it when read back.
			String tempUserName = (String) gatheringTaskInput.get ("userName");
			String tempPassword = (String) gatheringTaskInput.get ("password");
			String tempDomainName = (String) gatheringTaskInput.get ("domainName");
			
			Row credentialsRow = new Row("CREDENTIALS");
			credentialsRow.set("USER_NAME", tempUserName);
			credentialsRow.set("PASSWORD",CommonUtil.getEncryptedString(tempPassword)); 
			credentialsRow.set("DOMAIN_NAME", tempDomainName);


			scheduleCredentialRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			scheduleCredentialRow.set("ORG_ID", orgRow.get("ORG_ID"));
			// Linked by the CREDENTIAL_ID value read from the new credential row; both rows are
			// added in the same DataObject.
			scheduleCredentialRow.set("CREDENTIAL_ID", credentialsRow.get("CREDENTIAL_ID"));
			scheduleCredentialRow.set("DEFAULT_CREDENTIALS_USED", false);
			scheduleCredentialRow.set("RUN_IMMEDIATELY_FLAG",runImmediatelyFlag);
			dataObject.addRow(credentialsRow);
			dataObject.addRow(scheduleCredentialRow);
				
		}

		// dataSourceType and dataSources are stored as given: dataSources is a comma-separated ID
		// list such as 3,5,8, or an empty string, which the lookup helpers treat as the default
		// selection.
		DataObject dataSourcesDataObject =  persistence.constructDataObject();
		Row row = new Row("DataSources");
		row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
		row.set("DATA_SOURCE_TYPE",(String) gatheringTaskInput.get ("dataSourceType"));
		row.set("DATA_SOURCES", (String) gatheringTaskInput.get ("dataSources"));

		dataSourcesDataObject.addRow(row);
		// Credential rows and the DataSources row are added in two separate calls, credentials
		// first.
		persistence.add(dataObject); 
		persistence.add(dataSourcesDataObject);
		logger.log(Level.CONFIG, Thread.currentThread()+" Task - "+taskName+" - populateScheduleTaskValues Method End...");
		// The row returned is the in-memory row built above; callers only read SCHEDULE_ID from
		// it.
		return scheduleRow;
	}


    // ---- from SchedulerUtil.5.java ----


	public void populateCalendarTableValues( Long pScheduleID, String pTaskName, Hashtable pScheduleTypeInput ) throws Exception
	{
		// Builds the schedule's single Calendar row from the schedule-type input and adds it.
		// Times are stored as seconds after midnight in TIME_OF_DAY, months zero-based, and every
		// N days as a skip count of N-1; getScheduleDetails and getSchedulesList apply the reverse
		// conversions when reading.
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - populateCalendarTableValues Method Begin..." );

		Persistence persistence = (Persistence)BeanUtil.lookup( "Persistence" );

		DataObject calendarDataObject = persistence.constructDataObject();

		Row calendarRow = new Row( "Calendar" );

		calendarRow.set( "SCHEDULE_ID", pScheduleID );
		// UNIT_OF_TIME is always seconds, matching how TIME_OF_DAY is computed below.
		calendarRow.set( "UNIT_OF_TIME", "seconds" );

		//Set the Calendar Row values based on the Schedule Type Input
		String scheduleType = (String)pScheduleTypeInput.get( "scheduleType" );

		// Only Once: the given date is stored. scheduleMonthOfYear is 1-based input stored
		// zero-based, so 12 becomes 11, the numbering Calendar.MONTH uses. Non-numeric text makes
		// the Integer constructor throw NumberFormatException.
		if( scheduleType.equalsIgnoreCase( "Only Once" ) )
		{
			String scheduleDateOfMonth = (String)pScheduleTypeInput.get( "scheduleDateOfMonth" );
			String scheduleMonthOfYear = (String)pScheduleTypeInput.get( "scheduleMonthOfYear" );
			String scheduleYearOfDecade = (String)pScheduleTypeInput.get( "scheduleYearOfDecade" );

			calendarRow.set( "DATE_OF_MONTH", new Integer( scheduleDateOfMonth ).intValue() );
			calendarRow.set( "MONTH_OF_YEAR", new Integer( scheduleMonthOfYear ).intValue()-1 );
			// YEAR_OF_DECADE receives the year number exactly as entered.
			calendarRow.set( "YEAR_OF_DECADE", new Integer( scheduleYearOfDecade ).intValue() );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			// Run Immediately: today's date in the default time zone and a time five seconds ahead
			// of now. At 14:05:07 this gives 14*3600 + 5*60 + 7 + 5 = 50712 seconds.
			Calendar currentTime = Calendar.getInstance();

		 	Long tempScheduleTime = new Long( currentTime.get( Calendar.HOUR_OF_DAY )*60*60+currentTime.get( Calendar.MINUTE )*60+currentTime.get( Calendar.SECOND )+5);

			calendarRow.set( "DATE_OF_MONTH", currentTime.get( Calendar.DATE ) );
			// Calendar.MONTH is already zero-based, so no subtraction is needed here, in contrast
			// with the Only Once branch.
			calendarRow.set( "MONTH_OF_YEAR", currentTime.get( Calendar.MONTH ) );
			calendarRow.set( "YEAR_OF_DECADE", currentTime.get( Calendar.YEAR ) );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
			calendarRow.set( "TIME_OF_DAY", tempScheduleTime );
			// Uses the server's default zone ID so the stored time matches the local clock it was
			// computed from; the timeZone input is not read for this type.
			calendarRow.set( "TZ", TimeZone.getDefault().getID() );
		}
		else if( scheduleType.equalsIgnoreCase( "Repeat For Every N Days" ) )
		{
			// Repeat For Every N Days: stored as Daily with SKIP_FREQUENCY N-1, so input 3 stores
			// 2; input 1 stores 0 and reads back as plain Daily.
			String scheduleSkipFrequency = (String)pScheduleTypeInput.get( "scheduleSkipFrequency" );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", new Integer( scheduleSkipFrequency ).intValue()-1 );
		}
		else if( scheduleType.equalsIgnoreCase( "Daily" ) )
		{
			// Daily: every date field is -1, frequency Daily and no skip.
			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Weekly" ) )
		{
			// The value under weekOfMonth is written to DAY_OF_WEEK; getSchedulesList reads
			// DAY_OF_WEEK 1 to 7 as Sunday to Saturday.
			Integer weekOfMonth = new Integer( (String)pScheduleTypeInput.get( "weekOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Weekly" );
			calendarRow.set( "DAY_OF_WEEK", weekOfMonth );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Monthly" ) )
		{
			// Monthly: the given day of the month is kept and the month and year fields are -1.
			Integer dateOfMonth = new Integer( (String)pScheduleTypeInput.get( "dateOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", dateOfMonth );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Monthly" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}

		// Every type except Run Immediately takes its time from scheduleHours and scheduleMinutes
		// and its zone from timeZone, with seconds always 0: hours 2 and minutes 30 give 2*3600 +
		// 30*60 = 9000. A scheduleType matching no branch still reaches here, leaving the date and
		// frequency columns unset.
		if( !scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			String scheduleHours = (String)pScheduleTypeInput.get( "scheduleHours" );
			String scheduleMinutes = (String)pScheduleTypeInput.get( "scheduleMinutes" );

			Long scheduleTime = new Long( new Integer( scheduleHours ).intValue()*60*60+new Integer( scheduleMinutes ).intValue()*60 );

			calendarRow.set( "TIME_OF_DAY", scheduleTime );
			// Stores the zone ID text as given, e.g. GMT for the default daily schedules.
			calendarRow.set( "TZ", (String) pScheduleTypeInput.get( "timeZone" ) );
		}
		calendarDataObject.addRow( calendarRow );
		// Added as a new row; this helper must run only once per schedule, and updates go through
		// updateCalendarTableValues instead.
		persistence.add(calendarDataObject);
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - populateCalendarTableValues Method End..." );
	}

	/**
	 * Applies the edited name, description, credentials, run-immediately flag and data sources of
	 * an existing schedule. The Schedule row is changed only inside pScheduleDO and reaches the
	 * database when the caller passes that DataObject to Scheduler.updateSchedule; the
	 * ScheduleInfo, CREDENTIALS and DataSources rows are written here directly.
	 */
	public Row updateScheduleTaskValues( DataObject pScheduleDO, String pScheduleName, String pScheduleDescription, String pTaskName, Hashtable pScheduleTypeInput, Hashtable pGatherTaskInput ) throws Exception
	{
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateScheduleTaskValues Method Begin..." );

		Persistence persistence = (Persistence)BeanUtil.lookup( "Persistence" );

		// pScheduleDO must hold the schedule's Schedule row; it is edited and returned so callers
		// can read SCHEDULE_ID.
		Row scheduleRow = pScheduleDO.getRow( "Schedule" );

		// Both flags are unboxed in the conditions below, so pGatherTaskInput must hold Boolean
		// values under both keys.
		Boolean credentialsChangedFlag = (Boolean)pGatherTaskInput.get( "credentialsChangedFlag" );
		Boolean defaultCredentialsUsedFlag = (Boolean)pGatherTaskInput.get( "defaultCredentialsUsedFlag" );

		//Update the Schedule Name and Description
		scheduleRow.set( "SCHEDULE_NAME", pScheduleName );
		scheduleRow.set( "DESCRIPTION", pScheduleDescription );
		// Marks the row changed inside pScheduleDO only; no write happens here.
		pScheduleDO.updateRow( scheduleRow );

		//Update the Credentials Table
		Boolean runImmediatelyFlag = false;
		String scheduleType = (String)pScheduleTypeInput.get( "scheduleType" );
		if( scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			runImmediatelyFlag = true;
		}
		// Switching to default credentials acts only when the stored row still points at custom
		// credentials: that custom CREDENTIALS row is deleted and the schedule points at the
		// organization's credential. If default credentials were already in use, nothing is
		// written, RUN_IMMEDIATELY_FLAG included.
		if( credentialsChangedFlag && defaultCredentialsUsedFlag )
		{	
			DataObject scheduleCredentialObject = persistence.get( "ScheduleInfo", new Criteria( Column.getColumn( "ScheduleInfo", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow( "ScheduleInfo" );
			// The current credential row is looked up before the branch so its CREDENTIAL_ID is at
			// hand for the delete.
			DataObject credentialsDataObject = persistence.get( "CREDENTIALS", new Criteria( Column.getColumn( "CREDENTIALS", "CREDENTIAL_ID" ), scheduleCredentialRow.get( "CREDENTIAL_ID" ), QueryConstants.EQUAL ));
			Row credentialsRow = credentialsDataObject.getRow( "CREDENTIALS" );
			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get( "DEFAULT_CREDENTIALS_USED" );

			// A null DEFAULT_CREDENTIALS_USED column throws NullPointerException when unboxed
			// here.
			if( !defaultCredentialsUsedDBFlag )
			{
				// Get the Organization Row of the schedule
				DataObject organizationsDataObject = persistence.get( "Organizations", new Criteria( Column.getColumn( "Organizations", "ORG_ID" ), scheduleCredentialRow.get( "ORG_ID" ), QueryConstants.EQUAL ));
				Row orgRow = organizationsDataObject.getFirstRow( "Organizations" );

				// Delete the existing user information

				persistence.delete( new Criteria( Column.getColumn( "CREDENTIALS", "CREDENTIAL_ID" ), credentialsRow.get( "CREDENTIAL_ID" ), QueryConstants.EQUAL ) );

				// Persist the default credentials for this schedule
				scheduleCredentialRow.set( "CREDENTIAL_ID", orgRow.get( "CREDENTIAL_ID" ) );
				// The row now carries the organization's credential and the flag, so
				// deleteSchedule will leave that shared credential alone.
				scheduleCredentialRow.set( "DEFAULT_CREDENTIALS_USED", true );
				scheduleCredentialRow.set( "RUN_IMMEDIATELY_FLAG", runImmediatelyFlag );
				scheduleCredentialObject.updateRow( scheduleCredentialRow );
				persistence.update( scheduleCredentialObject );
			}
		}
		else if( credentialsChangedFlag && !defaultCredentialsUsedFlag )
		{
			// Switching to, or editing, custom credentials.
			DataObject scheduleCredentialObject = persistence.get( "ScheduleInfo", new Criteria( Column.getColumn( "ScheduleInfo", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow( "ScheduleInfo" );
			DataObject credentialsDataObject = persistence.get( "CREDENTIALS", new Criteria( Column.getColumn( "CREDENTIALS", "CREDENTIAL_ID" ), scheduleCredentialRow.get( "CREDENTIAL_ID" ), QueryConstants.EQUAL ));
			Row credentialsRow = credentialsDataObject.getRow( "CREDENTIALS" );
			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get( "DEFAULT_CREDENTIALS_USED" );

			// Coming from default credentials, a new CREDENTIALS row is created and linked,
			// leaving the organization's shared credential row untouched; when credentials were
			// already custom, the same row is overwritten in place.
			if( defaultCredentialsUsedDBFlag )
			{		
				credentialsRow = new Row( "CREDENTIALS" );

				credentialsRow.set( "USER_NAME", (String) pGatherTaskInput.get( "userName" ) );
				// The password is encrypted the same way as at creation before it is stored.
				credentialsRow.set( "PASSWORD", CommonUtil.getEncryptedString( (String) pGatherTaskInput.get( "password" ) ) );
				credentialsRow.set( "DOMAIN_NAME", (String) pGatherTaskInput.get( "domainName" ) );

				scheduleCredentialRow.set( "CREDENTIAL_ID", credentialsRow.get( "CREDENTIAL_ID" ) );

				scheduleCredentialRow.set( "DEFAULT_CREDENTIALS_USED", false );

				scheduleCredentialRow.set( "RUN_IMMEDIATELY_FLAG", runImmediatelyFlag );

				DataObject newCredentialsDataObject = persistence.constructDataObject();

				newCredentialsDataObject.addRow( credentialsRow );
				// The new credential row is added before ScheduleInfo is updated to reference its
				// CREDENTIAL_ID.
				persistence.add( newCredentialsDataObject );
				scheduleCredentialObject.updateRow( scheduleCredentialRow );
				persistence.update( scheduleCredentialObject );
			}
			else
			{
				//Updating the existing credential row.
				credentialsRow = credentialsDataObject.getRow( "CREDENTIALS" );

				// Editing custom credentials in place keeps CREDENTIAL_ID, so ScheduleInfo needs
				// no change here.
				credentialsRow.set( "USER_NAME", (String) pGatherTaskInput.get( "userName" ) );
				credentialsRow.set( "PASSWORD", CommonUtil.getEncryptedString( (String) pGatherTaskInput.get( "password" ) ) );
				credentialsRow.set( "DOMAIN_NAME", (String) pGatherTaskInput.get( "domainName" ) );

				credentialsDataObject.updateRow( credentialsRow );
				persistence.update( credentialsDataObject );
			}
		}
		else if( !credentialsChangedFlag && runImmediatelyFlag )
		{	
			// Credentials unchanged but Run Immediately selected: only RUN_IMMEDIATELY_FLAG is
			// set, to true. With unchanged credentials and another schedule type, the stored flag
			// is kept as it was.
			DataObject scheduleCredentialObject = persistence.get( "ScheduleInfo", new Criteria( Column.getColumn( "ScheduleInfo", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow( "ScheduleInfo" );

			scheduleCredentialRow.set( "RUN_IMMEDIATELY_FLAG", runImmediatelyFlag );
			scheduleCredentialObject.updateRow( scheduleCredentialRow );
			persistence.update( scheduleCredentialObject );
		}

		// Updates the first DataSources row if the schedule has one; none is created otherwise.
		DataObject dataSourcesDataObject = persistence.get( "DataSources", new Criteria( Column.getColumn( "DataSources", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));

		if( dataSourcesDataObject.size( "DataSources" ) > 0 )
		{
			Row row = dataSourcesDataObject.getFirstRow( "DataSources" );
			row.set( "DATA_SOURCE_TYPE", (String) pGatherTaskInput.get( "dataSourceType" ) );
			row.set( "DATA_SOURCES", (String) pGatherTaskInput.get( "dataSources" ) );
			dataSourcesDataObject.updateRow( row );
			persistence.update( dataSourcesDataObject );
		}

		dataSourcesDataObject = persistence.get( "DataSources", new Criteria( Column.getColumn( "DataSources", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));

		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateScheduleTaskValues Method End..." );

		return scheduleRow;
	}

	//Update Calendar table values
	public void updateCalendarTableValues( DataObject pScheduleDO, Long pScheduleID, String pTaskName, Hashtable pScheduleTypeInput ) throws Exception
	{
		// Rewrites the Calendar row held in pScheduleDO with the same mapping
		// populateCalendarTableValues uses, but only marks the row updated in that DataObject; the
		// database changes when the caller runs Scheduler.updateSchedule on it. For an
		// unrecognized scheduleType the date and frequency columns keep their previous values.
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateCalendarTableValues Method Begin..." );

		// pScheduleDO must contain the schedule's Calendar row, as the Schedule_Pers lookup in the
		// update methods provides.
		Row calendarRow = pScheduleDO.getRow( "Calendar" );

		// Set to the ID read from the Schedule row of the same DataObject.
		calendarRow.set( "SCHEDULE_ID", pScheduleID );
		calendarRow.set( "UNIT_OF_TIME", "seconds" );

		//Set the Calendar Row values based on the Schedule Type Input
		String scheduleType = (String)pScheduleTypeInput.get( "scheduleType" );

		if( scheduleType.equalsIgnoreCase( "Only Once" ) )
		{
			String scheduleDateOfMonth = (String)pScheduleTypeInput.get( "scheduleDateOfMonth" );
			String scheduleMonthOfYear = (String)pScheduleTypeInput.get( "scheduleMonthOfYear" );
			String scheduleYearOfDecade = (String)pScheduleTypeInput.get( "scheduleYearOfDecade" );

			calendarRow.set( "DATE_OF_MONTH", new Integer( scheduleDateOfMonth ).intValue() );
			// The 1-based month input is stored zero-based, so 12 becomes 11.
			calendarRow.set( "MONTH_OF_YEAR", new Integer( scheduleMonthOfYear ).intValue()-1 );
			calendarRow.set( "YEAR_OF_DECADE", new Integer( scheduleYearOfDecade ).intValue() );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			// Editing a schedule to Run Immediately sets it to five seconds after the moment of
			// the edit, in the server's default zone.
			Calendar currentTime = Calendar.getInstance();

		 	Long tempScheduleTime = new Long( currentTime.get( Calendar.HOUR_OF_DAY )*60*60+currentTime.get( Calendar.MINUTE )*60+currentTime.get( Calendar.SECOND )+5);

			calendarRow.set( "DATE_OF_MONTH", currentTime.get( Calendar.DATE ) );
			calendarRow.set( "MONTH_OF_YEAR", currentTime.get( Calendar.MONTH ) );
			calendarRow.set( "YEAR_OF_DECADE", currentTime.get( Calendar.YEAR ) );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
			calendarRow.set( "TIME_OF_DAY", tempScheduleTime );
			calendarRow.set( "TZ", TimeZone.getDefault().getID() );
		}
		else if( scheduleType.equalsIgnoreCase( "Repeat For Every N Days" ) )
		{
			String scheduleSkipFrequency = (String)pScheduleTypeInput.get( "scheduleSkipFrequency" );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			// Input N stores N-1, so every 3 days stores 2.
			calendarRow.set( "SKIP_FREQUENCY", new Integer( scheduleSkipFrequency ).intValue()-1 );
		}
		else if( scheduleType.equalsIgnoreCase( "Daily" ) )
		{
			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Weekly" ) )
		{
			// weekOfMonth is written to DAY_OF_WEEK, as at creation.
			Integer weekOfMonth = new Integer( (String)pScheduleTypeInput.get( "weekOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Weekly" );
			calendarRow.set( "DAY_OF_WEEK", weekOfMonth );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Monthly" ) )
		{
			Integer dateOfMonth = new Integer( (String)pScheduleTypeInput.get( "dateOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", dateOfMonth );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Monthly" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}

		if( !scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			String scheduleHours = (String)pScheduleTypeInput.get( "scheduleHours" );
			String scheduleMinutes = (String)pScheduleTypeInput.get( "scheduleMinutes" );

			// Hours and minutes become seconds after midnight with no seconds part: 23 and 59 give
			// 86340.
			Long scheduleTime = new Long( new Integer( scheduleHours ).intValue()*60*60+new Integer( scheduleMinutes ).intValue()*60 );

			calendarRow.set( "TIME_OF_DAY", scheduleTime );
			calendarRow.set( "TZ", (String) pScheduleTypeInput.get( "timeZone" ) );
		}

		// Only marks the row; the caller's updateSchedule writes it.
		pScheduleDO.updateRow( calendarRow );

		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateCalendarTableValues Method End..." );
	}


    // ---- from SchedulerUtil.6.java ----

  

  public Hashtable getScheduleDetails(Long scheduleID) throws Exception
  {
    // Gathers everything the edit form needs for one schedule into a Hashtable whose keys match
    // the input keys of the create and update methods. Missing Schedule, Scheduled_Task,
    // TaskEngine_Task, Calendar or ScheduleInfo rows each raise an Exception with the localized
    // no-schedule text; any exception is printed and rethrown.
    logger.log(Level.CONFIG, Thread.currentThread() + " getScheduleDetails Method Begin...");
    logger.log(Level.CONFIG, Thread.currentThread() + " ScheduleID : " + scheduleID.toString());
    
    try
    {
      Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
      Row row;
      String taskName = new String();
      Hashtable scheduleDetails = new Hashtable();
	  
	  // Schedule information.
      DataObject scheduleDataObject =persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      // The same localized no-schedule text is used for each missing table, so the message does
      // not say which lookup failed.
      if (scheduleDataObject.size("Schedule")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = scheduleDataObject.getFirstRow("Schedule");
        
        // Hashtable rejects null values, so a schedule whose DESCRIPTION is null makes this put
        // throw NullPointerException, which the catch below prints and rethrows.
        scheduleDetails.put("scheduleID", scheduleID.toString());
        scheduleDetails.put("scheduleName", (String)row.get("SCHEDULE_NAME"));
        scheduleDetails.put("scheduleDescription", (String)row.get("DESCRIPTION"));
        // showEditButton starts true and is turned false below for Run Immediately schedules and
        // for one-time schedules that already have audit rows.
        scheduleDetails.put("showEditButton", true);
      }
      
      // Task name
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      // Only the first Scheduled_Task row is used to find the task.
      if (scheduledTaskDataObject.size("Scheduled_Task")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        Long taskID = (Long)row.get("TASK_ID");
        
        DataObject taskDataObject =persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));
        if (taskDataObject.size("TaskEngine_Task")<=0)
        {
          throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
        }
        else
        {
          row = taskDataObject.getFirstRow("TaskEngine_Task");
          taskName = (String)row.get("TASK_NAME");
          // taskName keeps the stored English task name; taskNameValue holds its localized label.
          // A task name outside the eight listed gets no taskNameValue.
          scheduleDetails.put("taskName", taskName);
          
          if (taskName!=null)
          {
            if (taskName.equalsIgnoreCase("Essential Data Gathering"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Distribution List Membership"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Mailbox Account Properties"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Mailbox Content"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Public Folder Properties"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Public Folder Content"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Message Tracking Logs"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
            }
            else if (taskName.equalsIgnoreCase("OWA Logs"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
            }
          }
        }
      }
     
      // Schedule type
      DataObject calendarDataObject =persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      if (calendarDataObject.size("Calendar")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = calendarDataObject.getFirstRow("Calendar");
        // Splits TIME_OF_DAY seconds back into hours and minutes, dropping seconds: 50712 gives 14
        // hours and 5 minutes.
        Long timeOfDay = (Long)row.get("TIME_OF_DAY");
        Integer hours = new Integer(new Long((timeOfDay.longValue()/60)/60).intValue());
        Integer minutes = new Integer(new Long((timeOfDay.longValue()/60)%60).intValue());
        
        scheduleDetails.put("hours", hours);
        scheduleDetails.put("minutes", minutes);
        
        String scheduleType = (String)row.get("REPEAT_FREQUENCY");
        Integer skipFrequency = (Integer)row.get("SKIP_FREQUENCY");
        
        // REPEAT_FREQUENCY None with no skip covers both Only Once and Run Immediately;
        // RUN_IMMEDIATELY_FLAG on ScheduleInfo tells them apart, and a missing ScheduleInfo row
        // counts as false.
        if (scheduleType.equalsIgnoreCase("None") && skipFrequency.intValue()<=0)
        {
          DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
          Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");
          Boolean runImmediatelyFlag = false;
          
          if (scheduleInformationRows.hasNext())
          {
            Row tempRow = scheduleInformationRows.next();
            runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
          }
          
          // runImmediatelyFlag is unboxed in this comparison, so a null RUN_IMMEDIATELY_FLAG
          // column throws NullPointerException.
          if (runImmediatelyFlag==true)
          {
            scheduleType = "Run Immediately";
            scheduleDetails.put("showEditButton", false);
          }
          else
          {
            // Any Schedule_Audit row means the one-time run has already happened, so editing is
            // turned off.
            DataObject scheduleAuditDataObject =persistence.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
            Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
            
            if (scheduleAuditRows.hasNext())
            {
              scheduleDetails.put("showEditButton", false);
            }
            
            scheduleType = "Only Once";
            
            scheduleDetails.put("dateOfMonth", (Integer)row.get("DATE_OF_MONTH"));
            // MONTH_OF_YEAR is stored zero-based; adding 1 returns the month as entered, so stored
            // 11 shows as 12.
            scheduleDetails.put("monthOfYear", new Integer(((Integer)row.get("MONTH_OF_YEAR")).intValue()+1));
            scheduleDetails.put("yearOfDecade", (Integer)row.get("YEAR_OF_DECADE"));
          }
        }
        else if (scheduleType.equalsIgnoreCase("Daily") && skipFrequency.intValue()>0)
        {
          // Daily with a positive skip is the N-days form; adding 1 restores N, so stored 2 shows
          // as 3.
          scheduleType = "Repeat For Every N Days";
          scheduleDetails.put("skipFrequency", (skipFrequency.intValue()+1));
        }
        else if (scheduleType.equalsIgnoreCase("Daily") && skipFrequency.intValue()==0)
        {
          scheduleType = "Daily";
        }
        else if (scheduleType.equalsIgnoreCase("Weekly"))
        {
          scheduleType = "Weekly";
          // DAY_OF_WEEK is returned as stored, 1 to 7.
          scheduleDetails.put("dayOfWeek", (Integer)row.get("DAY_OF_WEEK"));
        }
        else if (scheduleType.equalsIgnoreCase("Monthly"))
        {
          scheduleType = "Monthly";
          scheduleDetails.put("dateOfMonth", (Integer)row.get("DATE_OF_MONTH"));
        }
        
        // A REPEAT_FREQUENCY matched by no branch above, or None with a positive skip, is passed
        // on as the stored text.
        scheduleDetails.put("scheduleType", scheduleType);
        scheduleDetails.put("timeZone", (String)row.get("TZ"));
      }
      
      // Credential and Organization name
      DataObject scheduleCredentialDataObject =persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      if (scheduleCredentialDataObject.size("ScheduleInfo")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
        // The credential linked to the schedule, whether the organization's shared one or the
        // schedule's own.
        Long credentialID = (Long)row.get("CREDENTIAL_ID");
        
        DataObject organizationsDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), row.get("ORG_ID"), QueryConstants.EQUAL));
        Row orgRow = organizationsDataObject.getFirstRow("Organizations");
        
        // Tells the form whether the organization's credentials or the schedule's own are in use.
        scheduleDetails.put("defaultCredentialsUsedFlag", row.get("DEFAULT_CREDENTIALS_USED"));
        
        DataObject credentialsDataObject =persistence.get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
        // With default credentials this reads the organization's shared credential row, so its
        // user name and password are returned too.
        if (credentialsDataObject.size("CREDENTIALS")>0)
        {
          row = credentialsDataObject.getFirstRow("CREDENTIALS");
          scheduleDetails.put("userName", (String)row.get("USER_NAME"));
          // The password is returned decrypted through CommonUtil.getDecryptedString.
          scheduleDetails.put("password", CommonUtil.getDecryptedString((String)row.get("PASSWORD")));
          scheduleDetails.put("domainName", row.get("DOMAIN_NAME"));
        }
        scheduleDetails.put("organizationName", orgRow.get("ORG_NAME"));
        scheduleDetails.put("organizationID", orgRow.get("ORG_ID"));
      }
      
      // Range date type
      if (taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs"))
      {
        // Reverse of the GatheringPeriod mapping at creation: Customize returns both dates as
        // yyyy-mm-dd text, Yesterday returns only the type, and any other stored value is the N of
        // Last N Days, so stored 7 gives rangeDateType Last N Days and lastNDaysRange 7.
        DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod", new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
        if (logGatheringPeriodDataObject.size("GatheringPeriod")>0)
        {
          Row gatheringPeriodRow = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
          
          if (((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Customize"))
          {
            scheduleDetails.put("rangeDateType", "Customize");
            // A Customize row must hold both dates; a null date makes toString throw
            // NullPointerException.
            scheduleDetails.put("customRangeDateFrom", ((Date)gatheringPeriodRow.get("FROM_DATE")).toString());
            scheduleDetails.put("customRangeDateTo", ((Date)gatheringPeriodRow.get("TO_DATE")).toString());
          }
          else if (((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Yesterday"))
          {
            scheduleDetails.put("rangeDateType", "Yesterday");
          }
          else
          {
            scheduleDetails.put("rangeDateType", "Last N Days");
            scheduleDetails.put("lastNDaysRange", (String)gatheringPeriodRow.get("RANGE_DATE_TYPE"));
          }
        }
      }
      
      // Content schedules also return their keyword filters and flags from the first
      // ContentKeywords row, under the same keys the create methods read.
      if (taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content"))
      {
        DataObject contentGatheringDataObject = persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
        if (contentGatheringDataObject.size("ContentKeywords")>0)
        {
          Row contentKeywordsRow = contentGatheringDataObject.getFirstRow("ContentKeywords");
       
          scheduleDetails.put("messageSubjectKeywords", (String)contentKeywordsRow.get("SUBJECT_KEYWORD"));
          scheduleDetails.put("messageBodyKeywords", (String)contentKeywordsRow.get("BODY_KEYWORD"));
          scheduleDetails.put("attachmentFileNameKeywords", (String)contentKeywordsRow.get("ATTACH_FILE_NAME_KEY"));
          scheduleDetails.put("attachmentFileExtensionKeywords", (String)contentKeywordsRow.get("ATTACH_FILE_EXTN_KEY"));
          scheduleDetails.put("attachmentFileSizeRelation", (String)contentKeywordsRow.get("ATTACH_FILE_SIZE_REL"));
          scheduleDetails.put("attachmentFileSizeKeyword", (Long)contentKeywordsRow.get("ATTACH_FILE_SIZE_KEY"));
      
          scheduleDetails.put("messageSubjectKeywordsFlag", (Boolean)contentKeywordsRow.get("SUBJECT_KEYWORD_FLAG"));
          scheduleDetails.put("messageBodyKeywordsFlag", (Boolean)contentKeywordsRow.get("BODY_KEYWORD_FLAG"));
          scheduleDetails.put("attachmentFileNameKeywordsFlag", (Boolean)contentKeywordsRow.get("ATTACH_FILE_NAME_KEY_FLAG"));
          scheduleDetails.put("attachmentFileExtensionKeywordsFlag", (Boolean)contentKeywordsRow.get("ATTACH_FILE_EXTN_KEY_FLAG"));
          scheduleDetails.put("attachmentFileSizeKeywordFlag", (Boolean)contentKeywordsRow.get("ATTACH_FILE_SIZE_KEY_FLAG"));
        }
      }
      
      // Data-source type, ID list and names come from the helpers below, each of which returns an
      // empty string when the schedule has no DataSources row.
      scheduleDetails.put("dataSourceType",this.getDataSourceType(new Long(scheduleID.longValue())));
      scheduleDetails.put("dataSources",this.getDataSourcesString(new Long(scheduleID.longValue())));
      scheduleDetails.put("dataSourcesNames",this.getDataSourcesNamesString(new Long(scheduleID.longValue())));
      
      // Keep the decrypted password out of the log
      Hashtable loggedDetails = new Hashtable(scheduleDetails);
      loggedDetails.remove("password");
      logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetails : " + loggedDetails);
      logger.log(Level.CONFIG, Thread.currentThread() + " getScheduleDetails Method End...");
      
      // Fails with the localized could-not-read text when any required key was never put, since
      // that is the only way get returns null on a Hashtable.
      if (scheduleDetails.get("scheduleName")==null || scheduleDetails.get("scheduleID")==null || scheduleDetails.get("scheduleDescription")==null || scheduleDetails.get("taskName")==null || scheduleDetails.get("scheduleType")==null || scheduleDetails.get("organizationName")==null || scheduleDetails.get("organizationID")==null)
      {
        throw(new Exception(rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text")));
      }
      else
      {
        return scheduleDetails;
      }
    }
    catch(Exception e)
    {
      // Printed and rethrown unchanged, so callers still receive the original exception.
      e.printStackTrace();
      throw(e);
    }
  }
  
  /**
   * Removes one schedule: deletes its own CREDENTIALS row when the schedule uses custom
   * credentials, then asks the Scheduler to remove the schedule. The organization's shared
   * credential row is never deleted here. static synchronized serializes calls on the class lock
   * with disableSchedule and enableSchedule.
   */
  public synchronized static void deleteSchedule(Long scheduleID) throws Exception
  {
    Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
    DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), new Long(scheduleID.longValue()), QueryConstants.EQUAL));
    Iterator<Row>rowIterator = scheduleCredentialDataObject.getRows("ScheduleInfo");
    Row row = null;
    
    // Only the first ScheduleInfo row is examined; with none, no credential row is deleted and the
    // schedule is still removed.
    if (rowIterator.hasNext())
    {
      row = rowIterator.next();
      // Unboxed directly, so a null DEFAULT_CREDENTIALS_USED throws NullPointerException before
      // the schedule is removed.
      if (!((Boolean)row.get("DEFAULT_CREDENTIALS_USED")).booleanValue())
      {
        persistence.delete(new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), row.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
      }
    }
    
    // Removal of the schedule itself is left to the Scheduler, after the credential row has gone.
    Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
    scheduler.removeSchedule(scheduleID);
  }
  
  /**
   * Sets the admin status of the schedule's first scheduled task to 4 through the Scheduler; a
   * schedule without a Scheduled_Task row is left as it is.
   */
  public synchronized static void disableSchedule(Long scheduleID) throws Exception{
	  Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	  Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      if (scheduledTaskDataObject.size("Scheduled_Task")>0)
      {
        Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        scheduler.setScheduledTaskAdminStatus(scheduleID,(Long)row.get("TASK_ID"),4);
      }
  }
  
  /**
   * Counterpart of disableSchedule, writing status 3 for the first scheduled task.
   */
  public synchronized static void enableSchedule(Long scheduleID) throws Exception{
	  Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	  Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      if (scheduledTaskDataObject.size("Scheduled_Task")>0)
      {
        Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        scheduler.setScheduledTaskAdminStatus(scheduleID,(Long)row.get("TASK_ID"),3);
      }
  }
  
  /**
   * Reads ADMIN_STATUS of the schedule's first Scheduled_Task row; a schedule without one reports
   * 3.
   */
  public int getEnableDisableScheduleStatus(Long scheduleID) throws Exception{
	  Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	  // Admin status: 3 = enabled, 4 = disabled
	  int EnableDisableValue = 3;
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
      if (scheduledTaskDataObject.size("Scheduled_Task")>0)
      {
        Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        // Unboxed into an int, so a null ADMIN_STATUS throws NullPointerException.
        EnableDisableValue = (Integer)row.get("ADMIN_STATUS");
      }
      return EnableDisableValue;
  }

    // ---- from SchedulerUtil.7.java ----

	
	/** 
	 * Returns the list of Schedules
	 * @return ArrayList - List of Schedules configured.
	 */
	public ArrayList<Hashtable> getSchedulesList() {
		// Builds one summary Hashtable per schedule, highest SCHEDULE_ID first, for the schedule
		// list page. Each schedule is handled inside its own try, so a failure on one is printed
		// and the rest are still listed; an outer failure returns the entries built so far.
		ArrayList<Hashtable> scheduleDetailsList = new ArrayList<Hashtable>();
		try {
			Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
			Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
			
			// Collects every organization's default schedule ID; those Essential Data Gathering
			// schedules are marked showOnlyEdit below.
			DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo", (Criteria)null);
			
			ArrayList<Long> defaultScheduleIDs = new ArrayList<Long>();
			
			if(orgScheduleInfoDO.size("OrgScheduleInfo") > 0){
				Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");
				while(rowIterator.hasNext()){
					Row row = rowIterator.next();
					defaultScheduleIDs.add((Long)row.get("DEFAULT_SCHEDULE_ID"));
				}
			}
			
			SelectQuery selectQuery = new SelectQueryImpl(new Table("Schedule"));
			Column col = Column.getColumn("Schedule","SCHEDULE_ID");
			Column col1 = Column.getColumn("Schedule","SCHEDULE_NAME");
			Column col2 = Column.getColumn("Schedule","DESCRIPTION");
			
			List<Column> colsList = new ArrayList<Column>();
			colsList.add(col);
			colsList.add(col1);
			colsList.add(col2);
			
			selectQuery.addSelectColumns(colsList);
			
			// Sorted on SCHEDULE_ID in descending order.
			SortColumn sortColumn = new SortColumn("Schedule", "SCHEDULE_ID", false);
			selectQuery.addSortColumn(sortColumn);
			
			DataObject scheduleDataObject = persistence.get(selectQuery);
			
			Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("Schedule");
			
			while(scheduleRowIterator.hasNext()){
				try {
					Row row = scheduleRowIterator.next();
					DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
					
					Iterator<Row> scheduleTaskRows = scheduledTaskDataObject.getRows("Scheduled_Task");
					// A schedule with no Scheduled_Task row is removed through the Scheduler and
					// left out of the list, so reading the list also deletes such schedules.
					if(!scheduleTaskRows.hasNext()){
						scheduler.removeSchedule((Long)row.get("SCHEDULE_ID"));
						logger.log(Level.CONFIG, Thread.currentThread() + " Removing The Schedule As It Is No Longer Running. Schedule ID : " + row.get("SCHEDULE_ID"));
						continue;
					}
					
					DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));
					Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");
					Boolean runImmediatelyFlag = false;
					
					if(scheduleInformationRows.hasNext()){
						Row tempRow = scheduleInformationRows.next();
						runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
					}
					
					Hashtable scheduleDetails = new Hashtable();
					scheduleDetails.put("scheduleID", row.get("SCHEDULE_ID"));
					scheduleDetails.put("scheduleName", row.get("SCHEDULE_NAME"));
					scheduleDetails.put("scheduleDescription", row.get("DESCRIPTION"));
					// showConfigOption and showOnlyEdit start at true and false and are changed
					// below per task and schedule type.
					scheduleDetails.put("showConfigOption", true);
					scheduleDetails.put("showOnlyEdit", false);
					
					// Only the first Scheduled_Task row decides the task shown for the schedule.
					Row scheduleTaskRow = scheduleTaskRows.next();
					
					Long taskID = (Long)scheduleTaskRow.get("TASK_ID");
					DataObject taskDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"), taskID, QueryConstants.EQUAL));
					Iterator<Row> taskRows = taskDataObject.getRows("TaskEngine_Task");
					if(taskRows.hasNext()){
						Row taskRow = taskRows.next();
						String taskName = (String)taskRow.get("TASK_NAME");
						
						// Cleanup Task schedules are never listed.
						if(taskName.equalsIgnoreCase("Cleanup Task")){
							continue;
						}
						
						if(taskName != null){
							if(taskName.equalsIgnoreCase("Essential Data Gathering")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
								// Only the Essential Data Gathering schedule recorded as an
								// organization's default gets showOnlyEdit true.
								if(defaultScheduleIDs.contains((Long)row.get("SCHEDULE_ID"))){
									scheduleDetails.put("showOnlyEdit", true);
								}
							}
							else if(taskName.equalsIgnoreCase("Distribution List Membership")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Account Properties")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Mailbox Content")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Public Folder Properties")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Public Folder Content")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
							}
							else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
							}
							else if(taskName.equalsIgnoreCase("OWA Logs")){
								scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
							}
						}
					}
					
					DataObject calendarDataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));
					Iterator<Row> caledarRows = calendarDataObject.getRows("Calendar");
					if(caledarRows.hasNext()){
						Row calendarRow = caledarRows.next();
						String scheduleType = new String("");
						Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
						// Seconds after midnight back to hours and minutes: 9000 gives 2 and 30.
						Integer hours = new Integer(new Long((timeOfDay/60)/60).intValue());
						Integer minutes = new Integer(new Long((timeOfDay/60)%60).intValue());
						String repeatFrequency = (String)calendarRow.get("REPEAT_FREQUENCY");
						Integer skipFrequency = (Integer)calendarRow.get("SKIP_FREQUENCY");
						Integer yearOfDecade = (Integer)calendarRow.get("YEAR_OF_DECADE");
						// Adds 1 to the zero-based stored month; for recurring types the stored -1
						// becomes 0.
						Integer monthOfYear = (Integer)calendarRow.get("MONTH_OF_YEAR") + 1;
						Integer dateOfMonth = (Integer)calendarRow.get("DATE_OF_MONTH");
						
						String dayValues[] = {
								rb.getString("erp.admin.taskScheduling.sunday_text"), 
								rb.getString("erp.admin.taskScheduling.monday_text"),
								rb.getString("erp.admin.taskScheduling.tuesday_text"),
								rb.getString("erp.admin.taskScheduling.wednesday_text"),
								rb.getString("erp.admin.taskScheduling.thursday_text"),
								rb.getString("erp.admin.taskScheduling.friday_text"),
								rb.getString("erp.admin.taskScheduling.saturday_text")
								};
						
						// DAY_OF_WEEK 1 to 7 indexes dayValues from Sunday to Saturday, so 2 gives
						// the Monday text; values of 0 or below, such as the -1 stored for
						// non-weekly types, leave dayOfWeek empty.
						Integer dayOfWeekInteger = (Integer)calendarRow.get("DAY_OF_WEEK");
						String dayOfWeek = new String();
						if(dayOfWeekInteger > 0){
							dayOfWeek = dayValues[dayOfWeekInteger-1];
						}
						
						scheduleType = repeatFrequency;
						// None without the run-immediately flag is a one-time schedule, whose
						// configuration options are hidden once an audit row exists. None with the
						// flag set falls through to the last branch and shows as Run Immediately.
						if(repeatFrequency.equalsIgnoreCase("None") && !runImmediatelyFlag){
							scheduleType = "Only Once";
							
							DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));
							Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
							if(scheduleAuditRows.hasNext()){
								scheduleDetails.put("showConfigOption", false);
							}
						}
						else if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency > 0){
							scheduleType = "Repeat For Every N Days";
							// Turns the stored skip back into N for display, so stored 2 becomes
							// 3.
							skipFrequency++;
						}
						else if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency == 0){
							scheduleType = "Daily";
						}
						else if(repeatFrequency.equalsIgnoreCase("Weekly")){
							scheduleType = "Weekly";
						}
						else if(repeatFrequency.equalsIgnoreCase("Monthly")){
							scheduleType = "Monthly";
						}
						else if(runImmediatelyFlag){
							// A Run Immediately schedule offers no configuration options.
							scheduleType = "Run Immediately";
							scheduleDetails.put("showConfigOption", false);
						}
						
						scheduleDetails.put("scheduleType", scheduleType);
						scheduleDetails.put("hours", hours);
						scheduleDetails.put("minutes", minutes);
						// skipFrequency is put in every entry, but only the N-days form has had 1
						// added to it.
						scheduleDetails.put("skipFrequency", skipFrequency);
						scheduleDetails.put("yearOfDecade", yearOfDecade);
						scheduleDetails.put("monthOfYear", monthOfYear);
						scheduleDetails.put("dateOfMonth", dateOfMonth);
						scheduleDetails.put("dayOfWeek", dayOfWeek);
						
						String timeZone = (String)calendarRow.get("TZ");
						
						scheduleDetails.put("timeZone", timeZone);
						
						// Status 3 shows enabled and 4 disabled; any other status leaves
						// enableStatus unset.
						if(getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 3){
							scheduleDetails.put("enableStatus", "enabled");
						}
						else if(getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID")) == 4){
							scheduleDetails.put("enableStatus", "disabled");
						}
						
						// Getting the Sources that shall be covered in the Task
						SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));
						// Server names come from the GatheringServers rows of this schedule's
						// instances, so schedules without per-server rows, such as Essential Data
						// Gathering, show an empty sources string.
						Column column = Column.getColumn("GatheringServers","*");
						
						ArrayList<Column> columnList= new ArrayList<Column>();
						columnList.add(column);
						
						sq.addSelectColumns(columnList);
						
						Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),Column.getColumn("Task_Input","INSTANCE_ID"),QueryConstants.EQUAL);
						Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL);
						
						Join join = new Join("GatheringServers","Task_Input",criteria2.and(criteria1),Join.INNER_JOIN);
						sq.addJoin(join);
						
						DataObject sourcesDataObject = persistence.get(sq);
						Iterator<Row> sourcesRowIterator = sourcesDataObject.getRows("GatheringServers");

						String sources = new String("");
						while(sourcesRowIterator.hasNext()){
							Row gatheringServerRow = sourcesRowIterator.next();
							Long serverID = (Long)gatheringServerRow.get("SERVER_ID");

							DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,QueryConstants.EQUAL));
							Iterator<Row> serversRowIterator = serversDataObject.getRows("Servers");

							while(serversRowIterator.hasNext()){
								Row serverRow = serversRowIterator.next();
								// Each matching server name is appended followed by a comma.
								sources += (String)serverRow.get("SERVER_NAME") + ",";
							}
						}
						
						// Drops the trailing comma, so a,b, becomes a,b; an empty string stays
						// empty.
						if(sources.length() > 2){
							sources = sources.substring(0, sources.length() - 1);
						}
						
						scheduleDetails.put("sources", sources);
						scheduleDetailsList.add(scheduleDetails);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetailsList : " + scheduleDetailsList);
		return scheduleDetailsList;
	}


    // ---- from SchedulerUtil.8.java ----



    public ArrayList getScheduleHistoryList() throws Exception
    {
        // Builds one history entry per run of a schedule. A run is the group of Schedule_Audit
        // rows sharing SCHEDULE_ID and SCHEDULED_TIME; the group's earliest start and latest
        // finish bound it, and its rows' statuses and messages merge into one status and one
        // message text. Runs are listed latest start first.
        com.adventnet.persistence.Persistence persistence   =   (Persistence) BeanUtil.lookup("Persistence");

        ArrayList<Hashtable>  scheduleHistoryList           =   new ArrayList<Hashtable>();

        Connection conn = null;
        Statement stmt = null;

        try
        {
            conn            =   RelationalAPI.getInstance().getConnection();
            stmt            =   conn.createStatement();

            // MIN and MAX give the span from the first instance's start to the last instance's
            // finish within each run.
            ResultSet rs = stmt.executeQuery("SELECT SCHEDULE_ID, SCHEDULE_NAME, TASK_NAME, MIN(SCHEDULE_START_TIME) SCHEDULE_START_TIME, MAX(SCHEDULE_FINISH_TIME) SCHEDULE_FINISH_TIME, SCHEDULED_TIME FROM Schedule_Audit GROUP BY SCHEDULE_ID, SCHEDULED_TIME ORDER BY MIN(SCHEDULE_START_TIME) DESC");

            while(rs.next())
            {
                Long scheduleID                                 =   rs.getLong("SCHEDULE_ID");
                Timestamp scheduledTime                         =   rs.getTimestamp("SCHEDULED_TIME");

                Criteria criteria1                              =   new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                Criteria criteria2                              =   new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULED_TIME"), scheduledTime, QueryConstants.EQUAL);

                // The individual rows of the run are fetched again through the persistence layer
                // to read each instance's status and message.
                DataObject tempScheduleAuditDataObject          =   persistence.get("Schedule_Audit", criteria1.and(criteria2));

                Iterator tempScheduleAuditRowIterator           =   tempScheduleAuditDataObject.getRows("Schedule_Audit");

                Hashtable scheduleHistoryDetails                =   new Hashtable();

                String scheduleName                             =   rs.getString("SCHEDULE_NAME");
                String taskName                                 =   rs.getString("TASK_NAME");

                // Null names become empty strings so the name comparisons below never see null.
                if(scheduleName == null)
                {
                    scheduleName                                =   "";
                }

                if(taskName == null)
                {
                    taskName                                    =   "";
                }

                // Cleanup Task runs are never listed.
                if(taskName.equalsIgnoreCase("Cleanup Task"))
                {
                    continue;
                }

                String scheduleExecutionStatus                  =   "";
                String scheduleFailedMessages                   =   "";
                String scheduleDurationString                   =   "";

                while(tempScheduleAuditRowIterator.hasNext())
                {
                    Row tempScheduleAuditRow                    =   (Row)tempScheduleAuditRowIterator.next();

                    // Rows without a status are skipped entirely, their message included.
                    String tempStatus                           =   (String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");

                    if(tempStatus == null)
                    {
                        continue;
                    }

                    // The first row with a status fixes the category, retry or not, by whether its
                    // text contains RETRY; later rows only move the result among that category's
                    // states. PROCESSING is sticky, SUCCESS gives way to PROCESSING or FAILURE,
                    // and FAILURE gives way only to PROCESSING. Example: SUCCESS, FAILURE, SUCCESS
                    // ends as FAILURE.
                    if(scheduleExecutionStatus.equalsIgnoreCase(""))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            if(tempStatus.contains("RETRY"))
                            {
                                scheduleExecutionStatus         =   "RETRY_PROCESSING";
                            }
                            else
                            {
                                scheduleExecutionStatus         =   "PROCESSING";
                            }
                        }
                        else if(tempStatus.contains("SUCCESS"))
                        {
                            if(tempStatus.contains("RETRY"))
                            {
                                scheduleExecutionStatus         =   "RETRY_SUCCESS";
                            }
                            else
                            {
                                scheduleExecutionStatus         =   "SUCCESS";
                            }
                        }
                        else if(tempStatus.contains("FAILURE"))
                        {
                            if(tempStatus.contains("RETRY"))
                            {
                                scheduleExecutionStatus         =   "RETRY_FAILURE";
                            }
                            else
                            {
                                scheduleExecutionStatus         =   "FAILURE";
                            }
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING"))
                    {
                        // Once any instance is processing, the run stays processing whatever the
                        // remaining rows say.
                        scheduleExecutionStatus                 =   "PROCESSING";
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS"))
                        {
                            scheduleExecutionStatus             =   "SUCCESS";
                        }
                        else if(tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "FAILURE";
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "FAILURE";
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING"))
                    {
                        scheduleExecutionStatus                 =   "RETRY_PROCESSING";
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "RETRY_PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS"))
                        {
                            scheduleExecutionStatus             =   "RETRY_SUCCESS";
                        }
                        else if(tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "RETRY_FAILURE";
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "RETRY_PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "RETRY_FAILURE";
                        }
                    }

                    // A null message skips only the message step; the status has already been
                    // merged above.
                    String tempErrorMessage                     =   (String)tempScheduleAuditRow.get("STATUS_MESSAGE");

                    if(tempErrorMessage == null)
                    {
                        continue;
                    }

                    if(scheduleFailedMessages.equalsIgnoreCase(""))
                    {
                        scheduleFailedMessages                  =   scheduleFailedMessages + tempErrorMessage;
                    }
                    else
                    {
                        // Messages are joined with a line-break separator for the HTML page, e.g.
                        // m1 ;<br> m2.
                        scheduleFailedMessages                  =   scheduleFailedMessages + " ;<br> " + tempErrorMessage;
                    }
                }

                Timestamp minScheduleStartTime                  =   rs.getTimestamp("SCHEDULE_START_TIME");
                Timestamp maxScheduleFinishTime                 =   rs.getTimestamp("SCHEDULE_FINISH_TIME");

                // Both times are formatted in the server's default zone.
                String scheduleStartTime                        =   new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
                String scheduleFinishTime                       =   new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(maxScheduleFinishTime);

                // A run still processing shows no finish time or duration.
                if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING") || scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING"))
                {
                    scheduleFinishTime                          =   "-";
                    scheduleDurationString                      =   "-";
                }
                else
                {
                    // The epoch as formatted in the server's zone marks a time that was never recorded
                    String unrecordedTime                       =   new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(new java.util.Date(0L));
                    if(scheduleStartTime.equalsIgnoreCase(unrecordedTime))
                    {
                        scheduleStartTime                       =   "-";
                        scheduleFinishTime                      =   "-";
                        scheduleDurationString                  =   "-";
                    }
                    else if(scheduleFinishTime.equalsIgnoreCase(unrecordedTime))
                    {
                        scheduleFinishTime                      =   "-";
                        scheduleDurationString                  =   "-";
                    }
                    else
                    {
                        Calendar scheduleDuration               =   Calendar.getInstance();

                        // Duration in whole seconds, split into hour, minute and second fields for
                        // HH:mm:ss formatting: 3725 seconds gives 1, 2 and 5, printed 01:02:05.
                        long scheduleTimeDifference             =   (maxScheduleFinishTime.getTime() - minScheduleStartTime.getTime())/1000;

                        scheduleDuration.set(Calendar.HOUR_OF_DAY   , (int)((scheduleTimeDifference/60)/60));
                        scheduleDuration.set(Calendar.MINUTE        , (int)((scheduleTimeDifference/60)%60));
                        scheduleDuration.set(Calendar.SECOND        , (int)(scheduleTimeDifference%60));

                        SimpleDateFormat dateFormatter              =   new SimpleDateFormat("HH:mm:ss");

                        scheduleDurationString                      =   dateFormatter.format(scheduleDuration.getTime());
                    }
                }

                if(taskName != null)
                {
                    if(taskName.equalsIgnoreCase("Essential Data Gathering"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Distribution List Membership"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Mailbox Content"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Public Folder Properties"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Public Folder Content"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("OWA Logs"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
                    }
                    else
                    {
                        // Unknown task names get an empty task label.
                        scheduleHistoryDetails.put("taskName", "");
                    }
                }

                scheduleHistoryDetails.put("scheduleName"   , scheduleName);
                scheduleHistoryDetails.put("taskExecutionStatus", scheduleExecutionStatus);
                scheduleHistoryDetails.put("scheduleStartTime", scheduleStartTime);
                scheduleHistoryDetails.put("scheduleFinishTime", scheduleFinishTime);
                scheduleHistoryDetails.put("scheduleDuration", scheduleDurationString);

                if(!scheduleFailedMessages.equalsIgnoreCase(""))
                {
                    scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
                }
                else
                {
                    // When no row carried a message, the localized gathering-failed text is used
                    // as the status message.
                    scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                }

                scheduleHistoryList.add(scheduleHistoryDetails);

                logger.log(Level.CONFIG, Thread.currentThread() + " scheduleHistoryDetails : " + scheduleHistoryDetails);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Statement and connection are closed whether the loop ends normally or with an
            // exception.
            if(stmt != null)
            {
                stmt.close();
            }

            if(conn != null)
            {
                conn.close();
            }
        }

        logger.log(Level.CONFIG, Thread.currentThread() + " scheduleHistoryList : " + scheduleHistoryList);

        return scheduleHistoryList;
    }

    /**
     * Returns every ORG_NAME in Organizations as an array; exceptions are printed and swallowed,
     * so a lookup failure yields an empty array or the names read before it.
     */
    public static String[] getOrganizationNames()
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " getOrganizationNames Method Begin...");

        ArrayList<String> organizationNames                 =   new ArrayList<String>();

        try
        {
            com.adventnet.persistence.Persistence persistence   =   (Persistence) BeanUtil.lookup("Persistence");

            DataObject organizationDataObject                   =   persistence.get("Organizations", (Criteria) null);

            Iterator rowIterator                                =   organizationDataObject.getRows("Organizations");

            while(rowIterator.hasNext())
            {
                Row row                                         =   (Row) rowIterator.next();

                organizationNames.add((String)row.get("ORG_NAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        logger.log(Level.CONFIG, Thread.currentThread() + " organizationNames : " + organizationNames);
        logger.log(Level.CONFIG, Thread.currentThread() + " getOrganizationNames Method End...");

        // Sized to the list, so toArray fills and returns this same array.
        String[] tempArray                                  =   new String[organizationNames.size()];

        return organizationNames.toArray(tempArray);
    }

    /**
     * Returns the name of one organization, or an empty string when the row is missing or its name
     * is null.
     */
    public static String getOrganizationName(Long organizationID) throws Exception
    {
        String organizationName                 =   "";

        Persistence persistence                 =   CommonUtil.getPersistence();

        DataObject organizationDataObject       =   persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), organizationID, QueryConstants.EQUAL));

        Row organizationsRow                    =   organizationDataObject.getFirstRow("Organizations");

        if(organizationsRow != null)
        {
            organizationName                    =   (String)organizationsRow.get("ORG_NAME");

            if(organizationName == null)
            {
                organizationName                =   "";
            }
        }

        return organizationName;
    }

    /**
     * Returns every ORG_ID in Organizations; as with getOrganizationNames, a failure is printed
     * and an empty or partial array is returned.
     */
    public static Long[] getOrganizationIDs()
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " getorganizationIDs Method Begin...");

        ArrayList<Long> organizationIDs                     =   new ArrayList<Long>();

        try
        {
            com.adventnet.persistence.Persistence persistence   =   (Persistence) BeanUtil.lookup("Persistence");

            DataObject organizationDataObject                   =   persistence.get("Organizations", (Criteria) null);

            Iterator rowIterator                                =   organizationDataObject.getRows("Organizations");

            while(rowIterator.hasNext())
            {
                Row row                                         =   (Row) rowIterator.next();

                organizationIDs.add((Long)row.get("ORG_ID"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        logger.log(Level.CONFIG, Thread.currentThread() + " organizationIDs : " + organizationIDs);
        logger.log(Level.CONFIG, Thread.currentThread() + " getorganizationIDs Method End...");

        Long[] tempArray                                    =   new Long[organizationIDs.size()];

        return organizationIDs.toArray(tempArray);
    }

    // ---- from SchedulerUtil.9.java ----

	// Logger object
	
// JDBC Code
	/**
	 * Method to get the number of data sources of the given type in an organization
	 * @param organizationID - ID Of The Organization
	 * @param selectedTaskName - Name Of The Selected Task
	 * @param dataSource - Type Of The Data Source
	 * @param searchPattern - Pattern To Match The Data Source Names Against
	 * @param serverFilter - ID Of The Server To Filter The Mailboxes By
	 * @param mailboxStoreFilter - ID Of The Mailbox Store To Filter The Mailboxes By
	 * @return Long - Count Of The Data Sources
	 * @throws Exception
	 */
	public static Long getDataSourcesCount(final Long organizationID, final String selectedTaskName, final String dataSource, final String searchPattern, final String serverFilter, final String mailboxStoreFilter) throws Exception
	{
		// Builds one COUNT query per dataSource value, appending ? placeholders for the optional
		// filters and binding their values in the order they were appended. organizationID is
		// concatenated into the SQL text as a number. A dataSource value outside the listed ones
		// leaves the SQL empty.
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount Method Begin...");
		// Connection
		Connection conn = null;
		// Statement
		PreparedStatement stmt = null;
		// Count
		Long count = new Long(0);
		// SQL Query
		String sqlQuery = null;
		// String Buffer object
		StringBuffer sqlQueryBuffer = null;
		// Values bound to the placeholders of the SQL Query, in order
		List<Object> queryParams = new ArrayList<>();
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			count = new Long(0);
			sqlQuery = new String();
			sqlQueryBuffer = new StringBuffer();
			// Checking for the data source
			if(dataSource.equalsIgnoreCase("mailboxes"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(Mailbox.MAILBOX_ID) FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				// Checking for the selected server filter
				if(serverFilter != null && !serverFilter.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID=?"); 
					// The server filter text must parse as a Long after trimming, or
					// NumberFormatException is thrown before the query runs.
					queryParams.add(Long.valueOf(serverFilter.trim()));
					// Checking for the selected mailboxstore filter
					if(mailboxStoreFilter != null && !mailboxStoreFilter.equals(""))
					{
						// Retrieving the SQL Query Buffer
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID=?"); 
						// The mailbox store filter is applied only together with a server filter.
						queryParams.add(Long.valueOf(mailboxStoreFilter.trim()));
					}
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.MAILBOX_DISPLAY_NAME LIKE ?"); 
					// The pattern is wrapped in % on both sides for a contains match, so sal
					// matches any name containing sal; % and _ typed by the user keep their LIKE
					// meaning.
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("organizationalunits"))
			{
				// Organizational units are counted straight from their table, with no server
				// status filter.
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(OU_ID) FROM OrganizationalUnits WHERE ORG_ID="+organizationID.toString());
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("mailboxstores"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(PrivateStores.PRIVATE_STORE_ID) FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND PrivateStores.PRIVATE_STORE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("publicfolders"))
			{
				// Folders whose path starts with /NON_IPM_SUBTREE are left out, here and in
				// getDataSources.
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(PUBLIC_FOLDER_ID) FROM PublicFolderProperties WHERE (FOLDER_PATH NOT LIKE '/NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND FOLDER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("servers"))
			{
				// Checking for the specified task
				if(selectedTaskName.equalsIgnoreCase("Mailbox Content") || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties"))
				{
					// The role filters test bits of SERVER_ROLE: role 0 always passes, otherwise
					// the task's bit must be set. Role 6 has bits 2 and 4, so it passes this
					// filter and the OWA one below.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("OWA Logs"))
				{
					// The OWA filter also accepts role 1 by equality, besides role 0 and bit 4.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Servers.SERVER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("administrativegroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(AdministrativeGroups.ADMIN_ID) FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND AdministrativeGroups.ADMIN_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("routinggroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(RoutingGroups.ROUTE_ID) FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND RoutingGroups.ROUTE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Retrieving the SQL Query From The String Buffer
			sqlQuery = sqlQueryBuffer.toString();
			logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount : sqlQuery To Fetch The Data Sources Count - "+sqlQuery);
			// Preparing the statement and binding the query values
			stmt = conn.prepareStatement(sqlQuery);
			// JDBC numbers placeholders from 1, hence index + 1.
			for(int index = 0; index < queryParams.size(); index++)
			{
				stmt.setObject(index + 1, queryParams.get(index));
			}
			// Executing the SQL Query
			ResultSet rs = stmt.executeQuery();
			// Checking for the result set
			if(rs.next())
			{
				// Retrieving the count
				count = rs.getLong(1);
			}
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Data Sources Count : "+count);
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount Method End...");
		// Returning the count
		return count;
	}
	
	/*
	 * Method to get one page of data sources of the given type in an organization.
	 * The returned map holds the ID's, names and canonical names under
	 * "objectIDs", "objectNames" and "objectDNs"; fromIndex starts at 1.
	 */
	public static Map getDataSources(final Long organizationID, final String selectedTaskName, final String dataSource, final String searchPattern, final Integer fromIndex, final Integer range,  final String serverFilter, final String mailboxStoreFilter) throws Exception
	{
		// Same query construction as getDataSourcesCount, selecting ID, name and canonical name
		// and appending a LIMIT offset,count clause for paging. fromIndex is 1-based: fromIndex 1
		// and range 25 give LIMIT 0,25, and fromIndex 26 gives LIMIT 25,25.
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources Method Begin...");
		// Connection
		Connection conn = null;
		// Statement		
		PreparedStatement stmt = null;
		// SQL Query
		String sqlQuery = null;
		// SQL Query Buffer
		StringBuffer sqlQueryBuffer = null;
		// Map
		Map objectMap = null;
		// Values bound to the placeholders of the SQL Query, in order
		List<Object> queryParams = new ArrayList<>();
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			sqlQuery = new String();
			sqlQueryBuffer = new StringBuffer();
			// Checking for the data source
			if(dataSource.equalsIgnoreCase("mailboxes"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT Mailbox.MAILBOX_ID, Mailbox.MAILBOX_DISPLAY_NAME, Mailbox.CANONICAL_NAME FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID); 
				// Checking for the selected server filter
				if(serverFilter != null && !serverFilter.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID=?"); 
					queryParams.add(Long.valueOf(serverFilter.trim()));
					// Checking for the selected mailboxstore filter
					if(mailboxStoreFilter != null && !mailboxStoreFilter.equals(""))
					{
						// Retrieving the SQL Query Buffer
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID=?"); 
						queryParams.add(Long.valueOf(mailboxStoreFilter.trim()));
					}
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.MAILBOX_DISPLAY_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				// fromIndex and range are Integers concatenated into the SQL; a null fromIndex
				// fails on unboxing in fromIndex-1.
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("organizationalunits"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT OU_ID, NAME, CANONICAL_NAME FROM OrganizationalUnits  WHERE ORG_ID="+organizationID.toString());
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("mailboxstores"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT PrivateStores.PRIVATE_STORE_ID, PrivateStores.PRIVATE_STORE_NAME, PrivateStores.CANONICAL_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID);
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND PrivateStores.PRIVATE_STORE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("publicfolders"))
			{
				// Public folders return FOLDER_PATH in the canonical-name slot of the result.
				sqlQueryBuffer = new StringBuffer("SELECT PUBLIC_FOLDER_ID, FOLDER_NAME, FOLDER_PATH FROM PublicFolderProperties WHERE (FOLDER_PATH NOT LIKE '/NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND FOLDER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("servers"))
			{
				// Checking for the specified task
				if(selectedTaskName.equalsIgnoreCase("Mailbox Content") || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("OWA Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Servers.SERVER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("administrativegroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT AdministrativeGroups.ADMIN_ID, AdministrativeGroups.ADMIN_NAME, AdministrativeGroups.CANONICAL_NAME FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND AdministrativeGroups.ADMIN_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("routinggroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT RoutingGroups.ROUTE_ID, RoutingGroups.ROUTE_NAME, RoutingGroups.CANONICAL_NAME FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND RoutingGroups.ROUTE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Retrieving the SQL Query From The String Buffer
			sqlQuery = sqlQueryBuffer.toString();
			logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : SQL Query To Fetch The Data Sources - "+sqlQuery);
			// Preparing the statement and binding the query values
			stmt = conn.prepareStatement(sqlQuery);
			for(int index = 0; index < queryParams.size(); index++)
			{
				stmt.setObject(index + 1, queryParams.get(index));
			}
			// Executing the SQL Query
			ResultSet rs = stmt.executeQuery();
			// The map is created only after the query has run; an earlier exception is rethrown
			// and no map is returned.
			objectMap = new HashMap();
			long count = 0;
			// Counts rows by moving to the last row and reading its number, then rewinds before
			// filling, so the three arrays match the page size exactly; an empty result gives
			// getRow 0 and empty arrays.
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : Data Sources Count - "+count);
			// Array Of Object ID's
			Long[] ids = new Long[(int)count];
			// Array Of Object Names
			String[] names = new String[(int)count];
			// Array Of Object Canonical Name's
			String[] dns = new String[(int)count];
			// Looping through the result set
			for(int i=0; rs.next(); i++)
			{
				// Retrieving the object id
				ids[i] = rs.getLong(1);
				// Retrieving the object name
				names[i] = rs.getString(2);
				// Retrieving the object DN
				dns[i] = rs.getString(3);
			}
			// Putting the ID in the map
			objectMap.put("objectIDs", ids);
			// Putting the Name in the map
			objectMap.put("objectNames", names);
			// Putting the Canonical Name in the map
			objectMap.put("objectDNs", dns);
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" objectMap : "+objectMap);
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources Method End...");
		// Returning the object map
		return objectMap;
	}
	
	/*
	 * Method to get server IDs of a particular organization 
	 * @param organizationID
	 * @throws Exception
	 * @return serverIDs
	 */
	public static String[] getServerIDs(final Long organizationID) throws Exception
	{
		// Lists every managed server of the organization as decimal ID strings; getServerNames
		// uses the same join and filter, and neither query has an ORDER BY.
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerIDs Method Begin...");
		// Connection
		Connection conn = null;
		// Statement
		Statement stmt = null;
		// Result Set
		ResultSet rs = null;
		// Server IDs
		String[] serverIDs = null;
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			// Creating the statement
			stmt = conn.createStatement();
			// Getting the result set
			rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());
			int count = 0;
			// Sized by moving to the last row and reading its number, then rewinding before the
			// fill loop.
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			serverIDs = new String[count];
			int i=0;
			while(rs.next())
			{
				serverIDs[i++] = (Long.valueOf(rs.getLong(1))).toString();
			}
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement 
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" serverIDs : "+serverIDs);
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerIDs Method End...");
		return serverIDs;
	}
	
	/*
	 * Method to get server names of a particular organization 
	 * @param organizationID
	 * @throws Exception
	 * @return serverNames
	 */
	public static String[] getServerNames(final Long organizationID) throws Exception
	{
		// Names of the organization's managed servers, in the order the result set returns them.
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerNames Method Begin...");
		// Connection
		Connection conn = null;
		// Statement
		Statement stmt = null;
		// Server Names
		String[] serverNames = null;
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			// Creating the statement
			stmt = conn.createStatement();
			String sqlQuery = new String("SELECT Servers.SERVER_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());
			// Getting the result set
			ResultSet rs = stmt.executeQuery(sqlQuery);
			int count = 0;
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			serverNames = new String[count];
			int i=0;
			while(rs.next())
			{
				serverNames[i++] = rs.getString(1);
			}
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement 
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" serverNames : "+serverNames);
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerNames Method End...");
		return serverNames;
	}
	

    // ---- from SchedulerUtil.10.java ----

	
	public static String[] getMailboxStoreIDs ( Long organizationID , Long serverFilter ) throws Exception
	{
		// Lists the mailbox store IDs on managed servers of the organization, narrowed to one
		// server when serverFilter is given.
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreIDs Method Begin...");
		
		Connection conn = null;
		Statement stmt = null;
		String[] mailboxStoreIDs = null;
		
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
		
			String sqlQuery = new String ("SELECT PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID=Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
			
			// serverFilter is a Long, so the empty-text test only checks its decimal form; any
			// non-null filter is appended.
			if ( serverFilter  != null && !serverFilter.toString().equals("") )
				sqlQuery = sqlQuery.concat ( " AND Servers.SERVER_ID="+serverFilter );

			ResultSet rs = stmt.executeQuery( sqlQuery );
			int count = 0 ;
			// Array sized from the last row's number, then the cursor is rewound.
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			
			mailboxStoreIDs = new String [ count ];
			int i = 0 ;
			while( rs.next() )
				mailboxStoreIDs[i++] = new Long (rs.getLong( 1 )).toString();
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{

			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}		
		logger.log (Level.CONFIG, Thread.currentThread()+" mailboxStoreIDs : "+mailboxStoreIDs );
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreIDs Method End...");	
		return mailboxStoreIDs;
	}
	
	public static String[] getMailboxStoreNames ( Long organizationID , Long serverFilter ) throws Exception
	{
		// Same query and filter as getMailboxStoreIDs, returning store names instead of IDs.
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreNames Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		String[] mailboxStoreNames = null;

		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			String sqlQuery = new String ("SELECT PrivateStores.PRIVATE_STORE_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID=Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());

			if ( serverFilter  != null && !serverFilter.toString().equals("") )
				sqlQuery = sqlQuery.concat ( " AND Servers.SERVER_ID="+serverFilter );

			ResultSet rs = stmt.executeQuery( sqlQuery );
			int count = 0;
			rs.last();
			count =rs.getRow();
			rs.beforeFirst();
			
			mailboxStoreNames = new String [ count ];
			int i=0;
			while( rs.next() )
				mailboxStoreNames[i++] = rs.getString( 1 );
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{

			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}		
		logger.log (Level.CONFIG, Thread.currentThread()+" mailboxStoreNames : "+mailboxStoreNames );
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreNames Method End...");	
		return mailboxStoreNames;
	}
	
	public ArrayList<Long> getDataSourceServerIDs( Long organizationID , String taskName , String dataSourceType , String dataSources ) throws Exception
	{
		// Resolves a schedule's data-source selection to server IDs. An empty dataSources string
		// picks a single default server matching the task's role filter; otherwise the
		// comma-separated IDs are parsed and, for servers, returned as they are, or expanded to
		// the managed servers of each administrative or routing group.
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceServerIDs Method Begin...");
		
		ArrayList<Long> serverIDs= new ArrayList<Long> ( );

		Connection conn = null;
		Statement stmt = null;

		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			//Adding ServerID in default case
			if ( dataSources.equals("") )
			{
				// Log tasks also need the matching updated log path column to be set, so servers
				// without one are never picked as the default.
				ResultSet rs;
				
				if ( taskName.equalsIgnoreCase ( "Mailbox Content" ) || taskName.equalsIgnoreCase ( "Mailbox Account Properties" ) )
					rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
	 			else if ( taskName.equalsIgnoreCase("Message Tracking Logs") )
	 				rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
	 			else if ( taskName.equalsIgnoreCase("OWA Logs") )
				    rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
				else
					rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
                
				// Only the first matching server is taken
				for ( int i = 0; rs.next(); i++)
				{
					serverIDs.add ( new Long ( rs.getLong ( 1 )));
					if ( i == 0 )
						break;
				}				
			}
			else {
					// Tokens are split on commas and parsed with new Long, so spaces around an ID
					// or non-numeric text throw NumberFormatException; empty tokens between commas
					// are skipped by StringTokenizer.
					StringTokenizer dataSourcesArray =  new StringTokenizer ( dataSources ,"," );
					int noOfTokens = dataSourcesArray.countTokens();	
					ArrayList<Long> tempDataSourceIDs = new ArrayList<Long> ();
					for ( int i=0 ; i < noOfTokens ; i++)
						tempDataSourceIDs.add ( new Long ( dataSourcesArray.nextToken ( ) ));

					//Adding ServerID in case of servers
					if ( dataSourceType.equalsIgnoreCase ( "servers" ))
						serverIDs = tempDataSourceIDs;
					else{
						    // Group types run one query per selected group ID and append every
						    // managed server found, so groups holding servers 11 and 12, and 13,
						    // give [11, 12, 13].
						    String sqlQuery = null;
							if ( dataSourceType.equalsIgnoreCase ( "administrativegroups" ) )
								sqlQuery = new String ("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ");
							else if ( dataSourceType.equalsIgnoreCase ( "routinggroups" ) )
								sqlQuery = new String ("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ");

							for ( int j=0; j < tempDataSourceIDs.size(); j++)
							{	
								// The same Statement runs each query; the previous ResultSet is
								// replaced on every pass.
								ResultSet rs = stmt.executeQuery( sqlQuery +tempDataSourceIDs.get(j) );
								while(rs.next())
									serverIDs.add ( new Long ( rs.getLong ( 1 )));
							}				
					}
				}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" serverIDs : "+serverIDs );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceServerIDs Method End...");	

	return 	serverIDs;
	}
	
	public HashMap<Long,ArrayList<Long>> getServerSourcesMap ( Long organizationID , String dataSourceType , String dataSources ) throws Exception
	{
		// Builds the server-to-source map the mailbox content methods consume. An empty
		// dataSources string maps every managed server of the organization to all its mailbox IDs;
		// otherwise the selected mailboxes, stores or organizational units are resolved to server
		// and source pairs and grouped by server. Any other dataSourceType gives an empty map.
		logger.log (Level.CONFIG, Thread.currentThread()+" getServerSourcesMap Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		
		ArrayList<Long> serverIDs= new ArrayList<Long> ( );
		HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
		
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			ResultSet rs;
			if ( dataSources.equals("") )
			{
				rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());

				while(rs.next())
					serverIDs.add( new Long ( rs.getLong ( 1 )));
				
				for ( int i=0 ; i < serverIDs.size(); i++ )
				{
					// One query per server on the same Statement; the earlier ResultSet is
					// replaced each time.
					rs = stmt.executeQuery("SELECT MAILBOX_ID FROM Mailbox WHERE SERVER_ID="+serverIDs.get(i) );
					ArrayList<Long> mailboxIDs = new ArrayList<Long>();
					while(rs.next())
						mailboxIDs.add ( new Long ( rs.getLong ( 1 )));
					serverSourcesMap.put(serverIDs.get(i), mailboxIDs);
				}
			}
			else {	
					StringTokenizer selectedObjectIDsString =  new StringTokenizer ( dataSources ,"," );
					ArrayList<Long> selectedObjectIDs = new ArrayList<Long>();
					int noOfTokens = selectedObjectIDsString.countTokens();
					for ( int i=0 ; i < noOfTokens ; i++ )
						selectedObjectIDs.add ( new Long ( selectedObjectIDsString.nextToken ( ) ));

					if ( dataSourceType.equalsIgnoreCase ( "mailboxes" )|| dataSourceType.equalsIgnoreCase ( "mailboxstores" )|| dataSourceType.equalsIgnoreCase ( "organizationalunits" ))
					{
						// toIdList reparses each token as a long before the list is put inside
						// IN(...).
						String dataSourceIDList = toIdList ( dataSources );
						if ( dataSourceType.equalsIgnoreCase ( "mailboxes" ) )
							rs = stmt.executeQuery("SELECT SERVER_ID, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN("+dataSourceIDList+")");
						else if ( dataSourceType.equalsIgnoreCase ( "mailboxstores" ) )
							rs = stmt.executeQuery("SELECT Servers.SERVER_ID,PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND (PrivateStores.PRIVATE_STORE_ID IN("+dataSourceIDList+"))");
						else{
							// Organizational units are matched to mailboxes whose canonical name
							// starts with the unit's canonical name, and the unit's own ID is
							// stored as the source.
							rs = stmt.executeQuery("SELECT Mailbox.SERVER_ID, OrganizationalUnits.OU_ID FROM OrganizationalUnits INNER JOIN Mailbox ON (Mailbox.CANONICAL_NAME LIKE CONCAT(OrganizationalUniTS.CANONICAL_NAME,'%')) INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND (OrganizationalUnits.OU_ID IN("+dataSourceIDList+"))" );						}
						
						// Groups pairs by server and drops repeated source IDs: rows (7,100),
						// (7,101), (8,100), (7,100) give {7=[100, 101], 8=[100]}.
						while ( rs.next() )
						{
							Long serverID = rs.getLong ( 1 );
							Long sourceID = rs.getLong ( 2 );
							if ( serverSourcesMap.containsKey ( serverID ) )
							{
								ArrayList<Long> tempSourceIDs = serverSourcesMap.get(serverID);
								if ( !tempSourceIDs.contains(sourceID) ) {
									tempSourceIDs.add(sourceID);
									serverSourcesMap.put(serverID, tempSourceIDs);
								}
							}else{
								ArrayList<Long> tempSourceIDs = new ArrayList<Long>();
								tempSourceIDs.add(sourceID);
								serverSourcesMap.put(serverID, tempSourceIDs);
							}
						}
					}
				}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" serverSourcesMap : "+serverSourcesMap );
		logger.log (Level.CONFIG, Thread.currentThread()+" getServerSourcesMap Method End...");	

		return serverSourcesMap;	
	}

	
	public ArrayList<Long> getPublicFolderIDs ( Long organizationID , String dataSourceType , String dataSources )throws Exception
	{
		// Returns all public folder IDs of the organization when dataSources is empty, otherwise
		// the parsed comma-separated IDs. The connection and statement are opened before the try,
		// so a failure there is thrown straight to the caller.
		logger.log (Level.CONFIG, Thread.currentThread()+" getPublicFolderIDs Method Begin...");

		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();

		ArrayList<Long> publicFolderSourceIDs = new ArrayList<Long>();

		try{
			// The empty selection reads PublicFolderProperties by ORG_ID alone, with no path
			// filter.
			if ( dataSources.equals("") )
			{
				ResultSet rs = stmt.executeQuery("SELECT PUBLIC_FOLDER_ID FROM PublicFolderProperties WHERE ORG_ID="+organizationID.toString());
				while(rs.next())
					publicFolderSourceIDs.add ( new Long (rs.getLong ( 1 )) );
			}
			else {	
					StringTokenizer dataSourcesString =  new StringTokenizer ( dataSources ,"," );

					int noOfTokens = dataSourcesString.countTokens();	
					for ( int i=0 ; i < noOfTokens ; i++)
						publicFolderSourceIDs.add ( new Long ( dataSourcesString.nextToken ( ) ) );
				}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" publicFolderSourceIDs : "+publicFolderSourceIDs );
		logger.log (Level.CONFIG, Thread.currentThread()+" getPublicFolderIDs Method End...");	
		return publicFolderSourceIDs;
	}
	
	public String getDataSourceType ( Long scheduleID ) throws Exception
	{
		// Returns DATA_SOURCE_TYPE of the schedule's first DataSources row, or an empty string
		// when there is none.
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");

		String dataSourceType = "";
		
		Persistence persistence =CommonUtil.getPersistence();
		DataObject dataSourcesDO = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if ( dataSourcesDO.size ( "DataSources" ) > 0 ) {
			Row dataSourcesRow = dataSourcesDO.getFirstRow ( "DataSources" );
			dataSourceType = (String)dataSourcesRow.get("DATA_SOURCE_TYPE");
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" dataSourceType : "+dataSourceType );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");	

		return dataSourceType;
	}
	
	/**
	 * Returns the stored comma-separated ID list of the schedule's first DataSources row, or an
	 * empty string when there is none.
	 */
	public String getDataSourcesString ( Long scheduleID ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method Begin...");

		String dataSources = "";

		Persistence persistence =CommonUtil.getPersistence();
		DataObject dataSourcesDO = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if ( dataSourcesDO.size ( "DataSources" ) > 0 )	{
			Row dataSourcesRow = dataSourcesDO.getFirstRow ( "DataSources" );
			dataSources = (String)dataSourcesRow.get("DATA_SOURCES");
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" dataSources : "+dataSources );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method End...");	

		return dataSources;
	}

	public String getDataSourcesNamesString ( Long scheduleID ) throws Exception
	{
		// Turns the stored ID list into comma-separated display names, picking the name column and
		// table from the stored type, so mailboxes 3,5 give those two display names joined by a
		// comma. Returns an empty string when there is no DataSources row, the type is not
		// recognised, or the ID list is empty.
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		String dataSourcesNames ="";

		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			ResultSet rs = stmt.executeQuery("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID="+scheduleID.toString());

			String dataSourcesType="";
			String dataSourcesString="";

			if ( rs.next() )
			{
				// toIdList reparses every stored ID as a number; a null list becomes NULL, so the
				// query runs as IN(NULL) and matches no rows.
				dataSourcesString = toIdList ( rs.getString( 1 ) );
				dataSourcesType = rs.getString( 2 );

				String sqlQuery ="";				
				
				if ( dataSourcesType.equalsIgnoreCase ( "mailboxes" ) )
					sqlQuery = new String ( "SELECT MAILBOX_DISPLAY_NAME FROM Mailbox WHERE MAILBOX_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "publicfolders" ) ) 
					sqlQuery = new String ( "SELECT FOLDER_NAME FROM PublicFolderProperties WHERE PUBLIC_FOLDER_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "mailboxstores" ) )
					sqlQuery = new String ( "SELECT PRIVATE_STORE_NAME FROM PrivateStores WHERE PRIVATE_STORE_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "servers" ) || dataSourcesType.equalsIgnoreCase ( "mailboxservers" ) )
					sqlQuery = new String ( "SELECT SERVER_NAME FROM Servers WHERE SERVER_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "administrativegroups" ) )
					sqlQuery = new String ( "SELECT ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "routinggroups" ) )
					sqlQuery = new String ( "SELECT ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "organizationalunits" ) )
					sqlQuery = new String ( "SELECT NAME FROM OrganizationalUnits  WHERE OU_ID IN("+dataSourcesString+")");

				ResultSet namesResultSet = null;
				// The names query runs only when a type matched and the ID list is non-empty.
				if ( !sqlQuery.equalsIgnoreCase ( "" ) && !dataSourcesString.equals ( "" ) )
					namesResultSet = stmt.executeQuery( sqlQuery );
				
				if ( namesResultSet != null )
				{
					// The first name is added bare and each later one after a comma, so no
					// trailing comma is left.
					if ( namesResultSet.next() )
						dataSourcesNames += namesResultSet.getString( 1 );

					while ( namesResultSet.next() )
						dataSourcesNames += "," + namesResultSet.getString( 1 );
				}
			}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" dataSourcesNames : "+dataSourcesNames );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method End...");	

		return dataSourcesNames;
	}

	/**
	 * Normalises a comma-separated ID list for an SQL IN clause: each token is trimmed, parsed as
	 * a long and rejoined with commas. 12, 34,56 gives 12,34,56; an empty string gives an empty
	 * string; null gives NULL; a token that is not a number throws NumberFormatException.
	 */
	private static String toIdList ( String ids )
	{
		if ( ids == null )
			return "NULL";
		StringBuilder idList = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer ( ids, "," );
		while ( tokens.hasMoreTokens() )
		{
			if ( idList.length() > 0 )
				idList.append( "," );
			idList.append( Long.parseLong( tokens.nextToken().trim() ) );
		}
		return idList.toString();
	}

    // ---- from SchedulerUtil.11.java ----

    
    public static boolean checkIfScheduleNameExists(String scheduleName) throws Exception
	{
		// True when at least one Schedule row matches scheduleName under the same criteria the
		// update methods use for their lookup.
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method Begin...");
		boolean scheduleNameExitstFlag = true;
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		DataObject scheduleDataObject = persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL, false));
		if(scheduleDataObject.size("Schedule") > 0)
		{
			scheduleNameExitstFlag = true;
		}
		else
		{
			scheduleNameExitstFlag = false;
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleNameExitstFlag : " + scheduleNameExitstFlag);
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method End...");
		return scheduleNameExitstFlag;
	}
   
    /**
     * Joins the IDs with commas and no spaces: [5, 9, 12] gives 5,9,12, and an empty list gives an
     * empty string, which the lookup helpers treat as the default selection.
     */
    public static String convertToCommaSeparatedString(ArrayList<Long> serverIDs) throws Exception {

		String dataSources = "";
		for (int i = 0; i < serverIDs.size(); i++) {
			if (i > 0) {
				dataSources = dataSources + "," + serverIDs.get(i);
			} else {
				dataSources = dataSources + serverIDs.get(i);
			}
		}
		return dataSources;
	}

	/**
	 * Returns the user name, decrypted password and domain of the credential linked to the
	 * schedule through ScheduleInfo, whether that is the organization's default credential or the
	 * schedule's own. The map is empty when no such row is found.
	 */
	public static Hashtable<String, String> getCredentialsMap(Long scheduleID) throws Exception
	{
		Connection conn = null;
		Statement stmt = null;
		Hashtable<String, String> credentialsMap = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT Credentials.USER_NAME, Credentials.PASSWORD, Credentials.DOMAIN_NAME FROM Credentials INNER JOIN ScheduleInfo ON ScheduleInfo.CREDENTIAL_ID = Credentials.CREDENTIAL_ID WHERE ScheduleInfo.SCHEDULE_ID="+ scheduleID);
			credentialsMap = new Hashtable<String, String>();
			if(rs.next())
			{
				credentialsMap.put("userName", rs.getString("USER_NAME"));
				// Hashtable rejects null values, so a null USER_NAME, DOMAIN_NAME or decrypted
				// password makes put throw NullPointerException.
				credentialsMap.put("password", CommonUtil.getDecryptedString(rs.getString("PASSWORD")));
				credentialsMap.put("domainName", rs.getString("DOMAIN_NAME"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		}
		return credentialsMap;
	}
	
	/**
	 * Looks up a mailbox by account name and domain NetBIOS name and returns its e-mail address,
	 * server name and a server version label. Hidden mailboxes and unknown accounts raise an
	 * Exception carrying the localized text plus the domain and account joined by a backslash.
	 * Only the first matching row is used.
	 */
	public static Map<String,Object> getMapiProfileData(String domainNetBiosName, String samAccountName)throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " getMapiProfileData Method Begin...");
		Map<String,Object> mapiProfileData = new HashMap<String,Object>();
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		List<String> casList = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement("SELECT Mailbox.MAILBOX_EMAIL as MAILBOX_EMAIL, MailboxProperties.HIDDEN as IS_HIDDEN, Servers.SERVER_NAME as SERVER_NAME," +
					" Servers.SERVER_VERSION as SERVER_VERSION, Servers.ORG_ID as ORG_ID FROM Mailbox INNER JOIN Domains ON Mailbox.DOMAIN_ID=Domains.DOMAIN_ID INNER JOIN Servers ON Mailbox.SERVER_ID = Servers.SERVER_ID " +
					" INNER JOIN MailboxProperties ON Mailbox.MAILBOX_ID=MailboxProperties.MAILBOX_ID " +
					"WHERE Mailbox.SAM_ACCOUNT_NAME=? AND Domains.DOMAIN_NETBIOS_NAME=?");
			// Both values are bound as parameters, account name first, matching the order of the
			// placeholders.
			statement.setString(1, samAccountName);
			statement.setString(2, domainNetBiosName);
			resultSet = statement.executeQuery();
			if(resultSet.next())
			{
				boolean isHidden = resultSet.getBoolean("IS_HIDDEN");
				if(!isHidden)
				{
					String mailboxEmail = resultSet.getString("MAILBOX_EMAIL");
					String serverName = resultSet.getString("SERVER_NAME");
					String serverVersion = "";
					String tempServerVersion = resultSet.getString("SERVER_VERSION");
					// The label comes from the version prefix: 14. gives 2010 and also loads the
					// organization's servers for clientAccessServerList, 8. gives 2007, 6.5 gives
					// 2003, 6.0 gives 2000, and any other prefix an empty label. A null
					// SERVER_VERSION throws NullPointerException at startsWith.
					if(tempServerVersion.startsWith("14."))
					{
						serverVersion = "2010";
						// ORG_ID is read as text and parsed, so it must hold digits only.
						long orgId = Long.parseLong(resultSet.getString("ORG_ID"));
						casList =getCASServers(orgId);
					}
					else if(tempServerVersion.startsWith("8."))
					{
						serverVersion = "2007";
					}
					else if(tempServerVersion.startsWith("6.5"))
					{
						serverVersion = "2003";
					}
					else if(tempServerVersion.startsWith("6.0"))
					{
						serverVersion = "2000";
					}
					mapiProfileData.put("mailboxEmail", mailboxEmail);
					mapiProfileData.put("serverName", serverName);
					mapiProfileData.put("serverVersion", serverVersion);
					// clientAccessServerList is always present as a key; its value is null unless
					// the version was 14. and servers were found, and HashMap accepts that null.
					if(casList != null && !casList.isEmpty()){
						
						mapiProfileData.put("clientAccessServerList", casList);
					}else{
						mapiProfileData.put("clientAccessServerList", null);
					}
				}
				else
				{
					throw new Exception(rb.getString("erp.taskScheduling.getMAPIProfileData.mapi_profile_user_mailbox_is_hidden_text")+" : "+domainNetBiosName+"\\"+samAccountName);
				}
			}
			else
			{
				throw new Exception(rb.getString("erp.taskScheduling.getMAPIProfileData.no_mailbox_for_the_mapi_user_given_text")+" : "+domainNetBiosName+"\\"+samAccountName);
			}
			logger.log(Level.CONFIG, Thread.currentThread() + " mapiProfileData : " + mapiProfileData);
			logger.log(Level.CONFIG, Thread.currentThread() + " getMapiProfileData Method End...");
			return mapiProfileData;
		}
		catch(Exception exe)
		{
			throw exe;
		}
		finally
		{
			if(resultSet != null)
			{
				resultSet.close();
			}
			if(statement != null)
			{
				statement.close();
			}
			if(connection != null)
			{
				connection.close();
			}
		}
	}
	/**
	 * Returns the names of the organization's servers with bit 4 set in SERVER_ROLE, so roles 4, 5
	 * and 6 pass and role 2 does not.
	 */
	public static List<String> getCASServers(long orgId)throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread() + " getCASServers Method Begin...");
		List<String> CASList = new ArrayList<String>();
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery("SELECT Servers.SERVER_NAME as SERVER_NAME FROM Servers " +
					"WHERE Servers.ORG_ID="+orgId+" AND Servers.SERVER_ROLE & 4 = 4");
			while(resultSet.next()){
				CASList.add(resultSet.getString("SERVER_NAME"));
			}
			logger.log(Level.CONFIG, Thread.currentThread() + " getCASServers Method End...");
		}catch(Exception e){
			throw e;
		}finally{
			if(resultSet != null)
			{
				resultSet.close();
			}
			if(statement != null)
			{
				statement.close();
			}
			if(connection != null)
			{
				connection.close();
			}
		}
		return CASList;
	}

	/**
	 * Creates the starting set of schedules for a new organization: run-immediately schedules for
	 * distribution lists, mailbox properties and both log kinds, then daily schedules for those
	 * four plus Essential Data Gathering, and finally records the daily Essential Data Gathering
	 * schedule in OrgScheduleInfo. Failures in the run-immediately block are printed and skipped;
	 * failures in the daily block or the final insert propagate.
	 */
	public static void createDefaultSchedules(Long organizationID) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread() + "  createDefaultSchedules Method Begin...");
		// Daily Schedule inputs
		SchedulerUtil schedulerUtil = new SchedulerUtil();
		Hashtable scheduleTypeInputDaily = new Hashtable();
		Hashtable scheduleTypeInputImmediately = new Hashtable();
		Hashtable gatheringTaskInput = new Hashtable();
		gatheringTaskInput.put("scheduleTypeChangedFlag", false);
		// Default credentials with no change, so populateScheduleTaskValues links every schedule
		// to the organization's credential and creates no CREDENTIALS row.
		gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
		gatheringTaskInput.put("credentialsChangedFlag", false);
		// Yesterday needs no fromDate or toDate, so those keys are never put.
		gatheringTaskInput.put("rangeDateType", "Yesterday");
		gatheringTaskInput.put("dataSourceType", "servers");
	
		// Hours 0 and minutes 1 give TIME_OF_DAY 60; the later daily steps change only the
		// minutes.
		scheduleTypeInputDaily.put("scheduleHours", "0");// 12:00
		scheduleTypeInputDaily.put("scheduleMinutes", "1");// 12:01
		// scheduleSeconds is put into the input, but the calendar helpers read only hours and
		// minutes.
		scheduleTypeInputDaily.put("scheduleSeconds", new Integer(0));// 12:01:00
		scheduleTypeInputDaily.put("timeZone", TimeZone.getDefault().getID());
	
		// The organization name prefixes every schedule name below, keeping the default schedules
		// of different organizations apart.
		String organizationName = getOrganizationName(organizationID);
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		String dataSources = "";
	
		// Creating The Run Immediately Schedules (Except Essential Data Gathering)
		logger.log(Level.CONFIG, Thread.currentThread() + "  Creating The Run Immediately Schedules...");
		try {
			String distributionListRunImmediatelyName = rb.getString("erp.admin.taskScheduling.distribution_membership_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			String mailboxPropsRunImmediatelyName = rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			String msgTrackingRunImmediatelyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			String owaRunImmediatelyName = rb.getString("erp.admin.taskScheduling.owa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			// Run Immediately Schedule inputs
			gatheringTaskInput.put("dataSourceType", "");
			gatheringTaskInput.put("dataSources", "");
	
			// Run Immediately Schedule ,setting current start run time
			Calendar currentTime = Calendar.getInstance();
			// These date and time keys come from the current clock, but with scheduleType Run
			// Immediately the calendar helper computes its own time, five seconds after it runs.
			scheduleTypeInputImmediately.put("scheduleMonthOfYear",	"" + (currentTime.get(Calendar.MONTH) + 1));
			scheduleTypeInputImmediately.put("scheduleDateOfMonth",	"" + currentTime.get(Calendar.DAY_OF_MONTH));
			scheduleTypeInputImmediately.put("scheduleYearOfDecade", "" + currentTime.get(Calendar.YEAR));
			scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
			scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
			scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
			scheduleTypeInputImmediately.put("timeZone", TimeZone.getDefault().getID());
			scheduleTypeInputImmediately.put("scheduleType", "Run Immediately");
	
			// Run Immediately Distribution List Gathering Task
			schedulerUtil.createDistributionListGatheringSchedule(organizationID, organizationName + " - " + distributionListRunImmediatelyName, distributionListRunImmediatelyName,
					"Distribution List Membership", scheduleTypeInputImmediately, gatheringTaskInput);
	
			//Run Immediatley Mailbox Properties Gathering Task set the default servers
			gatheringTaskInput.put("dataSourceType", "servers");
			// An empty dataSources asks getDataSourceServerIDs for the single default server
			// matching the task; the same ID then goes into both dataSources and serverIDs.
			serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Mailbox Account Properties", "", "");
			dataSources = convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("serverIDs", serverIDs);
			currentTime = Calendar.getInstance();
			scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
			scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
			scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
			// Created even when no server was found; an empty serverIDs list schedules no
			// instance.
			schedulerUtil.createMailboxPropertiesGatheringSchedule(organizationID, organizationName + " - " + mailboxPropsRunImmediatelyName, mailboxPropsRunImmediatelyName,
					"Mailbox Account Properties", scheduleTypeInputImmediately, gatheringTaskInput);
	
			// Run Immediately Message Tracking Logs Gathering Task set the default
			// servers
			serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Message Tracking Logs", "", "");
			// Log schedules are skipped when no server has the required log path set.
			if (serverIDs.size() > 0) {
				dataSources = convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("logServerIDs", serverIDs);
				currentTime = Calendar.getInstance();
				scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
				scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
				scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
				schedulerUtil.createMsgLogGatheringSchedule(organizationID, organizationName + " - " + msgTrackingRunImmediatelyName, msgTrackingRunImmediatelyName,
						"Message Tracking Logs", scheduleTypeInputImmediately, gatheringTaskInput);
			}
	
			// Run Immediately OWA Logs Gathering Task set the default servers
			serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "OWA Logs", "", "");
			if (serverIDs.size() > 0) {
				dataSources = convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				gatheringTaskInput.put("logServerIDs", serverIDs);
				currentTime = Calendar.getInstance();
				scheduleTypeInputImmediately.put("scheduleHours", "" + currentTime.get(Calendar.HOUR_OF_DAY));
				scheduleTypeInputImmediately.put("scheduleMinutes", "" + currentTime.get(Calendar.MINUTE));
				scheduleTypeInputImmediately.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
	
				schedulerUtil.createOWALogGatheringSchedule(organizationID, organizationName + " - " + owaRunImmediatelyName, owaRunImmediatelyName, "OWA Logs",
						scheduleTypeInputImmediately, gatheringTaskInput);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Creating The Daily Schedules
		logger.log(Level.CONFIG, Thread.currentThread() + "  Creating The Daily Schedules...");
		String essentialDailyName = rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String distributionListDailyName = rb.getString("erp.admin.taskScheduling.distribution_membership_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String mailboxPropsDailyName = rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String msgTrackingDailyName = rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		String owaDailyName = rb.getString("erp.admin.taskScheduling.owa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_daily");
		// Daily Schedule inputs set empty
		gatheringTaskInput.put("dataSourceType", "");
		gatheringTaskInput.put("dataSources", "");
		// Daily schedules run in GMT, replacing the default zone put earlier; timeZone is set
		// again before each later call, always to GMT.
		scheduleTypeInputDaily.put("scheduleType", "Daily");
		scheduleTypeInputDaily.put("timeZone", "GMT");
	
		// Essential Data Gathering Task daily at 12:01 GMT
		schedulerUtil.createDefaultGatheringSchedule(organizationID, organizationName + " - " + essentialDailyName, essentialDailyName, "Essential Data Gathering", scheduleTypeInputDaily, gatheringTaskInput);
	
		// Distribution Membership Task daily at 12:02 GMT
		scheduleTypeInputDaily.put("scheduleMinutes", "2");// 12:02
		// Minutes 2 give TIME_OF_DAY 120, one minute after Essential Data Gathering.
		scheduleTypeInputDaily.put("timeZone", "GMT");
		schedulerUtil.createDistributionListGatheringSchedule(organizationID, organizationName + " - " + distributionListDailyName, distributionListDailyName, "Distribution List Membership",
				scheduleTypeInputDaily, gatheringTaskInput);
	
		// Mailbox Properties Task set the default servers, daily at 12:10 GMT
		gatheringTaskInput.put("dataSourceType", "servers");
		// Minutes 10 give 600 seconds after midnight.
		scheduleTypeInputDaily.put("scheduleMinutes", "10");// 12:10
		scheduleTypeInputDaily.put("timeZone", "GMT");
		serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Mailbox Account Properties", "", "");
		dataSources = convertToCommaSeparatedString(serverIDs);
		gatheringTaskInput.put("dataSources", dataSources);
		gatheringTaskInput.put("serverIDs", serverIDs);
		schedulerUtil.createMailboxPropertiesGatheringSchedule(organizationID, organizationName + " - " + mailboxPropsDailyName, mailboxPropsDailyName, "Mailbox Account Properties",
				scheduleTypeInputDaily, gatheringTaskInput);
	
		// Message Tracking Log Task set the default servers, daily at 12:30 GMT
		scheduleTypeInputDaily.put("scheduleMinutes", "30");// 12:30;
		scheduleTypeInputDaily.put("timeZone", "GMT");
		serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "Message Tracking Logs", "", "");
		if (serverIDs.size() > 0) {
			dataSources = convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("logServerIDs", serverIDs);
			schedulerUtil.createMsgLogGatheringSchedule(organizationID, organizationName + " - " + msgTrackingDailyName, msgTrackingDailyName, "Message Tracking Logs",
					scheduleTypeInputDaily, gatheringTaskInput);
		}
	
		// OWA Log Task set the default servers, daily at 12:30 GMT
		scheduleTypeInputDaily.put("scheduleMinutes", "30");// 12:30;
		// Both log schedules use minute 30, so they start at the same moment.
		scheduleTypeInputDaily.put("timeZone", "GMT");
		serverIDs = schedulerUtil.getDataSourceServerIDs(organizationID, "OWA Logs", "", "");
		if (serverIDs.size() > 0) {
			dataSources = convertToCommaSeparatedString(serverIDs);
			gatheringTaskInput.put("dataSources", dataSources);
			gatheringTaskInput.put("logServerIDs", serverIDs);
			schedulerUtil.createOWALogGatheringSchedule(organizationID, organizationName + " - " + owaDailyName, owaDailyName, "OWA Logs", scheduleTypeInputDaily, gatheringTaskInput);
		}
	
		// Record the Essential Data Gathering schedule as the organization's default schedule
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			// Finds an Essential Data Gathering schedule of this organization through
			// ScheduleInfo; only the daily one is created above, so the first row is that
			// schedule. Its ID goes into OrgScheduleInfo, which getSchedulesList and
			// isDefaultEssentialDataGathering read.
			resultSet = statement.executeQuery("select scheduleInfo.SCHEDULE_ID from ScheduleInfo inner join Scheduled_Task on ScheduleInfo.SCHEDULE_ID=Scheduled_Task.SCHEDULE_ID inner join TaskEngine_Task on Scheduled_Task.TASK_ID=TaskEngine_Task.TASK_ID where TaskEngine_Task.TASK_NAME='Essential Data Gathering' and ScheduleInfo.ORG_ID="+ organizationID);
			if (resultSet.next()) {
				Long scheduleId = resultSet.getLong(1);
				// Both IDs are numbers concatenated into the insert text.
				statement.executeUpdate("insert into OrgScheduleInfo(ORG_ID,DEFAULT_SCHEDULE_ID) values(" + organizationID + "," + scheduleId + ")");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
	
		logger.log(Level.CONFIG, Thread.currentThread() + "  Finished Creating The Daily Schedules...");
		logger.log(Level.CONFIG, Thread.currentThread() + "  Finished Creating The Run Immediately Schedules...");
		logger.log(Level.CONFIG, Thread.currentThread() + "  createDefaultSchedules Method End...");
	}
    
    /**
     * Disables every schedule of every organization, one by one; the first failure stops the loop
     * and propagates.
     */
    public static void disableAllSchedules() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread() + "  disableAllSchedules Method Begin...");
		Persistence persistence = CommonUtil.getPersistence();
        DataObject scheduleDataObject = persistence.get("Schedule", (Criteria)null);
        for(Iterator<Row> scheduleRows = scheduleDataObject.getRows("Schedule"); scheduleRows.hasNext();)
        {
            Row scheduleRow = scheduleRows.next();
            disableSchedule((Long)scheduleRow.get("SCHEDULE_ID"));
        }

        logger.log(Level.CONFIG, Thread.currentThread() + "  disableAllSchedules Method End...");
    }
    

    // ---- from SchedulerUtil.12.java ----



    /**
     * delete all schedules for the given organization.
     * @param orgID
     * @throws Exception
     */
	public static void deleteAllSchedules(Long orgID) throws Exception {

		// Finds the organization's schedules through ScheduleInfo.ORG_ID and deletes each; a
		// failed deletion is printed and the loop moves on to the next schedule.
		logger.log(Level.CONFIG, Thread.currentThread()
									+ "  disableAllSchedules Method Begin...");

		Persistence persistence = CommonUtil.getPersistence();
		DataObject scheduleDataObject = persistence
				.get("ScheduleInfo",
						new Criteria(Column.getColumn("ScheduleInfo",
								"ORG_ID"), orgID, QueryConstants.EQUAL));

		Iterator<Row> scheduleRows = scheduleDataObject
				.getRows("ScheduleInfo");

		while (scheduleRows.hasNext()) {

			Row scheduleRow = scheduleRows.next();
			try {
				deleteSchedule((Long) scheduleRow.get("SCHEDULE_ID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		logger.log(Level.CONFIG, Thread.currentThread()
									+ "  disableAllSchedules Method End...");
	}


    /**
     * delete all  run-immediately schedules, which are executed(succeeded/failed)
     * @throws Exception
     */
	public static void deleteRunImmediatelySchedules() throws Exception {

		// Sweeps one-time schedules, Run Immediately ones included since both store
		// REPEAT_FREQUENCY None. A schedule is deleted when its first audit row reports SUCCESS or
		// FAILURE, and also when its first Task_Input row has no SCHEDULE_TIME.
		Persistence persistence = CommonUtil.getPersistence();
		DataObject dataObject = persistence.get("Calendar",
												new Criteria(Column.getColumn("Calendar", "REPEAT_FREQUENCY"), "None",
														QueryConstants.EQUAL));

		Iterator<Row> calendarRows = dataObject.getRows("Calendar");

		while (calendarRows.hasNext()) {
			Row calendarRow = calendarRows.next();

			// checks if schedule audit row exist
			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",
												new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"),
														calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));

			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");

			if (scheduleAuditRows.hasNext()) {

				Row scheduleAuditRow = scheduleAuditRows.next();

				// Compares the whole status text case-insensitively, so texts such as
				// RETRY_SUCCESS do not match, and a null status throws NullPointerException. An
				// exception from this deleteSchedule call is not caught and ends the sweep.
				if (((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("FAILURE")
						|| ((String)scheduleAuditRow.get("TASK_EXECUTION_STATUS")).equalsIgnoreCase("SUCCESS")) {

					deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
				}
			}

			// checks task input is consumed or not
			DataObject taskInputDataObject = persistence.get("Task_Input",
												new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"),
														calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));

			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");

			if (taskInputRows.hasNext()) {

				Row taskInputRow = taskInputRows.next();
				// A missing SCHEDULE_TIME on the first Task_Input row also triggers deletion;
				// failures here are printed and the sweep continues.
				if (taskInputRow.get("SCHEDULE_TIME") == null) {

					try {
						deleteSchedule((Long)calendarRow.get("SCHEDULE_ID"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}


    /**
     * checks if 'mailbox content' is being configured(scheduled)
     * @return 'true', if configured(scheduled)
     * @throws Exception
     */
	public static boolean checkIfMailboxContentGatheringExists()
			throws Exception {

		// True only when the first TaskEngine_Task row matching Mailbox Content has both a
		// Scheduled_Task row and a Task_Input row. The LIKE pattern has no wildcards, so it
		// matches that name as written.
		logger.log(Level.CONFIG, Thread.currentThread()
						+ "  checkIfMailboxContentGatheringExists Method Begin...");

		boolean mailboxContentExists = false;
		Persistence persistence = CommonUtil.getPersistence();
		DataObject tasksDataObject = persistence.get("TaskEngine_Task",
				new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),
						"Mailbox Content", QueryConstants.LIKE));

		Iterator<Row> taskRowIterator = tasksDataObject
				.getRows("TaskEngine_Task");

		if (taskRowIterator.hasNext()) {

			Row taskRow = taskRowIterator.next();
			Long taskID = (Long) taskRow.get("TASK_ID");

			DataObject scheduledTaskDataObject = persistence.get(
					"Scheduled_Task",
					new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			DataObject taskInputDataObject = persistence.get("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			if (scheduledTaskDataObject.size("Scheduled_Task") > 0
					&& taskInputDataObject.size("Task_Input") > 0) {

				mailboxContentExists = true;
			}

		}

		logger.log(Level.CONFIG, Thread.currentThread() + "  mailboxContentExists : " + mailboxContentExists);

		logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfMailboxContentGatheringExists Method End...");

		return mailboxContentExists;
	}


	/**
     * checks if 'public folder content' is being configured(scheduled)
	 * @return 'true', if configured(scheduled)
	 * @throws Exception
	 */
	public static boolean checkIfPublicContentGatheringExists()
			throws Exception {

		// Same test as checkIfMailboxContentGatheringExists, for the Public Folder Content task.
		logger.log(Level.CONFIG, Thread.currentThread()
						+ "  checkIfPublicContentGatheringExists Method Begin...");

		boolean publicFolderContentExists = false;
		Persistence persistence = CommonUtil.getPersistence();
		DataObject tasksDataObject = persistence.get("TaskEngine_Task",
				new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),
						"Public Folder Content", QueryConstants.LIKE));

		Iterator<Row> taskRowIterator = tasksDataObject
				.getRows("TaskEngine_Task");

		if (taskRowIterator.hasNext()) {

			Row taskRow = taskRowIterator.next();
			Long taskID = (Long) taskRow.get("TASK_ID");

			DataObject scheduledTaskDataObject = persistence.get(
					"Scheduled_Task",
					new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			DataObject taskInputDataObject = persistence.get("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "TASK_ID"),
							taskID, QueryConstants.EQUAL));

			if (scheduledTaskDataObject.size("Scheduled_Task") > 0
					&& taskInputDataObject.size("Task_Input") > 0) {

				publicFolderContentExists = true;
			}

		}

		logger.log(Level.CONFIG, Thread.currentThread() + "  publicFolderContentExists : " + publicFolderContentExists);

		logger.log(Level.CONFIG, Thread.currentThread() + "  checkIfPublicContentGatheringExists Method End...");

		return publicFolderContentExists;
	}


	/**
	 * Get the Server Details of an Task Instance
	 *
	 * @param taskInstanceID
	 *            Task Instance ID
	 * @return hashmap containing the server details.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public HashMap getTaskInstanceServerInfo(Long taskInstanceID)
			throws Exception {

		// Returns selected Servers columns for the server gathered by one task instance, found
		// through GatheringServers.INSTANCE_ID. The keys of columnValueTable double as the column
		// list, so adding a key here adds a selected column. With no matching server the defaults
		// are returned: empty strings, false for HAS_PUBLIC_FOLDER and null for ORG_ID.
		Persistence persistence = CommonUtil.getPersistence();

		HashMap columnValueTable = new HashMap();
		columnValueTable.put("SERVER_ID", "");
		columnValueTable.put("SERVER_LEGACY_EXCH_DN", "");
		columnValueTable.put("SERVER_NAME", "");
		columnValueTable.put("SERVER_VERSION", "");
		columnValueTable.put("UPDATED_MSG_LOG_PATH", "");
		columnValueTable.put("UPDATED_IIS_LOG_PATH", "");
		columnValueTable.put("HAS_PUBLIC_FOLDER", false);
		columnValueTable.put("STATUS", "");
		columnValueTable.put("ORG_ID", null);

		SelectQuery sq = new SelectQueryImpl(new Table("Servers"));

		// Each key becomes a selected Servers column.
		Iterator columns = columnValueTable.keySet().iterator();
		while (columns.hasNext()) {
			String column = (String) columns.next();
			Column col = Column.getColumn("Servers", column);
			sq.addSelectColumn(col);
		}

		Criteria criteria1, criteria2;
		criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"),
				Column.getColumn("GatheringServers", "SERVER_ID"),
				QueryConstants.EQUAL);
		criteria2 = new Criteria(Column.getColumn("GatheringServers",
				"INSTANCE_ID"), taskInstanceID, QueryConstants.EQUAL);

		// The join ties Servers to GatheringServers by SERVER_ID; the instance filter is set as
		// the query criteria.
		Join join = new Join("Servers", "GatheringServers", criteria1,
				Join.INNER_JOIN);
		sq.setCriteria(criteria2);
		sq.addJoin(join);

		DataObject serversDataObject = persistence.get(sq);
		Iterator<Row> serversRows = serversDataObject.getRows("Servers");

		// Only the first server row is copied; every key is overwritten with that row's value,
		// nulls included.
		if (serversRows.hasNext()) {

			Row row = serversRows.next();

			columns = columnValueTable.keySet().iterator();
			while (columns.hasNext()) {
				String column = (String) columns.next();
				columnValueTable.put(column, row.get(column));
			}
		}

		return columnValueTable;
	}


    /**
     * get the Gathering Period from/to dates(range) for a schedule
     * @param scheduleID
     * @return arraylist containing the from and to dates of the gathering-period
     * @throws Exception
     */
	public ArrayList<Date> getLogGatheringPeriodInfo(Long scheduleID)
			throws Exception {

		// Returns a two-element list [fromDate, toDate] for the schedule's GatheringPeriod row;
		// both entries are null when the schedule has no such row.
		Persistence persistence = CommonUtil.getPersistence();
		Date fromDate = null;
		Date toDate = null;
		ArrayList<Date> gatheringPeriodList = new ArrayList<Date>();

		DataObject gatheringPeriodDO = persistence.get("GatheringPeriod",
				new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"),
						scheduleID, QueryConstants.EQUAL));

		Iterator<Row> gatheringPeriodRows = gatheringPeriodDO
				.getRows("GatheringPeriod");

		if (gatheringPeriodRows.hasNext()) {

			Row row = gatheringPeriodRows.next();

			String rangeDateType = ((String) row.get("RANGE_DATE_TYPE"));

			// Yesterday: both dates are the previous day, formatted as yyyy-MM-dd in GMT.
			if (rangeDateType.equalsIgnoreCase("Yesterday")) { //Yesterday

				// set yesterday's date
				String DATE_FORMAT = new String("yyyy-MM-dd");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						DATE_FORMAT);
				simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
				Calendar calendar = null;

				// When the server zone is ahead of GMT, the calendar is built in GMT so the day
				// counted is GMT's; otherwise the default-zone calendar is used. Either way the
				// formatter prints the instant in GMT.
				if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) {
					calendar = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+00"));
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				} else {
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				}

				fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
				toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));

			}else if(rangeDateType.equalsIgnoreCase("Customize")) { //Customize

				// Customize returns the stored dates unchanged.
				fromDate = (Date)row.get("FROM_DATE");
				toDate = (Date)row.get("TO_DATE");

			}else { //LastNDays

				// Any other stored value must be the N of Last N Days; text that is not a number
				// throws NumberFormatException.
				Integer lastNDaysRange = Integer.valueOf(rangeDateType);

				// range ends yesterday and spans the last N days
				String DATE_FORMAT = new String("yyyy-MM-dd");
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						DATE_FORMAT);
				simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
				Calendar calendar = null;

				if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0) {
					calendar = Calendar.getInstance(TimeZone
							.getTimeZone("GMT+00"));
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					toDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));
					// Steps back N-1 more days: with N = 7 and today as day D, toDate is D-1 and
					// fromDate is D-7. Math.abs makes a stored -7 act like 7.
					calendar.add(Calendar.DAY_OF_MONTH,-(Math.abs( lastNDaysRange.intValue())-1));
					fromDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));

				} else {
					calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					toDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));
					calendar.add(Calendar.DAY_OF_MONTH, -(Math.abs( lastNDaysRange.intValue())-1));
					fromDate = Date.valueOf(simpleDateFormat.format(calendar
							.getTime()));
				}
			}
		}

		// Both entries are added even when null.
		gatheringPeriodList.add(fromDate);
		gatheringPeriodList.add(toDate);

		return gatheringPeriodList;
	}


    /**
     * checks if a task/schedule is a default essential data gathering for this organization.
     * @param orgID
     * @param scheduleID
     * @param scheduleType
     * @return boolean value
     * @throws Exception
     */
	public static boolean isDefaultEssentialDataGathering(Long orgID, Long scheduleID, String scheduleType) throws Exception{
		// True only when the organization has an OrgScheduleInfo row, its DEFAULT_SCHEDULE_ID
		// equals scheduleID, and scheduleType is Only Once or Run Immediately; any other type
		// returns false even for the default schedule.
		boolean isdefaultGathering = false;
		Persistence persistence = CommonUtil.getPersistence();

		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",
				new Criteria(Column.getColumn("OrgScheduleInfo", "ORG_ID"),
						orgID, QueryConstants.EQUAL));

		if (orgScheduleInfoDO.size("OrgScheduleInfo") > 0) {
			Row row = orgScheduleInfoDO.getFirstRow("OrgScheduleInfo");
			Long defaultScheduleID = (Long)row.get("DEFAULT_SCHEDULE_ID");

			if((scheduleType.equalsIgnoreCase("Only Once") || scheduleType.equalsIgnoreCase("Run Immediately"))
					&& defaultScheduleID != null && defaultScheduleID.equals(scheduleID) ){
				isdefaultGathering = true;
			}
		}
		return isdefaultGathering;
	}


    /**
     * enable all default schedules
     * @throws Exception
     */
	public static void enableDefaultSchedules() throws Exception {
		// Enables every schedule recorded in OrgScheduleInfo through enableSchedule; a failure
		// stops the loop and propagates.
		Persistence persistence = CommonUtil.getPersistence();
		DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",(Criteria)null);
		Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");
		while(rowIterator.hasNext()){
			Row row = rowIterator.next();
			Long defaultScheduleID = (Long)row.get("DEFAULT_SCHEDULE_ID");

			enableSchedule(defaultScheduleID);

		}
	}

}
