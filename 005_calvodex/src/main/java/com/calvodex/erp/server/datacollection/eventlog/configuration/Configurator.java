/*
 * Sets up event-log collection for Exchange servers and domain controllers. It loads their
 * database rows, fills in a missing OS version through DefaultGatheringUtil and maps the major
 * version number to an APIName through EventLogAPIDecider. It then creates either a real-time
 * EventLogServer entry (fetch mode 1, with a bookmark file name per log) or a scheduled one (fetch
 * mode 2, tied to a new audit schedule). The two *Type methods switch an existing entry between
 * those modes and carry the last record number across through a bookmark file in the temp folder,
 * using readFromFile and writeToExistingFile. The access checks open the first event log of
 * configured servers and store the outcome with updateLastEventStatus, and the .NET helpers read a
 * native method whose library the static block loads.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogAPIDecider;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Most of them catch and print their exceptions rather
 * than throw them, so a caller cannot tell a failure from a run that changed nothing.
 */
public class Configurator
{	
	/**
	 * Runs once when the class is initialised. If the library cannot be loaded, the resulting
	 * UnsatisfiedLinkError makes every method of the class unusable, not just the .NET helpers.
	 */
	static
	{
		System.loadLibrary("CalvoDexExDLLVersionCheck");	
	}
	/**
	 * Its callers read the keys "is3.5Install" and "is4.5Install" from the result and cast their
	 * values to Integer.
	 */
	private static native Properties getDotNetFrameworkRegValue(); 
	/**
	 * Only the keys of serversIDList are used, as Servers.SERVER_ID values; the JSON values are
	 * ignored. Each matched server is configured through configureRealTimeEvent or
	 * configureScheduler, using its own ORG_ID.
	 */
	public static void configureExchangeServer(JSONObject serversIDList)
	{
		try
		{
			EmpUtil.log(Level.INFO, "configureExchangeServer begins... ");
			// The array is sized from length() and filled in key order, so every slot of the IN
			// list holds a key.
			String[] serversIDArray = new String[serversIDList.length()];
			int i = 0;
			Iterator esIterator = serversIDList.keys();
			while(esIterator.hasNext())
			{
				serversIDArray[i++] = (String)esIterator.next();
			}
			Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serversIDArray, QueryConstants.IN);
			DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
			Iterator serversIterator = servers.getRows("Servers");
			EmpUtil.log(Level.INFO, "configureExchangeServer servers... " + servers);
			// Set only when an OS version was fetched, so the Servers rows are written back once,
			// after the loop, and only when one of them changed.
			boolean updateServerDO = false;
			while(serversIterator.hasNext())
			{
				Row row = (Row)serversIterator.next();
				String osVersion = null;
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials = new Properties();
					// Credentials are looked up per organisation of the row and filled into the
					// Properties object passed in.
					CredentialUtil.getOrganisationCredential((Long)row.get("ORG_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("SERVER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					if(osVersionWMI != null){
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						servers.updateRow(row);
						updateServerDO = true;
					}
					else{
						// The fallback is not stored in the row, so a later run asks the server
						// for its version again.
						osVersion = "5.1"; // default when the OS version cannot be read
					}
				}
				else{
					osVersion = row.get("OS_VERSION").toString();
				}
				// Only the major part is passed on. For example "6.1.7601" splits into
				// ["6","1","7601"] and "6" is used, while a version without dots stays a single
				// element.
				String[] osArray = osVersion.split("\\.");
				EmpUtil.log(Level.INFO, "configureExchangeServer servers ->OS Version" + row.get("SERVER_ID") );
				EmpUtil.log(Level.INFO, "configureExchangeServer servers ->OS Version" + osArray[0] );
				APIName apiName = EventLogAPIDecider.getAPIName("vc++", osArray[0], true);
				EmpUtil.log(Level.INFO, "configureExchangeServer servers... " + apiName);
				// Three watcher APIs lead to real-time setup and three reader APIs to a schedule.
				// Any other APIName leaves the server unconfigured. Both helpers return early for
				// a server that already has an EventLogServer row, so calling this again does not
				// duplicate entries.
				switch(apiName)
				{
	    			case EventLogWatcher2k3		: configureRealTimeEvent((Long)row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName, (Long)row.get("ORG_ID") );
	    										  break;
	    										 
	    			case EventLogWatcher2k8		: configureRealTimeEvent((Long)row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName, (Long)row.get("ORG_ID") );
	    										  break;
	    										 
	    			case EventPullWatcher2k8	: configureRealTimeEvent((Long)row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName, (Long)row.get("ORG_ID") );
	    										  break;
	    										 
	    			case EventLog				: configureScheduler((Long)row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName, (Long)row.get("ORG_ID"));
	            						      	  break;
	            						      	  
	    			case EventLogReader2k8		: configureScheduler((Long)row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName,  (Long)row.get("ORG_ID"));
	    										  break;
	    										
	    			case OpenEventLog			: configureScheduler((Long)row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName,  (Long)row.get("ORG_ID"));
	    										  break;
	    										
	            	default						: break;	 
				}
			}
			if(updateServerDO)
			{
				// Writes only the OS_VERSION changes. The event-log rows were already persisted
				// inside each helper call.
				CommonUtil.getPersistence().update(servers);
			}
			EmpUtil.log(Level.INFO, "configureExchangeServer ends...");
		}
		catch(Exception ex)
		{
			// Servers configured before a failure stay configured, but the collected OS versions
			// are lost because the update above is never reached.
			ex.printStackTrace();
		}
	}
	/**
	 * Creates a fetch-mode-1 EventLogServer row plus one EventLog row, each with its own bookmark
	 * file name, per log returned by getEventLogNames. All of them are written in a single
	 * persistence update. An existing row for this ID and type means nothing is changed.
	 */
	public static void configureRealTimeEvent(Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO, "Configurator.configureRealTimeEvent begins..");
			
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO(serverID, serverType.toString());
			
			if(!auditServerDAO.isEmpty())
			{
				EmpUtil.log(Level.INFO, "Configurator.configureRealTimeEvent server already added...");
				return;
			}
			Row auditServer = new Row("EventLogServer");
			auditServer.set("SERVER_ID", serverID);
			auditServer.set("SERVER_TYPE", serverType.toString());
			// Java groups this as (Exchange and version "14") or version "15" or DomainController.
			// Matching servers keep the chosen apiName, and others are stored as
			// EventLogWatcher2k8; an Exchange server whose version starts with "8", for example,
			// gets EventLogWatcher2k8. When the first term is false, the version lookup in the
			// second term is still made with this serverID.
			if(((serverType.toString()).equalsIgnoreCase("ExchangeServer")) && 
					(ExchangeServerUtil.getServerVersion(serverID)).startsWith("14") || ExchangeServerUtil.getServerVersion(serverID).startsWith("15") || serverType.toString().equalsIgnoreCase("DomainController")){
				auditServer.set("API_NAME", apiName.toString());
			}
			else{
				auditServer.set("API_NAME", "EventLogWatcher2k8");
			}
			// The real-time path writes 1 here, while configureScheduler and
			// configureSchedulerType write 2.
			auditServer.set("FETCH_MODE", 1);
			auditServer.set("ORG_ID", orgID);
			auditServerDAO.addRow(auditServer);
			// The version is looked up again here. getEventLogNames needs it only for Exchange
			// servers, but it is called for every type.
			ArrayList<String> logNames = getEventLogNames(serverType, ExchangeServerUtil.getServerVersion(serverID));
			Iterator<String> logNameIterator = logNames.iterator();
			while(logNameIterator.hasNext())
			{
				Row eventLogRow = new Row("EventLog");
				String eventLogName = logNameIterator.next();
				eventLogRow.set("EVENTLOG_NAME", eventLogName);
				// Taken after the server row was added to the DataObject, so each EventLog row
				// points at that server row.
				eventLogRow.set("EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID"));
				// Produces names such as "Application_<random>.stream". The same name is read and
				// rewritten later by readFromFile and writeToExistingFile under the temp folder.
				String bookMarkFileName = eventLogName +"_"+ RandomNumberGenerator.GetRandomInteger() + ".stream";
				eventLogRow.set("BOOKMARK_FILE_NAME", bookMarkFileName);
				auditServerDAO.addRow(eventLogRow);
			}
			CommonUtil.getPersistence().update(auditServerDAO);
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Creates an audit schedule and a fetch-mode-2 EventLogServer row holding its SCHEDULE_ID,
	 * plus EventLog rows without bookmark file names. An existing entry for this ID and type means
	 * nothing is done.
	 */
	private static void configureScheduler(Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO, "Configurator.configureScheduler begins..");
			
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO(serverID, serverType.toString());
			
			if(!auditServerDAO.isEmpty())
			{
				EmpUtil.log(Level.INFO, "Configurator.configureScheduler server already added...");
				return;
			}
			HashMap inputParams = new HashMap();
			// This name differs from the one configureSchedulerType builds
			// ("_EventLogServer_Audit") for the same server.
			inputParams.put("SCHEDULE_NAME", serverName + "_EventLog_Audit");
			inputParams.put("DESCRIPTION", "Scheduler for getting events from " + serverType.toString() +" "+ serverName);
			inputParams.put("SCHEDULE_TYPE", "hourly");
			inputParams.put("TIME_PERIOD", Long.parseLong("120"));
			inputParams.put("UNIT_OF_TIME", "Minutes");
			inputParams.put("DATE_OF_MONTH", 0);
			inputParams.put("DAY_OF_WEEK", 0);
			inputParams.put("ADMIN_STATUS", 4);
			// The first run is set 5*60*1000 = 300000 ms, five minutes, after the current time.
			inputParams.put("START_DATE", new Timestamp(System.currentTimeMillis() + 5*60*1000)); 
			inputParams.put("SKIP_MISSED_SCHEDULE",true);
			inputParams.put("EVENT_TASK_NAME","EventLog Audit");
			// The schedule exists from this point on, so a failure before the update below leaves
			// a schedule with no EventLogServer row pointing at it.
			Long scheduleID = ScheduleUtil.createAuditScheduler(inputParams, "audit");
			EmpUtil.log(Level.INFO, "ScheduleID " + scheduleID);
			Row auditServer = new Row("EventLogServer");
			auditServer.set("SERVER_ID", serverID);
			auditServer.set("SERVER_TYPE", serverType.toString());
			auditServer.set("API_NAME", apiName.toString());
			auditServer.set("FETCH_MODE", 2);
			auditServer.set("SCHEDULE_ID", scheduleID);
			auditServer.set("ORG_ID", orgID);
			auditServerDAO.addRow(auditServer);
			ArrayList<String> logNames = getEventLogNames(serverType, ExchangeServerUtil.getServerVersion(serverID));
			Iterator<String> logNameIterator = logNames.iterator();
			while(logNameIterator.hasNext())
			{
				Row eventLogRow = new Row("EventLog");
				String eventLogName = logNameIterator.next();
				eventLogRow.set("EVENTLOG_NAME", eventLogName);
				eventLogRow.set("EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID"));
				auditServerDAO.addRow(eventLogRow);
			}
			CommonUtil.getPersistence().update(auditServerDAO);
			EmpUtil.log(Level.INFO, "Configurator.configureScheduler ends.." + scheduleID);
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Returns Security for a domain controller and Application for an Exchange server, plus the
	 * HighAvailability operational log for versions starting with "14" or "15". Any other type
	 * gets an empty list, so no EventLog rows are created for it. For an Exchange server a null
	 * serverVersion throws, and the callers' catch blocks handle it.
	 */
	private static ArrayList<String> getEventLogNames(ServerType serverType, String serverVersion) throws Exception 
	{
		EmpUtil.log(Level.INFO, "Configurator.getEventLogNames begins...");
		ArrayList<String> retVal = new ArrayList<String>();
		switch(serverType)
		{
			case DomainController :
									retVal.add("Security");
									break;
									
			case ExchangeServer	 :
									retVal.add("Application");
									// For example "15.0.1497" yields two log names and "8.3"
									// yields only Application.
									if(serverVersion.startsWith("14") || serverVersion.startsWith("15"))
									{
										retVal.add("Microsoft-Exchange-HighAvailability/Operational");
									}
									break;
									
			default				 :
									;
		}
		EmpUtil.log(Level.INFO, "Configurator.getEventLogNames ends...");
		return retVal;
	}
	/**
	 * The JSON keys are DOMAIN_IDs, and every DomainController row of those domains is configured.
	 * Unlike configureExchangeServer, the orgID argument is used for all rows instead of a per-row
	 * value.
	 */
	public static void configureDomains(JSONObject domains, Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO, "configureDomains begins..." + domains);
			String[] domainIDArray = new String[domains.length()];
			Iterator<String> domainsIterator = domains.keys(); 
			int i = 0;
			while(domainsIterator.hasNext())
			{
				domainIDArray[i++] = domainsIterator.next();
			}
			Criteria domainCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), domainIDArray, QueryConstants.IN);
			DataObject domainControllersDAO = CommonUtil.getPersistence().get("DomainController", domainCriteria);
			Iterator dcIterator = domainControllersDAO.getRows("DomainController");
			boolean updateDCDAO = false;
			while(dcIterator.hasNext())
			{
				Row row = (Row)dcIterator.next();
				String osVersion = null;
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials = new Properties();
					// Credentials are looked up per domain controller here, not per organisation
					// as for Exchange servers.
					CredentialUtil.getDomainControllerCredential((Long)row.get("DOMAIN_CONTROLLER_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("DOMAIN_CONTROLLER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					if(osVersionWMI != null){
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						domainControllersDAO.updateRow(row);
						updateDCDAO = true;
					}
					else{
						osVersion = "5.1"; // default when the OS version cannot be read
					}
				}
				else{
					osVersion = row.get("OS_VERSION").toString();
				}
				String[] osArray = osVersion.split("\\.");
				EmpUtil.log(Level.INFO, "configureDomains dc id->" + row.get("DOMAIN_CONTROLLER_ID"));
				EmpUtil.log(Level.INFO, "configureDomains dc OS Version->" + osArray[0]);
				APIName apiName = EventLogAPIDecider.getAPIName("vc++", osArray[0], true);
				
				// Uses the same mapping as configureExchangeServer, with DOMAIN_CONTROLLER_ID
				// acting as the server ID for the EventLogServer row.
				switch(apiName)
				{
					case EventLogWatcher2k3		: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												 
					case EventLogWatcher2k8		: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID );
												  break;
												 
					case EventPullWatcher2k8	: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,   orgID );
												  break;
												 
					case EventLog				: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID);
									      	  break;
									      	  
					case EventLogReader2k8		: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												
					case OpenEventLog			: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												
					default						: break;
				}
			}
			if(updateDCDAO)
			{
				CommonUtil.getPersistence().update(domainControllersDAO);
			}
			EmpUtil.log(Level.INFO, "configureDomains ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Does the same as the JSON overload but takes the domain IDs as an array.
	 */
	public static void configureDomains(String[] domainIDArray, Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO, "configureDomains begins... " + domainIDArray);
			Criteria domainCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), domainIDArray, QueryConstants.IN);
			DataObject domainControllersDAO = CommonUtil.getPersistence().get("DomainController", domainCriteria);
			Iterator dcIterator = domainControllersDAO.getRows("DomainController");
			boolean updateDCDAO = false;
			while(dcIterator.hasNext())
			{
				Row row = (Row)dcIterator.next();
				String osVersion = null;
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials = new Properties();
					CredentialUtil.getDomainControllerCredential((Long)row.get("DOMAIN_CONTROLLER_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("DOMAIN_CONTROLLER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					if(osVersionWMI != null){
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						domainControllersDAO.updateRow(row);
						updateDCDAO = true;
					}
					else{
						osVersion = "5.1"; // default when the OS version cannot be read
					}
				}
				else{
					osVersion = row.get("OS_VERSION").toString();
				}
				String[] osArray = osVersion.split("\\.");
				EmpUtil.log(Level.INFO, "configureDomains dc id->" + row.get("DOMAIN_CONTROLLER_ID"));
				EmpUtil.log(Level.INFO, "configureDomains dc OS Version->" + osArray[0]);
				APIName apiName = EventLogAPIDecider.getAPIName("vc++", osArray[0], true);
				
				switch(apiName)
				{
					case EventLogWatcher2k3		: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												 
					case EventLogWatcher2k8		: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID );
												  break;
												 
					case EventPullWatcher2k8	: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID );
												  break;
												 
					case EventLog				: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID);
									      	  break;
									      	  
					case EventLogReader2k8		: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID);
												  break;
												
					case OpenEventLog			: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												
					default						: break;
				}
			}
			if(updateDCDAO)
			{
				CommonUtil.getPersistence().update(domainControllersDAO);
			}
			EmpUtil.log(Level.INFO, "configureDomains ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Works like the array overload, but only domain controllers whose ID is also in dcIdArray are
	 * configured.
	 */
	public static void configureDomains(String[] domainIDArray, Long orgID, String[] dcIdArray)
	{
		try
		{
			EmpUtil.log(Level.INFO, "configureDomains begins... " + domainIDArray);
			Criteria domainCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), domainIDArray, QueryConstants.IN);
			Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcIdArray, QueryConstants.IN);
			// Both IN conditions are joined with AND, so a controller is selected only when its
			// domain and its own ID are both listed.
			DataObject domainControllersDAO = CommonUtil.getPersistence().get("DomainController", domainCriteria.and(dcCriteria));
			Iterator dcIterator = domainControllersDAO.getRows("DomainController");
			boolean updateDCDAO = false;
			while(dcIterator.hasNext())
			{
				Row row = (Row)dcIterator.next();
				String osVersion = null;
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials = new Properties();
					CredentialUtil.getDomainControllerCredential((Long)row.get("DOMAIN_CONTROLLER_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("DOMAIN_CONTROLLER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					if(osVersionWMI != null){
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						domainControllersDAO.updateRow(row);
						updateDCDAO = true;
					}
					else{
						osVersion = "5.1"; // default when the OS version cannot be read
					}
				}
				else{
					osVersion = row.get("OS_VERSION").toString();
				}
				String[] osArray = osVersion.split("\\.");
				EmpUtil.log(Level.INFO, "configureDomains dc id->" + row.get("DOMAIN_CONTROLLER_ID"));
				EmpUtil.log(Level.INFO, "configureDomains dc OS Version->" + osArray[0]);
				APIName apiName = EventLogAPIDecider.getAPIName("vc++", osArray[0], true);
				
				switch(apiName)
				{
					case EventLogWatcher2k3		: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID );
												  break;
												 
					case EventLogWatcher2k8		: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID );
												  break;
												 
					case EventPullWatcher2k8	: configureRealTimeEvent((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID );
												  break;
												 
					case EventLog				: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID);
									      	  break;
									      	  
					case EventLogReader2k8		: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												
					case OpenEventLog			: configureScheduler((Long)row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName,  orgID);
												  break;
												
					default						: break;
				}
			}
			if(updateDCDAO)
			{
				CommonUtil.getPersistence().update(domainControllersDAO);
			}
			EmpUtil.log(Level.INFO, "configureDomains ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Goes through the configured Exchange entries in turn. A SEVERE result with error code "5"
	 * sets the flag, a SEVERE result with another code leaves it as it is, and the first
	 * non-SEVERE result resets it to false and stops the loop. For example, servers A ("5") and B
	 * (another code) give true, while A ("5") followed by a successful B gives false. With no
	 * entries the result is false.
	 */
	public static boolean isAllExchangeServerAccessDenied(Long orgID)
	{
		boolean isAllAccessDeniend = false;
		try 
		{
			DataObject servers = EventLogServerDBHandler.getConfiguredServers(ServerType.ExchangeServer);
			Iterator<Row> rows = servers.getRows("EventLogServer");
			while(rows.hasNext())
			{
				Row row = rows.next();
				EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)row.get("EVENTLOGSERVER_ID"));
				// Entries not known to EventLogCollectionManager are skipped, as are those of
				// another organisation. A null orgID disables the organisation filter.
				if(logServer == null || (orgID != null && !orgID.equals(logServer.getEventLogServerOrgID())))
				{
					continue;
				}
				
				// The OpenEventLog fetcher is used whatever API the server is configured with.
				EventLogFetcher fetcher=(EventLogFetcher)EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
				List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
        		EmpUtil.log(Level.INFO, "isAllExchangeServerAccessDenied "+eventLogInfoList.size());
        		// Only the first log of the server is tried. An empty list throws here, and the
        		// catch returns the flag as it was at that point.
        		Properties eventLogInfo = eventLogInfoList.get(0);
        		EmpUtil.log(Level.INFO, "isAllExchangeServerAccessDenied "+row.get("SERVER_ID"));
        		EmpUtil.log(Level.INFO, "isAllExchangeServerAccessDenied "+eventLogInfo);
        		// The NativeException is filled in by openEventLog as an out-parameter. Its
        		// severity is then read for the "EventLogGathering" key instead of catching a
        		// thrown exception.
        		NativeException ne = new NativeException();
        		fetcher.openEventLog(eventLogInfo,logServer.getCredential(),ne);
        		String severity = ne.getSeverityLevel("EventLogGathering");
        		// Every tried server gets a status with LOG_NAME. ERROR_CODE and STATUS are added
        		// only on the SEVERE path.
        		Hashtable status = new Hashtable();
            	status.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
	        	if(severity !=null && severity.equals("SEVERE"))
				{
					EmpUtil.log(Level.INFO, "isAllExchangeServerAccessDenied servere");
					ne.printStackTrace();
			        Hashtable hash = ne.getCriticalError();
			        String errorCode =(String)hash.get("ERROR_CODE");
					status.put("ERROR_CODE",(String)hash.get("ERROR_CODE"));
					status.put("STATUS",(String)hash.get("NATIVE_ERROR_MESSAGE"));
					EmpUtil.log(Level.INFO, "isAllExchangeServerAccessDenied error code"+errorCode);
					if(errorCode.equals("5"))
					{
						isAllAccessDeniend = true;
					}
					logServer.updateLastEventStatus(status);
				}
				else
				{
					logServer.updateLastEventStatus(status);
					isAllAccessDeniend = false;
        			break;
				}
			}
			EmpUtil.log(Level.INFO, "isAllExchangeServerAccessDenied ends"+isAllAccessDeniend);
			return isAllAccessDeniend;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isAllAccessDeniend;
	}
	/**
	 * Starts from true. Any SEVERE result with a code other than "5" clears the flag but the loop
	 * goes on, and the first non-SEVERE result returns false at once. A domain with no entries, or
	 * with none loaded in the collection manager, gives true, unlike the Exchange variant, which
	 * starts from false.
	 */
	public static boolean isAllDCAccessDenied(Long domainID)
	{
		boolean isAllAccessDeniend = true;
		try 
		{
			DataObject servers = EventLogServerDBHandler.getDomainControllerDAO(domainID);
			Iterator<Row> rows = servers.getRows("EventLogServer");
			while(rows.hasNext())
			{	
				Row row = rows.next();
				EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)row.get("EVENTLOGSERVER_ID"));
				if(logServer != null)
				{
					EventLogFetcher fetcher=(EventLogFetcher)EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
					List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
					Properties eventLogInfo = eventLogInfoList.get(0);
					NativeException ne = new NativeException();
	        		fetcher.openEventLog(eventLogInfo,logServer.getCredential(),ne);
	        		String severity = ne.getSeverityLevel("EventLogGathering");
	        		Hashtable status = new Hashtable();
	            	status.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
	            	if(severity != null && severity.equals("SEVERE"))
					{
						ne.printStackTrace();
				        Hashtable hash = ne.getCriticalError();
				        String errorCode =(String)hash.get("ERROR_CODE");
						status.put("ERROR_CODE",(String)hash.get("ERROR_CODE"));
						status.put("STATUS",(String)hash.get("NATIVE_ERROR_MESSAGE"));
						if(!errorCode.equals("5"))
						{
							isAllAccessDeniend = false;
						}
						logServer.updateLastEventStatus(status);
					}
					else
					{
						isAllAccessDeniend = false;
						logServer.updateLastEventStatus(status);
						return isAllAccessDeniend; 
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isAllAccessDeniend;
	}
	/**
	 * Checks a single Exchange server by its first log. It gives true only for a SEVERE result
	 * with error code "5", and false when the entry is missing, not loaded or opens without a
	 * SEVERE result.
	 */
	public static boolean isExchangeServerAccessDenied(Long serverID)
	{
		boolean isAccessDenied = false;
		try 
		{
			DataObject server = EventLogServerDBHandler.getAuditServerDAO(serverID, ServerType.ExchangeServer.toString());
			// getFirstRow gives null when the server has no EventLogServer entry, which leaves the
			// result false.
			Row row = server.getFirstRow("EventLogServer");
			if(row!= null)
			{
				EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long)row.get("EVENTLOGSERVER_ID"));
				if(logServer != null)
				{
					EventLogFetcher fetcher=(EventLogFetcher)EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
					List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
	        		Properties eventLogInfo = eventLogInfoList.get(0);
					NativeException ne = new NativeException();
	        		fetcher.openEventLog(eventLogInfo,logServer.getCredential(),ne);
	        		String severity = ne.getSeverityLevel("EventLogGathering");
	        		Hashtable status = new Hashtable();
	            	status.put("LOG_NAME", eventLogInfo.get("LOG_NAME"));
	            	if(severity != null && severity.equals("SEVERE"))
					{
						ne.printStackTrace();
				        Hashtable hash = ne.getCriticalError();
				        String errorCode =(String)hash.get("ERROR_CODE");
						status.put("ERROR_CODE",(String)hash.get("ERROR_CODE"));
						status.put("STATUS",(String)hash.get("NATIVE_ERROR_MESSAGE"));
						if(errorCode.equals("5"))
						{
							isAccessDenied = true;
						}
						logServer.updateLastEventStatus(status);
					}
					else
					{
						logServer.updateLastEventStatus(status);
						isAccessDenied = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isAccessDenied;
	}
	/**
	 * Needs one of the two keys to hold the Integer 1. A null Properties or a value of another
	 * type throws, and the catch turns that into false.
	 */
	public static boolean isDotNetInstalled()
	{
		boolean retVal = false;
		try{
			Properties props = getDotNetFrameworkRegValue();
			EmpUtil.log(Level.INFO, "Configurator.isDotNetInstalled props "+props);
			if((props.get("is3.5Install") != null && ((Integer)props.get("is3.5Install")).intValue() == 1) || (props.get("is4.5Install") != null && ((Integer)props.get("is4.5Install")).intValue() == 1) )
			{
				retVal = true;
			}
			EmpUtil.log(Level.INFO, "Configurator.isDotNetInstalled retVal "+retVal);
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Decides from the os.version property of the running JVM: "6.1" and "10.0" give true, "5.2"
	 * gives false. There is no catch here, so a non-numeric major part throws
	 * NumberFormatException to the caller.
	 */
	public static boolean isDotNetNeeded()
	{
		boolean retVal = false;
		String osVersionStr = System.getProperty("os.version");
		String[] osArray = osVersionStr.split("\\.");
		Integer osVersion =  Integer.parseInt(osArray[0]);
		if(osVersion >= 6)
		{
			retVal = true;
		}
		return retVal;
	}
	/**
	 * Checks only whether each key is present, not its value. This differs from isDotNetInstalled,
	 * which requires the value 1. 4.5 wins over 3.5, and the result is the empty string when
	 * neither key is present or the native call fails.
	 */
	public static String getDotNetVersion(){
		String retVal = "";
		try{
			Properties props = getDotNetFrameworkRegValue();
			if(props.get("is4.5Install") != null){
				retVal = "4.5";
			}
			else if(props.get("is3.5Install") != null){
				retVal = "3.5";
			}
			EmpUtil.log(Level.INFO, "Configurator.getDotNetVersion"+retVal);
			
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Turns an existing entry into a scheduled one. It creates a new audit schedule, switches the
	 * row to fetch mode 2 and carries each log's bookmark position into RECORD_NUMBER, then adds
	 * EventLog rows for log names that have none. Without an existing entry it does nothing.
	 */
	public static void configureSchedulerType(Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID)
	{
		try 
		{
			EmpUtil.log(Level.INFO, "Configurator.configureSchedulerType begins..");
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO(serverID , serverType.toString());
			if(auditServerDAO.isEmpty())
			{
				EmpUtil.log(Level.INFO, "Configurator.configureSchedulerType server does not exist in eventlogserver...");
				return;
			}
			HashMap inputParams = new HashMap();
			inputParams.put("SCHEDULE_NAME", serverName + "_" + "EventLogServer_Audit");
			inputParams.put("DESCRIPTION", "Scheduler for getting events from " + serverType.toString() +" "+ serverName);
			inputParams.put("SCHEDULE_TYPE", "hourly");
			inputParams.put("TIME_PERIOD", Long.parseLong("120"));
			inputParams.put("UNIT_OF_TIME", "Minutes");
			inputParams.put("DATE_OF_MONTH", 0);
			inputParams.put("DAY_OF_WEEK", 0);
			inputParams.put("ADMIN_STATUS", 4);
			inputParams.put("START_DATE", new Timestamp(System.currentTimeMillis() + 5*60*1000)); 
			inputParams.put("SKIP_MISSED_SCHEDULE",true);
			inputParams.put("EVENT_TASK_NAME","EventLog Audit");
			Long scheduleID = ScheduleUtil.createAuditScheduler(inputParams, "audit");
			EmpUtil.log(Level.INFO, "ScheduleID " + scheduleID);
			// getRow takes the first EventLogServer row in the DataObject, which is the one
			// returned by getAuditServerDAO.
			Row auditServer = auditServerDAO.getRow("EventLogServer");
			auditServer.set("SERVER_ID", serverID);
			auditServer.set("SERVER_TYPE", serverType.toString());
			auditServer.set("API_NAME", apiName.toString());
			auditServer.set("FETCH_MODE", 2);
			auditServer.set("SCHEDULE_ID", scheduleID);
			auditServer.set("ORG_ID", orgID);
			auditServerDAO.updateRow(auditServer);
			ArrayList<String> logNames = getEventLogNames(serverType, ExchangeServerUtil.getServerVersion(serverID));
			Iterator<String> logNameIterator = logNames.iterator();
			Row eventLogRow = null;
			Criteria evtlogCri = new Criteria(new Column("EventLog", "EVENTLOGSERVER_ID"), auditServer.get("EVENTLOGSERVER_ID"), QueryConstants.EQUAL);
			// The existing EventLog rows are loaded separately and merged into auditServerDAO, so
			// the single update at the end writes both tables.
			DataObject evtlogDataObj = CommonUtil.getPersistence().get("EventLog", evtlogCri);
			while(logNameIterator.hasNext())
			{
				String eventLogName = logNameIterator.next();
				eventLogRow = evtlogDataObj.getRow("EventLog", new Criteria(new Column("EventLog", "EVENTLOG_NAME"), eventLogName, QueryConstants.EQUAL));
				if(eventLogRow != null)
				{
					// Reads the value after "RecordId" from the bookmark file. A line such as "...
					// RecordId='1234' ..." yields "='1234'", and the alphanumeric filter turns
					// that into "1234".
					String recordId = readFromFile((String)eventLogRow.get("BOOKMARK_FILE_NAME"), "RecordId", true);
					// A missing file or an absent value gives 0.
					eventLogRow.set("RECORD_NUMBER",recordId != null && recordId != "" ? Long.parseLong(recordId):0);
					eventLogRow.set("LAST_ENTRY_READ_TIME",EventLogServerDBHandler.getLastReadTime(eventLogRow,auditServer));
					evtlogDataObj.updateRow(eventLogRow);
					// Merging after each change keeps auditServerDAO holding the current EventLog
					// rows when it is written at the end.
					auditServerDAO.merge(evtlogDataObj);
					
					continue;
				}
				eventLogRow = new Row("EventLog");
				eventLogRow.set("EVENTLOG_NAME", eventLogName);
				eventLogRow.set("EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID"));
				auditServerDAO.addRow(eventLogRow);
			
			}
			CommonUtil.getPersistence().update(auditServerDAO);
			EmpUtil.log(Level.INFO, "Configurator.configureSchedulerType ends.." + scheduleID);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Turns an existing entry into a real-time one. It uses the same API rule as
	 * configureRealTimeEvent, clears and deletes the entry's schedule and writes each log's
	 * RECORD_NUMBER into its bookmark file. Missing EventLog rows are created with new bookmark
	 * names. Without an existing entry it does nothing.
	 */
	public static void configureRealTimeEventType(Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO, "Configurator.configureRealTimeEvent begins..");
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO(serverID, serverType.toString());
			if(auditServerDAO.isEmpty())
			{
				EmpUtil.log(Level.INFO, "Configurator.configureRealTimeEvent server does not exist in eventlogserver...");
				return;
			}
			Row auditServer = auditServerDAO.getRow("EventLogServer");
			auditServer.set("SERVER_ID", serverID);
			auditServer.set("SERVER_TYPE", serverType.toString());
			if(((serverType.toString()).equalsIgnoreCase("ExchangeServer")) && 
					(ExchangeServerUtil.getServerVersion(serverID)).startsWith("14") || ExchangeServerUtil.getServerVersion(serverID).startsWith("15") || serverType.toString().equalsIgnoreCase("DomainController")){
				auditServer.set("API_NAME", apiName.toString());
			}
			else{
				auditServer.set("API_NAME", "EventLogWatcher2k8");
			}
			auditServer.set("FETCH_MODE", 1);
			auditServer.set("ORG_ID", orgID);
			// The ID is kept before the column is cleared so the Schedule row can be deleted
			// below.
			Long scheduleID = (Long) auditServer.get("SCHEDULE_ID");
			auditServer.set("SCHEDULE_ID", null);
			auditServerDAO.updateRow(auditServer);
			Row eventLogRow = null;
			Criteria evtlogCri = new Criteria(new Column("EventLog", "EVENTLOGSERVER_ID"), auditServer.get("EVENTLOGSERVER_ID"), QueryConstants.EQUAL);
			DataObject evtlogDataObj = CommonUtil.getPersistence().get("EventLog", evtlogCri);
			Criteria scheduleDelCri = new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			// The schedule is deleted before the final update, so a failure after this point
			// leaves the entry unchanged but without its schedule.
			CommonUtil.getPersistenceLite().delete(scheduleDelCri);
			ArrayList<String> logNames = getEventLogNames(serverType, ExchangeServerUtil.getServerVersion(serverID));
			Iterator<String> logNameIterator = logNames.iterator();
			while(logNameIterator.hasNext())
			{
				String eventLogName = logNameIterator.next();
				eventLogRow = evtlogDataObj.getRow("EventLog", new Criteria(new Column("EventLog", "EVENTLOG_NAME"), eventLogName, QueryConstants.EQUAL));
				if(eventLogRow != null)
				{
					// The RECORD_NUMBER must be set, because toString() is called on it below.
					Long recordId =(Long) eventLogRow.get("RECORD_NUMBER");
					String bookMarkFileName = (String) eventLogRow.get("BOOKMARK_FILE_NAME");
					// For a newly generated name no file exists yet, so writeToExistingFile
					// returns without writing and only the name is stored.
					if(bookMarkFileName == null)
						bookMarkFileName = eventLogName +"_"+ RandomNumberGenerator.GetRandomInteger() + ".stream";
					writeToExistingFile(bookMarkFileName, "RecordId", recordId.toString());
					eventLogRow.set("BOOKMARK_FILE_NAME", bookMarkFileName);
					evtlogDataObj.updateRow(eventLogRow);
					auditServerDAO.merge(evtlogDataObj);
					continue;
				}					
				eventLogRow = new Row("EventLog");
				eventLogRow.set("EVENTLOG_NAME", eventLogName);
				eventLogRow.set("EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID"));
				String bookMarkFileName = eventLogName +"_"+ RandomNumberGenerator.GetRandomInteger() + ".stream";
				eventLogRow.set("BOOKMARK_FILE_NAME", bookMarkFileName);
				auditServerDAO.addRow(eventLogRow);
			}
			CommonUtil.getPersistence().update(auditServerDAO);
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Looks in user.dir\..\temp\ for the file. It returns the text between searchString and the
	 * next space, taken from the last line that contains searchString. It returns null when the
	 * file is missing or no line matches. Read errors are printed, but errors from close()
	 * propagate to the caller.
	 */
	public static String readFromFile(String fileName, String searchString, boolean onlyAlphaNumeric) throws Exception
	{
		String line = null, retVal =  null;
		BufferedReader buffer = null;
		FileInputStream inStream = null;
		try
		{
			EmpUtil.log(Level.INFO, "Configurator.readFromFile begins..");
			File file = new File(System.getProperty("user.dir")+"\\..\\temp\\" + fileName);
			if(!file.isFile())
    		{
				EmpUtil.log(Level.INFO, "Configurator.readFromFile file not found.." + file);
    			return null;
    		}
			inStream = new FileInputStream(file);
			buffer = new BufferedReader(new InputStreamReader(inStream));
			while ((line = buffer.readLine()) != null)
			{
				if(line.contains(searchString))
				{
					// Uses the first match within a line, so a line like "RecordId='42' Next"
					// gives "='42'". The value must be followed by a space on the same line.
					retVal = line.substring(line.indexOf(searchString) + searchString.length(), line.indexOf(" ", line.indexOf(searchString)));
				}
			}
			// Keeps only characters that Character.isLetterOrDigit accepts, which strips quotes
			// and '='.
			if(onlyAlphaNumeric && retVal != null)
			{
				String tempStr = "";
				for(int i = 0; i < retVal.length(); i++)
				{
					if(Character.isLetterOrDigit(retVal.charAt(i)))
					{
						tempStr = tempStr + retVal.charAt(i);
					}
				}
				retVal = tempStr;
			}
			EmpUtil.log(Level.INFO, "Configurator.readFromFile ends..");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(buffer != null)
			{
				buffer.close();
			}
			if(inStream != null)
			{
				inStream.close();
			}
		}
		return retVal;
	}
	/**
	 * Rewrites each line that contains searchString, replacing the text from searchString up to
	 * the next space with searchString='replaceString'. For example, "RecordId='1234' x" with
	 * "5678" becomes "RecordId='5678' x". The whole file is held in memory and written back, and a
	 * missing file is left untouched.
	 */
	public static void writeToExistingFile(String fileName, String searchString, String replaceString) throws Exception
	{
		FileWriter writer = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		try
		{
			EmpUtil.log(Level.INFO, "Configurator.writeToExistingFile begins..");
			ArrayList<String> lines = new ArrayList<String>();
			String line = null;
			String tempStr = "";
			File file = null;
			file = new File(System.getProperty("user.dir")+"\\..\\temp\\" + fileName);
    		if(!file.isFile())
    		{
    			EmpUtil.log(Level.INFO, "Configurator.writeToExistingFile file not found.." + file);
    			return;
    		}
			FileReader reader = new FileReader(file);
    		br = new BufferedReader(reader);
    		while((line = br.readLine()) != null)
    		{
    			if(line.contains(searchString))
    			{
    				tempStr = line.substring(line.indexOf(searchString), line.indexOf(" ", line.indexOf(searchString)));
    				// String.replace changes every copy of that token on the line, not only the
    				// first one.
    				line = line.replace(tempStr, searchString + "='" + replaceString + "'");
    			}
    			lines.add(line);
    		}
    		// The readers are closed before FileWriter reopens the same file, which truncates it
    		// before the lines are written back.
    		reader.close();
    		br.close();
    		writer = new FileWriter(file);
    		bw = new BufferedWriter(writer);
    		for(String s: lines)  
    		{  
    			bw.write(s);  
    			bw.newLine();
    		}
    		// The buffered lines are flushed here, and the finally block then closes the writers.
    		bw.flush();
    		EmpUtil.log(Level.INFO, "Configurator.writeToExistingFile ends..");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(br != null)
			{
				br.close();
			}
			if(bw != null)
			{
				bw.close();
			}
			if(writer != null)
			{
				writer.close();
			}
		}
	}

	/**
	 * Performs the same check as isDotNetInstalled() but logs through EmpUtil.logging under the
	 * given gathering type. The Integer values are unboxed for the comparison with 1.
	 */
	public static boolean isDotNetInstalled(String gatheringType){

		boolean retVal = false;

		try
		{
			java.util.Properties props = getDotNetFrameworkRegValue();
			EmpUtil.logging(Level.INFO, "Configurator.isDotNetInstalled props " + props , gatheringType);
			if( (props.get("is3.5Install") != null && (Integer)props.get("is3.5Install") == 1 ) || ( props.get("is4.5Install") !=  null && ((Integer)props.get("is4.5Install") == 1)) ){
				retVal = true;
			}
			
			
			EmpUtil.logging(Level.INFO, "Configurator.isDotNetInstalled retVal " + retVal , gatheringType);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
}
