/*
 * Groups mailbox folder records by REGISTRATION_ID and picks a handler by each process type's
 * Listener value, not by the type's key. With Listener MailboxFolder the records go unchanged into
 * a temp table with the REPLACE option. With Listener UnreadMails each record becomes one
 * delimited line of mailbox ID, folder name, total count, unread count and a generated UNIQUE_ID,
 * flushed into the target table with the IGNORE option. Both handlers receive the whole
 * preInvokeInfo and read their own fixed entry from it. Errors are printed and end the current
 * call.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.MailboxFolderFileDump;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class MailboxFolderQueue extends AbstractQueue {

    @Override
    public void process(ArrayList dataList) {
        Hashtable registrationIDDataMAP = new Hashtable();
        try {
            EmpUtil.log(Level.FINE, "MailboxFolderQueue::process() Starts...");
            Iterator iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Object mbx = iterator.next();
                Hashtable prop = (Hashtable) mbx;
                // REGISTRATION_ID must already be a Long; this class has no per-record skip, so a
                // record without it makes Hashtable throw on the null key, and the outer catch
                // ends the batch.
                ArrayList mbxArrayList = (ArrayList) registrationIDDataMAP.get(((Long) prop.get("REGISTRATION_ID")));
                if (mbxArrayList == null) {
                    mbxArrayList = new ArrayList();
                }
                mbxArrayList.add(mbx);
                registrationIDDataMAP.put((Long) prop.get("REGISTRATION_ID"), mbxArrayList);
            }

            Enumeration enumerateRegistrationIDDataMAP = registrationIDDataMAP.keys();
            while (enumerateRegistrationIDDataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerateRegistrationIDDataMAP.nextElement();
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
                while (enumeratePreInvokeInfo.hasMoreElements()) {
                    String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();
                    Hashtable valueprocessDetails = (Hashtable) preInvokeInfo.get(keyProcessType);
                    // A missing Listener becomes "" and matches neither branch, so that process
                    // type is skipped.
                    String listenerType = valueprocessDetails.containsKey("Listener") ? ((String) valueprocessDetails.get("Listener")) : "";
                    if (listenerType.equals("MailboxFolder")) {
                        // Reads the "MailboxFolder" entry of preInvokeInfo, whatever key the
                        // matched process type had.
                        MailboxFolderProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo);
                    } else if (listenerType.equals("UnreadMails")) {
                        // Reads the "FileDump" entry of preInvokeInfo for its target table, again
                        // regardless of the matched key.
                        UnreadMailsProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo);
                    }
                }
                registrationIDDataMAP.remove(registrationID);
            }
            EmpUtil.log(Level.FINE, "MailboxFolderQueue::process() Ends...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void MailboxFolderProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(Level.FINE, "MailboxFolderQueue::MailboxFolderProcess() Starts - count : " + list.size());
            ArrayList mailboxAL = new ArrayList();
            Iterator mailboxIterator = list.iterator();
            // Copies the group into a new list; the record objects are shared, not copied.
            while (mailboxIterator.hasNext()) {
                Object mailbox = mailboxIterator.next();
                mailboxAL.add(mailbox);
            }
            Hashtable hashDetails = (Hashtable) processDetails.get("MailboxFolder");
            Hashtable tempTableDetails = (Hashtable) hashDetails.get("TempTableDetails");
            MailboxFolderFileDump umFileDump = new MailboxFolderFileDump((String) tempTableDetails.get("TableName"));
            umFileDump.writeData(mailboxAL, (List) hashDetails.get("Columns"));
            umFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            EmpUtil.log(Level.FINE, "MailboxFolderQueue::MailboxFolderProcess() Ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void UnreadMailsProcess(ArrayList list, Hashtable processDetails) {
        try {
            EmpUtil.log(Level.FINE, "UnreadMailsQueue::UnreadMailsProcess() Starts - count : " + list.size());
            // Scratch DataObject used only so fillGeneratedValues can assign UNIQUE_ID values;
            // this method never persists it.
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Hashtable hashDetails = (Hashtable) processDetails.get("FileDump");
            Hashtable targetTableDetails = (Hashtable) hashDetails.get("TargetTableDetails");
            String targetTable = (String) targetTableDetails.get("TableName");
            FileDumpWriter fileDumpWriter = new FileDumpWriter(targetTable);
            String data;
            String fieldDelimiter = DBUtil.getFieldDelimiter();

            Iterator mailboxIterator = list.iterator();

            while (mailboxIterator.hasNext()) {
                Hashtable mb = (Hashtable) mailboxIterator.next();
                // The unread count defaults to "0" when UnreadItemCount is absent. Example: a
                // record with TotalItemCount 12 and no UnreadItemCount ends in |12|0|<id>.
                String unReadCount = "0";
                if (mb.get("UnreadItemCount") != null) {
                    unReadCount = mb.get("UnreadItemCount").toString();
                }
                Row r = new Row("UnreadMails");
                dataObj.addRow(r);
                DBUtil.fillGeneratedValues(r);
                // Field order is fixed here: mailbox ID, folder display name, total item count,
                // unread count, UNIQUE_ID. No field is escaped, unlike the folder permission
                // lines.
                data = mb.get("mailboxID") + fieldDelimiter + mb.get("folderdisplayname") + fieldDelimiter + mb.get("TotalItemCount") + fieldDelimiter + unReadCount + fieldDelimiter + r.get("UNIQUE_ID");
                fileDumpWriter.writeData(data);
            }
            // Also runs for an empty group, flushing a writer that received no lines.
            fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
            EmpUtil.log(Level.FINE, "UnreadMailsQueue::UnreadMailsProcess() Ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
