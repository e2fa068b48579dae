/*
 * Renders an auto-reply date cell. For rows whose AUTOREPLYSTATE is "scheduled", the timestamp is
 * formatted in the querying user's time zone; every other state shows "-". A timestamp equal to
 * the zone's default time returns null, and a failed row read also leaves null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.ResourceBundle;

public class MbxAutoReplyTransformer implements Transformer{

	@Override
	public Object renderCell(ResourceBundle displayResource,
			ResultSet resultSet, Map<String, Object> columnData,
			Map<String, String> columnInfo, Object columnValue,
			boolean forExporting, boolean requiredForColumnLink) {

		String output = null;
		try {
			String autoreplystate = resultSet.getString("AUTOREPLYSTATE");
			
			if(autoreplystate.equalsIgnoreCase("scheduled"))
			{
				Object finalValue = columnValue;
				// Without a DATE_FORMAT entry, the cell value's own toString is used unchanged.
				String dateFormatDB = (String) columnData.get("DATE_FORMAT");
	            String format = null;
	            if(dateFormatDB != null)
	            {
	            	format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
	            	String userTimeZone =  columnInfo.get("QUERY_TIME_ZONE");
	            	// The zone id is built as "GMT" plus QUERY_TIME_ZONE. A value matching
	            	// TimeUtil's default time for that zone is returned as null rather than
	            	// formatted.
	            	if(((Timestamp)columnValue).toString().equalsIgnoreCase(TimeUtil.getDefaultTime("GMT"+userTimeZone))){
	            		return null; 
	            	}
	            	finalValue  = CommonUtil.formatDate((Timestamp)columnValue,format,userTimeZone);
	            }

				output = finalValue.toString();
			}
			else
			{
				output = "-";
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		return output;
	}
}
