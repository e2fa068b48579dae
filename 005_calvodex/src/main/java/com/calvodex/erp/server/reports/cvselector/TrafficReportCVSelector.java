/*
 * Builds custom-view selection criteria for traffic reports from the DataObject alone. The element
 * flagged IS_CVSELECTOR names the input whose value ReportCVMapping.CV_SELECTOR_VALUE must equal,
 * with "None" when that input is absent.
 */
package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

public class TrafficReportCVSelector implements CVSelector {

    @Override
    public Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dObj, boolean emberAPI) throws Exception {
        String tableName = "ReportElementMap";
        // Ember API calls read the flag from EmberReportElementMap instead; either way a single
        // flagged row is read.
        if (emberAPI) {
            tableName = "EmberReportElementMap";
        }
        Row reportElementRow = dObj.getRow(tableName, new Criteria(Column.getColumn(tableName, "IS_CVSELECTOR"), true, QueryConstants.EQUAL));
        Row elementRow = dObj.getRow("Element", new Criteria(Column.getColumn("Element", "ELEMENT_ID"), reportElementRow.get("ELEMENT_ID"), QueryConstants.EQUAL));

        String elementName = (String) elementRow.get("NAME");

        String elementValue = inputValues.get(elementName);
        Criteria cvSelectorCriteria = null;
        if (elementValue != null) {
            cvSelectorCriteria = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"), elementValue, QueryConstants.EQUAL);
        } else {
            cvSelectorCriteria = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"), "None", QueryConstants.EQUAL);
        }
        return cvSelectorCriteria;
    }
}
