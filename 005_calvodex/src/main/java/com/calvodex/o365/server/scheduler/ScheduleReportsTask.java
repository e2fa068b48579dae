/*
 * Sends a scheduled report export for one schedule, either from the task engine or on demand
 * through runNow. Both paths load the schedule details and take the first entry of REPORTS_DETAILS
 * as the report id. Both then require a managed tenant and a passing permission check before
 * calling sendScheduledReport. The task-engine path records an audit entry with a status and a
 * message key. runNow instead throws an Exception whose message is a status key.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ScheduleReportsHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.reports.export.ReportExportUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleReportsTask implements Task {
	
	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Report Scheduler Task - Starting Time : {0}",new Object[]{System.currentTimeMillis()});
		try {
			Long scheduleId = taskContext.getScheduleID();
			JSONObject scheduleDetails = ScheduleReportsHandler.getReportDetails(scheduleId);
			JSONArray reports = scheduleDetails.getJSONArray("REPORTS_DETAILS");
			// Only the schedule's first report is checked and stored as REPORT_ID. An empty array
			// throws here, which lands in the outer catch, so no audit is written.
			Long reportId = reports.getJSONObject(0).getLong("REPORT_ID");
			Long userId = scheduleDetails.getLong("USER_ID");
			scheduleDetails.put("REPORT_ID", reportId);
			Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");
			String status ="SUCCESS";
			String statusMessage = "o365.admin.sch_rep.task_successfully_completed";
			// The inner try turns failures of the checks or of the send into FAILURE with the
			// generic message key, so the audit below is still written.
			try {
				if(!Office365Handler.isManagedTenant(accountId)) {
					status ="FAILURE";
					statusMessage = "o365.admin.sch_rep.task_failed_to_complete";
				}
				else if(!RoleHandler.isDelegatedReport(scheduleDetails.getLong("USER_ID"), scheduleDetails.getLong("REPORT_ID"), scheduleDetails.getLong("O365_ACCOUNT_ID")) && !ReportHandler.ifUserSpecifiedReport(reportId, userId))
				{
					status ="FAILURE";
					statusMessage = "o365.admin.sch_rep.not_enough_permission";
				}
				else {
					ReportExportUtil.sendScheduledReport(scheduleDetails);
				}
			} catch (Exception e) {
				e.printStackTrace();
				status ="FAILURE";
				statusMessage = "o365.admin.sch_rep.task_failed_to_complete";
			}
			// AUDIT_ID comes from the task engine's audit row for this run.
			Row auditRow = taskContext.getAuditRow();
			scheduleDetails.put("AUDIT_ID", (Long)auditRow.get("AUDIT_ID"));
			scheduleDetails.put("STATUS", status);
			scheduleDetails.put("MESSAGE", statusMessage);
			// DIRECTORY_NAME is copied from ABSOLUTE_FILE_PATH. getString throws if that key is
			// absent, and in that case no audit is added.
			scheduleDetails.put("DIRECTORY_NAME", scheduleDetails.getString("ABSOLUTE_FILE_PATH"));
			ScheduleReportsHandler.addAudit(scheduleDetails);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Report Scheduler Task - Ending Time : {0}",new Object[]{System.currentTimeMillis()});	
	}
	
	public static void runNow(Long scheduleId) throws Exception{
		String status ="o365.admin.sch_rep.run_now.task.failed_to_complete";
		try {
			JSONObject scheduleDetails = ScheduleReportsHandler.getReportDetails(scheduleId);
			JSONArray reports = scheduleDetails.getJSONArray("REPORTS_DETAILS");
			Long reportId = reports.getJSONObject(0).getLong("REPORT_ID");
			Long accountId = scheduleDetails.getLong("O365_ACCOUNT_ID");
			// On demand, permission is checked for the logged-in user rather than the schedule's
			// stored USER_ID.
			Long userId = AuthUtil.getUserCredential().getUserId();
			scheduleDetails.put("REPORT_ID", reportId);
			HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
			// For an unmanaged tenant, nothing is sent and the run fails with its status key.
			if(!Office365Handler.isManagedTenant(accountId)) {
				status = "o365.admin.sch_rep.task_failed_to_complete";
				throw new Exception(status);
			}
			else if(!authObject.isDefaultAdmin && !authObject.isSuperAdmin(accountId) && !RoleHandler.isDelegatedReport(userId, reportId, accountId) && !ReportHandler.ifUserSpecifiedReport(reportId, userId))
			{
				status = "o365.restapi.error.api_not_allowed_for_user";
				throw new Exception(status);
			}
			else {
				ReportExportUtil.sendScheduledReport(scheduleDetails);
			}			
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including one from sendScheduledReport, is rethrown with the current
			// status key. If both checks passed, that key is still the run_now failure key set at
			// the start.
			throw new Exception(status);
		}
	}

	public void stopTask() throws TaskExecutionException {
		
	}

}
