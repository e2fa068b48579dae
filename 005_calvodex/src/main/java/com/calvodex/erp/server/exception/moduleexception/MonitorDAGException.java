/*
 * Turns a module-name code from a DAG monitoring task into a numeric type, error type and
 * severity, and later into a message read from a ResourceBundle. The four-argument constructor
 * compares moduleName case-insensitively against fixed strings, and getMessage switches on the
 * resulting type, so a type only yields text if it has a case there. Besides the codes it shares
 * with the other monitor exceptions, it handles EMPTY_DAG, EMPTY_DAG_DATA_TABLE, a queue privilege
 * code, a timeout code and a remote PowerShell code whose type is 0. The organisation id kept from
 * construction feeds the credential lookups in getAdditionalInfoMap and in the PREVILEGE_ISSUE
 * message.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.CredentialUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorDAGException extends ModuleException{
	protected int type; 
	protected int errorType;
	protected int severity;
	protected String message;
	protected Hashtable additionalInfo = new Hashtable();
	/**
	 * Written by getMessage's PREVILEGE_ISSUE case, together with domain, so after that call it
	 * holds the user name that was put into the message.
	 */
	protected String uName;
	protected String domain;
	protected Long orgid;
	/**
	 * Set from apiName only for code "455"; getMessage returns it as the message text.
	 */
	protected String errorMsg;
	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Leaves orgid null, so the PREVILEGE_ISSUE case in getMessage throws at orgid.toString(), and
	 * the catch leaves message unchanged; a type of 0 passed here reaches getMessage's literal
	 * case 0.
	 */
	public MonitorDAGException(int type, int errorType, int severity){
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}
	/**
	 * moduleName must be non-null because every branch calls equalsIgnoreCase on it; errorCode is
	 * only logged. Type and errorType always get the same value. Example: "EMPTY_DAG" gives 411
	 * with severity INFO; an unknown name leaves both at -1 and severity at its default 0, which
	 * equals ERROR.
	 */
	public MonitorDAGException(String moduleName,String apiName,String errorCode, Long orgId)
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
		}else if(moduleName.equalsIgnoreCase("EMPTY_DAG")){
			 // NO_DAG_AVALIABLE is 411, the same number as
			 // CANNOT_EXECUTE_COMMANDS_USING_TEST_USER; no branch here produces the latter, so
			 // getMessage reads the dag_not_avaliable key for 411.
			 type = ModuleExceptionType.NO_DAG_AVALIABLE;
			 errorType = ModuleExceptionType.NO_DAG_AVALIABLE;
			 severity = ModuleExceptionType.INFO ;
		}else if(moduleName.equalsIgnoreCase("EMPTY_DAG_DATA_TABLE")){
			 type = ModuleExceptionType.NO_DAG_DATA_AVALIABLE;
			 errorType = ModuleExceptionType.NO_DAG_DATA_AVALIABLE;
			 severity = ModuleExceptionType.INFO ;
		}
		else if(moduleName.equalsIgnoreCase("0")) {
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
			 else if(moduleName.equalsIgnoreCase("407")) {
					// Only this class maps "407", which yields the email-queue privilege message.
					type = ModuleExceptionType.QUEUE_PREVILEGE_ISSUE;
					errorType = ModuleExceptionType.QUEUE_PREVILEGE_ISSUE;
					severity = ModuleExceptionType.ERROR;
			 }
			 else if(moduleName.equalsIgnoreCase("405")) {
					type = ModuleExceptionType.WRONG_CREDENTIALS;
					errorType = ModuleExceptionType.WRONG_CREDENTIALS;
					severity = ModuleExceptionType.ERROR;
				 
		     }
			 else if(moduleName.equalsIgnoreCase("409")) {
					type = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
					errorType = ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING;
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
			}  else if(moduleName.equalsIgnoreCase("POWERSHELL_NOT_INSTALLED")) {
				// REMOTE_POWERSHELL_NOT_INSTALLED has the value 0, handled by getMessage's literal
				// case 0; this is a different type from "POWER_SHELL", which yields 506.
				type = ModuleExceptionType.REMOTE_POWERSHELL_NOT_INSTALLED;
				errorType = ModuleExceptionType.REMOTE_POWERSHELL_NOT_INSTALLED;
				severity = ModuleExceptionType.ERROR;
		   }else if(moduleName.equalsIgnoreCase("499")) {
			   // "499" is a WARNING, unlike "402", which is an ERROR, though both concern
			   // PowerShell.
			   type = ModuleExceptionType.REMOTE_POWERSHELL_TIMEOUT_ISSUE;
			   errorType = ModuleExceptionType.REMOTE_POWERSHELL_TIMEOUT_ISSUE;
			   severity = ModuleExceptionType.WARNING ;
			}else if(moduleName.equalsIgnoreCase("455")) {
				type = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
				errorType = ModuleExceptionType.MONITORING_OTHER_EXCEPTION;
				severity = ModuleExceptionType.ERROR;
				errorMsg = apiName;
			} 
		// The locals are copied here so that every path, the no-match path included, writes both
		// fields; severity was set on the field inside the branch.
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
	 * Picks one bundle key per type; an unmatched type, including -1, leaves message as it was.
	 * rb.getString throws MissingResourceException for an absent key.
	 */
	public String getMessage(ResourceBundle rb){
		switch (this.type){  
		
		case ModuleExceptionType.POWERSHELL_NOT_INSTALLED:
			this.message = rb.getString("erp.report.dependency_checker.PS_not_installed");
			break;
			
		case ModuleExceptionType.DOTNET_NOT_INSTALLED:
			this.message = rb.getString("erp.report.dependency_checker.dot_not_installed");
			break;
			
		case ModuleExceptionType.NO_DAG_AVALIABLE:
			this.message = rb.getString("erp.report.dependency_checker.dag.dag_not_avaliable");
			break;
			
		// The literal 0 is REMOTE_POWERSHELL_NOT_INSTALLED's value, set when moduleName is
		// "POWERSHELL_NOT_INSTALLED".
		case 0:
			this.message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver_powershell_not_installed");
			break;
		
		case ModuleExceptionType.BOTH_NOT_INSTALLED:
			this.message = rb.getString("erp.report.dependency_checker.both_not_installed");
			break;
		case ModuleExceptionType.DATA_GATHERING_RUNNING:
			this.message = rb.getString("erp.report.dependency_checker.cas.running");
			break;
		case ModuleExceptionType.NO_DAG_DATA_AVALIABLE:
			this.message = rb.getString("erp.report.dependency_checker.dag.no_data_present_in_dags");
			break;
		case ModuleExceptionType.PS_REMOTING_TRANSPORT_EXCEPTION:
			this.message = rb.getString("erp.report.dependency_checker.ps_remoting_transport_exception");
			break;
			
		case ModuleExceptionType.POWERSHELL_ISSUE:
			this.message = rb.getString("erp.report.dependency_checker.powershell_issue");
			break;
		
		case ModuleExceptionType.PREVILEGE_ISSUE:
			// Seeds retVal with ORG_ID, lets getOrganisationCredential fill it, then reads
			// USER_NAME and DOMAIN_NAME back into the fields. Any exception is printed and leaves
			// message unchanged.
			try{
				Properties retVal = new Properties();
				retVal.put("ORG_ID", this.orgid.toString());
				CredentialUtil.getOrganisationCredential(this.orgid,retVal);
				uName =(String) retVal.get("USER_NAME");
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
			
		case ModuleExceptionType.QUEUE_PREVILEGE_ISSUE:
			this.message = rb.getString("erp.report.dependency_checker.emailqueue_insufficient_privilege");
			break ;
		case ModuleExceptionType.WRONG_CREDENTIALS:
			this.message = rb.getString("erp.report.dependency_checker.wrong_credentials");
			break ;
		case ModuleExceptionType.CANNOT_EXECUTE_COMMAND_SERVER_VERSION_ISSUE:
			this.message = rb.getString("erp.report.dependency_checker.cannot_execute_command_server_version_issue");
			break;	
		case ModuleExceptionType.REMOTE_POWERSHELL_TIMEOUT_ISSUE:
						this.message = rb.getString("erp.report.dependency_checker.powershell_issue_timeout");
						break;		
		case ModuleExceptionType.CANNOT_EXECUTE_COMMANDS_TEST_USER_MISSING:
			this.message = rb.getString("erp.report.dependency_checker.cas.test_user_missing");
			break;	
		case ModuleExceptionType.MONITORING_OTHER_EXCEPTION:
			// Null unless the constructor took the "455" branch.
			this.message = this.errorMsg;
			break ;
		}
		// Returns the field, so an unmatched type gives the previous call's text or null.
		return this.message;
	}

}
