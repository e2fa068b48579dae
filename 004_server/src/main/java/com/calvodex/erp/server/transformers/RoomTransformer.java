/*
 * Renders room and resource-mailbox columns that hold lists. Attendee columns are split on ";"
 * into lines. Address and sender columns use ";", ";;" or ";;;" separators and become a dropdown,
 * built by TransformerUtil.getDropdownHTML, with the first item as its label. Every other column
 * is treated as comma-separated delegates. Exports replace separators with newlines instead of
 * HTML, and empty values give "-".
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class RoomTransformer implements Transformer{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String,Object> columnMap, Map<String, String> inputValues, Object values,boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();
		try {
			String displayName = (String)columnMap.get("COLUMNALIAS");
			// Falls back to COLUMNNAME. If both are null, the NullPointerException is caught and
			// "" is returned.
			if(displayName == null) {
				displayName = (String)columnMap.get("COLUMNNAME");
			}
			if (displayName.equalsIgnoreCase("REQ_ATTENDEES_LIST") || displayName.equalsIgnoreCase("OPT_ATTENDEES_LIST") || displayName.equalsIgnoreCase("REQ_ATTENDEES_NAME") || displayName.equalsIgnoreCase("OPT_ATTENDEES_NAME")) {
				// Attendee text is read from the row by column name, not taken from the passed
				// value.
				String attendees = resultSet.getString(displayName);
				if (attendees == null) {
					return "-";
				}
				if(isForExporting) {
					// On export, "a;b" becomes "a\nb".
					attendees = attendees.replaceAll(";", "\n");
					return attendees;
				}
				ArrayList<String> separatedString = new ArrayList<String>();
				// Attendees are split with splitDelimitedString, so "a;;b" gives [a, b].
				separatedString = splitDelimitedString(attendees, ";");
				for (String userName: separatedString) {
					columnBuilder.append(CommonUtil.htmlEscape(userName));
					columnBuilder.append("<br>");
				}
				return columnBuilder.toString();
			}
			if (displayName.equalsIgnoreCase("ACCEPT_FROM") || displayName.equalsIgnoreCase("ACCEPT_EXCEPT") || displayName.equalsIgnoreCase("PROXY_ADDRESS") || displayName.equalsIgnoreCase("DIST_EMAIL_PROXY") || displayName.equalsIgnoreCase("GROUP_MANAGER") ||  displayName.equalsIgnoreCase("ACCEPT_FROM_USER") || displayName.equalsIgnoreCase("ACCEPT_FROM_GROUP") || displayName.equalsIgnoreCase("REJECT_FROM_USER") || displayName.equalsIgnoreCase("REJECT_FROM_GROUP")) {
				if ((values == null) || (values.toString().equals(""))) {
					return "-";
				}
				// If the value contains ";;", that is the item separator; otherwise a single ";"
				// separates items. A ";;;" sequence means an item ending in ";" followed by the
				// separator.
				int index1 = values.toString().indexOf(";;");
				if (index1 == -1) {
					int index2 = values.toString().indexOf(";");
					if (index2 == -1) {
						columnBuilder.append(CommonUtil.htmlEscape(values.toString()));
						if (isForExporting) {
							return values.toString();
						}
					} else {
						String replaceStr = ";";
						String replaceVal = "</li><li>";
						String val = CommonUtil.htmlEscape(values.toString().substring(0,index2));
						if (isForExporting) {
							// Inside this branch index2 is not -1, so "a;b" exports as "a;\nb",
							// keeping the semicolon.
							replaceVal = (index2 != -1) ? ";\n" : "\n";
							values = values.toString().replaceAll(replaceStr, replaceVal);
							return values;
						}
						// The escaped first item is the dropdown label, and the full list becomes
						// items. For example, "a;b" gives the label "a" and
						// "<li>a</li><li>b</li>".
						values = "<li>" +CommonUtil.htmlEscape(values.toString()).replaceAll(replaceStr,replaceVal) + "</li>";
						columnBuilder.append(TransformerUtil.getDropdownHTML(val, values.toString(), resourceBundle));
					}
				} else {
					String replaceStr = ";;";
					String replaceVal = "</li><li>";
					
					// With ";;;", index1 moves one place so the label keeps the trailing ";". For
					// example, "x;;;y" gives the label "x;", the items "x;" and "y", and the
					// export text "x;\ny".
					int index2 = values.toString().indexOf(";;;");
					if (index2 != -1) {
						index1++;
						replaceStr = ";;;";
						replaceVal = ";</li><li>";
					}
					String val = CommonUtil.htmlEscape(values.toString().substring(0,index1));
					if (isForExporting) {
						// Without ";;;", "a;;b" exports as "a\nb".
						replaceVal = (index2 != -1) ? ";\n" : "\n";
						values = values.toString().replaceAll(replaceStr, replaceVal);
						return values;
					}
					values = "<li>" +CommonUtil.htmlEscape(values.toString()).replaceAll(replaceStr,replaceVal) + "</li>";
					columnBuilder.append(TransformerUtil.getDropdownHTML(val, values.toString(), resourceBundle));
				}
			} else {
				if ((values == null) || (values.toString().equals(""))) {
					return "-";
				}
				// Delegate-style columns are comma-separated. A single item is shown plain.
				int index = values.toString().indexOf(",");
				if (index == -1) {
					columnBuilder.append(CommonUtil.htmlEscape(values.toString()));
					if (isForExporting) {
						return values.toString();
					}
				} else {
					if (isForExporting) {
						// On export, "a,b" becomes "a\nb".
						values = values.toString().replaceAll(",", "\n");
						return values;
					} 
					String val = CommonUtil.htmlEscape(values.toString().substring(0, index));
					String delegates =  "";
					// The list is re-read from ROOM_DELEGATES, or from EQUIPMENT_DELEGATES for any
					// other column name.
					if(displayName.equalsIgnoreCase("ROOM_DELEGATES"))
					{
						delegates = resultSet.getString("ROOM_DELEGATES");
					}
					else{
						delegates = resultSet.getString("EQUIPMENT_DELEGATES");
					}
					delegates = CommonUtil.htmlEscape(delegates);
					delegates = "<li>" + delegates.replaceAll(",", "</li><li>") + "</li>";
					// After HTML escaping, each ' becomes \' in the dropdown items.
					delegates = delegates.replaceAll("'", "\\\\\\'");
					columnBuilder.append(TransformerUtil.getDropdownHTML(val,delegates, resourceBundle));
				}
			}
		} catch (Exception e) {
			// Exceptions are printed, and the partial builder content is returned.
			e.printStackTrace();
		}
		return columnBuilder.toString();
	}
	
	/**
	 * A string without the delimiter comes back as a one-element list holding the whole string.
	 * Otherwise StringTokenizer treats each character of the delimiter as a separator and drops
	 * empty tokens.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter) {
		ArrayList<String> separatedStrings = new ArrayList<String>();
		int index = delimString.indexOf(delimiter);
		if(index == -1) {
			separatedStrings.add(delimString);
		} else 
		{
			StringTokenizer strToken = new StringTokenizer(delimString, delimiter);
			while(strToken.hasMoreElements()) 
			{
				separatedStrings.add(strToken.nextElement().toString());
			}
		}
		
		return separatedStrings;
	}
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		return null;
	}
	
	
	
}
