/*
 * Renders folder and mailbox permission columns whose cells hold several entries joined by ';'.
 * The value is split into entries, and the column is chosen by its alias, or by its name when
 * there is no alias. Each entry is emitted as HTML followed by "<br><br>". For several columns,
 * export instead returns the entries as newline-separated text. Any exception, such as the one a
 * null value causes, is printed, and whatever HTML was built so far is returned.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class PFClientPermissionTransformer implements Transformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {

		StringBuilder columnBuilder = new StringBuilder();
		StringBuilder exportBuilder = new StringBuilder();
		try {
			String rightsSpace = null;
			ArrayList<String> separatedString = new ArrayList<String>();
			String columnValues = value.toString();
			separatedString = splitDelimitedString(columnValues,";");
			String displayName= (String)columnMap.get("COLUMNALIAS");
			if(displayName==null)
			{
				displayName= (String)columnMap.get("COLUMNNAME");
			}
			// FOLDER_NAME and FOLDER_PATH enter this branch only for export; in the view they fall
			// through to the ellipsis branch further down.
			if(displayName.equalsIgnoreCase("USER_PFCLIENTPERMISSION")||(displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT"))||(displayName.equalsIgnoreCase("FOLDER_SIZE"))||(displayName.equalsIgnoreCase("USER_MAILBOXFOLDERPERMISSION"))||(displayName.equalsIgnoreCase("PERMISSIONS"))||(displayName.equalsIgnoreCase("USER_MAILBOXPERMISSION"))||(isForExporting&&((displayName.equalsIgnoreCase("FOLDER_NAME"))||(displayName.equalsIgnoreCase("FOLDER_PATH")))))
			{
				// For export, FOLDER_NAME is prefixed with the row's MAILBOX_ALIAS_NAME and two
				// newlines, and the count, path and size columns with three newlines. The entries
				// then follow, one per line.
				if(isForExporting&&(displayName.equalsIgnoreCase("FOLDER_NAME"))&&resultSet!=null){

					exportBuilder.append(resultSet.getString("MAILBOX_ALIAS_NAME")+"\n\n");


				}else if(isForExporting && ((displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT"))||(displayName.equalsIgnoreCase("FOLDER_PATH"))||(displayName.equalsIgnoreCase("FOLDER_SIZE")))){

					exportBuilder.append("\n\n\n");

				}
				if(isForExporting&&((displayName.equalsIgnoreCase("FOLDER_NAME"))||(displayName.equalsIgnoreCase("FOLDER_MESSAGE_COUNT"))||(displayName.equalsIgnoreCase("FOLDER_PATH"))||(displayName.equalsIgnoreCase("FOLDER_SIZE")))){
					columnValues=columnValues.replaceAll(";", "\n");
					exportBuilder.append(columnValues);
					return exportBuilder.toString();

				}
				// Reached in view mode, and also during export for the other listed columns, which
				// still get HTML.
				for (String userName : separatedString) {
					columnBuilder.append(CommonUtil.htmlEscape(userName));
					columnBuilder.append("<br><br>");
				}

			}
			else if(displayName.equalsIgnoreCase("IS_INHERITED")||(displayName.equalsIgnoreCase("DENY"))){
				for (String val : separatedString) {
					// Only an entry of exactly "1" shows True; "0", empty text or any other entry
					// shows False.
					if(val.equalsIgnoreCase("1")){
						columnBuilder.append("True");
					}else
					{
						columnBuilder.append("False");
					}
					columnBuilder.append("<br><br>");
				}
			}
			else if(displayName.equalsIgnoreCase("RIGHTS")){
				for(String rights : separatedString)
				{
					rightsSpace=rights;
					if(rights.contains(",")) 
					{
						rightsSpace=rights.replaceAll(",", ", ");
					}
					// The length test uses the unspaced text, but truncation uses the spaced form.
					// A value over 60 characters with no comma within the first 60 characters of
					// the spaced form is shown whole.
					if(rights.length()<=60)
					{
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
					}
					else
					{
						// Cuts at the last comma within the first 60 characters. The text before
						// that comma becomes the dropdown label, and each comma-separated part
						// after it becomes a list item, keeping the space that the spacing step
						// put after each comma.
						int lastIndex = rightsSpace.substring(0, 60).lastIndexOf(',');
						if(lastIndex == -1)
						{
							columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
						}
						else
						{
						String val = CommonUtil.htmlEscape(rightsSpace.substring(0, lastIndex));
						String moreVal = "<li>" + CommonUtil.htmlEscape(rightsSpace.substring(lastIndex+1,rightsSpace.length())).replaceAll(",", "</li><li>") + "</li>";
						columnBuilder.append(TransformerUtil.getDropdownHTML(val, moreVal, resourceBundle));
						}
					}
					columnBuilder.append("<br><br>");

				}
			}
			else if(displayName.equalsIgnoreCase("FOLDER_PATH")||(displayName.equalsIgnoreCase("FOLDER_NAME"))||(displayName.equalsIgnoreCase("MAILBOX_ALIAS_NAME"))){
				for(String path : separatedString){
					String escapedPath = CommonUtil.htmlEscape(path);
					columnBuilder.append("<div class=\"ellipsis\" title=\""+escapedPath+"\">");
					columnBuilder.append(escapedPath);
					columnBuilder.append("</div>");
					columnBuilder.append("<br><br>");
				}
			}
			else if(displayName.equalsIgnoreCase("PUBLIC_DELEGATES"))
			{
				if(isForExporting)
				{
					return columnValues;
				}
				else if(columnValues.length()>45 && columnValues.indexOf(';')!=-1)
				{
					int firstIndex = columnValues.indexOf(';');
					String val =CommonUtil.htmlEscape(columnValues.substring(0, firstIndex));
					String[] delegates = columnValues.substring(firstIndex+1,columnValues.length()).split(";", -1);
					StringBuilder moreVal = new StringBuilder("<li>");
					for(int k = 0; k < delegates.length; k++) {
						if(k > 0) {
							moreVal.append("</li><li>");
						}
						moreVal.append(CommonUtil.htmlEscape(delegates[k]));
					}
					moreVal.append("</li>");
					columnBuilder.append(TransformerUtil.getDropdownHTML(val, moreVal.toString(), resourceBundle));
				}
				else
				{
					columnBuilder.append(CommonUtil.htmlEscape(columnValues));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnBuilder.toString();
	}

	/**
	 * StringTokenizer treats each delimiter character separately and skips empty tokens, so
	 * "a;;b;" gives [a, b]. Text without the delimiter, even empty text, gives a single entry, and
	 * a null string throws NullPointerException.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter) {
		ArrayList<String> separatedStrings = new ArrayList<String>();

		int index = delimString.indexOf(delimiter);

		if (index == -1) {
			separatedStrings.add(delimString);
		} else {
			StringTokenizer strToken = new StringTokenizer(delimString,
					delimiter);

			while (strToken.hasMoreElements()) {
				separatedStrings.add(strToken.nextElement().toString());
			}
		}

		return separatedStrings;
	}


}
