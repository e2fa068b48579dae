/*
 * Converts byte values to kilobytes with exactly four decimal places. Both overloads share the
 * same logic, and a bracketed list of several values becomes a comma-separated list.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class BytesToKBTransformer implements Transformer
{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String,Object> columnObj, Map<String,String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded)
	{
		// Null, "-1", "-" and "" all render as "-" and are never parsed.
		if (argObj != null && (argObj != null && !argObj.toString().equalsIgnoreCase("-1")) && !argObj.toString().equalsIgnoreCase("-") && !argObj.toString().equalsIgnoreCase(""))	//No I18N
		{
			DecimalFormat df = new DecimalFormat("#.##");
			df.setMinimumFractionDigits(4);
			df.setMinimumIntegerDigits(1);
			// Bracketed values are flattened into one comma list. For example, "[1024][2048]"
			// becomes "1024,2048" and renders as "1.0000, 2.0000".
			if(argObj.toString().contains("["))	//No I18N
			{
				String temp = argObj.toString();temp = temp.replace("][", ",");temp = temp.replace("]", "");temp = temp.replace("[", "");
				String array[] = temp.split(",");	//No I18N
				argObj="";	//No I18N
				for(int i=0;i<array.length;i++)
				{
					argObj=argObj+""+df.format(Double.parseDouble(array[i].toString())/(1024.0));
					if(i+1!=array.length)
					{
						argObj=argObj+", ";	//No I18N
					}
				}
			}
			else
			{
				argObj = df.format(Double.parseDouble(argObj.toString())/(1024.0));
			}
			return argObj;
		}
		return "-";	//No I18N
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap)
	{
		// Passes null for the row and column map, which the other overload never reads.
		return renderCell(resourceBundle, null, null, inputValueMap, argObj, isForExporting, isLinkNeeded);
	}
}
