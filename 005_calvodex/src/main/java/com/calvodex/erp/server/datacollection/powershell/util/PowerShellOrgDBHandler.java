/*
 * Reads and updates per-organisation PowerShell audit settings in the PowerShellOrg table, picks
 * usable Exchange servers from the Servers table, and maintains the AdminAuditLogCmdLets list.
 * Every method is static and builds a Criteria on a key column such as ORG_ID or SCHEDULE_ID
 * before calling CommonUtil.getPersistence(). getScheduleID and saveTime reuse getPSOrgDAO, and
 * getConfiguredOrgDetails hands the schedule to PowerShellServerDBHandler to add the fetch
 * interval. Apart from getPSOrgDAO, getAuditOrgDAO and getScheduleID, the methods catch
 * exceptions, print the stack trace and return a default such as an empty map, 0, false or "".
 * Callers therefore cannot tell a failure from a missing row.
 */
package com.calvodex.erp.server.datacollection.powershell.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class PowerShellOrgDBHandler {

	/**
	 * Loads the PowerShellOrg rows filtered on the given org id. Exceptions are passed to the
	 * caller, and an org with no row gives an empty DataObject that callers check with isEmpty or
	 * a null row.
	 */
	public static DataObject getPSOrgDAO(Long orgId) throws Exception {
		DataObject dao = null;

		Criteria orgCri = new Criteria(Column.getColumn("PowerShellOrg","ORG_ID"), orgId, 0);
		dao = CommonUtil.getPersistence().get("PowerShellOrg", orgCri);

		return dao;
	}

	/**
	 * Same lookup as getPSOrgDAO, keyed on SCHEDULE_ID instead, so code holding only a schedule id
	 * can reach the org's PowerShellOrg row.
	 */
	public static DataObject getAuditOrgDAO(Long scheduleId) throws Exception {
		DataObject auditOrgDAO = null;

		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("PowerShellOrg","SCHEDULE_ID"), scheduleId, 0);
		auditOrgDAO = CommonUtil.getPersistence().get("PowerShellOrg", scheduleIDCriteria);

		return auditOrgDAO;
	}

	/**
	 * Maps SERVER_NAME to CONNECTION_URI for non-deleted, admin-enabled servers of the org whose
	 * version is above 14 and that have CAS, HUB or Mailbox installed. A later row with the same
	 * name overwrites the earlier URI.
	 */
	public static HashMap<String, String> getServerUriMap(Long orgId) {
		HashMap<String, String> serverNames= new HashMap<String, String>();
		try {
			Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			Criteria delCric = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
			delCric = delCric.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));//only for Active Servers

			DataObject dao = CommonUtil.getPersistence().get("Servers", c.and(delCric));
			Iterator<Row> iter = dao.getRows("Servers");

			while(iter.hasNext()){
				Row row = iter.next();
				String serverVersionStr = (String)row.get("SERVER_VERSION");
				Integer serverRole= (Integer) row.get("SERVER_ROLE");
				// The version string is parsed as a float. "14.3" gives 14.3 and passes the > 14
				// test, while "14" gives 14.0 and fails it. A null or non-numeric version throws
				// here.
				float serverVersion = new Float(serverVersionStr);
				if(serverVersion > 14 && //No I18N
						(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr) ||
								ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr) ||
								ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr))){
					String serverName = (String)row.get("SERVER_NAME");
					String connUri= (String) row.get("CONNECTION_URI");
					serverNames.put(serverName, connUri);
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return serverNames;
	}
	
	/**
	 * To get Servers Map for particular cmdlet server version
	 * @param orgId
	 * @param cmdletServerVersion
	 * @return serverNames
	 */
	public static HashMap<String, String> getServerUriMap(Long orgId, String cmdletServerVersion) {
		// Same server query as the one-argument overload, except that the version window depends
		// on the prefix of cmdletServerVersion.
		HashMap<String, String> serverNames= new HashMap<String, String>();
		try {
			Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			Criteria delCric = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
			delCric = delCric.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));//only for Active Servers

			DataObject dao = CommonUtil.getPersistence().get("Servers", c.and(delCric));
			Iterator<Row> iter = dao.getRows("Servers");

			while(iter.hasNext()){
				Row row = iter.next();
				String serverVersionStr = (String)row.get("SERVER_VERSION");
				Integer serverRole= (Integer) row.get("SERVER_ROLE");
				float serverVersion = new Float(serverVersionStr);
				
				// A "14" prefix keeps only versions strictly between 14 and 15. "14.3" is kept,
				// while "14" and "15.0" are dropped.
				if (cmdletServerVersion != null && cmdletServerVersion.startsWith("14")) {//No i18N
					if (serverVersion > 14 && serverVersion < 15 && //No i18N
							(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr) ||
									ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr) ||
									ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr))) {
						String serverName = (String) row.get("SERVER_NAME");
						String connUri = (String) row.get("CONNECTION_URI");
						serverNames.put(serverName, connUri);
					}
				} else if (cmdletServerVersion != null && cmdletServerVersion.startsWith("15")) {//No i18N
					if (serverVersion >= 15 && //No i18N
							(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr) ||
									ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr) ||
									ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr))) {
						String serverName = (String) row.get("SERVER_NAME");
						String connUri = (String) row.get("CONNECTION_URI");
						serverNames.put(serverName, connUri);
					}
				} else {
					// A null or other prefix falls back to the plain > 14 rule of the one-argument
					// overload. That rule admits both 14.x and 15+ servers.
					if(serverVersion > 14 && //No I18N
							(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr) ||
									ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr) ||
									ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr))){
						String serverName = (String) row.get("SERVER_NAME");
						String connUri= (String) row.get("CONNECTION_URI");
						serverNames.put(serverName, connUri);
					}
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return serverNames;
	}

	/**
	 * Counts servers with the same filters as getServerUriMap(orgId), but counts rows rather than
	 * distinct names. Two rows sharing a SERVER_NAME count as 2 here but give one map entry there.
	 * On a failure it returns the count reached so far.
	 */
	public static Long getConnectionServerListSize(Long orgId) {
		Long size = 0L;
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getConnectionServerListSize starts - orgId : "+orgId);
			Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
			Criteria delCric = new Criteria(Column.getColumn("Servers", "DELETED"), false, 0);
			delCric = delCric.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, 0));//only for Active Servers

			DataObject dao = CommonUtil.getPersistence().get("Servers", c.and(delCric));
			Iterator<Row> iter = dao.getRows("Servers");

			while(iter.hasNext()){
				Row row = iter.next();
				String serverVersionStr = (String)row.get("SERVER_VERSION");
				Integer serverRole= (Integer) row.get("SERVER_ROLE");
				float serverVersion = new Float(serverVersionStr);
				if(serverVersion > 14 && //No I18N
						(ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.CAS, serverVersionStr) ||
								ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.HUB, serverVersionStr) ||
								ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersionStr))){
					size++;
				}
			}
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getConnectionServerListSize ends - size : "+size);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return size;
	}

	/**
	 * Get the schedule id from DB
	 * @return the schedule id, or null if the org has no PowerShellOrg row
	 * @throws Exception 
	 */
	public static Long getScheduleID(Long orgId) throws Exception {
		// Exceptions from the lookup propagate. When several rows exist, only the first row's
		// SCHEDULE_ID is returned.
		DataObject dataObj = getPSOrgDAO(orgId);
		Long retVal = null;
		if(!dataObj.isEmpty()){	
			Row serverRow = dataObj.getFirstRow("PowerShellOrg");
			retVal = (Long) serverRow.get("SCHEDULE_ID");
		}
		return retVal;
	}

	/**
	 * Enable
	 */
	public static void enable(Long orgId) {
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.enable orgId= "+orgId);
			// Sets ADMIN_STATUS true on the org's PowerShellOrg rows in one update query. Failures
			// are only printed, so the caller gets no signal.
			UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");

			updateQuery.setUpdateColumn("ADMIN_STATUS",true);

			updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0));
			CommonUtil.getPersistence().update(updateQuery);
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.enable ends..");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Enable for bulk organizations
	 */
	public static void enable(Criteria crit) {
		// Bulk variant of enable. When crit is null no criteria is set on the query, so the update
		// carries no filter.
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.disable crit starts");
			UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");

			updateQuery.setUpdateColumn("ADMIN_STATUS",true);
			if (crit != null) {
				updateQuery.setCriteria(crit);
			}
			CommonUtil.getPersistence().update(updateQuery);
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.disable crit ends..");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Disable
	 */
	public static void disable(Long orgId) {
		// Mirror of enable(Long): writes ADMIN_STATUS false for the org's rows and swallows
		// failures.
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.disable starts");
			UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");

			updateQuery.setUpdateColumn("ADMIN_STATUS",false);

			updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0));
			CommonUtil.getPersistence().update(updateQuery);
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.disable ends..");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Disable for bulk organizations
	 */
	public static void disable(Criteria crit) {
		// Bulk variant of disable. As in enable(Criteria), a null crit leaves the update query
		// without a filter.
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.disable crit starts");
			UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");

			updateQuery.setUpdateColumn("ADMIN_STATUS",false);
			if (crit != null) {
				updateQuery.setCriteria(crit);
			}
			CommonUtil.getPersistence().update(updateQuery);
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.disable crit ends..");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns hours and minutes into one minute count and pushes it to the org's periodic scheduler.
	 * For example, 2 hours and 30 minutes becomes 150 with UNIT_OF_TIME "Minutes".
	 */
	public static void saveTime (Long hours, Long minutes, Long orgId) {
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.saveTime starts");
			DataObject psoDAO = getPSOrgDAO(orgId);
			Row row = psoDAO.getRow("PowerShellOrg");
			// Computed before the row check, so a null hours or minutes fails on unboxing and is
			// caught even when the org has no row.
			Long timePeriod = (hours*60L) + minutes;
			// With no PowerShellOrg row there is no SCHEDULE_ID to update, and nothing is changed.
			if(row != null) {

				HashMap schedulerPropsMap = new HashMap();
				schedulerPropsMap.put("SCHEDULE_ID",(Long)row.get("SCHEDULE_ID"));	//No I18N
				schedulerPropsMap.put("TIME_PERIOD", timePeriod);	//No I18N
				schedulerPropsMap.put("UNIT_OF_TIME", "Minutes");

				ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
			}
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.saveTime ends");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * whether to Show PowerShellOrgConfiguration ??
	 */
	public static Boolean showPowerShellOrgConfig(Long orgId) {
		// Returns true only when at least one PowerShellOrg row exists for the org. A count
		// failure returns false.
		try {
			if(CommonUtil.getCount("PowerShellOrg", new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0))>0) {
				return true;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Collects display fields from the org's first PowerShellOrg row into a Hashtable. With no
	 * row, or on any exception, the table comes back empty or partly filled.
	 */
	public static Hashtable getConfiguredOrgDetails(Long orgId) {
		Hashtable retVal = new Hashtable();
		try {
			EmpUtil.log(Level.FINE, "PowerShellOrgDBHandler.getConfiguredOrgDetails starts orgId = "+orgId);
			DataObject dao = getPSOrgDAO(orgId);
			if(dao != null && !dao.isEmpty() && dao.size("PowerShellOrg")> 0){	//No I18N
				Row row = dao.getFirstRow( "PowerShellOrg");
				// Hashtable rejects null values, so the optional columns are put only when
				// present. ADMIN_STATUS, ORG_ID and IS_CONFIGURED below are put without a check,
				// and a null there throws and ends filling at that point.
				if (row.get("STATUS") != null) {//No I18N
					retVal.put("STATUS", row.get("STATUS"));//No I18N
				}
				if (row.get("ERROR_CODE") != null) {//No I18N
					retVal.put("ERROR_CODE", row.get("ERROR_CODE"));//No I18N
				}
				if (row.get("LAST_READ_TIME") != null) {//No I18N
					String lastReadTime = (String) row.get("LAST_READ_TIME");//No I18N
					String timeZone = CommonUtil.getSymParameter("TIMEZONE"); //No i18N
					// LAST_READ_TIME is converted by TimeUtil only when the TIMEZONE parameter
					// equals "GMT", ignoring case. Otherwise the stored string is returned as is.
					if (timeZone.equalsIgnoreCase("GMT")) { //No i18N
						lastReadTime = TimeUtil.getDateFromTimeStamp(lastReadTime, timeZone);
					}
					retVal.put("LAST_READ_TIME", lastReadTime);//No I18N
				}
				retVal.put("ADMIN_STATUS", row.get("ADMIN_STATUS"));//No I18N
				retVal.put("ORG_ID", row.get("ORG_ID"));//No I18N
				retVal.put("IS_CONFIGURED", row.get("IS_CONFIGURED"));//No I18N

				// Passes the same table with this row's SCHEDULE_ID so the interval details are
				// added into retVal.
				PowerShellServerDBHandler.getEventFetchInterval(retVal, row.get("SCHEDULE_ID"));
			}
			EmpUtil.log(Level.FINE, "PowerShellOrgDBHandler.getConfiguredOrgDetails ends");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Returns two lists from every AdminAuditLogCmdLets row: the cmdlet names in row order with
	 * duplicates kept, and the union of their comma-separated parameters.
	 */
	public static Hashtable getAdminAuditLogCmdParams() {
		Hashtable retVal = new Hashtable();
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getAdminAuditLogCmdParams starts");
			DataObject dao = CommonUtil.getPersistence().get("AdminAuditLogCmdLets", (Criteria)null);//No i18N
			ArrayList cmdletList = new ArrayList();
			ArrayList cmdparaList = new ArrayList();

			Iterator iter = dao.getRows("AdminAuditLogCmdLets");//No i18N
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				cmdletList.add(row.get("CMDLETS"));
				String tempPara = (String)row.get("CMDLETS_PARAMETER");
				// The split does not trim, so "A, B" yields " B", which is a different entry from
				// "B". Rows "A,B" and "B,C" produce [A, B, C] after the contains check below.
				String[] tempList = tempPara.split(",");//No i18N
				for(String paraName:tempList){
					if(!cmdparaList.contains(paraName))
						cmdparaList.add(paraName);
				}
			}

			// Both lists are stored only after the loop. A row with a null CMDLETS_PARAMETER
			// throws during the split and leaves retVal empty.
			retVal.put("CMDLETS", cmdletList);
			retVal.put("CMDLETS_PARAMETER", cmdparaList);
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getAdminAuditLogCmdParams ends");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Writes IS_CONFIGURED for the org's rows in one update query, and swallows failures.
	 */
	public static void setIsConfigured(Long orgId, Boolean config) {
		try {
			EmpUtil.log(Level.FINE,"PowerShellOrgDBHandler.setIsConfigured starts - orgId="+orgId+" config="+config);//No I18N
			UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellOrg");//No I18N

			updateQuery.setUpdateColumn("IS_CONFIGURED",config);//No I18N

			updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0));//No I18N
			CommonUtil.getPersistence().update(updateQuery);

			EmpUtil.log(Level.FINE, "PowerShellOrgDBHandler.setIsConfigured ends");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false when there is no row or the read fails. When the row exists but IS_CONFIGURED
	 * is null, it returns null, not false.
	 */
	public static Boolean getIsConfigured(Long orgId) {
		Boolean retVal = false;
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getIsConfigured starts - orgId="+orgId);//No I18N
			DataObject dao = CommonUtil.getPersistence().get("PowerShellOrg", new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0));
			Row row = dao.getFirstRow("PowerShellOrg");
			if(row != null) {
				retVal = (Boolean) row.get("IS_CONFIGURED");//No I18N
			}
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getIsConfigured ends");
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;		
	}

	/**
	 * add cmdlets 
	 * @param newCmdlets
	 */
	public static void addCmdlets(HashMap newCmdlets){

		// Both tables are loaded in full once, then each map entry (cmdlet name to rule variable
		// id) is resolved against them in memory.
		try{
			DataObject cmdletsDao = CommonUtil.getPersistence().get("AdminAuditLogCmdLets", (Criteria)null);
			DataObject ruleVarDao = CommonUtil.getPersistence().get("AUDRuleVariables", (Criteria)null);

			Iterator mapIter = newCmdlets.keySet().iterator();
			while(mapIter.hasNext()) {
				String cmdName = (String)mapIter.next();
				Long variableId = (Long)newCmdlets.get(cmdName);

				Criteria ruleVarCri = new Criteria(Column.getColumn("AUDRuleVariables","VARIABLE_ID"), variableId, 0);//No i18n
				// An id with no matching AUDRuleVariables row gives a null row, and the next line
				// throws. The catch then skips the final update, so nothing from this call is
				// saved.
				Row ruleVarRow = ruleVarDao.getRow("AUDRuleVariables", ruleVarCri);
				String varName = (String) ruleVarRow.get("VARIABLE_NAME");

				/**
				 * Only cmdlets bound to the CmdletName rule variable are added here
				 */
				if(varName.equalsIgnoreCase("erp.audit.AUDRuleVariables.variable_name.CmdletName")){

					Criteria cmdCri = new Criteria(Column.getColumn("AdminAuditLogCmdLets", "CMDLETS"), cmdName,0);//No i18n
					Row cmdRow = cmdletsDao.getRow("AdminAuditLogCmdLets", cmdCri);

					// A new cmdlet gets "*" as its parameter list. An existing one keeps its
					// parameters and is only marked updated with the same name.
					if(cmdRow == null){
						cmdRow = new Row("AdminAuditLogCmdLets");       //No I18N
						cmdRow.set("CMDLETS", cmdName);             //No I18N
						cmdRow.set("CMDLETS_PARAMETER", "*");
						cmdletsDao.addRow(cmdRow);
					}
					else {
						cmdRow.set("CMDLETS", cmdName);
						cmdletsDao.updateRow(cmdRow);
					}

				}
			}
			// All adds and updates are written in this single call after the loop.
			CommonUtil.getPersistence().update(cmdletsDao);
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Returns "" when the org has no row, the column is null or the read fails. Otherwise it
	 * returns the stored ERROR_CODE.
	 */
	public static String getErrorCode(Long orgId) {
		String retVal = "";
		try {
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getErrorCode begins....");//No i18N
			Criteria getErrorCodeCrit = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0);//No i18N
			DataObject dobj = CommonUtil.getPersistence().get("PowerShellOrg", getErrorCodeCrit);//No i18N
			Row row = dobj.getRow("PowerShellOrg");//No i18N
			if(row != null){
				String value = (String) row.get("ERROR_CODE");
				if(value != null)
					retVal = value;
			}
			EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getErrorCode ends. retVal = "+retVal);//No i18N
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;		
	}
	
	/**
	 * Resets the status of every PowerShellOrg row that is still marked as Processing back to NULL.
	 */
	
	public static void updateProcessingStatusAsNULL() {
			
			// Loads every PowerShellOrg row and clears STATUS where its string form equals
			// "Processing" exactly, case-sensitive. All changed rows are written in the single
			// update after the loop.
			try {
				EmpUtil.log(Level.INFO, "AdminAuditLog - updateProcessingStatusAsNULL method starts");
				DataObject powershellOrg = CommonUtil.getPersistence().get("PowerShellOrg", (Criteria)null);
				Iterator<Row> iterator = powershellOrg.getRows("PowerShellOrg");
				while(iterator.hasNext()){
					Row row = iterator.next();
					Object status = row.get("STATUS");
					if(status != null && status.toString().equals("Processing")){
						EmpUtil.log(Level.INFO, "AdminAuditLog - updateProcessingStatusAsNULL method"+status);
						row.set("STATUS",null);
						powershellOrg.updateRow(row);
					}
				}
				CommonUtil.getPersistence().update(powershellOrg);
				EmpUtil.log(Level.INFO, "AdminAuditLog - updateProcessingStatusAsNULL method ends");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
		/**
		 * 
		 * @param orgID
		 * @return true if the org has no non-deleted servers whose version starts with "14."
		 */
		public static boolean getExchange2k13(Long orgID){
		
			// Starts false, so a failed count also reports false. The filters are org, not deleted
			// and a SERVER_VERSION condition on "14.", with no ADMIN_ENABLED check, unlike the
			// server lookups above.
			boolean retVal = false;
			try {
				Criteria crit = new Criteria(new Column("Servers", "ORG_ID"),orgID,0);
				crit =crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
				crit = crit.and(new Criteria(new Column("Servers", "SERVER_VERSION"),"14.",10));
				
				int count = CommonUtil.getCount("Servers",crit);
				if(count == 0){
					retVal = true;
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			return retVal;
		}
		
		/**
		 * Sets RETRY_STATUS to 1 for the given org.
		 * @param orgID
		 */
		public static void updateRetryStatus(Long orgID) {
				
				// Only the first PowerShellOrg row of the org is changed. The update call runs
				// even when no row was found, and then it writes nothing.
				try {
					EmpUtil.log(Level.INFO, "AdminAuditLog - updateRetryStatus method starts");
					Criteria Crit = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgID, 0);
					DataObject powershellOrg = CommonUtil.getPersistence().get("PowerShellOrg", Crit);	
					Row row = powershellOrg.getRow("PowerShellOrg");
					if(row != null) {
						row.set("RETRY_STATUS", 1);
						powershellOrg.updateRow(row);
					}
					CommonUtil.getPersistence().update(powershellOrg);
					EmpUtil.log(Level.INFO, "AdminAuditLog - updateRetryStatus method ends");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		/**
		 * Returns "0" when there is no row or the read fails, and null when the row exists but
		 * RETRY_STATUS is null. Otherwise it returns the value as text, so a stored 1 becomes "1".
		 */
		public static String getRetryStatus(Long orgId) {
			String retVal = "0";
			try {
				EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getRetryStatus begins....");//No i18N
				Criteria getRetryStatusCrit = new Criteria(Column.getColumn("PowerShellOrg", "ORG_ID"), orgId, 0);//No i18N
				DataObject dobj = CommonUtil.getPersistence().get("PowerShellOrg", getRetryStatusCrit);//No i18N
				Row row = dobj.getRow("PowerShellOrg");//No i18N
				if(row != null){
					retVal = row.get("RETRY_STATUS") == null ? null : String.valueOf(row.get("RETRY_STATUS"));
				}
				EmpUtil.log(Level.INFO, "PowerShellOrgDBHandler.getErrorCode ends. retVal = "+retVal);//No i18N
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			return retVal;		
		}

}
