/*
 * Builds the JSON for the left-hand navigation trees of the reports, audit, monitoring,
 * content-search and admin tabs, with names translated through the request's resource bundle. Two
 * instance entry points, getReportCategoriesList and getLeftTreeList, read request parameters and
 * pass control to static builders. Those builders query the report, category and menu tables
 * through the persistence layer and reshape the rows into nested LIST arrays. Every builder reads
 * an ERPAuthObject from the session attribute ERP_AUTH_OBJ and filters by the delegated reports,
 * categories, menus or dashboards it holds, so that attribute must be set before any of them runs.
 * Builders handle errors differently: some print and return partial JSON or null, some rethrow,
 * and the entry points turn an escaping exception into status 500.
 */
package com.calvodex.erp.client.ember.api.common;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request state. Every builder works only on its arguments and locals, so the
 * singleton exists just to reach the two instance entry points.
 */
public class LeftTreeHandler {

    /**
     * volatile is needed for the double-checked locking in getInstance: it lets a thread that sees
     * a non-null reference outside the lock also see the fully constructed object.
     */
    private volatile static LeftTreeHandler instance = null;
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static LeftTreeHandler getInstance() {
        if (instance == null) {
            synchronized (LeftTreeHandler.class) {
                if(instance == null) {
                    instance = new LeftTreeHandler();
                }
            }
        }
        return instance;
    }

    private LeftTreeHandler()
    {}

    /**
     * Answers the tab-level category request and sends {REPORT_LIST: [...]} built by
     * getReportCategories. A missing TAB_NAME parameter makes toString throw a
     * NullPointerException, which the catch turns into status 500.
     */
    public void getReportCategoriesList(final HttpServletRequest request, final HttpServletResponse response) {
        try {

            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

            final String tabName = request.getParameter("TAB_NAME").toString();


            logger.log(Level.FINE, "getReportCategories() for tab : " + tabName);

            JSONArray majorReportList = new JSONArray();
            // Only majorReportList is serialised below. reportList is passed as the second
            // collector and is not part of this response.
            JSONArray reportList = new JSONArray();

            // Only these three tab names, in any letter case, produce a response. Any other value
            // returns without writing a body or setting a status.
            if(tabName.equalsIgnoreCase("reports") || tabName.equalsIgnoreCase("audit") || tabName.equalsIgnoreCase("monitoring")) {
                getReportCategories(majorReportList, reportList, tabName, request, rb);

                JSONObject map = new JSONObject();
                map.put("REPORT_LIST", majorReportList);

                JsonResponse.getInstance().sendResponse(response,map.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Exceptions from reading parameters, from the query or from building the JSON all end
            // here. getReportCategories rethrows its own failures, so a database error also
            // becomes status 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Category builder that fills two collectors. majorReportList gets ordinary categories, and
     * reportList gets the Office365 and Custom Reports entries with icon classes plus fixed tab
     * links chosen by tabName. Exceptions are printed and swallowed despite the throws clause, so
     * callers get whatever was collected before the failure.
     */
    public static void getCommonReportCategories(JSONArray majorReportList, JSONArray reportList, String tabName, HttpServletRequest request, ResourceBundle rb) throws Exception {
        try {
            logger.log(Level.FINE, "LeftTreeHandler::getReportCategories() Tab name - " + tabName);

            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            authObject.getUserActions();
            ArrayList delegatedReports = authObject.getDelgatedReports();
            ArrayList delegatedCategories = authObject.getDelgatedCategories();

            // MailBox And Pubfolder Content Reports
            delegatedReports.addAll(ReportSchedulerList.getDelegatedCustomReports(delegatedCategories));

			// Stays 0 when AuthUtil returns no credential, so the login-id exemption below cannot
			// apply in that case.
			Long loginid = 0l;
			if (AuthUtil.getUserCredential() != null) {
				loginid = AuthUtil.getUserCredential().getLoginId();
			}



            // Selects all columns across three tables. The inner join drops categories that have
            // no subcategory, while the left join keeps subcategories that have no reports, with
            // null Reports columns.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportCategories"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"), Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ReportCategories", "ReportsSubCategory", c, Join.INNER_JOIN);

            Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"), Column.getColumn("Reports","SUB_CATEGORY_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("ReportsSubCategory","Reports", c1, Join.LEFT_JOIN);


            // IN over the delegated report ids, including the custom reports added above. It is
            // built here but attached only when the delegation check below applies.
            Criteria delegateCriteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), delegatedReports.toArray(), QueryConstants.IN);


            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            // Ascending priority at three levels orders the categories, the subcategories inside
            // each category and the reports inside each subcategory. TabConfigHandler receives
            // rows in this order.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"), true));

            Criteria c2 = new Criteria(new Column("ReportCategories", "CATEGORY_TYPE"), tabName, QueryConstants.EQUAL, false);

            // Delegation is skipped only for login id 1 when its role id is not 3. Example: login
            // 1 with role 2 sees every report of the tab's categories, while login 1 with role 3,
            // or any other login, sees only delegated reports.
            if (!((loginid == 1L) && (authObject.getRoleId() != 3L))) {
				c2 = c2.and(delegateCriteria);
			}


            // Each or wraps everything built so far, so the result is (tab AND delegated) OR O365
            // OR Audit. O365 and Audit rows are therefore never limited by delegation.
            if(tabName.equalsIgnoreCase("reports")) {
                c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "O365", QueryConstants.EQUAL));
            }

            c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Audit", QueryConstants.EQUAL));

            selectQuery.setCriteria(c2);

            // The DataObject holds rows of all three joined tables. The iterator walks only the
            // category rows, and the whole DataObject is handed to TabConfigHandler to pick each
            // category's subcategories and reports.
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("ReportCategories");


            while (iterator.hasNext()) {
                JSONObject majorReportCategoriesMap = new JSONObject();

                Row row = (Row) iterator.next();
                Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
                // DISPLAY_NAME and DESCRIPTION hold resource keys. A key missing from the bundle
                // makes getString throw MissingResourceException, which ends the whole loop early.
                final String reportName = rb.getString((String) row.get("DISPLAY_NAME"));
                final String desc = rb.getString((String) row.get("DESCRIPTION"));
                String name = (String) row.get("NAME");

                // Categories are matched by NAME ignoring case. These two go to reportList with an
                // icon class, and every other category is a candidate for majorReportList.
                if (name.equalsIgnoreCase("Office365") || name.equalsIgnoreCase("Custom Reports")) {
                    Map<String, String> leftTreeIcons = new HashMap<>();
                    leftTreeIcons.put("Office365", "icn-lmenu-office365");
                    leftTreeIcons.put("Custom Reports", "icn-lmenu-customreports");

                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("REPORT_CAT_ID", reportCategoryId);
                    reportCategoriesMap.put("NAME", reportName);
                    reportCategoriesMap.put("DESCRIPTION", desc);
                    reportCategoriesMap.put("HAS_DROP_DOWN", true);
                    reportCategoriesMap.put("ICON", leftTreeIcons.get(name));
                    // The raw DISPLAY_NAME key, not the translated text, is passed to
                    // TabConfigHandler along with null subcategory and report ids.
                    reportCategoriesMap.put("REPORT_LIST", TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, null, row.get("DISPLAY_NAME").toString(), null));

                    // A category whose subcategory list comes back empty is left out of the menu.
                    if(reportCategoriesMap.getJSONArray("REPORT_LIST").length() > 0) {
                        reportList.put(reportCategoriesMap);
                    }

                    // LINK is set after the object has been added. JSONArray.put stores the same
                    // JSONObject, so the stored entry also carries LINK.
                    reportCategoriesMap.put("LINK", "#");
                }
                else if (reportCategoryId != 8L && reportCategoryId != 12L && reportCategoryId != 9L) {            // categories 8, 9 and 12 are left out here
                    majorReportCategoriesMap.put("REPORT_CAT_ID", reportCategoryId);
                    majorReportCategoriesMap.put("NAME", reportName);
                    majorReportCategoriesMap.put("DESCRIPTION", desc);
                    majorReportCategoriesMap.put("HAS_DROP_DOWN", true);
                    majorReportCategoriesMap.put("REPORT_LIST", TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, null, row.get("DISPLAY_NAME").toString(), null));   // Getting subcategory and its related reports

                    if(majorReportCategoriesMap.getJSONArray("REPORT_LIST").length() > 0) {
                        majorReportList.put(majorReportCategoriesMap);
                    }
                }
            }

            // The role id is compared against the id UserHandler resolves for the role name
            // "log360".
            Long roleid = authObject.getRoleId();
            String log360Role = "log360";

            // For the reports tab, two fixed links, to the audit index and to the monitoring
            // dashboard, are appended unless the session role matches that log360 role id.
            if(tabName.equalsIgnoreCase("reports") && roleid !=  UserHandler.getRoleId(log360Role)) {
                String[][] reportsTab;
                // Each row is {display name, route name, icon class, link, disable-toggle flag}.
                // The loop reads them by index 0 to 4.
                reportsTab = new String[][]{
                        {rb.getString("erp.audit.title.audit_reports"), "", "icn-lmenu-auditreport", "AuditIndex.do?selectedTab=audit&reportCategoryID=8", "true"},
                        {rb.getString("erp.common.tab_name_monitor"), "", "icn-lmenu-monitoring", "Monitor.do?methodToCall=getDashBoard&selectedTab=monitoring&layoutName=admp.home.layout.name.organisation_layout&selectedTab=monitoring&type=Dashboard","true"}
                };
                for (String[] report : reportsTab) {
                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("NAME", report[0]);
                    reportCategoriesMap.put("ROUTE_NAME", report[1]);
                    reportCategoriesMap.put("ICON", report[2]);
                    reportCategoriesMap.put("LINK", report[3]);
                    reportCategoriesMap.put("DISABLE_DATA_TOGGLE", report[4]);
                    reportList.put(reportCategoriesMap);
                }
            }
            // The audit and monitoring tabs get fixed entries with empty route names and "#"
            // links. Their names are literal text, not resource keys.
            if(tabName.equalsIgnoreCase("audit")) {
                String[][] auditTab;
                auditTab = new String[][]{
                        {"Alerts", ""},
                        {"Audit Configuration", ""},
                        {"Report Configuration", ""}
                };
                for (String[] report : auditTab) {
                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("NAME", report[0]);
                    reportCategoriesMap.put("ROUTE_NAME", report[1]);
                    reportCategoriesMap.put("LINK", "#");
                    reportList.put(reportCategoriesMap);
                }
            }
            if(tabName.equalsIgnoreCase("monitoring")) {
                String[][] auditTab;
                auditTab = new String[][]{
                        {"Alerts", ""},
                        {"Report Configuration", ""}
                };
                for (String[] report : auditTab) {
                    JSONObject reportCategoriesMap = new JSONObject();
                    reportCategoriesMap.put("NAME", report[0]);
                    reportCategoriesMap.put("ROUTE_NAME", report[1]);
                    reportCategoriesMap.put("LINK", "#");
                    reportList.put(reportCategoriesMap);
                }
            }
        }
        catch (Exception e) {
            // The exception is swallowed here. Both collectors keep whatever entries were added
            // before the failure.
            e.printStackTrace();
        }
    }

    /**
     * Builds majorReportList for getReportCategoriesList. Each visible category gets its
     * translated name, description and a LIST of subcategories, and each subcategory's reports are
     * regrouped into rows of columns for display. Exceptions are printed and rethrown.
     */
    public static void getReportCategories(JSONArray majorReportList, JSONArray reportList, String tabName, HttpServletRequest request, ResourceBundle rb) throws Exception {
        try {
            logger.log(Level.FINE, "LeftTreeHandler::getReportCategories() Tab name - " + tabName);

            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> delegatedReports = authObject.getDelgatedReports();
            authObject.getRoleId();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportCategories"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c = new Criteria(Column.getColumn("ReportCategories","REPORT_CATEGORY_ID"), Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ReportCategories", "ReportsSubCategory", c, Join.INNER_JOIN);

            Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"), Column.getColumn("Reports","SUB_CATEGORY_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("ReportsSubCategory","Reports", c1, Join.LEFT_JOIN);

            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"), true));

            Criteria c2 = new Criteria(new Column("ReportCategories", "CATEGORY_TYPE"), tabName, QueryConstants.EQUAL, false);



            if(tabName.equalsIgnoreCase("reports")) {
                c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "O365", QueryConstants.EQUAL));
            }
            // Each call wraps what came before, giving ((tab OR O365) AND delegated) OR Audit OR
            // Custom Reports OR Compliance OR the two content subcategories. Delegation therefore
            // limits only the tab and O365 rows, and the remaining terms match whatever the
            // delegated list holds.
            c2 = c2.and(new Criteria(Column.getColumn("Reports", "REPORT_ID"), delegatedReports.toArray(), QueryConstants.IN));
            c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), "Audit", QueryConstants.EQUAL));
            // Custom Reports and Compliance are matched by NAME, not CATEGORY_TYPE, so they can
            // appear under any of the three tabs.
            c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "NAME"), "Custom Reports", QueryConstants.EQUAL));
            c2 = c2.or(new Criteria(Column.getColumn("ReportCategories", "NAME"), "Compliance", QueryConstants.EQUAL));

            // Mailbox and public folder content report subcategories are included regardless of delegation
            c2 = c2.or(new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"), "erp.report.common.report_subcategory_name_mailbox_content_reports", QueryConstants.EQUAL));
            c2 = c2.or(new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"), "erp.report.common.report_subcategory_name_pf_content_reports", QueryConstants.EQUAL));

            selectQuery.setCriteria(c2);

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows("ReportCategories");

            while (iterator.hasNext()) {
                JSONObject majorReportCategoriesMap = new JSONObject();

                Row row = (Row) iterator.next();
                Long reportCategoryId = (Long) row.get("REPORT_CATEGORY_ID");
                final String reportName = rb.getString((String) row.get("DISPLAY_NAME"));
                final String desc = rb.getString((String) row.get("DESCRIPTION"));
                String name = (String) row.get("NAME");

                if (reportCategoryId != 8 && reportCategoryId != 12 && reportCategoryId != 9) {            // categories 8, 9 and 12 are left out here
                    majorReportCategoriesMap.put("REPORT_CAT_ID", reportCategoryId);
                    majorReportCategoriesMap.put("NAME", reportName);
                    majorReportCategoriesMap.put("DESCRIPTION", desc);
                    majorReportCategoriesMap.put("HAS_DROP_DOWN", true);
                    // The list holds one JSONObject per subcategory, each with a flat LIST of
                    // report objects. The loop below replaces each LIST in place.
                    JSONArray list = TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, null, row.get("DISPLAY_NAME").toString(),null);

                    // Each subcategory's reports are split into columns of five, at most four columns per row
                    for (int i = 0; i < list.length(); i++) {

                        JSONObject listObject = new JSONObject();
                        JSONObject subCat = list.getJSONObject(i);
                        JSONArray subList = subCat.getJSONArray("LIST");

                        JSONArray finalSubList = new JSONArray();
                        JSONArray rowList = new JSONArray();
                        JSONArray column = null;

                        // Trace for 23 reports: at j = 5, 10 and 15 the filled column is pushed,
                        // and at j = 20 the fourth column is pushed, so a row of four columns is
                        // flushed with ROW_WIDTH 12 and COLUMN_WIDTH 3. Reports 20 to 22 then form
                        // a fifth column, which is pushed after the loop into a new one-column row
                        // with ROW_WIDTH 3 and COLUMN_WIDTH 12.
                        for (int j = 0; j < subList.length(); j++) {

                            if (j % 5 == 0) {
                                if (column != null) {
                                    rowList.put(column);

                                    // A row is flushed only when the next column starts. With
                                    // exactly 20 reports, the fourth column is still open when the
                                    // loop ends and is handled by the code after the loop.
                                    if (rowList.length()==4) {
                                        listObject = new JSONObject();
                                        listObject.put("LIST", rowList);
                                        listObject.put("ROW_WIDTH", (rowList.length()*3));
                                        // ROW_WIDTH is 3 per column and COLUMN_WIDTH divides 12
                                        // evenly: 1 column gives 3 and 12, 2 give 6 and 6, 3 give
                                        // 9 and 4, 4 give 12 and 3. rowList always holds at least
                                        // one column here, so the divisor is never zero.
                                        listObject.put("COLUMN_WIDTH", 12/rowList.length());
                                        finalSubList.put(listObject);

                                        rowList = new JSONArray();
                                    }
                                }

                                column = new JSONArray();

                            }
                            column.put(subList.getJSONObject(j));


                        }

                        // The last column is still open after the loop. The null check covers a
                        // subcategory with no reports, which leaves column null, adds no row and
                        // ends with an empty LIST.
                        if(column != null && column.length() != 0)
                        {
                            rowList.put(column);
                        }

                        if (rowList.length()!=0)
                        {
                            listObject = new JSONObject();
                            listObject.put("LIST", rowList);
                            listObject.put("ROW_WIDTH", (rowList.length()*3));
                            listObject.put("COLUMN_WIDTH", 12/rowList.length());
                            finalSubList.put(listObject);
                        }

                        // Overwrites the flat LIST with the row structure. subCat is the object
                        // held inside list, so list itself now carries the regrouped data.
                        subCat.put("LIST", finalSubList);

                    }

                    // The category's entries go under LIST here, while getCommonReportCategories
                    // uses REPORT_LIST.
                    majorReportCategoriesMap.put("LIST", list);

                    // Only the reports tab gets a front-end route, with the translated display
                    // name as its model id.
                    if(tabName.equalsIgnoreCase("reports")) {
                        majorReportCategoriesMap.put("ROUTE", "reports.index");
                        majorReportCategoriesMap.put("MODEL_ID", reportName);
                    }

                    // A category with no subcategories is dropped. A subcategory with no reports
                    // still counts, so its category stays.
                    if(majorReportCategoriesMap.getJSONArray("LIST").length() > 0) {
                        majorReportList.put(majorReportCategoriesMap);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // The rethrow lets getReportCategoriesList respond with status 500 instead of sending
            // a partial list.
            throw e;
        }
    }

    /**
     * Entry point for left-tree requests carrying a JSONString parameter. REPORT_ID takes priority
     * and yields the related-reports tree. TAB_NAME audit, ContentSearch and monitoring send their
     * builder's JSON directly, while REPORT_ID, admin_left and admin_right results are wrapped as
     * {treeRowsList: ...}. Any other TAB_NAME, or neither key, sends an empty treeRowsList object.
     */
    public void getLeftTreeList(HttpServletRequest request, HttpServletResponse response) {
        try {
            logger.log(Level.FINE, "LeftTreeHandler::getLeftTreeList() method started");

            ResourceBundleMgr.getInstance().getBundle(request);
            // A missing or malformed JSONString makes the JSONObject constructor throw, and the
            // catch turns that into status 500.
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));

            Long orgId = null;
            Long reportId = null;
            JSONObject reportList = new JSONObject();

            logger.log(Level.FINE, "getLeftTreeList() :: Report ID - ");

            if(reqParams.has("REPORT_ID")) {
                // REPORT_ID is read as text, so a numeric or string JSON value both parse. A
                // non-numeric value throws NumberFormatException and ends in status 500.
                reportId = new Long(reqParams.optString("REPORT_ID", null));
                reportList = getRelatedReports(request, reportId, false);
            } else {

                // equals here is case-sensitive, so "Audit" falls through to the generic TAB_NAME
                // branch, where no builder matches and an empty tree is sent.
                if(reqParams.has("TAB_NAME") && reqParams.get("TAB_NAME").equals("audit")){

                    reqParams.optString("TAB_NAME", null);
                    // selectedOrgId must be present, because JSONObject.get throws JSONException
                    // when a key is missing.
                    orgId = new Long (reqParams.get("selectedOrgId").toString());
                    // getAuditLhsData returns null after an internal failure. The toString call
                    // below then throws, so the client gets status 500.
                    reportList = getAuditLhsData(request, orgId);
                    logger.log(Level.CONFIG, "LeftTreeHandler::getLeftTreeList() completed");
                    // Audit and content-search data are sent without the treeRowsList wrapper used
                    // at the end of this method.
                    JsonResponse.getInstance().sendResponse(response,reportList.toString());
                    return;

                }else if(reqParams.has("TAB_NAME") && reqParams.get("TAB_NAME").equals("ContentSearch")){

                    reqParams.getString("TAB_NAME");
                    orgId = new Long (reqParams.get("selectedOrgId").toString());
                    // getContentLhsData also returns null on failure, which ends in status 500
                    // through the same path as the audit branch.
                    reportList = getContentLhsData(request, orgId);
                    logger.log(Level.CONFIG, "LeftTreeHandler::getLeftTreeList() completed");
                    JsonResponse.getInstance().sendResponse(response,reportList.toString());
                    return;
                }else if(reqParams.has("TAB_NAME")){
                    String tabName = reqParams.optString("TAB_NAME", null);
                    HttpSession session = request.getSession();
                    final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
                    authObject.getRoleId();

                    // Tab names here are compared ignoring case. The admin results fall through to
                    // the shared wrapper below.
                    if(tabName.equalsIgnoreCase("admin_left")) {
                        reportList = getAdminTabLhsData(request);

                    } else if(tabName.equalsIgnoreCase("admin_right")) {
                        reportList = getAdminTabLhsDataRight(request);


                    } else if(tabName.equalsIgnoreCase("monitoring")) {
                        // Monitoring data is sent unwrapped, like the audit and content-search
                        // data.
                        reportList = getMonitorLhsData(request);
                        JsonResponse.getInstance().sendResponse(response,reportList.toString());
                        return;
                    }
                }
            }

            // Reached for REPORT_ID, admin_left, admin_right and any unmatched tab name. An
            // unmatched tab name leaves reportList as the empty object created above.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("treeRowsList", reportList);
            logger.log(Level.CONFIG, "LeftTreeHandler::getLeftTreeList() completed");
            JsonResponse.getInstance().sendResponse(response,jsonObj.toString());

        }
        catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


    /**
     * Converts the nested map from AuditCategoryHandler.getDelegatedReportsHierarchy into JSON.
     * The map runs category id to category fields, SUBCATEGORIES to subcategory id to fields, and
     * REPORTS to report id to string fields. The output has category objects with MENU_ID and
     * translated names, each with a LIST of subcategories that each hold a LIST of report links.
     * Returns {reportList, reportId}, plus advancedAuditReportId for the audit category.
     */
    public static JSONObject getEmberLeftTree(String categoryName, Long orgId, Long reportId, String route, ArrayList<Long> delgatedCategories) {
        JSONArray auditType = new JSONArray();
        JSONObject finalObj = new JSONObject();
        Long advancedAuditReportId = null;
        // Lets only the first default Instant Search report found under ContentSearch take the
        // instant-search route. Later matches keep the route passed in.
        boolean contentRoute = true;

        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // Key order of the returned maps decides which report becomes the default reportId and
            // which becomes advancedAuditReportId.
            Map<Long, Map<String, Object>> auditTypeMap = AuditCategoryHandler.getDelegatedReportsHierarchy(categoryName, orgId, delgatedCategories);

            for (Object type : auditTypeMap.keySet()) {
                Long typeData = (Long) type;
                Map<String, Object> reportList = auditTypeMap.get(type);
                JSONObject reportListJSON = new JSONObject();
                Long categoryFirstReportId = null;

                for (Object key : reportList.keySet()) {
                    String keyData = (String) key;

                    if (keyData.equalsIgnoreCase("SUBCATEGORIES")) {
                        Map<Long, Object> innerList = (Map<Long, Object>) reportList.get(key);
                        JSONArray innerListJSON = new JSONArray();


                        for (Object innerKey : innerList.keySet()) {
                            Long menu = (Long) innerKey;
                            Map<String, Object> menuitem = (Map<String, Object>) innerList.get(innerKey);
                            JSONObject menuitemJSON = new JSONObject();



                            for (Object item : menuitem.keySet()) {
                                String itemData = (String) item;

                                if (itemData.equalsIgnoreCase("REPORTS")) {
                                    Map<Long, Object> report = (Map<Long, Object>) menuitem.get(item);
                                    JSONArray reportJSON = new JSONArray();

                                    for (Object repId : report.keySet()) {
                                        Map<String, String> lastData = (Map<String, String>) report.get(repId);
                                        // Copies every report field. DESCRIPTION must be a
                                        // resource key, and REPORT_ID and TITLE are copied to
                                        // MENU_ID, MODEL_ID and NAME for the front end.
                                        JSONObject link = new JSONObject(lastData);

                                        link.put("DESCRIPTION", rb.getString((String) link.get("DESCRIPTION")));
                                        link.put("MENU_ID", link.get("REPORT_ID"));
                                        link.put("MODEL_ID", link.get("REPORT_ID"));
                                        link.put("NAME", link.get("TITLE"));
                                        link.put("ROUTE", route);

                                         // Reads IS_DEFAULT only when the category is
                                         // ContentSearch and the title contains "Instant Search".
                                         // A report map without that key then makes get throw
                                         // JSONException, and the partly built result is returned.
                                         if (categoryName.equalsIgnoreCase("ContentSearch") && contentRoute && link.getString("TITLE").contains(("Instant Search")) && link.get("IS_DEFAULT").toString().equalsIgnoreCase("true")) {
                                             link.put("ROUTE", "contentsearch.instantsearch");
                                             link.put("NAME", "Instant Search");

                                             contentRoute = false;
                                         }
                                        link.remove("REPORTLINK");

                                        reportJSON.put(link);

                                        // The reportId parameter is reassigned. When the caller
                                        // passed none, the first report of the first category
                                        // becomes the selected report.
                                        if (reportId == null) {
                                            reportId = link.getLong("REPORT_ID");
                                        }

                                        // Tracks the first report of the current category only. It
                                        // is reset to null for each category.
                                        if (categoryFirstReportId == null) {
                                            categoryFirstReportId = link.getLong("REPORT_ID");
                                        }
                                    }

                                    menuitemJSON.put("LIST", reportJSON);
                                    menuitemJSON.put("HAS_DROP_DOWN", true);

                                } else if (itemData.equalsIgnoreCase("SUB_CATEGORY_NAME")) {
                                    menuitemJSON.put("NAME", rb.getString((String) menuitem.get(item)));
                                } else if (itemData.equalsIgnoreCase("SUB_CATEGORY_ID")) {
                                    menuitemJSON.put("MENU_ID", menuitem.get(item));
                                } else {
                                    menuitemJSON.put(itemData, menuitem.get(item));
                                }
                            }

                            innerListJSON.put(menuitemJSON);
                        }
                        reportListJSON.put("LIST", innerListJSON);
                        reportListJSON.put("HAS_DROP_DOWN", true);
                    } else if (keyData.equalsIgnoreCase("DESCRIPTION") || keyData.equalsIgnoreCase("DISPLAY_NAME")) {
                        reportListJSON.put(keyData.toUpperCase(), rb.getString((String) reportList.get(key)));
                    } else if (keyData.equalsIgnoreCase("REPORT_CATEGORY_ID")) {
                        reportListJSON.put("MENU_ID", reportList.get(key));
                    } else {
                        reportListJSON.put(keyData.toUpperCase(), reportList.get(key));
                    }
                }

                auditType.put(reportListJSON);

                // advancedAuditReportId ends as the first report of the last category whose first
                // report differs from reportId. Example: categories whose first reports are 11 and
                // 21, with reportId defaulted to 11, give 21. A later category with no reports has
                // a null first report, which differs from reportId and sets advancedAuditReportId
                // back to null.
                if(!Objects.equals(categoryFirstReportId, reportId)) {
                    advancedAuditReportId = categoryFirstReportId;
                }
            }
            finalObj.put("reportList", auditType);
            // JSONObject.put with a null value removes the key, so reportId is absent when none
            // was passed and no report was found.
            finalObj.put("reportId", reportId);

            // Only the "audit" category name, in any letter case, gets advancedAuditReportId, and
            // then only when it is non-null.
            if (categoryName.equalsIgnoreCase("audit")) {
                finalObj.put("advancedAuditReportId", advancedAuditReportId);
            }
        }
        catch (Exception e) {
            // On failure, finalObj may lack reportList. Callers that call
            // getJSONArray("reportList") then throw into their own catch blocks.
            e.printStackTrace();
        }

        return finalObj;
    }

    /**
     * Builds the monitoring tab tree: an Overview entry wrapping the delegated dashboards, the
     * subcategories of the first Monitor category from getEmberLeftTree, and the bottom menu list.
     * It then picks the initially selected MODEL_ID, MENU_ID and ROUTE. Exceptions are printed,
     * and the object filled so far is returned.
     */
    public static JSONObject getMonitorLhsData(HttpServletRequest request){
        JSONObject jsonObj = new JSONObject();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        try {
            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> delegatedCategories = authObject.getDelgatedCategories();
            ArrayList<Long> delegatedMenus = authObject.getDelgatedMenus();
            ArrayList<Long> delegatedDashboard = authObject.getDelgatedDashboards();


            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            Long orgId = new Long(reqParams.get("selectedOrgId").toString());
            Long reportId = null;
            Boolean defaualtVal = false;
            // A concrete reportId other than "default" replaces selectedOrgId with the
            // organisation stored for that report. A non-numeric value throws and leaves the
            // result empty.
            if(reqParams.has("reportId") && reqParams.get("reportId") != null && !reqParams.get("reportId").toString().equalsIgnoreCase("default")) {
                reportId = Long.parseLong(reqParams.get("reportId").toString());
                orgId = Long.parseLong(AuditReportConfigView.getOrgId(reportId));
                defaualtVal = true;
            }
            JSONArray dashboardReports = AuditCategoryHandler.getMonitorDashboard(orgId, delegatedDashboard);
            if(orgId == null) {
                return jsonObj;
            }

            JSONObject overView = new JSONObject();
            overView.put("NAME", rb.getString("erp.monitoring.overview"));
            overView.put("LIST", dashboardReports);

            JSONObject auditTypeList = getEmberLeftTree("Monitor", orgId, reportId,"monitoring.report", delegatedCategories);
            JSONArray auditType = auditTypeList.getJSONArray("reportList");
            // Only the first category's subcategory LIST is kept. With no categories, auditType
            // stays the empty reportList array.
            if(auditType.length() > 0) {
                auditType = auditType.getJSONObject(0).getJSONArray("LIST");
            }

            JSONArray jsonArray = new JSONArray();
            // The Overview entry appears first, and only when at least one dashboard is delegated.
            if(dashboardReports !=null && dashboardReports.length()>0){
                jsonArray.put(overView);
            }
            for(int k=0;k<auditType.length();k++) {
                jsonArray.put(auditType.get(k));
            }
            JSONArray BOTTOM_TREE_ROW_LIST = new JSONArray();
            // getBottomTreeRowList fills the passed array in place with the monitoring menus
            // allowed by delegatedMenus.
            AuditCategoryHandler.getBottomTreeRowList("monitoring", BOTTOM_TREE_ROW_LIST, delegatedMenus);

            String modelId = "";
            String menuId = "";
            String route = "monitoring.dashboard";

            // MODEL_ID falls back in order: the first dashboard's own MODEL_ID, the first item of
            // its LIST, the first report of the first tree entry (also taking its ROUTE), then the
            // first bottom-menu entry. A dashboard without LIST, or an empty bottom list reached
            // after every other test fails, makes these lookups throw, and the catch returns
            // jsonObj still empty.
            if(dashboardReports != null && dashboardReports.length() > 0 && dashboardReports.getJSONObject(0).has("MODEL_ID")) {
                modelId = dashboardReports.getJSONObject(0).get("MODEL_ID").toString();
            } else if(dashboardReports != null && dashboardReports.length() > 0 && dashboardReports.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).has("MODEL_ID")) {
                modelId = dashboardReports.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).get("MODEL_ID").toString();
            } else if(jsonArray != null && jsonArray.length() > 0 && jsonArray.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).has("MODEL_ID")) {
                modelId = jsonArray.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).get("MODEL_ID").toString();
                route = jsonArray.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).get("ROUTE").toString();
            } else if(BOTTOM_TREE_ROW_LIST.getJSONObject(0).has("MODEL_ID")){
                modelId = BOTTOM_TREE_ROW_LIST.getJSONObject(0).get("MODEL_ID").toString();
                route = BOTTOM_TREE_ROW_LIST.getJSONObject(0).get("ROUTE").toString();
            }

            // MENU_ID uses the same fallback order as MODEL_ID, but only the bottom-menu case
            // changes the route here.
            if(dashboardReports != null && dashboardReports.length() > 0 && dashboardReports.getJSONObject(0).has("MENU_ID")) {
                menuId = dashboardReports.getJSONObject(0).get("MENU_ID").toString();
            } else if(dashboardReports != null && dashboardReports.length() > 0 && dashboardReports.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).has("MENU_ID")) {
                menuId = dashboardReports.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).get("MENU_ID").toString();
            } else if(jsonArray != null && jsonArray.length() > 0 && jsonArray.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).has("MENU_ID")) {
                menuId = jsonArray.getJSONObject(0).getJSONArray("LIST").getJSONObject(0).get("MENU_ID").toString();
            } else if(BOTTOM_TREE_ROW_LIST.getJSONObject(0).has("MENU_ID")) {
                menuId = BOTTOM_TREE_ROW_LIST.getJSONObject(0).get("MENU_ID").toString();
                route = BOTTOM_TREE_ROW_LIST.getJSONObject(0).get("ROUTE").toString();
            }


            jsonObj.put("TREE_ROW_LIST", jsonArray);
            jsonObj.put("MODEL_ID", modelId);
            jsonObj.put("BOTTOM_TREE_ROW_LIST", BOTTOM_TREE_ROW_LIST);
            jsonObj.put("MENU_ID", menuId);
            // Reports the organisation actually used, which may come from the report rather than
            // from selectedOrgId.
            jsonObj.put("SELECTED_ORD_ID", orgId);
            jsonObj.put("ROUTE", route);
            jsonObj.put("DASHBOARD_LIST", dashboardReports);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Builds the audit tab tree for an organisation: the category tree from getEmberLeftTree with
     * route audit.report, the delegated audit bottom menus, and the selected report. Under a
     * Log360 cloud license, the bottom menus become TREE_ROW_LIST, BOTTOM_TREE_ROW_LIST stays an
     * empty array and ROUTE is audit.auditsettings. Any exception yields null.
     */
    public static JSONObject getAuditLhsData(HttpServletRequest request, Long orgId){
        try{

            ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> delegatedCategories = authObject.getDelgatedCategories();
            ArrayList<Long> delegatedMenus = authObject.getDelgatedMenus();
            Long reportId = null;

            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));

            // Any reportId containing "default" in any letter case, such as
            // "defaultAdvancedAudit", keeps the caller's orgId. Other values must parse as a long
            // and switch orgId to that report's organisation.
            if(reqParams.has("reportId") && reqParams.get("reportId") != null && !reqParams.get("reportId").toString().toLowerCase().contains("default")) {
                reportId = Long.parseLong(reqParams.get("reportId").toString());
                orgId = Long.parseLong(AuditReportConfigView.getOrgId(reportId));
            }
            JSONObject finalReportList = new JSONObject();
            JSONArray auditType = new JSONArray();
            if(orgId == null) {
                return finalReportList;
            }
            JSONObject reportList = getEmberLeftTree("Audit", orgId, reportId, "audit.report", delegatedCategories);

            // reportId is present when one was passed in or found, otherwise -1 is sent. For
            // "defaultAdvancedAudit", a null advancedAuditReportId was never stored, so getLong
            // throws and the method returns null.
            if(reportList.has("reportId")) {
                if(reqParams.has("reportId") && reqParams.get("reportId").toString().equalsIgnoreCase("defaultAdvancedAudit")) {
                    reportId = reportList.getLong("advancedAuditReportId");
                } else {
                    reportId = reportList.getLong("reportId");
                }
            } else {
                reportId = -1L;
            }

            // The category tree is read only without the cloud license. With the cloud license,
            // auditType stays the empty array created above.
            if(!LicenseUtil.isLog360CloudLicense()){
                auditType = reportList.getJSONArray("reportList");
            }

            JSONArray BOTTOM_TREE_ROW_LIST = new JSONArray();
            // getBottomTreeRowList appends the delegated audit menus into the passed array.
            AuditCategoryHandler.getBottomTreeRowList("audit", BOTTOM_TREE_ROW_LIST, delegatedMenus);

            String role = null;
            boolean isAdminUser = request.isUserInRole("Admin");
            if(isAdminUser == true) {
                role = new String("Admin");
            }else{
                role = new String("Operator");
            }

            finalReportList.put("TREE_ROW_LIST", auditType);
            finalReportList.put("BOTTOM_TREE_ROW_LIST", BOTTOM_TREE_ROW_LIST);
            finalReportList.put("SELECTED_ORD_ID", orgId);
            finalReportList.put("REEPORT_ID", reportId);
            // The two lists swap places under the cloud license, overriding the values put just
            // above.
            if(LicenseUtil.isLog360CloudLicense()){
                finalReportList.put("TREE_ROW_LIST", BOTTOM_TREE_ROW_LIST);
                finalReportList.put("BOTTOM_TREE_ROW_LIST", auditType);
                finalReportList.put("ROUTE", "audit.auditsettings");
            } else {
                finalReportList.put("ROUTE", "audit.report");
            }

            return finalReportList;

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Content-search counterpart of getAuditLhsData. It builds the ContentSearch tree, then looks
     * up the default, non-deleted report named like "Instant Search" in report category 14 for the
     * organisation, and returns its id, its config id and the id of the mailbox content search
     * audit category. ROUTE becomes contentsearch.o365contentsearch unless the role's delegated
     * sub tabs include EXCHANGE_SERVER_CONTENT_SEARCH. A missing matching row, or any other
     * failure, ends in an exception and a null result.
     */
    public static JSONObject getContentLhsData(HttpServletRequest request, Long orgId){
        try{

            ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> delegatedCategories = authObject.getDelgatedCategories();
            authObject.getDelgatedMenus();
            Long reportId = null;

            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));

            // Same reportId rule as getAuditLhsData: values containing "default" keep the caller's
            // orgId, and others switch to the report's organisation.
            if(reqParams.has("reportId") && reqParams.get("reportId") != null && !reqParams.get("reportId").toString().toLowerCase().contains("default")) {
                reportId = Long.parseLong(reqParams.get("reportId").toString());
                orgId = Long.parseLong(AuditReportConfigView.getOrgId(reportId));
            }
            JSONObject finalReportList = new JSONObject();
            JSONArray auditType = new JSONArray();
            if(orgId == null) {
                return finalReportList;
            }
            JSONObject reportList = getEmberLeftTree("ContentSearch", orgId, reportId, "contentsearch.instantsearch", delegatedCategories);

            if(reportList.has("reportId")) {
                if(reqParams.has("reportId") && reqParams.get("reportId").toString().equalsIgnoreCase("defaultAdvancedAudit")) {
                    reportId = reportList.getLong("advancedAuditReportId");
                } else {
                    reportId = reportList.getLong("reportId");
                }
            } else {
                reportId = -1L;
            }

            // Unlike the audit variant, the tree is always taken here. A getEmberLeftTree failure
            // that left out reportList makes this line throw.
            auditType = reportList.getJSONArray("reportList");

            finalReportList.put("TREE_ROW_LIST", auditType);

            finalReportList.put("SELECTED_ORD_ID", orgId);
            finalReportList.put("REEPORT_ID", reportId);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            // The criteria span Reports and AUDReportConfig and are joined on REPORT_ID below, so
            // only reports with a matching config row for this organisation count.
            Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_NAME"), "Instant Search", QueryConstants.CONTAINS);
            criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), 14, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"), true, QueryConstants.EQUAL));
            selectQuery.setCriteria(criteria);


            Join join = new Join(new Table("Reports"), new Table("AUDReportConfig"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);

            // Each of these two lines runs the query again and reads the first row of a different
            // table. They use a different CommonUtil class from the imported one.
            Long CreportId = (Long) com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery).getFirstRow("Reports").get("REPORT_ID");
            Long configId = (Long) com.calvodex.ads.fw.util.CommonUtil.getPersistence().get(selectQuery).getFirstRow("AUDReportConfig").get("REPORT_CONFIG_ID");
            finalReportList.put("IReportId", CreportId);
            finalReportList.put("IReportConfigId", configId);
            Long categoryId = (Long)CommonUtil.getPersistence().get("AUDCategories", new Criteria(Column.getColumn("AUDCategories","CATEGORY_NAME"),
                    "erp.audit.audmonitor.monitor_name.mailbox_content_search_reports",QueryConstants.EQUAL)).getFirstRow("AUDCategories").get("CATEGORY_ID");

            finalReportList.put("ICategoryId", categoryId);
            if(reportId.longValue() == CreportId.longValue()) {
                finalReportList.put("ROUTE", "contentsearch.instantsearch");
            } else {
                finalReportList.put("ROUTE", "contentsearch.instantsearch");

            }

            // Sub-tab types delegated to the session's ADS role decide whether the Exchange
            // content-search route is kept.
            ArrayList delegatedSubTabs = HDTRoleHandler.getDelegatedTypes(authObject.getADSRoleId(), "SUB_TAB");
            if(!delegatedSubTabs.contains("EXCHANGE_SERVER_CONTENT_SEARCH")) {
                finalReportList.put("ROUTE", "contentsearch.o365contentsearch");
            }

            return finalReportList;

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the tree for the category that contains reportID. It holds the category's translated
     * NAME, a BACK link to reports.index using that name as model id, and the category's
     * subcategories and reports from TabConfigHandler. Errors are wrapped in a RuntimeException
     * naming the report id, which getLeftTreeList turns into status 500.
     */
    public static JSONObject getRelatedReports(HttpServletRequest request, Long reportID, boolean isForAppend) {

        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObj = new JSONObject();
        JSONArray reportList = new JSONArray();
        String name = null;

        logger.log(Level.FINE, "LeftTreeHandler::getRelatedReports()  Report ID - " + reportID);

        try {
            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            authObject.getUserActions();
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            ArrayList<Long> delegatedReports = authObject.getDelgatedReports();

            // Resource keys of subcategories whose reports are listed even when they are not in
            // the delegated reports.
            final String[] customReports = {"erp.report.common.report_subcategory_name_room_mailbox_reports", "erp.report.common.report_subcategory_name_custom_mailbox_content_reports", "erp.report.common.report_subcategory_name_custom_public_folder_content_reports",
                    "erp.report.common.report.subcategory_name_custom_folder_level_permissions", "erp.report.common.report_subcategory_name_custom_traffic_enhanced_reports",
                    "erp.report.common.report_subcategory_name_mailbox_content_reports", "erp.report.common.report_subcategory_name_pf_content_reports"};

            Criteria c2 = new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportID, QueryConstants.EQUAL);
            DataObject reportDO = CommonUtil.getCachedPersistence().get("Reports", c2);

            // A report id with no Reports row leaves getFirstRow without a row to read, and the
            // failure ends in the RuntimeException below.
            Row reportRow = reportDO.getFirstRow("Reports");
            Long reportCategoryId = (Long) reportRow.get("REPORT_CATEGORY_ID");

            // A CATEGORY_ID in the request overrides the report's own category, so the tree can
            // show a category other than the one the report belongs to.
            if(reqParams.has("CATEGORY_ID")) {
                reportCategoryId = reqParams.getLong("CATEGORY_ID");
            }


            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportsSubCategory"));
            sq.addSelectColumn(Column.getColumn(null, "*"));

            Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory","SUB_CATEGORY_ID"), Column.getColumn("Reports","SUB_CATEGORY_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("ReportsSubCategory","Reports", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);

            // Applying and after or gives (delegated OR listed subcategory) AND the category
            // match.
            Criteria criteria = new Criteria(Column.getColumn("Reports", "REPORT_ID"), delegatedReports.toArray(), QueryConstants.IN);
            criteria = criteria.or(new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_NAME"), customReports, QueryConstants.IN));


            Criteria criteria1 = new Criteria(Column.getColumn("ReportsSubCategory","REPORT_CATEGORY_ID"), reportCategoryId, QueryConstants.EQUAL);
            criteria = criteria.and(criteria1);

            sq.setCriteria(criteria);

            // For audit requests the criteria are replaced, not extended. Delegation and the
            // subcategory list are dropped, and rows need a non-deleted AUDReportConfig for
            // selectedOrgId within the category.
            if(reqParams.has("isAudit") && reqParams.optString("isAudit", null).equalsIgnoreCase("true")) {

                c1 = new Criteria(Column.getColumn("Reports","REPORT_ID"), Column.getColumn("AUDReportConfig","REPORT_ID"), QueryConstants.EQUAL);
                join1 = new Join("Reports","AUDReportConfig", c1, Join.LEFT_JOIN);
                sq.addJoin(join1);

                Criteria enabled_criteria = new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL);
                sq.setCriteria(criteria1.and(enabled_criteria).and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), reqParams.getLong("selectedOrgId"), QueryConstants.EQUAL)));

            }

            sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("Reports","PRIORITY"), true));
            // Report and subcategory rows come from the cached persistence. The category row below
            // comes from the uncached one.
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);

            Criteria c3 = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), reportCategoryId, QueryConstants.EQUAL);

            DataObject dataObject1 = CommonUtil.getPersistence().get("ReportCategories", c3);
            Iterator<Row> itr = dataObject1.getRows("ReportCategories");

            while (itr.hasNext()) {
                Row r = itr.next();
                // Column index 3 of the category row is used as the resource key for NAME. With no
                // row, NAME stays unset and the BACK lookup below throws.
                name = r.get(3).toString();
                jsonObj.put("NAME", rb.getString(name));
            }

            JSONObject back = new JSONObject();
            back.put("ROUTE", "reports.index");
            back.put("MODEL_ID", jsonObj.get("NAME"));

            jsonObj.put("HAS_BACK_OPTION", true);
            jsonObj.put("BACK", back);
            jsonObj.put("HAS_DROP_DOWN", true);
            jsonObj.put("CLASS_NAME", "open");

            Long subCatID = (Long) reportRow.get("SUB_CATEGORY_ID");

            // getLeftTreeList always passes false, so its trees carry the report's own id and its
            // subcategory id.
            if(isForAppend) {
                reportID = null;
                subCatID = null;
            }
            reportList = TabConfigHandler.getSubCategoriesAndItsReports(request, dataObject, reportCategoryId, subCatID, name, reportID);
            jsonObj.put("LIST", reportList);
            logger.log(Level.CONFIG, "LeftTreeHandler::getRelatedReports() completed");
        }catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to build related reports for report " + reportID, e);
        }

        return jsonObj;

    }

    /**
     * Builds the left admin menu. It finds the Configuration menu row, lists its delegated child
     * menus in priority order, and under each child lists its delegated grandchildren with route
     * and model id. Grandchildren are hidden by product area when the session has no delegated
     * organisations, tenants or forests, and a child with no visible entries is dropped. Errors
     * are printed, and the object filled so far is returned.
     */
    public static JSONObject getAdminTabLhsData(HttpServletRequest request) throws Exception{
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObj = new JSONObject();

        try {
            // Menu names matched against MENU_NAME for the hiding rules below, grouped as Exchange
            // Server, Exchange Online and Skype menus.
            ArrayList exchangeServerMenus = new ArrayList();
            exchangeServerMenus.add("Task Scheduling");
            exchangeServerMenus.add("Custom Reports");
            exchangeServerMenus.add("Task Scheduling");
            exchangeServerMenus.add("Log/Database Path");
            exchangeServerMenus.add("LDAP Attributes");
            exchangeServerMenus.add("Archive Settings");
            exchangeServerMenus.add("Content Search Profiles");

            ArrayList exchangeOnlineMenus = new ArrayList();
            exchangeOnlineMenus.add("Audit Profiles");
            exchangeOnlineMenus.add("EXO Content Search Profiles");
            exchangeOnlineMenus.add("Connection");

            ArrayList skypeMenus = new ArrayList();
            skypeMenus.add("Report Profile");
            skypeMenus.add("Data Collection");


            HttpSession session = request.getSession();
            final Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            UserHandler.isShowExport(loginId);
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> delgatedMenus = authObject.getDelgatedMenus();
            ArrayList<Long> delegatedOrganization = authObject.getDelgatedOrganizations();
            ArrayList<Long> delegatedTenants = new ArrayList<Long>();
            ArrayList<Long> delegatedForest = new ArrayList<Long>();
            delegatedTenants = authObject.getDelegatedTenants();
            delegatedForest = authObject.getDelgatedForests();

            // When O365 accounts exist but login id 1 has no delegated tenants, the tenants are
            // set from the current credential's user id and read again. The Exchange Online menus
            // then pass the tenant rule below.
            if(CommonUtil.getCount("O365AccountConfiguration",(Criteria) null) > 0 && (delegatedTenants.size() == 0 && loginId== 1)){
                Credential userCredential = AuthUtil.getUserCredential();
                final Long userId = userCredential.getUserId();
                authObject.setDelgatedTenants(userId);
                delegatedTenants = authObject.getDelegatedTenants();
            }

            JSONArray mainList = new JSONArray();

            Criteria c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu","MENU_NAME"), "Configuration", QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(c1);

            DataObject dob = CommonUtil.getPersistence().get(selectQuery);
            Row r1 = dob.getFirstRow("ERPLHSPanelMenu");

            // The Configuration row is the root. Only its children and grandchildren are read, and
            // each level is restricted to delegated menu ids.
            c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu","PARENT_MENU_ID"), r1.get("MENU_ID"), QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu","MENU_ID"), delgatedMenus.toArray(), QueryConstants.IN));

            selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(c1);

            dob = CommonUtil.getPersistence().get(selectQuery);
            Iterator itr = dob.getRows("ERPLHSPanelMenu");

            while(itr.hasNext()){
                Row row = (Row) itr.next();
                JSONObject firstRow = new JSONObject();
                JSONArray list = new JSONArray();
                firstRow.put("MENU_ID", row.get("MENU_ID"));
                firstRow.put("NAME", rb.getString((String) row.get("MENU_DISPLAY_NAME")));

                // One query per child menu fetches its grandchildren, so the query count grows
                // with the number of visible children.
                c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu","PARENT_MENU_ID"), row.get("MENU_ID"), QueryConstants.EQUAL);
                c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu","MENU_ID"), delgatedMenus.toArray(), QueryConstants.IN));

                selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(c1);

                DataObject dob1 = CommonUtil.getPersistence().get(selectQuery);
                Iterator itr1 = dob1.getRows("ERPLHSPanelMenu");

                while(itr1.hasNext()){
                    Row row1 = (Row) itr1.next();
                    JSONObject firstRow1 = new JSONObject();
                    firstRow1.put("MENU_ID", row1.get("MENU_ID"));
                    firstRow1.put("NAME", rb.getString((String) row1.get("MENU_DISPLAY_NAME")));
                    firstRow1.put("ROUTE", row1.get("ROUTE_NAME"));
                    firstRow1.put("MODEL_ID",row1.get("MODEL_ID"));
                  // A grandchild is skipped when any rule holds. The rules are: no organisations
                  // and an Exchange Server menu under the Exchange Server parent; no tenants and
                  // an Exchange Online menu; no forests and a Skype menu; or Schedule Reports when
                  // both organisations and tenants are empty or the license is Log360 cloud.
                  // Example: tenants empty, organisations present: Connection is hidden, and
                  // Schedule Reports shows unless the license is cloud.
                  if((delegatedOrganization.size() == 0 && exchangeServerMenus.contains(row1.get("MENU_NAME").toString()) && row.get("MENU_NAME").toString().equals("Exchange Server")) || (delegatedTenants.size() == 0 && exchangeOnlineMenus.contains(row1.get("MENU_NAME").toString())) || (delegatedForest.size() == 0 && skypeMenus.contains(row1.get("MENU_NAME").toString())) || (((delegatedOrganization.size() == 0 && delegatedTenants.size() == 0) || LicenseUtil.isLog360CloudLicense()) && row1.get("MENU_NAME").toString().equalsIgnoreCase("Schedule Reports"))){
                     continue;
                    }
                    list.put(firstRow1);
                }
                // A child left with no visible grandchildren is dropped from the menu.
                if(list.length() == 0){
                    continue;
                }
                firstRow.put("LIST", list);
                mainList.put(firstRow);
            }
            jsonObj.put("LIST",mainList);

        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Same two-level delegated menu walk as getAdminTabLhsData, but rooted at the Admin menu and
     * without the organisation, tenant and forest rules. Here a child is kept even when its LIST
     * is empty.
     */
    public static JSONObject getAdminTabLhsDataRight(HttpServletRequest request) throws Exception{
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject jsonObj = new JSONObject();

        try {
            HttpSession session = request.getSession();
            final ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList<Long> delgatedMenus = authObject.getDelgatedMenus();
            final Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            UserHandler.isShowExport(loginId);

            JSONArray mainList = new JSONArray();

            Criteria c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu","MENU_NAME"), "Admin", QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(c1);
            DataObject dob = CommonUtil.getPersistence().get(selectQuery);
            Row r1 = dob.getFirstRow("ERPLHSPanelMenu");

            c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu","PARENT_MENU_ID"), r1.get("MENU_ID"), QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu","MENU_ID"), delgatedMenus.toArray(), QueryConstants.IN));
            selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(c1);

            dob = CommonUtil.getPersistence().get(selectQuery);
            Iterator itr = dob.getRows("ERPLHSPanelMenu");

            while(itr.hasNext()){
                Row row = (Row) itr.next();
                JSONObject firstRow = new JSONObject();
                JSONArray list = new JSONArray();
                firstRow.put("MENU_ID", row.get("MENU_ID"));

                firstRow.put("NAME", rb.getString((String) row.get("MENU_DISPLAY_NAME")));

                c1 = new Criteria(Column.getColumn("ERPLHSPanelMenu","PARENT_MENU_ID"), row.get("MENU_ID"), QueryConstants.EQUAL);
                c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu","MENU_ID"), delgatedMenus.toArray(), QueryConstants.IN));

                // With an Enterprise license, the admin.licensemgmt route is excluded from every
                // grandchild query.
                if(LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
                    c1 = c1.and(new Criteria(Column.getColumn("ERPLHSPanelMenu","ROUTE_NAME"), "admin.licensemgmt", QueryConstants.NOT_EQUAL, false));
                }

                selectQuery = new SelectQueryImpl(Table.getTable("ERPLHSPanelMenu"));
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("ERPLHSPanelMenu", "PRIORITY"), true));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));
                selectQuery.setCriteria(c1);

                DataObject dob1 = CommonUtil.getPersistence().get(selectQuery);
                Iterator itr1 = dob1.getRows("ERPLHSPanelMenu");

                while(itr1.hasNext()){
                    Row row1 = (Row) itr1.next();
                    JSONObject firstRow1 = new JSONObject();
                    firstRow1.put("MENU_ID", row1.get("MENU_ID"));
                    firstRow1.put("NAME", rb.getString((String) row1.get("MENU_DISPLAY_NAME")));
                    firstRow1.put("ROUTE", row1.get("ROUTE_NAME"));
                    firstRow1.put("MODEL_ID", row1.get("MODEL_ID"));

                    Long roleid = authObject.getRoleId();
                    String log360Role = "log360";
					// Integration Settings is hidden when the session role matches the id
					// UserHandler resolves for "log360". The role id is read again for each entry.
					if(row1.get("MENU_NAME").toString().equalsIgnoreCase("Integration Settings") && roleid ==  UserHandler.getRoleId(log360Role)) {
						continue;
					}
                    list.put(firstRow1);
                }
                firstRow.put("LIST", list);
                mainList.put(firstRow);
            }
            jsonObj.put("LIST",mainList);

        }catch (Exception e){
            e.printStackTrace();
        }
        return jsonObj;
    }

}
