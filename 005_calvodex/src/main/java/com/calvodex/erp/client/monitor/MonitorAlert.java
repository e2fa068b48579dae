/*
 * Prepares the data model for a monitor alert component, filling the caller's params in place with
 * the organization id, theme, resource bundle, time range, and the alert list from
 * DashboardUtil.getMonitorAlerts under ALERT_LIST. A named timeduration is resolved in the
 * TIMEZONE system parameter and then shifted by that zone's offset. A failure anywhere is caught,
 * leaves a partly filled model, and sets the instance's isDataAvailable flag to false until a
 * later call succeeds.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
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

import org.json.JSONObject;

public class MonitorAlert implements ComponentDataProvider {

	private boolean isDataAvailable;
	{
		this.isDataAvailable = true;
	}
	@Override
	public boolean isDataAvailable() {
		return this.isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataModel = params;

		try {
			if(dataModel.has("domainName")) {
				String domainName = dataModel.getString("domainName");
				JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
				if(domainDetails.length() != 0 ) {
					domainName = domainDetails.getString("DOMAIN_NAME");
				}
				dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
			}
			else {
				HttpSession session = request.getSession();
				// A session without orgId falls back to the default organization.
				String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
				dataModel.put("orgId",orgId);
			}
			dataModel.put("selectedTheme", CommonUtil.getSymParameter("THEME"));

			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			dataModel.put("resourceBundle", resourceBundle);

			Timestamp fromTime = null;
			Timestamp toTime = null;

			if(dataModel.has("timeduration")) {
				String timeZone = CommonUtil.getSymParameter("TIMEZONE");
				// If the map lacks FROM or TO, the getTime call below throws and the catch marks
				// data unavailable.
				Map<String, Timestamp> periodMap = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), timeZone);
				int offset = TimeUtil.getOffset(timeZone);
				fromTime = periodMap.get("FROM");
				toTime = periodMap.get("TO");
				// Both bounds move by the same offset, so the length of the range is unchanged;
				// with an offset of 3600000, a FROM of 0 ms becomes 3600000 ms.
				fromTime = new Timestamp(fromTime.getTime()+offset);
				toTime = new Timestamp(toTime.getTime()+offset);
			} else if(dataModel.has("fromduration") && dataModel.has("toduration")){
				fromTime = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
				toTime = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
			}

			if(fromTime != null) {
				dataModel.put("FROM", fromTime.toString());
			}
			if(toTime != null) {
				dataModel.put("TO", toTime.toString());
			}

			// orgId must hold a numeric string here; a non-numeric value throws
			// NumberFormatException, which the catch handles.
			Long orgId = Long.parseLong(dataModel.getString("orgId"));

			ArrayList alertList = DashboardUtil.getMonitorAlerts(orgId, dataModel);
			dataModel.put("ALERT_LIST", alertList);
			if(dataModel.length() > 0) {
				this.isDataAvailable = true;
			}
		} catch (Exception e) {
			this.isDataAvailable = false;
			e.printStackTrace();
		}
		return dataModel;
	}
}
