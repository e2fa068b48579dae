/*
 * Renders report cells for a handful of columns, chosen by column alias or name:
 * modified-attribute lists, folder-path and item-subject lists, total item counts, and per-folder
 * read and unread counts. The ResultSet overload reads sibling columns from the current row and
 * the organization id from inputValueMap. For the grid it builds HTML, often an anchor whose
 * single-quoted params attribute holds a small JSON object for a popup call. For exports it
 * returns the raw value, a JSON string, or a list of rows. The ColumnConfiguration overload always
 * returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class AttributesModifiedTransformer implements Transformer
{
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String,Object> columnObj, Map<String,String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded)
	{
		java.lang.StringBuilder columnBuilder = new java.lang.StringBuilder();
		try
		{
			// This runs before any branch, so every call needs an "orgId" input. If it is absent,
			// parseLong throws NumberFormatException, which is caught below, and the cell renders
			// as an empty string.
			Long orgId =  Long.parseLong(inputValueMap.get("orgId"));
			String displayName = (String) columnObj.get("COLUMNALIAS");
			String colName = (String)columnObj.get("COLUMNNAME");
			// A null, "-" or empty value, or a column with no alias, renders as the "-"
			// placeholder before any row column is read.
			if (argObj == null || argObj.equals("-") || argObj.equals("") || displayName == null)
			{
				return "-";
			}
			
			// With no row to read sibling columns from, an export gets the value unchanged; the
			// branches below would dereference rs.
			if(rs == null && isForExporting)
			{
				return argObj;
			}
			
			String reportType = inputValueMap.get("reportType");
			if(displayName.equalsIgnoreCase("ATTRIBUTES_MODIFIED"))
			{
				String paramName = (rs.getString("ATTRIBUTES_MODIFIED"));
				String paramValue = (rs.getString("CMDLET_PARAMETERS_VALUE"));
				String cmdletName = rs.getString("CMDLET_NAME");
				// Only for these two move cmdlets are store GUIDs in the value list swapped for
				// store names. Private stores are looked up by the trimmed entry, public stores by
				// its braced upper-case form, so "ab-12" is looked up as "{AB-12}". replace swaps
				// every occurrence in the whole string.
				if(paramValue != null && !paramValue.equals("") && cmdletName != null && (cmdletName.equals("New-MoveRequest") || cmdletName.equals("Update-MovedMailbox"))){
				ExchangeObjMaps exch = EmpUtil.getInstance().getExchangeObjMaps(orgId);
				Map privateStoreMap = exch.getprivatestoreGuidNameMap();
				Map publicStoreMap = exch.getPublicstoreGuidNameMap();
				String tempParamValList[] = paramValue.split(",");
				for(String val : tempParamValList) {
					val = val.trim();
					String tempVal="{"+val.toUpperCase()+"}";
					if(privateStoreMap.get(val)!=null) {
						paramValue=paramValue.replace(val, (String) privateStoreMap.get(val));
					}
					else if (publicStoreMap.get(tempVal)!=null)
					{
						paramValue=paramValue.replace(val, (String) publicStoreMap.get(tempVal));
					}
						
				} }
				// The names are separated by " ," and the count is taken before any padding, so "A
				// ,B ,C" gives "3 attributes modified". A null or empty name string throws here or
				// at charAt, and the cell then renders empty.
				String[] nameList = paramName.split(" ,");
				String content = nameList.length + " attributes modified";
				// A trailing comma gets a space, so a later split on " ," keeps a final " " entry
				// instead of dropping a trailing empty string.
				if (paramName.charAt(paramName.length()-1) == ',')
				{
					paramName += " ";
				}
				if (paramValue == null)
				{
					paramValue = "";
				}
				if (!paramValue.isEmpty() && paramValue.charAt(paramValue.length()-1) == ',')
				{
					paramValue += " ";
				}
				if (isForExporting)
				{
					// Spreadsheet formats get a JSON object mapping each name to the value at the
					// same position, with "" when values run out. A repeated name keeps its last
					// value. Other exports get a list of [name, value] pairs.
					if (reportType != null && (reportType.equalsIgnoreCase("xls") || reportType.equalsIgnoreCase("xlsx") || reportType.equalsIgnoreCase("csv")))	//No I18N
					{
						JSONObject json = new JSONObject();
						nameList = paramName.split(" ,");
						String[] valueList = paramValue.split(" ,");
						for (int i=0; i<nameList.length; i++)
						{
							json.put(nameList[i], i < valueList.length ? valueList[i] : "");
						}
						return json.toString();
					}
					List expList = new ArrayList(); 
					List tempExpList = null;
					nameList = paramName.split(" ,");
					String[] valueList = paramValue.split(" ,");
					for(int i=0; i<nameList.length; i++)
					{
						tempExpList = new ArrayList(); 
						tempExpList.add(nameList[i]);
						tempExpList.add(i < valueList.length ? valueList[i] : "");
						expList.add(tempExpList);
					}
					return expList;
				}
				// The backslash and double quote are passed to escapeString and the result is
				// HTML-escaped, because both strings are embedded as JSON string values inside a
				// single-quoted HTML attribute.
				paramName =CommonUtil.htmlEscape(CommonUtil.escapeString(paramName, new String[]{"\\", "\""})); //No I18n
				paramValue =CommonUtil.htmlEscape(CommonUtil.escapeString(paramValue, new String[]{"\\", "\""})); //No I18n
				columnBuilder.append(content + "  ");
				columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"paramName\":\""); //No I18N
				columnBuilder.append(paramName);	
				columnBuilder.append("\",\"paramValue\":\"");	//No I18N				
				columnBuilder.append(paramValue);	//No I18N	
				columnBuilder.append("\",\"methodName\":\"getModifiedAttributes\"}'>"+resourceBundle.getString("erp.common.text_more")+"</a>");	//No I18N	
			}
			else if(colName.equalsIgnoreCase("SRC_FOLDER_PATH_LIST") || colName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST") || displayName.equalsIgnoreCase("SRC_FOLDER_PATH_LIST") || displayName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST"))	//No I18N
			{
				// subjectList is whichever list column the alias names. itemsSubList is always the
				// subject column, so it is the one used for the export below.
				String subjectList =(rs.getString(displayName));
				String itemsSubList =(rs.getString("SOURCE_ITEM_SUBJECT_LIST"));
				// When the subject list is exported, spreadsheet formats get the raw text. Other
				// formats get a one-row, one-cell list, with "-" standing in for a null or empty
				// value.
				if (isForExporting && (colName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST") || displayName.equalsIgnoreCase("SOURCE_ITEM_SUBJECT_LIST")))	//No I18N
				{
					if (reportType != null && (reportType.equalsIgnoreCase("xls") || reportType.equalsIgnoreCase("xlsx") || reportType.equalsIgnoreCase("csv")))	//No I18N
					{
						return itemsSubList;
					}
					List expList = new ArrayList(); 
					List tempExpList = new ArrayList();
					tempExpList.add((itemsSubList != null && !itemsSubList.equals("")) ? itemsSubList : "-");
					expList.add(tempExpList);
					return expList;
				}
				// The folder path list exports as its plain value.
				if (isForExporting)
				{
					return argObj;
				}
				// The comma test is on argObj, not on the row value. Text under 30 characters, or
				// with no comma, is shown whole and escaped.
				if (subjectList.length() < 30 || argObj.toString().indexOf(",") == -1)	//No I18N
				{
					return CommonUtil.htmlEscape(subjectList);
				}
				// Longer comma lists show their first entry as the dropdown label and every entry
				// as an escaped list item. For example, "Inbox/Projects/Alpha,Inbox/Projects/Beta"
				// is labelled "Inbox/Projects/Alpha".
				int index = subjectList.indexOf(",");	//No I18N
				String val =  index != -1 ? subjectList.substring(0,index) : subjectList;
				if (index != -1)
				{
					StringBuilder itemListBuilder = new StringBuilder();
					for (String item: subjectList.split(","))	//No I18N
					{
						itemListBuilder.append("<li>");	//No I18N
						itemListBuilder.append(CommonUtil.htmlEscape(item));
						itemListBuilder.append("</li>");	//No I18N
					}
					subjectList = itemListBuilder.toString();
				}
				columnBuilder.append(TransformerUtil.getDropdownHTML(CommonUtil.htmlEscape(val), subjectList, resourceBundle));
			}
			else if(displayName.equalsIgnoreCase("ITEM_COUNT") && rs != null)	//No I18N
			{
				if (isForExporting)
				{
					return argObj.toString();
				}
				// The popup receives the view id, the mailbox id and the report's FROM and TO
				// inputs. A missing time is passed through escapeParam as null, and StringBuilder
				// writes it as "null".
				Object mbxId = rs.getObject("MAILBOX_ID");	//No I18N
				String startTime = inputValueMap.get("FROM");	//No I18N
				String endTime = inputValueMap.get("TO");	//No I18N
				Long cvId = (Long) columnObj.get("CV_ID");
				columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"cvId\":\"");
				columnBuilder.append(cvId);
				columnBuilder.append("\",\"objectId\":\"");	//No I18N
				columnBuilder.append(mbxId);
				columnBuilder.append("\",\"startTime\":\"");	//No I18N
				columnBuilder.append(escapeParam(startTime));
				columnBuilder.append("\",\"endTime\":\"");	//No I18N
				columnBuilder.append(escapeParam(endTime));
				columnBuilder.append("\",\"methodName\":\"getMsgCountPopup\"}'>");	//No I18N	
				columnBuilder.append(CommonUtil.htmlEscape(argObj.toString()));
				columnBuilder.append("</a>");
				
			}
			else if(displayName.equalsIgnoreCase("UNREAD_ITEM_COUNT"))	//No I18N	
			{
				Object mbxId = rs.getObject("MAILBOX_ID");	//No I18N
				String folderId= rs.getObject("FOLDER_NAME").toString();
				String value = argObj.toString();
				String[] val = value.split(";");	//No I18N
				String[] folders = folderId.split(";");	//No I18N
				Long cvId = (Long) columnObj.get("CV_ID");
				for(int i=0 ; i< val.length ; i++)
				{
					columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"cvId\":\"");
					columnBuilder.append(cvId);
					columnBuilder.append("\",\"objectId\":\"");	//No I18N
					columnBuilder.append(mbxId);
					columnBuilder.append("\",\"folderId\":\"");	//No I18N
					columnBuilder.append(escapeParam(folders[i].trim()));
					columnBuilder.append("\",\"methodName\":\"getunReadMsgPopup\"}'>");
					columnBuilder.append(CommonUtil.htmlEscape(val[i]));
					columnBuilder.append("</a><br><br>");
				}
			}
			else if(displayName.equalsIgnoreCase("READ_ITEM_COUNT"))	//No I18N	
			{
				Object mbxId = rs.getObject("MAILBOX_ID");	//No I18N
				String folderId= rs.getObject("FOLDER_NAME").toString();
				String value = argObj.toString();
				String[] val = value.split(";");	//No I18N
				String[] folders = folderId.split(";");	//No I18N
				Long cvId = (Long) columnObj.get("CV_ID");
				for(int i=0 ; i< val.length ; i++)
				{
					columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"cvId\":\"");
					columnBuilder.append(cvId);
					columnBuilder.append("\",\"objectId\":\"");	//No I18N
					columnBuilder.append(mbxId);
					columnBuilder.append("\",\"folderId\":\"");	//No I18N
					columnBuilder.append(escapeParam(folders[i].trim()));
					columnBuilder.append("\",\"methodName\":\"getunReadMsgPopup\"}'>");
					columnBuilder.append(CommonUtil.htmlEscape(val[i]));
					columnBuilder.append("</a><br><br>");
				}
			}
		}
		catch (Exception argEx)
		{
			// Any exception is only printed. The method then falls through and returns whatever
			// HTML was built, which may be partial or empty.
			argEx.printStackTrace();
		}
		return columnBuilder.toString();
	}

	/**
	 * Escapes a value for the params JSON in the same way as the attribute names and values; null
	 * passes through unchanged.
	 */
	private static String escapeParam(String value)
	{
		return value == null ? null : CommonUtil.htmlEscape(CommonUtil.escapeString(value, new String[]{"\\", "\""}));
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValueMap, Object argObj, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
		return null;
	}
}
