/*
 * Runs as a thread, started by the constructor, that loads Active Directory users for one
 * organization into the ADUsers table through the QueueFactory queue. run registers under
 * "ADUsers" and describes a temp-table merge. It then has ADSyncHandler synchronize "aduser"
 * objects for each configured domain of the org, choosing full or incremental sync per domain.
 * Users arriving through updateData or addRow are stamped with the org and registration ID and
 * queued, while updateRow writes attribute changes straight into existing rows matched by GUID.
 * registrationID is set in run before syncing starts, so the callbacks rely on that registration
 * having happened first.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSyncHandler;
import com.calvodex.ads.fw.adsync.ADSyncInterface;
import com.calvodex.erp.server.gathering.User;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.OUUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.StringUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
  * Listener class to update details about users in AD
  */
public class  ADUsersListener extends Thread  implements NativeListener{

    /**
     * Null until run registers with the queue; the error path in run post-invokes and deregisters
     * only when this is non-null.
     */
    private Long registrationID = null;
    private QueueFactory qf = null;
    private String gc = null;
    private Long orgId = null;
    private Properties domainCredentials = null;
    /**
     * Becomes true only after the queue reports this registration finished.
     */
    private boolean isCompleted = false;
    private String isGcDecider = "true";
    /**
     * Recomputed for every domain in run and handed to the sync implementation before that domain
     * is synchronized.
     */
    private boolean isFullSync = true;
    /**
     * Kept after getPreInvokeDetails so run can pass its "Users" entry to
     * CommonUtil.updatePreInvokeDetails when a domain needs a full sync.
     */
    private Hashtable retVal = null;


    private native boolean getADUsers(String gc,Properties domainCredentials,NativeListener listener);

    /**
     * Calls start as its last step, so run may begin before the caller continues; every field run
     * reads is assigned before that.
     */
    public ADUsersListener(String gc,Properties domainCredentials, long orgID) {
        qf = QueueFactory.getInstance();
        this.gc = gc;

        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        this.start();
    }


    /**
     * Expects a User and fails with ClassCastException for anything else.
     */
    public void updateData(Object data) {
        User user = (User)data;
        user.setOrgID(orgId);
        user.setRegistrationID(registrationID);
        qf.updateData(registrationID, user);
    }

    /**
     * Adds orgId to the caller's Properties object itself before building the User, so the caller
     * sees that key afterwards.
     */
    public void addRow(Properties properties){
        properties.put("orgId",orgId);
        User user = new User(properties);
        user.setRegistrationID(registrationID);
        qf.updateData(registrationID,user);
    }

    /**
     * Keys are user GUIDs, and only GUIDs that already have an ADUsers row are touched. Each
     * attribute is an ArrayList whose first element is used, and an absent or empty list leaves
     * the column unchanged. The exception is mail: a present but empty list sets USER_EMAIL to
     * null. Any exception is printed and the batch is not persisted, because the single
     * persistence update comes after the loop.
     */
    public void updateRow(HashMap<String,Properties> hm){
        try{
            ArrayList<String> guidList = new ArrayList<String>(hm.keySet());
            String[] userGuids = guidList.toArray(new String[guidList.size()]);
            Criteria criteria = new Criteria(Column.getColumn("ADUsers","USER_GUID"),userGuids, QueryConstants.IN );
            DataObject userDAO = CommonUtil.getPersistence().get("ADUsers",criteria);
            Iterator rowIterator = userDAO.getRows("ADUsers");
            while(rowIterator.hasNext()){
                Row row = (Row)rowIterator.next();
                Properties prop = hm.get(row.get("USER_GUID"));
                String name =  isValuePresent(prop,"sAMAccountName")?(String)((ArrayList)prop.get("sAMAccountName")).get(0):null;
                if(name!=null)
                    row.set("NAME",name);
                String displayName = isValuePresent(prop,"displayName")?(String)((ArrayList)prop.get("displayName")).get(0):null;
                if(displayName!=null)
                    row.set("USER_DISPLAY_NAME",displayName);
                if(prop.get("mail") != null ){
                    String mail = ((ArrayList)prop.get("mail")).size() == 0?null:(String)((ArrayList)prop.get("mail")).get(0);
                    row.set("USER_EMAIL",mail);
                }
                String userPrincipalName = isValuePresent(prop,"userPrincipalName")?(String)((ArrayList)prop.get("userPrincipalName")).get(0):null;
                if(userPrincipalName!=null)
                    row.set("USER_PRINCIPAL_NAME",userPrincipalName);
                String cannName = isValuePresent(prop,"canonicalName")?(String)((ArrayList)prop.get("canonicalName")).get(0):null;
                if(cannName != null){
                    row.set("CANONICAL_NAME",cannName);
                }
                String dn = isValuePresent(prop,"distinguishedName")?(String)((ArrayList)prop.get("distinguishedName")).get(0):null;
                if(dn != null){
                    row.set("DISTINGUISHED_NAME",dn);
                    // Derives the parent OU's distinguished name from the user's DN and stores the
                    // matching OU ID for this org.
                    String ouDistinguishedName = StringUtil.getOUName(dn);
                    if(ouDistinguishedName != null){
                        Long ouID = OUUtil.getInstance().getOrganizationalUnitID(ouDistinguishedName,orgId);
                        row.set("OU_ID",ouID);
                    }
                }
                // USER_TYPE is set only when at least one of these keys exists. A non-empty
                // homeMDB gives "3". When both values are present and homeMDB is empty, the result
                // is "2". When homeMDB is present alone and empty, the result is "1". When
                // targetAddress is present alone, it gives "2" if non-empty and "1" if empty. Keys
                // present with null values leave the column unchanged.
                if(prop.containsKey("homeMDB") || prop.containsKey("targetAddress")){
                    if(prop.get("homeMDB")!=null && prop.get("targetAddress")!=null){
                        if(((ArrayList)prop.get("homeMDB")).size()>0){
                            row.set("USER_TYPE",3+"");
                        }
                        else{
                            row.set("USER_TYPE",2+"");
                        }
                    }
                    else if(prop.get("homeMDB")!=null){
                        if(((ArrayList)prop.get("homeMDB")).size()>0){
                            row.set("USER_TYPE",3+"");
                        }
                        else{
                            row.set("USER_TYPE",1+"");
                        }
                    }
                    else if(prop.get("targetAddress")!=null){
                        if(((ArrayList)prop.get("targetAddress")).size()>0){
                            row.set("USER_TYPE",2+"");
                        }
                        else{
                            row.set("USER_TYPE",1+"");
                        }
                    }
                }
                // -100 marks a missing attribute. A value of "1" becomes true, and any other
                // integer becomes false. A non-numeric value throws and stops the whole batch.
                int itemp = isValuePresent(prop,"msExchBypassAudit")?Integer.parseInt((String)((ArrayList)prop.get("msExchBypassAudit")).get(0)):-100;
                if(itemp != -100){
                    boolean isByPassAudit = false;
                    if(itemp == 1){
                        isByPassAudit = true;
                    }
                    else{
                        isByPassAudit = false;
                    }
                    row.set("BYPASS_AUDITING", isByPassAudit);
                }

                userDAO.updateRow(row);
            }
            // One persistence update commits every row changed above.
            CommonUtil.getPersistence().update(userDAO);
        }
        catch(Exception e){
            e.printStackTrace();
        }
     }

    /**
     * True only for a non-null, non-empty list. A value stored as any other type fails the
     * ArrayList cast.
     */
    private boolean isValuePresent(Properties value,String columnName){
        if(value.get(columnName) != null && ((ArrayList)value.get(columnName)).size() != 0){
            return true;
        }
        return false;
    }

    /**
     * Describes, under "Users", a temp table keyed by ADUSER_ID that is merged into ADUsers by
     * insert-or-update on ADUSER_ID with the listed columns. The temp name adds the current millis
     * to a random integer, so 1000 plus 7 gives "ADUsers_temp_1007".
     */
    public Hashtable getPreInvokeDetails(){
        retVal = new Hashtable();
        Hashtable userPreInvokeDetails = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();
        tempTableDetails.put("TableName","ADUsers_temp_"+(System.currentTimeMillis()+RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey",new String[]{"ADUSER_ID"});
        userPreInvokeDetails.put("TempTableDetails",tempTableDetails);
        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName","ADUsers");
        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType","UpdateDeleteField");
        deleteHandler.put("TableName","ADUsers");
        deleteHandler.put("TimeFieldName","TIMESTAMP");
        deleteHandler.put("CurrentDateTime",TimeUtil.getCurrentDateTime());
        deleteHandler.put("OrgID",orgId);
        userPreInvokeDetails.put("TargetTableDetails",targetTableDetails);
        userPreInvokeDetails.put("UpdateQueryCriteriaField",new String[]{"ADUSER_ID"});
        userPreInvokeDetails.put("InsertOrUpdate",true);
        String[] user_columns = new String[]{"ADUSER_ID","USER_DISPLAY_NAME","NAME","USER_GUID","USER_SID","CANONICAL_NAME","USER_EMAIL","USER_TYPE","DISTINGUISHED_NAME","BYPASS_AUDITING","DOMAIN_NETBIOS_NAME","DOMAIN_ID","DELETED","TIMESTAMP","ORG_ID","USER_PRINCIPAL_NAME", "OU_ID"};
        userPreInvokeDetails.put("Columns",Arrays.asList(user_columns));
        retVal.put("Users",userPreInvokeDetails);
        return retVal;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * The order matters: register, pre-invoke, sync every domain, wait for the queue to drain,
     * post-invoke, then deregister. Post-invoke and deregister need the registration ID obtained
     * first.
     */
    public void run(){
        try{
            this.registrationID = qf.registerForUpdation("ADUsers");
            this.setName(this.getClass().getSimpleName()+"_"+orgId);
            EmpUtil.log(2 , "ADUsersListener:run ADUsers Queue Registered: Reg ID "+registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(),registrationID);
            // Loaded by reflection. The same instance receives the listener and mode, and it is
            // also passed to ADSyncHandler as imple.
            String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";
              Class classToInvoke=Class.forName(className.trim());
            ADSyncImple adsyncErp = (ADSyncImple)classToInvoke.newInstance();

           ADSyncImple imple = adsyncErp;
           // Configured domains are filtered down to this organization's rows.
           DataObject domainList =  DomainUtil.getConfiguredDomain();
           Criteria c = new Criteria(Column.getColumn("Domains","ORG_ID"),orgId,QueryConstants.EQUAL);
           Iterator iterator = domainList.getRows("Domains",c);
            while(iterator.hasNext()){
                Row r = (Row)iterator.next();
                Properties domainDetails = new Properties();
                DomainUtil.getDomainDetails((Long)r.get("DOMAIN_ID"),true,domainDetails);
                DataObject SyncDAO = null;
                // Finds the previous "aduser" sync result for this domain by its default naming
                // context.
                Criteria criteria= new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"),domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"),"aduser", QueryConstants.EQUAL));
                SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
                Row row = SyncDAO.getRow("ADSAdSyncResults");
                // A domain with no sync result gets a full sync, whatever the previous domain got.
                isFullSync = true;
                if(row != null){
                    long lastTime = (Long)row.get("FULL_REFRESHED_TIME");
                    // The domain's last full refresh time decides through CommonUtil.isFullSync
                    // whether this run is full or incremental.
                    isFullSync = CommonUtil.isFullSync(lastTime);
                }
                adsyncErp.updateListener(this,isFullSync);
                if(isFullSync){
                    // Only a full sync adjusts the shared pre-invoke details for this domain.
                    CommonUtil.updatePreInvokeDetails((Long)r.get("DOMAIN_ID"),((Hashtable)retVal.get("Users")),"ADUsers");
                }
                ADSyncHandler.synchronizeData(domainDetails,new String[]{"aduser"},false,isFullSync,false,(ADSyncInterface)imple,0, null);
            }

            // Polls every 100 ms with no timeout, so the thread waits as long as the queue is
            // still processing this registration.
            while(!qf.isCompleted(this.registrationID)){
                try{
                    this.sleep(100);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            this.isCompleted = true;
            if(this.isCompleted) {
                 qf.queuePostInvoke(this.registrationID);
            }
            else {
              qf.queuePostInvoke(this.registrationID,true);
            }
            qf.deRegister(this.registrationID);
            EmpUtil.log(2,"ADUsersListener:run Ends");

        } catch (Exception e){
            // On any failure after registration, post-invokes with the true flag and deregisters,
            // so the queue entry is not left registered.
            e.printStackTrace();
            try {
                if(this.registrationID != null) {
                    qf.queuePostInvoke(this.registrationID,true);
                    qf.deRegister(this.registrationID);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * This listener reports no dependency type.
     */
    public String getDependencyType(){
        return null;
    }
}
