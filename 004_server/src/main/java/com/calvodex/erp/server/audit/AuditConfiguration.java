/*
 * Sets up auditing for one organization in a fixed order: collect its mailbox servers and domains
 * into JSON objects that map each ID to itself, apply audit policy, SACL and mailbox diagnostic
 * logging, then configure servers, domains and the organization, start the audit monitor and the
 * event-log and PowerShell collection tasks, and finally turn on mailbox owner logging. Each stage
 * reports only the strings "Success" or "Failed", and a stage runs only when the one before it
 * returned "Success". Exceptions are printed and swallowed, so a caller sees a failure only as
 * "Failed" or an empty result.
 */
package com.calvodex.erp.server.audit;

import com.calvodex.erp.server.datacollection.ConfigurationDecider;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AuditPolicyConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.SACLConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogTaskUtil;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.configuration.AdminAuditLogConfigurator;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class AuditConfiguration{ 
	
	/**
	 * Returns "Success" when any one of the three checks reports configured. For example, SACL set
	 * while the audit policy failed still counts as success. Any exception gives "Failed".
	 */
	public static String configureAuditing(Long orgId, JSONObject domains, JSONObject exchangeServers){
		String status = "Failed";
		
		try{
			int mailboxCount = ConfigurationDecider.getPreConfiguredMbxCount(orgId);
			// Only a positive pre-configured count is handed to the collection manager; zero or
			// less leaves the manager unchanged.
			if(mailboxCount > 0){
				PowerShellCollectionManager.getInstance().setPreConfiguredMbxCount(orgId, mailboxCount);
			}
			AuditPolicyConfigurator.setAuditPolicy(domains);
			SACLConfigurator.setSACL(domains);
			ConfigurationDecider.configureMbxDiagnosticLogging(exchangeServers, "audit");
			
			if(AuditPolicyConfigurator.isAuditPolicyConfigured(domains) || SACLConfigurator.isSACLConfigured(domains) || DiagnosticLoggingConfigurator.isDiagnosticLoggingConfigured(exchangeServers)){
				status = "Success";
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return status;
	}
	
	/**
	 * Steps run in order and stop at the first exception, so earlier steps stay applied while
	 * "Failed" is returned. The server status table is initialized before the monitor is started.
	 */
	public static String configureDataCollection(Long orgId, JSONObject domains, JSONObject exchangeServers){
		String status = "Failed";
		
		try{
			
			ConfigurationDecider.configureExchangeServer(exchangeServers, "audit");
			ConfigurationDecider.configureDomains(domains, orgId, "audit");
			ConfigurationDecider.configureOrganization(orgId);
			AdminAuditLogConfigurator.configureAdminAuditLogPolicy(orgId, "audit");
			AuditMonitorProcessor.initializeServerStatusTable(orgId);
			AuditMonitorProcessor.startAuditMonitor(orgId, 1L);
			EventLogTaskUtil.startDataCollection(orgId.toString());
			PowerShellTaskUtil.startDataCollection(orgId.toString(), "audit");
			PowerShellTaskUtil.startDataCollectionOrg(PowerShellOrgDBHandler.getPSOrgDAO(orgId));
			status = "Success";
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return status;
	}
	
	/**
	 * Any action other than "configure" disables the logging. A null action throws inside the try,
	 * so the empty result object is returned.
	 */
	public static JSONObject configureMailboxOwnerLogging(Long orgId, String action){
		JSONObject result = new JSONObject();
		
		try{
			if(action.equals("configure")){
				PSConfigurator.configureMailboxOwnerLogging(orgId, true, result);
			}
			else{
				PSConfigurator.configureMailboxOwnerLogging(orgId, false, result);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void startAuditConfiguration(Long orgId){
		try{
			JSONObject domains = new JSONObject();
			JSONObject exchangeServers = new JSONObject();
			
			// Only the keys of the returned map are used; each is stored as both key and value.
			Iterator<String> serverIterator = ExchangeServerUtil.getMailboxServers(orgId, "allVersions").keySet().iterator();
			while(serverIterator.hasNext()){
				String serverID = serverIterator.next();
				exchangeServers.put(serverID, serverID);
			}
			
			Iterator<String> domainIterator = DomainUtil.getAllDomains(orgId, "audit").keySet().iterator();
			while(domainIterator.hasNext()){
				String domainID = domainIterator.next();
				domains.put(domainID, domainID);
			}
			
			String status = "";
			
			status = configureAuditing(orgId, domains, exchangeServers);
				
			// The comparison ignores case. A "Failed" from auditing skips data collection and
			// owner logging entirely.
			if(status.equalsIgnoreCase("Success")){
				status = configureDataCollection(orgId, domains, exchangeServers);
				if(status.equalsIgnoreCase("Success")){
					// The returned result object is not checked.
					configureMailboxOwnerLogging(orgId, "configure");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
