/*
 * Maps a failing step's module name, API name and error code to a numeric type and error type,
 * then builds a localized message from them when getMessage is called. The second constructor
 * walks nested case-insensitive checks on module name, then API name, then error code to pick the
 * pair. getMessage turns the pair into a resource key and looks up org credentials and a server
 * version. It uses them to fill the {CREDENTIALS}, {GROUP_MEMBER} and {ERROR_CODE} placeholders
 * and records the same facts in additionalInfo. It also writes back userName, domainName and
 * message, so those fields and additionalInfo hold their final values only after getMessage has
 * run.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapiModuleException extends ModuleException {
    /**
     * type picks the outer switch in getMessage: 0 and 1 have their own key tables, and any other
     * value, including the constructor default -1, gets the generic unable_fetch_data key.
     */
    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected String domainName;
    protected String userName;
    /**
     * In this class it is filled only by getMessage, so it stays empty until that call.
     */
    protected Hashtable additionalInfo = new Hashtable();
    protected Long orgId;
    protected String errorCode;

    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Sets only the three codes, leaving userName, domainName, orgId and errorCode null for
     * getMessage to handle.
     */
    public MapiModuleException(int type, int errorType, int severity) {
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }

    /**
     * moduleName must be non-null, and apiName must be non-null whenever moduleName matches a
     * branch, since equalsIgnoreCase is called on them directly. When no branch matches, the
     * defaults of -1, -1 and 0 stand.
     */
    public MapiModuleException(String moduleName, String apiName, String errorCode, String userName, String domainName, Long orgId) {
        int type = -1;
        int errorType = -1;
        int severity = 0;
        // A null code becomes an empty string so the errorCode comparisons below cannot throw.
        errorCode = (errorCode == null) ? "" : errorCode;
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Constructing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : "+ errorCode);
        // Branches are tested in order and the first match wins; all comparisons ignore case, so
        // error codes match whatever the letter case of their digits.
        if (moduleName.equalsIgnoreCase("MAPI_Init")) {
            if (apiName.equalsIgnoreCase("GetCurrentDirectory") || apiName.equalsIgnoreCase("SetCurrentDirectory")) {
                type = 1;
                errorType = 2;
            }
            else if (apiName.equalsIgnoreCase("MAPIInitialize")) {
                type = 0;
                errorType = 0;
            }
        }
        else if (moduleName.equalsIgnoreCase("MAPI_Logon")) {
            if (apiName.equalsIgnoreCase("GetCurrentDirectory") || apiName.equalsIgnoreCase("SetCurrentDirectory")) {
                type = 1;
                errorType = 2;
            }
            else if (apiName.equalsIgnoreCase("MAPILogonEx")) {
                type = 1;
                errorType = 9;
            }
        }
        else if (moduleName.equalsIgnoreCase("CreateProfile")) {
            if (apiName.equalsIgnoreCase("ConfigureMessageService")) {
                // Within ConfigureMessageService, an error code not listed here falls back to type
                // 1 and error type 1.
                if (errorCode.equalsIgnoreCase("81002746")) {
                    type = 1;
                    errorType = 4; // unable to create MAPI profile because mailbox is hidden
                }
                /**
                 * When Recipients are Ambiguous for CreateProfile process,
                 * then the exception type is thrown.
                 */
                else if (errorCode.equalsIgnoreCase("80040700")) {
                    type = 1;
                    errorType = 21;
                }
                /**
                 * When Network Problem occurs for CreateProfile process,
                 * then the error type is thrown.
                 */
                else if (errorCode.equalsIgnoreCase("80040115")) {
                    type = 1;
                    errorType = 23;
                }
                else {
                    type = 1;
                    errorType = 1;
                }
            }
            else if (apiName.equalsIgnoreCase("CreateProfile")) {/**If Profile cannot be created, then the error type is thrown as MAPI Installation Error **/
                if (errorCode.equalsIgnoreCase("80004005")) {
                    type = 0;
                    errorType = 20;
                }else {
                    type = 1;
                    errorType = 2;
                }
            }
            else if (apiName.equalsIgnoreCase("CreateMsgService")) {/**If the message service cannot be created, then the error is thrown as Mapi Profile Not Created **/
                if (errorCode.equalsIgnoreCase("8004010f")) {
                    type = 1;
                    errorType = 22;
                }else {
                    type = 1;
                    errorType = 2;
                }
            }/**If Profile cannot be created, then the error type is thrown as Network Issue **/
            else if (apiName.equalsIgnoreCase("CAS Servers failed")) {
                if (errorCode.equalsIgnoreCase("80040115")) {
                    type = 1;
                    errorType = 23;
                }else {
                    type = 1;
                    errorType = 2;
                }
            }
            else {
                type = 1;
                errorType = 2;
            }
        }
        else if (moduleName.equalsIgnoreCase("getMailboxProperties")) {
            if (apiName.equalsIgnoreCase("GetMailboxTable")) {
                if (errorCode.equalsIgnoreCase("80070005")) {
                    type = 1;
                    errorType = 10;//access denied
                }
                else if (errorCode.equalsIgnoreCase("80040115")) {
                    type = 1;
                    errorType = 23;/** Network Connectivity Issue **/
                }
                else {
                    type = 1;
                    errorType = 2;
                }
            }
        }
        else if (moduleName.equalsIgnoreCase("searchMailboxContents")) {
            if (apiName.equalsIgnoreCase("GetMailboxTable")) {
                if (errorCode.equalsIgnoreCase("80070005")) {
                    type = 1;
                    errorType = 10;//access denied
                }
                else if (errorCode.equalsIgnoreCase("80040115")) {
                    type = 1;
                    errorType = 23;
                }
                else {
                    type = 1;
                    errorType = 2;
                }
            }
        }
        else if (moduleName.equalsIgnoreCase("openProfileStore") || moduleName.equalsIgnoreCase("openProfileMailboxStore")) {
            if (apiName.equalsIgnoreCase("openMsgStore")) {
                if (errorCode.equalsIgnoreCase("8004011D")) {
                    type = 1;
                    errorType = 8;//mailbox is not accessible
                }
                else {
                    type = 1;
                    errorType = 7;//mailbox store is unavailable
                }
            }
            else {
                type = 1;
                errorType = 7;
            }
        }
        else if (moduleName.equalsIgnoreCase("GetMailBoxEnabledUsers")) {
            if (apiName.equalsIgnoreCase("ADsOpenObject")) {
                if (errorCode.equalsIgnoreCase("8007052e")) {
                    type = 1;
                    errorType = 0;
                }
                else {
                    type = 1;
                    errorType = 2;
                }
            }
            else if (apiName.equalsIgnoreCase("Mailbox_Check")) {
                type = 1;
                errorType = 1;
            }
            else {
                type = 1;
                errorType = 1;
            }
        }
        else if (moduleName.equalsIgnoreCase("MAPI")) {
            if (apiName.equalsIgnoreCase("MAPI_API")) {
                type = 0;
                errorType = 0;
            }
            else if (apiName.equalsIgnoreCase("MAPI_OLD_API")) {
                type = 0;
                errorType = 3;
            }
            else if (apiName.equalsIgnoreCase("MAPI_CLIENT")) {
                type = 0;
                errorType = 2;
            }
            else if (apiName.equalsIgnoreCase("MAPI_2010_OUTLOOK")) {
                type = 0;
                errorType = 1;
            }
            else if (apiName.equalsIgnoreCase("2003_64_BIT")) {
                type = 0;
                errorType = 5;
            }
        }
        // Severity from this constructor is always 0.
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
        this.domainName = domainName;
        this.userName = userName;
        this.orgId = orgId;
        this.errorCode = errorCode;
    }

    @Override
    public Hashtable getAdditionalInfoMap() {
        return this.additionalInfo;
    }

    @Override
    public int getType() {
        return this.type;
    }

    @Override
    public int getErrorType() {
        return this.errorType;
    }

    @Override
    public int getSeverity() {
        return this.severity;
    }

    @Override
    public String getMessage(ResourceBundle rb) {
        String messageString = null;
        // Example: type 1 with error type 10 gives access_denied, type 0 with error type 4 falls
        // to mapi_not_installed, and type -1 gives unable_fetch_data.
        switch (this.type) {
            case 0:
                switch (this.errorType) {
                    case 0:
                        messageString = "erp.report.dependency_checker.mapi_not_installed";
                        break;
                    case 1:
                        messageString = "erp.report.dependency_checker.install_cdo";
                        break;
                    case 2:
                        messageString = "erp.report.dependency_checker.outlook_not_default_client";
                        break;
                    case 3:
                        messageString = "erp.report.dependency_checker.install_latest_mapi";
                        break;
                    case 5:
                        messageString = "erp.report.dependency_checker.report_not_supported_2003_env";
                        break;
                    case 20:
                    	messageString = "erp.report.dependency_checker.mapi_installation";
                    	break;
                    default:
                        messageString = "erp.report.dependency_checker.mapi_not_installed";
                        break;
                }
                break;
            case 1:
                switch (this.errorType) {
                    case 0:
                        messageString = "erp.report.dependency_checker.invalid_credential";
                        break;
                    case 1:
                        messageString = "erp.taskScheduling.getMAPIProfileData.no_mailbox_for_the_mapi_user_given_text";
                        break;
                    case 2:
                        messageString = "erp.report.dependency_checker.unauthorized_credential";
                        break;
                    case 4:
                        messageString = "erp.report.dependency_checker.hidden_mailbox";
                        break;
                    case 6:
                        messageString = "erp.report.dependency_checker.information_store_down";
                        break;
                    case 7:
                        messageString = "erp.report.dependency_checker.store_is_unavailable";
                        break;
                    case 8:
                        messageString = "erp.report.dependency_checker.mailbox_not_accessible";
                        break;
                    case 9:
                        messageString = "erp.report.dependency_checker.logon_failed";
                        break;
                    case 10:
                        messageString = "erp.report.dependency_checker.access_denied";
                        break;
                    case 21:
                        messageString = "erp.report.dependency_checker.ambigious_recp";
                        break;
                    case 22:
                    	messageString = "erp.native.mapi.unable_to_create_mapi_profile";
                    	break;
                    case 23:
                    	messageString = "erp.native.mapi.unable_to_create_mapi_profile_network_error";
                    	break;
                    default:
                        messageString = "erp.report.dependency_checker.mapi_profile_creation_error";
                        break;
                }
                break;
            default:
                messageString = "erp.report.dependency_checker.unable_fetch_data";
                break;
        }
        // Set to "true" only when the org credentials map has no userName entry. If the lookup
        // throws, it stays "false" and credentialMap may remain null.
        String loginCredentialsUsed = "false";
        Hashtable<String,String> credentialMap = null;
        try {
        	credentialMap = CredentialUtil.getOrgCredentialsMap(this.orgId);
        	if(credentialMap.get("userName") == null) {
        		loginCredentialsUsed = "true";
        	}
        }
        catch (Exception e1) {
        	e1.printStackTrace();
        }
        // The "_general" suffix is added only for types other than 0, so the bundle needs both
        // forms of those keys; for example access_denied becomes access_denied_general.
        // ResourceBundle.getString throws MissingResourceException for an absent key.
        if (loginCredentialsUsed.equals("true") && this.type!=0) {
        	messageString = messageString+"_general";
        }

        // Names from the org credentials are used only when the caller passed no user name and the
        // map was loaded without the userName gap.
        if(this.userName == null && loginCredentialsUsed.equals("false") && credentialMap != null) {
        	this.userName = credentialMap.get("userName");
        	this.domainName = credentialMap.get("domainName");
        }
        this.message = rb.getString(messageString);
        String memberGroup = "";
        // The version string's leading major number selects the group text. startsWith is called
        // on the result, so getServerVersion must not return null.
        String serverVersion = ExchangeServerUtil.getServerVersion(this.userName, this.domainName, this.orgId);
        if (serverVersion.startsWith("14.") || serverVersion.startsWith("15.")) {
        	memberGroup = rb.getString("erp.report.dependency_checker.membership_organisation_management");
        }
        else if (serverVersion.startsWith("8.")) {
        	 memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_organisation_administrators");
        }
        else if (serverVersion.startsWith("6.")) {
        	 memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_viewonly_administrators");
        }
        else {
            // Fallback on the set of installed versions, checked newest first: 2010 or 2013, then
            // 2007, then 2003. If none is present, memberGroup stays empty.
            HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(this.orgId);
            if (availableServerVersions.contains("2010") || availableServerVersions.contains("2013")) {
            	memberGroup = rb.getString("erp.report.dependency_checker.membership_organisation_management");
            }
            else if (availableServerVersions.contains("2007")) {
            	memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_organisation_administrators");
            }
            else if (availableServerVersions.contains("2003")) {
            	memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_viewonly_administrators");
            }
        }
        // Nulls become empty strings so the toLowerCase calls below cannot throw.
        this.userName = (this.userName == null) ? "" : this.userName;
        this.domainName = (this.domainName == null) ? "" : this.domainName;
        String errorCodeStr = "";
        // "-1" means no code. Any other non-null code is wrapped, for example "80070005" becomes
        // "(80070005)".
        if (this.errorCode!=null && !this.errorCode.equals("-1")) {
        	errorCodeStr = "("+this.errorCode+")";
        }
        // Rendered as lowercased domain, backslash, user; for example domain "CORP" and user
        // "Admin" give "corp\admin".
        this.message = this.message.replace("{CREDENTIALS}", this.domainName.toLowerCase() + "\\" + this.userName.toLowerCase());
        this.message = this.message.replace("{GROUP_MEMBER}", memberGroup);
        this.message = this.message.replace("{ERROR_CODE}", errorCodeStr);
        String server2010 = "false";
        String server2003 = "false";
        // Each flag becomes "true" when the Servers table has at least one row whose
        // SERVER_VERSION starts with the given prefix. A DataAccessException leaves both flags
        // "false".
        try {
            Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH);
            Criteria c1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH);
            if (CommonUtil.getPersistence().get("Servers", c.or(c1)).getRow("Servers") != null) {
                server2010 = "true";
            }
            c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.", QueryConstants.STARTS_WITH);
            if (CommonUtil.getPersistence().get("Servers", c).getRow("Servers") != null) {
                server2003 = "true";
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        // All values are strings, including the flags as "true" or "false", and callers read them
        // through getAdditionalInfoMap.
        this.additionalInfo.put("USER_NAME", this.domainName.toLowerCase() + "\\" + this.userName.toLowerCase());
        this.additionalInfo.put("GROUP_NAME", memberGroup);
        this.additionalInfo.put("SERVER_2010", server2010);
        this.additionalInfo.put("SERVER_2003", server2003);
        this.additionalInfo.put("LOGIN_CREDENTIALS_USED", loginCredentialsUsed);
        return this.message;
    }
}
