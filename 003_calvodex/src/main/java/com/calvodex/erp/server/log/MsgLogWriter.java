/*
 * Stages message-tracking traffic that arrives in files and merges it into database tables. A
 * caller sets file names and table names through the setters, then calls loadDB. Any table name
 * left null switches its section off. loadDB asks the query generator for a load-data statement
 * for each table that is set. Under one static lock it copies new received and sent rows from temp
 * tables into the raw tables. Under another it handles the NdrTraf table, its metadata row and the
 * external domain and user lists. Every named file is deleted in the finally block, whether
 * loading succeeded or not.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The name fields are plain per-instance state filled in before loadDB runs. Only the two static
 * locks coordinate runs made by different instances or threads.
 */
public class MsgLogWriter {
    /**
     * Shared by every instance. It serializes the NDR block and the external domain and user block
     * of loadDB, so two runs never count, split, update metadata or dedupe those shared tables at
     * the same time.
     */
    private static Object loadLock = new Object();
    /**
     * Shared by every instance and held around processRawRcvdTable and processRawTable. Without
     * it, two concurrent runs could both see a message and recipient pair as absent from the raw
     * table and both insert it.
     */
    private static Object rawTableLock = new Object();
    /**
     * No section of loadDB loads this file. It is only deleted in the finally block.
     */
    private String unknownUsersFileName = null;
    private String unknownRcvdTrafFileName = null;
    private String unknownSentTrafFileName = null;
    private String rawRcvdTrafFileName = null;
    private String rawSentTrafFileName = null;
    private String externalDomainFileName = null;
    private String externalUserFileName = null;
    private String ndrTrafFileName = null;
    private String rawRcvdTrafTableName = null;
    private String rawSentTrafTableName = null;
    private String tempRawSentTrafTableName;
    private String unknownRcvdTableName = null;
    private String unknownSentTableName = null;
    private String tempExternalDomainTableName = null;
    private String tempExternalUserTableName;
    /**
     * The initializer reads a field that is still null at this point in declaration order, so this
     * field starts null. The NDR section runs only after setNdrTableName supplies a value.
     */
    private String ndrTrafTableName = tempExternalDomainTableName;
    private String tempRawRcvdTrafTableName;
    /**
     * Public and static, so every instance and any other class using this field log to the same
     * named logger.
     */
    public static Logger logger = Logger.getLogger("GatheringLogger");
    
    public MsgLogWriter() throws Exception {

    }

    /**
     * This name and every other file name must be non-null before loadDB. The finally block builds
     * a File from each one, and new File(null) throws NullPointerException.
     */
    public void setUnknowUserFileName(String unknownUsersFileName) {
        this.unknownUsersFileName = unknownUsersFileName;
    }
    public void setExternalDomainTempTableName(String tableName) {
        this.tempExternalDomainTableName = tableName;
    }
    public void setExternalDomainFileName(String fileName) {
        this.externalDomainFileName = fileName;
    }
    public void setExternalUserTempTableName(String tableName) {
        this.tempExternalUserTableName = tableName;
    }
    public void setExternalUserFileName(String fileName) {
        this.externalUserFileName = fileName;
    }    
    public void setUnknownRcvdTrafFileName(String unknownRcvdTrafFileName) {
        this.unknownRcvdTrafFileName = unknownRcvdTrafFileName;
    }
    public void setUnknownSentTrafFileName(String unknownSentTrafFileName) {
        this.unknownSentTrafFileName = unknownSentTrafFileName;
    }
    public void setRawRcvdTrafFileName(String rawRcvdTrafFileName) {
        this.rawRcvdTrafFileName = rawRcvdTrafFileName;
    }
    public void setRawSentTrafFileName(String rawSentTrafFileName) {
        this.rawSentTrafFileName = rawSentTrafFileName;
    }    
    /**
     * A non-null value enables the received-traffic section of loadDB. That section then also
     * needs the temp received table name and the received file name.
     */
    public void setRawRcvdTableName(String rawRcvdTrafTableName) {
        this.rawRcvdTrafTableName = rawRcvdTrafTableName;
    }
    /**
     * A non-null value enables the sent-traffic section. That section also needs the temp sent
     * table name and the sent file name.
     */
    public void setRawSentTableName(String rawSentTrafTableName) {
        this.rawSentTrafTableName = rawSentTrafTableName;
    }
     public void setTempRawSentTableName(String tempRawSentTableName) {
        this.tempRawSentTrafTableName = tempRawSentTableName;
    }
    public void setUnknownRcvdTableName(String unknownRcvdTableName) {
        this.unknownRcvdTableName = unknownRcvdTableName;
    }
    public void setUnknownSentTableName(String unknownSentTableName) {
        this.unknownSentTableName = unknownSentTableName;
    }
    /**
     * A non-null value enables the NDR section. The row counts and the metadata update in that
     * section still name the table NdrTraf directly, whatever this value is.
     */
    public void setNdrTableName(String ndrTrafTableName) {
        this.ndrTrafTableName = ndrTrafTableName;
    }
    public void setNdrTrafFileName(String ndrTrafFileName) {
        this.ndrTrafFileName = ndrTrafFileName;
    }
    /**
     * Runs the sections in a fixed order: unknown received, unknown sent, raw received, raw sent,
     * NDR, then external domains and users. An exception in any section stops the later ones and
     * is rethrown unchanged. The cleanup in finally still runs.
     */
    public void loadDB() throws Exception {
        Connection connection = null;
        Statement statement = null;
        ResultSet rs = null;
        logger.log(Level.INFO, Thread.currentThread() + " MsgLogWriter begining to load the "
                + "message tracking traffic data into database");
        try {
            // One connection and one statement serve every section, including the two merge
            // helpers, which receive this statement. All are closed together at the end.
            connection = RelationalAPI.getInstance().getConnection();
            statement = connection.createStatement();
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String sqlQuery = "";
            int numberOfRowsLoaded = 0;
            // A set table name with a null file name fails at the replace call with a
            // NullPointerException before any statement is built.
            if(unknownRcvdTableName!=null) {
                // Each backslash in the path is doubled, so C:\tmp\in.txt is passed as
                // C:\\tmp\\in.txt. The remaining arguments are a tab, null and a double quote, the
                // same as in the other traffic sections.
                sqlQuery = queryGenerator.loadDataQuery(unknownRcvdTableName,
                        new String[]{"SOURCE_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                            "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "DATE",
                            "DELIVERY_TIME", "INTERNAL"}, unknownRcvdTrafFileName.replace("\\", "\\\\"),
                        "\t", null, "\"");
                // The logged count is the constant 1, not a row count returned by the database.
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, Thread.currentThread() + " " + unknownRcvdTableName + " table loaded with rows : "+numberOfRowsLoaded);
            }
            if(unknownSentTableName!=null) {
                sqlQuery = queryGenerator.loadDataQuery(unknownSentTableName,
                        new String[]{"DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                            "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS",
                            "DATE", "INTERNAL"}, unknownSentTrafFileName.replace("\\", "\\\\"),
                        "\t", null, "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, Thread.currentThread() + " " + unknownSentTableName + " table loaded with rows : "+numberOfRowsLoaded);
            }
            // The gate is the final received table, but the load statement targets the temp table.
            // processRawRcvdTable then merges temp rows into the final table.
            if(rawRcvdTrafTableName!=null) {
                sqlQuery = queryGenerator.loadDataQuery(tempRawRcvdTrafTableName,
                        new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                            "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE",
                            "DATE","DELIVERY_TIME","INTERNAL", "EXTERNAL_DOMAIN_NAME","TYPE"}, rawRcvdTrafFileName.replace("\\", "\\\\"),
                        "\t", null, "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, Thread.currentThread() + " " + tempRawRcvdTrafTableName + " table loaded with rows : "+numberOfRowsLoaded);
                // Only the merge into the shared raw table is done under the lock. Building the
                // load statement above happens outside it.
                synchronized (rawTableLock) {
                    processRawRcvdTable(statement);
                }
            }
            if(rawSentTrafTableName!=null) {
                // The sent load has NO_OF_RECIPIENTS and EVENT_ID columns that the received load
                // lacks, and processRawTable filters on EVENT_ID.
                sqlQuery = queryGenerator.loadDataQuery(tempRawSentTrafTableName,
                        new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                            "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS",
                            "DATE", "INTERNAL", "EXTERNAL_DOMAIN_NAME","TYPE","EVENT_ID"}, rawSentTrafFileName.replace("\\", "\\\\"),
                        "\t", null, "\"");
                numberOfRowsLoaded = 1;
                logger.log(Level.INFO, Thread.currentThread() + " " + tempRawSentTrafTableName + " table loaded with rows : "+numberOfRowsLoaded);
                synchronized (rawTableLock) {
                    processRawTable(statement);
                }
            }

            synchronized (loadLock) {
                if(ndrTrafTableName!=null) {
                    MsgLogAggregator msgLogAggregator = MsgLogAggregator.getLogAggregatorInstnace();
                    // Counts before loading. A table at or above
                    // MsgLogAggregator.TABLE_MAX_ROWS_LIMIT is passed to splitNdrTrafTable on this
                    // same connection first. The test is >=, so a count exactly at the limit also
                    // triggers it.
                    rs = statement.executeQuery("select count(NDR_TRAF_ID) from NdrTraf");
                    if (rs.next() && (Long.valueOf(rs.getLong(1)) >= MsgLogAggregator.TABLE_MAX_ROWS_LIMIT)) {
                        msgLogAggregator.splitNdrTrafTable(connection);
                    }
                    sqlQuery = queryGenerator.loadDataQuery(ndrTrafTableName,
                            new String[]{"SOURCE_SERVER_ID", "DESTINATION_SERVER_ID", "MESSAGE_ID", "RECIPIENT_ADDRESS",
                                "SENDER_ADDRESS", "MESSAGE_SUBJECT", "MESSAGE_SIZE", "NO_OF_RECIPIENTS",
                                "DATE", "INTERNAL", "DOMAIN_NAME", "TYPE", "EVENT_SOURCE", "NDR_CODE", "ORG_ID"}, ndrTrafFileName.replace("\\", "\\\\"),
                            "\t", null, "\"");
                    numberOfRowsLoaded = 1;
                    Long count = 0l;
                    // Recounts after the split and the load so the metadata matches the current
                    // table. If the query returns no row, count stays 0.
                    rs = statement.executeQuery("select count(NDR_TRAF_ID) from NdrTraf");
                    if(rs.next()) {
                        count = rs.getLong(1);
                    }
                    // Writes the same count into both max_id and archive_id. With 5000 rows the
                    // statement becomes update ERP_MetaTable set max_id=5000,archive_id=5000 where
                    // lookup_table_name='NdrTraf'.
                    statement.executeUpdate("update ERP_MetaTable set max_id="+count.toString()+",archive_id="+count.toString()+" where lookup_table_name='NdrTraf'");
                    logger.log(Level.INFO, Thread.currentThread() + " " + ndrTrafTableName + " table loaded with rows : "+numberOfRowsLoaded);
                }
            }
            synchronized (loadLock) {
                if(tempExternalDomainTableName!=null) {
                    // Unlike the traffic sections, the external lists pass the platform line
                    // separator as the fifth argument instead of null. That is "\n" on Unix-like
                    // systems and "\r\n" on Windows.
                    String lineSeparator = System.getProperty("line.separator");
                    sqlQuery = queryGenerator.loadDataQuery(tempExternalDomainTableName,
                            new String[]{"EXTERNAL_DOMAIN_NAME"}, externalDomainFileName.replace("\\", "\\\\"),
                            "\t", lineSeparator, "\"");
                    numberOfRowsLoaded = 1;
                    logger.log(Level.INFO, Thread.currentThread() + " " + tempExternalDomainTableName + " table loaded with rows : "+numberOfRowsLoaded);
                    List<String> columns = new ArrayList<>();
                    columns.add("EXTERNAL_DOMAIN_NAME");
                    
                    // Here the logged count is the real number executeUpdate reports, which is
                    // only the domains that were new to externaldomaintable.
                    numberOfRowsLoaded = statement.executeUpdate(getInsertQuery(tempExternalDomainTableName));                    
                    logger.log(Level.INFO, Thread.currentThread() + "ExternalDomainTable table loaded with rows : "+numberOfRowsLoaded);
                }
                // Runs after the domain block under the same lock, and independently of it. Either
                // list can be set without the other.
                if(tempExternalUserTableName!=null){
                   String lineSeparator = System.getProperty("line.separator");
                   sqlQuery = queryGenerator.loadDataQuery(tempExternalUserTableName,
                            new String[]{"EXTERNAL_USER_EMAIL"}, externalUserFileName.replace("\\", "\\\\"),
                            "\t", lineSeparator, "\"");
                    numberOfRowsLoaded = 1;
                    logger.log(Level.INFO, Thread.currentThread() + " " + tempExternalUserTableName + " table loaded with rows : "+numberOfRowsLoaded);
                    List<String> columns = new ArrayList<>();
                    columns.add("EXTERNAL_USER_EMAIL");
                    // Logs the actual number of user addresses inserted. Addresses already present
                    // in any letter case are not counted.
                    numberOfRowsLoaded = statement.executeUpdate(getInsertExternalUserQuery(tempExternalUserTableName));
                    logger.log(Level.INFO, Thread.currentThread() + "ExternalUserTable table loaded with rows : "+numberOfRowsLoaded);
                }
            }
        } catch (Exception e) {
            // Rethrown as is, so callers see the original exception type. The finally block below
            // still runs first.
            throw e;
        } finally {
            // Runs on success and on failure. It releases rs, statement and connection, then
            // deletes all eight input files, ignoring the boolean each delete returns.
            DBUtil.safeClose(rs, statement, connection);
            new File(this.unknownUsersFileName).delete();
            new File(this.unknownRcvdTrafFileName).delete();
            new File(this.unknownSentTrafFileName).delete();
            new File(this.rawRcvdTrafFileName).delete();
            new File(this.rawSentTrafFileName).delete();
            new File(this.externalDomainFileName).delete();
            new File(this.externalUserFileName).delete();
            new File(this.ndrTrafFileName).delete();
        }
        // Reached only when no exception escaped the try block.
        logger.log(Level.INFO, Thread.currentThread() + " MsgLogWriter finished loading the "
                + "message tracking traffic data into database");
    }
    
    /**
     * Builds an insert-select that adds each domain from the temp table, lowercased, only when no
     * existing row matches it without regard to case. For temp rows Mail.Test and mail.test with
     * an empty target, one row, mail.test, is inserted. If the target already holds MAIL.test,
     * nothing is inserted.
     */
    private String getInsertQuery(String tempTableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO externaldomaintable(");
        sb.append("EXTERNAL_DOMAIN_NAME");
        // DISTINCT applies to the lowercased value. Spellings that differ only in case therefore
        // collapse into one inserted row.
        sb.append(") SELECT distinct(");        
        sb.append("LOWER(");
        sb.append(tempTableName);
        sb.append(".");
        sb.append("EXTERNAL_DOMAIN_NAME");
        sb.append(")) FROM ");  
        sb.append(tempTableName);
        sb.append(" WHERE ");
        // The NOT EXISTS subquery compares lowercased values on both sides. Stored rows in any
        // case block a new one, and repeated runs do not add duplicates.
        sb.append("NOT EXISTS ( SELECT * FROM ");      
        sb.append("externaldomaintable");
        sb.append(" WHERE ");
        sb.append("LOWER(externaldomaintable.EXTERNAL_DOMAIN_NAME)=");
        sb.append("LOWER(");
        sb.append(tempTableName);
        sb.append(".");
        sb.append("EXTERNAL_DOMAIN_NAME");
        sb.append("))");
        return sb.toString();
    }
    
    private String getInsertExternalUserQuery(String tempTableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO externalusertable(");
        sb.append("EXTERNAL_USER_EMAIL");
        sb.append(") SELECT distinct(");        
        sb.append("LOWER(");
        sb.append(tempTableName);
        sb.append(".");
        sb.append("EXTERNAL_USER_EMAIL");
        sb.append(")) FROM ");  
        sb.append(tempTableName);
        sb.append(" WHERE ");
        // The subquery selects a named column instead of *. NOT EXISTS only tests whether a row
        // exists, so the result is the same as in the domain query.
        sb.append("NOT EXISTS ( SELECT ");
        sb.append("externalusertable");
        sb.append(".");
        sb.append("EXTERNAL_USER_EMAIL");
        sb.append(" FROM ");
        sb.append("externalusertable");
        sb.append(" WHERE ");
        sb.append("LOWER(externalusertable.EXTERNAL_USER_EMAIL)=");
        sb.append("LOWER(");
        sb.append(tempTableName);
        sb.append(".");
        sb.append("EXTERNAL_USER_EMAIL");
        sb.append("))");
        return sb.toString();
    }
    // Copies rows of events 1027, 1019 and 9999 from the temp sent table that are not yet in the sent table.
    private void processRawTable(Statement stmt) throws Exception {
        // The three passes run in order on the same statement, and each one sees the rows the
        // previous pass added. If the temp table holds message M to recipient R as both 1027 and
        // 1019, the first pass inserts the 1027 row. The second pass then finds M and R present
        // and skips the 1019 row. So 1027 wins over 1019, and both win over 9999.
        try {
            // The LEFT JOIN on MESSAGE_ID and RECIPIENT_ADDRESS, together with the IS NULL test on
            // the target side, keeps only temp rows whose pair is not yet in the raw sent table.
            // Temp rows with other event ids are never copied.
            String query = new StringBuilder().append("insert into ").append(rawSentTrafTableName).append(" ").append("(SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, SENDER_ADDRESS, MESSAGE_SUBJECT, ").append("MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID) select ").append(tempRawSentTrafTableName).append(".SOURCE_SERVER_ID, ").append(tempRawSentTrafTableName).append(".DESTINATION_SERVER_ID, ").append(tempRawSentTrafTableName).append(".MESSAGE_ID, ").append(tempRawSentTrafTableName).append(".RECIPIENT_ADDRESS, ").append(tempRawSentTrafTableName).append(".SENDER_ADDRESS, ").append(tempRawSentTrafTableName).append(".MESSAGE_SUBJECT, ").append("").append(tempRawSentTrafTableName).append(".MESSAGE_SIZE, ").append(tempRawSentTrafTableName).append(".NO_OF_RECIPIENTS, ").append(tempRawSentTrafTableName).append(".DATE, ").append(tempRawSentTrafTableName).append(".INTERNAL, ").append(tempRawSentTrafTableName).append(".EXTERNAL_DOMAIN_NAME, ").append(tempRawSentTrafTableName).append(".TYPE, ").append(tempRawSentTrafTableName).append(".EVENT_ID from ").append(tempRawSentTrafTableName).append(" LEFT JOIN  ").append(rawSentTrafTableName).append(" ON ").append(tempRawSentTrafTableName).append(".MESSAGE_ID=").append(rawSentTrafTableName).append(".MESSAGE_ID AND ").append(tempRawSentTrafTableName).append(".RECIPIENT_ADDRESS=").append(rawSentTrafTableName).append(".RECIPIENT_ADDRESS").append(" where ").append(tempRawSentTrafTableName).append(".EVENT_ID=1027 AND ").append(rawSentTrafTableName).append(".MESSAGE_ID IS NULL").toString();
            // Logs the full generated SQL at INFO level on every run.
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 1027 event into " + rawSentTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
            query = new StringBuilder().append("insert into ").append(rawSentTrafTableName).append(" ").append("(SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, SENDER_ADDRESS, MESSAGE_SUBJECT, ").append("MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID) select ").append(tempRawSentTrafTableName).append(".SOURCE_SERVER_ID, ").append(tempRawSentTrafTableName).append(".DESTINATION_SERVER_ID, ").append(tempRawSentTrafTableName).append(".MESSAGE_ID, ").append(tempRawSentTrafTableName).append(".RECIPIENT_ADDRESS, ").append(tempRawSentTrafTableName).append(".SENDER_ADDRESS, ").append(tempRawSentTrafTableName).append(".MESSAGE_SUBJECT, ").append("").append(tempRawSentTrafTableName).append(".MESSAGE_SIZE, ").append(tempRawSentTrafTableName).append(".NO_OF_RECIPIENTS, ").append(tempRawSentTrafTableName).append(".DATE, ").append(tempRawSentTrafTableName).append(".INTERNAL, ").append(tempRawSentTrafTableName).append(".EXTERNAL_DOMAIN_NAME, ").append(tempRawSentTrafTableName).append(".TYPE, ").append(tempRawSentTrafTableName).append(".EVENT_ID from ").append(tempRawSentTrafTableName).append(" LEFT JOIN  ").append(rawSentTrafTableName).append(" ON ").append(tempRawSentTrafTableName).append(".MESSAGE_ID=").append(rawSentTrafTableName).append(".MESSAGE_ID AND ").append(tempRawSentTrafTableName).append(".RECIPIENT_ADDRESS=").append(rawSentTrafTableName).append(".RECIPIENT_ADDRESS").append(" where ").append(tempRawSentTrafTableName).append(".EVENT_ID=1019 AND ").append(rawSentTrafTableName).append(".MESSAGE_ID IS NULL").toString();
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 1019 event " + rawSentTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
            query = new StringBuilder().append("insert into ").append(rawSentTrafTableName).append(" ").append("(SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, SENDER_ADDRESS, MESSAGE_SUBJECT, ").append("MESSAGE_SIZE, NO_OF_RECIPIENTS, DATE, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE, EVENT_ID) select ").append(tempRawSentTrafTableName).append(".SOURCE_SERVER_ID, ").append(tempRawSentTrafTableName).append(".DESTINATION_SERVER_ID, ").append(tempRawSentTrafTableName).append(".MESSAGE_ID, ").append(tempRawSentTrafTableName).append(".RECIPIENT_ADDRESS, ").append(tempRawSentTrafTableName).append(".SENDER_ADDRESS, ").append(tempRawSentTrafTableName).append(".MESSAGE_SUBJECT, ").append("").append(tempRawSentTrafTableName).append(".MESSAGE_SIZE, ").append(tempRawSentTrafTableName).append(".NO_OF_RECIPIENTS, ").append(tempRawSentTrafTableName).append(".DATE, ").append(tempRawSentTrafTableName).append(".INTERNAL, ").append(tempRawSentTrafTableName).append(".EXTERNAL_DOMAIN_NAME, ").append(tempRawSentTrafTableName).append(".TYPE, ").append(tempRawSentTrafTableName).append(".EVENT_ID from ").append(tempRawSentTrafTableName).append(" LEFT JOIN  ").append(rawSentTrafTableName).append(" ON ").append(tempRawSentTrafTableName).append(".MESSAGE_ID=").append(rawSentTrafTableName).append(".MESSAGE_ID AND ").append(tempRawSentTrafTableName).append(".RECIPIENT_ADDRESS=").append(rawSentTrafTableName).append(".RECIPIENT_ADDRESS").append(" where ").append(tempRawSentTrafTableName).append(".EVENT_ID=9999 AND ").append(rawSentTrafTableName).append(".MESSAGE_ID IS NULL").toString();
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting 9999 event into " + rawSentTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
        } catch (Exception e) {
            throw e;
        }
    }
    // Copies rows from the temp received table that are not yet in the received table.
    private void processRawRcvdTable(Statement stmt) throws Exception {
        try {
            // A single pass with no event filter. Every temp received row whose MESSAGE_ID and
            // RECIPIENT_ADDRESS pair is absent from the raw received table is copied, using the
            // same anti-join as the sent passes.
            String query = new StringBuilder().append("insert into ").append(rawRcvdTrafTableName).append(" ").append("(SOURCE_SERVER_ID, DESTINATION_SERVER_ID, MESSAGE_ID, RECIPIENT_ADDRESS, SENDER_ADDRESS, MESSAGE_SUBJECT, ").append("MESSAGE_SIZE, DATE, DELIVERY_TIME, INTERNAL, EXTERNAL_DOMAIN_NAME, TYPE) select ").append(tempRawRcvdTrafTableName).append(".SOURCE_SERVER_ID, ").append(tempRawRcvdTrafTableName).append(".DESTINATION_SERVER_ID, ").append(tempRawRcvdTrafTableName).append(".MESSAGE_ID, ").append(tempRawRcvdTrafTableName).append(".RECIPIENT_ADDRESS, ").append(tempRawRcvdTrafTableName).append(".SENDER_ADDRESS, ").append(tempRawRcvdTrafTableName).append(".MESSAGE_SUBJECT, ").append("").append(tempRawRcvdTrafTableName).append(".MESSAGE_SIZE, ").append(tempRawRcvdTrafTableName).append(".DATE, ").append(tempRawRcvdTrafTableName).append(".DELIVERY_TIME, ").append(tempRawRcvdTrafTableName).append(".INTERNAL, ").append(tempRawRcvdTrafTableName).append(".EXTERNAL_DOMAIN_NAME, ").append(tempRawRcvdTrafTableName).append(".TYPE from ").append(tempRawRcvdTrafTableName).append(" LEFT JOIN  ").append(rawRcvdTrafTableName).append(" ON ").append(tempRawRcvdTrafTableName).append(".MESSAGE_ID=").append(rawRcvdTrafTableName).append(".MESSAGE_ID AND ").append(tempRawRcvdTrafTableName).append(".RECIPIENT_ADDRESS=").append(rawRcvdTrafTableName).append(".RECIPIENT_ADDRESS").append(" where ").append(rawRcvdTrafTableName).append(".MESSAGE_ID IS NULL").toString();
            logger.log(Level.INFO, (Thread.currentThread() + "Inserting received temp data into " + rawRcvdTrafTableName + ":: " + query));
            stmt.executeUpdate(query);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Used both as the target of the received load statement and as the source in
     * processRawRcvdTable. It must be set whenever setRawRcvdTableName is.
     */
    public void setTempRawRcvdTableName(String tempRcvdTableName) {
        this.tempRawRcvdTrafTableName = tempRcvdTableName;
    }
}
