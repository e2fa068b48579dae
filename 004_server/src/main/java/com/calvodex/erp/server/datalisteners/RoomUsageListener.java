/*
 * Collects meeting-room bookings for one organisation from an EWS data provider and pushes each
 * booking into a shared update queue that merges them into a per-report RoomUsage table. The
 * constructor loads the organisation's mailbox lookup maps and then starts the thread. run
 * registers with the queue, sends the table layout through queuePreInvoke, starts the provider
 * with this listener as callback, polls until the queue reports completion, then post-invokes and
 * deregisters. updateData tags each incoming row with mailbox ID, display name, registration ID
 * and org ID before queueing it, so it relies on mailboxRegID being set by run first.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class RoomUsageListener extends Thread implements NativeListener {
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
     * Volatile so threads polling isCompleted() see the flag that run sets in its finally block.
     */
    private volatile boolean isCompleted;
    private String currentDateTime;
    private IDataProvider iDataProvider;
    private Long orgId;
    private Long reportconfigid;
    private Long catid;
    private Long reportid;
    /**
     * Keyed by upper-case email address, so lookups in updateData upper-case the room name first.
     */
    Map<String,Long> emailIdMap;
    Map<Long,String> idNameMap;

    public RoomUsageListener(Properties props) {
        qf = QueueFactory.getInstance();
        userName = (String)props.get("USERNAME");
        password = (String)props.get("PASSWORD");
        domainName = (String)props.get("DOMAINNAME");
        reportconfigid = (Long)props.get("REPORTCONFIGID");
        catid = (Long)props.get("CATID");
        orgId = (Long)props.get("ORGID");
        reportid = (Long)props.get("REPORTID");
        currentDateTime = (String)props.get("currentDateTime");
        isCompleted = false;
        // Both maps are fetched before start(), so they are in place before the thread or any
        // callback reads them.
        emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
        idNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getmailboxIdDisplayNameMap();

        start();
    }

    @Override
    public String getDependencyType() {
        return "EWS";
    }

    /**
     * Loads the REPORT_CONFIG_ID, REPORT_ID and INPUT_ID columns of every AUDReportConfig row,
     * filters them in memory by repconid and returns the REPORT_ID of the last matching row; it
     * returns 0 when nothing matches or the query throws.
     */
    private Long getreportid(Long repconid){

        Long repid = 0L;
        Table audrepconfig = Table.getTable("AUDReportConfig");
        
        try{
            
            SelectQuery sqconfig = new SelectQueryImpl(audrepconfig);
            sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
            DataObject configDO= CommonUtil.getCachedPersistence().get(sqconfig);
            Criteria c=new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"),repconid,0);             
            Iterator<Row> configItr=configDO.getRows("AUDReportConfig",c);

            while(configItr.hasNext()){               
                Row configRow=configItr.next();
                repid = (Long)configRow.get("REPORT_ID");
             }
            }
        catch(Exception ex)
        {
            ex.printStackTrace();

        }
         return repid;

    }
    @Override
    public void run() {
        try {

            // The returned registration ID ties together pre-invoke, every updateData call,
            // completion polling, post-invoke and deregistration, so it must be obtained before
            // anything else.
            mailboxRegID= qf.registerForUpdation("RoomUsage");
            setName(getClass().getSimpleName()+"_"+orgId);
            EmpUtil.log(2, "RoomUsageListener:run Room Queue Registered: Reg ID "+mailboxRegID);
            qf.queuePreInvoke(getRoomUsagePreInvokeDetails(), mailboxRegID);
            Hashtable<String,Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("DOMAIN_NAME", domainName);
            // Credentials go into the parameters only when a user name was supplied.
            if (userName != null) {
                inputParams.put("USER_NAME", userName);
                inputParams.put("PASSWORD", password);
            }
            inputParams.put("ORG_ID", orgId);
            inputParams.put("REP_CONF_ID", reportconfigid);
            // The provider receives this listener itself as the callback object.
            inputParams.put("CALLBACK_OBJ", this);
            EwsDataProvider edp = new EwsDataProvider();
            edp.getRoomUsage(inputParams);
            // Polls the queue every 100 ms instead of the provider, so run ends only after the
            // queue has finished with all rows for this registration.
            while(!qf.isCompleted(mailboxRegID)) {
                Thread.sleep(100);
            }
            // Skipped when an earlier step throws, because control jumps straight to the catch
            // block.
            qf.queuePostInvoke(mailboxRegID);
            EmpUtil.log(2, "RoomUsageListener:run ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Deregisters even after a failure, but only when registration succeeded.
            if (mailboxRegID != null) {
                try {
                    qf.deRegister(mailboxRegID);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            isCompleted = true;
        }
    }

    @Override
    public void updateData(Object data) {
        try {            
		Hashtable prop = (Hashtable)data;
        String roomname = (String)prop.get("roomname");
        // A room found in the map gets its mailbox ID as a string and its stored display name;
        // otherwise mailboxid stays "" and the received room name is kept.
        Long mId = emailIdMap.get(roomname.toUpperCase());
        String mailboxId = "";
        if(mId!=null){
            mailboxId = mId.toString();
            roomname = idNameMap.get(mId);
        }

        prop.put("roomname",roomname);
        prop.put("mailboxid", mailboxId);
        // The registration and org IDs travel inside each row so the queue can attribute it to
        // this run and organisation.
        prop.put("REGISTRATION_ID", mailboxRegID);
                prop.put("ORG_ID", orgId);
                Object obj = prop;
                qf.updateData(mailboxRegID, obj);
                
            } catch (Exception ex) {
		ex.printStackTrace();
            }
    }

    

    private Hashtable getRoomUsagePreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        try {
            Hashtable roomProp = new Hashtable();
            Hashtable tempTableDetails = new Hashtable();
            // Adding the current millis to a random integer gives each run its own temp table
            // name.
            tempTableDetails.put("TableName", "RoomUsage_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
         // The temp key matches UpdateQueryCriteriaField, so a booking with the same APPID,
         // MAILBOX_ID and START_TIME updates an existing row instead of adding one.
         tempTableDetails.put("PrimaryKey",new String[]{"APPID","MAILBOX_ID","START_TIME"});
            roomProp.put("TempTableDetails", tempTableDetails);
            Hashtable targetTableDetails = new Hashtable();
            // The target table is per category and report config, e.g. catid 3 and reportconfigid
            // 12 give "RoomUsage312".
            targetTableDetails.put("TableName", "RoomUsage"+catid+reportconfigid);
            Hashtable rmDelHndlr = new Hashtable();
            rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
            rmDelHndlr.put("TableName", "RoomUsage"+catid+reportconfigid);
            rmDelHndlr.put("TimeFieldName", "TIME_GENERATED");
            // The delete handler gets the current time and the TIME_GENERATED field to work with,
            // under UpdateDeleteField.
            rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
            rmDelHndlr.put("OrgID", orgId);
            targetTableDetails.put("DeleteHandler", rmDelHndlr);
            roomProp.put("TargetTableDetails", targetTableDetails);
            String roomCol[] = {"APPID", "SUBJECT","START_TIME", "END_TIME","ORGANIZER","REQUIRED_ATTENDEES","OPTIONAL_ATTENDEES","ROOM_NAME","FREE_BUSY","DELETED","TIME_GENERATED","ORG_ID","MAILBOX_ID","OPT_ATTENDEES_LIST","REQ_ATTENDEES_LIST","START_WORK_TIME","END_WORK_TIME","SCHEDULE_ONLY_WORK_HOURS","REQ_ATTENDEES_RESPONSE","OPT_ATTENDEES_RESPONSE","REQ_ATTENDEES_NAME","OPT_ATTENDEES_NAME"};
            roomProp.put("Columns", Arrays.asList(roomCol));
            roomProp.put("UpdateQueryCriteriaField", new String[]{"APPID", "MAILBOX_ID", "START_TIME"});
            roomProp.put("InsertOrUpdate", true);
            retVal.put("RoomUsage", roomProp);
            
        } catch (Exception ex) {
            // On failure the method still returns retVal, which is then empty or partly filled.
            ex.printStackTrace();
        }
        return retVal;
    }

    @Override
    public boolean isCompleted() {
        
        return isCompleted;
    }
}
