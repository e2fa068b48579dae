/*
 * Receives Active Directory sync callbacks and forwards each record to the listener set by
 * updateListener, choosing the branch by that listener's runtime class. Records flagged as deleted
 * in an incremental sync are gathered as braced GUIDs and removed on background threads in batches
 * of 500. Incremental records that lack the attribute a listener checks are held in hm, keyed by
 * braced GUID, and are passed to the listener's updateRow when waitForCompletion runs.
 * waitForCompletion flushes the remaining deletions, runs each listener's finishing step and
 * resets the per-sync state. updateListener must be called before addRow, because every branch
 * depends on listener.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.adsync.ADSADSyncImpl;
import com.calvodex.erp.server.gathering.defaultgathering.AdObjectGathering;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSyncImple extends ADSADSyncImpl {

    private static Logger logger = Logger.getLogger(ADSyncImple.class.getName());

    /**
     * The current target of the sync. Its class decides the branch taken in addRow, in
     * waitForCompletion and in the removal thread.
     */
    Object listener;
    /**
     * Pending deleted GUIDs in braced form. deletedUserCount grows and resets together with this
     * list, so the two always match in size.
     */
    private ArrayList<String> deletedUserGUIDArr = new ArrayList<String>();
    private int deletedUserCount = 0;
    /**
     * Counts the rows forwarded to AdObjectGathering, so that updateData runs only when at least
     * one row arrived.
     */
    private int departmentcount = 0;
    /**
     * When true, deleted records are dropped and records go straight to the listener's addRow
     * instead of being held in hm.
     */
    private boolean isFullSync = false;
    /**
     * Incremental records waiting for updateRow. A later record with the same GUID replaces the
     * earlier one.
     */
    HashMap<String, Properties> hm = new HashMap<String, Properties>();

    /**
     * This overload leaves isFullSync as it was.
     */
    public void updateListener(Object listner) {
        this.listener = listner;
    }

    @Override
    public void updateListener(Object listner, boolean isFullSync) {
        this.listener = listner;
        this.isFullSync = isFullSync;
    }

    @Override
    public boolean handleError(Properties properties) {
        // Only a MailboxPermissionChangeListener receives errors. Every call returns false
        // whatever the listener is.
        if (MailboxPermissionChangeListener.class.isInstance(listener)) {
            ((MailboxPermissionChangeListener) listener).handleError(properties);
        }
        return false;
    }

    @Override
    public void addRow(Properties properties) {
        // The deletion check comes before all listener branches, so a deleted record never reaches
        // a listener's addRow, even in a full sync where it is simply dropped.
        ArrayList isDeletedList = (ArrayList) properties.get("isDeleted");
        if (isDeletedList != null && isDeletedList.size() != 0 && ((String) isDeletedList.get(0)).equals("1")) {
            String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
            // Empty GUIDs and the literal text "null" are skipped.
            if (GUID != null && !GUID.equals("") && !GUID.equals("null")) {
                if (!isFullSync) {
                    // Braces are added so that the value has the same form as the hm keys.
                    deletedUserGUIDArr.add("{" + GUID + "}");
                    deletedUserCount++;
                    // Example: the 500th deleted GUID starts a removal thread that holds those 500
                    // GUIDs. The count then returns to 0.
                    if (deletedUserCount >= 500) {
                        removeDeletedUsersFromReport(deletedUserGUIDArr, listener);
                        deletedUserCount = 0;
                        // A new list is created instead of clearing the old one, because the
                        // thread just started still reads the old list.
                        deletedUserGUIDArr = new ArrayList<String>();
                    }
                }
            }
        } else if (PublicFolderListener.class.isInstance(listener)) {
            // In an incremental sync, a record without legacyExchangeDN goes to hm, to be applied
            // through updateRow, instead of going to addRow.
            boolean isPresent = properties.get("legacyExchangeDN") != null;
            if (isFullSync || isPresent) {
                ((PublicFolderListener) listener).addRow(properties);
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                if (GUID == null) {
                    return;
                }
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (ContactListener.class.isInstance(listener)) {
            boolean isPresent = properties.get("legacyExchangeDN") != null;
            if (isFullSync || isPresent) {
                ((ContactListener) listener).addRow(properties);
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                if (GUID == null) {
                    return;
                }
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (MailEnabledUserListener.class.isInstance(listener)) {
            boolean isPresent = properties.get("legacyExchangeDN") != null;
            if (isFullSync || isPresent) {
                // Even on the addRow path, a record needs both mailNickname and targetAddress, or
                // it is dropped.
                if (properties.get("mailNickname") != null && properties.get("targetAddress") != null) {
                    ((MailEnabledUserListener) listener).addRow(properties);
                }
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                if (GUID == null) {
                    return;
                }
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (MailBoxListener.class.isInstance(listener)) {
            // Here the attribute must also hold at least one value to count as present.
            boolean isPresent = properties.get("legacyExchangeDN") != null && ((ArrayList) properties.get("legacyExchangeDN")).size() > 0;
            if (isFullSync || isPresent) {
                ((MailBoxListener) listener).addRow(properties);
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (MailboxCreationTimeListener.class.isInstance(listener)) {
            boolean isPresent = properties.get("legacyExchangeDN") != null;
            if (isFullSync || isPresent) {
                ((MailboxCreationTimeListener) listener).addRow(properties);
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                if (GUID == null) {
                    return;
                }
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (MailboxPermissionChangeListener.class.isInstance(listener)) {
            ((MailboxPermissionChangeListener) listener).addRow(properties);
        } else if (AdObjectGathering.class.isInstance(listener)) {
            // Counted so that waitForCompletion knows whether to call updateData.
            departmentcount = departmentcount + 1;
            ((AdObjectGathering) listener).addRow(properties);
        } else if (MailBoxCustomGatheringListener.class.isInstance(listener)) {
            ((MailBoxCustomGatheringListener) listener).addRow(properties);
        } else if (DLCustomGatheringListener.class.isInstance(listener)) {
            ((DLCustomGatheringListener) listener).addRow(properties);
        } else if (ADUsersListener.class.isInstance(listener)) {
            // For AD users, the presence of objectSid decides between addRow and hm. On the addRow
            // path a null GUID drops the record.
            boolean isPresent = properties.get("objectSid") != null;
            if (isFullSync || isPresent) {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                if (GUID == null) {
                    return;
                }
                ((ADUsersListener) listener).addRow(properties);
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (DistributionGroupsListener.class.isInstance(listener)) {
            // For distribution groups, whenCreated is the attribute checked, and addRow also needs
            // objectGUID.
            boolean isPresent = properties.get("whenCreated") != null;
            if (isFullSync || isPresent) {
                if (properties.get("objectGUID") != null) {
                    ((DistributionGroupsListener) listener).addRow(properties);
                }
            } else {
                String GUID = (String) ((ArrayList) properties.get("objectGUID")).get(0);
                GUID = "{" + GUID + "}";
                hm.put(GUID, properties);
            }
        } else if (DLListener.class.isInstance(listener)) {
            // DLListener has no separate full-sync path: every record with objectGUID goes to
            // addRow and never to hm. A failure is printed so that it does not escape the sync
            // callback.
            boolean isPresent = properties.get("objectGUID") != null;
            if (isPresent) {
                try {
                    ((DLListener) listener).addRow(properties);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean waitForCompletion(String syncName) {
       
        // Sends the last batch of fewer than 500 GUIDs to a removal thread. The thread is not
        // joined, so removal can finish after this method returns.
        if (deletedUserCount > 0) {
            removeDeletedUsersFromReport(deletedUserGUIDArr, listener);
            deletedUserCount = 0;
            deletedUserGUIDArr = new ArrayList<String>();
        }
        // Runs on every completion for a DLListener, whatever was received.
        if (DLListener.class.isInstance(listener)) {
            try {
                ((DLListener) listener).removeDeletedUsers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (AdObjectGathering.class.isInstance(listener) && departmentcount > 0) { 
            ((AdObjectGathering) listener).updateData();
        }
        // At most one branch matches, so only the current listener's updateRow runs.
        if ((hm.size() > 0) && MailBoxListener.class.isInstance(listener)) {
            ((MailBoxListener) listener).updateRow(hm);
        }
        else if ((hm.size() > 0) && PublicFolderListener.class.isInstance(listener)) {
            ((PublicFolderListener) listener).updateRow(hm);
            // Public folders, contacts, AD users and distribution groups also refresh
            // DISTINGUISHED_NAME on DistributionMembers rows that have the same GUIDs.
            updateDistMemberRow(hm);
        }
        else if ((hm.size() > 0) && ContactListener.class.isInstance(listener)) {
            ((ContactListener) listener).updateRow(hm);
            updateDistMemberRow(hm);
        }
        else if ((hm.size() > 0) && MailEnabledUserListener.class.isInstance(listener)) {
            ((MailEnabledUserListener) listener).updateRow(hm);
        }
        else if ((hm.size() > 0) && ADUsersListener.class.isInstance(listener)) {
            ((ADUsersListener) listener).updateRow(hm);
            updateDistMemberRow(hm);
        }
        else if ((hm.size() > 0) && DistributionGroupsListener.class.isInstance(listener)) {
            ((DistributionGroupsListener) listener).updateRow(hm);
            updateDistMemberRow(hm);
        }
        else if ((hm.size() > 0) && MailBoxCustomGatheringListener.class.isInstance(listener)) {
            ((MailBoxCustomGatheringListener) listener).updateRow(hm);
        }
        else if ((hm.size() > 0) && MailboxCreationTimeListener.class.isInstance(listener)) {
            ((MailboxCreationTimeListener) listener).updateRow(hm);
        }
        else if ((hm.size() > 0) && DLCustomGatheringListener.class.isInstance(listener)) {
            ((DLCustomGatheringListener) listener).updateRow(hm);
        }
        else if ((hm.size() > 0) && DLListener.class.isInstance(listener)) {
            ((DLListener) listener).updateRow(hm);
        }
        // Resets the per-sync state for the next run. listener and isFullSync are kept.
        hm = new HashMap<String, Properties>();
        departmentcount = 0;
        
        // Always reports completion as done.
        return true;
    }

    /**
     * Sends the pending list without clearing it or its count.
     */
    public void removeDeletedUsersFromReport() {
        removeDeletedUsersFromReport(deletedUserGUIDArr, listener);
    }

    /**
     * Does its work on a new thread and returns at once. Any exception inside the thread is
     * printed and not passed back.
     */
    public void removeDeletedUsersFromReport(ArrayList<String> deletedUserGUIDArr, Object listener) {

        class Action extends Thread {

            ArrayList<String> deletedUserGUIDArr;
            Object listener;

            Action(ArrayList<String> deletedUserGUIDArr, Object listener) {
                this.deletedUserGUIDArr = deletedUserGUIDArr;
                this.listener = listener;
            }

            @Override
            public void run() {
                try {
                    // The table and the GUID column are chosen from the listener's class,
                    // following the same order as the branches in addRow.
                    String tableName = null;
                    String columnName = null;
                    if (PublicFolderListener.class.isInstance(listener)) {
                        tableName = "PublicFolders";
                        columnName = "PUB_FOLDER_GUID";
                    } else if (ContactListener.class.isInstance(listener)) {
                        tableName = "Contacts";
                        columnName = "CONTACT_GUID";
                    } else if (MailEnabledUserListener.class.isInstance(listener)) {
                        tableName = "MailEnabledUsers";
                        columnName = "MAILENABLE_GUID";
                    } else if (MailBoxListener.class.isInstance(listener)) {
                        tableName = "Mailbox";
                        columnName = "MAILBOX_GUID";
                    } else if (ADUsersListener.class.isInstance(listener)) {
                        tableName = "ADUsers";
                        columnName = "USER_GUID";
                    } else if (DistributionGroupsListener.class.isInstance(listener)) {
                        tableName = "DistributionGroups";
                        columnName = "DIST_GUID";
                    } else if (DLListener.class.isInstance(listener)) {
                        tableName = "DistributionMembers";
                        columnName = "DIST_MEMBER_GUID";
                    }
                    String[] guidStrArr = deletedUserGUIDArr.toArray(new String[deletedUserGUIDArr.size()]);
                    Criteria deletedUsersCrit = new Criteria(Column.getColumn(tableName, columnName), guidStrArr, QueryConstants.IN, false);
                    // For these four kinds of listener, the same GUIDs are also deleted from
                    // DistributionMembers, since such objects can appear there as members.
                    if (PublicFolderListener.class.isInstance(listener) || ADUsersListener.class.isInstance(listener) || ContactListener.class.isInstance(listener) || DistributionGroupsListener.class.isInstance(listener)) {
                        Criteria c = new Criteria(Column.getColumn("DistributionMembers", "DIST_MEMBER_GUID"), guidStrArr, QueryConstants.IN, false);
                        CommonUtil.getPersistence().delete(c);
                    }
                    // Mailbox rows are kept and flagged DELETED. The rows of every other table are
                    // removed.
                    if (MailBoxListener.class.isInstance(listener)) {
                        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                        updateQuery.setCriteria(deletedUsersCrit);
                        updateQuery.setUpdateColumn("DELETED", DBUtil.getDBBooleanValue("true"));
                        CommonUtil.getPersistence().update(updateQuery);
                    } else {
                        CommonUtil.getPersistence().delete(deletedUsersCrit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Action acn = new Action(deletedUserGUIDArr, listener);
        acn.start();
    }
    /**
     * Loads the DistributionMembers rows whose DIST_MEMBER_GUID is a key of hm and sets
     * DISTINGUISHED_NAME from the first distinguishedName value. An empty value list gives null,
     * and a missing attribute leaves the row unchanged. Errors are logged at INFO level and not
     * thrown.
     */
    public void updateDistMemberRow(HashMap<String, Properties> hm) {
        try{            
            ArrayList<String> strList = new ArrayList<String>(hm.keySet());
            String[] str = strList.toArray(new String[strList.size()]);
            Criteria criteria = new Criteria(Column.getColumn("DistributionMembers", "DIST_MEMBER_GUID"), str, QueryConstants.IN);
            DataObject memberDAO = CommonUtil.getPersistenceLite().get("DistributionMembers",criteria);
            Iterator rowIterator = memberDAO.getRows("DistributionMembers");
            while(rowIterator.hasNext()){
                Row row = (Row)rowIterator.next();
                Properties prop = hm.get((String)row.get("DIST_MEMBER_GUID"));
                if(prop.get("distinguishedName") != null)
                {
                    String distinguishedName = ((ArrayList) prop.get("distinguishedName")).size() == 0 ? null : (String) ((ArrayList) prop.get("distinguishedName")).get(0);
                    row.set("DISTINGUISHED_NAME", distinguishedName);
                }
                // Every loaded row is marked, even when nothing was set on it, and the single
                // update that follows writes them all.
                memberDAO.updateRow(row);
            }
            CommonUtil.getPersistenceLite().update(memberDAO);
        } catch (Exception e) {
            logger.log(Level.INFO,"error while updating Distribution list members",e);
        }
    }
}
