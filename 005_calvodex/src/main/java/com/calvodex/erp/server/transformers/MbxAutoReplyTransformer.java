/*
 * Formats an auto-reply date into the UI date format in the user's time zone. Values starting with
 * 1970 render as "-". A value equal to TimeUtil's default time for "GMT" plus the user's time zone
 * renders as null. Any exception, including the one a null value causes, is printed and yields
 * null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.ResourceBundle;

public class MbxAutoReplyTransformer implements Transformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {

		String output = null;
		
		try{
				if(value.toString().toLowerCase().startsWith("1970") ){
					output = "-";
					return output;
				}
				
				Object finalValue = value;
				String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
				String format = null;
				if (dateFormatDB != null) {
					format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
					String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
					// Without a DATE_FORMAT this check is skipped, so the default time is then
					// shown as plain text.
					if (value.toString().equalsIgnoreCase(TimeUtil.getDefaultTime("GMT"+userTimeZone))) {
						return null;
					} else {
						finalValue = CommonUtil.formatDate( Timestamp.valueOf(value.toString()), format, userTimeZone );
					}
				}
				output = finalValue.toString();
		}catch(Exception e){
			e.printStackTrace();
		}
		return output;
	}

}
