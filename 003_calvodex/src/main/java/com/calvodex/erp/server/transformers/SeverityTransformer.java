/*
 * Maps a Long severity of 1, 2 or 3 to its localized label, prefixed on screen by a 15-pixel icon
 * image. Null gives "-", and any other number gives an empty string.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class SeverityTransformer implements Transformer
{
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded)
	{
		if(value != null)
		{
			// The value must be a Long; an Integer here throws ClassCastException, which this
			// method does not catch.
			Long severity = (Long)value;
			String retVal = "";
			if(severity.longValue() == 1)
			{
				if(!isForExporting){
				retVal ="<span><img height='15' border='0' width='15' src='images/critical.png' /></span>&nbsp;"+resourceBundle.getString("erp.audit.alert.severity.critical");
				}
				else{
				retVal =resourceBundle.getString("erp.audit.alert.severity.critical");
				}
			}
			else if(severity.longValue() == 2)
			{
				if(!isForExporting){
				retVal ="<span><img height='15' border='0' width='15' src='images/trouble.png' /></span>&nbsp;"+resourceBundle.getString("erp.audit.alert.severity.trouble");
				}
				else{
				retVal =resourceBundle.getString("erp.audit.alert.severity.trouble");
				}
			}
			else if(severity.longValue() == 3)
			{
				if(!isForExporting){
				retVal ="<span><img height='15' border='0' width='15' src='images/attention.png' /></span>&nbsp;"+resourceBundle.getString("erp.audit.alert.severity.attention");
				}
				else{
				retVal =resourceBundle.getString("erp.audit.alert.severity.attention");
				}
			}
			return retVal;
		}
		return "-";
	}

}
