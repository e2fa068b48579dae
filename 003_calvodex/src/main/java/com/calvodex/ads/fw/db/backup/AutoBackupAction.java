/*
 * Struts dispatch action serving the backup settings pages and requests. Page methods load
 * scheduler, calendar and history data from AutoBackupHandler, plus RoboUpdateHandler for the
 * combined page, into request attributes and return a named forward. The save, backup-now and
 * Ember methods write text straight to the response and return null. IS_EMBER requests have
 * LOCATION URL-decoded before the parameters reach AutoBackupHandler. Error handling differs: some
 * methods log and set status 500, saveBackupScheduler only logs, and doBackup logs and rethrows.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URLDecoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class AutoBackupAction extends DispatchAction {
	private Logger logger = Logger.getLogger("ADSLogger");
	
	/**
	 * Renders "autobackup" with four request attributes covering auto-backup and robo-update
	 * schedules; handler exceptions propagate to Struts.
	 */
	public ActionForward unspecified(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response ) throws Exception{
		JSONObject autoBackupSchedulerSettings =AutoBackupHandler.getSchedulerSettings();
		JSONObject autoBackupCalendarSettings =AutoBackupHandler.getCalendarSettings();

		JSONObject roboUpdateSchedulerSettings =RoboUpdateHandler.getSchedulerSettings();
		JSONObject roboUpdateCalendarSettings =RoboUpdateHandler.getCalendarSettings();
		request.setAttribute("ROBOUPDATE_SCHEDULER_SETTINGS", roboUpdateSchedulerSettings);
		request.setAttribute("ROBOUPDATE_CALENDAR_SETTINGS",roboUpdateCalendarSettings);
		
		request.setAttribute("AUTOBACKUP_SCHEDULER_SETTINGS", autoBackupSchedulerSettings);
		request.setAttribute("AUTOBACKUP_CALENDAR_SETTINGS",autoBackupCalendarSettings);
		return actionmapping.findForward("autobackup");
	}
	
	/**
	 * Writes one JSON object keyed SCHEDULER_SETTINGS and CALENDAR_SETTINGS, e.g.
	 * {"SCHEDULER_SETTINGS":{...},"CALENDAR_SETTINGS":{...}}, before the forward lookup.
	 */
	public ActionForward getBackupSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response ) throws Exception{
		JSONObject autoBackupSettings = new JSONObject();
		autoBackupSettings.put("SCHEDULER_SETTINGS",AutoBackupHandler.getSchedulerSettings());
		autoBackupSettings.put("CALENDAR_SETTINGS",AutoBackupHandler.getCalendarSettings());
		CommonUtil.setResponseText(response,autoBackupSettings.toString());
		return actionmapping.findForward(null);
	}
	
	public ActionForward saveSchedulerSettings(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		try{
			// All request parameters become one JSON object, the form saveSchedulerSettings takes.
			JSONObject params = JSONUtil.convertRequestToJSON(request);
			if(params.has("IS_EMBER")){
				// For IS_EMBER requests LOCATION is URL-decoded once before saving, e.g.
				// C%3A%5Cbackup becomes C:\backup; the one-argument decode uses the platform
				// default charset.
				String backupLocation = URLDecoder.decode(params.getString("LOCATION"));
				params.put("LOCATION", backupLocation);
			}
			JSONArray saveSchedulerStatus=AutoBackupHandler.saveSchedulerSettings(params);
			CommonUtil.setResponseText(response, saveSchedulerStatus.toString());
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
			// On failure no body is written, only status 500.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}
	
	public ActionForward saveBackupScheduler(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
		try{
			// Both parameters must hold JSON object text, and a missing or malformed one throws
			// into the catch, leaving the response empty. The scheduler JSON is flattened to
			// Properties for setBackupSchedulerSettings.
			JSONObject configurationSettings = new JSONObject(request.getParameter("configurationSettings"));
			JSONObject schedulerDetails = new JSONObject(request.getParameter("schedulerSettings"));
			Properties schedulerSettings = JSONUtil.getProperties(schedulerDetails);
			String saveSchedulerStatus =AutoBackupHandler.setBackupSchedulerSettings(configurationSettings,schedulerSettings);
			CommonUtil.setResponseText(response, saveSchedulerStatus);
		}catch(Exception e){
			// Unlike the other save paths, no error status is set here.
			logger.log(Level.INFO, "Exception during save backup scheduler settings", e);
		}
		return null;
	}
	
	public ActionForward getBackupDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		JSONObject history = AutoBackupHandler.getBackupHistory();
		// The history goes to the shared "result" view under RESPONSE.
		request.setAttribute("RESPONSE", history);
		return mapping.findForward("result");
	}
	

	public ActionForward doBackup(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
        String configuration = request.getParameter("Configuration");
		JSONObject configurationdetails = new JSONObject(configuration);
		// The Configuration parameter is parsed as JSON and passed on; nothing is written to the
		// response on success.
		BackupAPI.backupDB(configurationdetails);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception during backup", e);
			// Rethrown after logging so Struts exception handling receives it.
			throw e;
		}
		return null;
	}

	/*Method For showing all backup history*/
	public ActionForward getBackupHistory(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Same history list as getBackupHistoryForEmber, rendered by a view instead of returned as
		// text.
		JSONArray backupHistory = AutoBackupHandler.getAllBackupHistory();
		request.setAttribute("BACKUP_HISTORY", backupHistory);
		return mapping.findForward("backuphistory");
	}
	
	public ActionForward getBackupHistoryForEmber(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONArray backupHistory = AutoBackupHandler.getAllBackupHistory();
		// The history array is sent as raw JSON text, with no view.
		CommonUtil.setResponseText(response, backupHistory.toString());
		return null;
	}
	
	public ActionForward backupNow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
		JSONObject responseText=new JSONObject();
		try{
			// The bundle gives the status message in the request's locale.
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONObject params = JSONUtil.convertRequestToJSON(request);

			if(params.has("IS_EMBER")){
				// Same single URL-decode of LOCATION as in saveSchedulerSettings.
				String backupLocation = URLDecoder.decode(params.getString("LOCATION"));
				params.put("LOCATION", backupLocation);
			}

			AutoBackupHandler.backupNow(params);
			// sSTATUS is only added when backupNow returns without throwing.
			responseText.put("sSTATUS", rb.getString("ads.admin.autobackup.backupnow.status"));	
		}catch(Exception e){
			logger.log(Level.INFO, "", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// Written after the try, so a failed backup still sends {} along with status 500.
		CommonUtil.setResponseText(response, responseText.toString());	
		return null;
	}
}
