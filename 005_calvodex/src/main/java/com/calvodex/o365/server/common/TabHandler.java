/*
 * Builds the JSON that drives the tabs and side menus from menu tables held in the database.
 * getLHSMenuDO and getQLMenuDO join a tab's menu table through the role, delegated-role and user
 * tables to the caller's user id and tab, and can narrow the rows to the model ids a user may see.
 * The JSON builders then detect which menu table a DataObject holds and walk its PARENT_MENU_ID
 * links into nested trees, parent lists or leaf lists. getLHS, getReportLHS, getTasksLHS and
 * getAuditLHS combine these into one data model per tab, reading permissions from the
 * authorization object returned by HDTAuthHandler.getAuthObject(). Every method is static and
 * keeps nothing between calls; failures are printed and usually surface as null results.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers fetch a DataObject with getLHSMenuDO or getQLMenuDO first and pass it to the JSON
 * builders, which pick the menu table by checking which one the DataObject contains.
 */
public class TabHandler {

    /**
     * Menu tables per tab. The reports, management and audit tables carry a model column
     * (REPORT_ID, TASK_ID, REPORT_PROFILE_ID) that the hierarchy copies as MODEL_ID;
     * LHS_MENU_TABLE is the fallback for every other tab.
     */
    private static final String REPORTS_MENU_TABLE = "O365ReportLHSPanelMenus";
    private static final String LHS_MENU_TABLE = "O365LHSPanelMenus";

    /**
     * Quick-link tables read by getQLMenuDO and getQLMenu; getQLMenu treats any DataObject without
     * REPORTS_QL_TABLE as holding MGMT_QL_MENU.
     */
    private static final String REPORTS_QL_TABLE = "O365ReportQLMenus";
    public static final String MGMT_MENU_TABLE = "O365MgmtLHSPanelMenus";
    public static final String MGMT_QL_MENU = "O365MgmtQLMenus";
    public static final String AUDIT_MENU_TABLE = "O365ProfileLHSPanelMenus";

    /**
     * Used only by getAuditLHS; every other method reports failures with printStackTrace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns one JSON object per O365Tabs row read for this user, holding the row's non-null
     * columns, with TAB_DISPLAY_NAME used as a resource bundle key and replaced by its localized
     * text. Returns null when no tab row is found or the read fails.
     */
    public static JSONArray getMainTabs(Long userId) {
        JSONArray tabList = null;
        try {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("AaaUser");
            tableList.add("ADSRoles");
            tableList.add("ADSTechnicianDelegatedRoles");
            tableList.add("O365Tabs");
            tableList.add("O365RoleVsTab");
            // Reads the five listed tables restricted by the user id criterion; only the O365Tabs
            // rows are turned into JSON below.
            DataObject dataObject = CommonUtil.getPersistence().get(tableList, c);
            Row row;
            JSONObject tabDetails;
            for (Iterator<Row> it = dataObject.getRows("O365Tabs"); it.hasNext(); ) {
                // Created lazily, so a user with no tab rows gets null rather than an empty array.
                if (tabList == null) {
                    tabList = new JSONArray();
                }
                tabDetails = new JSONObject();
                row = it.next();
                List<String> columns = row.getColumns();
                for (String column : columns) {
                    if (row.get(column) != null) {
                        if (column.equals("TAB_DISPLAY_NAME")) {
                            tabDetails.put(column, rb.getString((String) row.get(column)));
                        } else {
                            tabDetails.put(column, row.get(column));
                        }
                    }
                }
                tabList.put(tabDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tabList;
    }

    /**
     * Convenience overloads: a null criteria or null actions means no extra filter of that kind.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName) {
        return getLHSMenuDO(userId, tabName, null, null);
    }

    public static DataObject getLHSMenuDO(Long userId, String tabName, ArrayList actions) {
        return getLHSMenuDO(userId, tabName, null, actions);
    }

    /**
     * Builds and runs the menu query for one tab. The criteria ties AaaUser.USER_ID to userId
     * through inner joins over the roles, so only menus of tabs linked to one of the user's
     * delegated roles come back; crit is AND-ed on at the end, and actions narrows rows by menu
     * name (ADMIN, DELEGATION) or by model id (other tabs). Rows are sorted by PRIORITY ascending;
     * any exception yields null.
     */
    public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {

        try {
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            if (tabName != null) {
                c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabName, QueryConstants.EQUAL));
            }

            String menuTable = LHS_MENU_TABLE;

            SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable));

            // ADMIN and DELEGATION menus are granted per role through O365RoleVsLHSMenu, so both
            // the menu and its tab must be linked to a role. actions is OR-ed with the whole user
            // and tab criteria, so a row whose MENU_NAME is in actions also satisfies it.
            if (tabName.equals("ADMIN") || tabName.equals("DELEGATION")) {
                if (actions != null) {
                    c = c.or(new Criteria(Column.getColumn(menuTable, "MENU_NAME"), actions.toArray(), QueryConstants.IN));
                }
                query.addJoin(new Join(menuTable, "O365RoleVsLHSMenu", new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsLHSMenu", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
            } else {
                // Model-based tabs: the menu table and the column holding permitted ids are chosen
                // by tab name; an unmatched name keeps LHS_MENU_TABLE and an empty column name.
                String column = "";
                if (tabName.equals("REPORTS")) {
                    column = "REPORT_ID";
                    menuTable = REPORTS_MENU_TABLE;
                } else if (tabName.equals("MANAGEMENT")) {
                    menuTable = MGMT_MENU_TABLE;
                    column = "TASK_ID";
                } else if (tabName.equalsIgnoreCase("AUDIT")) {
                    column = "REPORT_PROFILE_ID";
                    menuTable = AUDIT_MENU_TABLE;
                }

                // Rebuilt on the chosen table, because the query created above is rooted on
                // LHS_MENU_TABLE.
                query = new SelectQueryImpl(Table.getTable(menuTable));

                // Only non-super-admins are filtered, and AUDIT is skipped because getAuditLHS
                // passes its profile limits in crit. A row passes when its model id is in actions,
                // when it has no model id (the hierarchy keeps such rows only if they have
                // children), or, for REPORTS, when its USER_ID is this user.
                if (actions != null && !HDTAuthHandler.getAuthObject().isSuperAdmin && !tabName.equalsIgnoreCase("AUDIT")) {
                    Criteria c1 = new Criteria(Column.getColumn(menuTable, column), actions.toArray(), QueryConstants.IN);
                    if (tabName.equalsIgnoreCase("REPORTS")) {
                        c1 = c1.or(new Criteria(Column.getColumn(menuTable, "USER_ID"), userId, QueryConstants.EQUAL));
                    }
                    c1 = c1.or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL));
                    c = c.and(c1);
                }
                // Model tables reach roles through the tab they belong to, so every menu of a tab
                // is visible to any role that has the tab.
                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            }

            if (crit != null) {
                c = c.and(crit);
            }

            // A null table with "*" selects every column of every joined table; the later builders
            // find the menu table in the result with containsTable.
            query.addSelectColumn(Column.getColumn(null, "*"));

            // Common tail of the join chain: roles to the technician's delegated roles to AaaUser,
            // plus O365RoleVsTab to O365Tabs so the USER_ID and TAB_NAME conditions have columns
            // to apply to.
            query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));

            query.setCriteria(c);
            DataObject dObj = CommonUtil.getPersistence().get(query);

            // Sorting the DataObject in place fixes the order in which later getRows calls return
            // siblings, which becomes the menu order in the JSON.
            SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
            dObj.sortRows(menuTable, new SortColumn[]{sortCol});

            return dObj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DataObject getQLMenuDO(Long userId, String tabName, ArrayList actions) {
        return getQLMenuDO(userId, tabName, null, actions);
    }

    /**
     * Quick-link counterpart of getLHSMenuDO for REPORTS and MANAGEMENT, using the QL tables and
     * the same role join chain.
     */
    public static DataObject getQLMenuDO(Long userId, String tabName, Criteria crit, ArrayList actions) {

        try {
            Criteria c = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("O365Tabs", "TAB_NAME"), tabName, QueryConstants.EQUAL));

            if (crit != null) {
                c = c.and(crit);
            }

            String menuTable = null;
            String column = "";

            if (tabName.equals("REPORTS")) {
                menuTable = REPORTS_QL_TABLE;
                column = "REPORT_ID";
                // Criteria calls nest left to right, so the result reads (user, tab, crit AND no
                // USER_ID) OR USER_ID equals userId: rows without an owner plus the user's own
                // rows.
                c = c.and(new Criteria(Column.getColumn(menuTable, "USER_ID"), null, QueryConstants.EQUAL));
                c = c.or(new Criteria(Column.getColumn(menuTable, "USER_ID"), userId, QueryConstants.EQUAL));
            } else if (tabName.equals("MANAGEMENT")) {
                menuTable = MGMT_QL_MENU;
                column = "TASK_ID";
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(menuTable));

            if (menuTable != null) {
                query = new SelectQueryImpl(Table.getTable(menuTable));

                // Applied after the REPORTS owner condition, so for non-super-admins it narrows
                // both ownerless and owned rows to model ids in actions or rows with no model id.
                if (actions != null && !HDTAuthHandler.getAuthObject().isSuperAdmin) {
                    c = c.and(new Criteria(Column.getColumn(menuTable, column), actions.toArray(), QueryConstants.IN)
                            .or(new Criteria(Column.getColumn(menuTable, column), null, QueryConstants.EQUAL)));
                }

                query.addJoin(new Join(menuTable, "O365RoleVsTab", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));
                query.addJoin(new Join("O365RoleVsTab", "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));

            }

            query.addSelectColumn(Column.getColumn(null, "*"));

            query.addJoin(new Join("ADSRoles", "ADSTechnicianDelegatedRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ADSTechnicianDelegatedRoles", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("O365RoleVsTab", "O365Tabs", new String[]{"TAB_ID"}, new String[]{"TAB_ID"}, Join.INNER_JOIN));

            query.setCriteria(c);
            DataObject dObj = CommonUtil.getPersistence().get(query);

            SortColumn sortCol = new SortColumn(Column.getColumn(menuTable, "PRIORITY"), true);
            dObj.sortRows(menuTable, new SortColumn[]{sortCol});

            return dObj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the tab's menus with no extra criteria or actions and returns the full-depth tree, or
     * null on failure.
     */
    public static JSONArray getLHSMenu(Long userId, String tabName) {
        try {
            DataObject dObj = getLHSMenuDO(userId, tabName);
            return getLHSMenu(dObj, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts a DataObject from getLHSMenuDO into a nested menu tree; depth -1 means no limit,
     * otherwise deeper levels are left out. The menu table is found by probing reports, management
     * and audit in that order, so a DataObject is expected to hold just one of them.
     */
    public static JSONArray getLHSMenu(DataObject dObj, int depth) {
        JSONArray fLMenus = null;

        try {
            String menuTable;
            Boolean isModelBased = false;

            if (dObj.containsTable(REPORTS_MENU_TABLE)) {
                // Report menus are ordered by USER_ID before PRIORITY, which keeps rows with the
                // same owner value together among siblings.
                SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "USER_ID"), true);
                SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_MENU_TABLE, "PRIORITY"), true);
                dObj.sortRows(REPORTS_MENU_TABLE, new SortColumn[]{savedReportSortCol, sortCol});
                menuTable = REPORTS_MENU_TABLE;
                // Model-based tables keep leaf entries only when they carry a MODEL_ID; see the
                // filter in getMenuHierarchy.
                isModelBased = true;
            } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
                SortColumn sortCol = new SortColumn(Column.getColumn(MGMT_MENU_TABLE, "PRIORITY"), true);
                dObj.sortRows(MGMT_MENU_TABLE, new SortColumn[]{sortCol});
                menuTable = MGMT_MENU_TABLE;
                isModelBased = true;
            } else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
                menuTable = AUDIT_MENU_TABLE;
                isModelBased = true;
            } else {
                menuTable = LHS_MENU_TABLE;
            }

            fLMenus = getMenuHierarchy(dObj, menuTable, null, depth, isModelBased);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fLMenus;
    }

    /**
     * Quick-link version of getLHSMenu; both QL tables are treated as model-based.
     */
    public static JSONArray getQLMenu(DataObject dObj, int depth) {
        JSONArray fLMenus = null;

        try {
            String menuTable;
            Boolean isModelBased = false;

            if (dObj.containsTable(REPORTS_QL_TABLE)) {
                SortColumn savedReportSortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "USER_ID"), true);
                SortColumn sortCol = new SortColumn(Column.getColumn(REPORTS_QL_TABLE, "PRIORITY"), true);
                dObj.sortRows(REPORTS_QL_TABLE, new SortColumn[]{savedReportSortCol, sortCol});
                menuTable = REPORTS_QL_TABLE;
                isModelBased = true;
            } else {
                menuTable = MGMT_QL_MENU;
                isModelBased = true;
            }

            fLMenus = getMenuHierarchy(dObj, menuTable, null, depth, isModelBased);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fLMenus;
    }

    /**
     * Starts the walk at entries whose PARENT_MENU_ID equals menuId (null for the top level) at
     * depth 0.
     */
    private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int toDepth, Boolean isModelBased) throws JSONException, DataAccessException {
        return getMenuHierarchy(dObj, menuTable, menuId, 0, toDepth, isModelBased);
    }

    /**
     * Recursively builds the JSON for all rows whose parent is menuId. Each entry carries its
     * non-null columns, MODEL_ID copied from whichever model column it has, LEVEL (its distance
     * from the top, 0 for roots) and DEPTH (levels below it, taken from its first child). For a
     * chain A, B, C, the DEPTH values are 2, 1, 0 and the LEVEL values 0, 1, 2. Returns null when
     * no row matches.
     */
    private static JSONArray getMenuHierarchy(DataObject dObj, String menuTable, Long menuId, int currentDepth, int toDepth, Boolean isModelBased) throws JSONException, DataAccessException {
        JSONArray fLMenus = null;
        // The same DataObject is filtered in memory at every level, so no further queries run and
        // sibling order follows the earlier sortRows.
        Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), menuId, QueryConstants.EQUAL);
        for (Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit); fLIt.hasNext(); ) {
            boolean hasSubMenu = false;
            JSONObject fLMDetails = new JSONObject();
            if (fLMenus == null) {
                fLMenus = new JSONArray();
            }
            Row fLR = fLIt.next();
            List<String> fLCs = fLR.getColumns();
            Long newMenuId = (Long) fLR.get("MENU_ID");

            for (String column : fLCs) {
                if (fLR.get(column) != null) {
                    if (column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID")) {
                        fLMDetails.put("MODEL_ID", fLR.get(column));
                    }
                    // QUERY_PARAMS holds JSON text and is nested as an object; text that does not
                    // parse throws JSONException, which propagates out of the whole walk.
                    if (column.equalsIgnoreCase("QUERY_PARAMS")) {
                        JSONObject jobj = new JSONObject((String) fLR.get(column));
                        fLMDetails.put(column, jobj);
                    } else {
                        fLMDetails.put(column, fLR.get(column));
                    }

                }
                // Sits outside the null check, so IS_SAVED_REPORT is written for every row of a
                // table with a USER_ID column: true only when the row has an owner.
                if (column.equals("USER_ID")) {
                    fLMDetails.put("IS_SAVED_REPORT", fLR.get("USER_ID") != null);
                }
            }
            // Recurses only when the row has a child row and the limit allows; with toDepth 1 the
            // roots (level 0) and their children (level 1) are built and grandchildren are cut
            // off. A row whose subtree comes back empty gets no DEPTH key, which optInt later
            // reads as 0.
            if (dObj.getRow(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), newMenuId, QueryConstants.EQUAL)) != null &&
                    (toDepth == -1 || (currentDepth < toDepth))) {
                JSONArray subMenu = getMenuHierarchy(dObj, menuTable, newMenuId, currentDepth + 1, toDepth, isModelBased);
                if (subMenu != null && subMenu.length() > 0) {
                    hasSubMenu = true;
                    if (subMenu.getJSONObject(0).has("DEPTH")) {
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
            // Keeps an entry when it has a SUB_MENU, or when it has LINK_TO and, for model-based
            // tables, a MODEL_ID; FILTERED_REPORTS is kept only with a SUB_MENU. A branch whose
            // children are all dropped disappears too unless it qualifies by LINK_TO. MENU_NAME
            // must be present, since getString throws on a missing key.
            if ((fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") && fLMDetails.has("SUB_MENU")) ||
                    (!fLMDetails.getString("MENU_NAME").equalsIgnoreCase("FILTERED_REPORTS") && (fLMDetails.has("SUB_MENU") || fLMDetails.has("LINK_TO") && ((fLMDetails.has("MODEL_ID") && isModelBased) || !isModelBased)))) {
                fLMenus.put(fLMDetails);
            }
        }

        return fLMenus;
    }

    /**
     * Returns the entries that directly parent leaves, for menus up to three levels deep: for each
     * top-level row, its children that have children of their own, or the top-level row itself if
     * none has. With A over B over C and A over D, only B is listed; with A over D alone, A is
     * listed. Null when there are no top-level rows.
     */
    public static JSONArray getParentMenus(DataObject dObj) {

        JSONArray parentNodes = null;
        try {
            String menuTable = null;

            if (dObj.containsTable(REPORTS_MENU_TABLE)) {
                menuTable = REPORTS_MENU_TABLE;
            } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
                menuTable = MGMT_MENU_TABLE;
            } else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
                menuTable = AUDIT_MENU_TABLE;
            } else {
                menuTable = LHS_MENU_TABLE;
            }

            // Equality with null selects rows with no parent, the top level.
            Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.EQUAL);
            JSONObject menus;
            Row fLR;
            Row sLR;
            Criteria tLCrit;
            boolean isMoreLevelAvail = false;

            for (Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit); fLIt.hasNext(); ) {
                fLR = fLIt.next();

                if (parentNodes == null) {
                    parentNodes = new JSONArray();
                }
                // Reset per top-level row so each decides on its own whether it is listed.
                isMoreLevelAvail = false;

                Criteria sLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), fLR.get("MENU_ID"), QueryConstants.EQUAL);
                for (Iterator<Row> sLIt = dObj.getRows(menuTable, sLCrit); sLIt.hasNext(); ) {
                    sLR = sLIt.next();

                    tLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), sLR.get("MENU_ID"), QueryConstants.EQUAL);

                    if (dObj.getRow(menuTable, tLCrit) != null) {
                        menus = new JSONObject();

                        fillJSON(sLR, sLR.getColumns(), menus);
                        parentNodes.put(menus);
                        isMoreLevelAvail = true;
                    }
                }

                if (!isMoreLevelAvail) {
                    menus = new JSONObject();
                    fillJSON(fLR, fLR.getColumns(), menus);
                    parentNodes.put(menus);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return parentNodes;
    }

    public static JSONArray getChildMenus(DataObject dObj) {
        return getChildMenus(dObj, null);
    }

    /**
     * Returns the leaves below the top level: rows that have a parent but are no row's parent,
     * optionally narrowed by crit. With A over B over C and A over D, C and D are returned. Null
     * when none match or on failure.
     */
    public static JSONArray getChildMenus(DataObject dObj, Criteria crit) {

        JSONArray childMenus = null;

        try {

            String menuTable = null;

            if (dObj.containsTable(REPORTS_MENU_TABLE)) {
                menuTable = REPORTS_MENU_TABLE;
            } else if (dObj.containsTable(MGMT_MENU_TABLE)) {
                menuTable = MGMT_MENU_TABLE;
            } else if (dObj.containsTable(AUDIT_MENU_TABLE)) {
                menuTable = AUDIT_MENU_TABLE;
            } else {
                menuTable = LHS_MENU_TABLE;
            }

            // First pass gathers every parent id in use; the NOT_IN test below then drops any row
            // that has children.
            List parentMenuIDs = new ArrayList();

            Iterator<Row> pIt = dObj.getRows(menuTable, new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.NOT_EQUAL));

            Row pR;
            while (pIt.hasNext()) {
                pR = pIt.next();

                parentMenuIDs.add(pR.get("PARENT_MENU_ID"));

            }

            Criteria fLCrit = new Criteria(Column.getColumn(menuTable, "PARENT_MENU_ID"), null, QueryConstants.NOT_EQUAL);

            fLCrit = fLCrit.and(new Criteria(Column.getColumn(menuTable, "MENU_ID"), parentMenuIDs.toArray(), QueryConstants.NOT_IN));

            if (crit != null) {
                fLCrit = fLCrit.and(crit);
            }

            Row fLR;

            for (Iterator<Row> fLIt = dObj.getRows(menuTable, fLCrit); fLIt.hasNext(); ) {
                fLR = fLIt.next();
                JSONObject menus = new JSONObject();
                fillJSON(fLR, fLR.getColumns(), menus);
                if (childMenus == null) {
                    childMenus = new JSONArray();
                }
                childMenus.put(menus);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return childMenus;
    }

    public static JSONObject getLHS(Long userId, String tabName) {
        return getLHS(userId, tabName, null);
    }

    /**
     * Generic LHS model: the full MENUS tree plus PARENT_MENUS and CHILD_MENUS, all built from one
     * DataObject; null on failure.
     */
    public static JSONObject getLHS(Long userId, String tabName, ArrayList actions) {
        try {
            DataObject dObj = getLHSMenuDO(userId, tabName, actions);
            JSONObject dataModel = new JSONObject();
            dataModel.put("MENUS", getLHSMenu(dObj, -1));
            dataModel.put("PARENT_MENUS", getParentMenus(dObj));
            dataModel.put("CHILD_MENUS", getChildMenus(dObj));
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Assembles the Reports model: QL_MENU, QL_BLOCKED, QL_BLOCKED_T, TOP_MENU, DEFAULT_MODEL and
     * CHILD_MENUS. Non-super-admins are limited to the report ids keyed in reportsVsAccountIds;
     * super admins pass null and see every report linked to their roles. Returns null if any step
     * throws, including when TOP_MENU ends up empty.
     */
    public static JSONObject getReportLHS(Long userId) {
        try {
            ArrayList reportIds = null;
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            if (!authObject.isSuperAdmin) {
                reportIds = new ArrayList(authObject.reportsVsAccountIds.keySet());
            }
            DataObject dObj = getLHSMenuDO(userId, "REPORTS", reportIds);
            DataObject qlDO = getQLMenuDO(userId, "REPORTS", reportIds);
            JSONObject dataModel = new JSONObject();
            JSONArray qlmenus;

            qlmenus = new JSONArray();
            JSONObject topMenuObject = null;

            JSONArray menus = getLHSMenu(dObj, -1);

            // QL_MENU flattens the second level: each child of a top-level entry becomes one item.
            // NO_LOWER_BRANCHES marks items with DEPTH below 2, those with at most one level of
            // entries under them.
            for (int i = 0; menus != null && i < menus.length(); i++) {
                topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus.put(subMenuEl);
                    }
                }
            }
            dataModel.put("QL_MENU", qlmenus);

            // QL MENU BLOCKED
            JSONArray qlmenus_c = new JSONArray();

            // Each section calls getLHSMenu again because the loops edit the JSON in place
            // (NO_LOWER_BRANCHES, block rewriting, SUB_MENU removal); a fresh tree keeps those
            // edits out of the other sections.
            JSONArray menus1 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus1.length(); i++) {
                topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        // The item's children are grouped in blocks of five; with seven leaf
                        // children the SUB_MENU becomes two arrays of five and two, which
                        // setUIParams then counts.
                        if (subMenuEl.has("SUB_MENU")) {
                            JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                            elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
                            subMenuEl.put("SUB_MENU", elSubMenu);
                        }
                        qlmenus_c.put(subMenuEl);
                    }
                }

            }
            // Adds block count and width fields to the DEPTH 1 items just blocked.
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", qlmenus_c);

            // QL MENU BLOCKED TOP
            JSONArray qlmenus_cc = new JSONArray();

            // QL_BLOCKED_T comes from the quick-link DataObject: second-level items are gathered
            // as above, then the whole list is grouped in blocks of five.
            JSONArray menus2 = getQLMenu(qlDO, -1);
            for (int i = 0; i < menus2.length(); i++) {
                topMenuObject = menus2.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus_cc.put(subMenuEl);
                    }
                }

            }
            dataModel.put("QL_BLOCKED_T", breakArrayIntoBlocks(qlmenus_cc, 5));

            // TOP MENU
            JSONArray topMenu = new JSONArray();

            // TOP_MENU keeps top-level entries at least two levels deep and strips SUB_MENU from
            // their children that have children, so each kept entry shows only itself and its
            // children.
            JSONArray menus3 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus3.length(); i++) {
                JSONObject classiObject = menus3.getJSONObject(i);
                if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
                    JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1) {
                            subMenuEl.remove("SUB_MENU");
                        }
                    }
                    topMenu.put(classiObject);
                }
            }
            dataModel.put("TOP_MENU", topMenu);
            // DEFAULT_MODEL is the MENU_ID of the first child of the first TOP_MENU entry, so it
            // follows the PRIORITY order of the query.
            dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));

            dataModel.put("CHILD_MENUS", getChildMenus(dObj));
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Groups leaf entries into arrays of at most i items, with k tracking how full the current
     * block is. When any entry has its own SUB_MENU, that nested array is blocked recursively and
     * the original array is returned, discarding the blocks built here. With i 5 and seven leaves,
     * k runs 0 to 4 for the first block; at the sixth leaf k is 5, drops to 0, the full block is
     * stored and a new one started, giving blocks of 5 and 2.
     */
    private static JSONArray breakArrayIntoBlocks(JSONArray qlmenus, int i) throws JSONException {
        JSONArray blockedArray = new JSONArray();
        JSONArray block = null;
        boolean returnOrg = false;
        int k = 0;
        for (int j = 0; j < qlmenus.length(); j++) {
            JSONObject menuObj = qlmenus.getJSONObject(j);
            if (menuObj.has("SUB_MENU")) {
                JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
                subMenuArr = breakArrayIntoBlocks(subMenuArr, i);
                menuObj.put("SUB_MENU", subMenuArr);
                returnOrg = true;
            } else {
                if (k < i) {
                    if (block == null) {
                        block = new JSONArray();
                    }
                    block.put(menuObj);
                } else {
                    // k also counts entries with SUB_MENU, which only affects blocks that are then
                    // discarded.
                    k = k - i;
                    blockedArray.put(block);
                    block = new JSONArray();
                    block.put(menuObj);
                }
            }
            k++;
        }
        // Stores the last, possibly short block; an empty input leaves block null and returns an
        // empty array.
        if (block != null) {
            blockedArray.put(block);
        }
        if (returnOrg){
            return qlmenus;
        }
        return blockedArray;
    }

    /**
     * Walks the blocked tree: an entry with DEPTH 1 gets BLOCK_COUNT, the number of blocks in its
     * SUB_MENU, a MENU_WIDTH of three per block and a SUB_MENU_WIDTH of 12 divided by the count
     * with integer division; deeper entries are descended into. Two blocks give 6 and 6, three
     * blocks 9 and 4. DEPTH 0 entries are left unchanged.
     */
    private static void setUIParams(JSONArray ql_blocked) throws JSONException {

        for (int i = 0; i < ql_blocked.length(); i++) {
            JSONObject menuObj = ql_blocked.getJSONObject(i);
            if (menuObj.optInt("DEPTH") == 1) {
                JSONArray subMenuArr = menuObj.getJSONArray("SUB_MENU");
                int block_count = subMenuArr.length();
                menuObj.put("BLOCK_COUNT", block_count);
                menuObj.put("MENU_WIDTH", block_count * 3);
                menuObj.put("SUB_MENU_WIDTH", 12 / block_count);
            } else if (menuObj.optInt("DEPTH") > 1) {
                setUIParams(menuObj.getJSONArray("SUB_MENU"));
            }
        }
    }

    /**
     * Copies a row's non-null columns into obj, adding MODEL_ID and IS_SAVED_REPORT as
     * getMenuHierarchy does, but leaves QUERY_PARAMS as text and adds no LEVEL, DEPTH or SUB_MENU.
     * Errors are printed and leave obj partly filled.
     */
    private static void fillJSON(Row row, List<String> columns, JSONObject obj) {
        try {
            for (String column : columns) {
                if (row.get(column) != null) {
                    obj.put(column, row.get(column));
                }
                if (column.equalsIgnoreCase("REPORT_ID") || column.equalsIgnoreCase("REPORT_PROFILE_ID") || column.equalsIgnoreCase("TASK_ID")) {
                    obj.put("MODEL_ID", row.get(column));
                }
                if (column.equals("USER_ID")) {
                    obj.put("IS_SAVED_REPORT", row.get("USER_ID") != null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a report menu's MENU_ID by MENU_NAME in the reports LHS table, taking the first
     * matching row; returns null when no row matches or the read fails.
     */
    public static Object getReportLHSMenuId(String menuName) {
        DataObject dataObj = null;
        Row reportRow = null;
        Long menuId = null;
        try {
            Column col = Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME");
            Criteria criteria = new Criteria(col, menuName, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get("O365ReportLHSPanelMenus", criteria);
            reportRow = dataObj.getFirstRow("O365ReportLHSPanelMenus");
            menuId = (Long) reportRow.get("MENU_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuId;
    }

    /**
     * Same lookup against the reports quick-link table.
     */
    public static Object getReportQLMenuId(String menuName) {
        DataObject dataObj = null;
        Row reportRow = null;
        Long menuId = null;
        try {
            Column col = Column.getColumn(REPORTS_QL_TABLE, "MENU_NAME");
            Criteria criteria = new Criteria(col, menuName, QueryConstants.EQUAL);
            dataObj = CommonUtil.getPersistence().get(REPORTS_QL_TABLE, criteria);
            reportRow = dataObj.getFirstRow(REPORTS_QL_TABLE);
            menuId = (Long) reportRow.get("MENU_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuId;
    }

    /**
     * Management counterpart of getReportLHS, producing the same keys from MGMT_MENU_TABLE and
     * MGMT_QL_MENU; non-super-admins are limited to the task ids keyed in tasksVsAccountId.
     */
    public static JSONObject getTasksLHS(Long userId) {
        try {
            ArrayList actions = null;
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            if (!authObject.isSuperAdmin) {
                actions = new ArrayList(authObject.tasksVsAccountId.keySet());
            }
            DataObject dObj = getLHSMenuDO(userId, "MANAGEMENT", actions);
            DataObject qlDO = getQLMenuDO(userId, "MANAGEMENT", actions);
            JSONObject dataModel = new JSONObject();
            JSONArray qlmenus;

            qlmenus = new JSONArray();
            JSONObject topMenuObject = null;

            JSONArray menus = getLHSMenu(dObj, -1);

            for (int i = 0; i < menus.length(); i++) {
                topMenuObject = menus.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus.put(subMenuEl);
                    }
                }
            }
            dataModel.put("QL_MENU", qlmenus);

            // QL MENU BLOCKED
            JSONArray qlmenus_c = new JSONArray();

            JSONArray menus1 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus1.length(); i++) {
                topMenuObject = menus1.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        // Same blocking of five as in getReportLHS; setUIParams then sizes the
                        // DEPTH 1 items.
                        if (subMenuEl.has("SUB_MENU")) {
                            JSONArray elSubMenu = subMenuEl.getJSONArray("SUB_MENU");
                            elSubMenu = breakArrayIntoBlocks(elSubMenu, 5);
                            subMenuEl.put("SUB_MENU", elSubMenu);
                        }
                        qlmenus_c.put(subMenuEl);
                    }
                }

            }
            setUIParams(qlmenus_c);
            dataModel.put("QL_BLOCKED", qlmenus_c);

            // QL MENU BLOCKED TOP
            JSONArray qlmenus_cc = new JSONArray();

            JSONArray menus2 = getQLMenu(qlDO, -1);
            for (int i = 0; i < menus2.length(); i++) {
                topMenuObject = menus2.getJSONObject(i);
                if (topMenuObject.has("SUB_MENU")) {
                    JSONArray subMenu = topMenuObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.optInt("DEPTH") < 2) {
                            subMenuEl.put("NO_LOWER_BRANCHES", true);
                        }
                        qlmenus_cc.put(subMenuEl);
                    }
                }

            }
            dataModel.put("QL_BLOCKED_T", breakArrayIntoBlocks(qlmenus_cc, 5));

            // TOP MENU
            JSONArray topMenu = new JSONArray();

            JSONArray menus3 = getLHSMenu(dObj, -1);
            for (int i = 0; i < menus3.length(); i++) {
                JSONObject classiObject = menus3.getJSONObject(i);
                if (classiObject.has("SUB_MENU") && classiObject.optInt("DEPTH") >= 2) {
                    JSONArray subMenu = classiObject.getJSONArray("SUB_MENU");
                    for (int j = 0; j < subMenu.length(); j++) {
                        JSONObject subMenuEl = subMenu.getJSONObject(j);
                        if (subMenuEl.has("SUB_MENU") && subMenuEl.optInt("DEPTH") >= 1) {
                            subMenuEl.remove("SUB_MENU");
                        }
                    }
                    topMenu.put(classiObject);
                }
            }
            dataModel.put("TOP_MENU", topMenu);
            // DEFAULT_MODEL is a MENU_ID here too, taken from the first child of the first
            // TOP_MENU entry, not a TASK_ID.
            dataModel.put("DEFAULT_MODEL", topMenu.getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getInt("MENU_ID"));

            dataModel.put("CHILD_MENUS", getChildMenus(dObj));
            return dataModel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** LHS of the content search (security) profiles: the profile menus of params' PROFILE_TYPE. */
    public static JSONObject getSecurityLHS(Long userId, JSONObject params) {
        return getAuditLHS(userId, params);
    }

    /**
     * Builds the audit profile model: QL_MENU (the full tree), DEFAULT_MODEL and CHILD_MENUS. With
     * params, menus are narrowed to one account (O365_ACCOUNT_ID or the default account),
     * optionally one PROFILE_TYPE, and, for users who are neither super admin of that account nor
     * default admin, to the rows they may see. With null params only the role joins apply. Returns
     * null on failure.
     */
    public static JSONObject getAuditLHS(Long userId, JSONObject params){
        JSONObject dataModel = null;
        ArrayList actions = null;
        HashMap reportProfiles = null;
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            reportProfiles = authObject.reportProfilesVsAccountId;

            Criteria crit = null;
            Long profileType = ProfileHandler.AUDIT_PROFILE;
            Long accId = null;
            if (params != null) {
                Office365Handler.getDefaultAccountId();
                if (params.has("O365_ACCOUNT_ID")) {
                    accId = params.getLong("O365_ACCOUNT_ID");
                } else {
                    accId = Office365Handler.getDefaultAccountId();
                }
                // actions collects the profile ids granted for this account: a profile qualifies
                // when its account set contains accId or -1, and -1 qualifies it for every accId.
                if (reportProfiles != null) {
                    ArrayList reportProfilesAsList = new ArrayList(reportProfiles.keySet());
                    actions = new ArrayList();
                    for (int i = 0; i < reportProfilesAsList.size(); i++) {
                        ArrayList<Long> accounts = new ArrayList<Long>((Set<Long>) reportProfiles.get(reportProfilesAsList.get(i)));
                        if ((accounts.contains(accId) || accounts.contains((long) -1))) {
                            actions.add((Long) reportProfilesAsList.get(i));
                        }
                    }
                }

                // A profile type matches rows with that PROFILE_TYPE or its negation, so type 1
                // admits rows typed 1 and -1; rows without a REPORT_PROFILE_ID also pass, which
                // keeps their parent entries in the tree.
                if (params.has("PROFILE_TYPE")) {
                    profileType = params.getLong("PROFILE_TYPE");
                    Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), profileType, QueryConstants.EQUAL);
                    c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "PROFILE_TYPE"), -profileType, QueryConstants.EQUAL));
                    c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
                    if (crit == null) {
                        crit = c;
                    } else {
                        crit = crit.and(c);
                    }
                }
                // Rows bound to the chosen account or to no account are kept.
                Criteria c = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL);
                c = c.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "O365_ACCOUNT_ID"), null, QueryConstants.EQUAL));
                if (crit == null) {
                    crit = c;
                } else {
                    crit = crit.and(c);
                }
                Criteria userCriteria = null;
                // Row limits for other users. Type 2: the user's own rows or the one named All
                // Alerts. Type 1: ownerless rows whose profile is in actions, or the user's own
                // rows; when actions is empty the added USER_ID not-null test contradicts USER_ID
                // null, so only own rows remain, and with no profile map every ownerless row
                // passes. Any other type keeps only rows without a profile, which the first two
                // cases also admit.
                if (!authObject.isSuperAdmin(accId) && !authObject.isDefaultAdmin) {
                    if (profileType.longValue() == 2L) {
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
                        userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "MENU_NAME"), "All Alerts", QueryConstants.EQUAL, false));
                    } else if (profileType.longValue() == 1L) {
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, QueryConstants.EQUAL);
                        if (actions != null && actions.size() > 0) {
                            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), actions.toArray(), QueryConstants.IN));
                        } else if (actions != null) {
                            userCriteria = userCriteria.and(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), null, QueryConstants.NOT_EQUAL));
                        }
                        userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "USER_ID"), userId, QueryConstants.EQUAL));
                    }
                    if (userCriteria == null) {
                        userCriteria = new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL);
                    } else {
                        userCriteria = userCriteria.or(new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "REPORT_PROFILE_ID"), null, QueryConstants.EQUAL));
                    }
                    crit = crit.and(userCriteria);
                }
            }

            // actions is passed too, but getLHSMenuDO does not apply it to AUDIT; the profile
            // limits travel in crit.
            DataObject dObj = getLHSMenuDO(userId, "AUDIT", crit, actions);

            dataModel = new JSONObject();

            JSONArray qlmenus = getLHSMenu(dObj, -1);

            dataModel.put("QL_MENU", qlmenus);

            // DEFAULT_MODEL is the MODEL_ID of the first grandchild under the first top-level
            // entry with a SUB_MENU, or of the first top-level entry carrying a MODEL_ID,
            // whichever comes first. A failure here, such as a first child without children,
            // leaves it null instead of failing the whole model.
            Long defaultModel = null;
            try {
                for (int i = 0; i < qlmenus.length(); i++) {
                    JSONObject qlmenu = qlmenus.getJSONObject(i);
                    if (qlmenu.has("SUB_MENU")) {
                        defaultModel = qlmenu.getJSONArray("SUB_MENU").getJSONObject(0).getJSONArray("SUB_MENU").getJSONObject(0).getLong("MODEL_ID");
                        break;
                    } else if (qlmenu.has("MODEL_ID")) {
                        defaultModel = qlmenu.getLong("MODEL_ID");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dataModel.put("DEFAULT_MODEL", defaultModel);
            // CHILD_MENUS lists only leaves whose CATEGORY_GROUP is empty.
            dataModel.put("CHILD_MENUS", getChildMenus(dObj, new Criteria(Column.getColumn(AUDIT_MENU_TABLE, "CATEGORY_GROUP"), null, QueryConstants.EQUAL)));

            return dataModel;
        } catch (Exception e) {
            logger.info("Error while getting audit LHS.\n"+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
