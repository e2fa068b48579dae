/*
 * Turns a module-name code reported by a monitoring task into a numeric type, error type and
 * severity, and later turns that type into display text read from a ResourceBundle. The
 * four-argument constructor compares moduleName case-insensitively against fixed strings, and
 * getMessage switches on the resulting type, so a type only yields text if it has a case there.
 * The organisation id kept from construction feeds the credential lookups in getAdditionalInfoMap
 * and in the PREVILEGE_ISSUE message.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.CredentialUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorClientAccessServerException extends ModuleException{
	/**
	 * Left at -1 by the four-argument constructor when moduleName matches no branch, which makes
	 * getMessage select no case.
	 */
	protected int type; 
	protected int errorType;
	protected int severity;
	/**
	 * Holds the result of the last getMessage call; a type with no case returns this unchanged,
	 * which is null if no earlier call set it.
	 */
	protected String message;
	protected Hashtable additionalInfo = new Hashtable();
	/**
	 * uName is static, so every instance shares it. getMessage resolves the PREVILEGE_ISSUE user
	 * name into a local variable and does not write this field.
	 */
	protected static String uName;
	protected  Long orgid;
	protected String domain;
	/**
	 * Set from apiName only for code "455"; getMessage returns it instead of a bundle string.
	 */
	protected String errorMsg;
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Leaves orgid null, so in getMessage the PREVILEGE_ISSUE case throws at orgid.toString(), the
	 * catch prints it, and message keeps its earlier value.
	 */
	public MonitorClientAccessServerException(int type, int errorType, int severity){
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}
	/**
	 * moduleName must be non-null because every branch calls equalsIgnoreCase on it; errorCode is
	 * only logged. Each branch gives type and errorType the same value and assigns the severity
	 * field directly. Example: "404" gives type 404 (PREVILEGE_ISSUE) and severity ERROR, while
	 * "999" leaves both codes at -1 and severity at its default 0, which equals ERROR.
	 */
	public MonitorClientAccessServerException(String moduleName,String apiName,String errorCode, Long orgId)
	{	int type = -1;
	    int errorType = -1;
	    this.orgid = orgId;
	    logger.log(Level.INFO,"Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
		if(moduleName.equalsIgnoreCase("BOTH_NET_PS")){
		 type = ModuleExceptionType.BOTH_NOT_INSTALLED;
  		 errorType = ModuleExceptionType.BOTH_NOT_INSTALLED;
  		 this.severity = ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("POWER_SHELL")){
		 type = ModuleExceptionType.POWERSHELL_NOT_INSTALLED;
  		 errorType = ModuleExceptionType.POWERSHELL_NOT_INSTALLED;
  		 severity = ModuleExceptionType.WARNING ;
		}else if(moduleName.equalsIgnoreCase("DOT_NET")){
		 type = ModuleExceptionType.DOTNET_NOT_INSTALLED;
		 errorType = ModuleExceptionType.DOTNET_NOT_INSTALLED;
		 severity = ModuleExceptionType.WARNING ;
		}
		else if(moduleName.equalsIgnoreCase("0")){
			type = ModuleExceptionType.DATA_GATHERING_RUNNING;
			errorType = ModuleExceptionType.DATA_GATHERING_RUNNING;
			severity = ModuleExceptionType.INFO ;
		}
		else if(moduleName.equalsIgnoreCase("402")) {
			type = ModuleExceptionType.POWERSHELL_ISSUE;
			errorType = ModuleExceptionType.POWERSHELL_ISSUE;
			severity = ModuleExceptionType.ERROR;
		 
		}
		
		 else if(moduleName.equalsIgnoreCase("404")) {
				type = ModuleExceptionType.PREVILEGE_ISSUE;
				errorType = ModuleExceptionType.PREVILEGE_ISSUE;
				severity = ModuleExceptionType.ERROR;
		 }
		 else if(moduleName.equalsIgnoreCase("405")) {
				// MONITORING_INVALID_CREDENTIAL has the value 405, so this code keeps its number
				// as the type.
				type = ModuleExceptionType.MONITORING_INVALID_CREDENTIAL;
				errorType = ModuleExceptionType.MONITORING_INVALID_CREDENTIAL;
				severity = ModuleExceptionType.ERROR;
			 
	     }
		 else if(moduleName.equalsIgnoreCase("409")) {
				type = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
				errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
				severity = ModuleExceptionType.WARNING;
	     }else if(moduleName.equalsIgnoreCase("411")) {
				type = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER;
				errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER;
				severity = ModuleExceptionType.WARNING;
				}
		 
		 else if(moduleName.equalsIgnoreCase("410")) {
		   type = ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE;
		   errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE;
		   severity = ModuleExceptionType.INFO ;
		}
		else if(moduleName.equalsIgnoreCase("451")) {
		   type = ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION;
		   errorType = ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION;
		   severity = ModuleExceptionType.INFO ;
		}  
		else if(moduleName.equalsIgnoreCase("EMPTY_DATA_TABLE")) {
			type = ModuleExceptionType.NO_DATA;
			errorType = ModuleExceptionType.NO_DATA;
			severity = ModuleExceptionType.INFO;
		}
		else if(moduleName.equalsIgnoreCase("412")) {
			// Code "412" maps to TEST_USER_CREATED, whose value is 454, not 412.
			type = ModuleExceptionType.TEST_USER_CREATED;
			errorType = ModuleExceptionType.TEST_USER_CREATED;
			severity = ModuleExceptionType.INFO;
		}
		else if(moduleName.equalsIgnoreCase("455")) {
			type = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
			errorType = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
			severity = ModuleExceptionType.ERROR;
			errorMsg = apiName;
		}   
	 
		// The locals are copied here so that every path, the no-match path included, writes both
		// fields.
		this.type = type;
		this.errorType = errorType;  
	}
	
	public Hashtable getAdditionalInfoMap()
    {
         try
         {
             Hashtable credentialMap = com.calvodex.erp.server.util.CredentialUtil.getOrgCredentialsMap(orgid);
             if(credentialMap.get("userName") != null )
                 this.additionalInfo.put("USER_NAME", (String)credentialMap.get("domainName")+"\\"+(String)credentialMap.get("userName"));
             else
                 this.additionalInfo.put("USER_NAME", "");
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
         }
         return this.additionalInfo;
    }
	/**
	 * @return exception type
	 */
	public int getType(){
		return this.type;
	}
	
	/**
	 * @return error type
	 */
	public int getErrorType(){
		return this.errorType;
	}
	
	/**
	 * @return severity of the exception Error,Warning,Info
	 */
	public int getSeverity(){
		return this.severity;
	}
	
	/**
	 * returns the error message from resource bundle
	 * MessageFormat can be used to set dynamic value to the message if required using {0}, {1} etc.
	 */
	public String getMessage(ResourceBundle rb){
		// Each case reads one fixed bundle key; rb.getString throws MissingResourceException if
		// the key is absent from the bundle.
		switch (this.type){
		
		case ModuleExceptionType.POWERSHELL_NOT_INSTALLED:
			this.message = rb.getString("erp.report.dependency_checker.PS_not_installed");
			break;
			
		case ModuleExceptionType.DOTNET_NOT_INSTALLED:
			this.message = rb.getString("erp.report.dependency_checker.dot_not_installed");
			break;
			
		case ModuleExceptionType.BOTH_NOT_INSTALLED:
			this.message = rb.getString("erp.report.dependency_checker.both_not_installed");
			break;
		case ModuleExceptionType.DATA_GATHERING_RUNNING:
			this.message = rb.getString("erp.report.dependency_checker.cas.running");
			break;	
			
		case ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION:
			this.message = rb.getString("erp.report.dependency_checker.ps_remoting_transport_exception");
			break;
		case ModuleExceptionType.POWERSHELL_ISSUE:
			this.message = rb.getString("erp.report.dependency_checker.powershell_issue");
			break;
		
		case ModuleExceptionType.PREVILEGE_ISSUE:
			// Seeds retVal with ORG_ID, passes it to getOrganisationCredential, then reads
			// USER_NAME and DOMAIN_NAME back from it. Any exception is printed and leaves message
			// unchanged.
			try{
				Properties retVal = new Properties();
				retVal.put("ORG_ID", this.orgid.toString());
				CredentialUtil.getOrganisationCredential(this.orgid,retVal);
				String uName =(String) retVal.get("USER_NAME");
				domain = (String) retVal.get("DOMAIN_NAME");
				if(uName==null){
					uName = com.calvodex.erp.server.util.MapiUtil.getUserName();
					String userDomain = domain+"\\"+uName;

					this.message = MessageFormat.format(rb.getString("erp.report.dependency_checker.orgmgmt_null_user_missing"),userDomain);
				}
				else{
					String userDomain = domain+"\\"+uName;
					this.message = MessageFormat.format(rb.getString("erp.report.dependency_checker.orgmgmt_user_missing"),userDomain);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
			
		case ModuleExceptionType.MONITORING_INVALID_CREDENTIAL:
			this.message = rb.getString("erp.report.dependency_checker.wrong_credentials");
			break ;
			
		case ModuleExceptionType.MONITORING_OTHER_EXCEPTION:
			this.message = this.errorMsg;
			break ;
			
		case ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE:
			this.message = rb.getString("erp.report.dependency_checker.cannot_execute_command_server_version_issue");
			break;	

		case ModuleExceptionType.NO_DATA:
			// Joins two bundle strings with no separator between them.
			this.message = rb.getString("erp.report.dependency_checker.ps_no_data")+rb.getString("erp.report.dependency_checker.data_unavailable_monitor");
			break;
			
		case ModuleExceptionType.TEST_USER_CREATED:
			this.message = rb.getString("erp.report.dependency_checker.wait.for.datagathering");
			break;
			
		case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING:
			this.message = rb.getString("erp.report.dependency_checker.cas.test_user_missing");
			break;
			
		case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER:
			this.message = rb.getString("erp.report.dependency_checker.cas.test_user_error");
			break;	
		}
		// Returns the field, so for an unmatched type the caller gets the previous call's text or
		// null.
		return this.message;
	}

}
