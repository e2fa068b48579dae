/*
 * Prepares the data model for a monitoring dashboard component by mutating and returning the
 * incoming params object. It resolves orgId from a domain name, from the session, or from the
 * default org. It then adds the theme, every key of each dashboard entry for componentId, the
 * request's ResourceBundle and an optional time window. The orgId and resourceBundle keys it
 * writes are the ones HomeGraphAction reads. isDataAvailable reflects only the last call: an
 * exception sets it false, and a later successful call sets it true again.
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

	private boolean isDataAvailable = true;

	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}

	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		JSONObject dataModel = params;
		try {
			// An unknown domain, which gives empty details, falls back to the default org instead
			// of failing.
			if(dataModel.has("domainName") && dataModel.get("domainName") != null){
				String domainName = dataModel.optString("domainName", null);
				JSONObject domainDetails=DomainUtil.getDomainDetails(domainName);
				if(domainDetails.length()!=0){
				    	// The canonical domain name from the lookup replaces the given one before
				    	// resolving the org.
				    	domainName=domainDetails.optString("DOMAIN_NAME", null);
						dataModel.put("orgId",DomainUtil.getDomainOrgId(domainName));
				}else {
					dataModel.put("orgId",OrgSettingsUtil.getDefaultOrgId());
				}
			}else if(dataModel.has("isEmber") && dataModel.getBoolean("isEmber")) {
				if(!dataModel.has("orgId")) {
					HttpSession session = request.getSession();
					String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
					dataModel.put("orgId",orgId);
				}
			}else{
				HttpSession session = request.getSession();
				String orgId = session.getAttribute("orgId") != null?session.getAttribute("orgId").toString() :OrgSettingsUtil.getDefaultOrgId().toString();
				dataModel.put("orgId",orgId);
			}
				dataModel.put("selectedTheme",CommonUtil.getSymParameter("THEME"));
				// componentId is required. If it is missing, getLong throws, the exception is
				// printed, and the model is returned with just orgId and selectedTheme, marked as
				// unavailable.
				Long componentId = dataModel.getLong("componentId");
				ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				ArrayList<Hashtable<String,Object>> dashboardList = DashboardUtil.getDashboardList(rb,componentId);
				// Keys from each dashboard entry are copied flat into the model, so a later entry
				// overwrites an earlier entry's same key.
				for(int i=0;i<dashboardList.size();i++){
					Hashtable component=(Hashtable)dashboardList.get(i);
					Enumeration e = component.keys();
					while( e.hasMoreElements() ) {
						String key = (String)e.nextElement();
						dataModel.put(key,component.get(key));
					}
				}
				dataModel.put("resourceBundle",rb);
				Timestamp FROM = null;
				Timestamp TO = null;
				 String timeZone = null;
				// Unlike HomeGraphAction, a named timeduration is resolved in the user's personal
				// timezone, not GMT.
				timeZone = CommonUtil.getERPUsersPersonal("TIMEZONE");
				if(dataModel.has("timeduration"))
				{
				FROM = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),timeZone).get("FROM");
				TO = TimeUtil.getTimePeriod((String)dataModel.get("timeduration"),timeZone).get("TO");
				}
				else if(dataModel.has("fromduration") && dataModel.has("toduration"))
				{
					// The duration values are epoch seconds, scaled to milliseconds.
					FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration"))*1000);
					TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration"))*1000);
				}
				if( FROM !=null) dataModel.put("FROM", FROM.toString());
				if(TO !=null) dataModel.put("TO", TO.toString());
			// orgId has been put by this point, so any call that reaches here marks data as
			// available.
			if(dataModel.length() >0){
				this.isDataAvailable = true;
			}
		} catch (Exception e) {
		  this.isDataAvailable = false;
		  e.printStackTrace();
		}
		return dataModel;
	}
}
