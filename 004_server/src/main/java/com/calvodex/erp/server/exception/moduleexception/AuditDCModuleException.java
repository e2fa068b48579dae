/*
 * Maps an audit domain-controller configuration state, given as a module name, to a numeric type,
 * error type and severity, and later to a localized message that sometimes contains HTML. One
 * constructor takes the three numbers directly. The other derives them from moduleName, with type
 * and errorType always equal. getMessage switches on type alone and ignores errorType and
 * severity.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditDCModuleException extends ModuleException
{
    protected int type;
    protected int errorType;
    protected int severity;
    Long orgId;
    protected String message;
    protected Hashtable additionalInfo;
    private static Logger logger;
    
    /**
     * Sets the numbers as given and leaves orgId null, so getMessage passes a null org id to
     * OrgSettingsUtil.getOrgName.
     */
    public AuditDCModuleException(final int type, final int errorType, final int severity) {
        this.additionalInfo = new Hashtable();
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }
    
    /**
     * Module names are matched case-insensitively, and apiName and errorCode are only logged. An
     * unmatched name leaves type and errorType at -1 with severity 0, which getMessage answers
     * with the generic unable-to-fetch text. For example, "sacl_config" gives type 4, errorType 4
     * and severity 1.
     */
    public AuditDCModuleException(final String moduleName, final String apiName, final String errorCode, final Long orgId, final String gatheringType) {
        this.additionalInfo = new Hashtable();
        // If moduleName is null, equalsIgnoreCase throws inside this try and the exception is
        // printed. The three fields then keep their Java default of 0, so the object is still
        // built and reports the default message.
        try {
            int type = -1;
            int errorType = -1;
            int severity = 0;
            EmpUtil.logging(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode, gatheringType);
            this.orgId = orgId;
            if (moduleName.equalsIgnoreCase("BOTH_CONFIG")) {
                type = 2;
                errorType = 2;
                severity = 1;
            }
            else if (moduleName.equalsIgnoreCase("SACL_CONFIG")) {
                type = 4;
                errorType = 4;
                severity = 1;
            }
            else if (moduleName.equalsIgnoreCase("GPO_CONFIG")) {
                type = 3;
                errorType = 3;
                severity = 1;
            }
            else if (moduleName.equalsIgnoreCase("ACCESS_ERROR")) {
                type = 705;
                errorType = 705;
                severity = 0;
            }
            else if (moduleName.equalsIgnoreCase("DOMAIN_UNADDED")) {
                type = 5;
                errorType = 5;
                severity = 2;
            }
            else if (moduleName.equalsIgnoreCase("ALL_UNADDED")) {
                type = 7;
                errorType = 7;
                severity = 1;
            }
            else if (moduleName.equalsIgnoreCase("ONE_DOMAIN")) {
                type = 1;
                errorType = 1;
                severity = 2;
            }
            else if (moduleName.equalsIgnoreCase("NO_DATA")) {
                type = 601;
                errorType = 601;
                severity = 2;
            }
            else if (moduleName.equalsIgnoreCase("CONFIG_PARTITION_SACL_CONFIG")) {
                type = 99;
                errorType = 99;
                severity = 2;
            }
            this.type = type;
            this.errorType = errorType;
            this.severity = severity;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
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
    public String getMessage(final ResourceBundle rb) {
        // The org name is looked up on every call, though only type 7 puts it into the text.
        final String orgName = OrgSettingsUtil.getOrgName(this.orgId);
        switch (this.type) {
            case 705: {
                // Type 705 places an HTML link to the domain controller tab of audit settings
                // between localized pieces, so the returned text contains markup.
                this.message = rb.getString("erp.report.dependency_checker.invalid_credential_Domains") + "<a class='blacklinktxt' href='#/audit/auditsettings?TAB=DomainController&init=true'>" + rb.getString("erp.audit.audit.configuration") + "</a> " + rb.getString("erp.report.dependency_checker.page") + ". " + rb.getString("audit.admin.please_enter_valid_credentials");
                break;
            }
            case 601: {
                this.message = rb.getString("erp.report.dependency_checker.no_data");
                break;
            }
            case 2: {
                this.message = rb.getString("erp.report.dependency_checker.configure_GPO_SACL");
                break;
            }
            case 3: {
                this.message = rb.getString("erp.report.dependency_checker.configure_GPO");
                break;
            }
            case 4: {
                this.message = rb.getString("erp.report.dependency_checker.configure_SACL");
                break;
            }
            case 5: {
                this.message = rb.getString("erp.report.dependency_checker.unadded");
                break;
            }
            case 7: {
                this.message = rb.getString("erp.report.dependency_checker.all_unadded") + ": '" + orgName + "'";
                break;
            }
            case 1: {
                this.message = rb.getString("erp.report.dependency_checker.domain_configured_only");
                break;
            }
            case 99: {
                this.message = rb.getString("erp.report.dependency_checker.configure_configuration_partition_SACL");
                break;
            }
            // Reached for -1 and for any type given to the numeric constructor that has no case
            // here, such as 0.
            default: {
                this.message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
                break;
            }
        }
        return this.message;
    }
    
    static {
        AuditDCModuleException.logger = Logger.getLogger("GatheringLogger");
    }
}
