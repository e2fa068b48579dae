/*
 * Resolves named settings: a few keys are answered by dedicated helpers that take params[0] as
 * their argument, and every other key is read as a stored parameter through CommonUtil.
 * setProperty writes params[0] back under the key.
 */
package com.calvodex.erp.server.dbsync;

import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.ReportSchedulerUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.io.File;

public class PropertyHandler {

	/**
	 * Keys match ignoring case. date_format, time_format, export_password and can_export need a
	 * Long in params[0], and aaa_role_id needs a String; a missing or wrongly typed argument
	 * throws.
	 */
	public static Object getProperty(String key, Object ...params) throws Exception{
		Object retVal = null;
		if(key.equalsIgnoreCase("date_format")){
			retVal = TimeUtil.getDateFormat((Long)params[0]);
		}
		else if(key.equalsIgnoreCase("time_format")){
			retVal = TimeUtil.getTimeFormat((Long)params[0]);
		}
		else if(key.equalsIgnoreCase("schedule_report_storage_path")){	// No I18N
			retVal = ReportSchedulerUtil.getDefaultStoragePath();
		}
		else if(key.equalsIgnoreCase("logo_url")){	// No I18N
		    retVal = CommonUtil.getSymParameter("LOGO_URL");
		    // The stored default logo path is swapped for a different image under images.
		    if(retVal.toString().equals("images/erp-logo-w.png")){
			retVal = "images"+File.separator+"me-erp-logo-b.png";	// No I18N
		    }
		}
		else if(key.equalsIgnoreCase("export_password")){	// No I18N
		    retVal = CommonUtil.getExportPassword((Long)params[0]);
		}
		else if(key.equalsIgnoreCase("aaa_role_id")){	// No I18N
		    retVal = UserHandler.getRoleId((String)params[0]);
		}
		else if(key.equalsIgnoreCase("can_export")){	// No I18N
		    retVal = UserHandler.isShowExport((Long)params[0]);
		}
		else{
			retVal = CommonUtil.getSymParameter(key);
		}
		return retVal;
	}
	
	public static boolean setProperty(String key, Object ...params) throws Exception{
		// Returns true whenever the update does not throw; a missing or non-String params[0]
		// throws before anything is written.
		CommonUtil.updateSymParameter(key, (String)params[0]);
		return true;
	}
}
