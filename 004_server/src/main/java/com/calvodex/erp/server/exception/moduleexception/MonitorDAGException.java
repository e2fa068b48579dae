/*
 * Turns a failure code from a monitoring check into an exception carrying a ModuleExceptionType
 * type, error type and severity, then renders localized report text for it. The string constructor
 * matches the module name against a fixed list and copies one code into both type and errorType.
 * getMessage switches on type to choose a bundle key, formats an account name into the text for a
 * privilege problem, or returns the caller's own text for code 455. getAdditionalInfoMap reads
 * only the organisation credential map and falls back to an empty USER_NAME, so unlike getMessage
 * it never consults MapiUtil or the uName field.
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

/**
 * The getters override ModuleException's and return this class's own fields, so the values
 * reported are the ones set by the constructors here.
 */
public class MonitorDAGException extends ModuleException {

    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Hashtable additionalInfo = new Hashtable();
    protected String uName;
    protected String domain;
    protected Long orgid;
    protected String errorMsg;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    /**
     * Leaves orgid null, so getMessage for PREVILEGE_ISSUE throws on orgid.toString(), prints it
     * inside its catch and returns the earlier message.
     */
    public MonitorDAGException(int type, int errorType, int severity )
    {
        this.type=type;
        this.errorType=errorType;
        this.severity=severity;
    }
    /**
     * Matching is case-insensitive and the first match wins. An unmatched name leaves type and
     * errorType at -1, for which getMessage has no case. For example, moduleName "EMPTY_DAG" gives
     * NO_DAG_AVALIABLE (411) at INFO severity.
     */
    public MonitorDAGException( String moduleName, String apiName, String errorCode,Long orgId,String gatheringType) {
        try {
            // The fields are written only after the chain. If moduleName is null, the first
            // equalsIgnoreCase throws and type stays 0, which here equals
            // REMOTE_POWERSHELL_NOT_INSTALLED. getMessage then returns the text under the
            // exchangeserver_powershell_not_installed key.
            int type =-1 ,errorType =-1;
            this.orgid = orgId;
            // Logged before matching, so names that match nothing still show in the log with the
            // gatheringType passed through.
            EmpUtil.logging(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode,gatheringType);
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

            } else if (moduleName.equalsIgnoreCase("EMPTY_DAG")) {
                type = ModuleExceptionType.NO_DAG_AVALIABLE;
                errorType = ModuleExceptionType.NO_DAG_AVALIABLE;
                severity = ModuleExceptionType.INFO;

            } else if (moduleName.equalsIgnoreCase("EMPTY_DAG_DATA_TABLE")) {
                type = ModuleExceptionType.NO_DAG_DATA_AVALIABLE;
                errorType = ModuleExceptionType.NO_DAG_DATA_AVALIABLE;
                severity = ModuleExceptionType.INFO;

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

            } else if (moduleName.equalsIgnoreCase("407")) {
                type = ModuleExceptionType.QUEUE_PREVILEGE_ISSUE;
                errorType = ModuleExceptionType.QUEUE_PREVILEGE_ISSUE;
                severity = ModuleExceptionType.ERROR;

            } else if (moduleName.equalsIgnoreCase("405")) {
                type = ModuleExceptionType.WRONG_CREDENTIALS;
                errorType = ModuleExceptionType.WRONG_CREDENTIALS;
                severity = ModuleExceptionType.ERROR;

            } else if (moduleName.equalsIgnoreCase("409")) {
                type = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
                errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
                severity = ModuleExceptionType.WARNING;

            } else if (moduleName.equalsIgnoreCase("410")) {
                type = ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE;
                errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE;
                severity = ModuleExceptionType.INFO;

            } else if (moduleName.equalsIgnoreCase("451")) {
                type = ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION;
                errorType = ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION;
                severity = ModuleExceptionType.INFO;

            } else if (moduleName.equalsIgnoreCase("POWERSHELL_NOT_INSTALLED")) {
                type = ModuleExceptionType.REMOTE_POWERSHELL_NOT_INSTALLED;
                errorType = ModuleExceptionType.REMOTE_POWERSHELL_NOT_INSTALLED;
                severity = ModuleExceptionType.ERROR;

            } else if (moduleName.equalsIgnoreCase("499")) {
                type = ModuleExceptionType.REMOTE_POWERSHELL_TIMEOUT_ISSUE;
                errorType = ModuleExceptionType.REMOTE_POWERSHELL_TIMEOUT_ISSUE;
                severity = ModuleExceptionType.WARNING;

            } else if (moduleName.equalsIgnoreCase("455")) {
                type = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
                errorType = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
                severity = ModuleExceptionType.ERROR;
                this.errorMsg = apiName;
            } else if (moduleName.equalsIgnoreCase("ExePolicy")) {
                type = ModuleExceptionType.REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS;
                errorType = ModuleExceptionType.REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS;
                severity = ModuleExceptionType.ERROR;
            }
            this.type = type;
            this.errorType = errorType;
        } catch (Exception ex) {
            // Failures are printed, not rethrown, so callers still receive the object.
            ex.printStackTrace();
        }
    }
    @Override
    public Hashtable getAdditionalInfoMap() {
        try{
                Hashtable credentialMap =(Hashtable) com.calvodex.erp.server.util.CredentialUtil.getOrgCredentialsMap((Long) this.orgid);
                if(credentialMap.get("userName") != null){
                     additionalInfo.put("USER_NAME", (String)credentialMap.get("domainName")+"\\"+(String) credentialMap.get("userName"));
                }else{
                     // A null could not be stored here, since Hashtable.put throws on null values.
                     additionalInfo.put("USER_NAME","");
                }
            
        } catch (Exception ex) {
            // A null credential map or a lookup failure is printed, and the table is returned as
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
     * The chosen text is stored in message and returned. rb.getString throws
     * MissingResourceException for an absent key, and that is caught only within the privilege
     * case. A type without a case, such as -1, returns the message an earlier call left, which is
     * null at first.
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
                    // DOMAIN_NAME entries are read back. Any failure in this case is printed, and
                    // message keeps the value it had at that point.
                    Properties retVal=new Properties();
                    retVal.put("ORG_ID", this.orgid.toString());
                    CredentialUtil.getOrganisationCredential(this.orgid, retVal);
                    // uName is replaced by the stored value on every call, even by null.
                    this.uName=(String)retVal.get("USER_NAME");
                    this.domain=(String)retVal.get("DOMAIN_NAME");
                    String dm = null;
                    
                    // With no stored user, the MapiUtil name and the orgmgmt_null_user_missing
                    // text are used. The domain is prefixed without a null check, so a null domain
                    // and user admin give null\admin.
                    if(this.uName == null){
                        this.uName = MapiUtil.getUserName();
                        dm = this.domain+"\\"+this.uName;
                        this.message = rb.getString("erp.report.dependency_checker.orgmgmt_null_user_missing");
                        Object[] args = {dm};
                        MessageFormat formatter = new MessageFormat("");
                        // MessageFormat puts dm in place of {0}. Single quotes in the bundle text
                        // quote literal text, and an unbalanced brace makes applyPattern throw.
                        formatter.applyPattern(message);
                        this.message = formatter.format(args);
                    }
                    else{
                       // With a stored user, domain CORP and user admin give dm CORP\admin for the
                       // orgmgmt_user_missing text.
                       dm = this.domain+"\\"+this.uName;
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
           case ModuleExceptionType.QUEUE_PREVILEGE_ISSUE:
               this.message =rb.getString("erp.report.dependency_checker.emailqueue_insufficient_privilege");
                break; 
            case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING:
                this.message = rb.getString("erp.report.dependency_checker.cas.test_user_missing");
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
            case ModuleExceptionType.REMOTE_POWERSHELL_TIMEOUT_ISSUE:
                this.message = rb.getString("erp.report.dependency_checker.powershell_issue_timeout");
                break;  
            // 411 here is NO_DAG_AVALIABLE. CANNOT_EXECUTE_COMMANDS_USING_TEST_USER has the same
            // value, and Java forbids two equal case labels, so this switch cannot also list it.
            case ModuleExceptionType.NO_DAG_AVALIABLE:
                this.message = rb.getString("erp.report.dependency_checker.dag.dag_not_avaliable");
                break; 
            case ModuleExceptionType.NO_DAG_DATA_AVALIABLE:
                this.message = rb.getString("erp.report.dependency_checker.dag.no_data_present_in_dags");
                break;    
            case ModuleExceptionType.MONITORING_OTHER_EXCEPTION:
                // This is null when the three-int constructor set type 455, since only the string
                // constructor fills errorMsg.
                this.message = this.errorMsg;
                break; 
            case ModuleExceptionType.REMOTE_POWERSHELL_INSUFFICIENT_GPO_SETTINGS:
                this.message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.insufficient_GPO_Settings");
                break; 
            // Reached both for module name POWERSHELL_NOT_INSTALLED and when the string
            // constructor failed before assigning type, since both leave type at 0.
            case ModuleExceptionType.REMOTE_POWERSHELL_NOT_INSTALLED:
                this.message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver_powershell_not_installed");
                break;
        }
            return this.message;
    }
    
}
