/*
 * Runs a scheduled housekeeping pass that removes expired or orphaned data from the relational
 * database, from Elasticsearch and from a few server folders, and also applies several one-time
 * data changes that are guarded by stored flags. executeTask is the task-engine entry point. It
 * first prunes Elasticsearch indices, but only when migration is complete and the service is up,
 * and then calls the database, alert, mail, file and migration steps one after another in a fixed
 * order. Most steps wrap their work in try/catch and only print failures, so an error in one step
 * does not stop the next. The one-time steps run while a parameter holds "false" and write "true"
 * once they succeed, so later runs skip them. cleanup and cleanupTraffic keep their JDBC handles
 * in instance fields, while the other JDBC users open and close their own connection inside the
 * method.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.erp.server.elasticsearch.ESConstants;
import com.calvodex.erp.server.elasticsearch.ESIndexSplitter;
import com.calvodex.erp.server.elasticsearch.ESManager;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CleanUpUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.o365.server.query.es.ESQueryBuilder;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * The actual worker class for the cleaning up of mapped tables .
 */
public  class CleanupTask implements Task {

    /**
     * Instance-level JDBC state used by cleanup and cleanupTraffic. Both methods assign conn and
     * stmt and close them in their finally blocks, so the two methods share these fields on one
     * instance.
     */
    private Connection conn;
    private Statement stmt;
    /**
     * Reused for each CleanupTables row in cleanup; it is closed before each new prepare so only
     * one statement stays open at a time.
     */
    private PreparedStatement preparedStatement;
    /**
     * Prepared again for each lookup table that cleanup drops, to remove that table's
     * ERP_MetaTable row; the previous instance is closed first.
     */
    private PreparedStatement preparedStatement1;

    private static Logger logger = Logger.getLogger("ERPLogger");


    /**
     * Only writes a log line. Work already running in executeTask is not interrupted or signalled.
     */
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - Stopped");
    }

    /**
     * Returns a fixed label and touches no state.
     */
    public String tostring() {
        return new String("Data Clenaup Task");
    }


    /**
     * The task-context IDs are only logged. They do not influence which cleanup steps run or how.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        Long scheduleID  = taskContext.getScheduleID();
        Long taskID      = taskContext.getTaskID();
        Long taskInstanceID   = taskContext.getID();

        logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - The Schedule ID : "   +   scheduleID );
        logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - The Task ID     : "   +   taskID     );
        logger.log(Level.CONFIG, Thread.currentThread() + " Data Cleanup Task - The Instance ID : "   +   taskInstanceID  );

        try {
            // The Elasticsearch branch needs all three conditions: migration marked completed, ES
            // enabled, and ES currently running. Otherwise only the "Not Available" line is logged
            // and every relational step below still runs.
            if (ESManager.esMigrationPhase == ESConstants.ES_MIGRATON_COMPLETED && ESManager.getInstance().isESEnabled() && ESManager.getInstance().isESRunning()) {
                logger.log(Level.INFO,"Elastic Search Available. Going to Check the index size...");
                // Index splitting runs before any deletion, so date-based deletes also reach
                // indices produced by the split.
                ESIndexSplitter.splitIndices();
                logger.log(Level.INFO,"Elastic Search Split Completed..");

                String retentionDays = CommonUtil.getCustomProp("ERP.ES_DATA_RETENTION_PERIOD");
                String deletionDays = CommonUtil.getCustomProp("ERP.ES_DATA_DELETION_PERIOD");

                // The retention property takes precedence over the deletion property, and "1" is
                // the fallback. For example, retention "45" with deletion "60" gives 45. With
                // neither set the value is 1, so nothing is deleted and no skip message is logged
                // because both properties are null. A non-numeric value throws
                // NumberFormatException into the outer catch.
                long daysToDelete = Long.parseLong(retentionDays != null ? retentionDays : (deletionDays != null ? deletionDays : "1"));

                // Deletion needs at least 30 days. With 29 the skip branches below only log, and
                // no data is removed.
                if (daysToDelete >= 30) {
                    logger.log(Level.INFO,"Elastic Search Available. Going to Delete Old ES Data");

                    logger.log(Level.INFO, "Elastic Search Data Retention Period in Days :: " + retentionDays);

                // TimeUtil.getCurrentLocalDate must return an ISO yyyy-MM-dd string for
                // LocalDate.parse. With 45 days the cutoff is the current local date minus 45,
                // also as yyyy-MM-dd, and data dated before that day is removed.
                String currentLocalDate = TimeUtil.getCurrentLocalDate();
                String dateBeforeToDelete = LocalDate.parse(currentLocalDate).minusDays(daysToDelete).toString();
                logger.log(Level.INFO,"Going to Delete the ES Data before the date ::" + dateBeforeToDelete);
                deleteExchServerIndices(dateBeforeToDelete);

                // Exchange Online indices are pruned only when at least one
                // O365AccountConfiguration row exists. Exchange Server indices are pruned on every
                // qualifying run.
                int o365Account = CommonUtil.getCount("O365AccountConfiguration",null);
                if(o365Account >= 1){
                    deleteExchOnlineIndices(dateBeforeToDelete);
                }

                } else if (retentionDays != null && daysToDelete < 30) {
                    // Reached only when the value is under 30 and came from a property that was
                    // actually set. The retention message wins whenever retention is present.
                    logger.log(Level.INFO, "Skipping data retention as only data older than 30 days can be deleted");
                } else if (deletionDays != null && daysToDelete < 30) {
                    logger.log(Level.INFO, "Skipping data deletion as only data older than 30 days can be deleted");
                }

                // The deletion period works as a one-shot request: it is removed after any pass
                // through the ES branch, even when it was under 30 days or was overridden by the
                // retention period. The retention property is never removed here and keeps
                // applying on every run.
                if (deletionDays != null) {
                    CommonUtil.removeCustomProp("ERP.ES_DATA_DELETION_PERIOD");
                    logger.log(Level.INFO,"Deletion period Removed from Custom props");
                }

            }else{
                logger.log(Level.INFO,"Elastic Search Not Available ...");
            }
        }catch (Exception ex){
            // Any failure in the Elasticsearch part, including property parsing, is printed, and
            // the relational cleanup below still runs.
            ex.printStackTrace();
        }
     
        // alterTable comes first so that its one-time schema and parameter change happens before
        // the other steps touch the database. The remaining calls are independent, and each one
        // swallows its own errors apart from the code noted in trimMonitorTableData.
        alterTable();
        cleanupGraphMetaTable();
        cleanupScheduleAuditTable();
        cleanupAlerts();
        cleanupErpObjectDetails();
        cleanupAuditTables();
        sendFailedTaskAlert();
        cleanupDeletedServersFromGatheringServers();
        CleanUpUtil.cleanTempTables();
        updatePowershellMailboxCollectionTime();
        trimMonitorTableData();
        copyPgSQLLogFiles();
        deleteAttachmentDownloads();
        deleteSchedulesReportsTempFolder();
        deleteMappingTemp();
    }

    public void deleteMappingTemp()
    {
        // Collects every GENERATION_ID that still has a Migration row. MigrationObjects rows
        // pointing to any other non-null generation are then deleted as leftovers.
        ArrayList generationIds=new ArrayList();
        Criteria c;
        try
        {
            // A null criteria loads all Migration rows.
            DataObject migScheduler = CommonUtil.getPersistence().get("Migration",(Criteria)null);
            Iterator iterator =migScheduler.getRows("Migration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                generationIds.add(row.get("GENERATION_ID"));
            }
            // Keeps MigrationObjects rows whose generation is in the collected list. The second
            // condition below also keeps rows with a null GENERATION_ID.
            c = new Criteria(com.adventnet.ds.query.Column.getColumn("MigrationObjects","GENERATION_ID"), generationIds.toArray((new Long[generationIds.size()])), QueryConstants.NOT_IN);
            c = c.and(new Criteria(com.adventnet.ds.query.Column.getColumn("MigrationObjects","GENERATION_ID"),null,QueryConstants.NOT_EQUAL));
            DeleteQuery deleteQuery =  new DeleteQueryImpl("MigrationObjects");
            deleteQuery.setCriteria(c);
            // The delete runs directly against the database without loading the matching rows
            // first.
            DataAccess.delete(deleteQuery);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteSchedulesReportsTempFolder() {
        try{
            logger.log(Level.INFO, "Started cleaning  Schedules Reports Temp Folder...");
            // The path is built under the server.dir system property and ends with a separator. If
            // that property is unset, the string begins with "null" and the delete targets a
            // relative path.
            String fileDownloadPath = System.getProperty("server.dir") +File.separator+"webapps"
                    +File.separator+"erp"+File.separator+"schedule-reports"+
                    File.separator+"temp"+File.separator;
            // FileUtil.deleteDirectory receives the temp folder path itself.
            FileUtil.deleteDirectory(fileDownloadPath);

        }catch (Exception e) {e.printStackTrace();}
    }

    public void deleteAttachmentDownloads() {
        try {
            logger.log(Level.INFO, "Started cleaning downloaded attachments...");
            // Same base path as the scheduled-report temp folder, but for downloaded mail
            // attachments.
            String fileDownloadPath = System.getProperty("server.dir") +File.separator+"webapps"
                    +File.separator+"erp"+File.separator+"mail-attachments"+File.separator;
                    // commons-io cleanDirectory removes everything inside the folder and keeps the
                    // folder itself. If the folder is missing it throws, and the catch below only
                    // prints the error.
                    FileUtils.cleanDirectory(new File(fileDownloadPath));

        }catch (Exception e) {e.printStackTrace();}
    }
    public void cleanupDeletedServersFromGatheringServers() {
        // The two table names form a join, so one fetch returns GatheringServers rows together
        // with their related Task_Input rows.
        List joinserverandtaskinput=new ArrayList();
        joinserverandtaskinput.add("GatheringServers");
        joinserverandtaskinput.add("Task_Input");
        ArrayList serverids=new ArrayList();
        try {
            // Selects Servers rows by their DELETED column, and only their SERVER_ID values are
            // kept.
            com.adventnet.ds.query.Criteria c = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Servers","DELETED"),true ,0);
            DataObject delservers= CommonUtil.getPersistence().get("Servers",c);
            Iterator iterator=delservers.getRows("Servers");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                serverids.add(row.get("SERVER_ID"));
            }
            // Restricts the join to GatheringServers entries whose SERVER_ID belongs to one of the
            // collected servers.
            c= new com.adventnet.ds.query.Criteria(Column.getColumn("GatheringServers", "SERVER_ID"), serverids.toArray(new Long[serverids.size()]), 8);
            DataObject dobj = CommonUtil.getPersistence().get(joinserverandtaskinput, c);
            // Rows are removed from the in-memory DataObject first. The following update call is
            // what writes the removal of those Task_Input rows to the database.
            dobj.deleteRows("Task_Input", c);
            CommonUtil.getPersistence().update(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void cleanupErpObjectDetails() {
        logger.log(Level.INFO, "Starting cleaning erp object tables...");
        try {
            // 7200000 ms is 2 hours (7200000 / 1000 / 3600). The current timestamp string must use
            // the JDBC timestamp format accepted by Timestamp.valueOf, and the result is epoch
            // milliseconds.
            Long expVal= java.sql.Timestamp.valueOf(TimeUtil.getCurrentTimeStamp()).getTime() - 7200000;
            com.adventnet.ds.query.Criteria arcCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("ERPObjectGenerationDetails","CREATION_TIME"),expVal ,QueryConstants.LESS_THAN);
            // Deletes every ERPObjectGenerationDetails row with CREATION_TIME older than the
            // cutoff. If the check runs at 14:00, rows created before 12:00 the same day go.
            DataAccess.delete(arcCriteria);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFailedTaskAlert() {

        logger.log(Level.INFO, "Starting sendFailedTaskAlert...");
        // The bundle supplies the mail subject, the header and body templates, and the fallback
        // status text.
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String toAddress = CommonUtil.getSymParameter("ALERT_MAIL_ID");
            // Mail is sent only when an alert address is configured, the address is not "nil"
            // (compared case-insensitively), and mail server settings exist. Otherwise the else
            // branch only logs.
            if ((toAddress != null) && (!toAddress.equalsIgnoreCase("nil")) && (MailServerUtil.getMailServerSettings() != null)) {
                conn = RelationalAPI.getInstance().getConnection();
                stmt = conn.createStatement();

                String protocol = "";
                Integer portNumber;
                JSONObject productSettings = CommonUtil.getPortSettings();
                // An enableHTTPS value of "false" selects http with portNumber. Any other value
                // selects https with httpsPortNumber.
                String currentSecurityLevel = productSettings.optString("enableHTTPS", null);
                if (currentSecurityLevel.equalsIgnoreCase("false")) {
                    protocol = "http";
                    portNumber = new Integer(productSettings.optString("portNumber", null));
                } else {
                    protocol = "https";
                    portNumber = new Integer(productSettings.optString("httpsPortNumber", null));
                }
                String hostName = InetAddress.getLocalHost().getHostAddress();

                String url = protocol + "://" + hostName + ":" + portNumber;

                QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

                // The date column is formatted through the database-specific generator so that the
                // same SQL text works on each supported database.
                String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME", " " + queryGenerator.getTimeStampFormat());
                String taskStatusConcat = queryGenerator.getStringGroupConcat("TASK_EXECUTION_STATUS", ",", "schedule_audit", "schedule_id");

                // The digits and colons in this pattern are not pattern letters, so they are
                // copied literally and every formatted value ends at 23:59:59. Together with the
                // -2 day shift in GMT, the window starts at the end of the day two days ago.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
                Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                expiryDate.add(Calendar.DATE, -2);
                String expiryTime = df.format(expiryDate.getTime());
                // For each schedule the query takes its latest run date. It considers only
                // schedules that, inside the window, have a run group (schedule, day, task input)
                // with no SUCCESS among the concatenated statuses. It then returns FAILURE rows
                // from that latest day, one row per schedule, using max() to pick the name, date,
                // message and task.
                String query = "select max(schedule_audit.schedule_name) as scheduleName, max(" + schStartTime + ") as date, " +
                        "max(STATUS_MESSAGE) as taskStatus, max(task_name) as taskName " +
                        " from schedule_audit " +
                        "inner join  (select schedule_id,max(schedule_start_time) as date from Schedule_audit group by schedule_id) as maxSchedule " +
                        " on maxSchedule.schedule_id=schedule_audit.schedule_id " +
                        "inner join schedule on schedule.schedule_id=schedule_audit.schedule_id " +
                        "inner join (select distinct schedule_id from " +
                        "(select schedule_id, " + taskStatusConcat + " as task_status from schedule_audit " +
                        "where schedule_start_time > '" + queryGenerator.getTime(expiryTime, null) + "' " +
                        "group by schedule_id," + queryGenerator.getDate("schedule_audit.schedule_start_time") + ",task_input_id) as test " +
                        "where test.task_status NOT LIKE '%SUCCESS%') as failureSchedule " +
                        "on failureSchedule.schedule_id=schedule_audit.schedule_id " +
                        " where " + queryGenerator.getDate("maxSchedule.DATE") + "=" + queryGenerator.getDate("schedule_audit.schedule_start_time") +
                        " and task_execution_status='FAILURE' " +
                        "and schedule_start_time > '" + queryGenerator.getTime(expiryTime, null) + "' group by schedule_audit.schedule_id";
                // rs, stmt and conn are local here and are closed together in the finally block.
                rs = stmt.executeQuery(query);

                String headerPart = rb.getString("erp.admin.alertmail.headerpart");
                String bodyPart = rb.getString("erp.admin.alertmail.bodypart");
                String finalMessage = "";
                int failedMessageCount = 0;
                while (rs.next()) {

                    // Failures of "Custom Report" tasks are left out of both the message and the
                    // count, so a run where only they failed sends no mail.
                    if(rs.getString("taskName").equalsIgnoreCase("Custom Report")){continue;};
                    failedMessageCount++;
                    String taskStatus;
                    // Bold tags are stripped from the stored status message. A null message is
                    // replaced by the localized "gathering failed" text.
                    if ((taskStatus = rs.getString("taskStatus")) != null) {
                        taskStatus = taskStatus.replace("<b>", "");
                        taskStatus = taskStatus.replace("</b>", "");
                    } else {
                        taskStatus = rb.getString("erp.admin.taskScheduling.gathering_failed_text");
                    }
                    // Body template placeholders: {0} localized schedule name, {1} task name, {2}
                    // formatted start date, {3} cleaned status. One block is appended per failed
                    // schedule.
                    finalMessage += MessageFormat.format(bodyPart, ScheduledDetails.getString(rb, rs.getString("scheduleName")), rs.getString("taskName"), rs.getString("date"), taskStatus);
                }
                // The header template wraps all blocks as {0} and the server URL as {1}.
                finalMessage = MessageFormat.format(headerPart, finalMessage, url);

                if (failedMessageCount > 0) {
                    // The configured value is split on commas, and each address gets its own copy
                    // of the mail. The parts are not trimmed, so "a,b" and "a, b" yield different
                    // second addresses.
                    for (String toAddr : toAddress.split(",")) {
                        SendMailAPI.sendAlertMail(new String[]{toAddr}, rb.getString("erp.admin.alertmail.subject"), finalMessage);
                    }
                }
            } else {
                logger.log(Level.INFO, "Mail server settings sot snabled so FailedTaskAlert mail will not be send...");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Got exception on sendFailedTaskAlert: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on success, on failure and on the mail-disabled path. On the last path all
            // three handles are still null.
            DBUtil.safeClose(rs, stmt, conn);
        }

    }

    public void cleanupAuditTables() {
        logger.log(Level.INFO, "Starting cleaning Audit tables...");
        try {
            // Picks archive policies by name matched against "Audit". Each matching policy is then
            // checked for a report that still uses it.
            com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_NAME"),"Audit" , 10);
            DataObject dobj = CommonUtil.getPersistence().get("ArchivePolicy", cri);

            // Loads all report configurations once, so the per-policy check below looks them up in
            // memory instead of querying again.
            DataObject reportDObj = CommonUtil.getPersistence().get("AUDReportConfig",(com.adventnet.ds.query.Criteria)null);

            Iterator iterator=dobj.getRows("ArchivePolicy");
            while (iterator.hasNext()) {
                Row arcRow  =(Row) iterator.next();
                com.adventnet.ds.query.Criteria arcCriteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AUDReportConfig","ARCHIVE_POLICY_ID"),arcRow.get("ARCHIVE_POLICY_ID") ,0);
                Row reportRow = reportDObj.getRow("AUDReportConfig", arcCriteria);
                // Only policies that no AUDReportConfig row references are removed. Their data
                // tables, archive tables and metadata are all deleted.
                if (reportRow == null) {
                    com.adventnet.ds.query.Criteria crit = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ArchiveTableDetails", "ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), 0);
                    DataObject arcDO = CommonUtil.getPersistence().get("ArchiveTableDetails", crit);
                    Iterator iter = arcDO.getRows("ArchiveTableDetails",crit);
                    while (iter.hasNext()) {
                        Row arcTable = (Row) iter.next();
                        // Each archive table is dropped in its own try, so one failed drop does
                        // not stop the others or the metadata removal that follows.
                        try{
                            logger.log(Level.INFO,"Deleting tables..." +  arcTable.get("ARCHIVED_TABLENAME").toString());
                            DBUtil.dropTable(arcTable.get("ARCHIVED_TABLENAME").toString());
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Archive detail rows go first and the policy row goes last. If dropping the
                    // main table throws, the outer catch ends the loop, and the policy row stays
                    // for the next run to retry.
                    CommonUtil.getPersistenceLite().delete(crit);
                    logger.log(Level.INFO,"Deleting tables..." +  arcRow.get("TABLENAME").toString());
                    CommonUtil.getPersistence().dropTable(arcRow.get("TABLENAME").toString());
                    // Removes the ERP_MetaTable entry for the policy's main table after the table
                    // itself has been dropped.
                    com.adventnet.ds.query.Criteria metaTable = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ERP_MetaTable", "TABLE_NAME"), arcRow.get("TABLENAME").toString(), 0);
                    CommonUtil.getPersistenceLite().delete(metaTable);
                    com.adventnet.ds.query.Criteria arcPolicy = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ArchivePolicy", "ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), 0);
                    CommonUtil.getPersistenceLite().delete(arcPolicy);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs one parameterized update on its own connection. Parameters are bound positionally from
     * index 1 and always as strings through toString, so a null element throws inside the try and
     * is only printed. The caller gets no result and no exception.
     */
    private static void RunUpdateQuery(String query, ArrayList params) {

        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        PreparedStatement prep1 = null;
        try
        {
            con = rapi.getConnection();
            prep1 = con.prepareStatement(query);
            for (int i = 0; i < params.size(); i++)
            {
                prep1.setString(i+1, params.get(i).toString());
            }
            prep1.executeUpdate();
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
        }
        finally
        {
            DBUtil.safeClose(prep1, con);
        }

    }

    public void cleanupAlerts() {

        logger.log(Level.INFO, "Starting cleaning AUDAlerts table...");
        try {
            // The retention length in days is read from the AlertSettings row whose PARAMETER_NAME
            // is "Retention". A missing row or a non-numeric value ends the method in the catch,
            // and nothing is deleted.
            com.adventnet.ds.query.Criteria alertCriteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AlertSettings","PARAMETER_NAME"),"Retention" , 0);
            DataObject dobj = CommonUtil.getPersistence().get("AlertSettings", alertCriteria);
            Row row = dobj.getRow("AlertSettings");
            int days = Integer.parseInt((String) row.get("PARAMETER_VALUE"));
            // Unlike the end-of-day patterns used elsewhere, HH:mm:ss keeps the current GMT time
            // of day. With 30 days, the cutoff is exactly 30 days before now.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
            expiryDate.add(Calendar.DATE, -days);
            String expiryTime = df.format(expiryDate.getTime());
            // Deletes AUDAlerts rows by comparing TIMESTAMP with the cutoff string.
            com.adventnet.ds.query.Criteria scheduleCriteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AUDAlerts","TIMESTAMP"),expiryTime ,6);
            DataAccess.delete(scheduleCriteria);

            // Selects notification rows that have a FROM_TIME and whose FROM_TIME compares against
            // the cutoff. The counts are recomputed only when such rows exist.
            com.adventnet.ds.query.Criteria notificCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AUDAlertsNotification", "FROM_TIME"), null, 1);
            notificCri = notificCri.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AUDAlertsNotification", "FROM_TIME"), expiryTime, 7));
            DataObject alertDO = CommonUtil.getPersistence().get("AUDAlertsNotification", notificCri);

            if (alertDO != null && !alertDO.isEmpty()) {
                // Severity IDs 1 to 3 are paired with ALERT_PROFILE_TYPE 1 to 3. Each notification
                // row gets the number of alerts still remaining for its type, and FROM_TIME is
                // moved to the cutoff.
                for (int i = 1; i <= 3; i++) {
                    com.adventnet.ds.query.Criteria countCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AUDAlerts", "ALERT_PROFILE_TYPE"), i, 0);
                    int size = CommonUtil.getCount("AUDAlerts", countCri);

                    UpdateQuery updateSeverityQuery = new UpdateQueryImpl("AUDAlertsNotification");
                    com.adventnet.ds.query.Criteria severityCri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AUDAlertsNotification", "SEVERITY_ID"), i, 0);
                    updateSeverityQuery.setCriteria(severityCri);
                    updateSeverityQuery.setUpdateColumn("COUNT", size);
                    updateSeverityQuery.setUpdateColumn("FROM_TIME", expiryTime);
                    CommonUtil.getPersistence().update(updateSeverityQuery);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanupScheduleAuditTable() {
        logger.log(Level.INFO, "Starting cleaning schedule_audit table...");
        try {
            // Schedule audit history has a fixed 90-day retention that no setting changes here.
            int expiryTimePeriod = 90;
            // The literal 23:59:59 pins the cutoff to the end of the day 90 days back in GMT, so a
            // whole calendar day is kept or removed together.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
            Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
            expiryDate.add(Calendar.DATE, -expiryTimePeriod);
            String expiryTime = df.format(expiryDate.getTime());
            com.adventnet.ds.query.Criteria scheduleCriteria = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),expiryTime ,6);
            CommonUtil.getPersistenceLite().delete(scheduleCriteria);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * <p>Clean old/stale rows of 'Graph_MetaTable'. For example, clean
     * rows which were created 2 hours ago</p>
     */
    public void cleanupGraphMetaTable() {
        // The cutoff is 2 hours (7200000 ms) before the current timestamp string, with the same
        // format precondition as in cleanupErpObjectDetails.
        try {
            Timestamp expiryTimeStamp = new Timestamp(java.sql.Timestamp.valueOf(TimeUtil.getCurrentTimeStamp()).getTime() - 7200000);
            DataObject dataObjectGroupBy = null;
            SelectQuery graphMetaTableSQ = new SelectQueryImpl(Table.getTable("Graph_MetaTable"));
            // Selects every column of every Graph_MetaTable row, and each row's age is then
            // checked in Java.
            graphMetaTableSQ.addSelectColumn(Column.getColumn(null, "*"));
            dataObjectGroupBy = CommonUtil.getPersistence().get(graphMetaTableSQ);

            if (!dataObjectGroupBy.isEmpty()) {
                Iterator<Row> groupByColumnIt = dataObjectGroupBy.getRows("Graph_MetaTable");
                while (groupByColumnIt.hasNext()) {
                    Row graphMetaTableRow = groupByColumnIt.next();
                    Timestamp tableTimeStamp = (Timestamp)graphMetaTableRow.get("CREATED_TIME");
                    // A row whose CREATED_TIME is at or before the cutoff is expired. One created
                    // exactly 2 hours ago is included.
                    if(tableTimeStamp.before(expiryTimeStamp) || tableTimeStamp.equals(expiryTimeStamp)) {
                        // The lookup table is dropped before its metadata row is deleted. If the
                        // drop throws, the outer catch ends the loop and the row stays, so the
                        // next run retries it.
                        DataAccess.dropTable(graphMetaTableRow.get("LOOKUP_TABLE_NAME").toString());
                        Criteria lookUpTableNameCriteria = new Criteria(Column.getColumn("Graph_MetaTable", "LOOKUP_TABLE_NAME"), graphMetaTableRow.get("LOOKUP_TABLE_NAME").toString(), QueryConstants.EQUAL);
                        DataAccess.delete("Graph_MetaTable", lookUpTableNameCriteria);
                    }
                }
            }
         } catch (Exception e) {
        e.printStackTrace();
            }
        }

    /**
     * Expires time-partitioned lookup tables listed in CleanupTables. Each failure outside the
     * per-row try is rethrown as TaskExecutionException, which carries only the original message,
     * and the finally block closes every handle stored in the instance fields.
     */
    public void cleanup() throws TaskExecutionException {

        logger.log(Level.INFO, "Starting Data Cleanup Task...");

        ResultSet rs = null;
        ResultSet resultSet=null;

        try {

            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            //check if any tables are droped while erp not running or manually
            rs = stmt.executeQuery("select table_name,expiry_period,date_column_name from CleanupTables WHERE expiry_period != -1");




            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

            while (rs.next() )
            {

                // Before any expiry work, physical tables that ERP_MetaTable does not know about
                // are dropped, and then metadata rows whose table no longer exists are deleted, so
                // both sides agree.
                checkDropTable(rs.getString(1));
                checkMetaTableEntry(rs.getString(1));

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
                Calendar expiryDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                // The expiry period in days is narrowed to int and subtracted in GMT, and the
                // cutoff is the end of that day. With 30, a table whose end_time falls on the day
                // 30 days back at 23:59:59 or earlier qualifies.
                expiryDate.add(Calendar.DATE, -Long.valueOf(rs.getLong(2)).intValue());
                String expiryTime = df.format(expiryDate.getTime());


                // The result set and statement from the previous CleanupTables row are closed
                // before the statement is prepared again, so only one of each stays open.
                if (resultSet != null)
                    resultSet.close();
                if (preparedStatement != null)
                    preparedStatement.close();
                // The SQL returns rows that either ended or started by the cutoff. The Java check
                // below still needs end_time to be at or before the cutoff, so a table that
                // started 40 days ago and ended 10 days ago is fetched but kept under a 30-day
                // period.
                preparedStatement = conn.prepareStatement("select table_name,lookup_table_name,end_time from ERP_MetaTable where table_name=? and (end_time <= ? or start_time <= ?)");
                preparedStatement.setString(1, rs.getString(1));
                preparedStatement.setString(2, queryGenerator.getTime(expiryTime,null));
                preparedStatement.setString(3, queryGenerator.getTime(expiryTime,null));
                resultSet = preparedStatement.executeQuery();

                while (resultSet.next())
                {
                    try {
                        Timestamp endTime = resultSet.getTimestamp(3);
                        Timestamp expiryTimesamp = Timestamp.valueOf(expiryTime);
                        String tableName = resultSet.getString(1);
                        String lookupTableName = resultSet.getString(2);

                        // The base table is never dropped, even when its metadata row has expired,
                        // because lookup tables are dropped only when their name differs from
                        // table_name (ignoring case).
                        if (( endTime.equals(expiryTimesamp) || endTime.before(expiryTimesamp))  && (!tableName.equalsIgnoreCase(lookupTableName) )) {
                            CommonUtil.getPersistence().dropTable(lookupTableName);
                            logger.log(Level.INFO, "Dropped Table " + lookupTableName + " As The Entire Data In The Table Has Expired");
                            // The earlier delete statement is closed before a new one is prepared
                            // for this lookup table.
                            if (preparedStatement1 != null)
                                preparedStatement1.close();
                            preparedStatement1= conn.prepareStatement("delete from ERP_MetaTable where lookup_table_name=?");
                            preparedStatement1.setString(1, lookupTableName);
                            preparedStatement1.executeUpdate();
                        }
                    }catch(Exception e)
                    {
                        // A failure on one lookup table, such as a null end_time or a failed drop,
                        // is printed, and the remaining rows are still processed.
                        e.printStackTrace();
                    }

                }

            }


        } catch (Exception e) {
            // Only the message is kept, so the original exception and its stack trace are not
            // passed to the task engine.
            throw new TaskExecutionException(e.getMessage());
        } finally {
            // Closing happens in reverse order of opening. A failure while closing also becomes a
            // TaskExecutionException and stops the remaining closes.
            try {
                if (resultSet != null)
                    resultSet.close();
                if (rs != null)
                    rs.close();
                if (preparedStatement1 != null)
                    preparedStatement1.close();
                if (preparedStatement!= null)
                    preparedStatement.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                throw new TaskExecutionException(e.getMessage());
            }
        }
        logger.log(Level.INFO, "Finished Data Cleanup Task...");
    }

    public  void checkDropTable(String tableName)
    {
        Connection con= null;
        PreparedStatement preparedStatement=null;
        ResultSet rs =null;
        try{
            con= RelationalAPI.getInstance().getConnection();
            // Names starting with the base name plus an underscore are excluded by the third LIKE
            // parameter.
            String tempTableName=tableName+'_';
            // Candidates are physical tables whose names match the lower-cased base name followed
            // by %, contain no "daily", do not match the lower-cased tempTableName pattern, and
            // are not listed as lookup tables for this base table. Comparisons use lower case
            // because information_schema names are matched against lowered values.
            String query="select table_name from information_schema.tables where table_name not in (select lower(lookup_table_name) from ERP_MetaTable where table_name=?) and table_name like ? and table_name not like '%daily%' and table_name not like ?";
            preparedStatement= con.prepareStatement(query);
            preparedStatement.setString(1, tableName);
            preparedStatement.setString(2, tableName.toLowerCase()+'%');
            preparedStatement.setString(3, tempTableName.toLowerCase()+'%');
            rs= preparedStatement.executeQuery();
            while(rs.next())
            {
                // The log line is written only when DBUtil.dropTable reports success, so tables it
                // could not drop are skipped silently.
                if(DBUtil.dropTable(rs.getString(1)))
                    logger.log(Level.INFO, "Dropped Table "+rs.getString(1)+" As There is no entry in Metatable");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally{
            DBUtil.safeClose(rs, preparedStatement, con);
        }
    }

    public  void checkMetaTableEntry(String tableName)
    {
        // Removes ERP_MetaTable rows for this base name whose lookup table no longer exists in
        // information_schema. The first parameter is lower-cased for the catalog and the second
        // keeps the original case for ERP_MetaTable.table_name.
        String query="delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like ?) and table_name like ?";
        ArrayList list= new ArrayList();
        list.add(tableName.toLowerCase()+'%');
        list.add(tableName+'%');
        // Errors are printed inside RunUpdateQuery, so a failed delete does not interrupt
        // cleanup's loop.
        RunUpdateQuery(query,list);
    }

    /**
     * Deletes traffic and daily rows whose parent server, group, contact, organization, mailbox,
     * folder or store no longer exists. All statements share one connection, and the first failure
     * stops the remaining deletes and is rethrown as TaskExecutionException.
     */
    public void cleanupTraffic() throws TaskExecutionException{

        logger.log(Level.INFO, "Starting Data Cleanup Traffic Task...");

        int numberOfRowsDeleted = 0;

        try {
            conn=RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();

            // Under SQL NOT IN rules, a NULL in a subquery's column makes the condition unknown
            // for every row, and that statement deletes nothing.
            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServerToServerTraf WHERE SOURCE_SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");
            logger.log(Level.INFO, "Number Of Rows Deleted From ServerToServerTraf : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServerRcvdTraf WHERE SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");
            logger.log(Level.INFO, "Number Of Rows Deleted From ServerRcvdTraf : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServerSentTraf WHERE SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");
            logger.log(Level.INFO, "Number Of Rows Deleted From ServerSentTraf : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM DistGroupTraf WHERE DIST_GROUP NOT IN (SELECT DIST_EMAIL FROM DistributionGroups)");
            logger.log(Level.INFO, "Number Of Rows Deleted From DistGroupTraf : " + numberOfRowsDeleted);

            // A custom recipient is kept when its address appears in either Contacts or
            // MailEnabledUsers, and deleted only when it is in neither.
            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM CustomRecpTraf WHERE CUSTOM_RECP NOT IN (SELECT TARGET_ADDRESS FROM Contacts) AND CUSTOM_RECP NOT IN (SELECT TARGET_ADDRESS FROM MailEnabledUsers)");
            logger.log(Level.INFO, "Number Of Rows Deleted From CustomRecpTraf : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM OrgSummaryTraf WHERE ORG_ID NOT IN (SELECT Organizations.ORG_ID FROM Organizations)");
            logger.log(Level.INFO, "Number Of Rows Deleted From OrgSummaryTraf : " + numberOfRowsDeleted);



            // The daily tables are matched by their own IDs against the current mailbox, folder,
            // server and store tables.
            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM MailboxDaily WHERE MAILBOX_ID NOT IN (SELECT Mailbox.MAILBOX_ID FROM Mailbox)");
            logger.log(Level.INFO, "Number Of Rows Deleted From MailboxDaily : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM PublicFoldersDaily WHERE PUBLIC_FOLDER_ID NOT IN (SELECT PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties)");
            logger.log(Level.INFO, "Number Of Rows Deleted From PublicFoldersDaily : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServersDaily WHERE SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");
            logger.log(Level.INFO, "Number Of Rows Deleted From ServersDaily : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM PrivateStoresDaily WHERE PRIVATE_STORE_ID NOT IN (SELECT PrivateStores.PRIVATE_STORE_ID FROM PrivateStores)");
            logger.log(Level.INFO, "Number Of Rows Deleted From PrivateStoresDaily : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM PublicStoresDaily WHERE PUBLIC_STORE_ID NOT IN (SELECT PublicStores.PUBLIC_STORE_ID FROM PublicStores)");
            logger.log(Level.INFO, "Number Of Rows Deleted From PublicStoresDaily : " + numberOfRowsDeleted);

            numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM GatheredLogFiles WHERE LOG_GATHERING_SERVER_ID NOT IN (SELECT SERVER_ID FROM Servers )");
            logger.log(Level.INFO, "Number Of Rows Deleted From GatheredLogFiles : " + numberOfRowsDeleted);


        } catch (Exception e) {
            throw new TaskExecutionException(e.getMessage());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
                throw new TaskExecutionException(e.getMessage());
            }
        }

        logger.log(Level.INFO, "Finished Data Cleanup Traffic Task...");

    }

    /**
     * One-time conversion of COLLECTION_TIME from "MM/dd/yyyy hh:mm:ss a" text to epoch
     * milliseconds plus the local offset, stored as a digit string. It runs only while
     * MAILBOX_AUDIT_DATEFORMAT_CHANGED is "false".
     */
    public void updatePowershellMailboxCollectionTime(){

        try{
            String isDateFormatChanged = CommonUtil.getSymParameter("MAILBOX_AUDIT_DATEFORMAT_CHANGED");
            if(isDateFormatChanged != null && isDateFormatChanged.equals("false")) {
                logger.log(Level.INFO, "ERPDefaultPostProcessor::updatePowershellMailboxCollectionTime() - Starts...");

                int offset = TimeUtil.getOffset("Local");
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

                SelectQuery sq = new SelectQueryImpl(Table.getTable("PowerShellMailbox"));
                sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PowerShellMailbox", "MAILBOX_ID"));
                sq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("PowerShellMailbox", "COLLECTION_TIME"));

                DataObject powershellMailboxDO = CommonUtil.getPersistence().get(sq);
                Iterator<Row> iterator = powershellMailboxDO.getRows("PowerShellMailbox");

                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String collectionTime = (String) row.get("COLLECTION_TIME");
                    // Null values and values that already consist only of digits are skipped, so a
                    // later run does not try to parse values that were already converted.
                    if (collectionTime == null || collectionTime.trim().matches("\\d+")){
                         continue;
                    }
                    // The parse uses the JVM's default time zone and locale for the AM/PM marker.
                    // One unparseable value throws, and the whole conversion is abandoned before
                    // anything is written.
                    Date dateTime = formatter.parse(collectionTime);
                    // The offset from TimeUtil.getOffset("Local") is added to the parsed epoch
                    // milliseconds, and the sum is stored as a decimal digit string.
                    Long longTime = dateTime.getTime() + offset;
                    String stringTime = longTime.toString();
                    row.set("COLLECTION_TIME", stringTime);
                    powershellMailboxDO.updateRow(row);
                }

                // All modified rows are written in one update after the loop. The flag below is
                // set only if that write succeeds, so a failed run stays "false" and is retried.
                CommonUtil.getPersistence().update(powershellMailboxDO);

                CommonUtil.setSymParameter("MAILBOX_AUDIT_DATEFORMAT_CHANGED", "true");
                logger.log(Level.INFO, "ERPDefaultPostProcessor::updatePowershellMailboxCollectionTime() - Ends...");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public void trimMonitorTableData(){

        // Both lookups happen before the try block. An exception from either call leaves this
        // method instead of being caught here.
        String isTrimmed = CommonUtil.getSymParameter("TRIMMED_MONITOR_TABLE_COLUMN");
        String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");
           // The trim runs only on a postgres database and only while the flag is exactly "false".
           if(dbServerName.equalsIgnoreCase("postgres") && isTrimmed != null && isTrimmed.equals("false")){
               logger.log(Level.INFO, "TrimMonitorTableData starts");
               // Maps each monitor table base name to the text columns to shorten. HashMap
               // iteration order is unspecified, so the order of the updates can vary between
               // runs.
               Map<String, List<String>> map = new HashMap<>();
               map.put("ServerReplicationHealthMonitor", new ArrayList<>(Arrays.asList("RESULT","ERROR")));
               map.put("DatabaseCopyStatusMonitor", new ArrayList<>(Arrays.asList("STATUS", "ERROR")));
               map.put("TestMRSHealthMonitor", new ArrayList<>(Arrays.asList("CHECK_NAME","MESSAGE")));
               map.put("TestECPConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT", "ERROR")));
               map.put("TestRPSConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT", "ERROR")));
               map.put("TestIMAPConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT","ERROR")));
               map.put("TestWEBConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT","ERROR")));
               map.put("TestPOPConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT", "ERROR")));
               map.put("TestActiveSyncMonitor", new ArrayList<>(Arrays.asList("RESULT", "ERROR")));
               map.put("TestOwaConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT", "ERROR")));
               map.put("TestExchangeSearchMonitor", new ArrayList<>(Arrays.asList("ERROR")));
               map.put("TestMAPIConnectivityMonitor", new ArrayList<>(Arrays.asList("RESULT", "ERROR")));
               map.put("EmailQueueMonitor", new ArrayList<>(Arrays.asList("STATUS")));

                SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
                sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
                sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));

               Connection conn = null;
               Statement stmt = null;
                try {
                    conn = RelationalAPI.getInstance().getConnection();
                    stmt = conn.createStatement();

                    for (Map.Entry<String, List<String>> ee : map.entrySet()) {
                        String key = ee.getKey();
                        List<String> values = ee.getValue();
                        // Every TableDetails entry whose name contains the base name is trimmed,
                        // so several tables can match one key.
                        Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), key, QueryConstants.CONTAINS, false);
                        // The same select query is reused, and its criteria are replaced for each
                        // map entry.
                        sq.setCriteria(c);
                        DataObject tableDO = CommonUtil.getPersistence().get(sq);
                        Iterator<Row> iterator = tableDO.getRows("TableDetails");
                        while (iterator.hasNext()) {
                            Row row = iterator.next();
                            String tableName = (String) row.get("TABLE_NAME");

                            for(int i=0; i<values.size(); i++){
                                String value = values.get(i);
                                // Column length limits: STATUS 255, MESSAGE 500, ERROR 1024, and
                                // 50 for any other column such as RESULT or CHECK_NAME. For
                                // example, ERROR becomes LEFT(ERROR,1024).
                                int size = 50;
                                if(value.equals("STATUS")){size = 255;}
                                else if(value.equals("MESSAGE")){size = 500;}
                                else if(value.equals("ERROR")){size = 1024;}
                                String query = "update " + tableName + " set " + values.get(i) + "=LEFT(" + values.get(i) + "," + size + ")";
                                logger.log(Level.INFO, "TrimMonitorTableData executing query : " + query);
                                // Applying LEFT to values already within the limit leaves them
                                // unchanged, so repeating the whole trim after a partial failure
                                // changes nothing that was already done.
                                stmt.executeUpdate(query);
                            }
                        }
                    }
                    logger.log(Level.INFO, "TrimMonitorTableData ends");
                    // The flag becomes "true" only after every update has succeeded. Any exception
                    // skips this line, and the next run trims again.
                    CommonUtil.setSymParameter("TRIMMED_MONITOR_TABLE_COLUMN", "true");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    DBUtil.safeClose(stmt, conn);
                }
            }
    }

    public void alterTable(){
        Connection conn = null;
        Statement stmt = null;
        logger.log(Level.INFO, "alterTable starts");

        try{
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String ischanged = CommonUtil.getSymParameter("UPDATED_5200_CHANGES");
            String dbServerName = PersistenceInitializer.getConfigurationValue("DBName");

            // The block runs only while UPDATED_5200_CHANGES is exactly "false". First the audit
            // license status is copied into IS_AUDIT_ENABLED_LICENSE.
            if(ischanged != null && ischanged.equals("false")){
                CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", String.valueOf(LicenseUtil.getAuditLicenseStatus()));
                if(dbServerName.equalsIgnoreCase("mssql")){
                    logger.log(Level.INFO, "ExternalUserTable changes starts");

                    // On SQL Server the primary key constraint has to be dropped before the column
                    // it covers. The column is then recreated as an IDENTITY primary key, so
                    // existing EXTERNAL_USER_ID values are replaced by newly generated numbers.
                    stmt.executeUpdate("ALTER TABLE ExternalUserTable DROP CONSTRAINT ExternalUserTable_PK");
                    stmt.executeUpdate("ALTER TABLE ExternalUserTable DROP COLUMN EXTERNAL_USER_ID");
                    stmt.executeUpdate("ALTER TABLE ExternalUserTable ADD EXTERNAL_USER_ID INT NOT NULL IDENTITY CONSTRAINT ExternalUserTable_PK PRIMARY KEY");

                    logger.log(Level.INFO, "ExternalUserTable changes finished");
                }
            }
            // Written whenever nothing above threw, including when the flag was null or already
            // "true". If an ALTER fails, the flag keeps its old value and the block runs again
            // next time.
            CommonUtil.updateSymParameter("UPDATED_5200_CHANGES", "true");

            logger.log(Level.INFO, "alterTable ends");

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(stmt, conn);
        }
    }

    public static void copyPgSQLLogFiles(){
        try {
            logger.log(Level.INFO, "Going to copy PgSQL Log files");
            // product.home is preferred and server.home is the fallback. Both build the source
            // path under pgsql/data/pg_log and the target under logs.
            String productHome = System.getProperty("product.home");
            if (productHome == null) {
                productHome = System.getProperty("server.home");
            }
            String srcPath = productHome + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_log";
            String destPath = productHome + File.separator + "logs";
            File sourceFolder = new File(srcPath);
            if (sourceFolder.exists()) {
                File destFolder = new File(destPath);
                // commons-io copyDirectory copies the folder's contents into the logs folder,
                // creating it if needed and overwriting files that have the same name. Nothing is
                // copied when pg_log does not exist.
                FileUtils.copyDirectory(sourceFolder, destFolder);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    public void deleteExchServerIndices(String dateBeforeToDelete) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            logger.log(Level.INFO, "Starting to delete Exchange Server ES Data...");
            // Each entry is a wildcard pattern, so every index whose name starts with the given
            // prefix is included.
            ArrayList<String> indicies = new ArrayList<>((Arrays.asList("rawsenttraf*", "rawrcvdtraf*", "customrecptraf*", "ndrtraf*", "unknownsenttraf*",
                    "unknownrcvdtraf*", "rawdistgrouptraf*", "rawpftraf*", "servertoservertraf*", "mailboxsenttraf*", "mailboxrcvdtraf*", "ousenttraf*",
                    "ourcvdtraf*", "groupsenttraf*", "grouprcvdtraf*", "distgroupsenttraf*", "distgrouprcvdtraf*", "orgsummarytraf*", "emaildelaycount*")));
            for (String index : indicies) {
                String date;
                // emaildelaycount indices are filtered on RCVD_DATE, and every other index on
                // DATE.
                if(index.startsWith("emaildelaycount")){
                    date = "RCVD_DATE";
                }
                else{
                    date = "DATE";
                }

               logger.log(Level.INFO,"Performing Deletion for " + index);
               Long starttime = System.currentTimeMillis();
                // The yyyy-MM-dd cutoff is parsed to midnight in the JVM's default time zone, and
                // documents with a date strictly before that millisecond are deleted.
                Criteria criteria = new Criteria(Column.getColumn(index,date), dateFormat.parse(dateBeforeToDelete).getTime(), QueryConstants.LESS_THAN);
                // An exception on one index ends the loop through the catch below, and the indices
                // after it are not processed.
                long dataDeletedCount = ESHandler.deleteByQuery(ESQueryBuilder.toESCriteria(criteria), new String[]{index});

                logger.log(Level.INFO,"Deleted count of index " + index + "is " + dataDeletedCount + " in "+
                        TimeUtil.getReadableTimeFormat((System.currentTimeMillis() - starttime)));

            }
            logger.log(Level.INFO, "Completed deleting the Exchange Server ES Data...");
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Exception occures while deleting Exchange Online Es data", e);
        }
    }
    public void deleteExchOnlineIndices(String dateBeforeToDelete) {
        try {
            logger.log(Level.INFO, "Starting to delete Exchange Online ES Data...");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // A LinkedHashMap keeps the insertion order, so indices are processed in the order
            // listed, each with its own date field.
            Map<String, String> indexDateMap = new LinkedHashMap<>();
            indexDateMap.put("O365ExchangeUserActivities*", "CREATION_TIME");
            indexDateMap.put("O365ExchangeAdminActivity*", "DATE");
            indexDateMap.put("O365UnifiedAuditLogs*", "CREATION_TIME");
            // The plain name matches one index exactly, while the "_*" pattern matches names with
            // a suffix. O365MailTraceDetails has its own entry.
            indexDateMap.put("O365MailTrace", "RECEIVED");
            indexDateMap.put("O365MailTrace_*", "RECEIVED");
            indexDateMap.put("O365MailTraceDetails*", "RECEIVED");
            indexDateMap.put("O365AlertMessages*", "CREATION_TIME");

            for (Map.Entry<String, String> entry : indexDateMap.entrySet()) {
                // Index names are lower-cased because Elasticsearch index names must be lower
                // case.
                String indexName = entry.getKey().toLowerCase();
                String dateColumn = entry.getValue();
                logger.log(Level.INFO, "Started deleting data for index: " + indexName);

                Long starttime = System.currentTimeMillis();
                // Uses the same cutoff rule as deleteExchServerIndices: documents with a date
                // field earlier than local midnight of the given date are deleted.
                Criteria criteria = new Criteria(Column.getColumn(indexName, dateColumn), dateFormat.parse(dateBeforeToDelete).getTime(), QueryConstants.LESS_THAN);
                long dataDeletedCount = ESHandler.deleteByQuery(ESQueryBuilder.toESCriteria(criteria), new String[]{indexName});
                logger.log(Level.INFO,"Deleted count of index " + indexName + "is " + dataDeletedCount + " in "+
                        TimeUtil.getReadableTimeFormat((System.currentTimeMillis() - starttime)));
            }
            logger.log(Level.INFO, "Completed deleting Exchange Online ES Data...");


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occures while deleting Exchange server Es data", e);
        }
    }

    /**
     * Formats whole hours and the remaining minutes and drops seconds. 65 minutes gives "1h 05m"
     * and 59 seconds gives "0h 00m". A null argument is caught and returns "0h 00m". A negative
     * duration yields negative parts, for example -65 minutes gives "-1h -5m".
     */
    public static String TimeTaken(LocalTime startTime, LocalTime endTime) {
        try {
            Duration duration = Duration.between(startTime, endTime);
            long hours = duration.toHours();
            long minutes = duration.toMinutes() % 60;
            return String.format("%dh %02dm", hours, minutes);
        } catch (Exception exception) {
            logger.log(Level.INFO, "Exception in the TimeTaken: ", exception);
        }
        return "0h 00m";
    }
}
