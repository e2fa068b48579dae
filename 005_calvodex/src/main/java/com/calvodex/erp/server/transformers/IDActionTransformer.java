/*
 * Turns stored numeric codes in four known report columns into labels from the resource bundle,
 * choosing the table by the column's COLUMNNAME. Each column parses the value as a number and
 * returns the matching label; EXPIRY_AGE_LIMIT returns the number itself unless it is -1. A null
 * value, another column, a code with no match or any exception during parsing or lookup falls
 * through to "-".
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class IDActionTransformer implements Transformer {

  @Override
  public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {

    if (value != null) {

    try {
      // A column map without COLUMNNAME throws here and ends in "-" through the catch below.
      String columnName = (String)columnMap.get("COLUMNNAME");
      if(columnName.equals("MANAGER_MODE")){
        // Text that is not a plain integer, such as "2.0", fails to parse and also yields "-".
        // Codes 0 to 3 are mapped; 4 gives "-".
        Integer actionId = Integer.parseInt(value.toString());
        if(actionId.compareTo(0) == 0) return resourceBundle.getString("erp.report.common.column_value_generate_report_only");
        if(actionId.compareTo(1) == 0) return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
        if(actionId.compareTo(2) == 0) return resourceBundle.getString("erp.report.common.column_value_move_to_system_cleanup_folders");
        if(actionId.compareTo(3) == 0) return resourceBundle.getString("erp.report.common.column_value_delete_immediately");
      } else if(columnName.equals("EXPIRY_ACTION")){
        // This column is parsed as long. Both -1 and 1 lead to the same deleted-items label; 0 and
        // codes above 6 give "-".
        Long actionId = Long.parseLong(value.toString());
        if(actionId.compareTo(-1l) == 0) return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
        if(actionId.compareTo(1l) == 0) return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
        if(actionId.compareTo(2l) == 0) return resourceBundle.getString("erp.report.common.column_value_move_to_a_managed_custom_folder");
        if(actionId.compareTo(3l) == 0) return resourceBundle.getString("erp.report.common.column_value_delete_and_allow_recovery");
        if(actionId.compareTo(4l) == 0) return resourceBundle.getString("erp.report.common.column_value_permanently");
        if(actionId.compareTo(5l) == 0) return resourceBundle.getString("erp.report.common.column_value_mark_as_past_retention_limit");
        if(actionId.compareTo(6l) == 0) return resourceBundle.getString("erp.report.common.column_value_move_to_archive");
      } else if(columnName.equals("FOLDER_TYPE")){
        // Folder types run from 1 to 18 with one label each; 0 or 19 gives "-".
        Integer typeId = Integer.parseInt(value.toString());
        if(typeId.compareTo(1) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_calendar");
        if(typeId.compareTo(2) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_contacts");
        if(typeId.compareTo(3) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_deleted_items");
        if(typeId.compareTo(4) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_drafts");
        if(typeId.compareTo(5) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_inbox");
        if(typeId.compareTo(6) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_junk_email");
        if(typeId.compareTo(7) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_journal");
        if(typeId.compareTo(8) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_notes");
        if(typeId.compareTo(9) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_outbox");
        if(typeId.compareTo(10) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_sent_items");
        if(typeId.compareTo(11) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_tasks");
        if(typeId.compareTo(12) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_entire_mailbox");
        if(typeId.compareTo(13) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_custom_managed_folder");
        if(typeId.compareTo(14) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_rss_feeds");
        if(typeId.compareTo(15) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_sync_issues");
        if(typeId.compareTo(16) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_conversation_history");
        if(typeId.compareTo(17) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_personal_folder");
        if(typeId.compareTo(18) == 0) return resourceBundle.getString("erp.report.common.column_value_folder_type_recoverable_items_folder");
      } else if(columnName.equals("EXPIRY_AGE_LIMIT")){
        // Unlike the other columns, any age other than -1 is returned as a Long, not a label: "30"
        // gives 30L. Only -1 becomes the never label.
        Long age = Long.parseLong(value.toString());
        if(age.compareTo(-1l) == 0) return resourceBundle.getString("erp.report.common.column_value_never");
        return age;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  // Reached for null values and for every unmatched case above.
  return "-";
  }
}
