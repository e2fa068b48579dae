/*
 * Renders report graphs for the home page and builds an organization traffic summary for the
 * previous day. A Struts request enters execute, which copies numeric request parameters into a
 * JSONObject and passes it to generateGraph. That method merges report inputs, organization, date
 * and time window, gets graph settings from the chart layer, and writes the graph location back
 * into the same object. generateOrgTrafficGraph follows the same pattern: the JSONObject carries
 * inputs in and results out, and callers read keys such as graphLocation or organizationSummaryMap
 * afterwards.
 */
package com.calvodex.erp.client.home;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.client.reports.ReportUtil;
import com.calvodex.erp.server.graphs.DefaultGraphGenerator;
import com.calvodex.erp.server.graphs.util.ReportChartUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.reports.ReportParamsAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.OrgTrafficSummaryUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class HomeGraphAction extends Action {
    /**
     * Set by execute to the request it is handling; it is static, so it holds whichever request
     * most recently reached execute on any instance.
     */
    public static HttpServletRequest request=null;
    /**
     * Each of the five numeric parameters goes through Long.parseLong, so a missing or non-numeric
     * one throws NumberFormatException, which the catch wraps in a RuntimeException instead of
     * forwarding.
     */
    public ActionForward execute(ActionMapping ma, ActionForm af, HttpServletRequest req, HttpServletResponse res) {
        String forward = new String("graphFrame");
        try {
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(req.getLocale());
            request = req;
            JSONObject dataModel=new JSONObject();
            dataModel.put("reportId",Long.parseLong(req.getParameter("reportId")));
            dataModel.put("cvId",Long.parseLong(req.getParameter("cvId")));
            dataModel.put("graphId",Long.parseLong(req.getParameter("graphId")));
            dataModel.put("graphHeight",Long.parseLong(req.getParameter("graphHeight")));
            dataModel.put("graphWidth",Long.parseLong(req.getParameter("graphWidth")));
            dataModel.put("resourceBundle",rb);
            dataModel.put("SERVER_NAME",req.getServerName());
            generateGraph(dataModel);
            // generateGraph swallows its own exceptions, so if rendering failed graphLocation is
            // absent and getString throws here, again ending in the RuntimeException.
            req.setAttribute("graphURL",dataModel.getString("graphLocation"));
        }catch(Exception ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return ma.findForward(forward);
    }

    /**
     * Needs reportId, cvId, graphId, graphHeight, graphWidth, resourceBundle and SERVER_NAME in
     * dataModel; objectId, timeduration, fromduration with toduration, and orgId are optional. Any
     * exception is printed and ignored, leaving graphLocation and generatedTime unset.
     */
    public static void generateGraph(JSONObject dataModel){
        try {
            String serverName=dataModel.getString("SERVER_NAME");
            Long reportId=dataModel.getLong("reportId");
            Long cvId=dataModel.getLong("cvId");
            Long graphId=dataModel.getLong("graphId");
            long height=dataModel.getLong("graphHeight");
            long width=dataModel.getLong("graphWidth");
            ResourceBundle rb = (ResourceBundle)dataModel.get("resourceBundle");
            DataObject dataObject = ReportAPI.getReportDataObject(reportId, true);
            Map<String, String> inputValues = ReportParamsAPI.getInputParams(dataObject);
            Row row = dataObject.getRow("Reports");
            Timestamp FROM = null;
            Timestamp TO = null;
            // Object id, time window and multiple-table flag are added to the inputs only when the
            // report has a Reports row.
            if(row != null) {
                if(dataModel.has("objectId")) {
                    inputValues.put("objectId",(String) dataModel.get("objectId"));
                }
                // A named timeduration takes precedence over explicit bounds; both ends come from
                // TimeUtil.getTimePeriod evaluated in GMT.
                if(dataModel.has("timeduration")) {
                    FROM = (Timestamp) (TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("FROM"));
                    TO = (Timestamp) (TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("TO"));
                }
                else if(dataModel.has("fromduration") && dataModel.has("toduration")){
                    // fromduration and toduration are epoch seconds held as strings and scaled to
                    // milliseconds, so "60" becomes a Timestamp of 60000 ms.
                    FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000L);
                    TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000L);
                }
                if(FROM != null) {
                    inputValues.put("FROM", FROM.toString());
                }
                if(TO != null) {
                    inputValues.put("TO", TO.toString());
                }
                inputValues.put("isMultipleTable", ((Boolean) row.get("IS_MULTIPLE_TABLE")).toString());
            }
            Long orgId = dataModel.has("orgId") ? dataModel.getLong("orgId") : OrgSettingsUtil.getDefaultOrgId();
            String date = ReportAPI.getDataCollectedDate(reportId, orgId);
            String dfTime = TimeUtil.getDefaultTime("UTC", "yyyy-MM-dd");
            // A collected date equal to TimeUtil.getDefaultTime for UTC in yyyy-MM-dd form is
            // replaced with the current local date; a null date leaves inputDate unset.
            if ((date != null) && (date.equals(dfTime))) {
                date = TimeUtil.getCurrentLocalDate();
            }
            inputValues.put("orgId", orgId.toString());
            if (date != null) {
                inputValues.put("inputDate", date);
            }
            inputValues.put("timeZone", CommonUtil.getSymParameter("TIMEZONE"));
            // Runs after orgId, inputDate and timeZone have been added, so it receives the full
            // input map before getGraphDetails reads it.
            ReportUtil.getProcessedInputValues(inputValues);
            Map<String, Object> graphMap = ReportChartUtil.getInstance().getGraphDetails(dataObject, cvId, graphId, inputValues, null, null);
            graphMap.put("graphHeight", height);
            graphMap.put("graphWidth", width);
            // The time window and object id go into graphMap as well as inputValues, under FROM,
            // TO and ObjectId (capital O here, objectId in inputValues).
            if(FROM != null) {
                graphMap.put("FROM",FROM.toString());
            }
            if(TO != null) {
                graphMap.put("TO",TO.toString());
            }
            if(dataModel.has("objectId")) {
                graphMap.put("ObjectId",(String) dataModel.get("objectId"));
            }
            graphMap.put("serverName",serverName);
            // generatedTime is the header date text from HomeUtil.getGraphDateString, which is ""
            // if that lookup fails.
            dataModel.put("generatedTime",HomeUtil.getGraphDateString(rb,reportId,orgId));
            dataModel.put("graphLocation", DefaultGraphGenerator.generateGraph(rb, graphMap, true, inputValues));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Needs graphTitle, graphId, graphHeight, graphWidth and resourceBundle; height and width are
     * read as strings and parsed. It fills orgSummaryDateString, organizationSummaryMap and the
     * two traffic graph entries. Any failure is printed and the remaining keys stay unset.
     */
    public static void generateOrgTrafficGraph(JSONObject dataModel) {
        try{
            String type = dataModel.has("type") ? dataModel.getString("type") : "GRAPH";
            String graphTitle = dataModel.getString("graphTitle");
            Long graphId = dataModel.getLong("graphId");
            long height = Long.parseLong(dataModel.getString("graphHeight"));
            long width = Long.parseLong(dataModel.getString("graphWidth"));
            ResourceBundle rb = (ResourceBundle)dataModel.get("resourceBundle");
            Long orgId = dataModel.has("orgId") ? dataModel.getLong("orgId") : OrgSettingsUtil.getDefaultOrgId();
            String orgIdStr = orgId.toString();
            String timeZone = CommonUtil.getSymParameter("TIMEZONE");
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
            Calendar calendar = null;
            // Both formatters print in GMT. With TIMEZONE set to GMT the calendar also runs in
            // GMT; otherwise it uses the JVM default zone, and local midnight prints as its GMT
            // equivalent. For example, in a zone five hours ahead of GMT it prints as 19:00:00 on
            // the day before.
            if(timeZone.equalsIgnoreCase("GMT")){
                calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                calendar.add(Calendar.DATE, -1);
            }
            else{
                calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, -1);
            }
            // The window runs from yesterday 00:00:00 to 23:59:00; seconds are zeroed at the end
            // too, so the seconds after 23:59:00 fall outside it.
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            String fromValue = simpleDateFormat.format(calendar.getTime());
            calendar.set(Calendar.HOUR_OF_DAY,23);
            calendar.set(Calendar.MINUTE,59);
            calendar.set(Calendar.SECOND,0);
            String toValue = simpleDateFormat.format(calendar.getTime());
            Map<String, String> inputValues = new HashMap<>();
            // inputDate is yesterday's date formatted in GMT after the calendar has moved to
            // 23:59, and it is passed to both the header text and the graph calls.
            inputValues.put("inputDate", dateFormat.format(calendar.getTime()));
            dataModel.put("orgSummaryDateString", ReportUtil.getHeaderString(rb,inputValues));
            dataModel.put("organizationSummaryMap",OrgTrafficSummaryUtil.getOrganizationSummaryMap(orgIdStr,fromValue,toValue));
            dataModel.put("organizationVolTrafficGraph",OrgTrafficSummaryUtil.getOrganizationVolTrafficGraph(rb,orgIdStr,graphId,fromValue,toValue,true,inputValues,height,width));
            dataModel.put("organizationNoTrafficGraph",OrgTrafficSummaryUtil.getOrganizationNoTrafficGraph(rb,orgIdStr,graphId,fromValue,toValue,true,inputValues,height,width));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
