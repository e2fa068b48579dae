/*
 * Fills a dashboard component's data model with email queue counts for one organisation.
 * getDataModel resolves the org id from a domain name in the params or from the session, falling
 * back to the default org. It then adds the theme and locale bundle, turns an optional time window
 * into FROM and TO strings, and asks DashboardUtil for the queue count list. isDataAvailable
 * reports whether the latest getDataModel call finished without an exception, so read it after
 * that call.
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

public class EmailQueueAlert implements ComponentDataProvider{

	/**
	 * Starts true, so it reads true before any call; an exception sets it false, and a later
	 * completed call sets it true again.
	 */
	private boolean isDataAvailable = true;

	public boolean isDataAvailable() {
		return isDataAvailable;
	}
	
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		// The caller's params object is filled in place and returned, so it gains every key put
		// below.
		JSONObject dataModel = params;
		try {
			if(dataModel.has("domainName"))
			{
				String domainName=dataModel.getString("domainName");
				JSONObject domainDetails=DomainUtil.getDomainDetails(domainName);
				// An empty details object keeps the name as given; otherwise the stored
				// DOMAIN_NAME is used for the org id lookup.
				if(domainDetails.length()!=0)
				    domainName=domainDetails.getString("DOMAIN_NAME");
				dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
			}
			else
			{
				HttpSession session = request.getSession();
				String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
				dataModel.put("orgId", orgId);
			}
			dataModel.put("selectedTheme", CommonUtil.getSymParameter("THEME"));
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			dataModel.put("resourceBundle", rb);
			Timestamp FROM = null;
			Timestamp TO = null;
			// timeduration wins over fromduration/toduration; a window is set only when both of
			// the latter are present.
			if(dataModel.has("timeduration")){
			    FROM = (Timestamp) TimeUtil.getTimePeriod((String) dataModel.get("timeduration"),"GMT").get("FROM");
				TO = (Timestamp) TimeUtil.getTimePeriod((String) dataModel.get("timeduration"),"GMT").get("TO");
			}
			else if (dataModel.has("fromduration") && dataModel.has("toduration") ) {
				// The values are epoch seconds as strings, scaled to milliseconds, e.g. "60" gives
				// 60000 ms; a non-numeric value throws and is caught below.
				FROM =new Timestamp (Long.parseLong((String) dataModel.get("fromduration"))*1000);
				TO =new Timestamp (Long.parseLong((String) dataModel.get("toduration"))*1000);
			}
			if(FROM!=null) dataModel.put("FROM", FROM.toString());
			if(TO!=null) dataModel.put("TO", TO.toString());
			Long orgId = Long.parseLong(dataModel.getString("orgId"));
			ArrayList al = DashboardUtil.getEmailQueueCount(orgId, dataModel);
			dataModel.put("ALERT_LIST", al);
			if(dataModel.length() > 0){
				isDataAvailable = true;
			}
		} catch (Exception e) {
			isDataAvailable = false;
			e.printStackTrace();
		}
		return dataModel;
	}
}
