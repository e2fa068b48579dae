/*
 * Base class for report handlers. Subclasses supply gatherReportData for scheduled runs and
 * triggerDataListeners for on-click runs. The base holds the log-gathering window used by
 * subclasses and a static, process-wide registry of running reports, each keyed as
 * "reportId_orgId". It also holds a flag for default gathering. Every registry method is static
 * and synchronized, so all handler instances share one view of what is running.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class ReportHandler {
	/**
	 * Package-private so that subclasses such as RealTimeTrafficHandler can read the window
	 * directly.
	 */
	Timestamp fromDate = null;
	Timestamp toDate = null;

	public void setLogGatheringPeriodInfo(String fromDate, String toDate) {
		// If either argument is null, both fields keep their previous values.
		if (fromDate != null && toDate != null) {

			DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd[' '][' ']['H']H:mm").optionalStart().appendPattern(":ss").optionalEnd().toFormatter();

			// The time part is parsed but dropped by LocalDate, so both bounds fall on midnight of
			// their day. Input that does not match throws DateTimeParseException, which reaches
			// the caller.
			this.fromDate = Timestamp.valueOf(LocalDate.parse(fromDate.trim(), formatter).atStartOfDay());
			this.toDate = Timestamp.valueOf(LocalDate.parse(toDate.trim(), formatter).atStartOfDay());
		}

	}

	public abstract boolean gatherReportData(Long reportId, Long orgId);
	public abstract JSONObject triggerDataListeners(Long  reportId, Long organizationId, Long loginId);
	private static Logger logger = Logger.getLogger("ERPLogger");
	/**
	 * The list is synchronized, and the methods below also synchronize on the class, which makes
	 * each contains-then-modify step atomic.
	 */
	private static List<String> reportsRunning = Collections.synchronizedList(new ArrayList<String>());
	private static boolean isDefaultGatheringRunning = false;

	/**
	 * Returns one "reportId_orgId" key per mapping row of the schedule. It returns an empty list
	 * when the schedule has no mappings and null on any exception.
	 */
	public static List<String> getReportAndOrgIdForSchedule(Long scheduleId) {
		try {
			List<String> reportIds = new ArrayList<String>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportSchedulerMapping"));
			Criteria getReportId = new Criteria(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"), scheduleId,
					QueryConstants.EQUAL);
			Join join = new Join("ReportSchedulerMapping", "ReportScheduler", new String[] { "SCHEDULE_ID" },
					new String[] { "SCHEDULE_ID" }, Join.LEFT_JOIN);
			selectQuery.addJoin(join);
			selectQuery.setCriteria(getReportId);
			selectQuery.addSelectColumn(Column.getColumn("ReportScheduler", "*"));
			selectQuery.addSelectColumn(Column.getColumn("ReportSchedulerMapping", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator getOrgId = dataObject.getRows("ReportScheduler");
			// The org id comes from the first ReportScheduler row and stays 0 when the left join
			// finds none. That yields keys such as "5_0".
			Long orgId = 0L;
			if (getOrgId.hasNext()) {
				Row r = (Row) getOrgId.next();
				orgId = (Long) r.get("ORG_ID");
			}
			Iterator<?> iterator = dataObject.getRows("ReportSchedulerMapping");
			while (iterator.hasNext()) {
				Row r = (Row) iterator.next();
				Long reportId = (Long) r.get("REPORT_ID");
				reportIds.add(reportId + "_" + orgId);
			}
			return reportIds;
		} catch (Exception e) {
			logger.log(Level.INFO, "There is an exception while getting report Id for Schedules");
			e.printStackTrace();
		}
		return null;
	}

	public static void addRunningSchedule(Long scheduleId) {
		List<String> reportIdAndOrgId = getReportAndOrgIdForSchedule(scheduleId);
		// A null result from the lookup means it failed, so nothing is registered.
		if (reportIdAndOrgId == null) {
			return;
		}
		for (String reportId : reportIdAndOrgId) {
			addReportRunning(reportId);
		}
	}

	// Add onclick report
	public static void addRunningSchedule(JSONArray reportIds, Long orgID) {
		for (int i = 0; i < reportIds.length(); i++) {
			// Builds the same "reportId_orgId" key format used by isReportRunning.
			addReportRunning(reportIds.getLong(i) + "_" + orgID);
		}
	}

	/**
	 * Remove onclick report
	 *
	 * @param reportIds
	 * @param orgId
	 */
	public static void deleteReportSchedule(JSONArray reportIds, Long orgId) {
		for (int i = 0; i < reportIds.length(); i++) {
			// Removes each key built from the array's report ids and orgId; keys that are not
			// registered are ignored.
			completeReport(reportIds.getLong(i) + "_" + orgId);
		}
	}

	/**
	 * To be used for removing schedule
	 *
	 * @param scheduleId
	 */
	public static void deleteReportSchedule(Long scheduleId) {
		List<String> reportIdAndOrgId = getReportAndOrgIdForSchedule(scheduleId);
		if (reportIdAndOrgId == null) {
			return;
		}
		for (String reportId : reportIdAndOrgId) {
			completeReport(reportId);
		}
	}

	public static synchronized void addReportRunning(String reportId) {
		// The contains check keeps keys unique, so registering the same report twice leaves one
		// entry.
		if (!reportsRunning.contains(reportId)) {
			reportsRunning.add(reportId);
		}
	}

	public static synchronized boolean isReportRunning(Long reportId, Long orgId) {
		return reportsRunning.contains(reportId + "_" + orgId);
	}

	public static synchronized void completeReport(String reportId) {
		if (reportsRunning.contains(reportId)) {
			reportsRunning.remove(reportId);
		}
	}

	public static synchronized void setDefaultGatheringStatus(boolean status) {
		isDefaultGatheringRunning = status;
	}

	public static synchronized boolean getDefaultGatheringRunningStatus() {
		return isDefaultGatheringRunning;
	}

}
