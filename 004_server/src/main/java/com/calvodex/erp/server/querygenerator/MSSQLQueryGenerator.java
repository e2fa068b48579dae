/*
 * Builds SQL Server (T-SQL) statements and fragments for the shared query-generator contract, and
 * runs the bcp command-line tool for bulk imports and exports. The constructor first parses
 * connection settings from the default database properties in init. It then fills createQueryMap
 * with guarded CREATE TABLE scripts for traffic tables, plus a few non-DDL entries that getQuery
 * and getCreateTrafTable return. Bulk import goes from loadDataQuery to either dumpToTable or the
 * temp-table staging in loadDataSpecificColumnQuery, and both end in executeBCP. The remaining
 * methods are either string builders or schema helpers that run ALTER statements on pooled
 * connections.
 */
package com.calvodex.erp.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MetaTableHandler;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides the BaseQueryGenerator hooks with SQL Server syntax. The only per-instance state is
 * the connection data captured at construction, so an existing instance keeps the settings it read
 * then.
 */
public class MSSQLQueryGenerator extends BaseQueryGenerator{
	/**
	 * Returned unchanged by getTimeStampFormat as a CONVERT style code, for callers such as
	 * formatDate.
	 */
	private String timeStampFormat = "120";
	/**
	 * Indexed by getGranularityFunc: 0 gives hh (hour), 1 dw (weekday), 2 dd (day), 3 mm (month).
	 * Any other index throws ArrayIndexOutOfBoundsException.
	 */
	private String[] gran = {"hh", "dw", "dd", "mm"};
	/**
	 * Database name taken from the DatabaseName= part of the JDBC URL and used to qualify tables
	 * as [db].[dbo].[table] in bcp commands.
	 */
	private String dbName = null;
	/**
	 * Set only when the URL carries instance=. In that case dbPort stays null, and the bcp -S
	 * target becomes server\instance.
	 */
	private String instanceName = null;
	/**
	 * Set only when there is no instance and the host part contains a colon. It takes precedence
	 * over instanceName when both bcp builders form the -S argument.
	 */
	private String dbPort = null;
	private String dbServer = null;
	/**
	 * A null user name makes both bcp builders use integrated login (-T) instead of -U/-P.
	 */
	private String userName = null;
	private String password = null;
	/**
	 * Field terminator that dumpToTable substitutes for any non-comma terminator. It is the same
	 * text that getFieldDelimiter reports.
	 */
	private String delimiter = "|**|";
	/**
	 * Embedded in the bcp error-file name. Nothing in the class changes it, so the file is always
	 * ../logs/datainerr0.txt relative to the working directory.
	 */
	private int count = 0;
	/**
	 * Column names that escapeSystemVariables wraps in square brackets because they collide with
	 * T-SQL keywords or built-in functions. Matching is case-sensitive.
	 */
	private HashSet<String> systemVariables;
	
	/**
	 * Maps a table name or setting key to its SQL text. It is protected so subclasses can add or
	 * replace entries. Lookups are exact-case HashMap gets.
	 */
	protected Map<String, String> createQueryMap = new HashMap<String, String>();
	
	/**
	 * Calls init first, so constructing an instance needs the default DB properties to be
	 * loadable. It also needs a URL containing both "://" and ";", or substring throws.
	 */
	public MSSQLQueryGenerator(){
		init();
		
		systemVariables= new HashSet<String>(Arrays.asList(new String[] { "IDENTITY", "USER_NAME", "DENY" }));


		// Each definition checks sysobjects for a user table (xtype 'U') of that name before its
		// CREATE TABLE. The statements are separated by semicolons and sent as one batch. This
		// script stores both server IDs, the delivery time and the recipient type per received
		// message.
		String rawRcvdTrafTableDef="if not exists (select * from sysobjects where name='RawRcvdTraf' and xtype='U') CREATE TABLE RawRcvdTraf(RAW_RCVD_TRAF_ID int identity,  "
				+ "SOURCE_SERVER_ID BIGINT not null, DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID NVARCHAR(900) not null, RECIPIENT_ADDRESS NVARCHAR(255),"
				+ "SENDER_ADDRESS NVARCHAR(255), MESSAGE_SUBJECT NVARCHAR(255), MESSAGE_SIZE BIGINT, DATE DATETIME not null, DELIVERY_TIME BIGINT, INTERNAL integer, EXTERNAL_DOMAIN_NAME NVARCHAR(500), TYPE integer,"
				+ "ACTUAL_RECIPIENT_ADDRESS NVARCHAR(255), ACTUAL_SENDER_ADDRESS NVARCHAR(255), RECIPIENT_ADDRESS_TYPE NVARCHAR(255), primary key(RAW_RCVD_TRAF_ID));"
				+ "CREATE INDEX RawRcvdTraf_Idx1 ON RawRcvdTraf(SOURCE_SERVER_ID); CREATE INDEX RawRcvdTraf_Idx2 ON RawRcvdTraf(DESTINATION_SERVER_ID); "
				+ "CREATE INDEX RawRcvdTraf_Idx3 ON RawRcvdTraf(DATE); CREATE INDEX RawRcvdTraf_Idx4 ON RawRcvdTraf(RECIPIENT_ADDRESS); CREATE INDEX RawRcvdTraf_Idx5 ON RawRcvdTraf(SENDER_ADDRESS); "
				+ "CREATE INDEX RawRcvdTraf_Idx6 ON RawRcvdTraf(EXTERNAL_DOMAIN_NAME); CREATE INDEX RawRcvdTraf_Idx7 ON RawRcvdTraf(MESSAGE_ID);";

		// Sent-side raw rows: compared with RawRcvdTraf they add NO_OF_RECIPIENTS and a mandatory
		// EVENT_ID, and drop DELIVERY_TIME.
		String rawSentTrafTableDef = "if not exists (select * from sysobjects where name='RawSentTraf' and xtype='U')CREATE TABLE  "
				+ "RawSentTraf(RAW_SENT_TRAF_ID int identity, SOURCE_SERVER_ID BIGINT not null,  DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID NVARCHAR(900) not null,"
				+ "RECIPIENT_ADDRESS NVARCHAR(255) , SENDER_ADDRESS NVARCHAR(255), MESSAGE_SUBJECT NVARCHAR(900), MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT,"
				+ "DATE DATETIME not null,EVENT_ID BIGINT not null,INTERNAL integer, EXTERNAL_DOMAIN_NAME NVARCHAR(500),TYPE integer,ACTUAL_RECIPIENT_ADDRESS NVARCHAR(255), ACTUAL_SENDER_ADDRESS NVARCHAR(255), RECIPIENT_ADDRESS_TYPE NVARCHAR(255), "
				+ "primary key(RAW_SENT_TRAF_ID));CREATE INDEX RawSentTraf_Idx1 ON RawSentTraf(SOURCE_SERVER_ID);CREATE INDEX RawSentTraf_Idx2 ON RawSentTraf(DESTINATION_SERVER_ID);CREATE INDEX RawSentTraf_Idx3 ON RawSentTraf(DATE);CREATE INDEX RawSentTraf_Idx4 ON RawSentTraf(SENDER_ADDRESS);"
				+ "CREATE INDEX RawSentTraf_Idx5 ON RawSentTraf(RECIPIENT_ADDRESS);CREATE INDEX RawSentTraf_Idx6 ON RawSentTraf(EXTERNAL_DOMAIN_NAME);CREATE INDEX RawSentTraf_Idx7 ON RawSentTraf(MESSAGE_ID);";

		// Same column layout as RawSentTraf, under its own table, key and index names.
		String rawSentExtraTrafTableDef = "if not exists (select * from sysobjects where name='RawSentExtraTraf' and xtype='U')CREATE TABLE  "
				+ "RawSentExtraTraf(RAW_SENT_EXTRA_TRAF_ID int identity, SOURCE_SERVER_ID BIGINT not null,  DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID NVARCHAR(900) not null,"
				+ "RECIPIENT_ADDRESS NVARCHAR(255) , SENDER_ADDRESS NVARCHAR(255), MESSAGE_SUBJECT NVARCHAR(900), MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT,"
				+ "DATE DATETIME not null,EVENT_ID BIGINT not null,INTERNAL integer, EXTERNAL_DOMAIN_NAME NVARCHAR(500),TYPE integer,ACTUAL_RECIPIENT_ADDRESS NVARCHAR(255), ACTUAL_SENDER_ADDRESS NVARCHAR(255), RECIPIENT_ADDRESS_TYPE NVARCHAR(255), "
				+ "primary key(RAW_SENT_EXTRA_TRAF_ID));CREATE INDEX RawSentExtraTraf_Idx1 ON RawSentExtraTraf(SOURCE_SERVER_ID);CREATE INDEX RawSentExtraTraf_Idx2 ON RawSentExtraTraf(DESTINATION_SERVER_ID);"
				+ "CREATE INDEX RawSentExtraTraf_Idx3 ON RawSentExtraTraf(DATE);CREATE INDEX RawSentExtraTraf_Idx4 ON RawSentExtraTraf(SENDER_ADDRESS);"
				+ "CREATE INDEX RawSentExtraTraf_Idx5 ON RawSentExtraTraf(RECIPIENT_ADDRESS);CREATE INDEX RawSentExtraTraf_Idx6 ON RawSentExtraTraf(EXTERNAL_DOMAIN_NAME);CREATE INDEX RawSentExtraTraf_Idx7 ON RawSentExtraTraf(MESSAGE_ID);";

		// Received messages with only a source server, so no DESTINATION_SERVER_ID column or index
		// exists here.
		String unknownRcvdTrafTableDef = "if not exists (select * from sysobjects where name='UnknownRcvdTraf' and xtype='U')CREATE TABLE UnknownRcvdTraf"
				+ "(UNKNOWN_RCVD_TRAF_ID int identity, SOURCE_SERVER_ID BIGINT not null, MESSAGE_ID NVARCHAR(900) not null,RECIPIENT_ADDRESS NVARCHAR(255),"
				+ " SENDER_ADDRESS NVARCHAR(255),MESSAGE_SUBJECT NVARCHAR(900), MESSAGE_SIZE BIGINT, DATE DATETIME not null, DELIVERY_TIME BIGINT,INTERNAL integer , "
				+ "primary key(UNKNOWN_RCVD_TRAF_ID));CREATE INDEX UnknownRcvdTraf_Idx1 ON UnknownRcvdTraf(SOURCE_SERVER_ID);CREATE INDEX UnknownRcvdTraf_Idx2 ON UnknownRcvdTraf(DATE);"
				+ "CREATE INDEX UnknownRcvdTraf_Idx3 ON UnknownRcvdTraf(RECIPIENT_ADDRESS);";

		// Sent messages with only a destination server, mirroring UnknownRcvdTraf.
		String unknownSentTrafTableDef = "if not exists (select * from sysobjects where name='UnknownSentTraf' and xtype='U')CREATE TABLE UnknownSentTraf"
				+ "(UNKNOWN_SENT_TRAF_ID int identity, DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID NVARCHAR(900) not null, RECIPIENT_ADDRESS NVARCHAR(255)"
				+ ", SENDER_ADDRESS NVARCHAR(255),  MESSAGE_SUBJECT NVARCHAR(255), MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT,DATE DATETIME not null,  INTERNAL integer,  "
				+ "primary key(UNKNOWN_SENT_TRAF_ID));  CREATE INDEX UnknownSentTraf_Idx1 ON UnknownSentTraf(DESTINATION_SERVER_ID);  CREATE INDEX UnknownSentTraf_Idx2 ON UnknownSentTraf(DATE);"
				+ "  CREATE INDEX UnknownSentTraf_Idx3 ON UnknownSentTraf(SENDER_ADDRESS);  CREATE INDEX UnknownSentTraf_Idx4 ON UnknownSentTraf(RECIPIENT_ADDRESS);";

		// Per-recipient counters all DEFAULT 0, so an insert naming only some counters leaves the
		// rest at zero rather than NULL.
		String mailboxRcvdTrafTableDef = "if not exists (select * from sysobjects where name='MailboxRcvdTraf' and xtype='U')create table MailboxRcvdTraf(MAILBOX_RCVD_TRAF_ID int identity,RECIPIENT_ADDRESS NVARCHAR(255),DATE DATETIME, "
				+ "NO_OF_MSGS_RCVD BIGINT  DEFAULT 0,VOL_OF_MSGS_RCVD BIGINT DEFAULT 0, NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0, VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0, NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,"
				+ " VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,TO_STATUS_COUNT BIGINT DEFAULT 0, BCC_STATUS_COUNT BIGINT DEFAULT 0, CC_STATUS_COUNT BIGINT DEFAULT 0, PRIMARY KEY(MAILBOX_RCVD_TRAF_ID));"
				+ " CREATE INDEX MailboxRcvdTraf_Idx1 ON MailboxRcvdTraf(RECIPIENT_ADDRESS);  CREATE INDEX MailboxRcvdTraf_Idx2 ON MailboxRcvdTraf(DATE);";

		// Sender-side counterpart that also tracks ACTUAL_NO_OF_MSGS_SENT next to NO_OF_MSGS_SENT.
		String mailboxSentTrafTableDef="if not exists (select * from sysobjects where name='MailboxSentTraf' and xtype='U')create table MailboxSentTraf(MAILBOX_SENT_TRAF_ID int identity,SENDER_ADDRESS NVARCHAR(255),DATE DATETIME, "
				+ "NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,ACTUAL_NO_OF_MSGS_SENT BIGINT DEFAULT 0, NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0, VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0, "
				+ "NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0, VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0, TO_STATUS_COUNT BIGINT DEFAULT 0, BCC_STATUS_COUNT BIGINT DEFAULT 0, CC_STATUS_COUNT BIGINT DEFAULT 0, PRIMARY KEY(MAILBOX_SENT_TRAF_ID)); "
				+ " CREATE INDEX MailboxSentTraf_Idx1 ON MailboxSentTraf(SENDER_ADDRESS);  CREATE INDEX MailboxSentTraf_Idx2 ON MailboxSentTraf(DATE);";

		// Non-delivery rows add EVENT_SOURCE, NDR_CODE, DOMAIN_NAME and ORG_ID, with an extra
		// index on NDR_CODE.
		String ndrTrafTableDef = "if not exists (select * from sysobjects where name='NdrTraf' and xtype='U')CREATE TABLE  NdrTraf(NDR_TRAF_ID int identity, "
				+ "SOURCE_SERVER_ID BIGINT not null,   DESTINATION_SERVER_ID BIGINT not null, MESSAGE_ID NVARCHAR(900) not null,  RECIPIENT_ADDRESS NVARCHAR(255),"
				+ " SENDER_ADDRESS NVARCHAR(255), MESSAGE_SUBJECT NVARCHAR(900),  MESSAGE_SIZE BIGINT, NO_OF_RECIPIENTS BIGINT,"
				+ "DATE DATETIME not null,EVENT_SOURCE NVARCHAR(255),NDR_CODE NVARCHAR(255), INTERNAL integer, DOMAIN_NAME NVARCHAR(255),TYPE integer,ORG_ID BIGINT,"
				+ " PRIMARY KEY(NDR_TRAF_ID)); CREATE INDEX NdrTraf_Idx1 ON NdrTraf(SOURCE_SERVER_ID); CREATE INDEX NdrTraf_Idx2 ON NdrTraf(DESTINATION_SERVER_ID); "
				+ "CREATE INDEX NdrTraf_Idx3 ON NdrTraf(DATE);  CREATE INDEX NdrTraf_Idx4 ON NdrTraf(SENDER_ADDRESS);  CREATE INDEX NdrTraf_Idx5 ON NdrTraf(RECIPIENT_ADDRESS); "
				+ "CREATE INDEX NdrTraf_Idx6 ON NdrTraf(NDR_CODE);";

		// Daily rollup of MailboxRcvdTraf without the TO/BCC/CC status counts.
		String mailboxRcvdTrafTableDailyDef="if not exists (select * from sysobjects where name='MailboxRcvdTrafDaily' and xtype='U')create table MailboxRcvdTrafDaily(MAILBOX_RCVD_TRAF_DAILY_ID int identity,"
				+ "RECIPIENT_ADDRESS NVARCHAR(255),DATE DATETIME,NO_OF_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "VOL_OF_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_RCVD_TRAF_DAILY_ID)); CREATE INDEX MailboxRcvdTrafDaily_Idx1 ON MailboxRcvdTrafDaily(RECIPIENT_ADDRESS); "
				+ "CREATE INDEX MailboxRcvdTrafDaily_Idx2 ON MailboxRcvdTrafDaily(DATE);";

		// Daily rollup of MailboxSentTraf, again without the TO/BCC/CC status counts.
		String mailboxSentTrafTableDailyDef="if not exists (select * from sysobjects where name='MailboxSentTrafDaily' and xtype='U')create table MailboxSentTrafDaily(MAILBOX_SENT_TRAF_DAILY_ID int identity,"
				+ "SENDER_ADDRESS NVARCHAR(255),DATE DATETIME,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,ACTUAL_NO_OF_MSGS_SENT BIGINT DEFAULT 0,NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0,"
				+ "VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,PRIMARY KEY(MAILBOX_SENT_TRAF_DAILY_ID)); "
				+ "CREATE INDEX MailboxSentTrafDaily_Idx1 ON MailboxSentTrafDaily(SENDER_ADDRESS); CREATE INDEX MailboxSentTrafDaily_Idx2 ON MailboxSentTrafDaily(DATE);";

		// Same counter set as MailboxSentTraf, kept separately for distribution-group senders.
		String distGroupSentTrafDef="if not exists (select * from sysobjects where name='DistGroupSentTraf' and xtype='U')create table DistGroupSentTraf(DIST_GROUP_SENT_TRAF_ID int identity,"
				+ "SENDER_ADDRESS NVARCHAR(255),DATE DATETIME,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,"
				+ "ACTUAL_NO_OF_MSGS_SENT BIGINT DEFAULT 0,NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0,"
				+ "NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,TO_STATUS_COUNT BIGINT DEFAULT 0,"
				+ "BCC_STATUS_COUNT BIGINT DEFAULT 0,CC_STATUS_COUNT BIGINT DEFAULT 0,PRIMARY KEY(DIST_GROUP_SENT_TRAF_ID));"
				+ "CREATE INDEX DistGroupSentTraf_Idx1 ON DistGroupSentTraf(SENDER_ADDRESS); CREATE INDEX DistGroupSentTraf_Idx2 ON DistGroupSentTraf(DATE)";

		String distGroupRcvdTrafDef="if not exists (select * from sysobjects where name='DistGroupRcvdTraf' and xtype='U')create table DistGroupRcvdTraf(DIST_GROUP_RCVD_TRAF_ID int identity,"
				+ "RECIPIENT_ADDRESS NVARCHAR(255),DATE DATETIME,NO_OF_MSGS_RCVD BIGINT  DEFAULT 0,VOL_OF_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,TO_STATUS_COUNT BIGINT DEFAULT 0,BCC_STATUS_COUNT BIGINT DEFAULT 0,"
				+ "CC_STATUS_COUNT BIGINT DEFAULT 0,PRIMARY KEY(DIST_GROUP_RCVD_TRAF_ID));"
				+ "CREATE INDEX DistGroupRcvdTraf_Idx1 ON DistGroupRcvdTraf(RECIPIENT_ADDRESS); CREATE INDEX DistGroupRcvdTraf_Idx2 ON DistGroupRcvdTraf(DATE)";
		
		
		// Unlike the earlier tables, the key is BIGINT IDENTITY(1,1) declared inline. The counters
		// split messages into internal/external and user/system.
		String serverRcvdTrafDef="if not exists (select * from sysobjects where name='ServerRcvdTraf' and xtype='U') create table ServerRcvdTraf"
				+ "(SERVER_RCVD_TRAF_ID BIGINT IDENTITY(1,1) PRIMARY KEY,"
				+ "SERVER_ID BIGINT,DATE DATETIME,NO_OF_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "NO_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_INT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "VOL_OF_EXT_MSGS_RCVD BIGINT DEFAULT 0,NO_OF_USER_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_USER_MSGS_RCVD BIGINT DEFAULT 0,"
				+ "NO_OF_SYSTEM_MSGS_RCVD BIGINT DEFAULT 0,VOL_OF_SYSTEM_MSGS_RCVD BIGINT DEFAULT 0);"
				+ " CREATE INDEX ServerRcvdTraf_Idx1 ON ServerRcvdTraf(SERVER_ID); CREATE INDEX ServerRcvdTraf_Idx2 ON ServerRcvdTraf(DATE);";
		
		String serverSentTrafDef="if not exists (select * from sysobjects where name='ServerSentTraf' and xtype='U') create table ServerSentTraf"
				+ "(SERVER_SENT_TRAF_ID BIGINT IDENTITY(1,1) PRIMARY KEY,"
				+ "SERVER_ID BIGINT,DATE DATETIME,NO_OF_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_MSGS_SENT BIGINT DEFAULT 0,"
				+ "NO_OF_INT_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_INT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,"
				+ "VOL_OF_EXT_MSGS_SENT BIGINT DEFAULT 0,NO_OF_USER_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_USER_MSGS_SENT BIGINT DEFAULT 0,"
				+ "NO_OF_SYSTEM_MSGS_SENT BIGINT DEFAULT 0,VOL_OF_SYSTEM_MSGS_SENT BIGINT DEFAULT 0);"
				+ " CREATE INDEX ServerSentTraf_Idx1 ON ServerSentTraf(SERVER_ID); CREATE INDEX ServerSentTraf_Idx2 ON ServerSentTraf(DATE);";
		
		// One row per user and distribution group per DATE, carrying a message count and volume.
		String distGroupTrafDef="if not exists (select * from sysobjects where name='DistGroupTraf' and xtype='U') create table DistGroupTraf"
				+ "(DIST_GROUP_TRAF_ID BIGINT IDENTITY(1,1) PRIMARY KEY,USER_DISTGROUPTRAF NVARCHAR(255),DIST_GROUP NVARCHAR(255)"
				+ ",DATE DATETIME,NO_OF_MSGS BIGINT DEFAULT 0,VOL_OF_MSGS BIGINT DEFAULT 0);"
				+ " CREATE INDEX DistGroupTraf_Idx1 ON DistGroupTraf(USER_DISTGROUPTRAF); CREATE INDEX DistGroupTraf_Idx2 ON DistGroupTraf(DIST_GROUP); CREATE INDEX DistGroupTraf_Idx3 ON DistGroupTraf(DATE);";
		
		// Per source/destination server pair, with minimum, maximum and average delivery times
		// defaulting to 0.
		String serverToServerTrafDef="if not exists (select * from sysobjects where name='ServerToServerTraf' and xtype='U') create table ServerToServerTraf"
				+ "(SERVER_TO_SERVER_TRAF_ID BIGINT IDENTITY(1,1) PRIMARY KEY,"
				+ "SOURCE_SERVER_ID BIGINT,DESTINATION_SERVER_ID BIGINT,"
				+ "DATE DATETIME,NO_OF_MSGS_SENT BIGINT,VOL_OF_MSGS_SENT BIGINT,"
				+ "MINIMUM_DELIVERY_TIME BIGINT DEFAULT 0,MAXIMUM_DELIVERY_TIME BIGINT DEFAULT 0,AVERAGE_DELIVERY_TIME BIGINT DEFAULT 0);"
				+ " CREATE INDEX ServerToServerTraf_Idx1 ON ServerToServerTraf(SOURCE_SERVER_ID);"
				+ " CREATE INDEX ServerToServerTraf_Idx2 ON ServerToServerTraf(DESTINATION_SERVER_ID);"
				+ " CREATE INDEX ServerToServerTraf_Idx3 ON ServerToServerTraf(DATE);";
		
		String customRecpTrafDef="if not exists (select * from sysobjects where name='CustomRecpTraf' and xtype='U') create table CustomRecpTraf"
				+ "(CUSTOM_RECP_TRAF_ID BIGINT IDENTITY(1,1) PRIMARY KEY,USER_CUSTOMRECPTRAF NVARCHAR(255),CUSTOM_RECP NVARCHAR(255)"
				+ ",DATE DATETIME,NO_OF_MSGS BIGINT DEFAULT 0,VOL_OF_MSGS BIGINT DEFAULT 0);"
				+ " CREATE INDEX CustomRecpTraf_Idx1 ON CustomRecpTraf(USER_CUSTOMRECPTRAF); CREATE INDEX "
				+ "CustomRecpTraf_Idx2 ON CustomRecpTraf(CUSTOM_RECP); CREATE INDEX CustomRecpTraf_Idx3 ON CustomRecpTraf(DATE);";
		
		// The composite primary key (DATE, MAILBOX_ID) allows a single row per mailbox per date. A
		// second insert for the same pair fails.
		String mailboxDailyDef="if not exists (select * from sysobjects where name='MailboxDaily' and xtype='U') CREATE TABLE MailboxDaily"
				+ "(DATE DATETIME  NOT NULL,MAILBOX_ID BIGINT NOT NULL,COUNT BIGINT,SIZE BIGINT,ARCHIVE_SIZE BIGINT,PRIMARY KEY(DATE,MAILBOX_ID));"
				+ " CREATE INDEX MailboxDaily_Idx ON MailboxDaily(DATE);";
		
		// Stores SUM_DELIVERY_TIME alongside TOTALCOUNT, so an average is derivable as the sum
		// divided by the count. No indexes are created.
		String mailboxtomailboxdelayDef ="if not exists (select * from sysobjects where name='MailboxtoMailboxDelay' and xtype='U') create table MailboxtoMailboxDelay"
				+"(MAILBOX_TO_MAILBOX_DELAY_ID BIGINT IDENTITY(1,1) PRIMARY KEY,TOTALCOUNT BIGINT,DATE DATETIME,RECIPIENT_ADDRESS NVARCHAR(255),SENDER_ADDRESS NVARCHAR(255),"
				+ "MINIMUM_DELIVERY_TIME BIGINT DEFAULT 0,MAXIMUM_DELIVERY_TIME BIGINT DEFAULT 0,SUM_DELIVERY_TIME BIGINT DEFAULT 0);";
		
		String minuteSentTrafTableDef = "if not exists (select * from sysobjects where name='MinuteSentTraf' and xtype='U')create table MinuteSentTraf"
		+ "(MINUTE_SENT_TRAF_ID int identity, SENDER_ADDRESS NVARCHAR(255),DATE DATETIME,NO_OF_MSGS_SENT BIGINT DEFAULT 0,ACTUAL_NO_OF_MSGS_SENT BIGINT DEFAULT 0, PRIMARY KEY(MINUTE_SENT_TRAF_ID));"
		+ "  CREATE INDEX MinuteSentTraf_Idx1 ON MinuteSentTraf(SENDER_ADDRESS);  CREATE INDEX MinuteSentTraf_Idx2 ON MinuteSentTraf(DATE);";

		// Keys must match the exact table names that callers pass to getQuery and
		// getCreateTrafTable.
		createQueryMap.put("MailboxSentTraf", mailboxSentTrafTableDef);
		createQueryMap.put("MailboxRcvdTraf", mailboxRcvdTrafTableDef);
		createQueryMap.put("UnknownSentTraf", unknownSentTrafTableDef);
		createQueryMap.put("UnknownRcvdTraf", unknownRcvdTrafTableDef);
		createQueryMap.put("RawSentTraf", rawSentTrafTableDef);
		createQueryMap.put("RawSentExtraTraf", rawSentExtraTrafTableDef);
		createQueryMap.put("RawRcvdTraf", rawRcvdTrafTableDef);
		createQueryMap.put("MailboxRcvdTrafDaily", mailboxRcvdTrafTableDailyDef);
		createQueryMap.put("MailboxSentTrafDaily", mailboxSentTrafTableDailyDef);
		createQueryMap.put("NdrTraf", ndrTrafTableDef);
		// Only a column list is stored here, not a full statement, so a caller must prepend CREATE
		// TABLE and a name.
		createQueryMap.put("Departments", "(DEPARTMENT_NAME nvarchar(255),ORG_ID bigint,TIMESTAMP DATETIME);");
		// Maps to a date-conversion expression rather than DDL.
		createQueryMap.put("ServerWarnings", "Convert(date,schedule_start_time)");
		createQueryMap.put("customPeriod", "998");
		createQueryMap.put("ServerRcvdTraf", serverRcvdTrafDef);
		createQueryMap.put("ServerSentTraf", serverSentTrafDef);
		createQueryMap.put("DistGroupTraf", distGroupTrafDef);
		createQueryMap.put("DistGroupSentTraf", distGroupSentTrafDef);
		createQueryMap.put("DistGroupRcvdTraf", distGroupRcvdTrafDef);
		createQueryMap.put("ServerToServerTraf", serverToServerTrafDef);
		createQueryMap.put("CustomRecpTraf", customRecpTrafDef);
		createQueryMap.put("MailboxDaily", mailboxDailyDef);
		// Tells callers which string column type to use on this database.
		createQueryMap.put("StringDataType", "nvarchar");
		createQueryMap.put("MailboxtoMailboxDelay", mailboxtomailboxdelayDef);
		createQueryMap.put("MinuteSentTraf", minuteSentTrafTableDef);
	}
	
	/**
	 * Parses the JDBC URL from PersistenceInitializer. For "…://dbhost:1433;DatabaseName=erpdb" it
	 * sets dbServer to dbhost, dbPort to 1433 and dbName to erpdb. For
	 * "…://dbhost;instance=SQLEXP;DatabaseName=erpdb" it sets instanceName to SQLEXP and leaves
	 * dbPort null.
	 */
	private void init(){
		Properties dbProp = PersistenceInitializer.getDefaultDBProps();
		String connectionURL = dbProp.getProperty("url");
		// The host part runs from just after "://" up to the first semicolon.
		dbServer = connectionURL.substring(connectionURL.indexOf("://")+3,connectionURL.indexOf(";"));
		if(connectionURL.contains("instance=")){
			// The instance value must be followed directly by ";DatabaseName". Otherwise the end
			// index is -1 and substring throws.
			instanceName = connectionURL.substring(connectionURL.indexOf("instance=")+9,connectionURL.indexOf(";DatabaseName"));
		}
		else if(dbServer.indexOf(":")!= -1){
			dbPort = dbServer.substring(dbServer.indexOf(":")+1,dbServer.length());
			dbServer = dbServer.substring(0,dbServer.indexOf(":"));
		}

		// With Domain= present, the name stops before ";Domain=". Without it, the name runs to the
		// end of the URL, so any parameters after DatabaseName stay in dbName.
		if (connectionURL.indexOf("Domain=") != -1) {
			dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=") + 13,
					connectionURL.indexOf(";Domain="));
		} else {
			dbName = connectionURL.substring(connectionURL.indexOf("DatabaseName=") + 13, connectionURL.length());
		}
		if (dbName.toLowerCase().lastIndexOf(";ssl=authenticate") != -1) {
			// Removes the exact lower-case ";ssl=authenticate" suffix so it does not end up in the
			// [db] qualifier.
			dbName = dbName.replace(";ssl=authenticate", "");
		}
		// A null username later selects bcp's -T login in both dumpToTable and dumpDataQuery.
		userName = dbProp.getProperty("username");
		password = dbProp.getProperty("password");
	}
	
	/**
	 * Chooses the import path. A column list goes through the temp-table staging, so only those
	 * columns come from the file. A null list loads the file straight into the whole table. Either
	 * path runs immediately and surfaces failures as RuntimeException.
	 */
	@Override
	public String loadDataQuery(String tableName, String[] columns, String filePath,String fieldTerminator,String lineTerminator,String encloseString){
		String command= null;
		if(columns!=null){
		 loadDataSpecificColumnQuery(tableName, columns,filePath, fieldTerminator, lineTerminator, encloseString);	
		}
		else{
			dumpToTable(tableName, columns,filePath, fieldTerminator, lineTerminator, encloseString);
		}
		return command;
	}
	
	
	/**
	 * Builds and runs a bcp "in" command. Example: table RawSentTraf, comma terminator, UTF-8
	 * archive and a port give "bcp.exe [erpdb].[dbo].[RawSentTraf] in "path" -S dbhost,1433 -t ","
	 * -e ..\logs\datainerr0.txt -c" followed by the login options.
	 */
	public void dumpToTable(String tableName, String[] columns, String filePath,String fieldTerminator,String lineTerminator,String encloseString){
		String command =null;
		try{
			// The default -w reads the file as Unicode wide characters. Only a comma-delimited
			// load whose archive encoding resolves to UTF-8 switches to -c character mode. Because
			// of the &&, getEncodeType's database lookup runs only for comma terminators.
			String encodeString = "-w";
			if(fieldTerminator.equalsIgnoreCase(",")&& "UTF-8".equalsIgnoreCase(getEncodeType(tableName))){
				encodeString = "-c";
			}
			// The bracketed names let table names with special characters reach bcp intact. The
			// path is quoted because cmd splits on spaces.
			command = "bcp.exe ["+dbName +"].[dbo].["+tableName+"] in \""+filePath+"\" -S "+dbServer;
			
			// bcp's -S takes server,port or server\instance. The port wins when both fields are
			// set.
			if(dbPort!=null && !dbPort.equals("")){
				command =command+","+dbPort;
			}
			else if(instanceName!=null && !instanceName.equals("")){
				command =command+"\\"+instanceName;
			}
			// Any non-comma terminator is replaced, so a caller passing a tab still gets |**|.
			// This matches files written with getFieldDelimiter.
			fieldTerminator = fieldTerminator.equalsIgnoreCase(",")?fieldTerminator:delimiter;
			command = command+" -t \""+ fieldTerminator+"\" -e .."+File.separator+"logs"+File.separator+"datainerr"+count+".txt "+encodeString+"";
				
			// -T uses the account running the process instead of a SQL login.
			if(userName == null){
				command = command+" -T";
			}
			else{
				command = command+" -U "+userName+" -P \""+password+"\"";
			}
			executeBCP(command);
		}
		catch(Exception e){
			// Printed and rethrown unchecked, so the calling load stops.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	 /**
	  * Loads only the given columns. It creates an empty real table with just those columns,
	  * bcp-loads the file into it, copies the rows across with INSERT…SELECT, then drops the
	  * staging table. The file's field order must follow the order of columns.
	  */
	 public String loadDataSpecificColumnQuery(String tableName, String[] columns,String filePath,String fieldTerminator, String lineTerminator, String encloseString) {
			 StringBuilder query = new StringBuilder("");
			 Connection connection = null;
			 Statement statement = null;
			 ResultSet rs =null;
			 String tempTableName=null;
			 try{
				 connection = RelationalAPI.getInstance().getConnection();
				 statement = connection.createStatement();
				 StringBuffer columnString = new StringBuffer("");
				 // The parentheses make the millis and the random integer add numerically before
				 // concatenation. With 5000 and 7, RawSentTraf gives RawSentTraf5007.
				 tempTableName = tableName + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger());
				
				 
				 // Joins the names with ", ", bracketing reserved names. {"DATE","IDENTITY"} gives
				 // "DATE, [IDENTITY]".
				 for (int i = 0; i < columns.length ; i++){
					 if (i > 0){
						 columnString.append(", ");
					 }
					 columnString.append(escapeSystemVariables(columns[i]));
				 }
				 // SELECT INTO with WHERE 1=0 copies the chosen columns' definitions but no rows.
				 // The staging table's shape therefore matches the target.
				 query.append("SELECT "+columnString.toString()+" INTO " + tempTableName + " FROM " + tableName + " WHERE 1=0");
				 statement.executeUpdate(query.toString());
				 // The staging table is a normal table, not a #temp one, so the separate session
				 // opened by the bcp process can see it.
				 dumpToTable(tempTableName, columns, filePath, fieldTerminator, lineTerminator, encloseString);	
				
				 query = new StringBuilder("");
				 
				 // Target columns not in the list take their defaults or identity values.
				 query.append("INSERT INTO " + tableName + " (" + columnString + ") SELECT "+columnString+" FROM " + tempTableName);
				
				 statement.executeUpdate(query.toString());
				 
				 // Dropped here only on success. The catch block handles cleanup when an earlier
				 // step failed.
				 statement.executeUpdate("DROP TABLE "+ tempTableName);
			 }
			 catch(Exception e){
				e.printStackTrace(); 
				// The OBJECT_ID guard lets the drop run even if failure came before SELECT INTO
				// created the table. Errors from the drop are printed and do not hide the original
				// exception.
				if(statement != null && tempTableName != null){
					try {
						statement.executeUpdate("IF OBJECT_ID('"+ tempTableName +"') IS NOT NULL DROP TABLE "+ tempTableName);
					}
					catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				throw new RuntimeException(e);
			 }
			 finally{
				 DBUtil.safeClose(rs, statement, connection);
			 }
			 // Returns the INSERT…SELECT text, which is the last statement built, not the bcp
			 // command.
			 return query.toString();
	 }
	 
	 /**
	  * Runs a command line through "cmd /c", so the Windows shell parses its quoting. It waits for
	  * completion and throws RuntimeException on a start failure or a non-zero exit code.
	  */
	 public void executeBCP(String command) {
		 BufferedReader in = null;
		 Process p = null;
		 try {
 			 List<String> commandToExecute = new ArrayList<String>();
 			 commandToExecute.add("cmd");
 			 commandToExecute.add("/c");

 			 // The logged command is cut before the password option
 			 String printCommand = "cmd /c " + command;
 			 if(printCommand.indexOf("-P") != -1) {
 				printCommand = printCommand.substring(0, printCommand.indexOf("-P"));
 			 }
 			 // Holding the instance lock means only one bcp runs at a time per generator instance.
 			 synchronized(this){
 				 StringBuilder sb = new StringBuilder();
 				 sb.append(printCommand);
 				 commandToExecute.add(command);
 				 // The whole command is one argument after /c, leaving word splitting to cmd
 				 // rather than to ProcessBuilder.
 				 ProcessBuilder processBuilder = new ProcessBuilder(commandToExecute);
 				 p = processBuilder.start();
 				 // Closing stdin at once means any prompt from the child sees end of input instead
 				 // of waiting forever.
 				 p.getOutputStream().close();
 				 in = new BufferedReader(new InputStreamReader(p.getInputStream()));
 				 String line = null;
 				 // Reads standard output to EOF before waitFor, so the child does not stall on a
 				 // full output pipe.
 				 while ((line = in.readLine())!= null) {
 					 	sb.append(line).append("\n");
 				 }
 				// One log entry holds the trimmed command followed by everything bcp printed.
 				EmpUtil.dbLog(2,""+sb.toString());
 				 int exitCode = p.waitFor();
 				 // bcp signals failure through its exit status, and this turns it into an
 				 // exception for the caller.
 				 if(exitCode != 0){
 					 throw new Exception("bcp exited with status " + exitCode);
 				 }
 			 }
			}catch(Exception ex){
			 ex.printStackTrace();
			 throw new RuntimeException(ex);
		 }
		 finally {
			 if (in != null){
				 try {
					 in.close();
				 }
				 catch (Exception ee) {
					 ee.printStackTrace();
				 }
			 }
			 // After the wait the process has exited, so destroy only releases its handles.
			 if (p != null){
				 try {
					 p.getErrorStream().close();
				 }
				 catch (Exception ee) {
					 ee.printStackTrace();
				 }
				 p.destroy();
			 }
		 }
	 }

	 @Override
	public String getFileEncoding() {
		// UTF-16LE matches the wide-character files that bcp's -w mode reads and writes.
		return "UTF-16LE";
	}
	
	@Override
	public String getFileEncoding(boolean isESEnabled) {
		// With the isESEnabled flag set, the base class decides; otherwise the bcp-oriented
		// UTF-16LE applies.
		if(isESEnabled) {
			return super.getFileEncoding(isESEnabled);
		} else {
			return getFileEncoding();
		}
	}


	@Override
	public String getFieldDelimiter() {
		// Same text as the delimiter field, so files written with it load through dumpToTable
		// unchanged.
		return "|**|";
	}
	
	@Override
	public String getFieldDelimiter(boolean isESEnabled) {
		// With the isESEnabled flag set, the base class supplies the delimiter; otherwise |**|
		// applies.
		if(isESEnabled) {
			return super.getFieldDelimiter(isESEnabled);
		} else {
			return getFieldDelimiter();
		}
	}

	@Override
	public String getDBNullValue() {
		return "";
	}

	@Override
	public String getDBBooleanValue(String bool) {
		// Only "true" in any case maps to "1". Every other string, such as "yes", maps to "0", and
		// null throws NullPointerException.
		String retVal = bool.equalsIgnoreCase("True")?"1":"0";
		return retVal;
	}

	@Override
	public String getQuery(String key) {
		// Returns null for any key not registered in the constructor.
		return createQueryMap.get(key);
	}

	@Override
	public String getAutoIncrementString() {
		return "INT IDENTITY";
	}

	@Override
	public String getMonitoringAvgQueue(String tableName, String columnName, String startDateTime, String endDateTime, String[] dbIds) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ROUND(AVG(" + columnName + "), 6) AS RESULT FROM " + getQueueTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE DATABASE_ID IN (");
		for(int i = 0; i < dbIds.length; i ++) {
			if(i != 0) {
				sb.append(", ");
			}
			sb.append(dbIds[i]);
		}
		// Both bounds go through getTime(value, null), which reformats text that parses as
		// yyyy-MM-dd HH:mm:ss and otherwise passes it through unchanged.
		sb.append(") AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		return sb.toString();
	}
	
	@Override
	public String getRoleDownTime(String tableName, String startDateTime, String endDateTime, Long objId) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ROLE_NAME,CONVERT(DECIMAL(38,3),ROUND((SUM(CASE IS_SERVICES_RUNNING WHEN 0 THEN GATHERING_INTERVAL ELSE 0 END)/" +
				"CAST(SUM(GATHERING_INTERVAL) as numeric))*100, 2)) AS DOWN_DURATION FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE SERVER_ID = " + objId);
		sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		sb.append(" GROUP BY ROLE_NAME");
		return sb.toString();
	}
	
	@Override
	public String getMonitoringUpTimeQuery(String tableName, String columnName, String columnValue, String startDateTime, String endDateTime, Long objId) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CONVERT(DECIMAL(38,3),ROUND((SUM(CASE WHEN " + columnName + " like '%" + columnValue);
		sb.append("' THEN GATHERING_INTERVAL ELSE 0 END)/" +
				"CAST(SUM(GATHERING_INTERVAL) as numeric))*100, 2)) as RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE SERVER_ID = " + objId);
		sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		return sb.toString();
	}

	@Override
	public String getMonitoringUpTimeQuery(String tableName, String columnName, String columnValue, String startDateTime, String endDateTime, Long objId, String serviceName) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CONVERT(DECIMAL(38,3),ROUND((SUM(CASE WHEN " + columnName + " like '" + columnValue + "'");
		sb.append(" THEN GATHERING_INTERVAL ELSE 0 END)/" +
				"CAST(SUM(GATHERING_INTERVAL) as numeric))*100, 2)) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE SERVER_ID = " + objId + " AND CHECK_NAME LIKE '" + serviceName + "'");
		sb.append(" AND TIME_GENERATED BETWEEN '" + startDateTime + "' AND '" + endDateTime + "'");
		return sb.toString();
	}

	@Override
	public String getMonitoringAvg(String tableName, String columnName, String startDateTime, String endDateTime, String keyColumn, Long objId) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CONVERT(DECIMAL(38,6),ROUND(AVG(" + columnName + "), 6)) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE " + keyColumn + " = " + objId);
		sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		return sb.toString();
	}

	@Override
	public String dumpDataQuery(String tableName, String[] columns, String filePath,
			String fieldTerminator, String lineTerminator, String encloseString) {
		String columnClause = "*";
		// A null or empty column array exports every column through "*".
		if(columns != null && columns.length > 0) {
			columnClause = formColumnClause(columns);
		}
		String command = "bcp.exe \"select "+columnClause+" from [" +dbName +"].[dbo].["+tableName+"]\" queryout \""+filePath+"\" -S "+dbServer;
		if(dbPort!=null && !dbPort.equals("")){
			command = command+","+dbPort;
		}
		else if(instanceName!=null && !instanceName.equals("")){
			command = command+"\\"+instanceName;
		}
		command = command+" -t \""+ fieldTerminator+"\" -r \""+lineTerminator+"\" -e .."+File.separator+"logs"+File.separator+"datainerr"+count+".txt -w";
		
		if(userName == null){
			command = command+" -T";
		}
		else{
			command = command+" -U "+userName+" -P \""+password+"\"";
		}
		executeBCP(command);
		return command;
	}

	@Override
	public String getGranularityFunc(int granularity) {
		return gran[granularity];
	}

	@Override
	public String formColumnClause(String[] columns){
		StringBuilder selectClause= new StringBuilder();
		for(int i = 0; i < columns.length; i++) {	
			selectClause.append(columns[i]);
			if(i + 1 < columns.length) {
				selectClause.append(",");
			}
		}
		return selectClause.toString();
	}
	
	@Override
	public String getCreateTableQuery(String tableName) {
		
		String tableCreateQuery = "";
		if (tableName.equalsIgnoreCase("OWA_Data")) {
			tableCreateQuery = "CREATE TABLE  OWA_Data (" +
					"OWA_ID int identity," +
					"COLTIME datetime  NOT NULL," +
					"DOMAIN_ID BIGINT NOT NULL," +
					"USER_NAME NVARCHAR(255) NOT NULL," +
					"CLIENT_IP NVARCHAR(100) NOT NULL," +
					"BROWSER_NAME NVARCHAR(100) NOT NULL," +
					"BROWSER_VERSION NVARCHAR(50) NOT NULL," +
					"DEPARTMENT_ID BIGINT DEFAULT NULL," +
					"SERVER_ID INTEGER NOT NULL," +
					"PRIMARY KEY(OWA_ID));" +
					"CREATE INDEX OWA_Data_idx1 ON OWA_Data(COLTIME);";
		} else if (tableName.equalsIgnoreCase("ActiveSync_Data")) {
			tableCreateQuery = "CREATE TABLE  ActiveSync_Data (" +
					"ActiveSync_ID int identity," +
					" COLTIME datetime  NOT NULL," +
					" USER_NAME NVARCHAR(255) NOT NULL," +
					"DEVICE_TYPE NVARCHAR(255) DEFAULT NULL," +
					" DEVICE_ID NVARCHAR(255) DEFAULT NULL," +
					"ASYNC_CMD NVARCHAR(20) DEFAULT NULL," +
					" SYNC_FOLDER NVARCHAR(20) DEFAULT NULL," +
					"FILTER_TYPE NVARCHAR(20) DEFAULT NULL," +
					" SYNC_TYPE NVARCHAR(20) DEFAULT NULL," +
					"IS_MAIL bit DEFAULT NULL," +
					" MAILBOX_ID INTEGER NOT NULL," +
					" DOMAIN_ID INTEGER NOT NULL," +
					" SERVER_ID INTEGER NOT NULL," +
					"CLIENT_IP NVARCHAR(46) DEFAULT NULL," +
					"PRIMARY KEY(ActiveSync_ID)); " +
					"CREATE INDEX ActiveSync_Data_idx1 ON ActiveSync_Data(COLTIME)";

		} else if (tableName.equalsIgnoreCase("Failed_OWA_Data")) {
			tableCreateQuery = "CREATE TABLE  Failed_OWA_Data (" +
					"ACTIVITY_ID NVARCHAR(100), " +
					"COLTIME datetime, " +
					"DOMAIN_ID BIGINT, " +
					"USER_NAME NVARCHAR(256), " +
					"CLIENT_IP NVARCHAR(100), " +
					"BROWSER_NAME NVARCHAR(500), " +
					"BROWSER_VERSION NVARCHAR(500), " +
					"DEPARTMENT_ID BIGINT, " +
					"SERVER_ID INTEGER, " +
					"CLIENT_PORT NVARCHAR(20), " +
					"REQUEST_URL NVARCHAR(500), " +
					"SITE_ID INTEGER, " +
					"APP_POOL_ID NVARCHAR(100), " +
					"TRIGGER_STATUS_CODE NVARCHAR(20), " +
					"PRIMARY KEY(ACTIVITY_ID)); " +
					"CREATE INDEX Failed_OWA_Data_idx1 ON Failed_OWA_Data(COLTIME)";
		} else if (tableName.equalsIgnoreCase("IIS_Outlook_Data")) {
			tableCreateQuery =	"CREATE TABLE  IIS_Outlook_Data (" +
					"OL_DATA_ID BIGINT," +
					"COLTIME datetime  NOT NULL," +
					"DOMAIN_ID BIGINT NOT NULL," +
					"USER_NAME NVARCHAR(255) NOT NULL," +
					"EMAIL_ADDRESS NVARCHAR(255) NOT NULL, " +
					"CLIENT_IP NVARCHAR(100) NOT NULL," +
					"SESSION_ID NVARCHAR(500)," +
					"OUTLOOK_VERSION NVARCHAR(100) NOT NULL," +
					"SERVER_ID INTEGER NOT NULL," +
					"PRIMARY KEY(OL_DATA_ID)); " +
					"CREATE INDEX IIS_Outlook_Data_idx1 ON IIS_Outlook_Data(COLTIME)";			
		} else if (tableName.startsWith("Temp_IIS_Outlook_Data")) {
			tableCreateQuery = "CREATE TABLE "+tableName+" (" +
					"OL_DATA_ID BIGINT," +
					"COLTIME datetime  NOT NULL," +
					"DOMAIN_ID BIGINT NOT NULL," +
					"USER_NAME NVARCHAR(255) NOT NULL," +
					"EMAIL_ADDRESS NVARCHAR(255) NOT NULL, " +
					"CLIENT_IP NVARCHAR(100) NOT NULL," +
					"SESSION_ID NVARCHAR(500)," +
					"OUTLOOK_VERSION NVARCHAR(100) NOT NULL," +
					"SERVER_ID INTEGER NOT NULL," +
					"PRIMARY KEY(OL_DATA_ID));";			
		}
		return tableCreateQuery;
	}

	
	@Override
	public void alterTable(String oldTableName, String newTableName) {
		Connection conn=null;
		Statement stmt=null;
		Statement indexStmt=null;
		ResultSet rs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			indexStmt = conn.createStatement();
			// The catalog join returns one row per indexed column, so a set removes repeats for
			// multi-column indexes.
			HashSet<String> indexNames= new HashSet<String>();
			// The old name is matched with LIKE, so '_' or '%' in it act as wildcards. HEAP
			// entries are excluded because they are not named indexes.
			rs = indexStmt.executeQuery("SELECT I.[name] AS indexName FROM sys.[tables] AS T INNER JOIN sys.[indexes] I ON T.[object_id] = I.[object_id] INNER JOIN sys.[index_columns] IC ON I.[object_id] = IC.[object_id]"
					+ "INNER JOIN sys.[all_columns] AC ON T.[object_id] = AC.[object_id] AND IC.[column_id] = AC.[column_id]"
					+ "WHERE T.[is_ms_shipped] = 0 AND I.[type_desc] <> 'HEAP' and T.[name] like '"+oldTableName+"'"
					+ "ORDER BY T.[name], I.[index_id], IC.[key_ordinal]");
			while(rs.next()){
				indexNames.add(rs.getString("indexName"));
			}
			Iterator<String> it =indexNames.iterator();
			while(it.hasNext()){
				String indexOldName = it.next();
				String indexNewName = indexOldName.replace(oldTableName, newTableName);
				stmt.executeUpdate("EXEC sp_rename '"+oldTableName+"."+indexOldName+"', '"+indexNewName+"', 'INDEX';");
			}
			// The table itself is renamed last, after every index rename has used the old name.
			stmt.executeUpdate("EXEC sp_rename '"+oldTableName+"', '"+newTableName+"'");

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			DBUtil.safeClose(rs, stmt, indexStmt, conn);
		}
		
	}

	@Override
	public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField) {
		StringBuilder sb = new StringBuilder();
		sb.append("update " + targetTableName + " SET ");
		List<String> criteriaColumns = Arrays.asList(criteriaField);
		for (int i = 0; i < columns.size() ; i++) {
			// Criteria columns are skipped in SET because they identify the row rather than being
			// copied.
			if(!criteriaColumns.contains(columns.get(i))){
				sb.append(escapeSystemVariables(columns.get(i)) + "=");
				sb.append(tempTableName + ".");
				sb.append(escapeSystemVariables(columns.get(i)) + ",");
			}
		}
		// Replaces the trailing comma with a space. If every column is a criteria column, no comma
		// exists, lastIndexOf returns -1, and replace throws StringIndexOutOfBoundsException.
		sb.replace(sb.lastIndexOf(","), sb.length(), " ");
		sb.append(" from " + tempTableName);
		sb.append(" where ");
		for (int i = 0; i < criteriaField.length ; i++) {
			if(i > 0) {
				sb.append(" AND ");
			}
			sb.append(targetTableName+ ".");
			sb.append(escapeSystemVariables(criteriaField[i]) + "=");
			sb.append(tempTableName + ".");
			sb.append(escapeSystemVariables(criteriaField[i]));
		}
		return sb.toString();
	}
	
	@Override
	public String getDecryptedColumn(String tableName, String columnName, String aliasName, String salt, String encoding) {
		StringBuilder sb = new StringBuilder();
		sb.append("AES_DECRYPT(");
		if(tableName != null){
			sb.append(tableName + ".");
		}
		
		sb.append(columnName + ","+salt+")");
		
		if(encoding != null) {
			sb.append("USING UTF8");
			
		}
		if(aliasName != null){
			sb.insert(0, "CONVERT(");
		sb.append(") as " + aliasName);
		}
		return sb.toString();
	}

	@Override
	public String substring(String columnName, String startPosition, String end) {
		StringBuilder sb=new StringBuilder();
		sb.append("substring(");
		sb.append(columnName);
		sb.append(",");
		sb.append(startPosition);
		if(end!=null) {
			sb.append(",");
			sb.append(end);
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String position(String columnName, String tokenizer) {
		StringBuilder sb=new StringBuilder();
		sb.append("CHARINDEX(");
		sb.append(tokenizer);
		sb.append(",");
		sb.append(columnName);
		sb.append(")+1");
		return sb.toString();
	}

	@Override
	public String charLength(String columnName) {
		StringBuilder sb=new StringBuilder();
		sb.append("LEN(");
		sb.append(columnName);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String search(String columnName, String searchPattern) {
		StringBuilder searchSb = new StringBuilder();
		searchSb.append(columnName);
		searchSb.append(" LIKE '%");
		searchSb.append(searchPattern);
		searchSb.append("%'");
		return searchSb.toString();
		
	}

	@Override
	public String getCreateTrafTable(String tableName) {
		return createQueryMap.get(tableName);
	}

	@Override
	public String concat(String columnName, String appendColumnName) {
		
		StringBuilder concatSb= new StringBuilder();
		concatSb.append(columnName);
		concatSb.append(" + ");
		concatSb.append(appendColumnName);
		
		return concatSb.toString();
	}

	@Override
	public String formatDate(String columnName, String dateFormat) {
		StringBuilder formatSb= new StringBuilder();
		formatSb.append("CONVERT(char,");
		formatSb.append(columnName);
		formatSb.append(",");
		formatSb.append(dateFormat);
		formatSb.append(")");
		return formatSb.toString();
	}

	@Override
	public String extractDate(String columnName, String dateFormat) {
		StringBuilder formatSb= new StringBuilder();
		formatSb.append("(CAST(cast(");
		formatSb.append(columnName);
		formatSb.append(" as date ) as VARCHAR) + ' ')");
		return formatSb.toString();
	}
	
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

	@Override
	public String getDateFormat() {
		return "%Y-%m-%d ";
	}

	@Override
	public String getLikeString() {
		return "like";
	}
	
	@Override
	public String convertTimeZone(String column, String fromTZ, String toTZ) {
		StringBuilder convertSb = new StringBuilder();
		convertSb.append("CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,");
		convertSb.append(column);
		convertSb.append("), '");
		if(toTZ.equalsIgnoreCase("GMT")) {
			convertSb.append("+00:00");
		} else {
			convertSb.append(toTZ);
		}
		convertSb.append("')))");
		return convertSb.toString();
	}
	
	@Override
	public String getDate(String column) {
		StringBuilder dateSb = new StringBuilder();
		dateSb.append("cast(");
		dateSb.append(column);
		dateSb.append(" as date)");
		return dateSb.toString();
	}
	
	@Override
	public String getHour(String column) {
		StringBuilder hourSb = new StringBuilder();
		hourSb.append("DATENAME(hh,");
		hourSb.append(column);
		hourSb.append(")");
		return hourSb.toString();
	}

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

	@Override
	public String extractTimeStamp(String columnName) {
		StringBuilder timeStampSb = new StringBuilder();
		timeStampSb.append("DATEDIFF(s,'19700101', ");
		timeStampSb.append(columnName);
		timeStampSb.append(")");
		return timeStampSb.toString();
	}

	@Override
	public String toTimeStamp(String columnName,String multiplier) {
		StringBuilder toTimeStampSb = new StringBuilder();
		toTimeStampSb.append("DATEADD(second,");
		toTimeStampSb.append(columnName);
		toTimeStampSb.append("*");
		toTimeStampSb.append(multiplier);
		toTimeStampSb.append(",{d '1970-01-01'})");
		return toTimeStampSb.toString();
	}

	@Override
	public String getTime(String columnName) {
		StringBuilder timeSb = new StringBuilder();
		timeSb.append("CAST(CAST(");
		timeSb.append(columnName);
		timeSb.append(" AS TIME(1)) as VARCHAR)");
		return timeSb.toString();
	}
	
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
	
	@Override
	public String andCondition(String condition, String addCondtion) {
		StringBuilder andCondition = new StringBuilder();
		andCondition.append("(");
		andCondition.append(condition);
		andCondition.append(" AND ");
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

	@Override
	public String getTimeStampFormat() {
		return this.timeStampFormat;
	}
	
	@Override
	public String concatNumeric(String query) {
		return query;
	}
	
	@Override
	public String getCountSQL(String query, String groupByColumn) {
		return query.replace("${GROUP_BY}", groupByColumn);
	}

	@Override
	public String escapeCharacters(String inputElement){
		if(inputElement!=null){
			String[] escape_char = { "\\", "'"};
			String[] escape_char_vals = { "\\\\", "''" };
			inputElement = CommonUtil.replaceString(inputElement, escape_char, escape_char_vals);
		}
		return	inputElement;
	}

	@Override
	public String getAlterQuery(){
		return "";
	}

	@Override
	public String getOnlyDate(String column) {
		String returnValue = "CONVERT(date,"+column+")";
		return returnValue;
	}
	
	@Override
	public String getAdvInsertQuery(String targetTableName, String tempTableName, List<String> columns, String[] criteriaField) {
		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		sb.append("INSERT INTO " + targetTableName+"(");
		sb1.append("SELECT ");
		for (int i = 0; i < columns.size() ; i++) {
			if(i != 0) {
				sb.append(",");
				sb1.append(",");
			}
			sb.append(columns.get(i));
			sb1.append(tempTableName + ".");
			sb1.append(columns.get(i));
			
		}
		sb1.append(" FROM " + tempTableName);
		sb.append(") "+ sb1.toString() );
		sb.append(" WHERE NOT EXISTS ( SELECT * FROM " + targetTableName + " WHERE ");
		for (int i = 0; i < criteriaField.length ; i++) {
			if(i > 0) {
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
	
	@Override
	public String getStringGroupConcat(String columnName, String separator, String tableName, String secColumnName) {
		StringBuilder searchSb = new StringBuilder("cast(stuff((select ('");
		searchSb.append(separator);
		searchSb.append(" ' + ");
		searchSb.append(columnName);
		searchSb.append(" ) as [text()] from ");
		searchSb.append(tableName);
		searchSb.append(" xt where xt.");
		searchSb.append(secColumnName);
		searchSb.append(" = ");
		searchSb.append(tableName);
		searchSb.append(".");
		searchSb.append(secColumnName);
		searchSb.append(" for xml path('')), 1, 1, '') as varchar(1000))");
		return searchSb.toString();
	}
	
	@Override
	public String getLimitQuery(String constructedSQL, Map<String, Object> addionalSQLPropsMap) {
		String sortColumn = (String)addionalSQLPropsMap.get("sortColumn");
		String sortOrder = (String)addionalSQLPropsMap.get("sortOrder");
		Integer startIndex =  (Integer)addionalSQLPropsMap.get("startIndex");
		Integer noOfObjects =  (Integer)addionalSQLPropsMap.get("noOfObjects");
		String finalQuery="";
		StringBuffer limitQueryStart = new StringBuffer();
		String columnString = (String)addionalSQLPropsMap.get("columnString");
		sortOrder = sortOrder!=null ? sortOrder : "";
		// Semicolons separate several sort columns. "A;B" with DESC becomes "A DESC,B", and the
		// appended " DESC" completes it as "A DESC,B DESC".
		if(sortColumn.contains(";")){
			sortColumn = sortColumn.replaceAll(";", " "+sortOrder+",");
		}
		else if((columnString != null && !columnString.contains(sortColumn))) {	
			try{
				if(columnString.indexOf(",")!= -1){
					sortColumn = columnString.substring(columnString.indexOf(".")+1, columnString.indexOf(","));
					// CONVERT expressions and NAME/DISPLAY_NAME aliases cannot be sorted by their
					// raw text, so the alias after the first "as " is taken instead.
					if(sortColumn.startsWith("CONVERT(VARCHAR") || sortColumn.contains("NAME) as NAME") || sortColumn.contains("DISPLAY_NAME) as DISPLAY_NAME")){
						int start = columnString.indexOf("as ")+3;
						int end = columnString.indexOf(",",start);
						end = end < 0 ? columnString.length() : end;
						sortColumn = columnString.substring(start, end);
					}
				}
				else{
					sortColumn = columnString.substring(columnString.indexOf(".")+1,columnString.length());
				}
			}
			catch(Exception e){
				// Reached when the '.'/',' positions make substring throw, for example when a
				// comma comes before any dot. The alias after the first "as " is used then.
				int start = columnString.indexOf("as ")+3;
				int end = columnString.indexOf(",",start);
				end = end < 0 ? columnString.length() : end;
				sortColumn = columnString.substring(start, end);
			}
		}
		limitQueryStart.append("SELECT * FROM (SELECT *,ROW_NUMBER() OVER (ORDER BY ");	
		limitQueryStart.append(sortColumn);
		// Only DESC is written out; any other order relies on the ascending default.
		if(sortOrder.equalsIgnoreCase("DESC")){
			limitQueryStart.append(" DESC");
		}
		limitQueryStart.append(" ) AS ROWNUM FROM ");
		StringBuffer limitQueryEnd = new StringBuffer();			
		// SQL Server requires derived tables to have aliases, hence TEMP2 and limitQuery.
		limitQueryEnd.append(" TEMP2 )limitQuery");
		if(noOfObjects != null){
			limitQueryEnd.append(" WHERE limitQuery.ROWNUM BETWEEN "+ startIndex + " AND " +(startIndex+noOfObjects-1));
		}
		// When the query marks its own insertion points, the paging wrapper goes there instead of
		// around the whole text.
		if(constructedSQL.contains("${INSERT_COUNT_START}")){
			constructedSQL=constructedSQL.replace("${INSERT_COUNT_START}", limitQueryStart+ "(");
			constructedSQL=constructedSQL.replace("${INSERT_COUNT_END}",  ")" +limitQueryEnd);
			finalQuery=constructedSQL;
		}
		else{
			finalQuery=limitQueryStart + "("+ constructedSQL +")" +limitQueryEnd;
		}
			return finalQuery.toString();
	}

	@Override
	public String getGraphQuery(String columnString, String reportSQL, String groupByString, String criteria) {
		String limit ="";
		StringBuffer graphSQLBuf = new StringBuffer("SELECT ${LIMIT}"+columnString+" FROM ("+reportSQL+" ) as graphRowQuery ");
		if(groupByString != null) {
			String groupBy = new String(" GROUP BY " + groupByString);
			graphSQLBuf = graphSQLBuf.append(groupBy);
		}
		if(criteria != null ) {
			if(criteria.contains("ORDER BY")){
				int limitIndex = criteria.indexOf("LIMIT");
				int index = (limitIndex == -1? criteria.length() : limitIndex);
				String sortQuery = criteria.substring(0, index);
				graphSQLBuf = graphSQLBuf.append(sortQuery);
				if(limitIndex != -1){
					// The text after "LIMIT" keeps its leading space, so " 5" becomes "TOP 5 ".
					limit = "TOP" + criteria.substring(limitIndex+5, criteria.length()) + " ";
				}
			} else {
				graphSQLBuf = graphSQLBuf.append(criteria);
			}
		}
		String sql = graphSQLBuf.toString().replace("${LIMIT}", limit);
		return sql;
	}
	
	@Override
	public String getQueryTimeZone(String zone){
		String offset = zone.equals("GMT") ? "+00:00" : TimeUtil.getOffsetForTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE"));
		return offset;
	}
	
	@Override
	public String escapeSystemVariables(String columnName) {
		try {
			if (systemVariables.contains(columnName)) {
				columnName = "[" + columnName + "]";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnName;
	}

	@Override
	public String getDefaultTimeDataType() {
		return "DATETIME";
	}
	
	@Override 
	public int reportStatisticsQueryIndex(String query) {
		int index = query.indexOf(",",query.indexOf(")") + 2);
		return index;
	}

	@Override
	public String getLastPolling(String tableName, String keyColumn, Long objectId, String startDateTime, String endDateTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM (SELECT *,ROW_NUMBER() OVER (ORDER BY TIME_GENERATED DESC) AS ROWNUM FROM(");
		sb.append("SELECT * FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE " + keyColumn + " = " + objectId);
		sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "' ");
		sb.append(")TEMP2 )limitQuery WHERE limitQuery.ROWNUM BETWEEN 1 AND 10");
		return sb.toString();
	}
	
	@Override
	public String getLastPollingIn(String tableName, String keyColumn, String[] objectList, String startDateTime,
			String endDateTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM (SELECT *,ROW_NUMBER() OVER (ORDER BY TIME_GENERATED DESC) AS ROWNUM FROM(");
		sb.append("SELECT * FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE " + keyColumn + " IN (");
		for(int i = 0; i < objectList.length; i ++) {
			if(i != 0) {
				sb.append(", ");
			}
			sb.append(objectList[i]);
		}
		sb.append(") AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "' ");
		sb.append(")TEMP2 )limitQuery WHERE limitQuery.ROWNUM BETWEEN 1 AND 10");
		return sb.toString();
	}
	
	@Override
	public String appendRightFunction(String query, String queryGranularity) {
		if(queryGranularity.equalsIgnoreCase("hh") || queryGranularity.equalsIgnoreCase("dd")) {
			query = query.replaceAll("%RIGHT_START%","RIGHT('0' + ");
			query = query.replaceAll("%RIGHT_END%"  ,",2)");
		} else {
			query = query.replaceAll("%RIGHT_START%",""); 
			query = query.replaceAll("%RIGHT_END%"  ,"");
		}
		return query;
	}
	
	@Override
	public String replaceBooleanValue(String query) {
		query=query.replaceAll("false", "0");
		query=query.replaceAll("true", "1");
		return query;
	}

	@Override
	public String msEscape(String searchCriteria) {
		if(searchCriteria.equals("")) {
			searchCriteria = searchCriteria +" ESCAPE '\\'";
		}
		return searchCriteria;
	}
	
	@Override
	public String msEscape(String searchCriteria, boolean isESEnabled) {
		// With the isESEnabled flag set the criteria return unchanged; otherwise the
		// single-argument msEscape decides.
		if(!isESEnabled) {
			return msEscape(searchCriteria);
		}
		return searchCriteria;
	}

	@Override
	public String convertToDecimal(String query) {
		StringBuilder sb = new StringBuilder();
		sb.append("CONVERT(DECIMAL(38,3),"+query);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public String getDistinctQuery(String tableName, String distinctColName, String[] cols, String[] orderByCols, String whereClauseColName, String startDateTime, String endDateTime, Object objId,
			Long limit) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		for (int i = 0; i < cols.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			String columnName = cols[i];
			// These columns are cast to bit so they come back as boolean-like values.
			if (columnName.equalsIgnoreCase("IS_SERVICES_RUNNING") || columnName.equalsIgnoreCase("PASSED")) {
				sb.append("CAST(");
				sb.append(columnName);
				sb.append(" as bit");
				sb.append(") as " + columnName);
			} else {
				sb.append(columnName + " as " + columnName);
			}

		}
		sb.append(" FROM (SELECT *,ROW_NUMBER() OVER (PARTITION BY " + distinctColName + " ORDER BY TIME_GENERATED DESC) as distinctCol FROM " + tableName);
		// The object filter is optional. The time range applies only when both bounds are present,
		// either after the object filter or as the whole WHERE.
		if (whereClauseColName != null) {
			sb.append(" WHERE " + whereClauseColName + " = " + objId);
			if (startDateTime != null && endDateTime != null) {
				sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
			}
		} else if (startDateTime != null && endDateTime != null) {
			sb.append(" WHERE TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		}
		sb.append(" ) outerQuery WHERE outerQuery.distinctCol = 1 ");
		return sb.toString();
	}

	@Override
	public String getSelectQuery(String tableName, String[] cols, String orderByColName, String whereClauseColName, String startDateTime, String endDateTime, Object objId, Long limit) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		if(limit!=null){
			sb.append(" TOP " + limit.toString() + " ");
		}
		for (int i = 0; i < cols.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(cols[i]);
		}
		sb.append(" FROM " + tableName);
		sb.append(" WHERE " + whereClauseColName + " = " + objId);
		if (startDateTime != null && endDateTime != null) {
			sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		}
		sb.append(" ORDER BY " + orderByColName);
		sb.append(" DESC");
		return sb.toString();
	}
	
	@Override
	public String getMonitoringUpTimeQuery(String tableName, String columnName, Boolean columnValue, String startDateTime, String endDateTime, Long objId) {
		String booleanValue = columnValue ? "1" : "0";
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT CONVERT(DECIMAL(38,3),ROUND((SUM(CASE WHEN " + columnName + " = " + booleanValue);
		sb.append(" THEN GATHERING_INTERVAL ELSE 0 END)/" + "CAST(SUM(GATHERING_INTERVAL) as numeric))*100, 2)) AS RESULT FROM " + getTableList(tableName, startDateTime, endDateTime));
		sb.append(" WHERE SERVER_ID = " + objId);
		sb.append(" AND TIME_GENERATED BETWEEN '" + getTime(startDateTime, null) + "' AND '" + getTime(endDateTime, null) + "'");
		return sb.toString();
	}
	
	@Override
	public String getSelectWithSubQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName, Long limit, String inOperatorVal, String inOperatorcol, String subGroupcol, String[] subcols) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		if(limit != null){
			sb.append(" TOP " + limit.toString() + " ");
		}
		for (int i = 0; i < cols.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(tableName+"."+cols[i]);
		}
		sb.append(" FROM " + tableName);
		sb.append(", (SELECT ");
		for (int i = 0; i < subcols.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(subcols[i]);
		}
		sb.append(" FROM " + tableName);
		if (subGroupcol != null){
			sb.append(" GROUP BY " + subGroupcol);
		}
		sb.append(") AS tempTable");
		// With whereClauseCols null, no WHERE is written, so the comma join pairs every row and
		// the IN filter is skipped too.
		if(whereClauseCols != null){
			sb.append(" WHERE ");
			for (int i = 0; i < whereClauseCols.length; i++) {
				if (i != 0) {
					sb.append(" AND ");
				}
				sb.append(tableName +"."+whereClauseCols[i] + "=tempTable." + whereClauseCols[i]);
			}
			if ((inOperatorcol != null && inOperatorVal != null) && (!inOperatorcol.isEmpty() && !inOperatorVal.isEmpty())) {
				// An empty whereClauseCols array leaves "WHERE " followed directly by the IN
				// filter, without a leading AND.
				if (whereClauseCols.length > 0){
					sb.append(" AND ");
				}
				sb.append(tableName +"."+inOperatorcol + " IN (" + inOperatorVal + ")");
			}
		}
		sb.append(" ORDER BY " + orderByColName);
		sb.append(" DESC");
		
		return sb.toString();
	}
	@Override
	public String getSelectWithSubQuery(String tableName, String[] cols, String[] whereClauseCols, String orderByColName, Long limit, String inOperatorVal, String inOperatorcol, String subGroupcol, String[] subcols, String timeString, String from, String to) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		if(limit != null){
			sb.append(" TOP " + limit.toString() + " ");
		}
		for (int i = 0; i < cols.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(tableName+"."+cols[i]);
		}
		sb.append(" FROM " + tableName);
		sb.append(", (SELECT ");
		for (int i = 0; i < subcols.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(subcols[i]);
		}
		sb.append(" FROM " + tableName);
		if (subGroupcol != null){
			sb.append(" GROUP BY " + subGroupcol);
		}
		sb.append(") AS tempTable");
		if(whereClauseCols != null){
			sb.append(" WHERE ");
			for (int i = 0; i < whereClauseCols.length; i++) {
				if (i != 0) {
					sb.append(" AND ");
				}
				sb.append(tableName +"."+whereClauseCols[i] + "=tempTable." + whereClauseCols[i]);
			}
			if ((inOperatorcol != null && inOperatorVal != null) && (!inOperatorcol.isEmpty() && !inOperatorVal.isEmpty())) {
				if (whereClauseCols.length > 0){
					sb.append(" AND ");
				}
				sb.append(tableName +"."+inOperatorcol + " IN (" + inOperatorVal + ")");
			}
			sb.append(" AND ");
			sb.append(tableName+"." + timeString +" BETWEEN '" + from +"' AND '" + to+"'");
		}
		else{
			sb.append(" WHERE ");
			sb.append(tableName+"." + timeString +" BETWEEN '" + from +"' AND '" + to+"'");
		}
		sb.append(" ORDER BY " + orderByColName);
		sb.append(" DESC");
		
		return sb.toString();
	}
	
	@Override
	public String getBusinessHoursQuery(JSONObject businessHoursSettings,String businessHours) {
		String businessHoursQuery = "";
		try{
			Long from_time = (Long) businessHoursSettings.get("FROM_TIME");
			// BETWEEN includes both ends, so one is subtracted. FROM 9 and TO 18 cover hours 9 to
			// 17, up to 17:59.
			Long to_time = (Long) businessHoursSettings.get("TO_TIME")-1;
			JSONArray days = (JSONArray) businessHoursSettings.get("DAYS");
			String daysCri="";
			String nonBuisnessdaysCri="";
			String prefix="";
			// A day filter is added only when fewer than 7 days are listed. The JSON text [2,3,4]
			// loses its brackets and becomes "2,3,4". DATEPART(DW) numbering follows the server's
			// DATEFIRST setting.
			if(days.length()<7){
				daysCri=" AND DATEPART(DW, (SELECT CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE), '${QUERY_TIME_ZONE}'))))) in ("+days.toString().substring(1, days.toString().length()-1)+")";
				nonBuisnessdaysCri=" AND DATEPART(DW, (SELECT CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE), '${QUERY_TIME_ZONE}'))))) in ("+days.toString().substring(1, days.toString().length()-1)+")" +
						") OR (DATEPART(DW, (SELECT CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE), '${QUERY_TIME_ZONE}'))))) not in ("+days.toString().substring(1, days.toString().length()-1)+")))";
				// The extra opening parentheses pair with the "))" at the end of
				// nonBuisnessdaysCri. The result reads "((off-hours) AND day in list) OR (day not
				// in list))".
				prefix="((";
			}
			
			if (businessHours.equals("businessHours")){
				businessHoursQuery="(DATEPART(HOUR, " +
						"(SELECT CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE), '${QUERY_TIME_ZONE}')))))" +
						" BETWEEN "+from_time+" AND "+to_time+")" +daysCri;
			}
			else if (businessHours.equals("nonbusinessHours")){
				// Off-hours means before FROM_TIME or after TO_TIME-1. When days are restricted,
				// whole non-business days also count as off-hours.
				businessHoursQuery=prefix+"(DATEPART(HOUR, (SELECT CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE), '${QUERY_TIME_ZONE}')))))" +
						"<"+from_time+" OR DATEPART(HOUR, (SELECT CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,DATE), '${QUERY_TIME_ZONE}')))))>"+to_time+")"+
						nonBuisnessdaysCri;
			}
			else{
				businessHoursQuery = businessHours;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return businessHoursQuery;
	}
	
	@Override
	public String getTime(String fromValue, String format) {
		try {
			if (fromValue != null) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				if(format != null){
					df = new SimpleDateFormat(format);
				}
				Date startDate = df.parse(fromValue);
				fromValue = TimeUtil.getISO8601StringForDate(startDate,format);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fromValue;
	}

	@Override
	public String getDateTimeQuery(String columnName) {
		String sql = "CONVERT(datetime,(SWITCHOFFSET(CONVERT(datetimeoffset,"+columnName+"), '${QUERY_TIME_ZONE}')))";
		return sql;
	}
	
	@Override
	public void getAlterSequenceQuery(String tableName, String columnName, Long maxID) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String query = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = '" + tableName + "'" ;
			String constraintName = "";
			
			connection = RelationalAPI.getInstance().getConnection();
			
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			// Only the first constraint name returned is used, so the table is expected to have
			// just its primary-key constraint.
			if(resultSet.next()){
				constraintName = resultSet.getString(1);
			}
			
			query = "alter table "+tableName+" drop CONSTRAINT "+constraintName;
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "alter table "+tableName+" drop column "+columnName;
			AuditCategoryHandler.RunUpdateQuery(query);			
			query = "alter table "+tableName+" add "+columnName+" INT NOT NULL IDENTITY("+maxID+",1)";
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "alter table "+tableName+" add CONSTRAINT "+constraintName+" PRIMARY KEY ("+columnName+")";
			AuditCategoryHandler.RunUpdateQuery(query);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
	}
	
	public String getEncodeType(String tableName){
		// Finds how an archived table's backup file is encoded. A stored ENCODING_TYPE is returned
		// as is. Otherwise a file created before the migration time counts as UTF-8 and any other
		// as UTF-16, and the result is saved for later calls. Errors are printed, and the value
		// reached so far is returned, possibly null.
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		String encodeType = null;
		String filePath = null;
		String fileName = null;
		try{
			// The table name is a LIKE pattern here, so '_' in it matches any character.
			String query="SELECT FILE_DIRECTORY,FILE_NAME,ENCODING_TYPE FROM AUDBACKUPEDTABLEDETAILS INNER JOIN AUDBACKUPEDFILEDETAILS"
					+ " ON AUDBACKUPEDFILEDETAILS.ARCHIVE_FILE_ID = AUDBACKUPEDTABLEDETAILS.ARCHIVE_FILE_ID WHERE ARCHIVED_TABLENAME LIKE ?";
			connection = RelationalAPI.getInstance().getConnection();
			preparedStatement = connection.prepareStatement(query);
			preparedStatement.setString(1, tableName);

			resultSet = preparedStatement.executeQuery();
			if(resultSet.next()){
				filePath = resultSet.getString(1);
				fileName = resultSet.getString(2);
				encodeType=resultSet.getString(3);
			}
			// When no row matches, filePath is null, Paths.get throws, and null is returned.
			// dumpToTable then keeps its default -w mode.
			if(encodeType == null){
				BasicFileAttributes attr = null;
				Path path = Paths.get(filePath, fileName);
				attr = Files.readAttributes(path, BasicFileAttributes.class);
				Long archivedTime = attr.creationTime().toMillis();
				Long migratedTime = 0L;
				// The migration time is stored once as a system parameter. The first call seeds it
				// from the creation time of conf/customer-config.xml, and later calls reuse the
				// stored value.
				String time = CommonUtil.getSymParameter("MSSQL_MIGRATION_TIME");
				if(time == null) {
					path = Paths.get(System.getProperty("server.dir") + File.separator + "conf", "customer-config.xml");
					attr = Files.readAttributes(path, BasicFileAttributes.class);
					Long actualTime = attr.creationTime().toMillis();
					migratedTime = actualTime;
					DataObject Sysdao = CommonUtil.getPersistence().get("SystemParams", (Criteria)null);
					Row row = new Row("SystemParams");
					row.set("PARAM_NAME", "MSSQL_MIGRATION_TIME");
					row.set("PARAM_VALUE", migratedTime);
					Sysdao.addRow(row);
					// Saves the new parameter row so later calls take the stored-value branch.
					CommonUtil.getPersistence().update(Sysdao);
				}
				else {
					migratedTime = Long.parseLong(time);
				}
				if(archivedTime < migratedTime) {
					encodeType = "UTF-8";
					}
				else {
					encodeType = "UTF-16";
					}
				String sql="UPDATE AUDBACKUPEDFILEDETAILS SET ENCODING_TYPE = ? WHERE FILE_NAME LIKE ?";
				// The lookup statement is closed before the variable is reused, because finally
				// closes only the last one.
				preparedStatement.close();
				preparedStatement = connection.prepareStatement(sql);
				preparedStatement.setString(1, encodeType);
				preparedStatement.setString(2, fileName);
				preparedStatement.executeUpdate();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(resultSet, preparedStatement, connection);
		}
		return encodeType;
	}
	
	@Override
	public void dropAndAddPrimaryColumn(String tableName, String columnName) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String query = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = '" + tableName + "'" ;
			String constraintName = "";
			
			connection = RelationalAPI.getInstance().getConnection();
			
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			if(resultSet.next()){
				constraintName = resultSet.getString(1);
			}
			
			query = "alter table "+tableName+" drop CONSTRAINT "+constraintName;
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "alter table "+tableName+" drop column "+columnName;
			AuditCategoryHandler.RunUpdateQuery(query);
			// IIS_Outlook_Data keeps a plain BIGINT key whose values come from the data, matching
			// OL_DATA_ID in its CREATE script. Every other table gets an identity counting from 1.
			if(tableName.equalsIgnoreCase("IIS_Outlook_Data")){
				query = "alter table "+tableName+" add "+columnName+" BIGINT NOT NULL ";
			}
			else{
				query = "alter table "+tableName+" add "+columnName+" INT NOT NULL IDENTITY(1,1)";
			}
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "alter table "+tableName+" add CONSTRAINT "+constraintName+" PRIMARY KEY ("+columnName+")";
			AuditCategoryHandler.RunUpdateQuery(query);
			MetaTableHandler.updateMetatableValue(tableName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
	}
	
	@Override
	public void copyAndDropColumn(String tableName, String columnName) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			String query = "alter table "+tableName+" ADD UNIQUE_ID BIGINT";
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "update "+tableName+" set UNIQUE_ID = "+columnName;
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = '" + tableName + "'" ;
			String constraintName = "";
			
			connection = RelationalAPI.getInstance().getConnection();
			
			statement = connection.createStatement();
			resultSet = statement.executeQuery(query);
			if(resultSet.next()){
				constraintName = resultSet.getString(1);
			}
			
			query = "alter table "+tableName+" drop CONSTRAINT "+constraintName;
			AuditCategoryHandler.RunUpdateQuery(query);
			query = "alter table "+tableName+" drop column "+columnName;
			AuditCategoryHandler.RunUpdateQuery(query);
			MetaTableHandler.updateMetatableValue(tableName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
	}
	
	@Override
	public void dropColumn(String tableName, String columnName){
		try {
			String constraintName = getConstraint(tableName,columnName);
			if(null!=constraintName){
				String query = "ALTER TABLE "+tableName+" DROP CONSTRAINT "+constraintName;
				AuditCategoryHandler.RunUpdateQuery(query);
			}
			String query = "alter table "+tableName+" drop column "+columnName;
			AuditCategoryHandler.RunUpdateQuery(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void addColumn(String tableName, String columnName, String dataType) {
		try {
			String query = "alter table " + tableName + " add "+columnName+" "+dataType;
			AuditCategoryHandler.RunUpdateQuery(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getConstraint(String tableName, String columnName){
		// Returns the name of the default constraint on the given column, or null when there is
		// none or the lookup fails. If several rows come back, the loop keeps the last.
		Connection conn=null;
		Statement statement = null;
		ResultSet rs = null;
		String constraint = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			statement = conn.createStatement();
			
			String query = "SELECT default_constraints.name FROM sys.all_columns"
					+ " INNER JOIN sys.tables ON all_columns.object_id = tables.object_id"
					+ " INNER JOIN sys.schemas ON tables.schema_id = schemas.schema_id"
					+ " INNER JOIN sys.default_constraints ON all_columns.default_object_id = default_constraints.object_id"
					+ " WHERE tables.name = '"+tableName+"' AND all_columns.name = '"+columnName+"'";
			
			rs = statement.executeQuery(query);

			while(rs.next()){
				constraint = rs.getString(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(rs, statement, conn);
		}
		return constraint;
	}
	
}
