/*
 * Serves the Office 365 settings screens as a Struts DispatchAction, in which each public method
 * handles one request, reads request parameters, calls a static handler and writes a JSON reply
 * with CommonUtil.setResponseText. Outcomes travel as sSTATUS for success and eSTATUS for error;
 * their values are mostly message keys, but some catch blocks send the raw exception message. The
 * class holds no fields, so calls share state only through the HTTP session. getRestAPIDetails
 * stores a random state token with the app details and clears GRANT_ACCESS_STATUS.
 * getAzureAppGrantStatus then reads that attribute once and removes it, and no method in this
 * class sets it.
 */
package com.calvodex.o365.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Office365Settings Config API
 *
 */
public class Office365Settings extends DispatchAction
{

    /**
     * Get accounts details
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getAccounts(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Unlike the other methods, the response write sits inside the try, so if the handler
        // throws, nothing is written and the body stays empty rather than "{}".
        try
        {
            //Get accounts details
            JSONArray accounts = Office365Handler.getAccounts();

            // A null from the handler is replaced, so the client always receives a JSON array,
            // "[]" when there are no accounts.
            if (accounts == null)
            {
                accounts = new JSONArray();
            }

            //Set status
            CommonUtil.setResponseText(response, accounts.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // The JSON already written is the whole reply; the forward is looked up with a null name,
        // as in every method here.
        return mapping.findForward(null);
    }

    /**
     * Get MSOL module status
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getMsolModuleStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Starts empty so that any failure below still sends "{}" to the client.
        JSONObject status = new JSONObject();
        
        try
        {
            JSONObject module = new JSONObject();
            
            //Check whether is this for O365 settings
            if (Boolean.parseBoolean(request.getParameter("O365_SETTINGS")))
            {
                // This branch runs only when parsing gave true, so the stored value here is always
                // true.
                module.put("O365_SETTINGS", Boolean.parseBoolean(request.getParameter("O365_SETTINGS")));
            }
            else
            {
                // Any value other than "true" (case ignored), including a missing parameter, lands
                // here. REPORT_ID is then required: a missing or non-numeric one makes
                // Long.parseLong throw, which the catch logs, and the reply is "{}".
                module.put("O365_SETTINGS", false);
                module.put("REPORT_ID", Long.parseLong(request.getParameter("REPORT_ID")));
            }

            //Check For Module Status
            status = Office365Handler.getMsolModuleStatus(module);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Add account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward addAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Builds the account details, refuses the add when the tenant licence count is used up,
        // and otherwise delegates to the handler. In every case that reaches the end of the try,
        // it records an audit entry.
        JSONObject status = new JSONObject();

        try
        {
            JSONObject accountDetails = new JSONObject();

            //Prepare account details
            accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
            // The same details object is reused as the audit record further down, so every key put
            // here also goes to HDTAuditHandler.updateHDDAudit.
            accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));

            String uri = request.getParameter("EXCHANGE_URI");
            // A null, blank or literal "null" value (case ignored) is dropped. Otherwise the
            // untrimmed string is stored and FORCE_EXCHANGE is set to true.
            if (uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null"))
            {
                accountDetails.put("EXCHANGE_URI", uri);
                accountDetails.put("FORCE_EXCHANGE", true);
            }

            //Check for Tenant License
            int managedTenants = ManageLicenseHandler.getManagedTenants().size();
            // intValue() unboxes the Long, so a null count would throw and end in
            // acc_config_failed.
            int purchased = LicenseHandler.getTenantLicenseCount().intValue();

            // A purchased count of -1 skips the limit. Example: purchased 3 with 3 managed tenants
            // gives 3 <= 3, so the add is refused. Purchased 4 lets it proceed, and purchased 0
            // always refuses.
            if (purchased <= managedTenants && purchased != -1)
            {
                // When refused, the handler is never called, but the audit entry is still written.
                // It has no STATUS key, because this error key matches neither branch below.
                status.put("eSTATUS", "o365.license.count_exceeded.maximum_tenant");
            }
            else
            {
                status = Office365Handler.addAccount(accountDetails);
            }

            //Set status
            if (!status.has("eSTATUS"))
            {
                // Success means the handler's result has no eSTATUS. The result object comes from
                // the handler, so its other keys reach the client too.
                status.put("sSTATUS", "o365.admin.office_365_stgs.acc_add_successfully");
                accountDetails.put("STATUS", "o365.delegation.hdt_audit.success");
            }
            else if (status.getString("eSTATUS").contains("computer_not_found"))
            {
                // Only errors that contain computer_not_found are rewritten to one fixed key and
                // copied to the audit STATUS. Other errors pass through unchanged and leave STATUS
                // unset.
                status.put("eSTATUS", "o365.admin.office_365_stgs.exception.account_computer_not_found");
                accountDetails.put("STATUS", "o365.admin.office_365_stgs.exception.account_computer_not_found");
            }

            // The audit target is the ACCOUNT_NAME parameter here, whereas updateAccount uses
            // O365_ACCOUNT.
            accountDetails.put("TARGET", request.getParameter("ACCOUNT_NAME"));
            accountDetails.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
            accountDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);

            // Runs after the outcome is decided, so refusals and handler errors are audited as
            // well as successes.
            HDTAuditHandler.updateHDDAudit(accountDetails, false);
        }
        catch (Exception e)
        {
            // If the audit call throws after a success, this adds eSTATUS beside the existing
            // sSTATUS, and the client receives both keys.
            status.put("eSTATUS", "o365.admin.office_365_stgs.acc_config_failed");
            e.printStackTrace();
        }

        //Set status
        CommonUtil.setResponseText(response, status.toString());

        return mapping.findForward(null);
    }

    /**
     * update Account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward updateAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Mirrors addAccount without the licence check: it marks the details as an update,
        // delegates to the handler and audits the result as an edit.
        JSONObject status = new JSONObject();

            try
            {
                JSONObject accountDetails = new JSONObject();

                //Prepare account details
                accountDetails.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
                accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
                accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
                accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
                // Stored as a boolean true here, while testConnection passes the raw IS_UPDATE
                // parameter string.
                accountDetails.put("IS_UPDATE", true);

                String uri = request.getParameter("EXCHANGE_URI");
                if (uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null"))
                {
                    accountDetails.put("EXCHANGE_URI", uri);
                    accountDetails.put("FORCE_EXCHANGE", true);
                }

                //Update Account
                status = Office365Handler.updateAccount(accountDetails);

                if (!status.has("eSTATUS"))
                {
                    // The success text is a literal English sentence, not a message key like the
                    // other replies use.
                    status.put("sSTATUS", "Account successfully updated");
                    accountDetails.put("STATUS", "Account successfully updated");
                }
                else
                {
                    // Unlike addAccount, every handler error is copied to the audit STATUS
                    // unchanged, and the reply keeps the handler's eSTATUS as is.
                    accountDetails.put("STATUS", status.get("eSTATUS"));
                }

                // The audit target is the O365_ACCOUNT parameter rather than ACCOUNT_NAME.
                accountDetails.put("TARGET", request.getParameter("O365_ACCOUNT"));
                accountDetails.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_TENANT);
                accountDetails.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);

                HDTAuditHandler.updateHDDAudit(accountDetails, false);
            }
            catch (Exception e)
            {
                // The status object may be the handler's result, so an exception from the audit
                // call can leave both sSTATUS and eSTATUS in the reply.
                status.put("eSTATUS", "o365.admin.office_365_stgs.acc_config_failed");
                e.printStackTrace();
            }

            //Set status
            CommonUtil.setResponseText(response, status.toString());
        

        return mapping.findForward(null);
    }

    /**
     * Delete an Account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward deleteAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Deletes an account only for the default admin and reports the outcome.
        JSONObject status = new JSONObject();

        try
        {
            // The id is parsed before the role check, so a missing or non-numeric id fails for
            // every user. The parse error message then becomes eSTATUS.
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            // The user id of the current login, taken from the AuthUtil credential.
            Long userId = AuthUtil.getUserCredential().getUserId();

            //Check whether is it default admin.
            if (RoleHandler.isDefaultAdmin(userId))
            {
                // For any other user nothing is deleted, and the reply carries
                // api_not_allowed_for_user.
                Office365Handler.deleteAccount(accountId);
                status.put("sSTATUS", "o365.admin.office_365_stgs.acc_del_successfully");
            }
            else
            {
                status.put("eSTATUS", "o365.restapi.error.api_not_allowed_for_user");
            }
        }
        catch (Exception e)
        {
            // The raw exception message goes to the client. If it is null, org.json's put removes
            // the key, and the reply is "{}".
            status.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());

        return mapping.findForward(null);
    }

    /**
     * Refresh Account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward refreshAccount(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // The reply is whatever the handler returns; this method adds a message only when
        // something throws.
        JSONObject status = new JSONObject();

        try
        {
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));

            //Refresh the Account
            status = Office365Handler.refreshAccount(accountId);
        }
        catch (Exception e)
        {
            // A missing or non-numeric O365_ACCOUNT_ID also ends here, because Long.parseLong
            // throws before the handler is called.
            status.put("eSTATUS", "o365.admin.office_365_stgs.acc_refresh_failed");
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());

        return mapping.findForward(null);
    }

    /**
     * Set Account as Default
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward setAsDefault(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Success is reported whenever setAsDefault returns without throwing; no result from the
        // handler is checked.
        JSONObject status = new JSONObject();

        try
        {
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));

            Office365Handler.setAsDefault(accountId);
            status.put("sSTATUS", "o365.admin.office_365_stgs.acc_made_def_successfully");
        }
        catch (Exception e)
        {
            status.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }

        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Check Connection
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return Status
     * @throws java.lang.Exception
     */
    public ActionForward testConnection(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Checks the given credentials through the handler without saving them, then maps the
        // result to a success or error key.
        JSONObject status = new JSONObject();
        
        try
        {
            JSONObject accountDetails = new JSONObject();

            //Prepare account details
            accountDetails.put("O365_ACCOUNT", request.getParameter("O365_ACCOUNT"));
            accountDetails.put("ACCOUNT_NAME", request.getParameter("ACCOUNT_NAME"));
            accountDetails.put("PASSWORD", request.getParameter("PASSWORD"));
            // Passed as the raw parameter string, or null when it is absent, unlike the boolean
            // true that updateAccount and updateURISettings store.
            accountDetails.put("IS_UPDATE", request.getParameter("IS_UPDATE"));

            String uri = request.getParameter("EXCHANGE_URI");
            if (uri != null && !uri.trim().isEmpty() && !uri.trim().equalsIgnoreCase("null"))
            {
                accountDetails.put("EXCHANGE_URI", uri);
                accountDetails.put("FORCE_EXCHANGE", true);
            }

            //Check connection
            status = Office365Handler.testConnection(accountDetails);

            //Set status
            if (!status.has("eSTATUS"))
            {
                // As in addAccount, success is judged only by the absence of eSTATUS in the
                // handler's result.
                status.put("sSTATUS", "o365.admin.office_365_stgs.test_con_success");
            }
            else if (status.getString("eSTATUS").contains("computer_not_found"))
            {
                // Any error text containing computer_not_found is replaced by one fixed key; other
                // errors go back unchanged.
                status.put("eSTATUS", "o365.admin.office_365_stgs.exception.account_computer_not_found");
            }
        }
        catch (Exception e)
        {
            // The exception message replaces any earlier eSTATUS and is sent to the client as it
            // is.
            status.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }

        //Set status
        CommonUtil.setResponseText(response, status.toString());

        return mapping.findForward(null);
    }

    /**
     * Check Internet connection
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getInternetStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // The handler's result is sent as it is; on failure the reply is "{}".
        JSONObject status = new JSONObject();
        
        try
        {
                status = Office365Handler.getInternetStatus();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Get environment status
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getEnvironmentDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Stays "{}" when the handler throws, and then neither module flag is present.
        JSONObject envDetails = new JSONObject();
        
        try
        {
                envDetails = Office365Handler.getEnvironmentDetails();
                // Both flags are overwritten with false after the handler returns, whatever values
                // the handler put under these keys.
                envDetails.put("NO_MSOL_MODULE", false);
                envDetails.put("NO_AZUREAD_MODULE", false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, envDetails.toString());

        return mapping.findForward(null);
    }

    /**
     * Method to get whether Unified Audit Log is enabled for an organization
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getUnifiedAuditLogStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Stays true unless the check below succeeds; the catch block never reads it.
        JSONObject status = new JSONObject();
        boolean auditEnabled = true;

        try
        {
            Long accountId = null;
            Long reportId = null;

            //Get Account Id
            if (request.getParameter("O365_ACCOUNT_ID") != null && !request.getParameter("O365_ACCOUNT_ID").isEmpty())
            {
                // A non-empty id is parsed, and a non-numeric one throws into the catch. A missing
                // or empty id falls back to the default account below.
                accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            }
            else
            {
                // When no account id is given, the default account id from the handler is used.
                accountId = Office365Handler.getDefaultAccountId();
            }

            //Check whether Unified Audit Log is enabled
            auditEnabled = Office365Handler.isUnifiedAuditLogEnabled(accountId);
            // The flag is the inverse of the check. Example: an enabled log gives
            // SHOW_UNIFIED_AUDIT_ENABLE false, so the client offers no enable action.
            status.put("SHOW_UNIFIED_AUDIT_ENABLE", !auditEnabled);
            status.put("FAILED_UNIFIED_AUDIT_CHECK", false);
        }
        catch (Exception e)
        {
            // On failure only this flag is set, and SHOW_UNIFIED_AUDIT_ENABLE is absent from the
            // reply.
            status.put("FAILED_UNIFIED_AUDIT_CHECK", true);
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());

        return mapping.findForward(null);
    }

    /**
     * Method to enable Unified Audit Log
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward enableUnifiedAuditLog(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Resolves the account the same way as getUnifiedAuditLogStatus and returns the handler's
        // result. Any failure yields "{}" with no error key.
        JSONObject status = new JSONObject();
        
            try
            {
                Long accountId = null;

                //Get Account Id
                if (request.getParameter("O365_ACCOUNT_ID") != null && !request.getParameter("O365_ACCOUNT_ID").isEmpty())
                {
                    // A non-numeric id throws here and skips the handler entirely.
                    accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
                }
                else
                {
                    // An absent or empty id falls back to the default account.
                    accountId = Office365Handler.getDefaultAccountId();
                }

                //Check and enable Unified Audit Log
                status = Office365Handler.checkAndEnableUnifiedAuditLog(accountId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            //Set status
            CommonUtil.setResponseText(response, status.toString());
       

        return mapping.findForward(null);
    }

    /**
     * Get the System Details
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getSystemDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Passes the handler's system details through; the reply is "{}" if the handler throws.
        JSONObject status = new JSONObject();
        
        try
        {
            status = Office365Handler.getSystemDetails();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());

        return mapping.findForward(null);
    }

    /**
     * Get URI settings
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getURISettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Passes the handler's URI settings through; the reply is "{}" if the handler throws.
        JSONObject uriDetails = new JSONObject();
        
        try
        {
            uriDetails = Office365Handler.getURISettings();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        //Set status
        CommonUtil.setResponseText(response, uriDetails.toString());

        return mapping.findForward(null);
    }

    /**
     * Update URI setting
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward updateURISettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();

        try
        {
            JSONObject accountDetails = new JSONObject();

            //Get URI details
            Long accountId = Long.parseLong(request.getParameter("O365_ACCOUNT_ID"));
            // Unlike addAccount and updateAccount, the URI is not checked, so a null or blank
            // value is forwarded as it is.
            String uri = request.getParameter("EXCHANGE_URI");

            //Prepare account details
            accountDetails.put("O365_ACCOUNT_ID", accountId);
            accountDetails.put("EXCHANGE_URI", uri);
            // Both flags are always set, so the handler is always asked to force the given URI as
            // an update.
            accountDetails.put("FORCE_EXCHANGE", true);
            accountDetails.put("IS_UPDATE", true);

            //Update URI Setting
            status = Office365Handler.updateURISettings(accountDetails);

            //Set status
            if (!status.has("eSTATUS"))
            {
                status.put("sSTATUS", "o365.admin.office_365_stgs.uri_update_success");
            }
            else
            {
                // An error containing open_error in any case, for example "OPEN_ERROR", is mapped
                // to the computer_not_found key. Any other error is written back with its own
                // value.
                status.put("eSTATUS",
                        status.getString("eSTATUS").toLowerCase().contains("open_error")
                            ? "o365.native.exception.computer_not_found"
                            : status.get("eSTATUS"));
            }
        }
        catch (Exception e)
        {
            // A missing or non-numeric O365_ACCOUNT_ID also lands here through Long.parseLong.
            status.put("eSTATUS", "o365.admin.office_365_stgs.acc_config_failed");
            e.printStackTrace();
        }

        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Method to get domains of the account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getAccountDomains(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Turns an optional JSON request body into the handler's domain query and returns its
        // result. The reply is "{}" on any failure.
        JSONObject accounts = new JSONObject();
        
        try
        {
            JSONObject requestDetails = new JSONObject();
            
            if (request.getParameter("REQUEST_DETAILS") != null)
            {
                // The parameter must be JSON object text; malformed text throws, and the reply is
                // "{}". When the parameter is absent, the handler gets an empty object.
                requestDetails = new JSONObject(request.getParameter("REQUEST_DETAILS").toString());
            }
                        
                accounts = Office365Handler.getAccountDomains(requestDetails);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, accounts.toString());

        return mapping.findForward(null);
    }

    /**
     * Method to enable/disable REST API authentication
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward enableRestAPIAuth(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Switches REST API authentication for one account and reports which way it went.
        JSONObject status = new JSONObject();
        
        try
        {
            Boolean restAuthEnabled = false;
            
            // Both parameters are required. If either is missing, no change is made, and the reply
            // still carries the disable-success key because the flag stays false.
            if (request.getParameter("REST_API_AUTH_ENABLED") != null && request.getParameter("O365_ACCOUNT_ID") != null)
            {
                // Boolean.valueOf yields true only for "true" in any case, so any other value
                // disables authentication.
                restAuthEnabled = Boolean.valueOf(request.getParameter("REST_API_AUTH_ENABLED"));
                Office365Handler.enableRestAPIAuth(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")), restAuthEnabled);
            }
            
            if (restAuthEnabled)
            {
                status.put("sSTATUS", "o365.admin.restapi.enable_rest_auth_success");
            }
            else
            {
                status.put("sSTATUS", "o365.admin.restapi.disable_rest_auth_success");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Only this fixed failure key is sent; the exception message is only printed.
            status.put("eSTATUS", "o365.admin.restapi.enable_rest_auth_failure");
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Method to get REST API authentication setting
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getRestAPIAuthSettings(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        JSONObject status = new JSONObject();
        
        try
        {
            // Boolean.valueOf reads true only for the text "true" in any case, so a null or any
            // other stored value reports false.
            status.put("REST_API_AUTH_ENABLED", Boolean.valueOf(ProductHandler.getParam("REST_API_AUTH_ENABLED", null, null, "false")));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Method to get REST API detail of the account
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getRestAPIDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Fetches or creates the Azure AD app for an account. When consent is still needed, it
        // prepares session state for the grant-access redirect.
        JSONObject restAPIDetails = new JSONObject();
        
        try
        {
            // Without an account id, nothing is done and the reply is "{}".
            if (request.getParameter("O365_ACCOUNT_ID")!= null)
            {
                restAPIDetails = MSRestAPIHandler.checkAndCreateAzureADApp(Long.parseLong(request.getParameter("O365_ACCOUNT_ID")));
                
                // No redirect happens only when the app is not new and its status equals SUCCESS,
                // case ignored. A missing IS_NEW_APP counts as false, and a missing status as "",
                // which forces the redirect.
                if ((!restAPIDetails.optBoolean("IS_NEW_APP") && restAPIDetails.optString("AZURE_AD_APP_STATUS").equalsIgnoreCase("SUCCESS")))
                {
                    restAPIDetails.put("REDIRECT_TO_GRANT_ACCESS", false);
                }
                else
                {
                    restAPIDetails.put("REDIRECT_TO_GRANT_ACCESS", true);
                    // A random token links the redirect to this session. The details are stored
                    // under the token, and GRANT_ACCESS_STATE records which token is current.
                    String state = UUID.randomUUID().toString();
                    // Built from the scheme, server name and port of the current request. The port
                    // is always written, even when it is the scheme's default.
                    String currentUri = request.getScheme() + "://" + request.getServerName() +":" + request.getServerPort();
                    restAPIDetails.put("STATE", state);
                    restAPIDetails.put("CURRENT_URI", currentUri);
                    request.getSession().setAttribute(state, restAPIDetails);
                    request.getSession().setAttribute("GRANT_ACCESS_STATE", state);
                    
                    // Clearing an older grant result means the next getAzureAppGrantStatus poll
                    // cannot report a previous attempt.
                    if (request.getSession().getAttribute("GRANT_ACCESS_STATUS") != null)
                    {
                        request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The reply may hold a partly filled handler result plus this flag, because the object
            // is not reset.
            restAPIDetails.put("ERROR_OCCURRED", true);
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, restAPIDetails.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Method to store Azure AD App details
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward updateRestAPIDetails(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Parses and stores Azure application details. When the parameter is absent, the reply is
        // "{}" with no status key.
        JSONObject status = new JSONObject();
        
        try
        {
            if (request.getParameter("AZURE_APPLICATION_DETAILS")!= null)
            {
                // Malformed JSON throws before the handler runs, and the parse error message
                // becomes eSTATUS.
                MSRestAPIHandler.updateAzureADApp(new JSONObject(request.getParameter("AZURE_APPLICATION_DETAILS")));
                status.put("sSTATUS", "o365.admin.office_365_stgs.restapi_details_updated");
            }
        }
        catch (Exception e)
        {
            status.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

    /**
     * Method to get the grant access status of the Azure AD App
     *
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return status
     * @throws Exception
     */
    public ActionForward getAzureAppGrantStatus(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        // Reports the grant result once. The reply is "{}" while no result is in the session.
        JSONObject status = new JSONObject();
        
        try
        {
            if (request.getSession().getAttribute("GRANT_ACCESS_STATUS") != null)
            {
                // A non-String attribute makes the cast throw; the catch then leaves the attribute
                // in place and the reply is "{}".
                if (((String) request.getSession().getAttribute("GRANT_ACCESS_STATUS")).equalsIgnoreCase("SUCCESS"))
                {
                    // The attribute is removed in both branches, so a second poll after a result
                    // returns "{}".
                    request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
                    status.put("sSTATUS", "o365.admin.office_365_stgs.restapi_access_granted");
                }
                else
                {
                    // Any value other than SUCCESS, case ignored, is reported as a grant error.
                    request.getSession().removeAttribute("GRANT_ACCESS_STATUS");
                    status.put("eSTATUS", "o365.admin.office_365_stgs.restapi_access_grant_error");
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        //Set status
        CommonUtil.setResponseText(response, status.toString());
        
        return mapping.findForward(null);
    }

}
