/*
 * Represents a remote shell dependency failure. The constructor turns a module name, API name and
 * error code into a numeric type code. Later, getAdditionalInfoMap and getMessage expand that code
 * into a user name, credential text or a list of affected servers. Both methods use the stored
 * organization id and query organization credentials, stored server dependency rows and the server
 * id-to-name map at call time. The results are kept in the additionalInfo and message fields,
 * which each call overwrites.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MapiUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellModuleException extends ModuleException{
	protected int type;
    protected int errorType;
    protected int severity;
    protected String message;
    protected Hashtable additionalInfo = new Hashtable();
    /**
     * Null when built from explicit codes. The credential and server-name lookups run only for a
     * non-null value, except for types 15, 17 and 20.
     */
    protected Long orgid;
    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Leaves orgid null, so neither getter adds credential details for this instance.
     */
    public PowerShellModuleException(int type, int errorType, int severity) {
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
        this.orgid=null;
    }

    /**
     * Only type is derived here. errorType keeps -1 and severity keeps the int default 0 for every
     * input.
     */
    public PowerShellModuleException(String moduleName, String apiName, String errorCode, Long orgId) {
        int type = -1;
        int errorType = -1;
        this.orgid=orgId;
        // A null code is treated as empty, so it matches none of the coded branches. Module-only
        // branches such as EMC still apply.
        errorCode = errorCode == null ? "" : errorCode;
   	 
        logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " " + "Construcing Dependency Exception for " + "module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);
        // Branches are tested in order and the first match wins. An unmatched combination leaves
        // type -1, which getMessage treats like type 0.
        if (moduleName.equalsIgnoreCase("REMOTE_POWERSHELL_AVAILABILITY") && errorCode.equalsIgnoreCase("-1")) {
            type = 0;
        } else if (moduleName.equalsIgnoreCase("RPS_DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1")) {
            type = 4;
        } else if (moduleName.equalsIgnoreCase("DOT_NET_AVAILABILITY") && errorCode.equalsIgnoreCase("-1")) {
            type = 605;
        } else if (moduleName.equalsIgnoreCase("PrepareRemotePowerShell")) {
            if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("405")) {
                type = 1;
            } else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("402")) {
                type = 2;
            } else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("409")) {
                type = 5;
            } else if (apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("406")) {
                type = 6;
            }
            else if (apiName.equalsIgnoreCase("ExePolicy") && errorCode.equalsIgnoreCase("402")) {
                type = 18;
            }
            
        } else if (moduleName.equalsIgnoreCase("INSUFFICIENT_PRIVILEGES") && apiName.equalsIgnoreCase("PSInvoke")) {
            type = 6;
        } else if ((moduleName.equalsIgnoreCase("PFPermission") || moduleName.equalsIgnoreCase("InboxRules") || moduleName.equalsIgnoreCase("MailboxFolderPermission")) && apiName.equalsIgnoreCase("NoConnectionServer") && errorCode.equalsIgnoreCase("-1")) {
            type = 13;
        } else if (moduleName.equalsIgnoreCase("PFAdminPermission") && apiName.equalsIgnoreCase("CannotGatherData") && errorCode.equalsIgnoreCase("-1")) {
            type = 16;
        } else if (moduleName.equalsIgnoreCase("PFClientPermission") && apiName.equalsIgnoreCase("CannotGatherData") && errorCode.equalsIgnoreCase("-1")) {
            type = 606;
        } else if (moduleName.equalsIgnoreCase("PFAdminPermission") && apiName.equalsIgnoreCase("NotSupported") && errorCode.equalsIgnoreCase("-1")) {
            type = 607;
        } else if (moduleName.equalsIgnoreCase("PFClientPermission") && apiName.equalsIgnoreCase("NotSupported") && errorCode.equalsIgnoreCase("-1")) {
            type = 608;
        } else if (moduleName.equalsIgnoreCase("EMC")) {
            type = 7;
        } else if (moduleName.equalsIgnoreCase("BIT_VERSION")) {
            type = 8;
        } else if(moduleName.equalsIgnoreCase("ESM")){
        	type = 9;
        }else if(moduleName.equalsIgnoreCase("EMC_PRIVILEGES")){
            type = 10;
        }else if(moduleName.equalsIgnoreCase("NEED_32BIT_EXE")){
        	type=11;
        }
        else if(moduleName.equalsIgnoreCase("Emc_SnapIn")){
        	type=12;
        }
        else if(moduleName.equalsIgnoreCase("executeArrayCommand") && apiName.equalsIgnoreCase("PSInvoke") && errorCode.equalsIgnoreCase("406")){
            type=6;
        }else if(moduleName.equalsIgnoreCase("RemotePowerShell")){
            type=14;
        }else if(moduleName.equalsIgnoreCase("EMC_STOREDOWN")){
        	type=15;
        }	
        else if(moduleName.equalsIgnoreCase("DB_NOT_MOUNTED")){
        	type=20;
        }
        else if(moduleName.equalsIgnoreCase("CANNOT_OPEN_MAILBOX")){
        	type=17;
        }
        
        this.type = type;
        this.errorType = errorType;
        this.severity = severity;
    }

    /**
     * The credential lookup runs again on every call, so USER_NAME reflects the credentials at
     * call time rather than at construction.
     */
    @Override
    public Hashtable getAdditionalInfoMap() {
    	try{
    		
    		// Only types 1 and 6 with a known organization get USER_NAME. Other types return
    		// whatever the map already holds, which is empty unless set elsewhere.
    		if(this.type == 1 && this.orgid != null){
    			Hashtable<String,String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgid);
                
                if(credentialMap.get("userName") != null){
                	this.additionalInfo.put("USER_NAME",credentialMap.get("domainName")+"\\"+credentialMap.get("userName"));
                }
                else{
                	this.additionalInfo.put("USER_NAME","");
                }
    		}
    		else if(type == 6 && this.orgid != null){
    			Hashtable<String,String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgid);
                
                if(credentialMap.get("userName") != null){
                	this.additionalInfo.put("USER_NAME",credentialMap.get("domainName")+"\\"+credentialMap.get("userName"));
                }
                else{
                	this.additionalInfo.put("USER_NAME","");
                }
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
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
    public int getSeverity() {
        return this.severity;
    }


    @Override
    public String getMessage(ResourceBundle rb) {
        // Several types share text: 2, 5 and 14 give the network error, and 6 and 10 give
        // insufficient privilege. 16 and 606 share one text, and 607 and 608 share another. Types
        // 15, 17, 20 and -1 reach the default here, and the first three are replaced below.
        switch (this.type) {
            case 0:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.winrm_not_installed");
                break;
            case 1:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.logon_failure");
                break;
            case 2:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
                break;
            case 4:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.winrm_dotnet_not_installed");
            	break;
            case 5:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
                break;
            case 6:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.insufficient_privilege");
                break;
            case 7:
            	this.message = rb.getString("erp.report.dependency_checker.emc_not_found");
                break;
            case 8:
            	this.message = rb.getString("erp.report.dependency_checker.not_supported_in_64_bit");
                break;
            case 9:
            	this.message = rb.getString("erp.report.dependency_checker.esm_not_found");
                break;
            case 10:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.insufficient_privilege");
                break;
            case 11:
            	this.message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.need_32bit_exe");
            	break;
            case 12:
    	    	this.message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.unable_to_load_snapin");
    	    	break;
    	    case 13:
    	    	  this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.report_not_supported");
    	    	  break;
    	    case 14:
    	    	 this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.network_error");
    	    	 break;
	        case 18:
	        	this.message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.insufficient_GPO_Settings");
	        	break;
            case 16:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.admin_report_not_supported");
                break;
              case 605:
  	    	  this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.dotnet_not_installed");
  	    	  break;
              case 606:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.admin_report_not_supported");
                break;
              case 607:
              	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.pfpermission_report_not_supported");
                  break;
                case 608:
                	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.pfpermission_report_not_supported");
                    break;
            default:
            	this.message = rb.getString("erp.report.dependency_checker.powershell.errormsg.winrm_not_installed");
                break;
        }
        try{
        	// Fills the {CREDENTIALS} placeholder. With no stored user, the domain is paired with
        	// the user name from MapiUtil instead.
        	if((this.type == 6 || this.type == 10) && this.orgid != null){
        		Hashtable<String,String> credMap = CredentialUtil.getOrgCredentialsMap(orgid);
        		if(credMap.get("userName") != null){
        			this.message = this.message.replace("{CREDENTIALS}",credMap.get("domainName")+"\\"+credMap.get("userName"));
                }
        		else{
        			this.message = this.message.replace("{CREDENTIALS}",credMap.get("domainName")+"\\"+MapiUtil.getUserName());
        		}
        		
        	}else if(type == 12){
    	    	this.message=this.message+": "+PowerShellUtil.getEmsSnapIn();
    	    }// the following types name the affected servers in the message
          else if(this.type == 15){
        	   this.message = rb.getString("erp.report.dependency_checker.emc_store_down");
        	 String serverName=this.getErrServersName(this.orgid, "EMC_STOREDOWN","EMC");
    		 this.message = MessageFormat.format(this.message, serverName);
        	 
          }
        else if(this.type == 17){
     	   this.message = rb.getString("erp.report.dependency_checker.could_not_open_mailbox");
     	 String serverName=this.getErrServersName(this.orgid, "CANNOT_OPEN_MAILBOX","POWERSHELL");
     	 this.message = MessageFormat.format(this.message, serverName);
          }
          else if(this.type == 20){
        	   this.message = rb.getString("erp.report.dependency_checker.db_not_mounted");
        	 String serverName=this.getErrServersName(this.orgid, "DB_NOT_MOUNTED","POWERSHELL");
    		 this.message = MessageFormat.format(this.message, serverName);
          }
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        return this.message;
    }
    
    /**
     * Lists the names of servers with a stored dependency row for this organization and module. It
     * returns the names comma-joined in row order, or an empty string when no rows match or the
     * query fails.
     */
    private String getErrServersName(Long orgID,String moduleName,String dependencyType){

		// The id-to-name map is fetched outside the try block, so a failure here is not caught in
		// this method.
		Map<Long , String> serversIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersIDNameMap();
		String serverName = "";
    	try {
			DataObject data = DependencyDBHandler.getDependencyData(dependencyType );
			
			// Rows must match both ORG_ID and MODULE_NAME, each compared with comparator code 0.
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"),orgID,0);
			crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "MODULE_NAME"),moduleName,0));
			Iterator itr = data.getRows("ServerDependencyStatus",crit);
			
			while(itr.hasNext()){
				// A comma is added only once the string is non-empty, so the first name has no
				// leading separator. A server id missing from the map is appended as the text
				// null.
				serverName = serverName + ((serverName.equalsIgnoreCase(""))?"":",");
				Row r = (Row)itr.next();
				Long serverID = (Long) r.get("SERVER_ID");
				serverName = serverName+serversIDNameMap.get(serverID);
			}
			logger.log(Level.INFO, "getErrServerNames - serverName : " + serverName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
		return serverName;
	}

}
