/*
 * Supplies the rows of a selection popup listing an organization's non-deleted users, through two
 * entry points. fillTableDataModel calls init to cache the request and the popup's data model. It
 * then builds a search filter with getCriteria plus an optional domain filter and fills the table
 * model from getUserCount and getUser. getTableData serves a JSON request instead, returning
 * column headers, a total count and one entry per user on the requested page. Both paths use the
 * same count and page methods, which add the organization and deleted-user conditions themselves.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataSource implements FillDataModel{
    
    /**
     * Defaults to 1 until init replaces it with the request's PDM id.
     */
    protected Long pdmId=Long.valueOf(1);
    /**
     * Set by init; getCriteria and fillTableDataModel read it, so init has to run first.
     */
    protected PopupDataModel pdmObject=null;
    
    protected PopupReqParams popupReqParams=null;
    public UserDataSource(){
                
    }
    
    /**
     * Stores per-request state in the instance fields that getCriteria and fillTableDataModel read
     * afterwards.
     */
    public void init(PopupReqParams popupReqParams){
        this.popupReqParams=popupReqParams;
        this.pdmId=popupReqParams.getPDMId();
        pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
    }
    
        /*
        * Fills the table model with the users of the organization,
        * restricted by the search text and the selected domain
        */
        public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
            PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
            // Called before getCriteria so the search text and menu items it reads belong to this
            // request.
            init(popupReqParams);
            try{
            
            Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
            popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
            
            ArrayList totalColumn=PopupUtil.getTotalColumnList(cvId);
            // Each column flagged as the unique value column or unique display column is passed to
            // its setter, once per flagged column.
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
            ArrayList column=popupTableModel.getColumnList();
            
            String domainName=popupReqParams.getDomainName();
            Long orgId=popupReqParams.getOrgId();
            
            // Null unless the popup offers SEARCH and the request carries non-empty search text.
            Criteria criteria=getCriteria(column);
            popupReqParams.getLoginId();
            Criteria crit=null;
            // An empty domain name leaves crit null; otherwise users are limited to the DOMAIN_ID
            // that DomainUtil resolves for that name.
            if(!domainName.equals("")) {
                crit = new Criteria(Column.getColumn("ADUsers", "DOMAIN_ID"), DomainUtil.getDomainId(domainName), 0);
            }
            // Joins the search and domain filters with AND when a search filter exists; otherwise
            // the domain filter alone is used.
            if(criteria!=null){
                criteria=criteria.and(crit);
            }
            else{
                criteria=crit;
            }
            // orgId is not in criteria; getUserCount and getUser each add it along with the
            // deleted flag, so the count and the page cover the same users.
            int count=getUserCount(orgId,criteria);
            DataObject dataObj=getUser(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria);
            // Rows are read from the ADUsers table of the returned DataObject.
            popupTableModel.setTableDataWithDO(dataObj, "ADUsers");
            
            popupTableModel.setTotalResultCount(count);
            
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            
        }catch(Exception e){
            // Failures are printed and swallowed, leaving the model with whatever was set before
            // the failure.
            e.printStackTrace();
        }
    }
    
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
    }
       /**
        * Returns null when the popup lacks SEARCH, the search text is null or empty, or the column
        * list is empty. Otherwise it builds one criterion per visible column from its TABLE_NAME
        * and COLUMN_NAME, all joined with OR.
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
                        // crit is still null at this point, so the OR chain is returned as built.
                        if(crit == null)
                                crit=columnSearchCriteria;
                        else
                                crit=crit.and(columnSearchCriteria);
                }
        }  
        }catch(Exception e){
            // crit is only set after the loop, so a failure returns null and the listing is not
            // filtered by search.
            e.printStackTrace();
        }
        
       return crit;
    }
        
       	/**
	 * Gets total organizational user count in the org with the search criteria
	 * @param organizationId
	 * @param c
	 * @return
	 */
        private int getUserCount(Long organizationId, Criteria c)
        throws Exception
        {
            // The organization and deleted conditions come first; c may add the search and domain
            // filters from the caller, or the name pattern from getTableData.
            Criteria crit=new Criteria(Column.getColumn("ADUsers","ORG_ID"),organizationId,0);
            crit=crit.and(new Criteria(Column.getColumn("ADUsers","DELETED"),false,0));
            crit=crit.and(c);
            // Counts over ADUsers alone, with no join, under the same conditions getUser applies.
            return CommonUtil.getCount("ADUsers", crit);
        }
        
        	/**
	 * This method will return the org users ordered by name
	 * @param organizationId
	 * @param startIndex
	 * @param rangeValue
	 * @param c
	 * @return
	 * @throws Exception
	 */
        private DataObject getUser(Long organizationId,int startIndex,int rangeValue,Criteria c) throws Exception
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADUsers"));
            // The same three conditions as getUserCount, keeping the page consistent with the
            // reported total.
            Criteria crit=new Criteria(Column.getColumn("ADUsers","ORG_ID"),organizationId,0);
            crit=crit.and(new Criteria(Column.getColumn("ADUsers","DELETED"),false,0));
            crit=crit.and(c);
            // Ordering by NAME gives paging a fixed order across requests.
            SortColumn sortCol = new SortColumn("ADUsers","NAME",true);
            sq.addSortColumn(sortCol); 
            // getTableData reads NAME and CANONICAL_NAME from these selected columns for each row.
            sq.addSelectColumn(Column.getColumn("ADUsers", "ADUSER_ID"));
            sq.addSelectColumn(Column.getColumn("ADUsers", "NAME"));
            sq.addSelectColumn(Column.getColumn("ADUsers", "CANONICAL_NAME"));
            sq.setCriteria(crit);
            // Limits the result to rangeValue rows starting at startIndex.
            Range range=new Range(startIndex,rangeValue);
            sq.setRange(range);
            DataObject userObj=CommonUtil.getPersistence().get(sq);
            return userObj;
        }

	public JSONObject getTableData(JSONObject popupReqParams) {
            // Header labels are looked up by key in this bundle.
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            JSONObject retVal = new JSONObject();
            try {
                // orgId must arrive as a string; it is parsed to a Long here, and a non-numeric
                // value throws into the catch below, returning an empty object.
                Long orgId = Long.parseLong((String) popupReqParams.get("orgId"));
                JSONObject colName=new JSONObject();
                JSONArray colNames=new JSONArray();
                // Two header entries are emitted: user name at 40% and canonical name at 55%. Each
                // ID matches the columnId given to the row cells below.
                colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.user_name"));
                colName.put("ID", "userName");
                colName.put("width", "40%");
                colNames.put(colName);  
                
                colName=new JSONObject();
                colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.canonical_name"));
                colName.put("ID", "canonicalName");
                colName.put("width", "55%");
                colNames.put(colName);
                retVal.put("columns",colNames);
                Criteria criteria = null;
                // getString throws when the key is absent; the catch below then leaves retVal with
                // only "columns". Unlike fillTableDataModel, the search here matches the NAME
                // column only.
                String searchPattern = popupReqParams.getString("searchPattern");
                if (searchPattern != null && !searchPattern.equals("")) {
                    criteria = new Criteria(Column.getColumn("ADUsers", "NAME"), searchPattern, 12, false);
                }
                // count covers every user matching the filter; the page fetched next holds at most
                // rangeValue of them.
                int count = getUserCount(orgId, criteria);
                retVal.put("count", count);
                // startValue and rangeValue are cast to Integer, so they must be sent as JSON
                // integers, not strings.
                DataObject dataObj=getUser(orgId, (Integer)popupReqParams.get("startValue"), (Integer)popupReqParams.get("rangeValue"), criteria);
                JSONArray usersList = new JSONArray();
                Iterator it = dataObj.getRows("ADUsers");
                while (it.hasNext()) {
                    JSONObject userObject = new JSONObject();
                    JSONArray columnValues=new JSONArray();
                    JSONObject column=new JSONObject();
                    Row r = (Row) it.next();
                    column.put("columnId","userName");
                    column.put("columnValue",r.get("NAME"));
                    // Names longer than 33 characters get OVERFLOW and a fixed-width class: a
                    // 34-character name is flagged, a 33-character one is not.
                    if(r.get("NAME")!=null && r.get("NAME").toString().length()>33){
                        column.put("OVERFLOW",true);
                        column.put("class", "erp-width-200");   //No I18N
                    }
                    column.put("isData",true);
                    columnValues.put(column);
                    
                    column=new JSONObject();
                    column.put("columnId","canonicalName");
                    column.put("columnValue",r.get("CANONICAL_NAME"));
                    // Same rule for the canonical name with a limit of 43: a 44-character value is
                    // flagged.
                    if(r.get("CANONICAL_NAME")!=null && r.get("CANONICAL_NAME").toString().length()>43){
                        column.put("OVERFLOW",true);
                        column.put("class", "erp-width-290");  //No I18N
                    }
                    column.put("isData",true);
                    columnValues.put(column);
                    
                    userObject.put("columnValues", columnValues);
                    // The "name" key holds CANONICAL_NAME and the "Id" key holds NAME.
                    userObject.put("name", r.get("CANONICAL_NAME"));
                    userObject.put("Id", r.get("NAME"));
                    usersList.put(userObject);
                }
                retVal.put("tableData", usersList);
            } catch (Exception e) {
                // Errors are printed and the partly built retVal is returned, for example with
                // "columns" and "count" but no "tableData".
                e.printStackTrace();
            }
            return retVal;
        }
        
}
