/*
 * Routes configuration for Exchange servers, domains and organizations based on the SERVER_VERSION
 * stored in the Servers table. Server IDs arrive as the keys of a JSON object; each server method
 * queries those servers, passes every server to Configurator or DiagnosticLoggingConfigurator, and
 * passes only servers whose version parses above 14.0 to PSConfigurator. Organization setup
 * creates a recurring audit schedule once and records it in PowerShellOrg, and a count helper
 * reports mailboxes with audit logging on. Each method catches and prints its own exceptions
 * rather than rethrowing them.
 */
package com.calvodex.erp.server.datacollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.powershell.configuration.PSConfigurator;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class ConfigurationDecider
{
	/**
	 * Only the keys of exchangeServers are read, as server IDs; its values are ignored.
	 */
	public static void configureExchangeServer(JSONObject exchangeServers,String gatheringType)
	{
		try
		{
			EmpUtil.logging(Level.INFO, "configureExchangeServer begins... ",gatheringType);
			
			String[] serversIDArray = new String[exchangeServers.length()];
			int i = 0;
			Iterator esIterator = exchangeServers.keys();
			while(esIterator.hasNext())
			{
			    serversIDArray[i++]=(String) esIterator.next();
			}
			Criteria serverCriteria = new Criteria(Column.getColumn("Servers","SERVER_ID"),serversIDArray,QueryConstants.IN);
            DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
            Iterator   serversIterator = servers.getRows("Servers");
            
            EmpUtil.logging(Level.INFO, "configureExchangeServer servers... "+servers,gatheringType);
            
            JSONObject psServers = new JSONObject();
            JSONObject elServers = new JSONObject();
            
            while(serversIterator.hasNext())
            {
                Row row = (Row)serversIterator.next();
                Long serverId = (Long)row.get("SERVER_ID");
                // The stored version string is parsed as a float; a value such as "15.1.2" throws
                // NumberFormatException, which the outer catch prints, so no configurator is
                // called for any server in this batch.
                float serverVerNumb = new Float((String)row.get("SERVER_VERSION")).floatValue();//No I18N
               
                // Strictly greater than 14.0: "15.0" or "14.3" qualifies for PSConfigurator,
                // "14.0" does not. Every server, qualifying or not, is still added to elServers
                // below.
                if(serverVerNumb > 14.0)
                {
                    psServers.put(serverId.toString(),serverId.toString());
                }
                elServers.put(serverId.toString(),serverId.toString());                
		    
            }
            
            // PSConfigurator is skipped when no server qualifies, while Configurator always runs,
            // even with an empty map.
            if(psServers.length() != 0)
            {
                PSConfigurator.configureExchangeServer(psServers,gatheringType);
            }
            
            Configurator.configureExchangeServer(elServers);	       
            EmpUtil.logging(Level.INFO, "configureExchangeServer ends..."+"", gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same server lookup and version split as configureExchangeServer, but the PowerShell map
	 * carries server names and the diagnostic map carries name and parsed version for each server
	 * ID.
	 */
	public static void configureMbxDiagnosticLogging(JSONObject exchangeServers,String gatheringType)
    {
        try
        {
            EmpUtil.logging(Level.INFO, "configureExchangeServer begins... ",gatheringType);
            
            String[] serversIDArray = new String[exchangeServers.length()];
            int i = 0;
            Iterator esIterator = exchangeServers.keys();
            while(esIterator.hasNext())
            {
                serversIDArray[i++]=(String) esIterator.next();
            }
            Criteria serverCriteria = new Criteria(Column.getColumn("Servers","SERVER_ID"),serversIDArray,QueryConstants.IN);
            DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
            Iterator   serversIterator = servers.getRows("Servers");
            
            EmpUtil.logging(Level.INFO, "configureExchangeServer servers... "+servers,gatheringType);
            
            JSONObject psServers = new JSONObject();
            JSONObject elServers = new JSONObject();
            
            while(serversIterator.hasNext())
            {
                Row row = (Row)serversIterator.next();
                Long serverId = (Long)row.get("SERVER_ID");
                float serverVerNumb = new Float((String)row.get("SERVER_VERSION")).floatValue();//No I18N
                
                if(serverVerNumb > 14.0)
                {
                    psServers.put(serverId.toString(),(String)row.get("SERVER_NAME"));//No I18N
                }
                
                JSONObject serverDetails = new JSONObject();
                serverDetails.put("SERVER_NAME", (String)row.get("SERVER_NAME"));//No I18N
                // The already-parsed version is stored, so DiagnosticLoggingConfigurator receives
                // the same float the 14.0 test used.
                serverDetails.put("SERVER_VERSION", new Float(serverVerNumb));//No I18N
                
                elServers.put(serverId.toString(),serverDetails);     
            
            }
            
            if(psServers.length() != 0)
            {
                // Mailbox logging is enabled with true and then the dependency table is loaded,
                // both only when at least one server is newer than 14.0.
                PSConfigurator.configureMailboxLogging(psServers,true,gatheringType);
                PSConfigurator.loadDependencyTable(gatheringType);
            }
            
            DiagnosticLoggingConfigurator.configureDiagnosticLogging(elServers);                   
            EmpUtil.logging(Level.INFO, "configureExchangeServer ends..."+"", gatheringType);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
	
	/**
	 * Passes the domain IDs, taken from the keys of domains, to Configurator for the given
	 * organization; the JSON values are not read.
	 */
	public static void configureDomains(JSONObject domains,Long orgID,String gatheringType)
	{
		try
		{
			EmpUtil.logging(Level.INFO, "configureDomains begins..."+domains,gatheringType);
			String [] domainIDArray = new String[domains.length()];
			int i = 0;
			Iterator<String> domainsIterator = domains.keys();
			while(domainsIterator.hasNext())
			{
				domainIDArray[i++] = domainsIterator.next();
			}
			Configurator.configureDomains(domainIDArray, orgID);		
			EmpUtil.logging(Level.INFO, "configureDomains ends...",gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sets up PowerShell auditing for an organization once. It returns early when a PowerShellOrg
	 * entry already exists or when no non-deleted server in the organization has a version above
	 * 14.0; otherwise it creates an audit schedule and records it.
	 */
	public static void configureOrganization(Long orgID){
	    try{
	        EmpUtil.logging(Level.INFO, "ConfigurationDecider.configureOrganization begins..","audit");
	        DataObject auditOrgDAO=PowerShellOrgDBHandler.getPSOrgDAO(orgID);
	        
	        // A row added by a previous call makes this return early, so repeated calls do not
	        // create a second schedule.
	        if(!auditOrgDAO.isEmpty())
	        {
	             EmpUtil.logging(Level.INFO, "ConfigurationDecider.configureOrganization server already added...","audit");
	             return;
	        }
	         Criteria c1=new Criteria(Column.getColumn("Servers", "ORG_ID"),orgID,QueryConstants.EQUAL);
	         Criteria c2 = new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
	         DataObject serverDao = CommonUtil.getPersistence().get("Servers", c1.and(c2));
	         boolean canConfigure = false;
	         Iterator iter = serverDao.getRows("Servers");
	         
	         while (iter.hasNext())
	         {
	             Row row = (Row)iter.next();
	             Long serverId = (Long)row.get("SERVER_ID");
	             float serverVerNumb = new Float((String)row.get("SERVER_VERSION")).floatValue();
	             // One qualifying server is enough, so the loop stops at the first match.
	             if (serverVerNumb > 14.0){
	                    canConfigure = true;
	                    break;
					}
	         }
         
	         if(!canConfigure){
	             return;
	         }
	         
	        HashMap inputParams=new HashMap();
			inputParams.put("SCHEDULE_NAME", "PowerShell_Org_Audit_"+orgID);
			inputParams.put("DESCRIPTION", "Scheduler for getting powershell logs from Organization "+orgID);
			inputParams.put("SCHEDULE_TYPE", "hourly");
			// The schedule repeats with a period of 120 in the unit Minutes.
			inputParams.put("TIME_PERIOD", Long.parseLong("120"));
			inputParams.put("UNIT_OF_TIME", "Minutes");
			inputParams.put("DATE_OF_MONTH", 0);
			inputParams.put("DAY_OF_WEEK", 0);
			inputParams.put("ADMIN_STATUS", 4);
			// The first run is set 5 minutes ahead: 1000*60*5 = 300000 ms added to the current
			// time.
			inputParams.put("START_DATE", new java.sql.Timestamp(System.currentTimeMillis()+(1000*60*5)));
			inputParams.put("SKIP_MISSED_SCHEDULE", true);
			inputParams.put("EVENT_TASK_NAME", "PowerShell Org Audit");

	        Long scheduleID=ScheduleUtil.createAuditScheduler(inputParams,"audit");
	        EmpUtil.log(Level.INFO, "ScheduleID "+scheduleID);
	        
	        // The new row links the organization to its schedule ID and starts with IS_CONFIGURED
	        // false; it is saved through the same DataObject fetched at the start.
	        Row auditOrg = new Row("PowerShellOrg");
	        auditOrg.set("ORG_ID", orgID);
	        auditOrg.set("SCHEDULE_ID",scheduleID);
	        auditOrg.set("IS_CONFIGURED", Boolean.valueOf(false));
	        auditOrgDAO.addRow(auditOrg);

	        CommonUtil.getPersistence().update(auditOrgDAO);
	        EmpUtil.logging(Level.INFO, "ConfigurationDecider.configureOrganization ends.."+scheduleID,"audit");
	}catch(Exception ex){
	    ex.printStackTrace();
	}
   }

	/**
	 * Counts the organization's mailboxes that are managed, not deleted and have
	 * AUDIT_LOGGING_STATUS true. It returns 0 when the query fails, which callers cannot tell
	 * apart from an empty result.
	 */
	public static int getPreConfiguredMbxCount(Long orgID)
	{
		int retVal = 0;
		try
		{
			Criteria cri = new Criteria(Column.getColumn("Mailbox","MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("Mailbox","DELETED"),Boolean.valueOf(false),QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("Mailbox","AUDIT_LOGGING_STATUS"),Boolean.valueOf(true),QueryConstants.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("Mailbox","ORG_ID"),orgID,QueryConstants.EQUAL));
			
			retVal = CommonUtil.getCount("Mailbox", cri);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
}
