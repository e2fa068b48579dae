/*
 * Generates reports and serves report metadata and results to the UI. executeReport checks the
 * account credential and expands the requested report into itself plus its dependent reports. For
 * each one it inserts a "Started" row in O365ReportGenerationDetails and queues the props on one
 * shared ReportsThreadPool, which it starts when new and replaces once terminated. The other
 * static methods read and write generation rows and result tables, prune result rows of older
 * generations, and page selectable columns and license services as JSON. They also store per-user
 * column choices and read running state from AbstractListener.reportsRunning.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.ReportsThreadPool;
import com.calvodex.o365.server.reports.listener.AbstractListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers use only the static methods shown. The class object is the lock that guards checking and
 * replacing the shared pool.
 */
public class ReportHandler extends Thread {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static ReportHandler instance;
    /**
     * Shared worker that consumes queued report props. executeReport may swap in a new instance
     * once the old one terminates, so callers read this field each time rather than keeping a
     * reference.
     */
    private static ReportsThreadPool reportsThreadPool;
    /**
     * Table of per-run generation rows. It is keyed by REPORT_GENERATION_ID and carries USER_ID,
     * REPORT_ID, O365_ACCOUNT_ID, GENERATION_TIME, STATUS and the graph flags.
     */
    public static final String REPORT_GEN_TABLE = "O365ReportGenerationDetails";

    static {
        // Runs once at class load, so the first pool sits in state NEW until the first
        // executeReport call queues work and starts it.
        logger.log(Level.INFO,"init thread pool");
        instance = new ReportHandler();
        reportsThreadPool = new ReportsThreadPool();
    }

    public static void executeReport(JSONObject props) {
        try {
            // REPORT_ID, O365_ACCOUNT_ID and USER_ID are cast straight to Long. A value stored as
            // Integer throws ClassCastException, which the outer catch prints, and nothing is
            // queued.
            Long reportId = (Long) props.get("REPORT_ID");
            logger.log(Level.FINE, "Report handler called.. Report ID:" + reportId);

            Long accountId = (Long) props.get("O365_ACCOUNT_ID");
            Long loginId = (Long) props.get("USER_ID");

            // When no credential is found, the method logs and returns before any generation row
            // is written or any report is queued.
            O365CredentialProvider.O365Credential credentials =
                    Office365Handler.getCredential(accountId, loginId);
            ArrayList reportIds = null;
            // Defaults IS_GRAPH to false so that the getBoolean call after queuing cannot throw.
            // It also makes addReportGenerationDetails record a definite value.
            if(!props.has("IS_GRAPH")) {
                props.put("IS_GRAPH", false);
            }
            if(credentials != null) {
                // The list always holds the requested id first, followed by its direct dependents.
                reportIds = getMultiReportMap(reportId);
            } else {
                logger.log(Level.INFO, "Invalid Credentials");
                return;
            }
            // Each pass inserts a new "Started" generation row and queues props under the new
            // GENERATION_ID. The first pass uses the caller's props; each dependent report gets a
            // copy with its own REPORT_ID, so the caller's props keep the requested report.
            for (int i = 0; i < reportIds.size(); i++) {
                    Long passReportId = (Long) reportIds.get(i);
                    // From the second pass on, the copy is taken from props after pass one has
                    // already added CREDENTIALS, GENERATION_ID and CLASS_NAME. Those keys are
                    // copied too, but the puts below overwrite them for the dependent report.
                    JSONObject passProps = i == 0 ? props : new JSONObject(props, JSONObject.getNames(props));
                    passProps.put("REPORT_ID", passReportId);
                    Long generationId = addReportGenerationDetails(passProps);
                    // If this lookup fails it returns null, and the resulting exception ends the
                    // whole loop. Rows inserted for earlier passes stay in the table.
                    DataObject dataObject = getReportDetails(passReportId);
                    Row reportRow = dataObject.getFirstRow("O365Reports");
                    String listenerClass = (String) reportRow.get("CLASS_NAME");
                    String reportName = (String) reportRow.get("REPORT_NAME");

                    passProps.put("CREDENTIALS", credentials);
                    passProps.put("GENERATION_ID", generationId);
                    passProps.put("CLASS_NAME", listenerClass);
                    logger.log(Level.INFO, "Executing report-" + reportName + "Report ID:" + passReportId);
                    // Checking the state and acting on it happen under one lock. Without it, two
                    // callers could both start the same NEW thread, and Thread.start throws
                    // IllegalThreadStateException on the second call. They could also both replace
                    // a terminated pool, losing one queue.
                    synchronized (ReportHandler.class) {
                    // The item is queued before start so the thread finds work on its first run.
                    if(reportsThreadPool.getState() == Thread.State.NEW) {
                        reportsThreadPool.addReportToQueue(passProps);
                        logger.log(Level.FINE,"Added to queue");
                        reportsThreadPool.start();
                    } else if(reportsThreadPool.getState() == Thread.State.RUNNABLE
                            || reportsThreadPool.getState() == Thread.State.BLOCKED
                            || reportsThreadPool.getState() == Thread.State.WAITING
                            || reportsThreadPool.getState() == Thread.State.TIMED_WAITING) {
                        logger.log(Level.FINE,"Already running ,. added to queue");
                        reportsThreadPool.addReportToQueue(passProps);
                    } else if( reportsThreadPool.getState() == Thread.State.TERMINATED) {
                        logger.log(Level.FINE,"thread terminated creating new thread");
                        reportsThreadPool = new ReportsThreadPool();
                        reportsThreadPool.addReportToQueue(passProps);
                        reportsThreadPool.start();
                    } 
                    }
                    // Marks the report as running only after it is queued. isReportGenerated and
                    // getReportJob poll the map this fills.
                    AbstractListener.setRunningReports(loginId, accountId, passReportId, passProps.getBoolean("IS_GRAPH"));
                  }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

/**
 * Acts on whichever pool instance is current. An item queued on a pool that has since been
 * replaced is not reached through this call.
 */
public static void stopReport(Long reportId, Long accountId) {
    try {
        reportsThreadPool.removeReportFromQueue(reportId, accountId);
    } catch (Exception e) {
        e.printStackTrace();
    }
}

    /**
     * Blocks the calling thread, polling once a second, until the key "<reportId>_REPORT" leaves
     * the user's account entry in reportsRunning. For reportId 42 the key is "42_REPORT". It never
     * returns false, and getJSONObject throws when the user or account entry is missing.
     */
    public static boolean isReportGenerated(JSONObject reportDetails) throws Exception {
        Long userId = reportDetails.getLong("USER_ID");
        Long accountId = reportDetails.getLong("O365_ACCOUNT_ID");
        Long reportId = reportDetails.getLong("REPORT_ID");
        JSONObject generationStatus = 
            AbstractListener.reportsRunning.getJSONObject(userId.toString()).getJSONObject(accountId.toString());

        while(generationStatus.has(reportId.toString() + "_REPORT")) {
            Thread.sleep(1000);
            // Reads the nested objects again on each pass instead of keeping the first reference,
            // so a user or account entry that has been replaced in the map is still seen.
            generationStatus = AbstractListener.reportsRunning.getJSONObject(userId.toString()).getJSONObject(accountId.toString());
        }
        return true;
    }

    /**
     * Returns the requested id followed by every DEPENDENT_REPORT_ID whose PRIMARY_REPORT_ID
     * matches it. Only one level is followed: dependents of dependents are not added. On a query
     * error the list holds just the requested id.
     */
    private static ArrayList  getMultiReportMap(Long reportId)
    {
        ArrayList reportIds =new ArrayList();
        reportIds.add(reportId);
        Criteria crit = new Criteria(Column.getColumn("O365DependentReports", "PRIMARY_REPORT_ID"), reportId, QueryConstants.EQUAL);
        try
        {
            DataObject obj = CommonUtil.getPersistence().get("O365DependentReports", crit);

            if(!obj.isEmpty())
            {
                Iterator iterator = obj.getRows("O365DependentReports");
                while (iterator.hasNext()) {
                    Row r  = (Row) iterator.next();
                    // Going through Number accepts the column value whether the row holds an
                    // Integer or a Long.
                    Long repId  = ((Number) r.get("DEPENDENT_REPORT_ID")).longValue();
                    reportIds.add(repId);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return reportIds;

    }

    /**
     * Inserts one generation row with STATUS "Started" and the current time in milliseconds. It
     * returns REPORT_GENERATION_ID, read back from the same Row after the add. Any failure is
     * printed and the method returns null.
     */
    public static Long addReportGenerationDetails(JSONObject reportProps) {
        Long ret=null;
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row r = new Row(REPORT_GEN_TABLE);
            r.set("USER_ID", reportProps.get("USER_ID"));
            r.set("REPORT_ID", reportProps.get("REPORT_ID"));
            r.set("GENERATION_TIME", new Long(System.currentTimeMillis()));
            r.set("STATUS", "Started");
            r.set("IS_GRAPH", reportProps.has("IS_GRAPH") ? reportProps.getBoolean("IS_GRAPH"): false);
            if(reportProps.has("IS_GRAPH") && reportProps.getBoolean("IS_GRAPH")) {
                // GRAPH_ID is needed only for graph runs. getLong throws when it is absent, so a
                // graph run without GRAPH_ID inserts nothing and returns null.
                r.set("GRAPH_ID", reportProps.getLong("GRAPH_ID"));
            }
            r.set("O365_ACCOUNT_ID", reportProps.get("O365_ACCOUNT_ID"));
            dataObj.addRow(r);
            CommonUtil.getPersistence().add(dataObj);
            ret= (Long) r.get("REPORT_GENERATION_ID");
        }catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the O365Reports rows for this id, which may be empty for an unknown id, or null when
     * the lookup throws.
     */
    public static DataObject  getReportDetails(Long reportId){

        DataObject dataObj=null;

        try{
            Column col = Column.getColumn("O365Reports","REPORT_ID");
            Criteria criteria = new Criteria(col,reportId,QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("O365Reports",criteria);

        } catch (Exception e) {
            e.printStackTrace();;
        }
        return dataObj;

    }

    /**
     * Looks up the report by exact REPORT_NAME and takes the first matching row. It returns null
     * when the lookup or the row access throws.
     */
    public static Long getReportId(String reportName){
        DataObject dataObj=null;
        Long  reportId =null;
        try{
            Column col = Column.getColumn("O365Reports","REPORT_NAME");
            Criteria criteria = new Criteria(col,reportName,QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("O365Reports",criteria);
            Row reportRow = dataObj.getFirstRow("O365Reports");
            reportId = (Long) reportRow.get("REPORT_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reportId;
    }

    /**
     * Builds one result row per guid, holding the generation id, the guid under the caller's key
     * column and the object type. All rows are written in a single update through the lite
     * persistence.
     */
    public static void addReportResultList(Long generationId, String resultTableName, Collection<String> guids, String tableKey, String objectType){
        try {
            DataObject dataObject = new WritableDataObject();
            for (String guid : guids) {
                Row row = new Row(resultTableName);
                row.set("REPORT_GENERATION_ID", generationId);
                row.set(tableKey, guid);
                row.set("OBJECT_TYPE",objectType);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistenceLite().update(dataObject);
            logger.log(Level.FINE," Updating total count of :" + guids.size());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adds only the guids not yet stored for this generation, so repeated calls with overlapping
     * sets do not create duplicate rows. For example, with stored {a} and guids {a, b}, only b is
     * added. Unlike addReportResultList, the new rows get no OBJECT_TYPE.
     */
    public static void checkAndAddReportResultList(Long generationId, String resultTableName, String tableKey, HashSet<String> guids) {
        try {
            String[] objectIds = guids.toArray(new String[guids.size()]);
            Criteria crit = new Criteria(Column.getColumn(resultTableName, tableKey), objectIds, QueryConstants.IN);
            Criteria c = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId,
                    QueryConstants.EQUAL);
            c = c.and(crit);


            // Fetches in one query just the existing rows of this generation whose key is among
            // the guids. The per-guid check below then runs in memory against this DataObject.
            DataObject dataObject = CommonUtil.getPersistence().get(resultTableName,c);
            for (String guid : guids) {
                    Row r = dataObject.getRow(resultTableName, new Criteria(Column.getColumn(resultTableName, tableKey),
                        guid, QueryConstants.EQUAL));
                    if(r==null){
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set(tableKey, guid);
                    dataObject.addRow(row);
                    }
            }
                    // A single update writes every newly added row. Rows that were only fetched
                    // are left unchanged.
                    CommonUtil.getPersistenceLite().update(dataObject);
        }catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, " Error while updating the SID Report Result : " + e.getMessage());
        }
    }

    /**
     * Returns the generation row for the id, or null when the lookup throws.
     */
    public static Row getGeneratedReportDetails(Long generationId){
        DataObject dataObj = null;
        Row desc=null;
        try{
            Column col = Column.getColumn("O365ReportGenerationDetails","REPORT_GENERATION_ID");
            Criteria criteria = new Criteria(col,generationId,QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails",criteria);
            desc = dataObj.getRow("O365ReportGenerationDetails");
        } catch (Exception e) {
            e.printStackTrace();;
        }
        return desc;
    }

    public static Boolean isDataAvailable(Long reportId, Long userId, Long accountId){
        // Uses the newest generation for the report, user and account. That generation need not
        // have finished.
        return isDataAvailable(getGenerationId(reportId, userId, accountId));
    }

    /**
     * True as soon as at least one O365ObjectReportResult row belongs to the generation. False
     * when there are none or the query fails.
     */
    public static Boolean isDataAvailable(Long generationId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"),
                    generationId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365ObjectReportResult", crit);
            if (!dObj.isEmpty()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Returns the highest REPORT_GENERATION_ID for the account, report and user, whatever its
     * STATUS. For ids 10, 14 and 12 it returns 14. It returns null when there are none or on
     * error.
     */
    public static Long getGenerationId(Long reportId, Long userId, Long accountId) {
        Long generationId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"),
                    accountId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_ID"), reportId,
                    QueryConstants.EQUAL));
            crit = crit.and(
                    new Criteria(Column.getColumn("O365ReportGenerationDetails", "USER_ID"), userId, QueryConstants.EQUAL));
            // All matching rows are loaded, then sorted descending in memory, so getRow below
            // picks the highest id.
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportGenerationDetails", crit);
            SortColumn sort = new SortColumn(
                    Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), false);
            dObj.sortRows("O365ReportGenerationDetails", new SortColumn[] { sort });
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow("O365ReportGenerationDetails");
                generationId = (Long) row.get("REPORT_GENERATION_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return generationId;
    }



    /**
     * Queues every report in the fixed list for every account, running as the default admin user.
     * With 3 accounts and these 10 names that is 30 executeReport calls, each of which can add
     * dependent reports.
     */
    public static void syncOffice365Accounts() throws Exception{
        JSONArray accounts = Office365Handler.getAccounts();
        Long adminUserId = RoleHandler.getDefaultAdminUserId();
        String[] reportNames = new String[]{"O365_MAILBOXES","LICENSE_DETAILS","MOBILE_DEVICES", "ALL_USERS","ALL_GROUPS","DISTRIBUTION_LIST_LAST_ACTIVITY","EXCHANGE_USERS",
                                            "DISTRIBUTION_MAIL_STATISTICS", "DISTRIBUTION_GROUP", "O365_GROUPS" };
        for (int i = 0; i < accounts.length(); i++) {
            Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
            for (int j = 0; j < reportNames.length; j++) {
                JSONObject reportProps= new JSONObject();
                reportProps.put("O365_ACCOUNT_ID",accountId);
                reportProps.put("USER_ID",adminUserId);
                reportProps.put("IS_GRAPH",false);
                // An unknown name gives a null id. executeReport's own catch absorbs the failure
                // that follows, and the loop moves on.
                reportProps.put("REPORT_ID",getReportId(reportNames[j]));
                logger.log(Level.FINE, "Sync Report Props: {0}", reportProps);
                ReportHandler.executeReport(reportProps);
            }
        }
    }

    /**
     * Reads the report's graph model before anything is removed, then removes the report from the
     * schedule. After that it deletes the graph model row, if there is one, and finally the
     * O365Reports row.
     */
    public static void deleteReport(Long reportId) throws Exception{
        Criteria c = null;
        JSONObject graphModelForReport = ReportsActionHandler.getGraphModelForReport(reportId);
        ScheduleReportsHandler.deleteReportFromSchedule(reportId);
        if(graphModelForReport.has("model_id")) { 
            Long graphModelId = graphModelForReport.getLong("model_id");
            // Loads the whole O365GraphModels table, deletes the matching rows in memory, and
            // persists the change with update. The report table below is handled the same way.
            DataObject graphObj = CommonUtil.getPersistence().get("O365GraphModels", (Criteria)null);
            c = new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"),graphModelId, QueryConstants.EQUAL);
            graphObj.deleteRows("O365GraphModels", c);
            CommonUtil.getPersistence().update(graphObj);
        }
        DataObject repObj = CommonUtil.getPersistence().get("O365Reports", (Criteria)null);
        c = new Criteria(Column.getColumn("O365Reports", "REPORT_ID"),reportId, QueryConstants.EQUAL);
        repObj.deleteRows("O365Reports", c);
        CommonUtil.getPersistence().update(repObj);
    }

    /**
     * Counts the rows a query would return by running SELECT COUNT(*) over it, wrapped as a
     * derived table named COUNT_TABLE. It returns 0 when anything fails. The caller's query is
     * cloned, so it is left unchanged.
     */
    public static int getQueryResultCount(SelectQuery query) {
        int count = 0;
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery derivedQuery =  (SelectQuery) query.clone();
            // Sort columns do not change a count, so they are removed from the clone. The loop
            // walks from the last index so each removal leaves the positions still to visit in
            // place.
            for(int k=derivedQuery.getSortColumns().size()-1;k>=0;k--) {
                derivedQuery.removeSortColumn((SortColumn) derivedQuery.getSortColumns().get(k));
            }
            DerivedTable derivedTable = new DerivedTable("COUNT_TABLE",derivedQuery);
            SelectQuery sq = new SelectQueryImpl(derivedTable);
            Column countColumn = new Column(null,"*");
            countColumn.setColumnAlias("COUNT_COLUMN");
            sq.addSelectColumn(countColumn.count());
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
                // The count is read as an Integer from the first column of the single aggregate
                // row.
                count = (Integer) dataSet.getValue(1);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return count;
    }

    /**
     * For each report, user and account group, finds the latest GENERATION_TIME among rows with
     * STATUS "SUCCESS". It then deletes O365ObjectReportResult rows of that group's generations
     * with an earlier time, whatever their status. With times 100 (SUCCESS), 200 (Failed) and 300
     * (SUCCESS), results of 100 and 200 are removed. The generation rows themselves are kept.
     */
    public static void cleanObjectReportResults() {

        DataSet dataSet = null;
        Connection connection = null;
        try {
            String[] columnList = new String[] { "REPORT_ID", "USER_ID", "O365_ACCOUNT_ID" };

            SelectQuery query = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));

            Column col = new Column(REPORT_GEN_TABLE, "GENERATION_TIME").maximum();
            col.setColumnAlias("MAX_VAL");
            query.addSelectColumn(col);
            query.addSelectColumns(DBUtil.getSelectColumnList(REPORT_GEN_TABLE, columnList));
            query.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"));
            query.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE, "USER_ID"));
            query.addGroupByColumn(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"));
            query.setCriteria(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "STATUS"), "SUCCESS",
                    QueryConstants.EQUAL));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            // Testing next before the do-while means an empty grouping issues no deletes.
            // Otherwise one delete runs per group.
            if (dataSet.next()) {
                do {
                    Criteria c = new Criteria(Column.getColumn(REPORT_GEN_TABLE, "USER_ID"), dataSet.getValue("USER_ID"),
                            QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "REPORT_ID"), dataSet.getValue("REPORT_ID"),
                            QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "O365_ACCOUNT_ID"),
                            dataSet.getValue("O365_ACCOUNT_ID"), QueryConstants.EQUAL));
                    c = c.and(new Criteria(Column.getColumn(REPORT_GEN_TABLE, "GENERATION_TIME"),
                            dataSet.getValue("MAX_VAL"), QueryConstants.LESS_THAN));
                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable(REPORT_GEN_TABLE));
                    subQuery.setCriteria(c);
                    subQuery.addSelectColumn(Column.getColumn(REPORT_GEN_TABLE, "REPORT_GENERATION_ID"));
                    // The generation ids come from a subquery, so each group's delete runs as a
                    // single statement without first loading the ids.
                    DerivedColumn dc = new DerivedColumn("REPORT_GENERATION_ID", subQuery);
                    DeleteQuery deleteQuery = new DeleteQueryImpl("O365ObjectReportResult");
                    deleteQuery.setCriteria(
                            new Criteria(Column.getColumn("O365ObjectReportResult", "REPORT_GENERATION_ID"), dc,
                                    QueryConstants.IN));
                    CommonUtil.getPersistence().delete(deleteQuery);
                } while (dataSet.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Returns one page of the selectable columns defined for the report's base table, as JSON
     * holding COLUMNS, or eSTATUS when there are none, plus MODAL_NAVIGATION. The navigation input
     * supplies RECORDS_PER_PAGE, PAGE_NAVIGATION, SORT_TYPE, an optional SEARCH_QUERY and an
     * optional TOTAL_COUNT. It returns null when an exception is thrown before the model is built.
     */
    public static String getSelectUIAttributes(Long reportId, String navDetails) throws Exception{
        JSONObject dataModel= null;
        JSONArray cols = null;
        DataSet dataSet=null;
        Connection connection = null;
        try {

            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject navigation= new JSONObject(navDetails);

            int totalCount=0;
            Boolean nototalcount = true;
            int recPerPage = 25;
            int pageNav = 1;
            int startCount=0,endCount=0;

            Criteria c = new Criteria(Column.getColumn("O365Reports","REPORT_ID"),reportId,QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365Reports",c);

            String tableName ="O365ReportColumnDetails";
            String DefaulttableName = dObj.getFirstRow("O365Reports").get("BASE_TABLE_NAME").toString();

            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, QueryConstants.EQUAL);
            // Column definitions are restricted to the report's BASE_TABLE_NAME and to rows marked
            // IS_SELECTABLE.
            crit = crit.and(new Criteria(Column.getColumn(tableName,"RESULT_TABLE_NAME"), DefaulttableName, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(tableName,"IS_SELECTABLE"), true, QueryConstants.EQUAL));

            recPerPage = navigation.has("RECORDS_PER_PAGE")?Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")):25;
            pageNav = navigation.has("PAGE_NAVIGATION")?Integer.parseInt(navigation.getString("PAGE_NAVIGATION")):1;
            // A TOTAL_COUNT passed in by the caller is trusted only when no SEARCH_QUERY key is
            // present. Otherwise the count query below runs.
            if(!navigation.has("SEARCH_QUERY")) {
                if(navigation.has("TOTAL_COUNT")) {
                    totalCount =  Integer.parseInt(navigation.getString("TOTAL_COUNT")) ;
                    nototalcount = false;
                }
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            if(nototalcount){
                SelectQuery query1 = new SelectQueryImpl(Table.getTable(tableName));
                query1.addSelectColumn(new Column(tableName, "COLUMN_ID"));
                query1.setCriteria(crit);
                totalCount = getQueryResultCount(query1);  
            }

            // Page -1, or any page past the end, moves to the last page. With 60 rows at 25 per
            // page, maxPageNav is 2, the remainder is 10, so page 3. With 0 rows the page becomes
            // 0. RECORDS_PER_PAGE of 0 throws ArithmeticException, which makes the method return
            // null.
            int maxPageNav = totalCount/recPerPage;
            if (pageNav == -1 || pageNav > maxPageNav) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }else {
                    pageNav = maxPageNav + 1;
                }
            }

            // The 1-based first row of the page. Page 3 at 25 per page starts at 1 + 75 - 25 = 51.
            startCount=(1+((recPerPage*pageNav)-recPerPage));

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            // SORT_TYPE is required, and getBoolean throws when it is missing. A true value sorts
            // COLUMN_DISPLAY_NAME ascending.
            Boolean sort = navigation.getBoolean("SORT_TYPE");
            String[] columnList = new String[] {"COLUMN_ID","COLUMN_DISPLAY_NAME","IS_VISIBLE","COLUMN_INDEX"};
            SortColumn sortCol = new SortColumn(Column.getColumn(tableName, "COLUMN_DISPLAY_NAME"), sort);
            query.addSortColumn(sortCol);
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            query.setCriteria(crit);
            dataModel = new JSONObject();
            dataSet= relationalAPI.executeQuery(query,connection);
            cols = new JSONArray();

            if (dataSet.next()) {
                do{
                    JSONObject colsDetails = new JSONObject();
                    colsDetails.put("COLUMN_ID",dataSet.getValue("COLUMN_ID"));
                    colsDetails.put("COLUMN_NAME",dataSet.getValue("COLUMN_DISPLAY_NAME"));
                    colsDetails.put("COLUMN_INDEX",dataSet.getValue("COLUMN_INDEX"));
                    colsDetails.put("COLUMN_VISIBLE",dataSet.getValue("IS_VISIBLE"));
                    // Every column starts with VISIBLE false. Only the caller's later selection
                    // sets it.
                    colsDetails.put("VISIBLE",false);
                    cols.put(colsDetails);
                } while (dataSet.next());

                JSONArray searchColumn = new JSONArray();
                if(navigation.has("SEARCH_QUERY") && navigation.getString("SEARCH_QUERY").length()>0) {
                    String search = navigation.getString("SEARCH_QUERY").toLowerCase();
                    for (int k=0;k<cols.length();k++) {
                        JSONObject tempObj = cols.getJSONObject(k);
                        // The match is against the localized display text from the resource
                        // bundle, not the stored key, and ignores case. totalCount then becomes
                        // the number of matches.
                        if( rb.getString(tempObj.getString("COLUMN_NAME")).toLowerCase().contains(search))
                            searchColumn.put(tempObj);
                    }
                    totalCount = searchColumn.length();
                }else {

                    searchColumn = cols;
                }

                cols = new JSONArray();

                if (totalCount > 0) {
                    // Copies indexes startCount-1 up to the smaller of the page end and
                    // totalCount. For start 51 with 60 rows, that is indexes 50 to 59, giving 10
                    // rows.
                    for (int k=startCount-1;k<(((startCount+recPerPage-1)>totalCount)?totalCount:(startCount+recPerPage-1));k++) {
                        JSONObject tempObj = searchColumn.getJSONObject(k);
                        cols.put(tempObj);
                        endCount = endCount+1;
                    }
                    dataModel.put("COLUMNS",cols);
                } else {
                    dataModel.put("eSTATUS", true);
                }
            } else {
                dataModel.put("eSTATUS", true);
            }
            
            if(navigation == null) {
                navigation= new JSONObject();
            }

            navigation.put("START_COUNT",startCount);
            // END_COUNT is the rows before this page plus the rows actually copied, for example 50
            // + 10 = 60.
            navigation.put("END_COUNT",(((recPerPage*pageNav)-recPerPage)+endCount));
            navigation.put("TOTAL_COUNT",totalCount);
            navigation.put("RECORDS_PER_PAGE",recPerPage);
            navigation.put("PAGE_NAVIGATION",pageNav);

            dataModel.put("MODAL_NAVIGATION", navigation);
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel == null ? null : dataModel.toString();
    }

    /**
     * Saves the user's IS_ATTRIB_SELECTED choice per column of the report. It updates existing
     * O365ReportCustomColumns rows or inserts new ones, then returns the last selected ids and
     * names as JSON, or null on failure.
     */
    public static String addOrUpdatedSelChoice(Long reportId,Long userId,JSONArray selList,String type) throws Exception{

        JSONObject dataModel= null;

        try {
            Criteria crit = new Criteria(Column.getColumn("O365ReportCustomColumns", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("O365ReportCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
            DataObject dObj = CommonUtil.getPersistence().get("O365ReportCustomColumns",crit);
            // For type "DUPLICATE", all of this user's rows for the report are first set to
            // unselected directly in the database.
            if(type.equalsIgnoreCase("DUPLICATE") ){
                UpdateQuery updateQuery = new UpdateQueryImpl("O365ReportCustomColumns");
                updateQuery.setCriteria(crit);
                updateQuery.setUpdateColumn("IS_ATTRIB_SELECTED",false);
                DataAccess.update(updateQuery);
            }

            dataModel = new JSONObject();

            for(int i=0;i< selList.length();i++){
                try{

                    JSONObject column = selList.getJSONObject(i);
                    // COLUMN_ID must arrive as a JSON Integer. Any other type throws here and only
                    // this item is skipped.
                    Long columnId = Long.parseLong(((Integer) column.get("COLUMN_ID")).toString());
                    Boolean visible = (Boolean) column.get("VISIBLE");
                    Row r1=null;
                    if(!dObj.isEmpty()) {
                        Criteria cnew = new Criteria(Column.getColumn("O365ReportCustomColumns", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                        r1 = dObj.getRow("O365ReportCustomColumns",cnew);
                    }
                    // An existing row only has its selection flag changed. A new row also takes
                    // COLUMN_INDEX and COLUMN_VISIBLE from the item.
                    if(r1!=null) {
                        r1.set("IS_ATTRIB_SELECTED", visible);
                        dObj.updateRow(r1);
                    } else {
                        Row r= new Row("O365ReportCustomColumns");
                        r.set("COLUMN_ID", columnId);
                        r.set("REPORT_ID" , reportId);
                        r.set("USER_ID",userId);
                        r.set("IS_ATTRIB_SELECTED",visible);
                        r.set("COLUMN_INDEX",Long.valueOf(column.getLong("COLUMN_INDEX")));
                        r.set("IS_VISIBLE",(Boolean)column.get("COLUMN_VISIBLE"));
                        dObj.addRow(r);
                    }
                    // Persists after each item, so items saved earlier stay saved when a later one
                    // fails.
                    CommonUtil.getPersistence().update(dObj);
                }catch (Exception e) {
                    logger.log(Level.INFO,"error attr:::"+e);
                    e.printStackTrace();
                }
            }

            // The returned selection is looked up by report id alone; the user id is not passed.
            JSONObject reportDetails = ReportsActionHandler.getLastSelectedAttributes(reportId);

            dataModel.put("SEL_COL_IDS",reportDetails.get("COLUMNS_SELECTED"));
            dataModel.put("SEL_COL_NAMES",reportDetails.get("NAMES_SELECTED"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataModel == null ? null : dataModel.toString();
    }

    public static int  getreportStatus(long reportId, long accountId) throws Exception {
        // Asks whichever pool instance is current for the status code of the report on the
        // account.
        return reportsThreadPool.getreportStatus(reportId, accountId);
    }    

    /**
     * Returns one page of license services as JSON, for the given account or for every account
     * when accountId is null. Each row's SUBSCRIPTIONS JSON object yields one entry per key, with
     * COLUMN_ID set to "<service>;<LICENSE>". It returns null on any exception.
     */
    public static String getSelectLicenses(Long reportId, Long accountId, String navDetails) throws Exception{
        JSONObject dataModel= null;
        JSONArray cols = null;
        DataSet dataSet=null;
        Connection connection = null;
        try {

            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject navigation= new JSONObject(navDetails);

            int totalCount=0;
            Boolean nototalcount = true;
            int recPerPage = 25;
            int pageNav = 1;
            int startCount=0,endCount=0;

            String tableName ="o365servicelicensedetails";
            String[] columnList = new String[] {"OBJECT_ID","SUBSCRIPTIONS","O365_ACCOUNT_ID"};

            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            if(accountId!=null) {
                query.setCriteria(new Criteria(Column.getColumn("o365servicelicensedetails", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            query.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet= relationalAPI.executeQuery(query,connection);
            
            JSONArray license = new JSONArray();
            dataModel = new JSONObject();

            if (dataSet.next()) {
                do{
                    String licenseName = dataSet.getAsString("OBJECT_ID");
                    // The license name is the text after the first colon, upper-cased. For
                    // example, "x:enterprisepack" becomes "ENTERPRISEPACK". Without a colon,
                    // indexOf gives -1 and the whole value is kept.
                    licenseName = licenseName.substring(licenseName.indexOf(":")+1).toUpperCase();
                    if(dataSet.getValue("SUBSCRIPTIONS")!=null) {
                        JSONObject subscriptions = new JSONObject(dataSet.getAsString("SUBSCRIPTIONS"));
                        Iterator<String> sampleItr = subscriptions.keys();
                        while(sampleItr.hasNext()) {
                            String serviceName = sampleItr.next();
                            JSONObject colsDetails = new JSONObject();
                            colsDetails.put("COLUMN_ID",serviceName+";"+licenseName);
                            colsDetails.put("COLUMN_NAME",serviceName);
                            colsDetails.put("COLUMN_LICENSE_NAME",licenseName);
                            colsDetails.put("VISIBLE",false);
                            colsDetails.put("O365_ACCOUNT_ID",dataSet.getAsString("O365_ACCOUNT_ID"));
                            license.put(colsDetails);
                        }
                    }
                } while (dataSet.next());

                JSONArray searchColumn = new JSONArray();
                if(navigation.has("SEARCH_QUERY") && navigation.getString("SEARCH_QUERY").length()>0) {
                    String search = navigation.getString("SEARCH_QUERY").toLowerCase();
                    for (int k=0;k<license.length();k++) {
                        JSONObject tempObj = license.getJSONObject(k);
                        // Search matches the service name only, ignoring case, not the license
                        // name.
                        if( tempObj.getString("COLUMN_NAME").toLowerCase().contains(search))
                            searchColumn.put(tempObj);
                    }
                }else {
                    searchColumn = license;
                }

                // Unlike getSelectUIAttributes, totalCount is always the length of the filtered
                // list, so page clamping below uses the count after searching.
                totalCount = searchColumn.length();

                recPerPage = navigation.has("RECORDS_PER_PAGE")?Integer.parseInt(navigation.getString("RECORDS_PER_PAGE")):25;
                pageNav = navigation.has("PAGE_NAVIGATION")?Integer.parseInt(navigation.getString("PAGE_NAVIGATION")):1;

                if(navigation.has("FETCH_ALL")) {
                    // FETCH_ALL returns everything as page 1. When there are no entries, the old
                    // page size is kept so the division below cannot be by zero.
                    recPerPage = totalCount > 0 ? totalCount : recPerPage;
                    pageNav = 1;
                }
                int maxPageNav = totalCount/recPerPage;

                if (pageNav == -1 || pageNav > maxPageNav) {
                    if (totalCount % recPerPage == 0) {
                        pageNav = maxPageNav;
                    } else {
                        pageNav = maxPageNav + 1;
                    }
                }

                startCount=(1+((recPerPage*pageNav)-recPerPage));

                license= new JSONArray();

                if (totalCount > 0) {
                    for (int k=startCount-1;k<(((startCount+recPerPage-1)>totalCount)?totalCount:(startCount+recPerPage-1));k++) {
                        JSONObject tempObj = searchColumn.getJSONObject(k);
                        license.put(tempObj);
                        endCount = endCount+1;
                    }
                    dataModel.put("COLUMNS",license);
                } else {
                    dataModel.put("eSTATUS", true);
                }

            } else {
                dataModel.put("eSTATUS", true);
            }


            navigation.put("START_COUNT",startCount);
            navigation.put("END_COUNT",(((recPerPage*pageNav)-recPerPage)+endCount));
            navigation.put("TOTAL_COUNT",totalCount);
            navigation.put("RECORDS_PER_PAGE",recPerPage);
            navigation.put("PAGE_NAVIGATION",pageNav);

            dataModel.put("MODAL_NAVIGATION", navigation);

        }catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        // Reached only when no exception was thrown, and in that case dataModel has been assigned.
        return dataModel.toString();
    }
    /**
     * True when the user has at least one O365ReportLHSPanelMenus row for the report.
     */
    public static boolean ifUserSpecifiedReport(Long reportId, Long userId) throws Exception{
        
        Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "REPORT_ID"), reportId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject dO =  CommonUtil.getPersistence().get("O365ReportLHSPanelMenus",criteria); 
        return dO.size("O365ReportLHSPanelMenus")>0?true:false;

    }    

    /** As above, or the report is delegated to the user on the account. */
    public static boolean ifUserSpecifiedReport(Long reportId, Long userId, Long accountId) throws Exception {
        // The delegation check runs only when no panel row exists, because the || stops at the
        // first true result.
        return ifUserSpecifiedReport(reportId, userId) || com.calvodex.o365.server.authentication.account.RoleHandler.isDelegatedReport(userId, reportId, accountId);
    }

    /**
     * Collects the distinct non-null REPORT_IDs from the user's panel menu rows. It returns an
     * empty set when there are none or the query fails.
     */
    public static HashSet<Long> userSavedReports(Long userId){
        HashSet<Long> reports = new HashSet<>();
        try {
            
        Criteria criteria = new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dO =  CommonUtil.getPersistence().get("O365ReportLHSPanelMenus",criteria);            
        if(dO.size("O365ReportLHSPanelMenus")>0) {
            Iterator<Row> rows = dO.getRows("O365ReportLHSPanelMenus");
            while(rows.hasNext()) {
                
                Row row = rows.next();
                if(row.get("REPORT_ID")!=null) {
                    reports.add((Long)row.get("REPORT_ID"));
                }
            }

        }
    } catch(Exception e) {
        e.printStackTrace();
    }
        return reports;
    }    


    /**
     * Answers a job while any of the reports (or their graphs) still runs for the account, for the
     * given user or, when userId is null, for any user. Null when none runs.
     */
    public static ReportsJob getReportJob(List<Long> reportIds, Long accountId, Long userId) {
        JSONObject running = AbstractListener.reportsRunning;
        // Iterates over a copy of the user keys, so entries added to or removed from the shared
        // map during the scan do not disturb the loop.
        for(String user : new ArrayList<>(running.keySet())) {
            if(userId != null && !user.equals(userId.toString())) {
                continue;
            }
            // optJSONObject gives null for a user with no entry for this account, and that user is
            // skipped.
            JSONObject accntReport = running.getJSONObject(user).optJSONObject(accountId.toString());
            if(accntReport == null) {
                continue;
            }
            for(Long reportId : reportIds) {
                if(accntReport.has(reportId + "_REPORT") || accntReport.has(reportId + "_GRAPH")) {
                    // The job carries the requested ids and the userId argument as given, so it
                    // stays null when the search covered all users, not the user whose entry
                    // matched.
                    return new ReportsJob(reportIds, accountId, userId);
                }
            }
        }
        return null;
    }

    /**
     * The ids of the reports of the same class: P is the report's PARENT_REPORT_NAME, or its own
     * REPORT_NAME when it has none; answers the reports named P or with parent P. Empty when the
     * report is unknown.
     */
    public static Long[] getParentAndSiblingReports(Long reportId) {
        ArrayList<Long> ids = new ArrayList<>();
        try {
            DataObject dataObj = getReportDetails(reportId);
            if(dataObj != null && !dataObj.isEmpty()) {
                Row reportRow = dataObj.getFirstRow("O365Reports");
                String parent = (String) reportRow.get("PARENT_REPORT_NAME");
                if(parent == null || parent.isEmpty()) {
                    parent = (String) reportRow.get("REPORT_NAME");
                }
                Criteria criteria = new Criteria(Column.getColumn("O365Reports", "REPORT_NAME"), parent, QueryConstants.EQUAL);
                criteria = criteria.or(new Criteria(Column.getColumn("O365Reports", "PARENT_REPORT_NAME"), parent, QueryConstants.EQUAL));
                // The report itself is always among the results. For a report with parent P, the
                // result holds P and every report whose parent is P.
                Iterator<Row> rows = CommonUtil.getPersistence().get("O365Reports", criteria).getRows("O365Reports");
                while(rows.hasNext()) {
                    ids.add((Long) rows.next().get("REPORT_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When the lookup fails part way through, the ids collected so far are returned.
        return ids.toArray(new Long[0]);
    }

}
