/*
 * Finds the ReportElementMap row flagged as CV selector in the given DataObject, with no database
 * access. It takes that element's name and builds an equality criteria on
 * ReportCVMapping.CV_SELECTOR_VALUE from the matching input value, or from None when that input is
 * absent.
 */
package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

public class TrafficReportCVSelector implements CVSelector {

	@Override
	public Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dataObject) throws Exception {
		Row reportElementMapRow = dataObject.getRow("ReportElementMap", new Criteria(Column.getColumn("ReportElementMap", "IS_CVSELECTOR"), true, 0));
		Row elementRow = dataObject.getRow("Element", new Criteria(Column.getColumn("Element", "ELEMENT_ID"), reportElementMapRow.get("ELEMENT_ID"), 0));
		String elementName = (String) elementRow.get("NAME");
		String inputValue = inputValues.get(elementName);
		Criteria crit = null;
		if(inputValue != null) {
			crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"),inputValue, 0);
		} else {
			crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"),"None", 0);
		}
		return crit;
	}
}
