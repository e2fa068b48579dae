/*
 * Serves JSON to a browser client's navigation shell and related startup calls. listTabs combines
 * license and login flags, the role's tab list, a report-category tree for the reports, audit and
 * monitoring tabs, default routes and jump-to product entries, then writes them through
 * JsonResponse. The report tree comes from one cached query over ReportCategories,
 * ReportsSubCategory and Reports: getReportUICategories walks categories,
 * getSubCategoriesAndItsReports walks each category's subcategories, and getSubCatReports lists
 * their reports, falling back to compliance mapping tables (checked by isCorrectReport and
 * formatted by fillReportRow) when a subcategory has no direct reports. Other handlers send JS
 * messages, install the service, and list organizations with server time zone details.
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
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.authentication.util.RoleHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state beyond the shared logger and singleton, so one instance serves all
 * requests; the static builders can be called without it.
 */
public class TabConfigHandler {
  
  protected static Logger logger = Logger.getLogger("ERPLogger");
  /**
   * Volatile so that a thread reading a non-null reference in getInstance also sees the fully
   * constructed object, which double-checked locking relies on.
   */
  private static volatile TabConfigHandler instance = null;

  /**
   * The outer null check skips locking once the instance exists; the inner check stops two threads
   * that both passed the outer check from each creating one.
   */
  public static TabConfigHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (TabConfigHandler.class)
            {
                if (instance == null)
                {
                    instance = new TabConfigHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Private so the only way to get a handler is getInstance.
     */
    private TabConfigHandler ()
    {

    }
    /**
     * Writes one JSON object with keys loginDetails, tabList, defaultRouteDetails, isDemo,
     * quickLinks and jumpToEntries. The Admin role check drives both which tabs RoleHandler
     * returns and which admin-only flags appear; the response is written from inside the try, and
     * the catch block only logs.
     */
    public void listTabs(HttpServletRequest request, HttpServletResponse response)
    {
      try
      {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        logger.log(Level.FINE, "TabConfigHandler::listTabs() Method started");
        HashMap retMap = new HashMap();
        String role = null;
        // Any user not in the Admin role is treated as Operator, both for tab lookup and for the
        // login flags below.
        boolean isAdminUser = request.isUserInRole("Admin");
        if(isAdminUser)
        {
          role = new String("Admin");
        }
        else
        {
          role = new String("Operator"); 
        }
        // common info for admin and operator
        String licenseType = LicenseUtil.getLicenseType();
        // Only unboxed in the comparison below when the license is "R" and the user is admin,
        // because && stops at the first false operand.
        Long expiryDays = LicenseUtil.getDaysToExpire();
        HashMap loginDetails = new HashMap();
        loginDetails.put("licenseType", licenseType);
        loginDetails.put("buildNumber", CommonUtil.getBuildNumber());
        if (isAdminUser) {
          loginDetails.put("canChangePass", true);
        }
        if (isAdminUser) {
          loginDetails.put("canJumpTo", true);
        }
        // The else-if chain adds at most one of these keys: "F" adds freeVersion, "T" adds
        // trialVersion, and "R" adds expiryDays only for an admin within 20 days of expiry, e.g.
        // 15 days adds expiryDays 15 while 21 days adds nothing.
        JSONObject notificationDetails = new JSONObject();
        notificationDetails.put("licenseType", licenseType);
        if (licenseType.equals("F")) {
          notificationDetails.put("freeVersion", true);
        } else if (licenseType.equals("T")) {
          notificationDetails.put("trialVersion", true);
        } else if (licenseType.equals("R") && isAdminUser && expiryDays <= 20L) {
          notificationDetails.put("expiryDays", expiryDays);
        }
       
        // Independent of the chain above and not limited to admins: any "R" license with the
        // service flag false sets both notification flags.
        if(licenseType.equals("R") && !EmpUtil.getInstance().getNTServiceInstalledFlag()) // Check whether the service is installed
        {
        	notificationDetails.put("showNotification", true);
        	notificationDetails.put("serviceNotInstalled", true);
        }
        if (isAdminUser) {
          loginDetails.put("showLicenseDetails", true);
        }
        loginDetails.put("notificationDetails", notificationDetails);
        retMap.put("loginDetails", loginDetails);
        HashMap<String, HashMap<String,Object>> defaultRouteDetails = new HashMap<String, HashMap<String,Object>>();
        // Stored in the session so later requests in the same session can read the tabs computed
        // for this role.
        List<Map<String, Object>> availableTabs = RoleHandler.getAvailableTabs(rb, role); // Tabs available for the role
        request.getSession().setAttribute("AVAILABLE_TABS",availableTabs);
        ArrayList<Properties> tabsList = new ArrayList();
        JSONObject quickLinks = new JSONObject();
        // Each tab becomes a Properties entry with a positional id and a quick id built from its
        // name, e.g. a third tab named "audit" gets tabId "TabId_2" and quickId "quickaudit".
        for (int i = 0; i < availableTabs.size(); i++) {
          Map tabRow = (Map)availableTabs.get(i);
          Properties tabProps = new Properties();
          String tabName = (String)tabRow.get("TAB_NAME");
          tabProps.put("TAB_NAME", tabName);
          // TAB_DISPLAY_NAME holds a bundle key; ResourceBundle.getString throws
          // MissingResourceException for an absent key, which ends the whole listing in the catch
          // block.
          tabProps.put("TAB_DISPLAY_NAME", rb.getString((String)tabRow.get("TAB_DISPLAY_NAME")));
          tabProps.put("TAB_URL", (String)tabRow.get("TAB_NAME"));
          Integer tabPriorityId = Integer.valueOf(i);
          tabProps.put("tabId", "TabId_" + tabPriorityId);
          tabProps.put("quickId", "quick" + (String)tabProps.get("TAB_NAME"));
          // For the reports, audit and monitoring tabs the same category tree is attached twice:
          // on the tab as quickLinks and in the top-level quickLinks object under the tab name.
          if (((String)tabRow.get("TAB_NAME")).toString().equals("reports")) {
            tabProps.put("TAB_URL", "reports");
            JSONObject reportUIMap = getReportUICategories(tabName, request, false);
            tabProps.put("quickLinks", reportUIMap);
            quickLinks.put(((String)tabRow.get("TAB_NAME")).toString(), reportUIMap);
          } else if (((String)tabRow.get("TAB_NAME")).toString().equals("audit")) {
            tabProps.put("TAB_URL", "audit");
            JSONObject reportUIMap = getReportUICategories(tabName, request, false);
            tabProps.put("quickLinks", reportUIMap);
            quickLinks.put(((String)tabRow.get("TAB_NAME")).toString(), reportUIMap);
          }else if (((String)tabRow.get("TAB_NAME")).toString().equals("monitoring")) {
            tabProps.put("TAB_URL", "monitoring");
            JSONObject reportUIMap = getReportUICategories(tabName, request, false);
            tabProps.put("quickLinks", reportUIMap);
            quickLinks.put(((String)tabRow.get("TAB_NAME")).toString(), reportUIMap);
          }
          tabsList.add(tabProps);
          // The default route is taken from the tab at index 1, the second tab; with fewer than
          // two tabs no defaultTab entry is added.
          if (i == 1) {
            HashMap<String, Object> defaultTab = new HashMap();
            defaultTab.put("routeName", tabProps.get("TAB_URL"));
            defaultRouteDetails.put("defaultTab", defaultTab);
          }
        }
        retMap.put("tabList", tabsList);
        logger.log(Level.FINE, "TabConfigHandler::listTabs() Tabs List : " + tabsList);
        // These index routes are added whatever tabs the role has, keyed by the same names the tab
        // loop checks.
        HashMap<String, Object> reportsRoute = new HashMap();
        reportsRoute.put("routeName", "reports.index");
        defaultRouteDetails.put("reports", reportsRoute);
        HashMap<String, Object> audit = new HashMap();
        audit.put("routeName", "audit.index");
        defaultRouteDetails.put("audit", audit);
        HashMap<String, Object> monitoring = new HashMap();
        monitoring.put("routeName", "monitoring.index");
        defaultRouteDetails.put("monitoring", monitoring);
        retMap.put("defaultRouteDetails", defaultRouteDetails);
        retMap.put("isDemo", Boolean.valueOf(LicenseUtil.isDemo()));
        retMap.put("quickLinks", quickLinks);
        retMap.put("jumpToEntries", getJumpToEntries(request));
        // The whole map, including nested Properties, HashMaps and JSON objects, is turned into
        // one JSON string by APIUtil before sending.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(retMap));
      }
      catch (Exception ex)
      {
        logger.log(Level.SEVERE, "TabConfigHandler::listTabs() Exception while getting Tab List : ", ex);
        ex.printStackTrace();
      }
    }
    
    /**
     * Builds {isAnyProductIntegrated, productArray}: every product's settings object is listed in
     * key order whether integrated or not, and the flag is true if at least one has IS_INTEGRATED
     * equal to the string "true". If an exception occurs, whatever was built so far is returned.
     */
    private JSONObject getJumpToEntries(HttpServletRequest request){
      JSONObject jumpToEntries = new JSONObject();
      JSONArray productArray = new JSONArray();
      try{
        JSONObject integratedProducts = JumpToHandler.getProductSettingsWOP(request);
        logger.log(Level.FINE, "TabConfigHandler::getJumpToEntries() Integrated Products JSONObject is : ", integratedProducts);
        
        Iterator it = integratedProducts.keys();
        List list = new ArrayList();
        while(it.hasNext()){
          String currentword = (String)it.next();
          list.add(currentword);
        }
        // Sorting by natural String order makes productArray order stable across calls, e.g. keys
        // "b" and "a" come out as "a", "b".
        Collections.sort(list);  
        it=list.iterator();
        boolean isAnyProductIntegrated = false;
        while(it.hasNext()) {
          String key = (String) it.next();
          JSONObject settings = integratedProducts.getJSONObject(key);
          // A product without IS_INTEGRATED counts as not integrated rather than raising a
          // JSONException.
          String isIntegrated = settings.has("IS_INTEGRATED")? settings.getString("IS_INTEGRATED"):"false";
          productArray.put(settings);
          if(isIntegrated.equals("true"))
          {
            // Once set the flag stays true, but the loop continues so every product is still added
            // to productArray.
            if(!isAnyProductIntegrated){
              isAnyProductIntegrated =true;
            }
          }
        }
        jumpToEntries.put("isAnyProductIntegrated", isAnyProductIntegrated);
        jumpToEntries.put("productArray", productArray);
      }
      catch(Exception e){
        e.printStackTrace();
      }
      return jumpToEntries;
    }
    /**
     * Returns {"reports": [...]} holding one entry per category whose CATEGORY_TYPE matches
     * tabName; for the reports tab, compared case-insensitively, "O365" categories are included
     * too. The single DataObject fetched here is passed down so subcategories and reports are read
     * from it without further queries for ordinary subcategories.
     */
    public static JSONObject getReportUICategories(String tabName, HttpServletRequest request, boolean isQuickLink)
    {
      logger.log(Level.FINE, "TabConfigHandler::getReportUICategories() Method started for tab name - " + tabName);
      JSONObject reportCategoriesObj = new JSONObject();
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      try
      {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportCategories"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        // Joins categories to their subcategories by REPORT_CATEGORY_ID, then subcategories to
        // reports by SUB_CATEGORY_ID, so one fetch carries all three tables.
        Criteria c = new Criteria(Column.getColumn("ReportCategories", "REPORT_CATEGORY_ID"), Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), 0);
        Join join1 = new Join("ReportCategories", "ReportsSubCategory", c, 2);
        
        Criteria c1 = new Criteria(Column.getColumn("ReportsSubCategory", "SUB_CATEGORY_ID"), Column.getColumn("Reports", "SUB_CATEGORY_ID"), 0);
        Join join2 = new Join("ReportsSubCategory", "Reports", c1, 1);
        
        sq.addJoin(join1);
        sq.addJoin(join2);
        // Sorted by PRIORITY at category, then subcategory, then report level, so rows come out of
        // the DataObject in that display order.
        sq.addSortColumn(new SortColumn(Column.getColumn("ReportCategories", "PRIORITY"), true));
        
        sq.addSortColumn(new SortColumn(Column.getColumn("ReportsSubCategory", "PRIORITY"), true));
        
        sq.addSortColumn(new SortColumn(Column.getColumn("Reports", "PRIORITY"), true));
        Criteria crit = new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"), tabName, 0, false);
        // A tab named "reports" in any letter case also matches "O365" categories, merging both
        // into one list.
        if(tabName.equalsIgnoreCase("reports"))
        {
          crit = crit.or(new Criteria(Column.getColumn("ReportCategories", "CATEGORY_TYPE"),"O365",0));
        }
        sq.setCriteria(crit);
        DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
        JSONArray reportCategories = new JSONArray();
        for (Iterator<Row> iterator = dataObject.getRows("ReportCategories"); iterator.hasNext();)
        {
          JSONObject reportCategoriesMap = new JSONObject();
          Row row = (Row)iterator.next();
          Long reportCategoryId = (Long)row.get("REPORT_CATEGORY_ID");
          // Categories with ids 13 and 11 are left out of the output even though the query returns
          // them.
          if ((reportCategoryId.longValue() != 13L) && (reportCategoryId.longValue() != 11L))
          {
            reportCategoriesMap.put("REPORT_CATEGORY_ID", reportCategoryId);
            reportCategoriesMap.put("NAME", row.get("NAME"));
            // DISPLAY_NAME and DESCRIPTION are bundle keys localized here; the raw DISPLAY_NAME
            // key, not the localized text, is passed down and compared against the custom reports
            // key.
            reportCategoriesMap.put("DISPLAY_NAME", rb.getString(row.get("DISPLAY_NAME").toString()));
            reportCategoriesMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
            reportCategoriesMap.put("ICON_NAME", row.get("ICON_NAME"));
            reportCategoriesMap.put("MENU_STYLE", row.get("MENU_STYLE"));
            // subCatId and selectedReport are null here, so no subcategory is marked open and no
            // report active.
            reportCategoriesMap.put("REPORTSLIST", getSubCategoriesAndItsReports(request, dataObject, reportCategoryId,null,row.get("DISPLAY_NAME").toString(), null));
            reportCategories.put(reportCategoriesMap);
          }
        }
        reportCategoriesObj.put("reports", reportCategories);
        logger.log(Level.FINE, "TabConfigHandler::getReportUICategories() Method completed");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return reportCategoriesObj;
    }

    /**
     * Builds one entry per subcategory row of rootCategoryID found in the given DataObject, each
     * with localized name and description, an open/closed className, an isCustomizable flag for
     * the custom reports category key, and its report list. The mailbox-content and
     * public-folder-content subcategories take their list from their matching custom subcategories
     * instead.
     */
    public static JSONArray getSubCategoriesAndItsReports(HttpServletRequest request, DataObject dataObject, Long rootCategoryID,Long subCatId,String categoryName, Long selectedReport)
    {
      logger.log(Level.FINE, "TabConfigHandler::getSubCategoriesAndItsReports() Method started for report category ID - " + rootCategoryID);
      JSONArray retVal = new JSONArray();
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        try
        {
          Criteria c = new Criteria(Column.getColumn("ReportsSubCategory", "REPORT_CATEGORY_ID"), rootCategoryID, 0);
          for (Iterator<Row> iterator = dataObject.getRows("ReportsSubCategory", c); iterator.hasNext();)
          {
            JSONObject reportSubCategoriesMap = new JSONObject();
            Row row = (Row)iterator.next();
            Long reportSubCategoryId = (Long)row.get("SUB_CATEGORY_ID");
            reportSubCategoriesMap.put("SUB_CATEGORY_ID", reportSubCategoryId);
            reportSubCategoriesMap.put("name", rb.getString(row.get("SUB_CATEGORY_NAME").toString()));
            reportSubCategoriesMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
            reportSubCategoriesMap.put("ICON_NAME", row.get("ICON_NAME")); 
            reportSubCategoriesMap.put("hasDropdown",true);
            // Only the subcategory equal to subCatId gets className "open", e.g. subCatId 5 marks
            // the row with SUB_CATEGORY_ID 5; a null subCatId leaves every className empty.
            if(subCatId != null && subCatId.equals(reportSubCategoryId)){
            reportSubCategoriesMap.put("className","open");// Marks the selected subcategory as open
            }else{
              reportSubCategoriesMap.put("className","");
            }
            if(categoryName.equals("erp.reports.title.custom_reports")){
              reportSubCategoriesMap.put("isCustomizable",true);
            }
            // Both ids are looked up again on every subcategory row, by their resource keys.
            Long mbxcontentoldsubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_mailbox_content_reports");
            Long pfcontentoldsubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_pf_content_reports");
            if(reportSubCategoryId.equals(mbxcontentoldsubcatId) || reportSubCategoryId.equals(pfcontentoldsubcatId)){
              SelectQuery sq = new SelectQueryImpl(Table.getTable("Reports"));
              sq.addSelectColumn(Column.getColumn(null, "*"));
              DataObject containsDO = CommonUtil.getCachedPersistence().get(sq);
              // Starts at 0 and is replaced by the custom subcategory id that matches whichever
              // content subcategory this row is; that id is then looked up in the same DataObject,
              // which leads to the compliance branch in getSubCatReports when it holds no Reports
              // rows for it.
              Long customSubcatId = 0L;
              if(reportSubCategoryId.equals(mbxcontentoldsubcatId)){
                customSubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_custom_mailbox_content_reports");
              }if(reportSubCategoryId.equals(pfcontentoldsubcatId)){
                customSubcatId = ReportCategoryHandler.getsubCategoryId("erp.report.common.report_subcategory_name_custom_public_folder_content_reports");
              }
              reportSubCategoriesMap.put("list",getSubCatReports(request, customSubcatId,dataObject,selectedReport));
            }else{
            reportSubCategoriesMap.put("list",getSubCatReports(request, reportSubCategoryId,dataObject,selectedReport));
            }
            retVal.put(reportSubCategoriesMap);
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      return retVal;
    }
    
    /**
     * Groups a category's reports into inner arrays of at most three, e.g. seven reports give [[3
     * items],[3 items],[1 item]] and no reports give [[]]. Route names follow REPORT_CATEGORY_ID:
     * 8 or 9 gives audit.report, 12 gives monitoring.report, anything else reports.report.
     */
    private static JSONArray getReports(HttpServletRequest request, Long reportCategoryId, DataObject dataObject)
    {
      logger.log(Level.FINE, "TabConfigHandler::getReports() Method started for report category ID - " + reportCategoryId);
      JSONArray retVal = new JSONArray();
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      try
      {
        Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_CATEGORY_ID"), reportCategoryId, 0);
        int i = 0;
        JSONArray list = new JSONArray();
        for (Iterator<Row> iterator = dataObject.getRows("Reports", c); iterator.hasNext();)
        {
          // The chunk is closed just before the fourth item is added, so each chunk holds at most
          // three; the last chunk is added after the loop even when empty.
          if (i == 3)
          {
            retVal.put(list);
            list = new JSONArray();
            i = 0;
          }
          JSONObject reportsMap = new JSONObject();
          Row row = (Row)iterator.next();
          Long reportId = (Long)row.get("REPORT_ID");
          reportsMap.put("REPORT_ID",reportId);
          reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
          reportsMap.put("PRIORITY", row.get("PRIORITY"));
          reportsMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
          reportsMap.put("name", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
          reportsMap.put("modelId", reportId);
          if(((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 8 || ((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 9)
          {
            reportsMap.put("routeName", "audit.report");
          }else if(((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 12)
          {
            reportsMap.put("routeName", "monitoring.report");
          }else{
            reportsMap.put("routeName", "reports.report");
          }
          reportsMap.put("isCustomizable", false);
          list.put(reportsMap);
          i++;
        }
        retVal.put(list);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      return retVal;
    }
    /**
     * Returns a flat array of report entries for one subcategory. Reports present in the
     * DataObject are used directly, with className "active" for selectedReport; otherwise the list
     * is built from ComplianceSubCatReports rows, each naming either a report title, an audit
     * category or a custom content filter.
     */
    private static JSONArray getSubCatReports(HttpServletRequest request, Long reportSubCategoryId, DataObject dataObject,Long selectedReport)
    {
      logger.log(Level.FINE, "TabConfigHandler::getSubCatReports() Method started for report subcategory ID - " + reportSubCategoryId);
      JSONArray retVal = new JSONArray();
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
      try
      {
        Criteria c = new Criteria(Column.getColumn("Reports", "SUB_CATEGORY_ID"), reportSubCategoryId, 0);
        Iterator<Row> iterator = dataObject.getRows("Reports", c);
        // Whether the DataObject has any Reports row for this subcategory chooses the path: none
        // means it is handled as a compliance subcategory.
        if(iterator.hasNext()){
        for (; iterator.hasNext(); )
        {
          JSONObject reportsMap = new JSONObject();
          Row row = (Row)iterator.next();
          Long reportId = (Long)row.get("REPORT_ID");
          reportsMap.put("REPORT_ID",reportId);
          reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
          reportsMap.put("PRIORITY", row.get("PRIORITY"));
          reportsMap.put("DESCRIPTION", rb.getString(row.get("DESCRIPTION").toString()));
          reportsMap.put("name", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
          reportsMap.put("modelId", reportId);
          if(selectedReport != null && reportId.equals(selectedReport)){
            reportsMap.put("className","active");
          }else{
            reportsMap.put("className","");
          }
          // Same route choice as getReports: category 8 or 9 gives audit.report, 12 gives
          // monitoring.report, otherwise reports.report.
          if(((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 8 || ((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 9)
          {
            reportsMap.put("routeName", "audit.report");
          }else if(((Long)row.get("REPORT_CATEGORY_ID")).longValue() == 12)
          {
            reportsMap.put("routeName", "monitoring.report");
          }else{
            reportsMap.put("routeName", "reports.report");
          }
          reportsMap.put("isCustomizable", false);
          retVal.put(reportsMap);
        }
        }else{
          // Fetches the compliance rows of this subcategory together with, by name, their audit
          // category, its enabled and non-deleted report configs, the compliance row's required
          // actions, each config's actions, its input components 9 or 10, and their content
          // keywords.
          SelectQuery sq = new SelectQueryImpl(Table.getTable("ComplianceSubCatReports"));
          sq.addSelectColumn(Column.getColumn("ComplianceSubCatReports", "*"));
          sq.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
          sq.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_NAME"));
          sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
          sq.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
          sq.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
          sq.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
          sq.addSelectColumn(Column.getColumn("AUDReportConfig", "IS_ENABLED"));
          sq.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
          sq.addSelectColumn(Column.getColumn("ReportActionMap", "*"));
          sq.addSelectColumn(Column.getColumn("AUDMonitorActionsMap", "*"));
          sq.addSelectColumn(Column.getColumn("InputDataComponentMap", "*"));
          sq.addSelectColumn(Column.getColumn("ContentKeywords", "CONTENT_FILTER_ID"));
          sq.addSelectColumn(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"));
          sq.addSelectColumn(Column.getColumn("ContentKeywords", "FILTER_NAME"));
          Criteria c1 = new Criteria(Column.getColumn("ComplianceSubCatReports", "REPORT_CATEGORY_NAME"), Column.getColumn("AUDCategories", "CATEGORY_NAME"), 0);
          Join join1 = new Join("ComplianceSubCatReports", "AUDCategories", c1, 1);
          Criteria c2 = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), Column.getColumn("AUDReportConfig", "CATEGORY_ID"), 0);
          c2 = c2.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_ENABLED"), Boolean.valueOf(true), 0));
          c2 = c2.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), Boolean.valueOf(false), 0));
          Join join2 = new Join("AUDCategories", "AUDReportConfig", c2, 1);
          Criteria c3 = new Criteria(Column.getColumn("ComplianceSubCatReports", "COMPSUBCAT_REPORT_ID"), Column.getColumn("ReportActionMap", "COMPSUBCAT_REPORT_ID"), 0);
          Join join3 = new Join("ComplianceSubCatReports", "ReportActionMap", c3, 1);
          Criteria c4 = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"), 0);
          Join join4 = new Join("AUDReportConfig", "AUDMonitorActionsMap", c4, 1);
          Criteria c5 = new Criteria(Column.getColumn("AUDReportConfig", "INPUT_ID"), Column.getColumn("InputDataComponentMap", "INPUT_ID"), 0);
          c5 = c5.and(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"), Long.valueOf(9L), 0).or(new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_COMPONENT_ID"), Long.valueOf(10L), 0)));
          Join join5 = new Join("AUDReportConfig", "InputDataComponentMap", c5, 1);
          Criteria c6 = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_DATA_ID"), Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), 0);
          Join join6 = new Join("InputDataComponentMap", "ContentKeywords", c6, 1);
          // Each join's left-hand table is already in the query when the join is added: the base
          // table first, then AUDCategories, then AUDReportConfig, then InputDataComponentMap.
          sq.addJoin(join3);
          sq.addJoin(join1);
          sq.addJoin(join2);
          sq.addJoin(join4);
          sq.addJoin(join5);
          sq.addJoin(join6);
          // Ordering by compliance PRIORITY makes the output follow that priority, since entries
          // are appended in row order.
          sq.addSortColumn(new SortColumn(Column.getColumn("ComplianceSubCatReports", "PRIORITY"), true));
          Criteria crit = new Criteria(Column.getColumn("ComplianceSubCatReports", "SUB_CATEGORY_ID"), reportSubCategoryId, 0);
          sq.setCriteria(crit);
          DataObject complianceDataObj = CommonUtil.getCachedPersistence().get(sq);
          for(Iterator<Row> iterator1 = complianceDataObj.getRows("ComplianceSubCatReports");iterator1.hasNext();){
            Row complianceDatarow = (Row)iterator1.next();
            // A "Reports" compliance row names a report by TITLE; the report is looked up in the
            // DataObject from getReportUICategories, and nothing is added if it is not there.
            if(complianceDatarow.get("CATEGORY_TYPE").equals("Reports")){
              Row row = (Row) dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "TITLE"), complianceDatarow.get("REPORT_CATEGORY_NAME"), 0));
              if(row != null){
              JSONObject reportsMap = fillReportRow(row,"Reports",rb);
              retVal.put(reportsMap);}
            }else if(complianceDatarow.get("CATEGORY_TYPE").equals("Audit")){
              // Every config row of the audit category named by this compliance row is considered,
              // so one compliance row can add several reports.
              for(Iterator<Row> iterator2 = complianceDataObj.getRows("AUDReportConfig",new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"), complianceDatarow.get("REPORT_CATEGORY_NAME"), 0));iterator2.hasNext();){
                Row audReportConfigRow = iterator2.next();
                // The row's enabled and deleted flags are checked here as well as in the join
                // condition.
                if((Boolean)audReportConfigRow.get("IS_ENABLED") && !(Boolean)audReportConfigRow.get("DELETED")){
                  // When IS_ACTION_CHECK_NEEDED is false every enabled config row counts; when
                  // true the config must carry exactly the compliance row's action set.
                  if(!((Boolean)complianceDatarow.get("IS_ACTION_CHECK_NEEDED")) || (isCorrectReport(complianceDataObj  ,  complianceDatarow,  audReportConfigRow,  "Audit"))){
                    Row row = (Row) dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"), (Long)audReportConfigRow.get("REPORT_ID"), 0));
                    if(row != null){
                      // Passing "Audit" gives the entry a REPORTLINK URL instead of a routeName.
                      JSONObject reportsMap = fillReportRow(row,"Audit",rb);
                      retVal.put(reportsMap);}
                  }
                }
              }
            }else if(complianceDatarow.get("CATEGORY_TYPE").equals("Custom")){
              for(Iterator<Row> iterator2 = complianceDataObj.getRows("AUDReportConfig",new Criteria(Column.getColumn("AUDCategories", "CATEGORY_NAME"), complianceDatarow.get("REPORT_CATEGORY_NAME"), 0));iterator2.hasNext();){
                Row audReportConfigRow = iterator2.next();
                // A custom config row is kept only when isCorrectReport finds a content keyword
                // whose filter name equals the compliance row's FILTER_NAME.
                if((isCorrectReport(complianceDataObj  ,  complianceDatarow,  audReportConfigRow,  "Custom"))){
                    Row row = (Row) dataObject.getRow("Reports", new Criteria(Column.getColumn("Reports", "REPORT_ID"), (Long)audReportConfigRow.get("REPORT_ID"), 0));
                    if(row != null){
                      JSONObject reportsMap = fillReportRow(row,"Reports",rb);
                      retVal.put(reportsMap);}
                }
              }
            }
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      return retVal;
    }
    /**
     * For "Audit", returns true only when the compliance row's action ids and the config's action
     * ids match one for one, e.g. {1,2} against {2,1} is true, {1,2} against {1} leaves 2
     * unmatched, and {1} against {1,3} puts 3 in audReportActions, both false. For "Custom",
     * returns true when a content keyword's filter name matches. Any other reportType or an
     * exception gives false.
     */
    public static boolean isCorrectReport(DataObject complianceDataObj  ,  Row complianceDatarow,  Row audReportConfigRow, String reportType){
      boolean retVal = false;
      try{
      if(reportType.equals("Audit")){
      Criteria c1 = new Criteria(Column.getColumn("ReportActionMap", "COMPSUBCAT_REPORT_ID"), (Long)complianceDatarow.get("COMPSUBCAT_REPORT_ID"), 0);
      Criteria c2 = new Criteria(Column.getColumn("AUDMonitorActionsMap", "REPORT_CONFIG_ID"), (Long)audReportConfigRow.get("REPORT_CONFIG_ID"), 0);
      Iterator<Row> iterator1 = complianceDataObj.getRows("ReportActionMap", c1);
      Iterator<Row> iterator2 = complianceDataObj.getRows("AUDMonitorActionsMap", c2);
      ArrayList<Long> reportActions = new ArrayList<Long>();
      ArrayList<Long> audReportActions = new ArrayList<Long>();
      while(iterator1.hasNext()){
        Row row = (Row)iterator1.next();
        reportActions.add((Long)row.get("ACTION_ID"));
      }
      while(iterator2.hasNext()){
        Row row = (Row)iterator2.next();
        Long action_id = (Long)row.get("ACTION_ID");
        if(reportActions.contains(action_id)){
          // action_id is a Long, so this is remove(Object) and drops one occurrence; duplicates
          // therefore count, e.g. {1,1} against {1} leaves one 1 and gives false.
          reportActions.remove(action_id);
        }else{
          audReportActions.add(action_id);
        }
      }if(reportActions.size() == 0 &&  audReportActions.size() == 0){
        retVal = true;
      }
      }else if(reportType.equals("Custom")){
        // Component 10 is used when the category name contains "public_folder_content", otherwise
        // 9; the resulting input data id selects which keywords are compared.
        Long componentId = 9L;
        if(complianceDatarow.get("REPORT_CATEGORY_NAME").toString().contains("public_folder_content")){
          componentId = 10L;
        }
        Long inputDataId = AuditCategoryHandler.getinputdataid((Long)audReportConfigRow.get("INPUT_ID"),  componentId);
        Criteria c1 = new Criteria(Column.getColumn("ContentKeywords", "INPUT_DATA_ID"), inputDataId, 0);
        for (Iterator<Row> iterator = complianceDataObj.getRows("ContentKeywords", c1); iterator.hasNext();){
          Row row = (Row)iterator.next();
          // String.equals against the raw column value is true only when that value is a String
          // with the same text.
          if(row.get("FILTER_NAME").toString().equals(complianceDatarow.get("FILTER_NAME"))){
            retVal = true;
            break;
          }
        }
      }
      }catch(Exception ex){
        ex.printStackTrace();
      }
      return retVal;
    }
    /**
     * Fills the fields shared by all report entries; "Audit" in any case adds urlLink and
     * REPORTLINK, any other tabName adds routeName reports.report. For reportId 42 with no
     * DEFAULT_FILTER the link ends "reportId=42&url=emberapp#/audit/42"; a filter is appended as
     * is. On an exception the partly filled object is returned.
     */
    public static JSONObject fillReportRow(Row row, String tabName, ResourceBundle rb){
      JSONObject reportsMap = new JSONObject();
      try{
      Long reportId = (Long)row.get("REPORT_ID");
      reportsMap.put("REPORT_ID",reportId);
      reportsMap.put("TITLE", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
      reportsMap.put("PRIORITY", row.get("PRIORITY"));
      reportsMap.put("DESCRIPTION", rb.getString((String)row.get("DESCRIPTION")));
      reportsMap.put("name", ScheduledDetails.getString(rb, (String)row.get("TITLE")));
      reportsMap.put("modelId", reportId);
      reportsMap.put("isCustomizable", false);
      if(tabName.equalsIgnoreCase("Audit")){
        reportsMap.put("urlLink", true);
        String reportLink = "Audit.do?methodToCall=getReportHeader&selectedTab=audit&reportId="+reportId+"&url=emberapp#/audit/"+reportId;
        Object defaultFilter = row.get("DEFAULT_FILTER");
        reportLink = (defaultFilter != null ? reportLink + defaultFilter : reportLink);
        reportsMap.put("REPORTLINK", reportLink);
      }else{
        reportsMap.put("routeName", "reports.report");
      }
      }catch(Exception e){
        e.printStackTrace();
      }
      return reportsMap;
    }
    /**
     * Sends the localized message string from ResourceBundleMgr; if getting it throws, an empty
     * string is sent instead.
     */
    public void getJsMessage(HttpServletRequest request, HttpServletResponse response)
    {
      String ret = "";
        try 
        {
            ret = ResourceBundleMgr.getInstance().getJsMessage2(request);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        JsonResponse.getInstance().sendResponse(response, ret);
    }
    /**
   * Method to install the EMP Service
   * @param request
   * @param response
   */
  public void installService(HttpServletRequest request, HttpServletResponse response)
  {
    logger.log(Level.FINE, "TabConfigHandler::installService() Method started");
    JSONObject ret = new JSONObject();
    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    try
    {
      // Failure values are set first so that if installAsService throws, the response still
      // carries success false with this fixed English message; they are overwritten only after
      // installation returns.
      ret.put("success", false);
      ret.put("message", "Failed to install service");
      EmpUtil.getInstance();
      EmpUtil.installAsService();
      ret.put("success", true);
      ret.put("message", rb.getString("erp.common.alertText.InstalledService"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    JsonResponse.getInstance().sendResponse(response, ret.toString());
  }
    
   /**
   * Method to get the list of organizations and the server time zone details
   * @param request
   * @param response
   */
  public void getOrganizationsList(HttpServletRequest request, HttpServletResponse response)
  {
    logger.log(Level.FINE, "TabConfigHandler::getOrganizationsList() Method started");
    JSONObject ret = new JSONObject();
    HttpSession session = request.getSession();
    try
    {
      List orgDetails = OrgSettingsUtil.getOrgDetails();
      Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
      Boolean defaultOrgSet = Boolean.valueOf(false);
      JSONArray retArray = new JSONArray();
      // Each organization becomes {name, value} with the id as a string, while checking whether
      // the stored default id is among them.
      for (int i = 0; i < orgDetails.size(); i++)
      {
        JSONObject jo = new JSONObject();
        Map<String, Object> map = (Map)orgDetails.get(i);
        jo.put("name", map.get("OrgName").toString());
        jo.put("value", map.get("OrgId").toString());
        retArray.put(jo);
        Long orgId = (Long)map.get("OrgId");
        if (defaultOrgId != null && defaultOrgId.equals(orgId)) {
          defaultOrgSet = Boolean.valueOf(true);
        }
      }
      ret.put("orgList", retArray);
      // When the stored default is null or not in the list, the first organization becomes the
      // default, e.g. default 7 with orgs [3,5] gives 3. With an empty list the stored default is
      // kept and, if null, defaultOrgId is omitted.
      if ((!defaultOrgSet.booleanValue()) && (!orgDetails.isEmpty())) {
        defaultOrgId = (Long)((Map)orgDetails.get(0)).get("OrgId");
      }
      if (defaultOrgId != null) {
        ret.put("defaultOrgId", defaultOrgId.toString());
      }
      if (session.getAttribute("orgId") != null) {
        ret.put("selectedOrg", (String)session.getAttribute("orgId"));
      }
      TimeZone timeZone = TimeZone.getDefault();
      String serverTimeZoneID = null;
      // The short display name (style 0 is TimeZone.SHORT) follows whether daylight saving applies
      // to the server zone at this moment.
      if (timeZone.inDaylightTime(new Date())) {
        serverTimeZoneID = timeZone.getDisplayName(true, 0);
      } else {
        serverTimeZoneID = timeZone.getDisplayName(false, 0);
      }
      ret.put("serverTimeZoneID", serverTimeZoneID);
      // Milliseconds from UTC at the current instant, including any daylight saving shift.
      ret.put("serverTimeZoneOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()));
      ret.put("timeDiff", CommonUtil.getLocalTimeZone());
      ret.put("selectedTimeZone", CommonUtil.getSymParameter("TIMEZONE"));
      ret.put("isAuditConfigured", EventLogServerDBHandler.isAnyOneOrgConfigured());
      // True when at least one O365AccountConfiguration row exists.
      ret.put("isExchangeOnlineConfigured", CommonUtil.getCount("O365AccountConfiguration", (Criteria)null) > 0);
      ret.put("isAdminUser", request.isUserInRole("Admin"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Reached after the catch as well, so the response is sent with whatever keys were set before
    // any exception.
    logger.log(Level.FINE, "TabConfigHandler::getOrganizationsList() Method completed, List of organizations - " + ret);
    JsonResponse.getInstance().sendResponse(response, ret.toString());
  }
    
}
