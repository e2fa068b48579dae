/*
 * Maps numeric codes in four columns, chosen by COLUMNNAME, to localized labels from resource
 * bundle keys. MANAGER_MODE and FOLDER_TYPE values are cast to Integer, while EXPIRY_ACTION and
 * EXPIRY_AGE_LIMIT are cast to Long. A null value, an unknown column, an unlisted code, a failed
 * cast or a missing key all give "-", except that EXPIRY_AGE_LIMIT passes ages other than -1
 * through.
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The renderer which is responsible for Action column rendering
 *
 */
public class IDActionTransformer implements Transformer {

	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet,Map<String,Object> columnMap, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		
		if(value != null)
		{
			try
			{
				String columnName =  (String) columnMap.get("COLUMNNAME");
				// Column names are matched case-sensitively, and a null COLUMNNAME throws into the
				// catch, which gives "-".
				if(columnName.equals("MANAGER_MODE"))
				{
					Integer actionId = (Integer)value;
					// compareTo(...)==0 is plain equality; only codes 0 to 3 have labels.
					if(actionId.compareTo(0)==0)
						return resourceBundle.getString("erp.report.common.column_value_generate_report_only");
					else if(actionId.compareTo(1)==0)
						return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
					else if(actionId.compareTo(2)==0)
						return resourceBundle.getString("erp.report.common.column_value_move_to_system_cleanup_folders");
					else if(actionId.compareTo(3)==0)
						return resourceBundle.getString("erp.report.common.column_value_delete_immediately");
					else
						return "-";
				}
				else if(columnName.equals("EXPIRY_ACTION"))
				{
					// The value must be a Long; an Integer here fails the cast and shows "-".
					// Codes -1 and 1 share the same label.
					Long actionId = (Long)value;
					if(actionId.compareTo(-1l)==0)
						return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
					else if(actionId.compareTo(1l)==0)
						return resourceBundle.getString("erp.report.common.column_value_move_to_the_deleted_item_folder");
					else if(actionId.compareTo(2l)==0)
						return resourceBundle.getString("erp.report.common.column_value_move_to_a_managed_custom_folder");	
					else if(actionId.compareTo(3l)==0)
						return resourceBundle.getString("erp.report.common.column_value_delete_and_allow_recovery");
					else if(actionId.compareTo(4l)==0)
						return resourceBundle.getString("erp.report.common.column_value_permanently");	
					else if(actionId.compareTo(5l)==0)
						return resourceBundle.getString("erp.report.common.column_value_mark_as_past_retention_limit");
					else if(actionId.compareTo(6l)==0)
						return resourceBundle.getString("erp.report.common.column_value_move_to_archive");
					else
						return "-";
				}
				else if(columnName.equals("FOLDER_TYPE"))
				{
					// Codes 1 to 18 each have their own key; 0, negative numbers or anything above
					// 18 show "-".
					Integer typeId = (Integer)value;
					if(typeId.compareTo(1)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_calendar");
					else if(typeId.compareTo(2)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_contacts");
					else if(typeId.compareTo(3)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_deleted_items");
					else if(typeId.compareTo(4)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_drafts");
					else if(typeId.compareTo(5)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_inbox");
					else if(typeId.compareTo(6)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_junk_email");
					else if(typeId.compareTo(7)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_journal");
					else if(typeId.compareTo(8)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_notes");
					else if(typeId.compareTo(9)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_outbox");
					else if(typeId.compareTo(10)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_sent_items");
					else if(typeId.compareTo(11)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_tasks");
					else if(typeId.compareTo(12)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_entire_mailbox");
					else if(typeId.compareTo(13)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_custom_managed_folder");
					else if(typeId.compareTo(14)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_rss_feeds");
					else if(typeId.compareTo(15)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_sync_issues");
					else if(typeId.compareTo(16)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_conversation_history");
					else if(typeId.compareTo(17)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_personal_folder");
					else if(typeId.compareTo(18)==0)
						return resourceBundle.getString("erp.report.common.column_value_folder_type_recoverable_items_folder");

					else
						return "-";
				}
				else if(columnName.equals("EXPIRY_AGE_LIMIT"))
				{
					Long age = (Long)value;
					// Only -1 becomes the "never" label; any other age is returned as the Long
					// itself, not as text.
					if(age.compareTo(-1l)==0)
						return resourceBundle.getString("erp.report.common.column_value_never");
					else
						return age;
				}
				else
					return "-";				
			}
			catch(Exception e)
			{
				// A failed cast or a bundle key missing from resourceBundle lands here and shows
				// "-".
				e.printStackTrace();
				return "-";
			}
		}
		else 
			return "-";
	}
}
