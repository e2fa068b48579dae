/*
 * Decides whether an API call may proceed: it returns true or throws an Exception whose message is
 * a status code. First it resolves the caller's user id, either from userName and domainName on
 * report and page-load APIs or from the logged-in credential. It keeps one HDTAuthObject per HTTP
 * session and publishes it through HDTAuthHandler.setAuthObject on each request. Default admins
 * and super admins of the requested account pass. Other users are checked per endpoint against
 * that object's report, task and report-profile maps.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIAuthorization;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class APIAuthorization implements RestAPIAuthorization {

    private static Logger logger = Logger.getLogger(APIAuthorization.class.getName());
    private static String applicationDomainName = CommonUtil.getApplicationDomainName();


    public boolean isAuthorized(HttpServletRequest request) throws Exception {
        String requestAPI = request.getRequestURI();
        String userName = request.getParameter("userName");
        String domainName = request.getParameter("domainName");
        String isProductUser = request.getParameter("isProductUser");

        Long userId = null;

        // isProductUser=true replaces any supplied domainName with the application's own domain
        // name, which is read once when the class loads.
        if ("true".equalsIgnoreCase(isProductUser)) // No i18n
        {
            domainName = applicationDomainName;
        }

        // The user is looked up only when the page is index.html or the call is not a resource
        // fetch. Resource calls keep userId null and fall back to the credential below. A missing
        // userName makes trim throw, which is rethrown as code 00000004 like any other lookup
        // failure.
        if (requestAPI.contains("GetURIResponse")) // No i18n
        {
            Boolean isResource = Boolean.parseBoolean(request.getParameter("isResource"));
            String url = request.getParameter("url"); // No i18n
            if (url.equalsIgnoreCase("index.html") || !isResource)
            {
                try
                {
                    userId = AuthUtil.getUserId(userName.trim(), domainName);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    throw new Exception("00000004"); //No I18N
                }
            }
        }
        else if (requestAPI.contains("RestAPI/Reports"))
        {
            try
            {
                userId = AuthUtil.getUserId(userName.trim(), domainName);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new Exception("00000004"); //No I18N
            }
        }

        // With no explicit user and no logged-in credential, the request is allowed without any
        // further check.
        if (userId == null) {
            if (AuthUtil.getUserCredential() == null) {
                return true;
            } else {
                userId = AuthUtil.getUserCredential().getUserId();
            }
        }

        HttpSession session = request.getSession();
        HDTAuthObject authObject;

        // The first request in a session builds the auth object from the resolved userId; later
        // requests in that session reuse the stored object.
        if (session.getAttribute("HDT_AUTH_OBJECT") != null) {
            HDTAuthHandler.setAuthObject((HDTAuthObject) session.getAttribute("HDT_AUTH_OBJECT"));
            authObject = ((HDTAuthObject) session.getAttribute("HDT_AUTH_OBJECT"));
            logger.log(Level.FINE, "Authobject found");
        } else {
            authObject = new HDTAuthObject(userId);
            session.setAttribute("HDT_AUTH_OBJECT", authObject);
            HDTAuthHandler.setAuthObject(authObject);
            logger.log(Level.FINE, "Authobject not found: setting auth object for " + userId);
        }

        String opertaion = request.getParameter("operation");

        // Under a non-product license, starting a task is refused unless the MANAGEMENT module is
        // licensed or all services are allowed. This check comes before the admin checks, so it
        // applies to default admins as well.
        if (requestAPI.contains("/WC/Mgmt/Task") && opertaion.equalsIgnoreCase("startTask") && LicenseHandler.nonProductLicense && !LicenseHandler.moduleVsService.containsKey("MANAGEMENT") && !LicenseHandler.allowAllServices)
        {
            throw new Exception("O0000002");
        }

        if (authObject.isDefaultAdmin) {
            return true;
        } else {
            boolean isAllowed = true;
            String accountId = request.getParameter("O365_ACCOUNT_ID");

            if (accountId != null && authObject.isSuperAdmin(Long.parseLong(accountId))) {
                return true;
            }

            if (requestAPI.contains("WC/Reports"))
            {
                if (opertaion.equalsIgnoreCase("getReportData") || opertaion.equalsIgnoreCase("exportData") || opertaion.equalsIgnoreCase("generateReport")) {
                    Long reportId = Long.parseLong(request.getParameter("REPORT_ID"));
                    // The maps are keyed by id, each holding a set of account ids in which -1
                    // stands for every account. For example, with {5: {-1}}, REPORT_ID 5 passes
                    // for any O365_ACCOUNT_ID; with {5: {42}}, only account 42 passes. Without an
                    // account id, any entry for the report is enough.
                    if (accountId != null) {
                        isAllowed = (authObject.reportsVsAccountIds.containsKey(reportId) && (((HashSet) authObject.reportsVsAccountIds.get(reportId)).contains(Long.parseLong(accountId)) || ((HashSet) authObject.reportsVsAccountIds.get(reportId)).contains(-1L)));
                    } else {
                        if (authObject.reportsVsAccountIds.containsKey(reportId)) {
                            isAllowed = Boolean.TRUE;
                        } else {
                            isAllowed = Boolean.FALSE;
                        }
                    }
                    if (!isAllowed) {
                        // A report denied by delegation can still be allowed when ReportHandler
                        // finds it specified for this user.
                        isAllowed = ReportHandler.ifUserSpecifiedReport(reportId, userId);
                    }
                }
            }
            else if (requestAPI.contains("/WC/Mgmt/Task") && opertaion.equalsIgnoreCase("startTask"))
            {
                // Tasks follow the same account-set rule as reports but have no per-user fallback.
                Long taskId = Long.parseLong(request.getParameter("TASK_ID")); // no i18n
                if (accountId != null)
                {
                    isAllowed = (authObject.tasksVsAccountId.containsKey(taskId) && (((HashSet) authObject.tasksVsAccountId.get(taskId)).contains(Long.parseLong(accountId)) || ((HashSet) authObject.tasksVsAccountId.get(taskId)).contains(-1L)));
                }
                else
                {
                    isAllowed = authObject.tasksVsAccountId.containsKey(taskId);
                }
            }
            else if (requestAPI.contains("/WC/Audit") && opertaion.equalsIgnoreCase("getAuditData"))
            {
                JSONObject profileDetails = new JSONObject(request.getParameter("PROFILE_DETAILS")); // no i18n
                Long reportProfile = profileDetails.getLong("REPORT_PROFILE_ID"); // No i18n
                HashSet accounts = authObject.reportProfilesVsAccountId.get(reportProfile); // the tenants the profile is delegated on, as for reports
                // When PROFILE_DETAILS has no O365_ACCOUNT_ID, Office365Handler's default account
                // is used. The isSuperAdmin field of the auth object also grants access here.
                Long account = profileDetails.optLong("O365_ACCOUNT_ID", com.calvodex.o365.server.admin.Office365Handler.getDefaultAccountId());
                isAllowed = (accounts != null && (accounts.contains(account) || accounts.contains(-1L))) || authObject.isSuperAdmin;
                if (!isAllowed)
                {
                    isAllowed = ProfileHandler.isUserSpecifiedProfile(userId, reportProfile);
                }
            }

            // Endpoints other than these three leave isAllowed true, so non-admins reach them
            // without a check here.
            if (!isAllowed)
            {
                throw new Exception("O0000002");
            }
            return true;
        }
    }
}
