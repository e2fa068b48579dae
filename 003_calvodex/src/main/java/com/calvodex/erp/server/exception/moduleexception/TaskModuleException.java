/*
 * Turns a failed task dependency into codes and a localized message. Only the module name SCHEDULE
 * is recognized, giving type and errorType 501 with severity 2; anything else yields -1, -1 and 0,
 * which the second log line records. getMessage returns the not-scheduled text for 501 and a
 * generic unable-to-fetch text otherwise.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskModuleException extends ModuleException {

    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Long orgId;
    /**
     * Never filled in this class, so getAdditionalInfoMap returns an empty map.
     */
    protected Hashtable additionalInfo = new Hashtable();
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * moduleName must be non-null since equalsIgnoreCase is called on it; apiName and errorCode
     * are only logged.
     */
    public TaskModuleException(String moduleName, String apiName, String errorCode, Long orgId) {
        int type = -1;
        int errorType = -1;
        int severity = 0;
        this.orgId = orgId;
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Constructing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
        if (moduleName.equalsIgnoreCase("SCHEDULE")) {
            type = 501;
            errorType = 501;
            severity = 2;
        }
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " type - " + type + ", errorType - " + errorType + ", severity - " + severity);
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }
    
    @Override
    public Hashtable getAdditionalInfoMap() {
        return additionalInfo;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getErrorType() {
        return errorType;
    }

    @Override
    public int getSeverity() {
        return severity;
    }

    @Override
    public String getMessage(ResourceBundle rb) {
        // The default case means a bundle key is chosen for every type, including -1.
        switch(type){
            case 501 :
                message = rb.getString("erp.report.dependency_checker.task_not_scheduled");
                break;
            default :
                message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
        }
        return message;
    }
    
}
