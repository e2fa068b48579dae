package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** An audit alert profile saved through /admin/saveAlertProfile keeps its mail ids, SMS numbers and the audit report it watches, the profile list shows it, and the alerts view answers. */
public class AlertProfileJobTest {
	private Long orgId;

	@After
	public void drop() throws Exception {
		GatheringTestSupport.dropDescribedOrg(orgId);
	}

	@Test
	public void auditProfileIsStoredWithMailIdsAndReport() throws Exception {
		long mark = System.nanoTime() % 100000000L;
		String name = "t7-alert-" + mark;
		Long profileId = null;
		try {
			// the organization's default reports of the directory-change audit category (2) and of the mailbox access category (3)
			orgId = GatheringTestSupport.addDescribedOrg("t36" + System.nanoTime());
			long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId));
			long mailboxReportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 3", orgId));
			JSONObject params = new JSONObject().put("MODULE_NAME", "audit").put("ALERT_PROFILE_ID", "0").put("ALERT_PROFILE_NAME", name).put("DESCRIPTION", "t7")
					.put("ALERT_PROFILE_TYPE", 2).put("IS_ENABLED", true).put("IS_MAIL_ENABLED", true).put("MAIL_SUBJECT", "Audit alert")
					.put("MSG_MACRO", "<b>%EVENT%</b>").put("MAIL_IDS", new JSONArray().put("sec@example.test").put("ops@example.test"))
					.put("IS_SMS_ENABLED", true).put("PHONE_NUMBERS", new JSONArray().put("+15550100"))
					.put("REPORTS", new JSONObject().put(String.valueOf(reportId), name));
			JSONObject filter = new JSONObject().put("categoryId", "").put("Rules", new JSONObject()).put("profileName", name);
			JSONObject query = new JSONObject().put("params", params.toString()).put("filter", filter.toString());

			// a profile may watch the reports of one category only: refused once, and nothing is saved
			JSONObject both = new JSONObject(params.toString()).put("REPORTS", new JSONObject().put(String.valueOf(reportId), name).put(String.valueOf(mailboxReportId), name));
			ApiSession.Reply r = new ApiSession().call("/admin/saveAlertProfile", ApiSession.params("queryParams",
					new JSONObject(query.toString()).put("params", both.toString()).toString()));
			assertEquals(r.body, "{\"status\":\"failed\"}", r.body.trim());
			assertEquals(0L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM audalertprofile WHERE alert_profile_name = ?", name)));

			r = new ApiSession().call("/admin/saveAlertProfile", ApiSession.params("queryParams", query.toString()));
			assertEquals(r.body, 200, r.code);
			assertEquals(r.body, "success", new JSONObject(r.body).getString("status"));

			Map<String, Object> row = SchedulerImpl.query("SELECT * FROM audalertprofile WHERE alert_profile_name = ?", name).get(0);
			profileId = SchedulerImpl.lng(row.get("ALERT_PROFILE_ID"));
			assertEquals(row.toString(), "audit", row.get("MODULE_NAME"));
			assertEquals(row.toString(), 2L, SchedulerImpl.lng(row.get("ALERT_PROFILE_TYPE")).longValue());
			// the message macro is stored escaped
			assertEquals("&lt;b&gt;%EVENT%&lt;/b&gt;", row.get("MSG_MACRO"));
			assertEquals("ops@example.test,sec@example.test",
					SchedulerImpl.one("SELECT string_agg(mail_id, ',' ORDER BY mail_id) FROM audalertmailids WHERE alert_profile_id = ?", profileId));
			assertEquals("+15550100", SchedulerImpl.one("SELECT phone_numbers FROM audalertmobnumbers WHERE alert_profile_id = ?", profileId));
			assertNotNull(SchedulerImpl.one("SELECT 1 FROM audalertmonitorsmap WHERE alert_profile_id = ? AND report_id = ?", profileId, reportId));
			// the audit alert profiles list shows it
			r = new ApiSession().call("/admin/getAlertProfiles", ApiSession.params("queryParams", new JSONObject().put("selectedTab", "audit").toString()));
			assertTrue(r.body, r.body.contains("\"alertName\":\"" + name + "\""));
			// the recent alerts link opens the alerts view (the Alerts Viewer report), which answers for its severity with no alerts
			r = new ApiSession().call("/admin/getRecentAlerts", ApiSession.params("queryParams", new JSONObject().put("orgId", orgId).put("tabName", "audit").toString()));
			String link = new JSONObject(r.body).getJSONArray("alertLinks").getJSONObject(1).getString("url");
			long alertsId = Long.parseLong(link.replaceFirst("^#/audit/alerts/(\\d+)\\?.*$", "$1"));
			JSONObject view = new JSONObject(new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", alertsId)
					.put("orgId", orgId).put("cvId", SchedulerImpl.lng(SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", alertsId))).put("fromIndex", 1).put("range", 25)
					.put("filterInputs", new JSONObject().put("0", new JSONObject().put("filterName", "Severity").put("relOperator", "equals").put("filterValue", "{\"2\":\"\"}")))
					.put("inputValues", new JSONObject().put("orgId", orgId).put("selectedTab", "audit").put("timeZone", "GMT").put("inputDaysWithTime", "customPeriod")
					.put("startTime", "2026-01-01 00:00").put("endTime", "2026-01-02 23:59")).toString())).body);
			assertEquals(view.toString(), 0, view.getJSONObject("REPORTDATA").getJSONArray("reportRows").length());
			assertEquals(view.toString(), 0, view.getJSONObject("tabDetails").getInt("reportRowsCount"));
		} finally {
			if (profileId != null) {
				for (String t : new String[] {"audalertmailids", "audalertmonitorsmap", "audalertmobnumbers", "audalertprofile"}) {
					SchedulerImpl.exec("DELETE FROM " + t + " WHERE alert_profile_id = ?", profileId);
				}
			}
		}
	}

	/** An alert profile on the directory changes report mails its message, its macros filled from the directory change that then arrives (behind the licence check, as RealTimeEventJobTest). */
	@Test
	public void alertMailsFilledMessage() throws Exception {
		String id = "t36" + System.nanoTime();
		try (com.calvodex.testutil.SmtpSink smtp = mailingProfile(id, 2, "%Caller User Name% changed %Object Name%")) {
			com.calvodex.erp.server.datacollection.eventlog.RealTimeEventCollector collector = com.calvodex.erp.server.datacollection.eventlog.RealTimeEventJobTest.watchDomainController(orgId);
			try {
				com.calvodex.erp.server.datacollection.eventlog.RealTimeEventJobTest.describeDirectoryChange(id);
				long end = System.currentTimeMillis() + 30000;
				while (smtp.mails.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200);
				assertEquals(smtp.mails.toString(), 1, smtp.mails.size());
				assertTrue(smtp.mails.get(0), smtp.mails.get(0).contains("ann changed CN=Sales,CN=Users,DC=" + id + ",DC=local"));
			} finally {
				collector.setTerminate(true);
				SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			}
		}
	}

	/** An alert profile on the admin audit log report mails its message, its macros filled from the admin audit entry that then arrives (behind the licence check, as PowerShellAuditJobTest). */
	@Test
	public void adminAuditAlertMailsFilledMessage() throws Exception {
		String id = "t36a" + System.nanoTime();
		try (com.calvodex.testutil.SmtpSink smtp = mailingProfile(id, 9, "%Caller User Name% ran %Cmdlet Name% on %Object Name%")) {
			try {
				com.calvodex.erp.server.datacollection.powershell.configuration.PowerShellAuditJobTest.searchAdminAudit(id, orgId);
				long end = System.currentTimeMillis() + 30000;
				while (smtp.mails.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200);
				assertTrue(smtp.mails.toString(), !smtp.mails.isEmpty() && smtp.mails.get(0).contains(id + ".local/Users/Administrator ran Set-Mailbox on " + id + ".local/Users/ann"));
			} finally {
				SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			}
		}
	}

	/** A mail sink the program's mail settings point at, and an audited organization id with, saved through the console, a mailing alert profile on its report of the category, with the message. */
	private com.calvodex.testutil.SmtpSink mailingProfile(String id, int category, String message) throws Exception {
		com.calvodex.testutil.SmtpSink smtp = new com.calvodex.testutil.SmtpSink();
		com.calvodex.ads.fw.mail.MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port())
				.put("FROM_MAIL_ID", "erp@example.test").put("CONNECTION_SECURITY_ID", 0));
		orgId = GatheringTestSupport.addAuditedOrg(id);
		long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = ?", orgId, category));
		JSONObject params = new JSONObject().put("MODULE_NAME", "audit").put("ALERT_PROFILE_ID", "0").put("ALERT_PROFILE_NAME", id).put("DESCRIPTION", id)
				.put("ALERT_PROFILE_TYPE", 2).put("IS_ENABLED", true).put("IS_MAIL_ENABLED", true).put("MAIL_SUBJECT", "Audit alert")
				.put("MSG_MACRO", message).put("MAIL_IDS", new JSONArray().put("sec@example.test"))
				.put("IS_SMS_ENABLED", false).put("REPORTS", new JSONObject().put(String.valueOf(reportId), id));
		new ApiSession().call("/admin/saveAlertProfile", ApiSession.params("queryParams", new JSONObject().put("params", params.toString())
				.put("filter", new JSONObject().put("categoryId", "").put("Rules", new JSONObject()).put("profileName", id).toString()).toString()));
		return smtp;
	}
}
