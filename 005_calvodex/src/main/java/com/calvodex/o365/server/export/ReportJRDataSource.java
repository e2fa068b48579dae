package com.calvodex.o365.server.export;

import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

/**
 * Serves one batch of exported rows to JasperReports. JRDesignUtil.fillBand names each field
 * after the columnIndex of its export column, and each row holds its values in exportColumns
 * order, so a field is answered from the position of the column with that index.
 */
public class ReportJRDataSource implements JRDataSource {

	private List<String[]> rows;
	private ReportExporter.ExportConfig exportConfig;
	private int rowIndex = -1;

	public ReportJRDataSource(List<String[]> rows, ReportExporter.ExportConfig exportConfig) {
		this.rows = rows;
		this.exportConfig = exportConfig;
	}

	public boolean next() throws JRException {
		rowIndex++;
		return rowIndex < rows.size();
	}

	/**
	 * A null value, or a field naming no export column, gives "-".
	 */
	public Object getFieldValue(JRField field) throws JRException {
		String[] row = rows.get(rowIndex);
		for (int i = 0; i < exportConfig.exportColumns.size() && i < row.length; i++) {
			if (String.valueOf(exportConfig.exportColumns.get(i).columnIndex).equals(field.getName())) {
				return row[i] != null ? row[i] : "-";
			}
		}
		return "-";
	}
}
