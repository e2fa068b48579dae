/*
 * Maps a failure from the OWA log checks, chosen by module name, to a type, error type and
 * severity, and at construction builds an additional-info map holding DEFAULT_TASK_ID and
 * USER_NAME. The shorter constructor sets only the codes and leaves the map empty. getMessage
 * picks a resource-bundle key from type alone, and getAdditionalInfoMap returns the map as built.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.util.CredentialUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OwaModuleException extends ModuleException
{
    protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Hashtable additionalInfo = new Hashtable();
    private static Logger logger = Logger.getLogger("GatheringLogger");

    public OwaModuleException(int type, int errorType, int severity){
        this.type = type;
    	this.errorType = errorType;
    	this.severity = severity;
    }
    
    
    public OwaModuleException(String moduleName , String apiName , String errorCode, Long orgId)
    {
    	
    	// Defaults for an unmatched module: type -1, errorType -1, severity 0. The API and error
    	// code are only logged and never used to choose a case.
    	int type = -1;
    	int errorType = -1;
    	int severity = 0;
    	logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
    	if(moduleName.equalsIgnoreCase("GetOWAMetabasePath")){
    		type = 5;
    		errorType = 0;
    	}
    	else if(moduleName.equalsIgnoreCase("SetLogType") || moduleName.equalsIgnoreCase("SetLogFields") || moduleName.equalsIgnoreCase("GetOWALoggingInfo")){
    		type = 6;
    		errorType = 2;
    		severity = 1;
    	}
    	else if(moduleName.equalsIgnoreCase("LogType") || moduleName.equalsIgnoreCase("LogFields")){
    		type = 7;
    		errorType = 2;
    		severity = 2;
    	}
    	
    	else if(moduleName.equalsIgnoreCase("ROP_NOT_DAILY")){
    		type = 26;
    		errorType = 26;
    		severity = 1;
    	}
    	
    	
    	String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, "OWA Logs");
		if(taskStatus != null && taskStatus.contains("SERVER_DEFAULT_")){
			try{
				DataObject data = DependencyDBHandler.getDependencyData("OWA");
				if(data.size("ServerDependencyStatus") > 0)
				{
					//Check if default task has collected data once
					Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true ,0);
					if(data.getRow("ServerDependencyStatus" , dataCollectedOnceCrit) != null){
						// The id is the text after the last underscore, so "SERVER_DEFAULT_7"
						// gives "7".
						additionalInfo.put("DEFAULT_TASK_ID",taskStatus.substring(taskStatus.lastIndexOf("_")+1, taskStatus.length()));
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		try{
			Hashtable<String , String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
			// USER_NAME joins domain and user with a backslash and is not lower-cased. Without a
			// stored userName it is an empty string, and if the lookup throws, the key is left
			// out.
			if(credentialMap.get("userName") != null){
				additionalInfo.put("USER_NAME", credentialMap.get("domainName") +"\\"+credentialMap.get("userName"));
			}
			else{
				additionalInfo.put("USER_NAME", "");
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }
    
    @Override
    public Hashtable getAdditionalInfoMap() {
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
       // Type -1 or any unmapped value falls to the default OWA fetch-failure text; the chosen
       // text is also stored in message.
       switch(type){
      
           case 5:
        	   message = rb.getString("erp.report.dependency_checker.owa.insufficient_privileges");
           break;
           
           case 6:
        	   message = rb.getString("erp.report.dependency_checker.owa.follow_requirements");
           break;
           
           case 7:
        	   message = rb.getString("erp.report.dependency_checker.owa.configuration_message");
           break;
           
           case 26:
        	   message = rb.getString("erp.report.dependency_checker.owa.change_roll_over_period");
           break;
           
           default:
           message = rb.getString("erp.report.dependency_checker.unable_to_fetch_owa_details"); //NO I18N
          break;
       }
       return message;
    }      
    
}
