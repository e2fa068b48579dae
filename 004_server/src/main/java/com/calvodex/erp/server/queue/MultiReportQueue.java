/*
 * Splits a batch of dump Hashtables by their "TableName" value and passes each table's list to the
 * shared ReportThreadPool as one ReportProcessor task. Errors are printed and not rethrown.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class MultiReportQueue extends AbstractQueue {

    @Override
    public void process(ArrayList cl) {
        Hashtable tableDumpMap = new Hashtable();
        try {
            EmpUtil.logging(1, "MultiReportQueue: Begins", "audit");

            Iterator iterator = cl.iterator();
            while (iterator.hasNext()) {
                // A null "TableName" makes the Hashtable lookup throw, which ends the whole batch
                // before any task is enqueued.
                Hashtable dumpValues = (Hashtable) iterator.next();
                String tableName = (String) dumpValues.get("TableName");
                ArrayList toProcess = (ArrayList) tableDumpMap.get(tableName);
                if (toProcess == null) {
                    toProcess = new ArrayList();
                }
                toProcess.add(dumpValues);
                tableDumpMap.put(tableName, toProcess);
            }
            EmpUtil.logging(Level.FINE, "MultiReportQueue: tableDumpMap value :" + tableDumpMap, null);
            Enumeration enumerate_tableDumpMap = tableDumpMap.keys();
            while (enumerate_tableDumpMap.hasMoreElements()) {
                String tableName = (String) enumerate_tableDumpMap.nextElement();
                EmpUtil.logging(Level.FINE, "MultiReportQueue: tableName value :" + tableName, null);
                ReportThreadPool rtp = ReportThreadPool.getInstance();
                // Removing each entry as it is passed on leaves tableDumpMap empty once every
                // table has been enqueued.
                ReportProcessor rp = new ReportProcessor(tableName, (ArrayList) tableDumpMap.remove(tableName));
                rtp.enqueueTask(rp);
            }
            EmpUtil empUtil = EmpUtil.getInstance();
            empUtil.log(Level.FINE, "Executing Ends for the process");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
