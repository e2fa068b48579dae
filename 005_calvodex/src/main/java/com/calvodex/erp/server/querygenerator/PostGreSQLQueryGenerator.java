/*
 * Produces PostgreSQL-dialect SQL text for the query-generator contract inherited from
 * BaseQueryGenerator. Small helpers wrap a column expression in a PostgreSQL function, cast or
 * operator. Larger builders put together whole UPDATE, INSERT, SELECT and monitoring statements by
 * plain string concatenation. The constructor fills the inherited createQueryMap with
 * multi-statement table scripts and a few plain values, and getCreateTrafTable returns them by
 * key. Only loadDataQuery, dumpDataQuery and alterTable touch the database; the other methods just
 * return text, splicing their arguments in as given.
 */
package com.calvodex.erp.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostGreSQLQueryGenerator extends BaseQueryGenerator {
    /**
     * to_char pattern for year-month-day followed by hours on a 24-hour clock (00–23), minutes and
     * seconds; returned unchanged by getTimeStampFormat.
     */
    private String timeStampFormat = "YYYY-MM-DD HH24:MI:SS";
    /**
     * to_char patterns indexed by getGranularityFunc: 0 is hour of day (00–23), 1 is the full day
     * name, 2 is day of month, 3 is the full month name.
     */
    private String[] gran = {"HH24", "DAY", "DD", "MONTH"};

    /**
     * Registers table scripts in the inherited createQueryMap; nothing is executed here, the
     * strings are only stored for getCreateTrafTable to hand out.
     */
    public PostGreSQLQueryGenerator() {
        // Each script is one string holding several semicolon-separated statements: the CREATE
        // TABLE, then one CREATE INDEX per looked-up column. CITEXT is PostgreSQL's
        // case-insensitive text type from the citext extension, so address comparisons and these
        // indexes ignore letter case. Lengths are bounded by CHECK constraints rather than a
        // varchar size: MESSAGE_ID must stay under 1000 characters, addresses at most 255 and
        // domain names at most 500.
        String trafTableDef
                = "CREATE TABLE IF NOT EXISTS  RawRcvdTraf("
                + "RAW_RCVD_TRAF_ID SERIAL, SOURCE_SERVER_ID BIGINT not null, DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID CITEXT CHECK(LENGTH(MESSAGE_ID) <1000) not null,"
                + " RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255), SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255), MESSAGE_SUBJECT CITEXT, "
                + "MESSAGE_SIZE BIGINT, DATE TIMESTAMP not null, DELIVERY_TIME BIGINT, INTERNAL integer, EXTERNAL_DOMAIN_NAME CITEXT CHECK(LENGTH(EXTERNAL_DOMAIN_NAME) <=500), TYPE integer, primary key(RAW_RCVD_TRAF_ID));"
                + "CREATE INDEX RawRcvdTraf_Idx1 ON RawRcvdTraf(SOURCE_SERVER_ID); "
                + "CREATE INDEX RawRcvdTraf_Idx2 ON RawRcvdTraf(DESTINATION_SERVER_ID);"
                + "CREATE INDEX RawRcvdTraf_Idx3 ON RawRcvdTraf(DATE); CREATE INDEX RawRcvdTraf_Idx4 ON RawRcvdTraf(RECIPIENT_ADDRESS); "
                + "CREATE INDEX RawRcvdTraf_Idx5 ON RawRcvdTraf(SENDER_ADDRESS);"
                + "CREATE INDEX RawRcvdTraf_Idx6 ON RawRcvdTraf(EXTERNAL_DOMAIN_NAME);"
                + "CREATE INDEX RawRcvdTraf_Idx7 ON RawRcvdTraf(MESSAGE_ID);";

        // Sent rows carry NO_OF_RECIPIENTS and a required EVENT_ID in place of the received
        // table's DELIVERY_TIME; the seven indexes cover the same columns.
        String trafSendTableDef = "CREATE TABLE  IF NOT EXISTS RawSentTraf("
                + "RAW_SENT_TRAF_ID SERIAL, SOURCE_SERVER_ID BIGINT not null,  DESTINATION_SERVER_ID BIGINT not null, "
                + "MESSAGE_ID CITEXT CHECK(LENGTH(MESSAGE_ID) <1000) not null, RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255), SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255), "
                + "MESSAGE_SUBJECT CITEXT, MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT"
                + ",DATE TIMESTAMP not null,EVENT_ID BIGINT not null,INTERNAL integer, EXTERNAL_DOMAIN_NAME CITEXT CHECK(LENGTH(EXTERNAL_DOMAIN_NAME) <=500)"
                + ",TYPE integer, primary key(RAW_SENT_TRAF_ID));"
                + "CREATE INDEX RawSentTraf_Idx1 ON RawSentTraf(SOURCE_SERVER_ID); CREATE INDEX RawSentTraf_Idx2 ON RawSentTraf(DESTINATION_SERVER_ID); "
                + "CREATE INDEX RawSentTraf_Idx3 ON RawSentTraf(DATE); CREATE INDEX RawSentTraf_Idx4 ON RawSentTraf(SENDER_ADDRESS); "
                + "CREATE INDEX RawSentTraf_Idx5 ON RawSentTraf(RECIPIENT_ADDRESS);"
                + "CREATE INDEX RawSentTraf_Idx6 ON RawSentTraf(EXTERNAL_DOMAIN_NAME);"
                + "CREATE INDEX RawSentTraf_Idx7 ON RawSentTraf(MESSAGE_ID);";

        // Received rows keep only the source server, with no destination server, domain or TYPE
        // column, and only three indexes.
        String unknownTrafDef
                = "CREATE TABLE IF NOT EXISTS  UnknownRcvdTraf("
                + "UNKNOWN_RCVD_TRAF_ID SERIAL, SOURCE_SERVER_ID BIGINT not null, MESSAGE_ID CITEXT CHECK(LENGTH(MESSAGE_ID) <1000) not null, RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255), "
                + "SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255), MESSAGE_SUBJECT CITEXT, "
                + "MESSAGE_SIZE BIGINT, DATE TIMESTAMP not null, DELIVERY_TIME BIGINT, INTERNAL integer , primary key(UNKNOWN_RCVD_TRAF_ID));"
                + " CREATE INDEX UnknownRcvdTraf_Idx1 ON UnknownRcvdTraf(SOURCE_SERVER_ID); "
                + "CREATE INDEX UnknownRcvdTraf_Idx2 ON UnknownRcvdTraf(DATE); "
                + "CREATE INDEX UnknownRcvdTraf_Idx3 ON UnknownRcvdTraf(RECIPIENT_ADDRESS);";

        // Sent rows keep only the destination server, mirroring the received variant above.
        String unknownTrafSendTableDef = "CREATE TABLE IF NOT EXISTS UnknownSentTraf("
                + "UNKNOWN_SENT_TRAF_ID SERIAL, DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID CITEXT CHECK(LENGTH(MESSAGE_ID) <1000) not null, RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255), "
                + "SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255), MESSAGE_SUBJECT CITEXT, "
                + "MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT,DATE TIMESTAMP not null, INTERNAL integer, primary key(UNKNOWN_SENT_TRAF_ID));"
                + " CREATE INDEX UnknownSentTraf_Idx1 ON UnknownSentTraf(DESTINATION_SERVER_ID);"
                + " CREATE INDEX UnknownSentTraf_Idx2 ON UnknownSentTraf(DATE); "
                + "CREATE INDEX UnknownSentTraf_Idx3 ON UnknownSentTraf(SENDER_ADDRESS); "
                + "CREATE INDEX UnknownSentTraf_Idx4 ON UnknownSentTraf(RECIPIENT_ADDRESS);";

        // Per-recipient counters split into total, internal and external count and volume; every
        // counter defaults to 0, so an insert may omit any it does not fill.
        String mailboxRcvdDef
                = "create table IF NOT EXISTS  MailboxRcvdTraf(MAILBOX_RCVD_TRAF_ID SERIAL,RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255),DATE TIMESTAMP,NO_OF_MSGS_RCVD BIGINT  DEFAULT 0,VOL_OF_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_RCVD_TRAF_ID));"
                + " CREATE INDEX MailboxRcvdTraf_Idx1 ON MailboxRcvdTraf(RECIPIENT_ADDRESS);"
                + " CREATE INDEX MailboxRcvdTraf_Idx2 ON MailboxRcvdTraf(DATE);";

        // Same layout for senders, plus ACTUAL_NO_OF_MSGS_SENT alongside NO_OF_MSGS_SENT.
        String mailboxSentDef
                = "create table IF NOT EXISTS  MailboxSentTraf(MAILBOX_SENT_TRAF_ID SERIAL,SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255),DATE TIMESTAMP,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,ACTUAL_NO_OF_MSGS_SENT BIGINT DEFAULT 0,NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_SENT_TRAF_ID));"
                + " CREATE INDEX MailboxSentTraf_Idx1 ON MailboxSentTraf(SENDER_ADDRESS);"
                + " CREATE INDEX MailboxSentTraf_Idx2 ON MailboxSentTraf(DATE);";

        // Non-delivery rows use DOMAIN_NAME rather than EXTERNAL_DOMAIN_NAME and add EVENT_SOURCE,
        // NDR_CODE and ORG_ID; NDR_CODE gets its own index.
        String ndrTrafTableDef = "CREATE TABLE  IF NOT EXISTS NdrTraf("
                + "NDR_TRAF_ID SERIAL, SOURCE_SERVER_ID BIGINT not null,  DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID CITEXT CHECK(LENGTH(MESSAGE_ID) <1000) not null,"
                + " RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255), SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255), MESSAGE_SUBJECT CITEXT, MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT"
                + ",DATE TIMESTAMP not null,EVENT_SOURCE CITEXT,NDR_CODE CITEXT,INTERNAL integer, DOMAIN_NAME CITEXT CHECK(LENGTH(DOMAIN_NAME) <=500),TYPE integer,ORG_ID BIGINT,PRIMARY KEY(NDR_TRAF_ID));"
                + "CREATE INDEX NdrTraf_Idx1 ON NdrTraf(SOURCE_SERVER_ID); CREATE INDEX NdrTraf_Idx2 ON NdrTraf(DESTINATION_SERVER_ID); "
                + "CREATE INDEX NdrTraf_Idx3 ON NdrTraf(DATE); CREATE INDEX NdrTraf_Idx4 ON NdrTraf(SENDER_ADDRESS); CREATE INDEX NdrTraf_Idx5 ON NdrTraf(RECIPIENT_ADDRESS);"
                + "CREATE INDEX NdrTraf_Idx6 ON NdrTraf(NDR_CODE);";

        // The daily variants match the mailbox tables above column for column. This script and
        // every one after it in the constructor use a bare CREATE TABLE without IF NOT EXISTS.
        String mailboxRcvdTableDailyDef
                = "create table MailboxRcvdTrafDaily(MAILBOX_RCVD_TRAF_DAILY_ID SERIAL,RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=255),DATE TIMESTAMP,NO_OF_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_RCVD_TRAF_DAILY_ID));"
                + " CREATE INDEX MailboxRcvdTrafDaily_Idx1 ON MailboxRcvdTrafDaily(RECIPIENT_ADDRESS);"
                + " CREATE INDEX MailboxRcvdTrafDaily_Idx2 ON MailboxRcvdTrafDaily(DATE);";

        String mailboxSentTableDailyDef
                = "create table MailboxSentTrafDaily(MAILBOX_SENT_TRAF_DAILY_ID SERIAL,SENDER_ADDRESS CITEXT CHECK(LENGTH(SENDER_ADDRESS) <=255),DATE TIMESTAMP,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,ACTUAL_NO_OF_MSGS_SENT BIGINT DEFAULT 0,NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_SENT_TRAF_DAILY_ID));"
                + " CREATE INDEX MailboxSentTrafDaily_Idx1 ON MailboxSentTrafDaily(SENDER_ADDRESS);"
                + " CREATE INDEX MailboxSentTrafDaily_Idx2 ON MailboxSentTrafDaily(DATE);";

        // Per-server received totals, split both internal/external and user/system, each as a
        // count and a volume.
        String trafficServerRcvdTraf = "create table ServerRcvdTraf(SERVER_RCVD_TRAF_ID SERIAL,SERVER_ID BIGINT,DATE TIMESTAMP,NO_OF_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_USER_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_USER_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_SYSTEM_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_SYSTEM_MSGS_RCVD BIGINT DEFAULT 0,PRIMARY KEY(SERVER_RCVD_TRAF_ID));"
                + " CREATE INDEX ServerRcvdTraf_Idx1 ON ServerRcvdTraf(SERVER_ID);"
                + " CREATE INDEX ServerRcvdTraf_Idx2 ON ServerRcvdTraf(DATE);";

        String trafficServerSentTraf = "create table ServerSentTraf(SERVER_SENT_TRAF_ID SERIAL,SERVER_ID BIGINT,DATE TIMESTAMP,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_USER_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_USER_MSGS_SENT BIGINT DEFAULT 0,NO_OF_SYSTEM_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_SYSTEM_MSGS_SENT BIGINT DEFAULT 0,PRIMARY KEY(SERVER_SENT_TRAF_ID));"
                + " CREATE INDEX ServerSentTraf_Idx1 ON ServerSentTraf(SERVER_ID);"
                + " CREATE INDEX ServerSentTraf_Idx2 ON ServerSentTraf(DATE);";

        // Counts messages per user and distribution group pair; these CHECKs use a strict < 255,
        // so at most 254 characters.
        String trafficDistGroupTraf = "create table DistGroupTraf(DIST_GROUP_TRAF_ID SERIAL,USER_DISTGROUPTRAF CITEXT CHECK(LENGTH(USER_DISTGROUPTRAF) <255),DIST_GROUP CITEXT CHECK(LENGTH(DIST_GROUP) <255),DATE TIMESTAMP,NO_OF_MSGS BIGINT DEFAULT 0,VOL_OF_MSGS BIGINT DEFAULT 0,PRIMARY KEY(DIST_GROUP_TRAF_ID));"
                + " CREATE INDEX DistGroupTraf_Idx1 ON DistGroupTraf(USER_DISTGROUPTRAF);"
                + " CREATE INDEX DistGroupTraf_Idx2 ON DistGroupTraf(DIST_GROUP);"
                + " CREATE INDEX DistGroupTraf_Idx3 ON DistGroupTraf(DATE);";

        // Per source/destination server pair it stores message count, volume and minimum, maximum
        // and average delivery time.
        String trafficServerToServerTraf = "create table ServerToServerTraf(SERVER_TO_SERVER_TRAF_ID SERIAL,SOURCE_SERVER_ID BIGINT,DESTINATION_SERVER_ID BIGINT,DATE TIMESTAMP,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,MINIMUM_DELIVERY_TIME BIGINT DEFAULT 0,MAXIMUM_DELIVERY_TIME BIGINT DEFAULT 0,AVERAGE_DELIVERY_TIME BIGINT DEFAULT 0,PRIMARY KEY(SERVER_TO_SERVER_TRAF_ID));"
                + " CREATE INDEX ServerToServerTraf_Idx1 ON ServerToServerTraf(SOURCE_SERVER_ID);"
                + " CREATE INDEX ServerToServerTraf_Idx2 ON ServerToServerTraf(DESTINATION_SERVER_ID);"
                + " CREATE INDEX ServerToServerTraf_Idx3 ON ServerToServerTraf(DATE);";

        String trafficCustomRecpTraf = "create table CustomRecpTraf(CUSTOM_RECP_TRAF_ID SERIAL,USER_CUSTOMRECPTRAF CITEXT CHECK(LENGTH(USER_CUSTOMRECPTRAF) <255),CUSTOM_RECP CITEXT CHECK(LENGTH(CUSTOM_RECP) <255),DATE TIMESTAMP,NO_OF_MSGS BIGINT DEFAULT 0,VOL_OF_MSGS BIGINT DEFAULT 0,PRIMARY KEY(CUSTOM_RECP_TRAF_ID));"
                + " CREATE INDEX CustomRecpTraf_Idx1 ON CustomRecpTraf(USER_CUSTOMRECPTRAF);"
                + " CREATE INDEX CustomRecpTraf_Idx2 ON CustomRecpTraf(CUSTOM_RECP);"
                + " CREATE INDEX CustomRecpTraf_Idx3 ON CustomRecpTraf(DATE);";

        // No SERIAL id here: the composite primary key (DATE, MAILBOX_ID) allows one row per
        // mailbox per date.
        String trafficMailboxDaily = "CREATE TABLE MailboxDaily(DATE TIMESTAMP  NOT NULL,MAILBOX_ID BIGINT NOT NULL,COUNT BIGINT,SIZE BIGINT,PRIMARY KEY(DATE,MAILBOX_ID));"
                + " CREATE INDEX MailboxDaily_Idx ON MailboxDaily(DATE);";

        // A single statement with no index creation.
        String trafficMailboxDelay = "create table MailboxtoMailboxDelay(MAILBOX_TO_MAILBOX_DELAY_ID SERIAL,TOTALCOUNT BIGINT,DATE TIMESTAMP,RECIPIENT_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=256),SENDER_ADDRESS CITEXT CHECK(LENGTH(RECIPIENT_ADDRESS) <=256),MINIMUM_DELIVERY_TIME BIGINT DEFAULT 0,MAXIMUM_DELIVERY_TIME BIGINT DEFAULT 0,SUM_DELIVERY_TIME BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_TO_MAILBOX_DELAY_ID));";

        // Keys are the table names getCreateTrafTable is asked for; putting a key twice keeps only
        // the later value.
        createQueryMap.put("MailboxSentTraf", mailboxSentDef);
        createQueryMap.put("MailboxRcvdTraf", mailboxRcvdDef);
        createQueryMap.put("UnknownSentTraf", unknownTrafSendTableDef);
        createQueryMap.put("UnknownRcvdTraf", unknownTrafDef);
        createQueryMap.put("RawSentTraf", trafSendTableDef);
        createQueryMap.put("RawRcvdTraf", trafTableDef);
        createQueryMap.put("MailboxRcvdTrafDaily", mailboxRcvdTableDailyDef);
        createQueryMap.put("MailboxSentTrafDaily", mailboxSentTableDailyDef);
        createQueryMap.put("NdrTraf", ndrTrafTableDef);

        // Not every entry is a full script. Departments maps to a bare column list with no CREATE
        // TABLE prefix. ServerWarnings, customPeriod and StringDataType hold short fragments or
        // values that getCreateTrafTable returns as they are.
        createQueryMap.put("Departments", "(DEPARTMENT_NAME varchar(255),ORG_ID bigint,TIMESTAMP TIMESTAMP);");
        createQueryMap.put("ServerWarnings", "date(schedule_start_time)");
        createQueryMap.put("customPeriod", "999");
        createQueryMap.put("ServerRcvdTraf", trafficServerRcvdTraf);
        createQueryMap.put("ServerSentTraf", trafficServerSentTraf);
        createQueryMap.put("DistGroupTraf", trafficDistGroupTraf);
        createQueryMap.put("ServerToServerTraf", trafficServerToServerTraf);
        createQueryMap.put("CustomRecpTraf", trafficCustomRecpTraf);
        createQueryMap.put("MailboxDaily", trafficMailboxDaily);
        createQueryMap.put("StringDataType", "varchar");
        createQueryMap.put("MailboxtoMailboxDelay", trafficMailboxDelay);
    }

    /**
     * Builds a server-side COPY ... FROM, runs it through the inherited dumpToDatabase and returns
     * the same text. For table T, columns {A,B}, path /tmp/x.csv and terminator ",", the result is
     * copy T (A,B) from '/tmp/x.csv' WITH CSV DELIMITER ',' ESCAPE '\' NULL '\N'. With server-side
     * COPY, the file is read by the database server process, so the path must be valid on that
     * machine.
     */
    @Override
    public String loadDataQuery(String tableName, String[] columns, String filePath,
            String fieldTerminator, String lineTerminator, String encloseString) {
        StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("copy ");
        loadDataBuffer.append(tableName);
        // The column list is optional; without it COPY maps file fields onto all table columns in
        // table order.
        if (columns != null && columns.length > 0) {
            String columnClause = formColumnClause(columns);
            loadDataBuffer.append(columnClause);
        }
        loadDataBuffer.append(" from ");
        loadDataBuffer.append("'");
        // The path passes through the inherited escapeFilePath before being wrapped in single
        // quotes.
        loadDataBuffer.append(escapeFilePath(filePath));
        loadDataBuffer.append("'");
        // With no field terminator no WITH clause is added, so PostgreSQL's default text format
        // applies: tab-separated fields with \N for null.
        if (fieldTerminator != null) {
            loadDataBuffer.append(" WITH CSV DELIMITER '");
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
            // The Java literals yield ESCAPE '\' and NULL '\N'. A backslash then escapes quote
            // characters inside quoted CSV fields, and an unquoted \N field is loaded as NULL.
            loadDataBuffer.append(" ESCAPE ").append("'\\'");
            loadDataBuffer.append(" NULL '\\N' ");
        }
        dumpToDatabase(loadDataBuffer.toString());
        return loadDataBuffer.toString();
    }

    /**
     * Mirror of loadDataQuery that writes the table out with COPY ... TO using the same CSV
     * options. It is run through the inherited executeQuery with true as the second argument, and
     * the file is written by the database server.
     */
    @Override
    public String dumpDataQuery(String tableName, String[] columns, String filePath, String fieldTerminator,
            String lineTerminator, String encloseString) {
        StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("copy ");
        loadDataBuffer.append(tableName);
        if (columns != null && columns.length > 0) {
            String columnClause = formColumnClause(columns);
            loadDataBuffer.append(columnClause);
        }
        loadDataBuffer.append(" to ");
        loadDataBuffer.append("'");
        loadDataBuffer.append(escapeFilePath(filePath));
        loadDataBuffer.append("'");
        if (fieldTerminator != null) {
            loadDataBuffer.append(" WITH CSV DELIMITER '");
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
            loadDataBuffer.append(" ESCAPE ").append("'\\'");
            loadDataBuffer.append(" NULL '\\N' ");
        }
        executeQuery(loadDataBuffer.toString(), true);
        return loadDataBuffer.toString();
    }

    /**
     * Joins names with commas inside parentheses with a leading space, so it can follow a table
     * name directly: {A,B,C} gives " (A,B,C)". An empty array gives " ()", which is why both COPY
     * builders call this only when at least one column is given.
     */
    @Override
    public String formColumnClause(String[] columns) {
        StringBuilder selectClause = new StringBuilder();
        selectClause.append(" (");
        for (int i = 0; i < columns.length; i++) {
            selectClause.append(columns[i]);
            if (i + 1 < columns.length) {
                selectClause.append(",");
            }
        }
        selectClause.append(")");
        return selectClause.toString();
    }

    /**
     * Returns the script for one of three names, compared case-insensitively, and an empty string
     * for any other name. Each script is a CREATE TABLE plus one CREATE INDEX on COLTIME. Unlike
     * the traffic scripts, it is returned directly rather than read from createQueryMap.
     */
    @Override
    public String getCreateTableQuery(String tableName) {
        String tableCreateQuery = "";

       if (tableName.equalsIgnoreCase("OWA_Data")) {
            tableCreateQuery = "CREATE TABLE  OWA_Data (" +
                "OWA_ID SERIAL," +
                "COLTIME TIMESTAMP  NOT NULL," +
                "DOMAIN_ID BIGINT NOT NULL," +
                "USER_NAME CITEXT CHECK(LENGTH(USER_NAME) <255) NOT NULL," +
                "CLIENT_IP CITEXT CHECK(LENGTH(CLIENT_IP) <100) NOT NULL," +
                "BROWSER_NAME CITEXT CHECK(LENGTH(BROWSER_NAME) <100) NOT NULL," +
                "BROWSER_VERSION CITEXT CHECK(LENGTH(BROWSER_VERSION) <50) NOT NULL," +
                "DEPARTMENT_ID BIGINT DEFAULT NULL," +
                "SERVER_ID INTEGER NOT NULL," +
                "PRIMARY KEY(OWA_ID));" +
                "CREATE INDEX OWA_Data_idx1 ON OWA_Data(COLTIME)";

       }
       if (tableName.equalsIgnoreCase("ActiveSync_Data")) {
          tableCreateQuery = "CREATE TABLE  ActiveSync_Data (" +
                "ActiveSync_ID SERIAL, " +
                "COLTIME TIMESTAMP  NOT NULL, " +
                "USER_NAME CITEXT CHECK(LENGTH(USER_NAME) <=255) NOT NULL," +
                " DEVICE_TYPE CITEXT CHECK(LENGTH(DEVICE_TYPE) <=255) DEFAULT NULL," +
                " DEVICE_ID CITEXT CHECK(LENGTH(DEVICE_ID) <=255) DEFAULT NULL," +
                " ASYNC_CMD CITEXT CHECK(LENGTH(ASYNC_CMD) <=20) DEFAULT NULL," +
                " SYNC_FOLDER CITEXT CHECK(LENGTH(SYNC_FOLDER) <=20) DEFAULT NULL," +
                " FILTER_TYPE CITEXT CHECK(LENGTH(FILTER_TYPE) <=20) DEFAULT NULL," +
                " SYNC_TYPE CITEXT CHECK(LENGTH(SYNC_TYPE) <=20) DEFAULT NULL," +
                " IS_MAIL BOOLEAN DEFAULT NULL," +
                " MAILBOX_ID INTEGER NOT NULL," +
                " DOMAIN_ID INTEGER NOT NULL," +
                " SERVER_ID INTEGER NOT NULL," +
                "CLIENT_IP CITEXT CHECK(LENGTH(CLIENT_IP) <46) DEFAULT NULL," +
                " PRIMARY KEY(ActiveSync_ID));" +"CREATE INDEX ActiveSync_Data_idx1 ON ActiveSync_Data(COLTIME)";
        }
       // Keyed by the text ACTIVITY_ID rather than a SERIAL, and every column other than the key
       // is nullable.
       if (tableName.equalsIgnoreCase("Failed_OWA_Data")) {
           tableCreateQuery = "CREATE TABLE  Failed_OWA_Data (" +
                "ACTIVITY_ID CITEXT CHECK(LENGTH(ACTIVITY_ID) <=100), " +
                "COLTIME TIMESTAMP, DOMAIN_ID BIGINT, " +
                "USER_NAME CITEXT CHECK(LENGTH(USER_NAME) <=256), " +
                "CLIENT_IP CITEXT CHECK(LENGTH(CLIENT_IP) <=100), " +
                "BROWSER_NAME CITEXT CHECK(LENGTH(BROWSER_NAME) <=500), " +
                "BROWSER_VERSION CITEXT CHECK(LENGTH(BROWSER_VERSION) <=500), " +
                "DEPARTMENT_ID BIGINT, " +
                "SERVER_ID INTEGER, " +
                "CLIENT_PORT CITEXT CHECK(LENGTH(CLIENT_PORT) <=20), " +
                "REQUEST_URL CITEXT CHECK(LENGTH(REQUEST_URL) <=500), " +
                "SITE_ID INTEGER, " +
                "APP_POOL_ID CITEXT CHECK(LENGTH(APP_POOL_ID) <=100), " +
                "TRIGGER_STATUS_CODE CITEXT CHECK(LENGTH(TRIGGER_STATUS_CODE) <=20), " +
                "PRIMARY KEY(ACTIVITY_ID)); " +
                "CREATE INDEX Failed_OWA_Data_idx1 ON Failed_OWA_Data(COLTIME);";
        }
       return tableCreateQuery;
    }

    /**
     * Renames a table and each of its indexes inside one transaction, so either every rename is
     * committed or all are rolled back.
     */
    @Override
    public void alterTable(String oldName, String newName) {
        Connection conn = null;
        Statement stmt = null;
        Statement IndexStmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // Autocommit is turned off so the index renames and the table rename commit together.
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            // The updates need a second Statement: under JDBC, running another statement on the
            // one that produced rs would close rs in the middle of the loop.
            IndexStmt = conn.createStatement();
            // to rename Indexes
            rs = IndexStmt.executeQuery("select t.relname as table_name, i.relname as indexName from pg_class t, pg_class i, pg_index ix where t.oid = ix.indrelid and i.oid = ix.indexrelid and t.relname ilike '" + oldName + "' order by t.relname, i.relname" );
            while(rs.next()) {
                String indexName = rs.getString("indexName");
                // PostgreSQL stores unquoted names in lower case, so both sides are lowercased
                // before replacing. Renaming RawRcvdTraf to RawRcvdTraf_Old turns index
                // rawrcvdtraf_idx1 into rawrcvdtraf_old_idx1.
                stmt.executeUpdate("alter index " + indexName + " rename to " + indexName.toLowerCase().replace(oldName.toLowerCase(), newName.toLowerCase()));
            }
            stmt.executeUpdate("alter table " + oldName + " rename to " + newName);
            conn.commit();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            throw new RuntimeException(e);
        } finally {
            // Autocommit is restored in finally so the connection goes back to its default mode on
            // both success and failure.
            try {
                if (conn != null) {
                    conn.setAutoCommit(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Some of these four resources may still be null if setup failed partway.
            DBUtil.safeClose(rs, stmt, IndexStmt, conn);
        }
    }

    /**
     * Builds (SELECT (col AT TIME ZONE 'toTZ') AT TIME ZONE 'fromTZ'): the zone passed as toTZ is
     * applied first, inside, and fromTZ second, outside. For column DATE with fromTZ GMT and toTZ
     * Asia/Tokyo the text is (SELECT (DATE AT TIME ZONE 'Asia/Tokyo') AT TIME ZONE 'GMT').
     * getBusinessHoursQuery uses the same nesting.
     */
    @Override
    public String convertTimeZone(String column, String fromTZ, String toTZ) {
        StringBuilder convertSb = new StringBuilder();
        convertSb.append("(SELECT (");
        convertSb.append(column);
        convertSb.append(" AT TIME ZONE '");
        convertSb.append(toTZ);
        convertSb.append("')");
        convertSb.append(" AT TIME ZONE '");
        convertSb.append(fromTZ);
        convertSb.append("')");
        return convertSb.toString();
    }

    /**
     * Uses formatDate, so the result is text such as to_char(DATE,'YYYY-MM-DD'), not a date value.
     */
    @Override
    public String getDate(String column) {
        return formatDate(column, "YYYY-MM-DD");
    }

    /**
     * Gives the two-digit hour 00–23 as text.
     */
    @Override
    public String getHour(String column) {
        return formatDate(column, "HH24");
    }

    @Override
    public String getAutoIncrementString() {
        return "SERIAL";
    }

    /**
     * Casts through timestamp to date, so the column may be a timestamp or timestamp-like text:
     * DATE becomes DATE::timestamp::date.
     */
    @Override
    public String getOnlyDate(String column) {
        column = column + "::timestamp::date";
        return column;
    }

    /**
     * Valid granularities are 0 to 3 (hour, day name, day of month, month name); any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public String getGranularityFunc(int granularity) {
        return gran[granularity];
    }

    /**
     * Builds PostgreSQL's UPDATE ... FROM form, copying every non-criteria column from the temp
     * table into rows whose criteria columns match. Target T, temp S, columns [ID,A,B] and
     * criteria [ID] give update T SET A=S.A,B=S.B  from S where T.ID=S.ID. At least one column
     * must be outside the criteria, since the comma trim below needs a comma to find.
     */
    @Override
    public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField) {
        StringBuilder sb = new StringBuilder();
        sb.append("update " + targetTableName + " SET ");
        List<String> criteriaColumns = Arrays.asList(criteriaField);
        for (int i = 0; i < columns.size(); i++) {
            // Criteria columns are excluded from SET because they are the join keys; matching uses
            // List.contains, so names must match exactly, including case.
            if (!criteriaColumns.contains(columns.get(i))) {
                sb.append(columns.get(i) + "=");
                sb.append(tempTableName + ".");
                sb.append(columns.get(i) + ",");
            }
        }
        // Replaces the trailing comma left by the last SET item with a space.
        sb.replace(sb.lastIndexOf(","), sb.length(), " ");
        sb.append(" from " + tempTableName);
        sb.append(" where ");
        // Criteria pairs are joined with AND, so a row is updated only when every key column
        // matches.
        for (int i = 0; i < criteriaField.length; i++) {
            if(i > 0){
                sb.append(" AND ");
            }
            sb.append(targetTableName + ".");
            sb.append(criteriaField[i] + "=");
            sb.append(tempTableName + ".");
            sb.append(criteriaField[i]);
        }
        return sb.toString();
    }

    /**
     * Wraps pgcrypto's pgp_sym_decrypt around the column, optionally qualified by table and
     * aliased. The salt argument is appended as raw SQL, so the caller passes a quoted literal or
     * an expression. For table U, column PWD, key 'k' and alias P the result is
     * pgp_sym_decrypt(U.PWD,'k') as P.
     */
    @Override
    public String getDecryptedColumn(String tableName, String columnName, String aliasName, String salt, String encoding) {
        StringBuilder sb = new StringBuilder();
        sb.append("pgp_sym_decrypt(");
        if(tableName != null) {
            sb.append(tableName + ".");
        }
        sb.append(columnName + "," + salt + ")");
        if (aliasName != null) {
            sb.append(" as " + aliasName);
        }
        return sb.toString();
    }

    /**
     * Uses the SQL substring(x from s for n) form, where the for value is a character count, not
     * an end index: substring('abcdef' from 2 for 3) yields 'bcd'. Without it the rest of the
     * string is returned.
     */
    @Override
    public String substring(String columnName, String startPosition, String end) {
        StringBuilder sb = new StringBuilder();
        sb.append("substring(");
        sb.append(columnName);
        sb.append(" from ");
        sb.append(startPosition);
        if (end != null) {
            sb.append(" for ");
            sb.append(end);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Adds 1 to the token's 1-based position, so the result points just past a one-character
     * token: position(',' in 'ab,c')+1 is 4. When the token is absent position is 0 and the result
     * is 1, so a substring starting there returns the whole string.
     */
    @Override
    public String position(String columnName, String tokenizer) {
        StringBuilder sb = new StringBuilder();
        sb.append("position(");
        sb.append(tokenizer);
        sb.append(" in ");
        sb.append(columnName);
        sb.append(")+1");
        return sb.toString();
    }

    /**
     * char_length counts characters, not bytes.
     */
    @Override
    public String charLength(String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("char_length(");
        sb.append(columnName);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Plain lookup in the map filled by the constructor, so it can return both the CREATE scripts
     * and the non-DDL values stored there.
     */
    @Override
    public String getCreateTrafTable(String tableName) {
        return createQueryMap.get(tableName);
    }

    /**
     * PostgreSQL's CONCAT treats a NULL argument as an empty string, unlike the || operator.
     */
    @Override
    public String concat(String columnName, String appendColumnName) {
        StringBuilder concatSb = new StringBuilder();
        concatSb.append("CONCAT(");
        concatSb.append(columnName);
        concatSb.append(",");
        concatSb.append(appendColumnName);
        concatSb.append(")");
        return concatSb.toString();
    }

    /**
     * The pattern is placed inside single quotes, so callers pass it unquoted, as in
     * to_char(DATE,'HH24').
     */
    @Override
    public String formatDate(String columnName, String dateFormat) {
        StringBuilder formatSb = new StringBuilder();
        formatSb.append("to_char(");
        formatSb.append(columnName);
        formatSb.append(",'");
        formatSb.append(dateFormat);
        formatSb.append("')");
        return formatSb.toString();
    }

    /**
     * Same output as formatDate; PostgreSQL gets date parts through to_char here too.
     */
    @Override
    public String extractDate(String columnName, String dateFormat) {
        return formatDate(columnName, dateFormat);
    }

    /**
     * FLOOR(col/div). With integer operands PostgreSQL's division already truncates, so FLOOR(7/2)
     * is 3.
     */
    @Override
    public String floor(String columnName, String divider) {
        StringBuilder floorSb = new StringBuilder();
        floorSb.append("FLOOR(");
        floorSb.append(columnName);
        floorSb.append("/");
        floorSb.append(divider);
        floorSb.append(")");
        return floorSb.toString();
    }

    /**
     * Despite the parameter name, the second argument is the target type: ("X","NUMERIC") gives
     * CAST(X AS NUMERIC).
     */
    @Override
    public String cast(String columnName, String aliasName) {
        StringBuilder castSb = new StringBuilder();
        castSb.append("CAST(");
        castSb.append(columnName);
        castSb.append(" AS ");
        castSb.append(aliasName);
        castSb.append(")");
        return castSb.toString();
    }

    /**
     * The returned pattern ends with a trailing space.
     */
    @Override
    public String getDateFormat() {
      return  "YYYY-MM-DD ";
    }

    /**
     * Case-insensitive LIKE operator for callers building pattern filters.
     */
    @Override
    public String getLikeString(){
        return "ilike";
    }

    /**
     * Adds no spaces or quotes: ("A","5","=") gives (A=5), so string values must arrive already
     * quoted.
     */
    @Override
    public String formCondition(String columnName, String value, String operation) {
        StringBuilder conditionSb = new StringBuilder();
        conditionSb.append("(");
        conditionSb.append(columnName);
        conditionSb.append(operation);
        conditionSb.append(value);
        conditionSb.append(")");
        return conditionSb.toString();
    }

    /**
     * The outer parentheses keep precedence when results are nested, e.g. in orCondition.
     */
    @Override
    public String andCondition(String condition, String addCondtion) {
        StringBuilder andCondition = new StringBuilder();
        andCondition.append("(");
        andCondition.append(condition);
        andCondition.append(" and ");
        andCondition.append(addCondtion);
        andCondition.append(")");
        return andCondition.toString();
    }

    @Override
    public String orCondition(String condition, String addCondtion) {
        StringBuilder orCondition = new StringBuilder();
        orCondition.append("(");
        orCondition.append(condition);
        orCondition.append(" or ");
        orCondition.append(addCondtion);
        orCondition.append(")");
        return orCondition.toString();
    }

    /**
     * CASE WHEN condition THEN success ELSE failure END; both branches are spliced in as SQL
     * expressions.
     */
    @Override
    public String formConditionalClause(String condition, String success, String failure) {
        StringBuilder conditionalClause = new StringBuilder();
        conditionalClause.append("case when ");
        conditionalClause.append(condition);
        conditionalClause.append(" then ");
        conditionalClause.append(success);
        conditionalClause.append(" else ");
        conditionalClause.append(failure);
        conditionalClause.append(" end");
        return conditionalClause.toString();
    }

    /**
     * Casts through abstime to a 4-byte integer, giving seconds since the Unix epoch.
     */
    @Override
    public String extractTimeStamp(String columnName) {
        StringBuilder timeStampSb = new StringBuilder();
        timeStampSb.append(columnName);
        timeStampSb.append("::abstime::int4 ");
        return timeStampSb.toString();
    }

    /**
     * to_timestamp takes epoch seconds, so the multiplier rescales the stored unit, e.g. a
     * millisecond column with multiplier 0.001. The final cast to TIMESTAMP drops the zone using
     * the session time zone.
     */
    @Override
    public String toTimeStamp(String columnName, String multiplier) {
        StringBuilder toTimeStampSb = new StringBuilder();
        toTimeStampSb.append("to_timestamp(");
        toTimeStampSb.append(columnName);
        toTimeStampSb.append("*");
        toTimeStampSb.append(multiplier);
        toTimeStampSb.append(")::TIMESTAMP");
        return toTimeStampSb.toString();
    }

    /**
     * Calls the schema-qualified built-in time function to get the time-of-day part of the value.
     */
    @Override
    public String getTime(String columnName) {
        StringBuilder timeSb = new StringBuilder();
        timeSb.append("pg_catalog.time(");
        timeSb.append(columnName);
        timeSb.append(")");
        return timeSb.toString();
    }

    /**
     * Wraps the pattern in % on both sides for a case-insensitive contains test. The pattern is
     * inserted as is, so quotes in it are not escaped and % or _ inside it still act as wildcards.
     */
    @Override
    public String search(String columnName, String searchPattern) {
        StringBuilder searchSb = new StringBuilder();
        searchSb.append(columnName);
        searchSb.append(" ILIKE '%");
        searchSb.append(searchPattern);
        searchSb.append("%'");
        return searchSb.toString();
    }

    @Override
    public String getTimeStampFormat() {
        return timeStampFormat;
    }

    /**
     * Appends a ::numeric cast to the whole expression; a compound expression needs its own
     * parentheses.
     */
    @Override
    public String concatNumeric(String query) {
        query = query + "::numeric";
        return query;
    }

    /**
     * String.replace substitutes every ${GROUP_BY} placeholder in the query, not just the first.
     */
    @Override
    public String getCountSQL(String query, String groupByColumn) {
        return query.replace("${GROUP_BY}", groupByColumn);
    }

    /**
     * Doubles backslashes and single quotes through CommonUtil.replaceString, so O'Brien becomes
     * O''Brien; null input is returned as null.
     */
    @Override
    public String escapeCharacters(String inputElement) {
        if (inputElement != null) {
            String esChAr[] = new String[] {"\\", "'"};
            String esChVal[] = new String[] {"\\\\", "''"};
            inputElement = CommonUtil.replaceString(inputElement, esChAr, esChVal);
        }
        return inputElement;
    }

    /**
     * Returns the query unchanged for this dialect.
     */
    @Override
    public String escapeQuery(String inputQuery) {
        return inputQuery;
    }

    /**
     * Returns the input unchanged for this dialect.
     */
    @Override
    public String escapeBackSlash(String inputQuery) {
        return inputQuery;
    }

    @Override
    public String getAlterQuery() {
        return "";
    }

    /**
     * Inserts only temp-table rows whose criteria key is not already in the target. Target T, temp
     * S, columns [ID,A] and criteria [ID] give INSERT INTO T(ID,A) SELECT S.ID,S.A FROM S WHERE
     * NOT EXISTS ( SELECT * FROM T WHERE T.ID=S.ID ). Run next to getUpdateQuery, it covers the
     * rows that update cannot reach.
     */
    @Override
    public String getAdvInsertQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        sb.append("INSERT INTO "+ targetTableName +"(");
        sb1.append("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            if(i != 0){
                sb.append(",");
                sb1.append(",");
            }
            sb.append(columns.get(i));
            sb1.append(tempTableName + ".");
            sb1.append(columns.get(i));
        }
        sb1.append(" FROM "+tempTableName);
        sb.append(") "+sb1.toString());
        sb.append(" WHERE NOT EXISTS ( SELECT * FROM " + targetTableName + " WHERE ");
        for (int i = 0; i < criteriaField.length; i++) {
            if(i > 0){
                sb.append(" AND ");
            }
            sb.append(targetTableName + ".");
            sb.append(criteriaField[i] + "=");
            sb.append(tempTableName + ".");
            sb.append(criteriaField[i]);
        }
        sb.append(" )");
        return sb.toString();
    }

    /**
     * string_agg joins the column's non-null values with the separator; the column must be
     * text-typed, so numeric columns need a cast first.
     */
    @Override
    public String getStringGroupConcat(String columnName, String separator, String tableName, String secColumnName){
        StringBuilder sb = new StringBuilder("string_agg(");
        sb.append(columnName);
        sb.append(",'");
        sb.append(separator);
        sb.append("')");
        return sb.toString();
    }

    /**
     * Percentage of gathered time in which the column contains the value, found with like
     * '%value%'. The matching GATHERING_INTERVAL sum is divided by the total and multiplied by
     * 100, then TRUNC cuts to two places without rounding, so 66.666… becomes 66.66. With no rows
     * in range both sums are NULL and RESULT is NULL. The FROM list comes from getTableList for
     * the same range, and BETWEEN includes both bounds.
     */
    @Override
    public String getMonitoringUpTimeQuery(String tableName, String columnName, String columnValue, String startDateTime, String endDateTime, Long objId){
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " + "TRUNC(CAST((SUM(CASE WHEN " + columnName +" like '%" + columnValue);
        sb.append("%' THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100 as NUMERIC), 2) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
        sb.append(" WHERE SERVER_ID = " + objId);
        sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        return sb.toString();
    }

    /**
     * Boolean variant: the value is rendered as the quoted text 'true' or 'false' and compared
     * with =; a null Boolean becomes 'null'.
     */
    @Override
    public String getMonitoringUpTimeQuery(String tableName, String columnName, Boolean columnValue, String startDateTime, String endDateTime, Long objId){
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " + "TRUNC(CAST((SUM(CASE WHEN " + columnName +" = '" + columnValue + "'");
        sb.append(" THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100 as NUMERIC), 2) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
        sb.append(" WHERE SERVER_ID = " + objId);
        sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        return sb.toString();
    }

    /**
     * Matches columnValue with like but without added wildcards, and also restricts rows to the
     * check whose CHECK_NAME is like serviceName.
     */
    @Override
    public String getMonitoringUpTimeQuery(String tableName, String columnName, String columnValue, String startDateTime, String endDateTime, Long objId, String serviceName){
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " + "TRUNC(CAST((SUM(CASE WHEN " + columnName +" like '" + columnValue +"'");
        sb.append(" THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100 as NUMERIC), 2) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
        sb.append(" WHERE SERVER_ID = " + objId + " AND CHECK_NAME LIKE '" + serviceName + "'");
        sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        return sb.toString();
    }

    /**
     * Average of the column for the row with keyColumn = objId, truncated (not rounded) to six
     * decimal places; with no rows in range AVG gives NULL.
     */
    @Override
    public String getMonitoringAvg(String tableName, String columnName, String startDateTime, String endDateTime, String keyColumn, Long objId){
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " + "TRUNC(CAST( AVG(" + columnName + ") as NUMERIC), 6) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
        sb.append(" WHERE " + keyColumn + " = " + objId);
        sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        return sb.toString();
    }

    /**
     * Same average, with the table list from getQueueTableList and rows limited to the given
     * database ids. The ids are joined with ", " as raw SQL, and at least one is needed for the IN
     * list to be valid.
     */
    @Override
    public String getMonitoringAvgQueue(String tableName, String columnName, String startDateTime, String endDateTime, String[] dbIds){
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " + "TRUNC(CAST( AVG(" + columnName + ") as NUMERIC), 6) AS RESULT FROM " + getQueueTableList(tableName, startDateTime, endDateTime));
        sb.append(" WHERE DATABASE_ID IN (");
        for (int i = 0; i < dbIds.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(dbIds[i]);
        }
        sb.append(") AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        return sb.toString();
    }


    /**
     * For each ROLE_NAME, the percentage of gathered time in which IS_SERVICES_RUNNING was false,
     * truncated to two places. A NULL in that column does not match WHEN FALSE, so it counts as
     * up.
     */
    @Override
    public String getRoleDownTime(String tableName, String startDateTime, String endDateTime, Long objId){
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT " + "ROLE_NAME,TRUNC(CAST((SUM(CASE IS_SERVICES_RUNNING WHEN FALSE THEN GATHERING_INTERVAL ELSE 0 END)/SUM(GATHERING_INTERVAL))*100 as NUMERIC), 2) AS DOWN_DURATION FROM " + getTableList(tableName, startDateTime, endDateTime));
        sb.append(" WHERE SERVER_ID = " + objId);
        sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        sb.append(" GROUP BY ROLE_NAME");
        return sb.toString();
    }

    /**
     * DISTINCT ON keeps the first row for each distinct value in ORDER BY order, and with DESC
     * that is the newest or highest row. PostgreSQL requires the DISTINCT ON expression to lead
     * the ORDER BY list, so orderByCols[0] must be distinctColName. DESC attaches only to the last
     * ORDER BY column; earlier ones stay ascending.
     */
    @Override
    public String getDistinctQuery(String tableName, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, String startDateTime, String endDateTime, Object objId, Long limit){
        StringBuilder sb = new StringBuilder();
        String colName = "";
        // Each extra column is prefixed with ", ", so {A,B} adds ", A, B" after the distinct
        // column, and an empty array selects only that column.
        for(String name : cols) {
            colName =  colName + ", " + name;
        }
        sb.append("SELECT DISTINCT ON ("+distinctColName+")" + distinctColName);
        sb.append(colName);
        sb.append(" FROM " + tableName);
        // Three filter shapes: key plus time range, key alone, or time range alone. The range is
        // applied only when both bounds are non-null. objId is appended through its string form,
        // so a string key must already carry quotes.
        if(whereClauseColName != null){
            sb.append(" WHERE " + whereClauseColName + " = " + objId);
            if(startDateTime != null && endDateTime !=null){
                sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
            }
        }else {
            if(startDateTime != null && endDateTime !=null){
                sb.append(" WHERE " + "TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
            }
        }
        sb.append(" ORDER BY ");
        for (int i = 0; i < orderByCols.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(orderByCols[i]);
        }
        sb.append(" DESC");
        if(limit != null){
            sb.append(" LIMIT "+limit.toString());
        }
        return sb.toString();
    }

    /**
     * Unlike getDistinctQuery, the WHERE on whereClauseColName = objId is always written, so the
     * column name must not be null. The time range and LIMIT are added only when given.
     */
    @Override
    public String getSelectQuery(String tableName, String[] cols, String orderByColName, String whereClauseColName, String startDateTime, String endDateTime, Object objId, Long limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        for (int i = 0; i < cols.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(cols[i]);
        }
        sb.append(" FROM " + tableName);
        sb.append(" WHERE " + whereClauseColName + " = " + objId);
        if(startDateTime != null && endDateTime !=null){
            sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime +"'");
        }
        sb.append(" ORDER BY "+orderByColName);
        sb.append(" DESC");
        if(limit != null){
            sb.append(" LIMIT "+limit.toString());
        }
        return sb.toString();
    }

    /**
     * Joins the table with a derived table named tempTable built from subcols, optionally grouped,
     * and matches them on every whereClauseCols column. For example, subcols {ID, MAX(TIME) AS
     * TIME}, grouping by ID and whereClauseCols {ID, TIME} keep each ID's latest row.
     */
    @Override
    public String getSelectWithSubQuery(String tableName, String[] cols, String [] whereClauseCols, String orderByColName, Long limit,String inOperatorVal,String inOperatorcol,String subGroupcol,String[] subcols) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        for(int i=0;i<cols.length;i++){
            if(i != 0){
                sb.append(", ");
            }
            sb.append(tableName+"."+cols[i]);
        }
        sb.append(" FROM "+ tableName);
        sb.append(", (SELECT ");
        for(int i=0; i<subcols.length; i++) {
            if(i != 0) {
                sb.append(", ");
            }
            sb.append(subcols[i]);
        }
        sb.append(" FROM "+tableName);
        if(subGroupcol != null) {
            sb.append(" GROUP BY "+subGroupcol);
        }
        sb.append(") AS tempTable");
        if (whereClauseCols != null){
            sb.append(" WHERE ");
            for(int i=0; i<whereClauseCols.length; i++) {
                if(i!=0){
                    sb.append(" AND ");
                }
                sb.append(tableName+"."+whereClauseCols[i] + "="+"tempTable."+whereClauseCols[i]);
            }
            // The IN filter is appended only inside the whereClauseCols branch and only when both
            // its column and its value list are non-empty; the value list is inserted as raw SQL.
            if (inOperatorcol != null && inOperatorVal != null && !inOperatorcol.isEmpty() && !inOperatorVal.isEmpty()) {
                if(whereClauseCols.length > 0){
                    sb.append(" AND ");
                }
                sb.append(tableName+"."+inOperatorcol+" IN ("+inOperatorVal+")");
            }
        }
        sb.append(" ORDER BY "+orderByColName);
        sb.append(" DESC");
        if(limit != null){
            sb.append(" LIMIT "+ limit.toString());
        }
        return sb.toString();
    }

    /**
     * Turns business-hours settings into a WHERE fragment on the DATE column, or returns the
     * second argument unchanged when it names neither mode. ${QUERY_TIME_ZONE} stays as a
     * placeholder for the caller to replace. Any exception, such as a missing key or FROM_TIME
     * stored as something other than a Long, is printed, and the empty string is returned.
     */
    @Override
    public String getBusinessHoursQuery(JSONObject businessHoursSettings, String businessHours){
        String businessHoursQuery = "";
        String daysCri = "";
        String nonBuisnessdaysCri = "";
        String prefix = "";
        try {
            Long from_time = (Long)businessHoursSettings.get("FROM_TIME");
            Long to_time = (Long)businessHoursSettings.get("TO_TIME");
            JSONArray days = (JSONArray)businessHoursSettings.get("DAYS");
            // A day filter is added only when fewer than all seven days are listed.
            // DAYS.toString() gives text such as [2,3,4,5,6], and the substring strips the
            // brackets to leave 2,3,4,5,6 for the IN list.
            if (days.length() < 7) {
                // EXTRACT(DOW) gives 0 for Sunday through 6 for Saturday; the +1 shifts it to 1–7,
                // so DAYS values use 1 for Sunday through 7 for Saturday.
                daysCri = " AND EXTRACT(DOW FROM date((SELECT (DATE AT TIME ZONE '${QUERY_TIME_ZONE}') AT TIME ZONE 'GMT')))+1 in (" + days.toString().substring(1, days.toString().length() - 1) + ")";
                // Builds " AND day in (...)) OR (day not in (...)))". Together with the "(("
                // prefix this balances into ((hours outside AND business day) OR (non-business
                // day)), so a non-business day counts as wholly non-business.
                nonBuisnessdaysCri = new StringBuilder().append(" AND EXTRACT(DOW FROM date((SELECT (DATE AT TIME ZONE '${QUERY_TIME_ZONE}') AT TIME ZONE 'GMT')))+1 in (").append(days.toString().substring(1, days.toString().length() - 1)).append("))").append(" OR (EXTRACT(DOW FROM date((SELECT (DATE AT TIME ZONE '${QUERY_TIME_ZONE}') AT TIME ZONE 'GMT')))+1 not in (").append(days.toString().substring(1, days.toString().length() - 1)).append(")))").toString();
                prefix = "((";
            }

            // BETWEEN includes both ends, so FROM_TIME 9 and TO_TIME 18 match hours 9 through 18,
            // and 18:59 still counts as business time.
            if (businessHours.equals("businessHours")) {
                businessHoursQuery = "(EXTRACT(HOUR FROM (SELECT (DATE AT TIME ZONE '${QUERY_TIME_ZONE}') AT TIME ZONE 'GMT')) BETWEEN " + from_time + " AND " + to_time + ")" + daysCri;
            } else if (businessHours.equals("nonbusinessHours")) {
                // The complement of the range above: hour below FROM_TIME or above TO_TIME. prefix
                // is empty when all seven days are business days, so no day term is added.
                businessHoursQuery = prefix+"(EXTRACT(HOUR FROM (SELECT (DATE AT TIME ZONE '${QUERY_TIME_ZONE}') AT TIME ZONE 'GMT'))<" + from_time + " OR EXTRACT(HOUR FROM (SELECT (DATE AT TIME ZONE '${QUERY_TIME_ZONE}') AT TIME ZONE 'GMT'))>" + to_time + ")" + nonBuisnessdaysCri;
            } else {
                // Any other value is returned as given, for callers that pass a ready-made
                // condition.
                businessHoursQuery = businessHours;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return businessHoursQuery;
    }
}
