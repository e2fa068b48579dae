/*
 * Builds the email-queue widgets of the monitoring dashboard: an alert list and a queue health
 * summary, each available as raw lists (getDashboardData) or as JSON for the UI
 * (getDashboardJsonData). Both entry points dispatch on the component name. The summary path runs
 * getEmailQueueSummary, then getEmailQueueValues, which runs one average/maximum query per queue
 * against the org's email-queue monitor table and pairs each result with the latest counts from
 * DashboardUtil. The JSON path first resolves a server ID and writes it into the caller's
 * dataModel as serverId, which the summary path reads back. Every method catches exceptions,
 * prints them, and returns an empty or partial result.
 */
package com.calvodex.erp.server.monitor.monitoring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; every input comes through the method arguments, so one instance can serve any
 * organization.
 */
public class EmailQueueDashboard implements MonitoringDashboard
{

    /**
     * For emailQueueAlerts it returns the alert list DashboardUtil builds for alerts whose profile
     * name ends with "Email Queue Alert" and whose timestamp lies within FROM..TO. For
     * emailQueueSummary it returns the two-part list from getEmailQueueSummary. Any other name
     * gives an empty list. The alerts branch needs serverId in dataModel: getLong throws when it
     * is absent, and the catch then returns the empty list.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel)
    {

        ArrayList retVal= new ArrayList();
        try
        {
            if(componentName.equals("emailQueueAlerts")){

                Long serverId = dataModel.getLong("serverId");
                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_NAME"), "Email Queue Alert",QueryConstants.ENDS_WITH);
                    // A missing FROM or TO key passes a null value into the bound criteria,
                    // because optString is given null as its default.
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));

                if(serverId != null){
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId,QueryConstants.EQUAL));
                }
                retVal=DashboardUtil.getDashboardAlerts(orgId,crit,10);
            }
            else if (componentName.equals("emailQueueSummary"))
            {
                 retVal=getEmailQueueSummary(orgId,dataModel);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Returns a two-element list. Index 0 holds the queue rows from getEmailQueueValues. Index 1
     * holds the five localized column headers, each wrapped by addToList into its own one-element
     * list so getDashboardJsonData can flatten them. If a header lookup fails, the list holds only
     * the rows.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ArrayList getEmailQueueSummary(Long orgId, JSONObject dataModel)
    {
        ArrayList retVal = new ArrayList();
        try
        {
            ArrayList reportList=getEmailQueueValues(orgId,dataModel); 
            retVal.add(reportList);
            
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            ArrayList columnList = new ArrayList();
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_queue_name"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_queue_health"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_avg_no_of_messages"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_max_messages"));
            columnList.add(rb.getString("erp.monitoring.dashboard.columnname.monitoring_last_value"));
            columnList=MonitorDashBoardUtil.addToList(columnList);
            retVal.add(columnList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Builds one row per queue in the fixed order Poison, Unreachable, Submission. Each row is
     * [localized queue name, health, average count, maximum count, last value]. Average and
     * maximum of NO_OF_MESSAGES come from the monitor table rows for the matching queue, the
     * chosen SERVER_ID and the FROM..TO window. Health and last value come from lastValues. One
     * connection serves all three queries, and a failure part-way returns the rows built so far.
     */
    private ArrayList getEmailQueueValues(Long orgId, JSONObject dataModel)
    {
        ArrayList emailQueueCount = new ArrayList();
        Connection con = null;
        DataSet ds = null;
        try
        {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // lastValues is read at indexes 0, 1 and 2, in the same queue order as the rows below,
            // and each entry is cast to Long.
            ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId,dataModel);
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            String emailQueueTable = DashboardUtil.getOriginalTable("EmailQueueMonitor", orgId);
            // getLong throws when serverId is absent; the catch then returns an empty list.
            Long serverId = dataModel.getLong("serverId");
            Long aveCount = 0L;
            Long maxCount = 0L;
            ArrayList rowDetails = new ArrayList();
            SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));

            Column averageColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average();
            averageColumn.setColumnAlias("AVERAGE_COUNT");
            selQuery.addSelectColumn(averageColumn);

            Column maxColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum();
            maxColumn.setColumnAlias("MAX_COUNT");
            selQuery.addSelectColumn(maxColumn);

            // Queue rows are matched by substring, so every queue whose name contains Poison
            // counts toward this row.
            Criteria crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Poison", QueryConstants.CONTAINS);
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId,QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
            selQuery.setCriteria(crit);

            // An aggregate query without grouping yields a single row, which the loop reads. When
            // no rows match, AVG and MAX come back null, and the checks below turn them into 0.
            ds = RelationalAPI.getInstance().executeQuery(selQuery, con);
            aveCount = 0L;
            maxCount = 0L;
            while (ds.next())
            {
                aveCount = (Long) ds.getValue("AVERAGE_COUNT");
                maxCount = (Long) ds.getValue("MAX_COUNT");
            }
            rowDetails.add(rb.getString("erp.monitoring.dashboard.email.poison"));
            // Poison health: any positive latest count is Critical, a negative one gives "-" and
            // zero is Healthy. Example: lastValues [3, -1, 1500] yields Critical, "-" and Warning
            // for the three queues, with last values 3, 0 and 1500.
            if ((Long)lastValues.get(0) > 0) {
                rowDetails.add("Critical");
            }
            else if ((Long)lastValues.get(0) < 0) {
                rowDetails.add("-");
            }
            else {
                rowDetails.add("Healthy");
            }
            if(aveCount == null){
                aveCount = 0L;
            }
            if(maxCount== null){
                maxCount = 0L;
            }
            rowDetails.add(aveCount.toString());
            rowDetails.add(maxCount.toString());
            // Only exactly -1 is shown as 0; another negative value such as -2 still gets "-"
            // health but is shown as -2.
            if((Long)lastValues.get(0) == -1){
                rowDetails.add(0);
            }
            else{
                rowDetails.add(lastValues.get(0));
            }
            emailQueueCount.add(rowDetails);
            // A fresh list for each queue keeps the rows from sharing one list.
            rowDetails = new ArrayList();

            // The Unreachable and Submission queries run only when the table name is non-empty.
            if(!emailQueueTable.isEmpty()){


            // calculation for the unreachable queue //


            selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));

            averageColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average();
            averageColumn.setColumnAlias("AVERAGE_COUNT");
            selQuery.addSelectColumn(averageColumn);

            maxColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum();
            maxColumn.setColumnAlias("MAX_COUNT");
            selQuery.addSelectColumn(maxColumn);
            crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Unreachable", QueryConstants.CONTAINS);
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId,QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
            selQuery.setCriteria(crit);

            // The previous DataSet is closed before the variable is reassigned, because the
            // finally block only releases the last one.
            ds.close();
            ds = RelationalAPI.getInstance().executeQuery(selQuery, con);
            aveCount = 0L;
            maxCount = 0L;
            while (ds.next())
            {
                aveCount = (Long) ds.getValue("AVERAGE_COUNT");
                maxCount = (Long) ds.getValue("MAX_COUNT");
            }
            }
            rowDetails.add(rb.getString("erp.monitoring.dashboard.email.unreachable"));
            // Unreachable reports Warning rather than Critical for any positive count.
            if ((Long)lastValues.get(1) > 0) {
                rowDetails.add("Warning");
            }
            else if ((Long)lastValues.get(1) < 0) {
                rowDetails.add("-");
            }
            else {
                rowDetails.add("Healthy");
            }
            if(aveCount == null){
                aveCount = 0L;
            }
            if(maxCount == null){
                maxCount = 0L;
            }
            rowDetails.add(aveCount.toString());
            rowDetails.add(maxCount.toString());
            if((Long)lastValues.get(1) == -1){
                rowDetails.add(0);
            }
            else{
                rowDetails.add(lastValues.get(1));
            }
            emailQueueCount.add(rowDetails);
            rowDetails = new ArrayList();

            // calculation for the submission queue //
            if(!emailQueueTable.isEmpty()){

            selQuery = new SelectQueryImpl(Table.getTable(emailQueueTable));

            averageColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").average();
            averageColumn.setColumnAlias("AVERAGE_COUNT");
            selQuery.addSelectColumn(averageColumn);

            maxColumn = Column.getColumn(emailQueueTable, "NO_OF_MESSAGES").maximum();
            maxColumn.setColumnAlias("MAX_COUNT");
            selQuery.addSelectColumn(maxColumn);
            crit = new Criteria(Column.getColumn(emailQueueTable, "QUEUE_NAME"), "Submission", QueryConstants.CONTAINS);
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "SERVER_ID"), serverId,QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(emailQueueTable, "TIME_GENERATED"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));
            selQuery.setCriteria(crit);
            

            ds.close();
            ds = RelationalAPI.getInstance().executeQuery(selQuery, con);
            aveCount = 0L;
            maxCount = 0L;
            while (ds.next())
            {
                aveCount = (Long) ds.getValue("AVERAGE_COUNT");
                maxCount = (Long) ds.getValue("MAX_COUNT");
            }
            }
            rowDetails.add(rb.getString("erp.monitoring.dashboard.email.submission"));
            // Submission only turns to Warning above 1000 messages, so a count of exactly 1000 is
            // still Healthy.
            if ((Long)lastValues.get(2) > 1000) {
                rowDetails.add("Warning");
            }
            else if ((Long)lastValues.get(2) < 0) {
                rowDetails.add("-");
            }
            else {
                rowDetails.add("Healthy");
            }
            if(aveCount == null){
                aveCount = 0L;
            }
            if(maxCount == null){
                maxCount = 0L;
            }
            rowDetails.add(aveCount.toString());
            rowDetails.add(maxCount.toString());
            if((Long)lastValues.get(2) == -1){
                rowDetails.add(0);
            }
            else{
                rowDetails.add(lastValues.get(2));
            }
            emailQueueCount.add(rowDetails);

        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Releases the last DataSet and the connection whether or not a query failed.
            DBUtil.safeClose(ds,con);
        }
        return emailQueueCount;

}

 /**
  * Produces the UI JSON for the named component. It first picks the server: a non-empty objectId
  * from dataModel is parsed as the ID; otherwise, when servers exist, the first key of the
  * server-name map is used. With no objectId and no servers, the ID stays null. The chosen ID is
  * written into dataModel, so this method changes the caller's object. Any other component name
  * gives an empty JSON object.
  */
 @Override
 @SuppressWarnings({"unchecked", "rawtypes"})
    public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject dataModel)
    {
         JSONObject finalJsonObject = new JSONObject();
        ArrayList retVal = new ArrayList();
        try
        {
            ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle();
            HashMap<String, String> serverIdNameMap = new HashMap();
            String serverName = null;
            Long serverId=null;
            ArrayList<Long> serverIds = (ArrayList<Long>) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
            // Maps an ID to SERVER_NAME only when that ID has a row among this org's Servers rows,
            // so the map can be smaller than serverIds.
            Iterator<Long> iter = serverIds.iterator();
            while (iter.hasNext()) {
                Long id = iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    Integer roleFlag = (Integer) row.get("SERVER_ROLE");
                    String serverVersion = (String) row.get("SERVER_VERSION");
                    serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                }
            }
            String serverIdStr = dataModel.has("objectId") ?(String) dataModel.get("objectId") :null;
            if ((serverIdStr != null && !serverIdStr.equals("")) || serverIdNameMap.isEmpty()) {
                if (serverIdStr != null) {
                    serverId =  Long.parseLong(serverIdStr);
                }
            } else {
                    // HashMap iteration order, not the order of serverIds, decides which server is
                    // picked. Example: objectId "" with the single server "7" gives serverId 7.
                    serverId = Long.parseLong((String) serverIdNameMap.keySet().toArray()[0]);
                }
            // org.json's put removes the key when the value is null. With no server chosen,
            // serverId is then absent, and the summary path returns no rows.
            dataModel.put("serverId", serverId);
            if(componentName.equals("emailQueueAlerts")){

                Criteria crit = new Criteria(Column.getColumn("AUDAlerts", "ALERT_PROFILE_NAME"), "Email Queue Alert",QueryConstants.ENDS_WITH);
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("FROM",null), QueryConstants.GREATER_EQUAL));
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "TIMESTAMP"), dataModel.optString("TO",null), QueryConstants.LESS_EQUAL));

                if(serverId != null){
                    crit = crit.and(new Criteria(Column.getColumn("AUDAlerts", "ALERT_OBJECT_ID"), serverId,QueryConstants.EQUAL));
                }
                retVal=DashboardUtil.getDashboardAlerts(orgId,crit,10);

                ArrayList reportList = (ArrayList) retVal.get(0);
                ArrayList columnList = (ArrayList) retVal.get(1);

                JSONArray alertList=new JSONArray();
                // Each alert row is read by position: index 2 is the message text, index 1 an
                // extra value shown only when it is not "-", and index 3 the text rendered in an i
                // tag.
                if (reportList.size()!= 0) {
                    alertList = new JSONArray();

                for (int i = 0; i < reportList.size(); i++) {
                    ArrayList row = (ArrayList) reportList.get(i);
                    String value = "";
                    String escapedString = "";
                    Boolean showTip=false;
                    value = row.get(2).toString();
                    JSONArray messageList = new JSONArray();
                    JSONObject message = new JSONObject();
                    // A message over 70 characters is cut to 70 characters plus "..." and gets the
                    // full HTML-escaped text as TOOL_TIP, unless it already contains the localized
                    // "more" text. Example: a 100-character message becomes a 73-character VALUE.
                    if(value.length() > 70 && !value.contains(resourceBundle.getString("erp.common.text_more"))){
                        value = value.substring(0, 70)+"...";
                        showTip = true;
                        escapedString = CommonUtil.htmlEscape(row.get(2).toString());
                        message.put("TOOL_TIP",escapedString);
                    }
                    message.put("VALUE",value);
                    message.put("STYLE","color:#000000");
                    message.put("TAG_TYPE","span");
                    messageList.put(message);
                    if(!row.get(1).toString().equalsIgnoreCase("-")){
                    message = new JSONObject();
                    message.put("VALUE",row.get(1));
                    message.put("TAG_TYPE","span");
                    messageList.put(message);
                    }
                    message = new JSONObject();
                    message.put("VALUE",row.get(3));
                    message.put("TAG_TYPE","i");
                    messageList.put(message);
                    alertList.put(messageList);
                }
                }
                // HEIGHT is copied only when the caller sent one. containerId must be present;
                // without it the exception leaves finalJsonObject empty.
                JSONObject innerData = new JSONObject();
                if(dataModel.has("HEIGHT")){
                innerData.put("HEIGHT",dataModel.get("HEIGHT"));
                }
                innerData.put("CONTAINER_ID",dataModel.get("containerId"));
                innerData.put("MESSAGE_LIST",alertList);
                innerData.put("COMPONENT_TYPE","alertList");
                finalJsonObject.put("DATA",innerData);
                finalJsonObject.put("NAME","dashboard-component");

            }
            else if (componentName.equals("emailQueueSummary"))
            {
                retVal=getEmailQueueSummary(orgId,dataModel);
                ArrayList reportList = (ArrayList) retVal.get(0);
                ArrayList columnList = (ArrayList) retVal.get(1);
                JSONArray reporListJsonArray = new JSONArray();
                JSONArray columnListJsonArray = new JSONArray();
                // Headers arrive as one-element lists from addToList; this loop flattens them into
                // a plain array of names.
                for(int j =0; j< columnList.size(); j++ ){
                    ArrayList subList = (ArrayList) columnList.get(j);
                    for(int i =0; i < subList.size(); i++){
                        columnListJsonArray.put(subList.get(i));
                    }
                }
                String duration = "";
                String fromduration = "";
                String toduration = "";
                Boolean isHomeTab = false;
                // Report period: an explicit timeduration wins. Otherwise FROM and TO together
                // give customPeriod, and with neither, last30days is used.
                if(dataModel.has("timeduration")){
                     duration = dataModel.get("timeduration").toString();
                }else if (dataModel.has("FROM") && dataModel.has("TO")){
                    fromduration = (String)dataModel.get("FROM");
                                toduration = (String)dataModel.get("TO");
                                duration = "customPeriod";
                }else{
                    isHomeTab = true;
                    duration = "last30days";
                }
                // The link targets the report dashboard layout and carries the period and the
                // layout to return to.
                String reportLink = "#/monitoring/dashboard/"+MonitorDashBoardUtil.getLayoutId("admp.home.layout.name.report_dashboard");
                String emberAppUrlChar = "?";
                // Both link forms read layoutName from dataModel; without it the exception leaves
                // the result empty.
                if(duration.equalsIgnoreCase("customPeriod")){
                    reportLink = reportLink+emberAppUrlChar+"inputDays="+duration+"&startTime="+fromduration+"&endTime="+toduration+"&previousLayoutName="+dataModel.get("layoutName").toString();
                    // Only the custom-period link is encoded: each space becomes %20 and each
                    // colon %3A, across the whole link, layoutName included. replaceAll takes a
                    // regex, but these two characters match literally.
                    reportLink = reportLink.replaceAll(" ", "%20");
                    reportLink = reportLink.replaceAll(":", "%3A");
                }else{
                    reportLink = reportLink+emberAppUrlChar+"inputDays="+duration+"&previousLayoutName="+dataModel.get("layoutName").toString();
                }
                if(dataModel.has("objectId")){
                reportLink = reportLink+"&selectedObjectId="+dataModel.optString("objectId",null);
                }
                // Each summary row becomes an array of cell objects. Status words, matched
                // ignoring case, are swapped for localized text with a tooltip and an icon class.
                for(Object object1 : reportList){
                    ArrayList row=(ArrayList)object1;
                    Boolean isHealthy = false;
                    JSONArray rowJsonArray = new JSONArray();
                    for(Object rowValue : row){
                        JSONObject cellValue = new JSONObject();
                        String value = rowValue.toString();
                        cellValue.put("value", value);
                        if(value.equalsIgnoreCase("Healthy")){
                            cellValue.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.healthy"));
                            cellValue.put("tooltip", resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.healthy"));
                            cellValue.put("i_tag_left_class", "erp-inline-icon icn-circle-tick-green erp-ml-m3");
                        }
                        else if(value.equalsIgnoreCase("Critical")){
                            cellValue.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.critical"));
                            cellValue.put("tooltip", resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.critical"));
                            cellValue.put("i_tag_left_class", "erp-inline-icon icn-circle-close-red erp-ml-m3");
                        }
                        else if(value.equalsIgnoreCase("Warning")){
                            cellValue.put("value", resourceBundle.getString("erp.monitoring.dashboard.result.warning"));
                            cellValue.put("tooltip", resourceBundle.getString("erp.monitoring.dashboard.tooltip.component_is")+" "+resourceBundle.getString("erp.monitoring.dashboard.result.warning"));
                            cellValue.put("i_tag_left_class", "erp-inline-icon icn-attention-sm erp-ml-m3");
                        }
                        // Only status cells link to the report. The monitor name is suffixed with
                        // the name of the chosen server.
                        if(value.equalsIgnoreCase("Healthy") || value.equalsIgnoreCase("Critical") || value.equalsIgnoreCase("Warning")){
                            String monitorName = resourceBundle.getString("erp.monitor.audmonitor.monitor_name.email_queue_health");
                            cellValue.put("reportLink", reportLink+"&monitorName="+monitorName+" - "+serverIdNameMap.get(String.valueOf(serverId)));
                        }
                        rowJsonArray.put(cellValue);
                    }
                    reporListJsonArray.put(rowJsonArray);
                }
                // Packs the flat headers and the cell arrays under DATA for the ui-table
                // component.
                JSONObject data = new JSONObject();
                data.put("columnList", columnListJsonArray);
                data.put("reportList", reporListJsonArray);
                finalJsonObject.put("DATA", data);
                finalJsonObject.put("NAME", "ui-table");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
            return finalJsonObject;
    }

}
