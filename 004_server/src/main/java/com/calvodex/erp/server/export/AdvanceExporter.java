/*
 * Turns report data into an exported file in two stages: rows are first written to a temporary CSV
 * in a temp folder, then read back and handed to a PDF or CSV exporter chosen by exportType.
 * initExportData must run first, because it puts tempFolder, saveFile and the other keys into
 * exportObject, and every later step builds the temp path from them. Rows come either from
 * in-memory lists (createCSV, updateCSV) or from a database query dumped to the temp file by a
 * mysql, postgres or mssql specific routine. Each dump step stores numberOfRecords in
 * exportObject; processExport uses that count to decide between exporting and throwing, and
 * deletes the temp file once exportReport finishes or fails.
 */
package com.calvodex.erp.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.sql.ChangeDBServer;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class AdvanceExporter {

	/**
	 * Shared by every method here; start and completion messages use logLevel, the timing messages
	 * use FINE.
	 */
	protected static Logger logger = Logger.getLogger("ERPLogger");
	static Level logLevel = Level.INFO;
	/**
	 * Read once when the class loads; its value ("mssql", "mysql" or "postgres") picks the dump
	 * routine, the temp folder location and the charset used to read the temp file back.
	 */
	static String dbServer = CommonUtil.getDBServerName();

	/**
	 * Fills exportObject with paths, cleaned file names, localized labels and header values copied
	 * from inputDataMap; it builds a fallback sqlString only when none is present and columnList
	 * is a List. Any failure is wrapped in a RuntimeException.
	 */
	public void initExportData(JSONObject exportObject, Map<String, Object> inputDataMap) {
		logger.log(Level.INFO, "initExportData");
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			String saveFolder = (String) exportObject.get("storagePath") + File.separator;

			FileUtil.makeDirectory(saveFolder);

			// For postgres the temp folder sits under the pgsql data directory instead of
			// server.dir/temp; both are created if missing.
			String tempFolder = System.getProperty("server.dir") + File.separator + "temp" + File.separator;
			if (dbServer.equals("postgres")) {
				tempFolder = System.getProperty("server.dir") + File.separator + "pgsql" + File.separator + "data"
						+ File.separator + "erp_export_temp" + File.separator;
			}

			FileUtil.makeDirectory(tempFolder);

			String saveFile = (String) exportObject.get("reportName");
			String saveFileFinal = (String) exportObject.get("reportName");

			exportObject.put("saveFolder", saveFolder);
			exportObject.put("tempFolder", tempFolder);

			// saveFile keeps only letters, digits and underscores and names the temp file, e.g.
			// "Mail Traffic (Daily)" becomes "MailTrafficDaily". saveFileFinal turns path-unsafe
			// characters and spaces into underscores, giving "Mail_Traffic_(Daily)".
			exportObject.put("saveFile", saveFile.replaceAll("[^a-zA-Z0-9_]", ""));
			exportObject.put("saveFileFinal", saveFileFinal.replaceAll("[\\\\\\/?%*:|\"<> ]", "_"));

			exportObject.put("logoImagePath", inputDataMap.get("logoImagePath"));
			exportObject.put("report_title", inputDataMap.get("report_title"));
			exportObject.put("organization_text",
					rb.getString("erp.report.common.input_element_for_export_text_organization"));
			exportObject.put("organization", inputDataMap.get("organization"));
			exportObject.put("organization_Displaytext", inputDataMap.get("organization_Displaytext"));
			exportObject.put("organization_Displayname", inputDataMap.get("organization_Displayname"));
			exportObject.put("filterValue", inputDataMap.get("filters"));
			exportObject.put("filter_text", inputDataMap.get("filter_text"));
			// Each optional header block is copied only when its key is present, so an exporter
			// sees those keys only for reports that supply them.
			if (inputDataMap.get("time_period_text") != null) {
				exportObject.put("time_period_text",
						rb.getString("erp.report.common.input_element_for_export_text_period"));
				exportObject.put("time_Period", inputDataMap.get("time_Period"));
			}
			if (inputDataMap.get("input_heading") != null) {
				exportObject.put("input_heading", inputDataMap.get("input_heading"));
				exportObject.put("input", inputDataMap.get("input"));
			}
			if (inputDataMap.get("task_collected_time_heading") != null) {
				exportObject.put("task_collected_time_heading",
						rb.getString("erp.report.common.export.data_collected_time"));
				exportObject.put("task_Collected_time_value", inputDataMap.get("task_Collected_time_value"));
			}
			if (inputDataMap.get("input_b_heading") != null) {
				exportObject.put("input_b_heading", inputDataMap.get("input_b_heading"));
				exportObject.put("input_b", inputDataMap.get("input_b"));
			}
			if (inputDataMap.get("input_c_heading") != null) {
				exportObject.put("input_c_heading", inputDataMap.get("input_c_heading"));
				exportObject.put("input_c", inputDataMap.get("input_c"));
			}
			if (!exportObject.has("sqlString")) {
				if ((exportObject.opt("columnList") instanceof List)) {
					String columnString = SQLQueryAPI
							.getVisibleColumnQueryString((List) exportObject.get("columnList"));
					String sqlString = "SELECT " + columnString + " FROM TableName";
					exportObject.put("sqlString", sqlString);
				}
			}
			if (inputDataMap.get("business_hours_heading") != null) {
				exportObject.put("business_hours_heading", inputDataMap.get("business_hours_heading"));
				exportObject.put("business_hours", inputDataMap.get("business_hours"));
			}

			logger.log(Level.INFO, "Completed initExportData");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts case-sensitive "union all" matches and adds one, e.g. "a union all b union all c"
	 * gives 2 matches, so 3. Used only for a log message; a null string throws a
	 * NullPointerException.
	 */
	public static int getNumberOfTablesFromSqlString(String sqlString) throws Exception {
		int count = 0;
		int lastIndex = 0;
		while (lastIndex != -1) {
			lastIndex = sqlString.indexOf("union all", lastIndex);
			if (lastIndex != -1) {
				count++;
				lastIndex += "union all".length();
			}
		}
		return count + 1;
	}

	/**
	 * Writes each row as one CSV line to tempFolder + saveFile + "_temp.csv", replacing any
	 * earlier file. Each value is turned into text by string concatenation, so a null becomes
	 * "null".
	 */
	public static void createCSV(JSONObject exportObject, List<List<Object>> reportRowsList) throws Exception {

		logger.log(logLevel, "Create CSV DUMP for inmemory report STARTED");
		CSVWriter csvWriter = null;
		FileWriter fileWriter = null;
		String tempFile = null;
		try {
			tempFile = exportObject.optString("tempFolder", null) + exportObject.optString("saveFile", null)
					+ "_temp.csv";

			fileWriter = new FileWriter(tempFile, StandardCharsets.UTF_8);
			csvWriter = new CSVWriter(fileWriter, ',');

			for (int i = 0; i < reportRowsList.size(); i++) {

				List<Object> reportValueList = reportRowsList.get(i);
				String[] values = new String[reportValueList.size()];
				int c = 0;
				for (int j = 0; j < reportValueList.size(); j++) {
					// Each value is converted to text by string concatenation.
					values[c++] = reportValueList.get(j) + "";
				}
				// Only a value holding a comma, quote or line break is quoted.
				csvWriter.writeNext(values, false);

			}
		} catch (Exception e) {
			logger.info("createCSV Failed");
			e.printStackTrace();
			throw e;
		} finally {
			// The writers are closed before counting so every row is flushed to disk before the
			// file is read back.
			try {
				if (csvWriter != null) {
					csvWriter.close();
				}
				if (fileWriter != null) {
					fileWriter.close();
				}

				// LineNumberReader counts line breaks, so the count equals the rows written unless
				// a value holds a line break, which adds to it. A failure while counting is
				// printed and not rethrown, leaving numberOfRecords unset.
				LineNumberReader lnr = new LineNumberReader(new FileReader(new File(tempFile)));
				lnr.skip(Long.MAX_VALUE);
				int numberOfRecords = lnr.getLineNumber();
				lnr.close();

				exportObject.put("numberOfRecords", numberOfRecords);

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		logger.log(logLevel, "Create CSV DUMP for inmemory report COMPLETED");
	}

	/**
	 * Same as createCSV but opens the temp file in append mode, so rows from earlier calls stay
	 * and the record count covers the whole file. Each value is cast to String.
	 */
	public static void updateCSV(JSONObject exportObject, List<List<Object>> reportRowsList) throws Exception {

		logger.log(logLevel, "updateCSV CSV DUMP for inmemory report STARTED");
		CSVWriter csvWriter = null;
		FileWriter fileWriter = null;
		String tempFile = null;
		try {
			tempFile = exportObject.optString("tempFolder", null) + exportObject.optString("saveFile", null)
					+ "_temp.csv";

			// The path goes through SecurityFileUtil.getFile with the whitelisted paths before the
			// file is opened.
			fileWriter = new FileWriter(SecurityFileUtil.getFile(tempFile, CommonUtil.getWhiteListedPaths()), StandardCharsets.UTF_8, true);
			csvWriter = new CSVWriter(fileWriter, ',');

			for (int i = 0; i < reportRowsList.size(); i++) {

				List<Object> reportValueList = reportRowsList.get(i);
				String[] values = new String[reportValueList.size()];
				int c = 0;
				for (int j = 0; j < reportValueList.size(); j++) {
					values[c++] = (String) reportValueList.get(j);
				}
				csvWriter.writeNext(values, false);

			}
		} catch (Exception e) {
			logger.info("createCSV Failed");
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (csvWriter != null) {
					csvWriter.close();
				}
				if (fileWriter != null) {
					fileWriter.close();
				}

				LineNumberReader lnr = new LineNumberReader(
						new FileReader(SecurityFileUtil.getFile(tempFile, CommonUtil.getWhiteListedPaths())));
				lnr.skip(Long.MAX_VALUE);
				int numberOfRecords = lnr.getLineNumber();
				lnr.close();

				exportObject.put("numberOfRecords", numberOfRecords);

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		logger.log(logLevel, "Update CSV DUMP for inmemory report COMPLETED");
	}

	/**
	 * Runs the in-memory flow: set up, write rows to a fresh temp file, then export. The temp file
	 * is deleted whether exportReport succeeds or throws.
	 */
	public void processExport(JSONObject exportObject, Map<String, Object> inputDataMap,
			List<List<Object>> reportRowsList) throws Exception {

		Long totalTime = System.currentTimeMillis();
		initExportData(exportObject, inputDataMap);
		logger.log(Level.INFO, "Started Processing Export ");
		logger.log(Level.INFO, "ReportName : " + exportObject.get("reportName"));

		Long csvTime = System.currentTimeMillis();
		createCSV(exportObject, reportRowsList);
		csvTime = System.currentTimeMillis() - csvTime;
		logger.log(Level.FINE, "CSV Time : " + (csvTime / 1000) + " secs");

		// With zero records the temp file is removed and an IllegalArgumentException is thrown, so
		// an empty report produces no output file.
		if (exportObject.getLong("numberOfRecords") != 0) {

			Long expTime = System.currentTimeMillis();
			try {
				exportReport(exportObject, null);
			} finally {
				deleteCSV(exportObject);
			}
			expTime = System.currentTimeMillis() - expTime;
			logger.log(Level.FINE, "EXP Time : " + (expTime / 1000) + " secs");
		} else {
			logger.log(Level.FINE, "No data available to export");
			deleteCSV(exportObject);
			throw new IllegalArgumentException();
		}

		totalTime = System.currentTimeMillis() - totalTime;
		logger.log(Level.FINE, "Total time taken :  " + (totalTime / 1000) + " secs");

	}

	/**
	 * Lets one report be built over several calls: isSingleExport false appends to the existing
	 * temp file via updateCSV instead of recreating it.
	 */
	public void processExport(JSONObject exportObject, Map<String, Object> inputDataMap,
			List<List<Object>> reportRowsList, boolean export, boolean isSingleExport) throws Exception {

		Long totalTime = System.currentTimeMillis();
		initExportData(exportObject, inputDataMap);
		logger.log(Level.INFO, "Started Processing Export ");
		logger.log(Level.INFO, "ReportName : " + exportObject.get("reportName"));

		Long csvTime = System.currentTimeMillis();
		if (isSingleExport) {
			createCSV(exportObject, reportRowsList);
		} else {
			updateCSV(exportObject, reportRowsList);
		}
		csvTime = System.currentTimeMillis() - csvTime;
		logger.log(Level.FINE, "CSV Time : " + (csvTime / 1000) + " secs");

		if (exportObject.getLong("numberOfRecords") != 0) {
			// With export false the temp file is kept so a later call can append more rows and
			// then export; the file is deleted only after exportReport runs.
			if (export) {
				Long expTime = System.currentTimeMillis();
				try {
					AdvanceExporter.this.exportReport(exportObject, null);
				} finally {
					deleteCSV(exportObject);
				}
				expTime = System.currentTimeMillis() - expTime;
				logger.log(Level.FINE, "EXP Time : " + (expTime / 1000) + " secs");
			}

		} else {
			logger.log(Level.FINE, "No data available to export");
			deleteCSV(exportObject);
			throw new IllegalArgumentException();
		}

		totalTime = System.currentTimeMillis() - totalTime;
		logger.log(Level.FINE, "Total time taken :  " + (totalTime / 1000) + " secs");

	}

	/**
	 * Database flow: the rows come from running sqlString through copyToCsv, and inputValues
	 * (which must hold "parameterizedTable") is passed on to the dump and to the exporter.
	 */
	public void processExport(JSONObject exportObject, Long cvId, Map<String, String> inputValues,
			Map<String, Object> inputDataMap) throws Exception {

		Long totalTime = System.currentTimeMillis();

		initExportData(exportObject, inputDataMap);

		logger.log(Level.INFO, "Started Processing Export ");
		logger.log(Level.INFO, "ReportName : " + exportObject.get("reportName"));

		Long csvTime = System.currentTimeMillis();
		copyToCsv(exportObject, inputValues);
		csvTime = System.currentTimeMillis() - csvTime;
		logger.log(Level.FINE, "CSV Time : " + (csvTime / 1000) + " secs");

		// An empty result deletes the temp file and throws IllegalArgumentException before any
		// export is attempted.
		if (exportObject.getLong("numberOfRecords") != 0) {

		} else {
			logger.log(Level.FINE, "No data available to export");
			if (!exportObject.optString("storagePath", null)
					.contains("Exchange Reporter Plus\\temp\\Log360Exports\\EXPORTID_")) {
			}
			deleteCSV(exportObject);
			throw new IllegalArgumentException();

		}

		Long expTime = System.currentTimeMillis();
		try {
			// Passing non-null inputValues makes exportReport read an mssql temp file as UTF-16
			// with "|***|" row endings.
			exportReport(exportObject, inputValues);
		} finally {
			deleteCSV(exportObject);
		}
		expTime = System.currentTimeMillis() - expTime;
		logger.log(Level.FINE, "EXP Time : " + (expTime / 1000) + " secs");

		totalTime = System.currentTimeMillis() - totalTime;
		logger.log(Level.FINE, "Total time taken :  " + (totalTime / 1000) + " secs");

	}

	/**
	 * Chooses the dump routine by database: mssql runs bcp, mysql appends INTO OUTFILE to the
	 * query, postgres wraps it in COPY ... TO STDOUT. For any other value nothing is written and
	 * numberOfRecords stays unset.
	 */
	public static void copyToCsv(JSONObject exportObject, Map<String, String> inputValues) throws Exception {
		String sqlQueryString = exportObject.optString("sqlString", null);

		logger.log(Level.FINE, "Quering from " + getNumberOfTablesFromSqlString(sqlQueryString) + " tables");

		logger.log(logLevel, "CSV DUMP STARTED");

		if (dbServer.equals("mssql")) {
			String copyQuery = sqlQueryString;

			mssqlCopyToCsv(exportObject, copyQuery, inputValues);
		} else {
			String tempFolder = exportObject.optString("tempFolder", null);
			String saveFile = exportObject.optString("saveFile", null);

			String sqlString = sqlQueryString;

			if (dbServer.equals("mysql")) {
				// Backslashes are doubled because the folder goes inside a MySQL string literal,
				// where a backslash is an escape, e.g. C:\srv\temp\ becomes C:\\srv\\temp\\.
				tempFolder = tempFolder.replaceAll("\\\\", "\\\\\\\\");
				// Fields are separated by "|**|" with escaping turned off, and each row ends with
				// a newline.
				String copyQuery = sqlString + " INTO OUTFILE \"" + tempFolder + saveFile
						+ "_temp.csv\" FIELDS TERMINATED BY '|**|' ESCAPED BY '' LINES TERMINATED BY '\n' ;";

				copyToCsv(exportObject, copyQuery, inputValues);

			} else if (dbServer.equals("postgres")) {
				String copyQuery = "COPY (" + sqlString + ") TO STDOUT WITH (FORMAT CSV)";
				postgresCopyToCsv(exportObject, copyQuery, tempFolder + saveFile + "_temp.csv", inputValues);

			}
		}

		logger.log(logLevel, "CSV DUMP COMPLETED");

	}

	/**
	 * Runs a MySQL SELECT ... INTO OUTFILE, so the database server writes the temp file itself.
	 * Afterwards the file is read back only to count its lines into numberOfRecords.
	 */
	public static void copyToCsv(JSONObject exportObject, String copyQuery, Map<String, String> inputValues)
			throws Exception {
		Connection connection = null;
		Statement statement = null;
		PreparedStatement preparedStatement = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();

			JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
			// Macros are extracted before replaceQueryMacros rewrites the query, so their list and
			// order are known when parameters are bound from parameterizedTable.
			ArrayList macroslist = QueryUtil.extractQueryMacros(copyQuery);
			copyQuery = QueryUtil.replaceQueryMacros(copyQuery,
					new JSONObject(inputValues.get("parameterizedTable")));
			preparedStatement = connection.prepareStatement(copyQuery,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			QueryUtil.getPreparedStatement(preparedStatement, parameterizedTable, macroslist);
			// execute is used rather than executeQuery because INTO OUTFILE returns no result set.
			preparedStatement.execute();

			String tempFolder = exportObject.optString("tempFolder", null);
			String saveFile = exportObject.optString("saveFile", null);

			LineNumberReader lnr = new LineNumberReader(
					new FileReader(SecurityFileUtil.getFile(tempFolder + saveFile + "_temp.csv", CommonUtil.getWhiteListedPaths())));
			lnr.skip(Long.MAX_VALUE);
			int numberOfRecords = lnr.getLineNumber();
			lnr.close();

			exportObject.put("numberOfRecords", numberOfRecords);
		} catch (Exception e) {
			logger.info("CopyToCSV Failed for Query :: " + copyQuery);
			e.printStackTrace();
			throw e;

		} finally {

			if (preparedStatement != null) {
				preparedStatement.close();
			}
			if (connection != null) {
				connection.close();
			}
			if (statement != null) {
				statement.close();
			}
		}

	}

	/**
	 * Opens its own JDBC connection from the default DB properties, because CopyManager needs the
	 * driver's BaseConnection. The COPY output is streamed straight into fileName.
	 */
	public static void postgresCopyToCsv(JSONObject exportObject, String copyQuery, String fileName,
			Map<String, String> inputValues) throws Exception {
		Connection connection = null;
		Statement statement = null;
		FileWriter fw = null;
		try {

			Properties dbProp = PersistenceInitializer.getDefaultDBProps();
			String connectionURL = dbProp.getProperty("url");
			// Spaces are stripped from the JDBC URL before connecting.
			connectionURL = connectionURL.replaceAll(" ", "");
			String userName = dbProp.getProperty("username");
			String password = dbProp.getProperty("password");

			fw = new FileWriter(SecurityFileUtil.getFile(fileName, CommonUtil.getWhiteListedPaths()));

			connection = DriverManager.getConnection(connectionURL, userName, password);

			CopyManager manager = new CopyManager((BaseConnection) connection);
			JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
			ArrayList macroslist = QueryUtil.extractQueryMacros(copyQuery);
			copyQuery = QueryUtil.replaceQueryMacros(copyQuery,
					new JSONObject(inputValues.get("parameterizedTable")));
			PreparedStatement preparedStatement = connection.prepareStatement(copyQuery,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			QueryUtil.getPreparedStatement(preparedStatement, parameterizedTable, macroslist);
			// The query is prepared and bound as in the other routines, and its string form is
			// what copyOut runs.
			manager.copyOut(preparedStatement.toString(), fw);

		} catch (Exception e) {
			logger.info("CopyToCSV Failed for Query :: " + copyQuery);
			e.printStackTrace();
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (fw != null) {
				fw.close();
			}
		}

		// The count is taken after the writer is closed in the finally block, so all streamed
		// output is on disk.
		String tempFolder = exportObject.optString("tempFolder", null);
		String saveFile = exportObject.optString("saveFile", null);

		LineNumberReader lnr = new LineNumberReader(
				new FileReader(SecurityFileUtil.getFile(tempFolder + saveFile + "_temp.csv", CommonUtil.getWhiteListedPaths())));
		lnr.skip(Long.MAX_VALUE);
		int numberOfRecords = lnr.getLineNumber();
		lnr.close();

		exportObject.put("numberOfRecords", numberOfRecords);

	}

	/**
	 * Runs the SQL Server bcp tool as a child process, so the query has to reach bcp as finished
	 * text. The prepared statement is bound and then closed without running; getMssqlStatement
	 * builds the text actually passed to bcp.
	 */
	public static void mssqlCopyToCsv(JSONObject exportObject, String copyQuery, Map<String, String> inputValues)
			throws Exception {

		BufferedReader bufReader = null;
		Connection connection = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();

			JSONObject parameterizedTable = new JSONObject(inputValues.get("parameterizedTable"));
			ArrayList macroslist = QueryUtil.extractQueryMacros(copyQuery);
			copyQuery = QueryUtil.replaceQueryMacros(copyQuery,
					new JSONObject(inputValues.get("parameterizedTable")));
			PreparedStatement preparedStatement = connection.prepareStatement(copyQuery,
					ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			QueryUtil.getPreparedStatement(preparedStatement, parameterizedTable, macroslist);
			preparedStatement.close();
			copyQuery = QueryUtil.getMssqlStatement(copyQuery, parameterizedTable, macroslist);
			String bcpPath = System.getProperty("server.dir") + "\\bin\\bcp.exe"; // No I18N

			Boolean isWinAuth = ChangeDBServer.isWinAuthType();

			HashMap dbparams = ChangeDBServer.getDBDetails("mssql");

			String dbServer = (String) dbparams.get("HOST");
			String dbName = (String) dbparams.get("DATABASE");
			String dbUser = (String) dbparams.get("USERNAME");
			String dbPass = (String) dbparams.get("PASSWORD");
			String instanceName = (String) dbparams.get("INSTANCENAME");
			String dbPort = (String) dbparams.get("PORT");

			String tempFolder = exportObject.optString("tempFolder", null);
			String saveFile = exportObject.optString("saveFile", null);

			List<String> commandToExecute = new ArrayList<String>();
			commandToExecute.add(bcpPath);
			commandToExecute.add(quoteArgument(copyQuery + " "));
			commandToExecute.add("queryout"); // No I18N
			commandToExecute.add(tempFolder + saveFile + "_temp.csv"); // No I18N

			String serverName = dbServer;
			// An instance name wins over a port, e.g. host db1 with instance SQLEXPRESS gives
			// db1\SQLEXPRESS, and with only port 1433 gives db1,1433.
			if ((instanceName != null) && !(instanceName.equals(""))) {
				serverName = serverName + "\\" + instanceName; // No I18N
			} else if ((dbPort != null) && !(dbPort.equals(""))) {
				serverName = serverName + "," + dbPort; // No I18N
			}
			commandToExecute.add("-S"); // No I18N
			commandToExecute.add(serverName);

			// Windows authentication uses -T; otherwise the user and a quoted password are passed.
			if (isWinAuth) {
				commandToExecute.add("-T"); // No I18N
			} else {
				commandToExecute.add("-U"); // No I18N
				commandToExecute.add(dbUser);
				commandToExecute.add("-P"); // No I18N
				commandToExecute.add(quoteArgument(dbPass));
			}
			// Field terminator "|**|" and row terminator "|***|" plus newline let exportReport
			// rebuild rows that span several lines. -w writes Unicode (UTF-16) output, which is
			// why that file is read back as UTF-16.
			commandToExecute.add("-t"); // No I18N
			commandToExecute.add("|**|"); // No I18N
			commandToExecute.add("-r"); // No I18N
			commandToExecute.add("|***|\\n"); // No I18N
			commandToExecute.add("-e"); // No I18N
			commandToExecute.add("..\\logs\\export_error.txt"); // No I18N
			commandToExecute.add("-w"); // No I18N
			commandToExecute.add("-E"); // No I18N
			commandToExecute.add("-q"); // No I18N
			commandToExecute.add("-d"); // No I18N
			commandToExecute.add(dbName);

			ProcessBuilder processBuilder = new ProcessBuilder(commandToExecute);
			Process p = processBuilder.start();
			bufReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;
			int numberOfRecords = 0;
			// Stdout is read to the end before waitFor, so the child process cannot stall on a
			// full output pipe. The count comes from the summary line, e.g. "1234 rows copied."
			// has its non-digits removed to give 1234.
			while ((line = bufReader.readLine()) != null) {
				if (line.contains(" rows copied.")) { // No I18N
					numberOfRecords = Integer.parseInt(line.replaceAll("[^0-9]", "")); // No I18N
				}
			}
			p.waitFor();

			exportObject.put("numberOfRecords", numberOfRecords);
		} catch (Exception ex) {
			logger.info("CopyToCSV Failed for Query :: " + copyQuery);
			ex.printStackTrace();
			throw ex;
		} finally {
			if (connection != null) {
				connection.close();
			}
			if (bufReader != null) {
				bufReader.close();
			}
		}

	}

	/**
	 * Wraps value in double quotes and doubles any quote inside it, e.g. ab"c becomes "ab""c".
	 */
	private static String quoteArgument(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Removes the temp CSV. A missing file or any error does not stop the caller; exceptions are
	 * only printed.
	 */
	public void deleteCSV(JSONObject exportObject) throws Exception {
		try {
			String tempFolder = exportObject.optString("tempFolder", null);
			String saveFile = exportObject.optString("saveFile", null);

			File f = new File(tempFolder + saveFile + "_temp.csv");
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the temp CSV back row by row and feeds each row to a PdfExporter or CsvExporter chosen
	 * by exportType, ignoring case. The calls run in order: initWriter, addRow per row,
	 * closeWriter, and finally unInitWriter.
	 */
	public void exportReport(JSONObject exportObject, Map<String, String> inputValues) throws Exception {

		String exportType = exportObject.optString("exportType", null);
		logger.log(logLevel, "Writing to " + exportType);

		String tempFolder = exportObject.optString("tempFolder", null);
		String saveFile = exportObject.optString("saveFile", null);

		String line = "";

		int totalRowCounter = 0;

		ExporterInterface exporter = null;

		Path path = Paths.get(tempFolder, saveFile + "_temp.csv");
		Charset charset = Charset.forName("UTF-8");
		// Only the query-based mssql path (inputValues non-null) gets UTF-16. The in-memory paths
		// pass null and are read as UTF-8, matching how createCSV wrote them even on mssql.
		if (dbServer.equals("mssql") && inputValues != null) {
			charset = Charset.forName("utf16");
		}

		BufferedReader reader = null;
		try {
			if (exportType.equalsIgnoreCase("pdf")) {
				exporter = new PdfExporter(exportObject, inputValues);
			} else if (exportType.equalsIgnoreCase("csv")) {
				exporter = new CsvExporter(exportObject, inputValues);
			}
			reader = Files.newBufferedReader(path, charset);
			exporter.initWriter();

			if (dbServer.equals("mssql") && inputValues != null) {
			    while ((line = reader.readLine()) != null) {
			        // readLine splits rows at newlines inside values, so lines are joined until
			        // the row ends with "|***|"; the newline itself is dropped. E.g. "a|**|b" then
			        // "c|***|" joins to "a|**|bc|***|", which the 5-character strip turns into
			        // "a|**|bc".
			        while (!line.endsWith("|***|")) {
			            line = line + reader.readLine();
			        }
			        line = line.substring(0, line.length() - 5);
			        totalRowCounter = exporter.addRow(line);
			    }
			} else {
			    // CSVReader parses quoted fields that span lines, and each record is turned back
			    // into a single CSV line before addRow.
			    CSVReader csvReader = new CSVReader(reader);
			    String[] record; 
			    while ((record = csvReader.readNext()) != null) {
			        String reconstructedLine = toCsvLine(record);
			        totalRowCounter = exporter.addRow(reconstructedLine);
			    }
			    csvReader.close();
			}

			exporter.closeWriter();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			exporter.unInitWriter();

		}
		logger.log(logLevel, exportType + " Export Completed");
	}
	
	/**
	 * Joins fields with commas and quotes only those holding a comma, quote, CR or LF, doubling
	 * inner quotes. A null field becomes empty. E.g. ["a", "b,c", null, "x\"y"] gives
	 * a,"b,c",,"x""y".
	 */
	private static String toCsvLine(String[] record) {
	    StringBuilder sb = new StringBuilder(256);
	    for (int i = 0; i < record.length; i++) {
	        if (i > 0) sb.append(',');
	        String field = record[i];
	        if (field == null) continue;
	        // Check if quoting is needed
	        boolean needQuotes = false;
	        for (int j = 0; j < field.length(); j++) {
	            char c = field.charAt(j);
	            if (c == ',' || c == '"' || c == '\n' || c == '\r') {
	                needQuotes = true;
	                break;
	            }
	        }
	        if (needQuotes) {
	            sb.append('"');
	            // Escape quotes within the field
	            for (int j = 0; j < field.length(); j++) {
	                char c = field.charAt(j);
	                if (c == '"') sb.append("\"\"");
	                else sb.append(c);
	            }
	            sb.append('"');
	        } else {
	            sb.append(field);
	        }
	    }
	    return sb.toString();
	}
	

}
