/*
 * Runs as a scheduled task-engine job that prunes expired and orphaned database data and performs
 * a few one-time data migrations. executeTask calls the steps in a fixed sequence: a flag-gated
 * schema change, expiry cleanup driven by CleanupTables and ERP_MetaTable, removal of traffic rows
 * whose parent records are gone, purges of graph, schedule-audit, alert, object-generation and
 * archive data, a failed-schedule alert mail, and two more flag-gated migrations. cleanup and
 * cleanupTraffic share this instance's connection and statement fields and rethrow failures as
 * TaskExecutionException, which stops the remaining steps. The other steps defined here catch and
 * print their own exceptions. One-time steps read a parameter through CommonUtil.getSymParameter
 * and set it to true once their work completes.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CleanUpUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MailServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a class that implements <code> Task </code>.
 * Removes the data from all Data Tables that are marked with an
 * expiry period, in the <code>CleanupTables</code> table.
 */

public class CleanupTask implements Task

{

    /**
     * Shared JDBC handles used by cleanup and cleanupTraffic. Each of those methods opens its own
     * connection into these fields and closes it in its finally block, so concurrent calls on one
     * instance would overwrite each other's handles. Other methods declare locals with the same
     * names that shadow these fields.
     */
    private Connection conn;
    private Statement stmt;
    /**
     * stmt1 reads ERP_MetaTable rows for one CleanupTables entry and stmt2 runs the drops and
     * deletes. Re-executing a JDBC statement closes its current ResultSet, so separate statements
     * keep the outer result on stmt readable during the inner loops.
     */
    private Statement stmt1;
    private Statement stmt2;
    private static Logger logger = Logger.getLogger("ERPLogger");

    /**
     *   This method logs that the DB cleanup task has stopped.
     */

    public void stopTask() throws TaskExecutionException {

    	// Only logs the stop. It sets no state that the cleanup steps check, so a step that is
    	// already running continues.
    	logger.log(Level.CONFIG, Thread.currentThread()+" Data Cleanup Task - Stopped");

    }

    /**
     *   This method returns the name of this task.
     */

    public String tostring()
    {
            return new String("Data Clenaup Task");
    }

    /**
     *   This method will executes the DB cleanup task.
     *@param     taskContext
     *                       Represents the `TaskContext` Object.
     */

    public void executeTask(TaskContext taskContext) throws TaskExecutionException{

    		// The IDs come from the task engine context and are only logged; none of the steps
    		// below receives them.
    		Long scheduleID  = taskContext.getScheduleID();
    		Long taskID = taskContext.getTaskID();
    		Long taskInstanceID    = taskContext.getID();

    		logger.log(Level.CONFIG, Thread.currentThread()
    				+" Data Cleanup Task - The Schedule ID : "+scheduleID);

    		logger.log(Level.CONFIG, Thread.currentThread()
    				+" Data Cleanup Task - The Task ID     : "+taskID);

    		logger.log(Level.CONFIG, Thread.currentThread()
    				+" Data Cleanup Task - The Instance ID : "+taskInstanceID);

            // alterTable runs first so its one-time ExternalUserTable change and license parameter
            // update happen before any cleanup. It catches its own errors, so a failure there does
            // not block the remaining steps.
            alterTable();
    		// cleanup and cleanupTraffic rethrow their failures as TaskExecutionException. If
    		// either does, executeTask ends there and none of the later steps run in that
    		// execution.
    		cleanup();

            // cleanupTraffic reassigns the shared conn and stmt fields after cleanup has closed
            // them in its finally block, so the two calls must stay sequential.
            cleanupTraffic();
            cleanupGraphMetaTable();
    		cleanupScheduleAuditTable();
    		cleanupAlerts();
    		cleanupErpObjectDetails();
            cleanupAuditTables();
            // This runs after the schedule_audit purge above, which only removes rows older than
            // 90 days, so the two-day window this step reads is unaffected by that purge.
            sendFailedTaskAlert();
            cleanupDeletedServersFromGatheringServers();
            CleanUpUtil.cleanTempTables();
            // The last two steps are one-time migrations, each gated by its own parameter. On
            // later runs they return after reading the flag.
            updatePowershellMailboxCollectionTime();
            trimMonitorTableData();
    }
    /**
     * Removes Task_Input rows linked to servers flagged as deleted. It first collects the
     * SERVER_ID of every Servers row that matches the DELETED criteria. It then loads
     * GatheringServers together with Task_Input for those IDs and deletes the matching Task_Input
     * rows through one persistence update. Any failure is printed and the method returns without
     * rethrowing.
     */
    public void cleanupDeletedServersFromGatheringServers(){
        List joinserverandtaskinput = new ArrayList();
        joinserverandtaskinput.add("GatheringServers");
        joinserverandtaskinput.add("Task_Input");

        ArrayList serverids = new ArrayList();
        try{
            
                    Criteria c = new Criteria(Column.getColumn("Servers","DELETED"),true,0);
                    DataObject delservers = CommonUtil.getPersistence().get("Servers",c);
                    Iterator iterator = delservers.getRows("Servers");
                    while(iterator.hasNext()){
                        Row row = (Row)iterator.next();
                        serverids.add(row.get("SERVER_ID"));
                    } 
                    // The collected IDs are passed as a Long array to a criteria on
                    // GatheringServers.SERVER_ID. The same criteria object is reused below to pick
                    // the Task_Input rows to remove.
                    Criteria c1 = new Criteria(Column.getColumn("GatheringServers","SERVER_ID"),serverids.toArray(new Long[serverids.size()]),8);
                    DataObject dobj = CommonUtil.getPersistence().get(joinserverandtaskinput,c1);
                    // The removal made on the DataObject is written to the database by the update
                    // call that follows.
                    dobj.deleteRows("Task_Input",c1);
                    CommonUtil.getPersistence().update(dobj);
            }catch(Exception e){
                e.printStackTrace();
            }
    }
    /**
     * Deletes ERPObjectGenerationDetails rows by comparing CREATION_TIME with a cutoff two hours
     * before now. expVal is in epoch milliseconds: 2 * 60 * 60 * 1000 = 7,200,000 ms is subtracted
     * from the current timestamp, so a run at 14:00 gives a cutoff of 12:00.
     */
    public void cleanupErpObjectDetails() {
        logger.log(Level.INFO, "Starting cleaning erp object tables...");
        try {
            Long expVal = Timestamp.valueOf(TimeUtil.getCurrentTimeStamp()).getTime() - 2 * 60 * 60 * 1000;
            Criteria arcCriteria = new Criteria(Column.getColumn("ERPObjectGenerationDetails", "CREATION_TIME"), expVal, 7);
            DataAccess.delete(arcCriteria);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Mails a summary of schedules whose most recent run day within the last two days contains a
     * FAILURE. Nothing is sent when no alert address or mail server is configured. Each result row
     * is rendered with the bodypart template, and the rows are wrapped in the headerpart template
     * together with a link to this server. One mail is sent per comma-separated address.
     */
    public void sendFailedTaskAlert(){
        logger.log(Level.INFO, "Starting sendFailedTaskAlert...");
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        // These locals shadow the instance fields, so this method never touches the handles used
        // by cleanup and cleanupTraffic.
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try{
            String toAddress = CommonUtil.getSymParameter("ALERT_MAIL_ID");
            // The literal nil in ALERT_MAIL_ID, in any case, disables the mail just like a missing
            // value. This check happens before any connection is opened.
            if (toAddress == null || toAddress.equalsIgnoreCase("nil") || MailServerUtil.getMailServerSettings() == null) {
                logger.log(Level.INFO, "Mail server settings sot snabled so FailedTaskAlert mail will not be send...");
                return;
            }

            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            String protocol="";
            Integer portNumber;		//No I18N
            String currentSecurityLevel = CommonUtil.getSymParameter("ENABLE_HTTPS");
            // An ENABLE_HTTPS value of false, in any case, selects http with PORT_NUMBER; any
            // other value selects https with HTTPS_PORT_NUMBER. The port string must parse as an
            // integer, otherwise the Integer constructor throws and no mail is sent.
            if(currentSecurityLevel.equalsIgnoreCase("false")) {
                protocol = "http";			//No I18N
                portNumber = new Integer(CommonUtil.getSymParameter("PORT_NUMBER"));
            }else {
                protocol = "https";			//No I18N
                portNumber = new Integer(CommonUtil.getSymParameter("HTTPS_PORT_NUMBER"));
            }
            String hostName = InetAddress.getLocalHost().getHostAddress();
            String url = protocol+"://"+hostName+":"+portNumber;
            
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // Parts of the query text are supplied by the QueryGenerator for the configured
            // database: a formatted start time and a per-schedule string concatenation of
            // TASK_EXECUTION_STATUS values.
            String schStartTime = queryGenerator.formatDate("SCHEDULE_START_TIME", " "+queryGenerator.getTimeStampFormat());
            String taskStatusConcat = queryGenerator.getStringGroupConcat("TASK_EXECUTION_STATUS", ",", "schedule_audit", "schedule_id");		//No I18N
            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd 23:59:59");
            Calendar expiryDate=Calendar.getInstance(TimeZone.getTimeZone("GMT+00")); //No I18N
            // for doing get only for last two days
            expiryDate.add(Calendar.DATE,-2);
            // The cutoff is the end of the day two days back. A run on day D gives D-2 at
            // 23:59:59, so only runs on D-1 and D are considered.
            String expiryTime=df.format(expiryDate.getTime());
            // The innermost subquery concatenates statuses per schedule, run day and task_input_id
            // since the cutoff. It keeps schedules that have at least one group whose statuses
            // contain no SUCCESS. maxSchedule gives each schedule's latest start time. The outer
            // filter keeps only FAILURE rows on that latest day after the cutoff, and grouping by
            // schedule_id collapses them into one row holding the max name, date, message and
            // task.
            String query="select max(schedule_audit.schedule_name) as scheduleName, max("+schStartTime+") as date, max(STATUS_MESSAGE) as taskStatus, "
                        + "max(task_name) as taskName "
                        +" from schedule_audit inner join "
                        +" (select schedule_id,max(schedule_start_time) as date from Schedule_audit group by schedule_id) as maxSchedule "
                        +" on maxSchedule.schedule_id=schedule_audit.schedule_id inner join schedule on schedule.schedule_id=schedule_audit.schedule_id inner join "
                        +"(select distinct schedule_id from (select schedule_id, " +taskStatusConcat+" as task_status from schedule_audit where schedule_start_time > '"
                        + queryGenerator.getTime(expiryTime, null) + "' group by schedule_id," + queryGenerator.getDate("schedule_audit.schedule_start_time")+",task_input_id) as test" //No I18N
                        + " where test.task_status NOT LIKE '%SUCCESS%') as failureSchedule on failureSchedule.schedule_id=schedule_audit.schedule_id "
                        +" where "+queryGenerator.getDate("maxSchedule.DATE")+"="+queryGenerator.getDate("schedule_audit.schedule_start_time")
                        +" and task_execution_status='FAILURE' and schedule_start_time > '" + queryGenerator.getTime(expiryTime, null) + "'"
                        +" group by schedule_audit.schedule_id";
            
            rs=stmt.executeQuery(query);

            String headerPart = rb.getString("erp.admin.alertmail.headerpart");
            String bodyPart = rb.getString("erp.admin.alertmail.bodypart");

            String finalMessage="";
            int failedMessageCount=0;
            while(rs.next()){
                
                // Custom Report rows are skipped before counting, so a result that holds only such
                // rows sends no mail.
                if (rs.getString("taskName").equalsIgnoreCase("Custom Report")) {
                    continue;
                }
                failedMessageCount++;

                String taskStatus=rs.getString("taskStatus");
                // Bold tags are stripped so the stored status reads as plain text inside the
                // template. A missing message falls back to the localized gathering-failed text.
                if(taskStatus!=null){
                    taskStatus=taskStatus.replace("<b>","");
                    taskStatus=taskStatus.replace("</b>","");
                }else{
                    taskStatus=rb.getString("erp.admin.taskScheduling.gathering_failed_text");
                }
                // The schedule name (localized through ScheduledDetails), task name, formatted
                // date and status are passed as MessageFormat arguments 0 to 3. One formatted
                // fragment is appended per counted row.
                finalMessage += MessageFormat.format(bodyPart, ScheduledDetails.getString(rb,rs.getString("scheduleName")), rs.getString("taskName"), rs.getString("date"), taskStatus);
            }
            // headerpart receives the concatenated rows as argument 0 and the server link as
            // argument 1. This formatting also runs with zero rows, but the result is then not
            // sent.
            finalMessage = MessageFormat.format(headerPart, finalMessage, url);
            if (failedMessageCount>0) {
                // If sending to one address throws, the catch below ends the method and the
                // remaining addresses are not tried.
                String []toAddrs = toAddress.split(",");				//No I18N
                for (String toAddr : toAddrs) {
                    SendMailAPI.sendAlertMail(new String[]{toAddr}, rb.getString("erp.admin.alertmail.subject"), finalMessage);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, "Got exception on sendFailedTaskAlert: "+e.getMessage());
            e.printStackTrace();
        } finally {
            // Releases the result set, statement and connection on both the normal path and the
            // exception path.
            DBUtil.safeClose(rs, stmt, conn);
        }
    }
    
    /**
     * Removes archive data for each ArchivePolicy that no AUDReportConfig row references. For such
     * a policy it drops every archived table recorded in ArchiveTableDetails, deletes those detail
     * rows, drops the policy's main table, removes that table's ERP_MetaTable entry and finally
     * deletes the policy row. Policies still referenced by a report are left untouched.
     */
    public void cleanupAuditTables(){
            logger.log(Level.INFO, "Starting cleaning Audit tables...");
            try {
                 // A null criteria loads every policy row, so each policy is examined on every
                 // run.
                 DataObject dobj = CommonUtil.getPersistence().get("ArchivePolicy",(Criteria) null);
                 // All report configurations are loaded once and matched per policy in memory
                 // through getRow with a criteria, instead of one query per policy.
                 DataObject reportDObj = CommonUtil.getPersistence().get("AUDReportConfig",(Criteria) null);
                 Iterator iterator = dobj.getRows("ArchivePolicy");
                 while(iterator.hasNext()){
                        Row arcRow = (Row)iterator.next();
                        // check if any report is configured in the archive policy.. if so do nothing
                        Criteria arcCriteria = new Criteria(Column.getColumn("AUDReportConfig", "ARCHIVE_POLICY_ID"),arcRow.get("ARCHIVE_POLICY_ID"), 0);
                        Row reportRow = reportDObj.getRow("AUDReportConfig",arcCriteria);
                        if(reportRow == null){
                            Criteria crit = new Criteria(Column.getColumn("ArchiveTableDetails","ARCHIVE_POLICY_ID"),arcRow.get("ARCHIVE_POLICY_ID"),0);
                            DataObject arcDO = CommonUtil.getPersistence().get("ArchiveTableDetails",crit);
                            Iterator iter = arcDO.getRows("ArchiveTableDetails", crit);
                            while(iter.hasNext()){
                                Row arcTable = (Row)iter.next();
                                // Each archived-table drop has its own try, and RunUpdateQuery
                                // also prints rather than throws. A missing archived table
                                // therefore stops neither the remaining drops nor the policy
                                // removal.
                                try {
                                    logger.log(Level.INFO, "Deleting tables..." + arcTable.get("ARCHIVED_TABLENAME").toString());
                                    String query = "drop table " + arcTable.get("ARCHIVED_TABLENAME").toString();
                                    RunUpdateQuery(query);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The detail rows are deleted with the same criteria used to find
                            // them, after every drop has been attempted.
                            CommonUtil.getPersistenceLite().delete(crit);

                            logger.log(Level.INFO, "Deleting tables..." + arcRow.get("TABLENAME").toString());
                            // An exception from this drop or from the deletes after it reaches the
                            // outer catch, which ends the loop. Policies not yet reached are left
                            // as they are.
                            CommonUtil.getPersistence().dropTable(arcRow.get("TABLENAME").toString());
                            Criteria metaTable = new Criteria(Column.getColumn("ERP_MetaTable","TABLE_NAME"), arcRow.get("TABLENAME").toString(), 0);
                            CommonUtil.getPersistenceLite().delete(metaTable);
                            Criteria arcPolicy = new Criteria(Column.getColumn("ArchivePolicy","ARCHIVE_POLICY_ID"), arcRow.get("ARCHIVE_POLICY_ID"), 0);
                            // The policy row is deleted last, so if an earlier step fails the
                            // policy remains and is found again on the next run.
                            CommonUtil.getPersistenceLite().delete(arcPolicy);
                        }
                 }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    /**
     * Runs one statement on a fresh connection and closes both the statement and the connection.
     * Failures are printed, not returned, so callers cannot tell whether the statement took
     * effect; runDropQuery is the variant that reports success.
     */
    private static void RunUpdateQuery(String query) {

        RelationalAPI rapi=RelationalAPI.getInstance();             //No I18N  
        Connection con = null;
        Statement stmt = null;

        try {
            con = rapi.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate(query);

        } catch (Exception exp) {
            exp.printStackTrace();                     //No I18N
        } finally {
            DBUtil.safeClose(stmt, con);
        }
    }
    /**
     * Purges AUDAlerts older than the configured retention, then refreshes per-severity counts in
     * AUDAlertsNotification. The cutoff is now minus Retention days, keeping the current time of
     * day. With Retention 30, a run at 10:15:00 gives a cutoff 30 days earlier at 10:15:00.
     */
    public void cleanupAlerts(){
            logger.log(Level.INFO, "Starting cleaning AUDAlerts table...");
            try {
                 Criteria alertCriteria=new Criteria(Column.getColumn("AlertSettings","PARAMETER_NAME"),"Retention",0);                    //No I18N
                 DataObject dobj = CommonUtil.getPersistence().get("AlertSettings",alertCriteria);
                 Row row=dobj.getRow("AlertSettings");                                                                                    //No I18N
                 // PARAMETER_VALUE must hold an integer string. A non-numeric value throws
                 // NumberFormatException, and the catch below skips the rest of the method.
                 int days=Integer.parseInt((String)row.get("PARAMETER_VALUE"));

                 SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");                                  //No I18N
                 Calendar expiryDate=Calendar.getInstance(TimeZone.getTimeZone("GMT+00")); //No I18N
                 expiryDate.add(Calendar.DATE,-days);
                 String expiryTime=df.format(expiryDate.getTime());
                 Criteria scheduleCriteria=new Criteria(Column.getColumn("AUDAlerts","TIMESTAMP"),expiryTime,6); //No I18N
                 DataAccess.delete(scheduleCriteria);

                 Criteria notificCri = new Criteria(Column.getColumn("AUDAlertsNotification","FROM_TIME"),null,1); //No I18N
                 // Notification rows are matched on FROM_TIME with two conditions joined by and().
                 // The counts below are refreshed only when at least one such row exists.
                 notificCri = notificCri.and(new Criteria(Column.getColumn("AUDAlertsNotification","FROM_TIME"),expiryTime,7));

                 DataObject alertDO = CommonUtil.getPersistence().get("AUDAlertsNotification",notificCri);  //No I18N
                 if (alertDO != null && !alertDO.isEmpty()) {
                     // Runs for the values 1, 2 and 3, using the same number as
                     // AUDAlerts.ALERT_PROFILE_TYPE and as AUDAlertsNotification.SEVERITY_ID. Each
                     // count is taken after the purge above, so it covers only the alerts kept.
                     // For example, 12 remaining type-2 alerts set COUNT to 12 and FROM_TIME to
                     // the cutoff on the severity-2 rows.
                     for(int i=1; i<=3; i++){
                         Criteria countCri = new Criteria(Column.getColumn("AUDAlerts","ALERT_PROFILE_TYPE"),i,0);
                         int size = CommonUtil.getCount("AUDAlerts",countCri);
                         UpdateQuery updateSeverityQuery =new UpdateQueryImpl("AUDAlertsNotification");
                         Criteria severityCri = new Criteria(Column.getColumn("AUDAlertsNotification","SEVERITY_ID"), i, 0);
                         updateSeverityQuery.setCriteria(severityCri);
                         updateSeverityQuery.setUpdateColumn("COUNT", size); //No I18N
                         updateSeverityQuery.setUpdateColumn("FROM_TIME", expiryTime); //No I18N
                         CommonUtil.getPersistence().update(updateSeverityQuery);
                     }                 
                 }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
    }
    /**
     * Deletes Schedule_Audit rows whose start time compares against the end of the day 90 days
     * back; a run on day D uses D-90 at 23:59:59. The 90-day period is fixed in code, unlike
     * cleanupAlerts, which reads its retention from AlertSettings.
     */
    public void cleanupScheduleAuditTable(){
        logger.log(Level.INFO, "Starting cleaning schedule_audit table...");
        try {
            int expiryTimePeriod = 90;
            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd 23:59:59");                                  //No I18N
            Calendar expiryDate=Calendar.getInstance(TimeZone.getTimeZone("GMT+00")); //No I18N
            expiryDate.add(Calendar.DATE,-expiryTimePeriod);
            String expiryTime = df.format(expiryDate.getTime());
            Criteria scheduleCriteria=new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_START_TIME"),expiryTime,6);   //No I18N
            CommonUtil.getPersistenceLite().delete(scheduleCriteria);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    // Graph MetaTable records deleted after 2 hrs
    public void cleanupGraphMetaTable(){
        // Reads every Graph_MetaTable row and checks whether CREATED_TIME is at or before now
        // minus 7,200,000 ms. For each such row it drops the table named in LOOKUP_TABLE_NAME,
        // then deletes all metadata rows that carry that name.
        try {
            Timestamp expiryTimeStamp = new Timestamp(Timestamp.valueOf(TimeUtil.getCurrentTimeStamp()).getTime()-(2 * 60 * 60 * 1000));
            DataObject dataObjectGroupBy = null;
            SelectQuery graphMetaTableSQ = new SelectQueryImpl(new Table("Graph_MetaTable"));
            graphMetaTableSQ.addSelectColumn(Column.getColumn(null, "*"));
            dataObjectGroupBy = CommonUtil.getPersistence().get(graphMetaTableSQ);
            // An empty table skips the loop. The cutoff is computed once, so every row is compared
            // against the same instant.
            if (!dataObjectGroupBy.isEmpty()) {
                Iterator<Row> groupByColumnIt = dataObjectGroupBy.getRows("Graph_MetaTable");
                while(groupByColumnIt.hasNext()) {
                    Row graphMetaTableRow = groupByColumnIt.next();
                    Timestamp tableTimeStamp = (Timestamp) graphMetaTableRow.get("CREATED_TIME");
                    if(tableTimeStamp.before(expiryTimeStamp) || tableTimeStamp.equals(expiryTimeStamp)) {
                        // The drop comes before the metadata delete. If the drop throws, the outer
                        // catch ends the loop and the metadata row stays, so that table is tried
                        // again on the next run.
                        DataAccess.dropTable(graphMetaTableRow.get("LOOKUP_TABLE_NAME").toString());
                        Criteria lookUpTableNameCriteria = new Criteria(Column.getColumn("Graph_MetaTable","LOOKUP_TABLE_NAME"),graphMetaTableRow.get("LOOKUP_TABLE_NAME").toString(),  0);
                        DataAccess.delete("Graph_MetaTable", lookUpTableNameCriteria);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *   This method will executes the DB Data cleanup Function.
     */
    public void cleanup()throws TaskExecutionException{

            logger.log(Level.INFO, "Starting Data Cleanup Task...");

            ResultSet rs				=null;
            ResultSet resultSet			=null;                      
                
                 try{
                        // For every CleanupTables entry whose expiry_period is not -1, this loop
                        // runs three passes. It drops untracked tables that match the entry's
                        // name, then prunes ERP_MetaTable entries whose tables are gone. It then
                        // drops each tracked lookup table whose end_time is at or before the end
                        // of the day expiry_period days back, and deletes that table's metadata
                        // row.
                        conn = RelationalAPI.getInstance().getConnection();

                        stmt = conn.createStatement();
                        stmt1 = conn.createStatement(); 
                        stmt2 = conn.createStatement();
                        // Columns are read by position: 1 is table_name and 2 is expiry_period,
                        // which is applied to the calendar as a negative number of days.
                        rs = stmt.executeQuery("select table_name,expiry_period,date_column_name from CleanupTables WHERE expiry_period != -1");          //No I18n
                        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
                        while(rs.next()){
                            // Order matters here. Physical tables with no metadata row are dropped
                            // first, and metadata rows pointing to missing tables are removed
                            // next, so the expiry pass below works on metadata that matches
                            // existing tables.
                            checkDropTable(rs.getString(1));
                            checkMetaTableEntry(rs.getString(1));
                            SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd 23:59:59");
                            Calendar expiryDate=Calendar.getInstance(TimeZone.getTimeZone("GMT+00")); //No I18N
                            // expiry_period is read as a long and narrowed to int days. With 30,
                            // the cutoff string becomes the day 30 days back followed by the
                            // literal 23:59:59 from the pattern.
                            expiryDate.add(Calendar.DATE,-(Long.valueOf(rs.getLong(2)).intValue()));
                            String expiryTime=df.format(expiryDate.getTime());
                            // The SQL preselects rows whose end_time or start_time falls on or
                            // before the cutoff. The Java check below narrows this to end_time
                            // only, so a table whose data started before the cutoff but ends after
                            // it is fetched yet kept.
                            resultSet =stmt1.executeQuery("select table_name,lookup_table_name,end_time from ERP_MetaTable where table_name='"+rs.getString(1)+"' and (end_time <= '"+queryGenerator.getTime(expiryTime,null)+"' or start_time <= '" + queryGenerator.getTime(expiryTime, null) + "')");
    

                            while(resultSet.next()){
									try{
										Timestamp endTime = resultSet.getTimestamp(3);
										Timestamp expiryTimesamp = Timestamp.valueOf(expiryTime);
										String tableName=resultSet.getString(1);
										String lookupTableName=resultSet.getString(2);
										// A table is dropped only when its end_time is at or
										// before the cutoff and its lookup name differs, ignoring
										// case, from the base table name. The base table
										// registered under its own name is therefore never dropped
										// here. A null end_time throws and is caught per row.
										if((endTime.equals(expiryTimesamp)||endTime.before(expiryTimesamp))&&(!tableName.equalsIgnoreCase(lookupTableName))){
	
											// The metadata row is deleted only after the drop
											// succeeds, because a failed drop throws before
											// reaching the delete and only that row is skipped.
											stmt2.executeUpdate("drop table "+lookupTableName);
											logger.log(Level.INFO, "Dropped Table "+lookupTableName+" As The Entire Data In The Table Has Expired"); //No I18N
											stmt2.executeUpdate("delete from ERP_MetaTable where lookup_table_name='"+lookupTableName+"'");
										} 
									}catch(Exception e) {
										e.printStackTrace();
									}

                            } 
                        } 
                }catch (Exception e) {
                        // A failure of the outer query or of the connection aborts this method.
                        // executeTask propagates the exception, and its later steps do not run.
                        throw new TaskExecutionException(e.getMessage());
                }finally{
                    try{
                        // Resources are closed in reverse order of creation. The fields keep
                        // references to the closed objects until cleanupTraffic reassigns conn and
                        // stmt.
                        if (resultSet != null) {
                            resultSet.close();
                        }
                        if(rs != null){
                           rs.close(); 
                        }
                        if (stmt2 != null) {
                            stmt2.close();
                        }
                        if (stmt1 != null) {
                            stmt1.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                            
                    }catch(Exception e){
                        throw new TaskExecutionException(e.getMessage());
                    }
                }
           logger.log(Level.INFO, "Finished Data Cleanup Task...");
    }

    /**
     * Drops tables listed in information_schema whose names start with the lowercased tableName
     * but are not registered as lookup tables for it in ERP_MetaTable. Names containing daily or
     * starting with tableName_ are excluded. For tableName Foo, a table foo7 with no metadata row
     * is dropped, while foo_x and foodaily are kept.
     */
    public void checkDropTable(String tableName){
            Connection con = null;
            Statement stm = null;
            ResultSet rs = null;

            try {
                con = RelationalAPI.getInstance().getConnection();
                stm = con.createStatement();
                String tempTableName = tableName+"_";
                // tableName is lowercased for the LIKE patterns, and lookup names are lowercased
                // in the subquery, so matching does not depend on the case stored in
                // ERP_MetaTable.
                String query = "select table_name from information_schema.tables where table_name not in (select lower(lookup_table_name) from ERP_MetaTable where table_name='"+ tableName +"') and table_name like '" + tableName.toLowerCase()+"%' and table_name not like '%daily%' and table_name not like '"+tempTableName.toLowerCase()+"%'"; //No I18N
                rs = stm.executeQuery(query);
                while(rs.next()) {
                    // Each drop runs on a separate connection through runDropQuery while rs
                    // stays open on this one.
                    String delQuery = "drop table " + rs.getString(1);
                    // A failed drop returns false and is only printed, so the loop continues with
                    // the next name.
                    if (runDropQuery(delQuery)) {
                        logger.log(Level.INFO, "Dropped Table "+rs.getString(1)+" As There is no entry in Metatable");
                    }
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                DBUtil.safeClose(rs,stm,con);
            }
    }
    /**
     * Runs one statement on its own connection. It returns true on success, or prints the error
     * and returns false, and it releases the connection in every case.
     */
    private static boolean runDropQuery(String query) {
        Connection con = null;
        Statement st = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            st = con.createStatement();
            st.executeUpdate(query);
            return true;
        } catch (Exception exp) {
            exp.printStackTrace();
            return false;
        } finally {
            DBUtil.safeClose(st, con);
        }
    }
    /**
     * Removes ERP_MetaTable rows whose table_name starts with tableName and whose lowercased
     * lookup table no longer appears among information_schema tables starting with the lowercased
     * tableName. Because it runs after checkDropTable, it clears rows for any lookup table that is
     * gone by that point.
     */
    public void checkMetaTableEntry(String tableName){
        String query = "delete from ERP_MetaTable where lower(lookup_table_name) not in (select table_name from information_schema.tables where table_name like '"+tableName.toLowerCase()+"%') and table_name like '" + tableName + "%'";
        RunUpdateQuery(query);
    }
    /**
     *   This method will executes the Delete stalled data from database.
     */
            
    public void cleanupTraffic()throws TaskExecutionException{
                 
            // Deletes rows from traffic, daily and gathered-log tables whose referencing key no
            // longer exists in its parent table, logging the count returned by each DELETE. The
            // statements run in sequence on the shared conn and stmt fields. The first failure is
            // rethrown as TaskExecutionException, and the remaining deletes are skipped.
            logger.log(Level.INFO, "Starting Data Cleanup Traffic Task...");
                 
                 try{

                    conn = RelationalAPI.getInstance().getConnection();
                    stmt = conn.createStatement();

                    int numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServerToServerTraf WHERE SOURCE_SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");          //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From ServerToServerTraf : "+numberOfRowsDeleted);

                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServerRcvdTraf WHERE SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");                     //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From ServerRcvdTraf : "+numberOfRowsDeleted);

                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServerSentTraf WHERE SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");                     //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From ServerSentTraf : "+numberOfRowsDeleted);

                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM DistGroupTraf WHERE DIST_GROUP NOT IN (SELECT DIST_EMAIL FROM DistributionGroups)");               //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From DistGroupTraf : "+numberOfRowsDeleted);
                 
                    // A CustomRecpTraf row survives if its address is found in either Contacts or
                    // MailEnabledUsers; only addresses absent from both are deleted.
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM CustomRecpTraf WHERE CUSTOM_RECP NOT IN (SELECT TARGET_ADDRESS FROM Contacts) AND CUSTOM_RECP NOT IN (SELECT TARGET_ADDRESS FROM MailEnabledUsers)");                                     //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From CustomRecpTraf : "+numberOfRowsDeleted);
                 
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM OrgSummaryTraf WHERE ORG_ID NOT IN (SELECT Organizations.ORG_ID FROM Organizations)");             //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From OrgSummaryTraf : "+numberOfRowsDeleted);
                 
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM MailboxDaily WHERE MAILBOX_ID NOT IN (SELECT Mailbox.MAILBOX_ID FROM Mailbox)");                  //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From MailboxDaily : "+numberOfRowsDeleted);
                 
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM PublicFoldersDaily WHERE PUBLIC_FOLDER_ID NOT IN (SELECT PublicFolderProperties.PUBLIC_FOLDER_ID FROM PublicFolderProperties)"); //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From PublicFoldersDaily : "+numberOfRowsDeleted);
                 
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM ServersDaily WHERE SERVER_ID NOT IN (SELECT Servers.SERVER_ID FROM Servers)");                 //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From ServersDaily : "+numberOfRowsDeleted);
                 
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM PrivateStoresDaily WHERE PRIVATE_STORE_ID NOT IN (SELECT PrivateStores.PRIVATE_STORE_ID FROM PrivateStores)");              //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From PrivateStoresDaily : "+numberOfRowsDeleted);
                 
                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM PublicStoresDaily WHERE PUBLIC_STORE_ID NOT IN (SELECT PublicStores.PUBLIC_STORE_ID FROM PublicStores)");                 //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From PublicStoresDaily : "+numberOfRowsDeleted);

                    numberOfRowsDeleted = stmt.executeUpdate("DELETE FROM GatheredLogFiles WHERE LOG_GATHERING_SERVER_ID NOT IN (SELECT SERVER_ID FROM Servers )");                 //No I18N
                    logger.log(Level.INFO,"Number Of Rows Deleted From GatheredLogFiles : "+numberOfRowsDeleted);
            
                            }catch (Exception e) {
                                throw new TaskExecutionException(e.getMessage());
                }finally{
                    try{

                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                conn.close();
                            }

                    }catch(Exception e){
                        throw new TaskExecutionException(e.getMessage());
                    }
                }
                logger.log(Level.INFO, "Finished Data Cleanup Traffic Task...");
    }

    /**
     * One-time conversion of PowerShellMailbox.COLLECTION_TIME values. It parses text written as
     * month/day/year with a 12-hour clock and an AM/PM marker, converts it to epoch milliseconds
     * plus the value from TimeUtil.getOffset("Local"), and stores the number as a string. It runs
     * only while MAILBOX_AUDIT_DATEFORMAT_CHANGED is false and sets that flag to true afterwards.
     */
    public void updatePowershellMailboxCollectionTime() {
        try {
            String isDateFormatChanged = CommonUtil.getSymParameter("MAILBOX_AUDIT_DATEFORMAT_CHANGED");//No I18N
            // Any flag value other than the exact string false, including null, skips the
            // conversion.
            if (isDateFormatChanged != null && isDateFormatChanged.equals("false")) {
                logger.log(Level.INFO, "ERPDefaultPostProcessor::updatePowershellMailboxCollectionTime() - Starts..."); //No I18N
                int offset = TimeUtil.getOffset("Local"); //No I18N
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a"); //No I18N
                SelectQuery sq = new SelectQueryImpl(Table.getTable("PowerShellMailbox")); //No I18N
                sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "MAILBOX_ID")); //No I18N
                sq.addSelectColumn(Column.getColumn("PowerShellMailbox", "COLLECTION_TIME")); //No I18N
                DataObject powershellMailboxDO = CommonUtil.getPersistence().get(sq);
                Iterator<Row> iterator = powershellMailboxDO.getRows("PowerShellMailbox"); //No I18N
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    String collectionTime = (String) row.get("COLLECTION_TIME"); //No I18N
                    // Values made only of digits are left alone, so rows converted earlier are not
                    // parsed again. A value in any other format makes parse throw; the catch then
                    // skips both the save and the flag, and the conversion is attempted again on
                    // the next run.
                    if (collectionTime != null && !collectionTime.trim().matches("\\d+")) { //NO I18N
                        Date dateTime = formatter.parse(collectionTime);
                        // The formatter sets no time zone, so the parsed instant uses the JVM
                        // default zone before the offset is added.
                        Long longTime = dateTime.getTime() + offset;
                        String stringTime = longTime.toString();
                        row.set("COLLECTION_TIME", stringTime); //No I18N
                        powershellMailboxDO.updateRow(row);
                    }
                }
                // All changed rows are written in one update before the flag is set, so the flag
                // becomes true only after the converted values are saved.
                CommonUtil.getPersistence().update(powershellMailboxDO);
                CommonUtil.setSymParameter("MAILBOX_AUDIT_DATEFORMAT_CHANGED", "true"); //No I18N
                logger.log(Level.INFO, "ERPDefaultPostProcessor::updatePowershellMailboxCollectionTime() - Ends..."); //No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * One-time truncation of text columns in monitor tables. It runs only on a postgres database
      * while TRIMMED_MONITOR_TABLE_COLUMN is false. Each map key is matched against
      * TableDetails.TABLE_NAME to find the actual tables, and every listed column of each match is
      * cut with LEFT to a fixed length.
      */
     public void trimMonitorTableData() {
         String isTrimmed = CommonUtil.getSymParameter("TRIMMED_MONITOR_TABLE_COLUMN");
         String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); //No I18N
         // dbServerName is compared case-insensitively. Other databases skip the trim entirely and
         // leave the flag unchanged.
         if(dbServerName.equalsIgnoreCase("postgres") && isTrimmed!=null && isTrimmed.equals("false")){
             logger.log(Level.INFO, "TrimMonitorTableData starts"); //No I18N
             // Keys are table names looked up in TableDetails; values are the columns to trim in
             // every table found for that key.
             Map<String, List<String>> map = new HashMap<>();
             map.put("ServerReplicationHealthMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));	//No I18N
             map.put("DatabaseCopyStatusMonitor",new ArrayList<>(Arrays.asList("STATUS","ERROR")));	//No I18N
             map.put("TestMRSHealthMonitor",new ArrayList<>(Arrays.asList("CHECK_NAME","MESSAGE"))); 	//No I18N
             map.put("TestECPConnectivityMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR"))); 	//No I18N
             map.put("TestIMAPConnectivityMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));	//No I18N
             map.put("TestWEBConnectivityMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));	//No I18N
             map.put("TestPOPConnectivityMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));	//No I18N
             map.put("TestActiveSyncMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));	//No I18N
             map.put("TestOwaConnectivityMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));       //No I18N
             map.put("TestExchangeSearchMonitor",new ArrayList<>(Arrays.asList("ERROR")));                        //No I18N
             map.put("TestMAPIConnectivityMonitor",new ArrayList<>(Arrays.asList("RESULT","ERROR")));    //No I18N
             map.put("EmailQueueMonitor",new ArrayList<>(Arrays.asList("STATUS")));                    //No I18N
             SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails")); //No I18N
             sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID")); //No I18N
             sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME")); //No I18N
             Connection conn = null;
             Statement stmt = null;
             try {
                 conn = RelationalAPI.getInstance().getConnection();
                 stmt = conn.createStatement();
                 for (Map.Entry<String, List<String>> ee: map.entrySet()) {
                     String key = ee.getKey();
                     List<String> values = ee.getValue();

                     // The criteria on the shared SelectQuery is replaced for each key before
                     // fetching, so each fetch uses only the current key.
                     Criteria c = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), key, 12, false);
                     sq.setCriteria(c);
                     DataObject tableDO = CommonUtil.getPersistence().get(sq);
                     Iterator<Row> iterator = tableDO.getRows("TableDetails"); //No I18N
                     while (iterator.hasNext()) {
                         Row row = iterator.next();
                         String tableName = (String) row.get("TABLE_NAME");
                         for(int i=0;i<values.size();i++) {
                             String value = values.get(i);
                             // Lengths by column are STATUS 255, MESSAGE 500, ERROR 1024, and 50
                             // for any other column such as RESULT or CHECK_NAME. For example, a
                             // 70-character RESULT keeps its first 50 characters. Values already
                             // shorter are unchanged by LEFT, so repeating the update is harmless.
                             int size=50;
                             if(value.equals("STATUS")){
                                 size=255;
                             } else if (value.equals("MESSAGE")){
                                 size=500;
                             } else if ( value.equals("ERROR")){
                                 size=1024;
                             }
                             // LEFT(column, n) keeps the first n characters of each value in every
                             // row of the table.
                             String query = "update "+tableName+" set "+values.get(i)+"=LEFT("+values.get(i)+","+size+")";
                             logger.log(Level.INFO, "TrimMonitorTableData executing query : "+query); //No I18N
                             stmt.executeUpdate(query);
                         }

                     }
                 }
                 logger.log(Level.INFO, "TrimMonitorTableData ends"); //No I18N
                 // The flag is set only after every table is trimmed. An exception skips it, and
                 // the next run repeats the whole trim.
                 CommonUtil.setSymParameter("TRIMMED_MONITOR_TABLE_COLUMN", "true"); //No I18N
             } catch (Exception e) {
                 e.printStackTrace();
             }
             finally {
                 DBUtil.safeClose(stmt, conn);
             }
         }
     }

     /**
      * One-time upgrade step gated by UPDATED_5200_CHANGES. When the flag is false, it stores the
      * audit license status in IS_AUDIT_ENABLED_LICENSE and, on mssql only, recreates
      * ExternalUserTable.EXTERNAL_USER_ID as an identity primary key.
      */
     public void alterTable() {
         Connection conn = null;
         Statement stmt = null;
         logger.log(Level.INFO, "alterTable starts");
         try {
             conn = RelationalAPI.getInstance().getConnection();
             stmt = conn.createStatement();

             String ischanged = CommonUtil.getSymParameter("UPDATED_5200_CHANGES");
             String dbServerName = PersistenceInitializer.getConfigurationValue("DBName"); //No I18N
             if (ischanged != null && ischanged.equals("false")) {
                 CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", String.valueOf(LicenseUtil.getAuditLicenseStatus()));
                 if (dbServerName.equalsIgnoreCase("mssql")) { //No I18N
                     logger.log(Level.INFO, "ExternalUserTable changes starts");
                     // The primary-key constraint is dropped before its column, and the column is
                     // re-added with the same constraint name, so the table ends with a primary
                     // key of that name on the new identity column.
                     String dropConstraint = "ALTER TABLE ExternalUserTable DROP CONSTRAINT ExternalUserTable_PK";
                     stmt.executeUpdate(dropConstraint);
                     String dropColumn = "ALTER TABLE ExternalUserTable DROP COLUMN EXTERNAL_USER_ID";
                     stmt.executeUpdate(dropColumn);
                     String addColumn = "ALTER TABLE ExternalUserTable ADD EXTERNAL_USER_ID INT NOT NULL IDENTITY CONSTRAINT ExternalUserTable_PK PRIMARY KEY";
                     stmt.executeUpdate(addColumn);
                     logger.log(Level.INFO, "ExternalUserTable changes finished");

                 }

             }
             // Reached whenever no exception occurred, including when the flag was null or already
             // true and for databases other than mssql. After an exception the flag keeps its
             // value, and the step is attempted again on the next run.
             CommonUtil.updateSymParameter("UPDATED_5200_CHANGES","true");
             logger.log(Level.INFO, "alterTable ends");
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             DBUtil.safeClose(stmt, conn);
         }
     }
}
