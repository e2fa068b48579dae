/*
 * Writes queued distribution groups and their members to temporary tables through file dumps.
 * process groups a drained batch by registration ID and dispatches on each process-type key that
 * queuePrePostInvoke holds for the registration. "DistributionGroups" resolves domains and dumps
 * the groups. "DistributionMembers" dumps one row per member plus per-group counts.
 * "AdvanceFileDump" dumps the groups as they were received. Other keys are ignored, and the group
 * path also notifies listeners under "GroupSIDCache".
 */
package com.calvodex.erp.server.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.dbloaders.DistributionGroupsFileDump;
import com.calvodex.erp.server.dbloaders.DistributionMembersFileDump;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DLQueue extends AbstractQueue{

	
    public void process(ArrayList cl)
    {	
        // Maps each registration ID to its groups in arrival order. For G1(r7), G2(r7), G3(r8)
        // this gives r7→[G1, G2] and r8→[G3].
        Hashtable registrationIdDataMAP = new Hashtable();
        try{
        	Iterator iterator = cl.iterator();
        while(iterator.hasNext())
        {
            DistributionGroup dg = (DistributionGroup)iterator.next();
            ArrayList dgArrayList = (ArrayList)registrationIdDataMAP.get(dg.getRegistrationID());
            if(dgArrayList==null)
            {
                dgArrayList = new ArrayList();
            }
            dgArrayList.add(dg);
            registrationIdDataMAP.put(dg.getRegistrationID() , dgArrayList);
        }
        Enumeration enumerateRegistrationIdDataMAP = registrationIdDataMAP.keys();
        while(enumerateRegistrationIdDataMAP.hasMoreElements())
        {
            Long registrationID = (Long)enumerateRegistrationIdDataMAP.nextElement();
           
            Hashtable preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
            Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys();
            while (enumeratePreInvokeInfo.hasMoreElements()) {
                String keyProcessType = (String) enumeratePreInvokeInfo.nextElement();
                Hashtable valueProcessDetails = (Hashtable) preInvokeInfo.get(keyProcessType);
                // Each key of one registration acts on the same list, so a registration with both
                // group and member entries gets both dumps.
                if (keyProcessType.equals("DistributionGroups")) {
                    this.DistributionGroupProcess((ArrayList)registrationIdDataMAP.get(registrationID), valueProcessDetails);
                } else if (keyProcessType.equals("DistributionMembers")) {
                    // The member path receives the whole preInvokeInfo table rather than one
                    // entry, because it reads both "DistributionMembersList" and
                    // "DistributionMembers" from it.
                    this.DistributionMemberProcess((ArrayList)registrationIdDataMAP.get(registrationID), preInvokeInfo);
                }
                else if (keyProcessType.equals("AdvanceFileDump")) {
                    // This branch writes the groups without a domain lookup, timestamp or deleted
                    // flag, and flushes with the IGNORE option.
                    Hashtable tempTableDetails = (Hashtable) valueProcessDetails.get("TempTableDetails");
            		DistributionGroupsFileDump dGFileDump = new DistributionGroupsFileDump((String)tempTableDetails.get("TableName"));
                    dGFileDump.writeData((ArrayList)registrationIdDataMAP.get(registrationID), (List) valueProcessDetails.get("Columns"));
                    dGFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);        
                }
            }
            // An exception in this loop, including one from the direct dump above, abandons the
            // remaining registrations. The two helper methods catch their own exceptions instead.
            registrationIdDataMAP.remove(registrationID);
        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void DistributionGroupProcess(ArrayList list,Hashtable processDetails)
    {
            
    	try{	
    		
    		EmpUtil.log(2,"DLQueue:DistributionGroupProcess started count="+list.size());
            Iterator dgIterator = list.iterator();
            ArrayList dataToprocess = new ArrayList();
            String dateTime = TimeUtil.getCurrentDateTime();
            // The Domains rows are read once per call, and each group is then matched in memory by
            // domain name and organisation ID.
            Table domaintable = new Table("Domains");
            SelectQuery sq = new SelectQueryImpl(domaintable);
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
            
            DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);
            while(dgIterator.hasNext())
            {
                DistributionGroup dg = (DistributionGroup)dgIterator.next();
                Criteria c= new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), dg.getDomainName(), 0, false);
                Criteria c1= new Criteria(Column.getColumn("Domains", "ORG_ID"), dg.getOrgID(), 0);
                c = c.and(c1);
                Row rw = domainDO.getRow("Domains", c);
                // The deleted flag is set before the domain check, so it is also set on groups
                // that are then skipped.
                dg.setDeleted(0);
                    if(rw!=null)
                    {
                        dg.setDomainID((Long)rw.get("DOMAIN_ID"));
                        dg.setDateTime(dateTime);
                        dataToprocess.add(dg);
                    }
                    else
                    {
                    	
                        // A group with no matching domain is logged and left out of both the dump
                        // and the listener notification.
                        EmpUtil.log(1, "Error retrieving Domain Id for the Distribution Group - "+dg.getDisplayName());
                    }
                
            }
            if(dataToprocess.size()!=0)
            {
            	Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
        		DistributionGroupsFileDump dGFileDump = new DistributionGroupsFileDump((String)tempTableDetails.get("TableName"));
                dGFileDump.writeData(dataToprocess, (List) processDetails.get("Columns"));
                dGFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);        
            }
            
            // This is called even when no group matched, in which case it gets an empty list.
            notifyListeners(null, dataToprocess, "GroupSIDCache");
            EmpUtil.log(2,"DLQueue:DistributionGroupProcess ends");
    	}
    	catch(Exception ex)
    	{	
    		ex.printStackTrace();
    	}
        
    }

    private void DistributionMemberProcess(ArrayList list,Hashtable processDetails)
    {
            
    	try{
    		EmpUtil.log(2,"DLQueue:DistributionMemberProcess started count="+list.size());
            ArrayList data = new ArrayList();
            ArrayList dgUpdate = new ArrayList();
            Iterator it = list.iterator();
            String dateTime = TimeUtil.getCurrentDateTime();
            
            // For each group, its members' Properties are filled in and collected into data, and
            // one summary object with the group's GUID and counts is added to dgUpdate.
            while(it.hasNext())
            {
                // number of nested groups among the members
                Long dlCount=0L;
                
                DistributionGroup dg = (DistributionGroup)it.next();
                Long orgId = dg.getOrgID();
                List<Properties> members = dg.getMembers();
                
                // toArray copies only references, so the puts below change the Properties objects
                // held in the group's own member list.
                Properties[] memberProp = members.toArray(new Properties[members.size()]);
                
                    
                    for(int i=0;i<memberProp.length;i++)
                    {
                    	// Every member must carry a "type" property, or an exception drops the
                    	// whole member batch in the catch below. For members typed group, group
                    	// and one other value, dlCount ends at 2 and totalRecipients at 3.
                    	if(memberProp[i].getProperty("type").equals("group"))
                    	{
                    		// The type is replaced by a resource key, and only an exact "group"
                    		// value counts as a nested group.
                    		memberProp[i].put("type", "erp.report.distributionLists.distListMember.type_group");
                    		dlCount++;
                    	}
                        memberProp[i].put("datetime", dateTime);
                        Row r = new Row("DistributionMembers");
                        // A fresh row is used to obtain a generated DIST_MEMBER_ID, which is read
                        // back and stored on the member as a string.
                        DBUtil.fillGeneratedValues(r);
                        Long new_dist_member_ID = (Long) r.get("DIST_MEMBER_ID");
                        memberProp[i].put("DIST_GUID", dg.getGuid());
                        memberProp[i].put("DIST_MEMBER_ID",new_dist_member_ID.toString());
                        // The organisation ID is stored as a string, so a group with a null orgId
                        // throws here and the member batch is dropped.
                        memberProp[i].put("ORG_ID",orgId.toString());
                        data.add(memberProp[i]);
                        
                    }
                   
                    // The total counts every member, nested groups included, so a group with no
                    // members gets a total of 0 and a nested count of 0.
                    Integer memberCount=members.size();
                    // A new object carries only the GUID and the two counts, and the group that
                    // was received is left unchanged.
                    DistributionGroup dg_memberCount=new DistributionGroup();
                    dg_memberCount.setGuid(dg.getGuid());
                    dg_memberCount.setNestedDLCount(dlCount);
                    dg_memberCount.settotalRecipients(memberCount);
                    dgUpdate.add(dg_memberCount);
                    
            }
            // Member rows go to the temp table named under "DistributionMembersList" and are
            // flushed with REPLACE. The counts below go to the table named under
            // "DistributionMembers" and are flushed with IGNORE.
            if(data.size()!=0)
            {
            	Hashtable distMembersList = (Hashtable) processDetails.get("DistributionMembersList");
                Hashtable tempTableDetails = (Hashtable) distMembersList.get("TempTableDetails");
                DistributionMembersFileDump dMFileDump = new DistributionMembersFileDump((String)tempTableDetails.get("TableName"));
                dMFileDump.writeData(data, (List) distMembersList.get("Columns"));
                dMFileDump.flush(FileDumpWriter.FileDumpOption.REPLACE, null);
            }
            // dgUpdate holds one entry per group, so this dump is skipped only when the list had
            // no groups.
            if(dgUpdate.size()!=0)
            {
                Hashtable distMembers = (Hashtable) processDetails.get("DistributionMembers");
                Hashtable tempTableDetails = (Hashtable) distMembers.get("TempTableDetails");
                DistributionGroupsFileDump dgColFileDump = new DistributionGroupsFileDump((String)tempTableDetails.get("TableName"));
                dgColFileDump.writeData(dgUpdate, (List) distMembers.get("Columns"));
                dgColFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null);        
            }
            EmpUtil.log(2,"DLQueue:DistributionMemberProcess ends");
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
            
    }
   
}
