/*
 * Reads the mail settings of one report schedule from its ReportScheduler row into a Hashtable
 * with the subject, content and sending options. isZipFile is added only when the sending option
 * is an attachment.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Hashtable;

public class ReportSchedulerTaskUtil {

  public static Hashtable getMailSendingSettings(Long scheduleId) throws DataAccessException{
	Persistence persistence = CommonUtil.getPersistence();
	Hashtable mailSenderSettings = new Hashtable();
	DataObject dataObject=persistence.get("ReportScheduler", new Criteria(Column.getColumn("ReportScheduler", "SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL));
	Row reportScheduler=null;
	// Hashtable rejects null values, so a null subject, content or sending-options column makes
	// put throw NullPointerException.
	if(dataObject!=null){
		reportScheduler=dataObject.getFirstRow("ReportScheduler");
		String mailSubject = (String) reportScheduler.get("MAIL_SUBJECT");
	    String mailContent = (String) reportScheduler.get("MAIL_CONTENT");
	    String sendingOptions = (String)reportScheduler.get("SENDING_OPTIONS");
	    Boolean isZipFile = (Boolean) reportScheduler.get("IS_ZIP_FILE");
	    mailSenderSettings.put("mailSubject", mailSubject);
	    mailSenderSettings.put("mailContent", mailContent);
	    mailSenderSettings.put("sendingOptions", sendingOptions);
	    // The comparison ignores case, so "attachment" also adds the zip flag.
	    if(sendingOptions.equalsIgnoreCase("ATTACHMENT")){
	    	mailSenderSettings.put("isZipFile",isZipFile);
	    }
	    
	   
	}
	return mailSenderSettings;
	
}
}
