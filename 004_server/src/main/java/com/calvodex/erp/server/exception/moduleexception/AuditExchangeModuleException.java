/*
 * Maps an Exchange-auditing configuration state, or a directory API failure, to a numeric type,
 * error type and severity, and later to a localized message chosen by type. The string constructor
 * checks moduleName first and falls back to apiName and errorCode only when no module name
 * matches. getMessage narrows type 1 further by errorType.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditExchangeModuleException extends ModuleException
{
    protected int type;
    protected int errorType;
    protected int severity;
    Long orgId;
    protected String message;
    protected Hashtable additionalInfo;
    private static Logger logger;
    
    /**
     * Takes the numbers as given and leaves orgId null, which getMessage then passes to
     * OrgSettingsUtil.
     */
    public AuditExchangeModuleException(final int type, final int errorType, final int severity) {
        this.additionalInfo = new Hashtable();
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }
    
    /**
     * A module name matched case-insensitively gives equal type and errorType; for example,
     * "DL_CONFIG" gives 106, 106 and severity 1. Otherwise, for apiName ADsOpenObject, error code
     * 8007203a gives type 1 with errorType 2, and 8007052e gives 0 and 0, with severity staying 0.
     * Every other combination leaves -1, -1 and 0.
     */
    public AuditExchangeModuleException(final String moduleName, final String apiName, final String errorCode, final Long orgId, final String gatheringType) {
        this.additionalInfo = new Hashtable();
        // A null moduleName, a null apiName reached after no module name matched, or a null
        // errorCode with ADsOpenObject throws inside this try. The exception is printed and the
        // three fields stay at 0.
        try {
            int type = -1;
            int errorType = -1;
            int severity = 0;
            this.orgId = orgId;
            EmpUtil.logging(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode, gatheringType);
            if (moduleName.equalsIgnoreCase("ACCESS_ERROR")) {
                type = 100;
                errorType = 100;
                severity = 0;
            }
            else if (moduleName.equalsIgnoreCase("DL_CONFIG")) {
                type = 106;
                errorType = 106;
                severity = 1;
            }
            else if (moduleName.equalsIgnoreCase("ONE_SERVER")) {
                type = 102;
                errorType = 102;
                severity = 2;
            }
            else if (moduleName.equalsIgnoreCase("SERVER_UNADDED")) {
                type = 107;
                errorType = 107;
                severity = 2;
            }
            else if (moduleName.equalsIgnoreCase("ALL_UNADDED")) {
                type = 108;
                errorType = 108;
                severity = 1;
            }
            else if (moduleName.equalsIgnoreCase("NO_DATA")) {
                type = 601;
                errorType = 601;
                severity = 2;
            }
            else if (apiName.equalsIgnoreCase("ADsOpenObject")) {
                if (errorCode.equalsIgnoreCase("8007203a")) {
                    type = 1;
                    errorType = 2;
                }
                else if (errorCode.equalsIgnoreCase("8007052e")) {
                    type = 0;
                    errorType = 0;
                }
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
        final String orgName = OrgSettingsUtil.getOrgName(this.orgId);
        switch (this.type) {
            case 100: {
                // Only the first part is localized; the link text and the closing sentence are
                // fixed English and contain HTML markup.
                this.message = rb.getString("erp.report.dependency_checker.invalid_credential_Exch_Server") + "<a class='blacklinktxt' href='#/audit/auditsettings?TAB=ExchangeServer'>Audit Configuration</a> page. Please enter valid credentials.";
                break;
            }
            case 601: {
                this.message = rb.getString("erp.report.dependency_checker.no_data");
                break;
            }
            case 106: {
                this.message = rb.getString("erp.report.dependency_checker.DL_not_configured");
                break;
            }
            case 102: {
                this.message = rb.getString("erp.report.dependency_checker.DL_configured_only");
                break;
            }
            case 107: {
                this.message = rb.getString("erp.report.dependency_checker.unadded");
                break;
            }
            case 108: {
                this.message = rb.getString("erp.report.dependency_checker.all_unadded") + ": '" + orgName + "'";
                break;
            }
            // Type 1 with errorType 2 gets the not-operational text. Type 1 with any other
            // errorType leaves the message field unchanged, which is null on a fresh instance.
            case 1: {
                switch (this.errorType) {
                    case 2: {
                        this.message = rb.getString("erp.report.module_exception.group.object_not_operational");
                        break;
                    }
                }
                break;
            }
            // Covers -1 and 0, so the 8007052e case above and a failed construction both yield the
            // generic unable-to-fetch text.
            default: {
                this.message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
                break;
            }
        }
        return this.message;
    }
    
    static {
        AuditExchangeModuleException.logger = Logger.getLogger("GatheringLogger");
    }
}
