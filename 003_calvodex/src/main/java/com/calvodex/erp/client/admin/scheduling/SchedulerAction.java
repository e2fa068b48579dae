/*
 * Runs the Struts dispatch action behind the task-scheduling admin pages. Each public method
 * serves one request: it reads request parameters or the SchedulerBean form, calls the scheduler
 * utility classes and returns a named forward. createSchedule and updateSchedule turn the form
 * into two Hashtables, one for timing and one for the gathering task, and pass them to the
 * scheduler class picked by task name. updateSchedule spans two requests: a load with no action
 * fills the form and keeps the saved password in the session, and a later "Update" submit reads it
 * back. The instant-task, flag and alert-mail methods return null and write their own response or
 * none.
 */
package com.calvodex.erp.client.admin.scheduling;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.ContentScheduler;
import com.calvodex.erp.server.scheduler.util.LogScheduler;
import com.calvodex.erp.server.scheduler.util.MapiPropertiesScheduler;
import com.calvodex.erp.server.scheduler.util.PermissionScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.scheduler.util.SchedulerHistory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction runs one of these methods per request, chosen by the request parameter set in the
 * Struts mapping. Most handlers catch their own exceptions and report the message through the
 * "Status" request attribute instead of letting it reach the container.
 */
public class SchedulerAction extends DispatchAction{
	/**
	 * Shared named logger. The long runs of CONFIG-level lines below print form values only when
	 * this logger allows CONFIG or finer, and none of them print the password.
	 */
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Fills the list page with the schedules list and the stored ALERT_MAIL_ID parameter, which
	 * updateAlertMailId writes. A failure still forwards to the list page, with the error in
	 * Status and possibly neither attribute set.
	 */
	public ActionForward getSchedulesList (ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{				
			request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());
			request.setAttribute("alertMailId", CommonUtil.getSymParameter("ALERT_MAIL_ID"));
		}catch(Exception e){
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
		}
		return mapping.findForward("schedulerList");
	}
	
	/**
	 * Shows one schedule. With no scheduleID parameter it forwards to the details page with no
	 * details attribute. A non-numeric ID makes new Long throw, and the catch rebuilds the
	 * schedules list so the list page can be shown instead.
	 */
	public ActionForward viewScheduleDetails(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			String scheduleID=request.getParameter("scheduleID");
			if (scheduleID!=null){	
				request.setAttribute("schedulerDetails", ScheduledDetails.getScheduleDetails(new Long(scheduleID)));
			}
		}catch(Exception e){
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
			request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());
			return mapping.findForward("schedulerList");
		}
		return mapping.findForward("schedulerDetails");
	}
	
	/**
	 * Serves both the blank creation form and its submit. With no action parameter the bean is
	 * reset. With action "Create" (any case) the checks run, the two input maps are built and a
	 * scheduler is called. Any other action, and any failure, returns to the creation page with
	 * the bean as submitted.
	 */
	public ActionForward createSchedule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		SchedulerBean bean = (SchedulerBean)form;
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		try{
			String action=request.getParameter("action");
			request.setAttribute("alertMailId", CommonUtil.getSymParameter("ALERT_MAIL_ID"));
			if(action==null){
				bean.reset(mapping,request);				
			}else if(action.equalsIgnoreCase("Create")){
				logger.log(Level.CONFIG,"Organization ID : "+bean.getOrganizationID());
				logger.log(Level.CONFIG,"Organization Name : "+bean.getOrganizationName());
				logger.log(Level.CONFIG,"Schedule Name : "+bean.getScheduleName());
				logger.log(Level.CONFIG,"Schedule Description : "+bean.getScheduleDescription());
				logger.log(Level.CONFIG,"Task Name : "+bean.getTaskName());
				logger.log(Level.CONFIG,"Schedule Type : "+bean.getScheduleType());
				logger.log(Level.CONFIG,"Week Day Selected : "+bean.getWeekDaySelected());
				logger.log(Level.CONFIG,"Month Day Selected : "+bean.getMonthDaySelected());
				logger.log(Level.CONFIG,"Date Selected : "+bean.getDateSelected());
				logger.log(Level.CONFIG,"Skip Frequency : "+bean.getSkipFrequency());
				logger.log(Level.CONFIG,"Hours Selected : "+bean.getHoursSelected());
				logger.log(Level.CONFIG,"Minutes Selected : "+bean.getMinutesSelected());
				logger.log(Level.CONFIG,"Schedule Type Changed : "+(bean.getScheduleTypeChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Default Credentials Used : "+(bean.getDefaultCredentialsUsedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Credentials Changed : "+(bean.getCredentialsChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"User Name : "+bean.getUserName());
				logger.log(Level.CONFIG,"Range Date Type : "+bean.getRangeDateType());						
				logger.log(Level.CONFIG,"Custom Range Date From"+bean.getCustomRangeDateFrom());
				logger.log(Level.CONFIG,"Custom Range Date TO"+bean.getCustomRangeDateTo());
				logger.log(Level.CONFIG,"Last N Days"+bean.getLastNDaysDateRange());
				logger.log(Level.CONFIG,"ContentFilter Json Value : "+bean.getContentFilterValue());
				logger.log(Level.CONFIG,"Data Sources Selected Type : "+bean.getDataSourceType());
				logger.log(Level.CONFIG,"Data Sources Selected : "+bean.getDataSourcesSelected());
				logger.log(Level.CONFIG,"Data Sources Selected Names: "+bean.getDataSourcesSelectedNames());
				// taskName drives both the checks and the choice of scheduler below, so it must
				// match the task names compared here exactly, ignoring case. A null task name
				// throws inside the try and is reported as Status.
				String taskName=bean.getTaskName();			
				//Checking if a schedule with same name exists before creating the schedule
				if(ScheduleStatus.checkIfScheduleNameExists(bean.getScheduleName())){
					request.setAttribute("Status",rb.getString("erp.admin.taskScheduling.schedule_already_exists_text"));
					// Each rejected submit blanks the bean password before forwarding back, so the
					// redisplayed creation form never carries the typed password; the other fields
					// stay as submitted.
					bean.setPassword("");
					return mapping.findForward("schedulerCreation");
				}
				//Cross checking whether a content gathering schedule is already present before allowing user to create one
				if(taskName.equalsIgnoreCase("Mailbox Content")){							
					if(ScheduleStatus.checkIfMailboxContentGatheringExists()){
						request.setAttribute("Status",rb.getString("erp.admin.taskScheduling.mailbox_content_schedule_already_exits_text"));
						bean.setPassword("");
						return mapping.findForward("schedulerCreation");
					}
				}else if(taskName.equalsIgnoreCase("Public Folder Content")){
					if(ScheduleStatus.checkIfPublicContentGatheringExists()){
						request.setAttribute("Status",rb.getString("erp.admin.taskScheduling.public_folder_content_schedule_already_exits_text"));
						bean.setPassword("");
						return mapping.findForward("schedulerCreation");
					}
				}		
				//Cross checking if one of 2003/2007/2010 servers exits for content gathering tasks
				if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")){							
					HashSet<String> availableServerVersions = ExchangeServerUtil.getAvailableServerVersions(bean.getOrganizationID());
					// The content tasks need at least one server reporting version 2010, 2007 or
					// 2003. An organization whose version set holds none of these, or is empty, is
					// turned away with the not-supported message.
					if(!availableServerVersions.contains("2010") && !availableServerVersions.contains("2007") && !availableServerVersions.contains("2003")){
						request.setAttribute("Status",rb.getString("erp.admin.taskScheduling.content_schedule.pure_2013_not_supported"));
						bean.setPassword("");
						return mapping.findForward("schedulerCreation");
					}
				}		
				// scheduleTypeInput holds the timing keys: hours and minutes as strings, plus keys
				// for the schedule type. gatheringTaskInput holds flags, credentials, date ranges,
				// filters and data sources. Both go whole to the chosen scheduler, so renaming a
				// key here changes what that scheduler receives.
				Hashtable scheduleTypeInput = new Hashtable();		
				Hashtable gatheringTaskInput = new Hashtable();
				scheduleTypeInput.put("scheduleHours", bean.getHoursSelected().toString());
				scheduleTypeInput.put("scheduleMinutes", bean.getMinutesSelected().toString());
				// The JVM default time zone ID is stored with the schedule. It also decides below
				// whether the current time is taken with the GMT flag.
				String timeZone=java.util.TimeZone.getDefault().getID();
				String scheduleType=bean.getScheduleType();
				scheduleTypeInput.put("scheduleType", scheduleType);
				// "Only Once" expects the date as year, hyphen, month, hyphen, day. index is the
				// first hyphen, the month runs up to the second hyphen and the day is the rest.
				// For a yyyy-MM-dd string index is 4, the month is characters 5 and 6, and the day
				// starts at 8. A string with no hyphen makes substring throw, which ends in the
				// catch.
				if(scheduleType.equalsIgnoreCase("Only Once")){
					String dateSelected = bean.getDateSelected();
					int index=dateSelected.indexOf("-");
					String yearSelected=dateSelected.substring(0, index);										
					String monthSelected=dateSelected.substring(index+1, dateSelected.indexOf("-",index+1));
					String daySelected = dateSelected.substring(dateSelected.indexOf("-",index+1)+1);
					scheduleTypeInput.put("scheduleMonthOfYear", monthSelected);
					scheduleTypeInput.put("scheduleDateOfMonth", daySelected);
					scheduleTypeInput.put("scheduleYearOfDecade", yearSelected);	
					
					// The chosen date and time are joined into one string with seconds fixed at
					// 00. It is parsed with the same pattern used for the current time, so the two
					// Timestamps can be compared directly.
					String selectedTime=dateSelected+" "+bean.getHoursSelected() +":"+bean.getMinutesSelected()+":00";
					//A selected time already in the past is moved to ten minutes from now
					Timestamp selectedTimeStamp=TimeUtil.getTimeStamp(selectedTime,"yyyy-MM-dd HH:mm:ss");
					// getCurrentTimeStamp gets true only when the default zone ID equals "GMT"
					// (ignoring case), and false for every other zone.
					Timestamp curTimeStamp = timeZone.equalsIgnoreCase("GMT")?TimeUtil.getCurrentTimeStamp(true,"yyyy-MM-dd HH:mm:ss"):TimeUtil.getCurrentTimeStamp(false,"yyyy-MM-dd HH:mm:ss");
					if(selectedTimeStamp.before(curTimeStamp)){
				   		logger.log(Level.INFO,"Created only once schedule - Scheduled time is less than currentime");
				   		// The replacement date and hour come from a Calendar in the default zone,
				   		// and the minute is the current minute plus ten. Only the entries in
				   		// scheduleTypeInput are replaced; the bean keeps the values the user
				   		// chose.
				   		Calendar currentTime=Calendar.getInstance();
				   		scheduleTypeInput.put("scheduleMonthOfYear", ""+(currentTime.get(Calendar.MONTH)+1));
						scheduleTypeInput.put("scheduleDateOfMonth", ""+currentTime.get(Calendar.DATE));
						scheduleTypeInput.put("scheduleYearOfDecade", ""+currentTime.get(Calendar.YEAR));
				   		scheduleTypeInput.put("scheduleHours", ""+currentTime.get(Calendar.HOUR_OF_DAY));
				   		int mins=(currentTime.get(Calendar.MINUTE))+10;
						scheduleTypeInput.put("scheduleMinutes", ""+mins);
					}
				}else if(scheduleType.equalsIgnoreCase("Run Immediately")){
					// "Run Immediately" ignores the form's hours and minutes and stamps the
					// current date and time. It also adds a seconds entry five past the current
					// second, and it is the only create branch that sets scheduleSeconds.
					Calendar currentTime=Calendar.getInstance();
			   		scheduleTypeInput.put("scheduleMonthOfYear", ""+(currentTime.get(Calendar.MONTH)+1));
			   		scheduleTypeInput.put("scheduleDateOfMonth", ""+currentTime.get(Calendar.DATE));
			   		scheduleTypeInput.put("scheduleYearOfDecade", ""+currentTime.get(Calendar.YEAR));
			   		scheduleTypeInput.put("scheduleHours", ""+currentTime.get(Calendar.HOUR_OF_DAY));
			   		scheduleTypeInput.put("scheduleMinutes", ""+currentTime.get(Calendar.MINUTE));
			   		scheduleTypeInput.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+5));
			   		timeZone=java.util.TimeZone.getDefault().getID();
				}else if(scheduleType.equalsIgnoreCase("Repeat For Every N Days")){
					scheduleTypeInput.put("scheduleSkipFrequency", bean.getSkipFrequency().toString());
				}else if(scheduleType.equalsIgnoreCase("Weekly")){
					scheduleTypeInput.put("weekOfMonth", bean.getWeekDaySelected().toString());
				}else if(scheduleType.equalsIgnoreCase("Monthly")){
					scheduleTypeInput.put("dateOfMonth", bean.getMonthDaySelected().toString());
				}else if(scheduleType.equalsIgnoreCase("Hourly")){
					// "Hourly" overwrites scheduleHours with the repeat interval from the form, so
					// the hour of day is dropped. timePeriod is the same number as a Long, and
					// startDate is one minute (1000*60 ms) from now. A repeat of 3 gives
					// scheduleHours "3", timePeriod 3L and unitOfTime "Hours".
					scheduleTypeInput.put("scheduleHours",bean.getrepeatHoursSelected().toString());
					scheduleTypeInput.put("timePeriod", Long.parseLong((String) scheduleTypeInput.get("scheduleHours")));
					scheduleTypeInput.put("unitOfTime", "Hours");
	    			scheduleTypeInput.put("startDate", new Timestamp(System.currentTimeMillis()+(1000*60)));
				}
				// The time zone is added after the type switch, so every schedule type carries it.
				scheduleTypeInput.put("timeZone", timeZone);
				
				// The three flags are wrapped as Boolean objects. On a create they are whatever
				// the form posted.
				gatheringTaskInput.put("scheduleTypeChangedFlag", new Boolean(bean.getScheduleTypeChangedFlag()));				
				gatheringTaskInput.put("defaultCredentialsUsedFlag", new Boolean(bean.getDefaultCredentialsUsedFlag()));
				gatheringTaskInput.put("credentialsChangedFlag", new Boolean(bean.getCredentialsChangedFlag()));
				// Custom credentials are split at the first backslash, so "DOM\admin" gives domain
				// "DOM" and user "admin". With no backslash indexOf returns -1: the user name
				// becomes the whole string and Math.max clamps the domain to the empty string.
				if(!bean.getDefaultCredentialsUsedFlag() && bean.getUserName()!=null){
					String tempUserName=bean.getUserName().substring(bean.getUserName().indexOf("\\")+1);
					String tempDomainName=bean.getUserName().substring(0, Math.max(0, bean.getUserName().indexOf("\\")));
					gatheringTaskInput.put("userName", tempUserName);
					gatheringTaskInput.put("password", bean.getPassword());				
					gatheringTaskInput.put("domainName",tempDomainName);
				}
				// Both log tasks get all four date-range values whatever rangeDateType is chosen.
				// updateSchedule instead copies only the values for the chosen range type.
				if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs")){
					gatheringTaskInput.put("rangeDateType",bean.getRangeDateType());				
					gatheringTaskInput.put("fromDate", bean.getCustomRangeDateFrom());
					gatheringTaskInput.put("toDate", bean.getCustomRangeDateTo());
					gatheringTaskInput.put("lastNDaysRange", bean.getLastNDaysDateRange());	
				}				
				if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")){
					gatheringTaskInput.put("contentFilters",bean.getContentFilterValue());
				}
				// The raw data-source selection is always passed. For most tasks the dispatch
				// below also resolves it into ID lists under task-specific keys.
				gatheringTaskInput.put("dataSourceType", bean.getDataSourceType());		
				gatheringTaskInput.put("dataSources", bean.getDataSourcesSelected());
				// The scheduler is picked by two separate if-chains. Because the task names all
				// differ, at most one call runs. Essential Data Gathering and Distribution List
				// Membership go to AdScheduler without any resolved data-source IDs.
				if(taskName.equalsIgnoreCase("Essential Data Gathering")){				
					AdScheduler.createDefaultGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(),bean.getScheduleDescription(),taskName, scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Distribution List Membership")){
                	AdScheduler.createDistributionListGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName, scheduleTypeInput, gatheringTaskInput);
                }                 
				// Mailbox Account Properties and Mailbox Permission put server IDs under
				// "serverIDs", and the two log tasks put theirs under "logServerIDs". Mailbox
				// Content adds a map from server ID to source IDs, Public Folder Content adds a
				// list of folder IDs, and Public Folder Properties adds nothing. Each lookup is
				// stored in gatheringTaskInput just before the scheduler call that receives it.
				if(taskName.equalsIgnoreCase("Mailbox Account Properties")){		
					ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
					gatheringTaskInput.put("serverIDs", serverIDs);
                    MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Mailbox Content")){
                	HashMap<Long,ArrayList<Long>> serverSourcesMap = ScheduleDataSources.getServerSourcesMap(bean.getOrganizationID(),bean.getDataSourceType(),bean.getDataSourcesSelected());  
        			gatheringTaskInput.put("serverSourcesMap", serverSourcesMap);            	
                	ContentScheduler.createMailboxContentGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Public Folder Properties")){
                	MapiPropertiesScheduler.createPublicFolderPropertiesSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Public Folder Content")){
                	ArrayList<Long> publicFolderIDsList = ScheduleDataSources.getPublicFolderIDs(bean.getOrganizationID(),bean.getDataSourceType(),bean.getDataSourcesSelected());
        			gatheringTaskInput.put("publicFolderIDsList", publicFolderIDsList);
                	ContentScheduler.createPublicFolderContentGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(),bean.getScheduleDescription(),bean.getTaskName(),scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
                	ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
        			gatheringTaskInput.put("logServerIDs", logServerIDs);
                	LogScheduler.createMsgLogGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("OWA Logs")){
                	ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
        			gatheringTaskInput.put("logServerIDs", logServerIDs);
                	LogScheduler.createOWALogGatheringSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Mailbox Permission")){
                	ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
					gatheringTaskInput.put("serverIDs", serverIDs);
					PermissionScheduler.createMailboxPermissionSchedule(bean.getOrganizationID(), bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }
				// On success the %1 placeholder in the bundle text becomes the task name, and the
				// list is reloaded for the list page. The bean is reset only on this success path,
				// so the creation form comes back empty next time.
				String statusMessage=rb.getString("erp.admin.taskScheduling.schedule_successful_creation_text");				
				statusMessage=statusMessage.replace("%1",bean.getTaskName());
				request.setAttribute("Status", statusMessage);
				request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());				
				bean.reset(mapping, request);
				return mapping.findForward("schedulerList");
			}
		}catch(Exception e){		
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
			bean.setPassword("");
		}
		return mapping.findForward("schedulerCreation");
	}
	
	/**
	 * Handles three cases by parameter. A scheduleID with no action loads the saved schedule into
	 * the form. A missing scheduleID shows the no-schedule message. Action "Update" with a
	 * scheduleID saves the form. The load must come first in the same session, because the saved
	 * password is kept in the session between the two requests.
	 */
	public ActionForward updateSchedule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		try{ 
			SchedulerBean bean = (SchedulerBean)form;
			request.setAttribute("alertMailId", CommonUtil.getSymParameter("ALERT_MAIL_ID"));
			// The session carries "oldPassword" from the load request to the Update request.
			HttpSession session = request.getSession();
			String action=request.getParameter("action");
			String scheduleID=request.getParameter("scheduleID");
			if (action==null && scheduleID !=null){				
				// The details map is read by fixed keys and cast to the types the bean setters
				// take. A missing value that is then dereferenced or unboxed, such as scheduleType
				// or defaultCredentialsUsedFlag, throws and ends in the catch.
				HashMap schedulerDetails = ScheduledDetails.getScheduleDetails(new Long(scheduleID));
				// The bean is reset before it is filled, so fields from an earlier form cannot
				// leak into this schedule.
				bean.reset(mapping,request);
				bean.setOrganizationName((String)schedulerDetails.get("organizationName"));
				bean.setOrganizationID((Long)schedulerDetails.get("organizationID"));
				bean.setScheduleName((String)schedulerDetails.get("scheduleName"));
				bean.setScheduleDescription((String)schedulerDetails.get("scheduleDescription"));
				
				String taskNameValue=(String)schedulerDetails.get("taskNameValue");
				String taskName=(String)schedulerDetails.get("taskName");
				String scheduleType=(String)schedulerDetails.get("scheduleType");
				bean.setTaskName(taskName);
				bean.setTaskNameValue(taskNameValue);
				bean.setScheduleType((String)schedulerDetails.get("scheduleType"));
				// The saved hours value fills both the hour field and the repeat-hours field. This
				// matches createSchedule, which sends the Hourly interval under the same
				// scheduleHours key.
				bean.setHoursSelected((Integer)schedulerDetails.get("hours"));
				bean.setMinutesSelected((Integer)schedulerDetails.get("minutes"));
				bean.setrepeatHoursSelected((Integer)schedulerDetails.get("hours"));
				if(scheduleType.equalsIgnoreCase("Only Once")){					
					bean.setMonthDaySelected((Integer)schedulerDetails.get("dateOfMonth"));	
					Integer monthOfYear = (Integer)schedulerDetails.get("monthOfYear");
					Integer yearOfDecade = (Integer)schedulerDetails.get("yearOfDecade");					
					// The Only Once date is rebuilt from Integers as year-month-day with no zero
					// padding, so month 3 and day 7 give a string ending in "-3-7". The hyphen
					// split in the Update branch reads this form back the same way.
					String onlyOnceDate = yearOfDecade.toString()+"-"+monthOfYear.toString()+"-"+schedulerDetails.get("dateOfMonth").toString();
					bean.setDateSelected(onlyOnceDate);
				}else if(scheduleType.equalsIgnoreCase("Weekly")){
					bean.setWeekDaySelected((Integer)schedulerDetails.get("dayOfWeek"));
				}else if(scheduleType.equalsIgnoreCase("Monthly")){
					bean.setMonthDaySelected((Integer)schedulerDetails.get("dateOfMonth"));
				}else if(scheduleType.equalsIgnoreCase("Repeat For Every N Days")){
					bean.setSkipFrequency((Integer)schedulerDetails.get("skipFrequency"));		
				}else if(scheduleType.equalsIgnoreCase("Hourly")){
					// Hourly only sets the type again; its interval was already copied into the
					// repeat-hours field above.
					bean.setScheduleType("Hourly");
				}
				bean.setDefaultCredentialsUsedFlag((Boolean)schedulerDetails.get("defaultCredentialsUsedFlag"));
				if(!(Boolean)schedulerDetails.get("defaultCredentialsUsedFlag")){				
					String userName = (String)schedulerDetails.get("userName");
					String domainName = (String)schedulerDetails.get("domainName");
					bean.setUserName(domainName+"\\"+userName);										
					bean.setPassword("**********");
					bean.setPasswordChangedFlag(false);			
					session.setAttribute("oldPassword",(String)schedulerDetails.get("password"));
				}		
				if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs")){
					bean.setRangeDateType((String)schedulerDetails.get("rangeDateType"));
					bean.setCustomRangeDateFrom((String)schedulerDetails.get("customRangeDateFrom"));
					bean.setCustomRangeDateTo((String)schedulerDetails.get("customRangeDateTo"));
					bean.setLastNDaysDateRange((String)schedulerDetails.get("lastNDaysRange"));
				}
				if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")){
					bean.setContentFilterList((ArrayList)schedulerDetails.get("contentFilterList"));
					bean.setAttachmentFileSizeRelation((String)schedulerDetails.get("attachmentFileSizeRelation"));
					bean.setAttachmentFileSizeKeyword((String)schedulerDetails.get("attachmentFileSize"));
				}
				// The data-source type, the ID string and the display names are fetched by
				// separate lookups on the schedule ID rather than from the details map.
				bean.setDataSourceType(ScheduledDetails.getDataSourceType(new Long(scheduleID)));
				bean.setDataSourcesSelected(ScheduledDetails.getDataSourcesString(new Long(scheduleID)));
				bean.setDataSourcesSelectedNames(ScheduledDetails.getDataSourcesNamesString(new Long(scheduleID)));
				logger.log(Level.CONFIG,"Organization ID : "+bean.getOrganizationID());
				logger.log(Level.CONFIG,"Organization Name : "+bean.getOrganizationName());
				logger.log(Level.CONFIG,"Schedule Name : "+bean.getScheduleName());
				logger.log(Level.CONFIG,"Schedule Description : "+bean.getScheduleDescription());
				logger.log(Level.CONFIG,"Task Name : "+bean.getTaskName());
				logger.log(Level.CONFIG,"Schedule Type : "+bean.getScheduleType());
				logger.log(Level.CONFIG,"Week Day Selected : "+bean.getWeekDaySelected());
				logger.log(Level.CONFIG,"Month Day Selected : "+bean.getMonthDaySelected());
				logger.log(Level.CONFIG,"Date Selected : "+bean.getDateSelected());
				logger.log(Level.CONFIG,"Skip Frequency : "+bean.getSkipFrequency());
				logger.log(Level.CONFIG,"Hours Selected : "+bean.getHoursSelected());
				logger.log(Level.CONFIG,"Minutes Selected : "+bean.getMinutesSelected());
				logger.log(Level.CONFIG,"Schedule Type Changed : "+(bean.getScheduleTypeChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Default Credentials Used : "+(bean.getDefaultCredentialsUsedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Credentials Changed : "+(bean.getCredentialsChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Password Changed : "+(bean.getPasswordChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"User Name : "+bean.getUserName());
				logger.log(Level.CONFIG,"Range Date Type : "+bean.getRangeDateType());						
				logger.log(Level.CONFIG,"Custom Range Date From"+bean.getCustomRangeDateFrom());
				logger.log(Level.CONFIG,"Custom Range Date TO"+bean.getCustomRangeDateTo());
				logger.log(Level.CONFIG,"Last N Days"+bean.getLastNDaysDateRange());
				logger.log(Level.CONFIG,"ContentFilter List : "+bean.getContentFilterList());
				logger.log(Level.CONFIG,"Data Sources Selected Type : "+bean.getDataSourceType());
				logger.log(Level.CONFIG,"Data Sources Selected : "+bean.getDataSourcesSelected());
				logger.log(Level.CONFIG,"Data Sources Selected Names: "+bean.getDataSourcesSelectedNames());				
			}else if(scheduleID==null || action==null){
				request.setAttribute("Status",rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
				bean.reset(mapping, request);
			}else if(action.equalsIgnoreCase("Update")){
				logger.log(Level.CONFIG,"Organization ID : "+bean.getOrganizationID());
				logger.log(Level.CONFIG,"Organization Name : "+bean.getOrganizationName());
				logger.log(Level.CONFIG,"Schedule Name : "+bean.getScheduleName());
				logger.log(Level.CONFIG,"Schedule Description : "+bean.getScheduleDescription());
				logger.log(Level.CONFIG,"Task Name : "+bean.getTaskName());
				logger.log(Level.CONFIG,"Schedule Type : "+bean.getScheduleType());
				logger.log(Level.CONFIG,"Week Day Selected : "+bean.getWeekDaySelected());
				logger.log(Level.CONFIG,"Month Day Selected : "+bean.getMonthDaySelected());
				logger.log(Level.CONFIG,"Date Selected : "+bean.getDateSelected());
				logger.log(Level.CONFIG,"Skip Frequency : "+bean.getSkipFrequency());
				logger.log(Level.CONFIG,"Hours Selected : "+bean.getHoursSelected());
				logger.log(Level.CONFIG,"Minutes Selected : "+bean.getMinutesSelected());
				logger.log(Level.CONFIG,"Schedule Type Changed : "+(bean.getScheduleTypeChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Default Credentials Used : "+(bean.getDefaultCredentialsUsedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Credentials Changed : "+(bean.getCredentialsChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"Password Changed : "+(bean.getPasswordChangedFlag()?"true":"false"));
				logger.log(Level.CONFIG,"User Name : "+bean.getUserName());
				logger.log(Level.CONFIG,"Range Date Type : "+bean.getRangeDateType());						
				logger.log(Level.CONFIG,"Custom Range Date From"+bean.getCustomRangeDateFrom());
				logger.log(Level.CONFIG,"Custom Range Date TO"+bean.getCustomRangeDateTo());
				logger.log(Level.CONFIG,"Last N Days"+bean.getLastNDaysDateRange());
				logger.log(Level.CONFIG,"ContentFilter Json Value : "+bean.getContentFilterValue());
				logger.log(Level.CONFIG,"Data Sources Selected Type : "+bean.getDataSourceType());
				logger.log(Level.CONFIG,"Data Sources Selected : "+bean.getDataSourcesSelected());
				logger.log(Level.CONFIG,"Data Sources Selected Names: "+bean.getDataSourcesSelectedNames());
				//The default essential data gathering schedule cannot be updated to the selected schedule type
				if(ScheduleStatus.isDefaultEssentialDataGathering(bean.getOrganizationID(),new Long(scheduleID),bean.getScheduleType())){
		    			// This check runs before any input is built, so a rejected default
		    			// schedule is left as it was and the update page shows the error.
		    			request.setAttribute("Status",rb.getString("erp.admin.taskScheduling.default_essential_data_gathering_updation_run_immediately_error_text"));
				  		return mapping.findForward("schedulerUpdation");
			  	}
				Hashtable scheduleTypeInput = new Hashtable();
				Hashtable gatheringTaskInput = new Hashtable();
				scheduleTypeInput.put("scheduleHours", bean.getHoursSelected().toString());
				scheduleTypeInput.put("scheduleMinutes", bean.getMinutesSelected().toString());
				String taskName = bean.getTaskName();
				// Unlike createSchedule, the update branch has no Run Immediately case and does
				// not compare an Only Once time with the current time.
				scheduleTypeInput.put("timeZone", java.util.TimeZone.getDefault().getID());
				String scheduleType = bean.getScheduleType();
				scheduleTypeInput.put("scheduleType", scheduleType);
				// Same hyphen split as in createSchedule. The unpadded dates written by the load
				// branch split the same way.
				if(scheduleType.equalsIgnoreCase("Only Once")){
					String dateSelected = bean.getDateSelected();
					int index=dateSelected.indexOf("-");
					String yearSelected=dateSelected.substring(0, index);										
					String monthSelected = dateSelected.substring(index+1, dateSelected.indexOf("-",index+1));
					String daySelected=dateSelected.substring(dateSelected.indexOf("-",index+1)+1);
					scheduleTypeInput.put("scheduleMonthOfYear", monthSelected);
					scheduleTypeInput.put("scheduleDateOfMonth", daySelected);
					scheduleTypeInput.put("scheduleYearOfDecade", yearSelected);	
				}else if (bean.getScheduleType().equalsIgnoreCase("Repeat For Every N Days")){
					scheduleTypeInput.put("scheduleSkipFrequency", bean.getSkipFrequency().toString());
				}else if(bean.getScheduleType().equalsIgnoreCase("Weekly")){
					scheduleTypeInput.put("weekOfMonth", bean.getWeekDaySelected().toString());
				}else if(bean.getScheduleType().equalsIgnoreCase("Monthly")){
					scheduleTypeInput.put("dateOfMonth", bean.getMonthDaySelected().toString());
				}else if(scheduleType.equalsIgnoreCase("Hourly")){
					scheduleTypeInput.put("scheduleHours",bean.getrepeatHoursSelected().toString());
					scheduleTypeInput.put("timePeriod", Long.parseLong((String) scheduleTypeInput.get("scheduleHours")));
					scheduleTypeInput.put("unitOfTime", "Hours");
					scheduleTypeInput.put("startDate", new Timestamp(System.currentTimeMillis()+(Long.parseLong((String) scheduleTypeInput.get("scheduleHours"))*60*60*1000)));
				}
				gatheringTaskInput.put("scheduleTypeChangedFlag", new Boolean(bean.getScheduleTypeChangedFlag()));
				gatheringTaskInput.put("defaultCredentialsUsedFlag", new Boolean(bean.getDefaultCredentialsUsedFlag()));
				// credentialsChangedFlag is autoboxed here rather than wrapped with new Boolean;
				// the map receives a Boolean either way.
				gatheringTaskInput.put("credentialsChangedFlag", bean.getCredentialsChangedFlag());
				if(!bean.getDefaultCredentialsUsedFlag() && bean.getUserName()!=null){
					String tempUserName = bean.getUserName().substring(bean.getUserName().indexOf("\\")+1);
					String tempDomainName= bean.getUserName().substring(0, Math.max(0, bean.getUserName().indexOf("\\")));
					gatheringTaskInput.put("userName", tempUserName);
					String password=bean.getPassword();
					// When the password field was not changed, the masked text in the form is
					// replaced by the "oldPassword" that the load request put in the session. If
					// no load ran in this session, getAttribute returns null.
					if(!bean.getPasswordChangedFlag()){
						password = (String)session.getAttribute("oldPassword");
					}
					gatheringTaskInput.put("password", password);				
					gatheringTaskInput.put("domainName",tempDomainName);
				}
				// Only the values for the chosen range type are sent: fromDate and toDate for
				// "Customize", lastNDaysRange for "Last N Days", and neither for any other type. A
				// null rangeDateType throws here.
				if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs")){
					gatheringTaskInput.put("rangeDateType",bean.getRangeDateType());
					if(bean.getRangeDateType().equalsIgnoreCase("Customize")){
						gatheringTaskInput.put("fromDate", bean.getCustomRangeDateFrom());
						gatheringTaskInput.put("toDate", bean.getCustomRangeDateTo());
					}else if(bean.getRangeDateType().equalsIgnoreCase("Last N Days")){
						gatheringTaskInput.put("lastNDaysRange", bean.getLastNDaysDateRange());	
					}	
				}				
				if(taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Public Folder Content")){
					gatheringTaskInput.put("contentFilters",bean.getContentFilterValue());
				}
				// dataSourcesChangedFlag passes the form's flag for a changed data-source
				// selection; the create path sends no such key.
				gatheringTaskInput.put("dataSourcesChangedFlag", new Boolean(bean.getDataSourcesChangedFlag()));
				gatheringTaskInput.put("dataSourceType", bean.getDataSourceType());	
				gatheringTaskInput.put("dataSources", bean.getDataSourcesSelected());
				// The update calls follow the create dispatch but receive no organization ID. Here
				// the organization ID serves only to resolve data-source IDs.
				if(taskName.equalsIgnoreCase("Essential Data Gathering")){	
					AdScheduler.updateDefaultGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),bean.getTaskName(), scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Distribution List Membership")){
                	AdScheduler.updateDistributionListGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName, scheduleTypeInput, gatheringTaskInput);
               	}                 
				if(taskName.equalsIgnoreCase("Mailbox Account Properties")){
                	ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
					gatheringTaskInput.put("serverIDs", serverIDs);
					MapiPropertiesScheduler.updateMailboxPropertiesGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
				}else if(taskName.equalsIgnoreCase("Mailbox Content")){
					HashMap<Long,ArrayList<Long>> serverSourcesMap = ScheduleDataSources.getServerSourcesMap(bean.getOrganizationID(),bean.getDataSourceType(),bean.getDataSourcesSelected());  
	    			gatheringTaskInput.put("serverSourcesMap", serverSourcesMap);
	    			ContentScheduler.updateMailboxContentGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Public Folder Properties")){
                	MapiPropertiesScheduler.updatePublicFolderPropertiesSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Public Folder Content")){
                	ArrayList<Long> publicFolderIDsList = ScheduleDataSources.getPublicFolderIDs(bean.getOrganizationID(),bean.getDataSourceType(),bean.getDataSourcesSelected());
        			gatheringTaskInput.put("publicFolderIDsList", publicFolderIDsList);
                	ContentScheduler.updatePublicFolderContentGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
                	ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
        			gatheringTaskInput.put("logServerIDs", logServerIDs);
                	LogScheduler.updateMsgLogGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("OWA Logs")){
                	ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
        			gatheringTaskInput.put("logServerIDs", logServerIDs);
                	LogScheduler.updateOWALogGatheringSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }else if(taskName.equalsIgnoreCase("Mailbox Permission")){
                	ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(bean.getOrganizationID(),taskName,bean.getDataSourceType(),bean.getDataSourcesSelected());
					gatheringTaskInput.put("serverIDs", serverIDs);
					PermissionScheduler.updateMailboxPermissionSchedule(bean.getScheduleName(), bean.getScheduleDescription(),taskName,scheduleTypeInput, gatheringTaskInput);
                }
				// Same success handling as create: the task name fills %1, the list is reloaded
				// and the bean is reset before the list page is shown.
				String statusMessage=rb.getString("erp.admin.taskScheduling.schedule_successful_updation_text");				
				statusMessage=statusMessage.replace("%1",bean.getTaskName());
				request.setAttribute("Status", statusMessage);
				request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());				
				bean.reset(mapping, request);
				return mapping.findForward("schedulerList");
			}
		} catch (Exception e) {		
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
		}
		return mapping.findForward("schedulerUpdation");
	}
	
	/**
	 * Deletes by ID, then always reloads the list, also after an error or a missing ID, so the
	 * list page shows what is left.
	 */
	public ActionForward deleteSchedule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		try{
			String scheduleID=request.getParameter("scheduleID");		
			if (scheduleID!=null){
				Long scheduleIDLong=new Long(scheduleID);
				ScheduleHandler.deleteSchedule(scheduleIDLong);
				request.setAttribute("Status", rb.getString("erp.admin.taskScheduling.schedule_successful_deleted_text"));
			}		
		}catch(Exception e){
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
		}
		request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());
		return mapping.findForward("schedulerList");
	}
	
	public ActionForward enableDisableSchedule(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		try{
			String scheduleID=request.getParameter("scheduleID");		
			if (scheduleID!=null){
				Long scheduleIDLong=new Long(scheduleID);
				// The status lookup runs once to test for code 3, and runs again to test for code
				// 4 when the first result is not 3. Code 3 leads to disable and code 4 to enable;
				// any other code changes nothing and sets no Status.
				if (ScheduleStatus.getEnableDisableScheduleStatus(scheduleIDLong) == 3){
					ScheduleStatus.disableSchedule(scheduleIDLong);
					request.setAttribute("Status", rb.getString("erp.admin.taskScheduling.schedule_successful_disabled_text"));
				}else if(ScheduleStatus.getEnableDisableScheduleStatus(scheduleIDLong) == 4){
					ScheduleStatus.enableSchedule(scheduleIDLong);
					request.setAttribute("Status", rb.getString("erp.admin.taskScheduling.schedule_successful_enabled_text"));
				}
			}		
		}catch(Exception e){
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
		}
		request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());
		return mapping.findForward("schedulerList");
	}
	
	/**
	 * Shows one page of run history. FROM_INDEX counts from 1 and RANGE is a row count, defaulting
	 * to 1 and 25. The list call gets FROM_INDEX minus one, so the defaults fetch offset 0 and 25
	 * rows. A non-numeric value throws and sends the user to the schedules list with the error.
	 */
	public ActionForward getSchedulesHistory(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try{
			String fromIndex="1";
			String range="25";
			if(request.getParameter("FROM_INDEX")!= null){
				fromIndex = request.getParameter("FROM_INDEX");
			}
			if(request.getParameter("RANGE")!= null){
				range = request.getParameter("RANGE");
			}
			
			// cvId stays 0 when no CVConfig row is named "ScheduleTaskHistory" or its CV_ID is
			// null. The column query below then runs with 0.
			Long cvId = 0l;
			
			Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME"),"ScheduleTaskHistory", QueryConstants.EQUAL);
			DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig",cvNameCriteria);
			if(!cvConfigDataObject.isEmpty()){
				Row row  = cvConfigDataObject.getRow("CVConfig");
				if(row.get("CV_ID")!=null){
					 cvId=(Long)row.get("CV_ID");
				}
			}	
			// Selects every ColumnConfiguration row for this custom view, sorted on COLUMNINDEX.
			// CustomViewAPI then builds the column list from them in that order.
			SelectQuery sq =  new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
			Column col = Column.getColumn(null,"*");	
			sq.addSelectColumn(col);			 	
			Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration", "CV_ID"),cvId, QueryConstants.EQUAL);
			sq.setCriteria(cvIdCriteria);
			
			//sorting of the columns & specifying the sorting order in the columnIndex
			SortColumn columnConfigSortCol=new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"),true);
			sq.addSortColumn(columnConfigSortCol);
		
			DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
			
			List<Map<String, Object>> customColumnMap = CustomViewAPI.getColumnList(dataObject, cvId);
			request.setAttribute("customColumnMap", customColumnMap);
			request.setAttribute("cvId", cvId);
			
			// Both the count and the page get an empty JSONObject, so no filter is applied to the
			// history here.
			request.setAttribute("count", SchedulerHistory.getScheduleHistoryListCount(new org.json.JSONObject()));
			request.setAttribute("scheduleHistoryList", SchedulerHistory.getScheduleHistoryList(Integer.parseInt(fromIndex)-1,Integer.parseInt(range),new org.json.JSONObject()));	 
		}catch(Exception e){
			e.printStackTrace();
			request.setAttribute("Status", e.getMessage());
			request.setAttribute("schedulesList", ScheduledDetails.getSchedulesList());
			return mapping.findForward("schedulerList");
		}
		return mapping.findForward("schedulerHistoryList");
	}
	
	public ActionForward getAuditInfo(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response){
		// scheduleId is read outside the try and passed on even when absent. FROM_INDEX defaults
		// to "0" and RANGE to "6". Both are passed on as strings, without the minus one that
		// getSchedulesHistory applies.
		String scheduleId=request.getParameter("scheduleId");

		try{
		String from = "0";
		String range = "6";				
		if(request.getParameter("FROM_INDEX")!= null){
			from = request.getParameter("FROM_INDEX");
		}
		if(request.getParameter("RANGE")!= null){
			range = request.getParameter("RANGE");
		}				
		request.setAttribute("auditCount",SchedulerHistory.getScheduleAuditListCount(scheduleId));
		request.setAttribute("scheduleAuditList",SchedulerHistory.getScheduleAuditList(scheduleId,from,range));
		}catch(Exception e){
			request.setAttribute("Status", e.getMessage());
			e.printStackTrace();
		}
		return mapping.findForward("auditInfo");
	}
	
	/**************************Scheduler Audit Report Module************************/	
	public ActionForward loadScheduleHistoryPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response){
		// Forwards without setting any attribute; no lookup happens in this handler.
		return mapping.findForward("schedulerHistory");
	}
	
	/*************Load Servers For MAPI Task**************/	
	public ActionForward loadServersForMapiTask(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response){
		try
		{
		    // organizationID must be numeric. A missing or bad value throws in new Long, and the
		    // page is shown with Status set and no objectMap.
		    String organizationID = request.getParameter("organizationID");
		    Long organizationIDLong = new Long(organizationID);
		    String selectedTaskName = request.getParameter("selectedTaskName");
		    String selection = request.getParameter("selection");
		    String sortorder="A",sortcolumn="name";
		    request.setAttribute("taskName",selectedTaskName);
		    // The data sources for the task are fetched with the fixed values 1 and 999, sort
		    // order "A" on column "name", and empty strings as the last two arguments. The task
		    // name is echoed back to the page.
		    request.setAttribute("objectMap", ScheduleDataSources.getDataSources(organizationIDLong, selectedTaskName, selection,null,1,999,null,null,sortorder,sortcolumn,"",""));
		}catch(Exception e)
		{e.printStackTrace(); request.setAttribute("Status", e.getMessage());}
		return mapping.findForward("mapiInstantReport");
	}
	//************Instant task code**************
	public ActionForward createMAPIInstantTask(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		// Unlike the form handlers, this handler fetches the bundle without the request locale.
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		logger.log(Level.CONFIG,Thread.currentThread() +"  createMAPITestTask Method Begin...");
		Hashtable scheduleTypeInput = new Hashtable();
    	Hashtable scheduleTypeInputImmediately = new Hashtable();		
		Hashtable gatheringTaskInput = new Hashtable();		
		// Instant tasks always use default credentials and the "servers" data-source type, and
		// carry the IS_INSTANT_TASK marker. No user name or password goes into the map.
		gatheringTaskInput.put("scheduleTypeChangedFlag", false);
		gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
		gatheringTaskInput.put("credentialsChangedFlag", false);		
		gatheringTaskInput.put("dataSourceType", "servers");
		ArrayList<Long> serverIDs= new ArrayList<Long>();
		String dataSources = "";		
		logger.log(Level.CONFIG,Thread.currentThread() +"  Creating The Run Immediately Schedule...");
		String mailboxPropsRunImmediatelyName;	
		try{
	    	mailboxPropsRunImmediatelyName =rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately");
			Calendar currentTime=Calendar.getInstance();
			// The timing map stamps the current time as a Run Immediately schedule, two seconds
			// past the current second, and marks it isDefault. Hours, minutes and seconds are put
			// a second time from the same Calendar, so those later puts change nothing.
			scheduleTypeInputImmediately.put("scheduleMonthOfYear", ""+(currentTime.get(Calendar.MONTH)+1));
			scheduleTypeInputImmediately.put("scheduleDateOfMonth", ""+currentTime.get(Calendar.DATE));
			scheduleTypeInputImmediately.put("scheduleYearOfDecade", ""+currentTime.get(Calendar.YEAR));
			scheduleTypeInputImmediately.put("scheduleHours", ""+currentTime.get(Calendar.HOUR_OF_DAY));
			scheduleTypeInputImmediately.put("scheduleMinutes", ""+currentTime.get(Calendar.MINUTE));
			scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+2));
			scheduleTypeInputImmediately.put("timeZone",java.util.TimeZone.getDefault().getID());
			scheduleTypeInputImmediately.put("scheduleType", "Run Immediately");
			gatheringTaskInput.put("dataSourceType", "servers");		
			gatheringTaskInput.put("IS_INSTANT_TASK","TRUE");
			Long orgId=Long.parseLong(request.getParameter("orgId"));
			String task = request.getParameter("task");
			scheduleTypeInputImmediately.put("scheduleHours", ""+currentTime.get(Calendar.HOUR_OF_DAY));
			scheduleTypeInputImmediately.put("scheduleMinutes", ""+currentTime.get(Calendar.MINUTE));
			scheduleTypeInputImmediately.put("scheduleSeconds",new Integer(currentTime.get(Calendar.SECOND)+2));
			scheduleTypeInputImmediately.put("isDefault","true");
			// The short codes "MAPI" and "OWA" (any case) become full task names. Any other value
			// is kept as is, and unless it already equals one of those names, no schedule is
			// created.
			if(task.equalsIgnoreCase("MAPI"))
				task ="Mailbox Account Properties";
			else if(task.equalsIgnoreCase("OWA"))
				task ="OWA Logs";
			if(task.equals("Mailbox Account Properties")){
				serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,"Mailbox Account Properties","servers",request.getParameter("serverIDs"));
				gatheringTaskInput.put("serverIDs", serverIDs);
				dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				// The current millisecond count in parentheses makes each instant schedule name
				// differ from the one before it.
				MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(orgId, rb.getString("erp.admin.taskScheduling.mailbox_properties_task_name") + " ("+System.currentTimeMillis()+")", mailboxPropsRunImmediatelyName,"Mailbox Account Properties",scheduleTypeInputImmediately, gatheringTaskInput);
			}else if(task.equals("OWA Logs")){
				serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,"OWA Logs","servers",request.getParameter("serverIDs"));
				gatheringTaskInput.put("logServerIDs", serverIDs);
				// The OWA instant task takes its range type from the posted form bean; no from, to
				// or last-N values are sent.
				gatheringTaskInput.put("rangeDateType", ((SchedulerBean)form).getRangeDateType());
				dataSources = ScheduleDataSources.convertToCommaSeparatedString(serverIDs);
				gatheringTaskInput.put("dataSources", dataSources);
				LogScheduler.createOWALogGatheringSchedule(orgId, rb.getString("erp.admin.taskScheduling.owa_logs_task_name") +" (" + System.currentTimeMillis()+") ", rb.getString("erp.admin.taskScheduling.owa_logs_task_name") + " - " + rb.getString("erp.admin.taskScheduling.text_run_immediately"), "OWA Logs",scheduleTypeInputImmediately, gatheringTaskInput);
			}
			// The schedule ID is read back from gatheringTaskInput after the scheduler call, so
			// the code relies on that call storing SCHEDULE_ID in the map it was given. If it is
			// absent, toString throws, the catch only prints the trace, and no XML reaches the
			// response.
			Long scheduleId=(Long)gatheringTaskInput.get("SCHEDULE_ID");
			String attributeName[] = {"SCHEDULE_ID","TASK"};
			String attributeValue[] = {scheduleId.toString(),task};
			// Writes the SCHEDULE_ID and TASK pair into the response. The null returned below
			// tells Struts that no forward is needed.
			ScheduleUtil.setStatusXMLElement(response,attributeName,attributeValue);
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.CONFIG,Thread.currentThread() +"  createMAPITestTask Method End...");
		return null;
	}
	public ActionForward clearMapiDefaultFlag(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try {
			logger.log(Level.INFO,Thread.currentThread() +"  Inside clearMapiDefaultFlag..");
			// Sets TASK_STATUS to "SERVER_UPDATED" on every TaskCollectedTime row that matches
			// both the orgId and the taskName parameters. A missing or non-numeric orgId throws in
			// parseLong, and nothing is updated.
			UpdateQuery updateQuery = new UpdateQueryImpl("TaskCollectedTime");
			updateQuery.setUpdateColumn("TASK_STATUS", "SERVER_UPDATED");
			Criteria c = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), Long.parseLong(request.getParameter("orgId")), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), request.getParameter("taskName"), QueryConstants.EQUAL));
			updateQuery.setCriteria(c);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {e.printStackTrace();}
		logger.log(Level.INFO,Thread.currentThread() +"  Leaving clearMapiDefaultFlag..");
		return null;
    }
	public ActionForward updateAlertMailId(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
		try {
			logger.log(Level.INFO,Thread.currentThread() +"  Inside updateAlertMailId::Setting mail id:"+request.getParameter("toAddress"));
			// Stores the toAddress parameter as ALERT_MAIL_ID, the value that getSchedulesList,
			// createSchedule and updateSchedule put on their pages. The response body is left
			// empty.
			CommonUtil.updateSymParameter("ALERT_MAIL_ID", request.getParameter("toAddress"));
		} catch (Exception e) {e.printStackTrace();}
		logger.log(Level.INFO,Thread.currentThread() +" Leaving updateAlertMailId..");
		return null;  
		
	}
	
	public ActionForward checkInstantTaskStatus(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		try
		{
			// Takes the schedule ID that createMAPIInstantTask returned and answers with
			// SCHEDULE_ID and IS_TASK_RUNNING. Without a scheduleId parameter the handler fails
			// before any XML is written.
			String scheduleId=request.getParameter("scheduleId");
			Boolean isTaskRunning=ScheduleUtil.checkInstantTaskStatus(scheduleId,null);
			String attributeName[] = {"SCHEDULE_ID","IS_TASK_RUNNING"};
			String attributeValue[] ={scheduleId.toString(),isTaskRunning.toString()};
			ScheduleUtil.setStatusXMLElement(response,attributeName,attributeValue);
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
}
