/*
 * Supplies rows for a popup that lists room mailboxes, either into a PopupTableDataModel or as a
 * JSON object. Both paths build a Criteria and pass the same one to getRoomCount and getRoom, so
 * the total count matches the paged rows. Those two methods add fixed conditions on ORG_ID,
 * DELETED false and RECIPIENT_TYPE_DETAILS 16. fillTableDataModel calls init first, because init
 * sets the request and popup data model fields that getCriteria reads.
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
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomDataSource implements FillDataModel {
	
	/**
	 * Replaced by the request's PDM id in init; pdmObject and popupReqParams stay null until init
	 * runs.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Finds the popup data model in two steps: the popup selection for the request's popup id,
	 * then the PDM with the request's PDM id.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(this.pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		// Runs before the try block, so a failure while resolving the PDM reaches the caller
		// instead of being printed.
		init(popupReqParams);
		try{
			Long categoryId = popupReqParams.getCategoryId();
			// The view id comes from the PDM's module name. It drives both the visible column list
			// and the full column list scanned below.
			Long cvId = PopupUtil.getCVId(this.pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
		        for(int k=0;k<totalColumn.size();k++){
		        	HashMap map = (HashMap) totalColumn.get(k);
		        	// If a flag is missing or null, unboxing it throws NullPointerException. The
		        	// outer catch prints it, and the model is left without row data.
		        	Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
		        	if(isUniqueColumn)
		        		popupTableModel.setUniqueColumnMap(map);
		        	Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn)
		        		popupTableModel.setUniqueDisplayColumnMap(map);
		        }
			ArrayList column = popupTableModel.getColumnList();
			
			Long orgId = popupReqParams.getOrgId();
		        // getCriteria reads the visible columns just set on the model, so the search
		        // covers exactly those columns.
		        Criteria criteria = getCriteria(column);
			Long loginId = popupReqParams.getLoginId();
                        Long serverId = popupReqParams.getServerId();
			Long licenseFlag = popupReqParams.getmailboxViewid();				
			// Only managed mailboxes are listed
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, Criteria.EQUAL);	
			// The managed condition is always added, so criteria is non-null from here on.
			if(criteria != null) criteria = criteria.and(crit);
			else criteria = crit;
			
		        // The page starts at the request's starting index and spans its range.
		        int count =  getRoomCount(orgId, criteria);
		        DataObject dataObj = getRoom(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
		        
		        popupTableModel.setTableDataWithDO(dataObj,"Mailbox");
		        popupTableModel.setTotalResultCount(count); 
		        popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}catch(Exception e)
		{
			// Exceptions are printed and swallowed, so the caller gets a model filled only up to
			// the failing step.
			e.printStackTrace();
		}
	}
	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.popup.FillDataModel#fillTreeDataModel(com.calvodex.erp.server.popup.PopupReqParams, com.calvodex.erp.server.popup.datamodel.DataModel)
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}
	
	/**
	 * Matches the search text with CONTAINS on each column's TABLE_NAME and COLUMN_NAME and joins
	 * the matches with OR. For example, columns Mailbox.A and Mailbox.B with text "conf" give A
	 * CONTAINS conf OR B CONTAINS conf. Returns null when the PDM menu lacks SEARCH, when the text
	 * is null or empty, or when the column list is empty.
	 */
	protected Criteria getCriteria(ArrayList column) {
		
		Criteria crit = null;
		try{
			if(this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria = null;
				String searchText = this.popupReqParams.getSearchTxt();
				if(searchText != null && !searchText.equals(""))
				{
					for(int index = 0; index < column.size(); index++)
					{
						HashMap mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria==null)
						{
							columnSearchCriteria= new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText, Criteria.CONTAINS,false);
		                }else{
		                		columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")),searchText, Criteria.CONTAINS,false));
		                }
					}
		                if(crit==null) {
		                	crit=columnSearchCriteria;
		                } else {
		                	crit=crit.and(columnSearchCriteria);
		                }
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}
	
	
	/**
	 * Counts Mailbox rows for the organization that are not deleted and have
	 * RECIPIENT_TYPE_DETAILS 16, also narrowed by the caller's criteria.
	 */
	private int getRoomCount(Long organizationId, Criteria c) throws Exception
	{
		
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationId, Criteria.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, Criteria.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, Criteria.EQUAL));
			crit = crit.and(c);
			int count = CommonUtil.getCount("Mailbox", crit);
			
		return count;
	}
	
	
	/**
	 * Fetches one page of the rows counted by getRoomCount, using the same conditions. Sorts by
	 * display name ascending and selects only id, display name and canonical name.
	 */
	private DataObject getRoom(Long organizationId, int startIndex, int rangeValue, Criteria c) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationId, Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, Criteria.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, Criteria.EQUAL));
		crit = crit.and(c);
		sq.addSortColumn(new SortColumn("Mailbox", "MAILBOX_DISPLAY_NAME",true));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"));
		
		sq.setCriteria(crit);
		// Limits the result to a window that begins at startIndex and is sized by rangeValue.
		Range range = new Range(startIndex,rangeValue);
		sq.setRange(range);
		DataObject roomObj = CommonUtil.getPersistence().get(sq);
		return roomObj;
	}

	
	// Builds the popup table columns and rows as JSON
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		// The bundle supplies the localized header text for the two columns.
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		try 
		{
			// orgId must arrive as a String. Any other type fails the cast, and the catch returns
			// retVal with nothing added.
			Long orgId = Long.parseLong((String)popupReqParams.get("orgId"));
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();
			// Builds two header columns: mailbox name at 40% and canonical name at 55%. Their ID
			// values match the columnId set on each row cell below.
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.mailbox"));
			colName.put("ID", "mailboxName");
			colName.put("width", "40%");
			colNames.put(colName);
			colName = new JSONObject();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.canonical_name"));
			colName.put("ID", "canonicalName");
			colName.put("width", "55%");
			colNames.put(colName);
				
			retVal.put("columns", colNames);
			Criteria criteria = null;
			// This path searches only MAILBOX_DISPLAY_NAME, unlike getCriteria. The org.json
			// getString call throws when searchPattern is absent, and the result then holds only
			// the columns.
			String searchPattern = popupReqParams.getString("searchPattern");
            if(searchPattern != null && !searchPattern.equals("")) criteria =  new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"), searchPattern, Criteria.CONTAINS,false);
            
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, Criteria.EQUAL);
			if(criteria != null) criteria = criteria.and(crit);
			else criteria = crit;
			// The count is built from the same criteria as the page below, so both describe the
			// same set of rows.
			int count =  getRoomCount(orgId, criteria);

			retVal.put("count", count);

			// startValue and rangeValue must be Integer values in the JSON, or the cast fails.
			DataObject dataObj = getRoom(orgId, (Integer)popupReqParams.get("startValue"), (Integer)popupReqParams.get("rangeValue"), criteria);

			JSONArray mailboxList = new JSONArray(); 
			Iterator it = dataObj.getRows("Mailbox");
			
			while(it.hasNext())
			{
				JSONObject mailboxObject = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();
				
				Row r = (Row)it.next();
				column.put("columnId", "mailboxName");
				column.put("columnValue", r.get("MAILBOX_DISPLAY_NAME"));
				// Names longer than 33 characters get the OVERFLOW flag and the erp-width-200
				// class. A 34-character name is flagged; a 33-character one is not.
				if((r.get("MAILBOX_DISPLAY_NAME").toString()).length() > 33){
					column.put("OVERFLOW", true);
					column.put("class", "erp-width-200");
				}
				column.put("isData", true);
				columnValues.put(column);
				
				column = new JSONObject();
				column.put("columnId", "canonicalName");
				column.put("columnValue", r.get("CANONICAL_NAME"));
				// Canonical names use a 43-character limit. A null value in either column throws
				// on toString, so tableData is not set.
				if((r.get("CANONICAL_NAME").toString()).length() > 43){
					column.put("OVERFLOW", true);
					column.put("class", "erp-width-290");
				}
				column.put("isData", true);
				columnValues.put(column);
				
				mailboxObject.put("columnValues", columnValues);				
				// name and Id repeat the display name and MAILBOX_ID at row level, outside
				// columnValues.
				mailboxObject.put("name", r.get("MAILBOX_DISPLAY_NAME"));
				mailboxObject.put("Id", r.get("MAILBOX_ID"));
				mailboxList.put(mailboxObject);
			}
			retVal.put("tableData", mailboxList);
		}
		catch (Exception e) 
		{
			// After a failure, retVal still holds any columns and count set before it.
			e.printStackTrace();
		}
		return retVal;
	}
	
}
