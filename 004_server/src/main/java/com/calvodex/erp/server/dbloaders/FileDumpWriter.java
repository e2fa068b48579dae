package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FileDumpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * FileDumpWriter:
 *
 * This class writes DB records in to a temporary file and
 * later loads the file into the table.
 */

public class FileDumpWriter {

	protected static final ExecutorService DB_DUMP_EXECUTOR = Executors.newFixedThreadPool(10);

	public enum FileDumpOption{
		IGNORE,REPLACE;
	}

	private OutputStreamWriter outWriter = null;
	protected PrintWriter writer = null;
	private String fileName = null;
	private String tableName = null;
	private String fileType = ".txt";
	protected String nullChar = "\\N";
	protected Logger logger = Logger.getLogger("DebugLogger");

	public FileDumpWriter( String tableName ){
		this.tableName = tableName;
		initTempFile();
		nullChar = DBUtil.getDBNullChar();
	}

	/**
	 * This constructor keeps the default null marker "\N" rather than the database's own.
	 */
	public FileDumpWriter(String tableName, String fileType){
		this.tableName = tableName;
		this.fileType = fileType;
		initTempFile();
	}

	public void writeData(String permission ){
		writer.println(permission);
	}
	
	public void writeData(ArrayList tableData, String separator){
		writeData(tableData, separator, true);
	}

	public void writeData(ArrayList tableData, String separator, boolean escapeString) {
		QueryGenerator generator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		for( int i = 0; i < tableData.size(); i++){
			ArrayList row = (ArrayList)tableData.get(i);
			String str = "";
			for( int j = 0; j < row.size(); j++ ){
				String value = (String)row.get(j);
				if(escapeString){
					value = generator.getEscapedString(value);
				}
				// Every value, the last included, is followed by the separator; the row [a, b]
				// with a tab gives "a\tb\t".
				str = str + value + separator;
			}
			writer.println(str);
		}
	}

	/**
	 * Writes one line per guid: the generation id and the guid, each followed by the field delimiter.
	 * @param generationId
	 * @param guids
	 */
	public void writeData(Long generationId, ArrayList guids){
		QueryGenerator generator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String str = null;
		int size = guids.size();
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		for( int i = 0; i < size; i++){
			String guid = (String)guids.get(i);
			// Backslashes in the guid are doubled before the general escaping, so a\b is written
			// as a\\b.
			str = generator.getEscapedString(Long.toString(generationId)) + fieldDelimiter + generator.getEscapedString(guid.replaceAll("\\\\", "\\\\\\\\")) +  fieldDelimiter ;
			writer.println(str);
		}
	}
	
	public void writeData(Long generationId, ArrayList guids, Long inputId, String strInputType){
		QueryGenerator generator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String str = null;
		int size = guids.size();
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		for( int i = 0; i < size; i++){
			Long guid = (Long)guids.get(i);
			str = generator.getEscapedString(Long.toString(generationId)) + fieldDelimiter + generator
					.getEscapedString(Long.toString(guid)) +  fieldDelimiter + generator
					.getEscapedString(Long.toString(inputId)) + fieldDelimiter + generator
					.getEscapedString(strInputType) + fieldDelimiter ;
			writer.println(str);
		}
	}
	
	/**
	 * This method writes the Monitoring data into the data input file. It is very similar to
	 * the 'writeData' method, except that it doesn't append the 'separator' character to the
	 * end of the record
	 */
	public void writeMonitoringData(ArrayList tableData, String separator) {
		for(int i = 0; i < tableData.size(); i++){
			String str = (String)tableData.get(i);
			str = FileDumpUtil.getEscapedQuotedString(str);
			writer.println(str);
		}
	}

	public synchronized void flush() {
		writeToFile();
	}

	public synchronized void flush(FileDumpOption fileDumpOption, String[] columns) {
		// The writers must be flushed and closed first so every buffered line is on disk before
		// the load reads the file. After this the writer is null and the instance cannot write
		// again.
		writeToFile();
		dumpToDatabase(fileDumpOption, columns);		
	}

	/**
	 * Same as flush(fileDumpOption, columns), then runs onDone (also when the load failed).
	 */
	public void flush(FileDumpOption fileDumpOption, String[] columns, Runnable onDone) {
		try {
			flush(fileDumpOption, columns);
		}
		finally {
			if(onDone != null) {
				onDone.run();
			}
		}
	}

	//creates the temporary file to store the entries temporarily
	private void initTempFile(){
		try {
			String dir = System.getProperty("server.dir") + File.separator +"temp";
			File f =  new File( dir );
			if( !f.exists() ){
				f.mkdir();
			}
			// A timestamp plus a random integer keeps file names apart when several writers target
			// the same table at once.
			fileName = dir + File.separator + tableName + "_" + System.currentTimeMillis() + "_" + RandomNumberGenerator.GetRandomInteger() + fileType;
			String encoding = CommonUtil.getFileEncoding();
			outWriter = new OutputStreamWriter( new FileOutputStream(fileName), encoding);
			// Autoflush is off, so lines reach the file only when flush is called.
			writer = new PrintWriter(outWriter , false);
		}
		catch(Exception e) {
			// If setup fails, the writer stays null.
			e.printStackTrace();
		}
	}

	protected void writeToFile(){
		writer.flush();
		closeWriters();
	}

	private void closeWriters(){
		try {
			writer.close();
			outWriter.close();
			writer = null;
			outWriter = null;
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private synchronized void dumpToDatabase(FileDumpOption fileDumpOption, String[] columns){
		// The file name is null only if setup threw before the name was built.
		if( fileName == null ){
			return;
		}
		boolean loaded = false;
		try {
			File tmpFile = new File( fileName );
			String path = tmpFile.getAbsolutePath();
			// Backslashes in the absolute path become forward slashes, so the path handed to the
			// load query holds none; for example C:\srv\temp\t.txt becomes C:/srv/temp/t.txt.
			path = path.replace("\\", "/");
			QueryGenerator generator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String loadQuery = generator.loadDataQuery(tableName, columns, path, "\t", "\\r\\n", "\"");
			// A failed load is reported by a returned text that starts with "CopyException".
			if( loadQuery != null && loadQuery.startsWith("CopyException") ){
				throw new Exception(loadQuery);
			}
			loaded = true;
		}
		catch( Exception exp ){
			exp.printStackTrace();
		}
		finally{
			// The temporary file is deleted only after a successful load, so after that the rows
			// exist only in the table; a failed load leaves them in the file.
			if( loaded ){
				deleteFile();
			}
		}
	}
	
	private void deleteFile(){
		try{
			if( fileName == null ){
				return;
			}
			File tmpFile = new File( fileName );
			tmpFile.delete();
			tmpFile = null;
		}
		catch( Exception ex ){
			ex.printStackTrace();
		}
	}

	public String getFileName() {
		return fileName;
	}

	public String getTableName() {
		return tableName;
	}
}
