/*
 * Loads daily mailbox records gathered over MAPI into a temporary table through a file dump.
 * process splits a batch into one list per registration ID, fetches that registration's pre-invoke
 * details from the inherited queuePrePostInvoke, and hands both to mapiProperties. mapiProperties
 * resolves each mailbox's ID from a cache, stamps the resolved mailboxes with the current GMT date
 * and writes them in a single replacing dump. The setters change each mailbox object in place
 * before it is written.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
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

public class MailboxMapiQueue extends AbstractQueue
{

    @Override
    public void process(ArrayList items)
    {
        // Maps each registration ID to its list of Mailbox objects. A list is created only when
        // its first mailbox arrives, so no list here is empty. Hashtable refuses null keys, so a
        // mailbox without a registration ID throws during grouping and the outer catch drops the
        // whole batch.
        Hashtable registrationID_DataMAP = new Hashtable();
        try
        {
            for (Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                Mailbox mb = (Mailbox) iterator.next();
                ArrayList mbList = (ArrayList) registrationID_DataMAP.get(mb.getRegistrationID());
                if (mbList == null)
                    mbList = new ArrayList();
                mbList.add(mb);
                registrationID_DataMAP.put(mb.getRegistrationID(), mbList);
            }

            Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP.keys();
            while (enumerate_registrationID_DataMAP.hasMoreElements())
            {
                Long registrationID = (Long) enumerate_registrationID_DataMAP.nextElement();
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                // remove both fetches the group and drops it from the map, so each registration is
                // handled once. mapiProperties catches its own exceptions, so a failed group does
                // not stop later ones.
                mapiProperties((ArrayList) registrationID_DataMAP.remove(registrationID), preInvokeInfo);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void mapiProperties(ArrayList list, Hashtable processDetails)
    {
        try
        {
            EmpUtil.log(2, "MailboxMapiQueue:"+ "Process started count="+list.size());
            
            // The date is taken once, so every mailbox in this call gets the same date.
            String currentDate_mbDaily = TimeUtil.getCurrentGMTDate();
            ArrayList mailboxDaily_AL = new ArrayList();
            ArrayList errorrLog = new ArrayList();
            CacheManager cm = CacheManager.getInstance();
            Iterator mailbox_iterator = list.iterator();
            
            // SYS_OBJECT_ID and LEGACY_EXCHANGE_DN of every SystemObjects row are read once per
            // call through the cached persistence, since the query has no criteria.
            Table table1  = Table.getTable("SystemObjects");
            SelectQuery sq = new SelectQueryImpl(table1);
            sq.addSelectColumn(Column.getColumn("SystemObjects", "SYS_OBJECT_ID"));
            sq.addSelectColumn(Column.getColumn("SystemObjects", "LEGACY_EXCHANGE_DN"));
            DataObject sysObjDO = CommonUtil.getCachedPersistence().get(sq);
            
            while(mailbox_iterator.hasNext())
            {
                Mailbox mb = (Mailbox)mailbox_iterator.next();
                
                Criteria c = new Criteria (Column.getColumn("SystemObjects", "LEGACY_EXCHANGE_DN"),mb.getMailboxLegacyExchangeDN(),QueryConstants.EQUAL,false);
                sysObjDO.getRow("SystemObjects",c);
                
                // The cache key is the legacy DN and the org ID joined by '|**|'. For example, DN
                // "/o=X/cn=A" in org 7 is looked up as "/o=X/cn=A|**|7". A mailbox without a
                // cached MAILBOX_ID is left out of the dump.
                Object mailbox_id = cm.getCacheValue("MailboxLegacyDNCache", mb.getMailboxLegacyExchangeDN() + "|**|" + mb.getOrgID().toString(), "MAILBOX_ID");
                if(mailbox_id!= null)
                {
                    mb.setMailboxID((Long) mailbox_id);
                    mb.setDateMailboxDaily(currentDate_mbDaily);
                    mailboxDaily_AL.add(mb);
                }
            }
            
            // Nothing is written when no mailbox resolved. Otherwise the table name and the column
            // list come from the MailboxDaily entry of the pre-invoke details, and a missing entry
            // throws into the catch below before any write.
            if(mailboxDaily_AL.size() > 0)
            {
                Hashtable mbxDaily = (Hashtable) processDetails.get("MailboxDaily");
                Hashtable tempTableDetails = (Hashtable) mbxDaily.get("TempTableDetails");
                MailboxMapiFileDump mbDaily_fileDump = new MailboxMapiFileDump((String)tempTableDetails.get("TableName"));
                mbDaily_fileDump.writeData(mailboxDaily_AL, (List)mbxDaily.get("Columns"));
                mbDaily_fileDump.flush(FileDumpWriter.FileDumpOption.REPLACE,null);
            }
            EmpUtil.log(2, "MailboxMapiQueue:"+ "Process ends");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
