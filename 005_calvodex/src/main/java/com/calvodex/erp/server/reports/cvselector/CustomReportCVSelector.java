/*
 * Builds custom-view selection criteria for a custom report. A join of AUDReportConfig and
 * ReportDefaultElements finds the element flagged as CV selector for the report, and its NAME is
 * read from dObj's Element rows. The criteria match ReportCVMapping.CV_SELECTOR_VALUE to that
 * input's value, or to "None" when the input lacks it. Returns null when no flagged element
 * exists.
 */
package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
    public Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dObj, boolean emberAPI) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Criteria crit = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.prepareStatement("SELECT * FROM AUDReportConfig INNER JOIN ReportDefaultElements ON (AUDReportConfig.CATEGORY_ID=ReportDefaultElements.CATEGORY_ID) "
                    + "WHERE REPORT_ID=? AND IS_CVSELECTOR='1'");
            String reportId = inputValues.get("reportId");
            if (reportId != null) {
                stmt.setLong(1, Long.parseLong(reportId.trim()));
            } else {
                // Without a reportId the parameter is bound to NULL, and REPORT_ID=NULL matches no
                // row in SQL, so null is returned.
                stmt.setNull(1, Types.BIGINT);
            }
            rs = stmt.executeQuery();
            // Only the first matching row is used.
            if (rs.next()) {
                Row row = dObj.getRow("Element", new Criteria(Column.getColumn("Element", "ELEMENT_ID"), rs.getLong("ELEMENT_ID"), QueryConstants.EQUAL));
                String name = (String) row.get("NAME");
                String value = inputValues.get(name);
                if (value != null) {
                    crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"), value, QueryConstants.EQUAL);
                } else {
                    crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"), "None", QueryConstants.EQUAL);
                }
            }
        } catch (Exception ex) {
            // The exception is rethrown unchanged once the finally block has closed the result
            // set, statement and connection.
            throw ex;
        } finally {
            DBUtil.safeClose(rs, stmt, conn);
        }

        return crit;
    }
}
