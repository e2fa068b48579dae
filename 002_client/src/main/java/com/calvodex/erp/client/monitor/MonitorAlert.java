/*
 * Builds the monitoring alerts dashboard widget. It resolves the org id unless params already
 * carry one, and takes the time window from a period keyword in the user's time zone or from
 * explicit epoch seconds. It fetches four alert counts from DashboardUtil and makes four tiles,
 * each with an icon style, count, localized name and a link to the alerts report. Each link is
 * filtered by object type and carries the same window. The result is a wrapper with NAME, DATA and
 * JSON_RETURN; params are also changed in place, and any exception clears the availability flag.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorAlert implements ComponentDataProvider {

    private boolean isDataAvailable = true;


    public boolean isDataAvailable() {
        return this.isDataAvailable;
    }

    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = params;
        JSONObject finalJsonObject = new JSONObject();

        try {
            // An orgId already in params is kept as is; the domain or session lookup runs only
            // when it is absent.
            if (!dataModel.has("orgId")) {

                if (dataModel.has("domainName")) {
                    String domainName = dataModel.optString("domainName", null);
                    JSONObject domainDetails = com.calvodex.erp.server.util.DomainUtil.getDomainDetails(domainName);
                    if (domainDetails.length() != 0) {
                        domainName = domainDetails.optString("DOMAIN_NAME", null);
                    }
                    dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
                } else {
                    HttpSession session = request.getSession();
                    String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
                    // The session attribute wins, with the default org id as the fallback.
                    dataModel.put("orgId", orgId);
                }
            }


            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            dataModel.put("resourceBundle", rb);
            Timestamp FROM = null;
            Timestamp TO = null;

            if (dataModel.has("timeduration")) {

                // The period keyword is resolved in the user's personal TIMEZONE setting, so the
                // same keyword can give different bounds for different users.
                String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
                Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod((String) dataModel.get("timeduration"), timeZone);
                TimeUtil.getOffset(timeZone);
                FROM = periodMap.get("FROM");
                TO = periodMap.get("TO");

            } else if (dataModel.has("fromduration") && dataModel.has("toduration")) {
                // Explicit bounds are epoch seconds held as strings and scaled to milliseconds,
                // e.g. "60" becomes 60000 ms.
                FROM = new Timestamp(Long.parseLong((String) dataModel.get("fromduration")) * 1000);
                TO = new Timestamp(Long.parseLong((String) dataModel.get("toduration")) * 1000);
            }
            if (FROM != null) {
                dataModel.put("FROM", FROM.toString());
            }
            if (TO != null) {
                dataModel.put("TO", TO.toString());
            }
            // optString makes both a Long from the domain lookup and a session string parseable
            // here.
            Long orgId = Long.parseLong(dataModel.optString("orgId", null));
            ArrayList alertsList = DashboardUtil.getMonitorAlerts(orgId, dataModel);
            String inputDays = "";
            // get throws when FROM or TO is missing, which happens if neither a period nor both
            // explicit bounds were given; the method then returns an empty object.
            String fromTime = (String) dataModel.get("FROM");
            String toTime = (String) dataModel.get("TO");
            // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..."; cutting at the last dot drops
            // the fractional seconds, and the space becomes "++", so "yyyy-mm-dd hh:mm:ss.0" turns
            // into "yyyy-mm-dd++hh:mm:ss".
            fromTime = fromTime.substring(0, fromTime.lastIndexOf("."));
            fromTime = fromTime.replace(" ", "++");
            toTime = toTime.substring(0, toTime.lastIndexOf("."));
            toTime = toTime.replace(" ", "++");
            // The report link gets the period keyword, or customPeriod when explicit bounds were
            // used.
            if (dataModel.has("timeduration")) {
                inputDays = dataModel.get("timeduration").toString();
            } else {
                inputDays = "customPeriod";
            }
            // The same suffix goes on every tile link, so each drill-down opens on this widget's
            // time window.
            String urlPart = "&inputDaysWithTime=" + inputDays + "&startTime=" + fromTime + "&endTime=" + toTime;
            Long reportId = AlertProfileProcessor.getAlertReportId();

            JSONArray tilesArray = new JSONArray();
            JSONObject tile = new JSONObject();

            tile.put("ICON_STYLE", "icn-tile-alerts");
            // alertsList needs at least four entries, read by position as total, DAG, server and
            // database counts; with fewer, get throws and the caller gets an empty object.
            tile.put("COUNT", alertsList.get(0).toString());
            // The tiles differ only in icon, count index, bundle key and the object type inside
            // the URL-encoded filterValue_0 (0, TargetDAG, Server, TargetDatabase).
            tile.put("URL", "#/monitoring/alerts/" + reportId.toString() + "?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%220%22:%22%22}" + urlPart);
            tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.tab.alerts"));
            tilesArray.put(tile);

            tile = new JSONObject();
            tile.put("ICON_STYLE", "icn-tile-dagalerts");
            tile.put("COUNT", alertsList.get(1).toString());
            tile.put("URL", "#/monitoring/alerts/" + reportId.toString() + "?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%22TargetDAG%22:%22%22}" + urlPart);
            tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.container.dag_alerts"));
            tilesArray.put(tile);

            tile = new JSONObject();
            tile.put("ICON_STYLE", "icn-tile-serveralerts");
            tile.put("COUNT", alertsList.get(2).toString());
            tile.put("URL", "#/monitoring/alerts/" + reportId.toString() + "?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%22Server%22:%22%22}" + urlPart);
            tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.container.server_alerts"));
            tilesArray.put(tile);

            tile = new JSONObject();
            tile.put("ICON_STYLE", "icn-tile-dbalerts");
            tile.put("COUNT", alertsList.get(3).toString());
            tile.put("URL", "#/monitoring/alerts/" + reportId.toString() + "?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%22TargetDatabase%22:%22%22}" + urlPart);
            tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.container.db_alerts"));
            tilesArray.put(tile);


            JSONObject innerFinalJsonObject = new JSONObject();
            innerFinalJsonObject.put("alertList", tilesArray);
            innerFinalJsonObject.put("componentType", "monitoringAlert");
            // The tiles share a 12-unit width, so four tiles each get a tileSize of 3.
            innerFinalJsonObject.put("tileSize", 12 / tilesArray.length());

            finalJsonObject = new JSONObject();
            finalJsonObject.put("NAME", "dashboard-component");
            finalJsonObject.put("DATA", innerFinalJsonObject);
            finalJsonObject.put("JSON_RETURN", true);

            // dataModel holds orgId and resourceBundle by now, so this is true whenever reached.
            if (dataModel.length() > 0) {
                this.isDataAvailable = true;
            }
        } catch (Exception e) {
            // The return value stays an empty JSONObject when the failure came before the wrapper
            // was built.
            this.isDataAvailable = false;
            e.printStackTrace();
        }
        return finalJsonObject;
    }
}
