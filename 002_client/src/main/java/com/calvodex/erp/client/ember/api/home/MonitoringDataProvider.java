/*
 * Fills the request's JSON parameters in place with what the monitoring dashboard widget needs. It
 * resolves the organisation id from a domain name, the session or the default org, adds the theme
 * and the dashboard component's settings, and turns a named or epoch-seconds time range into
 * FROM/TO strings. When monitoring is off for that org, it adds a dependency error message chosen
 * by integration mode and the user's role. Any exception is caught, flips the instance's
 * availability flag to false, and returns whatever was filled so far.
 */
package com.calvodex.erp.client.ember.api.home;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.authentication.ERPAuthObject;
import com.calvodex.erp.server.delegation.HDTRoleHandler;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class MonitoringDataProvider implements ComponentDataProvider 
{	
	/**
	 * Starts true and is reset to true on each run that gets past the time-range step, so one
	 * failed call does not stick to later calls on the same instance.
	 */
	private boolean isDataAvailable = true;

	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) 
	{
		JSONObject dataModel = params;
		try{
			HttpSession session = request.getSession();
			// A domain name resolves the org id only when no orgId was passed in, and the text
			// "null" in any case counts as no domain.
			if(dataModel.has("domainName") && dataModel.get("domainName") != null && !dataModel.get("domainName").toString().equalsIgnoreCase("null") && !dataModel.has("orgId")){
				String domainName = dataModel.optString("domainName", null);
				JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
				dataModel.put("orgId", domainDetails.get("ORG_ID"));
			}
			if(dataModel.has("HEIGHT")){
				// getInt also accepts a numeric string, so putting the value back stores HEIGHT as
				// an int.
				int height = dataModel.getInt("HEIGHT");
				dataModel.put("HEIGHT", height);
			}
			if(dataModel.has("isEmber") && dataModel.getBoolean("isEmber")){
				// On the Ember path an orgId already in the model is kept, and the method returns
				// null when neither the session nor the org settings supply one.
				if(!dataModel.has("orgId")){
					if(session.getAttribute("orgId") == null && OrgSettingsUtil.getDefaultOrgId()==null){
						return null;
					}
					String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
					dataModel.put("orgId", orgId);	
				}
			}else{
				// Outside the Ember path there is no early return, and any orgId already in the
				// model is overwritten by the session or default value.
				String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
				dataModel.put("orgId", orgId);	
			}
			dataModel.put("selectedTheme",CommonUtil.getSymParameter("THEME"));
			Long componentId=dataModel.getLong("componentId");
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ArrayList<Hashtable<String,Object>> dashboardList = DashboardUtil.getDashboardList(rb, componentId);
			// Every key of every dashboard entry is copied into the model, so a later entry's
			// value replaces an earlier one under the same key.
			for(int i =0;i<dashboardList.size();i++){
				Hashtable component = dashboardList.get(i);
				Enumeration e = component.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					dataModel.put(key, component.get(key));
				}
			}
			dataModel.put("resourceBundle", rb);
			Timestamp FROM = null;
			Timestamp TO = null;
			// A named period wins over an explicit range, and it is resolved in the user's
			// personal time zone.
			if(dataModel.has("timeduration")){
				String customtimeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
				FROM = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),customtimeZone).get("FROM");
				TO = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),customtimeZone).get("TO");
			}else if(dataModel.has("fromduration") &&  dataModel.has("toduration")){
				// The range bounds arrive as epoch seconds in string form, so "60" becomes a
				// Timestamp 60000 ms after the epoch.
				FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
				TO  = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
			}
			if(FROM != null)
				dataModel.put("FROM", FROM.toString());	
			if(TO != null)
				dataModel.put("TO", TO.toString());	
			if(dataModel.length()>0){
				isDataAvailable = true;
			}
			// The warning is skipped when an additionalClass is present, even if monitoring is
			// disabled for this org.
			if(!MonitoringManager.isMonitoringEnabled(Long.parseLong(dataModel.get("orgId").toString())) && !dataModel.has("additionalClass")){
				ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
				// Integrated callers get a boolean flag plus a separate message, while other
				// callers get the message itself in dependencyError.
				if(params.has("isIntegrated") && params.getBoolean("isIntegrated")){
					dataModel.put("dependencyError",true);
					dataModel.put("dependencyErrorMsg",RB.getString("erp_monitoring_health_disabled_warn_msg2"));
				}else{
					ERPAuthObject authObject=(ERPAuthObject)session.getAttribute("ERP_AUTH_OBJ");
					// Users whose role allows the monitoring report configuration action get the
					// message that names their org id in place of %orgId%.
					if(HDTRoleHandler.isActionNameAvailable("MONITORING_REPORT_CONFIGURATION", authObject.getADSRoleId())){
						String dependencyMsg = RB.getString("erp_monitoring_health_disabled_warn_msg1").replace("%orgId%",dataModel.get("orgId").toString());
						dataModel.put("dependencyError",dependencyMsg);
					}else{
						dataModel.put("dependencyError",RB.getString("erp_monitoring_health_disabled_warn_msg2"));
					}
				}
			}
		}catch(Exception e){
			// Any failure is printed and marks the data as unavailable; the partly filled model is still returned.
			isDataAvailable = false;
			e.printStackTrace();
		}
		return dataModel;
	}
}
