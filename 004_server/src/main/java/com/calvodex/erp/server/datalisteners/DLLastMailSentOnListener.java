/*
 * Writes DIST_EMAIL and LAST_MAIL_SENT_ON values for distribution groups into the
 * DistributionGroups table through QueueFactory, on the caller's thread. The constructor registers
 * with the queue and sends the pre-invoke description straight away. Callers then push
 * DistributionGroup objects through updateData and call doCompletionAction once at the end.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;

public class DLLastMailSentOnListener
{

    private QueueFactory qf = null;
    private Long registrationID;

    public DLLastMailSentOnListener()
    {
        qf = QueueFactory.getInstance();
        registrationID = qf.registerForUpdation("DistributionList");
        qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
    }

    public void updateData(Object distributionGroup){

        DistributionGroup dg = (DistributionGroup)distributionGroup;
        dg.setRegistrationID(registrationID);
        // Only the registration ID is stamped here; no org ID is set.
        qf.updateData(registrationID, dg);
    }

    private Hashtable getPreInvokeDetails() {

        Hashtable retVal = new Hashtable();
        Hashtable distributionGroups = new Hashtable();

        Hashtable tempTableDetails_dg = new Hashtable();
        tempTableDetails_dg.put("TableName", "distributionGroups_temp_"+(System.currentTimeMillis()+ RandomNumberGenerator.GetRandomInteger()));
        // The temp table is keyed by DIST_EMAIL, and rows update DistributionGroups by matching
        // that same column.
        tempTableDetails_dg.put("PrimaryKey", new String[]{"DIST_EMAIL"});

        Hashtable  targetTableDetails_dg = new Hashtable();
        targetTableDetails_dg.put("TableName", "DistributionGroups");

        distributionGroups.put("TempTableDetails", tempTableDetails_dg);
        distributionGroups.put("TargetTableDetails", targetTableDetails_dg);

        String[] dg_columns = {"DIST_EMAIL","LAST_MAIL_SENT_ON"};

        distributionGroups.put("Columns",Arrays.asList(dg_columns));
        distributionGroups.put("UpdateQueryCriteriaField",new String[] { "DIST_EMAIL" });

        // The description is stored under the key AdvanceFileDump and carries no InsertOrUpdate
        // entry.
        retVal.put("AdvanceFileDump",distributionGroups);
        return retVal;

    }

    public void doCompletionAction() {
        try
        {
            EmpUtil.log(2,"DLLastMailSentOnListener:doCompletionAction starts");
            // Blocks in 100 ms steps until the queue reports that this registration has finished,
            // then post-invokes.
            while(!qf.isCompleted(registrationID))
            {
                Thread.sleep(100);
            }
            qf.queuePostInvoke(registrationID);
            EmpUtil.log(2,"DLLastMailSentOnListener:doCompletionAction ends");
        }
        catch (Exception ex)
        {
            if (ex instanceof InterruptedException)
            {
                // Restores the interrupt flag so the calling thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
            ex.printStackTrace();
        }
        finally
        {
            // Runs in finally, so the registration is released even if waiting or post-invoke
            // fails.
            qf.deRegister(registrationID);
        }
    }
}
