/*
 * Replaces a server version string with a release-year label, by exact match or by prefix;
 * unmatched and null values pass through unchanged.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class ServerVersionTransformer extends DefaultTransformer
{
	 public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded)
	 {
		 if(value != null)
		 {
			 String version = value.toString();
			 // Only "6.5" needs an exact match; the rest are prefix tests, so "14.3" still yields
			 // "2010".
			 if(version.equals("6.5"))
				 value = "2003";
			 else if (version.startsWith("8."))
				 value = "2007";
			 else if(version.startsWith("14."))
			 	value = "2010";
			 else if(version.startsWith("15.0"))
				value = "2013"; 
			 else if(version.startsWith("15.1"))
					value = "2016";
		 }
		return value;
	 }
}
