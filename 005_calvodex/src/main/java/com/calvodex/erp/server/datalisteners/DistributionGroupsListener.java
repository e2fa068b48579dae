/*
 * Collects distribution groups without members on its own thread through a native call, queueing
 * each reported group and counting those with a usable mail nickname. The constructor reads
 * GC_DECIDER and starts the thread. run registers with the QueueFactory and supplies the single
 * DistributionGroups table layout. It then collects against the global catalog or once per
 * configured domain, waits for the queue to finish, and post-invokes and deregisters. Callers poll
 * isCompleted and then read GetGroupsCount; failures are only printed, not exposed.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DistributionGroupsListener extends Thread implements NativeListener {

    private Long registrationID = null;
    private QueueFactory qf = null;
    private Long orgId;
    private boolean isCompleted = false;
    /**
     * Incremented from updateData, which runs during the native collection on the collector
     * thread.
     */
    private Integer groupsCount = 0;
    private String isGcDecider = "true";
    private String gatheringServer = null;
    private String gc = null;
    private Properties domainCredentials = null;
    
    /**
     * Native collector. It is handed this object as its NativeListener and the shared
     * NativeException that records severity.
     */
    private native void getDistributionGroups(String gc, String gatheringServer, Properties domainCredentials, NativeListener nl, NativeException ne);

    public DistributionGroupsListener(String gc, Properties domainCredentials, long OrgID) {
        this.qf = QueueFactory.getInstance();
        this.gc = gc;
        this.gatheringServer = gc;
        this.orgId = OrgID;
        this.domainCredentials = domainCredentials;
        // getDistributionGroups calls equalsIgnoreCase on this value, so the credentials must
        // contain GC_DECIDER.
        this.isGcDecider = (String) domainCredentials.get("GC_DECIDER");
        this.start();
    }

    public void updateData(Object distributionGroup) {
        DistributionGroup dg = (DistributionGroup) distributionGroup;
        dg.setRegistrationID(registrationID);
        dg.setOrgID(orgId);
        qf.updateData(registrationID, dg);
        // Every group is queued, but only those whose mail nickname is not null, not empty and not
        // the literal -1 are counted. For nicknames a, -1 and an empty string, the count rises by
        // one.
        if ((dg.getMailNick() != null) && ((!dg.getMailNick().equals("-1")) && (!dg.getMailNick().equals("")))) {
            int i = this.groupsCount;
            this.groupsCount = (i + 1);
        }
    }

    public Integer GetGroupsCount() {
        return groupsCount;
    }

    /**
     * Returns the status of the native collection.
     *
     * @return <code>true</code> if it is completed.
     * <code>false</code> if it is pending.
     */
    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * Same temp table, target and delete-handler scheme as the member collector's group entry,
     * with the accept and reject sender columns added and no member tables.
     */
    private Hashtable getPreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        Hashtable dlDetails = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        // The suffix is the millisecond clock plus a random integer added numerically; a clock of
        // 5000 and a random value of 12 give a suffix of 5012.
        tempTableDetails.put("TableName", "distributionGroups_temp_" + (System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"DIST_GUID"});

        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "DistributionGroups");
        dlDetails.put("TempTableDetails", tempTableDetails);

        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
        deleteHandler.put("TableName", "DistributionGroups");
        deleteHandler.put("TimeFieldName", "TIMESTAMP");
        deleteHandler.put("OrgID", orgId);
        deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
        targetTableDetails.put("DeleteHandler", deleteHandler);
        dlDetails.put("TargetTableDetails", targetTableDetails);

        String[] dg_columns = new String[]{"DIST_GUID", "COMMON_NAME", "MAIL_NICK_NAME", "DISPLAY_NAME", "DIST_SID", "DISTINGUISHED_NAME",
            "CANONICAL_NAME", "DIST_EMAIL", "DIST_EMAIL_PROXY", "LEGACY_EXCHANGE_DN", "GROUP_TYPE",
            "GROUP_SCOPE", "GROUP_MANAGER", "GROUP_OWNER", "ACCEPT_FROM_USER", "ACCEPT_FROM_GROUP",
            "REJECT_FROM_USER", "REJECT_FROM_GROUP", "EXPANSION_SERVER_EXCH_DN", "DOMAIN_ID", "DELETED",
            "TIMESTAMP", "ORG_ID", "CREATION_TIME", "AUTH_TO_SENDTO"
        };
        dlDetails.put("Columns", Arrays.asList(dg_columns));
        dlDetails.put("UpdateQueryCriteriaField", new String[]{"DIST_GUID"});
        dlDetails.put("InsertOrUpdate", "TRUE");
        retVal.put("DistributionGroups", dlDetails);
        return retVal;
    }

    /**
     * Registration and pre-invoke must come before the native callbacks reach updateData;
     * post-invoke waits until the queue reports this registration complete.
     */
    public void run() {
        try {

            registrationID = qf.registerForUpdation("DistributionList");
            EmpUtil.log(2, "DistributionGroupsListener:run DistributionList Queue Registered: Reg ID " + registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
            getDistributionGroups();
            // Polls every 100 ms; an interrupt is printed and the wait continues.
            while (!qf.isCompleted(registrationID)) {
                try {
                    Thread.sleep(100);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
            // On success post-invoke is called without a flag; both failure paths pass true.
            qf.queuePostInvoke(registrationID);
            qf.deRegister(registrationID);
            isCompleted = true;
            EmpUtil.log(2, "DistributionGroupsListener:run Ends");
        } catch (NativeException ne) {
            qf.queuePostInvoke(registrationID, true);
            qf.deRegister(registrationID);
            isCompleted = true;
            ne.printStackTrace();
        } catch (Exception e) {
            // The ID is null if registration itself threw, and then there is nothing to
            // post-invoke or release.
            if (registrationID != null) {
                qf.queuePostInvoke(registrationID, true);
                qf.deRegister(registrationID);
            }
            isCompleted = true;
            e.printStackTrace();
        }
    }

    /**
     * Uses the same GC or per-domain scheme as the member collector, with severity read under the
     * GroupsGathering key.
     */
    public void getDistributionGroups() throws Exception {
        NativeException ne = new NativeException();
        String severity = null;
        if (isGcDecider.equalsIgnoreCase("true")) {
            EmpUtil.log(2, "DistributionGroupsListener:run DistributionList GCBased Collection");
            getDistributionGroups(gc, gatheringServer, domainCredentials, this, ne);
        } else {
            EmpUtil.log(2, "DistributionGroupsListener:run DistributionList Domain Based Collection");
            DataObject domainList = DomainUtil.getConfiguredDomain();
            Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
            Iterator iterator = domainList.getRows("Domains", c);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                // Only Domains rows for this org are visited; each must resolve to a valid
                // controller or it is logged and skipped.
                this.gatheringServer = DataCollectionUtil.getValidDCName((Long) r.get("DOMAIN_ID"));
                if (this.gatheringServer == null) {
                    EmpUtil.log(2, "DistributionGroupsListener:Domain Based Collection Error - valid DC not found : " + r.get("DOMAIN_ID"));
                } else {
                    getDistributionGroups(gc, gatheringServer, domainCredentials, this, ne);
                    severity = ne.getSeverityLevel("GroupsGathering");
                    // A SEVERE domain result is logged and the exception replaced, so the loop
                    // moves on to the next domain.
                    if ((severity != null) && ((String) severity).equals("SEVERE")) {
                        EmpUtil.log(2, "DistributionGroupsListener:Domain Based Collection Error - " + r.get("DOMAIN_ID") + ":" + ne);
                        ne = new NativeException();
                    }
                }
            }
        }
        // Throws when the shared exception is SEVERE after collection; run catches it as a
        // NativeException.
        severity = ne.getSeverityLevel("GroupsGathering");
        if ((severity != null) && ((String) severity).equals("SEVERE")) {
            throw ne;
        }
    }

    @Override
    public String getDependencyType() {
        return null;
    }

}
