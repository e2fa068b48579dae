/*
 * Fills the data model for an email queue alert component on a dashboard. It takes the
 * organization id from a given domain name, or else from the session, or else from the default
 * org. It adds the theme and resource bundle, turns an optional time window into FROM and TO
 * strings, and stores the queue counts from DashboardUtil under ALERT_LIST. The params object is
 * changed in place and returned, so callers see the added keys on their own object.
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
     * Kept per instance: a failed getDataModel sets it false, and only a later call that succeeds
     * sets it true again.
     */
    private boolean isDataAvailable = true;
    public boolean isDataAvailable() {
        return isDataAvailable;
    }

    public JSONObject getDataModel(HttpServletRequest request, JSONObject params) {
        JSONObject dataModel = params;
        try {
            String domainName = params.optString("domainName", null);
            // When the domain details are not empty, the DOMAIN_NAME they hold replaces the given
            // name before the org id lookup.
            if(dataModel.has("domainName")){
                JSONObject domainDetails = DomainUtil.getDomainDetails(domainName);
                if(domainDetails.length() != 0){
                    domainName = domainDetails.optString("DOMAIN_NAME", null);
                }
                dataModel.put("orgId",DomainUtil.getDomainOrgId(domainName));
            }else{
                HttpSession session = request.getSession();
                // A session orgId attribute takes precedence; the default org id is used only when
                // the session has none.
                String orgId = session.getAttribute("orgId") != null ? session.getAttribute("orgId").toString() : OrgSettingsUtil.getDefaultOrgId().toString();
                dataModel.put("orgId",orgId);
            }
            dataModel.put("selectedTheme", CommonUtil.getSymParameter("THEME"));
            ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            dataModel.put("resourceBundle", rb);
            Timestamp FROM = null;
            Timestamp TO = null;
            // timeduration wins over an explicit range and is resolved in GMT; when neither is
            // given, FROM and TO stay null and neither key is added.
            if(dataModel.has("timeduration")){
                FROM = (Timestamp) TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("FROM");
                TO  = (Timestamp) TimeUtil.getTimePeriod((String)dataModel.get("timeduration"), "GMT").get("TO");
            }
            else if(dataModel.has("fromduration") && dataModel.has("toduration")){
                // The durations are epoch seconds held as strings, so "1700000000" becomes a
                // Timestamp of 1700000000000 ms; a numeric JSON value fails the String cast and
                // lands in the catch.
                FROM = new Timestamp(Long.parseLong((String)dataModel.get("fromduration")) *1000);
                TO = new Timestamp(Long.parseLong((String)dataModel.get("toduration")) *1000);
            }
            if(FROM != null){
                dataModel.put("FROM", FROM.toString());
            }
            if(TO != null){
                dataModel.put("TO", TO.toString());
            }
            // optString turns whatever was stored under orgId into a string, so a Long from the
            // domain lookup and a session string both parse here.
            Long orgId = Long.parseLong(dataModel.optString("orgId",null));
            ArrayList al = new ArrayList();
            ArrayList lastValues = DashboardUtil.getEmailQueueCount(orgId,dataModel);
            // -1 marks a missing value; shown as 0
            for(int i=0;i<lastValues.size();i++){
            	// Each element must be a Long or the cast throws; for example [5, -1, 3] becomes
            	// [5, 0, 3].
            	if((Long)lastValues.get(i) == -1L){
            		al.add(0);
            	}
            	else{
            		al.add(lastValues.get(i));
            	}
            }
            dataModel.put("ALERT_LIST", al);
            // orgId and selectedTheme were put earlier, so this holds whenever it is reached, and
            // a success after an earlier failure resets the flag.
            if(dataModel.length()>0){
                this.isDataAvailable = true;
            }
        } catch (Exception e) {
            // The caller still gets the params object back, carrying whatever keys were added
            // before the failure.
            this.isDataAvailable = false;
            e.printStackTrace();
        }
        return dataModel;
    }
}
