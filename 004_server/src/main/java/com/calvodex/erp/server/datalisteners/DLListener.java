/*
 * Gathers distribution group membership for one organisation's domains on a thread of its own and
 * writes member rows to DistributionMembers through QueueFactory. run registers, sends a
 * temp-table description whose upserts match on DISTINGUISHED_NAME and DIST_GUID, and calls
 * getDistributionListMembers. That method chooses a full or incremental sync per domain and drives
 * ADSyncHandler with an ADSyncImple that calls back into addRow. Added members are queued, while
 * deletions go straight to persistence. Failures are turned into a ModuleException that callers
 * read through getError, and isCompleted is set on success and in both exception handlers.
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
import com.calvodex.erp.server.exception.moduleexception.DistributionGroupModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.DistributionGroupMember;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DLListener extends Thread implements NativeListener
{

    private QueueFactory qf = null;
    private Long registrationID;
    private String gc = null;
    private Long orgId;
    private Properties domainCredentials=null;
    private volatile boolean isCompleted = false;
    /**
     * Overwritten in the constructor with GC_DECIDER from the domain credentials.
     */
    private String isGcDecider = "true";
    private String gatheringServer = null;
    /**
     * Volatile because it is written on the listener thread and read by other threads through
     * getError.
     */
    private volatile ModuleException me = null;
    private boolean isFullSync = true;
    /**
     * The Deleted Objects container DN of the domain currently being synced. It is set before each
     * domain's sync and compared against member DNs with endsWith.
     */
    private String deletedOUDN=null;
    /**
     * Kept as a field so the DistributionMembers entry can be passed to
     * CommonUtil.updatePreInvokeDetails during a full sync.
     */
    private Hashtable retVal;
    /**
     * Running total of removed DNs buffered in removedMembersList. The buffer is flushed to the
     * database at 500.
     */
    private int removedMembersCount = 0;
    private HashMap<String,String[]> removedMembersList = new HashMap<String, String[]>();

    private native List<Properties> getDistributionListMembers(ArrayList<String> ldapAttributes, String server, String domainDN, Properties credentials, NativeListener listener, NativeException ne);


    public DLListener(String gc, Properties domainCredentials,long orgID) {
        qf = QueueFactory.getInstance();
        this.gc = gc;
        this.gatheringServer = gc;
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        isGcDecider = (String) domainCredentials.get("GC_DECIDER");
        // start is called last, so all fields, including isGcDecider, are set before run reads
        // them.
        start();
    }

    @Override
    public void updateData(Object distributionGroupmember){
        DistributionGroupMember dgm = (DistributionGroupMember)distributionGroupmember;
        dgm.setRegistrationID(registrationID);
        dgm.setOrgID(orgId);
        qf.updateData(registrationID, dgm);
    }



    @Override
    public boolean isCompleted() {
        return isCompleted;
    }

    public Object getError(){
        // Returns the ModuleException recorded by run, or null if none was set.
        return me;
    }

    public void updateRow(HashMap<String,Properties> hm){
    }

    public void addRow(Properties properties) throws Exception{


        // A record not flagged isDeleted whose first distinguishedName ends with the Deleted
        // Objects DN is ignored entirely.
        if(properties.get("isDeleted")==null && properties.get("distinguishedName") != null)
        {
            ArrayList distinguishedName = (ArrayList)properties.get("distinguishedName");
            String DN_STRING = (String) distinguishedName.get(0);

            if(DN_STRING.endsWith(deletedOUDN))
            {
                 return;
            }
        }

        // The first objectGUID value identifies the group for every member row built below.
        String grpguid = (String)((ArrayList)properties.get("objectGUID")).get(0);
        // members added since the last sync
        if(properties.get("member;range=1-1")!=null)
        {
            ArrayList<String> addList = (ArrayList<String>) properties.get("member;range=1-1");
            addData(addList,grpguid);
        }


        // members removed since the last sync, deleted in batches
        if(properties.get("member;range=0-0")!=null && !isFullSync)
        {
            // Removals are only buffered during an incremental sync; a full sync ignores
            // member;range=0-0.
            ArrayList RemovedList = (ArrayList)properties.get("member;range=0-0");
            String[] temp = new String[RemovedList.size()];
            for(int i=0;i<RemovedList.size();i++)
            {
                temp[i] = (String)RemovedList.get(i);
            }
            removedMembersList.put(grpguid,temp);
            removedMembersCount=removedMembersCount+RemovedList.size();
            // Removals from several groups are batched. For example, if group A removes 300 DNs
            // and group B removes 250, the count reaches 550, so one delete covers both groups and
            // the buffer starts again empty.
            if(removedMembersCount >= 500)
            {
                removeDeletedUsers();
                removedMembersCount=0;
                removedMembersList = new HashMap<String, String[]>();
            }
        }

        // A full member list replaces the group's stored members: every existing row for the GUID
        // is deleted before the listed DNs are queued, so members no longer listed do not survive.
        if(properties.get("member") != null)
        {
            removeUsers(grpguid);
            ArrayList<String> addList = (ArrayList<String>) properties.get("member");
            addData(addList,grpguid);
        }


    }

    /**
     * Builds one criteria that ORs, for each buffered group, the condition "DN in that group's
     * removed list AND DIST_GUID equals the braced GUID", then issues a single delete. Exceptions
     * are printed and swallowed.
     */
    public void removeDeletedUsers()
    {
        try
        {
            Criteria temp = null;
            for(String guid : removedMembersList.keySet())
            {
                Criteria c1 = new Criteria(Column.getColumn("DistributionMembers", "DISTINGUISHED_NAME"), removedMembersList.get(guid), QueryConstants.IN, false);
                // DIST_GUID is stored wrapped in braces, so a GUID abc is matched as {abc}.
                Criteria c2 = new Criteria(Column.getColumn("DistributionMembers", "DIST_GUID"), "{" + guid + "}", QueryConstants.EQUAL);
                Criteria deletedUsersCrit = c1.and(c2);
                if(temp == null)
                {
                    temp = deletedUsersCrit;
                }
                else
                {
                    temp = temp.or(deletedUsersCrit);
                }
            }
            CommonUtil.getPersistence().delete(temp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void removeUsers(String distguid){
        try{
            // Deletes every DistributionMembers row of the group directly, outside the queue.
            Criteria deletedUsersCrit = new Criteria(Column.getColumn("DistributionMembers", "DIST_GUID"), "{" + distguid + "}", QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(deletedUsersCrit);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void addData(ArrayList<String> addList,String grpguid){
        try{
            for(String dn : addList){

                // DNs inside the Deleted Objects container are skipped.
                if(dn.endsWith(deletedOUDN))
                    continue;

                Properties temp = new Properties();

                // Each remaining DN becomes a DistributionGroupMember built from the org ID, group
                // GUID and DN, and is queued through updateData, which also stamps the
                // registration ID.
                temp.put("orgId",orgId);
                temp.put("groupguid",grpguid);
                temp.put("distinguishedName",dn);
                DistributionGroupMember dgm = new DistributionGroupMember(temp);
                updateData(dgm);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when more than 86400000 ms (24 hours) have passed since lastTime. For example,
     * a gap of 90000000 ms gives true, and a gap of exactly 86400000 ms gives false.
     */
    public static boolean isFullSync(Long lastTime)
    {

        long curtime = System.currentTimeMillis();

        if (curtime - lastTime >  86400000L) {
            return true;
        }

        return false;
    }


    private Hashtable getPreInvokeDetails() {
            EmpUtil.emplog(2,"GetPreInvokeDetails Started");
                retVal = new Hashtable();
                Hashtable distributionmembers = new Hashtable();



                Hashtable tempTableDetails_dm = new Hashtable();
                tempTableDetails_dm.put("TableName", "DistributionMembers_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
                // The temp table is keyed by DIST_MEMBER_ID.
                tempTableDetails_dm.put("PrimaryKey", new String[]{"DIST_MEMBER_ID"});

                Hashtable targetTableDetails_dm = new Hashtable();
                targetTableDetails_dm.put("TableName", "DistributionMembers");

                distributionmembers.put("TempTableDetails", tempTableDetails_dm);

                Hashtable deleteHandler = new Hashtable();
                deleteHandler.put("DeleteHandlerType","UpdateDeleteField");
                deleteHandler.put("TableName","DistributionMembers");
                deleteHandler.put("TimeFieldName","TIMESTAMP");
                deleteHandler.put("OrgID",orgId);
                deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
                distributionmembers.put("TargetTableDetails", targetTableDetails_dm);

                String[] dm_columns = {"DIST_MEMBER_ID","DIST_MEMBER_GUID","DIST_MEMBER_NAME","DISTINGUISHED_NAME","DIST_MEMBER_EMAIL","DIST_MEMBER_TYPE","DIST_GUID","DELETED","TIMESTAMP","ORG_ID","OU_ID"};

                distributionmembers.put("Columns",Arrays.asList(dm_columns));
                // With InsertOrUpdate set, an incoming member updates the existing row that has
                // the same DISTINGUISHED_NAME and DIST_GUID pair.
                distributionmembers.put("UpdateQueryCriteriaField",new String[] { "DISTINGUISHED_NAME","DIST_GUID" });
                distributionmembers.put("InsertOrUpdate","TRUE");
                retVal.put("DistributionMembers",distributionmembers);
                return retVal;
    }

    @Override
    public void run()
    {
        try
        {
            // Registration happens on this thread before pre-invoke, because getPreInvokeDetails
            // fills retVal, which getDistributionListMembers reads later.
            this.registrationID = this.qf.registerForUpdation("DistributionList");
            this.setName(this.getClass().getSimpleName()+"_"+ this.orgId);
            EmpUtil.log(2,"DLListener:run DistributionList Queue Registered: Reg ID "+this.registrationID);

            this.qf.queuePreInvoke(getPreInvokeDetails(),this.registrationID);

             //Synchronize Group Member Info
            getDistributionListMembers();

            while(!this.qf.isCompleted(this.registrationID))
            {
                try {
                    Thread.sleep(100L);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Post-invoke names the DistributionMembers table, then the registration is released.
            this.qf.queuePostInvoke(this.registrationID,"DistributionMembers");
            this.qf.deRegister(this.registrationID);
            this.isCompleted = true;
            EmpUtil.log(2,"DLListener:run DistributionList Ends");
        } catch (NativeException ne)
        {
                    // The critical error's module, API and error code are turned into a
                    // ModuleException for the DistributionGroup module, which getError exposes.
                    Hashtable hash = ne.getCriticalError();

                    String moduleName = (String) hash.get("MODULE_NAME");
                    String apiName = (String) hash.get("API_NAME");
                    String errorCode = (String) hash.get("ERROR_CODE");

                    qf.queuePostInvoke(registrationID,true);
                    qf.deRegister(registrationID);
                    me = ModuleExceptionFactory.getException("DistributionGroup",moduleName,apiName,errorCode,null,null,orgId,null);
                    isCompleted = true;
                    ne.printStackTrace();

        } catch (Exception e) {
             e.printStackTrace();
             try {
                 // registrationID is still null if registerForUpdation itself failed, so the queue
                 // is only touched once registration has happened.
                 if (registrationID != null) {
                     qf.queuePostInvoke(registrationID, true);
                     qf.deRegister(registrationID);
                 }
             } catch (Exception ex) {
                 ex.printStackTrace();
             }
             // Any other failure is recorded as a generic DistributionGroupModuleException.
             me = new DistributionGroupModuleException(-1, -1, 0);
             isCompleted = true;
        }
    }



    /**
     * Syncs each domain of the organisation in turn for the object type distmembers, resetting
     * deletedOUDN and the sync mode for each one. A SEVERE GroupMembersGathering severity on ne at
     * the end is thrown to run's NativeException handler.
     */
    public void getDistributionListMembers() throws Exception
    {
        NativeException ne = new NativeException();
        String severity = null;

        String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";

        Class classToInvoke = Class.forName(className.trim());

        ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();

        ADSyncImple imple = adsyncErp;



        DataObject domainList = DomainUtil.getConfiguredDomain();
            Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), this.orgId, QueryConstants.EQUAL);
            Iterator iterator = domainList.getRows("Domains", c);
            while (iterator.hasNext()) {
            Row r = (Row) iterator.next();

                Properties domainDetails =new  Properties();
                DomainUtil.getDomainDetails(new Long(((Long) r.get("DOMAIN_ID")).longValue()), true , domainDetails);

                DataObject SyncDAO=null;
            Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"),
                                                                    domainDetails.get("DEFAULT_NAMING_CONTEXT"),
                                                                    QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "distmembers", QueryConstants.EQUAL));

                SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults",criteria);

            Row row = SyncDAO.getRow("ADSAdSyncResults");

                // isFullSync is reset to true for each domain and lowered only when a stored
                // FULL_REFRESHED_TIME is old enough to allow it.
                isFullSync = true;
                if(!SyncDAO.isEmpty() && row!=null)
                {
                    // CommonUtil.isFullSync decides from the stored FULL_REFRESHED_TIME whether
                    // this domain needs a full refresh.
                    long  lastTime = ((Long) row.get("FULL_REFRESHED_TIME")).longValue();
                    isFullSync = CommonUtil.isFullSync(lastTime);
                }
            deletedOUDN = "CN=Deleted Objects,"+domainDetails.get("DEFAULT_NAMING_CONTEXT");

            // adsyncErp must have this listener and mode before synchronizeData, because imple is
            // that same instance.
            adsyncErp.updateListener(this,isFullSync);

            if(isFullSync)
                CommonUtil.updatePreInvokeDetails(((Long) r.get("DOMAIN_ID")).longValue(),(Hashtable)retVal.get("DistributionMembers"),"DistributionMembers");

            ADSyncHandler.synchronizeData(domainDetails,new String[] {"distmembers"},false,isFullSync,false, (ADSyncInterface) imple, 0,null);
        }

        severity = ne.getSeverityLevel("GroupMembersGathering");
        if(severity != null && severity.equals("SEVERE"))
            throw ne;


    }



    @Override
    public String getDependencyType() {
        // Declares no dependency type.
        return null;
    }
}
