/*
 * Reads report categories, sub categories and reports through the persistence layer and turns them
 * into nested maps keyed by id, for report menus, dashboards, search and report links. Most
 * readers run one joined SelectQuery and then walk the returned DataObject table by table with row
 * criteria. Helpers such as getSubCategoriesAndItsReports, getReports, getCategoryReports and
 * getReportsByPriority therefore take the caller's DataObject instead of querying again. A sub
 * category with no directly mapped reports takes a second path through the compliance mapping
 * tables, where isCorrectReport matches audit actions or content filter names. Most methods print
 * and swallow exceptions, then return what was built so far, an empty map, null or a sentinel id.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class ReportCategoryHandler {

	
	public static Map<Long, Map<String,Object>> getReportsHierarchy(String categoryType){

		// The LinkedHashMap keeps categories in the order their rows come back from the
		// DataObject, and the PRIORITY sort columns below govern that order.
		Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
		Map<String,Object> reportCategoriesMap;

		SelectQuery sq;

		try
		{
			//Fetching details from database

			sq = new SelectQueryImpl	(Table.getTable("ReportCategories"));	

			// Selecting "*" with no table name loads the columns of every joined table. The one
			// DataObject then holds ReportCategories, ReportsSubCategory and Reports rows, which
			// the helpers filter later.
			sq.addSelectColumn(Column.getColumn(null, "*"));

			Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
			// The inner join drops categories that have no sub category. The left join that
			// follows keeps sub categories with no report, and those are the ones getReports
			// resolves through the compliance tables.
			Join join1 = new Join("ReportCategories","ReportsSubCategory",c,Join.INNER_JOIN);
			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"),Column.getColumn("Reports","SUB_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join2= new Join("ReportsSubCategory","Reports",c1,Join.LEFT_JOIN);

			sq.addJoin(join1);
			sq.addJoin(join2);

			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));

			// getReports looks up compliance-mapped reports by title or id in this same
			// DataObject, so reports of every listed type must be loaded here for those lookups to
			// find them.
			Criteria crit = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Reports", QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "O365", QueryConstants.EQUAL));
			crit = crit.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Audit", QueryConstants.EQUAL));

			sq.setCriteria(crit);

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 	

			// Audit categories are fetched for their reports but not listed as categories
			crit = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Audit", QueryConstants.NOT_EQUAL);

			Iterator<Row> iterator = dataObject.getRows("ReportCategories",crit);

			while (iterator.hasNext()){

				reportCategoriesMap = new HashMap<String,Object>();

				Row row = iterator.next();
				Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");

				reportCategoriesMap.put("REPORT_CATEGORY_ID",reportCategoryId);
				reportCategoriesMap.put("NAME",row.get("NAME"));
				reportCategoriesMap.put("DISPLAY_NAME",row.get("DISPLAY_NAME"));
				reportCategoriesMap.put("DESCRIPTION",row.get("DESCRIPTION"));
				reportCategoriesMap.put("ICON_NAME",row.get("ICON_NAME"));
				reportCategoriesMap.put("MENU_STYLE",row.get("MENU_STYLE"));

				// Sub categories are read from the same DataObject, so no further query runs for a
				// category unless one of its sub categories falls to the compliance path in
				// getReports.
				reportCategoriesMap.put("SUBCATEGORIES",getSubCategoriesAndItsReports(reportCategoryId,dataObject));

				retVal.put(reportCategoryId, reportCategoriesMap);

			}

		}
		catch (Exception e)
		{
			// On a failure, the categories already added stay in the returned map. A failure
			// inside a helper is caught there instead and leaves only that category's nested map
			// partial.
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns the fields of the category that holds reportID, or only CATEGORY_TYPE "Alerts" when
	 * reportID is the alert report id. The category is matched by the REPORT_CATEGORY_ID stored on
	 * the Reports row, not through a sub category. When no report matches, the first-row lookup
	 * fails, the exception is caught and an empty map is returned.
	 */
	public static Map<String,Object> getReportCategoryDetails(Long reportID){

		Map<String,Object> retVal = new HashMap<String, Object>();

		SelectQuery sq;
		try
		{
			Long reportId = AlertProfileProcessor.getAlertReportId();
			// The ids are compared through their string forms, so equal values match even when
			// they are distinct Long objects. A null reportID throws here, and the caught
			// exception yields an empty map.
			if(reportId.toString().equals(reportID.toString())){
				retVal.put("CATEGORY_TYPE",  "Alerts");
				return retVal;
			}
			//Fetching details from database

			sq = new SelectQueryImpl	(Table.getTable("ReportCategories"));	

			sq.addSelectColumn(Column.getColumn(null, "*"));

			Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),Column.getColumn("Reports","REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ReportCategories","Reports",c,Join.INNER_JOIN);

			Criteria c1 = new Criteria(Column.getColumn("Reports","REPORT_ID"),reportID,QueryConstants.EQUAL);

			sq.addJoin(join1);

			sq.setCriteria(c1);

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 	

			Row row = dataObject.getFirstRow("ReportCategories");
			retVal.put("REPORT_CATEGORY_ID",(Long) row.get("REPORT_CATEGORY_ID"));
			retVal.put("NAME",row.get("NAME"));
			retVal.put("DISPLAY_NAME",row.get("DISPLAY_NAME"));
			retVal.put("DESCRIPTION",row.get("DESCRIPTION"));
			retVal.put("ICON_NAME",row.get("ICON_NAME"));
			retVal.put("MENU_STYLE",row.get("MENU_STYLE"));
			retVal.put("CATEGORY_TYPE",row.get("CATEGORY_TYPE"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Builds the sub category maps of one category from an already loaded DataObject, which must
	 * hold ReportsSubCategory and Reports rows. getReportsHierarchy and getRelatedReports both
	 * call it. Each entry's REPORTS value comes from getReports, which may itself query the
	 * compliance tables.
	 */
	private static Map<Long, Map<String,Object>> getSubCategoriesAndItsReports(Long rootCategoryID,DataObject dataObject){		

		Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
		Map<String,Object> reportSubCategoriesMap;

		try
		{
			Criteria c = new Criteria(Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"),rootCategoryID,QueryConstants.EQUAL);

			Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory",c);

			while (iterator.hasNext()){

				reportSubCategoriesMap = new HashMap<String,Object>();

				Row row = iterator.next();
				Long reportSubCategoryId = (Long) row.get("SUB_CATEGORY_ID");

				reportSubCategoriesMap.put("SUB_CATEGORY_ID",reportSubCategoryId);
				reportSubCategoriesMap.put("SUB_CATEGORY_NAME",row.get("SUB_CATEGORY_NAME"));
				reportSubCategoriesMap.put("DESCRIPTION",row.get("DESCRIPTION"));
				reportSubCategoriesMap.put("ICON_NAME",row.get("ICON_NAME"));		

				reportSubCategoriesMap.put("REPORTS", getReports(reportSubCategoryId,dataObject));

				retVal.put(reportSubCategoryId, reportSubCategoriesMap);
			}
		}

		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns the reports of one sub category, keyed by REPORT_ID. Reports rows mapped to the sub
	 * category in the supplied DataObject take precedence. Only when there are none does it query
	 * the compliance mapping, and it resolves each mapped entry against that same DataObject, so a
	 * report absent from it is skipped without notice. Direct reports link to the default tab;
	 * compliance ones link to the "Reports" or "Audit" tab.
	 */
	public static Map<Long, Map<String,Object>> getReports(Long subCategoryId,DataObject dataObject){

		Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
		Map<String,Object> reportsMap;


		try
		{			
			// The bundle resolves DESCRIPTION, which Reports stores as a resource key. A missing
			// key throws, the outer catch ends the loop, and the reports put before it remain in
			// the result.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			Criteria c = new Criteria(Column.getColumn("Reports","SUB_CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL);
			Iterator<Row> iterator = dataObject.getRows("Reports",c);

			// A single direct row is enough to skip the compliance lookup entirely.
			if(iterator.hasNext()){
				do{
					reportsMap = new HashMap<String,Object>();
					Row row = iterator.next();
					Long reportId = (Long) row.get("REPORT_ID");

					reportsMap.put("REPORT_ID",reportId);
					reportsMap.put("TITLE",row.get("TITLE"));
					reportsMap.put("PRIORITY",row.get("PRIORITY"));
					reportsMap.put("DESCRIPTION",rb.getString((String) row.get("DESCRIPTION")));
					reportsMap.put("REPORTLINK",getReporLink(reportId, row.get("DEFAULT_FILTER")));

					retVal.put(reportId, reportsMap);
				}while (iterator.hasNext());
			}
			else{
				// No reports mapped directly: resolve them through the compliance sub category mapping
				SelectQuery sq1 = new SelectQueryImpl(Table.getTable("ComplianceSubCatReports"));	

				sq1.addSelectColumn(Column.getColumn("ComplianceSubCatReports","*"));
				sq1.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_ID"));
				sq1.addSelectColumn(Column.getColumn("AUDCategories","CATEGORY_NAME"));
				sq1.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
				sq1.addSelectColumn(Column.getColumn("AUDReportConfig","CATEGORY_ID"));
				sq1.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));		
				sq1.addSelectColumn(Column.getColumn("AUDReportConfig","INPUT_ID"));		
				sq1.addSelectColumn(Column.getColumn("AUDReportConfig","IS_ENABLED"));	
				sq1.addSelectColumn(Column.getColumn("AUDReportConfig","DELETED"));
				sq1.addSelectColumn(Column.getColumn("ReportActionMap","*"));
				sq1.addSelectColumn(Column.getColumn("AUDMonitorActionsMap","*"));
				sq1.addSelectColumn(Column.getColumn("InputDataComponentMap","*"));
				sq1.addSelectColumn(Column.getColumn("ContentKeywords","CONTENT_FILTER_ID"));
				sq1.addSelectColumn(Column.getColumn("ContentKeywords","INPUT_DATA_ID"));
				sq1.addSelectColumn(Column.getColumn("ContentKeywords","FILTER_NAME"));



				// Compliance entries reach audit categories by name, not by id. The left joins
				// keep an entry whose name matches no audit category, so a Reports-type entry
				// still comes back.
				Criteria c1 = new Criteria(Column.getColumn("ComplianceSubCatReports", "REPORT_CATEGORY_NAME"),Column.getColumn("AUDCategories", "CATEGORY_NAME"),QueryConstants.EQUAL);
				Join join1 = new Join("ComplianceSubCatReports", "AUDCategories",c1,Join.LEFT_JOIN);

				Criteria c2 = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"),Column.getColumn("AUDReportConfig", "CATEGORY_ID"),QueryConstants.EQUAL);
				// The enabled and not-deleted conditions sit in the join, so disabled or deleted
				// configs are never joined in. The Audit branch below checks the same two flags
				// again on each row it reads.
				c2 = c2.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"),true,QueryConstants.EQUAL));
				c2 = c2.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"),false,QueryConstants.EQUAL));
				Join join2 = new Join("AUDCategories", "AUDReportConfig",c2,Join.LEFT_JOIN);


				Criteria c3 = new Criteria(Column.getColumn("ComplianceSubCatReports", "COMPSUBCAT_REPORT_ID"),Column.getColumn("ReportActionMap", "COMPSUBCAT_REPORT_ID"),QueryConstants.EQUAL);
				Join join3 = new Join("ComplianceSubCatReports", "ReportActionMap",c3,Join.LEFT_JOIN);



				Criteria c4 = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"),QueryConstants.EQUAL);
				Join join4 = new Join("AUDReportConfig", "AUDMonitorActionsMap",c4,Join.LEFT_JOIN);

				Criteria c5 = new Criteria(Column.getColumn("AUDReportConfig", "INPUT_ID"),Column.getColumn("InputDataComponentMap", "INPUT_ID"),QueryConstants.EQUAL);
				// Only ContentKeywords rows reached through INPUT_COMPONENT_ID 9 or 10 mappings are
				// loaded into complianceDataObj. The Custom check in isCorrectReport searches only
				// those rows.
				c5 = c5.and(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"),Long.valueOf(9),QueryConstants.EQUAL).or(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"),Long.valueOf(10),QueryConstants.EQUAL)));
				Join join5 = new Join("AUDReportConfig", "InputDataComponentMap",c5,Join.LEFT_JOIN);

				Criteria c6 = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_DATA_ID"),Column.getColumn("ContentKeywords", "INPUT_DATA_ID"),QueryConstants.EQUAL);
				Join join6 = new Join("InputDataComponentMap", "ContentKeywords",c6,Join.LEFT_JOIN);


				sq1.addJoin(join3);
				sq1.addJoin(join1);
				sq1.addJoin(join2);
				sq1.addJoin(join4);
				sq1.addJoin(join5);
				sq1.addJoin(join6);

				// Entries are handled in PRIORITY order. retVal is keyed by REPORT_ID, so a report
				// reached by two entries keeps the position of the first one, because a
				// LinkedHashMap re-put does not move a key. Its value is still rebuilt with the
				// later entry's tab.
				sq1.addSortColumn(new SortColumn(Column.getColumn("ComplianceSubCatReports","PRIORITY"),true));


				Criteria crit=new Criteria(Column.getColumn("ComplianceSubCatReports", "SUB_CATEGORY_ID"),subCategoryId,QueryConstants.EQUAL);
				sq1.setCriteria(crit);

				DataObject complianceDataObj = CommonUtil.getCachedPersistence().get(sq1); 


				Iterator<Row> iterator1 = complianceDataObj.getRows("ComplianceSubCatReports");
				while(iterator1.hasNext()) {

					Row complianceDatarow = iterator1.next();
					// equals is called directly on CATEGORY_TYPE, so a null type throws and ends
					// the loop through the outer catch. A value other than the three handled types
					// is ignored.
					if(complianceDatarow.get("CATEGORY_TYPE").equals("Reports")){
						// A Reports-type entry names its report by title: REPORT_CATEGORY_NAME
						// must equal the TITLE of a Reports row in the caller's DataObject.
						Row row = dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "TITLE"), complianceDatarow.get("REPORT_CATEGORY_NAME"), QueryConstants.EQUAL)); //$NON-NLS-1$ 

						if(row != null) {
							retVal.put((Long) row.get("REPORT_ID"), fillReportRow(row,"Reports",rb));
						}
					}
					else if(complianceDatarow.get("CATEGORY_TYPE").equals("Audit")) {

						// Every config joined under the named audit category is considered, and
						// each passing config adds its report, so one entry can yield several
						// reports.
						Iterator<Row> iterator2 = complianceDataObj.getRows("AUDReportConfig", new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"), complianceDatarow.get("REPORT_CATEGORY_NAME"), QueryConstants.EQUAL));

						while(iterator2.hasNext()) {
							Row audReportConfigRow = iterator2.next();
							// When IS_ACTION_CHECK_NEEDED is false, the config is accepted without
							// comparing actions; because of short-circuiting, isCorrectReport runs
							// only when the flag is true. For example, with the flag true and
							// entry actions {1,2}, config actions {2,1} are accepted and config
							// actions {1} are rejected.
							if((Boolean)audReportConfigRow.get("IS_ENABLED") && !(Boolean)audReportConfigRow.get("DELETED") && ( !(Boolean)complianceDatarow.get("IS_ACTION_CHECK_NEEDED") || isCorrectReport(complianceDataObj, complianceDatarow,audReportConfigRow,"Audit"))) {
								Row row = dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"),(Long) audReportConfigRow.get("REPORT_ID"), QueryConstants.EQUAL)); //$NON-NLS-1$ 
								if(row != null) {
									retVal.put((Long) row.get("REPORT_ID"), fillReportRow(row,"Audit",rb));
								}
							}
						}
					}
					else if(complianceDatarow.get("CATEGORY_TYPE").equals("Custom")) {


						// Custom entries reuse the audit config rows of the named category. A
						// config is accepted only when its content filter name matches; the
						// enabled state is not rechecked beyond the join condition.
						Iterator<Row> iterator2 = complianceDataObj.getRows("AUDReportConfig", new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"), complianceDatarow.get("REPORT_CATEGORY_NAME"), QueryConstants.EQUAL));

						while(iterator2.hasNext()) {
							Row audReportConfigRow = iterator2.next();

							if(isCorrectReport(complianceDataObj, complianceDatarow,audReportConfigRow,"Custom")) {

								Row row = dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"),(Long) audReportConfigRow.get("REPORT_ID"), QueryConstants.EQUAL)); //$NON-NLS-1$ 
								if(row != null) {
									retVal.put((Long) row.get("REPORT_ID"), fillReportRow(row,"Reports",rb));
								}
							}
						}
					}
				}

			}

		}


		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Decides whether an audit config satisfies a compliance entry, using only rows getReports
	 * already loaded into complianceDataObj. "Audit" requires the same action ids on both sides.
	 * "Custom" requires a matching content filter name. Any other type, or any exception, gives
	 * false.
	 */
	public static boolean isCorrectReport(DataObject complianceDataObj, Row complianceDatarow,Row audReportConfigRow,String reportType) {
		boolean retVal = false;
		try {
			if(reportType.equals("Audit")) {
				// The configured actions must match the compliance report's actions exactly
				Criteria c1 = new Criteria(Column.getColumn("ReportActionMap", "COMPSUBCAT_REPORT_ID"),(Long)complianceDatarow.get("COMPSUBCAT_REPORT_ID"),QueryConstants.EQUAL);  //$NON-NLS-1$ //$NON-NLS-2$
				Criteria c2 = new Criteria(Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"),(Long)audReportConfigRow.get("REPORT_CONFIG_ID"),QueryConstants.EQUAL); //$NON-NLS-1$ //$NON-NLS-2$

				Iterator<Row> iterator1 = complianceDataObj.getRows("ReportActionMap", c1);
				Iterator<Row> iterator2 = complianceDataObj.getRows("AUDMonitorActionsMap", c2);

				// reportActions works as a multiset of the entry's action ids. Each config action
				// removes one occurrence from it, and config actions with no match collect in
				// audReportActions.
				ArrayList<Long> reportActions = new ArrayList<Long>();         
				ArrayList<Long> audReportActions = new ArrayList<Long>();

				while(iterator1.hasNext()) {
					Row row = iterator1.next();
					reportActions.add((Long) row.get("ACTION_ID"));
				}
				while(iterator2.hasNext()) {

					Row row = iterator2.next();
					Long action_id = (Long)row.get("ACTION_ID");
					// action_id is a Long, so remove(Object) is chosen and removes one equal
					// element, not an index. For example, entry [1,1] with config [1] leaves [1],
					// giving false. Entry [4] with config [4,7] leaves audReportActions [7], also
					// giving false.
					if (reportActions.contains(action_id)) 
						reportActions.remove(action_id);
					else
						audReportActions.add(action_id);
				}

				// Both lists empty means an exact match. An entry and a config that both have no
				// actions at all also match.
				if(reportActions.size() == 0 && audReportActions.size() == 0) {
					retVal = true;
				}

			}

			else if(reportType.equals("Custom")) {

				// Component 9 is the default, and names containing "public_folder_content" use 10.
				// These are the only two component ids whose ContentKeywords rows the join in
				// getReports loads.
				Long componentId = (long) 9;
				if(complianceDatarow.get("REPORT_CATEGORY_NAME").toString().contains("public_folder_content") ) {
					componentId = (long) 10;
				}
				Long inputDataId = AuditCategoryHandler.getinputdataid((Long)audReportConfigRow.get("INPUT_ID"),componentId);
				Criteria c1 = new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"),inputDataId,QueryConstants.EQUAL);  //$NON-NLS-1$ //$NON-NLS-2$

				Iterator<Row> iterator = complianceDataObj.getRows("ContentKeywords", c1);

				while(iterator.hasNext()) {

					Row row = iterator.next();

					// The first keyword row whose FILTER_NAME equals the entry's FILTER_NAME ends
					// the search with true. A null FILTER_NAME on a keyword row throws, which is
					// caught and gives false.
					if(row.get("FILTER_NAME").toString().equals((String)complianceDatarow.get("FILTER_NAME"))) {
						retVal = true;
						break;
					}            	
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Builds the same map shape as the direct path of getReports, but the link is built for the
	 * given tab. There is no catch here, so a missing DESCRIPTION key in rb reaches the caller as
	 * an exception.
	 */
	public static Map<String,Object> fillReportRow(Row row,String tabName,ResourceBundle rb) {

		Map<String,Object>  reportsMap = new HashMap<String,Object>();

		Long reportId = (Long) row.get("REPORT_ID");

		reportsMap.put("REPORT_ID",reportId);
		reportsMap.put("TITLE",row.get("TITLE"));
		reportsMap.put("PRIORITY",row.get("PRIORITY"));
		reportsMap.put("DESCRIPTION",rb.getString((String) row.get("DESCRIPTION")));
		reportsMap.put("REPORTLINK",getReporLink(reportId, row.get("DEFAULT_FILTER"),tabName));

		return reportsMap;
	}	


	/**
	 * Returns each category that has reports linked directly by REPORT_CATEGORY_ID, with a plain
	 * list of those reports. No sub categories are involved. The inner join leaves out categories
	 * with no such report, and there is no category type filter.
	 */
	public static Map<Long, Map<String,Object>> getReportCategories() {

		Map<Long, Map<String,Object>> reportMap = new LinkedHashMap<Long, Map<String,Object>>();

		try {

			Table table1 = Table.getTable("ReportCategories");
			SelectQuery sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),Column.getColumn("Reports","REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ReportCategories","Reports",c,Join.INNER_JOIN);

			sq.addJoin(join1);

			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 

			Iterator<Row> iterator = dataObject.getRows("ReportCategories");	 

			while (iterator.hasNext()){

				Map<String,Object>  reportCategoriesMap = new HashMap<String,Object>();

				Row row = iterator.next();
				Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
				reportCategoriesMap.put("REPORT_CATEGORY_ID",reportCategoryId);
				reportCategoriesMap.put("NAME",row.get("NAME"));
				reportCategoriesMap.put("DISPLAY_NAME",row.get("DISPLAY_NAME"));
				reportCategoriesMap.put("CATEGORY_REPORTS", getCategoryReports(dataObject,reportCategoryId));
				reportMap.put(reportCategoryId, reportCategoriesMap);				
			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return reportMap; }

	/**
	 * The list follows the DataObject's row order for the category and carries only title, id and
	 * priority, with no link or description.
	 */
	public static List<Map<String,Object>> getCategoryReports(DataObject dataObject, Long reportCategoryId) {

		List<Map<String,Object>> reportList = new ArrayList<>();

		try {

			Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), reportCategoryId, QueryConstants.EQUAL);
			Iterator<Row> iterator2 = dataObject.getRows("Reports", criteria);

			while(iterator2.hasNext()) {

				Row reportRow = iterator2.next();
				HashMap<String,Object> reportDetailsMap = new HashMap<String,Object>();
				reportDetailsMap.put("TITLE", reportRow.get("TITLE"));
				reportDetailsMap.put("REPORT_ID", reportRow.get("REPORT_ID"));
				reportDetailsMap.put("PRIORITY", reportRow.get("PRIORITY"));
				reportList.add(reportDetailsMap);

			}

		}catch (Exception e) {
			e.printStackTrace();
		}

		return reportList; 
	}

	/**
	 * Finds the category of reportID, then returns every sub category of that category with its
	 * reports. The query loads all sub categories and reports with no category filter, and
	 * getSubCategoriesAndItsReports narrows the result. An unknown reportID makes the first-row
	 * read fail, so an empty map is returned.
	 */
	public static Map<Long, Map<String,Object>> getRelatedReports(Long reportID){

		Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
		SelectQuery sq;

		try
		{
			Criteria c2 = new Criteria(Column.getColumn("Reports","REPORT_ID"),reportID,QueryConstants.EQUAL);

			DataObject reportDO = CommonUtil.getCachedPersistence().get("Reports",c2);

			Row reportRow = reportDO.getFirstRow("Reports");

			sq = new SelectQueryImpl	(Table.getTable("ReportsSubCategory"));	

			sq.addSelectColumn(Column.getColumn(null, "*"));

			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"),Column.getColumn("Reports","SUB_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join2= new Join("ReportsSubCategory","Reports",c1,Join.LEFT_JOIN);

			sq.addJoin(join2);

			sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 

			retVal = getSubCategoriesAndItsReports((Long)reportRow.get("REPORT_CATEGORY_ID"), dataObject);




		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Matches searchString, ignoring case, against the localized search tags of reports in the two
	 * listed category types. The inner joins leave out reports that have no sub category. An empty
	 * searchString matches every report, because contains("") is always true.
	 */
	public static Map<Long, Map<String,Object>> searchReports(String searchString,ResourceBundle rb){

		Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
		Map<String,Object> reportsMap;
		SelectQuery sq;

		try
		{
			Table table1 = Table.getTable("ReportCategories");
			sq = new SelectQueryImpl(table1);
			Column col = Column.getColumn(null, "*");
			sq.addSelectColumn(col);

			Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ReportCategories","ReportsSubCategory",c,Join.INNER_JOIN);
			Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"),Column.getColumn("Reports","SUB_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join2= new Join("ReportsSubCategory","Reports",c1,Join.INNER_JOIN);

			sq.addJoin(join1);
			sq.addJoin(join2);
			Criteria crit = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Reports", QueryConstants.EQUAL);
			crit = crit.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "O365", QueryConstants.EQUAL));

			sq.setCriteria(crit);

			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 

			Iterator<Row> reportsiterator = dataObject.getRows("Reports");	


			while (reportsiterator.hasNext()){

				reportsMap = new HashMap<String,Object>();
				Row reportsRow = reportsiterator.next();
				Long reportId = (Long) reportsRow.get("REPORT_ID");
				reportsMap.put("REPORT_ID",reportId);
				reportsMap.put("TITLE",reportsRow.get("TITLE"));
				reportsMap.put("PRIORITY",reportsRow.get("PRIORITY"));
				reportsMap.put("REPORTLINK",getReporLink(reportId, reportsRow.get("DEFAULT_FILTER")));


				// SEARCH_TAG holds a resource key. Its resolved text is either the searchable text
				// itself or, when it contains ';', a list of further keys that are each resolved
				// and tested. For example, text "k1;k2" tests rb.getString("k1") and
				// rb.getString("k2"). A second matching token re-puts the same map, which is
				// harmless.
				String searchTagkey = rb.getString((String)reportsRow.get("SEARCH_TAG"));

				// A search tag may hold several resource keys separated by ';'
				if(searchTagkey.contains(";"))
				{
					String[] tokens = searchTagkey.split(";");

					for(int i = 0;i<tokens.length;i++)

					{
						if(rb.getString(tokens[i]).toLowerCase().contains(searchString.toLowerCase()))
						{
							fillReportsInfo(reportsRow,dataObject, reportsMap);
							retVal.put(reportId, reportsMap);
						}
					}

				}

				else
				{
					// This repeats the lookup made for searchTagkey and yields the same text. A
					// missing key throws here or above, and the outer catch ends the whole search.
					String searchTag = rb.getString((String)reportsRow.get("SEARCH_TAG"));

					if(searchTag.toLowerCase().contains(searchString.toLowerCase()))
					{
						fillReportsInfo(reportsRow,dataObject, reportsMap);
						retVal.put(reportId, reportsMap);
					}

				}

			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}



		return retVal;
	}


	/**
	 * Adds nested category and sub category maps, looking their rows up in the search DataObject.
	 * A missing row causes a NullPointerException that is caught here, leaving reportsMap with
	 * whatever was added before it.
	 */
	private static void fillReportsInfo(Row reportsRow, DataObject dataObject,Map<String,Object> reportsMap)
	{
		try
		{

			Map<String,Object> reportCategoriesMap = null;
			Map<String,Object> reportSubCategoriesMap = null;

			Criteria reportCategory = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),reportsRow.get("REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
			Row reportCategoryRow= dataObject.getRow("ReportCategories", reportCategory);

			reportCategoriesMap = new HashMap<String,Object>();
			reportCategoriesMap.put("REPORT_CATEGORY_ID",reportsRow.get("REPORT_CATEGORY_ID"));
			reportCategoriesMap.put("DISPLAY_NAME",reportCategoryRow.get("DISPLAY_NAME"));
			reportsMap.put("REPORT_CATEGORY_DETAILS", reportCategoriesMap);

			reportSubCategoriesMap = new HashMap<String,Object>();
			Criteria subCategory = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"),reportsRow.get("SUB_CATEGORY_ID"),QueryConstants.EQUAL);
			Row rowSubCategory= dataObject.getRow("ReportsSubCategory", subCategory);

			Long reportSubCategoryId = (Long) rowSubCategory.get("SUB_CATEGORY_ID");
			reportSubCategoriesMap.put("SUB_CATEGORY_ID",reportSubCategoryId);
			reportSubCategoriesMap.put("SUB_CATEGORY_NAME",rowSubCategory.get("SUB_CATEGORY_NAME"));
			reportsMap.put("SUB_CATEGORY_DETAILS", reportSubCategoriesMap);
		}

		catch(Exception ex)

		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the MostlyUsedReports rows sorted by PRIORITY, or null when the query fails, so
	 * callers have to handle null.
	 */
	public static DataObject getMostlyUsedReports(){

		SelectQuery sqMostlyUsedReports;
		DataObject retVal = null;
		try
		{

			sqMostlyUsedReports = new SelectQueryImpl(Table.getTable("MostlyUsedReports"));	

			sqMostlyUsedReports.addSelectColumn(Column.getColumn(null, "*"));

			sqMostlyUsedReports.addSortColumn(new SortColumn(Column.getColumn("MostlyUsedReports","PRIORITY"),true));

			retVal = CommonUtil.getCachedPersistence().get(sqMostlyUsedReports); 

		}

		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/** The report a custom view belongs to (ReportCVMapping), or null. */
	public static Long getReportIdFromCvId(Long cvId) throws Exception {
		// This reads through the uncached persistence, so a mapping stored after the cache was
		// filled is still seen. Exceptions propagate to the caller.
		DataObject dObj = CommonUtil.getPersistence().get("ReportCVMapping", new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), cvId, QueryConstants.EQUAL));
		return dObj.isEmpty() ? null : (Long) dObj.getFirstRow("ReportCVMapping").get("REPORT_ID");
	}

	/**
	 * As getDashBoardReports(orgId), keeping in each category only the delegated reports (of the up
	 * to three picked per category): those delegated by id and, as LeftTreeHandler takes them, the
	 * audit and monitoring reports of the delegated audit categories. A category left with none is
	 * dropped.
	 */
	public static Map<Long, Map<String,Object>> getDashBoardReports(Long orgId, List<Long> delegatedReports, List<Long> delegatedCategories){
		Map<Long, Map<String,Object>> retVal = getDashBoardReports(orgId);
		// Copying keeps the caller's list unchanged when the delegated custom reports are added to
		// it.
		List<Long> reports = new ArrayList<Long>(delegatedReports);
		reports.addAll(com.calvodex.erp.server.reportscheduler.ReportSchedulerList.getDelegatedCustomReports(new ArrayList<Long>(delegatedCategories)));
		// An explicit iterator is used so that it.remove can drop a category during the loop
		// without a ConcurrentModificationException.
		for (Iterator<Map<String,Object>> it = retVal.values().iterator(); it.hasNext();) {
			Map<Long, Map<String,Object>> categoryReports = (Map<Long, Map<String,Object>>) it.next().get("REPORTS");
			// keySet is a view of the nested map, so retainAll removes reports from the map stored
			// inside retVal. For example, REPORTS {5,6,7} with delegated [6] becomes {6}; with
			// nothing delegated it becomes empty and the category is removed.
			categoryReports.keySet().retainAll(reports);
			if (categoryReports.isEmpty()) {
				it.remove();
			}
		}
		return retVal;
	}

	/**
	 * Returns each category that has directly linked reports, each with up to three of them.
	 * Unlike the delegated overload, this one keeps a category even when no report qualifies.
	 */
	public static Map<Long, Map<String,Object>> getDashBoardReports(Long orgId){

		Map<Long, Map<String,Object>> retVal = new LinkedHashMap<Long, Map<String,Object>>();
		Map<String,Object> reportCategoriesMap;
		SelectQuery sq;

		try
		{
			//Fetching details from database
			sq = new SelectQueryImpl	(Table.getTable("ReportCategories"));	
			sq.addSelectColumn(Column.getColumn(null, "*"));
			
			List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            // Monitoring counts as supported when the settings lookup returns at least one server
            // id for the organization.
            Boolean isMonitoringsupported=(serverIds.size() !=0);
            
			Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"),Column.getColumn("Reports","REPORT_CATEGORY_ID"),QueryConstants.EQUAL);
			Join join1 = new Join("ReportCategories","Reports",c,Join.INNER_JOIN);
			sq.addJoin(join1);

			sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories","PRIORITY"),true));
			sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));

			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq); 

			Iterator<Row> iterator = dataObject.getRows("ReportCategories");	 

			while (iterator.hasNext()){

				reportCategoriesMap = new HashMap<String,Object>();

				Row row = iterator.next();
				Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
				
				// Categories 9 and 12 are shown only when monitoring is supported
				if((reportCategoryId==12 || reportCategoryId==9) && isMonitoringsupported==false){
					
				}else{

					reportCategoriesMap.put("REPORT_CATEGORY_ID",reportCategoryId);
					reportCategoriesMap.put("DISPLAY_NAME",row.get("DISPLAY_NAME"));
					reportCategoriesMap.put("CATEGORY_TYPE",row.get("CATEGORY_TYPE"));
					
					reportCategoriesMap.put("REPORTS", getReportsByPriority(reportCategoryId,dataObject,orgId));

					retVal.put(reportCategoryId, reportCategoriesMap);
				
				}

			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Picks up to three reports of one category. retVal is a HashMap, so its iteration order is
	 * not tied to the row order. All AUDReportConfig and AUDCategories rows are read from the
	 * cached persistence on every call.
	 */
	private static Map<Long, Map<String,Object>> getReportsByPriority(Long reportCategoryID, DataObject dataObject, Long orgId){		
		Map<Long, Map<String,Object>> retVal = new HashMap<Long, Map<String,Object>>();
		Map<String,Object>reportsMap;
		try
		{			
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			Criteria c = new Criteria(Column.getColumn("Reports","REPORT_CATEGORY_ID"),reportCategoryID,QueryConstants.EQUAL);
			DataObject reportConfigDO = CommonUtil.getCachedPersistence().get("AUDReportConfig",(Criteria) null);
			DataObject audCatDataObj = CommonUtil.getCachedPersistence().get("AUDCategories",(Criteria) null);
			
			Iterator<Row> iterator = dataObject.getRows("Reports",c);
			while (iterator.hasNext()){
				reportsMap = new HashMap<String,Object>();
				Row row = iterator.next();
				Long reportId = (Long) row.get("REPORT_ID");

				// Categories 8, 9 and 12 take the audit branch. Every other category takes its
				// first three rows with no further check.
				if(reportCategoryID != 8 && reportCategoryID != 9 && reportCategoryID != 12) {
					reportsMap.put("REPORT_ID",reportId);
					reportsMap.put("TITLE",row.get("TITLE"));
					reportsMap.put("PRIORITY",row.get("PRIORITY"));
					reportsMap.put("DESCRIPTION",row.get("DESCRIPTION"));
					reportsMap.put("REPORTLINK",getReporLink(reportId, row.get("DEFAULT_FILTER")));
					// The size check runs before the put, so the fourth qualifying row triggers
					// the return. Rows that fail the audit checks never count. For example, if
					// rows A, B, C and D all qualify, A, B and C are kept and the method returns
					// at D.
					if(retVal.size() < 3){
						retVal.put(reportId, reportsMap);						
					}else{
						return retVal;
					}
				} else {
					// Audit based categories: only reports configured for this organization
					Criteria crt = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"),reportId,QueryConstants.EQUAL);
					// getRow yields a single config row for the report, and that row's ORG_ID must
					// equal orgId. compareTo compares the values, not the Long objects.
					Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig", crt);
					if(reportConfigRow!=null && ((Long)reportConfigRow.get("ORG_ID")).compareTo(orgId)==0){
						String catID = reportConfigRow.get("CATEGORY_ID").toString();
						Criteria audCrt =new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), Long.parseLong(catID), QueryConstants.EQUAL);
						Row audCatRow = audCatDataObj.getRow("AUDCategories", audCrt);
						String displayVersion = (String) audCatRow.get("SUPPORTED_VERSION");
						// "NOT_APPLICABLE" skips the version check. A null SUPPORTED_VERSION, or a
						// missing category row, throws; the exception is caught and the reports
						// collected so far are returned.
						if((displayVersion.equals("NOT_APPLICABLE")) || AuditCategoryHandler.checkCanShowCategory(orgId,displayVersion)){
							reportsMap.put("REPORT_ID",reportId);
							reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
							reportsMap.put("PRIORITY",row.get("PRIORITY"));
							reportsMap.put("DESCRIPTION",row.get("DESCRIPTION"));
							reportsMap.put("REPORTLINK",getReporLink(reportId, row.get("DEFAULT_FILTER")));
							if(retVal.size() < 3){
								retVal.put(reportId, reportsMap);						
							}else{
								return retVal;
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Builds the link for the default "index" tab.
	 */
	public static String getReporLink(Object reportID, Object defaultFilter){
		return getReporLink(reportID, defaultFilter, "index");
	}

	public static String getReporLink(Object reportID, Object defaultFilter, String tabName){
		// For example, reportID 42, defaultFilter "/f" and tabName "Audit" give
		// "Audit.do?url=emberapp&selectedTab=Audit#/reports/42/f". defaultFilter is appended as it
		// is, with no separator added.
		String reportLink = tabName+".do?url=emberapp&selectedTab="+tabName+"#/reports/"+reportID;		
		reportLink = (defaultFilter != null) ? reportLink + defaultFilter : reportLink;

		return reportLink;
	}

	/**
	 * Reads the id and title of every Reports row through the cache, then filters in memory. It
	 * returns "" when no row matches, and the last matching title if there are several.
	 */
	public static String getReportTitle(Long reportID){
		String name = "";
		Table reports = Table.getTable("Reports");
		try {
			SelectQuery sqconfig = new SelectQueryImpl(reports); 
			sqconfig.addSelectColumn(Column.getColumn("Reports", "REPORT_ID"));
			sqconfig.addSelectColumn(Column.getColumn("Reports", "TITLE"));
			DataObject configDO = CommonUtil.getCachedPersistence().get(sqconfig);
			Criteria c = new Criteria(Column.getColumn("Reports","REPORT_ID"),reportID,QueryConstants.EQUAL);
			Iterator<Row> configItr = configDO.getRows("Reports", c);
			while (configItr.hasNext()) {
				Row configRow = configItr.next();
				name = (String)configRow.get("TITLE");
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}

		return name;
	}


	/**
	 * Returns null when no report matches or the read fails, and the last value read if there are
	 * several matches.
	 */
	public static String getTaskDependency(Long reportID){
		String taskDependency = null;
		Table reports = Table.getTable("Reports");
		try {
			SelectQuery sqconfig = new SelectQueryImpl(reports); 
			sqconfig.addSelectColumn(Column.getColumn("Reports", "REPORT_ID"));
			sqconfig.addSelectColumn(Column.getColumn("Reports", "TASK_DEPENDENCY"));
			DataObject configDO = CommonUtil.getCachedPersistence().get(sqconfig);
			Criteria c = new Criteria(Column.getColumn("Reports","REPORT_ID"),reportID,QueryConstants.EQUAL);
			Iterator<Row> configItr = configDO.getRows("Reports", c);
			while (configItr.hasNext()) {
				Row configRow = configItr.next();
				taskDependency = (String)configRow.get("TASK_DEPENDENCY");
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		return taskDependency;
	}

	/**
	 * Returns -1 when no title matches. When titles repeat, the id of the last matching row wins.
	 */
	public static Long getReportId(String reportTitle) {
		Long reportId = -1L;
		Table reports = Table.getTable("Reports");
		try {
			SelectQuery sqconfig = new SelectQueryImpl(reports); 
			sqconfig.addSelectColumn(Column.getColumn("Reports", "REPORT_ID"));
			sqconfig.addSelectColumn(Column.getColumn("Reports", "TITLE"));
			DataObject configDO = CommonUtil.getCachedPersistence().get(sqconfig);
			Criteria c = new Criteria(Column.getColumn("Reports","TITLE"),reportTitle,QueryConstants.EQUAL);
			Iterator<Row> configItr = configDO.getRows("Reports", c);
			while (configItr.hasNext()) {
				Row configRow = configItr.next();
				reportId = (Long)configRow.get("REPORT_ID");
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}
		return reportId;
	}

	/**
	 * This reads through the uncached persistence. It returns 0 when no name matches. A name
	 * repeated across categories yields the last row's id; getsubCategoryIdroot narrows the match
	 * by category.
	 */
	public static Long getsubCategoryId(String subCatname) {

		Long subCatId = 0L;
		Table reports = Table.getTable("ReportsSubCategory");
		try {
			SelectQuery sqconfig = new SelectQueryImpl(reports); 
			sqconfig.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"));
			sqconfig.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"));
			DataObject configDO = CommonUtil.getPersistence().get(sqconfig);
			Criteria c =new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_NAME"),subCatname,QueryConstants.EQUAL);

			Iterator<Row> configItr = configDO.getRows("ReportsSubCategory", c);
			while (configItr.hasNext()) {
				Row configRow = configItr.next();
				subCatId = (Long)configRow.get("SUB_CATEGORY_ID");
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}

		return subCatId;
	}
	
	/**
	 * Requires both the name and the parent category to match, and returns 0 when none does.
	 */
	public static Long getsubCategoryIdroot(String subCatname,Long rootcategoryId) {

		Long subCatId = 0L;
		Table reports = Table.getTable("ReportsSubCategory");
		try {
			SelectQuery sqconfig = new SelectQueryImpl(reports); 
			sqconfig.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"));
			sqconfig.addSelectColumn(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"));
			sqconfig.addSelectColumn(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"));

			DataObject configDO = CommonUtil.getPersistence().get(sqconfig);
			Criteria c =new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_NAME"),subCatname,QueryConstants.EQUAL);
			c=c.and(new Criteria(Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"),rootcategoryId,QueryConstants.EQUAL));

			Iterator<Row> configItr = configDO.getRows("ReportsSubCategory", c);
			while (configItr.hasNext()) {
				Row configRow = configItr.next();
				subCatId = (Long)configRow.get("SUB_CATEGORY_ID");
			}
		}

		catch (Exception ex) {
			ex.printStackTrace();
		}

		return subCatId;
	}
}
