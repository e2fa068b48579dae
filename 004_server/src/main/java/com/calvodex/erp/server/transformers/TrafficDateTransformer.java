/*
 * Renders a timestamp cell as the hour it falls in, using a date pattern resolved per login and
 * shown in the caller's time zone. The ResultSet overload takes the pattern from the column map
 * and shows a start-to-end range for the hour. The ColumnConfiguration overload takes it from the
 * column config and shows only the start of the hour; it accepts either epoch milliseconds or a
 * UTC ISO date-time. With no value or no pattern, the input passes through unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class TrafficDateTransformer extends DefaultTransformer {
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet,
                             Map<String, Object> columnMap, Map<String, String> inputValues,
                             Object value, boolean isForExporting, boolean isLinkNeeded) {
    	if(value != null) {
    		String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
    		String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
    		String format = null;
    		if(dateFormatDB != null) {
	            // loginId must be present and numeric in inputValues, otherwise parseLong throws
	            // before any formatting happens.
	            Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
    	    	format = DateTimeFormatUtil.getUIFormat(dateFormatDB, loginId.get());
    			// Timestamp.valueOf needs the JDBC form yyyy-mm-dd hh:mm:ss, and two copies are
    			// parsed so start and end can get different minutes: a time of 10:37:12 yields
    			// 10:00:12 and 10:59:12.
    			Timestamp timeValue = Timestamp.valueOf(value.toString());
    			timeValue.setMinutes(00);
	    		Timestamp endTimeValue = Timestamp.valueOf(value.toString());
	    		endTimeValue.setMinutes(59);
    			value = CommonUtil.formatDate(timeValue, format, userTimeZone)+" - "+CommonUtil.formatDate(endTimeValue, format, userTimeZone);
    		}
    	}
    	return value;
    }

	@Override
	public Object renderCell(ResourceBundle resourceBundle,
			ColumnConfiguration columnConfig, Map<String, String> inputValues,
			Object value, boolean isForExporting, boolean isLinkNeeded,
			List<ColumnConfiguration> requiredColumns,
			Map<String, Object> columnVsValueMap) {
		if(value != null) {
    		String dateFormatDB = columnConfig.getDateFormat();
    		String userTimeZone = inputValues.get("timeZone");
    		String format = null;
    		if(dateFormatDB != null) {
	            Optional<Long> loginId = Optional.of(Long.parseLong(inputValues.get("loginId")));
    	    	format = DateTimeFormatUtil.getUIFormat(dateFormatDB, loginId.get());
    	    	Date date;
    	    	Timestamp timeValue;
    	    	try {
    	    		// On the epoch-milliseconds path, the deprecated setter zeroes the minutes in
    	    		// the JVM default zone, and the result is then formatted in the user's time
    	    		// zone.
    	    		timeValue = new Timestamp(Long.parseLong(value.toString()));
	    			timeValue.setMinutes(00);
    	    		long time = timeValue.getTime();
    	    		date = new Date(time);
    	    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
    	    		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));
    	    		value = simpleDateFormat.format(date);
    	    	}
    	    	catch(Exception ex) {
    	    		// value is not epoch millis; try it as a UTC ISO date-time
    	    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	    		// If the ISO parse also fails, the exception is ignored and the original value
    	    		// is returned; on this path the minutes are not zeroed.
    	    		try {
    	    			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	    			date = simpleDateFormat.parse(value.toString());
    	    			simpleDateFormat = new SimpleDateFormat(format);
    	    			simpleDateFormat.setTimeZone(TimeZone.getTimeZone(userTimeZone));
    	    			value = simpleDateFormat.format(date);
    	    		}
    	    		 catch (Exception e) {}
			}
    		}
    	}
    	return value;
	}
}
