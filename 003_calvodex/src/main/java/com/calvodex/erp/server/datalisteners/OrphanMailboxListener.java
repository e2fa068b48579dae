/*
 * Gathers records of disconnected mailboxes for one organization on a background thread that the
 * constructor starts. run registers a "Mailbox" queue, gives it the temp and target table layout,
 * then walks the organization's managed, undeleted servers and asks each server's data providers
 * in turn until one succeeds. Providers call back updateData with one property table per mailbox,
 * which becomes a Mailbox stamped with the current server, org and registration ID and pushed to
 * the queue. The existing OrphanMailboxes rows for a server are deleted once, before that server's
 * new rows land. run then waits for the queue to drain, finishes it and reports completion.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.Mailbox;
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
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class OrphanMailboxListener extends Thread implements NativeListener
{
        private QueueFactory qf=null;
	private Persistence persistence; 
        /**
         * genId and loginId are used only with ReportController once gathering ends; the
         * StatusUpdater receives each Mailbox as it is queued.
         */
        private Long genId = 0L;
        private Long loginId = 0L;
        private StatusUpdater statusUpdater = null;
        
	/**
	 * Set by run from registerForUpdation and reset to null after deregistration, so the catch
	 * block deregisters only when the normal path has not already done so.
	 */
	private  Long mailboxRegID;
        /**
         * Shared between run and updateData: run sets it per server, and each callback stamps its
         * Mailbox with whatever server run is processing at that moment.
         */
        private Long serverID;
        private String userName;
        private String password;
        private String domainName;
        private String serverVersion;
        private boolean isCompleted;
        /**
         * Reset to false for each server, it makes the delete of that server's old rows happen at
         * most once, whichever comes first: the first callback or a provider reporting success.
         */
        private boolean isOldDatadeleted =false;
        /**
         * The provider run is currently trying; updateData uses it to normalise each callback's
         * properties with formatData.
         */
        private IDataProvider iDataProvider;
        private Long orgId;
        private String mapiUNC;
	/**
	 * Rebuilt per server in run; getDependencyType reads whichever instance was set last.
	 */
	private ProviderInfo providerInfo;
	
        /**
         * Stores credentials and org, then starts the thread as its last step, so run begins as
         * soon as the object is built, with every field above already assigned.
         */
        public OrphanMailboxListener(String userName, String password, String domainName, Long orgId, StatusUpdater statusUpdater, Long genId, Long loginId)
        {
            qf=QueueFactory.getInstance();
            this.userName= userName;
            this.password= password;
            this.domainName= domainName;
            this.isCompleted = false;
            this.orgId = orgId;
            // Domain and user joined by a backslash, e.g. domain D and user U give D\U.
            this.mapiUNC=this.domainName+"\\"+this.userName;
            this.orgId = orgId;
            this.statusUpdater = statusUpdater;
            this.genId=genId;
            this.loginId = loginId;
            // Marks the status updater as in progress before the thread starts; run marks it
            // complete on both success and failure.
            if(this.statusUpdater != null){
                this.statusUpdater.setIsCompleted(false);
            }
            // If the lookup fails the trace is printed and construction continues, leaving
            // persistence null for deleteOlddata.
            try
            {
                persistence=(Persistence)BeanUtil.lookup("Persistence");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            start();
        }
        
    @Override
    public void updateData(Object data)
        {
          // The first record for a server triggers the delete of its old rows before it is queued,
          // so stale and fresh rows for the same server are not mixed.
          if(!isOldDatadeleted)
           {
            isOldDatadeleted =true;
            deleteOlddata(serverID,orgId);
           }
          Hashtable prop = (Hashtable) data;
          iDataProvider.formatData(prop);
          Mailbox mb=new Mailbox();
          mb.setDisplayName((String)prop.get("DisplayName"));
          mb.setOrphDBName((String)prop.get("DatabaseName"));
          mb.setOrphDisDate((String)prop.get("DisconnectDate"));
          mb.setOrphDisReason((String)prop.get("DisconnectReason"));
          // ItemCount and TotalItemSize go through toString, so a missing value throws here;
          // ItemCount must also parse as an int, e.g. "42" becomes 42.
          mb.setOrphItemCount(Integer.parseInt(prop.get("ItemCount").toString()));
          mb.setMailboxLastLogonUser((String)prop.get("LastLoggedOnUserAccount"));
          mb.setLegacyExchDN((String)prop.get("LegacyDN"));
          mb.setMailboxLastLogonTime((String)prop.get("LastLogonTime"));
          mb.setOrphSize(prop.get("TotalItemSize").toString());
          mb.setServerID(serverID);
          mb.setOrgID(orgId);
          mb.setRegistrationID(mailboxRegID);
         // The status updater sees each mailbox before the queue does.
         if (statusUpdater != null)
         {
          statusUpdater.updateStatus(mb);
         }
          qf.updateData(mailboxRegID,mb);
        }
    @Override
    public String getDependencyType()
    {
        // Answers for the server that run set up last, since providerInfo is replaced on each loop
        // pass.
        return DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
    }
        @Override
        public void run()
        {
            try
            {
                EmpUtil.log(2,"OrphanMailboxListener:run starts");
                // Registration must come first: its ID keys the pre-invoke layout, every
                // updateData call, and the later completion check, post-invoke and deregistration.
                this.mailboxRegID= qf.registerForUpdation("Mailbox");
                EmpUtil.log(2,"OrphanMailboxListener:run Mailbox Queue Registered: Reg ID "+this.mailboxRegID);
                qf.queuePreInvoke(getOrphanMailboxPreInvokeDetails(),this.mailboxRegID);

                Table servers = Table.getTable("Servers");
                SelectQuery sqservers = new SelectQueryImpl(servers);
                sqservers.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "ORG_ID"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "STATUS"));
                sqservers.addSelectColumn(Column.getColumn("Servers", "DELETED"));
                // All servers are fetched with no criteria through the cached persistence; the
                // org, DELETED and STATUS filter below is applied only when reading rows.
                DataObject serversDO = CommonUtil.getCachedPersistence().get(sqservers);

                //for filtering specific server details.
                Criteria c = new Criteria(Column.getColumn("Servers", "ORG_ID"), this.orgId,QueryConstants.EQUAL);
                c=c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false,QueryConstants.EQUAL));
                c=c.and(new Criteria(Column.getColumn("Servers", "STATUS"), "Managed",QueryConstants.EQUAL));

                //get server details
                Iterator<Row> serverItr = serversDO.getRows("Servers", c);
                // With no matching server nothing is gathered, yet the queue is still waited on,
                // post-invoked and deregistered.
                while (serverItr.hasNext())
                {
                    isOldDatadeleted =false;
                    Row serverRow = serverItr.next();
                    serverID = (Long) serverRow.get("SERVER_ID");
                    serverVersion = ExchangeServerUtil.getServerVersion(serverID);
                    providerInfo = new ProviderInfo("Orphan_Mailbox_Properties", serverVersion, serverID, ProviderType.SERVER);
                    Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
                    inputParams.put("SERVER_ID", serverID);
                    inputParams.put("DOMAIN_NAME", domainName);
                    // Credentials are passed only when a user name was given; otherwise providers
                    // get just the domain and server details.
                    if (userName != null)
                    {
                        inputParams.put("USER_NAME", userName);
                        inputParams.put("PASSWORD", password);
                    }
                    inputParams.put("ORG_ID", orgId);
                    // The listener passes itself so providers can call updateData for each mailbox
                    // they find.
                    inputParams.put("CALLBACK_OBJ", this);
                    inputParams.put("SERVER_VERSION", serverVersion);
                    inputParams.put("CLIENT_NAME", providerInfo.getClientName());
                    List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo);
                    Iterator iterator = providerList.iterator();
                    int i = 0;
                    // Providers are tried in list order; each result is reported to
                    // DataProviderManager, and the first that returns true ends the loop, so later
                    // providers are not called for that server.
                    while (iterator.hasNext())
                    {
                        i++;
                        iDataProvider = (IDataProvider) iterator.next();
                        boolean dataCollected = iDataProvider.getOrphanMailboxesData(inputParams);
                        DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected);
                        // Skipped if the callbacks already deleted the old rows; if a provider
                        // succeeded without any callback, the old rows are still cleared here.
                        if (dataCollected && !isOldDatadeleted)
                        {
                            isOldDatadeleted = true;
                            deleteOlddata(serverID, orgId);
                        }
                        if (dataCollected)
                        {
                            break;
                        }
                    }

                }
                // Polls every 100 ms until the queue reports all queued mailboxes processed; only
                // then is it finished and deregistered.
                while(!qf.isCompleted(this.mailboxRegID))
                {
                    Thread.sleep(100);
                }

                qf.queuePostInvoke(this.mailboxRegID);
                qf.deRegister(this.mailboxRegID);
                // Cleared so the catch block does not deregister a second time.
                this.mailboxRegID = null;
                if(statusUpdater != null){
                    statusUpdater.setIsCompleted(true);
                    // The completion detail is recorded only on this success path; the catch block
                    // marks the updater complete and removes it without recording it.
                    ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Orphaned Mailboxes", loginId);
                    ReportController.getInstance().removeStatusUpdater(genId);
                }
                EmpUtil.log(2,"OrphanMailboxListener:run ends");
            }
            catch (Exception ex)
            {
                // Failure handling repeats the end of the success path except for post-invoke, and
                // its own errors are only printed.
                ex.printStackTrace();
                try
                {
                    if(statusUpdater != null){
                        statusUpdater.setIsCompleted(true);
                        ReportController.getInstance().removeStatusUpdater(genId);
                    }
                    if (this.mailboxRegID != null)
                    {
                        qf.deRegister(this.mailboxRegID);
                        this.mailboxRegID = null;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            finally
            {
                // Set in finally so isCompleted turns true whether run ends normally or by
                // exception.
                this.isCompleted = true;
            }
        }
       
        private Hashtable getOrphanMailboxPreInvokeDetails()
        {
            // Builds the layout keyed by "OrphanMailboxes": a uniquely named temp table keyed on
            // ORPHAN_MAILBOX_ID, the target table, its columns, and insert-or-update matched on
            // ORPHAN_MAILBOX_ID.
            Hashtable retVal = new Hashtable();

            Hashtable orphan_mailbox = new Hashtable();

            Hashtable tempTableDetails = new Hashtable();
            // The suffix is an arithmetic sum, not concatenation: millis 1000 plus random 25 gives
            // orphanmailbox_temp_1025.
            tempTableDetails.put("TableName","orphanmailbox_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
            tempTableDetails.put("PrimaryKey", new String[] { "ORPHAN_MAILBOX_ID"});

            Hashtable targetTableDetails = new Hashtable();
            targetTableDetails.put("TableName","OrphanMailboxes");

            orphan_mailbox.put("TempTableDetails",tempTableDetails);
            orphan_mailbox.put("TargetTableDetails",targetTableDetails);

            String mb_columns[] = {"ORPHAN_MAILBOX_ID", "LEGACY_EXCHANGE_DN","DISPLAY_NAME", "LAST_LOGON_USER","LAST_LOGED_ON_TIME","COUNT","SIZE","SERVER_ID","ORG_ID","PRIVATE_STORE_ID","DISCONNECTED_TIME","DISCONNECTED_REASON"};

            orphan_mailbox.put("Columns", Arrays.asList(mb_columns));
            orphan_mailbox.put("InsertOrUpdate", true);
            orphan_mailbox.put("UpdateQueryCriteriaField", new String[] {"ORPHAN_MAILBOX_ID"});
            retVal.put("OrphanMailboxes", orphan_mailbox);
            return retVal;
        }
            
	@Override
	public boolean isCompleted()
        {
            return this.isCompleted;
        }
        
        /**
         * Deletes the OrphanMailboxes rows matching both server and org; failures are printed and
         * swallowed, so gathering continues with the old rows left in place.
         */
        private void deleteOlddata(Long server_id, Long org_id)
        {
            try
            {
            Criteria criteria1 = new Criteria(Column.getColumn("OrphanMailboxes", "SERVER_ID"), server_id, QueryConstants.EQUAL);
            Criteria criteria2 = new Criteria(Column.getColumn("OrphanMailboxes", "ORG_ID"), org_id,QueryConstants.EQUAL );
            persistence.delete(criteria1.and(criteria2));
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
}
