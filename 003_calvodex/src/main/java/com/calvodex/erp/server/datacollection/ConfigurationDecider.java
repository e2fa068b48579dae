/*
 * Sorts Exchange servers by their stored version and hands them to PowerShell-based and
 * diagnostic-logging configuration, and sets up a per-organization PowerShell audit schedule.
 * Callers pass JSON objects whose keys are server or domain IDs. The server methods look those IDs
 * up in the Servers table. Servers with SERVER_VERSION above 14 go into a PowerShell set, while
 * every server found goes into the diagnostic-logging set. Each method prints and swallows
 * exceptions, so callers get no failure signal.
 */
package com.calvodex.erp.server.datacollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class ConfigurationDecider {
	public static void configureExchangeServer(JSONObject exchangeServers){
		try{
			EmpUtil.log(Level.INFO, "configureExchangeServer begins... ");
			// The array is sized from length(), which matches the number of keys the iterator
			// yields, so every slot is filled.
			String[] serversIDArray = new String[exchangeServers.length()];
			int i=0;
			Iterator esIterator = exchangeServers.keys();
			while( esIterator.hasNext() ){
				serversIDArray[i++] =(String) esIterator.next();     
			}
			Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serversIDArray, 8);
			DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
			Iterator serversIterator = servers.getRows("Servers");
			EmpUtil.log(Level.INFO, "configureExchangeServer servers... " + servers);
			JSONObject psServers = new JSONObject(),elServers = new JSONObject();
			while(serversIterator.hasNext()){
				Row row = (Row)serversIterator.next();
				Long serverId = (Long)row.get("SERVER_ID");
				// A null or non-numeric version throws here, and the catch ends the whole method
				// before any configurator runs. For example, "14" parses to 14.0 and goes only to
				// diagnostic logging, while "15.0" goes to both sets.
				float serverVerNumb  = new Float((String)row.get("SERVER_VERSION"));
				if(serverVerNumb > 14){
					psServers.put(serverId.toString(), serverId.toString());
				}
				elServers.put(serverId.toString(), serverId.toString());
			}
			// PSConfigurator is skipped when no server is above 14, but Configurator is still
			// called, even with an empty set if no rows matched.
			if(psServers.length() != 0 ){
				PSConfigurator.configureExchangeServer(psServers);
			}
			//Add the Exchange Servers to be configured in Diagnostic Logging
			Configurator.configureExchangeServer(elServers);
			EmpUtil.log(Level.INFO, "configureExchangeServer ends...");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void configureMbxDiagnosticLogging(JSONObject exchangeServers){
		try{
			EmpUtil.log(Level.INFO, "configureExchangeServer begins... ");
			String[] serversIDArray = new String[exchangeServers.length()];
			int i=0;
			Iterator esIterator = exchangeServers.keys();
			while( esIterator.hasNext() ){
				serversIDArray[i++] =(String) esIterator.next();     
			}
			Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serversIDArray, 8);
			DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
			Iterator serversIterator = servers.getRows("Servers");
			EmpUtil.log(Level.INFO, "configureExchangeServer servers... " + servers);
			JSONObject psServers = new JSONObject(),elServers = new JSONObject();
			while(serversIterator.hasNext()){
				Row row = (Row)serversIterator.next();
				Long serverId = (Long)row.get("SERVER_ID");
				float serverVerNumb  = new Float((String)row.get("SERVER_VERSION"));
				if(serverVerNumb > 14){
					// Unlike configureExchangeServer, the PowerShell set here maps each ID to the
					// server name rather than to the ID itself.
					psServers.put(serverId.toString(), (String)row.get("SERVER_NAME"));
				}
				JSONObject serverDetails = new JSONObject();
				serverDetails.put("SERVER_NAME",(String)row.get("SERVER_NAME"));
				// Diagnostic logging receives the parsed version, so later version checks do not
				// need to reparse the string.
				serverDetails.put("SERVER_VERSION",new Float(serverVerNumb));
				elServers.put(serverId.toString(), serverDetails);
			}
			if(psServers.length() != 0 ){
				PSConfigurator.configureMailboxLogging(psServers,true);
				// The dependency table is loaded only after mailbox logging has been configured,
				// and only when some PowerShell-capable server exists.
				PSConfigurator.loadDependencyTable();
			}
			//Add the Exchange Servers to be configured in Diagnostic Logging
			DiagnosticLoggingConfigurator.configureDiagnosticLogging(elServers);
			EmpUtil.log(Level.INFO, "configureExchangeServer ends...");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void configureDomains(JSONObject domains,Long orgID){
		try{
			EmpUtil.log(Level.INFO,"configureDomains begins..."+domains);
			String[] domainIDArray = new String[domains.length()];
			int i=0;
			// Domain IDs are passed straight through with no database lookup or version filtering.
			for(Iterator<String> domainsIterator = domains.keys();domainsIterator.hasNext();){
				domainIDArray[i++] = domainsIterator.next() ;     
			}
			Configurator.configureDomains(domainIDArray,orgID);
			EmpUtil.log(Level.INFO,"configureDomains ends...");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static void configureOrganization(Long orgID){
		try{
			EmpUtil.log(Level.INFO,"ConfigurationDecider.configureOrganization begins..");
			DataObject auditOrgDAO = PowerShellOrgDBHandler.getPSOrgDAO(orgID);
			// An existing PowerShellOrg record means the organization was already scheduled, so
			// repeated calls create no duplicate schedule.
			if(!auditOrgDAO.isEmpty()){
				EmpUtil.log(Level.INFO,"ConfigurationDecider.configureOrganization server already added...");
				return;
			}
			Criteria c1 = new Criteria(Column.getColumn("Servers", "ORG_ID"),orgID,0);
			Criteria c2 = new Criteria(Column.getColumn("Servers", "DELETED"),false,0);
			DataObject serverDao =  CommonUtil.getPersistence().get("Servers", c1.and(c2));
			boolean canConfigure = false;
			//If there are no servers above version 14 we are not scheduling an audit task.
			for(Iterator iter = serverDao.getRows("Servers"); iter.hasNext();){
				Row row = (Row) iter.next();
				Long serverId = (Long)row.get("SERVER_ID");
				float serverVerNumb  = new Float((String)row.get("SERVER_VERSION"));
				if(serverVerNumb > 14){
					canConfigure = true;
					break;
				}
			}
			// With no non-deleted server above version 14, nothing is scheduled and no
			// PowerShellOrg row is written.
			if(!canConfigure){
				return;
			}			
			HashMap inputParams  = new HashMap();
			inputParams.put("SCHEDULE_NAME","PowerShell_Org_Audit_"+orgID);
			inputParams.put("DESCRIPTION","Scheduler for getting powershell logs from Organization "+orgID);
			inputParams.put("SCHEDULE_TYPE","hourly");
			// The schedule repeats every 120 minutes.
			inputParams.put("TIME_PERIOD",Long.parseLong("120"));
			inputParams.put("UNIT_OF_TIME","Minutes");
			inputParams.put("DATE_OF_MONTH",0);
			inputParams.put("DAY_OF_WEEK",0);
			inputParams.put("ADMIN_STATUS",4);
			// The first run starts five minutes from now: 5 * 60 * 1000 = 300000 ms added to the
			// current time.
			inputParams.put("START_DATE",new Timestamp(System.currentTimeMillis() + 5 * 60 * 1000));
			inputParams.put("SKIP_MISSED_SCHEDULE",true);
			inputParams.put("EVENT_TASK_NAME","PowerShell Org Audit");
			Long scheduleID  = ScheduleUtil.createAuditScheduler(inputParams);
			EmpUtil.log(Level.INFO,"ScheduleID "+scheduleID);
			// The row links the organization to its new schedule with IS_CONFIGURED false. It is
			// added to the same DataObject that was found empty above, so the update inserts it.
			Row auditOrg  = new Row("PowerShellOrg");
			auditOrg.set("ORG_ID", orgID);
			auditOrg.set("SCHEDULE_ID", scheduleID);
			auditOrg.set("IS_CONFIGURED", false);
			auditOrgDAO.addRow(auditOrg);
			CommonUtil.getPersistence().update(auditOrgDAO);
			EmpUtil.log(Level.INFO,"ConfigurationDecider.configureOrganization ends.."+scheduleID);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Counts the organization's managed, non-deleted mailboxes that have audit logging on. If the
	 * query fails it returns 0, which looks the same as having no such mailboxes.
	 */
	public static int getPreConfiguredMbxCount(Long orgID){
		int retVal = 0; 
		try{
			Criteria cri = new Criteria(Column.getColumn("Mailbox", "MANAGED"),true,0);
			cri = cri.and(new Criteria(Column.getColumn("Mailbox", "DELETED"),false,0));
			cri = cri.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"),true,0));
			cri = cri.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"),orgID,0));
			retVal = CommonUtil.getCount("Mailbox", cri);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
}
