/*
 * Converts byte counts to gigabytes, formatted with exactly four decimal places. Both renderCell
 * overloads take the column alias, falling back to the column name, and delegate to getValue,
 * which picks the handling by that name. A per-folder column holds several ";"-separated sizes and
 * is split by splitDelimitedString first.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class BytesToGBTransformer implements Transformer
{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String,Object> columnObj, Map<String,String> inputValueMap, Object argobj, boolean isForExporting, boolean isLinkNeeded)
	{
		String displayName = (String) columnObj.get("COLUMNALIAS");
		if(displayName == null)
		{	
			displayName = (String) columnObj.get("COLUMNNAME");
		}
		return getValue(resourceBundle, argobj, displayName, isForExporting);
	}
	
	/**
	 * Input with no delimiter comes back as a single element, so "" yields [""]. Otherwise
	 * StringTokenizer treats each character of the delimiter as a separator and drops empty
	 * tokens, so "1;;2" yields ["1", "2"].
	 */
	public static ArrayList<String> splitDelimitedString
	(String delimString, String delimiter)
	{
		ArrayList<String> separatedStrings = new ArrayList<String>();
		int index = delimString.indexOf(delimiter);
		if(index == -1)
		{
			separatedStrings.add(delimString);
		}
		else
		{
			StringTokenizer strToken = new StringTokenizer(delimString, delimiter);
			while(strToken.hasMoreElements())
			{
				separatedStrings.add( strToken.nextElement().toString() );
			}
		}
		return separatedStrings;
	}

	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> rowDataForRow)
	{
		String displayName = columnConfiguration.getColumnAlias();
		if(displayName == null)
		{	
			displayName = columnConfiguration.getColumnName();
		}
		return getValue(resourceBundle, argObj, displayName, isForExporting);
	}

	public Object getValue(ResourceBundle resourceBundle, Object argObj, String displayName, boolean isForExporting)
	{
		StringBuilder columnBuilder = new StringBuilder();
		StringBuilder exportBuilder = new StringBuilder();
		// Raising the minimum fraction digits to 4 also raises the maximum to 4, and one integer
		// digit is kept. So 536870912 bytes formats as "0.5000" and 1073741824 bytes as "1.0000".
		DecimalFormat df = new DecimalFormat("#.##");
		df.setMinimumFractionDigits(4);
		df.setMinimumIntegerDigits(1);
		// Per-folder sizes arrive ";"-separated. Exports join them with ";", while the grid puts
		// "<br><br>" after each.
		if(displayName.equalsIgnoreCase("FOLDER_SIZE_GB_FOLDER_STATISTICS") && argObj != null)	//No I18N
		{
			ArrayList<String> separatedString = new ArrayList<String>();
			String columnValues = argObj.toString();
			separatedString = splitDelimitedString(columnValues, ";");	//No I18N
			if (isForExporting)
			{
				for (String size : separatedString)
				{
					// For example, "1073741824;2147483648" exports as "1.0000;2.0000" and shows in
					// the grid as "1.0000<br><br>2.0000<br><br>". A non-numeric entry throws
					// NumberFormatException to the caller.
					size = df.format(Float.parseFloat(size.toString())/(1024.0 * 1024 * 1024));
					if (exportBuilder.length() > 0)
					{
						exportBuilder.append(";");
					}
					exportBuilder.append(size);
				}
				return exportBuilder.toString();
			}
			for (String size : separatedString)
			{
				size = df.format(Float.parseFloat(size.toString())/(1024.0 * 1024 * 1024));
				columnBuilder.append(size);
				columnBuilder.append("<br><br>");
			}
			return columnBuilder.toString();
		}
		else if(displayName.equalsIgnoreCase("WHITESPACE"))
		{
			if(argObj==null)
			{
				return resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_sent_on_not_collected");
			}
			else if(argObj.toString().equals("0"))
			{
				return "-";
			}
			else
			{
				argObj = df.format(Float.parseFloat(argObj.toString())/(1024.0 * 1024 * 1024));
			}
		}
		else if(argObj!=null)
		{
			argObj = df.format(Float.parseFloat(argObj.toString())/(1024.0 * 1024 * 1024));
		}
		return argObj;
	}
}
