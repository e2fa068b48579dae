/*
 * Maps storage monitoring outcomes to fixed codes and localized messages. The string constructor
 * compares moduleName with four known names and, on a match, sets type and errorType to the same
 * code and severity to 2; otherwise type and errorType stay -1. getMessage switches on that code
 * to choose a resource bundle key.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StorageMonitorException extends ModuleException{
    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Hashtable additionalInfo = new Hashtable();
    protected static String uName;
    protected Long orgid;
    protected String domain;
    private static Logger logger = Logger.getLogger("GatheringLogger");
    public StorageMonitorException(int type, int errorType, int severity){
	this.type = type;
	this.errorType = errorType;
	this.severity = severity;
        
    }
    public StorageMonitorException(String moduleName, String apiName, String errorCode, Long orgId){
        int type = -1;
	int errorType = -1;
        orgid = orgId;
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Constructing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
		if(moduleName.equalsIgnoreCase("MONITOR_NO_DATA")){
            type = 602;
            errorType = 602;
			// No local severity is declared, so this writes the field directly; unmatched names
			// leave it at the int default of zero.
			severity = 2;
		}
		else if(moduleName.equalsIgnoreCase("0")){
            // The literal module name 0 selects code 65, which gives the monitoring-running
            // message.
            type = 65;
            errorType = 65;
			severity = 2;
		}
		else if(moduleName.equalsIgnoreCase("MONITOR_EXCEPTION")){
            type = 603;
            errorType = 603;
			severity = 2;
		}
		else if(moduleName.equalsIgnoreCase("Data_Unavailable")){
            type = 604;
            errorType = 604;
			severity = 2;
		}
        this.type = type;
	this.errorType = errorType;
	this.severity = severity;
    }
    
    @Override
    public Hashtable getAdditionalInfoMap() {
      // The map is never filled in this class, so callers get it empty.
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
        // There is no default case, so for -1 or any other code the message field is returned as
        // it stands, null unless set earlier.
        switch(type){
            case 65 : 
                message = rb.getString("erp.report.dependency_checker.storage_monitoring.running");
                break;
            case 602:
                message = rb.getString("erp.report.common.info_msg_for_storage_monitor_data_gathering_not_performed");
                break;
            case 603:
                message = rb.getString("erp.report.dependency_checker.error_during_collection");
                break;
            case 604 :
                message = rb.getString("erp.report.common.info_msg_for_storage_monitor_no_data_available");
                break;
        }
        return message;
    }
}
