/*
 * Groups mailbox content records, which are Hashtables, by REGISTRATION_ID and routes each group
 * by process type. For the MailboxContent type the records are dumped unchanged into a temp table
 * with the REPLACE option. For a FileDump type whose Listener is MailResTime, records that have
 * both a sender and a recipient get a generated UNIQUE_ID and are dumped into the target table
 * with the IGNORE option. Other process types are ignored. A failure for one registration ID is
 * logged, and the loop moves on to the next ID.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.MailboxContentFileDump;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailboxContentQueue extends AbstractQueue {

    @Override
    public void process(ArrayList dataList) {
        Hashtable registrationIDDataMAP = new Hashtable();
        try {
            EmpUtil.log(2, "MailboxContentQueue::process() Starts..");
            Iterator iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Object mbx = iterator.next();
                Hashtable prop = (Hashtable) mbx;
                // Keys must be Long for the later cast. A row without REGISTRATION_ID is skipped,
                // since Hashtable rejects a null key.
                if (prop.get("REGISTRATION_ID") == null) {
                    EmpUtil.log(2, "MailboxContentQueue::process() skipping row without REGISTRATION_ID");
                    continue;
                }
                // Records with the same ID share one list in arrival order. Example: rows R1(10),
                // R2(11), R3(10) yield {10=[R1, R3], 11=[R2]}.
                ArrayList mbxArrayList = (ArrayList) registrationIDDataMAP.get((Long) prop.get("REGISTRATION_ID"));
                if (mbxArrayList == null) {
                    mbxArrayList = new ArrayList();
                }
                mbxArrayList.add(mbx);
                registrationIDDataMAP.put((Long) prop.get("REGISTRATION_ID"), mbxArrayList);
            }

            Enumeration enumerateRegistrationIDDataMAP = registrationIDDataMAP.keys();
            while (enumerateRegistrationIDDataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerateRegistrationIDDataMAP.nextElement();
                try {
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
                while (enumeratePreInvokeInfo.hasMoreElements()) {
                    String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();
                    Hashtable valueprocessDetails = (Hashtable) preInvokeInfo.get(keyProcessType);
                    // A missing Listener becomes the empty string, so the equals checks below need
                    // no null test.
                    String listenerType = valueprocessDetails.containsKey("Listener") ? (String) valueprocessDetails.get("Listener") : "";
                    if (keyProcessType.equals("MailboxContent")) {
                        // Receives the whole preInvokeInfo rather than the per-type details and
                        // looks up its own "MailboxContent" entry inside it.
                        MailboxContentProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo);
                    } else if (keyProcessType.equals("FileDump") && listenerType.equals("MailResTime")) {
                        // Works on the same record objects as the MailboxContent branch, so the
                        // uniqueID key it adds is visible to that branch only if it runs first;
                        // which runs first depends on the Hashtable's key order.
                        mailResponseTimeProcess((ArrayList) registrationIDDataMAP.get(registrationID), valueprocessDetails);
                    }
                }
                } catch (Exception e) {
                    EmpUtil.log(2, "MailboxContentQueue::process() failed for registration ID " + registrationID);
                    e.printStackTrace();
                }
                registrationIDDataMAP.remove(registrationID);
            }
            EmpUtil.log(2, "MailboxContentQueue::process() Ends..");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void MailboxContentProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(2, "MailboxContentQueue::MailboxContentProcess() Starts - count : " + list.size());
            ArrayList mailboxAL = new ArrayList();
            Iterator mailboxIterator = list.iterator();
            while (mailboxIterator.hasNext()) {
                // Copies the group into a new list; the record objects themselves are shared, not
                // copied.
                Object mailbox = mailboxIterator.next();
                mailboxAL.add(mailbox);
            }
            Hashtable hashDetails = (Hashtable) processDetails.get("MailboxContent");
            Hashtable tempTableDetails = (Hashtable) hashDetails.get("TempTableDetails");
            MailboxContentFileDump umFileDump = new MailboxContentFileDump((String) tempTableDetails.get("TableName"));
            umFileDump.writeData(mailboxAL, (List) hashDetails.get("Columns"));
            umFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            EmpUtil.log(2, "MailboxContentQueue::MailboxContentProcess() Ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void mailResponseTimeProcess(ArrayList list, Hashtable hashDetails) {
        try {
            EmpUtil.log(2, "MailboxContentQueue::mailResponseTimeProcess() Starts - count : " + list.size());
            // This DataObject only holds scratch rows so fillGeneratedValues can assign UNIQUE_ID
            // values; this method never persists it.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            ArrayList mailboxAL = new ArrayList();
            Iterator mailboxIterator = list.iterator();
            while (mailboxIterator.hasNext()) {
                Object mailbox = mailboxIterator.next();
                Hashtable prop = (Hashtable) mailbox;
                // A record is kept only when messagefrom and messageto are both present and
                // neither is the placeholder "-". Example: from "a" and to "-" is dropped, while
                // from "a" and to "b" is kept.
                if (prop.get("messagefrom") != null && !prop.get("messagefrom").equals("-") && prop.get("messageto") != null && !prop.get("messageto").equals("-")) {
                    Row r = new Row("MailResponseTime");
                    dataObj.addRow(r);
                    DBUtil.fillGeneratedValues(r);
                    Long uniqueID = (Long) r.get("UNIQUE_ID");
                    // The generated ID is stored in the input Hashtable itself under "uniqueID",
                    // so the caller's record is changed.
                    prop.put("uniqueID", uniqueID);
                    Object mbx = prop;
                    mailboxAL.add(mbx);
                }
            }
			Hashtable targetTableDetails = (Hashtable) hashDetails.get("TargetTableDetails");
			MailboxContentFileDump mcFileDump = new MailboxContentFileDump((String) targetTableDetails.get("TableName"));
            // Here Columns must be a String[]; the MailboxContent branch reads its Columns as a
            // List instead.
            mcFileDump.writeData(mailboxAL, Arrays.asList((String[])hashDetails.get("Columns")));
            // Runs even when no record passed the filter, writing an empty list.
            mcFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
            EmpUtil.log(2, "MailboxContentQueue::mailResponseTimeProcess() Ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
