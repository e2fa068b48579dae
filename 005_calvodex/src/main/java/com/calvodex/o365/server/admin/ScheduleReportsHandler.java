/*
 * Keeps scheduled report exports as a header row with JSON settings, a row per report, and rows
 * for each report's input values, and ties each schedule to a task-engine schedule. addScheduler
 * checks ownership and name uniqueness, removes an edited schedule's rows, converts the timing to
 * the server's zone and creates the engine schedule, calendar and task rows before writing its own
 * rows. getReportDetails is the single reader: it rebuilds the settings with defaults, and the
 * other methods use it both for output and for checkOwner. Deletion removes parameters, report
 * rows, the header and the engine schedule row, and then drops the schedule from the Scheduler
 * bean.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled report exports. A schedule is a task-engine schedule running the task
 * O365ScheduleReportsTask (ScheduleReportsTask); O365ScheduleReports keeps its owner, tenant and
 * settings (SCHEDULE_PROPS, a JSON text), O365ScheduleReportIds its reports and
 * O365ScheduleReportParams each report's input values. Times are given in the owner's time zone.
 *
 * Settings: SCHEDULE_NAME, O365_ACCOUNT_ID, REPORTS_DETAILS [{REPORT_ID, inputs...}], FILE_FORMAT,
 * FILE_STORAGE_PATH, MAIL_SUBJECT, MAIL_CONTENT, TO_MAIL_ADDRESS, IS_NOTIFICATION_ENABLED,
 * DONT_SEND_EMPTY_REPORTS, SENDING_OPTIONS, COMPRESS_FILE, SCHEDULE_TYPE (Daily, Weekly or
 * Monthly), TIME_OF_DAY, MIN_OF_HOUR, DAY_OF_WEEK (1-7), DATE_OF_MONTH.
 */
public class ScheduleReportsHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	public static final String TASK_NAME = "O365ScheduleReportsTask";
	private static final String TABLE = "O365ScheduleReports";

	/**
	 * The choices of the schedule form: SCHEDULE_TYPES, HOURS, MINUTES, DAYS_OF_WEEK, DATES.
	 */
	public static JSONObject getScheduleTimePeriods() {
		JSONObject periods = new JSONObject();
		periods.put("SCHEDULE_TYPES", new JSONArray().put("Daily").put("Weekly").put("Monthly"));
		JSONArray hours = new JSONArray();
		for (int i = 0; i < 24; i++) {
			hours.put(i);
		}
		JSONArray dates = new JSONArray();
		for (int i = 1; i <= 31; i++) {
			dates.put(i);
		}
		periods.put("HOURS", hours);
		// Minutes are offered only in quarter hours; days of the week are numbered 1 to 7.
		periods.put("MINUTES", new JSONArray().put(0).put(15).put(30).put(45));
		periods.put("DAYS_OF_WEEK", new JSONArray().put(1).put(2).put(3).put(4).put(5).put(6).put(7));
		periods.put("DATES", dates);
		return periods;
	}

	public static JSONArray getSchedulers(Long userId) throws Exception {
		return getSchedulers(userId, null);
	}

	/**
	 * The user's schedules (every schedule for the default admin), of one tenant when accountId
	 * is given; null when there are none. Times are in the user's time zone.
	 */
	public static JSONArray getSchedulers(Long userId, Long accountId) throws Exception {
		// The default admin with no tenant gets a null criteria, which returns every schedule.
		Criteria crit = RoleHandler.isDefaultAdmin(userId) ? null : new Criteria(Column.getColumn(TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
		if (accountId != null) {
			Criteria account = new Criteria(Column.getColumn(TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			crit = crit == null ? account : crit.and(account);
		}
		DataObject dObj = CommonUtil.getPersistence().get(TABLE, crit);
		if (dObj.isEmpty()) {
			// Returns null, not an empty array, when nothing matches, so callers must check for
			// null.
			return null;
		}
		JSONArray schedulers = new JSONArray();
		for (Iterator it = dObj.getRows(TABLE); it.hasNext();) {
			// Each schedule is re-read in full through getReportDetails, which runs further
			// queries per schedule and per report.
			JSONObject details = getReportDetails((Long) ((Row) it.next()).get("SCHEDULE_ID"));
			SchedulerUtil.getScheduleTimeByTimeZone(details, userId, true);
			schedulers.put(details);
		}
		return schedulers;
	}

	/**
	 * One schedule of the user (any for the default admin), times in the user's time zone.
	 */
	public static JSONObject getSchedulerDetails(Long userId, Long scheduleId) throws Exception {
		JSONObject details = getReportDetails(scheduleId);
		// Reading first means an unknown id throws not-found before the ownership check.
		checkOwner(userId, details);
		SchedulerUtil.getScheduleTimeByTimeZone(details, userId, true);
		return details;
	}

	public static void checkOwner(Long userId, JSONObject details) throws Exception {
		// optLong gives 0 when USER_ID is missing, which fails the check for any user other than
		// the default admin.
		if (!RoleHandler.isDefaultAdmin(userId) && !userId.equals(details.optLong("USER_ID"))) {
			throw new Exception("o365.restapi.error.api_not_allowed_for_user");
		}
	}

	/**
	 * Adds the schedule, or replaces it when scheduleProps has SCHEDULE_ID. A name another schedule
	 * has already throws.
	 */
	public static void addScheduler(Long userId, JSONObject scheduleProps) throws Exception {
		String name = scheduleProps.getString("SCHEDULE_NAME").trim();
		Long scheduleId = scheduleProps.has("SCHEDULE_ID") ? scheduleProps.getLong("SCHEDULE_ID") : null;
		// The name is trimmed before the check and stored trimmed.
		Criteria nameCrit = new Criteria(Column.getColumn(TABLE, "SCHEDULE_NAME"), name, QueryConstants.EQUAL, false);
		if (scheduleId != null) {
			// Editing requires ownership, and the schedule's own id is excluded from the name
			// check so it may keep its name.
			checkOwner(userId, getReportDetails(scheduleId));
			nameCrit = nameCrit.and(new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL));
		}
		if (!CommonUtil.getPersistence().get(TABLE, nameCrit).isEmpty()) {
			throw new Exception("o365.admin.sch_rep.schedule_already_avail");
		}
		// An edit keeps the original owner, whose zone drives the time conversion and whose id
		// forms the engine name.
		Long owner = scheduleId != null ? getReportDetails(scheduleId).getLong("USER_ID") : userId;
		if (scheduleId != null) {
			// The old rows and the engine schedule row are removed first; createScheduleRow below
			// re-creates the schedule under the same id.
			deleteRows(scheduleId);
		}
		// The caller's object is copied, so the conversion and the removals below leave it
		// unchanged.
		JSONObject props = new JSONObject(scheduleProps.toString());
		SchedulerUtil.getScheduleTimeByTimeZone(props, owner, false);
		String engineName = "O365ScheduleReport_" + owner + "_" + name;
		// For a new schedule the id is null here, and the id returned is used by every row that
		// follows.
		scheduleId = com.calvodex.ads.fw.util.SchedulerUtil.createScheduleRow(scheduleId, engineName, "Office 365 scheduled report " + name);
		Properties calendar = new Properties();
		calendar.put("REPEAT_FREQUENCY", props.optString("SCHEDULE_TYPE", "Daily"));
		calendar.put("HOURS", String.valueOf(props.optInt("TIME_OF_DAY")));
		calendar.put("MINUTES", String.valueOf(props.optInt("MIN_OF_HOUR")));
		calendar.put("DAY_OF_WEEK", String.valueOf(props.optInt("DAY_OF_WEEK", -1)));
		calendar.put("DATE_OF_MONTH", String.valueOf(props.optInt("DATE_OF_MONTH", -1)));
		com.calvodex.ads.fw.util.SchedulerUtil.createCalenderRow(scheduleId, calendar);
		com.calvodex.ads.fw.util.SchedulerUtil.createScheduledTaskRow(engineName, TASK_NAME);

		JSONArray reports = props.optJSONArray("REPORTS_DETAILS");
		// The report list and the id are taken out so SCHEDULE_PROPS holds only settings.
		// SCHEDULE_NAME and O365_ACCOUNT_ID stay in it as well as in their columns.
		props.remove("REPORTS_DETAILS");
		props.remove("SCHEDULE_ID");
		WritableDataObject dObj = new WritableDataObject();
		Row row = new Row(TABLE);
		row.set("SCHEDULE_ID", scheduleId);
		row.set("SCHEDULE_NAME", name);
		row.set("USER_ID", owner);
		// optLong stores 0 when no tenant is given.
		row.set("O365_ACCOUNT_ID", props.optLong("O365_ACCOUNT_ID"));
		row.set("SCHEDULE_PROPS", props.toString());
		dObj.addRow(row);
		for (int i = 0; reports != null && i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			Row mapRow = new Row("O365ScheduleReportIds");
			mapRow.set("SCHEDULE_ID", scheduleId);
			mapRow.set("REPORT_ID", report.getLong("REPORT_ID"));
			dObj.addRow(mapRow);
			// Every key other than REPORT_ID becomes a parameter row whose value is stored as
			// text; a nested JSON value is kept as its JSON text. getReportDetails returns these
			// values as the stored strings.
			for (Iterator<String> keys = report.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("REPORT_ID")) {
					Row param = new Row("O365ScheduleReportParams");
					// Each parameter is linked to its report row by the SCHEDULE_REPORT_MAPPING_ID
					// the map row holds at this point.
					param.set("SCHEDULE_REPORT_MAPPING_ID", mapRow.get("SCHEDULE_REPORT_MAPPING_ID"));
					param.set("PARAM_NAME", key);
					param.set("PARAM_VALUE", String.valueOf(report.get(key)));
					dObj.addRow(param);
				}
			}
		}
		// All rows go in one add, and only then is the engine's scheduled task updated.
		CommonUtil.getPersistence().add(dObj);
		com.calvodex.ads.fw.util.SchedulerUtil.updateScheduledTask(scheduleId);
		logger.log(Level.INFO, "Report schedule " + name + " saved as " + scheduleId);
	}

	private static void deleteRows(Long scheduleId) throws Exception {
		// Parameter rows are found only through the mapping ids of the report rows, so they must
		// be deleted before those rows are.
		DataObject maps = CommonUtil.getPersistence().get("O365ScheduleReportIds", new Criteria(Column.getColumn("O365ScheduleReportIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		for (Iterator it = maps.getRows("O365ScheduleReportIds"); it.hasNext();) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365ScheduleReportParams", "SCHEDULE_REPORT_MAPPING_ID"), ((Row) it.next()).get("SCHEDULE_REPORT_MAPPING_ID"), QueryConstants.EQUAL));
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365ScheduleReportIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		com.calvodex.ads.fw.util.SchedulerUtil.deleteScheduleRow(scheduleId);
	}

	public static void deleteScheduler(Long userId, Long scheduleId) throws Exception {
		// Ownership is checked through getReportDetails, so an unknown id throws before anything
		// is deleted.
		checkOwner(userId, getReportDetails(scheduleId));
		deleteRows(scheduleId);
		((Scheduler) BeanUtil.lookup("Scheduler")).removeSchedule(scheduleId);
	}

	/**
	 * adminStatus "ENABLED", "true" or "3" enables the schedule; anything else disables it.
	 */
	public static void changeStatus(Long userId, Long scheduleId, String adminStatus) throws Exception {
		checkOwner(userId, getReportDetails(scheduleId));
		// Example: "Enabled" or "TRUE" enables, giving admin status 3; "Disabled" or "0" disables,
		// giving 4.
		boolean enable = "ENABLED".equalsIgnoreCase(adminStatus) || "true".equalsIgnoreCase(adminStatus) || "3".equals(adminStatus);
		DataObject tasks = CommonUtil.getPersistence().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		// Sets the status on every task row of the schedule.
		for (Iterator it = tasks.getRows("Scheduled_Task"); it.hasNext();) {
			scheduler.setScheduledTaskAdminStatus(scheduleId, (Long) ((Row) it.next()).get("TASK_ID"), enable ? 3 : 4);
		}
	}

	/**
	 * Takes the report out of every schedule; schedules left without reports are deleted.
	 */
	public static void deleteReportFromSchedule(Long reportId) throws Exception {
		DataObject maps = CommonUtil.getPersistence().get("O365ScheduleReportIds", new Criteria(Column.getColumn("O365ScheduleReportIds", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		// Each schedule holding the report loses that report's row and parameters. Example: a
		// schedule with reports A and B keeps B when A is removed; one holding only A is deleted
		// outright.
		for (Iterator it = maps.getRows("O365ScheduleReportIds"); it.hasNext();) {
			Row map = (Row) it.next();
			Long scheduleId = (Long) map.get("SCHEDULE_ID");
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365ScheduleReportParams", "SCHEDULE_REPORT_MAPPING_ID"), map.get("SCHEDULE_REPORT_MAPPING_ID"), QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("O365ScheduleReportIds", "SCHEDULE_REPORT_MAPPING_ID"), map.get("SCHEDULE_REPORT_MAPPING_ID"), QueryConstants.EQUAL));
			if (CommonUtil.getPersistence().get("O365ScheduleReportIds", new Criteria(Column.getColumn("O365ScheduleReportIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).isEmpty()) {
				deleteRows(scheduleId);
				((Scheduler) BeanUtil.lookup("Scheduler")).removeSchedule(scheduleId);
			}
		}
	}

	/**
	 * Records a run's outcome (MESSAGE, a resource key) on its task-engine audit row (AUDIT_ID).
	 */
	public static void addAudit(JSONObject runDetails) throws Exception {
		// When no audit row has this AUDIT_ID nothing is updated, but the outcome is still logged.
		DataObject audit = CommonUtil.getPersistence().get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "AUDIT_ID"), runDetails.getLong("AUDIT_ID"), QueryConstants.EQUAL));
		if (!audit.isEmpty()) {
			Row row = audit.getFirstRow("Schedule_Audit");
			row.set("STATUS_MESSAGE", runDetails.optString("MESSAGE"));
			audit.updateRow(row);
			CommonUtil.getPersistence().update(audit);
		}
		logger.log(Level.INFO, "Scheduled report " + runDetails.opt("SCHEDULE_ID") + ": " + runDetails.optString("STATUS") + " " + runDetails.optString("MESSAGE") + " " + runDetails.optString("DIRECTORY_NAME"));
	}

	/**
	 * The schedule's settings with SCHEDULE_ID, SCHEDULE_NAME, USER_ID, O365_ACCOUNT_ID,
	 * REPORTS_DETAILS and defaults (PDF, the default storage folder, no notification). Times are
	 * in the server's time zone. An unknown schedule throws.
	 */
	public static JSONObject getReportDetails(Long scheduleId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (dObj.isEmpty()) {
			throw new Exception("o365.admin.sch_rep.schedule_not_found");
		}
		Row row = dObj.getFirstRow(TABLE);
		// Stored settings are the base, and the header columns overwrite same-named keys.
		JSONObject details = row.get("SCHEDULE_PROPS") != null ? new JSONObject(row.get("SCHEDULE_PROPS").toString()) : new JSONObject();
		details.put("SCHEDULE_ID", scheduleId);
		details.put("SCHEDULE_NAME", row.get("SCHEDULE_NAME"));
		details.put("USER_ID", row.get("USER_ID"));
		details.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
		// Defaults fill only missing keys: PDF, the exporter's default folder, notification off,
		// empty reports not sent, and empty mail fields.
		if (!details.has("FILE_FORMAT")) {
			details.put("FILE_FORMAT", "PDF");
		}
		if (!details.has("FILE_STORAGE_PATH")) {
			details.put("FILE_STORAGE_PATH", ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION);
		}
		details.put("IS_NOTIFICATION_ENABLED", details.optBoolean("IS_NOTIFICATION_ENABLED", false));
		details.put("DONT_SEND_EMPTY_REPORTS", details.optBoolean("DONT_SEND_EMPTY_REPORTS", true));
		for (String key : new String[] { "MAIL_SUBJECT", "MAIL_CONTENT", "TO_MAIL_ADDRESS" }) {
			if (!details.has(key)) {
				details.put(key, "");
			}
		}
		JSONArray reports = new JSONArray();
		// Each report comes back with REPORT_ID and its parameters as name to stored string value.
		DataObject maps = CommonUtil.getPersistence().get("O365ScheduleReportIds", new Criteria(Column.getColumn("O365ScheduleReportIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		for (Iterator it = maps.getRows("O365ScheduleReportIds"); it.hasNext();) {
			Row map = (Row) it.next();
			JSONObject report = new JSONObject().put("REPORT_ID", map.get("REPORT_ID"));
			DataObject params = CommonUtil.getPersistence().get("O365ScheduleReportParams", new Criteria(Column.getColumn("O365ScheduleReportParams", "SCHEDULE_REPORT_MAPPING_ID"), map.get("SCHEDULE_REPORT_MAPPING_ID"), QueryConstants.EQUAL));
			for (Iterator p = params.getRows("O365ScheduleReportParams"); p.hasNext();) {
				Row param = (Row) p.next();
				report.put((String) param.get("PARAM_NAME"), param.get("PARAM_VALUE"));
			}
			reports.put(report);
		}
		details.put("REPORTS_DETAILS", reports);
		return details;
	}
}
