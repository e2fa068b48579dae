/*
 * Formats a duration in seconds as days, hours, minutes and seconds, e.g. 90061 becomes "1 day 1h
 * 1m 1s"; a null value becomes "Not yet responded".
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class SecondsToHoursTransformer implements Transformer
{
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded)
	{
		if(value != null)
		{
			// The value is parsed as a long and narrowed to int. Days are shown only when there is
			// at least one.
			int seconds = (int)Long.parseLong(value.toString());
			int hour = (seconds / 3600);
			int days = (hour/24);
			hour = hour % 24;
			int remainSeconds = (seconds % 3600);
			int minit  = (remainSeconds / 60);
			int second = (remainSeconds % 60);
			value = "";
			if(days == 1)
				value = days + " day ";
			else if(days > 1)
				value = days + " days ";
			value = value + "" +hour+"h "+minit+"m "+second+"s";
		}
		else
		{
			value = "Not yet responded";
		}
		return value;
	}
}
