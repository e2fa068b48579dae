/*
 * Maps an Exchange management-tool dependency failure, named by its module, to a pair of type and
 * error-type codes, and renders the type as a localized message. The string constructor fixes both
 * codes and sets severity to 0. getMessage switches on the type, then fills placeholders for types
 * 3 and 15 from the organization's stored credentials or from server dependency rows in the
 * database.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeModuleException extends ModuleException{

	protected int type;
	protected int errorType;
	protected int severity;
	protected String message;
	protected Hashtable additionalInfo = new Hashtable();
  /**
   * Left null by the numeric constructor; getMessage uses it for types 3 and 15 to look up
   * credentials and servers.
   */
  protected Long orgId;

	private static Logger logger = Logger.getLogger("GatheringLogger");
	public ExchangeModuleException(int type, int errorType, int severity){
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	/**
	 * Module names are compared case-insensitively; apiName and errorCode are only logged. An
	 * unlisted module keeps type and errorType at -1.
	 */
	public ExchangeModuleException(String moduleName, String apiName, String errorCode, Long orgId){
		int type = -1;
		int errorType = -1;
		int severity = 0;
    this.orgId = orgId;

		logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
		if(moduleName.equalsIgnoreCase("EMC")) {
			type = 0;
			errorType = 7;
		} else if(moduleName.equalsIgnoreCase("BIT_VERSION")) {
			type = 1;
			errorType = 8;
		} else if(moduleName.equalsIgnoreCase("ESM")) {
			type = 2;
			errorType = 9;
		} else if(moduleName.equalsIgnoreCase("EMC_PRIVILEGES")) {
			type = 3;
			errorType = 10;
		} else if(moduleName.equalsIgnoreCase("RemotePowerShell")) {
			type = 14;
			errorType = 5;
		} else if(moduleName.equalsIgnoreCase("EMC_STOREDOWN")) {
			type = 15;
			errorType = 6;
		}else if(moduleName.equalsIgnoreCase("NEED_32BIT_EXE")) {
			type = 4;
			errorType = 11;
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

	public String getMessage(ResourceBundle rb){
		// Types 15 and -1 have no case here. Type 15 is filled in below; for any other unlisted
		// type, message keeps its earlier value, which is null on the first call.
		switch(type){
			case 0:
				message = rb.getString("erp.report.dependency_checker.emc_not_found");
				break;
			case 1:
				message = rb.getString("erp.report.dependency_checker.not_supported_in_64_bit");
				break;
			case 2:
				message = rb.getString("erp.report.dependency_checker.esm_not_found");
				break;
			case 3:
				message = rb.getString("erp.report.dependency_checker.powershell.errormsg.insufficient_privilege");
        break;
      case 4:
        message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.need_32bit_exe");
        break;
      case 14:
        message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
        break;

		}
		try{
			if(type == 3 && orgId != null){
				Hashtable credMap = CredentialUtil.getOrgCredentialsMap(orgId);
				if(credMap.get("userName") != null){
					message = message.replace("{CREDENTIALS}", (credMap.get("domainName")+"\\"+credMap.get("userName")));
				}else{
					// Without a stored user name, the whole bold, quoted placeholder is replaced
					// by the text pointing to the organization settings page, so no empty
					// credential pair is shown.
					message = message.replace("<b>'{CREDENTIALS}'</b>", rb.getString("erp.report.dependency_checker.organization_settings_page"));
				}
			}else if(type == 15){
				message = rb.getString("erp.report.dependency_checker.emc_store_down");
				Map<Long, String> serversIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getServersIDNameMap();
				DataObject data = DependencyDBHandler.getDependencyData("EMC");
				Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"),orgId,QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "MODULE_NAME"),"EMC_STOREDOWN",QueryConstants.EQUAL));
				Iterator itr = data.getRows("ServerDependencyStatus",crit);
				String serverName = "";
				// Joins the names of servers whose EMC_STOREDOWN status row belongs to this
				// organization. A comma goes before every name but the first, so IDs 1 and 2 named
				// A and B give "A,B". An ID missing from the name map adds the text "null".
				while(itr.hasNext()){
					serverName = serverName+(serverName.equalsIgnoreCase("")?"":",");
					Row r = (Row)itr.next();
					Long serverID = (Long)r.get("SERVER_ID");
					serverName = serverName+serversIDNameMap.get(serverID);
				}
				// MessageFormat fills {0} with the joined list and treats single quotes in the
				// bundle text as quoting.
				message = MessageFormat.format(message, serverName);
			}
		}catch(Exception ex){
			// A failure while filling placeholders is only printed, and the message built so far
			// is returned.
			ex.printStackTrace();
		}
		return message;
	}
}
