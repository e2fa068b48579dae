/*
 * Takes a batch of gathered mailbox records, groups them by registration ID, and runs a handler
 * for each process type listed in that registration's pre-invoke information. Each handler filters
 * or enriches the records and writes them to a temporary table through a file dump writer. Ids
 * come from in-memory caches keyed by GUID or legacy DN, or are generated through DBUtil for
 * mailboxes seen for the first time. A NewMailboxCount written back into the pre-invoke Hashtable
 * lets license checks carry over to a later call that receives the same table. On-premises and
 * O365 mailboxes follow parallel paths, and both mark new mailboxes unmanaged once the remaining
 * mailbox license count is used up.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.status.StatusMessageHandler;
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.MailBoxFileDump;
import com.calvodex.erp.server.dbloaders.MailBoxRetentionFileDump;
import com.calvodex.erp.server.dbloaders.MailboxAutoReplyFileDump;
import com.calvodex.erp.server.gathering.DepartmentHandler;
import com.calvodex.erp.server.gathering.InboxRule;
import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.gathering.MailboxAutoReply;
import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.gathering.User;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Queue consumer whose entry point is process; the other public methods are the handlers it
 * dispatches to, each taking a record list and a details table.
 */
public class MailboxQueue extends AbstractQueue{

    /**
     * Every element of cl is cast to Mailbox, so an element of any other type throws and the outer
     * catch ends the whole batch. After grouping, the handlers for a registration run in Hashtable
     * key enumeration order, which is not fixed, and each handler receives that registration's
     * whole list.
     */
    @Override
    public void process(ArrayList cl) {

        // Maps registration ID to an ArrayList of its records in arrival order; the keys are read
        // back as Long, so getRegistrationID must yield Long values.
        Hashtable registrationID_DataMAP = new Hashtable();
        try {
            Iterator iterator = cl.iterator();
            while (iterator.hasNext()) {
                Mailbox mb = (Mailbox) iterator.next();

                // The first record for an ID starts a new list; putting the same list back for
                // later records leaves the map unchanged apart from the added element.
                ArrayList mb_arrayList = (ArrayList) registrationID_DataMAP.get(mb.getRegistrationID());
                if (mb_arrayList == null)
                    mb_arrayList = new ArrayList();

                mb_arrayList.add(mb);

                registrationID_DataMAP.put(mb.getRegistrationID(), mb_arrayList);
            }

            Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP.keys();
            while (enumerate_registrationID_DataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerate_registrationID_DataMAP.nextElement();

                // get the Pre Invoke informations based on registrationID
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);

                // Keys are process type names, and each value is that type's details table, from
                // which the handlers read TempTableDetails (with its TableName) and Columns.
                Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
                while (enumerate_preInvokeInfo.hasMoreElements()) {
                    String key_processType = (String) enumerate_preInvokeInfo.nextElement();
                    Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);

                    // Process type names are compared exactly and case-sensitively, and a type
                    // with no matching branch is silently skipped.
                    if (key_processType.equals("MailBox")) {
                        // MailboxProcess and O365Mailboxes get the whole preInvokeInfo rather than
                        // one details table. They also write sibling tables such as
                        // MailboxProperties or O365MailboxProperties, and update NewMailboxCount
                        // inside their own entry.
                        MailboxProcess((ArrayList) registrationID_DataMAP.get(registrationID), preInvokeInfo);
                    } else if (key_processType.equals("MailboxLastLogon")) {
                        MailboxLastLogonProcess((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    }else if(key_processType.equals("AdvanceFileDump")){
                        // AdvanceFileDump is handled inline: the group is written unfiltered into
                        // the named temp table with IGNORE. Unlike in the handler methods, an
                        // exception here reaches the outer catch and stops all remaining
                        // registrations.
                        Hashtable tempTableDetails = (Hashtable) value_processDetails.get("TempTableDetails");
                        MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
                        mbFileDump.writeData((ArrayList) registrationID_DataMAP.get(registrationID), (List) value_processDetails.get("Columns"));
                        mbFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
                    } else if (key_processType.equals("MailboxMapiProps")) {
                        MailboxMapiProcess((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    } else if (key_processType.equals("ArchiveMailboxSize")) {
                        archiveMailboxSizeProcess((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    } else if (key_processType.equals("OrphanMailboxes")) {
                        orphanMailboxesDataProcess((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    } else if (key_processType.equals("MailboxInboxRules")) {
                        inboxRulesDataProcess((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    } else if (key_processType.equals("O365Mailboxes")) {
                        O365Mailboxes((ArrayList) registrationID_DataMAP.get(registrationID), preInvokeInfo);
                    } else if (key_processType.equals("O365ArchiveMailboxes")) {
                        O365ArchiveMailboxes((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    } else if (key_processType.equals("O365MailboxSize")) {
                        O365MailboxSize((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    }else if (key_processType.equals("MailboxAutoReply")) {
                        AutoReplyProperties((ArrayList) registrationID_DataMAP.get(registrationID), value_processDetails);
                    }
                }
                // Drops the group once all its process types have run. The Enumeration from
                // Hashtable.keys is not fail-fast, so removing the current key while enumerating
                // does not throw.
                registrationID_DataMAP.remove(registrationID);
            }
        }
        catch (Exception e) {
            // Only failures outside the handler methods land here, such as a bad cast during
            // grouping or missing details in the inline branch; the rest of the batch is then
            // abandoned.
            e.printStackTrace();
        }
    }

    /**
     * Dumps only mailboxes whose creation time is non-null, so records gathered without MAPI data
     * are left out. An empty result still creates the dump and flushes it with IGNORE.
     */
    public void MailboxMapiProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2,"MailboxQueue:MailboxMapiProcess starts count= "+list.size());

            ArrayList mailboxAL = new ArrayList();
            Iterator mailboxIterator = list.iterator();
            while (mailboxIterator.hasNext()) {
                Mailbox mailbox = (Mailbox) mailboxIterator.next();
                if(mailbox.getMailboxCreationTime()!=null){
                    mailboxAL.add(mailbox);
                }
            }
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(mailboxAL, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);

            EmpUtil.log(2, "MailboxQueue:MailboxMapiProcess ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resolves each O365 mailbox's domain for its account, then reuses the cached O365MAILBOX_ID
     * keyed by the lowercased GUID or generates a new one. It sets managed state from the cache or
     * from the license check, and writes the list to both the O365Mailboxes and
     * O365MailboxProperties temp tables.
     */
    public void O365Mailboxes(ArrayList list, Hashtable mbxPreInvokeDetails) {
        try {
            EmpUtil.log(2, "MailboxQueue:O365Mailboxes starts count= " + list.size());
            // Only license types R and F are limited; for any other type remainingLicense stays 0,
            // is never read, and new mailboxes stay managed.
            int remainingLicense = 0;
            String licenseType = LicenseUtil.getLicenseType();
            if (licenseType.equals("R") || licenseType.equals("F")) {
                // Managed on-premises and managed O365 mailboxes are subtracted together, so both
                // share one pool. Example: 100 licensed, 60 on-premises managed and 30 O365
                // managed leaves 10.
                remainingLicense = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) -
                        ((int) MBXLicenseUtil.getManagedMailboxCount(null) + (int) O365LicenseUtil.getManagedMailboxCount(null));
            }

            Hashtable processDetails = (Hashtable) mbxPreInvokeDetails.get("O365Mailboxes");
            // NewMailboxCount lives in the details table and is written back at the end, so a
            // later call that gets the same table charges new mailboxes against the same seats; an
            // absent value counts as 0.
            Long newMailboxCount = (Long) (processDetails.get("NewMailboxCount") == null ? 0 : ((Long) processDetails.get("NewMailboxCount")).longValue());
            ArrayList mailboxList = new ArrayList();
            ArrayList newMailboxList = new ArrayList();

            CacheManager cm = CacheManager.getInstance();
            String dateTime = TimeUtil.getCurrentDateTime();

            // All O365Domains rows are read once per call from cached persistence and then
            // searched in memory for each mailbox.
            DataObject domainDO = CommonUtil.getCachedPersistence().get("O365Domains", (Criteria) null);

            Iterator mailboxIterator = list.iterator();
            while (mailboxIterator.hasNext()) {
                O365Mailbox mailbox = (O365Mailbox) mailboxIterator.next();
                mailbox.setDeleted(0);
                mailbox.setDateTime(dateTime);

                // A domain row matches only when its name equals the mailbox's domain name and its
                // APP_CONFIG_ID equals the mailbox's account ID. The same domain name under two
                // accounts therefore resolves to separate rows.
                Criteria c = new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), mailbox.getDomainName(), QueryConstants.EQUAL, false);
                c = c.and(new Criteria(Column.getColumn("O365Domains", "APP_CONFIG_ID"), mailbox.getAccountID(), QueryConstants.EQUAL));
                Row rw = domainDO.getRow("O365Domains", c);

                if (rw != null) {
                    mailbox.setDomainID((Long) rw.get("O365_DOMAIN_ID"));

                    // A cache hit marks a known mailbox, which keeps its id and takes MANAGED from
                    // o365MailboxManagedCache; that cache must hold a Boolean for every known id,
                    // or the unboxing below throws.
                    Object mailboxID = cm.getCacheValue("o365MailboxGUIDCache", mailbox.getGuid().toLowerCase(), "O365MAILBOX_ID");
                    if (mailboxID != null) {
                        mailbox.setMailboxID((Long) mailboxID);
                        mailboxList.add(mailbox);

                        Boolean licenseStatus = (Boolean) cm.getCacheValue("o365MailboxManagedCache", mailboxID.toString(), "MANAGED");
                        int managedStatus = (licenseStatus.booleanValue() ? 1 : 0);
                        mailbox.setManaged(managedStatus);

                    }else {
                        // The Row is used only to have DBUtil generate O365MAILBOX_ID and is not
                        // added to any DataObject here. The new mailbox reaches the temp tables
                        // through the file dumps below.
                        Row r = new Row("O365Mailboxes");
                        r.set("MAILBOX_GUID", mailbox.getGuid());
                        r.set("MAILBOX_DISPLAY_NAME", mailbox.getDisplayName());
                        DBUtil.fillGeneratedValues(r);
                        Long new_mailbox_ID = (Long) r.get("O365MAILBOX_ID");

                        // New mailboxes start managed and are switched to unmanaged only when the
                        // license check finds no seats left.
                        mailbox.setManaged(1);

                        if (licenseType.equals("R") || licenseType.equals("F")) {
                            // Seats left = remainingLicense minus new mailboxes from earlier calls
                            // minus new ones already seen in this call. Example: remainingLicense
                            // 10 and NewMailboxCount 8: the first new mailbox sees 2 and the
                            // second sees 1, so both stay managed; the third sees 0, sets
                            // COUNT_REACHED and is stored unmanaged.
                            Long remainingMBXLicense = remainingLicense - (newMailboxCount + newMailboxList.size());
                            if (remainingMBXLicense <= 0) {
                                // The count message is set only when the status is not already
                                // COUNT_REACHED, ignoring case, so later overflows leave it as is.
                                if (LicenseUtil.licenseCountStatus == null || !LicenseUtil.licenseCountStatus.equalsIgnoreCase("COUNT_REACHED")) {
                                    LicenseUtil.setLicenseCountMsg("COUNT_REACHED");
                                }
                                mailbox.setManaged(0);
                            }
                            // Unmanaged new mailboxes are still added to the count, so every later
                            // new mailbox in the call also sees zero or less.
                            newMailboxList.add(new_mailbox_ID);

                        }

                        mailbox.setMailboxID(new_mailbox_ID);
                        mailboxList.add(mailbox);

                    }
                }else{
                    // A mailbox without a matching domain row is logged at level 3 and excluded
                    // from both dumps and from the listener notification.
                    EmpUtil.log(3, "Error retrieving Domain Id for the O365MailBox - " + mailbox.getDisplayName());
                }
            }
            // The sum is stored back for later calls; for non-R/F license types newMailboxList
            // stays empty, so the count never grows.
            newMailboxCount = newMailboxCount + newMailboxList.size();
            processDetails.put("NewMailboxCount", newMailboxCount);
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(mailboxList, (List) processDetails.get("Columns"));
            // Both O365 dumps flush with REPLACE, while the last logon, MAPI, orphan, archive size
            // and inbox rule dumps use IGNORE.
            mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            // Requires an O365MailboxProperties entry beside O365Mailboxes; without it the lookup
            // yields null, and the exception is caught after the first dump has already been
            // flushed.
            Hashtable mbxPropPreInvokeDet = (Hashtable) mbxPreInvokeDetails.get("O365MailboxProperties");
            tempTableDetails = (Hashtable) mbxPropPreInvokeDet.get("TempTableDetails");
            MailBoxFileDump mbPropFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbPropFileDump.writeData(mailboxList, (List) mbxPropPreInvokeDet.get("Columns"));
            mbPropFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            // Listeners receive the same mailboxList, now carrying reused or newly generated ids,
            // only after both dumps are flushed.
            notifyListeners(null, mailboxList, "o365MailboxGUIDCache");

            EmpUtil.log(2, "MailboxQueue:O365Mailboxes ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps only O365 archive records whose lowercased archive legacy DN is found in
     * o365MailboxLegacyDNCache, and gives each the mailbox id stored there. Unmatched records are
     * dropped without a log entry.
     */
    public void O365ArchiveMailboxes(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2, "MailboxQueue:O365ArchiveMailboxes starts count= " + list.size());
            ArrayList archMBXList = new ArrayList();

            CacheManager cm = CacheManager.getInstance();
            String dateTime = TimeUtil.getCurrentDateTime();

            Iterator mailboxIterator = list.iterator();
            while (mailboxIterator.hasNext()) {
                O365Mailbox mailbox = (O365Mailbox) mailboxIterator.next();
                mailbox.setDeleted(0);
                mailbox.setDateTime(dateTime);

                // getArchLegacyDN must be non-null; otherwise toLowerCase throws, the call ends in
                // the catch, and nothing is dumped.
                Object mailboxID = cm.getCacheValue("o365MailboxLegacyDNCache", mailbox.getArchLegacyDN().toLowerCase(), "O365MAILBOX_ID");
                if (mailboxID != null) {
                    mailbox.setMailboxID((Long) mailboxID);
                    archMBXList.add(mailbox);
                }
            }

            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(archMBXList, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            EmpUtil.log(2, "MailboxQueue:O365ArchiveMailboxes ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same archive legacy DN lookup as O365ArchiveMailboxes but does not mark records
     * undeleted or timestamp them; only matched records are written, with REPLACE.
     */
    public void O365MailboxSize(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2, "MailboxQueue:O365MailboxSize starts count= " + list.size());

            ArrayList mbxSizeList = new ArrayList();
            CacheManager cm = CacheManager.getInstance();

            Iterator mailboxIterator = list.iterator();
            while (mailboxIterator.hasNext()) {
                O365Mailbox mailbox = (O365Mailbox) mailboxIterator.next();

                Object mailboxID = cm.getCacheValue("o365MailboxLegacyDNCache", mailbox.getArchLegacyDN().toLowerCase(), "O365MAILBOX_ID");
                if (mailboxID != null) {
                    mailbox.setMailboxID((Long) mailboxID);
                    mbxSizeList.add(mailbox);
                }
            }

            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(mbxSizeList, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);


            EmpUtil.log(2, "MailboxQueue:O365MailboxSize ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Updates last logon data only for mailboxes already present in MailboxLegacyDNCache, and
     * writes only those matched mailboxes to the dump and to the listener call.
     */
    public void MailboxLastLogonProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2,"MailboxQueue:MailboxLastLogonProcess starts count= "+list.size());

            ArrayList mailbox_AL = new ArrayList();
            Iterator mailbox_Iterator = list.iterator();
            CacheManager cm = CacheManager.getInstance();
            while (mailbox_Iterator.hasNext()) {

                Mailbox mailbox = (Mailbox) mailbox_Iterator.next();
                // The cache key joins the legacy Exchange DN, "|**|" and the org ID, so DN "A" in
                // org 5 is looked up as "A|**|5".
                Object mailboxID = cm.getCacheValue("MailboxLegacyDNCache", mailbox.getLegacyExchDN()+"|**|"+mailbox.getOrgID().toString(), "MAILBOX_ID");
                if (mailboxID != null) {
                    Object dblastLogonUser = cm.getCacheValue("MailboxLegacyDNCache", mailbox.getLegacyExchDN()+"|**|"+mailbox.getOrgID().toString(), "LAST_LOGON_USER");
                    boolean updateLastLogonUser = false;
                    // The stored user is kept only when all three hold: the MAPI UNC equals the
                    // gathered user ignoring case, a stored LAST_LOGON_USER exists, and the legacy
                    // DN differs from the MAPI legacy DN. Example: UNC "u1", gathered "U1", stored
                    // "u2" and different DNs keep "u2"; if the DNs are equal, "U1" is written.
                    if( !(mailbox.getmapiUNC().equalsIgnoreCase(mailbox.getMailboxLastLogonUser())) || dblastLogonUser == null || (mailbox.getLegacyExchDN().equalsIgnoreCase(mailbox.getmapiMailboxLegacyExchangeDN()))) updateLastLogonUser = true; //keep the stored last logon user when the MAPI UNC and the gathered value match
                    if (!updateLastLogonUser) mailbox.setMailboxLastLogonUser(dblastLogonUser == null ? null : dblastLogonUser.toString());
                    mailbox_AL.add(mailbox);
                }
            }
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(mailbox_AL, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);

            // Listeners get only the mailboxes that matched the cache, with any stored last logon
            // user already swapped in.
            notifyListeners(null, mailbox_AL, "MailboxLegacyDNCache");
            EmpUtil.log(2, "MailboxQueue:MailboxLastLogonProcess ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //Mailbox properties updated in Mailbox
    public void MailboxProcess(ArrayList list, Hashtable processDetails) {
        // Resolves each on-premises mailbox's domain and non-deleted private store within its org,
        // then reuses or generates MAILBOX_ID via MailboxGUIDCache and applies the license limit
        // to new mailboxes. For new mailboxes without a cached AD user it builds ADUsers rows.
        // processDetails is the full pre-invoke map and must hold MailBox, MailboxProperties,
        // MailboxRetentionPolicies and ArchiveMailbox entries.
        try {
            EmpUtil.log(2,"MailboxQueue:MailboxProcess starts count="+list.size());
	    EmpUtil.log(2,"MailboxQueue: Private Store Deletion Check added");
            String licenseType = LicenseUtil.getLicenseType();
            Iterator mailbox_Iterator = list.iterator();
            ArrayList mailboxList = new ArrayList();
            ArrayList newMailboxList = new ArrayList();	//	List of new mailboxes found in the current instance.
            ArrayList archivemailboxList = new ArrayList();
            ArrayList<User> newUserList = new ArrayList<User>();
            // Collects the new ADUsers rows; they are persisted once at the end, and only if at
            // least one user was created.
            DataObject userDO = CommonUtil.getPersistence().constructDataObject();
            Hashtable mbxPreInvokeDet = (Hashtable) processDetails.get("MailBox");
            // As in O365Mailboxes, the count of new mailboxes from earlier calls is read from the
            // MailBox entry, with an absent value counted as 0.
            Long newMailboxCount = (Long) (mbxPreInvokeDet.get("NewMailboxCount") == null ? 0 : ((Long) mbxPreInvokeDet.get("NewMailboxCount")).longValue());

            String dateTime = TimeUtil.getCurrentDateTime();
            CacheManager cm = CacheManager.getInstance();

            Table table1 = Table.getTable("Domains");
            SelectQuery sq = (SelectQuery) new SelectQueryImpl(table1);
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"));
            sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));

            // The domain and private store rows are read once per call from cached persistence and
            // then searched in memory for each mailbox.
            DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);

            Table privateStoreTable = Table.getTable("PrivateStores");
            SelectQuery sqPrivateStore = (SelectQuery) new SelectQueryImpl(privateStoreTable);
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "STORAGE_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "SERVER_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "ADMIN_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "ORG_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "DELETED"));
            DataObject privatestoreDO = CommonUtil.getCachedPersistence().get(sqPrivateStore);
            int remainingLicense = 0;
            if(licenseType.equals("R") || licenseType.equals("F")) {
                // Only managed on-premises mailboxes are subtracted here, unlike O365Mailboxes,
                // which also subtracts O365 ones. With 100 licensed, 60 on-premises and 30 O365
                // managed, this gives 40 while the O365 path gives 10.
                remainingLicense = Integer.parseInt(LicenseUtil.getMailboxLicenseCount()) - (int) MBXLicenseUtil.getManagedMailboxCount(null);
            }
            // Receives one "id, delimiter, orgId" line per new mailbox; it is flushed after the
            // Mailbox dumps with columns MAILBOX_ID and ORG_ID.
            FileDumpWriter fileDumpWriter = new FileDumpWriter("PowerShellMailbox"); // No I18N

            while (mailbox_Iterator.hasNext()) {
                Mailbox mailbox = (Mailbox) mailbox_Iterator.next();
                // A domain row matches when its DOMAIN_DN equals the mailbox's domain name and it
                // belongs to the mailbox's org.
                Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), mailbox.getDomainName(), QueryConstants.EQUAL, false);

                Criteria c1 = new Criteria(Column.getColumn("Domains", "ORG_ID"), mailbox.getOrgID(), QueryConstants.EQUAL);
                c = c.and(c1);
                Row rw = domainDO.getRow("Domains", c);

                if (rw != null) {
                    c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_DN"), mailbox.getPrivateStoreDN(), QueryConstants.EQUAL, false);
                    c1 = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), mailbox.getOrgID(), QueryConstants.EQUAL);
                    c = c.and(c1);
                    // Stores flagged deleted never match, so a mailbox on such a store is logged
                    // and dropped from every dump.
                    Criteria c2 = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL);
                    c = c.and(c2);
                    Row priStoreRow = privatestoreDO.getRow("PrivateStores", c);
                    if (priStoreRow != null) {
                        mailbox.setDeleted(0);
                        // These ids must be set before the new-mailbox branch, which copies them
                        // from the mailbox into the generated Mailbox row.
                        mailbox.setDomainID((Long) rw.get("DOMAIN_ID"));
                        mailbox.setPrivateStoreID((Long) priStoreRow.get("PRIVATE_STORE_ID"));
                        mailbox.setStorageID(priStoreRow.get("STORAGE_ID"));
                        mailbox.setServerID((Long) priStoreRow.get("SERVER_ID"));
                        mailbox.setAdminID((Long) priStoreRow.get("ADMIN_ID"));

                        String departmentName = mailbox.getDepartment();
                        if (departmentName != null)
                            mailbox.setDepartmentID(DepartmentHandler.getInstance().getDepartmentID(departmentName, mailbox.getOrgID()));
                        mailbox.setDateTime(dateTime);

                        // The cache key is the lowercased GUID, so GUIDs differing only in case
                        // map to the same MAILBOX_ID.
                        Object mailboxID = cm.getCacheValue("MailboxGUIDCache", mailbox.getGuid().toLowerCase(), "MAILBOX_ID");
                        if (mailboxID != null) {

                            mailbox.setMailboxID((Long) mailboxID);
                            mailboxList.add(mailbox);

                            // Mailboxes with an archive GUID that is neither null nor "-1" also go
                            // to the archive list, while staying in mailboxList.
                            if (mailbox.getArchGuid() != null && !mailbox.getArchGuid().equals("-1")) archivemailboxList.add(mailbox);
                            // MailboxInputCache must hold a Boolean MANAGED value for every known
                            // mailbox id; a null would throw on unboxing and end the call.
                            Boolean licenseStatus = (Boolean) cm.getCacheValue("MailboxInputCache", mailboxID.toString(), "MANAGED");
                            int managedStatus = (licenseStatus.booleanValue() ? 1 : 0);
                            mailbox.setManaged(managedStatus);
                            
                        } else {
                            Row r = new Row("Mailbox");
                            r.set("MAILBOX_GUID", mailbox.getGuid());
                            r.set("MAILBOX_ALIAS_NAME", mailbox.getAliasName());
                            // The DN is cut to 1000 characters for MAILBOX_DN, while the ADUsers
                            // row below stores the DN untrimmed.
                            r.set("MAILBOX_DN", DBUtil.trimLengthyCharacters(mailbox.getDN(), 1000));
                            r.set("MAILBOX_DISPLAY_NAME", mailbox.getDisplayName());
                            r.set("LEGACY_EXCHANGE_DN", mailbox.getLegacyExchDN());
                            r.set("DOMAIN_ID", mailbox.getDomainID());
                            r.set("PRIVATE_STORE_ID", mailbox.getPrivateStoreID());
                            // STORAGE_ID is set only when present and is cast to Long, though it
                            // was copied from the private store row as a plain Object.
                            if (mailbox.getStorageID() != null) r.set("STORAGE_ID", (Long) mailbox.getStorageID());
                            r.set("SERVER_ID", mailbox.getServerID());
                            r.set("ADMIN_ID", mailbox.getAdminID());
                            r.set("ORG_ID", mailbox.getOrgID());
                            
                            DBUtil.fillGeneratedValues(r);
                            Long new_mailbox_ID = (Long) r.get("MAILBOX_ID");

                            if (licenseType.equals("R") || licenseType.equals("F")) {
                                // Same seat arithmetic as O365Mailboxes: with remainingLicense 5,
                                // NewMailboxCount 4 and one new mailbox already seen in this call,
                                // this mailbox sees 0 and is stored unmanaged.
                                Long remainingMBXLicense = remainingLicense - (newMailboxCount + newMailboxList.size());
                                if(remainingMBXLicense <= 0){
                                    if (LicenseUtil.licenseCountStatus == null || !LicenseUtil.licenseCountStatus.equalsIgnoreCase("COUNT_REACHED")) {
                                        // This path posts a LICENSE status message and sets the
                                        // count message, and does both only while the status is
                                        // not yet COUNT_REACHED.
                                        StatusMessageHandler.updateStatusMessage("LICENSE", "LICENSE_COUNT_REACHED", true, true, new JSONObject());
                                        LicenseUtil.setLicenseCountMsg("COUNT_REACHED");
                                    }
                                    mailbox.setManaged(0);
                                }
                                newMailboxList.add(new_mailbox_ID);	//	All new mailboxes found in the current instance
                            }

                            mailbox.setMailboxID(new_mailbox_ID);
                            mailboxList.add(mailbox);

                            if (mailbox.getArchGuid() != null && !mailbox.getArchGuid().equals("-1")) archivemailboxList.add(mailbox);
                            // Only new mailboxes are written to the PowerShellMailbox dump;
                            // mailboxes found in the cache never appear there.
                            String writeToFile = new_mailbox_ID.toString()+DBUtil.getFieldDelimiter()+mailbox.getOrgID();
                            writeToFile = writeToFile.replaceAll("\n", " "); // " " used for replacing the newline character // No I18N

                            fileDumpWriter.writeData(writeToFile);
                            Object userId = cm.getCacheValue("UserGUIDCache", mailbox.getGuid().toLowerCase(), "ADUSER_ID");
                            // MailboxCount must be an Integer in the MailBox entry. An ADUsers row
                            // is built only when no user is cached for the mailbox GUID and
                            // MailboxCount is non-zero.
                            if (userId == null && ((Integer) mbxPreInvokeDet.get("MailboxCount")).intValue() != 0) {
                                String netBios = (String) rw.get("DOMAIN_NETBIOS_NAME");
                                Row row = new Row("ADUsers");
                                row.set("NAME", mailbox.getSAMAccountName());
                                row.set("USER_GUID", mailbox.getGuid());
                                row.set("USER_SID", mailbox.getSid());
                                row.set("CANONICAL_NAME", mailbox.getCanonicalName());
                                row.set("DISTINGUISHED_NAME", mailbox.getDN());
                                row.set("DOMAIN_NETBIOS_NAME", netBios);
                                row.set("DOMAIN_ID", mailbox.getDomainID());
                                row.set("TIMESTAMP", TimeUtil.getCurrentDateTime());
                                row.set("DELETED", false);
                                row.set("ORG_ID", mailbox.getOrgID());
                                row.set("USER_PRINCIPAL_NAME", mailbox.getUPN());
                                DBUtil.fillGeneratedValues(row);
                                userDO.addRow(row);
                                // The User object carries the same generated ADUSER_ID and the
                                // domain NetBIOS name as the row, so the AllUserCaches listeners
                                // see the id that gets persisted.
                                User newUser = new User(mailbox);
                                newUser.setUserID((Long) row.get("ADUSER_ID"));
				newUser.setDomainName(netBios);
                                newUserList.add(newUser);
                            }
                        }
                    } else {
                        // Reached when the domain matched but no non-deleted store in the org has
                        // this private store DN; the mailbox is left out of every dump.
                        EmpUtil.log(3, "Error retrieving PRIVATE_STORE_ID while populating mailbox - " + mailbox.getDisplayName());
                    }
                } else {
                    // Reached when no domain row matches the mailbox's domain and org.
                    EmpUtil.log(3, "Error retrieving Domain Id for the MailBox - " + mailbox.getDisplayName());
                }
            }
            // Written back so a later call receiving the same table keeps charging new mailboxes
            // against the remaining seats.
            newMailboxCount = newMailboxCount + newMailboxList.size();
            mbxPreInvokeDet.put("NewMailboxCount",newMailboxCount);
            Hashtable tempTableDetails = (Hashtable) mbxPreInvokeDet.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(mailboxList, (List) mbxPreInvokeDet.get("Columns"));
            // The Mailbox, MailboxProperties, retention and archive dumps all flush with REPLACE
            // and all take the same filtered mailboxList, except the archive dump, which takes the
            // archive subset.
            mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            Hashtable mbxPropPreInvokeDet = (Hashtable) processDetails.get("MailboxProperties");
            tempTableDetails = (Hashtable) mbxPropPreInvokeDet.get("TempTableDetails");
            MailBoxFileDump mbPropFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbPropFileDump.writeData(mailboxList, (List) mbxPropPreInvokeDet.get("Columns"));
            mbPropFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            String[] cols = new String[]{"MAILBOX_ID", "ORG_ID"};
            // The PowerShellMailbox lines are flushed with IGNORE and an explicit column list
            // matching the two values per line.
            fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE, cols);

            Hashtable mbxRetenPreInvokeDet = (Hashtable) processDetails.get("MailboxRetentionPolicies");
            tempTableDetails = (Hashtable) mbxRetenPreInvokeDet.get("TempTableDetails");
            MailBoxRetentionFileDump mbRetenFileDump = new MailBoxRetentionFileDump((String) tempTableDetails.get("TableName"));
            mbRetenFileDump.writeData(mailboxList, (List) mbxRetenPreInvokeDet.get("Columns"));
            mbRetenFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            Hashtable ArchivembxPreInvokeDet = (Hashtable) processDetails.get("ArchiveMailbox");
            tempTableDetails = (Hashtable) ArchivembxPreInvokeDet.get("TempTableDetails");
            MailBoxFileDump archivembxFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            archivembxFileDump.writeData(archivemailboxList, (List) ArchivembxPreInvokeDet.get("Columns"));
            archivembxFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

            // Order: listeners of MailboxGUIDCache are notified first, then the new users are
            // stored, and only after that are the AllUserCaches listeners told of them.
            notifyListeners(null, mailboxList, "MailboxGUIDCache");
            if(newUserList.size() != 0){
                CommonUtil.getPersistence().update(userDO);
                notifyListeners(null, newUserList, "AllUserCaches");
            }
            EmpUtil.log(2, "MailboxQueue:MailboxProcess ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dumps archive size records, except those whose archive database is a recovery database of
     * the same org and server; records with no matching PrivateStores row are kept.
     */
    public void archiveMailboxSizeProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2,"MailboxQueue:archiveMailboxSizeProcess starts count= "+list.size());
            Iterator archivemailbox_Iterator = list.iterator();
            ArrayList archivemailboxList = new ArrayList();
            DataObject dataDO = ExchangeServerUtil.getPrivatestoretable();
            Row rw=null;
            boolean recovery=false;
            while (archivemailbox_Iterator.hasNext()) {
                Mailbox mb = (Mailbox) archivemailbox_Iterator.next();
                Criteria c = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), mb.getOrgID(), QueryConstants.EQUAL);
                c=c.and(new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), mb.getServerID(), QueryConstants.EQUAL));
                c=c.and(new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"), mb.getArchDatabase(), QueryConstants.EQUAL));
                rw = dataDO.getRow("PrivateStores",c);
                // Reset for every record, so a recovery match on an earlier record cannot carry
                // over to a record with no store row.
                recovery=false;
                if(rw!=null){
                    // RECOVERY_DB is unboxed from the row, so a matched row must hold a non-null
                    // Boolean.
                    recovery=(Boolean) rw.get("RECOVERY_DB");
                }
                if(recovery){
                    EmpUtil.log(2,"MailboxQueue:Skipped archive mailbox from recovery database");
                    continue;
                }
                archivemailboxList.add(mb);
            }
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(archivemailboxList, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);

            EmpUtil.log(2,"MailboxQueue:archiveMailboxSizeProcess ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gives each orphaned mailbox a newly generated ORPHAN_MAILBOX_ID and, when a non-deleted
     * private store matches its database name, org and server, that store's id; then all records
     * are dumped with IGNORE. No cache is consulted, so a record passed in two calls gets two ids.
     */
    public void orphanMailboxesDataProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2,"MailboxQueue:orphanMailboxesDataProcess starts count= "+list.size());
            Iterator orphanmailbox_Iterator = list.iterator();
            ArrayList orphanmailboxList = new ArrayList();

            Table privateStoreTable = Table.getTable("PrivateStores");
            SelectQuery sqPrivateStore = (SelectQuery) new SelectQueryImpl(privateStoreTable);
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "PRIVATE_STORE_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "SERVER_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "ORG_ID"));
            sqPrivateStore.addSelectColumn(Column.getColumn("PrivateStores", "DELETED"));
            DataObject privatestoreDO = CommonUtil.getCachedPersistence().get(sqPrivateStore);

            while (orphanmailbox_Iterator.hasNext()) {
                Mailbox mb = (Mailbox) orphanmailbox_Iterator.next();
                Criteria c = new Criteria(Column.getColumn("PrivateStores", "PRIVATE_STORE_NAME"), mb.getOrphDBName(), QueryConstants.EQUAL);
                Criteria c1 = new Criteria(Column.getColumn("PrivateStores", "ORG_ID"), mb.getOrgID(), QueryConstants.EQUAL);
                c = c.and(c1);
                Criteria c3 = new Criteria(Column.getColumn("PrivateStores", "SERVER_ID"), mb.getServerID(), QueryConstants.EQUAL);
                c = c.and(c3);
                Criteria c2 = new Criteria(Column.getColumn("PrivateStores", "DELETED"), false, QueryConstants.EQUAL);
                c = c.and(c2);
                Row priStoreRow = privatestoreDO.getRow("PrivateStores", c);
                // Without a match, the private store id already on the record is used as it is.
                if (priStoreRow != null) {
                    mb.setPrivateStoreID((Long) priStoreRow.get("PRIVATE_STORE_ID"));
                }
                Row r = new Row("OrphanMailboxes");
                // The legacy DN is cut to 255 characters in the row used for id generation.
                r.set("LEGACY_EXCHANGE_DN", DBUtil.trimLengthyCharacters(mb.getLegacyExchDN(), 255));
                r.set("DISPLAY_NAME", mb.getDisplayName());
                r.set("SERVER_ID", mb.getServerID());
                r.set("ORG_ID", mb.getOrgID());
                r.set("PRIVATE_STORE_ID", mb.getPrivateStoreID());
                r.set("DISCONNECTED_TIME", mb.getOrphDisDate());
                DBUtil.fillGeneratedValues(r);

                Long newOrphanMailboxId = (Long) r.get("ORPHAN_MAILBOX_ID");

                // The generated orphan id is kept in the record's mailbox id field, and every
                // record is added whether or not a store matched.
                mb.setMailboxID(newOrphanMailboxId);
                orphanmailboxList.add(mb);
            }

            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeData(orphanmailboxList, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);

            EmpUtil.log(2,"MailboxQueue:orphanMailboxesDataProcess ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills each inbox rule's mailbox id and display name from MailboxLegacyDNCache, using the
     * same key format as MailboxLastLogonProcess. Rules with no cache entry are still dumped,
     * keeping their own values, and are written with writeInbxRuleData.
     */
    public void inboxRulesDataProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2, "MailboxQueue:inboxRulesDataProcess starts count= " + list.size());
            CacheManager cm = CacheManager.getInstance();
            Iterator inboxRules_Iterator = list.iterator();
            ArrayList inboxRulesList = new ArrayList();

            while (inboxRules_Iterator.hasNext()) {
                InboxRule mb = (InboxRule) inboxRules_Iterator.next();
                // The cached id is converted through its string form, so any numeric cache value
                // becomes a Long.
                Object mailbox_id = cm.getCacheValue("MailboxLegacyDNCache",mb.getLegacyExchDN()+"|**|"+mb.getOrgID().toString(), "MAILBOX_ID");
                if(mailbox_id != null)
                    mb.setMailboxID(Long.valueOf(mailbox_id.toString()));
                Object displayName = cm.getCacheValue("MailboxLegacyDNCache",mb.getLegacyExchDN()+"|**|"+mb.getOrgID().toString(), "MAILBOX_DISPLAY_NAME");
                if(displayName != null)
                    mb.setDisplayName(displayName.toString());
                // A timestamp is taken for each rule, so rules in one call can carry slightly
                // different times.
                String dateTime = TimeUtil.getCurrentDateTime();
                mb.setTimestamp(dateTime);
                inboxRulesList.add(mb);
            }
            Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
            MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
            mbFileDump.writeInbxRuleData(inboxRulesList, (List) processDetails.get("Columns"));
            mbFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
            EmpUtil.log(2, "MailboxQueue:inboxRulesDataProcess ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps each record's auto-reply state to a flag, ignoring case: "disabled" gives 1, "enabled"
     * gives 2 and any other text gives 3, so "Enabled" gives 2 and "scheduled" gives 3. All
     * records are then written with MailboxAutoReplyFileDump and REPLACE.
     */
    public void AutoReplyProperties(ArrayList list, Hashtable processDetails){
        try{

            DataObject dataObj = null;

            EmpUtil.log(2,"MailboxQueue:MailboxAutoReplyProcess starts count= "+list.size());

            Long OrgId = 1L; // No I18N

            Iterator mailboxIterator = list.iterator();
            ArrayList data = new ArrayList();

            while(mailboxIterator.hasNext()){

                MailboxAutoReply mailbox = (MailboxAutoReply) mailboxIterator.next();
				String dateTime = TimeUtil.getCurrentDateTime();
				mailbox.settimestamp(dateTime);
            	// The state must be non-null; otherwise equalsIgnoreCase throws, the catch ends
            	// the call, and nothing is dumped.
            	if(mailbox.getAutoReplyState().equalsIgnoreCase("disabled")){ //No I18N
                    mailbox.setAutoReplyFlag(Long.parseLong("1")); //mailbox automatic reply is disabled for the user.
            	}
            	else if(mailbox.getAutoReplyState().equalsIgnoreCase("enabled")){ //No I18N
            		mailbox.setAutoReplyFlag(Long.parseLong("2"));	//mailbox automatic reply is enabled for the user.
            	}
            	else{
            		mailbox.setAutoReplyFlag(Long.parseLong("3"));	// status of mailbox automatic reply is unknown for the user.
            	}
            	data.add(mailbox);

            }
            Hashtable hashdetails = (Hashtable) processDetails.get("TempTableDetails");
            MailboxAutoReplyFileDump mbarFileDump = new MailboxAutoReplyFileDump((String)hashdetails.get("TableName"));
            mbarFileDump.writeData(data, (List) processDetails.get("Columns"));
            // Unlike the other on-premises handlers, this one flushes with REPLACE.
            mbarFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            EmpUtil.log(2,"MailBoxQueue:MailboxAutoReplyProcess ends");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }
}
