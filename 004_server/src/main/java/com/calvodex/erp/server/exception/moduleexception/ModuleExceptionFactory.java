/*
 * Picks a ModuleException subclass from a case-insensitive type string and hands it the failure's
 * module, API and error code details. The seven-argument form passes a null gathering type, which
 * only the audit, DAG_EXCHANGE and CLIENT_ACCESS branches use.
 */
package com.calvodex.erp.server.exception.moduleexception;

public class ModuleExceptionFactory
{
    /**
     * Form without a gathering type, for callers written against the older factory.
     */
    public static ModuleException getException(final String type, final String moduleName, final String apiName, final String errorCode, final String userName, final String domainName, final Long orgId) {
        return getException(type, moduleName, apiName, errorCode, userName, domainName, orgId, null);
    }

    /**
     * type must be non-null. Names are compared in order, ignoring case, so "mailboxmapi" picks
     * the MailboxMAPI branch. An unmatched type returns null, and callers must handle that.
     * userName and domainName reach only the MailboxMAPI and MTL exceptions, and O365 receives no
     * orgId.
     */
    public static ModuleException getException(final String type, final String moduleName, final String apiName, final String errorCode, final String userName, final String domainName, final Long orgId, final String gatheringType) {
        ModuleException me = null;
        if (type.equalsIgnoreCase("EMC")) {
            me = new ExchangeModuleException(moduleName, apiName, errorCode, orgId);
        }
        else if (type.equalsIgnoreCase("MailboxMAPI")) {
            me = new MapiModuleException(moduleName, apiName, errorCode, userName, domainName, orgId);
        }
        else if (type.equalsIgnoreCase("MailboxGathering")) {
            me = new MailboxGatheringModuleException(moduleName, apiName, errorCode, orgId);
        }
        else if (type.equalsIgnoreCase("OWA")) {
            me = new OwaModuleException(moduleName, apiName, errorCode, orgId);
        }
        else if (type.equalsIgnoreCase("DistributionGroup")) {
            me = new DistributionGroupModuleException(moduleName, apiName, errorCode, orgId);
        }
        else if (type.equalsIgnoreCase("AUDIT_DC")) {
            me = new AuditDCModuleException(moduleName, apiName, errorCode, orgId, gatheringType);
        }
        else if(type.equalsIgnoreCase("AUDIT_EXCHANGE")){
        	me=new AuditExchangeModuleException(moduleName,apiName,errorCode,orgId,gatheringType);
        }
		else if (type.equalsIgnoreCase("POWERSHELL")) {
			me = new PowerShellModuleException(moduleName, apiName, errorCode,
					orgId);
		}
		else if (type.equalsIgnoreCase("AUDIT_POWERSHELL")) {
			me = new AuditPowerShellModuleException(moduleName, apiName,
					errorCode, orgId, gatheringType);
		}
        else if (type.equalsIgnoreCase("MTL")){
            me = new MtlModuleException(moduleName , apiName, errorCode, userName, domainName, orgId);
        }
		else if (type.equalsIgnoreCase("AUDIT_POWERSHELL_ORG")) {
			me = new AuditPowerShellOrgModuleException(moduleName, apiName,
					errorCode, orgId, gatheringType);
		}
		else if(type.equalsIgnoreCase("DAG_EXCHANGE")){
			me=new MonitorDAGException(moduleName,apiName,errorCode,orgId,gatheringType);
			
		}
		else if(type.equalsIgnoreCase("CLIENT_ACCESS")){
			me=new MonitorClientAccessServerException(moduleName,apiName,errorCode,orgId,gatheringType);
			
		}
		else if(type.equalsIgnoreCase("O365")){
			// This branch builds the exception from module, API and error code alone.
			me=new O365ModuleException(moduleName,apiName,errorCode);
			
		}
		else if(type.equalsIgnoreCase("EWS")){
			me=new EwsModuleException(moduleName, apiName, errorCode, orgId);
		}
		else if(type.equalsIgnoreCase("ScheduleTask")){
			me=new TaskModuleException(moduleName, apiName, errorCode, orgId);
		}
		else if(type.equalsIgnoreCase("OWA_FAILED_LOGON")){
			me=new FailedOwaModuleException(moduleName, apiName, errorCode, orgId);
		}
		else if(type.equalsIgnoreCase("MONITOR_STORAGE")){
			me=new StorageMonitorException(moduleName, apiName, errorCode, orgId);
		}else if(type.equalsIgnoreCase("RETRIEVE_ARCHIVE_STATE_DISABLED")){
			me=new ArchiveMailboxException(moduleName, apiName, errorCode, orgId);
		}
        // me stays null when no branch matched.
        return me;
    }
}
