/*
 * Represents one audited server, either a domain controller or an Exchange server, for event log
 * collection. The server is identified by its ID and ServerType. The constructor loads the
 * server's inventory row once, and the OS version and machine name getters read from that row.
 * Status, admin status, last-read markers and error codes live on separate EventLogServer and
 * EventLog rows, which each DB-backed method fetches afresh through EventLogServerDBHandler and
 * writes back through the persistence layer. The event log server ID, organisation ID and API name
 * are looked up lazily and cached. Methods that read or write rows directly catch and print
 * exceptions, while the cached lookups and getCredential propagate them.
 */
package com.calvodex.erp.server.datacollection.eventlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.datacollection.powershell.PowerShellServerAction;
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

public class EventLogServer
{
    /**
     * Key of this server in the DomainController or Servers table, depending on serverType;
     * together with serverType it identifies the server in isEquals and in every
     * EventLogServerDBHandler call.
     */
    private Long serverID;

    private PowerShellServerAction elsAction;

    /**
     * Event IDs to collect, keyed by source name; getLogSourceNames lists its keys and getEventIDs
     * subtracts deletedEvents from its lists.
     */
    private Hashtable<String, ArrayList<Integer>> addedEvents;

    /**
     * Event IDs to remove, keyed by source name; this is null when the four-argument constructor
     * is used, and getEventIDs allows for that.
     */
    private Hashtable<String, ArrayList<Integer>> deletedEvents;

    private ServerType serverType;

    /**
     * Inventory row loaded once by setServerRow; it stays null if the lookup throws or if
     * serverType matches neither branch.
     */
    private Row serverRow;

    private String domainName;

    private String machineName;

    private String organisationName;

    /**
     * Filled lazily by getAPIName, or replaced directly by updateApiName.
     */
    private APIName apiName;

    private Long eventLogServerID;
    
    /**
     * Organisation ID cached by getEventLogServerOrgID; getCredential reads it through that
     * method.
     */
    private Long orgID;

    public EventLogServer(Long serverID, Hashtable<String, ArrayList<Integer>> addedEvents, Hashtable<String, ArrayList<Integer>> deletedEvents, PowerShellServerAction elsAction, ServerType serverType)
    {
        this.serverID = serverID;
        this.addedEvents = addedEvents;
        this.deletedEvents = deletedEvents;
        this.elsAction = elsAction;
        this.serverType = serverType;
        // Must come after serverID and serverType are assigned, since the query is built from
        // both.
        setServerRow();
    }
    
    /**
     * Variant with no deleted-events table, so deletedEvents stays null.
     */
    public EventLogServer(Long serverID, Hashtable<String, ArrayList<Integer>> addedEvents, PowerShellServerAction dclsAction, ServerType serverType)
    {
        this.serverID = serverID;
        this.addedEvents = addedEvents;
        this.elsAction = dclsAction;
        this.serverType = serverType;
        setServerRow();
    }

    private void setServerRow()
    {
        try
        {
            // Guards against reloading, so the row is fetched at most once per instance.
            if (this.serverRow == null)
            {
                DataObject serverDAO = null;
                // Domain controllers are matched on DOMAIN_CONTROLLER_ID in DomainController, and
                // Exchange servers on SERVER_ID in Servers; selecting every column lets the later
                // getters read OS_VERSION and the name columns.
                if (this.serverType == ServerType.DomainController)
                {
                    SelectQuery dcSQ = new SelectQueryImpl(Table.getTable("DomainController"));
                    dcSQ.addSelectColumn(Column.getColumn(null, "*"));
                    Criteria dcCriteria = new Criteria(Column.getColumn("DomainController", "DOMAIN_CONTROLLER_ID"), this.serverID, QueryConstants.EQUAL);
                    dcSQ.setCriteria(dcCriteria);
                    serverDAO = CommonUtil.getPersistence().get(dcSQ);
                    this.serverRow = serverDAO.getFirstRow("DomainController");
                }
                else if (this.serverType == ServerType.ExchangeServer)
                {
                    SelectQuery esSQ = new SelectQueryImpl(Table.getTable("Servers"));
                    esSQ.addSelectColumn(Column.getColumn(null, "*"));
                    Criteria esCriteria = new Criteria(Column.getColumn("Servers", "SERVER_ID"), this.serverID, QueryConstants.EQUAL);
                    esSQ.setCriteria(esCriteria);
                    serverDAO = CommonUtil.getPersistence().get(esSQ);
                    this.serverRow = serverDAO.getFirstRow("Servers");
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public Long getServerID()
    {
        return this.serverID;
    }

    /**
     * Sets STATUS on the server's EventLogServer row and saves the DataObject; when no such row
     * exists, the update still runs with nothing changed.
     */
    public void updateStatus(String status)
    {
        try
        {
            EmpUtil.log(Level.INFO, "update status " + status);
            // Fetched fresh on every call, because no EventLogServer row is kept on this object.
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            EmpUtil.log(Level.INFO, "this.serverID " + this.serverID);
            EmpUtil.log(Level.INFO, "this.servertype " + this.serverType.toString());
            Row rowEvtServer = evtServerDAO.getFirstRow("EventLogServer");
            if (rowEvtServer != null)
            {
                rowEvtServer.set("STATUS", status);
                evtServerDAO.updateRow(rowEvtServer);
            }
            CommonUtil.getPersistence().update(evtServerDAO);
            EmpUtil.log(Level.INFO, "update status ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns STATUS from the EventLogServer row; the result is null when the row is missing, when
     * the column is null, or when the read throws.
     */
    public Object getStatus()
    {
        Object retVal = null;
        try
        {
            EmpUtil.log(Level.INFO, "getStatus ");
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            EmpUtil.log(Level.INFO, "this.serverID " + this.serverID);
            EmpUtil.log(Level.INFO, "this.servertype " + this.serverType.toString());
            Row rowEvtServer = evtServerDAO.getFirstRow("EventLogServer");
            if (rowEvtServer != null)
            {
                retVal = rowEvtServer.get("STATUS");
            }
            EmpUtil.log(Level.INFO, "update status ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Merges a status table into the matching EventLog row and the EventLogServer row, then saves
     * both in a single update. The keys it reads are LOG_NAME, RECORD_NUMBER (a Long),
     * LAST_ENTRY_READ_TIME (an Integer), STATUS and ERROR_CODE.
     */
    public void updateLastEventStatus(Hashtable status)
    {
        try
        {
            EmpUtil.log(Level.FINE, "updateLastEventStatus begins..." + status);
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Criteria evtLogCri = new Criteria(Column.getColumn("EventLog", "EVENTLOG_NAME"), status.get("LOG_NAME"), QueryConstants.EQUAL);
            Row row = evtServerDAO.getRow("EventLog", evtLogCri);
            if (row != null)
            {
                // An absent or zero RECORD_NUMBER leaves the stored record number unchanged.
                Long recordNumber = 0L;
                if (status.get("RECORD_NUMBER") != null)
                {
                    recordNumber = (Long) status.get("RECORD_NUMBER");
                }
                if (recordNumber != 0)
                {
                    row.set("RECORD_NUMBER", recordNumber);
                    evtServerDAO.updateRow(row);
                }
                // LAST_ENTRY_READ_TIME only moves forward: with 1000 stored, 1200 is written but
                // 900 is ignored.
                Long dbLastReadTime = (Long) row.get("LAST_ENTRY_READ_TIME");
                if (status.get("LAST_ENTRY_READ_TIME") != null)
                {
                    Integer lastReadTime = (Integer) status.get("LAST_ENTRY_READ_TIME");
                    if (Long.valueOf(lastReadTime.intValue()) > Long.valueOf(dbLastReadTime))
                    {
                        row.set("LAST_ENTRY_READ_TIME", lastReadTime);
                        evtServerDAO.updateRow(row);
                    }
                }
            }
            // LAST_READ_TIME is set to now whenever the row exists; STATUS and ERROR_CODE are
            // copied as given, so a table without those keys passes null for both.
            Row rowEvtServer = evtServerDAO.getRow("EventLogServer");
            if (rowEvtServer != null)
            {
                rowEvtServer.set("LAST_READ_TIME", TimeUtil.getCurrentDateTime());
                rowEvtServer.set("STATUS", status.get("STATUS"));
                rowEvtServer.set("ERROR_CODE", status.get("ERROR_CODE"));
                evtServerDAO.updateRow(rowEvtServer);
                if (status.get("ERROR_CODE") != null)
                {
                    EmpUtil.log(Level.INFO, "RowEvtServer " + rowEvtServer);
                }
            }
            CommonUtil.getPersistence().update(evtServerDAO);
            EmpUtil.log(Level.FINE, "updateLastEventStatus ends...");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Looked up on the first call and cached; a null result is not cached, so it is queried again
     * on the next call.
     */
    public Long getEventLogServerID() throws Exception
    {
        if(eventLogServerID == null){
            eventLogServerID  = EventLogServerDBHandler.getEventLogServerID(this.serverID, this.serverType.toString());
            return eventLogServerID;
        }
        return eventLogServerID;
    }
    
    public Long getEventLogServerOrgID() throws Exception
    {
        if(this.orgID == null){
            this.orgID  = EventLogServerDBHandler.getEventLogServerOrgID(this.serverID, this.serverType.toString());
            return this.orgID;
        }
        return this.orgID;
    }

    /**
     * Defaults to true when no EventLogServer row exists or the read throws; otherwise returns
     * ADMIN_STATUS as stored.
     */
    public Boolean getAdminStatus()
    {
        Boolean retVal = true;
        try
        {
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Row row = evtServerDAO.getFirstRow("EventLogServer");
            if (row != null)
            {
                retVal = (Boolean) row.get("ADMIN_STATUS");
                EmpUtil.log(Level.INFO, "EventLogServer.getAdminStatus " + retVal);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Writes and saves only when the EventLogServer row exists; otherwise the call does nothing.
     */
    public void setAdminStatus(Boolean status)
    {
        try
        {
            DataObject evtServerDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Row row = evtServerDAO.getFirstRow("EventLogServer");
            if (row != null)
            {
                row.set("ADMIN_STATUS", status);
                evtServerDAO.updateRow(row);
                CommonUtil.getPersistence().update(evtServerDAO);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public Hashtable<String, ArrayList<Integer>> getAddedEvents()
    {
        return this.addedEvents;
    }

    public Hashtable<String, ArrayList<Integer>> getDeletedEvents()
    {
        return this.deletedEvents;
    }

    public PowerShellServerAction getAction()
    {
        return this.elsAction;
    }

    public ServerType getServerType()
    {
        return this.serverType;
    }

    /**
     * Requires serverRow to have been loaded by the constructor; returns an empty string when
     * OS_VERSION is null.
     */
    public String getOSVersion() throws Exception
    {
        if (this.serverRow.get("OS_VERSION") != null)
        {
            return this.serverRow.get("OS_VERSION").toString();
        }
        return "";
    }

    /**
     * Exchange servers take their name from the SERVER_NAME column; every other type reads
     * DOMAIN_CONTROLLER_NAME.
     */
    public String getMachineName() throws Exception
    {
        if (this.serverType == ServerType.ExchangeServer)
        {
            return this.serverRow.get("SERVER_NAME").toString();
        }
        return this.serverRow.get("DOMAIN_CONTROLLER_NAME").toString();
    }

    /**
     * Resolved from the database on first use; a value set earlier by updateApiName is returned
     * without any lookup.
     */
    public APIName getAPIName() throws Exception
    {
        if (this.apiName == null)
        {
            EmpUtil.log(Level.INFO, "DataCollectionServer getAPIName " + this.serverID);
            EmpUtil.log(Level.INFO, "DataCollectionServer getAPIName " + this.serverType);
            this.apiName = EventLogServerDBHandler.getAPI(this.serverID, this.serverType.toString());
            EmpUtil.log(Level.INFO, "DataCollectionServer getAPIName " + this.apiName);
            return this.apiName;
        }
        return this.apiName;
    }

    /**
     * Swaps a requested EventPullWatcher2k8 for EventLogWatcher2k8 in two cases: the server is an
     * Exchange server whose version string starts with "8", or the version string starts with "6"
     * for any type. Every other name is stored as given. Example: an Exchange server with version
     * "8..." asking for EventPullWatcher2k8 ends up with EventLogWatcher2k8.
     */
    public void updateApiName(APIName apiName)
    {
        if ((apiName.toString().equalsIgnoreCase("EventPullWatcher2k8")) && (((this.serverType.toString().equalsIgnoreCase("ExchangeServer")) && (ExchangeServerUtil.getServerVersion(this.serverID).startsWith("8"))) || (ExchangeServerUtil.getServerVersion(this.serverID).startsWith("6"))))
        {
            this.apiName = APIName.EventLogWatcher2k8;
        }
        else
        {
            this.apiName = apiName;
        }
    }

    /**
     * Two instances match on server ID and type alone; their event tables and cached values are
     * not compared.
     */
    public boolean isEquals(EventLogServer els)
    {
        if ((this.serverID.equals(els.getServerID())) && (this.serverType.equals(els.getServerType())))
        {
            return true;
        }
        return false;
    }

    public boolean isEquals(Long serverID, ServerType serverType)
    {
        if ((this.serverID.equals(serverID)) && (this.serverType.equals(serverType)))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds the event IDs for one source as strings, taking added IDs minus deleted IDs.
     * List.remove drops only the first match, so added [100, 100] with deleted [100] leaves
     * ["100"]. A deleted ID that is not in the added list has no effect, and an unknown source
     * gives an empty list.
     */
    public List<String> getEventIDs(String sourceName)
    {
        List<String> retVal = new ArrayList();
        if (this.addedEvents != null)
        {
            List<Integer> addedEventIDS = (ArrayList) this.addedEvents.get(sourceName);
            if (addedEventIDS != null)
            {
                Iterator<Integer> addedEventIDIterator = addedEventIDS.iterator();
                while (addedEventIDIterator.hasNext())
                {
                    Integer eventID = (Integer) addedEventIDIterator.next();
                    retVal.add(eventID.toString());
                }
            }
        }
        if (this.deletedEvents != null)
        {
            List<Integer> deletedEventIDs = (ArrayList) this.deletedEvents.get(sourceName);
            if (deletedEventIDs != null)
            {
                Iterator<Integer> deletedEventIDIterator = deletedEventIDs.iterator();
                while (deletedEventIDIterator.hasNext())
                {
                    Integer eventID = (Integer) deletedEventIDIterator.next();
                    retVal.remove(eventID.toString());
                }
            }
        }
        return retVal;
    }

    /**
     * Only sources in addedEvents are listed, in the Hashtable's unspecified key order; a source
     * that appears only in deletedEvents is left out.
     */
    public List<String> getLogSourceNames()
    {
        List<String> retVal = new ArrayList();
        if (this.addedEvents != null)
        {
            Set<String> addedSource = this.addedEvents.keySet();
            Iterator<String> sourceNames = addedSource.iterator();
            while (sourceNames.hasNext())
            {
                retVal.add((String) sourceNames.next());
            }
        }
        return retVal;
    }

    /**
     * Builds the Properties handed to the event log listener: SERVER_ID, SERVER_TYPE and ORG_ID
     * are put first, then the CredentialUtil call for this server type adds to the same object.
     * getEventLogServerOrgID must return non-null here, or toString throws.
     */
    public Properties getCredential() throws Exception
    {
        Properties retVal = new Properties();
        retVal.put("SERVER_ID", this.serverID.toString());
        retVal.put("SERVER_TYPE", this.serverType.toString());
        retVal.put("ORG_ID", this.getEventLogServerOrgID().toString());
        if (this.serverType == ServerType.ExchangeServer)
        {
            CredentialUtil.getExchangeServerCredential(this.serverID, retVal);
        }
        else if (this.serverType == ServerType.DomainController)
        {
            CredentialUtil.getDomainControllerCredential(this.serverID, retVal);
        }
        return retVal;
    }

    /**
     * Returns the 1970 default string when LAST_READ_TIME is null or any step throws; otherwise
     * the stored value is passed to TimeUtil.formatDate with 0 and the pattern below.
     */
    public String getLastCollectionTime()
    {
        String retVal = "1970-01-01T00:00:00";
        try
        {
            DataObject elsDAO = EventLogServerDBHandler.getAuditServerDAO(this.serverID, this.serverType.toString());
            Row row = elsDAO.getRow("EventLogServer");
            String lastCollectionTime = (String) row.get("LAST_READ_TIME");
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
            if (lastCollectionTime != null)
            {
                retVal = TimeUtil.formatDate(lastCollectionTime, 0, dateFormat);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retVal;
    }
}
