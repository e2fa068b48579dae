/*
 * Resolves each queued directory user against the Domains table and writes the users that match to
 * a temporary table through a file dump. Each matched user gets a domain ID, a NetBIOS name, a
 * timestamp and a user ID. process is called by the AbstractQueue worker thread with a drained
 * batch. It groups the users by registration ID and calls userProcess once for each process-type
 * entry that queuePrePostInvoke holds for that registration. userProcess reads the temp table name
 * and column list from that entry, then notifies listeners under the "AllUserCaches" cache name.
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
import com.calvodex.erp.server.cache.CacheManager;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.dbloaders.UserFileDump;
import com.calvodex.erp.server.gathering.User;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ADUsersQueue extends AbstractQueue{
    
    public void process(ArrayList cl)
    {	
        // Maps each registration ID to its users, kept in arrival order. For a batch A(r1), B(r2),
        // C(r1) this becomes r1→[A, C] and r2→[B]. Hashtable rejects a null key, so every user
        // needs a registration ID.
        Hashtable registrationIDDataMAP = new Hashtable();
        try{
        	Iterator it = cl.iterator();
        while(it.hasNext())
        {
            User ut = (User)it.next();
            ArrayList ctFileDumpList = (ArrayList)registrationIDDataMAP.get(ut.getRegistrationID());
            if(ctFileDumpList==null)
            {
                ctFileDumpList = new ArrayList();
            }
            ctFileDumpList.add(ut);
            registrationIDDataMAP.put(ut.getRegistrationID() , ctFileDumpList);
        }
        Enumeration enumerate_registrationID_DataMAP = registrationIDDataMAP.keys();
        while(enumerate_registrationID_DataMAP.hasMoreElements())
        {
            Long registrationID = (Long)enumerate_registrationID_DataMAP.nextElement();
          
            // Keys are process-type names and each value holds that type's settings. The same user
            // list goes to userProcess once per entry, so two entries process the same users
            // twice.
            Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
            Enumeration enumerate_preInvokeInfo = preInvokeInfo.keys();
            while (enumerate_preInvokeInfo.hasMoreElements()) {
                String key_processType = (String) enumerate_preInvokeInfo.nextElement();
                Hashtable value_processDetails = (Hashtable) preInvokeInfo.get(key_processType);  
                    userProcess((ArrayList)registrationIDDataMAP.get(registrationID), value_processDetails);
   
            }
            // An exception anywhere in this loop ends it, so every registration not yet reached in
            // the batch is abandoned.
            registrationIDDataMAP.remove(registrationID);

        }
        
      }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    
    }
                        
    public void userProcess(ArrayList list,Hashtable processDetails)
    {			
            
    	try{	
    		// The whole method sits in one try, so an exception on any user ends it there. That
    		// skips the remaining users, the dump and the listener call for this registration.
    		EmpUtil.log(2, "ADUsersQueue:process started count="+list.size());
            ArrayList<User> usersToProcess = new ArrayList<User>();
            Iterator userIterator = list.iterator();
            String dateTime = TimeUtil.getCurrentDateTime();
            CacheManager cm = CacheManager.getInstance();
            
            // All Domains rows are loaded once per call, and each user is then matched against
            // them in memory rather than with one query per user.
            Table table1 = Table.getTable("Domains");
            SelectQuery sq = new SelectQueryImpl(table1);
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_NETBIOS_NAME"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
            DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);
             
            while(userIterator.hasNext())
            {
                User ct = (User)userIterator.next();
                // The GUID is lowercased for the lookup, so the cache must be keyed by lowercase
                // GUIDs. A null result means the user has no known ID yet.
                Object userId = cm.getCacheValue("UserGUIDCache", ct.getGuid().toLowerCase(), "ADUSER_ID");
                // A user matches a domain only when its domain DN and its organisation ID both
                // agree with the same row.
                Criteria c= new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), ct.getDomainDN(), QueryConstants.EQUAL, false);
                Criteria c1= new Criteria(Column.getColumn("Domains", "ORG_ID"), ct.getOrgID(), QueryConstants.EQUAL);
                c=c.and(c1);
                Row rw = domainDO.getRow("Domains", c);
                
                if(rw != null)
                {	
                    	ct.setDomainID((Long)rw.get("DOMAIN_ID")); 
	                    ct.setDomainName((String)rw.get("DOMAIN_NETBIOS_NAME"));
	                    ct.setDateTime(dateTime);
	                    ct.setDeleted(0);
	                    if (userId != null) {
	                        ct.setUserID((Long)userId);
	                    }
	                    else
	                    {
	                    	// unknown user: generate a new ADUSER_ID
	                    	Row r = new Row("ADUsers");
	                    	r.set("USER_GUID", ct.getGuid());
	                    	r.set("DOMAIN_ID", ct.getDomainID());
	                    	r.set("ORG_ID", ct.getOrgID());
	                    	// After fillGeneratedValues the row holds a generated ADUSER_ID, which
	                    	// is read back and set as the user's ID.
	                    	DBUtil.fillGeneratedValues(r);
	                    	Long newUserID = (Long) r.get("ADUSER_ID");
	                    	ct.setUserID(newUserID);
	                    	
	                    }
	                    usersToProcess.add(ct);
                }
               
                else
                {
                    // A user with no matching domain is only logged and is left out of both the
                    // dump and the notification.
                    EmpUtil.log(3,"Error retrieving Domain Id for the Users - "+ct.getSAMAccountName());
                }
            }
            // No dump is written when no user matched, but the listeners below are still called,
            // then with an empty list.
            if(usersToProcess.size()!=0)
            {
                Hashtable tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
	            UserFileDump ctFileDump = new UserFileDump((String)tempTableDetails.get("TableName"));
	            ctFileDump.writeData(usersToProcess, (List) processDetails.get("Columns"));
	            ctFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);
            }    
            // Listeners receive null as the first list and the matched users as the second.
            notifyListeners(null,usersToProcess,"AllUserCaches");
            EmpUtil.log(2,"UsersQueue:process ends");
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
      }
    
   
}
