/*
 * Decides whether data collection can proceed for the Exchange servers chosen for an audit, and
 * throws a ServerDependencyException mapping server ids to ModuleExceptions when it cannot.
 * checkStatus tests each server with getServerStatus, an access lookup and two diagnostic logging
 * lookups, and counts the configured and unadded servers. It may then collapse the map to a single
 * entry keyed 0. isTablesNotEmpty decides whether the all-configured case ends in a no-data entry
 * or in no exception, and its result is stored on the thrown exception.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.datacollection.eventlog.configuration.DiagnosticLoggingConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * The <code>AuditExchangeDependencyHandler</code> class checks whether the
 * selected Exchange Servers are ready for data processing and throws a
 * <code>ServerDependencyException</code> otherwise.
 * <ul>
 * A server is ready if
 * <li>it is added</li>
 * <li>access to it is not denied</li>
 * <li>diagnostic logging is configured for it, when configuration is checked</li>
 * </ul>
 * <p>
 * A <code>ModuleException</code> is added for each individual server.
 * </p>
 * At the end of the iteration over the Exchange Servers, if all servers are
 * unadded, or all are configured but no data has been collected, the
 * per-server exceptions are replaced by one for the whole organisation.
 */

public class AuditExchangeDependencyHandler implements DependencyHandler{
	
	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		try{
			HashMap<Long, ArrayList<Long>> serverList = (HashMap)typeIdMap.get("ExchangeServer");
			boolean isConfig = (Boolean) typeIdMap.get("CONFIG");
			Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
			boolean isOnce = isTablesNotEmpty(arcId);
			int configuredCount = 0;
			int unaddedCount = 0;
			HashMap<Long, ModuleException> serverExceptionList = new HashMap<Long, ModuleException>();
			Iterator serverIdIterator = serverList.keySet().iterator();
			while(serverIdIterator.hasNext()){
				Long serverId = (Long) serverIdIterator.next();
				boolean isDLConfigPS = DiagnosticLoggingConfigurator.isDLConfigured(serverId);
				boolean isDLConfigTab = AuditMonitorProcessor.isDLConfigured(serverId);
				boolean isServerAdded = getServerStatus(serverId);
				boolean isAccess = EventLogServerDBHandler.isExchangeServerAccessDeniedAlone(serverId);
				if(isServerAdded == false){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "SERVER_UNADDED", "ADD", "-1", null, null, orgId, "audit");
					serverExceptionList.put(serverId,me);		
					unaddedCount++;
					continue;
				}
				if (isAccess) {
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "ACCESS_ERROR", "ACCESS_DENIED", "-1", null, null, orgId, "audit");
					serverExceptionList.put(serverId,me);					
					continue;
				}
				// Diagnostic logging counts as configured if the first lookup confirms it;
				// otherwise the second lookup decides, since the inner test reduces to
				// isDLConfigTab being false. A server confirmed only by the second lookup gets a
				// ONE_SERVER entry but still counts as configured.
				if (isConfig && !isDLConfigPS) {
					if (!isDLConfigPS && !isDLConfigTab) {
						ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "DL_CONFIG", "DL", "-1", null, null, orgId, "audit");
						serverExceptionList.put(serverId,me);
						continue;
					} 
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "ONE_SERVER", "DLCONFIGURED", "-1", null, null, orgId, "audit");
					serverExceptionList.put(serverId, me);
					configuredCount++;
					continue;
				}
				// Reached when CONFIG is false or the first lookup confirms logging: the server
				// counts as configured and gets no entry.
				configuredCount++;
			}
			// Because ONE_SERVER servers are counted, the map is cleared whenever no server is
			// unadded, denied or unconfigured. For example, with CONFIG true, server 1 confirmed
			// by the first lookup and server 2 only by the second, the count is 2 of 2, so only a
			// possible NO_DATA entry remains. An empty server map also lands here.
			if (configuredCount == serverList.size()) {
				serverExceptionList = new HashMap<Long, ModuleException>();
				if(!isOnce){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "NO_DATA", "EMPTY_TABLE", "-1", null, null, orgId, "audit");
					serverExceptionList.put(0L, me);
				}
			}
			// The size check keeps an empty server map from matching as 0 of 0, so an empty map
			// ends in NO_DATA or in no exception.
			if (unaddedCount == serverList.size() && serverList.size() != 0) {
				serverExceptionList = new HashMap<Long, ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "ALL_UNADDED", "ADD", "-1", null, null, orgId, "audit");
				serverExceptionList.put(0L, me);
			}
			if(serverExceptionList.size() != 0){
				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
				de.setDataCollectedOnce(isOnce);
				throw de;
			}
		}
		catch(DependencyException de){
			throw de;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
	/**
	 * A server counts as added when the EventLogServer rows for its id with type ExchangeServer
	 * give a size other than -1; any exception gives false.
	 */
	private static boolean getServerStatus(Long serverId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), "ExchangeServer", 0));
			DataObject archiveDO = CommonUtil.getPersistence().get("EventLogServer", criteria);
			boolean retVal = archiveDO.size("EventLogServer") == -1 ? false : true;
			return retVal;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// true if the archive table has rows or more than one live meta table entry exists for it
	private static boolean isTablesNotEmpty(Long arcId) {
		// The table name comes from the archive policy row; any exception in these lookups yields
		// false, which checkStatus treats as no data collected yet.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, 0);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String) arcRow.get("TABLENAME");
			if (CommonUtil.getCount(table, null) > 0) {
				return true;
			}
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, 0));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if (metaDetails.size("ERP_MetaTable") <= 1) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs,String gatheringType) throws Exception {
   return false;		
	}


	@Override
	public String getRegistryValues(String path, String key) {
		return null;
	}


	@Override
	public void updateStatus(HashMap<String, String> inputs) {
		
	}
	
}
