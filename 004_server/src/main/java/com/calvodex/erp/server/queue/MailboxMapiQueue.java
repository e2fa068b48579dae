/*
 * Groups incoming Mailbox records by registration ID and, for each group, resolves each mailbox's
 * MAILBOX_ID from the MailboxLegacyDNCache, stamps it with the current GMT date and writes the
 * resolved mailboxes to a temporary table through MailboxMapiFileDump. process does the grouping
 * and fetches the pre-invoke details that queuePrePostInvoke holds for each registration.
 * mapiProperties does the lookup and the dump. Failures are printed and swallowed, so callers
 * never see an exception from either method.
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
import com.calvodex.erp.server.dbloaders.MailboxMapiFileDump;
import com.calvodex.erp.server.gathering.mapi.Mailbox;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailboxMapiQueue extends AbstractQueue {

    /**
     * QueueFactory creates queues reflectively through newInstance, which needs this public
     * no-argument constructor.
     */
    public MailboxMapiQueue() {
    }

    @Override
    public void process(ArrayList cl) {
        //sort by reg_ID
        Hashtable registrationID_DataMAP = new Hashtable();
        try {
            Iterator iterator = cl.iterator();
            // Builds one list per registration ID, keeping input order within each group; a
            // registration seen again has its list fetched and the new mailbox appended.
            while (iterator.hasNext()) {
                Mailbox mb = (Mailbox) iterator.next();
                ArrayList mbList = (ArrayList) registrationID_DataMAP.get(mb.getRegistrationID());
                if (mbList == null) {
                    mbList = new ArrayList();
                }
                mbList.add(mb);
                registrationID_DataMAP.put(mb.getRegistrationID(), mbList);
            }
            Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP.keys();
            // Each group is removed from the map as it is handed off. One try covers the whole
            // loop, so an exception for one registration skips every group after it.
            while (enumerate_registrationID_DataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerate_registrationID_DataMAP.nextElement();
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                mapiProperties((ArrayList) registrationID_DataMAP.remove(registrationID), preInvokeInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Expects processDetails to hold a "MailboxDaily" table. Its "TempTableDetails" entry must
     * name the target table under "TableName", and its "Columns" entry lists the columns to write.
     */
    public void mapiProperties(ArrayList list, Hashtable processDetails) {
        //processing starts
        try {
            EmpUtil.log(2, "MailboxMapiQueue:Process started" + " count=" + list.size());
            String currentDate_mbDaily = TimeUtil.getCurrentGMTDate();
            ArrayList mailboxDaily_AL = new ArrayList();
            java.util.ArrayList archiveforMail = new java.util.ArrayList();
            java.util.ArrayList<Long> mail_ids = new java.util.ArrayList<Long>();
            CacheManager cm = CacheManager.getInstance();
            Iterator mailbox_iterator = list.iterator();

            DataObject dataObj = null;
            Table table1 = Table.getTable("SystemObjects");
            SelectQuery sq = new SelectQueryImpl(table1);
            sq.addSelectColumn(Column.getColumn("SystemObjects", "SYS_OBJECT_ID"));
            sq.addSelectColumn(Column.getColumn("SystemObjects", "LEGACY_EXCHANGE_DN"));
            dataObj = CommonUtil.getCachedPersistence().get(sq);
            while (mailbox_iterator.hasNext()) {
                Mailbox mb = (Mailbox) mailbox_iterator.next();
                Criteria c = new Criteria(Column.getColumn("SystemObjects", "LEGACY_EXCHANGE_DN"), mb.getMailboxLegacyExchangeDN(), 0, false);
                Row row = dataObj.getRow("SystemObjects", c);
                // The cache key joins the legacy Exchange DN and the org ID with "|**|", so the
                // same DN in two organisations resolves separately. Mailboxes with no cached ID
                // are dropped from the dump.
                Object mailbox_id = cm.getCacheValue("MailboxLegacyDNCache", mb.getMailboxLegacyExchangeDN() + "|**|" + mb.getOrgID().toString(), "MAILBOX_ID");
                if (mailbox_id != null) {
                    Long mid = (Long) mailbox_id;
                    // Keeps only the first mailbox per MAILBOX_ID: if two records both resolve to
                    // ID 7, the second is skipped and only one entry for 7 is written.
                    if (mail_ids.contains(mid)) {
                        continue;
                    }
                    mail_ids.add(mid);
                    mb.setMailboxID((Long) mailbox_id);
                    mb.setDateMailboxDaily(currentDate_mbDaily);
                    mailboxDaily_AL.add(mb);
                }
            }
            // flush is never reached when no mailbox resolved, so an empty or fully unknown batch
            // writes nothing.
            if (mailboxDaily_AL.size() > 0) {
                Hashtable mbxDaily = (Hashtable) processDetails.get("MailboxDaily");
                Hashtable tempTableDetails = (Hashtable) mbxDaily.get("TempTableDetails");
                MailboxMapiFileDump mbDaily_fileDump = new MailboxMapiFileDump((String) tempTableDetails.get("TableName"));
                mbDaily_fileDump.writeData(mailboxDaily_AL, (List) mbxDaily.get("Columns"));
                mbDaily_fileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            }
            EmpUtil.log(2, "MailboxMapiQueue:Process ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
