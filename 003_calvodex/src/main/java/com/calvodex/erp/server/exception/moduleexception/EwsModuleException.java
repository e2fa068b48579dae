/*
 * Turns an EWS dependency failure, identified by its API name, into a numeric type code, and later
 * renders that code as a localized message and a map of extra display values. The string
 * constructor picks the type. getAdditionalInfoMap and getMessage then branch on it, reading the
 * organization's stored credentials, the MAPI user name and the organization's available Exchange
 * server versions. Both methods write into instance fields that persist between calls, so repeated
 * calls overwrite the same keys and text.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MapiUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EwsModuleException extends ModuleException{
	
  /**
   * Category code chosen from the API name; -1 when no name matches, which getMessage renders as
   * the default error.
   */
  protected int type;
  protected int errorType;
  protected int severity;
  protected String message;
  protected Hashtable additionalInfo = new Hashtable();
  /**
   * Null when built by the numeric constructor, which makes getAdditionalInfoMap skip every one of
   * its lookups.
   */
  protected Long orgid;

  private static Logger logger = Logger.getLogger("GatheringLogger");

	public EwsModuleException(int type, int errorType, int severity){
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
		this.orgid = null;
	}

  /**
   * Only apiName decides the type; moduleName and errorCode appear only in the log line, and
   * errorType stays -1.
   */
  public EwsModuleException(String moduleName, String apiName, String errorCode, Long orgid){
    int type = -1;
    int errorType = -1;
    this.orgid = orgid;

    if(errorCode == null)
      errorCode = "";

    logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);

    // Matching is case-insensitive and the first match wins: "ewslogonfailure" gives type 2, and
    // an unlisted name leaves type at -1. The codes are not assigned in order, so EWSno2007server
    // maps to 1.
    if(apiName.equalsIgnoreCase("EWSnotavailable"))
      type = 0;
    else if(apiName.equalsIgnoreCase("EWSlogonfailure"))
      type = 2;
    else if(apiName.equalsIgnoreCase("EWSnotinstalled"))
      type = 3;
		else if(apiName.equalsIgnoreCase("EWSDotnetnotinstalled"))
			type = 4;
    else if(apiName.equalsIgnoreCase("EWSnotenoughpermission"))
      type = 5;
    else if(apiName.equalsIgnoreCase("EWSno2007server"))
      type = 1;
    else if(apiName.equalsIgnoreCase("EWSnotenoughpermissionfailure"))
      type = 6;
    else if(apiName.equalsIgnoreCase("EWSnofullaccess"))
      type = 7;
    else if(apiName.equalsIgnoreCase("EWSnofullaccessFailure"))
      type = 8;
    else if(apiName.equalsIgnoreCase("EWSnofullaccessFailure-Role"))
      type = 11;
    else if(apiName.equalsIgnoreCase("EWSMbxnofullaccessFailure"))
      type = 12;
    else if(apiName.equalsIgnoreCase("EWSnofullaccesspf"))
      type = 9;
    else if(apiName.equalsIgnoreCase("EWSnoValidMailbox"))
      type = 10;

		this.type =  type;
		this.errorType = errorType;
		this.severity = severity;
  }

	public Hashtable getAdditionalInfoMap(){
    try{
      // Each listed type concerns the identity used to reach the server, so the user name is added
      // for display. With domainName "D" and userName "U" the value is "D\U". With no stored user
      // name, the MAPI user name is used with the same domain, and if that is also null the value
      // is an empty string.
      if((type == 10 || type == 2 || type == 5 || type == 6 || type == 7 || type == 8 || type == 11 || type == 12 || type == 9) && orgid != null){
        Hashtable credentialMap = CredentialUtil.getOrgCredentialsMap(orgid);
        if(credentialMap.get("userName") != null){
          additionalInfo.put("USER_NAME", credentialMap.get("domainName")+"\\"+credentialMap.get("userName"));
        }else{
          String username = null;
          username = MapiUtil.getUserName();
          if(username != null)
            additionalInfo.put("USER_NAME", credentialMap.get("domainName")+"\\"+username);
          else
            additionalInfo.put("USER_NAME", "");
        }
      }

      if(type == 10 && orgid != null){
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String memberGroup = "";
        HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(this.orgid);

        // Newer versions are checked first, so an organization with both 2007 and 2013 servers
        // gets the organization-management group; with none of the listed versions GROUP_NAME is
        // an empty string.
        if(availableServerVersions.contains("2010") || availableServerVersions.contains("2013")) {//organization management
          memberGroup = rb.getString("erp.report.dependency_checker.membership_organisation_management");
        } else if(availableServerVersions.contains("2007")) {
          memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_organisation_administrators");
        } else if(availableServerVersions.contains("2003")) {
          memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_viewonly_administrators");
        }

        additionalInfo.put("GROUP_NAME", memberGroup);
      }

      if(type == 3 && orgid != null){
				// Built from the server.dir system property plus lib/native with a trailing
				// separator; if the property is unset, string concatenation makes the path start
				// with "null".
				String installerpath = System.getProperty("server.dir")+File.separator+"lib"+File.separator+"native"+File.separator;
        additionalInfo.put("EWS_INSTALL_PATH", installerpath);
      }
    }catch(Exception ex){
     // A failure is only printed; the map is still returned with whatever entries were added
     // before it.
     ex.printStackTrace();
    }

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
	 * Looks the text up by type and keeps it in the message field; types 6, 8, 11 and 12 share one
	 * key, and -1 or any unlisted type falls to default_error.
	 */
	public String getMessage(ResourceBundle rb){
	  switch(type){
       case 0:
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_available");
         break;
       case 1:
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_2007_server");
         break;
       case 2:
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.logon_failure");
         break;
			 case 3:
				 message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_installed");         
				 break;
			 case 4:  
				 message = rb.getString("erp.report.dependency_checker.ews.errormsg.dotnet_not_installed");  
         break;
       case 5:
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission");
         break;
       case 6:
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
				 break;
			case 7:  
				 message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_full_access_permission");
				 break; 
      case 8: 
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
         break;
      case 9: 
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_full_access_permission_pf");
         break;
      case 10: 
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_valid_mailbox");  
         break;
      case 11: 
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
         break;
      case 12: 
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
         break;
       default: 
         message = rb.getString("erp.report.dependency_checker.ews.errormsg.default_error");
         break; 
    }

    if(type == 10){
      try{        
        Hashtable credentialMap = CredentialUtil.getOrgCredentialsMap(orgid);
        String userName = "";
        String domainName = (String)credentialMap.get("domainName");
        if(credentialMap.get("userName") != null)
          userName = (String)credentialMap.get("userName");
        else
          userName = MapiUtil.getUserName();

        message = message.replace("{CREDENTIALS}",(domainName.toLowerCase())+"\\"+(userName.toLowerCase()));
      }catch(Exception ex){
        ex.printStackTrace();
      }
    }
		return message;
	}
}
