/*
 * Renders a last-mail-sent Timestamp. Null shows a not-collected message and a 1970 value shows a
 * never-logged-on message. Any other value is formatted in QUERY_TIME_ZONE when the column has a
 * DATE_FORMAT.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import java.util.ResourceBundle;

public class LastMailSentOnTransformer implements Transformer {
	@Override
	public Object renderCell(ResourceBundle resourceBundle,
			ResultSet resultSet, Map<String, Object> columnProperties,
			Map<String, String> inputValues, Object value,
			boolean isForExport, boolean isReportNavigationNeeded) {
		if(value!=null)
		{
			TimeUtil.getDateFormat();
			TimeUtil.getTimeFormat();
			String dateFormatDB =(String) columnProperties.get("DATE_FORMAT");
			String userTimeZone = inputValues.get("QUERY_TIME_ZONE");
			String format = null;
			// A non-null value must be a java.sql.Timestamp. The test is on its string form in the
			// JVM's zone, so any instant that renders as a 1970 date counts as never.
			if(((Timestamp)value).toString().toLowerCase().startsWith("1970")) // no need to load for null
			{
				return resourceBundle.getString("erp.report.mailboxes.inactiveMailboxes.last_mail_sent_on_never_logged_on");
			}
			if(dateFormatDB!=null){
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB);
				value = CommonUtil.formatDate((Timestamp)value,format,userTimeZone);
			}
			
			// Without DATE_FORMAT the original Timestamp object is returned unformatted.
			return value;
		}
		else
		return resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_sent_on_not_collected");
	}
}
