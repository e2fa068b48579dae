/*
 * Builds the dependency error for web mail log gathering, mapping a failing module name to type,
 * error-type and severity codes. For an organization it also fills an additional-info map with a
 * default task id and the account name shown to the user. That lookup reads the task status, the
 * stored server dependency rows and the organization's credentials. getMessage then turns the type
 * code into localized text.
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

import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OwaModuleException extends ModuleException{
	protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    /**
     * Filled only by the four-argument constructor. It may hold DEFAULT_TASK_ID and USER_NAME, and
     * is returned as is by getAdditionalInfoMap.
     */
    protected Hashtable additionalInfo = new Hashtable();
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Takes the codes directly, so the additional-info map stays empty.
     */
    public OwaModuleException(int type, int errorType, int severity) {
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }

    public OwaModuleException(String moduleName, String apiName, String errorCode, Long orgId) {
        int type = -1;
        int errorType = -1;
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " " + "Construcing Dependency Exception for " + "module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
        if (moduleName.equalsIgnoreCase("GetOWAMetabasePath")) {
            type = 5;
            errorType = 0;
        } else if (!moduleName.equalsIgnoreCase("SetLogType") && !moduleName.equalsIgnoreCase("SetLogFields") && !moduleName.equalsIgnoreCase("GetOWALoggingInfo")) {
            if (moduleName.equalsIgnoreCase("LogType") || moduleName.equalsIgnoreCase("LogFields")) {
                type = 7;
                errorType = 2;
                severity = 2;
            } else if (moduleName.equalsIgnoreCase("ROP_NOT_DAILY")) {
            	type = 26;
                errorType = 26;
                severity = 1;
            }
        } else {
            type = 6;
            errorType = 2;
            severity = 1;
        }
        
        // The default task id is added only when the status text contains SERVER_DEFAULT_.
        String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, "OWA Logs");
        if(taskStatus != null && taskStatus.contains("SERVER_DEFAULT_")){
        	try{
        		DataObject data = DependencyDBHandler.getDependencyData("OWA");
        		if ((data.size("ServerDependencyStatus")) > 0) {
	                Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, QueryConstants.EQUAL);
	                crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"),orgId,QueryConstants.EQUAL));
	                Iterator<Row> rows = data.getRows("ServerDependencyStatus",crit);
	                
	                // Counts the stored rows for this organization whose DATA_COLLECTED_ONCE is
	                // true. The rows themselves are not read.
	                int count = 0;
	                while(rows.hasNext()){
	                	Row r = rows.next();
	                	count++;
	                }
	                
	                // The id is only added when more than one server has collected data once. It
	                // is the text after the last underscore, so a status of SERVER_DEFAULT_12
	                // gives 12.
	                if(count > 1){
	            		this.additionalInfo.put("DEFAULT_TASK_ID",taskStatus.substring(taskStatus.lastIndexOf("_")+1, taskStatus.length()));
	                }
        		}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
		
        try{
        	Hashtable<String,String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
        	
        	if(credentialMap.get("userName") != null){
        		this.additionalInfo.put("USER_NAME",credentialMap.get("domainName")+"\\"+credentialMap.get("userName"));
        	}
        	else{
        		this.additionalInfo.put("USER_NAME","");
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        // severity is not shadowed by a local, so earlier branches already wrote the field
        // directly. For GetOWAMetabasePath it stays at its default of 0.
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
        // Type 5 maps to the insufficient-privileges text and 26 to the roll-over-period text. Any
        // unmapped type, including -1, gets the unable-to-fetch text.
        switch (this.type) {
            case 5:
            	this.message = rb.getString("erp.report.dependency_checker.owa.insufficient_privileges");
                break;
            case 6:
            	this.message = rb.getString("erp.report.dependency_checker.owa.follow_requirements");
                break;
            case 7:
            	this.message = rb.getString("erp.report.dependency_checker.owa.configuration_message");
                break;
            case 26:
            	this.message = rb.getString("erp.report.dependency_checker.owa.change_roll_over_period");
            	break;
            default:
            	this.message = rb.getString("erp.report.dependency_checker.unable_to_fetch_owa_details");
                break;
        }
        return this.message;
    }
}
