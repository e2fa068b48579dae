/*
 * Maps a module name from organization-level PowerShell audit gathering to type, error type and
 * severity codes, and renders the matching localized message. The string constructor picks the
 * codes once from a smaller set of names than the server-level variant, plus one for an admin
 * audit log that is not configured. getMessage switches on type and also stores ORG_ID in the
 * table that getAdditionalInfoMap returns, so that entry appears only after getMessage has run.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditPowerShellOrgModuleException extends ModuleException
{
  protected int type;
  protected int errorType;
  protected int severity;
  protected String message;
  protected Long orgId;
  protected Hashtable additionalInfo = new Hashtable();

  private static Logger logger = Logger.getLogger("GatheringLogger");

  /**
   * Sets the codes directly and leaves orgId null.
   */
  public AuditPowerShellOrgModuleException(int type, int errorType, int severity)
  {
    this.type = type;
    this.errorType = errorType;
    this.severity = severity;
  }

  public AuditPowerShellOrgModuleException(String moduleName, String apiName, String errorCode, Long orgId, String gatheringType)
  {
    // A null moduleName throws at the first comparison; the exception is printed and, since the
    // fields are assigned only after the chain, all three codes stay zero, which getMessage sends
    // to its default case.
    try {
      // An unmatched name leaves type -1 and severity 0; for example ONE_SERVER, which the
      // server-level exception handles, falls through to the default message here.
      int type = -1;
      int errorType = -1;
      int severity = 0;
      this.orgId = orgId;
      EmpUtil.logging(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : " + moduleName + ", api : " + apiName + ", error : " + errorCode, gatheringType);

      // Case is ignored and the first match wins; type and errorType always receive the same
      // number.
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
      } 
      else if (moduleName.equalsIgnoreCase("NO_DATA")) {
        type = 601;
        errorType = 601;
        severity = 2;
      } else if (moduleName.equalsIgnoreCase("ADMIN_AUDIT_LOG_NOT_CONFIGURED")) {
        type = 101;
        errorType = 101;
        severity = 1;
      }


      this.type = type;
      this.errorType = errorType;
      this.severity = severity;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns the table without adding credentials; its ORG_ID entry comes only from getMessage.
   */
  @Override
  public Hashtable getAdditionalInfoMap()
  {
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
    case 601:
        // HTML built from the no-data text, a link to the AdminAuditLog tab of audit settings, and
        // the last-gathered-time text.
        this.message = rb.getString("erp.report.dependency_checker.ps_no_data")
        		+"<a class='blacklinktxt' href='#/audit/auditsettings?TAB=AdminAuditLog'>"+rb.getString("erp.common.text_click_here")+" </a>"+rb.getString("erp.common.text_view_last_gathered_time");
        break;
    case 101:
        // Same link target as case 601, but with a different link class and the
        // go-to-configuration text.
        this.message = rb.getString("erp.report.dependency_checker.admin_audit_log_not_configured")
		+" <a class='greenlinktxt' href='#/audit/auditsettings?TAB=AdminAuditLog'>"+rb.getString("erp.common.text_click_here")+" </a>"+rb.getString("erp.common.text_go_to_config_page");
        break;
    default:
      this.message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
    }

    this.additionalInfo.put("ORG_ID", this.orgId);
    return this.message;
  }
}
