/*
 * Formats monitoring cells. A LATENCY value is printed with exactly six decimal places. A null or
 * empty value, any other column, or a value that does not parse as a number renders as "-".
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.ResourceBundle;

public class MonitoringTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle displayResource, ResultSet resultSet, Map<String, Object> columnData,
			Map<String, String> columnInfo, Object values, boolean forExporting, boolean requiredForColumnLink) {
		String retVal = "-";
		try {
			String columnName = (String) columnData.get("COLUMNALIAS");
			String content = "";
			if (values == null || values == "") {
				return retVal;
			}
			content = values.toString();
			
			// For columns other than LATENCY, formatting is skipped and the "-" default is kept
			// even when a value exists.
			if (columnName.equalsIgnoreCase("LATENCY")) {
				
				Double dVal = Double.valueOf(content);
		
							// For example, "0.5" becomes "0.500000"; the decimal separator follows
							// the default locale.
							DecimalFormat formater = new DecimalFormat("0.000000");
							retVal = formater.format(dVal);
						
			}
		} catch (Exception ex) {
			/* If any exception happens just log it and return the default value */
			ex.printStackTrace();
		}
		return retVal;
	}
}
