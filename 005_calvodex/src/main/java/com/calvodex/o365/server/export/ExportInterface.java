package com.calvodex.o365.server.export;

/**
 * The two roles an export needs besides the format writer: a DataProvider that pushes the rows
 * into the ReportExporter, and an optional DataHandler that turns each cell into its text.
 */
public interface ExportInterface {

	public interface DataProvider {
		/**
		 * Called after the exporter has started. Pushes every row through
		 * exportConfig.getReportExporter().onNext and ends with onComplete.
		 */
		public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception;

		public void onException(Exception e);
	}

	public interface DataHandler {
		public String handleValue(String columnName, String columnDisplayName, Object value, ReportExporter.ExportConfig exportConfig);
	}
}
