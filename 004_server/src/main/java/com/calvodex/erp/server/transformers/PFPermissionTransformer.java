/*
 * Renders public-folder admin permission cells. A user column lists each ';'-separated entry on
 * its own line. A RIGHTS column pairs each right with the matching user, deny and inherited
 * entries read from other columns of the current ResultSet row. After each right it adds a "more"
 * link whose params carry those values for a getPFPermissionDetails popup. Other columns render as
 * an empty string, and the ColumnConfiguration overload returns null.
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

public class PFPermissionTransformer implements Transformer {
	
	@Override
	public Object renderCell(ResourceBundle messages,ResultSet rs,Map<String, Object> columnMap,Map<String, String> requestInfo,Object value,boolean isForExport,boolean isOpenInNewWindowsNeeded){
		
		StringBuilder columnBuilder = new StringBuilder();
		try {
			int line = 0;	
			String rightsSpace = null;
			ArrayList<String> separatedString = new ArrayList<String>();
			// A null value throws here, and the catch leaves the cell empty.
			String columnValues = value.toString();
			separatedString = splitDelimitedString(columnValues,";");
			String displayName = (String) columnMap.get("COLUMNALIAS");
			if(displayName == null)
			{
				displayName= (String) columnMap.get("COLUMNNAME");
			}
			if(displayName.equalsIgnoreCase("USER_PFADMINPERMISSION"))
			{
				for(String userName: separatedString)
				{
					columnBuilder.append(CommonUtil.htmlEscape(userName));
					columnBuilder.append("<br>"+"<br>");
				}
			}
			else if(displayName.equalsIgnoreCase("RIGHTS"))
			{	
				ArrayList<String> separatedUser = new ArrayList<String>();
				ArrayList<String> separatedDeny = new ArrayList<String>();
				ArrayList<String> separatedIsInherited = new ArrayList<String>();
				// The i-th right pairs with the i-th user, deny and inherited entry of the same
				// row. A missing or null entry is taken as empty. Empty entries are dropped by the
				// split, which shifts later pairs.
				String folderName = rs.getString("FOLDER_NAME");
				// backslashes are doubled for the JSON in the popup params
				if(folderName != null && folderName.contains("\\"))
				{
					folderName = folderName.replaceAll("\\\\", "\\\\\\\\");
				}
				String userConcat = rs.getString("USER_PFADMINPERMISSION");
				separatedUser = splitDelimitedString(userConcat == null ? "" : userConcat,";");
				String denyConcat = rs.getString("DENY");
				separatedDeny = splitDelimitedString(denyConcat == null ? "" : denyConcat,";");
				String isInheritedConcat = rs.getString("IS_INHERITED");
				separatedIsInherited = splitDelimitedString(isInheritedConcat == null ? "" : isInheritedConcat,";");
				for(String rights :separatedString)
				{
					rightsSpace = rights;
					String user = line < separatedUser.size() ? separatedUser.get(line) : "";
					// backslashes are doubled for the JSON in the popup params
					if(user.contains("\\"))
					{	
						user =  user.replaceAll("\\\\", "\\\\\\\\");
					}
					String deny = line < separatedDeny.size() ? separatedDeny.get(line) : "";
					String isInherited= line < separatedIsInherited.size() ? separatedIsInherited.get(line) : "";
					// A trailing comma is cut off, so "Read,Write," becomes "Read,Write" and then
					// "Read, Write" for display.
					if(rights.trim().endsWith(","))
						rights = rights.substring(0, rights.lastIndexOf(","));
					if(rights.contains(","))
					{
						rightsSpace = rights.replaceAll(",",", ");
					}
					// The length test uses the unspaced rights: up to 98 characters sit inline
					// before the link, and longer ones go in an ellipsis div.
					if(rights.length() <= 98)
					{
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
						columnBuilder.append("&nbsp;");

					}
					else{
						columnBuilder.append("<div class=\"ellipsis\">");
						columnBuilder.append(CommonUtil.htmlEscape(rightsSpace));
						columnBuilder.append("</div>");
					}
					// The popup params are a JSON object built by string concatenation from
					// HTML-escaped values, and the link label comes from the bundle.
					columnBuilder.append("<a class=\"MORE_POPUP\" actionname=\"getMorePopupData\" href=\"javascript:void(0)\" params='{\"folderName\":\""+CommonUtil.htmlEscape(folderName)+"\",\"user\":\""+CommonUtil.htmlEscape(user)+"\",\"rights\":\""+CommonUtil.htmlEscape(rights)+"\",\"deny\":\""+CommonUtil.htmlEscape(deny)+"\",\"isInherited\":\""+CommonUtil.htmlEscape(isInherited)+"\",\"methodName\":\"getPFPermissionDetails\"}'>"+messages.getString("erp.common.text_more")+"</a>");
					columnBuilder.append("<br>"+"<br>");
					// line advances once per right, which keeps the index into the user, deny and
					// inherited lists in step.
					line++;
					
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
	 * Unlike PFClientPermissionTransformer.splitDelimitedString, each token is trimmed. An empty
	 * column, or a null one replaced by "", gives [""], so its pairs read as empty.
	 */
	public static ArrayList<String> splitDelimitedString(String delimString, String delimiter)
	{
		ArrayList<String> separatedStrings = new ArrayList<String>();

		int index = delimString.indexOf(delimiter);
		if (index == -1) {
			separatedStrings.add(delimString.trim());
		}
		else
		{
			StringTokenizer strToken = new StringTokenizer(delimString,delimiter);
			while (strToken.hasMoreElements()) {
				separatedStrings.add(strToken.nextElement().toString().trim());
			}
		}
		return separatedStrings;
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExport, boolean isOpenInNewWindowsNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> report) {
		return null;
	}
}
