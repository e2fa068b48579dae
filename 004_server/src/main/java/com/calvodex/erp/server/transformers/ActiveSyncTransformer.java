/*
 * Turns raw Active Sync report cell values into display text, choosing a mapping by the column's
 * COLUMNNAME. Folder codes, filter-type digits and sync-type letters become readable phrases, and
 * values in other columns pass through. Null values and the value "-1" in other columns show as
 * "-". The column-configuration overload does no rendering and returns null.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/*
 * Transforms the Columns data for Active Sync report
 */
public class ActiveSyncTransformer implements Transformer {

    @Override
    public Object renderCell(ResourceBundle aResourceBundle, ResultSet aResultSet, Map<String, Object> aColumnSelect, Map<String, String> aRequestParameters, Object aValue, boolean aIsForExporting, boolean aIsReportFile) {
        // The result starts as "-". It stays that way for a null value, for "-1" in an unmapped
        // column, for a missing COLUMNNAME, and when an exception is caught before reassignment.
        String value = "-";
        try {
            String columnName = (String) aColumnSelect.get("COLUMNNAME");
            String temp = "";
            if (aValue == null) {
                return value;
            } else
                temp = aValue.toString();

            // Without a COLUMNNAME entry no mapping runs, so even a non-null value renders as "-".
            // Every code match below ignores case, and unlisted codes pass through unchanged.
            if (columnName != null) {
                // Two-letter folder codes. For example "co" or "Co" gives "Contacts", and "Xy" is
                // shown as "Xy".
                if (columnName.equalsIgnoreCase("SYNC_FOLDER")) {
                    if (temp.equalsIgnoreCase("Em"))
                        value = "E-mail";
                    else if (temp.equalsIgnoreCase("Co"))
                        value = "Contacts";
                    else if (temp.equalsIgnoreCase("Ca"))
                        value = "Calendar";
                    else if (temp.equalsIgnoreCase("Ta"))
                        value = "Tasks";
                    else
                        value = temp;
                } else if (columnName.equalsIgnoreCase("FILTER_TYPE")) {
                    // Digit codes for the filter type. For example "5" gives "1 month back", while
                    // "9" has no entry and is shown as "9".
                    if (temp.equalsIgnoreCase("0"))
                        value = "No filter";
                    else if (temp.equalsIgnoreCase("1"))
                        value = "1 day back";
                    else if (temp.equalsIgnoreCase("2"))
                        value = "3 days back";
                    else if (temp.equalsIgnoreCase("3"))
                        value = "1 week back";
                    else if (temp.equalsIgnoreCase("4"))
                        value = "2 weeks back";
                    else if (temp.equalsIgnoreCase("5"))
                        value = "1 month back";
                    else if (temp.equalsIgnoreCase("6"))
                        value = "3 months back";
                    else if (temp.equalsIgnoreCase("7"))
                        value = "6 months back";
                    else if (temp.equalsIgnoreCase("8"))
                        value = "Incomplete";
                    else
                        value = temp;
                } else if (columnName.equalsIgnoreCase("SYNC_TYPE")) {
                    // Single-letter sync types. For example "r" gives "Recovery sync".
                    if (temp.equalsIgnoreCase("F"))
                        value = "First sync";
                    else if (temp.equalsIgnoreCase("S"))
                        value = "Subsequent sync";
                    else if (temp.equalsIgnoreCase("R"))
                        value = "Recovery sync";
                    else if (temp.equalsIgnoreCase("I"))
                        value = "Invalid sync";
                    else
                        value = temp;
                } else {
                    // Any other column passes its value through, except "-1", which keeps the "-"
                    // default.
                    if (!temp.equals("-1"))
                        value = temp;
                }

            }
        } catch (Exception ex) {
            // Exceptions are only printed. The method still returns whatever value held when the
            // exception occurred.
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * This overload always returns null, so callers using column configurations get no rendered
     * text from this transformer.
     */
    @Override
    public Object renderCell(ResourceBundle aResourceBundle, ColumnConfiguration aColumnConfig, Map<String, String> aRequestParamsMap, Object aColumnValue, boolean aIsForExporting, boolean aIsLinkNeeded, List<ColumnConfiguration> aColumnConfiguration, Map<String, Object> aRowValueMap)
    {
        return null;
    }

}
