/*
 * Keeps one process-wide registry of event log servers and decides how each one is collected.
 * EventLog and OpenEventLog servers are driven by enabling or disabling a stored schedule, while
 * the three watcher APIs have a RealTimeEventCollector started or stopped here. register records a
 * callback handler and then applies each server's Add, Modify or Delete action. Servers with no
 * API name wait in unConfiguredServers until registerServer is called with their server ID and
 * type. Each collector receives a snapshot of the registered handlers when it is created.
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

public class EventLogCollectionManager {

	/**
	 * volatile lets the double-checked lock in getInstance hand a fully built instance to threads
	 * that skip the synchronized block.
	 */
	private static volatile EventLogCollectionManager instance = null;
	/**
	 * Keyed by event log server ID. Deleted servers stay in this map, with their admin status set
	 * to false.
	 */
	private ConcurrentHashMap<Long,EventLogServer> eventLogServers = null;
	/**
	 * Holds at most one live collector per event log server ID; start replaces the entry and stop
	 * removes it.
	 */
	private ConcurrentHashMap<Long,RealTimeEventCollector> realTimeEventCollectors = null;
	private ArrayList<EventLogServer> unConfiguredServers = null;


	public static EventLogCollectionManager getInstance(){
		if(instance == null){
			synchronized (EventLogCollectionManager.class) {
				if(instance == null){
					instance = new EventLogCollectionManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Each server is handled inside its own try block. A failure on one server, such as a schedule
	 * ID that is not a Long, is printed and the loop moves on to the next.
	 */
	public void register(List<EventLogServer> dclsList,EventLogCallbackHandler handler)throws Exception{

		String gatheringType = "audit"; //No i18N
		EmpUtil.logging(Level.INFO,"EventLogCollectionManager.register starts..."+dclsList.size(), gatheringType);
		Iterator<EventLogServer> dclsIterator = dclsList.iterator();
		// Registering a handler under a module name that is already present replaces the earlier
		// handler.
		synchronized(callBackList){
			callBackList.put(handler.moduleName(), handler);
		}
		while(dclsIterator.hasNext()){
			try
			{
				EventLogServer logServer = dclsIterator.next();
				// A switch on a null enum would throw, so servers without an API name are parked
				// and nothing is scheduled or started for them.
				if(logServer.getAPIName() == null){
					EmpUtil.logging(Level.INFO,"EventLogCollectionManager.register - server not configured", gatheringType);
					unConfiguredServers.add(logServer);
				}
				else{
					eventLogServers.put(logServer.getEventLogServerID(), logServer);

					switch(logServer.getAction()){
					case Add:
					{
						switch(logServer.getAPIName())
						{
						case EventLog:
						case OpenEventLog:
						{
							Object scheduleID = EventLogServerDBHandler.getScheduleID(logServer.getServerID(), logServer.getServerType().toString());
							EmpUtil.logging(Level.INFO,"EventLogCollectionManager.register - schedule ID"+scheduleID, gatheringType);
							// A server added with admin status false is recorded, but its schedule
							// is left untouched.
							if(logServer.getAdminStatus())
							{
								EmpUtil.logging(Level.INFO, "EventLogCollectionManager.register - enable schedule", gatheringType);
								ScheduleStatus.enableSchedule((Long) scheduleID);
							}
							break;
						}
						case EventLogWatcher2k3:
						case EventLogWatcher2k8:
						case EventPullWatcher2k8:
						{
							if(logServer.getAdminStatus()){
								start(logServer);
							}
							break;
						}
						default:
							break;
						}
						break;
					}
					case Modify:
					{
						switch(logServer.getAPIName())
						{
						case EventLog:
						case OpenEventLog:
						{
							Object scheduleID = EventLogServerDBHandler.getScheduleID(logServer.getServerID(), logServer.getServerType().toString());
							if(logServer.getAdminStatus())
								ScheduleStatus.enableSchedule((Long) scheduleID);
							break;
						}
						// Modify neither starts nor stops a watcher collector, whatever the new
						// admin status is. A running collector keeps the server object it was
						// constructed with.
						case EventLogWatcher2k3:
						case EventLogWatcher2k8:
						case EventPullWatcher2k8:
						{
							break;
						}
						default:
							break;
						}
						break;
					}
					case Delete:
					{
						switch(logServer.getAPIName())
						{
						case EventLog:
						case OpenEventLog:
						{
							Object scheduleID = EventLogServerDBHandler.getScheduleID(logServer.getServerID(), logServer.getServerType().toString());
							// Delete disables the schedule whatever the admin status is, and then
							// clears admin status on the stored object.
							ScheduleStatus.disableSchedule((Long) scheduleID);
							logServer.setAdminStatus(false);
							break;
						}
						case EventLogWatcher2k3:
						case EventLogWatcher2k8:
						case EventPullWatcher2k8:
						{
							stop(logServer);
							logServer.setAdminStatus(false);
							break;
						}
						default:
							break;
						}
						
						break;
					}
					default:
						break;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			EmpUtil.logging(Level.INFO,"EventLogCollectionManager.register ends...", gatheringType);
		}

	}

	/**
	 * Matches on both server ID and server type, so the same ID under another type stays parked.
	 * Each match is moved into eventLogServers, scheduled or started, and then removed through the
	 * iterator to avoid ConcurrentModificationException. If a matched server still has a null API
	 * name, the switch throws, and the catch below ends the scan.
	 */
	public void registerServer(Long serverID,ServerType serverType){
		 
		String gatheringType = "audit"; //No i18N
		try
		{
			EmpUtil.logging(Level.INFO,"EventLogCollectionManager.registerserver starts..." +serverID, gatheringType);
			EmpUtil.logging(Level.INFO,"EventLogCollectionManager.registerserver server type..." +serverType, gatheringType);
			Iterator<EventLogServer> iterator = unConfiguredServers.iterator();
			while(iterator.hasNext())
			{
				EventLogServer evlServer = iterator.next();
				if(evlServer.getServerID().equals(serverID) && evlServer.getServerType() == serverType)
				{
					switch(evlServer.getAPIName())
					{
					case EventLog:
					case OpenEventLog:
					{
						eventLogServers.put(evlServer.getEventLogServerID(), evlServer);
						Object scheduleID = EventLogServerDBHandler.getScheduleID(evlServer.getServerID(),evlServer.getServerType().toString());
						EmpUtil.logging(Level.INFO,"EventLogCollectionManager.registerserver - schedule ID"+scheduleID, gatheringType);
						if(evlServer.getAdminStatus())
						{
							EmpUtil.logging(Level.INFO, "EventLogCollectionManager.registerserver - enable schedule", gatheringType);
							ScheduleStatus.enableSchedule((Long) scheduleID);
						}
						break;
					}
					case EventLogWatcher2k3:
					case EventLogWatcher2k8:
					case EventPullWatcher2k8:
					{
						eventLogServers.put(evlServer.getEventLogServerID(), evlServer);
						if(evlServer.getAdminStatus()){
							start(evlServer);
						}
						break;
					}
					default:
						break;
					}
					iterator.remove();
				}
			}
			
			EmpUtil.logging(Level.INFO,"EventLogCollectionManager.registerserver - ends", gatheringType);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Maps module name to handler. It is a plain HashMap, so every access locks on the map itself.
	 */
	private HashMap<String, EventLogCallbackHandler> callBackList;
	private EventLogCollectionManager(){
		eventLogServers = new ConcurrentHashMap<Long, EventLogServer>();
		callBackList = new HashMap<String, EventLogCallbackHandler>();
		realTimeEventCollectors = new ConcurrentHashMap<Long, RealTimeEventCollector>();
		unConfiguredServers = new ArrayList<EventLogServer>();
	}

	public EventLogServer getDataCollectionServer(Long serverID){

		return eventLogServers.get(serverID);
	}

	public List<EventLogCallbackHandler> getCallBackList(){
		synchronized(callBackList){
			// Returns a copy, so callers can iterate over it while other threads register
			// handlers.
			return new ArrayList<EventLogCallbackHandler>(callBackList.values());
		}
	}

	public void start(EventLogServer evtLogServer)throws Exception{

		String gatheringType = "audit"; //No i18N
		EmpUtil.logging(Level.INFO,"EventLogCollectionManager start begins... "+evtLogServer.getMachineName(), gatheringType);
		// Any collector already held under this ID is replaced in the map and flagged to
		// terminate.
		RealTimeEventCollector collector = new RealTimeEventCollector(evtLogServer, getCallBackList());
		RealTimeEventCollector previousCollector = realTimeEventCollectors.put(evtLogServer.getEventLogServerID(), collector);
		if(previousCollector != null){
			previousCollector.setTerminate(true);
		}
		collector.start();
		EmpUtil.logging(Level.INFO,"EventLogCollectionManager start ends... "+evtLogServer.getMachineName(), gatheringType);
	}

	/**
	 * Only flags the collector to terminate; it does not wait for the collector to end. An ID with
	 * no collector is a no-op.
	 */
	public void stop(EventLogServer evtLogServer)throws Exception{
		String gatheringType = "audit"; //No i18N
		EmpUtil.logging(Level.INFO,"EventLogCollectionManager.stop method - begins...", gatheringType);
		Object existingCollectorObj = realTimeEventCollectors.remove(evtLogServer.getEventLogServerID());
		if(existingCollectorObj != null){
			RealTimeEventCollector existingCollector = (RealTimeEventCollector) existingCollectorObj;
			existingCollector.setTerminate(true);
		}
		EmpUtil.logging(Level.INFO,"EventLogCollectionManager.stop method - ends...", gatheringType);
	}

	public void updateDataCollectionServer(EventLogServer server)throws Exception{
		String gatheringType = "audit"; //No i18N
		EmpUtil.logging(Level.FINE,"EventLogCollectionManager.updateDataCollectionServer method - start..."+server.getEventLogServerID(), gatheringType);
		// replace only updates a key that already exists, so a server whose ID was never
		// registered is not added.
		eventLogServers.replace(server.getEventLogServerID(), server);
		EmpUtil.logging(Level.FINE,"EventLogCollectionManager.updateDataCollectionServer method - ends...", gatheringType);
	}

}
