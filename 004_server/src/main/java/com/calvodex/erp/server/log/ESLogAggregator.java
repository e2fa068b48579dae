/*
 * Rolls raw mail-traffic records stored in Elasticsearch indices up into per-mailbox, group, OU,
 * distribution-group, org-summary, custom-recipient, server-to-server and delivery-delay indices,
 * one org per run. ERP_ES_MetaTable keeps, per lookup index name and org, a MAX_ID (the newest
 * record timestamp found) and an ARCHIVE_ID (how far aggregation has got). calculateTotals
 * refreshes MAX_ID, aggregates the window from ARCHIVE_ID + 1 to MAX_ID, and then raises
 * ARCHIVE_ID to MAX_ID. Results are paged through composite aggregations of up to 50000 buckets
 * and queued on one shared bulk indexer. calculateTotals must run first, because it fills the
 * instance fields that the add* helpers read.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.erp.server.datalisteners.DLLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.DLMailReceivedOnListener;
import com.calvodex.erp.server.datalisteners.MailBoxLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.MbxLastMailReceivedOnListener;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;
import com.calvodex.erp.server.elasticsearch.ESUtils;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.taskalert.TrafficAlerter;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.Recipient;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Single shared aggregator. Its instance fields hold per-run state that calculateTotals sets
 * before it calls any helper, and the helpers read those fields instead of taking them as
 * arguments.
 */
public class ESLogAggregator extends BaseLogAggregator {
    /**
     * Created on the first getInstance call and reused after that, so the fields below carry over
     * from one run to the next.
     */
    private static ESLogAggregator esLogAggregator = null;

    /**
     * Page size for every composite aggregation here. Each call asks for up to 50000 buckets, and
     * a paging loop stops once a page comes back with fewer.
     */
    public static final int AGGREGATION_RANGE = 50000;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is the width of each DATE
     * slice when a window spans more than a day.
     */
    public static final Long ONE_DAY = 24 * 60 * 60 * 1000l;
    /**
     * Set at the start of each calculateTotals run. It supplies the org's ExchangeObjMaps, from
     * which addTrafficAggregation reads mailbox rows.
     */
    public EmpUtil empUtil;
    /**
     * Bulk indexer that every add* helper queues records on. A new one is made for each run, and
     * it is destroyed when the run ends, even though this field still refers to it afterwards.
     */
    public ESIndexer esIndexer;
    /**
     * Queues records on esIndexer and flushes them. Assigned at the start of calculateTotals.
     */
    public ESDataHandler esDataHandler;
    /**
     * Maps a mail address to its mailbox id. addTrafficAggregation upper-cases the address before
     * the lookup, so only upper-case keys can match.
     */
    public Map<String, Long> mailboxEmailMailboxIdMap;
    /**
     * Maps a mailbox id to a department id. It is used to add DEPARTMENT_ID and DEPARTMENT_NAME to
     * mailbox rollup records.
     */
    public Map<Long, Long> mailboxIdDepartmentIdMap;
    /**
     * Resolves department names for addTrafficAggregation. Assigned at the start of each run.
     */
    public DepartmentHandler departmentHandler;
    /**
     * Maps an upper-cased mail address to its Recipient. addCustomRecipientTraffic reads it to
     * fill TYPE.
     */
    public Map<String, Recipient> recipientMap;
    /**
     * Maps an upper-cased OU distinguished name to the OU name. A mailbox whose OU has no entry
     * here gets no OU record.
     */
    public Map<String, String> organizationalUnitMap;


    /**
     * Private, so instances come only through getInstance.
     */
    private ESLogAggregator() {

    }

    /**
     * Returns the shared instance and creates it on the first call. No fields are filled here;
     * calculateTotals does that on each run.
     */
    public static ESLogAggregator getInstance() {
        if (esLogAggregator == null) {
            esLogAggregator = new ESLogAggregator();
        }
        return esLogAggregator;
    }

    /**
     * Makes sure ERP_ES_MetaTable has a row for this index name and org, and inserts one when the
     * select finds none. A new row starts with MAX_ID and ARCHIVE_ID at 0 and DELETED false, so
     * the first window calculateTotals reads begins at ARCHIVE_ID + 1 = 1. An existing row is left
     * as it is, so repeated calls change nothing. Both statements run on the caller's Statement,
     * and the caller closes it.
     */
    public static void createIndexDetailsInERPMetaTableIfNotExists(Long orgId, String indexName, String fromDate, String endDate, Statement stmt)
            throws Exception {
        ResultSet rs = null;
        try {
            // Database-specific literal for false. It is placed in the INSERT as the DELETED
            // value.
            String dbBooleanValue = DBUtil.getDBBooleanValue("FALSE");
            String sql = "select LOOKUP_INDEX_NAME from ERP_ES_MetaTable where LOOKUP_INDEX_NAME='" + indexName + "' AND ORG_ID = " + orgId;
            rs = stmt.executeQuery(sql);
            // No row for this pair yet. The index name is written into both LOOKUP_INDEX_NAME and
            // INDEX_NAME, with the given START_TIME and END_TIME strings.
            if (!rs.next()) {
                Object[] values = {indexName, indexName, orgId, fromDate, endDate, 0, 0, dbBooleanValue};
                String[] columns = {"LOOKUP_INDEX_NAME", "INDEX_NAME", "ORG_ID", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
                sql = "INSERT INTO ERP_ES_MetaTable (LOOKUP_INDEX_NAME, INDEX_NAME, ORG_ID, START_TIME, END_TIME,  MAX_ID, ARCHIVE_ID, DELETED) values('" + indexName + "', '" + indexName + "', " + orgId + ", '" + fromDate + "', '" + endDate + "', 0, 0, " + dbBooleanValue + ")";
                // Running the update on the same Statement closes its open result set under JDBC.
                // The close in finally then has no effect, since closing an already closed
                // ResultSet is a no-op.
                stmt.executeUpdate(sql);
            }
        } finally {
            if (rs != null) {
                // A failure while closing is swallowed, so it cannot hide an exception thrown from
                // the try block.
                try {
                    rs.close();
                } catch (Exception e) {
                    rs = null;
                }
            }
        }
    }

    /**
     * Writes one numeric value into the named column of the row for this index name and org.
     * calculateTotals calls it with max_id to store the newest timestamp found in Elasticsearch,
     * and with ARCHIVE_ID to mark a window as aggregated. A null value skips the write, so a
     * lookup that finds no maximum leaves the stored value as it was. If no row matches, the
     * update changes nothing.
     */
    public void updateIndexDetailsInERPMetaTable(Long orgId, String indexName, Statement stmt, String columnName, Long value)
            throws Exception {
        if (value != null) {
            // columnName is placed in the SQL text as given. The callers here pass only max_id and
            // ARCHIVE_ID.
            String sql = "update ERP_ES_MetaTable set " + columnName + "=" + value + " where LOOKUP_INDEX_NAME='" + indexName + "' AND ORG_ID = " + orgId;
            stmt.executeUpdate(sql);
        }

    }

    /**
     * Makes sure this org has meta rows for four lookup names: received, sent, the sent name with
     * the suffix extra, and NDR. START_TIME and END_TIME come from today's date at 00:00:00 and
     * 23:59:59 local time, in yyyy-MM-dd HH:mm:ss form, and they are stored only for rows that did
     * not exist yet. Any failure prints its stack trace and is rethrown after the statements and
     * connection are closed.
     */
    public static void createIndex(Long orgId) throws Exception {
        Connection conn = null;
        Statement selectStmt = null;
        Statement updateStmt = null;
        try {
            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();
            // Only hour, minute and second are reset. The milliseconds stay as they were, but the
            // formatter below does not print them.
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.SECOND, 0);

            toDate.set(Calendar.HOUR_OF_DAY, 23);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.SECOND, 59);

            // Both bounds use the same pattern and fall on the same calendar day, so the two
            // strings differ only in the time part: 00:00:00 and 23:59:59.
            String fromDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fromDate.getTime());
            String toDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(toDate.getTime());

            // One connection serves all four checks and inserts, which all run on selectStmt.
            conn = RelationalAPI.getInstance().getConnection();
            selectStmt = conn.createStatement();
            updateStmt = conn.createStatement();

            String indexName = ESConstants.RAW_RCVD_TRAF_SCHEMA.getIndexName();
            createIndexDetailsInERPMetaTableIfNotExists(orgId, indexName, fromDateString, toDateString, selectStmt);

            indexName = ESConstants.RAW_SENT_TRAF_SCHEMA.getIndexName();
            createIndexDetailsInERPMetaTableIfNotExists(orgId, indexName, fromDateString, toDateString, selectStmt);

            // The extra name has no index of its own here. It holds a second watermark for the raw
            // sent index, which calculateTotals drives by RECORD_UPDATED_TIME instead of
            // RECORD_CREATED_TIME.
            indexName = ESConstants.RAW_SENT_TRAF_SCHEMA.getIndexName() + "extra";
            createIndexDetailsInERPMetaTableIfNotExists(orgId, indexName, fromDateString, toDateString, selectStmt);

            indexName = ESConstants.NDR_TRAF_SCHEMA.getIndexName();
            createIndexDetailsInERPMetaTableIfNotExists(orgId, indexName, fromDateString, toDateString, selectStmt);


        } catch (Exception ex) {
            // The stack trace is printed, and the exception is still passed to the caller after
            // the finally block closes everything.
            ex.printStackTrace();
            throw ex;
        } finally {
            // Statements are closed before the connection, and each close failure is swallowed so
            // that the remaining closes still run.
            if (selectStmt != null) {
                try {
                    selectStmt.close();
                } catch (Exception e) {
                    selectStmt = null;
                }
            }
            if (updateStmt != null) {
                try {
                    updateStmt.close();
                } catch (Exception e) {
                    updateStmt = null;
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
    }

    /**
     * Runs one aggregation pass for one org. It refreshes each MAX_ID, reads the windows from
     * ERP_ES_MetaTable, hands them to the alerter, and then aggregates sent, extra-sent and
     * received traffic, in that order, into the rollup indices. Each stage raises its own
     * ARCHIVE_ID only as its last step. Because the method is synchronized, runs on this instance
     * never overlap on the shared fields. If a stage throws, the exception goes to the caller and
     * the ARCHIVE_ID values of that stage and later stages stay as they were, so the next run
     * starts from the same point.
     */
    @Override
    public synchronized void calculateTotals(Long orgId, Long gatheringServerId, ArrayList<String> rawRcvdTrafTableNameList, ArrayList<String> rawSentTrafTableNameList, ArrayList<String> rawSentExtraTrafTableNameList, DLMailReceivedOnListener dlMailReceivedOnListener, MailBoxLastMailSentOnListener mbLastMailSentOnListener, MbxLastMailReceivedOnListener mbLastMailReceivedOnListener, DLLastMailSentOnListener dlLastMailSentOnListener, TrafficAlerter trafficAlerter) throws Exception {
        logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator::calculateTotals() started");

        Connection conn = null;
        Statement stmt = null, stmt1 = null, stmt2 = null;
        ResultSet rs = null, resultSet = null;
        ESIndexer runIndexer = null;

        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt1 = conn.createStatement();
            stmt2 = conn.createStatement();

            // Each list gets two entries when its meta row exists: index 0 holds MAX_ID, the upper
            // bound, and index 1 holds ARCHIVE_ID + 1, the lower bound. Example: MAX_ID 5000 and
            // ARCHIVE_ID 1000 give [5000, 1001], the window from 1001 to 5000. A missing row
            // leaves the list empty.
            ArrayList<Long> rcvdTableIDs = new ArrayList<>(), sentTablIDs = new ArrayList<>(), sentExtraTableIDs = new ArrayList<>(), ndrTableIDs = new ArrayList<>();
            esDataHandler = ESDataHandler.getInstance();
            // A new indexer for this run, named after the current thread. runIndexer keeps the
            // same reference so the catch block can destroy it if anything fails.
            esIndexer = esDataHandler.getCustomESIndexer("EmailTrafficAggregation" + Thread.currentThread());
            runIndexer = esIndexer;
            empUtil = EmpUtil.getInstance();
            // The per-org maps are loaded into fields at the start of each run, because the add*
            // helpers read them directly.
            mailboxEmailMailboxIdMap = empUtil.getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
            mailboxIdDepartmentIdMap = empUtil.getExchangeObjMaps(orgId).getMailboxIdDepartmentIdMap();
            this.organizationalUnitMap = ((ExchangeObjMaps) empUtil.getExchangeObjMaps().get(orgId)).getOrganizationalUnitMap();
            departmentHandler = DepartmentHandler.getInstance();
            this.recipientMap = empUtil.getExchangeObjMaps(orgId).getRecipientMailMap();
            ESConstants.RawRcvdTrafSchema rawrcvdtrafschema = ESConstants.RAW_RCVD_TRAF_SCHEMA;
            String tempRcvdTrafIndexName = rawrcvdtrafschema.getIndexName();
            // The received MAX_ID is refreshed only when the caller passed received raw tables. It
            // becomes the largest RECORD_CREATED_TIME in the received index for this org.
            if (rawRcvdTrafTableNameList.size() > 0) {
                Criteria criteria = new Criteria(Column.getColumn(tempRcvdTrafIndexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                Object maxValue = ESQueryAPI.getSingleAggregation(rawrcvdtrafschema.getIndexName(), "MAX_FIELD", "RECORD_CREATED_TIME", ESConstants.Operator.MAX, criteria);
                // Only a Double result updates MAX_ID; any other type leaves the stored value in
                // place. longValue drops any fraction, so for example 1.7E12 is stored as
                // 1700000000000.
                if (maxValue instanceof Double) {
                    Long max = ((Double) maxValue).longValue();
                    updateIndexDetailsInERPMetaTable(orgId, tempRcvdTrafIndexName, stmt1, "max_id", max);
                }
            }
            ESConstants.RawSentTrafSchema rawsenttrafschema = ESConstants.RAW_SENT_TRAF_SCHEMA;
            String tempSentTrafIndexName = rawsenttrafschema.getIndexName();
            // The sent MAX_ID is handled the same way: the largest RECORD_CREATED_TIME in the raw
            // sent index for this org, refreshed only when sent raw tables were passed.
            if (rawSentTrafTableNameList.size() > 0) {
                Criteria criteria = new Criteria(Column.getColumn(tempSentTrafIndexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                Object maxValue = ESQueryAPI.getSingleAggregation(rawsenttrafschema.getIndexName(), "MAX_FIELD", "RECORD_CREATED_TIME", ESConstants.Operator.MAX, criteria);
                if (maxValue instanceof Double) {
                    Long max = ((Double) maxValue).longValue();
                    updateIndexDetailsInERPMetaTable(orgId, tempSentTrafIndexName, stmt1, "max_id", max);
                }
            }
            // The meta-table name under which the extra-sent watermark is kept.
            String tempSentExtraTrafIndexName = rawsenttrafschema.getIndexName() + "extra";

            // The extra watermark is the largest RECORD_UPDATED_TIME in the raw sent index for
            // this org, not the largest RECORD_CREATED_TIME. The extra stage below therefore
            // selects its records by update time.
            if (rawSentExtraTrafTableNameList.size() > 0) {
                Criteria criteria = new Criteria(Column.getColumn(tempSentTrafIndexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                Object maxValue = ESQueryAPI.getSingleAggregation(rawsenttrafschema.getIndexName(), "MAX_FIELD", "RECORD_UPDATED_TIME", ESConstants.Operator.MAX, criteria);
                if (maxValue instanceof Double) {
                    Long max = ((Double) maxValue).longValue();
                    updateIndexDetailsInERPMetaTable(orgId, tempSentExtraTrafIndexName, stmt1, "max_id", max);
                }
            }
            // The NDR MAX_ID is refreshed on every run, without checking the raw table lists.
            ESConstants.NdrTrafSchema ndrTrafSchema = ESConstants.NDR_TRAF_SCHEMA;
            Criteria ndrCrit = new Criteria(Column.getColumn(ndrTrafSchema.getIndexName(), "ORG_ID"), orgId, QueryConstants.EQUAL);
            Object maxValue = ESQueryAPI.getSingleAggregation(ndrTrafSchema.getIndexName(), "MAX_FIELD", "RECORD_CREATED_TIME", ESConstants.Operator.MAX, ndrCrit);
            if (maxValue instanceof Double) {
                Long max = ((Double) maxValue).longValue();
                updateIndexDetailsInERPMetaTable(orgId, ndrTrafSchema.getIndexName(), stmt1, "max_id", max);
            }
            // These reads run after the MAX_ID updates on the same connection, so each window ends
            // at the value just stored. Each executeQuery on stmt closes the result set of the
            // previous query, as JDBC specifies.
            rs = stmt.executeQuery("select MAX_ID,ARCHIVE_ID,LOOKUP_INDEX_NAME from ERP_ES_MetaTable where LOOKUP_INDEX_NAME  = '" + tempRcvdTrafIndexName + "' AND ORG_ID = " + orgId);
            if (rs.next()) {
                rcvdTableIDs.add(rs.getLong(1));
                Long fromId = rs.getLong(2);
                rcvdTableIDs.add(fromId + 1);
            }
            rs = stmt.executeQuery("select MAX_ID,ARCHIVE_ID,LOOKUP_INDEX_NAME from ERP_ES_MetaTable where LOOKUP_INDEX_NAME = '" + tempSentTrafIndexName + "' AND ORG_ID = " + orgId);
            if (rs.next()) {
                sentTablIDs.add(rs.getLong(1));
                Long fromId = rs.getLong(2);
                sentTablIDs.add(fromId + 1);
            }
            // Reads the extra-sent window, with the same [MAX_ID, ARCHIVE_ID + 1] layout as the
            // other lists.
            rs = stmt.executeQuery("select MAX_ID, ARCHIVE_ID, LOOKUP_INDEX_NAME from ERP_ES_MetaTable where LOOKUP_INDEX_NAME ='" + tempSentExtraTrafIndexName + "' AND ORG_ID = " + orgId);
            if (rs.next()) {
                sentExtraTableIDs.add(rs.getLong(1));
                Long fromId = rs.getLong(2);
                sentExtraTableIDs.add(fromId + 1);
            }
            // Reads the NDR window. In this class it is used only by the alerter and by the
            // ARCHIVE_ID update at the end of the run.
            rs = stmt.executeQuery("select MAX_ID, ARCHIVE_ID, LOOKUP_INDEX_NAME from ERP_ES_MetaTable where LOOKUP_INDEX_NAME ='" + ndrTrafSchema.getIndexName() + "' AND ORG_ID = " + orgId);
            if (rs.next()) {
                ndrTableIDs.add(rs.getLong(1));
                Long fromId = rs.getLong(2);
                ndrTableIDs.add(fromId + 1);
            }
            // The alerter gets the windows before any aggregation starts, so it sees the same
            // bounds the stages below use.
            trafficAlerter.setTrafTablesMaxIdDetails(rcvdTableIDs, sentTablIDs, sentExtraTableIDs);
            trafficAlerter.setNdrTrafDetails(ndrTrafSchema.getIndexName(), ndrTableIDs);
            // Rollup schemas. Here their index names are used only to refresh those indices before
            // each step writes to them.
            ESConstants.MailboxSentTrafSchema mailboxsenttrafschema = ESConstants.MAILBOX_SENT_TRAF_SCHEMA;
            ESConstants.MailboxRcvdTrafSchema mailboxrcvdtrafschema = ESConstants.MAILBOX_RCVD_TRAF_SCHEMA;
            ESConstants.OUSentTrafSchema ouSentTrafSchema = ESConstants.OU_SENT_TRAF_SCHEMA;
            ESConstants.OURcvdTrafSchema ouRcvdTrafSchema = ESConstants.OU_RCVD_TRAF_SCHEMA;
            ESConstants.GroupSentTrafSchema groupSentTrafSchema = ESConstants.GROUP_SENT_TRAF_SCHEMA;
            ESConstants.GroupRcvdTrafSchema groupRcvdTrafSchema = ESConstants.GROUP_RCVD_TRAF_SCHEMA;
            ESConstants.DistGroupSentTrafSchema distGroupSentTrafSchema = ESConstants.DIST_GROUP_SENT_TRAF_SCHEMA;
            ESConstants.DistGroupRcvdTrafSchema distGroupRcvdTrafSchema = ESConstants.DIST_GROUP_RCVD_TRAF_SCHEMA;

            // Sent stage, run only when sent raw tables were passed. In order it writes the
            // mailbox, group and OU sent rollups, the distribution-group sent and received
            // rollups, the mailbox last-sent times, the org summary, the custom-recipient traffic,
            // and the distribution-group last-sent and last-received times. Then it raises the
            // sent ARCHIVE_ID.
            if (rawSentTrafTableNameList.size() > 0) {
                try {
                    logger.log(Level.INFO, Thread.currentThread() + "ESLogAggregator Entering RawSentTraf Index Aggregation");
                    // Both bounds are RECORD_CREATED_TIME values: max is MAX_ID and min is
                    // ARCHIVE_ID + 1.
                    Long max = sentTablIDs.get(0);
                    Long min = sentTablIDs.get(1);
                    logger.log(Level.INFO, Thread.currentThread() + "RawSentTraffic Index min date in milliseconds :: " + min);
                    logger.log(Level.INFO, Thread.currentThread() + "RawSentTraffic Index max date in milliseconds :: " + max);
                    String indexName = rawsenttrafschema.getIndexName();
                    // The raw index and every rollup index this part touches are refreshed before
                    // the aggregation runs.
                    ESHandler.refreshIndices(new String[]{indexName.toLowerCase()});
                    ESHandler.refreshIndices(new String[]{ouSentTrafSchema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{mailboxsenttrafschema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{groupSentTrafSchema.getIndexName().toLowerCase()});
                    // Buckets by sender, then by a half-hour DATE histogram whose keys use the
                    // yyyy-MM-dd'T'HH:mm:ss format. Each output row is one sender in one half-hour
                    // slot.
                    String indexAggregationOrder = "SENDER_ADDRESS,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    ESQuery esQuery = new ESQuery(indexName, indexAggregationOrder);
                    // COUNT counts matching records, while DISTINCT counts unique MESSAGE_ID
                    // values. Three records that share one id give 3 and 1.
                    ColumnConfiguration noOfMessageSent = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_SENT", true, null);
                    ColumnConfiguration volOfMessageSent = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS_SENT", true, null);
                    ColumnConfiguration actualNoOfMessageSent = new ColumnConfiguration("DISTINCT(MESSAGE_ID)", "ACTUAL_NO_OF_MSGS_SENT", true, null);
                    // The fourth argument is a script applied to each value. SUM(INTERNAL) with
                    // _value == 1 ? 1 : 0 counts internal records, and the external column counts
                    // records with INTERNAL equal to 0. Example: INTERNAL values 1, 0 and 1 give 2
                    // internal and 1 external.
                    ColumnConfiguration noOfInternalMessageSent = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_INT_MSGS_SENT", true, "_value == 1 ? 1 : 0");
                    // A volume column adds a record's size only when its INTERNAL flag matches.
                    // Sizes 100 (internal) and 300 (external) give VOL_OF_INT 100 and VOL_OF_EXT
                    // 300.
                    ColumnConfiguration volOfInternalMessageSent = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_INT_MSGS_SENT", true, "doc.INTERNAL.value == 1 ? _value : 0");
                    ColumnConfiguration noOfExternalMessageSent = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_EXT_MSGS_SENT", true, "_value == 0 ? 1 : 0");
                    ColumnConfiguration volOfExternalMessageSent = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_EXT_MSGS_SENT", true, "doc.INTERNAL.value == 0 ? _value : 0");
                    List<ColumnConfiguration> columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(noOfMessageSent);
                    columnConfigurationList.add(volOfMessageSent);
                    columnConfigurationList.add(actualNoOfMessageSent);
                    columnConfigurationList.add(noOfInternalMessageSent);
                    columnConfigurationList.add(volOfInternalMessageSent);
                    columnConfigurationList.add(noOfExternalMessageSent);
                    columnConfigurationList.add(volOfExternalMessageSent);
                    // TYPE 1 selects the records that are rolled up per mailbox here. TYPE 4 is
                    // used for the distribution-group steps.
                    Criteria criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 1, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    // Both bounds stay 0 unless a DATE range is found. In that case every step
                    // below takes its single-call branch.
                    Long sentMinDateInMilliSecond = 0L, sentMaxDateInMilliSecond = 0L;

                    // The DATE range is read across every index that matches rawsenttraf*, limited
                    // to this org and the RECORD_CREATED_TIME window. It decides whether the steps
                    // below slice the work by day.
                    Criteria dateCriteria = new Criteria(Column.getColumn("rawsenttraf*", "ORG_ID"), orgId, QueryConstants.EQUAL);
                    dateCriteria = dateCriteria.and(new Criteria(Column.getColumn("rawsenttraf*", "RECORD_CREATED_TIME"), new Long[] { min, max }, QueryConstants.BETWEEN));
                    Object minDate = ESQueryAPI.getSingleAggregation("rawsenttraf*", "MIN_DATE", "DATE", ESConstants.Operator.MIN, dateCriteria);
                    // A result that is not a Double, or that equals negative infinity, leaves both
                    // bounds at 0. The max is read only after a usable min is found. If the max is
                    // not a Double it stays 0, min + ONE_DAY is not below 0, and the single call
                    // is used.
                    if (minDate instanceof Double && !(minDate.equals(Double.NEGATIVE_INFINITY))) {
                        sentMinDateInMilliSecond = ((Double) minDate).longValue();
                        Object maxDate = ESQueryAPI.getSingleAggregation("rawsenttraf*", "MAX_DATE", "DATE", ESConstants.Operator.MAX, dateCriteria);
                        if(maxDate instanceof Double) {
                            sentMaxDateInMilliSecond = ((Double) maxDate).longValue();
                        }
                    }
                    // A DATE range wider than one day is aggregated one inclusive slice at a time,
                    // and each slice starts 1 ms after the previous one ended. Example: min 0 and
                    // max 200,000,000 give the slices 0–86,400,000, 86,400,001–172,800,001 and
                    // 172,800,002–200,000,000. The next start, 200,000,001, is past max, so the
                    // loop stops.
                    if (sentMinDateInMilliSecond + ONE_DAY < sentMaxDateInMilliSecond) {
                        Long tempSentMinDateInMilliSecond = sentMinDateInMilliSecond;
                        while (true) {
                            Long tempSentMaxDateInMilliSecond = tempSentMinDateInMilliSecond + ONE_DAY;
                            // Cuts the last slice off at the overall max.
                            tempSentMaxDateInMilliSecond = tempSentMaxDateInMilliSecond > sentMaxDateInMilliSecond ? sentMaxDateInMilliSecond: tempSentMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentMinDateInMilliSecond, tempSentMaxDateInMilliSecond}, QueryConstants.BETWEEN);

                            // Each slice keeps the full TYPE, window and org filter, so slicing
                            // only narrows the DATE range.
                            oneDayCriteria = oneDayCriteria.and(criteria);
                            logger.log(Level.INFO, Thread.currentThread() + "MailboxSentTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Started");
                            // The same esQuery and column list serve every slice. Each call pages
                            // through its own results and ends with a flush.
                            addTrafficAggregation(esQuery, columnConfigurationList, oneDayCriteria, "SENDER_ADDRESS", "mailboxsenttraf" , "groupsenttraf", "ousenttraf", orgId);
                            logger.log(Level.INFO, Thread.currentThread() + "MailboxSentTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Ended");
                            tempSentMinDateInMilliSecond = tempSentMaxDateInMilliSecond + 1;
                            if (tempSentMinDateInMilliSecond > sentMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        // A range of one day or less, or no range found at all, is aggregated in
                        // one call using only the window filter.
                        addTrafficAggregation(esQuery, columnConfigurationList, criteria, "SENDER_ADDRESS", "mailboxsenttraf" , "groupsenttraf", "ousenttraf",  orgId);
                    }
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Sent traffic data for MailboxSentTraf");
                    // Distribution-group sent rows reuse the esQuery from the mailbox step, which
                    // buckets by SENDER_ADDRESS, and the same seven columns. Only the TYPE filter
                    // changes, to 4.
                    ESHandler.refreshIndices(new String[]{distGroupSentTrafSchema.getIndexName().toLowerCase()});
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator entering sent traffic Distribution Group");
                    criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 4, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    // Sliced by day with the same sent DATE bounds as the mailbox step.
                    if (sentMinDateInMilliSecond + ONE_DAY < sentMaxDateInMilliSecond) {
                        Long tempSentMinDateInMilliSecond = sentMinDateInMilliSecond;
                        while (true) {
                            Long tempSentMaxDateInMilliSecond = tempSentMinDateInMilliSecond + ONE_DAY;
                            tempSentMaxDateInMilliSecond = tempSentMaxDateInMilliSecond > sentMaxDateInMilliSecond ? sentMaxDateInMilliSecond : tempSentMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentMinDateInMilliSecond, tempSentMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                            oneDayCriteria = oneDayCriteria.and(criteria);
                            logger.log(Level.INFO, Thread.currentThread() + "DistributionGroupSentTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Started");
                            addDistributionGroupSentTrafficAggregation(orgId, esQuery, columnConfigurationList, oneDayCriteria);
                            logger.log(Level.INFO, Thread.currentThread() + "DistributionGroupSentTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Ended");
                            tempSentMinDateInMilliSecond = tempSentMaxDateInMilliSecond + 1;
                            if (tempSentMinDateInMilliSecond > sentMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        addDistributionGroupSentTrafficAggregation(orgId, esQuery, columnConfigurationList, criteria);
                    }
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator completed sent traffic Distribution Group");
                    ESHandler.refreshIndices(new String[]{distGroupRcvdTrafSchema.getIndexName().toLowerCase()});
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator entering rcvd traffic Distribution Group");
                    // Distribution-group received rows also come from the raw sent index. They are
                    // bucketed by RECIPIENT_ADDRESS, filtered on EVENT_ID 9999 instead of TYPE,
                    // and sliced with the sent DATE bounds.
                    indexAggregationOrder = "RECIPIENT_ADDRESS,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    esQuery = new ESQuery(indexName, indexAggregationOrder);
                    criteria = new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN);
                    Criteria eventCriteria = new Criteria(Column.getColumn(indexName, "EVENT_ID"), 9999, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    criteria = criteria.and(eventCriteria);
                    // The received columns match the sent ones except for the DISTINCT count, six
                    // columns in all.
                    ColumnConfiguration noOfMessageRcvd = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_RCVD", true, null);
                    ColumnConfiguration volOfMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS_RCVD", true, null);
                    ColumnConfiguration noOfInternalMessageRcvd = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_INT_MSGS_RCVD", true, "_value == 1 ? 1 : 0");
                    ColumnConfiguration volOfInternalMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_INT_MSGS_RCVD", true, "doc.INTERNAL.value == 1 ? _value : 0");
                    ColumnConfiguration noOfExternalMessageRcvd = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_EXT_MSGS_RCVD", true, "_value == 0 ? 1 : 0");
                    ColumnConfiguration volOfExternalMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_EXT_MSGS_RCVD", true, "doc.INTERNAL.value == 0 ? _value : 0");
                    columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(noOfMessageRcvd);
                    columnConfigurationList.add(volOfMessageRcvd);
                    columnConfigurationList.add(noOfInternalMessageRcvd);
                    columnConfigurationList.add(volOfInternalMessageRcvd);
                    columnConfigurationList.add(noOfExternalMessageRcvd);
                    columnConfigurationList.add(volOfExternalMessageRcvd);

                    if (sentMinDateInMilliSecond + ONE_DAY < sentMaxDateInMilliSecond) {
                        Long tempSentMinDateInMilliSecond = sentMinDateInMilliSecond;
                        while (true) {
                                Long tempSentMaxDateInMilliSecond = tempSentMinDateInMilliSecond + ONE_DAY;
                                tempSentMaxDateInMilliSecond = tempSentMaxDateInMilliSecond > sentMaxDateInMilliSecond ? sentMaxDateInMilliSecond : tempSentMaxDateInMilliSecond;

                                Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentMinDateInMilliSecond, tempSentMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                                oneDayCriteria = oneDayCriteria.and(criteria);

                                logger.log(Level.INFO, Thread.currentThread() + "DistributionGroupReceiveTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Started");
                                addDistributionGroupReceiveTrafficAggregation(orgId, esQuery, columnConfigurationList, oneDayCriteria);
                                logger.log(Level.INFO, Thread.currentThread() + "DistributionGroupReceiveTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Ended");
                                tempSentMinDateInMilliSecond = tempSentMaxDateInMilliSecond + 1;
                                if (tempSentMinDateInMilliSecond > sentMaxDateInMilliSecond) {
                                    break;
                                }
                        }
                    } else {
                        addDistributionGroupReceiveTrafficAggregation(orgId, esQuery, columnConfigurationList, criteria);
                    }

                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator completed rcvd traffic Distribution Group");
                    // Mailbox last-sent times: MAX(DATE) per sender over every TYPE 1 record of
                    // this org. No RECORD_CREATED_TIME window is applied, so every sender is
                    // visited on every run. A failure here is printed and logged, and the stage
                    // carries on.
                    try {
                        indexAggregationOrder = "SENDER_ADDRESS,TERMS";
                        esQuery = new ESQuery(indexName, indexAggregationOrder);
                        criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 1, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));

                        Map<String, Object> afterKeyMap = null;
                        Map<String, Object> resultMap;
                        int resultMapCount;
                        // Paging: startCount grows by 50000 each round and afterKey carries the
                        // composite position forward. The loop ends on the first page with fewer
                        // than 50000 rows. Example: 120,000 senders give pages of 50000, 50000 and
                        // 20000. Exactly 100,000 senders take a third call that returns nothing.
                        int startCount = 1;
                        columnConfigurationList = new ArrayList<>();
                        columnConfigurationList.add(new ColumnConfiguration("MAX(DATE)", "DATE", true, null));
                        do {
                            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
                            // When a page has no afterKey, the previous one is kept for the next
                            // call.
                            if (resultMap.get("afterKey") != null) {
                                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
                            }
                            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                                String mailAddr = (String) map.get("SENDER_ADDRESS");
                                // Converts the bucket's DATE from the T-separated form to
                                // yyyy-MM-dd HH:mm:ss; the T between date and time becomes a
                                // space.
                                String lastMailSent = TimeUtil.changeDateTimeFormat(map.get("DATE").toString(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                // Only the address and the last-sent time are set. The listener
                                // gets one Mailbox per sender.
                                Mailbox mailbox = new Mailbox();
                                mailbox.setMail(mailAddr);
                                mailbox.setLastMailSentOn(lastMailSent);
                                mbLastMailSentOnListener.updateData(mailbox);
                            }
                            startCount = startCount + AGGREGATION_RANGE;
                            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
                        } while (resultMapCount == AGGREGATION_RANGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.log(Level.INFO, "ESLogAggregator while updating Mailbox Last Mail Received time");
                    }
                    // Org summary for sent traffic: one row per org per half hour, built with the
                    // same seven sent columns over the window.
                    ESHandler.refreshIndices(new String[]{ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName().toLowerCase()});
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering Sent traffic data for OrgSummaryTraf");
                    indexAggregationOrder = "ORG_ID,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    esQuery = new ESQuery(indexName, indexAggregationOrder);
                    ColumnConfiguration noOfMsgSentColumn = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_SENT", true, null);
                    ColumnConfiguration volOfMsgSentColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS_SENT", true, null);
                    ColumnConfiguration actualNoOfMsgSentColumn = new ColumnConfiguration("DISTINCT(MESSAGE_ID)", "ACTUAL_NO_OF_MSGS_SENT", true, null);
                    ColumnConfiguration internalMessageSentColumn = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_INT_MSGS_SENT", true, "_value == 1 ? 1 : 0");
                    ColumnConfiguration externalMessageSentColumn = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_EXT_MSGS_SENT", true, "_value == 0 ? 1 : 0");
                    ColumnConfiguration internalMessageSentSizeColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_INT_MSGS_SENT", true, "doc.INTERNAL.value == 1 ? _value : 0");
                    ColumnConfiguration externalMessageSentSizeColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_EXT_MSGS_SENT", true, "doc.INTERNAL.value == 0 ? _value : 0");
                    columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(noOfMsgSentColumn);
                    columnConfigurationList.add(volOfMsgSentColumn);
                    columnConfigurationList.add(actualNoOfMsgSentColumn);
                    columnConfigurationList.add(internalMessageSentColumn);
                    columnConfigurationList.add(externalMessageSentColumn);
                    columnConfigurationList.add(internalMessageSentSizeColumn);
                    columnConfigurationList.add(externalMessageSentSizeColumn);
                    // There is no TYPE filter here, so records of every TYPE in the window count
                    // toward the org summary.
                    Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                    orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));

                    if (sentMinDateInMilliSecond + ONE_DAY < sentMaxDateInMilliSecond) {
                        Long tempSentMinDateInMilliSecond = sentMinDateInMilliSecond;
                        while (true) {
                                Long tempSentMaxDateInMilliSecond = tempSentMinDateInMilliSecond + ONE_DAY;
                                tempSentMaxDateInMilliSecond = tempSentMaxDateInMilliSecond > sentMaxDateInMilliSecond ? sentMaxDateInMilliSecond : tempSentMaxDateInMilliSecond;
                                Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentMinDateInMilliSecond, tempSentMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                                oneDayCriteria = oneDayCriteria.and(orgCrit);

                                logger.log(Level.INFO, Thread.currentThread() + "OrgSummaryTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Started");
                                addOrgSummaryTraffic(esQuery, columnConfigurationList, oneDayCriteria);
                                logger.log(Level.INFO, Thread.currentThread() + "OrgSummaryTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Ended");
                                tempSentMinDateInMilliSecond = tempSentMaxDateInMilliSecond + 1;
                                if (tempSentMinDateInMilliSecond > sentMaxDateInMilliSecond) {
                                    break;
                                }
                        }
                    } else {
                        addOrgSummaryTraffic(esQuery, columnConfigurationList, orgCrit);
                    }
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Sent traffic data for OrgSummaryTraf");
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering sent traf data for CustomRecepTraf");
                    // Buckets by sender, recipient and half hour, limited below to the recipient
                    // addresses taken from the database.
                    indexAggregationOrder = "SENDER_ADDRESS,TERMS;RECIPIENT_ADDRESS,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    esQuery = new ESQuery(indexName, indexAggregationOrder);
                    // The selector and the table query over MailEnabledUsers and Contacts are
                    // passed to ESUtils.getESSelectValueFromDB. Its string result becomes the
                    // recipient filter.
                    esQuery.setTableESSelector("TARGET_ADDRESS");
                    esQuery.setTableQuery("SELECT ${TABLE_ES_SELECTOR} from MailEnabledUsers union SELECT ${TABLE_ES_SELECTOR} from Contacts");
                    String selectValue = ESUtils.getESSelectValueFromDB(esQuery, orgId, null, null, true, new HashMap<>());
                    // A null result skips the custom-recipient step. Otherwise the parentheses are
                    // removed and the rest is split on commas, so (a,b) becomes the list a, b,
                    // which is used as an IN filter on RECIPIENT_ADDRESS.
                    if (selectValue != null) {
                        selectValue = selectValue.replace(")", "");
                        selectValue = selectValue.replace("(", "");
                        List<String> selectList = Arrays.asList(selectValue.split(","));
                        // Only count and volume are kept for each sender and recipient pair.
                        ColumnConfiguration noOfMsgsColumn = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS", true, null);
                        ColumnConfiguration noOfMsgsSizeColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS", true, null);
                        List<ColumnConfiguration> customRecpColumnConfigurationList = new ArrayList<>();
                        customRecpColumnConfigurationList.add(noOfMsgsColumn);
                        customRecpColumnConfigurationList.add(noOfMsgsSizeColumn);
                        Criteria customRecpCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                        customRecpCrit = customRecpCrit.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                        customRecpCrit = customRecpCrit.and(new Criteria(Column.getColumn(indexName, "RECIPIENT_ADDRESS"), selectList.toArray(), QueryConstants.IN));
                        // The custom-recipient index is refreshed only when this step actually
                        // runs.
                        ESHandler.refreshIndices(new String[]{ESConstants.CUSTOM_RECP_TRAF_SCHEMA.getIndexName().toLowerCase()});
                        // Sliced by day with the sent DATE bounds, like the other sent steps.
                        if (sentMinDateInMilliSecond + ONE_DAY < sentMaxDateInMilliSecond) {
                            Long tempSentMinDateInMilliSecond = sentMinDateInMilliSecond;

                            while (true) {
                                Long tempSentMaxDateInMilliSecond = tempSentMinDateInMilliSecond + ONE_DAY;
                                tempSentMaxDateInMilliSecond = tempSentMaxDateInMilliSecond > sentMaxDateInMilliSecond ? sentMaxDateInMilliSecond : tempSentMaxDateInMilliSecond;
                                Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentMinDateInMilliSecond, tempSentMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                                oneDayCriteria = oneDayCriteria.and(customRecpCrit);

                                logger.log(Level.INFO, Thread.currentThread() + "CustomRecipientTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Started");
                                addCustomRecipientTraffic(orgId, customRecpColumnConfigurationList, esQuery, oneDayCriteria);
                                logger.log(Level.INFO, Thread.currentThread() + "CustomRecipientTraffic Index aggregation From " + tempSentMinDateInMilliSecond + " To " + tempSentMaxDateInMilliSecond + " Ended");
                                tempSentMinDateInMilliSecond = tempSentMaxDateInMilliSecond + 1;
                                if (tempSentMinDateInMilliSecond > sentMaxDateInMilliSecond) {
                                    break;
                                }
                            }
                        } else {
                            addCustomRecipientTraffic(orgId, customRecpColumnConfigurationList, esQuery, customRecpCrit);
                        }
                    }
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed sent traf data for CustomRecepTraf");

                    // Distribution-group last-sent times: MAX(DATE) per sender over every TYPE 4
                    // record of this org, with no window, passed to dlLastMailSentOnListener.
                    // Errors are printed and logged, and the stage goes on.
                    try {
                        indexAggregationOrder = "SENDER_ADDRESS,TERMS";
                        esQuery = new ESQuery(indexName, indexAggregationOrder);
                        criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 4, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));

                        Map<String, Object> afterKeyMap = null;
                        Map<String, Object> resultMap;
                        int resultMapCount;
                        int startCount = 1;
                        columnConfigurationList = new ArrayList<>();
                        columnConfigurationList.add(new ColumnConfiguration("MAX(DATE)", "DATE", true, null));
                        do {
                            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
                            if (resultMap.get("afterKey") != null) {
                                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
                            }
                            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                                String mailAddr = (String) map.get("SENDER_ADDRESS");
                                String lastMailSent = TimeUtil.changeDateTimeFormat(map.get("DATE").toString(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                DistributionGroup dg = new DistributionGroup();
                                dg.setMail(mailAddr);
                                dg.setLastMailSentOn(lastMailSent);
                                dlLastMailSentOnListener.updateData(dg);
                            }
                            startCount = startCount + AGGREGATION_RANGE;
                            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
                        } while (resultMapCount == AGGREGATION_RANGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.log(Level.INFO, "ESLogAggregator while updating Distribution Group Last Mail Sent time");
                    }

                    // Distribution-group last-received times: MAX(DATE) per recipient over every
                    // EVENT_ID 9999 record of this org, with no window, passed to
                    // dlMailReceivedOnListener.
                    try {
                        indexAggregationOrder = "RECIPIENT_ADDRESS,TERMS";
                        esQuery = new ESQuery(indexName, indexAggregationOrder);
                        eventCriteria = new Criteria(Column.getColumn(indexName, "EVENT_ID"), 9999, QueryConstants.EQUAL);
                        eventCriteria = eventCriteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                        Map<String, Object> afterKeyMap = null;
                        Map<String, Object> resultMap;
                        int resultMapCount;
                        int startCount = 1;
                        columnConfigurationList = new ArrayList<>();
                        columnConfigurationList.add(new ColumnConfiguration("MAX(DATE)", "DATE", true, null));
                        do {
                            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, eventCriteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
                            if (resultMap.get("afterKey") != null) {
                                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
                            }
                            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                                String mailAddr = (String) map.get("RECIPIENT_ADDRESS");
                                String lastMailReceived = TimeUtil.changeDateTimeFormat(map.get("DATE").toString(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                DistributionGroup dg = new DistributionGroup();
                                dg.setMail(mailAddr);
                                dg.setLastMailReceivedOn(lastMailReceived);
                                dlMailReceivedOnListener.updateData(dg);
                            }
                            startCount = startCount + AGGREGATION_RANGE;
                            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
                        } while (resultMapCount == AGGREGATION_RANGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.log(Level.INFO, "ESLogAggregator while updating Distribution Group Last Mail Received time");
                    }

                    // The sent ARCHIVE_ID is raised to this window's MAX_ID, so the next run
                    // starts at MAX_ID + 1. This is the last step of the stage, so a failure in
                    // any step before it leaves the whole window to be aggregated again.
                    updateIndexDetailsInERPMetaTable(orgId, tempSentTrafIndexName, stmt1, "ARCHIVE_ID", sentTablIDs.get(0));

                } catch (Exception ex) {
                    // The error is logged at FINE and rethrown. The extra, received and NDR steps
                    // do not run, and the indexer is destroyed without a flush.
                    logger.log(Level.FINE, Thread.currentThread() + " ESLogAggregator Error Occured While Aggregate RawSentTraf Index. " + ex.getMessage());
                    throw ex;
                }
            }

            // Extra-sent stage. It aggregates TYPE 1 and TYPE 4 sent records whose
            // RECORD_UPDATED_TIME falls in the extra window, into the same mailbox, group, OU and
            // distribution-group sent indices. It produces to, cc and bcc counts instead of
            // message counts.
            if (rawSentExtraTrafTableNameList.size() > 0) {
                try {
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering Temp RawSentExtraTraf Index Aggregation");
                    // Both bounds are RECORD_UPDATED_TIME values from the extra meta row.
                    Long max = sentExtraTableIDs.get(0);
                    Long min = sentExtraTableIDs.get(1);
                    logger.log(Level.INFO, Thread.currentThread() + "RawSentExtraTraffic Index min date in milliseconds :: " + min);
                    logger.log(Level.INFO, Thread.currentThread() + "RawSentExtraTraffic Index max date in milliseconds :: " + max);
                    String indexName = rawsenttrafschema.getIndexName();
                    ESHandler.refreshIndices(new String[]{indexName.toLowerCase()});
                    ESHandler.refreshIndices(new String[]{groupSentTrafSchema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{ouSentTrafSchema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{mailboxsenttrafschema.getIndexName().toLowerCase()});
                    String indexAggregationOrder = "SENDER_ADDRESS,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    ESQuery esQuery = new ESQuery(indexName, indexAggregationOrder);
                    // SUM() with a script counts records by RECIPIENT_ADDRESS_TYPE: to, cc and bcc
                    // each add 1 to their own column. Example: the types to, to and bcc give 2, 0
                    // and 1.
                    ColumnConfiguration toStatus = new ColumnConfiguration("SUM()", "TO_STATUS_COUNT", true, "doc.RECIPIENT_ADDRESS_TYPE.value == 'to' ? 1 : 0");
                    ColumnConfiguration ccStatus = new ColumnConfiguration("SUM()", "CC_STATUS_COUNT", true, "doc.RECIPIENT_ADDRESS_TYPE.value == 'cc' ? 1 : 0");
                    ColumnConfiguration bccStatus = new ColumnConfiguration("SUM()", "BCC_STATUS_COUNT", true, "doc.RECIPIENT_ADDRESS_TYPE.value == 'bcc' ? 1 : 0");
                    List<ColumnConfiguration> columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(toStatus);
                    columnConfigurationList.add(ccStatus);
                    columnConfigurationList.add(bccStatus);
                    Criteria criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 1, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "RECORD_UPDATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    Long sentExtraMinDateInMilliSecond = 0L, sentExtraMaxDateInMilliSecond = 0L;

                    // The slicing bounds come from the DATE values of records whose
                    // RECORD_UPDATED_TIME falls in the extra window.
                    Criteria dateCriteria = new Criteria(Column.getColumn("rawsenttraf*", "ORG_ID"), orgId, QueryConstants.EQUAL);
                    dateCriteria = dateCriteria.and(new Criteria(Column.getColumn("rawsenttraf*", "RECORD_UPDATED_TIME"), new Long[] { min, max }, QueryConstants.BETWEEN));
                    Object minDate = ESQueryAPI.getSingleAggregation("rawsenttraf*", "MIN_DATE", "DATE", ESConstants.Operator.MIN, dateCriteria);
                    if (minDate instanceof Double && !(minDate.equals(Double.NEGATIVE_INFINITY))) {
                        sentExtraMinDateInMilliSecond = ((Double) minDate).longValue();
                        Object maxDate = ESQueryAPI.getSingleAggregation(rawsenttrafschema.getIndexName(), "MAX_DATE", "DATE", ESConstants.Operator.MAX, dateCriteria);
                        if(maxDate instanceof Double) {
                            sentExtraMaxDateInMilliSecond = ((Double) maxDate).longValue();
                        }
                    }
                    // Sliced by day in the same way as the sent stage, with the extra DATE bounds.
                    if (sentExtraMinDateInMilliSecond + ONE_DAY < sentExtraMaxDateInMilliSecond) {
                        Long tempSentExtraMinDateInMilliSecond = sentExtraMinDateInMilliSecond;

                        while (true) {
                            Long tempSentExtraMaxDateInMilliSecond = tempSentExtraMinDateInMilliSecond + ONE_DAY;
                            tempSentExtraMaxDateInMilliSecond = tempSentExtraMaxDateInMilliSecond > sentExtraMaxDateInMilliSecond ? sentExtraMaxDateInMilliSecond : tempSentExtraMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentExtraMinDateInMilliSecond, tempSentExtraMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                            oneDayCriteria = oneDayCriteria.and(criteria);

                            logger.log(Level.INFO, Thread.currentThread() + "MailboxSentTraffic Index aggregation From " + tempSentExtraMinDateInMilliSecond + " To " + tempSentExtraMaxDateInMilliSecond + " Started");
                            addTrafficAggregation(esQuery, columnConfigurationList, oneDayCriteria, "SENDER_ADDRESS", "mailboxsenttraf" , "groupsenttraf", "ousenttraf", orgId);
                            logger.log(Level.INFO, Thread.currentThread() + "MailboxSentTraffic Index aggregation From " + tempSentExtraMinDateInMilliSecond + " To " + tempSentExtraMaxDateInMilliSecond + " Ended");
                            tempSentExtraMinDateInMilliSecond = tempSentExtraMaxDateInMilliSecond + 1;
                            if (tempSentExtraMinDateInMilliSecond > sentExtraMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        addTrafficAggregation(esQuery, columnConfigurationList, criteria, "SENDER_ADDRESS", "mailboxsenttraf" , "groupsenttraf", "ousenttraf", orgId);
                    }

                    // Distribution-group sent rows reuse the to, cc and bcc columns and the same
                    // esQuery, with TYPE 4 and the RECORD_UPDATED_TIME window.
                    ESHandler.refreshIndices(new String[]{distGroupSentTrafSchema.getIndexName().toLowerCase()});
                    criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 4, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "RECORD_UPDATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    if (sentExtraMinDateInMilliSecond + ONE_DAY < sentExtraMaxDateInMilliSecond) {
                        Long tempSentExtraMinDateInMilliSecond = sentExtraMinDateInMilliSecond;
                        while (true) {
                                Long tempSentExtraMaxDateInMilliSecond = tempSentExtraMinDateInMilliSecond + ONE_DAY;
                                tempSentExtraMaxDateInMilliSecond = tempSentExtraMaxDateInMilliSecond > sentExtraMaxDateInMilliSecond ? sentExtraMaxDateInMilliSecond : tempSentExtraMaxDateInMilliSecond;
                                Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempSentExtraMinDateInMilliSecond, tempSentExtraMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                                oneDayCriteria = oneDayCriteria.and(criteria);
                                logger.log(Level.INFO, Thread.currentThread() + "DistributionGroupSentTraffic Index aggregation From " + tempSentExtraMinDateInMilliSecond + " To " + tempSentExtraMaxDateInMilliSecond + " Started");
                                addDistributionGroupSentTrafficAggregation(orgId, esQuery, columnConfigurationList, oneDayCriteria);
                                logger.log(Level.INFO, Thread.currentThread() + "DistributionSentTraffic Index aggregation From " + tempSentExtraMinDateInMilliSecond + " To " + tempSentExtraMaxDateInMilliSecond + " Ended");
                                tempSentExtraMinDateInMilliSecond = tempSentExtraMaxDateInMilliSecond + 1;
                                if (tempSentExtraMinDateInMilliSecond > sentExtraMaxDateInMilliSecond) {
                                    break;
                                }
                        }
                    } else {
                        addDistributionGroupSentTrafficAggregation(orgId, esQuery, columnConfigurationList, criteria);
                    }

                    // Raises the extra ARCHIVE_ID to the extra MAX_ID once both steps have
                    // finished.
                    updateIndexDetailsInERPMetaTable(orgId, tempSentExtraTrafIndexName, stmt1, "ARCHIVE_ID", sentExtraTableIDs.get(0));
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Temp RawSentExtraTraf Index Aggregation");
                } catch (Exception ex) {
                    logger.log(Level.FINE, Thread.currentThread() + " ESLogAggregator Error Occured While Aggregating Temp RawSentExtraTraf. " + ex.getMessage());
                    throw ex;
                }
            }

            // Received stage. It writes the mailbox, group and OU received rollups, the mailbox
            // last-received times, the server-to-server traffic, the org summary and the
            // delivery-delay counts, and then raises the received ARCHIVE_ID.
            if (rawRcvdTrafTableNameList.size() > 0) {
                try {
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering RawRcvdTraf Index Aggregation");
                    Long max = rcvdTableIDs.get(0);
                    Long min = rcvdTableIDs.get(1);
                    logger.log(Level.INFO, Thread.currentThread() + "RawReceivedTraffic Index min date in milliseconds :: " + min);
                    logger.log(Level.INFO, Thread.currentThread() + "RawReceivedTraffic Index max date in milliseconds :: " + max);
                    String indexName = rawrcvdtrafschema.getIndexName();
                    ESHandler.refreshIndices(new String[]{indexName.toLowerCase()});
                    ESHandler.refreshIndices(new String[]{groupRcvdTrafSchema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{ouRcvdTrafSchema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{mailboxrcvdtrafschema.getIndexName().toLowerCase()});
                    // One row per recipient per half hour.
                    String indexAggregationOrder = "RECIPIENT_ADDRESS,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    ESQuery esQuery = new ESQuery(indexName, indexAggregationOrder);
                    ColumnConfiguration noOfMessageRcvd = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_RCVD", true, null);
                    ColumnConfiguration volOfMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS_RCVD", true, null);
                    ColumnConfiguration noOfInternalMessageRcvd = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_INT_MSGS_RCVD", true, "_value == 1 ? 1 : 0");
                    ColumnConfiguration volOfInternalMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_INT_MSGS_RCVD", true, "doc.INTERNAL.value == 1 ? _value : 0");
                    ColumnConfiguration noOfExternalMessageRcvd = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_EXT_MSGS_RCVD", true, "_value == 0 ? 1 : 0");
                    ColumnConfiguration volOfExternalMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_EXT_MSGS_RCVD", true, "doc.INTERNAL.value == 0 ? _value : 0");
                    List<ColumnConfiguration> columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(noOfMessageRcvd);
                    columnConfigurationList.add(volOfMessageRcvd);
                    columnConfigurationList.add(noOfInternalMessageRcvd);
                    columnConfigurationList.add(volOfInternalMessageRcvd);
                    columnConfigurationList.add(noOfExternalMessageRcvd);
                    columnConfigurationList.add(volOfExternalMessageRcvd);
                    // This TYPE 1 filter applies only to the mailbox rollups; the later steps of
                    // this stage build their own filters.
                    Criteria criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 1, QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    criteria = criteria.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    Long receiveMinDateInMilliSecond = 0L, receiveMaxDateInMilliSecond = 0L;

                    // The DATE range for slicing is read across every index that matches
                    // rawrcvdtraf*, limited to this org and the RECORD_CREATED_TIME window.
                    Criteria dateCriteria = new Criteria(Column.getColumn("rawrcvdtraf*", "ORG_ID"), orgId, QueryConstants.EQUAL);
                    dateCriteria = dateCriteria.and(new Criteria(Column.getColumn("rawrcvdtraf*", "RECORD_CREATED_TIME"), new Long[] { min, max }, QueryConstants.BETWEEN));
                    Object minDate = ESQueryAPI.getSingleAggregation("rawrcvdtraf*", "MIN_DATE", "DATE", ESConstants.Operator.MIN, dateCriteria);
                    if (minDate instanceof Double && !(minDate.equals(Double.NEGATIVE_INFINITY))) {
                        receiveMinDateInMilliSecond = ((Double) minDate).longValue();
                        Object maxDate = ESQueryAPI.getSingleAggregation("rawrcvdtraf*", "MAX_DATE", "DATE", ESConstants.Operator.MAX, dateCriteria);
                        if(maxDate instanceof Double) {
                            receiveMaxDateInMilliSecond = ((Double) maxDate).longValue();
                        }
                    }

                    // Sliced by day exactly as in the sent stage, using the received DATE bounds.
                    if (receiveMinDateInMilliSecond + ONE_DAY < receiveMaxDateInMilliSecond) {
                        Long tempReceiveMinDateInMilliSecond = receiveMinDateInMilliSecond;

                        while (true) {
                            Long tempReceiveMaxDateInMilliSecond = tempReceiveMinDateInMilliSecond + ONE_DAY;
                            tempReceiveMaxDateInMilliSecond = tempReceiveMaxDateInMilliSecond > receiveMaxDateInMilliSecond ? receiveMaxDateInMilliSecond : tempReceiveMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempReceiveMinDateInMilliSecond, tempReceiveMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                            oneDayCriteria = oneDayCriteria.and(criteria);
                            logger.log(Level.INFO, Thread.currentThread() + "MailboxReceiveTraffic Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Started");
                            // RECIPIENT_ADDRESS becomes MAIL_ADDRESS, and the group and OU copies
                            // go to the received indices.
                            addTrafficAggregation(esQuery, columnConfigurationList, oneDayCriteria, "RECIPIENT_ADDRESS", "mailboxrcvdtraf", "grouprcvdtraf", "ourcvdtraf", orgId);
                            logger.log(Level.INFO, Thread.currentThread() + "MailboxReceiveTraffic Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Ended");
                            tempReceiveMinDateInMilliSecond = tempReceiveMaxDateInMilliSecond + 1;
                            if (tempReceiveMinDateInMilliSecond > receiveMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        addTrafficAggregation(esQuery, columnConfigurationList, criteria, "RECIPIENT_ADDRESS", "mailboxrcvdtraf", "grouprcvdtraf", "ourcvdtraf", orgId);
                    }
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Rcvd traffic data for MailboxRcvdTraf");


                    // Mailbox last-received times: MAX(DATE) per recipient over every TYPE 1
                    // received record of this org, with no window. Errors are printed and logged,
                    // and the stage continues.
                    try {
                        indexAggregationOrder = "RECIPIENT_ADDRESS,TERMS";
                        esQuery = new ESQuery(indexName, indexAggregationOrder);
                        criteria = new Criteria(Column.getColumn(indexName, "TYPE"), 1, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                        Map<String, Object> afterKeyMap = null;
                        Map<String, Object> resultMap;
                        int resultMapCount;
                        int startCount = 1;
                        columnConfigurationList = new ArrayList<>();
                        columnConfigurationList.add(new ColumnConfiguration("MAX(DATE)", "DATE", true, null));
                        do {
                            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
                            if (resultMap.get("afterKey") != null) {
                                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
                            }
                            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                                String mailAddr = (String) map.get("RECIPIENT_ADDRESS");
                                String lastMailReceived = TimeUtil.changeDateTimeFormat(map.get("DATE").toString(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
                                Mailbox mailbox = new Mailbox();
                                mailbox.setMail(mailAddr);
                                mailbox.setLastMailReceivedOn(lastMailReceived);
                                mbLastMailReceivedOnListener.updateData(mailbox);
                            }
                            startCount = startCount + AGGREGATION_RANGE;
                            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();

                        } while (resultMapCount == AGGREGATION_RANGE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.log(Level.INFO, "ESLogAggregator while updating Mailbox Last Mail Received time");
                    }

                    ESHandler.refreshIndices(new String[]{ESConstants.SERVER_TO_SERVER_TRAF_SCHEMA.getIndexName().toLowerCase()});
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering Rcvd traffic data for ServerToServerTraf");
                    // Buckets by source server, destination server and half hour.
                    indexAggregationOrder = "SOURCE_SERVER_ID,TERMS;DESTINATION_SERVER_ID,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    esQuery = new ESQuery(indexName, indexAggregationOrder);
                    ColumnConfiguration noOfMsgSentColumn = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_SENT", true, null);
                    ColumnConfiguration volOfMsgSentColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS_SENT", true, null);
                    // MIN and MAX give the smallest and largest DELIVERY_TIME in each bucket. The
                    // AVERAGE_DELIVERY_TIME column is built from a SUM of DELIVERY_TIME.
                    ColumnConfiguration minDeliveryTimeColumn = new ColumnConfiguration("MIN(DELIVERY_TIME)", "MINIMUM_DELIVERY_TIME", true, null);
                    ColumnConfiguration maxDeliveryTimeColumn = new ColumnConfiguration("MAX(DELIVERY_TIME)", "MAXIMUM_DELIVERY_TIME", true, null);
                    ColumnConfiguration avgDeliveryTimeColumn = new ColumnConfiguration("SUM(DELIVERY_TIME)", "AVERAGE_DELIVERY_TIME", true, null);
                    columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(noOfMsgSentColumn);
                    columnConfigurationList.add(volOfMsgSentColumn);
                    columnConfigurationList.add(minDeliveryTimeColumn);
                    columnConfigurationList.add(maxDeliveryTimeColumn);
                    columnConfigurationList.add(avgDeliveryTimeColumn);
                    // Records with -1 as either server id are excluded, so only records where both
                    // ids differ from -1 are counted.
                    Criteria serverToServerCrit = new Criteria(Column.getColumn(indexName, "SOURCE_SERVER_ID"), -1, QueryConstants.NOT_EQUAL);
                    serverToServerCrit = serverToServerCrit.and(new Criteria(Column.getColumn(indexName, "DESTINATION_SERVER_ID"), -1, QueryConstants.NOT_EQUAL));
                    serverToServerCrit = serverToServerCrit.and(new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL));
                    serverToServerCrit = serverToServerCrit.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));

                    if (receiveMinDateInMilliSecond + ONE_DAY < receiveMaxDateInMilliSecond) {
                        Long tempReceiveMinDateInMilliSecond = receiveMinDateInMilliSecond;
                        while (true) {
                            Long tempReceiveMaxDateInMilliSecond = tempReceiveMinDateInMilliSecond + ONE_DAY;
                            tempReceiveMaxDateInMilliSecond = tempReceiveMaxDateInMilliSecond > receiveMaxDateInMilliSecond ? receiveMaxDateInMilliSecond : tempReceiveMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempReceiveMinDateInMilliSecond, tempReceiveMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                            oneDayCriteria = oneDayCriteria.and(serverToServerCrit);
                            logger.log(Level.INFO, Thread.currentThread() + "ServerToServerTraffic Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Started");
                            addSeverTOServerTraffic(columnConfigurationList, esQuery, oneDayCriteria);
                            logger.log(Level.INFO, Thread.currentThread() + "ServerToServerTraffic Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Ended");
                            tempReceiveMinDateInMilliSecond = tempReceiveMaxDateInMilliSecond + 1;
                            if (tempReceiveMinDateInMilliSecond > receiveMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        addSeverTOServerTraffic(columnConfigurationList, esQuery, serverToServerCrit);
                    }
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Rcvd traffic data for ServerToServerTraf");
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering Rcvd traffic data for OrgSummaryTraf");
                    indexName = rawrcvdtrafschema.getIndexName();
                    ESHandler.refreshIndices(new String[]{rawrcvdtrafschema.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{ESConstants.ORG_SUMMARY_TRAF_SCHEMA.getIndexName().toLowerCase()});
                    // Org summary for received traffic: six columns, no DISTINCT count and no TYPE
                    // filter.
                    indexAggregationOrder = "ORG_ID,TERMS;DATE,DATE_HISTOGRAM,HALF_HOUR,yyyy-MM-dd'T'HH:mm:ss";
                    esQuery = new ESQuery(indexName, indexAggregationOrder);
                    ColumnConfiguration noOfMsgRcvdColumn = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_RCVD", true, null);
                    ColumnConfiguration volOfMsgRcvdColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_MSGS_RCVD", true, null);
                    ColumnConfiguration internalMessageRcvdColumn = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_INT_MSGS_RCVD", true, "_value == 1 ? 1 : 0");
                    ColumnConfiguration externalMessageRcvdColumn = new ColumnConfiguration("SUM(INTERNAL)", "NO_OF_EXT_MSGS_RCVD", true, "_value == 0 ? 1 : 0");
                    ColumnConfiguration internalMessageRcvdSizeColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_INT_MSGS_RCVD", true, "doc.INTERNAL.value == 1 ? _value : 0");
                    ColumnConfiguration externalMessageRcvdSizeColumn = new ColumnConfiguration("SUM(MESSAGE_SIZE)", "VOL_OF_EXT_MSGS_RCVD", true, "doc.INTERNAL.value == 0 ? _value : 0");
                    columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(noOfMsgRcvdColumn);
                    columnConfigurationList.add(volOfMsgRcvdColumn);
                    columnConfigurationList.add(internalMessageRcvdColumn);
                    columnConfigurationList.add(externalMessageRcvdColumn);
                    columnConfigurationList.add(internalMessageRcvdSizeColumn);
                    columnConfigurationList.add(externalMessageRcvdSizeColumn);
                    Criteria orgCrit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                    orgCrit = orgCrit.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    if (receiveMinDateInMilliSecond + ONE_DAY < receiveMaxDateInMilliSecond) {
                        Long tempReceiveMinDateInMilliSecond = receiveMinDateInMilliSecond;
                        while (true) {
                            Long tempReceiveMaxDateInMilliSecond = tempReceiveMinDateInMilliSecond + ONE_DAY;
                            tempReceiveMaxDateInMilliSecond = tempReceiveMaxDateInMilliSecond > receiveMaxDateInMilliSecond ? receiveMaxDateInMilliSecond : tempReceiveMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempReceiveMinDateInMilliSecond, tempReceiveMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                            oneDayCriteria = oneDayCriteria.and(orgCrit);
                            logger.log(Level.INFO, Thread.currentThread() + "OrgSummaryTraffic Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Started");
                            addOrgSummaryTraffic(esQuery, columnConfigurationList, oneDayCriteria);
                            logger.log(Level.INFO, Thread.currentThread() + "OrgSummaryTraffic Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Ended");
                            tempReceiveMinDateInMilliSecond = tempReceiveMaxDateInMilliSecond + 1;
                            if (tempReceiveMinDateInMilliSecond > receiveMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        addOrgSummaryTraffic(esQuery, columnConfigurationList, orgCrit);
                    }

                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Rcvd traffic data for OrgSummaryTraf");
                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Entering Rcvd traffic data for EmailDelayCount");
                    indexName = ESConstants.RAW_RCVD_TRAF_SCHEMA.getIndexName();
                    ESHandler.refreshIndices(new String[]{ESConstants.RAW_RCVD_TRAF_SCHEMA.getIndexName().toLowerCase()});
                    ESHandler.refreshIndices(new String[]{ESConstants.EMAIL_DELAY_COUNT_SCHEMA.getIndexName().toLowerCase()});
                    // Half-hour buckets only, with no keyword key. emailDelayCount splits each
                    // bucket into the four delivery-time bands defined below.
                    indexAggregationOrder = "DATE,DATE_HISTOGRAM,HALF_HOUR";
                    esQuery = new ESQuery(indexName, indexAggregationOrder);
                    // Each band counts records whose DELIVERY_TIME, in milliseconds, falls in its
                    // range: 0–999, 1000–1999, 2000–4999, or 5000 and above. Example: times of
                    // 500, 1500, 1500 and 7000 give 1, 2, 0 and 1. A negative time counts in no
                    // band.
                    ColumnConfiguration lessThanOneSecColumn = new ColumnConfiguration("SUM(DELIVERY_TIME)", "Less_than_1_sec", true, "(_value >= 0 && _value <= 999) ? 1 : 0");
                    ColumnConfiguration lessThanTwoSecColumn = new ColumnConfiguration("SUM(DELIVERY_TIME)", "Less_than_2_sec", true, "(_value >= 1000 && _value <= 1999) ? 1 : 0");
                    ColumnConfiguration lessThanFiveSecColumn = new ColumnConfiguration("SUM(DELIVERY_TIME)", "Less_than_5_sec", true, "(_value >= 2000 && _value <= 4999) ? 1 : 0");
                    ColumnConfiguration greaterThanFiveSecColumn = new ColumnConfiguration("SUM(DELIVERY_TIME)", "Greater_than_5_sec", true, "(_value >= 5000) ? 1 : 0");
                    columnConfigurationList = new ArrayList<>();
                    columnConfigurationList.add(lessThanOneSecColumn);
                    columnConfigurationList.add(lessThanTwoSecColumn);
                    columnConfigurationList.add(lessThanFiveSecColumn);
                    columnConfigurationList.add(greaterThanFiveSecColumn);
                    Criteria emailDelayCountCit = new Criteria(Column.getColumn(indexName, "ORG_ID"), orgId, QueryConstants.EQUAL);
                    emailDelayCountCit = emailDelayCountCit.and(new Criteria(Column.getColumn(indexName, "RECORD_CREATED_TIME"), new Long[]{min, max}, QueryConstants.BETWEEN));
                    if (receiveMinDateInMilliSecond + ONE_DAY < receiveMaxDateInMilliSecond) {
                        Long tempReceiveMinDateInMilliSecond = receiveMinDateInMilliSecond;
                        while (true) {
                            Long tempReceiveMaxDateInMilliSecond = tempReceiveMinDateInMilliSecond + ONE_DAY;
                            tempReceiveMaxDateInMilliSecond = tempReceiveMaxDateInMilliSecond > receiveMaxDateInMilliSecond ? receiveMaxDateInMilliSecond : tempReceiveMaxDateInMilliSecond;
                            Criteria oneDayCriteria = new Criteria(Column.getColumn(indexName, "DATE"), new Long[]{tempReceiveMinDateInMilliSecond, tempReceiveMaxDateInMilliSecond}, QueryConstants.BETWEEN);
                            oneDayCriteria = oneDayCriteria.and(emailDelayCountCit);
                            logger.log(Level.INFO, Thread.currentThread() + "EmailDelayCount Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Started");
                            emailDelayCount(esQuery, columnConfigurationList, oneDayCriteria, orgId);
                            logger.log(Level.INFO, Thread.currentThread() + "EmailDelayCount Index aggregation From " + tempReceiveMinDateInMilliSecond + " To " + tempReceiveMaxDateInMilliSecond + " Ended");
                            tempReceiveMinDateInMilliSecond = tempReceiveMaxDateInMilliSecond + 1;
                            if (tempReceiveMinDateInMilliSecond > receiveMaxDateInMilliSecond) {
                                break;
                            }
                        }
                    } else {
                        emailDelayCount(esQuery, columnConfigurationList, emailDelayCountCit, orgId);
                    }
                    // Raises the received ARCHIVE_ID to the received MAX_ID after all received
                    // steps have finished.
                    updateIndexDetailsInERPMetaTable(orgId, tempRcvdTrafIndexName, stmt1, "ARCHIVE_ID", rcvdTableIDs.get(0));

                    logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator Completed Rcvd traffic data for EmailDelayCount");
                } catch (Exception ex) {
                    logger.log(Level.FINE, Thread.currentThread() + " ESLogAggregator Error Occured While Aggregating RawRcvdTraf. " + ex.getMessage());
                    throw ex;
                }
            }
            // On every run that reaches this line, the NDR ARCHIVE_ID is raised to its MAX_ID.
            // This class writes no NDR rollups; the NDR window is used only by the alerter.
            updateIndexDetailsInERPMetaTable(orgId, ndrTrafSchema.getIndexName(), stmt1, "ARCHIVE_ID", ndrTableIDs.get(0));

            // Sends whatever is still queued, waits for the outstanding bulk requests, pauses five
            // seconds and destroys the indexer. runIndexer is then cleared so the catch block does
            // not destroy the indexer a second time.
            esIndexer.flush();
            esIndexer.waitForCompletion();
            Thread.sleep(5000);
            esIndexer.destroy();
            runIndexer = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (runIndexer != null) {
                try {
                    runIndexer.destroy();
                } catch (Exception e) {
                    runIndexer = null;
                }
            }
            throw ex;
        } finally {
            // Resources are closed in reverse order of creation, and each close failure is
            // swallowed so the rest still close.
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

            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    conn = null;
                }
            }
            // Logged on every exit, whether the run succeeded or failed.
            logger.log(Level.INFO, Thread.currentThread() + " ESLogAggregator::calculateTotals() Ended");
        }

    }


    /**
     * Reads MAX_ID for one lookup name and org through the persistence layer instead of raw SQL.
     * It returns 0 when no row matches and also when the read throws; the exception is printed,
     * not rethrown.
     */
    public static Long getMaxID(String tableName, Long orgId) {
        logger.log(Level.INFO, "ESLogAggregator::getMaxID() - tableName : " + tableName);
        Long maxId = 0l;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ERP_ES_MetaTable", "LOOKUP_INDEX_NAME"), tableName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ERP_ES_MetaTable", "ORG_ID"), orgId, QueryConstants.EQUAL));
            DataObject dataObj =   CommonUtil.getPersistence().get("ERP_ES_MetaTable", criteria);
            // Only the first matching row is used, and its MAX_ID is cast straight to Long.
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ERP_ES_MetaTable");
                maxId = (Long) r.get("MAX_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "MsgLogAggregator::getMaxID() - maxId : " + maxId);
        return maxId;
    }

    /**
     * Pages a composite aggregation and writes one record per bucket to mailboxIndexName. The
     * uniqueName key is renamed MAIL_ADDRESS and ORG_ID is added. When the address maps to a known
     * mailbox, the record also gets SERVER_ID and department fields, and copies are written to the
     * group and OU indices. Buckets without the key are still written, without enrichment. The
     * method relies on the fields that calculateTotals sets, and it ends by flushing the shared
     * indexer and waiting for the result.
     */
    public void addTrafficAggregation(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria criteria, String uniqueName, String mailboxIndexName, String groupIndexNAme, String ouIndexName, Long orgId) throws Exception {
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                // Copies the bucket into the Hashtable type that addRecord takes. A Hashtable does
                // not accept null values, so copying a bucket that holds a null throws.
                Hashtable<String, Object> hashtable = new Hashtable<>(map);
                if (hashtable.get(uniqueName) != null) {
                    Object mailAddress = hashtable.get(uniqueName);
                    hashtable.remove(uniqueName);
                    hashtable.put("MAIL_ADDRESS", mailAddress);
                    hashtable.put("ORG_ID", orgId);
                    // The address is upper-cased to match the map keys; for example, Ab@c is
                    // looked up as AB@C. An unknown address leaves the record with only
                    // MAIL_ADDRESS, ORG_ID and its metrics.
                    Long mailboxId = mailboxEmailMailboxIdMap.get(mailAddress.toString().toUpperCase());
                    if (mailboxId != null) {
                        // The mailbox row supplies SERVER_ID, DIST_GUID_LIST and OU_LIST for the
                        // fields added below.
                        Hashtable mailIdRow = empUtil.getExchangeObjMaps(orgId).getMailboxRow(mailboxId);
                        Long serverId = (Long) mailIdRow.get("SERVER_ID");
                        if (serverId != null) {
                            hashtable.put("SERVER_ID", serverId);
                        }
                        Long departmentId = mailboxIdDepartmentIdMap.get(mailboxId);
                        // A department is attached only when both its id and its name are found.
                        String departmentName = (departmentId != null) ? departmentHandler.getDepartmentName(departmentId, orgId) : null;
                        if (departmentName != null) {
                            hashtable.put("DEPARTMENT_ID", departmentId);
                            hashtable.put("DEPARTMENT_NAME", departmentName);
                        }
                        // Group copies are made after SERVER_ID and the department fields are set,
                        // so the copies carry them too.
                        if (mailIdRow.get("DIST_GUID_LIST") != null) {
                            List<String> distGuidList = (List<String>) mailIdRow.get("DIST_GUID_LIST");
                            groupTrafficAggregation(groupIndexNAme, distGuidList, hashtable);
                        }
                        String oUDistinguishedName = (String) mailIdRow.get("OU_LIST");
                        // OU names are keyed by the upper-cased distinguished name. An OU that has
                        // no name in the map gets no OU record.
                        String ouName = (oUDistinguishedName != null) ? organizationalUnitMap.get(oUDistinguishedName.toUpperCase()) : null;
                        if (ouName != null) {
                           ouTrafficAggregation(ouIndexName, oUDistinguishedName, ouName, hashtable);
                        }

                    }
                }
                // The mailbox record is queued last, after the group and OU copies were cloned
                // from it.
                esDataHandler.addRecord(esIndexer, mailboxIndexName, hashtable);
            }
            // Paging works as in the other loops: the step is 50000, and the loop stops on the
            // first page with fewer rows.
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        esDataHandler.flushBulkRequestsAndWait(esIndexer);
    }

    /**
     * Writes one copy of the mailbox record per distribution-group GUID to indexName, with
     * MAIL_ADDRESS removed and GUID added. A null or empty list writes nothing. Example: a mailbox
     * in two groups gives two group records that differ only in GUID. Hashtable.clone is shallow,
     * so the copies share their value objects with the mailbox record.
     */
    public void groupTrafficAggregation(String indexName,
                                        List<String> distGuidList,
                                        Hashtable<String, Object> hashtable) throws Exception {
        if (distGuidList != null && distGuidList.size() > 0) {
            for (String distGuid: distGuidList) {
                Hashtable<String, Object> groupTraffic = (Hashtable<String, Object>) hashtable.clone();
                groupTraffic.remove("MAIL_ADDRESS");
                groupTraffic.put("GUID", distGuid);
                esDataHandler.addRecord(esIndexer, indexName, groupTraffic);
            }
        }
    }

    /**
     * Writes one copy of the mailbox record to indexName for its OU, with MAIL_ADDRESS removed and
     * the OU's DISTINGUISHED_NAME and NAME added. The record is only queued here; the caller's
     * page loop flushes it at its end.
     */
    public void ouTrafficAggregation(String indexName,
                                     String oUDistinguishedName,
                                     String ouName,
                                     Hashtable<String, Object> hashtable) throws Exception {
        Hashtable<String, Object> ouTraffic = (Hashtable<String, Object>) hashtable.clone();
        ouTraffic.remove("MAIL_ADDRESS");
        ouTraffic.put("DISTINGUISHED_NAME", oUDistinguishedName);
        ouTraffic.put("NAME", ouName);
        esDataHandler.addRecord(esIndexer, indexName, ouTraffic);
    }

    /**
     * Pages the composite aggregation and writes each bucket that has a SENDER_ADDRESS to
     * distgroupsenttraf, with the address renamed MAIL_ADDRESS and ORG_ID added. Unlike
     * addTrafficAggregation, it drops buckets that lack the address and does no mailbox lookup. It
     * ends by flushing the shared indexer and waiting.
     */
    public void addDistributionGroupSentTrafficAggregation(Long orgId, ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria criteria) throws Exception{
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                Hashtable<String, Object> hashtable = new Hashtable<>(map);
                if (hashtable.get("SENDER_ADDRESS") != null) {
                    Object mailAddress = hashtable.get("SENDER_ADDRESS");
                    hashtable.remove("SENDER_ADDRESS");
                    hashtable.put("MAIL_ADDRESS", mailAddress);
                    hashtable.put("ORG_ID", orgId);
                    esDataHandler.addRecord(esIndexer, "distgroupsenttraf", hashtable);
                }
            }
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        esDataHandler.flushBulkRequestsAndWait(esIndexer);

    }

    /**
     * Same as the sent variant, but keyed on RECIPIENT_ADDRESS and written to distgrouprcvdtraf.
     * Buckets without a recipient address are dropped, and the method ends with a flush and wait.
     */
    public void addDistributionGroupReceiveTrafficAggregation(Long orgId, ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria criteria) throws Exception {
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                Hashtable<String, Object> hashtable = new Hashtable<>(map);
                if (hashtable.get("RECIPIENT_ADDRESS") != null) {
                    Object mailAddress = hashtable.get("RECIPIENT_ADDRESS");
                    hashtable.remove("RECIPIENT_ADDRESS");
                    hashtable.put("MAIL_ADDRESS", mailAddress);
                    hashtable.put("ORG_ID", orgId);
                    esDataHandler.addRecord(esIndexer, "distgrouprcvdtraf", hashtable);
                }
            }
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        esDataHandler.flushBulkRequestsAndWait(esIndexer);
    }

    /**
     * Writes each bucket unchanged to orgsummarytraf. ORG_ID is already a bucket key because of
     * the aggregation order the callers use, so it is not added here.
     */
    public void addOrgSummaryTraffic(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria orgCriteria) throws Exception {
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, orgCriteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                Hashtable<String, Object> hashtable = new Hashtable<>(map);
                esDataHandler.addRecord(esIndexer, "orgsummarytraf", hashtable);
            }
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        esDataHandler.flushBulkRequestsAndWait(esIndexer);
    }

    /**
     * Writes each bucket to customrecptraf, with SENDER_ADDRESS renamed USER_CUSTOMRECPTRAF,
     * RECIPIENT_ADDRESS renamed CUSTOM_RECP, and ORG_ID added. A bucket missing either key is
     * still written with the keys it has.
     */
    public void addCustomRecipientTraffic(Long orgId, List<ColumnConfiguration> customRecpColumnConfigurationList, ESQuery esQuery, Criteria criteria) throws Exception{
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, customRecpColumnConfigurationList, criteria, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                Hashtable<String, Object> hashtable = new Hashtable<>(map);
                if (hashtable.get("SENDER_ADDRESS") != null) {
                    Object userCustomRecp = hashtable.get("SENDER_ADDRESS");
                    hashtable.remove("SENDER_ADDRESS");
                    hashtable.put("USER_CUSTOMRECPTRAF", userCustomRecp);

                }
                if (hashtable.get("RECIPIENT_ADDRESS") != null) {
                    // The recipient's type is looked up by upper-cased address before the key is
                    // renamed. If the address is not in recipientMap, the record gets no TYPE.
                    Recipient recipient = recipientMap.get(hashtable.get("RECIPIENT_ADDRESS").toString().toUpperCase());
                    if (recipient != null) {
                        hashtable.put("TYPE", recipient.getType());
                    }
                    Object customRecipient = hashtable.get("RECIPIENT_ADDRESS");
                    hashtable.remove("RECIPIENT_ADDRESS");
                    hashtable.put("CUSTOM_RECP", customRecipient);
                }
                hashtable.put("ORG_ID", orgId);
                esDataHandler.addRecord(esIndexer, "customrecptraf", hashtable);
            }
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        esDataHandler.flushBulkRequestsAndWait(esIndexer);
    }

    /**
     * Writes every bucket unchanged to servertoservertraf. The server ids and DATE come from the
     * bucket keys, and no ORG_ID is added.
     */
    public void addSeverTOServerTraffic(List<ColumnConfiguration> columnConfigurationList, ESQuery esQuery, Criteria serverToServerCrit) throws Exception{
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, serverToServerCrit, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                Hashtable<String, Object> hashtable = new Hashtable<>(map);
                esDataHandler.addRecord(esIndexer, "servertoservertraf", hashtable);
            }
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        esDataHandler.flushBulkRequestsAndWait(esIndexer);
    }

    /**
     * Turns each half-hour bucket into one record per band. Each record carries ORG_ID, RCVD_DATE
     * taken from the bucket's DATE, a DELIVERY_SECONDS label and the band value as TOTAL_COUNT.
     * Example: a bucket with a DATE and the four band values gives four records. Every key other
     * than DATE produces a record, so a key outside the four bands gives one with only ORG_ID and
     * RCVD_DATE.
     */
    public void emailDelayCount(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList, Criteria emailDelayCountCit, Long orgId) throws Exception{
        Map<String, Object> afterKeyMap = null;
        Map<String, Object> resultMap;
        int resultMapCount;
        int startCount = 1;
        do {
            resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, emailDelayCountCit, startCount, AGGREGATION_RANGE, afterKeyMap, null);
            if (resultMap.get("afterKey") != null) {
                afterKeyMap = (Map<String, Object>) resultMap.get("afterKey");
            }
            for (HashMap<String, Object> map : (List<HashMap<String, Object>>) resultMap.get("resultList")) {
                Hashtable<String, Object> refactorTable = new Hashtable<>();
                refactorTable.put("ORG_ID", orgId);
                // A bucket without DATE still produces band records, only without RCVD_DATE.
                if(map.get("DATE") != null) {
                    refactorTable.put("RCVD_DATE", map.get("DATE"));
                }
                for (Map.Entry<String, Object> keySet : map.entrySet()) {
                    // Each entry starts from a fresh clone of the base, so a label and count never
                    // carry over to the next record.
                    Hashtable<String, Object> tempTable = (Hashtable<String, Object>) refactorTable.clone();
                    // Band keys are matched ignoring case, against the column names set up in
                    // calculateTotals.
                    if (keySet.getKey().equalsIgnoreCase("Less_than_1_sec")) {
                        tempTable.put("DELIVERY_SECONDS", "Less than 1 sec");
                        tempTable.put("TOTAL_COUNT", keySet.getValue());
                    } else if (keySet.getKey().equalsIgnoreCase("Less_than_2_sec")) {
                        tempTable.put("DELIVERY_SECONDS", "Less than 2 sec");
                        tempTable.put("TOTAL_COUNT", keySet.getValue());
                    } else if (keySet.getKey().equalsIgnoreCase("Less_than_5_sec")) {
                        tempTable.put("DELIVERY_SECONDS", "Less than 5 sec");
                        tempTable.put("TOTAL_COUNT", keySet.getValue());
                    } else if (keySet.getKey().equalsIgnoreCase("Greater_than_5_sec")) {
                        tempTable.put("DELIVERY_SECONDS", "Greater than 5 sec");
                        tempTable.put("TOTAL_COUNT", keySet.getValue());
                    }
                    // The DATE entry is the bucket key, not a band, so no record is written for
                    // it.
                    if(!keySet.getKey().equalsIgnoreCase("DATE")) {
                        esDataHandler.addRecord(esIndexer, "emaildelaycount", tempTable);
                    }
                }
            }
            startCount = startCount + AGGREGATION_RANGE;
            resultMapCount = ((List<HashMap<String, Object>>) resultMap.get("resultList")).size();
        }
        while (resultMapCount == AGGREGATION_RANGE);
        // One flush and wait after all pages, as in the other helpers.
        esDataHandler.flushBulkRequestsAndWait(esIndexer);
    }
}
