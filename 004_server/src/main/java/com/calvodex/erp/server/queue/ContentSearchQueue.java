/*
 * Groups each batch of ContentSearch items by registration ID. For each registration whose
 * pre-invoke info has an "allmails" entry, it writes that registration's items to a temporary
 * table through a ContentSearchDump flushed with the REPLACE option. The table name and column
 * list come from the info that queuePrePostInvoke returns for the registration.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.persistence.DataObject;
import com.calvodex.erp.server.dbloaders.ContentSearchDump;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.gathering.ContentSearch;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ContentSearchQueue extends AbstractQueue
{
    public ContentSearchQueue() {
        super();
    }

    @Override
    public void process(ArrayList cl)
    {
        Hashtable registrationIDDataMAP = new Hashtable();
        try
        {
            EmpUtil.log(2,"ContentSearchQueue process() starts");
            ContentSearch cs;
            ArrayList psarrayList;
            for(Iterator iterator = cl.iterator();iterator.hasNext();)
            {
              // Every item must be a ContentSearch; any other type throws here, and since grouping
              // comes before any dump, the catch then ends the batch with nothing written.
              cs = (ContentSearch)iterator.next();
                psarrayList = (ArrayList) registrationIDDataMAP.get(cs.getRegistrationID());
                if(psarrayList == null){
                    psarrayList = new ArrayList();
                }
                psarrayList.add(cs);
                registrationIDDataMAP.put(cs.getRegistrationID(),psarrayList);
            }
            Long registrationID;
            Hashtable preInvokeInfo;
            for(Enumeration enumerateregistrationIDDataMAP = registrationIDDataMAP.keys();enumerateregistrationIDDataMAP.hasMoreElements();)
            {
                registrationID = (Long)enumerateregistrationIDDataMAP.nextElement();
                // The handler set by registerPreInvoke is expected to return a map for each
                // registration ID in the batch; the map's keys select the kind of processing.
                preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                String keyprocessType;
                Hashtable valueprocessDetails;
                for(Enumeration enumeratepreInvokeInfo = preInvokeInfo.keys();enumeratepreInvokeInfo.hasMoreElements();)
                {
                    keyprocessType = (String)enumeratepreInvokeInfo.nextElement();
                     valueprocessDetails = (Hashtable) preInvokeInfo.get(keyprocessType);
                    if(keyprocessType.equals("allmails"))
                    {
                        // The whole info map is passed, not the entry for this key;
                        // ContentSearchProcess looks up "allmails" in it itself.
                        ContentSearchProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo );
                    }
                    else
                    {
                        // Any key other than "allmails" only logs, and the registration's items
                        // are not written for it.
                        EmpUtil.log(2, "Error in ContentSearchQueue");
                    }
                }
                registrationIDDataMAP.remove(registrationID);
            }
        }
        catch(Exception e)
             {
                 e.printStackTrace();
             }
    }
    public void ContentSearchProcess(ArrayList list, Hashtable processDetails){
            try
            {
               EmpUtil.log(2,"ContentSearchQueue:ContentSearchProcess starts count= "+list.size());
              DataObject dataObj = null;

                    dataObj = CommonUtil.getPersistence().constructDataObject();


                ArrayList privatestoreAL = new ArrayList();
                // Copies the items into a new list that is handed to the dump writer.
                Iterator mailboxIterator = list.iterator();
                ContentSearch privatestore;
                while(mailboxIterator.hasNext()){
                    privatestore = (ContentSearch) mailboxIterator.next();
                    privatestoreAL.add(privatestore);
                }
                Hashtable hashdets = (Hashtable)processDetails.get("allmails");
                // Expects the "allmails" entry to hold a "TempTableDetails" table with a
                // "TableName" string, plus a "Columns" list that fixes the columns written.
                Hashtable tempTableDetails= (Hashtable)hashdets.get("TempTableDetails");
                ContentSearchDump mbFileDump = new ContentSearchDump((String)tempTableDetails.get("TableName"));
                mbFileDump.writeData(privatestoreAL, (List)hashdets.get("Columns"));
                // No dbTaskStarted call is made for this flush, so isCompleted does not wait on
                // it.
                mbFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
                EmpUtil.log(2, "ContentSearchQueue:ContentSearchProcess ends");
        }
            catch (Exception ex)
            {
                ex.printStackTrace();
                }
        }


    }
