package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditPowerShellOrgModuleException extends ModuleException {

	protected int type;
	protected int errorType;
	protected int severity;
	protected String message;
	/**
	 * Inlined into the links built for types 101 and 601. It is null after the three-int
	 * constructor.
	 */
	protected Long orgId;
	protected Hashtable additionalInfo = new Hashtable();
	private static Logger logger = Logger.getLogger("GatheringLogger");

	public AuditPowerShellOrgModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	public AuditPowerShellOrgModuleException(String moduleName, String apiName, String errorCode, Long orgId) {

		// Fallbacks for an unmatched name. Type -1 leads to the generic unable-to-fetch-data text.
		int type = -1;
		int errorType = -1;
		int severity = 0;
		this.orgId = orgId;

		logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : "+ moduleName + ", api : " + apiName + ", error : " + errorCode);  

		// Comparison ignores case and stops at the first match. A null moduleName throws
		// NullPointerException after logging.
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
		} else if (moduleName.equalsIgnoreCase("NO_DATA")) {
			type = 601;
			errorType = 601;
			severity = 2;
		} else if (moduleName.equalsIgnoreCase("ADMIN_AUDIT_LOG_NOT_CONFIGURED")) {
			type = 101;
			errorType = 101;
			severity = 1;
		}
		// Example: "admin_audit_log_not_configured" gives type 101, errorType 101 and severity 1.
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	public Hashtable getAdditionalInfoMap() {
		return this.additionalInfo;
	}

	public int getType() {
		return type;
	}

	public int getErrorType() {
		return errorType;
	}

	public int getSeverity() {
		return severity;
	}

	public String getMessage(ResourceBundle rb) {
		switch (type) {
		case 505:
			message = rb.getString("erp.report.dependency_checker.both_not_installed");
			break;
		case 101:
			// A non-breaking space and a raw HTML link to the admin-audit-log configuration tab
			// follow the localized text.
			message = rb.getString("erp.report.dependency_checker.admin_audit_log_not_configured")	+ "&nbsp;<a class='greenlinktxt' href='ServerConfiguration.do?methodToCall=getHeader&selectedTab=audit&TAB=AdminAuditLog&OrgId="+ this.orgId + "&init=true'>Click here</a> to go to configuration page.";
			break;
		case 2:
			message = rb.getString("erp.report.dependency_checker.dot_not_installed");
			break;
		case 506:
			message = rb.getString("erp.report.dependency_checker.PS_not_installed");
			break;
		case 6:
			message = rb.getString("erp.audit.serverconfiguration.tab.exchangeserver.unable_to_configure_RPS");
			break;
		case 7:
			message = rb.getString("erp.report.dependency_checker.insufficient_privilege");
			break;
		case 601:
			// Raw HTML link appended, with orgId in its query string.
			message = rb.getString("erp.report.dependency_checker.ps_no_data")	+ "<a class='blacklinktxt' href='ServerConfiguration.do?methodToCall=getHeader&TAB=AdminAuditLog&selectedTab=audit&OrgId="	+ this.orgId + "&init=true'>Click here</a> to view the last gathered time.";
			break;
		default:
			message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
			break;
		}
		// Hashtable refuses null values, so this throws NullPointerException when orgId is null.
		// Otherwise each call replaces the same single entry.
		this.additionalInfo.put("ORG_ID",this.orgId);
		return this.message;
	}
}
