/*
 * Describes a failure in gathering OWA logon logs as an exception with a type, an error type, a
 * severity and extra details for the caller. The four-argument constructor maps the step name to
 * codes. It then reads the OWA Logs task status and the dependency rows to decide whether to
 * record DEFAULT_TASK_ID, and records the org's USER_NAME, all once at construction. getMessage
 * maps the type to bundle text, and for type 25 hands the error type to errorCodeMessage, which
 * reads it as bit flags.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class FailedOwaModuleException extends ModuleException{

	protected int type, errorType, severity;
	protected String message;
	
	protected Hashtable additionalInfo = new Hashtable();
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public FailedOwaModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity =severity;
	}
	
	/**
	 * moduleName must be non-null. Unmatched names keep type -1, error type -1 and severity 0,
	 * which getMessage reports with the generic OWA text.
	 */
	public FailedOwaModuleException(String moduleName, String apiName, String errorCode, Long orgId) {
		int type = -1;
		int errorType = -1;
		int severity = 0;
		
		logger.log(Level.INFO,"Thread ID: " + Thread.currentThread().getId() + 
				" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
		
		if (moduleName.equalsIgnoreCase("GetOWAMetabasePath")) {
			// Severity stays 0 for this step because only the later branches set it.
			type = 5;
			errorType = 0;
		} else if (moduleName.equalsIgnoreCase("SetLogType") || moduleName.equalsIgnoreCase("SetLogFields")
				|| moduleName.equalsIgnoreCase("GetOWALoggingInfo")) {
			type = 6;
			severity = 1;
			errorType = 0;
		} else if (moduleName.equalsIgnoreCase("LogType") || moduleName.equalsIgnoreCase("LogFields")) {
			type = 7;
			severity = 2;
			// A null or empty code gives 0, and a non-numeric code makes Integer.parseInt throw
			// NumberFormatException out of the constructor.
			errorType = errorCode == null || errorCode.equals("") ? 0 :  Integer.parseInt(errorCode) ;
		} else if (moduleName.equalsIgnoreCase("IIS_FRT_NOT_CONFIGURED")) {
			type = 24;
			severity = 1;
			errorType = errorCode == null || errorCode.equals("") ? 0 :  Integer.parseInt(errorCode) ;
		} else if (moduleName.equalsIgnoreCase("IIS_FRT_GatheringError")) {
			type = 25;
			severity = 1;
			errorType = errorCode == null || errorCode.equals("") ? 0 :  Integer.parseInt(errorCode) ;
		}
		
		// The status is read per org for the task named OWA Logs, and only a status containing
		// SERVER_DEFAULT_ leads to the database check below.
		String taskStatus = TaskGatheringStatus.getTaskStatus(orgId, "OWA Logs");
		if(taskStatus != null && taskStatus.contains("SERVER_DEFAULT_")){
    			try {
    				// Errors from the lookup or the row scan are caught and printed, so
    				// construction still finishes, just without DEFAULT_TASK_ID.
    				DataObject data = DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
    				if (data.size("ServerDependencyStatus") > 0 ){
    					// Selects rows for this org whose DATA_COLLECTED_ONCE column matches true.
    					Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, 0);
    					crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, 0));
    					Iterator<Row> rows = data.getRows("ServerDependencyStatus", crit);
    					// The loop only counts matching rows; the task id is recorded only when
    					// more than one row matches, so zero or one row leaves it out.
    					int count = 0;
    					while(rows.hasNext()){
    						Row r = rows.next();
    						count++;
    					}
    					// the default task id is the part of the status after the last underscore
    					if(count > 1){
    						// For example, a status of SERVER_DEFAULT_42 stores 42.
    						additionalInfo.put("DEFAULT_TASK_ID",taskStatus.substring(taskStatus.lastIndexOf("_") + 1,taskStatus.length()));
    					}
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
		try {
			// Uses the same USER_NAME rule as AuditPowerShellModuleException: domain and user
			// joined by a backslash, or an empty string when no user name is stored. A failed
			// lookup is printed and skipped.
			Hashtable attrs = CredentialUtil
					.getOrgCredentialsMap(orgId);
			if (attrs.get("userName") != null) {
				additionalInfo.put("USER_NAME", attrs.get("domainName") + "\\" + attrs.get("userName"));
			}else{
				additionalInfo.put("USER_NAME", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The fields are set only after both try blocks, and failures caught there do not change
		// the codes.
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	@Override
	public Hashtable getAdditionalInfoMap() {
		return additionalInfo;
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
	public int getSeverity(){
		return this.severity;
	}
	
	@Override
	public String getMessage(ResourceBundle rb) {
		switch (this.type) {
		case 5:
			message = rb.getString("erp.report.dependency_checker.owa.insufficient_privileges");
			break;
		case 6:
			message = rb.getString("erp.report.dependency_checker.owa.follow_requirements");
			break;
		case 7:
			message = rb.getString("erp.report.dependency_checker.owa.configuration_message");
			break;
		case 24:
			message = rb.getString("erp.report.dependency_checker.owa.frt_not_configured");
			break;
		case 25:
			message = errorCodeMessage(this.errorType,rb);
			break;
		default:
			message = rb.getString("erp.report.dependency_checker.unable_to_fetch_owa_details");
			break;
		}
		return message;
	}
	
	/**
	 * Reads errCode as flags in two groups: values 1 and 2 choose a configuration text, and 4
	 * through 0x400 choose a gathering error. Because of the else-if chains, only the lowest set
	 * bit in each group is used.
	 */
	public String errorCodeMessage(int errCode,ResourceBundle rb){
		String msg = "";
		if((errCode & 1) == 1){
			msg = rb.getString("erp.report.dependency_checker.owa.frt_not_configured");
		}else if((errCode & 2) == 2){
			msg = rb.getString("erp.report.dependency_checker.owa.configuration_message");
		}
		// The # separator is added only when the first group produced text. For example, errCode
		// 0x12 gives the configuration text, then #, then the log-path-not-found text, while 0x10
		// alone gives only the log-path text.
		msg = msg.equals("") ? msg:(msg + "#");
		if((errCode & 4) == 4){
			msg += rb.getString("erp.loggathering.failed_owa_logon.parsing_exception");
		}else if((errCode & 8) == 8){
			msg += rb.getString("erp.loggathering.db_dump_exception");
		}else if((errCode & 0x10) == 0x10){
			msg += rb.getString("erp.loggathering.log_path_not_found_error_text");
		}else if((errCode & 0x20) == 0x20){
			msg += rb.getString("erp.loggathering.no_log_files_found_text");
		}else if((errCode & 0x40) == 0x40){
			msg += rb.getString("erp.loggathering.access_denied_text");
		}else if((errCode & 0x80) == 0x80){
			msg += rb.getString("erp.loggathering.logon_failure_text");
		}else if((errCode & 0x100) == 0x100){
			msg += rb.getString("erp.loggathering.bad_netpath_text");
		}else if((errCode & 0x200) == 0x200){
			msg += rb.getString("erp.loggathering.bad_pathname_text");
		}else if((errCode & 0x400) == 0x400){
			msg += rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa");
		}else{
			msg += rb.getString("erp.report.dependency_checker.unable_to_fetch_owa_details");
		}
		return msg;
	}

}
