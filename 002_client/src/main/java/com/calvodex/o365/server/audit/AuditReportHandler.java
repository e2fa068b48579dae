package com.calvodex.o365.server.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;

import java.sql.Connection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of an audit profile for a dashboard widget. As a graph it is the count of events per
 * value of the profile's graph column, in the column format of the chart library:
 * data.columns = [["x", value1, value2, ...], ["Count", count1, count2, ...]].
 */
public class AuditReportHandler {

	private final JSONObject profileDetails;
	private boolean isGraph = false;

	/**
	 * @param profileDetails REPORT_PROFILE_ID, and optionally PROFILE_ID, O365_ACCOUNT_ID, USER_ID,
	 *                       DELEGATED_DOMAINS and UI_COMPONENTS
	 */
	public AuditReportHandler(JSONObject profileDetails) {
		this.profileDetails = profileDetails;
	}

	public void setGraph(boolean isGraph) {
		this.isGraph = isGraph;
	}

	/**
	 * The graph data (see the class), or with setGraph(false) the profile's rows as
	 * data.columns = [[column names...], [row values...], ...]. At most 25 values, the largest
	 * counts first.
	 */
	public JSONObject getData(JSONObject details) throws Exception {
		JSONObject request = details != null ? details : profileDetails;
		if (!request.has("PROFILE_ID")) {
			request.put("PROFILE_ID", ProfileHandler.getProfileId(request.getLong("REPORT_PROFILE_ID")));
		}
		if (!request.has("UI_COMPONENTS")) {
			ProfileHandler.getUIComponents(request);
		}
		SelectQuery query = isGraph ? ProfileQueryConstructor.getGraphQuery(request) : ProfileQueryConstructor.getProfileQuery(request);
		Criteria criteria = ProfileQueryConstructor.getProfileCriteria(request);
		criteria = criteria.and(new Criteria(Column.getColumn(request.getString("BASE_TABLE"), "O365_ACCOUNT_ID"), request.optLong("O365_ACCOUNT_ID", Office365Handler.getDefaultAccountId()), QueryConstants.EQUAL));
		query.setCriteria(criteria);
		JSONArray columns = isGraph ? request.getJSONArray("GRAPH_COLUMNS") : request.getJSONArray("SUMMARY_COLUMNS");
		if (isGraph) {
			query.addSortColumn(new SortColumn(Column.getColumn(null, "COUNT_COLUMN"), false));
		} else {
			SortColumn sort = ProfileQueryConstructor.getSortColumn(request);
			if (sort != null) {
				query.addSortColumn(sort);
			}
		}
		query.setRange(new com.adventnet.ds.query.Range(1, 25));
		JSONArray result = new JSONArray();
		JSONArray labels = new JSONArray().put("x");
		JSONArray counts = new JSONArray().put("Count");
		if (!isGraph) {
			JSONArray names = new JSONArray();
			for (int i = 0; i < columns.length(); i++) {
				names.put(columns.getJSONObject(i).getString("COLUMN_NAME"));
			}
			result.put(names);
		}
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				if (isGraph) {
					Object label = dataSet.getValue(columns.getJSONObject(0).getString("COLUMN_ALIAS"));
					labels.put(label != null ? label.toString() : "-");
					Object count = dataSet.getValue("COUNT_COLUMN");
					counts.put(count instanceof Number ? ((Number) count).longValue() : 0L);
				} else {
					JSONArray row = new JSONArray();
					for (int i = 0; i < columns.length(); i++) {
						Object value = dataSet.getValue(columns.getJSONObject(i).getString("COLUMN_ALIAS"));
						row.put(value != null ? value : "-");
					}
					result.put(row);
				}
			}
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		if (isGraph) {
			result.put(labels).put(counts);
		}
		return new JSONObject().put("data", new JSONObject().put("columns", result));
	}
}
