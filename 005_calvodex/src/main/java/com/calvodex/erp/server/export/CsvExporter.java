/*
 * Writes the final CSV file for exportReport. initWriter opens saveFolder plus saveFileFinal plus
 * the exportType extension and records that name in exportedFiles. addRow writes the localized
 * header before the first row, then each parsed, remapped and transformed row. closeWriter closes
 * the writers and publishes exportedFiles into exportObject.
 */
package com.calvodex.erp.server.export;

import com.opencsv.CSVWriter;

import java.io.FileWriter;
import java.util.Map;

import org.json.JSONObject;

public class CsvExporter extends ExporterInterface {

	FileWriter fileWriter = null;
	CSVWriter csvWriter = null;

    public CsvExporter(JSONObject exportObject, Map<String, String> inputValues) {
        this.exportObject= exportObject;
        this.inputValues = inputValues;
    }
	
    
	public void initWriter() throws Exception {

		super.initWriter();

		String saveFolder = exportObject.getString("saveFolder");
		String saveFile = exportObject.getString("saveFileFinal");

		fileWriter = new FileWriter(saveFolder + saveFile + "."+exportObject.getString("exportType"));
		csvWriter = new CSVWriter(fileWriter, ',');

		exportedFiles.put(saveFile + "."+exportObject.getString("exportType"));
	}

	public int addRow(String line) throws Exception{

		if(firstRowInFile)
		{
			initHeaderRow();
			firstRowInFile = false;
		}

		String[] lineVariables = parseLine(line,inputValues);

		this.totalRowCounter++;
		this.fileRowCounter++;

		// The values array holds colCount cells. Columns without a header match have a null
		// mapping and are skipped, and transformData turns missing values into "-".
		int c = 0;
		String[] values = new String[colCount];

		for(int j = 0; j < lineVariables.length; j++){

			if(columnIndexMapping[j] == null)
			{
				continue;
			}

			// The mapping gives the position of column j in the dump line, as matched by header
			// name in initHeaderRow.
			String value = lineVariables[columnIndexMapping[j]];

			value = transformData(value, columnIndexMapping[j]);

			if(value != null)
			{
				values[c++] = value;
			}
		}

		csvWriter.writeNext(values, false);

		return this.totalRowCounter ;
	}


	public void closeWriter() throws Exception {
		csvWriter.close();
		fileWriter.close();

		exportObject.put("exportedFiles",exportedFiles);
	}

	public void unInitWriter()
	{
		try {	
			
			if(fileWriter != null)
			{
				fileWriter.close();
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void initHeaderRow() throws Exception {

		super.initHeaderRow();
		csvWriter.writeNext(colHeaders, false);
	}

}
