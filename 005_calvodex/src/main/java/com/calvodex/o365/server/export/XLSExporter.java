/*
 * Builds an .xls workbook in memory across the exporter callbacks and writes it out at the end.
 * onStart must run first: it creates the workbook, the bold header style and the first sheet.
 * onNext appends records, and onComplete writes everything to resultfile. rowNumber and sheetRows
 * carry the write position from one callback to the next.
 */
package com.calvodex.o365.server.export;

import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes the export as an .xls workbook: the title, the header properties, then one header row
 * and one row per record. A sheet holds at most MAX_ROWS records; more rows go on to a new sheet
 * that repeats the column header.
 */
public class XLSExporter extends ReportExporter {

	/**
	 * Kept under the .xls limit of 65,536 rows per sheet. The first sheet also holds the title,
	 * the property rows, a blank row and the column header on top of its records.
	 */
	private static final int MAX_ROWS = 65000;
	private Workbook workbook;
	private Sheet sheet;
	private CellStyle headerStyle;
	/**
	 * rowNumber is the index of the next row to create on the current sheet. sheetRows counts only
	 * the records on that sheet, not its header.
	 */
	private int rowNumber = 0;
	private int sheetRows = 0;

	@Override
	public void onStart(ExportConfig exporter) throws Exception {
		super.onStart(exporter);
		workbook = new HSSFWorkbook();
		Font bold = workbook.createFont();
		bold.setBold(true);
		headerStyle = workbook.createCellStyle();
		headerStyle.setFont(bold);
		sheet = workbook.createSheet();
		Row titleRow = sheet.createRow(rowNumber++);
		Cell title = titleRow.createCell(0);
		title.setCellValue(exporter.title);
		title.setCellStyle(headerStyle);
		for (java.util.Map.Entry<String, String> property : exporter.headerProperties.entrySet()) {
			Row propertyRow = sheet.createRow(rowNumber++);
			propertyRow.createCell(0).setCellValue(property.getKey());
			propertyRow.createCell(1).setCellValue(property.getValue());
		}
		// Skipping one index leaves an empty row between the properties and the column header.
		rowNumber++;
		writeHeader();
	}

	private void writeHeader() {
		Row header = sheet.createRow(rowNumber++);
		for (int i = 0; i < exportColumns.size(); i++) {
			Cell cell = header.createCell(i);
			cell.setCellValue(exportColumns.get(i).columnDisplayName);
			cell.setCellStyle(headerStyle);
		}
	}

	@Override
	public void onNext(Object[] values) throws Exception {
		String[] customValues = handleData(values);
		// The check runs before writing, so a new sheet appears only when a record needs it. For
		// example, record 65,001 lands on row 1 of sheet 2, after that sheet's header on row 0.
		if (sheetRows == MAX_ROWS) {
			sheet = workbook.createSheet();
			rowNumber = 0;
			sheetRows = 0;
			writeHeader();
		}
		Row row = sheet.createRow(rowNumber++);
		for (int i = 0; i < customValues.length; i++) {
			row.createCell(i).setCellValue(customValues[i]);
		}
		sheetRows++;
	}

	@Override
	public void onComplete() throws Exception {
		FileOutputStream output = new FileOutputStream(resultfile);
		try {
			workbook.write(output);
		} finally {
			safeClose(output);
			workbook.close();
		}
		super.onComplete();
	}
}
