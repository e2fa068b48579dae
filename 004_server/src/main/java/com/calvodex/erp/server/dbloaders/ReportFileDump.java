package com.calvodex.erp.server.dbloaders;

import java.util.List;

/**
 * Writes report rows to the report's table. The lines come ready-made (escaped values joined by
 * the field delimiter, in the order of the columns later given to flush); each is written on one
 * line.
 */
public class ReportFileDump extends FileDumpWriter {

	public ReportFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(List<String> lines) {
		for (String line : lines) {
			writer.println(line.replaceAll("\\u000A", " "));
		}
	}
}
