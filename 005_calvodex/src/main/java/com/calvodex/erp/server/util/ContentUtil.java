/*
 * Coordinates mailbox and public folder content-gathering runs, and provides lookups and copies of
 * their keyword filters. One shared instance tracks the task instances of each kind of run and
 * hands out blocks of 1000 IDs per entity type. The first instance of a run counts the schedule's
 * Task_Input rows and empties that run's result tables; later instances only register, and once
 * every counted instance has been removed the counters reset. Static helpers read and write
 * ContentKeywords rows: addContentdefaultInputs resolves each default task's schedule, and the
 * per-category update methods then copy its keywords into every matching report configuration
 * through updateInputDataIdforDefaultContentInputs. Other helpers map servers to mailboxes and
 * public folders to entry IDs, record access-denied mailboxes, sum folder sizes and prepare data
 * files for bulk loading.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.text.DecimalFormat;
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

public class ContentUtil {
	/**
	 * Built eagerly and returned by getContentUtilInstance. All instance state below is shared
	 * through this one object, and the synchronized methods lock on it, so a mailbox call and a
	 * public folder call also wait for each other.
	 */
	private static ContentUtil contentUtil = new ContentUtil();

	// ID range allocation for content gathering: each call reserves a block of
	// incrementCount IDs

	private int totalMailboxInstances;
	/**
	 * Counts removeMailboxTaskInstance calls since the run began. The run's state resets only when
	 * this equals totalMailboxInstances, which is the Task_Input row count taken by the run's
	 * first instance, and no instance is still registered.
	 */
	private int noOfMailboxInstancesCompleted;

	/**
	 * Block counters. Each get...IDRange call turns the current value into a block start and
	 * advances it by one. They return to 0 when a run starts or finishes.
	 */
	private long mailboxFolderID;
	private long mailboxMessageID;
	private long mailboxAttachmentID;

	/**
	 * Public folder counterparts of the mailbox run fields, kept apart so that one kind of run
	 * never resets or advances the other.
	 */
	private int totalPublicInstances;
	private int noOfPubInstancesCompleted;

	private long publicFolderID;
	private long publicMessageID;
	private long publicAttachmentID;

	/**
	 * Width of each reserved ID block. A block starting at s is meant to cover s through s + 999.
	 */
	private final long incrementCount = 1000l;

	/**
	 * Running instance IDs mapped to their start times. An empty map together with a zero total
	 * means no run of that kind is in progress.
	 */
	private Hashtable<Long, Long> mailboxTaskInstanceStartTimes;
	private Hashtable<Long, Long> publicFolderTaskInstanceStartTimes;

	private static Logger logger = Logger.getLogger("ERPLogger");

	private ContentUtil(){
		this.totalMailboxInstances = 0;
		this.noOfMailboxInstancesCompleted = 0;
		this.mailboxFolderID = 0l;
		this.mailboxMessageID = 0l;
		this.mailboxAttachmentID = 0l;

		this.totalPublicInstances = 0;
		this.noOfPubInstancesCompleted = 0;
		this.publicFolderID = 0l;
		this.publicMessageID = 0l;
		this.publicAttachmentID = 0l;

		this.mailboxTaskInstanceStartTimes = new Hashtable<Long, Long>();
		this.publicFolderTaskInstanceStartTimes = new Hashtable<Long, Long>();

	}

	public static ContentUtil getContentUtilInstance() {
		return contentUtil;
	}

	/**
	 * Registers a mailbox content task instance and returns whether it may run. When no run is
	 * active it also resets the counters, counts the schedule's instances and empties every
	 * mailbox result table before registering.
	 */
	public synchronized boolean addMailboxTaskInstance(Long scheduleID, Long mailboxTaskInstanceID, Long mailboxTaskInstanceStartTime) throws Exception {

		boolean proceedWithTaskExecution=true;
		if (mailboxTaskInstanceStartTime == null || mailboxTaskInstanceID == null){
			logger.log(Level.INFO, "Invalid parameters to addMailboxTaskInstance");
		}

		/*
		 * Other instances are already running: register this one unless the same instance is already running
		 */

		if (this.mailboxTaskInstanceStartTimes.isEmpty() == false || this.totalMailboxInstances != 0) {
			Long tempStartTime;
			Long tempInstanceID;

			// Walks keys() and elements() side by side, so each start time is paired with the
			// instance ID at the same position in the Hashtable.
			Enumeration<Long> elements = mailboxTaskInstanceStartTimes.elements();
			Enumeration<Long> keys = mailboxTaskInstanceStartTimes.keys();
			while (keys.hasMoreElements()) {
				tempStartTime = elements.nextElement();
				tempInstanceID = keys.nextElement();
				// Only the same instance ID with an earlier recorded start refuses the call. For
				// example, ID 7 registered at 100 and offered again at 150 returns false. The same
				// ID offered at 80, or any new ID, is stored and overwrites any earlier time for
				// that ID.
				if (tempInstanceID.equals(mailboxTaskInstanceID) && tempStartTime.longValue() < mailboxTaskInstanceStartTime.longValue()) {
					logger.log(Level.INFO, "There is already one mailbox content gathering running..please wait for some time and try again..");
					proceedWithTaskExecution = false;
					break;
				}
			}
			if(proceedWithTaskExecution){
				this.mailboxTaskInstanceStartTimes.put(mailboxTaskInstanceID, mailboxTaskInstanceStartTime);
			}
			return proceedWithTaskExecution;
		}

		/*
		 * Table has to be truncated only if it is the singular task instance being executed
		 */

		this.mailboxFolderID = 0l;
		this.mailboxMessageID = 0l;
		this.mailboxAttachmentID = 0l;

		this.noOfMailboxInstancesCompleted = 0;

		this.mailboxTaskInstanceStartTimes.clear();

		// totalMailboxInstances is 0 here because of the branch condition. The loop therefore sets
		// it to the number of Task_Input rows for this schedule, e.g. 3 rows give 3.
		DataObject taskInputDataObject = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0));
		Iterator<Row> taskInputRows = taskInputDataObject.getRows("Task_Input");

		while (taskInputRows.hasNext()) {
			taskInputRows.next();
			this.totalMailboxInstances++;
		}

		Connection connection = null;
		Statement statement = null;
		// Every table is emptied before this instance is registered. If any delete throws, the
		// exception propagates and the instance is not added, although totalMailboxInstances
		// already holds the row count.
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
		}
		catch (Exception e) {
			throw e;
		}
		finally{
			// Closes the statement and connection on both the success path and the failure path.
			DBUtil.safeClose(statement, connection);
		}

		// Registers the first instance after the tables are emptied, so joining instances later
		// see a non-empty map and skip the truncation.
		this.mailboxTaskInstanceStartTimes.put(mailboxTaskInstanceID, mailboxTaskInstanceStartTime);
		return proceedWithTaskExecution;
	}

	/**
	 * The completed count grows on every call, even for an ID that was never registered. For
	 * example, with 3 counted instances the third removal that leaves the map empty resets the
	 * counters and the total to 0, so the next add starts a fresh run.
	 */
	public synchronized void removeMailboxTaskInstance(Long mailboxTaskInstanceID) {
		this.mailboxTaskInstanceStartTimes.remove(mailboxTaskInstanceID);
		this.noOfMailboxInstancesCompleted++;

		if (this.mailboxTaskInstanceStartTimes.isEmpty() && this.noOfMailboxInstancesCompleted == this.totalMailboxInstances) {
			this.mailboxFolderID = 0l;
			this.mailboxMessageID = 0l;
			this.mailboxAttachmentID = 0l;

			this.totalMailboxInstances = 0;
			this.noOfMailboxInstancesCompleted = 0;

			this.mailboxTaskInstanceStartTimes.clear();
		}

	}

	/**
	 * Post-increment: with the counter at 0 the first call returns 1, and later calls return 1001,
	 * then 2001. Each caller gets a distinct start 1000 apart.
	 */
	public synchronized long getMailboxFolderIDRange() {
		return (1 + (this.mailboxFolderID++) * this.incrementCount);
	}

	public synchronized long getMailboxMessageIDRange() {
		return (1 + (this.mailboxMessageID++) * this.incrementCount);
	}

	public synchronized long getMailboxAttachmentIDRange() {
		return (1 + (this.mailboxAttachmentID++) * this.incrementCount);
	}

	/**
	 * Same protocol as addMailboxTaskInstance for public folder runs. It uses its own counters and
	 * map, and empties the public folder result tables instead of the mailbox ones.
	 */
	public synchronized boolean addPublicFolderTaskInstance(Long scheduleID, Long publicFolderTaskInstanceID, Long publicFolderTaskInstanceStartTime) throws Exception {
		boolean proceedWithTaskExecution = true;

		if (publicFolderTaskInstanceStartTime == null || publicFolderTaskInstanceID == null){
			logger.log(Level.INFO, "Invalid parameters to addPublicFolderTaskInstance");
		}

		// Joins an active public folder run. Only an already registered ID with an earlier start
		// time refuses the call.
		if (this.publicFolderTaskInstanceStartTimes.isEmpty() == false || this.totalPublicInstances != 0) {
			Long tempStartTime;
			Long tempInstanceID;

			Enumeration<Long> elements = this.publicFolderTaskInstanceStartTimes.elements();
			Enumeration<Long> keys = this.publicFolderTaskInstanceStartTimes.keys();

			while (keys.hasMoreElements()) {
				tempStartTime = elements.nextElement();
				tempInstanceID = keys.nextElement();
				if (tempInstanceID.equals(publicFolderTaskInstanceID) && tempStartTime.longValue() < publicFolderTaskInstanceStartTime.longValue()) {
					logger.log(Level.INFO, "There is already one public folder content gathering running..please wait for some time and try again..");
					proceedWithTaskExecution = false;
					break;
				}
			}
			if(proceedWithTaskExecution){
				this.publicFolderTaskInstanceStartTimes.put(publicFolderTaskInstanceID, publicFolderTaskInstanceStartTime);
			}
			return proceedWithTaskExecution;
		}

		// The first instance of a run: counters reset, the schedule's Task_Input rows are counted
		// into totalPublicInstances, which is 0 here, and the tables are emptied.
		this.publicFolderID = 0l;
		this.publicMessageID = 0l;
		this.publicAttachmentID = 0l;

		this.noOfPubInstancesCompleted = 0;

		this.publicFolderTaskInstanceStartTimes.clear();

		DataObject taskInputDataObject = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, 0));
		Iterator taskInputRows = taskInputDataObject.getRows("Task_Input");

		while (taskInputRows.hasNext()) {

			taskInputRows.next();
			this.totalPublicInstances++;
		}

		Connection connection = null;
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
		}
		catch (Exception e) {
			throw e;
		}finally{
			DBUtil.safeClose(statement, connection);
		}

		// Registered only after the deletes succeed. A thrown exception leaves the map empty but
		// the total already counted.
		this.publicFolderTaskInstanceStartTimes.put(publicFolderTaskInstanceID, publicFolderTaskInstanceStartTime);
		return proceedWithTaskExecution;
	}

	/**
	 * Mirrors removeMailboxTaskInstance. Every call counts as a completion, and the run's state
	 * resets once the map is empty and the counts match.
	 */
	public synchronized void removePublicFolderTaskInstance(Long publicFolderTaskInstanceID) {
		this.publicFolderTaskInstanceStartTimes.remove(publicFolderTaskInstanceID);
		this.noOfPubInstancesCompleted++;

		if (this.publicFolderTaskInstanceStartTimes.isEmpty() && this.totalPublicInstances == this.noOfPubInstancesCompleted) {
			this.publicFolderID = 0l;
			this.publicMessageID = 0l;
			this.publicAttachmentID = 0l;

			this.totalPublicInstances = 0;
			this.noOfPubInstancesCompleted = 0;

			this.publicFolderTaskInstanceStartTimes.clear();
		}
	}

	/**
	 * Pre-increment: with the counter at 0 the first call returns 1001, then 2001, 3001. Public
	 * folder blocks therefore start one block higher than the mailbox ones.
	 */
	public synchronized long getPublicFolderIDRange() {
		return (1 + (++this.publicFolderID) * this.incrementCount);
	}

	public synchronized long getPublicMessageIDRange() {
		return (1 + (++this.publicMessageID) * this.incrementCount);
	}

	public synchronized long getPublicAttachmentIDRange() {
		return (1 + (++this.publicAttachmentID) * this.incrementCount);
	}

	/**
	 * Reads MAILBOX_ID from the MailboxLegacyDNCache entry keyed as legacy DN, then "|**|", then
	 * org ID (e.g. "<dn>|**|5"). Returns -1 when the cache has no value, and throws
	 * NumberFormatException if the cached text is not a number.
	 */
	public long getMailboxID(String legacyExchangeDN, String orgId) {
		long mailboxID = -1;
		CacheManager cm = CacheManager.getInstance();
		Object cacheValue = cm.getCacheValue("MailboxLegacyDNCache", legacyExchangeDN+"|**|"+orgId, "MAILBOX_ID");
		if(cacheValue != null){
			mailboxID = Long.parseLong(cacheValue.toString());
		}

		return mailboxID;
	}

	/**
	 * Returns PUBLIC_FOLDER_ID from the first PublicFolderProperties row whose FOLDER_SOURCE_KEY
	 * matches, or -1 when no row matches.
	 */
	public long getPublicFolderID(String publicFolderSourceKey) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();

		long publicFolderID = -1;
		Row publicFolderRow = null;

		DataObject publicFolderDataObject = persistence.get("PublicFolderProperties", new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_SOURCE_KEY"), publicFolderSourceKey, 0, false));
		publicFolderRow = publicFolderDataObject.getRow("PublicFolderProperties");

		if(publicFolderRow != null){
			publicFolderID = (Long) publicFolderRow.get("PUBLIC_FOLDER_ID");
		}

		return publicFolderID;
	}

	/**
	 * Uses the same cache key as getMailboxID but reads MAILBOX_DISPLAY_NAME. Returns "" when the
	 * cache has no entry.
	 */
	public String getMailboxDisplayName(String legacyExchangeDN,String orgId) throws Exception {
		String mailboxDisplayName = "";
		CacheManager cm = CacheManager.getInstance();
		Object cacheValue = cm.getCacheValue("MailboxLegacyDNCache", legacyExchangeDN+"|**|"+orgId, "MAILBOX_DISPLAY_NAME");
		if(cacheValue != null){
			mailboxDisplayName = cacheValue.toString();
		}

		return mailboxDisplayName;
	}

	/**
	 * Looked up like getPublicFolderID, but returns FOLDER_NAME, or "" when no row matches.
	 */
	public String getPublicFolderName(String publicFolderSourceKey) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();

		Row publicFolderRow = null;
		String publicFolderName = "";

		DataObject publicFolderDataObject = persistence.get("PublicFolderProperties", new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_SOURCE_KEY"), publicFolderSourceKey, 0, false));
		publicFolderRow = publicFolderDataObject.getRow("PublicFolderProperties");

		if(publicFolderRow != null){
			publicFolderName = (String) publicFolderRow.get("FOLDER_NAME");
		}

		return publicFolderName;
	}

	/**
	 * Joins the FILTER_VALUE of every ContentKeywords row in the given DataObject with this filter
	 * name, each value followed by ";". For example, values a and b give "a;b;".
	 */
	public static String getFilterKeys(DataObject contentDO, String filterName) throws Exception {
		String key = "";
		Iterator it = contentDO.getRows("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), filterName, 0));

		while (it.hasNext()) {
			Row row = (Row) it.next();
			key = key + row.get("FILTER_VALUE") + ";";

		}
		// Only a doubled trailing separator is trimmed. A last value ending in ";", such as "x;",
		// would give "x;;", which becomes "x;". A single trailing ";" is kept.
		if (key.endsWith(";;")) {
			key = key.substring(0, key.length() - 1);
		}

		return key;
	}

	/**
	 * Joins Task_Input to TaskEngine_Task on TASK_ID and keeps only the task named "Mailbox
	 * Content". Returns the first row's SCHEDULE_ID, or 0 when there is no such task input.
	 */
	public static Long getContentScheduleId() throws Exception {
		Long scheduleID = 0L;

		Table baseTable = Table.getTable("Task_Input");
		Table joinTable = Table.getTable("TaskEngine_Task");
		SelectQuery query = new SelectQueryImpl(baseTable);

		String[] columnList = new String[] { "INSTANCE_ID", "SCHEDULE_ID", "TASK_ID" };
		query.addSelectColumns(DBUtil.getSelectColumnList("Task_Input", columnList));

		String[] colList2 = new String[] { "TASK_ID", "TASK_NAME" };
		query.addSelectColumns(DBUtil.getSelectColumnList("TaskEngine_Task", colList2));

		Join join = new Join(baseTable, joinTable, new String[] { "TASK_ID" }, new String[] { "TASK_ID" }, 2);
		query.addJoin(join);

		Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "Mailbox Content", 0);
		query.setCriteria(c);

		DataObject dataObject = CommonUtil.getPersistence().get(query);
		if (dataObject.size("Task_Input") > 0) {
			Row r = dataObject.getFirstRow("Task_Input");
			scheduleID = (Long) r.get("SCHEDULE_ID");
		}

		return scheduleID;
	}

	/**
	 * In this method perform copy operation the keywords configured on default mailbox/Public folder content tasks
	 * 
	 * @param reportTitle -- Selected configuration report title
	 * @param inputdataID -- Selected configuration report Input Id
	 * @param oldTaskscheduleId -- Default taskScheduleId
	 */
	public static void updateInputDataIdforDefaultContentInputs(String reportTitle, Long inputdataID, Long oldTaskscheduleId) {
		Criteria crit = null;
		Criteria criteria=null;
		Iterator it = null;
		try {
			// A title of "-" skips the whole copy.
			if (!reportTitle.equalsIgnoreCase("-")) {
				// Loads every ContentKeywords row into one DataObject. The lookups, the duplicate
				// check and the added rows all use this same object, and the single update at the
				// end persists it.
				DataObject contentDO = CommonUtil.getPersistence().get("ContentKeywords", (Criteria) null);
				// Each branch matches either of two resource keys or a lowercased phrase. Because
				// contains is case sensitive, a title such as "messages by subject" matches, but
				// "Messages by Subject" matches only if it also contains one of the keys.
				if (reportTitle.contains("erp.report.mailboxContent.msgBySubKey.report_title_messages_by_subject_keyword") || reportTitle.contains("erp.report.publicFolderContent.msgBySubKey.report_title_messages_by_subject_keyword")
						|| reportTitle.contains("Messages by subject".toLowerCase())) {
					// Prefers keywords stored under the old schedule for this filter name. Only
					// when there are none does it fall back to rows with CONTENT_FILTER_ID -1 (the
					// other branches use -2 to -5) and the same filter name.
					crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, 0);
					it = contentDO.getRows("ContentKeywords", crit.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Message Subject", 0)));
					if(!it.hasNext()){
						criteria = new Criteria(Column.getColumn("ContentKeywords", "CONTENT_FILTER_ID"), -1l, 0);
						it = contentDO.getRows("ContentKeywords", criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Message Subject", 0)));
					}
				}
				else if (reportTitle.contains("erp.report.mailboxContent.msgByBodyKey.report_title_messages_by_body_keyword") || reportTitle.contains("erp.report.publicFolderContent.msgByBodyKey.report_title_messages_by_body_keyword")
						|| reportTitle.contains("Messages by body".toLowerCase())) {
					crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, 0);
					it = contentDO.getRows("ContentKeywords", crit.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Message Body", 0)));
					if(!it.hasNext()){
						criteria = new Criteria(Column.getColumn("ContentKeywords", "CONTENT_FILTER_ID"), -2l, 0);
						it = contentDO.getRows("ContentKeywords", criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Message Body", 0)));
					}
				}
				else if (reportTitle.contains("erp.report.mailboxContent.msgByAttachFileNameKey.report_title_attachments_by_file_name_keyword")
						|| reportTitle.contains("erp.report.publicFolderContent.msgByAttachFileNameKey.report_title_attachments_by_file_name_keyword")
						|| reportTitle.contains("Attachments by File Name".toLowerCase())) {
					crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, 0);
					it = contentDO.getRows("ContentKeywords", crit.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Name", 0)));
					if(!it.hasNext()){
						criteria = new Criteria(Column.getColumn("ContentKeywords", "CONTENT_FILTER_ID"), -3l, 0);
						it = contentDO.getRows("ContentKeywords", criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Name", 0)));
					}
				}
				else if (reportTitle.contains("erp.report.mailboxContent.msgByAttachFileExtKey.report_title_attachments_by_file_extension_keyword")
						|| reportTitle.contains("erp.report.publicFolderContent.msgByAttachFileExtKey.report_title_attachments_by_file_extension_keyword")
						|| reportTitle.contains("Attachments by File Extension Keyword".toLowerCase())) {
					crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, 0);
					it = contentDO.getRows("ContentKeywords", crit.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Extension", 0)));
					if(!it.hasNext()){
						criteria = new Criteria(Column.getColumn("ContentKeywords", "CONTENT_FILTER_ID"), -4l, 0);
						it = contentDO.getRows("ContentKeywords", criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Extension", 0)));
					}
				}
				else if (reportTitle.contains("erp.report.mailboxContent.msgByAttachFileSize.report_title_attachments_by_file_size")
						|| reportTitle.contains("erp.report.publicFolderContent.msgByAttachFileSize.report_title_attachments_by_file_size")
						|| reportTitle.contains("Attachments by File Size".toLowerCase())) {
					crit = new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), oldTaskscheduleId, 0);
					it = contentDO.getRows("ContentKeywords", crit.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Size", 0)));
					if(!it.hasNext()){
						criteria = new Criteria(Column.getColumn("ContentKeywords", "CONTENT_FILTER_ID"), -5l, 0);
						it = contentDO.getRows("ContentKeywords", criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), "Attachment File Size", 0)));
					}
				}
				// Copies each selected keyword as a new row under the configuration's inputdataID.
				// The source rows are left unchanged.
				while (it.hasNext()) {
					Row row = (Row) it.next();
					String filterName = (String) row.get("FILTER_NAME");
					String filterRelation = (String) row.get("FILTER_RELATION");
					String filterValue = (String) row.get("FILTER_VALUE");
					// With no org schedule (-1, set by addContentdefaultInputs), a keyword already
					// present for this inputdataID with the same name, relation and value is
					// skipped. Rows added earlier in this loop count too, since they sit in the
					// same DataObject.
					if (oldTaskscheduleId == -1l) {
						criteria = new Criteria(Column.getColumn("ContentKeywords", "FILTER_NAME"), (String) row.get("FILTER_NAME"), 0);
						criteria = criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_RELATION"), (String) row.get("FILTER_RELATION"), 0));
						criteria = criteria.and(new Criteria(Column.getColumn("ContentKeywords", "FILTER_VALUE"), (String) row.get("FILTER_VALUE"), 0));
						criteria = criteria.and(new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputdataID, 0));

						if (contentDO.getRow("ContentKeywords", criteria) != null) {
							continue;
						}
					}
					Row contentGatheringKeywordsRow = new Row("ContentKeywords");
					contentGatheringKeywordsRow.set("INPUT_DATA_ID", inputdataID);
					contentGatheringKeywordsRow.set("FILTER_NAME", filterName);
					contentGatheringKeywordsRow.set("FILTER_RELATION", filterRelation);
					contentGatheringKeywordsRow.set("FILTER_VALUE", filterValue);
					contentDO.addRow(contentGatheringKeywordsRow);

				}
				CommonUtil.getPersistence().update(contentDO);
			}
		} catch (Exception e) {
			// Any failure, including one in the final update, is only printed. None of the rows
			// added in this call are then persisted.
			e.printStackTrace();
		}
	}

	/**
	 * Copies the filter keywords of the default mailbox content and public folder content
	 * tasks to the available configuration reports
	 * @param orgID -- As per org id copy the filter to available reports
	 */
	public static void addContentdefaultInputs(Long orgID) {
		
		// A missing org schedule becomes -1, which switches
		// updateInputDataIdforDefaultContentInputs to its fallback rows and its duplicate check.
		Long mbxcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.mailbox_content_task_name");
		Long oldmbxTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(mbxcontenttaskId, orgID);
		oldmbxTaskscheduleId = oldmbxTaskscheduleId == null ? -1l : oldmbxTaskscheduleId;
		updatedefaultMbxContentInputs(orgID, oldmbxTaskscheduleId);

	
		// Repeats the same resolution for the public folder content task. It runs even if the
		// mailbox copy failed, because the mailbox method catches its own exceptions.
		Long pfcontenttaskId = ScheduleUtil.getTaskId("erp.admin.taskScheduling.public_folder_content_task_name");
		Long oldpfTaskscheduleId = ScheduleUtil.getOrgbasedTaskScheduleId(pfcontenttaskId, orgID);
		oldpfTaskscheduleId = oldpfTaskscheduleId == null ? -1l : oldpfTaskscheduleId;
		updatedefaultPfContentInputs(orgID, oldpfTaskscheduleId);
	}


	/**
	 * In this method perform copy operation the keywords configured on default mailbox content tasks
	 * 
	 * @param orgID -- Org Ids
	 * @param oldTaskscheduleId -- Mailbox content default scheduleId
	 */
	public static void updatedefaultMbxContentInputs(Long orgID, Long oldTaskscheduleId) {
		try {
			Long mailboxContentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");

			Table AUDReportConfig = Table.getTable("AUDReportConfig");
			SelectQuery sqdata = new SelectQueryImpl(AUDReportConfig);
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
			// Reads all AUDReportConfig rows through the cached persistence, then filters them in
			// memory by the mailbox content category and the org.
			DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), mailboxContentcatid, 0);
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgID, 0));
			Iterator<Row> configItr = dataipDO.getRows("AUDReportConfig", c);

			while (configItr.hasNext()) {

				Row configRow = (Row) configItr.next();
				Long categoryId = (Long) configRow.get("CATEGORY_ID");

				Long reportId = (Long) configRow.get("REPORT_ID");
				Long inputId = (Long) configRow.get("INPUT_ID");

				String reportTitle = AuditCategoryHandler.getreportTitle(reportId);
				// Resolves the configuration's input data ID, which becomes the INPUT_DATA_ID of
				// every keyword row copied for this report.
				Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, 9l);

				// Each matching configuration receives its own copy of the default keywords. Its
				// report title decides which filter name is copied.
				updateInputDataIdforDefaultContentInputs(reportTitle, inputdataID, oldTaskscheduleId);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * In this method perform copy operation the keywords configured on default public folder content tasks
	 * @param orgID -- Org Ids
	 * @param oldTaskscheduleId -- Public folder content default scheduleId
	 */
	public static void updatedefaultPfContentInputs(Long orgID, Long oldTaskscheduleId) {
		try {
			// Same flow as updatedefaultMbxContentInputs, but for report configurations in the
			// public folder content category.
			Long mailboxContentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");

			Table AUDReportConfig = Table.getTable("AUDReportConfig");
			SelectQuery sqdata = new SelectQueryImpl(AUDReportConfig);
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
			sqdata.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
			DataObject dataipDO = CommonUtil.getCachedPersistence().get(sqdata);
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), mailboxContentcatid, 0);
			c = c.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgID, 0));
			Iterator<Row> configItr = dataipDO.getRows("AUDReportConfig", c);

			while (configItr.hasNext()) {

				Row configRow = (Row) configItr.next();
				Long categoryId = (Long) configRow.get("CATEGORY_ID");

				Long reportId = (Long) configRow.get("REPORT_ID");
				Long inputId = (Long) configRow.get("INPUT_ID");

				String reportTitle = AuditCategoryHandler.getreportTitle(reportId);
				Long inputdataID = AuditCategoryHandler.getinputdataid(inputId, 10l);

				updateInputDataIdforDefaultContentInputs(reportTitle, inputdataID, oldTaskscheduleId);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * These are the FILTER_NAME values stored in ContentKeywords. "Attachment File Size" is left
	 * out because getContentAttachmentFileSizeDetails handles it.
	 */
	public static String[] getMailboxContentFilterNames() {
		String[] filterNames = { "Message Subject", "Message Body", "Attachment File Name", "Attachment File Extension" };
		return filterNames;
	}

	/**
	 * Same order as getMailboxContentFilterNames, so index i of the two arrays describes the same
	 * filter.
	 */
	public static String[] getmailboxContentFilterDisplayNames() {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String[] filterNames = { rb.getString("erp.admin.taskScheduling.text_message_subject"), rb.getString("erp.admin.taskScheduling.text_message_body"), rb.getString("erp.admin.taskScheduling.text_attachment_file_name"),
				rb.getString("erp.admin.taskScheduling.text_attachment_file_extension") };
		return filterNames;
	}
	/**
	 * The only stored relation. Its label comes from getRelationDisplayName at the same index.
	 */
	public static String[] getRelationName(){
		String[] relationName={"CONTAINS"};
		return relationName;
	}
	public static String[] getRelationDisplayName(){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		String[] relationName={rb.getString("erp.audit.ActionConstants.contains")};
		return relationName;
	}
	/*
	 * ---To get key words name,relation and value--
	 * ---Filter Attachment File Size already handle in separate method---
	 */
	public static ArrayList getContentFilterList(Long inputDataID) {
		// Collects one map per keyword row of this input, with the keys filterName, filterRelation
		// and filterValue. Returns an empty or partial list if the read fails.
		ArrayList filterList = new ArrayList();
		try {
			DataObject contentGatheringDataObject = CommonUtil.getPersistence().get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputDataID, 0));
			Iterator it = contentGatheringDataObject.getRows("ContentKeywords");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String filterName = (String) row.get("FILTER_NAME");
				// Size rows are excluded by a case-insensitive match; all other filter names are
				// kept.
				if (!filterName.equalsIgnoreCase("Attachment File Size")) {
					HashMap map = new HashMap();
					map.put("filterName", filterName);
					map.put("filterRelation", row.get("FILTER_RELATION"));
					map.put("filterValue", row.get("FILTER_VALUE"));
					filterList.add(map);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return filterList;
	}

	/**
	 * Returns the size filter as one flat map. If several size rows exist, the last one read
	 * overwrites the earlier ones. Returns an empty map when there is none.
	 */
	public static HashMap getContentAttachmentFileSizeDetails(Long inputDataID) {
		HashMap filterList = new HashMap();
		try {
			DataObject contentGatheringDataObject = CommonUtil.getPersistence().get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputDataID, 0));
			Iterator it = contentGatheringDataObject.getRows("ContentKeywords");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String filterName = (String) row.get("FILTER_NAME");
				if (filterName.equalsIgnoreCase("Attachment File Size")) {
					filterList.put("filterName", filterName);
					filterList.put("filterRelation", row.get("FILTER_RELATION"));
					filterList.put("filterValue", row.get("FILTER_VALUE"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return filterList;
	}

	/**
	 * Parallel to getattachmentFileSizeRelationLabelValues. Each index pairs a stored operator
	 * with its label, so "==" at index 5 is shown as "=".
	 */
	public static String[] getattachmentFileSizeRelationValues() {
		String[] relationValues = { ">", "<", "!=", "<=", ">=", "==" };
		return relationValues;
	}

	public static String[] getattachmentFileSizeRelationLabelValues() {
		String[] relationLabelValues = { ">", "<", "!=", "<=", ">=", "=" };
		return relationLabelValues;
	}

	/**
	 * Each value in filterJson is JSON text holding filterName, filterRelation and filterValue,
	 * and becomes one ContentKeywords row for inputDataID.
	 */
	public static DataObject addContentKeyword(DataObject contentGatheringKeywordsDataObject, JSONObject filterJson, Long inputDataID) {
		try {
			Iterator keyItr = filterJson.keys();
			while (keyItr.hasNext()) {
				String key = (String) keyItr.next();
				Row contentGatheringKeywordsRow = new Row("ContentKeywords");
				JSONObject json = new JSONObject((String) filterJson.get(key));
				contentGatheringKeywordsRow.set("INPUT_DATA_ID", inputDataID);
				contentGatheringKeywordsRow.set("FILTER_NAME", json.get("filterName"));
				contentGatheringKeywordsRow.set("FILTER_RELATION", json.get("filterRelation"));
				contentGatheringKeywordsRow.set("FILTER_VALUE", json.get("filterValue"));
				// Rows are only added to the passed DataObject, and the caller must persist it. If
				// parsing fails midway, the rows added before the failure stay in the object.
				contentGatheringKeywordsDataObject.addRow(contentGatheringKeywordsRow);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return contentGatheringKeywordsDataObject;
	}

	/**
	 * Groups the given table's messages for one mailbox by folder. Each folder yields [name,
	 * message count, total size in MB as text]. Returns an empty or partial array on error.
	 */
	public static JSONArray getAgeOfMessageFolderData(String tableName, Object mbxId, String startTime, String endTime) {
		JSONArray dataList = new JSONArray();
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		ResultSet result = null;
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();
			// The SQL is built by concatenation. tableName must name a table with the MAILBOX_ID,
			// FOLDER_NAME, MSG_ID, ITEM_SIZE and DATE_TIME_CREATED columns.
			String query = "SELECT FOLDER_NAME, COUNT(MSG_ID) as ITEM_COUNT, SUM(ITEM_SIZE) as ITEM_SIZE FROM " + tableName + " WHERE MAILBOX_ID=" + mbxId;
			// The date filter applies only when both bounds are non-empty. With just one bound
			// given, all messages are counted.
			if (startTime != null && !startTime.equals("") && endTime != null && !endTime.equals("")) {
				query = query + " AND DATE_TIME_CREATED BETWEEN '" + queryGenerator.getTime(startTime, null) + "' AND '" + queryGenerator.getTime(endTime, null) + "'";
			}
			query = query + " GROUP BY FOLDER_NAME";
			result = stmt.executeQuery(query);
			while (result.next()) {
				JSONArray data = new JSONArray();
				data.put(result.getString("FOLDER_NAME"));
				data.put(result.getLong("ITEM_COUNT"));
				Long msgSize = result.getLong("ITEM_SIZE");
				// Bytes to megabytes. For example, 1572864 bytes gives 1.5, and 5242880 bytes
				// gives 5.
				Double size = ((double) msgSize) / (1024 * 1024);
				// DecimalFormat keeps at most 4 fraction digits and uses the default locale, so
				// large values may include grouping separators, e.g. "2,048".
				DecimalFormat format = new DecimalFormat();
				format.setMaximumFractionDigits(4);
				data.put(format.format(size));
				dataList.put(data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.safeClose(result, stmt, con);
		}
		return dataList;

	}
	
	/**
	 * Maps each managed server ID to its managed mailbox IDs: all mailboxes of the
	 * org when mailboxIDs is empty, otherwise only those listed in dataSources.
	 * 
	 * @param mailboxIDs
	 * @param dataSources
	 * @param orgID
	 * @return
	 */
	public synchronized HashMap<Long ,ArrayList<Long>> getServerSourceMap( ArrayList<String> mailboxIDs , String dataSources, Long orgID) {

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		HashMap<Long, ArrayList<Long>> serverSourcesMap = new HashMap<Long, ArrayList<Long>>();
		
		try {
			EmpUtil.log(2, "ContentUtil::getServerSourceMap() method Begins ...");
			
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			// get data sources(mailboxIDs) and its server ids
			if (mailboxIDs.size()==0) {
				EmpUtil.log(2, "ContentUtil::getServerSourceMap() adding all mailboxes ...");
				
				// Only the mailboxIDs list size is checked here. When it is empty, all managed,
				// non-deleted servers of the org are read first.
				rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers WHERE Servers.STATUS = 'Managed' AND Servers.DELETED=" + DBUtil.getDBBooleanValue("false") + " AND Servers.ORG_ID = "+ orgID.toString());
				
				while (rs.next()) {
					serverIDs.add(rs.getLong(1));
				}

				for (int i = 0; i < serverIDs.size(); i++) {
					// Reusing the same Statement closes the previous ResultSet under JDBC rules,
					// so only the last one needs closing in the finally block.
					rs = stmt.executeQuery("SELECT MAILBOX_ID FROM Mailbox WHERE SERVER_ID="+serverIDs.get(i)+" AND Mailbox.MANAGED="+DBUtil.getDBBooleanValue("true")+ " AND Mailbox.DELETED=" + DBUtil.getDBBooleanValue("false"));
					ArrayList<Long> mbxIDs = new ArrayList<Long>();
					while (rs.next()) {
						mbxIDs.add(rs.getLong(1));
					}

					// Servers without any managed, non-deleted mailbox get no entry in the map.
					if (mbxIDs.size() > 0) {
						serverSourcesMap.put(serverIDs.get(i), mbxIDs);
					}
				}
			}
			else {
				// add selected mailboxes from UI
				EmpUtil.log(2, "ContentUtil::getServerSourceMap() adding selective mbx ...");
				ArrayList<Long> sourceIDs = new ArrayList<Long>();
				// The mailbox IDs for the query come from the comma-separated dataSources, not
				// from mailboxIDs. For example, "12, 15,,20" yields 12, 15 and 20. A token that is
				// not a number throws, and the exception is caught below.
				for (String token : dataSources.split(",")) {
					String trimmed = token.trim();
					if (trimmed.length() > 0) {
						sourceIDs.add(Long.parseLong(trimmed));
					}
				}
				// Builds one placeholder per ID; three IDs give "?,?,?".
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < sourceIDs.size(); i++) {
					placeholders.append(i == 0 ? "?" : ",?");
				}
				// The plain statement is closed and stmt now points at the prepared statement, so
				// the finally block closes the statement that was actually used.
				stmt.close();
				PreparedStatement pstmt = conn.prepareStatement("SELECT SERVER_ID, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN(" + placeholders + ") AND MANAGED=" + DBUtil.getDBBooleanValue("true") + " AND Mailbox.DELETED=" + DBUtil.getDBBooleanValue("false"));
				stmt = pstmt;
				for (int i = 0; i < sourceIDs.size(); i++) {
					pstmt.setLong(i + 1, sourceIDs.get(i));
				}
				rs = pstmt.executeQuery();
				
				while(rs.next()){
					Long serverID = rs.getLong(1);
					Long mbxID = rs.getLong(2);
					
					// Groups the mailboxes by server and ignores a mailbox already listed for that
					// server.
					if(serverSourcesMap.containsKey(serverID)){
						ArrayList<Long> tempMbxIDs = serverSourcesMap.get(serverID);
						if(!tempMbxIDs.contains(mbxID)){
							tempMbxIDs.add(mbxID);
							serverSourcesMap.put(serverID, tempMbxIDs);
						}
					}
					else{
						ArrayList<Long> tempMbxIDs = new ArrayList<Long>();
						tempMbxIDs.add(mbxID);
						serverSourcesMap.put(serverID, tempMbxIDs);
					}
				}
			}

			EmpUtil.log(2, "ContentUtil::getServerSourceMap() method Ends ...");
		}
		catch (Exception e) {
			// On any failure the map built so far is returned, which may be empty.
			e.printStackTrace();
		}
		finally {
			DBUtil.safeClose(rs, stmt, conn);
		}
		return serverSourcesMap;
	}
	/*
	 * This will store and maintains Access Denied mailboxes entry in the DB
	 */
	public synchronized void setAccessDeniedMbxDO(ArrayList<String> notCollectedmbx,Long orgID,Long serverID){
		// Email addresses are upper-cased before lookup. Addresses with no entry in the org's map
		// are ignored.
		Map<String, Long> emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getMailboxEmailMailboxIdMap();
		ArrayList<Long> mbxIDs= new ArrayList<Long>();
		try{
			for(int i=0;i<notCollectedmbx.size();i++){
				if (emailIdMap.containsKey(notCollectedmbx.get(i).toUpperCase())) {
					mbxIDs.add(emailIdMap.get(notCollectedmbx.get(i).toUpperCase()));
				}
			}		
			// Removes mailboxes already recorded for this server, so rows are added only for newly
			// denied mailboxes.
			mbxIDs=getMbxIds(mbxIDs,serverID);
			if(mbxIDs.size()!=0){
				// Loads the whole AccessDeniedMbx table only to have a DataObject to add rows to.
				// The new rows are then saved in a single update.
				DataObject mbxDO = CommonUtil.getPersistence().get("AccessDeniedMbx", (Criteria)null);
				for(int i=0;i<mbxIDs.size();i++){
					Row row = new Row("AccessDeniedMbx");
					row.set("MAILBOX_ID",mbxIDs.get(i));
					row.set("ORG_ID",orgID);
					row.set("SERVER_ID",serverID);
					mbxDO.addRow(row);
				}
				CommonUtil.getPersistence().update(mbxDO);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/*
	 * fetches only Mailbox ids which is not in the AccessDeniedMbx DO
	 * @mbxIDs Access Denied mailbox ids which have to store in the DO
	 * @serverID serverID of the above mbxId
	 */
	private static ArrayList getMbxIds(ArrayList<Long> mbxIDs,Long serverID){
		try{
		Row row = new Row();
		// Reads the rows already stored for this server. The passed list is changed in place and
		// also returned.
		Criteria criteria =  new Criteria(Column.getColumn("AccessDeniedMbx", "SERVER_ID"), serverID, 0);		
		DataObject mbxIdDataObject = DataAccess.get("AccessDeniedMbx",criteria);
		if (mbxIdDataObject.size("AccessDeniedMbx") > 0) {
			Iterator mbxIdIterator = mbxIdDataObject.getRows("AccessDeniedMbx");
			while (mbxIdIterator.hasNext()) {
				row = (Row) mbxIdIterator.next();
				// The cast makes this remove(Object), not remove(int). Each call removes the first
				// matching ID rather than an element by index.
				mbxIDs.remove((Long)row.get("MAILBOX_ID"));
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return mbxIDs;
	}
	/**
	 * This method is used to get entry ids of public folder of exchange side.
	 * It delegates to the overload without entry ids.
	 * 
	 * @param pfIDs IDs of public folders for which we have to get entry ids(all
	 *            entry ids of an org if this parameter is null)
	 * @param orgID ID of organisation which public folders is has to be
	 *            considered for entry ids.
	 * @return HashMap object with public folder id list and entry id list as the
	 *         values for PF_ID_LIST and ENTRY_ID_LIST keys respectively.
	 */
	
	public synchronized HashMap<String, ArrayList> getPfIdEntyMap(Long[] pfIDs, Long orgID) {
		// Passes no entry IDs, so the selection is made by pfIDs alone, or covers the whole org
		// when pfIDs is null or empty.
		return getPfIdEntyMap(pfIDs, orgID, null);
	}

	/**
	 * This method is used to get entry ids of public folder of exchange side.
	 * 
	 * @param pfIDs IDs of public folders for which we have to get entry ids(all
	 * entry ids of an org if this parameter and entryIds are null or empty)
	 * @param orgID ID of organisation which public folders is has to be
	 * considered for entry ids.
	 * @param entryIds entry ids of the public folders to look up; used instead
	 * of pfIDs when given.
	 * @return HashMap object with public folder id list and entry id list as the
	 * values for PF_ID_LIST and ENTRY_ID_LIST keys respectively.
	 */

	public synchronized HashMap<String, ArrayList> getPfIdEntyMap(Long[] pfIDs, Long orgID, String[] entryIds) {
		HashMap<String, ArrayList> retVal = new HashMap<String, ArrayList>();
		ArrayList<String> entryIdList = new ArrayList<String>();
		ArrayList<Long> pfIdList = new ArrayList<Long>();
		try {
			// && binds tighter than ||. Either a non-empty pfIDs or a non-empty entryIds selects
			// specific folders.
			if (pfIDs != null && pfIDs.length != 0 || entryIds != null && entryIds.length != 0 ) {
				EmpUtil.log(Level.INFO, "ContentUtil::getPfIdEntyMap() some public folders selected");
				Table pftable = Table.getTable("PublicFolderProperties");
				SelectQuery sqpf = new SelectQueryImpl(pftable);
				sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "PUBLIC_FOLDER_ID"));
				sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "ENTRYID"));
				Criteria c = new Criteria(Column.getColumn("PublicFolderProperties", "PUBLIC_FOLDER_ID"), pfIDs, 8);
				if(entryIds != null && entryIds.length != 0){
					// When entry IDs are given they replace the pfIDs criteria. orgID is not used
					// in this branch.
					c = new Criteria(Column.getColumn("PublicFolderProperties", "ENTRYID"), entryIds, 8);
				}
				sqpf.setCriteria(c);
				DataObject pfDO = CommonUtil.getCachedPersistence().get(sqpf);
				if (pfDO != null) {
					Row pfRow;
					Iterator<Row> pfItr = pfDO.getRows("PublicFolderProperties");
					while (pfItr.hasNext()) {
						pfRow = pfItr.next();
						// Rows without an ENTRYID are skipped in both lists together, so index i
						// of PF_ID_LIST always matches index i of ENTRY_ID_LIST.
						if (pfRow.get("ENTRYID") != null) {
							pfIdList.add((Long) pfRow.get("PUBLIC_FOLDER_ID"));
							entryIdList.add((String) pfRow.get("ENTRYID"));
						}
					}
				}
			}
			else {
				EmpUtil.log(Level.INFO, "EwsDataProvider::getPfIdEntyMap() no entry in mailboxinputs, so adding all pf");
				Table pfTable = Table.getTable("PublicFolderProperties");
				SelectQuery sqpf = new SelectQueryImpl(pfTable);
				sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "PUBLIC_FOLDER_ID"));
				sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "ENTRYID"));
				sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "ORG_ID"));
				sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "DELETED"));
				// All non-deleted public folders of the org are read from the live persistence
				// rather than the cache.
				Criteria c = new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"), orgID, 0);
				c = c.and(new Criteria(Column.getColumn("PublicFolderProperties", "DELETED"), false, 0));
				sqpf.setCriteria(c);
				DataObject pfDO = CommonUtil.getPersistence().get(sqpf);
				for (Iterator<Row> iterator = pfDO.getRows("PublicFolderProperties"); iterator.hasNext();) {
					Row pfRow = iterator.next();
					if (pfRow.get("ENTRYID") != null) {
						pfIdList.add((Long) pfRow.get("PUBLIC_FOLDER_ID"));
						entryIdList.add((String) pfRow.get("ENTRYID"));
					}
				}
			}
			// The keys are set only when no exception occurred. On failure the returned map is
			// empty and lookups of either key return null.
			retVal.put("PF_ID_LIST", pfIdList);
			retVal.put("ENTRY_ID_LIST", entryIdList);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;

	}

	/**
	 * Builds and logs the DB bulk-load query for the data file; the data file
	 * (and its re-encoded copy for MS SQL) is deleted afterwards.
	 * 
	 * @param tableName
	 * @param fileName
	 * @param columns
	 * @param isMSSQL
	 */
	public synchronized void dumpFileToDB(String tableName, String fileName, String[] columns, boolean isMSSQL) {
		File file = null;
		File finalFile = null;
		try {
			file = new File(fileName);
			// MS SQL needs a re-encoded copy of the data file
			String finalFileName = fileName;
			// For MS SQL the data goes through writeDataToEncodedFile, and the query points at
			// that copy instead of the original.
			if (isMSSQL) {
				finalFileName = writeDataToEncodedFile(fileName);
				finalFile = new File(finalFileName);
			}

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String lineSeparator = System.getProperty("line.separator");
			// Doubles backslashes in the path, so "C:\d\f" becomes "C:\\d\\f". Fields are
			// tab-separated, lines end with the platform separator, and values are enclosed in
			// double quotes.
			String sqlQuery = queryGenerator.loadDataQuery(tableName, columns, finalFileName.replace("\\", "\\\\"), "\t", lineSeparator, "\"");// considering the restriction for \ being char & compulsory
			EmpUtil.log(Level.INFO, "ContentUtil::dumpFileToDB() sqlQuery: " + sqlQuery);
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Both the original and the encoded file are deleted whether or not building the query
			// succeeded.
			if (file != null) {
				file.delete();
			}
			if (finalFile != null) {
				finalFile.delete();
			}
		}
	}

	/**
	 * Copies the data file into a UTF-16LE encoded file for MS SQL bulk loading
	 * 
	 * @param fileName
	 * @return path of the encoded file
	 */
	public synchronized String writeDataToEncodedFile(String fileName) {
		// The copy sits next to the source with ".txt" appended, so "rows.dat" becomes
		// "rows.dat.txt".
		String retVal = fileName + ".txt";
		BufferedReader br = null;
		OutputStreamWriter outWriter = null;
		PrintWriter writer = null;

		try {

			// Written as UTF-16LE, the encoding this copy is made for when loading into MS SQL.
			outWriter = new OutputStreamWriter(new FileOutputStream(retVal), "UTF-16LE");
			writer = new PrintWriter(outWriter, false);

			String sCurrentLine;

			// FileReader decodes the source with the platform default charset.
			br = new BufferedReader(new FileReader(fileName));

			while ((sCurrentLine = br.readLine()) != null) {
				// readLine drops the original line endings and println writes the platform
				// separator. That matches the line separator dumpFileToDB passes to the load
				// query.
				writer.println(sCurrentLine);
			}
			writer.flush();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (br != null)
					br.close();
				if (writer != null)
					writer.close();
				if (outWriter != null)
					outWriter.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// The path is returned even when copying failed, and the file it names may then be missing
		// or incomplete.
		return retVal;
	}

}
