/*
 * Matches queued contacts to domain IDs and writes the matched ones to a temporary table through a
 * file dump. process groups a drained batch by registration ID. For each process-type entry that
 * queuePrePostInvoke holds for a registration, it calls contactProcess with that entry's settings.
 * contactProcess loads the Domains rows once and matches each contact by domain and organisation.
 * Each match gets the domain ID, one shared timestamp and a deleted flag of 0, and the result is
 * flushed with the REPLACE option.
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.dbloaders.ContactFileDump;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.gathering.Contact;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ContactQueue extends AbstractQueue{
    
    public void process(ArrayList cl)
    {	
        // Maps each registration ID to its contacts, in arrival order within each list. A null
        // registration ID makes Hashtable.put throw.
        Hashtable registrationID_DataMAP = new Hashtable();
        try{
        Iterator it = cl.iterator();
        while(it.hasNext())
        {
            Contact ct = (Contact)it.next();
            ArrayList ct_arrayList = (ArrayList)registrationID_DataMAP.get(ct.getRegistrationID());
            if(ct_arrayList==null)
            {
                ct_arrayList = new ArrayList();
            }
            ct_arrayList.add(ct);
            registrationID_DataMAP.put(ct.getRegistrationID() , ct_arrayList);
        }
        Enumeration enumerate_registrationID_DataMAP = registrationID_DataMAP.keys();
        while(enumerate_registrationID_DataMAP.hasMoreElements())
        {
            Long registrationID =  (Long)enumerate_registrationID_DataMAP.nextElement();
        
            // Each key names a process type, and the same contact list is passed to contactProcess
            // once per entry.
            Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
            Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
            while (enumerate_preInvokeInfo.hasMoreElements()) {
                String key_processType = (String) enumerate_preInvokeInfo.nextElement();
                Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);
                contactProcess((ArrayList)registrationID_DataMAP.get(registrationID), value_processDetails);
                
            }
            registrationID_DataMAP.remove(registrationID);

        }
        
        }
        catch(Exception ex)
        {
            // contactProcess throws rather than catching, so a failure for one registration also
            // skips every registration not yet reached in this batch.
            ex.printStackTrace();
        }
 
    }
                        
    public void contactProcess(ArrayList list,Hashtable processDetails) throws Exception
    {			
            
    	EmpUtil.log(2, "ContactQueue:process started count="+list.size());
           ArrayList<Contact> contacts_toProcess = new ArrayList<Contact>();
            // One timestamp is taken per call, so every contact in this dump carries the same date
            // and time.
            String dateTime = TimeUtil.getCurrentDateTime();
            Iterator contactIterator = list.iterator();
            Table table1 = Table.getTable("Domains");
            SelectQuery sq = new SelectQueryImpl(table1);
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
                
            DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);
             
            while(contactIterator.hasNext())
            {
                Contact ct = (Contact)contactIterator.next();
                // The contact's domain name is compared with the DOMAIN_DN column and its
                // organisation ID with ORG_ID, and both must match the same row.
                Criteria c= new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), ct.getDomainName(), QueryConstants.EQUAL,false);
                c=c.and(new Criteria(Column.getColumn("Domains", "ORG_ID"), ct.getOrgID(), QueryConstants.EQUAL));

                Row rw = domainDO.getRow("Domains", c);
                
                if(rw != null)
                {	
                    ct.setDomainID((Long)rw.get("DOMAIN_ID")); 
                    ct.setDateTime(dateTime);
                    ct.setDeleted(0);
                    contacts_toProcess.add(ct);
                }
                else
                {
                	// A contact with no matching domain is only logged and is left out of the
                	// dump.
                	EmpUtil.log(3,"Error retrieving Domain Id for the Contact - "+ct.getDisplayName());
                }
            }
            // The settings must hold "TempTableDetails" with a "TableName" entry, and "Columns"
            // with the column list that is passed to writeData.
            if(contacts_toProcess.size()!=0)
            {
                Hashtable tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
	            ContactFileDump ctFileDump = new ContactFileDump((String)tempTableDetails.get("TableName"));
	            ctFileDump.writeData(contacts_toProcess, (List) processDetails.get("Columns"));
	            ctFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            }    
            
            EmpUtil.log(2,"ContactQueue:process ends");
    	
    }
   
}
