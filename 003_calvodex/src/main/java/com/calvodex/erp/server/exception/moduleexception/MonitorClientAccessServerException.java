/*
 * Turns a dependency or monitoring failure reported while gathering client access server data into
 * an exception carrying type, errorType and severity, then renders it as localized text. The
 * four-argument constructor maps a module name string to one ModuleExceptionType code. getMessage
 * switches on that code and reads a key from the caller's ResourceBundle; for PREVILEGE_ISSUE it
 * also looks up the organisation credential to name the user. The getters read the fields set at
 * construction, and message keeps its value between getMessage calls.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.MapiUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorClientAccessServerException extends ModuleException{

	/**
	 * getMessage switches on type. The string constructor gives errorType the same value, but the
	 * int constructor may store a different one.
	 */
	protected int type;
	protected int errorType;
	protected int severity;
	protected String message;
	/**
	 * getAdditionalInfoMap returns this table by reference, and nothing in this class adds entries
	 * to it.
	 */
	protected Hashtable additionalInfo = new Hashtable();	
	/**
	 * This field is static, so every instance and thread shares one value. Each getMessage call
	 * that takes the PREVILEGE_ISSUE branch overwrites it.
	 */
	protected static String uName;
	/**
	 * Only the string constructor sets orgid; after the int constructor it stays null.
	 */
	protected Long orgid;
	protected String domain;
	/**
	 * Set only for module name "455", from apiName, and then returned as the message text as it
	 * stands.
	 */
	protected String errorMsg;
	
	private static Logger logger = Logger.getLogger("GatheringLogger");

	public MonitorClientAccessServerException(int type,int errorType,int severity)
	{
		// The three codes are stored as given, with no check that they belong to any group.
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}
	
	public MonitorClientAccessServerException(String moduleName,String apiName,String errorCode, Long orgId)
	{
		// Module names are compared case-insensitively, in order, and errorCode appears only in
		// the log line. A null moduleName throws NullPointerException at the first comparison,
		// after logging. Unmatched names leave type and errorType at -1 and severity at its
		// default 0 (ERROR), and getMessage then matches no case.
		int type=-1,errorType=-1;
		this.orgid = orgId;
		//case constructed for different dependency exceptions classes
		logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);

		if(moduleName.equalsIgnoreCase("BOTH_NET_PS")){
			type=ModuleExceptionType.BOTH_NOT_INSTALLED; 
			errorType=ModuleExceptionType.BOTH_NOT_INSTALLED; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("POWER_SHELL")){
			type=ModuleExceptionType.POWERSHELL_NOT_INSTALLED; 
			errorType=ModuleExceptionType.POWERSHELL_NOT_INSTALLED; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("DOT_NET")){
			type=ModuleExceptionType.DOTNET_NOT_INSTALLED; 
			errorType=ModuleExceptionType.DOTNET_NOT_INSTALLED; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("0")){
			type=ModuleExceptionType.DATA_GATHERING_RUNNING; 
			errorType=ModuleExceptionType.DATA_GATHERING_RUNNING; 
			severity=ModuleExceptionType.INFO;
		}else if(moduleName.equalsIgnoreCase("402")){
			type=ModuleExceptionType.POWERSHELL_ISSUE; 
			errorType=ModuleExceptionType.POWERSHELL_ISSUE; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("404")){
			type=ModuleExceptionType.PREVILEGE_ISSUE; 
			errorType=ModuleExceptionType.PREVILEGE_ISSUE; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("405")){
			type=ModuleExceptionType.WRONG_CREDENTIALS;
			errorType=ModuleExceptionType.WRONG_CREDENTIALS; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("409")){
			type=ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING; 
			errorType= ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("411")){
			type=ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER; 
			errorType= ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER;
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("410")){
			type=ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE; 
			errorType=ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("451")){
			type=ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION; 
			errorType=ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION; 
			severity=ModuleExceptionType.WARNING;
		}else if(moduleName.equalsIgnoreCase("EMPTY_DATA_TABLE")){
			type = ModuleExceptionType.NO_DATA;
			errorType = ModuleExceptionType.NO_DATA;
			severity = ModuleExceptionType.INFO;
		} else if(moduleName.equalsIgnoreCase("412")){
			type=ModuleExceptionType.TEST_USER_CREATED; 
			errorType=ModuleExceptionType.TEST_USER_CREATED; 
			severity=ModuleExceptionType.INFO;
		} else if(moduleName.equalsIgnoreCase("455")){
			type= ModuleExceptionType.MONITORING_OTHER_EXCEPTION; 
			errorType = ModuleExceptionType.MONITORING_OTHER_EXCEPTION; 
			severity =  ModuleExceptionType.ERROR;
			errorMsg = apiName;
		} 


		// The branches write type and errorType to locals, so they reach the fields only here;
		// severity was written to the field directly.
		this.type=type;
		this.errorType=errorType;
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
	public int getErrorType(){
		return errorType;
	} 

	@Override
	public int getSeverity(){
		return severity;
	}

	@Override
	public String getMessage(ResourceBundle rb)
	{
		// The result goes into the message field before it is returned. A type with no case, such
		// as -1, returns whatever message already held, which is null on the first call. A missing
		// bundle key throws MissingResourceException to the caller, except inside the
		// PREVILEGE_ISSUE try.
		switch(type)
		{
		case ModuleExceptionType.BOTH_NOT_INSTALLED:                 //Both power shell and .net not installed
			message=rb.getString("erp.report.dependency_checker.both_not_installed"); 
			break;
		case ModuleExceptionType.DOTNET_NOT_INSTALLED:               //Dot net not installed
			message=rb.getString("erp.report.dependency_checker.dot_not_installed"); 
			break;
		case ModuleExceptionType.POWERSHELL_NOT_INSTALLED:			//Power shell not installed
			message=rb.getString("erp.report.dependency_checker.PS_not_installed"); 
			break;
		case ModuleExceptionType.DATA_GATHERING_RUNNING:        //Data gathering is runnig for the client access server
			message=rb.getString("erp.report.dependency_checker.cas.running");  
			break;
		case ModuleExceptionType.POWERSHELL_ISSUE:
			message=rb.getString("erp.report.dependency_checker.powershell_issue"); 
			break;
		case ModuleExceptionType.PREVILEGE_ISSUE:					
			try{

				// ORG_ID is put in first; after CredentialUtil.getOrganisationCredential,
				// USER_NAME and DOMAIN_NAME are read back from the same Properties. A null orgid
				// throws at toString inside the try.
				Properties retVal = new Properties();
				retVal.put("ORG_ID", orgid.toString());
				CredentialUtil.getOrganisationCredential(orgid, retVal);
				String userName = (String)retVal.get("USER_NAME");
				uName = userName;
				domain = (String)retVal.get("DOMAIN_NAME");
				if(userName == null) {
					userName = MapiUtil.getUserName();
					uName = userName;
					// Falls back to the MapiUtil user name when the credential has none. A null
					// domain is left out: domain null and user admin give "admin".
					String userDomain = domain == null ? userName : domain+"\\"+userName;
					message=MessageFormat.format(rb.getString("erp.report.dependency_checker.orgmgmt_null_user_missing"), userDomain);
				}
				else {
					// Domain and user are joined with a backslash, so CORP and admin give
					// CORP\admin, which is passed as the single MessageFormat argument.
					String userDomain = domain+"\\"+userName;
					message=MessageFormat.format(rb.getString("erp.report.dependency_checker.orgmgmt_user_missing"), userDomain);
				}

			}
			catch(Exception e){
				// Any failure in the lookup or formatting is printed and the switch breaks,
				// leaving message as it was before this call.
				e.printStackTrace();
			}
			break;
		case ModuleExceptionType.WRONG_CREDENTIALS:
			message= rb.getString("erp.report.dependency_checker.wrong_credentials");
			break;

		case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING:
			message= rb.getString("erp.report.dependency_checker.cas.test_user_missing");
			break;

		case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_USING_TEST_USER:
			message= rb.getString("erp.report.dependency_checker.cas.test_user_error");
			break;

		case ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE:
			message= rb.getString("erp.report.dependency_checker.cannot_execute_command_server_version_issue");
			break; 

		case ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION:
			message= rb.getString("erp.report.dependency_checker.ps_remoting_transport_exception");
			break;

		case ModuleExceptionType.NO_DATA:
			// The two bundle strings are joined with no separator, so any spacing has to come from
			// the bundle text.
			message= rb.getString("erp.report.dependency_checker.ps_no_data")+rb.getString("erp.report.dependency_checker.data_unavailable_monitor");
			break;	
			
			
		case ModuleExceptionType.TEST_USER_CREATED:
			message=rb.getString("erp.report.dependency_checker.wait.for.datagathering"); 
			break;
		case ModuleExceptionType.MONITORING_OTHER_EXCEPTION:
			// This is the last case, so it needs no break. It returns apiName from the "455"
			// branch, or null for an exception built with the int constructor.
			message = errorMsg;
		}
		return message;
	}
}
