package com.calvodex.erp.client.admin.reportscheduling;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.DynaActionForm;

/**
 * Form of the report schedule pages. The schedule fields are the dynamic properties of the form
 * bean in the Struts configuration: scheduleName, scheduleDescription, reportId and organizationId
 * (java.lang.Long), scheduleFrequency (daily, weekly, monthly or onlyOnce), hours, minutes, date
 * (yyyy-MM-dd), weekDay, monthDay, the reporting period of each frequency (dailyPeriod,
 * weeklyPeriod, monthlyPeriod, onlyOncePeriod with customInputFromDate and customInputToDate),
 * reportFormat, storagePath, emailNotification and isZipFile (java.lang.Boolean), mailAddress,
 * mailSubject, mailContent and sendingOptions; all others java.lang.String. The report's inputs
 * and filters are kept beside them.
 */
public class ReportSchedulerBean extends DynaActionForm {

	private static final long serialVersionUID = 1L;

	private Map<String, String> inputValues = new HashMap<String, String>();
	private Map<Long, Map<String, Object>> inputElements = new HashMap<Long, Map<String, Object>>();
	private List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>();
	private Map<String, Map<String, String>> filterInputs = new HashMap<String, Map<String, String>>();

	public Map<String, String> getInputValues() {
		return inputValues;
	}

	public void setInputValues(Map<String, String> inputValues) {
		this.inputValues = inputValues;
	}

	public Map<Long, Map<String, Object>> getInputElements() {
		return inputElements;
	}

	public void setInputElements(Map<Long, Map<String, Object>> inputElements) {
		this.inputElements = inputElements;
	}

	public List<Map<String, Object>> getFilterList() {
		return filterList;
	}

	public void setFilterList(List<Map<String, Object>> filterList) {
		this.filterList = filterList;
	}

	public Map<String, Map<String, String>> getFilterInputs() {
		return filterInputs;
	}

	public void setFilterInputs(Map<String, Map<String, String>> filterInputs) {
		this.filterInputs = filterInputs;
	}

	/**
	 * Starts a new schedule: no report inputs or filters, the reports stored under
	 * server.dir/schedule-reports, for the organization selected in the session.
	 */
	public void resetBean(HttpServletRequest request, String reportCatType) {
		inputValues = new HashMap<String, String>();
		inputElements = new HashMap<Long, Map<String, Object>>();
		filterList = new ArrayList<Map<String, Object>>();
		filterInputs = new HashMap<String, Map<String, String>>();
		set("storagePath", System.getProperty("server.dir") + File.separator + "schedule-reports");
		Object orgId = request.getSession().getAttribute("orgId");
		if (orgId != null && !"O365".equalsIgnoreCase(reportCatType)) {
			set("organizationId", Long.valueOf(orgId.toString()));
		}
	}

	/**
	 * Back to a daily schedule at midnight, today's date, with no reporting periods chosen.
	 */
	public void resetScheduleType(ResourceBundle resourceBundle) {
		set("scheduleFrequency", "daily");
		set("hours", "0");
		set("minutes", "0");
		set("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		for (String period : new String[]{"dailyPeriod", "weeklyPeriod", "monthlyPeriod", "onlyOncePeriod", "customInputFromDate", "customInputToDate"}) {
			set(period, null);
		}
	}

	/**
	 * Fills the form from a stored schedule (the details ReportSchedulerView.getScheduleDetails
	 * gives).
	 */
	public void setScheduleDetails(Hashtable schedulerDetails, ResourceBundle resourceBundle, HttpServletRequest request) {
		set("scheduleName", schedulerDetails.get("scheduleName"));
		set("scheduleDescription", schedulerDetails.get("scheduleDescription"));
		set("reportId", schedulerDetails.get("reportId") != null ? Long.valueOf(schedulerDetails.get("reportId").toString()) : null);
		set("organizationId", schedulerDetails.get("organizationID") != null ? Long.valueOf(schedulerDetails.get("organizationID").toString()) : null);
		set("reportFormat", schedulerDetails.get("reportFormat"));
		set("storagePath", schedulerDetails.get("storagePath"));
		set("hours", toString(schedulerDetails.get("hours")));
		set("minutes", toString(schedulerDetails.get("minutes")));
		Object mailNotification = schedulerDetails.get("isMailNotificationEnabled");
		set("emailNotification", mailNotification != null && Boolean.parseBoolean(mailNotification.toString()));
		set("mailAddress", schedulerDetails.get("toMailAddress"));
		set("mailSubject", schedulerDetails.get("mailSubject"));
		set("mailContent", schedulerDetails.get("mailContent"));
		set("sendingOptions", schedulerDetails.get("sendingOptions"));
		Object zipFile = schedulerDetails.get("isZipFile");
		set("isZipFile", zipFile != null && Boolean.parseBoolean(zipFile.toString()));
	}

	/**
	 * Sets the frequency of a stored schedule (Daily, Weekly, Monthly or OnlyOnce) with its day or
	 * date and, for a report that takes a period (reportType inputDays or inputDate), the stored
	 * reporting period (reportingPeriod, and reportFrom/reportTo for a custom one-time period).
	 */
	public void setScheduleInputPeriod(Hashtable schedulerDetails, Map<String, String> inputPeriodValues, String reportType, String scheduleType) {
		String frequency = "daily";
		if ("Weekly".equalsIgnoreCase(scheduleType)) {
			frequency = "weekly";
			set("weekDay", toString(schedulerDetails.get("dayOfWeek")));
		} else if ("Monthly".equalsIgnoreCase(scheduleType)) {
			frequency = "monthly";
			set("monthDay", toString(schedulerDetails.get("dateOfMonth")));
		} else if ("OnlyOnce".equalsIgnoreCase(scheduleType)) {
			frequency = "onlyOnce";
			set("date", schedulerDetails.get("yearOfDecade") + "-" + schedulerDetails.get("monthOfYear") + "-" + schedulerDetails.get("dateOfMonth"));
		}
		set("scheduleFrequency", frequency);
		if (reportType != null && !reportType.isEmpty() && inputPeriodValues != null) {
			String period = inputPeriodValues.get("reportingPeriod");
			set(frequency + "Period", period);
			if (frequency.equals("onlyOnce") && "custom".equalsIgnoreCase(period)) {
				set("customInputFromDate", inputPeriodValues.get("reportFrom"));
				set("customInputToDate", inputPeriodValues.get("reportTo"));
			}
		}
	}

	private static String toString(Object value) {
		return value == null ? null : value.toString();
	}
}
