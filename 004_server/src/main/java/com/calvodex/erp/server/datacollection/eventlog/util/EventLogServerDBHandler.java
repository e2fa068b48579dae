/*
 * Reads and updates the EventLogServer table and its related tables (EventLog, Servers,
 * DomainController, Domains, ServerStatusTable, DiagnosticLoggingStatus, Periodic) through the
 * persistence layer from CommonUtil, for event log collection from Exchange servers and domain
 * controllers. Lookups keyed by server ID and type go through getAuditServerDAO, whose left join
 * with EventLog lets one DataObject carry both the server row and its event log rows; small
 * getters then read the first EventLogServer row. Listing methods turn rows into Hashtables for
 * display and add localized fetch-interval and status text. enable and disable flip ADMIN_STATUS
 * and then start or stop the live collector or the schedule, chosen by FETCH_MODE. Many methods
 * catch every exception, print it and return what they had built, so callers get empty, partial or
 * default results instead of errors.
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
 * All members are static and the class has no fields, so nothing is cached here between calls;
 * each method queries the persistence layer again.
 */
public class EventLogServerDBHandler {

    /**
     * Loads EventLogServer rows whose SCHEDULE_ID matches, together with their EventLog rows
     * through a left join on EVENTLOGSERVER_ID. A server with no event logs still appears, just
     * without EventLog rows. Errors propagate to the caller.
     */
    public static DataObject getAuditServerDAO(Long scheduleId) throws Exception {
        Criteria scheduleIDCriteria = new Criteria(Column.getColumn("EventLogServer", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        Criteria joinCriteria = new Criteria(Column.getColumn("EventLogServer", "EVENTLOGSERVER_ID"), Column.getColumn("EventLog", "EVENTLOGSERVER_ID"), QueryConstants.EQUAL);
        Join eventLogJoin = new Join("EventLogServer", "EventLog", joinCriteria, Join.LEFT_JOIN);
        SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
        auditServerSQ.addJoin(eventLogJoin);
        // Selects all columns of the joined tables, so callers can read EventLog rows from the
        // same DataObject as the server row.
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        auditServerSQ.setCriteria(scheduleIDCriteria);
        DataObject auditServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
        return auditServerDAO;
    }

    /**
     * Returns only EVENTLOGSERVER_ID and SERVER_ID for every server of the given type, across all
     * organizations. serverType must not be null, because toString is called on it.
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
     * Clears STATUS on every EventLogServer row whose STATUS is exactly "Processing"
     * (case-sensitive) and leaves other statuses untouched. Changes collect in one DataObject and
     * are written by a single update after the loop, so a failure before that point writes
     * nothing. Failures are printed, not thrown.
     */
    public static void updateProcessingStatusAsNULL() {
        try {
            EmpUtil.logging(Level.INFO, "updateProcessingStatusAsNULL method starts", "audit");
            // A null Criteria loads the whole table.
            DataObject eventLogServer = CommonUtil.getPersistence().get("EventLogServer", (Criteria) null);
            Iterator<Row> iterator = eventLogServer.getRows("EventLogServer");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Object status = row.get("STATUS");
                if ((status != null) && (status.toString().equals("Processing"))) {
                    EmpUtil.logging(Level.INFO, "updateProcessingStatusAsNULL method" + status, "audit");
                    row.set("STATUS", null);
                    eventLogServer.updateRow(row);
                }
            }
            CommonUtil.getPersistence().update(eventLogServer);
            EmpUtil.logging(Level.INFO, "updateProcessingStatusAsNULL method ends", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns EVENTLOGSERVER_ID of the first row matching the server ID and type, or 0 when none
     * matches. Callers must treat 0 as not found; they do not get null.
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
     * Same lookup as getEventLogServerID but reads ORG_ID; 0 means no matching row.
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
     * Maps the stored API_NAME text onto the APIName enum by exact constant name and returns null
     * when no row matches. Enum.valueOf throws IllegalArgumentException for text that names no
     * constant, and the toString call fails on a null API_NAME; both propagate to the caller.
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
     * Core lookup behind the per-server getters. It filters EventLogServer on SERVER_ID and
     * SERVER_TYPE together, then left joins EventLog, so the returned DataObject holds the server
     * row and all its event log rows. serverType is the string form of a ServerType and is
     * compared exactly.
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
     * Returns SCHEDULE_ID as stored, untyped, or null when no row matches; unlike the Long getters
     * it has no 0 default.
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
     * Builds one Properties per EventLog row of the given server. Each mixes per-log columns with
     * per-server values from the EventLogServer object: machine name, OS version, last collection
     * time and the event IDs for that log name. Returns an empty list when the server has no row
     * or no event logs.
     */
    public static List<Properties> getEventLogInformation(EventLogServer logServer) throws Exception {
        List<Properties> retVal = new ArrayList<Properties>();
        DataObject auditServerDAO = getAuditServerDAO(logServer.getServerID(), logServer.getServerType().toString());

        if (!auditServerDAO.isEmpty()) {
            Row auditServerRow = auditServerDAO.getFirstRow("EventLogServer");
            if (auditServerRow != null) {
                Iterator<Row> eventLogRows = auditServerDAO.getRows("EventLog");
                while (eventLogRows.hasNext()) {
                    Properties prop = new Properties();
                    Row eventLogRow = (Row) eventLogRows.next();
                    prop.put("MACHINE_NAME", logServer.getMachineName());
                    prop.put("LOG_NAME", eventLogRow.get("EVENTLOG_NAME"));
                    prop.put("EVENT_ID_LIST", logServer.getEventIDs((String) eventLogRow.get("EVENTLOG_NAME")));

                    // Properties is a Hashtable and rejects null values, so optional columns are
                    // added only when present. RECORD_NUMBER and the server values are put without
                    // a check, and a null among them throws NullPointerException out of this
                    // method.
                    Object bookMarkFileName = eventLogRow.get("BOOKMARK_FILE_NAME");
                    if (bookMarkFileName != null) {
                        prop.put("BOOKMARK_FILE_NAME", (String) bookMarkFileName);
                    }

                    Object readTime = eventLogRow.get("LAST_ENTRY_READ_TIME");
                    if (readTime != null) {
                        prop.put("LAST_ENTRY_READ_TIME", readTime);
                    }

                    prop.put("RECORD_NUMBER", eventLogRow.get("RECORD_NUMBER"));
                    prop.put("OS_VERSION", logServer.getOSVersion());
                    prop.put("LAST_READ_TIME",  logServer.getLastCollectionTime());
                    retVal.add(prop);
                }
            }
        }
        return retVal;
    }
    
    /**
     * Loads Exchange-type EventLogServer rows for one organization, joined to Servers, and keeps
     * only servers that are not DELETED and are ADMIN_ENABLED.
     */
    public static DataObject getExchangeServers(Long orgID) throws Exception {
        EmpUtil.logging(Level.INFO, "getExchangeServers begins...", "audit");
        Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria orgIDCriteria = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
        Criteria serversJoinCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), Column.getColumn("EventLogServer", "SERVER_ID"), QueryConstants.EQUAL);
        Join serversJoin = new Join("EventLogServer", "Servers", serversJoinCriteria, Join.LEFT_JOIN);
        SelectQuery auditServerSQ = new SelectQueryImpl(Table.getTable("EventLogServer"));
        auditServerSQ.addJoin(serversJoin);
        auditServerSQ.addSelectColumn(Column.getColumn(null, "*"));
        
        // These conditions sit in the WHERE clause on the left-joined Servers columns. An
        // EventLogServer row without a matching Servers row has nulls there and is filtered out,
        // so the left join acts like an inner join.
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
        orgIDCriteria = orgIDCriteria.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));
        auditServerSQ.setCriteria(serverTypeCriteria.and(orgIDCriteria));
        
        DataObject eventLogServerDAO = CommonUtil.getPersistence().get(auditServerSQ);
        return eventLogServerDAO;
    }
    
    /**
     * Builds one Hashtable per Exchange server of the organization for the server configuration
     * view, then filters the list. Each entry holds the server name, version, fetch interval text,
     * status, error code and a diagnostic logging verdict. A null filterColumn keeps every entry.
     * "SERVER_NAME" keeps names that contain filterValue (case-sensitive). "ADMIN_STATUS" keeps
     * entries whose status text equals filterValue, ignoring case. Any other column keeps nothing.
     */
    public static ArrayList<Hashtable<String, Object>> getConfiguredExchangeServers(Long orgID, String filterColumn, String filterValue) {
        ArrayList<Hashtable<String, Object>> retVal = new ArrayList<Hashtable<String, Object>>();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            EmpUtil.logging(Level.INFO, "getConfiguredExchangeServers begins...", "audit");
            DataObject eventLogServerDAO = getExchangeServers(orgID);
            Iterator<Row> eventLogServerIterator = eventLogServerDAO.getRows("EventLogServer");
            // DiagnosticLoggingStatus is loaded whole once. Each server's row is then picked from
            // memory by SERVER_ID, so there is no query per server.
            DataObject dlStatusDO = CommonUtil.getPersistence().get("DiagnosticLoggingStatus", (Criteria) null);
            while (eventLogServerIterator.hasNext()) {
                // Hashtable rejects null values, so a null in any unchecked put throws, for
                // example a server missing from the name map. The outer catch then ends the loop,
                // and only the entries built so far are returned.
                Hashtable<String, Object> esHashTable = new Hashtable<String, Object>();
                Row esRow = eventLogServerIterator.next();
                esHashTable.put("EVENTLOGSERVER_ID", esRow.get("EVENTLOGSERVER_ID"));
                esHashTable.put("SERVER_ID", esRow.get("SERVER_ID"));
                esHashTable.put("SERVER_NAME", getServerName(eventLogServerDAO, esRow.get("SERVER_ID"),orgID));
                String serverVersion = ExchangeServerUtil.getServerVersion((Long)esRow.get("SERVER_ID"));
                // The version text must parse as a float. A non-numeric version throws
                // NumberFormatException and, through the outer catch, stops the listing.
                float serverVerFloat = new Float(serverVersion);
                esHashTable.put("SERVER_VERSION", serverVersion);
                esHashTable.put("FETCH_MODE", esRow.get("FETCH_MODE"));
                esHashTable.put("ADMIN_STATUS", esRow.get("ADMIN_STATUS"));
                getEventFetchInterval(esHashTable, esRow.get("SCHEDULE_ID"));
                // STATUS and ERROR_CODE may be null, so they are added only when set; consumers
                // must treat a missing key as no value.
                if (esRow.get("STATUS") != null) {
                    esHashTable.put("STATUS", esRow.get("STATUS"));
                }
                if (esRow.get("ERROR_CODE") != null) {
                    esHashTable.put("ERROR_CODE", esRow.get("ERROR_CODE"));
                }
                Criteria dlcriteria = new Criteria(Column.getColumn("DiagnosticLoggingStatus", "SERVER_ID"), esRow.get("SERVER_ID"), QueryConstants.EQUAL);
                Row dlrow = dlStatusDO.getRow("DiagnosticLoggingStatus", dlcriteria);
                // Diagnostic logging verdict. With a DiagnosticLoggingStatus row, the stored
                // STATUS counts only when IS_CONFIG_REQUIRED is true and the version is below 15,
                // for example "14.3". Otherwise the verdict is true, as for "15.1" or when
                // configuration is not required. With no row it starts false.
                Boolean dlStatus=false;
                if(dlrow != null) {
                	if((Boolean)dlrow.get("IS_CONFIG_REQUIRED") && serverVerFloat < 15) {
                		dlStatus = (Boolean)dlrow.get("STATUS");
                	}
                	else {
                		dlStatus = true;
                	}
                }
                // A false verdict gets a second check in ServerStatusTable through
                // isDiagnosticLoggingConfigured, which needs a row with IS_CONFIG_DECIDER and
                // STATUS both true.
                if (!dlStatus) {
                    EmpUtil.logging(Level.INFO, "DiagnosticLoggingStatus from shell command " + dlStatus, "audit");
                    dlStatus = isDiagnosticLoggingConfigured((Long) esRow.get("SERVER_ID"));
                }
                boolean exchangeDataCollected = isExchangeDataCollected((Long) esRow.get("SERVER_ID"));
                // There are three display cases. A last read time is shown only when one is
                // stored, data has been collected and logging is configured. Configured but not
                // yet collected gives the wait-for-events message. Not configured gives the
                // if-configured message. When logging is configured and data collected but
                // LAST_READ_TIME is null, none of these keys is added.
                if (esRow.get("LAST_READ_TIME") != null && exchangeDataCollected && dlStatus) {
                    esHashTable.put("LAST_READ_TIME", esRow.get("LAST_READ_TIME"));
                } else if (dlStatus && !exchangeDataCollected) {
                	// getLimitedString cuts the display message to 25 characters, while the
                	// tooltip keeps the full text.
                	esHashTable.put("DL_STATUS_DISPLAY_MESSAGE", getLimitedString(rb.getString("erp.audit.serverconfiguration.run_status_wait_for_events_text")));
					esHashTable.put("DL_STATUS_TOOL_TIP", rb.getString("erp.audit.serverconfiguration.run_status_wait_for_events_text"));
                } else if (!dlStatus) {
                	esHashTable.put("DL_STATUS_DISPLAY_MESSAGE", getLimitedString(rb.getString("erp.audit.serverconfiguration.run_status_if_configured_wait_for_event_text")));
					esHashTable.put("DL_STATUS_TOOL_TIP", rb.getString("erp.audit.serverconfiguration.run_status_if_configured_wait_for_event_text"));
                }
                esHashTable.put("DIAGNOSTIC_LOGGING_STATUS", dlStatus);
                if (filterColumn == null) {
                    retVal.add(esHashTable);
                } else if (filterColumn.equalsIgnoreCase("SERVER_NAME")) {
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

            EmpUtil.logging(Level.INFO, "getConfiguredExchangeServers ends...", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

	/**
	 * Shortens text longer than 25 characters to its first 25 plus "...", so a 30-character
	 * message becomes 28 characters. Text of 25 characters or fewer is returned unchanged. A null
	 * value throws NullPointerException.
	 */
	private static String getLimitedString(String value) {
		String retVal="";
		if(value.length() > 25) {
			retVal = value.toString().substring(0,25);
			retVal += "...";
		}
		else {
			retVal= value;
		}
		return retVal;
	}
    
    /**
     * Adds a schedule's fetch interval to the given table, both as display text and as separate
     * hours and minutes, using TIME_PERIOD from the schedule's Periodic row. A null scheduleId or
     * a missing Periodic row adds nothing.
     */
    private static void getEventFetchInterval(Hashtable<String, Object> esHashTable, Object scheduleId) throws DataAccessException {
        if (scheduleId == null) {
            return;
        }
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Criteria periodicCri = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject periodicDAO = CommonUtil.getPersistence().get("Periodic", periodicCri);
        Row periodicRow = periodicDAO.getFirstRow("Periodic");
        if (periodicRow != null) {
            Long timePeriod = (Long) periodicRow.get("TIME_PERIOD");
            // TIME_PERIOD is in minutes, the unit saveTime writes. 135 gives 2 hours and 15
            // minutes, shown as the every text, 2, the hours text, 15 and the minutes text. 45
            // gives 0 hours, so the hours part is left out of the text, while
            // EVENT_FETCH_INTERVAL_HOURS is still stored as 0.
            Long hours = timePeriod / 60;
            Long minutes = timePeriod % 60;
            StringBuilder eventFetchIntervalText = new StringBuilder(rb.getString("erp.audit.serverconfiguration.tab.domaincontroller_eventfetchinterval_every_text"));
            eventFetchIntervalText.append(" ");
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
     * Looks up the Exchange server name in the organization's ID-to-name map held by EmpUtil.
     * Returns null when the ID is not in the map, which makes the caller's Hashtable put throw.
     */
    private static String getServerName(DataObject exchangeServerDAO, Object serverID, Long orgID) throws DataAccessException {
        Map<Long, String> serverIDNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgID).getServersIDNameMap();
        return serverIDNameMap.get((Long) serverID);
    }

    /**
     * Finds the DomainController row in the given DataObject whose DOMAIN_CONTROLLER_ID equals
     * serverID and returns its name. The DataObject must come from a query that joins
     * DomainController, such as getDomainControllerDAO. A missing row throws NullPointerException.
     */
    private static String getDCName(DataObject eventLogServerDAO, Object serverID) throws DataAccessException {
        Criteria serverIDCri = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), serverID, QueryConstants.EQUAL);
        Row serversRow = eventLogServerDAO.getRow("DomainController", serverIDCri);
        return serversRow.get("DOMAIN_CONTROLLER_NAME").toString();
    }

    /**
     * Domain controller counterpart of getConfiguredExchangeServers. It builds one Hashtable per
     * configured domain controller of the domain, uses the same filter rules, and takes the server
     * name from the joined DomainController row. Any exception is printed and ends the loop,
     * returning the entries built so far; this includes a null DataObject from
     * getDomainControllerDAO.
     */
    public static ArrayList<Hashtable<String, Object>> getConfiguredDC(Long domainID,String filterColumn,String filterValue) {
        ArrayList<Hashtable<String, Object>> retVal = new ArrayList<Hashtable<String, Object>>();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            EmpUtil.logging(Level.INFO, "getConfiguredDC begins...", "audit");
            DataObject dcDAO = getDomainControllerDAO(domainID);
            Iterator<Row> dcIterator = dcDAO.getRows("EventLogServer");
            while (dcIterator.hasNext()) {
                Hashtable<String, Object> dcHashTable = new Hashtable<String, Object>();
                Row dcRow = dcIterator.next();
                dcHashTable.put("EVENTLOGSERVER_ID", dcRow.get("EVENTLOGSERVER_ID"));
                dcHashTable.put("SERVER_ID", dcRow.get("SERVER_ID"));
                dcHashTable.put("SERVER_NAME", getDCName(dcDAO, dcRow.get("SERVER_ID")));
                dcHashTable.put("FETCH_MODE", dcRow.get("FETCH_MODE"));
                getEventFetchInterval(dcHashTable, dcRow.get("SCHEDULE_ID"));
                boolean dcDataCollected = isDCDataCollected((Long) dcRow.get("SERVER_ID"));
                // A stored last read time is shown only once ServerStatusTable reports collected
                // data. When nothing is collected yet and both SACL and audit policy are
                // configured for the domain, the wait-for-events text goes under LAST_READ_TIME
                // instead. That key may therefore hold either a time value or a message, and in
                // other cases it is absent.
                if (dcRow.get("LAST_READ_TIME") != null && isDCDataCollected((Long) dcRow.get("SERVER_ID"))) {
                    dcHashTable.put("LAST_READ_TIME", dcRow.get("LAST_READ_TIME"));
                } else if (!dcDataCollected && (SACLConfigurator.isSACLConfigured(domainID) && AuditPolicyConfigurator.isAuditPolicyConfigured(domainID))) {
                    dcHashTable.put("LAST_READ_TIME", rb.getString("erp.audit.serverconfiguration.run_status_wait_for_events_text"));
                }
                dcHashTable.put("ADMIN_STATUS", dcRow.get("ADMIN_STATUS"));
                getEventFetchInterval(dcHashTable, dcRow.get("SCHEDULE_ID"));
                if (dcRow.get("STATUS") != null) {
                    dcHashTable.put("STATUS", dcRow.get("STATUS"));
                }
                if (dcRow.get("ERROR_CODE") != null) {
                    dcHashTable.put("ERROR_CODE", dcRow.get("ERROR_CODE"));
                }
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
            EmpUtil.logging(Level.INFO, "getConfiguredDC ends...", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Checks the default organization given by OrgSettingsUtil.
     */
    public static boolean isAlreadyConfigured() {
        return isAlreadyConfigured(OrgSettingsUtil.getDefaultOrgId());
    }
    
    /**
     * True when the EventLogServer table has any row at all, of any organization or server type.
     */
    public static boolean isAnyOneOrgConfigured() {
        if (CommonUtil.getCount("EventLogServer", null) > 0) {
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Reports whether the organization has at least one Exchange-type EventLogServer row joined to
     * a Servers row of that org. The result starts true and becomes false only when the query
     * succeeds and finds nothing, so a failed query also reports configured.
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
     * True when at least one server in the chosen set has ERROR_CODE "5". For ExchangeServer, id
     * is an organization and the set is its Exchange servers. For DomainController, id is a domain
     * and the set is its domain controllers. Any other type, a null DataObject or an exception
     * gives false.
     */
    public static boolean isALLAccessDenied(ServerType serverType, Long id) {
        boolean retVal = false;
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured begins....", "audit");
            DataObject elsDataObject = null;
            if (serverType == ServerType.ExchangeServer) {
                elsDataObject = getExchangeServers(id);
            } else if (serverType == ServerType.DomainController) {
                elsDataObject = getDomainControllerDAO(id);
            }

            if (elsDataObject == null) {
                return retVal;
            }
            // The code is compared as the string "5". The filter runs on the rows already loaded
            // in memory, so there is no second query.
            Criteria errorCodeAccessDenied = new Criteria(Column.getColumn("EventLogServer", "ERROR_CODE"), "5", QueryConstants.EQUAL);
            Iterator<Row> rows = elsDataObject.getRows("EventLogServer", errorCodeAccessDenied);

            if (rows.hasNext()) {
                retVal = true;
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured ends. retVal = " + retVal, "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Walks the domain's domain controller rows. A null ERROR_CODE ends the walk with false, "5"
     * sets true, and any other code leaves the result unchanged. The result is therefore true only
     * when no row has a null code and at least one row has "5"; no rows gives false. Exceptions
     * are printed and give false; this includes a null DataObject.
     */
    public static boolean isAllDcAccessDenied(Long domainID){
    	boolean retVal = false;
    	try{
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isAllDcAccessDenied begins....", "audit");
            DataObject dcDAO = getDomainControllerDAO(domainID);
            
            Iterator<Row> rows = dcDAO.getRows("EventLogServer");
            while (rows.hasNext()) {
            	Row row = rows.next();
            	Object errorCode = row.get("ERROR_CODE");
            	if(errorCode==null){
            		retVal= false;
            		break;
            	} else if (errorCode.toString().equals("5")) {
            		retVal= true;
            	}
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured ends. retVal = " + retVal, "audit");
            return retVal;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Reads the Exchange server's first EventLogServer row. No row or a null ERROR_CODE gives
     * false, and any non-null code, "5" or another, gives true. Compare
     * isExchangeServerAccessDeniedAlone, which is true only for "5".
     */
    public static boolean isExchangeServerAccessDenied(Long serverID) throws Exception{
    	DataObject esDO= getServer(ServerType.ExchangeServer, serverID);
    	
    	if(!esDO.isEmpty()){
    		Row row = esDO.getRow("EventLogServer");
    		Object errorCode = row.get("ERROR_CODE");
            if(errorCode==null){
                return false;
            } else if (errorCode.toString().equals("5")) {
                return true;
            }
            return true;
        
        }
    	return false;
    }
    
    /**
     * True only when the Exchange server's first EventLogServer row has ERROR_CODE "5"; no row, a
     * null code or any other code gives false.
     */
    public static boolean isExchangeServerAccessDeniedAlone(Long serverID) throws Exception{
    	DataObject esDO= getServer(ServerType.ExchangeServer, serverID);
    	
    	if(!esDO.isEmpty()){
    		Row row = esDO.getRow("EventLogServer");
    		Object errorCode = row.get("ERROR_CODE");
            if(errorCode==null){
                return false;
            } else if (errorCode.toString().equals("5")) {
                return true;
            }
            return false;
        
        }
    	return false;
    }
    
    /**
     * Same walk as isAllDcAccessDenied, over the organization's Exchange servers from
     * getExchangeServers. True only when no row has a null ERROR_CODE and at least one has "5"; no
     * rows or an exception gives false.
     */
    public static boolean isAllExchangeServerAccessDenied(Long orgID){
    	boolean retVal = false;
    	try{
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isAllDcAccessDenied begins....", "audit");
            DataObject esDAO = getExchangeServers(orgID);
            
            Iterator<Row> rows = esDAO.getRows("EventLogServer");
            while (rows.hasNext()) {
            	Row row = rows.next();
            	Object errorCode = row.get("ERROR_CODE");
            	if(errorCode==null){
            		retVal= false;
            		break;
            	} else if (errorCode.toString().equals("5")) {
            		retVal= true;
            	}
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isAlreayConfigured ends. retVal = " + retVal, "audit");
            return retVal;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Loads DomainController-type EventLogServer rows whose SERVER_ID is a DOMAIN_CONTROLLER_ID in
     * the given domain, with the DomainController rows joined in for names. The DOMAIN_ID
     * condition on the left-joined table drops rows without a match. Returns null on any failure,
     * so callers must handle null.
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
      * Loads plain EventLogServer rows for one server ID and type, without joins. Returns null on
      * failure instead of throwing.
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
     * Sets ADMIN_STATUS true and resumes collection. When serverType and serverID are both given,
     * only that server's rows change; if either one is null, every row is taken. FETCH_MODE 1
     * starts the live collector when EventLogCollectionManager knows the server, FETCH_MODE 2
     * enables its schedule, and other modes get only the flag.
     */
    public static void enable(ServerType serverType, Long serverID) {
        String gatheringType="audit";
    	try {
            Criteria serverTypeCriteria = null;
            Criteria serveridCriteria =null;
            DataObject elsDAO = null;
            if(serverType != null && serverID != null){
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.enable "+serverType.toString() + "serverID= "+ serverID, gatheringType);		
            serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
            serveridCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            
            elsDAO = CommonUtil.getPersistence().get("EventLogServer", serverTypeCriteria.and(serveridCriteria));
            }
            else{ // No server given: enable every configured server, e.g. after upgrading from the free edition.
            	EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.enable after upgrading from free edition ", gatheringType);
                 elsDAO = CommonUtil.getPersistence().get("EventLogServer", (Criteria) null);
            }           
            Iterator<Row> rows = elsDAO.getRows("EventLogServer");
            
            while (rows.hasNext()) {
                Row row = rows.next();
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.enable EventLogServer found", gatheringType);
                row.set("ADMIN_STATUS", true);
                elsDAO.updateRow(row);
                // The whole DataObject is written after each row, so earlier rows stay saved even
                // if a later row fails. An exception, such as a null FETCH_MODE, is printed and
                // skips the remaining rows.
                CommonUtil.getPersistence().update(elsDAO);
                Integer fetchMode = (Integer) row.get("FETCH_MODE");
                EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.enable fetchmode " + fetchMode, gatheringType);
                // When FETCH_MODE is 1 but the manager has no server object, the else branch does
                // not match either, so nothing is started.
                if (fetchMode.equals(1) && logServer != null) {
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.enable logServer found", gatheringType);
                EventLogCollectionManager.getInstance().start(logServer);
                }
                else if (fetchMode.equals(2)){
                    ScheduleStatus.enableSchedule((Long) row.get("SCHEDULE_ID"));
                }
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.enable ends..", gatheringType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of enable: sets ADMIN_STATUS false, then stops the live collector for FETCH_MODE 1 or
     * disables the schedule for FETCH_MODE 2. A null serverType leaves the criteria null, which
     * selects every EventLogServer row.
     */
    public static void disable(ServerType serverType, Long serverID) {
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.disable starts", "audit");
            Criteria serverTypeCriteria = null;
            Criteria serveridCriteria;
            if (serverType != null) {
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.disable servertype not null", "audit");
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.disable serverid " + serverID, "audit");
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.disable serverType " + serverType, "audit");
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
                // As in enable, the update runs per row, so rows handled before a failure stay
                // disabled.
                CommonUtil.getPersistence().update(elsDAO);
                EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.disable serverid " + row.get("EVENTLOGSERVER_ID"), "audit");
                Integer fetchMode = (Integer) row.get("FETCH_MODE");
                EventLogServer logServer = EventLogCollectionManager.getInstance().getDataCollectionServer((Long) row.get("EVENTLOGSERVER_ID"));
                if ((fetchMode.equals(1)) && logServer != null) {
                    EventLogCollectionManager.getInstance().stop(logServer);
                } else if (fetchMode.equals(2)) {
                    ScheduleStatus.disableSchedule((Long) row.get("SCHEDULE_ID"));
                }
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.disable ends", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts the interval to minutes, for example 1 hour 30 minutes to 90. It then updates the
     * Periodic schedule linked to the server's first EventLogServer row, and changes nothing when
     * no row matches. getEventFetchInterval reads the value back as minutes. Null arguments and
     * failures are printed, not thrown.
     */
    public static void saveTime(ServerType serverType, Long hours, Long minutes, Long serverID) {
        try {
            Criteria serverTypeCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), serverType.toString(), QueryConstants.EQUAL);
            Criteria serveridCriteria = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
            DataObject elsDAO = CommonUtil.getPersistence().get("EventLogServer", serverTypeCriteria.and(serveridCriteria));


            Row row = elsDAO.getRow("EventLogServer");
            Long timePeriod = (hours * 60) + minutes;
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
     * True when ServerStatusTable has a row for this server with SERVER_TYPE ExchangeServer and
     * STATUS true.
     */
    private static boolean isExchangeDataCollected(Long serverID) throws Exception {
        Criteria serverIDCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverIDCri.and(serverTypeCri).and(statusCri));

        if (statusDAO.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * The same ServerStatusTable check for the DomainController server type.
     */
    public static boolean isDCDataCollected(Long serverID) throws Exception {
        Criteria serverIDCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), ServerType.DomainController.toString(), QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverIDCri.and(serverTypeCri).and(statusCri));

        if (statusDAO.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Narrower than isExchangeDataCollected: the ServerStatusTable row must also have
     * IS_CONFIG_DECIDER true.
     */
    public static boolean isDiagnosticLoggingConfigured(Long serverID) throws Exception {
        EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts...", "audit");
        boolean retVal = false;
        Criteria serverIDCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), serverID, QueryConstants.EQUAL);
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria configReqCri = new Criteria(Column.getColumn("ServerStatusTable", "IS_CONFIG_DECIDER"), true, QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        DataObject statusDAO = CommonUtil.getPersistence().get("ServerStatusTable", serverIDCri.and(serverTypeCri).and(configReqCri).and(statusCri));

        if (!statusDAO.isEmpty()) {
            retVal=true;
        }
        EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts..." + retVal, "audit");
        return retVal;
    }
    
    /**
     * Organization-wide form of isDiagnosticLoggingConfigured: true when any Exchange server of
     * the org has a ServerStatusTable row with IS_CONFIG_DECIDER and STATUS true. The ORG_ID
     * condition on the left-joined Servers table drops status rows without a Servers match.
     */
    public static boolean isOrgDiagnosticLoggingConfigured(Long orgID) throws Exception {
        EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts...", "audit");
        boolean retVal = false;
        Criteria serverTypeCri = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_TYPE"), ServerType.ExchangeServer.toString(), QueryConstants.EQUAL);
        Criteria configReqCri = new Criteria(Column.getColumn("ServerStatusTable", "IS_CONFIG_DECIDER"), true, QueryConstants.EQUAL);
        Criteria statusCri = new Criteria(Column.getColumn("ServerStatusTable", "STATUS"), true, QueryConstants.EQUAL);
        
        
        Criteria orgCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL); 
        SelectQuery sq =new SelectQueryImpl(Table.getTable("ServerStatusTable"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        Criteria c1 = new Criteria(Column.getColumn("ServerStatusTable", "SERVER_ID"), Column.getColumn("Servers", "SERVER_ID"), QueryConstants.EQUAL);
        Join join1 = new Join("ServerStatusTable","Servers", c1, Join.LEFT_JOIN);
        sq.addJoin(join1);
        sq.setCriteria(serverTypeCri.and(configReqCri).and(statusCri).and(orgCri));
        
        DataObject statusDAO = CommonUtil.getPersistence().get(sq);
        
        
        if (!statusDAO.isEmpty()) {
            retVal=true;
        }
        EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.isDiagnosticLoggingConfigured starts...", "audit");
        return retVal;
    }

    /**
     * Lists the organization's servers that are not deleted, are not yet configured as Exchange
     * event log servers, and have the Mailbox role. The result is a JSON object from SERVER_ID
     * text to SERVER_NAME. The configured list comes from Exchange-type EventLogServer rows of
     * every organization. On failure the JSON holds whatever was gathered before the error.
     */
    public static JSONObject getNewExchangeServer(Long orgID) {
        Map<String, String> newServers = new HashMap<String, String>();
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getNewExchangeServer method starts..." + orgID, "audit");
            Criteria serverTypeCri = new Criteria(Column.getColumn("EventLogServer", "SERVER_TYPE"), ServerType.ExchangeServer, QueryConstants.EQUAL);
            DataObject evtServer = CommonUtil.getPersistence().get("EventLogServer", serverTypeCri);
            Iterator<Row> evtServerIterator = evtServer.getRows("EventLogServer");
            ArrayList<String> serverIDList = new ArrayList<String>();
            while (evtServerIterator.hasNext()) {
                Row serverRow = (Row) evtServerIterator.next();
                serverIDList.add(serverRow.get("SERVER_ID").toString());
            }

            // NOT_IN against the collected IDs leaves only servers without an Exchange event log
            // configuration.
            Criteria serverIDcri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverIDList.toArray(), QueryConstants.NOT_IN);
            Criteria orgIDCri = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgID, QueryConstants.EQUAL);
            Criteria deletedCri = new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL);
            DataObject server = CommonUtil.getPersistence().get("Servers", serverIDcri.and(orgIDCri).and(deletedCri));

            Iterator<Row> serversIterator = server.getRows("Servers");
            while (serversIterator.hasNext()) {
                Row serverRow = (Row) serversIterator.next();
                Integer serverRole = (Integer) serverRow.get("SERVER_ROLE");
                String serverVersion = (String) serverRow.get("SERVER_VERSION");
                // The role check uses both SERVER_ROLE and SERVER_VERSION of the row; only servers
                // reported to have the Mailbox role are offered.
                if (ExchangeServerUtil.isServerRoleInstalled(serverRole, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, null)) {
                    newServers.put(serverRow.get("SERVER_ID").toString(), serverRow.get("SERVER_NAME").toString());
                }
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getNewExchangeServer method ends..." + newServers.size(), "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONObject retVal = new JSONObject(newServers);
        return retVal;

    }
    
    

    /**
     * Returns DOMAIN_ID text to DOMAIN_NAME for every undeleted domain of the organization. The
     * left join with SACLStatus adds no filter, and because the map is keyed by DOMAIN_ID, a
     * repeated domain collapses to one entry. Failures are printed and give the map built so far.
     */
    public static Map<String, String> getConfiguredDomains(Long orgID) {
        Map<String, String> retVal = new HashMap<String, String>();
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getConfiguredDomains starts...", "audit");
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

            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getConfiguredDomains ends..." + retVal.size(), "audit");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Returns only those undeleted domains of the organization that have at least one domain
     * controller configured as a DomainController event log server. They are found through joins
     * from EventLogServer to DomainController to Domains, and the names come from the Domains rows
     * of the result.
     */
    public static Map<String, String> getConfiguredDomainsAndDCs(Long orgID) {
        Map<String, String> retVal = new HashMap<String, String>();
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getConfiguredDomainsAndDCs starts...", "audit");
            SelectQuery sq =new SelectQueryImpl(Table.getTable("EventLogServer"));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn("EventLogServer", "SERVER_ID"), Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), QueryConstants.EQUAL);
            Join join1 = new Join("EventLogServer","DomainController", c1, Join.LEFT_JOIN);
            sq.addJoin(join1);
            Criteria c2 = new Criteria(Column.getColumn("DomainController", "DOMAIN_ID"), Column.getColumn("Domains", "DOMAIN_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("DomainController","Domains", c2, Join.LEFT_JOIN);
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

            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getConfiguredDomainsAndDCs ends..." + retVal.size(), "audit");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Lists enabled, undeleted domains of the organization that have no domain controller
     * configured as an event log server, as JSON from DOMAIN_ID text to DOMAIN_NAME.
     */
    public static JSONObject getNewDomains(Long orgID) {
        Map<String, String> newDomains = new HashMap<String, String>();
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getNewDomains starts...", "audit");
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
            ArrayList<String> configuredDomains = new ArrayList<String>();
            while (rows.hasNext()) {
                Row row = rows.next();
                configuredDomains.add(row.get("DOMAIN_ID").toString());
            }
            // orgIDcri uses only Domains columns (ORG_ID, ADMIN_STATUS, DELETED), so it also works
            // on this plain Domains query. The result is those domains minus the ones found above.
            Criteria domainIDcri = new Criteria(Column.getColumn("Domains", "DOMAIN_ID"), configuredDomains.toArray(), QueryConstants.NOT_IN);
            DataObject domains = CommonUtil.getPersistence().get("Domains", domainIDcri.and(orgIDcri));
            Iterator<Row> domainsIterator = domains.getRows("Domains");
            while (domainsIterator.hasNext()) {
                Row domainRow = domainsIterator.next();
                newDomains.put(domainRow.get("DOMAIN_ID").toString(), domainRow.get("DOMAIN_NAME").toString());
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getNewDomains ends..." + newDomains.size(), "audit");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONObject retVal = new JSONObject(newDomains);
        return retVal;

    }

    /**
     * Lists domain controllers of undeleted domains in the organization that are not yet
     * configured as event log servers, as JSON from DOMAIN_CONTROLLER_ID text to
     * DOMAIN_CONTROLLER_NAME.
     */
    public static JSONObject getNewDomainController(Long orgID) {
        Map<String, String> newDCs = new HashMap<String, String>();
        try {
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getNewDomainController method starts..." + orgID, "audit");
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
            Iterator<Row> rows = dao.getRows("DomainController");
            ArrayList<String> configuredDCs = new ArrayList<String>();
            while (rows.hasNext()) {
                Row row = rows.next();
                configuredDCs.add(row.get("DOMAIN_CONTROLLER_ID").toString());
            }
            SelectQuery newDcSq = new SelectQueryImpl(Table.getTable("DomainController"));
            newDcSq.addSelectColumn(Column.getColumn(null, "*"));
            // The DomainController to Domains join is reused, so the Domains conditions in
            // orgIDcri can apply to this query on DomainController.
            newDcSq.addJoin(join2);
            Criteria dcIDcri = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), configuredDCs.toArray(), QueryConstants.NOT_IN);
            newDcSq.setCriteria(dcIDcri.and(orgIDcri));
            DataObject dcDAO =CommonUtil.getPersistence().get(newDcSq);
            Iterator<Row> dcIterator = dcDAO.getRows("DomainController");
            while (dcIterator.hasNext()) {
                Row dcRow = dcIterator.next();
                newDCs.put(dcRow.get("DOMAIN_CONTROLLER_ID").toString(), dcRow.get("DOMAIN_CONTROLLER_NAME").toString());
            }
            EmpUtil.logging(Level.INFO, "EventLogServerDBHandler.getNewDomainController method ends..." + newDCs.size(), "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        JSONObject retVal = new JSONObject(newDCs);
        return retVal;
    }

    /**
     * Picks the time from which to read an event log. A non-zero LAST_ENTRY_READ_TIME on the event
     * log row is returned as stored. Otherwise the server's LAST_READ_TIME text is parsed and
     * returned in seconds since the epoch. With neither, the result is 0.
     */
    public static Long getLastReadTime(Row eventLogRow, Row auditServer) {
        Long lastReadTime = 0L;
        try {
            if (eventLogRow != null) {
                lastReadTime = (Long) (eventLogRow.get("LAST_ENTRY_READ_TIME"));
                // A non-zero LAST_ENTRY_READ_TIME on the event log row wins. Null or zero falls
                // through to the server's LAST_READ_TIME.
                if (lastReadTime != null && lastReadTime != 0) {
                    return lastReadTime;
                }
                // Resets a null value to 0, so neither the fallback nor the final return yields
                // null.
                lastReadTime = 0L;
            }
            if (auditServer != null) {
                String lrTime = (String) auditServer.get("LAST_READ_TIME");
                if (lrTime != null) {
                    // Timestamp.valueOf needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form, and getTime
                    // gives milliseconds, so dividing by 1000 yields seconds. A badly formed
                    // string throws IllegalArgumentException, which is caught and leaves the
                    // result at 0.
                    lastReadTime = Timestamp.valueOf(lrTime).getTime();
                    lastReadTime = lastReadTime / 1000;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lastReadTime;
    }
}
