/*
 * Turns a raw sync-log cell value into display text: codes in the SYNC_FOLDER, FILTER_TYPE and
 * SYNC_TYPE columns become readable labels. Any other column passes its value through, except
 * "-1", which shows as "-". Unknown codes in the three mapped columns are shown unchanged.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class ActiveSyncTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value,boolean isForExporting, boolean isLinkNeeded) {
		// Fallback result, returned as is for a null value, a missing COLUMNNAME or a "-1" in an
		// unmapped column.
		String retVal = "-";
		try {
			String displayName = (String)columnMap.get("COLUMNNAME");
			String content = "";
			if(value==null){
				return retVal;
			} else {
				content = value.toString();
			}
			if(displayName != null) {
				// Codes compare case-insensitively, so "em" and "EM" both yield "E-mail".
				if (displayName.equalsIgnoreCase("SYNC_FOLDER") ) {
					if(content.equalsIgnoreCase("Em")){
							retVal = "E-mail";
					}else if(content.equalsIgnoreCase("Co")){
							retVal = "Contacts";
					}else if(content.equalsIgnoreCase("Ca")){
						retVal = "Calendar";
					}else if(content.equalsIgnoreCase("Ta")){
						retVal = "Tasks";
					}else{
						retVal = content;
					}
				}
				else if (displayName.equalsIgnoreCase("FILTER_TYPE")){
					// FILTER_TYPE codes "0" to "8" each have a fixed label; "9" or "02" fall to
					// the last branch and show as typed.
					if(content.equalsIgnoreCase("0")){
						retVal = "No filter";
					}else if(content.equalsIgnoreCase("1")){
						retVal = "1 day back";
					}else if(content.equalsIgnoreCase("2")){
						retVal = "3 days back";
					}else if(content.equalsIgnoreCase("3")){
						retVal = "1 week back";
					}else if(content.equalsIgnoreCase("4")){
						retVal = "2 weeks back";
					}else if(content.equalsIgnoreCase("5")){
						retVal = "1 month back";
					}else if(content.equalsIgnoreCase("6")){
						retVal = "3 months back";
					}else if(content.equalsIgnoreCase("7")){
						retVal = "6 months back";
					}else if(content.equalsIgnoreCase("8")){
						retVal = "Incomplete";
					}else{
						retVal = content;
					}
				}
				else if (displayName.equalsIgnoreCase("SYNC_TYPE")){
					if(content.equalsIgnoreCase("F")){
							retVal = "First sync";
					}else if(content.equalsIgnoreCase("S")){
							retVal = "Subsequent sync";
					}else if(content.equalsIgnoreCase("R")){
						retVal = "Recovery sync";
					}else if(content.equalsIgnoreCase("I")){
						retVal = "Invalid sync";
					}else{
						retVal = content;
					}
				}
				else if (!content.equals("-1")){
					retVal = content;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
