/*
 * Contract for monitoring dashboards: build a named component's data for an organization, as raw
 * lists or as UI JSON.
 */
package com.calvodex.erp.server.monitor.monitoring;

import java.util.ArrayList;

import org.json.JSONObject;

public interface MonitoringDashboard {

    @SuppressWarnings({"unchecked", "rawtypes"})
     public ArrayList getDashboardData(Long orgId, String componentName, JSONObject dataModel);

    public JSONObject getDashboardJsonData(Long orgId, String componentName, JSONObject dataModel);
}
