package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Hashtable;

/**
 * This class consists of the API methods used for ReportSchedulerTask
 * 
 */
public class ReportSchedulerTaskUtil {
	/**
	 * This method is used to get the mail settings for sending report
	 * @param scheduleId
	 * @return mail settings
	 * @throws DataAccessException
	 */
	public static Hashtable getMailSendingSettings(Long scheduleId) throws DataAccessException {
		// Returns an empty table when no data object comes back. Hashtable rejects null values, so
		// MAIL_SUBJECT, MAIL_CONTENT and SENDING_OPTIONS must be set on the row.
		Persistence persistence = CommonUtil.getPersistence();
		Hashtable mailSenderSettings = new Hashtable();
		DataObject dataObject = persistence.get("ReportScheduler",
				new Criteria(new Column("ReportScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));//No I18N
		if (dataObject != null) {
			Row reportScheduler = dataObject.getFirstRow("ReportScheduler");//No I18N
			String mailSubject = (String) reportScheduler.get("MAIL_SUBJECT");
			String mailContent = (String) reportScheduler.get("MAIL_CONTENT");
			String sendingOptions = (String) reportScheduler.get("SENDING_OPTIONS");
			Boolean isZipFile = (Boolean) reportScheduler.get("IS_ZIP_FILE");
			mailSenderSettings.put("mailSubject",mailSubject);//No I18N
			mailSenderSettings.put("mailContent", mailContent);//No I18N
			mailSenderSettings.put("sendingOptions", sendingOptions);//No I18N
			// isZipFile is added only for ATTACHMENT, matched ignoring case. A null IS_ZIP_FILE
			// would throw here.
			if(sendingOptions.equalsIgnoreCase("ATTACHMENT")) {
				mailSenderSettings.put("isZipFile", isZipFile);//No I18N
			}
		}
		return mailSenderSettings;
	}
}
