/*
 * Runs, on its own thread, a set of mail-traffic threshold checks over given ID ranges of raw
 * sent, raw received and NDR tables, restricted to the mailboxes listed in a per-run selection
 * table, and hands each breach to MailServerUtil as a batch of alert details. Callers supply table
 * names, per-table ID ranges, organisation details and the NDR range through the setters, then
 * call startThread, whose run calls process. process opens one connection and one statement that
 * every other method shares through fields, reads the schedule's thresholds, and runs the sent,
 * received and undelivered stages in that order. Count checks aggregate raw rows into temporary
 * tables, scan them per mailbox and drop them, and a final cleanup drops any temporary tables of
 * this run that were left behind.
 */
package com.calvodex.erp.server.taskalert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MailServerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance carries the inputs of one run: every setter must be called before startThread,
 * because process reads these fields only once it runs on the new thread.
 */
public class EmailTrafficAlerter extends Thread implements TrafficAlerter {
	/**
	 * Raw received table names; the received stage iterates them and uses each name as a key into
	 * rcvdTableIDs.
	 */
	private ArrayList<String> rawRcvdTrafTableNameList = null;
	/**
	 * Raw sent table names; the sent stage iterates them and uses each name as a key into
	 * sentTablIDs.
	 */
	private ArrayList<String> rawSentTrafTableNameList = null;
	private ArrayList<String> rawSentExtraTrafTableNameList = null;
	/**
	 * Name of the NDR table, concatenated directly into the undelivered-mail SQL and read together
	 * with its bounds in ndrTrafRangeList.
	 */
	private String ndrTrafTableName = null;
	/**
	 * Maps each raw received table name to its ID bounds: index 0 is the inclusive upper ID and
	 * index 1 the exclusive lower ID, so [500, 200] selects RAW_RCVD_TRAF_ID 201 to 500.
	 */
	private Hashtable<String, ArrayList<Long>> rcvdTableIDs = new Hashtable<String, ArrayList<Long>>();
	/**
	 * Same layout as rcvdTableIDs but for the raw sent tables: index 1 is bound as the exclusive
	 * lower ID and index 0 as the inclusive upper ID.
	 */
	private Hashtable<String, ArrayList<Long>> sentTablIDs = new Hashtable<String, ArrayList<Long>>();
	private Hashtable<String, ArrayList<Long>> sentExtraTableIDs = new Hashtable<String, ArrayList<Long>>();
	/**
	 * Unlike the per-table maps, index 0 here is the exclusive lower NDR_TRAF_ID and index 1 the
	 * inclusive upper one, so [200, 500] selects 201 to 500.
	 */
	private ArrayList<Long> ndrTrafRangeList = new ArrayList<Long>();
	/**
	 * CREATE TABLE statements for the three base tables, filled once in the constructor; each
	 * temporary table is made from a copy of one of these with the base name replaced.
	 */
	private String mailboxRcvdTrafTableDef = null;
    private String mailboxSentTrafTableDef = null;
    private String minuteSentTrafTableDef = null;
    /**
     * Name returned by TaskAlertUtil.createSelectedMailIdsTable; its MAILBOX_EMAIL column
     * restricts every stage query to the selected mailboxes, and process drops the table at the
     * end of the run.
     */
    private String selectedInputEmailsTable = null;
    /**
     * Zero until setOrgDetails runs; orgId and serverId are concatenated with no separator in
     * temporary table postfixes, e.g. orgId 3 and serverId 12 give 312.
     */
    private Long orgId = 0L;
    private Long serverId = 0L;
    private Long scheduleId = 0L;
    private Long taskInstanceId = 0L;
    /**
     * Connection and statement opened in process and shared by every stage method, so those
     * methods work only after process has opened them. Each method closes the statements it
     * prepares, and process's finally closes whichever one the preparedStatement field holds last.
     */
    private Connection conn;
    private Statement stmt; 
    private PreparedStatement preparedStatement;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    /**
     * Replaced in process by the schedule's ACTION_ARRAY; each check looks up its own action and
     * filter entry in it through TaskAlertUtil.getThresoldValues.
     */
    public JSONArray thresoldValues = new JSONArray();
	/**
	 * Builds the table definitions up front, so they are ready before any setter runs or the
	 * thread starts.
	 */
	public EmailTrafficAlerter(){
		populateTableDefs();
	}
	/**
	 * Asks the query generator for the create-table SQL of MailboxRcvdTraf, MailboxSentTraf and
	 * MinuteSentTraf; these texts stay unchanged and are only copied under a new name when a
	 * temporary table is needed.
	 */
	public void populateTableDefs(){
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		mailboxRcvdTrafTableDef = queryGenerator.getCreateTrafTable("MailboxRcvdTraf");
        mailboxSentTrafTableDef = queryGenerator.getCreateTrafTable("MailboxSentTraf");
        minuteSentTrafTableDef = queryGenerator.getCreateTrafTable("MinuteSentTraf");
	}
	@Override
	public void setTableNameList(ArrayList<String> rawRcvdTrafTableNameList, ArrayList<String> rawSentTrafTableNameList, ArrayList<String> rawSentExtraTrafTableNameList) {
		this.rawRcvdTrafTableNameList = rawRcvdTrafTableNameList;
		this.rawSentTrafTableNameList = rawSentTrafTableNameList;
		this.rawSentExtraTrafTableNameList = rawSentExtraTrafTableNameList;
	}
	
	@Override
	public void setOrgDetails(Long scheduleId, Long taskInstanceId, Long orgId, Long serverId) {
		this.orgId = orgId;
		this.serverId = serverId;
		this.scheduleId = scheduleId;
		this.taskInstanceId = taskInstanceId;
	}
	
	@Override
	public void setTrafTablesMaxIdDetails(Object rcvdTableIDs, Object sentTablIDs, Object sentExtraTableIDs){
		this.rcvdTableIDs = (Hashtable<String, ArrayList<Long>>)rcvdTableIDs;
		this.sentTablIDs = (Hashtable<String, ArrayList<Long>>)sentTablIDs;
		this.sentExtraTableIDs = (Hashtable<String, ArrayList<Long>>)sentExtraTableIDs;
	}
	
	@Override
	public void setNdrTrafDetails(String tableName, ArrayList<Long> rangeList) {
		this.ndrTrafTableName = tableName;
		this.ndrTrafRangeList = rangeList;
	}
	@Override
	public void startThread(){
		start();
	}
	@Override
	public void run(){
		process();
	}
	@Override
	public void process(){
		// Thread name is the simple class name plus the organisation ID, e.g.
		// EmailTrafficAlerter_3 for orgId 3.
		setName(this.getClass().getSimpleName()+"_"+orgId);
		logger.log(Level.INFO, "EmailTrafficAlerter:: Starting the thread for taskInstanceId"+taskInstanceId);
		conn = null;
        stmt = null;
        preparedStatement = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Reads the schedule's settings for the Message Tracking Logs action;
            // IS_THRESOLD_ENABLED gates the whole run and ACTION_ARRAY holds the per-check
            // entries.
            JSONObject thresoldJSON = TaskAlertUtil.getActionThresoldValues(scheduleId,"Message Tracking Logs");
    		boolean isThresoldEnabled = thresoldJSON.getBoolean("IS_THRESOLD_ENABLED");
    		boolean isMailServerConfigured = MailHandler.isMailConfigured();
    		// Both an enabled threshold and a configured mail server are required; otherwise no
    		// selection table is created, nothing is checked, and only the cleanup in finally
    		// runs.
    		if(isThresoldEnabled && isMailServerConfigured){
    			thresoldValues = thresoldJSON.getJSONArray("ACTION_ARRAY");
                // The selection table has to exist before any stage runs, because every stage
                // query reads MAILBOX_EMAIL from it.
                selectedInputEmailsTable = TaskAlertUtil.createSelectedMailIdsTable(scheduleId, taskInstanceId, orgId, serverId);
                logger.log(Level.INFO, "EmailTrafficAlerter:: selectedInputTable "+selectedInputEmailsTable);
                ArrayList<String> selectedUserList = TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
                // With no selected mailboxes the stages are skipped, but the selection table is
                // still dropped below.
                if(selectedUserList.size()>0){
	                // The stages run in a fixed order, and each catches its own exceptions, so a
	                // failure in the sent stage still lets the received and undelivered stages
	                // run.
	                processSentTraffic();
	                logger.log(Level.INFO, "EmailTrafficAlerter:: Processing Sent Traffic completed");
	                processRecievedTraffic();
	                logger.log(Level.INFO, "EmailTrafficAlerter::rcvdTraf Processing completed and going to start undeliveredMails Processing");
	                processUnDeliveredEmails();
	                logger.log(Level.INFO, "EmailTrafficAlerter::undelivered Emails process completed. Ending the thread");
                }
                else
                	logger.log(Level.INFO, "EmailTrafficAlerter:: SelectedUsersList is empty :so skipping the processing. Table name is "+selectedInputEmailsTable);
                // Dropped here on the normal path; if an exception skips this,
                // cleanupUnDeletedTables in finally looks for tables whose names contain
                // TaskAlertSelMbx followed by this run's postfix.
                String dropSelectedUsersTableQuery = new String("DROP TABLE "+selectedInputEmailsTable); 
                stmt.execute(dropSelectedUsersTableQuery);
                logger.log(Level.FINE, "EmailTrafficAlerter:: drop selectedUser table "+dropSelectedUsersTableQuery);
    		}
    		else
    			logger.log(Level.INFO, "EmailTrafficAlerter::Skiping the process - Either Notification Thresold is Not enabled or MailServer is not configured");
			logger.log(Level.INFO, "EmailTrafficAlerter:: Process completed for TaskInstanceId "+taskInstanceId);
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
		finally
		{
			// Cleanup runs before the statement and connection are closed, because it queries the
			// catalogue and drops tables over the same connection.
			cleanupUnDeletedTables();
			// Each close is attempted on its own; a failure in one is ignored and does not stop
			// the others from being closed.
			if(stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch(Exception e)
				{
					stmt = null;
				}
			}
			if(preparedStatement!=null){
				try{
					preparedStatement.close();
				}
				catch(Exception e){
					preparedStatement = null;
				}
			}
			if(conn!=null){
				try
				{
					conn.close();
				}
				catch(Exception e)
				{
					conn = null;
				}
			}
		}
	}
	
	/**
	 * Runs the sent-mail checks: first the count checks over temporary bucket tables built from
	 * all raw sent tables together, then, table by table, the recipient-count and mail-size checks
	 * over each table's own ID range.
	 */
	public void processSentTraffic(){
		try
		{
			logger.log(Level.INFO, "EmailTrafficAlerter::SentMailCount Alert is Starting ");
			sentmailCountProcess();
			logger.log(Level.INFO, "EmailTrafficAlerter::SentMailCount Alert is Ended ");
			for(int i=0;i<rawSentTrafTableNameList.size();i++)
			{
				String rawSentTrafTableName = rawSentTrafTableNameList.get(i);
				// A table with no entry in the map gives null here; the callees then fail while
				// binding the range and report the error inside their own catch.
				ArrayList sentId = sentTablIDs.get(rawSentTrafTableName);
				logger.log(Level.INFO, "EmailTrafficAlerter::Recipient Count Alert started for "+rawSentTrafTableName);
				checkRecipientCountAlert(rawSentTrafTableName, sentId);
				logger.log(Level.INFO, "EmailTrafficAlerter::Recipient Count Alert processed for "+rawSentTrafTableName+" Going to process for MailSize alert");
				checkSentMailSizeAlert(rawSentTrafTableName, sentId);
				logger.log(Level.INFO, "EmailTrafficAlerter::Mail size alert Check Finished for "+rawSentTrafTableName);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Counts sent messages per sender and time bucket into temporary tables and checks the counts
	 * against the MAIL_SENT_COUNT thresholds. The combined INTEXT check gets a table of its own;
	 * the internal and external checks share a second table that is emptied between them.
	 */
	public void sentmailCountProcess(){
		try
		{
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_SENT_COUNT","INTEXT");
			Boolean isIntExtEnabled = intExtThresold.getBoolean("IS_ENABLED");
			JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_SENT_COUNT","INTERNAL");
			Boolean isInternalEnabled = internalThresold.getBoolean("IS_ENABLED");
			JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_SENT_COUNT","EXTERNAL");
			Boolean isExternalEnabled = externalThresold.getBoolean("IS_ENABLED");
			// No table is created when all three checks are off.
			if(isInternalEnabled || isExternalEnabled || isIntExtEnabled)
			{
				// Makes temporary table names unique per run and per call, e.g. taskInstanceId 7,
				// orgId 3, serverId 12 and a clock reading of 123456 give the postfix
				// 7_312_123456.
				String postfix = taskInstanceId+"_"+orgId+serverId+"_"+System.currentTimeMillis();
				String sqlSentUnionQuery = null;
				String dropTable = new String();
				// The bucket expression takes the DATE column's timestamp floored by 60, turns it
				// back into a time, joins it to the date part and casts the result to the default
				// time type. The same concatenated text is used in GROUP BY, so rows are grouped
				// on exactly the value stored in DATE.
				String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
				String time = queryGenerator.getTime(queryGenerator.toTimeStamp(queryGenerator.floor(extractedTimeStamp, "60"), "60"));
				String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
				String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
				// Conditional expressions for the breakdown columns: with a null fallback, COUNT
				// skips the rows that fail the condition, and with a 0 fallback, SUM adds nothing
				// for them.
				String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "INTERNAL", "null");
				String internalSumCondn = queryGenerator.formConditionalClause("INTERNAL=1", "MESSAGE_SIZE", "0");
				String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0","1", "null");
				String externalSumCondn = queryGenerator.formConditionalClause("INTERNAL=0", "MESSAGE_SIZE", "0");
				
				if(isIntExtEnabled)
				{
					String tableName = "MinuteSentTraf"+postfix;
					// Built from the MailboxSentTraf definition, with every occurrence of that
					// name replaced without regard to case, and named with the MinuteSentTraf
					// prefix that cleanupUnDeletedTables searches for.
					String tempTableDef = mailboxSentTrafTableDef.replaceAll("(?i)MailboxSentTraf",tableName);
					logger.log(Level.FINE, "EmailTrafficAlerter::creating Table with following Definition for minutesentTraf "+tempTableDef);
					stmt.executeUpdate(tempTableDef);
					logger.log(Level.INFO, "EmailTrafficAlerter::Table Created with the name "+tableName);
					// Applied before the INSERTs below, which list every column except
					// MAILBOX_SENT_TRAF_ID.
					queryGenerator.dropAndAddPrimaryColumn(tableName, "MAILBOX_SENT_TRAF_ID");
					for(int i=0;i<rawSentTrafTableNameList.size();i++)
					{
						String rawSentTrafTableName = rawSentTrafTableNameList.get(i);
						ArrayList sentId = sentTablIDs.get(rawSentTrafTableName);
						// Each raw table adds its own rows, so a sender and bucket found in two
						// raw tables appear twice. NO_OF_MSGS_SENT counts rows, one per recipient,
						// while ACTUAL_NO_OF_MSGS_SENT counts distinct messages: one mail to three
						// recipients plus one mail to a single recipient in the same bucket give 4
						// and 2.
						sqlSentUnionQuery = new String("(SELECT SENDER_ADDRESS,"+timeFormat+",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,SUM(MESSAGE_SIZE) AS VOL_OF_MSGS_SENT, COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_MSGS_SENT,COUNT("+internalCondn+") AS NO_OF_INT_MSGS_SENT, SUM("+internalSumCondn+") AS VOL_OF_INT_MSGS_SENT, COUNT("+externalCondn+") AS NO_OF_EXT_MSGS_SENT,SUM("+externalSumCondn+") AS VOL_OF_EXT_MSGS_SENT FROM "+rawSentTrafTableName+" WHERE TYPE=1 AND (RAW_SENT_TRAF_ID > ? AND RAW_SENT_TRAF_ID <= ? AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SENDER_ADDRESS, "+concatString+")");
						logger.log(Level.FINE, "EmailTrafficAlerter:: sqlSentUnionquery "+sqlSentUnionQuery);
						preparedStatement = conn.prepareStatement("INSERT INTO "+tableName+" (SENDER_ADDRESS, DATE, NO_OF_MSGS_SENT, VOL_OF_MSGS_SENT, ACTUAL_NO_OF_MSGS_SENT, NO_OF_INT_MSGS_SENT, VOL_OF_INT_MSGS_SENT, NO_OF_EXT_MSGS_SENT, VOL_OF_EXT_MSGS_SENT) " +sqlSentUnionQuery);
						// Parameter 1 is the exclusive lower bound from index 1 and parameter 2
						// the inclusive upper bound from index 0.
						preparedStatement.setLong(1, (Long)sentId.get(1));
						preparedStatement.setLong(2, (Long)sentId.get(0));
						int numberOfRowsLoaded = preparedStatement.executeUpdate();
						logger.log(Level.INFO, "EmailTrafficAlerter:: "+tableName+"  table loaded with rows : "+numberOfRowsLoaded);
						preparedStatement.close();
					}
					// Passing true makes the analysis read the named columns of this table layout.
					analyzeSentMinuteTrafTable(tableName, intExtThresold, true);
					logger.log(Level.FINE, "EmailTrafficAlerter:: AlertProcessing done:: checkCountAlertForSentTraf is processed. Going to Drop temptable");
					// Dropped only on the success path; a failure before this point leaves the
					// table for cleanupUnDeletedTables.
					dropTable = new String("DROP TABLE "+tableName);
			        stmt.execute(dropTable);
			        logger.log(Level.INFO, "EmailTrafficAlerter:: drop table completed. Table Name is "+tableName);
				}
				if(isInternalEnabled || isExternalEnabled)
				{
					String filterSentTable = "MinuteIntExtSentTraf"+postfix;
					// The shared filter table comes from the MinuteSentTraf definition, renamed
					// with the MinuteIntExtSentTraf prefix.
					String tempIntTableDef = minuteSentTrafTableDef.replaceAll("(?i)MinuteSentTraf",filterSentTable);
					logger.log(Level.FINE, "EmailTrafficAlerter::minuteIntSentTraf table Defintion "+tempIntTableDef);
					stmt.executeUpdate(tempIntTableDef);
					if(isInternalEnabled){
						for(int i=0;i<rawSentTrafTableNameList.size();i++)
						{
							String rawSentTrafTableName = rawSentTrafTableNameList.get(i);
							ArrayList sentId = sentTablIDs.get(rawSentTrafTableName);
							logger.log(Level.INFO, "EmailTrafficAlerter::MinuteIntSentTraf table created with following name "+filterSentTable);
							// INSERT ... SELECT maps columns by position, so the
							// ACTUAL_NO_OF_INT_MSGS_SENT alias lands in ACTUAL_NO_OF_MSGS_SENT,
							// the column that the analysis reads.
							String sentIntUnionQuery = "(SELECT SENDER_ADDRESS,"+timeFormat+",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_INT_MSGS_SENT FROM "+rawSentTrafTableName+" WHERE INTERNAL=1 AND TYPE=1 AND (RAW_SENT_TRAF_ID > ? AND RAW_SENT_TRAF_ID <= ? AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SENDER_ADDRESS,"+concatString+")";
							logger.log(Level.FINE, "EmailTrafficAlerter::MinuteIntSentTraf union Query "+sentIntUnionQuery);
							String sentIntQuery = "INSERT INTO "+filterSentTable+ " (SENDER_ADDRESS,DATE,NO_OF_MSGS_SENT,ACTUAL_NO_OF_MSGS_SENT) " +sentIntUnionQuery;
							preparedStatement = conn.prepareStatement(sentIntQuery);
							preparedStatement.setLong(1, (Long)sentId.get(1));
							preparedStatement.setLong(2, (Long)sentId.get(0));
							int numberOfRowsLoaded = preparedStatement.executeUpdate();
							logger.log(Level.FINE, "EmailTrafficAlerter::Table data insertion Query "+sentIntQuery+" with Number of rows Loaded"+numberOfRowsLoaded);
							preparedStatement.close();
						}
						analyzeSentMinuteTrafTable(filterSentTable, internalThresold, false);
						logger.log(Level.FINE, "Going to delete entries from table "+filterSentTable);
						// The table must be emptied before the external rows are loaded, or the
						// external analysis would also count the internal rows for the same
						// sender.
						String deleteQuery = "Delete from "+filterSentTable;
						stmt.executeUpdate(deleteQuery);
					}
					if(isExternalEnabled){
						for(int i=0;i<rawSentTrafTableNameList.size();i++)
						{
							String rawSentTrafTableName = rawSentTrafTableNameList.get(i);
							ArrayList sentId = sentTablIDs.get(rawSentTrafTableName);
							// Same load as the internal branch, but for INTERNAL=0 rows.
							String sentExtUnionQuery = "(SELECT SENDER_ADDRESS,"+timeFormat+",COUNT(MESSAGE_ID) AS NO_OF_MSGS_SENT,COUNT(DISTINCT MESSAGE_ID) As ACTUAL_NO_OF_EXT_MSGS_SENT FROM "+rawSentTrafTableName+" WHERE INTERNAL=0 AND TYPE=1 AND (RAW_SENT_TRAF_ID > ? AND RAW_SENT_TRAF_ID <= ? AND (EVENT_ID=1019 OR EVENT_ID=1027)) GROUP BY SENDER_ADDRESS,"+concatString+")";
							String sentExtQuery = "INSERT INTO "+filterSentTable+ " (SENDER_ADDRESS,DATE,NO_OF_MSGS_SENT,ACTUAL_NO_OF_MSGS_SENT) " +sentExtUnionQuery;
							preparedStatement = conn.prepareStatement(sentExtQuery);
							preparedStatement.setLong(1, (Long)sentId.get(1));
							preparedStatement.setLong(2, (Long)sentId.get(0));
							int numberOfRowsLoaded = preparedStatement.executeUpdate();
							logger.log(Level.FINE, "EmailTrafficAlerter::MinuteSentTraf Table insertion data for External Mails "+sentExtQuery+" with Number of Rows loaded "+numberOfRowsLoaded);
							preparedStatement.close();
						}
						analyzeSentMinuteTrafTable(filterSentTable,externalThresold, false);
					}
					// Dropped once after both filters, whichever of them ran.
					dropTable = new String("DROP TABLE "+filterSentTable);
					stmt.execute(dropTable);
					logger.log(Level.INFO, "EmailTrafficAlerter::Table dropped "+filterSentTable);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs the received count check over all raw received tables together, then the received
	 * mail-size check table by table over each table's own range.
	 */
	public void processRecievedTraffic(){
		try{
			logger.log(Level.INFO, "EmailTrafficAlerter::Going to Start Received Count Alert");
			rcvdMailCountProcess();
			logger.log(Level.INFO, "EmailTrafficAlerter::Going to Start MailSize Alert");
			for(int i=0;i<rawRcvdTrafTableNameList.size();i++)
			{
				String rawRcvdTrafTableName = rawRcvdTrafTableNameList.get(i);
				ArrayList rcvdId = rcvdTableIDs.get(rawRcvdTrafTableName);
				logger.log(Level.INFO, "EmailTrafficAlerter::Recieved Traffic Mail Size Alert Processing started for "+rawRcvdTrafTableName);
				checkRcvdMailSizeAlert(rawRcvdTrafTableName,rcvdId);
				logger.log(Level.INFO, "EmailTrafficAlerter::Recieved Traffic Mail Size Alert Processing completed for "+rawRcvdTrafTableName);
			}
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Aggregates received rows per recipient and time bucket into one temporary table that holds
	 * the totals and the internal and external breakdown, so a single table serves all three
	 * MAIL_RECIEVED_COUNT checks.
	 */
	public void rcvdMailCountProcess()
	{
		try
		{
			logger.log(Level.INFO, "EmailTrafficAlerter::rcvdMailCountProcess started");
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_RECIEVED_COUNT","INTERNAL");
			
			JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_RECIEVED_COUNT","EXTERNAL");
			JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_RECIEVED_COUNT","INTEXT");
			boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
			boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
			boolean isIntExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
			if(isExternalCheckNeeded || isInternalCheckNeeded || isIntExtCheckNeeded){
				// Same postfix scheme as the sent side, used here under the MinuteRcvdTraf prefix.
				String postfix = taskInstanceId+"_"+orgId+serverId+"_"+System.currentTimeMillis();
				String dropTable = new String();
				String sqlRcvdUnionQuery = null;
				String tableName = "MinuteRcvdTraf"+postfix;
				String tempTableDef = mailboxRcvdTrafTableDef.replaceAll("(?i)MailboxRcvdTraf",tableName);
				logger.log(Level.FINE, Thread.currentThread()+"EmailTrafficAlerter::creating tempTable with following Definition for MinuteRcvdTraf "+tempTableDef);
				stmt.executeUpdate(tempTableDef);
				logger.log(Level.INFO, Thread.currentThread()+"EmailTrafficAlerter::Table Created with the name "+tableName);
				// Applied before the INSERT below, which lists every column except
				// MAILBOX_RCVD_TRAF_ID.
				queryGenerator.dropAndAddPrimaryColumn(tableName, "MAILBOX_RCVD_TRAF_ID");
				String extractedTimeStamp = queryGenerator.extractTimeStamp("DATE");
				String time = queryGenerator.getTime(queryGenerator.toTimeStamp(queryGenerator.floor(extractedTimeStamp, "60"), "60"));
				String concatString = queryGenerator.concat(queryGenerator.extractDate("DATE", queryGenerator.getDateFormat()), time);
				String timeFormat = queryGenerator.cast(concatString, queryGenerator.getDefaultTimeDataType());
				String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "INTERNAL", "null");
				String internalSumCondn = queryGenerator.formConditionalClause("INTERNAL=1", "MESSAGE_SIZE", "0");
				String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0","1", "null");
				String externalSumCondn = queryGenerator.formConditionalClause("INTERNAL=0", "MESSAGE_SIZE", "0");
				// On SQL Server the session language is set to English before the INSERTs below,
				// because that setting governs how date text is read when the concatenated date
				// and time text is cast.
				if(PersistenceInitializer.getConfigurationValue("DBName").equals("mssql"))
				{
					logger.log(Level.FINE, "EmailTrafficAlerter:: Setting Mssql Database language to English");
					stmt.executeUpdate("SET LANGUAGE English");
				}
				for(int i=0;i<rawRcvdTrafTableNameList.size();i++)
				{
					String rawRcvdTrafTableName = rawRcvdTrafTableNameList.get(i);
					ArrayList rcvdId = rcvdTableIDs.get(rawRcvdTrafTableName);
					// Unlike the sent side, received rows are filtered only by TYPE=1 and the ID
					// range, with no EVENT_ID condition. The INSERT column list gives the unnamed
					// aggregates their meaning by position.
					sqlRcvdUnionQuery = new String("SELECT RECIPIENT_ADDRESS, "+timeFormat+", COUNT(MESSAGE_ID), SUM(MESSAGE_SIZE), COUNT("+internalCondn+"),SUM("+internalSumCondn+"),COUNT("+externalCondn+"),SUM("+externalSumCondn+") FROM "+rawRcvdTrafTableName+" WHERE TYPE=1 AND (RAW_RCVD_TRAF_ID > ? AND RAW_RCVD_TRAF_ID <= ?) GROUP BY RECIPIENT_ADDRESS, "+concatString);
					logger.log(Level.FINE, "EmailTrafficAlerter:: sqlRcvdUnionQuery "+sqlRcvdUnionQuery);
					preparedStatement = conn.prepareStatement("INSERT INTO "+tableName+"(RECIPIENT_ADDRESS, DATE, NO_OF_MSGS_RCVD, VOL_OF_MSGS_RCVD, NO_OF_INT_MSGS_RCVD, VOL_OF_INT_MSGS_RCVD, NO_OF_EXT_MSGS_RCVD, VOL_OF_EXT_MSGS_RCVD) " +sqlRcvdUnionQuery);
					// Parameter 1 is the exclusive lower bound from index 1 and parameter 2 the
					// inclusive upper bound from index 0.
					preparedStatement.setLong(1, (Long)rcvdId.get(1));
					preparedStatement.setLong(2, (Long)rcvdId.get(0));
					int numberOfRowsLoaded = preparedStatement.executeUpdate();
					logger.log(Level.FINE, "EmailTrafficAlerter:: "+tableName +"  table loaded with rows : "+numberOfRowsLoaded);
					preparedStatement.close();
				}
				// All three threshold objects are passed; the analysis skips the ones that are
				// disabled.
				analyzeRcvdMinuteTrafTable(tableName,internalThresold,externalThresold,intExtThresold);
				dropTable = new String("DROP TABLE "+tableName);
				stmt.execute(dropTable);
				logger.log(Level.INFO, "EmailTrafficAlerter:: RcvdCount Alert Check completed so temptable dropped. Table Name is "+tableName);
			}
			logger.log(Level.INFO, "EmailTrafficAlerter::rcvdMailCountProcess ended");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// sent Mail Count alert Check for minuteSentTraf and MinuteIntSentTraf.  
	public void analyzeSentMinuteTrafTable(String tableName, JSONObject thresold, Boolean isIntExtCheck){	
		ResultSet resultSet = null;
		try
		{
			logger.log(Level.INFO,"EmailTrafficAlerter::analyzeMinuteTrafTable started for "+thresold.get("ACTION")+" FILTER "+thresold.get("FILTER"));
			// The selected addresses are read from the selection table again on each call.
			ArrayList<String> managedUsers = TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
			for(int i=0;i<managedUsers.size();i++)
			{
				String query = new String();
				// The combined table is read by named columns; the filter table, built from
				// another definition, is read with SELECT *, and both layouts provide
				// ACTUAL_NO_OF_MSGS_SENT.
				if(isIntExtCheck)
				{
					query = "SELECT SENDER_ADDRESS,DATE,NO_OF_MSGS_SENT,NO_OF_INT_MSGS_SENT,NO_OF_EXT_MSGS_SENT, ACTUAL_NO_OF_MSGS_SENT FROM "+tableName+" WHERE SENDER_ADDRESS= ? order by DATE";
				}
				else
				{
					query = "SELECT * FROM "+tableName+" WHERE SENDER_ADDRESS=? order by DATE"; 	
				}
				preparedStatement = conn.prepareStatement(query);
				preparedStatement.setString(1, managedUsers.get(i));
				resultSet = preparedStatement.executeQuery();
				ArrayList<Integer> countList = new ArrayList<Integer>();
				ArrayList<String> dateList = new ArrayList<String>();
				if(resultSet!=null)
				{
					while(resultSet.next())
					{
						// Counts distinct messages per bucket, not the per-recipient row count
						// held in NO_OF_MSGS_SENT.
						int count = resultSet.getInt("ACTUAL_NO_OF_MSGS_SENT");
						// DATE is kept in its string form; any parsing is left to the threshold
						// check.
						String currentDate = resultSet.getObject("DATE").toString();
						countList.add(count);
						dateList.add(currentDate);
					}
				}
				TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i), dateList, countList, thresold);
				resultSet.close();
				preparedStatement.close();
			}
			logger.log(Level.INFO,"EmailTrafficAlerter::analyzeMinuteTrafTable ended for "+thresold.get("ACTION")+" FILTER "+thresold.get("FILTER"));
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch(Exception e)
				{
					resultSet = null;
				}
			}
		}
	}
	
	
	/*
	 * Checks the recipient count of each sent mail against the internal, external and combined thresholds.
	 */
	public void checkRecipientCountAlert(String rawSentTable, ArrayList rangeList)
	{
		ResultSet resultSet = null;
		try
		{
			logger.log(Level.INFO, "EmailTrafficAlerter:: checkRecipientCountAlert Started");
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// Each SENT_RECIPIENT_COUNT entry has IS_ENABLED and, when enabled, a COUNT that a
			// message's recipient count must exceed to raise an alert.
			JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_RECIPIENT_COUNT","INTEXT");
			JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_RECIPIENT_COUNT","INTERNAL");
			JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_RECIPIENT_COUNT","EXTERNAL");
			boolean intAndExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
			boolean intCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
			boolean extCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
			// Starting values only: each one is replaced from its threshold's COUNT before any
			// comparison uses it, since every comparison is guarded by the same enabled flag.
			int thresold = 5, intThresold =5,extthresold=5;
			if(intCheckNeeded || extCheckNeeded || intAndExtCheckNeeded)
			{
				// When the custom property is true, ignoring case, the EVENT_ID filter is left out
				// and every TYPE=1 row in the range counts as a recipient.
				String excludeProperty = CommonUtil.getCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE");
				String selectedUsersQuery = "SELECT MAILBOX_EMAIL FROM "+selectedInputEmailsTable ;
				String recipientCountQuery = null;
				String rangeCondition = new String();
				if(excludeProperty!=null && excludeProperty.equalsIgnoreCase("true"))
					rangeCondition = " TYPE=1 AND (RAW_SENT_TRAF_ID > ? AND RAW_SENT_TRAF_ID <= ?)";
				else
					rangeCondition = " TYPE=1 AND (RAW_SENT_TRAF_ID > ? AND RAW_SENT_TRAF_ID <= ? AND (EVENT_ID=1019 OR EVENT_ID=1027))";
				String internalCondn = queryGenerator.formConditionalClause("INTERNAL=1", "1", "null");
				String externalCondn = queryGenerator.formConditionalClause("INTERNAL=0", "1", "null");
				// Groups the raw rows per sender and message, so each row counts one recipient:
				// NO_OF_RECIPIENTS is the total, and the two SUMs split it into internal and
				// external recipients.
				recipientCountQuery = "SELECT SENDER_ADDRESS,MESSAGE_ID,COUNT(MESSAGE_ID) AS NO_OF_RECIPIENTS,SUM("+internalCondn+") AS INTERNAL_RECIPIENTS,SUM("+externalCondn+") AS EXTERNAL_RECIPIENTS FROM "+rawSentTable+" WHERE SENDER_ADDRESS IN ("+selectedUsersQuery+") AND "+ rangeCondition+" GROUP BY SENDER_ADDRESS, MESSAGE_ID";
				// The outer WHERE is built from three ORed parts; a disabled internal or external
				// check contributes 1=1, which lets every grouped message through, so the loop
				// below applies each enabled threshold again to pick the breaches.
				String constructedQuery = "SELECT * FROM ("+recipientCountQuery+") AS RESULT where ";
				// Parameters 1 and 2 are the range bounds inside the subquery, so threshold
				// placeholders start at 3 and are bound in the order they were appended.
				int paramIndex = 3;
				if(intCheckNeeded){
					String intCount = internalThresold.getString("COUNT");
					intThresold = Integer.parseInt(intCount);
					constructedQuery = constructedQuery + " RESULT.INTERNAL_RECIPIENTS >?";
				}
				else
					constructedQuery = constructedQuery +" 1=1 ";
				if(extCheckNeeded)
				{
					String extCount = externalThresold.getString("COUNT");
					extthresold = Integer.parseInt(extCount);
					constructedQuery = constructedQuery + " OR RESULT.EXTERNAL_RECIPIENTS > ?";
				}
				else
					constructedQuery = constructedQuery + " OR 1=1 ";
				if(intAndExtCheckNeeded)
				{
					String intExtCount = intExtThresold.getString("COUNT");
					thresold = Integer.parseInt(intExtCount);
					constructedQuery = constructedQuery + " OR RESULT.NO_OF_RECIPIENTS > ?";
				}
				JSONObject internalObject = new JSONObject();
				JSONObject externalObject = new JSONObject();
				JSONObject intExtObject = new JSONObject();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				logger.log(Level.FINE, "EmailTrafficAlerter::Constructed Query for RecipientCountAlert "+constructedQuery);
				preparedStatement = conn.prepareStatement(constructedQuery);
				preparedStatement.setLong(1, (Long)rangeList.get(1));
				preparedStatement.setLong(2, (Long)rangeList.get(0));
				// For example, internal at 10 and combined at 20 with external off give
				// INTERNAL_RECIPIENTS > ? OR 1=1 OR NO_OF_RECIPIENTS > ?, binding 10 to parameter
				// 3 and 20 to parameter 4.
				if(intCheckNeeded)
				{
					preparedStatement.setInt(paramIndex, intThresold);
					paramIndex = paramIndex +1;
				}
				if(extCheckNeeded)
				{
					preparedStatement.setInt(paramIndex, extthresold);
					paramIndex = paramIndex +1;
				}
				if(intAndExtCheckNeeded)
				{
					preparedStatement.setInt(paramIndex, thresold);
					paramIndex = paramIndex +1;
				}
				resultSet = preparedStatement.executeQuery();
				if(resultSet!=null)
				{
					// Results are keyed by message ID, so if one message ID appears under two
					// sender addresses, the row read last replaces the earlier one in each object.
					while(resultSet.next())
					{
						String messageId = resultSet.getString("MESSAGE_ID");
						String senderAddress = resultSet.getString("SENDER_ADDRESS");
						int noOfRecipients = resultSet.getInt("NO_OF_RECIPIENTS");
						int internalRecipients = resultSet.getInt("INTERNAL_RECIPIENTS");
						int externalRecipients = resultSet.getInt("EXTERNAL_RECIPIENTS");
						// Comparisons are strictly greater than: with a threshold of 5, a message
						// with 5 recipients raises nothing and one with 6 does.
						if(intAndExtCheckNeeded && noOfRecipients > thresold){
							JSONObject json = new JSONObject();
							json.put("SENDER_ADDRESS",senderAddress);
							json.put("NO_OF_RECIPIENTS",noOfRecipients);
							intExtObject.put(messageId, json);
						}
						if(intCheckNeeded && internalRecipients > intThresold){
							JSONObject json = new JSONObject();
							json.put("SENDER_ADDRESS",senderAddress);
							json.put("NO_OF_RECIPIENTS",internalRecipients);
							internalObject.put(messageId, json);
						}
						if(extCheckNeeded && externalRecipients > extthresold){
							JSONObject json = new JSONObject();
							json.put("SENDER_ADDRESS",senderAddress);
							json.put("NO_OF_RECIPIENTS",externalRecipients);
							externalObject.put(messageId, json);
						}
					}
				}
				// Each enabled check is processed with its own threshold even when its object is
				// empty; processRecipientCount then queues nothing.
				if(intAndExtCheckNeeded){
					processRecipientCount(intExtObject, rawSentTable,intExtThresold);
				}
				if(intCheckNeeded){
					processRecipientCount(internalObject, rawSentTable,internalThresold);
				}
				if(extCheckNeeded){
					processRecipientCount(externalObject, rawSentTable,externalThresold);
				}
			}
			logger.log(Level.INFO, "EmailTrafficAlerter:: checkRecipientCountAlert Ended");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch(Exception e)
				{
					resultSet = null;
				}
			}
		}
	}
	
	/**
	 * Completes each flagged message with its recipient list and date from the raw table, then
	 * turns every entry of data into alert details with the threshold and hands the batch to
	 * MailServerUtil. data is changed in place.
	 */
	public void processRecipientCount(JSONObject data, String rawSentTable, JSONObject thresoldJson) {
		ResultSet resultSet =null;
		try{
			logger.log(Level.INFO, "EmailTrafficAlerter::processRecipientCount started");
			String type = thresoldJson.getString("FILTER");
			Iterator jsonIterator = data.keys();
			String messageIds = "";
             SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	         simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			while(jsonIterator.hasNext()){
				String key =(String)jsonIterator.next();
				// message ids come from mail logs, so quotes inside them are escaped for the literal
				String quotedKey = key.replace("'", "''");
				// Builds the IN list, e.g. IDs a1 and o'b become 'a1', 'o''b'.
				if(messageIds.equalsIgnoreCase(""))
					messageIds = "'"+quotedKey+"'";
				else
					messageIds = messageIds + ", " +"'"+ quotedKey+"'";
			}
			logger.log(Level.FINE, "EmailTrafficAlerter::ProcessRecipientCount - messageIds "+messageIds);
			// With no flagged messages the query is skipped and no alert is queued.
			if(!messageIds.equalsIgnoreCase("")){
				String recipientAddressQuery = "SELECT MESSAGE_ID,RECIPIENT_ADDRESS,DATE FROM "+rawSentTable+" WHERE MESSAGE_ID IN ("+messageIds+")";
				// The recipient list is narrowed to the threshold's own filter; INTEXT adds no
				// condition.
				if(type.equalsIgnoreCase("INTERNAL"))
					recipientAddressQuery =  recipientAddressQuery + " AND INTERNAL=1";
				if(type.equalsIgnoreCase("EXTERNAL"))
					recipientAddressQuery =  recipientAddressQuery + " AND INTERNAL=0";
				String excludeProperty = CommonUtil.getCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE");
				// Here the EVENT_ID filter is added only when the property is unset or equals
				// false, ignoring case.
				if(excludeProperty==null || (excludeProperty!=null && excludeProperty.equalsIgnoreCase("false")))
					recipientAddressQuery =  recipientAddressQuery + " AND (EVENT_ID=1019 OR EVENT_ID=1027)";
				logger.log(Level.FINE,"EmailTrafficAlerter::recipient Count alert- Recipient Address Query "+recipientAddressQuery);
				resultSet = stmt.executeQuery(recipientAddressQuery);
				if(resultSet!=null){
					while(resultSet.next()){
						String messageId = resultSet.getString("MESSAGE_ID");
						String recipientAddress = resultSet.getString("RECIPIENT_ADDRESS");
						// The first row read for a message sets its first recipient and its DATE;
						// later rows only append a comma and their recipient, e.g. a then b gives
						// a,b.
						JSONObject json = data.getJSONObject(messageId);
						if(json.has("RECIPIENT_ADDRESS")){
							String rcptAddress = json.getString("RECIPIENT_ADDRESS");
							rcptAddress = rcptAddress + ","+recipientAddress;
							json.put("RECIPIENT_ADDRESS", rcptAddress);
						}
						else{
							json.put("RECIPIENT_ADDRESS", recipientAddress);
							String date = resultSet.getObject("DATE").toString();
	                        // The DATE text is parsed as yyyy-MM-dd HH:mm:ss in GMT;
	                        // DateFormat.parse reads from the start of the text, so trailing
	                        // characters such as a fraction of a second are ignored.
	                        Date dateTime = simpleDateFormat.parse(date);
							json.put("DATE", dateTime);
						}
						data.put(messageId, json);
					}
				}
			}
			ArrayList mailInQ = new ArrayList();
			Iterator keys = data.keys();
			while(keys.hasNext()){
				String messageId = (String) keys.next();
				JSONObject json = data.getJSONObject(messageId);
				// Every entry becomes one alert item, including one whose message matched no
				// recipient row.
				mailInQ.add(TaskAlertUtil.getAlertDetails(thresoldJson, json));
			}
			if(!mailInQ.isEmpty()){
				MailServerUtil.getInstance().update(mailInQ);
			}
	    logger.log(Level.INFO, "EmailTrafficAlerter::processRecipientCount Ended");
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(resultSet!=null){
				try{
					resultSet.close();
				}catch(Exception ex){
					resultSet = null;
				}
			}
		}
	}
		
	/**
	 * Reads NDR rows in the ID range where either the recipient or the sender is a selected
	 * mailbox, adds the code's description and possible causes, both translated through the
	 * resource bundle, and hands one alert per row to MailServerUtil.
	 */
	public void processUnDeliveredEmails() {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ResultSet resultSet = null;
		JSONArray jsonArray = new JSONArray();
		try{
			logger.log(Level.INFO, "EmailTrafficAlerter::processUnDeliveredEmails Started");
			JSONObject unDeleveredEmailsThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"UNDELIVERED_EMAILS","INTEXT");
			boolean isEnabled = unDeleveredEmailsThresold.getBoolean("IS_ENABLED");
			if(isEnabled){
				// Index 0 is the exclusive lower bound and index 1 the inclusive upper bound, the
				// reverse of the order used by the per-table maps.
				long start = ndrTrafRangeList.get(0);
				long end = ndrTrafRangeList.get(1);
				ArrayList mailInQ = new ArrayList();
				String rangeCondition = " "+ndrTrafTableName+".NDR_TRAF_ID >? AND "+ndrTrafTableName+".NDR_TRAF_ID <=?";
				String selectQuery = "SELECT "+ndrTrafTableName+".MESSAGE_ID,"+ndrTrafTableName+".RECIPIENT_ADDRESS,"+ndrTrafTableName+".SENDER_ADDRESS,"+ndrTrafTableName+".MESSAGE_SUBJECT,NDRCODES.DESCRIPTION,"+ndrTrafTableName+".DATE,"+ndrTrafTableName+".NDR_CODE FROM "+ndrTrafTableName+" INNER JOIN NDRCODES ON "+ndrTrafTableName+".NDR_CODE=NDRCODES.NDR_CODE_ID WHERE";
				String selectedUsersCondition = " (RECIPIENT_ADDRESS IN ("+"SELECT MAILBOX_EMAIL FROM "+selectedInputEmailsTable + " ) OR SENDER_ADDRESS IN (" + "SELECT MAILBOX_EMAIL FROM "+selectedInputEmailsTable+")) AND";
				String finalQuery = selectQuery + selectedUsersCondition + rangeCondition;
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				String ndrCodePossCausesQuery = new String("SELECT POSSIBLE_CAUSE FROM NDRPOSSIBLECAUSES WHERE NDR_CODE_ID=?");
				logger.log(Level.FINE, "EmailTrafficAlerter::ProcessUnDeliveredEmails finalyQuery "+finalQuery);
				preparedStatement = conn.prepareStatement(finalQuery);
				preparedStatement.setLong(1, start);
				preparedStatement.setLong(2, end);
				resultSet = preparedStatement.executeQuery();
				if(resultSet!=null){
					while(resultSet.next()){
						JSONObject json = new JSONObject();
						String recipientAddress = resultSet.getString("RECIPIENT_ADDRESS");
						String senderAddress = resultSet.getString("SENDER_ADDRESS");
						String messageSubject = resultSet.getString("MESSAGE_SUBJECT");
						String description = resultSet.getString("DESCRIPTION");
						String date = resultSet.getObject("DATE").toString();
                        Date dateTime = simpleDateFormat.parse(date);
						String ndrCodeId = resultSet.getString("NDR_CODE");
						json.put("RECIPIENT_ADDRESS",recipientAddress);
						json.put("SENDER_ADDRESS", senderAddress);
						json.put("MAIL_SUBJECT",messageSubject);
						// The stored description is used as a resource bundle key; a key missing
						// from the bundle throws MissingResourceException, which ends the method
						// in the outer catch before any alert is queued.
						json.put("DESCRIPTION", rb.getString(description));
						json.put("DATE",dateTime);
						json.put("NDR_CODE",ndrCodeId);
						jsonArray.put(json);
					}
				}
				// The NDR rows are fully read and closed before the per-row cause queries reuse
				// the preparedStatement field.
				resultSet.close();
				preparedStatement.close();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject json = jsonArray.getJSONObject(i);
					String ndrCodeId = json.getString("NDR_CODE");
					String possCauses = "";
					// One possible-cause query runs per NDR row, so n rows cost n further queries.
					preparedStatement = conn.prepareStatement(ndrCodePossCausesQuery);
					preparedStatement.setString(1, ndrCodeId);
					logger.log(Level.FINE, "EmailTrafficAlerter::unDeliveredMails possible Causes Query "+ndrCodePossCausesQuery+"'"+ndrCodeId+"'");
					resultSet = preparedStatement.executeQuery();
					if(resultSet!=null)
					{
						while(resultSet.next()){
							String possibleCause = resultSet.getString("POSSIBLE_CAUSE");
							// Causes are translated and joined with ' , ', e.g. two causes X and Y
							// give 'X , Y'; a code with no causes gets an empty string.
							if(possCauses.equalsIgnoreCase("")){
								possCauses = rb.getString(possibleCause);
							}
							else{
								possCauses = possCauses + " , " + rb.getString(possibleCause);
							}
						}
					}
					json.put("POSSIBLE_CAUSES", possCauses);
					resultSet.close();
					preparedStatement.close();
					mailInQ.add(TaskAlertUtil.getAlertDetails(unDeleveredEmailsThresold, json));
				}
				if(!mailInQ.isEmpty()){
					MailServerUtil.getInstance().update(mailInQ);
				}
			}
			else{
				logger.log(Level.INFO, "EmailTrafficAlerter:: processUnDeliveredEmails is not enabled so skipping it");
			}
			logger.log(Level.INFO, "EmailTrafficAlerter::processUnDeliveredEmails Ended");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			if(resultSet!=null){
				try{
					resultSet.close();
				}
				catch(Exception e){
					resultSet = null;
				}
			}
		}
	}
	
	/**
	 * Checks sent messages whose size is at or above each enabled SENT_MAIL_SIZE threshold, with
	 * one query per enabled filter, and passes each result to resultSetHandlerForMailSizeAlerts.
	 */
	public void checkSentMailSizeAlert(String rawSentTable, ArrayList rangeList) {
		ResultSet resultSet = null;
		try
		{
				logger.log(Level.INFO, "EmailTrafficAlerter::::checkSentMailSizeAlert started");
				// These starting values are overwritten from MAIL_SIZE and SIZE_IN before each
				// query that uses them.
				long thresoldInbytes = 1000, intThresoldInBytes = 1000,extThresoldInBytes = 1000 ;
				JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_MAIL_SIZE","INTERNAL");
				JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_MAIL_SIZE","EXTERNAL");
				JSONObject intextThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_MAIL_SIZE","INTEXT");
				boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
				boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
				boolean isIntExtCheckNeeded = intextThresold.getBoolean("IS_ENABLED");
				String intCondition = null, extCondition =null;
				if(!isInternalCheckNeeded && !isExternalCheckNeeded && !isIntExtCheckNeeded)
					logger.log(Level.INFO, "EmailTrafficAlerter::SentMailSize Alert is not Enabled. So skipping the sent Alert processing");
				else
				{
					intCondition = " AND INTERNAL=1";
					extCondition = " AND INTERNAL=0";
				
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				   	String selectedUsersQuery ="SENDER_ADDRESS IN (SELECT MAILBOX_EMAIL FROM "+selectedInputEmailsTable+") ";
				   	String rangeCondition = " AND TYPE=1 AND (RAW_SENT_TRAF_ID > ? AND RAW_SENT_TRAF_ID <= ? AND (EVENT_ID=1019 OR EVENT_ID=1027))";
				   	String selectQuery = "SELECT MESSAGE_ID,SENDER_ADDRESS,DATE,MESSAGE_SIZE,RECIPIENT_ADDRESS FROM "+rawSentTable+" WHERE ";
				   	if(isIntExtCheckNeeded)
				   	{
				   		String mailSize = intextThresold.getString("MAIL_SIZE");
				   		String sizeIn = intextThresold.getString("SIZE_IN");
				   		// TaskAlertUtil.ConvertToBytes turns the configured size and unit into the
				   		// byte count that is compared with MESSAGE_SIZE.
				   		thresoldInbytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
				   		// Placeholders in text order: size threshold, then the exclusive lower ID
				   		// from index 1, then the inclusive upper ID from index 0. The >= makes a
				   		// message exactly at the threshold raise an alert. Only this combined
				   		// query sorts by DATE.
				   		String finalQuery = selectQuery+selectedUsersQuery + " AND MESSAGE_SIZE >= ?"+rangeCondition + " ORDER BY DATE";
				   		logger.log(Level.FINE, "EmailTrafficAlerter::Constructed Query For MailSize -For SentMail "+finalQuery);
				   		preparedStatement=conn.prepareStatement(finalQuery);
						preparedStatement.setLong(1,thresoldInbytes);
						preparedStatement.setLong(2, (Long)rangeList.get(1));
						preparedStatement.setLong(3, (Long)rangeList.get(0));
						resultSet = preparedStatement.executeQuery();
						resultSetHandlerForMailSizeAlerts(resultSet,simpleDateFormat,intextThresold);
						resultSet.close();
						preparedStatement.close();
				   	}
				   	if(isInternalCheckNeeded)
				   	{
				   		String mailSize = internalThresold.getString("MAIL_SIZE");
				   		String sizeIn = internalThresold.getString("SIZE_IN");
				   		intThresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
				   		// The internal and external variants add INTERNAL=1 or INTERNAL=0 before
				   		// the range, so a message can be alerted once by the combined check and
				   		// again by its filter's check.
				   		String finalQuery = selectQuery+selectedUsersQuery+ " AND MESSAGE_SIZE >= ?"+intCondition+rangeCondition;
				   		logger.log(Level.FINE, "EmailTrafficAlerter::Constructed Query For MailSize -For Internal SentMail "+finalQuery);
				   		preparedStatement = conn.prepareStatement(finalQuery);
						preparedStatement.setLong(1,intThresoldInBytes);
						preparedStatement.setLong(2, (Long)rangeList.get(1));
						preparedStatement.setLong(3, (Long)rangeList.get(0));
						resultSet = preparedStatement.executeQuery();
						resultSetHandlerForMailSizeAlerts(resultSet,simpleDateFormat,internalThresold);
						resultSet.close();
						preparedStatement.close();
				   	}
				   	if(isExternalCheckNeeded)
				   	{
				   		String mailSize = externalThresold.getString("MAIL_SIZE");
				   		String sizeIn = externalThresold.getString("SIZE_IN");
				   		extThresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
				   		String finalQuery = selectQuery+selectedUsersQuery + " AND MESSAGE_SIZE >= ?"+extCondition+ rangeCondition;
				   		logger.log(Level.FINE, "EmailTrafficAlerter::Constructed Query For MailSize -For External SentMail "+finalQuery);
				   		preparedStatement = conn.prepareStatement(finalQuery);
						preparedStatement.setLong(1,extThresoldInBytes);
						preparedStatement.setLong(2, (Long)rangeList.get(1));
						preparedStatement.setLong(3, (Long)rangeList.get(0));
						resultSet = preparedStatement.executeQuery();
				   		resultSetHandlerForMailSizeAlerts(resultSet,simpleDateFormat,externalThresold);
						resultSet.close();
						preparedStatement.close();
				   	}
				     logger.log(Level.INFO, "EmailTrafficAlerter::::checkSentMailSizeAlert ended");
				}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			if(resultSet!=null)
			{
				try{
					resultSet.close();
				}catch(Exception ex){
					resultSet=null;
				}
			}
		}
	}

	/**
	 * Turns one row per recipient into one alert per message: the first row of a message supplies
	 * sender, size and date, and later rows append their recipients, e.g. rows (m1,a), (m1,b),
	 * (m2,c) give m1 with 'a ,b' and m2 with 'c'. Alerts keep the order in which messages first
	 * appear; the result set is closed by the caller.
	 */
	public void resultSetHandlerForMailSizeAlerts(ResultSet resultSet,SimpleDateFormat simpleDateFormat, JSONObject thresoldJson)
	{
		try
		{
			logger.log(Level.INFO, "EmailTrafficAlerter::resultSetHandlerForMailSizeAlerts started");
			ArrayList<String> messageIdList = new ArrayList<String>();
			ArrayList<String> senderAddress = new ArrayList<String>();
			ArrayList<Long> messageSize = new ArrayList<Long>();
			ArrayList<String> dateList = new ArrayList<String>();
			JSONObject recipientAddress = new JSONObject();
			ArrayList mailInQ = new ArrayList();
			MailHandler.getMailSettings();
			if(resultSet!=null)
			{
				while(resultSet.next())
				{
					String messageId = resultSet.getString("MESSAGE_ID");
					// messageIdList and the three lists beside it stay parallel by index, while
					// recipients are held in a JSON object keyed by message ID.
					if(messageIdList.contains(messageId))
					{
						String rcptAddress = resultSet.getString("RECIPIENT_ADDRESS");
						String rcptAddressList = recipientAddress.getString(messageId);
						rcptAddressList = rcptAddressList + " ," +rcptAddress;
						recipientAddress.put(messageId, rcptAddressList);
					}
					else
					{
						messageIdList.add(messageId);
						senderAddress.add(resultSet.getString("SENDER_ADDRESS"));
						messageSize.add(resultSet.getLong("MESSAGE_SIZE"));
						dateList.add(resultSet.getObject("DATE").toString());
						recipientAddress.put(messageId, resultSet.getString("RECIPIENT_ADDRESS"));
					}
				}
				for(int i=0;i<messageIdList.size();i++)
				{
					String messageId= messageIdList.get(i);
					String dateTime = dateList.get(i);
					// Parsed as GMT with the caller's format; DATE text that does not fit throws
					// ParseException, which is caught below and drops the whole batch for this
					// result set.
					Date alertTime = simpleDateFormat.parse(dateTime);
					JSONObject alertData = new JSONObject();
					alertData.put("SENDER_ADDRESS", senderAddress.get(i));
					alertData.put("DATE",alertTime);
					alertData.put("MESSAGE_SIZE", messageSize.get(i));
					alertData.put("RECIPIENT_ADDRESS", recipientAddress.getString(messageId));
					mailInQ.add(TaskAlertUtil.getAlertDetails(thresoldJson, alertData));
				}
			}
			if(!mailInQ.isEmpty()){
				MailServerUtil.getInstance().update(mailInQ);
			}
			logger.log(Level.INFO, "EmailTrafficAlerter::resultSetHandlerForMailSizeAlerts ended");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * For each selected mailbox, reads its received bucket rows in DATE order into parallel lists
	 * and runs the count check for each enabled threshold, using the total, internal or external
	 * column with the same date list.
	 */
	public void analyzeRcvdMinuteTrafTable(String tableName,JSONObject internalThresold, JSONObject externalThresold, JSONObject intExtThresold)
	{
		ResultSet resultSet = null;
		try
		{
			boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
			boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
			boolean isIntExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
			ArrayList<String> managedUsers = TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
			for(int i=0;i<managedUsers.size();i++)
			{
				String sqlRcvdQuery = new String("SELECT RECIPIENT_ADDRESS,DATE,NO_OF_MSGS_RCVD,NO_OF_INT_MSGS_RCVD,NO_OF_EXT_MSGS_RCVD FROM "+tableName+" WHERE RECIPIENT_ADDRESS= ? order by DATE");
				preparedStatement = conn.prepareStatement(sqlRcvdQuery);
				preparedStatement.setString(1, managedUsers.get(i));
				resultSet = preparedStatement.executeQuery();
				ArrayList<Integer> noOfMsgsRcvdArray = new ArrayList<Integer>();
				ArrayList<String> dateArray = new ArrayList<String>();
				ArrayList<Integer> noOfInternalMsgsRcvdArray = new ArrayList<Integer>();
				ArrayList<Integer> noOfExternalMsgsRcvdArray = new ArrayList<Integer>();
				if(resultSet != null)
				{
					while(resultSet.next())
					{
						noOfMsgsRcvdArray.add(resultSet.getInt("NO_OF_MSGS_RCVD"));
						dateArray.add(resultSet.getObject("DATE").toString());
						noOfInternalMsgsRcvdArray.add(resultSet.getInt("NO_OF_INT_MSGS_RCVD"));
						noOfExternalMsgsRcvdArray.add(resultSet.getInt("NO_OF_EXT_MSGS_RCVD"));
					}
					if(isIntExtCheckNeeded)
						TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i), dateArray, noOfMsgsRcvdArray, intExtThresold);
					if(isInternalCheckNeeded)
						TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i), dateArray, noOfInternalMsgsRcvdArray, internalThresold);
					if(isExternalCheckNeeded)
						TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i),dateArray, noOfExternalMsgsRcvdArray, externalThresold);
				}
				resultSet.close();
				preparedStatement.close();
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch(Exception e)
				{
					resultSet = null;
				}
			}
		}
	}
	
	/**
	 * Same shape as the sent size check but for received rows: selection is on RECIPIENT_ADDRESS,
	 * there is no EVENT_ID filter, and all three queries sort by DATE.
	 */
	public void checkRcvdMailSizeAlert(String rawRcvdTable, ArrayList rangeList)
	{
		ResultSet resultSet = null;
		try
		{
			logger.log(Level.INFO, "EmailTrafficAlerter::checkRcvdMailSizeAlert started");
			// One variable serves all three branches; each branch sets it before binding.
			long thresoldInBytes = 10000;
			JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"RECIEVED_MAIL_SIZE","INTERNAL");
			JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"RECIEVED_MAIL_SIZE","EXTERNAL");
			JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"RECIEVED_MAIL_SIZE","INTEXT");
			
			boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
			boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
			boolean isIntExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
			String intCondition = null, extCondition =null;
			if(!isInternalCheckNeeded && !isExternalCheckNeeded && !isIntExtCheckNeeded)
				logger.log(Level.FINE, "EmailTrafficAlerter::RcvdMailSizeAlert is not enabled. Skipping it.");
			else
			{
				intCondition = " AND INTERNAL=1";
				extCondition = " AND INTERNAL=0";
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				// Received mail is matched to the selection through its recipient, not its sender.
				String selectedUsersQuery = " RECIPIENT_ADDRESS IN (SELECT MAILBOX_EMAIL FROM "+selectedInputEmailsTable+") ";
			   	String rangeCondition = " AND TYPE=1 AND (RAW_RCVD_TRAF_ID > ? AND RAW_RCVD_TRAF_ID <= ?) ";
			   	String selectQuery = "SELECT MESSAGE_ID, SENDER_ADDRESS, RECIPIENT_ADDRESS, MESSAGE_SIZE, DATE FROM "+rawRcvdTable+" WHERE ";
			   	if(isIntExtCheckNeeded)
			   	{
			   		String mailSize = intExtThresold.getString("MAIL_SIZE");
				   	String sizeIn = intExtThresold.getString("SIZE_IN");
				   	thresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
			   		String finalQuery = selectQuery+selectedUsersQuery+"AND MESSAGE_SIZE >= ?"+rangeCondition + " ORDER BY DATE";
			   		preparedStatement = conn.prepareStatement(finalQuery);
					preparedStatement.setLong(1, thresoldInBytes);
					preparedStatement.setLong(2, (Long)rangeList.get(1));
					preparedStatement.setLong(3, (Long)rangeList.get(0));
					logger.log(Level.FINE, "EmailTrafficAlerter::Constructed MailSize Query -RCVD mail "+finalQuery);
					resultSet = preparedStatement.executeQuery();
					resultSetHandlerForMailSizeAlerts(resultSet, simpleDateFormat, intExtThresold);
					resultSet.close();
					preparedStatement.close();
			   	}
			   	if(isInternalCheckNeeded)
			   	{
			   		String mailSize = internalThresold.getString("MAIL_SIZE");
			   		String sizeIn = internalThresold.getString("SIZE_IN");
			   		thresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
			   		String finalQuery = selectQuery+selectedUsersQuery+"AND MESSAGE_SIZE >= ?"+intCondition+rangeCondition + " ORDER BY DATE";
			   		preparedStatement = conn.prepareStatement(finalQuery);
					preparedStatement.setLong(1, thresoldInBytes);
					preparedStatement.setLong(2, (Long)rangeList.get(1));
					preparedStatement.setLong(3, (Long)rangeList.get(0));	
					logger.log(Level.FINE, "EmailTrafficAlerter::Constructed MailSize Query - RCVD Internal Mail "+finalQuery);
					resultSet = preparedStatement.executeQuery();
					resultSetHandlerForMailSizeAlerts(resultSet, simpleDateFormat, internalThresold);
					resultSet.close();
					preparedStatement.close();
			   	}
			   	if(isExternalCheckNeeded)
			   	{
			   		String mailSize = externalThresold.getString("MAIL_SIZE");
			   		String sizeIn = externalThresold.getString("SIZE_IN");
			   		thresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
			   		String finalQuery = selectQuery+selectedUsersQuery+ "AND MESSAGE_SIZE >= ?"+extCondition+rangeCondition + " ORDER BY DATE";
			   		preparedStatement=conn.prepareStatement(finalQuery);
					preparedStatement.setLong(1, thresoldInBytes);
					preparedStatement.setLong(2, (Long)rangeList.get(1));
					preparedStatement.setLong(3, (Long)rangeList.get(0));
					logger.log(Level.FINE, "EmailTrafficAlerter::Constructed MailSize Query - RCVD External Mail "+finalQuery);
					resultSet = preparedStatement.executeQuery();
					resultSetHandlerForMailSizeAlerts(resultSet, simpleDateFormat, externalThresold);
					resultSet.close();
					preparedStatement.close();
			   	}
				logger.log(Level.FINE, "EmailTrafficAlerter::checkRcvdMailSizeAlert ended");
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(resultSet != null)
			{
				try
				{
					resultSet.close();
				}
				catch(Exception e)
				{
					resultSet = null;
				}
			}
		}
	}
	
	/**
	 * Finds and drops tables left behind by this run, matching names that contain any of the four
	 * prefixes followed by this run's postfix without the clock part, so leftovers from any call
	 * with the same task instance, organisation and server are caught.
	 */
	public void cleanupUnDeletedTables(){
		ResultSet resultSet = null;
		try{
			logger.log(Level.INFO, "EmailTrafficAlerter:: cleanupDeletedTables Started ");
			String deleteTableQuery = "DROP TABLE %s";
			// For example, taskInstanceId 7, orgId 3 and serverId 12 give 7_312_, and the pattern
			// for the received table becomes %MinuteRcvdTraf7_312_%.
			String postfix = taskInstanceId+"_"+orgId+serverId+"_";
			String criteriaQuery ="";
			String[] tableNames = {"MinuteSentTraf"+postfix,"MinuteIntExtSentTraf"+postfix,"MinuteRcvdTraf"+postfix,"TaskAlertSelMbx"+postfix};
			// Builds one LIKE placeholder per name, joined with OR.
			for(int i=0;i<tableNames.length;i++){
				if(!criteriaQuery.equalsIgnoreCase(""))
					criteriaQuery = criteriaQuery + " OR TABLE_NAME LIKE ? ";
				else
					criteriaQuery = "TABLE_NAME LIKE ?";
			}
			// Relies on the database exposing INFORMATION_SCHEMA.TABLES with a TABLE_NAME column.
			String selectQuery = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE "+criteriaQuery;
			logger.log(Level.FINE, "EmailAlerter:: cleanupDeletedTables query to "+selectQuery);
			preparedStatement = conn.prepareStatement(selectQuery);
			for(int i=0;i<tableNames.length;i++){
				preparedStatement.setString(i+1, '%'+tableNames[i]+'%');
			}
			resultSet = preparedStatement.executeQuery();
			if(resultSet!=null){
				// Names are collected first and the select statement closed before any DROP runs,
				// since the drops reuse the preparedStatement field.
				ArrayList<String> tables = new ArrayList<String>();
				while(resultSet.next()){
					String unDeletedtableName = resultSet.getString("TABLE_NAME");
					tables.add(unDeletedtableName);
				}
				logger.log(Level.FINE, "EmailAlerter::unDeleted tables are "+tables);
				preparedStatement.close();
				for(int i=0;i<tables.size();i++){
					// Matched tables are dropped. Table names cannot be
					// bound as parameters, so each catalogue name is formatted into the statement.
					preparedStatement = conn.prepareStatement(String.format(deleteTableQuery, tables.get(i)));
					preparedStatement.executeUpdate();
					preparedStatement.close();
				}
			}
			else{
				logger.log(Level.INFO, "All the tables are deleted Properly");
			}
			logger.log(Level.INFO, "EmailTrafficAlerter:: cleanupDeletedTables Ended ");
		}catch(Exception ex){
			// A failure here is logged and swallowed, so process can still close the statement and
			// the connection.
			logger.log(Level.INFO, "Exception occured duing cleanupUndeletedTable Task "+ex.getMessage());
			ex.printStackTrace();
		}finally{

			if(resultSet!=null){
				try{
					resultSet.close();
				}catch(Exception ex){
					resultSet=null;
				}
			}
		}
	}
}
