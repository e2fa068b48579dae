/*
 * Gathers room mailbox settings for one organization on a background thread and pushes each room
 * into the shared queue under a "Room" registration. The constructor resolves the org id and
 * starts the thread at once. run registers, sends the table layouts for RoomDetails and
 * RoomDelegates, then walks the org's server rows and asks each matching data provider for room
 * details, passing itself as the callback. Providers call updateData for each room, which formats
 * the record through the provider currently being tried and queues a Room object. run then waits
 * for the queue to finish, posts completion and deregisters in its finally block.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.Room;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/** This class accepts the callback for each Room from the data providers and inserts them into queue. */
public class RoomListener extends Thread implements NativeListener {

    /**
     * Shared queue singleton; run registers with it, and updateData pushes rooms into it under the
     * same registration id.
     */
    private QueueFactory qf = null;
    private Long        sizeRegID;
    /**
     * Queue registration id set by run. It stays null until registration succeeds, which the
     * finally block checks before deregistering. updateData stamps every Room with it.
     */
    private Long        mailboxRegID;
    private Long        serverID;
    private String      userName;
    private String      password;
    private String      domainName;
    private String      serverVersion;
    private String      serverDN;
    /**
     * Written by the worker thread and read by other threads through isCompleted, hence volatile;
     * it is set true only in run's finally block.
     */
    private volatile boolean isCompleted;
    private String      currentDateTime;
    /**
     * The provider currently being asked for data. updateData formats each callback record through
     * it, so it must be assigned before getRoomDetails is called.
     */
    private IDataProvider iDataProvider;
    private Long        orgId;
    private String mapiUNC;
    private String mapiMailboxLegacyExchangeDN;
    /**
     * Built per server inside run. It is null until the first server row is processed, so a call
     * to getDependencyType before that passes null to the manager.
     */
    private ProviderInfo providerInfo;


//~--- constructors ---------------------------------------------------------

/**

* This is the constructor of RoomListener

* @param userName As<code>String</code>

* @param password As<code>String</code>

* @param domainName As<code>String</code>

* @param currentDateTime As<code>String</code>

*/
    public RoomListener(String userName, String password, String domainName, String currentDateTime) {
        qf               = QueueFactory.getInstance();
        this.userName    = userName;
        this.password    = password;
        this.domainName  = domainName;
        isCompleted      = false;
        this.currentDateTime = currentDateTime;
        // Resolved from the domain name before the thread starts, because run and the pre-invoke
        // details both read it.
        orgId            = OrgSettingsUtil.getOrgId(this.domainName); 
        // Starts the worker thread as soon as the object is built, so every field that run reads
        // must be assigned above this call.
        start();
    }

    public String getDependencyType() {
        // Asks the provider manager which dependency the provider described by the latest
        // providerInfo uses, for the server provider type.
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

//~--- methods --------------------------------------------------------------

/**

* This is the run method of RoomListener.

*/
    public void run() {
        try {
            // Registers a "Room" queue slot first; every later queue call and every queued Room
            // uses this id.
            mailboxRegID = qf.registerForUpdation("Room");

            EmpUtil.log(2, "RoomListener:run Room Queue Registered: Reg ID " + mailboxRegID);
          // Hands the queue the temp-table and target-table layout before any data is gathered and
          // before any callback can arrive.
          qf.queuePreInvoke(getRoomPreInvokeDetails(), mailboxRegID);

            Table     servers = Table.getTable("Servers");
            SelectQuery sqservers = new SelectQueryImpl(servers);

            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "STATUS"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_DN"));

            // Loads the selected Servers columns through the cached persistence layer; the
            // filtering happens afterwards on the loaded rows.
            DataObject   serversDO  = CommonUtil.getCachedPersistence().get(sqservers);
            // Combines conditions on ORG_ID, DELETED and STATUS with the values orgId, false and
            // "Managed" to pick the server rows to try.
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
            c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0));
            Iterator<Row> serverItr = serversDO.getRows("Servers",c);
            // Declared outside the loop so that its last value decides both the early exit and
            // which post-invoke call is made after the loop.
            boolean dataCollected = false;
            // Servers are tried in row order, and the loop stops at the first server where some
            // provider collects data, so later servers are not queried once one succeeds.
            while (serverItr.hasNext()) {
                Row serverRow   = serverItr.next();
                serverID        = (Long) serverRow.get("SERVER_ID");
                serverVersion   = ExchangeServerUtil.getServerVersion(serverID);
                serverDN        = serverRow.get("SERVER_DN").toString();
                // Describes the room-details request for this server; getDependencyType also reads
                // it.
                providerInfo   = new ProviderInfo("Room_Details", serverVersion, serverID, ProviderType.SERVER);
                Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_DN", serverDN);
                inputParams.put("DOMAIN_NAME", domainName);
                // Credentials are added only when a user name was given; otherwise the provider
                // gets no USER_NAME or PASSWORD entry.
                if(userName != null){
                    inputParams.put("USER_NAME", userName);
                    inputParams.put("PASSWORD", password);
                }
                inputParams.put("ORG_ID", orgId);
                // Passes this listener as the callback, through which the provider delivers each
                // room to updateData.
                inputParams.put("CALLBACK_OBJ", this);
                inputParams.put("SERVER_VERSION" , serverVersion);
                inputParams.put("CLIENT_NAME" , providerInfo.getClientName());
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                // Tries providers in the order the manager returns them and reports each outcome
                // back through updateProvider. It stops at the first provider that reports data
                // collected. With an empty list, dataCollected stays false for this server.
                for(Iterator iterator = providerList.iterator(); iterator.hasNext();){
                    // Assigned before the call so that updateData, invoked during getRoomDetails,
                    // formats records with this same provider.
                    iDataProvider = (IDataProvider)iterator.next();
                    dataCollected = iDataProvider.getRoomDetails(inputParams);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                    if(dataCollected){
                        break;
                    }
                }
                if(dataCollected){
                    break;
                }
            }

            // Polls every 100 ms until the queue reports this registration complete, so
            // post-invoke runs only after that point.
            while (qf.isCompleted(mailboxRegID) == false) {
                Thread.sleep(100);
            }

            // Chooses the post-invoke form by outcome: the plain call when a provider collected
            // data, or the call with the extra true flag when none did.
            if (dataCollected) {
                qf.queuePostInvoke(mailboxRegID);
            } else {
                qf.queuePostInvoke(mailboxRegID, true);
            }

            // Deregistration happens in the finally block, which also marks the listener complete.
            EmpUtil.log(2, "RoomListener:run ends");
        } catch (Exception ex) {
            // Errors are only printed. The finally block still deregisters and marks the listener
            // done, so callers polling isCompleted see it finish.
            ex.printStackTrace();
        } finally {
            if (mailboxRegID != null) {
                try {
                    // Wrapped in its own try so that a failed deregistration cannot skip setting
                    // isCompleted.
                    qf.deRegister(mailboxRegID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isCompleted    = true;
        }
    }

/**

* This updates the data in queue for each Room

* @param data As<code>Object</code>

*/
    public void updateData(Object data) {
        try {
            EmpUtil.log(2, "RoomListener:updatedata starts");
            // Expects a Hashtable. Any other type throws ClassCastException, which the catch below
            // prints, and that record is dropped.
            Hashtable prop = (Hashtable) data;
            EmpUtil.log(2, "RoomListener:creating room object");
            // Lets the current provider adjust the record before the fields are cast; the casts
            // below expect Long and String values afterwards.
            iDataProvider.formatData(prop);
            // Builds the Room from the record's keys. A value of another type throws
            // ClassCastException and the room is skipped, while a missing key gives null. orgId
            // comes from the listener, not the record.
            Room rm =
                new Room((String) prop.get("Identity"), (Long)prop.get("BookingWindowInDays"),
                         (Long)prop.get("MaximumDurationInMinutes"), 
                        (Long)prop.get("MaximumConflictInstances"),
                         (Long)prop.get("ConflictPercentageAllowed"), (String) prop.get("AutomateProcessing"),
                         (String) prop.get("AllowConflicts"), (String) prop.get("AllowRecurringMeetings"),
                         (String) prop.get("ScheduleOnlyDuringWorkHours"), (String) prop.get("DeleteAttachments"),
                         (String) prop.get("DeleteComments"), (String) prop.get("DeleteSubject"),
                         (String) prop.get("DeleteNonCalendarItems"), (String) prop.get("AddOrganizerToSubject"),
                         (String) prop.get("roomdelegates"),(Long) prop.get("roomcapacity"),
                                 (String) prop.get("roomdisplayname"), this.orgId, (String)prop.get("legacydn"));
            EmpUtil.log(2, "Created room object");

            // Tags the room with this listener's registration id before handing it to the queue
            // under the same id.
            rm.setRegistrationID(mailboxRegID);
            qf.updateData(mailboxRegID, rm);
            EmpUtil.log(2, "RoomListener:updatedata ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*

  * This method returns the pre invoke details for Room

  * @return As<code>Hashtable</code>

  */
    private Hashtable getRoomPreInvokeDetails() {
        // Returns a map of two table layouts keyed RoomDetails and RoomDelegates. If an exception
        // occurs partway, whatever entries were added by then are returned.
        Hashtable retVal = new Hashtable();
        try {
            EmpUtil.log(2, "RoomListener:getRoomPreInvokeDetails starts");
            Hashtable roomProp = new Hashtable();
            Hashtable tempTableDetails = new Hashtable();
            // The suffix is a numeric sum of the current millis and a random integer, because the
            // parentheses force addition before concatenation; for example, 1000 plus 7 gives
            // RoomDetails_temp_1007.
            tempTableDetails.put("TableName", "RoomDetails_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
            tempTableDetails.put("PrimaryKey", new String[]{"ROOM_ID"});
            roomProp.put("TempTableDetails", tempTableDetails);

            Hashtable targetTableDetails = new Hashtable();
            targetTableDetails.put("TableName", "RoomDetails");
            Hashtable rmDelHndlr = new Hashtable();
            // Configures the UpdateDeleteField handler for RoomDetails with the TIMESTAMP column,
            // the date-time captured here and this org id.
            rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
            rmDelHndlr.put("TableName", "RoomDetails");
            rmDelHndlr.put("TimeFieldName", "TIMESTAMP");
            rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
            rmDelHndlr.put("OrgID", orgId);
            targetTableDetails.put("DeleteHandler", rmDelHndlr);
            roomProp.put("TargetTableDetails", targetTableDetails);

            // Column order for the room record; ROOM_ID is both the temp-table primary key and the
            // update criteria field.
            String[] roomCol = {"ROOM_ID", "ROOM_NAME", "ROOM_DISPLAYNAME", "BOOKING_WINDOW", "MAXIMUM_DURATION",
              "MAXIMUM_CONFLICT_INSTANCES", "CONFLICT_PERCENTAGES_ALLOWED", "ROOM_CAPACITY",
              "RESOURCE_BOOKING_AGENT", "ALLOW_CONFLICTS", "ALLOW_REPEAT_REQUESTS",
              "SCHDL_DURING_WORKING_HRS", "DELETE_ATTACHMENTS",  "DELETE_COMMENTS",
              "DELETE_SUBJECT", "DELETE_NON_CALENDAR_ITEMS", "ADD_ORGANIZER_NAME_TO_SUBJECT","ORG_ID", "MAILBOX_ID",
              "DELETED", "TIMESTAMP" };
            roomProp.put("Columns", Arrays.asList(roomCol));
            roomProp.put("UpdateQueryCriteriaField", new String[]{"ROOM_ID"});
            // Marks this layout as insert-or-update, matching existing rows on ROOM_ID.
            roomProp.put("InsertOrUpdate", true);
            retVal.put("RoomDetails", roomProp);
            
            Hashtable roomDelegates = new Hashtable();
            Hashtable tempTableDelegates = new Hashtable();
            tempTableDelegates.put("TableName", "RoomDelegates_temp_" + (System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
            // Delegates are keyed on the pair ROOM_ID and ROOM_DELEGATES, so one room can have
            // several delegate rows.
            tempTableDelegates.put("PrimaryKey", new String[]{"ROOM_ID", "ROOM_DELEGATES"});
            roomDelegates.put("TempTableDetails", tempTableDelegates);
            Hashtable targetTableDelegates = new Hashtable();
            targetTableDelegates.put("TableName", "RoomDelegates");
            Hashtable rmDelegatesDelHndlr = new Hashtable();
            rmDelegatesDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
            rmDelegatesDelHndlr.put("TableName", "RoomDelegates");
            rmDelegatesDelHndlr.put("TimeFieldName", "TIMESTAMP");
            rmDelegatesDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
            rmDelegatesDelHndlr.put("OrgID", orgId);
            targetTableDelegates.put("DeleteHandler", rmDelegatesDelHndlr);
            roomDelegates.put("TargetTableDetails", targetTableDelegates);
            String[] roomdelCol = {"DELEGATE_ID", "ROOM_ID", "ROOM_DELEGATES", "DELETED", "TIMESTAMP", "ORG_ID"};
            roomDelegates.put("Columns", Arrays.asList(roomdelCol));
            roomDelegates.put("UpdateQueryCriteriaField", new String[]{"ROOM_ID","ROOM_DELEGATES"});
            roomDelegates.put("InsertOrUpdate", true);
            retVal.put("RoomDelegates", roomDelegates);
            EmpUtil.log(2, "RoomListener:getRoomPreInvokeDetails ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

//~--- get methods ----------------------------------------------------------

/**

* Returns the status of RoomListeners

* @return As<code>boolean</code>

*/
    public boolean isCompleted() {
        // Reads the volatile flag, so other threads see the value written at the end of run.
        return isCompleted;
    }
}
