/*
 * Serves the admin task-scheduling screens over HTTP. The public handlers read their input from
 * request parameters, mostly a JSON string under "JSONString" or "params", call the scheduler,
 * persistence and audit helpers, and write a JSON reply through JsonResponse. Listing passes raw
 * schedule rows through formatTasksList to get display text and adds fixed column headings from
 * getColumnsList. Saving turns the posted form into two Hashtables of inputs and routes them by
 * task name through createSchedule or updateSchedule; the other handlers each act on one schedule
 * id or one org and task. The class keeps no per-request state; its only shared values are the
 * logger and the lazily built singleton.
 */
package com.calvodex.erp.client.ember.api.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.calvodex.erp.client.ember.api.util.JsonResponse;
import com.calvodex.erp.server.delegation.HDTAuditHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.CustomViewAPI;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.calvodex.erp.server.scheduler.util.LogScheduler;
import com.calvodex.erp.server.scheduler.util.MapiPropertiesScheduler;
import com.calvodex.erp.server.scheduler.util.PermissionScheduler;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleStatus;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.scheduler.util.SchedulerHistory;
import com.calvodex.erp.server.taskalert.TaskAlertUtil;
import com.calvodex.erp.server.util.APIUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSchedulingHandler {
    protected static Logger logger = Logger.getLogger("ERPLogger");
    /**
     * Marked volatile so that the double-checked lock in getInstance gives other threads a fully
     * constructed object and never a half-initialised reference.
     */
    private static volatile TaskSchedulingHandler instance = null;

    /**
     * The first null test is made without the lock so the common path costs nothing. The second
     * test, inside the lock, stops two threads that both saw null from each building an instance.
     */
    public static TaskSchedulingHandler getInstance(){
        if (instance == null) {
            synchronized (TaskSchedulingHandler.class) {
                if (instance == null)
                    instance = new TaskSchedulingHandler();
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance. Several handlers below are
     * static and need no instance at all.
     */
    private TaskSchedulingHandler(){

    }

    /**
     * Reads "selectedOrgId" from the JSON under "params" (not "JSONString"), loads that org's
     * schedule rows and turns them into display rows. It replies with the rows, the column
     * headings and the ALERT_MAIL_ID system parameter. On any exception it only prints the trace
     * and sends no reply.
     */
    public void getScheduledTasks(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject retVal = new JSONObject();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("params"));
            // toString before parseLong accepts the id whether the client sent it as a JSON number
            // or as text. A non-numeric value throws NumberFormatException and ends in the catch.
            Long orgId = Long.parseLong(reqParams.get("selectedOrgId").toString());
            ArrayList<Hashtable> scheduledTasks = ScheduledDetails.getSchedulesList(orgId);
            JSONArray schedulesList =  APIUtil.getInstance().listToJSONArray(scheduledTasks);
            // Rows without a task name, or with missing schedule fields, are dropped here, so the
            // list sent back can be shorter than the list loaded.
            schedulesList = formatTasksList(rb,schedulesList);
            // The first row, or an empty object when there are no rows, is passed in, but
            // getColumnsList builds its headings from fixed lists, so the columns come out the
            // same either way.
            JSONArray colsList = getColumnsList(schedulesList.length() > 0 ? schedulesList.getJSONObject(0) : new JSONObject());
            retVal.put("colsList",colsList);
            retVal.put("scheduledTasksList",schedulesList);
            retVal.put("alertMailId", CommonUtil.getSymParameter("ALERT_MAIL_ID"));
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one display object per input row that has a "taskName" key, turning the stored
     * schedule fields into a single localized "scheduleTime" sentence. Each row has its own try
     * block, so a row that throws, for example through a missing boolean or a null type, is
     * printed and skipped while the others still go through. The result can therefore hold fewer
     * rows than tasksList.
     */
    private static JSONArray formatTasksList(ResourceBundle rb, JSONArray tasksList){
        JSONArray retVal = new JSONArray();
        for (int i=0; i<tasksList.length(); i++){
            try{
                JSONObject obj = (JSONObject)tasksList.get(i);
                JSONObject finalObj = new JSONObject();
                finalObj.put("scheduleID",obj.optString("scheduleID",null));
                finalObj.put("scheduleName",obj.optString("scheduleName",null));
                finalObj.put("scheduleDescription",obj.optString("scheduleDescription",null));
                // getBoolean throws when the key is missing or not a boolean, which drops the
                // whole row through the catch below.
                finalObj.put("showConfigOption",obj.getBoolean("showConfigOption"));
                // Under the cloud license check this is forced to true whatever the stored flag
                // says.
                finalObj.put("showOnlyEdit",obj.getBoolean("showOnlyEdit") ||  LicenseUtil.isLog360CloudLicense());
                finalObj.put("troubleShootURL",obj.optString("troubleShootURL",null));
                // retVal.put sits inside this block, so a schedule row without a task name adds
                // nothing to the result.
                if(obj.has("taskName")){
                    finalObj.put("taskName", obj.optString("taskName",null));
                    finalObj.put("taskStatus", obj.optString("taskStatus",null));
                    finalObj.put("taskStatusMessage", obj.optString("taskStatusMessage",null));
                    String scheduleType = obj.optString("scheduleType",null);
                    // optInteger gives null for a missing key. The per-type checks below use that
                    // null to skip rows whose schedule type needs the field.
                    Integer yearOfDecade = optInteger(obj, "yearOfDecade");
                    Integer monthOfYear = optInteger(obj, "monthOfYear");
                    Integer dateOfMonth = optInteger(obj, "dateOfMonth");
                    String dayOfWeek = obj.optString("dayOfWeek",null);
                    Integer skipFrequency = optInteger(obj, "skipFrequency");
                    Integer hours = optInteger(obj, "hours");
                    Integer minutes = optInteger(obj, "minutes");
                    String timeZone = obj.optString("timeZone",null);
                    // Starts at the current moment in the default zone. Only the fields set below
                    // are overwritten, so, for example, a Monthly row keeps the current year and
                    // month.
                    Calendar scheduleDate = Calendar.getInstance();
                    // Built up by appending. A type that none of the branches below matches, such
                    // as "Hourly", leaves it empty until the Hourly branch further down replaces
                    // it.
                    String scheduleTime = new String("");
                    SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd");
                    // A null scheduleType throws NullPointerException here, and the catch drops
                    // the row.
                    if(scheduleType.equalsIgnoreCase("Only Once")){
                        // continue skips straight to the next row, so an "Only Once" row missing
                        // any of its three date parts never reaches retVal.
                        if(yearOfDecade==null || monthOfYear==null || dateOfMonth==null)continue;
                        dateformatter = new SimpleDateFormat("yyyy-MM-dd");
                        scheduleDate.set(Calendar.YEAR, yearOfDecade);
                        // Calendar months count from zero while the stored month counts from one.
                        // A stored 3 becomes Calendar.MONTH 2, and the formatter prints it back as
                        // "03".
                        scheduleDate.set(Calendar.MONTH, monthOfYear - 1);
                        scheduleDate.set(Calendar.DATE, dateOfMonth);
                        scheduleTime += rb.getString("erp.admin.taskScheduling.text_only_once_on") + " " + dateformatter.format(scheduleDate.getTime());
                    }else if(scheduleType.equalsIgnoreCase("Daily")){
                        scheduleTime += rb.getString("erp.admin.taskScheduling.text_daily");
                    }else if(scheduleType.equalsIgnoreCase("Weekly")){
                        if(dayOfWeek==null)continue;
                        // The weekday is shown exactly as stored here. getScheduleDetails instead
                        // maps a numeric weekday to a name.
                        scheduleTime += rb.getString("erp.admin.taskScheduling.text_weekly_on")+" "+ dayOfWeek;
                    }else if(scheduleType.equalsIgnoreCase("Monthly")){
                        if(dateOfMonth==null)continue;
                        // Pattern "d" prints the day of the month without padding, so a stored 5
                        // shows as "5".
                        dateformatter = new SimpleDateFormat("d");
                        scheduleDate.set(Calendar.DATE, dateOfMonth);
                        scheduleTime += rb.getString("erp.admin.taskScheduling.text_monthly_on_day") + " " + dateformatter.format(scheduleDate.getTime());
                    }else if(scheduleType.equalsIgnoreCase("Repeat For Every N Days")){
                        if(skipFrequency==null)continue;
                        // With skipFrequency 3 the text is the "repeat for every" phrase, then
                        // "3", then the localized word for days.
                        scheduleTime += rb.getString("erp.admin.taskScheduling.text_repeat_for_every") + " " + skipFrequency.toString()+" " +rb.getString("erp.admin.taskScheduling.text_for_schedule_type_days");
                    }else if(scheduleType.equalsIgnoreCase("Run Immediately")){
                        scheduleTime += rb.getString("erp.admin.taskScheduling.text_run_immediately");
                    }
                    // The time part is hour and minute in 24-hour form, followed by the zone name
                    // in square brackets.
                    dateformatter = new SimpleDateFormat("HH:mm [z]");
                    // Unboxing a missing hours or minutes throws NullPointerException, which drops
                    // the row. For Hourly rows, hours holds the repeat interval rather than a
                    // clock hour.
                    scheduleDate.set(Calendar.HOUR_OF_DAY, hours);
                    scheduleDate.set(Calendar.MINUTE, minutes);
                    // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
                    scheduleDate.setTimeZone(TimeZone.getTimeZone(timeZone));
                    // Replaces, rather than appends to, whatever was built above. With hours 1 the
                    // text ends "1 hr"; with 4 it ends "4 hrs".
                    if(scheduleType.equalsIgnoreCase("Hourly")){
                        scheduleTime = rb.getString("erp.admin.taskScheduling.text_repeat_every")+" "+hours.intValue()+" "+((hours.intValue()>1)?"hrs":"hr");
                    }else if(!scheduleType.equalsIgnoreCase("Run Immediately")){
                        scheduleTime += " "+rb.getString("erp.admin.taskScheduling.text_at") + " " + dateformatter.format(scheduleDate.getTime());
                    }
                    finalObj.put("scheduleType",scheduleType);
                    finalObj.put("scheduleTime",scheduleTime);
                    String enabled = obj.optString("enableStatus",null);
                    // Only the text "enabled", in any letter case, counts as enabled. A missing
                    // enableStatus throws NullPointerException and the row is dropped.
                    if(enabled.equalsIgnoreCase("enabled")){
                        finalObj.put("enabled", true);
                    }else{
                        finalObj.put("enabled", false);
                    }
                    String sources = obj.optString("sources",null);
                    String subsources = sources;
                    // Lists of 21 characters or more keep their first 20 characters plus "...". A
                    // 25-character list becomes 23 characters, while a 20-character list is left
                    // whole.
                    if(sources.length()>=21){
                        subsources = sources.substring(0, 20) + "...";
                    }
                    // Only a shortened list differs from the original. In that case the full text
                    // goes under "allSources" for a tooltip and "isTooltip" is set.
                    if(!subsources.equalsIgnoreCase(sources)){
                        finalObj.put("isTooltip", true);
                        finalObj.put("allSources", sources);
                        finalObj.put("sources", subsources);
                    }else{
                        finalObj.put("sources", sources);
                    }
                    retVal.put(finalObj);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return retVal;
    }

    /**
     * Reads the value as text and parses it. A missing key gives null, while an empty or
     * non-numeric value throws NumberFormatException, which formatTasksList turns into a skipped
     * row.
     */
    private static Integer optInteger(JSONObject obj, String key){
        String value = obj.optString(key, null);
        return (value == null) ? null : new Integer(value);
    }

    /**
     * Returns five fixed column entries, each pairing a row key with a localized heading. The
     * argument does not change the output. The bundle comes from getBundle() without the request.
     */
    private static JSONArray getColumnsList(JSONObject objList) {
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray retVal = new JSONArray();
        try {
            JSONObject colObj = new JSONObject();
            List<String> colDisplayNames = Arrays.asList(rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_name"), rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_gathering_task"), rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_gathering_servers"), rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_schedule_time"), rb.getString("erp.admin.taskScheduling.viewSchedules.column_heading_text_gathered_status"));

            // Matched to colDisplayNames by index, so a new column needs its key and its heading
            // at the same position in both lists.
            List<String> colNames = Arrays.asList("scheduleName", "taskName", "sources", "scheduleTime", "taskStatus");

            objList.keys();

            for (int i=0; i<colDisplayNames.size(); i++){
                colObj.put("COLUMNNAME",colNames.get(i));
                colObj.put("DISPLAYNAME",colDisplayNames.get(i));
                retVal.put(colObj);
                // A new object for each column. Reusing one would put the same reference in the
                // array five times, all showing the last column.
                colObj = new JSONObject();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds one tab per data-source kind: servers, administrative groups and routing groups. Each
     * tab carries a page of matching objects, their total count, and the request's own parameters
     * echoed back with the tab's id and display name. It also sends one searchable Name column.
     * Used by the source picker when a schedule is created or edited.
     */
    public void getDataSources(HttpServletRequest request, HttpServletResponse response){
        try {
            HttpSession session = request.getSession();
            JSONObject retVal = new JSONObject();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String reqParams = request.getParameter("JSONString");
            JSONObject reqParamsStr =  new JSONObject(reqParams);
            JSONObject queryParams =  reqParamsStr.getJSONObject("inputParams");

            // Cast straight to Integer, so startValue must arrive as a JSON integer. Text or a
            // missing key throws, and no reply is sent.
            Integer startValue =  (Integer)queryParams.get("startValue");
            // A page size that is supplied is saved as the RANGE system parameter, so later
            // requests without one reuse it. When it is absent, the stored value is written into
            // queryParams so each tab's echoed inputs carry it.
            if (queryParams.has("rangeValue") && queryParams.get("rangeValue") != null) {
                CommonUtil.updateSymParameter("RANGE",String.valueOf(queryParams.get("rangeValue")));
            }
            else {
                queryParams.put("rangeValue", Integer.parseInt(CommonUtil.getSymParameter("RANGE")));
            }
            // Going through String.valueOf accepts the range whether it is held as a number or as
            // text.
            Integer rangeValue = (Integer.parseInt(String.valueOf(queryParams.get("rangeValue"))));
            String taskName =  (String)queryParams.get("taskName");
            String searchPattern = null;
            // The pattern may come as a nested object or as JSON text. Either way only its NAME
            // field is used, and an empty string means no filter.
            if (queryParams.has("searchPattern") && !queryParams.get("searchPattern").toString().equals("")) {
                searchPattern = (queryParams.get("searchPattern") instanceof JSONObject)? queryParams.getJSONObject("searchPattern").optString("NAME",null): new JSONObject(queryParams.getString("searchPattern")).optString("NAME",null);
            }
            String selectedDataSource = (queryParams.has("selectedDS"))?(String)queryParams.get("selectedDS"):null;
            List<String> dataSources = Arrays.asList("servers","administrativegroups","routinggroups");
            List<String> tabDisplayNames = Arrays.asList(rb.getString("erp.admin.taskScheduling.selectDataSources.viewObjects.server_text"), rb.getString("erp.admin.taskScheduling.selectDataSources.administrative_groups_text"),rb.getString("erp.admin.taskScheduling.selectDataSources.routing_groups_text"));

            // -1 means no existing schedule, as for a new one. In that case the extra clause that
            // includes already chosen servers is not added.
            Long scheduleId = (queryParams.has("scheduleId"))?queryParams.getLong("scheduleId"):-1;
            // Falls back to the session's orgId, which must be stored there as a String for the
            // cast to work.
            Long orgId = (queryParams.has("orgId"))?queryParams.getLong("orgId"):Long.parseLong((String)session.getAttribute("orgId"));

            String serverAdminStatusCri = " AND (Servers.ADMIN_ENABLED="+ DBUtil.getDBBooleanValue("true")+" ";
            String scheduledServersCri = "";
            if(scheduleId != -1){
                scheduledServersCri = " OR Servers.SERVER_ID in ("+ScheduledDetails.getDataSourcesString(scheduleId)+")";
            }
            serverAdminStatusCri += scheduledServersCri+")";

            JSONArray objList = new JSONArray();

            // A fresh copy of every query parameter is made per tab, so the selection arrays
            // written for one tab do not end up in another.
            for (int i=0; i<dataSources.size(); i++){
                JSONObject inputParams = new JSONObject();
                Iterator<String> it = queryParams.keys();
                while(it.hasNext()){
                    String key = it.next();
                    inputParams.put(key, queryParams.get(key));
                }
                // Only the tab named by selectedDS keeps the client's chosen ids and names; the
                // other tabs get empty arrays. If ids are sent without names, getJSONArray throws.
                if(queryParams.has("selectedDS") && queryParams.getString("selectedDS").equalsIgnoreCase(dataSources.get(i)) && queryParams.has("selectedObjectIdList")){
                    inputParams.put("selectedObjectIdList", queryParams.getJSONArray("selectedObjectIdList"));
                    inputParams.put("selectedObjectNameList", queryParams.getJSONArray("selectedObjectNameList"));
                }else{
                    inputParams.put("selectedObjectIdList", new JSONArray());
                    inputParams.put("selectedObjectNameList", new JSONArray());
                }
                JSONObject obj = new JSONObject();
                // The page is fetched from startValue for rangeValue rows, sorted ascending by
                // name. The count call passes null paging values so it returns the full number of
                // matches for the same filter.
                JSONObject result = new JSONObject().put("list", ScheduleDataSources.getDataSourcesEmber(orgId, taskName, dataSources.get(i),searchPattern, startValue, rangeValue, "ASC", "name", serverAdminStatusCri, scheduledServersCri))
                        .put("count", ScheduleDataSources.getDataSourcesCount(orgId, taskName, dataSources.get(i), searchPattern, null, null, serverAdminStatusCri, scheduledServersCri));
                // tabId and tabName both carry the data-source key. The display name comes from
                // the same index of tabDisplayNames.
                inputParams.put("tabId", dataSources.get(i));
                inputParams.put("tabName", dataSources.get(i));
                inputParams.put("tabDisplayName", tabDisplayNames.get(i));
                obj.put("list", result.get("list"));
                inputParams.put("objCount", result.get("count"));
                obj.put("tabInputParams", inputParams);
                objList.put(obj);
            }

            JSONArray colsList = new JSONArray();
            JSONObject colObj = new JSONObject();
            colObj.put("COLUMNNAME","Name");
            colObj.put("DISPLAYNAME", rb.getString("erp.admin.taskScheduling.selectDataSources.viewObjects.name_column_header_text"));
            colObj.put("SEARCH_COLUMN", "NAME");
            colObj.put("SEARCH_ENABLED", true);
            // The current pattern is sent back as the column's search value so the search box
            // keeps it after the reload.
            colObj.put("SEARCH_VALUE", (searchPattern != null)?searchPattern:"");
            colsList.put(colObj);
            retVal.put("tabsArray", objList);
            retVal.put("columnsList", colsList);

            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * For a new task, sends the task's default threshold actions under ADVANCED_SETTINGS. For an
     * existing task it sends an empty object; editSchedule supplies the stored settings on that
     * path.
     */
    public void getAdvSettingsJson(HttpServletRequest request, HttpServletResponse response){
        String statusMessage=null;
        try{
            JSONObject retVal = new JSONObject();
            String reqParamsStr = request.getParameter("JSONString");
            JSONObject reqParams = new JSONObject(reqParamsStr);
            String taskName = reqParams.getString("taskName");
            boolean isNewTask = reqParams.getBoolean("isNewTask");
            if(isNewTask){
                JSONArray actionThresoldValues = TaskAlertUtil.getMetaThresoldValues(taskName);
                retVal.put("ADVANCED_SETTINGS",actionThresoldValues);
            }
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Saves a schedule from the posted form. It rejects a duplicate name on create, turns the
     * schedule time into scheduleTypeInput and the task options into gatheringTaskInput, and then
     * either updates or creates. Any action other than "update" is treated as a create. An audit
     * record is written, and the reply carries "sSTATUS" on success or "eSTATUS" on refusal or
     * failure.
     */
    public void saveSchedule(HttpServletRequest request, HttpServletResponse response) {
        String statusMessage=null;
        try {
            JSONObject activity = new JSONObject();
            JSONObject retVal = new JSONObject();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            String reqParamsStr = request.getParameter("JSONString");
            JSONObject reqParams = new JSONObject(reqParamsStr);
            JSONObject scheduleTimeObj =  reqParams.getJSONObject("scheduleTime");
            String scheduleName = reqParams.optString("scheduleName", null);
            String scheduleDescription = reqParams.optString("scheduleDescription", ""); // none given: empty (the schedule lists skip a schedule whose description is null)
            String taskName = reqParams.optString("taskName", null);
            String selectedTaskName = reqParams.optString("selectedTask", null);
            HttpSession session = request.getSession();
            // The org comes from the form when given, otherwise from the session, where it must be
            // stored as a String.
            Long orgId = (reqParams.has("orgId"))?Long.parseLong(reqParams.optString("orgId", null)): Long.parseLong((String)session.getAttribute("orgId"));

            activity.put("MESSAGE",scheduleName);
            activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_TASK);
            activity.put("ORGANIZATION_ID",orgId);
            // A missing action makes the equalsIgnoreCase below throw NullPointerException. The
            // catch then replies with eSTATUS, where String.valueOf turns a null message into the
            // text "null".
            String action = reqParams.optString("action", null);

            if(action.equalsIgnoreCase("create") && ScheduleStatus.checkIfScheduleNameExists(scheduleName)) {
                activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ADDED);
                activity.put("STATUS", rb.getString("erp.admin.taskScheduling.schedule_already_exists_text"));
                // A refused duplicate is still audited, as an ADDED activity carrying the "already
                // exists" status, before the early return.
                HDTAuditHandler.updateHDDAudit(activity, false);
                retVal.put("eSTATUS", rb.getString("erp.admin.taskScheduling.schedule_already_exists_text"));
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
                return;
            }

            // Hashtable throws NullPointerException on a null value. Every optString(..., null)
            // put below therefore makes that field required: a missing hours, minutes,
            // dataSourceType or dataSourcesSelected ends in the catch with eSTATUS and nothing
            // saved.
            Hashtable scheduleTypeInput = new Hashtable();
            Hashtable gatheringTaskInput = new Hashtable();
            // Hours and minutes are copied as raw strings. The Run Immediately and Hourly branches
            // below overwrite scheduleHours.
            scheduleTypeInput.put("scheduleHours",scheduleTimeObj.optString("hours",null));
            scheduleTypeInput.put("scheduleMinutes", scheduleTimeObj.optString("minutes",null));
            // The server's default zone id is stored with the schedule; the form does not send a
            // zone.
            String timeZone = TimeZone.getDefault().getID();
            String scheduleType = reqParams.optString("scheduleType", null);
            scheduleTypeInput.put("scheduleType", scheduleType);
            // dateSelected must hold year, month and day separated by two hyphens. The year is the
            // text before the first hyphen, the month lies between the two hyphens, and the day
            // follows the second. Without two hyphens, substring throws and the reply is eSTATUS.
            if(scheduleType.equalsIgnoreCase("Only Once")){
                String dateSelected = scheduleTimeObj.optString("dateSelected",null);
                int index = dateSelected.indexOf("-");
                String yearSelected = dateSelected.substring(0,index);
                String monthSelected = dateSelected.substring(index+1, dateSelected.indexOf("-",index+1));
                String daySelected = dateSelected.substring(dateSelected.indexOf("-",index+1)+1);
                scheduleTypeInput.put("scheduleMonthOfYear",monthSelected);
                scheduleTypeInput.put("scheduleDateOfMonth",daySelected);
                scheduleTypeInput.put("scheduleYearOfDecade",yearSelected);
                String selectedTime= dateSelected + " " + scheduleTimeObj.getString("hours")+ ":" +scheduleTimeObj.optString("minutes",null)+":00";
                Timestamp selectedTimestamp = TimeUtil.getTimeStamp(selectedTime,"yyyy-MM-dd HH:mm:ss");
                Timestamp currentTimeStamp = timeZone.equalsIgnoreCase("GMT") ?TimeUtil.getCurrentTimeStamp(true,"yyyy-MM-dd HH:mm:ss")  : TimeUtil.getCurrentTimeStamp(false,"yyyy-MM-dd HH:mm:ss");
            }else if(scheduleType.equalsIgnoreCase("Run Immediately")){
                // Uses the server's current date and time, with seconds plus 5 so the trigger lies
                // just ahead. There is no wrap, so at second 57 the value is 62, and it is stored
                // as an Integer rather than as text.
                Calendar currentTime = Calendar.getInstance();
                scheduleTypeInput.put("scheduleMonthOfYear",""+(currentTime.get(Calendar.MONTH)+1));
                scheduleTypeInput.put("scheduleDateOfMonth",""+currentTime.get(Calendar.DATE));
                scheduleTypeInput.put("scheduleYearOfDecade",""+currentTime.get(Calendar.YEAR));
                scheduleTypeInput.put("scheduleHours",""+currentTime.get(Calendar.HOUR_OF_DAY));
                scheduleTypeInput.put("scheduleMinutes",""+currentTime.get(Calendar.MINUTE));
                scheduleTypeInput.put("scheduleSeconds", (currentTime.get(Calendar.SECOND)+5));
                timeZone =TimeZone.getDefault().getID();
            }else if(scheduleType.equalsIgnoreCase("Repeat For Every N Days")){
                // The N-day interval goes under scheduleSkipFrequency, which formatTasksList and
                // getScheduleDetails later read back as skipFrequency.
                scheduleTypeInput.put("scheduleSkipFrequency",scheduleTimeObj.optString("nDays",null));
            }else if (scheduleType.equalsIgnoreCase("Weekly")) {
                // The weekday chosen on the form is stored under the key "weekOfMonth", which is
                // the key the schedulers receive.
                scheduleTypeInput.put("weekOfMonth", scheduleTimeObj.optString("weekDay",null));
            }else if (scheduleType.equalsIgnoreCase("Monthly")) {
                scheduleTypeInput.put("dateOfMonth", scheduleTimeObj.optString("dateOfMonth",null));
            }else if(scheduleType.equalsIgnoreCase("Hourly")) {
                // For Hourly, scheduleHours is replaced by the repeat interval and also parsed
                // into timePeriod. A missing or non-numeric value throws, and the reply is
                // eSTATUS. The first run is set one minute (60000 ms) ahead.
                scheduleTypeInput.put("scheduleHours",scheduleTimeObj.optString("repeatinghours",null));
                scheduleTypeInput.put("timePeriod", Long.parseLong((String)scheduleTypeInput.get("scheduleHours")));
                scheduleTypeInput.put("unitOfTime", "Hours");
                scheduleTypeInput.put("startDate", new Timestamp(System.currentTimeMillis() + 60000));
            }
            scheduleTypeInput.put("timeZone", timeZone);
            // Every saved schedule is marked as using the default credentials, with no credential
            // change.
            gatheringTaskInput.put("defaultCredentialsUsedFlag", true);
            gatheringTaskInput.put("credentialsChangedFlag", false);

            // Log-gathering tasks carry a date-range mode. "Customize" adds fromDate and toDate,
            // "Last N Days" adds the day count, and any other mode stores only the mode. A missing
            // logFiles fails the Hashtable put with NullPointerException.
            if (taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs") ) {
                gatheringTaskInput.put("rangeDateType", reqParams.optString("logFiles", null));
                if(reqParams.optString("logFiles", null).equalsIgnoreCase("Customize")){
                    gatheringTaskInput.put("fromDate", reqParams.optString("fromDate", null));
                    gatheringTaskInput.put("toDate",reqParams.optString("toDate", null));
                }else if(reqParams.optString("logFiles", null).equalsIgnoreCase("Last N Days")) {
                    gatheringTaskInput.put("lastNDaysRange", reqParams.optString("lastNDays", null));
                }
            }
            String dataSourceType = reqParams.optString("dataSourceType", null);
            String dataSourcesSelected = reqParams.optString("dataSourcesSelected", null);
            gatheringTaskInput.put("dataSourceType", reqParams.optString("dataSourceType", null));
            gatheringTaskInput.put("dataSources",reqParams.optString("dataSourcesSelected", null));
            // Threshold settings are passed on only for Message Tracking Logs, and only when the
            // form sends them as a JSON object.
            if (taskName.equalsIgnoreCase("Message Tracking Logs") && reqParams.has("ADVANCED_SETTINGS")) {
                JSONObject advancedSettings = reqParams.getJSONObject("ADVANCED_SETTINGS");
                gatheringTaskInput.put("ADVANCED_SETTINGS", advancedSettings);
            }
            // archiveCollection is required for this task: a missing value is a null Hashtable
            // value and throws.
            if(taskName != null && taskName.equalsIgnoreCase("Mailbox Account Properties")) {
                gatheringTaskInput.put("archiveCollection", reqParams.optString("archiveCollection", (String) null));
            }
            if(action.equalsIgnoreCase("update")){
                activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.EDITED);
                Long scheduleId = reqParams.getLong("scheduleId");

                if (scheduleId == null) {
                    activity.put("STATUS", rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
                    retVal.put("eSTATUS",rb.getString("erp.admin.taskScheduling.no_schedule_present_text"));
                } else if(ScheduleStatus.isDefaultEssentialDataGathering(orgId,scheduleId, scheduleType)) {
                    activity.put("STATUS", rb.getString("erp.admin.taskScheduling.default_essential_data_gathering_updation_run_immediately_error_text"));
                    retVal.put("eSTATUS",rb.getString("erp.admin.taskScheduling.default_essential_data_gathering_updation_run_immediately_error_text"));
                } else {
                    // The name is re-read from the stored schedule because the update helpers
                    // receive the name, not the id. A name typed on the form therefore does not
                    // rename the schedule.
                    scheduleName = ScheduleUtil.getScheduleName(scheduleId);
                    updateSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput,orgId, dataSourceType, dataSourcesSelected);
                    // The audit status leaves the %1 placeholder blank, while the reply fills in
                    // the selected task's label. String.replace throws on a null replacement, so
                    // selectedTask must be present even though the schedule has already been
                    // written by then.
                    activity.put("STATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_updation_text").replace("%1", ""));
                    retVal.put("sSTATUS",rb.getString("erp.admin.taskScheduling.schedule_successful_updation_text").replace("%1", selectedTaskName));
                }
            }else{
                activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ADDED);
                createSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput,orgId, dataSourceType, dataSourcesSelected);
                activity.put("STATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_creation_text").replace("%1", ""));
                retVal.put("sSTATUS",rb.getString("erp.admin.taskScheduling.schedule_successful_creation_text").replace("%1", selectedTaskName));
            }
            // Written once after either branch, so update refusals are audited with their error
            // status as well.
            HDTAuditHandler.updateHDDAudit(activity,false);
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch(Exception e){
            e.printStackTrace();
            // Every failure reaches the client as eSTATUS carrying the exception message.
            JsonResponse.getInstance().sendResponse(response, new JSONObject().put("eSTATUS", String.valueOf(e.getMessage())).toString());
        }
    }

    /**
     * Passes the inputs to the scheduler that matches the task name, ignoring case. An unknown
     * name does nothing and raises no error. Tasks that run against chosen servers first resolve
     * the selected sources to server ids and add them to gatheringTaskInput, as "serverIDs" or
     * "logServerIDs" depending on the scheduler.
     */
    public static void createSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput,Hashtable gatheringTaskInput,Long orgId, String dataSourceType, String dataSourcesSelected) throws Exception{
        if(taskName.equalsIgnoreCase("Essential Data Gathering")) {
            AdScheduler.createDefaultGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Distribution List Membership")) {
            AdScheduler.createDistributionListGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Basic Mailbox Permission") || taskName.equals("Distribution Group Permission")) {
            PermissionScheduler.createPermissionGatheringSchedule(orgId,scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Mailbox Account Properties")) {
            // Turns the data-source type and the selected source ids into concrete server ids for
            // this org and task before the scheduler is called.
            ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("serverIDs",serverIDs);
            MapiPropertiesScheduler.createMailboxPropertiesGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Public Folder Properties")) {
            MapiPropertiesScheduler.createPublicFolderPropertiesSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Message Tracking Logs")) {
            ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("logServerIDs",logServerIDs);
            LogScheduler.createMsgLogGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) {
            ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("logServerIDs",logServerIDs);
            LogScheduler.createOWALogGatheringSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Mailbox Permission")) {
            ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("serverIDs",serverIDs);
            PermissionScheduler.createMailboxPermissionSchedule(orgId, scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        }
    }

    /**
     * Mirrors createSchedule for an existing schedule. The update helpers take the schedule name
     * but no org id; orgId is used here only to resolve server ids for the tasks that need them.
     */
    public static void updateSchedule(String scheduleName, String scheduleDescription, String taskName, Hashtable scheduleTypeInput, Hashtable  gatheringTaskInput,Long orgId, String dataSourceType, String dataSourcesSelected) throws Exception{
        if(taskName.equalsIgnoreCase("Essential Data Gathering")) {
            AdScheduler.updateDefaultGatheringSchedule( scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Distribution List Membership")) {
            AdScheduler.updateDistributionListGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Basic Mailbox Permission") || taskName.equalsIgnoreCase("Distribution Group Permission")) {
            PermissionScheduler.updatePermissionGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Mailbox Account Properties")) {
            ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("serverIDs",serverIDs);
            MapiPropertiesScheduler.updateMailboxPropertiesGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Public Folder Properties")) {
            MapiPropertiesScheduler.updatePublicFolderPropertiesSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Message Tracking Logs")) {
            ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("logServerIDs",logServerIDs);
            LogScheduler.updateMsgLogGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) {
            ArrayList<Long> logServerIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("logServerIDs",logServerIDs);
            LogScheduler.updateOWALogGatheringSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        } else if(taskName.equalsIgnoreCase("Mailbox Permission")) {
            ArrayList<Long> serverIDs = ScheduleDataSources.getDataSourceServerIDs(orgId,taskName,dataSourceType,dataSourcesSelected);
            gatheringTaskInput.put("serverIDs",serverIDs);
            PermissionScheduler.updateMailboxPermissionSchedule(scheduleName, scheduleDescription, taskName, scheduleTypeInput, gatheringTaskInput);
        }
    }

    /**
     * Deletes one schedule and its archive-state system parameter. The name and org are looked up
     * by id before the delete so the audit record can carry them. An audit record is written and a
     * reply sent whether the delete succeeds or fails.
     */
    public static void deleteSchedule(HttpServletRequest request, HttpServletResponse response){
        JSONObject retVal = new JSONObject();
        JSONObject activity = new JSONObject();
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            Long scheduleId = reqParams.getLong("scheduleId");
            String scheduleName = ScheduleUtil.getScheduleName(scheduleId);
            String orgId = ScheduleUtil.getScheduleOrgId(scheduleId,"ScheduleInfo");

            activity.put("MESSAGE",scheduleName);
            activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_TASK);
            activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DELETE_ACTIVITY);
            activity.put("ORGANIZATION_ID",orgId);
            activity.put("STATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_deleted_text"));
            ScheduleHandler.deleteSchedule(scheduleId);
            // remove this schedule's archive-state entry from SystemParams
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), scheduleId +"_ARCHIVE_STATE", QueryConstants.EQUAL);
            // Loads the SystemParams rows with no filter. deleteRows then removes only the rows
            // matching the criteria from that loaded object, and DataAccess.update writes the
            // removal. When the table is empty, nothing is done.
            DataObject archiveCollectionDao = CommonUtil.getPersistence().get("SystemParams",(Criteria) null);
            if(archiveCollectionDao.size("SystemParams")>0) {
                archiveCollectionDao.deleteRows("SystemParams",criteria);
                DataAccess.update(archiveCollectionDao);
            }
            retVal.put("statusMessage", rb.getString("erp.admin.taskScheduling.schedule_successful_deleted_text"));
        }catch(Exception e){
            e.printStackTrace();
            try {
                retVal.put("errorMessage", e.getMessage());
                // On failure the audit status becomes the exception message, replacing the success
                // text set earlier when the failure came after it.
                activity.put("STATUS",e.getMessage());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        // Outside the try, so every call writes an audit record, even one whose activity fields
        // were only partly filled before the failure.
        HDTAuditHandler.updateHDDAudit(activity,false);
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    /**
     * Flips the schedule between enabled and disabled, based on the admin status read first. If
     * the status is neither of the two values, nothing changes, the reply is an empty object and
     * the audit entry has no activity type. The audit record is written only when no exception
     * occurs.
     */
    public static void enableDisableSchedule(HttpServletRequest request, HttpServletResponse response){
        JSONObject retVal = new JSONObject();
        try {
            JSONObject activity = new JSONObject();
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            Long scheduleId = reqParams.getLong("scheduleId");
            String scheduleName = ScheduleUtil.getScheduleName(scheduleId);

            activity.put("MESSAGE",scheduleName);
            activity.put("HDT_CATEGORY_ID",HDTAuditHandler.ACTIVITY_TASK);
            // The status is read again for the else-if, so each branch compares against a fresh
            // lookup rather than a saved value.
            if (ScheduleStatus.getEnableDisableScheduleStatus(scheduleId) == ScheduleStatus.ADMIN_STATUS_ENABLE) {
                ScheduleStatus.disableSchedule(scheduleId);
                activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.DISABLE);
                activity.put("STATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_disabled_text"));
                retVal.put("statusMessage", rb.getString("erp.admin.taskScheduling.schedule_successful_disabled_text"));
            } else if (ScheduleStatus.getEnableDisableScheduleStatus(scheduleId) == ScheduleStatus.ADMIN_STATUS_DISABLE) {
                ScheduleStatus.enableSchedule(scheduleId);
                activity.put("HDT_ACTIVITY_TYPE_ID",HDTAuditHandler.ENABLE);
                activity.put("STATUS", rb.getString("erp.admin.taskScheduling.schedule_successful_enabled_text"));
                retVal.put("statusMessage", rb.getString("erp.admin.taskScheduling.schedule_successful_enabled_text"));
            }
            HDTAuditHandler.updateHDDAudit(activity,false);
        }catch(Exception e){
            e.printStackTrace();
            try {
                retVal.put("errorMessage", e.getMessage());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    /**
     * Loads a stored schedule into the fields the edit form needs. Several keys (fromDate, toDate,
     * lastNDays, archiveCollection, dataSourceType, ADVANCED_SETTINGS) are the names saveSchedule
     * reads back. The type-specific date fields are added only for their own schedule type. On
     * failure it prints the trace and sends no reply.
     */
    public static void editSchedule(HttpServletRequest request, HttpServletResponse response){
        try {
            JSONObject retVal = new JSONObject();
            String message = "";
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            JSONObject reqParams = new JSONObject(request.getParameter("JSONString"));
            Long scheduleId = reqParams.getLong("scheduleId");
            HashMap schedulerDetails = ScheduledDetails.getScheduleDetails(scheduleId);
            String taskName = (String)schedulerDetails.get("taskName");
            String scheduleType = (String)schedulerDetails.get("scheduleType");
            retVal.put("scheduleId", scheduleId);
            retVal.put("orgId", schedulerDetails.get("organizationID"));
            retVal.put("scheduleName", (String)schedulerDetails.get("scheduleName"));
            retVal.put("scheduleDescription", (String)schedulerDetails.get("scheduleDescription"));
            retVal.put("taskName", taskName);
            retVal.put("scheduleType", scheduleType);
            retVal.put("hours", (Integer)schedulerDetails.get("hours"));
            retVal.put("minutes", (Integer)schedulerDetails.get("minutes"));
            if(scheduleType.equalsIgnoreCase("Only Once")){
                retVal.put("dateOfMonth", (Integer)schedulerDetails.get("dateOfMonth"));
                Integer monthOfYear = (Integer)schedulerDetails.get("monthOfYear");
                Integer yearOfDecade = (Integer)schedulerDetails.get("yearOfDecade");
                // Built without zero padding: month 3 and day 7 give "<year>-3-7". saveSchedule
                // splits on the hyphens, so unpadded parts round-trip. A missing part throws
                // NullPointerException here.
                String onlyOnceDate = yearOfDecade.toString() + "-" +  monthOfYear.toString() + "-" + schedulerDetails.get("dateOfMonth").toString();
                retVal.put("dateSelected",onlyOnceDate);
            } else if(scheduleType.equalsIgnoreCase("Weekly")){
                retVal.put("dayOfWeek", (Integer)schedulerDetails.get("dayOfWeek"));
            } else if(scheduleType.equalsIgnoreCase("Monthly")){
                retVal.put("dateOfMonth", (Integer)schedulerDetails.get("dateOfMonth"));
            }else if(scheduleType.equalsIgnoreCase("Repeat For Every N Days")){
                retVal.put("skipFrequency", (Integer)schedulerDetails.get("skipFrequency"));
            }
            if(taskName.equalsIgnoreCase("Message Tracking Logs") || taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")){
                retVal.put("rangeDateType",(String)schedulerDetails.get("rangeDateType"));
                retVal.put("fromDate",(String)schedulerDetails.get("customRangeDateFrom"));
                retVal.put("toDate", (String)schedulerDetails.get("customRangeDateTo"));
                retVal.put("lastNDays", (String)schedulerDetails.get("lastNDaysRange"));
            }
            if(taskName.equalsIgnoreCase("Mailbox Account Properties")) {
                retVal.put("archiveCollection", (String) schedulerDetails.get("archiveCollection"));
            }

            retVal.put("dataSourceType", ScheduledDetails.getDataSourceType(scheduleId));
            // An empty string means the schedule has no chosen sources, and the id and name arrays
            // are then left out of the reply.
            String dataSources = ScheduledDetails.getDataSourcesString(new Long(scheduleId));
            if(!"".equals(dataSources)){
                JSONObject dataSourceObj = ScheduledDetails.getDataSourceIdNamesString(scheduleId);
                JSONArray dataSourceIds = new JSONArray();
                JSONArray dataSourceNames = new JSONArray();
                // JSONObject does not promise a key order, but the ids and names are appended in
                // the same loop, so each name stays at the same index as its id.
                Iterator<String> keys = dataSourceObj.keys();
                while(keys.hasNext()){
                    String keyName = keys.next();
                    dataSourceIds.put(keyName);
                    dataSourceNames.put(dataSourceObj.optString(keyName,null));
                }
                retVal.put("dataSourceIds", dataSourceIds);
                retVal.put("dataSourceNames", dataSourceNames);
            }
            if(taskName.equalsIgnoreCase("Message Tracking Logs")){
                // The stored threshold actions, the on/off flag and the selected input list go
                // back under the keys the form reads when saving Message Tracking Logs.
                JSONObject thresoldJson = TaskAlertUtil.getActionThresoldValues(scheduleId,"Message Tracking Logs");
                JSONArray actionThresoldValues = thresoldJson.getJSONArray("ACTION_ARRAY");
                boolean isThresoldEnabled = thresoldJson.getBoolean("IS_THRESOLD_ENABLED");
                JSONObject inputJson = TaskAlertUtil.getInputSelectedList(scheduleId);
                retVal.put("INPUT_JSON", inputJson);
                retVal.put("IS_THRESOLD_ENABLED", isThresoldEnabled);
                retVal.put("ADVANCED_SETTINGS", actionThresoldValues);
            }
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a name/value list for a details panel. Four fixed rows (organization, name,
     * description, task) always appear, even when their values are null. The timing, date-range
     * and source rows appear only when non-empty, followed by threshold rows for Message Tracking
     * Logs. The id is read from the plain "scheduleId" parameter, not from JSON.
     */
    public static void getScheduleDetails(HttpServletRequest request, HttpServletResponse response){
        try{
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long scheduleId = Long.parseLong(request.getParameter("scheduleId"));
            HashMap obj = ScheduledDetails.getScheduleDetails(scheduleId);
            String scheduleTime = "";
            String rangeDateType = null;
            String sources = null;
            JSONObject finalObj = new JSONObject();
            finalObj.put("scheduleID", (String)obj.get("scheduleID"));
            finalObj.put("showEditButton", (Boolean)obj.get("showEditButton"));
            JSONArray details = new JSONArray();
            String[][] detailKeys = {
                    {"organizationName","erp.admin.orgSettings.column_heading_text_organization_name"},
                    {"scheduleName","erp.admin.taskScheduling.text_schedule_name"},
                    {"scheduleDescription","erp.admin.taskScheduling.text_schedule_description"},
                    {"taskNameValue","erp.admin.taskScheduling.help_msg_for_schedule_type_gathering_task"}
            };
            // Indexed with dayOfWeek - 1, so a stored 1 is Sunday and a stored 2 is Monday. A
            // value outside 1 to 7 throws ArrayIndexOutOfBoundsException, and no reply is sent.
            String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
            for (int i=0; i<detailKeys.length; i++){
                JSONObject detail = new JSONObject();
                detail.put("name",rb.getString(detailKeys[i][1]));
                detail.put("value",(String)obj.get(detailKeys[i][0]));
                details.put(detail);
            }
            // Reused below to hold the localized type text instead of the raw type. The raw value
            // is not needed after that block.
            String scheduleType = (String)obj.get("scheduleType");
            // For Hourly the repeat text goes into scheduleTime and scheduleType keeps the raw
            // "Hourly". With hours 4 the time row reads "... 4 hrs".
            if(scheduleType.equalsIgnoreCase("Hourly")){
                Integer hours = (Integer)obj.get("hours");
                scheduleTime = rb.getString("erp.admin.taskScheduling.text_repeat_every")+" "+hours.intValue()+" "+((hours.intValue()>1)?"hrs":"hr");
            }else if(!scheduleType.equalsIgnoreCase("Run Immediately")){
                Integer yearOfDecade = (Integer)obj.get("yearOfDecade");
                Integer monthOfYear = (Integer)obj.get("monthOfYear");
                Integer dateOfMonth = (Integer)obj.get("dateOfMonth");
                Integer dayOfWeek = (Integer)obj.get("dayOfWeek");
                Integer skipFrequency = (Integer)obj.get("skipFrequency");
                Integer hours = (Integer)obj.get("hours");
                Integer minutes = (Integer)obj.get("minutes");
                String timeZone = (String)obj.get("timeZone");
                Calendar scheduleDate = Calendar.getInstance();
                SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd");
                if(scheduleType.equalsIgnoreCase("Only Once")){
                    dateformatter = new SimpleDateFormat("yyyy-MM-dd");
                    scheduleDate.set(Calendar.YEAR, yearOfDecade);
                    scheduleDate.set(Calendar.MONTH, monthOfYear - 1);
                    scheduleDate.set(Calendar.DATE, dateOfMonth);
                    scheduleType = rb.getString("erp.admin.taskScheduling.text_only_once_on") + " " + dateformatter.format(scheduleDate.getTime());
                }else if(scheduleType.equalsIgnoreCase("Daily")){
                    scheduleType = rb.getString("erp.admin.taskScheduling.text_daily");
                }else if(scheduleType.equalsIgnoreCase("Weekly")){
                    // dayOfWeek is read as an Integer here, whereas formatTasksList reads the same
                    // field as text.
                    scheduleType = rb.getString("erp.admin.taskScheduling.text_weekly_on")+" "+ days[dayOfWeek - 1];
                }else if(scheduleType.equalsIgnoreCase("Monthly")){
                    dateformatter = new SimpleDateFormat("d");
                    scheduleDate.set(Calendar.DATE, dateOfMonth);
                    scheduleType = rb.getString("erp.admin.taskScheduling.text_monthly_on_day") + " " + dateformatter.format(scheduleDate.getTime());
                }else if(scheduleType.equalsIgnoreCase("Repeat For Every N Days")){
                    scheduleType = rb.getString("erp.admin.taskScheduling.text_repeat_for_every") + " " + skipFrequency.toString()+" " +rb.getString("erp.admin.taskScheduling.text_for_schedule_type_days");
                }
                dateformatter = new SimpleDateFormat("HH:mm [z]");
                scheduleDate.set(Calendar.HOUR_OF_DAY, hours);
                scheduleDate.set(Calendar.MINUTE, minutes);
                scheduleDate.setTimeZone(TimeZone.getTimeZone(timeZone));
                // Unlike formatTasksList, the type text and the time go into separate detail rows.
                scheduleTime = dateformatter.format(scheduleDate.getTime());
            }
            // "Last N Days" and "Customize" become readable sentences; any other stored mode is
            // shown as it stands.
            if(obj.containsKey("rangeDateType")){
                rangeDateType = (String)obj.get("rangeDateType");
                if(rangeDateType.equalsIgnoreCase("Last N Days")){
                    rangeDateType = rb.getString("erp.admin.taskengine.scheduledetails.last_text")+" "+(String)obj.get("lastNDaysRange")+ " " +rb.getString("erp.admin.taskScheduling.days_text_for_last_n_days");
                }else if(rangeDateType.equalsIgnoreCase("Customize")){
                    rangeDateType = rb.getString("erp.common.text_from") + "  " + (String)obj.get("customRangeDateFrom")+"  -  "+rb.getString("erp.common.text_to")+"   "+(String)obj.get("customRangeDateTo");
                }
            }
            if(obj.containsKey("dataSourcesNames")){
                sources = (String)obj.get("dataSourcesNames");
            }

            String[][] timingDetails = {
                    {scheduleType,"erp.admin.taskScheduling.text_schedule_type"},
                    {scheduleTime,"erp.admin.taskScheduling.text_time"},
                    {rangeDateType,"erp.admin.taskScheduling.scheduleDetails.text_tracking_log_date_range_OWA_log_date_range"},
                    {sources,"erp.admin.taskScheduling.scheduleDetails.selected_servers_text"}
            };
            for (int i=0; i<timingDetails.length; i++){
                // Rows with null values are dropped. The != "" test compares references, and it
                // matches the untouched scheduleTime because that variable was set from the same
                // interned "" literal.
                if(timingDetails[i][0] != null && timingDetails[i][0]!=""){
                    JSONObject detail = new JSONObject();
                    detail.put("name",rb.getString(timingDetails[i][1]));
                    detail.put("value",timingDetails[i][0]);
                    details.put(detail);
                }
            }
            String taskName = (String)obj.get("taskName");
            if(taskName.equalsIgnoreCase("Message Tracking Logs")) {
                // Unboxing throws NullPointerException if the flag is missing, and no reply is
                // sent.
                boolean isEnabled = (boolean)obj.get("thresoldEnabledStatus");
                JSONObject detail = new JSONObject();
                detail.put("name",rb.getString("erp.admin.taskScheduling.mtl_thresold_status"));
                detail.put("value",isEnabled?rb.getString("erp.report.common.select_element_client_text_rule_enabled"):rb.getString("erp.report.common.select_element_client_text_rule_disabled"));
                details.put(detail);
                // The list of enabled actions is shown only while thresholds are on.
                if (isEnabled) {
                    detail = new JSONObject();
                    detail.put("name", rb.getString("erp.admin.taskScheduling.mtl_enabled_actions"));
                    detail.put("value", obj.get("enabledActions"));
                    details.put(detail);
                }
            }
            finalObj.put("details", details);
            JsonResponse.getInstance().sendResponse(response, finalObj.toString());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends one page of schedule run history with the column layout of the "ScheduleTaskHistory"
     * custom view. startValue counts from 1 and is turned into a 0-based offset for the history
     * query. On failure the reply carries the exception message under "Status".
     */
    public void getSchedulesHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject retVal = new JSONObject();
        JSONObject finalObj = new JSONObject();
        JSONObject tabInputParams = new JSONObject();
        JSONObject searchValue = new JSONObject();
        try {
            Integer fromIndex = 1;
            String inputParamsStr = request.getParameter("JSONString");
            JSONObject queryParams =  new JSONObject(inputParamsStr);
            if(queryParams.has("startValue") && queryParams.get("startValue") != null){
                fromIndex = (Integer)queryParams.get("startValue");
            }

            Integer range=0;
            // As in getDataSources, a page size that is given is saved as RANGE, and a missing one
            // is taken from RANGE and echoed back.
            if ( queryParams.has("rangeValue") && queryParams.get("rangeValue") != null) {
                range = (Integer)queryParams.get("rangeValue");
                CommonUtil.updateSymParameter("RANGE",range.toString());
            }
            else {
                range =  Integer.parseInt(CommonUtil.getSymParameter("RANGE"));
                queryParams.put("rangeValue", range);
            }

            // searchValue must be a JSON object. The same filter is passed to both the list and
            // the count, so reportRowsCount matches the filtered list.
            if (queryParams.has("searchValue"))
            {
                searchValue = (JSONObject)queryParams.get("searchValue");
                tabInputParams.put("searchValue",searchValue);
            }
            // Stays 0 when no view with that name exists, which then selects only
            // ColumnConfiguration rows whose CV_ID is 0.
            Long cvId = 0L;
            Criteria cvNameCriteria = new Criteria(Column.getColumn("CVConfig", "CV_NAME"), "ScheduleTaskHistory", QueryConstants.EQUAL);
            DataObject cvConfigDataObject = CommonUtil.getCachedPersistence().get("CVConfig", cvNameCriteria);
            if (!cvConfigDataObject.isEmpty())
            {
                Row row = cvConfigDataObject.getRow("CVConfig");
                if (row.get("CV_ID") != null) cvId = (Long) row.get("CV_ID");
            }

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnConfiguration"));
            Column col = Column.getColumn(null,"*");
            sq.addSelectColumn(col);
            Criteria cvIdCriteria = new Criteria(Column.getColumn("ColumnConfiguration","CV_ID"), cvId, QueryConstants.EQUAL);
            sq.setCriteria(cvIdCriteria);
            // Sorted ascending by COLUMNINDEX so the columns arrive in their configured order.
            SortColumn columnConfigSortCol = new SortColumn(Column.getColumn("ColumnConfiguration", "COLUMNINDEX"), true);
            sq.addSortColumn(columnConfigSortCol);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(sq);
            // customColumnMap holds the view's visible columns, and totalColumnsList, built on the
            // next line, holds all of its columns.
            JSONArray customColumnMap = APIUtil.getInstance().listToJSONArray(CustomViewAPI.getVisibleColumnList(dataObject, cvId, 2));
            JSONArray allColumns = CustomViewAPI.getAllColumns(dataObject, cvId);
            JSONArray scheduleHistoryList =  APIUtil.getInstance().listToJSONArray(SchedulerHistory.getScheduleHistoryList(fromIndex.intValue()-1,range,searchValue));
            int count =0;

            tabInputParams.put("range",range);
            tabInputParams.put("fromIndex",fromIndex);
            tabInputParams.put("cvId",cvId);
            retVal.put("tabInputParams",tabInputParams);

            retVal.put("customColumnMap",customColumnMap);
            retVal.put("totalColumnsList",allColumns);
            retVal.put("scheduleHistoryList",scheduleHistoryList);
            retVal.put("reportRowsCount",SchedulerHistory.getScheduleHistoryListCount(searchValue));
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        } catch (Exception e) {
            e.printStackTrace();
            retVal.put("Status", e.getMessage());
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
        }
    }

    /**
     * Sends a schedule's audit entries only when the request path fits the kind of schedule. A
     * schedule counts as a license-management one when its DESCRIPTION contains
     * "LicenseManagementTask". Exceptions thrown before the inner try reach the caller instead of
     * a JSON reply.
     */
    public void getAuditInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String scheduleId = request.getParameter("scheduleId");
        String pathInfo = request.getPathInfo();
        boolean isLicMgmtSchedule = false;
        SelectQuery sq = new SelectQueryImpl( Table.getTable("Schedule") );
        sq.addSelectColumn( Column.getColumn("Schedule" , "DESCRIPTION"));
        sq.addSelectColumn( Column.getColumn("Schedule" , "SCHEDULE_ID"));
        Criteria c = new Criteria( Column.getColumn("Schedule" , "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        sq.setCriteria( c );
        DataObject dObj = CommonUtil.getPersistenceLite().get(sq);
        // With no row, for example when no id is given, the flag stays false. A row with a null
        // DESCRIPTION throws here.
        if (dObj.getRows("Schedule").hasNext()) {
            Row row = dObj.getFirstRow("Schedule");
            isLicMgmtSchedule = row.get("DESCRIPTION").toString().contains("LicenseManagementTask");
        }
        // A "taskscheduling" path may read non-license schedules, including the case where no id
        // is given. A "licensemgmt" path may read license schedules, or any request without an id.
        // A "licensemgmt" path naming an ordinary schedule falls through to 401.
        if((pathInfo.contains("taskscheduling") && !isLicMgmtSchedule) || (pathInfo.contains("licensemgmt") && (isLicMgmtSchedule || scheduleId == null))) {
            JSONObject retVal = new JSONObject();
            try {
                retVal.put("scheduleAuditList", APIUtil.getInstance().listToJSONArray(SchedulerHistory.getScheduleAuditList(scheduleId, null, null)));
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
            } catch (Exception e) {
                e.printStackTrace();
                retVal.put("Status", e.getMessage());
                JsonResponse.getInstance().sendResponse(response, retVal.toString());
            }
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
        }
    }

    /**
     * Sets TASK_STATUS to "SERVER_UPDATED" on every TaskCollectedTime row for the given org and
     * task name. The reply is an empty object whether the update succeeds or fails.
     */
    public void clearDefaultFlag(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try {
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            UpdateQuery updateQuery = new UpdateQueryImpl("TaskCollectedTime");
            updateQuery.setUpdateColumn("TASK_STATUS", "SERVER_UPDATED");
            // toString before parseLong accepts the org id as a JSON number or as text.
            Criteria c = new Criteria(Column.getColumn("TaskCollectedTime", "ORG_ID"), Long.valueOf(Long.parseLong(queryParams.get("orgId").toString())), QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("TaskCollectedTime", "TASK_NAME"), (String) queryParams.get("taskName"), QueryConstants.EQUAL));
            updateQuery.setCriteria(c);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
            JsonResponse.getInstance().sendResponse(response, retVal.toString());
            return;
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }

    /**
     * The reply holds isTaskRunning only when the check succeeds. On failure it is an empty
     * object, so the client must treat a missing key as unknown.
     */
    public void checkInstantTaskStatus(HttpServletRequest request, HttpServletResponse response) {
        JSONObject retVal = new JSONObject();
        try{
            JSONObject queryParams = new JSONObject(request.getParameter("JSONString"));
            String scheduleId = queryParams.get("scheduleId").toString();
            Boolean isTaskRunning = ScheduleUtil.checkInstantTaskStatus(scheduleId, null);
            retVal.put("isTaskRunning", isTaskRunning);
        }catch (Exception e){
            e.printStackTrace();
        }
        JsonResponse.getInstance().sendResponse(response, retVal.toString());
    }
    /**
     * First passes the schedule to ScheduledDetails.updateWaitingTasks, then calls the task
     * engine's preponeTask for each Task_Input row of that schedule, using the row's INSTANCE_ID.
     * No reply is written on either success or failure.
     */
    public void preponeTask(HttpServletRequest request, HttpServletResponse response){
        try{
            Long scheduleId = 0L;
            String inputParamsStr = request.getParameter("JSONString");
            JSONObject queryParams =  new JSONObject(inputParamsStr);
            // get throws JSONException when the key is missing, so the default of 0 is never used
            // in that case; the catch is reached instead.
            if (queryParams.get("scheduleId")!= null){
                scheduleId = queryParams.getLong("scheduleId");
            }
            ScheduledDetails.updateWaitingTasks(scheduleId);
            Long task_input_id = 0L;
            Criteria c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject taskprofile = CommonUtil.getPersistence().get("Task_Input", c);
            // With no Task_Input rows for the schedule, only the waiting-task update has run and
            // nothing is preponed.
            if(taskprofile.size("Task_Input")>0){
                Iterator<Row> iterator = taskprofile.getRows("Task_Input");
                while (iterator.hasNext()){
                    Row taskRow = iterator.next();
                    task_input_id = (Long)taskRow.get("INSTANCE_ID");
                    SchedulerBean schedulebean = new SchedulerBean();
                    schedulebean.preponeTask(task_input_id);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
