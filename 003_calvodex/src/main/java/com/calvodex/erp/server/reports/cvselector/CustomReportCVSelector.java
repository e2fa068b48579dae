/*
 * Looks up a report's CV selector element through a database join of AUDReportConfig and
 * ReportDefaultElements. It finds that element's name in the given DataObject and builds an
 * equality criteria on ReportCVMapping.CV_SELECTOR_VALUE from the matching input value, falling
 * back to None. It returns null when no selector row exists.
 */
package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Map;

public class CustomReportCVSelector implements CVSelector {
	
	@Override
	public Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dataObject) throws Exception {	
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Criteria crit = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.prepareStatement("SELECT * FROM AUDReportConfig INNER JOIN ReportDefaultElements ON (AUDReportConfig.CATEGORY_ID=ReportDefaultElements.CATEGORY_ID) WHERE REPORT_ID=? AND IS_CVSELECTOR='1'");
			String reportId = inputValues.get("reportId");
			// A missing reportId binds SQL NULL, and REPORT_ID=NULL matches no row, so null is
			// returned. A non-numeric reportId throws NumberFormatException, which is rethrown.
			if (reportId == null) {
				statement.setNull(1, Types.BIGINT);
			} else {
				statement.setLong(1, Long.parseLong(reportId.trim()));
			}
			resultSet = statement.executeQuery();
			// Only the first matching selector row is used.
			if (resultSet.next()) {
				Row elementRow = dataObject.getRow("Element", new Criteria(Column.getColumn("Element", "ELEMENT_ID"), resultSet.getLong("ELEMENT_ID"), 0));
				String elementName = (String) elementRow.get("NAME");
				String inputValue = inputValues.get(elementName);
				if(inputValue != null) {
					crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"),inputValue, 0);
				} else {
					crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"),"None", 0);
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return crit;
	}
}
