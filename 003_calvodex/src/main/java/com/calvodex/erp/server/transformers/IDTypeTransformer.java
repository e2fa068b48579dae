/*
 * Maps a Long event ID to a fixed English label. IDs 5136 and 566 are split by column, and the
 * EVENT_ID column is further refined by the row's STORE_TYPE value.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class IDTypeTransformer implements Transformer {

	public Object renderCell(ResourceBundle messageResourceBundle, ResultSet resultSet, Map<String, Object> columnProperties, Map<String, String> inputValues, Object values, boolean isForExport, boolean isReportNavigationNeeded)
	{
		String EventType =null;
		try{
			if(values == null)
			{
			  return "-";
			}
	
			Long EventID =(Long)values;
			String colAliasName = (String) columnProperties.get("COLUMNALIAS");
			String colName = (String) columnProperties.get("COLUMNNAME");
			
			// Any ID no branch below matches falls to the final else and reads "Store Dismounted".
			// This includes 5136 or 566 in a column that is neither the CONNECTOR_EVENT_ID alias
			// nor EVENT_ID.
			if(EventID.compareTo(1009L)==0)
			    EventType="Self Logon";
			else if(EventID.compareTo(1016L)==0)
			    EventType="Non Self Logon";
			else if(EventID.compareTo(9523L)==0 || EventID.compareTo(40008L)==0 || EventID.compareTo(40018L)==0) 
			    EventType="Store Mounted";
			else if(EventID.compareTo(5137L)==0)
			    EventType="Connector Created";
			else if(EventID.compareTo(5141L)==0)//DS object removed
			    EventType="Connector Removed";
			else if( (EventID.compareTo(5136L)==0 || EventID.compareTo(566L)==0) &&   (colAliasName != null && colAliasName.equalsIgnoreCase("CONNECTOR_EVENT_ID"))) 
					EventType="Attribute Modified";
			
			else if( (EventID.compareTo(5136L)==0 || EventID.compareTo(566L)==0)  && (colName != null && colName.equalsIgnoreCase("EVENT_ID") )) 
					{
				         // STORE_TYPE comes from the current result-set row. After trimming, "0"
				         // gives disable, "2" gives modified and any other value gives enable.
				         String matchStr = resultSet.getString("STORE_TYPE");
					     matchStr = matchStr.trim();
					     {
					    	 if(matchStr.equalsIgnoreCase("0"))
					    		 EventType="Circular Logging Disable";
					    	 else if(matchStr.equalsIgnoreCase("2"))
					    		 EventType="Circular Logging Modified";   
					    	 else  
					    	 EventType="Circular Logging Enable";
					     }
		
					   }
			else {
				EventType="Store Dismounted";
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			// A non-Long cell or a null STORE_TYPE ends here, and the raw value is returned
			// unchanged.
			return values;
		}
		return EventType;
	}
}
