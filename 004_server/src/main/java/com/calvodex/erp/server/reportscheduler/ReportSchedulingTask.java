/*
 * Runs one scheduled report job when the task engine fires a schedule. It first checks the
 * category of the report's configuration: if the category type is 3 and monitoring is off for the
 * report's organization, it returns without running. Failures of that check are only logged. It
 * then reads the audit id from the task's Schedule_Audit row and uses two lookups to choose
 * between a single-report run and a multiple-report run. While the run is in progress the schedule
 * is marked as running with ReportHandler and unmarked in a finally block, and exceptions become
 * the audit status message rather than being thrown.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Task for Scheduling the Reports.
 * this class is used to run the reports in the schedule time.
 */
public class ReportSchedulingTask implements Task {

	private static boolean licenseFlag = false;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public ReportSchedulingTask() {
		super();
	}

	public String tostring() {
		return new String("Scheduling of Reports Task");
	}

	public void stopTask() throws TaskExecutionException {

	}

	/**
	 * helps to Execute the Task of Running the report in Schedule time
	 * 
	 * 
	 * @param taskContext which gives the information about the task
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		// The schedule id keys every lookup below; the task and instance ids are only logged.
		Long scheduleID = taskContext.getScheduleID();
		Long taskID = taskContext.getTaskID();
		Long taskInstanceID = taskContext.getID();

		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulingTask - Started");
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulingTask - The Schedule ID : " + scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulingTask - The Task ID     : " + taskID);
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulingTask - The Instance ID : " + taskInstanceID);

		// Skip monitoring-category reports when monitoring is disabled for the organization
		try {
			// An inner join with AUDCategories, so a configuration with no matching category
			// returns no rows and the run goes ahead.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
			sq.setCriteria(new Criteria( Column.getColumn("AUDReportConfig", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			sq.addSelectColumn(Column.getColumn("AUDReportConfig", "*"));
			sq.addSelectColumn(Column.getColumn("AUDCategories", "*"));
			Join join = new Join("AUDReportConfig", "AUDCategories",new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" },Join.INNER_JOIN);
			sq.addJoin(join);
			
			DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
			if(!dObj.isEmpty() && dObj.size("AUDCategories") > 0){
				Integer catType = (Integer) dObj.getFirstRow("AUDCategories").get("CATEGORY_TYPE");
				Long orgId = (Long) dObj.getFirstRow("AUDReportConfig").get("ORG_ID");
				// When this returns, the running mark has not yet been added, so nothing needs
				// removing.
				if(catType.intValue() == (long)3 && !MonitoringManager.isMonitoringEnabled(orgId))
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A failed check does not stop the job; execution falls through to the report run.
			EmpUtil.emplog(3, "Exception - While Check for Monintoring Reports - ReportSchedulingTask is Executing");
		}
		
		try {
			DataObject auditObject = taskContext.getAuditInfo();
			Row auditRow = auditObject.getRow("Schedule_Audit");
			// Column index 1 of the audit row is read as the audit id that both run methods
			// receive.
			Long auditID = (Long) auditRow.get(1);

			// Looks for an input row of this schedule whose parameter with the name shown has the
			// value true.
			Criteria criteria = new Criteria(Column.getColumn("reportschedulerinput", "PARAM_NAME"), "log360Request", QueryConstants.EQUAL);
			Criteria criteria2 = new Criteria(Column.getColumn("reportschedulerinput", "PARAM_VALUE"), "true", QueryConstants.EQUAL);
			Criteria criteria3 = new Criteria(Column.getColumn("reportschedulerinput", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			criteria = criteria.and(criteria2);
			criteria = criteria.and(criteria3);

			DataObject dataObject1 = CommonUtil.getPersistence().get("reportschedulerinput", criteria);
			// Null when no such row exists; that null feeds the choice below.
			Row checkLog360report = dataObject1.getRow("reportschedulerinput");

			// The second lookup checks whether this schedule has a ReportScheduler row of type
			// Audit.
			Criteria c = new Criteria(Column.getColumn("ReportScheduler", "REPORT_TYPE"), "Audit", QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ReportScheduler", "SCHEDULE_ID"), scheduleID,QueryConstants.EQUAL);
			c = c.and(c2);

			DataObject dataObject = CommonUtil.getPersistence().get("ReportScheduler", c);
			Row row = dataObject.getRow("ReportScheduler");

			// Marked before the run and removed in finally, so a run that throws does not stay
			// marked as running.
			ReportHandler.addRunningSchedule(scheduleID);
			// The multiple-report run happens only when both lookups found nothing; a match in
			// either one selects the single-report run.
			if (row == null && checkLog360report == null) {
				ReportSchedulerTaskHandler.runMultipleSchedulerReport(scheduleID, auditID);
			} else {
				ReportSchedulerTaskHandler.runSchedulerReport(scheduleID, auditID);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
			// Falls back to the localized failure text when the exception has no message.
			taskContext.setAuditStatusMessage(e.getMessage() != null ? e.getMessage() : ResourceBundleMgr.getInstance().getBundle().getString("erp.admin.taskScheduling.gathering_failed_text"));
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.getMessage();
			if (message == null) {
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
			}
			else 
				taskContext.setAuditStatusMessage(e.getMessage());
		} finally{
			ReportHandler.deleteReportSchedule(scheduleID);
		}
		// Reached after success or after a caught exception, but not after the early return from
		// the monitoring check.
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulingTask - ended for instance id " + taskInstanceID);
	}
}
