/*
 * Once per run, unless the license type is "Enterprise" in any case, asks LicenseExpiryAlarm to
 * build the expiry mail and logs whether its result reports IS_MAIL_SENT.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.license.alarm.LicenseExpiryAlarm;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseAlarmTask implements Task {
	//static Log
	private static  Logger logger = Logger.getLogger("ERPLogger");

	public LicenseAlarmTask()
	{
		super();
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try{
			if(!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")){
				JSONObject status = LicenseExpiryAlarm.constructMail();
				if(status.getBoolean("IS_MAIL_SENT")){
					logger.log(Level.FINE,"License Expiry MAIL SENT");
				}else{
					logger.log(Level.FINE,"License Expiry MAIL NOT SEND");
				}
			}
		}
		catch(Exception e){
			// Any exception is printed and dropped, including org.json's JSONException when
			// IS_MAIL_SENT is missing, so the task engine never sees this run fail.
			e.printStackTrace();
		}
		
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		
		
	}

}
