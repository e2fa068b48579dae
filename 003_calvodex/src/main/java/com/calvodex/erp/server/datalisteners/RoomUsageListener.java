/*
 * Collects room usage records for one report configuration on a background thread through the EWS
 * provider and queues them under a "RoomUsage" registration. The constructor reads its settings
 * from a Properties object, loads the org's mailbox email-to-id map and starts the thread. run
 * registers, sends the table layout, asks an EwsDataProvider for room usage with itself as
 * callback, then waits for the queue, posts completion and deregisters. Each callback goes through
 * updateData, which attaches the mailbox id, registration id and org id before queuing the record.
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
    private volatile boolean isCompleted;
    private String currentDateTime;
    private IDataProvider iDataProvider;
    private Long orgId;
    private Long reportconfigid;
    private Long catid;
    private Long reportid;
    /**
     * Mailbox email-to-id map for the org, loaded once in the constructor; updateData looks up the
     * upper-cased room name in it.
     */
    Map<String, Long> emailIdMap; 

//~--- constructors ---------------------------------------------------------
    public RoomUsageListener(Properties props) {
        qf = QueueFactory.getInstance();
        this.userName = (String)props.get("USERNAME");
        this.password = (String)props.get("PASSWORD");
        this.domainName = (String)props.get("DOMAINNAME");
        // Values are cast, so each key must hold a Long or String of the expected type, or the
        // constructor throws ClassCastException before the thread starts.
        this.reportconfigid = (Long)props.get("REPORTCONFIGID");
        this.catid = (Long)props.get("CATID");
        this.orgId = (Long)props.get("ORGID");
        this.reportid = (Long)props.get("REPORTID");
        this.currentDateTime = (String)props.get("currentDateTime");
        isCompleted = false;
        // Loaded before start() so that updateData, called from the worker thread, finds the map
        // already set.
        emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
        start();
    }

    public String getDependencyType() {
        // Fixed to EWS because run uses an EwsDataProvider directly instead of asking a provider
        // manager.
        return "EWS";
    }

    /**
     * Returns the REPORT_ID of the AUDReportConfig row matching repconid. With several matches the
     * last one read wins; with no match or on error it returns 0.
     */
    private Long getreportid(Long repconid) {
        Long repid = 0L;
        Table audrepconfig = Table.getTable("AUDReportConfig");
        try {
            SelectQuery sqconfig = new SelectQueryImpl(audrepconfig);
            sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
            sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
            sqconfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
            DataObject configDO = CommonUtil.getCachedPersistence().get(sqconfig);
            Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"), repconid, 0);
            Iterator<Row> configItr = configDO.getRows("AUDReportConfig", c);
            while (configItr.hasNext()) {
                Row configRow = configItr.next();
                repid = (Long) configRow.get("REPORT_ID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return repid;
    }

//~--- methods --------------------------------------------------------------
    public void run() {
        // Set just before post-invoke, so that if post-invoke or deregistration throws, the catch
        // block does not post and deregister a second time.
        boolean released = false;
        try {
            mailboxRegID = qf.registerForUpdation("RoomUsage");
            EmpUtil.log(2, "RoomUsageListener:run Room Queue Registered: Reg ID " + mailboxRegID);
            qf.queuePreInvoke(getRoomUsagePreInvokeDetails(), mailboxRegID);
            Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("DOMAIN_NAME", domainName);
            if (userName != null) {
                inputParams.put("USER_NAME", userName);
                inputParams.put("PASSWORD", password);
            }
            inputParams.put("ORG_ID", orgId);
            inputParams.put("REP_CONF_ID", reportconfigid);
            inputParams.put("CALLBACK_OBJ", this);
            EwsDataProvider edp = new EwsDataProvider();
            // Records come back through updateData during this call, via the CALLBACK_OBJ entry.
            edp.getRoomUsage(inputParams);
            while (qf.isCompleted(mailboxRegID) == false) {
                Thread.sleep(100);
            }
            released = true;
            // The plain post-invoke and deregister happen here only on the success path; the catch
            // uses the flagged post-invoke instead.
            qf.queuePostInvoke(mailboxRegID);
            qf.deRegister(mailboxRegID);
            EmpUtil.log(2, "RoomUsageListener:run ends");
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mailboxRegID != null && !released) {
                try {
                    // On a failure before release, posts with the true flag and deregisters; this
                    // is skipped when registration itself failed and mailboxRegID is null.
                    qf.queuePostInvoke(mailboxRegID, true);
                    qf.deRegister(mailboxRegID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Set on every path so that threads polling isCompleted stop waiting.
            isCompleted = true;
            
        }
    }

    public void updateData(Object data) {
        try {
            Hashtable prop = (Hashtable) data;
            String roomname = (String)prop.get("roomname");
            // The room name is matched upper-cased. A null roomname throws here, and the catch
            // drops that record.
            Long mId = emailIdMap.get(roomname.toUpperCase());
            // Empty string when the room has no known mailbox, so an unknown name still yields
            // mailboxid "" rather than null.
            String mailboxId = "";
            if (mId != null) {
                mailboxId = mId.toString();
            }
            prop.put("mailboxid", mailboxId);
            // The Hashtable itself is queued, with the registration and org ids added to it.
            prop.put("REGISTRATION_ID", mailboxRegID);
            prop.put("ORG_ID", orgId);
            Object obj = prop;
            qf.updateData(mailboxRegID, obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*

  * This method returns the pre invoke details for room usage

  * @return As<code>Hashtable</code>

  */
    private Hashtable getRoomUsagePreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        try {
            Hashtable roomProp = new Hashtable();
            Hashtable tempTableDetails = new Hashtable();
            tempTableDetails.put("TableName", "RoomUsage_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
            // Three-column key, so the same appointment id can appear once per mailbox per start
            // time.
            tempTableDetails.put("PrimaryKey", new String[]{"APPID", "MAILBOX_ID", "START_TIME"});
            roomProp.put("TempTableDetails", tempTableDetails);
            Hashtable targetTableDetails = new Hashtable();
            // The target table name is built from the category and config ids; for example, catid
            // 3 and reportconfigid 12 give RoomUsage312.
            targetTableDetails.put("TableName", "RoomUsage" + catid + reportconfigid);
            Hashtable rmDelHndlr = new Hashtable();
            rmDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
            rmDelHndlr.put("TableName", "RoomUsage" + catid + reportconfigid);
            // The delete handler for this table uses TIME_GENERATED as its time field, not
            // TIMESTAMP.
            rmDelHndlr.put("TimeFieldName", "TIME_GENERATED");
            rmDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
            rmDelHndlr.put("OrgID", orgId);
            targetTableDetails.put("DeleteHandler", rmDelHndlr);
            roomProp.put("TargetTableDetails", targetTableDetails);
            String[] roomCol = {"APPID", "SUBJECT", "START_TIME", "END_TIME", "ORGANIZER", "REQUIRED_ATTENDEES",
              "OPTIONAL_ATTENDEES", "ROOM_NAME", "FREE_BUSY", "DELETED", "TIME_GENERATED",
              "ORG_ID", "MAILBOX_ID", "OPT_ATTENDEES_LIST", "REQ_ATTENDEES_LIST",
              "START_WORK_TIME", "END_WORK_TIME", "SCHEDULE_ONLY_WORK_HOURS"};
            roomProp.put("Columns", Arrays.asList(roomCol));
            roomProp.put("UpdateQueryCriteriaField", new String[]{"APPID", "MAILBOX_ID", "START_TIME"});
            roomProp.put("InsertOrUpdate", true);
            retVal.put("RoomUsage", roomProp);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }

//~--- get methods ----------------------------------------------------------
    public boolean isCompleted() {
        return isCompleted;
    }
}
