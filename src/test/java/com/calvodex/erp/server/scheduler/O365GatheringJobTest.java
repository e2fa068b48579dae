package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.migration.MigrationHandler;
import com.calvodex.testutil.O365Tenant;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A tenant added in the console is the one O365GatheringTask syncs. The schedule a migration makes for its
 * target tenant (MigrationHandler.updateO365Gathering, type 3) runs the Exchange Online O365_MAILBOXES report as the
 * default admin, which stores the described tenant's two mailboxes in O365Mailboxes; a re-sync updates them in place.
 * The Exchange console's Exchange Online report (report 100, O365ReportHandler) refreshes the tenant's mailboxes and lists them;
 * reports 101 to 103 beside it their sizes and item counts, archives and devices.
 */
public class O365GatheringJobTest {

	@Test
	public void consoleTenantsMailboxesAreSynced() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long accountId = tenant.add(s);
		Long sid = null;
		try {
			sid = MigrationHandler.updateO365Gathering(accountId, null);
			for (int run = 1; run <= 2; run++) { // the second run (a re-sync, Ann renamed meanwhile) finds the stored mailboxes and updates them
				if (run == 2) {
					java.nio.file.Path described = tenant.file;
					java.nio.file.Files.writeString(described, java.nio.file.Files.readString(described).replace("Ann Lee", "Ann Fox"));
				}
				SchedulerImpl.getInstance().preponeTask(SchedulerImpl.lng(SchedulerImpl.one("SELECT instance_id FROM task_input WHERE schedule_id = ?", sid)));
				long end = System.currentTimeMillis() + 60000;
				while (SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM o365objectreportresult WHERE report_generation_id = (SELECT max(report_generation_id)"
						+ " FROM o365reportgenerationdetails WHERE o365_account_id = ? HAVING count(*) = ?)", accountId, run)) < 2 && System.currentTimeMillis() < end) {
					Thread.sleep(200);
				}
			}
			assertEquals("SUCCESS", SchedulerImpl.one("SELECT g.status FROM o365reportgenerationdetails g JOIN o365reports r ON r.report_id = g.report_id"
					+ " WHERE g.o365_account_id = ? AND r.report_name = 'O365_MAILBOXES'", accountId));
			List<Map<String, Object>> rows = SchedulerImpl.query("SELECT mailbox_email, app_config_id FROM o365mailboxes WHERE o365_account_id = ? ORDER BY mailbox_email", accountId);
			assertEquals(rows.toString(), 2, rows.size());
			assertEquals("ann@" + tenant.domain, rows.get(0).get("MAILBOX_EMAIL"));
			assertEquals("Ann Fox", SchedulerImpl.one("SELECT mailbox_display_name FROM o365mailboxes WHERE mailbox_email = ?", "ann@" + tenant.domain));
			assertEquals("bob@" + tenant.domain, rows.get(1).get("MAILBOX_EMAIL"));
			assertEquals(accountId, SchedulerImpl.lng(rows.get(0).get("APP_CONFIG_ID")));
		} finally {
			SchedulerImpl.exec("DELETE FROM o365mailboxes WHERE o365_account_id = ?", accountId);
			SchedulerImpl.exec("DELETE FROM o365reportgenerationdetails WHERE o365_account_id = ?", accountId);
			if (sid != null) {
				SchedulerImpl.exec("DELETE FROM migrationscheduledependency WHERE schedule_id = ?", sid);
				SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", sid);
			}
			tenant.remove(s, accountId);
		}
	}

	@Test
	public void consoleRefreshesAndListsTheTenantsMailboxes() throws Exception {
		O365Tenant tenant = new O365Tenant();
		ApiSession s = new ApiSession();
		Long accountId = tenant.add(s);
		try {
			String input = new JSONObject().put("orgId", "0").put("accountId", accountId.toString()).toString();
			JSONObject refreshed = new JSONObject(s.call("/report/generateReport", ApiSession.params("params", "{\"reportId\":100,\"orgId\":0,\"cvId\":100,\"inputValues\":" + input + "}")).body);
			assertTrue(refreshed.toString(), refreshed.getBoolean("status"));
			JSONObject req = new JSONObject().put("reportId", 100).put("orgId", 0).put("cvId", 100).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject())
					.put("sortColumn", "MAILBOX_DISPLAY_NAME").put("sortOrder", "ASC").put("inputValues", new JSONObject(input));
			String rows = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
			assertTrue(rows, rows.contains("ann@" + tenant.domain) && rows.contains("Bob Ray"));
			// beside it, the sizes, archives and devices of the stored mailboxes; none for a tenant id that does not exist
			String[] expected = {"3145728", "42", "1048576", "7", "In-Place Archive - Ann Lee", "2097152", "iPhone 15"};
			for (long id : new long[] {accountId, accountId + 1000}) {
				String shown = "";
				for (int report = 101; report <= 103; report++) {
					input = new JSONObject().put("orgId", "0").put("accountId", String.valueOf(id)).toString();
					s.call("/report/generateReport", ApiSession.params("params", "{\"reportId\":" + report + ",\"orgId\":0,\"cvId\":" + report + ",\"inputValues\":" + input + "}"));
					req.put("reportId", report).put("cvId", report).put("inputValues", new JSONObject(input)).remove("sortColumn");
					shown += new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows");
				}
				for (String e : expected) assertEquals(shown, id == accountId, shown.contains("\"value\":\"" + e + "\""));
			}
		} finally {
			SchedulerImpl.exec("DELETE FROM o365mailboxes WHERE app_config_id = ?", accountId);
			tenant.remove(s, accountId);
		}
	}
}
