/*
 * Fills a popup's table model with database availability group rows for one organization, paged
 * and optionally filtered by search text. fillTableDataModel calls init to load the request and
 * its popup data model from PopupSingleton. It then reads the view's column lists and builds a
 * search filter from those columns. A count query and a paged select over DatabaseAvailGroups run
 * under the same filter. Both results go into the PopupTableDataModel together, so the total shown
 * agrees with the page of rows.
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

import org.json.JSONObject;

public class DAGDataSource implements FillDataModel{

	/**
	 * Starts at 1 but is overwritten by init with the request's id, which picks the popup data
	 * model stored in pdmObject.
	 */
	protected Long pdmId = 1L;
	/**
	 * Set only by init and read by getCriteria, so init must run before getCriteria is called
	 * directly.
	 */
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
  
	public void init(final PopupReqParams popupReqParams){
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}
	
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel){
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel ;		
		// Runs before the try block because getCriteria below depends on the fields it sets.
		init(popupReqParams);
		try{
			Long catId = popupReqParams.getCategoryId();
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			// Each map flagged as the unique value or unique display column is passed to the
			// model, one call per flagged map, in list order.
			for(int k=0;k<totalColumn.size();k++){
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
		      Long orgId = popupReqParams.getOrgId();
		      // Built from the view columns just stored on the model, so the search covers every
		      // visible column.
		      Criteria criteria = this.getCriteria(column);
		      int count = getDAGCount(orgId,criteria);
		      DataObject dataObj = getDAG(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(),criteria);
		      popupTableModel.setTableDataWithDO(dataObj,"DatabaseAvailGroups");
		      popupTableModel.setTotalResultCount(count);
		      popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} 
		catch(Exception e){
			// Any failure, checked or unchecked, leaves as a RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}
	
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}
	
	protected Criteria getCriteria(ArrayList column){
		Criteria crit = null;
		try{
			// A filter is built only when the popup's menu offers search and the request holds
			// non-empty text; otherwise null is returned.
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){//criteria for search components
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if(searchText!=null && !searchText.equals("")){
					// Each view column adds one OR term; for example, columns NAME and GUID with
					// text "ex" give NAME contains "ex" OR GUID contains "ex".
					for (int index =0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap)column.get(index);
						if (columnSearchCriteria == null) {
						columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS,false);
						}
						else {
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS,false));
						}
					}
					if(crit == null){
						crit = columnSearchCriteria;
					}
					else{
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
		}
		catch(Exception e){
			// The error is printed and not rethrown, and crit is returned as it stood, so a
			// failure here leaves the query without a search filter.
			e.printStackTrace();
		}
		return crit;
	}

	public int getDAGCount(Long organizationId,Criteria c)
    throws Exception
    {
		// Uses the same organization and not-deleted conditions as getDAG, so the count describes
		// the rows paged there.
		Criteria crit = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), organizationId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		crit = crit.and(c);
		return CommonUtil.getCount("DatabaseAvailGroups",crit);
    }
	
    private DataObject getDAG(Long organizationId, int startIndex, int rangeValue,Criteria c)
    throws Exception
    {		
        SelectQuery sq = new SelectQueryImpl(Table.getTable("DatabaseAvailGroups"));
        Criteria crit = new Criteria(Column.getColumn("DatabaseAvailGroups", "ORG_ID"), organizationId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("DatabaseAvailGroups", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		crit = crit.and(c);
        sq.addSelectColumn(Column.getColumn("DatabaseAvailGroups", "DAG_ID"));
        sq.addSelectColumn(Column.getColumn("DatabaseAvailGroups", "DAG_NAME"));
        sq.addSelectColumn(Column.getColumn("DatabaseAvailGroups", "DAG_GUID"));
        sq.setCriteria(crit);        
        // An ascending name order keeps successive ranges paging through the same sequence.
        sq.addSortColumn(new SortColumn("DatabaseAvailGroups", "DAG_NAME", true));
        // The start index and row count come straight from the request's paging values.
        Range range = new Range(startIndex, rangeValue);
        sq.setRange(range);
        DataObject dagObj = CommonUtil.getPersistence().get(sq);       
        return dagObj;
    }

    public JSONObject getTableData(JSONObject popupReqParams){
    	    // Only the bundle lookup runs, and the result is an empty JSONObject.
    	    ResourceBundleMgr.getInstance().getBundle();
    	    JSONObject retVal = new JSONObject();
    	    return retVal;
    }
}
