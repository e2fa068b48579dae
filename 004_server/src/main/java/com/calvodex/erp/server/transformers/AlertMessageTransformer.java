/*
 * Renders alert report cells. For rows whose ALERT_OBJECT_ID is 0 or 11, it expands the
 * comma-separated OBJECT_NAME into names: drive names from DashboardUtil when the text has a
 * colon, otherwise server names looked up by id in the organisation's ExchangeObjMaps. The names
 * are returned as a comma list for the ALERT_OBJECT_NAME alias column, a semicolon list when
 * exporting, or dropdown HTML otherwise. Other rows get the alert message formatted for the user's
 * time zone and login. Any exception is printed and the incoming value is returned; the
 * column-configuration overload returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DashboardUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Renders alert message and alert object name columns for reports.
 */
public class AlertMessageTransformer implements Transformer {

    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet aResultset, Map<String, Object> aColumnSelect, Map<String, String> aRequestParameters, Object aValue, boolean aIsForExporting, boolean aIsReportFile) {
        // A null value is returned as is, without reading the row or the request parameters.
        if (aValue != null) {
            try {
                StringBuilder shtml = new StringBuilder();
                StringBuilder buffer = new StringBuilder();

                Object objectIDObj = aResultset.getObject("ALERT_OBJECT_ID");

                String objectType = aResultset.getString("ALERT_OBJECT_TYPE");
                // orgId must be present and numeric. Otherwise the exception is caught and the
                // unchanged aValue is returned.
                Long resourceId = Long.parseLong(aRequestParameters.get("orgId").toString());

                String columnName = (String) aColumnSelect.get("COLUMNNAME");
                String columnAlias = (String) aColumnSelect.get("COLUMNALIAS");

                // The ALERT_OBJECT_NAME alias column gets a plain comma-separated list only for
                // object id 0. For any other id it shows the raw value.
                if ((columnAlias != null) && columnAlias.equalsIgnoreCase("ALERT_OBJECT_NAME")) {
                    if ((objectIDObj != null) && (Long.valueOf(objectIDObj.toString()) == 0)) {
                        Object localObj = aResultset.getObject("OBJECT_NAME");
                        String gdriveNames = "";
                        // A colon in OBJECT_NAME means the entries resolve as drive names.
                        // Otherwise they are server ids, resolved only when the object type is
                        // Server.
                        if (localObj.toString().indexOf(":") != -1) {
                            ArrayList<String> drivenames = DashboardUtil.getDriveNames(localObj.toString(), resourceId, aIsForExporting);
                            for (String drivename : drivenames) {
                                gdriveNames = gdriveNames + drivename + ",";
                            }
                        } else {
                            ExchangeObjMaps exchangeObjMaps = EmpUtil.getInstance().getExchangeObjMaps(resourceId);
                            Map<Long, String> idNamesMap = new HashMap<>();
                            if (objectType.equalsIgnoreCase("Server")) {
                                idNamesMap = exchangeObjMaps.getServersIDNameMap();
                                String str = localObj.toString();
                                String splitBy = ",";
                                String[] array = str.split(splitBy);
                                for (int i = 0; i < array.length; i++) {
                                    // Each entry must parse as a long, and ids absent from the map
                                    // are skipped. For example, "3,7" with only 7 mapped to "mbx"
                                    // builds "mbx,".
                                    String server_name = ((idNamesMap.get(new Long(array[i])) != null) ? idNamesMap.get(new Long(array[i])) : null);
                                    if (server_name != null) {
                                        gdriveNames = gdriveNames + server_name + ",";
                                    }
                                }
                            }
                        }
                        // Drops the trailing comma, giving "mbx" in that example. If nothing was
                        // collected, substring(0, -1) throws, and the catch leads to returning
                        // aValue.
                        return gdriveNames.substring(0, gdriveNames.length() - 1);
                    }
                    return aValue;
                }
                // Ids 0 and 11 both expand OBJECT_NAME into a name list shown with the value.
                // Every other id falls through to alert message formatting below.
                if ((objectIDObj != null) && ((Long.valueOf(objectIDObj.toString()) == 0) || (Long.valueOf(objectIDObj.toString()) == 11))) {
                    Object temp = aResultset.getObject("OBJECT_NAME");
                    if (temp.toString().indexOf(":") != -1) {
                        ArrayList<String> driveName = DashboardUtil.getDriveNames(temp.toString(), resourceId, aIsForExporting);
                        for (String drivename : driveName) {
                            if (aIsForExporting) {
                                buffer.append(drivename + ";");
                            } else {
                                buffer.append("<li>" + drivename + "<li>");
                            }
                        }
                    } else {

                        ExchangeObjMaps exchangeObjMaps = EmpUtil.getInstance().getExchangeObjMaps(resourceId);
                        Map<Long, String> idNamesMap = new HashMap<>();
                        if (objectType.equalsIgnoreCase("Server")) {
                            idNamesMap = exchangeObjMaps.getServersIDNameMap();
                        }

                        String str = temp.toString();
                        String splitBy = ",";
                        String[] array = str.split(splitBy);
                        // For id 11 the entries are already names and are used as they are. For id
                        // 0 they are ids looked up in the server map; that map stays empty unless
                        // the type is Server, so then nothing is added.
                        if (Long.valueOf(objectIDObj.toString()) == 11) {
                            for (int i = 0; i < array.length; i++) {
                                String server_name = array[i];
                                if (server_name != null) {
                                    // Angle brackets become HTML entities before the name enters
                                    // the list.
                                    server_name = server_name.replaceAll("<", "&lt;");
                                    server_name = server_name.replaceAll(">", "&gt;");
                                    if (aIsForExporting) {
                                        buffer.append(server_name + ";");
                                    } else {
                                        buffer.append("<li>" + server_name + "<li>");
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < array.length; i++) {
                                String server_name = ((idNamesMap.get(new Long(array[i])) != null) ? idNamesMap.get(new Long(array[i])) : null);
                                if (server_name != null) {
                                    server_name = server_name.replaceAll("<", "&lt;");
                                    server_name = server_name.replaceAll(">", "&gt;");
                                    if (aIsForExporting) {
                                        buffer.append(server_name + ";");
                                    } else {
                                        buffer.append("<li>" + server_name + "<li>");
                                    }
                                }
                            }
                        }
                    }
                    // Exporting appends the semicolon list directly after the value. For example,
                    // value "Alert" with names a and b gives "Alerta;b;".
                    if (aIsForExporting) {
                        aValue = aValue.toString() + buffer.toString();
                    } else {
                        // Each apostrophe becomes backslash-apostrophe, because the replacement
                        // string decodes to an escaped backslash and an escaped quote. The escaped
                        // list is then passed to TransformerUtil.getDropdownHTML alongside the
                        // value.
                        String morenames = buffer.toString().replaceAll("'", "\\\\\\'");
                        String temp1 = aValue.toString();
                        shtml.append(TransformerUtil.getDropdownHTML(temp1, morenames, resourceBundle));
                        return shtml;
                    }
                } else {
                    // loginId must parse as a long or the catch returns the raw value. The time
                    // zone is passed along even when absent, so it may be null.
                    String userTimeZone = aRequestParameters.get("QUERY_TIME_ZONE");

                    Long loginId = Long.parseLong(aRequestParameters.get("loginId").toString());
                    aValue = CommonUtil.formatAlertMessage(aValue.toString(), userTimeZone, loginId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return aValue;
    }

    /**
     * This overload always returns null, so it renders nothing for column-configuration callers.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> requestParameters, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap)
    {
        return null;
    }
}
