/*
 * Moves message-tracking traffic data into database tables. loadDB handles each traffic kind whose
 * inherited table name is set: it builds a tab-separated load-data query for that kind's table,
 * then, for the raw received, sent and sent-extra kinds, copies the staging rows into the
 * permanent raw table under a shared static lock. NdrTraf gets a row-count check, which may split
 * the table before the load, and a refresh of its id counters in ERP_MetaTable afterwards.
 * External domains and users are merged case-insensitively from staging tables by SQL that the two
 * getInsert helpers build. One connection and statement serve the whole run, are passed to the
 * process methods, and are closed before the superclass's loadDB runs.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Works entirely through table and file names held in inherited fields. Any name left null makes
 * loadDB skip that traffic kind, so one writer can handle any subset of the kinds.
 */
public class MsgLogWriter extends BaseLogWriter {

    /**
     * Static, so it is shared by every MsgLogWriter instance. It orders the NdrTraf split, count
     * and meta update, and the external domain and user merges, across writers running at the same
     * time.
     */
    private static Object tableLock = new Object();
    /**
     * Static and shared by all instances. It serializes the staging-to-raw copy queries, so two
     * writers never run their anti-join inserts into the raw tables at once.
     */
    private static Object rawTrafLock = new Object();

    /**
     * Does no work of its own. The writer's state comes from the inherited fields, which must be
     * set before loadDB is called.
     */
    public MsgLogWriter() throws Exception {
    }

    /**
     * Public and static, so every writer and any outside caller log to the same "GatheringLogger"
     * channel.
     */
    public static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Runs the kinds in a fixed order: unknown received, unknown sent, raw received, raw sent, raw
     * sent-extra, NdrTraf, external domains, then external users. The raw copies rely on their own
     * staging tables and nothing else, so they must follow their staging step. An exception at any
     * step stops the later kinds, but the finally block still closes the resources and calls
     * super.loadDB.
     */
    @Override
    public void loadDB() throws Exception {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        // Logged before the connection is taken, so a failure to connect still leaves a start
        // entry tied to this thread.
        logger.log(Level.INFO, (Thread.currentThread() + " MsgLogWriter begining to load the message tracking traffic data into database"));
        try {
            // This single connection and statement serve every query in the run, including the
            // ones issued inside processRaw* and splitNdrTrafTable.
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String sqlQuery = "";
            int numberOfRowsLoaded = 0;
            // Each kind follows the same pattern. It passes the column list in file order, the
            // file path with every backslash doubled, a tab as the field separator, the platform
            // line separator and a double quote as the enclosing character. For example, the path
            // C:\logs\rcvd.txt becomes C:\\logs\\rcvd.txt, which keeps its separators when it is
            // quoted inside the generated statement.
            if (unknownRcvdTableName != null) {
                sqlQuery = queryGenerator.loadDataQuery(unknownRcvdTableName, new String[]{"SOURCE_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS",
                    "MESSAGE_SUBJECT", "MESSAGE_SIZE", "DATE", "DELIVERY_TIME", "INTERNAL"}, unknownRcvdTrafFileName.replace("\\", "\\\\"), "\t", System.getProperty("line.separator"), "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, (Thread.currentThread() + " " + unknownRcvdTableName + " table loaded with rows : " + numberOfRowsLoaded));
            }
            if (unknownSentTableName != null) {
                sqlQuery = queryGenerator.loadDataQuery(unknownSentTableName, new String[]{"DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "SENDER_ADDRESS",
                    "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL"}, unknownSentTrafFileName.replace("\\", "\\\\"), "\t", System.getProperty("line.separator"), "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, (Thread.currentThread() + " " + unknownSentTableName + " table loaded with rows : " + numberOfRowsLoaded));
            }
            // The null check is on the permanent raw table name, but the load targets the staging
            // table. The permanent table is only the destination of the copy that
            // processRawRcvdTable performs afterwards.
            if (rawRcvdTrafTableName != null) {
                sqlQuery = queryGenerator.loadDataQuery(tempRawRcvdTrafTableName, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                    "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "DATE", "DELIVERY_TIME", "INTERNAL", "EXTERNAL_DOMAIN_NAME", "TYPE", "ACTUAL_SENDER_ADDRESS", "ACTUAL_RECIPIENT_ADDRESS"}, rawRcvdTrafFileName.replace("\\", "\\\\"), "\t", System.getProperty("line.separator"), "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, (Thread.currentThread() + " " + tempRawRcvdTrafTableName + " table loaded with rows : " + numberOfRowsLoaded));
                // The copy runs after the staging step for this kind and is held under
                // rawTrafLock. Its anti-join against the raw table then sees no concurrent insert
                // from another writer.
                synchronized (rawTrafLock) {
                    processRawRcvdTable(statement);
                }
            }
            // The sent-side column list has RECIPIENT_ADDRESS_TYPE, NO_OF_RECIPIENTS and EVENT_ID,
            // which the received side lacks. processRawTable filters on EVENT_ID, so the column
            // must be present in the staging table.
            if (rawSentTrafTableName != null) {
                sqlQuery = queryGenerator.loadDataQuery(tempRawSentTrafTableName, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS_TYPE",
                    "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL", "EXTERNAL_DOMAIN_NAME", "TYPE", "EVENT_ID", "ACTUAL_SENDER_ADDRESS", "ACTUAL_RECIPIENT_ADDRESS"}, rawSentTrafFileName.replace("\\", "\\\\"), "\t", System.getProperty("line.separator"), "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, (Thread.currentThread() + " " + tempRawSentTrafTableName + " table loaded with rows : " + numberOfRowsLoaded));
                synchronized (rawTrafLock) {
                    processRawTable(statement);
                }
            }
            // This step matches the raw-sent step column for column, but uses its own staging file
            // and table and copies into rawSentExtraTrafTableName.
            if (rawSentExtraTrafTableName != null) {
                sqlQuery = queryGenerator.loadDataQuery(tempRawSentExtraTrafTableName, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS_TYPE",
                    "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL", "EXTERNAL_DOMAIN_NAME", "TYPE", "EVENT_ID", "ACTUAL_SENDER_ADDRESS", "ACTUAL_RECIPIENT_ADDRESS"}, rawSentExtraTrafFileName.replace("\\", "\\\\"), "\t", System.getProperty("line.separator"), "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, (Thread.currentThread() + " " + tempRawSentExtraTrafTableName + " table loaded with rows : " + numberOfRowsLoaded));
                synchronized (rawTrafLock) {
                    processRawSentExtraTrafTable(statement);
                }
            }

            // The whole NdrTraf sequence (count, optional split, load, recount, meta update) runs
            // under one lock. Because of that, another writer can neither split nor count the
            // table between these steps.
            synchronized (tableLock) {
                if (ndrTrafTableName != null) {
                    MsgLogAggregator msgLogAggregator = MsgLogAggregator.getLogAggregatorInstnace();
                    // Counts non-null NDR_TRAF_ID values. When the result reaches
                    // MsgLogAggregator.TABLE_MAX_ROWS_LIMIT, the table is split before anything
                    // new is added. If the query returns no row, nothing is split.
                    rs = statement.executeQuery("select count(NDR_TRAF_ID) from NdrTraf");
                    if (rs.next() && Long.valueOf(rs.getLong(1)) >= MsgLogAggregator.TABLE_MAX_ROWS_LIMIT) {
                        msgLogAggregator.splitNdrTrafTable(connection);
                    }
                    // The NDR column list differs from the others: it has DOMAIN_NAME,
                    // EVENT_SOURCE, NDR_CODE and ORG_ID, and it targets ndrTrafTableName directly
                    // with no staging table.
                    sqlQuery = queryGenerator.loadDataQuery(ndrTrafTableName, new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                        "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS", "DATE", "INTERNAL", "DOMAIN_NAME", "TYPE", "EVENT_SOURCE", "NDR_CODE", "ORG_ID"}, ndrTrafFileName.replace("\\", "\\\\"), "\t", System.getProperty("line.separator"), "\"");
                    numberOfRowsLoaded = 1;
                    // The table is counted again after the load, because the split above may have
                    // changed its size. With 500 rows counted, both max_id and archive_id for
                    // NdrTraf are set to 500. If no row comes back, both are set to 0.
                    Long count = 0L;
                    rs = statement.executeQuery("select count(NDR_TRAF_ID) from NdrTraf");
                    if (rs.next()) {
                        count = rs.getLong(1);
                    }
                    // keep the NdrTraf id counters in the meta table in step with its row count
                    statement.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + ",archive_id=" + count.toString() + " where lookup_table_name='NdrTraf'");
                    logger.log(Level.INFO, (Thread.currentThread() + " " + ndrTrafTableName + " table loaded with rows : " + numberOfRowsLoaded));
                }
            }
            // This is a second, separate lock block. tableLock is released between the NdrTraf
            // work and the external merges, so another writer may run in between.
            synchronized (tableLock) {
                // The staging table receives one EXTERNAL_DOMAIN_NAME per line. The merge into
                // externaldomaintable follows at once, and the count logged next is the number of
                // rows that insert added.
                if (tempExternalDomainTableName != null) {
                    String lineSeparator = System.getProperty("line.separator");
                    sqlQuery = queryGenerator.loadDataQuery(tempExternalDomainTableName, new String[]{"EXTERNAL_DOMAIN_NAME"}, externalDomainFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
                    numberOfRowsLoaded = 1;
                    logger.log(Level.INFO, (Thread.currentThread() + " " + tempExternalDomainTableName + " table loaded with rows : " + numberOfRowsLoaded));
                    List<String> columns = new ArrayList();
                    columns.add("EXTERNAL_DOMAIN_NAME");
                    // executeUpdate returns the number of inserted rows. Only domains not yet
                    // present, compared case-insensitively, are counted. Zero means every staged
                    // domain already existed.
                    numberOfRowsLoaded = statement.executeUpdate(getInsertQuery(tempExternalDomainTableName));
                    logger.log(Level.INFO, (Thread.currentThread() + "ExternalDomainTable table loaded with rows : " + numberOfRowsLoaded));
                }

                // This mirrors the domain step: a staging table of EXTERNAL_USER_EMAIL values,
                // then a case-insensitive merge into externalusertable.
                if (tempExternalUserTableName != null) {
                    String lineSeparator = System.getProperty("line.separator");
                    sqlQuery = queryGenerator.loadDataQuery(tempExternalUserTableName, new String[]{"EXTERNAL_USER_EMAIL"}, externalUserFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
                    numberOfRowsLoaded = 1;
                    logger.log(Level.INFO, Thread.currentThread() + " " + tempExternalUserTableName + " table loaded with rows : " + numberOfRowsLoaded);
                    List<String> columns = new ArrayList();
                    columns.add("EXTERNAL_USER_EMAIL");
                    numberOfRowsLoaded = statement.executeUpdate(getInsertExternalUserQuery(tempExternalUserTableName));
                    logger.log(Level.INFO, (Thread.currentThread() + "ExternalUserTable table loaded with rows : " + numberOfRowsLoaded));
                }

            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closes the result set, statement and connection before super.loadDB runs, so the
            // superclass step never shares this connection.
            DBUtil.safeClose(rs, statement, connection);
            // Placed in finally, so it runs after both success and failure. An exception it throws
            // replaces any exception already propagating from the try block.
            super.loadDB();
        }
        // Reached only when the try block and super.loadDB both complete, so its absence from the
        // log marks a failed run.
        logger.log(Level.INFO, (Thread.currentThread() + " MsgLogWriter finished loading the message tracking traffic data into database"));
    }

    // copies lower-cased domain names from the temp table that are not yet in externaldomaintable
    private String getInsertQuery(String tempTableName) {
        // Builds INSERT ... SELECT DISTINCT LOWER(name) ... WHERE NOT EXISTS, comparing LOWER on
        // both sides. For example, staged Example.com and EXAMPLE.COM collapse to a single
        // example.com, and that row is skipped if externaldomaintable already holds Example.Com in
        // any case. The target table name is fixed here. Only the staging table name comes from
        // the argument.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("externaldomaintable");
        sb.append("(EXTERNAL_DOMAIN_NAME) ");
        sb.append("SELECT distinct(LOWER(");
        sb.append(tempTableName);
        sb.append(".EXTERNAL_DOMAIN_NAME)) FROM ");
        sb.append(tempTableName);
        sb.append(" WHERE NOT EXISTS ( SELECT * FROM ");
        sb.append("externaldomaintable");
        sb.append(" WHERE LOWER(externaldomaintable.EXTERNAL_DOMAIN_NAME)=LOWER(");
        sb.append(tempTableName);
        sb.append(".EXTERNAL_DOMAIN_NAME))");
        return sb.toString();
    }

    // copies lower-cased user e-mails from the temp table that are not yet in externalusertable
    private String getInsertExternalUserQuery(String tempTableName) {
        // Uses the same shape as getInsertQuery, applied to externalusertable and
        // EXTERNAL_USER_EMAIL. DISTINCT over the lowered value removes case-only duplicates inside
        // the staging table. NOT EXISTS removes addresses already stored, whatever their case.
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("externalusertable");
        sb.append("(EXTERNAL_USER_EMAIL) ");
        sb.append("SELECT distinct(LOWER(");
        sb.append(tempTableName);
        sb.append(".EXTERNAL_USER_EMAIL)) FROM ");
        sb.append(tempTableName);
        sb.append(" WHERE NOT EXISTS ( SELECT ");
        sb.append("externalusertable");
        sb.append(".EXTERNAL_USER_EMAIL FROM ");
        sb.append("externalusertable");
        sb.append(" WHERE LOWER(externalusertable.EXTERNAL_USER_EMAIL)=LOWER(");
        sb.append(tempTableName);
        sb.append(".EXTERNAL_USER_EMAIL))");
        return sb.toString();
    }

    // moves temp rows per event id into the sent table, skipping message/recipient pairs already present
    private void processRawTable(Statement stmt) throws Exception {
        // Issues three INSERT ... SELECT statements that differ only in the EVENT_ID value they
        // copy, in the order 1027, 1019, 9999. Staging rows with any other EVENT_ID are never
        // copied.
        try {
            // A LEFT JOIN with IS NULL on the raw table's MESSAGE_ID keeps only staging rows whose
            // MESSAGE_ID and RECIPIENT_ADDRESS pair is absent from the raw table. The check is
            // made against the raw table, not against other staging rows of the same event.
            String query = "insert into " + rawSentTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, RECIPIENT_ADDRESS_TYPE, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawSentTrafTableName + ".SOURCE_SERVER_ID, " + tempRawSentTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawSentTrafTableName + ".MESSAGE_ID, " + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS_TYPE," + tempRawSentTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawSentTrafTableName + ".MESSAGE_SUBJECT, " + tempRawSentTrafTableName + ".MESSAGE_SIZE, " + tempRawSentTrafTableName + ".NO_OF_RECIPIENTS, "
                    + tempRawSentTrafTableName + ".DATE, " + tempRawSentTrafTableName + ".INTERNAL, " + tempRawSentTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawSentTrafTableName + ".TYPE, " + tempRawSentTrafTableName + ".EVENT_ID, " + tempRawSentTrafTableName + ".ACTUAL_SENDER_ADDRESS, "
                    + tempRawSentTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS from " + tempRawSentTrafTableName + " LEFT JOIN  " + rawSentTrafTableName + " ON "
                    + tempRawSentTrafTableName + ".MESSAGE_ID=" + rawSentTrafTableName + ".MESSAGE_ID AND "
                    + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS=" + rawSentTrafTableName + ".RECIPIENT_ADDRESS where "
                    + tempRawSentTrafTableName + ".EVENT_ID=1027 AND "
                    + rawSentTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 1027 event into " + rawSentTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
            query = "insert into " + rawSentTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, RECIPIENT_ADDRESS_TYPE, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawSentTrafTableName + ".SOURCE_SERVER_ID, " + tempRawSentTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawSentTrafTableName + ".MESSAGE_ID, " + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS_TYPE," + tempRawSentTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawSentTrafTableName + ".MESSAGE_SUBJECT, " + tempRawSentTrafTableName + ".MESSAGE_SIZE, " + tempRawSentTrafTableName + ".NO_OF_RECIPIENTS, "
                    + tempRawSentTrafTableName + ".DATE, " + tempRawSentTrafTableName + ".INTERNAL, " + tempRawSentTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawSentTrafTableName + ".TYPE, " + tempRawSentTrafTableName + ".EVENT_ID, " + tempRawSentTrafTableName + ".ACTUAL_SENDER_ADDRESS, "
                    + tempRawSentTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS from " + tempRawSentTrafTableName + " LEFT JOIN  " + rawSentTrafTableName + " ON "
                    + tempRawSentTrafTableName + ".MESSAGE_ID=" + rawSentTrafTableName + ".MESSAGE_ID AND "
                    + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS=" + rawSentTrafTableName + ".RECIPIENT_ADDRESS where "
                    + tempRawSentTrafTableName + ".EVENT_ID=1019 AND "
                    + rawSentTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 1019 event " + rawSentTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
            // This is the last of the three event passes. A 9999 row is copied only if neither the
            // 1027 pass nor the 1019 pass, nor any earlier run, stored its message and recipient
            // pair.
            query = "insert into " + rawSentTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, RECIPIENT_ADDRESS_TYPE, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawSentTrafTableName + ".SOURCE_SERVER_ID, " + tempRawSentTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawSentTrafTableName + ".MESSAGE_ID, " + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS_TYPE," + tempRawSentTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawSentTrafTableName + ".MESSAGE_SUBJECT, " + tempRawSentTrafTableName + ".MESSAGE_SIZE, " + tempRawSentTrafTableName + ".NO_OF_RECIPIENTS, "
                    + tempRawSentTrafTableName + ".DATE, " + tempRawSentTrafTableName + ".INTERNAL, " + tempRawSentTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawSentTrafTableName + ".TYPE, " + tempRawSentTrafTableName + ".EVENT_ID, " + tempRawSentTrafTableName + ".ACTUAL_SENDER_ADDRESS, "
                    + tempRawSentTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS from " + tempRawSentTrafTableName + " LEFT JOIN  " + rawSentTrafTableName + " ON "
                    + tempRawSentTrafTableName + ".MESSAGE_ID=" + rawSentTrafTableName + ".MESSAGE_ID AND "
                    + tempRawSentTrafTableName + ".RECIPIENT_ADDRESS=" + rawSentTrafTableName + ".RECIPIENT_ADDRESS where "
                    + tempRawSentTrafTableName + ".EVENT_ID=9999 AND "
                    + rawSentTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 9999 event into " + rawSentTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Matches processRawTable pass for pass and in the same event order 1027, 1019, 9999, but
     * reads the sent-extra staging table and writes to rawSentExtraTrafTableName. Duplicates are
     * therefore checked only against the sent-extra raw table, not against the raw sent table.
     */
    private void processRawSentExtraTrafTable(Statement stmt) throws Exception {
        try {
            // Uses the same anti-join on MESSAGE_ID and RECIPIENT_ADDRESS as the sent path. The
            // earliest event pass to reach a pair is the one whose row is kept.
            String query = "insert into " + rawSentExtraTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, RECIPIENT_ADDRESS_TYPE, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawSentExtraTrafTableName + ".SOURCE_SERVER_ID, " + tempRawSentExtraTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_ID, " + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS_TYPE," + tempRawSentExtraTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_SUBJECT, " + tempRawSentExtraTrafTableName + ".MESSAGE_SIZE, " + tempRawSentExtraTrafTableName + ".NO_OF_RECIPIENTS, "
                    + tempRawSentExtraTrafTableName + ".DATE, " + tempRawSentExtraTrafTableName + ".INTERNAL, " + tempRawSentExtraTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawSentExtraTrafTableName + ".TYPE, " + tempRawSentExtraTrafTableName + ".EVENT_ID, " + tempRawSentExtraTrafTableName + ".ACTUAL_SENDER_ADDRESS, "
                    + tempRawSentExtraTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS from " + tempRawSentExtraTrafTableName + " LEFT JOIN  " + rawSentExtraTrafTableName + " ON "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_ID=" + rawSentExtraTrafTableName + ".MESSAGE_ID AND "
                    + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS=" + rawSentExtraTrafTableName + ".RECIPIENT_ADDRESS where "
                    + tempRawSentExtraTrafTableName + ".EVENT_ID=1027 AND "
                    + rawSentExtraTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 1027 event into " + rawSentExtraTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
            query = "insert into " + rawSentExtraTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, RECIPIENT_ADDRESS_TYPE, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawSentExtraTrafTableName + ".SOURCE_SERVER_ID, " + tempRawSentExtraTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_ID, " + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS_TYPE," + tempRawSentExtraTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_SUBJECT, " + tempRawSentExtraTrafTableName + ".MESSAGE_SIZE, " + tempRawSentExtraTrafTableName + ".NO_OF_RECIPIENTS, "
                    + tempRawSentExtraTrafTableName + ".DATE, " + tempRawSentExtraTrafTableName + ".INTERNAL, " + tempRawSentExtraTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawSentExtraTrafTableName + ".TYPE, " + tempRawSentExtraTrafTableName + ".EVENT_ID, " + tempRawSentExtraTrafTableName + ".ACTUAL_SENDER_ADDRESS, "
                    + tempRawSentExtraTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS from " + tempRawSentExtraTrafTableName + " LEFT JOIN  " + rawSentExtraTrafTableName + " ON "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_ID=" + rawSentExtraTrafTableName + ".MESSAGE_ID AND "
                    + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS=" + rawSentExtraTrafTableName + ".RECIPIENT_ADDRESS where "
                    + tempRawSentExtraTrafTableName + ".EVENT_ID=1019 AND "
                    + rawSentExtraTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 1019 event " + rawSentExtraTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
            query = "insert into " + rawSentExtraTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, RECIPIENT_ADDRESS_TYPE, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawSentExtraTrafTableName + ".SOURCE_SERVER_ID, " + tempRawSentExtraTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_ID, " + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS_TYPE," + tempRawSentExtraTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_SUBJECT, " + tempRawSentExtraTrafTableName + ".MESSAGE_SIZE, " + tempRawSentExtraTrafTableName + ".NO_OF_RECIPIENTS, "
                    + tempRawSentExtraTrafTableName + ".DATE, " + tempRawSentExtraTrafTableName + ".INTERNAL, " + tempRawSentExtraTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawSentExtraTrafTableName + ".TYPE, " + tempRawSentExtraTrafTableName + ".EVENT_ID, " + tempRawSentExtraTrafTableName + ".ACTUAL_SENDER_ADDRESS, "
                    + tempRawSentExtraTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS from " + tempRawSentExtraTrafTableName + " LEFT JOIN  " + rawSentExtraTrafTableName + " ON "
                    + tempRawSentExtraTrafTableName + ".MESSAGE_ID=" + rawSentExtraTrafTableName + ".MESSAGE_ID AND "
                    + tempRawSentExtraTrafTableName + ".RECIPIENT_ADDRESS=" + rawSentExtraTrafTableName + ".RECIPIENT_ADDRESS where "
                    + tempRawSentExtraTrafTableName + ".EVENT_ID=9999 AND "
                    + rawSentExtraTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 9999 event into " + rawSentExtraTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * The received side has no EVENT_ID, so one INSERT ... SELECT copies every staging row whose
     * MESSAGE_ID and RECIPIENT_ADDRESS pair is not yet in the raw received table.
     */
    private void processRawRcvdTable(Statement stmt) throws Exception {
        try {
            // The column list carries DELIVERY_TIME and omits RECIPIENT_ADDRESS_TYPE,
            // NO_OF_RECIPIENTS and EVENT_ID, which matches the staging load built in loadDB. If
            // the two lists drift apart, columns will be copied from the wrong place or will be
            // missing.
            String query = "insert into " + rawRcvdTrafTableName + " (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, SENDER_ADDRESS, MESSAGE_SUBJECT, MESSAGE_SIZE, DATE, DELIVERY_TIME, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, ACTUAL_SENDER_ADDRESS, ACTUAL_RECIPIENT_ADDRESS) select " + tempRawRcvdTrafTableName + ".SOURCE_SERVER_ID, " + tempRawRcvdTrafTableName + ".DESTINATION_SERVER_ID, "
                    + tempRawRcvdTrafTableName + ".MESSAGE_ID, " + tempRawRcvdTrafTableName + ".RECIPIENT_ADDRESS, " + tempRawRcvdTrafTableName + ".SENDER_ADDRESS, "
                    + tempRawRcvdTrafTableName + ".MESSAGE_SUBJECT, " + tempRawRcvdTrafTableName + ".MESSAGE_SIZE, "
                    + tempRawRcvdTrafTableName + ".DATE, " + tempRawRcvdTrafTableName + ".DELIVERY_TIME, " + tempRawRcvdTrafTableName + ".INTERNAL, "
                    + tempRawRcvdTrafTableName + ".EXTERNAL_DOMAIN_NAME, "
                    + tempRawRcvdTrafTableName + ".TYPE, " + tempRawRcvdTrafTableName + ".ACTUAL_SENDER_ADDRESS, " + tempRawRcvdTrafTableName + ".ACTUAL_RECIPIENT_ADDRESS  from " + tempRawRcvdTrafTableName + " LEFT JOIN  " + rawRcvdTrafTableName + " ON "
                    + tempRawRcvdTrafTableName + ".MESSAGE_ID=" + rawRcvdTrafTableName + ".MESSAGE_ID AND "
                    + tempRawRcvdTrafTableName + ".RECIPIENT_ADDRESS=" + rawRcvdTrafTableName + ".RECIPIENT_ADDRESS where "
                    + rawRcvdTrafTableName + ".MESSAGE_ID IS NULL";
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting received temp data into " + rawRcvdTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
        } catch (Exception e) {
            throw e;
        }
    }

}
