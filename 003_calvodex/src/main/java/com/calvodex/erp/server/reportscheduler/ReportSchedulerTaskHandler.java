/*
 * Runs one saved report schedule end to end and records how the run went. It reads the schedule's
 * rows, picks the report's data object and custom view, and points audit SQL at a per-category
 * table. It then gathers inputs, period text and filters into maps, creates a timestamped output
 * folder, exports the report, and optionally zips and mails it. The helper methods compute the
 * date ranges and period labels that go into those maps, and turn the output path into a relative
 * form. Every label comes from the shared bundle, and a status row keyed by the audit ID is
 * written at the end of every run that doesn't fail while writing it.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.ReportSchedulerExportUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.mail.SendFailedException;

public class ReportSchedulerTaskHandler {
	/**
	 * Loaded once when the class is initialised and shared by every method here except setPeriod,
	 * which uses the bundle passed to it; every status message and export label is a key looked up
	 * in it.
	 */
	private static java.util.ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * Status and message start as the success text, and only a caught exception changes them. The
	 * audit row is written after the try block, so it is written on success, on a caught failure,
	 * and also when the schedule rows are missing, with storagePath and fileName still null. Only
	 * exceptions thrown while writing that row reach the caller.
	 */
	public static void runSchedulerReport(Long scheduleID, Long auditID) throws Exception {
		String message = rb.getString("erp.admin.reportScheduling.schedule_run_successfully");
		String scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_successfully");

		String storagePath = null;
		String fileName = null;
		// Name of the view looked up for the report's custom view; a non-zero id means an export
		// view is used instead of the plain report view.
		String viewName = "GROUPING";

		try {

			Persistence persistence = CommonUtil.getPersistence();
			DataObject reportScheduleDO = persistence.getForPersonality("ScheduleReports_pers",
					new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));

			// Both tables must have rows. If either is empty nothing runs, and the success message
			// is still recorded.
			if (reportScheduleDO.size("Schedule") > 0 && reportScheduleDO.size("ReportScheduler") > 0) {

				Long reportId = 1L;
				Long catId = -1L;
				Long repConId = -1L;
				String schemaTableName = null;
				String tableName = null;
				Map<String, Object> inputDataMap = new HashMap<String, Object>();
				Row reportSchedulerRow = reportScheduleDO.getFirstRow("ReportScheduler");
				reportId = (Long) reportSchedulerRow.get("REPORT_ID");
				String reportType = (String) reportSchedulerRow.get("FILE_FORMAT");
				DataObject dataObject = null;
				long cvId = ReportAPI.getCvId(reportId);

				AuditCVGenerator.getInstance();
				Long uniqueID = AuditCVGenerator.getGroupingViewRow(cvId, viewName);

				// With a grouping view, the export data object is used and cvId moves to the
				// export view's id, unless that object reports size -1 for Reports. In that case
				// the plain report data object is loaded and the original cvId is kept.
				if (uniqueID != 0) {
					dataObject = ReportAPI.getExportDataObject(reportId);
					if (dataObject.size("Reports") == -1) {
						dataObject = ReportAPI.getReportDataObject(reportId);
					} else {
						AuditCVGenerator.getInstance();
						cvId = AuditCVGenerator.getExportCvId(uniqueID);

					}
				} else {
					dataObject = ReportAPI.getReportDataObject(reportId);
				}

				Table audRepConfig = Table.getTable("AUDReportConfig");
				SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
				sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
				sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
				sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
				DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);

				Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId,
						QueryConstants.EQUAL);
				Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);

				// When several config rows match, the last one read wins; with none, both ids stay
				// -1 and the table rewrite below is skipped.
				while (configItr.hasNext()) {
					Row configRow = configItr.next();
					repConId = (Long) configRow.get("REPORT_CONFIG_ID");
					catId = (Long) configRow.get("CATEGORY_ID");
				}

				if (repConId != -1 && catId != -1) {
					Table table = Table.getTable("AUDCategories");
					SelectQuery query = new SelectQueryImpl(table);
					query.addSelectColumn(Column.getColumn("AUDCategories", "SCHEMA_TABLE"));
					query.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
					DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);

					c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
					Iterator<Row> audCatItr = audCategoriesDO.getRows("AUDCategories", c);
					while (audCatItr.hasNext()) {
						Row audCatRow = (Row) audCatItr.next();
						schemaTableName = (String) audCatRow.get("SCHEMA_TABLE");
					}
					if (schemaTableName != null) {
						// The ids are appended with no separator: schema table "AuditLog",
						// category 5 and config 12 give "AuditLog512".
						tableName = schemaTableName + catId + repConId;
						if (tableName != null) {
							// Point the report's SQL at the audit category's own table
							Criteria criteria = new Criteria(Column.getColumn("SQLQuery", "CV_ID"), cvId,
									QueryConstants.EQUAL);
							// Edits only the in-memory data object that is later handed to the
							// export; nothing here writes the changed SQL back. The row is found
							// by cvId, which may already be the export view's id.
							Row sqlRow = dataObject.getRow("SQLQuery", criteria);
							sqlRow.set("SQL_STRING",
									AuditCVGenerator.replaceValue((String) sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
							sqlRow.set("COUNT_SQL_STRING", AuditCVGenerator.replaceValue((String) sqlRow.get("COUNT_SQL_STRING"),
									"%TABLE_NAME%", tableName));
							dataObject.updateRow(sqlRow);
						}
					}
				}

				Row reports=dataObject.getFirstRow("Reports");
				String reportName=(String) reports.get("REPORT_NAME");				
				
				// TITLE holds a bundle key, not display text, so it is resolved through rb.
				String displayName=rb.getString((String) reports.get("TITLE"));
				
				Long orgId = Long.parseLong(reportSchedulerRow.get("ORG_ID").toString());
				String taskDependency = (String) reports.get("TASK_DEPENDENCY");
				
				// The collected time is stored in GMT and is converted only when TIMEZONE is set
				// to something other than GMT. The heading and value are added only when a time
				// exists.
				Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId, taskDependency);
				String timeZone = CommonUtil.getSymParameter("TIMEZONE");
				
				if (taskCollectedTime != null) {
					if (timeZone != null && !timeZone.equalsIgnoreCase("GMT")) {
						taskCollectedTime = TimeUtil.converToLocalTimeZone(taskCollectedTime);
					}
					inputDataMap.put("task_collected_time_heading", rb.getString("erp.report.common.export.data_collected_time"));
					inputDataMap.put("task_Collected_time_value",TimeUtil.formatTimeStamp(TimeUtil.getDateFormat()+" "+TimeUtil.getTimeFormat(), taskCollectedTime).toString());
				}
				
				Map<String, String> inputValues = ReportSchedulerEdit.getScheduleReportInputs(scheduleID);				
				Map<String, String> inputPeriod = ReportSchedulerEdit.getScheduleReportInputPeriod(scheduleID);	
				
				// setPeriod reads QUERY_TIME_ZONE to decide whether to build its calendar in GMT
				// or in the default zone.
				if(timeZone.equalsIgnoreCase("GMT")) {
					inputValues.put("QUERY_TIME_ZONE", "GMT");
				}
				else {
					inputValues.put("QUERY_TIME_ZONE", CommonUtil.getLocalTimeZone());
				}
				
				// Stored as strings because inputValues is a String map; setDate and the handler
				// key below parse orgId back out of it.
				Boolean isMultipleTable=(Boolean) reports.get("IS_MULTIPLE_TABLE");
				inputValues.put("isMultipleTable", isMultipleTable.toString());
				inputValues.put("orgId", orgId.toString());

				String date = ReportAPI.getDataCollectedDate(reportId, orgId);
				
				String inputDate = (String) inputValues.get("inputDate");
				// A date already saved with the schedule wins; otherwise the report's
				// data-collected date is used, and setDate may still overwrite it below.
				if (inputDate == null) {
					inputValues.put("inputDate", date);
				}
				
				// Empty when the schedule has no account, and parsed as a number only for O365
				// categories.
				String accountId = (reportSchedulerRow.get("O365_ACCOUNT_ID") == null)?"":reportSchedulerRow.get("O365_ACCOUNT_ID").toString();
				inputValues.put("accountId", accountId);

				List<Map<String, Object>> cvList = new ArrayList<Map<String, Object>>();
				// Grouped reports export every export-view id under cvId; other reports build
				// their view list from the run inputs.
				if (uniqueID != 0) {
					cvList = CustomViewAPI.getExportCvIdArray(dataObject, cvId);
				} else {
					cvList = CustomViewAPI.getReportCvIdArray(dataObject, inputValues);
				}
				DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
				List<Map<String, Object>> filterList = FilterUtil.getFilterDetails(filterDataObject, orgId.toString(), null, true);
				Map<String, Map<String, String>> filterInputs = new HashMap<String, Map<String, String>>();
				filterInputs = ReportSchedulerEdit.getFilterInputValues(scheduleID, filterList);

				Row scheduleRow = reportScheduleDO.getFirstRow("Schedule");
				String scheduleName = (String) scheduleRow.get("SCHEDULE_NAME");

				Calendar cal = Calendar.getInstance();

				SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
				SimpleDateFormat dateFormat = new SimpleDateFormat(TimeUtil.getDateFormat());
				
				// The name is the sanitized schedule name plus a 24-hour HHmmss stamp. "Weekly"
				// run at 3:04:05 pm gives "Weekly150405".
				fileName = CommonUtil.specialCharactersHandler(scheduleName) + sdf.format(cal.getTime());

				String basePath = System.getProperty("server.dir");

				storagePath = (String) reportSchedulerRow.get("FILE_STORAGE_PATH");
				// The returned folder may be the fallback location rather than the configured one,
				// so everything after this line uses the returned value.
				storagePath = makeDirectory(CommonUtil.specialCharactersHandler(scheduleName), storagePath);

				inputDataMap.put("logoImagePath", basePath + File.separator + "webapps" + File.separator + "erp"
						+ File.separator + "images" + File.separator + "export_logo.jpg");
				inputDataMap.put("report_title", displayName);
				
				String orgText = rb.getString("erp.report.common.input_element_for_export_text_organization");
				String orgName = (String) OrgSettingsUtil.getOrganizationDetails(orgId).get("OrgName");
				String reportCatType = (String) ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
				// For O365 categories the organization label and name are replaced by the
				// account's user name, which needs a numeric accountId.
				if(reportCatType.equalsIgnoreCase("O365")) {
					orgText = rb.getString("erp.report.0365.reportscheduling.text_officeaccount");
					orgName = (String) O365AccountUtil.getAccountDetails(Long.parseLong(inputValues.get("accountId"))).get("USER_NAME");
				}
				
				inputDataMap.put("organization_text", orgText);
				inputDataMap.put("organization", orgName);
				inputDataMap.put("exported_time", MessageFormat
						.format(rb.getString("erp.admin.scheduling.exported_time_text"), dateFormat.format(cal.getTime())));
				
				String period = null;
				// reportInput picks how the period is built. inputPeriodReport needs a saved
				// reportingPeriod. inputDateReport calls setDate, which also rewrites inputDate.
				// noInput uses today's date. Any other value leaves period null, so no period line
				// is exported.
				if(inputValues.get("reportInput").equalsIgnoreCase("inputPeriodReport")) {
					if((String)inputPeriod.get("reportingPeriod")!=null) {
						String reportingPeriod=(String) inputPeriod.get("reportingPeriod");
						period = setPeriod(rb, reportingPeriod, inputValues, inputPeriod);
					}
				}
				else if (inputValues.get("reportInput").equalsIgnoreCase("inputDateReport")) {
					period = setDate(reportId, inputValues);
				}
				else if (inputValues.get("reportInput").equalsIgnoreCase("noInput")) {
					period = setReportPeriod();
				}
				if (period != null) {
					inputDataMap.put("time_period_text",rb.getString("erp.report.common.input_element_for_export_text_period"));
					inputDataMap.put("time_Period", period);
				}
				
				String reportHandlerClass = (String) reports.get("HANDLER");
				// The handler is created by reflection through its no-arg constructor and must
				// implement ReportHandler. Data is gathered before the export, keyed by account id
				// for O365 categories and by org id otherwise; orgId is reassigned to that key.
				if (reportHandlerClass != null) {
					Class classToInvoke = Class.forName(reportHandlerClass.trim());

					ReportHandler reportHandler = (ReportHandler) classToInvoke.newInstance();
					String key=reportCatType.equalsIgnoreCase("O365")?inputValues.get("accountId"):inputValues.get("orgId");
					orgId=Long.parseLong(key);
					reportHandler.gatherReportData(reportId, orgId);
				}

				inputDataMap.put("isPrintableView", false);
				
				// This one report name is routed to a dedicated export that receives no data
				// object, view list or filters.
				if(reportName.equalsIgnoreCase("Organization Traffic Summary")) {
					ReportSchedulerExportUtil.exportOrgSummaryTraf(rb, inputDataMap, inputValues, reportType, storagePath, fileName);
				} else {
					ReportSchedulerExportUtil.exportReport(rb, dataObject, cvList, inputDataMap, inputValues, reportType, filterInputs, filterList,storagePath,fileName);
				}
				// The export got the bare name; the extension is added afterwards for the mail and
				// the audit row, so "Weekly150405" with "pdf" becomes "Weekly150405.pdf".
				fileName = fileName + "." + reportType;
				
	
				Boolean mailReport = (Boolean) reportSchedulerRow.get("IS_MAIL_NOTIFICATION_ENABLED");
				// Zipping happens only for attachment sending, when the zip flag is set or the
				// format is html. The mail is sent for every sending option, and its result
				// replaces the success message.
				if(mailReport) {
					String sendingOptions = (String) reportSchedulerRow.get("SENDING_OPTIONS");
					if(sendingOptions.equalsIgnoreCase("ATTACHMENT")) {
						Boolean isZipFile=(Boolean) reportSchedulerRow.get("IS_ZIP_FILE");
						
						if(isZipFile || reportType.equalsIgnoreCase("html")) {
							ZipUtil.addToZip(scheduleID, storagePath);
						}
						
					}
					String[] MailId = null;
					String mailAddress = (String) reportSchedulerRow.get("TO_MAIL_ADDRESS");
	
					// Split on commas only, so any spaces around an address stay in that entry.
					MailId = mailAddress.split(",");
					
					message = SendMailAPI.sendAttachedMail(MailId, scheduleName, storagePath, scheduleID, rb , fileName);
					
				}
			}

		} catch (FileNotFoundException ex) {
			// Each catch marks the run failed and picks a message by exception type, and the stack
			// trace is only printed.
			scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			message = rb.getString("erp.admin.reportScheduling.file_not_found");
			ex.printStackTrace();
		}
		catch (NullPointerException ex) {
			// Any NullPointerException raised during the run gets the mail-server-settings
			// message, whatever step raised it.
			scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			message = rb.getString("erp.admin.reportScheduling.provide_mail_server_settings");
			ex.printStackTrace();
		}
		catch (IndexOutOfBoundsException ex) {
			// IndexOutOfBoundsException and IllegalArgumentException both map to the no-data
			// message.
			scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			message = rb.getString("erp.admin.reportScheduling.schedule_run_no_data_available");
			ex.printStackTrace();
		}
		catch (SendFailedException ex) {
			scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			message = rb.getString("erp.admin.reportScheduling.schedule_run_mail_sending_failed");
			ex.printStackTrace();
		}
		catch(IllegalArgumentException ex) {
			scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			message = rb.getString("erp.admin.reportScheduling.schedule_run_no_data_available");
			ex.printStackTrace();
		}
		catch (Exception ex) {
			// Covers everything not matched above, including a ParseException from setPeriod or a
			// failed handler class load.
			scheduleStatus = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			message = rb.getString("erp.admin.reportScheduling.schedule_run_failed");
			ex.printStackTrace();
		}
		// Folder and file are joined with a literal backslash; getURL turns backslashes into
		// forward slashes only for paths under the server's schedule-reports folder.
		updateReportFolderDetails((storagePath + "\\" + fileName), message, auditID, scheduleStatus);

	}

	/**
	 * Upsert keyed on AUDIT_ID: it updates the first existing mapping row, or adds a new one when
	 * none exists.
	 */
	private static void updateReportFolderDetails(String storagePath, String message, Long auditId, String scheduleStatus)
			throws Exception {

		// urlStr is null here, so getURL yields at most a relative path, never a full URL.
		String filePath = getURL(storagePath, null);

		Criteria criteria = new Criteria(new Column("ReportSchedulerAuditMapping", "AUDIT_ID"), auditId,
				QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("ReportSchedulerAuditMapping", criteria);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ReportSchedulerAuditMapping");
			row.set("AUDIT_ID", auditId);
			row.set("DIRECTORY_NAME", filePath);
			row.set("MESSAGE", message);
			row.set("STATUS", scheduleStatus);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} else {
			Row row = new Row("ReportSchedulerAuditMapping");
			row.set("AUDIT_ID", auditId);
			row.set("DIRECTORY_NAME", filePath);
			row.set("MESSAGE", message);
			row.set("STATUS", scheduleStatus);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		}

	}

	/**
	 * Paths that start with a backslash, or that are not under <server.dir>/schedule-reports, are
	 * returned unchanged. For example, with server.dir "/srv",
	 * "/srv/schedule-reports/<day>/Weekly150405\Weekly150405.pdf" becomes
	 * "../schedule-reports/<day>/Weekly150405/Weekly150405.pdf".
	 */
	private static String getURL(String storagePath, String urlStr) throws Exception {
		if (!storagePath.startsWith("\\")) {
			String filePath = System.getProperty("server.dir") + File.separator + "schedule-reports";
			if (storagePath.startsWith(filePath)) {
				int index = storagePath.indexOf("schedule-reports");
				String relativePath = ".." + File.separator + storagePath.substring(index);

				if (urlStr != null) {
					String currentSecurityLevel = CommonUtil.getSymParameter("ENABLE_HTTPS");
					// The host name and port are looked up only when a full URL is built.
					Integer portNumber = new Integer(CommonUtil.getSymParameter("PORT_NUMBER"));
					String hostName = java.net.InetAddress.getLocalHost().getHostName();

					// Only the value "true" switches to the HTTPS port parameter and the "https"
					// scheme; otherwise the parameter's own value, lowercased, is used as the
					// scheme.
					if (currentSecurityLevel.equalsIgnoreCase("true")) {
						portNumber = new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER"));
						currentSecurityLevel = "https";
					}
					storagePath = currentSecurityLevel.toLowerCase() + "://" + hostName + ":" + portNumber
							+ relativePath;
				} else {
					storagePath = relativePath;
				}
				// Applied to both the relative path and the URL, so every separator in the result
				// is a forward slash.
				storagePath = storagePath.replace("\\", "/");
			}
		}
		return storagePath;
	}

	/**
	 * Compares the report's data-collected date with today, both as yyyy-MM-dd text. A match uses
	 * today; anything else uses yesterday. The chosen day overwrites inputDate and is shown in
	 * "MMM dd,yyyy" inside the last-run text. The US calendar locale affects only week fields; the
	 * formatters use the default locale and zone.
	 */
	public static String setDate(Long reportId, Map<String, String> inputValues) {
		String period = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd,yyyy");
		Calendar cal = Calendar.getInstance(Locale.US);
		String today = sdf.format(cal.getTime());
		long orgId = Long.parseLong(inputValues.get("orgId"));
		String date = ReportAPI.getDataCollectedDate(reportId, orgId);
		if (date.equalsIgnoreCase(today)) {
			inputValues.put("inputDate", sdf.format(cal.getTime()));
			period = MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),
					displayFormat.format(cal.getTime()));
		} else {
			cal.add(Calendar.DATE, -1);
			inputValues.put("inputDate", sdf.format(cal.getTime()));
			period = MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),
					displayFormat.format(cal.getTime()));
		}
		return period;
	}

	/**
	 * The time parts in the patterns are literal text, so each bound is a whole-day string such as
	 * "<day> 00:00:00.0" for from and "<day> 23:59:59.0" for to. An unrecognised period leaves
	 * both null, and they go into the text and the map as null.
	 */
	public static String setPeriod(ResourceBundle rb, String reportingPeriod, Map<String, String> inputValues,
			Map<String, String> inputPeriod) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00.0");
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd 23:59:59.0");
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String period = null;
		String from = null;
		String to = null;
		Calendar cal = Calendar.getInstance();
		// In GMT mode the calendar and all three formatters share the GMT zone, so the day
		// boundaries are GMT days.
		if(inputValues.get("QUERY_TIME_ZONE").equalsIgnoreCase("GMT")) { //No I18N
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
			sdf.setTimeZone(cal.getTimeZone());
			sdf1.setTimeZone(cal.getTimeZone());
			formatter.setTimeZone(cal.getTimeZone());
		}
		if (reportingPeriod.equalsIgnoreCase("yesterday")) {
			cal.add(Calendar.DATE, -1);//To get a date one day before
			from = sdf.format(cal.getTime());//To get from date
			to = sdf1.format(cal.getTime());//To get till date
		} else if (reportingPeriod.equalsIgnoreCase("today")) {
			from = sdf.format(cal.getTime());//To get from date
			to = sdf1.format(cal.getTime());
		} else if (reportingPeriod.equalsIgnoreCase("thisWeek")) {
			to = sdf1.format(cal.getTime());//To get the end of today
			// Moves to the locale's first day of the current week; on a Wednesday with Sunday as
			// first day, from is that week's Sunday and to is the end of today.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			from = sdf.format(cal.getTime());//To get first date of this week
		} else if (reportingPeriod.equalsIgnoreCase("lastWeek")) {
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this always gives the previous
			// Sunday to Saturday. On Wednesday the 17th (value 4): 17-6-4 = 7 is Sunday, and +6
			// gives Saturday the 13th. Values below 1 roll back into the previous month.
			cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 6 - cal.get(Calendar.DAY_OF_WEEK));
			from = sdf.format(cal.getTime());
			cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 6);
			to = sdf1.format(cal.getTime());//last day of last week
		} else if (reportingPeriod.equalsIgnoreCase("last7Days")) {
			to = sdf1.format(cal.getTime());
			// to is the end of today and from is seven days back, so the range covers eight
			// calendar days, for example the 10th through the 17th.
			cal.add(Calendar.DATE, -7);
			from = sdf.format(cal.getTime());//to form the from date
		} else if (reportingPeriod.equalsIgnoreCase("lastMonth")) {
			// Setting the day to 1 before subtracting a month keeps the 31st from spilling over;
			// getActualMaximum then gives the last day, from 28 to 31.
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, -1);
			from = sdf.format(cal.getTime());
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			to = sdf1.format(cal.getTime());
		} else if (reportingPeriod.equalsIgnoreCase("last30Days")) {
			to = sdf1.format(cal.getTime());
			cal.add(Calendar.DATE, -30);
			from = sdf.format(cal.getTime());//to form the from date
		} else if (reportingPeriod.equalsIgnoreCase("custom")) {
			// Both saved bounds must parse as yyyy-MM-dd; otherwise ParseException propagates to
			// the caller.
			String date = inputPeriod.get("reportFrom");
			Date fromDate = formatter.parse(date);
			from = sdf.format(fromDate);
			date = inputPeriod.get("reportTo");
			Date toDate = formatter.parse(date);
			to = sdf1.format(toDate);
		}
		period = rb.getString("erp.common.text_from") + "  " + from + "  "
				+ rb.getString("erp.common.text_to") + "  " + to;
		// The export reads FROM and TO from inputValues, so these bounds take effect only through
		// this map.
		inputValues.put("FROM", from);
		inputValues.put("TO", to);
		return period;
	}

	/**
	 * Builds <filePath>/<MMMddyyyy>/<scheduleName><HHmmss> from its own clock reading. If the
	 * configured folder cannot be created, it switches to ../schedule-reports under the working
	 * directory. The fallback path is returned even if creating it also fails. Exceptions are
	 * printed and rethrown.
	 */
	public static String makeDirectory(String scheduleName, String filePath) throws Exception {
		String dir = "";
		String targetPath="";
		try
		{
			Long time = System.currentTimeMillis();
	        Date date = new Date(time.longValue());
	 
	        String dateFormat = "MMMddyyyy";
	        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
	        String timeFormat = "HHmmss";
	        SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
	        String formattedCurrentDate = simpleDateFormat.format(date);
	        String formattedCurrentTime = timeFormatter.format(date);
	 
	        dateFormat = "MMM dd,yyyy";
	       
	        // Produces <filePath>/<MMMddyyyy>/<scheduleName><HHmmss>. The caller writes the export
	        // into whatever path is returned, so a fallback location is passed on.
	        dir = formattedCurrentDate + File.separator + scheduleName + formattedCurrentTime;
	         // A trailing separator on the configured path is not doubled: "reports" and "reports"
	         // plus a separator give the same result.
	         targetPath = filePath.endsWith(File.separator) ? (filePath + dir) : (filePath + File.separator + dir);
	        File f = new File(targetPath);
			if (!f.exists()) {
	            boolean isCustomDirCreated = f.mkdirs();
	            // Fall back to the default reports folder when the configured path can't be created
	            if(!isCustomDirCreated)
	            {
	            	targetPath = ".." + File.separator + "schedule-reports" + File.separator + dir;
	            	f = new File(targetPath);
	    			if (!f.exists())
	    				f.mkdirs();
	            }
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return targetPath;
	}

	/**
	 * Returns the last-run text for today's date as "MMM dd,yyyy", using GMT when the TIMEZONE
	 * parameter is GMT and the default zone otherwise.
	 */
	public static String setReportPeriod()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
		Calendar cal = Calendar.getInstance();
		if(CommonUtil.getSymParameter("TIMEZONE").equalsIgnoreCase("GMT")) {
			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
			sdf.setTimeZone(cal.getTimeZone());
		}
		return MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"), sdf.format(cal.getTime()));
	}
}
