/*
 * Keeps per-dependency status records in the database. Each write loads the DependencyStatus data
 * object for a dependency type with getDependencyData, finds or creates the matching organization,
 * server or O365 account row in it, sets the status, error fields and a DATA_COLLECTED_ONCE flag
 * that only turns true, and writes the whole object back through the persistence layer. The
 * row-writing methods are static synchronized, so they share the class lock and one
 * load-modify-write cannot interleave with another. These writers print and swallow their
 * exceptions, and the read helpers return null or an empty list when they fail.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DependencyDBHandler
{
	private static Logger logger=Logger.getLogger("GatheringLogger");

/**
 * Records an organization's status for the given dependency type in OrgDependencyStatus. It
 * creates the row on the first report and overwrites the status and error fields on later ones;
 * status 0 counts as a successful collection. If getDependencyData fails it returns null, and the
 * exception that follows is printed like any other.
 */
public static synchronized void updateStatus(String type,Long orgId,Integer status,String moduleName,String apiName,String errorCode,String userName,String domainName)
 {	try
	{
		logger.log(Level.INFO,"Entering Update Dependency Status");
		DataObject data = getDependencyData(type);
		// The DependencyStatus row for this type supplies the DEPENDENCY_ID that links a new org
		// row to it. If that row is missing, the call fails inside the try and nothing is written.
		Row dependencyStatusRow = data.getFirstRow("DependencyStatus");
		Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
		// Rows are matched on ORG_ID alone, among the related rows already loaded for this type.
		Criteria crit = new Criteria(Column.getColumn("OrgDependencyStatus","ORG_ID"),orgId,0);
		Row r = data.getRow("OrgDependencyStatus",crit);
		if(r == null)
		{
			r = new Row("OrgDependencyStatus");
			r.set("DEPENDENCY_ID",dependencyId);
			r.set("ORG_ID",orgId);
			r.set("UPDATED_TIME",(new java.sql.Timestamp(System.currentTimeMillis())));
			r.set("STATUS",status);
			r.set("MODULE_NAME",moduleName);
			r.set("API_NAME",apiName);
			r.set("ERROR_CODE",errorCode);
			r.set("USER_NAME",userName);
			r.set("DOMAIN_NAME",domainName);
			// A new row is marked as collected only when its first report is a success (status 0).
			if(status.intValue() == 0)
			{
				r.set("DATA_COLLECTED_ONCE",true);
			}
			else
			{
				r.set("DATA_COLLECTED_ONCE",false);
			}
			data.addRow(r);
		}
		else
		{
			boolean oldDataCollectedOnce = (Boolean)r.get("DATA_COLLECTED_ONCE");
			r.set("UPDATED_TIME",(new java.sql.Timestamp(System.currentTimeMillis())));
			r.set("MODULE_NAME",moduleName);
			r.set("API_NAME",apiName);
			r.set("ERROR_CODE",errorCode);
			r.set("STATUS",status);
			r.set("USER_NAME",userName);
			r.set("DOMAIN_NAME",domainName);
			// The flag only moves from false to true here. After any successful report, later
			// failures keep it true: statuses 0 then 1 leave STATUS 1 with DATA_COLLECTED_ONCE
			// true. Only updateDataCollectedOnce can clear it.
			if(!oldDataCollectedOnce && status.intValue() == 0)
			{
				r.set("DATA_COLLECTED_ONCE",true);
			}
			data.updateRow(r);
		}
		// The whole data object, with its added or changed row, is written back in one update.
		CommonUtil.getPersistence().update(data);
	}catch(Exception e)
	{
		e.printStackTrace();
	}
}
	/**
	 * Server-level counterpart of updateStatus, keyed by SERVER_ID within the type's data and
	 * storing ORG_ID alongside. The incoming status is folded into a stored 0/1 value plus the
	 * collected flag, so status 2 is stored as a failure that still sets the flag.
	 */
	public static synchronized void updateServerStatus(String type,Long orgId,Long serverId,Integer status,String moduleName,String apiName,String errorCode)
	{	try
		{
			logger.log(Level.FINE,"Entering Update Depndency Server Status");
			DataObject data = getDependencyData(type);
			Row dependencyStatusRow = data.getRow("DependencyStatus");
			Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverId,0);
			Row r = data.getRow("ServerDependencyStatus",crit);
			if(r == null)
			{
				r = new Row("ServerDependencyStatus");
				r.set("DEPENDENCY_ID",dependencyId);
				r.set("ORG_ID",orgId);
				r.set("SERVER_ID",serverId);
				r.set("UPDATED_TIME",(new java.sql.Timestamp(System.currentTimeMillis())));
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				// Mapping for a new row: status 0 gives STATUS 0 and flag true; 1 gives STATUS 1
				// and flag false; 2 gives STATUS 1 and flag true; any other value, such as 3,
				// gives STATUS 0 and flag false.
				boolean dataCollectedOnce=(status.intValue() == 0 || status.intValue() == 2);
				r.set("STATUS",( (status.intValue() == 1 || status.intValue() == 2) ? 1 : 0));
				r.set("DATA_COLLECTED_ONCE",dataCollectedOnce);
				data.addRow(r);
			}
			else
			{
				boolean oldDataCollectedOnce = (Boolean)r.get("DATA_COLLECTED_ONCE");
				r.set("UPDATED_TIME",(new java.sql.Timestamp(System.currentTimeMillis())));
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				r.set("STATUS",( (status.intValue() == 1 || status.intValue() == 2) ? 1 : 0));
				// As with organizations, an existing row's flag only turns true, here on status 0
				// or 2, and never back to false.
				if(!oldDataCollectedOnce && (status.intValue() == 0 || status.intValue() == 2) )
				{
					r.set("DATA_COLLECTED_ONCE",true);
				}
				data.updateRow(r);
			}
			CommonUtil.getPersistence().update(data);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	protected static void updateServerStatus(HashMap<String,String> errorTable)
	{
		// Writes only when a providerId is present and canIupdateError allows it. Because of the
		// short-circuit, orgId, serverId and status are parsed only in that case, and a
		// non-numeric value then throws out of this method instead of being swallowed.
		if (errorTable.get("providerId") != null
				&& canIupdateError(errorTable.get("clientName")
						, errorTable.get("serverId")
						, Long.parseLong(errorTable.get("providerId")))) {
			updateServerStatus(errorTable.get("type"), Long.valueOf(Long.parseLong(errorTable.get("orgId"))), Long.valueOf(Long.parseLong(errorTable.get("serverId"))), Integer.valueOf(Integer.parseInt(errorTable.get("status"))), errorTable.get("moduleName"), errorTable.get("apiName"), errorTable.get("errorCode"));
		}
	}
		/**
		 * Loads the DependencyStatus personality for one TYPE; the other methods read the
		 * OrgDependencyStatus, ServerDependencyStatus and O365DependencyStatus rows from this
		 * object. Returns null if the load fails, so a caller's first dereference throws inside
		 * its own try block.
		 */
		public static DataObject getDependencyData(String type)
		{
			DataObject data = null;
			try
			{
				Persistence persistence = CommonUtil.getPersistence();
				Criteria crit = new Criteria(Column.getColumn("DependencyStatus","TYPE"),type,0);
				data = persistence.getForPersonality("DependencyStatus",crit);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return data;
		}
		/**
		 * Returns the organization's row for the type, or null when there is none or the load
		 * fails. Unlike the writers, it is not synchronized and saves nothing.
		 */
		protected static Row getOrgDependencyRow(String type,Long orgId)
		{
			Row r = null;
			try
			{
				DataObject data = getDependencyData(type);
				Criteria crit = new Criteria(Column.getColumn("OrgDependencyStatus","ORG_ID"),orgId,0);
				r = data.getRow("OrgDependencyStatus",crit);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return r;
		}
	/**
	 * Overrides the org row's collected flag in either direction. When the organization has no
	 * row, nothing is created or written.
	 */
	public static synchronized void updateDataCollectedOnce(String type,Long orgId,boolean dataCollectedOnce)
	{
		try
		{
			DataObject data = getDependencyData(type);
			Criteria crit = new Criteria(Column.getColumn("OrgDependencyStatus","ORG_ID"),orgId,0);
			Row r = data.getRow("OrgDependencyStatus",crit);
			if(r != null)
			{
				r.set("DATA_COLLECTED_ONCE",dataCollectedOnce);
				data.updateRow(r);
				CommonUtil.getPersistence().update(data);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
/**
 * O365 counterpart of updateStatus, keyed by APP_CONFIG_ID taken from the accountId entry, with
 * the other fields read from the same map. A missing or non-numeric status makes Integer.parseInt
 * throw; the exception is caught, so nothing is written. The flag follows the same rule as for
 * organizations.
 */
protected static synchronized void updateO365Status(String type,HashMap<String,String> inputs)
{
	try
	{
		logger.log(Level.INFO,"Entering O365 Update Dependency Status");
		DataObject data = getDependencyData(type);
		Row dependencyStatusRow = data.getFirstRow("DependencyStatus");
		Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
		Object accountId = inputs.get("accountId");
		Criteria crit = new Criteria(Column.getColumn("O365DependencyStatus","APP_CONFIG_ID"),accountId,0);
		Row r = data.getRow("O365DependencyStatus",crit);
		String moduleName = inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		if(r == null)
		{
			r = new Row("O365DependencyStatus");
			r.set("DEPENDENCY_ID",dependencyId);
			r.set("APP_CONFIG_ID",accountId);
			r.set("UPDATED_TIME",(new java.sql.Timestamp(System.currentTimeMillis())));
			r.set("STATUS",status);
			r.set("MODULE_NAME",moduleName);
			r.set("API_NAME",apiName);
			r.set("ERROR_CODE",errorCode);
			if(status.intValue() == 0)
			{
				r.set("DATA_COLLECTED_ONCE",true);
			}
			else
			{
				r.set("DATA_COLLECTED_ONCE",false);
			}
			data.addRow(r);
		}
		else
		{
			boolean oldDataCollectedOnce = (Boolean)r.get("DATA_COLLECTED_ONCE");
			r.set("UPDATED_TIME",(new java.sql.Timestamp(System.currentTimeMillis())));
			r.set("MODULE_NAME",moduleName);
			r.set("API_NAME",apiName);
			r.set("ERROR_CODE",errorCode);
			r.set("STATUS",status);
			if(!oldDataCollectedOnce && status.intValue() == 0)
			{
				r.set("DATA_COLLECTED_ONCE",true);
			}
			data.updateRow(r);
		}
		CommonUtil.getPersistence().update(data);
	}catch(Exception e)
	{
		e.printStackTrace();
	}
}
    /**
     * Decides whether a provider may record an error for a server. It is true when no
     * ServerUsedProviders row exists for this server and client, or when the stored PROVIDER_ID
     * equals providerId; it is false when another provider is stored or the lookup fails. For
     * example, a stored 7 permits provider 7 and blocks provider 8.
     */
    private static boolean canIupdateError(String clientName, String serverId, Long providerId) {
        boolean retval = false;
        try {
            Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders", "SERVER_ID"), serverId, 0);
            c1 = c1.and(new Criteria(Column.getColumn("ServerUsedProviders", "CLIENT_NAME"), clientName, 0));
            DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1);
            Row row = dao.getRow("ServerUsedProviders");
            // Only the first matching row is checked. The stored id goes through toString and
            // parseLong, so it is compared numerically.
            if (row == null || Long.parseLong(row.get("PROVIDER_ID").toString()) == providerId) {
                retval = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }

	/**
	 * Packs its arguments under the keys a handler's updateStatus(HashMap) reads
	 * (ExchangeDependencyHandler reads orgId, serverId and status) and hands them to the handler
	 * for type. Failures here propagate to the caller. The class lock is reentrant, so the
	 * handler's nested call back into updateServerStatus does not block.
	 */
	public static synchronized void updateStatus(String type, String orgID, String moduleName, String apiName,
                                                 String errorCode, String status, String userName, String domainName, String serverId) throws Exception {
		HashMap<String, String> inputs = new HashMap<String, String>();
		inputs.put("orgId", orgID);
		inputs.put("moduleName", moduleName);
		inputs.put("apiName", apiName);
		inputs.put("errorCode", errorCode);
		inputs.put("status", status);
		inputs.put("userName", userName);
		inputs.put("domainName", domainName);
		inputs.put("serverId", serverId);
		DependencyChecker.getInstance().getHandler(type).updateStatus(inputs);
	}

	/**
	 * Lists the names, resolved through ExchangeServerUtil, of the organization's servers whose
	 * ServerDependencyStatus row for this dependency type carries error code 402. On failure it
	 * returns the names gathered so far, possibly an empty list.
	 */
	public static ArrayList<String> geterrorServerList(Long orgId,String dependencyType)
	{
		Long size = 0l;
		ArrayList<String> serverList = new ArrayList();
		try
		{
			logger.log(Level.INFO,"geterrorServerList - starts - orgId : "+orgId);
			DataObject data = getDependencyData(dependencyType);
			Row dependencyStatusRow = data.getRow("DependencyStatus");
			Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgId,0);
			crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus","DEPENDENCY_ID"),dependencyId,0));
			crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus","ERROR_CODE"),"402",0));
			DataObject dao = CommonUtil.getPersistence().get("ServerDependencyStatus", crit);
			Iterator iter = dao.getRows("ServerDependencyStatus");
			while(iter.hasNext())
			{
				Row row = (Row)iter.next();
				Long serverId = (Long)row.get("SERVER_ID");
				String serverName = ExchangeServerUtil.getServerName(serverId);
				serverList.add(serverName);
				size++;
			}
			logger.log(Level.INFO,"geterrorServerList - ends - serverList : "+Arrays.toString(serverList.toArray()));
			logger.log(Level.INFO,"geterrorServerList - ends - size : "+size);
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return serverList;
	}
	/**
	 * Rewrites each server row of the organization that has the given STATUS. For each row it
	 * reports status 0 with no module, API or error code through updateStatus, using that row's
	 * server id. Rows written by updateServerStatus hold STATUS 0 or 1, so passing 1 selects the
	 * ones recorded as failures.
	 */
	public static synchronized void clearExceptions(String type,String userName,String domainName,Long orgId,int status)
	{	try
		{
			DataObject data = getDependencyData(type);
			// Skips the scan when no server rows are loaded for the type.
			if(data.size("ServerDependencyStatus") >0 )
			{
				Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgId,0);
				crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus","STATUS"),status,0));
				Iterator<Row> rows =  data.getRows("ServerDependencyStatus", crit);
				while(rows.hasNext())
				{
					Row r = rows.next();
					updateStatus(type,orgId.toString(),null,null,null,"0",userName,domainName,r.get("SERVER_ID").toString());
				}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	
}
