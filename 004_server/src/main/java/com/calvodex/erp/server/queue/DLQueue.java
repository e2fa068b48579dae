/*
 * Splits each batch into per-registration lists that mix distribution groups and group members,
 * then runs one handler for each key in that registration's pre-invoke info. The group and member
 * handlers match items to a domain ID from the Domains table, write the matched items to a
 * temporary table through a file dump and notify the listener under "GroupSIDCache". The
 * custom-details handler writes groups only when custom attributes exist, and "AdvanceFileDump"
 * writes the raw list. Every flush is preceded by dbTaskStarted and given a callback calling
 * dbTaskFinished, which is what isCompleted waits on.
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
import com.calvodex.erp.server.dbloaders.DistributionGroupsFileDump;
import com.calvodex.erp.server.dbloaders.DistributionMembersFileDump;
import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.gathering.DistributionGroupMember;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CustomAttributeUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class DLQueue extends AbstractQueue
{

    public DLQueue() {
        super();
    }

    @Override
    public void process(ArrayList cl)
    {
        Hashtable registrationIdDataMAP = new Hashtable();
        try
        {
            Iterator iterator = cl.iterator();
            while (iterator.hasNext())
            {
                Object ob = iterator.next();
                // Items of any other type are dropped; groups and members of one registration
                // share a single list, so each handler filters by type.
                if (DistributionGroup.class.isInstance(ob))
                {
                    DistributionGroup dg = (DistributionGroup)ob;
                    ArrayList dgArrayList = (ArrayList) registrationIdDataMAP.get(dg.getRegistrationID());
                    if(dgArrayList == null)
                    {
                        dgArrayList = new ArrayList();
                    }
                    dgArrayList.add(dg);
                    registrationIdDataMAP.put(dg.getRegistrationID(),dgArrayList);


                }
                else if (DistributionGroupMember.class.isInstance(ob))
                {
                    DistributionGroupMember dg = (DistributionGroupMember)ob;
                    ArrayList dgArrayList = (ArrayList)registrationIdDataMAP.get(dg.getRegistrationID());
                    if(dgArrayList == null){
                        dgArrayList = new ArrayList();
                    }
                    dgArrayList.add(dg);
                    registrationIdDataMAP.put(dg.getRegistrationID(),dgArrayList);
                }
            }

            Hashtable preInvokeInfo;
            String keyProcessType;
            Hashtable valueProcessDetails;
            for (Enumeration enumerateRegistrationIdDataMAP = registrationIdDataMAP.keys(); enumerateRegistrationIdDataMAP.hasMoreElements();)
            {
                Long registrationID = (Long) enumerateRegistrationIdDataMAP.nextElement();
                // A registration's info may hold several keys, and each matching handler runs on
                // the same mixed list; for example "DistributionGroups" plus "DistributionMembers"
                // writes groups to one dump and members to another.
                preInvokeInfo = queuePrePostInvoke.getPreInvokeInfo(registrationID);
                for (Enumeration enumeratePreInvokeInfo = preInvokeInfo.keys(); enumeratePreInvokeInfo.hasMoreElements();)
                {
                    keyProcessType = (String) enumeratePreInvokeInfo.nextElement();
                    valueProcessDetails = (Hashtable) preInvokeInfo.get(keyProcessType);

                    if (keyProcessType.equals("ERPDistListCustomDetails"))
                    {
                        // DLCustomProcess and DistributionGroupProcess handle only the
                        // DistributionGroup items in the list and pass over members.
                        DLCustomProcess((ArrayList)registrationIdDataMAP.get(registrationID),valueProcessDetails,registrationID );

                    }
                    else if(keyProcessType.equals("DistributionGroups"))
                    {
                        DistributionGroupProcess((ArrayList)registrationIdDataMAP.get(registrationID),valueProcessDetails,registrationID );

                    }
                    else if (keyProcessType.equals("DistributionMembers"))
                    {
                        // Handles only the DistributionGroupMember items in the list and passes
                        // over groups.
                        DistributionMemberProcess((ArrayList)registrationIdDataMAP.get(registrationID ),valueProcessDetails,registrationID  );

                    }
                    else if (keyProcessType.equals("AdvanceFileDump")){
                        // This branch writes the whole mixed list, groups and members alike, with
                        // no domain lookup or type filter, using the entry's "Columns" list.
                        Hashtable tempTableDetails= (Hashtable)valueProcessDetails.get("TempTableDetails");
                        DistributionGroupsFileDump dGFileDump = new DistributionGroupsFileDump((String)tempTableDetails.get("TableName"));
                        dGFileDump.writeData((ArrayList) registrationIdDataMAP.get(registrationID), (List)valueProcessDetails.get("Columns"));
                        // Recording the task before the flush means the counter already exists and
                        // is raised when the callback runs, even if the flush ends at once;
                        // otherwise dbTaskFinished would find no counter and the flag set
                        // afterwards would stay false.
                        super.dbTaskStarted(registrationID);
                        dGFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null,
                                () -> super.dbTaskFinished(registrationID));
                    }
                }
                registrationIdDataMAP.remove(registrationID);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Resolves each group's domain ID by matching its domain name and org ID against the Domains
     * rows, stamps matched groups with one shared timestamp, and writes them only when the table
     * name contains "distributionGroups".
     */
    private void DistributionGroupProcess(ArrayList list, Hashtable processDetails,Long registrationID)
    {
        try
        {
            EmpUtil.log(2, "DLQueue:DistributionGroupProcess started count=" + list.size());
            Iterator dgIterator = list.iterator();
            ArrayList dataToprocess = new ArrayList();
            String dateTime = TimeUtil.getCurrentDateTime();
            Row rw;
            DistributionGroup dg;
            Criteria c;

            // The Domains rows are read once per call through the cached persistence and then
            // matched in memory for each group.
            Table domaintable = Table.getTable("Domains");
            SelectQuery sq = new SelectQueryImpl(domaintable);
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
            DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);

            while (dgIterator.hasNext())
            {
                Object item = dgIterator.next();
                if (!(item instanceof DistributionGroup))
                {
                    continue;
                }
                dg = (DistributionGroup) item;
                c = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), dg.getDomainName(), QueryConstants.EQUAL, false);
                Criteria c1 = new Criteria(Column.getColumn("Domains", "ORG_ID"), dg.getOrgID(), QueryConstants.EQUAL);
                c = c.and(c1);
                rw = domainDO.getRow("Domains", c);
                // Deleted is reset to 0 on every group, including those later skipped for lack of
                // a domain.
                dg.setDeleted(0);
                if (rw != null)
                {
                    dg.setDomainID((Long)rw.get("DOMAIN_ID"));
                    dg.setDateTime(dateTime);
                dataToprocess.add(dg);
                }
                else
                {
                    // A group whose name and org ID match no Domains row is logged and left out of
                    // the dump and the notification; of three groups with one unknown domain, two
                    // are written.
                    EmpUtil.log(1, "Error retrieving Domain Id for the Distribution Group - " + dg.getDisplayName());
                    continue;
                }
            }

            // An empty result skips the dump, so no flush task is recorded for this key.
            if(dataToprocess.size() == 0)
            {
            }
            else{
                Hashtable tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
                // A table name without "distributionGroups" writes nothing, yet the listener is
                // still notified below.
                if(tempTableDetails.get("TableName").toString().contains("distributionGroups")){
                    DistributionGroupsFileDump dGFileDump = new DistributionGroupsFileDump((String)tempTableDetails.get("TableName"));
                    dGFileDump.writeData(dataToprocess,(List) processDetails.get("Columns"));
                    super.dbTaskStarted(registrationID);
                    dGFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null,
                            () -> super.dbTaskFinished(registrationID));
                    }
                }
            // The listener gets only the groups that matched a domain, and is called even when
            // that list is empty.
            notifyListeners(null, dataToprocess, "GroupSIDCache");
            EmpUtil.log(2, "DLQueue:DistributionGroupProcess ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Collects the groups from the mixed list and writes their custom data, but only when category
     * 2 has custom attributes, at least one group is present and the table name contains
     * "ERPDistListCustomDetails".
     */
    private void DLCustomProcess(ArrayList list, Hashtable processDetails,Long registrationID)
    {
        try
        {
            EmpUtil.log(2, "DLQueue:DLCustomProcess started count=" + list.size());
            Iterator dgIterator = list.iterator();
            ArrayList dataToprocess = new ArrayList();
            DistributionGroup dl;
            while (dgIterator.hasNext())
            {
                Object item = dgIterator.next();
                if (!(item instanceof DistributionGroup))
                {
                    continue;
                }
                dl = (DistributionGroup) item;
                dataToprocess.add(dl);
            }
            Long categoryId = 2L;
            // Unlike the other handlers, no domain lookup or timestamp is applied; the groups go
            // to writeCustomData as collected.
            ArrayList<String> customAttribList = CustomAttributeUtil.getCustomAttributeList(categoryId);

            if (customAttribList.size() == 0 || dataToprocess.size() == 0)
            {

            }
            else
            {
                Hashtable tempTableDetails = (Hashtable) processDetails.get("TempTableDetails");
                if (tempTableDetails.get("TableName").toString().contains("ERPDistListCustomDetails"))
                {
                    DistributionGroupsFileDump customDetailsFileDump = new DistributionGroupsFileDump((String) tempTableDetails.get("TableName"));
                    customDetailsFileDump.writeCustomData(dataToprocess, (List) processDetails.get("Columns"));
                    super.dbTaskStarted(registrationID);
                    // Same start-then-flush order as the other dumps, so isCompleted waits for
                    // this flush too.
                    customDetailsFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null,
                            () -> super.dbTaskFinished(registrationID));
                }
            }
            EmpUtil.log(2, "DLQueue:DLCustomProcess ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

    /**
     * Same steps as DistributionGroupProcess but for members: each is matched to a domain ID by
     * domain name and org ID, and matched members get the shared timestamp and are written when
     * the table name contains "DistributionMembers".
     */
    private void DistributionMemberProcess(ArrayList list, Hashtable processDetails,Long registrationID)
    {
        try
        {
            EmpUtil.log(2, "DLQueue:DistributionMemberProcess started count=" + list.size());
            ArrayList dataToprocess = new ArrayList();
            Iterator it = list.iterator();
            // Taken once so every member written by this call carries the same time.
            String dateTime = TimeUtil.getCurrentDateTime();
            DistributionGroupMember dgm;


            Table domaintable = Table.getTable("Domains");
            SelectQuery sq = new SelectQueryImpl(domaintable);
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_DN"));
            sq.addSelectColumn(Column.getColumn("Domains", "DOMAIN_ID"));
            sq.addSelectColumn(Column.getColumn("Domains", "ORG_ID"));
            DataObject domainDO = CommonUtil.getCachedPersistence().get(sq);

            while (it.hasNext())
            {
                Object item = it.next();
                if (!(item instanceof DistributionGroupMember))
                {
                    continue;
                }
                dgm = (DistributionGroupMember) item;
                Criteria c = new Criteria(Column.getColumn("Domains", "DOMAIN_DN"), dgm.getDomainName(), QueryConstants.EQUAL, false);
                Criteria c1 = new Criteria(Column.getColumn("Domains", "ORG_ID"), dgm.getOrgID(), QueryConstants.EQUAL);
                c = c.and(c1);
                Row rw = domainDO.getRow("Domains", c);
                // As with groups, Deleted is cleared before the domain check, so unmatched members
                // are changed too.
                dgm.setDeleted(0);
                if (rw != null)
                {
                    dgm.setDomainID((Long)rw.get("DOMAIN_ID"));
                    dgm.setDateTime(dateTime);
                    dataToprocess.add(dgm);
                }
                else
                {
                    // Unmatched members are only logged; they stay out of the dump and the
                    // notification.
                    EmpUtil.log(1, "Error retrieving Domain Id for the Distribution Member - " + dgm.getCommonName());
                }
            }


            // With no matched members no flush starts, and isCompleted has nothing to wait on for
            // this key.
            if(dataToprocess.size() == 0)
            {
            }
            else{
                Hashtable tempTableDetails = (Hashtable)processDetails.get("TempTableDetails");
                if(tempTableDetails.get("TableName").toString().contains("DistributionMembers")){
                    DistributionMembersFileDump dMFileDump = new DistributionMembersFileDump((String)tempTableDetails.get("TableName"));
                    dMFileDump.writeData(dataToprocess,(List) processDetails.get("Columns"));
                    super.dbTaskStarted(registrationID);
                    dMFileDump.flush(FileDumpWriter.FileDumpOption.IGNORE, null,
                            () -> super.dbTaskFinished(registrationID));
                }
            }

            // Members and groups are both reported under "GroupSIDCache", each call passing null
            // as the first list.
            notifyListeners(null, dataToprocess, "GroupSIDCache");
            EmpUtil.log(2, "DLQueue:DistributionMemberProcess ends");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }


}
