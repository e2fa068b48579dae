/*
 * Turns raw received and sent traffic rows into summary traffic tables through one shared
 * aggregator instance. createTables registers each per-day raw table in ERP_MetaTable and creates
 * it from a CREATE template built at construction, with the base name swapped for the per-day
 * name. calculateTotals then reads each raw table's rows between ARCHIVE_ID and MAX_ID, groups
 * them into mailbox, distribution group, server, delay, public folder and custom recipient tables,
 * and passes last-sent and last-received times to the listeners. It then raises ARCHIVE_ID to
 * MAX_ID and adds the server rows written in this run into OrgSummaryTraf. Both public methods are
 * synchronized on the single instance, so a table-creation pass and a totals pass never run at the
 * same time on it.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.erp.server.audit.archive.ArchiveUtil;
import com.calvodex.erp.server.audit.archive.RestoreUtil;
import com.calvodex.erp.server.datalisteners.DLLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.DLMailReceivedOnListener;
import com.calvodex.erp.server.datalisteners.MailBoxLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.MbxLastMailReceivedOnListener;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.AggregatorTask;
import com.calvodex.erp.server.taskalert.TrafficAlerter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.Recipient;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;

/**
 * Only one instance can exist, because the constructor is private and the single object is created
 * in the static field below. Every caller therefore locks the same monitor when it enters the
 * synchronized methods.
 */
public class MsgLogAggregator extends BaseLogAggregator {
    /**
     * Created when the class initializes, which runs the constructor and so builds every table
     * template once; getLogAggregatorInstnace returns this same object.
     */
    public static final MsgLogAggregator MSGLOGAGGREGATOR = new MsgLogAggregator();
    /**
     * Private, so no second aggregator with its own templates and its own lock can be made.
     */
    private MsgLogAggregator() {
        populateTableDefs();
    }

    /**
     * Fills the table-definition fields with CREATE statements for the base table names, such as
     * RawRcvdTraf. createTables later copies a template and swaps the base name for a per-day
     * name. An exception from the generator is only printed, so construction still succeeds, and
     * any field the try block had not reached keeps the value it had before the call.
     */
    private void populateTableDefs() {
        // These resets come before the try block, so each field reset here reads null if the
        // generator fails before reaching it.
        rawRcvdTrafTableDef = null;
        rawSentTrafTableDef = null;
        rawSentExtraTrafTableDef = null;
        mailboxRcvdTrafTableDef = null;
        mailboxSentTrafTableDef = null;
        ndrTrafTableDef = null;
        serverRcvdTrafDef = null;
        serverSentTrafDef = null;
        distGroupTrafDef = null;
        serverToServerTrafDef=null;
        customRecpTrafDef =null;
        mailboxtomailboxdelayDef = null;
        distributionGroupSentTraf = null;
        distributionGroupRcvdTraf = null;
        try {
            // This generator builds every template here; calculateTotals asks the same factory
            // again for the SQL fragments it needs.
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // The string passed in names the template and is also the text createTables later
            // replaces, ignoring case, with the per-day name. For example, every RawRcvdTraf in
            // this template is rewritten to the per-day received table name.
            rawRcvdTrafTableDef = queryGenerator.getCreateTrafTable("RawRcvdTraf");
            rawSentTrafTableDef = queryGenerator.getCreateTrafTable("RawSentTraf");
            rawSentExtraTrafTableDef = queryGenerator.getCreateTrafTable("RawSentExtraTraf");
            unknownRcvdTrafTableDef = queryGenerator.getCreateTrafTable("UnknownRcvdTraf");
            unknownSentTrafTableDef = queryGenerator.getCreateTrafTable("UnknownSentTraf");
            mailboxRcvdTrafTableDef = queryGenerator.getCreateTrafTable("MailboxRcvdTraf");
            mailboxSentTrafTableDef = queryGenerator.getCreateTrafTable("MailboxSentTraf");
            ndrTrafTableDef = queryGenerator.getCreateTrafTable("NdrTraf");
            serverRcvdTrafDef = queryGenerator.getCreateTrafTable("ServerRcvdTraf");
            serverSentTrafDef = queryGenerator.getCreateTrafTable("ServerSentTraf");
            distGroupTrafDef = queryGenerator.getCreateTrafTable("DistGroupTraf");
            serverToServerTrafDef = queryGenerator.getCreateTrafTable("ServerToServerTraf");
            customRecpTrafDef = queryGenerator.getCreateTrafTable("CustomRecpTraf");
            mailboxDailyDef = queryGenerator.getCreateTrafTable("MailboxDaily");
            mailboxtomailboxdelayDef = queryGenerator.getCreateTrafTable("MailboxtoMailboxDelay");
            distributionGroupSentTraf = queryGenerator.getCreateTrafTable("DistGroupSentTraf");
            distributionGroupRcvdTraf = queryGenerator.getCreateTrafTable("DistGroupRcvdTraf");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the one shared instance; the public field holds the same object.
     */
    public static MsgLogAggregator getLogAggregatorInstnace() {
        return MSGLOGAGGREGATOR;
    }

    /**
     * Creates and registers the per-day raw tables for one log file and returns the yyyyMMdd date
     * string produced by super.createTables. Each count argument gates one table: a count of zero
     * skips that kind entirely, so no metatable row or table is made for it. The per-day names
     * come from inherited fields, read after the superclass call returns. Any exception is
     * rethrown once the result set, statements and connection are closed.
     */
    @Override
    public synchronized String createTables(Long orgId, Long serverId, String logFileName, long rawRcvdCount, long rawSentCount, long rawSentExtraCount, long unknownRcvdCount, long unknownSentCount) throws Exception {
        String dateString = "";
        Connection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        try {
            // stmt reads ERP_MetaTable while stmt1 runs the DDL. Under JDBC, running another
            // statement on the same Statement would close the open metatable result set, so two
            // separate statements are needed.
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();
            dateString = super.createTables(orgId, serverId, logFileName, rawRcvdCount, rawSentCount, rawSentExtraCount, unknownRcvdCount, unknownSentCount);
            // The date from the superclass is parsed back into a Date to derive the day's bounds.
            // A string that is not in yyyyMMdd form makes parse throw, which ends the method
            // through the rethrow.
            Date date = (new SimpleDateFormat("yyyyMMdd")).parse(dateString);
            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();
            fromDate.setTime(date);
            toDate.setTime(date);
            // fromDate becomes 00:00:00 and toDate 23:59:59 of the same day, with milliseconds at
            // 0 from the parsed midnight. Each day is therefore stored as the pair of strings for
            // 00:00:00 and 23:59:59.
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);
            String fromDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fromDate.getTime());
            String toDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(toDate.getTime());
            // sdf turns toDateString back into epoch milliseconds for the archive range checks;
            // for any day this is the instant of 23:59:59 local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // DBUtil converts FALSE into the value that is written to the DELETED column of each
            // new metatable row.
            String dbBooleanValue = DBUtil.getDBBooleanValue("FALSE");
            String tempTableDef;
            // Each raw table kind goes through three steps. It is created with a fresh metatable
            // row if none exists, or recreated if a row exists and checkMetatableEntry returns
            // true, and then its archive status is recorded. The received, sent and sent-extra
            // blocks differ only in table and ID column names, so a change to one usually belongs
            // in all three.
            if (rawRcvdCount != 0) {
                // A row with this exact LOOKUP_TABLE_NAME means the table was registered earlier,
                // so the first branch is skipped and only the else-if can act.
                rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='" + rawRcvdTrafTableName + "'");
                // For a new table, MAX_ID and ARCHIVE_ID both start at 0, so calculateTotals first
                // reads IDs above 0 up to the recorded max. The metatable row is written before
                // the CREATE runs. If the CREATE fails, the row stays and the exception
                // propagates, and a later call finds the row and skips this branch.
                if (!rs.next()) {
                    Object values[] = {rawRcvdTrafTableName, "RawRcvdTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
                    String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
                    DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
                    // With (?i), replaceAll swaps every occurrence of the base name in the
                    // template, in any letter case, for the per-day name, so every name in the
                    // statement follows the new table.
                    tempTableDef = rawRcvdTrafTableDef.replaceAll("(?i)RawRcvdTraf", rawRcvdTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " rawRcvdTrafTableName Table Definition : " + tempTableDef);
                    stmt1.executeUpdate(tempTableDef);
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    // Runs after the CREATE because it acts on the table just made, and on the ID
                    // column that calculateTotals later uses for its windows.
                    queryGenerator.dropAndAddPrimaryColumn(rawRcvdTrafTableName, "RAW_RCVD_TRAF_ID");
                } else if (checkMetatableEntry(rawRcvdTrafTableName)) {
                    logger.log(Level.INFO, "MsgLogAggregator::createTables() - " + rawRcvdTrafTableName + " already archived, so creating new table");
                    tempTableDef = rawRcvdTrafTableDef.replaceAll("(?i)RawRcvdTraf", rawRcvdTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " rawRcvdTrafTableName Table Definition : " + tempTableDef);
                    stmt1.executeUpdate(tempTableDef);
                    // The getMaxID result plus 1 is passed to getAlterSequenceQuery for the ID
                    // column, so the value follows the highest recorded ID; a max of 500 passes
                    // 501.
                    Long maxId = getMaxID(rawRcvdTrafTableName);
                    maxId = maxId+1;
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    queryGenerator.dropAndAddPrimaryColumn(rawRcvdTrafTableName, "RAW_RCVD_TRAF_ID");
                    queryGenerator.getAlterSequenceQuery(rawRcvdTrafTableName, "RAW_RCVD_TRAF_ID", maxId);
                    updateMetatableEntry("RawRcvdTraf", rawRcvdTrafTableName);
                }
                // tableStatus stays empty unless one of the two checks below matches. It is passed
                // to updateArchivedTrafLogTables together with the base and per-day table names.
                String tableStatus = "";
                // When ArchiveUtil reports the per-day table archived and RestoreUtil reports it
                // loaded, the table is marked RestoredNew and no time is passed.
                if (ArchiveUtil.checkIfTableArchived(rawRcvdTrafTableName)) {        
                    if(RestoreUtil.getTableLoadStatus(rawRcvdTrafTableName))
                    {
                        tableStatus = "RestoredNew";
                        updateArchivedTrafLogTables("RawRcvdTraf", rawRcvdTrafTableName, tableStatus, null);
                    }
                }
                // A table that is not archived, but whose end of day falls inside the archived
                // range for the base table, is marked New with that end time in epoch
                // milliseconds. checkIfTableArchived is called again instead of using else, so the
                // two updates stay exclusive only while it returns the same answer both times.
                if (!ArchiveUtil.checkIfTableArchived(rawRcvdTrafTableName)) {
                    if(RestoreUtil.isInArchivedDataRange("RawRcvdTraf", sdf.parse(toDateString).getTime()))
                    {
                        tableStatus = "New";
                        updateArchivedTrafLogTables("RawRcvdTraf", rawRcvdTrafTableName, tableStatus, sdf.parse(toDateString).getTime());
                    }    
                }
            }
            // Same steps as the received block, for the sent table and its RAW_SENT_TRAF_ID
            // column.
            if (rawSentCount != 0) {
                rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='" + rawSentTrafTableName + "'");
                if (!rs.next()) {
                    Object values[] = {rawSentTrafTableName, "RawSentTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
                    String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
                    DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
                    tempTableDef = rawSentTrafTableDef.replaceAll("(?i)RawSentTraf", rawSentTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " rawSentTrafTableName Table Definition : " + tempTableDef);
                    stmt1.executeUpdate(tempTableDef);
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    queryGenerator.dropAndAddPrimaryColumn(rawSentTrafTableName, "RAW_SENT_TRAF_ID");
                } else if (checkMetatableEntry(rawSentTrafTableName)) {
                    logger.log(Level.INFO, "MsgLogAggregator::createTables() - " + rawSentTrafTableName + " already archived, so creating new table");
                    tempTableDef = rawSentTrafTableDef.replaceAll("(?i)RawSentTraf", rawSentTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " rawSentTrafTableName Table Definition : " + tempTableDef);
                    stmt1.executeUpdate(tempTableDef);
                    Long maxId = getMaxID(rawSentTrafTableName);
                    maxId = maxId+1;
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    queryGenerator.dropAndAddPrimaryColumn(rawSentTrafTableName, "RAW_SENT_TRAF_ID");
                    queryGenerator.getAlterSequenceQuery(rawSentTrafTableName, "RAW_SENT_TRAF_ID", maxId);
                    updateMetatableEntry("RawSentTraf", rawSentTrafTableName);
                } 
                String tableStatus = "";
                if (ArchiveUtil.checkIfTableArchived(rawSentTrafTableName)) {                    
                    if(RestoreUtil.getTableLoadStatus(rawSentTrafTableName))
                    {
                        tableStatus = "RestoredNew";
                        updateArchivedTrafLogTables("RawSentTraf", rawSentTrafTableName, tableStatus, null);
                    }
                }
                if (!ArchiveUtil.checkIfTableArchived(rawSentTrafTableName)) {
                    if(RestoreUtil.isInArchivedDataRange("RawSentTraf", sdf.parse(toDateString).getTime()))
                    {
                        tableStatus = "New";
                        updateArchivedTrafLogTables("RawSentTraf", rawSentTrafTableName, tableStatus, sdf.parse(toDateString).getTime());
                    }    
                }
            }
            // Same steps for the sent-extra table and RAW_SENT_EXTRA_TRAF_ID. calculateTotals
            // reads this table for address-type counts and then empties it.
            if (rawSentExtraCount != 0) {
                rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='" + rawSentExtraTrafTableName + "'");
                if (!rs.next()) {
                    Object values[] = {rawSentExtraTrafTableName, "RawSentExtraTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
                    String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
                    DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
                    tempTableDef = rawSentExtraTrafTableDef.replaceAll("(?i)RawSentExtraTraf", rawSentExtraTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " rawSentExtraTrafTableName Table Definition : " + tempTableDef);
                    stmt1.executeUpdate(tempTableDef);
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    queryGenerator.dropAndAddPrimaryColumn(rawSentExtraTrafTableName, "RAW_SENT_EXTRA_TRAF_ID");
                } else if (checkMetatableEntry(rawSentExtraTrafTableName)) {
                    logger.log(Level.INFO, "MsgLogAggregator::createTables() - " + rawSentExtraTrafTableName + " already archived, so creating new table");
                    tempTableDef = rawSentExtraTrafTableDef.replaceAll("(?i)RawSentExtraTraf", rawSentExtraTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " rawSentExtraTrafTableName Table Definition : " + tempTableDef);
                    stmt1.executeUpdate(tempTableDef);
                    Long maxId = getMaxID(rawSentExtraTrafTableName);
                    maxId = maxId+1;
                    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    queryGenerator.dropAndAddPrimaryColumn(rawSentExtraTrafTableName, "RAW_SENT_EXTRA_TRAF_ID");
                    queryGenerator.getAlterSequenceQuery(rawSentExtraTrafTableName, "RAW_SENT_EXTRA_TRAF_ID", maxId);
                    updateMetatableEntry("RawSentExtraTraf", rawSentExtraTrafTableName);
                }
                String tableStatus = "";
                if (ArchiveUtil.checkIfTableArchived(rawSentExtraTrafTableName)) {
                    if(RestoreUtil.getTableLoadStatus(rawSentExtraTrafTableName))
                    {
                        tableStatus = "RestoredNew";
                        updateArchivedTrafLogTables("RawSentExtraTraf", rawSentExtraTrafTableName, tableStatus, null);
                    }
                }
                if (!ArchiveUtil.checkIfTableArchived(rawSentExtraTrafTableName)) {
                    if(RestoreUtil.isInArchivedDataRange("RawSentExtraTraf", sdf.parse(toDateString).getTime()))
                    {
                        tableStatus = "New";
                        updateArchivedTrafLogTables("RawSentExtraTraf", rawSentExtraTrafTableName, tableStatus, sdf.parse(toDateString).getTime());
                    }    
                }
            }

            // Unknown tables get only the metatable row and the CREATE. There is no primary column
            // step, no recreate branch and no archive status, and calculateTotals has no list for
            // them.
            if (unknownRcvdCount != 0) {
                rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='" + unknownRcvdTrafTableName + "'");
                if (!rs.next()) {
                    Object[] values = {unknownRcvdTrafTableName, "UnknownRcvdTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
                    String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
                    DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
                    String tableDef = unknownRcvdTrafTableDef.replaceAll("(?i)UnknownRcvdTraf", unknownRcvdTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " unknownRcvdTrafTableName Table Definition : " + tableDef);
                    stmt1.executeUpdate(tableDef);
                }
            }
            if (unknownSentCount != 0) {
                rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='" + unknownSentTrafTableName + "'");
                if (!rs.next()) {
                    Object[] values = {unknownSentTrafTableName, "UnknownSentTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
                    String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
                    DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
                    String tableDef = unknownSentTrafTableDef.replaceAll("(?i)UnknownSentTraf", unknownSentTrafTableName);
                    logger.log(Level.CONFIG, Thread.currentThread() + " unknownSentTrafTableName Table Definition : " + tableDef);
                    stmt1.executeUpdate(tableDef);
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged. The finally block still closes rs, stmt1, stmt and the
            // connection in that order, swallowing any error from each close so the next one is
            // still tried.
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    rs = null;
                }
            }

            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (Exception e) {
                    stmt1 = null;
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    stmt = null;
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    conn = null;
                }
            }
        }
        // The same yyyyMMdd string the superclass returned, so callers can tie the created tables
        // to their day.
        return dateString;

    }

    /**
     * Aggregates new raw rows into the summary tables. A raw table's new rows are those with
     * ARCHIVE_ID < ID <= MAX_ID in ERP_MetaTable: MAX_ID is refreshed first, the window is
     * captured in maps, the passes read that window, and ARCHIVE_ID is set to the captured MAX_ID
     * near the end. For example, ARCHIVE_ID 100 and MAX_ID 250 read IDs 101 to 250, and the next
     * run starts above 250. Many passes catch and print their own errors so later passes still
     * run; failures outside those blocks are rethrown after cleanup.
     */
    @Override
    public synchronized void calculateTotals(Long orgId, Long serverId, ArrayList<String> rawRcvdTrafTableNameList, ArrayList<String> rawSentTrafTableNameList, ArrayList<String> rawSentExtraTrafTableNameList, DLMailReceivedOnListener dlMailReceivedOnListener, MailBoxLastMailSentOnListener mbLastMailSentOnListener, MbxLastMailReceivedOnListener mbLastMailReceivedOnListener,DLLastMailSentOnListener dlLastMailSentOnListener,TrafficAlerter emailTrafficAlerter) throws Exception {
		logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregator::calculateTotals() started");
        Connection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        Statement stmt2 = null;
        Statement stmt3 = null;
        Statement typeChkStmt = null; 
        Statement typeStmt = null;
        ResultSet rs = null;
        ResultSet resultSet = null;
        ResultSet chkTypeSet = null;
        ResultSet typeSet = null;
        String sqlQuery;
        String sqlSentUnionQuery;
        String sqlRcvdUnionQuery;
        String sqlRcvddelayUnionQuery;
		String sqlemaildelayUnionQuery;
        try {
            // stmt runs reads, stmt1 runs writes, and stmt2 reads OrgSummaryTraf while stmt's
            // result set is still being walked. They must stay separate statements, because
            // running another statement on the one holding a result set closes that result set.
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();
            stmt2 = conn.createStatement();
            String sqlStmt = null;
            int numberOfRowsLoaded = 0;
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            Hashtable<String, ArrayList<Long>> rcvdTableIDs = new Hashtable<String, ArrayList<Long>>();
            Hashtable<String, ArrayList<Long>> sentTablIDs = new Hashtable<String, ArrayList<Long>>();
            Hashtable<String, ArrayList<Long>> sentExtraTableIDs = new Hashtable<String, ArrayList<Long>>();

            // MAX_ID for each raw table is set to its current highest ID, which fixes the upper
            // end of this run's window; rows inserted after this moment wait for the next run. For
            // an empty table, max() gives SQL NULL, getLong turns it into 0, and MAX_ID becomes 0.
            for (int i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
                sqlQuery = "select max(RAW_RCVD_TRAF_ID) from " + rawRcvdTrafTableNameList.get(i);
                rs = stmt.executeQuery(sqlQuery);
                if (rs.next()) {
                    Long maxId = rs.getLong(1);
                    if (maxId != null) {
                        stmt1.executeUpdate("update ERP_MetaTable set max_id=" + maxId + " where LOOKUP_TABLE_NAME='" + rawRcvdTrafTableNameList.get(i) + "'");
                    }
                }
            }
            for (int i = 0; i < rawSentTrafTableNameList.size(); i++) {
                sqlQuery = "select max(RAW_SENT_TRAF_ID) from " + rawSentTrafTableNameList.get(i);
                rs = stmt.executeQuery(sqlQuery);
                if (rs.next()) {
                    Long maxId = rs.getLong(1);
                    if (maxId != null) {
                        stmt1.executeUpdate("update ERP_MetaTable set max_id=" + maxId + " where LOOKUP_TABLE_NAME='" + rawSentTrafTableNameList.get(i) + "'");
                    }
                }
            }
            for (int i = 0; i < rawSentExtraTrafTableNameList.size(); i++) {
                sqlQuery = "select max(RAW_SENT_EXTRA_TRAF_ID) from " + rawSentExtraTrafTableNameList.get(i);
                rs = stmt.executeQuery(sqlQuery);
                if (rs.next()) {
                    Long maxId = rs.getLong(1);
                    if (maxId != null) {
                        stmt1.executeUpdate("update ERP_MetaTable set max_id=" + maxId + " Where LOOKUP_TABLE_NAME='" + rawSentExtraTrafTableNameList.get(i) + "'");
                    }
                }
            }

            // Each map entry is [MAX_ID, ARCHIVE_ID] keyed by table name. Index 0 is the inclusive
            // upper bound and index 1 the exclusive lower bound used in the WHERE clauses below. A
            // name with no metatable row gets no entry. getToString builds the IN list from the
            // names.
            sqlQuery = "select MAX_ID,ARCHIVE_ID,LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME IN(" + getToString(rawRcvdTrafTableNameList) + ")";
            rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                ArrayList<Long> rcvdId = new ArrayList<Long>();
                rcvdId.add(rs.getLong(1));
                rcvdId.add(rs.getLong(2));
                rcvdTableIDs.put(rs.getString(3), rcvdId);
            }
            sqlQuery = "select MAX_ID,ARCHIVE_ID,LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME IN(" + getToString(rawSentTrafTableNameList) + ")";
            rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                ArrayList<Long> sentId = new ArrayList<Long>();
                sentId.add(rs.getLong(1));
                sentId.add(rs.getLong(2));
                sentTablIDs.put(rs.getString(3), sentId);
            }
            sqlQuery = "select MAX_ID, ARCHIVE_ID, LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME IN(" + getToString(rawSentExtraTrafTableNameList) + ")";
            rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                ArrayList<Long> sentExtraId = new ArrayList<Long>();
                sentExtraId.add(rs.getLong(1));
                sentExtraId.add(rs.getLong(2));
                sentExtraTableIDs.put(rs.getString(3), sentExtraId);
            }

            // The alerter gets the maps before any pass runs and before ARCHIVE_ID moves, so it
            // receives the same window values the aggregation uses.
            emailTrafficAlerter.setTrafTablesMaxIdDetails(rcvdTableIDs, sentTablIDs, sentExtraTableIDs);
            
            // These are the highest summary IDs before this run inserts anything. The
            // OrgSummaryTraf passes at the end read only rows above them, so each server row is
            // added to the org totals once. An empty table yields 0, and then all of its rows are
            // taken; a split below recreates the table with new IDs from 1, so it resets its mark to 0.
            long serverSentStartID = 0;
            long serverRcvdStartID = 0;

            sqlQuery = "select max(SERVER_RCVD_TRAF_ID) from ServerRcvdTraf";
            rs = stmt.executeQuery(sqlQuery);
            if (rs.next()) {
                serverRcvdStartID = rs.getLong(1);
            }

            sqlQuery = "select max(SERVER_SENT_TRAF_ID) from ServerSentTraf";
            rs = stmt.executeQuery(sqlQuery);
            if (rs.next()) {
                serverSentStartID = rs.getLong(1);
            }
            
            // The configured database name selects the UPDATE syntax below. It is compared to
            // mysql ignoring case, and every other name gets the UPDATE ... FROM form.
            String dbName = PersistenceInitializer.getConfigurationValue("DBName");

            int i = 0, pos =0;
            // Copies RECIPIENT_ADDRESS_TYPE from each sent-extra table into the matching sent
            // table, matching rows on MESSAGE_ID and RECIPIENT_ADDRESS. The sent table name is the
            // extra name with RawSentExtraTraf replaced by RawSentTraf, keeping any other text in
            // the name. This update is not limited to the ID window, and it must run before the
            // next loop deletes the extra tables' rows.
            for (pos = 0; pos < rawSentExtraTrafTableNameList.size(); pos++){
            	ArrayList<Long> sentId = sentExtraTableIDs.get(rawSentExtraTrafTableNameList.get(pos));
            	
				stmt3 = conn.createStatement();
				String query = "";
				try {
				    String rawSentExtraTrafTable = rawSentExtraTrafTableNameList.get(pos);
				    String rawSentTrafTable = rawSentExtraTrafTableNameList.get(pos).replace("RawSentExtraTraf", "RawSentTraf");
				    // The MySQL form lists both tables in the UPDATE; the other form takes the
				    // extra table in a FROM clause. Both set the same column on the same matched
				    // rows.
				    if(!dbName.equalsIgnoreCase("mysql")){
						query = "UPDATE "+rawSentTrafTable+" SET RECIPIENT_ADDRESS_TYPE = "+rawSentExtraTrafTable+".RECIPIENT_ADDRESS_TYPE FROM "+rawSentExtraTrafTable+" WHERE "+rawSentTrafTable+".MESSAGE_ID  =  "+rawSentExtraTrafTable+".MESSAGE_ID AND "+ rawSentTrafTable+".RECIPIENT_ADDRESS = " + rawSentExtraTrafTable + ".RECIPIENT_ADDRESS";
				    } else {
						query = "update " + rawSentTrafTable + ", " + rawSentExtraTrafTable + " set "+rawSentTrafTable+".RECIPIENT_ADDRESS_TYPE = "+rawSentExtraTrafTable+".RECIPIENT_ADDRESS_TYPE WHERE "+ rawSentTrafTable + ".MESSAGE_ID  =  " + rawSentExtraTrafTable + ".MESSAGE_ID AND "+rawSentTrafTable+".RECIPIENT_ADDRESS = "+rawSentExtraTrafTable+".RECIPIENT_ADDRESS";
				    }
		            if(query!=null){
					    stmt3.executeUpdate(query);
		            }
				} catch (Exception ex) {
				    ex.printStackTrace();
				}			
            }	
                       
            // For each sent-extra table, splits full summary tables, then adds To, Cc and Bcc
            // counts per sender and time bucket. MailboxSentTraf takes TYPE 1 rows with events
            // 1019, 1027 or 9999, and DistGroupSentTraf takes TYPE 4 rows with events 1027 or
            // 9999. Every row of the extra table is then deleted. An exception skips that delete,
            // because it comes after the inserts in the same try.
            for (i = 0; i < rawSentExtraTrafTableNameList.size(); i++) {
                ArrayList<Long> sentExtraId = sentExtraTableIDs.get(rawSentExtraTrafTableNameList.get(i));
                stmt3 = conn.createStatement();
                try {
                    rs = stmt.executeQuery("select count(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
                    // A summary table whose row count has reached TABLE_MAX_ROWS_LIMIT is split
                    // before more rows go in; the count is taken once before each raw table's
                    // inserts.
                    if (rs.next() && (rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT)) {
                        splitMailboxSentTrafTable(conn);
                    }
                    rs = stmt.executeQuery("select count(DIST_GROUP_SENT_TRAF_ID) from DistGroupSentTraf");
                    if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                        splitTrafTable(conn, "DistGroupSentTraf", "DIST_GROUP_SENT_TRAF_ID");
                    }
                    //Form TimeStamp String
                    String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                    String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                    String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                    String time = queryGenerator.getTime(toTimeStamp);
                    String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                    String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                    
                    //For Address Type
                    String toAddressTypeCondn = queryGenerator.formConditionalClause("RECIPIENT_ADDRESS_TYPE='To'", "1", "0");
                    String bccAddressTypeCondn = queryGenerator.formConditionalClause("RECIPIENT_ADDRESS_TYPE='Bcc'", "1", "0");
                    String ccAddressTypeCondn = queryGenerator.formConditionalClause("RECIPIENT_ADDRESS_TYPE='Cc'", "1", "0");
                    // Example: a sender with two To rows and one Cc row in one bucket of the
                    // window yields one MailboxSentTraf row with TO_STATUS_COUNT 2,
                    // CC_STATUS_COUNT 1 and BCC_STATUS_COUNT 0.
                    sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS," + timeFormat + ", SUM(" + toAddressTypeCondn + ") AS TO_STATUS_COUNT, SUM(" + ccAddressTypeCondn + ") AS CC_STATUS_COUNT, SUM(" + bccAddressTypeCondn + ") AS BCC_STATUS_COUNT  FROM " + rawSentExtraTrafTableNameList.get(i) + " WHERE TYPE=1 AND (RAW_SENT_EXTRA_TRAF_ID > " + sentExtraId.get(1) + " AND RAW_SENT_EXTRA_TRAF_ID <= " + sentExtraId.get(0) + " AND (EVENT_ID=1019 OR EVENT_ID=1027 OR EVENT_ID = 9999) AND TYPE = 1) GROUP BY SENDER_ADDRESS, " + concatString + ")");
                    numberOfRowsLoaded = stmt3.executeUpdate("INSERT INTO MailboxSentTraf (SENDER_ADDRESS, DATE, TO_STATUS_COUNT, CC_STATUS_COUNT, BCC_STATUS_COUNT) " + sqlSentUnionQuery);
                    sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS," + timeFormat + ",  SUM(" + toAddressTypeCondn + ") AS TO_STATUS_COUNT, SUM(" + ccAddressTypeCondn + ") AS CC_STATUS_COUNT, SUM(" + bccAddressTypeCondn + ") AS BCC_STATUS_COUNT FROM " + rawSentExtraTrafTableNameList.get(i) + " WHERE (RAW_SENT_EXTRA_TRAF_ID > " + sentExtraId.get(1) + " AND RAW_SENT_EXTRA_TRAF_ID <= " + sentExtraId.get(0) + " AND (EVENT_ID=1027 OR EVENT_ID=9999) AND (TYPE=4)) GROUP BY SENDER_ADDRESS, " + concatString + ")");
                    
                    numberOfRowsLoaded = stmt3.executeUpdate("INSERT INTO DistGroupSentTraf (SENDER_ADDRESS, DATE, TO_STATUS_COUNT, CC_STATUS_COUNT, BCC_STATUS_COUNT ) " + sqlSentUnionQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " DistGroupSentTraf table loaded with rows : " + numberOfRowsLoaded);
                    // Empties the whole extra table through stmt1, not only the window, after both
                    // inserts. Its ARCHIVE_ID is still set to the captured MAX_ID at the end.
                    sqlStmt = "Delete from " + rawSentExtraTrafTableNameList.get(i);
                    stmt1.executeUpdate(sqlStmt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Read once for all sent tables. Only the value true, in any letter case, adds event
            // 9999 to the MailboxSentTraf query; null or any other value keeps events 1019 and
            // 1027 only.
            String distGroupEvent = CommonUtil.getCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE");
            // For each sent table, MailboxSentTraf and DistGroupSentTraf get per-sender counts and
            // sizes, and DistGroupRcvdTraf gets per-recipient counts for event 9999. This loop has
            // no try of its own, so a failing insert ends calculateTotals through the outer
            // rethrow.
            for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
                rs = stmt.executeQuery("select count(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
                if (rs.next() && (rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT)) {
                    splitMailboxSentTrafTable(conn);
                }

                if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                    splitTrafTable(conn, "DistGroupSentTraf", "DIST_GROUP_SENT_TRAF_ID");
                }
                
                // DistGroupRcvdTraf is checked against the limit before this table's event 9999
                // rows are added.
                rs = stmt.executeQuery("select count(DIST_GROUP_RCVD_TRAF_ID) from DistGroupRcvdTraf");
                if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                    splitTrafTable(conn, "DistGroupRcvdTraf", "DIST_GROUP_RCVD_TRAF_ID");
                }
                //Form TimeStamp String
                String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());

                // COUNT skips NULL, so a clause giving INTERNAL or null counts internal rows and
                // one giving 1 or null counts external rows. The SUM clauses give MESSAGE_SIZE or
                // 0, so they add only the matching sizes.
                String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "INTERNAL", "null");
                String internalSumCondn = queryGenerator.formConditionalClause("INTERNAL=1", "MESSAGE_SIZE", "0");
                String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0", "1", "null");
                String externalSumCondn = queryGenerator.formConditionalClause("INTERNAL=0", "MESSAGE_SIZE", "0");
                // COUNT(MESSAGE_ID) counts every row, while COUNT(DISTINCT MESSAGE_ID) counts each
                // message once. Three rows sharing one MESSAGE_ID in a bucket give NO_OF_MSGS_SENT
                // 3 and ACTUAL_NO_OF_MSGS_SENT 1.
                sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS," + timeFormat + ",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,SUM(MESSAGE_SIZE) AS VOL_OF_MSGS_SENT, COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_MSGS_SENT,COUNT(" + internalCondn + ") AS NO_OF_INT_MSGS_SENT, SUM(" + internalSumCondn + ") AS VOL_OF_INT_MSGS_SENT, COUNT(" + externalCondn + ") AS NO_OF_EXT_MSGS_SENT,SUM(" + externalSumCondn + ") AS VOL_OF_EXT_MSGS_SENT FROM " + rawSentTrafTableNameList.get(i) + " WHERE TYPE=1 AND (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SENDER_ADDRESS, " + concatString + ")");        
                // The whole query is rebuilt rather than edited; it differs only by the added
                // event 9999.
                if(distGroupEvent != null && distGroupEvent.equalsIgnoreCase("true")){
                	sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS," + timeFormat + ",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,SUM(MESSAGE_SIZE) AS VOL_OF_MSGS_SENT, COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_MSGS_SENT,COUNT(" + internalCondn + ") AS NO_OF_INT_MSGS_SENT, SUM(" + internalSumCondn + ") AS VOL_OF_INT_MSGS_SENT, COUNT(" + externalCondn + ") AS NO_OF_EXT_MSGS_SENT,SUM(" + externalSumCondn + ") AS VOL_OF_EXT_MSGS_SENT FROM " + rawSentTrafTableNameList.get(i) + " WHERE TYPE=1 AND (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND (EVENT_ID=1019 OR EVENT_ID=1027 OR EVENT_ID=9999)) GROUP BY SENDER_ADDRESS, " + concatString + ")");
                }        
                numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO MailboxSentTraf (SENDER_ADDRESS, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, ACTUAL_NO_OF_MSGS_SENT, NO_OF_INT_MSGS_SENT, VOL_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT) " + sqlSentUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " MailboxSentTraf table loaded with rows : " + numberOfRowsLoaded);
                // DistGroupSentTraf takes TYPE 4 rows with events 1027 or 9999, grouped by sender
                // and bucket with the same columns as MailboxSentTraf.
                sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS," + timeFormat + ",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,SUM(MESSAGE_SIZE) AS VOL_OF_MSGS_SENT, COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_MSGS_SENT,COUNT(" + internalCondn + ") AS NO_OF_INT_MSGS_SENT, SUM(" + internalSumCondn + ") AS VOL_OF_INT_MSGS_SENT, COUNT(" + externalCondn + ") AS NO_OF_EXT_MSGS_SENT,SUM(" + externalSumCondn + ") AS VOL_OF_EXT_MSGS_SENT FROM " + rawSentTrafTableNameList.get(i) + " WHERE (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND (EVENT_ID=1027 OR EVENT_ID=9999) AND (TYPE=4)) GROUP BY SENDER_ADDRESS, " + concatString + ")");            
                numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO DistGroupSentTraf (SENDER_ADDRESS, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, ACTUAL_NO_OF_MSGS_SENT, NO_OF_INT_MSGS_SENT, VOL_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT) " + sqlSentUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " DistGroupSentTraf table loaded with rows : " + numberOfRowsLoaded);
                
                
                // Received counts for distribution groups come from the sent table: rows with
                // event 9999 and TYPE 1 or 4, grouped by RECIPIENT_ADDRESS.
                sqlRcvdUnionQuery = new String("(SELECT RECIPIENT_ADDRESS," + timeFormat + ",COUNT(MESSAGE_ID) AS NO_OF_MSGS_RCVD,SUM(MESSAGE_SIZE) AS VOL_OF_MSGS_RCVD,COUNT(" + internalCondn + ") AS NO_OF_INT_MSGS_RCVD, SUM(" + internalSumCondn + ") AS VOL_OF_INT_MSGS_RCVD, COUNT(" + externalCondn + ") AS NO_OF_EXT_MSGS_RCVD,SUM(" + externalSumCondn + ") AS VOL_OF_EXT_MSGS_RCVD  FROM " + rawSentTrafTableNameList.get(i) + " WHERE (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND EVENT_ID=9999 AND (TYPE=1 OR TYPE=4)) GROUP BY RECIPIENT_ADDRESS, " + concatString + ")");
                numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO DistGroupRcvdTraf (RECIPIENT_ADDRESS, DATE, NO_OF_MSGS_RCVD, VOL_OF_MSGS_RCVD, NO_OF_INT_MSGS_RCVD, VOL_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD) " + sqlRcvdUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " DistGroupRcvdTraf table loaded with rows : " + numberOfRowsLoaded);
            }

            // The MAX_ID of MailboxSentTraf, DistGroupSentTraf and DistGroupRcvdTraf is set to
            // each table's row count after the sent loads; an empty table gives 0.
            Long count = 0L;
            rs = stmt.executeQuery("select count(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
            if (rs.next()) {
                count = rs.getLong(1);
            }
            stmt1.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + " where lookup_table_name='MailboxSentTraf'");
            count = 0L;
            rs = stmt.executeQuery("select count(DIST_GROUP_SENT_TRAF_ID) from DistGroupSentTraf");
            if (rs.next()) {
                count = rs.getLong(1);
            }
            stmt1.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + " where lookup_table_name='DistGroupSentTraf'");
            
            count = 0L;
            rs = stmt.executeQuery("select count(DIST_GROUP_RCVD_TRAF_ID) from DistGroupRcvdTraf");
            if (rs.next()) {
                count = rs.getLong(1);
            }
            stmt1.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + " where lookup_table_name='DistGroupRcvdTraf'");
			
            // For each raw received table, MailboxRcvdTraf gets per-recipient counts and sizes per
            // time bucket from TYPE 1 rows in the window; this query has no event filter.
            for (i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
                ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));

                rs = stmt.executeQuery("select count(MAILBOX_RCVD_TRAF_ID) from MailboxRcvdTraf");
                if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                    splitMailboxRcvdTrafTable(conn);
                }
                //Form TimeStamp String
                String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());

                String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "INTERNAL", "null");
                String internalSumCondn = queryGenerator.formConditionalClause("INTERNAL=1", "MESSAGE_SIZE", "0");
                String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0", "1", "null");
                String externalSumCondn = queryGenerator.formConditionalClause("INTERNAL=0", "MESSAGE_SIZE", "0");
                sqlRcvdUnionQuery = new String("SELECT RECIPIENT_ADDRESS, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT(" + internalCondn + "),SUM(" + internalSumCondn + "),COUNT(" + externalCondn + "),SUM(" + externalSumCondn + ") FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE TYPE=1 AND (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY RECIPIENT_ADDRESS, " + concatString);
                // On SQL Server, SET LANGUAGE English is sent on stmt1 before the insert. It fixes
                // the session language, which governs how SQL Server reads date strings and month
                // names on this connection.
                if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")) {
                    logger.log(Level.INFO, Thread.currentThread() + "Setting Mssql Database language to English");
                    sqlStmt = "SET LANGUAGE English";
                    stmt1.executeUpdate(sqlStmt);
                }
                numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO MailboxRcvdTraf(RECIPIENT_ADDRESS, DATE, NO_OF_MSGS_RCVD, VOL_OF_MSGS_RCVD, NO_OF_INT_MSGS_RCVD, VOL_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD) " + sqlRcvdUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " MailboxRcvdTraf table loaded with rows : " + numberOfRowsLoaded);
            }

            count = 0L;
            // Here the highest ID, not the row count, is stored as MAX_ID; an empty table yields
            // 0.
            rs = stmt.executeQuery("select max(MAILBOX_RCVD_TRAF_ID) from MailboxRcvdTraf");
            if (rs.next()) {
                count = rs.getLong(1);
            }
            stmt1.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + " where lookup_table_name='MailboxRcvdTraf'");
            // Maps from lowercased address to the latest time as yyyy-MM-dd HH:mm:ss text, merged
            // over every raw sent table. They feed the sent-on listeners and the DL received-on
            // listener.
            Hashtable<String , String> lastMailSentTable = new Hashtable<String , String>();
            Hashtable<String , String> lastMailReceiveInDLTable = new Hashtable<String , String>();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try{
            	for(i = 0 ; i < rawSentTrafTableNameList.size() ; i++){
		            // Reads all rows of the table, not only the window. lower() is applied after
		            // grouping by the raw address, so one address in two letter cases comes back
		            // as two rows with the same key, and the merge below keeps the later time.
		            rs = stmt.executeQuery("select lower(SENDER_ADDRESS), max(DATE) from "+rawSentTrafTableNameList.get(i)+" group by SENDER_ADDRESS");
		            while(rs.next()){
		            	if(lastMailSentTable.get(rs.getString(1)) != null){
		            		// Both times go through the same formatter before they are compared,
		            		// so milliseconds are dropped. A stored 10:00:00 is replaced by
		            		// 10:30:00, but not by 10:00:00.500, which formats as equal.
		            		Timestamp temp1 = Timestamp.valueOf(lastMailSentTable.get(rs.getString(1)));
                            Timestamp temp2 = Timestamp.valueOf(df.format(rs.getTimestamp(2)));
                            if(temp2.after(temp1)){
                            	lastMailSentTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
		            		}
		            	}else{
		            		lastMailSentTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
		            	}
		            }
		            // Latest event 9999 time per recipient. Each address is later passed to the DL
		            // listener as that group's last received time.
		            rs = stmt.executeQuery("select lower(RECIPIENT_ADDRESS), max(DATE) from "+rawSentTrafTableNameList.get(i)+" where EVENT_ID=9999 group by RECIPIENT_ADDRESS");
		            while(rs.next()){
		            	if(lastMailReceiveInDLTable.get(rs.getString(1)) != null){
		            		Timestamp temp1 = Timestamp.valueOf(lastMailReceiveInDLTable.get(rs.getString(1)));
                            Timestamp temp2 = Timestamp.valueOf(df.format(rs.getTimestamp(2)));
                            if(temp2.after(temp1)){
                            	lastMailReceiveInDLTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
		            		}
		            	}else{
		            		lastMailReceiveInDLTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
		            	}
		            }
            	}
            	// The recipient map is keyed by uppercase address, so each lowercased key is
            	// escaped and then uppercased for the lookup.
            	Map<String,Recipient> recipientMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getRecipientMailMap();
            	Enumeration<String> e = lastMailSentTable.keys();
            	while(e.hasMoreElements()){
            		String key = e.nextElement();
            		String temp = null;
                    // A single quote in the address becomes a backslash followed by the quote.
                    // That escaped form is both looked up and stored through setMail.
                    if(key != null){
                    	temp = key.replace("'", "\\'");
                    }
                    // Only addresses found in the map are updated. Type Mailbox goes to the
                    // mailbox listener, Group goes to the distribution-group listener, and any
                    // other type is ignored.
                    if(recipientMap.get(temp.toUpperCase())!=null){
                        String type = recipientMap.get(temp.toUpperCase()).getType();
		                if(type.equalsIgnoreCase("Mailbox")){
			                Mailbox mb = new Mailbox();
			                mb.setLastMailSentOn(lastMailSentTable.get(key));
			                mb.setMail(temp);
			               
			                mbLastMailSentOnListener.updateData(mb);
		                }else if(type.equalsIgnoreCase("Group")){
			                DistributionGroup dg = new DistributionGroup();
			                dg.setLastMailSentOn(lastMailSentTable.get(key));
			                dg.setMail(temp);
			               
			                dlLastMailSentOnListener.updateData(dg);
                        }
                    }
            	}
            	// There is no type check here: every address with an event 9999 time is passed to
            	// the DL received-on listener as a DistributionGroup.
            	e = lastMailReceiveInDLTable.keys();
            	while(e.hasMoreElements()){
            		String key = e.nextElement();
            		String temp = null;
                    if(key != null){
                    	temp = key.replace("'", "\\'");
                    }
                    DistributionGroup dg = new DistributionGroup();
                    dg.setLastMailReceivedOn(lastMailReceiveInDLTable.get(key));
                    dg.setMail(temp);
                   
                    dlMailReceivedOnListener.updateData(dg);
            	}
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + " Error while updating lastMailSentTable ");
            	e.printStackTrace();
            }
            
            
            try{
            	// Latest received time per lowercased recipient over all raw received tables,
            	// merged as above. Each address is passed to the mailbox received-on listener with
            	// no type check, and an error is printed without ending the method.
            	Hashtable<String , String> lastMailReceivedTable = new Hashtable<String , String>();
            	for(i = 0 ; i < rawRcvdTrafTableNameList.size() ; i++){
            		rs = stmt.executeQuery("select lower(RECIPIENT_ADDRESS), max(DATE) from "+rawRcvdTrafTableNameList.get(i)+" group by RECIPIENT_ADDRESS");
		            while(rs.next()){
		            	if(lastMailReceivedTable.get(rs.getString(1)) != null){
		            		Timestamp temp1 = Timestamp.valueOf(lastMailReceivedTable.get(rs.getString(1)));
                            Timestamp temp2 = Timestamp.valueOf(df.format(rs.getTimestamp(2)));
                            if(temp2.after(temp1)){
                            	lastMailReceivedTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
		            		}
		            	}else{
		            		lastMailReceivedTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
		            	}
		            }
            	}
            	Enumeration<String> e = lastMailReceivedTable.keys();
            	while(e.hasMoreElements()){
            		String key = e.nextElement();
            		String temp = null;
                    if(key != null){
                    	temp = key.replace("'", "\\'");
                    }
                    
	                Mailbox mb = new Mailbox();
	                mb.setLastMailReceivedOn(lastMailReceivedTable.get(key));
	                mb.setMail(temp);
	                mbLastMailReceivedOnListener.updateData(mb);
            	}
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + " Error while updating lastMailRcvdTable ");
            	e.printStackTrace();
            }
            // Aggregation
            AggregatorTask aggregatorTask = new AggregatorTask();
            aggregatorTask.aggregate();
            
            // For each raw received table, runs the split checks and then three inserts. Each
            // insert has its own try, so a failure in one still lets the others and later tables
            // run.
            for (i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
            	rs = stmt.executeQuery("select count(SERVER_TO_SERVER_TRAF_ID) from ServerToServerTraf");
                if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                	splitTrafTable(conn, "ServerToServerTraf", "SERVER_TO_SERVER_TRAF_ID");
                }
                rs = stmt.executeQuery("select count(MAILBOX_TO_MAILBOX_DELAY_ID) from MailboxtoMailboxDelay");
                if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                    splitTrafTable(conn, "MailboxtoMailboxDelay", "MAILBOX_TO_MAILBOX_DELAY_ID");
                }
                
                ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));
                //Form TimeStamp String
                String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                
                // Only rows where neither server ID is -1 are paired. The AVERAGE_DELIVERY_TIME
                // column receives SUM(DELIVERY_TIME), with the row count in NO_OF_MSGS_SENT, while
                // MIN and MAX go to their own columns.
                sqlRcvdUnionQuery = new String("(SELECT SOURCE_SERVER_ID, DESTINATION_SERVER_ID, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), MIN(DELIVERY_TIME), MAX(DELIVERY_TIME), SUM(DELIVERY_TIME) FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE ((SOURCE_SERVER_ID != -1 and DESTINATION_SERVER_ID != -1) AND (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ")) GROUP BY SOURCE_SERVER_ID, DESTINATION_SERVER_ID, " + concatString  + ")"); 
                try{
	                numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO ServerToServerTraf (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, MINIMUM_DELIVERY_TIME, MAXIMUM_DELIVERY_TIME, AVERAGE_DELIVERY_TIME) " + sqlRcvdUnionQuery);
	                logger.log(Level.INFO, Thread.currentThread() + " ServerToServerTraf table loaded with rows : " + numberOfRowsLoaded);
                }catch(Exception e){
                	logger.log(Level.INFO, Thread.currentThread() + "Error while updating ServerToServerTraf table  ");
                	e.printStackTrace();
                }
                
                // Grouped per sender, recipient and time bucket over every row in the window, with
                // no TYPE or server filter. TOTALCOUNT is the row count and SUM_DELIVERY_TIME the
                // total delivery time.
                sqlRcvddelayUnionQuery = new String("(SELECT COUNT(*) as TOTALCOUNT, RECIPIENT_ADDRESS, SENDER_ADDRESS," + timeFormat + ", MIN(DELIVERY_TIME), MAX(DELIVERY_TIME), SUM(DELIVERY_TIME) FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE ((RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ")) GROUP BY RECIPIENT_ADDRESS, SENDER_ADDRESS, " + concatString  + ")");
                try{
	               int numberOfRowsLoadedindelay = stmt1.executeUpdate("INSERT INTO MailboxtoMailboxDelay (TOTALCOUNT, RECIPIENT_ADDRESS, SENDER_ADDRESS, DATE, MINIMUM_DELIVERY_TIME, MAXIMUM_DELIVERY_TIME, SUM_DELIVERY_TIME) " + sqlRcvddelayUnionQuery);
	               logger.log(Level.INFO, Thread.currentThread() + " Mailboxtomailboxdelay table loaded with rows : " + numberOfRowsLoadedindelay);
                }catch(Exception e){
                	logger.log(Level.INFO, Thread.currentThread() + "Error while updating MailboxtoMailboxDelay table  ");
                	e.printStackTrace();
                }
                // Date-only form of DATE from the generator. Both the grouping and the stored
                // RCVD_DATE use it, so each band gets one row per day.
                String formatDateString = queryGenerator.getOnlyDate("DATE");
                // Counts delivery times in bands of 0–999, 1000–1999, 2000–4999 and above 5000.
                // The labels are in seconds, so DELIVERY_TIME is read as milliseconds. This query
                // reads only the rows in the ID window and gives one row per date per band,
                // including bands with a count of 0.
                sqlemaildelayUnionQuery = new String("(SELECT "+formatDateString+" as RCVD_DATE,'Less than 1 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME BETWEEN 0 and 999) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ") union (SELECT "+formatDateString+" as RCVD_DATE,'Less than 2 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME BETWEEN 1000 and 1999) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ") union (SELECT "+formatDateString+" as RCVD_DATE,'Less than 5 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME BETWEEN 2000 and 4999) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ") union (SELECT "+formatDateString+" as RCVD_DATE,'Greater than 5 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME > 5000 ) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ")");
                try{
                	int numberOfRowsLoadedinemaildelay = stmt1.executeUpdate("INSERT INTO EmailDelayCount (RCVD_DATE, DELIVERY_SECONDS, TOTALCOUNT) " + sqlemaildelayUnionQuery);
                	logger.log(Level.INFO, Thread.currentThread() + " EmailDelayCount table loaded with rows : " + numberOfRowsLoadedinemaildelay);
                }catch(Exception e){
                	logger.log(Level.INFO, Thread.currentThread() + "Error while updating EmailDelayCount table  ");
                	e.printStackTrace();
                }
            }
            
            //ServerRcvdTraf
            try{
                // ServerRcvdTraf gets totals per destination server and time bucket. The whole
                // loop shares one try, so a failure skips the rest of that table's insert and
                // every later received table.
                for (i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
                    rs = stmt.executeQuery("select count(SERVER_RCVD_TRAF_ID) from ServerRcvdTraf");
                    if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                    	splitTrafTable(conn, "ServerRcvdTraf", "SERVER_RCVD_TRAF_ID");
                    	serverRcvdStartID = 0;
                    }
                    ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));
                    
                    //Form TimeStamp String
                    String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                    String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                    String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                    String time = queryGenerator.getTime(toTimeStamp);
                    String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                    String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());            
                    
                    String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "INTERNAL", "null");
                    String internalSumCondn = queryGenerator.formConditionalClause("INTERNAL=1", "MESSAGE_SIZE", "0");
                    String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0", "1", "null");
                    String externalSumCondn = queryGenerator.formConditionalClause("INTERNAL=0", "MESSAGE_SIZE", "0");
                    // Rows with TYPE 1 feed the USER columns, and rows with TYPE 6 or 7 feed the
                    // SYSTEM columns. They use the same count-or-null and size-or-zero clauses as
                    // the internal and external ones.
                    String mailboxCrit = queryGenerator.formCondition("TYPE", "1", "=");
                    String mailboxClause = queryGenerator.formConditionalClause(mailboxCrit, "1", "null");
                    String mailboxSizeClause = queryGenerator.formConditionalClause(mailboxCrit, "MESSAGE_SIZE", "0");
                    String publicStoreCrit = queryGenerator.formCondition("TYPE", "6", "=");
                    String systemObjectCrit = queryGenerator.formCondition("TYPE", "7", "=");
                    String psCritorSysObjCrit = queryGenerator.orCondition(publicStoreCrit, systemObjectCrit);
                    String sysObjCondnClause = queryGenerator.formConditionalClause(psCritorSysObjCrit, "1", "null");
                    String sysObjSizeCondnClause = queryGenerator.formConditionalClause(psCritorSysObjCrit, "MESSAGE_SIZE", "0");
                    // Rows with DESTINATION_SERVER_ID -1 are left out, so they add to no server
                    // total and later to no org total.
                    sqlRcvdUnionQuery = new String("(SELECT DESTINATION_SERVER_ID, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT(" + internalCondn + "), SUM(" + internalSumCondn + "), COUNT(" + externalCondn + "), SUM(" + externalSumCondn + "), COUNT(" + mailboxClause + "), SUM(" + mailboxSizeClause + "), COUNT(" + sysObjCondnClause + "), SUM(" + sysObjSizeCondnClause + ") FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE DESTINATION_SERVER_ID != -1 AND RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + " GROUP BY DESTINATION_SERVER_ID, " + concatString + ")");
                    numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO ServerRcvdTraf (SERVER_ID, DATE, NO_OF_MSGS_RCVD, VOL_OF_MSGS_RCVD, NO_OF_INT_MSGS_RCVD, VOL_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD, NO_OF_USER_MSGS_RCVD, VOL_OF_USER_MSGS_RCVD, NO_OF_SYSTEM_MSGS_RCVD, VOL_OF_SYSTEM_MSGS_RCVD) " + sqlRcvdUnionQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " ServerRcvdTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + "Error while updating ServerRcvdTraf table  ");
            	e.printStackTrace();
            }
            
            
            //Server Sent Traf table
            
            try{
                // ServerSentTraf gets totals per source server from rows with SOURCE_SERVER_ID not
                // -1 and events 1019 or 1027. The USER and SYSTEM columns use the same TYPE rules
                // as the received pass.
                for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                    rs = stmt.executeQuery("select count(SERVER_SENT_TRAF_ID) from ServerSentTraf");
                    if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                    	splitTrafTable(conn, "ServerSentTraf", "SERVER_SENT_TRAF_ID");
                    	serverSentStartID = 0;
                    }
                    ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
                                     
                    String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                    String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                    String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                    String time = queryGenerator.getTime(toTimeStamp);
                    String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                    String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());            
                    
                    
                    // The internal and external conditions are built here with formCondition
                    // rather than as literal text, with the same then and else values as in the
                    // received pass.
                    String internalCondn = queryGenerator.formConditionalClause(queryGenerator.formCondition("INTERNAL", "1", "="), "INTERNAL", "null");
                    String internalSumCondn = queryGenerator.formConditionalClause(queryGenerator.formCondition("INTERNAL", "1", "="), "MESSAGE_SIZE", "0");
                    String externalCondn = queryGenerator.formConditionalClause(queryGenerator.formCondition("INTERNAL", "0", "="), "1", "null");
                    String externalSumCondn = queryGenerator.formConditionalClause(queryGenerator.formCondition("INTERNAL", "0", "="), "MESSAGE_SIZE", "0");
                    String mailboxCrit = queryGenerator.formCondition("TYPE", "1", "=");
                    String mailboxClause = queryGenerator.formConditionalClause(mailboxCrit, "1", "null");
                    String mailboxSizeClause = queryGenerator.formConditionalClause(mailboxCrit, "MESSAGE_SIZE", "0");
                    String publicStoreCrit = queryGenerator.formCondition("TYPE", "6", "=");
                    String systemObjectCrit = queryGenerator.formCondition("TYPE", "7", "=");
                    String psCritorSysObjCrit = queryGenerator.orCondition(publicStoreCrit, systemObjectCrit);
                    String sysObjCondnClause = queryGenerator.formConditionalClause(psCritorSysObjCrit, "1", "null");
                    String sysObjSizeCondnClause = queryGenerator.formConditionalClause(psCritorSysObjCrit, "MESSAGE_SIZE", "0");
                    sqlSentUnionQuery = new String("(SELECT SOURCE_SERVER_ID, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT(" + internalCondn + "), SUM(" + internalSumCondn + "), COUNT(" + externalCondn + "), SUM(" + externalSumCondn + "), COUNT(" + mailboxClause + "), SUM(" + mailboxSizeClause + "), COUNT(" + sysObjCondnClause + "), SUM(" + sysObjSizeCondnClause + ") FROM " + rawSentTrafTableNameList.get(i) + " WHERE SOURCE_SERVER_ID != -1 AND (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SOURCE_SERVER_ID, " + concatString + ")");
                    numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO ServerSentTraf (SERVER_ID, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, NO_OF_INT_MSGS_SENT, VOL_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT, NO_OF_USER_MSGS_SENT, VOL_OF_USER_MSGS_SENT, NO_OF_SYSTEM_MSGS_SENT, VOL_OF_SYSTEM_MSGS_SENT) " + sqlSentUnionQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " ServerSentTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + "Error while updating ServerSentTraf table  ");
            	e.printStackTrace();
            }
            
            try {
                for (i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
                    ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));
					// Copies each matching row, without grouping, into RawPFTraf: TYPE 5 rows in
					// the window whose recipient equals a PublicFolders.PUB_FOLDER_EMAIL. The
					// per-day table is aliased RawRcvdTraf, so the column references stay fixed
					// whatever its real name is.
					sqlSentUnionQuery = new String("(SELECT RawRcvdTraf.SENDER_ADDRESS, RawRcvdTraf.RECIPIENT_ADDRESS, RawRcvdTraf.DATE, RawRcvdTraf.MESSAGE_SIZE, RawRcvdTraf.MESSAGE_SUBJECT FROM "+ rawRcvdTrafTableNameList.get(i) +" RawRcvdTraf INNER JOIN PublicFolders on RawRcvdTraf.RECIPIENT_ADDRESS = PublicFolders.PUB_FOLDER_EMAIL WHERE RawRcvdTraf.RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " and RawRcvdTraf.RAW_RCVD_TRAF_ID <= " + rcvdId.get(0)+" and type = 5)");
                    numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO RawPFTraf (USER_PFTRAF, PUBLIC_FOLDER, DATE, VOL_OF_MSGS,MESSAGE_SUBJECT) " + sqlSentUnionQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " RawPFTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, Thread.currentThread() + "Error while updating RawPFTraf table  ");
                e.printStackTrace();
            }
            //distgrouptraf table

            try{
                for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                    // DistGroupTraf counts messages and size per sender, distribution group and
                    // time bucket, joining on DistributionGroups.DIST_EMAIL. No TYPE or event
                    // filter is applied.
                    rs = stmt.executeQuery("select count(DIST_GROUP_TRAF_ID) from DistGroupTraf");
                    if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                        splitTrafTable(conn, "DistGroupTraf", "DIST_GROUP_TRAF_ID");
                    }
                    ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
				
					//Form TimeStamp String
					String extractedTimeStamp = queryGenerator.extractTimeStamp("RawSentTraf.DATE");
					String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
					String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
					String time = queryGenerator.getTime(toTimeStamp);
					String concatString = queryGenerator.concat(queryGenerator.extractDate("RawSentTraf.DATE", queryGenerator.getDateFormat()), time);
					String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
					
					sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, "+ timeFormat + ", COUNT(RawSentTraf.MESSAGE_ID), SUM(RawSentTraf.MESSAGE_SIZE) FROM "+ rawSentTrafTableNameList.get(i) +" RawSentTraf INNER JOIN DistributionGroups on RawSentTraf.RECIPIENT_ADDRESS = DistributionGroups.DIST_EMAIL WHERE RawSentTraf.RAW_SENT_TRAF_ID > "+sentId.get(1)+" and RawSentTraf.RAW_SENT_TRAF_ID <= "+sentId.get(0)+" GROUP BY RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, "+ concatString + ")");
					numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO DistGroupTraf (USER_DISTGROUPTRAF, DIST_GROUP, DATE, NO_OF_MSGS, VOL_OF_MSGS) " + sqlSentUnionQuery);
					logger.log(Level.INFO, Thread.currentThread() + " DistGroupTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + "Error while updating DistGroupTraf table  ");
            	e.printStackTrace();
            }
            try{
                for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                    ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
					// RawDistGroupTraf gets one ungrouped row per matching raw row in the window,
					// carrying its size and subject.
					sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, RawSentTraf.DATE, RawSentTraf.MESSAGE_SIZE,RawSentTraf.MESSAGE_SUBJECT FROM "+ rawSentTrafTableNameList.get(i) +" RawSentTraf INNER JOIN DistributionGroups on RawSentTraf.RECIPIENT_ADDRESS = DistributionGroups.DIST_EMAIL WHERE RawSentTraf.RAW_SENT_TRAF_ID > "+sentId.get(1)+" and RawSentTraf.RAW_SENT_TRAF_ID <= "+sentId.get(0)+")");
					numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO RawDistGroupTraf (USER_DISTGROUPTRAF, DIST_GROUP, DATE, VOL_OF_MSGS,MESSAGE_SUBJECT) "+ sqlSentUnionQuery);
					logger.log(Level.INFO, Thread.currentThread() + " RawDistGroupTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + "Error while updating RawDistGroupTraf table  ");
            	e.printStackTrace();
            }
            try{
                // CustomRecpTraf is filled twice per sent table: once from recipients matching
                // MailEnabledUsers.TARGET_ADDRESS and once from Contacts.TARGET_ADDRESS. The split
                // check is repeated before each insert. Both loops share one try, so an error in
                // the first skips the Contacts pass.
                for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                    rs = stmt.executeQuery("select count(CUSTOM_RECP_TRAF_ID) from CustomRecpTraf");
                    if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                        splitTrafTable(conn, "CustomRecpTraf", "CUSTOM_RECP_TRAF_ID");
                    }
                    ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
    				//Form TimeStamp String
                    String extractedTimeStamp = queryGenerator.extractTimeStamp("RawSentTraf.DATE");
                    String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                    String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                    String time = queryGenerator.getTime(toTimeStamp);
                    String concatString = queryGenerator.concat(queryGenerator.extractDate("RawSentTraf.DATE", queryGenerator.getDateFormat()), time);
                    String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                    sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, "+ timeFormat + ", COUNT(RawSentTraf.MESSAGE_ID), SUM(RawSentTraf.MESSAGE_SIZE) FROM "+ rawSentTrafTableNameList.get(i) +" RawSentTraf INNER JOIN MailEnabledUsers on RawSentTraf.RECIPIENT_ADDRESS = MailEnabledUsers.TARGET_ADDRESS WHERE RawSentTraf.RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RawSentTraf.RAW_SENT_TRAF_ID <= " + sentId.get(0) + " GROUP BY RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + concatString + ")");
                    numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO CustomRecpTraf (USER_CUSTOMRECPTRAF, CUSTOM_RECP, DATE, NO_OF_MSGS, VOL_OF_MSGS) " + sqlSentUnionQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " CustomRecpTraf table loaded with rows : " + numberOfRowsLoaded);
                }
                for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                    rs = stmt.executeQuery("select count(CUSTOM_RECP_TRAF_ID) from CustomRecpTraf");
                    if (rs.next() && (Long) rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT) {
                        splitTrafTable(conn, "CustomRecpTraf", "CUSTOM_RECP_TRAF_ID");
                    }
                    ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
                    //Form TimeStamp String
                    String extractedTimeStamp = queryGenerator.extractTimeStamp("RawSentTraf.DATE");
                    String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                    String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                    String time = queryGenerator.getTime(toTimeStamp);
                    String concatString = queryGenerator.concat(queryGenerator.extractDate("RawSentTraf.DATE", queryGenerator.getDateFormat()), time);
                    String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                    sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, "+ timeFormat + ", COUNT(RawSentTraf.MESSAGE_ID), SUM(RawSentTraf.MESSAGE_SIZE) FROM "+ rawSentTrafTableNameList.get(i) +" RawSentTraf INNER JOIN Contacts on RawSentTraf.RECIPIENT_ADDRESS = Contacts.TARGET_ADDRESS WHERE RawSentTraf.RAW_SENT_TRAF_ID > "+sentId.get(1)+" AND RawSentTraf.RAW_SENT_TRAF_ID <= "+sentId.get(0)+" GROUP BY RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + concatString + ")"); 
                    numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO CustomRecpTraf (USER_CUSTOMRECPTRAF, CUSTOM_RECP, DATE, NO_OF_MSGS, VOL_OF_MSGS) "+ sqlSentUnionQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " CustomRecpTraf table loaded with rows : " + numberOfRowsLoaded);
                }
                
            }catch(Exception e){
            	logger.log(Level.INFO, Thread.currentThread() + "Error while updating CustomRecpTraf table  ");
            	e.printStackTrace();
            }
            // ARCHIVE_ID moves up to the MAX_ID captured at the start, not to the current maximum,
            // so rows added while this method ran stay above the mark and are read next time. If
            // 250 was captured and the table now holds 260, ARCHIVE_ID becomes 250 and IDs 251 to
            // 260 wait.
            for (i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
                ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));
                stmt1.executeUpdate("UPDATE ERP_MetaTable SET ARCHIVE_ID=" + rcvdId.get(0) + " WHERE LOOKUP_TABLE_NAME = '" + rawRcvdTrafTableNameList.get(i) + "'");
            }
            for (i = 0; i < rawSentTrafTableNameList.size(); i++) {
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
                stmt1.executeUpdate("UPDATE ERP_MetaTable SET ARCHIVE_ID=" + sentId.get(0) + " WHERE LOOKUP_TABLE_NAME = '" + rawSentTrafTableNameList.get(i) + "'");
            }
            for (i = 0; i < rawSentExtraTrafTableNameList.size(); i++) {
                ArrayList<Long> sentId = sentExtraTableIDs.get(rawSentExtraTrafTableNameList.get(i));
                stmt1.executeUpdate("UPDATE ERP_MetaTable SET ARCHIVE_ID=" + sentId.get(0) + " WHERE LOOKUP_TABLE_NAME = '" + rawSentExtraTrafTableNameList.get(i) + "'");
            }
            // Sums internal and external sent counts and sizes per org and time from
            // ServerSentTraf rows above serverSentStartID, joining Servers to find each server's
            // ORG_ID.
            sqlQuery = "SELECT Servers.ORG_ID as ORG_ID, ServerSentTraf.DATE as DATE, SUM(NO_OF_INT_MSGS_SENT) AS NO_OF_INT_MSGS_SENT, SUM(NO_OF_EXT_MSGS_SENT) AS NO_OF_EXT_MSGS_SENT, SUM(VOL_OF_INT_MSGS_SENT) AS VOL_OF_INT_MSGS_SENT, SUM(VOL_OF_EXT_MSGS_SENT) AS VOL_OF_EXT_MSGS_SENT FROM ServerSentTraf INNER JOIN Servers ON ((ServerSentTraf.SERVER_ID=Servers.SERVER_ID) AND (ServerSentTraf.SERVER_SENT_TRAF_ID>" + serverSentStartID + ")) GROUP BY Servers.ORG_ID,ServerSentTraf.DATE";
            rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                Timestamp timeStamp = rs.getTimestamp("DATE");
                // Timestamp.toString gives the JDBC escape form with fractional seconds. That text
                // is the DATE literal for both the lookup and the write.
                String datetime = timeStamp.toString();
                sqlQuery = new String("select * from OrgSummaryTraf where ORG_ID=" + rs.getLong("ORG_ID") + " AND DATE='" + datetime + "'");
                resultSet = stmt2.executeQuery(sqlQuery);
                // The addition happens in Java: the stored value plus the new sum is written back,
                // so 10 internal sent plus 4 new gives 14. A new row takes the sent sums and 0 for
                // each received column, so the received pass below can add to it.
                if (resultSet.next()) {
                    //Record Already Present in table update it
                    sqlQuery = "UPDATE OrgSummaryTraf SET NO_OF_INT_MSGS_SENT=" + (resultSet.getLong("NO_OF_INT_MSGS_SENT") + rs.getLong("NO_OF_INT_MSGS_SENT")) + ", NO_OF_EXT_MSGS_SENT=" + (resultSet.getLong("NO_OF_EXT_MSGS_SENT") + rs.getLong("NO_OF_EXT_MSGS_SENT")) + ", VOL_OF_INT_MSGS_SENT=" + (resultSet.getLong("VOL_OF_INT_MSGS_SENT") + rs.getLong("VOL_OF_INT_MSGS_SENT")) + ", VOL_OF_EXT_MSGS_SENT=" + (resultSet.getLong("VOL_OF_EXT_MSGS_SENT") + rs.getLong("VOL_OF_EXT_MSGS_SENT")) + " WHERE ORG_ID=" + rs.getLong("ORG_ID") + " AND DATE='" + datetime + "'";
                    numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
                } else { //Record Not Present....Insert a new Record
                    sqlQuery = "INSERT INTO OrgSummaryTraf(ORG_ID, DATE, NO_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT,VOL_OF_INT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT,NO_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD,VOL_OF_INT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD) VALUES(" + (rs.getLong("ORG_ID")) + ", '" + datetime + "', " + (rs.getLong("NO_OF_INT_MSGS_SENT")) + "," + (rs.getLong("NO_OF_EXT_MSGS_SENT")) + "," + (rs.getLong("VOL_OF_INT_MSGS_SENT")) + "," + (rs.getLong("VOL_OF_EXT_MSGS_SENT")) + ",0,0,0,0)";
                    numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            }

            // The same merge for received totals; a new row gets the received sums and 0 for each
            // sent column.
            sqlQuery = "SELECT Servers.ORG_ID as ORG_ID, ServerRcvdTraf.DATE as DATE, SUM(NO_OF_INT_MSGS_RCVD) AS NO_OF_INT_MSGS_RCVD, SUM(NO_OF_EXT_MSGS_RCVD) AS NO_OF_EXT_MSGS_RCVD, SUM(VOL_OF_INT_MSGS_RCVD) AS VOL_OF_INT_MSGS_RCVD, SUM(VOL_OF_EXT_MSGS_RCVD) AS VOL_OF_EXT_MSGS_RCVD FROM ServerRcvdTraf INNER JOIN Servers ON ((ServerRcvdTraf.SERVER_ID=Servers.SERVER_ID) AND (ServerRcvdTraf.SERVER_RCVD_TRAF_ID>" + serverRcvdStartID + ")) GROUP BY Servers.ORG_ID,ServerRcvdTraf.DATE";
            rs = stmt.executeQuery(sqlQuery);
            while (rs.next()) {
                Timestamp timeStamp = rs.getTimestamp("DATE");
                String datetime = timeStamp.toString();
                sqlQuery = new String("select * from OrgSummaryTraf where ORG_ID=" + rs.getLong("ORG_ID") + " AND DATE='" + datetime + "'");
                resultSet = stmt2.executeQuery(sqlQuery);
                if (resultSet.next()) {
                    //Record Already Present in table update it
                    sqlQuery = "UPDATE OrgSummaryTraf SET NO_OF_INT_MSGS_RCVD=" + (resultSet.getLong("NO_OF_INT_MSGS_RCVD") + rs.getLong("NO_OF_INT_MSGS_RCVD")) + ", NO_OF_EXT_MSGS_RCVD=" + (resultSet.getLong("NO_OF_EXT_MSGS_RCVD") + rs.getLong("NO_OF_EXT_MSGS_RCVD")) + ", VOL_OF_INT_MSGS_RCVD=" + (resultSet.getLong("VOL_OF_INT_MSGS_RCVD") + rs.getLong("VOL_OF_INT_MSGS_RCVD")) + ", VOL_OF_EXT_MSGS_RCVD=" + (resultSet.getLong("VOL_OF_EXT_MSGS_RCVD") + rs.getLong("VOL_OF_EXT_MSGS_RCVD")) + " WHERE ORG_ID=" + rs.getLong("ORG_ID") + " AND DATE='" + datetime + "'";
                    numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
                } else { //Record Not Present....Insert a new Record
                    sqlQuery = "INSERT INTO OrgSummaryTraf(ORG_ID, DATE, NO_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD,VOL_OF_INT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD, NO_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT,VOL_OF_INT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT) VALUES(" + (rs.getLong("ORG_ID")) + ", '" + datetime + "', " + (rs.getLong("NO_OF_INT_MSGS_RCVD")) + "," + (rs.getLong("NO_OF_EXT_MSGS_RCVD")) + "," + (rs.getLong("VOL_OF_INT_MSGS_RCVD")) + "," + (rs.getLong("VOL_OF_EXT_MSGS_RCVD")) + ",0,0,0,0)";
                    numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
                    logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Result sets close first, then statements, then the connection. An error from any
            // close is swallowed and only clears that local reference, so every later close is
            // still tried.
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (Exception e) {
                    resultSet = null;
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    rs = null;
                }
            }
            if (chkTypeSet != null) {
                try {
                    chkTypeSet.close();
                } catch (Exception e) {
                    chkTypeSet = null;
                }
            }
            if (typeSet != null) {
                try {
                    typeSet.close();
                } catch (Exception e) {
                    typeSet = null;
                }
            }

            if (stmt2 != null) {
                try {
                    stmt2.close();
                } catch (Exception e) {
                    stmt2 = null;
                }
            }
            if (stmt1 != null) {
                try {
                    stmt1.close();
                } catch (Exception e) {
                    stmt1 = null;
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    stmt = null;
                }
            }
            if (stmt3 != null) {
                try {
                    stmt3.close();
                } catch (Exception e) {
                    stmt3 = null;
                }
            }

            if (typeChkStmt != null) {
                try {
                    typeChkStmt.close();
                } catch (Exception e) {
                    typeChkStmt = null;
                }
            }

            if (typeStmt != null) {
                try {
                    typeStmt.close();
                } catch (Exception e) {
                    typeStmt = null;
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    conn = null;
                }
            }

            // Logged from finally, so it appears whether the method ends normally or through the
            // rethrow.
            logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregator::calculateTotals() Ended");
        }
    }
}
