/*
 * Runs one scheduled mailbox-permission collection for the gathering server tied to a task
 * instance. executeTask applies the free-license fallback, resolves the server from
 * GatheringServers and Servers, rejects servers whose admin status is not enabled, then calls
 * startMailboxPermissionGathering. That method reads the organisation from ScheduleInfo, hands the
 * mailbox arrays to an MBXPermissionDataListener and polls until it finishes. It then stamps the
 * last collected time and runs a dependency check. Failures go into the task's audit status
 * message and are rethrown as TaskExecutionException, and the instant-task status is updated in
 * every case.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.MBXPermissionDataListener;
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
	private String gatherStatus = null;
	private String gatheringServerName;
	private Long orgID;
	private Long serverID;
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Shared by every instance: a public static list filled once by the static block below with
	 * six string keys.
	 */
	public static ArrayList errorList = null;
	/**
	 * Credentials for the schedule, filled per run in startMailboxPermissionGathering with "orgID"
	 * added before being handed to the listener.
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
	 * 
	 * @throws Exception
	 */
	public MailboxPermissionTask() throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Mailbox Permission Gathering Task - Constructor Begin...");
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Mailbox Permission Gathering Task - Constructor End...");
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Mailbox Permission Gathering Task - Stopped");
	}

	public String tostring() {
		return new String("Mailbox Permission Gathering Task");
	}

	/**
	 * Time scheduled function.
	 * 
	 * @param taskContext
	 * @throws TaskExecutionException
	 */
	public void executeTask(TaskContext taskContext)
			throws TaskExecutionException {

		logger
				.log(Level.INFO, Thread.currentThread()
						+ " Mailbox Permission Gathering Task - executeTask Method Begin...");

		// Delete the schedule from the waiting queue
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());

		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();

		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Mailbox Permission Gathering Task - The Schedule ID : "
				+ this.scheduleID);
		logger.log(Level.CONFIG,
				Thread.currentThread()
						+ " Mailbox Permission Gathering Task - The Task ID     : "
						+ this.taskID);
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " Mailbox Permission Gathering Task - The Instance ID : "
				+ this.taskInstanceID);

		try {
			// With an invalid license, more than 25 managed mailboxes triggers applyNewLicense. A
			// count of 25 or fewer leaves the license state untouched.
			if (!LicenseUtil.isLicenseValid()) {
				if (MBXLicenseUtil.getManagedMailboxCount(null) > 25) {
					logger.log(Level.CONFIG, Thread.currentThread()
							+ " Mailbox Permission Gathering Task - License Expired,Managing 25 Free Mailbox");
					MBXLicenseUtil.applyNewLicense();
					logger.log(Level.CONFIG, Thread.currentThread()
							+ " Mailbox Permission Gathering Task - License Expired,Managing 25 Free Mailbox end");

				}
			}
			persistence = CommonUtil.getPersistence();
			// The task instance ID keys the GatheringServers row. Its SERVER_ID then selects the
			// Servers row that supplies the display name used in audit messages.
			DataObject selectedServerDNDataObject = persistence
					.get("GatheringServers", new Criteria(Column.getColumn(
							"GatheringServers", "INSTANCE_ID"),
							this.taskInstanceID, QueryConstants.EQUAL));
			Row tempRow = selectedServerDNDataObject
					.getFirstRow("GatheringServers");
			this.serverID = (Long) tempRow.get("SERVER_ID");

			DataObject serversDataObject = persistence.get("Servers",
					new Criteria(
							Column.getColumn("Servers", "SERVER_ID"),
							this.serverID, QueryConstants.EQUAL));
			Iterator serversRows = serversDataObject.getRows("Servers");
			if (serversRows.hasNext()) {
				tempRow = (Row) serversRows.next();
				this.gatheringServerName = (String) tempRow.get("SERVER_NAME");
			}
			/*
			 * checking for the erpagentserver adminStatus particularly the
			 * selected erpagentserver should have "Manage" status other than
			 * this should through the exception.
			 */
			Boolean isAdminEnabled = ScheduleUtil
					.checkServerAdminStatus(this.serverID);
			// A disabled server becomes an exception here, so the catch block below records the
			// localized text as the audit status.
			if (!isAdminEnabled) {
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				throw new Exception(
						rb
								.getString("erp.admin.scheduling.task_status.disable_servers_are_chosen"));
			}
			startMailboxPermissionGathering();
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			// Exceptions without a message get the generic localized "gathering failed" text,
			// prefixed with the server name, so the audit entry is never just the prefix.
			if (message == null) {
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				taskContext
						.setAuditStatusMessage(this.gatheringServerName
								+ " -> "
								+ rb
										.getString("erp.admin.taskScheduling.gathering_failed_text"));
			} else {
				taskContext.setAuditStatusMessage(this.gatheringServerName
						+ " -> " + e.getMessage());
			}
			throw new TaskExecutionException(e.getMessage());
		} finally {
			// Runs on success and failure. orgID is only assigned in
			// startMailboxPermissionGathering, so a failure before that point passes whatever
			// orgID the instance already held.
			ScheduleUtil.updateInstantTaskStatus(this.orgID,
					this.taskInstanceID, "Mailbox Permission");
		}
		logger
				.log(Level.INFO, Thread.currentThread()
						+ " Mailbox Permission Gathering Task - executeTask Method End...");
	}

	/**
	 * This method initiates Mailbox Permission Details Gathering.
	 */
	public void startMailboxPermissionGathering() throws Exception {

		logger
				.log(Level.INFO, Thread.currentThread()
						+ " Mailbox Permission Gathering Task - startMailboxPermissionGathering Method Begin...");

		DataObject dataObject = DataAccess
				.get("ScheduleInfo", new Criteria(Column.getColumn(
						"ScheduleInfo", "SCHEDULE_ID"), this.scheduleID,
						QueryConstants.EQUAL));
		Row r = dataObject.getFirstRow("ScheduleInfo");
		// orgID is taken from the schedule, not from the server. Later steps (credentials,
		// collected time, dependency check) all use this value.
		this.orgID = (Long) r.get("ORG_ID");
		
		HashMap taskInstanceServerInfo = ScheduledDetails
				.getTaskInstanceServerInfo(this.taskInstanceID);
		Long gatheringServerID = (Long) taskInstanceServerInfo
				.get("SERVER_ID");
		dataObject = DataAccess
       	           .get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), gatheringServerID, QueryConstants.EQUAL));
        Row serverRow = dataObject.getFirstRow("Servers");
        String serverVersion = (String) serverRow.get("SERVER_VERSION");
        
		credentialInputsMap=ScheduleDataSources.getCredentialsMap(this.scheduleID);
		// The listener reads the organisation from this map, so the ID is added to the credentials
		// before the listener is built.
		credentialInputsMap.put("orgID", orgID.toString());
		
		HashMap<String,Object>inputs = new HashMap<String,Object>();
		inputs.put("orgId",orgID.toString());
		
        Hashtable<String,String[]> mailboxPermissiondata = MailboxPermissionHandler.getMailboxPermissionData(gatheringServerID);
        
		// No mailbox IDs means nothing to collect: stored permissions for this server are removed
		// and the method returns early. It then skips both the collected-time update and the
		// dependency check.
		if(mailboxPermissiondata.get("Mailbox_Id_Array")==null) {
			MailboxPermUtil.deleteMailboxPermission(gatheringServerID);
			return;
		}
        
		String[] mailboxEmailArray = mailboxPermissiondata.get("Mailbox_Email_Array");
        String[] mbxIdArray = mailboxPermissiondata.get("Mailbox_Id_Array");
        String[] mbxDnArray = mailboxPermissiondata.get("Mailbox_Dn_Array");
        
		String tabName = "Reports";
		MBXPermissionDataListener mbxPermListener;
		
			// The listener does the gathering work. This thread only waits on isCompleted below.
			mbxPermListener = new MBXPermissionDataListener(mailboxEmailArray, mbxIdArray,gatheringServerID,credentialInputsMap,tabName);			

        // Polls every 100 ms until the listener reports completion. There is no limit on the wait,
        // so the task thread stays here until the listener finishes or the thread is interrupted.
        while(mbxPermListener==null || mbxPermListener.isCompleted()==false) {
        	
        		try{
        			Thread.sleep(100);
        		}catch(InterruptedException e){
        			throw e;
        		}
        	}

         /*populate The Mailbox Permissions Last Collected Time  */
         java.util.Date today = new java.util.Date();
         Calendar cal = Calendar.getInstance();
         int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
         // Subtracts the local zone and DST offset from the current instant. For example, at
         // UTC+05:30 the offset is 19,800,000 ms, so 14:00 local is stored as 08:30. Nanos are
         // zeroed to keep whole seconds.
         Timestamp currentTime = new Timestamp(today.getTime()-offset);
         currentTime.setNanos(0);
		 CommonUtil.setTaskCollectedTime("Mailbox Permission",orgID, currentTime);

        // checking the dependency status through dependency manager service

            try{
            	
            		String usedDependencyType=mbxPermListener.getDependencyType();
            		// A listener that reports no dependency type is checked as "POWERSHELL".
            		if((usedDependencyType == null) || (usedDependencyType.isEmpty()))
            		{
            		   logger.log(Level.INFO,Thread.currentThread()+ " we are here because organization is pure 2003 and this is 64-bit ERP");
            		   usedDependencyType="POWERSHELL";
            		}
            		
            		DependencyHandler handler = DependencyChecker.getInstance()
            				.getHandler(usedDependencyType, null);

					HashMap inputMap = new HashMap();
            		inputMap.put("SERVER_ID",gatheringServerID);
					// checkStatus runs against the gathering server. A DependencyException
					// propagates to executeTask, which records its message and rethrows it as
					// TaskExecutionException.
					handler.checkStatus(orgID, inputMap);

            	} catch(DependencyException de){
            		throw de;
            	}

		logger
				.log(Level.INFO, Thread.currentThread()
						+ " Mailbox Permission Gathering Task - startMailboxPermissionGathering Method End...");
	}
	

}
