/*
 * Exports report data to a PDF or CSV file by way of a temporary CSV dump. Both processExport
 * variants first call initExportData, which fills the shared exportObject with folder paths, file
 * names and header texts. They then fill the temp file, either from in-memory rows (createCSV) or
 * by having the database write the query result (copyToCsv, or the bcp tool on mssql). Each of
 * these stores numberOfRecords; a count of zero deletes the storage folder and the temp file and
 * throws IllegalArgumentException. Otherwise exportReport streams the temp file line by line into
 * a PdfExporter or CsvExporter, and the temp file is deleted afterwards, even on failure.
 */
package com.calvodex.erp.server.export;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.sql.ChangeDBServer;
import com.calvodex.erp.server.sql.SQLQueryAPI;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.FileUtil;
import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AdvanceExporter {

	protected static Logger logger = Logger.getLogger("ERPLogger");

	static Level logLevel = Level.INFO;

	/**
	 * Read once when the class loads; the values "postgres", "mysql" and "mssql" select the temp
	 * folder, the dump command and the read charset in the methods below.
	 */
	static String dbServer = CommonUtil.getDBServerName();

	/**
	 * Every later step rebuilds the temp path from the tempFolder and saveFile keys set here.
	 * Exceptions are only printed, so a failure here surfaces later as a JSONException when those
	 * keys are read.
	 */
	public void initExportData(JSONObject exportObject, Map<String, Object> inputDataMap) {

		logger.log(Level.INFO,"initExportData");

		try {

			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

			String saveFolder = (String) exportObject.get("storagePath") + File.separator;

			FileUtil.makeDirectory(saveFolder);

			String tempFolder = System.getProperty("server.dir") + File.separator
				    + "temp" + File.separator;

			// For postgres the temp folder lies under the pgsql data directory, which is where the
			// COPY ... TO statement in copyToCsv writes the dump.
			if (dbServer.equals("postgres")) {
				tempFolder = System.getProperty("server.dir") + File.separator	+ "pgsql" + File.separator + "data" + File.separator + "erp_export_temp" + File.separator;
			}

			FileUtil.makeDirectory(tempFolder);

			// The millisecond suffix gives each run its own temp file name, while saveFileFinal
			// keeps the plain report name for the delivered file.
			String saveFile 	  = (String) exportObject.get("reportName") + "_" + System.currentTimeMillis();
			String saveFileFinal  = (String) exportObject.get("reportName");

			exportObject.put("saveFolder", saveFolder);
			exportObject.put("tempFolder", tempFolder);
			// Keeps only letters, digits and underscores, e.g. "Sales Report_123" becomes
			// "SalesReport_123".
			exportObject.put("saveFile", saveFile.replaceAll("[^a-zA-Z0-9_]", ""));
			// Replaces path and reserved characters and spaces with underscores, e.g. "Q1/Q2
			// Sales?" becomes "Q1_Q2_Sales_".
			exportObject.put("saveFileFinal", saveFileFinal.replaceAll("[\\\\\\/?%*:|\"<> ]", "_"));
			exportObject.put("logoImagePath", inputDataMap.get("logoImagePath"));
			exportObject.put("report_title", inputDataMap.get("report_title"));

			exportObject.put("organization_text", rb.getString("erp.report.common.input_element_for_export_text_organization"));
			exportObject.put("organization", inputDataMap.get("organization"));

			exportObject.put("filterValue", inputDataMap.get("filters"));
			exportObject.put("filter_text", inputDataMap.get("filter_text"));

			// Each optional header pair is copied only when its trigger key is present. The period
			// and collected-time labels come from the resource bundle, and the value keys differ
			// in case from the trigger keys.
			if(inputDataMap.get("time_period_text") != null){
				exportObject.put("time_period_text", rb.getString("erp.report.common.input_element_for_export_text_period"));
				exportObject.put("time_Period", inputDataMap.get("time_Period"));

			}

			if(inputDataMap.get("input_heading") != null){
				exportObject.put("input_heading", inputDataMap.get("input_heading"));
				exportObject.put("input", inputDataMap.get("input"));

			}
			
			if(inputDataMap.get("task_collected_time_heading") != null){
				exportObject.put("task_collected_time_heading", rb.getString("erp.report.common.export.data_collected_time"));
				exportObject.put("task_Collected_time_value", inputDataMap.get("task_Collected_time_value"));

			}

			if(inputDataMap.get("input_b_heading") != null){
				exportObject.put("input_b_heading", inputDataMap.get("input_b_heading"));
				exportObject.put("input_b", inputDataMap.get("input_b"));

			}


			// A caller-supplied sqlString is kept as is; otherwise a select of the visible columns
			// from the literal table name "TableName" is built.
			if(!exportObject.has("sqlString")){

				String columnString = SQLQueryAPI.getVisibleColumnQueryString((List<Map<String, Object>>) exportObject.get("columnList"));

				String sqlString = "SELECT " + columnString +	 " FROM TableName";

				exportObject.put("sqlString", sqlString);
			}

			logger.log(Level.INFO,"Completed initExportData");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts case-sensitive "union all" matches and adds one, e.g. "a union all b union all c"
	 * gives 2 + 1 = 3. Moving lastIndex past each match stops the loop from finding the same one
	 * again. The result is used only for logging.
	 */
	public static int getNumberOfTablesFromSqlString(String sqlString) throws Exception {

		int count = 0;
		int lastIndex = 0;

		while(lastIndex != -1){
			lastIndex = sqlString.indexOf("union all",lastIndex);

			if(lastIndex != -1){
				count ++;
				lastIndex += "union all".length();
			}
		}
		return count+1;
	}

	/**
	 * Writes the rows unquoted (writeNext with false) into the temp file, then sets
	 * numberOfRecords from that file's line count.
	 */
	public static void createCSV(JSONObject exportObject, List<List<Object>> reportRowsList)  throws Exception{

		logger.log(logLevel,"Create CSV DUMP for inmemory report STARTED");

		CSVWriter csvWriter = null;
		OutputStreamWriter fileWriter = null;
		String tempFile = null;
		
		try {

			tempFile = exportObject.getString("tempFolder") + exportObject.getString("saveFile") + "_temp.csv";

			fileWriter = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8);
			csvWriter = new CSVWriter(fileWriter, ',');

			for (int i = 0; i < reportRowsList.size() ; i++) {

				List<Object> reportValueList = reportRowsList.get(i);

				String[] values = new String[reportValueList.size()];

				int c = 0;
				for(int j = 0; j < reportValueList.size(); j++)
				{
					// Each cell must already be a String; any other element type throws
					// ClassCastException.
					values[c++] = (String)reportValueList.get(j);
				}
				csvWriter.writeNext(values, false);

			}
		}
		catch (Exception e) {
			logger.info("createCSV Failed");
			e.printStackTrace();
			throw e;
		}
		finally {

			try {
				if(csvWriter != null)
				{
					csvWriter.close();
				}

				if(fileWriter != null)
				{
					fileWriter.close();
				}

				// The count runs after both writers are closed, so the buffered rows are on disk.
				// Skipping to the end makes getLineNumber equal the number of lines, e.g. 3 rows
				// give 3.
				LineNumberReader lnr = new LineNumberReader(new FileReader(new File(tempFile)));
				lnr.skip(Long.MAX_VALUE);
				int numberOfRecords = lnr.getLineNumber();
				lnr.close();

				exportObject.put("numberOfRecords", numberOfRecords);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		logger.log(logLevel,"Create CSV DUMP for inmemory report COMPLETED");
	}

	/**
	 * Passes null inputValues to exportReport, so the dump is read as UTF-8 comma-separated CSV
	 * and no column transformers run.
	 */
	public void processExport(JSONObject exportObject, Map<String,  Object> inputDataMap, List<List<Object>> reportRowsList) throws Exception{


		Long totalTime = System.currentTimeMillis();

		 initExportData(exportObject,inputDataMap);

		logger.log(Level.INFO,"Started Processing Export ");
		logger.log(Level.INFO,"ReportName : " +  exportObject.get("reportName") );

		Long csvTime = System.currentTimeMillis();

		createCSV(exportObject, reportRowsList);

		csvTime = System.currentTimeMillis() -csvTime;

		logger.log(Level.FINE,"CSV Time : " + (csvTime/1000) + " secs");

		
		// An empty result removes the storagePath folder created by initExportData and the temp
		// file, then reports the empty result to the caller as IllegalArgumentException.
		if(exportObject.getLong("numberOfRecords") == 0)
		{
			logger.log(Level.FINE,"No data available to export");
			FileUtil.deleteDirectory(exportObject.getString("storagePath"));
			deleteCSV(exportObject);
			throw new IllegalArgumentException();
		}

		Long expTime = System.currentTimeMillis();

		// The finally block removes the temp file even when exporting throws; the timing logs
		// below run only on success.
		try {
			exportReport(exportObject, null);
		}
		finally {
			deleteCSV(exportObject);
		}

		expTime = System.currentTimeMillis() -expTime;

		logger.log(Level.FINE,"EXP Time : " + (expTime/1000) + " secs");

		totalTime = System.currentTimeMillis() -totalTime;

		logger.log(Level.FINE,"Total time taken :  " + (totalTime/1000) + " secs");

	}

	/**
	 * Dumps sqlString from the database and passes inputValues on to exportReport. With non-null
	 * inputValues, mysql and mssql dumps are split on "|**|", mssql dumps are read as UTF-16, and
	 * transformers are applied.
	 */
	public void processExport(JSONObject exportObject, Long cvId, Map<String, String> inputValues, Map<String,  Object> inputDataMap) throws Exception{

		Long totalTime = System.currentTimeMillis();

		 initExportData(exportObject,inputDataMap);

		logger.log(Level.INFO,"Started Processing Export ");
		logger.log(Level.INFO,"ReportName : " +  exportObject.get("reportName") );

		Long csvTime = System.currentTimeMillis();

		copyToCsv(exportObject);
		
		csvTime = System.currentTimeMillis() -csvTime;

		logger.log(Level.FINE,"CSV Time : " + (csvTime/1000) + " secs");
		
		if(exportObject.getLong("numberOfRecords") == 0)
		{
			logger.log(Level.FINE,"No data available to export");
			FileUtil.deleteDirectory(exportObject.getString("storagePath"));
			deleteCSV(exportObject);
			throw new IllegalArgumentException();
		}
		
		Long expTime = System.currentTimeMillis();

		try {
			exportReport(exportObject, inputValues);
		}
		finally {
			deleteCSV(exportObject);
		}

		expTime = System.currentTimeMillis() -expTime;

		logger.log(Level.FINE,"EXP Time : " + (expTime/1000) + " secs");
		totalTime = System.currentTimeMillis() -totalTime;

		logger.log(Level.FINE,"Total time taken :  " + (totalTime/1000) + " secs");

	}


	public static void copyToCsv(JSONObject exportObject) throws Exception{

		String sqlQueryString = exportObject.getString("sqlString");

		logger.log(Level.FINE,"Quering from "+ getNumberOfTablesFromSqlString(sqlQueryString) +" tables");

		logger.log(logLevel,"CSV DUMP STARTED");

		if(dbServer.equals("mssql")){

			String copyQuery = sqlQueryString;

			mssqlCopyToCsv(exportObject, copyQuery);
		}
		else{

			String tempFolder = exportObject.getString("tempFolder");
			String saveFile = exportObject.getString("saveFile");

			String sqlString = sqlQueryString;

			if(dbServer.equals("mysql")){

				// Doubles each backslash for the MySQL string literal, e.g. C:\erp\temp\ becomes
				// C:\\erp\\temp\\.
				tempFolder = tempFolder.replaceAll("\\\\", "\\\\\\\\");

				// Fields are separated by "|**|" with escaping turned off, matching the separator
				// that parseLine splits on.
				String copyQuery = sqlString+" INTO OUTFILE "+"\""+  tempFolder  + saveFile + "_temp.csv"+"\" "
						+ "FIELDS TERMINATED BY '|**|' ESCAPED BY '' LINES TERMINATED BY '\n' ;";

				copyToCsv(exportObject, copyQuery);
			}
			else if(dbServer.equals("postgres")){

				// COPY with the csv option writes standard comma CSV, which parseLine reads with
				// the opencsv parser.
				String copyQuery = "COPY ("+ sqlString +") TO '"+ tempFolder + saveFile + "_temp.csv' csv";
				copyToCsv(exportObject, copyQuery);
			}
		}
		logger.log(logLevel,"CSV DUMP COMPLETED");
	}

	/**
	 * Executes the dump statement, then counts the lines of the file the database wrote to set
	 * numberOfRecords. That file is read from the local filesystem, so the dump path must be
	 * readable by this process.
	 */
	public static void copyToCsv(JSONObject exportObject, String copyQuery) throws Exception{

		Connection connection = null;
		Statement statement = null;

		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			statement.execute(copyQuery);

			String tempFolder = exportObject.getString("tempFolder");
			String saveFile = exportObject.getString("saveFile");

			LineNumberReader lnr = new LineNumberReader(new FileReader(new File( tempFolder  + saveFile + "_temp.csv")));
			lnr.skip(Long.MAX_VALUE);
			int numberOfRecords = lnr.getLineNumber();
			lnr.close();

			exportObject.put("numberOfRecords", numberOfRecords);
			
		}catch(Exception e){
			
			logger.info("CopyToCSV Failed for Query :: " + copyQuery);
			e.printStackTrace();
			throw e;
		}
		finally {

			if(connection!=null){
				connection.close();
			}
			if(statement!=null){
				statement.close();
			}
		}
		
	}

	public static void mssqlCopyToCsv(JSONObject exportObject, String copyQuery) throws Exception{

		BufferedReader bufReader = null;
		try
		{
			// Runs the bcp tool from the server's bin folder with queryout, so the query result
			// goes straight into the temp file.
			String bcpExe = Paths.get(System.getProperty("server.dir"), "bin", "bcp.exe").toString();
			Boolean isWinAuth = ChangeDBServer.isWinAuthType();

			HashMap dbparams = ChangeDBServer.getDBDetails("mssql");

			String dbServer = (String) dbparams.get("HOST");
			String dbName = (String) dbparams.get("DATABASE");
			String dbUser = (String) dbparams.get("USERNAME");
			String dbPass = (String) dbparams.get("PASSWORD");
			String instanceName = (String) dbparams.get("INSTANCENAME");
			String dbPort = (String) dbparams.get("PORT");

			String tempFolder = exportObject.getString("tempFolder");
			String saveFile = exportObject.getString("saveFile");

			List<String> command = new ArrayList<String>();
			command.add(bcpExe);
			command.add(copyQuery);
			command.add("queryout");
			command.add(tempFolder + saveFile + "_temp.csv");
			command.add("-S");

			// An instance name takes precedence over the port, e.g. "host\INST" or else
			// "host,1433".
			String serverArg = dbServer;
			if (!(instanceName ==null || instanceName.equals("")))
			{
				serverArg+="\\"+instanceName;
			}
			else if (!(dbPort==null || dbPort.equals("")) )
			{
				serverArg+=","+dbPort;
			}
			command.add(serverArg);

			if(isWinAuth){  // Windows authentication: trusted connection
				command.add("-T");
			}else
			{  // SQL Server authentication: user name and password
				command.add("-U");
				command.add(dbUser);
				command.add("-P");
				command.add(dbPass);
			}

			// Fields end with "|**|" and rows with a newline. With -w the output is Unicode, which
			// is why exportReport reads mssql dumps as UTF-16.
			command.add("-t");
			command.add("|**|");
			command.add("-r");
			command.add("\\n");
			command.add("-e");
			command.add("..\\logs\\export_error.txt");
			command.add("-w");
			command.add("-E");
			command.add("-q");
			command.add("-d");
			command.add(dbName);

			Process p = new ProcessBuilder(command).start();

			bufReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;

			int numberOfRecords = 0;
			// Standard output is read to the end before waitFor. The count comes from the digits
			// of the " rows copied." line, e.g. "3 rows copied." gives 3.
			while ((line = bufReader.readLine()) != null)
			{
				if(line.contains(" rows copied.")){
					numberOfRecords =  Integer.parseInt(line.replaceAll("[^0-9]", ""));
				}
			}
			p.waitFor();

			exportObject.put("numberOfRecords", numberOfRecords);
		}
		catch(Exception ex){
			logger.info("CopyToCSV Failed for Query :: " + copyQuery);
			ex.printStackTrace();
			throw ex;
		} 
		finally
		{
			if(bufReader != null)
			{
				bufReader.close();
			}
		}
	}

	/**
	 * Errors are only printed, so cleanup inside a finally block does not replace an exception
	 * already thrown.
	 */
	public void deleteCSV(JSONObject exportObject) throws Exception{

		try {
			String tempFolder = exportObject.getString("tempFolder");
			String saveFile = exportObject.getString("saveFile");

			File f = new File(tempFolder + saveFile + "_temp.csv");
			f.delete();
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Picks the exporter by exportType and calls initWriter. It then passes each temp-file line to
	 * addRow and finishes with closeWriter; unInitWriter runs in the finally block.
	 */
	public void exportReport(JSONObject exportObject, Map<String, String> inputValues) throws Exception {

		String exportType = exportObject.getString("exportType");
		logger.log(logLevel,"Writing to " + exportType);

		String tempFolder = exportObject.getString("tempFolder");
		String saveFile = exportObject.getString("saveFile");

		String line = "";
		int totalRowCounter = 0;

		ExporterInterface exporter = null;

		Path path = Paths.get(tempFolder, saveFile + "_temp.csv");
		Charset charset = Charset.forName("UTF-8");

		// Matches the UTF-16 output of bcp -w; every other dump, and every in-memory dump, is read
		// as UTF-8.
		if(dbServer.equals("mssql") && inputValues != null){
			charset = Charset.forName("utf16");
		}

		BufferedReader reader = null;

		try {
			if (exportType.equalsIgnoreCase("pdf"))
			{
				exporter = new PdfExporter(exportObject, inputValues);
			}
			else if(exportType.equalsIgnoreCase("csv"))
			{
				exporter = new CsvExporter(exportObject, inputValues);
			}

			reader = Files.newBufferedReader(path,charset);

			exporter.initWriter();

			while((line = reader.readLine()) != null){
				totalRowCounter = exporter.addRow(line);
			}

			exporter.closeWriter();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {

			try {

				if(reader != null)
				{
					reader.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			exporter.unInitWriter();
		}

		logger.log(logLevel,exportType +" Export Completed");

	}

}
