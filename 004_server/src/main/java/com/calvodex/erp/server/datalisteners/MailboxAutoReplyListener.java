/*
 * Gathers mailbox auto-reply settings for one organisation on its own thread and feeds each record
 * into a shared update queue. The constructor stores the inputs and starts the thread. run obtains
 * a queue registration and sends the table layout through queuePreInvoke. It then asks the data
 * providers of each managed, non-deleted server of the organisation in turn until one reports
 * success. Providers hand records back through updateData, which stamps them from the listener's
 * fields and forwards them to the status updater and the queue. Once the queue reports the
 * registration done, run post-invokes, deregisters and closes out the report generation.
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
import com.calvodex.erp.server.gathering.MailboxAutoReply;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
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

/**
 * isCompleted is set when run ends, whether it ends normally or through an exception.
 */
public class MailboxAutoReplyListener extends Thread implements NativeListener {

    private QueueFactory qf = null;
    /**
     * Obtained at the start of run and used afterwards for every queue call and for every record
     * built in updateData.
     */
    private Long replyRegID;
    /**
     * serverID, serverVersion and serverDN describe the server the loop in run is currently on;
     * each pass overwrites them, and updateData reads serverID from here.
     */
    private Long serverID;
    private String userName;
    private String password;
    private String domainName;
    private String serverVersion;
    private String serverDN;
    private boolean isCompleted;
    private String currentDateTime;
    /**
     * Provider currently being tried; updateData calls formatData on it, so it must be assigned
     * before a callback arrives.
     */
    private IDataProvider iDataProvider;
    private Long orgId;
    private Long reportId = 0L;
    private Long genId = 0L;
    private Long loginId = 0L;
    private StatusUpdater statusUpdater = null;
    private ProviderInfo providerInfo;

    /**
     * @param userName
     * @param password
     * @param domainName
     * @param currentDateTime
     */
    public MailboxAutoReplyListener(String userName, String password, String domainName,
            String currentDateTime, StatusUpdater statupd, Long reportId, Long genId, Long loginId) {

        qf = QueueFactory.getInstance();
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.currentDateTime = currentDateTime;
        this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
        this.statusUpdater = statupd;
        this.reportId = reportId;
        this.genId = genId;
        this.loginId = loginId;
        // Called without a null check, unlike the checks in updateData and run, so the constructor
        // needs a non-null status updater.
        this.statusUpdater.setIsCompleted(false);
        // start() comes last so every field above is already set when run reads it.
        start();
    }

    @Override
    public void updateData(Object data) {
        Hashtable prop = (Hashtable) data;

        // formatData's return value is not used, so it acts on prop itself before the five fields
        // are read from it.
        iDataProvider.formatData(prop);

        MailboxAutoReply mbReply = new MailboxAutoReply((String) prop.get("AutoReplyState"), (String) prop.get("StartTime"), (String) prop.get("EndTime"),
                (String) prop.get("ExternalAudience"), (String) prop.get("Identity"),orgId);
        // The record takes the server, timestamp and registration held in the fields at the moment
        // of the callback.
        mbReply.setServerID(serverID);
        mbReply.setCurrentDateTime(currentDateTime);
        mbReply.setRegistrationID(replyRegID);
        // put the updated object in the status updater in EMP
        if (statusUpdater != null) {
            statusUpdater.updateStatus(mbReply);
        }
        // update the updated object into the Provider Queue in the ManagedEMP
        qf.updateData(replyRegID, mbReply);

    }

    @Override
    public String getDependencyType() {
        // providerInfo is replaced for each server, so this reflects the last server the loop
        // reached and is null before the loop starts.
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }

    @Override
    public void run() {
        try {
            // Thread name includes the org id, for example "MailboxAutoReplyListener_42".
            this.setName(this.getClass().getSimpleName() + "_" + orgId);
            EmpUtil.log(2, "MailboxAutoReplyListener:run starts");
            // Registration must come before queuePreInvoke and before any provider call, since
            // both use replyRegID and so do the callbacks.
            replyRegID = qf.registerForUpdation("Mailbox");
            EmpUtil.log(2, "MailboxAutoReplyListener:run Mailbox Queue Registered: Reg ID " + replyRegID);
            qf.queuePreInvoke(getMailboxAutoReplyPreInvokeDetails(), replyRegID);

            //get servers for this org
            Table servers = Table.getTable("Servers");
            SelectQuery sqservers = new SelectQueryImpl(servers);
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "STATUS"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
            sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_DN"));
            // The query selects every server row. The org, deleted and status filter below is
            // applied to the returned DataObject.
            DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);

            Criteria c = new Criteria(Column.getColumn("Servers","ORG_ID"),orgId,QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed", QueryConstants.EQUAL));
            // Only rows with this org id, DELETED false and STATUS "Managed" are visited.
            Iterator<Row> serverItr = serversDO.getRows("Servers",c);
            while(serverItr.hasNext()){
                Row serverRow = serverItr.next();
                serverID = (Long) serverRow.get("SERVER_ID");
                serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                // A null SERVER_DN throws here and sends control to the catch block, which skips
                // any remaining servers.
                serverDN = serverRow.get("SERVER_DN").toString();
                
                providerInfo = new ProviderInfo("Mailbox_Auto_Reply",serverVersion,serverID,ProviderType.SERVER);
                Hashtable<String,Object> inputParams = new Hashtable<String,Object>();
                inputParams.put("SERVER_ID", serverID);
                inputParams.put("SERVER_DN", serverDN);
                inputParams.put("DOMAIN_NAME", domainName);
                // Credentials are added only with a user name. Hashtable rejects null values, so a
                // null password then throws.
                if (userName != null) {
                    inputParams.put("USER_NAME", userName);
                    inputParams.put("PASSWORD", password);
                }
                inputParams.put("ORG_ID", orgId);
                // Gives providers this listener so they can deliver records through updateData.
                inputParams.put("CALLBACK_OBJ", this);
                inputParams.put("SERVER_VERSION", serverVersion);
                inputParams.put("CLIENT_NAME", providerInfo.getClientName());
                List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
                // Providers are tried in list order and each outcome is recorded with
                // updateProvider. The first success ends the loop; if none succeeds, every
                // provider is attempted.
                for (Iterator iterator = providerList.iterator(); iterator.hasNext();) {
                    iDataProvider = (IDataProvider) iterator.next();
                    boolean dataCollected = iDataProvider.getMailboxAutoReply(inputParams);
                    DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected, null);
                    if(dataCollected) break;
                }
            }
            // wait until the queue has processed all updates for this registration
            while (!qf.isCompleted(replyRegID)) {
                Thread.sleep(100);
            }
            EmpUtil.log(2, "MailboxAutoReplyListener:post invoke" + replyRegID);
            qf.queuePostInvoke(replyRegID, "MailboxAutoReply");
            // Deregistering after post-invoke frees the registration.
            qf.deRegister(replyRegID);

            if (statusUpdater != null) {
                statusUpdater.setIsCompleted(true);
                // Marks the generation with status 1 and drops its status updater and generation
                // id from the report controller.
                ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering auto reply status for Mailboxes", loginId);
                ReportController.getInstance().removeStatusUpdater(genId);
                ReportController.getInstance().removeGenerationId(reportId, orgId);
            }

            EmpUtil.log(2, "MailboxAutoReplyListener:run ends" + isCompleted);
        } catch (Exception ex) {
            // The error path makes the same report-controller calls with an error message. Its
            // queuePostInvoke passes true instead of the table name.
            if (statusUpdater != null) {
                statusUpdater.setIsCompleted(true);
                ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering auto reply status Mailboxes", loginId);
                ReportController.getInstance().removeStatusUpdater(genId);
                ReportController.getInstance().removeGenerationId(reportId, orgId);
            }

            qf.queuePostInvoke(replyRegID, true);
            qf.deRegister(replyRegID);

            isCompleted = true;
            ex.printStackTrace();
        } finally {
            // Runs on both paths, so isCompleted becomes true however run ends.
            isCompleted = true;
        }
    }

    /**
     * Builds the nested layout {"MailboxAutoReply": {TempTableDetails, TargetTableDetails,
     * Columns, UpdateQueryCriteriaField, InsertOrUpdate}} that queuePreInvoke receives.
     */
    private Hashtable getMailboxAutoReplyPreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        Hashtable mailboxAutoReply = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();

        //Code here for creating temp table name in query db.
        tempTableDetails.put("TableName", "MailboxAutoReply_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"IDENTITY"});

        //Operations on target table here including adding delete handlers.
        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "MailboxAutoReply");

        Hashtable deleteHndlr = new Hashtable();
        deleteHndlr.put("DeleteHandlerType", "UpdateDeleteField");
        deleteHndlr.put("TableName", "MailboxAutoReply");
        deleteHndlr.put("TimeFieldName", "TIMESTAMP");
        // This timestamp comes from TimeUtil at pre-invoke time, not from the constructor's
        // currentDateTime.
        deleteHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
        deleteHndlr.put("OrgID", orgId);

        targetTableDetails.put("DeleteHandler", deleteHndlr);

        //adding all tables to common hash table
        mailboxAutoReply.put("TempTableDetails", tempTableDetails);
        mailboxAutoReply.put("TargetTableDetails", targetTableDetails);

        String[] mbColumnsAutoReply = {"AUTOREPLYSTATE", "STARTTIME", "ENDTIME", "EXTERNALAUDIENCE", "IDENTITY", "TIMESTAMP", "ORG_ID", "DELETED", "AUTOREPLY_SETTINGS_FLAG"};
        mailboxAutoReply.put("Columns", Arrays.asList(mbColumnsAutoReply));

        // IDENTITY is both the temp-table key and the match field. With InsertOrUpdate true, a row
        // with an existing IDENTITY is matched on that field instead of being added again.
        String[] updateQueryCriteraField = {"IDENTITY"};
        mailboxAutoReply.put("UpdateQueryCriteriaField", updateQueryCriteraField);
        mailboxAutoReply.put("InsertOrUpdate", true);

        retVal.put("MailboxAutoReply", mailboxAutoReply);

        return retVal;
    }

    @Override
    public boolean isCompleted() {
        return isCompleted;
    }
}
