/*
 * Supplies Office 365 mailbox rows to popup selection views by two paths. The PopupReqParams path,
 * fillTableDataModel, calls init to load the popup's data model, takes column metadata from the
 * module's custom view, combines an optional search criterion with a MANAGED filter, and then
 * fills a PopupTableDataModel with one page of rows and a total count. The JSON path,
 * getTableData, keeps only managed mailboxes, applies an optional display-name search, and returns
 * headers, counts and escaped rows, or only IDs and names when selectAll is set. Both paths query
 * through the static getMailboxCount and getMailbox, which share the not-deleted and account
 * filters.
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

public class O365MailboxDataSource implements FillDataModel
{
	/**
	 * These three fields are set by init from the current request. getCriteria reads pdmObject and
	 * popupReqParams, so init must run before it or it sees the previous request's values or
	 * nulls.
	 */
	protected Long pdmId=1L;
	protected PopupDataModel pdmObject=null;
	protected PopupReqParams popupReqParams=null;

	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams=popupReqParams;
		this.pdmId=popupReqParams.getPDMId();
		// The data model is found in two steps: first the popup by its ID, then the PDM inside
		// that popup by pdmId.
		this.pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
	{
		PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
		init(popupReqParams);
		try
		{
			Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			// Each column that the custom view flags as the unique value column or the unique
			// display column is passed to the model, which can then tell which column identifies a
			// row and which one names it.
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			for (int k = 0; k < totalColumn.size(); k++) {
					HashMap map = (HashMap)totalColumn.get(k);
					Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
					if(isUniqueColumn){
					    popupTableModel.setUniqueColumnMap(map);
					}
					Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn){
					    popupTableModel.setUniqueDisplayColumnMap(map);
					}
			    }
			ArrayList column = popupTableModel.getColumnList();
			Criteria criteria=getCriteria(column);
			Long mailboxViewId=popupReqParams.getmailboxViewid();
			Criteria crit=null;
			// Null or 2 adds no MANAGED filter. A value of 0 filters MANAGED = false, and any
			// other value filters MANAGED = true; for example, 1 gives bool = true.
			if(mailboxViewId!=null && mailboxViewId != 2) 
			{
				Boolean bool=false;
				if (mailboxViewId != 0) {
					bool=true;
				}
				crit=new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), bool, QueryConstants.EQUAL);
				if (criteria!=null) 
				{
					criteria=criteria.and(crit);
				}
				else 
				{
					criteria=crit;
				}
			}
			Long accountId=popupReqParams.getServerId();
			// The count and the page use the same criteria, so the total matches the filtered rows
			// and not the whole table.
			int count=getMailboxCount(accountId, criteria);
			DataObject dataObj=getMailbox(accountId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj,"O365Mailboxes");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams ,DataModel idataModel) 
	{

	}

	/**
	 * Builds an OR of CONTAINS matches of the search text over every listed column. For columns A
	 * and B with text "ann" it gives A contains "ann" OR B contains "ann". It returns null when
	 * the search menu item is absent, when the text is null or empty, or when the column list is
	 * empty.
	 */
	protected Criteria getCriteria(ArrayList column)
	{
		Criteria crit=null;
		try
		{
			// For Search
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria=null;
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
					// crit is still null here, so the column search becomes the whole result.
					if(crit == null)
					{
						crit=columnSearchCriteria;
					}
					else
					{
						crit=crit.and(columnSearchCriteria);
					}
				}
			}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Counts rows that are not deleted, narrowed to one O365 account when accountId is non-null,
	 * and further narrowed by the caller's criteria c.
	 */
	public static int getMailboxCount(Long accountId,Criteria c) throws Exception {
		Criteria crit=new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, QueryConstants.EQUAL);
		
		if (accountId != null) {
			crit=crit.and(new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		}
		
		crit =crit.and(c);

		return CommonUtil.getCount("O365Mailboxes", crit);
	}
	
	/**
	 * Fetches one page, beginning at startIndex and holding rangeValue rows, with the same filters
	 * as getMailboxCount. It selects only the object ID, display name and email, and sorts by
	 * display name with the ascending flag set, so paging stays in a stable order.
	 */
	public static DataObject getMailbox(Long accountId,int startIndex, int rangeValue, Criteria c) throws Exception {
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
		Criteria crit=new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, QueryConstants.EQUAL);
		
		if (accountId != null) {
			crit=crit.and(new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		}
		
		crit =crit.and(c);
		sq.addSortColumn(new SortColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME", true));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "OBJECT_ID"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
		sq.setCriteria(crit);
		Range range = new Range(startIndex, rangeValue);
		sq.setRange(range);
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
		return mailboxObj;
	}
	
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		try {
			// Without serverId the account filter is skipped, so mailboxes of all accounts are
			// included.
			Long accountId = popupReqParams.has("serverId") ? Long.valueOf(popupReqParams.getLong("serverId")) : null;
			String searchPattern = popupReqParams.optString("searchPattern",null);
			JSONObject searchpatterJsonObject = new JSONObject();
			// searchPattern is JSON text keyed by search column. If it does not parse, the error
			// is printed and the empty object stays in place, which means no search is applied.
			if(searchPattern != null && !searchPattern.equalsIgnoreCase("")){
				try {
					searchpatterJsonObject = new JSONObject(searchPattern);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.mailbox_display_name"));
			colName.put("ID","mailboxName");
			colName.put("width", "40%");
			colName.put("SEARCH_ENABLED",true);
			colName.put("SEARCH_COLUMN","MAILBOX_DISPLAY_NAME");
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",""));
			colNames.put(colName);

			colName = new JSONObject();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.email_id"));
			colName.put("ID","email");
			colName.put("width", "55%");
			colNames.put(colName);
			
			retVal.put("columns",colNames);

			// This path only ever lists managed mailboxes; the search criterion below is added on
			// top of this filter.
			Criteria criteria = new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL);

			if(popupReqParams.has("selectAll") && popupReqParams.getBoolean("selectAll")){
				// selectAll returns early with only the IDs and display names of the matching
				// mailboxes. No columns or counts are sent, and the search pattern is not applied.
				DataObject dataObj=getMailbox(accountId, 0, 0, criteria);
				JSONArray selectedIDs = new JSONArray();
				JSONArray selectedValues = new JSONArray();

				Iterator it = dataObj.getRows("O365Mailboxes");
				Row r = null;
				while(it.hasNext()) {	
					r = (Row) it.next();
					selectedValues.put(r.get("MAILBOX_DISPLAY_NAME"));
					selectedIDs.put(r.get("OBJECT_ID"));
				}
				retVal = new JSONObject();
				retVal.put("selectedIDs", selectedIDs);
				retVal.put("selectedValues", selectedValues);
				return retVal;
			}
			
			// totalCount is taken before the search is added and count after it. For example, with
			// 50 managed mailboxes of which 3 contain "sales", the result holds totalCount 50 and
			// count 3.
			int totalCount = getMailboxCount(accountId, criteria);
			retVal.put("totalCount",totalCount);
			if(searchpatterJsonObject != null && searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null).equalsIgnoreCase("")){
				criteria = criteria.and(new Criteria(Column.getColumn("O365Mailboxes", "MAILBOX_DISPLAY_NAME"),
						searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null), QueryConstants.CONTAINS, false));
			}
			int count=getMailboxCount(accountId, criteria);
			retVal.put("count",count);
			// startValue and rangeValue must be Integer values in the request. Anything else
			// throws, and the call fails with that error.
			DataObject dataObj=getMailbox(accountId, (Integer) popupReqParams.get("startValue"), (Integer) popupReqParams.get("rangeValue"), criteria);

			JSONArray mailboxList = new JSONArray();
			Iterator it = dataObj.getRows("O365Mailboxes");
			Row r = null;
			while(it.hasNext()) {	
				JSONObject mailboxObject = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();
				r = (Row) it.next();

				column.put("columnId","mailboxName");
				column.put("columnValue", CommonUtil.htmlEscape((String)r.get("MAILBOX_DISPLAY_NAME")));
				// Names longer than 33 characters are flagged OVERFLOW with a narrower width
				// class. A 34-character name is flagged; a 33-character name is not.
				if(r.get("MAILBOX_DISPLAY_NAME")!=null && r.get("MAILBOX_DISPLAY_NAME").toString().length() > 33){
					column.put("OVERFLOW",true);
					column.put("class","erp-width-200");
				}
				column.put("isData",true);
				columnValues.put(column);	
				column = new JSONObject();
				column.put("columnId","email");
				column.put("columnValue", CommonUtil.htmlEscape((String) r.get("MAILBOX_EMAIL")));
				// The email column uses a threshold of 43 characters and its own width class.
				if(r.get("MAILBOX_EMAIL")!=null && r.get("MAILBOX_EMAIL").toString().length() > 43){
					column.put("OVERFLOW",true);
					column.put("class","erp-width-250");
				}
				column.put("isData",true);
				columnValues.put(column);	

				mailboxObject.put("columnValues",columnValues);
				// name and Id are the raw row values. Only columnValue is HTML-escaped.
				mailboxObject.put("name", r.get("MAILBOX_DISPLAY_NAME"));
				mailboxObject.put("Id", r.get("OBJECT_ID"));
				
				mailboxList.put(mailboxObject);
			}

			retVal.put("tableData", mailboxList);
		}
		catch(Exception e) {
			e.printStackTrace();
			// Unlike fillTableDataModel, this method rethrows the failure wrapped in a
			// RuntimeException, so the caller sees it.
			throw new RuntimeException(e);
		}
		return retVal;
	}
}
