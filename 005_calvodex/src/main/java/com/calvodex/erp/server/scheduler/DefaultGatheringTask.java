/*
 * Runs the scheduled essential data gathering for one organization and records the outcome.
 * executeTask first applies the mailbox license check and then calls startDefaultGathering. That
 * method reads the schedule's credentials and the organization's global catalog into fields and
 * passes them to EmpUtil as a DefaultGathering. It then fills storage volume sizes and culture
 * data, starts the default size monitors on the first run, and marks the task PROCESSED with a
 * collected time. On any failure executeTask marks the task aborted, maps certain error messages
 * to status entries and rethrows a localized TaskExecutionException, reading fields that
 * startDefaultGathering may not have reached.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditMonitorProcessor;
import com.calvodex.erp.server.errorstatus.ERPTaskStatusMessage;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import com.calvodex.erp.server.gathering.defaultgathering.ExchangeConfiguration;
import com.calvodex.erp.server.gathering.defaultgathering.ExchangeStorage;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.o365.admin.O365LicenseUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultGatheringTask implements Task {

    /**
     * Looked up once in the constructor and used by startDefaultGathering for the ScheduleInfo and
     * Organizations reads.
     */
    private Persistence persistence = null;

    /**
     * Copied from the TaskContext at the start of each executeTask call; only scheduleID drives a
     * lookup.
     */
    private Long scheduleID = null;
    private Long taskID = null;
    private Long taskInstanceID = null;
    /**
     * Set from the ScheduleInfo row inside startDefaultGathering. The failure handler uses it, so
     * a failure before that read leaves it null on a fresh instance, or holding the previous run's
     * value.
     */
    private Long orgID = null;

    /**
     * Taken from the schedule's credential map; the failure handler reuses them when searching for
     * another global catalog.
     */
    private String userName = null;
    private String password = null;
    private String domainName = null;

    /**
     * The organization's GLOBAL_CATALOG value, passed to DefaultGathering and used as the starting
     * point for findNextGC on failure.
     */
    private String globalCatalogServer = null;

    private static Logger logger = Logger.getLogger("GatheringLogger");


    public DefaultGatheringTask()throws Exception
	{
        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - Constructor Begin...");
        try
        {
            // A failed lookup is printed and rethrown, so no task is built without a persistence
            // bean.
            persistence = (Persistence)BeanUtil.lookup("Persistence");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - Constructor End...");
    }

    @Override
    public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - Stopped");
    }

    public String tostring() {
        return "Essential Data Gathering";
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - executeTask Method Begin...");

        this.scheduleID = taskContext.getScheduleID();
        this.taskID = taskContext.getTaskID();
        this.taskInstanceID = taskContext.getID();


        logger.log(Level.CONFIG,Thread.currentThread()+"Default Gathering Task - The Schedule ID : " + this.scheduleID);
        logger.log(Level.CONFIG,Thread.currentThread()+"Default Gathering Task - The Task ID     : " + this.taskID);
        logger.log(Level.CONFIG,Thread.currentThread()+"Default Gathering Task - The Instance ID : " + this.taskInstanceID);

        try {
            // When the license is not valid and the combined managed mailbox count exceeds 25, a
            // new license is applied before gathering. For example, 20 plus 10 gives 30 and
            // applies it, while a total of 25 or fewer skips this step.
            if(!LicenseUtil.isLicenseValid()&&(MBXLicenseUtil.getManagedMailboxCount(null) + O365LicenseUtil.getManagedMailboxCount(null)) > 25 ) {
                logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - License Expired,Managing 25 Free Mailbox");
                MBXLicenseUtil.applyNewLicense();
                logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - License Expired,Managing 25 Free Mailbox end");
            }
            // Any exception from the license step or from gathering falls into the handler below.
            startDefaultGathering();
        }
        catch (Exception e){
            // Marked aborted before the message is worked out, so the status is set even if the
            // mapping below fails.
            TaskGatheringStatus.updateAbortedStatus(this.orgID,"Essential Data Gathering");
            // Stays empty when the exception has no message or when the mapping throws before a
            // key is chosen; the empty case falls back to the generic key further down.
            String message = "";
            try {
                if (e.getMessage() != null) {
                    // Exact error strings compared without regard to case; either of these two
                    // records a credential error status for the organization.
                    if (e.getMessage().equalsIgnoreCase("8007052e") || e.getMessage().equalsIgnoreCase("80070005")) {
                        ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_CREDENTIAL_ERROR", null, true, true, new JSONObject("{orgId:" + this.orgID + "}"));
                        message = "erp.admin.taskScheduling.schedulehistory.default_credentials_error";
                    }
                    else if(e.getMessage().equalsIgnoreCase("8007203A")||e.getMessage().equalsIgnoreCase("80070037")) {
                        Criteria c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0);
                        try {
                            Row orgRow = CommonUtil.getPersistence().get("Organizations", c).getFirstRow("Organizations");
                            // The cast unboxes the flag, so a null value or a missing row throws;
                            // the inner catch prints that and the message key below is still set.
                            boolean isUserUpdatedGC = (Boolean) orgRow.get("IS_USER_UPDATED_GC");
                            if (!isUserUpdatedGC) {
                                Properties domainCredentials = new Properties();
                                // Username and password are added together only when both are
                                // present; the domain is added on its own.
                                if(userName != null && password != null) {
                                    domainCredentials.put("USER_NAME", userName);
                                    domainCredentials.put("PASSWORD", password);
                                }
                                if(domainName != null)
                                    domainCredentials.put("DOMAIN_NAME", domainName);
                                // With no stored global catalog, no search is made and gc stays
                                // null.
                                String gc = globalCatalogServer != null ? DefaultGatheringUtil.findNextGC(globalCatalogServer.toUpperCase(), domainCredentials) : null;
                                // A found catalog is written back to the organization so the next
                                // run binds to it, and the status entry is sent with its fourth
                                // argument false; otherwise the same entry is sent with true.
                                if (gc != null) {
                                    UpdateQuery updateQuery = new UpdateQueryImpl("Organizations");
                                    updateQuery.setUpdateColumn("GLOBAL_CATALOG", gc);
                                    c = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgID, 0);
                                    updateQuery.setCriteria(c);
                                    CommonUtil.getPersistence().update(updateQuery);
                                    ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_GC_ERROR", null, false, true, new JSONObject("{orgId:" + this.orgID + "}"));
                                } else
                                    ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_GC_ERROR", null, true, true, new JSONObject("{orgId:" + this.orgID + "}"));
                            } else
                                ERPTaskStatusMessage.updateStatus("TASK_STATUS", "DEFAULT_GC_ERROR", null, true, true, new JSONObject("{orgId:" + this.orgID + "}"));
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }
                        // Set whether or not the catalog search succeeded.
                        message = "erp.admin.taskScheduling.scheduleHistory.error_msg_for_default_gathering_unable_to_bind_to_default_gc";
                    } else {
                        e.printStackTrace();
                        message = "erp.admin.taskScheduling.gathering_failed_text";
                    }
                }
                else {
                    // A message-less exception leaves message empty, so it ends up with the
                    // generic text.
                    e.printStackTrace();
                }
            }
            catch (Exception exp){
                exp.printStackTrace();
            }
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // Example: a null exception message reaches here with an empty key, so both the audit
            // message and the thrown exception carry the localized generic text.
            if(message.equalsIgnoreCase("")) {
                message = "erp.admin.taskScheduling.gathering_failed_text";
                taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
            }
            else {
                taskContext.setAuditStatusMessage(rb.getString(message));
            }
            // Rethrowing ends the run as failed for the task engine; the original exception is not
            // attached as a cause.
            throw new TaskExecutionException(rb.getString(message));
        }

        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - executeTask Method End...");
    }

    /*
     * To start the Default Gathering
     */
    public void startDefaultGathering() throws Exception {
        // Needs scheduleID set by executeTask. It fills the credential, orgID and
        // globalCatalogServer fields that the failure handler relies on.
        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - startDefaultGathering Method Begin...");

        //Getting the Credentials.

        Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);

        // Missing keys leave these fields null, and they are passed on to DefaultGathering
        // unchanged.
        this.userName   = credentialMap.get("userName");
        this.password   = credentialMap.get("password");
        this.domainName = credentialMap.get("domainName");

        //Getting Global catalog server info using scheduleID

        DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",
                new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),this.scheduleID,0));


        // Without a ScheduleInfo row, orgID and globalCatalogServer keep their earlier values.
        if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0) {
            Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
            if (scRow != null) {
                this.orgID = (Long) scRow.get("ORG_ID");
                DataObject orgDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), scRow.get("ORG_ID"), 0));
                if (orgDataObject != null && orgDataObject.size("Organizations") > 0) {
                    Row orgRow = orgDataObject.getFirstRow("Organizations");
                    if (orgRow != null) {
                        this.globalCatalogServer = (String) orgRow.get("GLOBAL_CATALOG");
                    }
                }
            }
        }

        //Invoke the Data Gathering.


        DefaultGathering dfGathering = new DefaultGathering(this.userName, this.password, this.domainName, this.globalCatalogServer,this.orgID);
        // The main gathering call; an exception here skips everything below, including the
        // PROCESSED status.
        EmpUtil.getInstance().invokeDefaultGathering(dfGathering);

        /**
         * Called to populate the volume size of pf database, server, drive.
         */
        try {
            // Storage sizes and culture data are best-effort: failures are printed and the run
            // still counts as processed.
            ExchangeStorage.populateVolumeSize(dfGathering.getDomainCredentials(),dfGathering.getOrgId(),dfGathering.getDate());
            ExchangeConfiguration.sysCultureGathering(dfGathering.getOrgId(),dfGathering.getDomainCredentials());
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - Completed populating volume size");

        // Read before the new collected time is written below, so it reflects the previous run.
        Timestamp lastCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgID,"Essential Data Gathering");
        // A stored time on the epoch start day means no earlier run recorded a time. In that case
        // thresholds are refreshed and the four default size monitors are triggered once.
        if (lastCollectedTime !=null && lastCollectedTime.toString().contains("1970-01-01")){
            AuditCategoryHandler.updateThresholdValue();
            Long[] catIds = {AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.mailbox_database_size"),AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.pf_database_size"),AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.server_volume"),AuditCategoryHandler.getcategoryid("erp.monitor.categories.category_name.drive_volume")};
            // Collects the organization's default monitors for the four size categories listed
            // above.
            ArrayList<Long> monitorIds = AuditCategoryHandler.getDefaultMonitorIds(catIds,orgID);
            logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - Going to trigger Default size monitors for the first time");
            AuditMonitorProcessor.triggerDefaultSizeMonitors(monitorIds);
        }

        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        // Zone plus daylight-saving offset in milliseconds. For a +5:30 zone with no daylight
        // saving that is 19,800,000, so the stored time is 5.5 hours behind local wall time,
        // giving UTC.
        int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Timestamp currentTime = new Timestamp(today.getTime()-offset);
        // Drops the milliseconds, so the stored time has whole seconds.
        currentTime.setNanos(0);

        // Status and collected time are written only after a successful run; failures take the
        // aborted path in executeTask instead.
        TaskGatheringStatus.updateStatus(orgID,"Essential Data Gathering","PROCESSED");
        CommonUtil.setTaskCollectedTime("Essential Data Gathering",orgID,currentTime);



        logger.log(Level.CONFIG,Thread.currentThread()+" Default Gathering Task - startDefaultGathering Method End");
    }
}
