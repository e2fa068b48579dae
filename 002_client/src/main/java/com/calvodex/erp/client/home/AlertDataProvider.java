/*
 * Fills a layout component's data model with an org id and the current theme. When the model has
 * "domainName", the org id comes from that domain. Otherwise it comes from the session's orgId or
 * the default org.
 */
package com.calvodex.erp.client.home;

import com.calvodex.ads.fw.layout.ComponentDataProvider;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AlertDataProvider implements ComponentDataProvider
{
	private boolean isDataAvailable = true;
	@Override
	public boolean isDataAvailable() {
		return isDataAvailable;
	}
	@Override
	public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
		// The model is the caller's params object, so the added keys appear on that object too.
		JSONObject dataModel = params; 
		try
		{
			if(dataModel.has("domainName")){
				String domainName = dataModel.optString("domainName",null);
				JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
				// When no domain details are found, the name as given is used for the org lookup.
				if(domainDetails.length() != 0){
					domainName = domainDetails.optString("DOMAIN_NAME",null);
				}
				dataModel.put("orgId", DomainUtil.getDomainOrgId(domainName));
			} 
			else {
			HttpSession session = request.getSession();
			String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString():OrgSettingsUtil.getDefaultOrgId().toString();
			dataModel.put("orgId", orgId);
			}
			dataModel.put("selectedTheme", CommonUtil.getSymParameter("THEME"));
			if(dataModel.length() > 0){
				isDataAvailable = true;
			}
		} catch(Exception e)
		{
			// After a failure the flag stays false until a later call ends with a non-empty model.
			isDataAvailable = false;
			e.printStackTrace();
		}
		return dataModel;
	}
	
}
