/*
 * Sends license count alerts by mail once a day when the license is not Enterprise. It covers
 * on-premise organizations, cloud tenant configurations and Skype forests, checking only the kinds
 * that have at least one configured record. For each, a license utility builds a remaining-count
 * message from the MAILBOX_ALERT_COUNT parameter, and the message is mailed to every configured
 * recipient. A per-kind parameter set to SENT afterwards stops the same alert from being mailed
 * again on later runs.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MailServerUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DailySchedulerTask implements Task 
{
	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Copied from the task context only so they can be logged for this run.
	 */
	private Long scheduleID = null;
	private Long taskID = null;
	private Long taskInstanceID = null;
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - executeTask Method Begin...");
		this.scheduleID = taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - The Schedule ID : " + this.scheduleID);
		logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - The Task ID     : " + this.taskID);
		logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - The Instance ID : " + this.taskInstanceID);
		try{
			String licenseType = LicenseUtil.getLicenseTypeString();
			// The comparison ignores case, so an Enterprise license of any capitalization skips
			// all alerts.
			if(!licenseType.equalsIgnoreCase("Enterprise")){	
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				HashMap mailServerProperties = (HashMap) MailServerUtil.getMailServerSettings();
				String mbxCount = CommonUtil.getSymParameter("MAILBOX_ALERT_COUNT");
				logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - mbxCount"+mbxCount);
				// Alerts need both a configured alert count and mail server settings; if either is
				// missing, the run does nothing.
				if(mbxCount!=null && mailServerProperties!=null){
					logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage");
					String finalMessage = "";
					String toAddress = (String) mailServerProperties.get("toAddress");
					// check count for ad
					int adOrgCount = CommonUtil.getCount("Organizations",(Criteria) null);
					if( adOrgCount > 0){
						// The alert parameter must exist and must not already read SENT, ignoring
						// case. If the parameter is missing, no alert is ever sent for on-premise
						// organizations.
						if(CommonUtil.getSymParameter("COUNT_ALERT_ONPREMISE")!=null && !CommonUtil.getSymParameter("COUNT_ALERT_ONPREMISE").equalsIgnoreCase("SENT")){
							finalMessage = LicenseUtil.checkRemainingCount(mbxCount, "Organization");
							// An empty message means no alert is due yet; the parameter is left
							// unchanged, so the next daily run checks again.
							if(!finalMessage.isEmpty()){
								logger.log(Level.FINE, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage: 1"+finalMessage);
								// Each comma-separated address gets its own mail with a single
								// recipient, so "a,b" sends two mails. The parts are not trimmed.
								for (String toAddr : toAddress.split(",")) {
									logger.log(Level.FINE, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage2"+toAddr);
									SendMailAPI.sendAlertMail(new String[] {toAddr},rb.getString("erp.admin.license.count.subject"),finalMessage);
								}
								// Marked only after every mail has been sent. A send that throws
								// reaches the outer catch with the parameter unchanged, so the
								// next run retries.
								CommonUtil.updateSymParameter("COUNT_ALERT_ONPREMISE", "SENT");
							}
						}
					}
					// check count for cloud
					int cloudCount = CommonUtil.getCount("o365AccountConfiguration",(Criteria) null);
					if(cloudCount > 0){
						if(CommonUtil.getSymParameter("COUNT_ALERT_CLOUD")!=null && !CommonUtil.getSymParameter("COUNT_ALERT_CLOUD").equalsIgnoreCase("SENT")){
							finalMessage = LicenseUtil.checkRemainingCount(mbxCount, "Tenant");
							if(!finalMessage.isEmpty()){
								logger.log(Level.FINE, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage: 1"+finalMessage);
								for (String toAddr : toAddress.split(",")) {
									logger.log(Level.FINE, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage2"+toAddr);
									SendMailAPI.sendAlertMail(new String[] {toAddr},rb.getString("erp.admin.license.count.subject"),finalMessage);
								}
								CommonUtil.updateSymParameter("COUNT_ALERT_CLOUD", "SENT");
							}
						}
					}
					// check count for skype
					if(CommonUtil.getCount("SkypeForest",(Criteria) null) > 0){
						if(CommonUtil.getSymParameter("COUNT_ALERT_SKYPE")!=null && !CommonUtil.getSymParameter("COUNT_ALERT_SKYPE").equalsIgnoreCase("SENT")){
							// Skype counts are checked by the Skype license utility in its own
							// package, with forests as the counted unit.
							finalMessage = com.calvodex.skype.server.license.LicenseUtil.checkRemainingCount(mbxCount, "Forest");
							if(!finalMessage.isEmpty()){
								logger.log(Level.FINE, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage: 1"+finalMessage);
								for (String toAddr : toAddress.split(",")) {
									logger.log(Level.FINE, Thread.currentThread() + " DailySchedulerTask - mail server not configured to notify - finalMessage2"+toAddr);
									SendMailAPI.sendAlertMail(new String[] {toAddr},rb.getString("erp.admin.license.count.subject"),finalMessage);
								}
								CommonUtil.updateSymParameter("COUNT_ALERT_SKYPE", "SENT");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed, so the task engine sees a successful run.
			// Kinds already marked SENT before the failure stay marked.
			e.printStackTrace();
		} 
	}
	public void stopTask() throws TaskExecutionException 
	{
		logger.log(Level.INFO, Thread.currentThread() + " DailySchedulerTask - Stopped");
	}

}
