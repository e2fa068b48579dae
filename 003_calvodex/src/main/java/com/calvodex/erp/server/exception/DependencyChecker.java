/*
 * Resolves dependency type names to handler objects and keeps one shared handler per type name.
 * getDependencyType first maps composite type names, asking DataProviderManager which provider
 * serves a given data item for the org and falling back to a fixed type. createHandler then builds
 * the handler for the resolved name, and handlerMap caches it. isDataCollectedOnce answers using
 * the same per-type data item names. All cache access goes through the synchronized getHandler
 * methods on the single instance returned by getInstance.
 */
package com.calvodex.erp.server.exception;

import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DependencyChecker
{
    private static Logger logger;
    private static DependencyChecker instance;
    /**
     * Keys are the exact type strings used at lookup, while createHandler matches
     * case-insensitively, so "mapi" and "MAPI" get separate cached instances. Both getHandler
     * methods read and write it under this object's lock.
     */
    private HashMap<String, DependencyHandler> handlerMap;
    
    static {
        DependencyChecker.logger = Logger.getLogger("GatheringLogger");
        DependencyChecker.instance = null;
    }
    
    /**
     * Creates the instance lazily under the class lock, so concurrent first calls still produce
     * one instance.
     */
    public static DependencyChecker getInstance() {
        synchronized (DependencyChecker.class) {
            if (DependencyChecker.instance == null) {
                DependencyChecker.instance = new DependencyChecker();
            }
        }
        return DependencyChecker.instance;
    }
    
    private DependencyChecker() {
        this.handlerMap = null;
        this.handlerMap = new HashMap<String, DependencyHandler>();
    }
    
    public synchronized DependencyHandler getHandler(String type) {
    	DependencyChecker.logger.log(Level.FINE, "Entering getHandler: " + type);
        DependencyHandler handler = null;
        // A type that createHandler does not know caches null, so later calls return that null
        // through this branch without calling createHandler again.
        if (this.handlerMap.containsKey(type)) {
            return this.handlerMap.get(type);
        }
        handler = this.createHandler(type);
        this.handlerMap.put(type, handler);
        return handler;
    }
    
    public synchronized DependencyHandler getHandler(String type, final Long orgID) {
    	DependencyChecker.logger.log(Level.FINE, "Entering getHandler: " + type);
        DependencyHandler handler = null;
        // The type is resolved before the cache lookup, so the cache is keyed by the resolved
        // name, and a null resolution returns null and caches nothing.
        type = this.getDependencyType(type, orgID);
        if (type == null) {
            return null;
        }
        if (this.handlerMap.containsKey(type)) {
            return this.handlerMap.get(type);
        }
        handler = this.createHandler(type);
        this.handlerMap.put(type, handler);
        return handler;
    }
    
    /**
     * Types other than the five composite names pass through unchanged. Only CREATION_TIME can
     * resolve to null, either when isUniqueServers(orgID, "15.") is true or when the provider
     * returns null, since it has no fallback.
     */
    public String getDependencyType(final String type, final Long orgID) {
    	DependencyChecker.logger.log(Level.FINE, "Going to getDependencyType for:" + type);
        String retVal = null;
        if (type.equalsIgnoreCase("MAPI_POWERSHELL")) {
            retVal = DataProviderManager.getInstance().getDependencyType("Mailbox_Account_Properties", ProviderType.SERVER, orgID);
            if (retVal == null) {
                retVal = "POWERSHELL";
            }
        }
        else if (type.equalsIgnoreCase("PFMAPI_POWERSHELL")) {
            retVal = DataProviderManager.getInstance().getDependencyType("Public_Folder_Properties", ProviderType.SERVER, orgID);
            if (retVal == null) {
                retVal = "POWERSHELL";
            }
        }
        else if (type.equalsIgnoreCase("MAPI_EWS")) {
            retVal = DataProviderManager.getInstance().getDependencyType("Mailbox_Mapi_Ews", ProviderType.SERVER, orgID);
            if (retVal == null) {
                // MAPI is chosen when isServerVersionExist(orgID, "6") is true, and EWS otherwise.
                if (ExchangeServerUtil.isServerVersionExist(orgID, "6")) {
                    retVal = "MAPI";
                }
                else {
                    retVal = "EWS";
                }
            }
        }
        else if (type.equalsIgnoreCase("CREATION_TIME")) {
            final boolean ex2k13Env = ExchangeServerUtil.isUniqueServers(orgID, "15.");
            if (!ex2k13Env) {
                retVal = DataProviderManager.getInstance().getDependencyType("Mailbox_Account_Properties", ProviderType.SERVER, orgID);
            }
        }
        else if (type.equalsIgnoreCase("EMC")) {
            // EMC is replaced by the provider's type or by POWERSHELL, so getHandler(type, orgID)
            // reaches ExchangeDependencyHandler for EMC only if the provider itself returns "EMC".
            retVal = DataProviderManager.getInstance().getDependencyType("Mailbox_Permission", ProviderType.SERVER, orgID);
            if (retVal == null) {
                retVal = "POWERSHELL";
            }
        }
        else {
            retVal = type;
        }
        DependencyChecker.logger.log(Level.INFO, "DependencyType for:" + type + " is: " + retVal);
        return retVal;
    }
    
    /**
     * The four composite names ask DataProviderManager about the same data item getDependencyType
     * uses for them. Every other type, EMC included, reads the flag from de, which must then be
     * non-null.
     */
    public boolean isDataCollectedOnce(final DependencyException de, final String type, final Long orgID) {
        boolean retVal = true;
        if (type.equalsIgnoreCase("CREATION_TIME")) {
            // This uses the same isUniqueServers check as getDependencyType, so an org reports
            // collected here only when no provider type was resolved there.
            final boolean ex2k13 = ExchangeServerUtil.isUniqueServers(orgID, "15.");
            if (ex2k13) {
                retVal = true;
            }
            else {
                retVal = DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Account_Properties", ProviderType.SERVER, orgID);
            }
        }
        else if (type.equalsIgnoreCase("MAPI_POWERSHELL")) {
            retVal = DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Account_Properties", ProviderType.SERVER, orgID);
        }
        else if (type.equalsIgnoreCase("PFMAPI_POWERSHELL")) {
            retVal = DataProviderManager.getInstance().isDataCollectedOnce("Public_Folder_Properties", ProviderType.SERVER, orgID);
        }
        else if (type.equalsIgnoreCase("MAPI_EWS")) {
            retVal = DataProviderManager.getInstance().isDataCollectedOnce("Mailbox_Mapi_Ews", ProviderType.SERVER, orgID);
        }
        else {
            retVal = de.getDataCollectedOnce();
        }
        return retVal;
    }
    
    /**
     * Each call builds a new handler instance, and a name not matched below returns null.
     */
    private DependencyHandler createHandler(final String type) {
    	DependencyChecker.logger.log(Level.INFO, "Entering createHandler:" + type);
        DependencyHandler handler = null;
        if (type.equalsIgnoreCase("MAPI")) {
            handler = new MapiDependencyHandler();
        }
        else if (type.equalsIgnoreCase("EMC")) {
            handler = new ExchangeDependencyHandler();
        }
        else if (type.equalsIgnoreCase("OWA")) {
            handler = new OwaDependencyHandler();
        }
        else if (type.equalsIgnoreCase("AUDIT_DC")) {
            handler = new AuditDCDependencyHandler();
        }
        else if (type.equalsIgnoreCase("AUDIT_DC_AUDIT_EXCHANGE")) {
            handler = new AuditDCExchangeDependencyHandler();
        }
        else if (type.equalsIgnoreCase("AUDIT_EXCHANGE")) {
            handler = new AuditExchangeDependencyHandler();
        }
        else if (type.equalsIgnoreCase("POWERSHELL")) {
            handler = new PowerShellDependencyHandler();
        }
        else if (type.equalsIgnoreCase("AUDIT_POWERSHELL")) {
            handler = new AuditPowerShellDependencyHandler();
        }
        else if (type.equalsIgnoreCase("MONITOR_POWERSHELL")) {
            handler = new MonitorPowerShellDependencyHandler();
        }
        else if (type.equalsIgnoreCase("MTL")) {
            handler = new MtlDependencyHandler();
        }
        else if (type.equalsIgnoreCase("AUDIT_POWERSHELL_ORG")) {
            handler = new AuditPowerShellOrgDependencyHandler();
        }
        else if (type.equalsIgnoreCase("DAG_EXCHANGE")) {
            handler = new MonitorDAGDependencyHandler();
        }
        else if (type.equalsIgnoreCase("CLIENT_ACCESS")) {
            handler = new MonitorClientAccessServerHandler();
        }
        else if (type.equalsIgnoreCase("O365")) {
            handler = new O365DependencyHandler();
        }
        else if(type.equalsIgnoreCase("EWS")){
        	handler=new EwsDependencyHandler();
        } else if(type.equalsIgnoreCase("OWA_FAILED_LOGON")){
        	handler=new FailedOwaDependencyHandler();
        } else if(type.equalsIgnoreCase("MONITOR_STORAGE")){
        	handler=new StorageMonitorDependencyHandler();
        }
        return handler;
    }
}
