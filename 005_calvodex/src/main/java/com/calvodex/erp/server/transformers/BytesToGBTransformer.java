/*
 * Converts byte counts to gigabytes with exactly four decimal places. The
 * FOLDER_SIZE_GB_FOLDER_STATISTICS column holds several sizes joined by semicolons; each is
 * converted separately and rejoined with ";" for export, or followed by "<br><br>" for display.
 * Any other column converts a single number, and null passes through.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class BytesToGBTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();
		StringBuilder exportBuilder = new StringBuilder();
		String displayName = (String)columnMap.get("COLUMNALIAS");
		if(displayName==null) {
			displayName = (String)columnMap.get("COLUMNNAME");
		}
		DecimalFormat df = new DecimalFormat("#.##");
		// Raising the minimum fraction digits to 4 also raises the maximum, so 1610612736 bytes
		// prints as "1.5000" and, with one integer digit required, 536870912 bytes prints as
		// "0.5000".
		df.setMinimumFractionDigits(4); 
		df.setMinimumIntegerDigits(1); 
		if (displayName.equalsIgnoreCase("FOLDER_SIZE_GB_FOLDER_STATISTICS")) {
			ArrayList<String> separatedString = new ArrayList<String>();
			if(value == null) {
				return value;
			}
			String columnValues = value.toString();
			separatedString = splitDelimitedString(columnValues,";");
			if(isForExporting) {
				for(String size:separatedString) {
					size = df.format(Float.parseFloat(size.toString())/(1024.0*1024*1024));
					if(exportBuilder.length() > 0) {
						exportBuilder.append(";");
					}
					exportBuilder.append(size);
				}
				return exportBuilder.toString();
			}
			else {
				for(String size:separatedString) {
					size = df.format(Float.parseFloat(size.toString())/(1024.0*1024*1024));
					columnBuilder.append(size);
					columnBuilder.append("<br><br>");
				}
				return columnBuilder.toString();
			}
		}
		else {
			if(value != null) {
				value = df.format((Float.parseFloat(value.toString())/(1024.0*1024*1024)));
			}
			return value;
		}
	}

	/**
	 * Without the delimiter, the whole string, even an empty one, is the single element. Otherwise
	 * StringTokenizer treats each delimiter character as a separator and drops empty tokens, so
	 * "1;;2" gives "1" and "2".
	 */
	public static ArrayList<String> splitDelimitedString(String delimString,String delimiter) {
		ArrayList<String> separatedStrings  = new ArrayList<String>();
		int index = delimString.indexOf(delimiter);
		if(index==-1) {
			separatedStrings.add(delimString);
		}
		else{
			StringTokenizer strToken = new StringTokenizer(delimString, delimiter);
			while(strToken.hasMoreElements()){
				separatedStrings.add(strToken.nextElement().toString());
			}
		}
		return separatedStrings;
	}
}
