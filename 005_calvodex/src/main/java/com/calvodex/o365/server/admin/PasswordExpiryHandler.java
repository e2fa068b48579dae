/*
 * Stores password-expiry notification schedules as a header row plus child rows keyed by
 * SCHEDULE_ID, registers each with the task engine, and at run time turns report data into mails.
 * createSchedule builds every row in memory, converts the timing to the server's zone, and then
 * writes the engine schedule, calendar and task rows before its own rows. During a run,
 * sendMailToUser and sendMailToManager both get their users from getExpiringUsers. That method
 * finds the needed columns in the report base tables by pattern, then keeps users by domain, group
 * and exact day count. Each mail attempt is written to O365PasswordExpNotifyDetails, which
 * getPasswordExpReportDetails and exportPasswordExpNotifyDetail read back for the owner or the
 * default admin.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.reports.config.ReportConfiguration;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Password expiry notification: a task-engine schedule (task O365PasswordExpiryTask) that mails
 * the users of its tenants whose passwords expire in one of the chosen numbers of days, and
 * optionally their managers and the admin. The users and their expiry come from the data of the
 * reports PASSWORD_EXPIRY_USERS (and _GROUP_MEMBERS, _USERS_WITH_MANAGER), read from each report's
 * base table; every mail sent is recorded in O365PasswordExpNotifyDetails.
 *
 * A schedule is O365PasswordExpScheduleDetails (SCHEDULE_ID, SCHEDULE_NAME, USER_ID,
 * IS_MAIL_TO_ADMIN, LAST_RUN_TIME, SCHEDULE_PROPS with the timing), its tenants
 * (O365PasswordExpSchedAccount), domains and groups limiting the users
 * (O365PasswordExpSchedDomains, O365PasswordExpSchedGroups), the mail (O365PasswordExpMailDetails:
 * MAIL_SUBJECT, MAIL_CONTENT, NOTIFY_BEFORE_DAYS like "7,3,1") and the user attributes holding the
 * address to mail (O365PasswordExpSchedAttributes.ATTRIBUTE_NAME; the UPN when none).
 */
public class PasswordExpiryHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	public static final String TASK_NAME = "O365PasswordExpiryTask";
	private static final String SCHEDULE = "O365PasswordExpScheduleDetails";
	private static final String NOTIFY = "O365PasswordExpNotifyDetails";
	/**
	 * The tables holding per-schedule rows. deleteSchedule clears them and getSchedulerDetails
	 * reads them, and getSchedulerDetails picks a branch by each name's ending. A table here whose
	 * name does not end in Account, Domains, Groups or MailDetails is read as attributes.
	 */
	private static final String[] CHILD_TABLES = { "O365PasswordExpSchedAccount", "O365PasswordExpSchedDomains", "O365PasswordExpSchedGroups", "O365PasswordExpMailDetails", "O365PasswordExpSchedAttributes" };
	/**
	 * Milliseconds in a day. It is the divisor for day counts in getExpiringUsers and
	 * sendMailToManager, and the unit of the 90-day purge; being a long keeps 90 * DAY from
	 * overflowing int.
	 */
	private static final long DAY = 86400000L;

	/**
	 * The tenants the signed-in user may pick, with their domains.
	 */
	public static JSONArray getAccountDetails() throws Exception {
		JSONArray accounts = Office365Handler.getAccounts(AuthUtil.getUserCredential().getUserId());
		// A null from the account lookup becomes an empty array, so callers can iterate without
		// checking.
		return accounts != null ? accounts : new JSONArray();
	}

	/**
	 * The inputs of the PASSWORD_EXPIRY_USERS report, as the schedule form shows them.
	 */
	public static JSONObject getPasswordExpUIComponents() throws Exception {
		Long reportId = ReportHandler.getReportId("PASSWORD_EXPIRY_USERS");
		return new JSONObject().put("REPORT_ID", reportId).put("COMPONENTS", ReportConfiguration.getUIComponents(reportId, true));
	}

	/**
	 * Looks up the report's metadata row and returns its BASE_TABLE_NAME. Column discovery and
	 * user rows both come from this table, so the user columns are taken from the report's
	 * definition rather than named in this class.
	 */
	private static String baseTable(String reportName) throws Exception {
		DataObject report = ReportHandler.getReportDetails(ReportHandler.getReportId(reportName));
		return (String) report.getFirstRow("O365Reports").get("BASE_TABLE_NAME");
	}

	/**
	 * Column names come from the table definition through an empty Row; no data is read.
	 */
	private static List<String> columns(String table) {
		return new Row(table).getColumns();
	}

	/**
	 * The order of the patterns sets the priority: each pattern is tried against every column
	 * before the next pattern is tried. Names are upper-cased and matches() must cover the whole
	 * name, so patterns are upper-case and wrapped in .* for substrings. Example: for columns
	 * [MANAGER_UPN, MANAGER_MAIL] and patterns (.*MANAGER.*MAIL.*, .*MANAGER.*UPN.*), MANAGER_MAIL
	 * is returned. Returns null when no pattern matches.
	 */
	private static String findColumn(List<String> columns, String... patterns) {
		for (String pattern : patterns) {
			for (String column : columns) {
				if (column.toUpperCase().matches(pattern)) {
					return column;
				}
			}
		}
		return null;
	}

	/**
	 * The user attributes that can hold the address to mail ({ATTRIBUTE_NAME, SELECTED}): the
	 * mail and UPN columns of the users' data. SELECTED marks the schedule's choice.
	 */
	public static JSONArray getAttribute(Long scheduleId) throws Exception {
		// The names this schedule already chose. A null id (a new schedule) leaves the set empty,
		// so every offered attribute then comes back unselected.
		HashSet<String> selected = new HashSet<String>();
		if (scheduleId != null) {
			DataObject dObj = CommonUtil.getPersistence().get("O365PasswordExpSchedAttributes", new Criteria(Column.getColumn("O365PasswordExpSchedAttributes", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			for (Iterator it = dObj.getRows("O365PasswordExpSchedAttributes"); it.hasNext();) {
				selected.add(String.valueOf(((Row) it.next()).get("ATTRIBUTE_NAME")));
			}
		}
		JSONArray attributes = new JSONArray();
		for (String column : columns(baseTable("PASSWORD_EXPIRY_USERS"))) {
			String upper = column.toUpperCase();
			// A substring test on the upper-cased name, so any column such as a manager's mail
			// column is offered too.
			if (upper.contains("MAIL") || upper.contains("UPN") || upper.contains("PRINCIPAL")) {
				attributes.put(new JSONObject().put("ATTRIBUTE_NAME", column).put("SELECTED", selected.contains(column)));
			}
		}
		return attributes;
	}

	/**
	 * True when no other schedule has props' SCHEDULE_NAME.
	 */
	public static Boolean checkScheduleName(JSONObject props) throws Exception {
		// The name is compared after trimming, which is how createSchedule stores it.
		Criteria c = new Criteria(Column.getColumn(SCHEDULE, "SCHEDULE_NAME"), props.getString("SCHEDULE_NAME").trim(), QueryConstants.EQUAL, false);
		if (props.has("SCHEDULE_ID")) {
			// When editing, the schedule's own row is excluded, so keeping its current name
			// passes.
			c = c.and(new Criteria(Column.getColumn(SCHEDULE, "SCHEDULE_ID"), props.getLong("SCHEDULE_ID"), QueryConstants.NOT_EQUAL));
		}
		return CommonUtil.getPersistence().get(SCHEDULE, c).isEmpty();
	}

	/**
	 * Creates the schedule, or replaces it when props has SCHEDULE_ID. props: SCHEDULE_NAME,
	 * ACCOUNTS [O365_ACCOUNT_ID], DOMAINS [{O365_ACCOUNT_ID, DOMAIN_NAME}], GROUPS
	 * [{O365_ACCOUNT_ID, GROUP_ID}], MAIL_SUBJECT, MAIL_CONTENT, NOTIFY_BEFORE_DAYS, ATTRIBUTES
	 * [names], IS_MAIL_TO_ADMIN, SCHEDULE_TYPE, TIME_OF_DAY, MIN_OF_HOUR, DAY_OF_WEEK,
	 * DATE_OF_MONTH (in the user's time zone).
	 */
	public static void createSchedule(Long userId, JSONObject props) throws Exception {
		// With SCHEDULE_ID present this is an edit; getSchedulerDetails throws for an unknown id
		// before anything is written.
		Long scheduleId = props.has("SCHEDULE_ID") ? props.getLong("SCHEDULE_ID") : null;
		Long owner = userId;
		boolean isEdit = scheduleId != null;
		if (isEdit) {
			// An edit keeps the stored owner, so an admin editing another user's schedule does not
			// take it over. The time conversion and the engine name also use this owner.
			owner = getSchedulerDetails(scheduleId).getLong("USER_ID");
		}
		String name = props.getString("SCHEDULE_NAME").trim();
		JSONObject timing = new JSONObject();
		// Only these five keys make up the timing; the other props go into the child rows below.
		for (String key : new String[] { "SCHEDULE_TYPE", "TIME_OF_DAY", "MIN_OF_HOUR", "DAY_OF_WEEK", "DATE_OF_MONTH" }) {
			timing.putOpt(key, props.opt(key));
		}
		// SCHEDULE_PROPS holds the timing converted here (flag false); getScheduleDetails converts
		// it back (flag true) for the viewer.
		JSONObject serverTiming = new JSONObject(timing.toString());
		SchedulerUtil.getScheduleTimeByTimeZone(serverTiming, owner, false);
		// The engine name is built from owner and trimmed name. createSchedule does not check the
		// name itself; checkScheduleName is the separate check.
		String engineName = "O365PasswordExpiry_" + owner + "_" + name;
		// An edited schedule is deleted only once its new rows are built, so input that throws
		// leaves it in place.
		if (!isEdit) {
			// createScheduleRow is passed a null id and returns the new id, which every row below
			// uses.
			scheduleId = com.calvodex.ads.fw.util.SchedulerUtil.createScheduleRow(scheduleId, engineName, "Office 365 password expiry notification " + name);
		}
		WritableDataObject dObj = new WritableDataObject();
		Row schedule = new Row(SCHEDULE);
		schedule.set("SCHEDULE_ID", scheduleId);
		schedule.set("SCHEDULE_NAME", name);
		schedule.set("USER_ID", owner);
		// Admin mailing is off unless props says otherwise.
		schedule.set("IS_MAIL_TO_ADMIN", props.optBoolean("IS_MAIL_TO_ADMIN", false));
		schedule.set("SCHEDULE_PROPS", serverTiming.toString());
		dObj.addRow(schedule);
		JSONArray accounts = props.optJSONArray("ACCOUNTS");
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			Row row = new Row("O365PasswordExpSchedAccount");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("O365_ACCOUNT_ID", accounts.getLong(i));
			dObj.addRow(row);
		}
		JSONArray domains = props.optJSONArray("DOMAINS");
		for (int i = 0; domains != null && i < domains.length(); i++) {
			Row row = new Row("O365PasswordExpSchedDomains");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("O365_ACCOUNT_ID", domains.getJSONObject(i).getLong("O365_ACCOUNT_ID"));
			row.set("DOMAIN_NAME", domains.getJSONObject(i).getString("DOMAIN_NAME"));
			dObj.addRow(row);
		}
		JSONArray groups = props.optJSONArray("GROUPS");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			Row row = new Row("O365PasswordExpSchedGroups");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("O365_ACCOUNT_ID", groups.getJSONObject(i).getLong("O365_ACCOUNT_ID"));
			row.set("GROUP_ID", groups.getJSONObject(i).getLong("GROUP_ID"));
			dObj.addRow(row);
		}
		Row mail = new Row("O365PasswordExpMailDetails");
		mail.set("SCHEDULE_ID", scheduleId);
		// The defaults for subject and content are resource keys. fill() replaces placeholders in
		// whatever string is stored.
		mail.set("MAIL_SUBJECT", props.optString("MAIL_SUBJECT", "o365.admin.pass_exp.mail_subject"));
		mail.set("MAIL_CONTENT", props.optString("MAIL_CONTENT", "o365.admin.pass_exp.mail_content"));
		// The default "7,3,1" mails a user on runs where exactly 7, 3 or 1 days remain (see
		// getExpiringUsers).
		mail.set("NOTIFY_BEFORE_DAYS", props.optString("NOTIFY_BEFORE_DAYS", "7,3,1"));
		dObj.addRow(mail);
		JSONArray attributes = props.optJSONArray("ATTRIBUTES");
		for (int i = 0; attributes != null && i < attributes.length(); i++) {
			Row row = new Row("O365PasswordExpSchedAttributes");
			row.set("SCHEDULE_ID", scheduleId);
			row.set("ATTRIBUTE_NAME", attributes.getString(i));
			dObj.addRow(row);
		}
		if (isEdit) {
			// deleteSchedule also removes the engine schedule row, so the next line re-creates it
			// under the same id.
			deleteSchedule(scheduleId);
			com.calvodex.ads.fw.util.SchedulerUtil.createScheduleRow(scheduleId, engineName, "Office 365 password expiry notification " + name);
		}
		// Example: Daily at 09:30 gives REPEAT_FREQUENCY Daily, HOURS "9", MINUTES "30",
		// DAY_OF_WEEK "-1", DATE_OF_MONTH "-1". Missing hour and minute become "0", and the two
		// day fields take -1 when absent.
		Properties calendar = new Properties();
		calendar.put("REPEAT_FREQUENCY", serverTiming.optString("SCHEDULE_TYPE", "Daily"));
		calendar.put("HOURS", String.valueOf(serverTiming.optInt("TIME_OF_DAY")));
		calendar.put("MINUTES", String.valueOf(serverTiming.optInt("MIN_OF_HOUR")));
		calendar.put("DAY_OF_WEEK", String.valueOf(serverTiming.optInt("DAY_OF_WEEK", -1)));
		calendar.put("DATE_OF_MONTH", String.valueOf(serverTiming.optInt("DATE_OF_MONTH", -1)));
		com.calvodex.ads.fw.util.SchedulerUtil.createCalenderRow(scheduleId, calendar);
		com.calvodex.ads.fw.util.SchedulerUtil.createScheduledTaskRow(engineName, TASK_NAME);
		// The schedule's own rows are stored in one add, after the engine rows they refer to
		// exist.
		CommonUtil.getPersistence().add(dObj);
		// Updating the scheduled task comes last, once the calendar, task and schedule rows are
		// all in place.
		com.calvodex.ads.fw.util.SchedulerUtil.updateScheduledTask(scheduleId);
	}

	/**
	 * Deletes children first, then the header row, then the engine schedule row. Notification
	 * records are not in CHILD_TABLES, so a schedule's history survives an edit or a delete.
	 */
	private static void deleteSchedule(Long scheduleId) throws Exception {
		for (String table : CHILD_TABLES) {
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
		CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SCHEDULE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		com.calvodex.ads.fw.util.SchedulerUtil.deleteScheduleRow(scheduleId);
	}

	/**
	 * The user's schedules (all for the default admin): SCHEDULE_ID, SCHEDULE_NAME, USER_ID,
	 * IS_MAIL_TO_ADMIN, LAST_RUN_TIME and the timing in the user's time zone.
	 */
	public static JSONArray getScheduleDetails(Long userId) throws Exception {
		// A null criteria makes the get return every schedule.
		Criteria c = RoleHandler.isDefaultAdmin(userId) ? null : new Criteria(Column.getColumn(SCHEDULE, "USER_ID"), userId, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get(SCHEDULE, c);
		JSONArray schedules = new JSONArray();
		for (Iterator it = dObj.getRows(SCHEDULE); it.hasNext();) {
			JSONObject schedule = scheduleJson((Row) it.next());
			// true converts the stored server-zone timing into the zone of userId, the caller, who
			// may not be the owner.
			SchedulerUtil.getScheduleTimeByTimeZone(schedule, userId, true);
			schedules.put(schedule);
		}
		return schedules;
	}

	private static JSONObject scheduleJson(Row row) {
		// SCHEDULE_PROPS is the base object, and the header columns overwrite any keys of the same
		// name. putOpt skips nulls, so LAST_RUN_TIME is absent until the first run.
		JSONObject schedule = row.get("SCHEDULE_PROPS") != null ? new JSONObject(row.get("SCHEDULE_PROPS").toString()) : new JSONObject();
		schedule.put("SCHEDULE_ID", row.get("SCHEDULE_ID"));
		schedule.putOpt("SCHEDULE_NAME", row.get("SCHEDULE_NAME"));
		schedule.putOpt("USER_ID", row.get("USER_ID"));
		schedule.putOpt("IS_MAIL_TO_ADMIN", row.get("IS_MAIL_TO_ADMIN"));
		schedule.putOpt("LAST_RUN_TIME", row.get("LAST_RUN_TIME"));
		return schedule;
	}

	/**
	 * One schedule with ACCOUNTS, DOMAINS, GROUPS, the mail settings and ATTRIBUTES; the timing in
	 * the server's time zone. An unknown schedule throws.
	 */
	public static JSONObject getSchedulerDetails(Long scheduleId) throws Exception {
		DataObject dObj = CommonUtil.getPersistence().get(SCHEDULE, new Criteria(Column.getColumn(SCHEDULE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (dObj.isEmpty()) {
			throw new Exception("o365.admin.pass_exp.schedule_not_found");
		}
		JSONObject schedule = scheduleJson(dObj.getFirstRow(SCHEDULE));
		JSONArray accounts = new JSONArray();
		JSONArray domains = new JSONArray();
		JSONArray groups = new JSONArray();
		JSONArray attributes = new JSONArray();
		// One query per child table. All mail columns are merged into the top-level object, so
		// with several mail rows the last one read wins.
		for (String table : CHILD_TABLES) {
			DataObject rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			for (Iterator it = rows.getRows(table); it.hasNext();) {
				Row row = (Row) it.next();
				if (table.endsWith("Account")) {
					accounts.put(row.get("O365_ACCOUNT_ID"));
				} else if (table.endsWith("Domains")) {
					domains.put(new JSONObject().put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID")).put("DOMAIN_NAME", row.get("DOMAIN_NAME")));
				} else if (table.endsWith("Groups")) {
					groups.put(new JSONObject().put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID")).put("GROUP_ID", row.get("GROUP_ID")));
				} else if (table.endsWith("MailDetails")) {
					for (String column : new String[] { "MAIL_SUBJECT", "MAIL_CONTENT", "NOTIFY_BEFORE_DAYS" }) {
						schedule.putOpt(column, row.get(column));
					}
				} else {
					attributes.put(row.get("ATTRIBUTE_NAME"));
				}
			}
		}
		schedule.put("ACCOUNTS", accounts).put("DOMAINS", domains).put("GROUPS", groups).put("ATTRIBUTES", attributes);
		return schedule;
	}

	/**
	 * Stores epoch milliseconds. Failures are logged, not thrown, so a run does not fail here; an
	 * unknown id changes nothing.
	 */
	public static void updateLastRunTime(Long scheduleId) {
		try {
			DataObject dObj = CommonUtil.getPersistence().get(SCHEDULE, new Criteria(Column.getColumn(SCHEDULE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			if (!dObj.isEmpty()) {
				Row row = dObj.getFirstRow(SCHEDULE);
				row.set("LAST_RUN_TIME", System.currentTimeMillis());
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Last run time not saved for " + scheduleId, e);
		}
	}

	/**
	 * A page of the rows of tableName (the notification records, or the schedule's domains or
	 * groups) for the schedule, of one tenant when accountId is given. navigation has
	 * RECORDS_PER_PAGE and PAGE_NAVIGATION. Returns {ROWS, NAVIGATION}; only the schedule's owner
	 * and the default admin see them.
	 */
	public static JSONObject getPasswordExpReportDetails(Long scheduleId, Long accountId, Long userId, JSONObject navigation, String tableName) throws Exception {
		// The default admin passes without a lookup. For anyone else, getSchedulerDetails also
		// throws when the schedule does not exist.
		if (!RoleHandler.isDefaultAdmin(userId) && !userId.equals(getSchedulerDetails(scheduleId).optLong("USER_ID"))) {
			throw new Exception("o365.restapi.error.api_not_allowed_for_user");
		}
		Criteria c = new Criteria(Column.getColumn(tableName, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		if (accountId != null) {
			// The tenant filter needs an O365_ACCOUNT_ID column, which every table this method is
			// given has (notification, domain and group rows all store it).
			c = c.and(new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		}
		int total = com.calvodex.o365.server.db.DBUtil.getCount(tableName, c).intValue();
		// At least one record per page. The page is clamped to 1..last page. Example: 60 rows at
		// 25 per page make 3 pages, so a request for page 5 becomes 3; with 0 rows the page is 1.
		int perPage = Math.max(1, navigation.optInt("RECORDS_PER_PAGE", 25));
		int page = Math.max(1, Math.min(navigation.optInt("PAGE_NAVIGATION", 1), Math.max(1, (total + perPage - 1) / perPage)));
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(c);
		// Only notification records are ordered, newest first; domain and group rows come back
		// unordered.
		if (tableName.equalsIgnoreCase(NOTIFY)) {
			query.addSortColumn(new SortColumn(Column.getColumn(tableName, "NOTIFIED_TIME"), false));
		}
		// Range starts are 1-based: page 3 at 25 per page starts at record 51.
		query.setRange(new Range((page - 1) * perPage + 1, perPage));
		DataObject dObj = CommonUtil.getPersistence().get(query);
		JSONArray rows = new JSONArray();
		for (Iterator it = dObj.getRows(tableName); it.hasNext();) {
			Row row = (Row) it.next();
			JSONObject json = new JSONObject();
			for (String column : row.getColumns()) {
				json.putOpt(column, row.get(column));
			}
			rows.put(json);
		}
		// The caller's navigation object is copied, so it is left unchanged.
		JSONObject nav = new JSONObject(navigation.toString());
		nav.put("TOTAL_COUNT", total).put("PAGE_NAVIGATION", page).put("RECORDS_PER_PAGE", perPage);
		// Example: page 3, 25 per page, 10 rows returned gives START_COUNT 51 and END_COUNT 60.
		// With no rows both are 0, since (1-1)*25+0 = 0.
		nav.put("START_COUNT", total == 0 ? 0 : (page - 1) * perPage + 1).put("END_COUNT", (page - 1) * perPage + rows.length());
		return new JSONObject().put("ROWS", rows).put("NAVIGATION", nav);
	}

	/**
	 * Exports the schedule's notification records (fileType pdf, csv, html or xls) to the
	 * response. filters may narrow them by O365_ACCOUNT_ID and NOTIFIED_TO.
	 */
	public static void exportPasswordExpNotifyDetail(Long scheduleId, Long userId, String fileType, JSONObject filters, HttpServletResponse response) throws Exception {
		// Same access rule as the paged view.
		if (!RoleHandler.isDefaultAdmin(userId) && !userId.equals(getSchedulerDetails(scheduleId).optLong("USER_ID"))) {
			throw new Exception("o365.restapi.error.api_not_allowed_for_user");
		}
		String[] columns = { "USER_NAME", "DISPLAY_NAME", "MAIL_ID", "PASSWORD_EXPIRY_TIME", "NOTIFIED_TO", "NOTIFIED_TIME", "STATUS" };
		Criteria c = new Criteria(Column.getColumn(NOTIFY, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		// Each filter present is an equality on its column, using the value as given.
		for (String key : new String[] { "O365_ACCOUNT_ID", "NOTIFIED_TO" }) {
			if (filters != null && filters.has(key)) {
				c = c.and(new Criteria(Column.getColumn(NOTIFY, key), filters.get(key), QueryConstants.EQUAL));
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(NOTIFY));
		List<ReportExporter.ExportColumn> exportColumns = new ArrayList<ReportExporter.ExportColumn>();
		for (int i = 0; i < columns.length; i++) {
			query.addSelectColumn(Column.getColumn(NOTIFY, columns[i]));
			// Each column gets a resource key from its lower-cased name (NOTIFIED_TO gives
			// o365.admin.pass_exp.column.notified_to) and its position as its index.
			exportColumns.add(new ReportExporter.ExportColumn(columns[i], "o365.admin.pass_exp.column." + columns[i].toLowerCase(), i));
		}
		query.setCriteria(c);
		query.addSortColumn(new SortColumn(Column.getColumn(NOTIFY, "NOTIFIED_TIME"), false));
		ReportExporter.ExportConfig config = new ReportExporter.ExportConfig("o365.admin.pass_exp.notification_details");
		// The file name carries the current milliseconds and goes to the exporter's default
		// storage location.
		config.setExportColumns(exportColumns).setFilePath(ReportExporter.ExportConfig.DEFAULT_FILE_STORAGE_LOCATION, "PasswordExpiryNotification_" + System.currentTimeMillis()).setExportType(fileType);
		config.dataProvider = new ReportExporter.DefaultDataProvider(query);
		config.export(response);
	}

	/**
	 * The users of the tenant whose password expires in one of the schedule's day counts, with
	 * USER_NAME, DISPLAY_NAME, MAIL_IDS, EXPIRY (ms), DAYS and MANAGER when known, limited to the
	 * schedule's domains and groups of the tenant.
	 */
	private static List<JSONObject> getExpiringUsers(DataObject dObj, Long accountId, boolean withManager) throws Exception {
		HashSet<Long> notifyDays = new HashSet<Long>();
		Row mail = dObj.getRow("O365PasswordExpMailDetails");
		// Without a mail row or a stored value the days are "7,3,1". Blank entries are skipped, so
		// "7,,1" works; a non-number throws NumberFormatException and the tenant gets no mails.
		for (String day : String.valueOf(mail != null && mail.get("NOTIFY_BEFORE_DAYS") != null ? mail.get("NOTIFY_BEFORE_DAYS") : "7,3,1").split(",")) {
			if (!day.trim().isEmpty()) {
				notifyDays.add(Long.parseLong(day.trim()));
			}
		}
		List<String> mailAttributes = new ArrayList<String>();
		// Mail attributes are not per tenant; the same list is used for every tenant of the
		// schedule.
		for (Iterator it = dObj.getRows("O365PasswordExpSchedAttributes"); it.hasNext();) {
			mailAttributes.add(String.valueOf(((Row) it.next()).get("ATTRIBUTE_NAME")));
		}
		List<String> domains = new ArrayList<String>();
		// Only this tenant's domains and groups count. An empty list means no filter of that kind.
		for (Iterator it = dObj.getRows("O365PasswordExpSchedDomains", new Criteria(Column.getColumn("O365PasswordExpSchedDomains", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)); it.hasNext();) {
			domains.add(String.valueOf(((Row) it.next()).get("DOMAIN_NAME")).toLowerCase());
		}
		List<Object> groups = new ArrayList<Object>();
		for (Iterator it = dObj.getRows("O365PasswordExpSchedGroups", new Criteria(Column.getColumn("O365PasswordExpSchedGroups", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)); it.hasNext();) {
			groups.add(((Row) it.next()).get("GROUP_ID"));
		}
		// The manager run reads the report with managers; otherwise the plain users report is
		// read.
		String table = baseTable(withManager ? "PASSWORD_EXPIRY_USERS_WITH_MANAGER" : "PASSWORD_EXPIRY_USERS");
		List<String> columns = columns(table);
		String upn = findColumn(columns, "USER_PRINCIPAL_NAME", ".*UPN.*", ".*PRINCIPAL.*");
		String expiry = findColumn(columns, ".*PASSWORD_EXPIR.*", ".*EXPIR.*DATE.*", ".*EXPIR.*TIME.*");
		String display = findColumn(columns, "DISPLAY_NAME", ".*DISPLAY.*");
		String manager = findColumn(columns, ".*MANAGER.*MAIL.*", ".*MANAGER.*UPN.*", ".*MANAGER.*");
		// UPN and expiry are required; display name and manager are optional and simply left out
		// when no column matches.
		if (upn == null || expiry == null) {
			throw new Exception("No user or expiry column in " + table);
		}
		HashSet<String> groupMembers = null;
		// Members are looked up only when groups were chosen, and are compared by lower-cased UPN.
		// groupMembers stays null for no group filter. An empty set (groups with no members) skips
		// every user.
		if (!groups.isEmpty()) {
			String membersTable = baseTable("PASSWORD_EXPIRY_GROUP_MEMBERS");
			String memberUpn = findColumn(columns(membersTable), "USER_PRINCIPAL_NAME", ".*UPN.*", ".*PRINCIPAL.*");
			groupMembers = new HashSet<String>();
			DataObject members = CommonUtil.getPersistence().get(membersTable, new Criteria(Column.getColumn(membersTable, "GROUP_ID"), groups.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn(membersTable, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL)));
			for (Iterator it = members.getRows(membersTable); it.hasNext();) {
				groupMembers.add(String.valueOf(((Row) it.next()).get(memberUpn)).toLowerCase());
			}
		}
		List<JSONObject> users = new ArrayList<JSONObject>();
		long now = System.currentTimeMillis();
		DataObject rows = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		for (Iterator it = rows.getRows(table); it.hasNext();) {
			Row row = (Row) it.next();
			String userName = String.valueOf(row.get(upn));
			Object expiryValue = row.get(expiry);
			// Dates and numbers give epoch milliseconds; any other type, or null, skips the user.
			Long expiryTime = expiryValue instanceof Date ? (Long) ((Date) expiryValue).getTime() : expiryValue instanceof Number ? ((Number) expiryValue).longValue() : null;
			if (expiryTime == null || (groupMembers != null && !groupMembers.contains(userName.toLowerCase()))) {
				continue;
			}
			// The domain is the text after the first '@', lower-cased. With no '@', indexOf gives
			// -1 and the whole name is compared.
			if (!domains.isEmpty() && !domains.contains(userName.substring(userName.indexOf('@') + 1).toLowerCase())) {
				continue;
			}
			// Days are rounded up. Example: 6.2 days left gives 7, which matches the default list;
			// 1 ms left gives 1. A passed expiry gives 0 or less and matches only if such a number
			// is listed.
			long days = (long) Math.ceil((expiryTime - now) / (double) DAY);
			if (!notifyDays.contains(days)) {
				continue;
			}
			JSONArray mailIds = new JSONArray();
			// With no attributes chosen, the UPN column itself is the address. Each non-blank
			// attribute value is a separate address, so a user may get several mails.
			for (String attribute : mailAttributes.isEmpty() ? java.util.Collections.singletonList(upn) : mailAttributes) {
				if (row.get(attribute) != null && !String.valueOf(row.get(attribute)).trim().isEmpty()) {
					mailIds.put(String.valueOf(row.get(attribute)).trim());
				}
			}
			JSONObject user = new JSONObject().put("USER_NAME", userName).put("MAIL_IDS", mailIds).put("EXPIRY", expiryTime).put("DAYS", days);
			user.putOpt("DISPLAY_NAME", display != null ? row.get(display) : null);
			user.putOpt("MANAGER", manager != null ? row.get(manager) : null);
			users.add(user);
		}
		return users;
	}

	/**
	 * %DISPLAY_NAME% falls back to the user name. The date uses the JVM's default locale and time
	 * zone; %TENANT% is empty without an account name.
	 */
	private static String fill(String text, JSONObject user, String accountName) {
		return text.replace("%USER_NAME%", user.optString("USER_NAME")).replace("%DISPLAY_NAME%", user.optString("DISPLAY_NAME", user.optString("USER_NAME")))
				.replace("%EXPIRY_DATE%", new SimpleDateFormat("MMM dd, yyyy").format(new Date(user.getLong("EXPIRY")))).replace("%DAYS_TO_EXPIRE%", String.valueOf(user.getLong("DAYS")))
				.replace("%TENANT%", accountName != null ? accountName : "");
	}

	/**
	 * Only adds the row to the batch; the caller persists the batch.
	 */
	private static void record(WritableDataObject records, Long scheduleId, Long accountId, JSONObject user, String mailId, String notifiedTo, String status) {
		Row row = new Row(NOTIFY);
		row.set("SCHEDULE_ID", scheduleId);
		row.set("O365_ACCOUNT_ID", accountId);
		row.set("USER_NAME", user.optString("USER_NAME"));
		row.set("DISPLAY_NAME", user.optString("DISPLAY_NAME", null));
		row.set("MAIL_ID", mailId);
		row.set("PASSWORD_EXPIRY_TIME", new Timestamp(user.getLong("EXPIRY")));
		row.set("NOTIFIED_TO", notifiedTo);
		row.set("NOTIFIED_TIME", new Timestamp(System.currentTimeMillis()));
		row.set("STATUS", status);
		records.addRow(row);
	}

	/**
	 * Mails every expiring user of the tenant (see the class) and records each mail.
	 */
	public static void sendMailToUser(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, String accountName) throws Exception {
		Row mail = dObj.getRow("O365PasswordExpMailDetails");
		// The defaults are the same resource keys createSchedule stores.
		String subject = mail != null && mail.get("MAIL_SUBJECT") != null ? mail.get("MAIL_SUBJECT").toString() : "o365.admin.pass_exp.mail_subject";
		String content = mail != null && mail.get("MAIL_CONTENT") != null ? mail.get("MAIL_CONTENT").toString() : "o365.admin.pass_exp.mail_content";
		WritableDataObject records = new WritableDataObject();
		for (JSONObject user : getExpiringUsers(dObj, accountId, false)) {
			for (int i = 0; i < user.getJSONArray("MAIL_IDS").length(); i++) {
				String mailId = user.getJSONArray("MAIL_IDS").getString(i);
				String status = "SUCCESS";
				// A failed mail is logged, its exception message becomes the status, and the loop
				// goes on. Every address therefore gets a record, sent or not.
				try {
					MailAction.sendMail(new JSONObject().put("TO_ADDRESSES", mailId).put("SUBJECT", fill(subject, user, accountName)).put("MESSAGE", fill(content, user, accountName)).put("ENABLE_HTML_FORMAT", true));
				} catch (Exception e) {
					status = e.getMessage() != null ? e.getMessage() : "FAILED";
					logger.log(Level.INFO, "Password expiry mail to " + mailId + " not sent: " + status);
				}
				record(records, scheduleId, accountId, user, mailId, "USER", status);
			}
		}
		// One batched add at the end. An exception from getExpiringUsers comes before this, so no
		// records are written then.
		if (!records.isEmpty()) {
			CommonUtil.getPersistence().add(records);
		}
	}

	/**
	 * Mails each manager the list of their users whose passwords expire (from the report with
	 * managers). With isLastAccount, also mails the admin address of the mail settings a summary of
	 * every user notified by this run (since scheduleStartTime).
	 */
	public static void sendMailToManager(DataObject dObj, Row notifyRow, Long accountId, Long scheduleId, boolean isLastAccount, Date currentTime, Date scheduleStartTime) throws Exception {
		HashMap<String, List<JSONObject>> byManager = new HashMap<String, List<JSONObject>>();
		for (JSONObject user : getExpiringUsers(dObj, accountId, true)) {
			// Users are grouped by the MANAGER value exactly as stored, case included. Users
			// without a manager value (putOpt left the key out) get no manager mail.
			if (user.has("MANAGER")) {
				byManager.computeIfAbsent(user.getString("MANAGER"), k -> new ArrayList<JSONObject>()).add(user);
			}
		}
		WritableDataObject records = new WritableDataObject();
		for (String manager : byManager.keySet()) {
			String status = "SUCCESS";
			try {
				// One mail per manager listing all their users. Each user then gets a MANAGER
				// record with the same status.
				MailAction.sendMail(new JSONObject().put("TO_ADDRESSES", manager).put("SUBJECT", "o365.admin.pass_exp.manager_mail_subject").put("MESSAGE", userTable(byManager.get(manager))).put("ENABLE_HTML_FORMAT", true));
			} catch (Exception e) {
				status = e.getMessage() != null ? e.getMessage() : "FAILED";
			}
			for (JSONObject user : byManager.get(manager)) {
				record(records, scheduleId, accountId, user, manager, "MANAGER", status);
			}
		}
		if (!records.isEmpty()) {
			CommonUtil.getPersistence().add(records);
		}
		if (isLastAccount) {
			// The summary reads back USER records written since scheduleStartTime, which includes
			// records of tenants handled earlier in the same run. It therefore relies on being
			// called with isLastAccount only for the last tenant, after sendMailToUser has
			// persisted.
			Criteria c = new Criteria(Column.getColumn(NOTIFY, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(NOTIFY, "NOTIFIED_TIME"), new Timestamp(scheduleStartTime.getTime()), QueryConstants.GREATER_EQUAL));
			c = c.and(new Criteria(Column.getColumn(NOTIFY, "NOTIFIED_TO"), "USER", QueryConstants.EQUAL));
			DataObject notified = CommonUtil.getPersistence().get(NOTIFY, c);
			List<JSONObject> users = new ArrayList<JSONObject>();
			for (Iterator it = notified.getRows(NOTIFY); it.hasNext();) {
				Row row = (Row) it.next();
				// DAYS is recomputed against currentTime and never goes below 0.
				users.add(new JSONObject().put("USER_NAME", row.get("USER_NAME")).putOpt("DISPLAY_NAME", row.get("DISPLAY_NAME")).put("EXPIRY", ((Date) row.get("PASSWORD_EXPIRY_TIME")).getTime()).put("DAYS", Math.max(0L, (long) Math.ceil((((Date) row.get("PASSWORD_EXPIRY_TIME")).getTime() - currentTime.getTime()) / (double) DAY))));
			}
			String adminMail = MailHandler.getMailSettings().optString("ADMIN_MAIL_ID", null);
			// The admin mail is sent only when there are users and an admin address is set. Unlike
			// the user and manager mails, a failure here is not caught.
			if (!users.isEmpty() && adminMail != null && !adminMail.isEmpty()) {
				MailAction.sendMail(new JSONObject().put("TO_ADDRESSES", adminMail).put("SUBJECT", "o365.admin.pass_exp.admin_mail_subject").put("MESSAGE", userTable(users)).put("ENABLE_HTML_FORMAT", true));
			}
		}
	}

	/**
	 * Builds the HTML table shared by the manager and admin mails. Names are escaped; dates and
	 * day counts are written directly.
	 */
	private static String userTable(List<JSONObject> users) {
		StringBuilder html = new StringBuilder("<table border=\"1\" style=\"border-collapse:collapse\"><tr><th>User</th><th>Display Name</th><th>Password Expires</th><th>Days Left</th></tr>");
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		for (JSONObject user : users) {
			html.append("<tr><td>").append(escape(user.optString("USER_NAME"))).append("</td><td>").append(escape(user.optString("DISPLAY_NAME", "-")))
					.append("</td><td>").append(sdf.format(new Date(user.getLong("EXPIRY")))).append("</td><td>").append(user.getLong("DAYS")).append("</td></tr>");
		}
		return html.append("</table>").toString();
	}

	private static String escape(String text) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Forgets notification records older than 90 days.
	 */
	public static void deleteOldNotifications() {
		try {
			// Deletes records whose NOTIFIED_TIME is more than 90 days before now. A failure is
			// logged, and nothing is thrown.
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(NOTIFY, "NOTIFIED_TIME"), new Timestamp(System.currentTimeMillis() - 90 * DAY), QueryConstants.LESS_THAN));
		} catch (Exception e) {
			logger.log(Level.INFO, "Old notifications not deleted: " + e.getMessage());
		}
	}
}
