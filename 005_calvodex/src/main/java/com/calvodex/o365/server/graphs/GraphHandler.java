package com.calvodex.o365.server.graphs;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.reports.ReportsActionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard graphs of the Office 365 module. A dashboard graph (O365DashboardGraphs) shows a
 * graph model (O365GraphModels: NAME, MODEL_TYPE 0 bar, 1 or 2 column, 3 pie, 4 line) made of
 * reports (O365GraphModelsVsReports); each report is drawn as the number of objects its latest
 * generation found.
 */
public class GraphHandler {

	public static final int DEFAULT_PERIOD_DAYS = 30;
	private static final ConcurrentHashMap<String, JSONObject> GRAPH_PARAMS = new ConcurrentHashMap<String, JSONObject>();

	/**
	 * The graph behind a dashboard container ({gId}): DASHBOARD_GRAPH_ID, GRAPH_MODEL_ID, NAME,
	 * MODEL_TYPE and PERIOD, the days of data the graph covers (the container's PERIOD, else the
	 * span of the graph's stored datePicked, else DEFAULT_PERIOD_DAYS).
	 */
	public static JSONObject getDashboardGraphInfo(JSONObject containerObj) throws Exception {
		JSONObject info = new JSONObject();
		info.put("PERIOD", containerObj.optInt("PERIOD", DEFAULT_PERIOD_DAYS));
		if (containerObj.has("gId")) {
			Long graphId = containerObj.getLong("gId");
			info.put("DASHBOARD_GRAPH_ID", graphId);
			for (java.util.Map.Entry<String, JSONObject> params : GRAPH_PARAMS.entrySet()) {
				JSONObject datePicked = params.getKey().startsWith(graphId + ":") ? params.getValue().optJSONObject("datePicked") : null;
				if (datePicked != null && !containerObj.has("PERIOD")) {
					info.put("PERIOD", (int) ((Long.parseLong(datePicked.getString("endDate")) - Long.parseLong(datePicked.getString("startDate"))) / 86400000L));
				}
			}
			DataObject dObj = CommonUtil.getPersistence().get("O365DashboardGraphs", new Criteria(Column.getColumn("O365DashboardGraphs", "DASHBOARD_GRAPH_ID"), graphId, QueryConstants.EQUAL));
			if (!dObj.isEmpty()) {
				Long modelId = (Long) dObj.getFirstRow("O365DashboardGraphs").get("GRAPH_MODEL_ID");
				info.put("GRAPH_MODEL_ID", modelId);
				DataObject model = CommonUtil.getPersistence().get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), modelId, QueryConstants.EQUAL));
				if (!model.isEmpty()) {
					Row row = model.getFirstRow("O365GraphModels");
					info.putOpt("NAME", row.get("NAME"));
					info.putOpt("MODEL_TYPE", row.get("MODEL_TYPE"));
				}
			}
		}
		return info;
	}

	/**
	 * Keeps the parameters (for example datePicked {startDate, endDate}) the next generation of
	 * the report for this dashboard graph uses.
	 */
	public static void setGraphParams(Long reportId, Long dashGraphId, Long userId, JSONObject params) {
		GRAPH_PARAMS.put(dashGraphId + ":" + reportId, new JSONObject(params.toString()).put("USER_ID", userId));
	}

	/**
	 * The parameters last set for the report on this dashboard graph; null when none.
	 */
	public static JSONObject getGraphParams(Long dashGraphId, Long reportId) {
		return GRAPH_PARAMS.get(dashGraphId + ":" + reportId);
	}

	/**
	 * The model's reports as {report_id, report_name, display_name}.
	 */
	public static JSONArray getReportsList(Long graphModelId) throws Exception {
		JSONArray reports = new JSONArray();
		List<String> tables = new ArrayList<String>();
		tables.add("O365GraphModelsVsReports");
		tables.add("O365Reports");
		DataObject dObj = CommonUtil.getPersistence().get(tables, new Criteria(Column.getColumn("O365GraphModelsVsReports", "GRAPH_MODEL_ID"), graphModelId, QueryConstants.EQUAL));
		if (dObj.containsTable("O365GraphModelsVsReports")) {
			for (Iterator it = dObj.getRows("O365GraphModelsVsReports"); it.hasNext();) {
				Long reportId = (Long) ((Row) it.next()).get("REPORT_ID");
				JSONObject report = new JSONObject().put("report_id", reportId);
				Row reportRow = dObj.containsTable("O365Reports") ? dObj.getRow("O365Reports", new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), reportId, QueryConstants.EQUAL)) : null;
				if (reportRow != null) {
					report.putOpt("report_name", reportRow.get("REPORT_NAME"));
					report.putOpt("display_name", reportRow.get("DISPLAY_NAME"));
				}
				reports.put(report);
			}
		}
		return reports;
	}

	/**
	 * The data model of a dashboard graph. requestDetails.DATA_MODEL holds gId, accId and userId.
	 * The result keeps DATA_MODEL's keys and adds GRAPH_DATA_MODEL {type, axis_title, name},
	 * repData (columns format: [["x", report names...], ["Count", counts...]]) and
	 * IS_REPORT_RUNNING. An unknown graph throws.
	 */
	public static JSONObject getGraphData(JSONObject requestDetails) throws Exception {
		JSONObject dataModel = new JSONObject(requestDetails.getJSONObject("DATA_MODEL").toString());
		JSONObject info = getDashboardGraphInfo(dataModel);
		if (!info.has("GRAPH_MODEL_ID")) {
			throw new Exception("o365.charts.no_data_available");
		}
		JSONObject model = new JSONObject();
		model.put("type", info.optLong("MODEL_TYPE", 1L));
		model.put("axis_title", "o365.common.text.count");
		model.putOpt("name", info.opt("NAME"));
		dataModel.put("GRAPH_DATA_MODEL", model);
		JSONArray labels = new JSONArray().put("x");
		JSONArray counts = new JSONArray().put("Count");
		boolean running = false;
		JSONArray reports = getReportsList(info.getLong("GRAPH_MODEL_ID"));
		for (int i = 0; i < reports.length(); i++) {
			JSONObject report = reports.getJSONObject(i);
			JSONObject request = new JSONObject();
			request.put("REPORT_ID", report.getLong("report_id"));
			request.put("O365_ACCOUNT_ID", dataModel.optLong("accId"));
			request.put("USER_ID", dataModel.optLong("userId"));
			request.put("PAGE", 1);
			request.put("ROW_COUNT", 1);
			JSONObject data = ReportsActionHandler.getReport(request);
			running = running || data.optBoolean("IS_REPORT_RUNNING");
			labels.put(report.optString("display_name", report.optString("report_name")));
			counts.put(data.has("NAVIGATION") ? data.getJSONObject("NAVIGATION").optLong("TOTAL_COUNT") : 0L);
		}
		dataModel.put("repData", new JSONArray().put(labels).put(counts));
		dataModel.put("IS_REPORT_RUNNING", running);
		return dataModel;
	}

	/**
	 * Turns rows of {COLUMNS: [{COLUMN_NAME, COLUMN_DISPLAY_NAME, COLUMN_DATA,
	 * UNFORMATED_COLUMN_DATA}]} into chart columns: first the axis column (the one named
	 * axisColumn) headed "x", then one column per other column headed by its display name. With
	 * useUnformattedData the axis takes UNFORMATED_COLUMN_DATA when present (raw dates).
	 */
	public static JSONArray parseToHighchartsColumnsFormat(JSONArray dataRows, String axisColumn, boolean useUnformattedData) {
		JSONArray axis = new JSONArray().put("x");
		List<JSONArray> series = new ArrayList<JSONArray>();
		List<String> seriesNames = new ArrayList<String>();
		for (int i = 0; i < dataRows.length(); i++) {
			JSONArray columns = dataRows.getJSONObject(i).getJSONArray("COLUMNS");
			for (int j = 0; j < columns.length(); j++) {
				JSONObject column = columns.getJSONObject(j);
				String name = column.optString("COLUMN_NAME");
				if (name.equalsIgnoreCase(axisColumn)) {
					axis.put(useUnformattedData && column.has("UNFORMATED_COLUMN_DATA") ? column.get("UNFORMATED_COLUMN_DATA") : column.opt("COLUMN_DATA"));
				} else {
					int index = seriesNames.indexOf(name);
					if (index < 0) {
						seriesNames.add(name);
						series.add(new JSONArray().put(column.optString("COLUMN_DISPLAY_NAME", name)));
						index = series.size() - 1;
					}
					series.get(index).put(column.opt("COLUMN_DATA"));
				}
			}
		}
		JSONArray result = new JSONArray().put(axis);
		for (JSONArray column : series) {
			result.put(column);
		}
		return result;
	}
}
