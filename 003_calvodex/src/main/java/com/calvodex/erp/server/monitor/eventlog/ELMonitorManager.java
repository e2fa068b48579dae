/*
 * Keeps a single registry of event-log monitors and turns their combined configuration into server
 * registrations with the event-log collection manager. On each update or delete it rebuilds a map
 * of server type, server id, source and event ids from every monitor's actions, filtered by domain
 * controller OS version. It then diffs that map against the last registered one and registers Add,
 * Delete or Modify entries together with one shared ELProcessor. The registered map advances only
 * when registration runs without an exception. Methods that change monitors hold the lock on
 * elMonitors for the whole rebuild and diff.
 */
package com.calvodex.erp.server.monitor.eventlog;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServerAction;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.monitor.Monitor;
import com.calvodex.erp.server.monitor.eventlog.configuration.Action;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ELMonitorManager
{
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile ELMonitorManager elmManager 	= null;
	/**
	 * Created once inside the getInstance lock and passed to every register call.
	 */
	private static ELProcessor elp				= null;
	
	/**
	 * Monitor id to monitor; also the lock guarding all monitor changes and the rebuild and diff.
	 */
	HashMap elMonitors = null;
	/**
	 * Domain controller id to "2003" or "2008"; ids with any other OS version are left out.
	 */
	Hashtable dcDetails = null;
	/**
	 * Last configuration passed to a register call that did not throw; stays empty until then.
	 */
	HashMap<String,HashMap<Long,Hashtable<String, ArrayList>>> originalServerTypeMap = null;
	HashMap<String,HashMap<Long,Hashtable<String, ArrayList>>> modifiedServerTypeMap = null;
	
	
	
	private ELMonitorManager() 
	{
		elMonitors = new HashMap();
		originalServerTypeMap = new HashMap<String,HashMap<Long,Hashtable<String, ArrayList>>>();
		loadDCDetails();
	}
	
	public static ELMonitorManager getInstance()
	{
		if(elmManager == null)
		{
			synchronized ( ELMonitorManager.class )
			{
				if(elmManager == null)
				{
					// Assigned before the volatile write of elmManager, so any thread that sees
					// the instance also sees elp.
					elp = new ELProcessor();
					elmManager = new ELMonitorManager();
				}
			}
		}
		return elmManager;
	}
	
	/**
	 * This method loads the details of all the domain controllers.
	 */
	public void loadDCDetails()
	{
		try
		{
			// Replaced before querying, so a failing query leaves an empty or partial table, which
			// checkVersion later reloads.
			dcDetails = new Hashtable();
			DataObject dataObject = CommonUtil.getPersistence().get("DomainController",(Criteria)null);
			
			Iterator dcIterator = dataObject.getRows("DomainController");
			
			while(dcIterator.hasNext())
			{
				Row dcRow = (Row)dcIterator.next();
				String osVersion = (String)dcRow.get("OS_VERSION");
				if(osVersion != null)
				{
					// A version starting with "5", such as "5.2", maps to "2003", and one starting
					// with "6", such as "6.1", maps to "2008"; any other value adds no entry.
					if(osVersion.startsWith("5"))
						dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"), "2003");
					else if(osVersion.startsWith("6"))
						dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"), "2008");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean setEnabledDisabled(Long monitorId, boolean value)
	{
		synchronized ( elMonitors )
		{
			// An unknown id returns false; toggling the flag does not trigger a rebuild or
			// registration.
			if(elMonitors.containsKey(monitorId))
			{
				Monitor elm = (Monitor)elMonitors.get(monitorId);
				elm.setIsEnabled(value);
				return true;
			}
			return false;	
		}
	}
	
	public HashMap getMonitors()
	{
		HashMap map;
		synchronized ( elMonitors )
		{
			// Shallow snapshot taken under the lock so callers can iterate without holding it.
			map  = new HashMap(elMonitors);
		}
		return map;
	}
	
	public void update(Long orgId, HashMap elMonitorRec)
	{
		synchronized ( elMonitors )
		{
			// Entries with existing ids are replaced and new ones added; orgId is used only to
			// check whether the organisation is already configured.
			elMonitors.putAll(elMonitorRec);
			loadModifiedServerTypeMap();
			processOriginalServerTypeMap(orgId);
		}
	}
	
	public boolean delete(Long monitorId)
	{
		synchronized ( elMonitors )
		{
			if(elMonitors.containsKey(monitorId))
			{
				Monitor elm = (Monitor)elMonitors.remove(monitorId);
				// The removed monitor's orgId decides whether the re-registration runs.
				Long orgId = elm.getOrgId();
				loadModifiedServerTypeMap();
				processOriginalServerTypeMap(orgId);
				return true;
			}
			return false;
		}
	}



	private ArrayList<EventLogServer> addServerTypes(HashMap serverTypeMap)
	{
		ArrayList<EventLogServer> elsList = new ArrayList<EventLogServer>();
	
		Iterator serverTypeIterator = serverTypeMap.keySet().iterator();
		while(serverTypeIterator.hasNext())
		{
			String serverType = (String)serverTypeIterator.next();
			HashMap serverMap = (HashMap)serverTypeMap.get(serverType);
			elsList.addAll(addServers(serverMap, serverType));
		}
		return elsList;
	}
	
	private ArrayList<EventLogServer> addServers(HashMap serverMap, String serverType)
	{
		ArrayList<EventLogServer> elsList = new ArrayList<EventLogServer>();
		
		Iterator serverIdIterator = serverMap.keySet().iterator();
		while(serverIdIterator.hasNext())
		{
			Long serverID = (Long)serverIdIterator.next();
			Hashtable addedSourceEventTable = (Hashtable)serverMap.get(serverID);
			
			// Any type name other than "ExchangeServer", case-insensitive, is registered as a
			// DomainController.
			if(serverType.equalsIgnoreCase("ExchangeServer"))
			{
				elsList.add(new EventLogServer(serverID, addedSourceEventTable, null, EventLogServerAction.Add, ServerType.ExchangeServer));
			}
			else
			{
				elsList.add(new EventLogServer(serverID, addedSourceEventTable, null, EventLogServerAction.Add, ServerType.DomainController));
			}
		}
		return elsList;
	}
	
	private EventLogServer deleteServer(Long serverID, String serverType)
	{
		if(serverType.equalsIgnoreCase("ExchangeServer"))
			return new EventLogServer(serverID, null, null, EventLogServerAction.Delete, ServerType.ExchangeServer);
		else
			return new EventLogServer(serverID, null, null, EventLogServerAction.Delete, ServerType.DomainController);
	}
	
	private ArrayList<EventLogServer> deleteServerMap(HashMap serverTypeMap, String serverType)
	{
		ArrayList<EventLogServer> elsList = new ArrayList<EventLogServer>();
		// Every server id under the given type becomes a Delete entry.
		HashMap serverIdMap = (HashMap)serverTypeMap.get(serverType);
		Iterator serverIdIterator = serverIdMap.keySet().iterator();
		while(serverIdIterator.hasNext())
		{
			Long serverID = (Long)serverIdIterator.next();
			elsList.add(deleteServer(serverID, serverType));
		}
		return elsList;
	}
	
	// Compares the registered configuration with the new one and registers the differences
	private void processOriginalServerTypeMap(Long orgId)
	{
		ArrayList<EventLogServer> elsList = new ArrayList<EventLogServer>();
		// Nothing registered yet, so every server in the new map is an Add.
		if(originalServerTypeMap.size() == 0)
		{
			elsList.addAll(addServerTypes(modifiedServerTypeMap));
		}
		else
		{
			Iterator serverTypeIterator = originalServerTypeMap.keySet().iterator();
			// Working copy; each type found in the old map is removed, so what remains afterwards
			// is newly added types.
			HashMap modifiedServerTypeMapCopy = new HashMap(modifiedServerTypeMap);
			while (serverTypeIterator.hasNext())
			{
				String serverType = (String)serverTypeIterator.next();
				if(modifiedServerTypeMapCopy.containsKey(serverType))
				{
					// Copy of the new servers for this type; matched ids are removed, and the
					// leftovers are added as new servers.
					HashMap changedServerIdMap = new HashMap((HashMap)modifiedServerTypeMapCopy.get(serverType));
					HashMap originalServerIdMap = originalServerTypeMap.get(serverType);
					Iterator serverIdIterator = originalServerIdMap.keySet().iterator();
					while(serverIdIterator.hasNext())
					{
						Long serverID = (Long)serverIdIterator.next();
						if(changedServerIdMap.containsKey(serverID))
						{
							Hashtable originalSourceEventTable = (Hashtable)originalServerIdMap.get(serverID);
							Hashtable changedSourceEventTable = new Hashtable((Hashtable)changedServerIdMap.get(serverID));
							Hashtable addSourceEventTable = new Hashtable();
							Hashtable delSourceEvntTable = new Hashtable();
							Iterator sourceIterator = originalSourceEventTable.keySet().iterator();
							while(sourceIterator.hasNext())
							{
								String source = (String)sourceIterator.next();
								// Events are diffed per source: old [1,2,3] against new [2,3,4]
								// gives deletions [1] and additions [4].
								ArrayList originalEvents = new ArrayList((ArrayList)originalSourceEventTable.get(source));
								if(changedSourceEventTable.containsKey(source))
								{
									ArrayList changedEvents = new ArrayList((ArrayList)changedSourceEventTable.get(source));
									ArrayList delEvents = new ArrayList((ArrayList)originalSourceEventTable.get(source));
									delEvents.removeAll(changedEvents);
									
									changedEvents.removeAll(originalEvents);
									
									if(delEvents.size() != 0)
										delSourceEvntTable.put(source,delEvents);
									
									if(changedEvents.size() != 0)
										addSourceEventTable.put(source,changedEvents);
									
									// Matched sources are removed, so the ones left afterwards
									// exist only in the new configuration.
									changedSourceEventTable.remove(source);
								}
								else
								{
									// The source no longer appears for this server, so all of its
									// old events are deleted.
									delSourceEvntTable.put(source, originalEvents);
								}
							}
							if(changedSourceEventTable.size() != 0)
							{
								sourceIterator = changedSourceEventTable.keySet().iterator();
								while(sourceIterator.hasNext())
								{
									String source = (String)sourceIterator.next();
									addSourceEventTable.put(source, changedSourceEventTable.get(source));
								}
							}
							
							// A Modify is emitted only when something was added or deleted, and
							// only for the type names DomainController or ExchangeServer.
							if(serverType.equalsIgnoreCase("DomainController") && (addSourceEventTable.size() != 0 || delSourceEvntTable.size() != 0))
									elsList.add(new EventLogServer(serverID, addSourceEventTable, delSourceEvntTable,EventLogServerAction.Modify, ServerType.DomainController));
							
							else if(serverType.equalsIgnoreCase("ExchangeServer") && (addSourceEventTable.size() != 0 || delSourceEvntTable.size() != 0))
									elsList.add(new EventLogServer(serverID, addSourceEventTable, delSourceEvntTable,EventLogServerAction.Modify, ServerType.ExchangeServer));
							
							changedServerIdMap.remove(serverID);
						}
						else
						{
							// The server is no longer configured under this type, so it is
							// deleted.
							elsList.add(deleteServer(serverID, serverType));	
						}
					}
					if(changedServerIdMap.size() != 0)
						elsList.addAll(addServers(changedServerIdMap, serverType));
					
						modifiedServerTypeMapCopy.remove(serverType);
				}
				else
				{
					// The whole server type has disappeared, so each of its servers gets a Delete.
					elsList.addAll(deleteServerMap(originalServerTypeMap,serverType));
				}
			}
			if(modifiedServerTypeMapCopy.size() != 0)
				elsList.addAll(addServerTypes(modifiedServerTypeMapCopy));
		}
		
		// With no differences, or when the organisation is not yet configured, nothing is
		// registered and the old map is kept, so the next diff still starts from it.
		if(elsList.size() != 0 && EventLogServerDBHandler.isAlreadyConfigured(orgId))
		{
			try
			{
				EventLogCollectionManager.getInstance().register(elsList, elp);
				// Advanced only after register returns; if it throws, the same differences are
				// computed again on the next change.
				originalServerTypeMap = new HashMap(modifiedServerTypeMap);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void loadModifiedServerTypeMap()
	{
		// Rebuilt from scratch each time, merging the actions of every monitor, enabled or not.
		modifiedServerTypeMap = new HashMap();
		Iterator monitorIterator = elMonitors.keySet().iterator();
		while(monitorIterator.hasNext())
		{
			Long monitorID = (Long)monitorIterator.next();
			Monitor elmonitor = (Monitor)elMonitors.get(monitorID);
			HashMap typeIdMap = elmonitor.getTypeIdMap();
			updateModifiedServerTypeMap(elmonitor.getActionList(),typeIdMap);
		}
	}
	
	private boolean checkVersion(Long serverId, String version)
	{
		// A missing id triggers a full reload of domain controller details, which happens on every
		// check for an id that never appears there.
		if(dcDetails.get(serverId) == null)
			loadDCDetails();
		
		// "BOTH" matches any server; otherwise the id's recorded version must equal the one named.
		if(version.equals("BOTH"))
			return true;
		return version.equals((String)dcDetails.get(serverId));
	}
	
	
	
	private void updateModifiedServerTypeMap(List<Action> actionList, HashMap typeIdMap)
	{
		for(Action action:actionList)
		{
			String serverType = action.getServerType();
			HashMap serverIdMap = modifiedServerTypeMap.get(serverType);
			if(serverIdMap == null)
				serverIdMap = new HashMap();
			
			// Only the server ids (the keys) of this type's entry are used.
			HashMap<Long,ArrayList<Long>> serverIdList = (HashMap)typeIdMap.get(serverType);
			HashMap versionSourceMap = action.getVersionSourceMap();
					
			Iterator serverIdIterator = serverIdList.keySet().iterator();
			while(serverIdIterator.hasNext())
			{
				Long serverId = (Long)serverIdIterator.next();
				Iterator versionIterator = versionSourceMap.keySet().iterator();
				while(versionIterator.hasNext())
				{
					String version = (String)versionIterator.next();
					if(checkVersion(serverId, version))
					{
						// Events are merged as a union without duplicates across monitors and
						// versions: one source with [10] from one monitor and [10,11] from another
						// ends as [10,11].
						Hashtable sourceTable = (Hashtable)serverIdMap.get(serverId);
						if(sourceTable == null)
							sourceTable = new Hashtable();
						
						Hashtable sourceEventMap = (Hashtable)versionSourceMap.get(version);
						Iterator sourceIterator = sourceEventMap.keySet().iterator();
						while(sourceIterator.hasNext())
						{
							String source = (String)sourceIterator.next();
							ArrayList existingEvents = (ArrayList)sourceTable.get(source);
							if(existingEvents == null)
								existingEvents = new ArrayList();
							
							ArrayList newEvents = (ArrayList)sourceEventMap.get(source);
							Iterator eventIterator = newEvents.iterator();
							while(eventIterator.hasNext())
							{
								Object eventId = eventIterator.next();
								if(!existingEvents.contains(eventId))
									existingEvents.add(eventId);
							}
							
							sourceTable.put(source,existingEvents);
						}
						serverIdMap.put(serverId,sourceTable);
					}
				}
			}
			// The type is stored even when no server passed the version check, leaving an empty
			// server map for it.
			modifiedServerTypeMap.put(serverType, serverIdMap);
		}
		
	}
	
	
}
