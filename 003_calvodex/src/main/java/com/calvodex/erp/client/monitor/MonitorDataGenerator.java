/*
 * Builds a monitor component by instantiating the MonitoringDashboard class named in
 * COMPONENT_PROVIDER. It passes the org id, the COMPONENT_TITLE and the model to getDashboardData,
 * then stores the first two list entries as REPORT_LIST and COLUMN_LIST.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.server.monitor.monitoring.MonitoringDashboard;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonitorDataGenerator implements ComponentGenerator{
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle...rb ) throws Exception {
		try{
		    	String className = dataModel.getString("COMPONENT_PROVIDER");
		    	if( className != null ){
			    String componentName = dataModel.getString("COMPONENT_TITLE");
			    // The named class needs an accessible no-argument constructor and must be a
			    // MonitoringDashboard, or the cast fails.
			    Class classToInvoke =  Class.forName(className.trim());
			    Long orgId = Long.parseLong(dataModel.getString("orgId"));
			    MonitoringDashboard dashboardHandler = (MonitoringDashboard)classToInvoke.newInstance();
			    ArrayList al = dashboardHandler.getDashboardData(orgId, componentName, dataModel);
			    // The returned list must hold at least two entries: reports at index 0 and columns
			    // at index 1.
			    dataModel.put("REPORT_LIST", al.get(0));
			    dataModel.put("COLUMN_LIST", al.get(1));
			    
		    	}
			return dataModel;
		} catch(Exception e ){
			e.printStackTrace();
			throw new Exception(e);
		}
	}
}
