/*
 * Turns a module name reported during PowerShell audit gathering into numeric type, error type and
 * severity codes, and later into a localized message and extra display data. The string
 * constructor fixes the codes once. getMessage switches on type to pick a resource bundle key,
 * sometimes adding the organization name, an HTML link or the stored error text, and then records
 * the organization id in the shared additionalInfo table. getAdditionalInfoMap adds the credential
 * user name to that same table, so what the map holds depends on which of the two methods has
 * already run.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditPowerShellModuleException extends ModuleException
{
  protected int type;
  protected int errorType;
  protected int severity;
  protected String message;
  protected String errorMessage;
  protected Long orgId;
  /**
   * Shared by getAdditionalInfoMap and getMessage; entries stay between calls, and a later put
   * under the same key replaces the earlier value.
   */
  protected Hashtable additionalInfo = new Hashtable();

  private static Logger logger = Logger.getLogger("GatheringLogger");

  /**
   * Sets the codes directly and leaves orgId and errorMessage null, so getMessage does not add an
   * ORG_ID entry.
   */
  public AuditPowerShellModuleException(int type, int errorType, int severity)
  {
    this.type = type;
    this.errorType = errorType;
    this.severity = severity;
  }

  public AuditPowerShellModuleException(String moduleName, String apiName, String errorCode, Long orgId, String gatheringType)
  {
    // A null moduleName throws at the first equalsIgnoreCase; the catch prints it, and because the
    // fields are written only after the chain, type, errorType and severity stay zero.
    try {
      // An unmatched name keeps type -1, severity 0; getMessage has no case for -1 and falls to
      // the default unable-to-fetch-data key.
      int type = -1;
      int errorType = -1;
      int severity = 0;
      this.orgId = orgId;
      EmpUtil.logging(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode, gatheringType);

      // Case is ignored and the first match wins; in every branch type and errorType get the same
      // number and severity is 0, 1 or 2.
      if (moduleName.equalsIgnoreCase("BOTH_NET_PS")) {
        type = 505;
        errorType = 505;
        severity = 1;
      } else if (moduleName.equalsIgnoreCase("POWER_SHELL")) {
        type = 506;
        errorType = 506;
        severity = 1;
      } else if (moduleName.equalsIgnoreCase("DOT_NET")) {
        type = 2;
        errorType = 2;
        severity = 1;
      } else if (moduleName.equalsIgnoreCase("REMOTE_POWERSHELL")) {
        type = 6;
        errorType = 6;
        severity = 1;
      } else if (moduleName.equalsIgnoreCase("MAILBOX_LOG")) {
        type = 7;
        errorType = 7;
        severity = 1;
      } else if (moduleName.equalsIgnoreCase("ONE_SERVER")) {
        type = 102;
        errorType = 102;
        severity = 2;
      }else if (moduleName.equalsIgnoreCase("SERVER_UNADDED")) {
        type = 107;
        errorType = 107;
        severity = 2;
      }else if (moduleName.equalsIgnoreCase("ALL_UNADDED")) {
        type = 108;
        errorType = 108;
        severity = 1;
      }
      else if (moduleName.equalsIgnoreCase("NO_DATA")) {
        type = 601;
        errorType = 601;
        severity = 2;
      }else if (moduleName.equalsIgnoreCase("SERVER_NOT_CONFIGURED")) {
          type = 103;
          errorType = 103;
          severity = 1;
        }
      else if (moduleName.equalsIgnoreCase("DEFAULT_MBX_AUDIT_SETTING_NOT_SET")) {
          type = 104;
          errorType = 104;
          severity = 1;
        }
      
      
      else if (moduleName.equalsIgnoreCase("MONITOR_NO_DATA")) {
        type = 201;
        errorType = 201;
        severity = 2;
      }else if (moduleName.equalsIgnoreCase("MONITORING")) {
        // Only this branch keeps the error code, as the text appended to the case 200 message; a
        // null code becomes a fixed fallback sentence instead.
        this.errorMessage = errorCode == null ? "No details available for the error." : CommonUtil.htmlEscape(errorCode);
        type = 200;
        errorType = 200;
        severity = 1;
      }else if (moduleName.equalsIgnoreCase("COLLECTION_RUNNING")) {
        type = 202;
        errorType = 202;
        severity = 2;
      }
      else if (moduleName.equalsIgnoreCase("INVALID_CREDENTIAL")) {
        // Type 0 is the case getMessage formats with the organization name and id.
        type = 0;
        errorType = 0;
        severity = 0;
      }else if (moduleName.equalsIgnoreCase("MONITORING_INVALID_CREDENTIAL")) {
        type = 405;
        errorType = 405;
        severity = 0;
      }
      else if (moduleName.equalsIgnoreCase("ExePolicy")) {
        type = 18;
        errorType = 18;
        severity = 0;
      }


      this.type = type;
      this.errorType = errorType;
      this.severity = severity;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public Hashtable getAdditionalInfoMap()
  {
    try {
      Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(this.orgId);
      if (credentialMap.get("userName") != null)
        this.additionalInfo.put("USER_NAME", credentialMap.get("domainName") + "\\" + credentialMap.get("userName"));
      else
        this.additionalInfo.put("USER_NAME", "");
    }
    catch (Exception ex) {
      // A failed lookup is only printed; the table is still returned with whatever it already
      // held.
      ex.printStackTrace();
    }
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
	  // Looked up on each call before the switch; case 108 uses it, while case 0 looks the name up
	  // again.
	  String orgName = OrgSettingsUtil.getOrgName(orgId);
    switch (this.type) {
    case 505:
      this.message = rb.getString("erp.report.dependency_checker.both_not_installed");
      break;
    case 506:
      this.message = rb.getString("erp.report.dependency_checker.PS_not_installed");
      break;
    case 2:
      this.message = rb.getString("erp.report.dependency_checker.dot_not_installed");
      break;
    case 6:
      this.message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver.unable_to_configure_RPS");
      break;
    case 7:
      this.message = rb.getString("erp.report.dependency_checker.insufficient_privilege");
      break;
    case 102:
        this.message = rb.getString("erp.report.dependency_checker.PS_configured_only");
        break;
    case 103:
        this.message = rb.getString("erp.report.dependency_checker.ps_severs_not_configured");
        break;
       
        case 104:
            this.message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings");
            break;
        case 107:
            this.message = rb.getString("erp.report.dependency_checker.unadded");
            break;
        case 108:
            // Appends the organization name in single quotes, so an organization named Sales
            // yields the bundle text followed by : 'Sales'.
            this.message = rb.getString("erp.report.dependency_checker.all_unadded")+": \'" + orgName +"\'";
            break;
    case 601:
        // Builds HTML from the no-data text, a link to the mailbox audit subtab of the Exchange
        // Server audit settings, and the last-gathered-time text.
        this.message = rb.getString("erp.report.dependency_checker.ps_no_data")
        		+"<a class='blacklinktxt' href='#/audit/auditsettings?TAB=ExchangeServer&selectedTab=audit&SUBTAB=MailboxAudit'>"+rb.getString("erp.common.text_click_here")+"</a> "+rb.getString("erp.common.text_view_last_gathered_time");
        break;
    case 201:
        this.message = rb.getString("erp.report.dependency_checker.ps_no_data")+rb.getString("erp.report.dependency_checker.data_unavailable_monitor");
        break;
    case 200:
        // Appends the error text stored by the MONITORING branch of the constructor.
        this.message = rb.getString("erp.report.dependency_checker.error_during_collection")+this.errorMessage;
        break;
    case 202:
        this.message = rb.getString("erp.report.dependency_checker.cas.running");
        break;
    case 405:
        this.message = rb.getString("erp.report.dependency_checker.wrong_credentials");
        break;
    case 0:
        // Passes the organization name and the id to MessageFormat as arguments 0 and 1 of the
        // bundle pattern.
        this.message = MessageFormat.format(rb.getString("erp.dependency.moduleexception_error.default_credential_error"),OrgSettingsUtil.getOrgName(orgId),orgId);
        break;
    case 18:
        this.message = rb.getString("erp.report.dependency_checker.exchangedependency.errormsg.insufficient_GPO_Settings");
        break;
    default:
      this.message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
    }

    // ORG_ID is recorded as a side effect of building the message, and only when an organization
    // id was given.
    if (this.orgId != null)
      this.additionalInfo.put("ORG_ID", this.orgId);
    return this.message;
  }
}
