/*
 * Turns numeric codes in a report cell into localized labels from the resource bundle. The column
 * name stored under COLUMNNAME in the column map decides which lookup table is used. MANAGER_MODE,
 * EXPIRY_ACTION and FOLDER_TYPE each map a fixed set of codes to bundle keys, while
 * EXPIRY_AGE_LIMIT maps only -1 to the never label and passes other ages back as a Long. Null
 * values, other columns, codes outside a table and any parse or lookup failure all render as "-".
 * The overload taking a ColumnConfiguration does no translation and returns the value unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class IDActionTransformer implements Transformer {
    /**
     * Returns a String label, a Long age or "-". The return type is Object because the
     * EXPIRY_AGE_LIMIT branch returns the parsed number rather than text.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
        if (value != null) {
            // Reading the column name and every bundle lookup sit inside this try. A null
            // COLUMNNAME, a non-numeric value or a key missing from the bundle
            // (ResourceBundle.getString throws MissingResourceException) therefore falls to the
            // catch and yields "-" instead of propagating.
            try {
                String columnName = (String) columnMap.get("COLUMNNAME");
                if (columnName.equals("MANAGER_MODE")) {
                    // The value is parsed from its string form, so a Long 2 or the string "2" both
                    // work, while text such as "2.0" throws and ends in "-".
                    Integer actionId = Integer.parseInt(value.toString());
                    if (actionId.compareTo(0) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_generate_report_only");
                    } else if (actionId.compareTo(1) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
                    } else if (actionId.compareTo(2) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_move_to_system_cleanup_folders");
                    } else if (actionId.compareTo(3) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_delete_immediately");
                    } else {
                        return "-";
                    }
                } else if (columnName.equals("EXPIRY_ACTION")) {
                    // EXPIRY_ACTION codes run from -1 to 6 and are parsed as Long; -1 and 1
                    // resolve to the same deleted-item-folder key, so both render identically.
                    Long actionId = Long.parseLong(value.toString());
                    if (actionId.compareTo(-1L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
                    } else if (actionId.compareTo(1L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
                    } else if (actionId.compareTo(2L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_move_to_a_managed_custom_folder");
                    } else if (actionId.compareTo(3L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_delete_and_allow_recovery");
                    } else if (actionId.compareTo(4L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_permanently");
                    } else if (actionId.compareTo(5L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_mark_as_past_retention_limit");
                    } else if (actionId.compareTo(6L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_move_to_archive");
                    } else {
                        return "-";
                    }
                } else if (columnName.equals("FOLDER_TYPE")) {
                    // FOLDER_TYPE has one bundle key for each code from 1 through 18; 0 or 19, for
                    // example, fall through to "-".
                    Integer typeId = Integer.parseInt(value.toString());
                    if (typeId.compareTo(1) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_calendar");
                    } else if (typeId.compareTo(2) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_contacts");
                    } else if (typeId.compareTo(3) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_deleted_items");
                    } else if (typeId.compareTo(4) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_drafts");
                    } else if (typeId.compareTo(5) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_inbox");
                    } else if (typeId.compareTo(6) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_junk_email");
                    } else if (typeId.compareTo(7) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_journal");
                    } else if (typeId.compareTo(8) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_notes");
                    } else if (typeId.compareTo(9) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_outbox");
                    } else if (typeId.compareTo(10) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_sent_items");
                    } else if (typeId.compareTo(11) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_tasks");
                    } else if (typeId.compareTo(12) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_entire_mailbox");
                    } else if (typeId.compareTo(13) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_custom_managed_folder");
                    } else if (typeId.compareTo(14) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_rss_feeds");
                    } else if (typeId.compareTo(15) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_sync_issues");
                    } else if (typeId.compareTo(16) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_conversation_history");
                    } else if (typeId.compareTo(17) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_personal_folder");
                    } else if (typeId.compareTo(18) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_folder_type_recoverable_items_folder");
                    } else {
                        return "-";
                    }
                } else if (columnName.equals("EXPIRY_AGE_LIMIT")) {
                    Long age = Long.parseLong(value.toString());
                    // Only -1 is special: a value of "-1" shows the never label, while "30"
                    // returns the Long 30 itself, not a String.
                    if (age.compareTo(-1L) == 0) {
                        return resourceBundle.getString("erp.report.common.column_value_never");
                    } else {
                        return age;
                    }
                } else {
                    return "-";
                }
            } catch (Exception e) {
                // The failure is only printed to standard error, and the cell still shows "-", so
                // one bad row does not stop the rendering.
                e.printStackTrace();
                return "-";
            }
        } else {
            return "-";
        }
    }

    /**
     * Applies none of the code tables above and returns the raw value, so on this path codes
     * appear as plain numbers.
     */
    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
        return value;
    }
}
