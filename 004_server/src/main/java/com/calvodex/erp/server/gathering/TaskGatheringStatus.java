/*
 * Tracks per-organisation progress of gathering tasks in the TaskCollectedTime table, keyed by
 * task name and org ID, and keeps an in-memory cache of whether audit data collection is done for
 * each org. The "Essential Data Gathering" task gets retry handling: while its collected time
 * still equals the default UTC time, each status update raises RETRY_COUNT, and after five tries
 * the run can be marked ABORTED. It also posts a DEFAULT_TASK_RUNNING status message.
 * getTaskExecutionStatusMap turns the retry count into flags for the caller. checkIfTaskScheduled
 * maps a display name to a resource key and looks for a Schedule_Audit row for that task.
 */
package com.calvodex.erp.server.gathering;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TaskGatheringStatus {
	/**
	 * Volatile so that the double-checked locking in getInstance sees a fully built object from
	 * any thread.
	 */
	private static volatile TaskGatheringStatus instance = null;
	/**
	 * Per-org cache, filled only through setAuditDataCollectionStatus; a miss falls back to the
	 * database each time.
	 */
	private ConcurrentHashMap<Long, Boolean> auditDataCollectionStatus = null;

	public static TaskGatheringStatus getInstance() {
		if (instance == null) {
			synchronized (TaskGatheringStatus.class) {
				if (instance == null) {
					instance = new TaskGatheringStatus();
				}
			}
		}
		return instance;
	}

	private TaskGatheringStatus() {
		auditDataCollectionStatus = new ConcurrentHashMap<Long, Boolean>();
	}

	/**
	 * Returns the cached flag for the org if one was set. Otherwise it reads the Essential Data
	 * Gathering status row and returns true only for PROCESSED, in any case. The result of that
	 * lookup is not stored, so later calls query again until a setter call caches a value.
	 */
	public Boolean getAuditDataCollectionStatus(Long orgID) {
		Boolean retVal = false;
		Object status = auditDataCollectionStatus.get(orgID);
		if (status != null) {
			retVal = (Boolean) status;
		} else {
			String taskStatus = TaskGatheringStatus.getTaskStatus(orgID, "Essential Data Gathering");
			// No status row yet means the task has not been processed
			if ("PROCESSED".equalsIgnoreCase(taskStatus)) {
				retVal = true;
			}
		}
		return retVal;
	}

	public void setAuditDataCollectionStatus(Boolean status, Long orgID) {
		auditDataCollectionStatus.put(orgID, status);
	}

	/**
	 * Upserts the status row for (orgId, taskName); any failure is printed and swallowed.
	 */
	public static void updateStatus(Long orgId, String taskName, String status) {
		EmpUtil.emplog(2, "Entering updateStatus method:orgId:" + orgId + ", Task Name:" + taskName);
		try {
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, 0);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, 0);
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria));
			Row taskCollectedTimeRow = taskCollectedTimeDO.getRow("TaskCollectedTime");
			if (taskCollectedTimeRow != null) {
				Timestamp taskCollectedTime = (Timestamp) taskCollectedTimeRow.get("TASK_COLLECTED_TIME");
				Long retryCount = (Long) taskCollectedTimeRow.get("RETRY_COUNT");
				// For the essential task the status changes only in two cases. Default time and
				// RETRY_COUNT below 5: the count goes up and the status is set, e.g. 4 becomes 5.
				// Count at least 5 and status PROCESSED: the status is set without a new retry. In
				// any other case the row is written back unchanged.
				if (taskName.equalsIgnoreCase("Essential Data Gathering")) {
					if (taskCollectedTime.toString().equals(TimeUtil.getDefaultTime("UTC")) && retryCount < 5L) {
						taskCollectedTimeRow.set("RETRY_COUNT", retryCount + 1L);
						taskCollectedTimeRow.set("TASK_STATUS", status);
						// The running message stays visible unless this update reports PROCESSED.
						boolean showStatus = !status.equalsIgnoreCase("PROCESSED");
						ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, showStatus, true, new JSONObject("{orgId:" + orgId + "}"));
					} else if (retryCount >= 5L && status.equalsIgnoreCase("PROCESSED")) {
						taskCollectedTimeRow.set("TASK_STATUS", status);
						ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, false, true, new JSONObject("{orgId:" + orgId + "}"));
					}
				} else {
					taskCollectedTimeRow.set("TASK_STATUS", status);
				}
				// updateRow marks the modified row in the DataObject before update persists it;
				// without it the set calls would not be saved.
				taskCollectedTimeDO.updateRow(taskCollectedTimeRow);
				CommonUtil.getPersistence().update(taskCollectedTimeDO);
			} else {
				// First report for this task and org: insert a row with RETRY_COUNT 0 and the
				// given status.
				DataObject writableDao = new WritableDataObject();
				Row rw = new Row("TaskCollectedTime");
				rw.set("TASK_NAME", taskName);
				rw.set("ORG_ID", orgId);
				rw.set("RETRY_COUNT", 0L);
				rw.set("TASK_STATUS", status);
				writableDao.addRow(rw);
				CommonUtil.getPersistence().add(writableDao);
				// A new essential-task row always shows the running message.
				if (taskName.equalsIgnoreCase("Essential Data Gathering"))
					ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, true, true, new JSONObject("{orgId:" + orgId + "}"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Leaving updateStatus method:orgId:" + orgId + ", Task Name:" + taskName);
	}

	/**
	 * Returns the TASK_STATUS of the matching row, or null when there is no row or the lookup
	 * throws.
	 */
	public static String getTaskStatus(Long orgId, String taskName) {
		String status = null;
		try {
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, 0);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, 0);
			DataObject taskStatusDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria));
			Row taskStatusRow = taskStatusDO.getRow("TaskCollectedTime");
			if (taskStatusRow != null)
				status = (String) taskStatusRow.get("TASK_STATUS");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Returns the stored collected time, or null when no row matches or the lookup fails.
	 */
	public static Timestamp getTaskCollectedTime(Long orgId, String taskName) {
		Timestamp taskCollectedTime = null;
		try {
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, 0);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, 0);
			DataObject taskStatusDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria));
			Row taskStatusRow = taskStatusDO.getRow("TaskCollectedTime");
			if (taskStatusRow != null) {
				taskCollectedTime = (Timestamp) taskStatusRow.get("TASK_COLLECTED_TIME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskCollectedTime;
	}

	/**
	 * Bulk-marks matching rows ABORTED: task name and org ID must match, the collected time must
	 * still be the default UTC time, and RETRY_COUNT is compared with 5 using criteria operator 6.
	 * The running message is then hidden, even if no row matched.
	 */
	public static void updateAbortedStatus(Long orgId, String taskName) {
		EmpUtil.emplog(2, "Entering updateAbortedStatus method:orgId:" + orgId + ", Task Name:" + taskName);
		try {
			UpdateQuery query = new UpdateQueryImpl("TaskCollectedTime");
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, 0);
			Criteria taskCollectedTimeCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_COLLECTED_TIME"), TimeUtil.getDefaultTime("UTC"), 0);
			Criteria retryCountCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "RETRY_COUNT"), Integer.valueOf(5), 6);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, 0);
			query.setCriteria(taskNameCriteria.and(retryCountCriteria).and(taskCollectedTimeCriteria).and(orgIdCriteria));
			query.setUpdateColumn("TASK_STATUS", "ABORTED");
			CommonUtil.getPersistence().update(query);
			ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_TASK_RUNNING", null, false, true, new JSONObject("{orgId:" + orgId + "}"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(2, "Leaving updateAbortedStatus method:orgId:" + orgId + ", Task Name:" + taskName);
	}

	/**
	 * Only rows whose collected time still equals the default UTC time count. With no such row, or
	 * on error, all three flags stay false.
	 */
	public static HashMap<String, Boolean> getTaskExecutionStatusMap(Long orgId, String taskName) {
		boolean isFirstTime = false;
		boolean skipGathering = false;
		boolean collectOrgDetails = false;
		HashMap<String, Boolean> taskStatusMap = new HashMap<String, Boolean>();
		EmpUtil.emplog(2, "Entering getTaskExecutionStatusMap():orgId:" + orgId + ", Task Name:" + taskName);
		try {
			Criteria taskNameCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), taskName, 0);
			Criteria orgIdCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), orgId, 0);
			Criteria timeCriteria = new Criteria(Column.getColumn("TaskCollectedTime", "TASK_COLLECTED_TIME"), TimeUtil.getDefaultTime("UTC"), 0);
			DataObject taskCollectedTimeDO = CommonUtil.getPersistence().get("TaskCollectedTime", taskNameCriteria.and(orgIdCriteria).and(timeCriteria));
			Row taskCollectedTimeRow = taskCollectedTimeDO.getRow("TaskCollectedTime");
			if (taskCollectedTimeRow != null) {
				// Example: a count of 0 gives isFirstTime only. A count of 3 gives isFirstTime and
				// collectOrgDetails. A count of exactly 5 sets all three flags. A count of 7 gives
				// skipGathering and collectOrgDetails.
				long retryCount = (Long) taskCollectedTimeRow.get("RETRY_COUNT");
				if (retryCount <= 5L)
					isFirstTime = true;
				if (retryCount >= 5L)
					skipGathering = true;
				if (retryCount > 0 && taskCollectedTimeRow.get("TASK_COLLECTED_TIME").toString().equals(TimeUtil.getDefaultTime("UTC")))
					collectOrgDetails = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		taskStatusMap.put("isFirstTime", isFirstTime);
		taskStatusMap.put("skipGathering", skipGathering);
		taskStatusMap.put("collectOrgDetails", collectOrgDetails);
		EmpUtil.emplog(2, "Leaving getTaskExecutionStatusMap():orgId:" + orgId + ", Task Name:" + taskName + ", isFirstTime:" + isFirstTime + ", skipGathering:" + skipGathering);
		return taskStatusMap;
	}

	/**
	 * Returns true only if a GatheringTask row matches the mapped display name and at least one
	 * Schedule_Audit row references its TASK_ID. Any exception is caught and yields false.
	 */
	public static boolean checkIfTaskScheduled(String taskName, Long orgID) throws Exception {
		boolean retVal = false;
		try {
			Table table = Table.getTable("GatheringTask");
			SelectQuery sq = new SelectQueryImpl(table);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// GatheringTask stores resource keys rather than plain names, so the name is mapped
			// first.
			taskName = getTaskName(taskName);
			Criteria c = new Criteria(Column.getColumn("GatheringTask", "TASK_DISPLAY_NAME"), taskName, 0, false);
			sq.setCriteria(c);
			DataObject dao = CommonUtil.getPersistence().get(sq);
			if (dao.size("GatheringTask") > 0) {
				// If several tasks share the display name, only the first row's TASK_ID is
				// checked.
				Row row = dao.getFirstRow("GatheringTask");
				Long taskId = Long.valueOf(0);
				taskId = (Long) row.get("TASK_ID");
				table = Table.getTable("Schedule_Audit");
				sq = new SelectQueryImpl(table);
				sq.addSelectColumn(Column.getColumn(null, "*"));
				c = new Criteria(Column.getColumn("Schedule_Audit", "TASK_ID"), taskId, 0);
				sq.setCriteria(c);
				dao = CommonUtil.getPersistence().get(sq);
				Iterator rows = dao.getRows("Schedule_Audit");
				if (rows.hasNext()) {
					retVal = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Maps a known task name, ignoring case, to its display-name resource key; any other name is
	 * returned unchanged.
	 */
	private static String getTaskName(String taskName) {
		String retVal = taskName;
		if (taskName.equalsIgnoreCase("Essential Data Gathering")) {
			retVal = "erp.admin.taskScheduling.essential_data_gathering_task_name";
		} else if (taskName.equalsIgnoreCase("Mailbox Account Properties")) {
			retVal = "erp.admin.taskScheduling.mailbox_properties_task_name";
		} else if (taskName.equalsIgnoreCase("Distribution List Membership")) {
			retVal = "erp.admin.taskScheduling.distribution_membership_task_name";
		} else if (taskName.equalsIgnoreCase("Mailbox Content")) {
			retVal = "erp.admin.taskScheduling.mailbox_content_task_name";
		} else if (taskName.equalsIgnoreCase("Message Tracking Logs")) {
			retVal = "erp.admin.taskScheduling.message_tracking_logs_task_name";
		} else if (taskName.equalsIgnoreCase("OWA Logs")) {
			retVal = "erp.admin.taskScheduling.owa_logs_task_name";
		} else if (taskName.equalsIgnoreCase("Mailbox Permission")) {
			retVal = "erp.admin.taskScheduling.mailbox_permission_task_name";
		} else if (taskName.equalsIgnoreCase("Public Folder Properties")) {
			retVal = "erp.admin.taskScheduling.public_folder_properties_task_name";
		} else if (taskName.equalsIgnoreCase("Public Folder Content")) {
			retVal = "erp.admin.taskScheduling.public_folder_content_task_name";
		} else if (taskName.equalsIgnoreCase("Failed OWA Logs")) {
			retVal = "erp.admin.taskScheduling.fowa_logs_task_name";
		} else if (taskName.equalsIgnoreCase("Basic Mailbox Permission")) {
			retVal = "erp.admin.taskScheduling.basic_mailbox_permission_task_name";
		}
		return retVal;
	}
}
