/*
 * Translates numeric event IDs into fixed English action labels, testing specific IDs in turn and
 * returning at the first match. IDs 5136 and 566 depend on the column. The CONNECTOR_EVENT_ID
 * alias gives "Attribute Modified", while the EVENT_ID column or the ACTION alias reads STORE_TYPE
 * from the current result row. Any failure prints a stack trace and returns the raw value.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class IDTypeTransformer implements Transformer {

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {

		try{
			if(value == null){
				return "-";
			}
			Long eventId= Long.parseLong(value.toString());
			String colAliasName = (String)columnMap.get("COLUMNALIAS");
			String colName = (String)columnMap.get("COLUMNNAME");
			if(eventId.compareTo(Long.valueOf(1009)) ==0)
			{
				return "Self Logon";
			}

			if(eventId.compareTo(Long.valueOf(1016)) ==0)
			{
				return "Non Self Logon";
			}

			if(eventId.compareTo(Long.valueOf(9523)) ==0 || eventId.compareTo(Long.valueOf(40008)) ==0|| eventId.compareTo(Long.valueOf(40018)) ==0)
			{
				return "Store Mounted";
			}
			if(eventId.compareTo(Long.valueOf(5137)) ==0)
			{
				return "Connector Created";
			}
			if(eventId.compareTo(Long.valueOf(5141)) ==0)
			{
				return "Connector Removed";
			}

			// This check comes before the next one, so a row whose alias is CONNECTOR_EVENT_ID
			// never reaches the STORE_TYPE lookup.
			if((eventId.compareTo(Long.valueOf(5136)) ==0 || eventId.compareTo(Long.valueOf(566)) ==0) && (colAliasName!=null && colAliasName.equalsIgnoreCase("CONNECTOR_EVENT_ID") ))
			{
				return "Attribute Modified";
			}

			if((eventId.compareTo(Long.valueOf(5136)) ==0 || eventId.compareTo(Long.valueOf(566)) ==0) &&((colName!=null && colName.equalsIgnoreCase("EVENT_ID")) ||( colAliasName!=null && colAliasName.equalsIgnoreCase("ACTION")) ))
			{
				// After trimming, "0" gives Disable, "2" gives Modified and any other text gives
				// Enable. A null STORE_TYPE throws and ends in the catch, which returns the raw
				// value.
				String matchStr = resultSet.getString("STORE_TYPE");
				matchStr = matchStr.trim();
				if(matchStr.equalsIgnoreCase("0")){
					return "Circular Logging Disable";
				}
				else if(!matchStr.equalsIgnoreCase("2")){
					return "Circular Logging Enable";
				}
				else {
					return "Circular Logging Modified";
				}
			}
			else{
				// Every ID not matched above lands here. So do 5136 and 566 when neither column
				// condition holds.
				return "Store Dismounted";
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return value;
		}
	}


    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
        return value;
    }
}
