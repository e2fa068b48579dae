/*
 * Writes mailbox folder permission records into a target table as delimited text lines. process()
 * groups the Hashtable records by their registrationId value and calls
 * mailboxFolderPermissionProcess() for each process type that queuePrePostInvoke returns for that
 * ID. The worker gives each record a generated UNIQUE_ID. It builds one line of folder name,
 * mailbox ID, user, access rights and that ID, then flushes everything with the IGNORE option.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class MailboxFolderPermissionQueue extends AbstractQueue {

    @Override
    public void process(ArrayList dataList) {
        Hashtable registrationIdDataMAP = new Hashtable();
        try {
            EmpUtil.log(2, "MailboxFolderPermissionQueue:: process() starts ");
            Iterator iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                Hashtable mbfp = (Hashtable) obj;
                // The key is used exactly as read from the record and must be a Long, because keys
                // are cast to Long below; a record without registrationId makes Hashtable throw on
                // the null key, and the outer catch ends the batch.
                ArrayList mbfpArrayList = (ArrayList) registrationIdDataMAP.get(mbfp.get("registrationId"));
                if (mbfpArrayList == null) {
                    mbfpArrayList = new ArrayList();
                }
                mbfpArrayList.add(obj);
                registrationIdDataMAP.put(mbfp.get("registrationId"), mbfpArrayList);
            }

            Enumeration enumerateRegistrationIdDataMAP = registrationIdDataMAP.keys();
            while (enumerateRegistrationIdDataMAP.hasMoreElements()) {
                Long registrationID = (Long) enumerateRegistrationIdDataMAP.nextElement();
                EmpUtil.log(2, "PFAdminPermissionQueue:: process() - registrationID : " + registrationID);
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
                while (enumeratePreInvokeInfo.hasMoreElements()) {
                    String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();
                    Hashtable valueProcessDetails = (Hashtable) preInvokeInfo.get(keyProcessType);
                    try {
                        mailboxFolderPermissionProcess((ArrayList) registrationIdDataMAP.get(registrationID), valueProcessDetails);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                registrationIdDataMAP.remove(registrationID);
            }
            EmpUtil.log(2, "PFAdminPermissionQueue:: process() ends ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Unlike its siblings this method throws. A failure is caught in process(), which goes on
     * with the remaining process types and registration IDs.
     */
    public void mailboxFolderPermissionProcess(ArrayList list, Hashtable processDetails) throws Exception {
        EmpUtil.log(2, "MailboxFolderPermissionQueue::mailboxFolderPermissionProcess() begins ");
        EmpUtil.log(2, "MailboxFolderPermissionQueue::mailboxFolderPermissionProcess() - count : " + list.size());
        ArrayList mailboxFolderPermissionAL = new ArrayList();
        Iterator mailboxFolderPermissionIterator = list.iterator();
        DataObject dataObj = null;
        // Scratch DataObject; rows are added to it only so fillGeneratedValues can assign
        // UNIQUE_ID values, and this method never persists it.
        dataObj = CommonUtil.getPersistence().constructDataObject();

        Hashtable targetTableDetails = (Hashtable) processDetails.get("TargetTableDetails");
        List<String> columnsList = (List<String>) processDetails.get("Columns");
        String columns[] = columnsList.toArray(new String[0]);
        String targetTable = (String) targetTableDetails.get("TableName");
        FileDumpWriter fileDumpWriter = new FileDumpWriter(targetTable);
        String data;
        // Fetched once; the same delimiter separates every field of every line.
        String fieldDelimiter = DBUtil.getFieldDelimiter();
        while (mailboxFolderPermissionIterator.hasNext()) {

            Hashtable mbfp = (Hashtable) mailboxFolderPermissionIterator.next();
            Row r = new Row("FolderPermissions");
            dataObj.addRow(r);
            // The generated UNIQUE_ID becomes the last field of this record's line.
            DBUtil.fillGeneratedValues(r);

            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

            // Field order is fixed here: folder name, mailbox ID, user, access rights, UNIQUE_ID.
            // Only the folder name and the user pass through getEscapedString, and a missing one
            // throws on toString and aborts this dump. Example with delimiter "|":
            // Inbox|42|u1|Read|1001.
            data = queryGenerator.getEscapedString(mbfp.get("FolderName_mbfp").toString()) + fieldDelimiter + mbfp.get("MailboxId_mbfp") + fieldDelimiter + queryGenerator.getEscapedString(mbfp.get("User_mbfp").toString()) + fieldDelimiter + mbfp.get("AccessRights_mbfp") + fieldDelimiter + r.get("UNIQUE_ID");
            fileDumpWriter.writeData(data);
        }
        // Reached only after every line is written; an exception in the loop skips the flush.
        fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
        EmpUtil.log(2, "MailboxFolderPermissionQueue::mailboxFolderPermissionProcess() ends");


    }
}
