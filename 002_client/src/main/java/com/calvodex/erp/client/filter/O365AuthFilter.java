/*
 * Guards REST and settings endpoints by resolving the caller from the single sign-on cookie and
 * checking role and ownership rules before letting the request continue. Requests under
 * /RestAPI/WC, /o365/RestAPI/WC or /TenantSettings must carry a valid credential. That credential
 * is bound to the thread through AuthUtil for the rest of the chain and is always flushed in the
 * finally block. Notification template, tenant settings, job and license calls then get extra
 * checks, and CustomOptions requires the default admin except for the demo check. A denied request
 * gets 400 "Not Allowed", a missing credential gets 401, and any exception gets 500 if the
 * response is still uncommitted.
 */
package com.calvodex.erp.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.delegation.HDTTechnicianHandler;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.jobs.Job;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365AuthFilter implements Filter
{
    public void init(FilterConfig filterConfig){}
    
    public void destroy(){
        
    }
    
    
    public void doFilter(ServletRequest servletRequest ,ServletResponse servletResponse,FilterChain filterChain) throws IOException ,ServletException
    {
        try
        {
            HttpServletRequest hreq = (HttpServletRequest)servletRequest;
            Credential credential = null;
            // This exact URI is refused before any other check, even for logged-in users.
            if(hreq.getRequestURI().equals("/exchange/RestAPI/WC/License")){
                ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST,"Not Allowed");
                return;
            }
            // The container decodes the servlet path and path info, so testing both this rebuilt
            // path and the raw URI catches a protected prefix in either form.
            String path = hreq.getContextPath() + hreq.getServletPath() + (hreq.getPathInfo() != null ? hreq.getPathInfo() : "");
            if( hreq.getRequestURI().startsWith("/RestAPI/WC") ||hreq.getRequestURI().startsWith("/o365/RestAPI/WC") || hreq.getRequestURI().startsWith("/TenantSettings")
                    || path.startsWith("/RestAPI/WC") || path.startsWith("/o365/RestAPI/WC") || path.startsWith("/TenantSettings")){
                credential = getCredentialFromSSOToken(hreq);
                if(credential == null || credential.isEmpty()){
                    ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_UNAUTHORIZED,"Unauthenticated");
                    return;
                }
               // Binds the credential to the thread so handlers further down the chain see the
               // caller. The finally block clears it even when a check below returns early.
               AuthUtil.setUserCredential(credential);
                if(hreq.getRequestURI().contains("/NotificationTemplate")){
                    // The operation is the text after /NotificationTemplate/. A URI that ends
                    // right at /NotificationTemplate has no second part, so the index throws and
                    // the catch answers 500.
                    String operation = hreq.getRequestURI().split("/NotificationTemplate/")[1];
                    Long userId = credential != null ? credential.getUserId() : null;
                    boolean isAllowed = true;
                    // Each template operation checks the caller's permission on the template id it
                    // names. Unknown operations pass this step and rely only on the checks after
                    // the switch.
                    switch(operation) {
                        case "saveTemplate":
                            JSONObject request = new JSONObject(hreq.getParameter("TEMPLATE"));
                            // A template sent without TEMPLATE_ID, such as a new one, is allowed
                            // at this step.
                            if (request.has("TEMPLATE_ID")) {
                                isAllowed = NotificationTemplateHandler.isPermissionAllowed(request.getLong("TEMPLATE_ID"), userId);
                            }
                            break;
                        case "copySettings":
                            isAllowed = NotificationTemplateHandler.isPermissionAllowed(Long.parseLong(hreq.getParameter("TEMPLATE_ID")), userId);
                            break;
                        case "saveShareSettings":
                            request = new JSONObject(hreq.getParameter("SETTINGS"));
                            // optLong yields 0 when ID is absent, so the permission check then
                            // runs with id 0.
                            isAllowed = NotificationTemplateHandler.isPermissionAllowed(request.optLong("ID"), userId);
                            break;
                        case "deleteTemplates":
                            JSONArray ids = new JSONArray(hreq.getParameter("TEMPLATE_IDS"));
                            isAllowed = NotificationTemplateHandler.isPermissionAllowed(JSONUtil.toLongArray(ids), userId, false);
                            break;
                        case "getTemplate":
                            isAllowed = NotificationTemplateHandler.isPermissionAllowed(Long.parseLong(hreq.getParameter("TEMPLATE_ID")), userId, true);
                            break;
                        case "getShareSettings":
                        case "getShareableUsers":
                            isAllowed = NotificationTemplateHandler.isPermissionAllowed(Long.parseLong(hreq.getParameter("ID")), userId);
                            break;
                        default:
                            isAllowed = true;
                    }
                    // Besides the per-template result, the caller must have export permission or
                    // be the default admin. The caller must also hold at least one of the reports,
                    // audit or content search actions. Failing any of these three parts denies the
                    // request.
                    if (!isAllowed || (!HDTTechnicianHandler.isExportPermissionAllowed(userId) && !HDTAuthObject.getHDTAuthObject(userId).isDefaultAdmin) ||
                        (!isUserAuthorized(credential.getLoginId(), "EXCHANGE_ONLINE_REPORTS") && !isUserAuthorized(credential.getLoginId(), "EXCHANGE_ONLINE_AUDIT") && !isUserAuthorized(credential.getLoginId(),"EXCHANGE_ONLINE_CONTENT_SEARCH"))) {
                        ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST, "Not Allowed");
                        return;
                    }
                }
                else if(hreq.getRequestURI().startsWith("/TenantSettings")){
                    Long userId = credential != null ? credential.getUserId() : null;
                    boolean isAllowed;
                    // The method parameter chooses the check. A missing method makes the switch on
                    // a null string throw, which the catch turns into 500.
                    String operation = hreq.getParameter("method");
                    HDTAuthObject o365AuthObject = null;
                    switch (operation){
                        case "updateServiceAccount":
                        case "deleteServiceAccount":
                        case "updateAzureApp":
                            String tenant = hreq.getParameter("TENANT_NAME");
                            Long tenantId = Office365Handler.getAccountId(tenant);
                            o365AuthObject = HDTAuthObject.getHDTAuthObject(userId);  // we need to restrict the o365 tenant settings by tenants as well.
                            // Tenant-scoped operations need either default admin or
                            // OFFICE365_SETTINGS among the caller's menus for that tenant. In both
                            // cases the caller's role must also grant OFFICE365_SETTINGS.
                            isAllowed = (o365AuthObject.isDefaultAdmin || (o365AuthObject.accountVsMenus.get(tenantId) != null && ((HashSet) o365AuthObject.accountVsMenus.get(tenantId)).contains("OFFICE365_SETTINGS"))) && HDTRoleHandler.isActionNameAvailable("OFFICE365_SETTINGS", UserHandler.getADSRoleId((credential.getLoginId())));
                            break;
                        case "configureApp":
                        case "getConfigurationStatus":
                            // For these two operations the role comes from
                            // DateTimeFormatUtil.getRole, and only the role's OFFICE365_SETTINGS
                            // action is checked, with no tenant test.
                            Long roleId = (long) DateTimeFormatUtil.getRole(credential.getLoginId());
                            isAllowed = HDTRoleHandler.isActionNameAvailable("OFFICE365_SETTINGS",roleId);
                            break;
                        case "getTenants":
                            o365AuthObject = HDTAuthObject.getHDTAuthObject(userId);  // we need to restrict the o365 tenant settings by tenants as well.
                            // Listing tenants passes if any one of the three conditions holds. For
                            // example, a non-admin with at least one allowed tenant passes even
                            // without the settings action.
                            isAllowed = o365AuthObject.isDefaultAdmin || !o365AuthObject.allowedTenants.isEmpty() || HDTRoleHandler.isActionNameAvailable("OFFICE365_SETTINGS", UserHandler.getADSRoleId((credential.getLoginId())));
                            break;
                        case "deleteTenant":
                            // Here the tenant arrives as a numeric tenantId rather than a name. A
                            // non-numeric value throws NumberFormatException and yields 500.
                            tenantId = Long.valueOf(hreq.getParameter("tenantId"));
                            o365AuthObject = HDTAuthObject.getHDTAuthObject(userId);  // we need to restrict the o365 tenant settings by tenants as well.
                            isAllowed = (o365AuthObject.isDefaultAdmin || (o365AuthObject.accountVsMenus.get(tenantId) != null && ((HashSet) o365AuthObject.accountVsMenus.get(tenantId)).contains("OFFICE365_SETTINGS"))) && HDTRoleHandler.isActionNameAvailable("OFFICE365_SETTINGS", UserHandler.getADSRoleId((credential.getLoginId())));
                            break;
                        default:
                            // Any other method is refused.
                            isAllowed = false;
                    }
                    if(!isAllowed){
                        ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST,"Not Allowed");
                        return;
                    }
                }
                else if(hreq.getRequestURI().contains("RestAPI/WC/Jobs") && hreq.getParameterMap().containsKey("JOB_ID")){ // Strict check for only Jobs. ---- Not for Mailbox scan operations.
                    Long userId = (credential != null ? credential.getUserId() : null);
                    // A non-numeric JOB_ID throws here and ends in a 500 from the catch.
                    Long jobId = Long.valueOf(hreq.getParameter("JOB_ID"));
                    Job job = JobManager.getInstance().getJob(jobId);
                    if(!Objects.equals(job.getUserId(), userId) && !RoleHandler.isDefaultAdmin(userId)){
                        ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST,"Not Allowed");
                        return;
                    }
                } else if(hreq.getRequestURI().contains("RestAPI/WC/License") && !isUserAuthorized(credential.getLoginId(),"LICENSE")){
                    ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST,"Not Allowed");
                    return;
                }
            }
            else if(hreq.getRequestURI().contains("/CustomOptions")){
                // Only the default admin may use custom options, except for the demo check
                credential = getCredentialFromSSOToken(hreq);
                // Both conditions must hold to deny: the caller is not an authenticated default
                // admin, and the operation is not getIsDemo (case ignored). So getIsDemo passes
                // even without a session.
                if((credential == null || credential.isEmpty() || !RoleHandler.isDefaultAdmin(credential.getUserId())) && !"getIsDemo".equalsIgnoreCase(hreq.getParameter("operation"))){
                    ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_BAD_REQUEST,"Not Allowed");
                    return;
                }
            }

            String uri = hreq.getRequestURI();
            filterChain.doFilter(servletRequest,servletResponse);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The 500 is sent only when nothing has reached the client yet. Errors raised after
            // output began are just printed.
            if(!servletResponse.isCommitted()){
                ((HttpServletResponse)servletResponse).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            // This runs on every path, early returns included, so no credential stays on the
            // thread for the next request it serves.
            AuthUtil.flushCredentials();
        }
    }

    /**
     * Builds the caller's credential from the SSO cookie. The cookie name comes from a system
     * property that defaults to JSESSIONIDSSO and is matched ignoring case. It needs an existing
     * HTTP session, since none is created, and returns null without a session or without the
     * cookie. When several cookies match, the last one wins. A non-empty credential is also cached
     * in the session, while an empty one is still returned and callers treat it as
     * unauthenticated.
     */
    public static Credential getCredentialFromSSOToken(HttpServletRequest request){
        HttpSession httpSession = request.getSession(false);
        if (httpSession != null) {
            Cookie[] cookies = request.getCookies();
            String ssoId = null;
            Cookie[] cookieArray = cookies;
            int cookieCount = cookies != null ? cookies.length : 0;

            for(int i = 0; i < cookieCount; ++i) {
                Cookie cookie = cookieArray[i];
                if (cookie.getName().equalsIgnoreCase(System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME", "JSESSIONIDSSO"))) {
                    ssoId = cookie.getValue();
                }
            }

            if (ssoId != null) {
                Credential credential = AuthDBUtil.constructCredential(request.getContextPath(), ssoId, request);
                if (credential != null && !credential.isEmpty()) {
                    httpSession.setAttribute("com.adventnet.authentication.credential", credential);
                }

                return credential;
            }
        }
        return null;
    }

    /**
     * Looks up the role id from the login id. The action is granted when the role lists it
     * directly, or else when the limited-technician rule allows it.
     */
    private boolean isUserAuthorized(Long loginId ,String actionName) throws Exception
    {
        boolean userAuthorized = false;
        Long adsRoleId = UserHandler.getADSRoleId(loginId);
        if(HDTRoleHandler.isActionNameAvailable(actionName, adsRoleId)){
            userAuthorized = true;
        }else{
            if(isLimitedTechnicianAuthorization(actionName, adsRoleId)){
                userAuthorized = true;
            }
        }
        return userAuthorized;
    }

    private boolean isLimitedTechnicianAuthorization(String actionName, Long adsRoleId)
    {
        // Only the Log360User role gets this fallback: LICENSE always, and TECHNICIANS only under
        // a server-based license. Any other action or role returns false.
        if(actionName.equals("LICENSE") && (HDTRoleHandler.getRoleDetails(adsRoleId).get("ROLE_NAME").equals("Log360User"))
                || (actionName.equals("TECHNICIANS") && LicenseUtil.isErpServerBasedLicense() && HDTRoleHandler.getRoleDetails(adsRoleId).get("ROLE_NAME").equals("Log360User"))){
            return true;
        }
        return false;
    }
}
