/*
 * Maps numeric event ids in a report cell to fixed English descriptions, using the column name and
 * alias to tell apart ids with more than one meaning. Ids 5136 and 566 need extra context. With
 * the CONNECTOR_EVENT_ID alias they become attribute changes, and with an EVENT_ID column or
 * ACTION alias the STORE_TYPE column of the current result-set row decides the wording. Any other
 * id becomes "Store Dismounted", and a failure returns the raw value.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class IDTypeTransformer implements Transformer {
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
        try {
            if (value == null) {
                return "-";
            }
            Long eventId = Long.parseLong(value.toString());
            String colAliasName = (String) columnMap.get("COLUMNALIAS");
            String colName = (String) columnMap.get("COLUMNNAME");
            if (eventId.compareTo(1009L) == 0) {
                return "Self Logon";                            //No I18N
            } else if (eventId.compareTo(1016L) == 0) {
                return "Non Self Logon";                       //No I18N
            } else if (eventId.compareTo(9523L) == 0 || eventId.compareTo(40008L) == 0 || eventId.compareTo(40018L) == 0) {
                return "Store Mounted";                        //No I18N
            } else if (eventId.compareTo(5137L) == 0) {
                return "Connector Created";                    //No I18N
            } else if (eventId.compareTo(5141L) == 0) {
                return "Connector Removed";                    //No I18N
            } else if ((eventId.compareTo(5136L) == 0 || eventId.compareTo(566L) == 0) && colAliasName != null && colAliasName.equalsIgnoreCase("CONNECTOR_EVENT_ID")) {
                return "Attribute Modified";                   //No I18N
            } else if ((eventId.compareTo(5136L) == 0 || eventId.compareTo(566L) == 0) && ((colName != null && colName.equalsIgnoreCase("EVENT_ID")) || (colAliasName != null && colAliasName.equalsIgnoreCase("ACTION")))) {
                // Reads STORE_TYPE from the same ResultSet row; a missing column or a null entry
                // throws, and the catch returns the raw event id. Example: " 2 " trims to "2" and
                // gives "Circular Logging Modified", while any text other than "0" or "2" counts
                // as enabled.
                String matchStr = resultSet.getString("STORE_TYPE");
                matchStr = matchStr.trim();
                if (matchStr.equalsIgnoreCase("0")) {
                    return "Circular Logging Disable";         //No I18N
                } else if (!matchStr.equalsIgnoreCase("2")) {
                    return "Circular Logging Enable";          //No I18N
                } else {
                    return "Circular Logging Modified";        //No I18N
                }
            }
            // Reached by every id not listed above, and also by 5136 or 566 when neither the alias
            // nor the column name matched.
            return "Store Dismounted";
        } catch (Exception ex) {
            // After printing the failure, the original value is returned so the cell still shows
            // the id.
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * No event mapping happens on this path; the id is returned as given.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
        return value;
    }

}
