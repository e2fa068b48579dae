/*
 * Shared base for the exporters. It holds the row counters, the column mapping and the per-column
 * transformer settings. initWriter reads the column count from columnList. initHeaderRow, run
 * before the first row, builds the localized headers and maps each column to its position in a
 * dump line. parseLine splits a dump line according to the database's format, and transformData
 * turns missing values into "-" and applies any configured Transformer class.
 */
package com.calvodex.erp.server.export;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.Transformer;
import com.calvodex.erp.server.util.CommonUtil;
import com.opencsv.CSVParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ExporterInterface {

	protected static Logger logger = Logger.getLogger("ExportLogger");

	int totalRowCounter = 0;
	int fileRowCounter = 0;
	int fileNo = 0;
	int pageNumber = 0;


	boolean firstRowInFile = true;
	int colCount = 0;


	Integer[] columnIndexMapping = null;

	String[] colHeaders =  null;

	JSONObject exportObject = null;
	JSONArray exportedFiles = new JSONArray();

	ResourceBundle rb = null;

	Map<String, String> inputValues = null;

	/**
	 * Maps a column index to its column map when that column names a TRANSFORMER; transformData
	 * reads it only when inputValues is non-null.
	 */
	Hashtable columnOps = new Hashtable();

	void initWriter() throws Exception{

		this.colCount = 0;
		rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList columnList = (ArrayList)exportObject.getJSONArray("columnList").toList(); // org.json now stores a put List as a JSONArray
		colCount =  columnList.size();
	}

	abstract int addRow(String line) throws Exception;

	abstract void closeWriter() throws Exception ;

	abstract void unInitWriter()  throws Exception;

	String transformData(String value,int columnIndex) throws Exception {

		// Blank text and the literal markers \N and NULL all count as missing and end up as "-".
		if(value.trim().equals("") || value.equals("\\N") || value.equals("NULL") )
		{
			value = null;
		}

		if(inputValues != null)
		{
			Map<String, Object> columnMap = (Map<String, Object>) columnOps.get(columnIndex);

			if(columnMap != null)
			{
				String transformerclass = (String)columnMap.get("TRANSFORMER");

				// A new transformer instance is created by reflection for every cell.
				Class classToInvoke = Class.forName(transformerclass.trim());
				Transformer transformer= (Transformer)classToInvoke.newInstance();
				value = (String) transformer.renderCell(rb, null, columnMap, inputValues, value, true, false);
			}
		}
		if(value == null)
			value = "-";

		return value;
	}


	void initHeaderRow() throws Exception{

		if(columnIndexMapping == null)
		{
			ArrayList columnList = (ArrayList)exportObject.getJSONArray("columnList").toList();
			String[] headerColumns = getHeaderColumns(columnList);
			columnIndexMapping = new Integer[headerColumns.length];

			int c = 0;
			this.colHeaders =  new String[colCount];
			for(int j = 0; j < columnList.size(); j++)
			{
				HashMap columnMap = (HashMap)columnList.get(j);
				String columnName = (String)columnMap.get("COLUMNALIAS");

				if(columnName == null)
				{
					columnName = (String)columnMap.get("COLUMNNAME");
				}

				// A column keeps index j in columnOps when no header matches. Because the headers
				// come from the same list, the first case-insensitive match wins: columns "Id",
				// "name", "NAME" map to 0, 1, 1.
				int columnIndex = j;


				for(int k=0; k < headerColumns.length; k++){

					if(headerColumns[k].equalsIgnoreCase(columnName))
					{
						columnIndex = k;
						columnIndexMapping[j] = k;
						break;
					}
				}
				
				// DISPLAYNAME is used as a resource bundle key, so a missing key throws
				// MissingResourceException.
				colHeaders[c++] =  rb.getString((String)columnMap.get("DISPLAYNAME"));
				String transformerclass = (String)columnMap.get("TRANSFORMER");

				if(transformerclass != null)
				{
					columnOps.put(columnIndex, columnMap);
				}
			}
		}
	}

	public static String[] getHeaderColumns(List<Map<String,Object>> columnList) throws Exception {

		String[] columns = new String[columnList.size()];
		int c = 0;
		for(int j = 0; j < columnList.size(); j++)
		{
			HashMap columnMap = (HashMap)columnList.get(j);
			String columnName = (String)columnMap.get("COLUMNALIAS");

			if(columnName == null)
			{
				columnName = (String)columnMap.get("COLUMNNAME");
			}

			columns[c++] = columnName;
		}
		return columns;
	}


	public static String[] parseLine(String csvLine, Map<String, String>  inputValues) throws Exception 
	{
	String[] result = new String[0];
	String dbServer = CommonUtil.getDBServerName();	
		
	// The "|**|" split applies only to mysql and mssql with non-null inputValues. Everything else
	// goes to opencsv with comma separator and double-quote quoting.
	if((dbServer.equals("mysql") && inputValues != null)){
		result = customLineParser(dbServer, csvLine, "\\|\\*\\*\\|");
	}
	else if(dbServer.equals("mssql") && inputValues != null){
		result = customLineParser(dbServer, csvLine, "\\|\\*\\*\\|");
	}
	else{
		result = new CSVParser(',','"','\0',false).parseLine(csvLine);
	}
	
	return result;
	}

	public static String[] customLineParser(String dbServer, String csvLine, String separator) throws Exception	
	{
		String result[] = new String[0];
		if(csvLine != null && !csvLine.isEmpty())
		{
			result = csvLine.split(separator);
	
			// For mssql the last split piece is dropped, e.g. "a|**|b|**|c" gives [a, b]. Because
			// split drops trailing empty strings, "|**|" alone yields an empty array, and Math.max
			// keeps the length at zero.
			int arrayLength= dbServer.equalsIgnoreCase("mssql")?Math.max(0, result.length-1): result.length;
			String[] parsedResult = new String[arrayLength];
	
			for(int i=0; i< arrayLength; i++){
				parsedResult[i] = result[i];
			}
			
			return parsedResult;
		}
		return result;
	}
	
	/**
	 * Builds WINDIR plus "/Fonts/" plus the font name with forward slashes, e.g. C:\Windows gives
	 * C:/Windows/Fonts/arial.ttf. If WINDIR is unset, the exception is caught and null is
	 * returned.
	 */
	public static String getLocalFontPath(String fontName){
		String fontPath = "";
		try {
			fontPath = System.getenv("WINDIR");
		
			fontPath = fontPath.replace("\\","/"); //for windows
			fontPath = fontPath.concat("/Fonts/"+fontName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fontPath;
	}
}
