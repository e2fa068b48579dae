/*
 * Fills a popup's report picker with Reports rows. The rows are limited to reports configured for
 * one audit category and to those each configuration row's organisation may show, and are
 * optionally narrowed by a search over the view columns. fillTableDataModel runs init, builds the
 * search filter, resolves the category, turns the allowed report ids into an IN filter and ANDs it
 * with the search. The count and the paged, priority-sorted fetch both use that combined filter,
 * and the fetched titles are rewritten before they reach the PopupTableDataModel. getTableData
 * returns an empty JSON object.
 */
package com.calvodex.erp.server.popup.datasource;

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
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class ReportDataSource implements FillDataModel {
	/**
	 * Overwritten in init by the request's data-model id.
	 */
	protected Long pdmId = 1l;

	/**
	 * Null until init runs; getCriteria and fillTableDataModel dereference it.
	 */
	protected PopupDataModel pdmObject = null;

	protected PopupReqParams popupReqParams = null;

	/**
	 * Must run before getCriteria, which reads both popupReqParams and pdmObject.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;

		pdmId = popupReqParams.getPDMId();
		// Get PopupDataModel DomainObject based on pdmId from PopupSingleton

		PopupSingleton popSingletonObj = PopupSingleton.getInstance();
		pdmObject = popSingletonObj.getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);

	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		// Get PopupDataModel PDM object from PopupSingleton based on PDM Id
		init(popupReqParams);

		try {
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));

			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			for (int k = 0; k < totalColumn.size(); k++) {
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}

			ArrayList column = popupTableModel.getColumnList();
			Criteria criteria = getCriteria(column);
			Criteria crit=null;
			Long catId=popupReqParams.getCategoryId();
			// A category id of 0 means none was chosen: an alert type equal to Audit in any letter
			// case takes the first Audit category, and any other type takes the first Monitor
			// category.
			if(catId==0){
				String alertType = popupReqParams.getAlertType();
				if (alertType.equalsIgnoreCase("Audit")) {
					catId = AuditCategoryHandler.getFirstCategoryId("Audit", null);
				} else {
					catId = AuditCategoryHandler.getFirstCategoryId("Monitor", null);
				}
			}
			// If the lookup still yields 0, no category filter is built and crit stays null.
			if(catId != 0){
				// The category's supported version is checked against each configuration row's
				// organisation below.
				String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(catId);
				Criteria catCri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
				catCri = catCri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
				DataObject catDao = CommonUtil.getPersistence().get("AUDReportConfig", catCri);
				int catDaoSize = catDao.size("AUDReportConfig") > 0 ? catDao.size("AUDReportConfig"):0;
				ArrayList reportIds = new ArrayList();
				Iterator iter = catDao.getRows("AUDReportConfig");
				// Keeps a REPORT_ID only when checkCanShowReport passes for that row's ORG_ID and
				// the category's supported version.
				while(iter.hasNext()){
					Row row = (Row) iter.next();
					Long orgId = (Long) row.get("ORG_ID");
					if(AuditCategoryHandler.checkCanShowReport(orgId, supportedVersion)){
						reportIds.add((Long)row.get("REPORT_ID"));
					}
				}
				// For example, configs for reports 5, 7 and 9 where only 7 fails the check give
				// REPORT_ID IN (5, 9).
				crit = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportIds.toArray(), QueryConstants.IN);
			}
			// The search and category filters are ANDed; without a search, the category filter is
			// used alone.
			if(criteria != null){
				criteria = criteria.and(crit);	
			}else{
				criteria = crit;
			}

			// Counted over the full filtered set before the page is fetched, so the total can
			// exceed the page size.
			int count = getReportCount(criteria);
			DataObject dataObj = getReport(popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			
			popupTableModel.setTableDataWithDO(dataObj, "Reports");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception e) {
			// Failures are only printed; the model keeps whatever was set before the exception.
			e.printStackTrace();
		}

	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {

	}

	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null;
		try {

			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if (searchText != null && !searchText.equals("")) {
					for (int index = 0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap) column.get(index);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(
									Column.getColumn((String) mapDetails.get("TABLE_NAME"),
											(String) mapDetails.get("COLUMN_NAME")),
									searchText, QueryConstants.CONTAINS, false); // No
							// I18N
						} else {
							columnSearchCriteria = columnSearchCriteria
									.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),
											(String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS,
											false));
						}
					}
					if (crit == null) {
						crit = columnSearchCriteria;
					} else {
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	private int getReportCount(Criteria c)
			throws Exception {
		return CommonUtil.getCount("Reports", c);
	}
	
	private DataObject getReport(int startIndex, int rangeValue, Criteria c) throws Exception {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Reports"));
		// Ascending PRIORITY gives the page its order.
		sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"),true));//No I18N
		sq.addSelectColumn(Column.getColumn("Reports", "REPORT_ID"));
		sq.addSelectColumn(Column.getColumn("Reports", "TITLE"));
		sq.setCriteria(c);
		Range range = new Range(startIndex, rangeValue);
		sq.setRange(range);
		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Iterator iter = dataObject.getRows("Reports");
		// Each TITLE is replaced in memory with what ScheduledDetails.getString returns for the
		// bundle and stored title; no update is issued, so the stored rows keep their titles.
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			row.set("TITLE", ScheduledDetails.getString(rb,(String) row.get("TITLE")));

		}
		return dataObject;
	}

	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		// Always empty; this source fills data only through fillTableDataModel.
		JSONObject retVal = new JSONObject();
		return retVal;
	}
}
