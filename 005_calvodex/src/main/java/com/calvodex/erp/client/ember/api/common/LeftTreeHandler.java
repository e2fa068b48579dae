/*
 * Builds the JSON for the left-hand navigation tree of a web client and writes it to the HTTP
 * response. The singleton has two request entry points. getReportCategoriesList reads TAB_NAME and
 * has getReportCategories query report categories, sub-categories and reports from the database,
 * then add fixed links for that tab. getLeftTreeList parses a JSONString parameter and hands off
 * to getRelatedReports for a single report or to getAdminTabLhsData for the fixed settings menu.
 * Per-category report lists come from TabConfigHandler.getSubCategoriesAndItsReports. Labels are
 * localized through the request's resource bundle, and apart from the instance and logger the
 * class keeps no state.
 */
package com.calvodex.erp.client.ember.api.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeftTreeHandler
{

    /**
     * Declared volatile so that a thread skipping the lock in getInstance sees a fully constructed
     * object once the field is non-null.
     */
    private static volatile LeftTreeHandler instance = null;
    /**
     * Shared by the static builders and the instance methods, so all of them log to the same named
     * logger.
     */
    private static Logger logger                     = Logger.getLogger("ERPLogger");

    /**
     * Uses double-checked locking: the unlocked check avoids synchronizing on every call, and the
     * second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static LeftTreeHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (LeftTreeHandler.class)
            {
                if (instance == null)
                {
                    instance = new LeftTreeHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the handler.
     */
    private LeftTreeHandler()
    {
    }

    public void getReportCategoriesList(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            // If TAB_NAME is absent, getParameter returns null and toString throws; the catch
            // below prints the exception and nothing is written to the response.
            String tabName = request.getParameter("TAB_NAME").toString();
            logger.log(Level.FINE, "getReportCategories() for tab : " + tabName);
            JSONArray majorReportList = new JSONArray();
            JSONArray reportList = new JSONArray();
            // Only these three tab names, in any letter case, produce a response; any other value
            // returns without writing to the response.
            if (tabName.equalsIgnoreCase("reports") || tabName.equalsIgnoreCase("audit") || tabName.equalsIgnoreCase("monitoring"))
            {
                // getReportCategories catches its own exceptions, so a failure partway through
                // still reaches the send below with whatever entries were added before it.
                getReportCategories(majorReportList, reportList, tabName, request, rb);

                JSONObject map = new JSONObject();
                map.put("majorTreeRowsList", majorReportList);
                map.put("treeRowsList", reportList);
                JsonResponse.getInstance().sendResponse(response, map.toString());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the two caller-supplied arrays rather than returning a result. Named categories go
     * into reportList, while other categories, except three excluded IDs, go into majorReportList;
     * each entry carries the report tree TabConfigHandler builds from one shared query result. Any
     * exception is printed and swallowed, so the arrays may be partly filled.
     */
    public static void getReportCategories(JSONArray majorReportList, JSONArray reportList, String tabName, HttpServletRequest request, ResourceBundle rb) throws Exception
    {
        try
        {
            logger.log(Level.FINE, "LeftTreeHandler::getReportCategories() Tab name - " + tabName);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportCategories"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), 0);
            Join join1 = new Join("ReportCategories", "ReportsSubCategory", c, 2);

            Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), Column.getColumn("Reports", "SUB_CATEGORY_ID"), 0);
            Join join2 = new Join("ReportsSubCategory", "Reports", c1, 1);

            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);

            // Sorts by category priority first, then sub-category priority, then report priority.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));

            // Categories whose type matches the tab name are always selected. The reports tab also
            // takes type O365, and type Audit is added for every tab, so the audit and monitoring
            // tabs both include Audit categories.
            Criteria c2 = new Criteria(new Column("ReportCategories", "CATEGORY_TYPE"), tabName, 0, false);
            if (tabName.equalsIgnoreCase("reports"))
            {
                c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "O365", 0));
            }
            c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Audit", 0));
            selectQuery.setCriteria(c2);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Maps a category NAME to the CSS icon class shown next to it; only the two names
            // tested below are ever looked up.
            Map<String, String> leftTreeIcons = new HashMap<>();
            leftTreeIcons.put("Office365", "icn-lmenu-office365");
            leftTreeIcons.put("Custom Reports", "icn-lmenu-customreports");

            Iterator iterator = dataObject.getRows("ReportCategories");
            while (iterator.hasNext()) {

                JSONObject majorReportCategoriesMap = new JSONObject();

                Row row = (Row) iterator.next();
                Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
                // ResourceBundle.getString throws MissingResourceException for an unknown key and
                // NullPointerException for a null one; either ends the loop through the outer
                // catch, keeping the categories already added.
                String reportName = rb.getString((String) row.get("DISPLAY_NAME"));
                String desc = rb.getString((String) row.get("DESCRIPTION"));
                String name = (String) row.get("NAME");

                // Office365 and custom report categories go to the regular tree with their own icon
                if (name.equalsIgnoreCase("Office365") || name.equalsIgnoreCase("Custom Reports")) {

                    JSONObject reportCategoriesMap = new JSONObject();

                    reportCategoriesMap.put("reportCatId", reportCategoryId);
                    reportCategoriesMap.put("name", reportName);
                    reportCategoriesMap.put("description", desc);
                    reportCategoriesMap.put("hasDropdown",true);
                    reportCategoriesMap.put("icon", leftTreeIcons.get(name));
                    // Receives the full query result plus this category's ID; the two null
                    // arguments leave the sub-category and report unselected, unlike
                    // getRelatedReports, which passes both.
                    reportCategoriesMap.put("reportsList", TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, null,(row.get("DISPLAY_NAME")).toString(),null));
                    // Categories whose report list comes back empty are left out of the tree.
                    if (reportCategoriesMap.getJSONArray("reportsList").length() > 0)
                        reportList.put(reportCategoriesMap);
                    reportCategoriesMap.put("link", "#");
                    continue;

                }
                // reportCategoryId is unboxed for these comparisons, so a null ID would throw
                // here. Categories with these three IDs are left out of majorReportList.
                if (reportCategoryId != 8 && reportCategoryId != 12 && reportCategoryId != 9) {

                    majorReportCategoriesMap.put("reportCatId", reportCategoryId);
                    majorReportCategoriesMap.put("name", reportName);
                    majorReportCategoriesMap.put("description", desc);
                    majorReportCategoriesMap.put("hasDropdown",true);
                    majorReportCategoriesMap.put("reportsList", TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, null,(row.get("DISPLAY_NAME")).toString(),null));
                    if(majorReportCategoriesMap.getJSONArray("reportsList").length() > 0)
                        majorReportList.put(majorReportCategoriesMap);
                }
            }
            // Appends two static links after the database categories, with the fields in order
            // name, routeName, icon, link and disableDataToggle. For the first row that gives
            // routeName "", icon "icn-lmenu-auditreport", and disableDataToggle as the string
            // "true", not a boolean.
            if(tabName.equalsIgnoreCase("reports"))
            {
                String[][] reportsTab = {{rb.getString("erp.audit.title.audit_reports"), "", "icn-lmenu-auditreport", "AuditIndex.do?selectedTab=audit&reportCategoryID=8", "true"},
                        {rb.getString("erp.common.tab_name_monitor"), "", "icn-lmenu-monitoring", "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.organisation_layout&selectedTab=monitoring&type=Dashboard", "true"}};
                for(String[] report: reportsTab)
                {
                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("name",report[0]);
                    reportCategoriesMap.put("routeName",report[1]);
                    reportCategoriesMap.put("icon",report[2]);
                    reportCategoriesMap.put("link",report[3]);
                    reportCategoriesMap.put("disableDataToggle",report[4]);
                    reportList.put(reportCategoriesMap);
                }
            }

            // The audit and monitoring entries use fixed English names that are not passed through
            // the resource bundle, and every one links to "#".
            if(tabName.equalsIgnoreCase("audit"))
            {
                String[][] auditTab = {{"Alerts", ""}, {"Audit Configuration", ""}, {"Report Configuration", ""}, {"Archive Configuration", ""}};
                for(String[] report: auditTab)
                {
                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("name", report[0]);
                    reportCategoriesMap.put("routeName", report[1]);
                    reportCategoriesMap.put("link", "#");
                    reportList.put(reportCategoriesMap);
                }
            }

            if(tabName.equalsIgnoreCase("monitoring"))
            {
                // Same as the audit tab's list, minus the "Audit Configuration" entry.
                String[][] auditTab = {{"Alerts", ""}, {"Report Configuration", ""}, {"Archive Configuration", ""}};
                for(String[] report: auditTab)
                {
                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("name", report[0]);
                    reportCategoriesMap.put("routeName", report[1]);
                    reportCategoriesMap.put("link", "#");
                    reportList.put(reportCategoriesMap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * REPORT_ID takes precedence over TAB_NAME. With neither key present, treeRowsList is sent as
     * an empty object. A JSONString that fails to parse, or any exception from the builders,
     * including the RuntimeException from getRelatedReports, is printed and no response is
     * written.
     */
    public void getLeftTreeList(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            logger.log(Level.FINE, "LeftTreeHandler::getLeftTreeList() method started");
            ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            logger.log(Level.FINE, "getLeftTreeList() :: Report ID - ");
            JSONObject reportList = new JSONObject();
            if (reqParams.has("REPORT_ID"))
            {
                // A REPORT_ID that is not a valid long throws NumberFormatException here, which
                // the catch below handles.
                Long reportId = new Long(reqParams.getString("REPORT_ID"));
                reportList = getRelatedReports(request, reportId);
            }
            else if (reqParams.has("TAB_NAME"))
            {
                // Only the presence of TAB_NAME matters: the same admin settings tree is returned
                // whatever its value.
                reqParams.getString("TAB_NAME");
                reportList = getAdminTabLhsData(request);
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("treeRowsList", reportList);
            logger.log(Level.CONFIG, "LeftTreeHandler::getLeftTreeList() completed");
            JsonResponse.getInstance().sendResponse(response, jsonObj.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the single open category that contains the given report, with its sub-categories and
     * reports. Any exception is printed and rethrown unchecked, so callers never receive a partly
     * filled object.
     */
    public static JSONObject getRelatedReports(HttpServletRequest request, Long reportID)
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObj = new JSONObject();
        JSONArray reportList = new JSONArray();
        String name = null;
        logger.log(Level.FINE, "LeftTreeHandler::getRelatedReports()  Report ID - " + reportID);
        try
        {
            Criteria c2 = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportID, 0);
            // Reads the selected report through the cached persistence to get its category and
            // sub-category IDs, which drive the rest of the method.
            DataObject reportDO = CommonUtil.getCachedPersistence().get("Reports", c2);
            Row reportRow = reportDO.getFirstRow("Reports");

            // No criteria are set, so this fetches every sub-category and its reports;
            // TabConfigHandler narrows the result to the report's category.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), Column.getColumn("Reports", "SUB_CATEGORY_ID"), 0);
            Join join1 = new Join("ReportsSubCategory", "Reports", c1, 1);
            sq.addJoin(join1);
            sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            Criteria c3 = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), (Long) reportRow.get("REPORT_CATEGORY_ID"), 0);
            // Unlike the two reads above, this one uses the non-cached persistence.
            DataObject dataObject1 = CommonUtil.getPersistence().get("ReportCategories", c3);
            Iterator<Row> itr = dataObject1.getRows("ReportCategories");
            // If several rows are returned, the last one sets both name and the localized label.
            // If none are returned, name stays null and the object has no "name" key.
            while (itr.hasNext())
            {
                Row r = (Row) itr.next();
                // The value at column index 3 is used as a resource bundle key here and is also
                // passed unlocalized to TabConfigHandler below.
                name = r.get(3).toString();
                jsonObj.put("name", rb.getString(name));
            }

            jsonObj.put("hasDropdown", true);
            jsonObj.put("className", "open");
            // Passes the report's own sub-category and ID, so TabConfigHandler receives which
            // sub-category and report belong to the requested report.
            reportList = TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, (Long) reportRow.get("REPORT_CATEGORY_ID"), (Long) reportRow.get("SUB_CATEGORY_ID"), name, reportID);

            jsonObj.put("list", reportList);
            logger.log(Level.CONFIG, "LeftTreeHandler::getRelatedReports() completed");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Unable to build related reports for report " + reportID, e);
        }
        return jsonObj;
    }

    /**
     * Returns a fixed settings menu: one top node holding four groups, each with localized item
     * names and client route names, so no database access is needed. The top-level fields are set
     * only after every group is built, so if any bundle lookup fails the exception is printed and
     * an empty object is returned.
     */
    public static JSONObject getAdminTabLhsData(HttpServletRequest request)
    {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObj = new JSONObject();
        JSONArray subReports = new JSONArray();
        try
        {
            JSONObject subCatObj = new JSONObject();
            // The first two groups have className "open" and the last two have an empty className.
            subCatObj.put("hasDropdown", true);
            subCatObj.put("className", "open");
            subCatObj.put("name", rb.getString("erp.admin.common.heading_scheduling"));
            JSONArray menuItems = new JSONArray();
            JSONObject itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_task_scheduling"));
            itemObj.put("routeName", "admin.taskscheduling");
            // nestedRoute is set only on the two scheduling items; the other items carry just a
            // name and routeName.
            itemObj.put("nestedRoute", "admin.modifyscheduletask");
            itemObj.put("className", "");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_log_path"));
            itemObj.put("routeName", "admin.logpath");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_organization_settings"));
            itemObj.put("routeName", "admin.orgsettings");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_report_scheduling"));
            itemObj.put("routeName", "admin.reportscheduling");
            itemObj.put("nestedRoute", "admin.modifyschedulereport");
            // modelId is the string "reports" here but the number -1 on the license item, so
            // clients see different JSON types under the same key.
            itemObj.put("modelId", "reports");
            menuItems.put(itemObj);

            subCatObj.put("list", menuItems);
            subReports.put(subCatObj);

            subCatObj = new JSONObject();

            subCatObj.put("hasDropdown", true);

            subCatObj.put("className", "open");
            subCatObj.put("name", rb.getString("erp.admin.common.tileName_office_settings"));
            menuItems = new JSONArray();

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_o365_manager_integration"));
            itemObj.put("routeName", "admin.o365integration");
            menuItems.put(itemObj);

            subCatObj.put("list", menuItems);
            subReports.put(subCatObj);

            subCatObj = new JSONObject();
            subCatObj.put("hasDropdown", true);
            subCatObj.put("className", "");
            subCatObj.put("name", rb.getString("erp.admin.common.heading_configurations"));
            menuItems = new JSONArray();

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_report_settings"));
            itemObj.put("routeName", "admin.reportsettings");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_product"));
            itemObj.put("routeName", "admin.productsettings");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_business_hours"));
            itemObj.put("routeName", "admin.businesshours");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_mail_server"));
            itemObj.put("routeName", "admin.mailserver");
            menuItems.put(itemObj);

            subCatObj.put("list", menuItems);
            subReports.put(subCatObj);

            subCatObj = new JSONObject();


            subCatObj.put("hasDropdown", true);


            subCatObj.put("className", "");
            subCatObj.put("name", rb.getString("erp.admin.common.heading_Utilities"));
            menuItems = new JSONArray();

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_user_management"));
            itemObj.put("routeName", "admin.technician");
            menuItems.put(itemObj);

            itemObj = new JSONObject();
            itemObj.put("name", rb.getString("erp.admin.common.tileName_license_management"));
            // The only item with a strutsURL; it also has a routeName like the others.
            itemObj.put("strutsURL", "/exchange/License.do?selectedTab=admin&selectedTile=License&methodToCall=fetchData&url=emberapp#/admin/licensemgmt");
            itemObj.put("routeName", "admin.licensemgmt");
            itemObj.put("modelId", -1);

            menuItems.put(itemObj);

            subCatObj.put("list", menuItems);
            subReports.put(subCatObj);

            // The top node alone has hasDropdown false, while every group under it has true.
            jsonObj.put("hasDropdown", false);
            jsonObj.put("className", "open");
            jsonObj.put("list", subReports);
            jsonObj.put("name", rb.getString("erp.admin.titlename_settings"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return jsonObj;
    }
}
