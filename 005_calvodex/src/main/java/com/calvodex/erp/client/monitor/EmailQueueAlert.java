/*
 * Builds the data model for an email-queue alert component by filling the caller's params object
 * in place. It resolves the organization id from a domain name or from the session, adds the theme
 * and resource bundle, and turns the requested time range into FROM and TO strings. It then stores
 * the queue counts from DashboardUtil under ALERT_LIST. The isDataAvailable flag belongs to the
 * instance and reflects only the outcome of the latest getDataModel call, so read it after that
 * call.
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
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class EmailQueueAlert implements ComponentDataProvider {

	/**
	 * Starts true, so a caller that checks before any getDataModel call sees data as available.
	 */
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
		// Same object as params, so every put below also changes the caller's JSON.
		JSONObject dataModel = params;

		try {
			if(dataModel.has("domainName")) {
				String domainName = dataModel.getString("domainName");
				JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
				// An empty details object keeps the name as given; otherwise the stored
				// DOMAIN_NAME is used for the org lookup.
				if(domainDetails.length() != 0 ) {
					domainName = domainDetails.getString("DOMAIN_NAME");
				}
				dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
			}
			else {
				HttpSession session = request.getSession();
				String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
				dataModel.put("orgId",orgId);
			}
			dataModel.put("selectedTheme", CommonUtil.getSymParameter("THEME"));

			ResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(request);
			dataModel.put("resourceBundle", resourceBundle);

			Timestamp fromTime = null;
			Timestamp toTime = null;
			if(dataModel.has("timeduration")) {
				// Period bounds are computed in GMT, and the period is looked up twice, once for
				// each bound.
				fromTime = (Timestamp)TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("FROM");
				toTime = (Timestamp)TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("TO");
			} else if(dataModel.has("fromduration") && dataModel.has("toduration")){
				// Values are in seconds, so 1700000000 becomes 1700000000000 ms.
				fromTime = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
				toTime = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
			}

			if(fromTime != null) {
				dataModel.put("FROM", fromTime.toString());
			}
			if(toTime != null) {
				dataModel.put("TO", toTime.toString());
			}

			Long orgId = Long.parseLong(dataModel.getString("orgId"));

			ArrayList alertList = new ArrayList();
			ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId, dataModel);
			for (int i=0; i<lastValues.size(); i++) {
				// A -1 count is reported as 0. Every element must be a Long, or the cast throws
				// and the catch marks data unavailable.
				if((Long)lastValues.get(i) == -1) {
					alertList.add(0);
				}
				else {
					alertList.add(lastValues.get(i));
				}
			}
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
