/*
 * Formats an auto-reply timestamp cell for display. The ResultSet overload maps a 1970-prefixed
 * value to "-" and returns null for the default time of the user's zone. Otherwise it applies the
 * user's date format and query time zone when the column has one. The configuration overload
 * passes the value through.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

public class MbxAutoReplyTransformer implements Transformer{
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String, Object> columnConfMap, Map<String, String> parameters, Object retValue, boolean isExport, boolean isFileExport) {
		String output = null;
		try {
			Object value = retValue;
			// This check runs before the format lookup, so it applies even when no DATE_FORMAT is
			// set.
			if(value.toString().toLowerCase().startsWith("1970")){
				output = "-";
				return output;
			}
			String dateFormatDB = (String) columnConfMap.get("DATE_FORMAT");
			String format = null;
			if(dateFormatDB != null) {
				Optional<Long> loginId = Optional.of(Long.parseLong(parameters.get("loginId")));
				format =  DateTimeFormatUtil.getUIFormat(dateFormatDB, loginId.get());
				String userTimeZone = parameters.get("QUERY_TIME_ZONE");
				// A value equal to TimeUtil's default time for "GMT" plus the query zone yields
				// null instead of a formatted date.
				if(retValue.toString().equalsIgnoreCase(TimeUtil.getDefaultTime("GMT"+userTimeZone))){
					return null;
				}
				value = CommonUtil.formatDate(Timestamp.valueOf(retValue.toString()), format, userTimeZone);
			}
			output = value.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output ;
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> parameters,
			Object value, boolean isExport, boolean isFileExport, List<ColumnConfiguration> columnConfigurationList, Map<String,Object> fullRow) {
		return value;
	}
}
