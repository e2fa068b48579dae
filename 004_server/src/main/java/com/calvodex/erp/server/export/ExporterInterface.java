/*
 * Holds the state and steps shared by the file exporters. A subclass first calls initWriter to
 * read the column count. On its first row, initHeaderRow builds the header labels and a map from
 * each configured column to its field position. Each incoming line is then split by parseLine, and
 * each cell is cleaned by transformData. The row counters, the mapping and the per-column
 * transformer settings are fields that the subclasses read and update directly.
 */
package com.calvodex.erp.server.export;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.transformers.Transformer;
import com.calvodex.erp.server.util.APIUtil;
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

	protected static Logger logger =  Logger.getLogger("ExportLogger");
	 
	/**
	 * totalRowCounter counts rows over the whole export, fileRowCounter only rows in the current
	 * output file.
	 */
	int totalRowCounter = 0;
	int fileRowCounter = 0;
	int fileNo = 0;
	int pageNumber = 0;
	boolean firstRowInFile = true;
	int colCount = 0;
	Integer[] columnIndexMapping = null;
	String[] colHeaders = null;
	JSONObject exportObject = null;
	JSONArray exportedFiles = new JSONArray();
	ResourceBundle rb = null;
	Map<String, String> inputValues = null;
	Hashtable columnOps = new Hashtable();

	void initWriter() throws Exception{
		colCount = 0;
		rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList columnList = (ArrayList)APIUtil.getInstance().JSONArrayToList(exportObject.getJSONArray("columnList"));
		// colCount is the number of entries in columnList; subclasses size their header and row
		// arrays from it.
		colCount = columnList.size();
	}

	abstract int addRow(String line) throws Exception;
	 
	abstract void closeWriter() throws Exception;

	abstract void unInitWriter() throws Exception;

	String transformData(String value, int columnIndex) throws Exception {
		// Blank text, the \N marker and the word NULL all count as no value; value must not be
		// null here, since trim is called on it.
		if(value.trim().equals("") || value.equals("\\N") || value.equals("NULL"))
		{
			value = null;
		}
		
		if(inputValues != null){
			// Transformers apply only when inputValues is set; columnOps is keyed by the field
			// position that initHeaderRow stored, which is the same value addRow passes in.
			Map<String, Object> columnMap = (Map)columnOps.get(columnIndex);
			if(columnMap != null){
				String transformerclass = (String) columnMap.get("TRANSFORMER");
				Class classToInvoke = Class.forName(transformerclass.trim());
				// A new transformer is created by reflection for every cell, from the class name
				// in the column settings.
				Transformer transformer = (Transformer) classToInvoke.newInstance();
				value = (String)transformer.renderCell(rb, null, columnMap, inputValues, value, true, false);
			}
		}
		
		if(value == null)
		{
			// Anything still missing after transforming prints as "-", so this method never
			// returns null.
			value = "-";
		}
		
		return value;
	}

	void initHeaderRow() throws Exception{


		// The mapping is built only once; later calls, such as after a PDF file split, keep the
		// existing one.
		if(columnIndexMapping == null) { 
			ArrayList columnList = (ArrayList)APIUtil.getInstance().JSONArrayToList(exportObject.getJSONArray("columnList"));
			String[] headerColumns = getHeaderColumns(columnList); 
			columnIndexMapping = new Integer[headerColumns.length];
			int c =0;
			colHeaders = new String [colCount];
			for(int j=0; j < columnList.size(); j++) {
				HashMap columnMap = (HashMap) columnList.get(j);
				String columnName = (String) columnMap.get("COLUMNALIAS");
				if(columnName == null) {
					columnName = (String)columnMap.get("COLUMNNAME");
				}

				int columnIndex = j;
				// Matching ignores case and stops at the first hit. Because headerColumns comes
				// from the same list, each column maps to its own position unless an earlier
				// column has the same name; e.g. columns "Id" and "id" both map to 0.
				for(int k=0; k<headerColumns.length;k++) {
					if(headerColumns[k].equalsIgnoreCase(columnName)) {
						columnIndex = k;
						columnIndexMapping[j] = k;
						break;
					}
				}
				// DISPLAYNAME is a resource bundle key, and a missing key makes getString throw.
				colHeaders[c++] = rb.getString((String)columnMap.get("DISPLAYNAME"));
				String transformerclass = (String) columnMap.get("TRANSFORMER");
				if(transformerclass != null) {
					columnOps.put(columnIndex, columnMap);
				}
			}
		}
	}

	/**
	 * Gives each column's alias, or its name when no alias is set, in list order.
	 */
	public static String [] getHeaderColumns(List<Map<String,Object>> columnList) throws Exception  {


		String[] columns = new String[columnList.size()];

		int c =0;
		for(int j=0; j < columnList.size(); j++) {
			HashMap columnMap = (HashMap) columnList.get(j);
			String columnName = (String) columnMap.get("COLUMNALIAS");
			if(columnName == null) {
				columnName = (String)columnMap.get("COLUMNNAME");
			}
			columns[c++] = columnName;
		}
		return columns;
	}
	
	public static String[] parseLine(String csvLine, Map<String,String> inputValues) throws Exception {
		String[] result = new String[0];
		String dbServer = CommonUtil.getDBServerName();
		
		// For MySQL or SQL Server with input values, lines are split on the literal marker |**|;
		// otherwise they are parsed as comma-separated text with double-quote quoting.
		if(dbServer.equals("mysql") && inputValues != null){
			result = customLineParser(dbServer, csvLine, "\\|\\*\\*\\|");
		}
		else if(dbServer.equals("mssql") && inputValues != null){
			result = customLineParser(dbServer, csvLine, "\\|\\*\\*\\|");
		}
		else{
			result = new CSVParser (',','"','\0',false).parseLine(csvLine);
		}
		
		return result;
	}
	
	public static String[] customLineParser(String dbServer, String csvLine, String separator) throws Exception {
		String[] result = new String[0];
		// A null or empty line yields an empty array.
		if(csvLine != null && !csvLine.isEmpty()){
			// E.g. "a|**|b|**|c" gives [a, b, c] for MySQL and [a, b] for SQL Server.
			result = csvLine.split(separator);
			// for mssql the last split field is left out
			int arrayLength = dbServer.equalsIgnoreCase("mssql") ? result.length - 1 : result.length;
			String[] parsedResult = new String[arrayLength];
			for(int i = 0; i< arrayLength; i++){
				parsedResult[i] = result[i];
			}
			return parsedResult;
		}
		else{
			return result;
		}
	}
	
	public static String getLocalFontPath(String fontName)
	{
		String fontPath = "";
		try {
			// A WINDIR of C:\Windows gives C:/Windows/Fonts/arial.ttf; if WINDIR is unset, replace
			// throws, the trace is printed and null is returned.
			fontPath = System.getenv("WINDIR");
			fontPath = fontPath.replace("\\", "/");
			fontPath = fontPath + "/Fonts/"+fontName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fontPath;
	}


}
