package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerView;
import com.calvodex.erp.server.scheduler.util.Customscheduler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Declares no fields, so calls share nothing except the database and scheduler they read or write,
 * and methods can be called in any order.
 */
public class CustomReport {

    /**
     * Builds two Hashtables from the request, one for timing and one for the gathering task, and
     * hands both to Customscheduler together with the monitor id. The returned schedule id is the
     * result; any exception, such as a missing JSON key or a non-numeric orgid, is printed and the
     * method returns 0, so a caller must treat 0 as no schedule created.
     */
    public static Long createSchedule(JSONObject schedulerJson, Long monitorid) throws Exception {
        Hashtable<String, Object> scheduleTypeInput = new Hashtable<String, Object>();
        Hashtable<String, Object> gatheringTaskInput = new Hashtable<String, Object>();
        Long scheduleid = 0L;
        try {
            String monitorname = (String) schedulerJson.get("monitorname");
            // Going through String.valueOf lets orgid arrive as either a JSON number or a numeric
            // string, so 12 and "12" both give 12L; non-numeric text throws NumberFormatException,
            // which ends in the catch below.
            Long orgId = Long.parseLong(String.valueOf(schedulerJson.get("orgid")));
            // JSONObject.get throws when the key is absent, and the cast throws if the value is
            // not a String, so scheduleType is required and must be text. The same value is
            // written to both tables so the timing and the task agree on frequency.
            String scheduleFrequency = (String) schedulerJson.get("scheduleType");
            gatheringTaskInput.put("scheduleType", scheduleFrequency);
            scheduleTypeInput.put("scheduleType", scheduleFrequency);
            // Frequencies match without regard to case. Daily needs only hours and minutes; a
            // value other than daily, weekly or monthly gets no timing fields at all, only
            // scheduleType and timeZone.
            if(scheduleFrequency.equalsIgnoreCase("Daily"))
            	{
	            // toString stores the numbers as text, so an hours value of 9 is kept as "9".
	            // Because get throws on a missing key, a daily request lacking hours or minutes
	            // produces no schedule.
	            scheduleTypeInput.put("scheduleHours", schedulerJson.get("hours").toString());
	            scheduleTypeInput.put("scheduleMinutes", schedulerJson.get("minutes").toString());
            	}
            // These gathering settings are fixed for every custom schedule: default credentials
            // on, and empty data source type and data source list.
            gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
            gatheringTaskInput.put("dataSourceType", "");
            gatheringTaskInput.put("dataSources", "");
            
            // A weekly schedule stores the request's weekDayId under the key weekOfMonth, next to
            // the same hours and minutes as daily.
            if(scheduleFrequency.equalsIgnoreCase("weekly"))
            	{
	            scheduleTypeInput.put("weekOfMonth", schedulerJson.get("weekDayId").toString());
	            scheduleTypeInput.put("scheduleHours", schedulerJson.get("hours").toString());
	            scheduleTypeInput.put("scheduleMinutes", schedulerJson.get("minutes").toString());
            	}
            else if(scheduleFrequency.equalsIgnoreCase("monthly"))
            	{
            	
            	// A monthly schedule stores monthDayId under dateOfMonth, again with hours and
            	// minutes, all as strings.
            	scheduleTypeInput.put("dateOfMonth", schedulerJson.get("monthDayId").toString());
	            scheduleTypeInput.put("scheduleHours", schedulerJson.get("hours").toString());
	            scheduleTypeInput.put("scheduleMinutes", schedulerJson.get("minutes").toString());
            	}
            // Added for every frequency, the server JVM's default zone ID travels with the hours
            // and minutes.
            scheduleTypeInput.put("timeZone", TimeZone.getDefault().getID());

            String monitid = monitorid.toString();
            // Name and description are derived from the monitor, for example monitorname Rooms
            // with monitorid 42 gives the name Rooms_custom_42 and the description Custom Task
            // Schedule42, with no space before the id.
            String scheduleName = monitorname + "_custom_" + monitid;
            String scheduleDescription = "Custom Task Schedule" + monitid;
            if (scheduleDescription == null) {
                scheduleDescription = "";
            }
            String taskName = "Custom Report";
            
            // Passes the organisation, names, fixed task name, both input tables and the monitor
            // id; only the returned id replaces the initial 0.
            scheduleid = Customscheduler.createCustomtaskschedule(orgId,scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput, monitorid);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scheduleid;
    }
    
  
    /**
     * Launches msiexec to install the MSI package found under server.dir/lib/native in quiet mode
     * and reports whether it succeeded. Returns true only when the installer process exits with
     * code 0; a non-zero code gives false, and so does any exception from starting or waiting for
     * the process, which is printed.
     */
    public static boolean runewsexe(){
        boolean retval = false;
        try{
            Runtime rf = Runtime.getRuntime();
            // The path is built from the server.dir system property, so that property must be set
            // before this runs, otherwise the path starts with the text null.
            String installerpath="\""+System.getProperty("server.dir")+File.separator+"lib"+File.separator+"native"+File.separator+"EwsManagedApi.msi"+"\"";
            Process process = rf.exec("msiexec /i "+installerpath+" /quiet");
            // waitFor blocks the calling thread with no time limit until the installer exits, and
            // its exit code decides the return value.
            long status = process.waitFor();
            if(status == 0){
                retval = true;
            }else{
                retval = false;
            }
            // Called after the process has already exited, so it only releases the process handle.
            process.destroy();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return retval;
    }
    
    /**
     * Returns the VALUE text stored for an input data id, or an empty string when there is none.
     * The query selects every TextInputs row and the id filter is applied afterwards on the loaded
     * DataObject; when several rows match, the last one iterated wins.
     */
    public static String getTextInputs(Long inputdataid){
        String text = "";
                      Table textInputs = Table.getTable("TextInputs");
                      try {
       					SelectQuery sqdata = new SelectQueryImpl(textInputs);
       					sqdata.addSelectColumn(Column.getColumn("TextInputs","INPUT_DATA_ID"));
       					sqdata.addSelectColumn(Column.getColumn("TextInputs","VALUE"));
       					DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
       					// This criteria is not set on the query, so it narrows the rows already
       					// loaded in memory rather than the SQL.
       					Criteria c = new Criteria(Column.getColumn("TextInputs","INPUT_DATA_ID"),inputdataid,QueryConstants.EQUAL);
       				    Iterator<Row> configItr = mbxDO.getRows("TextInputs",c);
       				    while (configItr.hasNext()) { 
       						Row configRow = (Row)configItr.next();	
       						// A row whose VALUE is null makes toString throw; the catch then
       						// leaves text as the previous match or the empty string.
       						text = configRow.get("VALUE").toString();
       				    }
       			        } catch (Exception ex) {
             ex.printStackTrace();
       			}
                      return text;
    }
    
    /**
     * Works out which input component holds the monitor's period from its category, reads the
     * stored period and returns a map with period, startdate and enddate. Any exception is printed
     * and the map is returned as filled so far, which is empty when the failure comes before the
     * puts at the end.
     */
    public static HashMap getperiodvalues(Long monitorid, Long categoryId) throws Exception {

        HashMap periodvalues = new HashMap();
        String givenperiod = null;
        String startdate = null;
        String enddate = null;
        Table periodinput = Table.getTable("PeriodInputs");
        String defaultValue = "All";
        // These are the values used for any category not matched below: component 9 with period
        // All.
        Long inputcomponentid = 9L;

        try {
            // Category ids are looked up by resource key on every call and compared with
            // categoryId by value.
            Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
            Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
            Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
            Long pfcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
            Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");

            // Room-based, user-based and appointment room usage reports read component 3 and
            // default to last30days; mailbox content reads 9 and public folder content reads 10,
            // both defaulting to All. A null categoryId throws here and yields an empty map.
            if (categoryId.equals(roomusagecatid) || categoryId.equals(noofbookingscatid) || categoryId.equals(appointmentcatid)) {
                inputcomponentid = 3L;
                defaultValue = "last30days";
            }

            if (categoryId.equals(mailboxcontentcatid)) {
                inputcomponentid = 9L;
                defaultValue = "All";
            }

            if (categoryId.equals(pfcontentcatid)) {
                inputcomponentid = 10L;
                defaultValue = "All";
            }

            // Two lookups turn the monitor into the input data id that keys PeriodInputs: monitor
            // to input id, then input id plus component to input data id.
            Long inputid = AuditCategoryHandler.getinputid(monitorid);
            Long inputdataid = AuditCategoryHandler.getinputdataid(inputid, inputcomponentid);

            SelectQuery sqdata = new SelectQueryImpl(periodinput);
            sqdata.addSelectColumn(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"));
            sqdata.addSelectColumn(Column.getColumn("PeriodInputs", "VALUE"));
            // Like getTextInputs, all PeriodInputs rows are loaded and filtered in memory by the
            // id; the last matching row decides givenperiod.
            DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
            Criteria c = new Criteria(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"), inputdataid, QueryConstants.EQUAL);
            Iterator<Row> configItr = mbxDO.getRows("PeriodInputs", c);
            while (configItr.hasNext()) {
                Row configRow = (Row) configItr.next();
                givenperiod = configRow.get("VALUE").toString();
            }

            // Without a stored row the category default applies, so a room usage monitor with no
            // saved period gets last30days.
            if (givenperiod == null) {
                givenperiod = defaultValue;
            }

            // A custom period is stored as customize;START;END. It is split on semicolons, the two
            // dates are returned as text and period becomes plain customize. A value with fewer
            // than three parts throws ArrayIndexOutOfBoundsException, so the map stays empty.
            if (givenperiod.startsWith("customize")) {
                String[] customdates = givenperiod.split(";");
                startdate = customdates[1];
                enddate = customdates[2];
                givenperiod = "customize";
            }

            // For every period other than customize, startdate and enddate stay null; HashMap
            // accepts null values.
            periodvalues.put("period", givenperiod);
            periodvalues.put("startdate", startdate);
            periodvalues.put("enddate", enddate);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return periodvalues;
    }
    
    /**
     * Summarises the most recent run of the monitor's scheduled task into EXECUTION_STATUS,
     * scheduleStatusMessage and troubleShootURL. A report config without TASK_SCHEDULE gives an
     * empty table, and an exception anywhere is printed and returns whatever was added so far.
     */
    public static Hashtable getschedulehash(Long monitorid) throws Exception
    {
    	Hashtable scheduleHistoryDetails = new Hashtable();
    	try
    	{
    		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    		
    		Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
    		
    		// The monitor's AUDReportConfig row supplies both the schedule id and the category id;
    		// the category later picks the troubleshooting path.
    		DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorid);
    		Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");
    		Long scheduleID = (Long)reportConfigRow.get("TASK_SCHEDULE");
    		Long catid = (Long)reportConfigRow.get("CATEGORY_ID");
    		if (scheduleID !=null)
    		{
    			Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
    			SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
    			query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
    			// Sorting on SCHEDULE_FINISH_TIME descending puts the latest run first, so
    			// getFirstRow below reads the newest audit record.
    			SortColumn sortColumn = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), false);
    			query.addSortColumn(sortColumn);
    			query.setCriteria(criteria1);
    			DataObject tempScheduleAuditDataObject = persistence.get(query);
    			String scheduleExecutionStatus = "";
    			String scheduleFailedMessages = "";
    			String scheduleDurationString = "";
    			Row tempScheduleAuditRow = null;
    			try {
    				// If taking the first audit row throws, the catch returns early. There
    				// scheduleFailedMessages is still empty, so that branch always stores an empty
    				// EXECUTION_STATUS with the bundle's gathering-failed text, plus the
    				// category-based troubleshooting path.
    				tempScheduleAuditRow = tempScheduleAuditDataObject.getFirstRow("Schedule_Audit");
    			}
    			catch (Exception ex) {
                     scheduleHistoryDetails.put("EXECUTION_STATUS",scheduleExecutionStatus);
                     if (!(scheduleFailedMessages.equalsIgnoreCase("")))
                     {
                     scheduleHistoryDetails.put("scheduleStatusMessage",scheduleFailedMessages);
                     }
                     else
                     {
                    	 scheduleHistoryDetails.put("scheduleStatusMessage",rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                     }
                     Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
         		    Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
         		   Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
         		   // Only the three room usage categories get a troubleshooting help path; every
         		   // other category stores an empty string, so the key is always present.
         		   if(catid.equals(roomusagecatid) || catid.equals(noofbookingscatid) || catid.equals(appointmentcatid))
         		   {
         			  scheduleHistoryDetails.put("troubleShootURL","/help/troubleshooting/troubleshooting-tips.html#ewsrelated");
         		   }
         		   else
         		   {
         			 scheduleHistoryDetails.put("troubleShootURL","");
         		   }
    				
    				return scheduleHistoryDetails;
    			}
    			// A null raw status sets the result to NULL; none of the later branches compare
    			// equal to NULL, so it stays NULL through the mapping.
    			String tempStatus = (String) tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
    			if (tempStatus == null){
    				scheduleExecutionStatus = "NULL";
    			}
    			
    			// With the result still empty, the raw status is matched by substring in a fixed
    			// order: PROCESSING before SUCCESS before FAILURE, and RETRY_ is prefixed when the
    			// text also contains RETRY. So RETRY_SUCCESS maps to RETRY_SUCCESS, SUCCESS to
    			// SUCCESS, and text containing none of the three words leaves the result empty.
    			if (scheduleExecutionStatus.equalsIgnoreCase("")) {
    				if (tempStatus.contains("PROCESSING")) {
    					if (tempStatus.contains("RETRY")) {
    						scheduleExecutionStatus = "RETRY_PROCESSING";
    					} else {
    						scheduleExecutionStatus = "PROCESSING";
    					}
    				} else if (tempStatus.contains("SUCCESS")) {
    					if (tempStatus.contains("RETRY")) {
    						scheduleExecutionStatus = "RETRY_SUCCESS";
    					} else {
    						scheduleExecutionStatus = "SUCCESS";
    					}
    				} else if (tempStatus.contains("FAILURE")) {
    					if (tempStatus.contains("RETRY")) {
    						scheduleExecutionStatus = "RETRY_FAILURE";
    					} else {
    						scheduleExecutionStatus = "FAILURE";
    					}
    				}
    			} else if (scheduleExecutionStatus.equalsIgnoreCase("PROCESSING")) {
    				scheduleExecutionStatus = "PROCESSING";
    			} else if (scheduleExecutionStatus.equalsIgnoreCase("SUCCESS")) {
    				if (tempStatus.contains("PROCESSING")) {
    					scheduleExecutionStatus = "PROCESSING";
    				} else if (tempStatus.contains("SUCCESS")) {
    					scheduleExecutionStatus = "SUCCESS";
    				} else if (tempStatus.contains("FAILURE")) {
    					scheduleExecutionStatus = "FAILURE";
    				}
    			} else if (scheduleExecutionStatus.equalsIgnoreCase("FAILURE")) {
    				if (tempStatus.contains("PROCESSING")) {
    					scheduleExecutionStatus = "PROCESSING";
    				} else if (tempStatus.contains("SUCCESS")) {
    					scheduleExecutionStatus = "FAILURE";
    				} else if (tempStatus.contains("FAILURE")) {
    					scheduleExecutionStatus = "FAILURE";
    				}
    			} else if (scheduleExecutionStatus.equalsIgnoreCase("RETRY_PROCESSING")) {
    				scheduleExecutionStatus = "RETRY_PROCESSING";
    			} else if (scheduleExecutionStatus.equalsIgnoreCase("RETRY_SUCCESS")) {
    				if (tempStatus.contains("PROCESSING")) {
    					scheduleExecutionStatus = "RETRY_PROCESSING";
    				} else if (tempStatus.contains("SUCCESS")) {
    					scheduleExecutionStatus = "RETRY_SUCCESS";
    				} else if (tempStatus.contains("FAILURE")) {
    					scheduleExecutionStatus = "RETRY_FAILURE";
    				}
    			} else if (scheduleExecutionStatus.equalsIgnoreCase("RETRY_FAILURE")) {
    				if (tempStatus.contains("PROCESSING")) {
    					scheduleExecutionStatus = "RETRY_PROCESSING";
    				} else if (tempStatus.contains("SUCCESS")) {
    					scheduleExecutionStatus = "RETRY_FAILURE";
    				} else if (tempStatus.contains("FAILURE")) {
    					scheduleExecutionStatus = "RETRY_FAILURE";
    				}
    			} 
    			
    			
    			// The stored message is appended to the still empty buffer. A null STATUS_MESSAGE
    			// becomes the four letters null through string concatenation, which counts as
    			// non-empty, so the bundle fallback below is used only when the stored message is
    			// itself the empty string.
    			String tempErrorMessage = (String)tempScheduleAuditRow.get("STATUS_MESSAGE");
    			if (scheduleFailedMessages.equalsIgnoreCase(""))
    			{
    				scheduleFailedMessages += tempErrorMessage;
    			}
    			else
    			{
    				scheduleFailedMessages += (" <br><br> " + tempErrorMessage);    		
    			}
    			
    			
    			// EXECUTION_STATUS may be empty here when the raw status matched none of the known
    			// words.
    			scheduleHistoryDetails.put("EXECUTION_STATUS",scheduleExecutionStatus);
    			if (!(scheduleFailedMessages.equalsIgnoreCase("")))
    			{
    				scheduleHistoryDetails.put("scheduleStatusMessage",scheduleFailedMessages);
    			}
    			else
    			{
    				scheduleHistoryDetails.put("scheduleStatusMessage",rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
    			}	
    			Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
    		    Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
    		   Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
    	    	 if(catid.equals(roomusagecatid) || catid.equals(noofbookingscatid) || catid.equals(appointmentcatid))
    	    		   {
    	    			  scheduleHistoryDetails.put("troubleShootURL","/help/troubleshooting/troubleshooting-tips.html#ewsrelated");
    	    		   }
    	    		   else
    	    		   {
    	    			 scheduleHistoryDetails.put("troubleShootURL","");
    	    		   }
    			}
    	
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	return scheduleHistoryDetails;
    }
    
    /**
     * Returns the schedule's timing as JSON for a form: the frequency in lower case, hours and
     * minutes as integers, and weekDay or monthDay for weekly or monthly schedules. Nothing is
     * caught here, so a missing schedule or a missing or non-numeric field reaches the caller as
     * an exception.
     */
    public static JSONObject getScheduleDetails(Long scheduleId) throws Exception {
        JSONObject reportScheduleDetails = new JSONObject();
        // Throws when the schedule, its task or its calendar row is missing, which stops this
        // method before any JSON is built.
        Hashtable schedulerDetails = getcustomScheduleDetails(scheduleId);        
        String scheduleType =  (String) schedulerDetails.get("scheduleType");
        reportScheduleDetails.put("scheduleFrequency", scheduleType.toLowerCase());
        // The time fields are expected as numeric strings; a missing key gives null, and
        // Integer.parseInt(null) throws NumberFormatException.
        reportScheduleDetails.put("hours", Integer.parseInt((String) schedulerDetails.get("hours")));
        reportScheduleDetails.put("minutes", Integer.parseInt((String) schedulerDetails.get("minutes")));
        if(scheduleType.equalsIgnoreCase("Weekly")){
            reportScheduleDetails.put("weekDay", Integer.parseInt((String) schedulerDetails.get("dayOfWeek")));
        }
        else if(scheduleType.equalsIgnoreCase("Monthly"))
        {
        	reportScheduleDetails.put("monthDay", Integer.parseInt((String) schedulerDetails.get("dateOfMonth")));
        }
        return reportScheduleDetails;
    }

    /**
     * Collects a schedule's name, description, task name and timing into one Hashtable. The
     * Schedule, Scheduled_Task and Calendar rows are read first, then the task row from
     * TaskEngine_Task; if any of them has no row, an exception carrying the bundle's no-schedule
     * text is thrown. Every exception is printed and then rethrown, so callers always see the
     * failure.
     */
    public static Hashtable<String, Object> getcustomScheduleDetails(Long scheduleID) throws Exception {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            Long orgID = null;
            Persistence persistence = CommonUtil.getPersistence();
            String taskName = new String();
            Hashtable<String, Object> scheduleDetails = new Hashtable<String, Object>();
            ArrayList<String> tables = new ArrayList<String>();            
            tables.add("Schedule");
            tables.add("Scheduled_Task");
            tables.add("Calendar");
 
            // The three tables are fetched together under the Schedule id criteria, and each one
            // is checked for rows separately below before it is used.
            DataObject reportScheduler = persistence.get(tables, new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            if (reportScheduler.size("Schedule") <= 0) {
                throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
            }
 
            Row row = reportScheduler.getFirstRow("Schedule");
            scheduleDetails.put("scheduleID", scheduleID.toString());
            scheduleDetails.put("scheduleName", (String) row.get("SCHEDULE_NAME"));
            scheduleDetails.put("scheduleDescription", (String) row.get("DESCRIPTION"));
            // The edit flag is set to true for every schedule this method returns.
            scheduleDetails.put("showEditButton", true);
            if (reportScheduler.size("Scheduled_Task") <= 0) {
                throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
            }

            Row row1 = reportScheduler.getFirstRow("Scheduled_Task");

            Long taskID = (Long) row1.get("TASK_ID");
            DataObject taskDataObject = persistence.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskID, QueryConstants.EQUAL));

            if (taskDataObject.size("TaskEngine_Task") <= 0) {
                throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
            }

            row1 = taskDataObject.getFirstRow("TaskEngine_Task");
            taskName = (String) row1.get("TASK_NAME");
            scheduleDetails.put("taskName", taskName);
            // taskNameValue is added only when the task name equals ReportScheduling, ignoring
            // case; for any other name the key is absent, so readers must not expect it.
            if (taskName != null) {
                if (taskName.equalsIgnoreCase("ReportScheduling")) {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.reportScheduling.report_schedule"));
                }
            }

            if (reportScheduler.size("Calendar") <= 0) {
                throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
            }
            Row row2 = reportScheduler.getFirstRow("Calendar");
            // The Calendar row is turned into timing entries by ReportSchedulerView, which writes
            // into the same Hashtable that getScheduleDetails later reads hours, minutes,
            // dayOfWeek and dateOfMonth from.
            ReportSchedulerView.scheduleTimeDetails(row2, scheduleDetails, persistence);
            // A null name, description or task name has already thrown at its put, because
            // Hashtable rejects null values; either way the caller receives an exception instead
            // of incomplete details.
            if (scheduleDetails.get("scheduleName") != null && scheduleDetails.get("scheduleID") != null && scheduleDetails.get("scheduleDescription") != null && scheduleDetails.get("taskName") != null) {
            } else {
                throw new Exception(rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
            }
            return scheduleDetails;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Finds the mailbox UPN for an account name in an organisation, optionally narrowed to a
     * domain. The user name is lower-cased before matching; when the domain name does not resolve
     * to an id, the domain filter is left out. Returns the UPN from the row getRow gives, or null
     * when there is no row or any exception occurs.
     */
    public static String getmailboxupn(String username,Long orgid,String domainName){
        String retVal = null;
        try{
            Long domainId = DomainUtil.getDomainId(domainName);
            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), username.toLowerCase(), QueryConstants.EQUAL,false);
            c1=c1.and(new Criteria(Column.getColumn("Mailbox","ORG_ID"),orgid,QueryConstants.EQUAL));

            if(domainId != null){
                c1=c1.and(new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            }            

            // Each get runs a fresh query on the uncached persistence, so a mailbox added just
            // before the call is found.
            DataObject dao = CommonUtil.getPersistence().get("Mailbox",c1);
            Row row = dao.getRow("Mailbox");
            if(row != null){
            retVal = (String)row.get("MAILBOX_UPN");
            }

            // The result is logged at INFO, including the null case.
            EmpUtil.log(Level.INFO,"CustomReport::mailbox upn: "+retVal);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }
    
     /**
      * Lists the mailbox ids stored as inputs for an input data id, each converted to a String.
      * The filter is on the query itself and the cached persistence is used. Returns an empty list
      * when nothing matches or on any exception; a row with a null MAILBOX_ID throws and returns
      * the ids gathered before it.
      */
     public static ArrayList<String> getmailboxids(Long inpdataid){
     ArrayList<String> mbxids = new ArrayList<String>();
     try {
    					Table mbxinput = Table.getTable("MailboxInputs");
    					SelectQuery sqdata = new SelectQueryImpl(mbxinput);
    					sqdata.addSelectColumn(Column.getColumn("MailboxInputs","INPUT_DATA_ID"));
    					sqdata.addSelectColumn(Column.getColumn("MailboxInputs","MAILBOX_ID"));
    					Criteria c = new Criteria(Column.getColumn("MailboxInputs","INPUT_DATA_ID"),inpdataid,QueryConstants.EQUAL);
    					sqdata.setCriteria(c);
    					DataObject mbxDO = CommonUtil.getCachedPersistence().get(sqdata);
    					Iterator<Row> configItr = mbxDO.getRows("MailboxInputs");
    					while (configItr.hasNext()) { 
    						Row configRow = (Row)configItr.next();	
    						mbxids.add(configRow.get("MAILBOX_ID").toString());
    					}
     		} catch (Exception ex) {
    				ex.printStackTrace();
    		}
     return mbxids;
     }
     
     /**
      * Returns the public folder ids stored as inputs for an input data id, read through the
      * cached persistence. Returns null rather than an empty array when nothing matches or an
      * exception occurs, so callers must check for null before using the length.
      */
     public static Long[] getPfIds(Long inpdataid){
         Long[] retVal = null;
         try{
             ArrayList<Long> pfids = new ArrayList<Long>();
             Table pfinput = Table.getTable("PublicFolderInputs");
             SelectQuery sqdata = new SelectQueryImpl(pfinput);
             sqdata.addSelectColumn(Column.getColumn("PublicFolderInputs","INPUT_DATA_ID"));
             sqdata.addSelectColumn(Column.getColumn("PublicFolderInputs","PUBLIC_FOLDER_ID"));
             Criteria c = new Criteria(Column.getColumn("PublicFolderInputs","INPUT_DATA_ID"),inpdataid,QueryConstants.EQUAL);
             sqdata.setCriteria(c);
             DataObject pfDO = CommonUtil.getCachedPersistence().get(sqdata);
             
             if(pfDO != null){
                 Iterator<Row> configItr = pfDO.getRows("PublicFolderInputs");
                 while (configItr.hasNext()) { 
                     Row configRow = (Row)configItr.next();	
                     pfids.add((Long)configRow.get("PUBLIC_FOLDER_ID"));
                 }
             }
             
             if(pfids != null && !pfids.isEmpty()){
                 retVal = pfids.toArray(new Long[pfids.size()]);
             }
         }catch(Exception ex){
             ex.printStackTrace();
         } 
         return retVal;
     }
     
     /**
      * Turns a stored period code into START_DATE and END_DATE strings in dd/MM/yyyy HH:mm:ss, or
      * the literal All for both. When no PeriodInputs row exists, defaultPeriod is used. Relative
      * periods are computed from the current time in the JVM default zone and keep the current
      * time of day. Any exception, such as a bad custom date, is printed and returns an empty
      * table.
      */
     public static Hashtable<String,String> getstartenddate(Long inpdataid,String defaultPeriod){
    	 Hashtable<String,String> temp = new Hashtable<String,String>();
         
    	 try {
    		 String givenperiod= null;
             String sdate = null;
             String edate = null;
    		 Table periodinput = Table.getTable("PeriodInputs");
    	 
    	 
                      SelectQuery sqdata = new SelectQueryImpl(periodinput);
      					sqdata.addSelectColumn(Column.getColumn("PeriodInputs","INPUT_DATA_ID"));
      					sqdata.addSelectColumn(Column.getColumn("PeriodInputs","VALUE"));
      					Criteria c = new Criteria(Column.getColumn("PeriodInputs","INPUT_DATA_ID"),inpdataid,QueryConstants.EQUAL);
      					sqdata.setCriteria(c);
      					// Unlike getTextInputs, the id filter is set on the query here; if several
      					// rows match, the last one iterated wins.
      					DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
      					Iterator<Row> configItr = mbxDO.getRows("PeriodInputs");
      					while (configItr.hasNext()) { 
      						Row configRow = (Row)configItr.next();	
      						givenperiod = configRow.get("VALUE").toString();
      					}
                        // If defaultPeriod is also null, the first equals below throws and the
                        // result is an empty table.
                        if(givenperiod == null)
                        {
                            EmpUtil.log(Level.INFO, "CustomReport::no entry in periodinputs, so adding default period:"+defaultPeriod);
                            givenperiod = defaultPeriod;
                        }
                        // Accepts the stored code or its display text. End is now and start is
                        // exactly seven days earlier at the same time, so at 10:15 both strings
                        // show 10:15, a week apart.
                        if (givenperiod.equals("last7days") || givenperiod.equals("Last 7 Days"))
                        {
                        		edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-7;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.DAY_OF_YEAR,x);
                                Date temp7daysback = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(temp7daysback);
                            }
                        else if(givenperiod.equals("lastweek") || givenperiod.equals("Last Week"))
                        {
                            Calendar cal = GregorianCalendar.getInstance();
                            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the
                            // lenient calendar rolls negative dates into the previous month. On a
                            // Wednesday (4) this goes back 6+4 = 10 days to the Sunday that began
                            // the previous week, and adding 6 then reaches the following Saturday;
                            // on a Sunday (1) it goes back 7 days. Both ends keep the current time
                            // of day.
                            cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 6 - cal.get(Calendar.DAY_OF_WEEK));
                            Date firstdaylastweek = cal.getTime();
                            sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(firstdaylastweek);
                            cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 6);
                            Date lastdaylastweek = cal.getTime();
                            edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastdaylastweek);
                        }
                        
                      else if(givenperiod.equals("lastmonth") || givenperiod.equals("Last Month"))
                        {
                      			// Setting the day to 1 and subtracting a day lands on the last day
                      			// of the previous month, whose value is formatted as the end
                      			// before the calendar is moved again; setting the day to 1 once
                      			// more gives the first day of that same month as the start. Both
                      			// keep the current time of day.
                      			Calendar aCalendar = Calendar.getInstance();
                                aCalendar.set(Calendar.DATE, 1);
                                aCalendar.add(Calendar.DATE, -1);
                                Date lastDateOfPreviousMonth =  aCalendar.getTime(); 
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(lastDateOfPreviousMonth);
                                aCalendar.set(Calendar.DATE, 1); 
                                Date firstDateOfPreviousMonth = aCalendar.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(firstDateOfPreviousMonth);
                        }
                        else if(givenperiod.equals("All"))
                        {
                        	// All is passed through as text in both fields rather than as dates,
                        	// so consumers must check for it before parsing.
                        	sdate = "All";
                        	edate = "All";
                        }
                        else if (givenperiod.startsWith("customize"))
                        {
                            // A custom period has the form customize;START;END with START and END
                            // as yyyy-MM-dd or yyyy-MM-dd HH:mm. Values of ten characters or fewer
                            // get 00:00 appended, so a date-only end means midnight at the start
                            // of that day. The output always has seconds 00; text that does not
                            // parse throws ParseException, giving an empty table.
                            String[] customdates = givenperiod.split(";");
                            String start = customdates[1];
                            if(start.length() <= 10){
                                start= start+" 00:00";
                            }
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Date tempDate = simpleDateFormat.parse(start); 
                            SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            sdate = outputDateFormat.format(tempDate);
                            
                            String end= customdates[2];
                            if(end.length() <= 10){
                                end= end+" 00:00";
                            }
                            Date etempDate = simpleDateFormat.parse(end);                             
                            SimpleDateFormat eoutputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            edate = eoutputDateFormat.format(etempDate);
                            
                        }
                        else if (givenperiod.equals("last3month"))
                        {
                            	edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-3;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.MONTH,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                        else if (givenperiod.equals("last6month"))
                        {
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-6;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.MONTH,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                        else if (givenperiod.equals("last1year"))
                        {
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-1;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.YEAR,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                        else if (givenperiod.equals("last2year"))
                        {
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-2;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.YEAR,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                        else if (givenperiod.equals("last3year"))
                        {
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-3;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.YEAR,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                        else if (givenperiod.equals("last5year"))
                        {
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-5;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.YEAR,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                        else if (givenperiod.equals("last10year"))
                        {
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=-10;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.YEAR,x);
                                Date tempDate = cal.getTime();
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tempDate);
                        }
                       
                        else if (givenperiod.equalsIgnoreCase("next7days"))
                        {
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=7;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.DAY_OF_YEAR,x);
                                Date temp7daysmore = cal.getTime();
                                EmpUtil.log(Level.INFO, "CustomReport::GETDATES->temp7daysmore: "+temp7daysmore);
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(temp7daysmore);
                                EmpUtil.log(Level.INFO, "CustomReport::GETDATES->startdate: "+sdate+"enddate: "+edate);
                        }
                         else if (givenperiod.equalsIgnoreCase("next30days"))
                        {
                                sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                int x=30;
                                Calendar cal = GregorianCalendar.getInstance();
                                cal.add(cal.DAY_OF_YEAR,x);
                                Date temp30daysback = cal.getTime();
                                edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(temp30daysback);
                        }
                        else
                        {
                        	edate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                            int x=-30;
                            Calendar cal = GregorianCalendar.getInstance();
                            cal.add(cal.DAY_OF_YEAR,x);
                            Date temp30daysback = cal.getTime();
                            sdate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(temp30daysback);
                        }
                     
                        // Every branch sets both strings, so neither put receives null, which
                        // Hashtable would reject.
                        EmpUtil.log(Level.INFO, "CustomReport::GETDATES->startdate: "+sdate+"enddate: "+edate);
                        temp.put("START_DATE", sdate);
                        temp.put("END_DATE", edate);
         
    	 }
    	 catch (Exception ex)
         {
         ex.printStackTrace();
         }
    	return temp; 
     }
     
     /**
      * Looks up e-mail addresses for a comma-separated list of mailbox ids with a plain JDBC
      * statement, returning them in result-set order. Ids with no mailbox are simply missing from
      * the result, so positions do not line up with the input. Any SQL error, for example from
      * text such as 1,,2 that passes the pattern, prints the trace and returns the empty list.
      */
     public static ArrayList getMbxEmailfromID(String mailboxIDs) {

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList<String> mbxEmails = new ArrayList();
        // only a plain comma separated list of numeric ids goes into the query
        if (mailboxIDs == null || !mailboxIDs.matches("[0-9,\\s]+")) {
            return mbxEmails;
        }
        try {

            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT MAILBOX_EMAIL FROM Mailbox WHERE MAILBOX_ID IN (" + mailboxIDs + ")");
            while (rs.next()) {              
                mbxEmails.add(rs.getString(1));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return mbxEmails;
        } finally {
            // Result set, statement and connection are closed here on both the normal and the
            // early-return path.
            DBUtil.safeClose(rs, stmt, conn);
        }

        return mbxEmails;
    } 
     
        /**
         * Picks at most count managed, non-deleted mailboxes of the organisation whose
         * RECIPIENT_TYPE_DETAILS equals 1, joined with their server and ordered by SERVER_VERSION
         * descending, so mailboxes on servers with higher versions are taken first. Returns an id
         * to alias map; a null count or any query error gives an empty or partial map.
         */
        public static HashMap<Long,String> selectMailboxesforContent(Long count,Long orgID){
            String categoryName = "-";
            HashMap<Long,String> mailboxes = new HashMap<Long,String>();
            Table Mailbox = Table.getTable("Mailbox");
            Long totalCount = 0L;
            try{
               SelectQuery selectQuery = new SelectQueryImpl(Mailbox);
               Join join = new Join("Mailbox", "Servers", new String[]{"SERVER_ID"}, new String[]{"SERVER_ID"}, Join.INNER_JOIN);
               selectQuery.addJoin(join);
               selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
               selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"));
               selectQuery.addSelectColumn(Column.getColumn("Mailbox", "SERVER_ID"));
               selectQuery.addSelectColumn(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"));
               selectQuery.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
               selectQuery.addSortColumn(new SortColumn(Column.getColumn("Servers", "SERVER_VERSION"), false));
               
               Criteria criteria = new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 1L, QueryConstants.EQUAL);
               criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL));
               criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
               criteria = criteria.and(new Criteria(Column.getColumn("Mailbox","ORG_ID"),orgID,QueryConstants.EQUAL));
               
               // The negated alias criteria is combined with the main filter by and, so rows
               // matching it on MAILBOX_ALIAS_NAME are left out.
               Criteria systemcriteria = new Criteria(Column.getColumn("Mailbox","MAILBOX_ALIAS_NAME"),"SystemMailbox",10);
               systemcriteria= systemcriteria.negate();
               selectQuery.setCriteria(criteria.and(systemcriteria));
               DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
               Iterator configItr = dataObject.getRows("Mailbox");
               // Rows are taken in sort order until count is reached, so a count of 0 or less
               // returns an empty map. The HashMap does not keep that order for callers.
               while((configItr.hasNext()) && totalCount < count){
                   Row configRow = (Row) configItr.next();
                   Long mailboxId = (Long) configRow.get("MAILBOX_ID");
                   String mailboxName = (String)configRow.get("MAILBOX_ALIAS_NAME");
                   mailboxes.put(mailboxId,mailboxName);
                   totalCount++;
               }
                       
            }catch(Exception e){
                e.printStackTrace();
            }
            return mailboxes;
        }
        
       
        /**
         * Follows CV_ID to REPORT_ID through ReportCVMapping, then REPORT_ID to REPORT_CONFIG_ID
         * through AUDReportConfig. Returns 0 when no config row exists for the report or when any
         * exception occurs, so 0 means not found.
         */
        public static Long getReportConfigID(Long cvID){
            Long reportConfigId = 0L;
            Long reportID = 0L;
            try{
                Criteria reportCvCrit = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), cvID, QueryConstants.EQUAL);
                DataObject reportCvDO = CommonUtil.getPersistence().get("ReportCVMapping", reportCvCrit);
                Row reportCvRow = reportCvDO.getRow("ReportCVMapping");
                reportID = (Long) reportCvRow.get("REPORT_ID");
                
                Criteria reportCrit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportID, QueryConstants.EQUAL);
               DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", reportCrit);
               
               if(reportDO.size("AUDReportConfig") > 0){
               Row reportRow = reportDO.getRow("AUDReportConfig");
               reportConfigId = (Long) reportRow.get("REPORT_CONFIG_ID");
               }
            }catch(Exception e){
                e.printStackTrace();
            }
            return reportConfigId;
        }
        
        /**
         * Returns the finish time of the most recent Schedule_Audit row for a schedule, using the
         * same descending sort as getschedulehash. Unlike that method it checks the row count
         * first, so a schedule with no audit rows gives null, as does any exception.
         */
        public static Timestamp getTaskCollectedTime(Long scheduleID){
            Timestamp taskCollectedTime = null;
            try{
           Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
            Persistence persistence = CommonUtil.getPersistence();
            SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
            query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
            SortColumn sortColumn = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), false);
            query.addSortColumn(sortColumn);
            query.setCriteria(criteria1);
            DataObject tempScheduleAuditDataObject = persistence.get(query);
              
            if (tempScheduleAuditDataObject.size("Schedule_Audit") > 0) {
                Row taskStatusRow =  tempScheduleAuditDataObject.getFirstRow("Schedule_Audit");
                taskCollectedTime = (Timestamp)taskStatusRow.get("SCHEDULE_FINISH_TIME");                   
            } 
            
            }catch(Exception e){
                e.printStackTrace();
            }
        
            return taskCollectedTime;
        }
        
        /**
         * Returns SCHEDULE_TIME from the Task_Input row that getRow yields for the schedule, or
         * null when there is no row or an exception occurs.
         */
        public static Timestamp getTaskScheduleTime(Long scheduleID){
            Timestamp taskScheduledTime = null;
            try{
                 Criteria criteria1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);

                 DataObject taskStatusDO = CommonUtil.getPersistence().get("Task_Input", criteria1);
                 Row taskStatusRow = taskStatusDO.getRow("Task_Input");
                 if(taskStatusRow != null){
                 taskScheduledTime = (Timestamp)taskStatusRow.get("SCHEDULE_TIME");
                 }                                
            }catch(Exception e){
                e.printStackTrace();
            }
            return taskScheduledTime;
        }  
        
      /**
       * Behaves like getTextInputs: loads every TextInputs row, filters them in memory by the id,
       * lets the last match win and returns an empty string when none matches or on error.
       */
      public static String getTextInput(Long inputdataID) {
        Table periodinput = Table.getTable("TextInputs");
        String text = "";
        try {
            SelectQuery sqdata = new SelectQueryImpl(periodinput);
            sqdata.addSelectColumn(Column.getColumn("TextInputs", "INPUT_DATA_ID"));
            sqdata.addSelectColumn(Column.getColumn("TextInputs", "VALUE"));
            DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
            Criteria c = new Criteria(Column.getColumn("TextInputs", "INPUT_DATA_ID"), inputdataID, QueryConstants.EQUAL);
            Iterator<Row> configItr = mbxDO.getRows("TextInputs", c);
            while (configItr.hasNext()) {
                Row configRow = (Row) configItr.next();
                text = configRow.get("VALUE").toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
        
        
    /**
     * Builds an id to alias map of mailboxes chosen as content sources. Only the type of the first
     * ContentSources row of type mailboxes, mailboxstores or organizationalunits decides which of
     * the three lookups runs. No matching source row gives an empty map, and any exception gives
     * null, so callers must handle both.
     */
    public static HashMap<Long, String> getselectedMailboxesfromContentSources() {
        HashMap<Long, String> mailboxes = new HashMap<Long, String>();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria crit = new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "mailboxes", QueryConstants.EQUAL);
            crit = crit.or(new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "mailboxstores", QueryConstants.EQUAL));
            crit = crit.or(new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "organizationalunits", QueryConstants.EQUAL));

            DataObject contentGatheirngSourcesDataObject = persistence.get("ContentSources", crit);
            Iterator<Row> contentGatheringSourcesRows = contentGatheirngSourcesDataObject.getRows("ContentSources");

            String dataSourceType = "";

            if (contentGatheringSourcesRows.hasNext()) {
                Row contentGatheringSourcesRow = contentGatheringSourcesRows.next();
                dataSourceType = (String) contentGatheringSourcesRow.get("SOURCE_TYPE");
            }

            contentGatheringSourcesRows = contentGatheirngSourcesDataObject.getRows("ContentSources");
            if (dataSourceType.equalsIgnoreCase("mailboxes")) {
                SelectQuery sq = new SelectQueryImpl(new Table("Mailbox"));

                String[] columnList = {"MAILBOX_ID", "MAILBOX_ALIAS_NAME"};
                sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));

                Join join = new Join(new Table("Mailbox"), new Table("ContentSources"), new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("ContentSources", "SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
                sq.addJoin(join);

                DataObject selectedMailboxFiltersDataObject = persistence.get(sq);

                // For the mailboxes type, a mailbox qualifies when its MAILBOX_ID appears as a
                // SOURCE_ID, it is managed and not deleted, and that source is not of type
                // publicfolders; the second query with this criteria supplies the rows read below.
                Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "publicfolders", QueryConstants.NOT_EQUAL));
                sq.setCriteria(criteria);
                selectedMailboxFiltersDataObject = persistence.get(sq);
                Iterator<Row> rowIterator = selectedMailboxFiltersDataObject.getRows("Mailbox");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    mailboxes.put((Long) row.get("MAILBOX_ID"), (String) row.get("MAILBOX_ALIAS_NAME"));
                }
            } else if (dataSourceType.equalsIgnoreCase("mailboxstores")) {
                SelectQuery sq = new SelectQueryImpl(new Table("Mailbox"));

                String[] columnList = {"MAILBOX_ID", "MAILBOX_ALIAS_NAME"};
                sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));

                // For mailbox stores, mailboxes are matched through PRIVATE_STORE_ID against
                // SOURCE_ID, so every mailbox in a selected store is included.
                Join join = new Join(new Table("Mailbox"), new Table("ContentSources"), new Criteria(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"), Column.getColumn("ContentSources", "SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
                sq.addJoin(join);

                Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MANAGED"), Boolean.valueOf(true), QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "publicfolders", QueryConstants.NOT_EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 549755813888L, QueryConstants.NOT_EQUAL));
                // This or is combined with the whole chain built so far, so a row whose
                // RECIPIENT_TYPE_DETAILS is null passes even without the managed and source type
                // conditions.
                criteria = criteria.or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL));
                sq.setCriteria(criteria);
                DataObject selectedMailboxFiltersDataObject = persistence.get(sq);
                Iterator<Row> rowIterator = selectedMailboxFiltersDataObject.getRows("Mailbox"); //only mailbox id and mailbox alias name columns
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    mailboxes.put((Long) row.get("MAILBOX_ID"), (String) row.get("MAILBOX_ALIAS_NAME"));
                }
            } else if (dataSourceType.equalsIgnoreCase("organizationalunits")) {
                // Organisational units are resolved with raw SQL: a mailbox qualifies when its
                // canonical name starts with the canonical name of an OU listed in ContentSources,
                // it is managed, and its RECIPIENT_TYPE_DETAILS is not 549755813888 or is null.
                // The inner catch only rethrows, so the finally still closes the JDBC resources
                // and the outer catch returns null.
                Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = null;
                try {
                    rs = stmt.executeQuery("select a.mailbox_id,a.mailbox_alias_name from mailbox a inner join organizationalunits b on (a.canonical_name like (b.canonical_name + '%')) inner join ContentSources c on b.ou_id=c.source_id where a.MANAGED = true and (a.RECIPIENT_TYPE_DETAILS != 549755813888 or a.RECIPIENT_TYPE_DETAILS is null)");
                    rs.last();
                    int count = rs.getRow();
                    rs.beforeFirst();
                    while (rs.next()) {
                        mailboxes.put(Long.valueOf(rs.getString(1)), rs.getString(2));
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    DBUtil.safeClose(rs, stmt, conn);
                }
            }

            return mailboxes;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns an id to folder name map of public folders chosen as content sources of type
     * publicfolders. When no folder matches, the method throws itself and the catch turns that
     * into null, so null means both no folders and a failed query.
     */
    public static HashMap<Long,String> getselectedPfsfromContentSources()
        {
         HashMap<Long, String> publicFolders = new HashMap<Long, String>();
         try{
             Persistence persistence = CommonUtil.getPersistence();
             SelectQuery sq = new SelectQueryImpl(new Table("PublicFolderProperties"));

             Column col = new Column("PublicFolderProperties", "*");

             sq.addSelectColumn(col);

             Join join = new Join(new Table("PublicFolderProperties"), new Table("ContentSources"), new Criteria(Column.getColumn("PublicFolderProperties","PUBLIC_FOLDER_ID"), Column.getColumn("ContentSources","SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
             sq.addJoin(join);

             Criteria criteria = new Criteria(Column.getColumn("ContentSources","SOURCE_TYPE"), "publicfolders",QueryConstants.EQUAL);
             sq.setCriteria(criteria);

             DataObject dataObject = persistence.get(sq);

             Iterator<Row> rowIterator = dataObject.getRows("PublicFolderProperties");
             if(dataObject.size("PublicFolderProperties") <= 0)                    
                 throw new Exception("Either No Public Folder Details Exists In Database or Unable To Get Public Folder Details From DataBase");

             while(rowIterator.hasNext()) {
                 Row row = rowIterator.next();
                 publicFolders.put((Long) row.get("PUBLIC_FOLDER_ID"),(String) row.get("FOLDER_NAME"));
             }                
             return publicFolders;
         }catch(Exception ex){
             ex.printStackTrace();
             return null;
         }  
        }             
        
        /**
         * Reads e-mail addresses and mailbox ids together for a comma-separated id list and
         * returns them as two lists under EMAIL_LIST and MAILBOX_ID_LIST. The same index in both
         * lists comes from the same row, which is how callers pair an address with its id. Both
         * keys are added only after the loop, so a pattern mismatch or any query error returns a
         * table with no keys.
         */
        public static Hashtable<String,ArrayList> getMbxEmailIdList(String mailboxIDs) {

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Hashtable<String,ArrayList> retVal = new Hashtable<String,ArrayList>();
        // only a plain comma separated list of numeric ids goes into the query
        if (mailboxIDs == null || !mailboxIDs.matches("[0-9,\\s]+")) {
            return retVal;
        }
        try {
            ArrayList<Object> emailList = new ArrayList<Object>();
            ArrayList<Object> mbxIdList = new ArrayList<Object>();
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT MAILBOX_EMAIL, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN(" + mailboxIDs + ")");
            while (rs.next()) {              
                emailList.add(rs.getString(1));
                mbxIdList.add(rs.getLong(2));
            }
            retVal.put("EMAIL_LIST", emailList);
            retVal.put("MAILBOX_ID_LIST", mbxIdList);            

        } catch (Exception e) {
            e.printStackTrace();
            return retVal;
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }
        return retVal;
    }
        
        /**
         * Maps e-mail addresses to mailbox ids through the organisation's cached address map,
         * whose keys are upper-case addresses, so lookups are case-insensitive. An unknown address
         * adds null, keeping positions aligned with emailList; a null entry in the list throws and
         * returns the ids gathered before it.
         */
        public static ArrayList<Long> getMbxIds(ArrayList<String> emailList,Long orgId){
            ArrayList<Long> retVal = new ArrayList<Long>();
            try{
                Map<String,Long> emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
                Iterator<String> iter = emailList.iterator();
                while(iter.hasNext()){
                    retVal.add(emailIdMap.get(iter.next().toUpperCase()));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return retVal;
        }
        
        /**
         * Converts public folder entry ids into PUBLIC_FOLDER_ID values with one IN query. The
         * result carries no entry ids, so a position in it cannot be matched back to entryIdList.
         * Returns null when nothing matches or on any exception, in the same way as the other
         * getPfIds.
         */
        public static Long[] getPfIds(String[] entryIdList){
            Long[] retVal = null;
            try{
                ArrayList<Long> pfList = new ArrayList<Long>();
                Table pfTable = Table.getTable("PublicFolderProperties");
                SelectQuery sqpf = new SelectQueryImpl(pfTable);
                sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties","PUBLIC_FOLDER_ID"));
                sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties","ENTRYID"));
                
                Criteria c = new Criteria(Column.getColumn("PublicFolderProperties","ENTRYID"),entryIdList,QueryConstants.IN);
                sqpf.setCriteria(c);
                
                DataObject pfDO = CommonUtil.getPersistence().get(sqpf);
                if(pfDO != null){
                    Iterator<Row> iter = pfDO.getRows("PublicFolderProperties");
                    while(iter.hasNext()){
                        Row row = iter.next();
                        pfList.add((Long)row.get("PUBLIC_FOLDER_ID"));
                    }
                }
                if(pfList != null && !pfList.isEmpty()){
                    retVal = pfList.toArray(new Long[pfList.size()]);
                }        
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return retVal;
        }          
}
