/*
 * Contract for renderers of already-fetched report cells: each gets the column's configuration
 * Row, the raw value, the report parameters and the current result row.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;

import java.util.List;

public interface InMemoryTransformer {
	public Object renderCell(Row row, Object columnValue, ReportParams repObj, InMemoryParams inMemoryParamObj, List<Object> reportResultRow, boolean isForExport, boolean isReportNavigationNeeded);

}
