package com.calvodex.erp.server.monitor.monitoring;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implementations choose which data to return based on componentName.
 */
public interface MonitoringDashboard {
	/**
	 * Returns the data for the given dashboard component.
	 * @param orgId
	 * @param componentName
	 * @param dataModel
	 * @return ArrayList
	 */
	public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel);

}
