/*
 * Runs the response time gathering for one report on demand: it reads the report's row from
 * AUDReportConfig, takes the organization, config, category and input ids from it, and loads that
 * organization's credentials. It passes all of these in one Properties object to
 * MailResTimeListener. The calling thread then blocks until the listener reports completion, and
 * the finally block marks the report's listener completed through AuditCategoryHandler on every
 * exit path. triggerDataListeners only logs and hands back an empty JSON object.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datalisteners.MailResTimeListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Gathers data for exchange audit Response Time Log Report on demand.
 * 
 */
public class MailResTimeHandler extends ReportHandler {

	/**
	 * Reads the report's config row and the organization's credentials and runs its listener to
	 * completion. Returns true whether or not a step throws, and exceptions are only printed.
	 */
	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {

		try {
			EmpUtil.emplog(
					2,
					"MailResTimeHandler::gatherReportData() Onclick Gathering Starts... ReportId:" + reportId
							+ "orgId:" + orgId);
			Long repConId = null;
			Table audRepConfig = Table.getTable("AUDReportConfig");
			SelectQuery sqConfig = new SelectQueryImpl(audRepConfig);
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_CONFIG_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "REPORT_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "ORG_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "CATEGORY_ID"));
			// The query selects only this report's config rows; getFirstRow then takes one of
			// them, so with several matches only the first is used.
			Criteria c = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);// reports
			// id
			sqConfig.setCriteria(c);
			DataObject configDO = CommonUtil.getCachedPersistence().get(sqConfig);
			Row configRow = configDO.getFirstRow("AUDReportConfig");
			Long mailResTimeCatId = null;
			Long inputID = null;
			// With no config row all four ids stay null and the caller's orgId is kept; with a
			// row, orgId is replaced by the row's ORG_ID, so a call with orgId 5 against a row
			// holding 7 loads the credentials of organization 7.
			if (configRow != null) {
				repConId = (Long) configRow.get("REPORT_CONFIG_ID");
				orgId = (Long) configRow.get("ORG_ID");
				mailResTimeCatId = (Long) configRow.get("CATEGORY_ID");
				inputID = (Long) (configRow.get("INPUT_ID"));
			}
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if (userName != null) {
				passWord = credentialMap.get("password");
			}
			String domainName = credentialMap.get("domainName");
			// The report's inputs go to its listener, as CustomReportTask hands them for the category's schedule.
			Properties prop = new Properties();
			// Each put is guarded because Properties is a Hashtable and rejects null values with a
			// NullPointerException; a missing value leaves its key out instead of aborting the
			// run.
			if (userName != null) {
				prop.put("USERNAME", userName);
				if (passWord != null) prop.put("PASSWORD", passWord);
			}
			if (domainName != null) prop.put("DOMAINNAME", domainName);
			if (orgId != null) prop.put("ORGID", orgId);
			if (repConId != null) prop.put("REPORTCONFIGID", repConId);
			if (mailResTimeCatId != null) prop.put("CATID", mailResTimeCatId);
			if (inputID != null) prop.put("INPUTID", inputID);
			MailResTimeListener listener = new MailResTimeListener(prop);
			// Checks every 100 ms with no time limit; an interrupt while sleeping lands in the
			// catch, still returns true, and the finally block still runs.
			while (!listener.isCompleted()) {
				Thread.sleep(100);
			}

			EmpUtil.emplog(2, "MailResTimeHandler::gatherReportData() Onclick Gathering Ends...");
			return true;

		} catch (final Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			EmpUtil.emplog(2, "gatherReportData() Removing listenerinuse.");
			AuditCategoryHandler.updateListenerCompletedStatus(reportId);
		}
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		JSONObject json = new JSONObject();
		try {
			EmpUtil.emplog(2,
					"MailResTimeHandler::triggerDataListeners() Onclick Gathering Starts...");
		} catch (Exception e) {
			e.printStackTrace();
			return json;
		}
		return json;
	}
}
