/*
 * Runs a background thread that collects room mailbox settings for one org and feeds them into a
 * queue registered under "Room". run() registers with QueueFactory and sends pre-invoke details
 * describing temp and target tables for RoomDetails and RoomDelegates. It then walks the org's
 * managed, non-deleted servers and asks each provider for room details, passing this listener as
 * CALLBACK_OBJ. updateData turns each Hashtable of room properties it receives into a Room and
 * pushes it to the queue under the registration id. Afterwards run() waits for the queue, posts,
 * deregisters, and in finally marks itself complete and records progress when a generation id was
 * supplied.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.erp.server.statusupdater.ReportController;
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
import java.util.Properties;

public class RoomListener extends Thread implements NativeListener {

    /**
     * Shared QueueFactory instance; registration, pre-invoke, data updates, post-invoke and
     * deregistration all go through it.
     */
    private QueueFactory qf = null;
    private Long sizeRegID;
    /**
     * Registration id from registerForUpdation("Room"); reset to null once deregistered so the
     * catch block does not post or deregister a second time.
     */
    private Long mailboxRegID;
    private Long serverID;
    private String userName;
    private String password;
    private String domainName;
    private String serverVersion;
    private String serverDN;
    /**
     * Volatile because other threads poll isCompleted() while this thread writes the flag in
     * finally.
     */
    private volatile boolean isCompleted;
    private String currentDateTime;

    private IDataProvider iDataProvider;
    private Long orgId;
    private String mapiUNC;
    private String mapiMailboxLegacyExchangeDN;
    private ProviderInfo providerInfo;
    private Long genId;
    private Long loginId;

    /**
     * GENERATION_ID and LOGIN_ID may be absent; they are only used for the progress update in
     * finally. start() comes last so every field is set before run() begins.
     */
    public RoomListener(Properties props) {
        qf = QueueFactory.getInstance();
        this.userName = (String) props.get("USERNAME");
        this.password = (String) props.get("PASSWORD");
        this.domainName = (String) props.get("DOMAINNAME");
        this.currentDateTime = (String) props.get("CURRENTDATETIME");
        this.isCompleted = false;
        this.orgId = OrgSettingsUtil.getOrgId(domainName);
        this.genId = (Long) props.get("GENERATION_ID");
        this.loginId = (Long) props.get("LOGIN_ID");
        start();
    }

    @Override
    public String getDependencyType() {
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

    @Override
    public void run() {
        try {
            // Registration must come first, because queuePreInvoke, updateData and the post-invoke
            // steps are all keyed by this id.
            mailboxRegID = qf.registerForUpdation("Room");
            setName(this.getClass().getSimpleName() + "_" + this.orgId);
            EmpUtil.log(2, "RoomListener:run Room Queue Registered: Reg ID " + mailboxRegID);
            // The table layout is sent before any provider runs, so it is registered before any
            // Room reaches qf.updateData.
            qf.queuePreInvoke(getRoomPreInvokeDetails(), mailboxRegID);

            //Getting all managed servers
            Table servers = Table.getTable("Servers");
            // Every Servers row is fetched through the cached persistence with no criteria;
            // filtering happens in memory through getRows below.
            SelectQuery sqservers = new SelectQueryImpl(servers);
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "STATUS"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_DN"));
            DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);

            // Keeps only rows for this org that are not deleted and whose STATUS is "Managed".
            Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
            Iterator<Row> serverItr = serversDO.getRows("Servers", c);

            boolean dataCollected = false;

            while (serverItr.hasNext()) {
                Row serverRow = serverItr.next();
                this.serverID = (Long) serverRow.get("SERVER_ID");
                this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                this.serverDN = serverRow.get("SERVER_DN").toString();
                // Reassigned for each server, so after the loop it describes the last server
                // tried; getDependencyType() uses that value.
                this.providerInfo = new ProviderInfo("Room_Details", serverVersion, serverID, ProviderType.SERVER);

                // A fresh Hashtable for each server, so no keys from a previous server carry over.
                Hashtable inputParams = new Hashtable();
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_DN", serverDN);
                inputParams.put("DOMAIN_NAME", domainName);
                if (this.userName != null) {
                    inputParams.put("USER_NAME", userName);
                    inputParams.put("PASSWORD", password);
                }
                inputParams.put("ORG_ID", orgId);
                // The provider receives this listener. iDataProvider is assigned before
                // getRoomDetails is called, so updateData formats with the provider that is
                // currently collecting.
                inputParams.put("CALLBACK_OBJ", this);
                inputParams.put("SERVER_VERSION", serverVersion);
                inputParams.put("CLIENT_NAME", providerInfo.getClientName());
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
                Iterator iterator = providerList.iterator();

                while (iterator.hasNext()) {
                    iDataProvider = (IDataProvider) iterator.next();
                    dataCollected = iDataProvider.getRoomDetails(inputParams, 16);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected, null);
                    // The first provider that returns true ends the provider loop.
                    if (dataCollected) {
                        break;
                    }
                }
                // A success also stops the server loop. With three managed servers where the
                // second succeeds, the third is never queried.
                if (dataCollected) {
                    break;
                }
            }
            // Polls every 100 ms until the queue reports this registration complete; there is no
            // timeout, so the thread waits as long as the queue does.
            while (!qf.isCompleted(mailboxRegID)) {
                Thread.sleep(100);
            }
            // Post-invoke takes no flag after a success and passes true when no provider collected
            // data, the same as the failure path in the catch block.
            if (dataCollected) {
                qf.queuePostInvoke(mailboxRegID);
            } else {
                qf.queuePostInvoke(mailboxRegID, true);
            }
            qf.deRegister(mailboxRegID);
            // Cleared so the catch block sees the registration is already closed.
            mailboxRegID = null;

            EmpUtil.log(2, "RoomListener:run ends");
        } catch (Exception ex) {
            ex.printStackTrace();
            // If an exception struck while still registered, the queue is still posted with true
            // and deregistered. The nested try keeps a cleanup failure from escaping run(), and
            // finally still runs.
            if (mailboxRegID != null) {
                try {
                    qf.queuePostInvoke(mailboxRegID, true);
                    qf.deRegister(mailboxRegID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            this.isCompleted = true;
            // The progress update is sent only when a generation id was passed in, whether
            // gathering succeeded or not.
            if (genId != null) ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Room Mailboxes", loginId);
        }

    }

    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * Receives one room's properties as a Hashtable; a failed cast or missing value is printed,
     * and that room never reaches the queue.
     */
    @Override
    public void updateData(Object data) {
        try {
            EmpUtil.log(2, "RoomListener:updatedata starts");
            Hashtable prop = (Hashtable) data;

            EmpUtil.log(2, "RoomListener:creating room object");

            // formatData gets the same Hashtable before any field is read, so whatever it changes
            // is what the Room constructor sees.
            iDataProvider.formatData(prop);

            Room rm = new Room(
                    (String) prop.get("Identity"),
                    (Long) prop.get("BookingWindowInDays"),
                    (Long) prop.get("MaximumDurationInMinutes"),
                    (Long) prop.get("MaximumConflictInstances"),
                    (Long) prop.get("ConflictPercentageAllowed"),
                    (String) prop.get("AutomateProcessing"),
                    (String) prop.get("AllowConflicts"),
                    (String) prop.get("AllowRecurringMeetings"),
                    (String) prop.get("ScheduleOnlyDuringWorkHours"),
                    (String) prop.get("DeleteAttachments"),
                    (String) prop.get("DeleteComments"),
                    (String) prop.get("DeleteSubject"),
                    (String) prop.get("DeleteNonCalendarItems"),
                    (String) prop.get("AddOrganizerToSubject"),
                    (String) prop.get("roomdelegates"),
                    (Long) prop.get("roomcapacity"),
                    (String) prop.get("roomdisplayname"),
                    orgId,
                    (String) prop.get("legacydn"),
                    (String) prop.get("city"),
                    (String) prop.get("country"));

            EmpUtil.log(2, "Created room object");
            // The Room carries the registration id, and the same id routes it to this listener's
            // queue entry.
            rm.setRegistrationID(this.mailboxRegID);
            qf.updateData(mailboxRegID, rm);

            EmpUtil.log(2, "RoomListener:updatedata ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the pre-invoke map keyed by target table: RoomDetails and RoomDelegates each get a
     * temp table, a target table with a delete handler, a column list, update criteria and
     * InsertOrUpdate. If an exception occurs, whatever was added so far is returned, possibly an
     * empty map.
     */
    private Hashtable getRoomPreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        try {
            EmpUtil.log(2, "RoomListener:getRoomPreInvokeDetails starts");

            Hashtable roomProp = new Hashtable();

            Hashtable tempTableDetails = new Hashtable();
            // The suffix is the numeric sum of the current millis and a random integer, not a
            // concatenation. For example, 1000 + 7 gives "RoomDetails_temp_1007".
            tempTableDetails.put("TableName", "RoomDetails_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
            tempTableDetails.put("PrimaryKey", new String[]{"ROOM_ID"});
            roomProp.put("TempTableDetails", tempTableDetails);

            Hashtable targetTableDetails = new Hashtable();
            targetTableDetails.put("TableName", "RoomDetails");
            Hashtable rmDelHndlr = new Hashtable();
            rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
            rmDelHndlr.put("TableName", "RoomDetails");
            rmDelHndlr.put("TimeFieldName", "TIMESTAMP");
            // The delete handler is given the TIMESTAMP column, the current time and this org id,
            // so its work on RoomDetails is limited to this org.
            rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
            rmDelHndlr.put("OrgID", orgId);
            targetTableDetails.put("DeleteHandler", rmDelHndlr);
            roomProp.put("TargetTableDetails", targetTableDetails);

            String[] roomCol = {
                "ROOM_ID",
                "ROOM_NAME",
                "ROOM_DISPLAYNAME",
                "BOOKING_WINDOW",
                "MAXIMUM_DURATION",
                "MAXIMUM_CONFLICT_INSTANCES",
                "CONFLICT_PERCENTAGES_ALLOWED",
                "ROOM_CAPACITY",
                "RESOURCE_BOOKING_AGENT",
                "ALLOW_CONFLICTS",
                "ALLOW_REPEAT_REQUESTS",
                "SCHDL_DURING_WORKING_HRS",
                "DELETE_ATTACHMENTS",
                "DELETE_COMMENTS",
                "DELETE_SUBJECT",
                "DELETE_NON_CALENDAR_ITEMS",
                "ADD_ORGANIZER_NAME_TO_SUBJECT",
                "ORG_ID",
                "MAILBOX_ID",
                "DELETED",
                "TIMESTAMP",
                "CITY",
                "COUNTRY"
            };
            roomProp.put("Columns", Arrays.asList(roomCol));
            // ROOM_ID is both the temp table's primary key and the update criterion, so each room
            // maps to one RoomDetails row.
            roomProp.put("UpdateQueryCriteriaField", new String[]{"ROOM_ID"});
            roomProp.put("InsertOrUpdate", true);
            retVal.put("RoomDetails", roomProp);

            //Hashtable for roomdelegates details starts
            Hashtable roomDelegates = new Hashtable();

            Hashtable tempTableDelegates = new Hashtable();
            // The time is read again, so this temp name is computed separately from the
            // RoomDetails one.
            tempTableDelegates.put("TableName", "RoomDelegates_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
            // The key is the ROOM_ID and ROOM_DELEGATES pair, so one room can have several
            // delegate rows; the update criterion below uses the same pair.
            tempTableDelegates.put("PrimaryKey", new String[]{"ROOM_ID","ROOM_DELEGATES"});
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

            String[] roomdelCol = {
                "DELEGATE_ID",
                "ROOM_ID",
                "ROOM_DELEGATES",
                "DELETED",
                "TIMESTAMP",
                "ORG_ID"
            };
            roomDelegates.put("Columns", Arrays.asList(roomdelCol));
            roomDelegates.put("UpdateQueryCriteriaField", new String[]{"ROOM_ID","ROOM_DELEGATES"});
            roomDelegates.put("InsertOrUpdate", true);
            retVal.put("RoomDelegates", roomDelegates);
            //Hashtable for roomdelegates details ends

            EmpUtil.log(2, "RoomListener:getRoomPreInvokeDetails ends");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
}
