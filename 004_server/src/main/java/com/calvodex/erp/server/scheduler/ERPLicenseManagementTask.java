/*
 * Applies the mailbox filters saved in ERPManageLicenseConfig for non-Enterprise installations.
 * executeTask passes the schedule ID to runNow. runNow refuses server-based licenses, reads the
 * row's FILTER_PARAMS JSON and applies the UML_CONTAINER filter first and the ML_CONTAINER filter
 * second through MBXLicenseUtil. Each filter is applied either as a criteria with a custom
 * expression or as a list of mailbox IDs. A second runNow overload finds the schedule by
 * organization ID and reuses the first.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.FilterUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.MBXLicenseUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ERPLicenseManagementTask implements Task {

    private static Logger logger = Logger.getLogger("ERPLogger");

    public void executeTask(TaskContext taskContext) throws TaskExecutionException 
    {
        try {
            // The comparison ignores case, so any spelling of Enterprise skips the run entirely
            // and only the ending line is logged.
            if (!LicenseUtil.getLicenseTypeString().equalsIgnoreCase("Enterprise")) {
                Long scheduleId = taskContext.getScheduleID();
                logger.log(Level.INFO, "ERPLicenseManagementTask Task - Starting.....");
                runNow(scheduleId);
            }
        } catch (Exception e) {
            // A failure becomes both the audit status message and a TaskExecutionException. When
            // the exception has no message, the audit entry gets the localized generic
            // license-failure text instead.
            String message = e.getMessage();
            if(message == null) {
                ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.license_failed_text"));
            } else {
                taskContext.setAuditStatusMessage(e.getMessage());
            }
            throw new TaskExecutionException(e.getMessage());
        }
        logger.log(Level.INFO, "ERPLicenseManagementTask Task - Ending.....");
    }

	public static void runNow(Long scheduleId)
			throws Exception 
	{
		ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		// This check runs before any database read, so a server-based license fails every run with
		// a localized message that executeTask records as the audit status.
		if (LicenseUtil.isErpServerBasedLicense()) {
    		throw new Exception(rb.getString("erp.admin.taskScheduling.server_license__failed_text")); //No I18N
		}
		
		Criteria paramCriteria = new Criteria(Column.getColumn("ERPManageLicenseConfig", "SCHEDULE_ID"), scheduleId, 0);
		DataObject dataObject = CommonUtil.getPersistence().get("ERPManageLicenseConfig", paramCriteria); //No I18N
		Criteria manageCrit = null;
		// With no config row for this schedule, nothing is applied and the method returns. With
		// several rows, only the first is used.
		if(!dataObject.isEmpty()) {
			Row scheduleRow = dataObject.getFirstRow("ERPManageLicenseConfig");
			Long accId = (Long) scheduleRow.get("ORG_ID");
			String filterParams = scheduleRow.get("FILTER_PARAMS").toString(); //No I18N 
			// FILTER_PARAMS must hold a JSON object. Its optional keys UML_CONTAINER and
			// ML_CONTAINER, and their _CUSTOM_CRIT companions, decide which branches below run.
			JSONObject params = new JSONObject(filterParams);
			String tableName = "Mailbox";
			DataObject columns = null;
			// This block runs before the ML block, with the third flag false. An exception here
			// propagates, so the ML block is skipped.
			if(params.has("UML_CONTAINER")) {
				if(params.has("UML_CUSTOM_CRIT")) { //NO I18N
					manageCrit = FilterUtil.formCriteria(params.getJSONArray("UML_CONTAINER"), columns,params.optString("UML_CUSTOM_CRIT", null));
					logger.log(Level.FINE, "ManageLicense Task - unmanege crit " + manageCrit); // No i18N
					MBXLicenseUtil.updateMailboxStatus(accId, true,false, null, tableName, manageCrit);
				} else {
					ArrayList<Long> managembxIds = FilterUtil.getFilterMbxIds(params.getJSONArray("UML_CONTAINER"), columns);
					logger.log(Level.FINE, "ManageLicense Task - unmanege crit " + managembxIds); // No i18N
					MBXLicenseUtil.updateMailboxStatusUsingMailboxIds(accId, true,false, null, tableName,managembxIds);
				}
			}
			if(params.has("ML_CONTAINER")) {
				if(params.has("ML_CUSTOM_CRIT")) { //NO I18N
					manageCrit = FilterUtil.formCriteria(params.getJSONArray("ML_CONTAINER"), columns,params.optString("ML_CUSTOM_CRIT", null));
					logger.log(Level.FINE, "ManageLicense Task - manege crit " + manageCrit); // No i18N
					// setEnabled(accId, true) is called on both success and failure, so the
					// organization is enabled either way before the exception is rethrown.
					try {
						MBXLicenseUtil.updateMailboxStatus(accId, true,true, null, tableName, manageCrit);
						MBXLicenseUtil.setEnabled(accId, true);
					} catch (Exception e) {
						MBXLicenseUtil.setEnabled(accId, true);
						throw e;
					}
				} else {
					ArrayList<Long> manageMbxIds = FilterUtil.getFilterMbxIds(params.getJSONArray("ML_CONTAINER"), columns);
					logger.log(Level.FINE, "ManageLicense Task - manege mbxIds " + manageMbxIds); // No i18N
					try {
						// This uses the same enable-on-both-paths pattern as the criteria branch.
						// On failure it also drops the per-organization table, for example
						// mbxLicenseTempTable_42 for accId 42.
						MBXLicenseUtil.updateMailboxStatusUsingMailboxIds(accId, true,true, null, tableName,manageMbxIds);
						MBXLicenseUtil.setEnabled(accId, true);
					} catch (Exception e) {
						MBXLicenseUtil.setEnabled(accId, true);
						// clean up the per-organization temporary table left by the failed update
						CommonUtil.getPersistence().dropTable("mbxLicenseTempTable_"+accId);
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Looks up the config by ORG_ID and converts the first row's SCHEDULE_ID through its string
	 * form before delegating. Every exception, including the server-license refusal, is only
	 * printed, so callers never see a failure.
	 */
	public static void runNow(Long orgId, boolean scheduleCreation){
	    try {
                Criteria paramCriteria = new Criteria(Column.getColumn("ERPManageLicenseConfig", "ORG_ID"), orgId, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("ERPManageLicenseConfig", paramCriteria); //No I18N
                if(!dataObject.isEmpty()){
                    Row scheduleRow = dataObject.getFirstRow("ERPManageLicenseConfig");
                    Long schedule_id = Long.parseLong(scheduleRow.get("SCHEDULE_ID").toString());
                    runNow(schedule_id);
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
	}
	
    /**
     * This method is empty, so a stop request has no effect on a run already in progress.
     */
    public void stopTask() throws TaskExecutionException {
        
    }
}
