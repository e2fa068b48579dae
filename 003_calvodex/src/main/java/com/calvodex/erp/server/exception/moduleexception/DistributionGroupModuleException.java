package com.calvodex.erp.server.exception.moduleexception;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionGroupModuleException extends ModuleException {

	protected int type;
	protected int errorType;
	protected int severity;
	protected String message;
	protected Hashtable additionalInfo = new Hashtable();
	private static Logger logger = Logger.getLogger("GatheringLogger");

	public DistributionGroupModuleException(int type, int errorType, int severity) {
		this.type = type;
		this.errorType = errorType;
		this.severity = severity;
	}

	public DistributionGroupModuleException(String moduleName, String apiName, String errorCode, Long orgId) {

		// These defaults stay for any unmatched combination, including AdsOpenObject with any
		// other error code. They reach the default message.
		int type = -1;
		int errorType = -1;
		int severity = 0;

		logger.log(Level.INFO, "Thread ID: " + Thread.currentThread().getId() + " Construcing Dependency Exception for module : "+ moduleName + ", api : " + apiName + ", error : " + errorCode);

		// Both module names map identically. errorCode is compared only when apiName is
		// AdsOpenObject, so a null errorCode throws NullPointerException only on that path.
		if (moduleName.equalsIgnoreCase("GetDistributionGroupMembers")) {
			if (apiName.equalsIgnoreCase("SetSearchPreference")) {
				type = 0;
				errorType = 0;
			} else if (apiName.equalsIgnoreCase("AdsOpenObject")) {
				// server not operational
				if (errorCode.equalsIgnoreCase("8007203a")) {
					// This is the only path in the constructor that yields type 1. Its errorType 2
					// selects the object-not-operational message.
					type = 1;
					errorType = 2;
				// logon failure
				} else if (errorCode.equalsIgnoreCase("8007052e")) {
					type = 0;
					errorType = 0;
				}
			}
		} else if (moduleName.equalsIgnoreCase("GetMailEnabledGroups")) {
			if (apiName.equalsIgnoreCase("SetSearchPreference")) {
				type = 0;
				errorType = 0;
			} else if (apiName.equalsIgnoreCase("AdsOpenObject")) {
				if (errorCode.equalsIgnoreCase("8007203a")) {
					type = 1;
					errorType = 2;
				} else if (errorCode.equalsIgnoreCase("8007052e")) {
					type = 0;
					errorType = 0;
				}
			}
		}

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
		// For type 0 or 1 with an errorType the inner switch does not match, nothing is assigned.
		// The returned value is then whatever message held from an earlier call, or null on the
		// first call. Only the three-int constructor can produce such pairs.
		case 0:
			switch (errorType) {
			case 0:
				message = rb.getString("erp.report.dependency_checker.distribution_group.exception.invalid_credential");
				break;
			}
			break;
		case 1:
			switch (errorType) {
			case 2:
				message = rb.getString("erp.report.module_exception.group.object_not_operational");
				break;
			}
			break;
		default:
			message = rb.getString("erp.report.module_exception.group.unable_fetch_data");
			break;
		}
		return message;
	}
}
