/*
 * Writes public-folder content rows, each a Hashtable carrying its REGISTRATION_ID, to a temporary
 * table. process groups the rows by registration ID. Then, for each key in that registration's
 * pre-invoke details, it calls PublicFolderContentProcess with the group and the whole details
 * table. PublicFolderContentProcess takes the PublicFolderContent entry from that table and writes
 * the rows with a replacing dump.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.PublicFolderContentFileDump;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PublicFolderContentQueue extends AbstractQueue{

    @Override
    public void process(ArrayList items)
    {
        Hashtable registrationIDDataMAP = new Hashtable();
        try
        {
        	EmpUtil.log(2, "PublicFolderContentQueue::process() Starts...");
            
        	for (Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                Object pf = iterator.next();
                Hashtable prop = (Hashtable)pf;
                // A row without REGISTRATION_ID gives a null key, which Hashtable rejects. The
                // outer catch then abandons the batch.
                ArrayList pfArrayList = (ArrayList)registrationIDDataMAP.get((Long)prop.get("REGISTRATION_ID"));
                if(pfArrayList == null)
                        pfArrayList = new ArrayList();
                pfArrayList.add(pf);
                registrationIDDataMAP.put((Long)prop.get("REGISTRATION_ID"), pfArrayList);
            }
            
            Enumeration enumerateRegistrationIDDataMAP = registrationIDDataMAP.keys();
            while(enumerateRegistrationIDDataMAP.hasMoreElements())
            {
                Long registrationID = (Long) enumerateRegistrationIDDataMAP.nextElement();
                Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);

                Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
                while(enumeratePreInvokeInfo.hasMoreElements())
                {
                    String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();

                    Hashtable valueprocessDetails = (Hashtable)preInvokeInfo.get(keyProcessType);
                    // The callee catches its exceptions, so this loop goes on after a failed
                    // write.
                    PublicFolderContentProcess((ArrayList) registrationIDDataMAP.get(registrationID), preInvokeInfo);

                }
                // The group is dropped only after every key of the details has been handled.
                registrationIDDataMAP.remove(registrationID);
            }
            EmpUtil.log(2, "PublicFolderContentQueue::process() Ends...");
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

	public void PublicFolderContentProcess(ArrayList list, Hashtable processDetails)
	{
		try
		{
			EmpUtil.log(2, "PublicFolderContentQueue::PublicFolderContentProcess() Starts - count : " + list.size());

			// The group is copied into a new list before it goes to the writer. Groups are created
			// only when a row is added, so the list is never empty.
			ArrayList pfAL = new ArrayList();

			Iterator pfIterator = list.iterator();
			while(pfIterator.hasNext())
			{
				Object pf = pfIterator.next();
				pfAL.add(pf);
			}

			// The table name and the columns both come from the PublicFolderContent entry. If that
			// entry or its TempTableDetails is absent, the lookup throws and the catch below
			// prints the exception without writing anything.
			Hashtable hashDetails = (Hashtable) processDetails.get("PublicFolderContent");
			Hashtable tempTableDetails = (Hashtable) hashDetails.get("TempTableDetails");
			PublicFolderContentFileDump umFileDump = new PublicFolderContentFileDump((String)tempTableDetails.get("TableName"));
			umFileDump.writeData(pfAL,(List)hashDetails.get("Columns"));
    		umFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE,null);

    		EmpUtil.log(2, "PublicFolderContentQueue::PublicFolderContentProcess() Ends");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
