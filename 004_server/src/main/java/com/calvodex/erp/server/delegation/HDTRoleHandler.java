/*
 * Reads and writes delegation roles. It builds the action tree that a role editor shows, and it
 * lists roles, domains, organizations, tenants and forests as SERVER_VALUE/CLIENT_VALUE pairs. It
 * also saves a role's actions together with the tab and dashboard data derived from them.
 * createOrUpdateRole is the main write path: it stores the ADSRoles row and replaces the role's
 * ADSRoleVsActions rows. It then calls updateRoleVsDashboard and updateRoleVsTabs, which read
 * those fresh rows, before it invalidates the sessions of the role's users. Most readers catch and
 * print their exceptions and return null, an empty value or a partial one instead of throwing.
 */
package com.calvodex.erp.server.delegation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.authentication.SessionListener;
import com.calvodex.erp.server.authentication.util.RoleHandler;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.TransformerUtil;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class HDTRoleHandler {
    /**
     * Role name that isSuperAdminRole matches, ignoring case, to mark the one role that
     * assertNotReadOnlyRole refuses to change.
     */
    public static final String SUPER_ADMIN = "Super Admin";

    /**
     * Returns the whole ADSActions tree built by getActionsHierarchy from the top level with no
     * depth limit. On any error the exception is printed and the empty array created here is
     * returned. If no top-level row exists the result is null, because getActionsHierarchy returns
     * null in that case.
     */
    public static JSONArray getRoleSettings() {
        JSONArray roles = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);

            // With an Enterprise license string, matched ignoring case, the LICENSE and
            // LICENSE_MANAGEMENT actions are filtered out. Children are reached only through a
            // parent present in dObj, so their subtrees drop out of the tree as well.
            if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) {
                Criteria crit = new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "LICENSE", QueryConstants.NOT_EQUAL, false);
                crit = crit.and(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "LICENSE_MANAGEMENT", QueryConstants.NOT_EQUAL, false));
                query.setCriteria(crit);
            }

            DataObject dObj = CommonUtil.getPersistence().get(query);
            // The fetched rows are sorted in memory by PRIORITY ascending before the tree is built
            // from them.
            dObj.sortRows("ADSActions", new SortColumn[]{sortCol});
            // A null menuId starts at the actions with no parent, and -1 for toDepth lets the
            // recursion expand every level.
            roles = getActionsHierarchy(dObj, "ADSActions", null, 0, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roles;
    }

    /**
     * Lists every role except the two names excluded by the NOT_IN criteria, sorted by ROLE_NAME,
     * with ROLE_ID as SERVER_VALUE and ROLE_NAME as CLIENT_VALUE. Returns null, not an empty
     * array, when no role qualifies or the query fails, so callers must check for null.
     */
    public static JSONArray getRoles() {
        JSONArray configuredRoles = null;

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSRoles", "ROLE_NAME"), true);
            query.addSortColumn(sortColumn);
            Criteria c1 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), new String[]{"Log360", "Log360Cloud"}, QueryConstants.NOT_IN);
            query.setCriteria(c1);

            DataObject dObj = CommonUtil.getPersistenceLite().get(query);
            if (!dObj.isEmpty()) {
                configuredRoles = new JSONArray();
                Iterator itr = dObj.getRows("ADSRoles");
                while (itr.hasNext()) {
                    JSONObject role = new JSONObject();
                    Row row = (Row) itr.next();
                    role.put("ROLE_ID", row.get("ROLE_ID"));
                    role.put("ROLE_NAME", row.get("ROLE_NAME"));
                    role.put("SERVER_VALUE", row.get("ROLE_ID"));
                    role.put("CLIENT_VALUE", row.get("ROLE_NAME"));
                    configuredRoles.put(role);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return configuredRoles;
    }

    /**
     * Turns the domain maps from UserHandler into pairs whose SERVER_VALUE and CLIENT_VALUE are
     * both the DOMAIN_NETBIOS_NAME. A map without that key throws inside the try, which stops the
     * loop and returns the domains added so far.
     */
    public static JSONArray getDomains() {
        JSONArray domains = new JSONArray();
        List list = UserHandler.getDomains();
        try {
            for (int i = 0; i < list.size(); i++) {
                Map domainMap = (Map) list.get(i);
                JSONObject object = new JSONObject();
                object.put("SERVER_VALUE", domainMap.get("DOMAIN_NETBIOS_NAME").toString());
                object.put("CLIENT_VALUE", domainMap.get("DOMAIN_NETBIOS_NAME").toString());
                domains.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domains;
    }

    /**
     * Lists every Organizations row sorted by ORG_NAME. SERVER_VALUE is ORG_ID while CLIENT_VALUE
     * is DISPLAY_NAME, not ORG_NAME, and ORG_GUID is carried along. Returns null when the table is
     * empty or on error.
     */
    public static JSONArray getOrganizations() {
        JSONArray organizations = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Organizations"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("Organizations", "ORG_NAME"), true);
            query.addSortColumn(sortColumn);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                organizations = new JSONArray();
                Iterator itr = dObj.getRows("Organizations");
                while (itr.hasNext()) {
                    JSONObject org1 = new JSONObject();
                    Row row = (Row) itr.next();
                    org1.put("ORG_ID", row.get("ORG_ID"));
                    org1.put("ORG_NAME", row.get("ORG_NAME"));
                    org1.put("SERVER_VALUE", row.get("ORG_ID"));
                    org1.put("CLIENT_VALUE", row.get("DISPLAY_NAME"));
                    org1.put("ORG_GUID", row.get("ORG_GUID"));
                    organizations.put(org1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return organizations;
    }

    /**
     * Lists the organizations delegated to one login, decided by the login's first
     * ERPDelegatedVsOrganizations row. The value All Organizations, in any case, returns every
     * organization sorted by name. Anything else joins that login's delegation rows to
     * Organizations and is left unsorted. If the login has no delegation row, the failure on that
     * first row is caught and null is returned.
     */
    public static JSONArray getOrganizations(Long loginId) {
        JSONArray organizations = null;
        try {
            SelectQuery selectQuery = null;
            DataObject obj = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPDelegatedVsOrganizations", new Criteria(Column.getColumn("ERPDelegatedVsOrganizations", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if (obj.getFirstRow("ERPDelegatedVsOrganizations").get("DELEGATED_ORGANIZATION").toString().equalsIgnoreCase("All Organizations")) {
                selectQuery = new SelectQueryImpl(Table.getTable("Organizations"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                SortColumn sortColumn = new SortColumn(Column.getColumn("Organizations", "ORG_NAME"), true);
                selectQuery.addSortColumn(sortColumn);

            } else {
                selectQuery = new SelectQueryImpl(Table.getTable("ERPDelegatedVsOrganizations"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ERPDelegatedVsOrganizations", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
                // The inner join matches DELEGATED_ORGANIZATION to ORG_GUID, so a delegated GUID
                // with no organization row simply produces no entry.
                Join join = new Join("ERPDelegatedVsOrganizations", "Organizations", new String[]{"DELEGATED_ORGANIZATION"}, new String[]{"ORG_GUID"}, Join.INNER_JOIN);
                selectQuery.addJoin(join);
            }
            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
            if (!dObj.isEmpty()) {
                organizations = new JSONArray();
                // Only the Organizations rows are read in both branches, so either branch yields
                // the same JSON shape as getOrganizations().
                Iterator itr = dObj.getRows("Organizations");
                while (itr.hasNext()) {
                    JSONObject org1 = new JSONObject();
                    Row row = (Row) itr.next();
                    org1.put("ORG_ID", row.get("ORG_ID"));
                    org1.put("ORG_NAME", row.get("ORG_NAME"));
                    org1.put("SERVER_VALUE", row.get("ORG_ID"));
                    org1.put("CLIENT_VALUE", row.get("DISPLAY_NAME"));
                    org1.put("ORG_GUID", row.get("ORG_GUID"));
                    organizations.put(org1);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return organizations;
    }

    /**
     * Lists every O365AccountConfiguration row sorted by ACCOUNT_NAME, with O365_ACCOUNT_ID as
     * SERVER_VALUE and O365_ACCOUNT as CLIENT_VALUE. Returns null when there are none or on error.
     */
    public static JSONArray getTenants() {
        JSONArray tenants = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), true);
            query.addSortColumn(sortColumn);

            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                tenants = new JSONArray();
                Iterator itr = dObj.getRows("O365AccountConfiguration");
                while (itr.hasNext()) {
                    JSONObject tenant = new JSONObject();
                    Row row = (Row) itr.next();
                    tenant.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                    tenant.put("O365_ACCOUNT", row.get("O365_ACCOUNT"));
                    tenant.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
                    tenant.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
                    tenants.put(tenant);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tenants;
    }

    /**
     * Lists only the tenants this login may see. The cached allowedTenants set of the login's
     * HDTAuthObject is used when it has entries; otherwise allowedAccounts(loginId) supplies the
     * ids. With ids, the query is limited to them. With none, only a default admin gets every
     * tenant, and any other login gets null.
     */
    public static JSONArray getTenants(long loginId) {
        JSONArray tenants = null;
        try {
            HashSet allowedTenants = HDTAuthObject.getHDTAuthObject(loginId).allowedTenants;
            if (allowedTenants == null || allowedTenants.size() == 0) {
                allowedTenants = HDTAuthObject.getHDTAuthObject(loginId).allowedAccounts(loginId);
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), true);
            Criteria crit = null;
            query.addSortColumn(sortColumn);
            // The IN criteria takes the set's ids. Ids with no account row are simply absent, and
            // an empty query result leaves tenants null.
            if (allowedTenants.size() > 0) {
                crit = new Criteria(Column.getColumn("O365AccountConfiguration", "O365_ACCOUNT_ID"), allowedTenants.toArray(), QueryConstants.IN);
                query.setCriteria(crit);
                DataObject dObj = CommonUtil.getPersistence().get(query);
                if (!dObj.isEmpty()) {
                    tenants = new JSONArray();
                    Iterator itr = dObj.getRows("O365AccountConfiguration");
                    while (itr.hasNext()) {
                        JSONObject tenant = new JSONObject();
                        Row row = (Row) itr.next();
                        tenant.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                        tenant.put("O365_ACCOUNT", row.get("O365_ACCOUNT"));
                        tenant.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
                        tenant.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
                        tenants.put(tenant);
                    }
                }
            } else if (HDTAuthObject.getHDTAuthObject(loginId).isDefaultAdmin) {
                // For a default admin the array is created before the query, so an empty table
                // yields an empty array here rather than the null the other branch gives.
                tenants = new JSONArray();
                DataObject dObj = CommonUtil.getPersistence().get(query);
                if (!dObj.isEmpty()) {
                    tenants = new JSONArray();
                    Iterator itr = dObj.getRows("O365AccountConfiguration");
                    while (itr.hasNext()) {
                        JSONObject tenant = new JSONObject();
                        Row row = (Row) itr.next();
                        tenant.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                        tenant.put("O365_ACCOUNT", row.get("O365_ACCOUNT"));
                        tenant.put("SERVER_VALUE", row.get("O365_ACCOUNT_ID"));
                        tenant.put("CLIENT_VALUE", row.get("O365_ACCOUNT"));
                        tenants.put(tenant);
                    }
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return tenants;
    }

    /**
     * Lists every SkypeForest row sorted by FOREST_NAME, with FOREST_ID as SERVER_VALUE and
     * FOREST_NAME as CLIENT_VALUE. Returns null when empty or on error.
     */
    public static JSONArray getForests() {
        JSONArray forests = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SkypeForest"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("SkypeForest", "FOREST_NAME"), true);
            query.addSortColumn(sortColumn);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                forests = new JSONArray();
                Iterator itr = dObj.getRows("SkypeForest");
                while (itr.hasNext()) {
                    JSONObject org1 = new JSONObject();
                    Row row = (Row) itr.next();
                    org1.put("FOREST_ID", row.get("FOREST_ID"));
                    org1.put("FOREST_NAME", row.get("FOREST_NAME"));
                    org1.put("SERVER_VALUE", row.get("FOREST_ID"));
                    org1.put("CLIENT_VALUE", row.get("FOREST_NAME"));
                    forests.put(org1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return forests;
    }

    /**
     * Forest counterpart of getOrganizations(Long): the login's first ERPDelegatedVsForests row
     * either holds All Forests, in any case, giving every forest sorted by name. Otherwise the
     * login's rows are joined to SkypeForest by name, DELEGATED_FORESTS to FOREST_NAME, unsorted.
     * Failures, including a login with no delegation row, give null.
     */
    public static JSONArray getForests(long loginId) {
        JSONArray forests = null;
        try {
            SelectQuery selectQuery = null;
            DataObject obj = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPDelegatedVsForests", new Criteria(Column.getColumn("ERPDelegatedVsForests", "LOGIN_ID"), Long.valueOf(loginId), QueryConstants.EQUAL));
            if (obj.getFirstRow("ERPDelegatedVsForests").get("DELEGATED_FORESTS").toString().equalsIgnoreCase("All Forests")) {
                selectQuery = new SelectQueryImpl(Table.getTable("SkypeForest"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                SortColumn sortColumn = new SortColumn(Column.getColumn("SkypeForest", "FOREST_NAME"), true);
                selectQuery.addSortColumn(sortColumn);
            } else {
                selectQuery = new SelectQueryImpl(Table.getTable("ERPDelegatedVsForests"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(new Criteria(Column.getColumn("ERPDelegatedVsForests", "LOGIN_ID"), Long.valueOf(loginId), QueryConstants.EQUAL));
                Join join = new Join("ERPDelegatedVsForests", "SkypeForest", new String[]{"DELEGATED_FORESTS"}, new String[]{"FOREST_NAME"}, Join.INNER_JOIN);
                selectQuery.addJoin(join);
            }

            DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

            if (!dObj.isEmpty()) {
                forests = new JSONArray();
                Iterator itr = dObj.getRows("SkypeForest");
                while (itr.hasNext()) {
                    JSONObject org1 = new JSONObject();
                    Row row = (Row) itr.next();
                    org1.put("FOREST_ID", row.get("FOREST_ID"));
                    org1.put("FOREST_NAME", row.get("FOREST_NAME"));
                    org1.put("SERVER_VALUE", row.get("FOREST_ID"));
                    org1.put("CLIENT_VALUE", row.get("FOREST_NAME"));
                    forests.put(org1);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return forests;
    }

    /**
     * Saves a role from JSON and lets exceptions reach the caller. With ROLE_ID present, the
     * ADSRoles row is updated and MODIFIED_TIME stamped. Without it, a row is added and the
     * generated id written back into roleDetails, so every later step reads ROLE_ID from the same
     * object. ACTIONS must be a JSON array of action ids; if the key is missing, getJSONArray
     * throws after the role row is written and its old actions deleted.
     */
    public static void createOrUpdateRole(JSONObject roleDetails) throws Exception {
        // flag is 1 only when an existing role was updated, and only then are dashboard graph
        // caches invalidated at the end.
        int flag = 0;
        if (roleDetails.has("ROLE_ID")) {
            roleDetails.put("MODIFIED_TIME", System.currentTimeMillis());
            Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), Long.valueOf(roleDetails.getLong("ROLE_ID")), QueryConstants.EQUAL);
            CommonUtil.updateRow("ADSRoles", crit, roleDetails);
            flag = 1;
        } else {
            // addJSONToTable returns the new key, which is stored back so the mapping rows and all
            // later calls use it.
            roleDetails.put("ROLE_ID", CommonUtil.addJSONToTable("ADSRoles","ROLE_ID",roleDetails));
        }
        WritableDataObject wdo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), Long.valueOf(roleDetails.getLong("ROLE_ID")), QueryConstants.EQUAL);
        // All of this role's ADSRoleVsActions rows are deleted first, so the ACTIONS list replaces
        // the old set instead of adding to it. An empty ACTIONS array leaves the role with no
        // actions.
        CommonUtil.getPersistence().delete(crit);

        JSONArray actions = roleDetails.getJSONArray("ACTIONS");
        // Each id becomes one ROLE_ID/ACTION_ID row, collected in wdo and written by the single
        // update call below.
        for (int i = 0; i < actions.length(); i++) {
            Row roleVsActions = new Row("ADSRoleVsActions");
            roleVsActions.set("ROLE_ID", Long.valueOf(roleDetails.getLong("ROLE_ID")));
            roleVsActions.set("ACTION_ID", Long.valueOf(actions.getLong(i)));
            wdo.addRow(roleVsActions);
        }
        CommonUtil.getPersistence().update(wdo);
        // ROLE_ID is set in both branches above, so this runs for new and updated roles alike. It
        // must follow the update so updateRoleVsDashboard reads the new action set.
        if(roleDetails.has("ROLE_ID")){
            updateRoleVsDashboard(roleDetails.getLong("ROLE_ID"));
        }
        // Rebuilds ERPRoleTabMapping from the TAB-type actions just saved.
        updateRoleVsTabs(roleDetails.getLong("ROLE_ID"));

        // The role's users are looked up once, and that list drives the session invalidation, the
        // HDTAuthObject rebuild and the graph cache invalidation below.
        List<Long> userIds = com.calvodex.o365.server.authentication.account.RoleHandler.getAssociatedUserIds(Long.parseLong(roleDetails.get("ROLE_ID").toString()));
        SessionListener.invalidateSessions(userIds);
        HDTAuthObject.reinitHDTAuthObject(userIds);

        // The same tab rebuild is also run through the class of the same name in the other
        // delegation package.
        com.calvodex.o365.server.delegation.HDTRoleHandler.updateRoleVsTabs(roleDetails.getLong("ROLE_ID"));
        if (flag == 1) {
            DashboardHandler.invalidateGraphCachesForUsers(userIds);
        }
    }

    /**
     * Trims the dashboards of every login whose user holds the role to what the role still grants.
     * For each ERPDashboard layout, containers of widgets whose action the role lacks are deleted.
     * Tabs not tied to one of the three home actions the role holds are deleted. STATUS is then
     * set to reset or update. Errors are printed and skip the layouts not yet handled.
     */
    public static void updateRoleVsDashboard(Long adsRoleId) {
        try{
            JSONArray delegatedActionName = new JSONArray();
            JSONArray delegatedTabs = new JSONArray();

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("ADSActions", "ACTION_ID"), Column.getColumn("ADSRoleVsActions", "ACTION_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ADSActions", "ADSRoleVsActions", c1, Join.INNER_JOIN);
            query.addJoin(join1);
            Criteria c = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL);
            query.setCriteria(c);
            DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(query);
            Iterator iterator  = dataObject.getRows("ADSActions");
            while (iterator.hasNext()){
                Row row = (Row)iterator.next();
                // Every action id of the role is kept as a string for the widget filter. Ids of
                // the three home actions also go into delegatedTabs for the tab filter.
                delegatedActionName.put(row.get("ACTION_ID").toString());
                if(row.get("ACTION_NAME").toString().equalsIgnoreCase("HOME_EXCHANGE_SERVER") || row.get("ACTION_NAME").toString().equalsIgnoreCase("HOME_EXCHANGE_ONLINE") ||  row.get("ACTION_NAME").toString().equalsIgnoreCase("HOME_SKYPE_SERVER")){
                    delegatedTabs.put(row.get("ACTION_ID").toString());
                }
            }
            // The literal NULL entry ensures the list handed to NOT_IN and IN below has at least
            // one element, even for a role with none of the three home actions.
            delegatedTabs.put("NULL");

            SelectQuery aaaloginSelectQuery = new SelectQueryImpl(Table.getTable("ERPDashboard"));
            aaaloginSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Joining ERPDashboard to AAALogin by LOGIN_ID, then to ADSTechnicianDelegatedRoles by
            // USER_ID, selects only the dashboards of users delegated this role.
            Join aaaloginjoin1 = new Join("ERPDashboard", "AAALogin", new Criteria(Column.getColumn("ERPDashboard", "LOGIN_ID"), Column.getColumn("AAALogin", "LOGIN_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
            Join aaaloginjoin2 = new Join("AAALogin", "ADSTechnicianDelegatedRoles", new Criteria(Column.getColumn("AAALogin", "USER_ID"), Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
            aaaloginSelectQuery.addJoin(aaaloginjoin1);
            aaaloginSelectQuery.addJoin(aaaloginjoin2);
            Criteria aaaloginCriteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL);
            aaaloginSelectQuery.setCriteria(aaaloginCriteria);
            DataObject erpDashboardDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(aaaloginSelectQuery);
            Iterator iterator1 = erpDashboardDataObject.getRows("ERPDashboard");
            while (iterator1.hasNext()){
                Row erpDashboard = (Row)iterator1.next();
                // Each dashboard row has one LAYOUT_ID, and every widget and tab query below is
                // limited to it.
                Long layoutId = (Long)erpDashboard.get("LAYOUT_ID");

                // These are widgets on this layout whose ACTION_ID the role no longer holds. Their
                // ADSLayoutContainers rows are deleted one CONTAINER_ID at a time.
                Criteria erpWidgets = new Criteria(Column.getColumn("ERPWidgets", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                erpWidgets = erpWidgets.and(new Criteria(Column.getColumn("ERPWidgets", "ACTION_ID"), APIUtil.getInstance().JSONArrayToStringArray(delegatedActionName), QueryConstants.NOT_IN));
                DataObject erpWidgetDataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPWidgets", erpWidgets);
                Iterator iteratorRow = erpWidgetDataObject.getRows("ERPWidgets");
                while (iteratorRow.hasNext()){
                    Row erpWidgetRow = (Row)iteratorRow.next();
                    Long containerId = (Long)erpWidgetRow.get("CONTAINER_ID");
                    Criteria containerRemove = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
                    com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().delete(containerRemove);
                }

                // Tabs on this layout tied to an action outside delegatedTabs are deleted from
                // ADSLayoutTabs by TAB_ID.
                Criteria erpDashboardTabs = new Criteria(Column.getColumn("ERPDashboardTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                erpDashboardTabs = erpDashboardTabs.and(new Criteria(Column.getColumn("ERPDashboardTabs", "ACTION_ID"), APIUtil.getInstance().JSONArrayToStringArray(delegatedTabs), QueryConstants.NOT_IN));
                DataObject erpDashboardTabsObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPDashboardTabs", erpDashboardTabs);
                Iterator iteratorRow1 = erpDashboardTabsObject.getRows("ERPDashboardTabs");
                while (iteratorRow1.hasNext()){
                    Row erpWidgetRow = (Row)iteratorRow1.next();
                    Long tabId = (Long)erpWidgetRow.get("TAB_ID");
                    Criteria tabRemoveCriteria = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
                    com.calvodex.ads.fw.common.util.CommonUtil.getPersistence().delete(tabRemoveCriteria);
                }

                // Re-queries the layout for tabs still tied to a kept home action. Example: a role
                // holding only HOME_SKYPE_SERVER keeps that tab and gets STATUS update, while a
                // role with none of the three finds no tab and gets reset.
                erpDashboardTabs = new Criteria(Column.getColumn("ERPDashboardTabs", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                erpDashboardTabs = erpDashboardTabs.and(new Criteria(Column.getColumn("ERPDashboardTabs", "ACTION_ID"), APIUtil.getInstance().JSONArrayToStringArray(delegatedTabs), QueryConstants.IN));
                erpDashboardTabsObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ERPDashboardTabs", erpDashboardTabs);
                String status = erpDashboardTabsObject.isEmpty() ? "reset" : "update";
                Criteria erpDashboardLaoyout = new Criteria(Column.getColumn("ERPDashboard", "LAYOUT_ID"), layoutId, QueryConstants.EQUAL);
                JSONObject details = new JSONObject();
                details.put("STATUS", status);
                CommonUtil.updateRow("ERPDashboard", erpDashboardLaoyout, details);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds a role's ERPRoleTabMapping rows. Old rows are deleted, then the role's actions
     * whose type is TAB are turned into tab names. Each name that matches an ERPTabs row gets one
     * mapping. Exceptions propagate to the caller.
     */
    public static void updateRoleVsTabs(Long roleId) throws Exception {
        WritableDataObject wdo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("ERPRoleTabMapping", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);

        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addSelectColumn(Column.getColumn((String) null, "*"));
        query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "TAB", QueryConstants.EQUAL));
        query.setCriteria(crit);
        ArrayList selectedTabs = new ArrayList();
        DataObject dO = CommonUtil.getPersistence().get(query);
        Iterator itr = dO.getRows("ADSActions");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String tabName = row.get("ACTION_NAME").toString();
            // The three admin actions all map to the SETTINGS tab, so one role can add SETTINGS
            // more than once.
            if (tabName.equals("ADMIN_2") || tabName.equals("ADMIN") || tabName.equals("ADMIN_GENERAL"))
                tabName = "SETTINGS";
            // SUPPORT removes only the first SETTINGS already in the list, so the result depends
            // on row order. Example: rows ADMIN, SUPPORT give [SUPPORT]; SUPPORT, ADMIN give
            // [SUPPORT, SETTINGS]; ADMIN, ADMIN_GENERAL, SUPPORT give [SETTINGS, SUPPORT].
            if (tabName.equals("SUPPORT")) {
                selectedTabs.remove("SETTINGS");
            }
            selectedTabs.add(tabName);
        }
        // Tab names are looked up in ERPTabs.TAB_NAME, whatever their case (the action HOME names
        // the tab home). A name with no ERPTabs row produces no mapping.
        crit = new Criteria(Column.getColumn("ERPTabs", "TAB_NAME"), selectedTabs.toArray(), QueryConstants.IN, false);
        dO = CommonUtil.getPersistence().get("ERPTabs", crit);

        itr = dO.getRows("ERPTabs");

        // Duplicate names in selectedTabs make no difference here, because the IN query returns
        // each ERPTabs row once.
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Row roleTabMappingrow = new Row("ERPRoleTabMapping");
            roleTabMappingrow.set("ROLE_ID", roleId);
            roleTabMappingrow.set("TAB_ID", row.get("TAB_ID"));
            wdo.addRow(roleTabMappingrow);
        }
        // All new mappings are written in one update after the loop.
        CommonUtil.getPersistence().update(wdo);
    }

    /**
     * Throws when a role with this name, compared ignoring case, exists among the rows that also
     * match c; a null c checks every role. It never returns true: a match throws an Exception
     * whose message is the key erp.delegation.hdt_roles.role_name_present, and no match returns
     * false.
     */
    public static boolean isRoleNamePresent(String roleName, Criteria c) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL, false);
        if (c != null) {
            criteria = criteria.and(c);
        }

        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", criteria);
        if (dO.size("ADSRoles") > 0) {
            throw new Exception("erp.delegation.hdt_roles.role_name_present");
        }
        return false;
    }

    /**
     * Uses the default resource bundle from HDTAuthHandler for the error text.
     */
    public static boolean assertNotReadOnlyRole(Long roleId) throws DataAccessException, JSONException {
        return assertNotReadOnlyRole(roleId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Throws IllegalStateException with the localized super_admin_cant_change text when roleId is
     * the Super Admin role; otherwise returns true.
     */
    public static boolean assertNotReadOnlyRole(Long roleId, ADSResourceBundle rb) throws DataAccessException, JSONException {
        if (isSuperAdminRole(roleId)) {
            throw new IllegalStateException(rb.getString("erp.delegation.roles.super_admin_cant_change"));
        }
        return true;
    }

    /**
     * True only when an ADSRoles row has both this ROLE_ID and the name Super Admin in any case.
     * An unknown id, or the id of a role with another name, gives false.
     */
    public static boolean isSuperAdminRole(Long roleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL, false));

        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", criteria);
        return dO.size("ADSRoles") > 0;
    }

    /**
     * Loads the server's default resource bundle for the DISPLAY_NAME keys and passes it to the
     * six-argument form.
     */
    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth) throws JSONException, DataAccessException {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return getActionsHierarchy(dObj, menuTable, menuId, currentDepth, toDepth, rb);
    }

    /**
     * Builds one level of the JSON tree per call from the menuTable rows already held in dObj,
     * without querying the database. Rows whose PARENT_ACTION_ID equals menuId become entries
     * holding every non-null column, with DISPLAY_NAME replaced by its text from rb. A toDepth of
     * -1 means no limit; otherwise children are expanded only while currentDepth < toDepth.
     * Returns null, not an empty array, when no row has this parent.
     */
    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, ResourceBundle rb) throws JSONException, DataAccessException {
        JSONArray fLMenus = null;

        Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), menuId, QueryConstants.EQUAL);
        Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);

        while (fLIt.hasNext()) {
            boolean hasSubMenu = false;
            JSONObject fLMDetails = new JSONObject();
            if (fLMenus == null) {
                fLMenus = new JSONArray();
            }

            Row fLR = fLIt.next();
            // getColumns lists every column of the row, so any added ADSActions column reaches the
            // JSON; null values are skipped.
            List<String> fLCs = fLR.getColumns();
            Long newMenuId = (Long) fLR.get("ACTION_ID");
            String menuName = (String) fLR.get("ACTION_NAME");
            // MIGRATION is left out on builds whose architecture string contains 32. The continue
            // also skips LEVEL and the add, so that entry and its whole subtree are absent.
            if (menuName.equalsIgnoreCase("MIGRATION") && CommonUtil.getBuildArchitecture().contains("32")) {
                continue;
            } else {
                for (String column : fLCs) {
                    if (fLR.get(column) != null) {
                        if (column.equalsIgnoreCase("DISPLAY_NAME")) {
                            // A missing key makes rb.getString throw, and that propagates out of
                            // every recursion level; getRoleSettings then returns its empty array.
                            fLMDetails.put(column, rb.getString((String) fLR.get(column)));
                        } else
                            fLMDetails.put(column, fLR.get(column));
                    }
                }

                // A row is a leaf when no row names it as parent or the depth limit is reached.
                // Leaves get DEPTH 0, and top-level leaves also get an empty SUB_MENU with
                // NO_SUB_MENU true.
                if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), newMenuId, QueryConstants.EQUAL)) == null || !(toDepth == -1 || currentDepth < toDepth)) {
                    fLMDetails.put("DEPTH", 0);

                    if (currentDepth == 0) {
                        fLMDetails.put("SUB_MENU", new JSONArray());
                        fLMDetails.put("NO_SUB_MENU", true);
                    }
                } else {
                    // A parent's DEPTH is its first child's DEPTH plus one, so it follows the
                    // first child, not the deepest branch. Example: A with children B, a leaf,
                    // then C, which has a leaf child, gets DEPTH 1 from B, although C also has
                    // DEPTH 1. If every child was skipped as MIGRATION, subMenu is null and the
                    // entry gets neither DEPTH nor SUB_MENU.
                    JSONArray subMenu = getActionsHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, rb);
                    if (subMenu != null && subMenu.length() > 0) { //subMenu.length() == 0 means subMenu has no tabs
                        if (subMenu.getJSONObject(0).has("DEPTH")) {
                            fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH") + 1);
                        } else {
                            fLMDetails.put("DEPTH", 0);
                        }
                        fLMDetails.put("SUB_MENU", subMenu);
                    }
                }
            }
            // LEVEL counts down from the top, starting at 0, unlike DEPTH, which counts from the
            // entry to its leaves.
            fLMDetails.put("LEVEL", currentDepth);
            fLMenus.put(fLMDetails);
        }
        return fLMenus;
    }

    /**
     * Returns one page of roles starting at fromIndex with at most range rows, sorted by ROLE_ID
     * and with the same two names excluded as getRoles. Each role carries its technicians as HTML
     * from renderCell, IS_LIMITED_ROLE and a localized DESCRIPTIONS when ROLE_DESCRIPTION is set.
     * On error the object holds only the keys set before the failure.
     */
    public static JSONObject getRoleTechnicianDetails(int fromIndex, int range){
        Persistence persistence = CommonUtil.getPersistence();
        JSONObject roles = new JSONObject();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray jsonArray = null;
        int count = 0;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSRoles"));
            selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            Criteria c1 = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), new String[]{"Log360", "Log360Cloud"}, QueryConstants.NOT_IN);
            selectQuery.setCriteria(c1);
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSRoles", "ROLE_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.setRange(new Range(fromIndex, range));
            DataObject roleDataObject = persistence.get(selectQuery);
            Iterator<Row> roleRows = roleDataObject.getRows("ADSRoles");
            HashMap<String, ArrayList> roleVsTechnicians = new HashMap<String , ArrayList>();
            // Fills the map with technician names keyed by ROLE_ID as a string, which is why the
            // lookup below converts the id with String.valueOf.
            getAssociatedUsers(roleVsTechnicians);
            jsonArray = new JSONArray();
            JSONObject jsonObject = null;
            while (roleRows.hasNext()){
                jsonObject = new JSONObject();
                Row roleRow = roleRows.next();
                jsonObject.put("ROLE_ID", roleRow.get("ROLE_ID"));
                jsonObject.put("ROLE_NAME", roleRow.get("ROLE_NAME"));
                ArrayList value = roleVsTechnicians.get(String.valueOf(roleRow.get("ROLE_ID")));
                if(value != null){
                    // An ArrayList prints as [alice, bob]; removing the brackets gives the comma
                    // list alice, bob that renderCell splits.
                    jsonObject.put("ASSOCIATED_TECHNICIANS", renderCell(value.toString().replace("[", "").replace("]", ""), String.valueOf(value.size() - 1)));
                }
                else{
                    jsonObject.put("ASSOCIATED_TECHNICIANS", "");
                }
                jsonObject.put("IS_LIMITED_ROLE", false);
                // Exactly one role name is flagged as limited, and equals makes the match
                // case-sensitive.
                if(roleRow.get("ROLE_NAME").equals("Log360User")){
                    jsonObject.put("IS_LIMITED_ROLE", true);
                }
                if(roleRow.get("ROLE_DESCRIPTION") != null){
                    jsonObject.put("DESCRIPTIONS", rb.getString((String)roleRow.get("ROLE_DESCRIPTION")));
                }
                jsonArray.put(jsonObject);
            }
            roles.put("roles", jsonArray);
            // The count uses c1 without the range, so rolesCount is the total across all pages.
            count =  com.calvodex.erp.server.util.CommonUtil.getCount("ADSRoles", c1);
            roles.put("rolesCount", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roles;
    }

    /**
     * If ROLE_DESCRIPTION is null, DESCRIPTIONS is left out and CREATION_TIME is still returned.
     */
    public static JSONObject getRoleDetails(long roleId){
        // A missing role or any lookup failure is caught, and the result then holds only the keys
        // set before the failure, possibly none.
        Persistence persistence = CommonUtil.getPersistence();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONObject roleDetails = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), Long.valueOf(roleId), QueryConstants.EQUAL);
            DataObject roleDataObject = persistence.get("ADSRoles", criteria);
            Row roleRow = roleDataObject.getFirstRow("ADSRoles");
            roleDetails.put("ROLE_ID", roleRow.get("ROLE_ID"));
            roleDetails.put("ROLE_NAME", roleRow.get("ROLE_NAME"));
            if(roleRow.get("ROLE_DESCRIPTION") != null){
                roleDetails.put("DESCRIPTIONS", rb.getString((String)roleRow.get("ROLE_DESCRIPTION")));
            }
            roleDetails.put("CREATION_TIME", roleRow.get("CREATION_TIME"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roleDetails;
    }

    /**
     * Returns the ACTION_ID values mapped to the role in ADSROLEVSACTIONS in the order the rows
     * come back. An error yields the ids collected so far.
     */
    public static JSONArray getDelegatedActions(Long roleId){
        JSONArray jsonArray = new JSONArray();
        ArrayList<Long> actions = new ArrayList<>();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSROLEVSACTIONS","ROLE_ID"),roleId,QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSROLEVSACTIONS",crit);
            Iterator iterator = dataObject.getRows("ADSROLEVSACTIONS");
            while(iterator.hasNext()){
                Row row = (Row) iterator.next();
                jsonArray.put((Long) row.get("ACTION_ID"));
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * For every ADSTechnicianDelegatedRoles row, adds the joined NAME under that row's ROLE_ID as
     * a string to the caller's map. Nothing is cleared first, so lists already in users are
     * extended. The LEFT JOIN keeps a delegation with no AAALogin row; its name comes back null
     * and is still added.
     */
    public static void getAssociatedUsers(HashMap<String, ArrayList> users) throws Exception {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            Persistence persistence = CommonUtil.getPersistence();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Join j1 = new Join(new Table("ADSTechnicianDelegatedRoles"), new Table("AAALogin"), new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(j1);

            // Runs through RelationalAPI on an explicit connection and reads the result row by row
            // as a DataSet; both are closed in finally.
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                String roleId = String.valueOf(dataSet.getValue("ROLE_ID"));
                String name = (String) dataSet.getValue("NAME");
                ArrayList technicians = new ArrayList();
                // The role's list is fetched or newly made, the name appended and the list put
                // back, so repeated rows for a role collect into one list.
                if (users.containsKey(roleId)) {
                    technicians = users.get(roleId);
                    technicians.add(name);
                } else {
                    technicians.add(name);
                }
                users.put(roleId, technicians);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.close();
                dataSet.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the cell text for a comma list of names, escaping < and > first. With no comma the
     * text is returned unchanged. Otherwise the part before the first comma is shown and the rest
     * go into a TransformerUtil dropdown labelled and more. Example: alice, bob, carol shows alice
     * with items <li> bob</li><li> carol</li>, keeping the space after each comma. A name that
     * itself contains a comma is split as well.
     */
    public static String renderCell(String columnValues, String membersCount){
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        StringBuilder columnBuilder = new StringBuilder();
        columnValues = columnValues.replace("<", "&lt;");
        columnValues = columnValues.replace(">", "&gt;");
        if (columnValues.indexOf(',') == -1) {
            columnBuilder.append(columnValues);
        } else {
            int firstIndex = columnValues.indexOf(',');
            String val = columnValues.substring(0, firstIndex);
            String moreVal = "<li>" + columnValues.substring(firstIndex + 1, columnValues.length()).replaceAll(",", "</li><li>") + "</li>";
            columnBuilder.append(TransformerUtil.getDropdownHTML(val, moreVal, "and more"));
        }
        return columnBuilder.toString();
    }

    /**
     * Deletes every ADSRoleVsActions row of every role, since no criteria is given.
     */
    public static void deleteAdsRoleVsAction() throws Exception{
        DeleteQuery deleteQuery = new DeleteQueryImpl("ADSRoleVsActions");
        CommonUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Returns the role's tabs as maps of TAB_NAME, localized TAB_DISPLAY_NAME and TAB_URL, ordered
     * by ERPTabs PRIORITY ascending. When the IS_ERP_LIMITED_FEATURE parameter is true, in any
     * case, the monitoring and contentsearch tabs are left out. Errors are logged at level 3
     * through EmpUtil, and the list is returned as built so far.
     */
    public static List<Map<String,Object>> getDelegatedTabs(ResourceBundle resourceBundle,Long roleId) {
        List<Map<String, Object>> availableTabs = new ArrayList<>();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ERPRoleTabMapping", "ROLE_ID"), roleId, QueryConstants.EQUAL);
            SelectQuery selectQuery;
            if (com.calvodex.erp.server.util.CommonUtil.getSymParameter("IS_ERP_LIMITED_FEATURE").equalsIgnoreCase("true")) {
                criteria = criteria.and(new Criteria(Column.getColumn("ERPTabs", "TAB_NAME"), new String[]{"monitoring", "contentsearch"}, QueryConstants.NOT_IN));
            }
            selectQuery = new SelectQueryImpl(Table.getTable("ERPRoleTabMapping"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addJoin(new Join("ERPRoleTabMapping", "ERPTabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            DataObject dataObject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(selectQuery);
            // The TreeMap keyed by PRIORITY sorts the tabs; when two tabs share a PRIORITY, only
            // the one read later is kept.
            TreeMap hashMap = new TreeMap();
            Iterator<Row> it = dataObject.getRows("ERPTabs");
            while (it.hasNext()) {
                Row tabRow = it.next();
                Map<String, Object> tabDetails = new HashMap<>();
                tabDetails.put("TAB_NAME", tabRow.get("TAB_NAME"));
                tabDetails.put("TAB_DISPLAY_NAME", resourceBundle.getString((String) tabRow.get("TAB_DISPLAY_NAME")));
                tabDetails.put("TAB_URL", tabRow.get("TAB_URL"));
                hashMap.put((Integer) tabRow.get("PRIORITY"), tabDetails);
            }
            Iterator iterator = hashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                availableTabs.add((Map) entry.getValue());
            }
        } catch (Exception e) {
            EmpUtil.emplog(3, e.getMessage());
        }
        return availableTabs;
    }

    /**
     * Returns the ACTION_NAME of every action of the named type, such as TAB, that the role holds.
     * The type id is looked up first by TYPE_NAME. An unknown type name or any other failure is
     * caught and returns the names collected so far.
     */
    public static ArrayList getDelegatedTypes(Long adsRoleId,String adsActionType){
        ArrayList delegatedSubTabs = new ArrayList();
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActionTypes"));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), adsActionType, QueryConstants.EQUAL);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dataObject.getFirstRow("ADSActionTypes");
            Long actionTypeId = (Long)row.get("TYPE_ID");
            selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            Join join = new Join("ADSActions","ADSRoleVsActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            criteria = new Criteria(Column.getColumn("ADSActions", "ACTION_TYPE_ID"), actionTypeId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSRoleVsActions","ROLE_ID"), adsRoleId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            DataObject dataObject1 = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject1.getRows("ADSActions");
            while(iterator.hasNext()){
                Row row1 = (Row)iterator.next();
                delegatedSubTabs.add(row1.get("ACTION_NAME"));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return delegatedSubTabs;
    }

    /**
     * Reports which admin menus are among the delegated menu ids. adminLeft is true when one is
     * the Configuration menu of ERPLHSPanelMenu, and adminRight when one is the Admin menu. Query
     * failures are not caught and reach the caller.
     */
    public static JSONObject getAdminTabSettings(ArrayList<Long> delegatedMenus) throws Exception {
        JSONObject jsonObject = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_ID"), delegatedMenus.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_NAME"), "Configuration", QueryConstants.EQUAL));
        if(com.calvodex.erp.server.util.CommonUtil.getCount("ERPLHSPanelMenu", criteria) > 0 ){
            jsonObject.put("adminLeft",true);
        }else{
            jsonObject.put("adminLeft",false);
        }

        criteria = new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_ID"), delegatedMenus.toArray(), QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_NAME"), "Admin", QueryConstants.EQUAL));
        if(com.calvodex.erp.server.util.CommonUtil.getCount("ERPLHSPanelMenu", criteria) > 0 ){
            jsonObject.put("adminRight",true);
        }else{
            jsonObject.put("adminRight",false);
        }
        return jsonObject;
    }

    /**
     * Deletes the ADSRoles row with this id unless its name is Super Admin or the second built-in
     * name; for those, the criteria match nothing and nothing is deleted. Failures are logged and
     * printed, not thrown.
     */
    public static void deleteRole(Long roleId) {
        try {
            ArrayList<String> defaultRoles = new ArrayList<>();
            defaultRoles.add("Super Admin");
            defaultRoles.add("Log360User");
            Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), defaultRoles.toArray(), QueryConstants.NOT_IN));
            com.calvodex.erp.server.util.CommonUtil.getPersistence().delete(criteria);
        } catch (Exception e) {
            EmpUtil.emplog(3, "Error in deleting helpdesk user");
            e.printStackTrace();
        }
    }

    /**
     * True when the role holds the action with this exact ACTION_NAME. The action id is found
     * first, then ADSRoleVsActions is checked for that id and role. Any failure, such as an
     * unknown action name, is caught and yields false.
     */
    public static boolean isActionNameAvailable(String actionName, Long adsRoleId) {
        boolean isActionAvailable = false;
        try {
            Persistence pers = CommonUtil.getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSActions"));
            selectQuery.addSelectColumn(Column.getColumn("ADSActions", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
            DataObject dataObject = pers.get(selectQuery);
            Row row = dataObject.getFirstRow("ADSActions");
            Long actionId = (Long) row.get("ACTION_ID");
            selectQuery = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));
            selectQuery.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), adsRoleId, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);
            dataObject = pers.get(selectQuery);
            if (dataObject.size("ADSRoleVsActions") > 0) {
                isActionAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isActionAvailable;
    }
}
