/*
 * Supplies the data behind report-scheduling screens: organizations, report categories and reports
 * grouped by sub-category, in two shapes (LabelValueBean lists and maps for the classic UI,
 * JSONArray objects for the Ember UI). Report lists filter each report through isCustomreport, so
 * a report configured for other organizations is hidden from the asking one. It also holds
 * schedule helpers: fetching a report's schedule elements and input values, checking schedule-name
 * uniqueness, deleting an organization's schedules, turning stored ids into display names, and
 * building the output folder path. All methods are static and keep no state between calls. Many of
 * them catch their own exceptions and return an empty list, zero or a partial result instead of
 * throwing.
 */
package com.calvodex.erp.server.util;

import java.io.File;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.LabelValueBean;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Load the Report Lists
 * for Report Scheduling
 */
public class ReportSchedulerUtil {

  /**
   * Used by the newer methods at CONFIG level; the older methods log through EmpUtil.emplog
   * instead.
   */
  private static Logger logger = Logger.getLogger("ERPLogger");
  
	//Recurrence Types
	public static final String SCHEDULE_TYPE_DAILY = "Daily";
	public static final String SCHEDULE_TYPE_WEEKLY = "Weekly";
	public static final String SCHEDULE_TYPE_MONTHLY = "Monthly";
	public static final String SCHEDULE_TYPE_ONLY_ONCE = "OnlyOnce";
	public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS = "Repeat For Every N Days";
	
	// TaskIDs
	public static final String CLEANUP_TASK = "Cleanup Task";
	public static final String REPORT_SCHEDULING = "ReportScheduling";
	
	/*
	 * Retrieving All the Organization
	 * As the Dropdown list values
	 * For Report Scheduling
	 */
	public static List<LabelValueBean> getOrganizations() {
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getOrganizations: getOrganizations Method Begin...");

		// Filled in the order the persistence layer returns rows, since no sort is set; on failure
		// the rows added so far are still returned.
		List<LabelValueBean> organizations = new ArrayList<>();
		try {
			Persistence persistence = CommonUtil.getPersistence();
			// A null Criteria fetches every row of Organizations.
			DataObject organizationDataObject = persistence.get("Organizations",
					(Criteria) null);
			Iterator<Row> rowIterator = organizationDataObject
					.getRows("Organizations");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				String organizationName = (String) row.get("ORG_NAME");
				Long organizationId = (Long) row.get("ORG_ID");
				// The label is the organization name and the value is its id as text, for a
				// dropdown option.
				organizations.add(new LabelValueBean(organizationName,
						organizationId.toString()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1,
				"ReportSchedulerUtil : getOrganizations: getOrganizations Method End...");

		return organizations;
	}

	/*
	 * Retrieving the Default Scheduler ReportCategoryId for UI Structure
	 */
	public static long getDefaultReportCategoryId(String reportCatType) {
		EmpUtil
				.emplog(
						1,
						"ReportSchedulerUtil :getDefaultReportCategoryId: getDefaultReportCategoryId Method Begin...");

		// Stays 0 when no category of the given type exists or the query fails, so callers cannot
		// tell the two cases apart.
		long reportCategoryId = 0;
		try {

			Table table1 = Table.getTable("ReportCategories");
			SelectQuery sq = new SelectQueryImpl(table1);
			com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column
					.getColumn(null, "*");
			sq.addSelectColumn(col);
			// Ascending PRIORITY makes the first row the default. For example, categories with
			// priorities 2, 1 and 3 yield the one with priority 1.
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories",
					"PRIORITY"), true));
			Criteria c = new Criteria(Column.getColumn("ReportCategories",
					"CATEGORY_TYPE"), reportCatType, QueryConstants.EQUAL);
			sq.setCriteria(c);

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("ReportCategories");
			// Only the first, lowest-priority row is read; the rest are ignored.
			if (iterator.hasNext()) {
				Row row = iterator.next();
				reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil
				.emplog(
						1,
						"ReportSchedulerUtil :getDefaultReportCategoryId: getDefaultReportCategoryId Method End...");
		return reportCategoryId;
	}

	/*
	 * Retrieving the All the Report Category Values
	 * As the Dropdown List values for UI structure
	 * (Report Categories Example : Account Based Reports,Mailbox Reports etc)
	 */
	public static List<LabelValueBean> getReportCategories(ResourceBundle rb,
			String reportCatType) {
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getReportCategories: getReportCategories Method Begin...");

		List<LabelValueBean> reportCategories = new ArrayList<>();

		try {
			Persistence persistence = CommonUtil.getPersistence();

			Table table1 = Table.getTable("ReportCategories");
			SelectQuery sq = new SelectQueryImpl(table1);
			com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column
					.getColumn(null, "*");
			sq.addSelectColumn(col);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories",
					"PRIORITY"), true));
			Criteria c = new Criteria(Column.getColumn("ReportCategories",
					"CATEGORY_TYPE"), reportCatType, QueryConstants.EQUAL);
			sq.setCriteria(c);
			DataObject reportCategoryDO = persistence.get(sq);
			Iterator<Row> rowIterator = reportCategoryDO
					.getRows("ReportCategories");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				// DISPLAY_NAME holds a bundle key, not text. A missing key makes getString throw,
				// the catch ends the loop, and only the categories added before it are returned.
				String displayName = rb.getString((String) row
						.get("DISPLAY_NAME"));
				Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
				// The Long unboxes, so this is a numeric comparison; category 13 is left out of
				// the list, which getReportCategoriesEmber does in its query instead.
				if(reportCategoryId!=13){
				reportCategories.add(new LabelValueBean(displayName,
						reportCategoryId.toString()));}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getReportCategories: getReportCategories Method End...");

		return reportCategories;
	}

	/*
	 * Retrieving the
	 *	Default ReportId For the ReportOptions (i.e) First Report in the Reportlists...
	 */
	public static long getDefaultReportId(long reportCategoryId) {
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getDefaultReportId: getDefaultReportId Method Begin...");

		// Stays 0 when the category has no reports or the query fails.
		long reportId = 0;

		try {
			Table table1 = Table.getTable("Reports");
			SelectQuery sq = new SelectQueryImpl(table1);
			com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column
					.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), reportCategoryId,
					QueryConstants.EQUAL);
			sq.setCriteria(c);

			// The three sort keys match those in getReports, so the default is the first report in
			// the first sub-category group; REPORT_ID breaks ties so the pick is stable.
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"SUB_CATEGORY_ID"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"REPORT_ID"), true));

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("Reports");

			if (iterator.hasNext()) {
				Row reportRow = iterator.next();
				reportId = (Long) reportRow.get("REPORT_ID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getDefaultReportId: getDefaultReportId Method End...");

		return reportId;
	}

	/*
	 * for Report Options (Reports List) 
	 * for the Selection of Reports Scheduling
	 * And Retrieving the SubCategory reports
	 * (Report Groups Example : EOP block reports etc)
	 */
	public static Map<String, Map<Long, String>> getReports(ResourceBundle rb,
			long reportCategoryId, Long lorgId) {
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getReports: getReports Method Begin...");

		// LinkedHashMap keeps the sub-category order given by the query's sort, so the dropdown
		// groups appear by ReportsSubCategory PRIORITY.
		Map<String, Map<Long, String>> reports = new LinkedHashMap<>();

		try {
			Table table1 = Table.getTable("Reports");
			SelectQuery sq = new SelectQueryImpl(table1);
			com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column
					.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), reportCategoryId,
					QueryConstants.EQUAL);
			sq.setCriteria(c);

			// Query for Sub Category
			Criteria c2 = new Criteria(Column.getColumn("ReportsSubCategory",
					"REPORT_CATEGORY_ID"), reportCategoryId,
					QueryConstants.EQUAL);
			// The join matches on category id only, so one query loads both tables; the matching
			// of reports to their sub-category is done in memory below with c2 and c3.
			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory",
					"REPORT_CATEGORY_ID"), Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("Reports", "ReportsSubCategory", c1,
					Join.INNER_JOIN);
			sq.addJoin(join1);
			// query end here. . .

			sq.addSortColumn(new SortColumn(Column.getColumn(
					"ReportsSubCategory", "PRIORITY"), true));
			sq
					.addSortColumn(new SortColumn(Column.getColumn("Reports",
							"PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"REPORT_ID"), true));

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			// Filters the fetched rows in memory to the sub-categories of the requested category.
			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory",
					c2);

			while (iterator.hasNext()) {

				Map<Long, String> reportList = new LinkedHashMap<>();

				Row subCategoryRow = iterator.next();
				String subReportName = rb.getString((String) subCategoryRow
						.get("SUB_CATEGORY_NAME"));
				Long subCategoryId = (Long) subCategoryRow.get("SUB_CATEGORY_ID");

				Criteria c3 = new Criteria(Column.getColumn("Reports",
						"SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
				// Picks from the fetched rows the reports of this sub-category, still in Reports
				// PRIORITY then REPORT_ID order.
				Iterator<Row> iterator2 = dataObject.getRows("Reports", c3);

				while (iterator2.hasNext()) {
					Row reportRow = iterator2.next();
					String name = rb.getString((String) reportRow
							.get("TITLE"));
					Long reportId = (Long) reportRow.get("REPORT_ID");

					// Runs a separate database query per report, so building the map costs one
					// query plus one per report.
					boolean isCustom = isCustomreport(reportId, lorgId);
					if (!isCustom) {
						continue;
					}

					reportList.put(reportId, name);

				}
				// The key is the translated sub-category name, so two sub-categories with the same
				// translated name share one entry and the later one replaces the earlier. A group
				// whose reports are all hidden is still added, with an empty map.
				reports.put(subReportName, reportList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getReports: getReports Method End...");

		return reports;
	}

	/*
	 * For  configured Reports for Custom Hide
	 */
	public static boolean isCustomreport(Long reportId, Long lorgId) {
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getReports: isCustomreport Method Begin...");

		// Stays true if the lookup fails before any configuration row is compared.
		boolean isCustom = true;
		try {
			Table table1 = Table.getTable("AUDReportConfig");
			SelectQuery sq = new SelectQueryImpl(table1);
			sq.addSelectColumn(Column.getColumn("AUDReportConfig",
					"REPORT_CONFIG_ID"));
			sq.addSelectColumn(Column
					.getColumn("AUDReportConfig", "REPORT_ID"));
			sq.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));

			// Loads every AUDReportConfig row for all reports; the rows for this report are picked
			// out in memory next.
			DataObject reportconfigDO = CommonUtil.getPersistence().get(sq);

			Criteria reportCrit = new Criteria(Column.getColumn(
					"AUDReportConfig", "REPORT_ID"), reportId,
					QueryConstants.EQUAL);
			Iterator<Row> configItr = reportconfigDO.getRows(
					"AUDReportConfig", reportCrit);

			// A report with no configuration rows is visible to every organization.
			if( ! configItr.hasNext() )
			{
			  return true;
			}
			// With configuration rows, the report is visible only if one row's ORG_ID equals
			// lorgId. For example, rows for orgs 5 and 7 with lorgId 7 give false, then true, and
			// the loop stops. If lorgId is null, compareTo throws on the first row, the catch runs
			// and true is returned.
			while (configItr.hasNext()) {

				Row configRow = configItr.next();
				Long configOrgId = (Long) configRow.get("ORG_ID");
				if (configOrgId.compareTo(lorgId) == 0) {
					isCustom = true;
					break;
				} else {
					isCustom = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1,
				"ReportSchedulerUtil :getReports: isCustomreport Method End...");
		return isCustom;
	}

	/**
	 * Return Schedule Input Element Map
	 * 
	 * @param reportId
	 * @return
	 * @throws Exception
	 */
	public static DataObject getScheduleElementDao(long reportId)
			throws Exception {
		// Delegates with isEmberAPI set to false.
		return getScheduleElementDao(reportId, false);
	}

	/**
	 * Return Schedule Input Element Map
	 * 
	 * @param reportId
	 * @param isEmberAPI
	 * @return
	 * @throws Exception
	 */
	public static DataObject getScheduleElementDao(long reportId,
			boolean isEmberAPI) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		String tableName = "ScheduleReportElementMap";
		// Fetches through the ScheduleElement_pers personality, keyed by REPORT_ID in
		// ScheduleReportElementMap. Exceptions are passed to the caller, not caught.
		DataObject dao = persistence.getForPersonality(
				"ScheduleElement_pers", new Criteria(
						new Column(tableName,
								"REPORT_ID"),

						reportId, QueryConstants.EQUAL));

		return dao;
	}

	public static Map<String, String> getReportInputValues(Long reportId,
			ResourceBundle resourceBundle, HttpServletRequest request) {
		// Delegates with isEmber set to false.
		return getReportInputValues(reportId, resourceBundle, request, false);
	}

	public static Map<String, String> getReportInputValues(Long reportId,
			ResourceBundle resourceBundle, HttpServletRequest request,
			boolean isEmber) {
		// Stays null if anything fails before getInputParams returns; a later failure returns the
		// map as built so far.
		Map<String, String> inputValues = null;
		try {
			DataObject dataObject = ReportAPI
					.getReportDataObject(reportId, isEmber);
			Map<String, Object> reportMap = ReportAPI
					.getReportDetails(dataObject);
			String reportName = (String) reportMap
					.get("REPORT_NAME");

			DataObject elementDataObject = ReportAPI.getElementDao(reportId,
					isEmber);
			inputValues = ReportParamsAPI.getInputParams(elementDataObject);

			String tableName = null;
			// The two exact file-size report names are checked first, so they never get the
			// isAppointment flag even though the contains test comes later.
			if (reportName.equalsIgnoreCase("Messages By Attachment File Size")) {
				tableName = new String("MailboxAttachFileSizeKeys");
			} else if (reportName
					.equalsIgnoreCase("Attachments By File Size")) {
				tableName = new String("PublicAttachFileSizeKeys");
			}else if(reportName.contains("Appointment"))
			{
			  inputValues.put("isAppointment", "true");
			}
			if (tableName != null) {
				String value = null;
				DataObject dao = CommonUtil.getPersistence().get(tableName,
						(Criteria) null);
				if (!dao.isEmpty()) {
					// Only one row of the key table is read.
					Row fileSizeRow = dao.getRow(tableName);
					String relationalOperator = (String) fileSizeRow
							.get("RELATION_KEYWORD");
					Long fileSize = (Long) fileSizeRow.get("SIZE_KEYWORD");
					// Converts bytes to whole megabytes by integer division. For example, 5242880
					// gives 5, and 1500000 gives 1, because the fraction is dropped.
					fileSize = fileSize / (1024 * 1024);
					// Builds text such as the operator, two spaces, the number and the localized
					// MB label, for example an operator followed by 5 and the MB text.
					value = relationalOperator
							+ "  "
							+ fileSize
									.toString()
							+ " "
							+ resourceBundle
									.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB");
				} else {
					// When the key table is empty, the localized attachment-size-null message is
					// shown instead of a size.
					value = new String(resourceBundle
							.getString("erp.report.common.mailboxContent.attachmentSizeNull"));
				}

				inputValues.put("attachFileSize", value);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputValues;
	}
	
	/**
	 * This API is used to check whether given schedule name exists
	 * 
	 * @param scheduleName
	 * @return true if schedule exists, else false
	 * @throws Exception
	 */
	public static boolean scheduleNameExists(String scheduleName,
			Long scheduleId) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " checkIfScheduleNameExists Method Begin...");
		// This starting value is always replaced by the query result below.
		boolean scheduleNameExistsFlag = true;
		Persistence persistence = (Persistence) BeanUtil
				.lookup("Persistence");

		Criteria crit1 = new Criteria(Column.getColumn("Schedule",
				"SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);        //No I18N
		// Excluding the schedule's own id lets an existing schedule keep its name without counting
		// as a clash with itself.
		Criteria crit2 = new Criteria(Column.getColumn("Schedule",
				"SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL);        //No I18N
		DataObject scheduleDataObject = persistence.get("Schedule", crit1 //No I18N
				.and(crit2));
		// True when any other schedule already uses this name.
		scheduleNameExistsFlag = scheduleDataObject.size("Schedule") > 0;

		logger.log(Level.CONFIG, Thread.currentThread()
				+ " scheduleNameExitstFlag : " + scheduleNameExistsFlag);
		logger.log(Level.CONFIG, Thread.currentThread() + " "
				+ "checkIfScheduleNameExists Method End...");
		return scheduleNameExistsFlag;
	}
	
	/**
	 * To delete all the report scheduled queries for the given organization
	 * 
	 */
	public static void deleteAllSchedules(Long orgID) throws Exception {
		logger.log(Level.CONFIG, Thread.currentThread()
				+ "  deleteAllSchedules Method Begin...");
		Persistence persistence = CommonUtil.getPersistence();
		// A failure here is thrown to the caller, before any schedule is deleted.
		DataObject scheduleDataObject = persistence.get("ReportScheduler", //No I18N
				new Criteria(Column.getColumn("ReportScheduler", "ORG_ID"), //No I18N
						orgID, QueryConstants.EQUAL));
		Iterator<Row> scheduleRows = scheduleDataObject.getRows("ReportScheduler");
		while (scheduleRows.hasNext()) {
			Row scheduleRow =  scheduleRows.next();
			// Each delete has its own try, so one failed schedule does not stop the rest from
			// being deleted.
			try {
				ScheduleHandler.deleteSchedule((Long)scheduleRow.get("SCHEDULE_ID"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		logger.log(Level.CONFIG, Thread.currentThread()
				+ "  deleteAllSchedules Method End...");

	}
	
	public static String transformIdtoValue(String ids, Long scheduleID,
			String tableName) {
		// Stays null when no ReportScheduler row has this schedule id; it is then bound below as
		// the text "null".
		Long orgId = null;
		String values = "";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			Persistence persistence = CommonUtil.getPersistence();
			Row schedulerRow = new Row();
			Criteria criteria = new Criteria(Column.getColumn(
					"ReportScheduler", "SCHEDULE_ID"), scheduleID,
					QueryConstants.EQUAL);
			DataObject reportSchedulerDataObject = persistence.get(
					"ReportScheduler", criteria);
			if (reportSchedulerDataObject.size("ReportScheduler") > 0) {
				schedulerRow = reportSchedulerDataObject.getRow("ReportScheduler");
				orgId = (Long) schedulerRow.get("ORG_ID");
			}

			// one bind parameter per comma separated id
			String[] idList = ids.split(",", -1);
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < idList.length; i++) {
				if (i > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			conn = RelationalAPI.getInstance().getConnection();
			// Only these two table names produce a statement; any other name leaves stmt and rs
			// null, and an empty string is returned.
			if (tableName.equalsIgnoreCase("OrganizationalUnits"))
				stmt = conn
						.prepareStatement("SELECT NAME FROM ORGANIZATIONALUNITS WHERE OBJECT_GUID IN ("
								+ placeholders + ") and ORG_ID = ? ");
			else if (tableName.equalsIgnoreCase("Mailbox"))
				stmt = conn
						.prepareStatement("SELECT MAILBOX_DISPLAY_NAME FROM MAILBOX WHERE MAILBOX_ID IN ("
								+ placeholders + ") and ORG_ID = ? ");

			if (stmt != null) {
				for (int i = 0; i < idList.length; i++) {
					// Ids are bound as strings, never spliced into the SQL text.
					stmt.setString(i + 1, idList[i]);
				}
				stmt.setString(idList.length + 1, String.valueOf(orgId));
				rs = stmt.executeQuery();
			}

			// Joins the names with commas and no trailing comma, in the order the database returns
			// them; no rows give an empty string.
			if (rs != null) {
				if (rs.next()) {
					values = values + rs.getString(1);
				}
				while (rs.next()) {
					values = values + "," + rs.getString(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the result set, statement and connection whether or not the query failed.
			DBUtil.safeClose(rs, stmt, conn);
		}
		return values;
	}
	
/**
 * Returns the same categories as getReportCategories, as JSON objects for the Ember UI.
 */
public static JSONArray getReportCategoriesEmber(ResourceBundle rb,
			String reportCatType) {
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " ReportSchedulerUtil:getReportCategoriesEmber() Method Begin...");
		JSONArray reportCategories = new JSONArray();
		try {
			Persistence persistence = CommonUtil.getPersistence();

			Table table1 = Table.getTable("ReportCategories");
			SelectQuery sq = new SelectQueryImpl(table1);
			com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column
					.getColumn(null, "*");
			sq.addSelectColumn(col);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories",
					"PRIORITY"), true));
			Criteria c = new Criteria(Column.getColumn("ReportCategories",
					"CATEGORY_TYPE"), reportCatType, QueryConstants.EQUAL,false);
			// Category 13 is left out in the query itself, unlike the loop check in
			// getReportCategories.
			c = c.and(new Criteria(Column.getColumn("ReportCategories",
					"REPORT_CATEGORY_ID"), (long)13, QueryConstants.NOT_EQUAL));	
			sq.setCriteria(c);
			DataObject reportCategoryDO = persistence.get(sq);
			Iterator<Row> rowIterator = reportCategoryDO
					.getRows("ReportCategories");
			while (rowIterator.hasNext()) {
				Row row = rowIterator.next();
				JSONObject reportCat = new JSONObject();
				// CLIENT_VALUE is the translated label and SERVER_VALUE the category id.
				reportCat.put("CLIENT_VALUE",
						rb.getString((String) row.get("DISPLAY_NAME")));
				reportCat.put("SERVER_VALUE", (Long) row.get("REPORT_CATEGORY_ID"));
				reportCategories.put(reportCat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " ReportSchedulerUtil :getReportCategories: getReportCategoriesEmber Method End...");
		return reportCategories;
	}
	
	/**
	 * Builds the same grouping as getReports, as a JSON array of objects with a group name and an
	 * option array of name and value pairs.
	 */
	public static JSONArray  getReportsEmber(ResourceBundle rb,
			long reportCategoryId, Long lorgId) {
		logger.log(Level.CONFIG, Thread.currentThread()
				+ " ReportSchedulerUtil :getReportsEmber() getReports Method Begin...");

		JSONArray retval = new JSONArray();
		try {
			Table table1 = Table.getTable("Reports");
			SelectQuery sq = new SelectQueryImpl(table1);
			com.adventnet.ds.query.Column col = com.adventnet.ds.query.Column
					.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), reportCategoryId,
					QueryConstants.EQUAL);
			sq.setCriteria(c);

			// Query for Sub Category
			Criteria c2 = new Criteria(Column.getColumn("ReportsSubCategory",
					"REPORT_CATEGORY_ID"), reportCategoryId,
					QueryConstants.EQUAL);
			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory",
					"REPORT_CATEGORY_ID"), Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
			Join join1 = new Join("Reports", "ReportsSubCategory", c1,
					Join.INNER_JOIN);
			sq.addJoin(join1);
			// query end here. . .

			sq.addSortColumn(new SortColumn(Column.getColumn(
					"ReportsSubCategory", "PRIORITY"), true));
			sq
					.addSortColumn(new SortColumn(Column.getColumn("Reports",
							"PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"REPORT_ID"), true));

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory",
					c2);

			while (iterator.hasNext()) {

				JSONObject reportList = new JSONObject();

				Row subCategoryRow = iterator.next();
				String subReportName = rb.getString((String) subCategoryRow
						.get("SUB_CATEGORY_NAME"));	
				reportList.put("group", subReportName);

				Long subCategoryId = (Long) subCategoryRow.get("SUB_CATEGORY_ID");

				Criteria c3 = new Criteria(Column.getColumn("Reports",
						"SUB_CATEGORY_ID"), subCategoryId, QueryConstants.EQUAL);
				Iterator<Row> iterator2 = dataObject.getRows("Reports", c3);
				JSONArray reports = new JSONArray();
				while (iterator2.hasNext()) {
					JSONObject reportObj = new JSONObject();
					Row reportRow = iterator2.next();
					// The title goes through ScheduledDetails.getString rather than calling
					// rb.getString directly as getReports does.
					String name = ScheduledDetails.getString(rb, (String) reportRow
							.get("TITLE"));
					Long reportId = (Long) reportRow.get("REPORT_ID");

					// Same per-organization filter as getReports, with one extra query per report.
					boolean isCustom = isCustomreport(reportId, lorgId);
					if (!isCustom) {
						continue;
					}

					reportObj.put("name", name);
					reportObj.put("value", reportId);
					reports.put(reportObj);

				}
				reportList.put("option", reports);
				// Groups are appended, not keyed, so same-named groups stay separate; groups whose
				// reports are all hidden remain, with an empty option array.
				retval.put(reportList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		logger.log(Level.CONFIG, Thread.currentThread()
				+ " ReportSchedulerUtil :getReportsEmber() Method End...");

		return retval;
	}	

	public static String getDefaultStoragePath() throws Exception {
		// If the server.dir property is unset, the path starts with "null". For example,
		// server.dir /opt/app gives /opt/app/webapps/erp/schedule-reports with Unix separators.
		String serverDir = System.getProperty("server.dir");
		return serverDir + File.separator + "webapps" + File.separator + "erp" + File.separator + "schedule-reports";
	}
}
