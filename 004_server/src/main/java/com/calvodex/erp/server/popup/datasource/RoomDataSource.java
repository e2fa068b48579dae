/*
 * Supplies a selection popup with pages of room mailboxes from the Mailbox table, either by
 * filling a table data model or by building a JSON response. Both paths limit rows to one
 * organization, to rows not marked deleted, to a fixed recipient-type value and to managed
 * mailboxes, optionally narrowed by a contains search on text columns. The same combined criteria
 * go to a count query and to a ranged select sorted by display name, so totals and pages agree.
 * fillTableDataModel runs init itself to load the popup definition that getCriteria then reads,
 * while getTableData takes everything from its JSON request and uses no instance state.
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

public class RoomDataSource implements FillDataModel {

	/**
	 * Request state written by init and read by getCriteria; each fill overwrites it, so
	 * getCriteria always sees the values of the most recent init call.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	

	/**
	 * Looks up the popup's data model definition by popup id and the request's data model id;
	 * pdmObject is read by getCriteria and fillTableDataModel, so this must run before either.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance()
				.getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);		
	}

	/**
	 * Takes the view columns from the module's custom view and records which columns hold unique
	 * values and unique display values. It then counts and loads the requested page of managed
	 * rooms under the search criteria, and stores rows, total and single or multiple mode in the
	 * model. The model must be a PopupTableDataModel, or the cast fails before init runs.
	 */
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		init(popupReqParams);
		try {
			popupReqParams.getCategoryId();
			Long cvId = PopupUtil.getCVId(this.pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			for(int k=0;k<totalColumn.size();k++)  {   
				HashMap map=(HashMap)totalColumn.get(k);
				Boolean isUniqueColumn=(Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				// A missing flag in the map makes this unboxing throw, and the catch below then
				// reports the failure to the caller.
				if(isUniqueColumn)
					popupTableModel.setUniqueColumnMap(map);
				Boolean isUniqueDisplayColumn=(Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
					popupTableModel.setUniqueDisplayColumnMap(map);
			}
			ArrayList column = popupTableModel.getColumnList();
			Long orgId = popupReqParams.getOrgId();
			Criteria criteria = getCriteria(column);
			popupReqParams.getLoginId();
			popupReqParams.getServerId();
			popupReqParams.getmailboxViewid();	
			// Managed is required on every query; any search criteria is ANDed with it so count
			// and page share one filter.
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, Criteria.EQUAL);
			if(criteria!=null) {
				criteria = criteria.and(crit);
			}
			else {
				criteria = crit;
			}
			// The count uses the same criteria as the page, so the total follows the search rather
			// than the whole organization.
			int count = getRoomCount(orgId,criteria);
			DataObject dataObj = getRoom(orgId, popupReqParams.getStartingIndex(),popupReqParams.getRange(), criteria);			
			popupTableModel.setTableDataWithDO(dataObj,"Mailbox");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
			// Failures are printed and passed on to the caller, since the model may be left
			// partly filled, for example with columns set but no rows.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tree models are left untouched; this source only fills tables.
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel dataModel) {
		return;
	}

	/**
	 * Builds an OR of contains matches of the search text across every view column, for example
	 * columns A and B with text "ab" give A contains "ab" OR B contains "ab". Returns null when
	 * the popup has no search menu item, the text is null or empty, or there are no columns. An
	 * exception is printed and null returned, so the caller then filters on managed alone.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null;
		try {
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if(searchText!=null && !searchText.equals("") )
				{
					for(int index = 0; index<column.size(); index++)
					{
						HashMap mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria == null)
						{
							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME") ,(String)mapDetails.get("COLUMN_NAME")), searchText,QueryConstants.CONTAINS,false);
						}
						else
						{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME") ,(String)mapDetails.get("COLUMN_NAME")), searchText,QueryConstants.CONTAINS,false));
						}
					}
					if(crit==null)	//no criteria has been set yet
					{
						crit = columnSearchCriteria;
					}
					else
					{
						crit = crit.and(columnSearchCriteria);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Counts rows for the organization that are not deleted and carry the fixed recipient-type
	 * value, ANDed with the caller's criteria. getRoom builds the same base filter, so any change
	 * here must be made there too or counts and pages drift apart.
	 */
	private int getRoomCount(Long organizationId, Criteria extraCriteria) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"),organizationId, Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, Criteria.EQUAL));
		// restrict to room mailboxes
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, Criteria.EQUAL));
		crit = crit.and(extraCriteria);
		return CommonUtil.getCount("Mailbox", crit);
	}

	/**
	 * Selects id, display name and canonical name of matching rooms, sorted ascending by display
	 * name and limited to rangeValue rows from startIndex; sorting before ranging keeps page
	 * boundaries stable between requests.
	 */
	private DataObject getRoom(Long organizationId, int startIndex, int rangeValue,Criteria extraCriteria)	throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"),organizationId, Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, Criteria.EQUAL));
		// restrict to room mailboxes
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, Criteria.EQUAL));
		crit = crit.and(extraCriteria);
		sq.addSortColumn(new SortColumn("Mailbox","MAILBOX_DISPLAY_NAME", true));
		sq.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox","CANONICAL_NAME"));
		sq.setCriteria(crit);
		Range range = new Range(startIndex, rangeValue);
		sq.setRange(range);
		DataObject roomObj = CommonUtil.getPersistence().get(sq);
		return roomObj;
	}

	/**
	 * Builds the JSON popup response: two column headers, an unfiltered total of managed rooms, a
	 * filtered count and one entry per row of the requested page. Search text comes from the
	 * searchPattern string, parsed as a JSON object whose MAILBOX_DISPLAY_NAME key holds the
	 * pattern.
	 */
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		try
		{
			// A missing orgId throws before anything is added, and the request fails.
			Long orgId = Long.parseLong(popupReqParams.get("orgId").toString());
			String searchPattern = popupReqParams.optString("searchPattern", null);
			JSONObject searchpatterJsonObject = new JSONObject();
			if(searchPattern != null && !searchPattern.equalsIgnoreCase("")){
				try{
					// A malformed pattern is printed and ignored, leaving the empty object, so no
					// filter applies and the header's search value stays empty.
					searchpatterJsonObject = new JSONObject(searchPattern);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();

			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.mailbox"));
			colName.put("ID", "mailboxName");
			colName.put("width","40%");
			colName.put("SEARCH_ENABLED", true);
			colName.put("SEARCH_COLUMN", "MAILBOX_DISPLAY_NAME");
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME", ""));
			colNames.put(colName);

			colName = new JSONObject();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.canonical_name"));
			colName.put("ID", "canonicalName");
			colName.put("width","55%");
			colNames.put(colName);

			retVal.put("columns",colNames);

			Criteria criteria = null;

			// An empty display-name pattern adds no filter, the same as a missing one.
			if(searchpatterJsonObject != null &&  searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME", null).equalsIgnoreCase("")){
				criteria = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"),searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME", null),QueryConstants.CONTAINS,false); 
			}
			
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, Criteria.EQUAL);
			// totalCount leaves the search out so the client can show how many rooms exist
			// overall, while count below includes it.
			int totalCount = getRoomCount(orgId,crit);
			retVal.put("totalCount", totalCount);

			if(criteria!=null) {		
				criteria = criteria.and(crit);
			}
			else {
				criteria = crit;
			}
			
			int count = getRoomCount(orgId, criteria);
			retVal.put("count", count);
			
			// A range supplied by the client is saved as the RANGE parameter for later requests;
			// without one, the saved value is read and written back into the request so getRoom
			// can take it.
			if(popupReqParams.has("rangeValue") && popupReqParams.get("rangeValue") != null){
				CommonUtil.updateSymParameter("RANGE", String.valueOf(popupReqParams.get("rangeValue")));
			}
			else
			{
				popupReqParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			}
			// Both values must be JSON integers; a string or long fails the cast, and the request
			// then fails.
			DataObject dataObj = getRoom(orgId, (Integer) popupReqParams.get("startValue"),(Integer) popupReqParams.get("rangeValue"),criteria);		
			
			JSONArray mailboxList = new JSONArray();
			for(Iterator it = dataObj.getRows("Mailbox"); it.hasNext();)   
			{
				JSONObject mailboxObject = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();

				Row r = (Row)it.next();			

				column.put("columnId", "mailboxName");
				column.put("columnValue", CommonUtil.htmlEscape((String)r.get("MAILBOX_DISPLAY_NAME")));
				// The length is taken from the raw name, so a name of 34 or more characters is
				// marked as overflowing. A null name throws here and the request fails.
				if(r.get("MAILBOX_DISPLAY_NAME").toString().length() > 33)
				{
					column.put("OVERFLOW", true);
					column.put("class", "erp-width-200");
				}
				column.put("isData", true);			
				columnValues.put(column);

				column= new JSONObject();
				column.put("columnId", "canonicalName");
				column.put("columnValue", CommonUtil.htmlEscape((String)r.get("CANONICAL_NAME")));
				// Same overflow rule as the name, with 43 as the limit: 44 or more raw characters
				// is marked overflowing, and a null canonical name throws.
				if(r.get("CANONICAL_NAME").toString().length() > 43)
				{
					column.put("OVERFLOW", true);
					column.put("class", "erp-width-290");
				}
				column.put("isData", true);	
				columnValues.put(column);

				mailboxObject.put("columnValues", columnValues);

				// name carries the unescaped form of the stored display name, while the cell shows
				// the escaped form.
				mailboxObject.put("name", CommonUtil.unEscapeHtml((String)r.get("MAILBOX_DISPLAY_NAME")));
				mailboxObject.put("Id", r.get("MAILBOX_ID"));
				mailboxList.put(mailboxObject);
			}
			retVal.put("tableData", mailboxList);
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return retVal;
	}

}
