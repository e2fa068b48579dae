/*
 * Collects distribution groups and their members on its own thread through a native call, and
 * passes each reported group into a queue registration. The constructor reads GC_DECIDER from the
 * credentials and starts the thread. run registers with the QueueFactory and hands it the temp and
 * target table layouts. It then runs the native collection once against the global catalog or once
 * per configured domain, and waits for the queue to finish before post-invoking and deregistering.
 * Callers poll isCompleted and then read getError; both fields are volatile because the collector
 * thread writes them.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.moduleexception.DistributionGroupModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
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

public class DLListener extends Thread implements NativeListener {

    /**
     * Stays null until run registers with the queue; the generic failure handler relies on that to
     * skip post-invoke and deregistration.
     */
    private Long registrationID = null;
    private QueueFactory qf = null;
    private Long orgId;
    private String gc = null;
    private Properties domainCredentials = null;
    private volatile boolean isCompleted = false;
    /**
     * The constructor overwrites this with the GC_DECIDER credential. Any value other than true,
     * ignoring case and including null, selects domain-based collection.
     */
    private String isGcDecider = "true";
    /**
     * Starts equal to gc, and in domain mode is replaced by each domain's valid controller name
     * before each native call.
     */
    private String gatheringServer = null;
    private volatile ModuleException me = null;

    /**
     * Native collector. It is handed this object as its NativeListener, along with the shared
     * NativeException whose severity is checked afterwards.
     */
    private native void getDistributionListMembers(String gc, String gatheringServer, Properties domainCredentials, NativeListener nl, NativeException ne);

    /**
     * The thread starts here, so run begins as soon as the object exists; all fields are assigned
     * before start, and domainCredentials must already hold GC_DECIDER.
     */
    public DLListener(String gc, Properties domainCredentials, long OrgID) {
        this.qf = QueueFactory.getInstance();
        this.gc = gc;
        this.gatheringServer = gc;
        this.orgId = OrgID;
        this.domainCredentials = domainCredentials;
        this.isGcDecider = (String) domainCredentials.get("GC_DECIDER");
        this.start();
    }

    /**
     * Callback for each collected group: stamps it with the current registration ID and org, then
     * hands it to the queue under that ID.
     */
    public void updateData(Object distributionGroup) {
        DistributionGroup dg = (DistributionGroup) distributionGroup;
        dg.setRegistrationID(registrationID);
        dg.setOrgID(orgId);
        qf.updateData(registrationID, dg);
    }

    /**
     * Returns the status of the native collection.
     *
     * @return <code>true</code> if it is completed.
     * <code>false</code> if it is pending.
     */
    public boolean isCompleted() {
        // Set after a successful run and also after a failure.
        return isCompleted;
    }

    /**
     * Returns the critical error that happened during the native collection.
     *
     * @return the module exception, or <code>null</code> if none occurred.
     */
    public Object getError() {
        // Set only when run fails, so it stays null after a successful run.
        return me;
    }

    /**
     * Builds the layout the queue needs before data arrives, keyed by logical name.
     * DistributionGroups holds the full group columns, upserted by DIST_GUID. DistributionMembers
     * holds only DIST_GUID, NESTED_DL_COUNT and TOTAL_RECIPIENTS, updated by DIST_GUID.
     * DistributionMembersList holds member rows keyed by member and group GUID. Each entry pairs a
     * temp table with a target table and a delete handler that carries the org and the time
     * captured here.
     */
    private Hashtable getPreInvokeDetails() {
        EmpUtil.emplog(2, "GetPreInvokeDetails Started");
        Hashtable retVal = new Hashtable();
        Hashtable dlDetails = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        // The suffix is the millisecond clock plus a random integer, added as numbers; for a clock
        // of 5000 and a random value of 12 the name ends in 5012. The random part makes a clash
        // between tables built in the same millisecond less likely.
        tempTableDetails.put("TableName", "distributionGroups_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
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

        String[] dg_columns = new String[]{"DIST_GUID", "DISPLAY_NAME", "COMMON_NAME", "DIST_SID", "MAIL_NICK_NAME", "DISTINGUISHED_NAME",
            "CANONICAL_NAME", "DIST_EMAIL", "DIST_EMAIL_PROXY", "LEGACY_EXCHANGE_DN", "GROUP_TYPE",
            "GROUP_SCOPE", "GROUP_MANAGER", "GROUP_OWNER",
            "EXPANSION_SERVER_EXCH_DN", "DOMAIN_ID", "DELETED", "TIMESTAMP", "ORG_ID", "CREATION_TIME", "AUTH_TO_SENDTO"
        };
        dlDetails.put("Columns", Arrays.asList(dg_columns));
        // Existing rows are matched on DIST_GUID, so a group reported twice updates one row.
        dlDetails.put("UpdateQueryCriteriaField", new String[]{"DIST_GUID"});
        dlDetails.put("InsertOrUpdate", "TRUE");

        retVal.put("DistributionGroups", dlDetails);
        Hashtable distributionGroupsMembers = new Hashtable();
        Hashtable tempTableDetails_dgm = new Hashtable();
        tempTableDetails_dgm.put("TableName", "distributiongroups_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails_dgm.put("PrimaryKey", new String[]{"DIST_GUID"});

        Hashtable targetTableDetails_dgm = new Hashtable();
        targetTableDetails_dgm.put("TableName", "DistributionGroups");

        distributionGroupsMembers.put("TempTableDetails", tempTableDetails_dgm);

        Hashtable deleteHandler_dgm = new Hashtable();
        deleteHandler_dgm.put("DeleteHandlerType", "UpdateDeleteField");
        deleteHandler_dgm.put("TableName", "DistributionMembers");
        deleteHandler_dgm.put("TimeFieldName", "TIMESTAMP");
        deleteHandler_dgm.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
        deleteHandler_dgm.put("OrgID", orgId);
        targetTableDetails_dgm.put("DeleteHandler", deleteHandler_dgm);
        distributionGroupsMembers.put("TargetTableDetails", targetTableDetails_dgm);

        String[] dg_columns_update = new String[]{"DIST_GUID", "NESTED_DL_COUNT", "TOTAL_RECIPIENTS"};
        distributionGroupsMembers.put("Columns", Arrays.asList(dg_columns_update));
        distributionGroupsMembers.put("UpdateQueryCriteriaField", new String[]{"DIST_GUID"});

        retVal.put("DistributionMembers", distributionGroupsMembers);
//processing Distribution Group Members temp table details
        Hashtable dlMembers = new Hashtable();
        Hashtable tempTableDLMem = new Hashtable();
        tempTableDLMem.put("TableName", "DistributionMembers_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDLMem.put("PrimaryKey", new String[]{"DIST_MEMBER_GUID", "DIST_GUID"});

        Hashtable targetTableOrphanMbx = new Hashtable();
        targetTableOrphanMbx.put("TableName", "DistributionMembers");

        dlMembers.put("TempTableDetails", tempTableDLMem);
        dlMembers.put("TargetTableDetails", targetTableOrphanMbx);
        String[] dm_columns = new String[]{"DIST_MEMBER_ID", "DIST_MEMBER_GUID", "DIST_MEMBER_NAME", "DISTINGUISHED_NAME", "DIST_MEMBER_EMAIL", "DIST_MEMBER_TYPE",
            "DIST_GUID", "DELETED", "TIMESTAMP", "ORG_ID"
        };
        dlMembers.put("Columns", Arrays.asList(dm_columns));
        dlMembers.put("InsertOrUpdate", true);
        Hashtable dlMembersDelHndlr = new Hashtable();
        dlMembersDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
        dlMembersDelHndlr.put("TableName", "DistributionMembers");
        dlMembersDelHndlr.put("TimeFieldName", "TIMESTAMP");
        dlMembersDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
        dlMembersDelHndlr.put("OrgID", orgId);

        dlMembers.put("DeleteHandler", dlMembersDelHndlr);

        // Member rows are matched on the member and group GUID pair, the same pair used as the
        // temp table's primary key, so one member can appear under many groups.
        dlMembers.put("UpdateQueryCriteriaField", new String[]{"DIST_MEMBER_GUID", "DIST_GUID"});

        retVal.put("DistributionMembersList", dlMembers);
        return retVal;
    }

    /**
     * Order matters: the queue is registered and pre-invoked before the native callbacks push rows
     * through updateData, and post-invoke runs only after the queue reports this registration
     * complete.
     */
    public void run() {
        try {

            registrationID = qf.registerForUpdation("DistributionList");
            EmpUtil.log(2, "DLListener:run DistributionList Queue Registered: Reg ID " + registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
            getDistributionListMembers();
            // Polls every 100 ms; an interrupt is only printed, and the loop keeps waiting.
            while (!qf.isCompleted(registrationID)) {
                try {
                    Thread.sleep(100);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
            // On success the DistributionGroups table name is passed to post-invoke, whereas both
            // failure paths pass true.
            qf.queuePostInvoke(registrationID, "DistributionGroups");
            qf.deRegister(registrationID);
            isCompleted = true;
            EmpUtil.log(2, "DLListener:run DistributionList Ends");
        } catch (NativeException ne) {
            Hashtable hash = ne.getCriticalError();
            String moduleName = (String) hash.get("MODULE_NAME");
            String apiName = (String) hash.get("API_NAME");
            String errorCode = (String) hash.get("ERROR_CODE");
            qf.queuePostInvoke(registrationID, true);
            qf.deRegister(registrationID);
            isCompleted = true;
            me = ModuleExceptionFactory.getException("DistributionGroup", moduleName, apiName, errorCode, null, null, orgId);
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // registerForUpdation itself may have thrown and left the ID null, in which case there
            // is nothing to post-invoke or release.
            if (registrationID != null) {
                qf.queuePostInvoke(registrationID, true);
                qf.deRegister(registrationID);
            }
            me = new DistributionGroupModuleException(-1, -1, 0);
            isCompleted = true;
        }
    }

    /**
     * Makes either one native call against the global catalog, or one call per configured domain
     * of this org using that domain's valid controller. All calls share one NativeException, read
     * under the GroupMembersGathering key.
     */
    public void getDistributionListMembers() throws Exception {
        NativeException ne = new NativeException();
        String severity = null;
        if ("true".equalsIgnoreCase(isGcDecider)) {
            EmpUtil.log(2, "DLListener:run DistributionList GCBased Collection");
            getDistributionListMembers(gc, gatheringServer, domainCredentials, this, ne);
        } else {
            EmpUtil.log(2, "DLListener:run DistributionList Domain Based Collection");
            DataObject domainList = DomainUtil.getConfiguredDomain();
            // Only Domains rows whose ORG_ID matches this listener's org are visited.
            Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0);
            Iterator iterator = domainList.getRows("Domains", c);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                this.gatheringServer = DataCollectionUtil.getValidDCName((Long) r.get("DOMAIN_ID"));
                // A domain with no valid controller is logged and skipped rather than failing the
                // whole run.
                if (this.gatheringServer == null) {
                    EmpUtil.log(2, "DLListener:Domain Based Collection Error - valid DC not found : " + r.get("DOMAIN_ID"));
                } else {
                    getDistributionListMembers(gc, gatheringServer, domainCredentials, this, ne);
                    severity = ne.getSeverityLevel("GroupMembersGathering");
                    // In domain mode a SEVERE result is logged and the exception is replaced with
                    // a fresh one. This way one failing domain does not stop the remaining
                    // domains.
                    if ((severity != null) && ((String) severity).equals("SEVERE")) {
                        EmpUtil.log(2, "DLListener:Domain Based Collection Error - " + r.get("DOMAIN_ID") + ":" + ne);
                        ne = new NativeException();
                    }
                }
            }
        }
        // Throws when the shared exception is SEVERE after collection, which in GC mode reflects
        // the single call; run catches it as a NativeException.
        severity = ne.getSeverityLevel("GroupMembersGathering");
        if ((severity != null) && ((String) severity).equals("SEVERE")) {
            throw ne;
        }
    }

    @Override
    public String getDependencyType() {
        return null;
    }

}
