/*
 * Formats a monitoring report cell. A value in the LATENCY column is parsed as a number and
 * printed with exactly six decimals. A null or empty-string value, any other column, or any
 * failure yields "-". The overload taking a ColumnConfiguration returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class MonitoringTransformer implements Transformer
{
	
	
	public Object renderCell(ResourceBundle messages,ResultSet rs,Map<String, Object> columnMap,Map<String, String> requestInfo,Object values,boolean isForExport,boolean isOpenInNewWindowsNeeded)
	{

		String retVal = "-";

		try
		{

			String columnName =(String) columnMap.get("COLUMNALIAS");
			String content = "";

			if (values == null || values == "")
			{
				return retVal;
			}

			content = values.toString();

			if (columnName.equalsIgnoreCase("LATENCY"))
			{
				// A non-numeric value throws here and the cell stays "-"; "0.0123" becomes
				// "0.012300".
				Double dVal = Double.valueOf(content);
				DecimalFormat formater = new DecimalFormat("0.000000");
				retVal = formater.format(dVal);
			}


		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return retVal;
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExport, boolean isOpenInNewWindowsNeeded, List<ColumnConfiguration> columnConfigurations, Map<String, Object> report) {
		return null;
	}
}
