/*
 * Serves admin requests that list, add or update, and delete custom directory attributes. Each
 * request reads JSON from a request parameter and answers with JSON through JsonResponse. A lazily
 * created singleton keeps the custom-view id of the "LdapAttributesList" view in a static field:
 * the constructor looks it up, and getCustomFields looks it up again while it is still 0.
 * getCustomFields pages through attributes using a 1-based start index and a page size that is
 * stored as the "RANGE" parameter. saveCustomField and deleteCustomField refuse changes while the
 * "Essential Data Gathering" task runs, and both write an HDTAuditHandler entry before replying
 * with a localized status message.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.client.ember.api.util.APIUtil;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class LdapAttributesHandler {
    /**
     * Volatile is needed for double-checked locking, so a thread that sees a non-null instance
     * also sees it fully constructed.
     */
    private static volatile LdapAttributesHandler instance = null;
    private static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * A value of 0 means the view lookup has not succeeded yet. It is static, so all callers share
     * it.
     */
    static Long cvId = 0L;

    private LdapAttributesHandler(){
        try {
            // If this lookup throws, cvId stays 0 and getCustomFields repeats the lookup on its
            // next call.
            cvId = CustomViewAPI.getCvIDfromCvName("LdapAttributesList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static LdapAttributesHandler getInstance()
    {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from each building an instance.
        if (instance == null)
        {
            synchronized(LdapAttributesHandler.class)
            {
                if(instance == null)
                {
                    instance = new LdapAttributesHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Expects a "JSONString" parameter that may carry startValue and rangeValue. It replies with
     * column metadata, one page of attributes and the total count. On any exception it still
     * replies, with the exception message under "Status".
     */
    public void getCustomFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject retVal = new JSONObject();
        JSONObject tabInputParams = new JSONObject();
        try {
            // A 1-based row index, defaulting to the first row. It is reduced by one before the
            // attribute query, so startValue 26 with range 25 asks for offset 25 and count 25.
            Integer fromIndex = 1;
            String inputParamsStr = request.getParameter("JSONString");
            JSONObject queryParams = new JSONObject(inputParamsStr);
            if (queryParams.has("startValue") && queryParams.get("startValue") != null) {
                // The cast requires a JSON integer. A string value throws ClassCastException,
                // which the catch below reports in Status.
                fromIndex = (Integer) queryParams.get("startValue");
            }
            Integer range;
            // A supplied rangeValue is saved as the shared RANGE parameter, so later requests that
            // omit it get the same page size.
            if (queryParams.has("rangeValue") && queryParams.get("rangeValue") != null) {
                range = (Integer) queryParams.get("rangeValue");
                CommonUtil.updateSymParameter("RANGE", range.toString());
            } else {
                // Without rangeValue, the stored RANGE is parsed and written back into
                // queryParams.
                range = Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
                queryParams.put("rangeValue", range);
            }

            // Repeats the view lookup when the constructor failed to get an id.
            if(cvId == 0){
                cvId = CustomViewAPI.getCvIDfromCvName("LdapAttributesList");
            }

            // A single column-configuration object feeds both the visible-column list and the full
            // column list.
            DataObject dataObject = CustomViewAPI.getColumnConfDOofCvId(cvId);
            JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject,cvId,1));
            JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject, cvId);
            JSONArray customFieldsList = APIUtil.getInstance().listToJSONArray(CustomAttributeUtil.getAttributes(fromIndex-1, range));
            tabInputParams.put("range", range);
            tabInputParams.put("fromIndex", fromIndex);
            tabInputParams.put("cvId", cvId);

            retVal.put("tabInputParams", tabInputParams);
            retVal.put("customColumnMap", customColumnMap);
            retVal.put("totalColumnsList", allColumns);
            retVal.put("customFieldsList", customFieldsList);

            // Counts every ERPCustomFields row, because the criteria is null. This total covers
            // all pages, while customFieldsList holds only the current page.
            int rowsCount = CommonUtil.getCount("ERPCustomFields",null);
            retVal.put("reportRowsCount",rowsCount);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting custom fields", e);
            e.printStackTrace();
            retVal.put("Status", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
    }

    /**
     * Reads "queryParams" JSON with operation, fieldId, DISPLAY_NAME, LDAP_NAME, DATA_TYPE and one
     * optional key per CustomAttributeUtil.tableArray entry. Failures inside the outer try are
     * rethrown as a generic Exception, and then no audit entry or response is written.
     */
    public void saveCustomField(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String statusMessage = null;
        JSONObject message = new JSONObject();
        JSONObject action = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LDAP_ATTRIBUTES);
            String taskName = "Essential Data Gathering";
            // While the task runs, nothing is changed, but the refusal message is still audited
            // and returned.
            if (ScheduleUtil.checkIfTaskRunning(taskName, null)) {
                statusMessage = rb.getString("erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_edg_running");
            } else {
                JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
                String operation = reqParams.optString("operation", null);
                // fieldId is parsed for both operations. If it is absent, optString yields null
                // and Long.parseLong throws, which the outer catch turns into the generic
                // exception.
                Long fieldId = Long.parseLong(reqParams.optString("fieldId", null));
                String displayName = reqParams.optString("DISPLAY_NAME", null);
                // DISPLAY_NAME must be present, otherwise trim throws.
                displayName = displayName.trim();
                String ldapName = reqParams.optString("LDAP_NAME", null);
                HashMap fieldDetails = new HashMap();
                fieldDetails.put("displayName", displayName);
                fieldDetails.put("ldapName", ldapName);
                fieldDetails.put("dataType", reqParams.optString("DATA_TYPE", null));
                action.put("MESSAGE", displayName);
                // Because && binds tighter than ||, an add is rejected when either the LDAP name
                // or the display name already exists. Other operations skip this branch.
                if (operation.equalsIgnoreCase("add") && CustomAttributeUtil.isDuplicateAttribute(ldapName, "LDAP_NAME", null) || operation.equalsIgnoreCase("add") && CustomAttributeUtil.isDuplicateAttribute(displayName, "DISPLAY_NAME", null)) {
                    statusMessage = rb.getString("erp_admin_ldap_attrbs_statmsg_custom_attribute_already_exist");
                } else if (operation.equalsIgnoreCase("add") && CustomAttributeUtil.isDefaultAttribute(ldapName)) {
                    statusMessage = rb.getString("erp_admin_ldap_attrbs_statmsg_default_attribute1") + " - " + ldapName + "." + rb.getString("erp_admin_ldap_attrbs_statmsg_default_attribute2");
                } else if (operation.equalsIgnoreCase("update") && CustomAttributeUtil.isDuplicateAttribute(displayName, "DISPLAY_NAME", ldapName)) {
                    statusMessage = displayName + " - " + rb.getString("erp_admin_ldap_attrbs_statmsg_display_name_already_exist");
                } else {
                    String forReports = "";
                    ArrayList<String> associatedTables = new ArrayList<String>();
                    // tableArray and reports are parallel arrays. For example, if keys for
                    // tableArray[0] and tableArray[2] are present with non-null values,
                    // associatedTables becomes [tableArray[0], tableArray[2]] and forReports
                    // becomes "reports[0], reports[2]".
                    for (int i = 0; i < CustomAttributeUtil.tableArray.length; ++i) {
                        if (!reqParams.has(CustomAttributeUtil.tableArray[i]) || reqParams.optString(CustomAttributeUtil.tableArray[i], null) == null)
                            continue;
                        associatedTables.add(CustomAttributeUtil.tableArray[i]);
                        // Adds the separator only after the first entry.
                        if (forReports != "") {
                            forReports = forReports + ", ";
                        }
                        forReports = forReports + CustomAttributeUtil.reports[i];
                    }
                    fieldDetails.put("associatedTables", associatedTables);
                    fieldDetails.put("forObjectClass", forReports);
                    if (operation.equalsIgnoreCase("add")) {
                        action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
                        try {
                            // The success message is set before the add, so an exception replaces
                            // it in the catch. The check below then detects any result other than
                            // success.
                            statusMessage = rb.getString("erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_added");
                            CustomAttributeUtil.addCustomFields(fieldDetails);
                        } catch (Exception e) {
                            e.printStackTrace();
                            statusMessage = rb.getString("erp_admin_ldap_attrbs_statmsg_exception_occured_while_adding");
                        }
                        // After a failed add, any ERPCustomFields row with this LDAP_NAME is
                        // deleted so a partial record does not remain. A failure in this cleanup
                        // is only printed.
                        if (statusMessage != null && !statusMessage.equalsIgnoreCase(rb.getString("erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_added"))) {
                            try {
                                Criteria criter = new Criteria(Column.getColumn("ERPCustomFields", "LDAP_NAME"), ldapName, QueryConstants.EQUAL);
                                CommonUtil.getPersistence().delete(criter);
                                statusMessage = rb.getString("erp_admin_ldap_attrbs_statmsg_exception_occured_while_adding");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
                        try {
                            statusMessage = rb.getString("erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_updated");
                            CustomAttributeUtil.updateCustomFields(fieldDetails, fieldId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            statusMessage = rb.getString("erp_admin_ldap_attrbs_statmsg_exception_occured_while_updating");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while saving custom attributes : ", e);
            throw new Exception("Exception while saving custom attributes");
        }
        // The audit entry records the final message, whether it is success, a validation refusal
        // or a failure. The response "status" is always "Success", and the real outcome is in
        // statusMessage.
        action.put("STATUS", statusMessage);
        HDTAuditHandler.updateHDDAudit(action, false);
        message.put("statusMessage", statusMessage);
        message.put("status", "Success");
        JsonResponse.getInstance().sendResponse(response, message.toString());
    }

    /**
     * The display name is read before deletion so the audit entry can name the attribute. A
     * refusal during the running task is also audited.
     */
    public void deleteCustomField(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject message = new JSONObject();
        JSONObject action = new JSONObject();
        String statusMessage = null;
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String taskName = "Essential Data Gathering";
            JSONObject reqParams = new JSONObject(request.getParameter("queryParams"));
            Long fieldId = Long.parseLong(reqParams.optString("fieldId", null));
            String attributeDisplayName = CustomAttributeUtil.getAttributeDisplayNameFromFieldId(fieldId);
            action.put("HDT_CATEGORY_ID", HDTAuditHandler.ACTIVITY_LDAP_ATTRIBUTES);
            action.put("HDT_ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
            action.put("MESSAGE", attributeDisplayName);
            if (ScheduleUtil.checkIfTaskRunning(taskName, null)) {
                statusMessage = rb.getString("erp_admin_custom_settgs_ldap_attrbs_statmsg_custom_attribute_edg_running_delete");
            } else {
                // deleteCustomFields returns a resource-bundle key, and the key is localized here.
                statusMessage = rb.getString(CustomAttributeUtil.deleteCustomFields(fieldId));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "Exception while deleting custom attributes : ", e);
            throw new Exception("Exception while deleting custom attributes");
        }
        action.put("STATUS", statusMessage);
        HDTAuditHandler.updateHDDAudit(action, false);
        message.put("statusMessage", statusMessage);
        message.put("status", "Success");
        JsonResponse.getInstance().sendResponse(response, message.toString());
    }
}
