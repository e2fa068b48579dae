/*
 * Describes one Exchange audit dependency failure as type, errorType and severity. The string
 * constructor maps moduleName case-insensitively to a code and gives type and errorType the same
 * value. getMessage then picks the bundle message from type, while apiName and errorCode only
 * reach the log. Unknown names keep -1, -1 and 0 and get the generic unable_fetch_data message.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditExchangeModuleException extends ModuleException {

    protected int type;
    protected int errorType;
    protected int severity;
    Long orgId;
    protected String message;
    /**
     * Created empty for each instance and returned as the same table by getAdditionalInfoMap, so
     * caller additions persist on the exception.
     */
    protected Hashtable additionalInfo = new Hashtable();
    private static Logger logger = Logger.getLogger( "GatheringLogger" );

    /**
     * Takes the three numbers as given and leaves orgId unset, although getMessage still passes
     * orgId to the org-name lookup.
     */
    public AuditExchangeModuleException( int type, int errorType, int severity ) {
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }

    /**
     * moduleName must be non-null. Example: "one_server" yields 102, 102 and 2, which getMessage
     * renders with DL_configured_only. NO_DATA uses 601, the same number and bundle key as
     * AuditDCModuleException.
     */
    public AuditExchangeModuleException( String moduleName, String apiName, String errorCode, Long orgId ) {
        int type = -1;
        int errorType = -1;
        int severity = 0;
        this.orgId = orgId;
        logger.log(Level.INFO,  "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
        if(moduleName.equalsIgnoreCase("ACCESS_ERROR")){
            type  = 100;
            errorType=100;
            severity=0;
        } else if (moduleName.equalsIgnoreCase("DL_CONFIG")){
        	type  = 106;
            errorType=106;
            severity=1;
        }
        else if (moduleName.equalsIgnoreCase("ONE_SERVER")){
        	type  = 102;
            errorType=102;
            severity=2;
        }
        else if (moduleName.equalsIgnoreCase("SERVER_UNADDED")){
        	type  = 107;
            errorType=107;
            severity=2;
        }
        else if (moduleName.equalsIgnoreCase("ALL_UNADDED")){
        	type  = 108;
            errorType=108;
            severity=1;
        }
        else if (moduleName.equalsIgnoreCase("NO_DATA")){
        	type  = 601;
            errorType=601;
            severity=2;
        }
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }

    public Hashtable getAdditionalInfoMap() {
        return additionalInfo;
    }

    public int getType() {
        return type;
    }

    public int getErrorType() {
        return errorType;
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * Overwrites message on each call. Code 108 appends the quoted org name, and 100 appends an
     * HTML link carrying orgId to the ExchangeServer tab of the audit configuration page. Code 106
     * maps to DL_not_configured, while 102 maps to DL_configured_only.
     */
    public String getMessage( ResourceBundle rb ) {
    	String orgName=OrgSettingsUtil.getOrgName( orgId );
        switch ( type ){
        case 100:
            message = rb.getString( "erp.report.dependency_checker.invalid_credential_Exch_Server" )+"<a class='blacklinktxt' href='ServerConfiguration.do?methodToCall=getHeader&TAB=ExchangeServer&selectedTab=audit&OrgId="+orgId+"&init=true'>Audit Configuration</a> page. Please enter valid credentials.";
            break;
        case 106:
        	 message = rb.getString( "erp.report.dependency_checker.DL_not_configured" );
        	 break;
        case 102:
        	 message = rb.getString( "erp.report.dependency_checker.DL_configured_only" );
        	 break;
        case 107:
            message = rb.getString( "erp.report.dependency_checker.unadded" );
            break;
        case 108:
        	 message = rb.getString( "erp.report.dependency_checker.all_unadded" )+": '"+orgName+"'";
        	 break;
        case 601:
            message = rb.getString( "erp.report.dependency_checker.no_data" );
            break;
        default:
            message = rb.getString( "erp.report.module_exception.group.unable_fetch_data" );
            break;
        }
        return message;
    }
}
