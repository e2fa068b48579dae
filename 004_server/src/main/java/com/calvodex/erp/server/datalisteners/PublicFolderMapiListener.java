/*
 * Runs as its own thread to gather public folder properties over MAPI for one organization and
 * feed them to the shared QueueFactory. The constructor stores the server, mailbox, profile and
 * login details, then starts the thread. run registers with the queue and declares three target
 * tables through getPreInvokeDetails. It then creates a MAPI profile and calls the native gatherer
 * with this instance as the listener. Each folder passed to updateData becomes a queued
 * PublicFolder record and is counted. Afterwards run normally deletes the profile, waits for the
 * queue to drain and deregisters; a critical native failure is kept as a ModuleException for
 * getError.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class PublicFolderMapiListener extends Thread implements NativeListener {

    /**
     * Null until run registers; every queued record carries it.
     */
    private Long registrationID;
    private Long orgId;
    private QueueFactory qf = null;
    private boolean isCompleted = false;
    /**
     * Used both to create the MAPI profile and for the native gather.
     */
    private String serverName, mailboxName, profileName, domainName, userName, password;
    private int serverVersion;
    private boolean serviceInstalledFlag;
    /**
     * Stamped on every folder record, so all folders of one run share the same gather time.
     */
    private String currentTimeStamp;
    private List<String> clientAccessServers;
    /**
     * Counts the folders passed to updateData; read through getPublicFoldersCount.
     */
    private Integer publicFoldersCount = 0;
    private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * Holds the error built from a critical native failure in run; null otherwise.
     */
    private ModuleException me = null;

    private native void gatherPublicFolderProperties(String serverName, String mailboxName, String profileName, String domainName, String userName, String password,
            int serverVersion, boolean serviceInstalledFlag, NativeListener nl, NativeException ne);

    public PublicFolderMapiListener(long orgID, String serverName, String mailboxName, String profileName, String domainName, String userName, String password,
            int serverVersion, boolean serviceInstalledFlag, String currentTimeStamp, List<String> clientAccessServers) {
        qf = QueueFactory.getInstance();
        this.orgId = orgID;
        this.serverName = serverName;
        this.mailboxName = mailboxName;
        this.profileName = profileName;
        this.domainName = domainName;
        this.userName = userName;
        this.password = password;
        this.serverVersion = serverVersion;
        this.serviceInstalledFlag = serviceInstalledFlag;
        this.currentTimeStamp = currentTimeStamp;
        this.clientAccessServers = clientAccessServers;
        // Started last so that run sees every field already set.
        start();
    }

    @Override
    public void updateData(Object data) {
        // The map must hold isIPM as a Boolean and messagesize and messagecount as Long values,
        // all present, plus the string fields read below.
        Properties prop = (Properties) data;
        // The folder type label comes from the resource bundle: IPM folders keep the first label
        // and all others get the non-IPM label.
        String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
        Boolean isIPM = (Boolean) prop.get("isIPM");
        if (!isIPM) {
            folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
        }
        // The replica list is passed empty, so this path supplies no replica server IDs.
        PublicFolder pf = new PublicFolder((String) prop.get("displayname"), (String) prop.get("folderpath"), ((Long) prop.get("messagesize")).longValue(),
                ((Long) prop.get("messagecount")).longValue(), (String) prop.get("lastmodifiedtime"), new ArrayList<Long>(), (String) prop.get("sourcekey"), folderType);

        pf.setOrgID(orgId);
        pf.setDateTime(currentTimeStamp);

        pf.setRegistrationID(registrationID);
        qf.updateData(registrationID, pf);

        // Counted only after queueing, so a folder whose queueing throws is not counted.
        publicFoldersCount++;
    }

    public Integer getPublicFoldersCount() {
        return publicFoldersCount;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public Object getError() {
        return me;
    }

    private void gatherPublicFolderProperties() throws Exception {
        NativeException ne = new NativeException();
        // The native call writes its errors into ne instead of throwing; only a SEVERE level under
        // the MAPI module becomes an exception.
        this.gatherPublicFolderProperties(serverName, mailboxName, profileName, domainName, userName, password, serverVersion, serviceInstalledFlag, this, ne);
        String severity = ne.getSeverityLevel("MAPI");
        if ((severity != null) && (severity.equals("SEVERE"))) {
            throw ne;
        }
        Long orgId = OrgSettingsUtil.getOrgId(domainName);
    }

    private Hashtable getPreInvokeDetails() {
        Hashtable retVal = new Hashtable();
        Hashtable pfFldrProp = new Hashtable();
        Hashtable tempTableDetails = new Hashtable();

        // Each temp table suffix is current millis plus a random integer, so 2000 plus 7 gives
        // PublicFolderProperties_temp_2007.
        tempTableDetails.put("TableName", "PublicFolderProperties_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"PUBLIC_FOLDER_ID"});
        pfFldrProp.put("TempTableDetails", tempTableDetails);

        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "PublicFolderProperties");
        pfFldrProp.put("TargetTableDetails", targetTableDetails);

        String[] pubFldrPropCol = {"PUBLIC_FOLDER_ID", "FOLDER_SOURCE_KEY", "FOLDER_NAME", "FOLDER_PATH", "FOLDER_TYPE", "LAST_MODIFICATION_TIME", "DELETED", "GATHER_TIMESTAMP", "ORG_ID"};
        pfFldrProp.put("Columns", Arrays.asList(pubFldrPropCol));

        pfFldrProp.put("UpdateQueryCriteriaField", new String[]{"PUBLIC_FOLDER_ID"});
        pfFldrProp.put("InsertOrUpdate", true);

        retVal.put("PublicFolderProperties", pfFldrProp);

        // Daily statistics are keyed by gathering date and folder ID, giving one row per folder
        // per date.
        Hashtable pfDaily = new Hashtable();
        Hashtable pfDailyTempTable = new Hashtable();
        pfDailyTempTable.put("TableName", "PublicFoldersDaily_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        pfDailyTempTable.put("PrimaryKey", new String[]{"GATHERING_DATE", "PUBLIC_FOLDER_ID"});
        pfDaily.put("TempTableDetails", pfDailyTempTable);

        Hashtable pfDailyTargetTable = new Hashtable();
        pfDailyTargetTable.put("TableName", "PublicFoldersDaily");
        pfDaily.put("TargetTableDetails", pfDailyTargetTable);

        String[] pfDailyColumns = {"GATHERING_DATE", "PUBLIC_FOLDER_ID", "FOLDER_SIZE", "FOLDER_MESSAGE_COUNT"};
        pfDaily.put("Columns", Arrays.asList(pfDailyColumns));

        pfDaily.put("UpdateQueryCriteriaField", new String[]{"GATHERING_DATE", "PUBLIC_FOLDER_ID"});
        pfDaily.put("InsertOrUpdate", true);
        retVal.put("PublicFoldersDaily", pfDaily);

        // Replicas are keyed by folder and replica server, giving one row per pair.
        Hashtable pfReplicas = new Hashtable();
        Hashtable pfReplicasTempTable = new Hashtable();
        pfReplicasTempTable.put("TableName", "PublicFolderReplicas_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        pfReplicasTempTable.put("PrimaryKey", new String[]{"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID"});
        pfReplicas.put("TempTableDetails", pfReplicasTempTable);

        Hashtable pfReplicasTargetTable = new Hashtable();
        pfReplicasTargetTable.put("TableName", "PublicFolderReplicas");
        pfReplicas.put("TargetTableDetails", pfReplicasTargetTable);

        String[] pfReplicasColumns = {"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID", "ORG_ID"};
        pfReplicas.put("Columns", Arrays.asList(pfReplicasColumns));

        pfReplicas.put("UpdateQueryCriteriaField", new String[]{"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID"});
        pfReplicas.put("InsertOrUpdate", true);
        retVal.put("PublicFolderReplicas", pfReplicas);

        return retVal;
    }

    public void run() {
        boolean isDeleteProfileNeeded = true;
        try {
            // Registration, pre-invoke, profile creation and gathering run in this order, and a
            // failure at any step skips the steps after it.
            registrationID = qf.registerForUpdation("PublicFolderMapi");
            setName(getClass().getSimpleName() + "_" + orgId);
            EmpUtil.log(2, "PublicFolderMapiListener:run PublicFolderMapi Queue Registered: Reg ID " + registrationID);
            qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
            MapiUtil.createProfile(serverName, mailboxName, profileName, domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag);
            gatherPublicFolderProperties();
        } catch (NativeException ne) {
            // A critical native error is turned into a ModuleException from its module, API and
            // error code and kept for getError; the thread still goes on to finish normally.
            Hashtable hash = ne.getCriticalError();
            String moduleName = (String) hash.get("MODULE_NAME");
            String apiName = (String) hash.get("API_NAME");
            String errorCode = (String) hash.get("ERROR_CODE");
            OrgSettingsUtil.getOrgId(domainName);
            me = ModuleExceptionFactory.getException("MailboxMAPI", moduleName, apiName, errorCode, mailboxName, domainName, this.orgId, null); // No I18N
        } catch (DependencyException e) {
            // A DependencyException leaves the MAPI profile in place, while every other outcome
            // deletes it; a failed delete is only printed.
            isDeleteProfileNeeded = false;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (isDeleteProfileNeeded) {
                    MapiUtil.deleteProfilePF(profileName, domainName, userName, password);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // wait until the queue has flushed all gathered folders
        while (!qf.isCompleted(registrationID)) {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Unlike PublicFolderListener, post-invoke is called without the failure flag even after
        // an error; then the registration is dropped and isCompleted is set.
        qf.queuePostInvoke(registrationID);
        qf.deRegister(registrationID);
        isCompleted = true;
    }

    public String getDependencyType() {
        return null;
    }
}
