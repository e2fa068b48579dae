/*
 * Reads schedule configuration out of the persistence tables and turns it into plain maps for
 * display and editing. getScheduleDetails assembles one schedule by walking Schedule,
 * Scheduled_Task, TaskEngine_Task, Calendar or Periodic, ScheduleInfo, CREDENTIALS, Organizations,
 * GatheringPeriod, ContentKeywords and DataSources rows in that order, throwing when a required
 * row is absent. getSchedulesList builds a lighter Hashtable per schedule and drops schedules it
 * cannot describe. The data-source helpers read a schedule's DataSources row and resolve its
 * comma-separated ID list to names through JDBC, using parseIDList and getPlaceholders to bind the
 * IDs. getLogGatheringPeriodInfo turns a stored range setting into concrete from/to dates, and
 * getString resolves resource-bundle keys stored in schedule names and descriptions.
 */
package com.calvodex.erp.server.scheduler.util;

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
import com.adventnet.taskengine.Scheduler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Holds no fields and keeps no state between calls; every method is static, so callers use it
 * without creating an instance.
 */
public class ScheduledDetails {
	 /**
	  * Returns the configuration of one schedule as a HashMap of display-ready keys, including the
	  * stored password read from CREDENTIALS. Missing Schedule, Scheduled_Task, TaskEngine_Task or
	  * ScheduleInfo rows, or a schedule with neither a Calendar nor a Periodic row, throw an
	  * Exception carrying the same localized no-schedule text; missing credentials,
	  * gathering-period or content-filter rows just leave their keys out. scheduleID must be
	  * non-null: its toString in the second log call runs before the try block, so a null ID fails
	  * with an unprinted NullPointerException.
	  */
	 public static HashMap getScheduleDetails(Long scheduleID) throws Exception
	    {
		 	ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getScheduleDetails Method Begin...");
	    	ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" ScheduleID : "+scheduleID.toString());
	        try{
	        	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	            Persistence persistence= (Persistence)BeanUtil.lookup("Persistence");
	            Row taskRow = null;
	            String taskName= new String();
	
		    	HashMap scheduleDetails = new HashMap();
	    		// The Schedule row must exist; its name and description are passed through
	    		// getString, which treats them as resource-bundle keys.
	    		DataObject scheduleDataObject = persistence.get("Schedule",new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
		        if(scheduleDataObject.size("Schedule")>0){		//No I18N
		        	Row row = scheduleDataObject.getFirstRow("Schedule");		//No I18N
		        	scheduleDetails.put("scheduleID", scheduleID.toString());		//No I18N
		        	scheduleDetails.put("scheduleName",getString(rb,(String)row.get("SCHEDULE_NAME")));	//No i18n
		        	scheduleDetails.put("scheduleDescription",getString(rb,(String)row.get("DESCRIPTION")));	//No i18n
		        	// showEditButton starts true; the one-time branches below can clear it.
		        	scheduleDetails.put("showEditButton", true);
		        }
		        else{
		        	//No Schedule present with the specified Schedule ID
		        	throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
		        }
	    	    // Only the first Scheduled_Task row for the schedule is used, and its TASK_ID must
	    	    // match a TaskEngine_Task row or the method throws.
	    	    DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
		        if(scheduledTaskDataObject.size("Scheduled_Task")>0){		//No I18N
		        	Row scheduledTaskRow = scheduledTaskDataObject.getFirstRow("Scheduled_Task");		//No I18N
		        	Long taskID = (Long)scheduledTaskRow.get("TASK_ID");
		        	DataObject taskDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"),taskID,QueryConstants.EQUAL));
		        	if(taskDataObject.size("TaskEngine_Task")>0){		//No I18N
		        		taskRow = taskDataObject.getFirstRow("TaskEngine_Task");		//No I18N
		        		// taskName keeps the raw engine name, which the later task-specific
		        		// sections compare against; taskNameValue is added only for the ten names
		        		// mapped below, so other tasks get no localized label.
		        		taskName = (String)taskRow.get("TASK_NAME");
		        		scheduleDetails.put("taskName",taskName);
		        		 if(taskName!=null)
				            {
				            	if(taskName.equalsIgnoreCase("Essential Data Gathering") )
				            	{
				            		scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Distribution List Membership"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Mailbox Content"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Public Folder Properties"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Public Folder Content"))
				                {
				                	 scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("OWA Logs"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Mailbox Permission"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Failed OWA Logs"))
				                {
				                	scheduleDetails.put("taskNameValue", rb.getString("erp.admin.taskScheduling.fowa_logs_task_name"));		//No I18N
				                }
				            }
		        	}
		        	else{
		        		//No Task Engine task present for the scheduled task
		        		throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
		        	}
		        	// Both tables are queried up front; when a Calendar row exists the Periodic
		        	// row is ignored.
		        	DataObject calendarDataObject = persistence.get("Calendar",new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
		        	DataObject periodicDataObject = persistence.get("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
		        	Row calendarRow;
		        	if(calendarDataObject.size("Calendar")>0){		//No I18N
		        		calendarRow =  calendarDataObject.getFirstRow("Calendar");		//No I18N
		        		Long timeOfDay = (Long) calendarRow.get("TIME_OF_DAY");		//No I18N
		        		// TIME_OF_DAY is split as a count of seconds: for 34200, hours is
		        		// 34200/60/60 = 9 and minutes is 34200/60%60 = 570%60 = 30, giving 9:30.
		        		Integer hours = new Integer(new Long (timeOfDay/60/60).intValue());
		        		Integer minutes = new Integer(new Long (timeOfDay/60%60).intValue());
		        		scheduleDetails.put("hours", hours);		//No I18n
	        			scheduleDetails.put("minutes", minutes);		//No I18N
		        		String scheduleType = (String)calendarRow.get("REPEAT_FREQUENCY");		//No I18N
		        		Integer skipFrequency = (Integer)calendarRow.get("SKIP_FREQUENCY");		//No I18N
		        			// A REPEAT_FREQUENCY of "None" with no positive skip count is a
		        			// one-time schedule, and the first ScheduleInfo row decides whether it
		        			// is the run-immediately kind. A "None" row with a positive skip
		        			// count, or a frequency not listed below, matches no branch and is
		        			// reported with its stored REPEAT_FREQUENCY text.
		        			if(scheduleType.equalsIgnoreCase("None") && skipFrequency<=0)		//No I18N
			        		{
			        			DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
			        			Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");		//No I18N
			        			Boolean runImmediatelyFlag = false;
			        			if(scheduleInformationRows.hasNext()){
			        				Row tempRow = scheduleInformationRows.next();
			        				runImmediatelyFlag=(Boolean) tempRow.get("RUN_IMMEDIATELY_FLAG");		//No I18N
			        			}
			        			if(runImmediatelyFlag){
			        				scheduleType = "Run Immediately";		//No I18N
			        				scheduleDetails.put("showEditButton", false);
			        			}
			        			else{
			        				// A one-time schedule that already has any Schedule_Audit row
			        				// loses its edit button; one without audit rows keeps
			        				// showEditButton true.
			        				DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),calendarRow.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
				        			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");		//No I18N
				        			if(scheduleAuditRows.hasNext()){
				        				scheduleDetails.put("showEditButton", false);
				        			}

				        			scheduleType = "Only Once";		//No I18N
				                    // The full date is reported only in this one-time case; the
				                    // recurring branches below add at most a day of week or a date
				                    // of month.
				                    scheduleDetails.put("dateOfMonth", (Integer)calendarRow.get("DATE_OF_MONTH"));		//No I18N
				                    // MONTH_OF_YEAR is shifted up by one, so a stored 0 is
				                    // reported as 1 and a stored 11 as 12.
				                    scheduleDetails.put("monthOfYear", new Integer(((Integer)calendarRow.get("MONTH_OF_YEAR"))+1));		//No I18N
				                    scheduleDetails.put("yearOfDecade", (Integer)calendarRow.get("YEAR_OF_DECADE"));		//No I18N
			        			}
			        		}
		                else if(scheduleType.equalsIgnoreCase("Daily") && skipFrequency>0)		//No I18N
		                    {
		                        scheduleType = "Repeat For Every N Days";		//No I18N
		                        // The stored skip count is reported plus one, so SKIP_FREQUENCY 2
		                        // appears as skipFrequency 3 for the "Repeat For Every N Days"
		                        // type.
		                        scheduleDetails.put("skipFrequency", skipFrequency+1);		//No I18N
		                    }
		                    else if(scheduleType.equalsIgnoreCase("Daily") && skipFrequency==0)		//No I18N
		                    {
		                        scheduleType = "Daily";		//No I18N
		                    }
		                    else if(scheduleType.equalsIgnoreCase("Weekly"))		//No I18N
		                    {
		                        scheduleType = "Weekly";		//No I18N
		    	        		// Here dayOfWeek is the stored integer; getSchedulesList instead
		    	        		// turns it into a localized day name.
		    	        		scheduleDetails.put("dayOfWeek", (Integer)calendarRow.get("DAY_OF_WEEK"));		//No I18N
		                    }
		                    else if(scheduleType.equalsIgnoreCase("Monthly"))		//No I18N
		                    {
		                        scheduleType = "Monthly";		//No I18N
		                        scheduleDetails.put("dateOfMonth", (Integer)calendarRow.get("DATE_OF_MONTH"));		//No I18N
		                    }
		                    scheduleDetails.put("scheduleType", scheduleType);		//No I18N
				            // Calendar schedules report their stored TZ column; the periodic
				            // branch below reports the server's default zone ID instead.
				            String timeZone = (String)calendarRow.get("TZ");		//No I18N
				            scheduleDetails.put("timeZone", timeZone);		//No I18N

		        	}
		        	else if(periodicDataObject.size("Periodic")>0){		//No I18N
		        		//Periodic Schedule
						Row periodicRow = periodicDataObject.getRow("Periodic");		//No I18N
						String scheduleType = new String("");
						// For periodic schedules TIME_PERIOD is reported under "hours" whatever
						// the unit, and UNIT_OF_TIME becomes the type. Because skipFrequency is
						// fixed at 0, the test below depends only on the unit: "Hours" with
						// TIME_PERIOD 4 gives scheduleType "Hourly" and hours 4, while another
						// unit value is reported as its own text.
						Integer hours=Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
						Integer minutes=0;
						String repeatFrequency= (String)periodicRow.get("UNIT_OF_TIME");
						Integer skipFrequency=0;
						Integer yearOfDecade=-1;
						Integer monthOfYear=-1;
						Integer dateOfMonth=-1;
						Integer dayOfWeek=-1;
		                scheduleType = repeatFrequency ;
		                if(repeatFrequency.equalsIgnoreCase("Hours") && skipFrequency==0)		//No I18N
		                {
		                    scheduleType = "Hourly";		//No I18N
		                }
		                scheduleDetails.put("scheduleType", scheduleType);		//No I18N
		        		scheduleDetails.put("hours", hours);		//No I18N
		        		scheduleDetails.put("minutes", minutes);		//No I18N
		        		scheduleDetails.put("skipFrequency", skipFrequency);		//No I18N
		    			scheduleDetails.put("yearOfDecade", yearOfDecade);		//No I18N
		    			scheduleDetails.put("monthOfYear", monthOfYear);		//No I18N
		    			scheduleDetails.put("dateOfMonth", dateOfMonth);		//No I18N
		    			scheduleDetails.put("dayOfWeek", dayOfWeek);		//No I18N
		    			scheduleDetails.put("timeZone", TimeZone.getDefault().getID());		//No I18N

		        	}
		        	else{
		            	//No Calendar or Periodic Schedule present with the specified Schedule ID
			        	throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));		
		        	}
		        	// ScheduleInfo is required here; its first row supplies the organization ID,
		        	// the credential ID and the default-credentials flag. A missing CREDENTIALS
		        	// row leaves userName, password and domainName out of the map.
		        	DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
		        	Row scheduleInfoRow;
		        	if(scheduleCredentialDataObject.size("ScheduleInfo")>0){		//No I18N
		        		scheduleInfoRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");		//No I18N
						Long credentialID = (Long)scheduleInfoRow.get("CREDENTIAL_ID");		//No I18N
						DataObject organizationsDataObject = persistence.get("Organizations",new Criteria(Column.getColumn("Organizations","ORG_ID"),scheduleInfoRow.get("ORG_ID"),QueryConstants.EQUAL));		//No I18N
						Row orgRow = organizationsDataObject.getFirstRow("Organizations");		//No I18N
						scheduleDetails.put("defaultCredentialsUsedFlag", scheduleInfoRow.get("DEFAULT_CREDENTIALS_USED"));		//No I18N
						DataObject credentialsDataObject = persistence.get("CREDENTIALS",new Criteria(Column.getColumn("CREDENTIALS","CREDENTIAL_ID"),credentialID,QueryConstants.EQUAL));		//No I18N
			        	if(credentialsDataObject.size("CREDENTIALS")>0){		//No I18N
			        		Row credentialsRow = credentialsDataObject.getFirstRow("CREDENTIALS");		//No I18N
			        		scheduleDetails.put("userName", (String)credentialsRow.get("USER_NAME"));		//No I18N
				        	scheduleDetails.put("password",(String)credentialsRow.get("PASSWORD"));		//No I18N
				        	scheduleDetails.put("domainName", credentialsRow.get("DOMAIN_NAME"));		//No I18N
			        	}

						// organizationName and organizationID come from the Organizations row and
						// are both required by the final check below.
						scheduleDetails.put("organizationName",orgRow.get("ORG_NAME"));		//No I18N
						scheduleDetails.put("organizationID",orgRow.get("ORG_ID"));		//No I18N
		        	}
		        	else{
		        		//No Schedule Info present with the specified Schedule ID
			        	throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));		
		        	}
		        	// Only the three log-gathering task names read a GatheringPeriod row.
		        	// Customize, Yesterday and Today map to themselves, Customize also adding the
		        	// stored dates as yyyy-MM-dd text from java.sql.Date.toString; any other
		        	// RANGE_DATE_TYPE is taken as a day count, so "7" yields rangeDateType "Last N
		        	// Days" with lastNDaysRange "7". No row leaves these keys out.
		        	if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs"))		//No I18N
		        	{
		        		DataObject logGatheringPeriodDataObject = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
		        		Row gatheringPeriodRow;
		        		if(logGatheringPeriodDataObject.size("GatheringPeriod")>0)		//No I18N
		        		{
		        			gatheringPeriodRow = logGatheringPeriodDataObject.getFirstRow("GatheringPeriod");		//No I18N
		        			if(((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Customize"))		//No I18N
		        			{
		        				scheduleDetails.put("rangeDateType", "Customize");		//No I18N
		        				scheduleDetails.put("customRangeDateFrom", ((Date)gatheringPeriodRow.get("FROM_DATE")).toString());		//No I18N
		        				scheduleDetails.put("customRangeDateTo", ((Date)gatheringPeriodRow.get("TO_DATE")).toString());		//No I18N
		        			}	
		        			else if(((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Yesterday"))		//No I18N
		        				scheduleDetails.put("rangeDateType", "Yesterday");		//No I18N
		        			else if(((String)gatheringPeriodRow.get("RANGE_DATE_TYPE")).equalsIgnoreCase("Today"))		//No I18N
		        				scheduleDetails.put("rangeDateType", "Today");		//No I18N
		        			else	
		        			{
		        				scheduleDetails.put("rangeDateType", "Last N Days");		//No I18N
		        				scheduleDetails.put("lastNDaysRange", (String)gatheringPeriodRow.get("RANGE_DATE_TYPE"));		//No I18N
		        			}
		        		}
		        	}
		        	// Content tasks collect their ContentKeywords rows: an "Attachment File Size"
		        	// filter becomes two top-level keys, a later such row overwriting an earlier
		        	// one, and other filters are added to contentFilterList in row order as maps
		        	// of name, relation and value. No rows leave contentFilterList out.
		        	if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content"))		//No I18N
		        	{
		        		DataObject contentGatheringDataObject = persistence.get("ContentKeywords",new Criteria(Column.getColumn("ContentKeywords","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
		        		if(contentGatheringDataObject.size("ContentKeywords")>0)		//No I18N
		        		{
		        			ArrayList filterList = new ArrayList();
		        			java.util.Iterator<Row> it = contentGatheringDataObject.getRows("ContentKeywords");		//No I18N
		        			while(it.hasNext())
		        			{
		        				Row contentRow = it.next();
		        				String filterName = (String)contentRow.get("FILTER_NAME");		//No I18N
		        				if(filterName.equalsIgnoreCase("Attachment File Size"))		//No I18N
		        				{
		        					scheduleDetails.put("attachmentFileSizeRelation", contentRow.get("FILTER_RELATION"));		//No I18N
		        					scheduleDetails.put("attachmentFileSize", contentRow.get("FILTER_VALUE"));		//No I18N
		        				}
		        				else
		        				{
		        					HashMap map = new HashMap();
		        					map.put("filterName", filterName);		//No I18N
		        					map.put("filterRelation", contentRow.get("FILTER_RELATION"));		//No I18N
		        					map.put("filterValue", contentRow.get("FILTER_VALUE"));		//No I18N
		        					filterList.add(map);
		        				}
		        			}
		        			scheduleDetails.put("contentFilterList", filterList);		//No I18N
		        		}
		        	}
		        	// These three helpers each re-read the DataSources row for the schedule; a
		        	// schedule without one gets empty strings, and the names helper returns
		        	// whatever it gathered if its own queries fail.
		        	scheduleDetails.put("dataSourceType", getDataSourceType(scheduleID));		//No I18N
		        	scheduleDetails.put("dataSources", getDataSourcesString(scheduleID));		//No I18N
					scheduleDetails.put("dataSourcesNames", getDataSourcesNamesString(scheduleID));		//No I18N

		        }
		        else{
		        	//No Task present with the specified Schedule ID
		        	throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));		
		        }
		        //Keep the password out of the log
		        HashMap loggedDetails = new HashMap(scheduleDetails);
		        // Only the copy loses its password entry, so the map returned below still carries
		        // the password while the log line omits it.
		        loggedDetails.remove("password");		//No I18N
		        ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetails : "+loggedDetails);
		        ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getScheduleDetails Method End...");
		        // These seven keys must be non-null. A schedule whose DESCRIPTION is null, for
		        // example, passes null into getString, which returns that null after printing the
		        // split failure, so scheduleDescription is null and this failure message is
		        // thrown.
		        if(scheduleDetails.get("scheduleName")==null || scheduleDetails.get("scheduleID")==null ||scheduleDetails.get("scheduleDescription")==null ||
	            		scheduleDetails.get("taskName")==null ||scheduleDetails.get("scheduleType")==null || scheduleDetails.get("organizationName")==null ||
	            		scheduleDetails.get("organizationID")==null)
	            {
	                throw new Exception(rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
	            }
	            else
	            {
	            	//Returns a HashMap that contains the details of the Schedule corresponding to the ScheduleID.
	            	return scheduleDetails;
	            }
	    	}
	    	catch(Exception e){
	    		// Exceptions raised above, including the not-found ones, are printed and rethrown
	    		// unchanged to the caller.
	    		e.printStackTrace();
	    		throw e;
	    	}	
	    }
	    
	     /**
	      * Builds one Hashtable per displayable schedule and catches its own exceptions: a failure
	      * while processing one schedule is printed and that schedule is dropped, and a failure
	      * outside the loop returns the entries built so far. Schedules without a Scheduled_Task
	      * row are also removed from the Scheduler as a side effect of listing.
	      */
	     public static ArrayList<Hashtable> getSchedulesList()
	    {
	        ArrayList<Hashtable> scheduleDetailsList = new ArrayList<Hashtable>();
	
	        try{
	
	            Persistence persistence= (Persistence)BeanUtil.lookup("Persistence");
	            Scheduler scheduler = (Scheduler)BeanUtil.lookup("Scheduler");
	            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
				// Every DEFAULT_SCHEDULE_ID in OrgScheduleInfo, read with a null criteria, is
				// gathered first; an Essential Data Gathering schedule whose ID is in this list is
				// flagged showOnlyEdit.
				DataObject orgScheduleInfoDO = persistence.get("OrgScheduleInfo",(Criteria)null);		//No I18N
	            ArrayList<Long> defaultScheduleIDs = new ArrayList<Long>();
	            if(orgScheduleInfoDO.size("OrgScheduleInfo")>0){		//No I18N
	            	Iterator<Row> rowIterator = orgScheduleInfoDO.getRows("OrgScheduleInfo");		//No I18N
	            	while(rowIterator.hasNext()){
	            		Row row = rowIterator.next();
	            		defaultScheduleIDs.add((Long)row.get("DEFAULT_SCHEDULE_ID"));
	            	}
	            }
	            // Only the ID, name and description columns of Schedule are selected, sorted on
	            // SCHEDULE_ID with the ascending flag set to false.
	            SelectQuery selectQuery = new SelectQueryImpl(new Table("Schedule"));		//No I18N

	            Column idColumn = Column.getColumn("Schedule", "SCHEDULE_ID");				//No I18n
		        Column nameColumn = Column.getColumn("Schedule", "SCHEDULE_NAME");			//No I18n
		        Column descriptionColumn = Column.getColumn("Schedule", "DESCRIPTION");		//No I18n
		        
		        List<Column> colsList=new ArrayList<Column>();
			        
		        colsList.add(idColumn);
		        colsList.add(nameColumn);
		        colsList.add(descriptionColumn);

		        selectQuery.addSelectColumns(colsList);		//No I18

		        SortColumn sortColumn = new SortColumn("Schedule","SCHEDULE_ID",false);		//No I18N

		        selectQuery.addSortColumn(sortColumn);		//No I18N
		        DataObject scheduleDataObject = persistence.get(selectQuery);
				
	        	Iterator<Row> scheduleRowIterator = scheduleDataObject.getRows("Schedule");		//No I18N
	        	while(scheduleRowIterator.hasNext())
	        	{
	        		try
	        		{
	        			Row row = scheduleRowIterator.next();
	        			DataObject scheduledTaskDataObject = persistence.get("Scheduled_Task",new Criteria(Column.getColumn("Scheduled_Task","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
						Iterator<Row> scheduleTaskRows = scheduledTaskDataObject.getRows("Scheduled_Task");		//No I18N
			        	// A schedule with no Scheduled_Task row is removed from the Scheduler and
			        	// skipped, so this read call can change scheduler state.
			        	if(!scheduleTaskRows.hasNext()){
			        		
							//Remove the Schedule from the Scheduler as it is no longer running
			        		scheduler.removeSchedule((Long)row.get("SCHEDULE_ID"));		//No I18N
							ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" Removing The Schedule As It Is No Longer Running. Schedule ID : "+row.get("SCHEDULE_ID"));
							continue;
						}
						DataObject scheduleInformationDataObject = persistence.get("ScheduleInfo",new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
	        			Iterator<Row> scheduleInformationRows = scheduleInformationDataObject.getRows("ScheduleInfo");		//No I18N
	        			// Stays false when the schedule has no ScheduleInfo row; otherwise the
	        			// first row's flag is used.
	        			Boolean runImmediatelyFlag = false;
	        			if(scheduleInformationRows.hasNext()){
	        				Row tempRow = scheduleInformationRows.next();
	        				runImmediatelyFlag=(Boolean) tempRow.get("RUN_IMMEDIATELY_FLAG");		//No I18N
	        			}
	                    // Hashtable rejects null values, so a null put into it from a column or
	                    // from getString throws NullPointerException, which the per-schedule catch
	                    // turns into skipping this schedule.
	                    Hashtable scheduleDetails = new Hashtable();
			        	scheduleDetails.put("scheduleID", row.get("SCHEDULE_ID"));		//No I18N
			        	scheduleDetails.put("scheduleName",getString(rb,(String)row.get("SCHEDULE_NAME")));		//No I18N
			        	scheduleDetails.put("scheduleDescription",getString(rb,(String)row.get("DESCRIPTION")));		//No I18N
			        	// showConfigOption starts true and is cleared for run-immediately
			        	// schedules or one-time schedules with audit rows; showOnlyEdit starts
			        	// false.
			        	scheduleDetails.put("showConfigOption",true);		//No I18N
			        	scheduleDetails.put("showOnlyEdit", false);		//No I18N
	                    Row scheduleTaskRow = scheduleTaskRows.next();
						Long taskID = (Long)scheduleTaskRow.get("TASK_ID");
						DataObject taskDataObject = persistence.get("TaskEngine_Task",new Criteria(Column.getColumn("TaskEngine_Task","TASK_ID"),taskID,QueryConstants.EQUAL));		//No I18N
			        	Iterator<Row> taskRows = taskDataObject.getRows("TaskEngine_Task");		//No I18N
			        	if(taskRows.hasNext()){
			        		Row taskRow = taskRows.next();
		        			String taskName = (String)taskRow.get("TASK_NAME");
	                		// The built-in task names listed here are hidden, and the final else
	                		// hides any other name not mapped to a label, so only the ten mapped
	                		// names reach the list. If no TaskEngine_Task row is found, processing
	                		// continues without a taskName key.
	                		if(taskName.equalsIgnoreCase("Cleanup Task") || taskName.equalsIgnoreCase("ADUsersGathering Task") || taskName.equalsIgnoreCase("archive-task1") || taskName.equalsIgnoreCase("ReportScheduling") || taskName.equalsIgnoreCase("synchronizerTask") || taskName.equalsIgnoreCase("logClearanceTask") || taskName.equalsIgnoreCase("FWBackupTask")|| taskName.equalsIgnoreCase("ERP WeeklyScheduler")){
	                			continue;
	                		}else if(taskName!=null){
				            	if(taskName.equalsIgnoreCase("Essential Data Gathering") )		//No I18N
				            	{
				            		scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.essential_data_gathering_task_name"));		//No I18N 
				            		if(defaultScheduleIDs.contains((Long)row.get("SCHEDULE_ID")))
				            			scheduleDetails.put("showOnlyEdit", true);		//No I18N
				                } else if(taskName.equalsIgnoreCase("Distribution List Membership"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.distribution_membership_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Mailbox Account Properties"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Mailbox Content"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_content_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Public Folder Properties"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_properties_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Public Folder Content"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.public_folder_content_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Message Tracking Logs"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.message_tracking_logs_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("OWA Logs"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.owa_logs_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Mailbox Permission"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.mailbox_permission_task_name"));		//No I18N
				                } else if(taskName.equalsIgnoreCase("Failed OWA Logs"))		//No I18N
				                {
				                	scheduleDetails.put("taskName", rb.getString("erp.admin.taskScheduling.fowa_logs_task_name"));		//No I18N
					        	} else
					        	{
					        		//Tasks not listed here are not shown
					        		continue;
					        	}
	                		}
			        	}
						// Calendar rows take precedence over Periodic rows, and a schedule with
						// neither is skipped further down.
						DataObject calendarDataObject = persistence.get("Calendar",new Criteria(Column.getColumn("Calendar","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
						Iterator<Row> caledarRows = calendarDataObject.getRows("Calendar");		//No I18N
			        	DataObject periodicDataObject = persistence.get("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
			        	Iterator<Row> periodicRows = periodicDataObject.getRows("Periodic");		//No I18N

						if(caledarRows.hasNext())
						{
							Row calendarRow = caledarRows.next();
			                String scheduleType = new String("");
	                		Long timeOfDay = (Long) calendarRow.get("TIME_OF_DAY");		//No I18N
	                		// Same seconds split as in getScheduleDetails: TIME_OF_DAY 3660 gives
	                		// hours 3660/3600 = 1 and minutes 61%60 = 1.
	                		Integer hours = new Integer(new Long ((timeOfDay)/60/60).intValue());
	                		Integer minutes = new Integer(new Long ((timeOfDay)/60%60).intValue());
	                		String repeatFrequency = (String)calendarRow.get("REPEAT_FREQUENCY");		//No I18N
	                		Integer skipFrequency = (Integer)calendarRow.get("SKIP_FREQUENCY");		//No I18N
	                		// Here the date fields are reported whatever the frequency, and
	                		// MONTH_OF_YEAR is shifted up by one as in getScheduleDetails.
	                		Integer yearOfDecade = (Integer)calendarRow.get("YEAR_OF_DECADE");		//No I18N
	                		Integer monthOfYear = ((Integer)calendarRow.get("MONTH_OF_YEAR"))+1;		//No I18N
	                		Integer dateOfMonth = (Integer)calendarRow.get("DATE_OF_MONTH");		//No I18N
	                		// DAY_OF_WEEK indexes this array from 1, so 1 gives the Sunday text
	                		// and 7 the Saturday text; 0 or a negative value leaves dayOfWeek
	                		// empty, and a value above 7 throws an index exception that skips the
	                		// schedule.
	                		String dayValues[] = {rb.getString("erp.admin.taskScheduling.sunday_text"),rb.getString("erp.admin.taskScheduling.monday_text"),rb.getString("erp.admin.taskScheduling.tuesday_text"),rb.getString("erp.admin.taskScheduling.wednesday_text"),rb.getString("erp.admin.taskScheduling.thursday_text"),rb.getString("erp.admin.taskScheduling.friday_text"),rb.getString("erp.admin.taskScheduling.saturday_text")};
			                String dayOfWeek = new String();
	                		Integer dayOfWeekInteger = (Integer)calendarRow.get("DAY_OF_WEEK");		//No I18N
			                if(dayOfWeekInteger>0)
	                		{
	                			dayOfWeek = dayValues[dayOfWeekInteger-1];
	                		}
		                    scheduleType = repeatFrequency;
			        		// Unlike getScheduleDetails, this chain does not test SKIP_FREQUENCY
			        		// for "None", and the run-immediately test comes last: a "None"
			        		// schedule with the flag set falls through the Daily, Weekly and
			        		// Monthly tests to "Run Immediately". A "Daily" schedule with a
			        		// negative skip count matches no branch and keeps the stored text.
			        		if(repeatFrequency.equalsIgnoreCase("None") && !runImmediatelyFlag)		//No I18N
			        		{
			        			scheduleType = "Only Once";		//No I18N
			        			// Any audit row hides the configuration option for a one-time
			        			// schedule.
			        			DataObject scheduleAuditDataObject = persistence.get("Schedule_Audit",new Criteria(Column.getColumn("Schedule_Audit","SCHEDULE_ID"),row.get("SCHEDULE_ID"),QueryConstants.EQUAL));		//No I18N
			        			Iterator<Row> scheduleAuditRows = scheduleAuditDataObject.getRows("Schedule_Audit");		//No I18N
			        			if(scheduleAuditRows.hasNext()){
			        				scheduleDetails.put("showConfigOption", false);
			        			}
			        		}
		                    else if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency>0)		//No I18N
		                    {
		                        scheduleType = "Repeat For Every N Days";		//No I18N
		                        // Reported plus one, as in getScheduleDetails: a stored 1 shows as
		                        // 2.
		                        skipFrequency = skipFrequency+1;
		                    }
		                    else if(repeatFrequency.equalsIgnoreCase("Daily") && skipFrequency==0)		//No I18N
		                    {
		                        scheduleType = "Daily";		//No I18N
		                    }
		                    else if(repeatFrequency.equalsIgnoreCase("Weekly"))		//No I18N
		                    {
		                        scheduleType = "Weekly";		//No I18N
		                    }
		                    else if(repeatFrequency.equalsIgnoreCase("Monthly"))		//No I18N
		                    {
		                        scheduleType = "Monthly";		//No I18N
		                    }
		                    else if(runImmediatelyFlag)		//No I18N
		                    {
		                    	scheduleType = "Run Immediately";		//No I18N
			        			scheduleDetails.put("showConfigOption", false);
		                    }
			            	scheduleDetails.put("scheduleType", scheduleType);		//No I18N
				        	scheduleDetails.put("hours", hours);		//No I18N
				        	scheduleDetails.put("minutes", minutes);		//No I18N
				        	scheduleDetails.put("skipFrequency", skipFrequency);		//No I18N
			    			scheduleDetails.put("yearOfDecade", yearOfDecade);		//No I18N
			    			scheduleDetails.put("monthOfYear", monthOfYear);		//No I18N
			    			scheduleDetails.put("dateOfMonth", dateOfMonth);		//No I18N
			    			scheduleDetails.put("dayOfWeek", dayOfWeek);		//No I18N
				            String timeZone = (String)calendarRow.get("TZ");		//No I18N
				            scheduleDetails.put("timeZone", timeZone);		//No I18N
			    		
						}
						else if(periodicRows.hasNext())
						{
							//Periodic Schedule
							Row periodicRow = periodicRows.next();
					        String scheduleType = new String("");
			        		// Periodic schedules report TIME_PERIOD as hours, the unit as the type
			        		// ("Hourly" for "Hours"), -1 for the date fields, an empty day name
			        		// and the server's default time zone.
			        		int hours=Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
			        		int minutes=0;
			        		String repeatFrequency= (String)periodicRow.get("UNIT_OF_TIME");
				            int skipFrequency=0;
				            int yearOfDecade=-1;
				            int monthOfYear=-1;
				            int dateOfMonth=-1;
						    String dayOfWeek = new String();
						    scheduleType = repeatFrequency ;
			                if(repeatFrequency.equalsIgnoreCase("Hours") && skipFrequency==0)		//No I18N
			                {
			                    scheduleType = "Hourly";		//No I18N
			                }
	                    	scheduleDetails.put("scheduleType", scheduleType);		//No I18N
			        		scheduleDetails.put("hours", hours);		//No I18N
			        		scheduleDetails.put("minutes", minutes);		//No I18N
			        		scheduleDetails.put("skipFrequency", skipFrequency);		//No I18N
			    			scheduleDetails.put("yearOfDecade", yearOfDecade);		//No I18N
			    			scheduleDetails.put("monthOfYear", monthOfYear);		//No I18N
			    			scheduleDetails.put("dateOfMonth", dateOfMonth);		//No I18N
			    			scheduleDetails.put("dayOfWeek", dayOfWeek);		//No I18N
			    			scheduleDetails.put("timeZone", TimeZone.getDefault().getID());		//No I18N
			    		
						}
						else{
							continue;
						}
						
				    	// Status code 3 reports "enabled" and 4 reports "disabled"; other codes
				    	// leave enableStatus out. The status is fetched a second time when the
				    	// first result is not 3.
				    	if(ScheduleStatus.getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID"))==3){
				    		scheduleDetails.put("enableStatus", "enabled");
				    	}else if(ScheduleStatus.getEnableDisableScheduleStatus((Long)row.get("SCHEDULE_ID"))==4){
				    		scheduleDetails.put("enableStatus", "disabled");
				    	}
				    			    	

				    	// Collects server names for the schedule: GatheringServers rows are
				    	// inner-joined to Task_Input on INSTANCE_ID, restricted to this schedule's
				    	// Task_Input rows, and each SERVER_ID is then looked up in Servers with
				    	// ADMIN_ENABLED true, so disabled servers are left out.
				    	SelectQuery sq = new SelectQueryImpl(new Table("GatheringServers"));		//No I18N
				    	Column column = Column.getColumn("GatheringServers", "*");		//No I18N
				    	ArrayList<Column> columnList = new ArrayList<Column>();
				    	columnList.add(column);
				    	sq.addSelectColumns(columnList);
				    	Criteria criteria1 = new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), Column.getColumn("Task_Input", "INSTANCE_ID"), QueryConstants.EQUAL);		//No I18N
						Criteria criteria2 = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID"), row.get("SCHEDULE_ID"), QueryConstants.EQUAL);		//No I18N
						Join join = new Join("GatheringServers", "Task_Input", criteria2.and(criteria1), Join.INNER_JOIN);		//No I18N
						sq.addJoin(join);
						DataObject sourcesDataObject = persistence.get(sq);
			        	Iterator<Row> sourcesRowIterator = sourcesDataObject.getRows("GatheringServers");		//No I18N
			        	String sources = new String("");

			        	while(sourcesRowIterator.hasNext()){
			        		Row gatheringServerRow = sourcesRowIterator.next();
			        		Long serverID = (Long)gatheringServerRow.get("SERVER_ID");		//No I18N
							Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, QueryConstants.EQUAL);		//No I18N
							c = c.and(new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), true, QueryConstants.EQUAL));		//No I18N
		                    DataObject serversDataObject = persistence.get("Servers",c);
			                Iterator<Row> serversRowIterator = serversDataObject.getRows("Servers");		//No I18N
			                while(serversRowIterator.hasNext()){
			                    Row serverRow = serversRowIterator.next();
			                    sources = sources + (String)serverRow.get("SERVER_NAME") + ",";		//No I18N
			                }
			        	}
			        	// Drops the trailing comma added by the loop: "EX1,EX2," becomes
			        	// "EX1,EX2"; when no enabled server is found the string stays empty.
			        	if(sources.length()>2){
			        		sources = sources.substring(0,sources.length()-1);
			        	}
			        	scheduleDetails.put("sources",sources);		//No I18N
	                    scheduleDetailsList.add(scheduleDetails);
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        	}
	        	
	        } catch(Exception e){
	        	e.printStackTrace();
	        }
	        
	        
	        ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" scheduleDetailsList : "+scheduleDetailsList);
			return scheduleDetailsList;
	    }
	 	/**
	 	 * Returns DATA_SOURCE_TYPE from the first DataSources row for the schedule, or an empty
	 	 * string when there is no row.
	 	 */
	 	public static String getDataSourceType(Long scheduleID)throws Exception{
		 	ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourceType Method End...");
			String dataSourceType = "";
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataSourcesDO = persistence.get("DataSources",new Criteria(Column.getColumn("DataSources","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
			if(dataSourcesDO.size("DataSources")>0){		//No I18N
				Row dataSourcesRow = dataSourcesDO.getFirstRow("DataSources");		//No I18N
				dataSourceType = (String)dataSourcesRow.get("DATA_SOURCE_TYPE");
			}
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" dataSourceType : "+dataSourceType);
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourceType Method End...");
			return dataSourceType;
		}
		
		
		/**
		 * Returns the raw DATA_SOURCES text of the first DataSources row, the comma-separated ID
		 * list that the names helpers parse, or an empty string when the schedule has no row.
		 */
		public static String getDataSourcesString(Long scheduleID)throws Exception{
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesString Method Begin...");
			String dataSources = "";
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataSourcesDO = persistence.get("DataSources",new Criteria(Column.getColumn("DataSources","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));		//No I18N
			if(dataSourcesDO.size("DataSources")>0){		//No I18N
				Row dataSourcesRow = dataSourcesDO.getFirstRow("DataSources");		//No I18N
				dataSources = (String)dataSourcesRow.get("DATA_SOURCES");
			}
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" dataSources : "+dataSources);
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesString Method End...");
			return dataSources;
		}
		
		/**
		 * Resolves the schedule's data-source IDs to display names joined by commas. The type
		 * column picks the table and name column, the IDs are bound into an IN list, and names are
		 * concatenated in result order. No DataSources row, an unrecognised type, or an exception
		 * inside the query block yields the names gathered so far, possibly an empty string; such
		 * exceptions are printed, not thrown.
		 */
		public static String getDataSourcesNamesString(Long scheduleID)throws Exception{
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesNamesString Method Begin...");
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();	
			Connection conn = null;
			Statement stmt = null;
			String dataSourcesNames = "";		//No I18N
			ResultSet rs = null;
			ResultSet namesResultSet = null;
			try{
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
			
				// scheduleID is a Long, so the concatenated criteria is just its decimal digits.
				rs = stmt.executeQuery("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID="+scheduleID.toString());		//No I18N
				
				String dataSourcesType = "";		//No I18N
				String dataSourcesString = "";		//No I18N
				if(rs.next())
				{
					dataSourcesString = rs.getString(1);
					dataSourcesType = rs.getString(2);
					// Example: DATA_SOURCES "12,7" becomes IDs [12, 7] and placeholders "?,?", one
					// marker per bound ID.
					List<Long> dataSourceIDs = parseIDList(dataSourcesString);
					String idPlaceholders = getPlaceholders(dataSourceIDs.size());
					String sqlQuery = "";		//No I18N
					if(dataSourcesType.equalsIgnoreCase("mailboxes"))		//No I18N
					{
						sqlQuery = new String("SELECT MAILBOX_DISPLAY_NAME FROM Mailbox WHERE MAILBOX_ID IN("+idPlaceholders+")");		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("publicfolders"))		//No I18N
					{
						sqlQuery = new String("SELECT FOLDER_NAME FROM PublicFolderProperties WHERE PUBLIC_FOLDER_ID IN("+idPlaceholders+")");		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("mailboxstores"))		//No I18N
					{
						sqlQuery = new String("SELECT PRIVATE_STORE_NAME FROM PrivateStores WHERE PRIVATE_STORE_ID IN("+idPlaceholders+")");		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("servers") || dataSourcesType.equalsIgnoreCase("mailboxservers"))		//No I18N
					{
						// The ADMIN_ENABLED literal comes from the query generator so it matches
						// the database's boolean syntax; disabled servers contribute no name.
						sqlQuery = new String("SELECT SERVER_NAME FROM Servers WHERE SERVER_ID IN("+idPlaceholders+") AND ADMIN_ENABLED = "+qr.getDBBooleanValue("true"));		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("administrativegroups"))		//No I18N
					{
						sqlQuery = new String("SELECT ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+idPlaceholders+")");		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("routinggroups"))		//No I18N
					{
						sqlQuery = new String("SELECT ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+idPlaceholders+")");		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("organizationalunits"))		//No I18N
					{
						sqlQuery = new String("SELECT NAME FROM OrganizationalUnits  WHERE OU_ID IN("+idPlaceholders+")");		//No I18N
					}
					namesResultSet = null;
					// An empty sqlQuery means the type was not recognised, so no second query runs
					// and the result stays empty.
					if(!sqlQuery.equalsIgnoreCase("")){
						// The plain statement is closed and stmt re-pointed at the prepared
						// statement so the finally block closes the statement still in use. Under
						// JDBC rules closing it also closes rs, whose single row has already been
						// read.
						stmt.close();
						PreparedStatement namesStmt = conn.prepareStatement(sqlQuery);
						stmt = namesStmt;
						for(int i=0;i<dataSourceIDs.size();i++)
						{
							// JDBC parameters are 1-based, so the ID at list index i fills
							// placeholder i+1.
							namesStmt.setLong(i+1, dataSourceIDs.get(i));
						}
						namesResultSet = namesStmt.executeQuery();
					}
					if(namesResultSet!=null)
					{
						// The first name is added bare and later ones are prefixed with a comma,
						// so names A, B, C give "A,B,C" with no trailing comma.
						if(namesResultSet.next())
						{
							dataSourcesNames = dataSourcesNames + namesResultSet.getString(1);
						}
						while(namesResultSet.next())
						{
							dataSourcesNames = dataSourcesNames+","+namesResultSet.getString(1);		//No I18N
						}
					}
				}
			}catch(Exception e)
			{
				// Returning here still runs the finally block first, but skips the two log lines
				// after it.
				e.printStackTrace();
				return dataSourcesNames;
			}
			finally
			{
				try{
					// rs is closed on its own because the DBUtil close call below receives only
					// the names result set, the current statement and the connection.
					if (rs != null) rs.close();
				}
				catch (Exception ex)
				{
					rs=null;
					ex.printStackTrace();
				}
				DBUtil.safeClose(namesResultSet,stmt,conn);
			}
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" dataSourcesNames : "+dataSourcesNames);
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesNamesString Method End...");
			return dataSourcesNames;
		}
		
		/**
		 * Returns chosen Servers columns for the server linked to a task instance through
		 * GatheringServers. The map starts with defaults (empty strings, Boolean.FALSE for
		 * HAS_PUBLIC_FOLDER, null ORG_ID) that remain when no server matches; when several match,
		 * the first row returned supplies the values.
		 */
		public static HashMap getTaskInstanceServerInfo(Long taskInstanceID)throws Exception{
			Persistence persistence = CommonUtil.getPersistence();
			HashMap columnValueTable = new HashMap();
			columnValueTable.put("SERVER_ID","");		//No I18N
			columnValueTable.put("SERVER_LEGACY_EXCH_DN","");		//No I18N
			columnValueTable.put("SERVER_NAME","");		//No I18N
			columnValueTable.put("SERVER_VERSION","");		//No I18N
			columnValueTable.put("UPDATED_MSG_LOG_PATH","");		//No I18N
			columnValueTable.put("UPDATED_IIS_LOG_PATH","");		//No I18N
			columnValueTable.put("SERVER_DN","");		//No I18N
			columnValueTable.put("HAS_PUBLIC_FOLDER",Boolean.FALSE);		//No I18N
			columnValueTable.put("STATUS","");		//No I18N
			columnValueTable.put("ORG_ID",null);		//No I18N
			SelectQuery sq = new SelectQueryImpl(new Table("Servers"));
			// The map's keys double as the selected column names, so adding a key above both
			// selects that Servers column and returns its value.
			Iterator columns = columnValueTable.keySet().iterator();
			while(columns.hasNext())
			{
				String column = (String) columns.next();
				Column col = Column.getColumn("Servers", column);
				sq.addSelectColumn(col);
			}
			// Servers is inner-joined to GatheringServers on SERVER_ID, and the instance filter is
			// set as the query's own criteria.
			Criteria criteria1 = new Criteria(Column.getColumn("Servers","SERVER_ID"),Column.getColumn("GatheringServers","SERVER_ID"),QueryConstants.EQUAL);
			Criteria criteria2 = new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),taskInstanceID,QueryConstants.EQUAL);
			Join join = new Join("Servers","GatheringServers",criteria1,Join.INNER_JOIN);
			sq.setCriteria(criteria2);
			sq.addJoin(join);
			DataObject serversDataObject = persistence.get(sq);
			Iterator<Row> serversRows = serversDataObject.getRows("Servers");
			if(serversRows.hasNext())
			{
				Row row = serversRows.next();
				columns = columnValueTable.keySet().iterator();
				while(columns.hasNext())
				{
					String column = (String) columns.next();
					// Replacing the value of an existing key is not a structural change to a
					// HashMap, so putting while iterating its key set does not throw
					// ConcurrentModificationException. A null column value replaces the default
					// with null.
					columnValueTable.put(column,row.get(column));
				}
			}
			return columnValueTable;
		}
		
		/**
		 * Turns a schedule's GatheringPeriod setting into a two-element list [fromDate, toDate] of
		 * java.sql.Date values, with calculated dates taken as GMT calendar days. Both entries are
		 * null when the schedule has no GatheringPeriod row. A RANGE_DATE_TYPE that is none of the
		 * named values and not an integer makes Integer.valueOf throw NumberFormatException out of
		 * the method.
		 */
		public static ArrayList<Date> getLogGatheringPeriodInfo(Long scheduleID)throws Exception{
			Persistence persistence = CommonUtil.getPersistence();
			Date fromDate = null;
			Date toDate = null;
			ArrayList<Date> gatheringPeriodList = new ArrayList<Date>();
			DataObject gatheringPeriodDO = persistence.get("GatheringPeriod",new Criteria(Column.getColumn("GatheringPeriod","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
			Iterator<Row> gatheringPeriodRows = gatheringPeriodDO.getRows("GatheringPeriod");
			if(gatheringPeriodRows.hasNext())
			{
				Row row = gatheringPeriodRows.next();
				String rangeDateType = (String)row.get("RANGE_DATE_TYPE");
				if(rangeDateType.equalsIgnoreCase("Yesterday")) {
					String DATE_FORMAT = new String("yyyy-MM-dd");		//No I18N
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
					// The formatter's GMT zone decides which calendar day is written, whichever
					// Calendar branch below is taken.
					simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));		//No I18N
					Calendar calendar=null;
					// Both branches start at the current instant and step back one day; they
					// differ only in the zone used for the date arithmetic, GMT when the default
					// zone is ahead of GMT and the default zone otherwise.
					if(TimeZone.getDefault().getOffset(System.currentTimeMillis())>0)
					{
						calendar= Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
						calendar.add(Calendar.DATE, -1);	
					}
					else
					{
						calendar = Calendar.getInstance();
						calendar.add(Calendar.DATE, -1);
					}
						// Yesterday covers a single day, so fromDate and toDate are the same date,
						// the GMT day before the current one.
						fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
						toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
				}
				else if(rangeDateType.equalsIgnoreCase("Today"))		//No I18N
				{
					// For "Today", a periodic schedule measured in "Hours" pulls the start back by
					// its TIME_PERIOD; with no such row hours stays 0 and both ends are today's
					// GMT date.
					DataObject periodicDO = persistence.get("Periodic",new Criteria(Column.getColumn("Periodic","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
					Row periodicRow = periodicDO.getRow("Periodic");
					int hours=0;
					// The unit text is matched exactly here, unlike the case-insensitive tests
					// elsewhere in the class.
					if(periodicRow != null && periodicRow.get("UNIT_OF_TIME").equals("Hours"))
					{
						hours=Integer.parseInt(periodicRow.get("TIME_PERIOD").toString());
					}
					String DATE_FORMAT = new String("yyyy-MM-dd");		//No I18N
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
					simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));		//No I18N
					Calendar from = null;
					Calendar to = null;
					if(TimeZone.getDefault().getOffset(System.currentTimeMillis())>0) {
						from = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
						to = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
						from.add(Calendar.HOUR_OF_DAY, -hours);	
					}
					else
					{ 
						from = Calendar.getInstance();
						to =Calendar.getInstance();
						from.add(Calendar.HOUR_OF_DAY, -hours);
					} 
					// Example: at 02:00 GMT with TIME_PERIOD 6, from is 20:00 on the previous GMT
					// day, so fromDate is the previous date and toDate the current one.
					fromDate = Date.valueOf(simpleDateFormat.format(from.getTime()));
					toDate = Date.valueOf(simpleDateFormat.format(to.getTime()));  
				}
				else if(rangeDateType.equalsIgnoreCase("Customize"))		//No I18N
				{
					// Customize returns the stored FROM_DATE and TO_DATE as they are, without any
					// calculation.
					fromDate = (Date)row.get("FROM_DATE");
					toDate = (Date)row.get("TO_DATE");
				}
				else	
				{
					// Any other value is a day count whose absolute value is used, so "7" and "-7"
					// give the same range.
					Integer lastNDaysRange = Integer.valueOf(rangeDateType);
					String DATE_FORMAT = new String("yyyy-MM-dd");		//No I18N
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
					simpleDateFormat.setTimeZone(new SimpleTimeZone(0,"GMT"));		//No I18N
					Calendar calendar=null;
						if(TimeZone.getDefault().getOffset(System.currentTimeMillis())>0)
						{
							calendar= Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
							calendar.add(Calendar.DATE, -1);
							toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));	
							// The range ends yesterday: with N = 7, toDate is one day back and
							// fromDate a further 6 days back, so seven dates are covered
							// inclusive.
							calendar.add(Calendar.DATE, -(Math.abs(lastNDaysRange)-1));
							fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
						}
						else
						{  
							calendar = Calendar.getInstance();
							calendar.add(Calendar.DATE, -1);
							toDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));   
							calendar.add(Calendar.DATE, -(Math.abs(lastNDaysRange)-1));
							fromDate = Date.valueOf(simpleDateFormat.format(calendar.getTime()));
						} 
				}
			}
			// Both values are added even when null, so callers receive exactly two entries.
			gatheringPeriodList.add(fromDate);
			gatheringPeriodList.add(toDate);
			
			return gatheringPeriodList;
		}
		
		/**
		 * Like getDataSourcesNamesString but returns a JSONObject mapping each ID, as a string, to
		 * its name, and handles only the servers/mailboxservers, administrativegroups and
		 * routinggroups types; other types give an empty object. Exceptions inside the query block
		 * are printed and the object built so far is returned.
		 */
		public static JSONObject getDataSourceIdNamesString(Long scheduleID)throws Exception{
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesNamesString Method Begin...");
			QueryGenerator qr = QueryGeneratorFactory.getInstance().getQueryGenerator();	
			Connection conn = null;
			Statement stmt = null;
			JSONObject dataSourcesNames = new JSONObject();		//No I18N
			ResultSet rs = null;
			ResultSet namesResultSet = null;
			try{
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
			
				rs = stmt.executeQuery("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID="+scheduleID.toString());		//No I18N
				
				String dataSourcesType = "";		//No I18N
				String dataSourcesString = "";		//No I18N
				if(rs.next())
				{
					dataSourcesString = rs.getString(1);
					dataSourcesType = rs.getString(2);
					List<Long> dataSourceIDs = parseIDList(dataSourcesString);
					String idPlaceholders = getPlaceholders(dataSourceIDs.size());
					String sqlQuery = "";		//No I18N
					// The ADMIN_ENABLED filter drops disabled servers, so their IDs are absent
					// from the resulting object.
					if(dataSourcesType.equalsIgnoreCase("servers") || dataSourcesType.equalsIgnoreCase("mailboxservers"))		//No I18N
					{
						sqlQuery = new String("SELECT SERVER_ID,SERVER_NAME FROM Servers WHERE SERVER_ID IN("+idPlaceholders+") AND ADMIN_ENABLED = "+qr.getDBBooleanValue("true"));		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("administrativegroups"))		//No I18N
					{
						sqlQuery = new String("SELECT ADMIN_ID,ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+idPlaceholders+")");		//No I18N
					}
					else if(dataSourcesType.equalsIgnoreCase("routinggroups"))		//No I18N
					{
						sqlQuery = new String("SELECT ROUTE_ID,ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+idPlaceholders+")");		//No I18N
					}
					namesResultSet = null;
					if(!sqlQuery.equalsIgnoreCase("")){
						// Same statement swap as in getDataSourcesNamesString, so the finally
						// block closes the prepared statement.
						stmt.close();
						PreparedStatement namesStmt = conn.prepareStatement(sqlQuery);
						stmt = namesStmt;
						for(int i=0;i<dataSourceIDs.size();i++)
						{
							namesStmt.setLong(i+1, dataSourceIDs.get(i));
						}
						namesResultSet = namesStmt.executeQuery();
					}
					if(namesResultSet!=null)
					{
						while(namesResultSet.next())
						{
							// Column 1 is the ID and column 2 the name; JSONObject.put replaces an
							// existing key, so a repeated ID keeps the last name read.
							dataSourcesNames.put(namesResultSet.getString(1), namesResultSet.getString(2));
						}
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				return dataSourcesNames;
			}
			finally
			{
				try{
					if (rs != null) rs.close();
				}
				catch (Exception ex)
				{
					rs=null;
					ex.printStackTrace();
				}
				DBUtil.safeClose(namesResultSet,stmt,conn);
			}
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" dataSourcesNames : "+dataSourcesNames);
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesNamesString Method End...");
			return dataSourcesNames;
		}

		/**
		 * Splits a comma-separated ID string, trimming each piece and skipping blanks: " 12, 7,,3
		 * " gives [12, 7, 3], and null gives an empty list. A non-numeric piece throws
		 * NumberFormatException to the caller, where the names helpers print it and return their
		 * current result.
		 */
		private static List<Long> parseIDList(String ids)
		{
			List<Long> idList = new ArrayList<Long>();
			if(ids != null)
			{
				for(String id : ids.split(","))
				{
					if(id.trim().length() > 0)
					{
						idList.add(Long.valueOf(id.trim()));
					}
				}
			}
			return idList;
		}

		/**
		 * Builds the bind-marker list for a SQL IN clause: 3 gives "?,?,?", and 0 or less gives an
		 * empty string. The count must match the number of IDs bound afterwards.
		 */
		private static String getPlaceholders(int count)
		{
			StringBuilder placeholders = new StringBuilder();
			for(int i=0;i<count;i++)
			{
				if(i > 0)
				{
					placeholders.append(",");
				}
				placeholders.append("?");
			}
			return placeholders.toString();
		}

		/**
		 * Resolves a stored name made of resource-bundle keys joined by hyphens into localized
		 * text joined by " - ". If any piece is not a key in the bundle, or name is null, the
		 * exception is printed and name is returned unchanged.
		 */
		public static String getString(ResourceBundle rb, String name)
		{
			String processedName = "";
			try{
				// Example: "key.a - key.b" splits into "key.a " and " key.b", each trimmed and
				// looked up, giving "Text A - Text B"; a single key gives just its text. A hyphen
				// inside a key splits it too, so keys stored here must not contain one.
				String[] temp = name.split("-");
				for(int i=0;i<temp.length;i++)
				{
					if(i==0)
					{
						processedName =	rb.getString(temp[i].trim());
					}
					else
					{
						processedName = processedName + " - "+rb.getString(temp[i].trim());
					}
				}
				return processedName;
			}catch(Exception e)
			{
				e.printStackTrace();
				return name;
			}
		}
}
