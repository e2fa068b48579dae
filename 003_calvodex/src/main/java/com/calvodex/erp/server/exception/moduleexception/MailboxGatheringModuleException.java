/*
 * Classifies a mailbox gathering failure from its module, API and error code into type and
 * error-type codes, and renders a localized message. Only the GetMailBoxEnabledUsers module sets a
 * type, and that type is always 1; the API name and error code then choose the error type.
 * Severity stays 0, and additionalInfo is not filled by this class.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailboxGatheringModuleException extends ModuleException{

  protected int type;
  protected int errorType;
  protected int severity;
  protected String message;
  protected Hashtable additionalInfo = new Hashtable();

  private static Logger logger = Logger.getLogger("GatheringLogger");

	public MailboxGatheringModuleException(int type, int errorType, int severity){
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

  public MailboxGatheringModuleException(String moduleName, String apiName, String errorCode, Long orgId){
    int type = -1;
    int errorType = -1;
    int severity = 0;
 
    logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);


    // Any other module leaves type and errorType at -1. For ADsOpenObject, only the code 8007052e,
    // matched case-insensitively, gives error type 0; any other code gives 2.
    if(moduleName.equalsIgnoreCase("GetMailBoxEnabledUsers")){
      if(apiName.equalsIgnoreCase("ADsOpenObject")){
        if(errorCode.equalsIgnoreCase("8007052e")){
          type = 1;
          errorType = 0; // Invalid Credential
        }else{
          type = 1;
          errorType = 2; // Unauthorized cred 
        }
      }else if(apiName.equalsIgnoreCase("Mailbox_Check")){
        type = 1;
        errorType = 1; // no mailbox for mapi user
      }else{
        type = 1; // Default error
        errorType = 1;
      }
    }

		this.type =  type;
		this.errorType = errorType;
		this.severity = severity;
  }

	public Hashtable getAdditionalInfoMap(){
		return additionalInfo;  
	}

	public int getType(){
		return this.type;
	}

	public int getErrorType(){
		return this.errorType;
	}
	
	public int getSeverity(){
		return this.severity;
	}

	/**
	 * Every branch ends by loading unable_fetch_data, so that text is returned for all types and
	 * error types. The earlier lookup in each inner case still runs, so its key must exist in the
	 * bundle or getString throws.
	 */
	public String getMessage(ResourceBundle rb){
    switch(type){
    case 1: switch(errorType){
              case 0: message = rb.getString("erp.report.dependency_checker.invalid_credential");
                      message = rb.getString("erp.report.dependency_checker.unable_fetch_data"); 
                      break;
              case 1: message = rb.getString("erp.taskScheduling.getMAPIProfileData.no_mailbox_for_the_mapi_user_given_text");
                      message = rb.getString("erp.report.dependency_checker.unable_fetch_data"); 
                      break; 
              case 2: message = rb.getString("erp.report.dependency_checker.unauthorized_credential");
                      message = rb.getString("erp.report.dependency_checker.unable_fetch_data"); 
                      break;  
              default: message = rb.getString("erp.report.dependency_checker.unable_fetch_data"); 
                      break; 
            } 
            break;
    default: message = rb.getString("erp.report.dependency_checker.unable_fetch_data");
		}

		return message;
	}
}
