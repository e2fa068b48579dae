/*
 * Manages delegation roles: it reads the action tree, creates, copies and deletes roles, lists
 * them a page at a time, and exports that listing. Saving a role rewrites its ADSRoleVsActions
 * rows. updateRoleVsTabs then rebuilds the role's tab and left-menu rows from those actions, so it
 * must run after the action rows are written. getActionsHierarchy turns a flat, priority-sorted
 * set of ADSActions rows into a nested JSON tree, which both the settings view and the usage
 * summary read. The export provider calls getRoleDetails once per page until a page comes back
 * with no roles.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HDTRoleHandler {

    /**
     * Role name matched by isSuperAdminRole to block changes to the built-in role.
     */
    public static final String SUPER_ADMIN = "Super Admin";

    /**
     * Builds the full action tree with no depth limit. Any exception is only printed, so callers
     * get an empty array. If ADSActions has no top-level rows, getActionsHierarchy returns null,
     * so the result is null.
     */
    public static JSONArray getRoleSettings() {
        JSONArray roles = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            // Sorting the loaded rows by PRIORITY here sets the order of the siblings that
            // getActionsHierarchy reads from this DataObject.
            dObj.sortRows("ADSActions", new SortColumn[]{sortCol});
            roles = getActionsHierarchy(dObj, "ADSActions", null, 0, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return roles;
    }

    /**
     * Input must hold ROLE_NAME and an ACTIONS array of action ids, otherwise a JSONException is
     * thrown. If ROLE_ID is present the row is updated; if not, a new row is inserted. The audit
     * fields are added to this same object, which is later handed to updateRow, addJSONToTable and
     * the audit call.
     */
    public static void createOrUpdateRole(JSONObject roleDetails) throws Exception {
        roleDetails.put("CATEGORY_ID", HDTAuditHandler.ROLE);
        if (roleDetails.has("ROLE_ID")) {
            roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.MODIFIED);
            roleDetails.put("MODIFIED_TIME", System.currentTimeMillis());
            Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), QueryConstants.EQUAL);
            CommonUtil.updateRow("ADSRoles", crit, roleDetails);
        } else {
            // The new role row must exist first, because the action mappings and tab rows below
            // are keyed by the id returned here.
            roleDetails.put("ROLE_ID", CommonUtil.addJSONToTable("ADSRoles", "ROLE_ID", roleDetails));
            roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.CREATED);
        }
        WritableDataObject writableDo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleDetails.getLong("ROLE_ID"), QueryConstants.EQUAL);
        // Every existing action mapping for the role is removed before the new list is inserted,
        // so ACTIONS fully replaces the old set; an empty array leaves the role with no actions.
        CommonUtil.getPersistence().delete(crit);
        JSONArray actions = roleDetails.getJSONArray("ACTIONS");
        for (int i = 0; i < actions.length(); i++) {
            Row roleVsActions = new Row("ADSRoleVsActions");
            roleVsActions.set("ROLE_ID", roleDetails.getLong("ROLE_ID"));
            roleVsActions.set("ACTION_ID", actions.getLong(i));
            writableDo.addRow(roleVsActions);
        }
        CommonUtil.getPersistence().update(writableDo);
        // Writes ROLE_ID back as a long so later readers of this object see one type, whether it
        // came from the request or from the insert.
        roleDetails.put("ROLE_ID", roleDetails.getLong("ROLE_ID"));
        ArrayList userIds = RoleHandler.getAssociatedUserIds(roleDetails.getLong("ROLE_ID"));
        // Users who already hold this role get their session authorization refreshed, so the new
        // action set applies to their current sessions.
        if (userIds.size() > 0) {
            SessionListener.updateAuthObject(userIds);
        }
        // Must come after the update above, because updateRoleVsTabs reads the role's actions back
        // from ADSRoleVsActions.
        updateRoleVsTabs(roleDetails.getLong("ROLE_ID"));
        // MANAGED_ON carries the role name into the audit record.
        roleDetails.put("MANAGED_ON", roleDetails.getString("ROLE_NAME"));
        HDTAuditHandler.updateHDDAudit(roleDetails, true);
    }

    /**
     * Refuses deletion while any user is still associated with the role, and reports this with a
     * message key instead of text.
     */
    public static void deleteRole(Long roleId) throws Exception {
        JSONArray technicians = new JSONArray(RoleHandler.getAssociatedUsers(roleId));
        if (technicians.length() > 0) {
            throw new Exception("o365.delegation.hdt_role.cant_delete_role");
        }
        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
    }

    /**
     * Returns the role's row as ROLE_DETAILS, plus an ACTIONS array of the role's action ids, in
     * the same shape that createOrUpdateRole accepts.
     */
    public static JSONObject getRoleSettings(Long roleId) throws Exception {
        JSONObject roleDetails = new JSONObject();
        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);
        Row row = dO.getFirstRow("ADSRoles");
        roleDetails.put("ROLE_DETAILS", row.getAsJSON());
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
        JSONArray actions = new JSONArray();
        Iterator itr = dO.getRows("ADSRoleVsActions");
        while (itr.hasNext()) {
            row = (Row) itr.next();
            actions.put(row.get("ACTION_ID"));
        }
        roleDetails.put("ACTIONS", actions);
        return roleDetails;
    }

    /**
     * Rebuilds the role's O365RoleVsTab and O365RoleVsLHSMenu rows. It takes the role's actions
     * whose type name is TAB or LHS_MENU and matches each ACTION_NAME against TAB_NAME or
     * MENU_NAME. Both sets of new rows go into one DataObject and are saved together at the end.
     */
    public static void updateRoleVsTabs(Long roleId) throws Exception {
        WritableDataObject writableDo = new WritableDataObject();
        Criteria crit = new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(crit);
        ///////////// Adding Tabs //////////////////////
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // The join to ADSRoleVsActions restricts the results to actions granted to the role; the
        // join to ADSActionTypes allows filtering by type name.
        query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"},
                new String[]{"ACTION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ADSActions", "ADSActionTypes", new String[]{"ACTION_TYPE_ID"},
                new String[]{"TYPE_ID"}, Join.INNER_JOIN));
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "TAB", QueryConstants.EQUAL));
        query.setCriteria(crit);
        ArrayList selectedTabs = new ArrayList();
        DataObject dO = CommonUtil.getPersistence().get(query);
        Iterator itr = dO.getRows("ADSActions");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            selectedTabs.add(row.get("ACTION_NAME"));
        }
        // Action names are mapped to tab ids by name, so a TAB action with no O365Tabs row of the
        // same name adds no tab.
        crit = new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), selectedTabs.toArray(), QueryConstants.IN);
        dO = CommonUtil.getPersistence().get("O365Tabs", crit);
        Iterator itr1 = dO.getRows("O365Tabs");
        while (itr1.hasNext()) {
            Row row = (Row) itr1.next();
            Row roleVsTab = new Row("O365RoleVsTab");
            roleVsTab.set("ROLE_ID", roleId);
            roleVsTab.set("TAB_ID", row.get("TAB_ID"));
            writableDo.addRow(roleVsTab);
        }
        ////////// Adding LHS Menu ////////////
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSActionTypes", "TYPE_NAME"), "LHS_MENU", QueryConstants.EQUAL));
        // The same query object, with both joins, is reused; setCriteria replaces the TAB filter
        // with the LHS_MENU filter.
        query.setCriteria(crit);
        dO = CommonUtil.getPersistence().get(query);
        ArrayList delegatedLHS = new ArrayList();
        Iterator itr2 = dO.getRows("ADSActions");
        while (itr2.hasNext()) {
            Row row = (Row) itr2.next();
            String tab = row.get("ACTION_NAME").toString();
            delegatedLHS.add(tab);
        }
        Criteria deleteCrit = new Criteria(Column.getColumn("O365RoleVsLHSMenu", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        CommonUtil.getPersistence().delete(deleteCrit);
        crit = new Criteria(Column.getColumn("O365LHSPanelMenus", "MENU_NAME"), delegatedLHS.toArray(), QueryConstants.IN);
        dO = CommonUtil.getPersistence().get("O365LHSPanelMenus", crit);
        Iterator itr3 = dO.getRows("O365LHSPanelMenus");
        while (itr3.hasNext()) {
            Row row = (Row) itr3.next();
            Row roleVsMenu = new Row("O365RoleVsLHSMenu");
            roleVsMenu.set("ROLE_ID", roleId);
            roleVsMenu.set("MENU_ID", row.get("MENU_ID"));
            writableDo.addRow(roleVsMenu);
        }

        CommonUtil.getPersistence().update(writableDo);
    }

    /**
     * Creates a new role named by ROLE_NAME, with the description and action ids of the role given
     * by ROLE_ID. The copy has no ROLE_ID, so createOrUpdateRole takes its insert path and also
     * builds the tabs and menus and writes an audit entry.
     */
    public static void copyRole(JSONObject requestDetails) throws Exception {
        JSONObject roleDetails = new JSONObject();
        String roleName = requestDetails.getString("ROLE_NAME");
        Long roleId = requestDetails.getLong("ROLE_ID");
        Criteria crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", crit);
        Row row = dO.getFirstRow("ADSRoles");
        roleDetails.put("ROLE_NAME", roleName);
        // The description is read from the row's JSON form using the lowercase key, unlike the
        // uppercase column names used elsewhere.
        roleDetails.put("ROLE_DESCRIPTION", row.getAsJSON().get("role_description"));
        roleDetails.put("CREATION_TIME", System.currentTimeMillis());
        crit = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        dO = CommonUtil.getPersistence().get("ADSRoleVsActions", crit);
        JSONArray actions = new JSONArray();
        Iterator itr = dO.getRows("ADSRoleVsActions");
        while (itr.hasNext()) {
            row = (Row) itr.next();
            actions.put(row.get("ACTION_ID"));
        }
        roleDetails.put("ACTIONS", actions);
        createOrUpdateRole(roleDetails);
    }

    /**
     * Returns one page of roles plus NAVIGATION and export details. Roles can be filtered by a
     * substring of the role name and by a substring of a linked user's first name. Any exception
     * is only printed, so the returned object may lack NAVIGATION, and the export provider treats
     * that as a failure.
     */
    public static JSONObject getRoleDetails(JSONObject requestDetails) {
        JSONArray roles = null;
        JSONObject dataModel = null;
        try {
            dataModel = new JSONObject();
            int recPerPage = 10, pageNav = 1, startCount = 0, endCount = 0;
            recPerPage = requestDetails.has("RECORDS_PER_PAGE")
                    ? Integer.parseInt(requestDetails.getString("RECORDS_PER_PAGE")) : 10;
            pageNav = requestDetails.has("PAGE_NAVIGATION")
                    ? Integer.parseInt(String.valueOf(requestDetails.get("PAGE_NAVIGATION"))) : 1;
            boolean sortType = requestDetails.optBoolean("SORT_TYPE");
            Criteria crit = null;
            JSONObject roleObject = requestDetails.has("ROLE_DETAILS") ? requestDetails.getJSONObject("ROLE_DETAILS") : null;
            if (roleObject != null && roleObject.has("ROLE_NAME") && !roleObject.getString("ROLE_NAME").equals("")) {
                crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleObject.getString("ROLE_NAME"), QueryConstants.CONTAINS, false);
            }
            String userName = roleObject != null ? roleObject.optString("USER_NAME", "") : "";
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
            query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
            if (!userName.equals("")) {
                // The user-name filter joins roles to their delegated technicians and to AAAUser.
                // One role can then match several times, which is why the query is made distinct
                // below.
                query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"},
                        new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AAAUser", new String[]{"USER_ID"},
                        new String[]{"USER_ID"}, Join.INNER_JOIN));
                Criteria c = new Criteria(Column.getColumn("AAAUser", "FIRST_NAME"), userName, QueryConstants.CONTAINS, false);
                if (crit != null) {
                    crit = crit.and(c);
                } else {
                    crit = c;
                }
            }
            query.setDistinct(true);
            query.setCriteria(crit);
            // The total is counted before the range is set, so it covers every matching role and
            // not just this page.
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // A page of -1 asks for the last page. For example, 23 roles at 10 per page give 23/10
            // = 2 with remainder 3, so the page becomes 3. With exactly 20 roles the remainder is
            // 0 and the page stays 2.
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // The first row is 1-based: page 3 at 10 per page gives 10*3 - 10 + 1 = 21.
            startCount = (recPerPage * pageNav) - recPerPage + 1;
            // For exports the page arithmetic is overridden: EXPORT_START_COUNT becomes the first
            // row and EXPORT_END_COUNT becomes the row count of the range.
            if (requestDetails.has("EXPORT_START_COUNT")) {
                startCount = requestDetails.getInt("EXPORT_START_COUNT");
                recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
            }
            query.setRange(new Range(startCount, recPerPage));
            // optBoolean gives false when SORT_TYPE is absent, and that flag sets the ROLE_NAME
            // sort direction.
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSRoles", "ROLE_NAME"), sortType);
            query.addSortColumn(sortCol);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                roles = new JSONArray();
                Iterator techRows = dObj.getRows("ADSRoles");
                while (techRows.hasNext()) {
                    JSONObject roleDetails = new JSONObject();
                    Row techRow = (Row) techRows.next();
                    Long roleId = (Long) techRow.get("ROLE_ID");
                    roleDetails.put("ROLE_ID", roleId);
                    roleDetails.put("ROLE_NAME", techRow.get("ROLE_NAME"));
                    roleDetails.put("ROLE_DESC", techRow.get("ROLE_DESCRIPTION"));
                    // Each role's users are listed with the same user-name filter. When a filter
                    // is set and no user matches, the role is skipped and not counted in endCount.
                    JSONArray technicians = new JSONArray(RoleHandler.getAssociatedUsers(roleId, userName));
                    roleDetails.put("TECHNICIANS", technicians);
                    if (!userName.equals("") && technicians.length() <= 0) {
                        continue;
                    }
                    roles.put(roleDetails);
                    endCount++;
                }
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", (totalCount < 1) ? 0 : startCount);
            // The last row shown is derived from the rows actually added. For example, a start of
            // 21 with 3 roles kept gives 20 + 3 = 23.
            navigation.put("END_COUNT", (totalCount < 1) ? 0 : (startCount - 1) + endCount);
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            navigation.put("SORT_TYPE", sortType);
            dataModel.put("NAVIGATION", navigation);
            // If the page had no rows, roles is still null, and org.json's put with a null value
            // leaves ROLES out. The export loop uses that missing key to stop.
            dataModel.put("ROLES", roles);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_ROLES"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataModel;
    }

    /**
     * Throws when roleId is the row named Super Admin, and returns true otherwise. A true result
     * therefore means the role may be changed.
     */
    public static boolean isSuperAdminRole(Long roleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), SUPER_ADMIN, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL, false));
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", criteria);
        if (dO.size("ADSRoles") > 0) {
            throw new Exception("o365.delegation.roles.super_admin_cant_change");
        }
        return true;
    }

    /**
     * Throws when a role with exactly this name exists, and returns false otherwise. Callers use
     * the exception as the duplicate-name signal.
     */
    public static boolean isRoleNamePresent(String roleName) throws Exception {
        DataObject dO = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, QueryConstants.EQUAL, false));
        if (dO.size("ADSRoles") > 0) {
            throw new Exception("o365.delegation.hdt_roles.role_name_present");
        }
        return false;
    }

    /**
     * Recursively builds JSON entries for the rows of menuTable whose PARENT_ACTION_ID equals
     * menuId. Callers pass null for menuId to start from the top level. Each entry copies the
     * row's non-null columns and gets LEVEL, the current depth, starting at 0. It also gets DEPTH,
     * the height of the subtree below it measured through each entry's first child. It returns
     * null rather than an empty array when no rows match.
     */
    public static JSONArray getActionsHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth)
            throws JSONException, DataAccessException {
        JSONArray fLMenus = null;
        Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"), menuId, QueryConstants.EQUAL);
        // The order of siblings follows the order of the rows in dObj, so callers sort by PRIORITY
        // before calling.
        Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit);
        while (fLIt.hasNext()) {
            boolean hasSubMenu = false;
            JSONObject fLMDetails = new JSONObject();
            if (fLMenus == null) {
                fLMenus = new JSONArray();
            }
            Row fLR = fLIt.next();
            List<String> fLCs = fLR.getColumns();
            Long newMenuId = (Long) fLR.get("ACTION_ID");
            for (String column : fLCs) {
                if (fLR.get(column) != null) {
                    fLMDetails.put(column, fLR.get(column));
                }
            }
            // Recursion happens only when the row has at least one child and the depth limit
            // allows it. toDepth -1 means no limit. With toDepth 2, rows at levels 0 and 1 recurse
            // and rows at level 2 do not, so three levels are built. A row cut off by the limit
            // gets DEPTH 0 even if it has children.
            if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_ACTION_ID"),
                    newMenuId, QueryConstants.EQUAL)) != null && (toDepth == -1 || currentDepth < toDepth)) {
                JSONArray subMenu = getActionsHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth);
                if (subMenu != null && subMenu.length() > 0) {
                    if (subMenu.getJSONObject(0).has("DEPTH")) {
                        // DEPTH is one more than the first child's DEPTH. For example, a leaf has
                        // 0, its parent 1, and a grandparent 2.
                        fLMDetails.put("DEPTH", subMenu.getJSONObject(0).optInt("DEPTH") + 1);
                    } else {
                        fLMDetails.put("DEPTH", 0);
                    }
                    fLMDetails.put("SUB_MENU", subMenu);
                }
            } else {
                fLMDetails.put("DEPTH", 0);
            }
            fLMDetails.put("LEVEL", currentDepth);
            fLMenus.put(fLMDetails);
        }
        return fLMenus;
    }

    /**
     * Builds a usage summary as an array of single-key objects, one per role, mapping the role
     * name to its delegated actions. Roles whose CREATION_TIME is -1 are left out. Errors are only
     * printed, and whatever was collected so far is returned.
     */
    public static JSONArray metrackRoleDetails() {
        JSONArray roles = new JSONArray();
        try {
            DataObject roleDo = CommonUtil.getPersistence().get("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "CREATION_TIME"), -1, QueryConstants.NOT_EQUAL));
            if (roleDo.size("ADSRoles") > 0) {
                Iterator<Row> rolesIterator = roleDo.getRows("ADSRoles");
                while (rolesIterator.hasNext()) {
                    Row roleRow = rolesIterator.next();
                    Long roleId = (Long) roleRow.get("ROLE_ID");
                    JSONObject object = new JSONObject();
                    object.put((String) roleRow.get("ROLE_NAME"), getDelegatedActionsForMETrack(roleId));
                    roles.put(object);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return roles;
    }

    /**
     * Builds a tree of at most three levels from only the actions granted to the role, then
     * flattens it. Each top-level action that has children becomes an object mapping its name to a
     * list. For each second-level child, the list holds the names of that child's own children, or
     * the child's name if it has none. Top-level actions without children are left out. Because
     * the tree is built only from granted actions, a granted child whose parent is not granted
     * never appears.
     */
    private static JSONArray getDelegatedActionsForMETrack(Long roleId) {
        JSONArray array = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[]{"ACTION_ID"},
                    new String[]{"ACTION_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSRoleVsActions", "ADSRoles", new String[]{"ROLE_ID"},
                    new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            SortColumn sortCol = new SortColumn(Column.getColumn("ADSActions", "PRIORITY"), true);
            DataObject dObj = CommonUtil.getPersistence().get(query);
            dObj.sortRows("ADSActions", new SortColumn[]{sortCol});
            // If the role has no top-level action, getActionsHierarchy returns null, and the call
            // to length throws. The catch then returns an empty array.
            JSONArray roleDetails = getActionsHierarchy(dObj, "ADSActions", null, 0, 2);
            for (int i = 0; i < roleDetails.length(); i++) {
                JSONObject roleDetail = roleDetails.getJSONObject(i);
                if (roleDetail.has("SUB_MENU")) {
                    JSONObject roleToAdd = new JSONObject();
                    JSONArray subMenu1 = roleDetail.getJSONArray("SUB_MENU");
                    JSONArray contents = new JSONArray();
                    for (int j = 0; j < subMenu1.length(); j++) {
                        JSONObject subObject1 = subMenu1.getJSONObject(j);
                        if (subObject1.has("SUB_MENU")) {
                            JSONArray childArray = subObject1.getJSONArray("SUB_MENU");
                            for (int k = 0; k < childArray.length(); k++) {
                                contents.put(childArray.getJSONObject(k).getString("ACTION_NAME"));
                            }
                        } else {
                            contents.put(subObject1.getString("ACTION_NAME"));
                        }
                    }
                    roleToAdd.put(roleDetail.getString("ACTION_NAME"), contents);
                    array.put(roleToAdd);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    /**
     * Returns a provider that streams every matching role into the exporter. It reuses
     * getRoleDetails, so config takes the same filter and paging keys, and this provider changes
     * PAGE_NAVIGATION in that object.
     */
    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig) {
        return new ExportInterface.DataProvider() {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
                ReportExporter reportExporter = exportConfig.getReportExporter();
                // Paging always starts at page 1, whatever page the caller's config held.
                config.put("PAGE_NAVIGATION", 1);
                JSONArray roles = null;
                JSONObject details = null;
                do {
                    details = HDTRoleHandler.getRoleDetails(config);
                    // NAVIGATION is only missing when reading the page failed.
                    if (!details.has("NAVIGATION")) {
                        throw new Exception("Unable to read roles for export");
                    }
                    if (details.has("ROLES")) {
                        roles = details.getJSONArray("ROLES");
                        for (int i = 0; i < roles.length(); i++) {
                            JSONObject role = roles.getJSONObject(i);
                            // Values are placed by each column's columnIndex, so the order of
                            // exportColumns does not need to match the output order.
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                // The USER_NAME column comes from the role's TECHNICIANS array and
                                // is joined with comma and space. For example, two users A and B
                                // give "A, B". An empty array gives "-".
                                if (exportColumn.columnName.equalsIgnoreCase("USER_NAME")) {
                                    JSONArray technicians = role.getJSONArray("TECHNICIANS");
                                    String technician = "";
                                    if (technicians.length() > 0) {
                                        for (int k = 0; k < technicians.length() - 1; k++) {
                                            technician += technicians.getString(k) + ", ";
                                        }
                                        technician += technicians.getString(technicians.length() - 1);
                                    } else {
                                        technician = "-";
                                    }
                                    vals[exportColumn.columnIndex] = technician;
                                } else {
                                    vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
                                }
                            }
                            reportExporter.onNext(vals);
                        }
                        // Moves to the next page. The loop ends after a page without ROLES or with
                        // an empty ROLES array.
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    } else {
                        // Clearing details makes the while condition false when the page returned
                        // no ROLES key.
                        details = null;
                    }
                } while (roles != null && roles.length() != 0 && details != null && details.has("ROLES"));
                // Called only after the last page. If an exception escapes onStart, this is
                // skipped.
                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
            }
        };
    }
}
