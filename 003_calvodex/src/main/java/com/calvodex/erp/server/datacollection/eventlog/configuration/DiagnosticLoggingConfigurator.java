/*
 * Switches logon diagnostic logging on or off on servers by running PowerShell cmdlets, and
 * records each verified outcome in the DiagnosticLoggingStatus table. The configure and
 * unconfigure paths follow one pattern. They load the whole status table once and run the command
 * for each server. They update the server's existing row in the loaded object, or collect a new
 * row in a separate writable object. At the end they persist the new rows with add and the changed
 * rows with update. The query methods answer from that table, joined to Servers when an
 * organisation is given. They do not ask the servers again.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.powershell.api.PowerShellVersionHandler;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONObject;

public class DiagnosticLoggingConfigurator {

    /**
     * Keys are server IDs as strings. Each value is a JSON object with SERVER_NAME and
     * SERVER_VERSION, and the version must be a Float object or the cast throws. Any exception
     * aborts the whole batch before anything is persisted, and is only printed.
     */
    public static void configureDiagnosticLogging(JSONObject exchangeServers) {
        try {
            Iterator serverIterator = exchangeServers.keys();
            DataObject dlStatusDAO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", (Criteria) null);
            DataObject writableDao = new WritableDataObject();
            while (serverIterator.hasNext()) {
                String serverID = (String) serverIterator.next();
                JSONObject serverDetails = (JSONObject) exchangeServers.get(serverID);
                // The organisation is looked up by server name, because the PowerShell session is
                // chosen per organisation.
                Long orgID = MailboxPermUtil.getPrimaryID("Servers", "ORG_ID", "SERVER_NAME", (String) serverDetails.get("SERVER_NAME"));
                boolean status = DiagnosticLoggingConfigurator.enableDiagnosticLogging((String) serverDetails.get("SERVER_NAME"), orgID);
                Criteria dlCriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), serverID, QueryConstants.EQUAL);
                Row row = dlStatusDAO.getRow("DiagnosticLoggingStatus", dlCriteria);
                if (row == null) {
                    row = new Row("DiagnosticLoggingStatus");
                    row.set("SERVER_ID", Long.valueOf(Long.parseLong(serverID)));
                    row.set("STATUS", Boolean.valueOf(status));
                    // IS_CONFIG_REQUIRED is set only on new rows, and only for versions of 15.0 or
                    // higher. A version of 15.1 stores false, while 14.3 leaves the column unset.
                    // isDiagnosticLoggingConfigured treats a false value as configured even when
                    // STATUS is false.
                    if (((Float) serverDetails.get("SERVER_VERSION")).floatValue() >= 15.0) {
                        row.set("IS_CONFIG_REQUIRED", Boolean.valueOf(false));
                    }
                    // New rows go into the separate writable object so they can be inserted with
                    // add. Changed rows stay in dlStatusDAO for update.
                    writableDao.addRow(row);
                } else {
                    row.set("STATUS", Boolean.valueOf(status));
                    dlStatusDAO.updateRow(row);
                }
            }
            // Inserts run before updates. When no rows were added, the writable object is empty.
            CommonUtil.getPersistence().add(writableDao);
            CommonUtil.getPersistence().update(dlStatusDAO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Here each value is the server name string itself, not a details object. Rows are only ever
     * changed, never created, so writableDao stays empty.
     */
    public static void unConfigureDiagnosticLogging(JSONObject exchangeServers) {
        try {
            EmpUtil.log(Level.INFO, "unConfigureDiagnosticLogging " + exchangeServers);
            Iterator serverIterator = exchangeServers.keys();
            DataObject dlStatusDAO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", (Criteria) null);
            DataObject writableDao = new WritableDataObject();
            while (serverIterator.hasNext()) {
                String serverID = (String) serverIterator.next();
                Long orgID = MailboxPermUtil.getPrimaryID("Servers", "ORG_ID", "SERVER_NAME", (String) exchangeServers.get(serverID));
                boolean status = DiagnosticLoggingConfigurator.disableDiagnosticLogging((String) exchangeServers.get(serverID), orgID);
                Criteria dlCriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), serverID, QueryConstants.EQUAL);
                Row row = dlStatusDAO.getRow("DiagnosticLoggingStatus", dlCriteria);
                // STATUS is cleared only when the verifying read confirmed "Lowest" and a row
                // already exists; otherwise the stored status is left as it was.
                if (status && row != null) {
                    row.set("STATUS", Boolean.valueOf(false));
                    dlStatusDAO.updateRow(row);
                }
            }
            CommonUtil.getPersistence().add(writableDao);
            CommonUtil.getPersistence().update(dlStatusDAO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enables logging on every event-log server of type ExchangeServer in the organisation. The
     * servers come from the database rather than from a caller-supplied list.
     */
    public static void configureDiagnosticLogging(Long orgID) {
        try {
            Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
            Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria serversJoinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("EventLogServer", "SERVER_ID"), QueryConstants.EQUAL);
            // The left join from EventLogServer brings in each server's Servers row. The loop
            // below iterates those Servers rows, which carry the name and version.
            Join serversJoin = new Join("EventLogServer", "Servers", serversJoinCriteria, Join.LEFT_JOIN);
            SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
            auditServerSQ.addJoin(serversJoin);
            auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
            auditServerSQ.setCriteria(serverTypeCriteria.and(orgIDCriteria));
            DataObject eventLogServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
            Iterator serverIterator = eventLogServerDAO.getRows("Servers");
            DataObject dlStatusDAO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", (Criteria) null);
            DataObject writableDao = new WritableDataObject();
            while (serverIterator.hasNext()) {
                Row serverRow = (Row) serverIterator.next();
                boolean status = DiagnosticLoggingConfigurator.enableDiagnosticLogging((String) serverRow.get("SERVER_NAME"), orgID);
                Criteria dlCriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                Row row = dlStatusDAO.getRow("DiagnosticLoggingStatus", dlCriteria);
                if (row == null) {
                    row = new Row("DiagnosticLoggingStatus");
                    row.set("SERVER_ID", serverRow.get("SERVER_ID"));
                    row.set("STATUS", Boolean.valueOf(status));
                    // SERVER_VERSION is stored as a string here and parsed to a float. A
                    // non-numeric value throws and aborts the remaining servers without persisting
                    // anything.
                    float serverVerNumb = new Float((String) serverRow.get("SERVER_VERSION"));
                    if (serverVerNumb >= 15.0) {
                        row.set("IS_CONFIG_REQUIRED", Boolean.valueOf(false));
                    }
                    writableDao.addRow(row);
                } else {
                    row.set("STATUS", Boolean.valueOf(status));
                    dlStatusDAO.updateRow(row);
                }
            }
            CommonUtil.getPersistence().add(writableDao);
            CommonUtil.getPersistence().update(dlStatusDAO);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Single-server form of the organisation path: the name and ORG_ID come from the server's own
     * Servers row. An unknown ID does nothing.
     */
    public static void configureServerDiagnosticLogging(Long serverID) {
        try {
            Criteria serverIDCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            DataObject serverDAO = CommonUtil.getPersistence().get("Servers", serverIDCriteria);
            Row serverRow = serverDAO.getFirstRow("Servers");
            if (serverRow != null) {
                DataObject dlStatusDAO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", (Criteria) null);
                DataObject writableDao = new WritableDataObject();
                boolean status = DiagnosticLoggingConfigurator.enableDiagnosticLogging((String) serverRow.get("SERVER_NAME"), (Long) serverRow.get("ORG_ID"));
                Criteria dlCriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), serverRow.get("SERVER_ID"), QueryConstants.EQUAL);
                Row row = dlStatusDAO.getRow("DiagnosticLoggingStatus", dlCriteria);
                if (row == null) {
                    row = new Row("DiagnosticLoggingStatus");
                    row.set("SERVER_ID", serverRow.get("SERVER_ID"));
                    row.set("STATUS", Boolean.valueOf(status));
                    float serverVerNumb = new Float((String) serverRow.get("SERVER_VERSION"));
                    if (serverVerNumb >= 15.0) {
                        row.set("IS_CONFIG_REQUIRED", Boolean.valueOf(false));
                    }
                    writableDao.addRow(row);
                } else {
                    row.set("STATUS", Boolean.valueOf(status));
                    dlStatusDAO.updateRow(row);
                }
                CommonUtil.getPersistence().add(writableDao);
                CommonUtil.getPersistence().update(dlStatusDAO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when at least one listed server has STATUS true or IS_CONFIG_REQUIRED false. Any
     * exception gives false.
     */
    public static boolean isDiagnosticLoggingConfigured(JSONObject exchangeServers) {
        boolean retVal = false;
        try {
            String[] serversIDArray = new String[exchangeServers.length()];
            int i = 0;
            Iterator esIterator = exchangeServers.keys();
            while (esIterator.hasNext()) {
                serversIDArray[i++] = (String) esIterator.next();
            }
            // The JSON keys are collected into an array so that one IN query covers every listed
            // server.
            Criteria serverCriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), serversIDArray, QueryConstants.IN);
            Criteria dlStatus = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL);
            dlStatus = dlStatus.or(new Criteria(Column.getColumn("DiagnosticLoggingStatus", "IS_CONFIG_REQUIRED"), Boolean.valueOf(false), QueryConstants.EQUAL));
            DataObject dlStausDAO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", serverCriteria.and(dlStatus));
            if (!dlStausDAO.isEmpty()) {
                retVal = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Stricter than the other checks: only STATUS true counts, and IS_CONFIG_REQUIRED is ignored.
     */
    public static boolean isDLConfigured(Long serverId) {
        boolean retVal = false;
        try {
            Criteria serverCriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), serverId, QueryConstants.EQUAL);
            Criteria dlStatus = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL);
            DataObject dlStausDAO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", serverCriteria.and(dlStatus));
            if (!dlStausDAO.isEmpty()) {
                retVal = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Filters the joined rows in memory with the same STATUS-or-not-required rule. When
     * getDLStatusDataObject failed and returned null, the resulting exception is caught and the
     * result is false.
     */
    public static boolean isDiagnosticLoggingConfigured(Long orgID) {
        boolean retVal = false;
        try {
            DataObject dao = DiagnosticLoggingConfigurator.getDLStatusDataObject(orgID);
            Criteria dlStatus = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL);
            Iterator<Row> rows = dao.getRows("DiagnosticLoggingStatus", dlStatus.or(new Criteria(Column.getColumn("DiagnosticLoggingStatus", "IS_CONFIG_REQUIRED"), Boolean.valueOf(false), QueryConstants.EQUAL)));
            if (rows.hasNext()) {
                retVal = true;
            }
            // When no stored row qualifies, the answer falls back to EventLogServerDBHandler for
            // the organisation.
            if (!retVal) {
                retVal = EventLogServerDBHandler.isOrgDiagnosticLoggingConfigured(orgID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns Servers rows together with their DiagnosticLoggingStatus rows, or null if the query
     * throws.
     */
    private static DataObject getDLStatusDataObject(Long orgID) {
        DataObject dao = null;
        try {
            SelectQuery sqServers = new SelectQueryImpl(Table.getTable("Servers"));
            sqServers.addSelectColumn(Column.getColumn(null, "*"));
            Criteria joinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), QueryConstants.EQUAL);
            // A null orgID leaves the query unfiltered, so servers of every organisation are
            // returned.
            if (orgID != null) {
                Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
                sqServers.setCriteria(orgIDCriteria);
            }
            // A left join keeps servers that have no status row yet. Those servers simply add no
            // DiagnosticLoggingStatus rows.
            Join serverJoin = new Join("Servers", "DiagnosticLoggingStatus", joinCriteria, Join.LEFT_JOIN);
            sqServers.addJoin(serverJoin);
            dao = CommonUtil.getPersistence().get(sqServers);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dao;
    }

    // Escapes a value for use inside a single-quoted PowerShell string.
    private static String escapeSingleQuotes(String value) {
        // A name such as a'b becomes a''b, so the quote cannot end the quoted path in the command.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns true only when the read-back after the set command shows the Expert level. The set
     * command's own output is ignored. A missing PowerShell handler, a null result or any failure
     * gives false.
     */
    private static boolean enableDiagnosticLogging(String serverName, Long orgID) {
        boolean retVal = false;
        try {
            PowerShellHandler powerShell = PowerShellVersionHandler.getInstance(orgID).getPowerShell();
            if (powerShell != null) {
                // The target is the server's MSExchangeIS "9000 Private\Logons" category, given as
                // a single-quoted path piped into the cmdlet.
                String command = "'" + escapeSingleQuotes(serverName) + "\\MSExchangeIS\\9000 Private\\Logons' | Set-EventLogLevel -Level 'Expert'";
                EmpUtil.log(Level.INFO, command);
                powerShell.executeCommand(command, orgID);
                command = "'" + escapeSingleQuotes(serverName) + "\\MSExchangeIS\\9000 Private\\Logons' | Get-EventLogLevel | fl EventLevel";
                String result = powerShell.executeCommand(command, orgID);
                // The check is a substring test on the text output of "fl EventLevel".
                if (result.contains("Expert")) {
                    retVal = true;
                }
            }
            EmpUtil.log(Level.INFO, "enableDiagnosticLogging retVal" + retVal);
        }
        catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Same set-then-verify sequence as enableDiagnosticLogging, but with the Lowest level. Success
     * requires "Lowest" in the read-back.
     */
    private static boolean disableDiagnosticLogging(String serverName, Long orgID) {
        boolean retVal = false;
        try {
            PowerShellHandler powerShell = PowerShellVersionHandler.getInstance(orgID).getPowerShell();
            if (powerShell != null) {
                String command = "'" + escapeSingleQuotes(serverName) + "\\MSExchangeIS\\9000 Private\\Logons' | Set-EventLogLevel -Level 'Lowest'";
                EmpUtil.log(Level.INFO, command);
                powerShell.executeCommand(command, orgID);
                command = "'" + escapeSingleQuotes(serverName) + "\\MSExchangeIS\\9000 Private\\Logons' | Get-EventLogLevel | fl EventLevel";
                String result = powerShell.executeCommand(command, orgID);
                if (result.contains("Lowest")) {
                    retVal = true;
                }
            }
        }
        catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * True when any server in the organisation has STATUS true. Unlike
     * isDiagnosticLoggingConfigured, it ignores IS_CONFIG_REQUIRED, has no fallback, and lets
     * exceptions reach the caller, including the one raised when the helper returns null.
     */
    public static boolean checkEMCInstallation(Long orgID) throws Exception {
        boolean retVal = false;
        DataObject dao = DiagnosticLoggingConfigurator.getDLStatusDataObject(orgID);
        Criteria dlStatus = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "STATUS"), Boolean.valueOf(true), QueryConstants.EQUAL);
        Iterator<Row> rows = dao.getRows("DiagnosticLoggingStatus", dlStatus);
        if (rows.hasNext()) {
            retVal = true;
        }
        return retVal;
    }
}
