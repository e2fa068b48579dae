/*
 * Writes export rows to a comma-separated file. initWriter opens the file named by the export
 * settings. addRow writes the header line before the first data row, then one line per call.
 * closeWriter closes both writers and stores the written file names back in the export object.
 * Column lookup, line splitting and cell clean-up come from the shared base class, so initWriter
 * must run before addRow.
 */
package com.calvodex.erp.server.export;

import com.opencsv.CSVWriter;

import java.io.FileWriter;
import java.util.Map;

import org.json.JSONObject;

public class CsvExporter extends ExporterInterface{

	FileWriter fileWriter = null;
	CSVWriter csvWriter = null;

	public CsvExporter(JSONObject exportObject, Map<String, String> inputValues){
		this.exportObject = exportObject;
		this.inputValues = inputValues;
	}
	
	@Override
	public void initWriter() throws Exception{
		
		super.initWriter();

		String saveFolder = exportObject.optString("saveFolder", null);
		String saveFile = exportObject.optString("saveFileFinal", null);
		
		// The path is folder, file name, a dot and exportType joined directly, so the folder value
		// needs its own trailing separator; only the bare file name goes into exportedFiles.
		fileWriter = new FileWriter(saveFolder + saveFile + "." + exportObject.optString("exportType", null));
		
		csvWriter = new CSVWriter(fileWriter, ',');
		exportedFiles.put(saveFile + "." + exportObject.optString("exportType", null));
	}
	
	@Override
	public int addRow(String line) throws Exception{
		
		if(firstRowInFile)
		{
			initHeaderRow();
			firstRowInFile = false;
		}
		
		String[] lineVariables = parseLine(line, inputValues);

		totalRowCounter++;
		fileRowCounter++;
		
		int c = 0;
		String[] values = new String[colCount];
		
		int length = lineVariables.length;
		// Fields beyond the configured column count are ignored; e.g. 7 parsed fields with 5
		// columns give at most 5 cells.
		if(colCount < lineVariables.length){
			length = colCount;
		}
		
		for(int j = 0; j < length; j++)
		{ 
			if(columnIndexMapping[j]!= null) {
				String value = lineVariables[columnIndexMapping[j]];
				value = transformData(value, columnIndexMapping[j]);
				if(value != null) {
					values[c++] = value; 
				}
			}
		}

		// With false, opencsv quotes only the fields that need it rather than every field.
		csvWriter.writeNext(values, false);
		
		return totalRowCounter;
	}
	
	@Override
	public void closeWriter() throws Exception{
		csvWriter.close();
		fileWriter.close();
		exportObject.put("exportedFiles", exportedFiles);
	}
	
	@Override
	public void unInitWriter(){
		try{
			if(fileWriter != null){
				fileWriter.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	void initHeaderRow() throws Exception {
		super.initHeaderRow();
		csvWriter.writeNext(colHeaders, false);
	}
}
