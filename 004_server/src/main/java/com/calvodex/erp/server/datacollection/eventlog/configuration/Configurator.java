/*
 * Registers Exchange servers and domain controllers for event-log collection by writing one
 * EventLogServer row and its EventLog rows into the database. A server is registered either in
 * scheduled mode, where a recurring audit schedule is created and its ID is stored, or in
 * real-time mode, where no schedule is kept and each EventLog row is given a bookmark file.
 * Bookmark files sit under the server.dir temp folder and hold a RecordId='n' token. The token is
 * read back by readFromFile and rewritten by writeToExistingFile when a registration moves between
 * the two modes. The access-denied checks take servers already loaded by the collection manager
 * and open the first event log of each with the OpenEventLog fetcher. They then classify the
 * native error and record it as the server's last status. The .NET helpers combine a native
 * registry query with the JVM's os.version property.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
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
import java.io.IOException;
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
 * Every member is static and the class has no fields, so calls share state only through the
 * database tables, the collection manager's loaded servers and the bookmark files on disk.
 */
public class Configurator
{
	static
	{
		// Runs once, when the class is initialized. If the library cannot be loaded, the class
		// fails to initialize and none of its methods can be called, not only the native one.
		System.loadLibrary("CalvoDexExDLLVersionCheck");
	}
	
	/**
	 * Implemented in the native library loaded above. Callers read only the "is3.5Install" and
	 * "is4.5Install" entries of the returned Properties.
	 */
	private static native java.util.Properties getDotNetFrameworkRegValue();
	
	
	/**
	 * The keys of serversIDList are server IDs and its values are never read. For each matching
	 * Servers row, a missing OS version is fetched remotely, and then the server is handed to
	 * configureScheduler for scheduled collection. One try block surrounds the loop, so an
	 * exception stops the remaining servers and skips saving any OS versions gathered so far.
	 * configureScheduler catches its own errors, so a failure there does not stop the loop.
	 */
	public static void configureExchangeServer( JSONObject serversIDList ) {
		
		try
		{
			EmpUtil.logging(Level.INFO,"configureExchangeServer begins... " , "audit");
			// The array is sized from the key count, so each key fills exactly one slot.
			String[] serversIDArray = new String[serversIDList.length()];
			int i=0;
			Iterator esIterator=serversIDList.keys();
			while(esIterator.hasNext()){
				   serversIDArray[i++] = (String) esIterator.next();
			}
			
			// Selects the Servers rows whose SERVER_ID is among the collected keys. Keys with no
			// matching row are silently absent from the result.
			Criteria serverCriteria = new Criteria ( Column.getColumn ( "Servers", "SERVER_ID" ), serversIDArray, 8);
			DataObject servers = CommonUtil.getPersistence ().get ( "Servers", serverCriteria);
			Iterator serversIterator = servers.getRows("Servers");
			EmpUtil.logging(Level.INFO,"configureExchangeServer servers... " + servers , "audit");
			boolean updateServerDO = false;
			while(serversIterator.hasNext()){
				Row row = (Row) serversIterator.next();
				String osVersion = null;
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials=new Properties();
					// The organisation's credentials are loaded into the Properties object, and
					// the DOMAIN_NAME, USER_NAME and PASSWORD entries are passed to the remote OS
					// query below.
					CredentialUtil.getOrganisationCredential( (Long)row.get("ORG_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("SERVER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					
					if(osVersionWMI != null)
					{
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						// Only the in-memory DataObject is changed here. The database write
						// happens once, after the loop, and only if some row was changed.
						servers.updateRow(row);
						updateServerDO = true;
					}
					else
					{
						// The default is used for this run only and is not written back, so the
						// next call queries the server again.
						osVersion = "5.1";
					}
				}
				else
				{
					osVersion = row.get("OS_VERSION").toString();
				}
						
				// Splitting on a literal dot turns "6.1.7601" into ["6", "1", "7601"], and the
				// first element is logged as the major version.
				String[] osArray = osVersion.split("\\.");
				
				EmpUtil.logging(Level.INFO,"configureExchangeServer servers ->"+"OS Version" + row.get("SERVER_ID") , "audit");
				EmpUtil.logging(Level.INFO,"configureExchangeServer servers ->"+"OS Version" + osArray[0] , "audit");
				
				// Whatever OS version was found, every Exchange server here is scheduled with
				// OpenEventLog.
				APIName apiName = APIName.OpenEventLog;
				EmpUtil.logging(Level.INFO,"configureExchangeServer servers... " + apiName , "audit");
				// configureScheduler returns early for a server that already has an EventLogServer
				// row of this type. Repeating the call with the same IDs therefore creates no
				// second schedule.
				configureScheduler( (Long) row.get("SERVER_ID"), ServerType.ExchangeServer, (String)row.get("SERVER_NAME"), apiName, (Long) row.get("ORG_ID"));
			}
			if(updateServerDO)
			{
				CommonUtil.getPersistence().update(servers);
			}
			EmpUtil.logging(Level.INFO,"configureExchangeServer ends..." , "audit");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Registers one server in real-time mode (FETCH_MODE 1), with no schedule. Each EventLog row
	 * gets a bookmark file name, but this method creates no file on disk. If the server already
	 * has an EventLogServer row of this type, nothing changes.
	 */
	public static void configureRealTimeEvent( Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID ){

		try
		{
			EmpUtil.logging(Level.INFO,"Configurator.configureRealTimeEvent begins.." , "audit");
			// The returned DataObject doubles as the container for the new rows. It must be empty,
			// meaning the server is not yet registered, for the method to continue.
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO( serverID, serverType.toString() );
			if( !auditServerDAO.isEmpty() )
			{
				EmpUtil.logging(Level.INFO,"Configurator.configureRealTimeEvent server already added..." , "audit");
				return ;
			}			
			

			/*
			 * EventLogServer has the details of server which has to be added
			 */

			Row auditServer = new Row("EventLogServer");
			auditServer.set( "SERVER_ID", serverID );
			auditServer.set( "SERVER_TYPE", serverType.toString() );
			if( serverType.toString().equalsIgnoreCase("ExchangeServer") && (ExchangeServerUtil.getServerVersion(serverID)).startsWith("14") || (ExchangeServerUtil.getServerVersion(serverID)).startsWith("15") || serverType.toString().equalsIgnoreCase("DomainController") ){
				auditServer.set( "API_NAME", apiName.toString() );
			}else{
				auditServer.set( "API_NAME", "EventLogWatcher2k8");
			}
			// Within this class, FETCH_MODE 1 marks real-time registrations and FETCH_MODE 2 marks
			// scheduled ones.
			auditServer.set( "FETCH_MODE", Integer.valueOf(1) );
			auditServer.set("ORG_ID", orgID);
			auditServerDAO.addRow( auditServer );

			/*
			 * Eventlog has the details of corresponding Eventlogserver ID.
			 */
			ArrayList<String> logNames = getEventLogNames( serverType , ExchangeServerUtil.getServerVersion(serverID) );

			Iterator<String> logNameIterator = logNames.iterator();
			while( logNameIterator.hasNext() )
			{
				Row eventLogRow = new Row( "EventLog" );
				String eventLogName = logNameIterator.next();
				eventLogRow.set( "EVENTLOG_NAME", eventLogName );
				// The ID is read from the server row, which is already in the same DataObject. The
				// single update at the end writes the server row and all EventLog rows together.
				eventLogRow.set( "EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID") );

				// The name is the log name, an underscore, a random integer and ".stream". For
				// example, Security with 12345 gives Security_12345.stream.
				String bookMarkFileName = eventLogName + "_" + RandomNumberGenerator.GetRandomInteger() + ".stream" ;
				
				eventLogRow.set( "BOOKMARK_FILE_NAME", bookMarkFileName );
				auditServerDAO.addRow(eventLogRow);	
			}

			// Persists the new EventLogServer row and all EventLog rows in one update call.
			CommonUtil.getPersistence().update(auditServerDAO);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Registers one server in scheduled mode. It first creates a recurring audit schedule and then
	 * stores its ID on a new EventLogServer row with FETCH_MODE 2. The EventLog rows it adds have
	 * no bookmark file name. The method returns without changes when the server is already
	 * registered, and it prints rather than rethrows any exception.
	 */
	private static void configureScheduler( Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID  )
	{

		try
		{
			EmpUtil.logging(Level.INFO,"Configurator.configureScheduler begins.." , "audit");
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO( serverID, serverType.toString() );
			if( !auditServerDAO.isEmpty() )
			{
				EmpUtil.logging(Level.INFO,"Configurator.configureScheduler server already added..." , "audit");
				return ;
			}			

			HashMap inputParams = new HashMap();
			// For server 42 of type ExchangeServer, the name is
			// "42_ExchangeServer_EventLog_Audit".
			inputParams.put("SCHEDULE_NAME", serverID + "_" + serverType.toString() + "_EventLog_Audit");
			inputParams.put("DESCRIPTION", "Scheduler for getting events from " + serverType.toString() + " " +serverName );
			inputParams.put("SCHEDULE_TYPE", "hourly");
			// The period is 60 and the unit is minutes, so the schedule repeats every 60 minutes.
			inputParams.put("TIME_PERIOD", Long.parseLong("60"));
			inputParams.put("UNIT_OF_TIME", "Minutes");
			inputParams.put("DATE_OF_MONTH", 0);
			inputParams.put("DAY_OF_WEEK", 0);
			inputParams.put("ADMIN_STATUS", 4);
			// 5 * 60 * 1000 = 300000 ms, so the first run starts five minutes after this call. The
			// product fits easily in int arithmetic.
			inputParams.put("START_DATE", new Timestamp(System.currentTimeMillis() + 5 * 60 * 1000));
			inputParams.put("SKIP_MISSED_SCHEDULE", true);
			inputParams.put("EVENT_TASK_NAME", "EventLog Audit");

			// The returned ID is stored on the EventLogServer row, which is how
			// configureRealTimeEventType later finds the schedule and deletes it.
			Long scheduleID = ScheduleUtil.createAuditScheduler(inputParams, "audit");
			EmpUtil.logging(Level.INFO,"ScheduleID "  +scheduleID, "audit");

			Row auditServer = new Row("EventLogServer");
			auditServer.set( "SERVER_ID", serverID );
			auditServer.set( "SERVER_TYPE", serverType.toString() );
			auditServer.set( "API_NAME", apiName.toString() );	
			auditServer.set( "FETCH_MODE", Integer.valueOf(2) );
			auditServer.set ( "SCHEDULE_ID", scheduleID );
			auditServer.set("ORG_ID", orgID);
			auditServerDAO.addRow( auditServer );

			ArrayList<String> logNames = getEventLogNames( serverType , ExchangeServerUtil.getServerVersion(serverID));

			Iterator<String> logNameIterator = logNames.iterator();
			while( logNameIterator.hasNext() )
			{
				Row eventLogRow = new Row( "EventLog" );
				String eventLogName = logNameIterator.next();
				eventLogRow.set( "EVENTLOG_NAME", eventLogName );
				eventLogRow.set( "EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID") );
				auditServerDAO.addRow(eventLogRow);	
			}
			// The server row and its EventLog rows are written together, in one update call.
			CommonUtil.getPersistence().update(auditServerDAO);
			EmpUtil.logging(Level.INFO,"Configurator.configureScheduler ends.." +scheduleID, "audit");
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a server type to the event log names it audits. DomainController gives only "Security".
	 * ExchangeServer gives "Application", plus "Microsoft-Exchange-HighAvailability/Operational"
	 * when the version starts with "14" or "15". For example, "15.0.1497" yields both names and
	 * "8.3" yields only Application. Any other ServerType yields an empty list, so callers add no
	 * EventLog rows. A null version for an Exchange server throws, and the calling methods catch
	 * it.
	 */
	private static ArrayList<String> getEventLogNames( ServerType serverType , String serverVersion ) throws Exception{

		EmpUtil.logging(Level.INFO,"Configurator.getEventLogNames begins..." , "audit");
		ArrayList<String> retVal = new ArrayList<String>();
		switch( serverType )
		{
		case DomainController:
			retVal.add("Security");
			break;
		case ExchangeServer:
			retVal.add("Application");
			if((serverVersion.startsWith("14") || serverVersion.startsWith("15"))){
				retVal.add("Microsoft-Exchange-HighAvailability/Operational");
			}
			break;
		}
		EmpUtil.logging(Level.INFO,"Configurator.getEventLogNames ends..." , "audit");
		return retVal;
	}

	/**
	 * The keys of the JSON object are domain IDs. Every domain controller in those domains is
	 * scheduled under the single orgID passed in, not an ID read from its row. OS versions are
	 * resolved as for Exchange servers, but with the credential stored for each domain controller.
	 */
	public static void configureDomains( JSONObject domains, Long orgID ){
		try
		{
			EmpUtil.logging(Level.INFO,"configureDomains begins..." + domains, "audit");
			String[] domainIDArray = new String[domains.length()];
			int i=0;
			Iterator<String> domainsIterator = domains.keys();
			while(domainsIterator.hasNext()){
				domainIDArray[i++] = domainsIterator.next();
			}
			
			// Matches DomainController rows whose DOMAIN_ID is among the keys, so one key can
			// select several domain controllers.
			Criteria domainCriteria = new Criteria ( Column.getColumn ( "DomainController", "DOMAIN_ID" ), domainIDArray, 8);
			DataObject domainControllersDAO = CommonUtil.getPersistence ().get ( "DomainController", domainCriteria );
			
			Iterator dcIterator = domainControllersDAO.getRows("DomainController");
			boolean updateDCDAO = false;
			while(dcIterator.hasNext()){
				Row row = (Row) dcIterator.next();
				
				String osVersion = null;
				
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials=new Properties();
					// Credentials are looked up by domain controller ID, not by organisation as
					// for Exchange servers.
					CredentialUtil.getDomainControllerCredential( (Long)row.get("DOMAIN_CONTROLLER_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("DOMAIN_CONTROLLER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					
					if(osVersionWMI != null)
					{
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						domainControllersDAO.updateRow(row);
						updateDCDAO = true;
					}
					else
					{
						// This fallback is not persisted, so a domain controller that cannot be
						// reached is queried again on the next call.
						osVersion = "5.1";
					}
				}
				else
				{
					osVersion = row.get("OS_VERSION").toString();
				}
				
				String[] osArray = osVersion.split("\\.");
				
				EmpUtil.logging(Level.INFO,"configureDomains dc id->"+row.get("DOMAIN_CONTROLLER_ID") , "audit");
				EmpUtil.logging(Level.INFO,"configureDomains dc OS Version->"+osArray[0] , "audit");
				APIName apiName = APIName.OpenEventLog;
				
				// Repeated calls are harmless for domain controllers that are already registered,
				// because configureScheduler skips them.
				configureScheduler( (Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID );
			}
			
			// The batched OS-version update runs only after every row has been handed to
			// configureScheduler. An exception inside the loop therefore drops all of these
			// updates.
			if(updateDCDAO)
			{
				CommonUtil.getPersistence().update(domainControllersDAO);
			}
			
			EmpUtil.logging(Level.INFO,"configureDomains ends...", "audit");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Performs the same steps as the JSON variant, taking the domain IDs directly as an array.
	 */
	public static void configureDomains( String[] domainIDArray, Long orgID ){
		try
		{
			EmpUtil.logging(Level.INFO,"configureDomains begins... "+ domainIDArray , "audit");
			
			Criteria domainCriteria = new Criteria ( Column.getColumn ( "DomainController", "DOMAIN_ID" ), domainIDArray, 8);
			DataObject domainControllersDAO = CommonUtil.getPersistence ().get ( "DomainController", domainCriteria );
			
			Iterator dcIterator = domainControllersDAO.getRows("DomainController");
			boolean updateDCDAO = false;
			while(dcIterator.hasNext()){
				Row row = (Row) dcIterator.next();
				
				String osVersion = null;
				
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials=new Properties();
					CredentialUtil.getDomainControllerCredential( (Long)row.get("DOMAIN_CONTROLLER_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("DOMAIN_CONTROLLER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					
					if(osVersionWMI != null)
					{
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						domainControllersDAO.updateRow(row);
						updateDCDAO = true;
					}
					else
					{
						osVersion = "5.1";
					}
				}
				else
				{
					osVersion = row.get("OS_VERSION").toString();
				}
				
				String[] osArray = osVersion.split("\\.");
				
				EmpUtil.logging(Level.INFO,"configureDomains dc id->"+row.get("DOMAIN_CONTROLLER_ID") , "audit");
				EmpUtil.logging(Level.INFO,"configureDomains dc OS Version->"+osArray[0] , "audit");
								
				APIName apiName = APIName.OpenEventLog;
				
				configureScheduler( (Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID );
			}
			
			if(updateDCDAO)
			{
				CommonUtil.getPersistence().update(domainControllersDAO);
			}
			
			EmpUtil.logging(Level.INFO,"configureDomains ends...", "audit");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Narrows the selection to the given domain controllers inside the given domains. A row must
	 * match both ID arrays to be scheduled.
	 */
	public static void configureDomains( String[] domainIDArray, Long orgID , String[] dcIdArray){
		try
		{
			EmpUtil.logging(Level.INFO,"configureDomains begins... "+ domainIDArray , "audit");
			
			Criteria domainCriteria = new Criteria ( Column.getColumn ( "DomainController", "DOMAIN_ID" ), domainIDArray, 8);
			Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), dcIdArray, 8);
			// The two criteria are joined with and(), so a domain controller listed in dcIdArray
			// but outside domainIDArray is not selected.
			DataObject domainControllersDAO = CommonUtil.getPersistence ().get ( "DomainController", domainCriteria.and(dcCriteria) );
			
			Iterator dcIterator = domainControllersDAO.getRows("DomainController");
			boolean updateDCDAO = false;
			while(dcIterator.hasNext()){
				Row row = (Row) dcIterator.next();
				
				String osVersion = null;
				
				if(row.get("OS_VERSION") == null)
				{
					Properties credentials=new Properties();
					CredentialUtil.getDomainControllerCredential( (Long)row.get("DOMAIN_CONTROLLER_ID"), credentials);
					String osVersionWMI = DefaultGatheringUtil.getOSVersion(row.get("DOMAIN_CONTROLLER_NAME").toString(), credentials.getProperty("DOMAIN_NAME"), credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"));
					
					if(osVersionWMI != null)
					{
						osVersion = osVersionWMI;
						row.set("OS_VERSION", osVersion);
						domainControllersDAO.updateRow(row);
						updateDCDAO = true;
					}
					else
					{
						osVersion = "5.1";
					}
				}
				else
				{
					osVersion = row.get("OS_VERSION").toString();
				}
				
				String[] osArray = osVersion.split("\\.");
				
				EmpUtil.logging(Level.INFO,"configureDomains dc id->"+row.get("DOMAIN_CONTROLLER_ID") , "audit");
				EmpUtil.logging(Level.INFO,"configureDomains dc OS Version->"+osArray[0] , "audit");
								
				APIName apiName = APIName.OpenEventLog;
				
				configureScheduler( (Long) row.get("DOMAIN_CONTROLLER_ID"), ServerType.DomainController, (String)row.get("DOMAIN_CONTROLLER_NAME"), apiName, orgID );
			}
			
			if(updateDCDAO)
			{
				CommonUtil.getPersistence().update(domainControllersDAO);
			}
			
			EmpUtil.logging(Level.INFO,"configureDomains ends...", "audit");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Probes each configured Exchange server of orgID that the collection manager has loaded by opening its
	 * first event log. The result starts false, so no rows, or no loaded servers, gives false. It
	 * is true only when at least one probe failed SEVERE with code "5" and no probe finished
	 * without a SEVERE error. A non-severe probe ends the loop at once. Every probed server gets
	 * its status recorded.
	 */
	public static boolean isAllExchangeServerAccessDenied( Long orgID ){

		boolean isAllAccessDeniend = false;
		try {

			// Loads the configured Exchange servers across all organisations. The org filter is
			// applied later, against each loaded server.
			DataObject servers = EventLogServerDBHandler.getConfiguredServers(ServerType.ExchangeServer);

			Iterator<Row> rows = servers.getRows("EventLogServer");
			while(rows.hasNext()){

				Row row = rows.next();
				/*
				 * Get the EventLogServer Object from the collection manager and fetch 
				 * the single eventlog information. By default the event logs will be fetched
				 * in order of their creation. So, the error should be clear for the first eventlog.
				 */

				EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer( (Long)row.get("EVENTLOGSERVER_ID") );
				// A row whose server the collection manager has not loaded is neither probed nor
				// given a status, and it leaves the result unchanged.
				if( logServer == null ){
					continue;
				}
				// A null orgID disables the filter, so servers of every organisation are probed.
				if( orgID != null && !orgID.equals(logServer.getEventLogServerOrgID()) ){
					continue;
				}
				
				EventLogFetcher fetcher = (EventLogFetcher) EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
				
				List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
				EmpUtil.logging(Level.INFO,"isAllExchangeServerAccessDenied "+eventLogInfoList.size() , "audit");
				// Only the first event log of each server is probed.
				Properties eventLogInfo = eventLogInfoList.get(0);
				
				EmpUtil.logging(Level.INFO,"isAllExchangeServerAccessDenied "+row.get("SERVER_ID") , "audit");
				EmpUtil.logging(Level.INFO,"isAllExchangeServerAccessDenied "+eventLogInfo , "audit");

				/*
				 * Doing a fake open for reading access deniend error.
				 */
				NativeException ne = new NativeException();
				// The open reports failure through ne instead of a return value, so the outcome is
				// read from ne below.
				fetcher.openEventLog( eventLogInfo, logServer.getCredential(), ne );
				
				/*
				 * Check the error is access deniend
				 * if access deniend then update the last connection try info and don't make the changes in logServer
				 */
				
				String severity = ne.getSeverityLevel("EventLogGathering");
				Hashtable status = new Hashtable();
				status.put( "LOG_NAME", eventLogInfo.get("LOG_NAME") );
				
				if( severity != null && severity.equals("SEVERE") ){
					EmpUtil.logging(Level.INFO,"isAllExchangeServerAccessDenied servere" , "audit");
				    ne.printStackTrace();
					Hashtable hash = ne.getCriticalError();
					// Error code "5" is the only one treated as access denied. Example: server A
					// fails SEVERE with "5", giving true; server B then fails SEVERE with another
					// code, and the result stays true.
					String errorCode = (String)hash.get( "ERROR_CODE" );
					status.put("ERROR_CODE", (String)hash.get( "ERROR_CODE" ));
					status.put("STATUS", (String) hash.get("NATIVE_ERROR_MESSAGE"));
					EmpUtil.logging(Level.INFO,"isAllExchangeServerAccessDenied error code" + errorCode , "audit");
					if( errorCode.equals("5") ){
						isAllAccessDeniend = true;
					}
					// The status carries the log name, the error code and the native message, and
					// it is recorded whether or not the code was "5".
					logServer.updateLastEventStatus(status);
				}else{
					logServer.updateLastEventStatus(status);
					isAllAccessDeniend = false;
					// Ends the loop at the first server that opened without a SEVERE error.
					// Servers after it are not probed and keep their previous status.
					break;
				}
			}
			
			EmpUtil.logging(Level.INFO,"isAllExchangeServerAccessDenied ends" + isAllAccessDeniend , "audit");
			return isAllAccessDeniend;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception, and returns whatever value the loop had set before it
		// failed.
		return isAllAccessDeniend;
	}
	
	/**
	 * The same probing for the DCs of one domain, but the result starts true. A domain with no
	 * rows, or none loaded, reports true, and only SEVERE results with code "5" keep it true. A DC
	 * that opens without a SEVERE error, or fails SEVERE with another code, makes it false.
	 */
	public static boolean isAllDCAccessDenied( Long domainID ){

		// Starting from true, a domain with no probed domain controllers reports all access
		// denied.
		boolean isAllAccessDeniend = true;
		try {

			// Loads the EventLogServer rows of the domain controllers in this domain. Unlike the
			// Exchange check, no organisation filter is applied.
			DataObject servers = EventLogServerDBHandler.getDomainControllerDAO(domainID);

			Iterator<Row> rows = servers.getRows("EventLogServer");
			while(rows.hasNext()){

				Row row = rows.next();
				/*
				 * Get the EventLogServer Object from the collection manager and fetch 
				 * the single eventlog information. By default the event logs will be fetched
				 * in order of their creation. So, the error should be clear for the first eventlog.
				 */

				EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer( (Long)row.get("EVENTLOGSERVER_ID") );
				if( logServer == null ){
					continue;
				}
				EventLogFetcher fetcher = (EventLogFetcher) EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
				
				List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
				// Only the first event log of each domain controller is probed.
				Properties eventLogInfo = eventLogInfoList.get(0);

				/*
				 * Doing a fake open for reading access deniend error.
				 */
				NativeException ne = new NativeException();
				fetcher.openEventLog( eventLogInfo, logServer.getCredential(), ne );
				
				/*
				 * Check the error is access deniend
				 * if access deniend then update the last connection try info and don't make the changes in logServer
				 */
				
				String severity = ne.getSeverityLevel("EventLogGathering");
				Hashtable status = new Hashtable();
				status.put( "LOG_NAME", eventLogInfo.get("LOG_NAME") );
				
				if( severity != null && severity.equals("SEVERE") ){
					
				    ne.printStackTrace();
					Hashtable hash = ne.getCriticalError();
					String errorCode = (String)hash.get( "ERROR_CODE" );
					status.put("ERROR_CODE", (String)hash.get( "ERROR_CODE" ));
					status.put("STATUS", (String) hash.get("NATIVE_ERROR_MESSAGE"));
					// A SEVERE failure with any other code clears the result, but the loop
					// continues so that the remaining domain controllers still get their status
					// recorded. Example: DC1 fails with "5" and DC2 with another code, giving
					// false with both statuses stored.
					if( !errorCode.equals("5") ){
						isAllAccessDeniend = false;
					}
					logServer.updateLastEventStatus(status);
				}else{
					isAllAccessDeniend = false;
					logServer.updateLastEventStatus(status);
					// Returns at the first domain controller that opens without a SEVERE error.
					// Example: DC1 fails with "5", DC2 opens and the result is false, while DC3 is
					// not probed and its status is left unchanged.
					return isAllAccessDeniend;
				}
			}
			
			return isAllAccessDeniend;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAllAccessDeniend;
	}
	
	/**
	 * Probes a single Exchange server by opening its first event log. The result is true only for
	 * a SEVERE error with code "5". A missing registration, a server that is not loaded, any other
	 * outcome or an exception all give false. Whenever the probe runs, the status is recorded.
	 */
	public static boolean isExchangeServerAccessDenied( Long serverID ){

		boolean isAccessDenied = false;
		try {

			DataObject server = EventLogServerDBHandler.getAuditServerDAO( serverID, ServerType.ExchangeServer.toString() );
			// Only the first EventLogServer row is considered. With no row, the method returns
			// false without probing.
			Row row = server.getFirstRow("EventLogServer");
			if(row != null ){
				/*
				 * Get the EventLogServer Object from the collection manager and fetch 
				 * the single eventlog information. By default the event logs will be fetched
				 * in order of their creation. So, the error should be clear for the first eventlog.
				 */

				EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer( (Long)row.get("EVENTLOGSERVER_ID") );
				if( logServer == null ){
					return false;
				}
				EventLogFetcher fetcher = (EventLogFetcher) EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
				
				List<Properties> eventLogInfoList = EventLogServerDBHandler.getEventLogInformation(logServer);
				Properties eventLogInfo = eventLogInfoList.get(0);

				/*
				 * Doing a fake open for reading access deniend error.
				 */
				NativeException ne = new NativeException();
				fetcher.openEventLog( eventLogInfo, logServer.getCredential(), ne );
				
				/*
				 * Check the error is access deniend
				 * if access deniend then update the last connection try info and don't make the changes in logServer
				 */
				
				String severity = ne.getSeverityLevel("EventLogGathering");
				Hashtable status = new Hashtable();
				status.put( "LOG_NAME", eventLogInfo.get("LOG_NAME") );
				
				if( severity != null && severity.equals("SEVERE") ){
					
				    ne.printStackTrace();
					Hashtable hash = ne.getCriticalError();
					String errorCode = (String)hash.get( "ERROR_CODE" );
					status.put("ERROR_CODE", (String)hash.get( "ERROR_CODE" ));
					status.put("STATUS", (String) hash.get("NATIVE_ERROR_MESSAGE"));
					if( errorCode.equals("5") ){
						isAccessDenied = true;
					}
					logServer.updateLastEventStatus(status);
				}else{
					// A clean open, or a non-SEVERE one, still records the log name as the
					// server's latest status.
					logServer.updateLastEventStatus(status);
					isAccessDenied = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAccessDenied;
	}

	/**
	 * gatheringType is used only as the logging category. The result is true when either flag
	 * equals the Integer 1. A value of another type fails the cast, and that exception is caught,
	 * so the method returns false.
	 */
	public static boolean isDotNetInstalled(String gatheringType){

		boolean retVal = false;

		try
		{
			java.util.Properties props = getDotNetFrameworkRegValue();
			EmpUtil.logging(Level.INFO, "Configurator.isDotNetInstalled props " + props , gatheringType);
			// Each null check comes before its unboxing comparison, so an absent key counts as not
			// installed instead of throwing.
			if( (props.get("is3.5Install") != null && (Integer)props.get("is3.5Install") == 1 ) || ( props.get("is4.5Install") !=  null && ((Integer)props.get("is4.5Install") == 1)) ){
				retVal = true;
			}
			
			
			EmpUtil.logging(Level.INFO, "Configurator.isDotNetInstalled retVal " + retVal , gatheringType);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Reads the major part of the JVM's os.version. For example, "6.1" gives 6 and true, "10.0"
	 * gives 10 and true, and "5.2" gives 5 and false. There is no try block here, so a missing or
	 * non-numeric property throws to the caller.
	 */
	public static boolean isDotNetNeeded(){
		boolean retVal = false;

		String osVersionStr = System.getProperty("os.version");
		String[] osArray = osVersionStr.split("\\.");
		Integer osVersion = Integer.parseInt(osArray[0]);
		
		if( osVersion >= 6){
			retVal = true;
		}
		return retVal;
	}
	
	public static String getDotNetVersion(){
		// Delegates with isPowershell false, so the OS-version tie-break below never applies.
		return getDotNetVersion(false);
	}

	/**
	 * Returns "4.5", "3.5" or the empty string. Here only the presence of each key matters, not
	 * its value, whereas isDotNetInstalled also checks the value. If an exception occurs, the
	 * empty string is returned.
	 */
	public static String getDotNetVersion(boolean isPowershell){
		String retVal = "";

		try{

			java.util.Properties props = getDotNetFrameworkRegValue();

			if( props.get("is4.5Install") != null && props.get("is3.5Install") != null && isPowershell ){
				// Applies only when both keys are present and PowerShell is requested. os.version
				// "6.1" parses to 6.1f, which satisfies <= 6.1f and gives "3.5". "6.2" gives
				// "4.5".
				Float serverVersion = new Float((String) System.getProperties().get("os.version"));
				if(serverVersion <= 6.1f)
					retVal = "3.5";
				else
					retVal = "4.5";
			}
			else if(props.get("is4.5Install") != null )
				retVal = "4.5";
			else if(props.get("is3.5Install") != null)
				retVal = "3.5";

			EmpUtil.logging(Level.INFO, "Configurator.getDotNetVersion" + retVal , "audit");

		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Moves a server that is already registered into scheduled mode with a 120-minute schedule.
	 * The method returns at once when the server has no EventLogServer row. Existing EventLog rows
	 * take their record number from the bookmark file, falling back to the stored column, while
	 * missing log names get new rows without a bookmark.
	 */
	public static void configureSchedulerType(Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID)
	{
		try
		{
			EmpUtil.logging(Level.INFO,"Configurator.configureSchedulerType begins.." , "audit");
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO( serverID, serverType.toString() );
			if( auditServerDAO.isEmpty() )
			{
				EmpUtil.logging(Level.INFO,"Configurator.configureSchedulerType server does not exist in eventlogserver..." , "audit");
				return ;
			}			

			HashMap inputParams = new HashMap();
			// The "_EventLogServer_Audit" suffix gives this schedule a different name from the one
			// configureScheduler creates for the same server.
			inputParams.put("SCHEDULE_NAME", serverID + "_" + serverType.toString() + "_EventLogServer_Audit");
			inputParams.put("DESCRIPTION", "Scheduler for getting events from " + serverType.toString() + " " +serverName );
			inputParams.put("SCHEDULE_TYPE", "hourly");
			inputParams.put("TIME_PERIOD", Long.parseLong("120"));
			inputParams.put("UNIT_OF_TIME", "Minutes");
			inputParams.put("DATE_OF_MONTH", 0);
			inputParams.put("DAY_OF_WEEK", 0);
			inputParams.put("ADMIN_STATUS", 4);
			inputParams.put("START_DATE", new Timestamp(System.currentTimeMillis() + 5 * 60 * 1000));
			inputParams.put("SKIP_MISSED_SCHEDULE", true);
			inputParams.put("EVENT_TASK_NAME", "EventLog Audit");

			Long scheduleID = ScheduleUtil.createAuditScheduler(inputParams, "audit");
			EmpUtil.logging(Level.INFO,"ScheduleID "  +scheduleID, "audit");

			// Changes the EventLogServer row that is already in the DataObject instead of adding
			// one, so the existing EVENTLOGSERVER_ID is kept.
			Row auditServer = auditServerDAO.getRow("EventLogServer");
			auditServer.set( "SERVER_ID", serverID );
			auditServer.set( "SERVER_TYPE", serverType.toString() );
			auditServer.set( "API_NAME", apiName.toString() );	
			auditServer.set( "FETCH_MODE", Integer.valueOf(2) );
			auditServer.set ( "SCHEDULE_ID", scheduleID );
			auditServer.set("ORG_ID", orgID);
			auditServerDAO.updateRow(auditServer);

			ArrayList<String> logNames = getEventLogNames( serverType , ExchangeServerUtil.getServerVersion(serverID));

			Iterator<String> logNameIterator = logNames.iterator();
			// All EventLog rows of this server are loaded once, and each expected log name is then
			// looked up among them by EVENTLOG_NAME.
			Criteria evtlogCri = new Criteria( Column.getColumn("EventLog","EVENTLOGSERVER_ID"), auditServer.get("EVENTLOGSERVER_ID"), 0);
			DataObject evtlogDataObj = CommonUtil.getPersistence().get("EventLog", evtlogCri);
			while( logNameIterator.hasNext() )
			{
				Row eventLogRow = null;
				String eventLogName = logNameIterator.next();
				if(evtlogDataObj != null )
				{
					eventLogRow = evtlogDataObj.getRow("EventLog", new Criteria( Column.getColumn("EventLog","EVENTLOG_NAME"), eventLogName, 0));
				}
				if(eventLogRow != null )
				{
					// readFromFile returns null when the bookmark file does not exist, and only
					// then is the stored RECORD_NUMBER used instead. Passing true strips the
					// quotes, so RecordId='184129' yields "184129".
					String recordId = readFromFile((String) eventLogRow.get("BOOKMARK_FILE_NAME"), "RecordId", true);
					if( recordId == null )
					{
						recordId = eventLogRow.get("RECORD_NUMBER").toString();
					}
					eventLogRow.set("RECORD_NUMBER", recordId!=null && recordId != "" ? Long.parseLong(recordId) : 0L );
					// The last read time is computed from the updated EventLog row together with
					// the server row.
					eventLogRow.set("LAST_ENTRY_READ_TIME", EventLogServerDBHandler.getLastReadTime(eventLogRow, auditServer));
					
					evtlogDataObj.updateRow(eventLogRow);
					// Merging brings the changed EventLog rows into auditServerDAO, so the single
					// update at the end writes them along with the server row.
					auditServerDAO.merge(evtlogDataObj);
					
					continue;
				}
				else
				{
					eventLogRow = new Row( "EventLog" );
					eventLogRow.set( "EVENTLOG_NAME", eventLogName );
					eventLogRow.set( "EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID") );
					auditServerDAO.addRow(eventLogRow);		
				}
			}
			// Persists the server row, the merged EventLog changes and any new EventLog rows
			// together.
			CommonUtil.getPersistence().update(auditServerDAO);
			EmpUtil.logging(Level.INFO,"Configurator.configureSchedulerType ends.." +scheduleID, "audit");
			
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Moves a server that is already registered into real-time mode. It sets FETCH_MODE 1, removes
	 * the server's schedule and makes sure each event log has a bookmark file on disk. For an
	 * existing EventLog row, the stored RECORD_NUMBER is written into the file, so collection
	 * resumes from the same record. The method returns at once when the server has no
	 * EventLogServer row.
	 */
	public static void configureRealTimeEventType( Long serverID, ServerType serverType, String serverName, APIName apiName, Long orgID ){

		try
		{
			EmpUtil.logging(Level.INFO,"Configurator.configureRealTimeEvent begins.." , "audit");
			DataObject auditServerDAO = EventLogServerDBHandler.getAuditServerDAO( serverID, serverType.toString() );
			if( auditServerDAO.isEmpty() )
			{
				EmpUtil.logging(Level.INFO,"Configurator.configureRealTimeEvent server does not exist in eventlogserver..." , "audit");
				return ;
			}			
			

			/*
			 * EventLogServer has the details of server which has to be added
			 */

			Row auditServer = auditServerDAO.getRow("EventLogServer");
			auditServer.set( "SERVER_ID", serverID );
			auditServer.set( "SERVER_TYPE", serverType.toString() );
			if( serverType.toString().equalsIgnoreCase("ExchangeServer") && (ExchangeServerUtil.getServerVersion(serverID)).startsWith("14") || (ExchangeServerUtil.getServerVersion(serverID)).startsWith("15") || serverType.toString().equalsIgnoreCase("DomainController") ){
				auditServer.set( "API_NAME", apiName.toString() );	
			}else{
				auditServer.set( "API_NAME", "EventLogWatcher2k8");
			}
			auditServer.set( "FETCH_MODE", Integer.valueOf(1) );
			auditServer.set("ORG_ID", orgID);
			// The schedule ID is read before the column is cleared, because the delete below needs
			// it.
			Long scheduleID = (Long)auditServer.get ( "SCHEDULE_ID" );
			
			auditServer.set ( "SCHEDULE_ID", null );
			auditServerDAO.updateRow(auditServer);
			Criteria evtlogCri = new Criteria( Column.getColumn("EventLog","EVENTLOGSERVER_ID"), auditServer.get("EVENTLOGSERVER_ID"), 0);
			DataObject evtlogDataObj = CommonUtil.getPersistence().get("EventLog", evtlogCri);
			Criteria scheduleDelCri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0 );
			// The Schedule row is deleted immediately through the lite persistence, not as part of
			// the final update.
			CommonUtil.getPersistenceLite().delete(scheduleDelCri);
			
			/*
			 * Eventlog has the details of corresponding Eventlogserver ID.
			 */
			ArrayList<String> logNames = getEventLogNames( serverType , ExchangeServerUtil.getServerVersion(serverID) );

			Iterator<String> logNameIterator = logNames.iterator();
			while( logNameIterator.hasNext() )
			{
				Row eventLogRow = null;
				String eventLogName = logNameIterator.next();
				if(evtlogDataObj!= null )
				{
					eventLogRow = evtlogDataObj.getRow("EventLog", new Criteria( Column.getColumn("EventLog","EVENTLOG_NAME"), eventLogName, 0));
				}
				if(eventLogRow != null )
				{
					Long recordId = (Long) eventLogRow.get("RECORD_NUMBER");
					String bookMarkFileName = (String) eventLogRow.get("BOOKMARK_FILE_NAME");
					
					if( bookMarkFileName == null )
					{
						// Rows that never had a bookmark get a fresh name, built the same way as
						// in configureRealTimeEvent.
						bookMarkFileName = eventLogName + "_" + RandomNumberGenerator.GetRandomInteger() + ".stream" ;
					}
					// The path is built with Windows separators, under the directory named by the
					// server.dir system property.
					File file = new File( System.getProperty("server.dir") +"\\temp\\"+bookMarkFileName);
					try{
						// createNewFile creates an empty file. A failure is only logged, and
						// processing of this row continues.
						if (!file.exists()) {
							file.createNewFile();
						}
					}catch(IOException exp){
						EmpUtil.logging(Level.INFO,"Configurator.configureRealTimeEvent evtlogDataObj!=null Error creating bookmark file .." + exp.toString() , "audit");
					}
					// Overwrites the RecordId token in the bookmark file with the database value,
					// so the file and the table point at the same record.
					writeToExistingFile(bookMarkFileName, "RecordId", recordId.toString());
					eventLogRow.set("BOOKMARK_FILE_NAME", bookMarkFileName);
					evtlogDataObj.updateRow(eventLogRow);
					auditServerDAO.merge(evtlogDataObj);
					continue;
				}
				else
				{
					eventLogRow = new Row( "EventLog" );
					eventLogRow.set( "EVENTLOG_NAME", eventLogName );
					eventLogRow.set( "EVENTLOGSERVER_ID", auditServer.get("EVENTLOGSERVER_ID") );
	
					String bookMarkFileName = eventLogName + "_" + RandomNumberGenerator.GetRandomInteger() + ".stream" ;
					
					/*
					 * Creating an empty bookmark file and saving its name in DB.
					 */ 
					
					File file = new File( System.getProperty("server.dir") +"\\temp\\"+bookMarkFileName);
					try{
						if (!file.exists()) {
							// The empty bookmark file is created before its name is saved, and the
							// name is stored even when creation fails.
							file.createNewFile();
						}
					}catch(IOException exp){
						EmpUtil.logging(Level.INFO,"Configurator.configureRealTimeEvent evtlogDataObj==null Error creating bookmark file .." + exp.toString() , "audit");
					}				
					
					eventLogRow.set( "BOOKMARK_FILE_NAME", bookMarkFileName );
					auditServerDAO.addRow(eventLogRow);	
				}
			}

			// Persists the server row, the merged EventLog updates and the new rows in one call.
			CommonUtil.getPersistence().update(auditServerDAO);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	//RecordId='184129'
	public static String readFromFile(String fileName , String searchString , boolean onlyAlphaNumeric) throws Exception
	{
		// Returns the text that follows searchString on the last line containing it, up to the
		// first space after the match. Example: the line "RecordId='184129' x" with searchString
		// RecordId gives "='184129'", and the alphanumeric filter turns that into "184129". A file
		// that is not a regular file gives null. Read errors are printed, not rethrown, but close
		// failures propagate.
		FileInputStream inStream = null;
		BufferedReader buffer = null;
		String line = null;
		String retVal = null;
		try
		{
			EmpUtil.logging(Level.INFO,"Configurator.readFromFile begins.." , "audit");
			// The path is resolved through SecurityFileUtil against the paths listed by
			// CommonUtil.getWhiteListedPaths.
			File file = SecurityFileUtil.getFile(System.getProperty("server.dir")+"\\temp\\"+fileName, CommonUtil.getWhiteListedPaths());
			if(!file.isFile()){
				EmpUtil.logging( Level.INFO, "Configurator.readFromFile file not found.."+file, "audit" );
				return null;
			}
	        inStream = new FileInputStream(file);
	        buffer = new BufferedReader( new InputStreamReader(inStream));
	
	        while( (line = buffer.readLine()) != null )
	        {
	        	if(line.contains(searchString))
	        	{
	        		// Each matching line overwrites retVal, so with several matches the last one
	        		// wins.
	        		retVal = line.substring( line.indexOf(searchString) + searchString.length(), line.indexOf(" ", line.indexOf(searchString)));
	        	}
	        }
	        if(onlyAlphaNumeric && retVal!= null)
	        {
	        	String tempStr = "";
	        	// Keeps only letters and digits, which drops the equals sign and the quotes.
	        	for(int i=0;i<retVal.length();i++)
	        	{
	        		if( Character.isLetterOrDigit(retVal.charAt(i)) )
	        		{
	        			tempStr += retVal.charAt(i);
	        		}
	        	}
	        	retVal = tempStr;
	        }
	        EmpUtil.logging(Level.INFO,"Configurator.readFromFile ends.." , "audit");
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if(buffer!= null)
			{
				buffer.close();
			}
			if(inStream!=null)
			{
				inStream.close();
			}
		}
		return retVal;
	}
	
	/**
	 * Replaces the searchString token, up to the next space, on each line containing it with
	 * searchString='replaceString', and then rewrites the whole file. Example: "RecordId='100' x"
	 * with replaceString 200 becomes "RecordId='200' x". Lines without the token are copied
	 * unchanged. A file that is not a regular file is left alone, and read or write errors are
	 * printed rather than rethrown.
	 */
	public static void writeToExistingFile(String fileName , String searchString , String replaceString) throws Exception
	{
		FileWriter writer = null;
		BufferedWriter bw = null;
		BufferedReader br = null;
		try
		{
			EmpUtil.logging(Level.INFO,"Configurator.writeToExistingFile begins.." , "audit");
			ArrayList<String> lines = new ArrayList<String>();
			String line = null;
			String tempStr="";
			File file = SecurityFileUtil.getFile(System.getProperty("server.dir")+"\\temp\\"+fileName, CommonUtil.getWhiteListedPaths());
			if(!file.isFile()){
				EmpUtil.logging( Level.INFO, "Configurator.writeToExistingFile file not found.."+file , "audit" );
				return;
			}
			FileReader reader = new FileReader(file);
			br = new BufferedReader(reader);
			
			while( (line = br.readLine()) != null )
	        {
	        	if(line.contains(searchString))
	        	{
	        		// tempStr runs from the start of the token to the first space after it, so the
	        		// old quoted value is included in what gets replaced.
	        		tempStr = line.substring( line.indexOf(searchString) , line.indexOf(" ", line.indexOf(searchString)));
	        		// replace() substitutes every occurrence of tempStr in the line, not only the
	        		// first.
	        		line = line.replace(tempStr, (searchString+"='"+replaceString+"'"));
	        	}
	        	lines.add(line);
	        }
			// The readers are closed before the writer is opened on the same file, because the
			// file is rewritten in place from the buffered lines.
			reader.close();
			br.close();
			// Opening a FileWriter without the append flag truncates the file, so all content
			// comes from the lines list.
			writer = new FileWriter(file);
			bw = new BufferedWriter(writer);
			
			for(String s : lines){
				bw.write(s);
				// newLine() writes the platform line separator after every line, including the
				// last.
				bw.newLine();
			}
			bw.flush();
			EmpUtil.logging(Level.INFO,"Configurator.writeToExistingFile ends.." , "audit");
		}catch(Exception ex)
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
			if( writer !=  null)
			{
				writer.close();
			}
		}
	}
}
