/*
 * Checks, for one organisation, whether each Exchange server listed for an archive policy is ready
 * for audit collection, and reports any problems by throwing a ServerDependencyException.
 * checkStatus reads the server map, the CONFIG flag and ARCHIVE_ID from typeIdMap. It classifies
 * each server through getServerStatus, the access lookup and the two diagnostic-logging lookups,
 * then collapses the per-server map when every server is configured or every server is unadded.
 * isTablesNotEmpty decides whether data has been collected, which selects the NO_DATA case and is
 * stored on the thrown exception. The other interface methods do nothing.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class AuditExchangeDependencyHandler implements DependencyHandler  
{
	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public String getRegistryValues(String path, String key)
	{
		return null;
	}

	@Override
	public void updateStatus(HashMap<String, String> inputs)
	{
	}


	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception
	{
		return false;
	}
	
	@Override
	public void checkStatus(Long orgId,HashMap typeIdMap)throws Exception
	{
		try{
			HashMap<Long,ArrayList<Long>> serverList = (HashMap<Long,ArrayList<Long>>)typeIdMap.get("ExchangeServer");
			boolean isConfig = (Boolean)typeIdMap.get("CONFIG");
			Long arcId = (Long)typeIdMap.get("ARCHIVE_ID");
			// Computed once before the loop, because it feeds both the NO_DATA decision and
			// setDataCollectedOnce on the thrown exception.
			boolean isOnce = isTablesNotEmpty(arcId);
			int configuredCount = 0,unaddedCount=0;
			HashMap<Long,ModuleException> serverExceptionList = new HashMap<Long,ModuleException>();
			// Each server gets at most one map entry, taken from the first case that matches: not
			// added, then access denied, then diagnostic logging. For example, a server that is
			// both unadded and access-denied gets only SERVER_UNADDED.
			for(Iterator<Long> serverIdIterator = serverList.keySet().iterator();serverIdIterator.hasNext();){
				Long serverId = serverIdIterator.next();
				boolean isDLConfigPS = DiagnosticLoggingConfigurator.isDLConfigured(serverId);
				boolean isDLConfigTab = AuditMonitorProcessor.isDLConfigured(serverId);
				boolean isServerAdded = getServerStatus(serverId);
				boolean isAccess = EventLogServerDBHandler.isExchangeServerAccessDeniedAlone(serverId);
				if (!isServerAdded){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "SERVER_UNADDED", "ADD", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
					unaddedCount++;
				}
				else if (isAccess){
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "ACCESS_ERROR", "ACCESS_DENIED", "-1", null,null,orgId);
					serverExceptionList.put(serverId, me);
				}
				else{
					// When CONFIG is false, the logging flags are ignored, and an added,
					// accessible server counts as configured without any map entry.
					if (isConfig)
					{
						// Either lookup reporting diagnostic logging as configured is enough to
						// take the configured branch.
						if (!(isDLConfigPS || isDLConfigTab))
						{
							ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "DL_CONFIG", "DL", "-1", null,null,orgId);
							serverExceptionList.put(serverId, me);
						}
						else{
							// A configured server still gets a ONE_SERVER entry, so when only some
							// servers are ready, the thrown exception carries these entries next
							// to the errors.
							ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "ONE_SERVER", "DLCONFIGURED", "-1",null,null,orgId);
							serverExceptionList.put(serverId, me);
							configuredCount++;
						}
					}
					else
					{
						configuredCount++;
					}
				}
			}
			// When every server counted as configured, the per-server entries are dropped, and the
			// only possible report is NO_DATA under key 0, when no data has been collected. An
			// empty server map also lands here, since 0 equals 0.
			if (configuredCount == serverList.size())
			{
				serverExceptionList = new HashMap<Long,ModuleException>();
				if (!isOnce)
				{
					ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "NO_DATA", "EMPTY_TABLE", "-1",null,null,orgId);
					serverExceptionList.put(0L, me);
				}
			}
			// ALL_UNADDED replaces whatever was built so far, and the size guard keeps an empty
			// server map from reaching it.
			if(unaddedCount==serverList.size() &&serverList.size()!=0)
			{
				serverExceptionList = new HashMap<Long,ModuleException>();
				ModuleException me = ModuleExceptionFactory.getException("AUDIT_EXCHANGE", "ALL_UNADDED", "ADD", "-1", null,null,orgId);
				serverExceptionList.put(0L, me);
			}
			// Throwing is how problems are reported; a normal return means there is nothing to
			// report.
			if (serverExceptionList.size() != 0) {
				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
				de.setDataCollectedOnce(isOnce);
				throw de;
			}
		}
		catch(DependencyException de)
		{
			throw de; 
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	//To check the Server is added or not
	private static boolean getServerStatus(Long serverId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), "ExchangeServer", QueryConstants.EQUAL));
			DataObject archiveDO = CommonUtil.getPersistence().get("EventLogServer", criteria);
			// The server counts as added unless the fetched DataObject reports -1 for
			// EventLogServer. A query failure gives false, which checkStatus reads as unadded.
			boolean retVal = !(archiveDO.size("EventLogServer") == -1);
			return retVal;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Resolves the policy's TABLENAME and returns true as soon as that table has rows. Otherwise
	 * it returns true only if ERP_MetaTable holds more than one non-deleted entry for that name.
	 * Any exception gives false.
	 */
	private static boolean isTablesNotEmpty(Long arcId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcId, QueryConstants.EQUAL);
			DataObject archiveDO = CommonUtil.getPersistence().get("ArchivePolicy", criteria);
			Row arcRow = archiveDO.getRow("ArchivePolicy");
			String table = (String)arcRow.get("TABLENAME");
			if (CommonUtil.getCount(table,null)>0)
				return true;
			
			criteria = new Criteria(Column.getColumn("ERP_MetaTable", "TABLE_NAME"), table, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));
			DataObject metaDetails = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if (metaDetails.size("ERP_MetaTable")<=1)
				return false;
			else
				return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
