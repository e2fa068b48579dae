/*
 * Declares the one callback each transformer here implements, turning a raw cell into what the
 * report displays or exports.
 */
package com.calvodex.erp.server.transformers.inmemory;

import com.adventnet.persistence.Row;
import com.calvodex.erp.server.reports.InMemoryParams;
import com.calvodex.erp.server.reports.ReportParams;

import java.util.List;

// Renders a cell value of an in-memory report
public interface InMemoryTransformer {
    Object renderCell(Row reportRow, Object originalValue, ReportParams reportObj, InMemoryParams inMemoryObj, List<Object> reportResultRow, boolean forExport, boolean isLinkNeeded);
}
