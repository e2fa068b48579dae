/*
 * Translates ELC_FLAGS and ELC_MSG_CLASS column values into labels from the passed ResourceBundle:
 * the first by integer code, the second by exact string. A null cell, any other column or an
 * unmatched value renders as "-".
 */
package com.calvodex.erp.server.transformers;

import java.sql.ResultSet;
import java.util.Map;
import java.util.ResourceBundle;

public class IDRetentionPeriodTrasformer implements Transformer {
	public Object renderCell(ResourceBundle messageResourceBundle, ResultSet resultSet, Map<String, Object> columnProperties, Map<String, String> inputValues, Object values, boolean isForExport, boolean isReportNavigationNeeded) {
		String returnValue = "-";
		if(values!=null)
		{
			// Only COLUMNNAME is consulted, never the alias, and it must be non-null for equals to
			// be called.
			String columnValue = (String) columnProperties.get("COLUMNNAME");		
			if(columnValue.equals("ELC_FLAGS")){
				// The cell must hold an Integer here, or the uncaught cast throws
				// ClassCastException. Codes 1 and 3 have labels and every other code gives "-".
				Integer Id = (Integer)values;
				if(Id.compareTo(1) == 0)
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_when_deleivered_end_date_for_calendar_recurring_tasks");
				else if(Id.compareTo(3) == 0)
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_when_item_is_moved_to_the_folder");
				else
					returnValue = "-";
			}
			else if(columnValue.equals("ELC_MSG_CLASS")){
				String ELC_MSG_CLASS = values.toString();
				// Matching uses String.equals, so a trailing * is a literal character of the
				// stored value, not a wildcard: "IPM.Task*" matches but "IPM.Task" does not. Each
				// label comes from getString, which throws MissingResourceException when the key
				// is absent from the bundle.
				if(ELC_MSG_CLASS.equals("*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_all_mailbox_content");
				else if(ELC_MSG_CLASS.equals("IPM.Appointment*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_calendar_items");
				else if(ELC_MSG_CLASS.equals("IPM.Contact*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_contacts");
				else if(ELC_MSG_CLASS.equals("IPM.Document*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_documents");
				else if(ELC_MSG_CLASS.equals("{5C8E4D3F-96BD-4a97-BEB5-764F032A8ECD}(MultiMessageClassDeputy Exchange 2007 sp1 or later)"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_email");
				else if(ELC_MSG_CLASS.equals("IPM.Note.Microsoft.Fax*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_faxes");
				else if(ELC_MSG_CLASS.equals("IPM.Activity*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_journal_items");
				else if(ELC_MSG_CLASS.equals("IPM.Schedule*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_meeting_requests_responses_cancellations");
				else if(ELC_MSG_CLASS.equals("IPM.Note.Microsoft.Missed.Voice*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_missed_calls");
				else if(ELC_MSG_CLASS.equals("IPM.StickyNote*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_notes");
				else if(ELC_MSG_CLASS.equals("IPM.Post"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_posts");
				else if(ELC_MSG_CLASS.equals("IPM.Post.RSS"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_rss_items");
				else if(ELC_MSG_CLASS.equals("IPM.Task*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_tasks");
				else if(ELC_MSG_CLASS.equals("IPM.Note.Microsoft.Voicemail*"))
					returnValue = messageResourceBundle.getString("erp.report.common.column_value_elc_msg_class_voice_mail");
				else
					returnValue = "-";	
				
			}
		}
		else
			return returnValue;
		// Reached only for a non-null cell; the null case already returned "-" from the else
		// branch, so both paths share the same default.
		return returnValue;
	}
	

}
