/*
 * Turns a module name from a dependency check into numeric type, error type and severity codes,
 * and later turns the stored type into a localized message taken from a ResourceBundle the caller
 * supplies. Callers either pass the three codes directly or pass a module name, which the second
 * constructor matches case-insensitively against a fixed list. getMessage switches only on type,
 * so errorType and severity are just held for their getters.
 */
package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditDCModuleException extends ModuleException {

	protected int type;
	protected int errorType;
	protected int severity;
	/**
	 * Read only to build the link in the 705 message. The three-int constructor leaves it null, so
	 * that link then reads OrgId=null.
	 */
	Long orgId;
	protected String message;
	/**
	 * getAdditionalInfoMap returns this same table, not a copy. Nothing in this class puts entries
	 * into it.
	 */
	protected Hashtable additionalInfo = new Hashtable();
	private static Logger logger = Logger.getLogger("GatheringLogger");

	public AuditDCModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}


	public AuditDCModuleException(String moduleName, String apiName, String errorCode, Long orgId) {

		// These fallbacks stay when no name matches. Type -1 then reaches the default branch of
		// getMessage, which gives the generic unable-to-fetch-data text.
		int type = -1;
		int errorType = -1;
		int severity = 0;
		
		// The log line is written before any matching, so every construction is logged. A null
		// moduleName is still logged and then throws NullPointerException at the first
		// equalsIgnoreCase.
		logger.log(Level.INFO, "Thread ID: "+Thread.currentThread().getId()+" Construcing Dependency Exception for module : "+moduleName+", api : "+apiName+", error : "+errorCode);
		this.orgId = orgId;
		if (moduleName.equalsIgnoreCase("BOTH_CONFIG")) {
			type = 2;
			errorType = 2;
			severity = 1;
		}
		else if (moduleName.equalsIgnoreCase("SACL_CONFIG")) {
			type = 4;
			errorType = 4;
			severity = 1;
		}
		else if (moduleName.equalsIgnoreCase("GPO_CONFIG")) {
			type = 3;
			errorType = 3;
			severity = 1;
		}
		else if (moduleName.equalsIgnoreCase("ACCESS_ERROR")) {
			type = 705;
			errorType = 705;
			severity = 0;
		}
		else if (moduleName.equalsIgnoreCase("DOMAIN_UNADDED")) {
			type = 5;
			errorType = 5;
			severity = 2;
		}
		else if (moduleName.equalsIgnoreCase("ALL_UNADDED")) {
			type = 7;
			errorType = 7;
			severity = 1;
		}
		else if (moduleName.equalsIgnoreCase("ONE_DOMAIN")) {
			type = 1;
			errorType = 1;
			severity = 2;
		}
		else if (moduleName.equalsIgnoreCase("NO_DATA")) {
			type = 601;
			errorType = 601;
			severity = 2;
		}
		else if (moduleName.equalsIgnoreCase("CONFIG_PARTITION_SACL_CONFIG")) {
			type = 99;
			errorType = 99;
			severity = 2;
		}
		// Example: "gpo_config" matches GPO_CONFIG ignoring case, giving type 3, errorType 3 and
		// severity 1.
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

	/**
	 * Each call overwrites the message field. A key missing from rb makes getString throw
	 * MissingResourceException.
	 */
	public String getMessage(ResourceBundle rb) {
		switch (type) {
		case 2:
			message = rb.getString("erp.report.dependency_checker.configure_GPO_SACL");
			break;
		case 3:
			message = rb.getString("erp.report.dependency_checker.configure_GPO");
			break;
		case 4:
			message = rb.getString("erp.report.dependency_checker.configure_SACL");
			break;
		case 705:
			// The localized text is followed by a raw HTML anchor with orgId placed in its query
			// string.
			message = rb.getString("erp.report.dependency_checker.invalid_credential_Domains") + "<a class='blacklinktxt' href='ServerConfiguration.do?methodToCall=getHeader&TAB=DomainController&selectedTab=audit&OrgId="+this.orgId+"&init=true'>Audit Configuration</a> page. Please enter valid credentials";
			break;
		case 7:
			message = rb.getString("erp.report.dependency_checker.all_unadded");
			break;
		case 5:
			message = rb.getString("erp.report.dependency_checker.unadded");
			break;
		case 1:
			message = rb.getString("erp.report.dependency_checker.domain_configured_only");
			break;
		case 99:
			message = rb.getString("erp.report.dependency_checker.configure_configuration_partition_SACL");
			break;
		case 601:
			message = rb.getString("erp.report.dependency_checker.no_data");
			break;
		default:
			message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
			break;
		}
		return message;
	}
}
