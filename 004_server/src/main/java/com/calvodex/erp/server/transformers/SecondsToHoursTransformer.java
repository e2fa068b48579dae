/*
 * Formats a duration given as a count of seconds into a days, hours, minutes and seconds string
 * for a report cell, or into "Not yet responded" when the value is null; the ColumnConfiguration
 * overload always returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class SecondsToHoursTransformer implements Transformer {
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet,
			Map<String, Object> columnMap, Map<String, String> inputValues,
			Object value, boolean isForExporting, boolean isLinkNeeded) {
		if(value != null) {
			// Example: 90061 seconds gives 25 whole hours, so 1 day and 1h remain, and the
			// leftover 61 seconds give 1m 1s, rendering "1 day 1h 1m 1s".
			int seconds = (int) Long.parseLong(value.toString());
			int hour = (seconds / 3600);
    		int days = hour / 24;
    		hour = (hour % 24);
    		int remainSeconds = (seconds % 3600);
            int minit = (remainSeconds / 60);
            int second = (remainSeconds % 60);
            String cellText = "";
    	    // The day part is left out when days is zero, so 3725 seconds renders as "1h 2m 5s".
    	    if(days == 1)
    	    {
    	    	cellText = days+" day ";
    	    }
    	    else if (days > 1)
            {
            	cellText = days+" days ";
            }
            cellText = cellText+""+ hour + "h " +minit+"m "+second+"s";
            value = cellText;
		}
		else{
			value = "Not yet responded";
		}
		return value;
	}

	@Override
	public Object renderCell(ResourceBundle resourceBundle,
			ColumnConfiguration columnConfig, Map<String, String> inputValues,
			Object value, boolean isForExporting, boolean isLinkNeeded,
			List<ColumnConfiguration> requiredColumns,
			Map<String, Object> columnVsValueMap) {
		return null;
	}

}
