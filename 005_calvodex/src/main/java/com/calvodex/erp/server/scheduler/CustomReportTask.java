/*
 * Runs one scheduled custom report collection for the task engine. executeTask stores the
 * schedule, task and instance IDs in fields, and startCustomReportGathering then reads scheduleID
 * to load the schedule's credentials and its AUDReportConfig row. That row's category picks at
 * most one data listener, which is built from a Properties bag and polled until it reports
 * completion. Afterwards the GMT collection time is recorded and a dependency handler checks the
 * status of the report's table. Any failure is turned into a localized audit status message on the
 * TaskContext and rethrown as TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datalisteners.AgeOfMessageListener;
import com.calvodex.erp.server.datalisteners.MailResTimeListener;
import com.calvodex.erp.server.datalisteners.MailboxContentListener;
import com.calvodex.erp.server.datalisteners.MailboxFolderListener;
import com.calvodex.erp.server.datalisteners.MailboxFolderPermissionListener;
import com.calvodex.erp.server.datalisteners.PublicFolderContentListener;
import com.calvodex.erp.server.datalisteners.RoomUsageListener;
import com.calvodex.erp.server.datalisteners.UnreadMailsListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ContentUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-run state lives in instance fields: the ID fields are set by executeTask and the credential
 * fields by startCustomReportGathering, and each run overwrites them.
 */
public class CustomReportTask implements Task {

	/**
	 * Resolved once, in the constructor, through a bean lookup.
	 */
	private Persistence persistence;
	
	/**
	 * Copied from the TaskContext at the start of every executeTask; scheduleID picks both the
	 * credentials and the report config row.
	 */
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	
	/**
	 * Filled from the schedule's credential map; userName decides whether USERNAME and PASSWORD
	 * reach the listener properties.
	 */
	private String userName;
	private String password;
	private String domainName;

	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * If the Persistence bean lookup fails, the stack trace is printed and the exception is
	 * rethrown, so no instance is created.
	 */
	public CustomReportTask() throws Exception {
		
		logger.log(Level.INFO, Thread.currentThread() + " Custom Report Task - Constructor Begin...");
				
		try {
			persistence = (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
        	e.printStackTrace();
    		throw e;
        }
		
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - Constructor End...");
	}
	
	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - Stopped");
	}

	/**
	 * Returns a fixed label, which toString below passes on unchanged.
	 */
	public String tostring(){		
		return new String("Custom Report Task");
	}

	@Override
	public String toString(){
		return tostring();
	}
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report - executeTask Method Begin...");

		scheduleID = taskContext.getScheduleID();
		taskID = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();

		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - The Schedule ID : " + scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - The Task ID     : " + taskID);
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - The Instance ID : " + taskInstanceID);
		
		try {
			startCustomReportGathering();
		}
		catch(Exception e) {
			// Maps the failure to an audit message. A null message gets the generic
			// gathering-failed text, and the two permission texts get their own bundle keys.
			// Matching uses exact string equality, so any change to the wording where these are
			// thrown drops them into the raw-message branch.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			e.printStackTrace();
			String message=e.getMessage();
			logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - exception message:.." + message);
			if(message==null)
			{
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}
			else if(message.equals("Insufficient Permission to access Calendar folder for some room mailboxes"))
			{
				taskContext.setAuditStatusMessage(rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_task"));
				logger.log(Level.INFO, Thread.currentThread() + " Custom Report Task - Insufficient Permission: Unable to gather data for some room mailboxes");
			}
			else if(message.equals("Insufficient Permission to access information for some mailboxes"))
			{
				taskContext.setAuditStatusMessage(rb.getString("erp.report.dependency_checker.ews.errormsg.no_full_access_permission_task"));
				logger.log(Level.INFO, Thread.currentThread() + " Custom Report Task - Insufficient Permission - No fullAccess - Unable to gather data for some mailboxes");
			}
			else
			{
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			// Rethrown after the audit message is set, so the engine records the run as failed;
			// only the message is carried, not the original exception.
			throw new TaskExecutionException(e.getMessage());
			
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - executeTask Method End...");
		
	}

	/**
	 * Expects scheduleID to be set already, as executeTask does; called on a fresh instance it
	 * would look up a null schedule.
	 */
	public void startCustomReportGathering() throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - startCustomReportGathering Method Begin...");

		// Hashtable.get on a null map throws NullPointerException, so a schedule with no
		// credential map fails here.
		Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
		userName = (String) credentialMap.get("userName");
		password = (String) credentialMap.get("password");
		domainName = (String) credentialMap.get("domainName");
		// The EWS handler is the default for the final status check; it is only replaced once a
		// listener has actually run to completion.
		DependencyHandler handler = DependencyChecker.getInstance().getHandler("EWS");
		
		Long orgID = null;
		Long repconid = null;
		Long reportID = null;
		boolean listenerInUse = false;
		// Starts at 0 rather than null so the equals calls below still run when no config row
		// matches.
		Long catid = (long) 0;
		Long inputID = null;
		Table audrepconfig = Table.getTable("AUDReportConfig");
		SelectQuery sqconfig = new SelectQueryImpl(audrepconfig);
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "TASK_SCHEDULE"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
		// The Criteria is applied to the fetched DataObject, not to the query, so the whole table
		// is read and then filtered in memory.
		DataObject configDO = CommonUtil.getPersistence().get(sqconfig);
		Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "TASK_SCHEDULE"), scheduleID, 0);
		Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);
		Row configRow;
		// If several rows share this schedule, the last one read wins; if none match, orgID,
		// reportID, repconid and inputID stay null.
		while (configItr.hasNext()) {
			configRow = (Row) configItr.next();
			catid = (Long) configRow.get("CATEGORY_ID");
			orgID = (Long) configRow.get("ORG_ID");
			repconid = (Long) configRow.get("REPORT_CONFIG_ID");
			reportID = (Long) configRow.get("REPORT_ID");
			inputID = (Long) configRow.get("INPUT_ID");
		}
		
		Properties  prop = new Properties();
		// Properties is a Hashtable, which rejects null values, so a missing domain or a null
		// config ID (for example, no matching row) throws NullPointerException at these puts.
		if (userName != null) {
			prop.put("USERNAME", userName);
			prop.put("PASSWORD", (String) credentialMap.get("password"));
		}
		
		prop.put("DOMAINNAME", (String) credentialMap.get("domainName"));
		prop.put("ORGID", orgID);
		prop.put("REPORTID", reportID);
		prop.put("REPORTCONFIGID", repconid);
		prop.put("CATID", catid);
		prop.put("INPUTID", inputID);
		
		// Only the room usage branch passes this value on to its listener.
		String currentDateTime = TimeUtil.getCurrentGMTDateTime();
		
		// Category IDs are resolved from resource keys on every run and compared with the
		// configured catid; a catid matching none of them runs no listener, but the time and
		// status steps below still run.
		Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
		Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
		Long unreadcatid = AuditCategoryHandler.getcategoryid("erp.audit.categories.category_name.Unread_Mails");
		Long mailboxfoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
		Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
		Long publicfoldercontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
		Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
		Long ageOfMessageCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.age_of_msg");
		Long mailResCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_email_response_time");
		Long mailboxfolderpermissioncatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");
		
		// Each branch starts the matching listener and polls until it has finished gathering
		if(catid.equals(roomusagecatid) || catid.equals(noofbookingscatid) || catid.equals(appointmentcatid)) 
		{
			// When checkCustomListenerStatus reports the listener for this report as in use,
			// gathering is skipped and the EWS handler stays in place. Otherwise the listener's
			// constructor starts the work, and this thread polls isCompleted every 100 ms for as
			// long as that takes.
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			prop.put("currentDateTime", currentDateTime);
			if(!listenerInUse)
			{
				RoomUsageListener rmlstnr = new RoomUsageListener(prop);
				while(!rmlstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				// Marks the report's listener as finished, then switches the status check to the
				// handler for the dependency type this listener reports.
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(rmlstnr.getDependencyType());
			}
		}
		else if(catid.equals(unreadcatid))
		{
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				UnreadMailsListener umlstnr = new UnreadMailsListener(prop);
				while(!umlstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(umlstnr.getDependencyType());
			}
		}
		else if(catid.equals(mailboxfoldercatid))
		{
			
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailboxFolderListener mflstnr = new MailboxFolderListener(prop);
				while(!mflstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mflstnr.getDependencyType());
			}
		}
		else if(catid.equals(mailboxcontentcatid))
		{
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailboxContentListener mclstnr = new MailboxContentListener(prop);
				while(!mclstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType());
			}
		}
		else if(catid.equals(ageOfMessageCatId))
		{
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				AgeOfMessageListener mclstnr = new AgeOfMessageListener(prop);
				while(!mclstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType());
			}
		}
		else if(catid.equals(publicfoldercontentcatid))
		{
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				// Turns the report's input into public folder IDs, then into the entry IDs for
				// this org. The listener only starts when at least one entry ID is found; with
				// none, nothing is gathered and the EWS handler stays.
				Long inputDataId = AuditCategoryHandler.getinputdataid(inputID, (long) 10);
				Long[] pfIDs = CustomReport.getPfIds(inputDataId);
				HashMap<String, ArrayList> pfIdEntryMap = ContentUtil.getContentUtilInstance().getPfIdEntyMap(pfIDs, orgID);
				ArrayList<String> pfIdList = pfIdEntryMap.get("PF_ID_LIST");
				ArrayList<String> entryIdList = pfIdEntryMap.get("ENTRY_ID_LIST");
				if(entryIdList != null && !entryIdList.isEmpty())
				{
					PublicFolderContentListener pclstnr = new PublicFolderContentListener(prop);
					while(!pclstnr.isCompleted())
					{
						Thread.sleep(100);
					}
					AuditCategoryHandler.updateListenerCompletedStatus(reportID);
					handler = DependencyChecker.getInstance().getHandler(pclstnr.getDependencyType());
				}
			}
		}
		else if(catid.equals(mailResCatId))
		{
			// Follows the same check, poll and mark sequence as the branches above, for the
			// response time listener.
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailResTimeListener mtlstnr = new MailResTimeListener(prop);
				while(!mtlstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mtlstnr.getDependencyType());
			}
		}
		else if(catid.equals(mailboxfolderpermissioncatid)) 
		{
			// Same sequence again, for the folder permission listener.
			listenerInUse = AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailboxFolderPermissionListener mbfplstnr = new MailboxFolderPermissionListener(prop);
				while(!mbfplstnr.isCompleted())
				{
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mbfplstnr.getDependencyType());
			}
		}
		
		// Collected time is stored in GMT: strip the local zone and DST offsets
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		// Adds the raw zone and DST offsets. For UTC+5:30 with no DST the offset is 19,800,000 ms,
		// so 10:00:00 local becomes 04:30:00.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		Timestamp currentTime = new Timestamp(today.getTime() - offset);
		// Timestamp nanos hold the whole fractional second, so setting them to 0 cuts the time to
		// full seconds.
		currentTime.setNanos(0);
		// Stored under the "Custom Report" label for this org, whether or not a listener ran.
		CommonUtil.setTaskCollectedTime("Custom Report", orgID, currentTime);

		try {
			String tableName = AuditCategoryHandler.getInstance().getSchemaTable(catid);
			HashMap inputMap = new HashMap();
			// The table name joins the schema table, the category ID and the config ID with no
			// separator, e.g. schema "AudRep", catid 7, repconid 12 gives "AudRep712".
			inputMap.put("TableName", tableName+catid+repconid);
			handler.checkStatus(orgID, inputMap);
		} catch(DependencyException de) {
			// A DependencyException from the status check is passed on unchanged, and reaches
			// executeTask's catch like any other failure.
			throw de;
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - startCustomReportGathering Method End...");
		
	}
	
}
