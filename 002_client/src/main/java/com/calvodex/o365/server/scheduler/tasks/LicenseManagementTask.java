/*
 * When the task engine fires, executeTask hands the schedule id to runNow. runNow reads that
 * schedule's configuration, parses FILTER_PARAMS as JSON and, for each container present, has
 * getUsers turn its filter list into one query that returns UPNs. The UPNs go to
 * ManageLicenseHandler.updateUsersStatus, first for unmanaging and then for managing.
 * ManageLicenseHandler.getTableName picks the user table; it is both written into the params and
 * used by getUsers to choose the UPN column. Being public and static, runNow can also run a
 * schedule outside the task engine.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.db.DBUtil;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a licence-management schedule of a tenant (O365ManageLicenseConfig): the users its
 * UML_CONTAINER filters select are unmanaged, then the users its ML_CONTAINER filters select are
 * managed. Managing goes through ManageLicenseHandler, which refuses to manage more users than the
 * licence allows. The task engine runs it as task "LicenseManagementTask" at the schedule's times.
 */
public class LicenseManagementTask implements Task {

	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			// A failure is written to the audit status and rethrown; String.valueOf turns a null
			// message into the text "null" instead of failing.
			runNow(taskContext.getScheduleID());
		} catch (Exception e) {
			taskContext.setAuditStatusMessage(String.valueOf(e.getMessage()));
			throw new TaskExecutionException(e.getMessage());
		}
	}

	/**
	 * There is nothing to stop; executeTask runs to completion in the calling thread.
	 */
	public void stopTask() throws TaskExecutionException {
	}

	/**
	 * A schedule without a configuration does nothing. A licence refusal is thrown.
	 */
	public static void runNow(Long scheduleId) throws Exception {
		DataObject config = CommonUtil.getPersistence().get("O365ManageLicenseConfig", new Criteria(Column.getColumn("O365ManageLicenseConfig", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (config.isEmpty()) {
			logger.log(Level.INFO, "No licence management configuration for schedule " + scheduleId);
			return;
		}
		// Only the first configuration row for the schedule is used.
		Row row = config.getFirstRow("O365ManageLicenseConfig");
		Long accountId = (Long) row.get("O365_ACCOUNT_ID");
		JSONObject params = new JSONObject(String.valueOf(row.get("FILTER_PARAMS")));
		String tableName = ManageLicenseHandler.getTableName();
		// TABLE_NAME tells the handler which table the users were queried from.
		params.put("TABLE_NAME", tableName);
		// Unmanaging runs first, so a user selected by both containers ends up managed.
		if (params.has("UML_CONTAINER")) {
			JSONArray users = getUsers(accountId, tableName, params.getJSONArray("UML_CONTAINER"));
			// An empty selection skips the handler call altogether.
			if (users.length() > 0) {
				ManageLicenseHandler.updateUsersStatus(accountId, users, params, false);
			}
		}
		if (params.has("ML_CONTAINER")) {
			JSONArray users = getUsers(accountId, tableName, params.getJSONArray("ML_CONTAINER"));
			if (users.length() > 0) {
				ManageLicenseHandler.updateUsersStatus(accountId, users, params, true);
			}
		}
	}

	/**
	 * UPNs of the tenant's users matching every filter. A filter names COLUMN_NAME, QUERY_CONSTANT
	 * (the comparator) and FILTER_VALUE; a FILTER_VALUE array of selected objects compares with
	 * their PK values (for user selections, matched with the UPN or the object id).
	 */
	private static JSONArray getUsers(Long accountId, String tableName, JSONArray filters) throws Exception {
		// O365Users keeps the UPN in USER_PRINCIPAL_NAME; any other table is read through
		// MAILBOX_UPN.
		String upnColumn = tableName.equalsIgnoreCase("O365Users") ? "USER_PRINCIPAL_NAME" : "MAILBOX_UPN";
		// The tenant criterion always applies, and each filter below is ANDed onto it.
		Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		for (int i = 0; i < filters.length(); i++) {
			JSONObject filter = filters.getJSONObject(i);
			Object value = filter.opt("FILTER_VALUE");
			// Missing keys default to EQUAL and the UPN column; for example {COLUMN_NAME:
			// DEPARTMENT, FILTER_VALUE: Sales} adds DEPARTMENT = Sales.
			int comparator = filter.optInt("QUERY_CONSTANT", QueryConstants.EQUAL);
			String column = filter.optString("COLUMN_NAME", upnColumn);
			if (value instanceof JSONArray) {
				JSONArray selected = (JSONArray) value;
				Object[] keys = new Object[selected.length()];
				for (int j = 0; j < selected.length(); j++) {
					Object item = selected.get(j);
					// A selected object contributes its PK value, and a plain item is used as it
					// stands.
					keys[j] = item instanceof JSONObject ? ((JSONObject) item).opt("PK") : item;
				}
				// Only the first item is checked: a selection counts as users when it starts with
				// an object whose TARGET_TYPE is USERS.
				boolean users = selected.length() > 0 && selected.get(0) instanceof JSONObject && "USERS".equalsIgnoreCase(selected.getJSONObject(0).optString("TARGET_TYPE"));
				// The comparator is narrowed to NOT_IN or IN, so any other comparator on a
				// selection means IN.
				Criteria keyCriteria = new Criteria(Column.getColumn(tableName, users ? upnColumn : column), keys, comparator == QueryConstants.NOT_IN ? QueryConstants.NOT_IN : QueryConstants.IN, false);
				if (users) {
					// A selected user matches by UPN or object id under IN, while NOT_IN excludes
					// rows matching either.
					keyCriteria = comparator == QueryConstants.NOT_IN ? keyCriteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), keys, QueryConstants.NOT_IN)) : keyCriteria.or(new Criteria(Column.getColumn(tableName, "OBJECT_ID"), keys, QueryConstants.IN));
				}
				criteria = criteria.and(keyCriteria);
			} else if (value != null) {
				// A scalar value uses the filter's own comparator; a filter without FILTER_VALUE
				// adds no condition.
				criteria = criteria.and(new Criteria(Column.getColumn(tableName, column), value, comparator, false));
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, upnColumn));
		query.setCriteria(criteria);
		JSONArray upns = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				// Rows with a null UPN are skipped, and duplicate UPNs are kept.
				if (dataSet.getValue(upnColumn) != null) {
					upns.put(dataSet.getValue(upnColumn).toString());
				}
			}
		} finally {
			DBUtil.safeClose(connection, dataSet);
		}
		return upns;
	}
}
