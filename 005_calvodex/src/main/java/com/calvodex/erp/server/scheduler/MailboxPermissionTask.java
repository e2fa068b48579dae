/*
 * Gathers mailbox permission data for one gathering server as a scheduled task. The task engine
 * calls executeTask, which finds the server for the task instance, may apply a new license, stops
 * if the server's admin status is disabled, and then calls startMailboxPermissionGathering. That
 * method loads the organization and credentials, fetches the mailbox arrays, and runs a permission
 * listener and a Send-As listener, polling until both finish. It then stores the collected time
 * and checks the status of the dependency the listener used. Instance fields carry per-run state
 * from executeTask into the gathering method, so that method relies on executeTask having run
 * first.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.MBXPermissionDataListener;
import com.calvodex.erp.server.datalisteners.MBXSendAsPermissionDataListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxPermissionTask implements Task {
	
	private Persistence persistence;
	private Long scheduleID;
	private Long taskID;
	private Long taskInstanceID;
	private String gatherStatus=null;
	private String gatheringServerName;
	/**
	 * Set only in startMailboxPermissionGathering from the ScheduleInfo row, so it is still unset
	 * if the run fails before that point.
	 */
	private Long orgID;
	private Long serverID;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	/**
	 * Static list of six error keys, filled once when the class loads and shared by all instances.
	 */
	public static ArrayList errorList = null;
	/**
	 * Holds the schedule's credentials plus an extra "orgID" entry, and is passed to both
	 * listeners.
	 */
	private Hashtable<String, String> credentialInputsMap = null;

	static {
		errorList = new ArrayList();
		errorList.add("BIT_VERSION");
		errorList.add("EMS");
		errorList.add("ESM");
		errorList.add("RemotePowerShell");
		errorList.add("NoPrivileges");
		errorList.add("ExInfoStoreDown");
	}

	/**
	 * Constructor
	 */
	public MailboxPermissionTask() throws Exception {
		logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - Constructor Begin...");
		logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - Constructor End...");
	}

	/**
	 *	stopTask implementation
	 */
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - Stopped");
	}

	/**
	 *	tostring implementation
	 */
	public String tostring()
	{
		return new String("Mailbox Permission Gathering Task");
	}

	/**
	 *	Task engine calls this method and passes taskContext to Mailbox Permission Gathering Task
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO,Thread.currentThread() + " Mailbox Permission Gathering Task - executeTask Method Begin...");
		scheduleID = taskContext.getScheduleID();
		taskID = taskContext.getTaskID();
		taskInstanceID = taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - The Instance ID : "+taskInstanceID);
		try{
			// Both conditions must hold, so with an invalid license 30 managed mailboxes triggers
			// applyNewLicense while exactly 25 does not.
			if ((!LicenseUtil.isLicenseValid()) && MBXLicenseUtil.getManagedMailboxCount(null) > 25L) {
                logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - License Expired,Managing 25 Free Mailbox");
                MBXLicenseUtil.applyNewLicense();
                logger.log(Level.CONFIG,Thread.currentThread() + " Mailbox Permission Gathering Task - License Expired,Managing 25 Free Mailbox end");
            }
			persistence = CommonUtil.getPersistence();
			// The first GatheringServers row for this task instance gives the SERVER_ID that the
			// later server-name and admin-status lookups use.
			DataObject selectedServerDNDataObject = persistence.get("GatheringServers",new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"),taskInstanceID,0));
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			serverID = (Long) tempRow.get("SERVER_ID");

			DataObject serversDataObject = persistence.get("Servers",new Criteria(Column.getColumn("Servers","SERVER_ID"),serverID,0));
			Iterator<Row> serversRows = serversDataObject.getRows("Servers");
			// If no Servers row matches, gatheringServerName stays unset and audit messages are
			// prefixed with "null".
			if (serversRows.hasNext()) {
				tempRow = serversRows.next();
				gatheringServerName = (String) tempRow.get("SERVER_NAME");
			}

			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
			// A disabled server becomes an exception with a localized message, which the catch
			// block below turns into the audit status.
			if(!isAdminEnabled){
				ResourceBundle rb =ResourceBundleMgr.getInstance().getBundle();
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen"));
			}

			startMailboxPermissionGathering();
		} catch (Exception e) {
			e.printStackTrace();
			String message=e.getMessage();
			// Exceptions without a message get the generic localized "gathering failed" text, so
			// the audit entry is never just the server name.
			if (message == null) {
				ResourceBundle rb =ResourceBundleMgr.getInstance().getBundle();
				taskContext.setAuditStatusMessage(gatheringServerName + " -> " +rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			} else {
				taskContext.setAuditStatusMessage(gatheringServerName + " -> " + e.getMessage());
			}
			// Every failure reaches the task engine as a TaskExecutionException carrying the
			// original message, which may be null.
			throw new TaskExecutionException(e.getMessage());
		}finally{
			// Runs on success and on failure, so orgID can be null here when the run failed before
			// ScheduleInfo was read.
			ScheduleUtil.updateInstantTaskStatus(orgID,taskInstanceID,"Mailbox Permission");
		}
		logger.log(Level.INFO,Thread.currentThread() + " Mailbox Permission Gathering Task - executeTask Method End...");
	}

	/**
	 * Needs scheduleID and taskInstanceID from executeTask, and sets orgID, which executeTask's
	 * finally block reads.
	 */
	public void startMailboxPermissionGathering() throws Exception{
		logger.log(Level.INFO,Thread.currentThread() + " Mailbox Permission Gathering Task - startMailboxPermissionGathering Method Begin...");
		DataObject dataObject=DataAccess.get("ScheduleInfo", new Criteria(new Column("ScheduleInfo", "SCHEDULE_ID"),scheduleID, 0));
		Row r		=	dataObject.getFirstRow("ScheduleInfo");
		orgID		=	(Long)r.get("ORG_ID");
		// The server ID is read again from the task instance info and used for every lookup in
		// this method.
		HashMap taskInstanceServerInfo	=	ScheduledDetails.getTaskInstanceServerInfo(taskInstanceID);
		Long gatheringServerID			=	(Long)taskInstanceServerInfo.get("SERVER_ID");
		dataObject					=	DataAccess.get("Servers", new Criteria(new Column("Servers", "SERVER_ID"),gatheringServerID,0));
		Row serverRow				=	dataObject.getFirstRow("Servers");
		@SuppressWarnings("unused")
		String	serverVersion		=	(String) serverRow.get("SERVER_VERSION");
		credentialInputsMap			=	ScheduleDataSources.getCredentialsMap(scheduleID);
		credentialInputsMap.put("orgID",orgID.toString());
		HashMap<String,Object> inputs = new HashMap<String, Object>();
		inputs.put("orgId",orgID.toString());
		Hashtable<String,String[]> mailboxPermissiondata = MailboxPermissionHandler.getMailboxPermissionData(gatheringServerID);
		// With no mailbox ID array, the stored permissions for this server are deleted and the
		// method returns early, skipping the collected-time update and the dependency check.
		if(mailboxPermissiondata.get("Mailbox_Id_Array") == null){
			MailboxPermUtil.deleteMailboxPermission(gatheringServerID);
			return;
		}
		String[] mailboxEmailArray	=	mailboxPermissiondata.get("Mailbox_Email_Array");
		String[] mbxIdArray			=	mailboxPermissiondata.get("Mailbox_Id_Array");
		String[] mbxDnArray			=	mailboxPermissiondata.get("Mailbox_Dn_Array");
		String tabName = "Reports";
		// The permission listener gets email addresses and IDs, while the Send-As listener below
		// gets distinguished names and IDs.
		MBXPermissionDataListener mbxPermListener = new MBXPermissionDataListener(mailboxEmailArray,mbxIdArray,gatheringServerID,credentialInputsMap,tabName);
		MBXSendAsPermissionDataListener sendAsPermListener = new MBXSendAsPermissionDataListener(mbxDnArray,mbxIdArray,gatheringServerID,credentialInputsMap);
		// Send-As gathering is only started once the permission listener reports a source other than ESM
		while(!mbxPermListener.isCompleted()){
			// Checked every 100 ms, and the loop ends as soon as either the listener completes or
			// it reports a non-Esm source.
			if(mbxPermListener.getDataCollectingFrom()!=null && !mbxPermListener.getDataCollectingFrom().equalsIgnoreCase("Esm")){
				sendAsPermListener.start();
				break;
			}else{
				Thread.sleep(100);
			}
		}
		
		// Polls every 100 ms with no limit until both listeners report completion.
		while(!mbxPermListener.isCompleted() || !sendAsPermListener.isCompleted()){
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				// Restores the interrupt flag before rethrowing, so executeTask records the
				// interruption as a failed run.
				Thread.currentThread().interrupt();
				throw e;
			}
		}
		Date today	=	new Date();
		Calendar cal	=	Calendar.getInstance();
		// The zone and DST offsets are subtracted to store UTC wall-clock time, so at UTC+5:30
		// without DST the offset is 19,800,000 ms and 15:30 local becomes 10:00.
		int offset	=	cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		long currentTimeInMillis	=	today.getTime() - offset;
		Timestamp currentTime	=	new Timestamp(currentTimeInMillis);
		// Clears fractional seconds so the stored time has whole-second precision.
		currentTime.setNanos(0);	
		CommonUtil.setTaskCollectedTime("Mailbox Permission", orgID, currentTime);
		
		try
		{
			String usedDependencyType	=	mbxPermListener.getDependencyType();
			// An empty or null type from the listener falls back to POWERSHELL, so a handler is
			// always looked up.
			if (usedDependencyType==null || usedDependencyType.isEmpty()) {
				logger.log(Level.INFO,Thread.currentThread() + " we are here because organization is pure 2003 and this is 64-bit ERP");
				usedDependencyType="POWERSHELL";
			}
			DependencyHandler handler	=	DependencyChecker.getInstance().getHandler(usedDependencyType);
			java.util.HashMap inputMap	=	new java.util.HashMap();
			inputMap.put("SERVER_ID", gatheringServerID);
			// Checks the dependency status for this server, keyed by SERVER_ID, after the data has
			// already been gathered.
			handler.checkStatus(orgID, inputMap);
		}catch(DependencyException de){
			// DependencyException is rethrown unchanged, so executeTask reports its message as the
			// audit status.
			throw de;
		}
		
		logger.log(Level.INFO,Thread.currentThread() + " Mailbox Permission Gathering Task - startMailboxPermissionGathering Method End...");
	}
}
