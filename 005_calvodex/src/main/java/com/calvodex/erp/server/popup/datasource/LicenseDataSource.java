/*
 * Builds the paged mailbox list shown in a popup selection table, with its column metadata, total
 * count and selection mode. `fillTableDataModel` calls `init` first, which stores the request and
 * its popup data model in fields that `getCriteria` later reads. It then combines search-text and
 * domain or store filters from `getCriteria` with managed-flag and audit-category server filters.
 * The combined criteria go to `getMailboxCount` and `getMailbox`, so the count and the page use
 * one filter. `fillTreeDataModel` does nothing, and `getTableData` returns an empty JSON object.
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
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.PopupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class LicenseDataSource implements FillDataModel
{

	/**
	 * Per-request state written by `init`; the default id of 1 is replaced on every `init` call,
	 * and the other two fields stay null until then.
	 */
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		// Resolves the popup by its id, then the data model within it by `pdmId`; `getCriteria`
		// depends on this having run, since it reads `pdmObject` and `popupReqParams`.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId()).getPDM(pdmId);
	}

	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
	{
		PopupTableDataModel popupTableModel=(PopupTableDataModel)iDataModel;
		// Must come before anything that reads the fields, including `getCriteria` below.
		init(popupReqParams);

		try
		{
			Long categoryId=popupReqParams.getCategoryId();
			// The view id derived from the module name drives all three column lists: visible,
			// total and search columns.
			Long cvId=PopupUtil.getCVId(pdmObject.getModuleName());
			popupTableModel.setColumnList(PopupUtil.getViewColumnList(cvId));
			ArrayList totalColumn=PopupUtil.getTotalColumnList(cvId);

			// Each column map flagged as the unique value or the unique display column is handed
			// to the table model.
			for(int k=0; k < totalColumn.size(); k++)
			{
				HashMap map=(HashMap)totalColumn.get(k);
				Boolean isUniqueColumn=(Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
					popupTableModel.setUniqueColumnMap(map);

				Boolean isUniqueDisplayColumn=(Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
					popupTableModel.setUniqueDisplayColumnMap(map);
			}

			// Retrieve Search Column List
			ArrayList column=PopupUtil.getSearchColumnList(cvId);

			// Args for Mailbox List
			popupReqParams.getDomainName();
			Long orgId = popupReqParams.getOrgId();
			Long serverId = popupReqParams.getServerId();
			// Null when there is neither search text nor a filter, which is why each later filter
			// checks for null before ANDing.
			Criteria criteria = getCriteria(column);
			popupReqParams.getLoginId();
			Long mailboxViewId = popupReqParams.getmailboxViewid();
			// A view id of 2 shows all mailboxes; otherwise filter on the managed flag
			if(mailboxViewId != null && mailboxViewId.longValue() != 2) {
				// For example, view id 0 filters `MANAGED = false`, 1 filters `MANAGED = true`,
				// and 2 or null adds no filter at all.
				Boolean bool = mailboxViewId.longValue() == 0 ? false : true;
				Criteria crit = new Criteria(Column.getColumn("Mailbox","MANAGED"), bool, QueryConstants.EQUAL);
				if(criteria != null) {
					criteria = criteria.and(crit);
				} else {
					criteria = crit;
				}
			}

			// Get Servers for the selected Audit category
			if(categoryId.longValue()!=0L)
			{
				List<Long> serverIds=OrgSettingsUtil.getServerIds(AuditCategoryHandler.getInstance().getSupportedVerison(categoryId));
				// The array is sized to the list, so `toArray` fills it and returns a `Long[]` for
				// the IN criterion.
				Long[] longArray = new Long[serverIds.size()];
				Criteria audMailbxCriteria=new Criteria(Column.getColumn("Mailbox","SERVER_ID"),serverIds.toArray(longArray),QueryConstants.IN);
				if(criteria==null)
					criteria=audMailbxCriteria;
				else
					criteria=criteria.and(audMailbxCriteria);
			}

			// Gets the Total Count of Mailbox
			int count = getMailboxCount(orgId, serverId, criteria);

			// Get the Mailbox list
			DataObject dataObj = getMailbox(orgId, serverId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			popupTableModel.setTableDataWithDO(dataObj, "Mailbox");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel)
	{

	}

	/**
	 * Search text is ORed across every search column, and the filter criteria are then ANDed onto
	 * it. Search applies only when the popup menu offers SEARCH and the text is non-empty.
	 */
	protected Criteria getCriteria(ArrayList column)
	{
		Criteria crit=null;
		try
		{
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria=null;
				String searchText = popupReqParams.getSearchTxt();
				if(searchText!=null && !searchText.equals(""))
				{
					// Escaped before it is used as a CONTAINS value in each column criterion.
					searchText=CommonUtil.escapeMickeyCriteriaString(searchText);

					for(int index=0; index < column.size(); index++)
					{
						HashMap mapDetails=(HashMap)column.get(index);
						if(columnSearchCriteria==null)
							columnSearchCriteria= new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false);
						else
							columnSearchCriteria=columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")),searchText,QueryConstants.CONTAINS,false));
					}
					// `crit` is still null at this point, so the search criteria simply become the
					// result.
					if(crit==null)
						crit=columnSearchCriteria;
					else
						crit=crit.and(columnSearchCriteria);
				}
			}

			// Filters Criteria
			JSONObject filtersList = popupReqParams.getFiltersList();
			// Filters are keyed JSON entries; the filter type decides whether the keys are domain
			// and OU identifiers or store ids.
			if(filtersList.length() != 0) {
				Criteria filterCrit = null, crite = null;
				if(popupReqParams.getFilterType().equalsIgnoreCase("DomainBased")) {
					String dn = "";

					for (Iterator it = filtersList.keys(); it.hasNext();) {
						String key = (String)it.next();
						// The key "All" carries a domain name in its value, which becomes the
						// domain DN; any other key is an OU GUID resolved to its DN.
						if( key.equalsIgnoreCase("All") ) {
							dn = DomainUtil.getDomainDN((String)filtersList.get(key));
						} else {
							dn = OUUtil.getOUDNFromGUID(key);
						}
						// With child inheritance, the static `getCriteria` matches only mailboxes
						// directly under the DN; otherwise MAILBOX_DN is compared with operator
						// 11.
						if(popupReqParams.getInheritChild())
							crite = getCriteria(popupReqParams.getServerId() , dn );
						else
							crite = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), dn, 11);
						// Each OU or domain filter widens the result, so they are ORed together.
						if(filterCrit == null)
							filterCrit = crite;
						else
							filterCrit = filterCrit.or(crite);
					}
					// Whatever the DN filters are, results are also restricted to the domain id of
					// the request's domain name.
					if(filterCrit == null)
						filterCrit = new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), DomainUtil.getDomainId(popupReqParams.getDomainName()), QueryConstants.EQUAL);
					else
						filterCrit = filterCrit.and(new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), DomainUtil.getDomainId(popupReqParams.getDomainName()), QueryConstants.EQUAL));
				}
				else if(popupReqParams.getFilterType().equalsIgnoreCase("StoreBased")) {
					// Only the keys are used, as private store ids in one IN criterion; the values
					// are ignored.
					String[] storeId = new String[filtersList.length()];
					int i = 0;
					for (Iterator it = filtersList.keys(); it.hasNext();)
					{
						storeId[i++] = (String)it.next();
					}
					filterCrit = new Criteria(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"), storeId, QueryConstants.IN);
				}

				if(crit == null)
					crit = filterCrit;
				else
					crit = crit.and(filterCrit);
			}
		}
		catch(Exception e)
		{
			// On an exception no partial criteria are returned; the failure is passed on to
			// the caller.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return crit;
	}

	/**
	 * Uses the same base conditions as `getMailbox` (organization, optional server, not deleted)
	 * plus the caller's criteria, so the two agree on which rows exist.
	 */
	public static int getMailboxCount(Long organizationId, Long serverId, Criteria c) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationId, QueryConstants.EQUAL);
		if(serverId!=null)
			crit = crit.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
		crit = crit.and(c);
		return (CommonUtil.getCount("Mailbox", crit));
	}

	/**
	 * Returns one page starting at `startIndex` and holding up to `rangeValue` rows. Rows are
	 * sorted ascending by display name and carry only id, display name and canonical name.
	 */
	public static DataObject getMailbox(Long organizationId, Long serverId, int startIndex, int rangeValue, Criteria c) throws Exception
	{
		SelectQuery sq=new SelectQueryImpl(Table.getTable("Mailbox"));
		Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationId, QueryConstants.EQUAL);
		if(serverId!=null)
			crit = crit.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
		crit = crit.and(c);
		sq.addSortColumn(new SortColumn("Mailbox","MAILBOX_DISPLAY_NAME",true));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "CANONICAL_NAME"));
		sq.setCriteria(crit);

		Range range = new Range(startIndex, rangeValue);
		sq.setRange(range);
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);
		return mailboxObj;
	}

	/**
	 * Loads every non-deleted mailbox on the server and builds an OR of exact DN matches for those
	 * whose DN is `CN=<display name>,` followed directly by the given DN.
	 */
	public static Criteria getCriteria(Long serverID, String dn) throws Exception {
		SelectQuery sq=new SelectQueryImpl(Table.getTable("Mailbox"));
		Criteria crit = new Criteria(Column.getColumn("Mailbox","SERVER_ID"), serverID, QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), 0, QueryConstants.EQUAL));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DISPLAY_NAME"));
		sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_DN"));
		sq.setCriteria(crit);
		DataObject mailboxObj = CommonUtil.getPersistence().get(sq);

		Criteria filterCrit = null;
		String compareDn = "";
		// Keep only mailboxes that sit directly under the given DN
		for(Iterator itr = mailboxObj.getRows("Mailbox"); itr.hasNext(); ) {
			Row r =  (Row)(itr).next();
			// For example, display name "Room1" and dn "OU=Sales,DC=x" give
			// "CN=Room1,OU=Sales,DC=x"; a mailbox in a nested OU has a longer DN and fails the
			// case-insensitive comparison.
			compareDn = "CN="+r.get("MAILBOX_DISPLAY_NAME")+","+dn;
			if(compareDn.equalsIgnoreCase((String)r.get("MAILBOX_DN"))) {
				Criteria crite = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), compareDn, QueryConstants.EQUAL);
				if(filterCrit == null)
					filterCrit = crite;
				else
					filterCrit = filterCrit.or(crite);
			}
		}
		// When nothing matched, the result is an equality on the last DN built rather than null,
		// so callers can always combine it with OR.
		if(filterCrit == null)
			filterCrit  = new Criteria(Column.getColumn("Mailbox", "MAILBOX_DN"), compareDn, QueryConstants.EQUAL);
		return filterCrit;
	}

	/**
	 * Returns a new, empty JSONObject regardless of the argument.
	 */
	public JSONObject getTableData(JSONObject popupReqParams){
		ResourceBundleMgr.getInstance().getBundle();
		JSONObject retVal = new JSONObject();
		return retVal;
	}

}
