/*
 * Maps a failure-source label, compared ignoring case, to the matching ModuleException subclass,
 * passing along module, API and error code. Only the MailboxMAPI and MTL cases also receive
 * userName and domainName, and O365 is built without orgId. A label with no match returns null, so
 * callers must check the result before throwing or sorting it.
 */
package com.calvodex.erp.server.exception.moduleexception;

public class ModuleExceptionFactory {
	
	/**
	 * Only getException is offered, and it is static.
	 */
	public ModuleExceptionFactory() {
	}
	
	/**
	 * type must be non-null because equalsIgnoreCase is called on it. Labels are checked top to
	 * bottom, and since they are distinct, the order does not change the result. For example,
	 * "mailboxmapi" builds a MapiModuleException, which classifies its input in its constructor.
	 */
	public static ModuleException getException (String type, String moduleName, String apiName, String errorCode, String userName, String domainName, Long orgId) {
		ModuleException me = null;
		if (type.equalsIgnoreCase("EMC")) {
			me = new ExchangeModuleException(moduleName, apiName, errorCode, orgId);
		} else if (type.equalsIgnoreCase("MailboxMAPI")) {
			me = new MapiModuleException(moduleName, apiName, errorCode, userName, domainName, orgId);
		} else if (type.equalsIgnoreCase("MailboxGathering")) {
			me = new MailboxGatheringModuleException(moduleName, apiName, errorCode, orgId);
		} else if (type.equalsIgnoreCase("OWA")) {
			me = new OwaModuleException(moduleName, apiName, errorCode, orgId);
		} else if (type.equalsIgnoreCase("DistributionGroup")) {
			me = new DistributionGroupModuleException(moduleName, apiName, errorCode,orgId);
		} else if (type.equalsIgnoreCase("AUDIT_DC")) {
			me = new AuditDCModuleException(moduleName, apiName, errorCode,orgId);
		} else if (type.equalsIgnoreCase("AUDIT_EXCHANGE")) {
			me = new AuditExchangeModuleException(moduleName, apiName, errorCode,orgId);
		} else if (type.equalsIgnoreCase("POWERSHELL")) {
			me = new PowerShellModuleException(moduleName, apiName, errorCode,orgId);
		}else if(type.equalsIgnoreCase("AUDIT_POWERSHELL")){
			me = new AuditPowerShellModuleException(moduleName, apiName, errorCode,orgId) ;
		}else if (type.equalsIgnoreCase("MTL")) {
			me = new MtlModuleException(moduleName, apiName, errorCode, userName, domainName, orgId);
		}else if (type.equalsIgnoreCase("AUDIT_POWERSHELL_ORG")){
			me = new AuditPowerShellOrgModuleException(moduleName, apiName, errorCode, orgId);
		}
		else if (type.equalsIgnoreCase("DAG_EXCHANGE")){
			me = new MonitorDAGException(moduleName, apiName, errorCode, orgId);
		} 
		else if (type.equalsIgnoreCase("CLIENT_ACCESS")){
			me = new MonitorClientAccessServerException( moduleName,  apiName, errorCode, orgId);
		}else if (type.equalsIgnoreCase("O365")) {
                        me = new O365ModuleException(moduleName, apiName, errorCode);
		}else if (type.equalsIgnoreCase("EWS")) {
                	me = new EwsModuleException(moduleName, apiName, errorCode,orgId);
		}else if (type.equalsIgnoreCase("ScheduleTask")) {
			me = new TaskModuleException(moduleName, apiName, errorCode,orgId);
		}else if (type.equalsIgnoreCase("OWA_FAILED_LOGON")){
			me = new FailedOwaModuleException(moduleName, apiName, errorCode,orgId);
		}else if (type.equalsIgnoreCase("MONITOR_STORAGE")) {
			me = new StorageMonitorException(moduleName, apiName, errorCode, orgId);
		}
		return me;
	}

}
