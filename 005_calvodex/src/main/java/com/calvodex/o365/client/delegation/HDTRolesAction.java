/*
 * Serves role-management requests as Struts dispatch actions. Each method parses its JSON request
 * parameter, calls HDTRoleHandler to read, save, copy or delete roles, and writes a JSON body
 * straight to the response instead of forwarding to a view. Replies use sSTATUS for a success
 * message key and eSTATUS for an exception message. Deletions are also recorded through
 * HDTAuditHandler. exportReport instead builds an export request for the HDT_ROLES table and
 * passes it, with the live request and response, to HDTExportHandler.
 */
package com.calvodex.o365.client.delegation;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTExportHandler;
import com.calvodex.o365.server.delegation.HDTRoleHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class HDTRolesAction extends DispatchAction {

    public static String[] defTabs = {"HOME", "SUPPORT"};

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Returns HDTRoleHandler.getRoleDetails for the REQUEST_DETAILS JSON; when that parameter is
     * absent an empty JSON object is passed instead. Any failure, including malformed JSON, is
     * answered with a body holding eSTATUS and the exception message.
     */
    public ActionForward getSettings(ActionMapping actionmapping,
                                     ActionForm actionform,
                                     HttpServletRequest request,
                                     HttpServletResponse response) {
        try {
            JSONObject requestDetails = new JSONObject();
            if (request.getParameter("REQUEST_DETAILS") != null) {
                requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
            }
            JSONObject dataModel = HDTRoleHandler.getRoleDetails(requestDetails);
            CommonUtil.setResponseText(response, dataModel.toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception:" + ex);
            try {
                // Building or writing the error reply can throw too; that second failure is only
                // logged, and the client then gets no body.
                CommonUtil.setResponseText(response, new JSONObject().put("eSTATUS", ex.getMessage()).toString());
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception:" + e);
            }
        }
        return actionmapping.findForward(null);
    }

    /**
     * Wraps HDTRoleHandler.getRoleSettings() under DATA_MODEL. Unlike getSettings, an exception
     * here is only logged, so the client receives no body at all.
     */
    public ActionForward getRoleSettings(ActionMapping actionmapping,
                                         ActionForm actionform,
                                         HttpServletRequest request,
                                         HttpServletResponse response) {
        JSONObject dataModel = new JSONObject();
        try {
            dataModel.put("DATA_MODEL", HDTRoleHandler.getRoleSettings());
            CommonUtil.setResponseText(response, dataModel.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception:" + ex);
        }
        return actionmapping.findForward(null);
    }

    /**
     * Saves a role from the ROLE_DETAILS JSON after stamping CREATION_TIME with the current epoch
     * milliseconds. A payload with ROLE_ID goes through isSuperAdminRole, and one without goes
     * through isRoleNamePresent; their results are not read, so they change the outcome only if
     * they throw. An exception from any step skips createOrUpdateRole and is returned as eSTATUS.
     */
    public ActionForward createRole(ActionMapping actionmapping,
                                    ActionForm actionform,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        JSONObject roleDetails = null;
        JSONObject status = new JSONObject();
        try {
            roleDetails = new JSONObject(request.getParameter("ROLE_DETAILS"));
            roleDetails.put("CREATION_TIME", System.currentTimeMillis());
            if (roleDetails.has("ROLE_ID")) {
                HDTRoleHandler.isSuperAdminRole(roleDetails.getLong("ROLE_ID"));
            } else {
                HDTRoleHandler.isRoleNamePresent(roleDetails.getString("ROLE_NAME"));
            }
            HDTRoleHandler.createOrUpdateRole(roleDetails);
            status.put("sSTATUS", "o365.admin.business_hrs.updated_success");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in RolesAction createRole:" + ex);
            status.put("eSTATUS", ex.getMessage());
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Returns one role's stored settings, chosen by the numeric ROLE_ID parameter. A missing or
     * non-numeric ROLE_ID makes parseLong throw; that is only logged and leaves the response
     * empty.
     */
    public ActionForward editRole(ActionMapping actionmapping,
                                  ActionForm actionform,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        try {
            Long roleId = Long.parseLong(request.getParameter("ROLE_ID"));
            JSONObject roleDetails = HDTRoleHandler.getRoleSettings(roleId);
            CommonUtil.setResponseText(response, roleDetails.toString());
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in RolesAction editRole:" + ex);
        }
        return actionmapping.findForward(null);
    }

    public ActionForward deleteRole(ActionMapping actionmapping,
                                    ActionForm actionform,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            JSONObject roleDetails = new JSONObject(request.getParameter("ROLE_DETAILS").toString());
            // The role is deleted and audited only when isSuperAdminRole returns true for ROLE_ID.
            // Otherwise, if nothing throws, the reply is an empty JSON object with neither status
            // key.
            if (HDTRoleHandler.isSuperAdminRole(roleDetails.getLong("ROLE_ID"))) {
                HDTRoleHandler.deleteRole(roleDetails.getLong("ROLE_ID"));
                status.put("sSTATUS", "o365.delegation.role.deleted_success");
                //logging the action
                roleDetails.put("AUDIT_ACTION_ID", HDTAuditHandler.DELETED);
                // The audit entry reuses the request payload, so ROLE_NAME must be sent along with
                // ROLE_ID. If it is missing, get throws after the role is already deleted, and the
                // reply then carries both sSTATUS and eSTATUS.
                roleDetails.put("MANAGED_ON", roleDetails.get("ROLE_NAME"));
                roleDetails.put("CATEGORY_ID", HDTAuditHandler.ROLE);
                HDTAuditHandler.updateHDDAudit(roleDetails, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status.put("eSTATUS", e.getMessage());
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    public ActionForward copyRole(ActionMapping actionmapping,
                                  ActionForm actionform,
                                  HttpServletRequest request,
                                  HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            JSONObject requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS"));
            // The copy runs only when isSuperAdminRole is true for the source ROLE_ID and the new
            // ROLE_NAME is not taken. Otherwise, if nothing throws, the reply is an empty object.
            // The whole REQUEST_DETAILS object is handed to copyRole.
            if (HDTRoleHandler.isSuperAdminRole(requestDetails.getLong("ROLE_ID"))) {
                if (!HDTRoleHandler.isRoleNamePresent(requestDetails.getString("ROLE_NAME"))) {
                    HDTRoleHandler.copyRole(requestDetails);
                    status.put("sSTATUS", "o365.admin.business_hrs.updated_success");
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in copyRole:" + ex);
            status.put("eSTATUS", ex.getMessage());
        }
        CommonUtil.setResponseText(response, status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * HDTExportHandler writes the export to the response itself. Failures here are only printed,
     * so the client gets no error body.
     */
    public ActionForward exportReport(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        try {
            JSONObject exportObj = new JSONObject();
            if (request.getParameter("ROLE_DETAILS") != null) {
                exportObj.put("ROLE_DETAILS", new JSONObject(request.getParameter("ROLE_DETAILS")));
            }
            // These settings are stored as raw strings. An absent parameter gives null, which
            // JSONObject.put treats as removing the key, so that setting is simply left out.
            exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));
            exportObj.put("FILE_FORMAT", request.getParameter("FILE_FORMAT"));
            exportObj.put("MAIL_SETTINGS", request.getParameter("MAIL_SETTINGS"));
            exportObj.put("IS_EXPORT", request.getParameter("IS_EXPORT"));

            exportObj.put("CLASS_NAME", "com.calvodex.o365.server.delegation.HDTRoleHandler");
            // USER_ID must be set before the next line, which reads it back with getLong to fetch
            // this user's export columns for HDT_ROLES.
            exportObj.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            exportObj.put("EXPORT_COLUMNS", (Object) TableSetterHandler.getExportColumns("HDT_ROLES", exportObj.getLong("USER_ID")));
            exportObj.put("TABLE_NAME", "HDT_ROLES");
            HDTExportHandler.exportReport(exportObj, request, response);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return actionmapping.findForward(null);
    }
}
