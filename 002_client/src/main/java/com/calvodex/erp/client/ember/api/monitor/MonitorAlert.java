/*
 * Builds the monitoring-alerts dashboard tile. It first enriches the caller's params in place:
 * orgId comes from a domain lookup, the session or the default org, followed by a resource bundle,
 * FROM/TO timestamps from one of three time inputs, and the delegated alert profiles.
 * DashboardUtil.getMonitorAlerts reads that enriched object and returns counts, which become four
 * tiles linking to the alert report with the same time window appended to each URL. The tiles are
 * wrapped as a "dashboard-component" object; on any exception the trace is printed and an empty
 * object is returned.
 */
package com.calvodex.erp.client.ember.api.monitor;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.audit.alert.AlertProfileManager;
import com.calvodex.erp.server.audit.alert.AlertProfileProcessor;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.reportscheduler.ReportSchedulerList;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonitorAlert implements ComponentDataProvider {

	private boolean isDataAvailable = true;

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		// dataModel is the caller's params object itself, so every put below also changes the
		// object the caller holds.
		JSONObject dataModel = params;
		JSONObject finalJsonObject = new JSONObject();
		try{
			if(!dataModel.has("orgId")){
				if(dataModel.has("domainName")){
					String domainName = dataModel.optString("domainName", null);
					JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
					// When domain details are found, their stored DOMAIN_NAME replaces the
					// supplied name before the org id is looked up.
					if(domainDetails.length() != 0){
						domainName = domainDetails.optString("DOMAIN_NAME", null);
					}
					dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
				}else{
					HttpSession session = request.getSession();
					// The session's orgId wins, otherwise the default org id is used; both are
					// stored as strings so the Long.parseLong further down handles either branch.
					String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString(): OrgSettingsUtil.getDefaultOrgId().toString();
					dataModel.put("orgId", orgId);
				}
			}
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			dataModel.put("resourceBundle", rb);
			
			java.sql.Timestamp FROM = null;
			java.sql.Timestamp TO = null;
			// Only one time source is used, in this order: a named timeduration resolved in the
			// user's time zone, epoch seconds in fromduration/toduration, or local FROM/TO
			// strings.
			if(dataModel.has("timeduration")){
				String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
				final Map<String, java.sql.Timestamp> periodMap=TimeUtil.getTimePeriod((String) dataModel.get("timeduration"),timeZone);
				TimeUtil.getOffset(timeZone);
				FROM = periodMap.get("FROM");
				TO	 = periodMap.get("TO");
			}else if(dataModel.has("fromduration") && dataModel.has("toduration")){
				// durations are given in seconds
				FROM = new java.sql.Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
				TO	 = new java.sql.Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
			}else if(dataModel.has("FROM") && dataModel.has("TO")){
				String timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
				final int offset = TimeUtil.getOffset(timeZone);
				String LocalTimeFROM = dataModel.get("FROM").toString();
				String LocalTimeTo = dataModel.get("TO").toString();
				// LocalTimeForURL marks that the report link should carry the user's original
				// local strings rather than the shifted values.
				dataModel.put("LocalTimeForURL", true);
				dataModel.put("LocalTimeFROM", LocalTimeFROM);
				dataModel.put("LocalTimeTO", LocalTimeTo);
				java.sql.Timestamp from = java.sql.Timestamp.valueOf(LocalTimeFROM);
				java.sql.Timestamp to = java.sql.Timestamp.valueOf(LocalTimeTo);
				// Subtracts the zone offset in milliseconds from local wall-clock time; with an
				// offset of 19800000 a local 10:00:00 is stored as 04:30:00.
				FROM = new java.sql.Timestamp(from.getTime() - offset);
				TO = new java.sql.Timestamp(to.getTime() - offset);
			}
			
			if(FROM != null){
				// FROM/TO are replaced with Timestamp.toString() text, which carries fractional
				// seconds, hence the trimming before the link is built.
				dataModel.put("FROM", FROM.toString());
			}
			
			if(TO != null){
				dataModel.put("TO", TO.toString());
			}
			
			// Computed only when the caller has not supplied profiles: the session auth object's
			// delegated categories give custom reports, which are mapped to alert profiles for the
			// user's role.
			if(!dataModel.has("delegatedAlertProfiles")) {
				HttpSession session = request.getSession();
				ERPAuthObject authObject = (ERPAuthObject) session.getAttribute("ERP_AUTH_OBJ");
				ArrayList delegatedCategories = authObject.getDelgatedCategories();
				ArrayList delgatedReports = ReportSchedulerList.getDelegatedCustomReports(delegatedCategories);
				AlertProfileManager alm = AlertProfileManager.getInstance("monitor");
				ArrayList delegatedAlertProfiles = alm.getDelegatedAlertProfileFromReportId(delgatedReports,authObject.getADSRoleId());
				dataModel.put("delegatedAlertProfiles", delegatedAlertProfiles);
			}
			Long orgId = Long.parseLong(dataModel.optString("orgId", null));
			ArrayList alertsList = DashboardUtil.getMonitorAlerts(orgId, dataModel);
			String inputDays = "";
			String fromTime;
			String toTime;
			// The local strings take priority for the link so the report page shows the times the
			// user entered.
			if ((dataModel.has("LocalTimeForURL") && (boolean)dataModel.get("LocalTimeForURL"))) {
			  fromTime = (String)dataModel.get("LocalTimeFROM");
			  toTime =(String)dataModel.get("LocalTimeTO");
			
			}else{
			  fromTime = (String)dataModel.get("FROM");
			  toTime =(String)dataModel.get("TO");
			}
			// Drops the fractional part and turns each space into "++"; a value ending "
			// 10:00:00.0" ends "++10:00:00".
			fromTime = fromTime.contains(".") ? fromTime.substring(0, fromTime.lastIndexOf(".")):fromTime;
			fromTime=fromTime.replace(" ", "++");
			toTime = toTime.contains(".") ? toTime.substring(0, toTime.lastIndexOf(".")):toTime;
			toTime=toTime.replace(" ", "++");
			// Any window not given as a named duration is sent to the report as "customPeriod".
			if(dataModel.has("timeduration")){
				inputDays = dataModel.get("timeduration").toString();
			}else {
				inputDays = "customPeriod";
			}
			String urlPart="&inputDaysWithTime="+inputDays+"&startTime="+fromTime+"&endTime="+toTime;
			
			Long reportId = AlertProfileProcessor.getAlertReportId();
			JSONArray tilesArray = new JSONArray();
			JSONObject tile = new JSONObject();
			
			tile.put("ICON_STYLE", "icn-tile-alerts");
			// alertsList is read by position, indexes 0 to 3, one per tile; each tile's URL
			// filters the same alert report by a different Alert Object Type value.
			tile.put("COUNT", alertsList.get(0).toString());
			tile.put("URL", "#/monitoring/alerts/"+reportId.toString()+"?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%220%22:%22%22}"+urlPart);
			tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.tab.alerts"));
			tilesArray.put(tile);
			
			tile = new JSONObject();
			tile.put("ICON_STYLE", "icn-tile-dagalerts");
			tile.put("COUNT", alertsList.get(1).toString());
			tile.put("URL", "#/monitoring/alerts/"+reportId.toString()+"?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%22TargetDAG%22:%22%22}"+urlPart);
			tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.container.dag_alerts"));
			tilesArray.put(tile);
			
			tile = new JSONObject();
			tile.put("ICON_STYLE", "icn-tile-serveralerts");
			tile.put("COUNT", alertsList.get(2).toString());
			tile.put("URL", "#/monitoring/alerts/"+reportId.toString()+"?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%22Server%22:%22%22}"+urlPart);
			tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.container.server_alerts"));
			tilesArray.put(tile);
			
			tile = new JSONObject();
			tile.put("ICON_STYLE", "icn-tile-dbalerts");
			tile.put("COUNT", alertsList.get(3).toString());
			tile.put("URL", "#/monitoring/alerts/"+reportId.toString()+"?selectedTab=monitoring&filterName_0=Alert Object Type&relOperator_0=equals&filterValue_0={%22TargetDatabase%22:%22%22}"+urlPart);
			tile.put("DISPLAY_NAME", rb.getString("erp.home.layout.container.db_alerts"));
			tilesArray.put(tile);
			
			JSONObject innerFinalJsonObject = new JSONObject();
			innerFinalJsonObject.put("alertList" , tilesArray);
			innerFinalJsonObject.put("componentType", "monitoringAlert");
			// Splits a 12-column grid evenly over the tiles: four tiles give a size of 3 each.
			innerFinalJsonObject.put("tileSize", 12/tilesArray.length());
			
			finalJsonObject = new JSONObject();
			finalJsonObject.put("NAME", "dashboard-component");
			finalJsonObject.put("DATA", innerFinalJsonObject);
			finalJsonObject.put("JSON_RETURN", true);
			if(dataModel.length() > 0) {
				isDataAvailable = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// finalJsonObject is only filled after every tile is built, so any failure above yields an
		// empty object.
		return finalJsonObject;
	}

}
