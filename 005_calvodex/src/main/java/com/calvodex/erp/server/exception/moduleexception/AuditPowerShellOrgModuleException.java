/*
 * Maps a named org-level audit dependency condition to numeric codes and a localized message, in
 * the same way as AuditPowerShellModuleException but with fewer names and with links to the admin
 * audit log configuration tab. The four-argument constructor picks the codes. getMessage turns the
 * type into bundle text and records ORG_ID. getAdditionalInfoMap only returns that table, so it
 * holds ORG_ID only after getMessage has run.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditPowerShellOrgModuleException extends ModuleException{
	protected int type, errorType, severity;
	protected String message;
	protected Long orgId;
	protected Hashtable additionalInfo = new Hashtable();
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	public AuditPowerShellOrgModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity =severity;
	}

	/**
	 * moduleName must be non-null. Names outside the seven matched here, such as MONITORING, leave
	 * type -1 and severity 0, which getMessage reports with the generic text.
	 */
	public AuditPowerShellOrgModuleException(String moduleName, String apiName, String errorCode, Long orgId) {
		int type = -1;
		int errorType = -1;
		int severity = 0;
		this.orgId = orgId;
		
		logger.log(Level.INFO,"Thread ID: " + Thread.currentThread().getId() + 
				" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
		
		if (moduleName.equalsIgnoreCase("BOTH_NET_PS")){
			type = 505;
			errorType = 505;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("POWER_SHELL")){
			type = 506;
			errorType = 506;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("DOT_NET")){
			type = 2;
			errorType = 2;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("REMOTE_POWERSHELL")) {
			type = 6;
			errorType = 6;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("MAILBOX_LOG")) {
			type = 7;
			errorType = 7;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("NO_DATA")) {
			type = 601;
			errorType = 601;
			severity = 2;
		}else if (moduleName.equalsIgnoreCase("ADMIN_AUDIT_LOG_NOT_CONFIGURED")) {
			// Type 101 occurs only in this class, and its message points the user to the admin
			// audit log configuration page.
			type = 101;
			errorType = 101;
			severity = 1;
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
		case 2:
			message = rb.getString("erp.report.dependency_checker.dot_not_installed");
			break;
		case 506:
			message = rb.getString("erp.report.dependency_checker.PS_not_installed");
			break;
		case 505:
			message = rb.getString("erp.report.dependency_checker.both_not_installed");
			break;
		case 6:
			message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver.unable_to_configure_RPS");
			break;
		case 7:
			message = rb.getString("erp.report.dependency_checker.insufficient_privilege");
			break;
		case 601:
			// Builds an HTML link to the admin audit log tab for this org id; the link text and
			// the trailing text come from the bundle.
			message = rb.getString("erp.report.dependency_checker.ps_no_data")+"<a class='blacklinktxt' href='ServerConfiguration.do?methodToCall=getHeader&TAB=AdminAuditLog&selectedTab=audit&OrgId="+this.orgId+"&init=true'>" + rb.getString("erp.common.text_click_here") + " </a>" + rb.getString("erp.common.text_view_last_gathered_time") ;
			break;
		case 101:
			// The link goes to the same tab as the no-data case, with text asking the user to open
			// the configuration page.
			message = rb.getString("erp.report.dependency_checker.admin_audit_log_not_configured")+"&nbsp;<a class='greenlinktxt' href='ServerConfiguration.do?methodToCall=getHeader&selectedTab=audit&TAB=AdminAuditLog&OrgId="+this.orgId+"&init=true'>" + rb.getString("erp.common.text_click_here") + " </a>" + rb.getString("erp.common.text_go_to_config_page") ;
			break;
		default:
			message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
			break;
		}
		// There is no null check here, and Hashtable refuses null values, so this call expects
		// orgId to have been set by the four-argument constructor.
		additionalInfo.put("ORG_ID", this.orgId);
		return message;
	}

}
