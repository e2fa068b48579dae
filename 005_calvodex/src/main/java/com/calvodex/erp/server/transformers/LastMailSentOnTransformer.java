/*
 * Formats a last-mail-sent timestamp into the report's UI date format in the querying user's time
 * zone. A null value renders the not-collected label, and a value starting with 1970 renders the
 * never-logged-on label.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.ResourceBundle;

public class LastMailSentOnTransformer implements Transformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet resultSet, Map<String, Object> columnMap,
			Map<String, String> inputValues, Object value, boolean isForExporting, boolean isLinkNeeded) {
		
		if (value != null) {												 
			TimeUtil.getDateFormat();		  
			TimeUtil.getTimeFormat();
			String dateFormatDB = (String) columnMap.get("DATE_FORMAT");
			String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
			String format = null;
			if(value.toString().toLowerCase().startsWith("1970") ){
				return resourceBundle.getString("erp.report.mailboxes.inactiveMailboxes.last_mail_sent_on_never_logged_on");
			}else if (dateFormatDB != null) {
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
				value = CommonUtil.formatDate( Timestamp.valueOf(value.toString()), format, userTimeZone );
			}
			return value;
		}else{
			return resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_sent_on_not_collected");
		}
	}
}
