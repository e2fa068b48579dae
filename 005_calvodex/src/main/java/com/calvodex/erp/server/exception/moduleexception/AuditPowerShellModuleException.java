/*
 * Turns a named audit or dependency condition into an exception that carries a numeric type, error
 * type and severity, and later into a localized message. The four-argument constructor picks the
 * codes from the module name. getMessage switches on the stored type to choose resource-bundle
 * text, and getAdditionalInfoMap fills the instance's table with the org's user name. Both methods
 * write into the same additionalInfo table, so ORG_ID appears there only after getMessage has run
 * on an instance that has an org id.
 */
package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditPowerShellModuleException extends ModuleException {
	/**
	 * For every name the four-argument constructor maps, type and errorType hold the same code,
	 * and severity is 0, 1 or 2.
	 */
	protected int type, errorType, severity;
	protected String message, errorMessage;
	protected Long orgId;
	/**
	 * Each exception owns its own table, filled by getAdditionalInfoMap and getMessage when they
	 * are called.
	 */
	protected Hashtable additionalInfo = new Hashtable();
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Takes the codes as given and leaves orgId null, so getMessage adds no ORG_ID entry and the
	 * credential and org-name lookups receive null.
	 */
	public AuditPowerShellModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity =severity;
	}

	/**
	 * moduleName must be non-null because equalsIgnoreCase is called on it; matching ignores case,
	 * so "no_data" selects the same codes as "NO_DATA".
	 */
	public AuditPowerShellModuleException(String moduleName, String apiName, String errorCode, Long orgId) {
		// These are the defaults when no name matches: type -1 falls to the default branch of
		// getMessage, with severity 0.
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
		}else if (moduleName.equalsIgnoreCase("ONE_SERVER")) {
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
		}else if (moduleName.equalsIgnoreCase("NO_DATA")) {
			type = 601;
			errorType = 601;
			severity = 2;
		}else if (moduleName.equalsIgnoreCase("SERVER_NOT_CONFIGURED")) {
			type = 103;
			errorType = 103;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("DEFAULT_MBX_AUDIT_SETTING_NOT_SET")) {
			type = 104;
			errorType = 104;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("MONITOR_NO_DATA")){
			type = 201;
			errorType = 201;
			severity = 2;
		}else if (moduleName.equalsIgnoreCase("MONITORING")) {
			// Only this branch stores errorCode as text; getMessage appends it to the
			// collection-error message for type 200, using a fixed sentence when the code is null.
			errorMessage = (errorCode == null) ? "No details available for the error." : errorCode ;
			type = 200;
			errorType = 200;
			severity = 1;
		}else if (moduleName.equalsIgnoreCase("COLLECTION_RUNNING")) {
			type = 202;
			errorType = 202;
			severity = 2;
		}else if (moduleName.equalsIgnoreCase("INVALID_CREDENTIAL")){
			// getMessage formats type 0 with both the org name and the org id.
			type = 0;
			errorType = 0;
			severity = 0;
		}else if (moduleName.equalsIgnoreCase("MONITORING_INVALID_CREDENTIAL")){
			type = 405;
			errorType = 405;
			severity = 0;
		}
		// Locals are copied to the fields once at the end, so an unmatched name leaves type and
		// errorType at -1.
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
		
	}

	
	@Override
	public Hashtable getAdditionalInfoMap() {
		try {
			Hashtable attrs = CredentialUtil.getOrgCredentialsMap(orgId);
			if (attrs.get("userName") != null) 
				additionalInfo.put("USER_NAME", attrs.get("domainName") + "\\" + attrs.get("userName"));
			else
				additionalInfo.put("USER_NAME", "");
		} catch (Exception ex) {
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
	public int getSeverity(){
		return this.severity;
	}
	
	@Override
	public String getMessage(ResourceBundle rb) {
		String orgName = OrgSettingsUtil.getOrgName(this.orgId);
		
		switch (this.type) {
		case 0:
			// MessageFormat fills the key's placeholders with the org name and then the org id, in
			// that order.
			message = MessageFormat.format(rb.getString("erp.dependency.moduleexception_error.default_credential_error"),
					OrgSettingsUtil.getOrgName(this.orgId), this.orgId);
			break;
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
		case 102:
			message = rb.getString("erp.report.dependency_checker.PS_configured_only");
			break;
		case 103:
			message = rb.getString("erp.report.dependency_checker.ps_severs_not_configured");
			break;
		case 104:
			message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings");
			break;
		case 107:
			message = rb.getString("erp.report.dependency_checker.unadded");
			break;
		case 108:
			// Appends the org name in quotes, e.g. an org named Sales yields the bundle text
			// followed by : 'Sales'.
			message = rb.getString("erp.report.dependency_checker.all_unadded") + ": '" + orgName + "'";
			break;
		case 601:
			// The message embeds an HTML link to the mailbox audit tab of the server configuration
			// page for this org id.
			message = rb.getString("erp.report.dependency_checker.ps_no_data")+"<a class='blacklinktxt' href='ServerConfiguration.do?methodToCall=getHeader&TAB=ExchangeServer&selectedTab=audit&SUBTAB=MailboxAudit&OrgId="+this.orgId+"&init=true'>Click here</a> to view the last gathered time.";
			break;
		case 200:
			message = rb.getString("erp.report.dependency_checker.error_during_collection") + errorMessage ;
			break;
		case 201:
			// Reuses the no-data text and adds the monitoring-specific sentence after it.
			message = rb.getString("erp.report.dependency_checker.ps_no_data")+ rb.getString("erp.report.dependency_checker.data_unavailable_monitor") ;
			break;
		case 202:
			message = rb.getString("erp.report.dependency_checker.cas.running") ;
			break;
		case 405:
			message = rb.getString("erp.report.dependency_checker.wrong_credentials") ;
			break;
		default:
			message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
			break;
		}
		// Hashtable refuses null values, so ORG_ID is added only when an org id was given.
		if (this.orgId != null)
			additionalInfo.put("ORG_ID", this.orgId);
		return message;
	}

}
