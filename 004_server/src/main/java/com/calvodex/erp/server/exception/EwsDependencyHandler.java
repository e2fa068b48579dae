/*
 * Checks and repairs the EWS prerequisites of an organization's servers, storing each failure as a
 * ServerDependencyStatus row through DependencyDBHandler and raising it as a ModuleException.
 * checkActions picks one check by a type string: .Net then EWS presence, logon credentials, room
 * calendar permission, or mailbox full-access permission. Each check either clears the matching
 * error rows to status 0 through updateStatus or writes a status 1 row and throws. checkActions
 * wraps such a throw in a ServerDependencyException keyed by server. checkStatus reads the stored
 * rows back, marks DATA_COLLECTED_ONCE, and throws one ServerDependencyException for every server
 * whose status is nonzero. The two permission checks call the POWERSHELL handler's checkWinRm
 * action first, then try the connection servers from getConnectionServer one by one until a run
 * succeeds.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to handle dependency checks for EWS based operations and exceptions.
 * The EWS based operations need EWS installation and .Net installation.
 *  <code>EWSDotnetnotinstalled</code> will be thrown when .Net is not installed.
 *  <code>EWSnotinstalled</code> will be thrown when EWS is not installed.
 *  
 * The EWS based operations need valid logon credentials.
 *  <code>EWSlogonfailure</code> will be thrown when the login information is wrong.
 * 
 * EWS installation is detected through the registry value.
 *  It will be read from the registry key <code>9B6DF9E910F040747B64C9785D6DF13D</code> under <code>SOFTWARE\\Classes\\Installer\\Products\\</code>
 * 
 * Calendar permission on room mailboxes is configured through PowerShell.
 *   <code>EWSnotenoughpermissionfailure</code> will be thrown if it cannot be set.
 *    
 * Full access permission on mailboxes is configured through PowerShell.
 *   <code>EWSnofullaccessFailure</code>, <code>EWSnofullaccessFailure-Role</code> or
 *   <code>EWSMbxnofullaccessFailure</code> will be thrown if it cannot be set.
 */
public class EwsDependencyHandler implements DependencyHandler
{
   	/**
   	 * Static and shared by every instance; all log lines of this handler go to the GatheringLogger
   	 * logger.
   	 */
   	private static Logger logger = Logger.getLogger("GatheringLogger");
   	/**
   	 * Set to true after the first installation attempt in isewsinstalled and never reset in this
   	 * class, so the installer runs at most once while the class stays loaded, across all
   	 * organizations and instances.
   	 */
   	private static boolean isEwstry=false;
	/**
	 * Checks the EWS dependency status rows and throws a {@link ServerDependencyException} for failed servers.
	 * @param orgId
	 * @throws Exception
	 */
	@Override
	public void checkStatus(Long orgId, HashMap inputMap) throws Exception 
	{
		// Reads the organization's EWS status rows, optionally narrowed to one server by
		// inputMap's SERVER_ID, marks DATA_COLLECTED_ONCE on qualifying rows, and collects one
		// ModuleException per failed server. Example: rows for server 1 with STATUS 1 and server 2
		// with STATUS 0 give a map holding only server 1, and that map is thrown inside a
		// ServerDependencyException.
		logger.log(Level.INFO,"EwsDependencyHandler::checkStatus begins,ORGID:" + orgId);
		Map<Long,ModuleException> serverExceptionList=null;
		try{
			Iterator<Row> rows = null;Object serverID=null;
			Object tblName=null;String tablename=null;
			// Stays true when no TableName is given, so in that case only the API names listed in
			// the condition below cause the collected-once mark.
			boolean isEmpty = true;
			if(inputMap!=null){
				tblName=inputMap.get("TableName");
				if(tblName!=null){
					tablename=tblName.toString();
				}
				serverID = inputMap.get("SERVER_ID");
			}
			Criteria orgIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"), orgId,QueryConstants.EQUAL);
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
			// Adding the server criterion to the organization criterion limits the rows to that
			// one server within the organization.
			if(serverID!=null){
			Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverID,QueryConstants.EQUAL);
			orgIdCrit = orgIdCrit.and(serverIdCrit);
			}
			rows = data.getRows("ServerDependencyStatus", orgIdCrit);
			if(tablename!=null){
				// Fetches at most one UNIQUE_ID, highest first, from the named table, only to
				// learn whether that table holds any rows at all.
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tablename));
				sq.addSelectColumn(Column.getColumn(tablename, "UNIQUE_ID"));
				SortColumn sortcolumn = new SortColumn(Column.getColumn(tablename, "UNIQUE_ID"),false);
				sq.addSortColumn(sortcolumn);
				sq.setRange(new Range(0, 1));
				DataObject roomDO=CommonUtil.getPersistence().get(sq);
				if(roomDO.isEmpty()){
					isEmpty=true;
				}else{
					isEmpty=false;
				}
			}
			// Only servers the organization currently has are counted; a status row for any other
			// server id is skipped without being marked or reported.
			ArrayList<Long> serverIdList = ExchangeServerUtil.getServerIds(orgId); 
			while(rows.hasNext())
			{
				Row r = rows.next();
				if(r!=null){
					
					Long server = (Long) r.get("SERVER_ID");
					if(!serverIdList.contains(server)){
						continue;
					}
					String apiName = (String) r.get("API_NAME");
					if(apiName!=null){
						logger.log(Level.INFO,"EwsDependencyHandler::Error API:"+apiName);
						// When the named table has rows, every row with an API name is marked;
						// when it is empty or no table was named, only rows with one of these API
						// names are marked.
						if(!isEmpty||apiName.equalsIgnoreCase("ewsnotenoughpermission")||apiName.equalsIgnoreCase("ewsnotenoughpermissionfailure")||apiName.equalsIgnoreCase("EWSnofullaccess")||apiName.equalsIgnoreCase("EWSnofullaccessFailure")||apiName.equalsIgnoreCase("EWSnofullaccesspf")||apiName.equalsIgnoreCase("ewslogonfailure")||apiName.equalsIgnoreCase("ewsnotavailable")||apiName.equalsIgnoreCase("tlsnotavailable")||apiName.equalsIgnoreCase("NoMailboxSelected")){ //marking data as collected once.
							r.set("DATA_COLLECTED_ONCE", true);
							// updateRow changes the in-memory DataObject only; the persistence
							// update after the loop is what writes the marks.
							data.updateRow(r);
						}
					
					}
					Integer status = (Integer) r.get("STATUS");
					// A null STATUS would fail on unboxing here, so each status row is expected to
					// carry a value.
					if(status!=0)
					{
						// The map is created lazily, so a null map after the loop means that no
						// server failed.
						if(serverExceptionList==null){
							serverExceptionList = new HashMap<Long, ModuleException>();
						}
						String moduleName = (String) r.get("MODULE_NAME");
						String errorCode = (String) r.get("ERROR_CODE");
						
						ModuleException me = ModuleExceptionFactory.getException("EWS", moduleName, apiName, errorCode,null,null, orgId, null);
						// Keyed by server, so if one server has several failing rows, the last one
						// read replaces the earlier ones.
						serverExceptionList.put(server, me);
					}
				}
				
			}
			// Writes the DATA_COLLECTED_ONCE marks whether or not an exception follows.
			CommonUtil.getPersistence().update(data);
			if(serverExceptionList!=null)
			{
				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
				// This looks for any row of this organization in the EWS dependency data with
				// DATA_COLLECTED_ONCE true.
				Criteria dataCollectedOnceCrit =  new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, QueryConstants.EQUAL);
				dataCollectedOnceCrit = dataCollectedOnceCrit.and(new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL));
				Row r = data.getRow("ServerDependencyStatus",dataCollectedOnceCrit );
				// The lookup runs on the data just marked in memory, so rows marked during this
				// call count toward the flag.
				de.setDataCollectedOnce(r != null);
				throw de;
			}
		}catch(DependencyException de){
			throw de;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Validates the inputs.
	 * checkEWS - checks whether .Net and EWS are installed.
	 * checkCredentials - Check the credentials.(UserName,Password,Domain name)
	 * configureRoompermission - configure calendar permission on the room mailboxes.
	 * configureMbxPermission - configure full access permission on the mailboxes.
	 */
	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs,String gatheringType) throws Exception 
	{
		// Each check helper either returns true or throws a ModuleException, so a failing check
		// normally comes out as the ServerDependencyException built in the catch below, not as
		// false. An unknown type returns false.
		boolean retVal = false;
		boolean isews = false;
		boolean isdotnet = false;
		// inputs must hold a numeric orgId; a missing or bad value fails here, before the try, so
		// that exception is not converted.
		Long orgId = Long.parseLong(inputs.get("orgId").toString());
		// Stays 0 for checkCredentials, so a logon failure is keyed under server 0 in the
		// exception map.
		Long serverID = 0L;
		Map<Long,ModuleException> depArrayList = null;
		try{
			logger.log(Level.INFO,"Entering checkActions for EWS Dependency:"+type);
			if(type.equals("checkEWS"))
			{
				if(inputs.get("serverID")==null){

					// With no serverID given, the server that last recorded this error is used, or
					// a default server if none did.
					serverID=getErrorServerID("EWSDotnetnotinstalled", orgId);
				}
				else
				{
					serverID = (Long) inputs.get("serverID");
				}
		
				isdotnet = isdotnetinstalled(orgId,serverID);// check for .net framework installed
				
				if(isdotnet==true)
				{
					// Reached only when .Net is present, because isdotnetinstalled throws
					// otherwise; the server is looked up again, this time under the
					// EWSnotinstalled error.
					if(inputs.get("serverID")==null){
					serverID=getErrorServerID("EWSnotinstalled", orgId);
					}
					else
					{
						serverID = (Long) inputs.get("serverID");
					}
					isews = isewsinstalled(orgId, serverID); // check for EWS registry entry
				}
					
				// In practice this is true whenever both helpers return, since either helper
				// throws instead of returning false.
				if(isews && isdotnet)
				{
					retVal = true;
				}
				else
				{
					retVal = false;
				}
					
			}
			else if (type.equals("checkCredentials"))
			{
				retVal = validateCredentials(orgId, (String)inputs.get("userName"), (String)inputs.get("domainName"), (String)inputs.get("password"));    // check for UserName, domain and password are correct.
			}
			else if (type.equals("configureRoompermission")) //configure roompermission
			{
				if(inputs.get("serverID")==null){
					serverID=getErrorServerID("EWSnotenoughpermission", orgId);
					}
					else
					{
						serverID = (Long) inputs.get("serverID");
					}
				retVal = configureRoompermission(orgId, serverID);
				
			}
			else if (type.equals("configureMbxPermission")) //configure mailbox access permission
			{
				if(inputs.get("serverID")==null){
				serverID=getErrorServerID("EWSnofullaccess", orgId);
				}
				else
				{
					serverID = (Long) inputs.get("serverID");
				}
				retVal = configureMbxPermission(orgId, serverID);
				
			}
		}catch(ModuleException me){
			// The exception is keyed by the server id chosen above, which can be null when
			// getErrorServerID found no server.
			if(depArrayList==null){
				depArrayList = new HashMap<Long, ModuleException>();
			}
			depArrayList.put(serverID, me);
			DependencyException de = new ServerDependencyException(orgId, depArrayList);
			Criteria serverIDCri = new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria orgID = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dao = DependencyDBHandler.getDependencyData("EWS");
			// Unlike checkStatus, the flag here is true when any EWS status row exists for this
			// organization and server, whatever its DATA_COLLECTED_ONCE value.
			Row r = dao.getRow("ServerDependencyStatus", orgID.and(serverIDCri));
			de.setDataCollectedOnce(r!=null);
			throw de;
		
			
		}catch(Exception e){
			// Other exceptions are printed, and the method returns retVal as it stood, which is
			// false unless a check had already returned.
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns, for the organization's non-deleted servers whose SERVER_VERSION starts with 14. or
	 * 15., the SERVER_NAME values when serUri is 0 or the CONNECTION_URI values when it is 1; any
	 * other serUri gives an empty list. Callers run it twice and pair the two lists by position,
	 * so both reads must return rows in the same order. A query failure is printed and returns
	 * whatever was collected up to that point.
	 */
	private List<String> getConnectionServer(Long orgID, int serUri) {
		List<String> retVal = new ArrayList<String>();
		Criteria crit = null;
		try {
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_NAME"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "CONNECTION_URI"));

			crit = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"14.",QueryConstants.STARTS_WITH);

			crit = crit.or(new Criteria(Column.getColumn("Servers", "SERVER_VERSION"),"15.", QueryConstants.STARTS_WITH));
			// The two version prefixes are joined first, and the result is then narrowed by
			// DELETED and ORG_ID.
			crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL));
			sqServer.setCriteria(crit);
			Iterator iterator = CommonUtil.getPersistence().get(sqServer).getRows("Servers");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				if(serUri==0) {
					String name = (String) row.get("SERVER_NAME");
					retVal.add(name);
				}
				if(serUri==1) {
					String uri = (String) row.get("CONNECTION_URI");
					retVal.add(uri);
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Checks whether EWS is installed, trying the installation once if it is not.
	 * @param orgID
	 * @return true if EWS is installed
	 * @throws Exception 
	 */
	private boolean isewsinstalled(Long orgID, Long serverID) throws Exception
	{
		// Asks the EMC handler, not this one, for ProductName under the fixed installer product
		// key; any non-empty result counts as installed.
		String isews = DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Classes\\Installer\\Products\\9B6DF9E910F040747B64C9785D6DF13D", "ProductName");
		boolean retVal = false;
		boolean ewstry = false;
		if(isews.isEmpty()==false)
		{
			retVal = true;


		}
		// The installer is attempted only when the value is missing and isEwstry is still false;
		// later calls fall straight through to the error below.
		if((isews.isEmpty()==true) && (isEwstry == false))
		{
			logger.log(Level.INFO,"Going to try EWS installation since isews is empty and Ewstry = "+isEwstry);
			ewstry = CustomReport.runewsexe();// try the EWS installation once
			logger.log(Level.INFO,"Completed EWS installation with retval:"+ewstry);
			// Set before the result is checked, so a failed installation is never retried either.
			isEwstry = true;
			if(ewstry==true)
			{
				retVal = true;
			}
		}
		// On success, every failing EWSnotinstalled row of the organization, on any server, is
		// reset to status 0 with a null module, API and error code through updateStatus.
		if(retVal==true)//reset error
		{
			logger.log(Level.INFO,"EWSDependencyHandler:: reset ews error");
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
			Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
			while(rows.hasNext())
			{
				Row row=(Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0)
				{		
					String moduleName = (String) row.get("MODULE_NAME");
					String errorCode = (String) row.get("ERROR_CODE");
					String apiName = (String) row.get("API_NAME");
					Long serID=(Long) row.get("SERVER_ID");
					if(apiName.equalsIgnoreCase("EWSnotinstalled"))
					{
						HashMap<String, String> dbInputs = new HashMap<String, String>();
						dbInputs.put("orgId", orgID.toString());
						dbInputs.put("moduleName", null);
						dbInputs.put("apiName", null);
						dbInputs.put("errorCode", null);
						dbInputs.put("status", "0");		
						dbInputs.put("serverId", serID.toString());
						DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
					}
					
				}
			}
			// Persists the fetched data object; the status resets above are written separately by
			// DependencyDBHandler through updateStatus.
			CommonUtil.getPersistence().update(data);
		}
		if(retVal==false)//setting error
		{
			 // Records status 1 and code 801 for the requested server before throwing, so
			 // checkStatus reports it later.
			 DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NOT_INSTALLED", "EWSnotinstalled", "801", null);
	    	 throw  ModuleExceptionFactory.getException("EWS", "EWS_NOT_INSTALLED", "EWSnotinstalled", "801",null,null, orgID, null);
		}
		return retVal;
	}
	/**
	 * Validates the credentials is correct.
	 * @param orgID
	 * @return true if the credentials are valid
	 * @throws Exception 
	 */
	private boolean validateCredentials(Long orgID, String userName, String domainName, String password) throws Exception
	{
		// Returns true or throws. Invalid credentials throw the 803 logon failure without writing
		// a status row, unlike the .Net and EWS checks.
		boolean retVal = true;
	
		if(!CredentialUtil.validateAndUpdateCredential(domainName,userName,password,orgID,null))//validating EWS credentials
		{
			retVal = false;
			throw  ModuleExceptionFactory.getException("EWS", "EWS_LOGON_FAILURE", "EWSlogonfailure", "803",null,null, orgID, null);
		}
		// After a good logon, failing EWSlogonfailure rows of the organization are cleared on
		// every server, not only on one.
		logger.log(Level.INFO,"EWSDependencyHandler:: reset logon failure error");
		DataObject data = DependencyDBHandler.getDependencyData("EWS");
		Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
		while(rows.hasNext())
		{
			Row row=(Row) rows.next();
			Integer status = (Integer) row.get("STATUS");
			if(status!=0)
			{		
			String moduleName = (String) row.get("MODULE_NAME");
			String errorCode = (String) row.get("ERROR_CODE");
			String apiName = (String) row.get("API_NAME");
			Long serverID=(Long) row.get("SERVER_ID");
			if(apiName.equalsIgnoreCase("EWSlogonfailure"))
			{
				HashMap<String, String> dbInputs = new HashMap<String, String>();
				dbInputs.put("orgId", orgID.toString());
				dbInputs.put("moduleName", null);
				dbInputs.put("apiName", null);
				dbInputs.put("errorCode", null);
				dbInputs.put("status", "0");		
				dbInputs.put("serverId", serverID.toString());
				DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
			}
			}
		}
		return retVal;
	}
	/**
	 * Check the .Net is Installed or not.
	 * @param orgID
	 * @return true if .Net is installed
	 * @throws Exception
	 */
	private boolean isdotnetinstalled(Long orgID, Long serverID) throws Exception
	{
		// Configurator is called with null and never receives orgID or serverID; those two only
		// choose where the 800 error row is written and which organization's rows are cleared.
		boolean retVal = true;
		boolean dotNetInstalled =Configurator.isDotNetInstalled(null);

		if(!dotNetInstalled)
		{
			retVal=false;
			// The error row is written first and then thrown, so the stored status and the
			// exception agree.
			DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "DOT_NET_AVAILABILITY", "EWSDotnetnotinstalled", "800", null);
			throw  ModuleExceptionFactory.getException("EWS", "DOT_NET_AVAILABILITY", "EWSDotnetnotinstalled", "800",null,null, orgID, null);
			
		}
		logger.log(Level.INFO,"EWSDependencyHandler:: reset dotnet error");
		DataObject data = DependencyDBHandler.getDependencyData("EWS");
		Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
		while(rows.hasNext())
		{
			Row row=(Row) rows.next();
			Integer status = (Integer) row.get("STATUS");
			if(status!=0)
			{		
			String moduleName = (String) row.get("MODULE_NAME");
			String errorCode = (String) row.get("ERROR_CODE");
			String apiName = (String) row.get("API_NAME");
			Long serID=(Long) row.get("SERVER_ID");
			// Only EWSDotnetnotinstalled rows are reset; other failing rows of the organization
			// keep their status.
			if(apiName.equalsIgnoreCase("EWSDotnetnotinstalled"))
			{
				HashMap<String, String> dbInputs = new HashMap<String, String>();
				dbInputs.put("orgId", orgID.toString());
				dbInputs.put("moduleName", null);
				dbInputs.put("apiName", null);
				dbInputs.put("errorCode", null);
				dbInputs.put("status", "0");		
				dbInputs.put("serverId", serID.toString());
				DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
			}
			}
		}
		return retVal;
	}


	/**
	 * Updates the status.
	 */
	@Override
	public void updateStatus(HashMap<String, String> inputs) 
	{
		// orgId, serverId and status must be numeric strings; a missing or bad one throws
		// NumberFormatException. Example: status "0" with null moduleName, apiName and errorCode,
		// as the reset loops in this class pass, stores status 0 with null names for that server
		// under EWS.
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName = inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		DependencyDBHandler.updateServerStatus("EWS", orgId, serverId, status, moduleName, apiName, errorCode, null);
	}
	
	/**
	 * Returns the server ID recorded for the given API error, or a default Exchange server.
	 * @return server ID
	 */
	private Long getErrorServerID(String api, Long orgID)
	{
		// Prefers the server on the organization's status row for this API. Otherwise it falls
		// back to a server with version 15., then 14., then any server of the organization.
		// Returns null when no server is found or a query fails.
		logger.log(Level.INFO,"EWSDependencyHandler::getErrorServerID begins::" + api);
		Long retVal = null;
		try {
		DataObject data = DependencyDBHandler.getDependencyData("EWS");
		Criteria c1 = new Criteria(Column.getColumn("ServerDependencyStatus","API_NAME"), api,QueryConstants.EQUAL);
		Criteria c2 = new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"), orgID,QueryConstants.EQUAL); 
		// getRow yields a single row even if several servers recorded this API, so the server
		// chosen then depends on the row order in the data object.
		Row row = data.getRow("ServerDependencyStatus",c1.and(c2));
		if(row!=null){
			retVal = (Long) row.get("SERVER_ID"); 
		}else{
			logger.log(Level.INFO,"EWSDependencyHandler::getErrorServerID get Default server");
			  //get default exchange server.
			Criteria crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "15.", QueryConstants.STARTS_WITH);
			Map<Long, Float> servers = ExchangeServerUtil.getServers(crit1, orgID, null);
			if(servers.isEmpty()){
			crit1 = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "14.", QueryConstants.STARTS_WITH);
			servers = ExchangeServerUtil.getServers(crit1, orgID, null);
			}
			if(servers.isEmpty()){
				crit1 = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
				servers = ExchangeServerUtil.getServers(crit1, orgID, null);
				}
			Iterator serversKey = servers.keySet().iterator(); //taking the first server.
			// Which key comes first depends on the map that ExchangeServerUtil returns; an empty
			// map leaves retVal null.
			while (serversKey.hasNext()) {
				retVal=(Long) serversKey.next();
				break;
			}
		}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		logger.log(Level.INFO,"EWSDependencyHandler::getErrorServerID ends::" + retVal);
		return retVal;
		

	}
	
	/**
	 * Configuring calendar permission on room mailboxes.
	 * @param orgID
	 * @param serverID
	 * @return boolean
	 */
	private boolean configureRoompermission(Long orgID, Long serverID) {
		// Runs checkWinRm, gathers the credentials and the room mailbox addresses, then runs the
		// calendar permission command on each connection server in turn until a run reports no
		// POWERSHELL severity. A DependencyException, such as one from checkWinRm, is handled
		// below and ends in a return of false.
		logger.log(Level.INFO, "EWSDependencyHandler::configureRoompermission begins:");
		boolean retVal = false;
		try {
			HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
			dependencyInput.put("orgId", orgID);
			dependencyInput.put("serverID", serverID);
			DependencyChecker.getInstance().getHandler("POWERSHELL", null).checkActions("checkWinRm", dependencyInput, null);
			List<String> connectionServerList = getConnectionServer(orgID, 0);
			List<String> connectionUriList = getConnectionServer(orgID, 1);
			Iterator iterator = connectionServerList.iterator();
			Iterator uriiterator = connectionUriList.iterator();

			// An empty list is only logged; the loop below then never runs, so retVal stays false
			// and leads to the 806 error.
			if (connectionServerList.size() == 0) {
				logger.log(Level.INFO, "No connection servers for Powershell avaliable");
				retVal = false;
			}
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
			String user = credentialMap.get("userName");
			String passWord = null;
			if (user != null) {
				passWord = credentialMap.get("password");
			}
			String domain = credentialMap.get("domainName");

			Properties credentials = new Properties();
			// Without stored credentials, these Properties stay empty and only the user name below
			// is filled in, from the logged-on user or else a single space.
			if (user != null) {
				credentials.put("USER_NAME", user);
				credentials.put("DOMAIN_NAME", domain);
				credentials.put("PASSWORD", passWord);
			}

			if (user == null) 
			{
				logger.log(Level.INFO, "EWS SetCalendarPermission: Product running with null credentials. Hence going to take logon username");
				user = MapiUtil.getUserName();
				if (user == null)
				{
					logger.log(Level.INFO, "EWS SetCalendarPermission: Still username is null.");
					user = " ";
				}
			}

			NativeException ne = null;
			String severity = null;

			SelectQuery rq = new SelectQueryImpl(Table.getTable("Mailbox"));
			rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			rq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
				
			Criteria c = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
			// The mailboxes sent to the command are the managed, non-deleted ones whose
			// RECIPIENT_TYPE_DETAILS equals the literal 16.
			c = c.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 16, QueryConstants.EQUAL));
			rq.setCriteria(c);
			DataObject mailboxDO = CommonUtil.getPersistence().get(rq);
			ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
			Iterator<Row> rmiterator = mailboxDO.getRows("Mailbox");
			while (rmiterator.hasNext()) {
				Row row = rmiterator.next();
				mailboxDNArrayList.add((String) row.get("MAILBOX_EMAIL"));
			}

			String[] mbxarray = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
			
			while (iterator.hasNext()) {
				// A fresh NativeException for each server, so one server's failure does not carry
				// into the next server's check.
				ne = new NativeException();
				String connectionServer = (String) iterator.next();
				// The URI iterator advances in step with the name iterator, so the two lists must
				// match in order and length.
				String connectionUri = (String) uriiterator.next();
				PSNativeHandler.setCalendarpermissionPS(connectionServer, connectionUri, credentials, ne, domain, user, mbxarray);
				severity = ne.getSeverityLevel("POWERSHELL");
				if (severity == null) {
					retVal = true;
					break;
				}
			}

			// Stale EWSnotenoughpermission and EWSnotenoughpermissionfailure rows are cleared
			// whether or not the call succeeded. A new failure is written afterwards, so this loop
			// does not clear it.
			logger.log(Level.INFO, "EWSDependencyHandler:: reset not enough permission error:"+retVal);
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
			Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
			while(rows.hasNext())
			{
				Row row=(Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0)
				{		
				String moduleName = (String) row.get("MODULE_NAME");
				String errorCode = (String) row.get("ERROR_CODE");
				String apiName = (String) row.get("API_NAME");
				Long serID=(Long) row.get("SERVER_ID");
				if(apiName.equalsIgnoreCase("EWSnotenoughpermission")||apiName.equalsIgnoreCase("EWSnotenoughpermissionfailure"))
				{
					HashMap<String, String> dbInputs = new HashMap<String, String>();
					dbInputs.put("orgId", orgID.toString());
					dbInputs.put("moduleName", null);
					dbInputs.put("apiName", null);
					dbInputs.put("errorCode", null);
					dbInputs.put("status", "0");		
					dbInputs.put("serverId", serID.toString());
					DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
				}
				}
			}
			if(retVal==false)//seting error
			{
				 // Written for the requested server, even though the command may have been tried
				 // on several connection servers.
				 DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NOT_ENOUGH_PERMISSION_FAILURE", "EWSnotenoughpermissionfailure", "806", null);//setting error status for particular server
		    	 throw  ModuleExceptionFactory.getException("EWS", "EWS_NOT_ENOUGH_PERMISSION_FAILURE", "EWSnotenoughpermissionfailure", "806",null,null, orgID, null);
			}
		} catch (DependencyException ex) {
			// On this path only EWSnotenoughpermission rows are cleared, then the 806 error row is
			// written; the method returns false instead of throwing.
			retVal = false;
			ex.printStackTrace();
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
            try {
				Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
				while(rows.hasNext())
				{
					Row row=(Row) rows.next();
					Integer status = (Integer) row.get("STATUS");
					if(status!=0)
					{		
					String moduleName = (String) row.get("MODULE_NAME");
					String errorCode = (String) row.get("ERROR_CODE");
					String apiName = (String) row.get("API_NAME");
					Long serID=(Long) row.get("SERVER_ID");
					if(apiName.equalsIgnoreCase("EWSnotenoughpermission"))
					{
						HashMap<String, String> dbInputs = new HashMap<String, String>();
						dbInputs.put("orgId", orgID.toString());
						dbInputs.put("moduleName", null);
						dbInputs.put("apiName", null);
						dbInputs.put("errorCode", null);
						dbInputs.put("status", "0");		
						dbInputs.put("serverId", serID.toString());
						DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
					}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NOT_ENOUGH_PERMISSION_FAILURE", "EWSnotenoughpermissionfailure", "806", null);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.INFO, "EWSDependencyHandler::configureRoompermission ends with retval:"+retVal);
		return retVal;
	}

	/**
	 * Configuring Mailbox access permission to all users in an organisation. 
	 * @param orgID
	 * @param serverID
	 * @return boolean
	 */
	private boolean configureMbxPermission(Long orgID, Long serverID) {
		// On an organization's first run (IS_FIRST_TIME true), grants server-level access on the
		// mailbox servers and assigns a role. Later runs grant access only on the mailboxes listed
		// in AccessDeniedMbx. Each connection server is tried until one run leaves both the
		// POWERSHELL and POWERSHELLPERMISSION severities null.
		logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission Begins...");
		boolean retVal = false;
		String[] mbxArray = null; String[] serverArray = null;
		try {
			HashMap<String, Object> dependencyInput = new HashMap<String, Object>();
			dependencyInput.put("orgId", orgID);
			dependencyInput.put("serverID", serverID);
			DependencyChecker.getInstance().getHandler("POWERSHELL", null).checkActions("checkWinRm", dependencyInput, null);
			List<String> connectionServerList = getConnectionServer(orgID, 0);
			List<String> connectionUriList = getConnectionServer(orgID, 1);
			Iterator iterator = connectionServerList.iterator();
			Iterator uriiterator = connectionUriList.iterator();

			if (connectionServerList.size() == 0) {
				logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - No connection servers for Powershell avaliable");
				retVal = false;
			}
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
			String user = credentialMap.get("userName");
			String passWord = null;
			if (user != null) {
				passWord = credentialMap.get("password");
			}
			String domain = credentialMap.get("domainName");

			Properties credentials = new Properties();
			if (user != null) 
			{
				credentials.put("USER_NAME", user);
				credentials.put("DOMAIN_NAME", domain);
				credentials.put("PASSWORD", passWord);
			}

			if (user == null) 
			{
				logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - Product running with null credentials. Hence going to take logon username");
				user = MapiUtil.getUserName();
				if (user == null)
				{
					logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - Still username is null.");
					user = " ";
				}
			}

			NativeException ne = null;
			String severity = null;
			String permSeverity = null;
			ArrayList<String> serverArrayList = new ArrayList<String>();
			// Mailbox servers are collected for each of these version strings in turn, and the map
			// values, not the keys, are passed to the command.
			String[] serverVersions = {"8", "14.0", "14.1"};
			for(int i=0; i<3;i++){
				Map<String, String> mailboxServers = ExchangeServerUtil.getMailboxServers(orgID, serverVersions[i]);
				Iterator serverItr = mailboxServers.entrySet().iterator();
				while(serverItr.hasNext()) {
				  	Map.Entry mapEntry = (Map.Entry) serverItr.next();
				  	serverArrayList.add(mapEntry.getValue().toString());
				}
			}

			if (serverArrayList.size() != 0) {
				serverArray = serverArrayList.toArray(new String[serverArrayList.size()]);
			}
			ArrayList<String> mbxArrayList = new ArrayList<String>();
			// mbxArray stays null when no access-denied mailboxes exist, and it is passed as it is
			// in the later-run call.
			mbxArrayList = getmailbox(orgID);
			if (mbxArrayList.size() != 0) {
				mbxArray = mbxArrayList.toArray(new String[mbxArrayList.size()]);
			}

			Criteria criteria = new Criteria(Column.getColumn("Organizations","ORG_ID"), orgID, QueryConstants.EQUAL);
			DataObject dataDO = CommonUtil.getPersistence().get("Organizations", criteria);
			Row orgRow = dataDO.getRow("Organizations");
			// Read once before the loop, so the same branch is taken for every connection server
			// in this call; a missing organization row fails here.
			boolean isFirstTime = (Boolean) orgRow.get("IS_FIRST_TIME");

			// A non-empty list means the role assignment step still needs to run.
			List<Long> serverIds = OrgSettingsUtil.getServerIds("2010SP2_AND_ABOVE");

			while (iterator.hasNext()) 
			{
				ne = new NativeException();
				String connectionServer = (String) iterator.next();
				String connectionUri = (String) uriiterator.next();

				if (isFirstTime) 
				{
					if (serverArray != null) 
					{
						PSNativeHandler.setMbxPermissionPS(connectionServer, connectionUri, credentials, ne, domain, user, serverArray, null);
						severity = ne.getSeverityLevel("POWERSHELL");
						if (severity == null) 
						{
							// Nulling the array after success skips the server-level step on any
							// later connection server.
							serverArray = null;
						}
					}
					if (serverIds.size() != 0) 
					{
						PSNativeHandler.assignRolePermissionPS(connectionServer, connectionUri, credentials, ne, domain, user);
						permSeverity = ne.getSeverityLevel("POWERSHELLPERMISSION");
						if (permSeverity == null) 
						{
							// Removes one entry only, so the role step keeps running on later
							// servers until the list is empty.
							serverIds.remove(0);
						}
					}
				} 
				else 
				{
					PSNativeHandler.setMbxPermissionPS(connectionServer, connectionUri, credentials, ne, domain, user, null, mbxArray);
				}
				// Both commands in this pass share ne, so a failure from either step keeps this
				// server from counting as a success.
				severity = ne.getSeverityLevel("POWERSHELL");
				permSeverity = ne.getSeverityLevel("POWERSHELLPERMISSION");
				if (severity == null && permSeverity == null) 
				{
					// Success clears IS_FIRST_TIME and empties the organization's AccessDeniedMbx
					// rows, so the next call takes the mailbox path with only the rows added after
					// this point.
					orgRow.set("IS_FIRST_TIME", false);
					dataDO.updateRow(orgRow);
					CommonUtil.getPersistence().update(dataDO);
					deleteFromTable(orgID);
					retVal = true;
					break;
				}
			}
			logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission - After commandlet execution - retVal :"+retVal);
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
			Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
			while(rows.hasNext())
			{
				Row row=(Row) rows.next();
				Integer status = (Integer) row.get("STATUS");
				if(status!=0)
				{		
				String moduleName = (String) row.get("MODULE_NAME");
				String errorCode = (String) row.get("ERROR_CODE");
				String apiName = (String) row.get("API_NAME");
				Long serID=(Long) row.get("SERVER_ID");
				// Only EWSnofullaccess rows are cleared here; the failure rows written below are
				// left as they are.
				if(apiName.equalsIgnoreCase("EWSnofullaccess"))
				{
					HashMap<String, String> dbInputs = new HashMap<String, String>();
					dbInputs.put("orgId", orgID.toString());
					dbInputs.put("moduleName", null);
					dbInputs.put("apiName", null);
					dbInputs.put("errorCode", null);
					dbInputs.put("status", "0");		
					dbInputs.put("serverId", serID.toString());
					DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
				}
				}
			}
			if(retVal == false){//setting error
				// ne belongs to the last server tried, or is null if no server was tried. Example:
				// on a first run whose last attempt reported ERROR_CODE 888, the role failure 888
				// is stored and thrown; any other code gives 889, and a later run always gives
				// 887.
				Hashtable hash = (ne != null) ? ne.getCriticalError() : null;
				String errorCode  = (hash != null) ? (String) hash.get("ERROR_CODE") : null;
				if(isFirstTime)	{
					if("888".equals(errorCode)){
			    		DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_ROLE_FAILURE", "EWSnofullaccessFailure-Role", "888", null);
			    		throw  ModuleExceptionFactory.getException("EWS", "EWS_NO_FULL_ACCESS_PERMISSION_ROLE_FAILURE", "EWSnofullaccessFailure-Role", "888",null,null, orgID, null);
					}
			    	 DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_FAILURE", "EWSnofullaccessFailure", "889", null);
			    	 throw  ModuleExceptionFactory.getException("EWS", "EWS_NO_FULL_ACCESS_PERMISSION_FAILURE", "EWSnofullaccessFailure", "889",null,null, orgID, null);
				}
				DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_MBX_FAILURE", "EWSMbxnofullaccessFailure", "887", null);
				throw  ModuleExceptionFactory.getException("EWS", "EWS_NO_FULL_ACCESS_PERMISSION_MBX_FAILURE", "EWSMbxnofullaccessFailure", "887",null,null, orgID, null);
			}
		}catch (DependencyException ex) {
			// As in configureRoompermission, only EWSnofullaccess rows are cleared on this path,
			// then the 889 row is written, and false is returned instead of throwing.
			retVal = false;
			ex.printStackTrace();
			DataObject data = DependencyDBHandler.getDependencyData("EWS");
			try {
				Iterator rows=data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
				while(rows.hasNext())
				{
					Row row=(Row) rows.next();
					Integer status = (Integer) row.get("STATUS");
					if(status!=0)
					{		
					String moduleName = (String) row.get("MODULE_NAME");
					String errorCode = (String) row.get("ERROR_CODE");
					String apiName = (String) row.get("API_NAME");
					Long serID=(Long) row.get("SERVER_ID");
					if(apiName.equalsIgnoreCase("EWSnofullaccess"))
					{
						HashMap<String, String> dbInputs = new HashMap<String, String>();
						dbInputs.put("orgId", orgID.toString());
						dbInputs.put("moduleName", null);
						dbInputs.put("apiName", null);
						dbInputs.put("errorCode", null);
						dbInputs.put("status", "0");		
						dbInputs.put("serverId", serID.toString());
						DependencyChecker.getInstance().getHandler("EWS", null).updateStatus(dbInputs);
					}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	DependencyDBHandler.updateServerStatus("EWS", orgID, serverID, 1, "EWS_NO_FULL_ACCESS_PERMISSION_FAILURE", "EWSnofullaccessFailure", "889", null);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		logger.log(Level.INFO, "EWSDependencyHandler::configureMbxPermission Ends - retval:"+retVal);
		return retVal;
	}

	/**
	 * Reads the organization's AccessDeniedMbx MAILBOX_ID values and joins them with commas; for
	 * example, ids 12, 15 and 20 become "12,15,20". It then resolves them to addresses through
	 * CustomReport.getMbxEmailfromID. No ids, or a failure, gives an empty list.
	 */
	public ArrayList getmailbox(Long orgID) 
	{
		ArrayList<String> mbxEmailList = new ArrayList<String>();
		ArrayList<Long> mbxIdlList = new ArrayList<Long>();
		Criteria c1;
		try{
			c1=new Criteria(Column.getColumn("AccessDeniedMbx","ORG_ID"),orgID, QueryConstants.EQUAL);
			DataObject mbxDO = CommonUtil.getPersistence().get("AccessDeniedMbx", c1); 
			Iterator<Row> iterator = mbxDO.getRows("AccessDeniedMbx");
			while (iterator.hasNext())
			{
				Row row = iterator.next();
				mbxIdlList.add((Long) row.get("MAILBOX_ID"));
			}
			String mbxIds="";
			for(Iterator<Long> it=mbxIdlList.iterator();it.hasNext();){
				mbxIds += it.next();
				if(it.hasNext()) mbxIds +=",";
			}
			if(!mbxIds.equals("")){
				mbxEmailList = CustomReport.getMbxEmailfromID(mbxIds);  
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mbxEmailList;
	}
	/**
	 * Loads every AccessDeniedMbx row, deletes those of the given organization from the loaded
	 * data and persists the result; any failure is printed and ignored.
	 */
	public void deleteFromTable(Long orgID) 
	    {
		   try {
			DataObject daObj = CommonUtil.getPersistence().get("AccessDeniedMbx", (Criteria ) null);
			daObj.deleteRows("AccessDeniedMbx", new Criteria(Column.getColumn("AccessDeniedMbx", "ORG_ID"), orgID, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(daObj); 
			} catch (Exception e) {
		   e.printStackTrace();
		}
	    }
	/**
	 * Returns a single space whatever path and key are given. A space is not empty under
	 * String.isEmpty, so a caller testing isEmpty, as isewsinstalled does with the EMC handler's
	 * result, would treat it as a value.
	 */
	@Override
	public String getRegistryValues(String path, String key)
	{
	    return " ";// registry lookup is not done by this handler
	}
}
