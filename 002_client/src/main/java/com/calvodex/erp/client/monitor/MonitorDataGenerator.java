/*
 * Builds a component's data through reflection. It creates the class named in COMPONENT_PROVIDER,
 * which must be a MonitoringDashboard with a no-arg constructor, and asks it for dashboard data
 * for the orgId and COMPONENT_TITLE. The first two elements of the returned list become
 * REPORT_LIST and COLUMN_LIST. Without a provider the model comes back unchanged. Failures are
 * printed and rethrown wrapped.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.server.monitor.monitoring.MonitoringDashboard;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonitorDataGenerator implements ComponentGenerator {

    public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
        try{
            String className = dataModel.optString("COMPONENT_PROVIDER", null);
            if(className != null)
            {
                String componentName = dataModel.optString("COMPONENT_TITLE", null);
                // trim lets the configured class name carry surrounding whitespace.
                Class classToInvoke = Class.forName(className.trim());
                Long orgId = Long.parseLong(dataModel.optString("orgId", null));
                MonitoringDashboard dashboardHandler = (MonitoringDashboard) classToInvoke.newInstance();
                ArrayList al = dashboardHandler.getDashboardData(orgId, componentName,dataModel);
                dataModel.put("REPORT_LIST", al.get(0));
                dataModel.put("COLUMN_LIST", al.get(1));
                dataModel.put("GRAPH_COMPONENT_TYPE", "HTML");
            }
        }catch(Exception e){
            e.printStackTrace();
            throw new Exception(e);
        }
        return dataModel;
    }

}
