/*
 * Classifies failures of the EWS dependency check into a numeric type chosen from the api name it
 * receives, then renders a localized message and extra display values for it. getMessage selects a
 * bundle key by type and, for type 10, replaces a {CREDENTIALS} placeholder with the lowercased
 * domain and user. getAdditionalInfoMap fills USER_NAME for the credential and permission types,
 * GROUP_NAME for type 10 from the Exchange versions present, and EWS_INSTALL_PATH for type 3, each
 * only when an organization id is set.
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

public class EwsModuleException extends ModuleException
{
  protected int type;
  protected int errorType;
  protected int severity;
  protected String message;
  protected Hashtable additionalInfo = new Hashtable();
  protected Long orgid;

  private static Logger logger = Logger.getLogger("GatheringLogger");

  /**
   * Takes the codes directly with no organization, so getAdditionalInfoMap adds nothing and a type
   * 10 message gets a lone backslash in place of {CREDENTIALS}.
   */
  public EwsModuleException(int type, int errorType, int severity)
  {
    this.type = type;
    this.errorType = errorType;
    this.severity = severity;
    this.orgid = null;
  }

  /**
   * The type comes from apiName while moduleName is only logged; errorType is always -1 and
   * severity stays at its default of zero.
   */
  public EwsModuleException(String moduleName, String apiName, String errorCode, Long orgid) {
    int type = -1;
    int errorType = -1;

    this.orgid = orgid;
    // A null error code is logged as an empty string.
    errorCode = errorCode == null ? "" : errorCode;
    logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode);

    // Case-insensitive, first match wins; an unmatched api name leaves type -1, which getMessage
    // sends to the default error key. A null apiName throws to the caller, since this constructor
    // has no catch.
    if (apiName.equalsIgnoreCase("EWSnotavailable")) {
      type = 0;
    } else if (apiName.equalsIgnoreCase("TLSnotavailable")) {
      type = 1999;
    }
    else if (apiName.equalsIgnoreCase("NoMailboxSelected")) {
      type = 2000;
    }
    else if (apiName.equalsIgnoreCase("EWSlogonfailure")) {
      type = 2;
    } else if (apiName.equalsIgnoreCase("EWSnotinstalled")) {
      type = 3;
    } else if (apiName.equalsIgnoreCase("EWSDotnetnotinstalled")) {
      type = 4;
    } else if (apiName.equalsIgnoreCase("EWSnotenoughpermission")) {
      type = 5;
    } else if (apiName.equalsIgnoreCase("EWSno2007server")) {
      type = 1;
    } else if (apiName.equalsIgnoreCase("EWSnotenoughpermissionfailure")) {
      type = 6;
    } else if (apiName.equalsIgnoreCase("EWSnofullaccess")) {
      type = 7;
    }
    else if (apiName.equalsIgnoreCase("EWSnofullaccessFailure")) {
      type = 8;
    }
    else if (apiName.equalsIgnoreCase("EWSnofullaccessFailure-Role")) {
      type = 11;
    }
    else if (apiName.equalsIgnoreCase("EWSMbxnofullaccessFailure")) {
      type = 12;
    }
    else if (apiName.equalsIgnoreCase("EWSnofullaccesspf")) {
      type = 9;
    }
    else if (apiName.equalsIgnoreCase("EWSnoValidMailbox")) {
      type = 10;
    }


    this.type = type;
    this.errorType = errorType;
    this.severity = severity;
  }

  @Override
  public Hashtable getAdditionalInfoMap()
  {
    try {
      Hashtable<String, String> credentialMap;
      // Nine types, 2, 5, 6, 7, 8, 9, 10, 11 and 12, get USER_NAME, and only when an organization
      // id is set.
      if (((this.type == 10) || (this.type == 2) || (this.type == 5) || (this.type == 6)||(this.type == 7) || (this.type == 8) || (this.type == 11) || (this.type == 12) || (this.type == 9)) && (this.orgid != null))
      {
        String username = "";
        credentialMap = CredentialUtil.getOrgCredentialsMap(this.orgid);
        if (credentialMap.get("userName") != null)
          this.additionalInfo.put("USER_NAME", credentialMap.get("domainName") + "\\" + credentialMap.get("userName"));
        else
        {
          // Without a stored user name, falls back to MapiUtil's user name, still prefixed by the
          // stored domain; if that is null too, USER_NAME is empty.
          username = null;
          username = MapiUtil.getUserName();
          if (username != null)
            this.additionalInfo.put("USER_NAME", credentialMap.get("domainName") + "\\" + username);
          else {
            this.additionalInfo.put("USER_NAME", "");
          }

        }

      }

      if ((this.type == 10) && (this.orgid != null))
      {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        String memberGroup = "";
        // Versions are checked newest first, so an organization with both 2007 and 2013 servers
        // gets the organization management group; if none of the four versions is present,
        // GROUP_NAME is an empty string.
        HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(this.orgid);
        if ((availableServerVersions.contains("2010")) || (availableServerVersions.contains("2013")))
          memberGroup = rb.getString("erp.report.dependency_checker.membership_organisation_management");
        else if (availableServerVersions.contains("2007"))
          memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_organisation_administrators");
        else if (availableServerVersions.contains("2003")) {
          memberGroup = rb.getString("erp.report.dependency_checker.membership_exchange_viewonly_administrators");
        }

        this.additionalInfo.put("GROUP_NAME", memberGroup);
      }
      if ((this.type == 3) && (this.orgid != null))
      {
        // A fixed display path rather than a resolved directory: the placeholder text, then lib
        // and native, each followed by the platform separator, e.g. <Product Installed
        // directory>/lib/native/ on Unix-like systems.
        String installerPath = "<Product Installed directory>" + File.separator + "lib" + File.separator + "native" + File.separator;
        this.additionalInfo.put("EWS_INSTALL_PATH", installerPath);
      }

    }
    catch (Exception ex)
    {
      // Any failure is printed and the partly filled table is still returned.
      ex.printStackTrace();
    }
    return this.additionalInfo;
  }

  @Override
  public int getType()
  {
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
    switch (this.type) {
    case 0:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_available");
      break;
    case 1:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_2007_server");
      break;
    case 2:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.logon_failure");
      break;
    case 3:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_installed");
      break;
    case 4:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.dotnet_not_installed");
      break;
    case 5:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission");
      break;
    case 6:
      // Types 6, 8, 11 and 12 share this key, so their messages read the same and only the code
      // tells them apart.
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
      break;
    case 7:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_full_access_permission");
      break;
    case 8:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
      break;
    case 9:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_full_access_permission_pf");
      break;
    case 10:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.no_valid_mailbox");
      break;
    case 2000:
        this.message = rb.getString("erp.report.dependency_checker.ews.mailbox_not_selected");
        break;

    case 11:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
      break;
    case 12:
        this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.not_enough_permission_failure");
        break;
    case 1999:
          this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.tls_issue");
          break;
    default:
      this.message = rb.getString("erp.report.dependency_checker.ews.errormsg.default_error");
    }

    // Runs after the switch so the placeholder is replaced in the chosen text; only type 10's
    // message is changed.
    if (this.type == 10)
      try {
        String userName = "";

        String domainName = "";

        // The domain always comes from stored credentials; the user name falls back to MapiUtil
        // when none is stored.
        if (this.orgid != null) {
          Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(this.orgid);
          domainName = credentialMap.get("domainName");

          if (credentialMap.get("userName") != null)
            userName = credentialMap.get("userName");
          else {
            userName = MapiUtil.getUserName();
          }
        }

        // Null parts become empty and both are lowercased, e.g. CORP and Admin give corp\admin;
        // with no organization id the placeholder becomes a lone backslash.
        this.message = this.message.replace("{CREDENTIALS}", (domainName == null ? "" : domainName.toLowerCase()) + "\\" + (userName == null ? "" : userName.toLowerCase()));
      }
      catch (Exception ex) {
        // A failure before the replacement leaves the message exactly as the switch chose it.
        ex.printStackTrace();
      }
    return this.message;
  }
}
