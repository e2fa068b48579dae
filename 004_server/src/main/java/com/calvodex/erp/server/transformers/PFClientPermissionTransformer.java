/*
 * Renders public-folder client permission rows, where each cell holds several ';'-separated
 * entries, one per permission line. The column alias, or else the column name, chooses the branch:
 * plain per-entry lines, True/False flags, comma-separated rights cut into a dropdown,
 * ellipsis-wrapped paths, or a member list. On export, folder columns return newline-separated
 * text and the delegate-style columns return their raw text. A null value, an unmatched column or
 * an exception yields an empty string, and the ColumnConfiguration overload returns null.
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

import net.sourceforge.jtds.jdbc.ClobImpl;

public class PFClientPermissionTransformer implements Transformer {

	/**
	 * Upper-case column names rendered as escaped entries, each followed by two line breaks; they
	 * are matched against the upper-cased display name.
	 */
	public static ArrayList displayNameList = null;
	/**
	 * Upper-case column names that, on export, return their value with each ';' turned into a
	 * newline. FOLDER_NAME and FOLDER_PATH appear only here, so outside export they reach the
	 * ellipsis branch further down.
	 */
	public static ArrayList displayNamesList = null;
	static
	{
		displayNameList = new ArrayList();
		displayNameList.add("USER_PFCLIENTPERMISSION");
		displayNameList.add("FOLDER_MESSAGE_COUNT");
		displayNameList.add("TOTAL_ITEM_COUNT");
		displayNameList.add("UNREAD_ITEM_COUNT");
		displayNameList.add("FOLDER_SIZE");
		displayNameList.add("USER_MAILBOXFOLDERPERMISSION");
		displayNameList.add("PERMISSIONS");
		displayNameList.add("USER_MAILBOXPERMISSION");


		displayNamesList = new ArrayList();
		displayNamesList.add("FOLDER_NAME");
		displayNamesList.add("FOLDER_MESSAGE_COUNT");
		displayNamesList.add("FOLDER_PATH");
		displayNamesList.add("FOLDER_SIZE");
		displayNamesList.add("TOTAL_ITEM_COUNT");
		displayNamesList.add("UNREAD_ITEM_COUNT");

	}

	public Object renderCell(ResourceBundle messages,ResultSet rs,Map<String, Object> columnMap,Map<String, String> requestInfo,Object value,boolean isForExport,boolean isOpenInNewWindowsNeeded)
	{
		ArrayList<String> separatedString = new ArrayList<String>();
		StringBuilder columnBuilder = new StringBuilder();
		StringBuilder exportBuilder = new StringBuilder();
		try {
			String rightsSpace = null;
			separatedString = new ArrayList<String>();
			if(value!= null)
			{
				String columnValues = value.toString();
				separatedString = splitDelimitedString(columnValues,";");
				String displayName = (String) columnMap.get("COLUMNALIAS");
				if(displayName == null)
				{
					displayName= (String) columnMap.get("COLUMNNAME");
				}
				if(displayNameList.contains(displayName.toUpperCase()) || (isForExport && displayNamesList.contains(displayName.toUpperCase())))
				{
					// On export, FOLDER_NAME is prefixed with the row's MAILBOX_ALIAS_NAME and a
					// blank line, and the count, path and size columns with three newlines. This
					// prefix is returned only for names in displayNamesList; for the other export
					// names it is dropped and HTML lines are built instead.
					if(isForExport && displayName.equalsIgnoreCase("FOLDER_NAME") && rs != null)
					{
						exportBuilder.append(rs.getString("MAILBOX_ALIAS_NAME")+ "\n\n"); 

					}
					else if(isForExport && (displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT") || displayName.equalsIgnoreCase("FOLDER_PATH") || displayName.equalsIgnoreCase("FOLDER_SIZE") || displayName.equalsIgnoreCase("UNREAD_ITEM_COUNT") || displayName.equalsIgnoreCase("TOTAL_ITEM_COUNT")) )
					{
						exportBuilder.append("\n"+"\n"+"\n");
					}
					if(isForExport && displayNamesList.contains(displayName.toUpperCase()))
					{
						exportBuilder.append(columnValues.replaceAll(";", "\n"));
						return exportBuilder.toString();
					}

					for(String userName: separatedString)
					{
						columnBuilder.append(CommonUtil.htmlEscape(userName));
						columnBuilder.append("<br>"+"<br>");
					}
				}
				else if(displayName.equalsIgnoreCase("IS_INHERITED") || displayName.equalsIgnoreCase("DENY")){

					for(String val :separatedString)
					{
						// Only the text "1" counts as True; "0", "yes" or an empty entry print
						// False.
						if(val.equalsIgnoreCase("1")){
							columnBuilder.append("True");
						}
						else{
							columnBuilder.append("False");
						}
						columnBuilder.append("<br><br>");
					}
				}
				else if(displayName.equalsIgnoreCase("RIGHTS"))
				{
					for(String rights :separatedString)
					{
						rightsSpace = rights;
						if(rights.contains(","))
						{
							rightsSpace = rights.replaceAll(",",", ");
						}

						// Length is checked on the raw value, but the cut is made on the spaced
						// one. The text up to the last comma within its first 60 characters is
						// shown, and each later comma-separated right becomes a list item. With no
						// such comma the value is shown whole.
						if(rights.length() <= 60 || rightsSpace.substring(0, 60).lastIndexOf(',') == -1)
						{
							columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));

						}else{
							// lastIndex is a position in the spaced text. Characters before it
							// form the visible head, and the text after it is split on ',' into
							// list items, each keeping the leading space added above.
							int lastIndex = rightsSpace.substring(0, 60).lastIndexOf(',');
							String val = CommonUtil.htmlEscape(rightsSpace.substring(0, lastIndex));
							String moreVal ="<li>"+CommonUtil.htmlEscape(rightsSpace.substring(lastIndex+1, rightsSpace.length())).replaceAll(",", "</li><li>")+"</li>";
							columnBuilder.append(TransformerUtil.getDropdownHTML(val, moreVal, messages));
						}
						columnBuilder.append("<br>"+"<br>");
					}
				}
				else if(displayName.equalsIgnoreCase("FOLDER_PATH") || displayName.equalsIgnoreCase("FOLDER_NAME") || displayName.equalsIgnoreCase("MAILBOX_ALIAS_NAME")){
					for(String path :separatedString)
					{
						columnBuilder.append("<div class=\"ellipsis\" title=\""+CommonUtil.htmlEscape(path)+"\">");
						columnBuilder.append(CommonUtil.htmlEscape(path));
						columnBuilder.append("</div>");
						columnBuilder.append("<br><br>");
					}
				}
				else if(displayName.equalsIgnoreCase("PUBLIC_DELEGATES") || displayName.equalsIgnoreCase("SEND_AS") || displayName.equalsIgnoreCase("GROUP_MANAGER")){

					// separatedString was built from value.toString() before this point and is not
					// used in this branch; for a jTDS CLOB the full text is read here instead.
					if(value.getClass().getName().equalsIgnoreCase("net.sourceforge.jtds.jdbc.ClobImpl"))
					{
						ClobImpl clobVal = (ClobImpl)value;
						columnValues = clobVal.getSubString(1, (int)clobVal.length());

					}
					if(isForExport)
					{

						return columnValues;
					}

					// A dropdown is used only when the text exceeds 45 characters and holds a ';',
					// so a short "a;b" is shown whole.
					if(columnValues.length()>45 && columnValues.indexOf(';') != -1)
					{
						int firstIndex = columnValues.indexOf(';');
						String val = CommonUtil.htmlEscape(columnValues.substring(0, firstIndex));
						// each member is escaped on its own so entities are not split at ';'
						StringBuilder moreVal = new StringBuilder();
						for(String member : columnValues.substring(firstIndex+1, columnValues.length()).split(";", -1))
						{
							moreVal.append("<li>").append(CommonUtil.htmlEscape(member)).append("</li>");
						}
						columnBuilder.append(TransformerUtil.getDropdownHTML(val, moreVal.toString(), messages));
					}
					else{
						columnBuilder.append(CommonUtil.htmlEscape(columnValues));
					}
				}

			}
		} 
		catch(Exception e)
		{ 
			e.printStackTrace();
		}

		return columnBuilder.toString();
	}

	/**
	 * Splits on every character of delimiter through StringTokenizer, which skips empty tokens:
	 * "a;;b;" gives [a, b] and ";" gives an empty list. A string without the delimiter, even an
	 * empty one, gives a one-element list of itself.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter)
			{
		ArrayList<String> separatedStrings = new ArrayList<String>();

		int index = delimString.indexOf(delimiter);
		if (index == -1) {
			separatedStrings.add(delimString);
		}
		else
		{
			StringTokenizer strToken = new StringTokenizer(delimString,delimiter);
			while (strToken.hasMoreElements()) {
				separatedStrings.add(strToken.nextElement().toString());
			}
		}
		return separatedStrings;
			}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExport, boolean isOpenInNewWindowsNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> report) {
		return null;
	}
}
