/*
 * Prepares public-folder admin permissions for loading. process groups the batch by registration
 * ID. Then, for each process type in that registration's pre-invoke details, it calls
 * pfAdminPermissionProcess with the same group and that type's details. pfAdminPermissionProcess
 * sets the folder ID, timestamp and PERM_ID on each item in place, writes the resolved items to
 * the temporary table named in the details with a replacing dump, and passes them to the inherited
 * queueNotificationListener.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.PFAdminPermissionFileDump;
import com.calvodex.erp.server.gathering.PFAdminPermission;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PFAdminPermissionQueue extends AbstractQueue{

    @Override
    public void process(ArrayList items) {
        // Maps each registration ID to its PFAdminPermission items. Lists are created on first
        // use, so each holds at least one item, and a null registration ID makes Hashtable throw
        // into the outer catch.
        Hashtable registrationIdDataMAP = new Hashtable();

        try {
        	EmpUtil.log(2, "PFAdminPermissionQueue:: process() starts ");
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                PFAdminPermission pf = (PFAdminPermission) iterator.next();
                ArrayList pfArrayList = (ArrayList) registrationIdDataMAP.get(pf.getRegistrationID());
                if (pfArrayList == null)
                    pfArrayList = new ArrayList();
                pfArrayList.add(pf);
                registrationIdDataMAP.put(pf.getRegistrationID(), pfArrayList);
            }

            Enumeration enumerateRegistrationIdDataMAP = registrationIdDataMAP.keys();
            while (enumerateRegistrationIdDataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerateRegistrationIdDataMAP.nextElement();
                EmpUtil.log(2, "PFAdminPermissionQueue:: process() - registrationID : " + registrationID);
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);

                Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
                while(enumeratePreInvokeInfo.hasMoreElements()){

                    String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();

                    Hashtable valueProcessDetails = (Hashtable)preInvokeInfo.get(keyProcessType);
                    // Each call has its own catch, so a failure for one process type does not stop
                    // the other types or registrations.
                    try {
                        pfAdminPermissionProcess((ArrayList) registrationIdDataMAP.get(registrationID), valueProcessDetails);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The group is removed only after every process type has run, because each call
                // reads the group from the map.
                registrationIdDataMAP.remove(registrationID);
            }
            EmpUtil.log(2, "PFAdminPermissionQueue:: process() ends ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Items whose source key is not in the public-folder cache are skipped. A permission already
     * in the cache reuses its PERM_ID. Any other permission gets a new ID, generated through a row
     * in a local DataObject that this method uses only for that. Exceptions propagate to process(),
     * which prints them and goes on with the remaining groups.
     */
    public void pfAdminPermissionProcess(ArrayList list, Hashtable processDetails) throws Exception {
        EmpUtil.log(2, "PFAdminPermissionQueue::pfAdminPermissionProcess() begins ");
        EmpUtil.log(2, "PFAdminPermissionQueue::pfAdminPermissionProcess() - count : " + list.size());

        ArrayList PFAdminPermissionToProcess = new ArrayList();
        CacheManager cm = CacheManager.getInstance();

        Iterator publicFolderIterator = list.iterator();
        DataObject dataObj = null;
        dataObj = CommonUtil.getPersistence().constructDataObject();

        while (publicFolderIterator.hasNext()){
            PFAdminPermission pf = (PFAdminPermission) publicFolderIterator.next();

            // The folder key is the source key and the org ID joined by '|**|'. For example,
            // source key "AB12" in org 3 is looked up as "AB12|**|3".
            Object pfID = cm.getCacheValue("PublicFolderPropertiesCache", pf.getsourcekey() + "|**|"+ pf.getOrgID(), "PUBLIC_FOLDER_ID");
            if (pfID != null){
                pf.setPublicFolderID((Long) pfID);
                // The time is taken per item, so items in one batch can carry different
                // timestamps.
                String dateTime = TimeUtil.getCurrentDateTime();
                pf.setTimestamp(dateTime);

                // A permission is identified by folder ID, org ID, access rights and user, in that
                // order, joined by '|**|'.
                Object permissionID = cm.getCacheValue("PFAdminPermissionCache", pf.getPublicFolderID()+"|**|"+pf.getOrgID()+"|**|"+pf.getAccessRights()+"|**|"+pf.getUser() , "PERM_ID");
                if(permissionID != null){
                	pf.setPermID((Long)permissionID);
                }
                else{
                Row r = new Row("PFAdminPermission");
                dataObj.addRow(r);
                DBUtil.fillGeneratedValues(r);
                // fillGeneratedValues puts the new key into the row's PERM_ID, which is read back
                // here.
                Long permID = (Long)r.get("PERM_ID");
                pf.setPermID(permID);
                }
                PFAdminPermissionToProcess.add(pf);
            }
        }
        // The dump is skipped when no item resolved to a folder, but the notification below still
        // runs.
        if(PFAdminPermissionToProcess.size() != 0){
        	Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
        	PFAdminPermissionFileDump pfFileDump = new PFAdminPermissionFileDump((String)tempTableDetails.get("TableName"));
        	pfFileDump.writeData(PFAdminPermissionToProcess,(List)processDetails.get("Columns"));
        	pfFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE,null);
        }

        // The listener is called even when the list is empty, and it receives the same objects
        // that were just written.
        queueNotificationListener.actionPerformed(null,PFAdminPermissionToProcess,null);
        EmpUtil.log(2, "PFAdminPermissionQueue::pfAdminPermissionProcess() ends");
    }
}
