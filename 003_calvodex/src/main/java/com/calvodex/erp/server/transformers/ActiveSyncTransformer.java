/*
 * Turns raw values of an active-sync report cell into display text, with the mapping chosen by the
 * column's COLUMNNAME. Folder codes, filter-type digits and sync-type letters become fixed English
 * labels, and values in other columns pass through unchanged. A null value, a missing column name
 * and "-1" in an unmapped column all render as "-".
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.i18n.ResourceBundleMgr;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class ActiveSyncTransformer implements Transformer {
	private static final ResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {

		// "-" is the fallback returned whenever no branch assigns a label, including when an
		// exception is caught.
		String retVal = "-";
		try {
			String displayName = (String) columnMap.get("COLUMNNAME");
			String content = "";
			if (values == null) {
				return retVal;
			}
			else {
				content = values.toString();

				if (displayName != null) {
					// Codes compare case-insensitively, so "em" and "EM" both give "E-mail"; an
					// unknown code is shown as it is.
					if (displayName.equalsIgnoreCase("SYNC_FOLDER")) {
						if (content.equalsIgnoreCase("Em")) {
							retVal = "E-mail";
						} else if (content.equalsIgnoreCase("Co")) {
							retVal = "Contacts";
						} else if (content.equalsIgnoreCase("Ca")) {
							retVal = "Calendar";
						} else if (content.equalsIgnoreCase("Ta")) {
							retVal = "Tasks";
						} else
							retVal = content;
					} else if (displayName.equalsIgnoreCase("FILTER_TYPE")) {
						// The digits 0 to 8 map to filter windows; for example "4" renders "2
						// weeks back", and anything else, such as "9", is returned unchanged.
						if (content.equalsIgnoreCase("0")) {
							retVal = "No filter";
						} else if (content.equalsIgnoreCase("1")) {
							retVal = "1 day back"; // NO I18N
						} else if (content.equalsIgnoreCase("2")) {
							retVal = "3 days back"; // NO I18N
						} else if (content.equalsIgnoreCase("3")) {
							retVal = "1 week back"; // NO I18N
						} else if (content.equalsIgnoreCase("4")) {
							retVal = "2 weeks back"; // NO I18N
						} else if (content.equalsIgnoreCase("5")) {
							retVal = "1 month back"; // NO I18N
						} else if (content.equalsIgnoreCase("6")) {
							retVal = "3 months back"; // NO I18N
						} else if (content.equalsIgnoreCase("7")) {
							retVal = "6 months back"; // NO I18N
						} else if (content.equalsIgnoreCase("8")) {
							retVal = "Incomplete"; // NO I18N
						} else
							retVal = content;
					} else if (displayName.equalsIgnoreCase("SYNC_TYPE")) {
						if (content.equalsIgnoreCase("F")) {
							retVal = "First sync"; // NO I18N
						} else if (content.equalsIgnoreCase("S")) {
							retVal = "Subsequent sync"; // NO I18N
						} else if (content.equalsIgnoreCase("R")) {
							retVal = "Recovery sync"; // NO I18N
						} else if (content.equalsIgnoreCase("I")) {
							retVal = "Invalid sync"; // NO I18N
						} else
							retVal = content;
					}
					else if(!content.equals("-1")) {
						retVal = content;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retVal;
	}

}
