/*
 * Serves the public-folder picker in popups. It lists an organisation's PublicFolderProperties
 * rows whose DELETED flag is false, sorted by folder name, cut to one page and optionally narrowed
 * by a search filter. fillTableDataModel drives the PopupReqParams path: init loads the popup's
 * data-model settings, the custom view supplies the columns and the search criteria, and the
 * results go into a PopupTableDataModel. getTableData answers a JSON request with column headers,
 * a total count and rows as JSON. Both paths pass one criteria object to both the count query and
 * the page query, so the count always uses the same filter as the page.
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

/**
 * Class used to handle public folder data model.
 */
public class PublicFolderDataSource implements FillDataModel {

	public PublicFolderDataSource() {

	}

	/**
	 * Overwritten by the request's data-model id in init; the default of 1 only holds until then.
	 */
	protected Long pdmId = 1l;

	/**
	 * Null until init runs; getCriteria and fillTableDataModel dereference it, so init has to come
	 * first.
	 */
	protected PopupDataModel pdmObject = null;

	/**
	 * Kept as a field so getCriteria can read the search text without taking it as a parameter.
	 */
	protected PopupReqParams popupReqParams = null;

	/**
	 * Initialize session variables
	 * 
	 * @param popupReqParams
	 */
	public void init(PopupReqParams popupReqParams) {
		// Both fields set here are read later by getCriteria, which is why fillTableDataModel
		// calls init before it builds the criteria.
		this.popupReqParams = popupReqParams;

		pdmId = popupReqParams.getPDMId();
		// Get PopupDataModel DomainObject based on pdmId from PopupSingleton

		PopupSingleton popSingletonObj = PopupSingleton.getInstance();
		// Looks up the popup selection by popup id, then that selection's data model by pdmId;
		// init runs before the caller's try block, so a failure here propagates to the caller.
		pdmObject = popSingletonObj.getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);

	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		// Get PopupDataModel PDM object from PopupSingleton based on PDM Id
		init(popupReqParams);

		try {
			// The module name picks the custom view whose visible columns become the table's
			// columns and are also the search targets.
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));

			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			// Scans every column of the view, not only the visible ones, and hands each map
			// flagged as a unique value or unique display column to the model.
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
			Long orgId = popupReqParams.getOrgId();
			// Null when searching is not enabled or the search text is empty.
			Criteria criteria = getCriteria(column);
			popupReqParams.getLoginId();

			// The total is counted over the whole filtered set, so it can exceed the number of
			// rows in the fetched page.
			int count = getPublicFolderCount(orgId, criteria);
			DataObject dataObj = getPublicFolder(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(),
					criteria);
			popupTableModel.setTableDataWithDO(dataObj, "PublicFolderProperties");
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

			// Search applies only when the popup's data model lists SEARCH among its menu items.
			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if (searchText != null && !searchText.equals("")) {
					// Builds one CONTAINS test per view column and ORs them, so a row matches if
					// any column holds the text; with columns A and B and text "docs", the result
					// is A contains "docs" OR B contains "docs".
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
					// crit is always null at this point, so the result is just the OR chain.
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

	private int getPublicFolderCount(Long organizationId, Criteria c) throws Exception {
		// Scopes the count to the organisation and to rows not marked deleted before adding the
		// caller's filter.
		Criteria crit = new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"), organizationId,
				QueryConstants.EQUAL);
		crit = crit.and(
				new Criteria(Column.getColumn("PublicFolderProperties", "DELETED"), false, QueryConstants.EQUAL));
		crit = crit.and(c);
		return CommonUtil.getCount("PublicFolderProperties", crit);
	}

	private DataObject getPublicFolder(Long organizationId, int startIndex, int rangeValue, Criteria c)
			throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PublicFolderProperties"));
		Criteria crit = new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"), organizationId,
				QueryConstants.EQUAL);
		crit = crit.and(
				new Criteria(Column.getColumn("PublicFolderProperties", "DELETED"), false, QueryConstants.EQUAL));
		crit = crit.and(c);
		// Ascending by folder name, so paging over the same filter gives a stable order.
		sq.addSortColumn(new SortColumn("PublicFolderProperties", "FOLDER_NAME", true)); // No
																							// I18N
		sq.addSelectColumn(Column.getColumn("PublicFolderProperties", "PUBLIC_FOLDER_ID"));
		sq.addSelectColumn(Column.getColumn("PublicFolderProperties", "FOLDER_NAME")); // No
																						// I18N
		sq.addSelectColumn(Column.getColumn("PublicFolderProperties", "FOLDER_PATH")); // No
																						// I18N
		sq.setCriteria(crit);
		// Start index and page size come straight from the request parameters.
		Range range = new Range(startIndex, rangeValue);
		sq.setRange(range);
		DataObject domainObj = CommonUtil.getPersistence().get(sq);
		return domainObj;
	}
	
	
	@Override
	public JSONObject getTableData(JSONObject popupReqParams){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		
		try{
			// orgId must arrive as a numeric string; a parse failure jumps to the catch and
			// returns an empty object.
			Long orgId = Long.parseLong((String)popupReqParams.get("orgId"));
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();
			// The ids publicFolder and folderPath tie each row cell below to its header.
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.public_folder")); // No I18N
			colName.put("ID","publicFolder"); // No I18N
			colName.put("width","40%"); // No I18N
			colNames.put(colName);
			
			colName = new JSONObject();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.folder_path")); // No I18N
			colName.put("ID","folderPath"); // No I18N
			colName.put("width","55%"); // No I18N
			colNames.put(colName);
			retVal.put("columns", colNames); // No I18N
					
			Criteria criteria = null;
			// getString throws when searchPattern is absent, so such a request returns only the
			// columns; unlike getCriteria, this search matches FOLDER_NAME alone.
			String searchPattern = popupReqParams.getString("searchPattern"); // No I18N
			if(searchPattern!=null && !searchPattern.equals("")){
				criteria = new Criteria(Column.getColumn("PublicFolderProperties", "FOLDER_NAME"), searchPattern, QueryConstants.CONTAINS,false); // No I18N
			}
			
			int count = getPublicFolderCount(orgId, criteria);
			retVal.put("count",count); // No I18N
			// startValue and rangeValue must be stored as Integer values, or the casts fail and
			// count is the last key set.
			DataObject dataObj = getPublicFolder(orgId, (Integer)popupReqParams.get("startValue"), (Integer)popupReqParams.get("rangeValue"), criteria); // No I18N
			Iterator it = dataObj.getRows("PublicFolderProperties"); // No I18N
			JSONArray publicFolderList = new JSONArray();
			while(it.hasNext()){
				JSONObject publicFolderObj = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();
				Row row = (Row) it.next();
				column.put("columnId", "publicFolder"); // No I18N
				column.put("columnValue", row.get("FOLDER_NAME")); // No I18N
				// Names longer than 33 characters get OVERFLOW and a fixed-width class; a
				// 34-character name is flagged, a 33-character one is not.
				if(row.get("FOLDER_NAME")!=null && row.get("FOLDER_NAME").toString().length()>33){ // No I18N
					column.put("OVERFLOW", true); // No I18N
					column.put("class", "erp-width-200"); // No I18N
				}
				column.put("isData", true); // No I18N
				columnValues.put(column);
				
				column= new JSONObject();
				column.put("columnId", "folderPath"); // No I18N
				column.put("columnValue", row.get("FOLDER_PATH")); // No I18N
				
				// Paths use a longer limit of 43 characters and a wider class.
				if(row.get("FOLDER_PATH")!=null && row.get("FOLDER_PATH").toString().length()>43){ // No I18N
					column.put("OVERFLOW", true); // No I18N
					column.put("class", "erp-width-290"); // No I18N
				}
				column.put("isData", true); // No I18N
				columnValues.put(column);
				publicFolderObj.put("columnValues", columnValues); // No I18N
				// name and Id sit outside columnValues so the selected folder can be identified.
				publicFolderObj.put("name", row.get("FOLDER_NAME")); // No I18N
				publicFolderObj.put("Id", row.get("PUBLIC_FOLDER_ID")); // No I18N
				publicFolderList.put(publicFolderObj);
			}
			retVal.put("tableData", publicFolderList); // No I18N
			
		}catch(Exception e){
			// Errors are printed, and retVal is returned with whichever keys were already set.
			e.printStackTrace();
		}
		return retVal;
	}
	

}
