/*
 * Keeps one shared registry of event log servers and decides how collection is switched on or off
 * for each server. register records a module's callback handler. It then either parks each server
 * as unconfigured (no API name) or stores it and acts on its Add, Modify or Delete action. Polled
 * API names toggle a schedule looked up in the database, and watcher API names start or stop a
 * real-time collector. registerServer later activates a parked server the same way, and collectors
 * get a snapshot of every registered handler when started.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.calvodex.erp.server.datacollection.eventlog.model.EventLogCallbackHandler;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * This class provides a singleton instance
 */
public class EventLogCollectionManager {

	/**
	 * volatile so a thread passing the unlocked null check in getInstance sees a fully constructed
	 * manager.
	 */
	private static volatile EventLogCollectionManager instance = null;
	/**
	 * Keyed by getEventLogServerID, not getServerID.
	 */
	private ConcurrentHashMap<Long, EventLogServer> eventLogServers=null;
	/**
	 * At most one collector per event log server ID; start swaps entries and stop removes them.
	 */
	private ConcurrentHashMap<Long, RealTimeEventCollector> realTimeEventCollectors=null;
	/**
	 * Servers that had no API name when passed to register; registerServer scans this list but
	 * never removes from it.
	 */
	private ArrayList<EventLogServer> unConfiguredServers=null;
	/**
	 * Keyed by module name, so a later handler with the same name replaces the earlier one; plain
	 * HashMap, so each access locks the map itself.
	 */
	private HashMap<String,EventLogCallbackHandler> callBackList;
	
	public static EventLogCollectionManager getInstance(){
		/**
		 * double checked locking method
		 */
		if(instance == null){
			synchronized(EventLogCollectionManager.class){
				if(instance == null){
					instance = new EventLogCollectionManager();
				}
			}
		}
		return instance;
	}
	
	private EventLogCollectionManager(){
		eventLogServers = new ConcurrentHashMap<Long, EventLogServer>();
		callBackList=new HashMap<String,EventLogCallbackHandler>();
		realTimeEventCollectors = new ConcurrentHashMap<Long, RealTimeEventCollector>();
		unConfiguredServers = new ArrayList<EventLogServer>();
	}
	
	/**
	 * The handler is stored first, so collectors started in this loop already receive it. Each
	 * server has its own try block, so an exception for one is printed and the loop goes on to the
	 * next.
	 */
	public void register(List<EventLogServer> dclsList,EventLogCallbackHandler handler)throws Exception{
		EmpUtil.log(Level.INFO,"EventLogCollectionManager.register starts..."+dclsList.size());
		Iterator<EventLogServer> dclsIterator = dclsList.iterator();
		synchronized(callBackList){
			callBackList.put(handler.moduleName(),handler);
		}
		while(dclsIterator.hasNext()){
			try {
				EventLogServer logServer = dclsIterator.next();
				if(logServer.getAPIName() == null) {
					// Server is not configured
					EmpUtil.log(Level.INFO,"EventLogCollectionManager.register - server not configured");
					unConfiguredServers.add(logServer);
				}else {
					// Stored before the action switch, so even a Delete leaves the server in this
					// map, only with admin status set to false.
					eventLogServers.put(logServer.getEventLogServerID(), logServer);
					switch(logServer.getAction()){
						case Add:
							switch(logServer.getAPIName()){
							case EventLog:
							case OpenEventLog:
								// The schedule is found by the server's own ID and type name; a
								// result that is not a Long fails the cast and is caught below.
								Object scheduleID = EventLogServerDBHandler.getScheduleID(logServer.getServerID(), logServer.getServerType().toString());
								EmpUtil.log(Level.INFO,"EventLogCollectionManager.register - schedule ID"+scheduleID);
								if(logServer.getAdminStatus()){
									EmpUtil.log(Level.INFO,"EventLogCollectionManager.register - enable schedule");
									ScheduleStatus.enableSchedule((Long)scheduleID);
								}
								break;

							case EventLogWatcher2k3:
							case EventLogWatcher2k8:
							case EventPullWatcher2k8:
								if(logServer.getAdminStatus()){
									start(logServer);
								}
							default:
								break;
							}
							break;

						// Modify only re-enables polled schedules; watcher collectors are left
						// running or stopped as they were.
						case Modify:
							switch(logServer.getAPIName()){
							case EventLog:
							case OpenEventLog:
								Object scheduleID = EventLogServerDBHandler.getScheduleID(logServer.getServerID(), logServer.getServerType().toString());
								if(logServer.getAdminStatus()){
									ScheduleStatus.enableSchedule((Long)scheduleID);
								}
								break;

							default:
								break;
							}
							break;

						case Delete:
							switch(logServer.getAPIName()){
							case EventLog:
							case OpenEventLog:
								Object scheduleID = EventLogServerDBHandler.getScheduleID(logServer.getServerID(), logServer.getServerType().toString());
									// Disabled whatever the admin status.
									ScheduleStatus.disableSchedule((Long)scheduleID);
									logServer.setAdminStatus(false);
								break;
														
							case EventLogWatcher2k3:
							case EventLogWatcher2k8:
							case EventPullWatcher2k8:
								stop(logServer);
								logServer.setAdminStatus(false);
							default:
								break;
							}
							break;

						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			EmpUtil.log(Level.INFO,"EventLogCollectionManager.register ends..."); 
		}
	}

	public void registerServer(Long serverID, ServerType serverType) {
		try{
			EmpUtil.log(Level.INFO,"EventLogCollectionManager.registerserver starts..."+serverID);
			EmpUtil.log(Level.INFO,"EventLogCollectionManager.registerserver server type..."+serverType);
			Iterator<EventLogServer> iterator = unConfiguredServers.iterator();
			while(iterator.hasNext()) {
				EventLogServer evlServer = iterator.next();
				// Every matching entry is processed, not only the first; the type is an enum
				// compared with ==.
				if(evlServer.getServerID().equals(serverID) && evlServer.getServerType() == serverType){
					// A parked entry whose API name is still null makes this switch throw, and the
					// catch below ends the whole scan.
					switch(evlServer.getAPIName()) {
					case EventLog:
					case OpenEventLog:
						eventLogServers.put(evlServer.getEventLogServerID(), evlServer); 
						Object scheduleID = EventLogServerDBHandler.getScheduleID(evlServer.getServerID(), evlServer.getServerType().toString());
						EmpUtil.log(Level.INFO,"EventLogCollectionManager.registerserver - schedule ID"+scheduleID);
						if(evlServer.getAdminStatus()){
							EmpUtil.log(Level.INFO,"EventLogCollectionManager.registerserver - enable schedule");
							ScheduleStatus.enableSchedule((Long)scheduleID);
						}
						break;
						
					case EventLogWatcher2k3:
					case EventLogWatcher2k8:
					case EventPullWatcher2k8:
						eventLogServers.put(evlServer.getEventLogServerID(), evlServer);
						if(evlServer.getAdminStatus()){
							start(evlServer);
						}
						break;

					default:
						break;
					}
				}
			}
			EmpUtil.log(Level.INFO,"EventLogCollectionManager.registerserver - ends");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * This method returns the EventLogServer Object
	 */
	public EventLogServer getDataCollectionServer(Long serverID) {
		// Unknown IDs return null.
		return eventLogServers.get(serverID);
	}

	/**
	 * this method returns the list of available callback handlers
	 * 
	 */
	public List<EventLogCallbackHandler> getCallBackList() {
		synchronized(callBackList){
			// The copy is made under the lock so callers can iterate it while register runs in
			// other threads.
			return new ArrayList<EventLogCallbackHandler>(callBackList.values());
		}
	}
		
	public void start(EventLogServer evtLogServer) throws Exception {
		EmpUtil.log(Level.INFO,"EventLogCollectionManager start begins... "+evtLogServer.getMachineName());
		RealTimeEventCollector collector = new RealTimeEventCollector(evtLogServer,getCallBackList());
		// The new collector is mapped before the old one is flagged, so the ID always has an
		// entry; the old one is only told to terminate, not waited for.
		RealTimeEventCollector previousCollector = realTimeEventCollectors.put(evtLogServer.getEventLogServerID(), collector);
		if(previousCollector!=null){
			previousCollector.setTerminate(true);
		}
		collector.start();
		EmpUtil.log(Level.INFO,"EventLogCollectionManager start ends... "+evtLogServer.getMachineName());
	}

	public void stop(EventLogServer evtLogServer) throws Exception {
		EmpUtil.log(Level.INFO,"EventLogCollectionManager.stop method - begins...");
		Object existingCollectorObj = realTimeEventCollectors.remove(evtLogServer.getEventLogServerID());
		if(existingCollectorObj!=null){
			RealTimeEventCollector existingCollector = (RealTimeEventCollector)existingCollectorObj;
			existingCollector.setTerminate(true);
		}	
		EmpUtil.log(Level.INFO,"EventLogCollectionManager.stop method - ends...");
	}
	
	public void updateDataCollectionServer(EventLogServer server) throws Exception{
		EmpUtil.log(Level.FINE,"EventLogCollectionManager.updateDataCollectionServer method - start..."+server.getEventLogServerID());
		// replace changes only an existing key, so a server never registered is not added.
		eventLogServers.replace(server.getEventLogServerID(), server);
		EmpUtil.log(Level.FINE,"EventLogCollectionManager.updateDataCollectionServer method - ends...");
	}
	
	
}
