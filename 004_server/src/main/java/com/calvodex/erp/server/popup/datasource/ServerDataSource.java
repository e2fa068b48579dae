/*
 * Supplies a server-picker popup with rows from the Servers table for one organization, leaving
 * out deleted rows and keeping only admin-enabled ones, sorted by server name. There are two entry
 * points. fillTableDataModel fills a PopupTableDataModel from PopupReqParams; it first calls init
 * to load the popup definition into the fields that getCriteria reads. getTableData works from a
 * JSON request, returns a JSON result and never touches those fields. Both can narrow the set to
 * servers that suit an audit category by testing each server's role and version, then add a text
 * search and a status or name filter before they count and fetch one page.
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
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.popup.FillDataModel;
import com.calvodex.erp.server.popup.PopupDataModel;
import com.calvodex.erp.server.popup.PopupReqParams;
import com.calvodex.erp.server.popup.PopupSelectionConstants;
import com.calvodex.erp.server.popup.PopupSingleton;
import com.calvodex.erp.server.popup.datamodel.DataModel;
import com.calvodex.erp.server.popup.datamodel.PopupTableDataModel;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields hold per-request state set by init, so an instance reflects only its most recent
 * fillTableDataModel call.
 */
public class ServerDataSource implements FillDataModel {

    /**
     * The default of 1 is replaced by init with the request's PDM id.
     */
    protected Long pdmId = 1L;
    /**
     * The popup definition is looked up in PopupSingleton by popup id and then by PDM id; it
     * supplies the module name, the menu items and the single-or-multiple flag used below.
     */
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;

    /**
     * Must run before getCriteria, which reads both pdmObject and popupReqParams.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
    }

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        // The cast requires a PopupTableDataModel; any other DataModel throws ClassCastException
        // before init runs and outside the try block.
        PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
        init(popupReqParams);
        try {
            Long categoryId = popupReqParams.getCategoryId();
            // The view id comes from the popup definition's module name, so init must already have
            // run.
            Long cvId = PopupUtil.getCVId(pdmObject.getModuleName());
            popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
            ArrayList totalColumn = PopupUtil.getTotalColumnList(cvId);
            HashMap map = null;
            // Scans the full list from getTotalColumnList, not only the view columns set above, to
            // find the unique value column and the unique display column.
            for (int k = 0; k < totalColumn.size(); k++) {
                map = (HashMap) totalColumn.get(k);
                // Both flags are unboxed, so a column map without either key throws and the catch
                // below passes the failure on.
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
            // Starts from the search criteria, which is null when no search applies.
            Criteria criteria = getCriteria(column);
            popupReqParams.getLoginId();
            Long licenseFlag = popupReqParams.getmailboxViewid();
            // mailboxViewid picks a status filter: null or 2 adds none, 1 keeps Managed servers,
            // and any other value, for example 0 or 3, keeps UnManaged servers.
            if(licenseFlag != null && licenseFlag !=2) {
            	String status = (licenseFlag ==1) ? "Managed": "UnManaged" ;
            	Criteria crit = new Criteria(Column.getColumn("Servers", "STATUS"), status, QueryConstants.EQUAL);
            	if(criteria != null) {
        		criteria =criteria.and(crit);
        	} else {
        		criteria = crit;
        	}
            }
            List<Long> casServers = new ArrayList<Long>();
    		List<Long> mailboxServers = new ArrayList<Long>();
    		List<Long> hubServers = new ArrayList<Long>();
    		List<Long> targetServers = new ArrayList<Long>();
    		Long[] longArray = null;
    		Criteria audServerCriteria = null;
            // A category id of 0 means no category, so no server-id restriction is added.
            if (!categoryId.equals(0L)) {
				// The candidates are the servers OrgSettingsUtil returns for the category's
				// supported version. Each one is sorted into up to four lists, and a server can
				// land in several of them.
				List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				Long emailQueuecatid = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
				for (Long serverId : serverIds) {
					// Because && binds tighter than ||, a server qualifies when the category's
					// input list holds 6 and either it has the CAS role with a version other than
					// 15.0, or it has the Mailbox role with version 15.0 (compared ignoring case).
					// A Mailbox server on 15.0 is added; a CAS-only server on 15.0 is not.
					if ( AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L) && 
							(ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS, ExchangeServerUtil.getServerVersion(serverId),null)  && (!(ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))
									|| (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId),null) && ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))) {
						casServers.add(serverId);		
					}
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L) &&ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId),null)){
						mailboxServers.add(serverId);
					}
					// For the email queue health category, versions starting with 14 or 8 need bit
					// 32 or bit 64 in the role. Versions starting with 15 need every bit of mask
					// 0x36, which is 54. Role 54 on 15.1 passes; role 32 on 15.1 fails because
					// 32&54 is 32.
					if (categoryId.equals(emailQueuecatid)){
						Integer serverrole = ExchangeServerUtil.getServerRole(serverId);
						String ServerVersion = ExchangeServerUtil.getServerVersion(serverId);
						if ( (ServerVersion.startsWith("14") && (((serverrole&32) == 32) || ((serverrole&64) == 64)))
								||  (ServerVersion.startsWith("15") && ((serverrole&0x36) == 54))
								|| (ServerVersion.startsWith("8") && (((serverrole&32) == 32) || ((serverrole&64) == 64)))){
							hubServers.add(serverId);	
						}
					}
					// Every server goes to targetServers except one whose role is exactly 16385
					// with version 15.0.
					if(! (ExchangeServerUtil.getServerRole(serverId)==16385 && ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0"))){
						targetServers.add(serverId);
					}
				}
				// Only one list becomes the IN filter, chosen in this order: input 6, then input
				// 5, then the email queue category, then the fallback list. A category whose
				// inputs hold both 6 and 5 therefore uses the CAS list.
				if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)){
					longArray = new Long[casServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), casServers.toArray(longArray),QueryConstants.IN);
				} else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)){
					longArray = new Long[mailboxServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), mailboxServers.toArray(longArray),QueryConstants.IN);
				}else if (categoryId.equals(emailQueuecatid)) {
					longArray = new Long[hubServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), hubServers.toArray(longArray),QueryConstants.IN);
				} else {
					longArray = new Long[targetServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), targetServers.toArray(longArray),QueryConstants.IN);
				}
				// The server-id filter is ANDed onto any search and status criteria built earlier.
				if(criteria == null){
					criteria = audServerCriteria;
				}else{
					criteria = criteria.and(audServerCriteria);
				}
            }
            // The count and the page use the same criteria, so the total result count matches the
            // rows being paged through.
            int count = this.getServerCount(orgId, criteria);
            DataObject dataObj = this.getServer(orgId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
            popupTableModel.setTableDataWithDO(dataObj, "Servers");
            popupTableModel.setTotalResultCount(count);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
    }

    /**
     * Builds an OR of CONTAINS matches of the search text over each given column; for example,
     * text "ex" on columns A and B gives A contains ex OR B contains ex. Returns null when the
     * popup has no SEARCH menu item, when the text is null or empty, when the column list is
     * empty, or when building fails, since errors are printed and swallowed.
     */
    protected Criteria getCriteria(ArrayList column) {
        HashMap mapDetails = null;
        Criteria crit = null;
        try {
            if (pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH)) {
                Criteria columnSearchCriteria = null;
                String searchText = popupReqParams.getSearchTxt();
                if(searchText != null && !(searchText.equals("")))
                {
                    for (int index = 0; index < column.size(); index++) {
                        mapDetails = (HashMap)column.get(index);
                        if(columnSearchCriteria == null) {
                            columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false);
                        }else {
                            columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")), searchText, QueryConstants.CONTAINS, false));
                        }
                    }
                    if(crit == null)
                    {
                        crit = columnSearchCriteria;
                    }else
                    {
                        crit = crit.and(columnSearchCriteria);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    /**
     * Counts rows under the same base filter as getServer (org id, DELETED false, ADMIN_ENABLED
     * true) plus c. The two base filters must stay identical or counts and pages will disagree.
     */
    private int getServerCount(Long organizationId, Criteria c) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
        crit = crit.and(c);
        return CommonUtil.getCount("Servers", crit);
    }

    /**
     * Fetches only SERVER_ID, SERVER_NAME and CANONICAL_NAME, sorted ascending by server name.
     */
    private DataObject getServer(Long organizationId, int startIndex, int rangeValue, Criteria c) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
        Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), organizationId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
        crit = crit.and(c);
        sq.addSortColumn(new SortColumn("Servers", "SERVER_NAME", true));
        sq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
        sq.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
        sq.addSelectColumn(Column.getColumn("Servers", "CANONICAL_NAME"));
        sq.setCriteria(crit);
        Range range = null;
        // A negative rangeValue sets no Range, so every matching row comes back; zero or more
        // passes startIndex and rangeValue to Range.
        if (rangeValue >= 0) {
            range = new Range(startIndex, rangeValue);
            sq.setRange(range);
        }
        DataObject serverObj = CommonUtil.getPersistence().get(sq);
        return serverObj;
    }


	/**
	 * Unlike fillTableDataModel, this never calls init or getCriteria. It reads the module name,
	 * org id, category and paging values from the JSON keys moduleName, orgId, catId, startValue
	 * and rangeValue. Any exception is printed and the partly filled result is returned, so a
	 * caller can receive totalCount without columns or tableData.
	 */
	@Override
	public JSONObject getTableData(JSONObject popupReqParams) {
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		PopupTableDataModel popupTableModel = new PopupTableDataModel();
		try {
			// A missing catId is treated as 0, meaning no category.
			Long categoryId = popupReqParams.has("catId")?popupReqParams.getLong("catId"):0l;
			Long cvId = PopupUtil.getCVId((String)popupReqParams.get("moduleName"));
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			PopupUtil.getTotalColumnList(cvId);
			ArrayList column = popupTableModel.getColumnList();
			Long orgId = popupReqParams.getLong("orgId");
			// No search or status criteria are built here; criteria stays null unless a category
			// applies.
			Criteria criteria = null;
			List<Long> casServers = new ArrayList<Long>();
			List<Long> mailboxServers = new ArrayList<Long>();
			List<Long> hubServers = new ArrayList<Long>();
			List<Long> targetServers = new ArrayList<Long>();
			Long[] longArray = null;

			Criteria audServerCriteria = null;
			// These category rules are exactly the same as in fillTableDataModel; keep both copies
			// in step when changing either one.
			if (!categoryId.equals(0l)) {
				List<Long> serverIds = OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				Long emailQueuecatid = AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.email_queue_health");
				for (Long serverId : serverIds) {
					if ( AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L) && 
							(ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.CAS, ExchangeServerUtil.getServerVersion(serverId),null)  && (!(ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))
									|| (ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId),null) && ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0")))) {
						casServers.add(serverId);		
					}
					if(AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L) &&ExchangeServerUtil.isServerRoleInstalled(ExchangeServerUtil.getServerRole(serverId), ExchangeServerUtil.ServerRoles.Mailbox, ExchangeServerUtil.getServerVersion(serverId),null)){
						mailboxServers.add(serverId);
					}
					if (categoryId.equals(emailQueuecatid)){
						Integer serverrole = ExchangeServerUtil.getServerRole(serverId);
						String ServerVersion = ExchangeServerUtil.getServerVersion(serverId);
						if ( (ServerVersion.startsWith("14") && (((serverrole&32) == 32) || ((serverrole&64) == 64)))
								||  (ServerVersion.startsWith("15") && ((serverrole&0x36) == 54))
								|| (ServerVersion.startsWith("8") && (((serverrole&32) == 32) || ((serverrole&64) == 64)))){
							hubServers.add(serverId);	
						}
					}
					if(! (ExchangeServerUtil.getServerRole(serverId)==16385 && ExchangeServerUtil.getServerVersion(serverId).equalsIgnoreCase("15.0"))){
						targetServers.add(serverId);
					}
				}
				if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(6L)){
					longArray = new Long[casServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), casServers.toArray(longArray),QueryConstants.IN);
				} else if (AuditCategoryHandler.getInstance().getInputList(categoryId).contains(5L)){
					longArray = new Long[mailboxServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), mailboxServers.toArray(longArray),QueryConstants.IN);
				}else if (categoryId.equals(emailQueuecatid)) {
					longArray = new Long[hubServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), hubServers.toArray(longArray),QueryConstants.IN);
				} else {
					longArray = new Long[targetServers.size()];
					audServerCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), targetServers.toArray(longArray),QueryConstants.IN);
				}
				if(criteria == null){
					criteria = audServerCriteria;
				}else{
					criteria = criteria.and(audServerCriteria);
				}
			}
			// totalCount is taken before the name filter, so it counts every server the category
			// allows.
			int totalCount = this.getServerCount(orgId,criteria);
			retVal.put("totalCount",totalCount);
			
			// searchPattern is a JSON string. Text that cannot be parsed leaves the empty object,
			// so no name filter applies.
			String searchPattern = popupReqParams.optString("searchPattern",null);
			JSONObject searchpatterJsonObject = new JSONObject();
			if(searchPattern!=null && !searchPattern.equalsIgnoreCase("")) {
			try {
				searchpatterJsonObject = new JSONObject(searchPattern);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			// A non-empty SERVER_NAME adds a CONTAINS match on the server name; for example,
			// {"SERVER_NAME":"ex"} keeps servers whose name contains ex.
			if(searchpatterJsonObject != null && searchpatterJsonObject.has("SERVER_NAME") && !searchpatterJsonObject.optString("SERVER_NAME",null).equalsIgnoreCase("")) {
				if(criteria!=null) {
					criteria = criteria.and(new Criteria(Column.getColumn("Servers","SERVER_NAME"), searchpatterJsonObject.optString("SERVER_NAME",null), QueryConstants.CONTAINS, false));
				}
				else {
					criteria =  new Criteria(Column.getColumn("Servers","SERVER_NAME"), searchpatterJsonObject.optString("SERVER_NAME",null), QueryConstants.CONTAINS, false);
				}
			}
			
            // count includes the name filter, so when a pattern is given it can be lower than
            // totalCount.
            int count = this.getServerCount(orgId, criteria);
            retVal.put("count",count);
			JSONArray columnArray = new JSONArray();
            for (int i = 0; i < column.size(); i++) {
            	JSONObject columnJsonObject = APIUtil.getInstance().mapToJSONObject((HashMap)column.get(i));
            	JSONObject colJsonObject = new JSONObject();
            	// Labels are resource bundle lookups keyed by DISPLAY_NAME and COLUMN_ID. A key
            	// missing from the bundle, or a null key, throws and ends the method through the
            	// outer catch.
            	colJsonObject.put("COLUMNNAME",rb.getString(columnJsonObject.optString("DISPLAY_NAME",null)) );
            	colJsonObject.put("ID",rb.getString(columnJsonObject.optString("COLUMN_ID",null)));
            	// Only the first column is 40% wide and searchable. It is wired to SERVER_NAME and
            	// echoes the current search value, empty when there is none.
            	colJsonObject.put("width", (i<=0) ? "40%" : "55%");
            	if (i<=0) {
            		colJsonObject.put("SEARCH_ENABLED", true);
            		colJsonObject.put("SEARCH_COLUMN", "SERVER_NAME");
            		colJsonObject.put("SEARCH_VALUE", searchpatterJsonObject.optString("SERVER_NAME",""));
            	}
            	columnArray.put(colJsonObject);
            }
            retVal.put("columns", columnArray);
            
            // startValue and rangeValue must be stored as Integer in the request; any other type
            // throws ClassCastException, which the outer catch handles.
            DataObject dataObj = this.getServer(orgId, (Integer)popupReqParams.get("startValue"), (Integer)popupReqParams.get("rangeValue"), criteria);
            JSONArray serverList = new JSONArray() ;
            Iterator it =  dataObj.getRows("Servers");
            while(it.hasNext()) {
            	JSONObject serverObject = new JSONObject();
            	JSONArray columnValues = new JSONArray();
            	JSONObject column1 = new JSONObject();
            	Row r = (Row) it.next();
            	// Each row gets one entry per view column, read from the row by that column's
            	// COLUMN_NAME.
            	for (int i = 0; i < column.size(); i++) {
            		JSONObject columnJsonObject1 = APIUtil.getInstance().mapToJSONObject((HashMap)column.get(i));
            		column1= new JSONObject();
            		column1.put("columnId",  columnJsonObject1.get("COLUMN_ID"));
            		column1.put("columnValue",  r.get(columnJsonObject1.optString("COLUMN_NAME",null)));
            		column1.put("isData",  true);
            		// Values longer than 43 characters, such as a 50-character canonical name, are
            		// flagged OVERFLOW and given the erp-width-250 class.
            		if (column1.opt("columnValue") != null && column1.optString("columnValue",null).length() >43) {
            				column1.put("OVERFLOW", true);
            				column1.put("class","erp-width-250");
            			
            		}
            		columnValues.put(column1);
            	}
            	serverObject.put("columnValues", columnValues);
            	// name and Id always come from SERVER_NAME and SERVER_ID, whatever the view
            	// columns are.
            	serverObject.put("name", r.get("SERVER_NAME"));
            	serverObject.put("Id", r.get("SERVER_ID"));
            	serverList.put(serverObject);
            }
            retVal.put("tableData", serverList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
