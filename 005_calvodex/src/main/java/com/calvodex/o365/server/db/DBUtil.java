package com.calvodex.o365.server.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.json.JSONObject;

/**
 * Database helpers of the Office 365 module. The shared ones (getSelectColumnList,
 * getQueryResultCount, orCriteria, the safeClose forms for JDBC objects and streams) come from
 * the Exchange module's DBUtil; this class adds the forms the module's code also uses.
 */
public class DBUtil extends com.calvodex.erp.server.util.DBUtil {

	/**
	 * Null criteria are skipped, as in orCriteria.
	 */
	public static Criteria andCriteria(Criteria... lCriteria) {
		return combineCriteria(" AND ", lCriteria);
	}

	/**
	 * Number of rows of the table that match the criteria; a null criteria counts every row.
	 * Errors give 0.
	 */
	public static Long getCount(String tableName, Criteria criteria) {
		long count = 0L;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			Column countColumn = new Column(null, "*");
			countColumn.setColumnAlias("COUNT_COLUMN");
			query.addSelectColumn(countColumn.count());
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			if (dataSet.next() && dataSet.getValue(1) != null) {
				count = ((Number) dataSet.getValue(1)).longValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(connection, dataSet);
		}
		return count;
	}

	/**
	 * Counts the rows the query returns as it is, with its select columns, grouping and distinct.
	 * getQueryResultCount instead counts the rows of the first table that match the criteria,
	 * which is wrong for grouped (summary) queries. Errors give 0.
	 */
	public static int getUnmodifiedQueryCount(SelectQuery query) {
		int count = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while (dataSet.next()) {
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(connection, dataSet);
		}
		return count;
	}

	/**
	 * Every column of the row under its name. Null values are left out.
	 */
	public static JSONObject rowToJson(Row row) {
		return rowToJson(row, new JSONObject());
	}

	/**
	 * Copies every non-null column of the row into json, replacing values under the same name.
	 */
	public static JSONObject rowToJson(Row row, JSONObject json) {
		List<String> columns = row.getColumns();
		for (String column : columns) {
			json.putOpt(column, row.get(column));
		}
		return json;
	}

	/**
	 * Closes the data sets, then the connection. Close errors are printed and ignored.
	 */
	public static void safeClose(Connection connection, DataSet... dataSets) {
		if (dataSets != null) {
			for (DataSet dataSet : dataSets) {
				safeClose(dataSet);
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void safeClose(DataSet dataSet) {
		if (dataSet != null) {
			try {
				dataSet.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes whichever of the five is not null, in the order given.
	 */
	public static void safeClose(ResultSet resultSet, DataSet dataSet, Statement statement, Statement preparedStatement, Connection connection) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		safeClose(dataSet);
		for (Statement stmt : new Statement[] { statement, preparedStatement }) {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		safeClose(connection, (DataSet) null);
	}
}
