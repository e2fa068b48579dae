/*
 * Turns a severity code of 1, 2 or 3 into its localized label from the resource bundle, prefixed
 * with an icon element unless the cell is being exported; null renders as "-" and the
 * ColumnConfiguration overload returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class SeverityTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet,
			Map<String, Object> columnMap, Map<String, String> inputValues,
			Object value, boolean isForExporting, boolean isLinkNeeded) {
		if(value != null)
    	{
    		// The value is parsed from its string form, so a non-numeric value throws
    		// NumberFormatException; the comparisons with 1, 2 and 3 unbox the Long.
    		Long severity = Long.parseLong(value.toString());
    		// Codes other than 1, 2 or 3 match no branch and return this empty string.
    		String retVal = "";
    		if(severity == 1)
    		{
    			// Export output gets the bare label, so exported files carry no HTML markup.
    			if(!isForExporting)
        		{
    				retVal = "<i class=\"icn-severity critical-circle\"></i>"+resourceBundle.getString("erp.audit.alert.severity.critical");
        		}
	    		else
	    		{
	    			retVal = resourceBundle.getString("erp.audit.alert.severity.critical");
	    		}	 
    		}
    		else if(severity == 2)
    		{
    			if(!isForExporting)
        		{
    				retVal = "<i class=\"icn-severity trouble-circle\"></i>"+resourceBundle.getString("erp.audit.alert.severity.trouble");
        		}
	    		else
	    		{
	    			retVal = resourceBundle.getString("erp.audit.alert.severity.trouble");
	    		}
    		}
    		else if(severity == 3)
    		{
    			if(!isForExporting)
        		{
    				retVal = "<i class=\"icn-severity attention-circle\"></i>"+resourceBundle.getString("erp.audit.alert.severity.attention");
        		}
	    		else
	    		{
	    			retVal = resourceBundle.getString("erp.audit.alert.severity.attention");
	    		}
    		}    		    		
    		return retVal;
    	}
    	else
    	{
    		return "-";
    	}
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
