/*
 * Stores and reads per-schedule alert settings for task-engine tasks, checks time-stamped counts
 * against them, and builds the alert mails that result. Settings travel as one JSON shape:
 * actions, each with FILTERS whose THRESOLD_PARAMS hold string values plus boolean IS_ENABLED and
 * INCLUDE_SENDER, and each with the action's mail message, recipients and macro names. At run time
 * getThresoldValues flattens one action and filter, checkCountAlertsInThresoldTime slides a time
 * window over the counts, and getAlertDetails with fillMacros turns each breach into a mail map.
 * Those alert paths share a lazily filled static macro cache, and further methods record and copy
 * the mailboxes a schedule watches.
 */
package com.calvodex.erp.server.taskalert;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.inputdata.InputClientHandler;
import com.calvodex.erp.server.inputdata.InputManager;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.MailServerUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so every method is called on the class and the macro cache below is
 * shared by all callers in the process.
 */
public class TaskAlertUtil {

    /**
     * Persistence table names used here; THRESOLD_PARAMS gets one row per schedule, action, filter
     * and parameter name, while the meta table is read per task without any schedule by
     * getMetaThresoldValues.
     */
    public static final String TASK_ALERT_ACTION_TABLE = "TaskAlertAction";
    public static final String TASK_ALERT_FILTER_TABLE = "TaskAlertFilters";
    public static final String TASK_ALERT_THRESOLD_PARAMS = "TaskAlertThresoldParams";
    public static final String TASK_ALERT_MACROS_MAP = "TaskAlertMacrosMap";
    public static final String TASK_ALERT_MAIL_MESSAGE = "TaskAlertMailMessage";
    public static final String TASK_ALERT_THRESOLD_PARAMS_META_TABLE = "TaskAlertMetaThresoldParams";
    public static final String TASK_ALERT_INPUT_DATA_MAP = "TaskAlertInputDataMap";

    /**
     * Action names compared, ignoring case, against ACTION_NAME values: UNDELIVERED_EMAILS changes
     * how getAlertDetails builds recipients, and SENT_RECIPIENT_COUNT triggers
     * enableDistExcludeProperty when one of its filters is switched on.
     */
    public static final String MT_ACTION_SENT_COUNT = "MAIL_SENT_COUNT";
    public static final String MT_ACTION_RECIEVED_COUNT = "MAIL_RECIEVED_COUNT";
    public static final String MT_ACTION_RECIPIENT_COUNT = "SENT_RECIPIENT_COUNT";
    public static final String MT_ACTION_SENT_MAIL_SIZE = "SENT_MAIL_SIZE";
    public static final String MT_ACTION_RCVD_MAIL_SIZE = "RECIEVED_MAIL_SIZE";
    public static final String MT_ACTION_UNDELIVERED_EMAILS = "UNDELIVERED_EMAILS";

    /**
     * Filter name values of the same kind as the FILTER_NAME column, which getThresoldValues
     * compares ignoring case.
     */
    public static final String MT_FILTER_INTERNAL = "INTERNAL";
    public static final String MT_FILTER_EXTERNAL = "EXTERNAL";
    public static final String MT_FILTER_INTEXT = "INTEXT";

    /**
     * Cache of macro values keyed by the action id as a string, each mapping MACRO_NAME to
     * MACRO_VALUE; setTaskalertMacroValueMap fills it only while it is null, and no method in this
     * class rebuilds it afterwards, so later edits to the macros table are not picked up here.
     */
    public static JSONObject taskAlertMacroValueJson = null;

    private static Logger logger = Logger.getLogger("GatheringLogger");

    /**
     * Lists MAILBOX_EMAIL for every Mailbox row that is managed and belongs to the given
     * organisation and server. A failing query is only printed, so the caller gets an empty or
     * partly filled list rather than an exception.
     */
    public static ArrayList<String> getManagedUserMailIds(Long orgId, Long serverId) {
        ArrayList<String> MailIds = new ArrayList<String>();
        try {
            Column col = new Column("Mailbox", "MANAGED");
            Criteria criteria = new Criteria(col, Boolean.valueOf(true), QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "ORG_ID"), orgId, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverId, QueryConstants.EQUAL));
            DataObject symParamDO = CommonUtil.getPersistence().get("Mailbox", criteria);
            Iterator<Row> rowIterator = symParamDO.getRows("Mailbox");
            while (rowIterator.hasNext()) {
                Row orgRow = rowIterator.next();
                MailIds.add((String) orgRow.get("MAILBOX_EMAIL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return MailIds;
    }
    
    public static ArrayList<String> getSelectedUserMailIds(String tableName){
        ArrayList<String> mailIds = new ArrayList<String>();
        try{
            // A null Criteria fetches every row of the named table; tables built by
            // createSelectedMailIdsTable have the MAILBOX_EMAIL column read below. An empty table,
            // or any failure, yields an empty list.
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if(!dataObject.isEmpty()){
                Iterator<Row> rowIterator  = dataObject.getRows(tableName);
                while(rowIterator.hasNext()){
                    Row tableRow = rowIterator.next();
                    String mailboxEmail = (String)tableRow.get("MAILBOX_EMAIL");
                    mailIds.add(mailboxEmail);
                }
            }
        }   catch (Exception ex){
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "TaskAlertUtil::getSelectedUserMailIds:: " + mailIds);
        return mailIds;
    }
    /**
     * Builds the saved settings for one schedule in the shape shown below: the task id is found by
     * name, the action table is inner-joined to the schedule's threshold rows, and for each action
     * every filter defined for the task is checked for parameter rows in the fetched data. Only
     * filters with at least one stored parameter appear in FILTERS. IS_THRESOLD_ENABLED is the OR
     * of all IS_ENABLED values, so one enabled filter anywhere makes it true. Each action also
     * gets its macro names, saved mail message and recipient list.
     */
    public static JSONObject getActionThresoldValues(Long scheduleId, String taskName){
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            // Start false and 0: with no task row the filter lookup runs for task id 0, and with
            // no threshold rows the result has IS_THRESOLD_ENABLED false and an empty
            // ACTION_ARRAY.
            Boolean isThresoldEnabled = false;
            long taskId = 0;
             /**
             * 1. Get Actions and Fetch thresold params for particular scheduleId.
             * --> JSON will look like as below:
             *     jsonObject{
             *         "IS_THRESOLD_ENABLED" = true/false
             *         "ACTION_ARRAY" = jsonArray [
             *             action{
             *                 "ACTION_NAME" = "MAIL_SENT_COUNT"
             *                 "ACTION_DISP_NAME" = Message Sent counts.
             *                 "ACTION_ID" = 1
             *                 "FILTERS" jsonArray [
             *                     filter{
             *                         "FILTER_NAME" = "INTERNAL"
             *                         "FILTER_DISP_NAME" = "erp.admin..."
             *                         "THRESOLD_PARAMS" = jsonObject{
             *                             "IS_ENABLED" = true / false
             *                             "COUNT" = "100"
             *                             "HOURS" = "1"
             *                             "MINS" = "10"
             *                         }
             *                     }
             *                 ]
             *             }
             *         
             *         ]
             *     }
             * 
             */
            Criteria cri = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
            // The task id is taken from the first row with this task name.
            DataObject dataObject = CommonUtil.getPersistence().get("TaskEngine_Task", cri);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("TaskEngine_Task");
                taskId = (Long)row.get("TASK_ID");
            }
            logger.log(Level.INFO, "TaskAlertUtil::GetActionThresoldValues " + scheduleId + " taskId " + taskId);
            // The inner join drops actions that have no threshold row for this schedule, so such
            // actions are absent from the result rather than shown with empty filters.
            Table table = new Table(TASK_ALERT_ACTION_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria cri1 = new Criteria(Column.getColumn(TASK_ALERT_ACTION_TABLE, "ACTION_ID"), Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "ACTION_ID"), QueryConstants.EQUAL);
            Join join = new Join(TASK_ALERT_ACTION_TABLE, TASK_ALERT_THRESOLD_PARAMS, cri1, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            
            cri1 = new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            selectQuery.setCriteria(cri1);
            // Rows are requested in ACTION_ID then FILTER_ID order; the FILTERS array, however, is
            // built by walking a HashMap, so its order is not tied to this sort.
            SortColumn sortColumn = new SortColumn(Column.getColumn(TASK_ALERT_ACTION_TABLE, "ACTION_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            sortColumn = new SortColumn(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "FILTER_ID"), true);
            selectQuery.addSortColumn(sortColumn);
            
            // Selecting all columns lets the returned DataObject hold rows of both joined tables,
            // which the loops below read separately with getRows by table name.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dob = CommonUtil.getPersistence().get(selectQuery);
            if (!dob.isEmpty()) {
                // These three lookups run once per call and are reused for every action: messages
                // by Long action id, the task's filters by filter id, and localized macro names by
                // action id string.
                HashMap mailMessageMap = getMailMessageHashMap(scheduleId);
                
                HashMap filterMap = TaskAlertUtil.getTaskFiterMap(taskId);
                JSONObject actionMacroMap = getTaskAlertMacroMap(rb);
                
                Iterator<Row> actionRows = dob.getRows(TASK_ALERT_ACTION_TABLE);
                while(actionRows.hasNext()){
                    JSONObject action = new JSONObject();
                    JSONArray filterArray = new JSONArray();
                    Row actionRow = actionRows.next();
                    String actionName = (String) actionRow.get("ACTION_NAME");
                    long actionId = (Long) actionRow.get("ACTION_ID");
                    String actionDispName = (String) actionRow.get("ACTION_DISPLAY_NAME");
                    action.put("ACTION_ID", actionId);
                    action.put("ACTION_NAME", actionName);
                    // Display names are resource bundle keys stored in the table;
                    // ResourceBundle.getString throws MissingResourceException for an absent key,
                    // which ends the whole build in the catch below.
                    action.put("ACTION_DISP_NAME", rb.getString(actionDispName));

                    Iterator<Long> filterIterator = filterMap.keySet().iterator();

                    while (filterIterator.hasNext()) {
                        JSONObject filter = new JSONObject();
                        JSONObject thresoldParams = new JSONObject();

                        long filterId = filterIterator.next();
                        JSONObject json = (JSONObject) filterMap.get(filterId);
                        String filterName = json.getString("FILTER_NAME");
                        String filterDispName = json.getString("FILTER_DISP_NAME");

                        cri1 = new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "ACTION_ID"), actionId, QueryConstants.EQUAL);
                        cri1 = cri1.and(new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "FILTER_ID"), filterId, QueryConstants.EQUAL));
                        // Picks the parameter rows for this one action and filter out of the
                        // DataObject fetched above; a pair with no rows adds no filter entry.
                        Iterator<Row> thrParamRows = dob.getRows(TASK_ALERT_THRESOLD_PARAMS, cri1);
                        if (thrParamRows.hasNext()) {
                            while (thrParamRows.hasNext()) {
                                Row thrParamRow = thrParamRows.next();
                                String param = (String) thrParamRow.get("PARAM_NAME");
                                String value = (String) thrParamRow.get("PARAM_VALUE");
                                // IS_ENABLED and INCLUDE_SENDER are stored as text and turned into
                                // booleans; Boolean.parseBoolean is true only for "true" in any
                                // case, so null or any other text reads as false. Other parameters
                                // such as COUNT, HOURS and MINS stay strings.
                                if (param.equalsIgnoreCase("IS_ENABLED")) {
                                    boolean isEnabled = Boolean.parseBoolean(value);
                                    isThresoldEnabled = isThresoldEnabled || isEnabled;
                                    thresoldParams.put(param, isEnabled);
                                } else if(param.equalsIgnoreCase("INCLUDE_SENDER")){
                                    boolean boolValue = Boolean.parseBoolean(value);
                                    thresoldParams.put(param, boolValue);
                                }else {
                                    thresoldParams.put(param, value);
                                }
                            }
                            filter.put("FILTER_ID", filterId);
                            filter.put("FILTER_NAME", filterName);
                            filter.put("FILTER_DISP_NAME", rb.getString(filterDispName));
                            filter.put("THRESOLD_PARAMS", thresoldParams);
                            filterArray.put(filter);
                        }

                    }
                    action.put("FILTERS", filterArray);
                    // Macro names are keyed by the action id as a string, so action 3 is looked up
                    // under "3", matching the keys getTaskAlertMacroMap writes.
                    JSONObject alertMacroMap = actionMacroMap.getJSONObject(actionId+"");
                    action.put("MACROS_MAP", alertMacroMap);
                    // The message map is keyed by Long, so the long actionId is boxed to match;
                    // its RECIPIENT_ADDRESS value is exposed to callers as TO_ADDRESS.
                    JSONObject msgJson = (JSONObject) mailMessageMap.get(actionId);
                    String alertMailMessage = msgJson.getString("MAIL_MESSAGE");
                    String toAddresses = msgJson.getString("RECIPIENT_ADDRESS");
                    action.put("MAIL_MESSAGE", alertMailMessage);
                    action.put("TO_ADDRESS", toAddresses);
                    jsonArray.put(action);
                }    
            }
            // Both top-level keys are written even when nothing matched, so callers see them
            // unless an exception was thrown first.
            jsonObject.put("IS_THRESOLD_ENABLED", isThresoldEnabled);
            jsonObject.put("ACTION_ARRAY", jsonArray);
            logger.log(Level.INFO, "TaskAlertUtil::getActionThresoldValues - jsonObject "+jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }
    
    /**
     * Loads the mail message and recipient list saved for each action of a schedule into a HashMap
     * keyed by the Long action id. Recipients come back under RECIPIENT_ADDRESS, whereas
     * setMailMessageHashMap expects TO_ADDRESS in its input map. No rows, or a failing query,
     * gives an empty map.
     */
    public static HashMap getMailMessageHashMap(long scheduleId){
        /**
         * HashMap json = actionId,JsonObject{
         *                      MAIL_MESSAGE = ----,
         *                      RECIPIENT_ADDRESS  = -----,
         * }
         */
        HashMap mailMessageMap = new HashMap();
        try {
            Criteria criteria = new Criteria(Column.getColumn(TASK_ALERT_MAIL_MESSAGE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject mailMessageDo = CommonUtil.getPersistence().get(TASK_ALERT_MAIL_MESSAGE, criteria);
            if(!mailMessageDo.isEmpty()){
                Iterator<Row> msgIterator = mailMessageDo.getRows(TASK_ALERT_MAIL_MESSAGE);
                while(msgIterator.hasNext()){
                    Row msgRow = msgIterator.next();
                    long actionId = (Long)msgRow.get("ACTION_ID");
                    String mailMessage = (String)msgRow.get("MAIL_MESSAGE");
                    String recipientAddress = (String)msgRow.get("RECIPIENT_ADDRESS");
                    JSONObject json = new JSONObject();
                    json.put("MAIL_MESSAGE", mailMessage);
                    json.put("RECIPIENT_ADDRESS", recipientAddress);
                    mailMessageMap.put(actionId, json);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
         
        return mailMessageMap;
    }
    
    /**
     * Saves the message and recipients per action of a schedule from a map keyed by Long action id
     * whose values carry MAIL_MESSAGE and TO_ADDRESS.
     */
    public static void setMailMessageHashMap(long scheduleId, HashMap mailMessageMap){
        try{
            Criteria criteria = new Criteria(Column.getColumn(TASK_ALERT_MAIL_MESSAGE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject alertMailMessageDO = CommonUtil.getPersistence().get(TASK_ALERT_MAIL_MESSAGE,criteria);
            // When the schedule already has rows, only those rows are rewritten, each from the map
            // entry for its ACTION_ID; an action in the map without a row is not added in this
            // branch, and all changes go out in one update call.
            if(!alertMailMessageDO.isEmpty()){
                Iterator<Row> mailMessageIterator = alertMailMessageDO.getRows(TASK_ALERT_MAIL_MESSAGE);
                while(mailMessageIterator.hasNext()){
                    Row mailMessageRow = mailMessageIterator.next();
                    long actionId = (Long)mailMessageRow.get("ACTION_ID");
                    JSONObject mailJson = (JSONObject)mailMessageMap.get(actionId);
                    String updatedMailMsg = mailJson.getString("MAIL_MESSAGE");
                    String toAddress = mailJson.getString("TO_ADDRESS");
                    mailMessageRow.set("MAIL_MESSAGE", updatedMailMsg);
                    mailMessageRow.set("RECIPIENT_ADDRESS", toAddress);
                    alertMailMessageDO.updateRow(mailMessageRow);
                }
                CommonUtil.getPersistence().update(alertMailMessageDO);
            }else{
                alertMailMessageDO = new WritableDataObject();
                Iterator<Long> mailmsgKeyIter = mailMessageMap.keySet().iterator();
                while(mailmsgKeyIter.hasNext()){
                    long actionId = mailmsgKeyIter.next();
                    Row mailMessageRow = new Row(TASK_ALERT_MAIL_MESSAGE);
                    JSONObject mailJson = (JSONObject) mailMessageMap.get(actionId);
                    String msgContent = mailJson.getString("MAIL_MESSAGE");
                    String toAddress = mailJson.getString("TO_ADDRESS");
                    mailMessageRow.set("SCHEDULE_ID", scheduleId);
                    mailMessageRow.set("ACTION_ID", actionId);
                    mailMessageRow.set("MAIL_MESSAGE", msgContent);
                    mailMessageRow.set("RECIPIENT_ADDRESS", toAddress);
                    alertMailMessageDO.addRow(mailMessageRow);
                }
                CommonUtil.getPersistence().add(alertMailMessageDO);
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Groups every macros-table row by action id into {"actionId": {MACRO_NAME: localized display
     * name}}, e.g. two rows for action 3 give {"3": {first, second}}. Both branches add one entry;
     * the first branch reuses the inner object already created, and a later row with the same
     * action and macro name replaces the earlier display name.
     */
    public static JSONObject getTaskAlertMacroMap(ResourceBundle rb){
        JSONObject json = new JSONObject();
        try{
            DataObject alertMacrosDO = CommonUtil.getPersistence().get(TASK_ALERT_MACROS_MAP, (Criteria)null);
            if(!alertMacrosDO.isEmpty()){
                Iterator<Row> macrosIterator  = alertMacrosDO.getRows(TASK_ALERT_MACROS_MAP);
                while(macrosIterator.hasNext()){
                    Row macroRow = macrosIterator.next();
                    long actionId = (Long)macroRow.get("ACTION_ID");
                    if(json.has(actionId+"")){
                        JSONObject macroMap = json.getJSONObject(actionId+"");
                        String macroDisplayName = (String)macroRow.get("DISPLAY_NAME");
                        String macroName = (String)macroRow.get("MACRO_NAME");
                        macroMap.put(macroName, rb.getString(macroDisplayName));
                        json.put(actionId+"", macroMap);
                    }else{
                        JSONObject macroMap = new JSONObject();
                        String macroDisplayName = (String)macroRow.get("DISPLAY_NAME");
                        String macroName = (String)macroRow.get("MACRO_NAME");
                        macroMap.put(macroName, rb.getString(macroDisplayName));
                        json.put(actionId+"", macroMap);
                    }
                    
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return json;
    }
    
    /**
     * Scans one user's counts in order, keeping a window of recent entries whose head lies within
     * HOURS*60+MINS minutes of the current entry. When the window sum plus the current count
     * exceeds COUNT, or a single count exceeds it on an empty window, an alert map is built and
     * the window is cleared; the entry that fired the alert is not kept. Alerts are collected and
     * passed to MailServerUtil in one update call after the loop.
     */
    public static void checkCountAlertsInThresoldTime(String user, ArrayList<String> dateArray, ArrayList<Integer> countArray, JSONObject jsonObject) {
        try {
            // jsonObject must be the flat object from getThresoldValues; getString throws if
            // ACTION, HOURS, MINS or COUNT is missing, ending the scan before any alert is built.
            String action = jsonObject.getString("ACTION");
            String thresoldHours = jsonObject.getString("HOURS");
            String thresoldMins = jsonObject.getString("MINS");
            String thresoldCount = jsonObject.getString("COUNT");
            int thresoldTimeInMins = convertToMins(thresoldHours, thresoldMins);
            int thresoldMailCount = Integer.parseInt(thresoldCount);
            // dateArray and countArray are paired by index, so differing sizes skip all work
            // without logging.
            if (dateArray.size() == countArray.size()) {
                // The two linked lists always change together through add, removeFirst and clear,
                // so they keep the same length and the i-th count belongs to the i-th time.
                LinkedList<Integer> countLinkedList = new LinkedList<Integer>();
                LinkedList<Date> timeLinkedList = new LinkedList<Date>();
                ArrayList mailInQ = new ArrayList();
                // Timestamps are parsed as GMT in yyyy-MM-dd HH:mm:ss form; text in another form
                // throws ParseException, and the catch is reached before the queued alerts are
                // handed over.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                int ArraySize = dateArray.size();
                for (int i = 0; i < ArraySize; i++) {
                    int currentCount = countArray.get(i);
                    String currentTime = dateArray.get(i);
                    logger.log(Level.FINE, "EmailTrafficAlerter:: user " + user + " " + action + " " + currentCount + "at time " + currentTime);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date dateTime1 = simpleDateFormat.parse(currentTime);
                    // Example with COUNT 100 and a 60-minute window: 40 at 10:00 is stored; 50 at
                    // 10:30 is 30 minutes on and 40+50=90 is not above 100, so it is stored; 20 at
                    // 10:50 is 50 minutes from the head and 90+20=110 exceeds 100, so one alert
                    // covers 10:00 to 10:50 with 110 mails and both lists are emptied.
                    if (countLinkedList.size() != 0) {
                        // Head entries older than the window are dropped one by one; only the head
                        // is compared, so this works as a window only when dateArray is in
                        // ascending time order. Whole minutes are compared, so a gap of 60 minutes
                        // 59 seconds counts as 60 and stays inside a 60-minute window.
                        while (timeLinkedList.size() > 0 && dateDifferenceInMins(timeLinkedList.getFirst(), dateTime1) > thresoldTimeInMins) {
                            logger.log(Level.FINE, "EmailTrafficAlerter::linked list is not empty and timeDifference is beyond Thresold so removing head Values ");
                            timeLinkedList.removeFirst();
                            countLinkedList.removeFirst();
                            logger.log(Level.FINE, "EmailTrafficAlerter::Current count linkedList " + countLinkedList.toString());
                            logger.log(Level.FINE, "EmailTrafficAlerter::Current time linkedList " + timeLinkedList.toString());
                        }
                        // At least one entry survived eviction, so any alert spans from the oldest
                        // surviving entry to the current time.
                        if (timeLinkedList.size() > 0) {
                            logger.log(Level.FINE, "EmailTrafficAlerter::Time difference is now within " + thresoldTimeInMins + " and list is not empty");
                            int sum = additionOfLinkedList(countLinkedList);
                            Date headTime = (Date) timeLinkedList.getFirst();
                            // Strictly greater: a window of 60 plus a current 40 equals a COUNT of
                            // 100 and is stored, not reported.
                            if (sum + currentCount > thresoldMailCount) {
                                logger.log(Level.FINE, "EmailTrafficAlerter::adding existing list and current time value reaches the limit. Trigger the Mail alert for this from " + headTime + " to " + dateTime1);
                                JSONObject alertData = new JSONObject();
                                alertData.put("USER_EMAIL", user);
                                alertData.put("START_TIME", headTime);
                                alertData.put("END_TIME", dateTime1);
                                alertData.put("NO_OF_MAILS_SENT", sum + currentCount);
                                HashMap alertMail = getAlertDetails(jsonObject, alertData);
                                if (!alertMail.isEmpty()) {
                                    mailInQ.add(alertMail);
                                }
                                // Clearing after an alert means the next entry starts a fresh
                                // window instead of being summed again with entries already
                                // reported.
                                countLinkedList.clear();
                                timeLinkedList.clear();
                            } else {
                                countLinkedList.add(currentCount);
                                timeLinkedList.add(dateTime1);
                                logger.log(Level.FINE, "EmailTrafficAlerter::Current count linkedList " + countLinkedList.toString());
                                logger.log(Level.FINE, "EmailTrafficAlerter::Current time linkedList " + timeLinkedList.toString());
                            }
                        } else if (currentCount > thresoldMailCount) {
                            logger.log(Level.FINE, "EmailTrafficAlerter::" + action + " Reaches Thresold limit with singleValue. Trigger the Mail alert for this from @ " + dateTime1);
                            JSONObject alertData = new JSONObject();
                            alertData.put("USER_EMAIL", user);
                            alertData.put("TIME", dateTime1);
                            alertData.put("NO_OF_MAILS_SENT", currentCount);
                            HashMap alertMail = getAlertDetails(jsonObject, alertData);
                            if (!alertMail.isEmpty()) {
                                mailInQ.add(alertMail);
                            }
                            countLinkedList.clear();
                            timeLinkedList.clear();
                        } else {
                            countLinkedList.add(currentCount);
                            timeLinkedList.add(dateTime1);
                            logger.log(Level.FINE, "EmailTrafficAlerter::Current count linkedList " + countLinkedList.toString());
                            logger.log(Level.FINE, "EmailTrafficAlerter::Current time linkedList " + timeLinkedList.toString());
                        }
                    } else if (currentCount > thresoldMailCount) {
                        logger.log(Level.FINE, "EmailTrafficAlerter::No of msgs sent itself reaching the thresold. Trigger the Mail alert for this from @ " + dateTime1);
                        JSONObject alertData = new JSONObject();
                        alertData.put("USER_EMAIL", user);
                        alertData.put("TIME", dateTime1);
                        alertData.put("NO_OF_MAILS_SENT", currentCount);
                        HashMap alertMail = getAlertDetails(jsonObject, alertData);
                        if (!alertMail.isEmpty()) {
                            mailInQ.add(alertMail);
                        }
                    } else {
                        countLinkedList.add(currentCount);
                        timeLinkedList.add(dateTime1);
                        logger.log(Level.FINE, "EmailTrafficAlerter::Current count linkedList " + countLinkedList.toString());
                        logger.log(Level.FINE, "EmailTrafficAlerter::Current time linkedList " + timeLinkedList.toString());
                    }
                }
                // Only non-empty maps were queued; getAlertDetails returns an empty map when mail
                // is not configured or building fails, so those breaches send nothing.
                if (!mailInQ.isEmpty()) {
                    MailServerUtil.getInstance().update(mailInQ);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the THRESOLD_PARAMS of the filter whose name matches filterName inside the action
     * whose ACTION_NAME matches actionName, both ignoring case, with action and filter ids, names,
     * display names, mail message and TO_ADDRESS added as flat keys. That flat object is what
     * checkCountAlertsInThresoldTime and getAlertDetails read. No match gives an empty object; if
     * several match, the last one wins because the loops never stop early.
     */
    public static JSONObject getThresoldValues(JSONArray thresoldValues, String actionName, String filterName){
        JSONObject jsonObject = new JSONObject();
        try{
            logger.log(Level.INFO, "TaskAlertUtil::Finding the thresold Values for Action " + actionName + " filterName " + filterName);
            for(int i=0;i<thresoldValues.length(); i++){
                JSONObject action = thresoldValues.getJSONObject(i);
                String actName = action.getString("ACTION_NAME");
                if(actName.equalsIgnoreCase(actionName)){
                    JSONArray filterArray = action.getJSONArray("FILTERS");
                    for(int j=0; j<filterArray.length(); j++){
                        JSONObject filterJson = filterArray.getJSONObject(j);
                        String fltName = filterJson.getString("FILTER_NAME");
                        if(fltName.equalsIgnoreCase(filterName)){
                            JSONObject thrParmsJson = filterJson.getJSONObject("THRESOLD_PARAMS");
                            jsonObject = thrParmsJson;
                            long actionId = action.getLong("ACTION_ID");
                            long filterId = filterJson.getLong("FILTER_ID");
                            String toAddress = action.getString("TO_ADDRESS");
                            String mailMsg = action.getString("MAIL_MESSAGE");
                            jsonObject.put("ACTION_ID", actionId);
                            jsonObject.put("FILTER_ID", filterId);
                            jsonObject.put("ACTION", action.getString("ACTION_NAME"));
                            jsonObject.put("FILTER", filterJson.getString("FILTER_NAME"));
                            jsonObject.put("ACTION_DISP_NAME", action.getString("ACTION_DISP_NAME"));
                            jsonObject.put("FILTER_DISP_NAME", filterJson.getString("FILTER_DISP_NAME"));
                            jsonObject.put("MAIL_MESSAGE", mailMsg);
                            jsonObject.put("TO_ADDRESS", toAddress);
                        }
                    }
                }
            }
            logger.log(Level.FINE, "TaskAlertUtil::thresoldValues "+jsonObject);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Minutes from d1 to d2, truncated toward zero by long division: 10:00:00 to 10:59:59 is
     * 3599000 ms / 60000 = 59. A d2 earlier than d1 gives a negative value.
     */
    public static long dateDifferenceInMins(Date d1, Date d2) {
        long diff = d2.getTime() - d1.getTime();
        long diffMinutes = diff / (60 * 1000);
        return diffMinutes;
    }

    /**
     * Plain sum of the window counts; an empty list gives 0 and int addition wraps on overflow.
     */
    public static int additionOfLinkedList(LinkedList<Integer> linkedList) {
        int sumOfLL = 0;
        ListIterator<Integer> iterator = linkedList.listIterator();
        while (iterator.hasNext()) {
            sumOfLL += iterator.next();
        }
        return sumOfLL;
    }

    /**
     * Fills the static macro cache on first use only, adding MACRO_NAME to MACRO_VALUE under each
     * row's action id string, e.g. key "3" for action 3. If the query throws before the field is
     * assigned, it stays null and the next call tries again; once assigned, later calls return at
     * once.
     */
    public static void setTaskalertMacroValueMap() {
        try {
            if (taskAlertMacroValueJson == null) {
                DataObject taskAlertMacroMapDO = CommonUtil.getPersistence().get(TASK_ALERT_MACROS_MAP, (Criteria) null);
                taskAlertMacroValueJson = new JSONObject();
                if (!taskAlertMacroMapDO.isEmpty()) {
                    Iterator<Row> macroMapIterator = taskAlertMacroMapDO.getRows(TASK_ALERT_MACROS_MAP);
                    while (macroMapIterator.hasNext()) {
                        Row macroMapRow = macroMapIterator.next();
                        long actionId = (Long) macroMapRow.get("ACTION_ID");
                        String macroName = (String) macroMapRow.get("MACRO_NAME");
                        String macroValue = (String) macroMapRow.get("MACRO_VALUE");

                        if (taskAlertMacroValueJson.has(actionId + "")) {
                            JSONObject macroValueMap = taskAlertMacroValueJson.getJSONObject(actionId + "");
                            macroValueMap.put(macroName, macroValue);
                            taskAlertMacroValueJson.put(actionId + "", macroValueMap);
                        } else {
                            JSONObject macroValueMap = new JSONObject();
                            macroValueMap.put(macroName, macroValue);
                            taskAlertMacroValueJson.put(actionId + "", macroValueMap);
                        }
                    }
                }
            logger.log(Level.FINE, "TaskAlertUtil::setMacroValueMap value "+taskAlertMacroValueJson);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces each %MACRO% placeholder in the MAIL_MESSAGE of thresoldParams. For every macro in
     * macroValueMap the mapped value names the alertData key to read: TIME and DATE become " from
     * start to end" or " at time" using Date.toString, SIZE converts a byte count to the SIZE_IN
     * unit, and any other macro takes alertData's string or "" if absent. Example: "Sent %COUNT%"
     * with COUNT mapped to NO_OF_MAILS_SENT and alertData holding 110 becomes "Sent 110".
     */
    public static String fillMacros(JSONObject thresoldParams, JSONObject macroValueMap, JSONObject alertData) {
        // Starting empty means a failure before the message is read returns an empty string, while
        // a later failure returns the message as substituted so far.
        String macroName, macroValue, mailMessage = new String();
        try {
            logger.log(Level.FINE,"TaskAlertUtil::fillMacros alertData "+alertData+" And the macro Value Map " +macroValueMap);
            mailMessage = thresoldParams.getString("MAIL_MESSAGE");
            Iterator<String> macroValueMapIterator = macroValueMap.keySet().iterator();
            while (macroValueMapIterator.hasNext()) {
                String valueToBeReplaced = "";
                macroName = macroValueMapIterator.next();
                macroValue = (String) macroValueMap.get(macroName);
                // START_TIME with END_TIME wins over TIME, which wins over DATE; with none of them
                // present the placeholder is replaced by an empty string.
                if (macroName.equalsIgnoreCase("TIME") || macroName.equalsIgnoreCase("DATE")) {
                    if (alertData.has("START_TIME") && alertData.has("END_TIME")) {
                        Date startTime = (Date) alertData.get("START_TIME");
                        Date endTime = (Date) alertData.get("END_TIME");
                        valueToBeReplaced = " from " + startTime + " to " + endTime;
                    } else if (alertData.has("TIME")) {
                        Date time = (Date) alertData.get("TIME");
                        valueToBeReplaced = " at " + time;
                    } else if (alertData.has("DATE")) {
                        Date time = (Date) alertData.get("DATE");
                        valueToBeReplaced = " at " + time;
                    }
                } else if (macroName.equalsIgnoreCase("SIZE")) {
                    // optString gives "" when SIZE_IN is missing, and converBytesTo then returns
                    // "0.00" since neither KB nor MB matches.
                    String sizeIn = thresoldParams.optString("SIZE_IN");
                    String convertedSize = converBytesTo(alertData.getLong(macroValue), sizeIn);
                    valueToBeReplaced = convertedSize + " " + sizeIn;
                } else {
                    valueToBeReplaced = alertData.optString(macroValue);
                }
                macroName = "%" + macroName + "%";
                // The (?i) flag makes %time%, %TIME% and %Time% all match, and replaceAll replaces
                // every occurrence in the message.
                mailMessage = mailMessage.replaceAll("(?i)" + macroName, valueToBeReplaced);
                logger.log(Level.FINE, "TaskAlertUtil::fillMacros macroName "+macroName+ " valueTobeReplaced "+ valueToBeReplaced + " MailMessage " + mailMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        logger.log(Level.FINE,"TaskAlertUtil::fillMacros construted mailMessage "+mailMessage);
        return mailMessage;
    }

    /**
     * Turns one breach into the property map the mail queue takes: a subject from the action and
     * filter display names, the macro-filled message, recipients as a String[] and no attachment.
     * Nothing is built when mail is not configured, and any failure is logged and leaves the map
     * empty, since all puts come after the last call that can throw; callers test isEmpty before
     * queuing.
     */
    public static HashMap getAlertDetails(JSONObject thresoldParams, JSONObject alertData) {
        
        HashMap mailProperties = new HashMap();
        try {
            Boolean isConfigured = MailHandler.isMailConfigured();
            if (isConfigured) {
                String actionDispName = thresoldParams.getString("ACTION_DISP_NAME");
                String filterDispName = thresoldParams.getString("FILTER_DISP_NAME");
                String actionName = thresoldParams.getString("ACTION");
                String toAddress = thresoldParams.getString("TO_ADDRESS");
                
                // For undelivered mails the alert's own recipient, and its sender when
                // INCLUDE_SENDER is true, go ahead of the configured list: recipient r, sender s
                // and TO_ADDRESS a give "r,s,a", split into three entries. An empty TO_ADDRESS
                // leaves a trailing comma, which String.split drops.
                if(actionName.equalsIgnoreCase(MT_ACTION_UNDELIVERED_EMAILS)){
                    String recipientAddress = alertData.getString("RECIPIENT_ADDRESS");
                    boolean isIncSenderEnabled = thresoldParams.getBoolean("INCLUDE_SENDER");
                    if(isIncSenderEnabled){
                        String senderAddress = alertData.getString("SENDER_ADDRESS");
                        recipientAddress = recipientAddress + ","+ senderAddress;
                    }
                    toAddress = recipientAddress + ","+toAddress;
                }
                String[] toArray = toAddress.split(",");
                // The cache must be filled before it is read on the next line; this call queries
                // the table only the first time.
                TaskAlertUtil.setTaskalertMacroValueMap();
                long actionId = thresoldParams.getLong("ACTION_ID");
                // getJSONObject throws when the cache holds no entry for this action id, which
                // sends the method to the catch with an empty map.
                JSONObject macroValueMap = (JSONObject)TaskAlertUtil.taskAlertMacroValueJson.getJSONObject(actionId+"");
                String mailMessage = TaskAlertUtil.fillMacros(thresoldParams, macroValueMap, alertData);
                String subject = "Exchange Reporter Plus - Task Scheduling Alert Message "+ actionDispName+" - "+filterDispName;
                mailProperties.put("subject", subject);
                mailProperties.put("message", mailMessage);
                mailProperties.put("toAddress", toArray);
                mailProperties.put("isAttachmentPresent", false);
                mailProperties.put("fileName", null);
                mailProperties.put("deleteAttachmentFile", false);
                logger.log(Level.INFO, "TaskAlertUtil::Going to send an alert with following mailProperties "+mailProperties);
            }else{
                logger.log(Level.INFO, "TaskAlertUtil::MailServer Settings is not configured.");
            }
           
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "TaskAlertUtil::getAlertDetails unable to build the alert mail for " + alertData, ex);
            ex.printStackTrace();
        }
        return mailProperties;
    }
    
    /**
     * Maps each filter id defined for the task, as a Long, to its FILTER_NAME and the bundle key
     * in FILTER_DISP_NAME, left unresolved so that callers resolve it. No rows gives an empty map.
     */
    public static HashMap getTaskFiterMap(long taskId){
        /**
         * The HashMap will be having {filterId->{FILTER_NAME,FILTER_DISP_NAME}}
         */
        HashMap filterMap = new HashMap();
        try{
            Criteria cri = new Criteria(Column.getColumn(TASK_ALERT_FILTER_TABLE, "TASK_ID"), taskId, QueryConstants.EQUAL);
            DataObject filterDob = CommonUtil.getPersistence().get(TASK_ALERT_FILTER_TABLE, cri);
            // filterDob is tested for null rather than emptiness; an empty DataObject just yields
            // no rows.
            if(filterDob != null){
                Iterator<Row> filterRows = filterDob.getRows(TASK_ALERT_FILTER_TABLE);
                while(filterRows.hasNext()){
                    Row filterRow = filterRows.next();
                    String filterName = (String)filterRow.get("FILTER_NAME");
                    String filterDispName = (String)filterRow.get("FILTER_DISP_NAME");
                    long filterId = (Long)filterRow.get("FILTER_ID");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("FILTER_NAME", filterName);
                    jsonObject.put("FILTER_DISP_NAME", filterDispName);
                    filterMap.put(filterId, jsonObject);
                }
            }
        logger.log(Level.FINE, "TaskAlertUtil::getFilterMap for TaskId "+taskId+" filterMap "+filterMap);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return filterMap;
    }
    
    
    
    /**
     * Saves the settings shape shown below for one schedule. If the schedule already has threshold
     * rows, only rows that already exist for an action, filter and parameter name are changed, and
     * keys with no row are ignored; otherwise a row is inserted for every key of every filter. In
     * both paths IS_ENABLED is stored as the filter flag AND isThresoldEnabled, so true with a
     * global false is saved as "false", and each action's message and recipients go through
     * setMailMessageHashMap before the threshold rows are written.
     */
    public static void setActionThresoldValues(long scheduleId, JSONArray actionArray, boolean isThresoldEnabled){
        /**
         * actionArray contains actions JSONArray
         *  
         *                 "ACTION_NAME" = "MAIL_SENT_COUNT"
         *                 "ACTION_DISP_NAME" = Message Sent counts.
         *                 "ACTION_ID" = 1
         *                 "FILTERS" jsonArray [
         *                     filter{
         *                         "FILTER_NAME" = "INTERNAL"
         *                         "FILTER_DISP_NAME" = "erp.admin..."
         *                         "THRESOLD_PARAMS" = jsonObject{
         *                             "IS_ENABLED" = true / false
         *                             "COUNT" = "100"
         *                             "HOURS" = "1"
         *                             "MINS" = "10"
         *                         }
         *                     }
         *                 ]
         * 
         */
        try{
            logger.log(Level.INFO, "TaskAlertUtil:: setActionThresoldValues - started for "+scheduleId);
            logger.log(Level.FINE, "TaskAlertUtil:: setActionThresoldValues - Going to set Following values "+actionArray+" for scheduleId "+scheduleId+ " isThresoldEnabled "+isThresoldEnabled);
            HashMap mailMsgHashMap = new HashMap();
            Criteria criteria = new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject thresoldParamsDO = CommonUtil.getPersistence().get(TASK_ALERT_THRESOLD_PARAMS, criteria);
            // Existing rows mean an update: each key is looked up in the fetched DataObject by
            // action, filter and parameter name.
            if (!thresoldParamsDO.isEmpty()) {
                for (int i = 0; i < actionArray.length(); i++) {
                    JSONObject action = actionArray.getJSONObject(i);
                    long actionId = action.getLong("ACTION_ID");
                    String actionName = action.getString("ACTION_NAME");
                    JSONArray filterArray = action.getJSONArray("FILTERS");
                    for (int j = 0; j < filterArray.length(); j++) {
                        JSONObject filter = filterArray.getJSONObject(j);
                        long filterId = filter.getLong("FILTER_ID");
                        JSONObject thresoldParams = filter.getJSONObject("THRESOLD_PARAMS");

                        Iterator thrParamsIterator = thresoldParams.keys();
                        while (thrParamsIterator.hasNext()) {
                            String thrParamKey = (String) thrParamsIterator.next();
                            Criteria cri = new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "ACTION_ID"), actionId, QueryConstants.EQUAL);
                            cri = cri.and(new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "FILTER_ID"), filterId, QueryConstants.EQUAL));
                            cri = cri.and(new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS, "PARAM_NAME"), thrParamKey, QueryConstants.EQUAL));

                            Row thresoldRow = thresoldParamsDO.getRow(TASK_ALERT_THRESOLD_PARAMS, cri);
                            if (thresoldRow != null) {
                                if (thrParamKey.equalsIgnoreCase("IS_ENABLED")) {
                                    boolean isEnabled = thresoldParams.getBoolean("IS_ENABLED");
                                    isEnabled = isEnabled && isThresoldEnabled;
                                    thresoldRow.set("PARAM_VALUE", "" + isEnabled);
                                    
                                    // Enabling the SENT_RECIPIENT_COUNT action also sets the
                                    // custom property handled by enableDistExcludeProperty; it is
                                    // not reset here when the action is later disabled.
                                    if(isEnabled && actionName.equalsIgnoreCase(MT_ACTION_RECIPIENT_COUNT)){
                                        enableDistExcludeProperty(); // adding a property to enable the dist_Exclude property in Custom_prop file.
                                    }
                                } else if(thrParamKey.equalsIgnoreCase("INCLUDE_SENDER")){
                                    boolean includeSender = thresoldParams.getBoolean("INCLUDE_SENDER");
                                    thresoldRow.set("PARAM_VALUE", "" + includeSender);
                                } else if(!thrParamKey.equalsIgnoreCase("TOOL_TIP")){
                                    String paramValue = thresoldParams.getString(thrParamKey);
                                    thresoldRow.set("PARAM_VALUE", paramValue);
                                }
                                thresoldParamsDO.updateRow(thresoldRow);
                            }   
                        }   
                    }           
                    
                    String mailMsg = action.getString("MAIL_MESSAGE");
                    String toAddress = action.getString("TO_ADDRESS");
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("MAIL_MESSAGE", mailMsg);
                    msgJson.put("TO_ADDRESS", toAddress);
                    mailMsgHashMap.put(actionId, msgJson);
                    
                }
                // Messages are written first in their own persistence call, then the threshold
                // rows in one update, so the two are separate writes.
                setMailMessageHashMap(scheduleId, mailMsgHashMap);
                CommonUtil.getPersistence().update(thresoldParamsDO);
            }else{
                logger.log(Level.INFO, "TaskAlertUtil:: scheduleId "+scheduleId+" Dont have settings so adding new rows with the details ");
                thresoldParamsDO = new WritableDataObject();
                for (int i = 0; i < actionArray.length(); i++) {
                    // Actions may arrive as JSON objects or as JSON text, which is parsed here;
                    // the update branch above reads them only as objects.
                    JSONObject action = actionArray.get(i) instanceof JSONObject ? actionArray.getJSONObject(i) : new JSONObject(actionArray.getString(i));
                    long actionId = action.getLong("ACTION_ID");
                    JSONArray filterArray = action.getJSONArray("FILTERS");
                    for (int j = 0; j < filterArray.length(); j++) {
                        JSONObject filter = filterArray.getJSONObject(j);
                        long filterId = filter.getLong("FILTER_ID");
                        JSONObject thresoldParams = filter.getJSONObject("THRESOLD_PARAMS");

                        Iterator thrParamsIterator = thresoldParams.keys();
                        while (thrParamsIterator.hasNext()) {
                            String thrParamKey = (String) thrParamsIterator.next();
                            Row thresoldRow = new Row(TASK_ALERT_THRESOLD_PARAMS);
                            thresoldRow.set("SCHEDULE_ID", scheduleId);
                            thresoldRow.set("ACTION_ID", actionId);
                            thresoldRow.set("FILTER_ID", filterId);
                            thresoldRow.set("PARAM_NAME", thrParamKey);
                            
                            // Unlike the update branch, every key is inserted, TOOL_TIP included,
                            // and no custom property is touched when an action is enabled.
                            if(thrParamKey.equalsIgnoreCase("IS_ENABLED")){
                                boolean isEnabled = thresoldParams.getBoolean(thrParamKey);
                                isEnabled = isEnabled && isThresoldEnabled;
                                thresoldRow.set("PARAM_VALUE", "" + isEnabled);
                            }
                            else if(thrParamKey.equalsIgnoreCase("INCLUDE_SENDER")){
                                boolean includeSender = thresoldParams.getBoolean("INCLUDE_SENDER");
                                thresoldRow.set("PARAM_VALUE", "" + includeSender);
                            }
                            else{
                               String paramValue = thresoldParams.getString(thrParamKey);
                               thresoldRow.set("PARAM_VALUE", paramValue);
                            }
                            
                            thresoldParamsDO.addRow(thresoldRow);
                        }   
                    }
                    
                    String mailMsg = action.getString("MAIL_MESSAGE");
                    String toAddress = action.getString("TO_ADDRESS");
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("MAIL_MESSAGE", mailMsg);
                    msgJson.put("TO_ADDRESS", toAddress);
                    mailMsgHashMap.put(actionId, msgJson);
                }
                setMailMessageHashMap(scheduleId, mailMsgHashMap);
                CommonUtil.getPersistence().add(thresoldParamsDO);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the default settings for a task from the meta threshold table, in the same action and
     * filter shape as getActionThresoldValues but as a bare array with no IS_THRESOLD_ENABLED
     * flag. Each action's message is the bundle text under a key ending in the lowercased action
     * name, and TO_ADDRESS starts empty.
     */
    public static JSONArray getMetaThresoldValues(String taskName){
        JSONArray actions = new JSONArray();
        ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try{
            long taskId = 0;
            logger.log(Level.INFO, "TaskAlertUtil::getMetaThresoldValues - started for taskName "+taskName);
            Criteria cri = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("TaskEngine_Task", cri);
            JSONObject actionMacroMap = getTaskAlertMacroMap(rb);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("TaskEngine_Task");
                taskId = (Long)row.get("TASK_ID");
            }
             /**
             * 1. Get Actions and fetch parameters.
             * --> JSON can be defined as below:
             *     actionsJsonObject = jsonObject {
             *         action{
             *             "ACTION_ID":3
             *             "ACTION_NAME":"SENT_RECIPIENT_COUNT",
             *             "ACTION_DISP_NAME": "erp.admin.....,
             *             "FILTERS": jsonArray [
             *                      filter{
             *                         "FILTER_ID":1,
             *                         "FILTER_NAME":"INTERNAL",
             *                         "FILTER_DISP_NAME":"erp.admin...",
             *                         "THRESOLD_PARAMS": jsonObject{
             *                               "IS_ENABLED": true/false,
             *                               "COUNT": "30",
             *                               "HOURS": "1",
             *                               "MINS": "0"
             *                         }
             *                      }
             *             ]
             *         }
             *     }
             */
            
            Table table = new Table(TASK_ALERT_ACTION_TABLE);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria joinCri = new Criteria(Column.getColumn(TASK_ALERT_ACTION_TABLE, "ACTION_ID"), Column.getColumn(TASK_ALERT_THRESOLD_PARAMS_META_TABLE, "ACTION_ID"), QueryConstants.EQUAL);
            Join join = new Join(TASK_ALERT_ACTION_TABLE, TASK_ALERT_THRESOLD_PARAMS_META_TABLE, joinCri, Join.INNER_JOIN);
            selectQuery.addJoin(join);
            // Actions are filtered by their TASK_ID; with no task row taskId stays 0, so only
            // actions stored with task id 0 would match.
            cri = new Criteria(Column.getColumn(TASK_ALERT_ACTION_TABLE, "TASK_ID"), taskId, QueryConstants.EQUAL);
            selectQuery.setCriteria(cri);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject metaParamsDob = CommonUtil.getPersistence().get(selectQuery);
                    
            HashMap filterMap = getTaskFiterMap(taskId);
            
            // Filters come from the task's filter map, and a filter with no meta rows for the
            // action is left out of FILTERS, as in getActionThresoldValues.
            Iterator<Row> actionRows = metaParamsDob.getRows(TASK_ALERT_ACTION_TABLE);
            while(actionRows.hasNext()){
                Row actionRow = actionRows.next();
                JSONObject action = new JSONObject();
                JSONArray filterArray = new JSONArray();
                long actionId = (Long)actionRow.get("ACTION_ID");
                String actionName =(String)actionRow.get("ACTION_NAME");
                String actionDispName = (String)actionRow.get("ACTION_DISPLAY_NAME");
                action.put("ACTION_ID", actionId);
                action.put("ACTION_NAME", actionName);
                action.put("ACTION_DISP_NAME", rb.getString(actionDispName));
                
                Iterator<Long> filterIterator = filterMap.keySet().iterator();
                
                while(filterIterator.hasNext()){
                    JSONObject filter = new JSONObject();
                    JSONObject thresoldParams = new JSONObject();
                    
                    long filterId = filterIterator.next();
                    JSONObject json = (JSONObject)filterMap.get(filterId);
                    String filterName = json.getString("FILTER_NAME");
                    String filterDispName = json.getString("FILTER_DISP_NAME");
                    cri = new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS_META_TABLE, "ACTION_ID"), actionId, QueryConstants.EQUAL);
                    cri = cri.and(new Criteria(Column.getColumn(TASK_ALERT_THRESOLD_PARAMS_META_TABLE, "FILTER_ID"), filterId, QueryConstants.EQUAL));
                    Iterator<Row> thrParamRows = metaParamsDob.getRows(TASK_ALERT_THRESOLD_PARAMS_META_TABLE, cri);
                    if(thrParamRows.hasNext()){
                        while(thrParamRows.hasNext()){
                            Row thrParamRow = thrParamRows.next();
                            String param = (String)thrParamRow.get("PARAM_NAME");
                            String value = (String)thrParamRow.get("PARAM_VALUE");
                            // IS_ENABLED and INCLUDE_SENDER become booleans here too, so default
                            // and saved settings carry the same value types.
                            if(param.equalsIgnoreCase("IS_ENABLED")){
                                boolean isEnabled = Boolean.parseBoolean(value);
                                thresoldParams.put(param, isEnabled);
                            }else if(param.equalsIgnoreCase("INCLUDE_SENDER")){
                                    boolean boolValue = Boolean.parseBoolean(value);
                                    thresoldParams.put(param, boolValue);
                            }else {
                                thresoldParams.put(param, value);
                            }   
                        }
                        filter.put("FILTER_ID", filterId);
                        filter.put("FILTER_NAME", filterName);
                        filter.put("FILTER_DISP_NAME", rb.getString(filterDispName));
                        filter.put("THRESOLD_PARAMS", thresoldParams);
                        filterArray.put(filter);
                    }
                }
                action.put("FILTERS", filterArray);
                JSONObject alertMacroMap = actionMacroMap.getJSONObject(actionId+"");
                action.put("MACROS_MAP", alertMacroMap);
                
                // The key is a fixed prefix plus the lowercased action name; an action without
                // such a bundle entry makes getString throw and ends the build, returning the
                // actions collected so far.
                String alertMailMessage = rb.getString("erp.admin.taskScheduling.taskalert_default_message_" +actionName.toLowerCase());

                String toAddresses = "";
                action.put("MAIL_MESSAGE", alertMailMessage);
                action.put("TO_ADDRESS", toAddresses);
                actions.put(action);
            }
            logger.log(Level.INFO, "TaskAlertUtil::getMetaThresoldValues completed for "+taskName);
            logger.log(Level.FINE, "TaskAlertUtil::getMetaThresoldValues for "+taskName+" Values "+actions);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        
        return actions;
    }
    
    /**
     * Window length in minutes, e.g. HOURS "1" and MINS "10" give 70; the initial 1 is always
     * overwritten. Non-numeric text throws NumberFormatException to the caller, and very large
     * hours overflow int.
     */
    public static int convertToMins(String hours, String minutes) {
        int totalMins = 1;
        int hrs = Integer.parseInt(hours);
        int min = Integer.parseInt(minutes);
        totalMins = ((hrs * 60) + min);
        return totalMins;
    }

    /**
     * Converts a size in KB or MB to bytes in steps of 1024, e.g. "5" MB gives 5 * 1024 * 1024 =
     * 5242880. Units match ignoring case; any other unit returns the initial value 1.
     */
    public static long ConvertToBytes(String mailSize, String sizeIn) {
        
        long sizeInBytes = 1;
        long mailSize1 = Long.parseLong(mailSize);
        if (sizeIn.equalsIgnoreCase("KB")) {
            sizeInBytes = mailSize1 * 1024;
        }
        if (sizeIn.equalsIgnoreCase("MB")) {
            sizeInBytes = mailSize1 * 1024 * 1024;
        }
        return sizeInBytes;
    }

    /**
     * Reverse of ConvertToBytes as text with two decimals: 1536 bytes in KB gives "1.50", 5242880
     * in MB gives "5.00". Any other unit leaves size 0 and yields "0.00". DecimalFormat uses the
     * default locale, so the separator may be a comma.
     */
    public static String converBytesTo(long sizeInBytes, String sizeIn) {
        float size = 0;
        logger.log(Level.FINE, "TaskAlertUtil::Convert Bytes to:: sizeInBytes " +sizeInBytes + " sizeIn "+ sizeIn);
        if (sizeIn.equalsIgnoreCase("KB")) {
            size = sizeInBytes / (1024f);
        }
        if (sizeIn.equalsIgnoreCase("MB")) {
            size = sizeInBytes / (1024f * 1024f);
        }
        DecimalFormat decFormat = new DecimalFormat("0.00");
        String convertedValue = decFormat.format(size);
        logger.log(Level.FINE, "TaskAlertUtil::Convert Bytes to:: size "+size+" Converted Value "+convertedValue);
        return convertedValue;
    }

    /**
     * Sets the custom property to "true" only when it currently reads "false", ignoring case;
     * "true" or any other text is left as is, and a null value is just logged.
     */
    public static void enableDistExcludeProperty() {
        try{
            String distEventSeperate = CommonUtil.getCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE");
            if(distEventSeperate != null && distEventSeperate.equalsIgnoreCase("false")){
                logger.log(Level.FINE, "TaskAlertUtil:: Enabling DistExcludeProperty started");
                CommonUtil.setCustomProp("ERP.MTL.DIST_TRAF.EXCLUDE", "true");
                logger.log(Level.FINE, "TaskAlertUtil:: enableDistExcludeProperty ended");
            }
            if(distEventSeperate == null){
                logger.log(Level.INFO, "TaskAlertUtil::enableDistExcludeProperty CustomProperty file is not available");
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Wraps the mailboxSelectedList object of the request under the key "1"; without that key the
     * table comes back empty. The expected shape matches getEmptyInputJson.
     */
    public static Hashtable getInputs(Long scheduleId, String taskName,JSONObject json){
        Hashtable selectedInputList = new Hashtable();
        /**
         * selectedInputList = {
         *          "1" : mailboxSelectedList json
         * }
         */
        try{
            if(json.has("mailboxSelectedList")){
                JSONObject inputJson = json.getJSONObject("mailboxSelectedList");
                selectedInputList.put("1", inputJson);
            }
            
        } catch (Exception ex){
            ex.printStackTrace(); 
        }
        return selectedInputList;
    }
    
    /**
     * Replaces the schedule's input mapping: old TaskAlertInputDataMap rows are deleted at once
     * through persistence, while the new row is only added to the caller's DataObject and is
     * stored only when the caller saves dob. A null inputId leaves the existing mapping untouched.
     */
    public static void addInputs(DataObject dob, Long scheduleId, Object inputId){
        try{
            if(inputId != null){
                DeleteQuery deleteQuery = new DeleteQueryImpl(TASK_ALERT_INPUT_DATA_MAP);
                Criteria cri = new Criteria(Column.getColumn(TASK_ALERT_INPUT_DATA_MAP, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
                deleteQuery.setCriteria(cri);
                CommonUtil.getPersistence().delete(deleteQuery);
                Row inputRow = new Row(TASK_ALERT_INPUT_DATA_MAP);
                inputRow.set("SCHEDULE_ID", scheduleId);
                inputRow.set("INPUT_ID", inputId);
                dob.addRow(inputRow);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Copies the managed mailboxes selected for a schedule into a new table and returns its name,
     * following the schedule's input id through InputDataComponentMap and MailboxInputs to
     * Mailbox. The name joins taskInstanceId, orgId and serverId (the last two with no separator)
     * and the current time: 7, 1, 2 and time T give TaskAlertSelMbx7_12_T. With no matching
     * mailbox no table is made and "" is returned.
     */
    public static String createSelectedMailIdsTable(Long scheduleId, Long taskInstanceId, Long orgId, Long serverId){
        String tempTableName = "";
        try{
            logger.log(Level.INFO, "TaskAlertUtil::createSelectedMailIdsTable started");
            /**
             * TaskAlertInputDataMap -> take scheduleId ,-joins> InputDataComponentMap table, -> take inputDataId , ->joins> MailboxInputs table, -> joins Mailbox Table 
             * and copy the managed mailboxes into a new temporary table.
             */
            Table table = new Table(TASK_ALERT_INPUT_DATA_MAP);
            SelectQuery selectQuery = new SelectQueryImpl(table);
            Criteria joinCri = new Criteria(Column.getColumn(TASK_ALERT_INPUT_DATA_MAP, "INPUT_ID"), Column.getColumn("InputDataComponentMap", "INPUT_ID"), QueryConstants.EQUAL);
            Join join1 = new Join(TASK_ALERT_INPUT_DATA_MAP, "InputDataComponentMap", joinCri, Join.INNER_JOIN);
            joinCri = new Criteria(Column.getColumn("InputDataComponentMap", "INPUT_DATA_ID"), Column.getColumn("MailboxInputs", "INPUT_DATA_ID"), QueryConstants.EQUAL);
            Join join2 = new Join("InputDataComponentMap", "MailboxInputs", joinCri, Join.INNER_JOIN);
            joinCri = new Criteria(Column.getColumn("MailboxInputs", "MAILBOX_ID"), Column.getColumn("Mailbox", "MAILBOX_ID"), QueryConstants.EQUAL);
            Join join3 = new Join("MailboxInputs", "Mailbox", joinCri, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            selectQuery.addJoin(join3);
            Criteria criteria = new Criteria(Column.getColumn(TASK_ALERT_INPUT_DATA_MAP, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            // Only mailboxes with MANAGED true are copied, so selected but unmanaged mailboxes are
            // left out of the new table.
            criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "MANAGED"), true, QueryConstants.EQUAL));
            
            
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_ID"));
            selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MAILBOX_EMAIL"));
            selectQuery.addSelectColumn(Column.getColumn("Mailbox", "MANAGED"));

            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                tempTableName = "TaskAlertSelMbx"+taskInstanceId+"_"+orgId+serverId + "_"+System.currentTimeMillis();
                // MAILBOX_ID is a non-null BIGINT primary key and MAILBOX_EMAIL a non-null CHAR of
                // up to 200, the column getSelectedUserMailIds reads.
                TableDefinition tempTable = new TableDefinition();
                tempTable.setTableName(tempTableName);
                ColumnDefinition colDef = new ColumnDefinition();
                colDef.setColumnName("MAILBOX_ID");
                colDef.setDataType("BIGINT");
                colDef.setNullable(false);
                tempTable.addColumnDefinition(colDef);
                
                colDef = new ColumnDefinition();
                colDef.setColumnName("MAILBOX_EMAIL");
                colDef.setDataType("CHAR");
                colDef.setMaxLength(200);
                colDef.setNullable(false);
                tempTable.addColumnDefinition(colDef);
                
                PrimaryKeyDefinition pkeyDef = new PrimaryKeyDefinition();
                pkeyDef.addColumnName("MAILBOX_ID");
                pkeyDef.setName(tempTableName + "_PK");
                tempTable.setPrimaryKey(pkeyDef);
                // The table must exist before rows can be added; rows are then collected in one
                // DataObject fetched from the new empty table and inserted with a single add call.
                CommonUtil.getPersistence().createTable("erp", tempTable);

                DataObject dob = CommonUtil.getPersistence().get(tempTableName,(Criteria) null);
                Iterator<Row> iterator = dataObject.getRows("Mailbox");
                while(iterator.hasNext()){
                    Row mailboxRow = iterator.next();
                    long mailboxId = (Long)mailboxRow.get("MAILBOX_ID");
                    String mailboxEmail = (String)mailboxRow.get("MAILBOX_EMAIL");
                    Row selectedMailRow = new Row(tempTableName);
                    selectedMailRow.set("MAILBOX_ID", mailboxId);
                    selectedMailRow.set("MAILBOX_EMAIL", mailboxEmail);
                    dob.addRow(selectedMailRow);
                }
                CommonUtil.getPersistence().add(dob);
                logger.log(Level.INFO, "TaskAlertUtil::createSelectedMailIdsTable Ended");
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return tempTableName;
    }
    
    /**
     * Turns the schedule's saved input into {component: [{type, selectedIDs, selectedValues},
     * ...]}, one inner object per object class, by taking the first mapping row's INPUT_ID and
     * asking InputManager for the selected inputs. When no mapping row exists or a lookup fails,
     * the object built so far is returned, which may be empty.
     */
    public static JSONObject getInputSelectedList(Long scheduleId){
        JSONObject retJson = new JSONObject();    
        try {
            Criteria cri = new Criteria(Column.getColumn(TASK_ALERT_INPUT_DATA_MAP, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(TASK_ALERT_INPUT_DATA_MAP, cri);
            Row row = dataObject.getFirstRow(TASK_ALERT_INPUT_DATA_MAP);
            // The result is read as component name to a map of object class to DataObject of
            // selected rows, as the casts below require.
            Hashtable selectedInputList = InputManager.getMonitorInputs((Long)row.get("INPUT_ID"));
            Iterator itr = selectedInputList.keySet().iterator();
            while(itr.hasNext()){
                String componentName = (String)itr.next();
                HashMap inputObjectsMap = (HashMap)selectedInputList.get(componentName);
                Iterator iterator = inputObjectsMap.keySet().iterator();
                JSONArray objectClassJson = new JSONArray();
                while(iterator.hasNext()){
                    String objectClass = (String)iterator.next();
                    objectClassJson.put(getSelectedInputs(objectClass, (DataObject)inputObjectsMap.get(objectClass)));
                }
                retJson.put(componentName, objectClassJson);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return retJson;
    }
    
    /**
     * Collects one object class's selections from its input table: the value at row index 2 goes
     * to selectedIDs and the value at index 3 to selectedValues, in row order. For MailboxInputs
     * each id needs a Mailbox row with that MAILBOX_ID and DELETED false, so one query runs per
     * row and missing or deleted mailboxes are skipped.
     */
    private static JSONObject getSelectedInputs(String objectClass,DataObject dataObject){
        JSONObject json = new JSONObject();
        JSONArray selectedIDs = new JSONArray();
        JSONArray selectedValues = new JSONArray();
        try{
            HashMap tableDetails = InputClientHandler.getInstance().getADObjectDetails(objectClass);
            String inputTableName = (String)tableDetails.get("inputTable");
            Iterator itr = dataObject.getRows(inputTableName);
            while(itr.hasNext()){
                Row r = (Row)itr.next();
                if(inputTableName.equalsIgnoreCase("MailboxInputs")){
                    // skip mailboxes that have been deleted
                    Criteria criteria = new Criteria(new Column("Mailbox", "DELETED"), false, QueryConstants.EQUAL);
                    Criteria crit = new Criteria(Column.getColumn("Mailbox", "MAILBOX_ID"), r.get(2), QueryConstants.EQUAL);
                    crit = crit.and(criteria);
                    DataObject mailboxObject = CommonUtil.getPersistence().get("Mailbox", crit);
                    if(mailboxObject.isEmpty()){
                        continue;
                    }
                }
                selectedIDs.put(r.get(2));
                selectedValues.put(r.get(3));
            }
            json.put("type", objectClass);
            json.put("selectedIDs", selectedIDs);
            json.put("selectedValues", selectedValues);

        } catch (Exception ex){
            ex.printStackTrace();
        }
        return json;
    }
    
    /**
     * Returns {"mailboxSelectedList": {"mailbox": {}}}, an input with no selection in the shape
     * getInputs reads.
     */
    public static JSONObject getEmptyInputJson(){
        JSONObject inputJson = new JSONObject();
        try{
            JSONObject mailbox = new JSONObject();
            JSONObject mailboxSelectedList = new JSONObject();
            mailboxSelectedList.put("mailbox", mailbox);
            inputJson.put("mailboxSelectedList", mailboxSelectedList);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return inputJson;
    }
}
