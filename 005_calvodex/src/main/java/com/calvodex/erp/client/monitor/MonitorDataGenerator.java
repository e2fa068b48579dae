/*
 * Loads the MonitoringDashboard class named by COMPONENT_PROVIDER and creates it with its
 * no-argument constructor. It then copies its result into the model as REPORT_LIST and
 * COLUMN_LIST, with an HTML graph type.
 */
package com.calvodex.erp.client.monitor;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.layout.ComponentGenerator;
import com.calvodex.erp.server.monitor.monitoring.MonitoringDashboard;

import java.util.ArrayList;

import org.json.JSONObject;

public class MonitorDataGenerator implements ComponentGenerator {

	@Override
	public JSONObject generate(JSONObject dataModel, ADSResourceBundle... rb) throws Exception {
		try {
			String className = dataModel.getString("COMPONENT_PROVIDER");
			if(className != null){
				String componentName = dataModel.getString("COMPONENT_TITLE");
				Class classToInvoke = Class.forName(className.trim());
				Long orgId = Long.parseLong(dataModel.getString("orgId"));
				MonitoringDashboard dashboardHandler = (MonitoringDashboard)classToInvoke.newInstance();
				// The returned list must hold at least two elements: index 0 is the report list
				// and index 1 the column list.
				ArrayList al = dashboardHandler.getDashboardData(orgId, componentName, dataModel);
				dataModel.put("REPORT_LIST", al.get(0));
				dataModel.put("COLUMN_LIST", al.get(1));
				dataModel.put("GRAPH_COMPONENT_TYPE", "HTML");
			}
			return dataModel;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and then rethrown wrapped.
			throw new Exception(e);
		}
	}
}
