/*
 * Singleton that counts usage per request. trackUsage reads the action name after /RestAPI/WC/ and
 * routes the request. Report and audit requests update one row per report or profile name through
 * read, modify and update. Other matching actions bump an in-memory "action.operation" counter in
 * one of three TreeMaps. The getters turn each tracking table into a Vector with one Properties
 * per row, and each map into a Vector holding a single Properties.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Counts how the Office 365 module is used, for the usage statistics METrackScheduler sends.
 * Report views and generations are kept in O365ReportsTracking, audit views and created views in
 * O365AuditTracking; management, delegation and password-expiry actions are counted in memory.
 */
public class METrackHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final METrackHandler INSTANCE = new METrackHandler();
	/**
	 * The TreeMaps keep keys sorted and are read and written only through the static synchronized
	 * increment and usageRecord, which share the class lock.
	 */
	private final Map<String, Long> mgmtUsage = new TreeMap<String, Long>();
	private final Map<String, Long> delegationUsage = new TreeMap<String, Long>();
	private final Map<String, Long> penUsage = new TreeMap<String, Long>();

	private METrackHandler() {
	}

	public static METrackHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Counts one request to the module's API (/RestAPI/WC/<Action>?operation=<op>). Failures are
	 * logged; the request goes on.
	 */
	public void trackUsage(ServletRequest servletRequest) {
		try {
			if (!(servletRequest instanceof HttpServletRequest)) {
				return;
			}
			HttpServletRequest request = (HttpServletRequest) servletRequest;
			String uri = request.getRequestURI();
			int index = uri.indexOf("/RestAPI/WC/");
			if (index < 0) {
				return;
			}
			// 12 is the length of "/RestAPI/WC/". For example, "/x/RestAPI/WC/TasksAction/run"
			// gives "TasksAction", and with no operation parameter the key is "TasksAction.".
			String action = uri.substring(index + 12).split("[/?]")[0];
			String operation = request.getParameter("operation") != null ? request.getParameter("operation") : "";
			String key = action + "." + operation;
			// The order of checks matters: a Report action without REPORT_ID falls through to the
			// Task, Technician and PasswordExpiry checks. An operation containing "generate" in
			// any case counts as a generation, and anything else counts as an access.
			if (action.startsWith("Report") && request.getParameter("REPORT_ID") != null) {
				trackReport(Long.parseLong(request.getParameter("REPORT_ID")), operation.toLowerCase().contains("generate"));
			} else if ((action.startsWith("Audit") || action.startsWith("Profile")) && request.getParameter("REPORT_PROFILE_ID") != null) {
				// Only the operation createNewView, ignoring case, counts as a created view; any
				// other operation counts as an access.
				trackAudit(Long.parseLong(request.getParameter("REPORT_PROFILE_ID")), operation.equalsIgnoreCase("createNewView"));
			} else if (action.contains("Task") || action.contains("Mgmt")) {
				increment(mgmtUsage, key);
			} else if (action.contains("Technician") || action.contains("HDT")) {
				increment(delegationUsage, key);
			} else if (action.contains("PasswordExpiry")) {
				increment(penUsage, key);
			}
		} catch (Exception e) {
			// A non-numeric id's NumberFormatException and any persistence failure end up here, so
			// the request itself is never failed by tracking.
			logger.log(Level.FINE, "Usage not tracked", e);
		}
	}

	private static synchronized void increment(Map<String, Long> usage, String key) {
		// An absent key starts at 1; an existing one gets 1 added.
		usage.merge(key, 1L, Long::sum);
	}

	/**
	 * Rows are keyed by REPORT_NAME, not by id. An id with no O365Reports row records nothing.
	 */
	private synchronized void trackReport(Long reportId, boolean generated) throws Exception {
		DataObject report = CommonUtil.getPersistence().get("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		if (report.isEmpty()) {
			return;
		}
		Row reportRow = report.getFirstRow("O365Reports");
		String reportName = (String) reportRow.get("REPORT_NAME");
		DataObject tracking = CommonUtil.getPersistence().get("O365ReportsTracking", new Criteria(Column.getColumn("O365ReportsTracking", "REPORT_NAME"), reportName, QueryConstants.EQUAL));
		Row row = tracking.isEmpty() ? null : tracking.getFirstRow("O365ReportsTracking");
		if (row == null) {
			row = new Row("O365ReportsTracking");
			row.set("REPORT_NAME", reportName);
			row.set("IS_SAVED_REPORT", Boolean.TRUE.equals(reportRow.get("IS_SAVED_REPORT")));
			// A new row starts with 1 in the column for this event and 0 in the other. A first
			// generation therefore stores ACCESS_COUNT 0 and GENERATION_COUNT 1.
			row.set("ACCESS_COUNT", generated ? 0L : 1L);
			row.set("GENERATION_COUNT", generated ? 1L : 0L);
			tracking.addRow(row);
		} else {
			String column = generated ? "GENERATION_COUNT" : "ACCESS_COUNT";
			// toLong turns a null count into 0, so a missing count becomes 1.
			row.set(column, toLong(row.get(column)) + 1);
			tracking.updateRow(row);
		}
		// One update call stores both the newly added row and the changed one.
		CommonUtil.getPersistence().update(tracking);
	}

	private synchronized void trackAudit(Long reportProfileId, boolean viewCreated) throws Exception {
		DataObject profile = CommonUtil.getPersistence().get("O365ReportProfiles", new Criteria(Column.getColumn("O365ReportProfiles", "REPORT_PROFILE_ID"), reportProfileId, QueryConstants.EQUAL));
		if (profile.isEmpty()) {
			return;
		}
		String profileName = (String) profile.getFirstRow("O365ReportProfiles").get("REPORT_PROFILE_NAME");
		DataObject tracking = CommonUtil.getPersistence().get("O365AuditTracking", new Criteria(Column.getColumn("O365AuditTracking", "PROFILE_NAME"), profileName, QueryConstants.EQUAL));
		Row row = tracking.isEmpty() ? null : tracking.getFirstRow("O365AuditTracking");
		if (row == null) {
			row = new Row("O365AuditTracking");
			row.set("PROFILE_NAME", profileName);
			row.set("ACCESS_COUNT", viewCreated ? 0L : 1L);
			row.set("CREATED_VIEWS_COUNT", viewCreated ? 1L : 0L);
			tracking.addRow(row);
		} else {
			String column = viewCreated ? "CREATED_VIEWS_COUNT" : "ACCESS_COUNT";
			row.set(column, toLong(row.get(column)) + 1);
			tracking.updateRow(row);
		}
		CommonUtil.getPersistence().update(tracking);
	}

	private static long toLong(Object value) {
		// Anything that is not a Number, null included, counts as 0.
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	/**
	 * Reports generated so far, all reports together.
	 */
	public Long getNumberOfReportGeneration() {
		long count = 0;
		for (Properties row : tableRows("O365ReportsTracking")) {
			// tableRows leaves null columns out, so a missing GENERATION_COUNT counts as 0. A
			// failed read gives no rows and a total of 0.
			count += Long.parseLong(row.getProperty("GENERATION_COUNT", "0"));
		}
		return count;
	}

	/**
	 * One record per report: REPORT_NAME, ACCESS_COUNT, GENERATION_COUNT, IS_SAVED_REPORT.
	 */
	public Vector getReportsUsage() {
		return tableRows("O365ReportsTracking");
	}

	/**
	 * One record per audit profile: PROFILE_NAME, ACCESS_COUNT, CREATED_VIEWS_COUNT.
	 */
	public Vector getAuditUsage() {
		return tableRows("O365AuditTracking");
	}

	public Vector getMgmtUsage() {
		return usageRecord(mgmtUsage);
	}

	public Vector getDelegationUsage() {
		return usageRecord(delegationUsage);
	}

	public Vector getPENUsage() {
		return usageRecord(penUsage);
	}

	/**
	 * One record of audit runs by status: the number of O365ProfileGenerationDetails rows for
	 * each AUDIT_STATUS, and TOTAL_RUNS.
	 */
	public static Vector rumAudit() {
		Map<String, Long> runs = new TreeMap<String, Long>();
		long total = 0;
		for (Properties row : tableRows("O365ProfileGenerationDetails")) {
			// A row without AUDIT_STATUS is counted under UNKNOWN. For example, statuses
			// Completed, Completed and Failed give Completed=2, Failed=1 and TOTAL_RUNS=3.
			runs.merge(row.getProperty("AUDIT_STATUS", "UNKNOWN"), 1L, Long::sum);
			total++;
		}
		// Put after the loop, so a status literally named TOTAL_RUNS is replaced by the total.
		runs.put("TOTAL_RUNS", total);
		return usageRecord(runs);
	}

	public Properties getProxySettings() {
		return METrackConfig.getProxySettings();
	}

	private static synchronized Vector usageRecord(Map<String, Long> usage) {
		// Values are stored as strings. An empty map still yields one empty record, not an empty
		// Vector.
		Properties record = new Properties();
		for (Map.Entry<String, Long> entry : usage.entrySet()) {
			record.put(entry.getKey(), entry.getValue().toString());
		}
		Vector<Properties> records = new Vector<Properties>();
		records.add(record);
		return records;
	}

	private static Vector<Properties> tableRows(String tableName) {
		Vector<Properties> rows = new Vector<Properties>();
		try {
			// A null criteria reads every row of the table.
			DataObject dObj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
			for (Iterator it = dObj.getRows(tableName); it.hasNext();) {
				Row row = (Row) it.next();
				Properties record = new Properties();
				List<String> columns = row.getColumns();
				for (String column : columns) {
					// Null columns are left out because Properties cannot hold null values.
					if (row.get(column) != null) {
						record.put(column, row.get(column).toString());
					}
				}
				rows.add(record);
			}
		} catch (Exception e) {
			// A failure mid-read returns the rows gathered so far, possibly none.
			logger.log(Level.INFO, "Unable to read " + tableName + ": " + e.getMessage());
		}
		return rows;
	}
}
