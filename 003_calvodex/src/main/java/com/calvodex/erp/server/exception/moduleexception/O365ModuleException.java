/*
 * Maps a reported collection failure, given by module, API and error code, to a type, error type
 * and severity that getMessage turns into resource-bundle text.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365ModuleException extends ModuleException
{
    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Hashtable additionalInfo = new Hashtable();
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    public O365ModuleException(String moduleName , String apiName , String errorCode){
    	// Unmatched input keeps type and errorType -1 and severity 0, which getMessage answers
    	// with the generic fetch-failure text.
    	int type = -1;
    	int errorType = -1;
    	int severity = 0;
    	logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
    	// A CONFIGURATION failure is matched on the module name alone, whatever the API and error
    	// code.
    	if(moduleName.equalsIgnoreCase("CONFIGURATION")){
    		type = 901;
    		errorType = 901;
    		severity = 2;
    	}
    	else if(moduleName.equalsIgnoreCase("PrepareRemotePowerShell")){
    		// Only PSInvoke with code 405 or 402 is mapped; any other API or code keeps type -1,
    		// and the next assignment copies that into errorType.
    		if(apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("405")){//logon failure
    			type = 1;
    		}
    		else if(apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("402")){//network error
    			type = 2;
    		}
    		
    		errorType = type;
    		severity = 0;
    	}
    	this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }
    
    @Override
    public Hashtable getAdditionalInfoMap() {
    	// Returns the same map each time; nothing in this class adds to it, so it is empty unless
    	// a caller fills it.
    	return additionalInfo;
    }

    
    @Override
    public int getType(){
       return type;
    }
    
    @Override
    public int getErrorType(){
       return errorType;
    }
    
    @Override
    public int getSeverity(){
       return severity;
    }
    
    @Override
    public String getMessage(ResourceBundle rb){
      switch(type){
	      case 901:
	      		message = rb.getString("erp.report.dependency_checker.no_data");
	      	break;
      
          case 1:
        	  message = rb.getString("erp.report.dependency_checker.powershell.errormsg.logon_failure");
          break;
          
          case 2: 
        	  message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");          
          break;

          default:
    	 message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
         break;
      }
      return message;
    }
}
