/*
 * Maps a numeric severity code to a localized label; in HTML the label follows an icon element
 * whose class names the level. Codes 1, 2 and 3 map to critical, trouble and attention, any other
 * number gives "", and null gives "-". There is no catch, so a non-numeric value throws
 * NumberFormatException to the caller.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class SeverityTransformer implements Transformer {
	
	@Override
	public Object renderCell(ResourceBundle bundle, ResultSet rs, Map<String, Object> columnProps, Map<String, String> inputs, Object columnValue, boolean isForExporting, boolean isLinkNeeded) {
		if (columnValue != null) {
			Long severity = Long.parseLong(columnValue.toString());
			String retVal = "";
			// The boxed Long is unboxed for these comparisons, so "2" parsed to 2 matches 2L and
			// picks trouble.
			if (severity == 1L) {
				if (!isForExporting) {
					retVal = "<i class=\"icn-severity critical-circle\"></i>"+bundle.getString("erp.audit.alert.severity.critical");
				} else {
					retVal = bundle.getString("erp.audit.alert.severity.critical");
				}
			} else if (severity == 2L) {
				if (!isForExporting) {
					retVal = "<i class=\"icn-severity trouble-circle\"></i>"+bundle.getString("erp.audit.alert.severity.trouble");
				} else {
					retVal = bundle.getString("erp.audit.alert.severity.trouble");
				}
			} else if (severity == 3L) {
				if (!isForExporting) {
					retVal = "<i class=\"icn-severity attention-circle\"></i>"+bundle.getString("erp.audit.alert.severity.attention");
				} else {
					retVal = bundle.getString("erp.audit.alert.severity.attention");
				}
			}
			return retVal;
		} else {
			return "-";
		}
	}	
}
