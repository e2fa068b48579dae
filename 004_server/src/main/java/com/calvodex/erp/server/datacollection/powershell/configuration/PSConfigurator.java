/*
 * Reads server and mailbox rows from the persistence layer and drives PowerShell audit setup from
 * them. The configureExchangeServer overloads turn a set of server IDs into an IN query over
 * Servers, and for each matching row configureScheduler creates an audit schedule and a
 * PowerShellServer row unless that server already has one. The configureMailboxLogging variants
 * and configureMailboxOwnerLogging select managed, non-deleted mailboxes whose audit status
 * differs from the wanted one and pass them to updateAuditLogging. That method applies the change
 * through DefaultGatheringUtil.setMailboxesAudit, writes AUDIT_LOGGING_STATUS and may reset
 * PowerShellServer.IS_CONFIGURED. Every public method except updateAuditLogging catches and prints
 * its exceptions; updateAuditLogging wraps them in RuntimeException.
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

public class PSConfigurator {

    /**
     * Only the keys of serversIDList are used, each taken as a server ID; the values are ignored.
     * gatheringType is passed on to logging and to configureScheduler for each server found.
     */
    public static void configureExchangeServer(JSONObject serversIDList, String gatheringType) {
        try {
            EmpUtil.logging(Level.INFO, "psconfigureExchangeServer begins... ", gatheringType);
            String[] serversIDArray = new String[serversIDList.length()];

            int i = 0;
            // The array is sized from length(), so iterating all keys fills it exactly; a key that
            // is not a String fails the cast and ends the whole call in the catch below.
            for (Iterator esIterator = serversIDList.keys(); esIterator.hasNext();) {
                serversIDArray[i++] = (String) esIterator.next();
            }
            // IDs that match no Servers row simply produce no row, so unknown IDs are skipped
            // without error.
            Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serversIDArray, QueryConstants.IN);
            DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
            Row row = null;
            Iterator serversIterator = servers.getRows("Servers");
            EmpUtil.logging(Level.INFO, "psconfigureExchangeServer servers... " + servers, gatheringType);
            // configureScheduler catches its own exceptions, so a failure while scheduling one
            // server does not stop the servers after it.
            for (; serversIterator.hasNext();) {
                row = (Row) serversIterator.next();
                configureScheduler((Long) row.get("SERVER_ID"), (String) row.get("SERVER_NAME"), (Long) row.get("ORG_ID"),gatheringType);
            }
            EmpUtil.logging(Level.INFO, "psconfigureExchangeServer ends...", gatheringType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the JSON overload, but the IDs come from a list whose elements must be Strings,
     * and no gathering type is available, so null is passed to configureScheduler.
     */
    public static void configureExchangeServer(ArrayList serversIDList) {
        try {
            EmpUtil.log(Level.INFO, "psconfigureExchangeServer begins... ");
            String[] serversIDArray = new String[serversIDList.size()];

            int i = 0;
            for (Iterator esIterator = serversIDList.iterator(); esIterator.hasNext();) {
                serversIDArray[i++] = (String) esIterator.next();
            }
            Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serversIDArray, QueryConstants.IN);
            DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
            Row row = null;
            Iterator serversIterator = servers.getRows("Servers");
            EmpUtil.log(Level.INFO, "psconfigureExchangeServer servers... " + servers);
            for (; serversIterator.hasNext();) {
                row = (Row) serversIterator.next();
                // The null gatheringType reaches EmpUtil.logging and
                // ScheduleUtil.createAuditScheduler inside configureScheduler.
                configureScheduler((Long) row.get("SERVER_ID"), (String) row.get("SERVER_NAME"), (Long) row.get("ORG_ID"),null);
            }
            EmpUtil.log(Level.INFO, "psconfigureExchangeServer ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * For each server named by the keys of serversIDList, moves its managed, non-deleted mailboxes
     * to the requested audit state.
     */
    public static void configureMailboxLogging(JSONObject serversIDList, boolean configureLogging, String gatheringType) {
        try {
	    EmpUtil.logging(Level.INFO, "psconfigureExchangeServer begins... ", gatheringType);
            String[] serversIDArray = new String[serversIDList.length()];
            int i = 0;
            for (Iterator esIterator = serversIDList.keys(); esIterator.hasNext();) {
                serversIDArray[i++] = (String) esIterator.next();
            }
            Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serversIDArray, QueryConstants.IN);
            DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
            Row row = null;
            Iterator serversIterator = servers.getRows("Servers");
            EmpUtil.logging(Level.INFO, "psconfigureExchangeServerMailbox servers... " + servers, gatheringType);
            for (; serversIterator.hasNext();) {
                row = (Row) serversIterator.next();
                Long serverId = (Long) row.get("SERVER_ID");
                Long orgId = (Long) row.get("ORG_ID");

                Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
                // Matching AUDIT_LOGGING_STATUS against !configureLogging picks only mailboxes in
                // the opposite state; for example configureLogging true selects rows whose status
                // is false, so mailboxes already enabled are not sent again.
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), !configureLogging, QueryConstants.EQUAL));
                DataObject mbxDO = CommonUtil.getPersistence().get("Mailbox", serverIDCriteria);
                // updateAuditLogging rethrows as RuntimeException, so this inner catch keeps one
                // failing server from stopping the rest of the loop.
                try {
                    updateAuditLogging(mbxDO, configureLogging, orgId, serverId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            EmpUtil.logging(Level.INFO, "psconfigureExchangeServerMailbox ends...", gatheringType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same per-server flow as the JSON overload, but the servers come from every Servers row of
     * the organization.
     */
    public static void configureMailboxLogging(Long orgId, boolean configureLogging, String gatheringType) {
        try {
	    EmpUtil.logging(Level.INFO, "Enable Mailbox Auditing begins... ", gatheringType);
            Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);

            // The reads here use getPersistenceLite, while updateAuditLogging does its own reads
            // and writes through getPersistence.
            DataObject servers = CommonUtil.getPersistenceLite().get("Servers", serverCriteria);
            Row row = null;
            Iterator serversIterator = servers.getRows("Servers");
            EmpUtil.logging(Level.INFO, "psconfigureExchangeServerMailbox servers... " + servers, gatheringType);
            for (; serversIterator.hasNext();) {
                row = (Row) serversIterator.next();
                Long serverId = (Long) row.get("SERVER_ID");

                Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), !configureLogging, QueryConstants.EQUAL));
                DataObject mbxDO = CommonUtil.getPersistenceLite().get("Mailbox", serverIDCriteria);
                try {
                    updateAuditLogging(mbxDO, configureLogging, orgId, serverId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            EmpUtil.logging(Level.INFO, "Enable Mailbox Auditing ends...", gatheringType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * params is a JSON object whose keys are the mailbox IDs that should be audited on this
     * server; every other managed, non-deleted mailbox of the server should be audited off.
     * Returns the parsed JSON with status Success added, or an object without a status key when
     * params is empty or a step fails.
     */
    public static JSONObject configureMailboxLogging(String params, Long orgId, Long serverID) {
        JSONObject json = new JSONObject();
        // Base filter shared by both branches: live, managed mailboxes of serverID.
        Criteria c = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID, QueryConstants.EQUAL));
        c = c.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));

        try {
            if ((params != null) && (!"".equals(params))) {
                json = new JSONObject(params);
                String[] mailboxId = new String[json.length()];
                int i = 0;
                
                for (Iterator it = json.keys(); it.hasNext(); ) {
                mailboxId[i++] = (String)it.next();
                }
               
                DataObject elsDAO;
                
                // Mailboxes currently audited but absent from the selection are the ones to switch
                // off.
                Criteria unSelectedListCrit = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), true, QueryConstants.EQUAL);
                unSelectedListCrit = unSelectedListCrit.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.NOT_IN));
                
                // Mailboxes in the selection but not yet audited are the ones to switch on;
                // selected mailboxes already on are left untouched. Example: keys 11 and 12, with
                // 11 off, 12 on and 13 on, turns 11 on, leaves 12 as it is and turns 13 off.
                Criteria selectedListCrit = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), false, QueryConstants.EQUAL);
                selectedListCrit = selectedListCrit.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mailboxId, QueryConstants.IN));
                
                // Disabling runs before enabling; if the first updateAuditLogging call throws, the
                // enable step and the Success status are both skipped and the catch below prints
                // the error.
                elsDAO = CommonUtil.getPersistence().get("Mailbox", c.and(unSelectedListCrit));
                updateAuditLogging(elsDAO, false, orgId, serverID);
                
                elsDAO = CommonUtil.getPersistence().get("Mailbox", c.and(selectedListCrit));
                updateAuditLogging(elsDAO, true, orgId, serverID);

                json.put("status", "Success");

            } else {
                // An empty or null params means nothing is selected, so every currently audited
                // mailbox on the server is switched off; no status key is written in this branch.
                Criteria emptyListCrit = new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), true, QueryConstants.EQUAL);

                DataObject elsDAO = CommonUtil.getPersistence().get("Mailbox", c.and(emptyListCrit));
                updateAuditLogging(elsDAO, false, orgId, serverID);

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return json;
    }

    /**
     * mbxDO must hold the Mailbox rows to change, and configureLogging is the state to apply to
     * every one of them. With rows, it calls setMailboxesAudit on their DNs, then sets
     * AUDIT_LOGGING_STATUS for all those mailbox IDs. With no rows, it may only reset
     * IS_CONFIGURED for a server that has no mailboxes.
     */
    @SuppressWarnings("unchecked")
	public static void updateAuditLogging(DataObject mbxDO, Boolean configureLogging, Long orgId, Long serverId) {
        try {
            int rowSize = mbxDO.size("Mailbox");
            if (rowSize > 0) {
                NativeException ne = new NativeException();
                Row orgRow;
                ArrayList<String> dnArray = new ArrayList<String>();
                String[] mbxIdArray = new String[rowSize];
                int i = 0;
                for (Iterator mbxIterator = mbxDO.getRows("Mailbox"); mbxIterator.hasNext();) {
                    Row mbxRow = (Row) mbxIterator.next();
                    String dn = (String) mbxRow.get("MAILBOX_DN");
                    // Slashes in a DN are escaped with a backslash before the DN is sent, so "a/b"
                    // becomes "a\/b".
                    if (dn.indexOf('/') != -1) {
                        dn = dn.replace("/", "\\/");
                    }
                    dnArray.add(dn);
                    // Mailbox IDs are collected as strings alongside the DNs so the final update
                    // can select them with an IN criterion.
                    mbxIdArray[i++] = ((Long) mbxRow.get("MAILBOX_ID")).toString();
                }
                if (dnArray.size() != 0) {
                    Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
                    // The organization supplies the global catalog host and the credential ID used
                    // for the remote audit call.
                    DataObject obj = CommonUtil.getPersistence().get("Organizations", crit);
                    // If the organization row is absent, the exception that follows is passed to
                    // the caller and no mailbox status is changed.
                    orgRow = obj.getRow("Organizations");
                    String gc = (String) orgRow.get("GLOBAL_CATALOG");
                    Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));
                    String[] mbxSend = new String[dnArray.size()];
                    mbxSend = dnArray.toArray(mbxSend);
                    // ne is created fresh for this call and not read afterwards here; the returned
                    // list decides only whether IS_CONFIGURED is reset.
                    ArrayList<String> dnArr = DefaultGatheringUtil.setMailboxesAudit(gc, domainCred, mbxSend, configureLogging, ne);
                        String[] mbxRcvd = new String[dnArr.size()];
                        mbxRcvd = dnArr.toArray(mbxRcvd);
                        // The mailbox update covers every ID in mbxIdArray, not only those tied to
                        // the returned DNs, and it runs after the optional PowerShellServer reset.
                        UpdateQuery updateQuery = new UpdateQueryImpl("Mailbox");
                        Criteria updCrit = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), mbxIdArray, QueryConstants.IN);
                        updateQuery.setCriteria(updCrit);
                        updateQuery.setUpdateColumn("AUDIT_LOGGING_STATUS", configureLogging);
                    // A non-empty result from setMailboxesAudit resets IS_CONFIGURED to 0 for this
                    // server before the mailbox statuses are written.
                    if (dnArr != null && !dnArr.isEmpty()) {
                        // RESET IS_CONFIGURED FLAG TO ZERO IN POWERSHELLSERVER
                        UpdateQuery updatePSServersQuery = new UpdateQueryImpl("PowerShellServer");
                        Criteria updPSServersCri = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                        updatePSServersQuery.setCriteria(updPSServersCri);
                        updatePSServersQuery.setUpdateColumn("IS_CONFIGURED", 0); // No I18N
                        CommonUtil.getPersistence().update(updatePSServersQuery);
                    }
                    CommonUtil.getPersistence().update(updateQuery);
                }
            } else {
                // With no mailboxes to change, the server row is read; a missing row makes getRow
                // return nothing and the call fails, which surfaces as RuntimeException.
                Criteria crit = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                DataObject obj = CommonUtil.getPersistence().get("Servers", crit);
                Row serverRow = obj.getRow("Servers");
                Long mbxCount = (Long) serverRow.get("MAILBOX_COUNT");
                // Only a server whose MAILBOX_COUNT is zero gets IS_CONFIGURED reset; servers with
                // mailboxes that are all already in the wanted state are left alone.
                if(mbxCount==0){
                    UpdateQuery updatePSServersQuery = new UpdateQueryImpl("PowerShellServer");
                    Criteria updPSServersCri = new Criteria(Column.getColumn("PowerShellServer", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                    updatePSServersQuery.setCriteria(updPSServersCri);
                    updatePSServersQuery.setUpdateColumn("IS_CONFIGURED", 0); // No I18N
                    CommonUtil.getPersistence().update(updatePSServersQuery);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing lets callers decide: the configureMailboxLogging loops catch per server,
            // while configureMailboxOwnerLogging and the String-params variant end in their outer
            // catch.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts the single PSDependency row only when none exists; an existing row is never updated,
     * so later installs of .NET or PowerShell are not reflected by this method.
     */
    public static void loadDependencyTable(String gatheringType) {
        try {
            DataObject obj = CommonUtil.getPersistence().get("PSDependency", (Criteria) null);
            Row depRow = obj.getRow("PSDependency");
            if (depRow == null) {
                depRow = new Row("PSDependency");
                // Each flag is set only when its check passes; otherwise the column is left at
                // whatever default the table gives a new row.
                if (Configurator.isDotNetInstalled(gatheringType)) {
                    depRow.set("IS_DOTNET_INSTALLED", true);
                }
                // PowerShell counts as installed at version 2.0 or above, compared as floats, so
                // 1.0 leaves the flag unset and 3.0 sets it.
                if (PowerShellUtil.getPowerShellVersion(gatheringType).floatValue() >= Float.parseFloat("2.0")) {
                    depRow.set("IS_PS_INSTALLED", true);
                }
                obj.addRow(depRow);
                CommonUtil.getPersistence().add(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Creates an audit schedule and a PowerShellServer row for one server; it returns early when a
     * PowerShellServer row already exists, so repeated calls do not create a second schedule.
     */
    private static void configureScheduler(Long serverID, String serverName, Long orgID, String gatheringType) {
        try {
            EmpUtil.logging(Level.INFO, "PSConfigurator.configureScheduler begins..", gatheringType);
            DataObject auditServerDAO = PowerShellServerDBHandler.getPSServerDAO(serverID);
            if (!auditServerDAO.isEmpty()) {	
		EmpUtil.logging(Level.INFO, "PSConfigurator.configureScheduler server already added...", gatheringType);
                return;
            }

            HashMap inputParams = new HashMap();
            // The schedule name is derived from the server ID, so server 42 gets
            // "42_PowerShell_Audit".
            inputParams.put("SCHEDULE_NAME", serverID + "_PowerShell_Audit");
            inputParams.put("DESCRIPTION", "Scheduler for getting powershell logs from " + serverName);
            inputParams.put("SCHEDULE_TYPE", "hourly");
            // The period is 120 with a unit of Minutes, so the task repeats every two hours from
            // START_DATE.
            inputParams.put("TIME_PERIOD", Long.parseLong("120"));
            inputParams.put("UNIT_OF_TIME", "Minutes");
            inputParams.put("DATE_OF_MONTH", 0);
            inputParams.put("DAY_OF_WEEK", 0);
            inputParams.put("ADMIN_STATUS", 4);
            // first run five minutes from now
            inputParams.put("START_DATE", new Timestamp(System.currentTimeMillis() + 1000 * 5 * 60));
            inputParams.put("SKIP_MISSED_SCHEDULE", true);
            inputParams.put("EVENT_TASK_NAME", "PowerShell Audit");

            // The row below is written only after the schedule is created; if createAuditScheduler
            // throws, no PowerShellServer row is added and a later call will try again.
            Long scheduleID = ScheduleUtil.createAuditScheduler(inputParams,gatheringType);
            EmpUtil.log(Level.INFO, "ScheduleID " + scheduleID);

            Row auditServer = new Row("PowerShellServer");
            auditServer.set("SERVER_ID", serverID);
            auditServer.set("SCHEDULE_ID", scheduleID);
            auditServer.set("ORG_ID", orgID);
            // The initial IS_CONFIGURED depends on the organization's pre-configured mailbox
            // count: a positive count stores 8, otherwise 0 is stored; updateAuditLogging can
            // later reset it to 0.
            int preConfigMbxCount = PowerShellCollectionManager.getInstance().getPreConfiguredMbxCount(orgID);
            if (preConfigMbxCount > 0) {
                auditServer.set("IS_CONFIGURED", Integer.valueOf(8));
            } else {
                auditServer.set("IS_CONFIGURED", Integer.valueOf(0));
            }
            // The new row is added to the empty DataObject fetched above, and update persists it.
            auditServerDAO.addRow(auditServer);
            CommonUtil.getPersistence().update(auditServerDAO);
            EmpUtil.logging(Level.INFO, "PSConfigurator.configureScheduler ends.." + scheduleID, gatheringType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the requested audit state to every server of the organization and reports the
     * outcome in the caller's jsonObject as status plus a localized message. Unlike the other
     * per-server loops, there is no inner catch, so the first failing server stops the rest and
     * the result is failure.
     */
    public static void configureMailboxOwnerLogging(Long orgId, boolean configureLogging, JSONObject jsonObject) {
        ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(); 
        try {
            EmpUtil.logging(Level.INFO, "configureMailboxOwnerLogging begins... ", "audit");
            Criteria serverCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);

            DataObject servers = CommonUtil.getPersistence().get("Servers", serverCriteria);
            Row row = null;
            Iterator serversIterator = servers.getRows("Servers");
            EmpUtil.logging(Level.FINE, "configureMailboxOwnerLogging servers... " + servers, "audit");
            for(;serversIterator.hasNext();) {
                row = (Row) serversIterator.next();
                Long serverId = (Long) row.get("SERVER_ID");

                Criteria serverIDCriteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL);
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
                serverIDCriteria = serverIDCriteria.and(new Criteria(Column.getColumn("Mailbox", "AUDIT_LOGGING_STATUS"), !configureLogging, QueryConstants.EQUAL));
                DataObject mbxDO = CommonUtil.getPersistence().get("Mailbox", serverIDCriteria);
                // Exceptions from updateAuditLogging leave the loop immediately and are handled by
                // the catch below.
                updateAuditLogging(mbxDO, configureLogging, orgId, serverId);
            }
            // success is written only after every server of the organization has been processed
            // without an exception.
            jsonObject.put("status", "success");
            jsonObject.put("statusMsg", resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings_status_success"));
            
            EmpUtil.logging(Level.INFO, "configureMailboxOwnerLogging ends...", "audit");
        }catch(Exception ex){
            ex.printStackTrace();
            try {
                // This failure path runs when the loop throws, including errors passed on by
                // updateAuditLogging.
                jsonObject.put("status", "failure");
                jsonObject.put("statusMsg", resourceBundle.getString("erp.audit.serverconfiguration.tab.exchangeserver.apply_default_mbx_audit_settings_status_failure"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
