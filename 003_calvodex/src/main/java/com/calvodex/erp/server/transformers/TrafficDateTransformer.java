/*
 * Reformats a timestamp cell using the column's DATE_FORMAT, converted by DateTimeFormatUtil, and
 * the query time zone, after setting the timestamp's minutes to zero. Without DATE_FORMAT, or when
 * the value is null, the value is returned as is.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.ResourceBundle;

public class TrafficDateTransformer extends DefaultTransformer
{
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded)
	{
		if(value != null)
		{
			String dateFormat = TimeUtil.getDateFormat();
			String timeFormat = TimeUtil.getTimeFormat();
			String dateFormatDB = (String)columnMap.get("DATE_FORMAT");
			String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
			String format = null;
			if(dateFormatDB != null){
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
				// Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]; any other
				// text throws IllegalArgumentException, which is not caught here.
				Timestamp timeValue = Timestamp.valueOf(value.toString());
				timeValue.setMinutes(0);
				value = CommonUtil.formatDate(timeValue,format,userTimeZone);
			}
			
			return value; 
		}
		return value;
	}
}
