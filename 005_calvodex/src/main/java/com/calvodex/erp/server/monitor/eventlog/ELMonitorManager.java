package com.calvodex.erp.server.monitor.eventlog;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.powershell.PowerShellServerAction;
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
    private static volatile ELMonitorManager elmManager = null;
	// Key is Monitor Id and Monitor object
	HashMap elMonitors = null;
	Hashtable dcDetails = null;

	// Key is ServerType and HashMap of [ServerId and Hashtable with source and list of event Ids]

	HashMap<String, HashMap<Long, Hashtable<String,ArrayList>>> originalServerTypeMap = null;

	HashMap<String, HashMap<Long, Hashtable<String,ArrayList>>> modifiedServerTypeMap = null;

	private static ELProcessor elp = null;

	/**
	 * Domain controller labels are loaded before any version check needs them.
	 */
	private ELMonitorManager()
	{
		elMonitors = new HashMap();
		originalServerTypeMap = new HashMap();
		loadDCDetails();
	}

	/**
	 * The first call also creates the ELProcessor, which starts the dispatcher threads.
	 */
	public static  ELMonitorManager  getInstance()
    {
		if(elmManager == null)
        {
			synchronized(ELMonitorManager.class)
            {
				if(elmManager == null)
                {
					elp = new ELProcessor();
					elmManager = new ELMonitorManager();
				}
			}
		}
		return elmManager;
	}


    /**
     * Maps each domain controller id to a label by the start of OS_VERSION: "5" gives "2003",
     * while "6" and "10" give "2008". A null or other value leaves the id out, so only "BOTH"
     * actions match it. On an exception, the rows read so far stay in the new table.
     */
    public void loadDCDetails()
	{
		try		
        {
			dcDetails = new Hashtable();
			DataObject dataObject = (DataObject)(CommonUtil.getPersistence()).get("DomainController",(Criteria)null);
			Iterator dcIterator = (Iterator)dataObject.getRows("DomainController");
			while(dcIterator.hasNext())
            {
				Row dcRow = (Row)dcIterator.next();
				String osVersion = (String)dcRow.get("OS_VERSION");
				if(osVersion != null)
                {
					if(osVersion.startsWith("5"))
						dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"), "2003");
					
					else if(osVersion.startsWith("6"))
						dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"), "2008");			

					else if(osVersion.startsWith("10"))
						dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"), "2008");
				}
				 
			} // end of while loop
		} catch(Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Runs under the lock but does not rebuild the server maps. Dispatchers see the flag on the
     * shared Monitor at their next event.
     */
    public boolean setEnabledDisabled(Long monitorId, boolean value)
	{
		// Set enable to disable flag for the monitor
		synchronized (elMonitors) {
		if(elMonitors.containsKey(monitorId))	{
			Monitor elm  = (Monitor)elMonitors.get(monitorId);
			elm.setIsEnabled(value);
			return true;
		} else {
			return false;
		}
		}
	}


    /**
     * Returns a shallow copy taken under the lock, so dispatcher threads iterate without meeting
     * concurrent update or delete. The Monitor objects themselves are shared.
     */
    public HashMap getMonitors()
	{
		synchronized(elMonitors)
        {
			HashMap map = new HashMap(elMonitors);
			return map;
		} // end of sync block
	} // end of getMonitors

    /**
     * Monitors with the same id are replaced. The diff and registration run under the lock, so two
     * changes cannot interleave.
     */
    public void update(Long orgId, HashMap elMonitorRec)
	{
		synchronized (elMonitors)
        {
			elMonitors.putAll(elMonitorRec);
			loadModifiedServerTypeMap();
			processOriginalServerTypeMap(orgId);
		} // end of sync block
	}//end of update

    public boolean delete(Long monitorId)
	{
		synchronized (elMonitors)
        {
			if(elMonitors.containsKey(monitorId))
			{
				Monitor elm = (Monitor)elMonitors.remove(monitorId);
				Long orgId = elm.getOrgId();
				loadModifiedServerTypeMap();
				processOriginalServerTypeMap(orgId);
				return true;
			}else
            {
				return false;
			}
		}// end of sync block
	}//end of delete


	////////////////     Private Methods     ///////////////////////////

	// Builds Add entries for every server in the given serverTypeMap
	private ArrayList<EventLogServer> addServerTypes(HashMap serverTypeMap)
	{
		ArrayList<EventLogServer> elsList = new ArrayList(); 
		Iterator serverTypeIterator = serverTypeMap.keySet().iterator();
		while(serverTypeIterator.hasNext())
        {
			String serverType = (String)serverTypeIterator.next();
			HashMap serverMap = (HashMap)serverTypeMap.get(serverType);
			elsList.addAll(addServers(serverMap, serverType));
		}
		return elsList;
	}


	/**
	 * Type names are compared ignoring case; any type other than ExchangeServer is sent as
	 * DomainController.
	 */
	private ArrayList<EventLogServer> addServers(HashMap serverMap, String serverType)
	{
		ArrayList<EventLogServer> elsList = new ArrayList(); 
		Iterator serverIdIterator = serverMap.keySet().iterator();
		while(serverIdIterator.hasNext())
        {
			Long serverID = (Long)serverIdIterator.next();
			Hashtable addedSourceEventTable = (Hashtable)serverMap.get(serverID);
			if(serverType.equalsIgnoreCase("ExchangeServer"))
				elsList.add(new EventLogServer(serverID, addedSourceEventTable, null, PowerShellServerAction.Add, ServerType.ExchangeServer));
            
			else
				elsList.add(new EventLogServer(serverID, addedSourceEventTable, null, PowerShellServerAction.Add, ServerType.DomainController));
		} 
		return elsList;
	}


	private EventLogServer deleteServer(Long serverID, String serverType)
	{
		if(serverType.equalsIgnoreCase("ExchangeServer"))
			return new EventLogServer(serverID, null, null, PowerShellServerAction.Delete, ServerType.ExchangeServer);
            
		else
			return new EventLogServer(serverID, null, null, PowerShellServerAction.Delete, ServerType.DomainController);
	}


	private ArrayList<EventLogServer> deleteServerMap(HashMap serverTypeMap, String serverType)
	{
		ArrayList<EventLogServer> elsList = new ArrayList(); 

		HashMap serverIdMap = (HashMap)serverTypeMap.get(serverType);
		Iterator serverIdIterator = serverIdMap.keySet().iterator();
		while(serverIdIterator.hasNext())
        {
			Long serverID = (Long)serverIdIterator.next();
			elsList.add(deleteServer(serverID, serverType));
		}
		return elsList;
	}


	/**
	 * Compares the last registered server map with the one just rebuilt and turns the differences
	 * into Add, Modify and Delete entries for the collection manager. For example, original
	 * {DomainController:{1:{S:[10,20]}}} against modified {DomainController:{1:{S:[20,30]},
	 * 2:{T:[40]}}} gives Modify for server 1 (add S:[30], delete S:[10]) and Add for server 2.
	 * orgId is only used for the configured check; the diff covers the monitors of every org.
	 */
	private void processOriginalServerTypeMap(Long orgId)
	{
		ArrayList<EventLogServer> elsList = new ArrayList();

		// An empty baseline means every server of every type is sent as Add. This also happens
		// again if earlier registrations were skipped, because the baseline is replaced only after
		// register succeeds.
		if(originalServerTypeMap.size() == 0)
        {//first time all the servertypes need to be added
			elsList.addAll(addServerTypes(modifiedServerTypeMap));
		} else {
			Iterator serverTypeIterator = originalServerTypeMap.keySet().iterator();
			// The copy lets handled types be removed while modifiedServerTypeMap stays whole to
			// become the next baseline.
			HashMap modifiedServerTypeMapCopy = new HashMap(modifiedServerTypeMap); //Creating a copy to remove the serverType after checking with original serverTypeMap
			while(serverTypeIterator.hasNext())
            {
				String serverType = (String)serverTypeIterator.next();
				if(modifiedServerTypeMapCopy.containsKey(serverType))
                { // OriginalServerTypeMap contains the serverType in the modified map
					// The copy is needed because matched server ids are removed below, and the
					// leftovers are new servers.
					HashMap changedServerIdMap = new HashMap((HashMap)modifiedServerTypeMapCopy.get(serverType));
					HashMap originalServerIdMap = (HashMap)originalServerTypeMap.get(serverType);
					Iterator serverIdIterator = originalServerIdMap.keySet().iterator();
					while(serverIdIterator.hasNext())
                    {
						Long serverID = (Long)serverIdIterator.next();
						if(changedServerIdMap.containsKey(serverID))
                        {
							//Also check for the severs where the event list have been altered. Along with Add, those servers has to be modifed/delete
							//End of this Server ID loop If servers from original is already in changedServerIdMap, then that has to be removed from ChangedServerIdMap.

							Hashtable originalSourceEventTable = (Hashtable)originalServerIdMap.get(serverID);
							// The copy is needed because matched sources are removed; whatever is
							// left exists only in the new configuration and is added.
							Hashtable changedSourceEventTable = new Hashtable((Hashtable)changedServerIdMap.get(serverID));
							Hashtable addSourceEventTable = new Hashtable();	//only new source+eventIds need to be added
							Hashtable delSourceEvntTable = new Hashtable();// only deleted source+eventIds need to be deleted
							//Now check for the source+eventid comparison to check delete/add
							Iterator sourceIterator = originalSourceEventTable.keySet().iterator();
							while(sourceIterator.hasNext())
                            {
								String source= (String)sourceIterator.next();
								// This list is copied so the baseline's own list is never changed
								// by removeAll or handed on as a delete list.
								ArrayList originalEvents = new ArrayList((ArrayList)originalSourceEventTable.get(source));
								if(changedSourceEventTable.containsKey(source))
                                {
									ArrayList changedEvents = new ArrayList((ArrayList)changedSourceEventTable.get(source));
									ArrayList delEvents = new ArrayList((ArrayList)originalSourceEventTable.get(source));
									// delEvents becomes original minus changed and changedEvents
									// becomes changed minus original: [10,20] against [20,30]
									// gives delete [10], add [30].
									delEvents.removeAll(changedEvents); //Now delEvents contains the list of eventIds that has to be deleted

									changedEvents.removeAll(originalEvents); //Now changedEvents contains the list of eventIds that has to be added
									if(delEvents.size() != 0)
										delSourceEvntTable.put(source, delEvents);
									if(changedEvents.size() != 0)
										addSourceEventTable.put(source, changedEvents);

									changedSourceEventTable.remove(source);
								} else {
									delSourceEvntTable.put(source, originalEvents);
								}
							}
							//if changedSourceEventTable contains any other source+eventIds, they have to be added
							if(changedSourceEventTable.size() != 0)
                            {
								sourceIterator = changedSourceEventTable.keySet().iterator();
								while(sourceIterator.hasNext())
                                {
									String source= (String)sourceIterator.next();
									addSourceEventTable.put(source,changedSourceEventTable.get(source));
								}
							}

							// A server whose sources and events are unchanged gets no entry. Only
							// DomainController and ExchangeServer types produce Modify.
							if(serverType.equalsIgnoreCase("DomainController") && ( (addSourceEventTable.size() != 0) || (delSourceEvntTable.size() != 0) ))
								elsList.add(new EventLogServer(serverID, addSourceEventTable, delSourceEvntTable, PowerShellServerAction.Modify, ServerType.DomainController));
							else if(serverType.equalsIgnoreCase("ExchangeServer") && ( (addSourceEventTable.size() != 0) || (delSourceEvntTable.size() != 0) ))
								elsList.add(new EventLogServer(serverID, addSourceEventTable, delSourceEvntTable, PowerShellServerAction.Modify, ServerType.ExchangeServer));

							changedServerIdMap.remove(serverID);
						} else {// changedServerIdMap dont have this serverId
							elsList.add(deleteServer(serverID, serverType));
						}
					}

					if(changedServerIdMap.size() != 0)
                    {//All the remaining serverIds in the changedServerIdMap have to be added
						elsList.addAll(addServers(changedServerIdMap, serverType));
					}
					modifiedServerTypeMapCopy.remove(serverType);	
                    
				} else {// OriginalServerTypeMap didn't contain the serverType in the modified map. So, delete this serverType. All the servers mentioned in this serverType has to be deleted
					// The type is gone from the new configuration, so every server it held gets
					// Delete.
					elsList.addAll(deleteServerMap(originalServerTypeMap, serverType));
				}
			}
			//if modifiedServerTypeMapCopy contains any other serverType, all the servers mentioned in it has to be added
			if(modifiedServerTypeMapCopy.size() != 0)
            {
				elsList.addAll(addServerTypes(modifiedServerTypeMapCopy));
			}
		}

		//Register the changes with the collection manager
		if((elsList.size() != 0) && EventLogServerDBHandler.isAlreadyConfigured(orgId))
        {
			try 
            {
				EventLogCollectionManager.getInstance().register(elsList, elp);
				//modifiedServerTypeMap has to be copied to OriginalServerTypeMap for the next comparison
				originalServerTypeMap = new HashMap(modifiedServerTypeMap);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	} //end of processOriginalServerTypeMap


	/**
	 * Rebuilds from scratch out of every monitor, including disabled ones. Its only callers run
	 * inside synchronized(elMonitors). Every inner map and list is new, which keeps the shallow
	 * baseline copy unaffected by later rebuilds.
	 */
	private void loadModifiedServerTypeMap()
	{
		modifiedServerTypeMap = new HashMap();
		Iterator monitorIterator = elMonitors.keySet().iterator();
		while(monitorIterator.hasNext())
        {
			Long monitorID = (Long)monitorIterator.next();
			Monitor elmonitor = (Monitor)elMonitors.get(monitorID);
			HashMap typeIdMap = elmonitor.getTypeIdMap();
			updateModifiedServerTypeMap(elmonitor.getActionList(), typeIdMap);
		}
	} // end of loadModifiedServerTypeMap



	/**
	 * "BOTH" matches any server, even one missing from dcDetails. Otherwise the label must equal
	 * the stored one. An id missing from dcDetails reloads the whole DomainController table on
	 * every call.
	 */
	private boolean checkVersion(Long serverId, String version)
	{
		if(dcDetails.get(serverId) == null){
			loadDCDetails();
		}
		
        if(version.equals("BOTH"))
			return true;

		return version.equals(dcDetails.get(serverId));
	}


	/**
	 * Merges each action's sources and event ids into modifiedServerTypeMap for the servers listed
	 * under the action's type in typeIdMap. typeIdMap is expected to hold an entry for every
	 * action's type. An event id asked for by several monitors is kept once per source.
	 */
	private void updateModifiedServerTypeMap(List<Action> actionList, HashMap typeIdMap)
    {
		for(Action action:actionList)
        {
			String serverType = action.getServerType();
     		HashMap serverIdMap = (HashMap)modifiedServerTypeMap.get(serverType);
			if(serverIdMap == null)
				serverIdMap = new HashMap();

			HashMap<Long,ArrayList<Long>> serverIdList = (HashMap)typeIdMap.get(serverType);
			HashMap versionSourceMap = action.getVersionSourceMap();
			
			Iterator serverIdIterator = serverIdList.keySet().iterator();
			while(serverIdIterator.hasNext())
            {
				Long serverId = (Long)serverIdIterator.next();

				Iterator versionIterator = versionSourceMap.keySet().iterator();
				while(versionIterator.hasNext()){
					String version = (String)versionIterator.next();

					// A server gets an entry only when at least one version key of the action
					// matches it.
					if(checkVersion(serverId, version))
					{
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
                            {
								existingEvents =new ArrayList();
							}
							ArrayList newEvents = (ArrayList)sourceEventMap.get(source);
							Iterator it = newEvents.iterator();
							while(it.hasNext())
                            {
								Object eventId = it.next();
								if(!existingEvents.contains(eventId))
									existingEvents.add(eventId);
							}
							sourceTable.put(source,existingEvents);
						} // end of source iteration
						
						serverIdMap.put(serverId,sourceTable);
					} // end of version check
				} // end of ver iteration
			} // end of serverId iteration
			// The type entry is stored even when no server matched.
			modifiedServerTypeMap.put(serverType,serverIdMap);
		} // end of action iteration
	} // end of updateModifiedServerTypeMap

} // end of class
