/*
 * Runs one scheduled report for the task engine. The audit row of the current run supplies an
 * audit id, which is passed with the schedule id to ReportSchedulerTaskHandler. Failures are
 * caught and not rethrown, so the only record of an error is the audit status message.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Individual report scheduler task.
 */
public class ReportSchedulingTask implements Task
{
	private static boolean licenseFlag = false;
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public String tostring() {
		return new String("Scheduling of Reports Task");
	}

	public void stopTask() throws TaskExecutionException {
	}

	/**
	 * Executes the Scheduled Task.
	 */
	public void executeTask(TaskContext taskCtx) throws TaskExecutionException {
		// Get the Schedule Id, Task Id and Instance Id associated with the current
		// execution
		Long scheduleId = taskCtx.getScheduleID();
		Long taskId = taskCtx.getTaskID();
		
		Long instanceId = taskCtx.getID();
		String errString = null;
		Long auditID;
		try {
			DataObject auditDo = taskCtx.getAuditInfo();
			Row auditRow = auditDo.getRow("Schedule_Audit");
			// Column 1 of the Schedule_Audit row is taken as the audit id. If that column does not
			// hold a Long, the cast throws and the general catch below handles it.
			auditID = (Long) auditRow.get(1);
			ReportSchedulerTaskHandler.runSchedulerReport(scheduleId, auditID);
		} catch (DataAccessException e1) {
			e1.printStackTrace();
			errString = e1.getMessage();
			// If the exception has no message, the localized gathering-failed text is stored
			// instead, so the audit status is never set to null.
			if(errString == null){
				ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
				taskCtx.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}
			else {
				taskCtx.setAuditStatusMessage(errString);
			}
		} catch (Exception e) {			
			e.printStackTrace();
			errString = e.getMessage();
			if(errString == null){
				ResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
				taskCtx.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}
			else {
				taskCtx.setAuditStatusMessage(e.getMessage());
			}
		}
	}
}
