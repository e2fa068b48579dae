/*
 * Renders non-delivery-report columns from a cache. On first use it loads the whole Ndrcodes and
 * NdrPossibleCauses tables into a static DataObject, which every instance and call then reads.
 * RECIPIENT_ADDRESS splits on semicolons and DESCRIPTION maps a code to its localized text.
 * POSSIBLE_CAUSE lists the code's localized causes, numbered for export or as HTML with a hover
 * "more" panel. A null value gives "-", and any other column an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class NdrCodesTransformer implements Transformer {
	/**
	 * Loaded once and never reloaded, so rows added after the first call are not seen.
	 */
	private static DataObject ndrCodesDob = null;
	/**
	 * Suffix for element ids so each hover panel on a page gets its own id. After passing 1000 it
	 * resets, so ids cycle from _1 to _1001.
	 */
	private static int i = 0;

	@Override
	public Object renderCell(ResourceBundle displayResource, ResultSet resultSet, Map<String, Object> columnData,
			Map<String, String> columnInfo, Object values, boolean forExporting, boolean requiredForColumnLink) {
		StringBuilder columnBuilder = new StringBuilder();

		try {
			if (values == null) {
				return "-";
			}
			String columnValues = values.toString();
			String moreColumn = (String) columnData.get("COLUMNALIAS");
			if (ndrCodesDob == null) {
				List<String> tableNames = new ArrayList<String>();
				tableNames.add("Ndrcodes");
				tableNames.add("NdrPossibleCauses");
				// A null criteria fetches every row of both tables.
				ndrCodesDob = CommonUtil.getCachedPersistence().get(tableNames, (Criteria) null);
				
			}
			
			if (moreColumn.equalsIgnoreCase("RECIPIENT_ADDRESS")) {
				if (forExporting) {
					// Export puts each address on its own line.
					columnValues = columnValues.replaceAll(";", "\n");
					return columnValues;
				} else {
					// The limit of -1 keeps trailing empty entries. Each address is HTML-escaped
					// before being joined, so "a;b" becomes "a<br>b".
					columnValues = String.join("<br>", Arrays.stream(columnValues.split(";", -1)).map(CommonUtil::htmlEscape).toArray(String[]::new));
					return columnValues;
				}
			}
			
			else if (moreColumn.equalsIgnoreCase("DESCRIPTION")) {
				Criteria c = new Criteria(Column.getColumn("Ndrcodes", "NDR_CODE_ID"), columnValues, 0, false);
				Row r = ndrCodesDob.getRow("Ndrcodes", c);
				if(r != null) {
					// The stored DESCRIPTION is a resource key, localized through displayResource.
					// An unknown code returns null.
					return displayResource.getString(r.get("DESCRIPTION").toString());
				}
				else {
					return null;
				}
			}

			else if (moreColumn.equalsIgnoreCase("POSSIBLE_CAUSE")) {
				ArrayList<String> possiblecauses = new ArrayList<String>();
				Criteria c = new Criteria(Column.getColumn("NdrPossibleCauses", "NDR_CODE_ID"), columnValues, 0,
						false);
				Row row;
				Iterator<Row> rows = ndrCodesDob.getRows("NdrPossibleCauses", c);

				while (rows.hasNext()) {
					row = (Row) rows.next();
					// Each stored cause is also a resource key.
					possiblecauses.add(displayResource.getString(row.get("POSSIBLE_CAUSE").toString()));
				}
				int size = possiblecauses.size();

				if (size < 1) {
					return null;
				}

				else if (forExporting) {
					String possiblecause = null;
					for (int j = 0; j < size; j++) {
						if (null != possiblecause) {
							// For example, causes A and B export as "1:A\n2:B".
							possiblecause = possiblecause + "\n" + (j + 1) + ":" + possiblecauses.get(j);
						} else {
							possiblecause = (j + 1) + ":" + possiblecauses.get(j);
						}
					}
					return possiblecause;
				}

				else {
					String temp = possiblecauses.get(0);
					// A single cause of at most 30 characters is returned as plain text.
					// Otherwise, the first cause goes in an ellipsis div and the full list sits in
					// a hidden panel.
					if ((temp.length() <= 30) && (size == 1)) {
						return temp;
					}
					if (i > 1000) {
						i = 0;
					}

					++i;
					// For example, ids POSSIBLE_CAUSE_7 and POSSIBLE_CAUSE_7_parent are passed to
					// showAuditColumnData, which uses them to place the panel.
					moreColumn += "_" + i;
					columnBuilder.append("<div class=\"ellipsis\">");
					columnBuilder.append(temp);
					columnBuilder.append("</div>");
					columnBuilder.append("<div class=\"right\" id=" + moreColumn + "_parent >");
					columnBuilder.append(
							"<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onmouseover=\"javascript:showAuditColumnData('");
					columnBuilder.append(moreColumn + "','" + moreColumn + "_parent");
					columnBuilder.append("')\" onmouseout=\"javascript:hideColumnData('");
					columnBuilder.append(moreColumn);
					columnBuilder.append("')\">" + displayResource.getString("erp.common.text_more") + "</a>");
					columnBuilder.append("</div>");
					columnBuilder.append("<div class=\"morecolumndata\" id=" + moreColumn + " style=\"display:none\">");
					columnBuilder.append("<div style=\"margin-left:-25px;\">");
					columnBuilder.append("<ul>");
					for (String word : possiblecauses) {
						columnBuilder.append("<li><p align=\"justify\">" + word + "</p></li>");
					}
					columnBuilder.append("</ul>");
					columnBuilder.append("</div>");
					columnBuilder.append("</div>");
				}
			}

		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return columnBuilder.toString();

	}

}
