/*
 * Runs as its own thread to sync the public folder objects of one organization into the
 * PublicFolders table through the shared QueueFactory. The constructor stores the server name gc,
 * the credentials and the org ID, then starts the thread. run registers with the queue and hands
 * it the table setup from getPreInvokeDetails. It then asks ADSyncHandler to sync public folders
 * for each configured domain of the org, with this object as the listener. updateData and addRow
 * push PublicFolder records tagged with the registration ID into the queue, while updateRow edits
 * existing rows directly. isCompleted turns true once run ends, on success or failure.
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
import com.calvodex.erp.server.gathering.PublicFolder;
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
import java.util.logging.Logger;

public class PublicFolderListener extends Thread implements NativeListener {

    /**
     * Assigned in run by queue registration and stamped on every record queued by updateData and
     * addRow; it stays null until then, so those callbacks depend on run having registered first.
     */
    private Long registrationID;
    private Long orgId;
    private QueueFactory qf = null;
    private String gc = null;
    private Properties domainCredentials = null;
    /**
     * Set true on each exit path of run and read through isCompleted.
     */
    private boolean isCompleted = false;
    private static Logger logger = Logger.getLogger("ADSLogger");
    private static HashMap<String, String> objectTypeTableMap = new HashMap<String, String>();
    private static HashMap<String, HashMap> tablecolumnMap = new HashMap<String, HashMap>();
    private static HashMap<String, ArrayList<String>> tableUniqueColumns = new HashMap<String, ArrayList<String>>();
    private boolean isFirstTime = false;
    /**
     * Recomputed for each domain in run, so after the loop it holds the value for the last domain
     * processed.
     */
    private boolean isFullSync = true;
    /**
     * Table setup built by getPreInvokeDetails; run reads its PublicFolders entry again for full
     * syncs, so getPreInvokeDetails must run before the domain loop.
     */
    private Hashtable retVal;

    private native void getPublicFoldersInfo(String server, Properties domainCredentials, NativeListener nl, NativeException error);

    public PublicFolderListener(String gc, Properties domainCredentials, long orgID, boolean isFirstTime) {
        qf = QueueFactory.getInstance();
        this.gc = gc;
        this.orgId = orgID;
        this.domainCredentials = domainCredentials;
        this.isFirstTime = isFirstTime;
        // Starting the thread last means run sees every field already assigned.
        start();
    }

    public void updateData(Object data) {
        // The argument must be a PublicFolder; its org and registration IDs are overwritten before
        // it is queued.
        PublicFolder pf = (PublicFolder) data;
        pf.setOrgID(orgId);
        pf.setRegistrationID(registrationID);
        qf.updateData(registrationID, pf);
    }

    public void addRow(Properties prop) {
        try {
            // The org ID is written into the caller's Properties object itself before the
            // PublicFolder is built; any failure is printed and that record is dropped.
            prop.put("orgId", orgId);
            PublicFolder pf = new PublicFolder(prop);
            pf.setRegistrationID(registrationID);
            qf.updateData(registrationID, pf);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateRow(HashMap<String, Properties> hm) {
        try {
            // The map keys are folder GUIDs and become the IN list, so one query loads only the
            // matching PublicFolders rows.
            ArrayList<String> strList = new ArrayList(hm.keySet());
            String[] str = strList.toArray(new String[strList.size()]);
            Criteria criteria = new Criteria(Column.getColumn("PublicFolders", "PUB_FOLDER_GUID"), str, QueryConstants.IN);
            DataObject mailboxDAO = CommonUtil.getPersistence().get("PublicFolders", criteria);
            Iterator rowIterator = mailboxDAO.getRows("PublicFolders");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                // Each attribute value arrives as a list and only its first element is used; a
                // missing attribute leaves the stored column unchanged.
                Properties prop = hm.get(row.get("PUB_FOLDER_GUID"));
                String pub_folder_display_name = (isValuePresent(prop, "displayName")) ? (String) ((ArrayList) prop.get("displayName")).get(0) : null;
                if (pub_folder_display_name != null) {
                    row.set("PUB_FOLDER_DISPLAY_NAME", pub_folder_display_name);
                }
                String pub_folder_email = (isValuePresent(prop, "mail")) ? (String) ((ArrayList) prop.get("mail")).get(0) : null;
                if (pub_folder_email != null) {
                    row.set("PUB_FOLDER_EMAIL", pub_folder_email);
                }
                String pub_folder_homemdb = (isValuePresent(prop, "homeMDB")) ? (String) ((ArrayList) prop.get("homeMDB")).get(0) : null;
                if (pub_folder_homemdb != null) {
                    row.set("PUB_FOLDER_HOMEMDB", pub_folder_homemdb);
                }
                // For distinguishedName, "-1" stands for absent instead of null; when the name is
                // present it also sets OU_ID from the OU part of the name, and OU_ID is left
                // unchanged if no OU name is derived.
                String temp = (isValuePresent(prop, "distinguishedName")) ? (String) ((ArrayList) prop.get("distinguishedName")).get(0) : "-1";
                if (temp != "-1") {
                    row.set("DISTINGUISHED_NAME", temp);
                    String ouDistinguishedName = StringUtil.getOUName(temp);

                    if (ouDistinguishedName != null) {
                        Long ouID = OUUtil.getInstance().getOrganizationalUnitID(ouDistinguishedName, orgId);
                        row.set("OU_ID", ouID);
                    }
                }
                // Changed rows collect in the DataObject and are written by the single update
                // after the loop; any exception abandons the whole batch and is only printed.
                mailboxDAO.updateRow(row);
            }
            CommonUtil.getPersistence().update(mailboxDAO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the key is absent or maps to null; an empty list still counts as
     * present.
     */
    private boolean isValuePresent(Properties value, String columnName) {
        if (value.get(columnName) == null) {
            return false;
        }
        return true;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public Hashtable getPreInvokeDetails() {
        // Replaces the shared retVal on every call. The temp table suffix is current millis plus a
        // random integer, so 1000 and 42 give PublicFolders_temp_1042, which makes name clashes
        // between runs unlikely.
        retVal = new Hashtable();
        Hashtable pfPreInvokeDetails = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();

        tempTableDetails.put("TableName", "PublicFolders_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"PUB_FOLDER_GUID"});
        pfPreInvokeDetails.put("TempTableDetails", tempTableDetails);

        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "PublicFolders");

        Hashtable deleteHandler = new Hashtable();
        deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
        deleteHandler.put("TableName", "PublicFolders");
        deleteHandler.put("TimeFieldName", "TIMESTAMP");
        deleteHandler.put("OrgID", orgId);
        deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());

        pfPreInvokeDetails.put("TargetTableDetails", targetTableDetails);

        // PUB_FOLDER_GUID is both the temp table key and the match field for updates.
        pfPreInvokeDetails.put("UpdateQueryCriteriaField", new String[]{"PUB_FOLDER_GUID"});
        String[] pf_columns = {"PUB_FOLDER_ID", "PUB_FOLDER_GUID", "PUB_FOLDER_DISPLAY_NAME", "PUB_FOLDER_EMAIL", "LEGACY_EXCHANGE_DN", "PUB_FOLDER_HOMEMDB", "DELETED",
            "TIMESTAMP", "ORG_ID", "DISTINGUISHED_NAME", "OU_ID", "DOMAIN_ID"
        };
        pfPreInvokeDetails.put("InsertOrUpdate", true);
        pfPreInvokeDetails.put("Columns", Arrays.asList(pf_columns));
        retVal.put("PublicFolders", pfPreInvokeDetails);
        return retVal;
    }

    public void run() {
        try {
            // Registration must come first, since the table setup and every queued record are
            // keyed by this ID.
            registrationID = qf.registerForUpdation("PublicFolder");
            setName(getClass().getSimpleName() + "_" + orgId);
            EmpUtil.log(2, "PublicFolderListener:run PublicFolder Queue Registered: Reg ID " + registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
            // The sync implementation is created by reflection and needs a no-argument
            // constructor; adsyncErp and imple refer to the same instance.
            String className = "com.calvodex.erp.server.datalisteners.ADSyncImple";
            Class classToInvoke = Class.forName(className.trim());
            ADSyncImple adsyncErp = (ADSyncImple) (classToInvoke.newInstance());
            ADSyncImple imple = adsyncErp;
            DataObject domainList = DomainUtil.getConfiguredDomain();
            // Only Domains rows of this org are synced, one after another in this thread.
            Criteria c = new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, QueryConstants.EQUAL);
            Iterator iterator = domainList.getRows("Domains", c);
            while (iterator.hasNext()) {
                Row r = (Row) iterator.next();
                Properties domainDetails = new Properties();
                DomainUtil.getDomainDetails(((Long) r.get("DOMAIN_ID")).longValue(), true, domainDetails);
                DataObject SyncDAO = null;
                // The previous sync result is looked up by the domain's default naming context and
                // the publicfolder object type.
                Criteria criteria = new Criteria(Column.getColumn("ADSAdSyncResults", "BASE_DN"), domainDetails.get("DEFAULT_NAMING_CONTEXT"), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSAdSyncResults", "OBJECT_TYPE"), "publicfolder", QueryConstants.EQUAL));
                SyncDAO = CommonUtil.getPersistence().get("ADSAdSyncResults", criteria);
                Row row = SyncDAO.getRow("ADSAdSyncResults");
                // With no earlier sync result for a domain, a full sync is done for that domain.
                isFullSync = true;
                if (row != null) {
                    // When an earlier result exists, CommonUtil.isFullSync decides from
                    // FULL_REFRESHED_TIME whether this run must be full.
                    long lastTime = ((Long) row.get("FULL_REFRESHED_TIME")).longValue();
                    isFullSync = CommonUtil.isFullSync(lastTime);
                }
                // Before each domain's sync, the implementation receives this listener and the
                // full-sync choice for that domain.
                adsyncErp.updateListener(this, isFullSync);
                if (isFullSync) {
                    // A full sync also amends the PublicFolders setup in retVal for this domain
                    // ID.
                    CommonUtil.updatePreInvokeDetails(((Long) r.get("DOMAIN_ID")).longValue(), (Hashtable) retVal.get("PublicFolders"), "PublicFolders");
                }
                ADSyncHandler.synchronizeData(domainDetails, new String[]{"publicFolder"}, false, isFullSync, false, (ADSyncInterface) imple, 0, null);
            }
            // Polls every 100 ms until the queue reports this registration done; an interrupted
            // sleep is printed and polling goes on.
            while (!qf.isCompleted(registrationID)) {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Post-invoke and deregistration happen only after the queue has drained, and
            // isCompleted is set last.
            qf.queuePostInvoke(registrationID);
            qf.deRegister(registrationID);
            isCompleted = true;
            EmpUtil.log(2, "PublicFolderListener:run ends");
        } catch (NativeException ne) {
            // Failure paths pass true to queuePostInvoke, unlike the normal path.
            qf.queuePostInvoke(registrationID, true);
            qf.deRegister(registrationID);
            isCompleted = true;

            ne.printStackTrace();
        } catch (Exception e) {
            // The null check covers failures thrown before registration returned an ID.
            if (registrationID != null) {
                qf.queuePostInvoke(registrationID, true);
                qf.deRegister(registrationID);
            }
            isCompleted = true;
            e.printStackTrace();
        }
    }

    /**
     * The native call reports errors into ne instead of throwing; only a SEVERE level under
     * PublicFolderGathering is rethrown, and lesser levels pass silently.
     */
    public void getPublicFoldersInfo() throws Exception {
        NativeException ne = new NativeException();
        this.getPublicFoldersInfo(gc, domainCredentials, this, ne);
        String severity = ne.getSeverityLevel("PublicFolderGathering");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }
    }

    public String getDependencyType() {
        return null;
    }
}
