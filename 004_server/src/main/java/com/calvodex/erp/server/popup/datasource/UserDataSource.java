/*
 * Serves a picker popup that lists an organization's ADUsers rows that are not marked deleted.
 * There are two entry paths. fillTableDataModel fills a PopupTableDataModel from a PopupReqParams
 * and first calls init, which stores the request and its popup data model in fields that
 * getCriteria later reads. getTableData answers a JSON request with column headers, two counts and
 * one page of escaped rows, or with every matching ID and name when selectAll is set. Both paths
 * narrow the rows by an optional domain and search text, then go through getUserCount and getUser,
 * which add the organization and not-deleted filters.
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
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataSource implements FillDataModel {
	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	protected Long pdmId = 1L;
	/**
	 * Both fields are set only by init, so init must run before getCriteria, which reads them.
	 */
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	public UserDataSource() {
	}

	public void init(PopupReqParams reqParams) {
		popupReqParams = reqParams;

		pdmId = reqParams.getPDMId();
		// The popup selection is found by popup id, then its PDM by pdmId; the PDM supplies the
		// module name, the menu items that enable search, and the single-or-multiple setting.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(reqParams.getPopupId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams reqParams, DataModel iTableModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iTableModel;
		// Must run before getCriteria, because getCriteria reads the pdmObject and popupReqParams
		// fields that init sets.
		init(reqParams);
		try {
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			ArrayList cList = PopupUtil.getViewColumnList(cvId);
			popupTableModel.setColumnList(cList);
			ArrayList allColList = PopupUtil.getTotalColumnList(cvId);
			// Scans every column of the view, not only the shown ones; each map must carry both
			// flags as Boolean values, and each flagged map is handed to its setter in list order.
			for (int k = 0; k < allColList.size(); k++) {
				HashMap map = (HashMap) allColList.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}

				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			ArrayList colList = popupTableModel.getColumnList();
			String domainName = reqParams.getDomainName();
			Long orgId = reqParams.getOrgId();
			int count = 0;
			Criteria criteria = getCriteria(colList); // For searching
			reqParams.getLoginId();
			Criteria crit = null;
			// An empty domain name adds no domain filter, so users from every domain of the
			// organization are listed.
			if (!domainName.equals("")) {
				crit = new Criteria(Column.getColumn("ADUsers", "DOMAIN_ID"), DomainUtil.getDomainId(domainName), QueryConstants.EQUAL);
			}
			if (criteria != null) {
				criteria = criteria.and(crit);
			} else {
				criteria = crit;
			}

			// The count covers all matching rows for paging, while getUser fetches only the page
			// that starts at the requested index.
			count = getUserCount(orgId, criteria);
			DataObject dataObj = getUser(orgId, reqParams.getStartingIndex(), reqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj, "ADUsers");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams reqParams, DataModel iTableModel) {
	}

	/**
	 * Returns null unless the popup's menu items include SEARCH and the request carries non-empty
	 * search text; otherwise it ORs one CONTAINS criterion per view column, built from that
	 * column's TABLE_NAME and COLUMN_NAME, so text "ann" against NAME and CANONICAL_NAME matches a
	 * row if either value contains it.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null;

		try {
			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt(); // For
																	// searching

				if (searchText == null || searchText.equals("")) {
					// Nothing would be done..
				} else {
					// Match the search text against every view column
					for (int index = 0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap) column.get(index);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText,
									QueryConstants.CONTAINS, false);
						} else {
							columnSearchCriteria = columnSearchCriteria.or(
									new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false));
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

	/**
	 * Counts ADUsers rows whose ORG_ID matches and DELETED is false, ANDed with the caller's extra
	 * criteria.
	 */
	private int getUserCount(Long organizationId, Criteria c) throws Exception {
		/* non-deleted users of the organization */
		Criteria crit = new Criteria(Column.getColumn("ADUsers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), false, QueryConstants.EQUAL));

		crit = crit.and(c);

		int count = CommonUtil.getCount("ADUsers", crit);

		return count;
	}

	/**
	 * Selects ADUSER_ID, NAME and CANONICAL_NAME from ADUsers with the same organization and
	 * not-deleted filter as getUserCount, sorted ascending by NAME, so counts and pages agree.
	 */
	private DataObject getUser(Long organizationId, int startIndex, int rangeValue, Criteria c) throws Exception {
		/* non-deleted users of the organization */
		SelectQuery sq = null;
		sq = new SelectQueryImpl(Table.getTable("ADUsers"));
		Criteria crit = new Criteria(Column.getColumn("ADUsers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), false, QueryConstants.EQUAL));
		crit = crit.and(c);

		/* sorting based on name */
		sq.addSortColumn(new SortColumn("ADUsers", "NAME", true));

		/* Selecting the user columns. */
		sq.addSelectColumn(Column.getColumn("ADUsers", "ADUSER_ID"));
		sq.addSelectColumn(Column.getColumn("ADUsers", "NAME"));
		sq.addSelectColumn(Column.getColumn("ADUsers", "CANONICAL_NAME"));

		sq.setCriteria(crit);
		
		// A negative rangeValue sets no Range and returns every matching row; otherwise, for
		// example, startIndex 20 and rangeValue 10 become Range(20, 10).
		if (rangeValue >= 0) {
			Range range = new Range(startIndex, rangeValue);
			sq.setRange(range);
		}
		DataObject userObj = CommonUtil.getPersistence().get(sq);
		return userObj;
	}

	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		try {
			// orgId is required; if it is missing, get throws a JSONException, which is caught
			// below and leaves retVal empty.
			Long orgId = Long.parseLong(popupReqParams.get("orgId").toString());
			String searchPattern = popupReqParams.optString("searchPattern", null);
			JSONObject searchpatterJsonObject = new JSONObject();
			// A searchPattern that is not valid JSON is printed and ignored, leaving an empty
			// object, so no name filter is applied.
			if (searchPattern != null && !searchPattern.equalsIgnoreCase("")) {
				try {
					searchpatterJsonObject = new JSONObject(searchPattern);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only the first column is searchable, on NAME, and it echoes the current search value
			// so the client can keep showing it.
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.user_name"));
			colName.put("ID", "userName");
			colName.put("width", "40%");
			colName.put("SEARCH_ENABLED", true);
			colName.put("SEARCH_COLUMN", "NAME");
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("NAME", ""));

			colNames.put(colName);

			colName = new JSONObject();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.canonical_name"));
			colName.put("ID", "canonicalName");
			colName.put("width", "55%");
			colNames.put(colName);

			retVal.put("columns", colNames);
			Criteria criteria = null;

			if (searchpatterJsonObject != null && searchpatterJsonObject.has("NAME") && !searchpatterJsonObject.optString("NAME", null).equalsIgnoreCase("")) {
				criteria = new Criteria(Column.getColumn("ADUsers", "NAME"), searchpatterJsonObject.optString("NAME", null), QueryConstants.CONTAINS, false);
			}
			Criteria crit = null;

			if (popupReqParams.has("domainName") && !popupReqParams.optString("domainName", null).equalsIgnoreCase("")) {
				crit = new Criteria(Column.getColumn("ADUsers", "DOMAIN_ID"), DomainUtil.getDomainId(popupReqParams.optString("domainName", null)), QueryConstants.EQUAL);
			}
			// Uses the name filter alone, the domain filter alone, or both ANDed; with neither,
			// criteria stays null.
			if (criteria == null && crit != null) {
				criteria = crit;
			} else if (criteria != null && crit != null) {
				criteria = criteria.and(crit);
			}

			// Replaces retVal with an object that holds only selectedIDs and selectedValues,
			// index-aligned by row, and drops the column headers built above.
			if (popupReqParams.has("selectAll") && popupReqParams.getBoolean("selectAll")) {

				DataObject dataObj = getUser(orgId, 0, 0, criteria);
				JSONArray selectedIDs = new JSONArray();
				JSONArray selectedValues = new JSONArray();
				Iterator it = dataObj.getRows("ADUsers");
				while (it.hasNext()) {
					Row r = (Row) it.next();
					selectedValues.put(r.get("NAME"));
					selectedIDs.put(r.get("ADUSER_ID"));
				}
				retVal = new JSONObject();
				retVal.put("selectedIDs", selectedIDs);
				retVal.put("selectedValues", selectedValues);
				return retVal;
			}

			// count applies the name search and domain filters, while totalCount applies only the
			// domain filter; for example, 120 users in the domain with 7 names containing "jo"
			// give count 7 and totalCount 120.
			int count = getUserCount(orgId, criteria);
			retVal.put("count", count);
			int totalCount = getUserCount(orgId, crit);
			retVal.put("totalCount", totalCount);

			// startValue and rangeValue must arrive as JSON integers, because they are cast to
			// Integer.
			DataObject dataObj = getUser(orgId, (Integer) popupReqParams.get("startValue"), (Integer) popupReqParams.get("rangeValue"), criteria);
			JSONArray usersList = new JSONArray();
			Iterator it = dataObj.getRows("ADUsers");
			while (it.hasNext()) {
				JSONObject userObject = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();
				Row r = (Row) it.next();
				column.put("columnId", "userName");
				// Displayed values are HTML-escaped, and String.valueOf turns a null value into
				// the text "null"; the name and Id fields added below carry the raw values.
				column.put("columnValue", CommonUtil.htmlEscape(String.valueOf(r.get("NAME"))));
				// A name longer than 33 characters, for example one of 34, is flagged OVERFLOW and
				// given a fixed width class; the canonical-name cell below uses 43 as its limit.
				if (r.get("NAME") != null && r.get("NAME").toString().length() > 33) {
					column.put("OVERFLOW", true);
					column.put("class", "erp-width-200");
				}
				column.put("isData", true);
				columnValues.put(column);

				column = new JSONObject();
				column.put("columnId", "canonicalName");
				column.put("columnValue", CommonUtil.htmlEscape(String.valueOf(r.get("CANONICAL_NAME"))));
				if (r.get("CANONICAL_NAME") != null && r.get("CANONICAL_NAME").toString().length() > 43) {
					column.put("OVERFLOW", true);
					column.put("class", "erp-width-250");
				}
				column.put("isData", true);
				columnValues.put(column);
				userObject.put("columnValues", columnValues);
				userObject.put("name", r.get("NAME"));
				userObject.put("Id", r.get("ADUSER_ID"));

				usersList.put(userObject);
			}
			retVal.put("tableData", usersList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

}
