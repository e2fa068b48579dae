/*
 * Works out the names of the per-day raw and unknown traffic tables from a message-tracking log
 * file name, and rolls over aggregate traffic tables once they grow past a configured row count. A
 * split renames the live table to a name with a millisecond timestamp and recreates the live table
 * from a DDL string that a subclass must place in the matching protected field. It then records
 * the old table's date range and highest id through MetaTableHandler and adds a fresh
 * ERP_MetaTable lookup row for the base name. The remaining methods read or update ERP_MetaTable
 * and ArchivedTrafLogTables through the persistence layer and log and swallow their own errors.
 * spiltTable opens its own connection and calls splitTrafTable; both are synchronized on the
 * instance.
 */
package com.calvodex.erp.server.log;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.archive.RestoreUtil;
import com.calvodex.erp.server.datalisteners.DLLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.DLMailReceivedOnListener;
import com.calvodex.erp.server.datalisteners.MailBoxLastMailSentOnListener;
import com.calvodex.erp.server.datalisteners.MbxLastMailReceivedOnListener;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.taskalert.TrafficAlerter;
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
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class BaseLogAggregator {

  /**
   * Read once, when the class loads, from the TABLE_SPLIT_UP_LIMIT symbol parameter; if the value
   * is not a parsable number, parseLong throws and class initialization fails.
   */
  protected static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));

  /**
   * createTables sets these as a MsgLogParser prefix plus the date taken from the log name, so
   * they reflect only the most recent call on this instance.
   */
  protected String rawRcvdTrafTableName;
  protected String rawSentTrafTableName;
  protected String rawSentExtraTrafTableName;
  protected String unknownRcvdTrafTableName;
  protected String unknownSentTrafTableName;

  protected String rawRcvdTrafTableDef;
  protected String rawSentTrafTableDef;
  protected String rawSentExtraTrafTableDef;
  protected String unknownRcvdTrafTableDef;
  protected String unknownSentTrafTableDef;

  /**
   * DDL that the split methods run right after renaming the live table. Each must create a table
   * under the same base name that is being split, or the follow-up meta and primary-key steps act
   * on a missing table.
   */
  protected String mailboxRcvdTrafTableDef;
  protected String mailboxSentTrafTableDef;
  protected String ndrTrafTableDef;
  protected String serverRcvdTrafDef;
  protected String serverSentTrafDef;
  protected String distGroupTrafDef;
  protected String serverToServerTrafDef;
  protected String customRecpTrafDef;
  protected String mailboxDailyDef;
  protected String mailboxtomailboxdelayDef;
  protected String distributionGroupSentTraf;
  protected String distributionGroupRcvdTraf;

  protected ArrayList<Long> orgList = null;
  protected static Logger logger = Logger.getLogger("GatheringLogger");

  /**
   * This method can be used to calculate the traffic table totals
   * @param dlMailReceivedOnListener Global listener to update the LastMailReceivedOn field.
   * @param dlLastMailSentOnListener Global listener to update the LastMailSentOn field.
   * @throws Exception
   */
  public abstract void calculateTotals (Long fromId, Long toId, ArrayList<String> rawRcvdCalTables,
      ArrayList<String> rawSentCalTables, ArrayList<String> unknownCalTables, DLMailReceivedOnListener dlMailReceivedOnListener,
      MailBoxLastMailSentOnListener mailboxLastMailSentOnListener, MbxLastMailReceivedOnListener mbxLastMailReceivedOnListener,
      DLLastMailSentOnListener dlLastMailSentOnListener, TrafficAlerter trafficAlerter) throws Exception;

  /**
   * Derives the raw and unknown traffic table names from the date in the log file name.
   * @param logFileName log file name
   * @return dateString
   * @throws Exception
   */
  public String createTables(Long orgId, Long serverId, String logFileName, long rawRcvdCount, long rawSentCount,
      long rawSentExtraCount, long unknownRcvdCount, long unknownSentCount) throws Exception {
    // Stays empty when no pattern matches, so every table name then becomes the bare prefix.
    String dateString = "";

    // Case-insensitive MSGTRK, then 8 or 10 digits, a dash and a sequence from 1 to 9999, then the
    // extension. substring(6, 14) keeps the first eight digits, e.g. MSGTRK1234567890-1.log gives
    // 12345678.
    Pattern p1 = Pattern.compile("(?i)MSGTRK[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRK[0-9]{10}-[1-9][0-9]{0,3}.log");
    if (p1.matcher(logFileName).matches()) {
      dateString = logFileName.substring(6, 14);
    }
    // The MD and MS variants have an eight-character prefix, so the digits start at index 8, e.g.
    // MSGTRKMS12345678-3.log gives 12345678. These names cannot match the first pattern, because
    // letters follow MSGTRK.
    p1 = Pattern.compile("(?i)MSGTRKMD[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMD[0-9]{10}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMS[0-9]{8}-[1-9][0-9]{0,3}.log|(?i)MSGTRKMS[0-9]{10}-[1-9][0-9]{0,3}.log");
    if (p1.matcher(logFileName).matches()) {
      dateString = logFileName.substring(8, 16);
    }

    // A bare eight-digit name such as 12345678.log yields its first eight characters. It cannot
    // match the earlier patterns, which both need the MSGTRK prefix.
    p1 = Pattern.compile("(?i)[0-9]{8}.log");
    if (p1.matcher(logFileName).matches()) {
      dateString = logFileName.substring(0, 8);
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Each name is the prefix held by MsgLogParser followed by the extracted date.
    this.rawRcvdTrafTableName = new String(MsgLogParser.rawRcvdTrafPrefix + dateString);
    this.rawSentTrafTableName = new String(MsgLogParser.rawSentTrafPrefix + dateString);
    this.rawSentExtraTrafTableName = new String(MsgLogParser.rawSentExtraTrafPrefix + dateString);
    this.unknownRcvdTrafTableName = new String(MsgLogParser.unknownRcvdTrafPrefix + dateString);
    this.unknownSentTrafTableName = new String(MsgLogParser.unknownSentTrafPrefix + dateString);

    logger.log(Level.CONFIG, Thread.currentThread() + " RawRcvdTableName : " + this.rawRcvdTrafTableName);
    logger.log(Level.CONFIG, Thread.currentThread() + " RawSentTableName : " + this.rawSentTrafTableName);
    logger.log(Level.CONFIG, Thread.currentThread() + " RawSentExtraTableName : " + this.rawSentExtraTrafTableName);
    logger.log(Level.CONFIG, Thread.currentThread() + " UnknownRcvdTableName : " + this.unknownRcvdTrafTableName);
    logger.log(Level.CONFIG, Thread.currentThread() + " UnknownSentTableName : " + this.unknownSentTrafTableName);

    // The same date string is handed back so the caller can work with the day the tables belong
    // to.
    return dateString;
  }

  /**
   * This method would split the MailboxRcvdTraf table into 2 pieces and rename the old split-up table
   * @param connection
   * @throws Exception
   */
  public void splitMailboxRcvdTrafTable (Connection connection) throws Exception {
    logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxRcvdTrafTable method started");

    Statement statement = null;
    ResultSet rs = null;

    try {
      // The archive name gets a 17-digit suffix down to milliseconds, e.g. MailboxRcvdTraf_ plus
      // yyyyMMddHHmmssSSS, so two splits of one table in the same millisecond would produce the
      // same name.
      long time = System.currentTimeMillis();
      String format = new String("yyyyMMddHHmmssSSS");
      SimpleDateFormat df = new SimpleDateFormat(format);
      String splitTableName = new String("MailboxRcvdTraf_" + df.format(new Timestamp(time)));

      statement = connection.createStatement();

      // On an empty table min and max are SQL NULL, so getString returns null and those nulls are
      // what get recorded as the range.
      rs = statement.executeQuery("select min(date),max(date) from MailboxRcvdTraf");
      String startTime= "";
      String endTime = "";
      if (rs.next()) {
        startTime = rs.getString(1);
        endTime = rs.getString(2);
      }

      // Reusing the statement closes the previous result set. getLong turns a SQL NULL into 0, so
      // maxID stays null only if no row comes back at all.
      rs = statement.executeQuery("select max(MAILBOX_RCVD_TRAF_ID) from MailboxRcvdTraf");
      Long maxID = null;
      if(rs.next()) {
        maxID = rs.getLong(1);
      }

      QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
      // The rename has to come before the CREATE, because the new table takes the same name.
      queryGenerator.alterTable("MailboxRcvdTraf", splitTableName);

      statement.executeUpdate(mailboxRcvdTrafTableDef);

      // The order is base name, start, end, archive name, highest id and a final 0. The mailbox
      // variants pass 0 in the last slot, while NdrTraf and splitTrafTable pass maxID there.
      Object[] values = {"MailboxRcvdTraf", startTime, endTime, splitTableName, maxID, 0 };
      MetaTableHandler.updateMetaTable(values);

      // A new lookup row maps the base name to itself so the recreated live table is listed
      // alongside the archived one.
      statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('MailboxRcvdTraf','MailboxRcvdTraf')");
      // Runs on the freshly created table, using its id column.
      queryGenerator.dropAndAddPrimaryColumn("MailboxRcvdTraf", "MAILBOX_RCVD_TRAF_ID");

    } catch (Exception e) {
      // The error is logged and rethrown with no rollback here. Whatever steps already ran, such
      // as the rename, stay done unless the caller's connection handling undoes them.
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxRcvdTrafTable Error: " + e.toString());
      throw e;
    } finally {
      // Only the result set and statement are closed; the connection belongs to the caller.
      DBUtil.safeClose(rs, statement);
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxRcvdTrafTable method ended");
    }
  }

  /**
   * This method would split the MailboxSentTraf table into 2 pieces and rename the old split-up table
   * @param connection
   * @throws Exception
   */
  public void splitMailboxSentTrafTable (Connection connection) throws Exception {
    // Same sequence as splitMailboxRcvdTrafTable, applied to MailboxSentTraf and its
    // MAILBOX_SENT_TRAF_ID column.
    logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxSentTrafTable method started");

    Statement statement = null;
    ResultSet rs = null;

    try {
      long time = System.currentTimeMillis();
      String format = new String("yyyyMMddHHmmssSSS");
      SimpleDateFormat df = new SimpleDateFormat(format);
      String splitTableName = new String("MailboxSentTraf_" + df.format(new Timestamp(time)));

      statement = connection.createStatement();

      rs = statement.executeQuery("select min(date),max(date) from MailboxSentTraf");
      String startTime= "";
      String endTime = "";
      if (rs.next()) {
        startTime = rs.getString(1);
        endTime = rs.getString(2);
      }

      rs = statement.executeQuery("select max(MAILBOX_SENT_TRAF_ID) from MailboxSentTraf");
      Long maxID = null;
      if(rs.next()) {
        maxID = rs.getLong(1);
      }

      QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
      queryGenerator.alterTable("MailboxSentTraf", splitTableName);

      // Create the new, empty table from its table definition
      statement.executeUpdate(mailboxSentTrafTableDef);

      Object[] values = {"MailboxSentTraf", startTime, endTime, splitTableName, maxID, 0 };
      MetaTableHandler.updateMetaTable(values);

      statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('MailboxSentTraf','MailboxSentTraf')");
      queryGenerator.dropAndAddPrimaryColumn("MailboxSentTraf", "MAILBOX_SENT_TRAF_ID");

    } catch (Exception e) {
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxSentTrafTable Error: " + e.toString());
      throw e;
    } finally {
      DBUtil.safeClose(rs, statement);
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitMailboxSentTrafTable method ended");
    }
  }

  /**
   * This method would split the NdrTraf table into 2 pieces and rename the old split-up table
   * @param connection
   * @throws Exception
   */
  public void splitNdrTrafTable (Connection connection) throws Exception {
    // Same sequence as the mailbox splits, applied to NdrTraf and NDR_TRAF_ID. The meta row gets
    // maxID in both of its last two slots.
    logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitNdrTrafTable method started");

    Statement statement = null;
    ResultSet rs = null;

    try {
      long time = System.currentTimeMillis();
      String format = new String("yyyyMMddHHmmssSSS");
      SimpleDateFormat df = new SimpleDateFormat(format);
      String splitTableName = new String("NdrTraf_" + df.format(new Timestamp(time)));

      statement = connection.createStatement();

      rs = statement.executeQuery("select min(date),max(date) from NdrTraf");
      String startTime= "";
      String endTime = "";
      if (rs.next()) {
        startTime = rs.getString(1);
        endTime = rs.getString(2);
      }

      rs = statement.executeQuery("select max(NDR_TRAF_ID) from NdrTraf");
      Long maxID = null;
      if(rs.next()) {
        maxID = rs.getLong(1);
      }

      QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
      queryGenerator.alterTable("NdrTraf", splitTableName);

      // Create the new, empty table from its table definition
      statement.executeUpdate(ndrTrafTableDef);

      Object[] values = {"NdrTraf", startTime, endTime, splitTableName, maxID, maxID };
      MetaTableHandler.updateMetaTable(values);

      statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('NdrTraf','NdrTraf')");
      queryGenerator.dropAndAddPrimaryColumn("NdrTraf", "NDR_TRAF_ID");

    } catch (Exception e) {
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitNdrTrafTable Error: " + e.toString());
      throw e;
    } finally {
      DBUtil.safeClose(rs, statement);
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitNdrTrafTable method ended");
    }
  }

  /**
   * Joins the values into a comma-separated list of single-quoted items, e.g. [a, b] gives
   * 'a','b'. An empty list returns null, because the loop never assigns anything.
   */
  protected String getToString (ArrayList<String> arrayListObject) {
    String arrayListString = null;
    for (int i = 0; i < arrayListObject.size(); i++) {
      if (i == 0) {
        arrayListString = "'" + arrayListObject.get(i) + "'";
      } else {
        arrayListString += ",'" + arrayListObject.get(i) +"'";
      }
    }
    return arrayListString;
  }

  /**
   * A generic form of the split methods. tableName and countColumn go straight into SQL text, and
   * countColumn serves both as the column for the highest id and as the key column that is
   * re-added.
   */
  public synchronized void splitTrafTable (Connection connection, String tableName, String countColumn) throws Exception {
    logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitTrafTable method started for->" + tableName);

    Statement statement = null;  
    ResultSet rs = null;

    try {
      long time = System.currentTimeMillis();
      String format = new String("yyyyMMddHHmmssSSS");
      SimpleDateFormat df = new SimpleDateFormat(format);
      String splitTableName = new String(tableName + "_" + df.format(new Timestamp(time)));

      statement = connection.createStatement();

      // A split of an empty table records null start and end times, as in the dedicated split
      // methods.
      rs = statement.executeQuery("select min(date),max(date) from "+tableName);
      String startTime= "";
      String endTime = "";
      if (rs.next()) {
        startTime = rs.getString(1);
        endTime = rs.getString(2);  
      }

      rs = statement.executeQuery("select max("+countColumn+") from "+tableName);
      Long maxID = null;
      if(rs.next()) {  
        maxID = rs.getLong(1);
      }

      QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
      queryGenerator.alterTable(tableName, splitTableName);

      // Create the new, empty table from the matching table definition
      if(tableName.equalsIgnoreCase("ServerRcvdTraf")){
        statement.executeUpdate(serverRcvdTrafDef);
      }
      else if(tableName.equalsIgnoreCase("ServerSentTraf")){
        statement.executeUpdate(serverSentTrafDef);
      }
      else if(tableName.equalsIgnoreCase("DistGroupTraf")){
        statement.executeUpdate(distGroupTrafDef);
      }
      else if(tableName.equalsIgnoreCase("ServerToServerTraf")){
        statement.executeUpdate(serverToServerTrafDef);
      }
      else if(tableName.equalsIgnoreCase("CustomRecpTraf")){
        statement.executeUpdate(customRecpTrafDef);
      }
      else if(tableName.equalsIgnoreCase("MailboxDaily")){
        statement.executeUpdate(mailboxDailyDef);
      }
      else if(tableName.equalsIgnoreCase("MailboxtoMailboxDelay")){
      statement.executeUpdate(mailboxtomailboxdelayDef);
      }
      else if(tableName.equalsIgnoreCase("DistGroupSentTraf")){
      statement.executeUpdate(distributionGroupSentTraf);
      }
      else if(tableName.equalsIgnoreCase("DistGroupRcvdTraf")){
      statement.executeUpdate(distributionGroupRcvdTraf);
      }
      Object[] values = {tableName, startTime, endTime, splitTableName, maxID, maxID };
      MetaTableHandler.updateMetaTable(values);

      // The base name is written as both lookup and table name for the new live table.
      statement.executeUpdate("insert into ERP_MetaTable(LOOKUP_TABLE_NAME,TABLE_NAME) values('" + tableName + "','" + tableName + "')");
      // MailboxDaily is the only table whose key column is not dropped and re-added.
      if(!(tableName.equalsIgnoreCase("MailboxDaily")))
      {
        queryGenerator.dropAndAddPrimaryColumn(tableName, countColumn);
      }
    } catch (Exception e) {
      // Rethrown after logging, so spiltTable's catch sees the failure.
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitTrafTable Error: " + e.toString());
      throw e;
    } finally {
      DBUtil.safeClose(rs, statement);
      logger.log(Level.INFO, Thread.currentThread() + " MsgLogAggregater.splitTrafTable method ended");
    }
  }

  /**
   * Returns true only if some ERP_MetaTable row with this lookup name has DELETED set to true. Any
   * exception is printed and the result is false.
   */
  public boolean checkMetatableEntry(String tableName){
    logger.log(Level.INFO, "MsgLogAggregator::checkMetatableEntry() - tableName : "+tableName);

    boolean retVal=false;

    try {
      Criteria criteria = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.EQUAL);
      criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), true, QueryConstants.EQUAL));
      DataObject dataObj = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
      if(!dataObj.isEmpty()){
        retVal=true;
      }

    } catch(Exception e) {
      e.printStackTrace();
    }

    logger.log(Level.INFO, "MsgLogAggregator::checkMetatableEntry() - retVal : "+retVal);

    return retVal;
  }

  public void updateMetatableEntry(String baseTableName, String tableName){
    logger.log(Level.INFO, "MsgLogAggregator::updateMetatableEntry() - tableName : "+tableName);

    try {
      // Matches on lookup name alone, so rows are cleared whether or not they were marked deleted.
      Criteria criteria = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
      if(!dataObj.isEmpty()){
        Iterator ite = dataObj.getRows("ERP_MetaTable", criteria);

        // Each matching row gets DELETED set to false, and the whole DataObject is persisted once
        // per row.
        while(ite.hasNext()){
          Row r = (Row)ite.next();
          r.set("DELETED", false);
          dataObj.updateRow(r);
          CommonUtil.getPersistence().update(dataObj);
        }
        // Runs only when a meta row was found. It registers the table as ArchivedNew with a null
        // date, passing baseTableName through unchanged.
        updateArchivedTrafLogTables(baseTableName, tableName, "ArchivedNew", null);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    logger.log(Level.INFO, "MsgLogAggregator::updateMetatableEntry() - Ends");
  }

  /**
   * Owns its connection, obtained from RelationalAPI and closed in the finally block, including on
   * the early return. It splits only when the row count reaches TABLE_MAX_ROWS_LIMIT. For example,
   * with a limit of 1000000, a count of 1000000 is eligible and 999999 is not.
   */
  public synchronized void spiltTable(String tableName, String countColumn, String conditionColm){
    Connection conn=null;
    ResultSet rs=null;
    Statement stm=null;

    try{
      conn= RelationalAPI.getInstance().getConnection();
      stm=conn.createStatement();
      String query = "select count("+countColumn+") from "+tableName;
      rs=stm.executeQuery(query);
      if(rs.next())
      {
        // The comparison is >=, so reaching the limit exactly is enough to trigger a split.
        if(Long.valueOf(rs.getLong(1)) >= TABLE_MAX_ROWS_LIMIT)
        {
          logger.log(Level.INFO, tableName+" has : "+Long.valueOf(rs.getLong(1))+" rows");
          // When a date column is given, the split is put off while its newest value equals the
          // current GMT date, so a table still receiving today's rows is not cut in the middle of
          // that day.
          if(conditionColm!=null)
          {
          query = "select max("+conditionColm+") from "+tableName;
          rs = stm.executeQuery(query);
          if(rs.next() && rs.getDate(1).toString().equals(TimeUtil.getCurrentGMTDate()))
          {
            logger.log(Level.INFO, tableName+" has data for same date so not spliting");
            return;
          }
          }
          // Calls the synchronized splitTrafTable while already holding this instance's lock,
          // which is allowed because Java monitors are reentrant.
          splitTrafTable(conn, tableName, countColumn);
          logger.log(Level.INFO, tableName+" split up completed");
        }
      }
    }catch(Exception e) {
      e.printStackTrace();
    }
    finally
    {
      DBUtil.safeClose(rs, stm, conn);
    }
  }

  /**
   * Adds a single ArchivedTrafLogTables row only when none already exists for this archive table
   * name. The archive file id comes from RestoreUtil using the base name, the archive name and the
   * date, which may be null.
   */
  public void updateArchivedTrafLogTables(String baseTableName, String tableName, String tableStatus, Long date){
    logger.log(Level.INFO, "MsgLogAggregator::updateArchivedTrafLogTables() - tableName : "+tableName);

    try {
      if(!checkArchivedTrafLogTables(tableName)){
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();    
        Row r = new Row("ArchivedTrafLogTables");
        r.set("TABLE_NAME", baseTableName);
        r.set("ARCHIVE_TABLENAME", tableName);
        r.set("TABLE_STATUS", tableStatus);
        r.set("ARCHIVE_FILE_ID",RestoreUtil.getArchiveFileId(baseTableName,tableName,date));
        dObj.addRow(r);

        CommonUtil.getPersistence().add(dObj);
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.INFO, "MsgLogAggregator::updateArchivedTrafLogTables() - Ends");
  }

  /**
   * Returns true if at least one ArchivedTrafLogTables row has this archive table name. Any
   * persistence error is printed and treated as false.
   */
  public static boolean checkArchivedTrafLogTables(String tableName){
    logger.log(Level.INFO, "MsgLogAggregator::checkArchivedTrafLogTables() - tableName : "+tableName);
    boolean retVal=false;
    try {
      Criteria criteria = new Criteria(Column.getColumn("ArchivedTrafLogTables", "ARCHIVE_TABLENAME"), tableName, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get("ArchivedTrafLogTables", criteria);
      if(!dataObj.isEmpty()){
        retVal=true;
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    logger.log(Level.INFO, "MsgLogAggregator::checkArchivedTrafLogTables() - retVal : "+retVal);

    return retVal;
  }

  /**
   * Reads MAX_ID from the first ERP_MetaTable row whose lookup name matches. It returns 0 when no
   * row matches or an error occurs, and null if that column is null.
   */
  public static Long getMaxID(String tableName){
    logger.log(Level.INFO, "MsgLogAggregator::getMaxID() - tableName : "+tableName);
    Long maxId=Long.valueOf(0);
    try {
      Criteria criteria = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.EQUAL);
      DataObject dataObj = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
      if(!dataObj.isEmpty()){
        Row r=dataObj.getFirstRow("ERP_MetaTable");
        maxId=(Long)r.get("MAX_ID");
      }
    } catch(Exception e) {
      e.printStackTrace();
    }

    logger.log(Level.INFO, "MsgLogAggregator::getMaxID() - maxId : "+maxId);

    return maxId;
  }
}
