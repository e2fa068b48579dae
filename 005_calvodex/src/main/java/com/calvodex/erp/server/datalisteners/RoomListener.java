/*
 * Runs as a background thread, started by its own constructor, that gathers room mailbox settings
 * for one organization and streams them into a "Room" queue registration. run first registers with
 * the queue and sends it the table layout from getRoomPreInvokeDetails (RoomDetails and
 * RoomDelegates). It then walks the organization's servers and offers each server's data providers
 * an input table that carries this listener as CALLBACK_OBJ, stopping at the first provider that
 * reports success. updateData is the callback path: each room's property table is formatted by the
 * provider currently in use, built into a Room and queued under the same registration ID. run then
 * waits for the queue to drain, posts with a flag that depends on whether data was collected,
 * deregisters, and sets isCompleted in finally so pollers can stop.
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

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class RoomListener extends Thread implements NativeListener
{

    /**
     * Shared queue singleton; every call on it is keyed by mailboxRegID, so that field must be set
     * before any data is queued.
     */
    private QueueFactory qf = null; 
    private Long sizeRegID;
    private Long mailboxRegID;
    private Long serverID;
    private String userName;
    private String password;
    private String domainName;
    private String serverVersion;
    private String serverDN;
    /**
     * Written by this thread in the finally block and read by other threads through isCompleted();
     * volatile makes that final write visible to them.
     */
    private volatile boolean isCompleted;
    private String currentDateTime; 
    /**
     * Holds the provider being tried in run; updateData formats each callback's data with it, so a
     * callback is formatted by whichever provider the loop is on at that moment.
     */
    private IDataProvider iDataProvider;
    private Long orgId;
    private String mapiUNC;
    private String mapiMailboxLegacyExchangeDN;
    /**
     * Rebuilt for each server in run; getDependencyType reads it, so it is null until run reaches
     * the first server.
     */
    private ProviderInfo providerInfo;
    /**
     * Reads credentials and domain from props (any non-String value fails the cast) and resolves
     * orgId from the domain name. start() is the last statement so every field run reads is
     * assigned first, which means constructing the listener also begins collection.
     */
    public RoomListener(Properties props)
    {
        qf = QueueFactory.getInstance();
        this.userName = (String) props.get("USERNAME");
        this.password = (String) props.get("PASSWORD");
        this.domainName = (String) props.get("DOMAINNAME");
        this.currentDateTime = (String) props.get("CURRENTDATETIME");
        this.isCompleted = false;
        orgId = OrgSettingsUtil.getOrgId(this.domainName);
        this.start();
    }

    @Override
    public String getDependencyType()
    {
        // Asks the manager which dependency type was used for the most recently built
        // providerInfo.
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

    @Override
    public void run()
    {
        try
        {
             // Stored in a field rather than a local because updateData, reached through the
             // callback during getRoomDetails, tags each room with it.
             mailboxRegID = qf.registerForUpdation("Room"); 
             EmpUtil.log(2, "RoomListener:run Room Queue Registered: Reg ID "+mailboxRegID);
             // The queue needs the temp and target table layout before any room is pushed to it.
             qf.queuePreInvoke(getRoomPreInvokeDetails(), mailboxRegID);
                Table servers = Table.getTable("Servers");
                SelectQuery sqservers = new SelectQueryImpl(servers);
                sqservers.addSelectColumn(Column.getColumn("Servers","SERVER_ID"));
                sqservers.addSelectColumn(Column.getColumn("Servers","ORG_ID"));
                sqservers.addSelectColumn(Column.getColumn("Servers","STATUS"));
                sqservers.addSelectColumn(Column.getColumn("Servers","DELETED"));
                sqservers.addSelectColumn(Column.getColumn("Servers","SERVER_DN"));
                // Loads all servers; the criteria below filter the rows in memory by ORG_ID,
                // DELETED and STATUS "Managed", and getRows returns only the matches.
                DataObject  serversDO = CommonUtil.getCachedPersistence().get(sqservers);                
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, 0);
                c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, 0));
                c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", 0));
                Iterator<Row> serverItr = serversDO.getRows("Servers", c);
                // Declared outside both loops because its last value picks the post-invoke call.
                // With server A, where provider 1 returns false and provider 2 returns true, both
                // loops break and the queue is posted as a success. If no provider of any server
                // returns true, it stays false and the queue is posted with the true flag.
                boolean dataCollected = false;
                while(serverItr.hasNext())
                {
                    Row serverRow = serverItr.next();                    
                    serverID = (Long) serverRow.get("SERVER_ID");
                    serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                    // A null SERVER_DN throws here; the catch block then posts with the true flag
                    // and deregisters.
                    serverDN = serverRow.get("SERVER_DN").toString();                    
                    providerInfo = new ProviderInfo("Room_Details", serverVersion, serverID, ProviderType.SERVER);                      
                    Hashtable<String, Object> inputParams = new Hashtable();
                    inputParams.put("SERVER_ID", serverID);
                    inputParams.put("SERVER_DN", serverDN);
                    inputParams.put("DOMAIN_NAME", domainName);
                    // Without a user name the providers get no USER_NAME or PASSWORD keys.
                    // Hashtable rejects null values, so the password must be non-null whenever a
                    // user name is set.
                    if(this.userName != null)
                    {
                        inputParams.put("USER_NAME", this.userName);
                        inputParams.put("PASSWORD", this.password);
                    }
                    inputParams.put("ORG_ID", orgId);
                    inputParams.put("CALLBACK_OBJ", this);  
                    inputParams.put("SERVER_VERSION", serverVersion);
                    inputParams.put("CLIENT_NAME",providerInfo.getClientName());
                    // Providers are tried in the order the manager returns them, each only until
                    // one succeeds.
                    List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                    for (Iterator iterator = providerList.iterator(); iterator.hasNext();)                     
                    {
                        iDataProvider = (IDataProvider)iterator.next();
                        dataCollected = iDataProvider.getRoomDetails(inputParams,16);                                               
                        // Every attempt, failed or successful, is reported back to the manager
                        // under this server's providerInfo.
                        DataProviderManager.getInstance().updateProvider(providerInfo,iDataProvider.getProviderID(),dataCollected);
                        if(dataCollected)
                        {
                            break;

                        }
                    }
                    // Leaves the server scan after the first success, so later servers are never
                    // queried.
                    if(dataCollected)
                        {
                            break;
                    }
                }
            // Polls every 100 ms until the queue reports this registration finished, so posting
            // and deregistering never run ahead of queued rooms.
            while (!qf.isCompleted(mailboxRegID))
            {

                Thread.sleep(100);
            }

            if(dataCollected)
            {
            qf.queuePostInvoke(mailboxRegID);
            }
            else
            {
            qf.queuePostInvoke(mailboxRegID,true);    
            }
            qf.deRegister(mailboxRegID);
            // Cleared so the catch block, which posts and deregisters only when the ID is
            // non-null, knows cleanup has already happened.
            mailboxRegID = null;
            EmpUtil.log(2, "RoomListener:run ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A null ID means registration itself failed and there is nothing to post or
            // deregister.
            if (mailboxRegID != null)
            {
                try
                {
                    qf.queuePostInvoke(mailboxRegID,true);
                    qf.deRegister(mailboxRegID);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        finally
        {
            // Runs on success and failure alike, so anyone polling isCompleted() always stops
            // waiting.
            isCompleted= true;
        }
    }

    /**
     * Callback for one room: data must be a Hashtable. Numeric keys must hold Long values and text
     * keys String values, or the casts throw. Any exception is printed and that room is skipped,
     * without affecting other rooms or run.
     */
    public void updateData(Object data)
    {
        try
        {
            EmpUtil.log(2, "RoomListener:updatedata starts");
            java.util.Hashtable prop = (java.util.Hashtable) data;
            EmpUtil.log(2, "RoomListener:creating room object");
            // Formatting must come before the Room is built because the constructor reads the
            // formatted keys.
            iDataProvider.formatData(prop);
            Room rm = new Room((String)prop.get("Identity"), (Long)prop.get("BookingWindowInDays"),(Long)prop.get("MaximumDurationInMinutes"), (Long)prop.get("MaximumConflictInstances"), (Long)prop.get("ConflictPercentageAllowed"), (String)prop.get("AutomateProcessing"), (String)prop.get("AllowConflicts"), (String)prop.get("AllowRecurringMeetings"), (String)prop.get("ScheduleOnlyDuringWorkHours"),(String)prop.get("DeleteAttachments"), (String)prop.get("DeleteComments"), (String)prop.get("DeleteSubject"), (String)prop.get("DeleteNonCalendarItems"), (String)prop.get("AddOrganizerToSubject"),(String)prop.get("roomdelegates"),(Long)prop.get("roomcapacity"),(String)prop.get("roomdisplayname"),orgId,(String)prop.get("legacydn"),(String)prop.get("city"),(String)prop.get("country") );
            EmpUtil.log(2, "Created room object");
            // The registration ID ties the room to this listener's queue registration.
            rm.setRegistrationID(mailboxRegID);
            qf.updateData(mailboxRegID, rm);
            EmpUtil.log(2, "RoomListener:updatedata ends");
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
/**
 * Builds the queue's table description with two entries, RoomDetails and RoomDelegates. Each gives
 * a uniquely named temp table with its primary key, the target table with an UpdateDeleteField
 * delete handler on TIMESTAMP for this org, the column list, the match key for updates, and
 * insert-or-update mode. If anything throws, the entries added so far are returned.
 */
private java.util.Hashtable getRoomPreInvokeDetails()
    {
        java.util.Hashtable retVal = new java.util.Hashtable();
        try
        {
            EmpUtil.log(2, "RoomListener:getRoomPreInvokeDetails starts");
    java.util.Hashtable roomProp = new java.util.Hashtable();

		java.util.Hashtable tempTableDetails = new java.util.Hashtable();
                // The suffix adds the random integer to the current milliseconds as numbers before
                // concatenation; 1000 ms plus 7 gives "RoomDetails_temp_1007".
                tempTableDetails.put("TableName", "RoomDetails_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
                tempTableDetails.put("PrimaryKey", new String[] {"ROOM_ID"});

            roomProp.put("TempTableDetails", tempTableDetails);
                    
                    java.util.Hashtable targetTableDetails = new java.util.Hashtable();
                    targetTableDetails.put("TableName", "RoomDetails");

			java.util.Hashtable rmDelHndlr = new java.util.Hashtable();
			rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
			rmDelHndlr.put("TableName", "RoomDetails");
			rmDelHndlr.put("TimeFieldName", "TIMESTAMP");
			// Each delete handler calls getCurrentDateTime separately, so the two handlers' times
			// can differ slightly.
			rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
                        rmDelHndlr.put("OrgID", orgId);

                    targetTableDetails.put("DeleteHandler", rmDelHndlr);

            roomProp.put("TargetTableDetails", targetTableDetails);

                    String[] roomCol = {"ROOM_ID", "ROOM_NAME","ROOM_DISPLAYNAME","BOOKING_WINDOW", "MAXIMUM_DURATION", "MAXIMUM_CONFLICT_INSTANCES",
                        "CONFLICT_PERCENTAGES_ALLOWED", "ROOM_CAPACITY", "RESOURCE_BOOKING_AGENT", "ALLOW_CONFLICTS","ALLOW_REPEAT_REQUESTS",
                        "SCHDL_DURING_WORKING_HRS", "DELETE_ATTACHMENTS", "DELETE_COMMENTS", "DELETE_SUBJECT", "DELETE_NON_CALENDAR_ITEMS", "ADD_ORGANIZER_NAME_TO_SUBJECT", "ORG_ID", "MAILBOX_ID", "DELETED", "TIMESTAMP",
                        "CITY","COUNTRY"};
            roomProp.put("Columns", java.util.Arrays.asList(roomCol));
            // ROOM_ID alone decides whether an incoming room updates an existing row or is
            // inserted.
            roomProp.put("UpdateQueryCriteriaField", new String[] {"ROOM_ID"});
            roomProp.put("InsertOrUpdate", true);
            retVal.put("RoomDetails", roomProp);

		java.util.Hashtable roomDelegates = new java.util.Hashtable();

		java.util.Hashtable tempTableDelegates = new java.util.Hashtable();
                tempTableDelegates.put("TableName", "RoomDelegates_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
                // Keyed on the room and delegate pair, so a room holds one row per delegate.
                tempTableDelegates.put("PrimaryKey", new String[] {"ROOM_ID","ROOM_DELEGATES"});

            roomDelegates.put("TempTableDetails", tempTableDelegates);
                    
                    java.util.Hashtable targetTableDelegates = new java.util.Hashtable();
                    targetTableDelegates.put("TableName", "RoomDelegates");

			java.util.Hashtable rmDelegatesDelHndlr = new java.util.Hashtable();
			rmDelegatesDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
			rmDelegatesDelHndlr.put("TableName", "RoomDelegates");
			rmDelegatesDelHndlr.put("TimeFieldName", "TIMESTAMP");
			rmDelegatesDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
                        rmDelegatesDelHndlr.put("OrgID", orgId);

                    targetTableDelegates.put("DeleteHandler", rmDelegatesDelHndlr);

            roomDelegates.put("TargetTableDetails", targetTableDelegates);

                    String[] roomdelCol = {"DELEGATE_ID","ROOM_ID", "ROOM_DELEGATES", "DELETED", "TIMESTAMP", "ORG_ID"};
            roomDelegates.put("Columns", java.util.Arrays.asList(roomdelCol));
            // The update match uses the same pair as the temp key; DELEGATE_ID is stored but not
            // used for matching.
            roomDelegates.put("UpdateQueryCriteriaField", new String[] {"ROOM_ID","ROOM_DELEGATES"});
            roomDelegates.put("InsertOrUpdate", true);
            retVal.put("RoomDelegates", roomDelegates);


            EmpUtil.log(2, "RoomListener:getRoomPreInvokeDetails ends");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return retVal;
    }


    public boolean isCompleted()
    {
        return isCompleted;
    }

}
