/*
 * Runs as a background thread, started by its constructor, that collects meeting-room usage for
 * one report configuration and streams it into a "RoomUsage" queue registration. The constructor
 * loads two per-organization lookup maps, mailbox email to mailbox ID and mailbox ID to display
 * name. run registers with the queue, sends the layout of a temp table and a report-specific
 * target table, and asks a new EwsDataProvider for room usage with this listener as CALLBACK_OBJ.
 * Each callback row goes through updateData, which adds mailbox ID, display name, registration and
 * org before queueing the row itself. run waits for the queue to drain, posts, deregisters, and
 * sets isCompleted in finally.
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
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.providercollection.EwsDataProvider;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class RoomUsageListener extends Thread implements NativeListener
{

    private QueueFactory qf = null; 
    private Long sizeRegID;
    private Long mailboxRegID;
    private Long serverID;
    private String userName;
    private String password;
    private String domainName;
    private String serverVersion;
    private String serverDN;
    private volatile boolean isCompleted;
    private String currentDateTime; 
    private IDataProvider iDataProvider;
    private Long orgId;
    /**
     * Together with catid, this forms the target table name in getRoomUsagePreInvokeDetails.
     */
    private Long reportconfigid;
    private Long catid;
    private Long reportid;
    /**
     * updateData looks up keys by upper-casing the room name, so only upper-case keys can match.
     */
    Map<String, Long> emailIdMap;
    Map<Long, String> idNameMap;
    /**
     * orgId is taken from props directly, and the two maps are fetched once here. Mailboxes the
     * maps do not hold at construction time get an empty mailbox ID for this whole run.
     */
    public RoomUsageListener(Properties props)
    {
        qf = QueueFactory.getInstance();
        this.userName = (String) props.get("USERNAME");
        this.password = (String) props.get("PASSWORD");
        this.domainName = (String) props.get("DOMAINNAME");
        this.reportconfigid = (Long) props.get("REPORTCONFIGID");
        this.catid = (Long) props.get("CATID");
        this.orgId = (Long) props.get("ORGID");
        this.reportid = (Long) props.get("REPORTID");
        currentDateTime = (String) props.get("currentDateTime"); 
        this.isCompleted = false;
        this.emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
        this.idNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getmailboxIdDisplayNameMap();
        this.start();

    }

    @Override
    public String getDependencyType()
    {
        // Fixed to "EWS" because run calls EwsDataProvider directly instead of going through the
        // provider manager.
        return "EWS";
    }
    private Long getreportid(Long repconid)
    {
        Long repid=0L;
        final Table audrepconfig = Table.getTable("AUDReportConfig");
        try
        {
            SelectQuery sqconfig = new SelectQueryImpl(audrepconfig);
                 sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
                 sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
                 sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
               


            DataObject  configDO = CommonUtil.getCachedPersistence().get(sqconfig);                   
            final Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), repconid, QueryConstants.EQUAL);
            Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);
            while (configItr.hasNext())
            {
               Row configRow = configItr.next();
               repid=(Long)configRow.get("REPORT_ID");
              
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
return repid;
    }

    @Override
    public void run()
    {
        try
        {
            mailboxRegID = qf.registerForUpdation("RoomUsage"); 
             EmpUtil.log(2, "RoomUsageListener:run Room Queue Registered: Reg ID "+mailboxRegID);
             qf.queuePreInvoke(getRoomUsagePreInvokeDetails(), mailboxRegID);
                    // There is no server loop; this single input table and one getRoomUsage call
                    // cover the whole organization.
                    Hashtable<String, Object> inputParams = new Hashtable();
                    inputParams.put("DOMAIN_NAME", domainName);
                    // Hashtable rejects null values, so the password must be non-null whenever a
                    // user name is set.
                    if(this.userName != null)
                    {
                        inputParams.put("USER_NAME", this.userName);
                        inputParams.put("PASSWORD", this.password);
                    }
                    inputParams.put("ORG_ID", orgId);
                    inputParams.put("REP_CONF_ID", reportconfigid);
                    inputParams.put("CALLBACK_OBJ", this);
	

		EwsDataProvider edp = new EwsDataProvider(); 
                edp.getRoomUsage(inputParams);
            // Polls every 100 ms until the queue finishes this registration, so posting cannot run
            // ahead of queued rows.
            while (!qf.isCompleted(mailboxRegID))
            {
               Thread.sleep(100);
            }
            // On this path the queue is always posted without the failure flag, however many rows
            // arrived; the true flag is used only from the catch block.
            qf.queuePostInvoke(mailboxRegID);
            qf.deRegister(mailboxRegID);
            // Cleared so the catch block knows cleanup has already run.
            mailboxRegID = null;
            EmpUtil.log(2, "RoomUsageListener:run ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (mailboxRegID != null)
            {
                try
                {
                    qf.queuePostInvoke(mailboxRegID, true);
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
            // Set on every exit path so threads polling isCompleted() stop waiting.
            isCompleted= true;
        }
    }

    /**
     * Enriches one usage row. Room name "room1" is looked up as "ROOM1". If that maps to 42 and 42
     * maps to "Conference A", the row gets roomname "Conference A" and mailboxid "42". With no
     * match, the name is unchanged and mailboxid is "". A null roomname throws, and the exception
     * is printed and the row dropped.
     */
    public void updateData(Object data)
    {
        try
        {
           java.util.Hashtable prop = (java.util.Hashtable) data;
           String roomname = (String)prop.get("roomname");
           Long mId = emailIdMap.get(roomname.toUpperCase());
           String mailboxId="";
           if(mId!=null)
           {
               mailboxId=mId.toString();
           }
           // roomname is replaced by the display name for the mailbox id when one is found. When no
           // mailbox matched, mailboxid is the empty string.
           String displayName = mId != null ? idNameMap.get(mId) : null;
           if(displayName != null)
           {
               roomname = displayName;
           }
           prop.put("roomname", roomname);
           prop.put("mailboxid", mailboxId);
           // The Hashtable itself is queued, so the registration and org IDs travel inside the
           // row.
           prop.put("REGISTRATION_ID", mailboxRegID);
           prop.put("ORG_ID", orgId);
           Object obj = prop;

            qf.updateData(mailboxRegID, obj);
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


/**
 * Builds a single RoomUsage entry: a temp table, a target table named "RoomUsage" + catid +
 * reportconfigid (catid 3 and config 12 give "RoomUsage312"), an UpdateDeleteField delete handler
 * on TIME_GENERATED, the column list and insert-or-update mode. If anything throws, an empty table
 * is returned.
 */
private java.util.Hashtable getRoomUsagePreInvokeDetails()
    {
        java.util.Hashtable retVal = new java.util.Hashtable();
        try
        {
    java.util.Hashtable roomProp = new java.util.Hashtable();

		java.util.Hashtable tempTableDetails = new java.util.Hashtable();
                // The random integer is added to the milliseconds numerically before being
                // appended to the name.
                tempTableDetails.put("TableName", "RoomUsage_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
                tempTableDetails.put("PrimaryKey", new String[] {"APPID","MAILBOX_ID","START_TIME"});

            roomProp.put("TempTableDetails", tempTableDetails);
                    
                    java.util.Hashtable targetTableDetails = new java.util.Hashtable();
                    targetTableDetails.put("TableName", "RoomUsage"+catid+reportconfigid);

			java.util.Hashtable rmDelHndlr = new java.util.Hashtable();
			rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
			rmDelHndlr.put("TableName", "RoomUsage"+catid+reportconfigid);
			rmDelHndlr.put("TimeFieldName", "TIME_GENERATED");
			rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
                        rmDelHndlr.put("OrgID", orgId);

                    targetTableDetails.put("DeleteHandler", rmDelHndlr);

            roomProp.put("TargetTableDetails", targetTableDetails);

                    String[] roomCol = {"APPID","SUBJECT","START_TIME","END_TIME","ORGANIZER","REQUIRED_ATTENDEES","OPTIONAL_ATTENDEES","ROOM_NAME","FREE_BUSY","DELETED","TIME_GENERATED", "ORG_ID", "MAILBOX_ID","OPT_ATTENDEES_LIST","REQ_ATTENDEES_LIST","START_WORK_TIME","END_WORK_TIME",
                        "SCHEDULE_ONLY_WORK_HOURS","REQ_ATTENDEES_RESPONSE","OPT_ATTENDEES_RESPONSE"};
            roomProp.put("Columns", java.util.Arrays.asList(roomCol));
            // Matching on appointment, mailbox and start time keeps separate occurrences of one
            // appointment in the same room as separate rows.
            roomProp.put("UpdateQueryCriteriaField", new String[] {"APPID","MAILBOX_ID","START_TIME"});
            roomProp.put("InsertOrUpdate", true);
            retVal.put("RoomUsage", roomProp);

        


           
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
