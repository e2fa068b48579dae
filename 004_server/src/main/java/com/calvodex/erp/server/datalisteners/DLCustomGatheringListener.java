/*
 * Gathers custom attributes of distribution groups for one organisation on a thread of its own and
 * feeds them through a QueueFactory registration into the DistributionGroups table. The
 * constructor stores its inputs and starts the thread, and run does the work. run registers with
 * the queue, sends a description of a temporary table keyed by DIST_GUID, and then syncs each of
 * the organisation's domains through ADSyncHandler with an ADSyncImple that points back at this
 * listener. Records come back through updateData or addRow, which stamp the registration and org
 * IDs and queue them. run then waits for the queue to drain, post-invokes and deregisters, and
 * sets isCompleted on success and in both exception handlers.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DLCustomGatheringListener extends Thread implements NativeListener
{

    private QueueFactory qf = null;
    private Long registrationID;
    private String gc = null;
    private Long orgId;
    private Properties domainCredentials = null;
    private String gatheringServer = null;

    private native void getDistListCustomAttributes(String server, Properties credentials, ArrayList<String> attributes, NativeListener listener, NativeException ne);

    /**
     * Volatile because run sets it on this thread while other threads poll it through isCompleted.
     */
    private volatile boolean isCompleted = false;
    /**
     * Recomputed for each domain in run, either from the absence of a sync result row or from its
     * FULL_REFRESHED_TIME.
     */
    private boolean isFullSync = false;


    public DLCustomGatheringListener(String gc,Properties domainCredentials,long orgID) {
        qf = QueueFactory.getInstance();
        this.gc = gc;
        this.gatheringServer = gc;
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        // start is called last, so every field above is assigned before run reads them on the new
        // thread.
        start();
    }

    private Hashtable getPreInvokeDetails() {//ERPDistListCustomDetails

        Hashtable retVal = new Hashtable();

        // Custom attributes are looked up for category 2. If that list is empty the returned table
        // stays empty, so queuePreInvoke receives no table description.
        Long categoryId = 2L;
        ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);

        if(customAttribList.size() != 0)
        {

        Hashtable dlCustomDetails = new Hashtable();

        Hashtable dlCustomDetailsTempTable = new Hashtable();
        // The suffix is the sum of the current time in milliseconds and a random integer, not a
        // concatenation. For example, 1000 plus 5 gives the suffix 1005, so two runs are unlikely
        // to pick the same temp table name.
        dlCustomDetailsTempTable.put("TableName", "ERPDistListCustomDetails_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
        dlCustomDetailsTempTable.put("PrimaryKey", new String[]{"DIST_GUID"});


        Hashtable dlCustomDetailsTargTable = new Hashtable();
        dlCustomDetailsTargTable.put("TableName", "DistributionGroups");

        dlCustomDetails.put("TempTableDetails", dlCustomDetailsTempTable);
        dlCustomDetails.put("TargetTableDetails", dlCustomDetailsTargTable);

        // DIST_GUID is appended to the list returned by CustomAttributeUtil, so the key column
        // travels with the custom attribute columns.
        customAttribList.add("DIST_GUID");

        dlCustomDetails.put("Columns", customAttribList);
        dlCustomDetails.put("InsertOrUpdate", "TRUE");
        // With InsertOrUpdate set, rows are matched against DistributionGroups on DIST_GUID.
        dlCustomDetails.put("UpdateQueryCriteriaField",new String[] { "DIST_GUID" });

        retVal.put("ERPDistListCustomDetails",dlCustomDetails);
        }

        return retVal;

    }

    @Override
    public void updateData(Object distributionGroup){

        // Throws ClassCastException for anything that is not a DistributionGroup.
        DistributionGroup dg = (DistributionGroup)distributionGroup;

        dg.setRegistrationID(registrationID);
        dg.setOrgID(orgId);

        qf.updateData(registrationID, dg);
    }

    

    public void addRow(Properties properties) {
        // Mutates the caller's Properties so that the DistributionGroup built from them is marked
        // as coming from custom gathering.
        properties.setProperty("customGathering","true");
        DistributionGroup dg = new DistributionGroup(properties);
        dg.setRegistrationID(registrationID);
        dg.setOrgID(orgId);
        qf.updateData(registrationID, dg);

    }


    /**
     * Turns the map's keys into an IN criteria on DIST_GUID, loads the matching DistributionGroups
     * rows, and looks up each row's entry in the map by its DIST_GUID. Any exception is printed
     * and swallowed.
     */
    public void updateRow(HashMap<String,Properties> hm){
        try{
            ArrayList<String> strList = new ArrayList<String>(hm.keySet());
            String[] str = strList.toArray(new String[strList.size()]);
            Criteria criteria = new Criteria(Column.getColumn("DistributionGroups", "DIST_GUID"), str, QueryConstants.IN);

            DataObject distDAO = CommonUtil.getPersistence().get("DistributionGroups",criteria);
            Iterator rowIterator = distDAO.getRows("DistributionGroups");
            Row row;
            Properties properties;
            while(rowIterator.hasNext()){

                row = (Row) rowIterator.next();
                properties = hm.get(row.get("DIST_GUID"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    @Override
    public void run()
    {
        try {


            // The ID is assigned here on the listener thread, not in the constructor. Pre-invoke,
            // updateData and the polling loop all depend on it, so this step must come first.
            this.registrationID = this.qf.registerForUpdation("DistributionList");
            this.setName(this.getClass().getSimpleName()+"_"+ this.orgId);
            EmpUtil.log(2,"DLCustomGatheringListener:run ERPDistListCustomDetails Queue Registered: Reg ID "+this.registrationID);

            this.qf.queuePreInvoke(getPreInvokeDetails(),this.registrationID);

            String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";

               Class classToInvoke = Class.forName(className.trim());

               // ADSyncImple is loaded by name and created through its no-arg constructor. The
               // same object is later passed to ADSyncHandler as imple.
               ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();

               ADSyncImple imple = adsyncErp;



                    DataObject domainList = DomainUtil.getConfiguredDomain();
                    // Only domains whose ORG_ID equals this listener's orgId are synced.
                    Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), this.orgId, QueryConstants.EQUAL);
                    Iterator iterator = domainList.getRows("Domains", c);
                    while (iterator.hasNext())
                    {
                        Row r = (Row) iterator.next();

                        Properties domainDetails = new Properties();
                        DomainUtil.getDomainDetails(new Long(((Long) r.get("DOMAIN_ID")).longValue()), true, domainDetails);

                        DataObject SyncDAO=null;
                        // The previous sync result is keyed by the domain's DEFAULT_NAMING_CONTEXT
                        // as BASE_DN, together with the object type distgroupscustomattribute.
                        Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"),
                                                                                domainDetails.get("DEFAULT_NAMING_CONTEXT"),
                                                                                QueryConstants.EQUAL);

                            criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"),
                                                                                    "distgroupscustomattribute" ,
                                                                                    QueryConstants.EQUAL));

                            SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults",criteria);

                        Row row = SyncDAO.getRow("ADSAdSyncResults");


                        // A domain with no stored result always gets a full sync. Otherwise
                        // CommonUtil.isFullSync decides from the last full refresh time.
                        if (row == null) {
                            isFullSync = true;
                        }
                        else if (row != null){
                            long lastTime = ((Long) row.get("FULL_REFRESHED_TIME")).longValue();
                            isFullSync = CommonUtil.isFullSync(lastTime);
                        }


                        // The listener and mode must be set on adsyncErp before synchronizeData,
                        // because that same instance receives the sync callbacks.
                        adsyncErp.updateListener(this,isFullSync);

                    ADSyncHandler.synchronizeData(domainDetails,new String[] {"distgroupscustomattribute"},false,isFullSync,false, (ADSyncInterface) imple, 0,null);
                    }


    // Polls every 100 ms until the queue reports that this registration has finished. An exception
    // during sleep is printed and polling continues.
    while(!this.qf.isCompleted(this.registrationID))
{
try {
                Thread.sleep(100L);
} catch (Exception e)
{
                e.printStackTrace();
}
}

// Post-invoke runs before deRegister, so the registration still exists while the queued data is
// finalised.
this.qf.queuePostInvoke(this.registrationID);
this.qf.deRegister(this.registrationID);
this.isCompleted = true;
            EmpUtil.log(2,"DLCustomGatheringListener:run ERPDistListCustomDetails Queue Registered: Reg ID "+this.registrationID);
}
        catch (NativeException ne)
    {
        // On failure, post-invoke is called with true and the registration is released, so callers
        // polling isCompleted are not left waiting.
        qf.queuePostInvoke(registrationID, true);
        qf.deRegister(registrationID);
        isCompleted = true;
        ne.printStackTrace();
    } catch (Exception e) {
        qf.queuePostInvoke(registrationID, true);
        qf.deRegister(registrationID);
        isCompleted = true;
        e.printStackTrace();
    }
    }



    /**
     * Collects the custom LDAP attributes of "Distribution List(group)" objects through the native
     * method, one domain at a time, with this listener receiving the records. When a domain's
     * GroupsGathering severity is SEVERE, that exception is kept and a fresh one is used so later
     * domains still run. At the end the most recently kept SEVERE exception is thrown, otherwise
     * the last one if it is SEVERE.
     */
    public void getDistListCustomAttributes() throws Exception
    {
        NativeException ne = new NativeException();
        NativeException severeError = null;
        String severity = null;

        String objectClass = "Distribution List(group)";

        ArrayList<String> customLdapList = CustomAttributeUtil.getCustomLdapList(objectClass);
        if(customLdapList.size() > 0)
        {
        // objectGUID is added so each returned record carries the group's identifier.
        customLdapList.add("objectGUID");
        EmpUtil.log(2,"DLCustomGatheringListener:run DL Domain Based Collection - CustomAttribute");
        DataObject domainList = DomainUtil.getConfiguredDomain();
            Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), this.orgId, QueryConstants.EQUAL);
            Iterator iterator = domainList.getRows("Domains", c);
            while (iterator.hasNext()) {
            Row r = (Row) iterator.next();

                // The gathering server is replaced by a valid DC for each domain. A domain with no
                // valid DC is logged and skipped.
                this.gatheringServer = DataCollectionUtil.getValidDCName((Long) r.get("DOMAIN_ID"));

                if (gatheringServer != null) //PRE-req check if DC is null
                {
                    getDistListCustomAttributes(gatheringServer,this.domainCredentials,customLdapList,(NativeListener)this,ne);

                    severity = ne.getSeverityLevel("GroupsGathering");
                    if(severity != null && severity.equals("SEVERE"))
                        {
                            EmpUtil.log(2,"DLCustomGatheringListener:Domain Based Collection Error - CustomAttribute - "+r.get("DOMAIN_ID")+":"+ne);
                            severeError = ne;
                            ne = new NativeException();
                        }
                } else
                {

                    EmpUtil.log(2,"DLCustomGatheringListener:Domain Based Collection Error - valid DC not found - CustomAttribute: "+r.get("DOMAIN_ID"));
                }
            }
        }
        if(severeError != null)
            throw severeError;
        severity = ne.getSeverityLevel("GroupsGathering");

            if(severity != null && severity.equals("SEVERE"))
            throw ne;

    }

    @Override
    public String getDependencyType() {
        // Declares no dependency type.
        return null;
    }

}
