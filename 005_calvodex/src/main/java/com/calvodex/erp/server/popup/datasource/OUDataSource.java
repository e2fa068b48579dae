/*
 * Supplies organizational-unit data to popup selections, either as a paged, searchable table or as
 * a tree. Each fill method first calls init, which stores the request and looks up this popup's
 * data model entry; getCriteria and the rest of the fill code read that stored state, so init must
 * run first. The table path loads the custom view's columns, records the unique value and display
 * columns, builds a search filter over the visible columns, then loads a total count and one page
 * of OrganizationalUnits rows. The tree path loads either the domain root or the node the user
 * clicked.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.DirectoryObject;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTreeDataModel;
import com.calvodex.erp.server.util.DirectoryObjectUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressWarnings("all")
public class OUDataSource implements FillDataModel {
	/**
	 * Set by init on every request and read later by getCriteria and the fill methods.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	/** 
	 * Initializes some class members from the request
	 * 
	 * @param Request parameters
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		// The module name and menu items of this entry decide which view columns are loaded and
		// whether search applies.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}
	
	/**
	 * Function to fill data model for OU Table
	 *
	 * @param Request parameters
	 * @param Data model to be filled
	 */
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		Connection connection = null;
		DataSet dataSet = null;
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

		// Must come before getCriteria, which reads pdmObject and the stored request.
		init(popupReqParams);
		// Fill the table model with data
		try {
			// The module name maps to a custom view id, and that view supplies both the displayed
			// columns and the columns searched.
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
		        ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
		    
		        // Walks every view column, not only the displayed ones, and passes each flagged
		        // column to the model in list order.
		        for(int k=0; k< totalColumn.size(); k++){
		            HashMap map = (HashMap) totalColumn.get(k);
		            Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
		            if(isUniqueColumn){
		                popupTableModel.setUniqueColumnMap(map);
		            }
		        	
		            Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
		            if(isUniqueDisplayColumn){
		                popupTableModel.setUniqueDisplayColumnMap(map);
		            }
		        }
			ArrayList schedule = new ArrayList();
			ArrayList column = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String domainName = popupReqParams.getDomainName();
			// Null when the popup has no SEARCH menu item or the search text is empty; it is then
			// passed on unchanged as the filter.
			Criteria criteria = getCriteria(column);
			String loginId = popupReqParams.getLoginId();
			// The count and the page use the same criteria, so the total matches the filtered rows
			// the user can page through.
			int count = OUUtil.getOUCount(domainName,criteria);
			DataObject dataObj = OUUtil.getOUList(domainName,this.popupReqParams.getStartingIndex().intValue(), this.popupReqParams.getRange().intValue(),criteria);
			popupTableModel.setTableDataWithDO(dataObj, "OrganizationalUnits");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Function to fill data model for OU Tree
	 *
	 * @param Request parameters
	 * @param Data model to be filled
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
		PopupTreeDataModel treeModel = (PopupTreeDataModel) idataModel;

		init(popupReqParams);
		
		try {
			String domainName = popupReqParams.getDomainName();
			// The domain DN names the root node loaded when no node was clicked.
			String nodeDN = DomainUtil.getDomainDN(domainName);
			ArrayList ouFromGuidList = null;
			ArrayList ouList = OUUtil.getOUList(DomainUtil.getDomainId(domainName),ouFromGuidList);
			DirectoryObject root = null;
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			String nodeClicked = popupReqParams.getNodeClicked();
			// A non-empty nodeClicked holds a GUID that is turned into a DN; if that lookup yields
			// null, root stays null and the tree gets null data.
			if(nodeClicked != null && nodeClicked.length() !=0) {
				nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
				if (nodeClicked != null) {
					root = DirectoryObjectUtil.getDirectoryObject(domainName, nodeClicked, null);
				}
			}
			else {
				//Returning the root node
				root = DirectoryObjectUtil.getDirectoryObject(domainName, nodeDN,ouList);	
				// Only the first, unexpanded load shows the root node itself.
				treeModel.setShowRootNode();
			}
			treeModel.setData(root);
			treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins one match condition per displayed column with OR; for columns A and B and text "hr",
	 * it gives (A matches "hr") OR (B matches "hr"). Returns null if search is off, the text is
	 * null or empty, or the list is empty.
	 */
	protected Criteria getCriteria(ArrayList column){
		Criteria columnSearchCriteria = null;
		
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
				String searchText = popupReqParams.getSearchTxt();
				if(searchText != null && !searchText.equals("")){
					for(int index = 0; index < column.size(); index++){
						HashMap mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria == null){
							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,12,false);
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,12,false));
						}
					}
				
				
				}
			}
			return columnSearchCriteria;
	}
	
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundleMgr.getInstance().getBundle();
		// Always returns a new empty JSON object, whatever the request holds.
		JSONObject retVal = new JSONObject();	
		return retVal;
	}
	
}
