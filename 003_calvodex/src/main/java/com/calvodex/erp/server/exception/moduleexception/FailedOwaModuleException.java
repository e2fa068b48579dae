/*
 * Describes a failure in gathering failed OWA logon data. The module name picks a type and
 * severity, and some modules carry a numeric error code that is read as bit flags. The string
 * constructor also stores two values in additionalInfo: the organization's user name, and a
 * default task id when the OWA Logs task status names a server default. getMessage turns the type
 * into a localized message and decodes the flags for type 25 through errorCodeMessage.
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
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailedOwaModuleException extends ModuleException{

  protected int type;
  protected int errorType;
  protected int severity;
  protected String message;
  protected Hashtable additionalInfo = new Hashtable();

  private static Logger logger = Logger.getLogger("GatheringLogger");

	public FailedOwaModuleException(int type, int errorType, int severity){
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

  /**
   * severity has no local copy here, so the assignments below set the field directly.
   * GetOWAMetabasePath leaves severity at 0, and an unlisted module keeps type and errorType at
   * -1.
   */
  public FailedOwaModuleException(String moduleName, String apiName, String errorCode, Long orgId){
    int type = -1;
    int errorType = -1;

    logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);


    if(moduleName.equalsIgnoreCase("GetOWAMetabasePath")){
      type = 5;
      errorType = 0;
    }else if(moduleName.equalsIgnoreCase("SetLogType") || moduleName.equalsIgnoreCase("SetLogFields") || moduleName.equalsIgnoreCase("GetOWALoggingInfo")){
      type = 6;
      severity = 1;
      errorType = 0;
    }
    else if(moduleName.equalsIgnoreCase("LogType") || moduleName.equalsIgnoreCase("LogFields")){
			type = 7;
			severity = 2;
			// errorCode is parsed as a decimal integer, so a non-numeric code throws
			// NumberFormatException out of the constructor; null or empty gives 0.
			errorType = errorCode != null && !errorCode.equals("") ? Integer.parseInt(errorCode) : 0;
		}
    else if(moduleName.equalsIgnoreCase("IIS_FRT_NOT_CONFIGURED")){
			type = 24;
			severity = 1;
			errorType = errorCode != null && !errorCode.equals("") ? Integer.parseInt(errorCode) : 0;
		}
		else if (moduleName.equalsIgnoreCase("IIS_FRT_GatheringError")){
			type = 25;
			severity = 1;
			errorType = errorCode != null && !errorCode.equals("") ? Integer.parseInt(errorCode) : 0;
		}

		String taskStatus = TaskGatheringStatus.getTaskStatus(orgId,"OWA Logs");
		// The id is the text after the last underscore, so a status of "SERVER_DEFAULT_42" stores
		// "42"; lookup failures are printed and the id is simply not stored.
		if (taskStatus!=null && taskStatus.contains("SERVER_DEFAULT_"))
		{
			try
			{
				DataObject data = DependencyDBHandler.getDependencyData("OWA_FAILED_LOGON");
				if (data.size("ServerDependencyStatus") > 0)
				{
					Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"),true,QueryConstants.EQUAL);
					Row DataCollectedOnceRow = data.getRow("ServerDependencyStatus",dataCollectedOnceCrit);
					// Remember the default task id only when data has been collected at least once
					if (DataCollectedOnceRow != null)
						additionalInfo.put("DEFAULT_TASK_ID",taskStatus.substring(taskStatus.lastIndexOf("_") + 1,taskStatus.length()));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			// No fallback user is looked up: without a stored user name USER_NAME is an empty
			// string, and a failed lookup leaves it unset.
			Hashtable credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
			if(credentialMap.get("userName") != null)
				additionalInfo.put("USER_NAME", credentialMap.get("domainName")+"\\"+credentialMap.get("userName"));
			else
				additionalInfo.put("USER_NAME", "");
		}
		catch(Exception e){
			e.printStackTrace();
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
	 * Type 25 builds its text from the error flags; every unlisted type, including -1, gets the
	 * generic unable-to-fetch text.
	 */
	public String getMessage(ResourceBundle rb){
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
			case 24:
				message = rb.getString("erp.report.dependency_checker.owa.frt_not_configured");
				break;
			case 25:
				message = errorCodeMessage(errorType, rb);
				break;
			default:
        message = rb.getString("erp.report.dependency_checker.unable_to_fetch_owa_details");
        break;
    }

		return message;
	}
	/**
	 * Builds up to two parts joined by "#". The first is one configuration flag, with 0x01 winning
	 * over 0x02; the second is the lowest set flag from 0x04 to 0x400, or the generic text if none
	 * is set. Example: 66 (0x02 | 0x40) gives the configuration message, "#", then the
	 * access-denied text, while 0 gives only the generic text.
	 */
	public String errorCodeMessage(int errCode,ResourceBundle rb)
	{
		String msg = "";
		if ((errCode & 0x01)==0x01)
		{
			msg = rb.getString("erp.report.dependency_checker.owa.frt_not_configured");
		}
		else if ((errCode & 0x02)==0x02)
		{
			msg = rb.getString("erp.report.dependency_checker.owa.configuration_message");
		}

		// The separator is added only when a first part exists, so the result never starts with
		// "#".
		msg = msg.equals("")?msg:msg+"#";

		if ((errCode & 0x04)==0x04)
		{
			msg = msg +	rb.getString("erp.loggathering.failed_owa_logon.parsing_exception");
		}
		else if ((errCode & 0x08)==0x08)
		{
			msg = msg + rb.getString("erp.loggathering.db_dump_exception");
		}
		else if ((errCode & 0x10)==0x10)
		{
			msg = msg + rb.getString("erp.loggathering.log_path_not_found_error_text");
		}
		else if ((errCode & 0x20)==0x20)
		{
			msg = msg+rb.getString("erp.loggathering.no_log_files_found_text");
		}
		else if ((errCode & 0x40)==0x40)
		{
			msg = msg+rb.getString("erp.loggathering.access_denied_text");
		}
		else if ((errCode & 0x80)==0x80)
		{
			msg = msg+rb.getString("erp.loggathering.logon_failure_text");
		}
		else if ((errCode & 0x100)==0x100)
		{
			msg = msg+rb.getString("erp.loggathering.bad_netpath_text");
		}
		else if ((errCode & 0x200)==0x200)
		{
			msg = msg+rb.getString("erp.loggathering.bad_pathname_text");
		}
		else if ((errCode & 0x400)==0x400)
		{
			msg = msg+rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa");
		}
		else
			msg = msg + rb.getString("erp.report.dependency_checker.unable_to_fetch_owa_details");
		return msg;
	}
}
