/*
 * Starts one run of a scheduled migration, unless MigrationSchedulerList reports an earlier run of
 * the same schedule still active. It loads the schedule row together with any dependency row and
 * takes one of three paths. A dependency of type 1 migrates against the base audit id taken from
 * the dependency params, then records the base run's finish time. Any other dependency type reruns
 * failed items with the current audit id and then links the schedule to its base. With no
 * dependency, it starts a plain mailbox migration unless the latest status is the waiting state.
 * Each path first creates a backup-operation audit entry, and starts migration only if the
 * handler's collector initialized.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.migration.MigrationConstants;
import com.calvodex.erp.server.migration.MigrationScheduleTaskHandler;
import com.calvodex.erp.server.migration.MigrationSchedulerList;
import com.calvodex.erp.server.migration.MigrationUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MigrationSchedulerUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MigrationScheduleTask implements Task {

	private static Logger logger = Logger.getLogger("ERPMigrationLogger");
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			logger.log(Level.INFO, "MigrationScheduleTask Starts... ");
			
			Long scheduleId = taskContext.getScheduleID();
			DataObject auditObject = taskContext.getAuditInfo();
			Row auditRow = auditObject.getRow("Schedule_Audit");
			// Positional read: the value at index 1 must be a Long, otherwise the cast throws and
			// the outer catch rethrows it as a TaskExecutionException.
			Long auditID = (Long)auditRow.get(1);	// currentauditid
			
			// When this is true, the method returns before any audit entry is created, so an
			// overlapping trigger leaves no trace beyond the log line.
			boolean isAyOldScheduleRunning = MigrationSchedulerList.isMigrationRunning(scheduleId, auditID);

			if(isAyOldScheduleRunning) {
				logger.log(Level.INFO, "MigrationScheduleTask returned due to a schedule is already running... ");
				return;
			}
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
			sq.addSelectColumn(Column.getColumn("Schedule", "*"));
			sq.addSelectColumn(Column.getColumn("MigrationScheduleDependency", "*"));
			Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			sq.setCriteria(c);
			// A LEFT join keeps the Schedule row even when no dependency row exists, and that is
			// how the plain mailbox branch below is reached.
			Join join = new Join("Schedule", "MigrationScheduleDependency", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.LEFT_JOIN);
			sq.addJoin(join);
			DataObject userCreationObject = CommonUtil.getPersistence().get(sq);
			// If no schedule matches the id, nothing is started and the task only logs its end.
			if (userCreationObject != null && userCreationObject.size("Schedule") > 0) {
				Row scheduleRow = userCreationObject.getFirstRow("Schedule");
				String scheduleName = (String)scheduleRow.get("SCHEDULE_NAME");

				
				// A null row here means the join found no dependency for this schedule.
				Row dependentRow = userCreationObject.getRow("MigrationScheduleDependency");
				Long baseAuditID = 0L;
				if(dependentRow != null) {
					String params = (String)dependentRow.get("PARAMS");
					JSONObject dependentParams = new JSONObject(params);
					long scheduleType = (Long)dependentRow.get("SCHEDULE_TYPE");
					
					Long baseScheduleID = (Long)dependentRow.get("BASE_SCHEDULE_ID");
					// PARAMS must parse as JSON holding an "auditId" number; a missing key or
					// malformed text throws a JSONException, which the outer catch converts.
					baseAuditID = dependentParams.getLong("auditId");
					// Type 1 builds both the audit entry and the handler from the params'
					// baseAuditID rather than this run's auditID, and passes false and no params
					// to the handler.
					if(scheduleType == 1L) {
						try {
						//start execution
						Long migrationAuditID = MigrationUtil.populateBackupOperation(baseAuditID, "erp.migration.yet_to_start_waiting_migration", MigrationConstants.YET_TO_START_WAITING_SCHEDULE);
						MigrationScheduleTaskHandler migrationScheduleTaskHandler = new MigrationScheduleTaskHandler(baseScheduleID, baseAuditID, migrationAuditID, scheduleId, false, null);
						logger.log(Level.INFO, "UserCreationSchedule Starts for Migration Schedule Name = " + scheduleName + "  ScheduleID = " +  scheduleId + "baseScheduleID = " +  baseScheduleID);
						if(migrationScheduleTaskHandler.collectorInitialized) {
							migrationScheduleTaskHandler.startMigration();
						}
						} finally {
						// Runs whether or not the collector initialized or the run threw, so the
						// base run always gets a finish time.
						MigrationSchedulerUtil.updateFinishTime(baseScheduleID, baseAuditID);
						}
					
					} else {
						// Unlike the type 1 branch, there is no finally here, so updateScheduleId
						// is skipped if building the handler or startMigration throws.
						Long migrationAuditID = MigrationUtil.populateBackupOperation(auditID, "erp.migration.yet_to_start_migration", MigrationConstants.YET_TO_START);
						MigrationScheduleTaskHandler migrationScheduleTaskHandler = new MigrationScheduleTaskHandler(baseScheduleID, auditID, migrationAuditID, scheduleId, true, dependentParams);
						logger.log(Level.INFO, "Failed Items Migration  Starts for Migration Schedule Name = " + scheduleName);
						if(migrationScheduleTaskHandler.collectorInitialized) {
							migrationScheduleTaskHandler.startMigration();
						}
						
						MigrationSchedulerUtil.updateScheduleId(scheduleId, auditID, baseScheduleID);			
					}
				} else {
					// STATUS must hold a Long for the cast below; when STATUS is absent, the else
					// branch runs and a new migration starts.
					JSONObject latestStatus = MigrationSchedulerList.getLatestStatus(scheduleId);
					if(latestStatus.has("STATUS") && ((Long)latestStatus.get("STATUS")).longValue() == MigrationConstants.WAITING_STATE.longValue()) {
						logger.log(Level.INFO, "MigrationScheduleTask returned due to a schedule is in waiting state running... ");
						return;
					} else {
						Long migrationAuditID = MigrationUtil.populateBackupOperation(auditID, "erp.migration.yet_to_start_migration", MigrationConstants.YET_TO_START);
						// With no dependency, the schedule acts as its own base, and the dependent
						// schedule id is null.
						MigrationScheduleTaskHandler migrationScheduleTaskHandler = new MigrationScheduleTaskHandler(scheduleId, auditID, migrationAuditID, null, false, null);
						
						logger.log(Level.INFO, "Mailbox Migration  Starts for Migration Schedule Name = " + scheduleName);
						if(migrationScheduleTaskHandler.collectorInitialized) {
							migrationScheduleTaskHandler.startMigration();
						}
					}
				}
			} 
			
			logger.log(Level.INFO, "MigrationScheduleTask ends... ");
		} catch(Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in MigrationScheduleTask.executeTask() : " + e.getMessage(), e);
			// initCause keeps the original exception attached, because this constructor takes only
			// a message.
			TaskExecutionException tee = new TaskExecutionException("Exception in MigrationScheduleTask.executeTask() : " + e.getMessage());
			tee.initCause(e);
			throw tee;
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		// Only logs; nothing here interrupts a migration that startMigration has already begun.
		logger.log(Level.INFO,"API called: MigrationScheduleTask.stopTask()");
	}

}
