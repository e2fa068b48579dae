/*
 * Renders room and resource mailbox cells in three groups, chosen by column alias or, failing
 * that, column name. Attendee lists split on ";" into escaped lines, or into newline-separated
 * text for export. Sender and restriction columns treat ";;" as the separator and become a
 * dropdown from TransformerUtil.getDropdownHTML, captioned with the first entry. All other columns
 * use "," and take their full list from ROOM_DELEGATES or EQUIPMENT_DELEGATES. escapeJoin escapes
 * each part while inserting list-item markup.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class RoomTransformer implements Transformer {
	@Override
	public Object renderCell(ResourceBundle bundle, ResultSet rs, Map<String, Object> columnProps, Map<String, String> inputs, Object columnValue, boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();
		try {
			String displayName = (String) columnProps.get( "COLUMNALIAS" );
			String actualColName = (String) columnProps.get( "COLUMNNAME" );
			if (displayName == null) {
				displayName = actualColName;
			}
			if(displayName.equalsIgnoreCase("REQ_ATTENDEES_LIST") || displayName.equalsIgnoreCase("OPT_ATTENDEES_LIST")) {
				// Reads the list from the row by column name rather than using columnValue. A null
				// list throws and ends as an empty string.
				String attendees = rs.getString(displayName);
				if (isForExporting) {
					attendees = attendees.replaceAll(";", "\n");
					return attendees;
				} else {
					ArrayList<String> separatedString = new ArrayList<String>();
					separatedString = splitDelimitedString( attendees, ";" );
					for (String userName : separatedString) {
					
						columnBuilder.append(CommonUtil.htmlEscape(userName) );
						columnBuilder.append("<br>");	
					}
					return columnBuilder.toString();
				}
			} else if(displayName.equalsIgnoreCase("ACCEPT_FROM") || displayName.equalsIgnoreCase("ACCEPT_EXCEPT") || displayName.equalsIgnoreCase("DIST_EMAIL_PROXY") || displayName.equalsIgnoreCase("GROUP_MANAGER") || displayName.equalsIgnoreCase("ACCEPT_FROM_USER") || displayName.equalsIgnoreCase("ACCEPT_FROM_GROUP") || displayName.equalsIgnoreCase("REJECT_FROM_USER") || displayName.equalsIgnoreCase("REJECT_FROM_GROUP")) {
				if (columnValue == null || columnValue.toString().equals("")) {
					return "-";
				} else {
					// One entry has no ";;" and is shown escaped; on export it comes back raw.
					int index1 = columnValue.toString().indexOf(";;");
					if (index1 == -1) {
						columnBuilder.append(CommonUtil.htmlEscape(columnValue.toString()));
						if (isForExporting) {
							return columnValue.toString();
						}
					} else {
						String replaceStr = ";;";
						String replaceVal = "</li><li>";
						int index2 = columnValue.toString().indexOf(";;;");
						// With ";;;" the entries end in a semicolon. For "a;;;b", index1 moves
						// from 1 to 2, giving caption "a;" and items "<li>a;</li><li>b</li>".
						if (index2 != -1) {
							index1+=1;
							replaceStr = ";;;";
							replaceVal = ";</li><li>";
						}
						String val = columnValue.toString().substring(0, index1);
						if (isForExporting) {
							// Export swaps the separators for newlines: ";;" becomes "\n" and
							// ";;;" becomes ";\n".
							replaceVal = (index2 != -1) ? ";\n" : "\n";
							columnValue =  columnValue.toString().replaceAll(replaceStr, replaceVal);
							return columnValue;
						} else {
							columnValue = "<li>"+escapeJoin(columnValue.toString(), replaceStr, replaceVal)+"</li>";
							columnBuilder.append(TransformerUtil.getDropdownHTML(CommonUtil.htmlEscape(val), columnValue.toString(), bundle));
						}
					}
				}
			} else {
				if (columnValue == null || columnValue.toString().equals("")) {
					return "-";
				} else {
					// The caption is the text before the first comma; with no comma the whole
					// value is shown.
					int index = columnValue.toString().indexOf(",");
					if (index == -1) {
						columnBuilder.append(CommonUtil.htmlEscape(columnValue.toString()));
						if (isForExporting) {
							return columnValue.toString();
						}
					} else {
						String val = columnValue.toString().substring(0, index);
						String delegates = "";
						// Only the ROOM_DELEGATES alias reads that column; every other alias in
						// this group reads EQUIPMENT_DELEGATES.
						if (displayName.equalsIgnoreCase("ROOM_DELEGATES")) {
							delegates = rs.getString("ROOM_DELEGATES");
						} else {
							delegates = rs.getString("EQUIPMENT_DELEGATES");
						}
						if (isForExporting) {
							delegates = delegates.replaceAll(",", "\n");
							return delegates;
						} else {
							delegates = "<li>"+escapeJoin(delegates, ",", "</li><li>")+"</li>";
							// Turns each apostrophe into \\' after the HTML has been built.
							delegates = delegates.replaceAll("'", "\\\\\\'");
							columnBuilder.append(TransformerUtil.getDropdownHTML(CommonUtil.htmlEscape(val), delegates, bundle));
						}
					 }
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return columnBuilder.toString();
	}
	/**
	 * Splits with limit -1 so trailing empty parts are kept: "a,b," yields "a</li><li>b</li><li>".
	 * delim is a regex, which works here because ";;", ";;;" and "," have no special characters.
	 */
	private static String escapeJoin(String value, String delim, String joiner) {
		String[] parts = value.split(delim, -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(joiner);
			}
			sb.append(CommonUtil.htmlEscape(parts[i]));
		}
		return sb.toString();
	}
	/**
	 * Entries are not trimmed, and StringTokenizer drops empty tokens, so "a;;b" gives [a, b].
	 * Input with no delimiter is one element as given.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter) {
		ArrayList<String> separatedStrings = new ArrayList<String>();
			int index = delimString.indexOf(delimiter);
			if (index == -1) {
				separatedStrings.add(delimString);
			} else {
				StringTokenizer strToken = new StringTokenizer(delimString, delimiter);
				while (strToken.hasMoreElements()) {
					separatedStrings.add(strToken.nextElement().toString());
				}
			}
		return separatedStrings;
	} 
}
