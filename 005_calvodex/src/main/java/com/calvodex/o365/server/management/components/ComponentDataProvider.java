package com.calvodex.o365.server.management.components;

import org.json.JSONObject;

/**
 * A layout component that can fetch the report data it shows. TasksAction loads the class by name
 * and calls getReportData with the request's COMPONENT_ID and other parameters.
 */
public interface ComponentDataProvider {

	public JSONObject getReportData(JSONObject config);
}
