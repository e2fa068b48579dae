/*
 * Supplies public store data to popup selections as a paged, searchable table; the tree fill does
 * nothing. fillTableDataModel calls init to keep the request and this popup's data model entry,
 * then ANDs the optional search filter with an org-id filter and, for a non-zero category, a
 * filter on the servers returned for that category's supported version. getStoreCount and getStore
 * both add a not-deleted condition, an optional single-server condition and an inner join to
 * Servers limited to admin-enabled servers, so the count and the page cover the same rows. The
 * protected fields are overwritten on each init.
 */
package com.calvodex.erp.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("all")
public class PFStoreDataSource implements FillDataModel {

	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}

	/**
	 * Function to fill data model for PFStore Table
	 * 
	 * @param Request parameters
	 * @param Data model to be filled
	 */
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		init(popupReqParams);
		try{
			// Zero means no category, and then no server-version filter is added.
			Long categoryId = popupReqParams.getCategoryId();
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);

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
			String domainName = popupReqParams.getDomainName();
			Long orgId = popupReqParams.getOrgId();
			Long serverId = popupReqParams.getServerId();
			Criteria criteria = getCriteria(column);
			// Always added, so criteria is non-null from here on whether or not search applied.
			Criteria audOrgIdCriteria = new Criteria(Column.getColumn("PublicStores", "ORG_ID"), orgId, QueryConstants.EQUAL);
			if (criteria == null) {
				criteria = audOrgIdCriteria;
			} else {
				criteria = criteria.and(audOrgIdCriteria);
			}
			Long loginId = popupReqParams.getLoginId();
			if(categoryId != 0) {
				// Server ids for the category's supported version; they are copied into a Long
				// array sized to the list so the IN criteria gets exactly those ids.
				List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				Long[] longArray = new Long[serverIds.size()];
				Criteria audMailbxCriteria = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"), serverIds.toArray(longArray), QueryConstants.IN);
				if(criteria == null) {
					criteria = audMailbxCriteria;
				}else{
					criteria = criteria.and(audMailbxCriteria);
				}
			}
			// serverId may be null, in which case neither query adds a single-server condition.
			int count = getStoreCount(serverId, criteria);
			DataObject dataObj = getStore(serverId, popupReqParams.getStartingIndex(),
					popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj, "PublicStores");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Function to fill data model for PFStore Tree
	 * 
	 * @param Request parameters
	 * @param Data model to be filled
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		// do nothing
	}

	/**
	 * Builds an OR of per-column match conditions from the search text. Because crit starts null
	 * and is only set once, the result equals that OR condition, or null when search is off, the
	 * text is empty or the column list is empty. If an exception is thrown before crit is set,
	 * null is returned and the caller filters only by org and server.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null;
		try {
			if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {

				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();

				if (searchText != null && !searchText.equals("")) {
					for (int index = 0; index < column.size(); index++) {
						HashMap mapDetails = (HashMap) column.get(index);
						if (columnSearchCriteria == null) {
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"),
											(String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false);
						} else {
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(
											Column.getColumn((String) mapDetails.get("TABLE_NAME"),
													(String) mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS,
													false));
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
	 * Counts non-deleted stores on admin-enabled servers that match the given criteria. Errors are
	 * printed rather than thrown, and the count then stays at its starting value of 0; the data
	 * set and connection are closed in all cases.
	 */
	public static int getStoreCount(Long serverId , Criteria c) throws Exception {
		Connection connection = null;
		DataSet dataSet = null;
		Integer count=0;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PublicStores"));
			// A null table with "*" gives a COUNT(*) select column once count() is applied below.
			Column countColumn = Column.getColumn((String) null, "*");
			Criteria crit = new Criteria(Column.getColumn("PublicStores", "DELETED"),
					Boolean.valueOf(false), QueryConstants.EQUAL); 
			if(serverId != null) {
				crit = crit.and(new Criteria(Column.getColumn("PublicStores", "SERVER_ID"),serverId, QueryConstants.EQUAL));
			}
			// The caller's criteria are added after the base conditions so they narrow the result
			// further.
			crit=crit.and(c);
			//To get storecount for only active server.
			Criteria joinCriteria = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"),
					Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
			// The inner join drops stores with no matching Servers row, and the ADMIN_ENABLED
			// condition then keeps only enabled servers.
			Join join1 = new Join("PublicStores", "Servers", joinCriteria, Join.INNER_JOIN);
			sq.addJoin(join1);
			Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
			crit=crit.and(adminCriteria);
			sq.addSelectColumn(countColumn.count());
			sq.setCriteria(crit);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next()){
				// The count query yields one row; its first column holds the total.
				count=(Integer)dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			DBUtil.safeClose(dataSet, connection);
		}		
		return count;
	}


	/**
	 * Loads one page of stores with the same filters and join as getStoreCount. Unlike the count,
	 * failures here go to the caller, where fillTableDataModel catches them.
	 */
	public static DataObject getStore(Long serverId, int startIndex,
			int rangeValue, Criteria c) throws Exception {

		SelectQuery sq = new SelectQueryImpl(Table.getTable("PublicStores"));
		Criteria crit = new Criteria(Column.getColumn("PublicStores", "DELETED"),
				Boolean.valueOf(false), QueryConstants.EQUAL);
		if(serverId != null) {
			crit = crit.and(new Criteria(Column.getColumn("PublicStores", "SERVER_ID"),serverId, QueryConstants.EQUAL));
		}
		crit=crit.and(c);
		
		//To get stores for only active server.
		Criteria joinCriteria = new Criteria(Column.getColumn("PublicStores", "SERVER_ID"),
				Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
		Join join1 = new Join("PublicStores", "Servers", joinCriteria, Join.INNER_JOIN);
		sq.addJoin(join1);
		Criteria adminCriteria = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
		crit=crit.and(adminCriteria);

		// A fixed order by store name keeps page contents stable between requests.
		SortColumn sortLoginName = new SortColumn("PublicStores",
				"PUBLIC_STORE_NAME", true);
		sq.addSortColumn(sortLoginName);

		// Only the id, name and EDB path columns are fetched for the table.
		sq.addSelectColumn(Column.getColumn("PublicStores", "PUBLIC_STORE_ID"));
		sq.addSelectColumn(Column.getColumn("PublicStores", "PUBLIC_STORE_NAME"));
		sq.addSelectColumn(Column.getColumn("PublicStores", "EDB_PATH"));
		
		sq.setCriteria(crit);
		// Takes rangeValue rows starting at startIndex; startIndex 21 with range 10 gives the page
		// that begins at row 21.
		Range range = new Range(startIndex, rangeValue);
		sq.setRange(range);
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
		return mailboxObj;
	}
	
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		// Always returns a new empty JSON object, whatever the request holds.
		ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();	
		return retVal;
	}
}
