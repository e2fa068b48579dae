/*
 * Prepares public-folder client permissions for loading, one row per access right. process groups
 * the batch by registration ID. For each process type in that registration's pre-invoke details,
 * it calls pfClientPermissionProcess with the group and that type's details.
 * pfClientPermissionProcess resolves each item's folder ID from the cache, expands the item's
 * access rights into Properties rows with generated PERM_IDs, and writes them to the named
 * temporary table in a replacing dump.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.PFClientPermissionFileDump;
import com.calvodex.erp.server.gathering.PFClientPermission;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class PFClientPermissionQueue extends AbstractQueue {

    @Override
    public void process(final ArrayList items) {
    	// Maps each registration ID to its PFClientPermission items. A null registration ID makes
    	// Hashtable throw, and the outer catch then abandons the whole batch.
    	final Hashtable registrationIdDataMAP = new Hashtable();
        try {
        	EmpUtil.log(2, "PFClientPermissionQueue:: process() starts ");
        	final Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                final PFClientPermission pf = (PFClientPermission) iterator.next();
                ArrayList pfArrayList = (ArrayList) registrationIdDataMAP.get(pf.getRegistrationID());
                if (pfArrayList == null)
                    pfArrayList = new ArrayList();
                pfArrayList.add(pf);
                registrationIdDataMAP.put(pf.getRegistrationID(), pfArrayList);
            }

            final Enumeration enumerateRegistrationIdDataMAP = registrationIdDataMAP.keys();
            while (enumerateRegistrationIdDataMAP.hasMoreElements()) {
                final Long registrationID = (Long) enumerateRegistrationIdDataMAP.nextElement();
                final Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);

                final Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
                while(enumeratePreInvokeInfo.hasMoreElements()){

                    final String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();

                    final Hashtable valueProcessDetails = (Hashtable)preInvokeInfo.get(keyProcessType);
                    // Exceptions are caught per process type, so one failing call leaves the rest
                    // of the batch running.
                    try {
                        pfClientPermissionProcess((ArrayList) registrationIdDataMAP.get(registrationID), valueProcessDetails);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The group is removed only after every process type has read it from the map.
                registrationIdDataMAP.remove(registrationID);
            }
            EmpUtil.log(2, "PFClientPermissionQueue:: process() ends ");
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No cache lookup for existing permissions: every access right gets a newly generated PERM_ID.
     * One timestamp covers the whole batch. Exceptions propagate to process(), which
     * prints them and goes on with the remaining groups.
     */
    public void pfClientPermissionProcess(final ArrayList list, final Hashtable processDetails) throws Exception {
        EmpUtil.log(2, "PFClientPermissionQueue::pfClientPermissionProcess() begins ");
        EmpUtil.log(2, "PFClientPermissionQueue::pfClientPermissionProcess() - count : " + list.size());

        final ArrayList PFClientPermissionToProcess = new ArrayList();
        Row r;
        final String dateTime = TimeUtil.getCurrentDateTime();
        final CacheManager cm = CacheManager.getInstance();

        final Iterator publicFolderIterator = list.iterator();
        DataObject dataObj = null;
        dataObj = CommonUtil.getPersistence().constructDataObject();

        while (publicFolderIterator.hasNext()){
            final PFClientPermission pf = (PFClientPermission) publicFolderIterator.next();

            // The lookup key is the source key and the org ID joined by '|**|'. An item whose
            // folder is not cached produces no rows.
            final Object pfID = cm.getCacheValue("PublicFolderPropertiesCache", pf.getsourcekey() + "|**|"+ pf.getOrgID(), "PUBLIC_FOLDER_ID");

            if (pfID != null){
                pf.setPublicFolderID((Long) pfID);
                final ArrayList<Long> accRightsId = pf.getAccessRights();

                // An item with no access rights is skipped and adds nothing to the dump.
                if(accRightsId.isEmpty()){
                    continue;
                }
                // An item with rights [3, 7] yields two rows that share folder, user, org, server
                // and timestamp. The rows differ in PERM_ID and have RIGHTS_ID 3 and 7.
                for(int i=0; i<accRightsId.size(); i++){
                    final Properties rightsProp = new Properties();
                    r = new Row("PFClientPermission");
                    dataObj.addRow(r);
                    DBUtil.fillGeneratedValues(r);
                    final Long permID = (Long)r.get("PERM_ID");
                    // The item itself is overwritten on each pass, so afterwards it holds the last
                    // right's PERM_ID and rights ID. Each Properties row keeps that pass's values
                    // as strings.
                    pf.setPermID(permID);
                    pf.setAccRightID(accRightsId.get(i));
                    pf.setTimestamp(dateTime);

                    rightsProp.put("PERM_ID", permID.toString());
                    rightsProp.put("PUBLIC_FOLDER_ID", pf.getPublicFolderID().toString());
                    // toString on a null user or server ID throws, which ends this call before
                    // anything is written.
                    rightsProp.put("USER_PFCLIENTPERMISSION", pf.getUser().toString());
                    rightsProp.put("RIGHTS_ID", accRightsId.get(i).toString());
                    rightsProp.put("ORG_ID", pf.getOrgID().toString());
                    rightsProp.put("SERVER_ID", pf.getServerID().toString());
                    rightsProp.put("TIMESTAMP",dateTime);
                    PFClientPermissionToProcess.add(rightsProp);
                }
            }
        }

        // The rows written are the Properties, not the permission objects. The column list for the
        // dump comes from the same details entry as the table name.
        if(PFClientPermissionToProcess.size() != 0){
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            PFClientPermissionFileDump pfFileDump = new PFClientPermissionFileDump((String)tempTableDetails.get("TableName"));
            pfFileDump.writeData(PFClientPermissionToProcess,(List)processDetails.get("Columns"));
            pfFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE,null);
        }

        EmpUtil.log(2, "PFClientPermissionQueue::pfClientPermissionProcess() ends");
    }
}
