/*
 * Renders public-folder admin permission cells. USER_PFADMINPERMISSION becomes one HTML-escaped
 * user per double line break. For RIGHTS, each semicolon-separated entry is paired by position
 * with the row's USER_PFADMINPERMISSION, DENY and IS_INHERITED lists. Each entry is shown with a
 * link passing folder, user, rights, deny and inherited values to showPFAdminPermissions. Other
 * columns render as an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class PFPermissionTransformer implements Transformer {

	private static final ResourceBundle	RB				= ResourceBundleMgr.getInstance().getBundle();

	@Override
	public Object renderCell(ResourceBundle displayResource,
			ResultSet resultSet, Map<String, Object> columnData,
			Map<String, String> columnInfo, Object columnValue,
			boolean forExporting, boolean requiredForColumnLink) {

		StringBuilder columnBuilder = new StringBuilder();

		try {
			// line indexes the three parallel lists. Each needs at least as many entries as there
			// are rights; a shorter list makes get throw, and the catch returns the HTML built so
			// far.
			int line = 0;
			String rightsSpace;
			ArrayList<String> separatedString = new ArrayList<String>();
			String columnValues = columnValue.toString();
			separatedString = splitDelimitedString(columnValues, ";");
			String displayName = (String) columnData.get("COLUMNALIAS");
			if (displayName == null) {
				displayName = (String) columnData.get("COLUMNNAME");
			}
			if (displayName.equalsIgnoreCase("USER_PFADMINPERMISSION")) {
				for (String userName : separatedString) {
					columnBuilder.append(CommonUtil.htmlEscape(userName));
					columnBuilder.append("<br><br>");
				}
			}

			else if (displayName.equalsIgnoreCase("RIGHTS")) {
				ArrayList<String> separatedUser = new ArrayList<String>();
				ArrayList<String> separatedDeny = new ArrayList<String>();
				ArrayList<String> separatedIsInherited = new ArrayList<String>();

				String folderName = resultSet.getString("FOLDER_NAME");

				String userConcat = resultSet
						.getString("USER_PFADMINPERMISSION");
				separatedUser = splitDelimitedString(userConcat, ";");

				String denyConcat = resultSet.getString("DENY");
				separatedDeny = splitDelimitedString(denyConcat, ";");

				String isInheritedConcat = resultSet.getString("IS_INHERITED");
				separatedIsInherited = splitDelimitedString(isInheritedConcat,
						";");
				for (String rights : separatedString) {
					rightsSpace = rights;
					String user = separatedUser.get(line);
					String deny = separatedDeny.get(line);
					String isInherited = separatedIsInherited.get(line);
					// Drops one trailing comma, so "Read,Write, " becomes "Read,Write", both for
					// display and for the link arguments.
					if (rights.trim().endsWith(",")) {
						rights = rights
								.substring(0, rights.lastIndexOf(","));
					}
					if (rights.contains(",")) {
						rightsSpace = rights.replaceAll(",", ", ");
					}

					// Rights of up to 98 characters are shown inline with a non-breaking space;
					// longer ones go in an ellipsis div. Both get the link.
					if (rights.length() <= 98) {
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
						columnBuilder.append("&nbsp;");

					} else {
						columnBuilder.append("<div class=\"ellipsis\">");
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
						columnBuilder.append("</div>");
					}

					columnBuilder
							.append("<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:showPFAdminPermissions('");
					// Each argument goes through jsString so it stays inside its single-quoted
					// script string.
					columnBuilder.append(jsString(folderName));
					columnBuilder.append("','");
					columnBuilder.append(jsString(user));
					columnBuilder.append("','");
					columnBuilder.append(jsString(rights));
					columnBuilder.append("','");
					columnBuilder.append(jsString(deny));
					columnBuilder.append("','");
					columnBuilder.append(jsString(isInherited));
					columnBuilder.append("')\">"
							+ displayResource
									.getString("erp.common.text_more")
							+ "</a>");
					columnBuilder.append("<br><br>");
					// Moves to the next position in the user, deny and inherited lists.
					line++;
				}

			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return columnBuilder.toString();

	}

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
	 * Same splitting as in PFClientPermissionTransformer, except each piece is trimmed. For
	 * example, " a ; b " gives [a, b], and a string without the delimiter gives one trimmed entry.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString,
			String delimiter) {
		ArrayList<String> separatedStrings = new ArrayList<String>();
		int index = delimString.indexOf(delimiter);
		if (index == -1) {
			separatedStrings.add(delimString.trim());
		} else {
			StringTokenizer strToken = new StringTokenizer(delimString,
					delimiter);
			while (strToken.hasMoreElements()) {
				separatedStrings.add(strToken.nextElement().toString().trim());
			}
		}
		return separatedStrings;
	}
}
