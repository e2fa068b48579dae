/*
 * Wraps one monitored Exchange server or domain controller for event log collection. The
 * constructors record the server id, the server type, the requested action and the maps of added
 * and deleted event IDs per log source. They then load the server's own row from either the
 * DomainController or the Servers table. Status, admin flag, last-read record and collection time
 * are read from and written to EventLogServer data, which EventLogServerDBHandler fetches by
 * server id and type on every call; each write ends with a persistence update. The event log
 * server id, organisation id and API name are looked up once and cached in fields. getEventIDs and
 * getLogSourceNames turn the event maps into string lists, and getCredential builds the property
 * set used to connect to the server.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class EventLogServer {

    private Long serverID;
    private EventLogServerAction elsAction;
    /**
     * Maps each log source name to the event IDs to collect; it may be null, which getEventIDs and
     * getLogSourceNames treat as empty.
     */
    private Hashtable<String, ArrayList<Integer>> addedEvents;
    /**
     * Event IDs to drop per log source; this stays null when the four-argument constructor is
     * used.
     */
    private Hashtable<String, ArrayList<Integer>> deletedEvents;
    private ServerType serverType;
    /**
     * Row of the DomainController or Servers table for this server, filled by setServerRow;
     * getOSVersion and getMachineName read it directly.
     */
    private Row serverRow;
    private String domainName;
    private String machineName;
    private String organisationName;
    private APIName apiName;
    /**
     * Lazily cached by getEventLogServerID and null until the first lookup returns a value.
     */
    private Long eventLogServerID;
    /**
     * Lazily cached organisation id, which getCredential also sends as ORG_ID.
     */
    private Long orgID;

    public EventLogServer(Long serverID, Hashtable<String, ArrayList<Integer>> addedEvents, EventLogServerAction dclsAction, ServerType serverType) {
        this.serverID = serverID;
        this.addedEvents = addedEvents;
        this.elsAction = dclsAction;
        this.serverType = serverType;
        // Loaded here so the server row is already present when getOSVersion and getMachineName
        // are called.
        this.setServerRow();
    }

    public EventLogServer(Long serverID, Hashtable<String, ArrayList<Integer>> addedEvents, Hashtable<String, ArrayList<Integer>> deletedEvents, EventLogServerAction elsAction, ServerType serverType) {
        this.serverID = serverID;
        this.addedEvents = addedEvents;
        this.deletedEvents = deletedEvents;
        this.elsAction = elsAction;
        this.serverType = serverType;
        this.setServerRow();
    }

    /**
     * Sets the server row based upon the server type
     *
     */
    private void setServerRow() {
        try {
            // The guard makes a repeat call do nothing once a row has been found.
            if (this.serverRow == null) {
                SelectQuery dcSQ = null;
                Criteria dcCriteria = null;
                DataObject serverDAO = null;
                // Each server type reads its own table, keyed by its own id column; any other type
                // leaves serverRow null.
                if (this.serverType == ServerType.DomainController) {
                    dcSQ = new SelectQueryImpl(Table.getTable("DomainController"));
                    dcSQ.addSelectColumn(Column.getColumn(null, "*"));
                    dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), serverID, 0);
                    dcSQ.setCriteria(dcCriteria);
                    serverDAO = CommonUtil.getPersistence().get(dcSQ);
                    // getFirstRow takes the matching row. If the query throws, the exception is
                    // only printed and serverRow stays null, so later getOSVersion or
                    // getMachineName calls throw NullPointerException.
                    serverRow = serverDAO.getFirstRow("DomainController");
                } else if (this.serverType == ServerType.ExchangeServer) {
                    dcSQ = new SelectQueryImpl(Table.getTable("Servers"));
                    dcSQ.addSelectColumn(Column.getColumn(null, "*"));
                    dcCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);
                    dcSQ.setCriteria(dcCriteria);
                    serverDAO = CommonUtil.getPersistence().get(dcSQ);
                    serverRow = serverDAO.getFirstRow("Servers");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the server id of the server
     *
     * @return serverID
     */
    public Long getServerID() {
        return this.serverID;
    }

    /**
     * Update the status based upon the given vale and save it to DB
     *
     * @param status status to be updated
     */
    public void updateStatus(String status) {
        try {
            EmpUtil.logging(Level.INFO, "update status " + status, "audit");
            // The data object is fetched fresh on each call, keyed by server id and the type's
            // name, so nothing from earlier calls is reused.
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            EmpUtil.logging(Level.INFO, "this.serverID " + this.serverID, "audit");
            EmpUtil.logging(Level.INFO, "this.servertype " + this.serverType.toString(), "audit");
            Row rowEvtServer = evtServerDAO.getFirstRow("EventLogServer");
            if (rowEvtServer != null) {
                rowEvtServer.set("STATUS", status);
                evtServerDAO.updateRow(rowEvtServer);
            }
            // The update is issued even when no EventLogServer row was found; in that case nothing
            // in the data object was changed.
            CommonUtil.getPersistence().update(evtServerDAO);
            EmpUtil.logging(Level.INFO, "update status ends", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Object getStatus() {
        Object retVal = null;
        try {
            EmpUtil.logging(Level.INFO, "getStatus ", "audit");
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            EmpUtil.logging(Level.INFO, "this.serverID " + this.serverID, "audit");
            EmpUtil.logging(Level.INFO, "this.servertype " + this.serverType.toString(), "audit");
            Row rowEvtServer = evtServerDAO.getFirstRow("EventLogServer");
            if (rowEvtServer != null) {
                // The result is null when no row exists or the lookup throws, so callers must
                // handle a null status.
                retVal = rowEvtServer.get("STATUS");
            }
            EmpUtil.logging(Level.INFO, "update status ends", "audit");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Update last reading status and time
     *
     * @param status status to be updated
     */
    public void updateLastEventStatus(Hashtable status) {
        try {
            EmpUtil.logging(Level.FINE, "updateLastEventStatus begins..." + status, "audit");
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());

            // Picks the EventLog row whose name matches the LOG_NAME entry of the status table;
            // with no match, only the server row below is touched.
            Criteria evtLogCri = new Criteria(Column.getColumn("EventLog", "EVENTLOG_NAME"), status.get("LOG_NAME"), 0);
            Row row = evtServerDAO.getRow("EventLog", evtLogCri);
            if (row != null) {
                // A missing RECORD_NUMBER stays 0, and 0 means the stored record number is left
                // alone. A non-Long value throws ClassCastException, which aborts the whole
                // update.
                Long recordNumber = 0l;
                if (status.get("RECORD_NUMBER") != null) {
                    recordNumber = (Long) status.get("RECORD_NUMBER");
                }

                if (recordNumber != 0) {
                    row.set("RECORD_NUMBER", recordNumber);
                    evtServerDAO.updateRow(row);
                }

                // The read time only moves forward: with 1000 stored, an incoming 900 keeps 1000
                // while 1100 replaces it. The incoming value must be an Integer, and a null stored
                // value makes the unboxing throw, so the catch skips the final persist.
                Long dbLastReadTime = (Long) row.get("LAST_ENTRY_READ_TIME");
                if (status.get("LAST_ENTRY_READ_TIME") != null) {
                    Integer lastReadTime = (Integer) status.get("LAST_ENTRY_READ_TIME");
                    if (Long.valueOf(lastReadTime) > Long.valueOf(dbLastReadTime)) {
                        row.set("LAST_ENTRY_READ_TIME", lastReadTime);
                        evtServerDAO.updateRow(row);
                    }
                }
            }
            // When the server row exists, it is stamped with the current time and takes STATUS and
            // ERROR_CODE from the table, so a missing key writes null into that column.
            Row rowEvtServer = evtServerDAO.getRow("EventLogServer");
            if (rowEvtServer != null) {
                rowEvtServer.set("LAST_READ_TIME", TimeUtil.getCurrentDateTime());
                rowEvtServer.set("STATUS", status.get("STATUS"));
                rowEvtServer.set("ERROR_CODE", status.get("ERROR_CODE"));
                evtServerDAO.updateRow(rowEvtServer);
                if (status.get("ERROR_CODE") != null) {
                    EmpUtil.logging(Level.INFO, "RowEvtServer " + rowEvtServer, "audit");
                }
            }
            // Changes to both the EventLog and the EventLogServer row reach the database in this
            // single update call.
            CommonUtil.getPersistence().update(evtServerDAO);
            EmpUtil.logging(Level.FINE, "updateLastEventStatus ends...", "audit");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the id of the Exchange server or Domain controller
     *
     * @return uniqueID id of the exchange or domain controller
     */
    public Long getEventLogServerID() throws Exception {
        // A null result from the handler is not kept, so the lookup is repeated on the next call.
        if (this.eventLogServerID == null) {
            this.eventLogServerID = EventLogServerDBHandler.getEventLogServerID(this.serverID, this.serverType.toString());
            return eventLogServerID;
        } else {
            return this.eventLogServerID;
        }
    }

    /**
     * Returns the organisation id of the Exchange server or Domain controller
     *
     * @return orgID organisation id of the exchange or domain controller
     */
    public Long getEventLogServerOrgID() throws Exception {
        if (this.orgID == null) {
            this.orgID = EventLogServerDBHandler.getEventLogServerOrgID(this.serverID, this.serverType.toString());
            return this.orgID;
        } else {
            return this.orgID;
        }

    }

    /**
     * Returns the admin status of the Exchange server or domain controller
     */
    public Boolean getAdminStatus() {
        // Defaults to true when no row exists or the lookup throws; a null column value is
        // returned as null.
        Boolean retVal = true;
        try {
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Row row = evtServerDAO.getFirstRow("EventLogServer");
            if (row != null) {
                retVal = (Boolean) row.get("ADMIN_STATUS");
                EmpUtil.logging(Level.INFO, "EventLogServer.getAdminStatus " + retVal, "audit");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Sets the admin status of the Exchange server or domain controller
     */
    public void setAdminStatus(Boolean status) {
        try {
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Row row = evtServerDAO.getFirstRow("EventLogServer");
            if (row != null) {
                row.set("ADMIN_STATUS", status);
                evtServerDAO.updateRow(row);
                // The change is persisted only when the row exists; otherwise the new status is
                // dropped without any message.
                CommonUtil.getPersistence().update(evtServerDAO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the added event logs. It is hashtable which maps log source name to its event log ids.
     */
    public Hashtable<String, ArrayList<Integer>> getAddedEvents() {
        // The table passed to the constructor is returned as is, so changes made through it affect
        // getEventIDs and getLogSourceNames.
        return this.addedEvents;
    }

    /**
     * Returns the deleted event logs. It is hashtable which maps log source name to its event log ids.
     */
    public Hashtable<String, ArrayList<Integer>> getDeletedEvents() {
        return this.deletedEvents;
    }

    /**
     * Returns the event log server action
     */
    public EventLogServerAction getAction() {
        return this.elsAction;
    }

    /**
     * Returns the server type which will be either the exchange server or domain controller
     */
    public ServerType getServerType() {
        return this.serverType;
    }

    /**
     * Returns the operating system version
     */
    public String getOSVersion() throws Exception {
        // Returns an empty string when the column is null, and throws NullPointerException if the
        // server row was never loaded.
        if (serverRow.get("OS_VERSION") != null) {
            return serverRow.get("OS_VERSION").toString();
        } else {
            return "";
        }
    }

    /**
     * The column matches the table setServerRow read: SERVER_NAME for Exchange servers,
     * DOMAIN_CONTROLLER_NAME for every other type.
     */
    public String getMachineName() throws Exception {
        if (this.serverType == ServerType.ExchangeServer) {
            return serverRow.get("SERVER_NAME").toString();
        } else {
            return serverRow.get("DOMAIN_CONTROLLER_NAME").toString();
        }
    }

    /**
     * Cached after the first lookup; once updateApiName has set a value, the database is no longer
     * queried.
     */
    public APIName getAPIName() throws Exception {
        if (this.apiName == null) {
            EmpUtil.logging(Level.INFO, "DataCollectionServer getAPIName " + this.serverID, "audit");
            EmpUtil.logging(Level.INFO, "DataCollectionServer getAPIName " + this.serverType, "audit");
            this.apiName = EventLogServerDBHandler.getAPI(this.serverID, this.serverType.toString());
            EmpUtil.logging(Level.INFO, "DataCollectionServer getAPIName " + this.apiName, "audit");
            return this.apiName;
        } else {
            return this.apiName;
        }
    }

    /**
     * Because && binds tighter than ||, EventPullWatcher2k8 becomes EventLogWatcher2k8 for an
     * Exchange server whose version starts with 8, or for any server type whose version starts
     * with 6. Every other name is cached unchanged; for example, a domain controller given
     * EventPullWatcher2k8 keeps it unless getServerVersion returns a value starting with 6.
     */
    public void updateApiName(APIName apiName) {
        if (apiName.toString().equalsIgnoreCase("EventPullWatcher2k8") && ((this.serverType.toString().equalsIgnoreCase("ExchangeServer") && ExchangeServerUtil.getServerVersion(this.serverID).startsWith("8")) || ExchangeServerUtil.getServerVersion(this.serverID).startsWith("6"))) {
            this.apiName = APIName.EventLogWatcher2k8;
        } else {
            this.apiName = apiName;
        }
    }

    /**
     * Checks whether an object is same as this object or not
     *
     * @param els object to do the comparison
     * @return true if both the objects matches <br> else return false
     */
    public boolean isEquals(EventLogServer els) {
        // Identity is the pair of server id and type, so the same id under both types counts as
        // two servers; a null argument throws NullPointerException.
        if (this.serverID.equals(els.getServerID()) && this.serverType.equals(els.getServerType())) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the server id and server type is same on this object
     *
     * @param serverID serverID to be compared
     * @param serverType type to be compared
     * @return true both matches <br> else false
     */
    public boolean isEquals(Long serverID, ServerType serverType) {
        if (this.serverID.equals(serverID) && this.serverType.equals(serverType)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the event log id's for the given event log name.
     *
     * @param sourceName is the source name of the event log for which the event log id's needs to be returned
     */
    public List<String> getEventIDs(String sourceName) {
        // Added IDs are turned into strings first, then each deleted ID removes one matching
        // string. With added [4624, 4625, 4624] and deleted [4624] the result is ["4625", "4624"],
        // because List.remove drops only the first occurrence.
        List<String> retVal = new ArrayList<String>();
        if (this.addedEvents != null) {
            List<Integer> addedEventIDS = this.addedEvents.get(sourceName);
            if (addedEventIDS != null) {
                Iterator<Integer> addedEventIDIterator = addedEventIDS.iterator();
                while (addedEventIDIterator.hasNext()) {
                    Integer eventID = addedEventIDIterator.next();
                    retVal.add(eventID.toString());
                }
            }
        }

        if (this.deletedEvents != null) {
            List<Integer> deletedEventIDs = this.deletedEvents.get(sourceName);
            if (deletedEventIDs != null) {
                Iterator<Integer> deletedEventIDIterator = deletedEventIDs.iterator();
                while (deletedEventIDIterator.hasNext()) {
                    Integer eventID = deletedEventIDIterator.next();
                    retVal.remove(eventID.toString());
                }
            }
        }
        return retVal;
    }

    /**
     * Returns the source names of the log to be monitored
     *
     * @return sourceNames List having all the added log source names
     */
    public List<String> getLogSourceNames() {
        // Only keys of the added map count, so a source listed only among the deleted events is
        // not returned; the order follows the Hashtable's key iteration.
        List<String> retVal = new ArrayList<String>();
        if (this.addedEvents != null) {
            Set<String> addedSource = this.addedEvents.keySet();
            Iterator<String> sourceNames = addedSource.iterator();
            while (sourceNames.hasNext()) {
                retVal.add(sourceNames.next());
            }
        }
        return retVal;
    }

    public Properties getCredential() throws Exception {
        Properties retVal = new Properties();
        // The identification keys are put in first; CredentialUtil then adds its entries into the
        // same Properties object.
        retVal.put("SERVER_ID", this.serverID.toString());
        retVal.put("SERVER_TYPE", this.serverType.toString());
        // Throws NullPointerException when no organisation id is found, before any credential is
        // read.
        retVal.put("ORG_ID", this.getEventLogServerOrgID().toString());
        // A type other than Exchange server or domain controller gets only the three
        // identification keys.
        if (this.serverType == ServerType.ExchangeServer) {
            CredentialUtil.getExchangeServerCredential(this.serverID, retVal);
        } else if (this.serverType == ServerType.DomainController) {
            CredentialUtil.getDomainControllerCredential(this.serverID, retVal);
        }
        return retVal;
    }

    public String getLastCollectionTime() {
        // The epoch start is returned when LAST_READ_TIME is null or any step throws, such as a
        // missing EventLogServer row making row.get fail.
        String retVal = "1970-01-01T00:00:00";
        try {

            // Matches on SERVER_ID and server type, like the other lookups.
            DataObject elsDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Row row = elsDAO.getRow("EventLogServer");
            // The value is cast to String here, so a stored value of another type throws, and the
            // catch returns the default.
            String lastCollectionTime = (String) row.get("LAST_READ_TIME");
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
            if (lastCollectionTime != null) {
                retVal = TimeUtil.formatDate(lastCollectionTime, 0, dateFormat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
