/*
 * Static helpers over the persistence layer for PowerShell-based Exchange auditing: they read and
 * update PowerShellServer rows (schedule, org, status, error code, admin flag, configured flag),
 * query Mailbox and ADUsers rows, and cache dependency checks in a PSDependency row. Most methods
 * catch every exception, print it and return a default such as null, 0, false, "" or an empty JSON
 * object, so callers cannot tell an empty result from a failure. The single-server enable and
 * disable methods also change the input lists of running monitors through changeInputValues.
 * getConfiguredExchangeServers joins getExchangeServers, getServerName, mailbox counts and
 * getEventFetchInterval into one table per server, and configureBypassAuditing pushes flag changes
 * to the directory through updateBoolean before writing them to ADUsers.
 */
package com.calvodex.erp.server.datacollection.powershell.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share state only through the database and the
 * monitor registry.
 */
public class PowerShellServerDBHandler
{
    /**
     * Returns every PowerShellServer row for the id, possibly an empty DataObject; errors reach
     * the caller.
     */
    public static DataObject getPSServerDAO(Long serverID) throws Exception {
		DataObject auditServerDAO=null;
		Criteria serverIDCriteria = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID, 0);
		auditServerDAO=CommonUtil.getPersistence().get("PowerShellServer", serverIDCriteria);
		return auditServerDAO;
	}
	
	/**
	 * Same lookup as getPSServerDAO but keyed by SCHEDULE_ID, so a scheduler callback can find the
	 * server that owns its schedule.
	 */
	public static DataObject getAuditServerDAO(Long scheduleId) throws Exception {
		DataObject auditServerDAO=null;
		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("PowerShellServer", "SCHEDULE_ID"), scheduleId, 0);
		auditServerDAO=CommonUtil.getPersistence().get("PowerShellServer", scheduleIDCriteria);
		return auditServerDAO;
	}
	/**
	 * Returns null when no PowerShellServer row exists for the server, and the first row's
	 * SCHEDULE_ID otherwise.
	 */
	public static Long getScheduleID(Long serverID) throws Exception {
		DataObject dataObj = getPSServerDAO(serverID) ;
		Long retVal = null;
		if(!dataObj.isEmpty())
		{
			Row serverRow = dataObj.getFirstRow("PowerShellServer");
			retVal = (Long) serverRow.get("SCHEDULE_ID");
		}
		return retVal;
	}
	/**
	 * Only mailboxes not marked DELETED are loaded; on failure the trace is printed and null is
	 * returned, so callers must check for null.
	 */
	public static DataObject getMailboxDO(Long serverId){
        DataObject mbxDAO = null;
        try{
            Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0);
            serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox","DELETED"), Boolean.FALSE, 0));
            mbxDAO=CommonUtil.getPersistence().get("Mailbox", serverIDCriteria);
        }catch(Exception e){
            e.printStackTrace();
        }
        return mbxDAO;
    }
	
	/**
	 * Clears STATUS on every server row whose status text is exactly "Processing", so no server is
	 * left showing a run in progress; rows with other values or null are untouched.
	 */
	public static void updateProcessingStatusAsNULL() {
		try {
			EmpUtil.log(Level.FINE,
					"Powershell updateProcessingStatusAsNULL method starts");
			// A null criteria loads the whole PowerShellServer table into one DataObject.
			DataObject eventLogServer = CommonUtil.getPersistence().get(
					"PowerShellServer", (Criteria) null);

			Iterator<Row> iterator = eventLogServer
					.getRows("PowerShellServer");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Object status = row.get("STATUS");
				if (status != null && status.toString().equals("Processing")) {
					EmpUtil.log(Level.FINE,
							"updateProcessingStatusAsNULL method" + status);
					row.set("STATUS", null);
					eventLogServer.updateRow(row);
				}

			}
			// All changed rows are written back in this one update after the loop; rows only
			// change in memory until this call.
			CommonUtil.getPersistence().update(eventLogServer);

			EmpUtil.log(Level.FINE,
					"PowerSHell updateProcessingStatusAsNULL method ends");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Starts from true, so if the lookup throws, the org is reported as already configured; false
	 * comes only from a query that succeeds and finds no row for the org.
	 */
	public static boolean isAlreadyConfigured(Long orgID){
		boolean retVal = true;
		try{
			Criteria orgIDCri = new Criteria(Column.getColumn("PowerShellServer", "ORG_ID"),orgID,0);
			DataObject elsDataObject = CommonUtil.getPersistence().get("PowerShellServer", orgIDCri);
			if(elsDataObject.isEmpty()){
				retVal = false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Loads mailboxes with their PowerShellMailbox collection state (collection time, last
	 * identity, org) joined on MAILBOX_ID, limited to undeleted, audited and managed mailboxes on
	 * top of the caller's criteria.
	 */
	public static DataObject getMailboxInformation(Criteria criteria) {
		DataObject dao = null;
		try {
			Table table =  Table.getTable("Mailbox");
			SelectQuery sq = new SelectQueryImpl(table);

			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
			sq.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_UPN"));
			
			sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "COLLECTION_TIME"));
			sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "LAST_IDENTITY"));
			sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "ORG_ID"));
			
			
			Criteria c = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("PowerShellMailbox", "MAILBOX_ID"), 0);			
			// Join type 2 is applied from Mailbox to PowerShellMailbox with the MAILBOX_ID match
			// above.
			Join join1 = new Join("Mailbox", "PowerShellMailbox", c, 2);
			sq.addJoin(join1);
			// and() returns a new Criteria that is assigned back to the local variable; a null
			// criteria from the caller throws here and the method returns null.
			criteria = criteria.and(new Criteria(Column.getColumn("Mailbox","DELETED"), Boolean.FALSE, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("Mailbox","AUDIT_LOGGING_STATUS"), Boolean.TRUE, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("Mailbox","MANAGED"), Boolean.TRUE, 0));
			
			sq.setCriteria(criteria);
			dao = CommonUtil.getPersistence().get(sq);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return dao;
	}
	
	/**
	 * Returns 0L rather than null when no server row exists, so callers cannot tell a missing row
	 * from an org id of 0.
	 */
	public static Long getPowerShellServerOrgID(Long serverID) throws Exception{
		Long retVal = 0L;
		DataObject auditServerDAO=getPSServerDAO(serverID);
		if(!auditServerDAO.isEmpty()){
			Row eLServerRow = auditServerDAO.getFirstRow("PowerShellServer");
			retVal = (Long) eLServerRow.get("ORG_ID");
		}
		return retVal;
	}
	
	/**
	 * Sets ADMIN_STATUS true for this server, then changeInputValues adds the server and its
	 * private stores to the inputs of enabled monitors in the same org; a failure in the update
	 * skips the monitor change.
	 */
	public static void enable(Long serverID){
        try{
                EmpUtil.log(Level.INFO, "PowerShellServerDBHandler.enable serverID= "+serverID);
                UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
                updateQuery.setUpdateColumn("ADMIN_STATUS", true);
                updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID, 0));
                CommonUtil.getPersistence().update(updateQuery);
                changeInputValues(serverID,true);
                EmpUtil.log(Level.INFO, "PowerShellServerDBHandler.enable ends..");
        }catch(Exception ex){
                ex.printStackTrace();
        }
	}
	
	
	
	/**
	 * When crit is null no criteria is set on the update, so it is not limited to any server;
	 * monitor inputs are not touched by this overload.
	 */
	public static void enable(Criteria crit) {
		String gatheringType = "audit";
        try {
        	EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.disable starts", gatheringType);
            UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
            updateQuery.setUpdateColumn("ADMIN_STATUS", true);
            if(crit != null){
                updateQuery.setCriteria(crit);
            }
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.disable ends..", gatheringType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Mirror of enable(Long): clears ADMIN_STATUS, then changeInputValues removes the server and
	 * its private stores from matching monitor inputs.
	 */
	public static void disable(Long serverID){
	        try{
	                EmpUtil.log(Level.INFO, "PowerShellServerDBHandler.disable starts");
	                UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
	                updateQuery.setUpdateColumn("ADMIN_STATUS", false);
	                updateQuery.setCriteria(new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID, 0));
	                CommonUtil.getPersistence().update(updateQuery);
	                changeInputValues(serverID,false);
	                EmpUtil.log(Level.INFO, "PowerShellServerDBHandler.disable ends..");
	        }catch(Exception ex){
	                ex.printStackTrace();
	        }
	}
	
	/**
	 * Like enable(Criteria) but clears the flag; a null crit leaves the update without criteria,
	 * and monitor inputs are not touched.
	 */
	public static void disable(Criteria crit) {
        try {
            EmpUtil.log(Level.INFO, "PowerShellServerDBHandler.disable starts");
            UpdateQuery updateQuery = new UpdateQueryImpl("PowerShellServer");
            updateQuery.setUpdateColumn("ADMIN_STATUS", false);
            if(crit != null){
                    updateQuery.setCriteria(crit);
            }
            CommonUtil.getPersistence().update(updateQuery);
            EmpUtil.log(Level.INFO, "PowerShellServerDBHandler.disable ends..");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Selects all columns of PowerShellServer joined to Servers on SERVER_ID (join type 1),
	 * keeping servers of the org that are not deleted and are admin-enabled; errors reach the
	 * caller.
	 */
	public static DataObject getExchangeServers(Long orgID, String gatheringType) throws Exception {
        EmpUtil.logging(Level.INFO, "getExchangeServers begins...",
                        gatheringType);
        Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, 0);
        Criteria serversJoinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("PowerShellServer", "SERVER_ID"), 0);
        Join serversJoin=new Join("PowerShellServer","Servers",serversJoinCriteria,1);
        SelectQuery auditServerSQ=new SelectQueryImpl(Table.getTable("PowerShellServer"));
        auditServerSQ.addJoin(serversJoin);
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers","DELETED"), Boolean.FALSE, 0));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"), Boolean.TRUE, 0));
        auditServerSQ.setCriteria(orgIDCriteria);
        DataObject eventLogServerDAO=CommonUtil.getPersistence().get(auditServerSQ);
        return eventLogServerDAO;
	}
	
	/**
	 * Builds a JSON object mapping SERVER_ID to SERVER_NAME for Exchange servers of the org that
	 * pass the version and Mailbox-role check; on any exception the map filled so far is still
	 * returned.
	 */
	public static JSONObject getNewExchangeServer(Long orgID, String gatheringType){
        Map<String, String> newServers = new HashMap<String, String>();
        try{
        	EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getNewExchangeServer method starts..."+orgID, gatheringType);
			DataObject evtServer = CommonUtil.getPersistence().get("PowerShellServer", (Criteria)null);
            Iterator<Row> evtServerIterator = evtServer.getRows("PowerShellServer");
            // The ids of every PowerShellServer row, across all orgs, are gathered as strings for
            // the comparator-9 criteria on Servers below.
            ArrayList<String> serverIDList=new ArrayList<String>();
            while(evtServerIterator.hasNext()){
                    Row serverRow = evtServerIterator.next();
                    serverIDList.add(serverRow.get("SERVER_ID").toString());
            }
            Criteria serverIDcri = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverIDList.toArray(),9);
            Criteria orgIDCri = new Criteria(Column.getColumn("Servers","ORG_ID"),orgID,0);
            Criteria deletedCri = new Criteria(Column.getColumn("Servers","DELETED"), Boolean.FALSE, 0);
            DataObject server = CommonUtil.getPersistence().get("Servers", serverIDcri.and(orgIDCri).and(deletedCri));
            Iterator<Row> serversIterator = server.getRows("Servers");
            while(serversIterator.hasNext()){
                    Row serverRow = serversIterator.next();
                    Integer serverRole= (Integer)serverRow.get("SERVER_ROLE");
                    String serverVersion= (String)serverRow.get("SERVER_VERSION");
                    // The version text is parsed as a float: "15.1" gives 15.1 and "14.3" gives
                    // 14.3, both greater than 14, while "14" gives 14.0 and fails; a null or
                    // non-numeric version throws and ends the loop through the outer catch.
                    float serverVerNumb =  new Float(serverVersion);
                    if(serverVerNumb > 14 && ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, gatheringType)){
                            newServers.put(serverRow.get("SERVER_ID").toString(), serverRow.get("SERVER_NAME").toString());
                    }
            }
            EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getNewExchangeServer method ends..."+newServers.size(), gatheringType);
        }catch(Exception ex){
                ex.printStackTrace();
        }
        JSONObject retVal = new JSONObject(newServers);
        return retVal;
}
	
	/**
	 * Returns the server's ERROR_CODE, or "" when no row exists, the column is null or the lookup
	 * fails.
	 */
	public static String getErrorCode(Long serverId,String gatheringType){
		String retVal="";
		try{
			EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getErrorCode begins....", gatheringType);
			Criteria getErrorCodeCrit = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverId, 0);
			DataObject dobj = CommonUtil.getPersistence().get("PowerShellServer", getErrorCodeCrit);
			Row row = dobj.getRow("PowerShellServer");
			if(row != null){
				String value = (String) row.get("ERROR_CODE");
				if(value != null){
					retVal = value;
				}
			}
			EmpUtil.logging(Level.INFO, "PowerShellServerDBHandler.getErrorCode ends. retVal = "+retVal, gatheringType);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	 /**
	  * Any count of zero or less, and any exception, is treated as not configured.
	  */
	 public static boolean isConfigured(Long serverID) {
        try {
            if (CommonUtil.getCount("PowerShellServer", new Criteria(
                            Column.getColumn("PowerShellServer","SERVER_ID"),
                            serverID, 0)) <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
	}
	 /**
	  * True only when at least one PowerShellServer row exists for the org; errors give false.
	  */
	 public static Boolean show2K13Tab(Long orgID) {
			try {
				if (CommonUtil.getCount("PowerShellServer",
						new Criteria(Column.getColumn("PowerShellServer","ORG_ID"), orgID,0)) > 0) {
					return true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return false;
		}
	 /**
	  * Returns two arrays built in step, so index i of selectedIDs and selectedValues describe the
	  * same undeleted, audited mailbox of the server; both keys are put only after the loop, so a
	  * failure returns an empty object.
	  */
	 public static JSONObject getManagedMailboxs(Long serverID){
			JSONObject json= new JSONObject();
			JSONArray selectedIDs = new JSONArray();
			JSONArray selectedValues = new JSONArray();
			try{
				Criteria mbxCriteria = new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.FALSE, 0);
				mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, 0));
				mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox",  "AUDIT_LOGGING_STATUS"), Boolean.TRUE, 0));
				DataObject mailboxDO=CommonUtil.getPersistence().get("Mailbox",mbxCriteria);
				Iterator<Row> itr = mailboxDO.getRows("Mailbox");
				while(itr.hasNext()){
					Row mailboxRow = itr.next();
					selectedIDs.put(mailboxRow.get("MAILBOX_ID"));
					selectedValues.put(mailboxRow.get("MAILBOX_DISPLAY_NAME"));
				}
				json.put("selectedIDs", selectedIDs);
				json.put("selectedValues", selectedValues);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return json;
		}

	 
	 /**
	  * Same parallel-array shape as getManagedMailboxs but for undeleted ADUsers flagged for
	  * bypass; a null orgId drops the org filter and returns users of every org.
	  */
	 public static JSONObject getBypassConfiguredUsers(Long orgId){
			JSONObject json= new JSONObject();
			JSONArray selectedIDs = new JSONArray();
			JSONArray selectedValues = new JSONArray();
			try{
				Criteria userCriteria = new Criteria(Column.getColumn("ADUsers", "DELETED"), Boolean.FALSE, 0);
				userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), Boolean.TRUE, 0));
				if(orgId != null){
					userCriteria = userCriteria.and(new Criteria(Column.getColumn("ADUsers",  "ORG_ID"), orgId, 0));
				}
				DataObject userDO=CommonUtil.getPersistence().get("ADUsers",userCriteria);
				Iterator<Row> itr = userDO.getRows("ADUsers");
				while(itr.hasNext()){
					Row userRow = itr.next();
					selectedIDs.put(userRow.get("ADUSER_ID"));
					selectedValues.put(userRow.get("NAME"));
				}
				json.put("selectedIDs", selectedIDs);
				json.put("selectedValues", selectedValues);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return json;
		}
	 
		/**
		 * Converts hours and minutes to a minute count, for example 2 and 15 give 135, and
		 * rewrites the server's periodic schedule with it; nothing is changed when the server has
		 * no row, and a null hours or minutes throws during unboxing and is caught.
		 */
		public static void saveTime(Long hours, Long minutes, Long serverID ){
	        try{
	            Criteria serveridCriteria = new Criteria(Column.getColumn("PowerShellServer","SERVER_ID"), serverID,0);
	            DataObject elsDAO = CommonUtil.getPersistence().get("PowerShellServer", serveridCriteria);
	            Row row = elsDAO.getRow("PowerShellServer");
	            
	            Long timePeriod = ( hours * 60L) + minutes;
	            
	            if(row != null){
	                HashMap schedulerPropsMap = new HashMap();
	                schedulerPropsMap.put("SCHEDULE_ID", (Long)row.get("SCHEDULE_ID"));
	                schedulerPropsMap.put("TIME_PERIOD", timePeriod);
	                schedulerPropsMap.put("UNIT_OF_TIME", "Minutes");
	                // The map carries the row's SCHEDULE_ID, so the update targets the schedule
	                // owned by this server.
	                ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
	            }
	        }catch(Exception ex){
	            ex.printStackTrace();
	        }
		}
	
	/**
	 * Counts undeleted mailboxes of the server that are both managed and audited; the result is
	 * whatever CommonUtil.getCount returns, including its value on failure.
	 */
	public static int getConfiguredMailboxCount(Long serverId){
		Criteria mbxCriteria = new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.FALSE, 0);
		mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, 0));
		mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.TRUE, 0));
		mbxCriteria = mbxCriteria.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), Boolean.TRUE, 0));
		return CommonUtil.getCount("Mailbox",mbxCriteria);
	}
	
	/**
	 * params is a JSON object whose keys are ADUSER_ID strings; the values are not read and the
	 * parsed object is returned with "status" set to "Success" after both passes, while an empty
	 * or null params clears bypass for every flagged user of the org and returns an empty object.
	 */
	public static JSONObject configureBypassAuditing(String params, Long orgID){
		JSONObject json = new JSONObject();
		Criteria c = new Criteria(Column.getColumn("ADUsers", "DELETED"), Boolean.FALSE, 0);
		c = c.and(new Criteria(Column.getColumn("ADUsers", "ORG_ID"), orgID, 0));
		try {
			if(params != null && !"".equals(params)){ //No I18N
				json = new JSONObject(params);
				String[] mailboxId = new String[json.length()];
				int i = 0;
				// Fills the id array from the keys in iterator order; its size equals
				// json.length(), so every slot is filled.
				for(Iterator it = json.keys(); it.hasNext();) {
					mailboxId[i++] = (String)it.next();
				}
				// Picks users whose flag is currently TRUE, filtered by comparator 9 against the
				// key list; this set is passed to updateBoolean with FALSE.
				Criteria unSelectedListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), Boolean.TRUE, 0);
				unSelectedListCrit = unSelectedListCrit.and(new Criteria(Column.getColumn("ADUsers", "ADUSER_ID"), mailboxId, 9));
				
				// Picks users whose flag is currently FALSE, filtered by comparator 8 against the
				// key list; this set is passed to updateBoolean with TRUE.
				Criteria selectedListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), Boolean.FALSE, 0);
				selectedListCrit = selectedListCrit.and(new Criteria(Column.getColumn("ADUsers", "ADUSER_ID"), mailboxId, 8));
				
				DataObject elsDAO =  CommonUtil.getPersistence().get("ADUsers", c.and(unSelectedListCrit));
				updateBoolean(elsDAO,Boolean.FALSE,"BYPASS_AUDITING","ADUsers", orgID); //To reset the bypass columns.
				
				// The second query runs after the first pass has written its changes, so it sees
				// the table as updated by that pass.
				elsDAO =  CommonUtil.getPersistence().get("ADUsers", c.and(selectedListCrit));
				updateBoolean(elsDAO,Boolean.TRUE,"BYPASS_AUDITING","ADUsers", orgID); //To set the bypass columns.
				json.put("status","Success"); // No I18N
			}
			else{
				Criteria emptyListCrit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), Boolean.TRUE, 0);
				DataObject elsDAO =  CommonUtil.getPersistence().get("ADUsers", c.and(emptyListCrit));
				updateBoolean(elsDAO,Boolean.FALSE,"BYPASS_AUDITING","ADUsers", orgID); //To reset the bypass columns.
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	/**
	 * Sends the DISTINGUISHED_NAME of each row in dobj to the directory through setUsersLogging,
	 * then writes flag into columnName only for the names that call returns, so the table changes
	 * only for users the directory step reported back.
	 */
	public static void updateBoolean(DataObject dobj,Boolean flag,String columnName,String tableName, Long orgID){
		try {
			Iterator<Row> rows=dobj.getRows(tableName);
			ArrayList<String> dnArray =new ArrayList<String> ();
			while(rows.hasNext()){
				Row row=rows.next();
				dnArray.add((String)row.get("DISTINGUISHED_NAME"));
			}
			// With no names collected the method returns without loading the org or touching the
			// directory or table.
			if(dnArray.size() != 0){
				NativeException ne = new NativeException();
				Criteria crit = new Criteria(Column.getColumn("Organizations","ORG_ID"),orgID,0);
				DataObject obj=CommonUtil.getPersistence().get("Organizations", crit);
				// The org's global catalog and the credentials linked by CREDENTIAL_ID are used
				// for the directory call; a missing org row throws and is caught, leaving the
				// table unchanged.
				Row orgRow=obj.getRow("Organizations");
				String gc=(String) orgRow.get("GLOBAL_CATALOG");
				Properties domainCred=DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
				
				String[] mbxSend = dnArray.toArray(new String[dnArray.size()]);
				ArrayList<String> dnArr = DefaultGatheringUtil.setUsersLogging(gc, domainCred, mbxSend,flag,ne);
				String[] mbxRcvd = dnArr.toArray(new String[dnArr.size()]);

				UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
				// Comparator 8 is applied against the returned name array; this update does not
				// include the org in its criteria.
				Criteria updCrit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), mbxRcvd, 8);
				updateQuery.setCriteria(updCrit);
				updateQuery.setUpdateColumn(columnName, flag);
				CommonUtil.getPersistence().update(updateQuery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the cached IS_PS_INSTALLED from the first PSDependency row; when no row exists it
	 * probes the PowerShell version once, stores a new row and sets the flag only for version 2 or
	 * above.
	 */
	public static boolean isPowerShellInstalled(String gatheringType){
		boolean isPwrInstalled = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				// A row whose IS_PS_INSTALLED is null, such as one first created by
				// isDotNetInstalled, throws on unboxing; the exception is caught and false is
				// returned.
				Boolean value = (Boolean) depRow.get("IS_PS_INSTALLED");
				isPwrInstalled = value;
			}else{
				depRow = new Row("PSDependency");
				if(PowerShellUtil.getPowerShellVersion(gatheringType) >= 2){
					depRow.set("IS_PS_INSTALLED", true);
					isPwrInstalled = true;	
				}
				// The new row is added in both branches, so a version below 2 still stores a row,
				// but with IS_PS_INSTALLED left unset.
				obj.addRow(depRow);
				CommonUtil.getPersistence().add(obj);
			}
			EmpUtil.logging(Level.INFO,"Powershell Inatlled : "+isPwrInstalled, gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return isPwrInstalled;
	}
	
	/**
	 * Re-probes the PowerShell version and overwrites the cached flag with true or false; it does
	 * nothing when no PSDependency row exists yet, so isPowerShellInstalled must have created one
	 * first.
	 */
	public static boolean updatePowerShellInstalled(String gatheringType){
		boolean retVal = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				if(PowerShellUtil.getPowerShellVersion(gatheringType) >= 2){
					depRow.set("IS_PS_INSTALLED", true);
					retVal = true;
				}else{
					depRow.set("IS_PS_INSTALLED", false);
				}
				obj.updateRow(depRow);
				CommonUtil.getPersistence().update(obj);
			}
			EmpUtil.logging(Level.FINE,"Powershell Installed updated : ", gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	
	/**
	 * Same caching scheme as isPowerShellInstalled but for IS_DOTNET_INSTALLED; both methods share
	 * the one PSDependency row, and whichever runs first creates it with only its own flag.
	 */
	public static boolean isDotNetInstalled(String gatheringType){
		boolean isnetInstalled = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				Boolean value = (Boolean) depRow.get("IS_DOTNET_INSTALLED");
				// A null IS_DOTNET_INSTALLED in an existing row throws on unboxing, and the catch
				// leaves the result false.
				isnetInstalled = value;
			}else{
				depRow = new Row("PSDependency");
				if(Configurator.isDotNetInstalled(gatheringType)){
					depRow.set("IS_DOTNET_INSTALLED", true);
					isnetInstalled = true;	
				}
				obj.addRow(depRow);
				CommonUtil.getPersistence().add(obj);
			}
			EmpUtil.logging(Level.INFO,"DotNet Inatlled : "+isnetInstalled, gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return isnetInstalled;
	}
	
	/**
	 * Refreshes the cached .NET flag with a new check, writing false explicitly when the check
	 * fails; no row is created when none exists.
	 */
	public static boolean updateDotNetInstalled(String gatheringType){
		boolean retVal = false;
		try{
			DataObject obj = CommonUtil.getPersistence().get("PSDependency",(Criteria)null);
			Row depRow = obj.getRow("PSDependency");
			if(depRow != null){
				if(Configurator.isDotNetInstalled(gatheringType)){
					depRow.set("IS_DOTNET_INSTALLED", true);
					retVal = true;
				}else{
					depRow.set("IS_DOTNET_INSTALLED", false);
				}
				obj.updateRow(depRow);
				CommonUtil.getPersistence().update(obj);
			}
			EmpUtil.logging(Level.INFO,"DotNet Inatlled updated: ", gatheringType);
		}catch(Exception e){
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Counts undeleted users of the org flagged for bypass, which with getUsersCount gives the
	 * flagged share of all users.
	 */
	public static int getBypassUsersCount(Long orgId){
		Criteria crit = new Criteria(Column.getColumn("ADUsers", "BYPASS_AUDITING"), Boolean.TRUE, 0);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "ORG_ID"), orgId, 0));
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), Boolean.FALSE, 0));
		return CommonUtil.getCount("ADUsers", crit);
	}
	
	public static int getUsersCount(Long orgId){
		Criteria crit = new Criteria(Column.getColumn("ADUsers", "ORG_ID"), orgId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ADUsers", "DELETED"), Boolean.FALSE, 0));
		return CommonUtil.getCount("ADUsers", crit);
	}
	
	/**
	 * The name comes from the org's server id-to-name map given by getExchangeObjMaps;
	 * exchangeServerDAO is not read, and an id absent from the map yields null.
	 */
	private static String getServerName(DataObject exchangeServerDAO,
			Object serverID, Long orgID) throws DataAccessException {
		Map<Long,String> serverIDNameMap = EmpUtil
				.getInstance().getExchangeObjMaps(orgID).getServersIDNameMap();
		return serverIDNameMap.get((Long) serverID);
	}
	
	/**
	 * Adds the schedule's interval to esHashTable as localized text plus separate hours and
	 * minutes; nothing is added when scheduleId is null or no Periodic row exists.
	 */
	public static void getEventFetchInterval(Hashtable<String, Object> esHashTable, Object scheduleId) throws DataAccessException{
		if(scheduleId == null) return;
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        
        Criteria periodicCri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0);
        DataObject periodicDAO = CommonUtil.getPersistence().get("Periodic", periodicCri);
        Row periodicRow = periodicDAO.getFirstRow("Periodic");
        
        if(periodicRow != null) {
        
	        Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
	        
	        // For a period of 135 minutes hours is 2 and minutes 15, giving "every 2 hours 15 min"
	        // in the bundle's wording; 45 gives hours 0, so the hours part is skipped.
	        Long hours = timePeriod / 60L;
	        Long minutes = timePeriod % 60L;
	        
	        StringBuilder eventFetchIntervalText = new StringBuilder(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_every_text"));
	        eventFetchIntervalText.append(" ");
	        if(hours != 0) {
	        	eventFetchIntervalText.append(hours);
	        	eventFetchIntervalText.append(" ");
	        	eventFetchIntervalText.append(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_hours_text"));
	        	eventFetchIntervalText.append(" ");
	        }
	        // Minutes are always appended, so 120 becomes "every 2 hours 0 min".
	        eventFetchIntervalText.append(minutes);
	        eventFetchIntervalText.append(" ");
	        eventFetchIntervalText.append(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_min_text"));
	        
	        esHashTable.put("EVENT_FETCH_INTERVAL_TEXT", eventFetchIntervalText.toString());
	        esHashTable.put("EVENT_FETCH_INTERVAL_HOURS", hours);
	        esHashTable.put("EVENT_FETCH_INTERVAL_MINUTES", minutes);
	    } 
	 }
	
	/**
	 * Builds one Hashtable per enabled, undeleted PowerShell server of the org with id, name,
	 * mailbox counts, admin status, fetch interval and optional status fields, then keeps it
	 * according to the filter; an exception stops the loop and returns the servers collected so
	 * far.
	 */
	public static ArrayList<Hashtable<String, Object>> getConfiguredExchangeServers(Long orgID,String filterColumn,String filterValue){
        String gatheringType = "audit";
        ArrayList<Hashtable<String,Object>> retVal = new ArrayList<Hashtable<String, Object>>();
        try{
            EmpUtil.logging(Level.INFO, "PS::getConfiguredExchangeServers begins...", gatheringType);
            DataObject eventLogServerDAO = getExchangeServers(orgID, gatheringType);
        Iterator<Row> eventLogServerIterator = eventLogServerDAO.getRows("PowerShellServer");
        while(eventLogServerIterator.hasNext()){
                Hashtable<String,Object> esHashTable=new Hashtable<String,Object>();
                Row esRow = eventLogServerIterator.next();
				esHashTable.put("SERVER_ID", esRow.get("SERVER_ID"));
				// Hashtable rejects null values, so a server missing from the name map makes this
				// put throw and ends the listing through the catch.
				esHashTable.put("SERVER_NAME", getServerName(eventLogServerDAO,esRow.get("SERVER_ID"), orgID));
				Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.FALSE, 0);
				c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), esHashTable.get("SERVER_ID"), 0));
				c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.TRUE, 0));
				// mailboxCount counts managed, undeleted mailboxes; the same criteria is then
				// narrowed with AUDIT_LOGGING_STATUS to count the audited subset.
				esHashTable.put("mailboxCount",CommonUtil.getCount("Mailbox", c));

				c = c.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), Boolean.TRUE, 0));
				int configuredMailboxCount = CommonUtil.getCount("Mailbox",c);
				// A configured count of -1 is stored as 0; mailboxCount is stored as returned.
				if(configuredMailboxCount == -1){
					esHashTable.put("configuredMailboxCount", 0);					 
				}
				else{
					esHashTable.put("configuredMailboxCount", configuredMailboxCount);	
				}
		
                esHashTable.put("ADMIN_STATUS",esRow.get("ADMIN_STATUS"));
                getEventFetchInterval(esHashTable,esRow.get("SCHEDULE_ID"));
                // These columns are put only when present because Hashtable cannot hold null
                // values.
                if(esRow.get("STATUS") != null){
                    esHashTable.put("STATUS",esRow.get("STATUS"));	
                }
                if(esRow.get("ERROR_CODE") != null){
                    esHashTable.put("ERROR_CODE",esRow.get("ERROR_CODE"));
                }
                if(esRow.get("LAST_READ_TIME") != null){
                        esHashTable.put("LAST_READ_TIME",esRow.get("LAST_READ_TIME"));
                }
                // No filter keeps every server; SERVER_NAME keeps names containing filterValue
                // with case-sensitive matching; ADMIN_STATUS compares the flag's text, such as
                // "true", ignoring case; any other column keeps none.
                if(filterColumn == null){
                        retVal.add(esHashTable);
                }
                else if(filterColumn.equalsIgnoreCase("SERVER_NAME")) {
                        String value = (String) esHashTable.get("SERVER_NAME");
                        if(value.contains(filterValue)){
                                retVal.add(esHashTable);
                        }
                } else if (filterColumn.equalsIgnoreCase("ADMIN_STATUS")){
                        String value = esHashTable.get("ADMIN_STATUS").toString();
                        if(value.equalsIgnoreCase(filterValue)){
                                retVal.add(esHashTable);
                        }
                }
        }
        EmpUtil.logging(Level.INFO, "PS::getConfiguredExchangeServers ends...", gatheringType);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return retVal;
	}
	
	/**
	 * Returns IS_CONFIGURED of the first matching row, or 0 when no row exists or the read fails,
	 * including a null column value that fails unboxing.
	 */
	public static int getIsServerConfigured(Long serverID){
		int retVal = 0;
		try{
			Criteria cri = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID, 0);
			DataObject dao = CommonUtil.getPersistence().get("PowerShellServer", cri);		
			if(dao != null && !dao.isEmpty()){
				Row row = dao.getFirstRow("PowerShellServer");
				retVal = (Integer) row.get("IS_CONFIGURED");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Combines IS_CONFIGURED of every server in the org with bitwise OR, so values 1 and 2 give 3
	 * and 0 and 1 give 1; a null value throws and the OR collected so far is returned.
	 */
	public static int getIsServerConfiguredForOrg(Long orgID){
		int retVal = 0;
		try{
			Criteria cri = new Criteria(Column.getColumn("PowerShellServer", "ORG_ID"), orgID, 0);
			DataObject dao = CommonUtil.getPersistence().get("PowerShellServer", cri);		
			if(dao != null && !dao.isEmpty()){
				Iterator iter = dao.getRows("PowerShellServer");
				
				while(iter.hasNext()) {
					Row row = (Row)iter.next();
					int configVal = (Integer) row.get("IS_CONFIGURED");
					retVal = retVal | configVal;
				}
				
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Writes value into the first matching row; with no row nothing is stored and no error is
	 * raised.
	 */
	public static void setIsServerConfigured(Long serverID, int value){
		try{
			Criteria cri = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverID, 0);
			DataObject dao = CommonUtil.getPersistence().get("PowerShellServer", cri);		
			if(dao != null && !dao.isEmpty()){
				Row row = dao.getFirstRow("PowerShellServer");
				row.set("IS_CONFIGURED",value);
				dao.updateRow(row);
				CommonUtil.getPersistence().update(dao);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Updates the input lists of enabled monitors in the server's org: monitors on Servers objects
	 * gain or lose serverID, and monitors on Database objects gain or lose each private store of
	 * the server.
	 */
	private static void changeInputValues(Long serverID, Boolean isServerEnabled){
		try{
			// Private store ids are collected before the loop because Database monitors work on
			// stores rather than on the server id.
			DataObject privateDataStore = CommonUtil.getPersistence().get("PrivateStores", new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), serverID, 0)); 
			Iterator<Row> privateStoresIt = privateDataStore.getRows("PrivateStores");
			ArrayList<Long> privateStores = new ArrayList<Long>();
			
			while(privateStoresIt.hasNext()) {
				Row r = privateStoresIt.next();
				privateStores.add((Long)r.get("PRIVATE_STORE_ID"));
			}
			
			HashMap monitorList = MonitoringManager.getInstance().getMonitors();
			Iterator monitorIterator = monitorList.keySet().iterator();
			
			DataObject servers = CommonUtil.getPersistence().get("Servers", (Criteria)null);
			
			while(monitorIterator.hasNext()){

				// The server row is looked up again for each monitor; if the server has no Servers
				// row, reading ORG_ID throws and no further monitor is changed.
				Criteria crt = new Criteria(Column.getColumn("Servers", "SERVER_ID"),serverID,0);
				Row row = servers.getRow("Servers", crt);
				Long serverOrgId = (Long) row.get("ORG_ID");
				
				Long monitorID = (Long) monitorIterator.next();

				NewMonitor elm = (NewMonitor)monitorList.get(monitorID);
				Long monitorOrgId = elm.getOrgId();
				// Monitors of other orgs are skipped, so one server's state only changes monitors
				// of its own org.
				if(monitorOrgId.compareTo(serverOrgId)!=0) continue;
				
				ArrayList<Long> inputs = elm.getInputs();
				boolean isEnabled = elm.getIsEnabled();
				// A monitor with a null input list or that is disabled is left unchanged.
				if(inputs != null && isEnabled){
					Long categoryId = elm.getCategoryId();
				
					Category cat = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
					if (cat != null) {
						String objType = cat.getObjectType();
						Long subCategoryId = cat.getSubCategoryId();
						// For sub category 81 on Servers while enabling, the server is added only
						// when its row has a DAG_ID, and the continue skips the general Servers
						// handling; disabling such a monitor falls through to removal below.
						if (subCategoryId.compareTo(new Long(81)) == 0 && isServerEnabled && objType.equals("Servers")) {
							if(row.get("DAG_ID") != null){
								inputs.add(serverID);
							}
							continue;
						}
						if(objType.equals("Servers")) {
							if(isServerEnabled == true){
								// add does not check for an existing entry, so enabling the same
								// server twice appends its id twice, while remove drops only one
								// matching entry.
								inputs.add(serverID);
							}else{
								inputs.remove(serverID);
							}
		
						} else if(objType.equals("Database")){
							if(isServerEnabled == true){
								// Each private store of the server is added or removed in turn; a
								// server with no stores leaves Database monitors unchanged.
								for (Long privateStore : privateStores) {
									inputs.add(privateStore);
								}
							}else{
								for (Long privateStore : privateStores) {
									inputs.remove(privateStore);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
