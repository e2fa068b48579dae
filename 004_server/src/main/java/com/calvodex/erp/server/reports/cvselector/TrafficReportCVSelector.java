/*
 * Builds the criteria that pick which ReportCVMapping rows apply to a report, from the value the
 * caller supplied for the report's selector element; a supplied value is also combined with the
 * ES-enabled condition for that report.
 */
package com.calvodex.erp.server.reports.cvselector;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.elasticsearch.ESDataHandler;

import java.util.Map;

public class TrafficReportCVSelector implements CVSelector
{
	@Override
	public Criteria getCVSelectionCriteria(Map<String, String> inputValues, DataObject dataObject, boolean isEmberAPI) throws Exception
	{
		String tableName = "ReportElementMap";
		// Ember API requests read the report-to-element map from their own table, queried with the
		// same column names.
		if(isEmberAPI)
		{
			tableName = "EmberReportElementMap";
		}
		Row reportElementMapRow = dataObject.getRow(tableName,new Criteria(Column.getColumn(tableName, "IS_CVSELECTOR"), true, QueryConstants.EQUAL));
		// The element flagged IS_CVSELECTOR gives the NAME that is used as the key into
		// inputValues.
		Row elementRow = dataObject.getRow("Element",new Criteria(Column.getColumn("Element", "ELEMENT_ID"), reportElementMapRow.get("ELEMENT_ID"), QueryConstants.EQUAL));
		String elementName = (String)elementRow.get("NAME");
		String inputValue = inputValues.get(elementName);
		Criteria crit = null;
		if(inputValue != null)
		{
			crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"), inputValue, QueryConstants.EQUAL);
			crit = crit.and(ESDataHandler.getInstance().getESEnabledCriteria(Long.parseLong(reportElementMapRow.get("REPORT_ID").toString())));
		}
		else
		{
			// With no input for that element, only the mapping whose selector value is "None"
			// matches, and no ES-enabled condition is added.
			crit = new Criteria(Column.getColumn("ReportCVMapping", "CV_SELECTOR_VALUE"), "None", QueryConstants.EQUAL);
		}
		return crit;
	}
	
	
}
