/*
 * Records the health of an external dependency, such as the last status, module, API and error
 * code, at three levels: organisation, server and O365 account. Each update loads the
 * DependencyStatus row for a type together with its child rows through getForPersonality, then
 * inserts or edits the matching child row in that DataObject and saves the whole object.
 * DATA_COLLECTED_ONCE only moves from false to true in these updates; only updateDataCollectedOnce
 * can set it back. The string-based updateStatus hands a map to the DependencyHandler that
 * DependencyChecker returns for the type, and clearExceptions drives that path. The synchronized
 * static methods all share one class lock.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This Class is used to handle the dependency status update queries in DB
 * 
 *
 */
public class DependencyDBHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	/**
	 * Org-level update. The row is matched on ORG_ID inside the DataObject already loaded for this
	 * type, not by a fresh query. Any failure, including a null result from getDependencyData, is
	 * printed and swallowed, so nothing is saved and the caller is not told.
	 */
	public static synchronized void updateStatus(String type, Long orgId, Integer status, String moduleName, String apiName, 
			String errorCode, String userName, String domainName) {
		try{
			logger.log(Level.INFO, "Entering Update Dependency Status");
			DataObject data = getDependencyData(type);
			// A new child row needs the parent's DEPENDENCY_ID to link it to this dependency type.
			Row dependencyStatusRow = data.getFirstRow("DependencyStatus");
			Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
			Criteria crit = new Criteria(Column.getColumn("OrgDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			Row r = data.getRow("OrgDependencyStatus", crit);
			if(r == null) {
				r = new Row("OrgDependencyStatus");
				r.set("DEPENDENCY_ID", dependencyId);
				r.set("ORG_ID", orgId);
				r.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
				r.set("STATUS",status);
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				r.set("USER_NAME",userName);
				r.set("DOMAIN_NAME",domainName);
				// A first report with status 0 starts the flag as true; any other status, for
				// example 1, starts it as false.
				if(status == 0){
					r.set("DATA_COLLECTED_ONCE",true);
				}
				else{
					r.set("DATA_COLLECTED_ONCE",false);
				}
				data.addRow(r);	
			}
			else { 
				// Read before the row is changed so the flag can only be raised, never cleared, by
				// a later status 0.
				boolean oldDataCollectedOnce = (boolean)r.get("DATA_COLLECTED_ONCE");
				r.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				r.set("STATUS", status);
				r.set("USER_NAME",userName);
				r.set("DOMAIN_NAME",domainName);
				if(!oldDataCollectedOnce && status == 0){
					r.set("DATA_COLLECTED_ONCE",true);
				}
				data.updateRow(r);
			}
			// One save call writes either the added row or the changed row.
			CommonUtil.getPersistence().update(data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Server-level update keyed on SERVER_ID. Incoming codes 0, 1 and 2 are reduced to a stored
	 * STATUS of 0 or 1, and the collected flag is set from the same code.
	 */
	public static synchronized void updateServerStatus(String type, Long orgId, Long serverId, Integer status, String moduleName, String apiName, 
			String errorCode,String gatheringType) {
		try{
			EmpUtil.logging(Level.FINE, "Entering Update Depndency Server Status",gatheringType);
			DataObject data = getDependencyData(type);
			Row dependencyStatusRow = data.getRow("DependencyStatus");
			Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			Row r = data.getRow("ServerDependencyStatus", crit);
			if(r == null) {
				r = new Row("ServerDependencyStatus");
				r.set("DEPENDENCY_ID", dependencyId);
				r.set("ORG_ID", orgId);
				r.set("SERVER_ID", serverId);
				r.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				// Worked mapping: 0 gives STATUS 0 and flag true, 1 gives STATUS 1 and flag false,
				// 2 gives STATUS 1 and flag true.
				boolean dataCollectedOnce = (status == 0 || status == 2);
				r.set("STATUS", status == 1 || status == 2 ? 1 : 0);
				r.set("DATA_COLLECTED_ONCE", dataCollectedOnce);
				data.addRow(r);	
			}
			else { 
				boolean oldDataCollectedOnce = (boolean)r.get("DATA_COLLECTED_ONCE");
				r.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				r.set("STATUS", status == 1 || status == 2 ? 1 : 0);
				// Same codes 0 or 2 raise a false flag; an existing true flag is left as it is.
				if(!oldDataCollectedOnce && (status == 0 || status == 2)){
					r.set("DATA_COLLECTED_ONCE",true);
				}
				data.updateRow(r);
			}
			CommonUtil.getPersistence().update(data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one to the server's PRIORITY, for example 3 becomes 4. The read and the write are
	 * separate queries, made one after the other under the class lock.
	 */
	public static synchronized void upatePriority(Long serverId) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Servers"));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			// Going through toString lets whatever numeric type the column returns be parsed as a
			// long.
			Long priority = Long.parseLong(CommonUtil.getPersistenceLite().get(selectQuery).getFirstRow("Servers").get("PRIORITY").toString());
			UpdateQuery updateQuery = new UpdateQueryImpl("Servers");
			updateQuery.setUpdateColumn("PRIORITY", priority+1);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Map-based entry for server errors. It writes only when providerId is present and
	 * canIupdateError allows it. A missing or non-numeric orgId, serverId or status makes parsing
	 * throw here, outside any try block.
	 */
	protected static void updateServerStatus(HashMap<String, String> errorTable,String gatheringType) {
		if(errorTable.get("providerId")!=null && canIupdateError(errorTable.get("clientName"),errorTable.get("serverId"),Long.parseLong(errorTable.get("providerId"))))
			updateServerStatus(errorTable.get("type"), Long.parseLong(errorTable.get("orgId")), Long.parseLong(errorTable.get("serverId")), Integer.parseInt(errorTable.get("status")), errorTable.get("moduleName"), errorTable.get("apiName"), errorTable.get("errorCode"),gatheringType);
	}

	/**
	 * Returns the DependencyStatus rows whose TYPE matches, with their related rows, or null if
	 * the lookup throws.
	 */
	public static DataObject getDependencyData(String type) {
		DataObject data = null;
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria crit = new Criteria(Column.getColumn("DependencyStatus", "TYPE"), type, QueryConstants.EQUAL);
			data = persistence.getForPersonality("DependencyStatus", crit);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Null when no org row exists for this type and orgId, or when the lookup fails.
	 */
	protected static Row getOrgDependencyRow(String type, Long orgId) {
		Row r = null;
		try {
			DataObject data = getDependencyData(type);
			Criteria crit = new Criteria(Column.getColumn("OrgDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			r = data.getRow("OrgDependencyStatus", crit);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Unlike the status updates, this can set the flag to false. It does nothing when the org has
	 * no row yet.
	 */
	public static synchronized void updateDataCollectedOnce(String type, Long orgId, boolean dataCollectedOnce) {
		try{
			DataObject data = getDependencyData(type);
			Criteria crit = new Criteria(Column.getColumn("OrgDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			Row r = data.getRow("OrgDependencyStatus", crit);
			if(r != null) {
				r.set("DATA_COLLECTED_ONCE", dataCollectedOnce);
				data.updateRow(r);
				CommonUtil.getPersistence().update(data);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * O365 update keyed on APP_CONFIG_ID, taken from the "accountId" input. It uses the same
	 * insert-or-update and flag rules as the org-level updateStatus, with status parsed from the
	 * "status" string inside the try block.
	 */
	protected static synchronized void updateO365Status(String type,HashMap<String, String> inputs){
		try{
			logger.log(Level.INFO, "Entering O365 Update Dependency Status");
			DataObject data = getDependencyData(type);
			Row dependencyStatusRow = data.getFirstRow("DependencyStatus");
			Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
			Object accountId = inputs.get("accountId");
			Criteria crit = new Criteria(Column.getColumn("O365DependencyStatus", "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL);
			Row r = data.getRow("O365DependencyStatus", crit);
			String moduleName = inputs.get("moduleName");
			String apiName = inputs.get("apiName");
			String errorCode = inputs.get("errorCode");
			Integer status = Integer.parseInt(inputs.get("status"));

			if(r == null) {
				r = new Row("O365DependencyStatus");
				r.set("DEPENDENCY_ID", dependencyId);
				r.set("APP_CONFIG_ID", accountId);
				r.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
				r.set("STATUS",status);
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				if(status == 0){
					r.set("DATA_COLLECTED_ONCE",true);
				}
				else{
					r.set("DATA_COLLECTED_ONCE",false);
				}
				data.addRow(r);	
			}
			else { 
				boolean oldDataCollectedOnce = (boolean)r.get("DATA_COLLECTED_ONCE");
				r.set("UPDATED_TIME", new Timestamp(System.currentTimeMillis()));
				r.set("MODULE_NAME",moduleName);
				r.set("API_NAME",apiName);
				r.set("ERROR_CODE",errorCode);
				r.set("STATUS", status);
				if(!oldDataCollectedOnce && status == 0){
					r.set("DATA_COLLECTED_ONCE",true);
				}
				data.updateRow(r);
			}
			CommonUtil.getPersistence().update(data);
		}
		catch (Exception e) {
			e.printStackTrace();	
		}
	}

	/**
	 * True when the server and client have no ServerUsedProviders row, or when the stored
	 * PROVIDER_ID equals providerId. For example, stored 5 with 5 passed gives true and with 7
	 * passed gives false. Any exception leaves the result false.
	 */
	private static boolean canIupdateError(String clientName, String serverId, Long providerId) {
		boolean retval = false;
		try{
			Criteria c1 = new Criteria(Column.getColumn("ServerUsedProviders","SERVER_ID"),serverId,QueryConstants.EQUAL);
			c1 = c1.and(new Criteria(Column.getColumn("ServerUsedProviders","CLIENT_NAME"),clientName,QueryConstants.EQUAL));
			DataObject dao = CommonUtil.getPersistence().get("ServerUsedProviders", c1);
			Row row = dao.getRow("ServerUsedProviders");
			if(row==null || Long.parseLong(row.get("PROVIDER_ID").toString())==providerId){
				retval = true;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * String entry point: packs the arguments under fixed keys and lets the handler for the type
	 * do the update. Unlike the other methods, exceptions from the lookup or the handler propagate
	 * to the caller.
	 */
	public static synchronized void updateStatus(String type, String orgID, String moduleName, String apiName, String errorCode, String status, 
			String userName, String domainName,String serverId) throws Exception{
		HashMap<String, String> inputs = new HashMap<>();
		inputs.put("orgId", orgID);
		inputs.put("moduleName", moduleName);
		inputs.put("apiName", apiName);
		inputs.put("errorCode", errorCode);
		inputs.put("status", status);
		inputs.put("userName", userName);
		inputs.put("domainName", domainName);
		inputs.put("serverId", serverId);
		String gatheringType = moduleName;
		DependencyChecker.getInstance().getHandler(type).updateStatus(inputs);
	}

	/**
	 * Collects the names of the org's servers for this dependency type whose stored ERROR_CODE is
	 * "402". The list is empty when none match, and holds only the names gathered so far if a step
	 * throws.
	 */
	public static ArrayList<String> geterrorServerList(Long orgId, String dependencyType,String gatheringType){
		Long size = 0L;
		ArrayList<String> serverList = new ArrayList<String>();
		try{
			EmpUtil.logging(Level.INFO, "geterrorServerList - starts - orgId : "+orgId, gatheringType);
			DataObject data = getDependencyData(dependencyType);
			Row dependencyStatusRow = data.getRow("DependencyStatus");
			Long dependencyId = (Long)dependencyStatusRow.get("DEPENDENCY_ID");
			Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			// Limiting to DEPENDENCY_ID keeps rows of other dependency types out of the result.
			crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "DEPENDENCY_ID"), dependencyId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "ERROR_CODE"), "402", QueryConstants.EQUAL));
			DataObject dao = CommonUtil.getPersistence().get("ServerDependencyStatus", crit);
			Iterator<Row> iter = dao.getRows("ServerDependencyStatus"); 
			while(iter.hasNext()){
				Row row = iter.next();
				Long serverId = (Long) row.get("SERVER_ID");
				String serverName = ExchangeServerUtil.getServerName(serverId, null);
				serverList.add(serverName);
				size++;
			}   
			EmpUtil.logging(Level.INFO,"geterrorServerList - ends - serverList : "+Arrays.toString(serverList.toArray()),gatheringType);
			EmpUtil.logging(Level.INFO,"geterrorServerList - ends - size : "+size,gatheringType);

		}catch(Exception ex){
			ex.printStackTrace();
		}
		return serverList;
	}

	/**
	 * Resets every server row of this type in the org that has the given status by sending status
	 * "0" with null module, API and error code through the handler. Calling updateStatus from here
	 * is allowed because the class lock is reentrant.
	 */
	public static synchronized void clearExceptions(String type,String userName, String domainName, Long orgId, int status){
		try{
			DataObject data = getDependencyData(type);
			// Filtering is skipped entirely when the loaded object holds no server rows.
			if(data.size("ServerDependencyStatus") > 0){
				Criteria crit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "STATUS"), status, QueryConstants.EQUAL));
				Iterator<Row> rows = data.getRows("ServerDependencyStatus", crit);
				while(rows.hasNext()){
					Row r = rows.next();
					// SERVER_ID is passed as text because the handler input map holds only
					// strings.
					updateStatus(type, orgId.toString(),null, null, null, "0", userName, domainName, r.get("SERVER_ID").toString());
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
