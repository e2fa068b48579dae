package com.calvodex.erp.server.exception.moduleexception;

import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditPowerShellModuleException extends ModuleException {

	protected int type;
	protected int errorType;
	protected int severity;
	protected String message;
	/**
	 * Set only on the MONITORING path and read only by case 200. A type 200 built with the
	 * three-int constructor leaves this null, so the text "null" is appended.
	 */
	protected String errorMessage;
	protected Long orgId;
	/**
	 * getMessage puts ORG_ID here, so callers see the entry only after getMessage has been called.
	 */
	protected Hashtable additionalInfo = new Hashtable();
	private static Logger logger = Logger.getLogger("GatheringLogger");

	public AuditPowerShellModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	public AuditPowerShellModuleException(String moduleName, String apiName, String errorCode, Long orgId) {

		// Defaults kept for an unmatched name. Type -1 selects the generic unable-to-fetch-data
		// text.
		int type = -1;
		int errorType = -1;
		int severity = 0;
		this.orgId = orgId;

		logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : "+ moduleName + ", api : " + apiName + ", error : " + errorCode);

		// Matching ignores case and the first match wins. A null moduleName throws
		// NullPointerException here, after the log line has been written.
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
		} else if (moduleName.equalsIgnoreCase("SERVER_UNADDED")) {
			type = 107;
			errorType = 107;
			severity = 2;
		} else if (moduleName.equalsIgnoreCase("ALL_UNADDED")) {
			type = 108;
			errorType = 108;
			severity = 1;
		} else if (moduleName.equalsIgnoreCase("NO_DATA")) {
			type = 601;
			errorType = 601;
			severity = 2;
		} else if (moduleName.equalsIgnoreCase("SERVER_NOT_CONFIGURED")) {
			type = 103;
			errorType = 103;
			severity = 1;
		} else if (moduleName.equalsIgnoreCase("DEFAULT_MBX_AUDIT_SETTING_NOT_SET")) {
			type = 104;
			errorType = 104;
			severity = 1;
		} else if (moduleName.equalsIgnoreCase("MONITOR_NO_DATA")) {
			type = 201;
			errorType = 201;
			severity = 2;
		} else if (moduleName.equalsIgnoreCase("MONITORING")) {
			// On this path errorCode carries the error text itself. A null is replaced by a fixed
			// sentence, so case 200 never appends "null" for objects built this way.
			errorMessage = errorCode;
			errorMessage = errorMessage == null ? "No details available for the error." : errorMessage;
			type = 200;
			errorType = 200;
			severity = 1;
		} else if (moduleName.equalsIgnoreCase("COLLECTION_RUNNING")) {
			type = 202;
			errorType = 202;
			severity = 2;
		} else if (moduleName.equalsIgnoreCase("INVALID_CREDENTIAL")) {
			// Type 0 selects the MessageFormat branch, which names the organization in its
			// credential message.
			type = 0;
			errorType = 0;
			severity = 0;
		} else if (moduleName.equalsIgnoreCase("MONITORING_INVALID_CREDENTIAL")) {
			type = 405;
			errorType = 405;
			severity = 0;
		}
		// Example: "monitoring" with a null errorCode gives type 200, errorType 200, severity 1
		// and errorMessage "No details available for the error.".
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
		case 0:
			// The org name from OrgSettingsUtil and the org id are passed as MessageFormat
			// arguments 0 and 1 to the bundle pattern.
			message = MessageFormat.format(rb.getString("erp.dependency.moduleexception_error.default_credential_error"), OrgSettingsUtil.getOrgName(this.orgId), this.orgId);
			break;
		case 505:
			message = rb.getString("erp.report.dependency_checker.both_not_installed");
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
		case 102:
			message = rb.getString("erp.report.dependency_checker.PS_configured_only");
			break;
		case 107:
			message = rb.getString("erp.report.dependency_checker.unadded");
			break;
		case 108:
			message = rb.getString("erp.report.dependency_checker.all_unadded");
			break;
		case 601:
			// Raw HTML anchor text is appended, with orgId inlined into the mailbox-audit link.
			message = rb.getString("erp.report.dependency_checker.ps_no_data")	+ "<a class='blacklinktxt' href='ServerConfiguration.do?methodToCall=getHeader&TAB=ExchangeServer&selectedTab=audit&SUBTAB=MailboxAudit&OrgId="+ this.orgId + "&init=true'>Click here</a> to view the last gathered time.";
			break;
		case 103:
			message = rb.getString("erp.report.dependency_checker.ps_severs_not_configured");
			break;
		case 104:
			message = rb.getString("erp.report.dependency_checker.ps_default_mbx_audit_setting_not_set");
			break;
		case 201:
			// The two bundle strings are joined with no separator added between them.
			message = rb.getString("erp.report.dependency_checker.ps_no_data")	+ rb.getString("erp.report.dependency_checker.data_unavailable_monitor");
			break;
		case 200:
			// The error detail is appended exactly as it was received.
			message = rb.getString("erp.report.dependency_checker.error_during_collection")	+ errorMessage;
			break;
		case 202:
			message = rb.getString("erp.report.dependency_checker.cas.running");
			break;
		case 405:
			message = rb.getString("erp.report.dependency_checker.wrong_credentials");
			break;
		default:
			message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
			break;
		}
		// Hashtable rejects null values, so with a null orgId this put throws NullPointerException
		// after the message has been built. Repeated calls only replace the single ORG_ID entry.
		additionalInfo.put("ORG_ID",this.orgId);
		return message;
	}
}
