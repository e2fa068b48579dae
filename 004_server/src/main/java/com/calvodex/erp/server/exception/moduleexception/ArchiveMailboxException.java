/*
 * Dependency exception for an archive-mailbox check; its type is fixed at construction from the
 * module name, and its message is looked up from a resource bundle by that type.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveMailboxException extends ModuleException
{
    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Long orgId;
    protected Hashtable additionalInfo;
    private static Logger logger;
    
    /**
     * Only the module name affects the result: "Archive Mailbox Size", in any letter case, gives
     * type and errorType 502, and anything else leaves both at -1. Severity is 1 either way.
     * apiName and errorCode are only logged.
     */
    public ArchiveMailboxException(final String moduleName, final String apiName, final String errorCode, final Long orgId) {
        this.additionalInfo = new Hashtable();
        int type = -1;
        int errorType = -1;
        int severity = 1;
        this.orgId = orgId;
        ArchiveMailboxException.logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Constructing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
        if (moduleName.equalsIgnoreCase("Archive Mailbox Size")) {
            type = 502;
            errorType = 502;
            severity = 1;
        }
        ArchiveMailboxException.logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " type - " + type + ", errorType - " + errorType + ", severity - " + severity);
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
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
    public Hashtable getAdditionalInfoMap() {
        return this.additionalInfo;
    }
    
    @Override
    public String getMessage(final ResourceBundle rb) {
        // Only type 502 sets the message. For type -1 the switch does nothing, and the message
        // field is returned as it stands; this class's constructor never assigns it.
        switch (this.type) {
            case 502: {
                this.message = rb.getString("erp.report.dependency_checker.retrieve_archive_state_disabled");
                break;
            }
        }
        return this.message;
    }
    
    static {
        ArchiveMailboxException.logger = Logger.getLogger("GatheringLogger");
    }
}
