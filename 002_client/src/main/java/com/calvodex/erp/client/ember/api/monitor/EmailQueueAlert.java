/*
 * Builds a dashboard component of three email-queue tiles (poison, unreachable, submission) for
 * one Exchange server of an organization. getDataModel first fills in a missing orgId from a
 * domain name or from the session. It then picks a server among the org's qualifying CAS or
 * Mailbox servers and resolves a time window, writing all of these into the caller's params
 * object, which is then passed to DashboardUtil.getEmailQueueCount. The counts, plus a shared
 * report link with the window appended, become the tiles, wrapped in a component object with
 * layout details. isDataAvailable starts true and is only ever set to true, so it always reports
 * true.
 */
package com.calvodex.erp.client.ember.api.monitor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailQueueAlert implements ComponentDataProvider {
    private boolean isDataAvailable = true;

    @Override
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    @Override
    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        // dataModel is the caller's params object itself, not a copy, so every put below also
        // changes the object the caller passed in.
        JSONObject dataModel = params;
        JSONObject finalJsonObject = new JSONObject();

        try{
            if(!dataModel.has("orgId")) {
                if(dataModel.has("domainName")) {
                    // A given domain name is first normalized through its stored details, when any
                    // are found, and then mapped to its org id.
                    String domainName = dataModel.optString("domainName", null);
                    JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
                    if(domainDetails.length() != 0) {
                        domainName = domainDetails.optString("DOMAIN_NAME", null);
                    }
                    dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
                } else {
                    /* Take the org id from the session, else the default org id */
                    HttpSession session = request.getSession();
                    String orgId = (session.getAttribute("orgId") != null) ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
                    dataModel.put("orgId",orgId);
                }
            }
            HashMap<String, String> serverIdNameMap = new HashMap();
            String serverName = null;
            Long serverId = null;
            Long orgId = Long.parseLong(dataModel.get("orgId").toString());
            // Only server ids returned for "2010SP1_AND_ABOVE" are considered. The org's Servers
            // rows are loaded in one query, and each id is then looked up in memory.
            ArrayList<Long> serverIds = (ArrayList<Long>) OrgSettingsUtil.getServerIds("2010SP1_AND_ABOVE", orgId);
            DataObject serverDao = CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
            Iterator<Long> iter = serverIds.iterator();
            while (iter.hasNext()) {
                Long id = iter.next();
                Criteria cri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), id, QueryConstants.EQUAL);
                Row row = serverDao.getRow("Servers", cri);
                if (row != null) {
                    Integer roleFlag = (Integer) row.get("SERVER_ROLE");
                    String serverVersion = (String) row.get("SERVER_VERSION");
                    /* Include CAS servers other than version 15.0, and version 15.0 Mailbox servers, for the email queue monitor */
                    if ((ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.CAS, serverVersion, null) && !serverVersion.equalsIgnoreCase("15.0")) || (serverVersion.equalsIgnoreCase("15.0") && ExchangeServerUtil.isServerRoleInstalled(roleFlag, ExchangeServerUtil.ServerRoles.Mailbox, serverVersion, null))) {
                        // Keys are id strings, so the default-server branch below parses the first
                        // key back into a Long.
                        serverIdNameMap.put(id.toString(), (String) row.get("SERVER_NAME"));
                    }
                }
            }
            String serverIdStr = dataModel.has("objectId")?(String)dataModel.get("objectId"):null;
            // An objectId param selects the server. When it is missing or empty, the first key of
            // the HashMap is used; HashMap iteration order is not defined, so with several
            // qualifying servers the default is not fixed. With no qualifying servers and no
            // objectId, serverId stays null.
            if ((serverIdStr == null || serverIdStr.equals("")) && !serverIdNameMap.isEmpty()) {
                serverId = Long.parseLong((String) serverIdNameMap.keySet().toArray()[0]);
            } else {
                if (serverIdStr != null) {
                    serverId = Long.parseLong(serverIdStr);
                }
            }
            dataModel.put("serverId", serverId);
            dataModel.put("selectedTheme",CommonUtil.getSymParameter("THEME"));
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            dataModel.put("resourceBundle", rb);


            Timestamp FROM = null;
            Timestamp TO = null;

            // A named period is resolved to GMT bounds by TimeUtil. Otherwise fromduration and
            // toduration are epoch seconds, multiplied by 1000 for the millisecond Timestamp
            // constructor; for example, 1000 becomes 1000000 ms.
            if(dataModel.has("timeduration")) { // predefined time period
                FROM = TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), "GMT").get("FROM");
                TO = TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), "GMT").get("TO");
            } else  if(dataModel.has("fromduration") && dataModel.has("toduration")){
                FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration")) * 1000);
                TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration")) * 1000);
            }
            if(FROM!=null) {
                dataModel.put("FROM", FROM.toString());
            }
            if(TO!=null) {
                dataModel.put("TO", TO.toString());
            }

            ArrayList alertsList = new ArrayList();
             /* Get respective Count of email queue monitor's category in an array*/
            ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId, dataModel);
            // Queue counts come back in tile order, and -1 entries are shown as 0.
            for (int i = 0; i < lastValues.size(); i++) {
                if (((Long) lastValues.get(i)).longValue() == -1L) {
                    alertsList.add(Integer.valueOf(0));
                } else {
                    alertsList.add(lastValues.get(i));
                }
            }
            String inputDays = "";

            // FROM and TO must both have been set above. JSONObject.get throws when a key is
            // missing, so a request with neither time form ends in the catch block.
            String fromTime = (String) dataModel.get("FROM");
            String toTime = (String) dataModel.get("TO");
            // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f. The fraction after the last dot is
            // dropped, and the space becomes ++ for the query string.
            fromTime = fromTime.contains(".") ? fromTime.substring(0, fromTime.lastIndexOf(".")) : fromTime;
            fromTime = fromTime.replace(" ", "++");
            toTime = toTime.contains(".") ? toTime.substring(0, toTime.lastIndexOf(".")) : toTime;
            toTime = toTime.replace(" ", "++");
            if (dataModel.has("timeduration")) {
                inputDays = dataModel.get("timeduration").toString();
            } else {
                inputDays = "Custom Range";
            }
            String urlPart="&inputDays=" +inputDays+ "&startTime=" + fromTime + "&endTime=" + toTime;
            String monitorTable = DashboardUtil.getOriginalTable("EmailQueueMonitor", orgId);
            Hashtable tableDetails = DashboardUtil.getReportDetails(monitorTable);
            Long reportId = (Long)tableDetails.get("report_id");
            // All three tiles link to the same monitor report with the time window appended. The
            // report id comes from the org's resolved EmailQueueMonitor table.
            String reportLink = AuditCategoryHandler.getReporLink("Monitor", reportId,null) + urlPart;
            JSONArray tilesArray = new JSONArray();
            JSONObject tile = new JSONObject();
            tile.put("ICON_STYLE","icn-tile-poisonq");
            // Indexes 0, 1 and 2 of the counts are taken as the poison, unreachable and submission
            // queues. A list with fewer than three entries throws, and the catch block handles it.
            tile.put("COUNT",alertsList.get(0).toString());
            tile.put("URL",reportLink);
            tile.put("DISPLAY_NAME",rb.getString("erp.monitoring.dashboard.count.poison_queue")  );
            tilesArray.put(tile);

            tile= new JSONObject();
            tile.put("ICON_STYLE","icn-tile-unreachableq");
            tile.put("COUNT",alertsList.get(1).toString());
            tile.put("URL",reportLink);
            tile.put("DISPLAY_NAME",rb.getString("erp.monitoring.dashboard.count.unreachable_queue")  );
            tilesArray.put(tile);

            tile= new JSONObject();
            tile.put("ICON_STYLE","icn-tile-submissionq");
            tile.put("COUNT",alertsList.get(2).toString());
            tile.put("URL",reportLink);
            tile.put("DISPLAY_NAME",rb.getString("erp.monitoring.dashboard.count.submission_queue")  );
            tilesArray.put(tile);

            JSONObject innerFinalJsonObject = new JSONObject();
            innerFinalJsonObject.put("alertList",tilesArray);
            innerFinalJsonObject.put("componentType","monitoringAlert");
            // Splits a 12-unit width among the tiles, so each of the three tiles gets 4.
            innerFinalJsonObject.put("tileSize",(12/tilesArray.length()));
            innerFinalJsonObject.put("class","monitor-dashboard-invert erp-mb-10 email-queue-dashboard");

            // finalJsonObject is replaced only here, after every earlier step has succeeded. Any
            // exception therefore leaves the caller with the empty object created at the start.
            finalJsonObject = new JSONObject();
            finalJsonObject.put("NAME","dashboard-component");
            finalJsonObject.put("DATA",innerFinalJsonObject);
            finalJsonObject.put("JSON_RETURN",true);

            if(dataModel.length() > 0){
                isDataAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalJsonObject;
    }
}
