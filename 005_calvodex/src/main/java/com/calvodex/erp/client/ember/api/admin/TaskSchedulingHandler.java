/*
 * Serves the admin screens for scheduled gathering tasks. Most public methods read a "JSONString"
 * request parameter holding JSON, call the scheduler helper classes, and write one JSON reply
 * through JsonResponse. The list and detail methods turn stored schedule fields into localized
 * text from the resource bundle, and build the time part with a Calendar and SimpleDateFormat.
 * saveSchedule packs the form into two Hashtables, one for timing and one for task options, and
 * passes them to createSchedule or updateSchedule, which choose a scheduler class by task name.
 * Every caught exception is printed; some methods then reply with an error field, and others send
 * no reply.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.LogScheduler;
import com.calvodex.erp.server.scheduler.util.MapiPropertiesScheduler;
import com.calvodex.erp.server.scheduler.util.PermissionScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.scheduler.util.SchedulerHistory;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSchedulingHandler {

	/**
	 * Logger fetched by the fixed name "ERPLogger", so its output goes wherever that named logger
	 * is configured.
	 */
	protected static Logger			logger			= Logger.getLogger("ERPLogger");
	/**
	 * The field is volatile so the double-checked locking in getInstance works: without it,
	 * another thread could see a non-null reference before the constructor had finished.
	 */
	private volatile static TaskSchedulingHandler	instance		= null;

	/**
	 * Lazy singleton. The outer null check avoids taking the lock once the instance exists. The
	 * inner check stops two threads that both saw null from each creating an instance.
	 */
	public static TaskSchedulingHandler getInstance() {
		if (instance == null) {
			synchronized (TaskSchedulingHandler.class) {
				if (instance == null) {
					instance = new TaskSchedulingHandler();
				}
			}
		}
		return instance;

	}

	/**
	 * The constructor is private, so getInstance is the only way to obtain an instance.
	 */
	private TaskSchedulingHandler() {

	}

	/**
	 * Method to fetch scheduled tasks details
	 * 
	 * @param request
	 * @param response
	 */
	public void getScheduledTasks(HttpServletRequest request, HttpServletResponse response) {

		// Reply fields: colsList (column headings), scheduledTasksList (display rows) and
		// alertMailId. If any step throws, the exception is printed and nothing is written to the
		// response.
		try {
			JSONObject retVal = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList<Hashtable> scheduledTasks = ScheduledDetails.getSchedulesList();
			JSONArray schedulesList = APIUtil.getInstance().listToJSONArray(scheduledTasks);
			schedulesList = formatTasksList(rb, schedulesList);
			// Passes the first formatted row when there is one, otherwise an empty object.
			// getColumnsList returns the same five headings either way, so an empty task list
			// still gets its columns.
			JSONArray colsList = getColumnsList(schedulesList.length() > 0 ? schedulesList.getJSONObject(0) : new JSONObject());
			retVal.put("colsList", colsList);
			retVal.put("scheduledTasksList", schedulesList);
			// The alert mail address comes from the system parameter "ALERT_MAIL_ID" and is sent
			// along with the list.
			retVal.put("alertMailId", CommonUtil.getSymParameter("ALERT_MAIL_ID"));
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Method to formatting scheduled tasks detail as per UI display
	 * 
	 * @param rb
	 * @param tasksList
	 * @return {@link JSONArray}
	 */
	private static JSONArray formatTasksList(ResourceBundle rb, JSONArray tasksList) {

		// Builds one display row per input entry that has a "taskName". The whole loop sits in one
		// try block, so an exception on one row stops the loop and returns only the rows finished
		// before it.
		JSONArray retVal = new JSONArray();

		try {

			for (int i = 0; i < tasksList.length(); i++) {

				JSONObject obj = (JSONObject) tasksList.get(i);

				JSONObject finalObj = new JSONObject();

				finalObj.put("scheduleID", obj.getString("scheduleID"));

				finalObj.put("scheduleName", obj.getString("scheduleName"));

				finalObj.put("scheduleDescription", obj.getString("scheduleDescription"));

				finalObj.put("showConfigOption", obj.getBoolean("showConfigOption"));

				finalObj.put("showOnlyEdit", obj.getBoolean("showOnlyEdit"));

				// Entries without "taskName" are dropped from the output completely; they get no
				// row in the table.
				if (obj.has("taskName")) {

					finalObj.put("taskName", obj.getString("taskName"));

					String scheduleType = obj.getString("scheduleType");

					// The numeric fields arrive as strings. A non-numeric value makes the Integer
					// constructor throw NumberFormatException, which ends the loop through the
					// outer catch.
					Integer yearOfDecade = new Integer(obj.getString("yearOfDecade"));
					Integer monthOfYear = new Integer(obj.getString("monthOfYear"));
					Integer dateOfMonth = new Integer(obj.getString("dateOfMonth"));
					String dayOfWeek = obj.getString("dayOfWeek");
					Integer skipFrequency = new Integer(obj.getString("skipFrequency"));
					Integer hours = new Integer(obj.getString("hours"));
					Integer minutes = new Integer(obj.getString("minutes"));
					String timeZone = obj.getString("timeZone");

					// The Calendar starts at the current date and time. Each schedule type
					// overwrites only the fields it needs, so Monthly keeps the current year and
					// month and changes only the day.
					Calendar scheduleDate = Calendar.getInstance();

					String scheduleTime = new String("");

					SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd");

					// Schedule types are compared ignoring case. A type that matches none of these
					// branches, or "Hourly", leaves scheduleTime empty until the time step below.
					if (scheduleType.equalsIgnoreCase("Only Once")) {

						if (yearOfDecade != null && monthOfYear != null && dateOfMonth != null) {
							dateformatter = new SimpleDateFormat("yyyy-MM-dd");
							scheduleDate.set(Calendar.YEAR, yearOfDecade);
							// Calendar months count from zero, so a stored monthOfYear of 3
							// becomes MONTH 2.
							scheduleDate.set(Calendar.MONTH, monthOfYear - 1);
							scheduleDate.set(Calendar.DAY_OF_MONTH, dateOfMonth);

							// Text is the localized "only once on" phrase followed by the date in
							// yyyy-MM-dd form.
							scheduleTime += rb.getString("erp.admin.taskScheduling.text_only_once_on") + " " + dateformatter.format(scheduleDate.getTime());
						} else
							continue;

					} else if (scheduleType.equalsIgnoreCase("Daily")) {

						scheduleTime += rb.getString("erp.admin.taskScheduling.text_daily");

					} else if (scheduleType.equalsIgnoreCase("Weekly")) {

						if (dayOfWeek != null) {

							// The stored dayOfWeek string is inserted exactly as stored; it is not
							// formatted here.
							scheduleTime += rb.getString("erp.admin.taskScheduling.text_weekly_on") + " " + dayOfWeek;
						} else
							continue;

					} else if (scheduleType.equalsIgnoreCase("Monthly")) {

						if (dateOfMonth != null) {

							// The pattern "d" prints the day without padding, so 5 gives "5", not
							// "05".
							dateformatter = new SimpleDateFormat("d");

							// Calendar is lenient by default, so a day past the end of the current
							// month rolls over. For example, 31 in a 30-day month prints as 1.
							scheduleDate.set(Calendar.DAY_OF_MONTH, dateOfMonth);

							scheduleTime += rb.getString("erp.admin.taskScheduling.text_monthly_on_day") + " " + dateformatter.format(scheduleDate.getTime());
						} else
							continue;

					} else if (scheduleType.equalsIgnoreCase("Repeat For Every N Days")) {

						if (skipFrequency != null) {

							// For example, skipFrequency 3 gives the localized "repeat for every"
							// phrase, then "3", then the localized "days" word.
							scheduleTime += rb.getString("erp.admin.taskScheduling.text_repeat_for_every") + " " + skipFrequency.toString() + " "
									+ rb.getString("erp.admin.taskScheduling.text_for_schedule_type_days");
						} else
							continue;
					}

					else if (scheduleType.equalsIgnoreCase("Run Immediately")) {

						scheduleTime += rb.getString("erp.admin.taskScheduling.text_run_immediately");
					}

					// The time suffix uses 24-hour HH:mm followed by the zone name in square
					// brackets.
					dateformatter = new SimpleDateFormat("HH:mm [ z ]");

					scheduleDate.set(Calendar.HOUR_OF_DAY, hours);
					scheduleDate.set(Calendar.MINUTE, minutes);

					// The zone is set after the hour and minute, so at getTime() those fields are
					// read as wall time in the schedule's zone. The formatter then prints that
					// instant in its own default zone, so the two agree when the stored zone is
					// the JVM default.
					scheduleDate.setTimeZone(TimeZone.getTimeZone(timeZone));

					// For Hourly, the hours field holds the repeat interval and the text replaces
					// whatever was built. For example, 1 gives "… 1 hr" and 3 gives "… 3 hrs".
					if (scheduleType.equalsIgnoreCase("Hourly")) {
						scheduleTime = rb.getString("erp.admin.taskScheduling.text_repeat_every") + " " + hours + " " + (hours > 1 ? "hrs" : "hr");
					} else if (!scheduleType.equalsIgnoreCase("Run Immediately")) {

						// Every type except Hourly and Run Immediately gets the localized "at"
						// word and the formatted time appended.
						scheduleTime = scheduleTime + " " + rb.getString("erp.admin.taskScheduling.text_at") + " " + dateformatter.format(scheduleDate.getTime());
					}
					finalObj.put("scheduleType", scheduleType);

					finalObj.put("scheduleTime", scheduleTime);

					String enabled = obj.getString("enableStatus");

					// enabled is true only when enableStatus equals "enabled", ignoring case. Any
					// other value, including "disabled", gives false.
					if (enabled.equalsIgnoreCase("enabled")) {
						finalObj.put("enabled", true);
					} else
						finalObj.put("enabled", false);

					String sources = obj.getString("sources");
					String subsources = sources;
					// Source lists of 21 or more characters are cut to their first 20 characters
					// plus "...". A 25-character list shows 20 characters and an ellipsis, while a
					// list of exactly 20 characters is left whole.
					if (sources.length() >= 21) {
						subsources = sources.substring(0, 20) + "...";

					}
					// A truncated string always ends in "..." and so differs from the original.
					// Only truncated rows get isTooltip and allSources, which carry the full text
					// for a hover tooltip.
					if (!subsources.equalsIgnoreCase(sources)) {
						finalObj.put("isTooltip", true);
						finalObj.put("allSources", sources);
						finalObj.put("sources", subsources);
					} else {
						finalObj.put("sources", sources);
					}

					retVal.put(finalObj);
				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return retVal;

	}

	/**
	 * Method to fetch columns list
	 * 
	 * @param objList
	 * @return {@link JSONArray}
	 */
	private static JSONArray getColumnsList(JSONObject objList) {

		// Uses the no-argument bundle lookup, not the request-based one the callers use.
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

		JSONArray retVal = new JSONArray();

		try {

			JSONObject colObj = new JSONObject();

			// Display names and colNames are parallel lists matched by index. A new column needs
			// an entry at the same position in both lists.
			List<String> colDisplayNames = Arrays.asList(
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_name"),
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_description"),
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_gathering_task"),
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_time"),
					rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_gathering_servers"));

			List<String> colNames = Arrays.asList("scheduleName", "scheduleDescription", "taskName", "scheduleTime", "sources");

			objList.keys();

			// The loop bound comes from the display-name list, so colNames must be at least as
			// long.
			for (int i = 0; i < colDisplayNames.size(); i++) {

				colObj.put("COLUMNNAME", colNames.get(i));

				colObj.put("DISPLAYNAME", colDisplayNames.get(i));

				retVal.put(colObj);

				// A new object is created for each column. Reusing one object would leave all five
				// array entries pointing at the same object, which holds the last column's values.
				colObj = new JSONObject();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Method to create data objects for data sources tabs
	 * 
	 * @param request
	 * @param response
	 */
	public void getDataSources(HttpServletRequest request, HttpServletResponse response) {

		// Builds one tab per data-source kind, each holding a page of entries plus the parameters
		// the UI sends back when paging or searching that tab.
		try {
			HttpSession session = request.getSession();

			JSONObject retVal = new JSONObject();

			ResourceBundleMgr.getInstance().getBundle(request);

			String reqParams = request.getParameter("JSONString");
			JSONObject reqParamsStr = new JSONObject(reqParams);
			JSONObject queryParams = reqParamsStr.getJSONObject("inputParams");

			// The casts need startValue and rangeValue to be JSON integers. A string value throws
			// ClassCastException, which is caught, and no reply is sent.
			Integer startValue = (Integer) queryParams.get("startValue");
			Integer rangeValue = (Integer) queryParams.get("rangeValue");
			String taskName = (String) queryParams.get("taskName");

			String searchPattern = queryParams.has("searchPattern") ? (String) queryParams.get("searchPattern") : null;
			String selectedDataSource = queryParams.has("selectedDS") ? (String) queryParams.get("selectedDS") : null;

			List<String> dataSources = Arrays.asList("servers", "administrativegroups", "routinggroups");
			List<String> tabDisplayNames = Arrays.asList("Servers", "Administrative Groups", "Routing Groups");

			// -1 stands for "no existing schedule", as in the create form. Only a real id adds
			// that schedule's servers to the filter below.
			Long scheduleId = queryParams.has("scheduleId") ? queryParams.getLong("scheduleId") : -1L;

			// Falls back to the session's "orgId" attribute, which must hold a numeric string. If
			// it is missing, parseLong throws and no reply is sent.
			Long orgId = queryParams.has("orgId") ? queryParams.getLong("orgId") : Long.parseLong((String) session.getAttribute("orgId"));

			// Builds an SQL criteria fragment that keeps admin-enabled servers. When editing, it
			// also keeps servers already in the schedule, giving " AND
			// (Servers.ADMIN_ENABLED=<true> OR Servers.SERVER_ID in (<ids>))". Without an id it
			// gives " AND (Servers.ADMIN_ENABLED=<true> )".
			String serverAdminStatusCri = " AND (Servers.ADMIN_ENABLED=" + DBUtil.getDBBooleanValue("true") + " ";
			String scheduledServersCri = "";
			if (scheduleId != -1) {
				scheduledServersCri = " OR Servers.SERVER_ID in (" + ScheduledDetails.getDataSourcesString(scheduleId) + ")";
			}
			serverAdminStatusCri += scheduledServersCri + ")";

			JSONArray objList = new JSONArray();

			// Three tabs are built in a fixed order. Index i selects both the data-source key and
			// its display name.
			for (int i = 0; i < dataSources.size(); i++) {

				JSONObject inputParams = new JSONObject();

				// every tab starts with a copy of the incoming parameters
				Iterator<String> it = queryParams.keys();
				while (it.hasNext()) {
					String key = it.next();
					inputParams.put(key, queryParams.get(key));
				}

				// Only the tab named by selectedDS (ignoring case) keeps the caller's previous
				// selection; the other tabs start with empty selections. selectedObjectNameList
				// must be present whenever selectedObjectIdList is, or getJSONArray throws.
				if (queryParams.has("selectedDS") && queryParams.getString("selectedDS").equalsIgnoreCase(dataSources.get(i)) && queryParams.has("selectedObjectIdList")) {
					inputParams.put("selectedObjectIdList", queryParams.getJSONArray("selectedObjectIdList"));
					inputParams.put("selectedObjectNameList", queryParams.getJSONArray("selectedObjectNameList"));
				} else {
					inputParams.put("selectedObjectIdList", new JSONArray());
					inputParams.put("selectedObjectNameList", new JSONArray());
				}

				JSONObject obj = new JSONObject();

				// Each tab's list is sorted ascending by name and filtered by the same criteria
				// strings. searchPattern may be null when the request has no search.
				JSONArray list = ScheduleDataSources.getDataSourcesEmber(
						orgId, taskName, dataSources.get(i), searchPattern, startValue,
						rangeValue, "ASC", "name", serverAdminStatusCri, scheduledServersCri);

				inputParams.put("tabId", dataSources.get(i));
				inputParams.put("tabName", dataSources.get(i));
				inputParams.put("tabDisplayName", tabDisplayNames.get(i));

				obj.put("list", list);
				// objCount is the number of entries in the list just returned for this tab.
				inputParams.put("objCount", list.length());
				obj.put("tabInputParams", inputParams);

				objList.put(obj);

			}

			// All tabs share a single "name" column labelled "Name".
			JSONArray colsList = new JSONArray();

			JSONObject colObj = new JSONObject();

			colObj.put("COLUMNNAME", "name");
			colObj.put("DISPLAYNAME", "Name");
			colsList.put(colObj);

			retVal.put("tabsArray", objList);
			retVal.put("columnsList", colsList);

			JsonResponse.getInstance().sendResponse(response, retVal.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method to save schedule details
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	public void saveSchedule(HttpServletRequest request, HttpServletResponse response) {
		String statusMessage = null;

		try {
			JSONObject retVal = new JSONObject();
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// All form values arrive as JSON in the "JSONString" parameter. Missing required keys
			// make the JSON getters throw, which is answered with eSTATUS.
			String reqParamsStr = request.getParameter("JSONString");

			JSONObject reqParams = new JSONObject(reqParamsStr);

			JSONObject scheduleTimeObj = reqParams.getJSONObject("scheduleTime");

			String scheduleName = reqParams.getString("scheduleName");
			String scheduleDescription = reqParams.getString("scheduleDescription");

			String taskName = reqParams.getString("taskName");

			HttpSession session = request.getSession();

			Long orgId = reqParams.has("orgId") ? Long.parseLong(reqParams.getString("orgId")) : Long.parseLong((String) session.getAttribute("orgId"));

			String action = reqParams.getString("action");

			// The duplicate-name check runs only for "create". On update the name is reloaded from
			// the stored schedule further down.
			if (action.equalsIgnoreCase("create") && ScheduleStatus.checkIfScheduleNameExists(scheduleName)) {

				retVal.put("eSTATUS", rb.getString("erp.admin.taskScheduling.schedule_already_exists_text"));

				JsonResponse.getInstance().sendResponse(response, retVal.toString());

				return;
			}

			// scheduleTypeInput holds timing fields and gatheringTaskInput holds task options. The
			// chosen scheduler class receives both tables.
			Hashtable scheduleTypeInput = new Hashtable();
			Hashtable gatheringTaskInput = new Hashtable();

			scheduleTypeInput.put("scheduleHours", scheduleTimeObj.getString("hours"));
			scheduleTypeInput.put("scheduleMinutes", scheduleTimeObj.getString("minutes"));

			// The stored zone is always the server JVM's default zone ID, not one sent by the
			// client.
			String timeZone = TimeZone.getDefault().getID();
			String scheduleType = reqParams.getString("scheduleType");
			scheduleTypeInput.put("scheduleType", scheduleType);

			// dateSelected is split at its first two hyphens into year, month and day strings, so
			// "yyyy-MM-dd" gives three parts with no range check. A value without a hyphen makes
			// substring throw, and the caller receives eSTATUS with the exception message.
			if (scheduleType.equalsIgnoreCase("Only Once")) {
				String dateSelected = scheduleTimeObj.getString("dateSelected");

				int index = dateSelected.indexOf("-");

				String yearSelected = dateSelected.substring(0, index);
				String monthSelected = dateSelected.substring(index + 1, dateSelected.indexOf("-", index + 1));
				String daySelected = dateSelected.substring(dateSelected.indexOf("-", index + 1) + 1);

				scheduleTypeInput.put("scheduleMonthOfYear", monthSelected);
				scheduleTypeInput.put("scheduleDateOfMonth", daySelected);
				scheduleTypeInput.put("scheduleYearOfDecade", yearSelected);

				String selectedTime = dateSelected + " " + scheduleTimeObj.getString("hours") + ":" + scheduleTimeObj.getString("minutes") + ":00";

				TimeUtil.getTimeStamp(selectedTime, "yyyy-MM-dd HH:mm:ss");

				Timestamp curTimeStamp = timeZone.equalsIgnoreCase("GMT") ? TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss") : TimeUtil.getCurrentTimeStamp(false, "yyyy-MM-dd HH:mm:ss");

			} else if (scheduleType.equalsIgnoreCase("Run Immediately")) {

				// Run Immediately takes all date and time fields from the current clock, replacing
				// the hours and minutes put in above.
				Calendar currentTime = Calendar.getInstance();

				scheduleTypeInput.put("scheduleMonthOfYear", currentTime.get(Calendar.MONTH) + 1 + "");
				scheduleTypeInput.put("scheduleDateOfMonth", currentTime.get(Calendar.DAY_OF_MONTH) + "");
				scheduleTypeInput.put("scheduleYearOfDecade", currentTime.get(Calendar.YEAR) + "");

				scheduleTypeInput.put("scheduleHours", currentTime.get(Calendar.HOUR_OF_DAY) + "");
				scheduleTypeInput.put("scheduleMinutes", currentTime.get(Calendar.MINUTE) + "");
				// Seconds are set five ahead of now. The value is not wrapped, so second 57 is
				// stored as 62.
				scheduleTypeInput.put("scheduleSeconds", new Integer(currentTime.get(Calendar.SECOND) + 5));
				timeZone = TimeZone.getDefault().getID();
			} else if (scheduleType.equalsIgnoreCase("Repeat For Every N Days")) {

				scheduleTypeInput.put("scheduleSkipFrequency", scheduleTimeObj.getString("nDays"));

			} else if (scheduleType.equalsIgnoreCase("Weekly")) {

				// The weekDay value is stored under the key "weekOfMonth".
				scheduleTypeInput.put("weekOfMonth", scheduleTimeObj.getString("weekDay"));

			} else if (scheduleType.equalsIgnoreCase("Monthly")) {

				scheduleTypeInput.put("dateOfMonth", scheduleTimeObj.getString("dateOfMonth"));

			}

			else if (scheduleType.equalsIgnoreCase("Hourly")) {
				// For Hourly, scheduleHours is overwritten with the repeat interval, then parsed
				// into timePeriod. A non-numeric interval throws NumberFormatException and is
				// answered with eSTATUS.
				scheduleTypeInput.put("scheduleHours", scheduleTimeObj.getString("repeatinghours"));
				scheduleTypeInput.put("timePeriod", Long.parseLong((String) scheduleTypeInput.get("scheduleHours")));
				scheduleTypeInput.put("unitOfTime", "Hours");
				// The first run starts one minute from now: 1 * 60 * 1000 = 60000 ms.
				scheduleTypeInput.put("startDate", new Timestamp(System.currentTimeMillis() + 1 * 60 * 1000));

			}

			// The zone is added after the type branches, so every schedule type carries it.
			scheduleTypeInput.put("timeZone", timeZone);

			gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
			gatheringTaskInput.put("credentialsChangedFlag", false);

			// Only the three log tasks take a date range. "Customize" adds fromDate and toDate,
			// "Last N Days" adds lastNDaysRange, and any other value stores only rangeDateType.
			if (taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) {

				gatheringTaskInput.put("rangeDateType", reqParams.getString("logFiles"));
				if (reqParams.getString("logFiles").equalsIgnoreCase("Customize")) {
					gatheringTaskInput.put("fromDate", reqParams.getString("fromDate"));
					gatheringTaskInput.put("toDate", reqParams.getString("toDate"));

				} else if (reqParams.getString("logFiles").equalsIgnoreCase("Last N Days")) {
					gatheringTaskInput.put("lastNDaysRange", reqParams.getString("lastNDays"));
				}

			}

			// The type and selection are kept as locals for resolving server IDs, and are also
			// copied into gatheringTaskInput.
			String dataSourceType = reqParams.getString("dataSourceType");
			String dataSourcesSelected = reqParams.getString("dataSourcesSelected");

			gatheringTaskInput.put("dataSourceType", reqParams.getString("dataSourceType"));
			gatheringTaskInput.put("dataSources", reqParams.getString("dataSourcesSelected"));

			// Any action other than "update" (ignoring case) takes the create path.
			if (action.equalsIgnoreCase("update")) {
				// getLong throws when scheduleId is absent or not numeric, so a missing id ends in
				// the catch block with eSTATUS.
				Long scheduleId = reqParams.getLong("scheduleId");

				if (scheduleId == null) {

					retVal.put("eSTATUS", rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));

				} else if (ScheduleStatus.isDefaultEssentialDataGathering(orgId, scheduleId, scheduleType)) {
					retVal.put("eSTATUS", rb.getString("erp.admin.taskScheduling.default_essential_data_gathering_updation_run_immediately_error_text"));
				} else {
					// The name is reloaded by id, so the scheduler receives the stored name rather
					// than the one sent in the request.
					scheduleName = ScheduleUtil.getScheduleName(scheduleId);
					updateSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput, orgId, dataSourceType, dataSourcesSelected);
					// The localized message has "%1" replaced with the task name.
					retVal.put("sSTATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_updation_text").replace("%1", taskName));
				}

			} else {
				createSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput, orgId, dataSourceType, dataSourcesSelected);
				retVal.put("sSTATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_creation_text").replace("%1", taskName));

			}
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		} catch (Exception e) {

			// The error reply carries the exception message in eSTATUS. String.valueOf turns a
			// null message into the text "null" rather than dropping the key.
			e.printStackTrace();
			try {
				JSONObject errVal = new JSONObject();
				errVal.put("eSTATUS", String.valueOf(e.getMessage()));
				JsonResponse.getInstance().sendResponse(response, errVal.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Method to create schedule for selected task
	 * 
	 * @param scheduleName
	 * @param scheduleDescription
	 * @param taskName
	 * @param scheduleTypeInput
	 * @param gatheringTaskInput
	 * @param orgId
	 * @param dataSourceType
	 * @param dataSourcesSelected
	 * @throws Exception
	 */
	public static void createSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatheringTaskInput, Long orgId,
			String dataSourceType, String dataSourcesSelected) throws Exception {
		// Chooses the scheduler call by task name, ignoring case. A name matching no branch
		// returns without creating anything and without an error.
		if (taskName.equalsIgnoreCase("Essential Data Gathering")) {
			AdScheduler.createDefaultGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("Distribution List Membership")) {
			AdScheduler.createDistributionListGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);

		} else if (taskName.equalsIgnoreCase("Mailbox Account Properties")) {
			// The resolved server IDs are put into the caller's gatheringTaskInput under
			// "serverIDs". That is the table passed to the scheduler, and the change is visible to
			// the caller.
			ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, scheduleName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("serverIDs", serverIDs);
			MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else

		if (taskName.equalsIgnoreCase("Public Folder Properties")) {
			MapiPropertiesScheduler.createPublicFolderPropertiesSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("Message Tracking Logs")) {
			// The log tasks store their resolved servers under "logServerIDs" instead of
			// "serverIDs".
			ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, taskName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("logServerIDs", logServerIDs);
			LogScheduler.createMsgLogGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) {
			// "OWA Logs" and "Failed OWA Logs" share one scheduler call; the taskName passed along
			// is what differs between them.
			ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, taskName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("logServerIDs", logServerIDs);
			LogScheduler.createOWALogGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		} else if (taskName.equalsIgnoreCase("Mailbox Permission")) {
			ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, taskName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("serverIDs", serverIDs);
			PermissionScheduler.createMailboxPermissionSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

	}

	/**
	 * Method to update the schedule for the selected task
	 * 
	 * @param scheduleName
	 * @param scheduleDescription
	 * @param taskName
	 * @param scheduleTypeInput
	 * @param gatheringTaskInput
	 * @param orgId
	 * @param dataSourceType
	 * @param dataSourcesSelected
	 * @throws Exception
	 */
	public static void updateSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable gatheringTaskInput, Long orgId, String dataSourceType,
			String dataSourcesSelected) throws Exception {
		// Mirrors createSchedule with the update calls. Here orgId is used only to resolve server
		// IDs, because the update methods do not take it.
		if (taskName.equalsIgnoreCase("Essential Data Gathering")) {
			AdScheduler.updateDefaultGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("Distribution List Membership")) {
			AdScheduler.updateDistributionListGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);

		} else if (taskName.equalsIgnoreCase("Mailbox Account Properties")) {
			ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, scheduleName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("serverIDs", serverIDs);
			MapiPropertiesScheduler.updateMailboxPropertiesGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else

		if (taskName.equalsIgnoreCase("Public Folder Properties")) {
			MapiPropertiesScheduler.updatePublicFolderPropertiesSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("Message Tracking Logs")) {
			ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, taskName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("logServerIDs", logServerIDs);
			LogScheduler.updateMsgLogGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) {
			ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, taskName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("logServerIDs", logServerIDs);
			LogScheduler.updateOWALogGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

		else if (taskName.equalsIgnoreCase("Mailbox Permission")) {
			ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId, taskName, dataSourceType, dataSourcesSelected);
			gatheringTaskInput.put("serverIDs", serverIDs);
			PermissionScheduler.updateMailboxPermissionSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
		}

	}

	/**
	 * Method to delete selected gathering schedule
	 * 
	 * @param request
	 * @param response
	 */
	public static void deleteSchedule(HttpServletRequest request, HttpServletResponse response) {

		// retVal is created outside the try so a reply is sent on both paths. Success carries
		// statusMessage and failure carries errorMessage.
		JSONObject retVal = new JSONObject();

		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
			Long scheduleId = reqParams.getLong("scheduleId");

			ScheduleHandler.deleteSchedule(scheduleId);

			retVal.put("statusMessage", rb.getString("erp.admin.taskScheduling.schedule_successful_deleted_text"));

		} catch (Exception e) {

			e.printStackTrace();

			try {
				retVal.put("errorMessage", e.getMessage());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// A single send covers both the success and the error path.
		JsonResponse.getInstance().sendResponse(response, retVal.toString());

	}

	/**
	 * Method to enable/disable selected gathering schedule
	 * 
	 * @param request
	 * @param response
	 */
	public static void enableDisableSchedule(HttpServletRequest request, HttpServletResponse response) {

		JSONObject retVal = new JSONObject();

		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));

			Long scheduleId = reqParams.getLong("scheduleId");

			// A status of 3 leads to disable and 4 leads to enable. Any other status changes
			// nothing and the reply is an empty object. The status is read again for the second
			// comparison.
			if (ScheduleStatus.getEnableDisableScheduleStatus(scheduleId) == 3) {

				ScheduleStatus.disableSchedule(scheduleId);
				retVal.put("statusMessage", rb.getString("erp.admin.taskScheduling.schedule_successful_disabled_text"));
			} else if (ScheduleStatus.getEnableDisableScheduleStatus(scheduleId) == 4) {
				ScheduleStatus.enableSchedule(scheduleId);
				retVal.put("statusMessage", rb.getString("erp.admin.taskScheduling.schedule_successful_enabled_text"));
			}

		} catch (Exception e) {

			e.printStackTrace();

			try {
				retVal.put("errorMessage", e.getMessage());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		JsonResponse.getInstance().sendResponse(response, retVal.toString());

	}

	/**
	 * Method to fetch the selected schedule details
	 * 
	 * @param request
	 * @param response
	 */
	public static void editSchedule(HttpServletRequest request, HttpServletResponse response) {

		// Returns stored values under the field names saveSchedule reads, so the edit form can be
		// filled and resubmitted. On failure nothing is sent.
		try {
			JSONObject retVal = new JSONObject();
			String message = "";
			ResourceBundleMgr.getInstance().getBundle(request);

			JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));

			Long scheduleId = reqParams.getLong("scheduleId");

			HashMap schedulerDetails = ScheduledDetails.getScheduleDetails(scheduleId);

			String taskName = (String) schedulerDetails.get("taskName");

			String scheduleType = (String) schedulerDetails.get("scheduleType");

			retVal.put("scheduleId", scheduleId);

			retVal.put("orgId", schedulerDetails.get("organizationID"));
			retVal.put("scheduleName", (String) schedulerDetails.get("scheduleName"));

			retVal.put("scheduleDescription", (String) schedulerDetails.get("scheduleDescription"));

			retVal.put("taskName", taskName);

			retVal.put("scheduleType", scheduleType);

			// hours and minutes must be stored as Integers here; any other type throws
			// ClassCastException.
			retVal.put("hours", (Integer) schedulerDetails.get("hours"));

			retVal.put("minutes", (Integer) schedulerDetails.get("minutes"));

			if (scheduleType.equalsIgnoreCase("Only Once")) {
				retVal.put("dateOfMonth", (Integer) schedulerDetails.get("dateOfMonth"));
				Integer monthOfYear = (Integer) schedulerDetails.get("monthOfYear");
				Integer yearOfDecade = (Integer) schedulerDetails.get("yearOfDecade");

				// Builds year-month-day without zero padding; for example, month 3 and day 7 end
				// in "-3-7". saveSchedule's hyphen split accepts this form.
				String onlyOnceDate = yearOfDecade.toString() + "-" + monthOfYear.toString() + "-" + schedulerDetails.get("dateOfMonth").toString();

				retVal.put("dateSelected", onlyOnceDate);
			} else if (scheduleType.equalsIgnoreCase("Weekly")) {
				retVal.put("dayOfWeek", (Integer) schedulerDetails.get("dayOfWeek"));
			} else if (scheduleType.equalsIgnoreCase("Monthly")) {
				retVal.put("dateOfMonth", (Integer) schedulerDetails.get("dateOfMonth"));
			} else if (scheduleType.equalsIgnoreCase("Repeat For Every N Days")) {
				retVal.put("skipFrequency", (Integer) schedulerDetails.get("skipFrequency"));
			}

			if (taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) {

				retVal.put("rangeDateType", (String) schedulerDetails.get("rangeDateType"));
				retVal.put("fromDate", (String) schedulerDetails.get("customRangeDateFrom"));
				retVal.put("toDate", (String) schedulerDetails.get("customRangeDateTo"));
				retVal.put("lastNDays", (String) schedulerDetails.get("lastNDaysRange"));
			}

			retVal.put("dataSourceType", ScheduledDetails.getDataSourceType(scheduleId));

			String dataSources = ScheduledDetails.getDataSourcesString(scheduleId);

			// An empty data-source string means no sources are saved, and then dataSourceIds and
			// dataSourceNames are left out.
			if (!"".equals(dataSources)) {
				JSONObject dataSourceObj = ScheduledDetails.getDataSourceIdNamesString(scheduleId);
				JSONArray arr = new JSONArray();
				JSONArray arr1 = new JSONArray();
				Iterator<String> keys = dataSourceObj.keys();
				// ids and names are filled from the same key in each step, so they stay matched by
				// index. Their order follows the key iteration of the JSONObject.
				while (keys.hasNext()) {
					String keyName = (String) keys.next();
					arr.put(keyName);
					arr1.put(dataSourceObj.getString(keyName));
				}
				retVal.put("dataSourceIds", arr);
				retVal.put("dataSourceNames", arr1);
			}

			JsonResponse.getInstance().sendResponse(response, retVal.toString());

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Method to get schedule details
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) {

		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// Unlike the other handlers, the id comes from a plain "scheduleId" parameter. If it
			// is missing or not numeric, parseLong throws and no reply is sent.
			Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));

			HashMap obj = ScheduledDetails.getScheduleDetails(scheduleId);

			String scheduleTime = "";
			String rangeDateType = null;
			String sources = null;

			JSONObject finalObj = new JSONObject();

			finalObj.put("scheduleID", (String) obj.get("scheduleID"));
			finalObj.put("showEditButton", (Boolean) obj.get("showEditButton"));

			JSONArray details = new JSONArray();

			// Each map1 row pairs a field of the stored details with the bundle key for its label.
			// These rows are always added, even when a value is null.
			String map1[][] = { { "organizationName", "erp.admin.orgSettings.column_heading_text_organization_name" }, { "scheduleName", "erp.admin.taskScheduling.text_schedule_name" },
					{ "scheduleDescription", "erp.admin.taskScheduling.text_schedule_description" },
					{ "taskNameValue", "erp.admin.taskScheduling.help_msg_for_schedule_type_gathering_task" } };

			for (int i = 0; i < map1.length; i++) {
				JSONObject object2 = new JSONObject();
				object2.put("name", rb.getString(map1[i][1]));
				object2.put("value", (String) obj.get(map1[i][0]));
				details.put(object2);
			}

			String scheduleType = (String) obj.get("scheduleType");

			// Hourly shows only the repeat interval. Run Immediately skips this block, so its time
			// stays the empty literal.
			if (scheduleType.equalsIgnoreCase("Hourly")) {
				Integer hours = (Integer) obj.get("hours");

				scheduleTime = rb.getString("erp.admin.taskScheduling.text_repeat_every") + " " + hours + " " + (hours > 1 ? "hrs" : "hr");
			} else if (!scheduleType.equalsIgnoreCase("Run Immediately")) {
				Integer yearOfDecade = (Integer) obj.get("yearOfDecade");
				Integer monthOfYear = (Integer) obj.get("monthOfYear");
				Integer dateOfMonth = (Integer) obj.get("dateOfMonth");
				Integer dayOfWeek = (Integer) obj.get("dayOfWeek");
				Integer skipFrequency = (Integer) obj.get("skipFrequency");
				Integer hours = (Integer) obj.get("hours");
				Integer minutes = (Integer) obj.get("minutes");
				String timeZone = (String) obj.get("timeZone");

				Calendar scheduleDate = Calendar.getInstance();

				SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd");

				// From here on, scheduleType holds display text, such as "only once on" with the
				// date, and that text becomes the value of the schedule-type row. Hourly and Run
				// Immediately keep the raw type string.
				if (scheduleType.equalsIgnoreCase("Only Once")) {
					dateformatter = new SimpleDateFormat("yyyy-MM-dd");
					scheduleDate.set(Calendar.YEAR, yearOfDecade);
					scheduleDate.set(Calendar.MONTH, monthOfYear - 1);
					scheduleDate.set(Calendar.DAY_OF_MONTH, dateOfMonth);

					scheduleType = rb.getString("erp.admin.taskScheduling.text_only_once_on") + " " + dateformatter.format(scheduleDate.getTime());
				} else if (scheduleType.equalsIgnoreCase("Daily")) {

					scheduleType = rb.getString("erp.admin.taskScheduling.text_daily");

				} else if (scheduleType.equalsIgnoreCase("Weekly")) {
					scheduleType = rb.getString("erp.admin.taskScheduling.text_weekly_on") + " " + dayOfWeek;
				} else if (scheduleType.equalsIgnoreCase("Monthly")) {
					dateformatter = new SimpleDateFormat("d");
					scheduleDate.set(Calendar.DAY_OF_MONTH, dateOfMonth);

					scheduleType = rb.getString("erp.admin.taskScheduling.text_monthly_on_day") + " " + dateformatter.format(scheduleDate.getTime());
				}

				else if (scheduleType.equalsIgnoreCase("Repeat For Every N Days")) {

					scheduleType = rb.getString("erp.admin.taskScheduling.text_repeat_for_every") + " " + skipFrequency.toString() + " "
							+ rb.getString("erp.admin.taskScheduling.text_for_schedule_type_days");
				}
				dateformatter = new SimpleDateFormat("HH:mm [ z ]");

				scheduleDate.set(Calendar.HOUR_OF_DAY, hours);
				scheduleDate.set(Calendar.MINUTE, minutes);

				scheduleDate.setTimeZone(TimeZone.getTimeZone(timeZone));

				// Unlike the list view, the time is its own row holding only the "HH:mm [ z ]"
				// text, separate from the type text.
				scheduleTime = dateformatter.format(scheduleDate.getTime());
			}

			// Only "Last N Days" and "Customize" are rewritten into readable text. Other range
			// types are shown as stored.
			if (obj.containsKey("rangeDateType")) {
				rangeDateType = (String) obj.get("rangeDateType");

				if (rangeDateType.equalsIgnoreCase("Last N Days")) {
					rangeDateType = rb.getString("erp.admin.taskengine.scheduledetails.last_text") + " " + (String) obj.get("lastNDaysRange") + " "
							+ rb.getString("erp.admin.taskScheduling.days_text_for_last_n_days");
				}

				else if (rangeDateType.equalsIgnoreCase("Customize")) {
					rangeDateType = rb.getString("erp.common.text_from") + "  " + (String) obj.get("customRangeDateFrom") + "  -  " + rb.getString("erp.common.text_to") + "   "
							+ (String) obj.get("customRangeDateTo");
				}

			}

			if (obj.containsKey("dataSourcesNames")) {

				sources = (String) obj.get("dataSourcesNames");
			}

			// Each map2 row pairs a value with its label key. Rows whose value is null are left
			// out, as is the empty time literal left for Run Immediately.
			String map2[][] = { { scheduleType, "erp.admin.taskScheduling.text_schedule_type" }, { scheduleTime, "erp.admin.taskScheduling.text_time" },
					{ rangeDateType, "erp.admin.taskScheduling.scheduleDetails.text_tracking_log_date_range_OWA_log_date_range" },
					{ sources, "erp.admin.taskScheduling.scheduleDetails.selected_servers_text" } };

			for (int i = 0; i < map2.length; i++) {

				if (map2[i][0] != null && map2[i][0] != "") {
					JSONObject object2 = new JSONObject();
					object2.put("name", rb.getString(map2[i][1]));
					object2.put("value", map2[i][0]);
					details.put(object2);
				}
			}

			finalObj.put("details", details);

			JsonResponse.getInstance().sendResponse(response, finalObj.toString());

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Method to get task scheduler history details
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	public void getSchedulesHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject retVal = new JSONObject();
		JSONObject tabInputParams = new JSONObject();
		try {
			// fromIndex counts from 1 and defaults to the first 25 rows. Present values must be
			// JSON integers for the casts.
			Integer fromIndex = 1;
			Integer range = 25;
			String inputParamsStr = request.getParameter("JSONString");
			JSONObject queryParams = new JSONObject(inputParamsStr);
			if(queryParams.has("startValue")) {
				fromIndex = (Integer)queryParams.get("startValue");
			}
			if(queryParams.has("rangeValue")) {
				range = (Integer)queryParams.get("rangeValue");
			}
			
			// cvId stays 0 when no CVConfig row is named "ScheduleTaskHistory", and the column
			// query then filters on CV_ID 0.
			Long cvId = 0L;
			Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME"), "ScheduleTaskHistory", 0);
	        DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig", cvNameCriteria);
	        if (!cvConfigDataObject.isEmpty()) {
	            Row row = cvConfigDataObject.getRow("CVConfig");
	            if (row.get("CV_ID") != null) {
	            	cvId = (Long)row.get("CV_ID");
	            }
	        }
			
			// Selects every column of the ColumnConfiguration rows for this view, sorted by
			// COLUMNINDEX, so both column lists below keep the configured order.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
	        final Column col = Column.getColumn(null, "*");
	        sq.addSelectColumn(col);
			Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"), cvId, 0);
			sq.setCriteria(cvIdCriteria);
			final SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
			sq.addSortColumn(columnConfigSortCol);	
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 2));
			JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject, cvId);
			// The 1-based fromIndex becomes a 0-based offset. For example, startValue 26 with
			// range 25 asks for offset 25, which is the second page.
			JSONArray scheduleHistoryList = APIUtil.getInstance().listToJSONArray(SchedulerHistory.getScheduleHistoryList(fromIndex-1, range));
			int count = 0;
			tabInputParams.put("range", range);
			tabInputParams.put("fromIndex", fromIndex);
			tabInputParams.put("cvId", cvId);
			retVal.put("tabInputParams", tabInputParams);
			retVal.put("customColumnMap", customColumnMap);
			retVal.put("totalColumnsList", allColumns);
			retVal.put("scheduleHistoryList", scheduleHistoryList);
			// The total row count is sent separately from the page so the UI can work out how many
			// pages there are.
			retVal.put("reportRowsCount", SchedulerHistory.getScheduleHistoryListCount());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
			}
			
		catch (Exception e) {
			// The error reply carries only Status with the message. The method declares throws
			// Exception because put and send inside this catch are not guarded.
			e.printStackTrace();
			retVal.put("Status", e.getMessage());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
	}
	
	/**
	 * Method to get task scheduler audit log 
	 * 
	 * @param request
	 * @param response
	 * @throws Exception 
	 */
	public void getAuditInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String scheduleId = request.getParameter("scheduleId");
		JSONObject retVal = new JSONObject();
		try {
			// Only scheduleId is given; the other two filter arguments are passed as null.
			retVal.put("scheduleAuditList", APIUtil.getInstance().listToJSONArray(SchedulerHistory.getScheduleAuditList(scheduleId, null, null)));
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
			}
			
		catch (Exception e) {
			e.printStackTrace();
			retVal.put("Status", e.getMessage());
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
		}
	}
	
	public void clearDefaultFlag(HttpServletRequest request, HttpServletResponse response) {
		JSONObject retVal = new JSONObject();
		try {
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			// Sets TASK_STATUS to "SERVER_UPDATED" on every TaskCollectedTime row whose ORG_ID and
			// TASK_NAME match the request.
			final UpdateQuery updateQuery = new UpdateQueryImpl("TaskCollectedTime");
			updateQuery.setUpdateColumn("TASK_STATUS", "SERVER_UPDATED");
			// orgId goes through toString before parsing, so it may arrive as a JSON number or a
			// numeric string.
			Criteria c = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), Long.parseLong(queryParams.get("orgId").toString()), 0);
			c = c.and(new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), (String)queryParams.get("taskName"), 0));
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e) {
			e.printStackTrace();
			// The error path replies with the same empty object, then returns so the response is
			// not written twice.
			JsonResponse.getInstance().sendResponse(response, retVal.toString());
			return;
		}
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
	
	public void checkInstantTaskStatus(HttpServletRequest request, HttpServletResponse response) {
		JSONObject retVal = new JSONObject();
		try {
			JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
			// scheduleId goes through toString, so it may arrive as a number or a string.
			String scheduleId = queryParams.get("scheduleId").toString();
			Boolean isTaskRunning = ScheduleUtil.checkInstantTaskStatus(scheduleId, null);
			retVal.put("isTaskRunning", isTaskRunning);	
		}
		catch(Exception e) {
			e.printStackTrace();
		}	
		// The reply is always sent. If the lookup failed, it is an empty object without
		// isTaskRunning.
		JsonResponse.getInstance().sendResponse(response, retVal.toString());
	}
}
