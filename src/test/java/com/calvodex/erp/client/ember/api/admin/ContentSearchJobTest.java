package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A content search profile with a subject regex rule on a mailbox of the described organization saves, its gathering
 * schedule runs through the task engine and its report lists the mailbox's described mail that matches (on a host without the
 * EWS Managed API the run fails with the EWS dependency's message); /admin/saveFilter
 * refuses another profile whose name (in any case) is taken, and creates nothing for it.
 */
public class ContentSearchJobTest {

	@Test
	public void profileGathersTheMatchingMailAndRefusesATakenName() throws Exception {
		String name = "t29-cs-" + System.nanoTime();
		String id = "t" + System.nanoTime();
		// a described organization, added as the console adds it (its first Essential Data Gathering runs at once); Ann's
		// mailbox holds two mails, and the host has the EWS Managed API
		String ann = "CN=Ann,CN=Users,DC=" + id + ",DC=local";
		java.nio.file.Path dir = com.calvodex.erp.server.scheduler.GatheringTestSupport.describeEwsOrg(id, "dn: CN=m1," + ann, "objectClass: message", "objectGUID: " + id + "-m1",
				"subject: Budget Q3", "from: bob@" + id + ".local", "dateTimeReceived: 20240105100000.0Z", "", "dn: CN=m2," + ann, "objectClass: message",
				"objectGUID: " + id + "-m2", "subject: Lunch", "from: cara@" + id + ".local", "dateTimeReceived: 20240106100000.0Z", "");
		System.setProperty("nativehost.org", dir.toString());
		com.calvodex.erp.server.util.OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id);
		Long orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
		try {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
			JSONObject rule = new JSONObject().put("VARIABLE_ID", "290").put("REL_OPERATOR", "18").put("VALUE_TEXT", "^Budget.*").put("RULE_INDEX", 1);
			JSONObject filter = new JSONObject().put("Rules", new JSONObject().put("0", rule)).put("profileName", name).put("operator", "1");
			JSONObject details = new JSONObject().put("orgId", orgId).put("monitorName", name).put("filter", filter.toString())
					.put("contentMbxSelectedList", new JSONObject().put("mailbox", new JSONObject().put(String.valueOf(SchedulerImpl.one(
							"SELECT mailbox_id FROM mailbox WHERE org_id = ? AND mailbox_email = ?", orgId, "ann@" + id + ".local")), "Ann").toString()).toString())
					.put("taskschedule", new JSONObject().put("monitorname", name).put("orgid", orgId).put("scheduleType", "Daily").put("hours", 0).put("minutes", 1).toString());
			ApiSession s = new ApiSession();
			ApiSession.Reply r = s.call("/admin/saveFilter", ApiSession.params("REQUEST_DETAILS", details.toString()));
			assertEquals(r.body, true, new JSONObject(r.body).getBoolean("result"));
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ?", name));
			// the activity audit lists the profile's mailbox, and its report is not an Elasticsearch one
			assertTrue(String.valueOf(SchedulerImpl.one("SELECT additional_properties FROM erphdtactivitydetails WHERE message = ?", name)).contains("\"Ann\""));
			assertEquals(false, SchedulerImpl.one("SELECT es_enabled FROM reports WHERE report_id = ?", reportId));
			// the report's refresh in the console searches Ann's mailbox (the category's listener), and so does its gathering schedule
			// through the task engine; the report lists the mail that matches, once
			Long cvId = SchedulerImpl.lng(SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId));
			s.call("/report/generateReport", ApiSession.params("params", new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", cvId)
					.put("inputValues", new JSONObject().put("orgId", "" + orgId)).toString()));
			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM " + SchedulerImpl.one("SELECT a.tablename FROM archivepolicy a"
					+ " JOIN audreportconfig c ON c.archive_policy_id = a.archive_policy_id WHERE c.report_id = ?", reportId))).longValue());
			Long configId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM audreportconfig WHERE report_id = ?", reportId));
			assertEquals("SUCCESS", String.valueOf(com.calvodex.erp.server.scheduler.GatheringTestSupport.runNow(name + "_custom_" + configId).get("TASK_EXECUTION_STATUS")));
			JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
					.put("cvId", cvId).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId)).toString())).body);
			org.json.JSONArray rows = data.getJSONObject("REPORTDATA").getJSONArray("reportRows");
			assertEquals(data.toString(), 1, rows.length());
			assertEquals("Budget Q3", rows.getJSONObject(0).getJSONObject("SUBJECT").get("value"));
			// on a host without the EWS Managed API the schedule's run fails with the EWS dependency's message
			java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\\PowerShellVersion=5.1.14409"));
			assertEquals("erp.report.dependency_checker.ews.errormsg.not_installed",
					String.valueOf(com.calvodex.erp.server.scheduler.GatheringTestSupport.runNow(name + "_custom_" + configId).get("STATUS_MESSAGE")));
			// the same name in other case is taken
			r = s.call("/admin/saveFilter", ApiSession.params("REQUEST_DETAILS", details.put("monitorName", name.toUpperCase()).toString()));
			assertEquals(r.body, true, new JSONObject(r.body).getBoolean("isDuplicate"));
			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM reports WHERE lower(report_name) = lower(?)", name)).longValue());
		} finally {
			dropRules("SELECT report_id FROM reports WHERE report_name = ?", name);
			System.clearProperty("nativehost.org");
			for (String t : new String[] {"mailbox", "privatestoreserverMap", "privatestores", "pssessioninfo", "servers", "routinggroups", "administrativegroups", "organizationsummary"}) {
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE " + (t.equals("privatestoreserverMap") || t.equals("pssessioninfo")
						? "server_id IN (SELECT server_id FROM servers WHERE org_id = ?)" : "org_id = ?"), orgId);
			}
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropOrg(orgId);
		}
	}

	/**
	 * An added organization has its default Instant Search report (conf/erp/DefaultCustomReports.xml), which the
	 * Content Search tab's tree answers; /admin/updateInstantSearch gives it two mailboxes and a subject rule, and its refresh
	 * stores and shows only their mails that match.
	 */
	@Test
	public void instantSearchOfTheTreeStoresTheMatchingMailsOfItsMailboxes() throws Exception {
		String id = "t" + System.nanoTime();
		String dc = ",CN=Users,DC=" + id + ",DC=local";
		java.util.List<String> ldif = new java.util.ArrayList<>();
		String[][] mails = {{"Ann", "Budget Q3"}, {"Ann", "Lunch"}, {"Bob", "Budget Q4"}, {"Bob", "Party"}};
		for (int i = 0; i < mails.length; i++) {
			ldif.addAll(java.util.List.of("dn: CN=m" + i + ",CN=" + mails[i][0] + dc, "objectClass: message", "objectGUID: " + id + "-m" + i, "subject: " + mails[i][1], ""));
		}
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg(id,
				com.calvodex.erp.server.scheduler.GatheringTestSupport.describeEwsOrg(id, ldif.toArray(new String[0])));
		try {
			ApiSession s = new ApiSession();
			JSONObject tree = new JSONObject(s.call("/common/getLeftTreeList", ApiSession.params("JSONString",
					new JSONObject().put("TAB_NAME", "ContentSearch").put("selectedOrgId", orgId).toString())).body);
			Long reportId = tree.getLong("IReportId"), configId = tree.getLong("IReportConfigId");
			assertEquals(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM audreportconfig WHERE report_config_id = ? AND report_id = ?", configId, reportId)));
			assertTrue(tree.toString(), tree.getJSONArray("TREE_ROW_LIST").toString().contains("\"REPORT_ID\":" + reportId));
			JSONObject mailboxes = new JSONObject();
			for (String m : new String[] {"ann", "bob"}) {
				mailboxes.put(String.valueOf(SchedulerImpl.one("SELECT mailbox_id FROM mailbox WHERE org_id = ? AND mailbox_email = ?", orgId, m + "@" + id + ".local")), m);
			}
			JSONObject rule = new JSONObject().put("VARIABLE_ID", "290").put("REL_OPERATOR", "18").put("VALUE_TEXT", "^Budget.*").put("RULE_INDEX", 1);
			JSONObject filter = new JSONObject().put("Rules", new JSONObject().put("0", rule)).put("profileName", "Instant Search").put("operator", "1").put("categoryId", tree.get("ICategoryId"));
			JSONObject details = new JSONObject().put("orgId", orgId).put("reportId", reportId).put("monitorId", configId).put("categoryId", tree.get("ICategoryId"))
					.put("filter", filter.toString()).put("contentMbxSelectedList", new JSONObject().put("mailbox", mailboxes.toString()).toString());
			assertEquals(true, new JSONObject(s.call("/admin/updateInstantSearch", ApiSession.params("REQUEST_DETAILS", details.toString())).body).getBoolean("result"));
			Long cvId = SchedulerImpl.lng(SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId));
			JSONObject report = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", cvId).put("inputValues", new JSONObject().put("orgId", "" + orgId));
			assertEquals(true, new JSONObject(s.call("/report/generateReport", ApiSession.params("params", report.toString())).body).getBoolean("status"));
			JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", report.put("fromIndex", 1).put("range", 25)
					.put("filterInputs", new JSONObject()).toString())).body);
			org.json.JSONArray rows = data.getJSONObject("REPORTDATA").getJSONArray("reportRows");
			assertEquals(data.toString(), 2, rows.length());
			assertEquals("Budget Q3", rows.getJSONObject(0).getJSONObject("SUBJECT").get("value"));
			assertEquals("Budget Q4", rows.getJSONObject(1).getJSONObject("SUBJECT").get("value"));
		} finally {
			dropRules("SELECT report_id FROM audreportconfig WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** Removes the rule actions saved for the content search reports the query names. */
	private static void dropRules(String reports, Object param) throws Exception {
		for (java.util.Map<String, Object> m : SchedulerImpl.query("SELECT action_id FROM audcontentactionsmap WHERE report_id IN (" + reports + ")", param)) {
			SchedulerImpl.exec("DELETE FROM audcontentactionsmap WHERE action_id = ?", m.get("ACTION_ID"));
			SchedulerImpl.exec("DELETE FROM audrule WHERE group_id IN (SELECT group_id FROM audgroup WHERE action_id = ?)", m.get("ACTION_ID"));
			SchedulerImpl.exec("DELETE FROM audgroup WHERE action_id = ?", m.get("ACTION_ID"));
			SchedulerImpl.exec("DELETE FROM audaction WHERE action_id = ?", m.get("ACTION_ID"));
		}
	}
}
