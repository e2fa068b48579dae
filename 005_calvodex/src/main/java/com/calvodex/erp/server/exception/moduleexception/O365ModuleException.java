/*
 * Models a dependency error raised while gathering cloud-mailbox data, reducing a module name, API
 * name and error code to numeric type, error-type and severity codes. Callers read these codes
 * through the getters and pass a ResourceBundle to getMessage, which picks the localized text from
 * the type code alone.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ModuleException extends ModuleException {
	protected int type;
	protected int errorType;
	protected int severity;
	protected String message;
	protected Hashtable additionalInfo = new Hashtable();
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Any module other than the two matched here keeps type -1, errorType -1 and severity 0, so
	 * getMessage falls to its default text. The PrepareRemotePowerShell branch maps only PSInvoke
	 * 405 to type 1 and PSInvoke 402 to type 2, and leaves other codes at -1.
	 */
	public O365ModuleException(String moduleName, String apiName, String errorCode) {
        int type = -1;
        int errorType = -1;
        int severity = 0;
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " " + "Construcing Dependency Exception for " + "module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
        if (moduleName.equalsIgnoreCase("CONFIGURATION")) {
            type = 901;
            errorType = 901;
            severity = 2;
        } else if (moduleName.equalsIgnoreCase("PrepareRemotePowerShell")) {
            if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("405")) {
                type = 1;
            } else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("402")) {
                type = 2;
            }
            // errorType mirrors type here, so a PSInvoke 405 gives type 1 and errorType 1.
            errorType = type;
            severity = 0;
        } 
        
        // The earlier assignments go to locals of the same names, so the fields are set only by
        // these three lines.
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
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

		// The chosen text is also kept in the message field and returned, so each call overwrites
		// the previous text. For example, type 901 gives the not-configured text, and -1 gives the
		// generic text.
		switch (this.type) {
            case 1:
              this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.logon_failure");
              break;  
            case 2:
              this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
              break;
              
            case 901:
                this.message = rb.getString("erp.report.dependency_checker.o365.not_configured");
                break;
            
            default:
              this.message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
              break;
          } 
		  
		
		return this.message;

	}

}
