/*
 * Stores and reads archive settings, and runs the archive pass that writes old database tables to
 * CSV files and zips them under an archive directory. Settings live in two places: per-category
 * rows in AUDBackupDataConfig (IS_BACKUP, TIME_PERIOD in days, TABLE_NAME, IS_DAILY_TABLE) and
 * key/value parameters read and written through CommonUtil (directory, retention, status, daily
 * threshold). The parameter getters write a default back when the key is absent. Screen-facing
 * methods build tab-grouped JSON or map lists, and the save methods write user input back to the
 * config rows and to the schedule's Calendar and Task_Input rows. archiveData marks status 10,
 * checks the directory, rebuilds zips of recorded daily tables, backs up and zips tables whose
 * data is older than the configured period, then stores its result code as ARCHIVE_STATUS.
 */
package com.calvodex.erp.server.audit.archive;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.ScheduleUtil;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MetaTableHandler;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers only; the logger is the sole field and no other state is shared between calls, so
 * every method reads its inputs from the database or its arguments.
 */
public class ArchiveUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

	/**
	 * Builds the archive settings as a JSON array of tab objects, each holding tabName and
	 * archiveDataList; a tab with no entries is left out. The loop covers only the first two tab
	 * names, audit and monitor, from SUB_CATEGORY_ID rows, and the third (reports) tab is filled
	 * afterwards from REPORT_CATEGORY_ID rows. Any exception ends the build, and the entries
	 * gathered up to that point are returned.
	 */
	public static JSONArray getArchiveDataConfig() {
		JSONArray archiveDataConfigList = new JSONArray();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList<String> tabList = new ArrayList<String>();
			tabList.add(rb.getString("erp.common.tab_name_audit"));
			tabList.add(rb.getString("erp.common.tab_name_monitor"));
			tabList.add(rb.getString("erp.common.tab_name_reports"));
			// Shared by both sub-category passes and the report pass, so a category id is listed
			// only in the first tab that accepts it.
			ArrayList catIds = new ArrayList();
			// The bound is size() - 1, so i takes 0 (audit) and 1 (monitor) only; the three tables
			// are read again on each pass.
			for (int i = 0; i < tabList.size() - 1; i++) {
				JSONObject archiveDataConfig = new JSONObject();
				JSONArray archiveDataList = new JSONArray();
				// Only rows that name a sub-category are read. Under a server-based license, rows
				// are further limited to those flagged SUPPORTS_SERVER_BASED_LICENSE.
				Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), null, QueryConstants.NOT_EQUAL);
				if (LicenseUtil.isErpServerBasedLicense()) {
					c = c.and(new Criteria(Column.getColumn("AUDBackupDataConfig", "SUPPORTS_SERVER_BASED_LICENSE"),
							true, QueryConstants.EQUAL));
				}
				DataObject dataObject = CommonUtil.getPersistence().get("AUDBackupDataConfig", c);
				// The whole ReportsSubCategory and AUDCategories tables are loaded once per pass,
				// and each config row is then matched against them in memory by SUB_CATEGORY_ID.
				DataObject categoryDao = CommonUtil.getPersistence().get("ReportsSubCategory", (Criteria) null);
				DataObject audCat = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
				Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
				while (iterator.hasNext()) {
					JSONObject archiveDataMap = new JSONObject();
					Row row = iterator.next();
					Long catId = (Long) row.get("SUB_CATEGORY_ID");
					String supportedVersion = (String) audCat
							.getRow("AUDCategories",
									new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
							.get("SUPPORTED_VERSION");
					// Tab filter. On the audit pass a category is skipped when its CATEGORY_TYPE
					// is not 1, and on the monitor pass when it is 1. Worked through: type 1 gives
					// isaudit false on the audit pass, so it is kept there; type 3 is skipped on
					// the audit pass, and on the monitor pass both flags are false, so it is kept
					// in the monitor tab.
					Boolean isaudit = ((Integer) audCat
							.getRow("AUDCategories",
									new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
							.get("CATEGORY_TYPE")).intValue() != 1
							&& tabList.get(i).equalsIgnoreCase(rb.getString("erp.common.tab_name_audit"));
					Boolean isMonitoring = ((Integer) audCat
							.getRow("AUDCategories",
									new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
							.get("CATEGORY_TYPE")).intValue() == 1
							&& tabList.get(i).equalsIgnoreCase(rb.getString("erp.common.tab_name_monitor"));
					// Categories whose SUPPORTED_VERSION fails
					// AuditCategoryHandler.checkCanShowCategory are also left out of every tab.
					if (isaudit || isMonitoring || !AuditCategoryHandler.checkCanShowCategory(supportedVersion)) {
						continue;
					}
					Row catRow = categoryDao.getRow("ReportsSubCategory",
							new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL));
					// When several config rows carry the same category id (one per backed-up
					// table), only the first adds an entry, with that row's TIME_PERIOD and
					// IS_BACKUP.
					if (!catIds.contains(catId)) {
						archiveDataMap.put("CATEGORY_ID", catId);
						archiveDataMap.put("CATEGORY_NAME", rb.getString((String) catRow.get("SUB_CATEGORY_NAME")));
						// The admin audit log category is shown under a separate archive-specific
						// resource key in place of its usual label.
						if (catRow.get("SUB_CATEGORY_NAME").equals("erp.audit.categories.category_name.Admin_Audit_Log")) {
							archiveDataMap.put("CATEGORY_NAME",
									rb.getString("erp.audit.categories.category_name.Admin_Audit_Log_archive"));
						}
						// A TIME_PERIOD of -1 is sent as an empty string, so the period box shows
						// blank; 30 is sent as "30". The value goes through toString, so a null
						// column would throw and end the build.
						long timePeriod = (new Long(row.get("TIME_PERIOD").toString())).longValue();
						String timePeriodStr = (timePeriod == -1L) ? "" : String.valueOf(timePeriod);
						archiveDataMap.put("TIME_PERIOD", timePeriodStr);
						// IS_BACKUP drives both fields the screen reads: true gives IS_BACKUP
						// "checked" with an empty disable, and false gives an empty IS_BACKUP with
						// disable "disabled" for the period box.
						if (Boolean.valueOf(row.get("IS_BACKUP").toString()).booleanValue()) {
							archiveDataMap.put("IS_BACKUP", "checked");
							archiveDataMap.put("disable", "");
						} else {
							archiveDataMap.put("IS_BACKUP", "");
							archiveDataMap.put("disable", "disabled");
						}
						archiveDataList.put(archiveDataMap);
						catIds.add(catId);
					}
				}
				if (archiveDataList.length() > 0) {
					archiveDataConfig.put("tabName", tabList.get(i));
					archiveDataConfig.put("archiveDataList", archiveDataList);
					archiveDataConfigList.put(archiveDataConfig);
				}
			}
			JSONObject archiveDataConfig = new JSONObject();
			JSONArray archiveDataList = new JSONArray();
			// Report categories come from rows with REPORT_CATEGORY_ID set, under the same license
			// filter as the sub-category passes.
			Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "REPORT_CATEGORY_ID"), null, QueryConstants.NOT_EQUAL);
			if (LicenseUtil.isErpServerBasedLicense()) {
				c = c.and(new Criteria(Column.getColumn("AUDBackupDataConfig", "SUPPORTS_SERVER_BASED_LICENSE"), true,
						QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("AUDBackupDataConfig", c);
			DataObject reportCategoryDO = CommonUtil.getPersistence().get("ReportCategories", (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
			while (iterator.hasNext()) {
				JSONObject archiveDataMap = new JSONObject();
				Row row = iterator.next();
				Long catId = (Long) row.get("REPORT_CATEGORY_ID");
				Row catRow = reportCategoryDO.getRow("ReportCategories",
						new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), catId, QueryConstants.EQUAL));
				// When ESManager reports ES as enabled, the report category whose NAME is "E-Mail
				// Traffic Reports" is left out. Any other category is added unless its id was
				// already listed in an earlier tab.
				if (!(ESManager.getInstance().isESEnabled() && (catRow.get("NAME").toString())
						.equalsIgnoreCase("E-Mail Traffic Reports")) && !catIds.contains(catId)) {
					archiveDataMap.put("CATEGORY_ID", catId);
					archiveDataMap.put("CATEGORY_NAME", rb.getString(catRow.get("DISPLAY_NAME").toString()));
					long timePeriod = (new Long(row.get("TIME_PERIOD").toString())).longValue();
					String timePeriodStr = (timePeriod == -1L) ? "" : String.valueOf(timePeriod);
					archiveDataMap.put("TIME_PERIOD", timePeriodStr);
					if (Boolean.valueOf(row.get("IS_BACKUP").toString()).booleanValue()) {
						archiveDataMap.put("IS_BACKUP", "checked");
						archiveDataMap.put("disable", "");
					} else {
						archiveDataMap.put("IS_BACKUP", "");
						archiveDataMap.put("disable", "disabled");
					}
					archiveDataList.put(archiveDataMap);
					catIds.add(catId);
				}
			}
			// The reports tab goes under the third tab name, and like the others it is added only
			// when it has entries.
			if (archiveDataList.length() > 0) {
				archiveDataConfig.put("tabName", tabList.get(2));
				archiveDataConfig.put("archiveDataList", archiveDataList);
				archiveDataConfigList.put(archiveDataConfig);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archiveDataConfigList;
	}

	/**
	 * Returns SCHEDULE_ID of the first Schedule row whose name matches the archive schedule name
	 * under LIKE. Returns null when no row matches or on any error, so setArchiveScheduleTime may
	 * receive null.
	 */
	public static Object getArchiveScheduleId() {
		Object scheduleId = null;
		try {
			Criteria cri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "EventData Archive Schedule",
					QueryConstants.LIKE);
			DataObject dao = CommonUtil.getPersistence().get("Schedule", cri);
			if (dao != null && !dao.isEmpty()) {
				Row row = dao.getFirstRow("Schedule");
				scheduleId = row.get("SCHEDULE_ID");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return scheduleId;
	}

	/**
	 * Reads ARCHIVE_DIRECTORY. When it is unset, builds server.dir + /archive/ with a trailing
	 * separator and stores it, so later calls and archiveData see the same path.
	 */
	public static String getArchiveDirectory() {
		String paramName = "ARCHIVE_DIRECTORY";
		String archiveDirectory = CommonUtil.getSymParameter(paramName);
		if (archiveDirectory == null) {
			String dirName = System.getProperty("server.dir");
			archiveDirectory = dirName + File.separator + "archive" + File.separator;
			CommonUtil.updateSymParameter(paramName, archiveDirectory);
		}
		return archiveDirectory;
	}

	/**
	 * Returns ARCHIVE_RETENTION as stored text. When it is unset, "-1" is stored and returned;
	 * this class does not read the value for any decision.
	 */
	public static String getArchiveRetention() {
		String paramName = "ARCHIVE_RETENTION";
		String archiveRetention = CommonUtil.getSymParameter(paramName);
		if (archiveRetention == null) {
			archiveRetention = "-1";
			CommonUtil.updateSymParameter(paramName, archiveRetention);
		}
		return archiveRetention;
	}

	/**
	 * Stores the status as a decimal string. archiveData writes 10 when a run starts and a result
	 * code from 0 to 5 when it ends.
	 */
	public static void updateArchiveStatus(int status) {
		String paramName = "ARCHIVE_STATUS";
		CommonUtil.updateSymParameter(paramName, Integer.toString(status));
	}

	/**
	 * Returns -1 when the parameter is unset or not an integer, and stores -1 in both cases, so
	 * the next read parses cleanly. Example: a stored "abc" yields -1 and is overwritten with
	 * "-1".
	 */
	public static int getArchiveStatus() {
		String paramName = "ARCHIVE_STATUS";
		String paramValue = CommonUtil.getSymParameter(paramName);
		int archiveStatus;
		if (paramValue == null) {
			archiveStatus = -1;
			CommonUtil.updateSymParameter(paramName, String.valueOf(archiveStatus));
		} else {
			try {
				archiveStatus = Integer.parseInt(paramValue);
			} catch (NumberFormatException ex) {
				archiveStatus = -1;
				CommonUtil.updateSymParameter(paramName, String.valueOf(archiveStatus));
			}
		}
		return archiveStatus;
	}

	/**
	 * Returns the schedule's last finish time as text in the user's date and time formats, or " -
	 * " when no time is recorded, the time is 0, or any step throws.
	 */
	public static String getArchiveLastRunTime(Long scheduleId, Long loginId) {
		String scheduleLastRunTime = " - ";
		try {
			Timestamp lastRunTime = getArchiveTaskCollectedTime(scheduleId);
			String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
			if (lastRunTime != null && lastRunTime.getTime() != 0L) {
				TimeZone offtime_zone = TimeZone.getTimeZone(timeZone);
				int rawOffset = offtime_zone.getRawOffset();
				TimeZone local_zone = TimeZone.getDefault();
				int localOffset = local_zone.getRawOffset();
				// Shifts the instant by the user zone's raw offset minus the server zone's raw
				// offset. Example: server offset 0 and user offset +5:30 (19,800,000 ms) turn
				// 10:00 into 15:30. Raw offsets leave out daylight saving.
				lastRunTime = new Timestamp(lastRunTime.getTime() - localOffset + rawOffset);
				scheduleLastRunTime = CommonUtil.formatDate(lastRunTime,
						TimeUtil.getDateFormat(loginId) + " " + TimeUtil.getTimeFormat(loginId), timeZone).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scheduleLastRunTime;
	}

	/**
	 * Reads EXECUTION_FINISH_TIME from the first TASK_INPUT row of the schedule. Returns null when
	 * there is no row, when the column is empty, or on error.
	 */
	public static Timestamp getArchiveTaskCollectedTime(Long scheduleID) {
		Timestamp taskCollectedTime = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("TASK_INPUT", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			Persistence persistence = CommonUtil.getPersistence();
			SelectQuery query = new SelectQueryImpl(Table.getTable("TASK_INPUT"));
			query.addSelectColumn(Column.getColumn("TASK_INPUT", "*"));
			query.setCriteria(criteria);
			DataObject tempScheduleAuditDataObject = persistence.get(query);
			if (tempScheduleAuditDataObject.size("TASK_INPUT") > 0) {
				Row taskStatusRow = tempScheduleAuditDataObject.getFirstRow("TASK_INPUT");
				taskCollectedTime = (Timestamp) taskStatusRow.get("EXECUTION_FINISH_TIME");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return taskCollectedTime;
	}

	/**
	 * Returns the number of days as text, with "7" stored and returned when unset.
	 * checkifDailyThreshold parses it with Long.parseLong.
	 */
	public static String getDailyTableThreshold() {
		String paramName = "DAILYTABLE_THRESHOLD";
		String threshold = CommonUtil.getSymParameter(paramName);
		if (threshold == null) {
			threshold = "7";
			CommonUtil.updateSymParameter(paramName, threshold);
		}
		return threshold;
	}

	/**
	 * Stamps the schedule's Task_Input row with the current time as EXECUTION_FINISH_TIME, which
	 * getArchiveLastRunTime and getArchiveTaskCollectedTime then read. Any failure is printed and
	 * not passed on.
	 */
	public static void updateArchiveRunNowTime(Long scheduleID) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject taskInputDO = persistence.get("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
			Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
			Timestamp taskCollectedTime = TimeUtil.getCurrentTimeStamp(false, "yyyy-MM-dd HH:mm:ss");
			taskInputRow.set("EXECUTION_FINISH_TIME", taskCollectedTime);
			taskInputDO.updateRow(taskInputRow);
			persistence.update(taskInputDO);
			logger.log(Level.INFO, "ArchiveUtil::updateArchiveRunNowTime() - taskCollectedTime : " + taskCollectedTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the schedule through the ScheduleReports_pers personality and turns the Calendar row's
	 * TIME_OF_DAY into the user's local hours and minutes. Returns an empty table when there is no
	 * Calendar row or on error; otherwise it holds the text form "HH:mm" and both numbers.
	 */
	public static Hashtable<String, Object> getArchiveScheduleTime(Object scheduleId) {
		Hashtable<String, Object> stMap = new Hashtable<String, Object>();
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject data = persistence.getForPersonality("ScheduleReports_pers",
					new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL, false));
			Row calendarRow = data.getRow("Calendar");
			if (calendarRow != null) {
				Long scheduleTime = (Long) calendarRow.get("TIME_OF_DAY");
				String unitOfTime = (String) calendarRow.get("UNIT_OF_TIME");
				Long hours = Long.valueOf(0L);
				Long minutes = Long.valueOf(0L);
				TimeZone offtime_zone = TimeZone.getTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE"));
				int rawOffset = offtime_zone.getRawOffset();
				// The offset is turned from milliseconds into seconds to match TIME_OF_DAY.
				rawOffset /= 1000;
				if (unitOfTime.equalsIgnoreCase("seconds")) {
					scheduleTime = Long.valueOf(scheduleTime.longValue() + rawOffset);
					// Adding 86400 before the modulo keeps the result in 0..86399 when the offset
					// is negative. Example: stored 3600 (01:00) with offset -18000 gives -14400,
					// plus 86400 is 72000, which is 20:00.
					scheduleTime = Long.valueOf((scheduleTime.longValue() + 86400L) % 86400L);
					hours = Long.valueOf(scheduleTime.longValue() / 3600L);
					minutes = Long.valueOf(scheduleTime.longValue() % 3600L / 60L);
				} else if (unitOfTime.equalsIgnoreCase("Hours")) {
					// In hours the stored value is first scaled to seconds. Example: 2 hours with
					// offset +19800 gives 7200 + 19800 + 86400 = 113400, and 113400 % 86400 =
					// 27000, which is 07:30.
					scheduleTime = Long.valueOf(scheduleTime.longValue() * 60L * 60L);
					scheduleTime = Long.valueOf((scheduleTime.longValue() + rawOffset + 86400L) % 86400L);
					hours = Long.valueOf(scheduleTime.longValue() / 3600L);
					minutes = Long.valueOf(scheduleTime.longValue() % 3600L / 60L);
				} else {
					// Any unit other than seconds or hours is taken as minutes and scaled by 60.
					scheduleTime = Long.valueOf(scheduleTime.longValue() * 60L);
					scheduleTime = Long.valueOf((scheduleTime.longValue() + rawOffset + 86400L) % 86400L);
					hours = Long.valueOf(scheduleTime.longValue() / 3600L);
					minutes = Long.valueOf(scheduleTime.longValue() % 3600L / 60L);
				}
				// Each part is padded to two digits, so 7 hours and 5 minutes give "07:05".
				StringBuilder timeStr = new StringBuilder(
						(hours.toString().length() <= 1) ? ("0" + hours.toString()) : hours.toString());
				timeStr.append(":");
				timeStr.append((minutes.toString().length() <= 1) ? ("0" + minutes.toString()) : minutes.toString());
				stMap.put("SCHEDULE_INTERVAL_TEXT", timeStr.toString());
				stMap.put("SCHEDULE_INTERVAL_HOURS", hours);
				stMap.put("SCHEDULE_INTERVAL_MINUTES", minutes);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return stMap;
	}

	/**
	 * Rewrites the schedule's Calendar row as a daily run at a given local time, stored in seconds
	 * after removing the user's offset, then recomputes the next run time in Task_Input. hours and
	 * minutes must be integer strings. Only DataAccessException is caught here, so a parse failure
	 * or a missing row passes on to the caller.
	 */
	public static void setArchiveScheduleTime(Object scheduleId, Hashtable executionTimeInput) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject data = persistence.getForPersonality("ScheduleReports_pers",
					new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL, false));
			Row calendarRow = data.getRow("Calendar");
			calendarRow.set("SCHEDULE_ID", scheduleId);
			calendarRow.set("UNIT_OF_TIME", "seconds");
			calendarRow.set("DATE_OF_MONTH", Integer.valueOf(-1));
			calendarRow.set("MONTH_OF_YEAR", Integer.valueOf(-1));
			calendarRow.set("YEAR_OF_DECADE", Integer.valueOf(-1));
			calendarRow.set("REPEAT_FREQUENCY", "Daily");
			calendarRow.set("DAY_OF_WEEK", Integer.valueOf(-1));
			calendarRow.set("SKIP_FREQUENCY", Integer.valueOf(0));
			String scheduleHours = (String) executionTimeInput.get("hours");
			String scheduleMinutes = (String) executionTimeInput.get("minutes");
			// The local time in seconds since midnight, for example hours "9" and minutes "30"
			// give 34200.
			Long scheduleTime = Long.valueOf((new Integer(scheduleHours)).intValue() * 60 * 60
					+ (new Integer(scheduleMinutes)).intValue() * 60);
			TimeZone offtime_zone = TimeZone.getTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE"));
			int rawOffset = offtime_zone.getRawOffset();
			rawOffset /= 1000;
			// The user's offset is subtracted, the inverse of getArchiveScheduleTime. Example:
			// 34200 with offset +19800 stores 14400 (04:00), which that method reads back as
			// 09:30.
			calendarRow.set("TIME_OF_DAY", Long.valueOf((scheduleTime.longValue() - rawOffset) % 86400L));
			data.updateRow(calendarRow);
			persistence.update(data);
			DataObject taskInputDO = persistence.get("Task_Input",
					new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
			// calculateNextScheduleTime is given the DataObject just updated, so the next run time
			// reflects the new time of day; the Calendar update therefore has to come first.
			taskInputRow.set("SCHEDULE_TIME", new Timestamp(
					ScheduleUtil.calculateNextScheduleTime(data, Long.valueOf(-1L), true).longValue()));
			taskInputDO.updateRow(taskInputRow);
			persistence.update(taskInputDO);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the combined settings form: per-category backup flags and periods, the archive
	 * directory, retention, and the daily schedule time, then adjusts the cleanup expiry. Any
	 * exception is printed and rethrown; writes made before the failure are not undone here.
	 */
	public static void saveArchiveDataConfig(JSONObject json) throws Exception {
		try {
			String checkBoxValue = json.get("checkBoxValue").toString();
			String textBoxValue = json.get("textBoxValue").toString();
			// Both values are handled as text of the form {id:value,id:value}; once the braces are
			// stripped, "{12:true,15:false}" splits into "12:true" and "15:false".
			checkBoxValue = checkBoxValue.replace("{", "");
			checkBoxValue = checkBoxValue.replace("}", "");
			textBoxValue = textBoxValue.replace("{", "");
			textBoxValue = textBoxValue.replace("}", "");
			String[] checkBoxArray = checkBoxValue.split(",");
			String[] textBoxArray = textBoxValue.split(",");
			Hashtable checkBoxHash = new Hashtable();
			Hashtable textBoxHash = new Hashtable();
			// The two arrays are walked by the same index, so textBoxValue must have at least as
			// many entries as checkBoxValue. Each text entry is still keyed by its own id, so
			// order only matters for the count.
			for (int i = 0; i < checkBoxArray.length; i++) {
				String[] splitValue = checkBoxArray[i].split(":");
				checkBoxHash.put(splitValue[0], splitValue[1]);
				String[] splitText = textBoxArray[i].split(":");
				// An entry such as "15:" splits to just "15" because split drops trailing empty
				// strings, and it is stored as "0", which later becomes a period of -1.
				if (splitText.length == 1) {
					textBoxHash.put(splitText[0], "0");
				} else {
					textBoxHash.put(splitText[0], splitText[1]);
				}
			}
			// Only ids configured in AUDBackupDataConfig, and present in the checkbox input, are
			// updated; input for other ids is ignored.
			ArrayList categoryIdList = getCategoryIds();
			for (int i = 0; i < categoryIdList.size(); i++) {
				Long categoryId = (Long) categoryIdList.get(i);
				if (checkBoxHash.containsKey(categoryId.toString())) {
					Boolean isBackup = Boolean.valueOf((String) checkBoxHash.get(categoryId.toString()));
					Long timePeriod = Long.valueOf(-1L);
					String timePeriodStr = (String) textBoxHash.get(categoryId.toString());
					// A period is kept only when backup is on and text was given. Zero or negative
					// values become -1, an unchecked box always stores -1, and non-numeric text
					// throws NumberFormatException, which ends the save.
					if (timePeriodStr != null && !timePeriodStr.isEmpty() && isBackup.booleanValue()) {
						timePeriod = Long.valueOf(Long.parseLong(timePeriodStr));
				    timePeriod = Long.valueOf(timePeriod.longValue() <= 0L ? -1L : timePeriod.longValue());
					}
					// Matching either column lets one id update sub-category and report rows
					// alike, and every config row of that category receives the same values.
					Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), categoryId,
							QueryConstants.EQUAL);
					c = c.or(new Criteria(Column.getColumn("AUDBackupDataConfig", "REPORT_CATEGORY_ID"), categoryId,
							QueryConstants.EQUAL));
					UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupDataConfig");
					updateQuery.setUpdateColumn("TIME_PERIOD", timePeriod);
					updateQuery.setUpdateColumn("IS_BACKUP", isBackup);
					updateQuery.setCriteria(c);
					CommonUtil.getPersistence().update(updateQuery);
				}
			}
			String archiveLocation = json.optString("archiveDirectory", null);
			// The folder ends with the platform's separator. archiveData later adds File.separator
			// and "tableBackup" after it.
			if (!archiveLocation.endsWith(File.separator)) {
				archiveLocation = archiveLocation + File.separator;
			}
			CommonUtil.updateSymParameter("ARCHIVE_DIRECTORY", archiveLocation);
			// Retention is stored exactly as sent; a missing key passes null to
			// updateSymParameter.
			CommonUtil.updateSymParameter("ARCHIVE_RETENTION", json.optString("retention", null));
			String hours = json.optString("hours", null);
			String minutes = json.optString("minutes", null);
			Hashtable hash = new Hashtable();
			hash.put("hours", hours);
			hash.put("minutes", minutes);
			// The schedule time is saved against the id found by name, using the hours and minutes
			// from the same form.
			setArchiveScheduleTime(getArchiveScheduleId(), hash);
			// Runs after the IS_BACKUP rows above are written, because checkAndUpdateCleanupTable
			// reads IS_BACKUP through checkifArchiveEnabled.
			checkAndUpdateCleanupTable();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the distinct category ids in AUDBackupDataConfig, one per id. The criteria stays
	 * null without a server-based license, and the other calls in this class use a null criteria
	 * to read every row.
	 */
	public static ArrayList getCategoryIds() throws Exception {
		ArrayList retVal = new ArrayList();
		Criteria c = null;
		if (LicenseUtil.isErpServerBasedLicense()) {
			c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUPPORTS_SERVER_BASED_LICENSE"), true, QueryConstants.EQUAL);
		}
		DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig", c);
		Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			Long catId = (Long) row.get("SUB_CATEGORY_ID");
			// A row without a sub-category is identified by its report category id, so both kinds
			// of id share one list.
			if (catId == null) {
				catId = (Long) row.get("REPORT_CATEGORY_ID");
			}
			if (!retVal.contains(catId)) {
				retVal.add(catId);
			}
		}
		return retVal;
	}

	/**
	 * Same tab grouping and filters as getArchiveDataConfig() but with only CATEGORY_ID and
	 * CATEGORY_NAME. It has no ES exclusion and no admin log label swap, and the audit and monitor
	 * tabs are dropped when empty.
	 */
	public static JSONArray getCategoriesList() {
		JSONArray archiveCategoriesList = new JSONArray();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList<String> tabList = new ArrayList<String>();
			tabList.add(rb.getString("erp.common.tab_name_audit"));
			tabList.add(rb.getString("erp.common.tab_name_monitor"));
			tabList.add(rb.getString("erp.common.tab_name_reports"));
			ArrayList catIds = new ArrayList();
			for (int i = 0; i < tabList.size() - 1; i++) {
				JSONObject archiveTabCategories = new JSONObject();
				JSONArray archiveCatList = new JSONArray();
				Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), null, QueryConstants.NOT_EQUAL);
				if (LicenseUtil.isErpServerBasedLicense()) {
					c = c.and(new Criteria(Column.getColumn("AUDBackupDataConfig", "SUPPORTS_SERVER_BASED_LICENSE"),
							true, QueryConstants.EQUAL));
				}
				DataObject dataObject = CommonUtil.getPersistence().get("AUDBackupDataConfig", c);
				DataObject categoryDao = CommonUtil.getPersistence().get("ReportsSubCategory", (Criteria) null);
				DataObject audCat = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
				Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
				while (iterator.hasNext()) {
					JSONObject archiveCatMap = new JSONObject();
					Row row = iterator.next();
					Long catId = (Long) row.get("SUB_CATEGORY_ID");
					String supportedVersion = (String) audCat
							.getRow("AUDCategories",
									new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
							.get("SUPPORTED_VERSION");
					Boolean isaudit = ((Integer) audCat
							.getRow("AUDCategories",
									new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
							.get("CATEGORY_TYPE")).intValue() != 1
							&& tabList.get(i).equalsIgnoreCase(rb.getString("erp.common.tab_name_audit"));
					Boolean isMonitoring = ((Integer) audCat
							.getRow("AUDCategories",
									new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
							.get("CATEGORY_TYPE")).intValue() == 1
							&& tabList.get(i).equalsIgnoreCase(rb.getString("erp.common.tab_name_monitor"));
					if (isaudit || isMonitoring || !AuditCategoryHandler.checkCanShowCategory(supportedVersion)) {
						continue;
					}
					Row catRow = categoryDao.getRow("ReportsSubCategory",
							new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL));
					if (!catIds.contains(catId)) {
						archiveCatMap.put("CATEGORY_ID", catId);
						archiveCatMap.put("CATEGORY_NAME", rb.getString((String) catRow.get("SUB_CATEGORY_NAME")));
						archiveCatList.put(archiveCatMap);
						catIds.add(catId);
					}
				}
				if (archiveCatList.length() > 0) {
					archiveTabCategories.put("tabName", tabList.get(i));
					archiveTabCategories.put("archiveCatList", archiveCatList);
					archiveCategoriesList.put(archiveTabCategories);
				}
			}
			JSONObject archiveTabCategories = new JSONObject();
			JSONArray archiveCatList = new JSONArray();
			Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "REPORT_CATEGORY_ID"), null, QueryConstants.NOT_EQUAL);
			if (LicenseUtil.isErpServerBasedLicense()) {
				c = c.and(new Criteria(Column.getColumn("AUDBackupDataConfig", "SUPPORTS_SERVER_BASED_LICENSE"), true,
						QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("AUDBackupDataConfig", c);
			DataObject reportCategoryDO = CommonUtil.getPersistence().get("ReportCategories", (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
			while (iterator.hasNext()) {
				JSONObject archiveCatMap = new JSONObject();
				Row row = iterator.next();
				Long catId = (Long) row.get("REPORT_CATEGORY_ID");
				Row catRow = reportCategoryDO.getRow("ReportCategories",
						new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), catId, QueryConstants.EQUAL));
				if (!catIds.contains(catId)) {
					archiveCatMap.put("CATEGORY_ID", catId);
					archiveCatMap.put("CATEGORY_NAME", rb.getString(catRow.get("DISPLAY_NAME").toString()));
					archiveCatList.put(archiveCatMap);
					catIds.add(catId);
				}
			}
			// Unlike the first two tabs, the reports tab is always appended, even with an empty
			// archiveCatList.
			archiveTabCategories.put("tabName", tabList.get(2));
			archiveTabCategories.put("archiveCatList", archiveCatList);
			archiveCategoriesList.put(archiveTabCategories);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archiveCategoriesList;
	}

	/**
	 * Runs one archive pass and returns its result code, which is also stored as ARCHIVE_STATUS: 0
	 * when nothing qualified, 1 when at least one table set was zipped, 2 when a table lookup or
	 * the run failed, 3 when the tableBackup folder cannot be created, 4 when the directory is not
	 * writable, and 5 when an exception carries the no-space message key.
	 */
	public static int archiveData() {
		Connection con = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		// Status 10 is stored before any check, so getArchiveStatus reports a run in progress
		// until one of the final updates replaces it.
		updateArchiveStatus(10);
		int archiveResult = 0;
		try {
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();
			String archiveLocation = getArchiveDirectory();
			// getArchiveDirectory supplies the default when ARCHIVE_DIRECTORY is unset. checkValidLocation
			// runs mkdirs on <dir>/tableBackup/, which also creates the base directory, so the
			// writability test below sees an existing path.
			if (archiveLocation != null) {
				if (!checkValidLocation(archiveLocation)) {
					archiveResult = 3;
					updateArchiveStatus(archiveResult);
					return archiveResult;
				}
				// The empty varargs array makes the path the location string alone.
				Path path = Paths.get(archiveLocation, new String[0]);
				if (!Files.isWritable(path)) {
					archiveResult = 4;
					updateArchiveStatus(archiveResult);
					return archiveResult;
				}
			}
			// First phase: daily traffic tables recorded through RestoreUtil get their existing
			// zip rebuilt, so new rows are added to the archive already made for them.
			if (RestoreUtil.checkArchivedTrafLogTables()) {
				ArrayList tables = getDailyTables();
				for (int i = 0; i < tables.size(); i++) {
					// Each record gives the archive table name, its TABLE_STATUS and the
					// ARCHIVE_FILE_ID of the zip it belongs to.
					ArrayList tableMapList = RestoreUtil.getArchivedTableMap(tables.get(i).toString());
					for (int j = 0; j < tableMapList.size(); j++) {
						HashMap tableMap = (HashMap) tableMapList.get(j);
						String archiveTableName = tableMap.get("ARCHIVE_TABLENAME").toString();
						String status = tableMap.get("TABLE_STATUS").toString();
						Long archiveFileId = (Long) tableMap.get("ARCHIVE_FILE_ID");
						ArrayList fileList = RestoreUtil.getFileNameList(archiveFileId);
						ArrayList<String> fileNameList = new ArrayList<String>();
						logger.log(Level.FINE,
								"archiveData() fileNameList :" + Arrays.toString(fileNameList.toArray()));
						// The file names recorded for the zip get ".csv" appended, so the rebuilt
						// zip again lists every CSV it held before.
						for (int f = 0; f < fileList.size(); f++) {
							fileNameList.add(fileList.get(f).toString() + ".csv");
						}
						HashMap archiveFileDetails = RestoreUtil.getArchiveFileDetails(archiveFileId);
						String zipFolderName = archiveFileDetails.get("FILE_NAME").toString();
						String zipFileDirectory = archiveFileDetails.get("FILE_DIRECTORY").toString();
						// When the zip is no longer on disk, the record goes to
						// updateArchivedTrafLogTables and this table is skipped without a backup.
						if (!RestoreUtil.isFilePresent(zipFileDirectory, zipFolderName)) {
							RestoreUtil.updateArchivedTrafLogTables(archiveTableName);
							continue;
						}
						// When the archive table's primary column is not last, the source table's
						// primary key column is read from JDBC metadata, using the lower-cased
						// name, and copyAndDropColumn is run on the archive table. With no primary
						// key, an empty name is passed.
						if (!MetaTableHandler.getIsPrimaryColAtEnd(archiveTableName)) {
							String primaryKeyColumn = "";
							DatabaseMetaData meta = con.getMetaData();
							resultSet = meta.getPrimaryKeys(null, null, tables.get(i).toString().toLowerCase());
							if (resultSet.next()) {
								primaryKeyColumn = resultSet.getString("COLUMN_NAME");
							}
							resultSet.close();
							QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
							queryGenerator.copyAndDropColumn(archiveTableName, primaryKeyColumn);
						}
						// The zip base name is the file name up to its first dot, so
						// "traffic_123.zip" gives "traffic_123", and createZipFile is handed that
						// name.
						String zipFileName = zipFolderName.substring(0, zipFolderName.indexOf("."));
						// New: the table is backed up under its own name and added to the list,
						// the old zip is extracted and deleted, a new zip is built with every CSV,
						// and the details are recorded. The table is dropped and marked in
						// ERP_MetaTable only when getFileLoadStatus returns false.
						if (status.equalsIgnoreCase("New")) {
							Backup.backupTable(archiveTableName, null);
							fileNameList.add(archiveTableName + ".csv");
							RestoreUtil.unZipFile(zipFileDirectory + File.separator + zipFolderName, zipFileDirectory);
							File file = new File(zipFileDirectory + zipFolderName);
							file.delete();
							Backup.createZipFile(zipFileDirectory, zipFileName, fileNameList);
							Backup.updateBackupedTableDetails(archiveFileId, archiveTableName, null);
							if (!RestoreUtil.getFileLoadStatus(archiveFileId)) {
								logger.log(Level.INFO, "archiveData() Starts Drop table :" + archiveTableName);
								DBUtil.dropTable(archiveTableName);
								RestoreUtil.changeERPMetaTable(archiveTableName, true);
							}
						} else if (status.equalsIgnoreCase("ArchivedNew")) {
							// ArchivedNew: the CSV is named with _new plus the current
							// milliseconds so it does not overwrite the CSV of this table already
							// inside the zip. This table is always dropped afterwards.
							String csvName = archiveTableName + "_new" + System.currentTimeMillis();
							Backup.backupTable(archiveTableName, csvName);
							fileNameList.add(csvName + ".csv");
							RestoreUtil.unZipFile(zipFileDirectory + File.separator + zipFolderName, zipFileDirectory);
							File file = new File(zipFileDirectory + zipFolderName);
							file.delete();
							Backup.createZipFile(zipFileDirectory, zipFileName, fileNameList);
							Backup.updateBackupedTableDetails(archiveFileId, archiveTableName, csvName);
							logger.log(Level.INFO, "archiveData() Starts Drop table :" + archiveTableName);
							DBUtil.dropTable(archiveTableName);
							RestoreUtil.changeERPMetaTable(archiveTableName, true);
						} else if (status.equalsIgnoreCase("RestoredNew")) {
							// RestoredNew: after extraction, the table's old CSV is deleted and
							// written again from the table, then the zip is rebuilt from the
							// recorded names. The table is not dropped.
							RestoreUtil.unZipFile(zipFileDirectory + File.separator + zipFolderName, zipFileDirectory);
							File file = new File(zipFileDirectory + archiveTableName + ".csv");
							file.delete();
							Backup.backupTable(archiveTableName, null);
							file = new File(zipFileDirectory + zipFolderName);
							file.delete();
							Backup.createZipFile(zipFileDirectory, zipFileName, fileNameList);
						}
						// Every record that reaches this point, whatever its status, is passed to
						// updateArchivedTrafLogTables.
						RestoreUtil.updateArchivedTrafLogTables(archiveTableName);
					}
				}
			}
			// Second phase: non-daily sub-category tables come from getArchiveTables, which
			// collects failures, and non-daily report tables come from getReportsArchiveTables.
			// Both give maps from config table name to the archive tables to back up.
			ArrayList backUpTablesAndTimePeriod = getBackUpTableAndTimePeriod("SUB_CATEGORY_ID", Boolean.valueOf(false));
			ArrayList failedTables = new ArrayList();
			HashMap archiveTableMap = getArchiveTables(backUpTablesAndTimePeriod, failedTables);
			ArrayList backUpReportsTablesAndTimePeriod = getBackUpTableAndTimePeriod("REPORT_CATEGORY_ID",
					Boolean.valueOf(false));
			HashMap reportsArchiveTableMap = getReportsArchiveTables(backUpReportsTablesAndTimePeriod, Boolean.valueOf(false));
			archiveTableMap.putAll(reportsArchiveTableMap);
			// Daily report tables join only once the threshold days have passed since the newest
			// daily backup. putAll lets a later map replace a list under the same key.
			if (checkifDailyThreshold()) {
				ArrayList backUpDailyTablesAndTimePeriod = getBackUpTableAndTimePeriod("REPORT_CATEGORY_ID",
						Boolean.valueOf(true));
				HashMap dailyArchiveTableMap = getReportsArchiveTables(backUpDailyTablesAndTimePeriod, Boolean.valueOf(true));
				archiveTableMap.putAll(dailyArchiveTableMap);
			}
			Set keySet = archiveTableMap.keySet();
			Iterator keyItr = keySet.iterator();
			while (keyItr.hasNext()) {
				// Set on each key, so any zipped table set makes the result 1 unless failures
				// later turn it into 2.
				archiveResult = 1;
				String keyName = (String) keyItr.next();
				ArrayList archiveTableNameList = (ArrayList) archiveTableMap.get(keyName);
				ArrayList fileNameList = new ArrayList();
				for (int i = 0; i < archiveTableNameList.size(); i++) {
					String archiveTableName = (String) archiveTableNameList.get(i);
					// The primary-key column realignment applies only to report tables, meaning a
					// nonzero REPORT_CATEGORY_ID, other than Failed_OWA_Data. The key name is used
					// to read the primary key from metadata.
					if (checkIfReportTable(keyName) != 0L && !keyName.equalsIgnoreCase("Failed_OWA_Data")
							&& !MetaTableHandler.getIsPrimaryColAtEnd(archiveTableName)) {
						String primaryKeyColumn = "";
						DatabaseMetaData meta = con.getMetaData();
						resultSet = meta.getPrimaryKeys(null, null, keyName.toLowerCase());
						if (resultSet.next()) {
							primaryKeyColumn = resultSet.getString("COLUMN_NAME");
						}
						resultSet.close();
						QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
						queryGenerator.copyAndDropColumn(archiveTableName, primaryKeyColumn);
					}
					// Each table is written to its own CSV, and the names are collected so they
					// can all be zipped together.
					Backup.backupTable(archiveTableName, null);
					fileNameList.add(archiveTableName + ".csv");
					logger.log(Level.INFO, "BACKUP TABLE : " + archiveTableName);
				}
				// Zips go under <archive dir>/tableBackup/, the folder checkValidLocation created
				// at the start of the run.
				String baseDataBacUpDir = getArchiveDirectory();
				baseDataBacUpDir = baseDataBacUpDir + File.separator + "tableBackup" + File.separator;
				// Adding the current milliseconds gives each zip for the same key a distinct name
				// across runs.
				String zipfolderName = keyName + "_" + System.currentTimeMillis();
				Backup.createZipFile(baseDataBacUpDir, zipfolderName, fileNameList);
				// Records the key, folder, zip name and archived tables, which the first phase and
				// the restore side later read through RestoreUtil.
				Backup.backupArchiveTableDetails(keyName, baseDataBacUpDir, zipfolderName, archiveTableNameList);
			}
			// A lookup failure in getArchiveTables turns the result into 2 even when other tables
			// were zipped.
			if (!failedTables.isEmpty()) {
				archiveResult = 2;
			}
		} catch (Exception e) {
			// The no-space case is matched by exact message text, ignoring case, and gives 5. Any
			// other exception gives 2. The status is stored after the finally block closes the
			// connection.
			if ("erp_admin_archive_settings_run_now_no_space".equalsIgnoreCase(e.getMessage())) {
				archiveResult = 5;
			} else {
				archiveResult = 2;
				e.printStackTrace();
			}
		} finally {
			DBUtil.safeClose(resultSet, stmt, con);
		}
		updateArchiveStatus(archiveResult);
		return archiveResult;
	}

	/**
	 * Returns one {TABLE_NAME, TIME_PERIOD} map per config row with IS_BACKUP true, the given id
	 * column set, and IS_DAILY_TABLE equal to the flag. Returns an empty or partial list on error.
	 */
	private static ArrayList getBackUpTableAndTimePeriod(String columnName, Boolean isDailyTable) {
		ArrayList tableNameList = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupDataConfig"));
			Criteria crit = new Criteria(Column.getColumn("AUDBackupDataConfig", "IS_BACKUP"), Boolean.valueOf(true),
					QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("AUDBackupDataConfig", columnName), null, QueryConstants.NOT_EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("AUDBackupDataConfig", "IS_DAILY_TABLE"), isDailyTable, QueryConstants.EQUAL));
			selectQuery.setCriteria(crit);
			String[] columnList = { "TABLE_NAME", "TIME_PERIOD" };
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupDataConfig", columnList));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
			while (iterator.hasNext()) {
				HashMap tableNameAndTimePeriodMap = new HashMap();
				Row row = iterator.next();
				tableNameAndTimePeriodMap.put("TABLE_NAME", row.get("TABLE_NAME"));
				tableNameAndTimePeriodMap.put("TIME_PERIOD", row.get("TIME_PERIOD"));
				tableNameList.add(tableNameAndTimePeriodMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableNameList;
	}

	/**
	 * Sub-category counterpart: finds archived copies in ArchiveTableDetails joined to
	 * ArchiveTableDataDetails, with END_TIME compared against now minus TIME_PERIOD days. Only
	 * names with at least one match become keys. A name whose lookup fails is added to
	 * failedTables and the loop goes on with the next one.
	 */
	private static HashMap getArchiveTables(ArrayList backUpTablesAndTimePeriod, ArrayList failedTables) {
		// Keys are config table names, and values list the ARCHIVED_TABLENAME of each matching
		// row.
		HashMap archiveTableMap = new HashMap();
		for (int i = 0; i < backUpTablesAndTimePeriod.size(); i++) {
			HashMap tableAndPeriodMap = (HashMap) backUpTablesAndTimePeriod.get(i);
			String tableName = (String) tableAndPeriodMap.get("TABLE_NAME");
			try {
				long timePeriod = Long.valueOf(tableAndPeriodMap.get("TIME_PERIOD").toString()).longValue();
				// Days become milliseconds: a TIME_PERIOD of 30 gives 2,592,000,000 ms, so the
				// cutoff is now minus 30 days. A null period throws here and the name is added to
				// failedTables.
				Long timePeriodValue = Long.valueOf(timePeriod * 86400000L);
				Long from = Long.valueOf(System.currentTimeMillis() - timePeriodValue.longValue());
				Table baseTable = Table.getTable("ArchiveTableDetails");
				Table joinTable = Table.getTable("ArchiveTableDataDetails");
				SelectQuery selectQuery = new SelectQueryImpl(baseTable);
				Join join = new Join(baseTable, joinTable, new String[] { "ARCHIVE_TABLE_ID" },
						new String[] { "ARCHIVE_TABLE_ID" }, Join.INNER_JOIN);
				selectQuery.addJoin(join);
				// STARTS_WITH matches every archived copy whose actual name begins with the config
				// table name, not only an exact match.
				Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails", "ACTUAL_TABLENAME"), tableName,
						QueryConstants.STARTS_WITH);
				crit = crit.and(new Criteria(Column.getColumn("ArchiveTableDataDetails", "END_TIME"), from, QueryConstants.LESS_THAN));
				// END_TIME must be above 0, so rows whose end time was never set are not picked.
				crit = crit.and(new Criteria(Column.getColumn("ArchiveTableDataDetails", "END_TIME"), Integer.valueOf(0),
						QueryConstants.GREATER_THAN));
				selectQuery.setCriteria(crit);
				selectQuery.addSelectColumn(Column.getColumn("ArchiveTableDetails", "ARCHIVE_TABLE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("ArchiveTableDetails", "ARCHIVED_TABLENAME"));
				String[] joinTableColList = { "TABLE_DATA_ID", "START_TIME", "END_TIME" };
				selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ArchiveTableDataDetails", joinTableColList));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				ArrayList archiveTableList = new ArrayList();
				Iterator<Row> iterator = dataObject.getRows("ArchiveTableDetails");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					archiveTableList.add(row.get("ARCHIVED_TABLENAME"));
				}
				if (archiveTableList.size() > 0) {
					archiveTableMap.put(tableName, archiveTableList);
				}
			} catch (Exception e) {
				e.printStackTrace();
				failedTables.add(tableName);
			}
		}
		return archiveTableMap;
	}

	/**
	 * Report counterpart: for each config table, picks ERP_MetaTable lookup tables whose END_TIME
	 * is older than the period and which exist in the database. The whole loop shares one try, so
	 * an error on one table ends the search and returns only the tables found before it.
	 */
	private static HashMap getReportsArchiveTables(ArrayList backUpTablesAndTimePeriod, Boolean isDailyTable) {
		HashMap archiveTableMap = new HashMap();
		long multiplyF = 86400000L;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Long currentTime = Long.valueOf(System.currentTimeMillis());
			for (int i = 0; i < backUpTablesAndTimePeriod.size(); i++) {
				HashMap tableAndPeriodMap = (HashMap) backUpTablesAndTimePeriod.get(i);
				String tableName = (String) tableAndPeriodMap.get("TABLE_NAME");
				long timePeriod = Long.valueOf(tableAndPeriodMap.get("TIME_PERIOD").toString()).longValue();
				Long timePeriodValue = Long.valueOf(timePeriod * multiplyF);
				// currentTime is taken once before the loop, so every table in this call is
				// measured against the same cutoff.
				Long from = Long.valueOf(currentTime.longValue() - timePeriodValue.longValue());
				Table baseTable = Table.getTable("ERP_MetaTable");
				SelectQuery selectQuery = new SelectQueryImpl(baseTable);
				// Only tables derived from the config name qualify: the name starts with it, is
				// not exactly it, does not contain "daily", and is not marked DELETED.
				Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.STARTS_WITH);
				crit = crit.and(new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.NOT_EQUAL));
				crit = crit.and(new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), "daily", QueryConstants.NOT_CONTAINS));
				crit = crit.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
				selectQuery.setCriteria(crit);
				String[] columnList = { "TABLE_NAME", "START_TIME", "END_TIME", "LOOKUP_TABLE_NAME", "DELETED" };
				selectQuery.addSelectColumns(DBUtil.getSelectColumnList("ERP_MetaTable", columnList));
				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				ArrayList archiveTableList = new ArrayList();
				Iterator<Row> iterator = dataObject.getRows("ERP_MetaTable");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					String endTime = row.get("END_TIME").toString();
					// Already archived tables are only taken again when they are recreated daily tables
					if (!checkIfTableArchived((String) row.get("LOOKUP_TABLE_NAME"))
							|| (isDailyTable.booleanValue()
									&& checkifTableRecreated((String) row.get("LOOKUP_TABLE_NAME")))) {
						logger.log(Level.FINE, "ArchiveUtil::getReportsArchiveTables() - table not already archived : "
								+ row.get("LOOKUP_TABLE_NAME").toString());
						// END_TIME is parsed as yyyy-MM-dd HH:mm:ss in the server's default zone.
						// Example: with a period of 7, a table ending 10 days ago is taken and one
						// ending 3 days ago is not. The table must also be found in
						// information_schema.
						if (sdf.parse(endTime).getTime() < from.longValue() && sdf.parse(endTime).getTime() > 0L
								&& checkIfTableExists(row.get("LOOKUP_TABLE_NAME").toString()) != null) {
							archiveTableList.add(row.get("LOOKUP_TABLE_NAME"));
						}
					}
				}
				if (archiveTableList.size() > 0) {
					archiveTableMap.put(tableName, archiveTableList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archiveTableMap;
	}

	/**
	 * True when AUDBackupedTableDetails has a row with this ARCHIVED_TABLENAME; false when there
	 * is none or the query fails.
	 */
	public static boolean checkIfTableArchived(String archivedTableName) {
		logger.log(Level.INFO, "ArchiveUtil::checkIfTableArchived() - archivedTableName : " + archivedTableName);
		boolean retVal = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDBackupedTableDetails", "ARCHIVED_TABLENAME"),
					archivedTableName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupedTableDetails", criteria);
			if (!dataObj.isEmpty()) {
				retVal = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::checkIfTableArchived() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * True when ArchivedTrafLogTables records this name as ARCHIVE_TABLENAME; false when not or on
	 * error.
	 */
	public static boolean checkifTableRecreated(String archivedTableName) {
		logger.log(Level.INFO, "ArchiveUtil::checkifTableRecreated() - starts");
		boolean retVal = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ArchivedTrafLogTables", "ARCHIVE_TABLENAME"),
					archivedTableName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ArchivedTrafLogTables", criteria);
			if (!dataObj.isEmpty()) {
				retVal = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::checkifTableRecreated() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * Returns IS_DAILY_TABLE of the first config row with this TABLE_NAME, or false when there is
	 * no row or on error.
	 */
	public static boolean checkifDailyTable(String tableName) {
		logger.log(Level.INFO, "ArchiveUtil::checkifDailyTable() - starts");
		boolean retVal = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupDataConfig", criteria);
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("AUDBackupDataConfig");
				retVal = ((Boolean) r.get("IS_DAILY_TABLE")).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::checkifDailyTable() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * Matches CATEGORY_DISPLAY_NAME, which checkAndUpdateCleanupTable passes as a resource key,
	 * and returns REPORT_CATEGORY_ID of the first row. Returns 0 when no row matches, and null
	 * when that row has no report id.
	 */
	public static Long getCategoryIFromName(String catName) {
		logger.log(Level.INFO, "ArchiveUtil::getCategoryIFromName() - starts");
		Long retVal = 0L;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDBackupDataConfig", "CATEGORY_DISPLAY_NAME"), catName,
					QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupDataConfig", criteria);
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("AUDBackupDataConfig");
				retVal = (Long) r.get("REPORT_CATEGORY_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::getCategoryIFromName() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * Returns IS_BACKUP of the first config row with this display name, or false when there is
	 * none or on error.
	 */
	public static boolean checkifArchiveEnabled(String catName) {
		logger.log(Level.INFO, "ArchiveUtil::checkifArchiveEnabled() - starts");
		boolean retVal = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDBackupDataConfig", "CATEGORY_DISPLAY_NAME"), catName,
					QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupDataConfig", criteria);
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("AUDBackupDataConfig");
				retVal = ((Boolean) r.get("IS_BACKUP")).booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::checkifArchiveEnabled() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * True when at least the threshold number of days has passed since the newest END_TIME among
	 * backups of daily tables. With no such backup the last time counts as 0, so the result is
	 * true. Any error, including a non-numeric threshold, gives false.
	 */
	public static boolean checkifDailyThreshold() {
		logger.log(Level.INFO, "ArchiveUtil::checkifDailyThreshold() - starts");
		Connection connection = null;
		DataSet dataSet = null;
		Long trafficLastRunTime = Long.valueOf(0L);
		long multiplyF = 86400000L;
		boolean retVal = false;
		try {
			// Example: a threshold of "7" gives 604,800,000 ms.
			Long threshold = Long.valueOf(Long.parseLong(getDailyTableThreshold()));
			Long trafficThreshold = Long.valueOf(threshold.longValue() * multiplyF);
			ArrayList tables = getDailyTables();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDBackupedFileDetails"));
			Column maxColumn = Column.getColumn("AUDBackupedFileDetails", "END_TIME");
			sq.addSelectColumn(maxColumn.maximum());
			Criteria crit = new Criteria(Column.getColumn("AUDBackupedFileDetails", "TABLE_NAME"), tables.toArray(), QueryConstants.IN);
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			// The MAX query yields a single row; the loop keeps whatever value that row holds.
			while (dataSet.next()) {
				trafficLastRunTime = (Long) dataSet.getValue(1);
			}
			// MAX over no rows gives null, which is treated as 0 so the comparison below passes.
			if (trafficLastRunTime == null) {
				trafficLastRunTime = Long.valueOf(0L);
			}
			Long toRunTime = Long.valueOf(trafficLastRunTime.longValue() + trafficThreshold.longValue());
			Long currentTime = Long.valueOf(System.currentTimeMillis());
			// Example: a threshold of 7 with the newest END_TIME 8 days ago gives true; 3 days ago
			// gives false.
			if (toRunTime.longValue() <= currentTime.longValue()) {
				retVal = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(dataSet, connection);
		}
		logger.log(Level.INFO, "ArchiveUtil::checkifDailyThreshold() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * Returns TABLE_NAME of every config row marked IS_DAILY_TABLE, as strings. Returns an empty
	 * list on error.
	 */
	public static ArrayList getDailyTables() {
		logger.log(Level.INFO, "ArchiveUtil::getDailyTables() - starts");
		ArrayList retVal = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDBackupDataConfig", "IS_DAILY_TABLE"),
					Boolean.valueOf(true), QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupDataConfig", criteria);
			Iterator<Row> iterator = dataObj.getRows("AUDBackupDataConfig");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				retVal.add(row.get("TABLE_NAME").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::getDailyTables() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * Returns the table name as stored in information_schema.tables, or null when it is absent or
	 * the query fails. The name is bound as a parameter and lower-cased first.
	 */
	public static String checkIfTableExists(String tableName) {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stm = null;
		try {
			EmpUtil.log(Level.INFO, "ArchiveUtil::checkIfTableExists() - Check DB Table Details : " + tableName);
			conn = RelationalAPI.getInstance().getConnection();
			String query = "select table_name from information_schema.tables where table_name=?";
			stm = conn.prepareStatement(query);
			// Only the name is compared, not the schema, so a table of the same name in any schema
			// counts as present.
			stm.setString(1, tableName.toLowerCase());
			rs = stm.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DBUtil.safeClose(rs, stm, conn);
		}
	}

	/**
	 * For the email traffic and OWA/ActiveSync report categories, sets EXPIRY_PERIOD to -1 on
	 * their CleanupTables rows whenever archiving is enabled for that category. When archiving is
	 * off, those rows are left as they are.
	 */
	public static void checkAndUpdateCleanupTable() {
		logger.log(Level.INFO, "ArchiveUtil::checkAndUpdateCleanupTable() - starts");
		try {
			ArrayList catList = new ArrayList();
			catList.add("erp.report.common.report_category_name_email_traffic");
			catList.add("erp.report.common.report_category_name_owa_activesync");
			for (int i = 0; i < catList.size(); i++) {
				// The same resource key is used both to check IS_BACKUP and to find the category
				// id whose table names RestoreUtil supplies.
				if (checkifArchiveEnabled(catList.get(i).toString())) {
					Long categoryId = getCategoryIFromName(catList.get(i).toString());
					Criteria c = new Criteria(Column.getColumn("CleanupTables", "TABLE_NAME"),
							RestoreUtil.getTableNames(categoryId), QueryConstants.IN);
					UpdateQuery updateQuery = new UpdateQueryImpl("CleanupTables");
					updateQuery.setUpdateColumn("EXPIRY_PERIOD", Long.valueOf(-1L));
					updateQuery.setCriteria(c);
					CommonUtil.getPersistence().update(updateQuery);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::checkAndUpdateCleanupTable() - ends");
	}

	/**
	 * Returns REPORT_CATEGORY_ID of the config row with this TABLE_NAME, or 0 when there is no
	 * row, the id is null, or on error. archiveData treats a nonzero value as a report table.
	 */
	public static long checkIfReportTable(String tableName) {
		logger.log(Level.INFO, "ArchiveUtil::checkIfReportTable() - tableName : " + tableName);
		long retVal = 0L;
		try {
			Criteria criteria = new Criteria(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupDataConfig", criteria);
			if (!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("AUDBackupDataConfig");
				if (r.get("REPORT_CATEGORY_ID") != null) {
					retVal = ((Long) r.get("REPORT_CATEGORY_ID")).longValue();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::checkIfReportTable() - retVal : " + retVal);
		return retVal;
	}

	/**
	 * Returns the TIME_PERIOD configured for the category, searched under either id column,
	 * skipping rows whose period is -1. Returns -1 when nothing matches or on error.
	 */
	public static Long checkIfArchiveConfigured(Long categoryId) {
		logger.log(Level.INFO, "ArchiveUtil::checkIfArchiveConfigured() - starts");
		Long retVal = Long.valueOf(-1L);
		try {
			Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("AUDBackupDataConfig", "REPORT_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("AUDBackupDataConfig", "TIME_PERIOD"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
			DataObject dataObj = CommonUtil.getPersistence().get("AUDBackupDataConfig", c);
			if (!dataObj.isEmpty() && dataObj.size("AUDBackupDataConfig") > 0) {
				// Rows are filtered again in memory with the same criteria, and when several
				// match, the last one read sets the result.
				Iterator iterator = dataObj.getRows("AUDBackupDataConfig", c);
				while (iterator.hasNext()) {
					Row r = (Row) iterator.next();
					retVal = Long.valueOf((new Long(r.get("TIME_PERIOD").toString())).longValue());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO,
				"ArchiveUtil::checkIfArchiveConfigured() for categoryId - " + categoryId + " is retVal : " + retVal);
		return retVal;
	}

	/**
	 * Writes the period and backup flag to every config row whose sub-category or report category
	 * id equals categoryId. The period is stored as given, without the <= 0 to -1 rule of the save
	 * methods.
	 */
	public static void updateTimePeriod(Long categoryId, Long timePeriod, boolean isBackup) {
		logger.log(Level.INFO, "ArchiveUtil::updateTimePeriod() - starts");
		try {
			Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
			c = c.or(new Criteria(Column.getColumn("AUDBackupDataConfig", "REPORT_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
			UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupDataConfig");
			updateQuery.setUpdateColumn("TIME_PERIOD", timePeriod);
			updateQuery.setUpdateColumn("IS_BACKUP", Boolean.valueOf(isBackup));
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "ArchiveUtil::updateTimePeriod() - ends ");
	}

	/**
	 * Ensures <location>/tableBackup/ exists, creating it and any missing parents. Returns false
	 * only when mkdirs fails or an exception occurs; a path that already exists passes unchecked.
	 */
	public static boolean checkValidLocation(String archiveLocation) {
		logger.log(Level.INFO,
				Thread.currentThread() + "ArchiveUtil::checkValidLocation() Starts...");
		boolean isValid = true;
		try {
			// The location already ends with a separator when saved through saveArchiveDataConfig
			// or the default, and the doubled separator in between still resolves to the same
			// folder.
			archiveLocation = archiveLocation + File.separator + "tableBackup" + File.separator;
			logger.log(Level.INFO, "ArchiveUtil::checkValidLocation() - Archive Directory : " + archiveLocation);
			File baseDir = new File(archiveLocation);
			if (!baseDir.exists()) {
				logger.log(Level.INFO, "ArchiveUtil::checkValidLocation() - Creating Archive Directory");
				if (!baseDir.mkdirs()) {
					isValid = false;
				}
			}
		} catch (Exception e) {
			isValid = false;
			e.printStackTrace();
		}
		logger.log(Level.INFO,
				Thread.currentThread() + "ArchiveUtil::checkValidLocation() - isValid : " + isValid);
		return isValid;
	}

	/**
	 * Tab-scoped list of per-table settings for "audit" or "monitoring", as maps with TABLE_NAME,
	 * CATEGORY_ID, localized CATEGORY_NAME and the raw TIME_PERIOD and IS_BACKUP. It reads every
	 * config row with no license filter and no de-duplication, so a category appears once per
	 * configured table.
	 */
	public static ArrayList getArchiveDataConfig(String selectedTab) {
		ArrayList archiveDataList = new ArrayList();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			DataObject dataObject = CommonUtil.getPersistence().get("AUDBackupDataConfig", (Criteria) null);
			DataObject categoryDao = CommonUtil.getPersistence().get("ReportsSubCategory", (Criteria) null);
			DataObject audCat = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
			Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
			while (iterator.hasNext()) {
				HashMap archiveDataMap = new HashMap();
				Row row = iterator.next();
				Long catId = (Long) row.get("SUB_CATEGORY_ID");
				String supportedVersion = (String) audCat
						.getRow("AUDCategories",
								new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
						.get("SUPPORTED_VERSION");
				// Same tab rule as the JSON version: the audit tab skips types other than 1 and
				// the monitoring tab skips type 1. Any other tab text skips none of them.
				Boolean isaudit = ((Integer) audCat
						.getRow("AUDCategories",
								new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
						.get("CATEGORY_TYPE")).intValue() != 1 && selectedTab.equalsIgnoreCase("audit");
				Boolean isMonitoring = ((Integer) audCat
						.getRow("AUDCategories",
								new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
						.get("CATEGORY_TYPE")).intValue() == 1 && selectedTab.equalsIgnoreCase("monitoring");
				if (isaudit || isMonitoring || !AuditCategoryHandler.checkCanShowCategory(supportedVersion)) {
					continue;
				}
				Row catRow = categoryDao.getRow("ReportsSubCategory",
						new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL));
				archiveDataMap.put("TABLE_NAME", row.get("TABLE_NAME"));
				archiveDataMap.put("CATEGORY_ID", catId);
				archiveDataMap.put("CATEGORY_NAME", rb.getString((String) catRow.get("SUB_CATEGORY_NAME")));
				archiveDataMap.put("TIME_PERIOD", row.get("TIME_PERIOD"));
				archiveDataMap.put("IS_BACKUP", row.get("IS_BACKUP"));
				archiveDataList.add(archiveDataMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archiveDataList;
	}

	/**
	 * Returns TABLE_NAME of every config row, in query order, duplicates included.
	 */
	private static ArrayList getCategoryTableNames() throws Exception {
		ArrayList tableNameList = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AUDBackupDataConfig"));
		sq.addSelectColumn(Column.getColumn("AUDBackupDataConfig", "TABLE_NAME"));
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			tableNameList.add((String) row.get("TABLE_NAME"));
		}
		return tableNameList;
	}

	/**
	 * Returns the distinct SUB_CATEGORY_IDs shown on a tab. Here the audit tab drops CATEGORY_TYPE
	 * 3 only, while getArchiveDataConfig(String) drops every type other than 1.
	 */
	private static ArrayList getCategoryIds(String selectedTab) throws Exception {
		ArrayList retVal = new ArrayList();
		DataObject dao = CommonUtil.getPersistence().get("AUDBackupDataConfig", (Criteria) null);
		DataObject audCat = CommonUtil.getPersistence().get("AUDCategories", (Criteria) null);
		Iterator<Row> iterator = dao.getRows("AUDBackupDataConfig");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			Long catId = (Long) row.get("SUB_CATEGORY_ID");
			Boolean isaudit = ((Integer) audCat
					.getRow("AUDCategories",
							new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
					.get("CATEGORY_TYPE")).intValue() == 3 && selectedTab.equalsIgnoreCase("audit");
			Boolean isMonitoring = ((Integer) audCat
					.getRow("AUDCategories",
							new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), catId, QueryConstants.EQUAL))
					.get("CATEGORY_TYPE")).intValue() == 1 && selectedTab.equalsIgnoreCase("monitoring");
			// The raw column values are stored, and updateArchiveDataConfig casts them to Long.
			if (!isaudit && !isMonitoring && !retVal.contains(row.get("SUB_CATEGORY_ID"))) {
				retVal.add(row.get("SUB_CATEGORY_ID"));
			}
		}
		return retVal;
	}

	/**
	 * Tab-scoped save. checkBoxValue and textBoxValue are JSON objects keyed by category id with
	 * string values. Every id present in checkBoxValue needs an entry in textBoxValue, or get
	 * throws and ends the save, passed on to the caller. Only SUB_CATEGORY_ID rows are updated.
	 */
	public static void updateArchiveDataConfig(String selectedTab, JSONObject json) throws Exception {
		try {
			// Unlike saveArchiveDataConfig, the input values must already be JSON objects, and
			// each value must be a String, or the casts throw.
			JSONObject checkBoxValue = (JSONObject) json.get("checkBoxValue");
			JSONObject textBoxValue = (JSONObject) json.get("textBoxValue");
			ArrayList categoryIdList = getCategoryIds(selectedTab);
			for (int i = 0; i < categoryIdList.size(); i++) {
				Long categoryId = (Long) categoryIdList.get(i);
				if (checkBoxValue.has(categoryId.toString())) {
					Boolean isBackup = Boolean.valueOf((String) checkBoxValue.get(categoryId.toString()));
					Long timePeriod = Long.valueOf(-1L);
					String timePeriodStr = (String) textBoxValue.get(categoryId.toString());
					if (timePeriodStr != null && !timePeriodStr.isEmpty() && isBackup.booleanValue()) {
						timePeriod = Long.valueOf(Long.parseLong(timePeriodStr));
                   timePeriod = Long.valueOf(timePeriod.longValue() <= 0L ? -1L : timePeriod.longValue());
					}
					Criteria c = new Criteria(Column.getColumn("AUDBackupDataConfig", "SUB_CATEGORY_ID"), categoryId,
							QueryConstants.EQUAL);
					UpdateQuery updateQuery = new UpdateQueryImpl("AUDBackupDataConfig");
					updateQuery.setUpdateColumn("TIME_PERIOD", timePeriod);
					updateQuery.setUpdateColumn("IS_BACKUP", isBackup);
					updateQuery.setCriteria(c);
					CommonUtil.getPersistence().update(updateQuery);
				}
			}
			// Only the directory is updated here, read from the key archiveDir and stored as
			// given, with no trailing separator added; the schedule and retention are not touched.
			CommonUtil.updateSymParameter("ARCHIVE_DIRECTORY", json.optString("archiveDir", null));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns every config row with IS_BACKUP true, whatever its id column or daily flag, as
	 * {TABLE_NAME, TIME_PERIOD} maps.
	 */
	private static ArrayList getBackUpTableAndTimePeriod() {
		ArrayList tableNameList = new ArrayList();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDBackupDataConfig"));
			Criteria crit = new Criteria(Column.getColumn("AUDBackupDataConfig", "IS_BACKUP"), Boolean.valueOf(true),
					QueryConstants.EQUAL);
			selectQuery.setCriteria(crit);
			String[] columnList = { "TABLE_NAME", "TIME_PERIOD" };
			selectQuery.addSelectColumns(DBUtil.getSelectColumnList("AUDBackupDataConfig", columnList));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("AUDBackupDataConfig");
			while (iterator.hasNext()) {
				HashMap tableNameAndTimePeriodMap = new HashMap();
				Row row = iterator.next();
				tableNameAndTimePeriodMap.put("TABLE_NAME", row.get("TABLE_NAME"));
				tableNameAndTimePeriodMap.put("TIME_PERIOD", row.get("TIME_PERIOD"));
				tableNameList.add(tableNameAndTimePeriodMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tableNameList;
	}

	/**
	 * Lists the sub-categories of one CATEGORY_TYPE, joined from ReportsSubCategory to
	 * AUDCategories and read through the cached persistence, with labels resolved from the
	 * resource bundle.
	 */
	public static ArrayList getCategoriesList(Long catType) {
		ArrayList categoryList = new ArrayList();
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
			sq.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"));
			sq.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"));
			sq.addSelectColumn(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"));
			sq.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_TYPE"));
			Join join = new Join("ReportsSubCategory", "AUDCategories", new String[] { "SUB_CATEGORY_ID" },
					new String[] { "SUB_CATEGORY_ID" }, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.setCriteria(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_TYPE"), catType, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			HashMap categoryMap = new HashMap();
			// An "All" entry with id 0 always comes first, so it is returned even when the query
			// fails or finds nothing.
			categoryMap.put("CATEGORY_ID", Long.valueOf(0L));
			categoryMap.put("CATEGORY_NAME", rb.getString("erp.report.common.text_all"));
			categoryList.add(categoryMap);
			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory");
			while (iterator.hasNext()) {
				HashMap categoriesMap = new HashMap();
				Row row = iterator.next();
				categoriesMap.put("CATEGORY_ID", row.get("SUB_CATEGORY_ID"));
				categoriesMap.put("CATEGORY_NAME", rb.getString((String) row.get("SUB_CATEGORY_NAME")));
				categoryList.add(categoriesMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categoryList;
	}

}
