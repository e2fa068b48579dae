/*
 * Collects archive mailbox sizes from one Exchange server and queues them as Mailbox rows that
 * update the ArchiveMailbox table, matched on archive GUID. The constructor stores the server and
 * credentials, derives the server version and the org from the domain name, and starts the thread.
 * run first checks that the org has at least one archive mailbox. It then registers a Mailbox
 * queue with the layout from getArchiveMailboxPreInvokeDetails and asks each provider in turn,
 * passing itself as CALLBACK_OBJ, until one succeeds. Providers call updateData for each archive,
 * which filters it and enqueues it; run then waits for the queue, finishes the sync and
 * deregisters.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.gathering.Mailbox;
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

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ArchiveMailboxSizeListener extends Thread implements NativeListener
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
    /**
     * volatile so that other threads polling isCompleted see the value set at the end of run.
     */
    private volatile boolean isCompleted;
    private String currentDateTime;
    private IDataProvider iDataProvider;
    private Long orgId;
    private String mapiUNC;
    private String tabName;
    private ProviderInfo providerInfo;
    
    public ArchiveMailboxSizeListener(final Long serverID, final String serverDN, final String userName, final String password, final String domainName, final String currentDateTime, final String tabName) {
        this.qf = QueueFactory.getInstance();
        this.serverID = serverID;
        this.serverDN = serverDN;
        this.userName = userName;
        this.password = password;
        this.domainName = domainName;
        this.isCompleted = false;
        this.serverVersion = ExchangeServerUtil.getServerVersion(serverID);
        this.currentDateTime = currentDateTime;
        // The org is looked up from the domain name, so every row this listener enqueues carries
        // that org ID.
        this.orgId = OrgSettingsUtil.getOrgId(this.domainName);
        this.mapiUNC = this.domainName + "\\" + this.userName;
        this.tabName = tabName;
        this.start();
    }
    
    public void updateData(final Object data) {
        final Hashtable prop = (Hashtable)data;
        // Entries with a non-empty DisconnectDate, or with no ArchiveGuid, are ignored, and
        // nothing is queued for them.
        if ((prop.get("DisconnectDate") != null && !prop.get("DisconnectDate").equals("")) || prop.get("ArchiveGuid") == null) {
            return;
        }
        // Uses the provider that run is currently trying, which is the one issuing the callback;
        // after formatting, the TotalItemSize cast below needs a Long or null, or it throws
        // ClassCastException.
        this.iDataProvider.formatData(prop);
        final Mailbox mb = new Mailbox();
        mb.setArchGuid((String)prop.get("ArchiveGuid"));
        mb.setArchDatabase((String)prop.get("DatabaseName"));
        mb.setArchState((String)prop.get("ArchiveState"));
        mb.setArchSize((Long)prop.get("TotalItemSize"));
        mb.setServerID(this.serverID);
        mb.setOrgID(this.orgId);
        // mailboxRegID is set in run before any provider is called, so callbacks enqueue to the
        // live registration.
        mb.setRegistrationID(this.mailboxRegID);
        this.qf.updateData(this.mailboxRegID, mb);
    }
    
    @Override
    public String getDependencyType() {
        // providerInfo is created in run; before that point it is null.
        return DataProviderManager.getInstance().getUsedDependencyType(this.providerInfo, ProviderType.SERVER);
    }
    
    @Override
    public void run() {
        try {
            EmpUtil.log(2, "ArchiveMailboxSizeListener:run starts");
            final SelectQuery sq = new SelectQueryImpl(Table.getTable("ArchiveMailbox"));
            sq.addSelectColumn(Column.getColumn("ArchiveMailbox", "MAILBOX_ID"));
            sq.addSelectColumn(Column.getColumn("ArchiveMailbox", "ORG_ID"));
            final Criteria crit = new Criteria(Column.getColumn("ArchiveMailbox", "ORG_ID"), this.orgId, 0);
            sq.setCriteria(crit);
            // Only presence matters here: the range limits the read to a single row, taken in
            // MAILBOX_ID sort order.
            sq.setRange(new Range(0, 1));
            final SortColumn sortcolumn = new SortColumn(Column.getColumn("ArchiveMailbox", "MAILBOX_ID"), false);
            sq.addSortColumn(sortcolumn);
            final DataObject archiveDO = CommonUtil.getPersistence().get(sq);
            if (archiveDO.isEmpty()) {
                EmpUtil.log(2, " ArchiveMailboxSizeListener - no archive mailboxes found for the organisation, hence skipping archivemailboxsizelistener");
                // Throwing here skips the whole collection; mailboxRegID is still null, so the
                // catch block does no queue cleanup, and finally still marks the listener
                // complete.
                throw new Exception("No archive mailboxes found....NOT AN ISSUE");
            }
            EmpUtil.log(2, " ArchiveMailboxSizeListener - starting archivemailboxsizelistener");
            this.mailboxRegID = this.qf.registerForUpdation("Mailbox");
            EmpUtil.log(2, "ArchiveMailboxSizeListener:run Mailbox Queue Registered: Reg ID " + this.mailboxRegID);
            this.qf.queuePreInvoke(this.getArchiveMailboxPreInvokeDetails(), this.mailboxRegID);
            this.providerInfo = new ProviderInfo("Archive_Mailbox_Properties", this.serverVersion, this.serverID, ProviderType.SERVER);
            final Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
            inputParams.put("SERVER_ID", this.serverID);
            inputParams.put("SERVER_DN", this.serverDN);
            inputParams.put("DOMAIN_NAME", this.domainName);
            inputParams.put("TAB_NAME", this.tabName);
            if (this.userName != null) {
                inputParams.put("USER_NAME", this.userName);
                inputParams.put("PASSWORD", this.password);
            }
            inputParams.put("ORG_ID", this.orgId);
            // Providers call updateData on this object as they read archives.
            inputParams.put("CALLBACK_OBJ", this);
            inputParams.put("SERVER_VERSION", this.serverVersion);
            inputParams.put("CLIENT_NAME", this.providerInfo.getClientName());
            final List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(this.providerInfo);
            final Iterator iterator = providerList.iterator();
            int i = 0;
            // Providers are tried in list order and each result is recorded; the first success
            // stops the loop, and an empty list leads straight to an empty queue.
            while (iterator.hasNext()) {
                ++i;
                this.iDataProvider = (IDataProvider)iterator.next();
                final boolean dataCollected = this.iDataProvider.getArchiveMailboxSize(inputParams);
                DataProviderManager.getInstance().updateProvider(this.providerInfo, this.iDataProvider.getProviderID(), dataCollected);
                if (dataCollected) {
                    break;
                }
            }
            // Waits in 100 ms steps until every queued Mailbox is processed, and only then does
            // the post-invoke finish the sync.
            while (!this.qf.isCompleted(this.mailboxRegID)) {
                Thread.sleep(100L);
            }
            this.qf.queuePostInvoke(this.mailboxRegID);
            this.qf.deRegister(this.mailboxRegID);
            EmpUtil.log(2, "ArchiveMailboxSizeListener:run ends");
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if (this.mailboxRegID != null) {
                try {
                    // On failure after registration, the queue is still drained and finished with
                    // the same non-abort post-invoke call used on success, then deregistered.
                    while (!this.qf.isCompleted(this.mailboxRegID)) {
                        Thread.sleep(100L);
                    }
                    this.qf.queuePostInvoke(this.mailboxRegID);
                    this.qf.deRegister(this.mailboxRegID);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        finally {
            this.isCompleted = true;
        }
    }
    
    private Hashtable getArchiveMailboxPreInvokeDetails() {
        final Hashtable retVal = new Hashtable();
        final Hashtable archive_mailbox = new Hashtable();
        final Hashtable tempTableDetails = new Hashtable();
        // The clock and the random integer are summed before concatenation, e.g. 5000 + 7 gives
        // archivemailbox_temp_5007.
        tempTableDetails.put("TableName", "archivemailbox_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[] { "ARCHIVE_GUID" });
        final Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "ArchiveMailbox");
        archive_mailbox.put("TempTableDetails", tempTableDetails);
        archive_mailbox.put("TargetTableDetails", targetTableDetails);
        final String[] mb_columns = { "ARCHIVE_GUID", "ARCHIVE_SIZE", "ARCHIVE_STATE", "ARCHIVE_DATABASE" };
        archive_mailbox.put("Columns", Arrays.asList(mb_columns));
        // Existing ArchiveMailbox rows are matched on ARCHIVE_GUID; unlike the ADUsers layout,
        // this one sets no delete handler and no InsertOrUpdate entry.
        archive_mailbox.put("UpdateQueryCriteriaField", new String[] { "ARCHIVE_GUID" });
        retVal.put("ArchiveMailboxSize", archive_mailbox);
        return retVal;
    }
    
    @Override
    public boolean isCompleted() {
        return this.isCompleted;
    }
}
