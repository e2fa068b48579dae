/*
 * Renders audit report cells, choosing a branch by column alias or name. For ATTRIBUTES_MODIFIED
 * it reads the modified attribute names and cmdlet parameter values from the current row,
 * replacing database GUIDs with names for move-request cmdlets. The cell then shows a count and a
 * link passing both lists to the page script, or a list of name/value pairs when exporting.
 * Folder-path and subject lists are HTML-escaped; long ones are wrapped in an ellipsis block with
 * a hover link whose element ids come from a counter shared by all calls. ITEM_COUNT becomes a
 * link that opens a popup for the row's mailbox and the FROM/TO range.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class AttributesModifiedTransformer implements Transformer {
	/**
	 * Static, so it keeps increasing across every call in the process; it gives each long-list
	 * cell distinct element ids such as "SRC_FOLDER_PATH_LIST_7" and
	 * "SRC_FOLDER_PATH_LIST_7_parent".
	 */
	private static int i=0;

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object values, boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();

		try {
			Long orgId = Long.parseLong(inputValues.get("orgId")); // No I18N
			String displayName = (String) columnMap.get("COLUMNALIAS");
			String colName = (String) columnMap.get("COLUMNNAME");
			// Null, "-" or empty values and a missing alias all give "-" before any branch runs.
			if (values == null || values.equals("-") || values.equals("") || displayName == null) { // No I18N
				return "-"; // No I18N
			}
			else if (displayName.equalsIgnoreCase("ATTRIBUTES_MODIFIED")) {
				String paramName = resultSet.getString("ATTRIBUTES_MODIFIED"); // NO I18N
				String paramValue = resultSet.getString("CMDLET_PARAMETERS_VALUE"); // NO I18N
				String cmdletName = resultSet.getString("CMDLET_NAME"); // NO I18N
				// GUID replacement happens only for New-MoveRequest and Update-MovedMailbox rows
				// with a non-empty parameter value.
				if (paramValue != null && !paramValue.equals("") && cmdletName != null && (cmdletName.equals("New-MoveRequest") || cmdletName.equals("Update-MovedMailbox"))) { //No I18N
					ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
					Map privateStoreMap = exch.getprivatestoreGuidNameMap();
					Map publicStoreMap = exch.getPublicstoreGuidNameMap();
					String[] tempParamValList = paramValue.split(","); // NO I18N
					String val;
					String tempVal;
					for (String value : tempParamValList) {
						val = value.trim();
						// The public-store map is looked up with the braced upper-case form, so
						// "ab-12" is tried as "{AB-12}", while the private-store map uses the
						// trimmed value as is. A match replaces every occurrence of the value in
						// the whole string.
						tempVal = "{" + val.toUpperCase() + "}"; // NO I18N
						if (privateStoreMap.get(val) != null) {
							paramValue = paramValue.replace(val, (String) privateStoreMap.get(val));
						}
						else if (publicStoreMap.get(tempVal) != null) {
							paramValue = paramValue.replace(val, (String) publicStoreMap.get(tempVal));
						}
					}
				}
				// Attribute names are separated by " ,", and the count is taken here, before any
				// trailing space is added; e.g. "Alias ,Name" gives "2 attributes modified".
				String[] nameList = paramName.split(" ,"); // NO I18N
				String content = nameList.length+" attributes modified";  // No I18N
				// After a trailing comma the appended space makes the last split piece " " instead
				// of an empty string, which String.split would otherwise drop.
				if (paramName.charAt(paramName.length()-1) == ',') {
					paramName = paramName + " ";
				}
				if (paramValue == null) {
					paramValue = "";
				}
				if (!paramValue.isEmpty() && paramValue.charAt(paramValue.length()-1) == ',') {
					paramValue = paramValue + " ";
				}

				String[] valueList;
				if (isForExporting) {
					List expList = new ArrayList();
					List tempExpList = null;
					nameList = paramName.split(" ,"); // NO I18N
					valueList = paramValue.split(" ,"); // NO I18N
					// Values are paired with names by position, and a name without a matching
					// value gets "".
					for (int i = 0; i < nameList.length; i++) {										
						tempExpList = new ArrayList();
						tempExpList.add(nameList[i]);
						tempExpList.add(i < valueList.length ? valueList[i] : "");
						expList.add(tempExpList);
					}
					return expList;
				}

				// Both lists are HTML-escaped and have single quotes escaped because they are
				// embedded as single-quoted arguments of the onclick call.
				paramName = CommonUtil.escapeString(CommonUtil.htmlEscape(paramName),new String[]{"'" }); // No I18N
				paramValue = CommonUtil.escapeString(CommonUtil.htmlEscape(paramValue),new String[]{"'" }); // No I18N
				columnBuilder.append(content+"  "); // NO I18N
				columnBuilder.append("<a class=\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:showModifiedAttributes('"); //No I18N
				columnBuilder.append(paramName);  //No I18N
				columnBuilder.append("','");
				columnBuilder.append(paramValue);
				columnBuilder.append("')\">More</a>");
			}
			else if(colName.equalsIgnoreCase("SRC_FOLDER_PATH_LIST") || colName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST") || displayName.equalsIgnoreCase("SRC_FOLDER_PATH_LIST") || displayName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST")) { //NO I18N
				String subjectList = values.toString();
				if (isForExporting) {
					if (colName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST") || displayName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST")) { //NO I18N
						List expList = new ArrayList();
						List tempExpList = new ArrayList();
						String itemsSubList = resultSet.getString("SOURCE_ITEM_SUBJECT_LIST"); // NO I18N
						tempExpList.add(((itemsSubList != null && !itemsSubList.equals(""))?itemsSubList:"-")); // No I18N
						expList.add(tempExpList);
						return expList;
					}
					return values;
				}
				// The length check uses the unescaped text; lists under 30 characters are returned
				// escaped, with no link.
				boolean isShortList = subjectList.length() < 30;
				subjectList = CommonUtil.htmlEscape(subjectList);
				if(isShortList) {
					return subjectList;
				}
				// The counter wraps after passing 10000, so ids restart from 1.
				if(i > 10000) {
					i = 0;
				}
				i++;

				String tempColName = displayName + "_" + i; // No I18N
				columnBuilder.append("<div class=\"ellipsis\">");
				columnBuilder.append(subjectList); //No I18N
				columnBuilder.append("</div>");
				columnBuilder.append("<div class=\"right\" id="+tempColName+"_parent >");
				columnBuilder.append("<a class =\"greenlinktxt\" href=\"javascript:void(0)\" onmouseover=\"javascript:showAuditColumnData('");
				columnBuilder.append(tempColName+"', '"+tempColName+"_parent"); //No I18N
				columnBuilder.append("')\">"+resourceBundle.getString("erp.common.text_more")+"</a>"); //No I18N
				// The full list is repeated in a hidden div, whose id and its parent's id are
				// passed to the hover handler.
				columnBuilder.append("<div class=\"morecolumndata\" id="+tempColName+" style=\"display:none;\">");
				columnBuilder.append(subjectList); //No I18N
				columnBuilder.append("</div>");
				columnBuilder.append("</div>");
			}else if(displayName.equalsIgnoreCase("ITEM_COUNT")) { //No I18N
				Object mbxId=resultSet.getObject("MAILBOX_ID"); // NO I18N
				// A missing FROM or TO becomes the text "null" through String.valueOf.
				String startTime=CommonUtil.escapeString(CommonUtil.htmlEscape(String.valueOf(inputValues.get("FROM"))),new String[]{"'" });//No I18N
				String endTime=CommonUtil.escapeString(CommonUtil.htmlEscape(String.valueOf(inputValues.get("TO"))),new String[]{"'" });//No I18N
				Long cvId = (Long) columnMap.get("CV_ID");//No I18N
				columnBuilder.append("<a class=\"greenlinktxt\" href=\"javascript:void(0)\" onclick=\"javascript:loadCustomPopUpDiv('ageOfMessage',");//No I18N
				columnBuilder.append(cvId+",");
				columnBuilder.append(mbxId+",");
				columnBuilder.append("'"+startTime+"',");
				columnBuilder.append("'"+endTime+"'");
				columnBuilder.append(")\">");
				columnBuilder.append(values.toString());
				columnBuilder.append("</a>");
			}
			// In export mode, any branch that has not already returned gives the raw value; e.g.
			// ITEM_COUNT exports the plain count.
			if (isForExporting) {
				return values;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// Returns whatever HTML was built: a column matching no branch yields an empty string, as
		// does an exception thrown before anything is appended.
		return columnBuilder.toString();
	}
}
