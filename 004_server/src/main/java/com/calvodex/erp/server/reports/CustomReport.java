/*
 * Serves custom reports: it lists and counts report configurations for a paged,
 * delegation-filtered view, creates and reads the task schedules that run them, and reports each
 * schedule's latest run status. It also resolves a report's stored inputs into usable values:
 * period tokens into start and end date strings, text values, and mailbox and public folder ids.
 * It maps between mailbox ids, emails and account names. Every method is static, and most catch
 * their exceptions, print the stack trace and return a default (0, null, "-1" or an empty
 * collection), so callers must check for those defaults rather than expect exceptions. The only
 * shared state is the public folder cache, which getPfIds(Long) fills lazily and
 * resetinputVsPublicFolderscache clears.
 */
package com.calvodex.erp.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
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
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * All members are static; the class holds no instance state, and the public folder cache below is
 * its only mutable static field.
 */
public class CustomReport {
    /**
     * Lazily built map from an input data id (INPUT_DATA_ID) to the set of public folder ids
     * stored for it in PublicFolderInputs. null means not yet loaded. getPfIds(Long) builds a
     * complete local map and assigns it in one write, and resetinputVsPublicFolderscache sets it
     * back to null so the next lookup reloads from the database. volatile makes that single
     * assignment visible to other threads.
     */
    public static volatile HashMap<Long, HashSet<Long>> inputVsPublicFolders = null;
    
    /**
     * Builds two parameter tables from schedulerJson and hands them to
     * Customscheduler.createCustomtaskschedule, returning the schedule id it gives back.
     * schedulerJson must carry monitorname, orgid and scheduleType. Daily, Weekly and Monthly (any
     * case) also need hours and minutes, Weekly needs weekDayId and Monthly needs monthDayId. Any
     * exception, such as a missing key or a non-numeric orgid, is printed and the initial 0 is
     * returned.
     */
    public static Long createSchedule(JSONObject schedulerJson, Long monitorid) throws Exception {

        Hashtable scheduleTypeInput = new Hashtable();
        Hashtable gatheringTaskInput = new Hashtable();

        Long scheduleid = 0L;

        try {

            String monitorname = (String) schedulerJson.get("monitorname");
            // orgid is read through String.valueOf, so it parses whether the JSON holds it as a
            // number or as a numeric string.
            Long orgId = Long.parseLong(String.valueOf(schedulerJson.get("orgid")));
            String scheduleFrequency = (String) schedulerJson.get("scheduleType");
            // The frequency goes into both tables, so the gathering task input and the schedule
            // timing input each carry scheduleType.
            gatheringTaskInput.put("scheduleType", scheduleFrequency);
            scheduleTypeInput.put("scheduleType", scheduleFrequency);

            //for Daily type
            if (scheduleFrequency.equalsIgnoreCase("Daily")) {
                // JSON values are converted with toString, so the scheduler receives hours and
                // minutes as strings whether they were sent as numbers or as text.
                scheduleTypeInput.put("scheduleHours", schedulerJson.get("hours").toString());
                scheduleTypeInput.put("scheduleMinutes", schedulerJson.get("minutes").toString());
            }

            // These three entries are fixed for every custom report: default credentials are
            // flagged, and the data source type and data sources are passed as empty strings.
            gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
            gatheringTaskInput.put("dataSourceType", "");
            gatheringTaskInput.put("dataSources", "");

            if (scheduleFrequency.equalsIgnoreCase("weekly")) {
                // The weekday id taken from weekDayId is stored under the key weekOfMonth, so any
                // reader of this table must look it up by that key.
                scheduleTypeInput.put("weekOfMonth", schedulerJson.get("weekDayId").toString());
                scheduleTypeInput.put("scheduleHours", schedulerJson.get("hours").toString());
                scheduleTypeInput.put("scheduleMinutes", schedulerJson.get("minutes").toString());
            } else if (scheduleFrequency.equalsIgnoreCase("monthly")) {
                scheduleTypeInput.put("dateOfMonth", schedulerJson.get("monthDayId").toString());
                scheduleTypeInput.put("scheduleHours", schedulerJson.get("hours").toString());
                scheduleTypeInput.put("scheduleMinutes", schedulerJson.get("minutes").toString());
            }
            
            // Every schedule is created in the server JVM's default time zone, not in a zone taken
            // from the request.
            scheduleTypeInput.put("timeZone", TimeZone.getDefault().getID());

            String monitid = monitorid.toString();
            // The name joins the monitor name and id. For example, monitorname "Rooms" and
            // monitorid 42 give "Rooms_custom_42", and the description becomes "Custom Task
            // Schedule42", with no separator.
            String scheduleName = monitorname + "_custom_" + monitid;

            String scheduleDescription = "Custom Task Schedule" + monitid;

            if (scheduleDescription == null) {
                scheduleDescription = "";
            }

            String taskName = "Custom Report";

           
            // The fixed task name and the monitor id are passed with both tables; the returned id
            // replaces the initial 0 only if this call completes.
            scheduleid = Customscheduler.createCustomtaskschedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput, monitorid);
           
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scheduleid;
    }
    
     /**
      * Returns one page of custom reports (TASK_DEPENDENCY = "Custom") sorted by REPORT_NAME
      * ascending. Each report is a Hashtable with REPORT_ID, a localized REPORT_NAME, formatted
      * CREATED_ON and MODIFIED_ON, and IS_ENABLED. Filters combine with AND: an optional
      * sub-category, an optional org, and then either IS_DEFAULT = false for content search or a
      * CATEGORY_ID IN delegatedCategories check. delegatedCategories must be non-null whenever the
      * delegation check applies. On any error the rows read so far are returned.
      */
     public static ArrayList getAttributes(int fromIndex, int rangeValue, String selectedCategory, String selectedOrgId, ArrayList delegatedCategories, JSONObject extraDetails) throws Exception {
        ArrayList<Hashtable> customRportsList = new ArrayList<Hashtable>();
        ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
        Connection connection = null;
        DataSet dataSet = null;
        try {
        	
            // Three inner joins link REPORTS to REPORTSSUBCATEGORY by sub-category, REPORTS to
            // AUDReportConfig by report id, and AUDReportConfig to AUDCategories by category. A
            // report that lacks any of these matching rows is left out of the page.
            Table baseTable = new Table("REPORTS");
            SelectQuery query = new SelectQueryImpl(baseTable);
            Join join = new Join(new Table("REPORTS"), new Table("REPORTSSUBCATEGORY"), new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN);
            Join join2 = new Join(new Table("REPORTS"), new Table("AUDReportConfig"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
            Join join3 = new Join(new Table("AUDReportConfig"), new Table("AUDCategories"), new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addJoin(join2);
            query.addJoin(join3);
            Column col1 = new Column("REPORTS", "REPORT_ID");
            Column col2 = new Column("REPORTS", "REPORT_NAME");
            Column col3 = new Column("REPORTS", "TITLE");
            Column col4 = new Column("AUDReportConfig", "CREATED_TIME");
            Column col5 = new Column("AUDReportConfig", "MODIFIED_TIME");
            Column col6 = new Column("AUDReportConfig", "ORG_ID");
            Column col7 = new Column("AUDReportConfig", "IS_ENABLED");
            Column col8 = new Column("AUDReportConfig", "IS_DEFAULT");
            ArrayList<Column> colList = new ArrayList<Column>();
            colList.add(col1);
            colList.add(col2);
            colList.add(col3);
            colList.add(col4);
            colList.add(col5);
            colList.add(col6);
            colList.add(col7);
            colList.add(col8);
            query.addSelectColumns(colList);
            SortColumn sc = new SortColumn("REPORTS", "REPORT_NAME", true);
            query.addSortColumn(sc);
            // The range starts at fromIndex + 1, with rangeValue as the second argument, so a
            // caller passing fromIndex 0 asks for the block that begins at the first sorted row.
            query.setRange(new Range(fromIndex + 1, rangeValue));
            Criteria criteria = new Criteria(Column.getColumn("REPORTS", "TASK_DEPENDENCY"), "Custom", QueryConstants.EQUAL);
            if (selectedCategory != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("REPORTS", "SUB_CATEGORY_ID"), selectedCategory, QueryConstants.EQUAL));
            }
            if (selectedOrgId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), selectedOrgId, QueryConstants.EQUAL));
            }
            // The two content-search conditions are exact complements. When extraDetails has
            // isContent true, only non-default configs are kept and delegation is skipped. When
            // extraDetails is null, lacks isContent, or has it false, the delegation IN check is
            // applied instead.
            if (extraDetails != null && extraDetails.has("isContent") && extraDetails.getBoolean("isContent")) {
                criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"), false, QueryConstants.EQUAL));
            }
            if (extraDetails == null || !(extraDetails.has("isContent") && extraDetails.getBoolean("isContent"))) {//not search content gathered
                criteria = criteria.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));//do delegation check
            }
            query.setCriteria(criteria);
            // The connection is opened only after the query is built; the finally block closes the
            // DataSet before the connection that produced it, including on error.
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Hashtable customReportDetails = new Hashtable();
                customReportDetails.put("REPORT_ID", String.valueOf(dataSet.getValue("REPORT_ID")));
                // TITLE holds a resource key, optionally followed by a suffix after the last
                // hyphen, and only the part before that hyphen is localized. For example, "a-b-c"
                // looks up key "a-b" and appends "-c". A key missing from the bundle makes
                // getString throw, which ends the loop and returns the rows gathered so far.
                String reportTitle = (String) dataSet.getValue("TITLE");
                int pos = reportTitle.lastIndexOf("-");
                if (pos != -1) {
                    reportTitle = RB.getString(reportTitle.substring(0, pos))+"-"+reportTitle.substring(pos+1);
                } else {
                    reportTitle = RB.getString(reportTitle);
                }
                customReportDetails.put("REPORT_NAME", reportTitle);
                // CREATED_TIME and MODIFIED_TIME are read as Long millisecond values and wrapped
                // in Date before formatting; a null value here fails the unboxing and ends the
                // loop.
                customReportDetails.put("CREATED_ON", TimeUtil.getSimpleDateFormat(new Date((Long) dataSet.getValue("CREATED_TIME"))));
                customReportDetails.put("MODIFIED_ON", TimeUtil.getSimpleDateFormat(new Date((Long) dataSet.getValue("MODIFIED_TIME"))));
                customReportDetails.put("IS_ENABLED", (Boolean) dataSet.getValue("IS_ENABLED"));
                customRportsList.add(customReportDetails);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        return customRportsList;
    }
     
      /**
       * Counts reports that pass the same filters as getAttributes, delegation included, by
       * loading the matching rows and counting them. Returns 0 on failure.
       */
      public static int getAttributesCount(int fromIndex, int rangeValue, String selectedCategory, String selectedOrgId, ArrayList delegatedCategories, JSONObject extraDetails) throws Exception {
        int count = 0;
        ResourceBundleMgr.getInstance().getBundle();
        try {
             // No sort or range is set here, so fromIndex and rangeValue do not change the result;
             // every matching row is loaded to be counted.
             Table baseTable = new Table("REPORTS");
             SelectQuery query = new SelectQueryImpl(baseTable);
             Join join = new Join(new Table("REPORTS"), new Table("REPORTSSUBCATEGORY"), new String[]{"SUB_CATEGORY_ID"}, new String[]{"SUB_CATEGORY_ID"}, Join.INNER_JOIN);
             Join join2 = new Join(new Table("REPORTS"), new Table("AUDReportConfig"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, Join.INNER_JOIN);
             query.addJoin(join);
             query.addJoin(join2);
             query.addJoin(new Join(new Table("AUDReportConfig"), new Table("AUDCategories"), new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
             Column col1 = new Column("REPORTS", "REPORT_ID");
             ArrayList<Column> colList = new ArrayList<Column>();
             colList.add(col1);
             query.addSelectColumns(colList);
             Criteria criteria = new Criteria(Column.getColumn("REPORTS", "TASK_DEPENDENCY"), "Custom", QueryConstants.EQUAL);
             if (selectedCategory != null) {
                 criteria = criteria.and(new Criteria(Column.getColumn("REPORTS", "SUB_CATEGORY_ID"), selectedCategory, QueryConstants.EQUAL));
             }
             if (selectedOrgId != null) {
                 criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "ORG_ID"), selectedOrgId, QueryConstants.EQUAL));
             }
             if (extraDetails != null && extraDetails.has("isContent") && extraDetails.getBoolean("isContent")) {
                 criteria = criteria.and(new Criteria(Column.getColumn("AUDReportConfig", "IS_DEFAULT"), false, QueryConstants.EQUAL));
             }
             if (extraDetails == null || !(extraDetails.has("isContent") && extraDetails.getBoolean("isContent"))) {
                 criteria = criteria.and(new Criteria(Column.getColumn("AUDCategories", "CATEGORY_ID"), delegatedCategories.toArray(), QueryConstants.IN));
             }
             query.setCriteria(criteria);
             DataObject dbo = CommonUtil.getPersistence().get(query);
             // The count is the number of REPORTS rows in the loaded DataObject, so the whole
             // matching set is read into memory just to size it.
             count = dbo.size("REPORTS");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    /**
     * Installs the bundled installer package from server.dir/lib/native with msiexec in quiet mode
     * and blocks until the installer exits. Returns true only for exit code 0. Any other code, or
     * an exception while starting or waiting, returns false.
     */
    public static boolean runewsexe() {
        boolean retval = false;
        try {
            // server.dir is read as a JVM system property; if it is unset, string concatenation
            // puts the text "null" at the start of the path.
            String installerPath = "\"" + System.getProperty("server.dir") + File.separator + "lib" + File.separator + "native" + File.separator + "EwsManagedApi.msi\"";
            ProcessBuilder processBuilder = new ProcessBuilder("msiexec", "/i", installerPath, "/quiet");
            Process process = processBuilder.start();
            long status = process.waitFor();
            if (status == 0) {
                retval = true;
            } else {
                retval = false;
            }
            // destroy runs only after waitFor has returned, so the process has already exited; it
            // is skipped when starting or waiting throws.
            process.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }
/**
 * Returns the VALUE of the TextInputs row whose INPUT_DATA_ID equals inputdataid, or "" if there
 * is none. The query loads every TextInputs row, and the criteria is applied to the in-memory
 * DataObject through getRows. If several rows match, the last one iterated wins. Errors are
 * printed and the current text is returned.
 */
public static String getTextInputs(Long inputdataid) {
        String text = "";
        Table textInputs = Table.getTable("TextInputs");
        try {
            SelectQuery sqdata = new SelectQueryImpl(textInputs);
            sqdata.addSelectColumn(Column.getColumn("TextInputs", "INPUT_DATA_ID"));
            sqdata.addSelectColumn(Column.getColumn("TextInputs", "VALUE"));
            DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
            Criteria c = new Criteria(Column.getColumn("TextInputs", "INPUT_DATA_ID"), inputdataid, QueryConstants.EQUAL);
            Iterator<Row> configItr = mbxDO.getRows("TextInputs", c);
            while (configItr.hasNext()) {
                Row configRow = configItr.next();
                text = configRow.get("VALUE").toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

	/**
	 * Picks the input component that holds a report's period, based on its category, and returns a
	 * map with period, startdate and enddate. The defaults are component 9 and "All". Room-usage,
	 * booking and appointment categories use component 3 with last30days; the unread, read and
	 * search content categories use 9 with last30days; public-folder content search uses 10 with
	 * "All". On error the map is returned as built so far, possibly empty.
	 */
	public static HashMap getperiodvalues(Long monitorid, Long categoryId)
			throws Exception {
    	HashMap periodvalues =  new HashMap();	
    	String givenperiod = null;
    	String startdate = null;
    	String enddate = null;

    	Table periodinput = Table.getTable("PeriodInputs");
    	String defaultValue = "All";
    	Long inputcomponentid =9L;//default input component id.

    	try {

    		// Category ids are resolved from their resource keys on every call rather than held
    		// between calls.
    		Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
    		Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
    		Long mailboxcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_message_search");
                Long pfcontentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.public_folder_content_message_search");
    		Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
    		Long unreadmailboxcontentcatid =  AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_unreadmails");
    		Long readMailBoxContentCatId =  AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_subject_readmails");
    		Long contentsearchcontentcatid =  AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.mailbox_content_search_reports"); 	

    		// These blocks are checked in order and none returns early, so if several matched, the
    		// last matching block would set the component and default.
    		if(categoryId.equals(roomusagecatid)||categoryId.equals(noofbookingscatid)||categoryId.equals(appointmentcatid))
    		{//roomusage no of bookings appointment
    			inputcomponentid = 3L;
    			defaultValue = "last30days";
    		}


    		if(categoryId.equals(mailboxcontentcatid))
    		{
    			inputcomponentid = 9L;
    			defaultValue = "All";
    		}

    		if(categoryId.equals(unreadmailboxcontentcatid)|| categoryId.equals(readMailBoxContentCatId)||categoryId.equals(contentsearchcontentcatid))
    		{
    			inputcomponentid = 9L;
    			defaultValue = "last30days";
    		}	
    		
                if(categoryId.equals(pfcontentcatid))
    		{
    			inputcomponentid = 10L;
    			defaultValue = "All";
    		}
      
    		// Two lookups turn the monitor into its input id and then, together with the chosen
    		// component, into the input data id that keys the PeriodInputs row.
    		Long inputid = AuditCategoryHandler.getinputid(monitorid);

    		Long inputdataid = AuditCategoryHandler.getinputdataid(inputid,inputcomponentid);

    		SelectQuery sqdata = new SelectQueryImpl(periodinput);
    		sqdata.addSelectColumn(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"));
    		sqdata.addSelectColumn(Column.getColumn("PeriodInputs", "VALUE"));
    		// As in getTextInputs, all PeriodInputs rows are loaded and then filtered in memory by
    		// INPUT_DATA_ID; the last matching row's VALUE wins.
    		DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
    		Criteria c = new Criteria(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"),inputdataid, QueryConstants.EQUAL);

    		Iterator<Row> configItr = mbxDO.getRows("PeriodInputs",c);
    		while (configItr.hasNext()) {
    			Row configRow = configItr.next();
    			givenperiod = configRow.get("VALUE").toString();            	
    		}

    		// With no stored row the category default applies; for example, a room-usage report
    		// with nothing stored gets last30days.
    		if (givenperiod == null) {
    			givenperiod = defaultValue;            	
    		}

    		//customize;
    		if (givenperiod.startsWith("customize")) {            	
    			String[] customdates = givenperiod.split(";");            	
    			startdate = customdates[1];
    			enddate = customdates[2];
    			givenperiod="customize";
    		}
    		periodvalues.put("period",givenperiod);
    		periodvalues.put("startdate",startdate);
    		periodvalues.put("enddate",enddate);

    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return periodvalues;
    }

    /**
     * Reports the latest run of the schedule attached to a monitor's report config as
     * EXECUTION_STATUS, scheduleStatusMessage and troubleShootURL. If TASK_SCHEDULE is null, the
     * table comes back empty. If reading the newest audit row throws, the method returns an empty
     * status with the localized gathering-failed text. Any other error is printed and the table is
     * returned as built so far.
     */
    public static Hashtable getschedulehash(Long monitorid) throws Exception {
        Hashtable scheduleHistoryDetails = new Hashtable();
        try {
        	ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject reportConfigDO = AuditReportConfigView.getReportConfigDO(monitorid);
            Row reportConfigRow = reportConfigDO.getRow("AUDReportConfig");

            // TASK_SCHEDULE links the report config to its task schedule, and CATEGORY_ID later
            // decides whether a troubleshooting link is added.
            Long scheduleID = (Long) reportConfigRow.get("TASK_SCHEDULE");
            Long catid = (Long) reportConfigRow.get("CATEGORY_ID");

            if (scheduleID != null) {

                Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
                SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
                query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
                // Sorting by finish time in descending order puts the most recent run first, which
                // is the row getFirstRow then reads.
                SortColumn sortColumn = new SortColumn(Column.getColumn("Schedule_Audit", "SCHEDULE_FINISH_TIME"), false);
                query.addSortColumn(sortColumn);
                query.setCriteria(criteria1);

                DataObject tempScheduleAuditDataObject = persistence.get(query);
                String scheduleExecutionStatus = "";
                String scheduleFailedMessages = "";
                String scheduleDurationString = "";

                Row tempScheduleAuditRow = null;

                try {
                    tempScheduleAuditRow = tempScheduleAuditDataObject.getFirstRow("Schedule_Audit");
                    
                } catch (Exception ex) {
                  
                    // This is the early exit when the first row can't be read. EXECUTION_STATUS is
                    // "", and because scheduleFailedMessages is still empty, the localized
                    // gathering-failed text becomes the message.
                    scheduleHistoryDetails.put("EXECUTION_STATUS", scheduleExecutionStatus);
                    if (!scheduleFailedMessages.equalsIgnoreCase("")) {
                        scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
                    } else {
                        scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                    }

                    Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
                    Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
                    Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
                    
                    // Only the room-usage, booking and appointment categories get a help link;
                    // every other category gets an empty troubleShootURL, so the key is present in
                    // both outcomes.
                    if(catid.equals(roomusagecatid)||catid.equals(noofbookingscatid)||catid.equals(appointmentcatid)){                       
                    	scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#ewsrelated");
                    }else{
                    	scheduleHistoryDetails.put("troubleShootURL", "");                    	
                    }
                    return scheduleHistoryDetails;
                }

                // A null TASK_EXECUTION_STATUS becomes "NULL", which matches none of the branches
                // below, so it is reported as "NULL".
                String tempStatus = (String) tempScheduleAuditRow.get("TASK_EXECUTION_STATUS");
                if (tempStatus == null) {
                    scheduleExecutionStatus = "NULL";
                }
                // Here scheduleExecutionStatus is "" for any non-null raw status, so that status
                // is classified by substring. PROCESSING takes precedence over SUCCESS, which
                // takes precedence over FAILURE, and each gets a RETRY_ prefix when the raw text
                // contains RETRY. For example, "PROCESSING_FAILURE" maps to PROCESSING, and "RETRY
                // SUCCESS" maps to RETRY_SUCCESS. A status containing none of the three words
                // stays "".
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
                    } else if (tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE")) {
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
                    } else if (tempStatus.contains("SUCCESS") || tempStatus.contains("FAILURE")) {
                        scheduleExecutionStatus = "RETRY_FAILURE";
                    }
                }

                // A null STATUS_MESSAGE counts as empty. The latest run's message is reported as
                // is; when it is empty, the localized gathering-failed text is reported instead,
                // whatever EXECUTION_STATUS says.
                String tempErrorMessage = (String) tempScheduleAuditRow.get("STATUS_MESSAGE");
                if (tempErrorMessage == null) {
                    tempErrorMessage = "";
                }
                if (scheduleFailedMessages.equalsIgnoreCase("")) {
                    scheduleFailedMessages += tempErrorMessage;
                } else {
                    scheduleFailedMessages += " <br><br> " + tempErrorMessage;
                }
                
                scheduleHistoryDetails.put("EXECUTION_STATUS", scheduleExecutionStatus);
                if (!scheduleFailedMessages.equalsIgnoreCase("")) {
                    scheduleHistoryDetails.put("scheduleStatusMessage", scheduleFailedMessages);
                } else {
                    scheduleHistoryDetails.put("scheduleStatusMessage", rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
                }

                Long roomusagecatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_room_based");
                Long noofbookingscatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_report_user_based");
                Long appointmentcatid = AuditCategoryHandler.getcategoryid("erp.audit.audmonitor.monitor_name.room_usage_appointment");
                
                if(catid.equals(roomusagecatid)||catid.equals(noofbookingscatid)||catid.equals(appointmentcatid)){                       
                	scheduleHistoryDetails.put("troubleShootURL", "/help/troubleshooting/troubleshooting-tips.html#ewsrelated");
                }else{
                	scheduleHistoryDetails.put("troubleShootURL", "");                    	
                }                
            }
            return scheduleHistoryDetails;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return scheduleHistoryDetails;
    }
    

    /**
     * Reshapes getcustomScheduleDetails into JSON: scheduleFrequency in lower case, hours and
     * minutes as integers, plus weekDay for weekly or monthDay for monthly schedules. The schedule
     * must exist, because a null table from getcustomScheduleDetails makes the first get throw.
     * The hour, minute and day entries must be numeric strings, or parseInt throws. Exceptions
     * reach the caller.
     */
    public static JSONObject getScheduleDetails(Long scheduleId) throws Exception {

        JSONObject reportScheduleDetails = new JSONObject();
        Hashtable schedulerDetails = getcustomScheduleDetails(scheduleId);
        String scheduleType = (String) schedulerDetails.get("scheduleType");

        reportScheduleDetails.put("scheduleFrequency", scheduleType.toLowerCase());
        reportScheduleDetails.put("hours", Integer.parseInt((String) schedulerDetails.get("hours")));
        reportScheduleDetails.put("minutes", Integer.parseInt((String) schedulerDetails.get("minutes")));

        // A daily schedule, or any other frequency, gets neither weekDay nor monthDay.
        if (scheduleType.equalsIgnoreCase("Weekly")) {
            reportScheduleDetails.put("weekDay", Integer.parseInt((String) schedulerDetails.get("dayOfWeek")));
        } else if (scheduleType.equalsIgnoreCase("Monthly")) {
            reportScheduleDetails.put("monthDay", Integer.parseInt((String) schedulerDetails.get("dateOfMonth")));
        }

        return reportScheduleDetails;
    }
      /**
       * Loads a schedule with its task and calendar into a Hashtable: scheduleID, scheduleName,
       * scheduleDescription, showEditButton, taskName, an optional taskNameValue, and the entries
       * ReportSchedulerView.scheduleTimeDetails adds from the Calendar row. Returns null when no
       * Schedule row exists. Throws a localized error when the Scheduled_Task, TaskEngine_Task or
       * Calendar row is missing. Errors are printed and rethrown.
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
            // A single get over three tables under the Schedule.SCHEDULE_ID criteria fetches the
            // rows of all three tables in one DataObject.
            DataObject reportScheduler = persistence.get(tables, new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            if (reportScheduler.size("Schedule") <= 0) {
                return null;
            }
            Row row = reportScheduler.getFirstRow("Schedule");
            scheduleDetails.put("scheduleID", scheduleID.toString());
            // Hashtable rejects null values, so a null SCHEDULE_NAME or DESCRIPTION throws
            // NullPointerException here; the catch prints it and rethrows.
            scheduleDetails.put("scheduleName", (String) row.get("SCHEDULE_NAME"));
            scheduleDetails.put("scheduleDescription", (String) row.get("DESCRIPTION"));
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

            // Only the task named ReportScheduling (in any case) gets a localized taskNameValue;
            // other task names leave that key absent.
            if (taskName != null) {
                if (taskName.equalsIgnoreCase("ReportScheduling")) {
                    scheduleDetails.put("taskNameValue", rb.getString("erp.admin.reportScheduling.report_schedule"));
                }           
            }
            if (reportScheduler.size("Calendar") <= 0) {
                throw new Exception(rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
            }
            Row row2 = reportScheduler.getFirstRow("Calendar");

            // The timing entries come from the Calendar row; getScheduleDetails later reads hours,
            // minutes, dayOfWeek and dateOfMonth from this table.
            ReportSchedulerView.scheduleTimeDetails(row2, scheduleDetails, persistence);            

            if (scheduleDetails.get("scheduleName") == null || scheduleDetails.get("scheduleID") == null || scheduleDetails.get("scheduleDescription") == null || scheduleDetails.get("taskName") == null) {
                throw new Exception(rb.getString("erp.taskScheduling.getScheduleDetails.Failed_to_get_schedule_information_text"));
            }
            return scheduleDetails;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
         /**
          * Finds the mailbox UPN for an account name within an org, narrowed to the domain when
          * the domain name resolves to an id. Because "-1" is passed to getMailboxDetails as the
          * fallback, "-1" comes back when no mailbox matches or on any error.
          */
         public static String getmailboxupn(String username, Long orgid, String domainName) {
        String retVal = "-1";
        try {            
            Long domainId = DomainUtil.getDomainId(domainName);
            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), username.toLowerCase(), QueryConstants.EQUAL, false);
            c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgid, QueryConstants.EQUAL));
            if(domainId != null){
                c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            }
            retVal = getMailboxDetails(c1, "MAILBOX_UPN", retVal);
            EmpUtil.log(Level.INFO, "CustomReport::mailbox upn: " + retVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Same lookup as getmailboxupn but returns MAILBOX_EMAIL, with null instead of "-1" as the
     * fallback when nothing matches.
     */
    public static String getMailboxEmail(String username, Long orgId, String domainName) {
        String retVal = null;
        try {
            Long domainId = DomainUtil.getDomainId(domainName);
            Criteria c1 = new Criteria(Column.getColumn("Mailbox", "SAM_ACCOUNT_NAME"), username.toLowerCase(), QueryConstants.EQUAL, false);
            c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));
            if(domainId != null){
                c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
            }
            retVal = getMailboxDetails(c1,"MAILBOX_EMAIL", retVal);
            EmpUtil.log(Level.INFO, "Url Settings::mailbox email: " + retVal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Takes no account name; returns the email of one mailbox in the org that is not deleted, has
     * RECIPIENT_TYPE_DETAILS 1 and has an alias matching neither NOT_LIKE pattern, optionally
     * within the domain. If several qualify, the row that getRow returns is used. Returns null
     * when none qualify.
     */
    public static String getMailboxEmail(Long orgId, String domainName) {
    	String retVal = null;
    	try {
    		Long domainId = DomainUtil.getDomainId(domainName);   		
    		Criteria c1 = new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL, false);
    		c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));
    		c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 1, QueryConstants.EQUAL));
    		c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), "SystemMailbox*", QueryConstants.NOT_LIKE));
    		c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "MAILBOX_ALIAS_NAME"), "HealthMailbox*", QueryConstants.NOT_LIKE));
    		if(domainId != null){
    			c1 = c1.and(new Criteria(Column.getColumn("Mailbox", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
    		}
    		retVal = getMailboxDetails(c1, "MAILBOX_EMAIL", retVal);
    		EmpUtil.log(Level.INFO, "getMailboxEmail::mailbox email: " + retVal);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return retVal;
    }
    
    /**
     * Shared lookup for the mailbox methods: reads the Mailbox row matching c and returns
     * columnName from it as a String. retVal is the fallback, returned unchanged when there is no
     * row or the query fails. For example, getmailboxupn passes "-1" and gets "-1" back for an
     * unknown account. A non-String column value fails the cast, which also returns the fallback.
     */
    public static String getMailboxDetails(Criteria c, String columnName, String retVal) {
        try {
            DataObject dao = CommonUtil.getPersistence().get("Mailbox", c);
            Row row = dao.getRow("Mailbox");
            if(row != null){
                retVal = (String) row.get(columnName);
            } else {
                EmpUtil.log(Level.INFO, "getMailboxDetails:: Row is Null for criteria: "+c);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
    
    /**
     * Returns the MAILBOX_ID values stored for one input data id in MailboxInputs, as strings in
     * row iteration order. Unlike getTextInputs, the criteria is set on the query, and the query
     * runs through the cached persistence. Returns an empty list when there are no rows or on
     * error.
     */
    public static ArrayList<String> getmailboxids(Long inpdataid) {
        ArrayList<String> mbxids = new ArrayList<String>();
        try {
          Table mbxinput = Table.getTable("MailboxInputs");
          SelectQuery sqdata = new SelectQueryImpl(mbxinput);
          sqdata.addSelectColumn(Column.getColumn("MailboxInputs", "INPUT_DATA_ID"));
          sqdata.addSelectColumn(Column.getColumn("MailboxInputs", "MAILBOX_ID"));

          Criteria c = new Criteria(Column.getColumn("MailboxInputs", "INPUT_DATA_ID"), inpdataid, QueryConstants.EQUAL);
          sqdata.setCriteria(c);
          DataObject mbxDO = CommonUtil.getCachedPersistence().get(sqdata);

          Iterator<Row> configItr = mbxDO.getRows("MailboxInputs");
          while (configItr.hasNext()) {
            Row configRow = configItr.next();
            mbxids.add(configRow.get("MAILBOX_ID").toString());
          }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mbxids;
    }
    /**
     * Drops the public folder cache so the next getPfIds(Long) call rebuilds it from
     * PublicFolderInputs. Until this is called, getPfIds keeps serving the map it loaded earlier,
     * even if PublicFolderInputs rows have changed.
     */
    public static void resetinputVsPublicFolderscache(){
        inputVsPublicFolders = null;
    }
        /**
         * Returns the public folder ids stored for an input data id, or null when the id has none
         * or on error. The first call after a reset loads every PublicFolderInputs row once and
         * groups the rows by INPUT_DATA_ID into a new map. That map is assigned to
         * inputVsPublicFolders only when complete, and later calls read it without querying.
         */
        public static Long[] getPfIds(Long inpdataid) {
        Long[] retVal = null;        
        try {
            // The field is read once into a local, so this call works on one consistent map even
            // if another thread resets or replaces the field meanwhile.
            HashMap<Long, HashSet<Long>> cache = inputVsPublicFolders;
            if(cache == null){
                cache = new HashMap<Long, HashSet<Long>>();
                HashSet<Long> publicFolderIds = new HashSet<Long>();                
                
                Table pfinput = Table.getTable("PublicFolderInputs");
                SelectQuery sqdata = new SelectQueryImpl(pfinput);
                Long inputDataIdChecker = null;
                sqdata.addSelectColumn(Column.getColumn("PublicFolderInputs", "INPUT_DATA_ID"));
                sqdata.addSelectColumn(Column.getColumn("PublicFolderInputs", "PUBLIC_FOLDER_ID"));
                // The grouping below depends on this ascending sort, which makes rows for one
                // INPUT_DATA_ID contiguous, so a change of id marks the end of a group.
                sqdata.addSortColumn(new SortColumn(Column.getColumn("PublicFolderInputs", "INPUT_DATA_ID"), true));
                DataObject pfDO = CommonUtil.getPersistenceLite().get(sqdata);

                if (pfDO != null) {
                    for (Iterator<Row> rows = pfDO.getRows("PublicFolderInputs"); rows.hasNext();) {
                        Row row = rows.next();
                        long inputDataId = (Long) row.get("INPUT_DATA_ID");
                        // inputDataIdChecker is the id of the group being collected, and
                        // publicFolderIds holds its folders. Traced for rows (5,a), (5,b), (7,c):
                        // a and b go into the set for 5. At (7,c) the set {a,b} is stored under 5,
                        // and a new set starts for 7 with c. After the loop, {c} is stored under
                        // 7.
                        if(inputDataIdChecker == null){
                            inputDataIdChecker = inputDataId;
                        }
                        Long publicFolderId = (Long) row.get("PUBLIC_FOLDER_ID");
                        // Each id gets an empty set as soon as it is first seen; the filled set
                        // replaces it when that id's group closes.
                        if(!cache.containsKey(inputDataId)){
                            cache.put(inputDataId, new HashSet<Long>());
                        }
                        if(inputDataIdChecker.equals(inputDataId)){
                            publicFolderIds.add(publicFolderId);
                        } else{
                            cache.put(inputDataIdChecker, publicFolderIds);
                            publicFolderIds = new HashSet<Long>();
                            inputDataIdChecker = inputDataId;
                            publicFolderIds.add(publicFolderId);
                        }                                                
                    }
                    // Stores the group still open after the last row. With no rows at all,
                    // inputDataIdChecker is null, and an empty set is stored under the null key,
                    // which HashMap permits.
                    cache.put(inputDataIdChecker, publicFolderIds);
                }                
                inputVsPublicFolders = cache;
            }
            if(cache.containsKey(inpdataid)){
                 HashSet<Long> publicFolderIds = cache.get(inpdataid);
                 // Set.toArray fills a new array, so callers cannot change the cached set through
                 // the returned array.
                 retVal = publicFolderIds.toArray(new Long[publicFolderIds.size()]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retVal;
    }
        
    /**
     * Turns a report's stored period token into START_DATE and END_DATE strings in "dd/MM/yyyy
     * HH:mm:ss", computed from the current time in the JVM's default time zone. defaultPeriod is
     * used when PeriodInputs has no row for inpdataid. Relative periods start or end at the
     * current moment and keep its time of day. "All" puts the literal "All" in both entries. An
     * unrecognized token, including "last30days", falls back to the last 30 days. On error the
     * table may be empty.
     */
    public static Hashtable<String, String> getstartenddate(Long inpdataid, String defaultPeriod) {
        Hashtable<String, String> temp = new Hashtable<String, String>();
        try {
            String givenperiod = null;
            String sdate = null, edate = null;
            Table periodinput = Table.getTable("PeriodInputs");
            SelectQuery sqdata = new SelectQueryImpl(periodinput);
            sqdata.addSelectColumn(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"));
            sqdata.addSelectColumn(Column.getColumn("PeriodInputs", "VALUE"));            
            Criteria c = new Criteria(Column.getColumn("PeriodInputs", "INPUT_DATA_ID"), inpdataid, QueryConstants.EQUAL);
            sqdata.setCriteria(c);
            DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
            Iterator<Row> configItr = mbxDO.getRows("PeriodInputs");
            while (configItr.hasNext()) {
                Row configRow = configItr.next();
                // If several rows exist for the id, the last VALUE iterated is used.
                givenperiod = configRow.get("VALUE").toString();
            }

            if (givenperiod == null) {
                EmpUtil.log(Level.INFO, "CustomReport::no entry in periodinputs, so adding default period:"+defaultPeriod);
                givenperiod = defaultPeriod;
            }

            // Only a few tokens accept a spaced label as an alias ("Last 7 Days", "Last Week",
            // "Last Month"). The others must match exactly, except next7days and next30days, which
            // ignore case.
            if (givenperiod.equals("last7days") || givenperiod.equals("Last 7 Days")) 
            {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -7;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, x);
                Date temp7daysback = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(temp7daysback);
            }
            else if (givenperiod.equals("lastweek") || givenperiod.equals("Last Week")) {
                Calendar cal = GregorianCalendar.getInstance(); // creates calendar
                // Calendar counts Sunday as DAY_OF_WEEK 1, so subtracting 6 plus the weekday
                // reaches the Sunday of the previous week. For example, on Wednesday (4) the 20th:
                // 20 - 6 - 4 = 10, the Sunday before last. The calendar is lenient by default, so
                // a result of zero or below rolls back into the previous month.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - 6 - cal.get(Calendar.DAY_OF_WEEK)); // set
                // date
                // to last
                // sunday
                Date firstdaylastweek = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(firstdaylastweek);
                // Adding 6 days to that Sunday gives Saturday, the 16th in the example. Both ends
                // keep the current time of day rather than midnight.
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 6);
                Date lastdaylastweek = cal.getTime();
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(lastdaylastweek);
            } else if (givenperiod.equals("lastmonth") || givenperiod.equals("Last Month")) {

                // Setting day 1 and stepping back one day lands on the last day of the previous
                // month, whatever its length. Setting day 1 again then gives that month's first
                // day. Both ends keep the current time of day.
                Calendar aCalendar = Calendar.getInstance();
                aCalendar.set(Calendar.DATE, 1);
                aCalendar.add(Calendar.DATE, -1);

                Date lastDateOfPreviousMonth = aCalendar.getTime();
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(lastDateOfPreviousMonth);
                aCalendar.set(Calendar.DATE, 1);
                Date firstDateOfPreviousMonth = aCalendar.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(firstDateOfPreviousMonth);
            } 
           else if (givenperiod.equals("last3month")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -3;
                Calendar cal = GregorianCalendar.getInstance();
                // Month and year steps use Calendar.add, which clamps the day when the target
                // month is shorter; for example, the 31st minus 3 months, landing in a 30-day
                // month, gives the 30th.
                cal.add(Calendar.MONTH, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
            } 
            else if (givenperiod.equals("last6month")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -6;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.MONTH, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
            } else if (givenperiod.equals("last1year")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -1;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.YEAR, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
            } else if (givenperiod.equals("last2year")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -2;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.YEAR, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
            } else if (givenperiod.equals("last3year")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -3;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.YEAR, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
            } else if (givenperiod.equals("last5year")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -5;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.YEAR, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
            } else if (givenperiod.equals("last10year")) {
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -10;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.YEAR, x);
                Date tempDate = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(tempDate);
        } 
        else if (givenperiod.equalsIgnoreCase("next7days")) {
                // The future periods start now and end x days ahead, the reverse of the
                // last-N-days blocks.
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = 7;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, x);
                Date temp7daysmore = cal.getTime();
                EmpUtil.log(Level.INFO,"CustomReport::GETDATES->temp7daysmore: "+ temp7daysmore);
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(temp7daysmore);
                EmpUtil.log(Level.INFO,"CustomReport::GETDATES->startdate: "+ sdate + "enddate: "+ edate);
          }
            else if (givenperiod.equalsIgnoreCase("next30days")) {
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = 30;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, x);
                Date temp30daysback = cal.getTime();
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(temp30daysback);
          }
           else if (givenperiod.equals("All")) {
                // "All" is passed through as a marker string, not a date, so consumers must check
                // for it before parsing.
                sdate = "All";
                edate = "All";
            } 
            else if (givenperiod.startsWith("customize")) {
                String[] customdates = givenperiod.split(";");
                String start = customdates[1];
                // Stored custom dates use "yyyy-MM-dd HH:mm". A value of 10 characters or fewer is
                // taken as a bare date and gets " 00:00" appended, so it parses as midnight. It is
                // then written as "dd/MM/yyyy HH:mm:ss" with 00 seconds.
                if(start.length()<=10)
                    start = start+" 00:00";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");//custom dates are stored as yyyy-MM-dd HH:mm
                Date tempDate = simpleDateFormat.parse(start);
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                sdate = outputDateFormat.format(tempDate);

                // The end date gets the same midnight padding, so a bare end date marks the start
                // of that day, not its end. A value with fewer than three parts, or one that does
                // not fit the pattern, throws and is caught, leaving the table empty.
                String end = customdates[2];
                if(end.length()<=10)
                    end = end+" 00:00";
                Date etempDate = simpleDateFormat.parse(end);
                SimpleDateFormat eoutputDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                edate = eoutputDateFormat.format(etempDate);
            }
            // default: last 30 days
            else {
                // This is the fallback for any other token: a range from 30 days ago until now.
                edate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(new Date());
                int x = -30;
                Calendar cal = GregorianCalendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, x);
                Date temp30daysback = cal.getTime();
                sdate = (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(temp30daysback);
            }
            EmpUtil.log(Level.INFO,"CustomReport::GETDATES->startdate: "+ sdate + "enddate: "+ edate);
            temp.put("START_DATE", sdate);
            temp.put("END_DATE", edate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return temp;
    }

    /**
     * Returns the MAILBOX_EMAIL of each id in mailboxIDs, in the order the database returns the
     * rows. CommonUtil.getPreparedStatementInQuery supplies the placeholder list as sqlString and
     * the raw values as data. Each value is trimmed and bound as a long, so a non-numeric id
     * throws. On error the emails read so far are returned. The finally block closes the result
     * set, statement and connection.
     */
    public static ArrayList getMbxEmailfromID(String mailboxIDs){

    	java.sql.Connection conn = null;
    	java.sql.PreparedStatement stmt = null;
    	java.sql.ResultSet rs = null;
    	ArrayList<String> mbxEmails =new ArrayList<String>();
    	try{
    		conn = RelationalAPI.getInstance().getConnection();
    		HashMap queryMap = CommonUtil.getPreparedStatementInQuery(mailboxIDs);
    		String sqlParams = queryMap.get("sqlString").toString();
    		String[] dataArray = (String[]) queryMap.get("data");
    		stmt = conn.prepareStatement("SELECT MAILBOX_EMAIL FROM Mailbox WHERE MAILBOX_ID IN (" + sqlParams + ")");
    		// JDBC parameter indexes start at 1, hence i + 1 for the i-th value.
    		for (int i = 0; i < dataArray.length; i++) {
    			stmt.setLong(i + 1, Long.parseLong(dataArray[i].trim()));
    		}
    		rs = stmt.executeQuery();

    		while(rs.next()){
    			mbxEmails.add(rs.getString(1));      
    		}

    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    		DBUtil.safeClose(rs, stmt, conn);
    	}
    	return mbxEmails;
    }
    
    /**
     * Picks up to count managed, non-deleted mailboxes of the org with RECIPIENT_TYPE_DETAILS 1,
     * skipping aliases that start with "SystemMailbox", and returns them as a map of id to alias.
     * The inner join keeps only mailboxes with a matching Servers row. Rows are taken in
     * descending SERVER_VERSION order, which decides the mailboxes kept once the limit is reached.
     */
    public static HashMap<Long, String> selectMailboxesforContent(Long count , Long orgID) {
    	String categoryName="-";
    	HashMap<Long, String> mailboxes = new HashMap<Long, String>();
    	Table Mailbox = Table.getTable("Mailbox");
    	Long totalCount = 0L;
    	try {
    		SelectQuery selectQuery = new SelectQueryImpl(Mailbox);
    		Join join = new Join("Mailbox", "Servers", new String[] {"SERVER_ID"}, new String[] {"SERVER_ID"}, Join.INNER_JOIN);
    		selectQuery.addJoin(join);
    		selectQuery.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("Mailbox","MAILBOX_ALIAS_NAME"));
    		selectQuery.addSelectColumn(Column.getColumn("Mailbox","SERVER_ID"));
    		selectQuery.addSelectColumn(Column.getColumn("Mailbox","RECIPIENT_TYPE_DETAILS"));
    		selectQuery.addSelectColumn(Column.getColumn("Servers","SERVER_VERSION"));
    		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Servers","SERVER_VERSION"), false));
    		Criteria criteria = new Criteria(Column.getColumn("Mailbox","RECIPIENT_TYPE_DETAILS"), 1L, QueryConstants.EQUAL);
    		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox","MANAGED"), true, QueryConstants.EQUAL));
    		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox","DELETED"), false, QueryConstants.EQUAL));
    		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgID, QueryConstants.EQUAL));
    		Criteria systemcriteria = new Criteria(Column.getColumn("Mailbox","MAILBOX_ALIAS_NAME"), "SystemMailbox", QueryConstants.STARTS_WITH);
    		systemcriteria=systemcriteria.negate();
    		selectQuery.setCriteria(criteria.and(systemcriteria));
    		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
    		// The loop stops after count rows; the remaining rows are still loaded but not read. A
    		// null count makes the comparison throw on unboxing, and the empty map is returned.
    		for (Iterator configItr = dataObject.getRows("Mailbox"); configItr.hasNext() && totalCount < count; ) {
    			Row configRow = (Row)configItr.next();
    			Long mailboxId = (Long)configRow.get("MAILBOX_ID");
    			String mailboxName = (String)configRow.get("MAILBOX_ALIAS_NAME");
    			mailboxes.put(mailboxId,mailboxName);
    			totalCount++;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return mailboxes;
    }
    
	/**
	 * Maps a view id to its report config id in two lookups: ReportCVMapping gives the REPORT_ID,
	 * and the AUDReportConfig row for that report gives REPORT_CONFIG_ID. Returns 0 when no config
	 * row exists or when any step throws.
	 */
	public static Long getReportConfigID(Long cvID) {
		Long reportConfigId = 0L;
		Long reportID = 0L;
		try {
			Criteria reportCvCrit = new Criteria(Column.getColumn("ReportCVMapping", "CV_ID"), cvID, QueryConstants.EQUAL);
			DataObject reportCvDO = CommonUtil.getPersistence().get("ReportCVMapping", reportCvCrit);
			Row reportCvRow = reportCvDO.getRow("ReportCVMapping");
			reportID = (Long) reportCvRow.get("REPORT_ID");

			Criteria reportCrit = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportID, QueryConstants.EQUAL);
			DataObject reportDO = CommonUtil.getPersistence().get("AUDReportConfig", reportCrit);
			if(reportDO.size("AUDReportConfig") > 0) {
				Row reportRow = reportDO.getRow("AUDReportConfig");
				reportConfigId = (Long) reportRow.get("REPORT_CONFIG_ID");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return reportConfigId;
	}
	
	/**
	 * Returns SCHEDULE_FINISH_TIME of the newest Schedule_Audit row for the schedule, using the
	 * same descending sort as getschedulehash. Returns null when the schedule has no audit rows or
	 * on error.
	 */
	public static Timestamp getTaskCollectedTime(Long scheduleID) {
		Timestamp taskCollectedTime = null;
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("Schedule_Audit", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			Persistence persistence = CommonUtil.getPersistence();
			SelectQuery query = new SelectQueryImpl(Table.getTable("Schedule_Audit"));
			query.addSelectColumn(Column.getColumn("Schedule_Audit", "*"));
			SortColumn sortColumn = new SortColumn(Column.getColumn("Schedule_Audit","SCHEDULE_FINISH_TIME"), false);
			query.addSortColumn(sortColumn);
			query.setCriteria(criteria1);

			DataObject tempScheduleAuditDataObject = persistence.get(query);

			if(tempScheduleAuditDataObject.size("Schedule_Audit") > 0) {
				Row taskStatusRow = tempScheduleAuditDataObject.getFirstRow("Schedule_Audit");
				taskCollectedTime = (Timestamp) taskStatusRow.get("SCHEDULE_FINISH_TIME");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return taskCollectedTime;
	}
	
	/**
	 * Returns SCHEDULE_TIME from the Task_Input row for the schedule, or null when there is no row
	 * or on error. If several rows exist, the one getRow returns is used.
	 */
	public static Timestamp getTaskScheduleTime(Long scheduleID) {
		Timestamp taskScheduledTime = null;
		try {
			Criteria criteria1 = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
			DataObject taskStatusDO = CommonUtil.getPersistence().get("Task_Input", criteria1);
			Row taskStatusRow = taskStatusDO.getRow("Task_Input");
			if (taskStatusRow != null) {
				taskScheduledTime = (Timestamp) taskStatusRow.get("SCHEDULE_TIME");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return taskScheduledTime;
	}

	/**
	 * Same in-memory lookup as getTextInputs: all TextInputs rows are loaded and filtered by
	 * INPUT_DATA_ID, and the last matching VALUE is returned, or "" when none match.
	 */
	public static String getTextInput(Long inputdataID) {
		Table periodinput = Table.getTable("TextInputs");
		String text = "";
		try {
			SelectQuery sqdata = new SelectQueryImpl(periodinput);
			sqdata.addSelectColumn(Column.getColumn("TextInputs", "INPUT_DATA_ID"));
			sqdata.addSelectColumn(Column.getColumn("TextInputs", "VALUE"));
			DataObject mbxDO = CommonUtil.getPersistence().get(sqdata);
			Criteria c = new Criteria(Column.getColumn("TextInputs","INPUT_DATA_ID"), inputdataID, QueryConstants.EQUAL);
			Iterator<Row> configItr = mbxDO.getRows("TextInputs", c);
			while (configItr.hasNext()) {
				Row configRow = configItr.next();
				text = configRow.get("VALUE").toString();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		return text;
	}
	/**
	 * Resolves the content-gathering sources into a map of mailbox id to alias. The SOURCE_TYPE of
	 * the first ContentSources row of type mailboxes, mailboxstores or organizationalunits decides
	 * the mode: chosen mailboxes, mailboxes in chosen stores, or mailboxes under chosen
	 * organizational units. Returns an empty map when no such row exists and null on any error.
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
            // In mailboxes mode, ContentSources.SOURCE_ID holds mailbox ids. Only managed,
            // non-deleted mailboxes whose joined source row is not of type publicfolders are kept.
            if (dataSourceType.equalsIgnoreCase("mailboxes")) {

                SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                String[] columnList = {"MAILBOX_ID", "MAILBOX_ALIAS_NAME"};
                sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                Join join = new Join(Table.getTable("Mailbox"), Table.getTable("ContentSources"), new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), Column.getColumn("ContentSources", "SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
                sq.addJoin(join);
                DataObject selectedMailboxFiltersDataObject = persistence.get(sq);
                Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
                 criteria = criteria.and(new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "publicfolders", QueryConstants.NOT_EQUAL));
                sq.setCriteria(criteria);
                // This second get runs after the criteria is set, and its result is the one
                // iterated below.
                selectedMailboxFiltersDataObject = persistence.get(sq);
                for (Iterator<Row> rowIterator = selectedMailboxFiltersDataObject.getRows("Mailbox"); rowIterator.hasNext();) {
                    Row row = rowIterator.next();
                    mailboxes.put((Long) row.get("MAILBOX_ID"), (String) row.get("MAILBOX_ALIAS_NAME"));
                }
            } else if (dataSourceType.equalsIgnoreCase("mailboxstores")) {
                // In store mode, SOURCE_ID matches a mailbox's PRIVATE_STORE_ID, so the managed
                // mailboxes in each chosen store are taken. Mailboxes whose RECIPIENT_TYPE_DETAILS
                // equals the listed value are excluded, while a null type is kept; the DELETED
                // flag is not checked in this mode.
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Mailbox"));
                String[] columnList = {"MAILBOX_ID", "MAILBOX_ALIAS_NAME"};
                sq.addSelectColumns(DBUtil.getSelectColumnList("Mailbox", columnList));
                Join join = new Join(Table.getTable("Mailbox"), Table.getTable("ContentSources"), new Criteria(Column.getColumn("Mailbox", "PRIVATE_STORE_ID"), Column.getColumn("ContentSources", "SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
                sq.addJoin(join);
 		Criteria criteria = new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL);
               criteria = criteria.and(new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "publicfolders", QueryConstants.NOT_EQUAL));
 		criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), 549755813888L, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("Mailbox", "RECIPIENT_TYPE_DETAILS"), null, QueryConstants.EQUAL)));
                sq.setCriteria(criteria);
                DataObject selectedMailboxFiltersDataObject = persistence.get(sq);
                for (Iterator<Row> rowIterator = selectedMailboxFiltersDataObject.getRows("Mailbox"); rowIterator.hasNext();) {
                    Row row = rowIterator.next();
                    mailboxes.put((Long) row.get("MAILBOX_ID"), (String) row.get("MAILBOX_ALIAS_NAME"));
                }
            } else if (dataSourceType.equalsIgnoreCase("organizationalunits")) {

                // Organizational unit mode uses raw SQL. A mailbox belongs to a unit when its
                // canonical_name starts with the unit's canonical_name, with the LIKE pattern
                // built by + concatenation, and the unit must appear as a source. The store-mode
                // RECIPIENT_TYPE_DETAILS rule applies here too. Exceptions are rethrown to the
                // outer catch after the finally block closes the result set, statement and
                // connection.
                java.sql.Connection conn = RelationalAPI.getInstance().getConnection();
                java.sql.Statement stmt = conn.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE, java.sql.ResultSet.CONCUR_READ_ONLY);
                java.sql.ResultSet rs = null;
                try {
                    rs = stmt.executeQuery("select a.mailbox_id,a.mailbox_alias_name from mailbox a inner join organizationalunits b on (a.canonical_name like (b.canonical_name + '%')) inner join ContentSources c on b.ou_id=c.source_id where a.MANAGED = true and (a.RECIPIENT_TYPE_DETAILS != 549755813888 or a.RECIPIENT_TYPE_DETAILS is null)");
                    // The scrollable result set is moved to the last row and then back before the
                    // first, so the loop that follows still reads every row from the start.
                    rs.last();
                    rs.getRow();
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
        }
        return null;
    }
       /**
        * Returns a map of public folder id to FOLDER_NAME for every folder listed in
        * ContentSources with SOURCE_TYPE publicfolders. An empty result is turned into an
        * exception, which the catch prints. As a result, the method returns null both when no
        * folder is chosen and on a real failure.
        */
       public static HashMap<Long, String> getselectedPfsfromContentSources() {
        HashMap<Long, String> publicFolders = new HashMap<Long, String>();
        try {
            Persistence persistence = CommonUtil.getPersistence();
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PublicFolderProperties"));
            Column col = Column.getColumn("PublicFolderProperties", "*");
            sq.addSelectColumn(col);
            Join join = new Join(Table.getTable("PublicFolderProperties"), Table.getTable("ContentSources"), new Criteria(Column.getColumn("PublicFolderProperties", "PUBLIC_FOLDER_ID"), Column.getColumn("ContentSources", "SOURCE_ID"), QueryConstants.EQUAL), Join.INNER_JOIN);
            sq.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ContentSources", "SOURCE_TYPE"), "publicfolders", QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject dataObject = persistence.get(sq);
            for (Iterator<Row> rowIterator = dataObject.getRows("PublicFolderProperties"); rowIterator.hasNext();) {
                Row row = rowIterator.next();
                publicFolders.put((Long) row.get("PUBLIC_FOLDER_ID"), (String) row.get("FOLDER_NAME"));
            }
            if (dataObject.size("PublicFolderProperties") <= 0) {
                throw new Exception("Either No Public Folder Details Exists In Database or Unable To Get Public Folder Details From DataBase");
            }
            return publicFolders;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

	/**
	 * Looks up MAILBOX_EMAIL and MAILBOX_ID for the ids in mailboxIDs and returns them as two
	 * lists, EMAIL_LIST and MAILBOX_ID_LIST, in which the same index refers to the same mailbox.
	 * Unlike getMbxEmailfromID, values are parsed without trimming. On error the table is returned
	 * without either key.
	 */
	public static Hashtable<String,ArrayList> getMbxEmailIdList(String mailboxIDs){
		Connection conn = null;
		PreparedStatement preparedStatement = null;
	    ResultSet rs = null;
	    Hashtable<String, ArrayList> retVal = new Hashtable<String, ArrayList>();
	    try {
	    	ArrayList<Object> emailList = new ArrayList<Object>();
	    	ArrayList<Object> mbxIdList = new ArrayList<Object>();
	    	conn = RelationalAPI.getInstance().getConnection();
	    	HashMap queryMap = CommonUtil.getPreparedStatementInQuery(mailboxIDs);
	    	String sqlParams = queryMap.get("sqlString").toString();
	    	String[] dataArray = (String[]) queryMap.get("data");
	        preparedStatement = conn.prepareStatement("SELECT MAILBOX_EMAIL, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN("+sqlParams+")");
	        for (int i = 0; i < dataArray.length; i++) {
	        	preparedStatement.setLong(i + 1, Long.parseLong(dataArray[i]));
	        }


	        rs = preparedStatement.executeQuery();
	        while(rs.next()){
	        	emailList.add(rs.getString(1));
	        	mbxIdList.add(rs.getLong(2));
	        }
	        retVal.put("EMAIL_LIST", emailList);
	        retVal.put("MAILBOX_ID_LIST", mbxIdList);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
	    	DBUtil.safeClose(rs, preparedStatement, conn);
	    }
	    return retVal;
	}

	/**
	 * Maps each email to its mailbox id through the org's mailbox email map. The email is
	 * upper-cased before lookup, so the map's keys must be upper-case. An email absent from the
	 * map adds whatever get returns for a missing key (null for the standard maps), which keeps
	 * positions aligned with emailList. On error the ids gathered so far are returned.
	 */
	public static ArrayList<Long> getMbxIds(ArrayList<String> emailList, Long orgId) {
		ArrayList<Long> retVal = new ArrayList<Long>();
		try {
			Map<String, Long> emailIdMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getMailboxEmailMailboxIdMap();
			Iterator<String> iter = emailList.iterator();
			while (iter.hasNext()) {
				retVal.add(emailIdMap.get(iter.next().toUpperCase()));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

    /**
     * Resolves public folder ENTRYID values to PUBLIC_FOLDER_ID in one IN query. The ids come back
     * in row order, not in the order of entryIdList, and entry ids that match no row are simply
     * absent. Returns null rather than an empty array when none match or on error.
     */
    public static Long[] getPfIds(String[] entryIdList) {
        Long[] retVal = null;
        try {
			ArrayList<Long> pfList = new ArrayList<Long>();
			Table pfTable = Table.getTable("PublicFolderProperties");
			SelectQuery sqpf = new SelectQueryImpl(pfTable);
			sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "PUBLIC_FOLDER_ID"));
			sqpf.addSelectColumn(Column.getColumn("PublicFolderProperties", "ENTRYID"));

			Criteria c = new Criteria(Column.getColumn("PublicFolderProperties", "ENTRYID"), entryIdList, QueryConstants.IN);
			sqpf.setCriteria(c);
			DataObject pfDO = CommonUtil.getPersistence().get(sqpf);

			if (pfDO != null) {
				for (Iterator<Row> iter = pfDO.getRows("PublicFolderProperties"); iter.hasNext();) {
					Row row = iter.next();
					pfList.add((Long) row.get("PUBLIC_FOLDER_ID"));
				}
			}

			if(pfList != null && !pfList.isEmpty()) {
				retVal = pfList.toArray(new Long[pfList.size()]);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
}
