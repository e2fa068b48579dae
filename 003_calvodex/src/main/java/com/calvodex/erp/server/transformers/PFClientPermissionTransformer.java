/*
 * Renders public-folder and mailbox-folder permission cells from semicolon-joined values, choosing
 * by COLUMNALIAS or, failing that, COLUMNNAME. List columns become one HTML-escaped entry per
 * double line break. Exported folder columns become newline-separated text with a leading spacer.
 * RIGHTS entries over 98 characters get a hover panel of their comma-separated rights.
 * PUBLIC_DELEGATES over 45 characters gets an ellipsis and a link passing the full list to a
 * script. Other columns render as an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class PFClientPermissionTransformer implements Transformer {

	private static final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();

	@Override
	public Object renderCell(
			ResourceBundle displayResource, ResultSet resultSet,
			Map<String, Object> columnData, Map<String, String> columnInfo,
			Object columnValue, boolean forExporting,
			boolean requiredForColumnLink) {

		StringBuilder columnBuilder = new StringBuilder();
		StringBuilder exportBuilder = new StringBuilder();
		try {
			String rightsSpace;
			ArrayList<String> separatedString = new ArrayList<String>();
			String columnValues = columnValue.toString();
			// This splitter does not trim pieces, unlike the one in PFPermissionTransformer.
			separatedString = splitDelimitedString(columnValues, ";");
			String displayName = (String) columnData.get("COLUMNALIAS");
			if (displayName == null) {
				displayName = (String) columnData.get("COLUMNNAME");
			}

			if (displayName.equalsIgnoreCase("USER_PFCLIENTPERMISSION")
					|| displayName.equalsIgnoreCase("FOLDER_NAME")
					|| displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT")
					|| displayName.equalsIgnoreCase("FOLDER_PATH")
					|| displayName.equalsIgnoreCase("FOLDER_SIZE")

					|| displayName.equalsIgnoreCase("USER_MAILBOXFOLDERPERMISSION")
					|| displayName.equalsIgnoreCase("PERMISSIONS")) {
				// When exporting, FOLDER_NAME is prefixed with the row's MAILBOX_ALIAS_NAME and a
				// blank line. The count, path and size columns are prefixed with three newlines.
				if ((forExporting) && displayName.equalsIgnoreCase("FOLDER_NAME")) {
					exportBuilder.append(resultSet.getString("MAILBOX_ALIAS_NAME") + "\n\n");
				} else if (forExporting && (displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT")
						|| displayName.equalsIgnoreCase("FOLDER_PATH") || displayName.equalsIgnoreCase("FOLDER_SIZE"))) {
					exportBuilder.append("\n\n\n");
				}
				if (forExporting
						&& (displayName.equalsIgnoreCase("FOLDER_NAME")
								|| displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT")
								|| displayName.equalsIgnoreCase("FOLDER_PATH") || displayName.equalsIgnoreCase("FOLDER_SIZE"))) {
					// For example, exporting FOLDER_NAME "Inbox;Sent" with alias "alias1" yields
					// "alias1\n\nInbox\nSent".
					exportBuilder.append(columnValues.replaceAll(";", "\n"));
					return exportBuilder.toString();
				}

				// USER_PFCLIENTPERMISSION, USER_MAILBOXFOLDERPERMISSION and PERMISSIONS reach this
				// HTML loop even when exporting, since only the folder columns return early.
				for (String userName : separatedString) {
					columnBuilder.append(CommonUtil.htmlEscape(userName));
					columnBuilder.append("<br><br>");

				}
			}

			else if (displayName.equalsIgnoreCase("RIGHTS")) {
				for (String rights : separatedString) {
					rightsSpace = rights;
					// The added spaces are for display only; the length test and the split below
					// use the original text.
					if (rights.contains(",")) {
						rightsSpace = rights.replaceAll(",", ", ");
					}

					// For example, a 120-character rights list is shown truncated in an ellipsis
					// div, and each of its comma-separated rights is listed in a hidden panel
					// opened on hover.
					if (rights.length() <= 98) {
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
					} else {
						ArrayList<String> singleRight = splitDelimitedString(rights, ",");
						// i is the static counter declared below, shared by all calls; ids cycle
						// from _1 to _1001.
						if (i > 1000) {
							i = 0;
						}

						++i;
						// The suffix is appended to displayName itself, so it builds up within one
						// cell: two long entries get ids RIGHTS_5 and then RIGHTS_5_6.
						displayName = displayName + "_" + i;

						columnBuilder.append("<div class=\"ellipsis\">");
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
						columnBuilder.append("</div>");
						columnBuilder.append("<div class=\"right\">");
						columnBuilder.append(
								"<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onmouseover=\"javascript:window.parent.showColumnData('");
						columnBuilder.append(displayName);
						columnBuilder.append("')\" onmouseout=\"javascript:window.parent.hideColumnData('");
						columnBuilder.append(displayName);
						columnBuilder.append("')\">" + displayResource.getString("erp.common.text_more") + "</a>");
						columnBuilder.append("</div>");
						columnBuilder.append("<div class=\"displaycolumndata\" id=" + displayName + " style=\"display:none\">");
						columnBuilder.append("<div style=\"margin-left:15px;\">");
						for (String word : singleRight) {
							columnBuilder.append("<p align=\"justify\">" + CommonUtil.htmlEscape(word) + "</p>");

						}
						columnBuilder.append("</div>");
						columnBuilder.append("</div>");
					}
					columnBuilder.append("<br><br>");
				}
			}
			

			else if (displayName.equalsIgnoreCase("PUBLIC_DELEGATES")) {
				// Export returns the raw semicolon-joined list unchanged.
				if (forExporting) {
					return columnValues;
				}
				else {
				if (columnValues.length() <= 45) {
					columnBuilder.append(CommonUtil.htmlEscape(columnValues));
				}
				else {
					columnBuilder.append("<div class=\"ellipsis\">");
					columnBuilder.append(CommonUtil.htmlEscape(columnValues));
					columnBuilder.append("</div>");
					columnBuilder.append(
							"<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:Reports.showMailboxDelegates('");
					// The full list goes through jsString so it stays inside the single-quoted
					// script argument.
					columnBuilder.append(jsString(columnValues));
					columnBuilder.append("')\">" + displayResource.getString("erp.common.text_more") + "</a>");
				}
				}
				
			}
			
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return columnBuilder.toString();
	}

	private static int i = 0;

	private static String jsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char ch = text.charAt(k);
			if (Character.isLetterOrDigit(ch) || ch == ' ' || ch == '.' || ch == '_' || ch == '-' || ch == ',' || ch == '@') {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}

	/**
	 * With no delimiter the whole string is one entry, so "" gives [""]. Otherwise StringTokenizer
	 * treats each delimiter character as a separator and drops empty tokens, so "a;;b;" gives [a,
	 * b].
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
