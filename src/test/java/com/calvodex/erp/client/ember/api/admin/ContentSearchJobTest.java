package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 29: /admin/saveFilter refuses a content search profile whose name (in any case) is taken by a live profile of the
 * content search category, and creates nothing for it.
 */
public class ContentSearchJobTest {

	@Test
	public void saveFilterRefusesATakenProfileName() throws Exception {
		String name = "t11-cs-" + System.nanoTime();
		Long reportId = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO reports (report_name, title, task_dependency) VALUES (?, ?, 'Custom') RETURNING report_id", name, name));
		Long configId = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO audreportconfig (report_id, category_id, deleted, org_id) VALUES (?, 1, false, 1) RETURNING report_config_id", reportId));
		try {
			JSONObject filter = new JSONObject().put("Rules", new JSONObject()).put("profileName", name).put("operator", "AND");
			JSONObject details = new JSONObject().put("orgId", 1L).put("monitorName", name.toUpperCase()).put("filter", filter.toString());
			ApiSession.Reply r = new ApiSession().call("/admin/saveFilter", ApiSession.params("REQUEST_DETAILS", details.toString()));
			assertEquals(r.body, 200, r.code);
			assertEquals(r.body, true, new JSONObject(r.body).getBoolean("isDuplicate"));
			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM reports WHERE lower(report_name) = lower(?)", name)).longValue());
			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM audreportconfig WHERE category_id = 1 AND deleted = false AND report_id IN (SELECT report_id FROM reports WHERE lower(report_name) = lower(?))", name)).longValue());
		} finally {
			SchedulerImpl.exec("DELETE FROM audreportconfig WHERE report_config_id = ?", configId);
			SchedulerImpl.exec("DELETE FROM reports WHERE report_id = ?", reportId);
		}
	}

	/** A profile with a subject regex rule saves, and its rule reads back. */
	@Test
	public void saveFilterKeepsASubjectRegexRule() throws Exception {
		String name = "t29-cs-" + System.nanoTime();
		String id = "t" + System.nanoTime();
		// a described organization, added as the console adds it (its first Essential Data Gathering runs at once)
		System.setProperty("nativehost.org", com.calvodex.erp.server.scheduler.GatheringTestSupport.describeOrg(id).toString());
		com.calvodex.erp.server.util.OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id);
		Long orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
		try {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
			JSONObject rule = new JSONObject().put("VARIABLE_ID", "290").put("REL_OPERATOR", "17").put("VALUE_TEXT", "^Budget.*").put("RULE_INDEX", 1);
			JSONObject filter = new JSONObject().put("Rules", new JSONObject().put("0", rule)).put("profileName", name).put("operator", "1");
			JSONObject details = new JSONObject().put("orgId", orgId).put("monitorName", name).put("filter", filter.toString())
					.put("contentMbxSelectedList", new JSONObject().put("mailbox", new JSONObject().put(String.valueOf(SchedulerImpl.one(
							"SELECT mailbox_id FROM mailbox WHERE org_id = ? AND mailbox_email = ?", orgId, "ann@" + id + ".local")), "Ann").toString()).toString())
					.put("taskschedule", new JSONObject().put("monitorname", name).put("orgid", orgId).put("scheduleType", "Daily").put("hours", 0).put("minutes", 1).toString());
			ApiSession s = new ApiSession();
			ApiSession.Reply r = s.call("/admin/saveFilter", ApiSession.params("REQUEST_DETAILS", details.toString()));
			assertEquals(r.body, true, new JSONObject(r.body).getBoolean("result"));
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ?", name));
			assertEquals("^Budget.*", SchedulerImpl.one("SELECT r.value FROM audrule r JOIN audgroup g ON g.group_id = r.group_id"
					+ " JOIN audcontentactionsmap m ON m.action_id = g.action_id WHERE m.report_id = ? AND r.variable_id = 290 AND r.operator = 17", reportId));
			// its gathering schedule (Ann's mailbox) runs through the task engine
			Long configId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM audreportconfig WHERE report_id = ?", reportId));
			assertEquals("SUCCESS", String.valueOf(com.calvodex.erp.server.scheduler.GatheringTestSupport.runNow(name + "_custom_" + configId).get("TASK_EXECUTION_STATUS")));
		} finally {
			for (java.util.Map<String, Object> m : SchedulerImpl.query("SELECT action_id FROM audcontentactionsmap WHERE report_id IN (SELECT report_id FROM reports WHERE report_name = ?)", name)) {
				SchedulerImpl.exec("DELETE FROM audcontentactionsmap WHERE action_id = ?", m.get("ACTION_ID"));
				SchedulerImpl.exec("DELETE FROM audrule WHERE group_id IN (SELECT group_id FROM audgroup WHERE action_id = ?)", m.get("ACTION_ID"));
				SchedulerImpl.exec("DELETE FROM audgroup WHERE action_id = ?", m.get("ACTION_ID"));
				SchedulerImpl.exec("DELETE FROM audaction WHERE action_id = ?", m.get("ACTION_ID"));
			}
			System.clearProperty("nativehost.org");
			for (String t : new String[] {"mailbox", "privatestoreserverMap", "privatestores", "pssessioninfo", "servers", "routinggroups", "administrativegroups", "organizationsummary"}) {
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE " + (t.equals("privatestoreserverMap") || t.equals("pssessioninfo")
						? "server_id IN (SELECT server_id FROM servers WHERE org_id = ?)" : "org_id = ?"), orgId);
			}
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropOrg(orgId);
		}
	}
}
