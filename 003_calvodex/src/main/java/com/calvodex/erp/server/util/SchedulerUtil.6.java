package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import java.sql.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil 
{
  private static Logger logger = Logger.getLogger("ERPLogger");
  
  /**
   * Loaded once when the class initialises, so every message and task label comes from this single
   * bundle.
   */
  private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

  /**
   * Collects everything needed to show one schedule into a map keyed by UI field names. It throws
   * with the localized no-schedule message when the Schedule, Scheduled_Task, TaskEngine_Task,
   * Calendar or ScheduleInfo row is missing. When several rows match, only the first row is used.
   */
  public Hashtable getScheduleDetails(Long scheduleID) throws Exception
  {
    logger.log(Level.CONFIG, Thread.currentThread() + " getScheduleDetails Method Begin...");
    logger.log(Level.CONFIG, Thread.currentThread() + " ScheduleID : " + scheduleID.toString());
    
    try
    {
      Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
      Row row;
      String taskName = new String();
      // Hashtable rejects null values, so a null column read put here throws NullPointerException
      // instead of leaving the key absent.
      Hashtable scheduleDetails = new Hashtable();
	  
	  // Schedule information.
      DataObject scheduleDataObject =persistence.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0));
      if (scheduleDataObject.size("Schedule")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = scheduleDataObject.getFirstRow("Schedule");
        
        scheduleDetails.put("scheduleID", scheduleID.toString());
        scheduleDetails.put("scheduleName", (String)row.get("SCHEDULE_NAME"));
        scheduleDetails.put("scheduleDescription", (String)row.get("DESCRIPTION"));
        // Defaults to editable; the one-time branches below may switch it off.
        scheduleDetails.put("showEditButton", true);
      }
      
      // Task name
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
      if (scheduledTaskDataObject.size("Scheduled_Task")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        Long taskID = (Long)row.get("TASK_ID");
        
        DataObject taskDataObject =persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, 0));
        if (taskDataObject.size("TaskEngine_Task")<=0)
        {
          throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
        }
        else
        {
          row = taskDataObject.getFirstRow("TaskEngine_Task");
          taskName = (String)row.get("TASK_NAME");
          scheduleDetails.put("taskName", taskName);
          
          // taskNameValue is set only for the eight known task names; any other name leaves that
          // key absent.
          if (taskName!=null)
          {
            if (taskName.equalsIgnoreCase("Essential Data Gathering"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Distribution List Membership"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Mailbox Account Properties"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Mailbox Content"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Public Folder Properties"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Public Folder Content"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));
            }
            else if (taskName.equalsIgnoreCase("Message Tracking Logs"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));
            }
            else if (taskName.equalsIgnoreCase("OWA Logs"))
            {
              scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));
            }
          }
        }
      }
     
      // Schedule type
      DataObject calendarDataObject =persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleID, 0));
      if (calendarDataObject.size("Calendar")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = calendarDataObject.getFirstRow("Calendar");
        Long timeOfDay = (Long)row.get("TIME_OF_DAY");
        // TIME_OF_DAY counts seconds from midnight, so 52200 gives 52200/3600 = 14 hours and
        // 52200/60 % 60 = 30 minutes; leftover seconds are dropped.
        Integer hours = new Integer(new Long((timeOfDay.longValue()/60)/60).intValue());
        Integer minutes = new Integer(new Long((timeOfDay.longValue()/60)%60).intValue());
        
        scheduleDetails.put("hours", hours);
        scheduleDetails.put("minutes", minutes);
        
        String scheduleType = (String)row.get("REPEAT_FREQUENCY");
        Integer skipFrequency = (Integer)row.get("SKIP_FREQUENCY");
        
        // A "None" frequency with no skip is a one-time schedule, reported either as
        // run-immediately or as a dated single run.
        if (scheduleType.equalsIgnoreCase("None") && skipFrequency.intValue()<=0)
        {
          DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0));
          Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");
          // Stays false when no ScheduleInfo row exists, so the schedule is then reported as "Only
          // Once".
          Boolean runImmediatelyFlag = false;
          
          if (scheduleInformationRows.hasNext())
          {
            Row tempRow = scheduleInformationRows.next();
            runImmediatelyFlag = (Boolean)tempRow.get("RUN_IMMEDIATELY_FLAG");
          }
          
          if (runImmediatelyFlag==true)
          {
            scheduleType = "Run Immediately";
            scheduleDetails.put("showEditButton", false);
          }
          else
          {
            DataObject scheduleAuditDataObject =persistence.get("Schedule_Audit", new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0));
            Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");
            
            // Any Schedule_Audit row for this schedule hides the edit button for a single-run
            // schedule.
            if (scheduleAuditRows.hasNext())
            {
              scheduleDetails.put("showEditButton", false);
            }
            
            scheduleType = "Only Once";
            
            scheduleDetails.put("dateOfMonth", (Integer)row.get("DATE_OF_MONTH"));
            // The stored month is zero-based here and shifted for display, so a stored 0 is
            // returned as 1.
            scheduleDetails.put("monthOfYear", new Integer(((Integer)row.get("MONTH_OF_YEAR")).intValue()+1));
            scheduleDetails.put("yearOfDecade", (Integer)row.get("YEAR_OF_DECADE"));
          }
        }
        else if (scheduleType.equalsIgnoreCase("Daily") && skipFrequency.intValue()>0)
        {
          scheduleType = "Repeat For Every N Days";
          // The stored skip count is one less than the interval shown, so a stored 2 is returned
          // as "every 3 days".
          scheduleDetails.put("skipFrequency", (skipFrequency.intValue()+1));
        }
        else if (scheduleType.equalsIgnoreCase("Daily") && skipFrequency.intValue()==0)
        {
          scheduleType = "Daily";
        }
        else if (scheduleType.equalsIgnoreCase("Weekly"))
        {
          scheduleType = "Weekly";
          scheduleDetails.put("dayOfWeek", (Integer)row.get("DAY_OF_WEEK"));
        }
        else if (scheduleType.equalsIgnoreCase("Monthly"))
        {
          scheduleType = "Monthly";
          scheduleDetails.put("dateOfMonth", (Integer)row.get("DATE_OF_MONTH"));
        }
        
        // Frequencies not matched above, such as "Daily" with a negative skip count, are passed
        // through with their stored text.
        scheduleDetails.put("scheduleType", scheduleType);
        scheduleDetails.put("timeZone", (String)row.get("TZ"));
      }
      
      // Credential and Organization name
      DataObject scheduleCredentialDataObject =persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0));
      if (scheduleCredentialDataObject.size("ScheduleInfo")<=0)
      {
        throw(new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text")));
      }
      else
      {
        row = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
        Long credentialID = (Long)row.get("CREDENTIAL_ID");
        
        DataObject organizationsDataObject = persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), row.get("ORG_ID"), 0));
        Row orgRow = organizationsDataObject.getFirstRow("Organizations");
        
        scheduleDetails.put("defaultCredentialsUsedFlag", row.get("DEFAULT_CREDENTIALS_USED"));
        
        DataObject credentialsDataObject =persistence.get("CREDENTIALS", new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), credentialID, 0));
        // Without a matching credential row, userName, password and domainName are left out of the
        // map.
        if (credentialsDataObject.size("CREDENTIALS")>0)
        {
          row = credentialsDataObject.getFirstRow("CREDENTIALS");
          scheduleDetails.put("userName", (String)row.get("USER_NAME"));
          // The map returned to the caller holds the password in decrypted form.
          scheduleDetails.put("password", CommonUtil.getDecryptedString((String)row.get("PASSWORD")));
          scheduleDetails.put("domainName", row.get("DOMAIN_NAME"));
        }
        scheduleDetails.put("organizationName", orgRow.get("ORG_NAME"));
        scheduleDetails.put("organizationID", orgRow.get("ORG_ID"));
      }
      
      // Range date type
      if (taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs"))
      {
        DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod", new Criteria(Column.getColumn("GatheringPeriod", "SCHEDULE_ID"), scheduleID, 0));
        if (logGatheringPeriodDataObject.size("GatheringPeriod")>0)
        {
          Row row1 = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");
          
          // RANGE_DATE_TYPE holds either "Customize", "Yesterday" or, for any other value, the day
          // count for "Last N Days" as text.
          if (((String)row1.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Customize"))
          {
            scheduleDetails.put("rangeDateType", "Customize");
            // From and to dates are passed on as java.sql.Date strings in yyyy-mm-dd form.
            scheduleDetails.put("customRangeDateFrom", ((Date)row1.get("FROM_DATE")).toString());
            scheduleDetails.put("customRangeDateTo", ((Date)row1.get("TO_DATE")).toString());
          }
          else if (((String)row1.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Yesterday"))
          {
            scheduleDetails.put("rangeDateType", "Yesterday");
          }
          else
          {
            scheduleDetails.put("rangeDateType", "Last N Days");
            scheduleDetails.put("lastNDaysRange", (String)row1.get("RANGE_DATE_TYPE"));
          }
        }
      }
      
      // Keyword filters apply only to the two content-gathering tasks; other tasks never carry
      // these keys.
      if (taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content"))
      {
        DataObject contentGatheringDataObject = persistence.get("ContentKeywords", new Criteria(Column.getColumn("ContentKeywords", "SCHEDULE_ID"), scheduleID, 0));
        if (contentGatheringDataObject.size("ContentKeywords")>0)
        {
          Row row1 = contentGatheringDataObject.getFirstRow("ContentKeywords");
       
          scheduleDetails.put("messageSubjectKeywords", (String)row1.get("SUBJECT_KEYWORD"));
          scheduleDetails.put("messageBodyKeywords", (String)row1.get("BODY_KEYWORD"));
          scheduleDetails.put("attachmentFileNameKeywords", (String)row1.get("ATTACH_FILE_NAME_KEY"));
          scheduleDetails.put("attachmentFileExtensionKeywords", (String)row1.get("ATTACH_FILE_EXTN_KEY"));
          scheduleDetails.put("attachmentFileSizeRelation", (String)row1.get("ATTACH_FILE_SIZE_REL"));
          scheduleDetails.put("attachmentFileSizeKeyword", (Long)row1.get("ATTACH_FILE_SIZE_KEY"));
      
          scheduleDetails.put("messageSubjectKeywordsFlag", (Boolean)row1.get("SUBJECT_KEYWORD_FLAG"));
          scheduleDetails.put("messageBodyKeywordsFlag", (Boolean)row1.get("BODY_KEYWORD_FLAG"));
          scheduleDetails.put("attachmentFileNameKeywordsFlag", (Boolean)row1.get("ATTACH_FILE_NAME_KEY_FLAG"));
          scheduleDetails.put("attachmentFileExtensionKeywordsFlag", (Boolean)row1.get("ATTACH_FILE_EXTN_KEY_FLAG"));
          scheduleDetails.put("attachmentFileSizeKeywordFlag", (Boolean)row1.get("ATTACH_FILE_SIZE_KEY_FLAG"));
        }
      }
      
      scheduleDetails.put("dataSourceType",this.getDataSourceType(new Long(scheduleID.longValue())));
      scheduleDetails.put("dataSources",this.getDataSourcesString(new Long(scheduleID.longValue())));
      scheduleDetails.put("dataSourcesNames",this.getDataSourcesNamesString(new Long(scheduleID.longValue())));
      
      // Keep the decrypted password out of the log
      Hashtable loggedDetails = new Hashtable(scheduleDetails);
      loggedDetails.remove("password");
      logger.log(Level.CONFIG, Thread.currentThread() + " scheduleDetails : " + loggedDetails);
      logger.log(Level.CONFIG, Thread.currentThread() + " getScheduleDetails Method End...");
      
      // This check runs after logging, so the log can show a map that is then rejected.
      if (scheduleDetails.get("scheduleName")==null || scheduleDetails.get("scheduleID")==null || scheduleDetails.get("scheduleDescription")==null || scheduleDetails.get("taskName")==null || scheduleDetails.get("scheduleType")==null || scheduleDetails.get("organizationName")==null || scheduleDetails.get("organizationID")==null)
      {
        throw(new Exception(rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text")));
      }
      else
      {
        return scheduleDetails;
      }
    }
    catch(Exception e)
    {
      // The stack trace is printed and the same exception is rethrown unchanged to the caller.
      e.printStackTrace();
      throw(e);
    }
  }
  
  /**
   * Removes a schedule together with its own credential row. Default credentials are never deleted
   * here, and if no ScheduleInfo row exists only the scheduler entry is removed. The credential
   * lookup runs before removeSchedule so it still reads this schedule's ScheduleInfo row.
   */
  public synchronized static void deleteSchedule(Long scheduleID) throws Exception
  {
    Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
    DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), new Long(scheduleID.longValue()), 0));
    Iterator<Row>rowIterator = (Iterator<Row>)scheduleCredentialDataObject.getRows("ScheduleInfo");
    Row row = null;
    
    if (rowIterator.hasNext())
    {
      row = (Row)rowIterator.next();
      if (!((Boolean)row.get("DEFAULT_CREDENTIALS_USED")).booleanValue())
      {
        persistence.delete(new Criteria(Column.getColumn("CREDENTIALS", "CREDENTIAL_ID"), row.get("CREDENTIAL_ID"), 0));
      }
    }
    
    Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
    scheduler.removeSchedule(scheduleID);
  }
  
  /**
   * Sets the task's admin status to 4, the disabled value that getEnableDisableScheduleStatus
   * reports. Without a Scheduled_Task row nothing happens and no error is raised.
   */
  public synchronized static void disableSchedule(Long scheduleID) throws Exception{
	  Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	  Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
      if (scheduledTaskDataObject.size("Scheduled_Task")>0)
      {
        Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        scheduler.setScheduledTaskAdminStatus(scheduleID,(Long)row.get("TASK_ID"),4);
      }
  }
  
  /**
   * Sets the task's admin status to 3, the enabled value. Without a Scheduled_Task row nothing
   * happens and no error is raised.
   */
  public synchronized static void enableSchedule(Long scheduleID) throws Exception{
	  Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	  Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
      if (scheduledTaskDataObject.size("Scheduled_Task")>0)
      {
        Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        scheduler.setScheduledTaskAdminStatus(scheduleID,(Long)row.get("TASK_ID"),3);
      }
  }
  
  public int getEnableDisableScheduleStatus(Long scheduleID) throws Exception{
	  Persistence persistence = (Persistence)BeanUtil.lookup("Persistence");
	  // Admin status: 3 = enabled, 4 = disabled
	  int EnableDisableValue = 3;
	  DataObject scheduledTaskDataObject =persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleID, 0));
      // With no Scheduled_Task row the schedule is reported as enabled.
      if (scheduledTaskDataObject.size("Scheduled_Task")>0)
      {
        Row row = scheduledTaskDataObject.getFirstRow("Scheduled_Task");
        EnableDisableValue = (Integer)row.get("ADMIN_STATUS");
      }
      return EnableDisableValue;
  }
}
