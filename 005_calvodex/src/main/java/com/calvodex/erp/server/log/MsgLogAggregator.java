/*
 * Turns per-day message tracking data into summary tables. createTables derives a date from a
 * tracking log file name and creates that day's raw received, raw sent and unknown tables,
 * recording each in ERP_MetaTable. calculateTotals then reads each listed raw table only between
 * its stored ARCHIVE_ID and MAX_ID. It inserts grouped rows into the mailbox, server,
 * server-to-server, delay, group, custom-recipient and organisation summary tables, pushes
 * last-mail times to the given listeners, and finally moves ARCHIVE_ID up to MAX_ID so the next
 * run starts after these rows. When a summary table reaches TABLE_MAX_ROWS_LIMIT rows, one of the
 * split methods renames it aside and recreates an empty table from a CREATE statement built once
 * by the constructor.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.erp.server.datalisteners.DLMailReceivedOnListener;
import com.calvodex.erp.server.datalisteners.MailBoxLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.MbxLastMailReceivedOnListener;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.AggregatorTask;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.MetaTableHandler;
import com.calvodex.erp.server.util.TimeUtil;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * One shared instance holds the CREATE statements and the names of the latest dated raw tables.
 * Four public methods synchronize on that instance, so aggregation and the generic split do not
 * overlap. Because Java monitors are reentrant, calculateTotals can call splitTrafTable while it
 * already holds the lock.
 */
public class MsgLogAggregator{
	
	/**
	 * Read once when the class loads, from the TABLE_SPLIT_UP_LIMIT parameter. A value that is not
	 * a number makes parseLong throw, and the class then fails to initialise. Every split check
	 * uses >=, so with a limit of 1000 a table holding exactly 1000 rows is split before the next
	 * insert.
	 */
	protected static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));
		
	/**
	 * Created eagerly during class initialisation, so the constructor, and with it every
	 * table-definition lookup, runs the first time the class is touched.
	 */
	public static final MsgLogAggregator MSGLOGAGGREGATOR = new MsgLogAggregator();
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Set on every createTables call to the dated names it built. They are shared by all callers
	 * and are only written inside the synchronized createTables.
	 */
	private String rawRcvdTrafTableName;
	private String rawSentTrafTableName;
	/**
	 * CREATE TABLE statements written with the base table names. createTables swaps in a dated
	 * name before running one. The split methods run them as written to recreate an empty live
	 * table under its base name.
	 */
	private String rawRcvdTrafTableDef;
	private String rawSentTrafTableDef;
	private String unknownRcvdTrafTableDef;
	private String unknownSentTrafTableDef;
	private String mailboxRcvdTrafTableDef;
	private String mailboxSentTrafTableDef;
	private String ndrTrafTableDef;
	private String  serverRcvdTrafDef;
    private String  serverSentTrafDef;
    private String  distGroupTrafDef;
    private String  serverToServerTrafDef;
    private String  customRecpTrafDef;
    private String  mailboxDailyDef;
    private String  mailboxtomailboxdelayDef;

	/**
	 * Fills every definition field from the configured QueryGenerator, one getCreateTrafTable call
	 * per base table name.
	 */
	private void populateTableDefs() {
		rawRcvdTrafTableDef = null;
		rawSentTrafTableDef = null;
		mailboxRcvdTrafTableDef = null;
		mailboxSentTrafTableDef = null;
		ndrTrafTableDef = null;
		serverRcvdTrafDef = null;
		serverSentTrafDef = null;
		distGroupTrafDef = null;
		serverToServerTrafDef = null;
		customRecpTrafDef = null;
		mailboxtomailboxdelayDef = null;
		// A failure at any call stops the sequence. The definitions not yet fetched stay null, and
		// the exception is only printed, so the singleton is still built.
		try {
			logger = Logger.getLogger("GatheringLogger");
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			rawRcvdTrafTableDef = queryGenerator.getCreateTrafTable("RawRcvdTraf");
			rawSentTrafTableDef = queryGenerator.getCreateTrafTable("RawSentTraf");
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

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Private, so MSGLOGAGGREGATOR is the only instance. Its definition fields are ready before
	 * any caller can reach it.
	 */
	private MsgLogAggregator() {
		populateTableDefs();
	}
	

	/**
	 * Returns the eagerly built singleton. No lazy creation happens here.
	 */
	public static MsgLogAggregator getLogAggregatorInstnace() {
		return MSGLOGAGGREGATOR;
	}
	/**
	 * Creates the dated raw tables for the day named by a tracking log file. It returns the
	 * eight-digit yyyyMMdd text it took from the name. A table is created only when its count
	 * argument is non-zero and ERP_MetaTable has no row with that lookup name yet. Calling it
	 * again for the same file therefore creates nothing twice.
	 */
	public synchronized String createTables(String logFileName, long rawRcvdCount, long rawSentCount, long unknownRcvdCount, long unknownSentCount) throws Exception {    
		String dateString = "";

		Connection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		
		ResultSet rs = null;
		
		try {
			// Two statements on one connection let stmt keep its metadata lookup result while
			// stmt1 runs the CREATE statements.
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			stmt1 = conn.createStatement();
			
			// Accepts names of the form MSGTRK, then 8 or 10 digits, a dash, a 1-4 digit number
			// with no leading zero, and .log. The match is case-insensitive. With 10 digits,
			// substring(6, 14) still keeps only the first eight, so any trailing two digits are
			// dropped.
			if ( Pattern.matches("(?i)MSGTRK[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRK[0-9]{10}-[1-9][0-9]{0,3}.log" , logFileName))
			{
				dateString = logFileName.substring(6, 14);
			}
			
			// The MSGTRKMD and MSGTRKMS forms have two more prefix letters, so the eight date
			// digits start at offset 8 instead of 6.
			if ( Pattern.matches("(?i)MSGTRKMD[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMD[0-9]{10}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMS[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMS[0-9]{10}-[1-9][0-9]{0,3}.log" , logFileName))
			{
				dateString = logFileName.substring(8, 16);
			}	    
			
			// A bare eight-digit .log name is taken whole as the date. If none of the three
			// patterns match, dateString stays empty, the parse below fails, and the exception
			// reaches the caller after the finally block closes everything.
			if ( Pattern.matches("(?i)[0-9]{8}.log" , logFileName))
			{
				dateString = logFileName.substring(0, 8);
			}
			
			// The parsed value is only a day. The two calendars widen it to the first and last
			// second of that day.
			Date date = new SimpleDateFormat("yyyyMMdd").parse(dateString);
			
			Calendar fromDate = Calendar.getInstance();
			
			Calendar toDate = Calendar.getInstance();
			
			fromDate.setTime(date);
			toDate.setTime(date);
			
			// Milliseconds are not cleared. The seconds-precision formatter below drops them, so
			// the stored bounds read 00:00:00 and 23:59:59.
			fromDate.set(Calendar.HOUR_OF_DAY, 0);
			fromDate.set(Calendar.MINUTE, 0);
			fromDate.set(Calendar.SECOND, 0);
			
			toDate.set(Calendar.HOUR_OF_DAY, 23);
			toDate.set(Calendar.MINUTE, 59);
			toDate.set(Calendar.SECOND, 59);
			
			// These two strings become START_TIME and END_TIME of each new ERP_MetaTable row, so
			// the metadata shows which day a dated table covers.
			String fromDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fromDate.getTime());
			String toDateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(toDate.getTime());
			
			// Each name is a prefix from MsgLogParser followed by the eight date digits, so every
			// log file of the same day maps to the same four tables. The two raw names are also
			// kept in fields.
			rawRcvdTrafTableName = new String(MsgLogParser.rawRcvdTrafPrefix + dateString);
			rawSentTrafTableName = new String(MsgLogParser.rawSentTrafPrefix + dateString);
			String unknownRcvdTrafTableName = new String(MsgLogParser.unknownRcvdTrafPrefix + dateString);
			String unknownSentTrafTableName = new String(MsgLogParser.unknownSentTrafPrefix + dateString);
			
			logger.log(Level.CONFIG, Thread.currentThread() + " RawRcvdTableName : " + rawRcvdTrafTableName);
			logger.log(Level.CONFIG, Thread.currentThread() + " RawSentTableName : " + rawSentTrafTableName);
			logger.log(Level.CONFIG, Thread.currentThread() + " UnknownRcvdTableName : " + unknownRcvdTrafTableName);
			logger.log(Level.CONFIG, Thread.currentThread() + " UnknownSentTableName : " + unknownSentTrafTableName);
			
			// The DELETED flag is written as the database-specific form of false that DBUtil
			// returns.
			String dbBooleanValue = DBUtil.getDBBooleanValue("FALSE");
			
			// A zero count means the log held no rows of this kind, so neither a table nor a
			// metadata row is made. A row already present in ERP_MetaTable means an earlier file
			// of the same day created the table.
			if (rawRcvdCount != 0) {
				rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='"+ rawRcvdTrafTableName + "'");
				if ( ! rs.next() ) {
					// MAX_ID and ARCHIVE_ID both start at 0. The first calculateTotals window is
					// then every ID above 0 up to the MAX_ID it records. The row is written
					// through DBUtil.updateTable with no criteria before the CREATE statement
					// runs.
					Object[] values = {rawRcvdTrafTableName, "RawRcvdTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
					String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
					DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
					
                    // The (?i) flag makes replaceAll swap every occurrence of the base name, in
                    // any case, for the dated name. Constraint or index names that contain the
                    // base name are renamed with it.
                    String tempTableDef = rawRcvdTrafTableDef.replaceAll("(?i)RawRcvdTraf", rawRcvdTrafTableName);
					logger.log(Level.CONFIG,Thread.currentThread() + " rawRcvdTrafTableName Table Definition : " + tempTableDef);
					stmt1.executeUpdate(tempTableDef);
				}
			}
			
			// Same steps as the received table, for the dated raw sent table.
			if (rawSentCount != 0) {
				rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='"+ rawSentTrafTableName + "'");
				if ( ! rs.next() ) {
					Object[] values = {rawSentTrafTableName, "RawSentTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
					String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
					DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
					
                    String tempTableDef = rawSentTrafTableDef.replaceAll("(?i)RawSentTraf", rawSentTrafTableName);
					logger.log(Level.CONFIG,Thread.currentThread() + " rawSentTrafTableName Table Definition : " + tempTableDef);
					stmt1.executeUpdate(tempTableDef);
				}
			}
			
			// Same steps for the dated unknown-received table. Its definition comes from the
			// UnknownRcvdTraf template.
			if (unknownRcvdCount != 0) {
				rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='"+ unknownRcvdTrafTableName + "'");
				if ( ! rs.next() ) {
					Object[] values = {unknownRcvdTrafTableName, "UnknownRcvdTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
					String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
					DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
					
                    String tempTableDef = unknownRcvdTrafTableDef.replaceAll("(?i)UnknownRcvdTraf", unknownRcvdTrafTableName);
					logger.log(Level.CONFIG,Thread.currentThread() + " unknownRcvdTrafTableName Table Definition : " + tempTableDef);
					stmt1.executeUpdate(tempTableDef);
				}
			}
			
			// Same steps for the dated unknown-sent table.
			if (unknownSentCount != 0) {
				rs = stmt.executeQuery("select LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME='"+ unknownSentTrafTableName + "'");
				if ( ! rs.next() ) {
					Object[] values = {unknownSentTrafTableName, "UnknownSentTraf", fromDateString, toDateString, 0, 0, dbBooleanValue};
					String[] columns = {"LOOKUP_TABLE_NAME", "TABLE_NAME", "START_TIME", "END_TIME", "MAX_ID", "ARCHIVE_ID", "DELETED"};
					DBUtil.updateTable("ERP_MetaTable", columns, values, (Criteria) null);
					
                    String tempTableDef = unknownSentTrafTableDef.replaceAll("(?i)UnknownSentTraf", unknownSentTrafTableName);
					logger.log(Level.CONFIG,Thread.currentThread() + " unknownSentTrafTableName Table Definition : " + tempTableDef);
					stmt1.executeUpdate(tempTableDef);
				}
			}			
		} catch (Exception e) {
			// Rethrown unchanged. The finally block still closes the result set, both statements
			// and the connection first.
			throw e;
		} finally {
			// Each close is tried on its own and any failure is swallowed. A failed close never
			// hides the exception rethrown above and never stops the later closes.
			if(rs != null) {
				try {
					rs.close();
				}catch(Exception e) {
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
		// Only reached when the date parsed, so this is always the eight digits cut from the file
		// name.
		return dateString;
	}
	

	/**
	 * Aggregates new rows from the given dated raw tables into every summary table. Each raw table
	 * must already have an ERP_MetaTable row; otherwise its ID pair is missing and the lookups
	 * below fail. The step order matters: MAX_ID is stamped first, so rows inserted while this
	 * runs stay for the next call. ARCHIVE_ID moves up last, so a failure part way leaves the
	 * window unchanged.
	 */
	public synchronized void calculateTotals(ArrayList<String> rawRcvdTrafTableNameList, ArrayList<String> rawSentTrafTableNameList, DLMailReceivedOnListener dlMailReceivedOnListener, MailBoxLastMailSentOnListener mbLastMailSentOnListener, MbxLastMailReceivedOnListener mbLastMailReceivedOnListener) throws Exception {    
		
		logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregator::calculateTotals() started");
		
		Connection conn = null;
		Statement stmt = null;
		Statement stmt1 = null;
		Statement stmt2 = null;
		
		ResultSet rs = null;
		ResultSet resultSet = null;
		
		try {
		    conn = RelationalAPI.getInstance().getConnection();
		    stmt = conn.createStatement();
		    stmt1 = conn.createStatement();
		    stmt2 = conn.createStatement();
		    
		    QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		    
		    // Both maps are keyed by raw table name. Each value holds MAX_ID at index 0 and
		    // ARCHIVE_ID at index 1, as read back from ERP_MetaTable.
		    Hashtable<String, ArrayList<Long>> rcvdTableIDs = new Hashtable<String, ArrayList<Long>>();
		    Hashtable<String, ArrayList<Long>> sentTablIDs = new Hashtable<String, ArrayList<Long>>();
		    
		    // Records each raw table's current highest ID as its MAX_ID. That fixes the top of
		    // this call's window before any summary is built. An empty raw table reads back as 0.
		    for (int i=0; i < rawRcvdTrafTableNameList.size(); i++) {
				rs = stmt.executeQuery("select max(RAW_RCVD_TRAF_ID) from " + rawRcvdTrafTableNameList.get(i));
				
				if ( rs.next() ) {
					Long maxId = rs.getLong(1);
					
					if ( maxId != null ) {
						stmt1.executeUpdate("update ERP_MetaTable set max_id=" + maxId + " where LOOKUP_TABLE_NAME='" + rawRcvdTrafTableNameList.get(i) + "'");
					}
				}
			}
			
			for (int i=0; i < rawSentTrafTableNameList.size(); i++) {
				rs = stmt.executeQuery("select max(RAW_SENT_TRAF_ID) from " + rawSentTrafTableNameList.get(i));
				
				if ( rs.next() ) {
					Long maxId = rs.getLong(1);
					
					if ( maxId != null ) {
						stmt1.executeUpdate("update ERP_MetaTable set max_id=" + maxId + " where LOOKUP_TABLE_NAME='" + rawSentTrafTableNameList.get(i) + "'");
					}
				}
			}
			
			// getToString turns the list into a quoted IN list, e.g. ['A','B'] becomes 'A','B'. An
			// empty list yields null, which is joined as the text IN(null).
			rs = stmt.executeQuery("select MAX_ID,ARCHIVE_ID,LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME IN(" + this.getToString(rawRcvdTrafTableNameList) + ")");
			
			while ( rs.next() ) {
				ArrayList<Long> rcvdId = new ArrayList<Long>();
				// Example: ARCHIVE_ID 100 and MAX_ID 250 give the window ID > 100 AND ID <= 250,
				// so rows 101 to 250 are summarised and earlier rows are not counted again.
				rcvdId.add(rs.getLong(1));
				rcvdId.add(rs.getLong(2));
				rcvdTableIDs.put(rs.getString(3), rcvdId);
			}
			
			rs = stmt.executeQuery("select MAX_ID,ARCHIVE_ID,LOOKUP_TABLE_NAME from ERP_MetaTable where LOOKUP_TABLE_NAME IN(" + this.getToString(rawSentTrafTableNameList) + ")");
			
			while ( rs.next() ) {
				ArrayList<Long> sentId = new ArrayList<Long>();
				sentId.add(rs.getLong(1));
				sentId.add(rs.getLong(2));
				sentTablIDs.put(rs.getString(3),sentId);
			}
			
		    // These are the highest server summary IDs before this call's inserts. The
		    // OrgSummaryTraf step at the end reads only rows above them. An empty table gives 0, and a
		    // split below, whose new table numbers its rows from 1 again, resets its mark to 0.
		    long serverSentStartID = 0;
			long serverRcvdStartID = 0;
			rs = stmt.executeQuery("select max(SERVER_RCVD_TRAF_ID) from ServerRcvdTraf");
			if(rs.next()) {
				serverRcvdStartID = rs.getLong(1);
			}
			rs = stmt.executeQuery("select max(SERVER_SENT_TRAF_ID) from ServerSentTraf");
			if(rs.next()) {
				serverSentStartID = rs.getLong(1);
			}
		    
		    for (int i=0; i < rawRcvdTrafTableNameList.size(); i++) {
                //MAX_ID and ARCHIVE_ID of the raw table for MailboxRcvdTraf
                ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));

                /*
                 * Split Mailbox Tables.
                 */
                rs = stmt.executeQuery("select count(MAILBOX_RCVD_TRAF_ID) from MailboxRcvdTraf");
                // Checked before every raw table's insert, not once per call. A summary that
                // reaches the limit part way through a multi-table run is moved aside before more
                // rows go in.
                if(rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
	                splitMailboxRcvdTrafTable(conn);
		        }

                // The generator builds a dialect-specific expression. It joins the row's date to a
                // time floored with the argument 1800. GROUP BY uses the joined text, while the
                // SELECT list casts that same text to the default time type for the DATE column.
                String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                // Each condition gets two forms. One falls back to null for COUNT, which skips
                // nulls, so only rows meeting the condition are counted. The other falls back to 0
                // for SUM, so non-matching rows add no volume.
                String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "INTERNAL", "null");
                String internalSumCondn = queryGenerator.formConditionalClause("INTERNAL=1", "MESSAGE_SIZE", "0");
                String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0", "1", "null");
                String externalSumCondn = queryGenerator.formConditionalClause("INTERNAL=0", "MESSAGE_SIZE", "0");

                // Only TYPE=1 rows in this table's ID window are grouped, one row per recipient
                // and time bucket.
                String sqlRcvdUnionQuery = new String("SELECT RECIPIENT_ADDRESS, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT(" + internalCondn + "),SUM(" + internalSumCondn + "),COUNT(" + externalCondn + "),SUM(" + externalSumCondn + ") FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE TYPE=1 AND (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY RECIPIENT_ADDRESS, " + concatString);

                // SET LANGUAGE changes how the SQL Server session reads date names and formats. It
                // is issued on stmt1, the statement that runs the insert, and only when the
                // configured DBName is mssql.
                if(PersistenceInitializer.getConfigurationValue("DBName").equals("mssql")){
                	logger.log(Level.INFO, Thread.currentThread() + "Setting Mssql Database language to English");
                	stmt1.executeUpdate("SET LANGUAGE English");
                }
                
                // INSERT ... SELECT runs entirely in the database. The returned count is the
                // number of summary rows added, not raw rows read.
                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO MailboxRcvdTraf(RECIPIENT_ADDRESS, DATE, NO_OF_MSGS_RCVD, VOL_OF_MSGS_RCVD, NO_OF_INT_MSGS_RCVD, VOL_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD) " + sqlRcvdUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " MailboxRcvdTraf table loaded with rows : " + numberOfRowsLoaded);

		    }
		    
		    // The value stored as max_id for MailboxRcvdTraf is the row count of the live table,
		    // not its highest ID. After a split the new table starts counting again from its own
		    // rows.
		    Long count = 0L;
		    rs = stmt.executeQuery("select count(MAILBOX_RCVD_TRAF_ID) from MailboxRcvdTraf");
			
			if ( rs.next() ) {
				count  = rs.getLong(1);
			}
			
			stmt1.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + " where lookup_table_name='MailboxRcvdTraf'");
		    
		    // Maps each lower-cased sender address to its latest send time as yyyy-MM-dd HH:mm:ss
		    // text, merged across all the raw sent tables.
		    Hashtable<String, String> lastMailSentTable = new Hashtable<String, String>();
		    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    
		    for (int i=0; i < rawSentTrafTableNameList.size(); i++) {
                // Grouping is on the raw address while the key is lower-cased. Case variants of
                // one address therefore come back as separate rows with the same key and are
                // merged by the comparison below.
                rs = stmt.executeQuery("select lower(SENDER_ADDRESS), max(DATE) from " + rawSentTrafTableNameList.get(i) + " group by SENDER_ADDRESS");

    			while ( rs.next() ) {
    				if ( lastMailSentTable.get(rs.getString(1)) != null ) {
    					// Both values go through the same seconds-precision format before
    					// comparing, so milliseconds play no part. On an equal time the stored
    					// value is kept.
    					Timestamp temp =  Timestamp.valueOf(lastMailSentTable.get(rs.getString(1)));	
    					Timestamp temp1 = Timestamp.valueOf(df.format(rs.getTimestamp(2)));
    					if ( temp1.after(temp) ) {
    						lastMailSentTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
    					}
    				} else {
    					lastMailSentTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
    				}
    			}
		    }
			
			// Each merged sender becomes one Mailbox carrying its mail and last-sent time, handed
			// to the last-mail-sent listener.
			Enumeration<String> keys = lastMailSentTable.keys();
			String key = null;
			
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				String temp = null;
				if ( key != null ) {
					// Single quotes in the address are escaped with a backslash before it is set
					// on the Mailbox. A null key would leave the mail null.
					temp = key.replace("'", "\\'");
				}
				Mailbox mb = new Mailbox();
				mb.setLastMailSentOn( lastMailSentTable.get(key) );
				mb.setMail(temp);
				mbLastMailSentOnListener.updateData(mb);
			}
			

			// Same merge as for senders, keyed by lower-cased recipient over every raw received
			// table. It feeds the last-mail-received listener.
			Hashtable<String, String> lastMailReceivedTable = new Hashtable<String, String>();
			
			for (int i=0; i < rawRcvdTrafTableNameList.size(); i++) {
                rs = stmt.executeQuery("select lower(RECIPIENT_ADDRESS), max(DATE) from " + rawRcvdTrafTableNameList.get(i) + " group by RECIPIENT_ADDRESS");

    			while ( rs.next() ) {
    				if ( lastMailReceivedTable.get(rs.getString(1)) != null ) {
    					Timestamp temp =  Timestamp.valueOf(lastMailReceivedTable.get(rs.getString(1)));	
    					Timestamp temp1 = Timestamp.valueOf(df.format(rs.getTimestamp(2)));
    					if ( temp1.after(temp) ) {
    						lastMailReceivedTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
    					}
    				} else {
    					lastMailReceivedTable.put(rs.getString(1), df.format(rs.getTimestamp(2)));
    				}
    			}
			}
			
			Enumeration<String> keysLastMailReceived = lastMailReceivedTable.keys();
				
			while (keysLastMailReceived.hasMoreElements()) {
				key = keysLastMailReceived.nextElement();
				String temp =null;
				if ( key != null ) {
					temp = key.replace("'", "\\'");
				}
				
				Mailbox mb = new Mailbox();
				mb.setLastMailReceivedOn( lastMailReceivedTable.get(key) );
				mb.setMail(temp);
				mbLastMailReceivedOnListener.updateData(mb);
			}
			
			// Builds MailboxSentTraf from each raw sent table's ID window, with the same split
			// check and time bucketing as the received side.
			for (int i=0; i<rawSentTrafTableNameList.size(); i++) {
				//MAX_ID and ARCHIVE_ID of the raw table for MailboxSentTraf
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
				
				/*
				 * Split Mailbox Tables.
				 */
				
				rs = stmt.executeQuery("select count(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
				if( rs.next() && rs.getLong(1) >= TABLE_MAX_ROWS_LIMIT){
		        	splitMailboxSentTrafTable(conn);
		        }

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

                // Only TYPE=1 rows whose EVENT_ID is 1019 or 1027 are grouped by sender and
                // bucket. COUNT(MESSAGE_ID) counts every raw row, while COUNT(DISTINCT MESSAGE_ID)
                // counts a message once however many rows it has, e.g. one message to three
                // recipients gives 3 and 1.
                String sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS," + timeFormat + ",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,SUM(MESSAGE_SIZE) AS VOL_OF_MSGS_SENT, COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_MSGS_SENT,COUNT(" + internalCondn + ") AS NO_OF_INT_MSGS_SENT, SUM(" + internalSumCondn + ") AS VOL_OF_INT_MSGS_SENT, COUNT(" + externalCondn + ") AS NO_OF_EXT_MSGS_SENT,SUM(" + externalSumCondn + ") AS VOL_OF_EXT_MSGS_SENT FROM " + rawSentTrafTableNameList.get(i) + " WHERE TYPE=1 AND (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SENDER_ADDRESS, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO MailboxSentTraf (SENDER_ADDRESS, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, ACTUAL_NO_OF_MSGS_SENT, NO_OF_INT_MSGS_SENT, VOL_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT) " + sqlSentUnionQuery);

                logger.log(Level.INFO, Thread.currentThread() + " MailboxSentTraf table loaded with rows : " + numberOfRowsLoaded);
            }
			
			// As for MailboxRcvdTraf, the row count of the live table is stored as its max_id.
			count = 0l;
		    rs = stmt.executeQuery("select count(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
			
			if ( rs.next() ) {
				count  = rs.getLong(1);
			}
			
			stmt1.executeUpdate("update ERP_MetaTable set max_id=" + count.toString() + " where lookup_table_name='MailboxSentTraf'");
		    // Runs after both mailbox summaries are loaded and their counts recorded, and before
		    // the server and group summaries below are built.
		    new AggregatorTask().aggregate();

			// For each raw received table this loop adds server-to-server totals, per address-pair
			// delay rows and per-day delay counts.
			for (int i=0; i < rawRcvdTrafTableNameList.size(); i++) {
	                
				/*
				 * Split Raw Traffic Tables.
				 */
				rs = stmt.executeQuery("select count(SERVER_TO_SERVER_TRAF_ID) from ServerToServerTraf");
				// Both tables this loop writes are checked and split through the generic
				// splitTrafTable, which knows their CREATE statements.
				if( rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"ServerToServerTraf","SERVER_TO_SERVER_TRAF_ID");
		        }
				
				rs = stmt.executeQuery("select count(MAILBOX_TO_MAILBOX_DELAY_ID) from MailboxtoMailboxDelay");
				if( rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"MailboxtoMailboxDelay","MAILBOX_TO_MAILBOX_DELAY_ID");
		        }
                //MAX_ID and ARCHIVE_ID of the raw table for ServerToServerTraf
                ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));
				
                String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);	
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());

                // Rows where either server ID is -1 are left out. Each remaining row is grouped by
                // source server, destination server and time bucket, with count, volume and
                // delivery-time minimum, maximum and sum.
                String sqlRcvdUnionQuery = new String("(SELECT SOURCE_SERVER_ID, DESTINATION_SERVER_ID, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), MIN(DELIVERY_TIME), MAX(DELIVERY_TIME), SUM(DELIVERY_TIME) FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE ((SOURCE_SERVER_ID != -1 and DESTINATION_SERVER_ID != -1) AND (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ")) GROUP BY SOURCE_SERVER_ID, DESTINATION_SERVER_ID, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO ServerToServerTraf (SOURCE_SERVER_ID, DESTINATION_SERVER_ID, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, MINIMUM_DELIVERY_TIME, MAXIMUM_DELIVERY_TIME, AVERAGE_DELIVERY_TIME) " + sqlRcvdUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " ServerToServerTraf table loaded with rows : " + numberOfRowsLoaded);

    		    // Groups every row in the window by recipient, sender and time bucket with no TYPE
    		    // filter. TOTALCOUNT is the raw row count for the pair in that bucket.
    		    String sqlRcvddelayUnionQuery = new String("(SELECT COUNT(*) as TOTALCOUNT, RECIPIENT_ADDRESS, SENDER_ADDRESS," + timeFormat + ", MIN(DELIVERY_TIME), MAX(DELIVERY_TIME), SUM(DELIVERY_TIME) FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE ((RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ")) GROUP BY RECIPIENT_ADDRESS, SENDER_ADDRESS, " + concatString + ")");

    		    int numberOfRowsLoadedindelay = stmt1.executeUpdate("INSERT INTO MailboxtoMailboxDelay (TOTALCOUNT, RECIPIENT_ADDRESS, SENDER_ADDRESS, DATE, MINIMUM_DELIVERY_TIME, MAXIMUM_DELIVERY_TIME, SUM_DELIVERY_TIME) " + sqlRcvddelayUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " Mailboxtomailboxdelay table loaded with rows : " + numberOfRowsLoadedindelay);
                
                // A date-only expression, so the delay bands below are totalled per calendar day
                // rather than per time bucket.
                String formatDateString = queryGenerator.getOnlyDate("DATE");
                
                // Each branch counts only the rows in the ID window whose DELIVERY_TIME lies in
                // its range. BETWEEN includes both ends. Every branch
                // gives a row per day even when its count is 0, and the label column keeps UNION
                // from merging branches.
                String sqlemaildelayUnionQuery = new String("(SELECT " + formatDateString + " as RCVD_DATE,'Less than 1 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME BETWEEN 0 and 999) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ") union (SELECT " + formatDateString + " as RCVD_DATE,'Less than 2 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME BETWEEN 1000 and 1999) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ") union (SELECT " + formatDateString + " as RCVD_DATE,'Less than 5 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME BETWEEN 2000 and 4999) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString +") union (SELECT " + formatDateString + " as RCVD_DATE,'Greater than 5 sec' as DELIVERY_SECONDS,SUM(CASE WHEN (DELIVERY_TIME > 5000 ) THEN 1 ELSE 0 END) as TOTALCOUNT FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE (RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + ") GROUP BY " + formatDateString + ")");

                // Each call adds at most four rows per day in the window, one per band label. The
                // same day can get more rows from a later window or from another raw table.
                int numberOfRowsLoadedinemaildelay = stmt1.executeUpdate("INSERT INTO EmailDelayCount (RCVD_DATE, DELIVERY_SECONDS, TOTALCOUNT) " + sqlemaildelayUnionQuery );
                logger.log(Level.INFO, Thread.currentThread() + " EmailDelayCount table loaded with rows : " + numberOfRowsLoadedinemaildelay);

            }
			
			//For ServerRcvdTraf Table
			
			for (int i=0; i < rawRcvdTrafTableNameList.size(); i++) {
                /*
                 * Split Raw Traffic Tables.
                 */
				rs = stmt.executeQuery("select count(SERVER_RCVD_TRAF_ID) from ServerRcvdTraf");
				// If the live table is split here, the rows this call already inserted go to the
				// renamed table. The new table numbers its rows again from 1.
				if( rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"ServerRcvdTraf","SERVER_RCVD_TRAF_ID");
		        	// The new table's IDs start over, so the OrgSummaryTraf step must read it from
		        	// 0 rather than from the mark taken before the split.
		        	serverRcvdStartID = 0;
		        }
				
                //MAX_ID and ARCHIVE_ID of the raw table for ServerRcvdTraf
                ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));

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
                // Adds two more column pairs. One counts and sums TYPE=1 rows into the USER
                // columns, the other counts and sums rows of TYPE 6 or TYPE 7 into the SYSTEM
                // columns, next to the internal and external pairs.
                String mailboxCrit = queryGenerator.formCondition("TYPE", "1", "=");
                String mailboxClause = queryGenerator.formConditionalClause(mailboxCrit, "1", "null");
                String mailboxSizeClause = queryGenerator.formConditionalClause(mailboxCrit, "MESSAGE_SIZE", "0");
                String publicStoreCrit = queryGenerator.formCondition("TYPE", "6", "=");
                String systemObjectCrit = queryGenerator.formCondition("TYPE", "7", "=");
                String psCritorSysObjCrit = queryGenerator.orCondition(publicStoreCrit, systemObjectCrit);
                String sysObjCondnClause = queryGenerator.formConditionalClause(psCritorSysObjCrit, "1", "null");
                String sysObjSizeCondnClause = queryGenerator.formConditionalClause(psCritorSysObjCrit, "MESSAGE_SIZE", "0");
                // Grouped by destination server and time bucket. Rows whose destination server ID
                // is -1 are left out.
                String sqlRcvdUnionQuery = new String("(SELECT DESTINATION_SERVER_ID, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT(" + internalCondn + "), SUM(" + internalSumCondn + "), COUNT(" + externalCondn + "), SUM(" + externalSumCondn + "), COUNT(" + mailboxClause + "), SUM(" + mailboxSizeClause + "), COUNT(" + sysObjCondnClause + "), SUM(" + sysObjSizeCondnClause + ") FROM " + rawRcvdTrafTableNameList.get(i) + " WHERE DESTINATION_SERVER_ID != -1 AND RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " AND RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + " GROUP BY DESTINATION_SERVER_ID, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO ServerRcvdTraf (SERVER_ID, DATE, NO_OF_MSGS_RCVD, VOL_OF_MSGS_RCVD, NO_OF_INT_MSGS_RCVD, VOL_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD, NO_OF_USER_MSGS_RCVD, VOL_OF_USER_MSGS_RCVD, NO_OF_SYSTEM_MSGS_RCVD, VOL_OF_SYSTEM_MSGS_RCVD) " + sqlRcvdUnionQuery);

                logger.log(Level.INFO, Thread.currentThread() + " ServerRcvdTraf table loaded with rows : " + numberOfRowsLoaded);
            }
			
			
			//For ServerSentTraf Table
			
			for (int i=0; i<rawSentTrafTableNameList.size(); i++) {
                /*
                 * Split Raw Traffic Tables.
                 */
				rs = stmt.executeQuery("select count(SERVER_SENT_TRAF_ID) from ServerSentTraf");
				// Same split rule as ServerRcvdTraf. After a split, serverSentStartID drops to 0
				// for the OrgSummaryTraf step.
				if(rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"ServerSentTraf","SERVER_SENT_TRAF_ID");
		        	serverSentStartID = 0;
		        }
				
                //MAX_ID and ARCHIVE_ID of the raw table for ServerSentTraf
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));

                String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);	
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                // The INTERNAL conditions are built through formCondition here instead of as
                // literal text. The resulting clauses play the same COUNT and SUM roles as on the
                // received side.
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

                // Grouped by source server, with the same EVENT_ID 1019 or 1027 filter as
                // MailboxSentTraf. Rows whose source server ID is -1 are left out.
                String sqlSentUnionQuery = new String ("(SELECT SOURCE_SERVER_ID, " + timeFormat + ", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT(" + internalCondn + "), SUM(" + internalSumCondn + "), COUNT(" + externalCondn + "), SUM(" + externalSumCondn + "), COUNT(" + mailboxClause + "), SUM(" + mailboxSizeClause + "), COUNT(" + sysObjCondnClause + "), SUM(" + sysObjSizeCondnClause + ") FROM " + rawSentTrafTableNameList.get(i) + " WHERE SOURCE_SERVER_ID != -1 AND (RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RAW_SENT_TRAF_ID <= " + sentId.get(0) + " AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SOURCE_SERVER_ID, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO ServerSentTraf (SERVER_ID, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, NO_OF_INT_MSGS_SENT, VOL_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT, NO_OF_USER_MSGS_SENT, VOL_OF_USER_MSGS_SENT, NO_OF_SYSTEM_MSGS_SENT, VOL_OF_SYSTEM_MSGS_SENT) " + sqlSentUnionQuery);

                logger.log(Level.INFO, Thread.currentThread() + " ServerSentTraf table loaded with rows : " + numberOfRowsLoaded);
            }
		    
		    //For RawPFTraf Table
			
		    for (int i = 0; i < rawRcvdTrafTableNameList.size(); i++) {
		        //MAX_ID and ARCHIVE_ID of the raw table for RawPFTraf
		        ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));

		        // Copies raw rows without grouping. It keeps type 5 rows whose recipient matches a
		        // PublicFolders email, with sender, folder, time, size and subject. No split check
		        // precedes this insert.
		        String sqlSentUnionQuery = new String("(SELECT RawRcvdTraf.SENDER_ADDRESS, RawRcvdTraf.RECIPIENT_ADDRESS, RawRcvdTraf.DATE, RawRcvdTraf.MESSAGE_SIZE, RawRcvdTraf.MESSAGE_SUBJECT FROM " + rawRcvdTrafTableNameList.get(i) + " RawRcvdTraf INNER JOIN PublicFolders on RawRcvdTraf.RECIPIENT_ADDRESS = PublicFolders.PUB_FOLDER_EMAIL WHERE RawRcvdTraf.RAW_RCVD_TRAF_ID > " + rcvdId.get(1) + " and RawRcvdTraf.RAW_RCVD_TRAF_ID <= " + rcvdId.get(0) + " and type = 5)");
		        
		        int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO RawPFTraf (USER_PFTRAF, PUBLIC_FOLDER, DATE, VOL_OF_MSGS,MESSAGE_SUBJECT) " + sqlSentUnionQuery);
		        
		        logger.log(Level.INFO, Thread.currentThread() + " RawPFTraf table loaded with rows : " + numberOfRowsLoaded);
		    }
		    
			//For DistGroupTraf Table

			for (int i = 0; i < rawSentTrafTableNameList.size(); i++) {
                /*
                 * Split Raw Traffic Tables.
                 */
				rs = stmt.executeQuery("select count(DIST_GROUP_TRAF_ID) from DistGroupTraf");
				// DistGroupTraf is split through the generic path, which has its CREATE statement.
				if( rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"DistGroupTraf","DIST_GROUP_TRAF_ID");
		        }

                //MAX_ID and ARCHIVE_ID of the raw table for DistGroupTraf
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));

                // The raw table is aliased RawSentTraf for the join, so the time expressions name
                // the qualified column RawSentTraf.DATE.
                String extractedTimeStamp = queryGenerator.extractTimeStamp("RawSentTraf.DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("RawSentTraf.DATE", queryGenerator.getDateFormat()), time);	
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
                // Keeps only sent rows whose recipient is a distribution group address. It totals
                // count and volume per sender, group and time bucket.
                String sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + timeFormat + ", COUNT(RawSentTraf.MESSAGE_ID), SUM(RawSentTraf.MESSAGE_SIZE) FROM " + rawSentTrafTableNameList.get(i) + " RawSentTraf INNER JOIN DistributionGroups on RawSentTraf.RECIPIENT_ADDRESS = DistributionGroups.DIST_EMAIL WHERE RawSentTraf.RAW_SENT_TRAF_ID > " + sentId.get(1) + " and RawSentTraf.RAW_SENT_TRAF_ID <= " + sentId.get(0) + " GROUP BY RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO DistGroupTraf (USER_DISTGROUPTRAF, DIST_GROUP, DATE, NO_OF_MSGS, VOL_OF_MSGS) " + sqlSentUnionQuery);

                logger.log(Level.INFO, Thread.currentThread() + " DistGroupTraf table loaded with rows : " + numberOfRowsLoaded);
            }
			
			// Reads the latest DATE per group over the whole live DistGroupTraf, not only this
			// call's rows. Each group is handed to the distribution-group listener with that date.
			rs = stmt.executeQuery("select DIST_GROUP," + queryGenerator.getDate("max(DATE)") + " from DistGroupTraf group by DIST_GROUP");
			
			while ( rs.next() ) {
				String temp = rs.getString(1);
				
				if ( temp != null ) {
					// Single quotes in the group address are escaped with a backslash, as for
					// mailboxes.
					temp = temp.replace("'", "\\'");
				}
				
				DistributionGroup dg = new DistributionGroup();
				dg.setLastMailReceivedOn( rs.getString(2) );
				dg.setMail(temp);
				dlMailReceivedOnListener.updateData(dg);
			}
			
			//For RawDistGroupTraf Table

			for (int i=0; i < rawSentTrafTableNameList.size(); i++) {
                //MAX_ID and ARCHIVE_ID of the raw table for RawDistGroupTraf
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));

                // Keeps the ungrouped raw rows sent to distribution groups, subject included, for
                // the same ID window.
                String sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, RawSentTraf.DATE, RawSentTraf.MESSAGE_SIZE,RawSentTraf.MESSAGE_SUBJECT FROM " + rawSentTrafTableNameList.get(i) + " RawSentTraf INNER JOIN DistributionGroups on RawSentTraf.RECIPIENT_ADDRESS = DistributionGroups.DIST_EMAIL WHERE RawSentTraf.RAW_SENT_TRAF_ID > " + sentId.get(1) + " and RawSentTraf.RAW_SENT_TRAF_ID <= " + sentId.get(0) + ")");
                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO RawDistGroupTraf (USER_DISTGROUPTRAF, DIST_GROUP, DATE, VOL_OF_MSGS,MESSAGE_SUBJECT) " + sqlSentUnionQuery);
                logger.log(Level.INFO, Thread.currentThread() + " RawDistGroupTraf table loaded with rows : " + numberOfRowsLoaded);

			}

            //For CustomRecpTraf Table
                        
			for (int i = 0; i < rawSentTrafTableNameList.size(); i++) {
                /*
                 * Split Raw Traffic Tables.
                 */
				rs = stmt.executeQuery("select count(CUSTOM_RECP_TRAF_ID) from CustomRecpTraf");
				// First of two passes into CustomRecpTraf. This one matches recipients against
				// MailEnabledUsers target addresses.
				if( rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"CustomRecpTraf","CUSTOM_RECP_TRAF_ID");
		        }

                //MAX_ID and ARCHIVE_ID of the raw table for CustomRecpTraf
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));

                String extractedTimeStamp = queryGenerator.extractTimeStamp("RawSentTraf.DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("RawSentTraf.DATE", queryGenerator.getDateFormat()), time);	
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());

                String sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + timeFormat + ", COUNT(RawSentTraf.MESSAGE_ID), SUM(RawSentTraf.MESSAGE_SIZE) FROM " + rawSentTrafTableNameList.get(i) +" RawSentTraf INNER JOIN MailEnabledUsers on RawSentTraf.RECIPIENT_ADDRESS = MailEnabledUsers.TARGET_ADDRESS WHERE RawSentTraf.RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RawSentTraf.RAW_SENT_TRAF_ID <= " + sentId.get(0) + " GROUP BY RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO CustomRecpTraf (USER_CUSTOMRECPTRAF, CUSTOM_RECP, DATE, NO_OF_MSGS, VOL_OF_MSGS) " + sqlSentUnionQuery);

                logger.log(Level.INFO, Thread.currentThread() + " CustomRecpTraf table loaded with rows : " + numberOfRowsLoaded);
            }
			
			// Second pass into the same table, matching recipients against Contacts target
			// addresses. The split check runs again because the first pass may have pushed the
			// table to the limit.
			for (int i = 0; i < rawSentTrafTableNameList.size(); i++) {
                /*
                 * Split Raw Traffic Tables.
                 */
				rs = stmt.executeQuery("select count(CUSTOM_RECP_TRAF_ID) from CustomRecpTraf");
				if( rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)){
		        	splitTrafTable(conn,"CustomRecpTraf","CUSTOM_RECP_TRAF_ID");
		        }

                //MAX_ID and ARCHIVE_ID of the raw table for CustomRecpTraf
                ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));

                String extractedTimeStamp = queryGenerator.extractTimeStamp("RawSentTraf.DATE");
                String floorTimeStamp = queryGenerator.floor(extractedTimeStamp, "1800");
                String toTimeStamp = queryGenerator.toTimeStamp(floorTimeStamp, "1800");
                String time = queryGenerator.getTime(toTimeStamp);
                String concatString = queryGenerator.concat(queryGenerator.extractDate("RawSentTraf.DATE", queryGenerator.getDateFormat()), time);
                String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());

                String sqlSentUnionQuery = new String("(SELECT RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + timeFormat + ", COUNT(RawSentTraf.MESSAGE_ID), SUM(RawSentTraf.MESSAGE_SIZE) FROM " + rawSentTrafTableNameList.get(i) +" RawSentTraf INNER JOIN Contacts on RawSentTraf.RECIPIENT_ADDRESS = Contacts.TARGET_ADDRESS WHERE RawSentTraf.RAW_SENT_TRAF_ID > " + sentId.get(1) + " AND RawSentTraf.RAW_SENT_TRAF_ID <= " + sentId.get(0) + " GROUP BY RawSentTraf.SENDER_ADDRESS, RawSentTraf.RECIPIENT_ADDRESS, " + concatString + ")");

                int numberOfRowsLoaded = stmt1.executeUpdate("INSERT INTO CustomRecpTraf (USER_CUSTOMRECPTRAF, CUSTOM_RECP, DATE, NO_OF_MSGS, VOL_OF_MSGS) " + sqlSentUnionQuery);

                logger.log(Level.INFO, Thread.currentThread() + " CustomRecpTraf table loaded with rows : " + numberOfRowsLoaded);
            }
			
			//Updating RawRcvdTraf Table ID in Meta Table

			for ( int i=0; i<rawRcvdTrafTableNameList.size(); i++ ) {
				// ARCHIVE_ID is set to the MAX_ID read at the start. Example: after the 101-250
				// window it becomes 250, so the next call begins at 251. Because this runs after
				// every summary insert, an exception earlier leaves the window to be read again.
				ArrayList<Long> rcvdId = rcvdTableIDs.get(rawRcvdTrafTableNameList.get(i));
				stmt1.executeUpdate("UPDATE ERP_MetaTable SET ARCHIVE_ID=" + rcvdId.get(0) + " WHERE LOOKUP_TABLE_NAME = '" + rawRcvdTrafTableNameList.get(i) + "'");
			}

			//Updating RawSentTraf Table ID in Meta Table

			for ( int i=0; i<rawSentTrafTableNameList.size(); i++ ) {
				ArrayList<Long> sentId = sentTablIDs.get(rawSentTrafTableNameList.get(i));
				stmt1.executeUpdate("UPDATE ERP_MetaTable SET ARCHIVE_ID=" + sentId.get(0) + " WHERE LOOKUP_TABLE_NAME = '" + rawSentTrafTableNameList.get(i) + "'");
			}

		    //For populate OrgSummaryTraf Data
			rs = stmt.executeQuery("SELECT Servers.ORG_ID as ORG_ID, ServerSentTraf.DATE as DATE, SUM(NO_OF_INT_MSGS_SENT) AS NO_OF_INT_MSGS_SENT, SUM(NO_OF_EXT_MSGS_SENT) AS NO_OF_EXT_MSGS_SENT, SUM(VOL_OF_INT_MSGS_SENT) AS VOL_OF_INT_MSGS_SENT, SUM(VOL_OF_EXT_MSGS_SENT) AS VOL_OF_EXT_MSGS_SENT FROM ServerSentTraf INNER JOIN Servers ON ((ServerSentTraf.SERVER_ID=Servers.SERVER_ID) AND (ServerSentTraf.SERVER_SENT_TRAF_ID>"+ serverSentStartID+")) GROUP BY Servers.ORG_ID,ServerSentTraf.DATE");
			while ( rs.next() ) {
				Timestamp timeStamp = rs.getTimestamp("DATE");
				String datetime = timeStamp.toString();
				// The lookup runs on stmt2 because running another query on stmt would close rs,
				// which is still being iterated.
				String sqlQuery=new String("select * from OrgSummaryTraf where ORG_ID="+rs.getLong("ORG_ID")+" AND DATE='"+datetime+"'");
				resultSet=stmt2.executeQuery(sqlQuery);
				if (resultSet.next()) {
					// An existing row for this organisation and time gets the new sent totals
					// added to its current values. The received columns are left untouched.
					sqlQuery="UPDATE OrgSummaryTraf SET NO_OF_INT_MSGS_SENT="+(Long.valueOf(resultSet.getLong("NO_OF_INT_MSGS_SENT"))+Long.valueOf(rs.getLong("NO_OF_INT_MSGS_SENT")))+", NO_OF_EXT_MSGS_SENT="+(Long.valueOf(resultSet.getLong("NO_OF_EXT_MSGS_SENT"))+Long.valueOf(rs.getLong("NO_OF_EXT_MSGS_SENT")))+", VOL_OF_INT_MSGS_SENT="+(Long.valueOf(resultSet.getLong("VOL_OF_INT_MSGS_SENT"))+Long.valueOf(rs.getLong("VOL_OF_INT_MSGS_SENT")))+", VOL_OF_EXT_MSGS_SENT="+(Long.valueOf(resultSet.getLong("VOL_OF_EXT_MSGS_SENT"))+Long.valueOf(rs.getLong("VOL_OF_EXT_MSGS_SENT")))+" WHERE ORG_ID="+rs.getLong("ORG_ID")+" AND DATE='"+datetime+"'";
					int numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
				}else {
					// No row yet, so one is inserted with the sent totals and zeros for the four
					// received columns. The received pass below can then add to it.
					sqlQuery="INSERT INTO OrgSummaryTraf(ORG_ID, DATE, NO_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT,VOL_OF_INT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT,NO_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD,VOL_OF_INT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD) VALUES("+rs.getLong("ORG_ID")+", '"+datetime+"', "+rs.getLong("NO_OF_INT_MSGS_SENT")+","+rs.getLong("NO_OF_EXT_MSGS_SENT")+","+rs.getLong("VOL_OF_INT_MSGS_SENT")+","+rs.getLong("VOL_OF_EXT_MSGS_SENT")+",0,0,0,0)";
					int numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
				}

			}
			// Same merge for the received totals inserted by this call. It runs after the sent
			// pass, so a row created there is found and updated here.
			rs = stmt.executeQuery("SELECT Servers.ORG_ID as ORG_ID, ServerRcvdTraf.DATE as DATE, SUM(NO_OF_INT_MSGS_RCVD) AS NO_OF_INT_MSGS_RCVD, SUM(NO_OF_EXT_MSGS_RCVD) AS NO_OF_EXT_MSGS_RCVD, SUM(VOL_OF_INT_MSGS_RCVD) AS VOL_OF_INT_MSGS_RCVD, SUM(VOL_OF_EXT_MSGS_RCVD) AS VOL_OF_EXT_MSGS_RCVD FROM ServerRcvdTraf INNER JOIN Servers ON ((ServerRcvdTraf.SERVER_ID=Servers.SERVER_ID) AND (ServerRcvdTraf.SERVER_RCVD_TRAF_ID>"+ serverRcvdStartID+")) GROUP BY Servers.ORG_ID,ServerRcvdTraf.DATE");
			while ( rs.next() ) {
				Timestamp timeStamp = rs.getTimestamp("DATE");
				String datetime = timeStamp.toString();
				String sqlQuery=new String("select * from OrgSummaryTraf where ORG_ID="+rs.getLong("ORG_ID")+" AND DATE='"+datetime+"'");
				resultSet=stmt2.executeQuery(sqlQuery);
				if (resultSet.next()) {
					sqlQuery="UPDATE OrgSummaryTraf SET NO_OF_INT_MSGS_RCVD="+(Long.valueOf(resultSet.getLong("NO_OF_INT_MSGS_RCVD"))+Long.valueOf(rs.getLong("NO_OF_INT_MSGS_RCVD")))+", NO_OF_EXT_MSGS_RCVD="+(Long.valueOf(resultSet.getLong("NO_OF_EXT_MSGS_RCVD"))+Long.valueOf(rs.getLong("NO_OF_EXT_MSGS_RCVD")))+", VOL_OF_INT_MSGS_RCVD="+(Long.valueOf(resultSet.getLong("VOL_OF_INT_MSGS_RCVD"))+Long.valueOf(rs.getLong("VOL_OF_INT_MSGS_RCVD")))+", VOL_OF_EXT_MSGS_RCVD="+(Long.valueOf(resultSet.getLong("VOL_OF_EXT_MSGS_RCVD"))+Long.valueOf(rs.getLong("VOL_OF_EXT_MSGS_RCVD")))+" WHERE ORG_ID="+rs.getLong("ORG_ID")+" AND DATE='"+datetime+"'";
					int numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
				}else {
					sqlQuery="INSERT INTO OrgSummaryTraf(ORG_ID, DATE, NO_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD,VOL_OF_INT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD, NO_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT,VOL_OF_INT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT) VALUES("+rs.getLong("ORG_ID")+", '"+datetime+"', "+rs.getLong("NO_OF_INT_MSGS_RCVD")+","+rs.getLong("NO_OF_EXT_MSGS_RCVD")+","+rs.getLong("VOL_OF_INT_MSGS_RCVD")+","+rs.getLong("VOL_OF_EXT_MSGS_RCVD")+",0,0,0,0)";
					int numberOfRowsLoaded = stmt1.executeUpdate(sqlQuery);
					logger.log(Level.INFO, Thread.currentThread() + " OrgSummaryTraf table loaded with rows : " + numberOfRowsLoaded);
				}

			}

        }catch(Exception e){
            // Rethrown after the finally block closes every result set, statement and the
            // connection.
            throw e;
        }finally{
			// Close Resources
			if(resultSet != null){
				try{
					resultSet.close();
				}catch(Exception e){
					resultSet = null;
				}
			}
			if(rs != null){
				try{
					rs.close();
				}catch(Exception e){
					rs = null;
				}
			}
			if(stmt2 != null){
				try{
					stmt2.close();
				}catch(Exception e){
					stmt2 = null;
				}
			}
			if(stmt1 != null){
				try{
					stmt1.close();
				}catch(Exception e){
					stmt1 = null;
				}
			}
			if(stmt != null){
				try{
					stmt.close();
				}catch(Exception e){
					stmt = null;
				}
			}
			if(conn != null){
				try{
					conn.close();
				}catch(Exception e){
					conn = null;
				}
			}
			// Logged in the finally block, so the end line appears even when the method throws.
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregator::calculateTotals() Ended");
		}
	}
	
	/**
	 * Moves the full MailboxRcvdTraf aside under a timestamped name and recreates it empty from
	 * the stored definition. The caller's connection is used and left open. Only the statement and
	 * result set are closed here.
	 */
	public void splitMailboxRcvdTrafTable(Connection connection) throws Exception {

		logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxRcvdTrafTable method started");
		Statement statement = null;
		ResultSet rs = null;

		try{
			// The name carries the time down to milliseconds, e.g. yyyyMMddHHmmssSSS appended
			// after MailboxRcvdTraf_, so repeated splits get distinct names unless two fall in the
			// same millisecond.
			long time = System.currentTimeMillis();
			String format = new String("yyyyMMddHHmmssSSS");
			SimpleDateFormat df = new SimpleDateFormat(format);
			String splitTableName = new String("MailboxRcvdTraf_"+df.format(new Timestamp(time)));

			statement = connection.createStatement();
			// The date range and highest ID are read before the rename, so they describe the rows
			// that move into the split table.
			rs = statement.executeQuery("select min(date),max(date) from MailboxRcvdTraf");
			String startTime="";
			String endTime="";
			if(rs.next()){
				startTime = rs.getString(1);
				endTime = rs.getString(2);
			}
			rs = statement.executeQuery("select max(MAILBOX_RCVD_TRAF_ID) from MailboxRcvdTraf");
			Long maxID=null;
			if(rs.next()){
				maxID = rs.getLong(1);
			}
			
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The rename is handed to the query generator first, then the CREATE statement builds
			// a new table under the freed base name. Running the CREATE first would collide with
			// the existing table.
			queryGenerator.alterTable("MailboxRcvdTraf", splitTableName);
			statement.executeUpdate(mailboxRcvdTrafTableDef);

			// Passed to MetaTableHandler with the live name, date range, split name, highest ID
			// and 0 as the last value. The NDR and generic splits pass the highest ID in that last
			// place instead.
			Object[] values={"MailboxRcvdTraf",startTime,endTime,splitTableName,maxID,0};
			MetaTableHandler.updateMetaTable(values);

			// A fresh metadata row for the base name, with only its lookup and table names set, so
			// the new live table is recorded again.
			statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('MailboxRcvdTraf','MailboxRcvdTraf')");
		}catch(Exception e){
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxRcvdTrafTable Error: " + e.toString());
			throw e;
		}finally{
			DBUtil.safeClose(rs, statement);
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxRcvdTrafTable method ended");
		}

	}
	
	/**
	 * Same split sequence as the received mailbox table, applied to MailboxSentTraf and its stored
	 * definition.
	 */
	public void splitMailboxSentTrafTable(Connection connection) throws Exception {

		logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxSentTrafTable method started");
		Statement statement = null;
		ResultSet rs = null;

		try{
			long time = System.currentTimeMillis();
			String format = new String("yyyyMMddHHmmssSSS");
			SimpleDateFormat df = new SimpleDateFormat(format);
			String splitTableName = new String("MailboxSentTraf_"+df.format(new Timestamp(time)));

			statement = connection.createStatement();

			rs = statement.executeQuery("select min(date),max(date) from MailboxSentTraf");
			String startTime="";
			String endTime="";
			if(rs.next()){
				startTime = rs.getString(1);
				endTime = rs.getString(2);
			}
			rs = statement.executeQuery("select max(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
			Long maxID=null;
			if(rs.next()){
				maxID = rs.getLong(1);
			}
			
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			queryGenerator.alterTable("MailboxSentTraf", splitTableName);
			statement.executeUpdate(mailboxSentTrafTableDef);

			Object[] values={"MailboxSentTraf",startTime,endTime,splitTableName,maxID,0};
			MetaTableHandler.updateMetaTable(values);

			statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('MailboxSentTraf','MailboxSentTraf')");

		}catch(Exception e){
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxSentTrafTable Error: " + e.toString());
			throw e;
		}finally{
			DBUtil.safeClose(rs, statement);
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxSentTrafTable method ended");
		}

	}
	
	/**
	 * Same split sequence for NdrTraf, keyed on NDR_TRAF_ID and recreated from ndrTrafTableDef.
	 */
	public void splitNdrTrafTable(Connection connection) throws Exception {

		logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitNdrTrafTable method started");
		Statement statement = null;
		ResultSet rs = null;

		try{
			long time = System.currentTimeMillis();
			String format = new String("yyyyMMddHHmmssSSS");
			SimpleDateFormat df = new SimpleDateFormat(format);
			String splitTableName = new String("NdrTraf_"+df.format(new Timestamp(time)));

			statement = connection.createStatement();

			rs = statement.executeQuery("select min(date),max(date) from NdrTraf");
			String startTime="";
			String endTime="";
			if(rs.next()){
				startTime = rs.getString(1);
				endTime = rs.getString(2);
			}
			rs = statement.executeQuery("select max(NDR_TRAF_ID) from NdrTraf");
			Long maxID=null;
			if(rs.next()){
				maxID = rs.getLong(1);
			}

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			queryGenerator.alterTable("NdrTraf", splitTableName);
			statement.executeUpdate(ndrTrafTableDef);

			// Unlike the mailbox splits, the highest ID fills both of the last two values.
			Object[] values={"NdrTraf",startTime,endTime,splitTableName,maxID,maxID};
			MetaTableHandler.updateMetaTable(values);

			statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('NdrTraf','NdrTraf')");

		}catch(Exception e){
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitNdrTrafTable Error: " + e.toString());
			throw e;
		}finally{
			DBUtil.safeClose(rs, statement);
			logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitNdrTrafTable method ended");
		}

	}
	
	/**
	 * Joins the names as a comma-separated list of single-quoted values, e.g. [X, Y] gives
	 * 'X','Y'. No quoting inside a name is escaped. An empty list returns null.
	 */
	private String getToString(ArrayList<String> arrayListObject )
	{
		String arrayListString = null;
		
		
		for ( int i=0; i<arrayListObject.size(); i++)
		{
			if ( i == 0)
			{
				arrayListString = "'" +arrayListObject.get(i) + "'";
			}
			else
			{
				arrayListString = arrayListString + ",'" +arrayListObject.get(i) + "'";
			}
		}
		
		return arrayListString;
	}
	
	/**
	 * Generic split for any summary table with a DATE column. countColumn supplies the ID whose
	 * maximum is recorded. It runs the same rename, recreate and metadata steps as the mailbox
	 * splits, but chooses the CREATE statement by table name.
	 */
	public synchronized void splitTrafTable(Connection connection,String tableName, String countColumn) throws Exception{
		   
		   logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitTrafTable method started for->"+tableName);
		   
	        Statement statement = null;
	        ResultSet rs = null;

	        try{
	            long time = System.currentTimeMillis();
	            String format = new String("yyyyMMddHHmmssSSS");
	            SimpleDateFormat df = new SimpleDateFormat(format);
	            // The split name is the base name, an underscore and the current time to the
	            // millisecond.
	            String splitTableName = new String(tableName+"_"+df.format(new Timestamp(time)));

	            statement = connection.createStatement();

	            rs = statement.executeQuery("select min(date),max(date) from "+tableName);
	            String startTime="";
	            String endTime="";
	            if(rs.next()){
	                startTime = rs.getString(1);
	                endTime = rs.getString(2);
	            }
	            rs = statement.executeQuery("select max("+countColumn+") from "+tableName);
	            Long maxID=null;
	            if(rs.next()){
	                maxID = rs.getLong(1);
	            }
	            
	            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	            queryGenerator.alterTable(tableName, splitTableName);
	            
	            // Seven names are matched, ignoring case. For any other name no CREATE statement
	            // runs after the rename, and the metadata steps below still run.
	            if(tableName.equalsIgnoreCase("ServerRcvdTraf")) {
	            	statement.executeUpdate(serverRcvdTrafDef);
	            } else if(tableName.equalsIgnoreCase("ServerSentTraf")) {
	            	statement.executeUpdate(serverSentTrafDef);
	            } else if(tableName.equalsIgnoreCase("DistGroupTraf")) {
	            	statement.executeUpdate(distGroupTrafDef);
	            }else if(tableName.equalsIgnoreCase("ServerToServerTraf")) {
	            	statement.executeUpdate(serverToServerTrafDef);
	            }else if(tableName.equalsIgnoreCase("CustomRecpTraf")) {
	            	statement.executeUpdate(customRecpTrafDef);
	            }else if(tableName.equalsIgnoreCase("MailboxDaily")) {
	            	statement.executeUpdate(mailboxDailyDef);
	            }else if(tableName.equalsIgnoreCase("MailboxtoMailboxDelay")) {
	            	statement.executeUpdate(mailboxtomailboxdelayDef);
	            }	      

	            // The highest ID fills both of the last two values, as in the NDR split.
	            Object[] values={tableName,startTime,endTime,splitTableName,maxID,maxID};
	            MetaTableHandler.updateMetaTable(values);
              
	            // The base name is written into the metadata row for the new live table.
	            statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('"+tableName+"','"+tableName+"')");
	        }catch(Exception e){
	        	 logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitTrafTable Error: " + e.toString());
	            throw e;
	        }finally{
	            DBUtil.safeClose(rs, statement);
		        logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitTrafTable method ended");
	        }

	    }

	   /**
	    * Opens its own connection and splits tableName only when its row count has reached
	    * TABLE_MAX_ROWS_LIMIT. Errors are printed and not rethrown, so callers never see a
	    * failure. The connection is closed here after the split.
	    */
	   public synchronized void spiltTable(String tableName, String countColumn, String conditionColm){
		Connection conn = null;
	    ResultSet rs = null;
	    Statement stm = null;

	    try{
	    	conn = RelationalAPI.getInstance().getConnection();
	    	stm = conn.createStatement();
	    	String query = "select count("+countColumn+") from "+tableName;
	    	rs = stm.executeQuery(query);
	    	// Example: with a limit of 1000, a count of 999 returns without splitting and 1000
	    	// goes on to the date check.
	    	if (rs.next() && (Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT))
		    {
	    	logger.log(Level.INFO,tableName+" has : "+Long.valueOf(rs.getLong(1))+" rows");
	    	//No split up when the table already holds data for the current date.

	    	if(conditionColm != null){
	    		// With a null conditionColm this check is skipped and a full table is always
	    		// split.
	    		query = "select max("+conditionColm+") from "+tableName;
		    	rs = stm.executeQuery(query);
		    	// Compares the newest date in conditionColm, as java.sql.Date text, with
		    	// TimeUtil's current GMT date string. When they are equal the split is skipped, so
		    	// the current day's rows stay in one table.
		    	if (rs.next() && (rs.getDate(1).toString().equals(TimeUtil.getCurrentGMTDate())))
		    	{
		    		logger.log(Level.INFO,tableName+" has data for same date so not spliting");
		    		return;
		    	}
			}
	    	// Runs on this method's own connection. The lock is already held, and re-entering
	    	// splitTrafTable's synchronized method is allowed.
	    	splitTrafTable(conn,tableName,countColumn);
	    	logger.log(Level.INFO,tableName+" split up completed");
	    }
	    }catch(Exception e){
	    	// Any failure, including one from the split itself, ends here and is only printed.
	    	e.printStackTrace();
	    }finally{
	    	// Closes the result set, statement and the connection this method opened, on every
	    	// path including the early return.
	    	DBUtil.safeClose(rs, stm, conn);
	    }
	}
	   
 }
