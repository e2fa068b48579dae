/*
 * Supplies the popup selector with reports, limited to those configured for one audit or monitor
 * category. fillTableDataModel fills a PopupTableDataModel from a PopupReqParams. getTableData
 * rebuilds the request from JSON, fills the data model obtained from PopupManager the same way,
 * and returns each row's Id and name. Both resolve a category, falling back to the first Audit or
 * Monitor category when the ID is 0. They then collect the REPORT_IDs of its non-deleted
 * AUDReportConfig rows whose organization passes checkCanShowReport, and AND that IN filter with
 * the free-text search. Reports are paged by PRIORITY with their titles replaced through the
 * resource bundle.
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
import com.calvodex.erp.server.popup.PopupManager;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDataSource implements FillDataModel {

    /**
     * Request state overwritten by each init call; pdmId keeps 1 only until init first runs.
     */
    protected Long pdmId = 1l;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;

    /**
     * Finds the popup by its ID in PopupSingleton and then its data model definition by the
     * request's PDM ID. getCriteria and the module lookup read the result.
     */
    public void init(PopupReqParams popupReqParams){
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
    }
    
    @Override
	public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        init(popupReqParams);
		try {
                    Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
                    popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
                    ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
                    // Each column map flagged IS_UNIQUE_VALUE_COLUMN or IS_UNIQUE_DISPLAY_COLUMN
                    // is passed to the matching setter, in list order.
                    for(int k = 0;k<totalColumn.size();k++) {
                            HashMap map = (HashMap)totalColumn.get(k);
                            Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                            if(isUniqueColumn){
                                popupTableModel.setUniqueColumnMap(map);
                            }
                            Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                            if(isUniqueDisplayColumn){
                                popupTableModel.setUniqueDisplayColumnMap(map);
                            }
                    }
                    ArrayList column = popupTableModel.getColumnList();
                    Criteria criteria=getCriteria(column);
                    Criteria crit=null;
                    // A category ID of 0 means none was chosen. Alert type "Audit", in any case,
                    // picks the first Audit category, and any other type picks the first Monitor
                    // category. The alert type is dereferenced here, so it must be set whenever
                    // the ID is 0.
                    Long catId = popupReqParams.getCategoryId();
                    if(catId == 0L){
                        String alertType = popupReqParams.getAlertType();
                        if(alertType.equalsIgnoreCase("Audit")){
                            catId = AuditCategoryHandler.getFirstCategoryId("Audit", null);
                        }else{
                            catId = AuditCategoryHandler.getFirstCategoryId("Monitor", null);
                        }
                    }
                    // If a category is resolved, its non-deleted config rows are read. A row's
                    // REPORT_ID is kept only if checkCanShowReport accepts the row's ORG_ID with
                    // the category's supported version. For example, if rows exist for reports 7
                    // and 9 and only the organization of report 9 passes, the filter becomes
                    // REPORT_ID IN (9).
                    if(catId != 0L){
                        String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(catId);
                        Criteria catCri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                        catCri = catCri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
                        DataObject catDao = CommonUtil.getPersistence().get("AUDReportConfig", catCri);
                        int catDaoSize=catDao.size("AUDReportConfig") > 0 ? catDao.size("AUDReportConfig") : 0;
                        ArrayList reportIds = new ArrayList();
                        Row row;
                        Iterator iter = catDao.getRows("AUDReportConfig");
                        while(iter.hasNext()){
                            row = (Row) iter.next();
                            Long orgId = (Long) row.get("ORG_ID");
                            if(AuditCategoryHandler.checkCanShowReport(orgId,supportedVersion)){
                                reportIds.add((Long) row.get("REPORT_ID"));
                            }
                        }
                        crit = new Criteria(Column.getColumn("Reports","REPORT_ID"), reportIds.toArray(), QueryConstants.IN);
                    }
                    // The search filter and the category filter are ANDed. Without a search filter
                    // the category filter is used alone, and when no category was resolved, crit
                    // stays null.
                    if(criteria !=null){
                        criteria=criteria.and(crit);
                    }else{
                        criteria=crit;
                    }
                    // Count and page share the same criteria, so the total matches the rows the
                    // popup pages through.
                    int count=getReportCount(criteria); 
                    DataObject dataObj = getReport(popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria);
                    popupTableModel.setTableDataWithDO(dataObj,"Reports");
                    popupTableModel.setTotalResultCount(count);
                    popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e) {
		   e.printStackTrace();	
		}        
	}
	
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel) {
        
    }  
    
    protected Criteria getCriteria(ArrayList column) {
        Criteria crit = null;
        try {
            if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
                Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();
                if(searchText != null && !searchText.equals("")){
                    for(int index=0;index<column.size();index++){
                        HashMap mapDetails=(HashMap)column.get(index); 
                        if(columnSearchCriteria == null){
                            columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS,false);        
                        }else{
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS,false));        
                        }
                    }
                    if(crit == null){
                        crit = columnSearchCriteria;
                    }else{
                        crit = crit.and(columnSearchCriteria);
                    }
                }                
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return crit;
    }
	/**
	 * Counts Reports rows matching c. The category and search filters are the only restriction;
	 * there is no organization or deletion check on Reports itself.
	 */
	private int getReportCount(Criteria c) throws Exception{

        return CommonUtil.getCount("Reports", c);
	}
	/**
	 * Fetches one page of Reports ordered by PRIORITY ascending, selecting REPORT_ID and TITLE.
	 * The TITLE values are rewritten only in the returned DataObject; nothing here writes them
	 * back to the database.
	 */
	private DataObject getReport(int startIndex,int rangeValue,Criteria c) throws Exception{
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Reports"));

                SortColumn sortColumn = new SortColumn(Column.getColumn("Reports","PRIORITY"),true);
                sq.addSortColumn(sortColumn);
                Column  reportId = Column.getColumn("Reports","REPORT_ID");
                sq.addSelectColumn(reportId);
                Column reportName = Column.getColumn("Reports","TITLE");
                sq.addSelectColumn(reportName);
                sq.setCriteria(c);
                Range range = new Range(startIndex,rangeValue);
                sq.setRange(range);
                DataObject dataObject = CommonUtil.getPersistence().get(sq);

                // Replace each report title with its localized text
                Row row;
                Iterator iter = dataObject.getRows("Reports");
                while(iter.hasNext()){
                    row = (Row) iter.next();
                    row.set("TITLE", ScheduledDetails.getString(rb,(String) row.get("TITLE")));
                }

                return dataObject;
        }

    /**
     * Handles a JSON request. Its popupReqParams member builds a PopupReqParams, while catId and
     * an optional delegatedOrgList come from the top level. init is called here because the PDM
     * lookup and getCriteria depend on the fields it sets.
     */
    @Override
    public JSONObject getTableData(JSONObject json) {
        ResourceBundleMgr.getInstance().getBundle();
        JSONObject retVal = new JSONObject();
        try {
            PopupReqParams popupReqParams = new PopupReqParams(json.getJSONObject("popupReqParams"));
            DataModel iDataModel = PopupManager.getDataModel(popupReqParams);
            PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
            init(popupReqParams);
            Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
            popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
            ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
            for(int k = 0;k<totalColumn.size();k++) {
                HashMap map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn){
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn){
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            ArrayList column = popupTableModel.getColumnList();
            Criteria criteria=getCriteria(column);
            Criteria crit=null;
            // Here the category comes from the JSON catId rather than from PopupReqParams; the
            // fallback for 0 is the same as in fillTableDataModel.
            Long catId = json.getLong("catId");
            if(catId == 0L) {
                String alertType = popupReqParams.getAlertType();
                if(alertType.equalsIgnoreCase("Audit")) {
                    catId = AuditCategoryHandler.getFirstCategoryId("Audit", null);
                } else {
                    catId = AuditCategoryHandler.getFirstCategoryId("Monitor", null);
                }
            }
            if(catId != 0L) {
                String supportedVersion = AuditCategoryHandler.getInstance().getSupportedVerison(catId);
                Criteria catCri = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                catCri = catCri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
                // delegatedOrgList narrows the config rows to those organizations before the
                // version check. A report is listed only if it is configured for a delegated
                // organization that also passes checkCanShowReport.
                if(json.has("delegatedOrgList")) {
                    ArrayList delegatedOrgList = (ArrayList) APIUtil.getInstance().JSONArrayToList(json.getJSONArray("delegatedOrgList"));
                    catCri = catCri.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), delegatedOrgList.toArray(), QueryConstants.IN));
                }
                DataObject catDao = CommonUtil.getPersistence().get("AUDReportConfig", catCri);
                int catDaoSize=catDao.size("AUDReportConfig") > 0 ? catDao.size("AUDReportConfig") : 0;
                ArrayList reportIds = new ArrayList();
                Row row;
                Iterator iter = catDao.getRows("AUDReportConfig");
                while(iter.hasNext()){
                    row = (Row) iter.next();
                    Long orgId = (Long) row.get("ORG_ID");
                    if(AuditCategoryHandler.checkCanShowReport(orgId,supportedVersion)){
                        reportIds.add((Long) row.get("REPORT_ID"));
                    }
                }
                crit = new Criteria(Column.getColumn("Reports","REPORT_ID"), reportIds.toArray(), QueryConstants.IN);
            }

            if(criteria !=null){
                criteria=criteria.and(crit);
            }else{
                criteria=crit;
            }
            int count=getReportCount(criteria);
            DataObject dataObj = getReport(popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria);
            popupTableModel.setTableDataWithDO(dataObj,"Reports");
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

            JSONArray tab_data = new JSONArray();
            JSONArray columns = new JSONArray();
            ArrayList column_list = popupTableModel.getColumnList();
            List table_data_list = popupTableModel.getTableData();
            ArrayList temp = null;
            JSONObject tab_data_obj = null;
            JSONArray temp_array = null;
            JSONObject temp_obj = null;
            // Each table data row contributes its first cell as Id and its second as name. No
            // counts or column headers are added to this result.
            for(int i =0;i<table_data_list.size();i++) {
                tab_data_obj = new JSONObject();
                temp = (ArrayList)table_data_list.get(i);
                tab_data_obj.put("Id", temp.get(0));
                tab_data_obj.put("name", temp.get(1));
                tab_data.put(tab_data_obj);
            }
            retVal.put("tableData", tab_data);

        } catch(Exception e) {
            // Any failure leaves retVal empty, because tableData is its only member and is put
            // last.
            e.printStackTrace();
        }
        return retVal;
    }
}
