/*
 * Prepares the privilege popup and checks credentials for audit configuration, as a Struts
 * DispatchAction. Four of the methods fill the same request attributes from PrivilegeHandler for
 * an org and forward to auditprivilege. They differ only in whether a skip option is shown and
 * which client-side retry function name the page receives. validateCredential instead writes true
 * or false straight to the response, and no state is kept between calls.
 */
package com.calvodex.erp.client.audit.serverconfiguration;

import com.calvodex.erp.server.datacollection.eventlog.configuration.PrivilegeHandler;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class PrivilegeAction extends DispatchAction
{
    /**
     * Popup for the general server configuration flow, and the only variant with SHOW_SKIP true
     * and ServerConfiguration.retryAll() as the retry function. It is also the only method here
     * that declares no checked exception.
     */
    public ActionForward checkPrivilege(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            request.setAttribute("REQUIRED_CREDENTIAL", PrivilegeHandler.getRequiredPrivilege(orgID));
            request.setAttribute("SHOW_UPDATE_CREDNTIAL",PrivilegeHandler.showCredentialUpdateOption(orgID));
            // getPrivilegeMessage receives the request itself rather than returning a value. Here
            // it runs before SHOW_SKIP and RETRY_FUNCTION are set, whereas the popup methods call
            // it last.
            PrivilegeHandler.getPrivilegeMessage(request);
            request.setAttribute("SHOW_SKIP",true);
            request.setAttribute("RETRY_FUNCTION", "ServerConfiguration.retryAll()");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("auditprivilege");
    }
    /**
     * Sets the same attributes as openESPrivilegePopup, including the retry function name, so the
     * two methods produce the same page.
     */
    public ActionForward openESCommonPrivilegePopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            request.setAttribute("REQUIRED_CREDENTIAL", PrivilegeHandler.getRequiredPrivilege(orgID));
            request.setAttribute("SHOW_UPDATE_CREDNTIAL",PrivilegeHandler.showCredentialUpdateOption(orgID));
            request.setAttribute("SHOW_SKIP",false);
            request.setAttribute("RETRY_FUNCTION", "ExchangeServer.retryAll()");
            PrivilegeHandler.getPrivilegeMessage(request);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("auditprivilege");
    }
    public ActionForward openESPrivilegePopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            request.setAttribute("REQUIRED_CREDENTIAL", PrivilegeHandler.getRequiredPrivilege(orgID));
            request.setAttribute("SHOW_UPDATE_CREDNTIAL",PrivilegeHandler.showCredentialUpdateOption(orgID));
            request.setAttribute("SHOW_SKIP",false);
            request.setAttribute("RETRY_FUNCTION", "ExchangeServer.retryAll()");
            PrivilegeHandler.getPrivilegeMessage(request);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("auditprivilege");
    }
    /**
     * Differs from the server popups only in naming DomainController.retryAll() as the retry
     * function.
     */
    public ActionForward openDCPrivilegePopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            request.setAttribute("REQUIRED_CREDENTIAL", PrivilegeHandler.getRequiredPrivilege(orgID));
            request.setAttribute("SHOW_UPDATE_CREDNTIAL",PrivilegeHandler.showCredentialUpdateOption(orgID));
            request.setAttribute("SHOW_SKIP",false);
            request.setAttribute("RETRY_FUNCTION", "DomainController.retryAll()");
            PrivilegeHandler.getPrivilegeMessage(request);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return mapping.findForward("auditprivilege");
    }
    /**
     * Checks the USER_NAME and PASSWORD pair for the org through validateAndUpdateCredential and
     * writes the Boolean as the text true or false. Any exception, including a missing ORG_ID,
     * yields an HTTP 500 with no body from this method.
     */
    public ActionForward validateCredential(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {   
            Long orgID = Long.parseLong(request.getParameter("ORG_ID"));
            String userName = request.getParameter("USER_NAME");
            String password = request.getParameter("PASSWORD");
            Boolean result = PrivilegeHandler.validateAndUpdateCredential(userName, password, orgID);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            // A null result would throw here and also end in the 500 response.
            writer.print(result.toString());
        }catch (Exception ex) {
            ex.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }    
        return null;
    }   
   
}
