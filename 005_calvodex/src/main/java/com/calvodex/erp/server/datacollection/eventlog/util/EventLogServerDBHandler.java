/*
 * Reads and updates the EventLogServer table, which holds one row per audited Exchange server or
 * domain controller with its type, schedule, fetch mode, admin status and last error, and builds
 * the lists the server configuration screens show. Most lookups build a Persistence select query
 * with criteria and left joins to EventLog, Servers, DomainController or Domains, then read rows
 * from the returned DataObject. The list builders combine those rows with ServerStatusTable,
 * DiagnosticLoggingStatus and the Periodic schedule into Hashtables of display values, using
 * localized messages from the shared resource bundle. enable and disable write ADMIN_STATUS first,
 * then start or stop collection through EventLogCollectionManager or the scheduler, depending on
 * the fetch mode. Many public methods catch every exception, print it and return a default, so
 * callers get empty lists, null or false instead of errors.
 */
package com.calvodex.erp.server.datacollection.eventlog.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.configuration.AuditPolicyConfigurator;
import com.calvodex.erp.server.datacollection.eventlog.configuration.SACLConfigurator;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so every query result reflects the database at the
 * moment of the call and nothing is cached here.
 */
public class EventLogServerDBHandler {

    /**
     * Loads the server rows whose SCHEDULE_ID matches, left-joined to EventLog so that a server
     * with no event log rows still comes back. The DataObject holds rows of both tables, which
     * callers read separately with getRows("EventLogServer") and getRows("EventLog").
     */
    public static DataObject getAuditServerDAO(Long scheduleId) throws Exception {
        Criteria scheduleIDCriteria = new Criteria(Column.getColumn("EventLogServer", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        Criteria joinCriteria = new Criteria(Column.getColumn("EventLogServer", "EVENTLOGSERVER_ID"), Column.getColumn("EventLog", "EVENTLOGSERVER_ID"), QueryConstants.EQUAL);
        Join eventLogJoin = new Join("EventLogServer", "EventLog", joinCriteria, Join.LEFT_JOIN);
        SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
        auditServerSQ.addJoin(eventLogJoin);
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        auditServerSQ.setCriteria(scheduleIDCriteria);
        DataObject auditServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
        return auditServerDAO;

    }

    /**
     * Selects only the row ID and SERVER_ID of each server of the given type, matching SERVER_TYPE
     * against the enum's string form.
     */
    public static DataObject getConfiguredServers(ServerType serverType) throws Exception {
        Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
        SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
        auditServerSQ.addSelectColumn(Column.getColumn("EventLogServer", "EVENTLOGSERVER_ID"));
        auditServerSQ.addSelectColumn(Column.getColumn("EventLogServer", "SERVER_ID"));
        auditServerSQ.setCriteria(serverTypeCriteria);
        DataObject auditServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
        return auditServerDAO;
    }

    /**
     * Sets STATUS to null on each server row whose status is exactly "Processing" and leaves other
     * statuses, including null, alone. All rows are loaded with a null criteria and changed in
     * memory, then written back in one update after the loop. If an exception interrupts the loop,
     * nothing is saved; the exception is printed, not thrown.
     */
    public static void updateProcessingStatusAsNULL() {
        try {
            EmpUtil.log(Level.INFO, "updateProcessingStatusAsNULL method starts");
            DataObject eventLogServer = CommonUtil.getPersistence().get("EventLogServer", (Criteria) null);
            Iterator<Row> iterator = eventLogServer.getRows("EventLogServer");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Object status = row.get("STATUS");
                // The null check has to come first because STATUS may be unset, and calling
                // toString on null would throw.
                if (status != null) {
                    if (status.toString().equals("Processing")) {
                        EmpUtil.log(Level.INFO, "updateProcessingStatusAsNULL method" + status);
                        row.set("STATUS", null);
                        eventLogServer.updateRow(row);
                    }
                }
            }
            CommonUtil.getPersistence().update(eventLogServer);
            EmpUtil.log(Level.INFO, "updateProcessingStatusAsNULL method ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the EVENTLOGSERVER_ID of the first row matching this server ID and type string, or 0
     * when no row matches, so callers must treat 0 as not found rather than as a real ID.
     */
    public static Long getEventLogServerID(Long serverID, String serverType) throws Exception {
        Long retVal = 0L;
        DataObject auditServerDAO = getAuditServerDAO(serverID, serverType);
        if (!auditServerDAO.isEmpty()) {
            Row eLServerRow = auditServerDAO.getFirstRow("EventLogServer");
            retVal = (Long) eLServerRow.get("EVENTLOGSERVER_ID");
        }
        return retVal;
    }

    /**
     * Same lookup as getEventLogServerID but returns ORG_ID: 0 when no row matches, and null when
     * the row exists but its ORG_ID is unset.
     */
    public static Long getEventLogServerOrgID(Long serverID, String serverType) throws Exception {
        Long retVal = 0L;
        DataObject auditServerDAO = getAuditServerDAO(serverID, serverType);
        if (!auditServerDAO.isEmpty()) {
            Row eLServerRow = auditServerDAO.getFirstRow("EventLogServer");
            retVal = (Long) eLServerRow.get("ORG_ID");
        }
        return retVal;
    }

    /**
     * Maps the stored API_NAME text onto the APIName enum with valueOf, so the text must equal a
     * constant name exactly. An unknown name throws IllegalArgumentException and a null column
     * throws NullPointerException. Null is returned only when no server row matches.
     */
    public static APIName getAPI(Long serverID, String serverType) throws Exception {
        APIName retVal = null;
        DataObject auditServerDAO = getAuditServerDAO(serverID, serverType);
        if (!auditServerDAO.isEmpty()) {
            Row eLServerRow = auditServerDAO.getFirstRow("EventLogServer");
            retVal = APIName.valueOf(eLServerRow.get("API_NAME").toString());
        }
        return retVal;
    }

    /**
     * Overload keyed by server ID and type string instead of schedule ID. The same EventLog left
     * join means one server can come back with several EventLog rows, which getEventLogInformation
     * walks. The type is a string, so callers holding a ServerType pass its toString.
     */
    public static DataObject getAuditServerDAO(Long serverID, String serverType) throws Exception {
        Criteria serverIDCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType, QueryConstants.EQUAL);
        Criteria joinCriteria = new Criteria(Column.getColumn("EventLogServer", "EVENTLOGSERVER_ID"), Column.getColumn("EventLog", "EVENTLOGSERVER_ID"), QueryConstants.EQUAL);
        Join eventLogJoin = new Join("EventLogServer", "EventLog", joinCriteria, Join.LEFT_JOIN);
        SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
        auditServerSQ.addJoin(eventLogJoin);
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        auditServerSQ.setCriteria(serverIDCriteria.and(serverTypeCriteria));
        DataObject auditServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
        return auditServerDAO;

    }

    /**
     * Returns the SCHEDULE_ID object as stored, without a cast. Null means either the server is
     * unknown or its row has no schedule.
     */
    public static Object getScheduleID(Long serverID, String serverType) throws Exception {
        DataObject dataObj = getAuditServerDAO(serverID, serverType);
        Object retVal = null;
        if (!dataObj.isEmpty()) {
            Row serverRow = dataObj.getFirstRow("EventLogServer");
            retVal = serverRow.get("SCHEDULE_ID");
        }
        return retVal;
    }

    /**
     * Builds one Properties set per EventLog row of the given server. Each set combines the row's
     * log name, bookmark file, last entry time and record number with the server's machine name,
     * its event IDs for that log, its OS version and its last collection time. An unknown server
     * gives an empty list.
     */
    public static List<Properties> getEventLogInformation(EventLogServer logServer) throws Exception {
        List<Properties> retVal = new ArrayList<>();
        DataObject auditServerDAO = getAuditServerDAO(logServer.getServerID(), logServer.getServerType().toString());
        if (!auditServerDAO.isEmpty()) {
            Row auditServerRow = auditServerDAO.getFirstRow("EventLogServer");
            if (auditServerRow != null) {
                Iterator<Row> eventLogRows = auditServerDAO.getRows("EventLog");
                while (eventLogRows.hasNext()) {
                    // Properties is a Hashtable, which rejects null values, so every unchecked put
                    // here needs a non-null value or the whole call throws.
                    Properties prop = new Properties();
                    Row eventLogRow = eventLogRows.next();
                    prop.put("MACHINE_NAME", logServer.getMachineName());
                    prop.put("LOG_NAME", eventLogRow.get("EVENTLOG_NAME"));
                    prop.put("EVENT_ID_LIST", logServer.getEventIDs((String) eventLogRow.get("EVENTLOG_NAME")));

                    // Optional columns are copied only when set, which keeps nulls out of the
                    // Hashtable, so readers must expect these keys to be absent.
                    Object bookMarkFileName = eventLogRow.get("BOOKMARK_FILE_NAME");
                    if (bookMarkFileName != null) {
                        prop.put("BOOKMARK_FILE_NAME", (String) bookMarkFileName);
                    }

                    Object readTime = eventLogRow.get("LAST_ENTRY_READ_TIME");
                    if (readTime != null) {
                        prop.put("LAST_ENTRY_READ_TIME", readTime);
                    }

                    // RECORD_NUMBER is put without a check, so it must be non-null on every
                    // EventLog row of a listed server.
                    prop.put("RECORD_NUMBER", eventLogRow.get("RECORD_NUMBER"));

                    prop.put("OS_VERSION", logServer.getOSVersion());
                    prop.put("LAST_READ_TIME", logServer.getLastCollectionTime());

                    retVal.add(prop);

                }
            }
        }
        return retVal;
    }

    /**
     * Selects the Exchange server rows of one organization whose Servers entry is not deleted and
     * is admin-enabled. The join is a left join, but the criteria test Servers columns, so a
     * server with no Servers row fails them and is dropped. Columns of both tables are selected.
     */
    public static DataObject getExchangeServers(Long orgID) throws Exception {
        EmpUtil.log(Level.INFO, "getExchangeServers begins...");
        Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
        Criteria serversJoinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("EventLogServer", "SERVER_ID"), QueryConstants.EQUAL);
        Join serversJoin = new Join("EventLogServer", "Servers", serversJoinCriteria, Join.LEFT_JOIN);
        SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
        auditServerSQ.addJoin(serversJoin);
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
        auditServerSQ.setCriteria(serverTypeCriteria.and(orgIDCriteria));
        DataObject eventLogServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
        return eventLogServerDAO;
    }

    /**
     * Builds the Exchange server list for the configuration screen. Each server gets one Hashtable
     * holding its IDs, name, version, fetch mode, admin status, fetch interval, status, error
     * code, diagnostic logging state, and either its last read time or a status message. A null
     * filterColumn keeps every row; SERVER_NAME keeps names containing filterValue; ADMIN_STATUS
     * keeps rows whose status text equals filterValue ignoring case; any other column keeps
     * nothing. An exception ends the loop and the rows built so far are returned.
     */
    public static ArrayList<Hashtable<String, Object>> getConfiguredExchangeServers(Long orgID, String filterColumn, String filterValue) {
        ArrayList<Hashtable<String, Object>> retVal = new ArrayList<>();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            EmpUtil.log(Level.INFO, "getConfiguredExchangeServers begins...");
            DataObject eventLogServerDAO = getExchangeServers(orgID);
            Iterator<Row> eventLogServerIterator = eventLogServerDAO.getRows("EventLogServer");
            // The whole DiagnosticLoggingStatus table is read once before the loop and then
            // filtered in memory for each server, so the loop runs no query for it.
            DataObject dlStatusDO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", (Criteria) null);
            while (eventLogServerIterator.hasNext()) {
                Hashtable<String, Object> esHashTable = new Hashtable<>();
                Row esRow = eventLogServerIterator.next();
                esHashTable.put("EVENTLOGSERVER_ID", esRow.get("EVENTLOGSERVER_ID"));
                esHashTable.put("SERVER_ID", esRow.get("SERVER_ID"));
                // The name comes from EmpUtil's server ID-to-name map for the organization, not
                // from the joined Servers row. An ID missing from that map yields null, which
                // Hashtable.put rejects, and that ends the list.
                esHashTable.put("SERVER_NAME", getServerName(eventLogServerDAO, esRow.get("SERVER_ID"),orgID));
                String serverVersion = ExchangeServerUtil.getServerVersion((Long) esRow.get("SERVER_ID"));
                // The version string is parsed as a float for the version test below, so a null or
                // non-numeric version throws and ends the list.
                float serverVerFloat = new Float(serverVersion);
                esHashTable.put("SERVER_VERSION", serverVersion);
                esHashTable.put("FETCH_MODE", esRow.get("FETCH_MODE"));
                esHashTable.put("ADMIN_STATUS", esRow.get("ADMIN_STATUS"));
                // The fetch interval keys are added only when the server has a schedule with a
                // Periodic row.
                getEventFetchInterval(esHashTable, esRow.get("SCHEDULE_ID"));

                // Hashtable values cannot be null, so STATUS and ERROR_CODE are copied only when
                // they are set.
                if (esRow.get("STATUS") != null) {
                    esHashTable.put("STATUS", esRow.get("STATUS"));
                }
                if (esRow.get("ERROR_CODE") != null) {
                    esHashTable.put("ERROR_CODE", esRow.get("ERROR_CODE"));
                }

                Criteria dlcriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), esRow.get("SERVER_ID"),
                        QueryConstants.EQUAL);
                Row dlrow = dlStatusDO.getRow("DiagnosticLoggingStatus", dlcriteria);
                // With no DiagnosticLoggingStatus row, the state starts false. With a row, the
                // stored STATUS is used only when configuration is required and the version is
                // below 15; otherwise logging counts as configured. Example: IS_CONFIG_REQUIRED
                // true, version "14.3" and STATUS false give false, while the same row with
                // version "15.1" gives true.
                Boolean dlStatus = false;
                if (dlrow != null) {
                    if (((Boolean)dlrow.get("IS_CONFIG_REQUIRED")) && (serverVerFloat < 15)) {
                       dlStatus = (Boolean)dlrow.get("STATUS");
                    } else {
                       dlStatus = true;
                    }
                    
                }
                // A false result, whether it came from the table or from a missing row, is checked
                // again in ServerStatusTable, so either source can turn it true.
                if (!dlStatus) {
                    EmpUtil.log(Level.INFO, "DiagnosticLoggingStatus from shell command " + dlStatus);
                    dlStatus = isDiagnosticLoggingConfigured((Long) esRow.get("SERVER_ID"));
                }
                // Data counts as collected when ServerStatusTable has a row for this Exchange
                // server with STATUS true.
                boolean exchangeDataCollected = isExchangeDataCollected((Long) esRow.get("SERVER_ID"));

                // Chooses what the screen shows. The real last read time appears only when it
                // exists, data has been collected and logging is on. A wait-for-events message
                // appears when logging is on but nothing has been collected, and an if-configured
                // message appears when logging is off. With logging on, data collected and no
                // LAST_READ_TIME, none of these keys is set. The display text is cut by
                // getLimitedString, while the tooltip keeps the full message.
                if (esRow.get("LAST_READ_TIME") != null && exchangeDataCollected && dlStatus) {
                    esHashTable.put("LAST_READ_TIME", esRow.get("LAST_READ_TIME"));
                } else if (dlStatus && (!exchangeDataCollected)) {
                    esHashTable.put("DL_STATUS_DISPLAY_MESSAGE", getLimitedString(rb.getString("erp.audit.serverconfiguration.run_status_wait_for_events_text")));
                    esHashTable.put("DL_STATUS_TOOL_TIP", rb.getString("erp.audit.serverconfiguration.run_status_wait_for_events_text"));
                } else if (!dlStatus) {
                    esHashTable.put("DL_STATUS_DISPLAY_MESSAGE", getLimitedString(rb.getString("erp.audit.serverconfiguration.run_status_if_configured_wait_for_event_text")));
                    esHashTable.put("DL_STATUS_TOOL_TIP", rb.getString("erp.audit.serverconfiguration.run_status_if_configured_wait_for_event_text"));
                }
                esHashTable.put("DIAGNOSTIC_LOGGING_STATUS", dlStatus);
                // Filtering happens only after the full Hashtable is built, so a server that is
                // filtered out still costs all of its lookups.
                if (filterColumn == null) {
                    retVal.add(esHashTable);
                } else if (filterColumn.equalsIgnoreCase("SERVER_NAME")) {
                    // contains is case-sensitive, so a filterValue of "mail" does not match a name
                    // such as "MAIL01".
                    String value = (String) esHashTable.get(filterColumn);
                    if (value.contains(filterValue)) {
                        retVal.add(esHashTable);
                    }
                } else if (filterColumn.equalsIgnoreCase("ADMIN_STATUS")) {

                    String value = esHashTable.get("ADMIN_STATUS").toString();
                    if (value.equalsIgnoreCase(filterValue)) {
                        retVal.add(esHashTable);
                    }

                }
            }
            EmpUtil.log(Level.INFO, "getConfiguredExchangeServers ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Shortens text longer than 25 characters to its first 25 characters followed by "...", so a
     * 30-character message becomes 28 characters. Text of 25 characters or fewer is returned
     * unchanged, and a null value throws.
     */
    private static String getLimitedString(String value) {
        String retVal = "";
        if (value.length() > 25) {
            retVal = value.toString().substring(0, 25);
            retVal = retVal + "...";
        } else {
            retVal = value;
        }
        return retVal;
    }

    /**
     * Looks up the schedule's Periodic row and stores its TIME_PERIOD, read as minutes, both as
     * display text and as separate hours and minutes. A null schedule ID or a missing Periodic row
     * leaves the Hashtable unchanged.
     */
    private static void getEventFetchInterval(Hashtable<String, Object> esHashTable, Object scheduleId) throws DataAccessException {
        if (scheduleId == null) {
            return;
        }
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Criteria periodicCri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),
                scheduleId, QueryConstants.EQUAL);
        DataObject periodicDAO = CommonUtil.getPersistence().get("Periodic", periodicCri);
        Row periodicRow = periodicDAO.getFirstRow("Periodic");

        if (periodicRow != null) {
            Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
            // Splits the period by integer division and remainder: 135 gives hours 2 and minutes
            // 15, and 45 gives hours 0 and minutes 45.
            Long hours = timePeriod / 60;
            Long minutes = timePeriod % 60;

            StringBuilder eventFetchIntervalText = new StringBuilder(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_every_text"));
            eventFetchIntervalText.append(" ");
            // The hours part is left out when it is zero, but the minutes are always appended. So
            // 45 reads as every 45 min and 120 as every 2 hours 0 min, with the localized words in
            // place.
            if (hours != 0) {
                eventFetchIntervalText.append(hours);
                eventFetchIntervalText.append(" ");
                eventFetchIntervalText.append(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_hours_text"));
                eventFetchIntervalText.append(" ");
            }
            eventFetchIntervalText.append(minutes);
            eventFetchIntervalText.append(" ");
            eventFetchIntervalText.append(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_min_text"));

            esHashTable.put("EVENT_FETCH_INTERVAL_TEXT", eventFetchIntervalText.toString());
            esHashTable.put("EVENT_FETCH_INTERVAL_HOURS", hours);
            esHashTable.put("EVENT_FETCH_INTERVAL_MINUTES", minutes);

        }
    }

    /**
     * Does not use the DataObject argument; it resolves the name through EmpUtil's ID-to-name map
     * for the organization and returns null when the ID is not in the map.
     */
    private static String getServerName(DataObject exchangeServerDAO, Object serverID,Long orgID) throws DataAccessException {

        Map<Long, String> serverIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersIDNameMap();
        return serverIDNameMap.get((Long) serverID);
    }

    /**
     * Finds the DomainController row whose DOMAIN_CONTROLLER_ID equals the server ID inside the
     * already loaded joined DataObject, so no query is run. That row must exist, because its name
     * is read without a null check.
     */
    private static String getDCName(DataObject eventLogServerDAO, Object serverID) throws DataAccessException {

        Criteria serverIDCri = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), serverID, QueryConstants.EQUAL);
        Row serversRow = eventLogServerDAO.getRow("DomainController", serverIDCri);
        return serversRow.get("DOMAIN_CONTROLLER_NAME").toString();
    }

    /**
     * Builds the domain controller list for one domain in the same way as
     * getConfiguredExchangeServers, but without diagnostic logging or version. An exception ends
     * the loop and the rows built so far are returned.
     */
    public static ArrayList<Hashtable<String, Object>> getConfiguredDC(Long domainID, String filterColumn, String filterValue) {
        ArrayList<Hashtable<String, Object>> retVal = new ArrayList<>();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            EmpUtil.log(Level.INFO, "getConfiguredDC begins...");
            DataObject dcDAO = getDomainControllerDAO(domainID);
            Iterator<Row> dcIterator = dcDAO.getRows("EventLogServer");
            while (dcIterator.hasNext()) {
                Hashtable<String, Object> dcHashTable = new Hashtable<>();
                Row dcRow = dcIterator.next();
                dcHashTable.put("EVENTLOGSERVER_ID", dcRow.get("EVENTLOGSERVER_ID"));
                dcHashTable.put("SERVER_ID", dcRow.get("SERVER_ID"));
                dcHashTable.put("SERVER_NAME", getDCName(dcDAO, dcRow.get("SERVER_ID")));
                dcHashTable.put("FETCH_MODE", dcRow.get("FETCH_MODE"));

                getEventFetchInterval(dcHashTable, dcRow.get("SCHEDULE_ID"));
                
                // LAST_READ_TIME receives the stored time when it exists and data has been
                // collected. It receives the wait-for-events message when nothing has been
                // collected yet and both SACL and the audit policy are configured for the domain.
                // Otherwise the key is absent. Unlike the Exchange list, the message goes into
                // LAST_READ_TIME itself and is not shortened.
                boolean dcDataCollected = isDCDataCollected((Long)dcRow.get("SERVER_ID"));
                if(dcRow.get("LAST_READ_TIME") != null && isDCDataCollected((Long)dcRow.get("SERVER_ID"))){
                    dcHashTable.put("LAST_READ_TIME", dcRow.get("LAST_READ_TIME"));
                }else if(!dcDataCollected && SACLConfigurator.isSACLConfigured(domainID) && AuditPolicyConfigurator.isAuditPolicyConfigured(domainID)){
                    dcHashTable.put("LAST_READ_TIME", rb.getString("erp.audit.serverconfiguration.run_status_wait_for_events_text"));
                }
                dcHashTable.put("ADMIN_STATUS", dcRow.get("ADMIN_STATUS"));
                getEventFetchInterval(dcHashTable, dcRow.get("SCHEDULE_ID"));

                // Hashtable values cannot be null, so STATUS and ERROR_CODE are copied only when
                // they are set.
                if (dcRow.get("STATUS") != null) {
                    dcHashTable.put("STATUS", dcRow.get("STATUS"));
                }
                if (dcRow.get("ERROR_CODE") != null) {
                    dcHashTable.put("ERROR_CODE", dcRow.get("ERROR_CODE"));
                }

                // Same filter as the Exchange list: null keeps all rows, SERVER_NAME is a
                // case-sensitive substring test, ADMIN_STATUS is a case-insensitive equality, and
                // any other column keeps nothing.
                if (filterColumn == null) {
                    retVal.add(dcHashTable);
                } else if (filterColumn.equalsIgnoreCase("SERVER_NAME")) {
                    String value = (String) dcHashTable.get(filterColumn);
                    if (value.contains(filterValue)) {
                        retVal.add(dcHashTable);
                    }
                } else if (filterColumn.equalsIgnoreCase("ADMIN_STATUS")) {

                    String value = dcHashTable.get("ADMIN_STATUS").toString();
                    if (value.equalsIgnoreCase(filterValue)) {
                        retVal.add(dcHashTable);
                    }

                }
            }
            EmpUtil.log(Level.INFO, "getConfiguredDC ends...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }

    /**
     * Checks the default organization returned by OrgSettingsUtil.
     */
    public static boolean isAlreadyConfigured() {
        return isAlreadyConfigured(OrgSettingsUtil.getDefaultOrgId());
    }

    /**
     * True when EventLogServer has any row at all, whatever its type or organization.
     */
    public static boolean isAnyOneOrgConfigured() {
        if (CommonUtil.getCount("EventLogServer", null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the organization has an Exchange server row in EventLogServer, joined to
     * Servers for ORG_ID. The result starts true and turns false only when the query succeeds and
     * finds nothing, so a failed query reports the organization as configured.
     */
    public static boolean isAlreadyConfigured(Long orgID) {
        boolean retVal = true;
        try {
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EventLogServer"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("EventLogServer", "Servers", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);

            Criteria orgIDCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria serverTypeCri = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.ExchangeServer, QueryConstants.EQUAL);
            
            sq.setCriteria(orgIDCri.and(serverTypeCri));
            
            DataObject elsDataObject = CommonUtil.getPersistence().get(sq);

            if (elsDataObject.isEmpty()) {
                retVal = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns true as soon as any one server of the type has ERROR_CODE "5", so a mix of denied
     * and working servers also gives true. The id is an organization ID for Exchange servers and a
     * domain ID for domain controllers. Any other type, or a null DataObject, returns false.
     */
    public static boolean isALLAccessDenied(ServerType serverType, Long id) {
        boolean retVal = false;
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured begins....");

            DataObject elsDataObject = null;
            if (serverType == ServerType.ExchangeServer) {
                elsDataObject = getExchangeServers(id);
            } else if (serverType == ServerType.DomainController) {
                elsDataObject = getDomainControllerDAO(id);
            }

            if (elsDataObject == null) {
                return retVal;
            }
            // The code is compared as the string "5", and the rows are filtered within the already
            // loaded DataObject.
            Criteria errorCodeAccessDenied = new Criteria(Column.getColumn("EventLogServer", "ERROR_CODE"), "5", QueryConstants.EQUAL);
            Iterator<Row> rows = elsDataObject.getRows("EventLogServer", errorCodeAccessDenied);
            if (rows.hasNext()) {
                retVal = true;
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured ends. retVal = " + retVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Walks the domain's controller rows. The first row with no ERROR_CODE gives false at once;
     * otherwise the result is true if any row had "5". Examples: codes "5","5" give true; "5",null
     * give false; "5","7" give true; no rows give false.
     */
    public static boolean isAllDcAccessDenied(Long domainID) {
        boolean retVal = false;
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isAllDcAccessDenied begins....");
            DataObject dcDAO = getDomainControllerDAO(domainID);
            Iterator<Row> rows = dcDAO.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object errorCode = row.get("ERROR_CODE");
                if (errorCode == null) {
                    retVal = false;
                    break;
                }
                if (errorCode.toString().equals("5")) {
                    retVal = true;
                }
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured ends. retVal = " + retVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns false when the Exchange server is unknown or has no ERROR_CODE, and true for any
     * stored code, whether "5" or not. isExchangeServerAccessDeniedAlone is the variant that
     * requires "5".
     */
    public static boolean isExchangeServerAccessDenied(Long serverID) throws Exception {
        DataObject esDO = getServer(ServerType.ExchangeServer, serverID);
        if (!esDO.isEmpty()) {
            Row row = esDO.getRow("EventLogServer");

            Object errorCode = row.get("ERROR_CODE");
            if (errorCode == null) {
                return false;
            }
            if (errorCode.toString().equals("5")) {
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Like isExchangeServerAccessDenied, but returns true only when ERROR_CODE is exactly "5"; any
     * other code, or none, gives false.
     */
    public static boolean isExchangeServerAccessDeniedAlone(Long serverID) throws Exception {
        DataObject esDO = getServer(ServerType.ExchangeServer, serverID);
        if (!esDO.isEmpty()) {
            Row row = esDO.getRow("EventLogServer");

            Object errorCode = row.get("ERROR_CODE");
            if (errorCode == null) {
                return false;
            }
            if (errorCode.toString().equals("5")) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same walk as isAllDcAccessDenied, over the organization's enabled, non-deleted Exchange
     * servers. A row with no ERROR_CODE makes the result false; otherwise any "5" makes it true.
     */
    public static boolean isAllExchangeServerAccessDenied(Long orgID) {
        boolean retVal = false;
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isAllDcAccessDenied begins....");
            DataObject esDAO = getExchangeServers(orgID);
            Iterator<Row> rows = esDAO.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                Object errorCode = row.get("ERROR_CODE");
                if (errorCode == null) {
                    retVal = false;
                    break;
                }
                if (errorCode.toString().equals("5")) {
                    retVal = true;
                }
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured ends. retVal = " + retVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Selects the domain controller rows of EventLogServer whose DomainController entry belongs to
     * the domain. The DOMAIN_ID criteria drop servers with no DomainController row, and the
     * DomainController columns come back for getDCName. Returns null when the query throws.
     */
    public static DataObject getDomainControllerDAO(Long domainID) {
        DataObject dcDAO = null;
        try {
            Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.DomainController.toString(), QueryConstants.EQUAL);
            Criteria orgIDCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), domainID, QueryConstants.EQUAL);
            Criteria serversJoinCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), Column.getColumn("EventLogServer", "SERVER_ID"), QueryConstants.EQUAL);
            Join serversJoin = new Join("EventLogServer", "DomainController", serversJoinCriteria, Join.LEFT_JOIN);
            SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
            auditServerSQ.addJoin(serversJoin);
            auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
            auditServerSQ.setCriteria(serverTypeCriteria.and(orgIDCriteria));
            dcDAO = CommonUtil.getPersistence().get(auditServerSQ);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dcDAO;
    }

    /**
     * Reads the EventLogServer rows for one type and server ID, without joins. It returns null,
     * not an empty DataObject, when the query throws.
     */
    public static DataObject getServer(ServerType serverType, Long serverID) {
        DataObject retVal = null;
        try {
            Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
            Criteria serveridCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            retVal = CommonUtil.getPersistence().get("EventLogServer", serverTypeCriteria.and(serveridCriteria));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets ADMIN_STATUS true and resumes collection for one server, or for every EventLogServer
     * row when either argument is null. Fetch mode 1 starts the live collector that
     * EventLogCollectionManager holds for the row's ID, and fetch mode 2 enables the row's
     * schedule; any other mode only changes the flag. An exception stops the loop, so rows already
     * handled stay enabled and the rest are untouched; the exception is printed, not thrown.
     */
    public static void enable(ServerType serverType, Long serverID) {
        try {
            Criteria serverTypeCriteria = null;
            Criteria serveridCriteria = null;
            DataObject elsDAO = null;
            if (serverType != null && serverID != null) {
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.enable " + serverType.toString() + "serverID= " + serverID);
                serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
                serveridCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
                elsDAO = CommonUtil.getPersistence().get("EventLogServer", serverTypeCriteria.and(serveridCriteria));
            } else {
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.enable after upgrading from free edition ");
                elsDAO = CommonUtil.getPersistence().get("EventLogServer", (Criteria) null);
            }
            Iterator<Row> rows = elsDAO.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.enable EventLogServer found");
                row.set("ADMIN_STATUS", true);
                elsDAO.updateRow(row);
                // The DataObject is written back inside the loop, after each row, so each server's
                // flag is stored before its collector or schedule is started.
                CommonUtil.getPersistence().update(elsDAO);
                Integer fetchMode = (Integer) row.get("FETCH_MODE");
                EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.enable fetchmode " + fetchMode);
                // If the manager holds no collector for this ID, mode 1 only sets the flag.
                if (fetchMode.equals(1)) {
                    if (logServer != null) {
                        EmpUtil.log(Level.INFO, "EventLogServerDBHandler.enable logServer found");
                        EventLogCollectionManager.getInstance().start(logServer);
                    }

                } else if (fetchMode.equals(2)) {
                    ScheduleStatus.enableSchedule((Long) row.get("SCHEDULE_ID"));
                }
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.enable ends..");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of enable: sets ADMIN_STATUS false, stops the live collector for fetch mode 1 and
     * disables the schedule for fetch mode 2. Only serverType decides the scope: a null type
     * leaves the criteria null, which loads and disables every row.
     */
    public static void disable(ServerType serverType, Long serverID) {
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.disable starts");
            Criteria serverTypeCriteria = null;
            Criteria serveridCriteria = null;
            if (serverType != null) {
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.disable servertype not null");
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.disable serverid " + serverID);
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.disable serverType " + serverType);
                serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
                serveridCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
                serverTypeCriteria = serverTypeCriteria.and(serveridCriteria);
            }
           
            DataObject elsDAO = CommonUtil.getPersistence().get("EventLogServer", serverTypeCriteria);

            Iterator<Row> rows = elsDAO.getRows("EventLogServer");
            while (rows.hasNext()) {
                Row row = rows.next();
                row.set("ADMIN_STATUS", false);
                elsDAO.updateRow(row);
                // As in enable, the update runs for each row before collection for that row is
                // stopped.
                CommonUtil.getPersistence().update(elsDAO);
                EmpUtil.log(Level.INFO, "EventLogServerDBHandler.disable serverid " + row.get("EVENTLOGSERVER_ID"));
                Integer fetchMode = (Integer) row.get("FETCH_MODE");
                EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                if (fetchMode.equals(1)) {
                    if (logServer != null) {
                        EventLogCollectionManager.getInstance().stop(logServer);
                    }

                } else if (fetchMode.equals(2)) {
                    ScheduleStatus.disableSchedule((Long) row.get("SCHEDULE_ID"));
                }
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.disable ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts hours and minutes into one period in minutes and saves it on the server's periodic
     * schedule. For example, 1 hour 30 minutes becomes 90 with unit Minutes, which
     * getEventFetchInterval reads back as 1 hour 30 min. Only the first matching row is used, and
     * nothing changes when the server is unknown.
     */
    public static void saveTime(ServerType serverType, Long hours, Long minutes, Long serverID) {
        try {
            Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
             Criteria serveridCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            DataObject elsDAO = CommonUtil.getPersistence().get("EventLogServer", serverTypeCriteria.and(serveridCriteria));
            Row row = elsDAO.getRow("EventLogServer");
            Long timePeriod = (hours * 60) + (minutes);
            if (row != null) {
                HashMap schedulerPropsMap = new HashMap();
                schedulerPropsMap.put("SCHEDULE_ID", (Long) row.get("SCHEDULE_ID"));
                schedulerPropsMap.put("TIME_PERIOD", timePeriod);
                schedulerPropsMap.put("UNIT_OF_TIME", "Minutes");
                ScheduleUtil.updatePeriodicScheduler(schedulerPropsMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when ServerStatusTable has a row for this Exchange server with STATUS true. A missing
     * row and a row with STATUS false both give false.
     */
    private static boolean isExchangeDataCollected(Long serverID) throws Exception {
        Criteria serverIDCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"),
                ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverIDCri.and(serverTypeCri).and(statusCri));
        if (statusDAO.isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * Same test for a domain controller: a ServerStatusTable row of type DomainController for this
     * ID with STATUS true.
     */
    public static boolean isDCDataCollected(Long serverID) throws Exception {
        Criteria serverIDCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"),
                ServerType.DomainController.toString(), QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverIDCri.and(serverTypeCri).and(statusCri));
        if (statusDAO.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * True only when a ServerStatusTable row for the Exchange server has both IS_CONFIG_DECIDER
     * and STATUS true. getConfiguredExchangeServers uses this as its second check when
     * DiagnosticLoggingStatus gives false.
     */
    public static boolean isDiagnosticLoggingConfigured(Long serverID) throws Exception {
        EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts...");
        boolean retVal = false;
        Criteria serverIDCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"),
                ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria configReqCri = new Criteria(Column.getColumn("ServerStatusTable", "IS_CONFIG_DECIDER"),
                true, QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverIDCri.and(serverTypeCri).and(configReqCri).
                and(statusCri));
        if (!statusDAO.isEmpty()) {
            retVal = true;
        }
        EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts..." + retVal);
        return retVal;
    }

    /**
     * Organization-wide form: true when any Exchange ServerStatusTable row joined to Servers of
     * that organization has both IS_CONFIG_DECIDER and STATUS true. The left join still needs a
     * Servers match, because ORG_ID is in the criteria.
     */
    public static boolean isOrgDiagnosticLoggingConfigured(Long orgID) throws Exception {
        EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts...");
        boolean retVal = false;

        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"),
                ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria configReqCri = new Criteria(Column.getColumn("ServerStatusTable", "IS_CONFIG_DECIDER"),
                true, QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        Criteria orgCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServerStatusTable"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria c1 = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
        Join join1 = new Join("ServerStatusTable", "Servers", c1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.setCriteria(serverTypeCri.and(configReqCri).and(statusCri).and(orgCri));
        DataObject statusDAO = CommonUtil.getPersistence().get(sq);
        if (!statusDAO.isEmpty()) {
            retVal = true;
        }
        EmpUtil.log(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts...");
        return retVal;
    }

    /**
     * Lists the organization's non-deleted Servers rows that have no Exchange entry in
     * EventLogServer and that ExchangeServerUtil reports as having the Mailbox role. The result is
     * a JSON object mapping SERVER_ID text to SERVER_NAME. Configured IDs are gathered from all
     * organizations, because the first query filters on type only. On failure the JSON holds
     * whatever was added before the exception.
     */
    public static JSONObject getNewExchangeServer(Long orgID) {
        Map<String, String> newServers = new HashMap<String, String>();
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getNewExchangeServer method starts..." + orgID);
            Criteria serverTypeCri = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"),
                    ServerType.ExchangeServer, QueryConstants.EQUAL);
            DataObject evtServer = CommonUtil.getPersistence().get("EventLogServer", serverTypeCri);
            Iterator<Row> evtServerIterator = evtServer.getRows("EventLogServer");
            ArrayList<String> serverIDList = new ArrayList<>();
            while (evtServerIterator.hasNext()) {
                Row serverRow = evtServerIterator.next();
                // IDs are kept as strings for the NOT_IN criteria built next, which removes
                // already configured servers from the second query.
                serverIDList.add(serverRow.get("SERVER_ID").toString());
            }
            Criteria serverIDcri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverIDList.toArray(), QueryConstants.NOT_IN);

            Criteria orgIDCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria deletedCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            DataObject server = CommonUtil.getPersistence().get("Servers", serverIDcri.and(orgIDCri).and(deletedCri));
            Iterator<Row> serversIterator = server.getRows("Servers");

            while (serversIterator.hasNext()) {
                Row serverRow = serversIterator.next();
                Integer serverRole = (Integer) serverRow.get("SERVER_ROLE");
                String serverVersion = (String) serverRow.get("SERVER_VERSION");

                if (ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, null)) {
                    newServers.put(serverRow.get("SERVER_ID").toString(), serverRow.get("SERVER_NAME").toString());
                }
            }

            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getNewExchangeServer method ends..." + newServers.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONObject retVal = new JSONObject(newServers);

        return retVal;
    }

    /**
     * Returns the organization's non-deleted domains as DOMAIN_ID text mapped to DOMAIN_NAME. The
     * SACLStatus left join adds no filter, because the criteria test only Domains columns, so
     * domains with and without a SACL status both appear.
     */
    public static Map<String, String> getConfiguredDomains(Long orgID) {
        Map<String, String> retVal = new HashMap<>();
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getConfiguredDomains starts...");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Domains"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), Column.getColumn("SACLStatus", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("Domains", "SACLStatus", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria orgIDcri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, QueryConstants.EQUAL);
            orgIDcri = orgIDcri.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            sq.setCriteria(orgIDcri);
            DataObject dao = CommonUtil.getPersistence().get(sq);
            Iterator<Row> rows = dao.getRows("Domains");
            while (rows.hasNext()) {
                Row row = rows.next();
                retVal.put(row.get("DOMAIN_ID").toString(), row.get("DOMAIN_NAME").toString());
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getConfiguredDomains ends..." + retVal.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the organization's non-deleted domains that have at least one domain controller in
     * EventLogServer, as DOMAIN_ID text mapped to name. Rows reach Domains through two left joins,
     * and the Domains criteria drop controllers with no domain. Several controllers in one domain
     * collapse into one entry, because the map is keyed by DOMAIN_ID.
     */
    public static Map<String, String> getConfiguredDomainsAndDCs(Long orgID) {
        Map<String, String> retVal = new HashMap<>();
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getConfiguredDomainsAndDCs starts...");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EventLogServer"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("EventLogServer", "DomainController", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria c2 = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("DomainController", "Domains", c2, Join.LEFT_JOIN);
            sq.addJoin(join2);
            Criteria serverTypeCri = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.DomainController.toString(), QueryConstants.EQUAL);
            Criteria orgIDcri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, QueryConstants.EQUAL);
            orgIDcri = orgIDcri.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            sq.setCriteria(serverTypeCri.and(orgIDcri));
            DataObject dao = CommonUtil.getPersistence().get(sq);
            Iterator<Row> rows = dao.getRows("Domains");
            while (rows.hasNext()) {
                Row row = rows.next();
                retVal.put(row.get("DOMAIN_ID").toString(), row.get("DOMAIN_NAME").toString());
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getConfiguredDomainsAndDCs ends..." + retVal.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns the organization's admin-enabled, non-deleted domains that do not yet have a
     * configured domain controller, as a JSON object of DOMAIN_ID text mapped to name. The first
     * query finds the domains that already have one, and the second selects the rest.
     */
    public static JSONObject getNewDomains(Long orgID) {
        Map<String, String> newDomains = new HashMap<String, String>();
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getNewDomains starts...");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EventLogServer"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("EventLogServer", "DomainController", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria c2 = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("DomainController", "Domains", c2, Join.LEFT_JOIN);
            sq.addJoin(join2);
            Criteria serverTypeCri = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.DomainController.toString(), QueryConstants.EQUAL);
            Criteria orgIDcri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, QueryConstants.EQUAL);
            orgIDcri = orgIDcri.and(new Criteria(Column.getColumn("Domains", "ADMIN_STATUS"), true, QueryConstants.EQUAL));
            orgIDcri = orgIDcri.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            sq.setCriteria(serverTypeCri.and(orgIDcri));
            DataObject dao = CommonUtil.getPersistence().get(sq);
            Iterator<Row> rows = dao.getRows("Domains");
            ArrayList<String> configuredDomains = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                configuredDomains.add(row.get("DOMAIN_ID").toString());
            }
            Criteria domainIDcri = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), configuredDomains.toArray(), QueryConstants.NOT_IN);
            // orgIDcri is reused on the Domains table alone, so the organization, admin status and
            // deleted filters are the same in both queries.
            DataObject domains = CommonUtil.getPersistence().get("Domains", domainIDcri.and(orgIDcri));
            Iterator<Row> domainsIterator = domains.getRows("Domains");
            while (domainsIterator.hasNext()) {
                Row domainRow = domainsIterator.next();
                newDomains.put(domainRow.get("DOMAIN_ID").toString(), domainRow.get("DOMAIN_NAME").toString());
            }

            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getNewDomains ends..." + newDomains.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JSONObject retVal = new JSONObject(newDomains);

        return retVal;
    }

    /**
     * Returns the organization's domain controllers that are not yet in EventLogServer, limited to
     * non-deleted domains, as a JSON object of DOMAIN_CONTROLLER_ID text mapped to name. It first
     * collects the configured controller IDs through EventLogServer, DomainController and Domains,
     * then queries DomainController for the rest.
     */
    public static JSONObject getNewDomainController(Long orgID) {
        Map<String, String> newDCs = new HashMap<String, String>();
        try {
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getNewDomainController method starts..." + orgID);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EventLogServer"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("EventLogServer", "DomainController", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria c2 = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("DomainController", "Domains", c2, Join.LEFT_JOIN);
            sq.addJoin(join2);
            Criteria serverTypeCri = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.DomainController.toString(), QueryConstants.EQUAL);
            Criteria orgIDcri = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgID, QueryConstants.EQUAL);
            orgIDcri = orgIDcri.and(new Criteria(Column.getColumn("Domains", "DELETED"), false, QueryConstants.EQUAL));
            sq.setCriteria(serverTypeCri.and(orgIDcri));
            DataObject dao = CommonUtil.getPersistence().get(sq);
            // The configured controller IDs are read from the DomainController rows of the joined
            // result, not from EventLogServer.SERVER_ID.
            Iterator<Row> rows = dao.getRows("DomainController");
            ArrayList<String> configuredDCs = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = rows.next();
                configuredDCs.add(row.get("DOMAIN_CONTROLLER_ID").toString());
            }
            SelectQuery newDcSq = new SelectQueryImpl(Table.getTable("DomainController"));

            newDcSq.addSelectColumn(Column.getColumn(null, "*"));
            // join2 and orgIDcri are reused so that the second query, rooted at DomainController,
            // still reaches Domains for its ORG_ID and DELETED tests.
            newDcSq.addJoin(join2);
            Criteria dcIDcri = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), configuredDCs.toArray(), QueryConstants.NOT_IN);
            newDcSq.setCriteria(dcIDcri.and(orgIDcri));
            DataObject dcDAO = CommonUtil.getPersistence().get(newDcSq);
            Iterator<Row> dcIterator = dcDAO.getRows("DomainController");
            while (dcIterator.hasNext()) {
                Row dcRow = dcIterator.next();
                newDCs.put(dcRow.get("DOMAIN_CONTROLLER_ID").toString(), dcRow.get("DOMAIN_CONTROLLER_NAME").toString());
            }
            EmpUtil.log(Level.INFO, "EventLogServerDBHandler.getNewDomainController method ends..." + newDCs.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        JSONObject retVal = new JSONObject(newDCs);

        return retVal;
    }
    
     /**
      * Returns the point to resume reading from. That is the EventLog row's LAST_ENTRY_READ_TIME
      * when it is set and non-zero, otherwise the server row's LAST_READ_TIME text converted to
      * seconds, otherwise 0. Either row may be null. Any exception, such as text that
      * Timestamp.valueOf cannot parse, is printed and 0 is returned.
      */
     public static Long getLastReadTime(Row eventLogRow, Row auditServer) {
         Long lastReadTime = 0L;
         try {
             
             if(eventLogRow != null){
                // A null or zero LAST_ENTRY_READ_TIME falls through to the server row.
                lastReadTime = (Long)eventLogRow.get("LAST_ENTRY_READ_TIME");
                if(lastReadTime != null && lastReadTime != 0){
                    return lastReadTime;
                }
                // Resets a null value read from the row back to 0, so that a missing server row or
                // server time returns 0 rather than null.
                lastReadTime = 0L;
            }
            if(auditServer != null){
                // LAST_READ_TIME is stored as text and must follow Timestamp.valueOf's
                // yyyy-[m]m-[d]d hh:mm:ss[.f...] form, which is read in the JVM's default time
                // zone.
                String lrTime = (String)auditServer.get("LAST_READ_TIME");
                if (lrTime != null) {
                    lastReadTime = Timestamp.valueOf(lrTime).getTime();
                    // getTime gives milliseconds, and integer division drops the fraction, so
                    // 1,699,999 ms becomes 1,699 s.
                    lastReadTime = lastReadTime/1000;
                }
            }
         }catch (Exception ex) {
             ex.printStackTrace();
         }
         return lastReadTime;
     }
}
