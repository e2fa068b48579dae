/*
 * Turns a last-mail timestamp cell from a SQL result into display text for reports. A non-null
 * value becomes one of three things: a localized "never logged on" message, a date reformatted
 * with the user's date format and query time zone, or the raw value. A null value is replaced by a
 * localized message chosen by the column alias. The configuration-based overload returns its value
 * unchanged.
 */
package com.calvodex.erp.server.transformers;

import com.calvodex.erp.server.elasticsearch.bean.ColumnConfiguration;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DateTimeFormatUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

public class LastMailSentOnTransformer implements Transformer{

	@Override
	public Object renderCell(ResourceBundle resourceBundle, ResultSet rs, Map<String, Object> columnConfMap,
			Map<String, String> parameters, Object retValue, boolean isExport, boolean isFileExport) {
		if (retValue != null) {
			Object returnValue = retValue;
			// loginId must be a numeric string in parameters. Long.parseLong throws otherwise, and
			// nothing here catches it, so the call fails rather than falling back to the raw text.
			Optional<Long> loginId = Optional.of(Long.parseLong(parameters.get("loginId")));
			String timeFormat = TimeUtil.getDateFormat(loginId.get());
			String tFormat = TimeUtil.getTimeFormat(loginId.get());
			String dateFormatDB = (String) columnConfMap.get("DATE_FORMAT");
			String userTimeZone = parameters.get("QUERY_TIME_ZONE");
			String format = null;

			// Values whose text begins with the year 1970 or 1969 both get the same
			// never-logged-on message instead of being formatted.
			if (retValue.toString().toLowerCase().startsWith("1970")) {
				returnValue = resourceBundle.getString("erp.report.mailboxes.inactiveMailboxes.last_mail_sent_on_never_logged_on");			
			}else if ( retValue.toString().toLowerCase().startsWith("1969")){
				returnValue = resourceBundle.getString("erp.report.mailboxes.inactiveMailboxes.last_mail_sent_on_never_logged_on");	
			}else if (dateFormatDB != null) {
				format = DateTimeFormatUtil.getUIFormat(dateFormatDB, loginId.get());
				returnValue = CommonUtil.formatDate(Timestamp.valueOf(retValue.toString()), format, userTimeZone);
			}
			return returnValue;
		} else {
			// For a null value, LAST_MAIL_RECEIVED_ON and LAST_MAIL_SENT_ON each get their own
			// "never" message, and any other alias gets the not-collected message. The comparison
			// is case-sensitive.
			String Displayname = (String) columnConfMap.get("COLUMNALIAS");
			if(Displayname.equals("LAST_MAIL_RECEIVED_ON")) {
				retValue = resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_never_received");
			}
			else if(Displayname.equals("LAST_MAIL_SENT_ON")){
				retValue = resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_never_send");
			}
			else {
				retValue = resourceBundle.getString("erp.report.mailboxes.account_status_report.last_mail_sent_on_not_collected");				
			}
			return retValue;
		}
	}
	
	@Override
	public Object renderCell(ResourceBundle resourceBundle, ColumnConfiguration columnConfiguration, Map<String, String> parameters,
			Object value, boolean isExport, boolean isFileExport, List<ColumnConfiguration> columnConfigurationList, Map<String,Object> fullRow) {
		return value;
	}
	

}
