/*
 * Runs a password-expiry notification schedule. It loads the schedule's settings, then for each
 * managed Office 365 account on the schedule it queues up to three expiry reports, polls until
 * they finish, and mails users and, when enabled, managers. executeTask is the task-engine entry
 * point and records the last run time first. runTask can also be called directly. The static
 * scheduleRunning map marks a schedule id true while its runTask is active and false afterwards;
 * writes to it lock on the map itself.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PasswordExpiryHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordExpiryTask implements Task{
	
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Shared across threads and keyed by the schedule id as a string. The value is true only while
	 * that schedule's runTask is in progress.
	 */
	public static JSONObject scheduleRunning = new JSONObject();

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Password Expiry Notification Triggered by Task Engine - Starting Time : {0}",
				new Object[] { System.currentTimeMillis() });
		// The last run time is recorded before the run, so a failed run still has it. Calling
		// runTask directly skips this update.
		Long scheduleId = taskContext.getScheduleID();
		PasswordExpiryHandler.updateLastRunTime(scheduleId);
		try {
			runTask(scheduleId);
		} catch (Exception e) {
			// Only the message survives; the task engine receives a TaskExecutionException without
			// the original cause.
			throw new TaskExecutionException(e.getMessage());
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
	
	public static void runTask(Long scheduleId) throws Exception {
		// Reports are considered in this order, and QUEUE_INDEX counts only the reports that
		// actually get executed.
		String[] reportsToGen = {"PASSWORD_EXPIRY_USERS", "PASSWORD_EXPIRY_GROUP_MEMBERS", "PASSWORD_EXPIRY_USERS_WITH_MANAGER"};
		int mStatus = 0;
		try {
			synchronized (scheduleRunning) {
				scheduleRunning.put(scheduleId.toString(), true);
			}
			Date scheduleStartTime = new Date();
			List<String> tableList=new ArrayList<String>();
			tableList.add("O365PasswordExpScheduleDetails");
			tableList.add("O365PasswordExpSchedDomains");
			tableList.add("O365PasswordExpSchedGroups");
			tableList.add("O365PasswordExpMailDetails");
			tableList.add("O365PasswordExpSchedAttributes");
			tableList.add("O365PasswordExpSchedAccount");
			List<String> optionalTables = new ArrayList<String>();
			// Domains, groups and mail attributes are optional, so a schedule without them still
			// loads. The check below relies on the group rows possibly being empty.
			optionalTables.add("O365PasswordExpSchedDomains");
			optionalTables.add("O365PasswordExpSchedGroups");
			optionalTables.add("O365PasswordExpSchedAttributes");
			DataObject dObj=CommonUtil.getPersistence().get(tableList,optionalTables ,new Criteria(Column.getColumn("O365PasswordExpScheduleDetails","SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
			DataObject accountObj = CommonUtil.getPersistence().get("O365AccountConfiguration",(Criteria)null);
			Iterator accountIt = dObj.getRows("O365PasswordExpSchedAccount");
			Row notifyRow = dObj.getRow("O365PasswordExpScheduleDetails");
			// This value is unboxed in the checks below, so the schedule row must hold a non-null
			// IS_MAIL_TO_ADMIN.
			Boolean isSendMailAdmin = (Boolean) notifyRow.get("IS_MAIL_TO_ADMIN");
			// A first pass over the account rows finds the last managed tenant, so the manager
			// mail can be told when it handles the final account. For example, with rows A
			// (managed) then B (unmanaged), lastManagedId ends as A.
			Long lastManagedId = null;
			Iterator managedIt = dObj.getRows("O365PasswordExpSchedAccount");
			while (managedIt.hasNext()) {
				Long managedId = (Long) ((Row) managedIt.next()).get("O365_ACCOUNT_ID");
				if (Office365Handler.isManagedTenant(managedId)) {
					lastManagedId = managedId;
				}
			}
			while (accountIt.hasNext()) {
				Row accountRow = (Row) accountIt.next();
				Long accountId = (Long) accountRow.get("O365_ACCOUNT_ID");
				if (Office365Handler.isManagedTenant(accountId)) {
					int index = 0;
					ArrayList<Long> generatedReports = new ArrayList<>();
					for(String aReportsToGen : reportsToGen) {
						// The manager report is built only when mail goes to admins.
						if(aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_USERS_WITH_MANAGER") && !isSendMailAdmin){
							continue;
						}
						// The group-member report is skipped when the schedule lists no groups.
						if(aReportsToGen.equalsIgnoreCase("PASSWORD_EXPIRY_GROUP_MEMBERS") && !dObj.getRows("O365PasswordExpSchedGroups").hasNext()) {
							continue;
						}
						Long reportId = ReportHandler.getReportId(aReportsToGen);
						mStatus= ReportHandler.getreportStatus(reportId, accountId);
						// When the status is 0, the report is not re-executed here but is still
						// waited on below. When the status is 1, the running report is stopped
						// before it is started again.
						if(mStatus != 0) {
							if(mStatus == 1){
								ReportHandler.stopReport(reportId, accountId);
							}
							JSONObject props = new JSONObject();
							props.put("REPORT_ID",reportId);
							props.put("O365_ACCOUNT_ID",accountId);
							props.put("USER_ID", notifyRow.get("USER_ID"));
							props.put("QUEUE_INDEX",index);
							ReportHandler.executeReport(props);
							index++;
							logger.log(Level.INFO, "Report generated for Password Expiry Notification - " + reportId);
						}
						generatedReports.add(reportId);
					}
					// Wait until every queued report has finished generating
					for(Long generatedReport : generatedReports) {
						// Polls once a second with no timeout. The loop ends only when the status
						// is something other than 0, 1 or 2, so the thread blocks until that
						// happens.
						do {
							Thread.sleep(1000);
							mStatus = ReportHandler.getreportStatus(generatedReport, accountId);
						}
						while(mStatus == 0 || mStatus == 2 || mStatus == 1);
					}
					// Reads the tenant's name from the full account configuration loaded before
					// the loop.
					Row accountDetailRow = accountObj.getRow("O365AccountConfiguration",new Criteria(Column.getColumn("O365AccountConfiguration","O365_ACCOUNT_ID"),accountId,QueryConstants.EQUAL));
					String accountName = (String) accountDetailRow.get("O365_ACCOUNT");			
					Date currentTime = new Date();
					PasswordExpiryHandler.sendMailToUser(dObj, notifyRow, accountId, scheduleId, accountName);
					if(isSendMailAdmin){
						// The last argument is true only for the final managed account row.
						PasswordExpiryHandler.sendMailToManager(dObj, notifyRow, accountId, scheduleId, accountId.equals(lastManagedId),currentTime,scheduleStartTime);
					}
				}	
			}
			// Runs once after all accounts have been processed, even when none of them were
			// managed.
			PasswordExpiryHandler.deleteOldNotifications();
    	}
        catch (Exception e)
    	{
    		e.printStackTrace();
    		// The exception is rethrown unchanged after printing, and the finally block still
    		// clears the running flag.
    		throw e;
		}
    	finally{
    		// Resets the flag for this id even after a failure. An error here is only printed, so
    		// it cannot replace the exception already being thrown.
    		try {
    			synchronized (scheduleRunning) {
    				scheduleRunning.put(scheduleId.toString(), false);
    			}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
	}

}
