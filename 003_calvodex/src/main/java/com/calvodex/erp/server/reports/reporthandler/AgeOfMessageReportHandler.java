/*
 * Gathers age-of-message report data on demand. gatherReportData resolves the report's
 * organization and reads its credentials and its active AUDReportConfig row. It passes them in a
 * Properties object to an AgeOfMessageListener, then blocks until that listener reports
 * completion. triggerDataListeners only logs and returns an empty JSON object.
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
import com.calvodex.erp.server.datalisteners.AgeOfMessageListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class AgeOfMessageReportHandler extends ReportHandler {

	/**
	 * Runs the report's listener to completion. Always returns true. Failures are only printed,
	 * and the finally block updates the listener-completed status on every path.
	 */
	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {

		try {

			EmpUtil.emplog(2,"AgeOfMessageReportHandler::gatherReportData() Onclick Gathering Starts... ReportId:"+reportId+"orgId:"+orgId);
			// The orgId argument is replaced by the organization recorded for the report, so the
			// caller's value only appears in the log line above.
			orgId = AuditCategoryHandler.getcustomorgID(reportId);
			String userName = null,passWord= null,domainName= null;
			Hashtable credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			userName = (String) credentialMap.get("userName");
			// The password is read only when a user name exists; without one, neither credential
			// is put into the properties below.
			if(userName!=null)
			{
				passWord = (String) credentialMap.get("password");
			}
			domainName = (String) credentialMap.get("domainName");
			Table	auditConfig;
			auditConfig = Table.getTable("AUDReportConfig");
			SelectQuery sqConfig = new SelectQueryImpl(auditConfig);
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_CONFIG_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","REPORT_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig","CATEGORY_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "INPUT_ID"));
			sqConfig.addSelectColumn(Column.getColumn("AUDReportConfig", "DELETED"));
			Criteria cri = new Criteria(Column.getColumn("AUDReportConfig", "REPORT_ID"), reportId, QueryConstants.EQUAL);
			// Only non-deleted configuration rows for this report are fetched, and the first one
			// supplies the config, category and input IDs.
			cri.and(new Criteria(Column.getColumn("AUDReportConfig", "DELETED"), false, QueryConstants.EQUAL));
			sqConfig.setCriteria(cri);
			DataObject DO = CommonUtil.getCachedPersistence().get(sqConfig);
			Row configRow = DO.getFirstRow("AUDReportConfig");

			Long repConfId = (Long) configRow.get("REPORT_CONFIG_ID");
			Long categoryId = (Long) configRow.get("CATEGORY_ID");
			Long inputId = (Long) configRow.get("INPUT_ID");
			// The report's inputs go to its listener, as CustomReportTask hands them for the category's schedule.
			Properties prop = new Properties();
			if(userName!=null)
			{
				prop.put("USERNAME", userName);
				prop.put("PASSWORD", passWord);
			}
			// Properties rejects null values, so a missing domain name, org ID or any of the three
			// IDs throws here. Control then goes to the catch below, and the listener is never
			// created.
			prop.put("DOMAINNAME", domainName);
			prop.put("ORGID", orgId);
			prop.put("REPORTCONFIGID", repConfId);
			prop.put("CATID", categoryId);
			prop.put("INPUTID", inputId);
			AgeOfMessageListener listener = new AgeOfMessageListener(prop);
			// Polls every 100 ms with no time limit, so the calling thread stays blocked until the
			// listener finishes.
			while(!listener.isCompleted())
			{
				Thread.sleep(100);
			}
			EmpUtil.emplog(2, "AgeOfMessageReportHandler::gatherReportData() Onclick Gathering Ends...");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {

			EmpUtil.emplog(2, "AgeOfMessageReportHandler::gatherReportData() Removing listenerinuse.");
			AuditCategoryHandler.updateListenerCompletedStatus(reportId);
		}
		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		// No listeners are started here, and the returned object is always empty.
		JSONObject json = new JSONObject();
		try {

			EmpUtil.emplog(2,"AgeOfMessageReportHandler::triggerDataListeners() Onclick Gathering Starts...");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return json;
	}
}
