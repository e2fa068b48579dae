/*
 * Scheduled job that gathers mailbox permission changes for the organisation tied to its schedule.
 * It reads the organisation and credential from ScheduleInfo, runs a
 * MailboxPermissionChangeListener, and then, if needed, a MailboxPermissionListener over the
 * changes that listener found. Per-domain failures are collected into nativeExceptionList and
 * reported as one "Native Exception". executeTask turns that into an audit message built from
 * resource-bundle text. The collected time is stored only when no domain failed.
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
import com.calvodex.erp.server.datalisteners.MailboxPermissionChangeListener;
import com.calvodex.erp.server.datalisteners.MailboxPermissionListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicMailboxPermissionTask implements Task {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	private Persistence persistence;

	private Long scheduleID;

	private Long taskID;

	private Long taskInstanceID;

	private String globalCatalogServer;

	/**
	 * Maps each failed domain to a resource-bundle key. On failure it is replaced by the change
	 * listener's map, and executeTask reads it to build the audit message.
	 */
	public HashMap<String, String> nativeExceptionList = new HashMap<String, String>();


	/**
	 * The Persistence bean is looked up once here; if the lookup fails the exception is rethrown,
	 * so the task object is never created.
	 */
	public BasicMailboxPermissionTask() throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - Constructor Begin...");
		try {
			persistence		= (Persistence)BeanUtil.lookup("Persistence");
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - Constructor End...");
	}

	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - Stopped");
	}
	
	public String tostring() {
		return new String("Basic Mailbox Permission Task ");
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - executeTask Method Begin...");

		// Removes this schedule from the waiting list before any gathering starts.
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());

		scheduleID		= taskContext.getScheduleID();
		taskID			= taskContext.getTaskID();
		taskInstanceID	= taskContext.getID();
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - The Instance ID : "+taskInstanceID);

		try {
			startBasicMailboxPermissionGathering();
		}catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();

			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// A null message gets the generic failure text, and "Native Exception" gets one line
			// per domain. Any other message is looked up as a bundle key, and one that is not a
			// key gets the generic failure text.
			if(message == null)
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			else if(message.equals("Native Exception")){  
				
				StringBuilder errorMessage = new StringBuilder();
				String prefix = ""; 

				// Builds one "domain -> text" line per failed domain. The prefix is empty for the
				// first line and a newline afterwards, so there is no leading separator.
				for(String domain : nativeExceptionList.keySet()){
					String nativeException = rb.getString(nativeExceptionList.get(domain));
					errorMessage.append(prefix);
					errorMessage.append(domain).append(" -> ").append(nativeException);
					prefix = "\n";
				}

				// Longer than 255 characters is cut to the first 250 plus "..."; for example, a
				// 300-character message becomes 253 characters.
				if(errorMessage.length() > 255){
					errorMessage = new StringBuilder(errorMessage.substring(0, 250)+"..."); 
				}

				taskContext.setAuditStatusMessage(String.valueOf(errorMessage));
			}
			else{
				message = rb.containsKey(message) ? rb.getString(message) : rb.getString("erp.admin.taskScheduling.gathering_failed_text");
				taskContext.setAuditStatusMessage(message);
			}
			// The original message, not the translated one, goes into the exception; the
			// translated text is only set on the audit status.
			throw new TaskExecutionException(e.getMessage());
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - executeTask Method End...");
	}

	/**
	 * Instance state must be set first: scheduleID by executeTask and persistence by the
	 * constructor.
	 */
	public void startBasicMailboxPermissionGathering() throws Exception {
		logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - startBasicMailboxPermissionGathering Method Begin...");
		Long orgID = null;

		Long credentialId = null;

		// If no ScheduleInfo row matches, orgID and credentialId stay null and are passed on as
		// null. globalCatalogServer is set only when the organisation row is found.
		DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
		if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0){
			Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
			if(scRow != null) {
				orgID = (Long) scRow.get("ORG_ID");
				credentialId = (Long) scRow.get("CREDENTIAL_ID");
				DataObject orgDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), scRow.get("ORG_ID"), QueryConstants.EQUAL));
				if(orgDataObject != null && orgDataObject.size("Organizations") > 0){
					Row orgRow = orgDataObject.getFirstRow("Organizations");
					if(orgRow != null) {
						this.globalCatalogServer = (String) orgRow.get("GLOBAL_CATALOG");
					}
				}
			}
		}

		Properties domainCredentials = DefaultGatheringUtil.getDomainCredentials(credentialId);
		try
		{
			// A failure here is only printed, and the gathering continues without the GC_DECIDER
			// entry.
			String isGcDecider =  DataCollectionUtil.edgCollectionTypeDecider(orgID);
			domainCredentials.put("GC_DECIDER", isGcDecider);

		}catch(Exception e) {
			e.printStackTrace();
		}


		MailboxPermissionChangeListener mpcl = new MailboxPermissionChangeListener(orgID);
		// Waits for the change listener to finish before its counts and lists are read.
		mpcl.join();

		// Only collect permissions if at least one domain succeeded
		if(mpcl.domainCount > mpcl.nativeExceptionList.size()) {
			ArrayList<String> sendAsList = mpcl.getSendAsDnList();
			HashSet<String> pdList = mpcl.getChangesPDList();
			// The permission listener starts only when at least one permission change was found.
			if(mpcl.getModifiedPermissionsCount() > 0){
				MailboxPermissionListener permListener = new MailboxPermissionListener(sendAsList.toArray(new String[sendAsList.size()]), pdList.toArray(new String[pdList.size()]), orgID, mpcl.isFullSync, mpcl.getPermissionChanges());
				// Polls completion every 100 ms, then joins so the listener has fully ended before
				// this method goes on.
				while(!permListener.isCompleted()){
					Thread.sleep(100);
				}
				permListener.join();
			}

		}

		// Any failed domain ends the run here, even after permissions for the other domains were
		// collected, so the collected time below is not recorded.
		if(mpcl.nativeExceptionList.size() > 0){
			logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Gathering Task - throwing error ");
			nativeExceptionList = mpcl.nativeExceptionList;
			throw new Exception("Native Exception");
		}
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		// Subtracting the zone and daylight offsets turns local wall-clock time into UTC. For
		// example, UTC+2 without daylight saving subtracts 7,200,000 ms. setNanos(0) then drops
		// the milliseconds.
		int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		Timestamp currentTime = new Timestamp(today.getTime() - offset);
		currentTime.setNanos(0);
		CommonUtil.setTaskCollectedTime("Basic Mailbox Permission", orgID, currentTime);
		
		logger.log(Level.CONFIG,Thread.currentThread()+" Basic Mailbox Permission Task - startBasicMailboxPermissionGathering Method End");
	}
}
