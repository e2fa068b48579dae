/*
 * Groups incoming PublicFolder records by registration ID. Then, for each process type in that
 * registration's pre-invoke info, it gives each folder a domain ID and a public folder ID and
 * dumps the folders to the temporary table named for that type. A folder whose GUID is not yet
 * cached gets a new PublicFolders row, and the generated ID from that row is used. After each run
 * the registered notification listener receives the processed list. A failure for one registration
 * is printed and does not stop the others.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.PublicFolderFileDump;
import com.calvodex.erp.server.gathering.PublicFolder;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PublicFolderQueue extends AbstractQueue {

    @Override
    public void process(ArrayList cl) {
        //sort by reg_ID
        Hashtable registrationID_DataMAP = new Hashtable();
        try {
            Iterator iterator = cl.iterator();
            while (iterator.hasNext()) {
                PublicFolder pf = (PublicFolder) iterator.next();
                // Builds one list per registration ID, keeping input order within each group.
                ArrayList pf_arrayList = (ArrayList) registrationID_DataMAP.get(pf.getRegistrationID());
                if (pf_arrayList == null) {
                    pf_arrayList = new ArrayList();
                }
                pf_arrayList.add(pf);
                registrationID_DataMAP.put(pf.getRegistrationID(), pf_arrayList);
            }
            Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP.keys();
            while (enumerate_registrationID_DataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerate_registrationID_DataMAP.nextElement();
                // This inner try isolates each registration: a failure is printed, the group is
                // still removed below, and the loop goes on with the next ID.
                try {
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);

                Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
                // The same folder list is processed once per process type. With two types, each
                // folder is looked up, stamped and dumped twice, once into each type's table.
                while (enumerate_preInvokeInfo.hasMoreElements()) {
                    String key_processType = (String) enumerate_preInvokeInfo.nextElement();
                    Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);
                    pfPropertiesProcess((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                registrationID_DataMAP.remove(registrationID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * processDetails is the entry for a single process type and must carry "TempTableDetails" with
     * a "TableName" and a "Columns" list. Exceptions propagate to process, which prints them.
     */
    public void pfPropertiesProcess(ArrayList list, Hashtable processDetails) throws Exception {
        EmpUtil.log(2, "PublicFolderQueue:" + "process stars" + " count=" + list.size());
        List<PublicFolder> publicFolders_toProcess = new ArrayList<PublicFolder>();
        String dateTime = TimeUtil.getCurrentDateTime();
        CacheManager cm = CacheManager.getInstance();
        Iterator publicFolder_Iterator = list.iterator();
        DataObject dataObj = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Domains"));
        sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
        sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
        sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
        // All domains are read once per call and then matched in memory for every folder.
        DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);
        dataObj = CommonUtil.getPersistence().constructDataObject();
        while (publicFolder_Iterator.hasNext()) {
            PublicFolder pf = (PublicFolder) publicFolder_Iterator.next();
            Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), pf.getDomainName(), 0, false);
            // Matches on both domain DN and org ID, so the same DN under another organisation
            // gives no row. In that case the domain ID is not set and only an error is logged.
            c = c.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), pf.getOrgID(), 0));
            Row row = domainDO.getRow("Domains", c);
            if (row != null) {
                pf.setDomainID((Long) row.get("DOMAIN_ID"));
            } else {
                EmpUtil.log(3, "Error retrieving Domain Id for the PublicFolder - " + pf.getDisplayName());
            }
            // The GUID is lowercased for the cache key, so cached entries must be stored under
            // lowercase GUIDs to be found.
            Object pf_id = cm.getCacheValue("PublicFolderGUIDCache", pf.getGuid().toLowerCase(), "PUB_FOLDER_ID");
            pf.setDateTime(dateTime);
            pf.setDeleted(0);
            if (pf_id != null) {
                pf.setPublicFolderID((Long) pf_id);
            } else {
                Row r = new Row("PublicFolders");
                r.set("PUB_FOLDER_GUID", pf.getGuid());
                r.set("PUB_FOLDER_DISPLAY_NAME", pf.getDisplayName());
                r.set("PUB_FOLDER_EMAIL", pf.getMail());
                r.set("LEGACY_EXCHANGE_DN", pf.getLegacyExchDN());
                r.set("PUB_FOLDER_HOMEMDB", pf.getHomeMDB());
                dataObj.addRow(r);
                // The new ID is read back from the row after DBUtil.fillGeneratedValues, so every
                // folder in the batch ends up with a public folder ID, whether it was cached or
                // new.
                DBUtil.fillGeneratedValues(r);
                Long generated_pf_id = (Long) r.get("PUB_FOLDER_ID");
                pf.setPublicFolderID(generated_pf_id);
            }
            publicFolders_toProcess.add(pf);
        }
        if (publicFolders_toProcess.size() != 0) {
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            PublicFolderFileDump pfFileDump = new PublicFolderFileDump((String) tempTableDetails.get("TableName"));
            pfFileDump.writeData(publicFolders_toProcess, (List) processDetails.get("Columns"));
            pfFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
        }
        // Listeners are notified even when the list is empty.
        queueNotificationListener.actionPerformed(null, publicFolders_toProcess, null);
        EmpUtil.log(2, "PublicFolderQueue:" + "process ends");
    }
}
