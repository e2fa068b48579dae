/*
 * Renders multi-valued directory attributes stored as one ';'-separated string. Delegate, send-as
 * and manager columns show the first member followed by a dropdown of the rest, or the raw text on
 * export. Recipient columns are escaped whole, with ';' turned into ',' on export. The column is
 * named by its alias, or else by its column name. Every other column, a null value or a failure
 * gives an empty string.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.sourceforge.jtds.jdbc.ClobImpl;

public class MultiValueTransformer implements Transformer {

	public Object renderCell(ResourceBundle messages,ResultSet rs,Map<String, Object> columnMap,Map<String, String> requestInfo,Object value,boolean isForExport,boolean isOpenInNewWindowsNeeded)
	{
		StringBuilder columnBuilder = new StringBuilder();
		try {
			if(value!= null)
			{
				String columnValues = value.toString();
				String displayName = (String) columnMap.get("COLUMNALIAS");
				if(displayName == null)
				{
					displayName= (String) columnMap.get("COLUMNNAME");
				}
				if(displayName.equalsIgnoreCase("PUBLIC_DELEGATES") || displayName.equalsIgnoreCase("SEND_AS") || displayName.equalsIgnoreCase("GROUP_MANAGER"))
				{
					// For a jTDS CLOB the whole text is read out with getSubString, which starts
					// at position 1, and replaces the toString result.
					if(value.getClass().getName().equalsIgnoreCase("net.sourceforge.jtds.jdbc.ClobImpl"))
					{
						ClobImpl clobVal = (ClobImpl)value;
						columnValues = clobVal.getSubString(1, (int)clobVal.length());							
					}

					// The semicolon count equals the number of members after the first: for
					// "a;b;c" it is 2, and that count sits between two bundle messages in the
					// dropdown label.
					long membersCount  = getMembersCount(columnValues);
					if(isForExport)
					{
						return columnValues;
					}
					if(columnValues.indexOf(';') == -1){
						columnBuilder.append(CommonUtil.htmlEscape(columnValues));

					}
					else{
						int firstIndex = columnValues.indexOf(';');
						String val = CommonUtil.htmlEscape(columnValues.substring(0, firstIndex));
						StringBuilder moreBuilder = new StringBuilder();
						// The limit -1 keeps trailing empty strings, so "a;b;" lists "b" and an
						// empty item.
						for(String member : columnValues.substring(firstIndex+1, columnValues.length()).split(";", -1)){
							moreBuilder.append("<li>").append(CommonUtil.htmlEscape(member)).append("</li>");
						}
						String moreVal = moreBuilder.toString();
						columnBuilder.append(TransformerUtil.getDropdownHTML(val, moreVal, messages.getString("erp.audit.advconfig.action.and").toLowerCase() + " "
								+ membersCount + " " + messages.getString("erp.common.text_and_more_members")));
					}
				}
				if(displayName.equalsIgnoreCase("TO_RECIPIENTS") || displayName.equalsIgnoreCase("CC_RECIPIENTS") || displayName.equalsIgnoreCase("BCC_RECIPIENTS"))
				{
					// On export the separators become commas, but the text is still HTML-escaped.
					if(isForExport)
					{
						value = value.toString().replace(";", ",");
					}
					return CommonUtil.htmlEscape(value.toString());
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(); 
		}

		return columnBuilder.toString();
	}

	public long getMembersCount(String members){
		long count = 0;
		for(int pos=0;pos<members.length();pos++){
			if(members.charAt(pos)==';') {
				count = count + 1;
			}
		}
		return count;
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExport, boolean isOpenInNewWindowsNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> report) {
		return null;
	}
}
