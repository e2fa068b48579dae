/*
 * Struts dispatch action for the organization settings page: it lists organizations and handles
 * adding, modifying, deleting and choosing the default one. Each handler reads the DynaActionForm,
 * calls OrgSettingsUtil, and keeps the session attribute "orgId" in line with the default
 * organization the database reports. It then reloads the organization list into the request and
 * forwards to "orgList". A "statusMessage" request attribute carries either the operation's result
 * or a prompt to add an organization when none exist. When modifying, the edit request stores the
 * real password in session as "oldPwd" so that a later save can reuse it if the user left the
 * masked field alone.
 */
package com.calvodex.erp.client.admin.orgsettings;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction calls the public method whose name arrives in the request parameter configured on
 * the mapping, so each public method here is a separate page operation.
 */
public class OrgSettingAction extends DispatchAction {
    
    /**
     * Entry Point
     */
    public ActionForward viewOrgs(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
        
        // Any exception is printed and swallowed, so the page is still forwarded, possibly without
        // "orgList" or a message.
        try {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
            
            List<Map<String, Object>> orgList = OrgSettingsUtil.getOrgDetails();
            request.setAttribute("orgList", orgList);
            // No Org Details
            if(orgList.isEmpty()) {request.setAttribute("statusMessage", resourceBundle.getString("erp.admin.orgSettings.addOrg.status_msg_please_add_an_exchange_organization_to_proceed"));}
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mapping.findForward("orgList");
    }
    
    /**
     * Save form for the operations add and modify
     */
    public ActionForward addOrUpdateOrg(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
        
        DynaActionForm bean = (DynaActionForm) form;
        HttpSession session = request.getSession();
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        String statusMessage = null;
        
        // Both parts start empty and are filled only when the typed name contains a backslash,
        // e.g. "CORP\jdoe" gives domain "CORP" and user "jdoe".
        String userName = new String();
        String domainName = new String();
        String gcName = (String)bean.get("gcName");
        String userNameStr = (String)bean.get("userName");
        int backSlashindex = userNameStr.indexOf("\\");
        if(backSlashindex != -1){
        	domainName = userNameStr.substring(0,backSlashindex);
        	userName = userNameStr.substring(backSlashindex+1);
        }
        String pwd = (String)bean.get("pwd");
        String operation = (String)bean.get("operation");
        // The password is deliberately left out of these log lines.
        EmpUtil.emplog(1, "OrgSettingAction : addOrUpdateOrg : gcName : "+gcName);
        EmpUtil.emplog(1, "OrgSettingAction : addOrUpdateOrg : userName : "+userName);
        EmpUtil.emplog(1, "OrgSettingAction : addOrUpdateOrg : domainName : "+domainName);
        EmpUtil.emplog(1, "OrgSettingAction : addOrUpdateOrg : operation : "+operation);
        
        // Add a New Organization
        if(operation.equals("add")) {
            // Without the save parameter, the add operation only prepares the form and changes no
            // data.
            if(request.getParameter("save") != null) { // Save button pressed
            	
                // A null return means success; otherwise it is a resource key, which the else
                // branch below looks up.
                statusMessage = OrgSettingsUtil.addOrganization(gcName, userName, pwd, domainName);
                
                if(statusMessage == null) {
                    // Success message
                    statusMessage = resourceBundle.getString("erp.admin.orgSettings.addOrg.status_msg_successfully_added_the_organization");
                    
                    // If there is no orgid in session, put this one for consistency of orgid in session and db
                    if(session.getAttribute("orgId") == null) {
                        // The session keeps orgId as a String, matching how the other handlers
                        // store and compare it.
                        session.setAttribute("orgId", OrgSettingsUtil.getDefaultOrgId().toString());
                    }
                    reInit(bean);
                }else{
                    // Display i18n string
                    statusMessage = resourceBundle.getString(statusMessage);
                    // After a failed add the form is redisplayed, so the typed password is blanked
                    // rather than echoed back.
                    bean.set("pwd", "");    // Resetting password to empty
                }
            } else {
                // Check whether there are any existing organisations
                boolean exists = OrgSettingsUtil.checkIfOrganizationExists();
                // If no organizations, try to pick the GC Name
                if(exists == false) {
                    // The GC name is prefilled only for the very first organization, and only when
                    // one can be found.
                    String gc = OrgSettingsUtil.getGCName();
                    if(gc != null) {
                        bean.set("gcName", gc);
                    }
                }
            }
        }
        
        // Modify Existing Organisations
        else if (operation.equals("modify")) {
            // Unboxing requires the form to carry a non-null orgId for every modify request.
            long orgId = (Long)bean.get("orgId");
            if (request.getParameter("save") != null) {
                boolean isPwdChanged = ((Boolean)bean.get("isPwdChanged"));
                if (isPwdChanged == false) {
                    // An untouched field holds only the mask, so the real password saved by the
                    // edit step in session is used instead.
                    pwd = (String)session.getAttribute("oldPwd");
                }
                boolean isUserNameChanged = (Boolean) bean.get("isUserNameChanged");
                // Unlike addOrganization, a non-null result here is shown as-is, since this call
                // already receives the resource bundle.
                statusMessage = OrgSettingsUtil.updateOrganization(resourceBundle, orgId, gcName, userName, pwd, domainName, isUserNameChanged);
                if (statusMessage == null) {
                    // Success message
                    statusMessage = resourceBundle.getString("erp.admin.orgSettings.updateOrg.status_msg_successfully_updated_the_organization") + " - " + ((String) bean.get("orgName"));
                    reInit(bean);
                }else{
                    // Storing the new password lets the next save, which sees isPwdChanged as
                    // false, resend it even though the form shows only the mask again.
                    if(isPwdChanged) {
                        session.setAttribute("oldPwd",pwd);
                    }
                    bean.set("pwd", "**********");  // Resetting password to masked value
                    bean.set("isPwdChanged", false);
                }
            } else if (request.getParameter("orgId") != null) { // clicked edit
            	
                // An orgId parameter without save means the edit link was clicked, so the form is
                // loaded from the stored organization.
                Map<String, String> orgMap = OrgSettingsUtil.getOrganizationDetails(orgId);
                
                bean.set("orgName", orgMap.get("OrgName"));
                // A UserName of "-" marks an organization with no credentials, so both fields are
                // shown blank instead of masked.
                if (orgMap.get("UserName").equalsIgnoreCase("-")) {
                    bean.set("userName", "");
                    bean.set("pwd", "");
                }
                else {
                    bean.set("userName", orgMap.get("UserName"));
                    bean.set("pwd", "**********");  // Showing masked password
                }
                // The real password never reaches the form; it waits in session for the save step.
                session.setAttribute("oldPwd", orgMap.get("password"));
                bean.set("isPwdChanged", false);
                bean.set("gcName", orgMap.get("GC"));
            }
        }
        // The list is reloaded after every branch so the page reflects any change just made.
        List<Map<String, Object>> orgList = OrgSettingsUtil.getOrgDetails();
        request.setAttribute("orgList", orgList);
        // No organizations
        if(orgList.isEmpty() && statusMessage == null) {
            statusMessage = resourceBundle.getString("erp.admin.orgSettings.addOrg.status_msg_please_add_an_exchange_organization_to_proceed");
        }
        if(statusMessage != null) {
            request.setAttribute("statusMessage", statusMessage);
        }
        return mapping.findForward("orgList");
    }
    
    /**
     * Called only after a successful operation, so after a failure the user's input stays in the
     * form.
     */
    private void reInit(DynaActionForm bean) {
        String[] fieldNames = {"operation", "orgName", "gcName", "userName", "pwd"};
        for(String fieldName : fieldNames) {
            bean.set(fieldName, "");
        }
        bean.set("orgId", null);
        bean.set("isPwdChanged", false);
    }
    
    /**
     * Entry Point
     */
    public ActionForward changeDefaultOrg(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
        
        // If the database update throws, the session and form are left unchanged but the list is
        // still shown.
        try {
            HttpSession session = request.getSession();
            DynaActionForm bean = (DynaActionForm) form;
            Long orgId = (Long) bean.get("orgId");
            OrgSettingsUtil.changeDefaultOrganization(orgId);
            // The session switches to the new default so later pages use the same organization as
            // the database.
            session.setAttribute("orgId", orgId.toString());
            reInit(bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Map<String, Object>> orgList = OrgSettingsUtil.getOrgDetails();
        request.setAttribute("orgList", orgList);
        return mapping.findForward("orgList");
    }
    
    
    /**
     * Delete an organization
     */
    public ActionForward deleteOrg(
            ActionMapping mapping, 
            ActionForm form, 
            HttpServletRequest request, 
            HttpServletResponse response) {
       
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        HttpSession session = request.getSession();
        String statusMessage = null;
        try {
            DynaActionForm bean = (DynaActionForm) form;
            Long orgId = (Long) bean.get("orgId");
            // A non-null result is a message ready for display; null leaves room for the
            // empty-list prompt below.
            statusMessage = OrgSettingsUtil.deleteOrganization(resourceBundle, orgId);
            String sessionOrgIdStr = (String) session.getAttribute("orgId");
            String deletedOrgIdStr = orgId.toString();
            // The default is read after the delete so it reflects the organizations that remain.
            Long defaultOrgId = OrgSettingsUtil.getDefaultOrgId();
            // There is no organization left
            if(defaultOrgId == null) {
                // Setting a session attribute to null removes it, leaving the session with no
                // organization.
                session.setAttribute("orgId", null);
            } else { // If the session has no organization or it was the deleted one,
                // switch it to the default organization
                if(sessionOrgIdStr == null || sessionOrgIdStr.equals(deletedOrgIdStr)) {
                    session.setAttribute("orgId", defaultOrgId.toString());
                }
            }
            reInit(bean);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the try block, the list is always refreshed, even if the delete failed.
        List<Map<String, Object>> orgList = OrgSettingsUtil.getOrgDetails();
        request.setAttribute("orgList", orgList);
        // No organizations
        if(orgList.isEmpty() && statusMessage == null) {
            statusMessage = resourceBundle.getString("erp.admin.orgSettings.addOrg.status_msg_please_add_an_exchange_organization_to_proceed");
        }
        if(statusMessage != null) {
            request.setAttribute("statusMessage", statusMessage);
        }
        return mapping.findForward("orgList");
    }
}
