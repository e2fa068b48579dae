/*
 * Static helpers that read report categories, reports, per-organization report configuration and
 * schedule rows through the persistence layer and turn them into ids, maps, JSON arrays or display
 * strings for report scheduling. The two report listings, and the default-report lookup when an
 * organization id is given, pass each report through isCustomreport, which checks the
 * AUDReportConfig rows for that report against the organization. Most read methods catch every
 * exception, print its stack trace and return whatever they had built so far (0, an empty or
 * partial collection, an empty string or null). The schedule-name check, the element-map lookup
 * and the initial query of the bulk delete let exceptions reach the caller. Calls share no data
 * beyond the logger, so the methods need no particular call order.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, with the logger as the sole static field. The earlier
 * methods trace through EmpUtil.emplog, while the later ones log at CONFIG level on logger.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ReportSchedulerUtil {

	// java.util.logging returns one instance per name, so this logger is shared with any other
	// code that asks for the same name.
	private static Logger logger = Logger.getLogger("ERPLogger");

	public static final String SCHEDULE_TYPE_DAILY = "Daily";
	public static final String SCHEDULE_TYPE_WEEKLY = "Weekly";
	public static final String SCHEDULE_TYPE_MONTHLY = "Monthly";
	public static final String SCHEDULE_TYPE_ONLY_ONCE = "OnlyOnce";
	public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS = "Repeat For Every N Days";
	public static final String CLEANUP_TASK = "Cleanup Task";
	public static final String REPORT_SCHEDULING = "ReportScheduling";

	// Returns the REPORT_CATEGORY_ID of the first ReportCategories row for reportCatType once rows
	// are sorted on PRIORITY. It returns 0 when nothing matches or the query fails. Only the first
	// row is read, so when several categories share a type, PRIORITY decides which one is the
	// default.
	public static long getDefaultReportCategoryId(String reportCatType) {
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportCategoryId: getDefaultReportCategoryId Method Begin...");
		long reportCategoryId = 0l;
		try {
			Table table1 = Table.getTable("ReportCategories");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));

			Criteria c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), reportCatType, 0);
			sq.setCriteria(c);

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("ReportCategories");
			if (iterator.hasNext()) {
				Row row = iterator.next();
				reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportCategoryId: getDefaultReportCategoryId Method End...");
		return reportCategoryId;
	}

	// Walks the reports of one category in SUB_CATEGORY_ID, PRIORITY, REPORT_ID order. With a null
	// orgid the first report wins; otherwise the first one isCustomreport accepts for that
	// organization wins. Returns 0 when there are no reports, none passes the check, or the query
	// throws. Example: with reports 40, 41 and 42 in that order, 40 configured only for
	// organization 9, 41 with no config row, and orgid 5, the result is 41.
	public static long getDefaultReportId(long reportCategoryId, Long orgid) {
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportId: getDefaultReportId Method Begin...");
		long reportId = 0l;
		try {
			Table table1 = Table.getTable("Reports");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), reportCategoryId, 0);
			sq.setCriteria(c);
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "SUB_CATEGORY_ID"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "REPORT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);

			Iterator<Row> iterator = dataObject.getRows("Reports");
			while (iterator.hasNext()) {
				Row reportRow = iterator.next();
				// Each candidate costs one isCustomreport call with its own query; the loop stops
				// at the first accepted report.
				if (orgid != null) {
					long tempReportId = (Long) reportRow.get("REPORT_ID");
					boolean isCustom = isCustomreport(tempReportId, orgid);
					if (isCustom) {
						reportId = tempReportId;
						break;
					}
					continue;
				}
				reportId = (Long) reportRow.get("REPORT_ID");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportId: getDefaultReportId Method End...");
		return reportId;
	}

	/**
	 * Method to construct a map with list of reports available. The map is laid out in the following format:
	 * {SubCategory1= {ReportID1 = Title1, ReportId2 = Title2}}
	 */
	public static Map<String, Map<Long, String>> getReports(ResourceBundle rb, long reportCategoryId, Long lorgId) {

		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: getReports Method Begin...");
		// LinkedHashMap keeps subcategories in the query's PRIORITY order and each inner map keeps
		// report order. A later subcategory whose localized name equals an earlier one replaces
		// that entry.
		Map<String, Map<Long, String>> reports = new LinkedHashMap<String, Map<Long, String>>();
		try {
			Table table1 = Table.getTable("Reports");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), reportCategoryId, 0);
			sq.setCriteria(c);

			Criteria c2 = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), reportCategoryId, 0);
			// The join pairs reports with subcategory rows on REPORT_CATEGORY_ID. c2 is never set
			// on the query; it only picks subcategory rows out of the fetched DataObject.
			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), Column.getColumn("Reports", "REPORT_CATEGORY_ID"), 0);
			Join join1 = new Join("Reports", "ReportsSubCategory", c1, 2);
			sq.addJoin(join1);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "REPORT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);

			// Subcategories and their reports are both filtered in memory from this one fetched
			// DataObject, so the listing itself needs a single database read.
			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", c2);
			while (iterator.hasNext()) {
				Map<Long, String> reportList = new LinkedHashMap<Long, String>();
				Row reportRow = iterator.next();
				// rb.getString throws when a key is missing; the catch below then returns the map
				// as built for the earlier subcategories.
				String subReportName = rb.getString((String) reportRow.get("SUB_CATEGORY_NAME"));

				Long subCategoryId = (Long) reportRow.get("SUB_CATEGORY_ID");
				Criteria c3 = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCategoryId, 0);
				// Reports are tied to the subcategory by SUB_CATEGORY_ID within the fetched rows.
				// A subcategory with no accepted reports still gets an empty inner map.
				Iterator<Row> iterator2 = dataObject.getRows("Reports", c3);
				while (iterator2.hasNext()) {
					Row reportRow1 = iterator2.next();
					// The title is localized before the organization check, so a missing title key
					// ends the listing even for a report that would have been skipped.
					String name = rb.getString((String) reportRow1.get("TITLE"));
					Long reportId = (Long) reportRow1.get("REPORT_ID");
					boolean isCustom = isCustomreport(reportId, lorgId);
					if (!isCustom) {
						continue;
					}
					reportList.put((Long) reportId, name);
				}
				reports.put(subReportName, reportList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: getReports Method End...");
		return reports;
	}

	// Decides whether reportId is available to lorgId from AUDReportConfig. Without any row for
	// the report it is available to every organization; otherwise it is available only when some
	// row's ORG_ID equals lorgId. Example: rows for organizations 5 and 7 with lorgId 7 set false
	// on the first row, then true on the second, and the loop stops.
	public static boolean isCustomreport(Long reportId, Long lorgId) {

		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: isCustomreport Method Begin...");
		boolean isCustom = true;

		try {
			Table table1 = Table.getTable("AUDReportConfig");
			SelectQuery sq = new SelectQueryImpl(table1);

			sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
			sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
			// The query selects three columns with no criteria, so every config row is fetched on
			// each call and then narrowed to reportId in memory by reportCrit.
			DataObject reportconfigDO = CommonUtil.getPersistence().get(sq);

			Criteria reportCrit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, 0);

			Iterator<Row> configItr = reportconfigDO.getRows("AUDReportConfig", reportCrit);
			if (!configItr.hasNext()) {
				return true;
			}
			// When several config rows match, the result is true if any of them is for the organization. Any
			// failure, including a null lorgId reaching compareTo, keeps the value the result had
			// at that point.
			while (configItr.hasNext()) {
				Row reportRow = configItr.next();
				Long org = (Long) reportRow.get("ORG_ID");
				if (org.compareTo(lorgId) == 0) {
					isCustom = true;
					break;
				} else {
					isCustom = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: isCustomreport Method End...");
		return isCustom;
	}

	public static DataObject getScheduleElementDao(long reportId) throws Exception {
		return getScheduleElementDao(reportId, false);
	}

	// Loads the ScheduleElement_pers personality for ScheduleReportElementMap rows with the given
	// REPORT_ID; query failures propagate to the caller.
	public static DataObject getScheduleElementDao(long reportId, boolean isEmberAPI) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		String tableName = "ScheduleReportElementMap";
		DataObject dao = persistence.getForPersonality("ScheduleElement_pers", new Criteria(Column.getColumn(tableName, "REPORT_ID"), reportId, 0));
		return dao;
	}

	public static Map<String, String> getReportInputValues(Long reportId, ResourceBundle resourceBundle, HttpServletRequest request) {
		return getReportInputValues(reportId, resourceBundle, request, false);
	}

	// Collects the report's input parameters through ReportParamsAPI. It then adds attachFileSize
	// for the two file-size reports, and isAppointment and maxDate for the appointment audit
	// category. Returns null if reading the report or its elements fails before the map exists, or
	// the map filled so far if a later step throws.
	public static Map<String, String> getReportInputValues(Long reportId, ResourceBundle resourceBundle, HttpServletRequest request, boolean isEmber) {
		Map<String, String> inputValues = null;
		try {
			DataObject dataObject = ReportAPI.getReportDataObject(reportId, isEmber);
			Map<String, Object> reportMap = ReportAPI.getReportDetails(dataObject);
			String reportName = (String) reportMap.get("REPORT_NAME");

			DataObject elementDataObject = ReportAPI.getElementDao(reportId, isEmber);
			inputValues = ReportParamsAPI.getInputParams(elementDataObject);
			String tableName = null;
			// Report names are compared case-insensitively with literal names. Any other report
			// leaves tableName null and gets no attachFileSize entry.
			if (reportName.equalsIgnoreCase("Messages By Attachment File Size")) {
				tableName = new String("MailboxAttachFileSizeKeys");
			} else if (reportName.equalsIgnoreCase("Attachments By File Size")) {
				tableName = new String("PublicAttachFileSizeKeys");
			}

			if (tableName != null) {
				String value = null;
				DataObject dao = CommonUtil.getPersistence().get(tableName, (Criteria) null);
				if (!dao.isEmpty()) {
					// Only the first row of the key table is read.
					Row fileSizeRow = dao.getRow(tableName);
					String relationalOperator = (String) fileSizeRow.get("RELATION_KEYWORD");
					// SIZE_KEYWORD is divided by 1024*1024 in long arithmetic, so the result is
					// rounded down: 5242880 gives 5, and anything below 1048576 gives 0.
					Long fileSize = (Long) fileSizeRow.get("SIZE_KEYWORD") / (1024 * 1024);
					// Example: RELATION_KEYWORD ">" and a size of 5 give ">  5 " followed by the
					// bundle text, with two spaces after the operator.
					value = relationalOperator + "  " + fileSize.toString() + " " + resourceBundle.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB");
				} else {
					value = new String(resourceBundle.getString("erp.report.common.mailboxContent.attachmentSizeNull"));
				}
				inputValues.put("attachFileSize", value);
			}

			Long categoryId = AuditCategoryHandler.getCategoryId(reportId);
			Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
			// categoryId is null-checked first, so reports without an audit category skip this
			// branch. If appointmentcatid is null, equals returns false.
			if ((categoryId != null) && (categoryId.equals(appointmentcatid))) {
				inputValues.put("isAppointment", "true");
				inputValues.put("maxDate", "180");//No I18N

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputValues;
	}

	// Returns true when at least one Schedule row matches scheduleName together with the second
	// criterion on SCHEDULE_ID. The starting value of true is always overwritten, and query
	// exceptions reach the caller.
	public static boolean scheduleNameExists(String scheduleName, Long scheduleId) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method Begin...");
		boolean scheduleNameExistsFlag = true;
		// The Persistence bean is looked up by name here, whereas the other methods go through
		// CommonUtil.
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		Criteria crit1 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
		Criteria crit2 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 1);
		DataObject scheduleDataObject = persistence.get("Schedule", crit1.and(crit2));
		scheduleNameExistsFlag = scheduleDataObject.size("Schedule") > 0;
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleNameExitstFlag : " + scheduleNameExistsFlag);
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method End...");
		return scheduleNameExistsFlag;
	}

	// Deletes, through ScheduleHandler, each schedule whose ReportScheduler row carries orgID.
	// Each deletion has its own try, so a failing schedule is printed and the rest are still
	// attempted. A failure of the initial query propagates.
	public static void deleteAllSchedules(Long orgID) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread() + "  deleteAllSchedules Method Begin...");
		Persistence persistence = CommonUtil.getPersistence();
		DataObject scheduleDataObject = persistence.get("ReportScheduler", new Criteria(Column.getColumn("ReportScheduler", "ORG_ID"), orgID, 0));
		Iterator<Row> scheduleRows = scheduleDataObject.getRows("ReportScheduler");
		while (scheduleRows.hasNext()) {
			Row scheduleRow = scheduleRows.next();
			try {
				ScheduleHandler.deleteSchedule((Long) scheduleRow.get("SCHEDULE_ID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		logger.log(Level.CONFIG, Thread.currentThread() + "  deleteAllSchedules Method End...");
	}

	// Turns a list of ids into a comma-separated string of display names from OrganizationalUnits
	// or Mailbox, limited to the organization that owns scheduleID. Returns an empty string when
	// no rows match or when anything throws.
	public static String transformIdtoValue(String ids, Long scheduleID, String tableName) {

		Long orgId = null;
		String values = "";
		Connection conn = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Row r = new Row();
			Criteria criteria = new Criteria(Column.getColumn("ReportScheduler", "SCHEDULE_ID"), scheduleID, 0);
			DataObject reportSchedulerDataObject = persistence.get("ReportScheduler", criteria);
			// orgId stays null when scheduleID has no ReportScheduler row. Binding it later then
			// throws on unboxing, and the method returns the empty string.
			if (reportSchedulerDataObject.size("ReportScheduler") > 0) {
				r = reportSchedulerDataObject.getRow("ReportScheduler");
				orgId = (Long) r.get("ORG_ID");
			}
			// The helper splits ids into the SQL fragment placed inside IN (...) and the array of
			// id strings. Exactly idArray.length ids plus orgId are bound, so the fragment must
			// hold one parameter per array element.
			HashMap queryMap = CommonUtil.getPreparedStatementInQuery(ids);

			String sqlParams = queryMap.get("sqlString").toString();
			String[] idArray = (String[]) (String[]) queryMap.get("data");

			conn = RelationalAPI.getInstance().getConnection();

			// tableName is matched case-insensitively to choose the query; each query selects one
			// name column, filtered by the id list and ORG_ID.
			if (tableName.equalsIgnoreCase("OrganizationalUnits")) {
				preparedStatement = conn.prepareStatement("SELECT NAME FROM ORGANIZATIONALUNITS WHERE OBJECT_GUID IN (" + sqlParams + ") and ORG_ID =? ");
			} else if (tableName.equalsIgnoreCase("Mailbox")) {
				preparedStatement = conn.prepareStatement("SELECT MAILBOX_DISPLAY_NAME FROM MAILBOX WHERE MAILBOX_ID IN (" + sqlParams + ") and ORG_ID =? ");
			}

			// Example: ids "3, 9" bind 3 at index 1 and 9 at index 2, each trimmed and parsed as a
			// long, then orgId at index 3. A non-numeric id throws NumberFormatException, and the
			// result is the empty string.
			for (int i = 0; i < idArray.length; i++) {
				preparedStatement.setLong(i + 1, Long.parseLong(idArray[i].trim()));
			}
			preparedStatement.setLong(idArray.length + 1, orgId);
			rs = preparedStatement.executeQuery();
			if (rs != null) {
				// The first name is appended without a separator and each later one with a leading
				// comma, giving for example "Sales,Support".
				if (rs.next()) {
					values = values + rs.getString(1);
				}
				while (rs.next()) {
					values = values + "," + rs.getString(1);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The finally block still closes the result set, statement and connection before this
			// return completes.
			return values;
		} finally {
			DBUtil.safeClose(rs, preparedStatement, conn);
		}
		return values;
	}

	// Lists report categories of reportCatType that hold at least one report in delegatedReports,
	// as JSON objects of localized DISPLAY_NAME and REPORT_CATEGORY_ID in PRIORITY order. On
	// failure it returns the categories added so far.
	public static JSONArray getReportCategoriesEmber(ResourceBundle rb, String reportCatType, ArrayList delegatedReports, JSONObject customCategoryAvailable) {
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulerUtil:getReportCategoriesEmber() Method Begin...");
		JSONArray reportCategories = new JSONArray();
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Table table1 = Table.getTable("ReportCategories");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
			Join join = new Join("ReportCategories", "Reports", new String[] { "REPORT_CATEGORY_ID" }, new String[] { "REPORT_CATEGORY_ID" }, 2);
			sq.addJoin(join);
			// The delegated ids, the category type and the test on category 13 are joined with
			// and, so a category must pass all three.
			Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_ID"), delegatedReports.toArray(), 8);
			c = c.and(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), reportCatType, 0, false));
			c = c.and(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), (long) 13, 1));

			// Each or wraps everything built so far, so categories 11 and 14 are matched by id
			// alone, without the delegated-report or type conditions. A missing flag counts as
			// false.
			if (customCategoryAvailable.has("customCategoryAvailable") && customCategoryAvailable.getBoolean("customCategoryAvailable")) {
				c = c.or(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), (long) 11, 0));
			}
			if (customCategoryAvailable.has("contentSearchCategoryAvailable") && customCategoryAvailable.getBoolean("contentSearchCategoryAvailable")) {
				c = c.or(new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), (long) 14, 0));
			}
			sq.setCriteria(c);

			DataObject reportCategoryDO = persistence.get(sq);
			Iterator<Row> rowIterator = reportCategoryDO.getRows("ReportCategories");

			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				JSONObject reportCat = new JSONObject();
				reportCat.put("CLIENT_VALUE", rb.getString((String) row.get("DISPLAY_NAME"))); //No I18N
				reportCat.put("SERVER_VALUE", (Long) row.get("REPORT_CATEGORY_ID")); //No I18N
				reportCategories.put(reportCat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulerUtil :getReportCategories: getReportCategoriesEmber Method End...");
		return reportCategories;
	}

	// JSON form of getReports: an array of {group, option} objects, where group is the localized
	// subcategory name. Option lists the accepted reports as {name, label, value}, with value
	// holding the REPORT_ID. Subcategories stay in the array even when option is empty, and,
	// unlike the map version, entries with the same group name are all kept.
	public static JSONArray getReportsEmber(ResourceBundle rb, long reportCategoryId, Long lorgId) {
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulerUtil :getReportsEmber() getReports Method Begin...");
		JSONArray retval = new JSONArray();
		try {
			Table table1 = Table.getTable("Reports");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), reportCategoryId, 0);
			sq.setCriteria(c);

			Criteria c2 = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), reportCategoryId, 0);
			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), Column.getColumn("Reports", "REPORT_CATEGORY_ID"), 0);
			Join join1 = new Join("Reports", "ReportsSubCategory", c1, 2);
			sq.addJoin(join1);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "REPORT_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);

			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", c2);
			while (iterator.hasNext()) {
				JSONObject reportList = new JSONObject();
				Row reportRow = iterator.next();
				String subReportName = rb.getString((String) reportRow.get("SUB_CATEGORY_NAME"));
				reportList.put("group", subReportName); //No I18N
				Long subCategoryId = (Long) reportRow.get("SUB_CATEGORY_ID");
				Criteria c3 = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), subCategoryId, 0);
				Iterator<Row> iterator2 = dataObject.getRows("Reports", c3);
				JSONArray reports = new JSONArray();
				while (iterator2.hasNext()) {
					JSONObject reportObj = new JSONObject();
					Row reportRow1 = iterator2.next();
					// Titles go through ScheduledDetails.getString, while subcategory names use
					// rb.getString directly, so a missing subcategory key throws and ends the
					// listing there.
					String name = ScheduledDetails.getString(rb, (String) reportRow1.get("TITLE")); //No I18N
					Long reportId = (Long) reportRow1.get("REPORT_ID"); //No I18N
					// Each report costs one isCustomreport query.
					boolean isCustom = isCustomreport(reportId, lorgId);
					if (!isCustom) {
						continue;
					}
					reportObj.put("name", name); //No I18N
					reportObj.put("label", name); //No I18N
					reportObj.put("value", reportId); //No I18N
					reports.put(reportObj);
				}
				reportList.put("option", reports); //No I18N
				retval.put(reportList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " ReportSchedulerUtil :getReportsEmber() Method End...");
		return retval;
	}

	// Builds server.dir/webapps/erp/schedule-reports with the platform separator; for server.dir
	// "/opt/app" on Unix this gives "/opt/app/webapps/erp/schedule-reports". Nothing is created or
	// checked on disk.
	public static String getDefaultStoragePath() throws Exception {
		String serverDir = System.getProperty("server.dir");
		String storagePath = serverDir + File.separator + "webapps" + File.separator + "erp" + File.separator + "schedule-reports";
		return storagePath;
	}
}
