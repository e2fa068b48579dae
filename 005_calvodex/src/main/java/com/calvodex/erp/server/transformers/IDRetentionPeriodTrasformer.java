/*
 * Renders retention-policy columns as localized labels from the supplied resource bundle.
 * ELC_FLAGS values are parsed as integers and ELC_MSG_CLASS values are compared as whole strings.
 * Each known value maps to one bundle key. Any other value, a null value or any other column
 * yields "-". The second overload, taking a ColumnConfiguration, returns the value unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;

import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class IDRetentionPeriodTrasformer implements Transformer{

	/**
	 * Maps the ID value to Name value and returns is to the View
	 */
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {

		if(value != null) {
			String columnName = (String)columnMap.get("COLUMNNAME");
			// COLUMNNAME must be present; a null name throws NullPointerException, which is not
			// caught here.
			if(columnName.equals("ELC_FLAGS")){
				// A non-numeric flag throws NumberFormatException out of this method. Only 1 and 3
				// have labels; for example, 2 renders as "-".
				Integer Id = Integer.parseInt(value.toString());
				if(Id.compareTo(Integer.valueOf(1))==0){
					return resourceBundle.getString("erp.report.common.column_value_when_deleivered_end_date_for_calendar_recurring_tasks");
				}
				else if(Id.compareTo(Integer.valueOf(3))==0){
					return resourceBundle.getString("erp.report.common.column_value_when_item_is_moved_to_the_folder");
				}
				else{
					return "-";
				}
			} else if(columnName.equals("ELC_MSG_CLASS")){
				// Each class string is matched with equals, so the '*' characters are literal
				// text, not wildcards: "IPM.Task" without the star falls through to "-".
				String msgClass = value.toString();
				if(msgClass.equals("*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_all_mailbox_content");
				}
				else if(msgClass.equals("IPM.Appointment*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_calendar_items");
				}
				else if(msgClass.equals("IPM.Contact*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_contacts");
				}
				else if(msgClass.equals("IPM.Document*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_documents");
				}
				else if(msgClass.equals("{5C8E4D3F-96BD-4a97-BEB5-764F032A8ECD}(MultiMessageClassDeputy Exchange 2007 sp1 or later)")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_email");
				}
				else if(msgClass.equals("IPM.Note.Microsoft.Fax*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_faxes");
				}
				else if(msgClass.equals("IPM.Activity*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_journal_items");
				}
				else if(msgClass.equals("IPM.Schedule*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_meeting_requests_responses_cancellations");
				}
				else if(msgClass.equals("IPM.Note.Microsoft.Missed.Voice*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_missed_calls");
				}
				else if(msgClass.equals("IPM.StickyNote*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_notes");
				}
				else if(msgClass.equals("IPM.Post")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_posts");
				}
				else if(msgClass.equals("IPM.Post.RSS")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_rss_items");
				}
				else if(msgClass.equals("IPM.Task*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_tasks");
				}
				else if(msgClass.equals("IPM.Note.Microsoft.Voicemail*")){
					return resourceBundle.getString("erp.report.common.column_value_elc_msg_class_voice_mail");
				}
				else{
					return "-";
				}
			} else{
				return "-";
			}
		}else{
			return "-";
		}
	}


    @Override
    public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded, List<ColumnConfiguration> columnConfigurationList, Map<String, Object> resultMap) {
        // No translation applies on this path: the value passes through as given, null included.
        return value;
    }
}
