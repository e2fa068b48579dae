/*
 * Runs a report schedule. It loads the schedule's settings and prepares each report's data object
 * and inputs. It then writes the export files into a storage folder, mails them when mail is
 * enabled, and records the outcome against an audit ID. runSchedulerReport handles one report, and
 * runMultipleSchedulerReport handles the reports listed in ReportSchedulerMapping; both follow the
 * same per-report steps and catch any Exception from their main block, so that
 * updateReportFolderDetails can store a status and message at the end. makeDirectory builds the
 * run folder, getURL turns that folder into a web-relative path, and setPeriod, setDate and
 * setReportPeriod write FROM, TO or inputDate into the shared input map and return the period
 * text. Values pass between steps through inputValues, read by the export and handler code, and
 * inputDataMap, which carries the title, logo path, organization and time values passed to the
 * export.
 */
package com.calvodex.erp.server.reportscheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCVGenerator;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.mail.SendMailAPI;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportCategoryHandler;
import com.calvodex.erp.server.reports.reporthandler.ReportHandler;
import com.calvodex.erp.server.reports.util.ReportParamsUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.O365AccountUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.ReportSchedulerExportUtil;
import com.calvodex.erp.server.util.ReportSchedulerUtil;
import com.calvodex.erp.server.util.TimeUtil;
import com.calvodex.erp.server.util.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.mail.SendFailedException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls share no state beyond the persistence layer and
 * the maps passed between them.
 */
public class ReportSchedulerTaskHandler 
{
    /**
     * Exports the schedule's single report into a new time-stamped folder and mails it when
     * enabled. Each failure sets scheduleStatus to Failure and picks a message by exception type.
     * A run whose export leaves the folder empty also ends as Failure. The final call stores the
     * status, the message and the file path under auditID.
     */
    public static void  runSchedulerReport(Long scheduleID, Long auditID) throws Exception{
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String message = rb.getString("erp.admin.reportScheduling.schedule_run_successfully");
        String scheduleStatus = "Success";
        String storagePath=null;
        String fileName=null;
        String exportPassword="";
        exportPassword= exportPassword!=null ? exportPassword : "";
        // View name passed to the grouping-view lookup; a non-zero row ID from that lookup
        // switches the run to the export data object and export view IDs.
        String viewName="GROUPING";            
        try
        {
            Persistence persistence = CommonUtil.getPersistence();

            // One personality fetch loads the Schedule and ReportScheduler rows for this schedule;
            // only the first row of each table is read below.
            DataObject reportScheduleDO=persistence.getForPersonality("ScheduleReports_pers",new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
            // Without both a Schedule row and a ReportScheduler row, nothing is exported, and the
            // run is recorded as Failure.
            if(reportScheduleDO.size("Schedule")>0&&reportScheduleDO.size("ReportScheduler")>0){
                // catId and repConId stay -1 unless an AUDReportConfig row matches the report, and
                // -1 then skips the table-name substitution below.
                Long reportId=1L;
                Long catId=-1L,repConId=-1L;
                String schemaTableName=null;
                String tableName=null;
                Map<String,Object> inputDataMap=new HashMap<String,Object>();
                Row reportSchedulerRow=reportScheduleDO.getFirstRow("ReportScheduler");
                reportId=(Long)reportSchedulerRow.get("REPORT_ID");
                String reportType=((String)reportSchedulerRow.get("FILE_FORMAT")).toLowerCase();
                Long loginId=(Long)reportSchedulerRow.get("OWNER");
                // The owner's export password shapes the output: a non-empty one makes the
                // reported name end in .zip and turns off the extra zipping step. Null becomes an
                // empty string, so the later equals checks never see null.
                exportPassword=CommonUtil.getExportPassword(loginId);
                exportPassword = exportPassword!=null?exportPassword:"";
                DataObject dataObject=null;

                long cvId = ReportAPI.getCvId(reportId);
                
                        AuditCVGenerator.getInstance();
                        // A uniqueID other than 0 makes the export data object the first choice.
                        // If its Reports size is -1, the regular report data object is loaded
                        // instead and the original cvId is kept. Otherwise cvId becomes the export
                        // view's ID, which the SQLQuery lookup and the view list below then use.
                        Long uniqueID = AuditCVGenerator.getGroupingViewRow(cvId, viewName);
                        
                        if(uniqueID != 0L){
                            dataObject= ReportAPI.getExportDataObject(reportId, true);
                            if(dataObject.size("Reports")==-1 ){
                            	dataObject = ReportAPI.getReportDataObject(reportId, true);
                            }else {
                            	AuditCVGenerator.getInstance();
                                cvId = AuditCVGenerator.getExportCvId(uniqueID);
                            }
                        }else{
                        	dataObject = ReportAPI.getReportDataObject(reportId, true);
                        }
                
                // Reads every AUDReportConfig row through the cached persistence, then filters by
                // REPORT_ID in memory; when several rows match, the loop keeps the values of the
                // last one.
                Table audRepConfig = Table.getTable("AUDReportConfig");
                SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
                
                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));

                
                DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
                
                Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
                Iterator<Row> configItr = configDO.getRows("AUDReportConfig",c);
                
                while (configItr.hasNext()) {
                    Row configRow = configItr.next();
                    repConId   = (Long) configRow.get("REPORT_CONFIG_ID");
                    catId      = (Long) configRow.get("CATEGORY_ID");                    
                  }
               
                    // The table name is the category's SCHEMA_TABLE followed by the category ID
                    // and the config ID as decimal text: schema table T with category 12 and
                    // config 34 gives T1234. That name replaces %TABLE_NAME% in the view's query
                    // and count query. Only the in-memory data object changes; this method never
                    // writes it back.
                    if(repConId != -1 && catId != -1){
                        Table table = Table.getTable("AUDCategories");
                        SelectQuery query = new SelectQueryImpl(table);
                        
                        query.addSelectColumn(Column.getColumn("AUDCategories", "SCHEMA_TABLE"));
                        query.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));

                        DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);
                        
                        c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
                        Iterator<Row> audCatItr = audCategoriesDO.getRows("AUDCategories",c);
                        
                        while (audCatItr.hasNext()) {
                            Row audCatRow = audCatItr.next();
                            schemaTableName     = (String) audCatRow.get("SCHEMA_TABLE");
                         }
                    
                        if(schemaTableName != null){
                            tableName = schemaTableName+catId+repConId;
                        	if(tableName != null){
                                    Criteria criteria = new Criteria(Column.getColumn("SQLQuery","CV_ID"), cvId, QueryConstants.EQUAL);
                                    // The SQLQuery row is picked by CV_ID, so cvId must already be
                                    // the export view's ID when the export object is in use.
                                    Row sqlRow = dataObject.getRow("SQLQuery",criteria);
                                    sqlRow.set("SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
                                    sqlRow.set("COUNT_SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
                                    dataObject.updateRow(sqlRow);
                                }
                        }
                    }

                // Report metadata comes from the first Reports row. TITLE is used twice: resolved
                // through ScheduledDetails.getString for the display name, and checked raw further
                // down for the instant search key.
                Row reports=dataObject.getFirstRow("Reports");
                String reportName=(String)reports.get("REPORT_NAME");
                String displayName=ScheduledDetails.getString(rb,(String)reports.get("TITLE"));
                // ORG_ID goes through toString and Long.parseLong, so a non-numeric value throws
                // NumberFormatException, which the IllegalArgumentException handler records as no
                // data available.
                Long orgId=Long.parseLong(reportSchedulerRow.get("ORG_ID").toString());
                /*Task collected time*/
                String taskDependency = (String) reports.get("TASK_DEPENDENCY");
                String dependency = (String) reports.get("DEPENDENCY");
                // The collected time is optional: when TaskGatheringStatus returns null, neither
                // task_collected_time entry is put into inputDataMap.
                Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId,taskDependency);
                String timeZone=CommonUtil.getERPUsersPersonal("TIMEZONE");
                if(taskCollectedTime != null) {
	                Timestamp ts=TimeUtil.getTimeStamp(taskCollectedTime.toString(),"yyyy-MM-dd HH:mm:ss");
	    			String date=TimeUtil.formatTimeStamp("yyyy-MM-dd", ts);
	    			String defaultTime = TimeUtil.getDefaultTime("GMT", "yyyy-MM-dd").toString();
	    			// A collected date equal to the GMT default date from TimeUtil.getDefaultTime
	    			// is replaced by the current time stamp, so the export shows the run time
	    			// instead of that date.
	    			if(date.equalsIgnoreCase(defaultTime)){
	    				taskCollectedTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");
	    			}
	                // Conversion to local time happens only when the user's zone is set and is not
	                // GMT. The result is then formatted with the owner's date format, a space and
	                // the owner's time format.
	                if(timeZone != null && !timeZone.equalsIgnoreCase("GMT")) {
	                	taskCollectedTime = TimeUtil.converToLocalTimeZone(taskCollectedTime);
	                }
                /*Task collected time shown in the export*/
	                inputDataMap.put("task_collected_time_heading",rb.getString("erp.report.common.export.data_collected_time"));
	                inputDataMap.put("task_Collected_time_value",CommonUtil.formatDate(taskCollectedTime, TimeUtil.getDateFormat(loginId)+" "+TimeUtil.getTimeFormat(loginId),timeZone).toString());
                }
                
                // Inputs are read with -1L in place of a report ID, while
                // runMultipleSchedulerReport passes each mapped report's ID.
                Map<String,String> inputValues=ReportSchedulerEdit.getScheduleReportInputs(scheduleID,-1L);
                inputValues.put("loginId", loginId.toString());
                // The saved timeZone survives only when it is present and log360Request is exactly
                // "true". In every other case timeZone becomes the user's zone, and
                // QUERY_TIME_ZONE becomes GMT or that zone's offset; for example, a saved timeZone
                // without log360Request is overwritten.
                if(!inputValues.containsKey("timeZone") || !(inputValues.containsKey("log360Request") && inputValues.get("log360Request").equals("true"))){
                	inputValues.put("timeZone", timeZone);
                	if(timeZone.equalsIgnoreCase("GMT")){
                		inputValues.put("QUERY_TIME_ZONE","GMT");
                	}else{
              			inputValues.put("QUERY_TIME_ZONE", TimeUtil.getOffsetForTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE")));
                	}
                }
                Map<String,String> inputPeriod=ReportSchedulerEdit.getScheduleReportInputPeriod(scheduleID,-1L);
                Boolean isMultipleTable = (Boolean)reports.get("IS_MULTIPLE_TABLE");
                inputValues.put("isMultipleTable",isMultipleTable.toString());
                inputValues.put("orgId", orgId.toString());
                // A saved inputDate wins, and the data-collected date is only a default. For
                // inputDateReport schedules, setDate below replaces it again with today or
                // yesterday.
                String date = ReportAPI.getDataCollectedDate(reportId,orgId);
                String inputDate = inputValues.get("inputDate");
                if(inputDate == null){
                	inputValues.put("inputDate", date);
                }
                String accountId="";
                // A missing O365 account ID becomes an empty string; for an O365 category that
                // value reaches Long.parseLong further down and throws NumberFormatException.
                accountId = reportSchedulerRow.get("O365_ACCOUNT_ID")==null?"":reportSchedulerRow.get("O365_ACCOUNT_ID").toString();
                inputValues.put("accountId",accountId);
                inputValues.put("ExportPassword",exportPassword);
                List<Map<String, Object>> cvList = new ArrayList<Map<String,Object>>();
                // The view list is chosen by the same uniqueID test that chose the data object
                // above.
                if(uniqueID != 0L){
                        cvList = CustomViewAPI.getExportCvIdArray(dataObject, cvId);
                    }
                else{
                   cvList = CustomViewAPI.getReportCvIdArray(dataObject, inputValues, true);
                }
                // Filter details are built for the report and organization, then matched with the
                // values saved for this schedule; filterList and filterInputs travel to the export
                // together.
                DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
                List<Map<String ,Object>> filterList=FilterUtil.getFilterDetails(filterDataObject,orgId.toString(),null, true);
                Map<String,Map<String,String>> filterInputs = new HashMap<String, Map<String,String>>();
                filterInputs=ReportSchedulerEdit.getFilterInputValues(scheduleID,filterList,-1L);
                Row scheduleRow=reportScheduleDO.getFirstRow("Schedule");
                String scheduleName=(String)scheduleRow.get("SCHEDULE_NAME");
                Calendar cal=Calendar.getInstance();
                // "HH" is the 24-hour clock, so a run at 14:05:09 gets the suffix 140509.
                SimpleDateFormat sdf=new SimpleDateFormat("HHmmss");
                // sdf1 formats the exported_time text in the owner's date format, from the same
                // Calendar that gives the file name its time.
                SimpleDateFormat sdf1=new SimpleDateFormat(TimeUtil.getDateFormat(loginId));
                
                // The base file name is the handled schedule name followed by the six-digit time,
                // with no extension yet. The extension is added after the export.
                fileName=CommonUtil.specialCharactersHandler(scheduleName)+sdf.format(cal.getTime());
                String basePath = System.getProperty("server.dir");
                storagePath=(String)reportSchedulerRow.get("FILE_STORAGE_PATH"); 
                // A path containing the fixed export-folder fragment is used as given. Any other
                // storage path gets a dated subfolder from makeDirectory, and that folder is where
                // files are written, listed and mailed from.
                if(!storagePath.contains("Exchange Reporter Plus\\temp\\Log360Exports\\EXPORTID_")){
                    storagePath = makeDirectory(CommonUtil.specialCharactersHandler(scheduleName),storagePath);                    
                }                
                // When LOGO_URL holds the default logo path, a different image under images is
                // used; any other value is treated as a path under webapps/erp below server.dir.
                String logoURL = CommonUtil.getSymParameter("LOGO_URL");
        		if(logoURL.equals("images/erp-logo-w.png")) {
        			inputDataMap.put("logoImagePath",basePath +File.separator+"webapps"+File.separator+"erp"+File.separator+"images"+File.separator+"me-erp-logo-b.png");
        		} else {
        			inputDataMap.put("logoImagePath",basePath +File.separator+"webapps"+File.separator+"erp"+File.separator+logoURL);
        		}
                inputDataMap.put("report_title",displayName);
                String orgText=rb.getString("erp.report.common.input_element_for_export_text_organization");
                String orgName = (String)OrgSettingsUtil.getOrganizationDetails(orgId).get("OrgName");
                String orgDispText=rb.getString("erp.report.common.input_element_for_export_Disptext_organization");
                String orgDispName = (String)OrgSettingsUtil.getOrganizationDetails(orgId).get("OrgDispName");
                // For an O365 category the organization label and name are replaced by the
                // office-account label and the account's USER_NAME. The display text and display
                // name stay those of the organization.
                String reportCatType = (String)ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
                if(reportCatType.equalsIgnoreCase("O365")){
                	orgText=rb.getString("erp.report.0365.reportscheduling.text_officeaccount");
                	orgName = (String)O365AccountUtil.getAccountDetails(Long.parseLong(inputValues.get("accountId"))).get("USER_NAME");
                }
                inputDataMap.put("organization_text", orgText);
                inputDataMap.put("organization", orgName);
                inputDataMap.put("organization_Displaytext",orgDispText);
                inputDataMap.put("organization_Displayname", orgDispName);
                inputDataMap.put("exported_time", MessageFormat.format(rb.getString("erp.admin.scheduling.exported_time_text"),sdf1.format(cal.getTime())));
                String period=null;
                // reportInput selects the period source: inputPeriodReport (only when a
                // reportingPeriod is saved), inputDateReport or noInput. Any other value leaves
                // period null. A missing reportInput throws NullPointerException, which the
                // handler below records with the mail-server-settings key.
                if(inputValues.get("reportInput").equalsIgnoreCase("inputPeriodReport")){
                    if(inputPeriod.get("reportingPeriod")!=null){
                        String reportingPeriod=inputPeriod.get("reportingPeriod");
                        period = ReportSchedulerTaskHandler.setPeriod(rb,reportingPeriod,inputValues,inputPeriod);
                    }
                }else if(inputValues.get("reportInput").equalsIgnoreCase("inputDateReport")){
                    period = ReportSchedulerTaskHandler.setDate(reportId,inputValues);
                }else if (inputValues.get("reportInput").equalsIgnoreCase("noInput")){
                  period =  ReportSchedulerTaskHandler.setReportPeriod();                    
                }
                // Business hours are processed after the period step has already updated
                // inputValues.
                if(inputValues.get("businessHours") != null){
                	ReportParamsUtil.processBusinessHours(inputValues);
                }
               // The period text is left out when it is null or when the raw TITLE contains the
               // instant search title key.
               if(period != null && !String.valueOf(reports.get("TITLE")).contains("erp.audit.audmonitor.monitor_name.instant_search")){
                inputDataMap.put("time_period_text", rb.getString("erp.report.common.input_element_for_export_text_period"));
                inputDataMap.put("time_Period",period);
               }
                String reportHandlerClass = (String) reports.get("HANDLER");
                // Data gathering runs before the export only when a HANDLER class is named, the
                // dependency is not MAPI_EWS and the class name lacks PublicFolderReplicasHandler.
                // The class is loaded by name and built with its no-argument constructor. It must
                // therefore have one and implement ReportHandler, or the generic handler records a
                // failure. Its ID argument is the O365 account ID for O365 categories and the
                // organization ID otherwise.
                if(reportHandlerClass != null && (dependency == null || !dependency.equalsIgnoreCase("MAPI_EWS")) && !reportHandlerClass.contains("PublicFolderReplicasHandler")) {
                	Class classToInvoke = Class.forName(reportHandlerClass.trim());
                	ReportHandler reportHandler = (ReportHandler) classToInvoke.getDeclaredConstructor().newInstance();
    				String key = reportCatType.equalsIgnoreCase("O365")?inputValues.get("accountId"):inputValues.get("orgId");
    				orgId=Long.parseLong(key);                	
                	reportHandler.gatherReportData(reportId, orgId);
                }   
                // isSingleSchedule is set only on this path; runMultipleSchedulerReport never adds
                // it.
                inputDataMap.put("isPrintableView", false);
                inputValues.put("isSingleSchedule", "true");
				// The report named Organization Traffic Summary uses its own export routine, which
				// receives no data object, view list or filters; every other report goes through
				// exportReport.
				if (reportName.equalsIgnoreCase("Organization Traffic Summary")) {
					ReportSchedulerExportUtil.exportOrgSummaryTraf(rb, inputDataMap, inputValues, reportType,
							storagePath, fileName, auditID, reportId);
				} else {
					ReportSchedulerExportUtil.exportReport(rb, dataObject, cvList, inputDataMap, inputValues, reportType,
							filterInputs, filterList, storagePath, fileName, auditID, reportId);
				}
                // The extension depends on the password. With no password the name gets the
                // lowercased format, so a FILE_FORMAT of PDF gives .pdf; with one it gets .zip.
                // This name is used only for the mail and the audit path.
                if(exportPassword.equals("")){
                fileName=fileName+"."+reportType;
                }else{
                fileName=fileName+".zip";
                 }
                File cpFile =new File(storagePath);
                
                // Success is judged by whether the folder holds any file. listFiles returns null
                // for a path that is not a readable directory and an empty array for an empty
                // folder, and both cases delete the folder and record Failure.
                File[] fList=cpFile.listFiles();
                if(fList!=null&&fList.length!=0){
                    Boolean mailReport=(Boolean)reportSchedulerRow.get("IS_MAIL_NOTIFICATION_ENABLED");
                    // With notifications off, the files stay in the folder and the run is still
                    // recorded as a success.
                    if(mailReport){
                        String sendingOptions=(String)reportSchedulerRow.get("SENDING_OPTIONS");
                        // With the ATTACHMENT option, the folder is zipped when IS_ZIP_FILE is set
                        // or the format is html, but only without an export password, since the
                        // name already ends in .zip in that case.
                        if(sendingOptions.equalsIgnoreCase("ATTACHMENT")){
                            Boolean isZipFile=(Boolean)reportSchedulerRow.get("IS_ZIP_FILE");
                         	if((isZipFile || reportType.equals("html")) && exportPassword.equals("")){
                               ZipUtil.addToZip(scheduleID,storagePath);
                            }
                        } 
                        String[] MailId = null;
                        String mailAddress=(String)reportSchedulerRow.get("TO_MAIL_ADDRESS");
                        // Recipients are split on commas with no trimming, so a space after a
                        // comma stays part of the next entry.
                        MailId=mailAddress.split(",");
					// The mail call's return value replaces the success message, so its text is
					// what the audit row stores. The last argument is false here and true in
					// runMultipleSchedulerReport.
					message = SendMailAPI.sendAttachedMail(MailId, scheduleName, storagePath, scheduleID, rb, fileName,
							false);
                    }
                }else{
                    // This path stores the bundle key itself as the message, while the success and
                    // generic-failure paths store resolved text.
                    FileUtil.deleteDirectory(storagePath);
                    scheduleStatus="Failure";
                    message = "erp.admin.reportScheduling.schedule_run_no_data_available";
                    EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
                }
            }else{
                scheduleStatus="Failure";
                message=rb.getString("erp.admin.reportScheduling.schedule_run_failed");
            }
        }catch (FileNotFoundException ex) {
            ex.printStackTrace();
            scheduleStatus="Failure";
            message ="erp.admin.reportScheduling.file_not_found";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(NullPointerException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.provide_mail_server_settings";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(IndexOutOfBoundsException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.schedule_run_no_data_available";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(SendFailedException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.schedule_run_mail_sending_failed";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.schedule_run_no_data_available";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(Exception ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message=rb.getString("erp.admin.reportScheduling.schedule_run_failed");
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }
        // This runs after every outcome, including failures, so the audit row always gets a
        // status. The recorded path joins the directory and the file name with the host's separator.
        updateReportFolderDetails(storagePath==null?"":storagePath+File.separator +fileName,message,auditID,scheduleStatus);        
    
	}
    
    
    /**
     * Exports every report mapped to the schedule into one shared folder, one file per report
     * named from its display title, then mails the result when enabled. Per-report preparation
     * matches runSchedulerReport, except that inputs, period and filters are read with the
     * report's ID. An exception in any report ends the loop and marks the whole run as Failure.
     */
    public static void  runMultipleSchedulerReport(Long scheduleID, Long auditID) throws Exception{
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String message = rb.getString("erp.admin.reportScheduling.schedule_run_successfully");
        String scheduleStatus = "Success";
        String storagePath=null;
        String fileName=null;
        String exportPassword="";
        exportPassword= exportPassword!=null ? exportPassword : "";
        String viewName="GROUPING";            
        String basePath = System.getProperty("server.dir");
        try
        {
            Persistence persistence = CommonUtil.getPersistence();

            DataObject reportScheduleDO=persistence.getForPersonality("ScheduleReports_pers",new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL));
            if(reportScheduleDO.size("Schedule")>0&&reportScheduleDO.size("ReportScheduler")>0){
            	// scheduleNameChange starts as the raw schedule name and becomes the handled name
            	// only when makeDirectory builds the folder. It later names the zip and the mail
            	// attachment.
            	Row scheduleRow=reportScheduleDO.getFirstRow("Schedule");
                String scheduleName=(String)scheduleRow.get("SCHEDULE_NAME");
                Row reportSchedulerRow=reportScheduleDO.getFirstRow("ReportScheduler");
                storagePath=(String)reportSchedulerRow.get("FILE_STORAGE_PATH"); 
                String scheduleNameChange = scheduleName;
                String reportType=((String)reportSchedulerRow.get("FILE_FORMAT")).toLowerCase();
                if(!storagePath.contains("Exchange Reporter Plus\\temp\\Log360Exports\\EXPORTID_")){
                	scheduleNameChange = CommonUtil.specialCharactersHandler(scheduleName);
                    storagePath = makeDirectory(scheduleNameChange,storagePath);
                }   
                // Report IDs are copied into a JSONArray in the order the mapping rows come back
                // and exported in that order. With no mapping rows the loop is skipped, the folder
                // stays empty, and the run ends as Failure below.
                JSONArray reportIds = new JSONArray();
                DataObject mappingDataObject = persistence.get("ReportSchedulerMapping", new Criteria(Column.getColumn("ReportSchedulerMapping", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
                Iterator<Row> iterator = mappingDataObject.getRows("ReportSchedulerMapping");
				while (iterator.hasNext()) {
					Row mappingRow = iterator.next();
					Long	REPORT_ID = (Long) mappingRow.get("REPORT_ID");
					reportIds.put(REPORT_ID);
				}
				// catId, repConId, schemaTableName and tableName are reset at the top of each
				// iteration, so one report's config never carries into the next.
				for (int i = 0; i < reportIds.length(); i++) {
					Long reportId=1L;
	                Long catId=-1L,repConId=-1L;
	                String schemaTableName=null;
	                String tableName=null;
	                // Each report gets a fresh inputDataMap, so optional entries such as the
	                // collected time or period text never leak from one report's export into the
	                // next.
	                Map<String,Object> inputDataMap=new HashMap<String,Object>();
	                reportId=reportIds.getLong(i);
	                // Owner and password come from the schedule row, so they are the same for
	                // every report even though they are read on each pass.
	                Long loginId=(Long)reportSchedulerRow.get("OWNER");
	                exportPassword=CommonUtil.getExportPassword(loginId);
	                exportPassword = exportPassword!=null?exportPassword:"";
	                DataObject dataObject=null;
	
	                long cvId = ReportAPI.getCvId(reportId);
	                
	                        AuditCVGenerator.getInstance();
	                        Long uniqueID = AuditCVGenerator.getGroupingViewRow(cvId, viewName);
	                        
	                        // Same data-object choice as in runSchedulerReport, made per report;
	                        // getCvId gives each report its own starting cvId.
	                        if(uniqueID != 0L){
	                            dataObject= ReportAPI.getExportDataObject(reportId, true);
	                            if(dataObject.size("Reports")==-1 ){
	                            	dataObject = ReportAPI.getReportDataObject(reportId, true);
	                            }else {
	                            	AuditCVGenerator.getInstance();
	                                cvId = AuditCVGenerator.getExportCvId(uniqueID);
	                            }
	                        }else{
	                        	dataObject = ReportAPI.getReportDataObject(reportId, true);
	                        }
	                
	                Table audRepConfig = Table.getTable("AUDReportConfig");
	                SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
	                
	                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
	                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
	                sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
	
	                
	                // As in the single-report path, the whole config table is read and filtered by
	                // REPORT_ID in memory, keeping the last matching row.
	                DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
	                
	                Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
	                Iterator<Row> configItr = configDO.getRows("AUDReportConfig",c);
	                
	                while (configItr.hasNext()) {
	                    Row configRow = configItr.next();
	                    repConId   = (Long) configRow.get("REPORT_CONFIG_ID");
	                    catId      = (Long) configRow.get("CATEGORY_ID");                    
	                  }
	               
	                      
	                    if(repConId != -1 && catId != -1){
	                        Table table = Table.getTable("AUDCategories");
	                        SelectQuery query = new SelectQueryImpl(table);
	                        
	                        query.addSelectColumn(Column.getColumn("AUDCategories", "SCHEMA_TABLE"));
	                        query.addSelectColumn(Column.getColumn("AUDCategories", "CATEGORY_ID"));
	
	                        DataObject audCategoriesDO = CommonUtil.getCachedPersistence().get(query);
	                        
	                        c = new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
	                        Iterator<Row> audCatItr = audCategoriesDO.getRows("AUDCategories",c);
	                        
	                        while (audCatItr.hasNext()) {
	                            Row audCatRow = audCatItr.next();
	                            schemaTableName     = (String) audCatRow.get("SCHEMA_TABLE");
	                         }
	                    
	                        if(schemaTableName != null){
	                            tableName = schemaTableName+catId+repConId;
	                        	if(tableName != null){
	                                    Criteria criteria = new Criteria(Column.getColumn("SQLQuery","CV_ID"), cvId, QueryConstants.EQUAL);
	                                    Row sqlRow = dataObject.getRow("SQLQuery",criteria);
	                                    sqlRow.set("SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("SQL_STRING"), "%TABLE_NAME%", tableName));
	                                    sqlRow.set("COUNT_SQL_STRING", AuditCVGenerator.replaceValue((String)sqlRow.get("COUNT_SQL_STRING"), "%TABLE_NAME%", tableName));
	                                    dataObject.updateRow(sqlRow);
	                                }
	                        }
	                    }
	
	                Row reports=dataObject.getFirstRow("Reports");
	                String reportName=(String)reports.get("REPORT_NAME");
	                String displayName=ScheduledDetails.getString(rb,(String)reports.get("TITLE"));
	                Long orgId=Long.parseLong(reportSchedulerRow.get("ORG_ID").toString());
	                
	                /*Task collected time*/
	                String taskDependency = (String) reports.get("TASK_DEPENDENCY");
	                String dependency = (String) reports.get("DEPENDENCY");
	                Timestamp taskCollectedTime = TaskGatheringStatus.getTaskCollectedTime(orgId,taskDependency);
	                String timeZone=CommonUtil.getERPUsersPersonal("TIMEZONE");	 
	                if(taskCollectedTime != null) {
		                Timestamp ts=TimeUtil.getTimeStamp(taskCollectedTime.toString(),"yyyy-MM-dd HH:mm:ss");
		    			String date=TimeUtil.formatTimeStamp("yyyy-MM-dd", ts);
		    			String defaultTime = TimeUtil.getDefaultTime("GMT", "yyyy-MM-dd").toString();
		    			if(date.equalsIgnoreCase(defaultTime)){
		    				taskCollectedTime = TimeUtil.getCurrentTimeStamp(true, "yyyy-MM-dd HH:mm:ss");
		    			}
		                if(timeZone != null &&!timeZone.equalsIgnoreCase("GMT")) {
		                	taskCollectedTime = TimeUtil.converToLocalTimeZone(taskCollectedTime);
		                }
	                /*Task collected time shown in the export*/
		                inputDataMap.put("task_collected_time_heading",rb.getString("erp.report.common.export.data_collected_time"));
		                inputDataMap.put("task_Collected_time_value",CommonUtil.formatDate(taskCollectedTime, TimeUtil.getDateFormat(loginId)+" "+TimeUtil.getTimeFormat(loginId),timeZone).toString());
	                }
	                
	                // Reading with this report's ID lets each mapped report keep its own saved
	                // inputs, period and filters.
	                Map<String,String> inputValues=ReportSchedulerEdit.getScheduleReportInputs(scheduleID,reportId);
	                inputValues.put("loginId", loginId.toString());
	                if(!inputValues.containsKey("timeZone") || !(inputValues.containsKey("log360Request") && inputValues.get("log360Request").equals("true"))){
	                	inputValues.put("timeZone", timeZone);
	                	if(timeZone.equalsIgnoreCase("GMT")){
	                		inputValues.put("QUERY_TIME_ZONE","GMT");
	                	}else{
	              			inputValues.put("QUERY_TIME_ZONE", TimeUtil.getOffsetForTimeZone(CommonUtil.getERPUsersPersonal("TIMEZONE")));
	                	}
	                }
	                Map<String,String> inputPeriod=ReportSchedulerEdit.getScheduleReportInputPeriod(scheduleID,reportId);
	                Boolean isMultipleTable = (Boolean)reports.get("IS_MULTIPLE_TABLE");
	                inputValues.put("isMultipleTable",isMultipleTable.toString());
	                inputValues.put("orgId", orgId.toString());
	                String date = ReportAPI.getDataCollectedDate(reportId,orgId);
	                String inputDate = inputValues.get("inputDate");
	                if(inputDate == null){
	                	inputValues.put("inputDate", date);
	                }
	                String accountId="";
	                accountId = reportSchedulerRow.get("O365_ACCOUNT_ID")==null?"":reportSchedulerRow.get("O365_ACCOUNT_ID").toString();
	                inputValues.put("accountId",accountId);
	                inputValues.put("ExportPassword",exportPassword);
	                List<Map<String, Object>> cvList = new ArrayList<Map<String,Object>>();
	                if(uniqueID != 0L){
	                        cvList = CustomViewAPI.getExportCvIdArray(dataObject, cvId);
	                    }
	                else{
	                   cvList = CustomViewAPI.getReportCvIdArray(dataObject, inputValues, true);
	                }
	                DataObject filterDataObject = ReportAPI.getFilterDao(reportId);
	                List<Map<String ,Object>> filterList=FilterUtil.getFilterDetails(filterDataObject,orgId.toString(),null, true);
	                Map<String,Map<String,String>> filterInputs = new HashMap<String, Map<String,String>>();
	                filterInputs=ReportSchedulerEdit.getFilterInputValues(scheduleID,filterList,reportId);
	                Calendar cal=Calendar.getInstance();
	                SimpleDateFormat sdf=new SimpleDateFormat("hhmmss");
	                SimpleDateFormat sdf1=new SimpleDateFormat(TimeUtil.getDateFormat(loginId));
	                
	                // The file name is the handled display title with no time suffix, and no
	                // extension is appended in this method.
	                fileName=CommonUtil.specialCharactersHandler(displayName);
	               
	                String logoURL = CommonUtil.getSymParameter("LOGO_URL");
	        		if(logoURL.equals("images/erp-logo-w.png")) {
	        			inputDataMap.put("logoImagePath",basePath +File.separator+"webapps"+File.separator+"erp"+File.separator+"images"+File.separator+"me-erp-logo-b.png");
	        		} else {
	        			inputDataMap.put("logoImagePath",basePath +File.separator+"webapps"+File.separator+"erp"+File.separator+logoURL);
	        		}
	                inputDataMap.put("report_title",displayName);
	                String orgText=rb.getString("erp.report.common.input_element_for_export_text_organization");
	                String orgName = (String)OrgSettingsUtil.getOrganizationDetails(orgId).get("OrgName");
	                String reportCatType = (String)ReportCategoryHandler.getReportCategoryDetails(reportId).get("CATEGORY_TYPE");
                    String orgDispText=rb.getString("erp.report.common.input_element_for_export_Disptext_organization");
                    String orgDispName = (String)OrgSettingsUtil.getOrganizationDetails(orgId).get("OrgDispName");
	                if(reportCatType.equalsIgnoreCase("O365")){
	                	orgText=rb.getString("erp.report.0365.reportscheduling.text_officeaccount");
	                	orgName = (String)O365AccountUtil.getAccountDetails(Long.parseLong(inputValues.get("accountId"))).get("USER_NAME");
	                }
	                inputDataMap.put("organization_text", orgText);
	                inputDataMap.put("organization", orgName);
	                inputDataMap.put("exported_time", MessageFormat.format(rb.getString("erp.admin.scheduling.exported_time_text"),sdf1.format(cal.getTime())));
	                inputDataMap.put("organization_Displaytext",orgDispText);
	                inputDataMap.put("organization_Displayname", orgDispName);
	                String period=null;
	                if(inputValues.get("reportInput").equalsIgnoreCase("inputPeriodReport")){
	                    if(inputPeriod.get("reportingPeriod")!=null){
	                        String reportingPeriod=inputPeriod.get("reportingPeriod");
	                        period = ReportSchedulerTaskHandler.setPeriod(rb,reportingPeriod,inputValues,inputPeriod);
	                    }
	                }else if(inputValues.get("reportInput").equalsIgnoreCase("inputDateReport")){
	                    period = ReportSchedulerTaskHandler.setDate(reportId,inputValues);
	                }else if (inputValues.get("reportInput").equalsIgnoreCase("noInput")){
	                    period =  ReportSchedulerTaskHandler.setReportPeriod();                    
	                }
	                if(inputValues.get("businessHours") != null){
	                	ReportParamsUtil.processBusinessHours(inputValues);
	                }
	               if(period != null && !String.valueOf(reports.get("TITLE")).contains("erp.audit.audmonitor.monitor_name.instant_search")){
	                inputDataMap.put("time_period_text", rb.getString("erp.report.common.input_element_for_export_text_period"));
	                inputDataMap.put("time_Period",period);
	                }
	                String reportHandlerClass = (String) reports.get("HANDLER");
	                if(reportHandlerClass != null && (dependency == null || !dependency.equalsIgnoreCase("MAPI_EWS")) && !reportHandlerClass.contains("PublicFolderReplicasHandler")) {
	                	Class classToInvoke = Class.forName(reportHandlerClass.trim());
	                	ReportHandler reportHandler = (ReportHandler) classToInvoke.getDeclaredConstructor().newInstance();
	    				String key = reportCatType.equalsIgnoreCase("O365")?inputValues.get("accountId"):inputValues.get("orgId");
	    				orgId=Long.parseLong(key);             	
	                	reportHandler.gatherReportData(reportId, orgId);
	                }   
	                inputDataMap.put("isPrintableView", false);
	                
	                //export each report of the schedule one by one
					if (reportName.equalsIgnoreCase("Organization Traffic Summary")) {
						ReportSchedulerExportUtil.exportOrgSummaryTraf(rb, inputDataMap, inputValues, reportType,
								storagePath, fileName, auditID, reportId);
					} else {
						ReportSchedulerExportUtil.exportReport(rb, dataObject, cvList, inputDataMap, inputValues, reportType,
								filterInputs, filterList, storagePath, fileName, auditID, reportId);
					}
				}
                // The folder is checked once, after all reports, so the run counts as a success if
                // any report wrote a file.
                File cpFile =new File(storagePath);
                
                File[] fList=cpFile.listFiles();
                int size = fList.length;
                if(size == 0){
                	FileUtil.deleteDirectory(storagePath);
                	scheduleStatus="Failure";
                	message = "erp.admin.reportScheduling.schedule_run_no_data_available";
                	EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
                }else{
                	Boolean mailReport=(Boolean)reportSchedulerRow.get("IS_MAIL_NOTIFICATION_ENABLED");
                    if(mailReport){
                    	// A temp folder under server.dir, built with backslash separators, is the
                    	// attachment source only for ATTACHMENT with IS_ZIP_FILE set, after
                    	// downloadNow has run on the run folder and schedule name. Every other
                    	// case sends from the run folder itself.
                    	String zipFilepath =System.getProperty("server.dir")+"\\webapps\\erp\\schedule-reports\\temp";
                    	String zipFileName=scheduleNameChange;
                    	String[] MailId = null;
                    	String mailAddress=(String)reportSchedulerRow.get("TO_MAIL_ADDRESS");
                    	MailId=mailAddress.split(",");
                    	String sendingOptions=(String)reportSchedulerRow.get("SENDING_OPTIONS");
                        if(sendingOptions.equalsIgnoreCase("ATTACHMENT")){
                        	Boolean isZipFile=(Boolean)reportSchedulerRow.get("IS_ZIP_FILE");
                        	if(!isZipFile){
                        		zipFilepath =storagePath;
                        	}else {
                        		ReportSchedulerEdit.downloadNow(storagePath, scheduleNameChange);	
                        	}
                        }else {
                        	zipFilepath =storagePath;
                        }
						// The attachment is named after the schedule, not after one report's file,
						// and the last argument is true, unlike the single-report call.
						message = SendMailAPI.sendAttachedMail(MailId, scheduleName, zipFilepath, scheduleID, rb,
								zipFileName, true);
              }
                }
            }else{
                scheduleStatus="Failure";
                message=rb.getString("erp.admin.reportScheduling.schedule_run_failed");
            }
        }catch (FileNotFoundException ex) {
            ex.printStackTrace();
            scheduleStatus="Failure";
            message ="erp.admin.reportScheduling.file_not_found";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(NullPointerException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.provide_mail_server_settings";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(IndexOutOfBoundsException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.schedule_run_no_data_available";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(SendFailedException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.schedule_run_mail_sending_failed";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(IllegalArgumentException ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message = "erp.admin.reportScheduling.schedule_run_no_data_available";
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }catch(Exception ex){
            ex.printStackTrace();
            scheduleStatus="Failure";
            message=rb.getString("erp.admin.reportScheduling.schedule_run_failed");
            EmpUtil.log(Level.INFO,"ReportSchedulerTaskHandler::exception->"+message);
        }
        // The folder is recorded instead of a file, since one run can produce several files.
        updateReportFolderDetails(storagePath==null?"":storagePath ,message,auditID,scheduleStatus);
	}

	/**
	 * Writes the outcome for auditId into ReportSchedulerAuditMapping, updating the first existing
	 * row or adding a new one. The path first goes through getURL, so a folder under the default
	 * storage path is stored as a relative web path. Failures are also copied into
	 * ReportAuditMapping, and a success leaves that table untouched.
	 */
	private static void updateReportFolderDetails(String storagePath ,String message , Long auditId,String scheduleStatus) throws Exception{
		String filePath = getURL(storagePath ,null);
		Criteria criteria = new Criteria(Column.getColumn("ReportSchedulerAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
		DataObject dataObject= CommonUtil.getPersistence().get("ReportSchedulerAuditMapping",criteria);
		// When several rows share the audit ID, only the first is updated.
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ReportSchedulerAuditMapping");
			row.set("AUDIT_ID",auditId);
			row.set("DIRECTORY_NAME", filePath);
			row.set("MESSAGE",message);
			row.set("STATUS",scheduleStatus);
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);			
		}else{
			Row row = new Row("ReportSchedulerAuditMapping");
			row.set("AUDIT_ID",auditId);
			row.set("DIRECTORY_NAME", filePath);
			row.set("MESSAGE",message);
			row.set("STATUS",scheduleStatus);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);			
		}
		// Failure is matched case-insensitively. The UpdateQuery applies by criteria, so every
		// ReportAuditMapping row with this audit ID gets the message and status without being
		// loaded.
		if(scheduleStatus.equalsIgnoreCase("Failure")){
			Criteria crit = new Criteria(Column.getColumn("ReportAuditMapping", "AUDIT_ID"), auditId, QueryConstants.EQUAL);
			UpdateQuery updateQuery = new UpdateQueryImpl("ReportAuditMapping");
			updateQuery.setUpdateColumn("MESSAGE", message);
			updateQuery.setUpdateColumn("STATUS",scheduleStatus);
			updateQuery.setCriteria(crit);
			CommonUtil.getPersistence().update(updateQuery);
		}	
	}

	/**
	 * Returns the path unchanged when it starts with a backslash, as a network share path does, or
	 * when it is not under the default storage path. Otherwise the part from schedule-reports
	 * onward is kept behind ../exchange/ and backslashes become forward slashes. For example, the
	 * default path plus \schedule-reports\X\Y becomes ../exchange/schedule-reports/X/Y.
	 */
	private static String getURL(String storagePath ,String urlStr) throws Exception {
		if(!storagePath.startsWith("\\")){
			String filePath = ReportSchedulerUtil.getDefaultStoragePath();
			if(storagePath.startsWith(filePath)){
				int index = storagePath.indexOf("schedule-reports");
				String relativePath = ".."+File.separator+"exchange"+File.separator+storagePath.substring(index);
				if(urlStr != null){
					// The host name and port are looked up only when a full URL is built.
					JSONObject productSettings = CommonUtil.getPortSettings();
					String currentSecurityLevel = productSettings.optString("enableHTTPS",null);
					Integer portNumber = new Integer(productSettings.optString("portNumber",null));
					String hostName = InetAddress.getLocalHost().getHostName();
					// With enableHTTPS set to true, the scheme becomes https and httpsPortNumber
					// replaces portNumber.
					if(currentSecurityLevel.equalsIgnoreCase("true")){
						portNumber = new Integer(productSettings.optString("httpsPortNumber",null));
						currentSecurityLevel = "https";
					}
					storagePath = currentSecurityLevel.toLowerCase()+"://"+hostName+":"+portNumber+relativePath;
				}else{
					storagePath = relativePath;
				}
				// Applied to both the relative path and the full URL, so the result uses forward
				// slashes even when the host's separator is a backslash.
				storagePath = storagePath.replace("\\", "/");
			}
		}
		return storagePath;
	}

	/**
	 * Points an inputDateReport schedule at a single day, overwriting any inputDate already in the
	 * map. When the report's data-collected date equals today in the JVM's default zone, that day
	 * is today. Otherwise it is yesterday, even when the collected date is older. The returned
	 * text is the last_run_data message with that day as MMM dd,yyyy.
	 */
	public static String setDate(Long reportId,Map<String,String> inputValues){
          ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
          String period=null;
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf1=new SimpleDateFormat("MMM dd,yyyy");
        Calendar cal=Calendar.getInstance(Locale.US);
        String today=sdf.format(cal.getTime());
        long orgId = Long.parseLong(inputValues.get("orgId"));
        String date = ReportAPI.getDataCollectedDate(reportId,orgId);
        if(date.equalsIgnoreCase(today)){
            inputValues.put("inputDate",sdf.format(cal.getTime()));
            period=MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),sdf1.format(cal.getTime()));
        }
        else{
            // Subtracting a day through Calendar rolls across month and year ends, so the first of
            // a month goes to the last day of the previous month.
            cal.add(Calendar.DATE,-1);
            inputValues.put("inputDate",sdf.format(cal.getTime()));
            period=MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"),sdf1.format(cal.getTime()));
        }
        return period;
    }
    /**
     * Fills FROM and TO in inputValues with the GMT bounds of the reporting period and returns
     * text describing it in the user's local time. A custom period treats the saved reportFrom and
     * reportTo (yyyy-MM-dd) as whole local days; other period names go to TimeUtil.getTimePeriod.
     * A ParseException from an unreadable custom day reaches the caller, whose generic handler
     * records a failure.
     */
    public static String setPeriod(ResourceBundle rb,String reportingPeriod,Map<String,String> inputValues,Map<String,String> inputPeriod) throws ParseException{
    String period = null; 
    SimpleDateFormat sdf=new SimpleDateFormat("MMM dd,yyyy hh:mm a");
    SimpleDateFormat sdf1=new SimpleDateFormat("MMM dd,yyyy");
    // sdf2 and sdf3 have no pattern letters after the date, so their output ends in the literal
    // text 00:00:00.0 or 23:59:59.0, the start and end of that day.
    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd 00:00:00.0");
    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd 23:59:59.0");
    SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
    // offset is the user's zone offset, applied directly to epoch milliseconds: subtracted to go
    // from local time to GMT and added to go back.
    int offset=TimeUtil.getOffset(timeZone);
            if(reportingPeriod.equals("custom")){
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");            
            String date=inputPeriod.get("reportFrom"); 
            Date fromDate = formatter.parse(date);
            String from=sdf2.format(fromDate);
            date=inputPeriod.get("reportTo");            
            Date toDate = formatter.parse(date);
            String to=sdf3.format(toDate);       
            Timestamp startTime=TimeUtil.getTimeStamp(from,"yyyy-MM-dd HH:mm:ss");
            // With an offset of +05:30, a reportFrom day starting at 00:00:00 local becomes
            // 18:30:00 on the previous day, and reportTo ending at 23:59:59 becomes 18:29:59 on
            // that same day.
            startTime=new Timestamp(startTime.getTime()-offset);
            // With nanos set to 0, toString gives text ending in .0, the form Timestamp.valueOf
            // reads back below.
            startTime.setNanos(0);
            Timestamp endTime=TimeUtil.getTimeStamp(to,"yyyy-MM-dd HH:mm:ss");
            endTime=new Timestamp(endTime.getTime()-offset);
            endTime.setNanos(0);
            from=startTime.toString();
            to=endTime.toString();
            inputValues.put("FROM",from);
            inputValues.put("TO",to); 
            }
       else {
    	   Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod(reportingPeriod, timeZone);
           inputValues.put("FROM", periodMap.get("FROM").toString());
           inputValues.put("TO", periodMap.get("TO").toString());
       } 
        // Both branches leave FROM and TO in Timestamp text form; adding the offset restores local
        // time for display only, while the stored values stay GMT.
        Timestamp timeFrom=Timestamp.valueOf(inputValues.get("FROM"));
        Timestamp timeTo=Timestamp.valueOf(inputValues.get("TO"));
        Date FROM=new Date(timeFrom.getTime()+offset);
        Date TO=new Date(timeTo.getTime()+offset);
        // today and yesterday show just FROM's date. Other periods show the from and to labels
        // with each end as MMM dd,yyyy hh:mm a, in 12-hour time with AM or PM, joined by two
        // spaces.
        if(reportingPeriod.equals("today")||reportingPeriod.equals("yesterday")){
        period=sdf1.format(FROM);
        }else{
        period=rb.getString("erp.common.text_from")+"  "+sdf.format(FROM)+"  "+rb.getString("erp.common.text_to")+"  "+sdf.format(TO);
    }
        // For appointment reports over today or yesterday, the range is widened to the start of
        // FROM's local day and the end of TO's local day, then shifted back to GMT. With +05:30
        // and a local FROM of 10:00, the stored FROM becomes the previous day at 18:30:00. The
        // period text shows the local range.
        if(inputValues.get("isAppointment") != null &&inputValues.get("isAppointment").equalsIgnoreCase("true") && (reportingPeriod.equals("today")||reportingPeriod.equals("yesterday"))){
        	Timestamp fromTime=Timestamp.valueOf(sdf2.format(FROM).toString());
        	Timestamp toTime=Timestamp.valueOf(sdf3.format(TO).toString());
        	Date appointmentFrom=new Date(fromTime.getTime()-offset);
        	Date appointmentTo=new Date(toTime.getTime()-offset);
        	inputValues.put("FROM",sdf4.format(appointmentFrom).toString());
        	inputValues.put("TO",sdf4.format(appointmentTo).toString());
        	// This replaces the date-only text with the widened local range in 24-hour yyyy-MM-dd
        	// HH:mm:ss form.
        	period=rb.getString("erp.common.text_from")+"  "+sdf4.format(fromTime)+"  "+rb.getString("erp.common.text_to")+"  "+sdf4.format(toTime);
	}
        return period;
    }
      /**
       * Creates filePath, then a MMMddyyyy folder, then the schedule name plus a 24-hour HHmmss
       * time. For example, a schedule named Daily run at 14:05:09 gets the folder Daily140509
       * inside that day's folder. An existing directory is reused.
       */
      public static String makeDirectory(String scheduleName,String filePath) throws Exception {
        String dir = "";
    String dir1 = "";
    try{
          Long time=System.currentTimeMillis();
          Date date = new Date(time);
          String dateFormat="MMMddyyyy";
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
          String timeFormat="HHmmss";
          SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(timeFormat);
          String formattedCurrentDate = simpleDateFormat.format(date);
          String formattedCurrentTime  = simpleDateFormat1.format(date);
          dateFormat="MMM dd,yyyy";
          // dir is relative (day folder, separator, schedule name and time), so the fallback below
          // gets the same layout.
          dir = formattedCurrentDate+File.separator+scheduleName+formattedCurrentTime;          
        // A separator is added only when filePath does not already end with one, so a trailing
        // separator never doubles.
        dir1 = (filePath.endsWith(File.separator))?(filePath+dir):(filePath+File.separator+dir);
        File f = new File(dir1);
        // When mkdirs fails, the folder goes under ../schedule-reports, relative to the process's
        // working directory, instead. The fallback path is returned whether or not that second
        // mkdirs succeeds.
        if(!f.exists()){
            boolean isCustomDirCreated = f.mkdirs();
            if(!isCustomDirCreated){
                dir1 = ".."+File.separator+"schedule-reports"+File.separator+dir;
                f = new File(dir1);
                if(!f.exists()){
                    f.mkdirs();
                }
            }
        }
        return dir1;
       }catch (Exception e) {
               e.printStackTrace();
               throw e;
       }    
}
    /**
     * Returns the last_run_data text with the current date as MMM dd,yyyy. When the TIMEZONE value
     * from getSymParameter is GMT, the date is taken in GMT; otherwise in the JVM's default zone,
     * so near midnight the two can differ by a day. Unlike setPeriod, it does not read the user's
     * personal zone.
     */
    public static String setReportPeriod(){
      ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
      SimpleDateFormat sdf=new SimpleDateFormat("MMM dd,yyyy");
      Calendar cal = Calendar.getInstance();
      if(CommonUtil.getSymParameter("TIMEZONE").equalsIgnoreCase("GMT")){
          cal=Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
          sdf.setTimeZone(cal.getTimeZone());
      }
      return MessageFormat.format(rb.getString("erp.admin.reportScheduling.last_run_data"), sdf.format(cal.getTime()));
    }
}
