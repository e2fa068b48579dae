/*
 * Turns a failure reported by the message tracking log collection into a coded dependency error
 * for the report layer. The second constructor maps the module, API and error code to a type and
 * records user, domain and org, and may put DEFAULT_TASK_ID into the additionalInfo map.
 * getAdditionalInfoMap later adds user and server-version flags to that same map, and getMessage
 * turns the type into resource-bundle text. Both later calls read the fields the constructor set.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MtlModuleException extends ModuleException
{
    protected int type;
    protected int errorType;
    protected String domainName;
    protected String userName;
    protected String message;
    protected int severity;
    protected Long orgId;
    /**
     * Returned by reference from getAdditionalInfoMap, so entries from the constructor and from
     * each call to that method build up in one map.
     */
    protected Hashtable additionalInfo = new Hashtable();
    private static Logger logger = Logger.getLogger("GatheringLogger");
    
    
    /**
     * Sets only the three codes; userName, domainName and orgId stay null and additionalInfo
     * starts empty.
     */
    public MtlModuleException(int type, int errorType, int severity){
        this.type = type;
  	 	this.errorType = errorType;
  	 	this.severity = severity;
    }
    
    
    public MtlModuleException(String moduleName , String apiName , String errorCode, String userName, String domainName, Long orgId){
    	// Defaults kept when nothing matches: type -1 falls to the default text in getMessage, and
    	// errorType and severity are never changed in this constructor, so they are always -1 and
    	// 0.
    	int type = -1;
    	int errorType = -1;
    	int severity = 0;
    	logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
    	  
        
      	// Only this module/API pair is mapped, and any other pair keeps type -1. Codes are
      	// compared ignoring case, so "8007052E" gives type 5 like "8007052e".
      	if(moduleName.equalsIgnoreCase("getLogFileNames") && apiName.equalsIgnoreCase("FindFirstFile"))
        {
      		if(errorCode.equalsIgnoreCase("80070035")){//NETWORK_PATH_NOT_FOUND
      			type = 0;
      		}
      		else if(errorCode.equalsIgnoreCase("80070003")){//INVALID_LOG_PATH
      			type = 1;
      		}
      		else if(errorCode.equalsIgnoreCase("800700a1")){//SPECIFIED_PATH_INVALID
      			type = 2;
      		}
      		else if(errorCode.equalsIgnoreCase("80070002")){//NO_LOG_FILES_FOUND
      			type = 3;
      		}
      		else if(errorCode.equalsIgnoreCase("80070005")){//ACCESS_DENIED_TO_LOG_PATH
      			type = 4;
      		}
      		else if(errorCode.equalsIgnoreCase("8007052e")){//UNKNOWN_USERNAME_OR_BAD_PASSWORD
      			type = 5;
      		}
      		else if(errorCode.equalsIgnoreCase("8007wlf")){//MTL_DIFFERENT_LOG_FORMAT
      			type = 6;
      			
      		}
        }
      	// DEFAULT_TASK_ID is added only when the task status contains SERVER_DEFAULT_ and some
      	// dependency row of this org has collected data once. Its value is the text after the last underscore,
      	// so "SERVER_DEFAULT_12" gives "12".
      	String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, "Message Tracking Logs");
		if(taskStatus != null && taskStatus.contains("SERVER_DEFAULT_")){
			try{
				DataObject data = DependencyDBHandler.getDependencyData("MTL");
				if(data.size("ServerDependencyStatus") > 0)
				{
					//Check if default task has collected data once
					Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true ,QueryConstants.EQUAL);
					dataCollectedOnceCrit = dataCollectedOnceCrit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId ,QueryConstants.EQUAL));
					// The row must match both DATA_COLLECTED_ONCE true and this exception's
					// ORG_ID.
					if(data.getRow("ServerDependencyStatus" , dataCollectedOnceCrit) != null){
						additionalInfo.put("DEFAULT_TASK_ID",taskStatus.substring(taskStatus.lastIndexOf("_")+1, taskStatus.length()));
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
    	
        // The locals shadow the fields of the same names, so the fields are written only here,
        // after all lookups.
        this.type = type;
        this.errorType = errorType;
        this.domainName = domainName;
        this.userName = userName;
        this.severity = severity;
        this.orgId = orgId;
    }
    
    
    @Override
    public Hashtable getAdditionalInfoMap() {
    	Boolean server2003 = false;
		Boolean server2007 = false;
		Boolean server2010 = false;
		Boolean server2013 = false;
		String serverVersion = "";
		// Becomes "true" when the org's credential map has no userName, meaning the logged-in
		// user's credentials are used; stays "false" if the lookup throws.
		String loginCredentialsUsed = "false";
		Hashtable<String , String> credentialMap = null;
		try{
			credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
			if(credentialMap.get("userName") == null){
				loginCredentialsUsed = "true";//using logged in user credentials
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Takes user and domain from stored credentials only when none were passed in; the fields
		// are overwritten, so later calls reuse these values.
		if(this.userName == null && loginCredentialsUsed.equals("false") && credentialMap != null){
			this.userName = credentialMap.get("userName");
			this.domainName = credentialMap.get("domainName");
		}
    	
    	try{
       	DataObject data = DependencyDBHandler.getDependencyData("MTL");
       	Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"),orgId,QueryConstants.EQUAL);
       	Row row = null;
       	// Each row of this org can set one flag, so several servers can set several flags: rows at
       	// "15.x" and "8.x" give SERVER_2013 and SERVER_2007 true.
       	Iterator iterator = data.getRows("ServerDependencyStatus",crit);
       	while(iterator.hasNext()){
       		row = (Row)iterator.next();
       		Long serverId = (Long)row.get("SERVER_ID");
       		serverVersion = ExchangeServerUtil.getServerVersion(serverId);
       		// A version matching none of these prefixes sets no flag.
       		if(serverVersion.startsWith("15.")){
       			server2013 = true;
       			continue;
       		}
       		if(serverVersion.startsWith("14.")){
       			server2010 = true;
       			continue;
       		}
       		if(serverVersion.startsWith("8.")){
       			server2007 = true;
       			continue;
       		}
       		if(serverVersion.startsWith("6.")){
       			server2003 = true;
       			continue;
       		}
       	}
       	
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	
    	
    	// Null parts become empty strings so toLowerCase below does not fail, and the replacements
    	// stay in the fields.
    	userName = (userName == null)?"" : userName;
    	domainName = (domainName == null) ? "" : domainName;
    	
    	// Domain "CORP" and user "Admin" give "corp\admin"; with both empty the value is a lone
    	// backslash. Repeated calls replace these keys.
    	additionalInfo.put("USER_NAME", domainName.toLowerCase()+"\\"+userName.toLowerCase());
    	additionalInfo.put("SERVER_2013", server2013);
		additionalInfo.put("SERVER_2010", server2010);
		additionalInfo.put("SERVER_2007", server2007);
		additionalInfo.put("SERVER_2003", server2003);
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
	   // The chosen text is also stored in message; type -1 or any value outside 0 to 6 gets the
	   // generic fetch-failure text.
	   switch(type){
	       case 0:
		   message = rb.getString("erp.report.dependency_checker.mtl.exception.network_path_not_found"); 
		   break;
	   
	       case 1:
		   message = rb.getString("erp.report.dependency_checker.mtl.exception.invalid_log_path");
		   break;
		
	       case 2:
		   message = rb.getString("erp.report.dependency_checker.mtl.exception.specified_path_invalid");
		   break;
	   
	       case 3:
		   message = rb.getString("erp.report.dependency_checker.mtl.exception.no_log_files_found");
		   break;
		   
	       case 4:
		   message = rb.getString("erp.report.dependency_checker.mtl.exception.access_denied_to_log_path");
		   break;
		   
	       case 5:
		   message = rb.getString("erp.report.dependency_checker.mtl.exception.unknown_username_bad_password");
		   break;
	
	       case 6:
		   message = rb.getString("erp.report.dependency_checker.mtl.mtl_different_log_format");
		   break;
		   
	       default:
		   message = rb.getString("erp.report.dependency_checker.unable_to_fetch_mtl_data");
		   break;
	   }
        return message;
    }
}
