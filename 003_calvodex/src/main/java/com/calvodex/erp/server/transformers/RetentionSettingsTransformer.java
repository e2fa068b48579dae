/*
 * Renders the folder-settings cell of a retention-policy report as a fixed label. On screen it
 * adds a "More" link that hands the escaped cell value and the row's POLICY_ID to a client-side
 * function. A missing, "-" or empty value, or a missing alias, gives an empty string.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

public class RetentionSettingsTransformer implements Transformer
{
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded)
	{
		StringBuilder columnBuilder =new StringBuilder(); 
		try
		{
			String displayName = (String) columnMap.get("COLUMNALIAS");
			String content = "";
			if (values == null)
			{
				values = "-";
			}
			if (values.equals("-") || values.equals("") || displayName == null)
			{
				return columnBuilder.toString();
			}
			Long policyId = resultSet.getLong("POLICY_ID");
			String val = null;
			ArrayList finalList = null;
			content = "Folder Settings Value";
				// Export returns the bare label for FOLDERS_SETTINGS and "-" for every other
				// column, never the cell value itself.
				if(isForExporting)
				{
					if(!displayName.equalsIgnoreCase("FOLDERS_SETTINGS"))
					{
						return "-";
					}
					return content;
				}
				// Columns other than FOLDERS_SETTINGS still show the label, but without a link.
				columnBuilder.append(content+" ");
				if(displayName.equalsIgnoreCase("FOLDERS_SETTINGS"))
				{
					columnBuilder.append("<a class=\"greenlinktxt\" href=\"javascript:void(0)\"   onclick=\"javascript:showRetentionFolderSettings('");
					columnBuilder.append(escapeJsAttribute(values.toString()));columnBuilder.append("','");columnBuilder.append(policyId);
					columnBuilder.append("')\">More</a>");
				}
		}
	   catch (Exception e)
		{
			e.printStackTrace();
	    }
	   return columnBuilder.toString();
	}

	/**
	 * Escapes text for an onclick argument. Backslash, single quote and line breaks get JavaScript
	 * escapes, and the characters an HTML attribute would misread get entities; null becomes
	 * "null".
	 */
	private static String escapeJsAttribute(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : String.valueOf(text).toCharArray())
		{
			switch (c)
			{
				case '\\': escaped.append("\\\\"); break;
				case '\'': escaped.append("\\'"); break;
				case '\n': escaped.append("\\n"); break;
				case '\r': escaped.append("\\r"); break;
				case '"': escaped.append("&quot;"); break;
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
}
