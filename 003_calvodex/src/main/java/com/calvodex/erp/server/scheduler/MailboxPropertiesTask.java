/*
 * Collects mailbox and archive-mailbox size data for one gathering server. It then records when
 * the collection ran and checks the status of the dependency the collection reported. executeTask
 * finds the server tied to this task instance, refuses servers whose admin status is disabled,
 * reads the organisation ID for the schedule, and then calls startMailboxPropertiesGathering. That
 * method reads scheduleID, taskInstanceID, orgID and gatheringServerName from the instance fields,
 * so executeTask must set them first. Any failure is written to the task context as an audit
 * status message and rethrown as TaskExecutionException, and the instant task status is updated
 * whether the run succeeds or fails.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.datalisteners.ArchiveMailboxSizeListener;
import com.calvodex.erp.server.datalisteners.MailboxCreationTimeListener;
import com.calvodex.erp.server.datalisteners.MailboxSizeListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxPropertiesTask implements Task
{
	private Persistence persistence;
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	/**
	 * Set only when a ScheduleInfo row exists for the schedule; otherwise it stays null and is
	 * passed as null to the status and collected-time updates.
	 */
	private Long orgID;
	private String serverDN;
	/**
	 * Stays null if no Servers row matches the server ID, and startMailboxPropertiesGathering then
	 * stops with the "unable to retrieve server information" message.
	 */
	private String gatheringServerName;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * The Persistence bean is looked up once here and used by executeTask; if the lookup fails,
	 * the exception is printed and rethrown, so no task object is created.
	 */
	public MailboxPropertiesTask() throws Exception{
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - Constructor Begin...");
		try {
			this.persistence = (Persistence)BeanUtil.lookup("Persistence");
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - Constructor End...");
	}

	public void stopTask() throws TaskExecutionException
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - Stopped");
	}

	public String tostring()
	{
		return new String("Mailbox Properties Gathering Task");
	}

	/**
	 * Gathers the mailbox properties for the server of this task instance.
	 * @param taskContext it contains Schedule ID and Task Id.
	 * @throws TaskExecutionException.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException{
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - executeTask Method Begin...");

		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();

		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - The Schedule ID : "+this.scheduleID);
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - The Task ID     : "+this.taskID);
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - The Instance ID : "+this.taskInstanceID);

		Long serverID = null;

		try {

			// The license is only re-applied when the license is not valid and the combined
			// on-premises and Office 365 managed count is above 25. For example, 20 + 6 = 26
			// triggers it, but exactly 25 does not.
			if (!LicenseUtil.isLicenseValid() && (MBXLicenseUtil.getManagedMailboxCount(null) + O365LicenseUtil.getManagedMailboxCount(null)) > 25)
			{
				logger.log (Level.CONFIG,Thread.currentThread()+" Mailbox Content Gathering Task - License Expired,Managing 25 Free Mailbox");
				MBXLicenseUtil.applyNewLicense();
				logger.log (Level.CONFIG,Thread.currentThread()+" Mailbox Content Gathering Task - License Expired,Managing 25 Free Mailbox end");
			}

			// The GatheringServers row keyed by this task instance ID tells the run which server
			// to gather from.
			DataObject selectedServerDNDataObject = this.persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), this.taskInstanceID, QueryConstants.EQUAL));
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			serverID = (Long)tempRow.get("SERVER_ID");

			DataObject serversDataObject = this.persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL));
			Iterator<Row> serversRows = serversDataObject.getRows("Servers");
			if( serversRows.hasNext() ) {
				tempRow = serversRows.next();
				this.gatheringServerName = (String)tempRow.get("SERVER_NAME");
			}

			// A disabled server ends the run with a localized message before any credentials are
			// read or listeners started.
			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
			if( !isAdminEnabled ) {
				throw new Exception( rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen") );
			}

			DataObject scheduleCredentialDataObject = this.persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), this.scheduleID, QueryConstants.EQUAL));
			if( (scheduleCredentialDataObject != null) && (scheduleCredentialDataObject.size("ScheduleInfo") > 0 ) ) {
				Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
				if( scRow != null ) {
					this.orgID = (Long)scRow.get("ORG_ID");
				}
			}
			this.startMailboxPropertiesGathering();
		}
		catch (Exception e) {
			e.printStackTrace();
			// When the exception has no message, a generic "gathering failed" text is used;
			// otherwise the exception's own message is used. In both cases the server name is
			// prefixed as "name -> " when it is known.
			String message = e.getMessage();

			if ( message == null ) {
				if( gatheringServerName != null ) {
					taskContext.setAuditStatusMessage( gatheringServerName + " -> " + rb.getString("erp.admin.taskScheduling.gathering_failed_text") );
				}
				else {
					taskContext.setAuditStatusMessage( rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
			}
			else {
				if( gatheringServerName != null ) {
					taskContext.setAuditStatusMessage( gatheringServerName + " -> " + e.getMessage() );
				}
				else {
					taskContext.setAuditStatusMessage( e.getMessage() );
				}
			}

			throw new TaskExecutionException(e.getMessage());
		}
		finally {
			// Runs on both success and failure, so orgID may still be null here if the failure
			// happened before ScheduleInfo was read.
			ScheduleUtil.updateInstantTaskStatus(this.orgID, this.taskInstanceID, "Mailbox Account Properties");
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - executeTask Method End...");
	}

	public void startMailboxPropertiesGathering() throws Exception{
		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - populateTaskInputFields Method Begin...");
		// Every one of the six values checked below must be present, together with the name found
		// in executeTask, or gathering does not start.
		HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(this.taskInstanceID);
		Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");

		this.serverDN = (String)taskInstanceServerInfo.get("SERVER_LEGACY_EXCH_DN");
		String serverStatus = (String)taskInstanceServerInfo.get("STATUS");
		String tempServerVersion = (String) taskInstanceServerInfo.get("SERVER_VERSION");
		Boolean hasPublicStores = (Boolean)taskInstanceServerInfo.get("HAS_PUBLIC_FOLDER");

		if( (gatheringServerID == null) || (gatheringServerName == null) || (this.serverDN == null) || (serverStatus == null) || (tempServerVersion == null) || (hasPublicStores == null)) {
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));  
		}

		// The comparison ignores case, so "UNMANAGED" is also rejected.
		if (serverStatus.equalsIgnoreCase("Unmanaged")) {
			throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
		}

		Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
		String userName = credentialMap.get("userName");
		String password = credentialMap.get("password");
		// The domain from the schedule's credentials is converted to its stored NetBIOS form
		// before it is passed to the listeners and to the user DN lookup.
		String domainName = getNetBiosName(credentialMap.get("domainName"));
		String tabName = "Reports";
		String currentDateTime = TimeUtil.getCurrentGMTDateTime();
		// Both listeners receive the same GMT timestamp, so their results share one collection
		// time; the code pauses three seconds between creating the two.
		MailboxSizeListener mbxSize = new MailboxSizeListener(gatheringServerID, this.serverDN, userName, password, domainName, currentDateTime, MapiUtil.getUserLegacyDN(domainName, userName, password), tabName);
		Thread.sleep(3000);
		ArchiveMailboxSizeListener archmbxSize = new ArchiveMailboxSizeListener(gatheringServerID, this.serverDN, userName, password, domainName, currentDateTime, tabName);

		// Blocks until both listeners report completion, checking every 100 ms.
		while( ( !mbxSize.isCompleted() || !archmbxSize.isCompleted() )){
			Thread.sleep(100);
		}

		java.sql.Timestamp lastCollectedTime = TaskGatheringStatus.getTaskCollectedTime(this.orgID, "Mailbox Account Properties");
		// A missing collected time, or one that falls on 1970-01-01, is treated as "never
		// collected". In that case the organisation's default mailbox-size monitors are triggered
		// once.
		if (lastCollectedTime == null || (lastCollectedTime != null && (lastCollectedTime.toString()).contains("1970-01-01"))) {

			Long catIds[] = new Long[1];
			catIds[0] = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_size");

			ArrayList<Long> monitorIds = AuditCategoryHandler.getDefaultMonitorIds(catIds, orgID);
			AuditMonitorProcessor.triggerDefaultSizeMonitors(monitorIds);
		}
		java.util.Date utilDate = new java.util.Date();
		Calendar cal = Calendar.getInstance();
		// The zone and DST offsets are subtracted so that the timestamp, rendered in local time,
		// shows the GMT wall clock. For example, at 15:30 local time in UTC+5:30 with no DST, the
		// offset is 19,800,000 ms and the stored value reads 10:00.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		java.sql.Timestamp currentTime = new java.sql.Timestamp(utilDate.getTime()-offset);
		currentTime.setNanos(0);
		CommonUtil.setTaskCollectedTime("Mailbox Account Properties", this.orgID, currentTime);

		// Mailbox creation times are gathered only when the size listener reported a POWERSHELL
		// dependency, compared without regard to case; the task waits for that listener to finish.
		if (mbxSize.getDependencyType()!=null) {
			if(mbxSize.getDependencyType().equalsIgnoreCase("POWERSHELL")){
				MailboxCreationTimeListener mctl = new MailboxCreationTimeListener(orgID,gatheringServerID,false, tabName);
				while (!mctl.isCompleted()) {
					Thread.sleep(100);
				}
			}
		}
		// The collected time is written a second time so that it reflects the end of the optional
		// creation-time step rather than only the size gathering.
		utilDate = new java.util.Date();
		cal = Calendar.getInstance();
		offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		currentTime = new java.sql.Timestamp(utilDate.getTime()-offset);
		currentTime.setNanos(0);
		CommonUtil.setTaskCollectedTime("Mailbox Account Properties", this.orgID, currentTime);

		try {
			// The handler is chosen by the dependency type the size listener reported. A
			// DependencyException from checkStatus reaches executeTask, where its message becomes
			// the audit status.
			DependencyHandler handler = DependencyChecker.getInstance().getHandler( mbxSize.getDependencyType());
			HashMap inputMap = new HashMap();
			inputMap.put("SERVER_ID", gatheringServerID);
			handler.checkStatus(this.orgID, inputMap);
		}
		catch( DependencyException de ) {
			throw de;
		}

		logger.log (Level.CONFIG, Thread.currentThread()+" Mailbox Properties Gathering Task - populateTaskInputFields Method End...");
	}

	/**
	 * Matches the given value against either the NetBIOS name or the full domain name and returns
	 * the stored NetBIOS name of the row found. If no row is found, or the lookup throws, the
	 * input is returned unchanged.
	 */
	private String getNetBiosName(String domainName) {

		try {
			Criteria crit = new Criteria(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
			crit = crit.or( new Criteria(Column.getColumn("Domains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject dao = CommonUtil.getPersistence().get("Domains", crit);
			Row rw = dao.getRow("Domains");
			if(rw != null ){
				domainName = (String)rw.get("DOMAIN_NETBIOS_NAME");
			} 

		} catch (Exception e) {
			e.printStackTrace();
		}
		return domainName;

	}

}
