/*
 * Feeds last-mail-received times for distribution groups into a "DistributionList" queue
 * registration, without a thread of its own. The constructor registers and sends the layout at
 * once, and the caller then passes groups to updateData. doCompletionAction is called last to wait
 * for the queue, post-invoke and deregister.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.gathering.DistributionGroup;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.Arrays;
import java.util.Hashtable;

public class DLMailReceivedOnListener {

    private Long registrationID;
    private QueueFactory qf = null;

    /**
     * Registration happens in the constructor, so each instance holds a registration until
     * doCompletionAction releases it.
     */
    public DLMailReceivedOnListener() {
        qf = QueueFactory.getInstance();
        registrationID = qf.registerForUpdation("DistributionList");
        qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
    }

    /**
     * Only the registration is stamped here. Unlike the other listeners, no org ID is set.
     */
    public void updateData(Object distributionGroup) {
        DistributionGroup dg = (DistributionGroup)distributionGroup;
        dg.setRegistrationID(registrationID);
        qf.updateData(registrationID, dg);
    }


    /**
     * A single entry under AdvanceFileDump, keyed and matched by DIST_EMAIL, carrying only the
     * email and LAST_MAIL_RECEIVED_ON. No delete handler or InsertOrUpdate key is given.
     */
    private Hashtable getPreInvokeDetails() {

        Hashtable retVal = new Hashtable();
        Hashtable distributionGroups = new Hashtable();

        Hashtable tempTableDetails = new Hashtable();
        tempTableDetails.put("TableName", "distributionGroups_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
        tempTableDetails.put("PrimaryKey", new String[]{"DIST_EMAIL"});

        Hashtable targetTableDetails = new Hashtable();
        targetTableDetails.put("TableName", "DistributionGroups");

        distributionGroups.put("TempTableDetails", tempTableDetails);
        distributionGroups.put("TargetTableDetails", targetTableDetails);

        String[] dg_columns = {"DIST_EMAIL", "LAST_MAIL_RECEIVED_ON"};
        distributionGroups.put("Columns", Arrays.asList(dg_columns));
        distributionGroups.put("UpdateQueryCriteriaField", new String[]{"DIST_EMAIL"});
        retVal.put("AdvanceFileDump", distributionGroups);
        return retVal;
    }

    /**
     * Meant to follow the last updateData call, since it waits for the queue to handle everything
     * already pushed.
     */
    public void doCompletionAction() {

        try {
            EmpUtil.log(2, "DLMailReceivedOnListener:doCompletionAction starts");
            // Blocks the calling thread, checking every 100 ms. Post-invoke runs only after the
            // queue reports completion; deregistration runs in any case.
            while (!qf.isCompleted(registrationID)) {
                Thread.sleep(100);
            }
            qf.queuePostInvoke(registrationID);

            EmpUtil.log(2, "DLMailReceivedOnListener:doCompletionAction ends");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            qf.deRegister(registrationID);
        }
    }

}
