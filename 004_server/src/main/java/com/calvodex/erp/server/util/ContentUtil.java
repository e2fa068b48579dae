/*
 * Tracks running mailbox and public-folder content-gathering task instances in one shared
 * singleton, and hands out blocks of generated IDs for folders, messages and attachments. When a
 * schedule's first instance registers, it resets those counters and empties the matching content
 * tables. Each run calls the add...TaskInstance method before its work and remove...TaskInstance
 * after it, and the range getters only give fresh blocks between those calls because the counters
 * reset at both ends. Static helpers copy keyword filters in ContentKeywords onto the input data
 * of report configurations, read them back as maps, and supply index-aligned name and label
 * arrays. Other helpers resolve mailbox and public-folder IDs through CacheManager or persistence,
 * group mailboxes by server, record access-denied mailboxes, and run SQL reports returned as
 * JSONArray rows.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All counter and hashtable state belongs to the one eagerly built instance, and every method that
 * reads or writes it is synchronized on that instance.
 */
public class ContentUtil {
	
	/**
	 * The constructor is private, so getContentUtilInstance is the only way to reach the shared
	 * counters.
	 */
	private static ContentUtil contentUtil = new ContentUtil();
	/**
	 * Set to the number of Task_Input rows for the schedule when the first mailbox instance
	 * registers. The final reset happens only when noOfMailboxInstancesCompleted reaches this
	 * value and the start-time map is empty.
	 */
	private int totalMailboxInstances;
	private int noOfMailboxInstancesCompleted;
	/**
	 * These hold block counters, not IDs. A range getter turns counter n into the block start
	 * n*incrementCount+1.
	 */
	private long mailboxFolderID;
	private long mailboxMessageID;
	private long mailboxAttachmentID;
	/**
	 * These are the public-folder counterparts of the mailbox totals and block counters above.
	 * They are reset independently of the mailbox side.
	 */
	private int totalPublicInstances;
	private int noOfPubInstancesCompleted;
	private long publicFolderID;
	private long publicMessageID;
	private long publicAttachmentID;
	/**
	 * Width of each ID block. Consecutive starts returned by one range getter always differ by
	 * exactly this amount.
	 */
	private final long incrementCount = 1000;
	/**
	 * Maps each running instance ID to its start time. Whether this map is empty, together with
	 * the totals, decides when setup and the final reset happen.
	 */
	private Hashtable<Long,Long> mailboxTaskInstanceStartTimes;
	private Hashtable<Long,Long> publicFolderTaskInstanceStartTimes;
	private static Logger logger=Logger.getLogger("ERPLogger");
	
	/**
	 * Zeroes both sides, so the first add call sees empty maps and zero totals and takes the setup
	 * branch.
	 */
	private ContentUtil() {
		this.totalMailboxInstances = 0;
		this.noOfMailboxInstancesCompleted = 0;
		this.mailboxFolderID = 0;
		this.mailboxMessageID = 0;
		this.mailboxAttachmentID = 0;
		
		this.totalPublicInstances = 0;
		this.noOfPubInstancesCompleted = 0;
		this.publicFolderID = 0;
		this.publicMessageID = 0;
		this.publicAttachmentID = 0;
		this.mailboxTaskInstanceStartTimes = new Hashtable<Long,Long>();
		this.publicFolderTaskInstanceStartTimes = new Hashtable<Long,Long>();
	}
	
	public static ContentUtil getContentUtilInstance() {
		return contentUtil;
	}
	
	/**
	 * Registers a mailbox instance and returns whether it may run. When nothing is tracked and no
	 * total is pending, the call counts as the start of a schedule: counters are reset, Task_Input
	 * rows are counted, and every mailbox content table is emptied before the instance is
	 * recorded. Otherwise the call is refused, returning false and recording nothing, only when
	 * the same instance ID is already stored with a strictly earlier start time.
	 */
	public synchronized boolean addMailboxTaskInstance(Long scheduleID, Long mailboxTaskInstanceID, Long mailboxTaskInstanceStartTime) throws Exception {
		boolean proceedWithTaskExecution = true;
		if(mailboxTaskInstanceStartTime == null || mailboxTaskInstanceID == null) {
			logger.log(Level.INFO, "Invalid parameters to addMailboxTaskInstance");
		}
		// Both tests are needed. The total stays non-zero until removeMailboxTaskInstance sees
		// every instance complete, so a schedule that is still mid-run never re-enters setup and
		// never wipes the tables under running instances.
		if(this.mailboxTaskInstanceStartTimes.isEmpty() && this.totalMailboxInstances == 0) {
			//this is the first task instance for this type..
			
			//reset the generated id's for folders,messages and attachments
			this.mailboxFolderID = 0;
			this.mailboxMessageID = 0;
			this.mailboxAttachmentID = 0;
			
			//reset the completed instances
			this.noOfMailboxInstancesCompleted = 0;
			
			//clear the hash table
			this.mailboxTaskInstanceStartTimes.clear();
			
			//Identify the number of instaces for this schedule and store the details in totalInstances variable
			DataObject taskInputDataObject = CommonUtil.getPersistence().get("Task_Input", 
					new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			// totalMailboxInstances is zero at this point, so after the loop it equals the row
			// count. For example, three matching rows give 3, and the third completed removal then
			// triggers the reset.
			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");
			while(taskInputRows.hasNext()) {
				taskInputRows.next();
				++this.totalMailboxInstances;
			}
			
			//Need to remove all rows in the mailbox content tables
			Connection connection = null;
			Statement statement = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				statement = connection.createStatement();
				logger.log(Level.INFO, "Deleting the mailbox content table rows");
				statement.executeUpdate("delete from MailboxFolders");
				statement.executeUpdate("delete from MailboxFolderMsgs");
				statement.executeUpdate("delete from MailboxAttachments");
				statement.executeUpdate("delete from MailboxMsgSubjectKeys");
				statement.executeUpdate("delete from MailboxMsgBodyKeys");
				statement.executeUpdate("delete from MailboxAttachFileNameKeys");
				statement.executeUpdate("delete from MailboxAttachFileExtnKeys");
				statement.executeUpdate("delete from MailboxAttachFileSizeKeys");
				statement.executeUpdate("delete from MailboxMsgSubjectMatched");
				statement.executeUpdate("delete from MailboxMsgBodyMatched");
				statement.executeUpdate("delete from MailboxAttachFileNameMatched");
				statement.executeUpdate("delete from MailboxAttachFileExtnMatched");
				statement.executeUpdate("delete from MailboxAttachFileSizeMatched");
			} catch(Exception e) {
				throw e;
			} finally {
				DBUtil.safeClose(statement, connection);
			}
		} else {
			//there is already a running task that needs to be processed
			Enumeration<Long> elements = this.mailboxTaskInstanceStartTimes.elements();
			Enumeration<Long> keys = this.mailboxTaskInstanceStartTimes.keys();
			
			while(keys.hasMoreElements()) {
				Long tempStartTime = elements.nextElement();
				Long tempInstanceID = keys.nextElement();
				
				// Only an equal instance ID with an earlier stored start blocks the call. For
				// example, with 7 stored at 1000, a call for 7 at 1500 returns false, while a call
				// for 7 at 900 proceeds and replaces the stored time.
				if(tempInstanceID.equals(mailboxTaskInstanceID) && tempStartTime < mailboxTaskInstanceStartTime) {
					logger.log(Level.INFO, "There is already one mailbox content gathering running..please wait for some time and try again..");
					proceedWithTaskExecution = false;
					break;
				}
			}
			
			if(proceedWithTaskExecution) {
				this.mailboxTaskInstanceStartTimes.put(mailboxTaskInstanceID, mailboxTaskInstanceStartTime);
			} else {
				return proceedWithTaskExecution;
			}
		}
		this.mailboxTaskInstanceStartTimes.put(mailboxTaskInstanceID, mailboxTaskInstanceStartTime);
		return proceedWithTaskExecution;
	}
	
	/**
	 * Marks one mailbox instance finished. The completed count rises on every call, even for an ID
	 * that was not tracked. With a total of 3, the third call that leaves the map empty zeroes the
	 * counters, the block counters and the map, so the next add starts a new schedule.
	 */
	public synchronized void removeMailboxTaskInstance(Long mailboxTaskInstanceID) {
		this.mailboxTaskInstanceStartTimes.remove(mailboxTaskInstanceID);
		
		++this.noOfMailboxInstancesCompleted;
		
		if(this.mailboxTaskInstanceStartTimes.isEmpty() && this.noOfMailboxInstancesCompleted == this.totalMailboxInstances) {
			//all the instances must have completed...
			
			//reset the generated id's for folders,messages and attachments
			this.mailboxFolderID = 0;
			this.mailboxMessageID = 0;
			this.mailboxAttachmentID = 0;
			
			//reset the counters
			this.totalMailboxInstances = 0;
			this.noOfMailboxInstancesCompleted = 0;
			
			//clear the hash table
			this.mailboxTaskInstanceStartTimes.clear();
		}
	}
	
	/**
	 * Uses post-increment, so after a reset the calls return 1, 1001, 2001. The block starting at
	 * s runs to s+999 before the next start.
	 */
	public synchronized long getMailboxFolderIDRange() {
		return ((this.mailboxFolderID++ * this.incrementCount) + 1); //1,1001,2001,...
	}
	
	/**
	 * Has its own counter, so folder, message and attachment blocks repeat the same numbers
	 * independently of one another.
	 */
	public synchronized long getMailboxMessageIDRange() {
		return ((this.mailboxMessageID++ * this.incrementCount) + 1); //1,1001,2001,...
	}
	
	public synchronized long getMailboxAttachmentIDRange() {
		return ((this.mailboxAttachmentID++ * this.incrementCount) + 1); //1,1001,2001,...
	}
	
	/**
	 * Public-folder counterpart of addMailboxTaskInstance with its own map, totals and block
	 * counters. The setup branch empties the public content tables, and the refusal rule is the
	 * same: an equal ID stored with an earlier start time returns false.
	 */
	public synchronized boolean addPublicFolderTaskInstance(Long scheduleID, Long publicFolderTaskInstanceID, Long publicFolderTaskInstanceStartTime) throws Exception {
		boolean proceedWithTaskExecution = true;
		if(publicFolderTaskInstanceStartTime == null || publicFolderTaskInstanceID == null) {
			logger.log(Level.INFO, "Invalid parameters to addPublicFolderTaskInstance");
		}
		// Setup runs only when no public instance is tracked and the previous schedule's total has
		// been cleared by the final removal.
		if(this.publicFolderTaskInstanceStartTimes.isEmpty() && this.totalPublicInstances == 0) {
			//this is the first task instance for this type..
			
			//reset the generated id's for folders,messages and attachments
			this.publicFolderID = 0;
			this.publicMessageID = 0;
			this.publicAttachmentID = 0;
			
			//reset the completed instances
			this.noOfPubInstancesCompleted = 0;
			
			//clear the hash table
			this.publicFolderTaskInstanceStartTimes.clear();
			
			//Identify the number of instaces for this schedule and store the details in totalInstances variable
			DataObject taskInputDataObject = CommonUtil.getPersistence().get("Task_Input", 
					new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			// totalPublicInstances starts from zero here, so it ends equal to the number of
			// Task_Input rows for this schedule.
			Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");
			while(taskInputRows.hasNext()) {
				taskInputRows.next();
				++this.totalPublicInstances;
			}
			
			//Need to remove all rows in the public folder content tables
			Connection connection = null;
			// A failed delete is rethrown after the statement and connection are closed, leaving
			// the instance unrecorded and the counted total in place.
			Statement statement = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				statement = connection.createStatement();
				logger.log(Level.INFO, "Deleting the public folder content table rows");
				statement.executeUpdate("delete from PublicFolderMsgs");
				statement.executeUpdate("delete from PublicAttachments");
				statement.executeUpdate("delete from PublicMsgSubjectKeys");
				statement.executeUpdate("delete from PublicMsgBodyKeys");
				statement.executeUpdate("delete from PublicAttachFileNameKeys");
				statement.executeUpdate("delete from PublicAttachFileExtnKeys");
				statement.executeUpdate("delete from PublicAttachFileSizeKeys");
				statement.executeUpdate("delete from PublicMsgSubjectMatched");
				statement.executeUpdate("delete from PublicMsgBodyMatched");
				statement.executeUpdate("delete from PublicAttachFileNameMatched");
				statement.executeUpdate("delete from PublicAttachFileExtnMatched");
				statement.executeUpdate("delete from PublicAttachFileSizeMatched");
			} catch(Exception e) {
				throw e;
			} finally {
				DBUtil.safeClose(statement, connection);
			}
		} else {
			//there is already a running task that needs to be processed
			Enumeration<Long> elements = this.publicFolderTaskInstanceStartTimes.elements();
			Enumeration<Long> keys = this.publicFolderTaskInstanceStartTimes.keys();
			
			while(keys.hasMoreElements()) {
				Long tempStartTime = elements.nextElement();
				Long tempInstanceID = keys.nextElement();
				
				// Refuses only when the same ID is already stored with a strictly earlier start;
				// an equal or later stored time is overwritten by the put below.
				if(tempInstanceID.equals(publicFolderTaskInstanceID) && tempStartTime < publicFolderTaskInstanceStartTime) {
					logger.log(Level.INFO, "There is already one public folder content gathering running..please wait for some time and try again..");
					proceedWithTaskExecution = false;
					break;
				}
			}
			
			if(proceedWithTaskExecution) {
				this.publicFolderTaskInstanceStartTimes.put(publicFolderTaskInstanceID, publicFolderTaskInstanceStartTime);
			} else {
				return proceedWithTaskExecution;
			}
		}
		this.publicFolderTaskInstanceStartTimes.put(publicFolderTaskInstanceID, publicFolderTaskInstanceStartTime);
		return proceedWithTaskExecution;
	}
	
	/**
	 * Marks one public instance finished. The counters and map are reset only when the map is
	 * empty and the completed count equals totalPublicInstances.
	 */
	public synchronized void removePublicFolderTaskInstance(Long publicFolderTaskInstanceID) {
		this.publicFolderTaskInstanceStartTimes.remove(publicFolderTaskInstanceID);
		
		++this.noOfPubInstancesCompleted;
		
		if(this.publicFolderTaskInstanceStartTimes.isEmpty() && this.totalPublicInstances == this.noOfPubInstancesCompleted) {
			//all the instances must have completed...
			
			//reset the generated id's for folders,messages and attachments
			this.publicFolderID = 0;
			this.publicMessageID = 0;
			this.publicAttachmentID = 0;
			
			//reset the counters
			this.totalPublicInstances = 0;
			this.noOfPubInstancesCompleted = 0;
			
			//clear the hash table
			this.publicFolderTaskInstanceStartTimes.clear();
		}
	}
	
	/**
	 * Uses pre-increment, unlike the mailbox getters. After a reset the first call moves
	 * publicFolderID from 0 to 1 and returns 1*1000+1 = 1001, so public blocks start one block
	 * higher than mailbox blocks.
	 */
	public synchronized long getPublicFolderIDRange() {
		return ((++this.publicFolderID * this.incrementCount) + 1); //1001,2001,3001,...
	}
	
	/**
	 * Same pre-increment scheme with its own counter, giving 1001, 2001 and so on after each
	 * reset.
	 */
	public synchronized long getPublicMessageIDRange() {
		return ((++this.publicMessageID * this.incrementCount) + 1); //1001,2001,3001,...
	}
	
	/**
	 * Attachment blocks follow the same scheme and restart at 1001 after each reset.
	 */
	public synchronized long getPublicAttachmentIDRange() {
		return ((++this.publicAttachmentID * this.incrementCount) + 1); //1001,2001,3001,...
	}
	
	/**
	 * Reads MAILBOX_ID from the legacy-DN cache, keyed by the DN and org joined with "|**|"; for
	 * example, DN d and org 5 give the key "d|**|5". Returns -1 when nothing is cached. A
	 * non-numeric cached value makes parseLong throw.
	 */
	public long getMailboxID(String legacyExchangeDN, String orgId) {
		long mailboxID = -1;
		CacheManager cm = CacheManager.getInstance();
		Object cacheValue = cm.getCacheValue("MailboxLegacyDNCache", legacyExchangeDN+"|**|"+orgId, "MAILBOX_ID");
		if(cacheValue != null) {
			mailboxID = Long.parseLong((cacheValue.toString()));
		}
		return mailboxID;
	}
	
	/**
	 * Queries PublicFolderProperties by FOLDER_SOURCE_KEY and returns PUBLIC_FOLDER_ID from the
	 * row getRow yields, or -1 when none matches. Persistence errors propagate to the caller.
	 */
	public long getPublicFolderID(String publicFolderSourceKey) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		long publicFolderID = -1;
		
		DataObject publicFolderDataObject = persistence.get("PublicFolderProperties", new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_SOURCE_KEY"),
				publicFolderSourceKey, QueryConstants.EQUAL, false));
		Row publicFolderRow = publicFolderDataObject.getRow("PublicFolderProperties");
		if(publicFolderRow != null) {
			publicFolderID = (Long)publicFolderRow.get("PUBLIC_FOLDER_ID");
		}
		
		return publicFolderID;
	}
	
	/**
	 * Uses the same cache and key scheme as getMailboxID, but reads the display name and returns
	 * the empty string when nothing is cached.
	 */
	public String getMailboxDisplayName(String legacyExchangeDN, String orgId) throws Exception {
		String mailboxDisplayName = "";
		CacheManager cm = CacheManager.getInstance();
		Object cacheValue = cm.getCacheValue("MailboxLegacyDNCache", legacyExchangeDN+"|**|"+orgId, "MAILBOX_DISPLAY_NAME");
		if(cacheValue != null) {
			mailboxDisplayName = cacheValue.toString();
		}
		return mailboxDisplayName;
	}
	
	/**
	 * Same lookup as getPublicFolderID, but returns FOLDER_NAME, or the empty string when no row
	 * matches.
	 */
	public String getPublicFolderName(String publicFolderSourceKey) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		String publicFolderName = "";
		
		DataObject publicFolderDataObject = persistence.get("PublicFolderProperties", new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_SOURCE_KEY"),
				publicFolderSourceKey, QueryConstants.EQUAL, false));
		Row publicFolderRow = publicFolderDataObject.getRow("PublicFolderProperties");
		if(publicFolderRow != null) {
			publicFolderName = (String)publicFolderRow.get("FOLDER_NAME");
		}
		
		return publicFolderName;
	}
	
	/**
	 * Both a missing cache value and any exception, including a cached value that is not a Long,
	 * produce -1. Callers therefore see absence and failure the same way.
	 */
	public long getPfIdFromName(String publicFolderName) throws Exception {
		long publicFolderID  = -1;
		try{
			CacheManager cm = CacheManager.getInstance();
			// String.valueOf turns a null name into the key "null" instead of throwing.
			Object publicFolderId = cm.getCacheValue("PublicFolderNameCache", String.valueOf(publicFolderName), "PUBLIC_FOLDER_ID");
			if(publicFolderId == null){
				return publicFolderID;
			}
			return (Long)publicFolderId;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return publicFolderID;
	}

	/**
	 * Same pattern as getPfIdFromName, but keyed by entry ID in the entry cache. It returns -1 on
	 * a miss or on any exception.
	 */
	public long getPfIdFromEntryID(String entryID) throws Exception {
		long publicFolderID  = -1;
		try{
			CacheManager cm = CacheManager.getInstance();
			Object publicFolderId = cm.getCacheValue("PublicFolderEntryCache", String.valueOf(entryID), "PUBLIC_FOLDER_ID");
			if(publicFolderId == null){
				return publicFolderID;
			}
			return (Long)publicFolderId;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return publicFolderID;
	}
	
 
 /*
  * Method to return the keywords specified for all the filters in a dataobject for that particular filter (method was necessary since there will
  * be more than one row in the dataobject which is checked with filter_name)
  */
 public static String getFilterKeys(DataObject contentDO, String filterName) throws Exception{
	 // Appends each FILTER_VALUE of the named filter followed by ";". For example, values a and b
	 // give "a;b;", and no matching rows give the empty string.
	 Iterator<Row> it;
	 String key = "";
	 it = contentDO.getRows("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),filterName,QueryConstants.EQUAL));

	 while(it.hasNext()){
		 Row row = it.next(); 
		 key = key + row.get("FILTER_VALUE") + ";";
	 }
	 
	 // Removes one of two trailing semicolons, which occur when the last value itself ends in ";".
	 // For example, "x;" becomes "x;;" and is cut back to "x;".
	 if(key.endsWith(";;")){
		 key = key.substring(0,key.length()-1);
	 }
	 
	 return key;
 }

	/**
	 * Inner-joins Task_Input to TaskEngine_Task on TASK_ID to find the schedule of the task named
	 * Mailbox Content.
	 */
	public static Long getContentScheduleId() throws Exception {
		Long scheduleID = 0L;
		Table baseTable = Table.getTable("Task_Input");
		Table joinTable = Table.getTable("TaskEngine_Task");
		SelectQuery query = new SelectQueryImpl(baseTable);
		String [] columnList = { "INSTANCE_ID", "SCHEDULE_ID", "TASK_ID" };
		query.addSelectColumns(DBUtil.getSelectColumnList("Task_Input", columnList));
		String [] colList2={ "TASK_ID", "TASK_NAME" };
		query.addSelectColumns(DBUtil.getSelectColumnList("TaskEngine_Task", colList2));
		Join join = new Join(baseTable, joinTable, new String[] {"TASK_ID"}, 
				new String[] { "TASK_ID" }, Join.INNER_JOIN);
		query.addJoin(join);
		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "Mailbox Content", QueryConstants.EQUAL);
		query.setCriteria(c);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		// Only the first joined row is read, so with several matching rows the result depends on
		// row order. With no match the method returns 0.
		if(dataObject.size("Task_Input") > 0){
			Row r = dataObject.getFirstRow("Task_Input");
			scheduleID =  (Long)r.get("SCHEDULE_ID");
		}
		return scheduleID;
	}
/**
 * Copies the keyword rows of the one filter a report title refers to onto inputdataID. It prefers
 * the rows saved under the earlier schedule and falls back to the built-in default rows. Every
 * exception is printed and swallowed, so callers never see a failure.
 */
public static void updateInputDataIdforDefaultContentInputs(String reportTitle,Long inputdataID,Long oldTaskscheduleId){
	try{
		// A title of exactly "-", in any case, skips all reads and writes.
		if(!reportTitle.equalsIgnoreCase("-")){
			DataObject contentDO;
			// Loads every ContentKeywords row once. The filter lookups and the duplicate check
			// below both run in memory on this DataObject, and all new rows are saved with a
			// single update.
			contentDO = CommonUtil.getPersistence().get("ContentKeywords",(Criteria) null);
			
			Iterator<Row> it = null;
			// Each branch matches the title against the mailbox and public-folder resource keys,
			// or against a lower-cased English phrase. contains is case-sensitive, so the third
			// test only matches a title that holds the phrase in lower case.
			if(reportTitle.contains("erp.report.mailboxContent.msgBySubKey.report_title_messages_by_subject_keyword") || reportTitle.contains("erp.report.publicFolderContent.msgBySubKey.report_title_messages_by_subject_keyword")
					|| reportTitle.contains("Messages by subject".toLowerCase())){
				// Prefers rows saved under the earlier schedule for this filter. When there are
				// none, it falls back to the rows with the fixed CONTENT_FILTER_ID for this
				// filter: -1 for subject, -2 for body, -3 for file name, -4 for extension and -5
				// for size.
				Criteria crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, QueryConstants.EQUAL);
				it = contentDO.getRows("ContentKeywords",crit.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Message Subject",QueryConstants.EQUAL)));
	    		if(!it.hasNext()){
	    			Criteria criteria = new Criteria(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"),-1L, QueryConstants.EQUAL);
	    			it = contentDO.getRows("ContentKeywords",criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Message Subject",QueryConstants.EQUAL)));
	    		}
			}else if(reportTitle.contains("erp.report.mailboxContent.msgByBodyKey.report_title_messages_by_body_keyword") || reportTitle.contains("erp.report.publicFolderContent.msgByBodyKey.report_title_messages_by_body_keyword")
					|| reportTitle.contains("Messages by body".toLowerCase())){
				Criteria crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, QueryConstants.EQUAL);
				it = contentDO.getRows("ContentKeywords",crit.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Message Body",QueryConstants.EQUAL)));
				if(!it.hasNext()){
				    Criteria criteria = new Criteria(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"),-2L, QueryConstants.EQUAL);
				    it = contentDO.getRows("ContentKeywords",criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Message Body",QueryConstants.EQUAL)));
				}
			}else if(reportTitle.contains("erp.report.mailboxContent.msgByAttachFileNameKey.report_title_attachments_by_file_name_keyword") || reportTitle.contains("erp.report.publicFolderContent.msgByAttachFileNameKey.report_title_attachments_by_file_name_keyword")
					|| reportTitle.contains("Attachments by File Name".toLowerCase())){
				Criteria crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, QueryConstants.EQUAL);
				it = contentDO.getRows("ContentKeywords",crit.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Name",QueryConstants.EQUAL)));
				if(!it.hasNext()){
					Criteria criteria = new Criteria(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"),-3L, QueryConstants.EQUAL);
					it = contentDO.getRows("ContentKeywords",criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Name",QueryConstants.EQUAL)));
				}
			}else if(reportTitle.contains("erp.report.mailboxContent.msgByAttachFileExtKey.report_title_attachments_by_file_extension_keyword") || reportTitle.contains("erp.report.publicFolderContent.msgByAttachFileExtKey.report_title_attachments_by_file_extension_keyword")
					|| reportTitle.contains("Attachments by File Extension Keyword".toLowerCase())) {
				Criteria crit = new Criteria(Column.getColumn("ContentKeywords","SCHEDULE_ID"), oldTaskscheduleId, QueryConstants.EQUAL);
				it = contentDO.getRows("ContentKeywords",crit.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Extension",QueryConstants.EQUAL)));
				if(!it.hasNext()){
					Criteria criteria = new Criteria(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"),-4L, QueryConstants.EQUAL);
					it = contentDO.getRows("ContentKeywords",criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Extension",QueryConstants.EQUAL)));
				}
			}else if(reportTitle.contains("erp.report.mailboxContent.msgByAttachFileSize.report_title_attachments_by_file_size") ||reportTitle.contains("erp.report.publicFolderContent.msgByAttachFileSize.report_title_attachments_by_file_size")
					|| reportTitle.contains("Attachments by File Size".toLowerCase())) {
				Criteria crit = new Criteria(Column.getColumn("ContentKeywords","SCHEDULE_ID"), oldTaskscheduleId, QueryConstants.EQUAL);
				it = contentDO.getRows("ContentKeywords",crit.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Size",QueryConstants.EQUAL)));
				if(!it.hasNext()){
					Criteria criteria = new Criteria(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"),-5L, QueryConstants.EQUAL);
					it = contentDO.getRows("ContentKeywords",criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),"Attachment File Size",QueryConstants.EQUAL)));
				}
			}
			// Each selected row is copied as a new row bound to inputdataID. The source rows are
			// left unchanged.
			while(it.hasNext()){
				Row row = it.next();
				String filterName = (String)row.get("FILTER_NAME");
				String filterRelation = (String)row.get("FILTER_RELATION");
				String filterValue = (String)row.get("FILTER_VALUE");
				// The duplicate test matches name, relation and value plus this input ID. For
				// example, a Message Subject CONTAINS row already on this input is not copied
				// again, but the same keyword on another input is. Copies from an earlier schedule
				// skip this test.
				if(oldTaskscheduleId == -1L){//no earlier schedule: skip keywords already added for this input
					Criteria criteria = new Criteria(Column.getColumn("ContentKeywords","FILTER_NAME"),(String)row.get("FILTER_NAME"), QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_RELATION"),(String)row.get("FILTER_RELATION"), QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("ContentKeywords","FILTER_VALUE"),(String)row.get("FILTER_VALUE"), QueryConstants.EQUAL));
					criteria = criteria.and(new Criteria(Column.getColumn("ContentKeywords","INPUT_DATA_ID"),inputdataID, QueryConstants.EQUAL));
					if(contentDO.getRow("ContentKeywords",criteria) != null){
						continue;
					}
				}
				Row contentGatheringKeywordsRow= new Row("ContentKeywords");
				contentGatheringKeywordsRow.set("INPUT_DATA_ID", inputdataID);
				contentGatheringKeywordsRow.set("FILTER_NAME", filterName);
				contentGatheringKeywordsRow.set("FILTER_RELATION", filterRelation);
				contentGatheringKeywordsRow.set("FILTER_VALUE", filterValue);
				contentDO.addRow(contentGatheringKeywordsRow);
			}
			// Persists every row added above in one call.
			CommonUtil.getPersistence().update(contentDO);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
}
/**
 * Runs the keyword copy for the mailbox content task and then the public-folder content task of
 * the org. Each uses that task's org schedule ID, or -1 when the org has none.
 */
public static void addContentdefaultInputs(Long orgID){
	//for mailbox content
	Long mbxcontenttaskId= ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");
	Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, orgID);
	// A missing schedule becomes -1. This makes the copy use the default keyword rows and skip
	// keywords that already exist on the input.
	if(oldmbxTaskscheduleId == null){
		oldmbxTaskscheduleId = -1L;
	}
	updatedefaultMbxContentInputs(orgID,oldmbxTaskscheduleId);
	
	//for public folder content
	Long pfcontenttaskId= ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");
	Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId, orgID);
	if(oldpfTaskscheduleId == null){
		oldpfTaskscheduleId = -1L;
	}
	updatedefaultPfContentInputs(orgID,oldpfTaskscheduleId);
}


/**
 * For each mailbox content report configuration of the org, it resolves the report title and input
 * data ID and copies the matching keywords. Each call catches its own errors, so one failing
 * configuration does not stop the loop.
 */
public static void updatedefaultMbxContentInputs(Long orgID, Long oldTaskscheduleId){
	try{
		Long mailboxContentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
		Table AUDReportConfig = Table.getTable("AUDReportConfig");
		SelectQuery sqdata = new SelectQueryImpl(AUDReportConfig);
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID")); 
	   
	    // Reads every AUDReportConfig row through the cached persistence. Filtering by category
	    // and org happens in memory below, so the query itself has no criteria.
	    DataObject dataipDO  = CommonUtil.getCachedPersistence().get(sqdata);
	    
	    Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"),mailboxContentcatid,QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"),orgID,QueryConstants.EQUAL));
		Iterator<Row> configItr = dataipDO.getRows("AUDReportConfig",c);
    
		while (configItr.hasNext()){
		Row configRow = configItr.next();
		Long categoryId = (Long)configRow.get("CATEGORY_ID");
		Long reportId = (Long)configRow.get("REPORT_ID");
		Long inputId = (Long)configRow.get("INPUT_ID");
		String reportTitle = AuditCategoryHandler.getreportTitle(reportId);
		// The public-folder method passes 10L here instead of 9L. That constant and the category
		// name are the only differences between the two methods.
		Long inputdataID = AuditCategoryHandler.getinputdataid(inputId,9L);
		updateInputDataIdforDefaultContentInputs(reportTitle,inputdataID,oldTaskscheduleId);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
}

/**
 * Public-folder counterpart of updatedefaultMbxContentInputs. It differs only in the category key
 * and in the second argument passed to getinputdataid.
 */
public static void updatedefaultPfContentInputs(Long orgID, Long oldTaskscheduleId){
	try{
		
		Long mailboxContentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
		Table AUDReportConfig = Table.getTable("AUDReportConfig");
		SelectQuery sqdata = new SelectQueryImpl(AUDReportConfig);
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
	    sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID")); 
	   
	    DataObject dataipDO  = CommonUtil.getCachedPersistence().get(sqdata);
	    
	    Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"),mailboxContentcatid,QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"),orgID,QueryConstants.EQUAL));
		Iterator<Row> configItr = dataipDO.getRows("AUDReportConfig",c);
    
		while (configItr.hasNext()){
		Row configRow = configItr.next();
		Long categoryId = (Long)configRow.get("CATEGORY_ID");
		Long reportId = (Long)configRow.get("REPORT_ID");
		Long inputId = (Long)configRow.get("INPUT_ID");
		String reportTitle = AuditCategoryHandler.getreportTitle(reportId);
		Long inputdataID = AuditCategoryHandler.getinputdataid(inputId,10L);
		updateInputDataIdforDefaultContentInputs(reportTitle,inputdataID,oldTaskscheduleId);
		}
	}catch(Exception e){
		e.printStackTrace();
	}
}

 
 /**
  * Internal filter names, in the same order as getmailboxContentFilterDisplayNames, so index i of
  * one labels index i of the other. Attachment File Size is not listed here and is read through
  * getContentAttachmentFileSizeDetails instead.
  */
 public static String[] getMailboxContentFilterNames(){
	 return new String[]{"Message Subject","Message Body","Attachment File Name","Attachment File Extension"};
 }
 
 /**
  * Reads the labels from the current bundle on each call. A missing key makes getString throw
  * MissingResourceException.
  */
 public static String[] getmailboxContentFilterDisplayNames(){
	 ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
	 return new String[]{rb.getString("erp.admin.taskScheduling.text_message_subject"),rb.getString("erp.admin.taskScheduling.text_message_body"),rb.getString("erp.admin.taskScheduling.text_attachment_file_name"),rb.getString("erp.admin.taskScheduling.text_attachment_file_extension")};
 }
 
 /**
  * One-element array, paired by index with getRelationDisplayName.
  */
 public static String[] getRelationName(){
	 return new String[]{"CONTAINS"};
 }
 
 /**
  * Returns the localized label for CONTAINS at index 0.
  */
 public static String[] getRelationDisplayName(){
	 ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
	 return new String[]{rb.getString("erp.audit.ActionConstants.contains")};
 }
 
 
 /*
  * Methods to get the content filter details (inputs) stored for the given input data id
  */
  public static ArrayList getContentFilterList(Long inputDataID){
	 // Returns one HashMap per keyword row of the input, with keys filterName, filterRelation and
	 // filterValue. Attachment File Size rows are left out, matched case-insensitively. On any
	 // exception the trace is printed and the list gathered so far is returned.
	 ArrayList filterList = new ArrayList();
	 try{
        DataObject contentGatheringDataObject = CommonUtil.getPersistence().get("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","INPUT_DATA_ID"),inputDataID,QueryConstants.EQUAL));
        Iterator<Row> it = contentGatheringDataObject.getRows("ContentKeywords");
        
        while(it.hasNext()){
        	Row row = it.next();
        	String filterName = (String)row.get("FILTER_NAME");
        	if(!filterName.equalsIgnoreCase("Attachment File Size")){
        		HashMap map = new HashMap();
        		map.put("filterName",filterName);
            	map.put("filterRelation",row.get("FILTER_RELATION"));
            	map.put("filterValue",row.get("FILTER_VALUE"));
            	filterList.add(map);
        	}
        }
	 }catch(Exception e){
		 e.printStackTrace();
	 }
	 return filterList;
 } 
  
  /* Method to get Attachment File Size Related details from contents table
   * 
   */
  public static HashMap getContentAttachmentFileSizeDetails(Long inputDataID){
		 // Returns one flat map with the same three keys, filled from the Attachment File Size
		 // row. If several such rows exist, each overwrites the previous one, so the last one
		 // iterated wins. With no such row the map is empty.
		 HashMap filterList = new HashMap();
		 try{
	        DataObject contentGatheringDataObject = CommonUtil.getPersistence().get("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","INPUT_DATA_ID"),inputDataID,QueryConstants.EQUAL));
	        Iterator<Row> it = contentGatheringDataObject.getRows("ContentKeywords");
	        
	        while(it.hasNext()){
	        	Row row = it.next();
	        	String filterName = (String)row.get("FILTER_NAME");
	        	if(filterName.equalsIgnoreCase("Attachment File Size")){
	        		
	                	filterList.put("filterName",filterName);
	                	filterList.put("filterRelation",row.get("FILTER_RELATION"));
	                	filterList.put("filterValue",row.get("FILTER_VALUE"));
	        	}
	        }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 return filterList;
	} 
  
  
  /**
   * Operators stored as FILTER_RELATION, index-aligned with
   * getattachmentFileSizeRelationLabelValues. Only the last pair differs: "==" is stored while "="
   * is shown.
   */
  public static String[] getattachmentFileSizeRelationValues(){
		return new String[] { ">",
				"<", "!=",
				"<=",
				">=", "==" };
	}
  
  /**
   * Display labels for the stored operators; index 5 shows "=" for the stored "==".
   */
  public static String[] getattachmentFileSizeRelationLabelValues() {
		return new String[] { ">", "<", "!=", "<=", ">=", "=" };
	}
  
 //Method to add the particular filter details from json to dataobject 
 public static DataObject addContentKeyword(DataObject contentGatheringKeywordsDataObject,JSONObject filterJson,Long inputDataID){
	 // Each value of filterJson must itself be a JSON string holding filterName, filterRelation
	 // and filterValue. One row per key is added to the passed DataObject, which is also returned,
	 // and nothing is persisted here. If a value fails to parse, the rows added before it stay and
	 // the remaining keys are skipped.
	 try{
		 Iterator keyItr = filterJson.keys();
		 while(keyItr.hasNext()){
			 String key = (String)keyItr.next();
			 Row contentGatheringKeywordsRow= new Row("ContentKeywords");
		     JSONObject json = new JSONObject((String)filterJson.get(key));
		     contentGatheringKeywordsRow.set("INPUT_DATA_ID", inputDataID);
		     contentGatheringKeywordsRow.set("FILTER_NAME", json.get("filterName"));
		     contentGatheringKeywordsRow.set("FILTER_RELATION", json.get("filterRelation"));
		     contentGatheringKeywordsRow.set("FILTER_VALUE", json.get("filterValue"));
		     contentGatheringKeywordsDataObject.addRow(contentGatheringKeywordsRow);
		 }
	 }catch(Exception e){
		 e.printStackTrace();
	 }
	 
     return contentGatheringKeywordsDataObject;
 }
 
 /*
  * Gets the Mailbox age of message folder datas for selected mailbox
  * @param table Name
  * @param Mailbox Id
  * @param fromDate(yyyy-mm-dd HH:mm:ss.S)
  * @param endDate(yyyy-mm-dd HH:mm:ss.S)
  */
	 public static JSONArray getAgeOfMessageFolderData(String tableName , Object mbxId, String startTime , String endTime){
			// Returns one [folder name, message count, size in MB] array per FOLDER_NAME for the
			// given mailbox. tableName is joined into the SQL text, while the mailbox ID and dates
			// are bound parameters.
			JSONArray dataList = new JSONArray();
			QueryGeneratorFactory.getInstance().getQueryGenerator();
			RelationalAPI rapi = RelationalAPI.getInstance();
			Connection con = null;
			PreparedStatement preparedStatement = null;
			ResultSet result = null;
			try {
				con = rapi.getConnection();
				String query = "SELECT FOLDER_NAME, COUNT(MSG_ID) as ITEM_COUNT, SUM(ITEM_SIZE) as ITEM_SIZE FROM "+ tableName +" WHERE MAILBOX_ID=?";
				// The date filter is added only when both bounds are non-empty; a single bound is
				// ignored. Bounds must match yyyy-MM-dd HH:mm:ss.S, otherwise parse throws before
				// the query runs and an empty array is returned.
				if(startTime != null && !startTime.equals("") && endTime != null && !endTime.equals("")){
					query += " AND DATE_TIME_CREATED BETWEEN ? AND ?";
				}
				query += " GROUP BY FOLDER_NAME";
				preparedStatement = con.prepareStatement(query); 
				// mbxId may be any object whose toString is a long, for example a String or a
				// Long.
				preparedStatement.setLong(1, Long.parseLong(mbxId.toString()));
		 		
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
				if(startTime != null && !startTime.equals("") && endTime != null && !endTime.equals("")){
					preparedStatement.setTimestamp(2, new Timestamp(sdf.parse(startTime).getTime()));
					preparedStatement.setTimestamp(3, new Timestamp(sdf.parse(endTime).getTime()));
				}
				result = preparedStatement.executeQuery();
				
				while (result.next()) {
					JSONArray data = new JSONArray();
					data.put(result.getString("FOLDER_NAME"));
					data.put(result.getLong("ITEM_COUNT"));
					Long msgSize = result.getLong("ITEM_SIZE");
					// Converts bytes to megabytes; for example, 1572864 / 1048576.0 = 1.5. The
					// default-locale DecimalFormat keeps at most four fraction digits, and its
					// grouping and decimal separators follow the JVM locale.
					Double size = (msgSize/(1024 * 1024.0));
					DecimalFormat format = new DecimalFormat();
					format.setMaximumFractionDigits(4);					
					data.put(format.format(size));
					dataList.put(data);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				DBUtil.safeClose(result, preparedStatement, con);
			}
			return dataList;
	 }
	 
	 /**
	  * Maps each server ID to the managed, non-deleted mailbox IDs on it. An empty mailboxIDs list
	  * selects all managed, non-deleted servers of the org. Otherwise mailboxIDs is only checked
	  * for size, and the IDs come from the comma-separated dataSources. Errors are printed and the
	  * map built so far is returned.
	  */
	 public synchronized HashMap<Long,ArrayList<Long>> getServerSourceMap(ArrayList<String> mailboxIDs, String dataSources,Long orgID){
		 Connection conn = null;
		 Statement stmt = null;
		 ResultSet rs = null;
		 ArrayList<Long> serverIDs = new ArrayList<Long>();
		 HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
		 try{
			 EmpUtil.log(2, "ContentUtil::getServerSourceMap() method Begins ...");
			 conn = RelationalAPI.getInstance().getConnection();
			 stmt = conn.createStatement();
			 if(mailboxIDs.size() == 0){
				 EmpUtil.log(1, "ContentUtil::getServerSourceMap() adding all mailboxes ...");
				 // All server IDs are collected first, because each later executeQuery on the same
				 // statement closes the previous ResultSet.
				 rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers WHERE Servers.STATUS = 'Managed' AND Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" AND Servers.ORG_ID = "+orgID.toString()); 
					while(rs.next()){
						serverIDs.add(rs.getLong(1)); 
					}
					for(int i=0; i<serverIDs.size(); i++){
						// Servers with no qualifying mailbox get no entry in the map.
						rs = stmt.executeQuery("SELECT MAILBOX_ID FROM Mailbox WHERE SERVER_ID="+serverIDs.get(i)+" AND Mailbox.MANAGED="+DBUtil.getDBBooleanValue("true")+" AND Mailbox.DELETED="+DBUtil.getDBBooleanValue("false"));
						ArrayList<Long> mbxIDs = new ArrayList<Long>();
						while(rs.next()){
							mbxIDs.add(rs.getLong(1));
						} 
						if(mbxIDs.size() > 0){
							serverSourcesMap.put(serverIDs.get(i), mbxIDs);
						}
					} 
			 }else{
				 EmpUtil.log(1, "ContentUtil::getServerSourceMap() adding selective mbx ...");
				 // toIdList parses every element as a long before it enters the IN list. A
				 // malformed element throws NumberFormatException, which leaves the map empty.
				 rs = stmt.executeQuery("SELECT SERVER_ID, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN("+toIdList(dataSources)+") AND MANAGED="+DBUtil.getDBBooleanValue("true")+" AND Mailbox.DELETED="+DBUtil.getDBBooleanValue("false"));
				 while(rs.next()){
					 Long serverID = rs.getLong(1);
					 Long mbxID = rs.getLong(2);
					 // Groups rows by server and drops repeated mailbox IDs. For example, rows
					 // (5,10), (5,11), (5,10), (6,12) give {5=[10,11], 6=[12]}.
					 if(serverSourcesMap.containsKey(serverID)){
						 ArrayList<Long> tempMbxIDs = serverSourcesMap.get(serverID);
						 if(!tempMbxIDs.contains(mbxID)){
							 tempMbxIDs.add(mbxID);
							 serverSourcesMap.put(serverID, tempMbxIDs); 
						 }
					 }else{
						 ArrayList<Long> tempMbxIDs = new ArrayList<Long>();
						 tempMbxIDs.add(mbxID);
						 serverSourcesMap.put(serverID, tempMbxIDs);
					 }
				 }
				
			 }
			 EmpUtil.log(2, "ContentUtil::getServerSourceMap() method Ends ...");
		 }catch(Exception e){
			 e.printStackTrace();
		 }finally{
			 DBUtil.safeClose(rs, stmt, conn); 
		 }
		 return serverSourcesMap;
	 }
	 
	 /**
	  * Records as access-denied the mailboxes of the given addresses for this org and server,
	  * inserting one AccessDeniedMbx row per new mailbox. Errors inside the try are printed and
	  * swallowed.
	  */
	 public synchronized void setAccessDeniedMbxDO(ArrayList<String> notCollectedmbx, Long orgID, Long serverID) {
		 Map<String, Long> emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getMailboxEmailMailboxIdMap();
		 ArrayList<Long> mbxIDs =  new ArrayList<Long>();
		 try {
			 for(int i=0; i<notCollectedmbx.size(); i++){
				 // Each address is upper-cased before the lookup. Addresses not found in the map
				 // are dropped without notice.
				 if(emailIdMap.containsKey(notCollectedmbx.get(i).toUpperCase())){
					mbxIDs.add(emailIdMap.get(notCollectedmbx.get(i).toUpperCase()));
				 }
			 }
			 // Mailbox IDs already recorded for this server are taken out of the list first, so a
			 // previously recorded pair is not added again.
			 mbxIDs = getMbxIds(mbxIDs, serverID);
			 if(mbxIDs.size() != 0){
				 // The new rows are added to the loaded table and saved with one update.
				 DataObject mbxDO = CommonUtil.getPersistence().get("AccessDeniedMbx", (Criteria) null);
				 for(int i=0; i<mbxIDs.size(); i++){
					 Row row = new Row("AccessDeniedMbx");
					 row.set("MAILBOX_ID", mbxIDs.get(i));
					 row.set("ORG_ID", orgID);
					 row.set("SERVER_ID", serverID);
					 mbxDO.addRow(row);
				 }
				 CommonUtil.getPersistence().update(mbxDO);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds a comma-separated list from parsed longs. For example, " 10, 11" becomes "10,11".
	 * Any element that is not a long, including an empty one, throws NumberFormatException.
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(Long.parseLong(id.trim()));
		}
		return sb.toString();
	}

	/**
	 * Filters the caller's list in place and returns the same list. The cast to Long makes remove
	 * use remove(Object), which deletes a matching value, not the element at that index, and only
	 * its first occurrence. On error the list is returned as filtered so far.
	 */
	private static ArrayList getMbxIds(ArrayList<Long> mbxIDs, Long serverID) {
		try {
			Row row = new Row();
			Criteria criteria = new Criteria(Column.getColumn("AccessDeniedMbx", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			DataObject mbxIdDataObject = DataAccess.get("AccessDeniedMbx", criteria);
			if (mbxIdDataObject.size("AccessDeniedMbx") > 0) {
				Iterator<Row> mbxIdIterator = mbxIdDataObject.getRows("AccessDeniedMbx");
				while (mbxIdIterator.hasNext()) {
					row = mbxIdIterator.next();
					mbxIDs.remove((Long)row.get("MAILBOX_ID"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mbxIDs;
	}
	 
	 /**
	  * Delegates with no entry IDs, so the result comes from pfIDs alone.
	  */
	 public synchronized HashMap<String, ArrayList> getPfIdEntyMap(Long[] pfIDs, Long orgID){
		 return getPfIdEntyMap(pfIDs, orgID, null);
	 }
	 
	 /**
	  * Builds two index-aligned lists under PF_ID_LIST and ENTRY_ID_LIST. Folder IDs take
	  * precedence: when pfIDs has elements, entry IDs are looked up for them and entryIds is
	  * ignored. Otherwise folder IDs are looked up for entryIds. When both inputs are null or
	  * empty, both lists are empty.
	  */
	 public synchronized HashMap<String, ArrayList> getPfIdEntyMap(Long[] pfIDs, Long orgID, String[] entryIds){
		 HashMap<String, ArrayList> retVal = new HashMap<String, ArrayList>();
		 ArrayList<String> entryIdList = new ArrayList<String>();
		 ArrayList<Long> pfIdList = new ArrayList<Long>();
		 CacheManager cm = CacheManager.getInstance();
		 Long PUBLIC_FOLDER_ID;
		 String entryid;
		 try{
			 if(pfIDs != null && pfIDs.length != 0){
				 for (Long pfID : pfIDs) {
					 // String.valueOf turns a missing cache value into the text "null" in the
					 // list, not a null element.
					 entryid = String.valueOf(cm.getCacheValue("PublicFolderIdCache", String.valueOf(pfID), "ENTRYID"));
					 pfIdList.add(pfID);
					 entryIdList.add(entryid);
				 }
			 }else if(entryIds != null && entryIds.length != 0){
				 for (String entryId : entryIds) {
					 // A missing cache value leaves a null element, which keeps the two lists
					 // aligned.
					 PUBLIC_FOLDER_ID = (Long) cm.getCacheValue("PublicFolderEntryCache", entryId, "PUBLIC_FOLDER_ID");
					 pfIdList.add(PUBLIC_FOLDER_ID);
					 entryIdList.add(entryId);
				 }
			 }
			 retVal.put("PF_ID_LIST", pfIdList);
			 retVal.put("ENTRY_ID_LIST", entryIdList);
		 }catch(Exception ex){
			 ex.printStackTrace();
		 }
		 return retVal;
	 }
	 
	 /**
	  * For MSSQL, the file is first copied to a UTF-16LE sibling. A load-data statement is then
	  * generated for the table and columns, using tab fields, the platform line separator and
	  * double-quote enclosure, and logged at FINE. The finally block deletes the source file and
	  * any encoded copy in every case, including after an exception.
	  */
	 public synchronized void dumpFileToDB(String tableName, String fileName, String[] columns, boolean isMSSQL) {
		File file = null, finalFile = null;
		try {
			file = new File(fileName);
			String finalFileName = fileName;
			if(isMSSQL) {
				finalFileName = writeDataToEncodedFile(fileName);
				finalFile = new File(finalFileName);
			}
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String lineSeparator = System.getProperty("line.separator");
			// Each backslash in the path is doubled so the path stays literal inside the generated
			// SQL string.
			String sqlQuery = queryGenerator.loadDataQuery(tableName, columns, finalFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");
			EmpUtil.log(Level.FINE, "ContentUtil::dumpFileToDB() sqlQuery: "+sqlQuery);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if(file != null) {
				file.delete();
			}
			if(finalFile != null) {
				finalFile.delete();
			}
		}
	 }
	 
	 /**
	  * Copies fileName line by line into fileName + ".txt" encoded as UTF-16LE, reading with the
	  * platform default charset through FileReader. println writes the platform line separator,
	  * which is the same separator dumpFileToDB passes. An existing target is overwritten, and its
	  * name is returned even if the copy failed.
	  */
	 public synchronized String writeDataToEncodedFile(String fileName) {
		String retVal = fileName+".txt";
		BufferedReader br = null;
		OutputStreamWriter outWriter = null;
		PrintWriter writer = null;
		try {
			outWriter = new OutputStreamWriter(new FileOutputStream(retVal), "UTF-16LE");
			// Autoflush is off, so the explicit flush below writes out the buffered text before
			// the streams close.
			writer = new PrintWriter(outWriter, false);
			br = new BufferedReader(new FileReader(fileName));
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				writer.println(sCurrentLine);
			}
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null) br.close();
				if (writer != null) writer.close();
				if (outWriter != null) outWriter.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return retVal;
	}
	 
	 /**
	  * Returns [subject, delivery time] pairs for one mailbox whose FOLDER_NAME matches folderId
	  * under LIKE, so any % or _ in folderId acts as a wildcard. Subjects are HTML-escaped, and
	  * the delivery time is the column's string form. Errors give an empty or partial array.
	  */
	 public static JSONArray getunreadMailsData(String tableName , Object mbxId, String folderId){
			JSONArray dataList = new JSONArray();
			QueryGeneratorFactory.getInstance().getQueryGenerator();
			RelationalAPI rapi = RelationalAPI.getInstance();
			Connection con = null;	
			ResultSet result = null;
			PreparedStatement preparedStatement = null;
			try {
				con = rapi.getConnection();
				String query = "SELECT MESSAGE_SUBJECT, DELIVERY_TIME FROM "+ tableName +" WHERE MAILBOX_ID=? AND FOLDER_NAME LIKE ?";
				preparedStatement = con.prepareStatement(query);
				preparedStatement.setLong(1, Long.parseLong(mbxId.toString()));
				preparedStatement.setString(2, folderId);
				result = preparedStatement.executeQuery();
				
				while (result.next()) {
					JSONArray data = new JSONArray();
					data.put(CommonUtil.htmlEscape(result.getString("MESSAGE_SUBJECT")));
					data.put(result.getString("DELIVERY_TIME"));
					dataList.put(data);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				DBUtil.safeClose(result, preparedStatement, con);
			}
			return dataList;
	 }
	 
	/**
	 * Returns MAILBOX_ALIAS_NAME from the first Mailbox row with this ID. It returns the empty
	 * string when no row exists, and null when the column itself is null. Errors are printed and
	 * also yield the empty string.
	 */
	public static String getMailboxAliasName(Long mailboxId){
		String mbxName = "";
		try{
			DataObject dataobj = null;
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Mailbox"));
			sql.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
			DataObject mbx = CommonUtil.getPersistence().get("Mailbox",new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.EQUAL));
			if(mbx.size("Mailbox") > 0){
				Row mbxRow = mbx.getFirstRow("Mailbox");
				mbxName = (String)mbxRow.get("MAILBOX_ALIAS_NAME");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return mbxName;
	}
	 
}
