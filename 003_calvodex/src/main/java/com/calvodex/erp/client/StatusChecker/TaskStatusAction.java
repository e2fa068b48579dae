/*
 * Answers two status requests by writing straight to the response and returning null, so Struts
 * forwards nowhere. getTabComponentStatus prints one localized line, chosen by whether the
 * organisation's "Essential Data Gathering" task is in progress. getTaskCollectedMsg builds a
 * single "taskMessage" attribute in two stages: first from the custom report's task times, then by
 * comparing the report's requested time with when its dependent task last gathered data; the
 * second stage can overwrite the first. Both read the organisation id from the session as a
 * String.
 */
package com.calvodex.erp.client.StatusChecker;

import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomReport;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class TaskStatusAction extends DispatchAction {

	//To display message at tab level
	public ActionForward getTabComponentStatus(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			// The content type is set before getWriter so the writer is created with it.
			response.setContentType("text/xml");
			PrintWriter writer = response.getWriter();

			HttpSession session = request.getSession();
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			// A missing session "orgId" makes parseLong throw; the catch only prints it, so
			// nothing is written.
			String status = TaskGatheringStatus.getTaskStatus(Long.parseLong((String)session.getAttribute("orgId")), "Essential Data Gathering");
			// Only a status equal to INPROGRESS, ignoring case, counts as running; null or any
			// other value prints the completed message.
			if (status != null && status.equalsIgnoreCase("INPROGRESS")) {
				writer.print(resourceBundle.getString("erp.report.common.essential_data_gathering_still_running"));
			} else {
				writer.print(resourceBundle.getString("erp.report.common.essential_data_gathering_completed"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning null tells Struts the response is already written, so no forward follows.
		return null;
	}

	//To display message at view details page in report level
	public ActionForward getTaskCollectedMsg(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// These stay empty when no case below chooses a message, and are passed on as they are.
		String[] attributeName = {};
		String[] attributeValue = {};
		Timestamp taskGatheredDate = null;
		Timestamp tempGatheredDate = null;
		try {
			Timestamp reportTime = null;
			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			String inputDate = request.getParameter("inputDate");
			String inputDays = request.getParameter("inputDays");
			String queryTimeZone = request.getParameter("queryTimeZone");
			String reportIdStr = request.getParameter("reportId");
			Long reportId = Long.parseLong(reportIdStr);
			String orgId = (String) request.getSession().getAttribute("orgId");
			//Get the category id for the given report id
			Long categoryID = AuditCategoryHandler.getCategoryId(reportId);
			
			if (categoryID != null) {
				//Verify category type, since it may be custom category
				Long categoryType = AuditCategoryHandler.getCategoryType(categoryID);
				// Type 2 is the custom category; other types skip straight to the time comparison.
				if (categoryType == 2) {
					//Category type is custom, so get task gathered date for
					//custom report
					Long taskSchedule = AuditCategoryHandler.getTaskSchedule(reportId, Long.parseLong(orgId));
					Long monitorId = AuditCategoryHandler.getMonitorId(reportId);
					String name = ReportCategoryHandler.getReportTitle(reportId);
					Boolean isDefault = AuditCategoryHandler.getIsDefault(reportId);
					// A schedule id of 0 means no task schedule, so no message is set in this
					// stage.
					if (taskSchedule != 0) {
						// The collected time is tried first; only when it is null does the else
						// branch fall back to the scheduled time.
						taskGatheredDate = CustomReport.getTaskCollectedTime(taskSchedule);
						if (taskGatheredDate != null) {
							//Get the table name for the given report id, to make use of it
	                		//for getting rows from the particular table
	                		String tableName = AuditCategoryHandler.getTableName(reportId);
	                		// The localized report title is looked up by using the title itself as
	                		// a bundle key. The message key depends on isTableEmpty: true gives
	                		// the last-gathered text with date, monitor id, title, report id and
	                		// default flag; false gives the no-data-in-range text with only the
	                		// date.
	                		boolean isTableEmpty = ReportAPI.isTableEmpty(tableName);
	                		if (isTableEmpty) {
	                			attributeName = new String[] {"taskMessage"};
		                    	attributeValue = new String[] {MessageFormat.format(resourceBundle.getString("erp.reports.common.custom_data_last_gathered"), TimeUtil.formatTimeStamp(TimeUtil.getDateFormat() + " " + TimeUtil.getTimeFormat(), taskGatheredDate),monitorId.toString(),resourceBundle.getString(name),reportId,isDefault)};
	                		}
	                		else {
	                			attributeName = new String[] {"taskMessage"};
	                			attributeValue = new String[] {MessageFormat.format(resourceBundle.getString("erp.reports.common.no_data_in_datarange"), TimeUtil.formatTimeStamp(TimeUtil.getDateFormat() + " " + TimeUtil.getTimeFormat(), taskGatheredDate))};
	                		}
	                		// For PublicFolderMessage tables this check runs last, so an
	                		// unscheduled "Public Folder Properties" task replaces whichever
	                		// message was just chosen.
	                		if(tableName.startsWith("PublicFolderMessage")) {
	                			boolean isTaskScheduled = TaskGatheringStatus.checkIfTaskScheduled("Public Folder Properties", Long.parseLong(orgId));
	                			if(!isTaskScheduled) {
	                				attributeName = new String[] {"taskMessage"};
				                	attributeValue = new String[] {resourceBundle.getString("erp.reports.custom.reports.public_folder_task_not_scheduled")};  
	                			}
	                		}
						}
						else {
                            // Never collected: the message names the scheduled time if one exists,
                            // or falls back to a default text with no time.
                            taskGatheredDate = CustomReport
                                    .getTaskScheduleTime(taskSchedule);
                            if (taskGatheredDate != null) {
                                attributeName = new String[] { "taskMessage" };
                                attributeValue = new String[] { MessageFormat
                                        .format(resourceBundle
                                                .getString("erp.reports.common.custom_data_not_gathered"),
                                                TimeUtil
                                                        .formatTimeStamp(
                                                                TimeUtil
                                                                        .getDateFormat()
                                                                        + " "
                                                                        + TimeUtil
                                                                                .getTimeFormat(),
                                                                taskGatheredDate)) };
                            }
                            else {
                                attributeName = new String[] { "taskMessage" };
                                attributeValue = new String[] { resourceBundle
                                        .getString("erp.reports.common.custom_data_not_gathered_default") };

                            }
							
						}
					}
				}
			}
			//Param queryTimeZone tells whether the report date is a local
			//date or GMT date
            boolean isLocalTime = false;
            // Absent or "GMT" (any case) means GMT; any other value, such as "IST", marks the
            // report time as local.
            if (queryTimeZone != null && !queryTimeZone.equalsIgnoreCase("GMT")) {
                isLocalTime = true;
            }
			// inputDate wins over inputDays, and the two are parsed with different patterns. With
			// neither, reportTime stays null and the first-stage message stands.
			if (inputDate != null) {
                reportTime = TimeUtil.getTimeStamp(inputDate, "yyyy-MM-dd");
			} else if (inputDays != null) {
                reportTime = TimeUtil.getTimeStamp(inputDays, "yyyy-MM-dd HH:mm:ss");
			}
			
			if (reportTime != null) {
				//Get the task dependency name and the sub-category id (i.e. de-normalized / normalized)
				String taskName = ReportAPI.getTaskDependency(reportId, Long.parseLong(orgId));
				Long subCategoryId = ReportAPI.getSubCategoryId(reportId);
				
				// Without a task dependency there is no gathered time, so the comparison below is
				// skipped.
				taskGatheredDate = taskName != null ? ReportAPI.getDataCollectedTime(taskName, Long.parseLong(orgId)) : null;
				
				//For Message Tracking Logs and OWA Logs, compare using the gathered date moved back by one day
				if (taskGatheredDate != null) {
					if (taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs")) {
						// The clone keeps taskGatheredDate unchanged, since it is formatted later.
						// A gathering at 10:00 on day D is compared as 10:00 on day D-1.
						tempGatheredDate = (Timestamp)taskGatheredDate.clone();
						Calendar cal = Calendar.getInstance();
						cal.setTime(tempGatheredDate);
						cal.add(Calendar.DAY_OF_WEEK, -1);
						tempGatheredDate.setTime(cal.getTime().getTime());
					} else {
						// Other tasks are compared with the gathered time as it is.
						if (tempGatheredDate == null) {
							tempGatheredDate = taskGatheredDate;
						}
					}
					
					// Only a gathering earlier than the requested report time sets a message, and
					// it replaces any message from the custom stage.
					if (tempGatheredDate.before(reportTime)) {
						//If query time zone value is a local date time zone, then we need
						//to convert the gathered time (which is GMT time) to local time
						if (isLocalTime) {
							// Conversion happens after the comparison, so it affects only the
							// displayed time.
							taskGatheredDate = TimeUtil.converToLocalTimeZone(taskGatheredDate);
						}
						//If sub-category id is 0, then it is a denormalized report, and if not, then normalized report
                        if (subCategoryId == 0)
							
                            {
                            // Denormalized reports get a fixed message with no gathered time.
                            attributeName = new String[] { "taskMessage" };
                            attributeValue = new String[] { resourceBundle.getString("erp.audit.alerts.not.received_report") };
                        }
						
						else {
							// Normalized reports show the gathered time in the configured date and
							// time format plus the task name.
							attributeName = new String[] {"taskMessage"};
							attributeValue = new String[] {MessageFormat.format(resourceBundle.getString("erp.reports.common.data_not_gathered"), TimeUtil.formatTimeStamp(TimeUtil.getDateFormat() + " " + TimeUtil.getTimeFormat(), taskGatheredDate), taskName)};
						}
					}
				}
			}
			// The response is written once, here; an exception thrown earlier skips it and nothing
			// is written.
			ScheduleUtil.setStatusXMLElement(response, attributeName, attributeValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
