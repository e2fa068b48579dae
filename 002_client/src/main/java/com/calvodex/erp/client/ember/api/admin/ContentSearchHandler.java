/*
 * Serves the HTTP endpoints for mailbox content-search report profiles. They return filter-editor
 * metadata, save or re-run a profile and its rule action, report a search timeout, return a
 * message body or attachment, stream a stored file, toggle a schedule and page the custom report
 * list. Each public method parses a JSON string from a request parameter, works through
 * persistence queries and server-side helpers, and writes a JSON reply through JsonResponse;
 * downloadFileToDrive writes raw file bytes instead. saveFilter and updateInstantSearch share one
 * rule-building sequence: the filter's "Rules" object becomes a single action group, which either
 * creates a new action linked to the report in AUDContentActionsMap or re-saves the action already
 * linked.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.admin.ContentSearchProfile;
import com.calvodex.erp.server.audit.AuditActionHandler;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.datalisteners.ContentSearchListener;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.monitor.eventlog.configuration.ActionConstants;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.reporthandler.CustomReportsHandler;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the singleton field, methods use only local variables and static helpers, so the
 * shared instance carries no request state from one call to the next.
 */
public class ContentSearchHandler {

    /**
     * volatile makes the double-checked locking in getInstance work: a thread that reads a
     * non-null value also sees the fully constructed object.
     */
    private static volatile ContentSearchHandler instance = null;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static ContentSearchHandler getInstance() {
        if (instance == null) {
            synchronized (ContentSearchHandler.class) {
                if (instance == null) {
                    instance = new ContentSearchHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the metadata the advanced-filter editor needs for the mailbox content-search
     * category. It returns the variables with their selectable values, macros, operators, data
     * types, the macro map, the category id and an optional search limit. On any exception, the
     * reply holds only "Status" with the exception message.
     */
    public void getAdvFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject dataModel = new JSONObject();

        try {
            Long categoryId = AuditCategoryHandler.getCategoryIdFromName("erp.audit.audmonitor.monitor_name.mailbox_content_search_reports");
            JSONObject json = new JSONObject();
            Category catObj = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
            String catType = catObj.getCategoryType();
            JSONArray macroList = new JSONArray();
            JSONObject variableValueMap = new JSONObject();
            JSONArray jsonarray = new JSONArray();
            // Only category type "2" fills the variable, macro and value-map entries; any other
            // type leaves them as empty arrays and an empty object.
            if (catType != null && catType.equals("2")) {
                Collection variablesList = AuditCategoryHandler.getInstance().getCategoryObject(categoryId).getVariablesList();
                AuditCategoryHandler.getInstance();
                macroList = AuditCategoryHandler.getMacrocsForCategory(categoryId);
                AuditCategoryHandler.getInstance();
                variableValueMap = AuditCategoryHandler.getContentVariableValueMap(categoryId);
                for (Object var : variablesList) {
                    Map map = (Hashtable) var;
                    JSONObject variable = new JSONObject(map);
                    String variableName = variable.getString("VARIABLE_DISPLAY_NAME");
                    // Variables with predefined values get a selectType and their
                    // SELECT_VALUE_MAP. "importance" and "sensitivity" (any case) get "Folder";
                    // every other such variable gets "select". Variables with no entry in the map
                    // are passed on without either key.
                    if (variableValueMap.has(variableName)) {
                        if(variableName.equalsIgnoreCase("importance") || variableName.equalsIgnoreCase("sensitivity")) {
                            variable.put("selectType", "Folder");
                        }else {
                            variable.put("selectType", "select");
                        }
                        // The value must be a JSONArray; any other type throws ClassCastException,
                        // which ends in the catch block's Status reply.
                        variable.put("SELECT_VALUE_MAP", (JSONArray) variableValueMap.get(variableName));
                    }
                    jsonarray.put(variable);
                }
            }
            HashMap relationalOperators = ActionConstants.getContentSearchRelationalOperaions();
            ArrayList logicOperationsList = ActionConstants.getLogicalOperaions();
            HashMap dataTypesList = ActionConstants.getDataTypes();
            // Renames each operation's keys in place so the client sees name/value pairs:
            // {OPERATION_ID: 3, OPERATION_NAME: "x"} becomes {value: 3, name: "x"}. Hashtable.put
            // throws NullPointerException on a null value, so an entry missing either key ends in
            // the catch block.
            int listLength = logicOperationsList.size();
            for (int i = 0; i < listLength; i++) {
                Hashtable logicalOp = (Hashtable) logicOperationsList.get(i);
                Object id = logicalOp.get("OPERATION_ID");
                Object name = logicalOp.get("OPERATION_NAME");
                logicalOp.remove("OPERATION_NAME");
                logicalOp.remove("OPERATION_ID");
                logicalOp.put("name", name);
                logicalOp.put("value", id);
            }
            json.put("variablesList", jsonarray);
            json.put("macroList", macroList);
            json.put("variableValueMap", variableValueMap);
            APIUtil apiUtil = APIUtil.getInstance();
            json.put("relationalOperators", apiUtil.mapToJSONObject(relationalOperators));
            json.put("logicOperationsList", apiUtil.listToJSONArray(logicOperationsList));
            json.put("dataTypesList", apiUtil.mapToJSONObject(dataTypesList));
            HashMap macroMap = AlertProfileProcessor.getAlertsMacroMap(categoryId);
            json.put("macroMap", new JSONObject(macroMap));
            json.put("categoryId", categoryId);
            // The client gets the "isLimit" key only when the custom property is set and
            // non-empty; otherwise the key is absent.
            String contentSearchLimit = CommonUtil.getCustomProp("ERP.CONTENT_SEARCH_LIMIT");
            if (contentSearchLimit != null && !contentSearchLimit.isEmpty()) {
                json.put("isLimit", contentSearchLimit);
            }
            // dataModel is replaced only after the whole object is built, so the error path never
            // sends a half-filled model.
            dataModel = json;
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            e.printStackTrace();
            dataModel.put("Status", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        }
    }

    /**
     * Re-runs a content search with new inputs. When a monitor id is given, it first issues a
     * DeleteQuery with no criteria on that monitor's archive table. It then stores a fresh input,
     * points the report config's INPUT_ID at it and resets the two caches. Finally it rebuilds the
     * rule action exactly as saveFilter does. The reply has result true, or false with the
     * exception message.
     */
    public void updateInstantSearch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String paramString = request.getParameter("REQUEST_DETAILS");
        JSONObject retVal = new JSONObject();
        HttpSession session = request.getSession();
        // Both ids stay 0 unless the request carries "reportId". When it does, "monitorId" must
        // also be present, or getLong throws.
        Long monitorId = 0L;
        Long reportId = 0L;
        try {
            JSONObject json = new JSONObject(paramString);
            Long orgId;
            if (json.has("orgId")) {
                // org.json getLong also accepts numeric strings; the cast only boxes the
                // primitive.
                orgId = (Long) json.getLong("orgId");
            } else {
                // The session attribute must be a String: a missing attribute makes parseLong
                // throw NumberFormatException, and a non-String one throws ClassCastException.
                orgId = Long.parseLong((String) session.getAttribute("orgId"));
            }
            if (json.has("reportId")) {
                reportId = (Long) json.getLong("reportId");
                monitorId = (Long) json.getLong("monitorId");
            }
            if (monitorId != null && monitorId.longValue() != 0L) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AUDReportConfig"));
                selectQuery.addSelectColumn(Column.getColumn(null, "*"));

                selectQuery.setCriteria(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL));

                Join join = new Join(Table.getTable("AUDReportConfig"), Table.getTable("Archivepolicy"), new String[]{"ARCHIVE_POLICY_ID"}, new String[]{"ARCHIVE_POLICY_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(join);
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                // The table to clear is named by the archive policy joined to the monitor's report
                // config row.
                String tableName = dataObject.getFirstRow("Archivepolicy").get("TABLENAME").toString();
                DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
                CommonUtil.getPersistence().delete(deleteQuery);
            }
            DataObject monitorDataObject = CommonUtil.getPersistence().constructDataObject();
            // Inputs are built from the top-level "categoryId", while the rule action below uses
            // the categoryId nested inside "filter".
            Hashtable selectedInputList = AuditReportConfigCreator.getInputs((Long) json.getLong("categoryId"), json, orgId);
            // inputId is read only after the add on the next line, and the UPDATE below then
            // points the report config at this input.
            UniqueValueHolder inputId = (UniqueValueHolder) InputManager.fillInputDataWithDO(monitorDataObject, selectedInputList);
            CommonUtil.getPersistence().add(monitorDataObject);
            CacheManager cm = CacheManager.getInstance();
            // The cache is reset after the new input row is added, so a reload can include it.
            cm.resetCache("InputComponentCache");
            EmpUtil.emplog(2, "Reset InputComponentCache Completed");
            UpdateQuery updateQuery = new UpdateQueryImpl("AUDReportConfig");
            updateQuery.setUpdateColumn("INPUT_ID", inputId.getValue());
            updateQuery.setCriteria(new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), monitorId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateQuery);
            cm.resetCache("AUDReportCache");
            EmpUtil.emplog(2, "Reset AUDReportCache Completed");
            // "filter" may arrive as a nested object or as a JSON string; toString followed by
            // re-parsing handles both.
            JSONObject filterjson = new JSONObject(json.get("filter").toString());
            // String.valueOf never yields null, and a missing key throws JSONException; an empty
            // string leaves categoryId at 0.
            String catId = String.valueOf(filterjson.get("categoryId"));
            Long categoryId = Long.valueOf(0L);
            if (catId != null && !catId.isEmpty()) {
                categoryId = Long.parseLong(catId);
            }
            // Rules must be a JSON object keyed "0", "1", ...; each value may be an object or a
            // JSON string, as the loop below accepts.
            JSONObject rules = (JSONObject) filterjson.get("Rules");
            if (rules.length() > 0) {
                String profileName = (String) filterjson.get("profileName");
                HashMap actionMap = new HashMap<>();
                actionMap.put("CATEGORY_ID", categoryId);
                actionMap.put("ACTION_NAME", profileName);
                actionMap.put("ACTION_DESCRIPTION", profileName);
                actionMap.put("USE_ADV_CORRELATIONS", Boolean.valueOf(false));
                HashMap actionGroupsMap = new HashMap<>();
                HashMap<Object, Object> groupRulesMap = new HashMap<>();
                HashMap<Object, Object> groupRules = new HashMap<>();
                HashMap actionGroup = new HashMap<>();
                // For storage, invoke-command and size-storage categories, rules are replaced by
                // getRuleVariable, which keeps only rule "0" and resolves its variable id.
                if (AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId) || AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId) || AuditCategoryHandler.getInstance().isSizeStorageMonitoringCat(categoryId)) {
                    rules = getRuleVariable(rules);
                }
                boolean regexFilter = false;
                // Keys are read as "0" to length-1, so they must be contiguous. For example, Rules
                // with keys "0" and "2" has length 2, and reading "1" throws JSONException.
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = null;

                    if (rules.get(String.valueOf(i)) instanceof JSONObject) {
                        rule = (JSONObject) rules.get(String.valueOf(i));
                    } else {
                        rule = new JSONObject(rules.getString(String.valueOf(i)));
                    }
                    String variable_id = (String) rule.get("VARIABLE_ID");
                    String Rel_operator = (String) rule.get("REL_OPERATOR");
                    String variableName = ContentSearchProfile.getVariableName(variable_id);
                    String text = (String) rule.get("VALUE_TEXT");
                    // For the three date variables, VALUE_TEXT is converted to GMT using the
                    // TIMEZONE stored for the session's AAA_LOGIN_ID.
                    if (variableName.equalsIgnoreCase("Message Received Date") || variableName.equalsIgnoreCase("Message Created Date") || variableName.equalsIgnoreCase("Message Sent Date")) {
                        regexFilter = true;
                        Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
                        String timeZoneDB = CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");
                        String gmtTime = TimeUtil.getGmtDateFromTimeStamp(rule.get("VALUE_TEXT").toString(), timeZoneDB);
                        text = gmtTime;
                    }
                    // RULE_INDEX must be a JSON number that fits in an int; a string or long value
                    // makes the cast throw.
                    Integer ruleIndex = (Integer) rule.get("RULE_INDEX");
                    HashMap rulehashmap = new HashMap<>();
                    rulehashmap.put("VALUE_TEXT", text);
                    rulehashmap.put("REL_OPERATOR", Rel_operator);
                    rulehashmap.put("VARIABLE_ID", variable_id);
                    if (ruleIndex != null) {
                        rulehashmap.put("RULE_INDEX", ruleIndex);
                    }
                    groupRules.put(String.valueOf(i), rulehashmap);
                }
                // All rules go into one group "0", combined by the filter's "operator" and named
                // after the profile.
                actionGroup.put("GROUP_NAME", profileName);
                actionGroup.put("OPERATOR", (String) filterjson.get("operator"));
                actionGroup.put("GROUP_RULES", groupRules);
                actionGroupsMap.put("0", actionGroup);
                actionMap.put("ACTION_GROUPS", actionGroupsMap);
                // AUDContentActionsMap holds at most the one link read here per report. With no
                // link, a new action is saved and linked to reportId; otherwise the linked action
                // is overwritten with the new map.
                DataObject dobj = CommonUtil.getPersistence().get("AUDContentActionsMap", new Criteria(Column.getColumn("AUDContentActionsMap", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                if (dobj.isEmpty()) {
                    Long actionId = AuditActionHandler.saveAction(actionMap);
                    Row action = new Row("AUDContentActionsMap");
                    action.set("REPORT_ID", reportId);
                    action.set("ACTION_ID", actionId);
                    dobj.addRow(action);
                    CommonUtil.getPersistence().update(dobj);
                } else {
                    Long actionId = (Long) dobj.getFirstRow("AUDContentActionsMap").get("ACTION_ID");
                    AuditActionHandler.saveAction(actionMap, actionId);
                }
            }
            // result is true only when every step above completed without an exception.
            retVal.put("result", true);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception e) {
            e.printStackTrace();
            retVal.put("result", false);
            retVal.put("Status", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
    }

    /**
     * Creates or edits a content-search profile. It forces the mailbox content-search category,
     * rejects duplicate names, saves the monitor, finds the new report by name and builds its rule
     * action. It then writes an audit entry. A duplicate reply holds only isDuplicate true, with
     * no result key and no audit entry.
     */
    public void saveFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String paramString = request.getParameter("REQUEST_DETAILS");
        JSONObject activity = new JSONObject();
        JSONObject retVal = new JSONObject();
        HttpSession session = request.getSession();
        try {
            // If the category lookup returns null, catId becomes "null" and the parseLong further
            // down throws, which ends in the error reply.
            String catId = String.valueOf(AuditCategoryHandler.getCategoryIdFromName("erp.audit.audmonitor.monitor_name.mailbox_content_search_reports"));
            JSONObject json = new JSONObject(paramString);
            Long orgId;
            if (json.has("orgId")) {
                orgId = (Long) json.getLong("orgId");
            } else {
                orgId = Long.parseLong((String) session.getAttribute("orgId"));
            }
            activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_CONTENT_REPORTS);
            activity.put("ORGANIZATION_ID", orgId);
            if (json.has("monitorName")) {
                activity.put("MESSAGE", json.get("monitorName"));
            }
            // Only the presence of "monitorId" decides between an edit and an add audit; its value
            // is not read here.
            if (json.has("monitorId")) {
                activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                activity.put("STATUS", "Successfully updated content profile");
            } else {
                activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                activity.put("STATUS", "Successfully created content profile");
            }
            // These values overwrite anything the client sent before isDuplicateReportName and
            // saveMonitor read the JSON.
            json.put("categoryId", catId);
            json.put("categoryType", Long.valueOf(2L));
            boolean isDuplicate = false;
            isDuplicate = AuditReportConfigCreator.isDuplicateReportName(json);
            if (isDuplicate) {
                retVal.put("isDuplicate", isDuplicate);
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
                return;
            }
            boolean result = false;
            result = AuditReportConfigCreator.saveMonitor(json, orgId);
            // Depends on saveMonitor having stored a Reports row with this name and
            // TASK_DEPENDENCY "Custom"; the first matching row supplies reportId.
            Criteria c = new Criteria(Column.getColumn("Reports", "REPORT_NAME"), json.get("monitorName"), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Reports", "TASK_DEPENDENCY"), "Custom", QueryConstants.EQUAL));
            Long reportId = (Long) CommonUtil.getPersistence().get("Reports", c).getFirstRow("Reports").get("REPORT_ID");
            JSONObject filterjson = new JSONObject(json.get("filter").toString());
            Long categoryId = Long.valueOf(0L);
            if (catId != null && !catId.isEmpty()) {
                categoryId = Long.parseLong(catId);
            }
            JSONObject rules = (JSONObject) filterjson.get("Rules");
            if (rules.length() > 0) {
                String profileName = (String) filterjson.get("profileName");
                HashMap actionMap = new HashMap<>();
                actionMap.put("CATEGORY_ID", categoryId);
                actionMap.put("ACTION_NAME", profileName);
                actionMap.put("ACTION_DESCRIPTION", profileName);
                actionMap.put("USE_ADV_CORRELATIONS", Boolean.valueOf(false));
                HashMap actionGroupsMap = new HashMap<>();
                HashMap<Object, Object> groupRulesMap = new HashMap<>();
                HashMap<Object, Object> groupRules = new HashMap<>();
                HashMap actionGroup = new HashMap<>();
                if (AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId) || AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId) || AuditCategoryHandler.getInstance().isSizeStorageMonitoringCat(categoryId)) {
                    rules = getRuleVariable(rules);
                }
                boolean regexFilter = false;
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = null;
                    // Same rule parsing as in updateInstantSearch; the operator and variable
                    // checks below only set regexFilter.
                    if (rules.get(String.valueOf(i)) instanceof JSONObject) {
                        rule = (JSONObject) rules.get(String.valueOf(i));
                    } else {
                        rule = new JSONObject(rules.getString(String.valueOf(i)));
                    }
                    String variable_id = (String) rule.get("VARIABLE_ID");
                    String Rel_operator = (String) rule.get("REL_OPERATOR");
                    if ( Rel_operator.equalsIgnoreCase("17") || Rel_operator.equalsIgnoreCase("18")) {
                        regexFilter = true;
                    }
                    String variableName = ContentSearchProfile.getVariableName(variable_id);
                    if (variableName.equalsIgnoreCase("Bcc Recipient") || variableName.equalsIgnoreCase("is Associated") || variableName.equalsIgnoreCase("is Resend") || variableName.equalsIgnoreCase("is From me") || variableName.equalsIgnoreCase("is ReadReceipt Requested")) {
                        regexFilter = true;
                    }
                    // Dates are stored in GMT, converted from the saving user's TIMEZONE setting.
                    String text = (String) rule.get("VALUE_TEXT");
                    if (variableName.equalsIgnoreCase("Message Received Date") || variableName.equalsIgnoreCase("Message Created Date") || variableName.equalsIgnoreCase("Message Sent Date")) {
                        regexFilter = true;
                        Long loginId = (Long) session.getAttribute("AAA_LOGIN_ID");
                        String timeZoneDB = CommonUtil.getERPUsersPersonal(loginId, "TIMEZONE");
                        String gmtTime = TimeUtil.getGmtDateFromTimeStamp(rule.get("VALUE_TEXT").toString(), timeZoneDB);
                        text = gmtTime;
                    }
                    Integer ruleIndex = (Integer) rule.get("RULE_INDEX");
                    HashMap rulehashmap = new HashMap<>();
                    rulehashmap.put("VALUE_TEXT", text);
                    rulehashmap.put("REL_OPERATOR", Rel_operator);
                    rulehashmap.put("VARIABLE_ID", variable_id);
                    if (ruleIndex != null) {
                        rulehashmap.put("RULE_INDEX", ruleIndex);
                    }
                    groupRules.put(String.valueOf(i), rulehashmap);
                }
                actionGroup.put("GROUP_NAME", profileName);
                actionGroup.put("OPERATOR", (String) filterjson.get("operator"));
                actionGroup.put("GROUP_RULES", groupRules);
                actionGroupsMap.put("0", actionGroup);
                actionMap.put("ACTION_GROUPS", actionGroupsMap);
                // The link lookup uses the reportId found above, so an edited profile reuses its
                // existing action id.
                DataObject dobj = CommonUtil.getPersistence().get("AUDContentActionsMap", new Criteria(Column.getColumn("AUDContentActionsMap", "REPORT_ID"), reportId, QueryConstants.EQUAL));
                if (dobj.isEmpty()) {
                    Long actionId = AuditActionHandler.saveAction(actionMap);
                    Row action = new Row("AUDContentActionsMap");
                    action.set("REPORT_ID", reportId);
                    action.set("ACTION_ID", actionId);
                    dobj.addRow(action);
                    CommonUtil.getPersistence().update(dobj);
                } else {
                    Long actionId = (Long) dobj.getFirstRow("AUDContentActionsMap").get("ACTION_ID");
                    AuditActionHandler.saveAction(actionMap, actionId);
                }
            }
            // "result" is whatever saveMonitor returned; the audit entry below is written
            // whichever value it has.
            retVal.put("isDuplicate", isDuplicate);
            retVal.put("result", result);
            // Additional properties are read from the report after its monitor and rule action
            // have been saved.
            activity.put("ADDITIONAL_PROPERTIES", ContentSearchProfile.getCSAdditionalProperties(reportId).toString());
            HDTAuditHandler.updateHDDAudit(activity, false);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception e) {
            e.printStackTrace();
            retVal.put("result", false);
            retVal.put("Status", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
    }

    /**
     * Returns the saved action details for a report. On failure, the exception is only printed and
     * nothing is written to the response.
     */
    public void getModifyDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject dataModel = new JSONObject();
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long reportId = (Long) reqParams.getLong("reportId");
            dataModel = ContentSearchProfile.getActionDetails(reportId);
            JsonResponse.getInstance().sendResponse(response, dataModel.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is always sent. It is an empty object unless the listener's shared
     * skippedMailboxMap marks this report as true, in which case contentSearchTimedOut is set.
     */
    public void checkStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject responseJSON = new JSONObject();
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long reportId = (Long) reqParams.getLong("reportId");
            // containsKey guards the lookup, but a present key with a null value would throw
            // NullPointerException on unboxing, which the catch block absorbs.
            if (ContentSearchListener.skippedMailboxMap.containsKey(reportId) && ContentSearchListener.skippedMailboxMap.get(reportId)) {
                responseJSON.put("contentSearchTimedOut", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    /**
     * Streams one stored file of a report to the browser as an attachment. The report is joined
     * through its config to the archive policy table, and the row with the given UNIQUE_ID in that
     * table supplies FILE_DOWNLOADED_LOCATION. If no table or path is found, nothing is written.
     * Any exception becomes a plain-text error message.
     */
    public void downloadFileToDrive(HttpServletRequest request, HttpServletResponse response) throws Exception {
        OutputStream out = null;
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            String paramString = request.getParameter("params");
            JSONObject json = new JSONObject(paramString);
            JSONObject reqParams = (JSONObject) json.get("inputParams");
            Long reportId = (Long) reqParams.getLong("reportId");
            int index = reqParams.getInt("index");
            String id = reqParams.getString("id");
            // "id" arrives as a string, and a non-numeric value throws NumberFormatException.
            Long uniqueId = Long.parseLong(id);
            String fileName = reqParams.getString("fileName");
            String tableName = null;
            String downloadedPath = null;
            String fileExtension = "";
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));
            selectQuery.addSelectColumn(Column.getColumn("Reports", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ArchivePolicy", "TABLENAME"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));

            Join join = new Join(new Table("Reports"), new Table("AUDReportConfig"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            Join join2 = new Join(new Table("AUDReportConfig"), new Table("ArchivePolicy"), new String[]{"ARCHIVE_POLICY_ID"}, new String[]{"ARCHIVE_POLICY_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                tableName = (String) dataObject.getFirstRow("ArchivePolicy").get("TABLENAME");
            }
            if (tableName != null) {
                selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                selectQuery.addSelectColumn(Column.getColumn(tableName, "FILE_DOWNLOADED_LOCATION"));

                selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL));
                dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    downloadedPath = (String) dataObject.getFirstRow(tableName).get("FILE_DOWNLOADED_LOCATION");
                }
                if (downloadedPath != null && downloadedPath.length() > 0) {
                    // The stored location may list several files in brackets. For example,
                    // "[/a/x.pdf][/a/y.txt]" becomes "/a/x.pdf,/a/y.txt", and index 1 selects
                    // "/a/y.txt". An index outside the list throws and produces the error text.
                    String multipleAttachment = downloadedPath.replace("][", ",").replace("[", "").replace("]", "");
                    String[] attachments = multipleAttachment.split(",");
                    downloadedPath = attachments[index];
                    // The stored extension is appended only when a dot follows the last separator
                    // and that extension differs, ignoring case, from fileName's. For example,
                    // stored "/d/r.pdf" with fileName "r" gives "r.pdf", while "r.PDF" stays
                    // unchanged. A path with no dot is left as is, because -1 is not greater than
                    // lastSeparator.
                    int lastSeparator = Math.max(downloadedPath.lastIndexOf('/'), downloadedPath.lastIndexOf('\\'));
                    int lastDot = downloadedPath.lastIndexOf('.');
                    String extension = downloadedPath.substring(lastDot + 1);
                    if (lastDot > lastSeparator && !extension.equalsIgnoreCase(fileName.substring(fileName.lastIndexOf('.') + 1))) {
                        fileExtension = "." + extension;
                    }
                    // The stored path is passed to SecurityFileUtil.getFile together with the
                    // whitelisted paths from CommonUtil, and the returned file is the one
                    // streamed.
                    Path filePath =SecurityFileUtil.getFile(downloadedPath, CommonUtil.getWhiteListedPaths()).toPath();
                    response.setContentType("application/octet-stream");
                    response.setHeader("Content-Disposition", "attachment; filename=" + fileName + fileExtension);
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("cache-control", "public");
                    // Content length comes from the file size before copying starts, so the header
                    // matches the bytes Files.copy writes.
                    response.setContentLengthLong(Files.size(filePath));
                    out = response.getOutputStream();
                    Files.copy(filePath, out);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // reset clears the headers set above. The servlet API throws IllegalStateException
            // here if the response was already committed, for example after part of the file was
            // flushed.
            response.reset();
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write("Error:" + rb.getString("erp.report.content_search_download_exception"));
            e.printStackTrace();
        } finally {
            // The stream is closed only if it was opened; a failure on close is printed and
            // rethrown to the caller.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }
    /**
     * Returns a message body, or attachment data, for one item of a report. It looks up the org of
     * the report's config and calls gatherReportData before reading. On any failure, it sends
     * whatever dataModel holds, which is an empty object if the failure came before the
     * assignment.
     */
    public void getBody(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject dataModel = new JSONObject();
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long reportId = (Long) reqParams.getLong("reportId");
            String id = reqParams.getString("id");
            String type = reqParams.getString("name");
            Long orgId = Long.valueOf(0L);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Reports"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.setCriteria(new Criteria(Column.getColumn("Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL));

            Join join = new Join(new Table("Reports"), new Table("AUDReportConfig"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject != null) {
                orgId = (Long) dataObject.getFirstRow("AUDReportConfig").get("ORG_ID");
            }
            // gatherReportData receives the same type and id that select the branch below, and it
            // runs before either read.
            CustomReportsHandler customReportsHandler = new CustomReportsHandler();
            customReportsHandler.gatherReportData(reportId, orgId, type, id);
            // "BODY" (any case) returns the message body; every other name is treated as an
            // attachment and needs "fileName".
            if (type.equalsIgnoreCase("BODY")) {
                dataModel = ContentSearchProfile.getBody(reportId, id);
            } else {
                String name = reqParams.getString("fileName");
                dataModel = ContentSearchProfile.downlaodAttachment(reportId, id, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        JsonResponse.getInstance().sendResponse(response, dataModel.toString());
    }

    /**
     * Resolves rule "0" for the storage-style categories. Its VARIABLE_ID holds a display-name
     * pattern, matched with LIKE against AUDRuleVariables, and the matching row's numeric id
     * replaces it as a string. Rules after "0" are dropped. Rule "0" must be a JSONObject here,
     * and errors are rethrown as RuntimeException for the caller's catch block.
     */
    private JSONObject getRuleVariable(JSONObject rules) {
        JSONObject retVal = new JSONObject();
        try {
            JSONObject ruleObject = new JSONObject();
            JSONObject rule =(JSONObject) rules.get(String.valueOf(0));
            String variable_id = (String) rule.get("VARIABLE_ID");
            Criteria criteria = new Criteria(Column.getColumn("AUDRuleVariables", "VARIABLE_DISPLAY_NAME"), variable_id, QueryConstants.LIKE);
            DataObject dataObject = CommonUtil.getPersistence().get("AUDRuleVariables", criteria);
            Iterator iterator = dataObject.getRows("AUDRuleVariables");
            // Each matching row overwrites VARIABLE_ID, so the last row returned wins. With no
            // match, the key is missing and the caller's rule.get("VARIABLE_ID") throws.
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long variableId = (Long) row.get("VARIABLE_ID");
                ruleObject.put("VARIABLE_ID", variableId.toString());

            }
            ruleObject.put("REL_OPERATOR", (String) rule.get("REL_OPERATOR"));
            ruleObject.put("VALUE_TEXT", (String) rule.get("VALUE_TEXT"));
            // RULE_INDEX is parsed from its text form, so a number or a numeric string both become
            // an Integer, as the caller's cast requires.
            ruleObject.put("RULE_INDEX", Integer.parseInt(rule.get("RULE_INDEX").toString()));
            retVal.put(String.valueOf(0), ruleObject);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return retVal;
    }

    /**
     * Switches a content report's schedule via enableDisableStatus, then writes an audit entry
     * naming the report and its org. IS_ENABLED true maps to the DISABLE type and the disable
     * message, and false to ENABLE. The audit and statusMessage branches must stay in step. Errors
     * reply with errorMessage.
     */
    public void enableDisableSchedule(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject retVal = new JSONObject();
        JSONObject activity = new JSONObject();
        ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
        try {
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            Long reportId = (Long) reqParams.getLong("reportId");
            boolean isEnabled = reqParams.getBoolean("IS_ENABLED");
            // The status change happens before the report is loaded for the audit, so a later
            // failure leaves the change in place and replies with errorMessage.
            ContentSearchProfile.enableDisableStatus(reportId, isEnabled);
            DataObject reportsDO = AuditReportConfigView.getReportsDO(reportId);
            Row reportConfigRow = reportsDO.getRow("AUDReportConfig");
            Row reportRow = reportsDO.getRow("Reports");
            activity.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_CONTENT_REPORTS);
            if (isEnabled) {
                activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DISABLE);
                activity.put("STATUS", RB.getString("erp.admin.content_report.disable_report"));
            } else {
                activity.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ENABLE);
                activity.put("STATUS", RB.getString("erp.admin.content_report.enable_report"));
            }
            activity.put("ORGANIZATION_ID", reportConfigRow.get("ORG_ID"));
            activity.put("MESSAGE", reportRow.get("REPORT_NAME"));
            HDTAuditHandler.updateHDDAudit(activity, false);
            if (isEnabled) {
                retVal.put("statusMessage", resourceBundle.getString("erp.admin.content_report.disable_report"));
            } else {
                retVal.put("statusMessage", resourceBundle.getString("erp.admin.content_report.enable_report"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                retVal.put("errorMessage", e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }
    
    
    
    /**
     * Returns one page of custom reports plus the visible column config and the total row count.
     * The auth object is read before the try block, so a session without ERP_AUTH_OBJ throws to
     * the caller instead of producing a JSON Status reply.
     */
    public void getCustomReportList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long cvId = Long.valueOf(0L);
        JSONObject retVal = new JSONObject();
        JSONObject tabInputParams = new JSONObject();
        HttpSession session = request.getSession();
        ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
        ArrayList delegatedCategories = authObject.getDelgatedCategories();
        JSONObject extraDetails = new JSONObject();
        try {
            // startValue is 1-based and is shifted to a 0-based offset below. For example,
            // startValue 21 with range 20 asks for rows from offset 20.
            Integer fromIndex = Integer.valueOf(1);
            String selectedCategory = null;
            String selectedOrgId = null;
            String inputParamsStr = request.getParameter("JSONString");
            JSONObject queryParams = new JSONObject(inputParamsStr);
            if (queryParams.has("startValue") && queryParams.get("startValue") != null) {
                // Both startValue and rangeValue must be JSON integers; any other type makes the
                // cast throw, which ends in the Status reply.
                fromIndex = (Integer) queryParams.get("startValue");
            }
            Integer range;
            // A supplied range is saved as the RANGE parameter for later requests. Without one,
            // the saved RANGE is used and echoed back in queryParams.
            if (queryParams.has("rangeValue") && queryParams.get("rangeValue") != null) {
                range = (Integer) queryParams.get("rangeValue");
                CommonUtil.updateSymParameter("RANGE",range.toString());
            }else {
                range=Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
                queryParams.put("rangeValue",range);
            }
            if (queryParams.has("selectedCategory")) {
                selectedCategory = String.valueOf(queryParams.get("selectedCategory"));
            }
            if (queryParams.has("selectedOrgId")) {
                selectedOrgId = String.valueOf(queryParams.get("selectedOrgId"));
            }
            if (queryParams.has("isContent") && queryParams.getBoolean("isContent")) {
                extraDetails.put("isContent", true);
            }
            // cvId starts at 0, so the view id is always looked up by the name "CustomReports".
            if (cvId.longValue() == 0L) {
                cvId = CustomViewAPI.getCvIDfromCvName("CustomReports");
            }
            DataObject dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);
            // Uses the client-side APIUtil by its full name, not the imported server APIUtil used
            // in getAdvFilters.
            JSONArray customColumnMap = com.calvodex.erp.client.ember.api.util.APIUtil.getInstance().listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 1));
            JSONArray customFieldsList = com.calvodex.erp.client.ember.api.util.APIUtil.getInstance().listToJSONArray(CustomReport.getAttributes(fromIndex.intValue() - 1, range, selectedCategory, selectedOrgId, delegatedCategories, extraDetails));
            tabInputParams.put("range", range);
            tabInputParams.put("fromIndex", fromIndex);
            tabInputParams.put("cvId", cvId);
            retVal.put("tabInputParams", tabInputParams);
            retVal.put("customColumnMap", customColumnMap);
            retVal.put("customFieldsList", customFieldsList);
            // The count takes the same category, org, delegation and extra filters as the page
            // query, so reportRowsCount describes the same result set.
            int rowsCount = CustomReport.getAttributesCount(fromIndex.intValue() - 1, range, selectedCategory, selectedOrgId, delegatedCategories, extraDetails);
            retVal.put("reportRowsCount", rowsCount);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception e) {
            e.printStackTrace();
            retVal.put("Status", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
    }
}
