package com.calvodex.erp.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerCreator;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Report schedules of audit reports and monitors: the scheduled export of the report of a monitor
 * (an AUDReportConfig row). The monitor keeps its schedule in SCHEDULE_ID, IS_SCHEDULED and
 * IS_SCHEDULE_ENABLED; the schedule itself is a report schedule (ReportSchedulerCreator).
 */
public class AuditReportScheduler {

	/**
	 * Values of a new schedule: daily at 00:00, PDF, stored under server.dir/schedule-reports, no
	 * mail.
	 */
	public static HashMap getSchedulerDefaultData() {
		HashMap schedulerMap = new HashMap();
		schedulerMap.put("scheduleFrequency", "Daily");
		schedulerMap.put("hours", "0");
		schedulerMap.put("minutes", "0");
		schedulerMap.put("reportFormat", "pdf");
		schedulerMap.put("storagePath", System.getProperty("server.dir") + File.separator + "schedule-reports");
		schedulerMap.put("emailNotification", false);
		return schedulerMap;
	}

	/**
	 * Creates the schedule of the monitor json.monitorId, or with update changes it. The json holds
	 * scheduleName, scheduleDescription, scheduleFrequency (Daily, Weekly, Monthly or OnlyOnce),
	 * hours, minutes, weekDay, monthDay, date (yyyy-MM-dd), reportingPeriod, reportFormat,
	 * storagePath, and for mail emailNotification, mailAddress, mailSubject, mailContent,
	 * sendingOptions and isZipFile.
	 */
	public static void createSchedule(JSONObject json, Boolean update) throws Exception {
		Long monitorId = json.getLong("monitorId");
		Row configRow = getReportConfigRow(monitorId);
		Long reportId = (Long) configRow.get("REPORT_ID");
		Long orgId = (Long) configRow.get("ORG_ID");
		String scheduleName = json.optString("scheduleName", "Monitor report schedule " + monitorId);
		String scheduleDescription = json.optString("scheduleDescription", "");

		Hashtable executionTimeInput = new Hashtable();
		String frequency = json.optString("scheduleFrequency", "Daily");
		executionTimeInput.put("scheduleFrequency", frequency);
		executionTimeInput.put("hours", json.optString("hours", "0"));
		executionTimeInput.put("minutes", json.optString("minutes", "0"));
		if (frequency.equalsIgnoreCase("weekly")) {
			executionTimeInput.put("weekDay", json.optString("weekDay", "1"));
		} else if (frequency.equalsIgnoreCase("monthly")) {
			executionTimeInput.put("monthDay", json.optString("monthDay", "1"));
		} else if (frequency.equalsIgnoreCase("OnlyOnce")) {
			String[] date = json.getString("date").split("-");
			executionTimeInput.put("yearOfDecade", date[0]);
			executionTimeInput.put("monthOfYear", date[1]);
			executionTimeInput.put("dateOfMonth", date[2]);
		}

		Hashtable reportSchedulerInputs = new Hashtable();
		reportSchedulerInputs.put("reportId", reportId);
		reportSchedulerInputs.put("orgId", orgId);
		reportSchedulerInputs.put("monitorId", monitorId);
		reportSchedulerInputs.put("scheduleFrequency", frequency);
		Object categoryType = ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
		reportSchedulerInputs.put("reportType", categoryType != null ? categoryType.toString() : "");
		reportSchedulerInputs.put("reportFormat", json.optString("reportFormat", "pdf"));
		reportSchedulerInputs.put("storagePath", json.optString("storagePath", System.getProperty("server.dir") + File.separator + "schedule-reports"));
		boolean emailNotification = json.optBoolean("emailNotification", false);
		reportSchedulerInputs.put("emailNotification", emailNotification);
		if (emailNotification) {
			reportSchedulerInputs.put("toAddress", json.optString("mailAddress", ""));
			reportSchedulerInputs.put("mailSubject", json.optString("mailSubject", ""));
			reportSchedulerInputs.put("mailContent", json.optString("mailContent", ""));
			reportSchedulerInputs.put("sendingOptions", json.optString("sendingOptions", "ATTACHMENT"));
			reportSchedulerInputs.put("isZipFile", json.optBoolean("isZipFile", false));
		}

		Hashtable reportSchedulerInputElements = new Hashtable();
		if (json.has("reportingPeriod")) {
			reportSchedulerInputElements.put("reportingPeriod", json.getString("reportingPeriod"));
		}

		ReportSchedulerCreator creator = new ReportSchedulerCreator();
		Long scheduleId = getScheduleIdWithReportConfig(monitorId);
		if (update && scheduleId != null) {
			creator.updateSchedule(scheduleId, scheduleName, scheduleDescription, executionTimeInput, reportSchedulerInputs, reportSchedulerInputElements, new ArrayList<Map<String, Object>>());
		} else {
			// The creator records the new schedule on the monitor (updateCreatedSchedule).
			creator.createSchedule(orgId, scheduleName, scheduleDescription, executionTimeInput, reportSchedulerInputs, reportSchedulerInputElements, new ArrayList<Map<String, Object>>());
		}
	}

	/**
	 * Records the schedule on the monitor, scheduled and enabled as isScheduled says.
	 */
	public static void updateCreatedSchedule(Long monitorId, Long scheduleID, boolean isScheduled) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
		updateQuery.setUpdateColumn("SCHEDULE_ID", scheduleID);
		updateQuery.setUpdateColumn("IS_SCHEDULED", isScheduled);
		updateQuery.setUpdateColumn("IS_SCHEDULE_ENABLED", isScheduled);
		updateQuery.setCriteria(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(updateQuery);
	}

	/**
	 * After the schedule was deleted elsewhere (deleted true), the monitors that used it are left
	 * without a schedule.
	 */
	public static void updateScheduleStatus(Long scheduleID, boolean deleted) {
		if (!deleted) {
			return;
		}
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
			updateQuery.setUpdateColumn("SCHEDULE_ID", null);
			updateQuery.setUpdateColumn("IS_SCHEDULED", false);
			updateQuery.setUpdateColumn("IS_SCHEDULE_ENABLED", false);
			updateQuery.setCriteria(new Criteria(Column.getColumn("AUDReportConfig", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the schedule of the monitor.
	 */
	public static void deleteSchedule(Long monitorId) throws Exception {
		Long scheduleId = getScheduleIdWithReportConfig(monitorId);
		if (scheduleId != null) {
			ReportSchedulerList.deleteSchedule(scheduleId);
			updateScheduleStatus(scheduleId, true);
		}
	}

	/**
	 * Enables the schedule; with updateMonitor the monitor records it as enabled (an enable that
	 * only follows the monitor's own enabling leaves that record as it is).
	 */
	public static void enableSchedule(Long scheduleId, boolean updateMonitor) throws Exception {
		ScheduleStatus.enableSchedule(scheduleId);
		if (updateMonitor) {
			setScheduleEnabled(scheduleId, true);
		}
	}

	public static void disableSchedule(Long scheduleId, boolean updateMonitor) throws Exception {
		ScheduleStatus.disableSchedule(scheduleId);
		if (updateMonitor) {
			setScheduleEnabled(scheduleId, false);
		}
	}

	private static void setScheduleEnabled(Long scheduleId, boolean enabled) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
		updateQuery.setUpdateColumn("IS_SCHEDULE_ENABLED", enabled);
		updateQuery.setCriteria(new Criteria(Column.getColumn("AUDReportConfig", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(updateQuery);
	}

	/**
	 * The schedule of the monitor; null when it has none.
	 */
	public static Long getScheduleIdWithReportConfig(Long monitorId) {
		try {
			Row row = getReportConfigRow(monitorId);
			return row != null && Boolean.TRUE.equals(row.get("IS_SCHEDULED")) ? (Long) row.get("SCHEDULE_ID") : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The report schedule of a monitor of the report; null when none has one.
	 */
	public static Long getScheduleId(Long reportId) {
		try {
			DataObject dObj = CommonUtil.getPersistence().get("AUDReportConfig", new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL));
			Iterator itr = dObj.getRows("AUDReportConfig");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				if (Boolean.TRUE.equals(row.get("IS_SCHEDULED")) && row.get("SCHEDULE_ID") != null) {
					return (Long) row.get("SCHEDULE_ID");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The stored schedule (name, report, frequency and time, format, storage path and mail
	 * settings) as ReportSchedulerView gives it.
	 */
	public static JSONObject getScheduleDetails(Long scheduleId) throws Exception {
		return new JSONObject(ReportSchedulerView.getScheduleDetails(scheduleId, false));
	}

	/**
	 * When the schedule runs: scheduleType, scheduleTime (the text shown), hours, minutes and the
	 * day or date of the schedule.
	 */
	public static JSONObject getScheduleTimeDetails(Long scheduleId) {
		Hashtable<String, Object> details = new Hashtable<String, Object>();
		try {
			DataObject calendar = CommonUtil.getPersistence().get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!calendar.isEmpty()) {
				ReportSchedulerView.scheduleTimeDetails(calendar.getFirstRow("Calendar"), details, CommonUtil.getPersistence());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject(details);
	}

	private static Row getReportConfigRow(Long monitorId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get("AUDReportConfig", new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL));
		return dObj.isEmpty() ? null : dObj.getFirstRow("AUDReportConfig");
	}
}
