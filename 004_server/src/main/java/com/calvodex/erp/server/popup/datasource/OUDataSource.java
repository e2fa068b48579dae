/*
 * Supplies organizational units to popup selection views as a table, as a tree, or as JSON.
 * fillTableDataModel and fillTreeDataModel call init first, so that getCriteria and the tree logic
 * can read the popup data model and the request. The table path counts and pages the OUs of the
 * request's domain through OUUtil, with an optional search over several columns. The tree path
 * builds either the domain root holding its non-deleted OUs or, when a node is clicked, the
 * subtree under that OU's DN. getTableData takes its columns from the "LicenseOUList" custom view,
 * filters only by a name search, and writes headers, counts and escaped rows.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DirectoryObjectUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class OUDataSource implements FillDataModel
{
	/**
	 * These fields are set by init on each table or tree call, and getCriteria depends on them.
	 */
	private Long pdmId=1L;
	private PopupDataModel pdmObject=null;
	private PopupReqParams popupReqParams=null;

	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams=popupReqParams;
		this.pdmId=popupReqParams.getPDMId();
		this.pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
	{
		Connection connection=null;
		DataSet dataSet=null;
		PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
		init(popupReqParams);
		try
		{
			Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			for (int k = 0; k < totalColumn.size(); k++) {
					HashMap map = (HashMap)totalColumn.get(k);
					Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
					// Each column that the view flags as the unique value column or the unique
					// display column is handed to the model.
					if(isUniqueColumn){
					    popupTableModel.setUniqueColumnMap(map);
					}
					Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn){
					    popupTableModel.setUniqueDisplayColumnMap(map);
					}
			    }
			ArrayList primaryKeys = new ArrayList();
			ArrayList column = popupTableModel.getColumnList();
			String searchText = popupReqParams.getSearchTxt();
			String domainName = popupReqParams.getDomainName();
			Criteria crit = getCriteria(column);
			Long loginId = popupReqParams.getLoginId();
			// The count and the page share the domain and the search criteria, so the total
			// reflects the filtered set.
			int count = OUUtil.getOUCount(domainName, crit);
			DataObject dataObj = OUUtil.getOUList(domainName, popupReqParams.getStartingIndex(), popupReqParams.getRange(),crit);
			popupTableModel.setTableDataWithDO(dataObj,"OrganizationalUnits");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams ,DataModel idataModel) 
	{
		PopupTreeDataModel treeModel=(PopupTreeDataModel)idataModel;
		init(popupReqParams);
		try
		{
			String domainName = popupReqParams.getDomainName();
			String domainDN = DomainUtil.getDomainDN(domainName);
			// Only OUs whose DELETED flag is 0 are loaded for the root view.
			Criteria crit = new Criteria(Column.getColumn("OrganizationalUnits", "DELETED"), Integer.valueOf(0), QueryConstants.EQUAL);
			ArrayList ouList = OUUtil.getOUList( DomainUtil.getDomainId(domainName), crit);
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			String nodeClicked = popupReqParams.getNodeClicked();
			DirectoryObject directoryObject = null; 
			// No clicked node means the first load: the tree is rooted at the domain DN, it
			// carries the non-deleted OU list, and the root node is shown.
			if(nodeClicked == null || nodeClicked.length() == 0)
			{
				directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, domainDN, ouList);
				treeModel.setShowRootNode();
			}
			else
			{
				// A clicked node arrives as a GUID and is turned into a DN. If no DN is found,
				// directoryObject stays null and the model receives null data.
				nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
				if(nodeClicked != null)
				{
					directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, nodeClicked, null);
				}
			}
			treeModel.setData(directoryObject);
			treeModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method returns the OR of CONTAINS matches of the search text over every listed column.
	 * It returns null when search is not offered, when the text is empty, or when there are no
	 * columns. It has no catch block, so errors go to the caller.
	 */
	protected Criteria getCriteria(ArrayList column)
	{
		Criteria columnSearchCriteria=null;

		// For Search
		if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
		{
			String searchText=popupReqParams.getSearchTxt();
			if(searchText != null && !"".equals(searchText))
			{
				for(int index=0;index < column.size();index++)
				{
					HashMap mapDetails=(HashMap)column.get(index);
					if(columnSearchCriteria == null)
					{
						columnSearchCriteria=new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false);
					}
					else
					{
						columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false));
					}
				}
			}	
		}
		return columnSearchCriteria;
	}

	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		PopupTableDataModel popupTableModel=new PopupTableDataModel();
		try{

			// Columns come from the fixed "LicenseOUList" view and not from the popup's module,
			// because no init runs on this path.
			Long cvId=PopupUtil.getCVId("LicenseOUList");
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);

			ArrayList column = popupTableModel.getColumnList();

			String domainName=popupReqParams.optString("domainName",null);
			Criteria criteria = null;

			String searchPattern = popupReqParams.optString("searchPattern",null);
			JSONObject searchpatterJsonObject = new JSONObject();
			// searchPattern is JSON keyed by column. Text that does not parse is printed and
			// ignored, which leaves no name filter.
			if(searchPattern != null && !searchPattern.equalsIgnoreCase("")){
				try {
					searchpatterJsonObject = new JSONObject(searchPattern);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			// With criteria still null, totalCount covers every OU of the domain before the
			// search.
			int totalCount = OUUtil.getOUCount(domainName, criteria);
			retVal.put("totalCount",totalCount);

			// Only the NAME key is searched, and only when it is non-empty. count then holds the
			// matching subset.
			if(searchpatterJsonObject != null && searchpatterJsonObject.has("NAME") && !searchpatterJsonObject.optString("NAME",null).equalsIgnoreCase("")){
				criteria = new Criteria(Column.getColumn("OrganizationalUnits", "NAME"),
						searchpatterJsonObject.optString("NAME",null), QueryConstants.CONTAINS, false);
			}

			int count = OUUtil.getOUCount(domainName, criteria);
			retVal.put("count",count);

			JSONArray columnArray=new JSONArray();
			JSONObject columnJsonObject;
			JSONObject colJsonObject;
			for(int i=0; i<column.size(); i++) {
				columnJsonObject=APIUtil.getInstance().mapToJSONObject((HashMap) column.get(i));
				colJsonObject=new JSONObject();
				// The header text and ID both come from resource bundle keys stored in the view
				// metadata, so a missing key throws and the partial result is returned.
				colJsonObject.put("COLUMNNAME", rb.getString(columnJsonObject.optString("DISPLAY_NAME",null)));
				colJsonObject.put("ID",rb.getString(columnJsonObject.optString("COLUMN_ID",null)));
				// The first column gets 40% width and is the only one that can be searched, on
				// NAME; every other column gets 55%.
				colJsonObject.put("width", i<=0?"40%":"55%");
				if(i<=0) {
					colJsonObject.put("SEARCH_ENABLED",true);
					colJsonObject.put("SEARCH_COLUMN","NAME");
					colJsonObject.put("SEARCH_VALUE", searchpatterJsonObject.optString("NAME",""));
				}
				columnArray.put(colJsonObject);
			}
			retVal.put("columns",columnArray);

			DataObject dataObj = OUUtil.getOUList(domainName, ((Integer) popupReqParams.get("startValue")).intValue(), ((Integer) popupReqParams.get("rangeValue")).intValue(),criteria);
			JSONArray ouList = new JSONArray();

			Iterator it = dataObj.getRows("OrganizationalUnits");
			Row r = null;
			while(it.hasNext()) {	
				JSONObject ouObject = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column1 = new JSONObject();
				r = (Row) it.next();

				for(int i=0; i<column.size(); i++) {
					columnJsonObject=APIUtil.getInstance().mapToJSONObject((HashMap) column.get(i));
					column1 = new JSONObject();

					column1.put("columnId",columnJsonObject.get("COLUMN_ID"));
					// Each cell reads the row value by the view's COLUMN_NAME and HTML-escapes it.
					column1.put("columnValue", CommonUtil.htmlEscape((String)r.get(columnJsonObject.optString("COLUMN_NAME",null))));
					column1.put("isData",true);

					// Escaped values longer than 43 characters are flagged OVERFLOW with a width
					// class. Because the check runs on the escaped text, entities count toward the
					// length.
					if(column1.opt("columnValue")!=null && column1.optString("columnValue",null).length() > 43){
						column1.put("OVERFLOW",true);
						column1.put("class","erp-width-250");
					}
					columnValues.put(column1);	
				}	

				ouObject.put("columnValues",columnValues);
				// Here the display name is escaped too, and Id is the raw OU_ID.
				ouObject.put("name", CommonUtil.htmlEscape((String)r.get("NAME")));
				ouObject.put("Id", r.get("OU_ID"));
				ouList.put(ouObject);
			}

			retVal.put("tableData", ouList);
		}
		catch(Exception e) {
			// Errors are printed, not rethrown, so the caller gets whatever keys were already put
			// into retVal.
			e.printStackTrace();
		}
		return retVal;
	}
}
