/*
 * Supplies rows for a popup that lists servers into a PopupTableDataModel. fillTableDataModel
 * calls init, builds an optional search criteria and may narrow it by managed status from the
 * request's view id. When a category id is given, it narrows further to an IN list of server ids,
 * chosen from the category's inputs and each server's role and version. getServerCount and
 * getServer take the combined criteria and both add ORG_ID, DELETED false and ADMIN_ENABLED true,
 * so the count matches the paged rows.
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
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ServerDataSource implements FillDataModel {
	
	/**
	 * Replaced by the request's PDM id in init; the other fields stay null until init runs.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;
	/**
	 * Finds the popup data model in two steps: the popup selection for the popup id, then the PDM
	 * for the PDM id. getCriteria depends on the fields set here.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(this.pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		// Runs outside the try block, so lookup failures reach the caller unwrapped.
		init(popupReqParams);
		try{
			Long categoryId = popupReqParams.getCategoryId();
			// The module name gives the view id, and the view id gives both the visible column
			// list and the full column list.
			Long cvId = PopupUtil.getCVId(this.pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
		        for(int k=0;k<totalColumn.size();k++){
		        	HashMap map = (HashMap) totalColumn.get(k);
		        	Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
		        	// A missing or null flag fails unboxing. The exception is caught below and
		        	// rethrown.
		        	if(isUniqueColumn)
		        		popupTableModel.setUniqueColumnMap(map);
		        	Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
					if(isUniqueDisplayColumn)
		        		popupTableModel.setUniqueDisplayColumnMap(map);
		        }
			ArrayList column = popupTableModel.getColumnList();
			Long orgId = popupReqParams.getOrgId();
		    	// Searches only the visible columns just placed on the model.
		    	Criteria criteria = getCriteria(column);
			Long loginId = popupReqParams.getLoginId();
			/**To manipulate management flag based on selected combo*/
			Long licenseFlag = popupReqParams.getmailboxViewid();
			//avoid adding criteria if all servers needs to be displayed
 			if(licenseFlag != null && licenseFlag != 2)
			{
				// View id 1 filters STATUS to Managed. Any other non-null value except 2 filters
				// it to UnManaged; for example, 3 gives UnManaged. A null or 2 adds no status
				// filter.
				String status = "Managed";
				if(licenseFlag == 1) {
					status = "Managed";
				} else {
					status = "UnManaged";
				}
				Criteria crit = new Criteria(Column.getColumn("Servers", "STATUS"), status, Criteria.EQUAL);
				if(criteria != null) criteria = criteria.and(crit);
				else criteria = crit;
			}
 			// Each list collects the servers that fit one kind of category; only one list becomes
 			// the filter.
 			List<Long> casServers = new ArrayList<Long>();
 			List<Long> mailboxServers = new ArrayList<Long>();
 			List<Long> hubServers = new ArrayList<Long>();
 			List<Long> targetServers = new ArrayList<Long>();
 			Long[] longArray = null;
 			Criteria audServerCriteria = null;
 			// A category id of 0 skips server filtering. A null category id fails unboxing, and
 			// the exception is rethrown as RuntimeException.
 			if(categoryId != 0){
				// The candidates are the server ids returned for the category's supported version.
				List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				Long emailQueuecatid = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
				for(Long serverId : serverIds){
					// When the category's inputs include 6, a server is added if it has the CAS
					// role and its version is not 15.0, or it has the Mailbox role and its version
					// is 15.0.
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L) && (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS, ExchangeServerUtil.getServerVersion(serverId)) && !ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0") || (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId)) && ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))){
						casServers.add(serverId);
					}
					// When the inputs include 5, a server is added if it has the Mailbox role,
					// whatever its version.
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L) && ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId))){
						mailboxServers.add(serverId);
					}
					if(categoryId.equals(emailQueuecatid)){
						// Version prefixes 14 and 8 need bit 0x20 or 0x40 set. Prefix 15 needs
						// every bit of 0x36 set (0x02, 0x04, 0x10 and 0x20). So role 55 passes,
						// since 55 & 0x36 is 54, while role 32 fails.
						Integer serverrole = ExchangeServerUtil.getServerRole(serverId);
						String serverVersion = ExchangeServerUtil.getServerVersion(serverId);
						// role bit masks checked per server version
						if((serverVersion.startsWith("14") && ((serverrole & 0x20) == 32 || (serverrole & 0x40) == 64))
								|| (serverVersion.startsWith("15") && (serverrole & 0x36) == 54) || (serverVersion.startsWith("8") && ((serverrole & 0x20) == 32 || (serverrole & 0x40) == 64))){
							hubServers.add(serverId);
						}
					}
					// Every server is added to the default list unless its role is exactly 16385
					// with version 15.0.
					if(ExchangeServerUtil.getServerRole(serverId) == 16385 && ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")){
						continue;
					}
					targetServers.add(serverId);
				}
				// The filter list is chosen in this order: input 6 picks the CAS list, then input
				// 5 picks the mailbox list, then the email queue category picks the hub list, else
				// the default list is used. A server may be in several lists, but only the chosen
				// list is used.
				if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)){
					longArray = new Long[casServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"),casServers.toArray(longArray),Criteria.IN);
				} else if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)){
					longArray = new Long[mailboxServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"),mailboxServers.toArray(longArray),Criteria.IN);
				} else if(categoryId.equals(emailQueuecatid)){
					longArray = new Long[hubServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"),hubServers.toArray(longArray),Criteria.IN);
				} else {
					longArray = new Long[targetServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"),targetServers.toArray(longArray),Criteria.IN);
				}
				// The server filter is ANDed with any search or status criteria, or stands alone
				// if neither was built.
				if(criteria == null){
					criteria = audServerCriteria;
				}else{
					criteria = criteria.and(audServerCriteria);
				}
 			}
			// Count and page share one criteria, and the page starts at the request's starting
			// index and spans its range.
			int count =  getServerCount(orgId, criteria);
		    	DataObject dataObj = getServer(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
		        
		        popupTableModel.setTableDataWithDO(dataObj,"Servers");
		        popupTableModel.setTotalResultCount(count); 
		        popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}catch(Exception e){
			e.printStackTrace();
			// Prints the exception, then rethrows it wrapped so the caller sees the failure.
			throw new RuntimeException(e);
		}
	}
	/* (non-Javadoc)
	 * @see com.calvodex.erp.server.popup.FillDataModel#fillTreeDataModel(com.calvodex.erp.server.popup.PopupReqParams, com.calvodex.erp.server.popup.datamodel.DataModel)
	 */
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
	}
	
	/**
	 * Matches the search text with CONTAINS on each visible column's TABLE_NAME and COLUMN_NAME,
	 * joined with OR. For example, columns Servers.A and Servers.B with text "ex" give A CONTAINS
	 * ex OR B CONTAINS ex. Returns null when SEARCH is not in the PDM menu, when the text is null
	 * or empty, or when there are no columns.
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
	 * Counts Servers rows for the organization that are not deleted and are admin-enabled,
	 * narrowed by the caller's criteria.
	 */
	private int getServerCount(Long organizationId, Criteria c) throws Exception{
		Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, Criteria.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, Criteria.EQUAL));
		crit = crit.and(c);
		int count = CommonUtil.getCount("Servers", crit);
			
		return count;
	}
	
	
	/**
	 * Fetches one page under the same conditions as getServerCount, sorted by SERVER_NAME
	 * ascending. Selects only id, name and canonical name.
	 */
	private DataObject getServer(Long organizationId, int startIndex, int rangeValue, Criteria c) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
		Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, Criteria.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, Criteria.EQUAL));
		crit = crit.and(c);
		sq.addSortColumn(new SortColumn("Servers", "SERVER_NAME",true));
		sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
		sq.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
		sq.addSelectColumn(Column.getColumn("Servers", "CANONICAL_NAME"));
		
		sq.setCriteria(crit);
		// Limits the rows to a window that begins at startIndex and is sized by rangeValue.
		Range range = new Range(startIndex,rangeValue);
		sq.setRange(range);
		DataObject serverObj = CommonUtil.getPersistence().get(sq);
		return serverObj;
	}

	/**
	 * Returns an empty JSONObject with no columns, count or rows.
	 */
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		
		return retVal;
	}
	
}
