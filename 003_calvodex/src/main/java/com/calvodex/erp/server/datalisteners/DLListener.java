/*
 * Gathers distribution groups and their members through a native call on its own thread and
 * streams each group into a QueueFactory registration for the "DistributionList" queue. The
 * constructor starts the thread. The run method registers, sends a three-entry layout from
 * getPreInvokeDetails and runs the collection, whose callbacks arrive through updateData. It then
 * polls until the queue is done, post-invokes against DistributionGroups and deregisters. Failures
 * become a ModuleException readable through getError, and isCompleted is set on every path so
 * pollers stop. GC_DECIDER chooses between one call against the given server and one call per
 * configured domain, each domain with its own gathering server.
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
     * registrationID is assigned only in run. updateData stamps it onto each group, which works
     * because the native call starts only after registration.
     */
    private Long registrationID; private Long orgId;
    private QueueFactory qf = null;
    private String gc = null;
    private Properties domainCredentials = null;
    private volatile boolean isCompleted = false;
    private String isGcDecider = "true";
    /**
     * Starts equal to gc. In domain-based mode it is overwritten with each domain's controller
     * name while gc keeps the constructor value, and both values go to the native call.
     */
    private String gatheringServer = null;
    /**
     * Volatile, and both catch blocks write it before setting isCompleted. A thread that sees
     * isCompleted as true and then calls getError therefore sees the recorded error.
     */
    private volatile ModuleException me = null;

    private native void getDistributionListMembers(String gc, String gatheringServer, Properties domainCredentials, NativeListener listener, NativeException ne);

    public DLListener(String gc, Properties domainCredentials, long orgID) {
        qf = QueueFactory.getInstance();
        this.gc = gc;
        this.gatheringServer = gc;
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        isGcDecider = (String)domainCredentials.get("GC_DECIDER");
        // Starts the collection thread before the constructor returns. Every field run reads is
        // set above, and Thread.start makes those writes visible.
        this.start();
    }

    /**
     * Native callback for each group. It tags the group with this registration and org before
     * queueing it.
     */
    public void updateData(Object distributionGroup) {
        DistributionGroup dg = (DistributionGroup) distributionGroup;
        dg.setRegistrationID(registrationID);
        dg.setOrgID(orgId);
        qf.updateData(registrationID, dg);
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Returns null unless run() failed.
     */
    public Object getError(){
        return me;
    }
    
    /**
     * Builds three queue entries, each with a temp table, a target table and a column list: full
     * group rows, per-group member counts, and member rows.
     */
    private Hashtable getPreInvokeDetails() {
        EmpUtil.emplog(2,"GetPreInvokeDetails Started");
        Hashtable retVal = new Hashtable();
        
        Hashtable distributionGroups = new Hashtable();
        
        Hashtable tempTableDetails = new Hashtable();
        // Each temp name adds the current millis to a fresh random integer. For example, 2000 + 3
        // gives distributionGroups_temp_2003. The three names are computed separately.
        tempTableDetails.put("TableName", "distributionGroups_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"DIST_GUID"});
        
        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "DistributionGroups");

        distributionGroups.put("TempTableDetails", tempTableDetails);

        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
        deleteHandler.put("TableName", "DistributionGroups");
        deleteHandler.put("TimeFieldName", "TIMESTAMP");
        deleteHandler.put("OrgID", orgId);
        deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());

        targetTableDetails.put("DeleteHandler", deleteHandler);
        distributionGroups.put("TargetTableDetails", targetTableDetails);
        
        // Full group row layout. DIST_GUID keys the temp table and matches updates in
        // DistributionGroups.
        String[] dg_columns = {"DIST_GUID","DISPLAY_NAME","COMMON_NAME","DIST_SID","MAIL_NICK_NAME","DISTINGUISHED_NAME","CANONICAL_NAME","DIST_EMAIL","LEGACY_EXCHANGE_DN","GROUP_TYPE","GROUP_SCOPE","GROUP_MANAGER","GROUP_OWNER","EXPANSION_SERVER_EXCH_DN","DOMAIN_ID","DELETED","TIMESTAMP","ORG_ID","CREATION_TIME","AUTH_TO_SENDTO"};
        distributionGroups.put("Columns", Arrays.asList(dg_columns));
        distributionGroups.put("UpdateQueryCriteriaField", new String[]{"DIST_GUID"});
        distributionGroups.put("InsertOrUpdate","TRUE");
        retVal.put("DistributionGroups", distributionGroups);
        
        //distributionGroupsMembers
        Hashtable distributionGroupsMembers = new Hashtable();
        // The second entry carries only DIST_GUID, the nested DL count and the total recipients
        // for DistributionGroups rows matched by DIST_GUID. It sets no InsertOrUpdate key, and its
        // delete handler names DistributionMembers.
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


        String[] dg_columns_update = {"DIST_GUID","NESTED_DL_COUNT","TOTAL_RECIPIENTS"};
        distributionGroupsMembers.put("Columns", Arrays.asList(dg_columns_update));
        distributionGroupsMembers.put("UpdateQueryCriteriaField", new String[]{"DIST_GUID"});
        retVal.put("DistributionMembers", distributionGroupsMembers);
        
        Hashtable dlMembers = new Hashtable();

        Hashtable tempTableDLMem = new Hashtable();
        tempTableDLMem.put("TableName", "DistributionMembers_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        // Members are keyed by the pair of member GUID and group GUID, so one member can appear
        // under several groups.
        tempTableDLMem.put("PrimaryKey", new String[]{"DIST_MEMBER_GUID","DIST_GUID"});
        Hashtable targetTableOrphanMbx = new Hashtable();
        targetTableOrphanMbx.put("TableName", "DistributionMembers");
        dlMembers.put("TempTableDetails", tempTableDLMem);
        dlMembers.put("TargetTableDetails", targetTableOrphanMbx);
        String[] dm_columns = {"DIST_MEMBER_ID","DIST_MEMBER_GUID","DIST_MEMBER_NAME","DISTINGUISHED_NAME","DIST_MEMBER_EMAIL","DIST_MEMBER_TYPE","DIST_GUID","DELETED","TIMESTAMP","ORG_ID"};
        dlMembers.put("Columns", Arrays.asList(dm_columns));
        dlMembers.put("InsertOrUpdate", true);

        // This delete handler goes on the entry itself rather than inside TargetTableDetails, as
        // it does in the two entries above.
        Hashtable dlMembersDelHndlr = new Hashtable();
        dlMembersDelHndlr.put("DeleteHandlerType", "UpdateDeleteField");
        dlMembersDelHndlr.put("TableName", "DistributionMembers");
        dlMembersDelHndlr.put("TimeFieldName", "TIMESTAMP");
        dlMembersDelHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
        dlMembersDelHndlr.put("OrgID", orgId);

        dlMembers.put("DeleteHandler", dlMembersDelHndlr);
        dlMembers.put("UpdateQueryCriteriaField", new String[]{"DIST_MEMBER_GUID","DIST_GUID"});

        retVal.put("DistributionMembersList", dlMembers);
        
        return retVal;
    }

    public void run() {
        try {
            registrationID = qf.registerForUpdation("DistributionList");
            EmpUtil.log(2, "DLListener:run DistributionList Queue Registered: Reg ID " + registrationID);

            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
            getDistributionListMembers();
            
            // Polls every 100 ms until the queue has handled everything updateData pushed. An
            // interrupted sleep is printed and the wait continues.
            while (!qf.isCompleted(registrationID)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On success, post-invoke is given the DistributionGroups name, while the failure
            // paths pass true instead.
            qf.queuePostInvoke(registrationID, "DistributionGroups");
            qf.deRegister(registrationID);
            isCompleted = true;
            EmpUtil.log(2, "DLListener:run DistributionList Ends");

        } catch (NativeException ne) {
            // The critical error supplies the module, API and error code that the factory turns
            // into a DistributionGroup module exception for getError.
            Hashtable hash = ne.getCriticalError();
            String moduleName = (String) hash.get("MODULE_NAME");
            String apiName = (String) hash.get("API_NAME");
            String errorCode = (String) hash.get("ERROR_CODE");

            qf.queuePostInvoke(registrationID, true);
            qf.deRegister(registrationID);
            me = ModuleExceptionFactory.getException("DistributionGroup",moduleName,apiName,errorCode,null,null,orgId);
            isCompleted = true;
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Registration may itself have failed, leaving the ID null. Cleanup is then skipped,
            // but a generic DistributionGroupModuleException is still recorded.
            if (registrationID != null) {
                qf.queuePostInvoke(registrationID, true);
                qf.deRegister(registrationID);
            }
            me = new DistributionGroupModuleException(-1, -1, 0);
            isCompleted = true;
        }
    }

    public void getDistributionListMembers() throws Exception {
        NativeException ne = new NativeException();
        String severity = null;
        // Only the value "true", in any letter case, selects one server-wide call. Any other value
        // walks this org's configured domains.
        if(isGcDecider.equalsIgnoreCase("true")){
            EmpUtil.log(2,"DLListener:run DistributionList GCBased Collection");
            getDistributionListMembers(gc, gatheringServer, domainCredentials, this, ne);
        }else{
            EmpUtil.log(2,"DLListener:run DistributionList Domain Based Collection");
            DataObject domainList = DomainUtil.getConfiguredDomain();
            // Limits the configured domains to rows of Domains filtered on ORG_ID against this
            // listener's org.
            Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,0);
            Iterator iterator = domainList.getRows("Domains",c);
            while(iterator.hasNext()) {
                Row r = (Row) iterator.next();
                // A domain with no usable controller name is logged and skipped, so collection
                // goes on for the remaining domains.
                gatheringServer = DataCollectionUtil.getValidDCName((Long)r.get("DOMAIN_ID"));
                if(gatheringServer == null){
                    EmpUtil.log(2,"DLListener:Domain Based Collection Error - valid DC not found : "+r.get("DOMAIN_ID"));
                    continue;
                }
                getDistributionListMembers(gc, gatheringServer, domainCredentials, this, ne);
                severity = ne.getSeverityLevel("GroupMembersGathering");
                // A severe GroupMembersGathering error for one domain is logged and the holder is
                // replaced. Later domains still run, and that error is not rethrown below.
                if(severity!=null && severity.equals("SEVERE")){
                    EmpUtil.log(2,"DLListener:Domain Based Collection Error - "+r.get("DOMAIN_ID")+":"+ne);
                    ne = new NativeException();
                }
            }
        }
        // After the server-wide call, or after the last domain, a severe error left in the holder
        // is thrown. run then records it through its NativeException path.
        severity = ne.getSeverityLevel("GroupMembersGathering");
        if(severity!=null && severity.equals("SEVERE"))
        {
            throw ne;
        }
    }

    public String getDependencyType(){
        return  null;
    }
}
