/*
 * Reads report-scheduler data through the persistence layer and shapes it for the admin screens.
 * It covers schedule lists with paging, name search and sorting, the counts that go with them, run
 * history per schedule and per audit, and the form elements of a schedule. Most methods build a
 * SelectQuery over Schedule, ReportScheduler, Schedule_Audit and the audit mapping tables, walk
 * the returned DataObject, and make further per-row lookups for task, calendar and status data.
 * Both schedule lists call getEnableDisableScheduleStatus to turn a Scheduled_Task admin status
 * into an enabled or disabled flag, and both skip schedules held in ReportSchedulerExporter's
 * run-now map. Most methods print and swallow exceptions, so callers get an empty or partial
 * result rather than an error.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and one static logger, so callers use the methods directly on the
 * class and no instance state is kept between calls.
 */
public class ReportSchedulerList {

    /**
     * Used at CONFIG level to log schedules removed by the appName list and each finished list,
     * tagged with the calling thread.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * Returns one page of schedules of type reportCatType, each as a Hashtable of display fields.
     * The query's range cuts the page first. Rows are then dropped when a schedule is in the
     * run-now map, has no Scheduled_Task or Calendar row, runs the Cleanup Task or, under a
     * server-based license, falls outside one report category. Because of this, a page can hold
     * fewer than numOfObjects entries. A failure on one schedule skips only that schedule. A
     * failure while building or running the main query returns whatever was collected, usually an
     * empty list.
     */
    public static ArrayList<Hashtable> getSchedulesList(String reportCatType, ArrayList delegatedReports, int fromIndex, int numOfObjects, JSONObject searchText, String sortColumn, String sortOrder) {


        ArrayList<Hashtable> scheduleDetailsList = new ArrayList();

        try {

            Persistence persistence = CommonUtil.getPersistence();

            Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Schedule"));

            List<Column> colsList = new ArrayList();

            colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));
            colsList.add(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            colsList.add(Column.getColumn("Schedule", "DESCRIPTION"));

            selectQuery.addSelectColumns(colsList);

            String[] reporScheColList = {"ORG_ID", "O365_ACCOUNT_ID"};

            selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ReportScheduler", reporScheColList));

            // The inner join keeps only schedules that have a ReportScheduler row, so schedules
            // without one never reach this list.
            Join join = new Join(Table.getTable("Schedule"), Table.getTable("ReportScheduler"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);

            selectQuery.addJoin(join);

            // Matches the report type exactly. The ContentSearch alternative, the name search and
            // the Log360 exclusion are all combined onto this one criteria object before it is set
            // on the query.
            Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), reportCatType, QueryConstants.EQUAL, false);

            if (reportCatType.equalsIgnoreCase("reports")) {
                // content search schedules are listed along with reports
                c = c.or(new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), "ContentSearch", QueryConstants.EQUAL, false));
            }

            if(searchText!=null && searchText.has("SCHEDULE_NAME")){
                // The asterisks wrap the search text so the LIKE matches names that contain it
                // anywhere; for example, "audit" matches "Weekly audit export".
                Criteria c2 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + searchText.getString("SCHEDULE_NAME") + "*", QueryConstants.LIKE);
                c =c.and(c2);
            }
            // Schedules whose description is exactly "Log360 request" are kept out of the list.
            Criteria log360export = new Criteria(Column.getColumn("Schedule", "DESCRIPTION"), "Log360 request", QueryConstants.NOT_EQUAL, false);

            selectQuery.setCriteria(c.and(log360export));


            SortColumn sortColumn1;

            // Only the exact string "DESC" gives descending order. Any other value, including
            // "desc", sorts the names ascending.
            if (sortOrder.equals("DESC")) {

                sortColumn1 = new SortColumn("Schedule", "SCHEDULE_NAME", false);

            } else {
                sortColumn1 = new SortColumn("Schedule", "SCHEDULE_NAME", true);
            }

            selectQuery.addSortColumn(sortColumn1);

            // Paging is applied here in the query, before the per-row filters below run, which is
            // why dropped rows are not refilled from the next page.
            selectQuery.setRange(new Range(fromIndex, numOfObjects));


            DataObject scheduleDataObject = persistence.get(selectQuery);


            Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("Schedule");

            while (scheduleRowIterator.hasNext()) {

                try {

                    Row row = scheduleRowIterator.next();

                    // One extra query per schedule row. A schedule with no Scheduled_Task row is
                    // left out of this list, whereas the appName variant below removes such a
                    // schedule from the scheduler.
                    DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));

                    //check the schedule associated with the scheduletask
                    Iterator<Row> scheduleTaskRows = scheduledTaskDataObject.getRows("Scheduled_Task");

                    if (scheduleTaskRows.hasNext()) {

                        // filter run now process -- not show on admin
                        if (ReportSchedulerExporter.getInstance().runNowMap().containsValue(row.get("SCHEDULE_ID"))) {
                            continue;
                        }
                        // Under a server-based license, the schedule's mapped REPORT_IDs are
                        // collected so that the category of its reports can be checked.
                        if(LicenseUtil.isErpServerBasedLicense()){
                            JSONArray reportIds = new JSONArray();
                            DataObject report1 = persistence.get("ReportSchedulerMapping",new Criteria(Column.getColumn("ReportSchedulerMapping","SCHEDULE_ID"), row.get("SCHEDULE_ID"),QueryConstants.EQUAL));
                            Iterator<Row> iterator = report1.getRows("ReportSchedulerMapping");
                            while (iterator.hasNext()) {
                                Row row1 = iterator.next();
                                Long REPORT_ID = (Long) row1.get("REPORT_ID");
                                reportIds.put(REPORT_ID);
                            }
                            // The category is taken from the first mapped report only; later
                            // REPORT_IDs in the array are not consulted.
                            Map<String, Object> reportCategory = ReportCategoryHandler.getReportCategoryDetails(reportIds.getLong(0));
                            // The schedule stays when the category has no display name or when its
                            // display name is the email traffic category key; any other category
                            // skips it.
                            if(reportCategory.get("DISPLAY_NAME")!=null && !reportCategory.get("DISPLAY_NAME").toString().equalsIgnoreCase("erp.report.common.report_category_name_email_traffic")){
                                continue;
                            }
                        }
                        DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
                        Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");
                        Boolean runImmediatelyFlag = false;
                        if (scheduleInformationRows.hasNext()) {
                            Row tempRow = scheduleInformationRows.next();
                            runImmediatelyFlag = (Boolean) tempRow.get("RUN_IMMEDIATELY_FLAG");
                        }

                        // These keys are what the list screen reads.
                        Hashtable<String, Object> scheduleDetails = new Hashtable();

                        scheduleDetails.put("scheduleID", row.get("SCHEDULE_ID"));
                        scheduleDetails.put("scheduleName", row.get("SCHEDULE_NAME"));
                        // Hashtable rejects null values, so a missing description is stored as an
                        // empty string instead of causing a NullPointerException.
                        scheduleDetails.put("scheduleDescription", row.get("DESCRIPTION") != null ? row.get("DESCRIPTION") : "");
                        scheduleDetails.put("showEditButton", true);
                        scheduleDetails.put("showOnlyEdit", false);

                        // Only the first Scheduled_Task row is used. The hasNext check above
                        // guarantees next() has a row to return.
                        Row scheduleTaskRow = scheduleTaskRows.next();
                        Long taskID = (Long) scheduleTaskRow.get("TASK_ID");
                        DataObject taskDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));
                        Iterator<Row> taskRows = taskDataObject.getRows("TaskEngine_Task");
                        if (taskRows.hasNext()) {
                            Row taskRow = taskRows.next();
                            String taskName = (String) taskRow.get("TASK_NAME");
                            // Cleanup Task schedules are hidden even though they passed every
                            // check above.
                            if(taskName.equalsIgnoreCase("Cleanup Task")){
                                continue;
                            }
                            // Only a ReportScheduling task gets a taskName, translated through the
                            // resource bundle; any other task name leaves the key absent.
                            if (taskName != null && taskName.equalsIgnoreCase("ReportScheduling")) {
                                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                                scheduleDetails.put("taskName", rb.getString("erp.admin.reportScheduling.report_schedule"));
                            }

                        }

                        //put an indicator about the schedule is ready and scheduled
                        DataObject calendarDataObject = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL));
                        Iterator<Row> calendarRows = calendarDataObject.getRows("Calendar");
                        // Only the first Calendar row is read. The calendar row and this same map
                        // are passed to ReportSchedulerView.scheduleTimeDetails before the enable
                        // status is added.
                        if (calendarRows.hasNext()) {
                            Row calendarRow = calendarRows.next();
                            ReportSchedulerView.scheduleTimeDetails(calendarRow, scheduleDetails, persistence);

                            // An admin status of 3 is shown as enabled and 4 as disabled. Any
                            // other value, including -1 for no task row, leaves enableStatus
                            // unset. Each branch runs its own status query.
                            if (getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 3) {
                                scheduleDetails.put("enableStatus", "enabled");
                            } else if (getEnableDisableScheduleStatus((Long) row.get("SCHEDULE_ID")) == 4) {
                                scheduleDetails.put("enableStatus", "disabled");
                            }

                            // Entries are added only here, so a schedule without a Calendar row
                            // never reaches the list.
                            scheduleDetailsList.add(scheduleDetails);
                        }


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the whole list at CONFIG level, so the output grows with the number of schedules.
        logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetailsList : "+scheduleDetailsList);

        return scheduleDetailsList;

    }

    /**
     * Returns the REPORT_IDs of reports whose AUDReportConfig row is not marked deleted and whose
     * category is one of delegatedCategories. On any exception it prints the trace and returns the
     * IDs gathered so far.
     */
    public static ArrayList getDelegatedCustomReports(ArrayList delegatedCategories) {


        ArrayList delegatedCustomReports = new ArrayList();

        try {

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));

            // A null table name with "*" selects every column of all joined tables.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // The joins chain Reports to AUDReportConfig by REPORT_ID, then AUDReportConfig to
            // AUDCategories by CATEGORY_ID. A report without a config or a category row is
            // therefore excluded.
            selectQuery.addJoin(new Join("Reports", "AUDReportConfig", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("AUDReportConfig", "AUDCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));

            // The delegated category IDs are passed as an array to an IN condition.
            Criteria criteria = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN);

            criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));

            selectQuery.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

            Iterator<Row> iterator = dataObject.getRows("Reports");

            while (iterator.hasNext()) {

                Row row = iterator.next();

                delegatedCustomReports.add(row.get("REPORT_ID"));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return delegatedCustomReports;

    }

    /**
     * Returns ADMIN_STATUS from the first Scheduled_Task row of the schedule, or -1 when the
     * schedule has no such row. The list methods treat 3 as enabled and 4 as disabled. Query
     * failures propagate to the caller rather than being swallowed.
     */
    public static int getEnableDisableScheduleStatus(Long scheduleID) throws Exception {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));

        if (scheduledTaskDataObject.size("Scheduled_Task") > 0) {

            Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
            return (Integer) row.get("ADMIN_STATUS");

        }else {
            return -1;
        }

    }

    /**
     * Being static and synchronized, this locks on the class, so concurrent deletions from this
     * JVM run one at a time. The work is delegated to the task engine's Scheduler bean, looked up
     * by the name "Scheduler".
     */
    public static synchronized void deleteSchedule(Long scheduleID) throws Exception {

        Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");

        scheduler.removeSchedule(scheduleID);

    }

    /**
     * Builds the run history of one schedule as a JSON object holding a historyList array, ordered
     * newest first by the audit query. When the schedule has no audit rows, the object is returned
     * empty, without a historyList key. Persistence and bundle errors propagate to the caller.
     */
    public static JSONObject getReportSchedulerUtil(Long scheduleId)throws Exception{

        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        DataObject scheduleHistoryDO = getSuccessScheduledAuditDO(scheduleId);
        JSONObject reportHistory = new JSONObject();
        if (!scheduleHistoryDO.isEmpty()) {
            JSONArray historyList = new JSONArray();
            Iterator it = scheduleHistoryDO.getRows("Schedule_Audit");
            while (it.hasNext()) {
                JSONObject historyMap = new JSONObject();
                Row row = (Row) it.next();
                Long auditId = (Long) row.get("AUDIT_ID");
                String scheduleName = (String) row.get("SCHEDULE_NAME");

                // The formatter prints in the server's default zone, so the timestamp is first
                // shifted by the difference between the user's TIMEZONE setting and that default.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
                String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
                int rawOffset = offtime_zone.getRawOffset();
                TimeZone local_zone = TimeZone.getDefault();
                int localOffset = local_zone.getRawOffset();
                // For example, with the server on UTC (localOffset 0) and a user zone with a raw
                // offset of +5:30 (19800000 ms), a start time of 10:00 UTC is printed as 03:30 PM.
                // Raw offsets are standard-time offsets, so the same shift applies all year.
                String dateValue = sdf.format(new Date(((Timestamp) row.get("SCHEDULE_START_TIME")).getTime() - localOffset + rawOffset));
                historyMap.put("scheduleTime", dateValue);

                Criteria crit = new Criteria(Column.getColumn("ReportSchedulerAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
                // The mapping row comes from the same DataObject, matched by AUDIT_ID. The inner
                // join in getSuccessScheduledAuditDO guarantees a mapping row for each audit
                // listed.
                Row mapRow = scheduleHistoryDO.getRow("ReportSchedulerAuditMapping", crit);
                historyMap.put("scheduleName", scheduleName);
                historyMap.put("fileStoragePath", (String) mapRow.get("DIRECTORY_NAME"));
                historyMap.put("scheduleId",Long.toString(scheduleId));
                historyMap.put("auditId", auditId);
                historyMap.put("status", (String) mapRow.get("STATUS"));

                // This literal message is replaced by its translated bundle text. Any other
                // MESSAGE value is used directly as a resource bundle key.
                if(mapRow.get("MESSAGE").toString().equalsIgnoreCase("No data available to generate report")) {
                    historyMap.put("message", rb.getString("erp.admin.reportScheduling.schedule_run_no_data_available"));
                }else{
                    historyMap.put("message", rb.getString((String) mapRow.get("MESSAGE")));
                }
                historyList.put(historyMap);
            }
            reportHistory.put("historyList",historyList);
        }


        return reportHistory;
    }

    /**
     * Loads every Schedule_Audit row of the schedule together with its ReportSchedulerAuditMapping
     * rows, sorted by start time descending. The inner join drops audits that have no mapping row.
     */
    private static DataObject getSuccessScheduledAuditDO(Long scheduleId) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        SelectQuery scheduleAuditSelectQuery = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
        scheduleAuditSelectQuery.setCriteria(criteria);
        scheduleAuditSelectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
        Join scheduleAuditJoin = new Join("Schedule_Audit", "ReportSchedulerAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
        scheduleAuditSelectQuery.addJoin(scheduleAuditJoin);
        scheduleAuditSelectQuery.addSelectColumn(Column.getColumn("ReportSchedulerAuditMapping", "*"));
        SortColumn auditSort = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), false);
        scheduleAuditSelectQuery.addSortColumn(auditSort);

        DataObject dObj = CommonUtil.getPersistence().get(scheduleAuditSelectQuery);

        return dObj;
    }


    /**
     * Turns the element rows of a schedule form into a list of maps holding priority, type, UI
     * creator, new-row flag and attributes. Every lookup is done within the given DataObject, so
     * the caller must pass one that already holds the ScheduleElement, ScheduleElementAttr and
     * ScheduleSelectElementAttr rows. Errors print a stack trace and return the elements built so
     * far.
     */
    public static List<Map<String, Object>> getScheduleReportFormElements(DataObject dataObject) {


        List<Map<String, Object>> elementList = new ArrayList<>();
        try {
            // A DataObject without ScheduleReportElementMap rows yields an empty list.
            if (dataObject.size("ScheduleReportElementMap") > 0) {
                Iterator<Row> iterator = dataObject.getRows("ScheduleReportElementMap");
                while (iterator.hasNext()) {
                    Map<String, Object> elementMap = new HashMap<>();
                    Row reportElementRow = iterator.next();

                    Long elementId = (Long)reportElementRow.get("SCHEDULE_ELEMENT_ID");
                    elementMap.put("priorityId", (Long)reportElementRow.get("PRIORITY_ID"));
                    Criteria criteria1 = new Criteria(Column.getColumn("ScheduleElement", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
                    // The element definition is looked up in the same DataObject by
                    // SCHEDULE_ELEMENT_ID.
                    Row elementRow = dataObject.getRow("ScheduleElement",criteria1);

                    // Without a matching ScheduleElement row, the entry still goes into the list,
                    // holding only priorityId.
                    if (elementRow != null) {
                        elementMap.put("elementType", (String)elementRow.get("TYPE"));
                        elementMap.put("uiCreator", (String)elementRow.get("UICREATOR"));
                        elementMap.put("newRow", (Boolean)elementRow.get("NEW_ROW"));

                        Criteria criteria2 = new Criteria(Column.getColumn("ScheduleElementAttr", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
                        Properties attributeProps = new Properties();
                        Iterator<Row> iterator2 = dataObject.getRows("ScheduleElementAttr",criteria2);
                        while (iterator2.hasNext()) {
                            Row attributeRow = iterator2.next();
                            // A repeated ATTRNAME overwrites the earlier value, so the last row
                            // read for that name wins.
                            attributeProps.setProperty((String) attributeRow.get("ATTRNAME"),
                                    (String) attributeRow.get("ATTRVALUE"));
                        }

                        Criteria criteria3 = new Criteria(Column.getColumn("ScheduleSelectElementAttr", "SCHEDULE_ELEMENT_ID"), elementId, QueryConstants.EQUAL);
                        List<String> serverValues = new ArrayList<>();
                        List<String> clientValues = new ArrayList<>();

                        Map<Integer, Row> sortedSelectElementMap = new TreeMap<>();

                        Iterator<Row> iterator3 = dataObject.getRows("ScheduleSelectElementAttr",criteria3);
                        while (iterator3.hasNext()) {
                            Row elementRows = iterator3.next();
                            sortedSelectElementMap.put((Integer)elementRows.get("PRIORITY_ID"),elementRows);

                            // The server and client value lists stay parallel by index, in the
                            // order the DataObject returns the select rows.
                            serverValues.add((String)elementRows.get("SERVER_VALUE"));
                            clientValues.add((String)elementRows.get("CLIENT_VALUE"));

                        }

                        if(serverValues.size()>0) {
                            // These lists are stored with put rather than setProperty.
                            // Properties.getProperty returns null for non-String values, so
                            // readers must fetch them with get.
                            attributeProps.put("serverValues", serverValues);
                            attributeProps.put("clientValues", clientValues);
                        }
                        elementMap.put("attributeProps", attributeProps);

                    }
                    elementList.add(elementMap);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return elementList;
    }

    /**
     * Counts history entries with the same joins and search filters as getScheduleHistoryList, so
     * the total matches the pages that method returns. The type filter is fixed to Reports and
     * ContentSearch. Errors print a stack trace and return 0.
     */
    public static Long getScheduleHistoryListCount(String reportCatType, JSONObject searchText){
        Long count= 0L;
        try {

            Persistence persistence = CommonUtil.getPersistence();
            String[] list ={"Reports", "ContentSearch"};
            // Both schedule types are matched with one IN condition over a fixed array.
            Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), list, QueryConstants.IN);
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ReportScheduler"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ReportSchedulerAuditMapping", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
            // The three inner joins require each counted audit to have a ReportScheduler row, a
            // ReportSchedulerAuditMapping row and a Schedule row.
            Join join1 = new Join("ReportScheduler", "Schedule_Audit", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("Schedule_Audit", "ReportSchedulerAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(Table.getTable("Schedule_Audit"), Table.getTable("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);

            if (searchText!=null) {
                if (searchText.has("SCHEDULE_NAME")) {
                    Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + searchText.getString("SCHEDULE_NAME") + "*", QueryConstants.LIKE);
                    c = c.and(c1);
                }
                if (searchText.has("FILE_STORAGE_PATH")) {
                    // The storage path search uses the same contains-style wildcard as the name
                    // search, applied to the directory recorded for each audit.
                    Criteria c1 = new Criteria(Column.getColumn("ReportSchedulerAuditMapping", "DIRECTORY_NAME"), "*" + searchText.getString("FILE_STORAGE_PATH") + "*", QueryConstants.LIKE);
                    c = c.and(c1);
                }
                // The time filters compare against the startTime and endTime strings exactly as
                // supplied, both bounds inclusive; for example, startTime and endTime of the same
                // day cover runs that began within that span.
                if (searchText.has("SCHEDULE_START_TIME")) {
                    JSONObject Time = (JSONObject) searchText.get("SCHEDULE_START_TIME");
                    Criteria c1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), Time.getString("startTime"), QueryConstants.GREATER_EQUAL);
                    c = c.and(c1);
                    Criteria c2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), Time.getString("endTime"), QueryConstants.LESS_EQUAL);
                    c = c.and(c2);
                }
                // The SCHEDULE_END_TIME search key filters on the audit's SCHEDULE_FINISH_TIME
                // column.
                if (searchText.has("SCHEDULE_END_TIME")) {
                    JSONObject Time = (JSONObject) searchText.get("SCHEDULE_END_TIME");
                    Criteria c1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), Time.getString("startTime"), QueryConstants.GREATER_EQUAL);
                    c = c.and(c1);
                    Criteria c2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), Time.getString("endTime"), QueryConstants.LESS_EQUAL);
                    c = c.and(c2);
                }
            }
            selectQuery.setCriteria(c);

            DataObject scheduleDataObject = persistence.get(selectQuery);
            // The count is the number of Schedule_Audit rows in the result.
            count = (long) scheduleDataObject.size("Schedule_Audit");

            // The clamp ensures callers never receive a negative size as a count.
            if (count < 0) {
                count = 0L;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Returns one page of run-history entries as JSON, with dates shifted to the user's zone,
     * owner, storage paths and a success/failure summary per audit. Filtering, joins and search
     * keys match getScheduleHistoryListCount. For each audit it makes two extra queries, one to
     * ReportAuditMapping and one to ReportSchedulerMapping. Errors print a stack trace and return
     * the entries built so far.
     */
    public static JSONArray getScheduleHistoryList(String reportCatType,Integer range, Integer fromIndex, String sortColumn, String sortOrder, JSONObject searchText){



        JSONArray reportHistory = new JSONArray();
        try {

            Persistence persistence = CommonUtil.getPersistence();
            String[] list ={"Reports", "ContentSearch"};
            Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), list, QueryConstants.IN);
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ReportScheduler"));
            // Aliases keep the two SCHEDULE_ID columns, the audit ID and the audit's SCHEDULE_NAME
            // distinct from the same-named Schedule columns in the result.
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "SCHEDULE_ID","ReportScheduler_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_ID","Schedule_Audit_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "AUDIT_ID","schedule_AUDIT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_NAME", "Schedule_Audit_name"));
            selectQuery.addSelectColumn(Column.getColumn("ReportSchedulerAuditMapping", "*"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "DESCRIPTION"));
            Join join1 = new Join("ReportScheduler", "Schedule_Audit", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            Join join2 = new Join("Schedule_Audit", "ReportSchedulerAuditMapping", new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(Table.getTable("Schedule_Audit"), Table.getTable("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);

            if (searchText!=null) {
                if (searchText.has("SCHEDULE_NAME")) {
                    Criteria c1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + searchText.getString("SCHEDULE_NAME") + "*", QueryConstants.LIKE);
                    c = c.and(c1);
                }
                if (searchText.has("FILE_STORAGE_PATH")) {
                    Criteria c1 = new Criteria(Column.getColumn("ReportSchedulerAuditMapping", "DIRECTORY_NAME"), "*" + searchText.getString("FILE_STORAGE_PATH") + "*", QueryConstants.LIKE);
                    c = c.and(c1);
                }
                if (searchText.has("SCHEDULE_START_TIME")) {
                    JSONObject Time = (JSONObject) searchText.get("SCHEDULE_START_TIME");
                    Criteria c1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), Time.getString("startTime"), QueryConstants.GREATER_EQUAL);
                    c = c.and(c1);
                    Criteria c2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_START_TIME"), Time.getString("endTime"), QueryConstants.LESS_EQUAL);
                    c = c.and(c2);
                }
                if (searchText.has("SCHEDULE_END_TIME")) {
                    JSONObject Time = (JSONObject) searchText.get("SCHEDULE_END_TIME");
                    Criteria c1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), Time.getString("startTime"), QueryConstants.GREATER_EQUAL);
                    c = c.and(c1);
                    Criteria c2 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), Time.getString("endTime"), QueryConstants.LESS_EQUAL);
                    c = c.and(c2);
                }
            }
            selectQuery.setCriteria(c);

            // Sort keys sent by the client are mapped onto columns. SCHEDULE_END_TIME becomes
            // Schedule_Audit.SCHEDULE_FINISH_TIME, SCHEDULE_NAME sorts on the Schedule table, and
            // any other name is used as a Schedule_Audit column. For example, ("SCHEDULE_NAME",
            // "DESC") sorts by Schedule.SCHEDULE_NAME descending.
            String sortTable = "Schedule_Audit";
            if(sortColumn.equals("SCHEDULE_END_TIME")){
                sortColumn = "SCHEDULE_FINISH_TIME";
            }
            if(sortColumn.equals("SCHEDULE_NAME")){
                sortTable ="Schedule";
            }
            SortColumn sortColumn1 ;
            // Only the exact string "DESC" sorts descending; any other order string sorts
            // ascending.
            if(sortOrder.equals("DESC")){
                sortColumn1 = new SortColumn(sortTable,sortColumn,false);
            }
            else{
               sortColumn1 = new SortColumn(sortTable,sortColumn,true);
            }
            selectQuery.addSortColumn(sortColumn1);

            // The range limits the page to range rows starting at fromIndex.
            selectQuery.setRange(new Range(fromIndex, range));
            DataObject dataObject = persistence.get(selectQuery);

            Iterator iterator = dataObject.getRows("Schedule_Audit");

            while (iterator.hasNext()) {

                Row auditRow = (Row) iterator.next();
                Long scheduleID = (Long) auditRow.get("SCHEDULE_ID");
                Long auditId = (Long) auditRow.get("AUDIT_ID");
                Criteria crit1 = new Criteria(Column.getColumn("ReportSchedulerAuditMapping", "AUDIT_ID"),auditId,QueryConstants.EQUAL);
                // The mapping and Schedule rows come from the joined DataObject, so no extra query
                // is needed for them.
                Row auditMapRow = dataObject.getRow("ReportSchedulerAuditMapping",crit1);
                Criteria crit2 =  new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                Row scheduleRow = dataObject.getRow("Schedule",crit2);

                Criteria crit3 =  new Criteria(Column.getColumn("ReportAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
                // All per-report results of this audit are loaded so that successes and failures
                // can be counted below.
                DataObject dao = CommonUtil.getPersistence().get("ReportAuditMapping", crit3);

                Criteria crit4 =  new Criteria(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                DataObject dao1 = CommonUtil.getPersistence().get("ReportSchedulerMapping", crit4);
                // The owner is read from the ReportSchedulerMapping row returned by getRow; it
                // stays null when SCHEDULE_OWNER is empty.
                Row schedulerMapRow = dao1.getRow("ReportSchedulerMapping");
                String ScheduleBy = null;
                if (schedulerMapRow.get("SCHEDULE_OWNER")!=null){
                    ScheduleBy = (String) schedulerMapRow.get("SCHEDULE_OWNER");
                }

                String scheduleName = (String)scheduleRow.get("SCHEDULE_NAME");
                String scheduleDescription = (String)scheduleRow.get("DESCRIPTION");
                String auditName = (String)auditRow.get("SCHEDULE_NAME");

                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
                String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
                int rawOffset = offtime_zone.getRawOffset();
                TimeZone local_zone = TimeZone.getDefault();
                int localOffset = local_zone.getRawOffset();
                // Both times use the same zone shift as getReportSchedulerUtil, from the server
                // default zone to the user's TIMEZONE setting.
                String startDateValue = sdf.format(new Date(((Timestamp) auditRow.get("SCHEDULE_START_TIME")).getTime()-localOffset+rawOffset));
                String endDateValue = sdf.format(new Date(((Timestamp) auditRow.get("SCHEDULE_FINISH_TIME")).getTime()-localOffset+rawOffset));
                int success = 0;
                int failure = 0;
                Iterator ite = dao.getRows("ReportAuditMapping");
                while(ite.hasNext()) {
                    Row row2 = (Row)ite.next();
                    String status = (String)row2.get("STATUS");
                    // Only a status equal to "Success", ignoring case, counts as a success; every
                    // other status counts as a failure.
                    if(status.equalsIgnoreCase("Success")){
                        success++;
                    }else{
                        failure++;
                    }
                }
                String status = null;
                // For example, 2 successes and 1 failure give "2 Success, 1 Failure", 3 and 0 give
                // "3 Success", and no report rows give "0 Failure".
                if(success>0  && failure>0) {
                    status = success+" Success, " + failure +" Failure";
                }else if(success>0){
                    status = success+" Success";
                }else{
                    status = failure+" Failure";
                }
                JSONObject obj = new JSONObject();
                obj.put("SCHEDULE_ID",scheduleID);
                obj.put("SCHEDULE_NAME",scheduleName);
                obj.put("SCHEDULE_DESCRIPTION",scheduleDescription);
                obj.put("AUDIT_ID",auditId);
                obj.put("SCHEDULE_START_TIME",startDateValue);
                obj.put("SCHEDULE_END_TIME",endDateValue);
                obj.put("SCHEDULE_OWNER",ScheduleBy);
                obj.put("AUDIT_NAME",auditName);
                String url = (String)auditMapRow.get("DIRECTORY_NAME");
                String filepath=null;
                // filePath is filled only when the stored directory starts with ".."; otherwise it
                // stays null, while FILE_STORAGE_PATH always carries the stored value. The rebuilt
                // path is joined onto server.dir plus the schedule-reports folder, with forward
                // slashes turned into backslashes.
                String storagePath = System.getProperty("server.dir")+ "\\webapps\\erp\\schedule-reports";
                if(url.startsWith("..")) {
                    // drop the relative prefix of the stored path and rebase it on the storage path
                    filepath = url.substring(28);
                    filepath = filepath.replace("/","\\");
                    filepath = storagePath + filepath;
                }
                obj.put("filePath", filepath);
                obj.put("FILE_STORAGE_PATH",auditMapRow.get("DIRECTORY_NAME"));
                obj.put("STATUS", status);

                reportHistory.put(obj);
            }
        }catch (Exception e) {
          e.printStackTrace();
        }
        return reportHistory;

    }

    /**
     * Returns one page of the per-report results of a single audit, sorted by REPORT_ID ascending.
     * Each entry carries the report ID, storage path, status, a translated message and the report
     * name. Errors print a stack trace and return the entries built so far.
     */
    public static JSONArray getScheduleReportHistoryList(String auditId,Integer fromIndex, Integer range){
        JSONArray reportHistory = new JSONArray();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("REPORTAUDITMAPPING"));
            selectQuery.addSelectColumn(Column.getColumn("Reports", "REPORT_ID","REPORTS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Reports", "TITLE"));
            selectQuery.addSelectColumn(Column.getColumn("REPORTAUDITMAPPING", "*"));
            // The left join keeps mapping rows even when no Reports row matches their REPORT_ID.
            Join join1 = new Join(Table.getTable("REPORTAUDITMAPPING"), Table.getTable("Reports"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(join1);

            Criteria c = new Criteria(Column.getColumn("REPORTAUDITMAPPING", "AUDIT_ID"), auditId, QueryConstants.EQUAL);

            selectQuery.setCriteria(c);

            SortColumn sortColumn = new SortColumn("REPORTAUDITMAPPING" ,"REPORT_ID",true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setRange(new Range(fromIndex, range));
            DataObject dataObject = persistence.get(selectQuery);

            Iterator iterator = dataObject.getRows("REPORTAUDITMAPPING");

            while (iterator.hasNext()) {
                JSONObject obj = new JSONObject();
                Row mappingRow = (Row) iterator.next();
                Long reportId = (Long)mappingRow.get("REPORT_ID");
                String fileStoragePath = (String)mappingRow.get("DIRECTORY_NAME");
                String Status = (String)mappingRow.get("STATUS");
                obj.put("reportId",reportId);
                obj.put("fileStoragePath",fileStoragePath);
                obj.put("Status",Status);
                // This literal message is replaced by its translated text. Any other MESSAGE is
                // used directly as a resource bundle key.
                if(mappingRow.get("MESSAGE").toString().equalsIgnoreCase("No data available to generate report")){
                    obj.put("message",rb.getString("erp.admin.reportScheduling.schedule_run_no_data_available"));
                }else {
                    obj.put("message", rb.getString((String) mappingRow.get("MESSAGE")));
                }
                Criteria crit1 = new Criteria(Column.getColumn("Reports", "REPORT_ID"),reportId,QueryConstants.EQUAL);
                Row reports = dataObject.getRow("Reports",crit1);
                // The Reports row's TITLE and the bundle are passed to ScheduledDetails.getString
                // to produce the report name shown.
                String name = ScheduledDetails.getString(rb,(String)reports.get("TITLE"));
                obj.put("ReportName",name);

                reportHistory.put(obj);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return reportHistory;
    }

    /**
     * Counts the ReportAuditMapping rows of one audit, giving the total for the pages of
     * getScheduleReportHistoryList. Errors print a stack trace and return 0.
     */
    public static Long getScheduleReportHistoryListCount(String auditId){
        Long count= 0L;
        try {
            Criteria c = new Criteria(Column.getColumn("REPORTAUDITMAPPING", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("REPORTAUDITMAPPING", c);
            count = (long) dataObject.size("REPORTAUDITMAPPING");
            // The clamp ensures callers never receive a negative size as a count.
            if (count < 0) {
                count = 0L;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts schedules of type Reports or ContentSearch that have a Scheduled_Task row, excluding
     * "Log360 request" descriptions and honouring the name search. Run-now, Cleanup Task,
     * license-filtered and calendar-less schedules, which getSchedulesList drops after paging, are
     * still counted here. Errors print a stack trace and return 0.
     */
    public static long getSchedulesListCount(JSONObject searchText) {


        Long count= 0L;
        try {

            Persistence persistence = CommonUtil.getPersistence();

            String[] list ={"Reports", "ContentSearch"};
            Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), list, QueryConstants.IN);
            Criteria c1 = new Criteria(Column.getColumn("Schedule", "DESCRIPTION"), "Log360 request", QueryConstants.NOT_EQUAL);

            c = c.and(c1);
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ReportScheduler"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Schedule", "*"));
            Join join1 = new Join(Table.getTable("ReportScheduler"), Table.getTable("Schedule"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);

            // The inner join to Scheduled_Task excludes schedules that have no task row, the same
            // condition getSchedulesList checks per row.
            Join join2 = new Join(Table.getTable("Schedule"), Table.getTable("Scheduled_Task"), new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);

            if(searchText!=null && searchText.has("SCHEDULE_NAME")){
                Criteria c2 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "*" + searchText.getString("SCHEDULE_NAME") + "*", QueryConstants.LIKE);
                c =c.and(c2);
            }
            selectQuery.setCriteria(c);

            DataObject scheduleDataObject = persistence.get(selectQuery);

            // The count is the number of ReportScheduler rows in the result.
            count = (long) scheduleDataObject.size("ReportScheduler");

            if (count < 0) {
                count = 0L;
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }

	/**
	 * Lists every schedule of report type appName, newest SCHEDULE_ID first, without paging, name
	 * search, Log360 exclusion or license filtering. It has a side effect: a schedule with no
	 * Scheduled_Task row is removed from the scheduler. A failure on one schedule skips only that
	 * schedule.
	 */
	public static ArrayList<Hashtable> getSchedulesList(String appName) {

		ArrayList<Hashtable> allSchedulesList = new ArrayList<>();

		try {
			Persistence persist = CommonUtil.getPersistence();

			Scheduler schedulerAPI = (Scheduler) BeanUtil.lookup("Scheduler");

			SelectQuery selectQuery = new SelectQueryImpl(new Table("Schedule"));

			ArrayList<Column> colsList = new ArrayList<>();

			colsList.add(Column.getColumn("Schedule", "SCHEDULE_ID"));

			colsList.add(Column.getColumn("Schedule", "SCHEDULE_NAME"));
			colsList.add(Column.getColumn("Schedule", "DESCRIPTION"));

			selectQuery.addSelectColumns(colsList);

			String[] ctlCols = { "SCHEDULE_ID", "ORG_ID", "O365_ACCOUNT_ID" };

			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ReportScheduler", ctlCols));

			Join schedulerJoin = new Join(Table.getTable("Schedule"), Table.getTable("ReportScheduler"),
					new String[] { "SCHEDULE_ID" }, new String[] { "SCHEDULE_ID" }, Join.INNER_JOIN);

			selectQuery.addJoin(schedulerJoin);

			Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), appName, QueryConstants.EQUAL,
					false);

			selectQuery.setCriteria(c);

			// Descending SCHEDULE_ID order puts the most recently created schedules first,
			// assuming IDs grow over time.
			SortColumn sc = new SortColumn("Schedule", "SCHEDULE_ID", false);
			selectQuery.addSortColumn(sc);

			DataObject dobj = persist.get(selectQuery);

			Iterator itr = dobj.getRows("Schedule");
			while (itr.hasNext()) {
				try {
					Row scheduleRow = (Row) itr.next();

					DataObject scheduledTaskDO = persist.get("Scheduled_Task",
							new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),
									QueryConstants.EQUAL));

					Iterator scheduledTaskItr = scheduledTaskDO.getRows("Scheduled_Task");
					// A schedule without any Scheduled_Task row is deleted through the Scheduler
					// API and logged, then skipped.
					if (!scheduledTaskItr.hasNext()) {
						schedulerAPI.removeSchedule((Long) scheduleRow.get("SCHEDULE_ID"));
						logger.log(Level.CONFIG,
								Thread.currentThread() + " Removing The Schedule As It Is No Longer Running. Schedule ID : "
										+ scheduleRow.get("SCHEDULE_ID"));
						continue;
					}
					// schedules currently triggered through "run now" are left out
					if (!ReportSchedulerExporter.getInstance().runNowMap().containsValue(scheduleRow.get("SCHEDULE_ID"))) {
						DataObject scheduleInfoDO = persist.get("ScheduleInfo",
								new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),
										QueryConstants.EQUAL));

						Iterator scheduleInfoItr = scheduleInfoDO.getRows("ScheduleInfo");
						Boolean runImmediatelyFlag = false;
						if (scheduleInfoItr.hasNext()) {
							Row row = (Row) scheduleInfoItr.next();
							runImmediatelyFlag = (Boolean) row.get("RUN_IMMEDIATELY_FLAG");
						}

						Hashtable scheduleDetailsHash = new Hashtable();
						scheduleDetailsHash.put("scheduleID", scheduleRow.get("SCHEDULE_ID"));
						scheduleDetailsHash.put("scheduleName", scheduleRow.get("SCHEDULE_NAME"));
						scheduleDetailsHash.put("scheduleDescription", scheduleRow.get("DESCRIPTION") != null ? scheduleRow.get("DESCRIPTION") : "");
						scheduleDetailsHash.put("showEditButton", true);
						scheduleDetailsHash.put("showOnlyEdit", false);

						{

							// Only the first Scheduled_Task row is used. The hasNext check above
							// guarantees next() has a row to return.
							Row scheduledTaskRow = (Row) scheduledTaskItr.next();
							Long task_id = (Long) scheduledTaskRow.get("TASK_ID");

							DataObject taskDO = persist.get("TaskEngine_Task",
									new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), task_id,
											QueryConstants.EQUAL));

							Iterator taskItr = taskDO.getRows("TaskEngine_Task");
							if (taskItr.hasNext()) {
								Row taskRow = (Row) taskItr.next();
								String TaskName = (String) taskRow.get("TASK_NAME");
								// The continue jumps to the next schedule row, so Cleanup Task
								// schedules are never added. A null task name is checked before
								// comparing here.
								if (TaskName != null && TaskName.equalsIgnoreCase("Cleanup Task")) {
									continue;
								} else if (TaskName != null && TaskName.equalsIgnoreCase("ReportScheduling")) {
									ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
									scheduleDetailsHash.put("taskName", rb.getString("erp.admin.reportScheduling.report_schedule"));
								}
							}

							DataObject calendarDO = persist.get("Calendar",
									new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleRow.get("SCHEDULE_ID"),
											QueryConstants.EQUAL));
							Iterator calendarItr = calendarDO.getRows("Calendar");
							// Only schedules with a Calendar row are added, after their timing
							// details and enable status are filled in.
							if (calendarItr.hasNext()) {
								Row calendarRow = (Row) calendarItr.next();
								ReportSchedulerView.scheduleTimeDetails(calendarRow, scheduleDetailsHash, persist);

								// An admin status of 3 is shown as enabled and 4 as disabled; any
								// other value leaves enableStatus unset.
								if (getEnableDisableScheduleStatus((Long) scheduleRow.get("SCHEDULE_ID")) == 3) {
									scheduleDetailsHash.put("enableStatus", "enabled");
								} else if (getEnableDisableScheduleStatus((Long) scheduleRow.get("SCHEDULE_ID")) == 4) {
									scheduleDetailsHash.put("enableStatus", "disabled");
								}

								
								allSchedulesList.add(scheduleDetailsHash);

							}

						}
					}
				}catch(Exception ex) {
					// Printing and continuing lets one bad schedule drop out without ending the
					// whole listing.
					ex.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetailsList : " + allSchedulesList);
		return allSchedulesList;
	}
}
