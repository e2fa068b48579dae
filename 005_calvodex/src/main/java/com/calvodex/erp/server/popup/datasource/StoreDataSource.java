/*
 * Builds the rows of a selection popup that lists private stores, as a FillDataModel.
 * fillTableDataModel first calls init, which caches the request parameters and looks up the
 * popup's data model. getCriteria then reads those cached fields to build a search filter over the
 * view's columns. That filter is ANDed with an organization filter and an optional server-version
 * filter, then handed to getStoreCount and getStore. Both of those add the same deleted-store and
 * admin-enabled-server conditions, so the total and the returned page come from one filter. Tree
 * filling does nothing, and the JSON entry point returns an empty object.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StoreDataSource implements FillDataModel {
    
    /**
     * Starts at 1, but init overwrites it with the request's own PDM id before any lookup uses it.
     */
    protected Long pdmId=Long.valueOf(1);
    /**
     * Null until init runs; getCriteria and fillTableDataModel dereference it, so init must be
     * called first.
     */
    protected PopupDataModel pdmObject=null;
    
    protected PopupReqParams popupReqParams=null;
    public StoreDataSource(){
                
    }
    
    /**
     * Must run before getCriteria, because that method reads both popupReqParams and pdmObject
     * from these fields; the instance therefore holds per-request state between these calls.
     */
    public void init(PopupReqParams popupReqParams){
        this.popupReqParams=popupReqParams;
        this.pdmId=popupReqParams.getPDMId();
        pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
    }
    
        /*
        * Fills the table model with the private stores of the organization,
        * restricted by the search text and, for a given category, by the supported servers
        */
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        // The cast sits outside the try, so a model that is not a PopupTableDataModel raises
        // ClassCastException to the caller.
        PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
        // init is called here so that the fields read by getCriteria belong to this request.
        init(popupReqParams);
        try{
            
            Long categoryId=popupReqParams.getCategoryId();
            // The custom-view id derived from the module name selects both the visible columns set
            // here and the full column list scanned below.
            Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
            popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
            
            ArrayList totalColumn=PopupUtil.getTotalColumnList(cvId);
            // Each column whose map carries IS_UNIQUE_VALUE_COLUMN or IS_UNIQUE_DISPLAY_COLUMN is
            // passed to the matching setter, once per flagged column.
            for(int k=0;k<totalColumn.size();k++){
                HashMap map=(HashMap)totalColumn.get(k);
                Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn){
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn){
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            // Reads back the visible column list just set; getCriteria searches across these
            // columns.
            ArrayList column=popupTableModel.getColumnList();
            
            popupReqParams.getDomainName();
            Long orgId=popupReqParams.getOrgId();
            
            Long serverId=popupReqParams.getServerId();
            // Null when no search applies, in which case the organization filter below becomes the
            // whole criteria instead of being ANDed on.
            Criteria criteria=getCriteria(column);
            Criteria audOrgIdCriteria=new Criteria(Column.getColumn("PrivateStores","ORG_ID"),orgId,0);
            if(criteria==null){
                criteria=audOrgIdCriteria;
            }
            else{
                criteria=criteria.and(audOrgIdCriteria);
            }
           
            popupReqParams.getLoginId();
            // A category id of 0 skips the server restriction; any other id limits stores to the
            // server ids OrgSettingsUtil returns for that category's supported version.
            if(categoryId!=0){
                List<Long> serverIds= OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
                // Sized to the list so toArray fills this array directly rather than allocating
                // another.
                Long[] longArray=new Long[serverIds.size()];
                Criteria audMailbxCriteria = new Criteria(Column.getColumn("PrivateStores","SERVER_ID"),serverIds.toArray(longArray),8);//NO I18N
                if(criteria==null){
                    criteria=audMailbxCriteria;
                }
                else{
                    criteria=criteria.and(audMailbxCriteria);
                }
            } 
               
            
            // Count and page use the same serverId and criteria, so the total reported matches the
            // set of rows being paged through.
            int count=getStoreCount(serverId,criteria);
            DataObject dataObj=getStore(serverId, popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria);
            // Rows are read from the PrivateStores table of the returned DataObject.
            popupTableModel.setTableDataWithDO(dataObj, "PrivateStores");
            
            popupTableModel.setTotalResultCount(count);
            
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            
        }catch(Exception e){
            // Any failure is printed and swallowed, so the model keeps whatever was set before it,
            // for example columns without rows.
            e.printStackTrace();
        }
    }
    
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
    }
   
    
    /**
     * Returns null when the popup has no SEARCH menu item, when the search text is null or empty,
     * or when the column list is empty. Otherwise it ORs one criterion per visible column, built
     * from its TABLE_NAME and COLUMN_NAME against the search text. Example: columns name and path
     * with text "db" give name-criterion OR path-criterion.
     */
    protected Criteria getCriteria(ArrayList column){
        Criteria crit=null;
        try{
            
            if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
            {
                Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();
                if(searchText != null && !searchText.equals("")){
                        for(int index = 0 ; index < column.size() ; index++)
                        {
                                HashMap mapDetails = (HashMap)column.get(index);
                                if(columnSearchCriteria == null)
                                        columnSearchCriteria=new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText,12, false);
                                else
                                {
                                        columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText,12, false));
                                }
                        }
                        // crit is still null here, so the combined OR criterion becomes the result
                        // unchanged.
                        if(crit == null)
                                crit=columnSearchCriteria;
                        else
                                crit=crit.and(columnSearchCriteria);
                }
        }  
        }catch(Exception e){
            // crit is only assigned after the loop, so a failure here leaves it null and the
            // caller proceeds without a search filter.
            e.printStackTrace();
        }
        
       return crit;
    }
    /**
	 * This method will return the count of private stores
	 * Criteria is passed as an argument so that we can use for search and filter
         * serverId should be passed as null if criteria contains server id
         * @param serverId
	 * @param c
	 * @return the number of matching stores
	 */
        public static int getStoreCount(Long serverId,Criteria c) throws Exception{
            // Excludes deleted stores and stores on servers not enabled by the admin. Exceptions
            // are printed and then thrown. An empty result returns 0.
            Connection connection = null;
            DataSet dataSet = null;
            Integer count = 0;
            try {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("PrivateStores"));
                Column countColumn = Column.getColumn(null, "*");
                // Base filter keeps non-deleted stores; the optional server id and the caller's
                // criteria are ANDed onto it.
                Criteria crit = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0);
                if(serverId!=null){
                    crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverId, 0));
                }
                // From fillTableDataModel, c already holds the organization filter and, for a
                // category, the server-id list filter.
                crit=crit.and(c);
                
                //Only stores of servers enabled by the admin
                Criteria joinCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),
                        Column.getColumn("Servers", "SERVER_ID"),
                        0);
                // Joins each store to its server row on SERVER_ID so the ADMIN_ENABLED condition
                // below can be applied to Servers columns.
                Join join1 = new Join("PrivateStores", "Servers",
                        joinCriteria, 2);
                sq.addJoin(join1);
                Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0);
                crit = crit.and(adminCriteria);
                
                // Selects a single COUNT(*) value instead of any store columns.
                sq.addSelectColumn(countColumn.count());
                sq.setCriteria(crit);

                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                dataSet = relationalAPI.executeQuery(sq, connection);

                // Reads the first column of each row; an aggregate without grouping yields one
                // row, so its value is the total.
                while (dataSet.next()) {
                    count = (Integer) dataSet.getValue(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrown after printing so callers see the failure; fillTableDataModel then
                // catches and prints it again.
                throw e;
            } finally {
                // Runs on success and failure, closing the data set and the connection taken from
                // RelationalAPI above.
                DBUtil.safeClose(dataSet, connection);
            }
            return count;
        }
        
         /**
         * returns the stores for the given search condition ordered by name
         * @param serverId
         * @param startIndex
         * @param rangeValue
         * @param c
         * @return
         * @throws Exception 
         */
        public static DataObject getStore(Long serverId,int startIndex,int rangeValue,Criteria c) throws Exception
        {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("PrivateStores"));
                // These filters, the join and the admin condition repeat getStoreCount's exactly,
                // so the page and the count describe the same stores; a change to one must be made
                // to the other.
                Criteria crit = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, 0);
                if(serverId!=null){
                    crit = crit.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverId, 0));
                }
                crit=crit.and(c);
                
                //Only stores of servers enabled by the admin
                Criteria joinCriteria = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"),
                        Column.getColumn("Servers", "SERVER_ID"),
                        0);
                Join join1 = new Join("PrivateStores", "Servers",
                        joinCriteria, 2);
                sq.addJoin(join1);
                Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0);
                crit = crit.and(adminCriteria);
                
                // Sorting by store name gives paging a fixed order across successive requests.
                sq.addSortColumn(new SortColumn("PrivateStores","PRIVATE_STORE_NAME",true));
                // Only the id, name and EDB_PATH columns are selected, so these are the values
                // present in the DataObject handed to the table model.
                sq.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
                sq.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"));
                sq.addSelectColumn(Column.getColumn("PrivateStores", "EDB_PATH"));
                sq.setCriteria(crit);

                // Limits the result to rangeValue rows starting at startIndex, taken from the
                // request's paging values.
                Range range=new Range(startIndex,rangeValue);
                sq.setRange(range);
                // Goes through the persistence layer from CommonUtil rather than a raw connection,
                // so nothing is closed here.
                DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
                
                return mailboxObj;

        }

    /**
     * Returns an empty JSONObject for any input; the JSON request is not read.
     */
    public JSONObject getTableData(JSONObject popupReqParams) {
        ResourceBundleMgr.getInstance().getBundle();
        JSONObject retVal = new JSONObject();
        return retVal;
    }
    
}
