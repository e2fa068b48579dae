/*
 * Builds the JSON tree that global search uses: tabs, product subtabs, categories and leaf menu
 * entries, each limited to what the logged-in user is delegated to see. getGlobalSearchData calls
 * getTabs, which sends the reports, audit, monitoring and contentsearch tabs to getSubTabs and the
 * settings tab to the recursive getsettingschild. getSubTabs keeps only product areas that
 * isconfigured reports as set up, and getCategories fills each one from report tables, from Office
 * 365 left-panel menus flattened by o365GSParser, or from Skype report joins. Delegation lists
 * come from the ERPAuthObject in the session attribute "ERP_AUTH_OBJ", so that attribute must be
 * set first. Each method catches its own exceptions and returns what it had built by then.
 */
package com.calvodex.erp.client.ember.api.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.globalsearch.GlobalSearchInterface;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.skype.server.util.ReportUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every node it emits is a JSONObject with NAME (upper-cased), DISPLAYNAME and TYPE; inner nodes
 * also carry a LIST of children, and leaves usually carry LINKTO and sometimes MODELID.
 */
public class GlobalSearchHandler implements GlobalSearchInterface
{
    protected static Logger logger = Logger.getLogger("ERPLogger");
    public static String userid = null;
    
    /**
     * Resolves the resource bundle for this request and hands it to getTabs; any exception there
     * leaves the empty array.
     */
    @Override
    public JSONArray getGlobalSearchData(HttpServletRequest request)
    {
        JSONArray tree = new JSONArray();
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            tree = GlobalSearchHandler.getTabs(request, rb);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return tree;
    }

    /**
     * Builds the top level of the tree, one node per delegated tab except the excluded ones, and
     * fills each node's LIST according to the tab's name.
     */
    public static JSONArray getTabs(HttpServletRequest request, ResourceBundle rb)
    {
        JSONArray tabs = new JSONArray();
        try
        {
            logger.log(Level.FINE, "GSHandler::getTabs() Method started");
            HttpSession session = request.getSession();
            // Uses the request principal when the container supplies one and otherwise falls back
            // to the credential held by AuthUtil.
            String loginName = request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : AuthUtil.getUserCredential().getLoginName();
            String domainName = session.getAttribute("AAA_DOMAINNAME").toString();
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            // The tab list is chosen by the ADS role id, while delegatedMenus later limits which
            // settings menus appear.
            List<Map<String,Object>> availableTabs = HDTRoleHandler.getDelegatedTabs(rb,authObject.getADSRoleId());
            ArrayList delegatedMenus = authObject.getDelgatedMenus();
            Long delegationRoleId = authObject.getRoleId();
            int count = 0;
            String tabname;
            for (int i = 0; i < availableTabs.size(); i++)
            {
                Map tabRow = availableTabs.get(i);
                JSONObject obj = new JSONObject();
                tabname = (String)tabRow.get("TAB_NAME");
                // These tabs never appear in the search tree.
                if (tabname.equalsIgnoreCase("home") || tabname.equalsIgnoreCase("support") || tabname.equalsIgnoreCase("o365") || tabname.equalsIgnoreCase("skype"))
                {
                        continue;
                }
                // TAB_DISPLAY_NAME holds a bundle key, not display text; a missing key throws and,
                // caught below, ends the whole tab list at that point.
                String displayName = rb.getString((String)tabRow.get("TAB_DISPLAY_NAME"));
                String url = (String)tabRow.get("TAB_URL");
                JSONArray arr = null;
                obj.put("NAME", tabname.toUpperCase());
                obj.put("DISPLAYNAME", displayName);
                obj.put("URL", url);
                obj.put("TYPE", "TAB");
                // Only these tabs are split into per-product subtabs; every other tab except
                // settings gets an empty LIST.
                if (tabname.equalsIgnoreCase("reports") || tabname.equalsIgnoreCase("audit") || tabname.equalsIgnoreCase("monitoring")||tabname.equalsIgnoreCase("contentsearch"))
                {
                    obj.put("LIST", getSubTabs(rb, tabname,request));
                }
                else if (tabname.equalsIgnoreCase("settings"))
                {
                    // The name is forced to lowercase so the ERPTabs lookup below uses "settings"
                    // whatever case the tab row had.
                    tabname = "settings";
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPTabs"));
                    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                    selectQuery.setCriteria(new Criteria(Column.getColumn("ERPTabs", "TAB_NAME"), tabname, QueryConstants.EQUAL));
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    // The settings tab needs a row in ERPTabs; its TAB_ID scopes the whole menu
                    // tree built by getsettingschild.
                    Row row = dataObject.getFirstRow("ERPTabs");
                    Long tabId = (Long) row.get("TAB_ID");
                    // Recursion starts at depth 0 with no parent menu.
                    obj.put("LIST", getsettingschild(rb, 0, null, tabId, delegatedMenus));
                }
                else
                {
                    obj.put("LIST", new JSONArray());
                }
                // count is kept apart from i so that skipped tabs leave no gaps: if entry 0 is
                // "home" and is skipped, entry 1 is stored at index 0.
                tabs.put(count++, obj);
            }
            logger.log(Level.FINE, "GSHandler::getTabs() Method Ended");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return tabs;
    }

    /**
     * Returns up to three product subtabs in a fixed order: Exchange Servers, Exchange Online,
     * Skype. An area is left out when isconfigured returns false for it, and the categories of
     * each kept area come from getCategories for the given tab.
     */
    public static JSONArray getSubTabs(ResourceBundle rb, String tabname,HttpServletRequest request)
    {
        JSONArray subtabs = new JSONArray();
        try
        {
            // Only the length of this array drives the loop; names and labels are read from the
            // two arrays below, so all three must stay the same length and order.
            String[] stabs = {"Exchange Servers","Exchange Online","Skype"};
            String[] stabnames = {"exchange_servers","exchange_online","skype"};
            String[] stabDisplayNames = {"Exchange Servers","Exchange Online","Skype"};
            int count = 0;
            JSONArray arr;
            for(int i=0;i<stabs.length;i++)
            {
                JSONObject obj = new JSONObject();
                
                if(isconfigured(stabnames[i]))
                {   
                    obj.put("NAME", stabnames[i].toUpperCase());
                    obj.put("DISPLAYNAME", stabDisplayNames[i]);
                    obj.put("TYPE", "SUBTAB");
                    obj.put("LIST", getCategories(rb, tabname, stabnames[i],request));
                    // Indices stay contiguous because count grows only for areas that are kept.
                    subtabs.put(count++, obj);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return subtabs;
    }

    /**
     * Lists the new-feature entries described in the default bundle. GS_NEW_FEATURES_COUNT gives
     * how many keys to read: with a count of 2 it reads erp.global_search.new_features_0 and _1.
     * Each value is split on "<=>" into menu name, tab name and subtab name.
     */
    public JSONArray getNewFeatures(Long productId)
    {
        JSONArray newfeatures = new JSONArray();
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Long newFeaturesCount = Long.parseLong(CommonUtil.getSymParameter("GS_NEW_FEATURES_COUNT"));
            for(int i=0;i<newFeaturesCount;i++)
            {
                String newFeature = rb.getString("erp.global_search.new_features_"+i);
                // A value with fewer than three "<=>" parts throws an index error, which is
                // caught, so only the entries read before it are returned.
                String[] newFeaturesStrings = newFeature.split("<=>");
                JSONObject obj = new JSONObject();
                obj.put("MENU_NAME",newFeaturesStrings[0]);
                obj.put("TAB_NAME",newFeaturesStrings[1]);
                obj.put("SUBTAB_NAME",newFeaturesStrings[2]);
                newfeatures.put(obj);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return newfeatures;
    }
    
    /**
     * Reports a product area as configured when its table holds at least one row. Names other than
     * the three known ones, and any exception while counting, give false.
     */
    public static boolean isconfigured(String stabname)
    {
        try
        {
            if (stabname.equalsIgnoreCase("exchange_servers"))
            {
                
                // Null criteria fetch every Organizations row, and the size of that result is the
                // count.
                DataObject dob = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("Organizations", (Criteria) null);
                int size = dob.size("Organizations");
                return size > 0;
            }
            else if (stabname.equalsIgnoreCase("exchange_online"))
            {
                int size = CommonUtil.getCount("O365AccountConfiguration",null);
                return size > 0;
            }
            else if(stabname.equalsIgnoreCase("skype"))
            {
                int size = CommonUtil.getCount("SkypeForest", null);
                return (size>0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the settings menu tree recursively from ERPLHSPanelMenu, sorted by PRIORITY. Depth 0
     * rows become SUBTAB nodes, depth 1 rows become CATEGORY nodes, and depth 2 rows become
     * CHILDMENU leaves with a route. Each level holds only the children of parent_id within tabId
     * that the user is delegated.
     */
    public static JSONArray getsettingschild(ResourceBundle rb, int depth, Long parent_id, Long tabId, ArrayList delegatedMenus)
    {
        JSONArray settings = new JSONArray();
        Criteria c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu", "DEPTH"), depth, QueryConstants.EQUAL);
        // parent_id is the MENU_ID of the node one level up, so each call returns only that node's
        // direct children; the first call passes null.
        c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "PARENT_MENU_ID"), parent_id, QueryConstants.EQUAL));
        c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "TAB_ID"), tabId, QueryConstants.EQUAL));
        // Only menus whose ids are in the user's delegated list are returned, at every level.
        c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_ID"), delegatedMenus.toArray(),QueryConstants.IN));
        
        // Enterprise licenses drop the License Management entry from the tree.
        if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise"))
        {
        	  c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_NAME"), "License Management", QueryConstants.NOT_EQUAL,false));
        }  
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.setCriteria(c1);
        try
        {
            DataObject dob = CommonUtil.getPersistence().get(selectQuery);
            int count = 0;
            Row row;
            String name, displayname, type, linkto;
            JSONObject obj;
            Iterator itr = dob.getRows("ERPLHSPanelMenu");
            while (itr.hasNext())
            {
                row = (Row) itr.next();
                obj = new JSONObject();
                long menu_id = (Long) row.get("MENU_ID");
                name = (String) row.get("MENU_NAME");
                displayname = (String) row.get("MENU_DISPLAY_NAME");
                type = null;
                linkto = null;
                
                // Only depths 0 and 1 recurse, so the tree is at most three levels deep and the
                // depth 2 branch is the only one that sets LINKTO.
                if (depth == 0)
                {
                    obj.put("TYPE", "SUBTAB");
                    obj.put("LIST", getsettingschild(rb, depth + 1, menu_id, tabId, delegatedMenus));
                }
                else if (depth == 1)
                {
                    obj.put("TYPE", "CATEGORY");
                    obj.put("LIST", getsettingschild(rb, depth + 1, menu_id, tabId, delegatedMenus));
                }
                else if (depth == 2)
                {
                    obj.put("TYPE", "CHILDMENU");
                    linkto = (String) row.get("ROUTE_NAME");
                    // ROUTE_NAME is the route the client opens when this leaf is picked.
                    obj.put("LINKTO", linkto);
                }
                obj.put("NAME", name.toUpperCase());
                // MENU_DISPLAY_NAME is a bundle key; a missing key throws, is caught, and ends
                // this level with the rows read before it.
                obj.put("DISPLAYNAME", rb.getString(displayname));
                settings.put(count, obj);
                count++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return settings;
    }

    /**
     * Builds the category level of one product subtab within one tab. Exchange Servers reads
     * ReportCategories for the tab and fills each category from getChildMenu. Exchange Online
     * takes the QL_MENU from the Office 365 left-panel data and flattens it with o365GSParser.
     * Skype reports come from a five-table join. Any other combination returns an empty array.
     */
    public static JSONArray getCategories(ResourceBundle rb, String tabname, String stabname, HttpServletRequest request)
    {
        JSONArray categories = new JSONArray();
        try
        {
            HttpSession session = request.getSession(); 
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            if(stabname.equalsIgnoreCase("exchange_servers"))
            {    
                // These delegation lists are read only in this branch and passed down to
                // getChildMenu and getconfigchild.
                ArrayList<Long> delegatedCategories = authObject.getDelgatedCategories();
                ArrayList<Long> delegatedReports = authObject.getDelgatedReports();
                ArrayList<Long> delegatedMenus = authObject.getDelgatedMenus();
                Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
                ArrayList delegatedOrgList = authObject.getDelgatedOrganizations();
                
                if(tabname.equalsIgnoreCase("monitoring"))
                {
                    // Report categories for the monitoring tab are stored under the type
                    // "monitor", so the name is changed before the query; getconfigchild changes
                    // it back.
                    tabname = "monitor";
                }
                
                Criteria c = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), tabname, QueryConstants.EQUAL, false);
                DataObject dob = com.calvodex.erp.server.util.CommonUtil.getPersistence().get("ReportCategories", c);
                JSONObject obj;
                String Categoryname, displayname;
                Long categoryid;
                int count = 0;

                // count rises in the loop header, so when the loop ends it equals the number of
                // categories written.
                for (Iterator<Row> it = dob.getRows("ReportCategories"); it.hasNext(); count++)
                {
                    Row row = it.next();
                    obj = new JSONObject();
                    row.getColumns();
                    int index = row.findColumn("NAME");
                    Categoryname = (String) row.get("NAME");
                    displayname = rb.getString((String) row.get("DISPLAY_NAME"));
                    categoryid = (Long) row.get("REPORT_CATEGORY_ID");
                    obj.put("NAME", Categoryname.toUpperCase());
                    obj.put("DISPLAYNAME", displayname);
                    obj.put("TYPE", "CATEGORY");
                    // Leaves are limited by delegated reports, categories and organizations inside
                    // getChildMenu.
                    obj.put("LIST", getChildMenu(rb,tabname,stabname,Categoryname, categoryid,delegatedReports,delegatedCategories,delegatedOrgList));
                    categories.put(count, obj);
                }

                // Audit and monitoring gain one more CONFIGURATION category after the database
                // ones: with three report categories it goes at index 3.
                if (tabname.equalsIgnoreCase("audit")||tabname.equalsIgnoreCase("monitor"))
                {
                    obj = new JSONObject();
                    obj.put("NAME", "CONFIGURATION");
                    obj.put("DISPLAYNAME", "CONFIGURATION");
                    obj.put("TYPE", "CATEGORY");
                    // Its leaves are the delegated left-panel menus of the same tab.
                    obj.put("LIST", getconfigchild(tabname, delegatedMenus));
                    categories.put(count++, obj);
                }
                return categories;
            }
            else if(stabname.equalsIgnoreCase("exchange_online"))
            {
                // The Office 365 menu builders are called for the current user id after the
                // delegation object for that user has been loaded and set through HDTAuthHandler.
                Long userId 		= AuthUtil.getUserCredential().getUserId();
	        HDTAuthObject ompAuthObject = HDTAuthObject.getHDTAuthObject(userId);
	        HDTAuthHandler.setAuthObject(ompAuthObject);
		JSONObject o365obj = null;
                if(tabname.equalsIgnoreCase("reports"))
                {
                    o365obj = TabHandler.getReportLHS(userId);
                }
                else if(tabname.equalsIgnoreCase("audit"))
                {
                    JSONObject obj = new JSONObject();
                    // The audit and content-search builders take a profile type together with the
                    // default Office 365 account id.
                    obj.put("PROFILE_TYPE", 1);
                    obj.put("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
                    o365obj = TabHandler.getAuditLHS(userId, obj);
                }
                else if(tabname.equalsIgnoreCase("contentsearch"))
                {
                	JSONObject obj = new JSONObject();
                	obj.put("PROFILE_TYPE", 3);
                	obj.put("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId());
                 	o365obj  = TabHandler.getSecurityLHS(userId, obj);
                }
                // When there is no QL_MENU, or the tab is not one of the three handled, control
                // falls through and the empty categories array is returned.
                if (o365obj != null && o365obj.has("QL_MENU"))
                {
                    JSONArray ql_menu = o365obj.getJSONArray("QL_MENU");
                    return o365GSParser(ql_menu,tabname);
                }
            }
            else if(stabname.equalsIgnoreCase("skype") && tabname.equalsIgnoreCase("reports"))
            {
                ArrayList<Long> delegatedSkypeReports = authObject.getDelgatedSkypeReports();
                SelectQuery sq = new SelectQueryImpl(Table.getTable("SkypeCategories"));
                sq.addSelectColumn(Column.getColumn(null, "*"));

                // The inner joins link categories to subcategories, then to subcategory config,
                // report config and reports, so only categories with at least one report remain.
                Criteria c = new Criteria(Column.getColumn("SkypeCategories", "CATEGORY_ID"), Column.getColumn("SkypeSubCategories", "CATEGORY_ID"), QueryConstants.EQUAL);
                Join join1 = new Join("SkypeCategories", "SkypeSubCategories", c, Join.INNER_JOIN);
                c = new Criteria(Column.getColumn("SkypeSubCategories", "SUB_CATEGORY_ID"), Column.getColumn("SkypeSubCategoryConfig", "SUB_CATEGORY_ID"), QueryConstants.EQUAL);
                Join join2 = new Join("SkypeSubCategories", "SkypeSubCategoryConfig", c, Join.INNER_JOIN);
                c = new Criteria(Column.getColumn("SkypeSubCategoryConfig", "CONFIG_ID"), Column.getColumn("SkypeReportConfig", "CONFIG_ID"),QueryConstants.EQUAL);
                Join join3 = new Join("SkypeSubCategoryConfig", "SkypeReportConfig", c, Join.INNER_JOIN);
                c = new Criteria(Column.getColumn("SkypeReportConfig", "REPORT_CONF_ID"), Column.getColumn("SkypeReports", "REPORT_CONF_ID"), QueryConstants.EQUAL);
                Join join4 = new Join("SkypeReportConfig", "SkypeReports", c, Join.INNER_JOIN);
                // Only Skype reports the user is delegated are kept, and with them only the
                // categories above those reports.
                Criteria criteria = new Criteria(Column.getColumn("SkypeReports", "REPORT_ID"),delegatedSkypeReports.toArray(),QueryConstants.IN);

                sq.addJoin(join1);
                sq.addJoin(join2);
                sq.addJoin(join3);
                sq.addJoin(join4);
                // Categories are sorted by their PRIORITY, and reports within each category by
                // theirs.
                sq.addSortColumn(new SortColumn(Column.getColumn("SkypeCategories", "PRIORITY"), true));
                sq.addSortColumn(new SortColumn(Column.getColumn("SkypeReports", "PRIORITY"), true));
                sq.setCriteria(criteria);
                DataObject dataobject = com.calvodex.erp.server.util.CommonUtil.getPersistence().get(sq);

                Row row;
                JSONObject skypeobj;
                String name, displayname, type, linkto;

                int count = 0;
                // Each category row of the joined result becomes one CATEGORY node whose LIST
                // holds its reports.
                Iterator itr = dataobject.getRows("SkypeCategories");
                while (itr.hasNext())
                {
                    skypeobj = new JSONObject();
                    row = (Row) itr.next();
                    Long catId = (Long) row.get("CATEGORY_ID");
                    name = (String) row.get("NAME");
                    displayname = (String) row.get("DISPLAY_NAME");
                    type = "CATEGORY";

                    // Selects this category's row again inside the already loaded result so its
                    // related rows can be collected.
                    c = new Criteria(Column.getColumn("SkypeCategories", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                    List list = new ArrayList();
                    list.add("SkypeCategories");
                    list.add("SkypeSubCategories");
                    list.add("SkypeSubCategoryConfig");
                    list.add("SkypeReportConfig");
                    list.add("SkypeReports");
                    JSONArray menus = new JSONArray();
                    DataObject dob;
                    Row r, rval;
                    JSONObject obj;
                    int m = 0;
                    for (Iterator it = dataobject.getRows("SkypeCategories", c); it.hasNext(); )
                    {
                        r = (Row) it.next();
                        m = 0;
                        // getDataObject gathers the rows of the listed tables that are linked to
                        // row r, so the inner loop sees only this category's reports.
                        dob = dataobject.getDataObject(list, r);
                        Long model_id;
                        for (Iterator ir = dob.getRows("SkypeReports"); ir.hasNext(); m++) {
                            rval = (Row) ir.next();
                            obj = new JSONObject();
                            model_id = (Long) rval.get("REPORT_ID");
                            obj.put("MODELID", model_id);
                            // NAME is the translated report name, while DISPLAYNAME goes through
                            // ReportUtil.getString with the same key.
                            obj.put("NAME", rb.getString((String) rval.get("REPORT_NAME")));
                            obj.put("DISPLAYNAME", ReportUtil.getString(rb, (String) rval.get("REPORT_NAME")));
                            // All Skype reports open the same route; MODELID tells the route which
                            // report to show.
                            obj.put("LINKTO", "reports.skypereports.report");
                            obj.put("TYPE", "CHILDMENU");
                            rb.getString((String) rval.get("REPORT_NAME"));

                            menus.put(m, obj);
                        }
                    }
                    skypeobj.put("LIST", menus);
                    skypeobj.put("NAME", name.toUpperCase());
                    skypeobj.put("DISPLAYNAME", rb.getString(displayname));
                    skypeobj.put("TYPE", type);

                    categories.put(count, skypeobj);
                    count++;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return categories;
        }
        return categories;
    }
    
    /**
     * Turns an Office 365 menu array into search nodes. Level 1 entries become CATEGORY nodes
     * whose LIST is their parsed SUB_MENU. Deeper entries that have a SUB_MENU are not emitted
     * themselves; their parsed children are spliced into the current array. Entries without
     * SUB_MENU become CHILD_MENU leaves. Example: level 1 A with SUB_MENU [B with SUB_MENU [C, D],
     * E] yields A as CATEGORY with LIST [C, D, E].
     */
    public static JSONArray o365GSParser(JSONArray o365data,String tabname)
    {
        JSONArray o365parse = new JSONArray();
        try
        {
            for(int i=0;i<o365data.length();i++)
            {
                JSONObject o365obj = new JSONObject();
                JSONObject obj = o365data.getJSONObject(i);
                int level = obj.getInt("LEVEL");
                boolean isput = true;
                if(level==1)
                {
                    // These fields are written over by the leaf branch below when a level 1 entry
                    // has no SUB_MENU, so such an entry ends up as a leaf.
                    o365obj.put("NAME", obj.get("MENU_NAME").toString().toUpperCase());
                    o365obj.put("DISPLAYNAME", obj.get("MENU_DISPLAY_NAME"));
                    o365obj.put("TYPE", "CATEGORY");
                }
                if(obj.has("SUB_MENU"))
                {
                    if(level==1)
                    {
                        JSONArray arr = o365GSParser(obj.getJSONArray("SUB_MENU"),tabname);
                        o365obj.put("LIST", arr);
                    }
                    else
                    {
                        JSONArray temparr = o365GSParser(obj.getJSONArray("SUB_MENU"),tabname);
                        int len = o365parse.length();
                        // The grouping entry itself is dropped; only its flattened children are
                        // kept.
                        isput = false;
                        for(int j=0;j<temparr.length();j++)
                        {
                            // Writing at len+j appends the children right after what is already in
                            // the result, keeping their order.
                            o365parse.put(len+j, temparr.get(j));
                        }
                    }
                }
                else
                {
                    o365obj.put("NAME", obj.get("MENU_NAME").toString().toUpperCase());
                    o365obj.put("DISPLAYNAME", obj.get("MENU_DISPLAY_NAME"));
                    o365obj.put("TYPE", "CHILD_MENU");
                    o365obj.put("LINKTO",obj.get("LINK_TO"));
                    // MODEL_ID and LINK_TO are copied as given; when the entry lacks either key,
                    // get throws and the rest of this array is lost.
                    o365obj.put("MODELID", obj.get("MODEL_ID"));
                }
                if(isput)
                {
                    o365parse.put(o365obj);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return o365parse;
    }

    /**
     * Lists every delegated left-panel menu of the audit or monitoring tab as a flat set of
     * CHILDMENU leaves that route to ROUTE_NAME.
     */
    public static JSONArray getconfigchild(String tabname, ArrayList delegatedMenus)
    {
        JSONArray child = new JSONArray();
        String[][] ss;
        String name;
        DataObject dataObject;
        Row row, row1;
        JSONObject obj;
        Iterator iterator;
        int count;
        try
        {
            if (tabname.equalsIgnoreCase("audit"))
            {
                ss = new String[][]{{"Alerts", "audit.alerts",AlertProfileProcessor.getAlertReportId().toString()},
                                    
                    {"Audit Configuration", "audit.auditsettings"},
                    {"Report Configuration", "audit.auditsettings.auditreportconfig"},
                    {"Action Configuration", "audit.auditsettings.auditreportconfig.auditactionconfig"}};
            }
            if (tabname.equalsIgnoreCase("monitor"))
            {
                // getCategories passes "monitor"; the ERPTabs lookup needs the tab name
                // "monitoring".
                tabname = "monitoring";
            }
            count = 0;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPTabs"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ERPTabs", "TAB_NAME"), tabname, QueryConstants.EQUAL));
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            // The tab must exist in ERPTabs; if it does not, row is null, the exception is caught,
            // and the list stays empty.
            row = dataObject.getFirstRow("ERPTabs");
            Long tabId = (Long) row.get("TAB_ID");
            selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn("ERPLHSPanelMenu", "TAB_ID"), tabId, QueryConstants.EQUAL);
            // There is no depth or parent filter, so menus from all levels of the tab appear side
            // by side in one flat list.
            criteria = criteria.and(new Criteria(Column.getColumn("ERPLHSPanelMenu", "MENU_ID"), delegatedMenus.toArray(),QueryConstants.IN));
            selectQuery.setCriteria(criteria);
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            iterator = dataObject.getRows("ERPLHSPanelMenu");
            while (iterator.hasNext())
            {
                row1 = (Row) iterator.next();
                obj = new JSONObject();
                name = row1.get("MENU_NAME").toString();
                obj.put("NAME", name.toUpperCase());
                
                if (name.equals("Alerts"))
                {
                    // The Alerts entry also carries the alert report id as MODELID so the client
                    // can open that report.
                    obj.put("MODELID", AlertProfileProcessor.getAlertReportId().toString());
                }        
                // Unlike the other builders, the raw MENU_NAME is used as the display text, with
                // no bundle lookup.
                obj.put("DISPLAYNAME", name);
                obj.put("LINKTO", row1.get("ROUTE_NAME"));
                obj.put("TYPE", "CHILDMENU");
                child.put(count, obj);
                count++;
            }
            
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return child;
    }

    /**
     * Returns the report leaves of one category. Reports-tab categories, except id 11, read
     * Reports directly, filtered by delegated report ids. Every other case walks the audit report
     * join, filtered by delegated audit categories and organizations. Audit and monitoring reports
     * are also checked against AuditCategoryHandler.supportedAUDReports, and the route is chosen
     * from the category id.
     */
    public static JSONArray getChildMenu(ResourceBundle rb,String tabname,String stabname, String category, Long category_id,ArrayList delegatedReports,ArrayList delegatedCategories, ArrayList delegatedOrgList)
    {
        JSONArray childmenu = new JSONArray();
        int count = 0;
        try
        {
            JSONObject obj;
            String report_name, display_name, routename;
            DataObject dob;
            Row row;

            // category_id is unboxed for the comparison, so it must not be null; "Reports" matches
            // any case because of equalsIgnoreCase.
            if (!tabname.equalsIgnoreCase("Reports") || category_id == 11)
            {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"), Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
                // The inner joins keep only reports reachable from this category through a
                // subcategory and an audit report config.
                Join join1 = new Join("ReportCategories", "ReportsSubCategory", c, Join.INNER_JOIN);
                Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"), Column.getColumn("AUDCategories","SUB_CATEGORY_ID"), QueryConstants.EQUAL);
                Join join2 = new Join("ReportsSubCategory", "AUDCategories", c1, Join.INNER_JOIN);
                Criteria c3 = new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"), Column.getColumn("AUDReportConfig","CATEGORY_ID"), QueryConstants.EQUAL);
                Join join3 = new Join("AUDCategories", "AUDReportConfig", c3, Join.INNER_JOIN);
                Criteria c4 = new Criteria(Column.getColumn("AUDReportConfig","REPORT_ID"), Column.getColumn("Reports","REPORT_ID"), QueryConstants.EQUAL);
                Join join4 = new Join("AUDReportConfig", "Reports", c4, Join.INNER_JOIN);
                sq.addJoin(join1);
                sq.addJoin(join2);
                sq.addJoin(join3);
                sq.addJoin(join4);
                Criteria criteria = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"), category_id,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("AUDCategories","CATEGORY_ID"), delegatedCategories.toArray(),QueryConstants.IN));
                // Reports are limited to delegated audit categories and to report configs for
                // organizations the user is delegated.
                criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig","ORG_ID"), delegatedOrgList.toArray(), QueryConstants.IN));             
                sq.setCriteria(criteria);
                dob = CommonUtil.getPersistence().get(sq);
		
            }
            else
            {
                Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), category_id, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("Reports", "REPORT_ID"),delegatedReports.toArray(), QueryConstants.IN));
                dob = CommonUtil.getPersistence().get("Reports", c);
            }
            Long report_id;
            // Both query paths yield Reports rows, so one loop serves them.
            for (Iterator<Row> it = dob.getRows("Reports"); it.hasNext(); )
            {
                row = it.next();
                obj = new JSONObject();
                
                report_name = (String) row.get("REPORT_NAME");
                display_name = (String) row.get("TITLE");
                String searchTag = (String) row.get("SEARCH_TAG");
                report_id = (Long) row.get("REPORT_ID");
                routename = null;
                
                /* Audit support status */
                if (category_id == 8 || category_id == 12 || category_id == 9) {
					if (!AuditCategoryHandler.supportedAUDReports.has(report_id.toString())
							|| !AuditCategoryHandler.supportedAUDReports.getJSONObject(report_id.toString())
									.getBoolean("IS_SUPPORTED")) {
						continue;
					}
				}
                if(category_id == 8 || category_id == 9){
                    routename = "audit.report";
                    // ORG_ID comes from the same supported-report entry that the check above
                    // required.
                    long orgId = AuditCategoryHandler.supportedAUDReports.getJSONObject(report_id.toString()).getLong("ORG_ID");
                    obj.put("ORG_ID",orgId);
                }
                else if(category_id == 12){
                    routename = "monitoring.report";
                    long orgId = AuditCategoryHandler.supportedAUDReports.getJSONObject(report_id.toString()).getLong("ORG_ID");
                    obj.put("ORG_ID",orgId);
                }
                else if(category_id == 14){
                    routename = "contentsearch.instantsearch";
                    // Category 14 reads the supported-report entry without that check, so a report
                    // absent from supportedAUDReports throws here and, caught below, ends the
                    // list.
                    long orgId = AuditCategoryHandler.supportedAUDReports.getJSONObject(report_id.toString()).getLong("ORG_ID");
                    obj.put("ORG_ID",orgId);
                }
                else {
                	routename = "reports.report";
                }
                obj.put("NAME", report_name.toUpperCase());
                // For a TITLE with hyphens, the part before the first hyphen is a bundle key and
                // the second part is appended as is; any later parts are dropped. Example:
                // "key-b-c" becomes the translation of "key" plus "-b".
                if(display_name.contains("-")){
                      String[] displayNames = display_name.split("-");
                      display_name = rb.getString(displayNames[0]);
                      display_name += "-"+displayNames[1];
                  }
                else {
                      display_name = rb.getString(display_name);
                  }
                obj.put("DISPLAYNAME",display_name);
                String finalSearchTag = "";
                if(searchTag != null){
                    // Each non-empty ";"-separated key is translated and followed by ";": "k1;;k2"
                    // becomes "t1;t2;". SEARCH_TAG is set only when the column is not null.
                    String[] arrOfSearchTag = searchTag.split(";");
                    for (String a : arrOfSearchTag){
                        if(!a.equalsIgnoreCase("")){
                            finalSearchTag += rb.getString(a)+";";
                        }
                    }
                    obj.put("SEARCH_TAG",finalSearchTag);
                }
                obj.put("LINKTO", routename);
                obj.put("MODELID", report_id);
                obj.put("TYPE", "CHILDMENU");
                // count rises only for reports that are kept, so skipped reports leave no gaps in
                // the array.
                childmenu.put(count, obj);
                count++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return childmenu;
    }
}
