/*
 * Keeps process-wide registries of PowerShell servers and orgs keyed by ID, split by whether the
 * database already holds a schedule ID for them. register takes a map of "server" and "org" lists
 * and records the callback handler under its module name. It puts entries with a schedule into the
 * configured maps, then enables or disables that schedule from the entry's action and admin
 * status. Entries without a schedule wait in the unconfigured maps until registerServer retries
 * them one by one. Collectors read configured entries, handler copies and per-org preconfigured
 * mailbox counts through the getters.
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
     * volatile makes the double-checked locking in getInstance work. Without it, another thread
     * could see a reference to a partly built manager.
     */
    private static volatile PowerShellCollectionManager instance = null;
    private ConcurrentHashMap<Long, PowerShellServer> powerShellServers = null;
    private ConcurrentHashMap<Long, PowerShellOrg> powerShellOrgs = null;
    /**
     * Keyed by the handler's module name, so registering a second handler with the same module
     * name replaces the first.
     */
    private HashMap<String,PowerShellCallbackHandler> callBackList;//No I18N
    //NOTE: WHEN CONSTRUCTOR IS INITIALIZED THEN FREQ THESE MAPS SHOULD ALSO BE INITIALIZED
    private ConcurrentHashMap<Long, PowerShellServer> unConfiguredServers = null;
    private ConcurrentHashMap<Long, PowerShellOrg> unConfiguredOrgs = null;
    /**
     * Created lazily by the first setPreConfiguredMbxCount. It is volatile so the unsynchronized
     * getter sees the map once it exists.
     */
    private volatile ConcurrentHashMap<Long, Integer> preConfigedMbxCount = null;

    public static PowerShellCollectionManager getInstance() {

        if (instance == null) {
            synchronized (PowerShellCollectionManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a manager.
                if (instance == null) {
                    instance = new PowerShellCollectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Constructor
     */
    private PowerShellCollectionManager() {
        powerShellServers = new ConcurrentHashMap<Long, PowerShellServer>();
        unConfiguredServers = new ConcurrentHashMap<Long, PowerShellServer>();
        powerShellOrgs = new ConcurrentHashMap<Long, PowerShellOrg>();
        unConfiguredOrgs = new ConcurrentHashMap<Long, PowerShellOrg>();
        callBackList = new HashMap<String,PowerShellCallbackHandler>();
    }

    /**
     * In this registration Action is for governing the process of handling
     *
     * @param dclsMap
     * @param handler
     * @throws Exception
     */
    public void register(HashMap dclsMap, PowerShellCallbackHandler handler,String gatheringType) throws Exception {

        // The logged size is the number of type keys in dclsMap, not the number of servers or
        // orgs.
        EmpUtil.logging(Level.INFO, "PSCollectionManager.register starts..." + dclsMap.size(),gatheringType);
        Iterator iterMap = dclsMap.keySet().iterator();
        while (iterMap.hasNext()) {
            // Keys are matched case-insensitively against "server" and "org". Any other key is
            // skipped together with its list.
            String type = ((String) iterMap.next());
            if (type.equalsIgnoreCase("server")) { //No I18N
                ArrayList dclsList = (ArrayList) dclsMap.get(type);
                Iterator dclsIterator = dclsList.iterator();
                PowerShellServer logServer = null;
                // The handler is recorded as soon as a server list is present, even if that list
                // is empty.
                callBackList.put(handler.moduleName(), handler);
                while (dclsIterator.hasNext()) {
                    logServer = (PowerShellServer) dclsIterator.next();
                    // A null schedule ID means the database has no schedule for this server yet.
                    // It waits in unConfiguredServers until registerServer finds one.
                    Long scheduleID = PowerShellServerDBHandler.getScheduleID(logServer.getServerID());
                    if (scheduleID != null) {
                        // The server is stored as configured before its action is applied. So
                        // Delete entries also stay in this map, only with admin status switched
                        // off.
                        powerShellServers.put(logServer.getServerID(), logServer);
                        // Add and Modify both enable the schedule only when admin status for this
                        // gathering type is on. Otherwise the schedule is left as it is.
                        switch (logServer.getAction()) {
                            case Add:
                                if (logServer.getAdminStatus(gatheringType)) {
                                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - schedule ID" + scheduleID,gatheringType);
                                    ScheduleStatus.enableSchedule(scheduleID);
                                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - enable schedule",gatheringType);
                                }
                                break;
                            case Modify:
                                if (logServer.getAdminStatus(gatheringType)) {
                                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register modify - schedule ID" + scheduleID,gatheringType);
                                    ScheduleStatus.enableSchedule(scheduleID);
                                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register modify - enable schedule",gatheringType);
                                }
                                break;
                            case Delete:
                                // Delete disables the schedule whatever the admin status is.
                                ScheduleStatus.disableSchedule(scheduleID);
                                logServer.setAdminStatus(false);
                                EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - disable schedule",gatheringType);
                                break;
                        }
                    } else {
                        EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register -ADD server unadded " + logServer.getServerID(),gatheringType);
                        unConfiguredServers.put(logServer.getServerID(), logServer);
                    }
                }
            } else if (type.equalsIgnoreCase("org")) { //No I18N
                ArrayList dclsList = (ArrayList) dclsMap.get(type);
                Iterator dclsIterator = dclsList.iterator();
                PowerShellOrg logOrg = null;
                callBackList.put(handler.moduleName(), handler);
                while (dclsIterator.hasNext()) {
                    logOrg = (PowerShellOrg) dclsIterator.next();
                    Long scheduleID = PowerShellOrgDBHandler.getScheduleID(logOrg.getOrgId());
                    if (scheduleID != null) {
                        powerShellOrgs.put(logOrg.getOrgId(), logOrg);
                        // Only Add and Delete change an org's schedule. Any other action just
                        // leaves the org stored in powerShellOrgs.
                        switch (logOrg.getAction()) {
                            case Add:
                                // Unlike the server case, the org's admin status is not looked up
                                // per gathering type.
                                if (logOrg.getAdminStatus()) {
                                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - schedule ID" + scheduleID,gatheringType);
                                    ScheduleStatus.enableSchedule(scheduleID);
                                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - enable schedule",gatheringType);
                                }
                                break;
                            case Delete:
                                ScheduleStatus.disableSchedule(scheduleID);
                                logOrg.setAdminStatus(false);
                                EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - disable schedule",gatheringType);
                                break;
                        }
                    } else {
                        EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register -ADD org unadded " + logOrg.getOrgId(),gatheringType);
                        unConfiguredOrgs.put(logOrg.getOrgId(), logOrg);
                    }
                }
            }
        }//while exist off
        EmpUtil.logging(Level.INFO, "PSCollectionManager.register ends...",gatheringType);
    }

    /**
     * Exceptions are printed and swallowed, so a caller never sees a failure; the server then goes
     * back to the unconfigured list for a later attempt.
     */
    public void registerServer(Long serverID, String gatheringType) {
        PowerShellServer logServer = null;
        try {
            EmpUtil.logging(Level.INFO, "PSCollectionManager.registerserver starts..." + serverID,gatheringType);
            // The entry is removed before the lookup, so two concurrent calls for the same ID
            // cannot both process it. The second caller finds null and only logs.
            logServer = unConfiguredServers.remove(serverID);
            if (logServer != null) {
                Long scheduleID = PowerShellServerDBHandler.getScheduleID(logServer.getServerID());
                if (scheduleID != null) {
                    powerShellServers.put(logServer.getServerID(), logServer);
                    // Like register: a deleted server is disabled, and only one with admin status on is enabled.
                    if (logServer.getAction() == PowerShellServerAction.Delete) {
                        ScheduleStatus.disableSchedule(scheduleID);
                        logServer.setAdminStatus(false);
                    } else if (logServer.getAdminStatus(gatheringType)) {
                        EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - schedule ID" + scheduleID,gatheringType);
                        ScheduleStatus.enableSchedule(scheduleID);
                        EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.register - enable schedule",gatheringType);
                    }
                } else {
                    EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.registerserver - server still unadded " + logServer.getServerID(),gatheringType);
                    // Still no schedule, so the server goes back to wait for a later call.
                    unConfiguredServers.put(logServer.getServerID(), logServer);
                }
            } else {
                EmpUtil.logging(Level.INFO, "PowerShellCollectionManager.registerserver - server not in unconfigured list ",gatheringType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (logServer != null) {
                // The two-argument remove and putIfAbsent undo only this call's own changes. An
                // entry another thread stored in the meantime is left in place.
                powerShellServers.remove(serverID, logServer);
                unConfiguredServers.putIfAbsent(serverID, logServer);
            }
        }
    }

    /**
     * Returns null for servers that are unknown or still unconfigured.
     */
    public PowerShellServer getDataCollectionServer(Long serverID) {
        return powerShellServers.get(serverID);
    }

    public PowerShellOrg getDataCollectionOrg(Long orgID) {
        return powerShellOrgs.get(orgID);
    }

    public List<PowerShellCallbackHandler> getCallBackList() {    //No I18N
    	// Returns a copy, so callers such as PowerShellCollector can iterate it while register
    	// adds handlers.
    	return new ArrayList<PowerShellCallbackHandler>(callBackList.values());
    }

    /**
     * Will hold the mbx ortg vs mbx count
     */

    public synchronized void setPreConfiguredMbxCount(Long orgID, int mbxCount) {
        // The method is synchronized so that two first callers cannot each create a map and lose
        // one another's entries.
        if (preConfigedMbxCount == null) {
            preConfigedMbxCount = new ConcurrentHashMap<Long, Integer>();
        }
        preConfigedMbxCount.put(orgID, mbxCount);
    }

    /**
     * Returns 0 when no count was set for the org or when no count has been set at all.
     */
    public int getPreConfiguredMbxCount(Long orgID) {
        int count = 0;
        if (preConfigedMbxCount != null && preConfigedMbxCount.containsKey(orgID)) {
            count = preConfigedMbxCount.get(orgID);
        }
        return count;
    }
}
