/*
 * Builds display cells for audit rows from three kinds of column. For ATTRIBUTES_MODIFIED it reads
 * attribute names and values from the row, swaps store GUIDs for store names on move-request
 * cmdlets, and then shows a count with a "more" popup link or, when exporting, a list of
 * name/value pairs. Folder-path and subject lists of 30 or more characters that contain a comma
 * become a dropdown. ITEM_COUNT becomes a popup link carrying the view id, mailbox id and time
 * range.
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
	private static int i = 0;
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value,boolean isForExporting, boolean isLinkNeeded) {
		StringBuilder columnBuilder = new StringBuilder();
		try {
			Long orgId = Long.parseLong(inputValues.get("orgId"));
			String displayName = (String)columnMap.get("COLUMNALIAS");
			String colName = (String)columnMap.get("COLUMNNAME");
			// Null, empty or "-" values and a missing COLUMNALIAS all show as "-".
			if(value == null || value.equals("-") || value.equals("") || displayName == null) {
				return "-";
			}
			else if (displayName.equalsIgnoreCase("ATTRIBUTES_MODIFIED")) {
				String paramName = resultSet.getString("ATTRIBUTES_MODIFIED");
				String paramValue = resultSet.getString("CMDLET_PARAMETERS_VALUE");
				String cmdletName = resultSet.getString("CMDLET_NAME");
				
				if(paramValue != null && !paramValue.equals("")){
					if(cmdletName!=null && (cmdletName.equals("New-MoveRequest") || cmdletName.equals("Update-MovedMailbox"))){
						ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
						Map privateStoreMap = exch.getprivatestoreGuidNameMap();
						Map publicStoreMap = exch.getPublicstoreGuidNameMap();

						String[] tempParamValList = paramValue.split(",");
						for (String val : tempParamValList) {
							val = val.trim();
							// Private store keys are looked up as the bare GUID and public store
							// keys as the upper-cased GUID in braces; String.replace swaps every
							// occurrence of the GUID in the value list.
							String tempVal = "{"+val.toUpperCase()+"}";
							if(privateStoreMap.get(val) != null)
								paramValue = paramValue.replace(val, (String)privateStoreMap.get(val));
							else if(publicStoreMap.get(tempVal) != null)
								paramValue = paramValue.replace(val, (String)publicStoreMap.get(tempVal));
						}
					}
				}    
				// Names are separated by " ,": for example, "Alias ,Quota ,Name" splits into three
				// and gives "3 attributes modified", counted before the trailing-comma padding
				// below.
				String[] nameList = paramName.split(" ,");
				String content = nameList.length +" attributes modified";
				if(paramName.charAt(paramName.length()-1)==',')
					paramName += " ";
				if(paramValue == null)
					paramValue = "";
				// The appended space keeps a trailing empty value as its own element: "x ,y ,"
				// splits into two pieces, but "x ,y , " splits into "x", "y" and " ", matching a
				// third name.
				if(!paramValue.isEmpty() && paramValue.charAt(paramValue.length()-1)==',')
					paramValue += " ";
				if(isForExporting){
					List expList = new ArrayList();
					List tempExpList=null;
					nameList = paramName.split(" ,");
					String[] valueList = paramValue.split(" ,");
					for (int i = 0; i < nameList.length; i++) {
						tempExpList = new ArrayList();
						tempExpList.add(nameList[i]);
						// Names with no matching value are paired with an empty string, so each
						// export row holds exactly two entries.
						tempExpList.add(i < valueList.length ? valueList[i] : "");
						expList.add(tempExpList);
					}
					return expList;
				}
				else{
					// Both strings are HTML-escaped and then run through escapeString for
					// apostrophes, since they end up inside the single-quoted params attribute
					// below.
					paramName = CommonUtil.escapeString(CommonUtil.htmlEscape(paramName), new String[]{"'"});
					paramValue = CommonUtil.escapeString(CommonUtil.htmlEscape(paramValue), new String[]{"'"});
					if (paramValue.contains("\\")) {
						// Each backslash is doubled so that it survives as a literal backslash
						// inside the JSON string in params.
						paramValue = paramValue.replaceAll("\\\\", "\\\\\\\\");
					}
					columnBuilder.append(content +"  ");
					columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"paramName\":\"");
					columnBuilder.append(paramName);
					columnBuilder.append("\",\"paramValue\":\"");
					columnBuilder.append(paramValue);
					columnBuilder.append("\",\"methodName\":\"getModifiedAttributes\"}'>"+ resourceBundle.getString("erp.common.text_more") +"</a>");
				}
				
				
			} else if(colName.equalsIgnoreCase("SRC_FOLDER_PATH_LIST") || colName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST") || displayName.equalsIgnoreCase("SRC_FOLDER_PATH_LIST") || displayName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST")) {
				String subjectList = value.toString();
				
				// Exporting a subject list returns a single one-element row read from
				// SOURCE_ITEM_SUBJECT_LIST, with "-" for an empty column.
				if(isForExporting && (colName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST") || displayName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST"))){
					List expList = new ArrayList();
					List tempExpList=new ArrayList();
					String itemsSubList=resultSet.getString("SOURCE_ITEM_SUBJECT_LIST");
					
					tempExpList.add((itemsSubList!=null && !itemsSubList.equals(""))?itemsSubList:"-");
					expList.add(tempExpList);
					return expList;
				}
				
				// Only a list of at least 30 characters that contains a comma becomes a dropdown.
				// For "Inbox,Sent Items,Deleted Items,Drafts", the first item "Inbox" is shown and
				// all four become list entries; shorter lists are returned as plain text.
				if(subjectList.length() >=30 && value.toString().indexOf(",") != -1){
					int index = subjectList.indexOf(",");
					String val = (index != -1)?subjectList.substring(0, index):subjectList;
					val = CommonUtil.htmlEscape(val);
					subjectList = "<li>"+CommonUtil.htmlEscape(subjectList).replaceAll(",", "</li><li>") +"</li>";
					subjectList = subjectList.replaceAll("'", "\\\\\\'");
					columnBuilder.append(TransformerUtil.getDropdownHTML(val, subjectList, resourceBundle));
				} else{
					return subjectList;
				}
			} else if(displayName.equalsIgnoreCase("ITEM_COUNT")){
				Object mbxId = resultSet.getObject("MAILBOX_ID");
				String startTime = inputValues.get("FROM");
				String endTime = inputValues.get("TO");
				Long cvId = (Long)columnMap.get("CV_ID");
				columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"cvId\":\"");
				columnBuilder.append(cvId);
				columnBuilder.append("\",\"objectId\":\"");
				columnBuilder.append(mbxId);
				columnBuilder.append("\",\"startTime\":\"");
				columnBuilder.append(startTime);
				columnBuilder.append("\",\"endTime\":\"");
				columnBuilder.append(endTime);
				columnBuilder.append("\",\"methodName\":\"getMsgCountPopup\"}'>");
				columnBuilder.append(value.toString());
				columnBuilder.append("</a>");
			} 
			// When exporting, branches that have not already returned give back the raw value
			// instead of the built markup.
			if(isForExporting)
				return value;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return columnBuilder.toString();
	}
}
