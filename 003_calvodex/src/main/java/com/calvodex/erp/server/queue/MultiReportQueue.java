/*
 * Groups report rows, each a Hashtable naming its target in "TableName", by that table. It queues
 * one ReportProcessor per table on the shared ReportThreadPool, so pool threads process the rows
 * later rather than this process call.
 */
package com.calvodex.erp.server.queue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class MultiReportQueue extends AbstractQueue{

    @Override
    public void process(ArrayList items)
    {
        Hashtable tableDumpMap = new Hashtable();
        try
        {

            for (Iterator iterator = items.iterator(); iterator.hasNext(); )
            {


                Hashtable dumpValues = (Hashtable)iterator.next();
                String tableName = (String) dumpValues.get("TableName");

                // A row without a TableName makes the Hashtable lookup throw, which is caught
                // below before any task has been queued.
                ArrayList toProcess = (ArrayList) tableDumpMap.get(tableName);

                if(toProcess == null)
                {
                    toProcess = new ArrayList();
                }

                toProcess.add(dumpValues);
                tableDumpMap.put(tableName,toProcess);

            }

            Enumeration enumerateTableDumpMap = tableDumpMap.keys();
            while(enumerateTableDumpMap.hasMoreElements())
            {
                //hand each table's collected rows to the report thread pool
                String tableName = (String)enumerateTableDumpMap.nextElement();

                ReportThreadPool rtp = ReportThreadPool.getInstance();
                // remove hands the list to the processor and clears it from the map, so this
                // method keeps no reference to it.
                ReportProcessor rp = new ReportProcessor(tableName, (ArrayList)tableDumpMap.remove(tableName));
                rtp.enqueueTask(rp);

            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
