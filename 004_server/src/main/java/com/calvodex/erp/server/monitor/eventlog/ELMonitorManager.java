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

/**
 * Keeps event-log monitors by ID and turns them into a map of server type -> server ID -> source
 * -> event IDs. After each change, only the differences from the last registered map are sent to
 * EventLogCollectionManager.
 */
public class ELMonitorManager {

    private static volatile ELMonitorManager elmManager=null;
    HashMap elMonitors=null;
    Hashtable dcDetails=null;
    private static ELProcessor elp=null;
    HashMap<String, HashMap<Long, Hashtable<String, ArrayList>>> originalServerTypeMap = null;
    HashMap<String, HashMap<Long, Hashtable<String, ArrayList>>> modifiedServerTypeMap = null;

    /**
     * Set to "true" through setTestMonitorRegistered().
     * When a modification (Add/Delete/Update) occurs, this flag decides whether only the differences against the
     * previously registered servers are registered. If the flag is "false", then all the monitors are added again from scratch.
     */
    boolean isTestMonitorRegistered=false;

    private ELMonitorManager(){
      elMonitors=new HashMap();
      originalServerTypeMap = new HashMap<String, HashMap<Long, Hashtable<String, ArrayList>>>();
      loadDCDetails();
    }

    public static ELMonitorManager getInstance()
    {
        if(elmManager==null)
        {
            synchronized (ELMonitorManager.class)
            {
                if(elmManager==null)
                {
                    // elp is created along with the single instance and is passed to every
                    // register call.
                    elp = new ELProcessor();
                    elmManager=new ELMonitorManager();
                }
            }
        }
        return elmManager;
    }

    /**
     * Rebuilt from scratch on each call. OS versions starting with "5" map to "2003", and those
     * starting with "6" or "10" map to "2008". Other or null versions get no entry. On a
     * persistence error, the table keeps only the rows read so far.
     */
    public void loadDCDetails(){
            try {
            	dcDetails = new Hashtable();
                DataObject dataObject = CommonUtil.getPersistence().get("DomainController", (Criteria) null);
                Iterator dcIterator =dataObject.getRows("DomainController");
                while(dcIterator.hasNext()){
                    Row dcRow=(Row) dcIterator.next();
                    String osVersion = (String)dcRow.get("OS_VERSION");
	                if(osVersion != null){
	                    if(osVersion.startsWith("5")){
	                        dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"),"2003");
                        }
                        else if(osVersion.startsWith("6")){
                            dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"),"2008");
                        }
	                    else if(osVersion.startsWith("10")){ //No I18N
	                    	dcDetails.put((Long)dcRow.get("DOMAIN_CONTROLLER_ID"),"2008");
	                    }
	                }
	                
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

	public void setTestMonitorRegistered() {
		this.isTestMonitorRegistered = true;
	}

	/**
	 * Changes only the monitor's flag. No server registration follows.
	 */
	public boolean setEnabledDisabled(Long monitorId,boolean value){
        synchronized(elMonitors){
        if(elMonitors.containsKey(monitorId)){
            Monitor elm =(Monitor) elMonitors.get(monitorId);
            elm.setIsEnabled(value);
            return true;
        }
        }
        return false;
    }
    /**
     * Returns a shallow copy, so callers can iterate without holding the lock.
     */
    public HashMap getMonitors(){
        synchronized(elMonitors){
                return new HashMap(elMonitors);
        }
    }
    /**
     * A record with an existing monitor ID replaces that monitor. The server map is then rebuilt
     * from all monitors, not just the new ones, and diffed.
     */
    public void update(Long orgId,HashMap elMonitorRec){
        synchronized(elMonitors){
            elMonitors.putAll(elMonitorRec);
            loadModifiedServerTypeMap();
            processOriginalServerTypeMap(orgId);
        }
    }
    public boolean delete(Long monitorId){
         synchronized(elMonitors){
               if(elMonitors.containsKey(monitorId)){
                   Monitor elm = (Monitor)elMonitors.remove(monitorId);
                   // The removed monitor supplies the organization whose configuration gates
                   // registration.
                   Long orgId = elm.getOrgId();
                   loadModifiedServerTypeMap();
                   processOriginalServerTypeMap(orgId);
                   return true;
               }
         }
        return false;
    }

    /**
     * To add servers of all types and their respective monitors into ELProcessing.
     * @param serverTypeMap- modifiedServerTypeMap (formed after modifying the monitors.)
     */
    private ArrayList<EventLogServer> addServerTypes(HashMap serverTypeMap){
    	ArrayList<EventLogServer> elsList = new ArrayList<>();
    	Iterator serverTypeIterator = serverTypeMap.keySet().iterator();
    	while(serverTypeIterator.hasNext()){
    		String serverType = (String) serverTypeIterator.next();
    		HashMap serverMap = (HashMap) serverTypeMap.get(serverType); //Server IDs
    		elsList.addAll(addServers(serverMap, serverType));
    	}
    	return elsList;
    }

    /**
     * Method to add individual servers into ELProcessing.
     * @param serverMap - modifiedServerTypeMap values(serverId,sourceVsEventIDMap)
     * @param serverType - modifiedServerTypeMap Key (Type of server)
     * @return serverList- That has to be registered in the EventLogProcessing.
     */
    private ArrayList<EventLogServer> addServers(HashMap serverMap,String serverType){
    	ArrayList<EventLogServer> elsList = new ArrayList<>();
    	Iterator serverIdIterator = serverMap.keySet().iterator();
		while(serverIdIterator.hasNext()){
			Long serverID = (Long)serverIdIterator.next();
			Hashtable addedSourceEventTable = (Hashtable) serverMap.get(serverID); //Source VS EventIDs
			// Any type other than "ExchangeServer" is registered as a domain controller.
			if(serverType.equalsIgnoreCase("ExchangeServer")){
				elsList.add(new EventLogServer(serverID, addedSourceEventTable, null, EventLogServerAction.Add,ServerType.ExchangeServer));
			}else{
				elsList.add(new EventLogServer(serverID, addedSourceEventTable, null, EventLogServerAction.Add,ServerType.DomainController));
			}
		}
		return elsList;
    }

    /**
     * Deletes the servers from the EventLogProcessing. Used in processOriginalServerTypeMap()
     * @param serverID
     * @param serverType
     */
    private EventLogServer deleteServer(Long serverID,String serverType){
    	if(serverType.equalsIgnoreCase("ExchangeServer")){
    		return new EventLogServer(serverID, null, null,EventLogServerAction.Delete, ServerType.ExchangeServer);
    	}
    	return new EventLogServer(serverID, null, null,EventLogServerAction.Delete, ServerType.DomainController);
    }


    /**
     * Extended deleteServer(Long serverID,String serverType). Deletes all the servers of a particular type exist in originalServerTypeMap.
     * @param serverTypeMap
     * @param serverType
     * @return List<EventLogServer>
     */
    private ArrayList<EventLogServer> deleteServerMap(HashMap serverTypeMap,String serverType){
    	ArrayList<EventLogServer> elsList = new ArrayList<>();
    	// serverType must be a key of serverTypeMap, otherwise the next line throws
    	// NullPointerException.
    	HashMap serverIdMap = (HashMap) serverTypeMap.get(serverType);
    	Iterator serverIdIterator = serverIdMap.keySet().iterator();
        while(serverIdIterator.hasNext()){
        	Long serverID =(Long)serverIdIterator.next();
        	elsList.add(deleteServer(serverID,serverType));
        }
    	return elsList;
    }

    /**
     * This method will compares the originalServerTypeMap to the modifiedServerTypeMap. Makes a list of servers that has to be modified, added, deleted accordingly.
     * Adds the respective EventLogServer objects in elsList and registers it into EventLogProcessing.
     */
    private void processOriginalServerTypeMap(Long orgId){
    	ArrayList<EventLogServer> elsList = new ArrayList<>();
    	// With no baseline yet, or before setTestMonitorRegistered, every server in the current
    	// map is sent as an Add.
    	if(originalServerTypeMap.size()!=0 && isTestMonitorRegistered){ //Changes happened
    		Iterator serverTypeIterator = originalServerTypeMap.keySet().iterator();
    		// This copy loses each type once it is handled, so only types absent from the baseline
    		// remain to be added at the end. Inner maps are still shared with
    		// modifiedServerTypeMap, which is why lower levels are copied before anything is
    		// removed.
    		HashMap modifiedServerTypeMapCopy = new HashMap(modifiedServerTypeMap);
    		while(serverTypeIterator.hasNext()){
    			String serverType = (String)serverTypeIterator.next();
    			if(!modifiedServerTypeMapCopy.containsKey(serverType)){ //All servers of particular type needs to be deleted.
    				elsList.addAll(deleteServerMap(originalServerTypeMap, serverType));
    			}else{ //Server Type exists in originalServerMap
    				HashMap changedServerIdMap = new HashMap((HashMap)modifiedServerTypeMapCopy.get(serverType));
    				HashMap originalServerIdMap = originalServerTypeMap.get(serverType);
    				Iterator serverIdIterator=originalServerIdMap.keySet().iterator();
    				while(serverIdIterator.hasNext()){
    					Long serverID  = (Long) serverIdIterator.next();
    					if(!changedServerIdMap.containsKey(serverID)){ //Individual server has to be deleted
    						elsList.add(deleteServer(serverID,serverType));
    					}else{ //Individual Server exists in the original map, now to process events and update it.
    						Hashtable originalSourceEventTable= (Hashtable) originalServerIdMap.get(serverID);
    						Hashtable changedSourceEventTable = new Hashtable((Hashtable)changedServerIdMap.get(serverID));
    						Hashtable addSourceEventTable = new Hashtable();
    						Hashtable delSourceEvntTable = new Hashtable();
    						Iterator sourceIterator = originalSourceEventTable.keySet().iterator();
    						while(sourceIterator.hasNext()){
    							String source = (String)sourceIterator.next();
    							// Copied so that removing events never touches the baseline lists.
    							ArrayList originalEvents = new ArrayList((ArrayList)originalSourceEventTable.get(source));
    							if(changedSourceEventTable.containsKey(source)){ //Individual Source within server exists in the original map, now to process events and update it.
    								ArrayList changedEvents = new ArrayList((ArrayList)changedSourceEventTable.get(source));
    								ArrayList delEvents = new ArrayList((ArrayList)originalSourceEventTable.get(source));
    								// Example: original [1,2,3] and changed [2,3,4] give delEvents
    								// [1] and changedEvents [4].
    								delEvents.removeAll(changedEvents);
    								changedEvents.removeAll(originalEvents);
    								//Events to be removed
    								if(delEvents.size()!=0){
    								delSourceEvntTable.put(source, delEvents);
    								}
    								//Events to be added
    								if(changedEvents.size()!=0){
    								addSourceEventTable.put(source, changedEvents);
    								}
    								//To prevent unnecessary iterations on source map to update modifications
    								changedSourceEventTable.remove(source);
    							}else{ //Individual source vs event map needs to be deleted.
    								delSourceEvntTable.put(source, originalEvents);
    							}
    						}
    						//To Add source that are not exist in originalserver map
    						if(changedSourceEventTable.size()!=0){
    							 sourceIterator = changedSourceEventTable.keySet().iterator();
    							 while(sourceIterator.hasNext()){
    								 String source = (String)sourceIterator.next();
    								 addSourceEventTable.put(source, changedSourceEventTable.get(source));
    							 }
    						}
    						//Server Modified
    						if(serverType.equalsIgnoreCase("DomainController") && (addSourceEventTable.size()!=0 ||delSourceEvntTable.size()!=0) ){
    						elsList.add(new EventLogServer(serverID, addSourceEventTable, delSourceEvntTable,EventLogServerAction.Modify, ServerType.DomainController));
    						} else if(serverType.equalsIgnoreCase("ExchangeServer") && (addSourceEventTable.size()!=0 ||delSourceEvntTable.size()!=0)){
    						elsList.add(new EventLogServer(serverID, addSourceEventTable,delSourceEvntTable,EventLogServerAction.Modify, ServerType.ExchangeServer));
    						}
    						// Whatever remains in changedServerIdMap after this loop is a new
    						// server of this type.
    						changedServerIdMap.remove(serverID);
    					}
    				}

    				if(changedServerIdMap.size()!=0){
    					elsList.addAll(addServers(changedServerIdMap, serverType));
    				}
    				//To prevent unnecessary iterations on serverType map to update modifications
    				modifiedServerTypeMapCopy.remove(serverType);
    			}
    		}
    		//To Add the servers that are not exits in the originalServerTypeMap.
    		if(modifiedServerTypeMapCopy.size()!=0){
    			elsList.addAll(addServerTypes(modifiedServerTypeMapCopy));
    		}

    	}else{
    	elsList.addAll(addServerTypes(modifiedServerTypeMap));
    	}

    	// Registers only when the organization is already configured. The baseline advances only
    	// after register succeeds, so a failure or an unconfigured organization leaves the next
    	// call diffing against the older baseline.
    	if(elsList.size()!=0){
    		if(EventLogServerDBHandler.isAlreadyConfigured(orgId)){
    			try {
    				EventLogCollectionManager.getInstance().register(elsList,elp);
    				// A shallow copy is enough. modifiedServerTypeMap is replaced, not edited, on
    				// the next load, so the shared inner maps stay unchanged.
    				originalServerTypeMap = new HashMap(modifiedServerTypeMap);
				} catch (Exception e) {e.printStackTrace();}
    		}
    	}
    }

    /**
     * Method that loads the modifiedServerTypeMap that is processed after any modifications made.
     */
    private void loadModifiedServerTypeMap(){
    	// Rebuilt from all current monitors on every change. Nothing carries over from the
    	// previous build.
    	modifiedServerTypeMap = new HashMap<String, HashMap<Long, Hashtable<String, ArrayList>>>();
    	Iterator monitorIterator =  elMonitors.keySet().iterator();
        while(monitorIterator.hasNext()){
            Long monitorID = (Long) monitorIterator.next();
            Monitor elmonitor = (Monitor) elMonitors.get(monitorID);
            HashMap typeIdMap =elmonitor.getTypeIdMap();
            updateModifiedServerTypeMap(elmonitor.getActionList(), typeIdMap);
        }
    }
    /**
     * An unknown server ID reloads the table once per call, so a newly added domain controller
     * gets its version. "BOTH" matches every server. Otherwise, a server still missing from the
     * table never matches.
     */
    private boolean checkVersion(Long serverId,String version){
    	if(dcDetails.get(serverId)==null){ //Newly added Domain controller
    		loadDCDetails();
    	}
    	if(version.equals("BOTH")){
    		return true;
    	}
    	return version.equals((String)dcDetails.get(serverId));
    }

    /**
     * Method to change/add the servers/source/eventID in the modifiedServerTypeMap
     * @param actionList
     * @param typeIdMap
     */
    private void updateModifiedServerTypeMap(List<Action> actionList,HashMap typeIdMap){ //Get the actions related to ELMonitor
      // Monitors that share a server type, server and source have their event IDs merged.
      // Duplicates are skipped, so each event appears once per source.
      for(Action action: actionList){
		    String serverType = action.getServerType();
		    HashMap serverIdMap = modifiedServerTypeMap.get(serverType);
		    if(serverIdMap==null){
		        serverIdMap=new HashMap();
		    }
		    // typeIdMap must hold an entry for every server type named by an action, otherwise the
		    // keySet call below throws NullPointerException.
		    HashMap<Long,ArrayList<Long>> serverIdList=((HashMap<Long,ArrayList<Long>>)typeIdMap.get(serverType));
		    HashMap versionSourceMap = action.getVersionSourceMap();
	        for(Long serverId:serverIdList.keySet()){
		        for(Object versionString:versionSourceMap.keySet() ){
		        	String version=(String)versionString;
		        	if(!checkVersion(serverId,version)){
		        		continue;
		        	}
		            Hashtable sourceTable=(Hashtable)serverIdMap.get(serverId);
		            if(sourceTable==null){
		                    sourceTable=new Hashtable();
		            }
		            // Each version maps source names to lists of event IDs.
		            Hashtable sourceEventMap=(Hashtable)versionSourceMap.get(version);
		            Iterator sourceIterator =sourceEventMap.keySet().iterator();
		            while(sourceIterator.hasNext()){
		                  String source=(String)sourceIterator.next();
		                  ArrayList existingEvents=(ArrayList)sourceTable.get(source);
		                  if(existingEvents==null){
		                	  existingEvents=new ArrayList();
		                  }
		                  ArrayList newEvents =(ArrayList)sourceEventMap.get(source);
		                  for(Object event:newEvents){
		                      if(!existingEvents.contains(event)){
		                          existingEvents.add(event);
		                      }
		                  }
		                  sourceTable.put(source, existingEvents);
		                }
		                // Stored only when at least one version matched, so a server no version
		                // matches gets no entry.
		                serverIdMap.put(serverId, sourceTable);
		            }
	        }
	        // Stored even when empty. The type key then exists with no servers, and servers
	        // previously registered under it are diffed as deletions.
	        modifiedServerTypeMap.put(serverType, serverIdMap);
	    }
}
}
