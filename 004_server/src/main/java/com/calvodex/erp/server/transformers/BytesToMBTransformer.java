/*
 * Converts byte values to megabytes, formatted with exactly four decimal places. Both overloads
 * resolve the column alias, falling back to the column name, and call getValue. The
 * ColumnConfiguration overload then hands the converted value to EmberDefaultTransformer when the
 * column has a view name. Any parse failure is printed, and the value is returned as it stands at
 * that point.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class BytesToMBTransformer implements Transformer
{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String,Object> columnObj, Map<String,String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded)
	{
		String displayName = (String) columnObj.get("COLUMNALIAS");
		if(displayName == null)
		{	
			displayName = (String) columnObj.get("COLUMNNAME");
		}
		return getValue(resourceBundle, argObj, displayName);
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap)
	{
		String displayName = columnConfiguration.getColumnAlias();
		if(displayName == null)
		{	
			displayName = columnConfiguration.getColumnName();
		}
		argObj = getValue(resourceBundle, argObj, displayName);
		
		if(columnConfiguration.getViewName() != null)
		{
			return (new EmberDefaultTransformer()).renderCell(resourceBundle, columnConfiguration, inputValueMap, argObj, isForExporting, isLinkNeeded, columnConfigurationList, resultMap);
		}
		return argObj;
	}
	
	public Object getValue(ResourceBundle resourceBundle, Object argObj, String displayName)
	{
		try
		{
			// Bracketed lists are checked before the column name, so whitespace rules never apply
			// to them. For example, "[1048576][2097152]" renders as "1.0000, 2.0000".
			if(argObj != null && argObj.toString().contains("[")) //Handles bracketed multiple values	//No I18N
			{
				String temp = argObj.toString();temp = temp.replace("][", ",");temp = temp.replace("]", "");temp = temp.replace("[", "");
				String array[] = temp.split(",");	//No I18N
				argObj="";	//No I18N
				for(int i=0;i<array.length;i++)
				{
					
					DecimalFormat df = new DecimalFormat("#.##");
					df.setMinimumFractionDigits(4);
					
					df.setMinimumIntegerDigits(1);
					argObj=argObj+""+df.format(Double.parseDouble(array[i].toString())/(1024.0 * 1024));
					if(i+1!=array.length)
					{
						argObj=argObj+", ";	//No I18N
					}
				}
				return argObj;
			}
			else if(displayName.equalsIgnoreCase("WHITESPACE_MB"))	//No I18N
			{
				if(argObj != null)
				{
					if(argObj.toString().equals("0"))
					{
						return "-";
					}
					else
					{
						DecimalFormat df = new DecimalFormat("#.##");
						df.setMinimumFractionDigits(4);
						df.setMinimumIntegerDigits(1);
						argObj = df.format(Double.parseDouble(argObj.toString())/(1024.0 * 1024));
						return argObj;
					}
				}
				else
				{
					return resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_sent_on_not_collected");
				}
			}
			else
			{
				// Null, "-1" and "-" render as "-". An empty string fails to parse and comes back
				// unchanged from the catch below.
				if(argObj != null && !argObj.toString().equalsIgnoreCase("-1") && !argObj.toString().equalsIgnoreCase("-"))	//No I18N
				{
					DecimalFormat df = new DecimalFormat("#.##");
					df.setMinimumFractionDigits(4);
					df.setMinimumIntegerDigits(1);
					argObj = df.format(Double.parseDouble(argObj.toString())/(1024.0 * 1024));
					return argObj;
				}
				else
				{
					return "-";	//No I18N
				}
			}
		}
		catch (Exception e)
		{
			// After a failure inside the bracket loop, argObj holds the partly built list, and
			// that is what gets returned.
			e.printStackTrace();
		}
		return argObj;
	}
}
