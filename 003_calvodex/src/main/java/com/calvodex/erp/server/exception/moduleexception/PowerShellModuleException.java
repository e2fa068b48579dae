/*
 * Turns a failed PowerShell or Exchange dependency check, given as module, API and error code
 * strings, into a numeric type that later selects a localized message. The string constructor
 * tests the inputs in a fixed if-else order, so the first matching branch wins and unmatched
 * inputs keep type -1. getMessage reads the bundle key for that type, then for some types fills in
 * the org's credential name, the management snap-in name, or a comma-joined list of affected
 * servers read from ServerDependencyStatus rows. getAdditionalInfoMap adds the org's user name for
 * logon and privilege failures; both credential lookups need orgid, which only the string
 * constructor sets.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MapiUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellModuleException extends ModuleException {

    /**
     * Numeric category chosen by the string constructor; getMessage and getAdditionalInfoMap both
     * switch on it.
     */
    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    /**
     * The same instance is returned on every call to getAdditionalInfoMap, so USER_NAME is
     * overwritten rather than added twice.
     */
    protected Hashtable additionalInfo = new Hashtable();
    /**
     * Organization whose stored credentials and server list are looked up; the int constructor
     * sets it to null, which skips the credential lookups guarded by orgid != null.
     */
    protected Long orgid;
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Takes already-resolved codes directly, so no string matching or logging happens and
     * credential text is never filled in for instances built this way.
     */
    public PowerShellModuleException(int type, int errorType, int severity) {
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
        orgid = null;
    }

    /**
     * moduleName must not be null because every branch calls equalsIgnoreCase on it first; apiName
     * is only dereferenced once a branch's moduleName test has already passed.
     */
    public PowerShellModuleException(String moduleName, String apiName, String errorCode, Long orgid) {
        int type = -1;
        int errorType = -1;
        this.orgid = orgid;
        // A null errorCode becomes empty so the -1 and 4xx comparisons below can run without null
        // checks; an empty code matches none of them.
        errorCode = errorCode == null ? "" : errorCode;
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
        // The first matching branch fixes the type; for example PrepareRemotePowerShell with
        // PSInvoke and 405 gives 1, while the same module with code 500 leaves type at -1 because
        // the outer branch matched and no later branch is tried.
        if (moduleName.equalsIgnoreCase("REMOTE_POWERSHELL_AVAILABILITY") && errorCode.equalsIgnoreCase("-1")) {
            type = 0;
        }
        else if (moduleName.equalsIgnoreCase("RPS_DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1")) {
            type = 4;
        }
        else if (moduleName.equalsIgnoreCase("DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1")) {
            type = 605;
        }
        else if (moduleName.equalsIgnoreCase("PrepareRemotePowerShell")) {
            if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("405")) {
                type = 1;
            }
            else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("402")) {
                type = 2;
            }
            else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("409")) {
                type = 5;
            }
            else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("406")) {
                type = 6;
            }
        }
        else if (moduleName.equalsIgnoreCase("INSUFFICIENT_PRIVILEGES") && apiName.equalsIgnoreCase("PSInvoke")) {
            // Type 6 is reached three ways: PrepareRemotePowerShell with 406, this module with
            // PSInvoke, and executeArrayCommand with PSInvoke and 406; all share the insufficient
            // privilege text and its credential substitution.
            type = 6;
        }
        else if ((moduleName.equalsIgnoreCase("PFPermission") || moduleName.equalsIgnoreCase("InboxRules") || moduleName.equalsIgnoreCase("MailboxFolderPermission"))
            && apiName.equalsIgnoreCase("NoConnectionServer") && errorCode.equalsIgnoreCase("-1")) {
            type = 13;
        }
        else if (moduleName.equalsIgnoreCase("PFAdminPermission") && apiName.equalsIgnoreCase("CannotGatherData") && errorCode.equalsIgnoreCase("-1")) {
            type = 16;
        }
        else if (moduleName.equalsIgnoreCase("PFClientPermission") && apiName.equalsIgnoreCase("CannotGatherData") && errorCode.equalsIgnoreCase("-1")) {
            type = 606;
        }
        else if(moduleName.equalsIgnoreCase("PFAdminPermission") && apiName.equalsIgnoreCase("NotSupported") && errorCode.equalsIgnoreCase("-1")){
            type = 607;
        }
        else if(moduleName.equalsIgnoreCase("PFClientPermission") && apiName.equalsIgnoreCase("NotSupported") && errorCode.equalsIgnoreCase("-1")){
            type = 608;
        }
        else if (moduleName.equalsIgnoreCase("EMC")) {
            // From here most branches test the module name alone, so apiName and errorCode do not
            // affect their result.
            type = 7;
        }
        else if (moduleName.equalsIgnoreCase("BIT_VERSION")) {
            type = 8;
        }
        else if (moduleName.equalsIgnoreCase("ESM")) {
            type = 9;
        }
        else if (moduleName.equalsIgnoreCase("EMC_PRIVILEGES")) {
            type = 10;
        }
        else if (moduleName.equalsIgnoreCase("NEED_32BIT_EXE")) {
            type = 11;
        }
        else if (moduleName.equalsIgnoreCase("Emc_SnapIn")) {
            type = 12;
        }
        else if (moduleName.equalsIgnoreCase("executeArrayCommand") && apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("406")) {
            type = 6;
        }
        else if (moduleName.equalsIgnoreCase("RemotePowerShell")) {
            type = 14;
        }
        else if (moduleName.equalsIgnoreCase("EMC_STOREDOWN")) {
            type = 15;
        }
        else if (moduleName.equalsIgnoreCase("DB_NOT_MOUNTED")) {
            type = 20;
        }
        else if (moduleName.equalsIgnoreCase("CANNOT_OPEN_MAILBOX")) {
            type = 17;
        }

        // errorType stays -1 for every input here; only the int constructor stores a caller-chosen
        // value.
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;

    }

    @Override
    public Hashtable getAdditionalInfoMap() {
        try {
            // Only logon failures (type 1) and privilege failures (type 6) with a known org add
            // USER_NAME; other types get the map back unchanged.
            if (this.type == 1 && orgid != null) {
                Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgid);
                if (credentialMap.get("userName") != null) {
                    // Stored as domain backslash user, for example domain EXAMPLE and user svc
                    // give EXAMPLE\svc; with no stored userName an empty string is stored instead.
                    additionalInfo.put("USER_NAME", credentialMap.get("domainName") + "\\" + credentialMap.get("userName"));
                }
                else {
                    additionalInfo.put("USER_NAME", "");
                }
            }
            else  if (this.type == 6 && orgid != null) {
                 Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgid);
                 if (credentialMap.get("userName") != null) {
                    additionalInfo.put("USER_NAME", credentialMap.get("domainName") + "\\" + credentialMap.get("userName"));
                }
                else {
                    additionalInfo.put("USER_NAME", "");
                }
            }
        } catch (Exception ex) {
            // A failing credential lookup is printed and the map is still returned, possibly
            // without USER_NAME.
            ex.printStackTrace();
        }
        return additionalInfo;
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
        // Several types share one key, for example 2, 5 and 14 all give the network error text;
        // types with no case, such as -1, 15, 17 and 20, fall to the default key.
        switch (type) {
            case 0:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.winrm_not_installed");
                break;
            case 1:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.logon_failure");
                break;
            case 2:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
                break;
            case 4:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.winrm_dotnet_not_installed");
                break;
            case 5:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
                break;
            case 6:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.insufficient_privilege");
                break;
            case 7:
                message = rb.getString("erp.report.dependency_checker.emc_not_found");
                break;
            case 8:
                message = rb.getString("erp.report.dependency_checker.not_supported_in_64_bit");
                break;
            case 9:
                message = rb.getString("erp.report.dependency_checker.esm_not_found");
                break;
            case 10:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.insufficient_privilege");
                break;
            case 11:
                message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.need_32bit_exe");
                break;
            case 12:
                message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.unable_to_load_snapin");
                break;
            case 13:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.report_not_supported");
                break;
            case 14:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
                break;
            case 16:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.admin_report_not_supported");
                break;
            case 605:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.dotnet_not_installed");
                break;
            case 606:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.admin_report_not_supported");
                break;
            case 607:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.pfpermission_report_not_supported");
                break;
            case 608:
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.pfpermission_report_not_supported");
                break;
            default:
                // Types 15, 17 and 20 land here first and have message replaced by their own keys
                // in the block below.
                message = rb.getString("erp.report.dependency_checker.powershell.errormsg.winrm_not_installed");
                break;
        }
        // Post-processing sits in a try so a failed lookup still returns the text already in
        // message rather than propagating.
        try {
            if ((type == 6 || type == 10) && orgid != null) {
                Hashtable<String, String> credMap = new Hashtable<String,String>();
                credMap = CredentialUtil.getOrgCredentialsMap(orgid);
                if (credMap.get("userName") != null) {
                    message = message.replace("{CREDENTIALS}", credMap.get("domainName") + "\\" + credMap.get("userName"));
                }
                else {
                    message = message.replace("{CREDENTIALS}", credMap.get("domainName") + "\\" + MapiUtil.getUserName());
                }
            }
            else if(type == 12){
                // The snap-in name is appended after a colon, giving the bundle text followed by
                // ": " and the name.
                message = message + ": " + PowerShellUtil.getEmsSnapIn();
            }
            else if(type == 15){
                message = rb.getString("erp.report.dependency_checker.emc_store_down");
                // EMC is passed as the dependency type here, while types 17 and 20 pass
                // POWERSHELL, which selects the dependency data searched for rows.
                String serverName = getErrServersName(orgid, "EMC_STOREDOWN", "EMC");
                // The comma-joined server list is given to MessageFormat as argument 0 of the
                // bundle pattern.
                message = MessageFormat.format(message, serverName);
            }
            else if(type == 17){
                String serverName = "";
                message = rb.getString("erp.report.dependency_checker.could_not_open_mailbox");
                serverName = getErrServersName(orgid, "CANNOT_OPEN_MAILBOX", "POWERSHELL");
                message = MessageFormat.format(message, serverName);
            }
            else if (type == 20) {
                String serverName = "";
                message = rb.getString("erp.report.dependency_checker.db_not_mounted");
                serverName = getErrServersName(orgid, "DB_NOT_MOUNTED", "POWERSHELL");
                message = MessageFormat.format(message, serverName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Joins the names of the org's servers whose ServerDependencyStatus rows in the dependencyType
     * data carry this module name, translating each SERVER_ID through the org's ID-to-name map.
     * With no matching rows the result is empty; rows with SERVER_ID 3 and 7 mapped to MB1 and MB2
     * give MB1,MB2.
     */
    private String getErrServersName(Long orgID, String moduleName, String dependencyType){
        // This lookup is outside the try, so an exception here reaches getMessage, whose catch
        // leaves the unformatted pattern as the message.
        Map serversIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersIDNameMap();
        String serverName = "";
        try {
            DataObject data = DependencyDBHandler.getDependencyData(dependencyType);
            Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
            Iterator itr = data.getRows("ServerDependencyStatus", crit);
            while(itr.hasNext()){
                // A comma goes before every name except the first, detected by the list still
                // being empty.
                serverName = serverName + (serverName.equalsIgnoreCase("") ? "" : ",");
                Row r = (Row)itr.next();
                Long serverID = (Long)r.get("SERVER_ID");
                // An ID absent from the map appends the text null, since string concatenation
                // renders a null value that way.
                serverName = serverName + serversIDNameMap.get(serverID);
            }
            logger.log(Level.INFO, "getErrServerNames - serverName : "+serverName);
        }
        catch (Exception ex) {
            // On a failed query the names gathered so far are returned.
            ex.printStackTrace();
        }
        return serverName;
    }

}
