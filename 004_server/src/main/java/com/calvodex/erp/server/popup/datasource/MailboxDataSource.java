/*
 * Builds and runs mailbox queries for a selection popup, serving two callers: a popup-data-model
 * path (fillTableDataModel) and a JSON request path (getTableData). Both start from managed
 * mailboxes, optionally restricted to the servers that support an audit category, and then fetch a
 * total count and one sorted page through getMailboxCount and getMailbox. Those two share one base
 * filter: organization, optional server, and not deleted. The popup path also adds search text and
 * domain, OU, store or server filters through the instance getCriteria. That method reads the
 * request and popup model that init stores in the fields, so init must run first.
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
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxDataSource implements FillDataModel {

	/**
	 * Popup data model id, replaced by the request's id in init.
	 */
	protected Long pdmId=1L;
	/**
	 * Popup data model resolved in init; getCriteria reads its menu items and fillTableDataModel
	 * reads its selection mode.
	 */
	protected PopupDataModel pdmObject=null;
	protected PopupReqParams popupReqParams = null;

	/**
	 * Caches the request and looks up its popup data model by popup id and model id, so later
	 * calls can reuse them without passing them along.
	 */
	public void init(PopupReqParams popupReqParams){
		this.popupReqParams=popupReqParams;
		this.pdmId=popupReqParams.getPDMId();
		this.pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}

	/**
	 * Filling table data model with corresponding data
	 * @param popupReqParams from which the required popup and PDM id will be obtained or requested
	 * @param iDataModel the instance of type DataModel where data will be filled
	 * */
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel){
		PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
		// Must run before getCriteria, which reads pdmObject and popupReqParams from the fields.
		init(popupReqParams);
		try{
			Long categoryId = popupReqParams.getCategoryId();
			Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
			// Each column map must carry both boolean flags, because they are unboxed directly. If
			// several columns are flagged, the setter is called once per flagged column.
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
			ArrayList column=popupTableModel.getColumnList();
			popupReqParams.getDomainName();
			Long orgId = popupReqParams.getOrgId();
			Long serverId = popupReqParams.getServerId();
			Criteria criteria = this.getCriteria(column);
			popupReqParams.getLoginId();
			popupReqParams.getmailboxViewid();
			// Only managed mailboxes are listed; this is ANDed onto any search or filter criteria.
			Criteria crit = new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,0);
			if(criteria != null){
				criteria = criteria.and(crit);
			}else{
				criteria = crit;
			}
			// A category id of 0 means no category, so the server restriction is skipped.
			// Otherwise only mailboxes on servers that support the category's version remain.
			if(categoryId != 0){
				List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				// The array is sized to the list so toArray fills it instead of allocating a new
				// one.
				Long[] longArray = new Long[serverIds.size()];
				Criteria audMailbxCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds.toArray(longArray),8);
				if(criteria == null){
					criteria = audMailbxCriteria; 
				}else{
					criteria = criteria.and(audMailbxCriteria);
				}
			}
			// The count uses the same criteria as the page query, so the total matches the
			// filtered result set rather than the page size.
			int count = getMailboxCount(orgId, serverId, criteria);

			DataObject dataObj=getMailbox(orgId, serverId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj, "Mailbox");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Filling tree data model with corresponding data
	 * @param popupReqParams from which the required popup and PDM id will be obtained or requested
	 * @param dataModel the instance of type DataModel where data will be filled
	 * */
	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams,DataModel dataModel) {}

	/**
	 * Combines the search and filter parts with AND and returns null when neither applies. A
	 * failure part way returns what was built so far, so a filter error can still leave the search
	 * part.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria crit = null;
		try{
			// Search applies only when the popup offers the search menu item and the text is
			// non-empty. The same text is then tried against every view column, ORed together.
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)){
				Criteria columnSearchCriteria=null;
				String searchText=popupReqParams.getSearchTxt();
				if(searchText != null && !searchText.equals("")){
					for(int index =0; index < column.size(); index++){
						HashMap mapDetails = (HashMap) column.get(index);
						if(columnSearchCriteria == null){
							columnSearchCriteria = new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, 12,false);
						}
						else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String) mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, 12,false));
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
			JSONObject filtersList=popupReqParams.getFiltersList();
			if(filtersList.length() !=0){
				Criteria filterCrit = null;
				Criteria crite = null;
				// The filter type is compared case-insensitively. A type other than the three
				// handled leaves filterCrit null.
				if(popupReqParams.getFilterType().equalsIgnoreCase("DomainBased")){
					String dn="";
					Iterator it =filtersList.keys();
					while(it.hasNext()){
						String key=(String)it.next();
						// Under the key "All", the value holds a domain name that is turned into
						// the domain DN. Any other key is treated as an OU GUID and resolved to
						// that OU's DN.
						if(key.equalsIgnoreCase("All")){
							dn=DomainUtil.getDomainDN((String)filtersList.get(key));
						}
						else{
							dn=OUUtil.getOUDNFromGUID(key);
						}
						// With inherit-child on, the DN criterion comes from the static
						// getCriteria, which lists the matching mailbox DNs one by one. Otherwise
						// a single comparison on MAILBOX_DN is used.
						if(popupReqParams.getInheritChild()){
							crite =getCriteria(popupReqParams.getServerId(),dn);
						}
						else{						
							crite = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), dn,11);
						}
						// Selected domains and OUs are ORed, so a mailbox under any of them
						// matches.
						if(filterCrit==null){
							filterCrit = crite;
						}
						else{
							filterCrit = filterCrit.or(crite);
						}
					}
					// The result is always narrowed to the request's domain id, even when no key
					// produced a DN.
					if(filterCrit==null){
						filterCrit = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"),DomainUtil.getDomainId(popupReqParams.getDomainName()),0);						
					}
					else{
						filterCrit=filterCrit.and(new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"),DomainUtil.getDomainId(popupReqParams.getDomainName()),0));
					}
				}
				else if(popupReqParams.getFilterType().equalsIgnoreCase("StoreBased")){
					// For store and server filters only the keys matter. They are collected in
					// iteration order into an array sized to the key count and matched as a set.
					String[] storeId=new String[filtersList.length()];
					int i=0;
					Iterator it=filtersList.keys();
					while(it.hasNext()){
						storeId[i++]=(String)it.next();
					}
					filterCrit=new Criteria(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"),storeId,8);

				}
				else if(popupReqParams.getFilterType().equalsIgnoreCase("ServerBased")){
					String[] serverIds=new String[filtersList.length()];
					int i=0;
					Iterator it=filtersList.keys();
					while(it.hasNext()){
						serverIds[i++]=(String)it.next();
					}
					filterCrit=new Criteria(Column.getColumn("Mailbox", "SERVER_ID"),serverIds,8);
				}
				if(crit == null){
					crit = filterCrit;
				}
				else{
					crit = crit.and(filterCrit);
				}

			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}
	/**
	 * Counts rows with the same base filter getMailbox uses: organization, optional server, not
	 * deleted, and then the caller's criteria. A null serverId spans all servers of the
	 * organization.
	 */
	public static int getMailboxCount(Long organizationId, Long serverId, Criteria c) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationId, 0);
		if(serverId != null){
			crit = crit.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0));
		}
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
		crit = crit.and(c);
		return CommonUtil.getCount("Mailbox", crit);
	}

	public static DataObject getMailbox(Long organizationId, Long serverId, int startIndex, int rangeValue, Criteria c) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationId, 0);
		if(serverId != null){
			crit = crit.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0));
		}
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, 0));
		crit = crit.and(c);
		// Pages are sorted by display name ascending, so start index and range step through a
		// stable order.
		sq.addSortColumn(new SortColumn("Mailbox", "MAILBOX_DISPLAY_NAME", true));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
		sq.setCriteria(crit);
		// A negative range leaves the query unbounded. The selectAll path passes start 0 and range
		// 0, which still sets a range.
		if (rangeValue >= 0) {
			Range range = new Range(startIndex, rangeValue);
			sq.setRange(range);
		}
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
		return mailboxObj;
	}
	
	/**
	 * Loads every non-deleted mailbox on the server and keeps those whose stored DN equals "CN=" +
	 * display name + "," + dn, ignoring case. For example, with display name Ann and dn
	 * OU=Sales,DC=corp,DC=local, the row matches if its MAILBOX_DN is
	 * CN=Ann,OU=Sales,DC=corp,DC=local. Matches are ORed as comparisons on that built string.
	 */
	public static Criteria getCriteria(Long serverID, String dn) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, 0);
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), 0, 0));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DN"));
		sq.setCriteria(crit);
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
		Criteria filterCrit = null;
		String compareDn="";
		Iterator itr = mailboxObj.getRows("Mailbox");
		while(itr.hasNext()) {
			Row r = (Row) itr.next();
			compareDn="CN="+r.get("MAILBOX_DISPLAY_NAME")+","+dn;
			if(compareDn.equalsIgnoreCase((String)r.get("MAILBOX_DN"))){
				Criteria crite=new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"),compareDn,0);
				if(filterCrit == null){
					filterCrit = crite;
				}else{
					filterCrit = filterCrit.or(crite);
				}
			}
		}
		// With no match, it falls back to a criterion on the last string built, or on the empty
		// string if the server had no rows. The result is therefore never null.
		if(filterCrit==null){
			filterCrit=new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"),compareDn,0);
		}
		return filterCrit;
	}
	
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		try {
			// catId defaults to 0, meaning no category, and serverId to null, meaning all servers.
			// orgId is required, and its absence ends in the catch with an empty result.
			Long categoryId = popupReqParams.has("catId")?popupReqParams.getLong("catId"):0l;
			Long serverId = popupReqParams.has("serverId")?popupReqParams.getLong("serverId"):null;
			Long orgId = Long.parseLong(popupReqParams.get("orgId").toString());
			String searchPattern =popupReqParams.optString("searchPattern", null);
			JSONObject searchpatterJsonObject = new JSONObject();
			// searchPattern is a JSON string keyed by column name. If it cannot be parsed, the
			// empty object stays, and search is treated as absent.
			if(searchPattern!=null && !(searchPattern.equalsIgnoreCase(""))){
				try{
					searchpatterJsonObject = new JSONObject(searchPattern);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			JSONObject colName = new JSONObject();
			JSONArray colNames = new JSONArray();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.mailbox_display_name"));
			colName.put("ID", "mailboxName");
			colName.put("width", "40%");
			colName.put("SEARCH_ENABLED", true);
			colName.put("SEARCH_COLUMN", "MAILBOX_DISPLAY_NAME");
			colName.put("SEARCH_VALUE", searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",""));
			colNames.put(colName);

			colName = new JSONObject();
			colName.put("COLUMNNAME", rb.getString("erp.popup.common.header.email_id"));
			colName.put("ID", "email");
			colName.put("width", "55%");
			colNames.put(colName);
			retVal.put("columns", colNames);
			
			Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,0);
			if(categoryId != 0){
				List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				Long[] longArray = new Long[serverIds.size()];
				Criteria audMailbxCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverIds.toArray(longArray),8);
				criteria = criteria.and(audMailbxCriteria);
			}
			
			// selectAll replaces the whole response with just the ids and display names of every
			// matching mailbox. Columns, counts and search are dropped.
			if (popupReqParams.has("selectAll") && popupReqParams.getBoolean("selectAll")) {
				DataObject dataObj = getMailbox(orgId, serverId, (int)0, (int)0, criteria);
				JSONArray selectedIDs = new JSONArray();
				JSONArray selectedValues  = new JSONArray();
				Iterator it = dataObj.getRows("Mailbox");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					selectedValues.put(r.get("MAILBOX_DISPLAY_NAME")); selectedIDs.put(r.get("MAILBOX_ID"));
				}
				retVal  = new JSONObject();
				retVal.put("selectedIDs", selectedIDs);
				retVal.put("selectedValues", selectedValues);
				return retVal;
			}
			// totalCount is taken before the name search is applied and count after it, so the
			// client can show both the unfiltered and the filtered sizes.
			int totalCount = getMailboxCount(orgId, serverId, criteria);
			retVal.put("totalCount", totalCount);
			if(searchpatterJsonObject !=null && searchpatterJsonObject.has("MAILBOX_DISPLAY_NAME") && !searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null).equalsIgnoreCase("")){
				criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"),searchpatterJsonObject.optString("MAILBOX_DISPLAY_NAME",null),12,false));
			}
			int count = getMailboxCount(orgId, serverId, criteria);
			retVal.put("count", count);
			// A client-given rangeValue is stored as the RANGE system parameter. Without one, the
			// stored value is read and written back into the request for the query below.
			if(popupReqParams.has("rangeValue") && popupReqParams.get("rangeValue") != null) {
				CommonUtil.updateSymParameter("RANGE", String.valueOf(popupReqParams.get("rangeValue")));
			}else{
				popupReqParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
			}
			// startValue and rangeValue are cast to Integer, so they must arrive as JSON integers.
			DataObject dataObj = getMailbox(orgId, serverId, (Integer)popupReqParams.get("startValue"), (Integer)popupReqParams.get("rangeValue"), criteria);
			JSONArray mailboxList = new JSONArray();
			Iterator it = dataObj.getRows("Mailbox");
			while(it.hasNext()) {
				JSONObject mailboxObject = new JSONObject();
				JSONArray columnValues = new JSONArray();
				JSONObject column = new JSONObject();
				Row r = (Row) it.next();
				column.put("columnId", "mailboxName");
				column.put("columnValue", CommonUtil.htmlEscape((String)r.get("MAILBOX_DISPLAY_NAME")));
				// Names over 33 characters, and emails over 43 below, are flagged as overflowing
				// and given a fixed-width CSS class so the client can truncate them.
				if(r.get("MAILBOX_DISPLAY_NAME") != null && r.get("MAILBOX_DISPLAY_NAME").toString().length() > 33) {
					column.put("OVERFLOW",true); column.put("class","erp-width-200");
				}
				column.put("isData", true);
				columnValues.put(column);
				column = new JSONObject();
				column.put("columnId", "email");
				column.put("columnValue", CommonUtil.htmlEscape((String)r.get("MAILBOX_EMAIL")));
				if(r.get("MAILBOX_EMAIL") != null && r.get("MAILBOX_EMAIL").toString().length() > 43) {
					column.put("OVERFLOW",true); column.put("class","erp-width-250");
				}
				column.put("isData", true);
				columnValues.put(column);
				mailboxObject.put("columnValues", columnValues);
				mailboxObject.put("name", CommonUtil.htmlEscape((String)r.get("MAILBOX_DISPLAY_NAME")));
				mailboxObject.put("Id", r.get("MAILBOX_ID"));
				mailboxList.put(mailboxObject);
			}
			retVal.put("tableData", mailboxList);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return retVal ;
	}
}
