/*
 * Converts a byte count to kilobytes with four decimal places, e.g. "2048" becomes "2.0000"; null,
 * "-1" and "-" all render as "-", and any other non-numeric text makes parseDouble throw.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.ResourceBundle;

public class BytesToKBTransformer implements Transformer{
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
    	if((value!=null) && !(value != null && value.toString().equalsIgnoreCase("-1")) && !value.toString().equalsIgnoreCase("-")) { // No I18N
	    	DecimalFormat df=new DecimalFormat("#.##");     //No I18N
	    	df.setMinimumFractionDigits(4);
	    	df.setMinimumIntegerDigits(1);
	        value=df.format(Double.parseDouble(value.toString())/(1024.0));
	        return value;
    	}
        return "-";
    }
}
