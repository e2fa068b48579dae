/*
 * Turns a failure code from a monitoring check into an exception carrying a type, an error type
 * and a severity, and later renders localized text for it. The string constructor matches the
 * module name against a fixed list and copies the chosen ModuleExceptionType code into both type
 * and errorType. getMessage switches on type to pick a resource bundle key, while
 * getAdditionalInfoMap adds the account the check is reported under. Both look up the
 * organisation's credentials through orgid and share the cached uName: getMessage for
 * PREVILEGE_ISSUE overwrites it, and getAdditionalInfoMap reuses it when the credential map has no
 * userName, so the order of those calls can change the USER_NAME shown.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MapiUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorClientAccessServerException extends ModuleException{

	

    /**
     * type drives the getMessage switch. The string constructor gives errorType the same value,
     * and only the three-int constructor can set the two apart.
     */
    protected int type;
    protected int errorType;
    /**
     * The string constructor assigns this field directly. When no module name matches, it keeps
     * the int default 0, which is ERROR.
     */
    protected int severity;
    protected String message;
    /**
     * There is one table per exception, and getAdditionalInfoMap returns it by reference, so each
     * call rewrites USER_NAME in a table callers may already hold.
     */
    protected Hashtable additionalInfo = new Hashtable();
    protected String uName;
    protected Long orgid;
    protected String domain;
    protected String errorMsg;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    /**
     * Takes the codes as given and leaves orgid null, so getMessage for PREVILEGE_ISSUE hits a
     * NullPointerException on orgid.toString(), prints it and returns the earlier message.
     */
    public MonitorClientAccessServerException(int type, int errorType, int severity )
    {
        this.type=type;
        this.errorType=errorType;
        this.severity=severity;
    }
    /**
     * Matching is case-insensitive and the first equal branch wins. A name that matches no branch
     * leaves type and errorType at -1, which no getMessage case handles, so the message stays
     * null. For example, moduleName "412" gives type TEST_USER_CREATED (454) with severity INFO.
     */
    public MonitorClientAccessServerException( String moduleName, String apiName, String errorCode,Long orgId,String gatheringType) {
        try {
            // Codes are built in locals and copied to the fields only after the chain. If
            // moduleName is null, the first equalsIgnoreCase throws and type and errorType keep
            // their default 0, for which getMessage here has no case.
            int type = -1, errorType = -1;
            this.orgid = orgId;
            // The thread id and all three codes are logged before matching, so names that match
            // nothing still appear in the log.
            EmpUtil.logging(Level.INFO,"Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode,gatheringType);
            if (moduleName.equalsIgnoreCase("BOTH_NET_PS")) {
                type = ModuleExceptionType.BOTH_NOT_INSTALLED;
                errorType = ModuleExceptionType.BOTH_NOT_INSTALLED;
                severity = ModuleExceptionType.WARNING;

            } else if (moduleName.equalsIgnoreCase("POWER_SHELL")) {
                type = ModuleExceptionType.POWERSHELL_NOT_INSTALLED;
                errorType = ModuleExceptionType.POWERSHELL_NOT_INSTALLED;
                severity = ModuleExceptionType.WARNING;

            } else if (moduleName.equalsIgnoreCase("DOT_NET")) {
                type = ModuleExceptionType.DOTNET_NOT_INSTALLED;
                errorType = ModuleExceptionType.DOTNET_NOT_INSTALLED;
                severity = ModuleExceptionType.WARNING;

            } else if (moduleName.equalsIgnoreCase("0")) {
                type = ModuleExceptionType.DATA_GATHERING_RUNNING;
                errorType = ModuleExceptionType.DATA_GATHERING_RUNNING;
                severity = ModuleExceptionType.INFO;

            } else if (moduleName.equalsIgnoreCase("402")) {
                type = ModuleExceptionType.POWERSHELL_ISSUE;
                errorType = ModuleExceptionType.POWERSHELL_ISSUE;
                severity = ModuleExceptionType.ERROR;

            } else if (moduleName.equalsIgnoreCase("404")) {
                type = ModuleExceptionType.PREVILEGE_ISSUE;
                errorType = ModuleExceptionType.PREVILEGE_ISSUE;
                severity = ModuleExceptionType.ERROR;

            } else if (moduleName.equalsIgnoreCase("405")) {
                type = ModuleExceptionType.WRONG_CREDENTIALS;
                errorType = ModuleExceptionType.WRONG_CREDENTIALS;
                severity = ModuleExceptionType.ERROR;

            } else if (moduleName.equalsIgnoreCase("409")) {
                type = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
                errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
                severity = ModuleExceptionType.WARNING;
            } else if (moduleName.equalsIgnoreCase("411")) {
                type = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER;
                errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER;
                severity = ModuleExceptionType.WARNING;
            } else if (moduleName.equalsIgnoreCase("410")) {
                type = ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE;
                errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE;
                severity = ModuleExceptionType.INFO;

            } else if (moduleName.equalsIgnoreCase("451")) {
                type = ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION;
                errorType = ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION;
                severity = ModuleExceptionType.INFO;
            } else if (moduleName.equalsIgnoreCase("EMPTY_DATA_TABLE")) {
                type = ModuleExceptionType.NO_DATA;
                errorType = ModuleExceptionType.NO_DATA;
                severity = ModuleExceptionType.INFO;
            } else if (moduleName.equalsIgnoreCase("412")) {
                type = ModuleExceptionType.TEST_USER_CREATED;
                errorType = ModuleExceptionType.TEST_USER_CREATED;
                severity = ModuleExceptionType.INFO;
            } else if (moduleName.equalsIgnoreCase("455")) {
                type = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
                errorType = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
                severity = ModuleExceptionType.ERROR;
                // The caller's apiName text is kept as errorMsg and later returned as the message
                // without a bundle lookup.
                this.errorMsg = apiName;
            } else if (moduleName.equalsIgnoreCase("ExePolicy")) {
                type = ModuleExceptionType.REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS;
                errorType = ModuleExceptionType.REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS;
                severity = ModuleExceptionType.ERROR;
            }
            this.type = type;
            this.errorType = errorType;
        } catch (Exception ex) {
            // Failures end here and are not rethrown, so the caller still receives a constructed
            // object.
            ex.printStackTrace();
        }
    }
    @Override
    public Hashtable getAdditionalInfoMap() {
        try{
                 Hashtable credentialMap =(Hashtable) com.calvodex.erp.server.util.CredentialUtil.getOrgCredentialsMap((Long) this.orgid);
            if(credentialMap.get("userName") != null){
                     // A missing domainName is joined as the text null before the backslash.
                     additionalInfo.put("USER_NAME", (String)credentialMap.get("domainName")+"\\"+(String) credentialMap.get("userName"));
                 }
            else if(uName == null){
                   uName = MapiUtil.getUserName();
                   additionalInfo.put("USER_NAME", uName);
            }  
            else{
                    additionalInfo.put("USER_NAME", uName);
            }
        } catch (Exception ex) {
            // A null credential map or any lookup failure is printed, and the table is returned as
            // far as it got.
            ex.printStackTrace();
        }
        return this.additionalInfo;
    }


    @Override
    public int getType(){
        return this.type;
    }
    @Override
    public int getErrorType(){
        return this.errorType;
    }
    @Override
    public int getSeverity(){
        return this.severity;
    }
    /**
     * The resolved text is stored in message and returned. rb.getString throws
     * MissingResourceException for an absent key, and only the privilege case catches it. A type
     * with no case, such as -1, returns whatever an earlier call left in message, which is null on
     * first use.
     */
    @Override
    public String getMessage(ResourceBundle rb){
        switch(this.type){
            case ModuleExceptionType.BOTH_NOT_INSTALLED:
                this.message = rb.getString("erp.report.dependency_checker.both_not_installed");
                break;
            case ModuleExceptionType.POWERSHELL_NOT_INSTALLED:
                this.message = rb.getString("erp.report.dependency_checker.PS_not_installed");
                break;
              
            case ModuleExceptionType.DOTNET_NOT_INSTALLED:
                this.message = rb.getString("erp.report.dependency_checker.dot_not_installed");
                break;
           case ModuleExceptionType.POWERSHELL_ISSUE:
                this.message = rb.getString("erp.report.dependency_checker.powershell_issue");
                break; 
           case ModuleExceptionType.PREVILEGE_ISSUE:
                try {
                    // CredentialUtil fills a Properties seeded with ORG_ID, and its USER_NAME and
                    // DOMAIN_NAME entries are read back. A failure anywhere in this case is
                    // printed and leaves message as it stood at that point.
                    Properties retVal=new Properties();
                    retVal.put("ORG_ID", this.orgid.toString());
                    CredentialUtil.getOrganisationCredential(this.orgid, retVal);
                    String userName=(String)retVal.get("USER_NAME");
                    // uName is overwritten with the stored value even when that value is null,
                    // before the fallback below.
                    this.uName=userName;
                    this.domain=(String)retVal.get("DOMAIN_NAME");
                    String dm = null;
                    
                    if(userName == null){
                        userName = MapiUtil.getUserName();
                        this.uName = userName;
                        dm = this.domain == null ? userName : this.domain+"\\"+userName;
                        this.message = rb.getString("erp.report.dependency_checker.orgmgmt_null_user_missing");
                        Object[] args = {dm};
                        MessageFormat formatter = new MessageFormat("");
                        // The {0} placeholder in the bundle text is replaced by dm. In
                        // MessageFormat, single quotes quote literal text, and an unbalanced brace
                        // makes applyPattern throw.
                        formatter.applyPattern(message);
                        this.message = formatter.format(args);
                    }
                    else{
                       // With a stored user the domain is always prefixed: domain CORP and user
                       // admin give CORP\admin, and a null domain gives null\admin.
                       dm = this.domain+"\\"+userName;
                       this.message = rb.getString("erp.report.dependency_checker.orgmgmt_user_missing");
                       Object[] args = {dm};
                       MessageFormat formatter = new MessageFormat("");
                       formatter.applyPattern(message);
                       this.message = formatter.format(args);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } 
                break; 
           case ModuleExceptionType.WRONG_CREDENTIALS:
                this.message = rb.getString("erp.report.dependency_checker.wrong_credentials");
                break; 
            case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING:
                this.message = rb.getString("erp.report.dependency_checker.cas.test_user_missing");
                break; 
            case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER:
                this.message = rb.getString("erp.report.dependency_checker.cas.test_user_error");
                break; 
            case ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE:
                this.message = rb.getString("erp.report.dependency_checker.cannot_execute_command_server_version_issue");
                break; 
            case ModuleExceptionType.DATA_GATHERING_RUNNING:
                this.message = rb.getString("erp.report.dependency_checker.cas.running");
                break;
            case ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION:
                this.message = rb.getString("erp.report.dependency_checker.ps_remoting_transport_exception");
                break;
            case ModuleExceptionType.TEST_USER_CREATED:
                this.message = rb.getString("erp.report.dependency_checker.wait.for.datagathering");
                break;
            case ModuleExceptionType.MONITORING_OTHER_EXCEPTION:
                // errorMsg is null unless the string constructor ran with module name "455".
                this.message = this.errorMsg;
                break;    
            case ModuleExceptionType.NO_DATA:
                this.message = rb.getString("erp.report.dependency_checker.data_unavailable_monitor");
                break;
            case ModuleExceptionType.REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS:
                this.message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.insufficient_GPO_Settings");
                break;
        }
            return this.message;
    }

}
