package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that read run history from Schedule_Audit and organization names and IDs from
 * Organizations.
 */
public class SchedulerUtil {

    private static Logger logger = Logger.getLogger("ERPLogger");
    private static ResourceBundle rb                    = ResourceBundleMgr.getInstance().getBundle();

    /**
     * Builds one Hashtable per run, newest first, with keys taskName, scheduleName,
     * taskExecutionStatus, scheduleStartTime, scheduleFinishTime, scheduleDuration and
     * scheduleStatusMessage. Any database failure propagates after the statement and connection
     * are closed.
     */
    public ArrayList getScheduleHistoryList() throws Exception
    {
        com.adventnet.persistence.Persistence persistence   =   (Persistence) BeanUtil.lookup("Persistence");

        ArrayList<Hashtable>  scheduleHistoryList           =   new ArrayList<Hashtable>();

        Connection conn = null;
        Statement stmt = null;

        try
        {
            conn            =   RelationalAPI.getInstance().getConnection();
            stmt            =   conn.createStatement();

            // A run is one SCHEDULE_ID and SCHEDULED_TIME pair, so several audit rows for the same
            // run collapse into one row spanning its earliest start to its latest finish.
            ResultSet rs = stmt.executeQuery("SELECT SCHEDULE_ID, SCHEDULE_NAME, TASK_NAME, MIN(SCHEDULE_START_TIME) SCHEDULE_START_TIME, MAX(SCHEDULE_FINISH_TIME) SCHEDULE_FINISH_TIME, SCHEDULED_TIME FROM Schedule_Audit GROUP BY SCHEDULE_ID, SCHEDULED_TIME ORDER BY MIN(SCHEDULE_START_TIME) DESC");

            while(rs.next())
            {
                // JDBC getLong yields 0 for a SQL NULL, so a missing SCHEDULE_ID is matched as 0
                // below.
                Long scheduleID                                 =   rs.getLong("SCHEDULE_ID");
                Timestamp scheduledTime                         =   rs.getTimestamp("SCHEDULED_TIME");

                Criteria criteria1                              =   new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, 0);
                Criteria criteria2                              =   new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULED_TIME"), scheduledTime, 0);

                // The grouped row carries no per-row status or message, so every audit row of this
                // run is fetched again to fold those together.
                DataObject tempScheduleAuditDataObject          =   persistence.get("Schedule_Audit", criteria1.and(criteria2));

                Iterator tempScheduleAuditRowIterator           =   tempScheduleAuditDataObject.getRows("Schedule_Audit");

                Hashtable scheduleHistoryDetails                =   new Hashtable();

                String scheduleName                             =   rs.getString("SCHEDULE_NAME");
                String taskName                                 =   rs.getString("TASK_NAME");

                if(scheduleName == null)
                {
                    scheduleName                                =   "";
                }

                if(taskName == null)
                {
                    taskName                                    =   "";
                }

                // Cleanup Task runs never appear in the list, though their audit rows have already
                // been fetched.
                if(taskName.equalsIgnoreCase("Cleanup Task"))
                {
                    continue;
                }

                String scheduleExecutionStatus                  =   "";
                String scheduleFailedMessages                   =   "";
                String scheduleDurationString                   =   "";

                // Folds the statuses of all rows into one. The first usable status fixes the plain
                // or RETRY family for the whole run. After that, PROCESSING is sticky, FAILURE
                // yields only to PROCESSING, and SUCCESS takes whatever comes next. Example:
                // SUCCESS, FAILURE, SUCCESS gives FAILURE. RETRY_SUCCESS followed by PROCESSING
                // gives RETRY_PROCESSING.
                while(tempScheduleAuditRowIterator.hasNext())
                {
                    Row tempScheduleAuditRow                    =   (Row)tempScheduleAuditRowIterator.next();

                    String tempStatus                           =   (String)tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");

                    // A row without a status adds neither a status nor a message.
                    if(tempStatus == null)
                    {
                        continue;
                    }

                    // An empty value means no usable status has been seen yet. A first status
                    // containing none of PROCESSING, SUCCESS or FAILURE leaves it empty, so the
                    // next row is treated as first again.
                    if(scheduleExecutionStatus.equalsIgnoreCase(""))
                    {
                        // contains() is tested in the order PROCESSING, SUCCESS, FAILURE, so a
                        // status holding more than one of these words resolves to the earliest in
                        // that order.
                        if(tempStatus.contains("PROCESSING"))
                        {
                            if(tempStatus.contains("RETRY"))
                            {
                                scheduleExecutionStatus         =   "RETRY_PROCESSING";
                            }
                            else
                            {
                                scheduleExecutionStatus         =   "PROCESSING";
                            }
                        }
                        else if(tempStatus.contains("SUCCESS"))
                        {
                            if(tempStatus.contains("RETRY"))
                            {
                                scheduleExecutionStatus         =   "RETRY_SUCCESS";
                            }
                            else
                            {
                                scheduleExecutionStatus         =   "SUCCESS";
                            }
                        }
                        else if(tempStatus.contains("FAILURE"))
                        {
                            if(tempStatus.contains("RETRY"))
                            {
                                scheduleExecutionStatus         =   "RETRY_FAILURE";
                            }
                            else
                            {
                                scheduleExecutionStatus         =   "FAILURE";
                            }
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING"))
                    {
                        scheduleExecutionStatus                 =   "PROCESSING";
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("SUCCESS"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS"))
                        {
                            scheduleExecutionStatus             =   "SUCCESS";
                        }
                        else if(tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "FAILURE";
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("FAILURE"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "FAILURE";
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING"))
                    {
                        scheduleExecutionStatus                 =   "RETRY_PROCESSING";
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "RETRY_PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS"))
                        {
                            scheduleExecutionStatus             =   "RETRY_SUCCESS";
                        }
                        else if(tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "RETRY_FAILURE";
                        }
                    }
                    else if(scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE"))
                    {
                        if(tempStatus.contains("PROCESSING"))
                        {
                            scheduleExecutionStatus             =   "RETRY_PROCESSING";
                        }
                        else if(tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE"))
                        {
                            scheduleExecutionStatus             =   "RETRY_FAILURE";
                        }
                    }

                    // A missing message only skips the append below; this row's status has already
                    // been folded in.
                    String tempErrorMessage                     =   (String)tempScheduleAuditRow.get("STATUS_MESSAGE");

                    if(tempErrorMessage == null)
                    {
                        continue;
                    }

                    if(scheduleFailedMessages.equalsIgnoreCase(""))
                    {
                        scheduleFailedMessages                  =   scheduleFailedMessages + tempErrorMessage;
                    }
                    else
                    {
                        // Messages are joined with an HTML line break for display. Example: "A"
                        // then "B" gives "A ;<br> B".
                        scheduleFailedMessages                  =   scheduleFailedMessages + " ;<br> " + tempErrorMessage;
                    }
                }

                Timestamp minScheduleStartTime                  =   rs.getTimestamp("SCHEDULE_START_TIME");
                Timestamp maxScheduleFinishTime                 =   rs.getTimestamp("SCHEDULE_FINISH_TIME");

                String scheduleStartTime                        =   new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(minScheduleStartTime);
                String scheduleFinishTime                       =   new SimpleDateFormat("MMM-dd-yyyy HH:mm:ss").format(maxScheduleFinishTime);

                // A run still in progress shows no finish time and no duration, whatever the
                // finish timestamp holds.
                if(scheduleExecutionStatus.equalsIgnoreCase("PROCESSING") || scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING"))
                {
                    scheduleFinishTime                          =   "-";
                    scheduleDurationString                      =   "-";
                }
                else
                {
                    // The epoch as formatted in an IST zone marks a time that was never recorded
                    if(scheduleStartTime.equalsIgnoreCase("Jan-01-1970 05:30:00"))
                    {
                        scheduleStartTime                       =   "-";
                        scheduleFinishTime                      =   "-";
                        scheduleDurationString                  =   "-";
                    }
                    else if(scheduleFinishTime.equalsIgnoreCase("Jan-01-1970 05:30:00"))
                    {
                        scheduleFinishTime                      =   "-";
                        scheduleDurationString                  =   "-";
                    }
                    else
                    {
                        // Calendar is used only as a holder for the hour, minute and second fields
                        // so they can be formatted as HH:mm:ss; its date part is never shown.
                        Calendar scheduleDuration               =   Calendar.getInstance();

                        // The difference is in whole seconds with milliseconds truncated. Example:
                        // 3725 s sets hour 1, minute 2, second 5 and is shown as "01:02:05".
                        long scheduleTimeDifference             =   (maxScheduleFinishTime.getTime() - minScheduleStartTime.getTime())/1000;

                        scheduleDuration.set(Calendar.HOUR_OF_DAY   , (int)((scheduleTimeDifference/60)/60));
                        scheduleDuration.set(Calendar.MINUTE        , (int)((scheduleTimeDifference/60)%60));
                        scheduleDuration.set(Calendar.SECOND        , (int)(scheduleTimeDifference%60));

                        SimpleDateFormat dateFormatter              =   new SimpleDateFormat("HH:mm:ss");

                        scheduleDurationString                      =   dateFormatter.format(scheduleDuration.getTime());
                    }
                }

                if(taskName != null)
                {
                    // Known English task names are matched ignoring case and replaced by their
                    // localized labels. Any other name, including the empty string substituted for
                    // a null, stores an empty label.
                    if(taskName.equalsIgnoreCase("Essential Data Gathering"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Distribution List Membership"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Mailbox Content"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Public Folder Properties"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Public Folder Content"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
                    }
                    else if(taskName.equalsIgnoreCase("OWA Logs"))
                    {
                        scheduleHistoryDetails.put("taskName", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
                    }
                    else
                    {
                        scheduleHistoryDetails.put("taskName", "");
                    }
                }

                scheduleHistoryDetails.put("scheduleName"   , scheduleName);
                scheduleHistoryDetails.put("taskExecutionStatus", scheduleExecutionStatus);
                scheduleHistoryDetails.put("scheduleStartTime", scheduleStartTime);
                scheduleHistoryDetails.put("scheduleFinishTime", scheduleFinishTime);
                scheduleHistoryDetails.put("scheduleDuration", scheduleDurationString);

                // When no row of the run carried a message, the localized gathering-failed text is
                // stored instead, whatever the folded status is.
                if(!scheduleFailedMessages.equalsIgnoreCase(""))
                {
                    scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
                }
                else
                {
                    scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                }

                scheduleHistoryList.add(scheduleHistoryDetails);

                logger.log(Level.CONFIG, Thread.currentThread() + " scheduleHistoryDetails : " + scheduleHistoryDetails);
            }
        }
        catch (Exception e)
        {
            // Rethrown unchanged so the caller sees the original exception, while the finally
            // block still releases the statement and connection.
            throw e;
        }
        finally
        {
            // Closing the statement also closes its open ResultSet. It is closed before its
            // connection.
            if(stmt != null)
            {
                stmt.close();
            }

            if(conn != null)
            {
                conn.close();
            }
        }

        logger.log(Level.CONFIG, Thread.currentThread() + " scheduleHistoryList : " + scheduleHistoryList);

        return scheduleHistoryList;
    }

    /**
     * Returns ORG_NAME from every Organizations row; a null criteria fetches all rows. Any failure
     * is printed and swallowed, so callers get the names read so far, possibly none, and never an
     * exception.
     */
    public static String[] getOrganizationNames()
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " getOrganizationNames Method Begin...");

        ArrayList<String> organizationNames                 =   new ArrayList<String>();

        try
        {
            com.adventnet.persistence.Persistence persistence   =   (Persistence) BeanUtil.lookup("Persistence");

            DataObject organizationDataObject                   =   persistence.get("Organizations", (Criteria) null);

            Iterator rowIterator                                =   organizationDataObject.getRows("Organizations");

            while(rowIterator.hasNext())
            {
                Row row                                         =   (Row) rowIterator.next();

                // A null ORG_NAME is kept as a null element rather than skipped.
                organizationNames.add((String)row.get("ORG_NAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        logger.log(Level.CONFIG, Thread.currentThread() + " organizationNames : " + organizationNames);
        logger.log(Level.CONFIG, Thread.currentThread() + " getOrganizationNames Method End...");

        // The array is sized exactly, so toArray fills and returns this same array.
        String[] tempArray                                  =   new String[organizationNames.size()];

        return organizationNames.toArray(tempArray);
    }

    /**
     * Returns the ORG_NAME of the row whose ORG_ID matches. It returns an empty string when no row
     * matches or the name is null. Lookup failures propagate to the caller.
     */
    public static String getOrganizationName(Long organizationID) throws Exception
    {
        String organizationName                 =   "";

        Persistence persistence                 =   CommonUtil.getPersistence();

        DataObject organizationDataObject       =   persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), organizationID, 0));

        // Only the first matching row is read if several share the ID.
        Row organizationsRow                    =   organizationDataObject.getFirstRow("Organizations");

        if(organizationsRow != null)
        {
            organizationName                    =   (String)organizationsRow.get("ORG_NAME");

            if(organizationName == null)
            {
                organizationName                =   "";
            }
        }

        return organizationName;
    }

    /**
     * Returns ORG_ID from every Organizations row. Like getOrganizationNames, any failure is
     * printed and swallowed, and the IDs read so far are returned.
     */
    public static Long[] getOrganizationIDs()
    {
        logger.log(Level.CONFIG, Thread.currentThread() + " getorganizationIDs Method Begin...");

        ArrayList<Long> organizationIDs                     =   new ArrayList<Long>();

        try
        {
            com.adventnet.persistence.Persistence persistence   =   (Persistence) BeanUtil.lookup("Persistence");

            DataObject organizationDataObject                   =   persistence.get("Organizations", (Criteria) null);

            Iterator rowIterator                                =   organizationDataObject.getRows("Organizations");

            while(rowIterator.hasNext())
            {
                Row row                                         =   (Row) rowIterator.next();

                // The cast requires ORG_ID to come back as a Long; any other type throws and ends
                // the loop early through the catch below.
                organizationIDs.add((Long)row.get("ORG_ID"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        logger.log(Level.CONFIG, Thread.currentThread() + " organizationIDs : " + organizationIDs);
        logger.log(Level.CONFIG, Thread.currentThread() + " getorganizationIDs Method End...");

        Long[] tempArray                                    =   new Long[organizationIDs.size()];

        return organizationIDs.toArray(tempArray);
    }
}
