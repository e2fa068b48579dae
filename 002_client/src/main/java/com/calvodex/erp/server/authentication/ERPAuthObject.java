/*
 * Fills per-session delegation lists from persistence, and the getters return them as stored.
 * Role-based lists come from getRoleValues, which reads one mapping table joined to
 * ADSRoleVsActions on ACTION_ID and filtered by the ADS role. Organization, forest and tenant
 * lists come from readValues, which reads the stored delegation values for one login or user;
 * sortedQuery then resolves those values to rows of the target table, giving ids and detail maps.
 * A stored "all" marker drops the filter, so every row of the target table is taken. Each set*
 * call replaces its own lists and needs no other setter first, so any of them may be called again
 * to refresh one kind.
 */
package com.calvodex.erp.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * What a logged-in technician may see, kept in the session as ERP_AUTH_OBJ. Built at login: the
 * AAA role id is given to the constructor, and each set* call loads one kind of delegation from the
 * database.
 * <ul>
 * <li>by ADS role (ADSRoleVsActions): the actions themselves, and the reports, categories, menus,
 * dashboards, home dashboard containers and Skype reports mapped to those actions
 * (ERPActionVsReports, ERPActionVsCategory, ERPActionVsMenu, ERPActionVsDashboard,
 * ERPActionVsHomeDashboard, SkypeActionVsReports);</li>
 * <li>by login id: organizations (ERPDelegatedVsOrganizations, by ORG_GUID or "All Organizations")
 * and forests (ERPDelegatedVsForests, by FOREST_NAME or "All Forests");</li>
 * <li>by user id: Office 365 tenants (O365DelegatedVTenants, by O365_ACCOUNT or the all-accounts
 * key).</li>
 * </ul>
 * A failed lookup is logged and leaves that list empty.
 */
public class ERPAuthObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These markers are compared ignoring case, and readValues substitutes them for a stored null
	 * value, so an empty delegation column means everything of that kind.
	 */
	public static final String ALL_ORGANIZATIONS = "All Organizations";
	public static final String ALL_FORESTS = "All Forests";
	public static final String ALL_TENANTS = "o365.admin.technicians.delegated_object.all_accounts";

	/**
	 * roleId is only stored and returned here; the role-based lists are loaded from the ADS role
	 * id, not from this one.
	 */
	private Long roleId;
	private Long adsRoleId;

	/**
	 * Every list starts empty, so a getter called before its setter returns an empty list rather
	 * than null.
	 */
	private ArrayList<Long> userActions = new ArrayList<Long>();
	private ArrayList<Long> delegatedReports = new ArrayList<Long>();
	private ArrayList<Long> delegatedCategories = new ArrayList<Long>();
	private ArrayList<Long> delegatedMenus = new ArrayList<Long>();
	private ArrayList<Long> delegatedDashboards = new ArrayList<Long>();
	private ArrayList<Long> delegatedHomeDashboards = new ArrayList<Long>();
	private ArrayList<Long> delegatedSkypeReports = new ArrayList<Long>();

	private ArrayList<Long> delegatedOrganizations = new ArrayList<Long>();
	/**
	 * Raw stored values, which may hold the "all" marker, while delegatedOrganizations holds the
	 * ORG_IDs they resolved to.
	 */
	private ArrayList<String> delegatedOrganizationGuids = new ArrayList<String>();
	private ArrayList<HashMap<String, Object>> delegatedOrganizationsDetails = new ArrayList<HashMap<String, Object>>();

	private ArrayList<Long> delegatedForests = new ArrayList<Long>();
	private ArrayList<HashMap<String, Object>> delegatedForestsDetails = new ArrayList<HashMap<String, Object>>();

	private ArrayList<Long> delegatedTenants = new ArrayList<Long>();
	/**
	 * Raw stored values, kept like the organization GUIDs; forest names are not kept.
	 */
	private ArrayList<String> delegatedTenantNames = new ArrayList<String>();
	private ArrayList<HashMap<String, Object>> delegatedTenantsDetails = new ArrayList<HashMap<String, Object>>();

	/**
	 * Loads nothing; the caller must run the set* methods to fill the lists.
	 */
	public ERPAuthObject(Long roleId) {
		this.roleId = roleId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public Long getADSRoleId() {
		return adsRoleId;
	}

	/**
	 * Also loads the ids of the role's actions (getUserActions).
	 */
	public void setADSRoleId(Long adsRoleId) {
		this.adsRoleId = adsRoleId;
		// Only the action ids are loaded here; the other role lists need their own setters, each
		// given the role id again.
		this.userActions = getRoleValues("ADSRoleVsActions", "ACTION_ID", adsRoleId);
	}

	public ArrayList<Long> getUserActions() {
		return userActions;
	}

	public ArrayList<Long> getDelgatedReports() {
		return delegatedReports;
	}

	public void setDelgatedReports(Long adsRoleId) {
		// The role id is a parameter, not the adsRoleId field, so these lists can be loaded for
		// any role; a null id gives an empty list without a query.
		delegatedReports = getRoleValues("ERPActionVsReports", "REPORT_ID", adsRoleId);
	}

	public ArrayList<Long> getDelgatedCategories() {
		return delegatedCategories;
	}

	public void setDelgatedCategories(Long adsRoleId) {
		delegatedCategories = getRoleValues("ERPActionVsCategory", "CATEGORY_ID", adsRoleId);
	}

	/**
	 * MENU_IDs of ERPLHSPanelMenu.
	 */
	public ArrayList<Long> getDelgatedMenus() {
		return delegatedMenus;
	}

	public void setDelgatedMenus(Long adsRoleId) {
		delegatedMenus = getRoleValues("ERPActionVsMenu", "MENU_ID", adsRoleId);
	}

	/**
	 * REPORT_IDs of the monitoring dashboards.
	 */
	public ArrayList<Long> getDelgatedDashboards() {
		return delegatedDashboards;
	}

	public void setDelgatedDashboards(Long adsRoleId) {
		delegatedDashboards = getRoleValues("ERPActionVsDashboard", "REPORT_ID", adsRoleId);
	}

	/**
	 * CONTAINER_IDs of the home page.
	 */
	public ArrayList<Long> getDelgatedHomeDashboards() {
		return delegatedHomeDashboards;
	}

	public void setDelgatedHomeDashboards(Long adsRoleId) {
		delegatedHomeDashboards = getRoleValues("ERPActionVsHomeDashboard", "CONTAINER_ID", adsRoleId);
	}

	public ArrayList<Long> getDelgatedSkypeReports() {
		return delegatedSkypeReports;
	}

	public void setDelgatedSkypeReports(Long adsRoleId) {
		delegatedSkypeReports = getRoleValues("SkypeActionVsReports", "REPORT_ID", adsRoleId);
	}

	/**
	 * ORG_IDs.
	 */
	public ArrayList<Long> getDelgatedOrganizations() {
		return delegatedOrganizations;
	}

	/**
	 * The stored delegation values: organization GUIDs, or "All Organizations".
	 */
	public ArrayList<String> getDelegatedOrganizationGuid() {
		return delegatedOrganizationGuids;
	}

	/**
	 * One object per organization: ORG_ID, ORG_NAME, ORG_GUID, SERVER_VALUE (ORG_ID), CLIENT_VALUE
	 * (DISPLAY_NAME).
	 */
	public JSONArray getDelegatedOrganizationsDetails() {
		return new JSONArray(delegatedOrganizationsDetails);
	}

	public void setDelgatedOrganizations(Long loginId) {
		// All three lists are reset before the lookup, so a failure partway through leaves only
		// the rows added so far.
		delegatedOrganizations = new ArrayList<Long>();
		delegatedOrganizationGuids = readValues("ERPDelegatedVsOrganizations", "LOGIN_ID", loginId, "DELEGATED_ORGANIZATION");
		delegatedOrganizationsDetails = new ArrayList<HashMap<String, Object>>();
		try {
			Criteria criteria = null;
			// For example, stored values ["g1", "g2"] give ORG_GUID IN (g1, g2), while a stored
			// "all organizations" in any case leaves the criteria null and selects every
			// organization.
			if (!containsIgnoreCase(delegatedOrganizationGuids, ALL_ORGANIZATIONS)) {
				criteria = new Criteria(Column.getColumn("Organizations", "ORG_GUID"), delegatedOrganizationGuids.toArray(), QueryConstants.IN);
			}
			// An empty stored list builds a criteria with no values, and this test skips the query
			// so nothing is delegated; with the marker the criteria is null and the query always
			// runs.
			if (criteria == null || !delegatedOrganizationGuids.isEmpty()) {
				DataObject dObj = CommonUtil.getPersistence().get(sortedQuery("Organizations", "ORG_NAME", criteria));
				Iterator itr = dObj.getRows("Organizations");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					HashMap<String, Object> org = new HashMap<String, Object>();
					org.put("ORG_ID", row.get("ORG_ID"));
					org.put("ORG_NAME", row.get("ORG_NAME"));
					org.put("ORG_GUID", row.get("ORG_GUID"));
					org.put("SERVER_VALUE", row.get("ORG_ID"));
					// Falls back to ORG_NAME so CLIENT_VALUE has a label when no display name is
					// set.
					org.put("CLIENT_VALUE", row.get("DISPLAY_NAME") != null ? row.get("DISPLAY_NAME") : row.get("ORG_NAME"));
					// The id list and the detail list grow together in ORG_NAME ascending order,
					// so index i refers to the same organization in both.
					delegatedOrganizations.add((Long) row.get("ORG_ID"));
					delegatedOrganizationsDetails.add(org);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * FOREST_IDs.
	 */
	public ArrayList<Long> getDelgatedForests() {
		return delegatedForests;
	}

	/**
	 * One object per forest: FOREST_ID, FOREST_NAME, SERVER_VALUE, CLIENT_VALUE.
	 */
	public JSONArray getDelegatedForestsDetails() {
		return new JSONArray(delegatedForestsDetails);
	}

	public void setDelgatedForests(Long loginId) {
		delegatedForests = new ArrayList<Long>();
		delegatedForestsDetails = new ArrayList<HashMap<String, Object>>();
		// The names stay local, so the forest "all" marker is only used to drop the filter here
		// and is not available afterwards.
		ArrayList<String> names = readValues("ERPDelegatedVsForests", "LOGIN_ID", loginId, "DELEGATED_FORESTS");
		try {
			Criteria criteria = null;
			if (!containsIgnoreCase(names, ALL_FORESTS)) {
				criteria = new Criteria(Column.getColumn("SkypeForest", "FOREST_NAME"), names.toArray(), QueryConstants.IN);
			}
			if (criteria == null || !names.isEmpty()) {
				// Rows come back sorted by FOREST_NAME ascending, and both forest lists follow
				// that order.
				DataObject dObj = CommonUtil.getPersistence().get(sortedQuery("SkypeForest", "FOREST_NAME", criteria));
				Iterator itr = dObj.getRows("SkypeForest");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					HashMap<String, Object> forest = new HashMap<String, Object>();
					forest.put("FOREST_ID", row.get("FOREST_ID"));
					forest.put("FOREST_NAME", row.get("FOREST_NAME"));
					forest.put("SERVER_VALUE", row.get("FOREST_ID"));
					forest.put("CLIENT_VALUE", row.get("FOREST_NAME"));
					delegatedForests.add((Long) row.get("FOREST_ID"));
					delegatedForestsDetails.add(forest);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * O365_ACCOUNT_IDs.
	 */
	public ArrayList<Long> getDelegatedTenants() {
		return delegatedTenants;
	}

	/**
	 * The stored delegation values: O365_ACCOUNT names, or the all-accounts key.
	 */
	public ArrayList<String> getDelegatedTenantName() {
		return delegatedTenantNames;
	}

	/**
	 * One object per tenant: O365_ACCOUNT_ID, O365_ACCOUNT, ACCOUNT_NAME, SERVER_VALUE
	 * (O365_ACCOUNT_ID), CLIENT_VALUE (O365_ACCOUNT).
	 */
	public JSONArray getDelegatedTenantsDetails() {
		return new JSONArray(delegatedTenantsDetails);
	}

	public void setDelgatedTenants(Long userId) {
		delegatedTenants = new ArrayList<Long>();
		delegatedTenantsDetails = new ArrayList<HashMap<String, Object>>();
		delegatedTenantNames = readValues("O365DelegatedVTenants", "USER_ID", userId, "DELEGATED_TENANT");
		try {
			Criteria criteria = null;
			if (!containsIgnoreCase(delegatedTenantNames, ALL_TENANTS)) {
				criteria = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT"), delegatedTenantNames.toArray(), QueryConstants.IN);
			}
			if (criteria == null || !delegatedTenantNames.isEmpty()) {
				// Matched on O365_ACCOUNT but sorted by ACCOUNT_NAME ascending, so the order can
				// differ from the stored names.
				DataObject dObj = CommonUtil.getPersistence().get(sortedQuery("O365AccountConfiguration", "ACCOUNT_NAME", criteria));
				Iterator itr = dObj.getRows("O365AccountConfiguration");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					HashMap<String, Object> tenant = new HashMap<String, Object>();
					tenant.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
					tenant.put("O365_ACCOUNT", row.get("O365_ACCOUNT"));
					// Unlike the other keys, ACCOUNT_NAME is left out of the map when null rather
					// than put with a null value.
					if (row.get("ACCOUNT_NAME") != null) {
						tenant.put("ACCOUNT_NAME", row.get("ACCOUNT_NAME"));
					}
					tenant.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
					tenant.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
					delegatedTenants.add((Long) row.get("O365_ACCOUNT_ID"));
					delegatedTenantsDetails.add(tenant);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Distinct values of column in mapTable for the actions of the ADS role.
	 */
	private static ArrayList<Long> getRoleValues(String mapTable, String column, Long adsRoleId) {
		ArrayList<Long> values = new ArrayList<Long>();
		// A null role skips the database and gives an empty list.
		if (adsRoleId == null) {
			return values;
		}
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(mapTable));
			query.addSelectColumn(Column.getColumn(mapTable, "*"));
			// ADSRoleVsActions holds ROLE_ID itself, so only the other mapping tables need the
			// join to reach the role.
			if (!mapTable.equals("ADSRoleVsActions")) {
				query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
				query.addJoin(new Join(mapTable, "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
			}
			query.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// Only the mapping table's rows are read; the joined action rows serve just to apply
			// the role filter.
			Iterator itr = dObj.getRows(mapTable);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Object value = row.get(column);
				if (value != null) {
					// Parsing the string form accepts any numeric column type; a value that does
					// not parse throws, and the catch below returns the ids read so far.
					Long id = Long.valueOf(value.toString());
					// The contains check drops duplicates and keeps first-seen order: report 7
					// mapped to two of the role's actions appears once.
					if (!values.contains(id)) {
						values.add(id);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Values of valueColumn in the rows of table whose keyColumn is key; a null value reads as the
	 * table's "all" marker.
	 */
	private static ArrayList<String> readValues(String table, String keyColumn, Long key, String valueColumn) {
		ArrayList<String> values = new ArrayList<String>();
		// A null login or user id gives an empty list, which the callers treat as nothing
		// delegated.
		if (key == null) {
			return values;
		}
		try {
			DataObject dObj = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
			Iterator itr = dObj.getRows(table);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Object value = row.get(valueColumn);
				if (value == null) {
					// The marker is chosen by table name, and any table other than the
					// organization and forest tables gets the tenant marker.
					value = table.equals("ERPDelegatedVsOrganizations") ? ALL_ORGANIZATIONS : table.equals("ERPDelegatedVsForests") ? ALL_FORESTS : ALL_TENANTS;
				}
				// Duplicates are kept here; the resolving query's IN filter makes them harmless.
				values.add(value.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	private static SelectQuery sortedQuery(String table, String sortColumn, Criteria criteria) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(null, "*"));
		// The true flag sorts ascending by sortColumn.
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(table, sortColumn), true));
		// A null criteria means the whole table is read.
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}

	private static boolean containsIgnoreCase(ArrayList<String> values, String marker) {
		for (String value : values) {
			// Stored values are never null here, because readValues replaces nulls with a marker.
			if (value.equalsIgnoreCase(marker)) {
				return true;
			}
		}
		return false;
	}
}
