/*
 * Keeps one process-wide registry of PowerShell servers and orgs that data collection works on.
 * register sorts each incoming server or org by whether the database has a schedule ID for it.
 * Those with an ID are tracked, and their schedule is enabled or disabled by their action. Those
 * without one are parked in an unconfigured map, and registerServer later promotes servers from
 * it. The registry also holds callback handlers keyed by module name and per-org preconfigured
 * mailbox counts.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class PowerShellCollectionManager {
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed manager
	 * to every thread.
	 */
	private static volatile PowerShellCollectionManager instance = null;
	private ConcurrentHashMap<Long, PowerShellServer> powerShellServers = null;
	private ConcurrentHashMap<Long, PowerShellOrg> powerShellOrgs = null;
	/**
	 * Keyed by the handler's moduleName, so a later handler with the same module name replaces the
	 * earlier one.
	 */
	private HashMap<String, PowerShellCallbackHandler> callBackList;
	private ConcurrentHashMap<Long, PowerShellServer> unConfiguredServers = null;
	private ConcurrentHashMap<Long, PowerShellOrg> unConfiguredOrgs = null;
	/**
	 * Stays null until the first setPreConfiguredMbxCount call creates it.
	 */
	private volatile ConcurrentHashMap<Long, Integer> preConfigedMbxCount = null;
	
	public static PowerShellCollectionManager getInstance() {                
		// The first check skips locking once the instance exists. The second check, under the
		// class lock, stops two racing threads from each building a manager.
		if(instance == null) {
			synchronized(PowerShellCollectionManager.class) {
				if(instance == null) {
					instance = new PowerShellCollectionManager();                                
				}
			}
		}
		return instance;
	}
	
	private PowerShellCollectionManager() {                
		powerShellServers = new ConcurrentHashMap<Long, PowerShellServer>();
		unConfiguredServers = new ConcurrentHashMap<Long, PowerShellServer>();
		powerShellOrgs = new ConcurrentHashMap<Long, PowerShellOrg>();
		unConfiguredOrgs = new ConcurrentHashMap<Long, PowerShellOrg>();
		callBackList = new HashMap<String, PowerShellCallbackHandler>();
	}
	
	/**
	 * Keys of dclsMap are matched case-insensitively against "server" and "org", and other keys
	 * are ignored. Each value is cast to an ArrayList of PowerShellServer or PowerShellOrg. The
	 * handler is recorded once for each matching key, and a failing schedule lookup propagates out
	 * of the method.
	 */
	public void register(HashMap dclsMap, PowerShellCallbackHandler handler) throws Exception {
		EmpUtil.log(Level.INFO,"PSCollectionManager.register starts..." + dclsMap.size());
		Iterator iterMap = dclsMap.keySet().iterator();
		while(iterMap.hasNext()){
			String type = (String)iterMap.next();
			if(type.equalsIgnoreCase("server")) {
				ArrayList dclsList = (ArrayList)dclsMap.get(type);
				Iterator dclsIterator = dclsList.iterator();
				callBackList.put(handler.moduleName(), handler);
				while(dclsIterator.hasNext()){
					PowerShellServer logServer = (PowerShellServer)dclsIterator.next();
					Long scheduleID = PowerShellServerDBHandler.getScheduleID(logServer.getServerID());
					// Only servers with a schedule ID are tracked. A server ID seen again replaces
					// the earlier entry.
					if(scheduleID != null) {
						powerShellServers.put(logServer.getServerID(), logServer);
						// Add and Modify enable the schedule only when admin status is true.
						// Delete disables it whatever the status and clears admin status, yet the
						// server stays in powerShellServers.
						switch(logServer.getAction()){
							case Add:
								if(logServer.getAdminStatus())	{						
									EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - schedule ID" + scheduleID);
									ScheduleStatus.enableSchedule(scheduleID);
									EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - enable schedule");
								}
								break;
							case Modify:
								if(logServer.getAdminStatus())	{
									EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register modify - schedule ID" + scheduleID);
									ScheduleStatus.enableSchedule(scheduleID);
									EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register modify - enable schedule");
								}
								break;
							case Delete:
								ScheduleStatus.disableSchedule(scheduleID);
								logServer.setAdminStatus(false);
								EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - disable schedule");
								break;
						}
					}else {
						EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register -ADD server unadded " + logServer.getServerID());
						// Parked until registerServer finds a schedule ID for this server.
						unConfiguredServers.put(logServer.getServerID(), logServer);
					}
				}
			} else if(type.equalsIgnoreCase("org")){
				ArrayList dclsList = (ArrayList)dclsMap.get(type);
				Iterator dclsIterator = dclsList.iterator();
				callBackList.put(handler.moduleName(), handler);
				while(dclsIterator.hasNext()){
					PowerShellOrg logOrg = (PowerShellOrg)dclsIterator.next();
					Long scheduleID = PowerShellOrgDBHandler.getScheduleID(logOrg.getOrgId());
					if(scheduleID != null) {
						powerShellOrgs.put(logOrg.getOrgId(), logOrg);
						// Only Add and Delete are handled here. Any other action leaves the org
						// tracked with its schedule untouched.
						switch(logOrg.getAction()){
							case Add:
								if(logOrg.getAdminStatus())	{						
									EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - schedule ID" + scheduleID);
									ScheduleStatus.enableSchedule(scheduleID);
									EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - enable schedule");
								}
								break;
							case Delete:
								ScheduleStatus.disableSchedule(scheduleID);
								logOrg.setAdminStatus(false);
								EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - disable schedule");
								break;
						}
					}else {
						EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register -ADD org unadded " + logOrg.getOrgId());
						unConfiguredOrgs.put(logOrg.getOrgId(), logOrg);
					}
				}
			}
		}
		EmpUtil.log(Level.INFO,"PSCollectionManager.register ends...");
	}
	
	/**
	 * Retries one server parked by register. It stays parked until its schedule ID is found,
	 * so repeated calls are harmless. On success the schedule is enabled
	 * whatever the admin status or action. Exceptions are logged, not thrown.
	 */
	public void registerServer(Long serverID) {
		try {
			EmpUtil.log(Level.INFO,"PSCollectionManager.registerserver starts..." + serverID);
			PowerShellServer logServer =  unConfiguredServers.get(serverID);
			if(logServer != null) {
				Long scheduleID = PowerShellServerDBHandler.getScheduleID(logServer.getServerID());
				if(scheduleID != null) {
					// The server is put into the tracked map before it is removed from the parked
					// map, so it is never missing from both.
					powerShellServers.put(logServer.getServerID(), logServer);
					unConfiguredServers.remove(serverID);
					EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - schedule ID" + scheduleID);
					ScheduleStatus.enableSchedule(scheduleID);
					EmpUtil.log(Level.INFO,"PowerShellCollectionManager.register - enable schedule");
				}else {
					EmpUtil.log(Level.INFO,"PowerShellCollectionManager.registerserver - server still unadded " + logServer.getServerID());
					unConfiguredServers.put(logServer.getServerID(), logServer);
				}
			}else {
				EmpUtil.log(Level.INFO,"PowerShellCollectionManager.registerserver - server not in unconfigured list ");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public PowerShellServer getDataCollectionServer(Long serverID) {
		return powerShellServers.get(serverID);
	}
	
	public PowerShellOrg getDataCollectionOrg(Long orgID) {
		return powerShellOrgs.get(orgID);
	}

	public List<PowerShellCallbackHandler> getCallBackList() {
		// Returns a copy, so callers iterating it are not affected by later registrations.
		return  new ArrayList<PowerShellCallbackHandler>(callBackList.values());
	}
	
	/**
	 * synchronized so that two first callers cannot each create a map and lose one another's
	 * entry.
	 */
	public synchronized void setPreConfiguredMbxCount(Long orgID, int mbxCount) {
		if(preConfigedMbxCount == null) {
			preConfigedMbxCount = new ConcurrentHashMap<Long, Integer>();
		}
		preConfigedMbxCount.put(orgID, mbxCount);
	}
	
	/**
	 * Returns 0 both when no count was ever set and when 0 was stored, so the two cases look the
	 * same.
	 */
	public int getPreConfiguredMbxCount(Long orgID) {
		int count = 0;
		if(preConfigedMbxCount != null && preConfigedMbxCount.containsKey(orgID)) {
			count = preConfigedMbxCount.get(orgID);
		}
		return count;
	}
	 
}
