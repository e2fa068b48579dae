/*
 * Supplies the data model for a monitoring dashboard component by filling in the caller's params
 * object and returning that same object. It resolves the organization from a domain name or the
 * session, merges every entry of the component's dashboard list, and adds the theme and resource
 * bundle. It also turns a named or explicit time window into FROM and TO strings.
 */
package com.calvodex.erp.client.home;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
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

public class MonitoringDataProvider implements ComponentDataProvider {
	
	/**
	 * Records whether the last getDataModel call on this instance finished without an exception.
	 */
	private boolean isDataAvailable = true;
	
	@Override
	public boolean isDataAvailable()
	{
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject paramsJSONObject) 
	{
		JSONObject dataModel = paramsJSONObject;
		try 
		{
		    if(dataModel.has("domainName")){
		        String domainName = dataModel.getString("domainName");
                JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
                // An empty details object keeps the name as given; otherwise the stored
                // DOMAIN_NAME is used to look up the org id.
                if (domainDetails.length() != 0) {
                    domainName = domainDetails.getString("DOMAIN_NAME");
                }
                dataModel.put("orgId",DomainUtil.getDomainOrgId(domainName));
            }else{
                HttpSession session = request.getSession();
                // Stored as a string here, taken from the session orgId attribute or else the
                // default organization.
                String orgId = session.getAttribute("orgId")!=null?(session.getAttribute("orgId").toString()):OrgSettingsUtil.getDefaultOrgId().toString();
                dataModel.put("orgId",orgId);
            }
		    dataModel.put("selectedTheme",CommonUtil.getSymParameter("THEME"));
		    Long componentId = dataModel.getLong("componentId");
		    ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
			ArrayList<Hashtable<String,Object>> dashboardList = DashboardUtil.getDashboardList(rb,componentId);
			// Entries are copied in list order, so a key in a later entry overwrites the same key
			// from an earlier entry or from the params.
			for(int i=0;i<dashboardList.size();i++) {
				Hashtable component = dashboardList.get(i);
				Enumeration e = component.keys();
				while (e.hasMoreElements()) {
					String key = (String)e.nextElement();
					dataModel.put(key,component.get(key));
				}
			}
			dataModel.put("resourceBundle",rb);
			Timestamp FROM = null;
			Timestamp TO = null;
			if(dataModel.has("timeduration")) {
				FROM = (Timestamp) (TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("FROM"));
				TO = (Timestamp) (TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("TO"));
			}
			else if(dataModel.has("fromduration") && dataModel.has("toduration")){
				// Epoch seconds scaled to milliseconds, as in HomeGraphAction.generateGraph; a
				// timeduration takes precedence over these bounds.
				FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000L);
				TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000L);
			}
			if(FROM != null) {
				dataModel.put("FROM",FROM.toString());
			}
			if(TO != null) {
				dataModel.put("TO",TO.toString());
			}
			if (dataModel.length() > 0)
			{
				isDataAvailable = true;			
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			isDataAvailable = false;
		}
		return dataModel;
	}

}
