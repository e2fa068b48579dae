/*
 * Handles the admin report-settings requests, writing each reply as a JSON string through
 * JsonResponse. Most handlers parse the JSON text in the queryParams request parameter, read or
 * change rows through the persistence and audit-config helpers, and then reply. Many of them also
 * build an audit record (category, activity type, message, status) and pass it to
 * HDTAuditHandler.updateHDDAudit. The shared instance from getInstance keeps no per-request state,
 * so handlers on it can serve many requests at once. Failure handling differs by handler: some
 * rethrow a generic exception, some send a 500 status, and some only log and send no reply.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.audit.AuditActionHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.LogPathUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.ReportSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportSettings {
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully built
     * object to other threads.
     */
    private static volatile ReportSettings instance = null;
    /**
     * Shared by every handler in this class for warnings and the INFO-level exception lines.
     */
    private static Logger logger = Logger.getLogger("ERPLogger");

    private ReportSettings() {
    }

    /**
     * The first check avoids locking once the instance exists. The second check, inside the class
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static ReportSettings getInstance() {

        if (instance == null) {
            synchronized (ReportSettings.class) {
                if (instance == null) {
                    instance = new ReportSettings();
                }
            }
        }

        return instance;
    }

    /**
     * Builds the settings page model for the logged-in user, using the login id stored in the
     * session under AAA_LOGIN_ID. It returns time zone, date and time formats, the masked export
     * password, the export flag, the inactive period, the transformer-skip flag and the list of
     * time zones in the client locale.
     */
    public void getReportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

        HttpSession session = request.getSession();
        Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
        String loginName = UserHandler.getLoginName(loginId);
        UserHandler.getRoleName(loginName);

        // Export defaults to enabled and the user id defaults to 1. If the lookups below fail,
        // their exception is only printed and these defaults decide the export flag.
        String propName = "" , isExportEnabled = "true";
        Long userId = 1L;
        try {
            Column col = new Column("AaaLogin", "LOGIN_ID");
            Criteria cri = new Criteria(col, loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", cri);
            Row row = dataObject.getRow("AaaLogin");
            // The login row gives the user id, which keys the per-user Export property in
            // AaaUserProperty.
            userId = (Long) row.get("USER_ID");

            Column column = new Column("AaaUserProperty", "USER_ID");
            Criteria criteria = new Criteria(column, userId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "Export", QueryConstants.EQUAL));
            DataObject dbo = CommonUtil.getPersistence().get("AaaUserProperty", criteria);

            // With no Export property row, isExportEnabled stays "true".
            if (!dbo.isEmpty()) {
                Row row1 = dbo.getRow("AaaUserProperty");
                propName = (String) row1.get("PROP_NAME");
                isExportEnabled = (String) row1.get("PROP_VALUE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Locale locale = ResourceBundleMgr.getInstance().getClientLocale(request);

        JSONObject map = new JSONObject();
        try {
            Hashtable dateTimeFormats = DateTimeFormatUtil.getDateTimeFormats(loginId);
            String dateFormat = (String) dateTimeFormats.get("dateFormat");
            String timeFormat = (String) dateTimeFormats.get("timeFormat");
            map.put("timeZone", CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE"));
            map.put("dateFormat", dateFormat);
            map.put("timeFormat", timeFormat);
            // A non-empty stored password is replaced by seven asterisks, so the real value never
            // reaches the client. With org.json, putting a null value removes the key, so a null
            // password leaves no exportPassword key.
            String password = CommonUtil.getExportPassword(loginId);
            if (password != null && !password.isEmpty()) {
                password = "*******";
            }
            map.put("exportPassword", password);
            // The key is set only when export is enabled or the user id is 1. For example,
            // PROP_VALUE "false" with user id 5 leaves isExportEnabled out of the reply. Under the
            // cloud license it is forced to false even when enabled.
            if (isExportEnabled.equalsIgnoreCase("true") || userId == 1) {
                if (LicenseUtil.isLog360CloudLicense()) {
                    map.put("isExportEnabled", false);
                } else {
                    map.put("isExportEnabled", true);
                }
            }
            // The stored MAILBOX_INACTIVE value must parse as an integer. Otherwise the
            // NumberFormatException lands in the catch below and no reply is sent.
            map.put("inactivePeriod", Integer.valueOf(CommonUtil.getSymParameter("MAILBOX_INACTIVE")));
            map.put("SKIP_TRANSFORMER_STATUS", Boolean.valueOf(CommonUtil.getSymParameter("SKIP_TRANSFORMER_STATUS")));
            map.put("timeZones", TimeUtil.getAvailableTimeZones(locale));
            JsonResponse.getInstance().sendResponse(response, map.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while loading Report Settings page", e);
            // The cause is logged above. The caller receives only this generic message.
            throw new Exception("Exception while loading Report Settings page");
        }
    }

    /**
     * Applies either the General settings or a new internal mail domain, depending on the setting
     * field in queryParams. It always sends statusMessage, errorMessage and a string isSuccess
     * flag, except when the outer try fails.
     */
    public void setReportSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String errorMessage = null, statusMessage = null, domainName;
        long userId = 1;
        String dateFormat, timeFormat, timeZone, timeZoneDB, exportPassword, exportPasswordDB, inactivePeriod, setting;
        JSONObject message = new JSONObject();
        JSONObject action = new JSONObject();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);

        try {
            // The audit record starts as an edit of report settings. The mailDomain branch later
            // changes it to an add.
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT_SETTINGS);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            action.put("MESSAGE", rb.getString("erp.delegation.activity.report_general_settings"));
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
            ServletContext context = session.getServletContext();
            exportPassword = null; inactivePeriod = null; timeFormat = null; dateFormat = null; timeZone = null;
            boolean flag = false;
            // If setting is absent, the equals calls below throw a NullPointerException. The outer
            // catch then rethrows, so neither the audit nor a reply is produced.
            setting = reqParams.optString("setting", null);

            reqParams = new JSONObject(request.getParameter("queryParams"));

            // Every General field is read here. A missing date, time or zone stays null and skips
            // the update block below.
            if (reqParams.optString("setting", null).equals("General")) {
                timeZone = reqParams.optString("timeZone", null);
                dateFormat = reqParams.optString("dateFormat", null);
                timeFormat = reqParams.optString("timeFormat", null);

                if (reqParams.has("inactivePeriod"))
                    inactivePeriod = reqParams.optString("inactivePeriod", null);

                exportPassword = reqParams.optString("exportPassword",null);
                // This value is stored before the other General fields are checked. A missing
                // SKIP_TRANSFORMER_STATUS makes get throw, which reaches the outer catch and ends
                // the request with no audit.
                CommonUtil.setSymParameter("SKIP_TRANSFORMER_STATUS",reqParams.get("SKIP_TRANSFORMER_STATUS").toString());
            }

            // Steps run in order: time zone, date/time formats, inactive period, export password,
            // personalize settings. A failure part way leaves the earlier steps saved and reports
            // the exception message as the error.
            if (setting.equals("General") && timeZone != null && dateFormat != null && timeFormat != null) {
                try {
                    timeZoneDB = CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");

                    // The time zone is written only when it differs from the stored one.
                    if (!timeZone.equals(timeZoneDB))
                        CommonUtil.updateERPUsersPersonal(loginId, "TIMEZONE", timeZone);

                    // Stored on the servlet context, which is shared by every session of the
                    // application, not only this user's.
                    context.setAttribute("selectedTimeZone", timeZone);
                    // A true result is treated as a bad format and turns into the invalid-letter
                    // error message below. False leads to the success status.
                    flag = DateTimeFormatUtil.updateDateTimeFormats(loginId, dateFormat, timeFormat);

                    // The value must parse as an integer. A non-numeric value throws into the
                    // inner catch, after the time zone and formats were already saved.
                    if (inactivePeriod != null) {
                        Integer inactivePeriodObj = Integer.parseInt(inactivePeriod);
                        Integer inactivePeriodDB = Integer.valueOf(CommonUtil.getSymParameter("MAILBOX_INACTIVE"));

                        if (inactivePeriodObj.intValue() != inactivePeriodDB.intValue())
                            CommonUtil.updateSymParameter("MAILBOX_INACTIVE", inactivePeriodObj.toString());
                    }

                    // The stored password is compared so that resubmitting the same value does not
                    // rewrite it.
                    exportPasswordDB = CommonUtil.getExportPassword(loginId);

                    // A masked value means the stored export password was left unchanged
                    if (!exportPassword.equals("********") && !exportPassword.equals("*******") && !exportPassword.equals(exportPasswordDB))
                        CommonUtil.updateExportPassword(loginId, exportPassword);

                    // Only the date/time result decides between error and status here. Later
                    // failures in this block overwrite errorMessage through the catch.
                    if (flag)
                        errorMessage = rb.getString("erp.admin.server.alert.invalid_letter_entered_check_the_format");
                    else
                        statusMessage = rb.getString("erp.admin.server.status_msg_successfully_updated_report_settings");

                    // The user id is looked up again from the login row because the
                    // personalize-settings row is keyed by user id.
                    Column logincolumn = Column.getColumn("AaaLogin", "LOGIN_ID");
                    Criteria c1 = new Criteria(logincolumn, loginId, QueryConstants.EQUAL);
                    DataObject dataObj = CommonUtil.getPersistence().get("AaaLogin", c1);
                    Row r = dataObj.getRow("AaaLogin");
                    userId = (Long) r.get("USER_ID");

                    Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
                    DataObject dataObject = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);

                    // With no row for this user the bulk insert runs, which takes no user
                    // argument. Otherwise only this user's row is updated.
                    if (dataObject.size("O365PersonalizeSettings") <= 0)
                        UserHandler.bulkInsertO365Settings();
                    else
                        UserHandler.UpdateO365Settings(userId, loginId);

                    action.put("STATUS", rb.getString("erp.audit.Success"));
                } catch (Exception e1) {
                    // The exception message becomes both the audit status and the error returned
                    // to the client.
                    action.put("STATUS", e1.getMessage());
                    errorMessage = e1.getMessage();
                }
            }
            // Runs only for setting "mailDomain" with a non-null internalMailDomainList. The
            // returned status text from addNewMailDomains is sent as the status message.
            if (setting.equals("mailDomain") && reqParams.optString("internalMailDomainList", null) != null) {
                domainName = reqParams.optString("internalMailDomainList", null);
                // Overrides the edit type set at the top, so the audit records an add with the
                // domain text as its message.
                action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                action.put("MESSAGE", domainName );
                try {
                    statusMessage = ReportSettingsUtil.addNewMailDomains(domainName,rb);
                    message.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
                    action.put("STATUS", statusMessage);
                } catch (Exception e2) {
                    errorMessage = e2.getMessage();
                    action.put("STATUS", errorMessage);
                }
            }
        } catch (Exception e) {
            // The status is set, but the throw below skips the audit call and the reply.
            action.put("STATUS", e.getMessage());
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while changing Report Settings ", e);
            throw new Exception("Exception while changing Report Settings");
        }

        message.put("statusMessage", statusMessage);
        message.put("errorMessage", errorMessage);
        // isSuccess is a string here, "true" or "false". An empty error message counts as success.
        if (errorMessage != null && !errorMessage.equalsIgnoreCase("")) {
            message.put("isSuccess", "false");
        } else {
            message.put("isSuccess", "true");
        }

        // The audit is written before the reply is sent, for both branches and for neither.
        HDTAuditHandler.updateHDDAudit(action, false);
        JsonResponse.getInstance().sendResponse(response, message.toString());
    }

    /**
     * Renames one internal mail domain by id and returns the refreshed domain list. Success is
     * decided by whether the returned status text contains the localized success message.
     */
    public void updateDomainName(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String domainName = null, statusMessage = null;
        JSONObject msg = new JSONObject();
        JSONObject action = new JSONObject();
        try {
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT_SETTINGS);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            domainName = reqParams.optString("domainName", null);
            statusMessage = ReportSettingsUtil.updateDomainName(reqParams.optString("domainId", null), domainName, RB);
            // The same bundle is passed to updateDomainName and used for this check, so both sides
            // compare text in one locale. Unlike setReportSettings, isSuccess here is a boolean.
            if (statusMessage.contains(RB.getString("erp.admin.updatestatus.successfully_updated_internal_domain"))) {
                msg.put("isSuccess", true);
            } else {
                msg.put("isSuccess", false);
            }
            msg.put("statusMessage", statusMessage);
            action.put("MESSAGE", domainName );
            action.put("STATUS", statusMessage);
            msg.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
            // On failure the status is 500 with no body, and the audit below still records the
            // exception message.
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        } catch (Exception e) {
            action.put("STATUS", e.getMessage());
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        HDTAuditHandler.updateHDDAudit(action, false);
    }

    /**
     * Deletes one internal mail domain by id, audits it as a delete and returns the refreshed
     * domain list, with the same text-match success test as updateDomainName.
     */
    public void deleteDomainName(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String statusMessage = null;
        JSONObject msg = new JSONObject();
        JSONObject action = new JSONObject();
        try {
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT_SETTINGS);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            String domainId = reqParams.optString("domainId", null);
            // The name is read before the delete, since the id can no longer be resolved to a name
            // afterwards.
            action.put("MESSAGE", ReportSettingsUtil.getDomainNameFromId(domainId));
            statusMessage = ReportSettingsUtil.deleteDomainName(domainId, RB);
            if (statusMessage.contains(RB.getString("erp.admin.updatestatus.successfully_deleted_internal_domain"))) {
                msg.put("isSuccess", true);
            } else {
                msg.put("isSuccess", false);
            }
            msg.put("statusMessage", statusMessage);
            action.put("STATUS", statusMessage );
            msg.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
            JsonResponse.getInstance().sendResponse(response, msg.toString());
        } catch (Exception e) {
            action.put("STATUS", e.getMessage());
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        HDTAuditHandler.updateHDDAudit(action, false);
    }

    /**
     * Returns the organization list and the report categories for the selected tab and
     * organization, limited to the categories delegated to the session user. One of two route
     * flags picks between a flat sub-category list and grouped dropdown options.
     */
    public void getReportCategories(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String statusMessage = null;
        JSONObject dataModel = new JSONObject();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        try {

            HttpSession session = request.getSession();
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList delegatedCategories = authObject.getDelgatedCategories();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));

            Map<Long, String> organizationMap = LogPathUtil.getOrganizationMap();
            JSONArray orgJsonList = new JSONArray();
            // With exactly one organization the picker is hidden and OrgList is an empty string
            // rather than an array.
            if (organizationMap.size() == 1) {
                dataModel.put("showOrgList", false);
                dataModel.put("OrgList", "");
            } else {
                dataModel.put("showOrgList", true);
                for (Map.Entry<Long, String> entry : organizationMap.entrySet()) {
                    JSONObject orgObj = new JSONObject();
                    orgObj.put("orgId", entry.getKey());
                    orgObj.put("orgName", entry.getValue());
                    orgJsonList.put(orgObj);
                }
                dataModel.put("OrgList", orgJsonList);
            }
            // When selectedOrgId is absent the value is null, and org.json then leaves the key
            // out.
            dataModel.put("selectedOrgId", reqParams.has("selectedOrgId") ? reqParams.getLong("selectedOrgId") : null);

            // The organization id is parsed from its string form here, so a non-numeric value
            // throws and ends in the generic exception.
            Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getReportsHierarchy(reqParams.optString("selectedTab", null), (reqParams.has("selectedOrgId") ? Long.parseLong(reqParams.get("selectedOrgId").toString()) : null), delegatedCategories);

            JSONArray categoryList = new JSONArray();
            JSONObject categoryJsonArray = new JSONObject();
            JSONObject categoryKeyJsonArray = new JSONObject();
            Map<String, Object> categoryDetails;
            Map<Long, Map<String, Object>> subCategories;
            Iterator subCategoryiterator;
            // Both route branches read this one iterator. If both flags are true, the first branch
            // uses it up and the second adds nothing.
            Iterator categoriesIterator = reportsHierarchy.values().iterator();
            // Counts entries across both branches. Only the entry seen when i is 0 becomes the
            // default selected category.
            int i = 0;
            long selectedCategory = 0;

            // The config route gives one flat entry per sub-category: localized name, its resource
            // key and its id.
            if (reqParams.has("reportConfigRoute") && reqParams.optString("reportConfigRoute", null).equalsIgnoreCase("true")) {
                while (categoriesIterator.hasNext()) {
                    categoryDetails = (Map<String, Object>) categoriesIterator.next();
                    subCategories = (Map<Long, Map<String, Object>>) categoryDetails.get("SUBCATEGORIES");
                    subCategoryiterator = subCategories.values().iterator();

                    while (subCategoryiterator.hasNext()) {
                        JSONObject categoryObject = new JSONObject();
                        Map<String, Object> subcategoryDetails = (Map<String, Object>) subCategoryiterator.next();

                        // A sub-category name with no resource entry throws
                        // MissingResourceException, and the catch at the end rethrows it to the caller.
                        categoryObject.put("categoryName", rb.getString((String) subcategoryDetails.get("SUB_CATEGORY_NAME")));
                        categoryObject.put("categoryKey", subcategoryDetails.get("SUB_CATEGORY_NAME"));
                        categoryObject.put("categoryId", (Long) subcategoryDetails.get("SUB_CATEGORY_ID"));
                        categoryList.put(categoryObject);
                        // Example: sub-categories with ids 4 then 7 make 4 the default unless the
                        // request names another.
                        if (i == 0) {
                            selectedCategory = (Long) subcategoryDetails.get("SUB_CATEGORY_ID");
                        }
                        ++i;

                    }
                }
            }
            // The create route gives one group per sub-category, each holding one option per audit
            // category, and also fills the id-to-name and id-to-key maps.
            if (reqParams.has("reportConfigCreateRoute") && reqParams.optString("reportConfigCreateRoute", null).equalsIgnoreCase("true")) {
                while (categoriesIterator.hasNext()) {
                    categoryDetails = (Map<String, Object>) categoriesIterator.next();
                    subCategories = (Map<Long, Map<String, Object>>) categoryDetails.get("SUBCATEGORIES");
                    subCategoryiterator = subCategories.values().iterator();

                    while (subCategoryiterator.hasNext()) {
                        Map<String, Object> subcategoryDetails = (Map<String, Object>) subCategoryiterator.next();
                        ArrayList audList = (ArrayList) subcategoryDetails.get("AUD_CAT_LIST");
                        String categoryName = (String) subcategoryDetails.get("SUB_CATEGORY_NAME");
                        JSONObject group = new JSONObject();
                        // The sub-category name is a resource key, so the group label is its
                        // localized text.
                        group.put("group", rb.getString(categoryName));
                        JSONArray subCategoryList = new JSONArray();
                        Iterator catIterator = audList.iterator();

                        while (catIterator.hasNext()) {

                            HashMap AUDCategoryDetails = (HashMap) catIterator.next();
                            String subCategoryName = (String) AUDCategoryDetails.get("AUD_CAT_NAME");
                            Long subCategoryId = (Long) AUDCategoryDetails.get("AUD_CAT_ID");
                            JSONObject categoryObjectNew = new JSONObject();
                            // The option label is the localized category name followed by the
                            // localized Reports tab word.
                            categoryObjectNew.put("name", rb.getString(subCategoryName) + " " + rb.getString("erp.popup.common.tabname_Reports"));
                            categoryObjectNew.put("value", subCategoryId);
                            // Keys are string ids. categoryList maps id to display name and
                            // categoryKeyList maps id to the raw resource key.
                            categoryJsonArray.put(subCategoryId.toString(), rb.getString(subCategoryName));
                            categoryKeyJsonArray.put(subCategoryId.toString(), subCategoryName);
                            subCategoryList.put(categoryObjectNew);
                            if (i == 0) {
                                selectedCategory = subCategoryId;
                            }
                            ++i;
                        }
                        group.put("option", subCategoryList);
                        categoryList.put(group);
                    }
                }
            }

            // An explicit selectedCategory in the request replaces the default picked above. It
            // must be numeric, or getLong throws.
            if (reqParams.has("selectedCategory") && reqParams.optString("selectedCategory", null) != null) {
                selectedCategory = reqParams.getLong("selectedCategory");
            }
            dataModel.put("categoryList", categoryJsonArray);
            dataModel.put("categoryKeyList", categoryKeyJsonArray);
            dataModel.put("reportCategories", categoryList);
            dataModel.put("selectedCategory", selectedCategory);

            JsonResponse.getInstance().sendResponse(response, dataModel.toString());

        } catch (Exception e) {
            // On failure the stack trace is printed and a generic exception goes to the caller.
            e.printStackTrace();
            throw new Exception("Exception while loading report categories");
        }
    }

    /**
     * Returns the report monitors of one sub-category in one organization, sorted by report name
     * in descending order. It also returns whether any enabled report config exists and whether a
     * mail server is configured.
     */
    public void loadReportList(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String statusMessage = null;
        JSONObject dataModel = new JSONObject();
        DataObject reportDO = null;
        try {

            HttpSession session = request.getSession();
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList delegatedCategories = authObject.getDelgatedCategories();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));

            // The fixed sort is passed to the view query and repeated in the reply so the client
            // shows the same order.
            HashMap addnParamsMap = new HashMap();
            addnParamsMap.put("sortColumn", "REPORT_NAME");
            addnParamsMap.put("sortOrder", "DESC");

            Column column = Column.getColumn("AUDCategories", "SUB_CATEGORY_ID");
            // selectedCategory is a sub-category id here. Its first AUDCategories row supplies the
            // category id for the count below. With no row, the next get throws and the request
            // ends in the generic exception.
            Criteria c2 = new Criteria(column, (long) reqParams.getLong("selectedCategory"), QueryConstants.EQUAL);
            reportDO = CommonUtil.getCachedPersistence().get("AUDCategories", c2);
            Row reportRow = reportDO.getFirstRow("AUDCategories");

            Column column1 = Column.getColumn("AUDReportConfig", "ORG_ID");
            Criteria crit = new Criteria(column1, (long) reqParams.getLong("selectedOrgId"), QueryConstants.EQUAL);
            Column column2 = Column.getColumn("AUDReportConfig", "IS_ENABLED");
            crit = crit.and(new Criteria(column2, true, QueryConstants.EQUAL));
            Column column3 = Column.getColumn("AUDReportConfig", "CATEGORY_ID");
            // Counts enabled configs for this organization and category only.
            crit = crit.and(new Criteria(column3, (Long) reportRow.get("CATEGORY_ID"), QueryConstants.EQUAL));
            int count = CommonUtil.getCount("AUDReportConfig", crit);

            // Example: zero enabled configs gives reportsDisabled true. One or more gives false.
            if (count > 0) {
                dataModel.put("reportsDisabled", false);
            } else {
                dataModel.put("reportsDisabled", true);
            }

            JSONArray monitorJsonList = AuditReportConfigView.getAllMonitorsList(reqParams.getLong("selectedOrgId"), reqParams.getLong("selectedCategory"), addnParamsMap, delegatedCategories);
            dataModel.put("monitorsList", monitorJsonList);
            dataModel.put("sortOrder", "DESC");
            dataModel.put("sortColumn", "REPORT_NAME");
            // orgId is always the string "1" here, whatever selectedOrgId was sent.
            dataModel.put("orgId", "1");
            dataModel.put("SubCategoryId", reqParams.getLong("selectedCategory"));

            // Any non-null settings map counts as configured. Its contents are not checked.
            Map<String, Object> settings = MailServerUtil.getMailServerSettings();
            if (settings != null) {
                dataModel.put("isMailConfigured", true);
            } else {
                dataModel.put("isMailConfigured", false);
            }

            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Exception while loading report list");
        }
    }

    public void create(HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    /**
     * Loads one monitor for editing, together with the report hierarchy of the monitor's own
     * organization. For the mailbox-logon and admin-audit-log categories it adjusts the available
     * actions before replying.
     */
    public void modifyReportProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            HttpSession session = request.getSession();
            ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
            ArrayList delegatedCategories = authObject.getDelgatedCategories();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));

            JSONObject dataModel = new JSONObject();
            Long monitorId = reqParams.getLong("monitorId");
            String operation = reqParams.optString("selectedTab", null);
            HashMap monitorMap = AuditReportConfigView.getMonitorDetails(reqParams.getLong("monitorId"));
            // The organization comes from the stored monitor, not from the request.
            Long orgId = (Long) monitorMap.get("ORG_ID");
            Map<Long, Map<String, Object>> reportsHierarchy = AuditCategoryHandler.getReportsHierarchy(reqParams.optString("selectedTab", null), orgId, delegatedCategories);
            Long categoryId = (Long) monitorMap.get("CATEGORY_ID");
            Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);

            // Both the id and the category name must match for each adjustment. An id of 1 with
            // another name keeps the list as stored.
            if (categoryId == 1 && category.getName().equalsIgnoreCase("erp.audit.categories.category_name.Mailbox_Logon")) {
                monitorMap.put("availableActionsList", AuditActionHandler.doesUseUserName((ArrayList) monitorMap.get("availableActionsList")));
            }
            if (categoryId == 9 && category.getName().equalsIgnoreCase("erp.audit.categories.category_name.Admin_Audit_Log")) {
                monitorMap.put("availableActionsList", AuditCategoryHandler.getInstance().setAdminAuditLogActions((ArrayList) monitorMap.get("availableActionsList")));
            }
            monitorMap.put("showObjectSelect", category.getShowSelectObjects());
            monitorMap.put("SubCategoryId", category.getSubCategoryId());
            monitorMap.put("operation", "modify");
            monitorMap.put("audCatId", categoryId);
            // Both maps are copied into new HashMaps before conversion to JSON.
            dataModel.put("monitorMap", APIUtil.getInstance().mapToJSONObject(new HashMap(monitorMap)));
            dataModel.put("reportsHierarchy", APIUtil.getInstance().mapToJSONObject(new HashMap(reportsHierarchy)));
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            // Errors are only printed, so the client gets no reply body.
            e.printStackTrace();

        }
    }

    /**
     * A modify saves the submitted profile as a new monitor and removes the old one only when the
     * save returns true. A failed save keeps the old profile, and an error status is sent instead
     * of the success text.
     */
    public void modifyAuditProfile(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject dataModel = new JSONObject();
        try {
            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));

            Long monitorId = reqParams.getLong("monitorId");
            Long orgId = reqParams.getLong("selectedOrgId");
            // The profile is saved under the organization given in the request, not read from the
            // old monitor.
            boolean ret = AuditReportConfigCreator.saveMonitor(reqParams, orgId);

            if (ret) {
                // The old monitor is removed only after a successful save, so a failed save never
                // loses the existing profile.
                AuditReportConfigView.deleteMonitor(monitorId, false);
                dataModel.put("sSTATUS", RB.getString("erp_audit_auditconfiguration_policy_configuration_success"));
            } else {
                dataModel.put("eSTATUS", "Failed to save the audit profile");
            }

            JsonResponse.getInstance().sendResponse(response, dataModel.toString());

        } catch (Exception e) {
            // An exception here only prints its trace, and no reply is sent.
            e.printStackTrace();
        }

    }

    /**
     * Enables or disables one report monitor, then reloads its config to audit the change under
     * its organization and report name. It replies with the schedule flag and schedule id.
     */
    public void reportStatusToggleAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject dataModel = new JSONObject();
        JSONObject activity = new JSONObject();

        try {
            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long monitorId = reqParams.getLong("monitorId");
            String action = reqParams.optString("action", null);
            String operation = reqParams.optString("selectedTab", null);
            // The change is made before anything is audited, so a failure later in the method
            // still leaves it applied.
            AuditReportConfigView.enableDisableReport(monitorId, action);
            DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
            Row reportRow = reportConfigDO.getRow("AUDReportConfig");
            Row audReportRow = reportConfigDO.getRow("Reports");
            activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
            activity.put("ORGANIZATION_ID", reportRow.get("ORG_ID"));
            activity.put("MESSAGE", audReportRow.get("REPORT_NAME"));
            // Only the exact value "Enable" is audited as an enable. Any other value is audited as
            // a disable. A null action throws here, after the toggle has already run.
            if (action.equals("Enable")) {
            activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
              activity.put("STATUS", RB.getString("erp_hdt_audit_profile_successfully_enabled"));
            } else {
                activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
                activity.put("STATUS", RB.getString("erp_hdt_audit_profile_successfully_disabled"));
            }
            // The key name is sent exactly as the client expects it.
            dataModel.put("scheduleStaus", reportRow.get("IS_SCHEDULED"));
            dataModel.put("scheduleId", reportRow.get("SCHEDULE_ID"));

            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            // On failure the record keeps only the fields set before the error, plus this status.
            activity.put("STATUS", e.getMessage());
            logger.log(Level.INFO, "Exception:" + e);
        }
        // Runs whether or not the try block succeeded.
        HDTAuditHandler.updateHDDAudit(activity, false);
    }

    /**
     * Deletes one report monitor and audits the delete. In demo mode nothing is deleted or
     * audited, but the success text is still sent and the supported-report list is still
     * refreshed.
     */
    public void deleteReportAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject dataModel = new JSONObject();
        JSONObject activity = new JSONObject();
        try {
            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long monitorId = reqParams.getLong("monitorId");
            // The demo check compares the boolean's string form, so only a false result allows the
            // delete.
            String isDemoMode = String.valueOf(LicenseUtil.isDemo());
            if (isDemoMode.equals("false")) {
                DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorId);
                Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
                Row reportRow = reportConfigDO.getRow("Reports");

                activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_AUDIT);
                activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                activity.put("ORGANIZATION_ID", reportConfigRow.get("ORG_ID"));

                activity.put("MESSAGE", reportRow.get("REPORT_NAME"));
                activity.put("STATUS", RB.getString("erp_hdt_audit_profile_delete_success"));
                // The audit is written with a success status before deleteMonitor runs.
                HDTAuditHandler.updateHDDAudit(activity, false);
                AuditReportConfigView.deleteMonitor(monitorId, true);
            }
            dataModel.put("sSTATUS", RB.getString("o365.report.delete.success"));
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
            // Runs after the reply is sent. Its failure is only logged.
            AuditCategoryHandler.updateSupportedAUDReports();
        }
        catch (Exception e) {
            // Exceptions are logged at INFO with no stack trace, and no reply is sent if the
            // failure came first.
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Returns the actions of an audit category for the create and edit forms. When the category
     * shows object selection, it also returns the input objects, and for the folder-permission
     * category the list of mailbox folders.
     */
    public void getCategoryActions(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject dataModel = new JSONObject();

        try {

            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long categoryId = reqParams.getLong("selectedCategory");
            ArrayList availableActionsList = AuditCategoryHandler.getInstance().getActionsForCategory(categoryId);
            Category category = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
            dataModel.put("showObjectSelect", category.getShowSelectObjects());

            // showObjectSelect is a string flag, compared without regard to case.
            if (category.getShowSelectObjects().equalsIgnoreCase("true")) {
                JSONArray inputObjectArr = APIUtil.getInstance().listToJSONArray(AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getCategoryInputObjects());
                for (int pos = 0; pos < inputObjectArr.length(); pos++) {
                    // DISPLAY_NAME holds a resource key on arrival. Each one is replaced in place
                    // by its localized text.
                    inputObjectArr.getJSONObject(pos).put("DISPLAY_NAME", RB.getString(inputObjectArr.getJSONObject(pos).get("DISPLAY_NAME").toString()));
                }
                dataModel.put("inputObjects", inputObjectArr);

                if (AuditCategoryHandler.getAUDCategoryName(categoryId).equalsIgnoreCase("erp.audit.action_name.admin_audit_log.mailbox_folder_permission_changes")) {
                    JSONObject folderJSON;
                    JSONArray folderArray = new JSONArray();
                    // These two lists are parallel, with 11 entries each. Index j pairs a resource
                    // key with a folder id, so adding a folder means adding to both at the same
                    // position.
                    List<String> folderList = Arrays.asList("erp.reports.mailbox.content.folder_name_calendar", "erp.reports.mailbox.content.folder_name_contacts", "erp.reports.mailbox.content.folder_name_inbox", "erp.reports.mailbox.content.folder_name_sentitems", "erp.reports.mailbox.content.folder_name_outbox", "erp.reports.mailbox.content.folder_name_deleteditems", "erp.reports.mailbox.content.folder_name_drafts", "erp.reports.mailbox.content.folder_name_tasks", "erp.reports.mailbox.content.folder_name_notes", "erp.reports.mailbox.content.folder_name_journal", "erp.reports.mailbox.content.folder_name_junk");
                    List<String> folderIdList = Arrays.asList("calendar", "contacts", "inbox", "sentitems", "outbox", "deleteditems", "drafts", "tasks", "notes", "journal", "junk");
                    // Example: j = 2 gives folderId "inbox" with the localized inbox label.
                    for (int j = 0; j < folderList.size(); j++) {
                        folderJSON = new JSONObject();
                        folderJSON.put("folderId", folderIdList.get(j));
                        folderJSON.put("folderValue", RB.getString(folderList.get(j)));
                        folderArray.put(folderJSON);
                    }
                    dataModel.put("folderJSON", folderArray);
                }
            }
            // Here the id alone triggers the user-name filter. modifyReportProfiles also requires
            // the category name.
            if (categoryId == 1) {
                availableActionsList = AuditActionHandler.doesUseUserName(availableActionsList);
            }

            // Either the id 9 or the admin-audit-log name is enough here.
            if (categoryId == 9 || category.getName().equalsIgnoreCase("erp.audit.categories.category_name.Admin_Audit_Log")) {
                availableActionsList = (ArrayList) AuditCategoryHandler.getInstance().setAdminAuditLogActions(availableActionsList);
            }

            dataModel.put("availableActionsList", APIUtil.getInstance().listToJSONArray(availableActionsList));
            dataModel.put("selectedCategory", categoryId);
            dataModel.put("selectedTab", reqParams.optString("selectedTab", null));

            // In edit mode the saved selections of the given reportConfigId are added so the form
            // can be prefilled.
            if (reqParams.has("action") && reqParams.optString("action", null).equalsIgnoreCase("edit")) {
                JSONObject json = AuditReportConfigView.getSelectedList(reqParams.getLong("reportConfigId"));
                dataModel.put("selectedList", json);
            }

            JsonResponse.getInstance().sendResponse(response, dataModel.toString());

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Enables or disables every report config of one sub-category in one organization. The
     * categoryId parameter is used as a sub-category id. The reply is an empty JSON object, and no
     * audit is written.
     */
    public void bulkReportStatusToggleAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject dataModel = new JSONObject();

        try {
            ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long categoryId = reqParams.getLong("categoryId");
            String action = reqParams.optString("action", null);
            Long orgId = reqParams.getLong("selectedOrgId");

            // The join on CATEGORY_ID lets configs be filtered by AUDCategories.SUB_CATEGORY_ID
            // together with ORG_ID.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "CATEGORY_ID"), Column.getColumn("AUDCategories", "CATEGORY_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("AUDReportConfig", "AUDCategories", c, Join.INNER_JOIN);
            c = new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("AUDCategories", "SUB_CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            selectQuery.addJoin(join1);
            selectQuery.setCriteria(c);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator itr = dataObject.getRows("AUDReportConfig");
            // Configs are toggled one at a time. A failure stops the loop, leaves earlier ones
            // changed, and sends no reply.
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                Long monitorId = (Long) r.get("REPORT_CONFIG_ID");
                AuditReportConfigView.enableDisableReport(monitorId, action);
            }
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception:" + e);
        }
    }

    /**
     * Changes the current user's password unless the user's EditPassword property forbids it. Both
     * outcomes are sent as JSON with an sSTATUS or eSTATUS key.
     */
    public void changeUserPassword(HttpServletRequest request, HttpServletResponse response) {

        JSONObject returnObj = new JSONObject();
        JSONObject reqParams;
        ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle(request);

        String oldPass, newPass;

        try {
            // The user id comes from the authentication credential, not from the session attribute
            // used elsewhere in this class.
            Long userId = AuthUtil.getUserCredential().getUserId();
            Iterator iterator = CommonUtil.getPersistence().get(
                    "AaaUserProperty",
                    new Criteria(Column.getColumn("AaaUserProperty", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"),
                            "EditPassword", QueryConstants.EQUAL))
            ).getRows("AaaUserProperty");

            boolean isEditPasswordAllowed = true;
            // With no EditPassword row, changes are allowed. A non-empty value goes through
            // Boolean.parseBoolean, so only "true" in any case allows it. For example, "yes"
            // denies.
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                if (row.get("PROP_VALUE").toString() != null && !row.get("PROP_VALUE").toString().equalsIgnoreCase(""))
                    isEditPasswordAllowed = Boolean.parseBoolean(row.get("PROP_VALUE").toString());
            }
            // A denied change is answered with status 420 and no JSON body.
            if (!isEditPasswordAllowed) {
                response.sendError(420, "Access Denied");
                return;
            }
            reqParams = new JSONObject(request.getParameter("queryParams"));
            // Missing keys make get throw. The catch then sends the generic failure text, because
            // such a message is not a resource key.
            oldPass = (String) reqParams.get("OLD_PASSWORD");
            newPass = (String) reqParams.get("NEW_PASSWORD");

            // Empty values get an error reply, and changePassword is never called.
            if (oldPass == null || oldPass.equals("") || newPass == null || newPass.equals("")) {
                String errorResponse = "{\"eSTATUS\": \"OLD Password or New Password is empty\"}";
                JsonResponse.getInstance().sendResponse(response, errorResponse);
            } else {
                Credential userCred = AuthUtil.getUserCredential();
                Long loginId = userCred.getLoginId();

                // A wrong old password or a rejected new one comes back as an exception whose
                // message the catch maps to localized text.
                UserHandler.changePassword(loginId, oldPass, newPass);
                returnObj.put("sSTATUS", "Password Changed Successfully");

                JsonResponse.getInstance().sendResponse(response, returnObj.toString());
            }
        } catch (Exception exp) {

            logger.log(Level.INFO, "Exception:" + exp);
            // The exception message is used as a resource key. If it is not one, a generic
            // message is sent instead.
            String errorMessage = exp.getMessage() != null && RB.containsKey(exp.getMessage()) ? RB.getString(exp.getMessage()) : "Password change failed";
            String errorResponse = "{\"eSTATUS\": \"" + errorMessage + "\"}";
            JsonResponse.getInstance().sendResponse(response, errorResponse);
        }
    }

    /**
     * Imports internal mail domains from an uploaded text file, one domain per line. It returns
     * the refreshed domain list, a status text and a string isSuccess flag, and it audits the
     * import as an add.
     */
    public void importInternalDomains(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject action = new JSONObject();
        String errorMessage = null;
        String statusMessage = null;
        JSONObject message = new JSONObject();

        try {

            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_REPORT_SETTINGS);
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            File file = null;
            String fileName = "";

            try {
                // IAMSecurityException is passed to the outer catch. Any other upload error is
                // only printed and leaves file as null.
                UploadedFileItem item = ProductSettings.getUploadedItemFromRequest(request, "UPLOADED_FILE");
                if (item != null) {
                    file = item.getUploadedFile();
                }
            } catch (IAMSecurityException iamEx) {
                throw iamEx;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a file the no-new-domains status is set, but storeFile still runs with null.
            // Its exception reaches the outer catch, so the reply keeps that status with isSuccess
            // "true".
            if (file != null) {
                fileName = file.getName();
            } else {
                statusMessage = rb.getString("erp.admin.server.status_msg_no_new_domains_added");
            }
            // The upload is copied into the temp directory so the domains can be read from a known
            // path.
            String filePath = storeFile(fileName, file);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
            try {
                // Only domains actually added are returned, and this list becomes the audit
                // message.
                ArrayList<String> domains = addInternalMailDomains(filePath, rb);
                action.put("MESSAGE", domains );
                message.put("internalDomainList", new JSONObject(ReportSettingsUtil.getInternalDomainList()));
                // Zero added domains gives the no-new-domains status, even when the file had
                // lines.
                if (domains.size() == 0) {
                    statusMessage = rb.getString("erp.admin.server.status_msg_no_new_domains_added");
                } else {
                    statusMessage = rb.getString("erp.admin.server.status_msg_successfully_added_new_mail_domain");
                }
                action.put("STATUS", statusMessage );
            } catch (Exception e2) {
                errorMessage = e2.getMessage();
                action.put("STATUS", rb.getString("erp.admin.server.status_msg_failed_added_new_mail_domain"));
            }
            if (!action.has("STATUS"))
                action.put("STATUS", statusMessage);
        } catch (Exception e) {
            action.put("STATUS", e.getMessage());
            e.printStackTrace();
        }
        // The reply and the audit are sent after both catches, so a failure still yields a reply.
        message.put("statusMessage", statusMessage);
        message.put("errorMessage", errorMessage);

        // As in setReportSettings, isSuccess is a string, and an empty error counts as success.
        if (errorMessage != null && !errorMessage.equalsIgnoreCase("")) {
            message.put("isSuccess", "false");
        } else {
            message.put("isSuccess", "true");
        }
        HDTAuditHandler.updateHDDAudit(action, false);
        JsonResponse.getInstance().sendResponse(response, message.toString());
    }

    /**
     * Copies the given file into a temp directory under the working directory, named by fileName,
     * and returns the copy's absolute path. An existing file of that name is overwritten.
     */
    public static String storeFile(String fileName, File formFile) throws Exception {
        FileOutputStream fout = null;
        File saveFile = null;
        InputStream fileInput = null;

        try {
            fileInput = new FileInputStream(formFile);
            // The buffer is sized from available() and filled by one read call.
            byte[] file = new byte[fileInput.available()];
            fileInput.read(file);
            String currentPath = System.getProperty("user.dir");
            // The directory is created on first use if it does not exist.
            String directory = currentPath + File.separator + "temp";
            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            saveFile = new File(directory + File.separator + fileName);
            fout = new FileOutputStream(saveFile);
            fout.write(file);
            fout.close();
            logger.log(Level.INFO, "The uploaded File " + fileName + " stored successfully...");
            return saveFile.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
            throw ex;
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Exception while storing the licence file under license directory ", ex);
            throw ex;
        } finally {
            // Close failures are printed and never replace the result or the exception already in
            // flight.
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the file line by line and tries to add each valid domain. It returns the domains whose
     * add did not report the no-new-domains text.
     */
    public static ArrayList<String> addInternalMailDomains(String filePath, ResourceBundle rb) throws IOException {

        List<String> lines = Files.readAllLines(Paths.get(filePath));
        ArrayList<String> domains = new ArrayList<>();

        for (String line : lines) {
            // Lines are trimmed and upper-cased before validation. For example, "  example.com "
            // becomes "EXAMPLE.COM".
            line = line.trim().toUpperCase();
            // Blank lines fail this test too, so they are logged as invalid format along with
            // malformed ones.
            if (!line.isEmpty() && DomainUtil.isValidDomainFormat(line)) {
                // Success is decided by comparing the returned status with the localized
                // no-new-domains text, ignoring case. Any other text counts as added.
                if (!rb.getString("erp.admin.server.status_msg_no_new_domains_added").equalsIgnoreCase(ReportSettingsUtil.addNewMailDomains(line, rb))) {
                    domains.add(line);
                }
            } else {
                EmpUtil.emplog(2,"Invalid Domain format : "+ line);
            }
        }
        return domains;
    }

    /**
     * Delegates the download to CommonUtil. On failure it writes the localized exception message
     * as UTF-8 response text. It always returns null.
     */
    public String downloadFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
            CommonUtil.downloadFile(request, response);
        } catch (Exception e) {
            // The encoding is set before the text is written so that localized messages keep their
            // characters.
            response.setCharacterEncoding("UTF-8");
            com.calvodex.ads.fw.util.CommonUtil.setResponseText(response, e.getLocalizedMessage());
        }
        return null;
    }
}
