/*
 * Runs an existing report schedule at once by copying it as a one-off schedule timed a few seconds
 * ahead, then blocks the calling thread until that copy leaves the PROCESSING state.
 * ReportSchedulerView supplies the original settings and ReportSchedulerCreator builds the copy.
 * ReportSchedulerExporter and ReportHandler hold the shared run-now bookkeeping: the mapping from
 * original to copy and the running-report marker are registered before polling and cleared once a
 * final status is seen. The original schedule is then linked to the copy's id.
 */
package com.calvodex.erp.server.admin.reportscheduling;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerCreator;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerExporter;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONArray;

public class ReportSchedulerHandler {
    /**
     * Returns the copy's id, or null if a failure happens before createSchedule returns. Every
     * exception, including an interrupted sleep, is printed and swallowed rather than thrown, so
     * callers must check for null.
     */
    public static Long runNowSchedule (Long scheduleId) throws Exception {
        Long newscheduleId = null;
        String status = null;
        Hashtable schedulerDetails = new Hashtable();
        try {
            com.adventnet.persistence.Persistence persistence = CommonUtil.getPersistence();
            ReportSchedulerCreator reportSchedulerCreator = new ReportSchedulerCreator();
            Hashtable executionTimeInput = new Hashtable();
            Hashtable reportSchedulerInputs = new Hashtable();
            Hashtable reportDetails = new Hashtable();

            schedulerDetails = ReportSchedulerView.getScheduleDetails(scheduleId, true);
            Long orgId = (Long) schedulerDetails.get("organizationID");
            String scheduleDiscription = (String) schedulerDetails.get("scheduleDescription");

            executionTimeInput.put("scheduleFrequency", "onlyOnce");
            Calendar calendar = Calendar.getInstance();
            // The time comes from the current clock, and only the seconds entry is shifted. At
            // 14:30:20 the copy gets hours 14, minutes 30 and seconds 25. The month entry adds one
            // to the Calendar value.
            executionTimeInput.put("hours",String.valueOf(calendar.get(11)));
            executionTimeInput.put("seconds",String.valueOf(calendar.get(13)+5));
            executionTimeInput.put("minutes",String.valueOf(calendar.get(12)));
            executionTimeInput.put("dateOfMonth",String.valueOf(calendar.get(5)));
            executionTimeInput.put("monthOfYear",String.valueOf(calendar.get(2)+1));
            executionTimeInput.put("yearOfDecade",String.valueOf(calendar.get(1)));
           
            // Appends hour, minute plus one, second plus five, day, the unadjusted Calendar month
            // and the year to the original name. A schedule named Sales at 14:30:20 therefore
            // becomes Sales followed by 14, 31, 25 and then the date digits.
            String scheduleName = (String)schedulerDetails.get("scheduleName") + String.valueOf(calendar.get(11)) + String.valueOf(calendar.get(12) +1) +String.valueOf(calendar.get(13) + 5) + String.valueOf(calendar.get(5)) + String.valueOf(calendar.get(2)) + String.valueOf(calendar.get(1));
			EmpUtil.log(Level.INFO, "ReportSchedulerHandler - Scheduling the task with schedule name"+scheduleName);
            reportSchedulerInputs.put("orgId",orgId);

            // The copy is owned by the login of the currently authenticated user, not by whoever
            // owns the original schedule.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            reportSchedulerInputs.put("owner", loginId);

		    String accountId = null;
		    // When an O365 account id is present, it goes into the inputs and, as a string, into
		    // the accountId argument of createSchedule. Otherwise accountId stays null.
		    Long O365AccountId = (Long)schedulerDetails.get("O365AccountId");
		    if(O365AccountId!=null)
		    {
		        reportSchedulerInputs.put("O365AccountId", O365AccountId.toString());
		        accountId = O365AccountId.toString();
		    }     
		    
		    JSONArray reportIds = (JSONArray) schedulerDetails.get("reportIds");
            reportSchedulerInputs.put("scheduleFrequency","onlyOnce");
            reportSchedulerInputs.put("storagePath",schedulerDetails.get("storagePath"));
            reportSchedulerInputs.put("reportFormat",schedulerDetails.get("reportFormat"));

            // The flag is unboxed directly, so the schedule details must carry a non-null value.
            Boolean emailNotification = (Boolean)schedulerDetails.get("isMailNotificationEnabled");
            ArrayList NotificationProfile = new ArrayList();
            if(emailNotification)//if mail notification enabled
            {
                reportSchedulerInputs.put("emailNotification",emailNotification);
                reportSchedulerInputs.put("toAddress", (String) schedulerDetails.get("toMailAddress"));
                reportSchedulerInputs.put("mailSubject",(String)schedulerDetails.get("mailSubject"));
                reportSchedulerInputs.put("mailContent",(String)schedulerDetails.get("mailContent"));
                reportSchedulerInputs.put("sendingOptions",(String)schedulerDetails.get("sendingOptions"));
                String sendingOptions = (String)schedulerDetails.get("sendingOptions");
                // The zip choice applies only to ATTACHMENT delivery, compared case-insensitively,
                // and a missing isZipFile counts as false. When mail is enabled, sendingOptions
                // must be non-null.
                if (sendingOptions.equalsIgnoreCase("ATTACHMENT")) 
                {
                    Boolean isZipFile = (Boolean) schedulerDetails.get("isZipFile");
                    if(isZipFile!=null && isZipFile)
                        reportSchedulerInputs.put("isZipFile",true);
                    else
                        reportSchedulerInputs.put("isZipFile",false);
                }
            }
            else//if mail notification not enabled
            {
                reportSchedulerInputs.put("emailNotification",emailNotification);
            }
            EmpUtil.log(Level.INFO, "ReportSchedulerHandler - Scheduling the task ");
            // Creates the one-off copy. The original scheduleId is passed along, and reportIds
            // decide which reports the copy exports.
            newscheduleId = reportSchedulerCreator.createSchedule(orgId,scheduleId, scheduleName,scheduleDiscription, executionTimeInput, reportSchedulerInputs, null,reportIds, null,accountId,null); 
			EmpUtil.log(Level.INFO, "ReportSchedulerHandler - Schedule has been created with id "+newscheduleId);
            // Both registrations must come before polling, because the loop below clears them once
            // the copy finishes.
            ReportSchedulerExporter.getInstance().setRunNowScheduleId(scheduleId, newscheduleId);
            ReportHandler.addRunningSchedule(reportIds, orgId);
          
            // Polls every five seconds with no cap on attempts, and the first check comes only
            // after the first sleep. Any status other than PROCESSING ends the loop after the
            // report URL and final status are recorded against the original id.
            do
            {
                Thread.sleep(5000);
                status = ReportSchedulerView.checkStatusOfSchedule(newscheduleId);                
                if(!status.equals("PROCESSING"))
                {
                    EmpUtil.log(Level.INFO, "ReportSchedulerHandler - schedule status has been changed with status "+status);
                     ReportSchedulerExporter.getInstance().setreportURL(scheduleId, newscheduleId);
                     ReportSchedulerExporter.getInstance().setCompletedScheduleId(scheduleId, status);
                     ReportSchedulerExporter.getInstance().deleteRunNowScheduleId(scheduleId);
                     ReportHandler.deleteReportSchedule(reportIds, orgId);
                }
            }
            while(status.equals("PROCESSING"));
            // Reached only after a final status is seen; it links the original schedule to the
            // copy's id.
            ReportSchedulerView.updateScheduleId(scheduleId, newscheduleId);
        }
        catch ( Exception e)
        {
            e.printStackTrace();  
        }
        return newscheduleId;
    }
}
