/*
 * Supplies the popup selector with the public folders of one organization, in two forms.
 * fillTableDataModel fills a PopupTableDataModel from the view's column metadata, an optional
 * free-text search over the visible columns, a match count and one page of folder rows.
 * getTableData answers a JSON request with column headers, counts and escaped row data, or, when
 * selectAll is set, with the IDs and names of the folders. Both paths use getPublicFolderCount and
 * getPublicFolder, which limit rows to the given ORG_ID with DELETED false. init must run before
 * getCriteria, because that method reads the fields init sets.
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
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicFolderDataSource implements FillDataModel {

    /**
     * Request state: init overwrites all three fields on each call, so an instance holds the popup
     * definition of the last request it served, and pdmId keeps 1 only until init first runs.
     */
    protected Long pdmId = 1l;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;

    /**
     * Finds the popup by its ID in PopupSingleton and then its data model definition by the
     * request's PDM ID. The module name and the search menu read later come from this definition.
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
                    // The module's view ID drives both the visible column list and the full column
                    // list that is scanned for key columns.
                    Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
                    popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
                    ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
                    // Each column map flagged IS_UNIQUE_VALUE_COLUMN is passed to
                    // setUniqueColumnMap, and each flagged IS_UNIQUE_DISPLAY_COLUMN to
                    // setUniqueDisplayColumnMap, in list order. A map may carry both flags.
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
                    // Search terms are matched against the visible columns only, not against the
                    // full list scanned above.
                    ArrayList column = popupTableModel.getColumnList();
                    Long orgId = popupReqParams.getOrgId();
                    Criteria criteria=getCriteria(column);
                    popupReqParams.getLoginId();

                    // Count and page use the same criteria, so the total reported to the popup
                    // matches the rows it pages through. The page starts at the request's starting
                    // index and spans its range.
                    int count=getPublicFolderCount(orgId,criteria); 
                    DataObject dataObj = getPublicFolder(orgId,popupReqParams.getStartingIndex(),popupReqParams.getRange(),criteria);  
                    popupTableModel.setTableDataWithDO(dataObj,"PublicFolderProperties");
                    popupTableModel.setTotalResultCount(count);
                    popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e) {
		   // A failure is only printed; the model keeps whatever was set before it, for example
		   // columns without rows.
		   e.printStackTrace();	
		}        
	}
	
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel) {
        
    }  
    /**
     * Builds the free-text filter. Only when the popup's menu includes SEARCH and the search text
     * is non-empty does it OR together one CONTAINS criterion per column, built from each map's
     * TABLE_NAME and COLUMN_NAME. For columns A and B and text "fin", the result is A contains fin
     * OR B contains fin. Otherwise, or if building fails, it returns null.
     */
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
	 * Counts the organization's non-deleted folders, narrowed further by the caller's criteria.
	 */
	private int getPublicFolderCount(Long organizationId,Criteria c) throws Exception{
		Criteria crit =new Criteria(Column.getColumn("PublicFolderProperties","ORG_ID"),organizationId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("PublicFolderProperties","DELETED"),false,QueryConstants.EQUAL));
		crit = crit.and(c);

        return CommonUtil.getCount("PublicFolderProperties", crit);
	}
	/**
	 * Fetches one page of the organization's non-deleted folders ordered by FOLDER_NAME ascending,
	 * selecting only ID, name and path. startIndex and rangeValue go directly into the query
	 * Range.
	 */
	private DataObject getPublicFolder(Long organizationId,int startIndex,int rangeValue,Criteria c) throws Exception{
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PublicFolderProperties"));
		Criteria crit =new Criteria(Column.getColumn("PublicFolderProperties","ORG_ID"),organizationId,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("PublicFolderProperties","DELETED"),false,QueryConstants.EQUAL));
		crit = crit.and(c);

                SortColumn sortColumn = new SortColumn("PublicFolderProperties","FOLDER_NAME",true);
                sq.addSortColumn(sortColumn);
                Column  publicFolderId = Column.getColumn("PublicFolderProperties","PUBLIC_FOLDER_ID");
                sq.addSelectColumn(publicFolderId);
                Column publicFolderName = Column.getColumn("PublicFolderProperties","FOLDER_NAME");
                sq.addSelectColumn(publicFolderName);
                Column publicFolderPath = Column.getColumn("PublicFolderProperties","FOLDER_PATH");
                sq.addSelectColumn(publicFolderPath);
                sq.setCriteria(crit);
                Range range = new Range(startIndex,rangeValue);
                sq.setRange(range);
                DataObject domainObj = CommonUtil.getPersistence().get(sq);
		return domainObj;
	}



    /**
     * Answers a JSON popup request. It reads orgId and an optional searchPattern JSON string, and
     * for paging it reads startValue and rangeValue, which are cast directly and so must be
     * Integer values.
     */
    @Override
    public JSONObject getTableData(JSONObject popupReqParams) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject retVal = new JSONObject();
        try {
            Long orgId = Long.parseLong(popupReqParams.get("orgId").toString());
            JSONObject colName = new JSONObject();
            JSONArray colNames = new JSONArray();
            JSONObject searchpatterJsonObject = new JSONObject();
            // An unparsable searchPattern is printed and ignored. The pattern stays empty and the
            // list is shown unfiltered.
            String searchPattern = popupReqParams.optString("searchPattern", null);
            if(searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
                try {
                    searchpatterJsonObject = new JSONObject(searchPattern);
                } catch(Exception e) {e.printStackTrace();}
            }
            // Only the folder name column is searchable. Its SEARCH_VALUE echoes the current
            // FOLDER_NAME pattern so the client can show it again. The two columns are given
            // widths of 40% and 55%.
            colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.public_folder"));
            colName.put("ID", "publicFolder");
            colName.put("width", "40%");
            colName.put("SEARCH_ENABLED", true);
            colName.put("SEARCH_COLUMN", "FOLDER_NAME");
            colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("FOLDER_NAME", ""));
            colNames.put(colName);
            colName = new JSONObject();
            colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.folder_path"));
            colName.put("ID", "folderPath");
            colName.put("width", "55%");
            colNames.put(colName);
            retVal.put("columns", colNames);
            Criteria criteria=null;

            // selectAll replaces the result with parallel arrays of folder IDs and names and drops
            // the column headers. The query runs from start 0 with range 0 and no search criteria.
            if(popupReqParams.has("selectAll") && popupReqParams.getBoolean("selectAll")){
                DataObject dataObj = getPublicFolder(orgId,0,0,criteria);
                JSONArray selectedIDs = new JSONArray();
                JSONArray selectedValues = new JSONArray();
                Iterator it = dataObj.getRows("PublicFolderProperties");
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    selectedValues.put(r.get("FOLDER_NAME"));
                    selectedIDs.put(r.get("PUBLIC_FOLDER_ID"));
                }
                retVal = new JSONObject();
                retVal.put("selectedIDs", selectedIDs);
                retVal.put("selectedValues", selectedValues);
                return retVal;
            }

            // totalCount is taken before the search criterion is set, so it is the organization's
            // unfiltered folder count, while count reflects the FOLDER_NAME search. With 50
            // folders of which 3 contain "tax", totalCount is 50 and count is 3.
            int totalCount= getPublicFolderCount(orgId,criteria);
            retVal.put("totalCount", totalCount);
            if(searchpatterJsonObject != null && searchpatterJsonObject.has("FOLDER_NAME") && !(searchpatterJsonObject.optString("FOLDER_NAME", null).equalsIgnoreCase(""))) {
                criteria=new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_NAME"),searchpatterJsonObject.optString("FOLDER_NAME", null),QueryConstants.CONTAINS,false);
            }
            int count= getPublicFolderCount(orgId,criteria);
            retVal.put("count", count);
            DataObject dataObj = getPublicFolder(orgId,(Integer)popupReqParams.get("startValue"),(Integer)popupReqParams.get("rangeValue"),criteria);
            JSONArray publicFolderList = new JSONArray();
            JSONObject object;
            JSONArray columnValues;
            JSONObject column;
            Iterator it = dataObj.getRows("PublicFolderProperties");
            while(it.hasNext()) {
                object = new JSONObject();
                columnValues = new JSONArray();
                column = new JSONObject();
                Row r = (Row)it.next();
                column.put("columnId", "publicFolder");
                // Values are HTML-escaped before going into the JSON. A name longer than 33
                // characters gets the OVERFLOW flag and a fixed-width class: a 34-character name
                // is flagged, a 33-character one is not.
                column.put("columnValue", CommonUtil.htmlEscape((String) r.get("FOLDER_NAME")));
                if(r.get("FOLDER_NAME") != null && r.get("FOLDER_NAME").toString().length() > 33) {
                    column.put("OVERFLOW", true);
                    column.put("class", "erp-width-200");
                }
                column.put("isData", true);
                columnValues.put(column);
                column = new JSONObject();
                column.put("columnId", "folderPath");
                column.put("columnValue", CommonUtil.htmlEscape((String) r.get("FOLDER_PATH")));
                // Paths use a longer limit of 43 characters and a wider class than names.
                if(r.get("FOLDER_PATH") != null && r.get("FOLDER_PATH").toString().length() > 43) {
                    column.put("OVERFLOW", true);
                    column.put("class", "erp-width-250");
                }
                column.put("isData", true);
                columnValues.put(column);

                object.put("columnValues", columnValues);
                // name and Id identify the row when it is picked; name is escaped the same way as
                // the displayed cell.
                object.put("name", CommonUtil.htmlEscape((String) r.get("FOLDER_NAME")));
                object.put("Id", r.get("PUBLIC_FOLDER_ID"));

                publicFolderList.put(object);

            }
            retVal.put("tableData", publicFolderList);
        } catch(Exception e) {
            // On failure the partly built result is returned, for example column headers without
            // counts or tableData.
            e.printStackTrace();
        }
        return retVal;
    }
}
