/*
 * Sets up PowerShell audit collection for mail servers and switches audit logging on or off for
 * their mailboxes. The configureExchangeServer overloads turn server IDs into Servers rows and
 * pass each to configureScheduler, which creates a schedule and a PowerShellServer row for any
 * server that lacks one. The mailbox logging methods select managed, non-deleted Mailbox rows and
 * hand them to updateAuditLogging. That method applies the change through the organization's
 * global catalog and domain credentials, then writes AUDIT_LOGGING_STATUS and may reset
 * IS_CONFIGURED to 0 on the server's PowerShellServer row. loadDependencyTable records in
 * PSDependency whether .NET and PowerShell are present.
 */
package com.calvodex.erp.server.datacollection.powershell.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no fields, so calls share state only through the persistence
 * tables they read and write.
 */
public class PSConfigurator {

  /**
   * Only the JSON object's keys are used, as server IDs; their values are ignored. For example,
   * keys "5" and "9" give the criterion SERVER_ID IN ("5","9"). A failed server lookup ends the
   * whole call, but configureScheduler catches its own errors, so one server's failure does not
   * stop the loop.
   */
  public static void configureExchangeServer(
      org.json.JSONObject serversIDList) {
    try {
      EmpUtil.log(Level.INFO, "psconfigureExchangeServer begins... ");
      // The array is sized from length() and filled from keys(), so every slot is set before the
      // query is built.
      String serversIDArray[] = new String[serversIDList.length()];      
      // Collect all the server id's
      int i = 0;
      Iterator esIterator = serversIDList.keys();
      while (esIterator.hasNext()) {
        serversIDArray[i++] = (String) esIterator.next();
      }
      // Get the server objects
      Criteria serverCriteria = new Criteria(Column.getColumn("Servers",
          "SERVER_ID"), serversIDArray, QueryConstants.IN);
      DataObject servers = CommonUtil.getPersistence().get("Servers",
          serverCriteria);
      Iterator serversIterator = servers.getRows("Servers");
      EmpUtil.log(Level.INFO, "psconfigureExchangeServer servers... " + servers);
      while (serversIterator.hasNext()) {
        Row row = (Row) serversIterator.next();
        configureScheduler((Long) row.get("SERVER_ID"),
            (String) row.get("SERVER_NAME"), (Long) row.get("ORG_ID"));
      }
      EmpUtil.log(Level.INFO, "psconfigureExchangeServer ends...");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Same flow as the JSON overload, but the IDs come from the list. Each element must be a String;
   * any other type throws ClassCastException, which is caught below, and then no server is
   * configured.
   */
  public static void configureExchangeServer(
      java.util.ArrayList serversIDList) {
    try {
      EmpUtil.log(Level.INFO, "psconfigureExchangeServer begins... ");
      String serversIDArray[] = new String[serversIDList.size()];      
      // Collect all the server id's
      int i = 0;
      Iterator esIterator = serversIDList.iterator();
      while (esIterator.hasNext()) {
        serversIDArray[i++] = (String) esIterator.next();
      }
      // Get the server objects
      Criteria serverCriteria = new Criteria(Column.getColumn("Servers",
          "SERVER_ID"), serversIDArray, QueryConstants.IN);
      DataObject servers = CommonUtil.getPersistence().get("Servers",
          serverCriteria);
      Iterator serversIterator = servers.getRows("Servers");
      EmpUtil.log(Level.INFO, "psconfigureExchangeServer servers... " + servers);
      while (serversIterator.hasNext()) {
        Row row = (Row) serversIterator.next();
        configureScheduler((Long) row.get("SERVER_ID"),
            (String) row.get("SERVER_NAME"), (Long) row.get("ORG_ID"));
      }
      EmpUtil.log(Level.INFO, "psconfigureExchangeServer ends...");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

//Take servers as an argument and set audit logging for their mailboxes
	public static void configureMailboxLogging(org.json.JSONObject serversIDList, boolean configureLogging){
		// Keys of the JSON object are server IDs. For each server only mailboxes whose status
		// differs from the target are fetched, so mailboxes already in the wanted state are not
		// sent again.
		try {
			EmpUtil.log(Level.INFO, "psconfigureExchangeServer begins... ");
			String serversIDArray[] = new String[serversIDList.length()];
			// Collect all the server id's
			int i = 0;
			Iterator esIterator = serversIDList.keys();
			while (esIterator.hasNext()) {
				serversIDArray[i++] = (String) esIterator.next();
			}
			// Get the server objects
			Criteria serverCriteria = new Criteria(Column.getColumn("Servers",
					"SERVER_ID"), serversIDArray, QueryConstants.IN);
			DataObject servers = CommonUtil.getPersistence().get("Servers",
					serverCriteria);
			Iterator serversIterator = servers.getRows("Servers");
			EmpUtil.log(Level.INFO, "psconfigureExchangeServerMailbox servers... " + servers);
			while (serversIterator.hasNext()) {
				Row row = (Row) serversIterator.next();
				Long serverId = (Long) row.get("SERVER_ID");
				Long orgId = (Long) row.get("ORG_ID");
				Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox",
						"SERVER_ID"), serverId, QueryConstants.EQUAL);
				serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox",
						"DELETED"), false, QueryConstants.EQUAL));
				serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox",
						"MANAGED"), true, QueryConstants.EQUAL));
				// The status is negated on purpose. Enabling (true) selects rows with status
				// false, and disabling selects rows with status true.
				serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox",
						"AUDIT_LOGGING_STATUS"), !configureLogging, QueryConstants.EQUAL));
				DataObject mbxDO = CommonUtil.getPersistence().get("Mailbox",
						serverIDCriteria);
				// Because updateAuditLogging rethrows, this inner catch is what lets the remaining
				// servers be processed after one server fails.
				try {
					updateAuditLogging (mbxDO, configureLogging, orgId, serverId);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			EmpUtil.log(Level.INFO, "psconfigureExchangeServerMailbox ends...");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	//Changes auditing for the selected mailboxes of a server
		public static org.json.JSONObject configureMailboxLogging(String params, Long orgId, Long serverID) {
			// The keys of params are the IDs of the mailboxes that should be audited on this
			// server. For example, with keys "11" and "12", where 11 and 13 are audited and 12 is
			// not, 13 is disabled, 12 is enabled and 11 is left alone. The returned object is the
			// parsed params plus status "Success". On empty params, or on an exception, no status
			// is added.
			org.json.JSONObject json = new org.json.JSONObject();
			// These base conditions (not deleted, on this server, managed) are shared by every
			// query below.
			Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"),false, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Mailbox","SERVER_ID"),serverID,QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("Mailbox","MANAGED"),true,QueryConstants.EQUAL));
			try {
				if (params !=null && !"".equals(params)) {
					json = new org.json.JSONObject(params);
					String[] mailboxId = new String[json.length()];
					// Collect all the mailbox id's which need to enable auditing
					int i = 0;
					Iterator it = json.keys();
					while (it.hasNext()) {
						mailboxId[i++] = (String) it.next();
					}
					Criteria unSelectedListCrit = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"),true,QueryConstants.EQUAL);
					unSelectedListCrit = unSelectedListCrit.and(new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),mailboxId,QueryConstants.NOT_IN));
					Criteria selectedListCrit = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"),false,QueryConstants.EQUAL);
					selectedListCrit = selectedListCrit.and(new Criteria(Column.getColumn("Mailbox","MAILBOX_ID"),mailboxId,QueryConstants.IN));
					
					// Disabling runs before enabling. Each call may set IS_CONFIGURED to 0, and an
					// exception from the first call skips the second.
					DataObject elsDAO =CommonUtil.getPersistence().get("Mailbox",c.and(unSelectedListCrit));
					updateAuditLogging(elsDAO,false,orgId,serverID);
					elsDAO=CommonUtil.getPersistence().get("Mailbox",c.and(selectedListCrit));
					updateAuditLogging(elsDAO,true,orgId,serverID);
					json.put("status", "Success");
				}
				else{//nothing selected: disable auditing on all audited mailboxes
					// With no selection, every audited managed mailbox on the server is targeted
					// for disabling.
					Criteria emptyListCrit = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"),true,QueryConstants.EQUAL);
					DataObject elsDAO =CommonUtil.getPersistence().get("Mailbox",c.and(emptyListCrit));
					updateAuditLogging(elsDAO,false,orgId,serverID);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}


	//Taking status and DataObject as parameters and setting Audit Logging for mailboxes
		public static void updateAuditLogging(DataObject mbxDO, Boolean configureLogging, Long orgId, Long serverId) {
			// The rows in mbxDO are the mailboxes to change, and configureLogging is the status to
			// apply. Any exception is wrapped in a RuntimeException, so callers see the failure.
			try {
				int rowSize = mbxDO.size("Mailbox");
				if (rowSize > 0) {
					NativeException ne = new NativeException();
					ArrayList<String> dnArray = new ArrayList();
					// One ID is stored per row, so the array is fully filled by the loop.
					String[] mbxIdArray = new String[rowSize];
					// Collect all the mailboxes' DN
					int i = 0;
					Iterator mbxIterator = mbxDO.getRows("Mailbox");
					while (mbxIterator.hasNext()) {
						Row mbxRow = (Row) mbxIterator.next();
						String dn = (String) (mbxRow.get("MAILBOX_DN"));
						// Forward slashes in a DN are escaped before it is sent. For example,
						// "CN=a/b" becomes "CN=a\/b".
						if (dn.indexOf('/') != -1) {
							dn = dn.replace("/", "\\/");
						}
						dnArray.add(dn);
						mbxIdArray[i++] = ((Long) mbxRow.get("MAILBOX_ID")).toString();
					}
					// dnArray gets one entry per row, so it is non-empty whenever rowSize is above
					// zero.
					if (dnArray.size() != 0) {
						Criteria crit = new Criteria(Column.getColumn("Organizations",
								"ORG_ID"), orgId, QueryConstants.EQUAL);
						DataObject obj = CommonUtil.getPersistence().get(
								"Organizations", crit);
						Row orgRow = obj.getRow("Organizations");

						String gc = (String) orgRow.get("GLOBAL_CATALOG");
						Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long)orgRow.get("CREDENTIAL_ID"));
						String[] mbxSend = dnArray.toArray(new String[dnArray.size()]);
						// The organization's global catalog and credentials are used to change
						// auditing for the escaped DNs. The returned list decides below whether
						// the server's IS_CONFIGURED flag is reset.
						ArrayList<String> dnArr = DefaultGatheringUtil.setMailboxesAudit(gc, domainCred, mbxSend, configureLogging, ne);
						String [] mbxRcvd = dnArr.toArray(new String[dnArr.size()]);
						UpdateQuery updateQuery = new UpdateQueryImpl("Mailbox");
						// The status update uses mbxIdArray, the IDs of every row passed in, not
						// only those in the returned list.
						Criteria updCrit = new Criteria(Column.getColumn("Mailbox",
								"MAILBOX_ID"), mbxIdArray, QueryConstants.IN);
						updateQuery.setCriteria(updCrit);
						updateQuery.setUpdateColumn("AUDIT_LOGGING_STATUS", configureLogging);
						// A non-empty returned list sets IS_CONFIGURED to 0 on this server's
						// PowerShellServer row. That update runs before the mailbox status update.
						if(dnArr!=null && !dnArr.isEmpty()){
							UpdateQuery updatePSServersQuery = new UpdateQueryImpl("PowerShellServer");
							Criteria updPSServersCri = new Criteria(Column.getColumn("PowerShellServer",
								"SERVER_ID"), serverId, QueryConstants.EQUAL);
							updatePSServersQuery.setCriteria(updPSServersCri);
							updatePSServersQuery.setUpdateColumn("IS_CONFIGURED",0);
							CommonUtil.getPersistence().update(updatePSServersQuery);
						}
						CommonUtil.getPersistence().update(updateQuery);
					}
				}
				else{
					// With no mailboxes to change, the Servers row is checked instead.
					Criteria crit = new Criteria(Column.getColumn("Servers","SERVER_ID"),serverId, QueryConstants.EQUAL);
					DataObject obj = CommonUtil.getPersistence().get("Servers", crit);
					Row serverRow = obj.getRow("Servers");
					Long mbxCount = (Long) serverRow.get("MAILBOX_COUNT");
					// A server reporting zero mailboxes gets IS_CONFIGURED reset to 0. If it has
					// mailboxes but none needed changing, the flag is left as is.
					if(mbxCount==0){
						UpdateQuery updatePSServersQuery = new UpdateQueryImpl("PowerShellServer");
						Criteria updPSServersCri = new Criteria(Column.getColumn("PowerShellServer",
								"SERVER_ID"), serverId, QueryConstants.EQUAL);
						updatePSServersQuery.setCriteria(updPSServersCri);
						updatePSServersQuery.setUpdateColumn("IS_CONFIGURED",0);
						CommonUtil.getPersistence().update(updatePSServersQuery);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
  

  public static void loadDependencyTable() {
    // A row is inserted only when PSDependency is empty; an existing row is never refreshed. Each
    // flag is set only when its check passes and otherwise keeps the column's default.
    try {
      DataObject obj = CommonUtil.getPersistence().get("PSDependency", (Criteria) null);
      Row depRow = obj.getRow("PSDependency");
      if (depRow == null) {
        //Entry needs to be made.
        depRow=new Row("PSDependency");
        if(Configurator.isDotNetInstalled()) {
          depRow.set("IS_DOTNET_INSTALLED", true);
        }
        // The version is compared numerically, so 2.0 and any higher version count as installed.
        if(PowerShellUtil.getPowerShellVersion() >= 2.0) {
          depRow.set("IS_PS_INSTALLED",true);
        }
        obj.addRow(depRow);
        CommonUtil.getPersistence().add(obj);
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void configureScheduler(Long serverID, String serverName,
      Long orgID) {
    // Returns early when the server already has a PowerShellServer row, so repeated calls add no
    // second schedule. Otherwise it creates a schedule named after the server, for example
    // "EX01_PowerShell_Audit", with a 120-minute period. Then it adds the server's
    // PowerShellServer row.
    try {
      EmpUtil.log(Level.INFO, "PSConfigurator.configureScheduler begins..");
      DataObject auditServerDAO = PowerShellServerDBHandler
          .getPSServerDAO(serverID);
      if (!auditServerDAO.isEmpty()) {
        EmpUtil.log(Level.INFO, "PSConfigurator.configureScheduler server already added...");
        return;
      }
      //Create a scheduler here
      HashMap inputParams = new HashMap();
      inputParams.put("SCHEDULE_NAME", serverName + "_PowerShell_Audit");
      inputParams.put("DESCRIPTION", "Scheduler for getting powershell logs from " + serverName);
      inputParams.put("SCHEDULE_TYPE", "hourly");
      // The period is 120 together with the "Minutes" unit on the next line.
      inputParams.put("TIME_PERIOD", Long.parseLong("120"));
      inputParams.put("UNIT_OF_TIME", "Minutes");
      inputParams.put("DATE_OF_MONTH", 0);
      inputParams.put("DAY_OF_WEEK", 0);
      inputParams.put("ADMIN_STATUS", 4);
      // First run five minutes from now
      inputParams.put("START_DATE", new Timestamp(System.currentTimeMillis() + 300000L));
      inputParams.put("SKIP_MISSED_SCHEDULE", true);
      inputParams.put("EVENT_TASK_NAME", "PowerShell Audit");
      Long scheduleID = ScheduleUtil.createAuditScheduler(inputParams);
      EmpUtil.log(Level.INFO, "ScheduleID " + scheduleID);
      Row auditServer = new Row("PowerShellServer");
      auditServer.set("SERVER_ID", serverID);
      auditServer.set("SCHEDULE_ID", scheduleID);
      auditServer.set("ORG_ID", orgID);
      // IS_CONFIGURED starts at 8 when the organization has at least one preconfigured mailbox,
      // and at 0 otherwise.
      int preConfigMbxCount=PowerShellCollectionManager.getInstance().getPreConfiguredMbxCount(orgID);
      if(preConfigMbxCount>0) {
    	  auditServer.set("IS_CONFIGURED",8);
      }else {
    	  auditServer.set("IS_CONFIGURED", 0);
      }
      auditServerDAO.addRow(auditServer);
      // auditServerDAO is the empty result fetched above, so update writes the single new row it
      // now holds.
      CommonUtil.getPersistence().update(auditServerDAO);
      EmpUtil.log(Level.INFO, "PSConfigurator.configureScheduler ends.." + scheduleID);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void configureMailboxOwnerLogging(Long orgId, boolean configureLogging, JSONObject jsonObject)
  {
	// The bundle is loaded outside the try, so a failure here propagates to the caller instead of
	// producing a failure status.
	ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
    try {
      // All servers of the organization are processed in turn. Servers handled before a failure
      // keep their changes, and the servers after it are not processed.
      EmpUtil.log(Level.INFO, "configureMailboxOwnerLogging begins... ");
      
      // Get the server objects
      Criteria serverCriteria = new Criteria(Column.getColumn(
          "Servers","ORG_ID"), orgId, QueryConstants.EQUAL);
      DataObject servers = CommonUtil.getPersistence().get("Servers",
    		  serverCriteria);
      Iterator serversIterator = servers.getRows("Servers");
      EmpUtil.log(Level.FINE, "configureMailboxOwnerLogging servers... " + servers);
      while (serversIterator.hasNext()) {
        Row row = (Row) serversIterator.next();
        Long serverId = (Long) row.get("SERVER_ID");
        Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox",
					"SERVER_ID"), serverId, QueryConstants.EQUAL);
	    serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox",
					"DELETED"), false, QueryConstants.EQUAL));
	    serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox",
					"MANAGED"), true, QueryConstants.EQUAL));
	    serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox",
					"AUDIT_LOGGING_STATUS"), !configureLogging, QueryConstants.EQUAL));
		DataObject mbxDO = CommonUtil.getPersistence().get("Mailbox",
						serverIDCriteria);
		// A failure inside updateAuditLogging is passed on and ends with the failure status below.
		updateAuditLogging (mbxDO, configureLogging, orgId, serverId);
      }
      // Success is reported only after every server's update returned without throwing.
      jsonObject.put("status", "success");
	  jsonObject.put("statusMsg", resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings_status_success"));
      EmpUtil.log(Level.INFO, "configureMailboxOwnerLogging ends...");
    } 
    catch(Exception ex)
    {
      ex.printStackTrace();
      // Writing the failure status can itself throw JSONException, which is only printed, leaving
      // jsonObject without a status.
      try
    {
	      jsonObject.put("status", "failure");
		  jsonObject.put("statusMsg", resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings_status_failure"));
    }
    catch(JSONException e)
    {
    	e.printStackTrace();
    }
    }
  }
  
}
