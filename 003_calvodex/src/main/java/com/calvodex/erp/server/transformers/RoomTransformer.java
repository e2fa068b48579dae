/*
 * Renders meeting-room report cells. Attendee-list columns are read straight from the result set
 * by column name and split on semicolons, giving one escaped name per line on screen or one per
 * text line on export. Other columns show the part of the value before the first comma. When a
 * comma is present, export shows the ROOM_DELEGATES column as text lines instead, and the screen
 * adds a localized "more" link that passes the escaped delegates to Reports.showDelegates.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class RoomTransformer implements Transformer
{
	private static final ResourceBundle RB=ResourceBundleMgr.getInstance().getBundle();
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded)
	{
		StringBuilder columnBuilder =new StringBuilder(); 
		try
		{
			String displayName = (String) columnMap.get("COLUMNALIAS");
			if(displayName == null)
			{
				// Falls back to the raw column name when no alias is configured. If both are
				// missing, the next call throws and the empty builder is returned.
				displayName = (String) columnMap.get("COLUMNNAME");
			}
			if(displayName.equalsIgnoreCase("REQ_ATTENDEES_LIST") || displayName.equalsIgnoreCase("OPT_ATTENDEES_LIST"))
			{
				// The passed value is ignored here; the attendee string is re-read from the result
				// set, using the alias as the column label.
				String attendees = resultSet.getString(displayName);
				if (attendees == null)
				{
					return "-";
				}
				if(isForExporting)
				{
					// Export turns each semicolon into a newline and keeps empty entries, whereas
					// the screen path below drops them through StringTokenizer.
					attendees = attendees.replaceAll(";", "\n");
					return attendees;
				}
				else
				{
					ArrayList<String> separatedString = new ArrayList<String>();
					separatedString = splitDelimitedString(attendees,";");
					for(String userName : separatedString)
					{
						columnBuilder.append(escapeHtml(userName));
						columnBuilder.append("<br>");
					}
					return columnBuilder.toString();
				}
			}
			else
			{
				if (values == null || values.toString().equals(""))
				{
					return "-";
				}
				int index = values.toString().indexOf(",");
				if(index == -1)
				{
					// Without a comma the whole value is shown; export returns it unescaped.
					columnBuilder.append(escapeHtml(values.toString()));
					if(isForExporting)
					{
						return values.toString();
					}
				}
				else
				{
					String temp;
					temp = values.toString().toString();
					// Only the text before the first comma is displayed, e.g. "Room A,x,y" shows
					// "Room A".
					temp = values.toString().substring(0,index);
					columnBuilder.append(escapeHtml(temp)+" ");
					String delegates = resultSet.getString("ROOM_DELEGATES");
					if (isForExporting)
					{
						// Export replaces the whole cell with the delegate list, one per line,
						// without the room text.
						delegates = delegates.replaceAll(",", "\n");
						return delegates;
					}
					delegates = escapeJsAttribute(delegates);
					columnBuilder.append("<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:Reports.showDelegates('");
					columnBuilder.append(delegates);
					columnBuilder.append("')\">"+resourceBundle.getString("erp.common.text_more")+"</a>");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();			
		}
		return columnBuilder.toString();
	}
	
	/**
	 * Splits on the delimiter and returns the input as a single element when the delimiter does
	 * not occur. StringTokenizer treats every character of delimiter as a separator and skips
	 * empty tokens, so "a;;b" gives [a, b]. A null input throws.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter)
	{
		ArrayList<String> separatedStrings = new ArrayList<String>(); 
		int index = delimString.indexOf(delimiter);
		if(index == -1)
		{
			separatedStrings.add(delimString);
		}
		else
		{
			StringTokenizer strToken = new StringTokenizer(delimString,delimiter);
			while(strToken.hasMoreElements())
			{
				separatedStrings.add(strToken.nextElement().toString());
			}
		}
		return separatedStrings;
	}

	private static String escapeHtml(String text)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : String.valueOf(text).toCharArray())
		{
			switch (c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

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
