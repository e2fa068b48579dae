/*
 * Runs a set of email-traffic threshold checks for one organisation and server on its own thread,
 * and hands whatever crosses the configured limits to the alerting utilities. The checks query
 * Elasticsearch indexes of sent, received and non-delivery records. The caller first fills the
 * state through the setters (table name lists, two-element time bounds, the NDR range, and the
 * schedule, task instance, org and server ids), then calls startThread, whose run delegates to
 * process. process loads the schedule's threshold configuration and builds a temporary table of
 * monitored mail ids. It then runs the sent checks, the received checks and the undelivered-mail
 * check in that order, and drops the table. Every check reads the shared thresoldValues array and
 * selectedInputEmailsTable set by process, pages through its query results, and passes matches to
 * TaskAlertUtil or MailServerUtil.update.
 */
package com.calvodex.erp.server.taskalert;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.elasticsearch.bean.ESQuery;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.reports.ESQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance can run once: Thread.start may be called only once per Thread object, so every
 * task instance needs a fresh alerter.
 */
public class ESEmailTrafficAlerter extends Thread implements TrafficAlerter {
  /**
   * Only the sizes of the received and sent name lists are read: an empty list skips the size and
   * recipient checks that depend on it, while the count checks still run.
   */
  private ArrayList<String> rawRcvdTrafTableNameList=null;
  private ArrayList<String> rawSentTrafTableNameList=null;
  private ArrayList<String> rawSentExtraTrafTableNameList=null;
  private String ndrTrafTableName=null;
  /**
   * Time bounds for the received index. Index 1 is used as the lower RECORD_CREATED_TIME bound and
   * index 0 as the upper. The list starts empty, so without setTrafTablesMaxIdDetails the get(1)
   * call throws IndexOutOfBoundsException, which the calling check's catch swallows.
   */
  private ArrayList<Long> rcvdTableIDs=new ArrayList<Long>();
  /**
   * Same two-element layout as rcvdTableIDs, bounding the sent-index queries;
   * checkRecipientCountAlert reads index 0 as max and index 1 as min.
   */
  private ArrayList<Long> sentTablIDs=new ArrayList<Long>();
  private ArrayList<Long> sentExtraTableIDs=new ArrayList<Long>();
  /**
   * Bounds for the non-delivery index in the same order: processUnDeliveredEmails reads index 1 as
   * start and index 0 as end.
   */
  private ArrayList<Long> ndrTrafRangeList=new ArrayList<Long>();
  /**
   * Name of the temporary table of monitored mail ids. process sets it, each check re-reads its
   * contents through TaskAlertUtil.getSelectedUserMailIds, and process drops it at the end.
   */
  private String selectedInputEmailsTable=null;
  private Long orgId=0l;
  private Long serverId=0l;
  private Long scheduleId=0l;
  private Long taskInstanceId=0l;
  private static Logger logger = Logger.getLogger("GatheringLogger");
  /**
   * ACTION_ARRAY from the schedule's threshold configuration, filled by process. Each check looks
   * up its own entry by action name and filter (INTERNAL, EXTERNAL or INTEXT) through
   * TaskAlertUtil.getThresoldValues.
   */
  public JSONArray thresoldValues=new JSONArray();
  @Override
  public void setTableNameList(ArrayList<String> rawRcvdTrafTableNameList,ArrayList<String> rawSentTrafTableNameList,ArrayList<String> rawSentExtraTrafTableNameList){
    // ArrayList.clone makes a shallow copy, so later adds or removes on the caller's lists do not
    // change what this thread reads. A null argument throws NullPointerException here.
    this.rawRcvdTrafTableNameList=(ArrayList<String>)rawRcvdTrafTableNameList.clone();
    this.rawSentTrafTableNameList=(ArrayList<String>)rawSentTrafTableNameList.clone();
    this.rawSentExtraTrafTableNameList=(ArrayList<String>)rawSentExtraTrafTableNameList.clone();
  }

  @Override
  public void setOrgDetails(Long scheduleId,Long taskInstanceId,Long orgId,Long serverId) {
    this.orgId=orgId;
    this.serverId=serverId;
    this.scheduleId=scheduleId;
    this.taskInstanceId=taskInstanceId;
  }
  @Override
  public void setTrafTablesMaxIdDetails(Object rcvdTableIDs,Object sentTablIDs,Object sentExtraTableIDs){
    // The Object parameters must really be ArrayList<Long> instances; anything else fails at this
    // cast with ClassCastException. Copying keeps the caller's later changes away from the running
    // thread.
    this.rcvdTableIDs=(ArrayList<Long>)((ArrayList<Long>)rcvdTableIDs).clone();
    this.sentTablIDs=(ArrayList<Long>)((ArrayList<Long>)sentTablIDs).clone();
    this.sentExtraTableIDs=(ArrayList<Long>)((ArrayList<Long>)sentExtraTableIDs).clone();
  }

  @Override
  public void setNdrTrafDetails(String tableName,ArrayList<Long>rangeList){
    this.ndrTrafTableName=tableName;
    // The range list is copied like the others; a null list throws NullPointerException on clone.
    this.ndrTrafRangeList=(ArrayList<Long>)rangeList.clone();
  }
  @Override
  public void startThread() {
    // Thread.start runs run, and so process, on a new thread; a second call on the same instance
    // throws IllegalThreadStateException.
    start();
  }
  @Override
  public void run() { process();}

  @Override
  public void process() {
    // The thread name joins the class name and org id, e.g. ESEmailTrafficAlerter_42 for org 42,
    // so concurrent alerters can be told apart in logs.
    this.setName(this.getClass().getSimpleName()+"_"+this.orgId);
    logger.log(Level.INFO,"ESEmailTrafficAlerter:: Starting the thread for taskInstanceId"+taskInstanceId);
    Connection conn = null;
    Statement stmt = null;
    try{
      // The connection and statement are opened before any check because processUnDeliveredEmails
      // prepares its statement on this same connection. Both are closed in the finally block on
      // every path.
      conn = RelationalAPI.getInstance().getConnection();
      stmt = conn.createStatement();
      JSONObject thresoldJSON= TaskAlertUtil.getActionThresoldValues(scheduleId, "Message Tracking Logs");
      boolean isThresoldEnabled=thresoldJSON.getBoolean("IS_THRESOLD_ENABLED");
      boolean isMailServerConfigured = MailHandler.isMailConfigured();
      // Both the threshold flag and a configured mail server are required; otherwise no table is
      // created and no query runs.
      if(isThresoldEnabled && isMailServerConfigured) {
        // thresoldValues and selectedInputEmailsTable must be set before the phases below, since
        // every check reads both.
        thresoldValues=thresoldJSON.getJSONArray("ACTION_ARRAY");
        selectedInputEmailsTable=TaskAlertUtil.createSelectedMailIdsTable(scheduleId,taskInstanceId,orgId,serverId);
        logger.log(Level.INFO,"ESEmailTrafficAlerter:: selectedInputTable "+ selectedInputEmailsTable);
        ArrayList<String> selectedUserList=TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
        // With no monitored ids the three phases are skipped, but the table created above is still
        // dropped.
        if(selectedUserList.size()>0){
          // Order is sent, then received, then undelivered. Each phase method catches its own
          // exceptions, so a failure in one does not stop the next.
          processSentTraffic();
          logger.log(Level.INFO,"ESEmailTrafficAlerter:: Processing Sent Traffic completed");
          processRecievedTraffic();
          logger.log(Level.INFO,"ESEmailTrafficAlerter::rcvdTraf Processing completed and going to start undeliveredMails Processing");
          processUnDeliveredEmails(stmt);
          logger.log(Level.INFO,"ESEmailTrafficAlerter::undelivered Emails process completed. Ending the thread");
        }else{
          logger.log(Level.INFO,"ESEmailTrafficAlerter:: SelectedUsersList is empty :so skipping the processing. Table name is "+selectedInputEmailsTable);
        }
        // Reached only when nothing above has thrown; the catch below does not drop the table.
        String dropSelectedUsersTableQuery= new String("DROP TABLE "+ selectedInputEmailsTable);
        stmt.execute(dropSelectedUsersTableQuery);
        logger.log(Level.FINE,"ESEmailTrafficAlerter:: drop selectedUser table "+dropSelectedUsersTableQuery);
      }else{
        logger.log(Level.INFO,"ESEmailTrafficAlerter::Skiping the process - Either Notification Thresold is Not enabled or MailServer is not configured");
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter:: Process completed for TaskInstanceId "+taskInstanceId);
    }catch (Exception ex){
      ex.printStackTrace();
    }
    finally {

      // Each resource is closed in its own try, so a failing statement close does not stop the
      // connection from being closed.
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
  }

  /**
   *
   * @purpose this method will initiate processing of the sent traffic.
   */
  public void processSentTraffic(){
    // The called checks catch their own exceptions, so this catch mainly sees failures from the
    // size test, such as a null rawSentTrafTableNameList when setTableNameList was never called.
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::SentMailCount Alert is Starting ");
      sentmailCountProcess();
      logger.log(Level.INFO,"ESEmailTrafficAlerter::SentMailCount Alert is Ended ");
      // The recipient-count and sent-size checks run only when at least one raw sent table name
      // was supplied; the count check above runs regardless.
      if(rawSentTrafTableNameList.size()>0){
        checkRecipientCountAlert();
        checkSentMailSizeAlert();
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Checks sent-message counts per sender per minute against the INTEXT, INTERNAL and EXTERNAL
   * entries of MAIL_SENT_COUNT. Each enabled filter makes its own full pass over every monitored
   * sender.
   */
  public void sentmailCountProcess(){
    try{
      ESConstants.RawSentTrafSchema rawSentTrafSchema = ESConstants.RAW_SENT_TRAF_SCHEMA;
      JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_SENT_COUNT","INTEXT");
      Boolean isIntExtEnabled = intExtThresold.getBoolean("IS_ENABLED");
      JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_SENT_COUNT","INTERNAL");
      Boolean isInternalEnabled = internalThresold.getBoolean("IS_ENABLED");
      JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_SENT_COUNT","EXTERNAL");
      Boolean isExternalEnabled =  externalThresold.getBoolean("IS_ENABLED");
      // Returns without querying when none of the three filters is enabled.
      if(isInternalEnabled || isExternalEnabled || isIntExtEnabled){
        // Two grouping levels separated by a semicolon: terms on SENDER_ADDRESS, then a per-minute
        // date histogram whose keys use the given pattern. Each result row is therefore one sender
        // in one minute.
        String indexAggregationOrder = "SENDER_ADDRESS,TERMS"+ ";" +"DATE,DATE_HISTOGRAM,MINUTE,yyyy-MM-dd'T'HH:mm:ss";
        ESQuery esQuery = new ESQuery(rawSentTrafSchema.getIndexName(),indexAggregationOrder);
        Criteria criteria = new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "TYPE"), 1, QueryConstants.EQUAL);
        // The bounds are passed as {index 1, index 0} of sentTablIDs, i.e. lower then upper on
        // RECORD_CREATED_TIME.
        criteria =criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "RECORD_CREATED_TIME"),new Long[]{sentTablIDs.get(1),sentTablIDs.get(0)},QueryConstants.BETWEEN));
        criteria=criteria.and((new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "ORG_ID"), orgId, QueryConstants.EQUAL)));
        // Only rows with EVENT_ID 1019 or 1027 count. The OR is built on its own and then ANDed,
        // so it narrows the TYPE, time and org conditions instead of widening them.
        Criteria eventCriteria=new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "EVENT_ID"), 1019, QueryConstants.EQUAL);
        eventCriteria=eventCriteria.or(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "EVENT_ID"), 1027, QueryConstants.EQUAL));
        criteria=criteria.and(eventCriteria);
        // The scripted columns map each row to 1 or 0 (or to its size or 0) depending on INTERNAL,
        // so summing them gives internal-only and external-only figures from one query.
        // analyzeSentMinuteTrafTable reads only ACTUAL_NO_OF_MSGS_SENT from the result.
        if(isIntExtEnabled){
          ColumnConfiguration noOfMessageSent = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_SENT", true, null);
          ColumnConfiguration volOfMessageSent = new ColumnConfiguration("SUM(MESSAGE_SIZE)","VOL_OF_MSGS_SENT", true, null);
          ColumnConfiguration actualNoOfMessageSent = new ColumnConfiguration("DISTINCT(MESSAGE_ID)","ACTUAL_NO_OF_MSGS_SENT", true, null);
          ColumnConfiguration noOfInternalMessageSent = new ColumnConfiguration("SUM(INTERNAL)","NO_OF_INT_MSGS_SENT", true, "_value == 1 ? 1 : 0");
          ColumnConfiguration volOfInternalMessageSent = new ColumnConfiguration("SUM(MESSAGE_SIZE)","VOL_OF_INT_MSGS_SENT", true,"doc.INTERNAL.value == 1 ? _value : 0");
          ColumnConfiguration noOfExternalMessageSent = new ColumnConfiguration("SUM(INTERNAL)","NO_OF_EXT_MSGS_SENT", true, "_value == 0 ? 1 : 0");
          ColumnConfiguration volOfExternalMessageSent = new ColumnConfiguration("SUM(MESSAGE_SIZE)","VOL_OF_EXT_MSGS_SENT", true,"doc.INTERNAL.value == 0 ? _value : 0");
          List<ColumnConfiguration> columnConfigurationList =  new ArrayList<>();
          columnConfigurationList.add(noOfMessageSent);
          columnConfigurationList.add(volOfMessageSent);
          columnConfigurationList.add(actualNoOfMessageSent);
          columnConfigurationList.add(noOfInternalMessageSent);
          columnConfigurationList.add(volOfInternalMessageSent);
          columnConfigurationList.add(noOfExternalMessageSent);
          columnConfigurationList.add(volOfExternalMessageSent);
          analyzeSentMinuteTrafTable(esQuery, columnConfigurationList,"SENDER_ADDRESS",criteria,intExtThresold,isIntExtEnabled);
        }
        // INTERNAL = 1 marks internal traffic and 0 external, the same convention the scripts
        // above use. Each filter adds its INTERNAL condition to the shared criteria and passes its
        // own threshold entry.
        if(isInternalEnabled || isExternalEnabled){
          if(isInternalEnabled){
            ColumnConfiguration noOfMessageSent = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_SENT", true, null);
            ColumnConfiguration actualNoOfMessageSent = new ColumnConfiguration("DISTINCT(MESSAGE_ID)","ACTUAL_NO_OF_MSGS_SENT", true, null);
            List<ColumnConfiguration> columnConfigurationList =  new ArrayList<>();
            columnConfigurationList.add(noOfMessageSent);
            columnConfigurationList.add(actualNoOfMessageSent);
            Criteria internalCriteria=criteria.and((new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "INTERNAL"), 1, QueryConstants.EQUAL)));
            analyzeSentMinuteTrafTable(esQuery, columnConfigurationList,"SENDER_ADDRESS",internalCriteria,internalThresold,false);
          }
          if(isExternalEnabled){
            ColumnConfiguration noOfMessageSent = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_MSGS_SENT", true, null);
            ColumnConfiguration actualNoOfMessageSent = new ColumnConfiguration("DISTINCT(MESSAGE_ID)","ACTUAL_NO_OF_MSGS_SENT", true, null);
            List<ColumnConfiguration> columnConfigurationList =  new ArrayList<>();
            columnConfigurationList.add(noOfMessageSent);
            columnConfigurationList.add(actualNoOfMessageSent);
            Criteria externalCriteria=criteria.and((new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "INTERNAL"), 0, QueryConstants.EQUAL)));
            analyzeSentMinuteTrafTable(esQuery, columnConfigurationList,"SENDER_ADDRESS",externalCriteria,externalThresold,false);
          }
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   *
   * @purpose this method will initiate process the recievedTraffic(and checking the volume of mail vs thresold value)
   */
  public void processRecievedTraffic(){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::Going to Start Received Count Alert");
      rcvdMailCountProcess();
      logger.log(Level.INFO,"ESEmailTrafficAlerter::Going to Start MailSize Alert");
      // Like the sent side, the size check depends on a non-empty received table name list, while
      // the count check above does not.
      if(rawRcvdTrafTableNameList.size()>0){
        checkRcvdMailSizeAlert();
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Checks received counts per recipient per minute for MAIL_RECIEVED_COUNT. Unlike the sent side,
   * one aggregation with six metrics serves all three filters, and analyzeRcvdMinuteTrafTable
   * picks the matching column for each one.
   */
  public void rcvdMailCountProcess(){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::rcvdMailCountProcess started");
      ESConstants.RawRcvdTrafSchema rawRcvdTrafSchema=ESConstants.RAW_RCVD_TRAF_SCHEMA;
      QueryGeneratorFactory.getInstance().getQueryGenerator();
      JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_RECIEVED_COUNT","INTERNAL");
      JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_RECIEVED_COUNT","EXTERNAL");
      JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"MAIL_RECIEVED_COUNT","INTEXT");
      boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
      boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
      boolean isIntExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
      if(isExternalCheckNeeded || isInternalCheckNeeded || isIntExtCheckNeeded){
        String indexAggregationOrder = "RECIPIENT_ADDRESS,TERMS"+ ";" +"DATE,DATE_HISTOGRAM,MINUTE,yyyy-MM-dd'T'HH:mm:ss";
        ESQuery esQuery = new ESQuery(rawRcvdTrafSchema.getIndexName(),indexAggregationOrder);
        Criteria criteria = new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "TYPE"), 1, QueryConstants.EQUAL);
        // Bounds come from rcvdTableIDs in the same {index 1, index 0} order. The received query
        // has no EVENT_ID condition.
        criteria =criteria.and(new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "RECORD_CREATED_TIME"),new Long[]{rcvdTableIDs.get(1),rcvdTableIDs.get(0)},QueryConstants.BETWEEN));
        criteria=criteria.and((new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "ORG_ID"), orgId, QueryConstants.EQUAL)));
        ColumnConfiguration noOfMessageRcvd = new ColumnConfiguration("COUNT(MESSAGE_ID)","NO_OF_MSGS_RCVD",true, null);
        ColumnConfiguration volOfMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)","VOL_OF_MSGS_RCVD",true,null);
        // The scripts count rows with INTERNAL 1 or 0 and sum their sizes, so internal and
        // external figures come out of the one grouped query.
        ColumnConfiguration noOfInternalMessageRcvd = new ColumnConfiguration("SUM(INTERNAL)","NO_OF_INT_MSGS_RCVD",true,"_value == 1 ? 1 : 0");
        ColumnConfiguration volOfInternalMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)","VOL_OF_INT_MSGS_RCVD",true,"doc.INTERNAL.value == 1 ? _value : 0");
        ColumnConfiguration noOfExternalMessageRcvd = new ColumnConfiguration("SUM(INTERNAL)","NO_OF_EXT_MSGS_RCVD",true,"_value == 0 ? 1 : 0");
        ColumnConfiguration volOfExternalMessageRcvd = new ColumnConfiguration("SUM(MESSAGE_SIZE)","VOL_OF_EXT_MSGS_RCVD",true,"doc.INTERNAL.value == 0 ? _value : 0");
        List<ColumnConfiguration> columnConfigurationList = new ArrayList<ColumnConfiguration>();
        columnConfigurationList.add(noOfMessageRcvd);
        columnConfigurationList.add(volOfMessageRcvd);
        columnConfigurationList.add(noOfInternalMessageRcvd);
        columnConfigurationList.add(volOfInternalMessageRcvd);
        columnConfigurationList.add(noOfExternalMessageRcvd);
        columnConfigurationList.add(volOfExternalMessageRcvd);
        analyzeRcvdMinuteTrafTable(esQuery,columnConfigurationList,criteria,internalThresold,externalThresold,intExtThresold);
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter::rcvdMailCountProcess ended");
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Pages a composite aggregation for each monitored user and collects per-minute distinct message
   * counts with their timestamps. It then passes both lists to
   * TaskAlertUtil.checkCountAlertsInThresoldTime together with the threshold entry. column names
   * the field that is matched against each user.
   */
  public void analyzeSentMinuteTrafTable(ESQuery esQuery,List<ColumnConfiguration> columnConfigurationList,String column,Criteria criteria,JSONObject thresold,Boolean isIntExtCheck){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::analyzeMinuteTrafTable started for "+thresold.get("ACTION")+" FILTER "+thresold.get("FILTER"));
      // The monitored ids are reloaded from the temporary table on every call.
      ArrayList<String>managedUsers=TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
      int managedUsersSize=managedUsers.size();
      for(int i=0;i<managedUsersSize;i++){
        logger.log(Level.INFO,"ESEmailTrafficAlerter::analyzeMinuteTrafTable gathering started for "+managedUsers.get(i));
        Criteria userCriteria=criteria.and(new Criteria(Column.getColumn(esQuery.getIndexName(), column),managedUsers.get(i),QueryConstants.EQUAL));
        Map<String,Object> afterKeyMap=null;
        int startCount = 1;
        int count = ESQueryAPI.getReportAggregateRowsCount(esQuery,(String) null,userCriteria);
        ArrayList<Integer> countList = new ArrayList<>();
        ArrayList<String> dateList = new ArrayList<>();
        logger.log(Level.INFO,"ESEmailTrafficAlerter::analyzeMinuteTrafTable gathering count "+count);
        Map<String,Object> resultMap = null;
        // startCount begins at 1 and grows by 50000 per page while it does not exceed count. With
        // count 120000 the loop fetches at 1, 50001 and 100001 and stops at 150001; with count 0
        // it does not run. afterKeyMap carries the aggregation's resume key from one page to the
        // next.
        while(count >= startCount){
          resultMap  = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, userCriteria, startCount, 50000,afterKeyMap,null);
          if(resultMap.get("afterKey")!=null){
            afterKeyMap=(Map<String,Object>)resultMap.get("afterKey");
          }
          List<HashMap<String,Object>> resultList = (List)resultMap.get("resultList");
          for(HashMap<String,Object> map : resultList){
            // Copying into a Hashtable throws NullPointerException if any key or value in the row
            // is null; the catch then drops the remaining users.
            Hashtable<String,Object> hashtable= new Hashtable<String,Object>(map);
            int actualNoOfMsgsSent = Integer.parseInt(hashtable.get("ACTUAL_NO_OF_MSGS_SENT").toString());
            // Bucket keys arrive as yyyy-MM-dd'T'HH:mm:ss and are rewritten with a space in place
            // of the T before they reach the threshold check.
            String currentDate = TimeUtil.changeDateTimeFormat(hashtable.get("DATE").toString(),"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
            countList.add(actualNoOfMsgsSent);
            dateList.add(currentDate);
          }
          startCount=startCount+50000;
        }
        logger.log(Level.INFO,"ESEmailTrafficAlerter::analyzeMinuteTrafTable gathering completed for "+managedUsers.get(i));
        // Called for every user, with empty lists when the user had no rows.
        TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i),dateList,countList,thresold);
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter::analyzeMinuteTrafTable ended for "+thresold.get("ACTION")+" FILTER "+thresold.get("FILTER"));
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Finds sent messages whose recipient count exceeds the SENT_RECIPIENT_COUNT limits by
   * aggregating per sender and message id. processRecipientCount then fetches each flagged
   * message's recipients and queues the alerts.
   */
  public void checkRecipientCountAlert(){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter:: checkRecipientCountAlert Started");
      ESConstants.RawSentTrafSchema rawSentTrafSchema = ESConstants.RAW_SENT_TRAF_SCHEMA;
      Long max = sentTablIDs.get(0);
      Long min = sentTablIDs.get(1);
      JSONObject intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_RECIPIENT_COUNT","INTEXT");
      JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_RECIPIENT_COUNT","INTERNAL");
      JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_RECIPIENT_COUNT","EXTERNAL");
      boolean intAndExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
      boolean intCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
      boolean extCheckNeeded =externalThresold.getBoolean("IS_ENABLED");
      // Each default is overwritten by the configured COUNT of its filter before it is compared.
      int thresold=5;
      int intThresold=5;
      int extthresold=5;
      if(intCheckNeeded || extCheckNeeded || intAndExtCheckNeeded){
        // When ERP.MTL.DIST_TRAF.EXCLUDE is true in any case, the EVENT_ID condition is left out
        // and every event in the time range is counted. Any other value, or none, adds the
        // 1019/1027 condition.
        String excludeProperty = CommonUtil.getCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE");
        Criteria criteria = new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "TYPE"), 1, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "ORG_ID"), orgId, QueryConstants.EQUAL));
        // All monitored senders go into one IN condition, so this aggregation runs once for all of
        // them rather than once per user.
        criteria = criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "SENDER_ADDRESS"), TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable).toArray(), QueryConstants.IN));
        if(excludeProperty != null && excludeProperty.equalsIgnoreCase("true")){
          criteria = criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "RECORD_CREATED_TIME"),new Long[]{min,max},QueryConstants.BETWEEN));
        } 
        else {
			criteria = criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "RECORD_CREATED_TIME"), new Long[]{min,max}, QueryConstants.BETWEEN));
			Criteria eventCriteria = new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "EVENT_ID"), 1019, QueryConstants.EQUAL);
			eventCriteria = eventCriteria.or(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "EVENT_ID"), 1027, QueryConstants.EQUAL));
			criteria = criteria.and(eventCriteria);
		}
        // Grouping by sender and then message id makes each row one message, so COUNT(MESSAGE_ID)
        // is that message's number of recipient rows.
        ESQuery esQuery = new ESQuery(rawSentTrafSchema.getIndexName(), "SENDER_ADDRESS,TERMS"+ ";" +"MESSAGE_ID,TERMS");
        ColumnConfiguration noOfMessageSent = new ColumnConfiguration("COUNT(MESSAGE_ID)", "NO_OF_RECIPIENTS", true, null);
        ColumnConfiguration noOfInternalRecipients = new ColumnConfiguration("SUM(INTERNAL)", "INTERNAL_RECIPIENTS", true,"_value == 1 ? 1 : 0");
        ColumnConfiguration noOfExternalRecipients = new ColumnConfiguration("SUM(INTERNAL)", "EXTERNAL_RECIPIENTS", true, "_value == 0 ? 1 : 0");
        List<ColumnConfiguration> columnConfigurationList = new ArrayList<>();
        columnConfigurationList.add(noOfMessageSent);
        columnConfigurationList.add(noOfInternalRecipients);
        columnConfigurationList.add(noOfExternalRecipients);
        Map<String,Object> afterKeyMap=null;
        int startCount = 1;
        int count  = ESQueryAPI.getReportAggregateRowsCount(esQuery,(String) null,criteria);
        JSONObject internalObject = new JSONObject();
        JSONObject externalObject= new JSONObject();
        JSONObject intExtObject= new JSONObject();
        Map<String,Object> resultMap = null;
        logger.log(Level.INFO,"ESEmailTrafficAlerter:: checkRecipientCountAlert rows count "+count);
        while(count >= startCount){
          resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, criteria, startCount, 50000,afterKeyMap,null);
          if(resultMap.get("afterKey")!=null){
            afterKeyMap=(Map<String,Object>)resultMap.get("afterKey");
          }
          List<HashMap<String, Object>> resultList = (List)resultMap.get("resultList");
          for(HashMap<String, Object> map : resultList){
            int noOfRecipients = Integer.parseInt(map.get("NO_OF_RECIPIENTS").toString());
            // The scripted sums are parsed as doubles and truncated, so a value written as 3.0
            // becomes 3.
            int internalRecipients = (int)Double.parseDouble(map.get("INTERNAL_RECIPIENTS").toString());
            int externalRecipients = (int) Double.parseDouble(map.get("EXTERNAL_RECIPIENTS").toString());
            if(intCheckNeeded){
              // COUNT is parsed again for each row, and the comparison is strict. With COUNT 5, a
              // message with 6 internal recipients is flagged and one with 5 is not. Flagged
              // messages are keyed by MESSAGE_ID, so a repeated id replaces the earlier entry.
              String intCount=internalThresold.getString("COUNT");
              intThresold = Integer.parseInt(intCount);
              if(internalRecipients >intThresold){
                JSONObject json=new JSONObject();
                json.put("SENDER_ADDRESS",map.get("SENDER_ADDRESS").toString());
                json.put("NO_OF_RECIPIENTS",internalRecipients);
                internalObject.put(map.get("MESSAGE_ID").toString(),json);
              }
            }
            if(extCheckNeeded){
              String extCount=externalThresold.getString("COUNT");
              extthresold = Integer.parseInt(extCount);
              if(externalRecipients > extthresold){
                JSONObject json=new JSONObject();
                json.put("SENDER_ADDRESS",map.get("SENDER_ADDRESS").toString());
                json.put("NO_OF_RECIPIENTS",externalRecipients);
                externalObject.put(map.get("MESSAGE_ID").toString(),json);
              }
            }
            if(intAndExtCheckNeeded){
              String intExtCount=intExtThresold.getString("COUNT");
              thresold = Integer.parseInt(intExtCount);
              if(noOfRecipients > thresold){
                JSONObject json=new JSONObject();
                json.put("SENDER_ADDRESS",map.get("SENDER_ADDRESS").toString());
                json.put("NO_OF_RECIPIENTS",noOfRecipients);
                intExtObject.put(map.get("MESSAGE_ID").toString(),json);
              }
            }
          }
          startCount = startCount + 50000;
        }
        // Each enabled filter gets its own alert pass, so one message may be reported under
        // several filters.
        if(intAndExtCheckNeeded){
          logger.log(Level.INFO,"ESEmailTrafficAlerter:: checkRecipientCountAlert process started for internal and external");
          processRecipientCount(intExtObject,rawSentTrafSchema.getIndexName(),intExtThresold);
        }
        if(intCheckNeeded) {
          logger.log(Level.INFO,"ESEmailTrafficAlerter:: checkRecipientCountAlert process started for internal");
          processRecipientCount(internalObject, rawSentTrafSchema.getIndexName(),internalThresold);
        }
        if(extCheckNeeded){
          logger.log(Level.INFO,"ESEmailTrafficAlerter:: checkRecipientCountAlert process started for external");
          processRecipientCount(externalObject, rawSentTrafSchema.getIndexName(),externalThresold);
        }
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter:: checkRecipientCountAlert Ended");
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * Completes each flagged entry in data with its recipient addresses and date, read from the raw
   * sent index. Every entry is then turned into alert details, and the whole set goes to
   * MailServerUtil.update as one batch. data is changed in place.
   */
  public void processRecipientCount(JSONObject data,String rawSentTable,JSONObject thresoldJson){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::processRecipientCount started");
      String type = thresoldJson.getString("FILTER");
      Iterator jsonIterator=data.keys();
      StringBuilder messageIds = new StringBuilder();
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      while(jsonIterator.hasNext()){
        String key = (String)jsonIterator.next();
        // Builds a comma-joined id list. With no keys it stays empty, the split yields one empty
        // string, and the lookup block below is skipped.
        if(messageIds.toString().equalsIgnoreCase("")){
          messageIds = new StringBuilder(""+key+"");
        }else{
          messageIds =messageIds.append(",").append(key);
        }
      }
      List<String> messageIdsList = Arrays.asList(messageIds.toString().split(","));
      logger.log(Level.FINE,"ESEmailTrafficAlerter::ProcessRecipientCount - messageIds "+messageIds);
      if(!messageIds.toString().equalsIgnoreCase("")){
        Criteria criteria = new Criteria(Column.getColumn(rawSentTable, "MESSAGE_ID"), (messageIdsList.toArray()), QueryConstants.IN);
        // FILTER INTERNAL or EXTERNAL restricts the recipients to the matching INTERNAL value;
        // INTEXT adds neither, so every recipient is listed.
        if(type.equalsIgnoreCase("INTERNAL")){
          criteria=criteria.and((new Criteria(Column.getColumn(rawSentTable, "INTERNAL"), 1, QueryConstants.EQUAL)));
        }
        if(type.equalsIgnoreCase("EXTERNAL")){
          criteria= criteria.and((new Criteria(Column.getColumn(rawSentTable, "INTERNAL"), 0, QueryConstants.EQUAL)));
        }
        String excludeProperty = CommonUtil.getCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE");
        // The EVENT_ID condition is added here only for null or false. checkRecipientCountAlert
        // adds it for everything except true, so a value such as yes filters the counting query
        // but not this lookup.
        if(excludeProperty == null || (excludeProperty != null && excludeProperty.equalsIgnoreCase("false"))){
          Criteria eventCriteria = new Criteria(Column.getColumn(rawSentTable, "EVENT_ID"), 1019, QueryConstants.EQUAL);
          eventCriteria = eventCriteria.or(new Criteria(Column.getColumn(rawSentTable, "EVENT_ID"), 1027, QueryConstants.EQUAL));
          criteria = criteria.and(eventCriteria);
        }
        ESQuery esQuery = new ESQuery();
        esQuery.setIndexName(rawSentTable);
        int resultCount = ESQueryAPI.getRowCount(esQuery, criteria, "RECIPIENT_ADDRESS", SortOrder.ASC);
        List<ColumnConfiguration> esColumnConfigurationList = new ArrayList<>();
        ColumnConfiguration messageIdColumn = new ColumnConfiguration("MESSAGE_ID", "MESSAGE_ID", true, null);
        ColumnConfiguration recipientAddressColumn = new ColumnConfiguration("RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS", true, null);
        ColumnConfiguration dateColumn = new ColumnConfiguration("DATE", "DATE", true, null);
        esColumnConfigurationList.add(messageIdColumn);
        esColumnConfigurationList.add(recipientAddressColumn);
        esColumnConfigurationList.add(dateColumn);
        int startCount = 1;
        // Pages of 2999 hits: with 7000 rows the loop queries at 1, 3000 and 5999 and stops at
        // 8998.
        int range = 2999;
        Map<String,Object> afterKeyMap = null;
        logger.log(Level.INFO,"ESEmailTrafficAlerter::ProcessRecipientCount - rows  "+resultCount);
        HashMap<String,Object> resultMap =null;
        while(resultCount >= startCount){
          resultMap  = ESQueryAPI.executeQuery(esQuery, esColumnConfigurationList, criteria, startCount, range, afterKeyMap,"RECIPIENT_ADDRESS",SortOrder.ASC );
          if(resultMap.get("afterKey")!=null){
            afterKeyMap=(Map<String,Object>)resultMap.get("afterKey");
          }
          List<SearchHit> resultList = (List)resultMap.get("resultList");
          for(int position=0;position<resultList.size();position++){
            SearchHit searchHit = resultList.get(position);
            Map<String, Object> sourceMap = searchHit.getSourceAsMap();
            String messageId = sourceMap.get("MESSAGE_ID").toString();
            String recipientAddress = sourceMap.get("RECIPIENT_ADDRESS").toString();
            // getJSONObject throws JSONException for an id missing from data; the MESSAGE_ID IN
            // condition limits hits to the flagged ids.
            JSONObject json = data.getJSONObject(messageId);
            // The first hit for a message sets RECIPIENT_ADDRESS and DATE, parsed as GMT. Later
            // hits only append their address after a comma, so the date kept is that of the first
            // hit returned.
            if(json.has("RECIPIENT_ADDRESS")) {
              String rcptAddress = json.getString("RECIPIENT_ADDRESS")+","+recipientAddress;
              json.put("RECIPIENT_ADDRESS", rcptAddress);
            }
            else{
              json.put("RECIPIENT_ADDRESS",recipientAddress);
              String date= sourceMap.get("DATE").toString();
              Date dateTime = simpleDateFormat.parse(date);
              json.put("DATE",dateTime);
            }
            data.put(messageId,json);
          }
          startCount=startCount+range;
        }
      }
      // Every entry in data produces one alert, including an entry that got no recipients from the
      // lookup.
      ArrayList mailInQ = new ArrayList<>();
      Iterator keys=data.keys();
      while(keys.hasNext()){
        String messageId =(String) keys.next();
        JSONObject json = data.getJSONObject(messageId);
        mailInQ.add(TaskAlertUtil.getAlertDetails(thresoldJson, json));
      }
      if (!mailInQ.isEmpty()) {
        MailServerUtil.getInstance().update(mailInQ);
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter::processRecipientCount Ended");
    }catch (Exception ex){
      ex.printStackTrace();
    }
  }
  /**
   * Reads non-delivery records sent from or to any monitored address within the NDR range. It adds
   * localized descriptions and possible causes from the NDRPOSSIBLECAUSES table and queues one
   * alert per record. statement is used only to reach its connection.
   */
  public void processUnDeliveredEmails(Statement statement){
    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    JSONArray jsonArray = new JSONArray();
    ResultSet resultSet = null;
    PreparedStatement possibleCausesStmt = null;
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::processUnDeliveredEmails Started");
      JSONObject unDeleveredEmailsThresold = TaskAlertUtil.getThresoldValues(thresoldValues, "UNDELIVERED_EMAILS", "INTEXT");
      boolean isEnabled = unDeleveredEmailsThresold.getBoolean("IS_ENABLED");
      if(isEnabled){
        ESConstants.NdrTrafSchema ndrTrafSchema = ESConstants.NDR_TRAF_SCHEMA;
        ArrayList<String> managedUsers = TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
        long start = ndrTrafRangeList.get(1);
        long end = ndrTrafRangeList.get(0);
        ArrayList mailInQ = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String ndrCodePossCausesQuery = new String("SELECT POSSIBLE_CAUSE FROM NDRPOSSIBLECAUSES WHERE NDR_CODE_ID=?");
        // The sender IN and recipient IN conditions are ORed first and the range is ANDed to that
        // result. A record qualifies when either address is monitored and it lies in the range.
        Criteria criteria = new Criteria(Column.getColumn(ndrTrafSchema.getIndexName(), "SENDER_ADDRESS"), managedUsers.toArray() ,QueryConstants.IN);
        criteria = criteria.or(new Criteria(Column.getColumn(ndrTrafSchema.getIndexName(), "RECIPIENT_ADDRESS"), managedUsers.toArray(), QueryConstants.IN));
        Criteria limitCrit = new Criteria(Column.getColumn(ndrTrafSchema.getIndexName(), "RECORD_CREATED_TIME"),new Long[]{start,end},QueryConstants.BETWEEN);
        criteria = criteria.and(limitCrit);
        List<ColumnConfiguration> columnConfigurationList=new ArrayList<>();
        ColumnConfiguration recipientAddrColumn = new ColumnConfiguration("RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS", true, null);
        ColumnConfiguration senderAddressColumn = new ColumnConfiguration("SENDER_ADDRESS", "SENDER_ADDRESS", true, null);
        ColumnConfiguration messageSubjectColumn = new ColumnConfiguration("MESSAGE_SUBJECT", "MESSAGE_SUBJECT", true, null);
        ColumnConfiguration messageSizeColumn = new ColumnConfiguration("MESSAGE_SIZE", "MESSAGE_SIZE", true, null);
        ColumnConfiguration descriptionColumn = new ColumnConfiguration("DESCRIPTION", "DESCRIPTION", true, null);
        ColumnConfiguration ndrCodeIdColumn = new ColumnConfiguration("NDR_CODE_ID", "NDR_CODE_ID", true, null);
        ColumnConfiguration dateColumn = new ColumnConfiguration("DATE", "DATE", true, null);
        columnConfigurationList.add(recipientAddrColumn);
        columnConfigurationList.add(senderAddressColumn);
        columnConfigurationList.add(messageSubjectColumn);
        columnConfigurationList.add(messageSizeColumn);
        columnConfigurationList.add(ndrCodeIdColumn);
        columnConfigurationList.add(dateColumn);
        ESQuery esQuery = new ESQuery();
        esQuery.setIndexName(ndrTrafSchema.getIndexName());
        // The count and the pages use the same criteria and the same ascending DATE order, so the
        // paging loop below covers the counted rows.
        int resultCount = ESQueryAPI.getRowCount(esQuery,criteria,"DATE", SortOrder.ASC);
        int startCount = 1;
        int range = 2999;
        Map<String, Object> afterKeyMap = null;
        logger.log(Level.INFO,"ESEmailTrafficAlerter::processUnDeliveredEmails rows "+resultCount);
        HashMap<String,Object> resultMap=null;
        while(resultCount>=startCount){
          resultMap = ESQueryAPI.executeQuery(esQuery, columnConfigurationList, criteria, startCount, range, afterKeyMap, "DATE", SortOrder.ASC);
          if(resultMap.get("afterKey") !=null){
            afterKeyMap = (Map<String,Object>)resultMap.get("afterKey");
          }
          List<SearchHit> resultList = (List)resultMap.get("resultList");
          for(int position=0;position<resultList.size();position++){
            SearchHit searchHit = resultList.get(position);
            Map<String, Object> sourceMap = searchHit.getSourceAsMap();
            JSONObject json = new JSONObject();
            String recipientAddress = sourceMap.get("RECIPIENT_ADDRESS").toString();
            String senderAddress = sourceMap.get("SENDER_ADDRESS").toString();
            String messageSubject = sourceMap.get("MESSAGE_SUBJECT").toString();
            // The DESCRIPTION text is looked up in the resource bundle using the NDR_CODE_ID value
            // as key. ResourceBundle.getString throws MissingResourceException for an absent key;
            // the catch then ends the method before any mail is queued.
            String description = sourceMap.get("NDR_CODE_ID").toString();
            String date=sourceMap.get("DATE").toString();
            Date dateTime= simpleDateFormat.parse(date);
            String ndrCodeId = sourceMap.get("NDR_CODE_ID").toString();
            json.put("RECIPIENT_ADDRESS",recipientAddress);
            json.put("SENDER_ADDRESS",senderAddress);
            json.put("MAIL_SUBJECT",messageSubject);
            json.put("DESCRIPTION",rb.getString(description));
            json.put("DATE",dateTime);
            json.put("NDR_CODE",ndrCodeId);
            jsonArray.put(json);
          }
          startCount=startCount+range;
        }
        // All records are collected first and enriched in a second loop. The prepared statement is
        // created on the first pass and reused with a new NDR_CODE_ID each time.
        for(int i=0;i<jsonArray.length();i++){
          JSONObject json = jsonArray.getJSONObject(i);
          String ndrCodeId = json.getString("NDR_CODE");
          String possCauses="";
          if(possibleCausesStmt==null){
            possibleCausesStmt=statement.getConnection().prepareStatement(ndrCodePossCausesQuery);
          }
          possibleCausesStmt.setString(1, ndrCodeId);
          logger.log(Level.FINE,"ESEmailTrafficAlerter::unDeliveredMails possible Causes Query "+ndrCodePossCausesQuery+" NDR_CODE_ID "+ndrCodeId);
          resultSet=possibleCausesStmt.executeQuery();
          if(resultSet!=null){
            while(resultSet.next()){
              String possibleCause = resultSet.getString("POSSIBLE_CAUSE");
              // Causes are localized and joined with " , "; a code with no rows in the table gets
              // an empty string.
              if(possCauses.equalsIgnoreCase("")){
                possCauses=rb.getString(possibleCause);
              }else{
                possCauses=possCauses+" , "+rb.getString(possibleCause);
              }
            }
          }
          json.put("POSSIBLE_CAUSES", possCauses);
          mailInQ.add(TaskAlertUtil.getAlertDetails(unDeleveredEmailsThresold,json));
        }
        // All undelivered-mail alerts of the run go to MailServerUtil.update in one batch, and
        // only when at least one was built.
        if (!mailInQ.isEmpty()) {
          MailServerUtil.getInstance().update(mailInQ);
        }
      }else{
        logger.log(Level.INFO,"ESEmailTrafficAlerter:: processUnDeliveredEmails is not enabled so skipping it");
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter::processUnDeliveredEmails Ended");
    }catch(Exception ex){
      ex.printStackTrace();
    }finally{
      // A failing close is swallowed, and the statement close is still attempted.
      if(resultSet!=null){
        try{
          resultSet.close();
        }catch(Exception ex){
          resultSet=null;
        }
      }
      if(possibleCausesStmt!=null){
        try{
          possibleCausesStmt.close();
        }catch(Exception ex){
          possibleCausesStmt=null;
        }
      }
    }
  }

  /**
   * @purpose this method will process the sent mail Traffic for Alerts and create mailinQ
   */
  public void checkSentMailSizeAlert(){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::::checkSentMailSizeAlert started");
      // These defaults are replaced by the converted configured size before each one is used.
      long thresoldInbytes=1000l;
      long intThresoldInBytes=1000l;
      long extThresoldInBytes=1000l;
      ESConstants.RawSentTrafSchema rawSentTrafSchema = ESConstants.RAW_SENT_TRAF_SCHEMA;
      JSONObject internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_MAIL_SIZE","INTERNAL");
      JSONObject externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_MAIL_SIZE","EXTERNAL");
      JSONObject intextThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"SENT_MAIL_SIZE","INTEXT");
      boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
      boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
      boolean isIntExtCheckNeeded = intextThresold.getBoolean("IS_ENABLED");
      // The monitored ids are read before the enabled test, so the lookup happens even when every
      // filter is off.
      ArrayList<String> managedUsers = TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
      if(isInternalCheckNeeded || isExternalCheckNeeded || isIntExtCheckNeeded){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Criteria criteria = new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "SENDER_ADDRESS"),(managedUsers.toArray()),QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "TYPE"), 1, QueryConstants.EQUAL));
        criteria = criteria.and((new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "RECORD_CREATED_TIME"), new Long[]{sentTablIDs.get(1), sentTablIDs.get(0)}, QueryConstants.BETWEEN)));
        Criteria eventCriteria = new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "EVENT_ID"), 1019, QueryConstants.EQUAL);
        eventCriteria=eventCriteria.or(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "EVENT_ID"), 1027, QueryConstants.EQUAL));
        criteria=criteria.and(eventCriteria);
        List<ColumnConfiguration> columnConfigurationList = new ArrayList<>();
        ColumnConfiguration messageIdCol = new ColumnConfiguration("MESSAGE_ID", "MESSAGE_ID", true, null);
        ColumnConfiguration senderAddrCol = new ColumnConfiguration("SENDER_ADDRESS", "SENDER_ADDRESS", true, null);
        ColumnConfiguration dateCol = new ColumnConfiguration("DATE", "DATE", true, null);
        ColumnConfiguration messageSizeCol = new ColumnConfiguration("MESSAGE_SIZE", "MESSAGE_SIZE", true, null);
        ColumnConfiguration recipientAddrCol = new ColumnConfiguration("RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS", true, null);
        columnConfigurationList.add(messageIdCol);
        columnConfigurationList.add(senderAddrCol);
        columnConfigurationList.add(dateCol);
        columnConfigurationList.add(messageSizeCol);
        columnConfigurationList.add(recipientAddrCol);
        ESQuery esQuery = new ESQuery();
        esQuery.setIndexName(rawSentTrafSchema.getIndexName());
        if(isIntExtCheckNeeded){
          String mailSize = intextThresold.getString("MAIL_SIZE");
          String sizeIn=  intextThresold.getString("SIZE_IN");
          thresoldInbytes = TaskAlertUtil.ConvertToBytes(mailSize,sizeIn);
          // GREATER_EQUAL means a message exactly at the limit also alerts. A message with several
          // recipients yields one row per recipient, and the handler folds these rows into a
          // single alert.
          Criteria messageSizeCriteria=(criteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "MESSAGE_SIZE"), thresoldInbytes, QueryConstants.GREATER_EQUAL)));
          resultSetHandlerForMailSizeAlerts(esQuery,columnConfigurationList,messageSizeCriteria, "DATE", SortOrder.ASC,  simpleDateFormat, intextThresold);
        }
        if(isInternalCheckNeeded){
          Criteria internalCriteria=criteria.and((new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "INTERNAL"), 1, QueryConstants.EQUAL)));
          String mailSize = internalThresold.getString("MAIL_SIZE");
          String sizeIn=  internalThresold.getString("SIZE_IN");
          intThresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize,sizeIn);
          Criteria messageSizeCriteria=(internalCriteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "MESSAGE_SIZE"), intThresoldInBytes, QueryConstants.GREATER_EQUAL)));
          resultSetHandlerForMailSizeAlerts(esQuery,columnConfigurationList,messageSizeCriteria, "DATE", SortOrder.ASC,  simpleDateFormat,internalThresold);
        }
        if(isExternalCheckNeeded){
          Criteria externalCriteria = criteria.and((new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "INTERNAL"), 0, QueryConstants.EQUAL)));
          String mailSize = externalThresold.getString("MAIL_SIZE");
          String sizeIn=  externalThresold.getString("SIZE_IN");
          extThresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize,sizeIn);
          Criteria messageSizeCriteria=(externalCriteria.and(new Criteria(Column.getColumn(rawSentTrafSchema.getIndexName(), "MESSAGE_SIZE"), extThresoldInBytes, QueryConstants.GREATER_EQUAL)));
          resultSetHandlerForMailSizeAlerts(esQuery,columnConfigurationList,messageSizeCriteria, "DATE", SortOrder.ASC,  simpleDateFormat,externalThresold);
        }
      }else{
        logger.log(Level.INFO,"ESEmailTrafficAlerter::SentMailSize Alert is not Enabled. So skipping the sent Alert processing");
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
  /**
   *
   * @purpose this method will create mailInQ for Rows which satisfy the criteria
   */
  public void resultSetHandlerForMailSizeAlerts(ESQuery esQuery,List<ColumnConfiguration> esColumnConfigList,Criteria criteria,String sortColumn, SortOrder sortOrder, SimpleDateFormat simpleDateFormat, JSONObject thresoldJson){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::resultSetHandlerForMailSizeAlerts started");
      // Four parallel lists indexed by the order in which each message id first appears;
      // recipientAddress maps each id to its joined address string.
      ArrayList<String> messageIdList = new ArrayList<>();
      ArrayList<String> senderAddress = new ArrayList<>();
      ArrayList<Long> messageSize = new ArrayList<>();
      ArrayList<String> dateList = new ArrayList<>();
      JSONObject recipientAddress = new JSONObject();
      ArrayList mailInQ = new ArrayList();
      MailHandler.getMailSettings();
      int resultCount = ESQueryAPI.getRowCount(esQuery, criteria,sortColumn,sortOrder);
      int startCount = 1;
      int range = 2999;
      Map<String,Object> afterKeyMap = null;
      logger.log(Level.INFO,"ESEmailTrafficAlerter::resultSetHandlerForMailSizeAlerts rows count "+resultCount);
      while(resultCount >= startCount){
        HashMap<String,Object> resultMap = ESQueryAPI.executeQuery(esQuery, esColumnConfigList, criteria, startCount, range, afterKeyMap, sortColumn, sortOrder);
        if(resultMap.get("afterKey")!=null){
          afterKeyMap = (Map<String,Object>)resultMap.get("afterKey");
        }
        List<SearchHit> resultList = (List)resultMap.get("resultList");
        for(int position=0;position<resultList.size();position++){
          SearchHit searchHit = resultList.get(position);
          Map<String, Object> sourceMap = searchHit.getSourceAsMap();
          String messageId= sourceMap.get("MESSAGE_ID").toString();
          // A later hit for a known id appends " ," and its address. Sender, size and date stay
          // those of the first hit.
          if(messageIdList.contains(messageId)){
            String rcptAddress = sourceMap.get("RECIPIENT_ADDRESS").toString();
            String rcptAddressList = (recipientAddress.getString(messageId));
            rcptAddressList=rcptAddressList+" ,"+rcptAddress;
            recipientAddress.put(messageId,rcptAddressList);
          }else{
            messageIdList.add(messageId);
            senderAddress.add(sourceMap.get("SENDER_ADDRESS").toString());
            messageSize.add(Long.parseLong(sourceMap.get("MESSAGE_SIZE").toString()));
            dateList.add(sourceMap.get("DATE").toString());
            recipientAddress.put(messageId,sourceMap.get("RECIPIENT_ADDRESS").toString());
          }
        }
        startCount=startCount+range;
      }
      // Each DATE is parsed as GMT with the caller's formatter. A string that does not match
      // yyyy-MM-dd'T'HH:mm:ss throws ParseException, which the catch takes, and no mail is sent
      // for this threshold.
      if(resultCount>0){
        for(int i=0;i<messageIdList.size();i++){
          String messageId = messageIdList.get(i);
          String dateTime = dateList.get(i);
          Date alertTime= simpleDateFormat.parse(dateTime);
          JSONObject  alertData= new JSONObject();
          alertData.put("SENDER_ADDRESS",senderAddress.get(i));
          alertData.put("DATE",alertTime);
          alertData.put("MESSAGE_SIZE",messageSize.get(i));
          alertData.put("RECIPIENT_ADDRESS",recipientAddress.getString(messageId));
          mailInQ.add(TaskAlertUtil.getAlertDetails(thresoldJson, alertData));
        }
      }
      if (!mailInQ.isEmpty()) {
        MailServerUtil.getInstance().update(mailInQ);
      }
      logger.log(Level.INFO,"ESEmailTrafficAlerter::resultSetHandlerForMailSizeAlerts ended");
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

  /**
   * For each monitored recipient, pages the per-minute aggregation and builds three count lists
   * (all, internal, external) that share one date list. Each enabled filter is then checked
   * against its own list.
   */
  public void analyzeRcvdMinuteTrafTable(ESQuery esQuery, List<ColumnConfiguration> columnConfigurationList,Criteria criteria,JSONObject internalThresold, JSONObject externalThresold, JSONObject intExtThresold){
    try{
      boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
      boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
      boolean isIntExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
      ArrayList<String> managedUsers=TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
      int managedUsersSize=managedUsers.size();
      for(int i=0;i<managedUsersSize;i++){
        Criteria userCriteria=criteria.and(new Criteria(Column.getColumn(esQuery.getIndexName(), "RECIPIENT_ADDRESS"),managedUsers.get(i),QueryConstants.EQUAL));
        ArrayList<Integer> noOfMsgsRcvdArray=new ArrayList<>();
        ArrayList<String> dateArray=new ArrayList<>();
        ArrayList<Integer> noOfInternalMsgsRcvdArray=new ArrayList<>();
        ArrayList<Integer> noOfExternalMsgsRcvdArray=new ArrayList<>();
        Map<String,Object> afterKeyMap=null;
        int count = ESQueryAPI.getReportAggregateRowsCount(esQuery, (String) null, userCriteria);
        int startCount = 1;
        // The same paging as on the sent side: 50000-row steps from 1 while startCount does not
        // exceed count, resuming from afterKeyMap.
        while (count >= startCount ){
          Map<String,Object> resultMap = ESQueryAPI.getCompositeAggregationRawResult(esQuery, columnConfigurationList, userCriteria, startCount, 50000, afterKeyMap,null);
          if(resultMap.get("afterKey")!=null){
            afterKeyMap=(Map<String, Object>)resultMap.get("afterKey");
          }
          List<HashMap<String, Object>> resultList = (List)resultMap.get("resultList");
          for(HashMap<String, Object> map: resultList){
            Hashtable<String,Object> hashtable = new Hashtable<String,Object>(map);
            noOfMsgsRcvdArray.add(Integer.parseInt(hashtable.get("NO_OF_MSGS_RCVD").toString()));
            dateArray.add(TimeUtil.changeDateTimeFormat(hashtable.get("DATE").toString(),"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"));
            // The scripted internal and external sums are parsed as doubles and truncated to int,
            // so 2.0 becomes 2.
            noOfInternalMsgsRcvdArray.add((int)Double.parseDouble(hashtable.get("NO_OF_INT_MSGS_RCVD").toString()));
            noOfExternalMsgsRcvdArray.add((int)Double.parseDouble(hashtable.get("NO_OF_EXT_MSGS_RCVD").toString()));
          }

          startCount=startCount+50000;
        }
        // Users with no rows are skipped here, unlike in analyzeSentMinuteTrafTable, which calls
        // the check with empty lists.
        if(count>0){
          if(isIntExtCheckNeeded)
            TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i),dateArray,noOfMsgsRcvdArray,intExtThresold);
          if(isInternalCheckNeeded)
            TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i),dateArray,noOfInternalMsgsRcvdArray,internalThresold);
          if(isExternalCheckNeeded)
            TaskAlertUtil.checkCountAlertsInThresoldTime(managedUsers.get(i),dateArray,noOfExternalMsgsRcvdArray,externalThresold);
        }
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }
  /**
   *
   * @purpose this method will process the MailSize Alert for ReceiedMails
   */
  public void checkRcvdMailSizeAlert(){
    try{
      logger.log(Level.INFO,"ESEmailTrafficAlerter::checkRcvdMailSizeAlert started");
      long thresoldInBytes=10000l;
      JSONObject  internalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"RECIEVED_MAIL_SIZE","INTERNAL");
      JSONObject  externalThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"RECIEVED_MAIL_SIZE","EXTERNAL");
      JSONObject  intExtThresold = TaskAlertUtil.getThresoldValues(thresoldValues,"RECIEVED_MAIL_SIZE","INTEXT");
      boolean isInternalCheckNeeded = internalThresold.getBoolean("IS_ENABLED");
      boolean isExternalCheckNeeded = externalThresold.getBoolean("IS_ENABLED");
      boolean isIntExtCheckNeeded = intExtThresold.getBoolean("IS_ENABLED");
      ESConstants.RawRcvdTrafSchema rawRcvdTrafSchema = ESConstants.RAW_RCVD_TRAF_SCHEMA;
      ArrayList<String> managedUsers = TaskAlertUtil.getSelectedUserMailIds(selectedInputEmailsTable);
      if(isInternalCheckNeeded || isExternalCheckNeeded || isIntExtCheckNeeded) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<ColumnConfiguration> columnConfigurationList = new ArrayList<>();
        ColumnConfiguration messageIdCol = new ColumnConfiguration("MESSAGE_ID", "MESSAGE_ID", true, null);
        ColumnConfiguration senderAddrCol = new ColumnConfiguration("SENDER_ADDRESS", "SENDER_ADDRESS", true, null);
        ColumnConfiguration dateCol = new ColumnConfiguration("DATE", "DATE", true, null);
        ColumnConfiguration messageSizeCol = new ColumnConfiguration("MESSAGE_SIZE", "MESSAGE_SIZE", true, null);
        ColumnConfiguration recipientAddrCol = new ColumnConfiguration("RECIPIENT_ADDRESS", "RECIPIENT_ADDRESS", true, null);
        columnConfigurationList.add(messageIdCol);
        columnConfigurationList.add(senderAddrCol);
        columnConfigurationList.add(dateCol);
        columnConfigurationList.add(messageSizeCol);
        columnConfigurationList.add(recipientAddrCol);
        ESQuery esQuery  = new ESQuery();
        esQuery.setIndexName(rawRcvdTrafSchema.getIndexName());
        // All monitored recipients go into one IN condition, so each filter costs one query for
        // all users.
        Criteria criteria = new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "RECIPIENT_ADDRESS"),(managedUsers.toArray()),QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "TYPE"), 1, QueryConstants.EQUAL));
        criteria=criteria.and(new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "RECORD_CREATED_TIME"), new Long[]{rcvdTableIDs.get(1), rcvdTableIDs.get(0)}, QueryConstants.BETWEEN));

        if(isIntExtCheckNeeded){
          String mailSize = intExtThresold.getString("MAIL_SIZE");
          String sizeIn=  intExtThresold.getString("SIZE_IN");
          thresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize,sizeIn);
          Criteria sizeCriteria = criteria.and((new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "MESSAGE_SIZE"), thresoldInBytes, QueryConstants.GREATER_EQUAL)));
          resultSetHandlerForMailSizeAlerts(esQuery,columnConfigurationList,sizeCriteria,"DATE", SortOrder.ASC,simpleDateFormat,intExtThresold);
        }
        if(isInternalCheckNeeded) {
          String mailSize = internalThresold.getString("MAIL_SIZE");
          String sizeIn = internalThresold.getString("SIZE_IN");
          thresoldInBytes = TaskAlertUtil.ConvertToBytes(mailSize, sizeIn);
          // The INTERNAL condition is added before the size limit, and both narrow the shared base
          // criteria for this filter only.
          Criteria internalCriteria = criteria.and((new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "INTERNAL"), 1, QueryConstants.EQUAL)));
          internalCriteria = internalCriteria.and((new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "MESSAGE_SIZE"), thresoldInBytes, QueryConstants.GREATER_EQUAL)));
          resultSetHandlerForMailSizeAlerts(esQuery,columnConfigurationList,internalCriteria,"DATE", SortOrder.ASC,simpleDateFormat,internalThresold);
        }
        if(isExternalCheckNeeded){
          Criteria externalCriteria=criteria.and((new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "INTERNAL"), 0, QueryConstants.EQUAL)));
          String mailSize = externalThresold.getString("MAIL_SIZE");
          String sizeIn= externalThresold.getString("SIZE_IN");
          thresoldInBytes=TaskAlertUtil.ConvertToBytes(mailSize,sizeIn);
          externalCriteria=externalCriteria.and((new Criteria(Column.getColumn(rawRcvdTrafSchema.getIndexName(), "MESSAGE_SIZE"), thresoldInBytes, QueryConstants.GREATER_EQUAL)));
          resultSetHandlerForMailSizeAlerts(esQuery,columnConfigurationList,externalCriteria,"DATE", SortOrder.ASC,simpleDateFormat,externalThresold);
        }
        logger.log(Level.FINE,"ESEmailTrafficAlerter::checkRcvdMailSizeAlert ended");
      }else{
        logger.log(Level.FINE,"ESEmailTrafficAlerter::RcvdMailSizeAlert is not enabled. Skipping it.");
      }
    }catch(Exception ex){
      ex.printStackTrace();
    }
  }

}
