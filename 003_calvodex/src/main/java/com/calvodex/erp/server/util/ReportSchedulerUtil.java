/*
 * Provides lookups and actions used when scheduling reports: it lists organizations, report
 * categories and reports, picks default category and report ids, builds a report's input values,
 * checks schedule names, deletes an organization's schedules and turns id lists into display
 * names. Most methods read through the Persistence returned by CommonUtil, catch any exception,
 * print it and return what was built so far, a zero id or an empty or null result. getReports
 * calls isCustomreport once per report to decide which reports appear under each sub-category. The
 * class is stateless apart from its logger and string constants, so the methods can be called in
 * any order.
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
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.scheduler.ScheduleHandler;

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

public class ReportSchedulerUtil {

	private static Logger logger = Logger.getLogger("ERPLogger");

	public static final String SCHEDULE_TYPE_DAILY = "Daily";
	public static final String SCHEDULE_TYPE_WEEKLY = "Weekly";
	public static final String SCHEDULE_TYPE_MONTHLY = "Monthly";
	public static final String SCHEDULE_TYPE_ONLY_ONCE = "OnlyOnce";
	public static final String SCHEDULE_TYPE_REPEAT_EVERY_N_DAYS = "Repeat For Every N Days";
	public static final String CLEANUP_TASK = "Cleanup Task";
	public static final String REPORT_SCHEDULING = "ReportScheduling";
	
	/**
	 * The below function will get the organizations and store them in a list object and pass it as return value
	 * 
	 * @return List
	 */
	public static List<LabelValueBean> getOrganizations() {
		
		EmpUtil.emplog(1, "ReportSchedulerUtil :getOrganizations: getOrganizations Method Begin...");
		
		List<LabelValueBean> organizations = new ArrayList<LabelValueBean>();
		
		try {
			
			Persistence persistence = (Persistence) CommonUtil
					.getPersistence();
			
			DataObject organizationDataObject = persistence.get(
					"Organizations", (Criteria) null);
			Iterator<Row> rowIterator = organizationDataObject
					.getRows("Organizations");
			while (rowIterator.hasNext()) {

				Row row = rowIterator.next();

				String organizationName = (String) row.get("ORG_NAME");
				Long organizationId = (Long) row.get("ORG_ID");

				organizations.add(new LabelValueBean(organizationName,
						organizationId.toString()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		EmpUtil.emplog(1, "ReportSchedulerUtil : getOrganizations: getOrganizations Method End...");
		
		return organizations;
		
	}
	
	/**
	 * Returns the id of the first ReportCategories row of the given CATEGORY_TYPE in PRIORITY
	 * order, or 0 when no row matches or the query fails.
	 */
	public static long getDefaultReportCategoryId(String reportCatType){
		
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportCategoryId: getDefaultReportCategoryId Method Begin...");
		
		// Stays 0 unless a row is found, so callers cannot tell "no category" apart from a failed
		// query.
		long reportCategoryId = 0l;
		
		try{
			Table table = Table.getTable("ReportCategories");

			SelectQuery sq = new SelectQueryImpl(table);

			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories",
					"PRIORITY"), true));

			Criteria c = new Criteria(Column.getColumn("ReportCategories",
					"CATEGORY_TYPE"), reportCatType, 0);
			sq.setCriteria(c);

			DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(
					sq);

			Iterator<Row> iterator = dataObject.getRows("ReportCategories");

			if (iterator.hasNext()) {

				Row row = iterator.next();
				reportCategoryId = (Long)row.get("REPORT_CATEGORY_ID");
			}
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportCategoryId: getDefaultReportCategoryId Method End...");
		
		return reportCategoryId;
	}

	/**
	 * The below function will get the report categories and store them in a list object and pass it as return value
	 * 
	 * @return List
	 */
	public static List<LabelValueBean> getReportCategories(ResourceBundle rb,String reportCatType) {
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReportCategories: getReportCategories Method Begin...");
		
		List<LabelValueBean> reportCategories = new ArrayList<LabelValueBean>();
		try {

			Persistence persistence = (Persistence) CommonUtil
					.getPersistence();

			Table table = Table.getTable("ReportCategories");

			SelectQuery sq = new SelectQueryImpl(table);

			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories",
					"PRIORITY"), true));

			Criteria c = new Criteria(Column.getColumn("ReportCategories",
					"CATEGORY_TYPE"), reportCatType, 0);
			sq.setCriteria(c);

			DataObject reportCategoryDO = (DataObject) persistence.get(sq);

			Iterator<Row> rowIterator = reportCategoryDO
					.getRows("ReportCategories");

			while (rowIterator.hasNext()) {

				Row row = rowIterator.next();

				String displayName = rb.getString((String) row.get("DISPLAY_NAME"));
				Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");

				// The category with id 13 is left out of the list; Long is unboxed for this
				// comparison.
				if (reportCategoryId != 13) {
					reportCategories.add(new LabelValueBean(displayName,
							reportCategoryId.toString()));
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReportCategories: getReportCategories Method End...");
		return reportCategories;
	}

	/**
	 * Returns the first report of the category, ordered by SUB_CATEGORY_ID, then PRIORITY, then
	 * REPORT_ID, or 0 when the category has no reports or the query fails.
	 */
	public static long getDefaultReportId(long reportCategoryId){
		
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportId: getDefaultReportId Method Begin...");

		long reportId = 0l;
		
		try {
			Table table = Table.getTable("Reports");

			SelectQuery sq = new SelectQueryImpl(table);

			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), reportCategoryId, 0);
			sq.setCriteria(c);

			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"SUB_CATEGORY_ID"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"PRIORITY"), true));

			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
			"REPORT_ID"), true));
			
			DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(
					sq);

			Iterator<Row> iterator = dataObject.getRows("Reports");
			if(iterator.hasNext()){
				Row reportRow = iterator.next();
				reportId = (Long)reportRow.get("REPORT_ID");
			}
			
		} catch (Exception e) {

			e.printStackTrace();

		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getDefaultReportId: getDefaultReportId Method End...");
		return reportId;
	}
	
	/**
	 * The below function will get the reports and store them in a map object and
	 * pass it as a map object as return value
	 * 
	 * @return Map
	 */
	public static Map<String, Map<Long, String>> getReports(ResourceBundle rb, long reportCategoryId, Long lorgId) {
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: getReports Method Begin...");
		
		// LinkedHashMap keeps sub-categories and reports in the order their rows are iterated.
		Map<String, Map<Long, String>> reports = new LinkedHashMap<String, Map<Long, String>>();

		try {
			Table table = Table.getTable("Reports");

			SelectQuery sq = new SelectQueryImpl(table);

			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("Reports",
					"REPORT_CATEGORY_ID"), reportCategoryId, 0);
			sq.setCriteria(c);

			// Applied in memory to the fetched rows, so only sub-category rows of this category
			// are walked.
			Criteria subCategoryCriteria = new Criteria(Column.getColumn("ReportsSubCategory",
					"REPORT_CATEGORY_ID"), reportCategoryId,
					0);
			
			Criteria joinCriteria = new Criteria(Column.getColumn("ReportsSubCategory",
					"REPORT_CATEGORY_ID"), Column.getColumn("Reports",
							"REPORT_CATEGORY_ID"), 0);
			
			
			Join join1 = new Join("Reports","ReportsSubCategory", joinCriteria, 2);
			sq.addJoin(join1);

			sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory",
					"PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
					"PRIORITY"), true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports",
			"REPORT_ID"), true));
			
			DataObject dataObject = (DataObject) CommonUtil.getPersistence().get(
					sq);

			// Each sub-category row yields one entry, even when none of its reports pass the
			// check, so a sub-category can map to an empty inner map.
			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", subCategoryCriteria);
			
			while (iterator.hasNext()) {

				Map<Long, String> reportList = new LinkedHashMap<Long, String>();

				Row reportRow = iterator.next();
				// A duplicate localized sub-category name replaces the earlier entry in the outer
				// map.
				String subReportName = rb.getString((String) reportRow.get("SUB_CATEGORY_NAME"));
				Long subCategoryId = (Long) reportRow.get("SUB_CATEGORY_ID");
				
				Criteria reportCriteria = new Criteria(Column.getColumn("Reports",
						"SUB_CATEGORY_ID"), subCategoryId,
						0);
				
				// Reports are matched to the current sub-category in memory from the same fetched
				// object, without a new query.
				Iterator<Row> iterator2 = dataObject.getRows("Reports", reportCriteria);
				
				while (iterator2.hasNext()) {

					Row reportEntryRow = iterator2.next();
					String name = rb.getString((String) reportEntryRow.get("TITLE"));
					Long reportId = (Long) reportEntryRow.get("REPORT_ID");

					// Chk for if custom report
					boolean isCustom = isCustomreport(reportId,lorgId);

					if (isCustom == false) {

						continue;

					}
					reportList.put(reportId, name);

				}
				reports.put(subReportName, reportList);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}
		
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: getReports Method End...");

		return reports;
	}

	/**
	 * The below function is used to check a particular Report is custom or not. It accepts report id and org id and returns a boolean value.
	 * @param reportId
	 * @param lorgId
	 * @return boolean 
	 */
	public static boolean isCustomreport(Long reportId,Long lorgId) {
		
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: isCustomreport Method Begin...");

		// Starts true, so a report with no AUDReportConfig row counts as available to every
		// organization.
		boolean isCustom = true;
		
		try{
			
			//Fetch the necessary info to check for custom
			Table table = Table.getTable("AUDReportConfig");

			SelectQuery sq = new SelectQueryImpl(table);

			Column col = Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID");
			sq.addSelectColumn(col);

			Column col1 = Column.getColumn("AUDReportConfig","REPORT_ID");
			sq.addSelectColumn(col1);

			Column col2 = Column.getColumn("AUDReportConfig","ORG_ID");
			sq.addSelectColumn(col2);
			
			// The query has no criteria, so every config row is loaded; rows for this report are
			// picked out afterwards by reportCrit.
			DataObject reportconfigDO = (DataObject) CommonUtil.getPersistence().get(
					sq);
			
			Criteria reportCrit = new Criteria(Column.getColumn("AUDReportConfig",
					"REPORT_ID"), reportId,
					0);
			
			Iterator<Row> configItr = reportconfigDO.getRows("AUDReportConfig",reportCrit);
			
			// With config rows present, the result is true only if one of them carries lorgId;
			// rows only for other organizations give false.
			if (configItr.hasNext() == false) {
				
				return true;
				
			}

			// The loop stops at the first row for lorgId. Rows for orgs 5 then 7 with lorgId 5
			// give true. A null ORG_ID or lorgId throws here, and the value from the rows already
			// seen is returned, or true if there were none.
			while (configItr.hasNext()) {
				
				Row reportRow = configItr.next();
				Long org = (Long)reportRow.get("ORG_ID");
				
				if (org.compareTo(lorgId) == 0) {
					
					isCustom = true;
					break;
					
				}else{
					
					isCustom = false;
					
				}

			}
		}catch(Exception e){
			
			e.printStackTrace();
			
		}
		EmpUtil.emplog(1, "ReportSchedulerUtil :getReports: isCustomreport Method End...");
		
		return isCustom;
	}

	/**
	 * The below function returns the scheduleElementDao for personality when it is called with report id as param
	 * @param reportId
	 * @return DataObject
	 * @throws Exception
	 */
	public static DataObject getScheduleElementDao(long reportId)
			throws Exception {
		
				
		Persistence persistence = (Persistence) CommonUtil
				.getPersistence();

		DataObject dao = persistence.getForPersonality(
				"ScheduleElement_pers", new Criteria(new Column(
						"ScheduleReportElementMap", "REPORT_ID"), reportId,
						0));

		
		return dao;
	}

	/**
	 * The below function will return a map so that it contains the values of parameters for all the reports inputted for it 
	 * @param reportId
	 * @param resourceBundle
	 * @param request
	 * @return Map
	 */
	public static Map<String, String> getReportInputValues(Long reportId, ResourceBundle resourceBundle, HttpServletRequest request){
		
		Map<String, String> inputValues = null;
		try{
			
			DataObject dataObject = ReportAPI.getReportDataObject(reportId);
			Map<String, Object> reportMap = ReportAPI.getReportDetails(dataObject);
			String reportName = (String)reportMap.get("REPORT_NAME");
			DataObject elementDataObject =  ReportAPI.getElementDao(reportId); 
			inputValues = ReportParamsAPI.getInputParams(elementDataObject);
			String tableName = null;
			// Report names are compared ignoring case; any other name leaves tableName null and
			// the parameters unchanged.
			if(reportName.equalsIgnoreCase("Messages By Attachment File Size")){
				tableName = new String("MailboxAttachFileSizeKeys");
			}
			else if(reportName.equalsIgnoreCase("Attachments By File Size")){
				tableName = new String("PublicAttachFileSizeKeys");
			}
			if(tableName!=null){
				String value = null;
				DataObject dao = CommonUtil.getPersistence().get(tableName,(Criteria) null);
				if(!dao.isEmpty()){
					// Only the first row of the size-key table is read.
					Row fileSizeRow = dao.getRow(tableName);
					String relationalOperator  = (String)fileSizeRow.get("RELATION_KEYWORD");
					// SIZE_KEYWORD is taken as bytes and divided as whole numbers, so 5242880
					// gives 5 and 1572864 gives 1, not 1.5.
					Long fileSize  = (Long)fileSizeRow.get("SIZE_KEYWORD")/(1024l*1024l);
					// Builds text such as an operator, two spaces, "5", a space and the localized
					// MB label.
					value = new String(relationalOperator + "  " + fileSize.toString() + " " + resourceBundle.getString("erp.admin.taskScheduling.text_for_attachment_file_size_MB"));					
				}
				else{
					value = new String(resourceBundle.getString("erp.report.common.mailboxContent.attachmentSizeNull"));
				}
				// Writes into the map returned by ReportParamsAPI, so a read-only map there would
				// throw and be caught.
				inputValues.put("attachFileSize", value);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return inputValues;
	}
	
	/**
	 * Returns true when at least one Schedule row matches both the name condition and the
	 * condition on SCHEDULE_ID against scheduleId; query errors go to the caller.
	 */
	public static boolean scheduleNameExists(String scheduleName,
			Long scheduleId) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method Begin...");
		
		// The initial value is always replaced by the row count check.
		boolean scheduleNameExistsFlag = true;
		
		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
		
		Criteria crit1 = new Criteria(Column.getColumn("Schedule",
				"SCHEDULE_NAME"), scheduleName, 0);
		
		Criteria crit2 = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId,
				1);
		
		DataObject scheduleDataObject = persistence.get("Schedule", crit1.and(crit2));
		
		scheduleNameExistsFlag = scheduleDataObject.size("Schedule") > 0; 
	
		logger.log(Level.CONFIG, Thread.currentThread() + " scheduleNameExitstFlag : " + scheduleNameExistsFlag);
		
		logger.log(Level.CONFIG, Thread.currentThread() + " checkIfScheduleNameExists Method End...");
		
		return scheduleNameExistsFlag;
	}

	/**
	 * The below function will delete all the schedules related to an organization and it takes org_id as param
	 * @param orgID
	 * @throws Exception
	 */
	public static void deleteAllSchedules(Long orgID) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + "  deleteAllSchedules Method Begin...");

		Persistence persistence = (Persistence) CommonUtil
				.getPersistence();

		// Errors in this query are not caught and reach the caller before any schedule is deleted.
		DataObject scheduleDataObject = persistence.get("ReportScheduler",
				new Criteria(Column.getColumn("ReportScheduler", "ORG_ID"),
						orgID, 0));

		Iterator<Row> scheduleRows = scheduleDataObject
				.getRows("ReportScheduler");

		while (scheduleRows.hasNext()) {

			Row scheduleRow = scheduleRows.next();

			try {

				ScheduleHandler.deleteSchedule((Long) scheduleRow
						.get("SCHEDULE_ID"));

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		logger.log(Level.CONFIG, Thread.currentThread() + "  deleteAllSchedules Method End...");
	}
	
	/**
	 * The below function will return a comma separated values after converting the ids into values
	 * @param ids
	 * @param scheduleID
	 * @param tableName
	 * @return String
	 */
	public static String transformIdtoValue(String ids,Long scheduleID,String tableName){
		
		Long 				orgId 							= null;
		String				values							= "";
		Connection			conn							= null;
		ResultSet			rs								= null;
		PreparedStatement 	stmt							= null;
		
		try{
			
			Persistence persistence = (Persistence) CommonUtil.getPersistence();
			Row r=new Row();
			
			Criteria criteria		= new Criteria(Column.getColumn("ReportScheduler", "SCHEDULE_ID"), scheduleID,0);
			DataObject reportSchedulerDataObject = persistence.get("ReportScheduler", criteria);
			
				// When no ReportScheduler row has scheduleID, orgId stays null and String.valueOf
				// binds the text "null" as the organization.
				if(reportSchedulerDataObject.size("ReportScheduler")>0){
				
					r = reportSchedulerDataObject.getRow("ReportScheduler");
					orgId = (Long)r.get("ORG_ID");	
					}
				// Each id is bound as its own parameter of the IN list
				String[] idList = ids.split(",", -1);
				StringBuilder temp = new StringBuilder();
				for (int i = 0; i < idList.length; i++) {
					if (i > 0) {
						temp.append(",");
					}
					temp.append("?");
				}
				conn  				= RelationalAPI.getInstance().getConnection();
				
				// Any other table name leaves stmt null, so no query runs and "" is returned; the
				// connection is still opened and then closed in finally.
				if(tableName.equalsIgnoreCase("OrganizationalUnits")){
					
					stmt  				= conn.prepareStatement("SELECT NAME FROM ORGANIZATIONALUNITS WHERE OBJECT_GUID IN ("
							+ temp + ") and ORG_ID = ? "); 
					
				}	
					
				else if(tableName.equalsIgnoreCase("Mailbox")){
					
					stmt  				= conn.prepareStatement("SELECT MAILBOX_DISPLAY_NAME FROM MAILBOX WHERE MAILBOX_ID IN ("
							+ temp + ") and ORG_ID = ? ");
										
					}
				
				if(stmt!=null){
					int index = 1;
					for (String id : idList) {
						stmt.setString(index++, id);
					}
					// The organization parameter comes after all id parameters, matching the final
					// "?" after the IN list.
					stmt.setString(index, String.valueOf(orgId));
					rs					= stmt.executeQuery();
				}
								
					if(rs!=null){
						
							// The first name is added without a comma and later names with one, so
							// rows "X" and "Y" give "X,Y"; no match gives "".
							if(rs.next()){
									
								values+=rs.getString(1);
							
								}
								while (rs.next()) {
			                        
									values+= "," + rs.getString(1);
			                }
								
							}
							
				
				// Returning here still runs the finally block, which closes the result set,
				// statement and connection.
				return values;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				DBUtil.safeClose(rs, stmt, conn);
			}
		
		// Reached only after an exception and returns the names collected before it, possibly "".
		return values;
				
	}
	

}
