/*
 * Gathers data for one custom audit report when its schedule fires. executeTask copies the
 * schedule, task and instance ids from the task context and then calls startCustomReportGathering.
 * That method reads the report configuration bound to the schedule and packs credentials and ids
 * into a Properties bag. It then starts the one data listener whose category id matches the
 * configured category, blocking until that listener completes. Afterwards it stores the collection
 * time and lets a dependency handler check the report's result table; any failure becomes a
 * localized audit status message and a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.erp.server.datalisteners.ContentSearchListener;
import com.calvodex.erp.server.datalisteners.MailResTimeListener;
import com.calvodex.erp.server.datalisteners.MailboxContentListener;
import com.calvodex.erp.server.datalisteners.MailboxFolderListener;
import com.calvodex.erp.server.datalisteners.MailboxFolderPermissionListener;
import com.calvodex.erp.server.datalisteners.PublicFolderContentListener;
import com.calvodex.erp.server.datalisteners.ReadMailboxContentListener;
import com.calvodex.erp.server.datalisteners.RoomUsageListener;
import com.calvodex.erp.server.datalisteners.UnreadMailboxContentListener;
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

public class CustomReportTask implements Task
{
	private static Logger logger = Logger.getLogger("GatheringLogger");

	private Persistence persistence = null;
	/**
	 * Set from the task context at the start of every executeTask; startCustomReportGathering
	 * reads scheduleID, so it must not be called before executeTask has set it.
	 */
	private Long scheduleID = null;
	private Long taskID = null;
	private Long taskInstanceID = null;
	/**
	 * Filled from the schedule's credential map at the start of each gathering run; the same map
	 * values are also copied into the listener properties.
	 */
	private String userName=null;
	private String password=null;
	private String domainName=null;

	/**
	 * A failed lookup of the Persistence bean is printed and rethrown, so the task engine cannot
	 * create the task at all.
	 */
	public CustomReportTask() throws Exception {
		logger.log(Level.INFO, Thread.currentThread() + " Custom Report Task - Constructor Begin...");
		try {
			this.persistence = (Persistence)BeanUtil.lookup("Persistence");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - Constructor End...");
	}

	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - Stopped");
	}

	public String toString( )
	{
		return new String( "Custom Report Task" );
	}

	/**
	 * Keeps the ids of the current run, delegates the work, and converts any exception into an
	 * audit status message before failing the run.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report - executeTask Method Begin...");
		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - The Schedule ID : " + this.scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - The Task ID     : " + this.taskID);
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - The Instance ID : " + taskInstanceID);
		try {
			this.startCustomReportGathering();
		} catch(Exception e) {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			e.printStackTrace();
			String message = e.getMessage();
			logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - exception message:.." + message);
			// A null message, for example from a NullPointerException, falls back to the generic
			// gathering-failed text. The two exact permission texts map to their own localized
			// keys, and any other message is shown verbatim.
			if(message == null){
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}else if(message.equals("Insufficient Permission to access Calendar folder for some room mailboxes")){
				taskContext.setAuditStatusMessage(rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_task"));
				logger.log(Level.INFO, Thread.currentThread() + " Custom Report Task - Insufficient Permission: Unable to gather data for some room mailboxes");
			}else if(message.equals("Insufficient Permission to access information for some mailboxes")){
				taskContext.setAuditStatusMessage(rb.getString("erp.report.dependency_checker.ews.errormsg.no_full_access_permission_task"));
				logger.log(Level.INFO, Thread.currentThread() + " Custom Report Task - Insufficient Permission - No fullAccess - Unable to gather data for some mailboxes");
			}else{
				taskContext.setAuditStatusMessage(e.getMessage());
			}
			// The audit message is set before rethrowing, so the task engine records the failed
			// run with the explanatory text already in place.
			throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - executeTask Method End...");
	}

	/**
	 * The steps must run in this order. Credentials and configuration come first, then the
	 * listener, whose result must exist before the collected time is written and the dependency
	 * check inspects the result table.
	 */
	public void startCustomReportGathering() throws Exception 
	{
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - startCustomReportGathering Method Begin...");
		// Credentials are looked up by the schedule id; a null userName leaves USERNAME and
		// PASSWORD out of the listener properties.
		Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
		this.userName=credentialMap.get("userName");
		this.password=credentialMap.get("password");
		this.domainName=credentialMap.get("domainName"); 
		// EWS is the default handler. It is replaced only when a listener actually runs, so a run
		// that skips gathering is still checked with the EWS handler.
		DependencyHandler handler = DependencyChecker.getInstance().getHandler("EWS",null);

		Long orgID=null;
		Long repconid=null;
		Long reportID=null;
		boolean listenerInUse=false;
		Long catid=(long)0; 
		Long inputID=null;

		Table audrepconfig = Table.getTable("AUDReportConfig");
		SelectQuery sqconfig = new SelectQueryImpl(audrepconfig);
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "TASK_SCHEDULE"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
		sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));

		// All AUDReportConfig rows are fetched, and the filter by schedule is applied in memory on
		// the returned DataObject.
		DataObject configDO = CommonUtil.getPersistence().get(sqconfig);


		Criteria c = new Criteria(Column.getColumn("AUDReportConfig","TASK_SCHEDULE"), this.scheduleID,QueryConstants.EQUAL);
		Iterator<Row>configItr = configDO.getRows("AUDReportConfig", c);
		// If several rows share this schedule, the values of the last row read are kept. If none
		// match, catid stays 0 and the other ids stay null.
		while(configItr.hasNext()){
			Row configRow = configItr.next();
			catid = (Long)configRow.get("CATEGORY_ID");
			orgID = (Long)configRow.get("ORG_ID");
			repconid = (Long)configRow.get("REPORT_CONFIG_ID");
			reportID = (Long)configRow.get("REPORT_ID");
			inputID = (Long)configRow.get("INPUT_ID");
		}

		// Properties is a Hashtable, so putting a null value throws NullPointerException. Each id
		// read above and the domain name must therefore be non-null here.
		Properties prop = new Properties();
		if(this.userName!=null){
			prop.put("USERNAME", this.userName);
			prop.put("PASSWORD",(String)credentialMap.get("password"));
		}
		prop.put("DOMAINNAME",(String)credentialMap.get("domainName"));
		prop.put("ORGID", orgID);
		prop.put("REPORTID", reportID);
		prop.put("REPORTCONFIGID", repconid);
		prop.put("CATID",catid);
		prop.put("INPUTID",inputID);
		// Taken once before any listener starts; only the room usage branch passes it on to its
		// listener.
		String currentDateTime = TimeUtil.getCurrentGMTDateTime();

		// Each category id is resolved from its resource key on every run. The ids are compared
		// with equals, so a key whose lookup yields null can never be selected.
		Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
		Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
		Long unreadcatid = AuditCategoryHandler.getcategoryid("erp.audit.categories.category_name.Unread_Mails");
		Long unreadmailscatid = AuditCategoryHandler.getcategoryid("erp.audit.categories.category_name.Unread_Mails_Folder");
		Long mailboxfoldercatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_folder_message");
		Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
		Long unreadmailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
		Long readMailboxContentCatId  = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
		Long publicfoldercontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
		Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
		Long ageOfMessageCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.age_of_msg");
		Long mailResCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_email_response_time");
		Long mailboxfolderpermissioncatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_folder_permission_message");
		Long contentSearchCatId = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_search_reports");


		// Each branch follows one protocol. It asks whether a listener is already in use for this
		// report id and, if not, builds the listener from prop and polls isCompleted every 100 ms.
		// It then marks the report's listener as completed and takes the handler for the
		// listener's dependency type. While a listener is in use, nothing is gathered and the EWS
		// handler remains.
		if(catid.equals(roomusagecatid) || catid.equals(noofbookingscatid)|| catid.equals(appointmentcatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			// Only the room usage, booking count and appointment categories get currentDateTime in
			// their properties.
			prop.put("currentDateTime",currentDateTime);
			if(!listenerInUse)
			{
				RoomUsageListener rmlstnr = new RoomUsageListener(prop);
				// The wait has no timeout, so this thread stays here until the listener reports
				// completion. An interrupt ends the wait with InterruptedException, which
				// executeTask turns into a failed run.
				while((!rmlstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(rmlstnr.getDependencyType(), null);
			}
		}//roomusage
		else if(catid.equals(unreadcatid) || catid.equals(unreadmailscatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				UnreadMailsListener umlstnr = new UnreadMailsListener(prop);
				while((!umlstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);			
				handler = DependencyChecker.getInstance().getHandler(umlstnr.getDependencyType(), null);
			}
		}//unreadmails folder
		else if(catid.equals(mailboxfoldercatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailboxFolderListener mflstnr = new MailboxFolderListener(prop);
				while((!mflstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mflstnr.getDependencyType() , null);
			}
		}//mailboxfolder
		else if(catid.equals(mailboxcontentcatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailboxContentListener mclstnr = new MailboxContentListener(prop);
				while((!mclstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType() , null);
			}
		}//mailboxcontent
		else if(catid.equals(unreadmailboxcontentcatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				UnreadMailboxContentListener mclstnr = new UnreadMailboxContentListener(prop);
				while((!mclstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType() , null);
			}
		}//mailboxcontent
		
		else if(catid.equals(readMailboxContentCatId)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				ReadMailboxContentListener mclstnr = new ReadMailboxContentListener(prop);
				while((!mclstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType() , null);
			}
		}//mailboxcontent
		
		else if(catid.equals(unreadmailboxcontentcatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				UnreadMailboxContentListener mclstnr = new UnreadMailboxContentListener(prop);
				while((!mclstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType() , null);
			}
		}//mailboxcontent
		else if(catid.equals(contentSearchCatId)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				ContentSearchListener mclstnr = new ContentSearchListener(prop);
				while((!mclstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType() , null);
			}
		}//content search
		else if(catid.equals(ageOfMessageCatId)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				AgeOfMessageListener mclstnr = new AgeOfMessageListener(prop);
				while((!mclstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mclstnr.getDependencyType() , null);
			}
		}//age of message
		else if(catid.equals(publicfoldercontentcatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				// Resolves the report's public folder ids and maps them to folder and entry id
				// lists for the organization.
				Long inputDataId = AuditCategoryHandler.getinputdataid(inputID,10L);
				Long pfIDs[] = CustomReport.getPfIds(inputDataId);
				ContentUtil contentUtil = ContentUtil.getContentUtilInstance();
				HashMap<String,ArrayList> pfIdEntryMap = contentUtil.getPfIdEntyMap(pfIDs, orgID);
				ArrayList<String> pfIdList= pfIdEntryMap.get("PF_ID_LIST");
				ArrayList<String> entryIdList= pfIdEntryMap.get("ENTRY_ID_LIST");
				// Unlike the other branches, this listener starts only when at least one entry id
				// was found. With a missing or empty list, the listener status is not updated and
				// the EWS handler stays.
				if(entryIdList != null && !entryIdList.isEmpty()){
					PublicFolderContentListener pclstnr = new PublicFolderContentListener(prop);
					while((!pclstnr.isCompleted())) {
						Thread.sleep(100);
					}
					AuditCategoryHandler.updateListenerCompletedStatus(reportID);
					handler = DependencyChecker.getInstance().getHandler(pclstnr.getDependencyType() , null);
				}
			}
		}//publicfoldercontent
		else if(catid.equals(mailResCatId)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailResTimeListener mtlstnr = new MailResTimeListener(prop);
				while((!mtlstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mtlstnr.getDependencyType() , null);
			}
		}//emailresponsetime
		else if(catid.equals(mailboxfolderpermissioncatid)){
			listenerInUse=AuditCategoryHandler.checkCustomListenerStatus(reportID);
			if(!listenerInUse)
			{
				MailboxFolderPermissionListener mbfplstnr = new MailboxFolderPermissionListener(prop);
				while((!mbfplstnr.isCompleted())) {
					Thread.sleep(100);
				}
				AuditCategoryHandler.updateListenerCompletedStatus(reportID);
				handler = DependencyChecker.getInstance().getHandler(mbfplstnr.getDependencyType() , null);
			}
		}
		Date today = new Date();
		Calendar cal=Calendar.getInstance();
		// Local offset from UTC, including daylight saving. For a zone at UTC+5:30 without DST it
		// is 19,800,000 ms.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);// to calculate offsetvalue for UTC time

		// Subtracting the offset shifts the local clock reading to UTC, so with the offset above a
		// local 17:30:00 gives a timestamp reading 12:00:00.
		Timestamp currentTime = new Timestamp(today.getTime()-offset); // now UTC start time
		// Clears the fractional second, so 12:00:05.789 is stored as 12:00:05.000.
		currentTime.setNanos(0);
		// Written whether or not a listener ran, so a skipped gathering still updates the
		// collected time for the organization.
		CommonUtil.setTaskCollectedTime("Custom Report", orgID, currentTime);

		try{
			String tableName = AuditCategoryHandler.getInstance().getSchemaTable(catid);
			HashMap inputMap = new HashMap();
			// The checked table name joins the category's schema table with the category and
			// report config ids. Schema table "T", catid 12 and repconid 7 give "T127".
			inputMap.put("TableName", tableName+catid+repconid);
			// A DependencyException from the check is rethrown unchanged and reaches executeTask,
			// where its message becomes the audit status.
			handler.checkStatus(orgID,inputMap);

		}catch(DependencyException de)
		{
			throw de;
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " Custom Report Task - startCustomReportGathering Method End...");
	}
}
