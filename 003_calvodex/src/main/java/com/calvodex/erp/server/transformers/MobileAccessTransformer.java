/*
 * Blanks mobile-access columns that do not apply to a server's version. For a non-null cell, the
 * code queries the Servers table for the SERVER_VERSION of the row's SERVER_ID. It returns "-" for
 * ASYNC_ENABLED when the version starts with "6.", and for OMA_ENABLED when it does not. Every
 * other case returns the value unchanged: a null cell, a missing version, another column, or any
 * exception.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class MobileAccessTransformer extends DefaultTransformer {

	@Override
	public Object renderCell(ResourceBundle displayResource, ResultSet resultSet, Map<String, Object> columnData,
			Map<String, String> columnInfo, Object columnValue, boolean forExporting, boolean requiredForColumnLink) {
		if (columnValue != null) {
			try {
				long serverID = resultSet.getLong("SERVER_ID");
				String serverVersion = null;
				DataObject dao = null;

				SelectQuery serversSq = new SelectQueryImpl(new Table("Servers"));
				serversSq.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
				serversSq.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));

				// 0 is the equality comparator
				Criteria serversCri = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0);
				serversSq.setCriteria(serversCri);

				String columnAlias = (String) columnData.get("COLUMNALIAS");

				// A database query runs for every rendered cell; nothing is cached between calls.
				dao = CommonUtil.getPersistence().get(serversSq);

				if (!dao.isEmpty()) {
					Row row = dao.getRow("Servers");

					if (row != null) {
						serverVersion = (String) row.get("SERVER_VERSION");
					}
				}
				// With no matching server row the version stays null, and the cell is shown as is.
				if (serverVersion == null) {
					return columnValue;
				} else if (serverVersion.startsWith("6.")
						&& columnAlias.equals("ASYNC_ENABLED")) {
					return "-";
				} else if (!serverVersion.startsWith("6.")
						&& columnAlias.equals("OMA_ENABLED")) {
					return "-";
				} else {
					return columnValue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return columnValue;
			}
		} else {
			return columnValue;
		}
	}
}
