/*
 * Gathers distribution list membership for the organization behind one schedule. executeTask
 * copies the context IDs and calls startDistibutionListGathering. That method reads the schedule's
 * organization, credential ID and global catalog, builds domain credentials and calls
 * groupMembersGathering. groupMembersGathering finds the organization by global catalog, adds a
 * collection-type decider to the credentials, then starts a DLListener, waits for it and rethrows
 * its error. On success a collected time is stored; on failure the message goes to the audit
 * status and a TaskExecutionException.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.datalisteners.DLListener;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DataCollectionUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DistributionListMembershipGatheringTask implements Task {

    /**
     * Looked up in the constructor; a failed lookup is printed and rethrown, so no instance exists
     * without it.
     */
    private Persistence persistence = null;

    private Long scheduleID = null;
    private Long taskID = null;
    private Long taskInstanceID = null;

    private String userName = null;
    private String password = null;
    private String domainName = null;

    /**
     * Set from the organization row in startDistibutionListGathering and read by
     * groupMembersGathering, which therefore must run after it.
     */
    private String globalCatalogServer = null;

    private static Logger logger = Logger.getLogger("GatheringLogger");


    public DistributionListMembershipGatheringTask()throws Exception
	{
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - Constructor Begin...");
        try
        {
            persistence = (Persistence)BeanUtil.lookup("Persistence");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - Constructor End...");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - Stopped");
    }

    public String tostring() {
        return new String("DistributionList Membership Gathering Task");
    }

    /**
     * Delegates to tostring, so both return the same display name.
     */
    @Override
    public String toString() {
        return tostring();
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - executeTask Method Begin...");

        this.scheduleID = taskContext.getScheduleID();
        this.taskID = taskContext.getTaskID();
        this.taskInstanceID = taskContext.getID();


        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - The Schedule ID : " + this.scheduleID);
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - The Task ID     : " + this.taskID);
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - The Instance ID : " + this.taskInstanceID);

        try{
            // Any exception ends the run as failed through the handler below.
            startDistibutionListGathering();
        }catch (Exception e){
                e.printStackTrace();
                // The audit status gets the raw exception message, or the localized generic text
                // when there is none. The thrown TaskExecutionException always carries the raw
                // message, which may be null.
                String message = e.getMessage();
                if(message == null) {
                    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                    taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                }
                else {
                    taskContext.setAuditStatusMessage(e.getMessage());
                }
                throw new TaskExecutionException(e.getMessage());

        }

    logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - executeTask Method End...");
    }

    /*
     * To start the Distribution List Membership Gathering
     */

    public void startDistibutionListGathering() throws Exception{
        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - startDistibutionListGathering Method Begin...");


        // Stay null when no ScheduleInfo row is found, and are then passed on as null.
        Long orgID = null;
        Long credentialId = null;

        DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",
                new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),this.scheduleID,0));


        // Only the first ScheduleInfo row and the first Organizations row are used.
        if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0) {
            Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
            if (scRow != null) {
                orgID = (Long) scRow.get("ORG_ID");
                credentialId = (Long) scRow.get("CREDENTIAL_ID");
                DataObject orgDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), scRow.get("ORG_ID"), 0));
                if (orgDataObject != null && orgDataObject.size("Organizations") > 0) {
                    Row orgRow = orgDataObject.getFirstRow("Organizations");
                    if (orgRow != null) {
                        this.globalCatalogServer = (String) orgRow.get("GLOBAL_CATALOG");
                    }
                }
            }
        }
        // Credentials are built from the schedule's credential ID, not from a credential map as in
        // the essential data gathering task.
        Properties domainCredentials = DefaultGatheringUtil.getDomainCredentials(credentialId);
        // Blocks until the listener finishes; an error there skips the collected-time update
        // below.
        groupMembersGathering(orgID,domainCredentials);

        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        // Zone and daylight-saving offsets are subtracted, for example 3,600,000 ms for a +1:00
        // zone, and milliseconds are dropped, so the stored time is UTC in whole seconds.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp currentTime = new Timestamp(today.getTime()-offset);
        currentTime.setNanos(0);

        CommonUtil.setTaskCollectedTime("Distribution List Membership",orgID,currentTime);

        logger.log(Level.CONFIG,Thread.currentThread()+" DistributionList Membership Gathering Task - startDistibutionListGathering Method End");
    }

    /*
    * To trigger the groupMembers Gathering
    */
    public void groupMembersGathering(Long orgId, Properties domainCredentials) throws Exception {
        EmpUtil.emplog(2, "Starting Distribution Group Membership Gathering...");
        Persistence per = CommonUtil.getPersistence();
        // Matches organizations by global catalog, so this depends on globalCatalogServer having
        // been set first.
        Criteria c = new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), globalCatalogServer, 0, false);
        // Loads every Organizations row and picks the first that meets the criteria in memory; a
        // null result makes the next line throw.
        Row orgRow = per.get("Organizations", (Criteria) null).getRow("Organizations", c);
        // The orgId argument is replaced by the ID of the matched row, so the caller's value is
        // not used past this point.
        orgId = (Long) orgRow.get("ORG_ID");
        String isGcDecider = DataCollectionUtil.edgCollectionTypeDecider(orgId);
        // Adds the decider to the caller's Properties under GC_DECIDER before they reach
        // DLListener.
        domainCredentials.put("GC_DECIDER",isGcDecider);
        DLListener dlListener = new DLListener(globalCatalogServer, domainCredentials, orgId);
        // Polls every 100 ms with no time limit, so this thread waits as long as the listener
        // runs.
        while (!dlListener.isCompleted()) {
            Thread.sleep(100);
        }
        if(dlListener.getError()!=null){
            logger.log(Level.CONFIG,Thread.currentThread()+" Distribution List Membership Task - throwing error ");
            // The stored error is cast to ModuleException; an error of another type makes the cast
            // throw ClassCastException instead.
            throw (ModuleException) dlListener.getError();
        }
        EmpUtil.emplog(2, "Distribution Group Membership Gathering Completed...");
    }

}
