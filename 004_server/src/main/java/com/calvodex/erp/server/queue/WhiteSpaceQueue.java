/*
 * Groups a batch of queued Whitespace entries by registration ID, then writes each registration's
 * entries through a MailBoxFileDump into the temp table named in the pre-invoke info stored for
 * that registration. process builds the whole grouping first, then reads that info through the
 * inherited queuePrePostInvoke field. Only the "privatestores" process type is written; any other
 * key is just logged. Errors are printed, not rethrown: one raised in process ends the rest of the
 * batch, while one raised inside WhitespaceProcess skips only that registration.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.MailBoxFileDump;
import com.calvodex.erp.server.gathering.Whitespace;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The WhiteSpaceQueue groups queued Whitespace entries by registration and
 * dumps them into the registration's temp table.
 */
public class WhiteSpaceQueue extends AbstractQueue {

  @Override
  public void process(ArrayList cl) {

    // Maps each registration ID to its Whitespace entries in input order; for example, entries a,
    // b, c with IDs 5, 7, 5 give {5: [a, c], 7: [b]}.
    Hashtable registrationIDDataMAP = new Hashtable();
    try {
      EmpUtil.log(2, "WhiteSpaceQueue process() starts");

      java.util.Iterator iterator = cl.iterator();
      while (iterator.hasNext()) {
        // Every element of cl must be a Whitespace; any other type throws ClassCastException,
        // which the outer catch prints, ending the batch.
        Whitespace ws = (Whitespace) iterator.next();

        ArrayList psarrayList = (ArrayList) registrationIDDataMAP.get(ws.getRegistrationID());
        if (psarrayList == null) {
          psarrayList = new ArrayList();
        }
        psarrayList.add(ws);

        registrationIDDataMAP.put(ws.getRegistrationID(), psarrayList);

      }

      Enumeration enumerateregistrationIDDataMAP = registrationIDDataMAP.keys();

      while (enumerateregistrationIDDataMAP.hasMoreElements()) {
        // The cast assumes getRegistrationID returns a Long, since those values are the map keys.
        Long registrationID = (Long) enumerateregistrationIDDataMAP.nextElement();

        Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
        Enumeration enumeratepreInvokeInfo = preInvokeInfo.keys();

        while (enumeratepreInvokeInfo.hasMoreElements()) {

          String keyprocessType = (String) enumeratepreInvokeInfo.nextElement();
          Hashtable valueprocessDetails = (Hashtable) preInvokeInfo.get(keyprocessType);

          if (keyprocessType.equals("privatestores")) {
            // The whole preInvokeInfo map is passed, not valueprocessDetails; WhitespaceProcess
            // looks up the "privatestores" entry itself.
            WhitespaceProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo);
          } else {
            EmpUtil.log(2, "Error in WhiteSpaceQueue");
          }
        }
        // Hashtable key enumerations are not fail-fast, so removing the current key inside the
        // loop does not throw.
        registrationIDDataMAP.remove(registrationID);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void WhitespaceProcess(ArrayList list, Hashtable processDetails) {

    try {

      EmpUtil.log(2, "WhiteSpaceQueue:WhitespaceProcess starts count= " + list.size());

      DataObject dataObj = null;

      dataObj = CommonUtil.getPersistence().constructDataObject();

      ArrayList privatestoreAL = new ArrayList();

      Iterator mailboxIterator = list.iterator();

      while (mailboxIterator.hasNext()) {
        Whitespace privatestore = (Whitespace) mailboxIterator.next();
        privatestoreAL.add(privatestore);
      }

      // The "privatestores" entry must hold TempTableDetails, whose TableName is the dump target,
      // and Columns, the columns written for each entry.
      Hashtable hashdets = (Hashtable) processDetails.get("privatestores");
      Hashtable tempTableDetails = (Hashtable) hashdets.get("TempTableDetails");

      MailBoxFileDump mbFileDump = new MailBoxFileDump((String) tempTableDetails.get("TableName"));
      mbFileDump.writeData(privatestoreAL, (List) hashdets.get("Columns"));
      mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);

      EmpUtil.log(2, "WhiteSpaceQueue:WhitespaceProcess ends");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
