/*
 * These tests drive the custom report endpoints through ApiSession and check the results both in
 * the JSON replies and directly in the database through SchedulerImpl queries. Each test that
 * creates data builds its own organization and a monitor name made unique with System.nanoTime(),
 * and removes them in a finally block. A content search report is saved only after an Essential
 * Data Gathering schedule for the organization has been created and run. The unread mails test
 * instead describes an EWS organization through the nativehost.org system property, waits for its
 * first audit, and then runs the report's own custom schedule before reading the rows.
 */
package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.authentication.util.UserHandler;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import org.json.JSONObject;
import org.junit.Test;

/** Building a custom report starts with /report/createreport, then /report/saveMonitor saves it. */
public class CustomReportJobTest {
	/** The content search category, as the custom report page names it. */
	static Long contentSearch() throws Exception {
		// The category id is looked up by its name on each call, so the tests follow whatever id
		// the seeded data gives it.
		return SchedulerImpl.lng(SchedulerImpl.one("SELECT category_id FROM audcategories WHERE category_name = 'erp.audit.audmonitor.monitor_name.mailbox_content_search_reports'"));
	}

	@Test
	public void createReportAnswersTheCategoryNameAndItsInputObjects() throws Exception {
		// the seeded custom-report category (content search) is shown without input objects
		ApiSession.Reply r = new ApiSession().call("/report/createreport",
				ApiSession.params("JSONString", new JSONObject().put("categoryId", String.valueOf(contentSearch())).toString()));
		// With assertEquals(message, expected, actual), the reply body becomes the failure
		// message, so a failed check shows what the server answered.
		assertEquals(r.body, 200, r.code);
		JSONObject body = new JSONObject(r.body);
		assertEquals(r.body, "erp.audit.audmonitor.monitor_name.mailbox_content_search_reports", body.getString("categoryName"));
		assertEquals(r.body, 0, body.getJSONArray("inputObjects").length());
	}

	/** Once Essential Data Gathering has run, a content search custom report is saved with its own result table, view and gathering schedule, and shows. */
	@Test
	public void savedCustomReportHasItsTableAndViewAndShows() throws Exception {
		// The nanoTime suffix keeps the monitor name unique across runs, so the lookups by
		// report_name and schedule_name below match only this test's rows.
		String id = "t28-" + System.nanoTime();
		Long orgId = GatheringTestSupport.newOrg();
		try {
			// Empty task input strings are passed, and the gathering is run at once because saving
			// the content search report expects it to have run.
			AdScheduler.createDefaultGatheringSchedule(orgId, id, "test", "Essential Data Gathering", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""));
			GatheringTestSupport.runNow(id);
			ApiSession s = new ApiSession();
			// The schedule is a daily run at 0:01; it is sent as a JSON string nested inside the
			// JSONString parameter, not as a nested object.
			JSONObject schedule = new JSONObject().put("monitorname", id).put("orgid", orgId).put("scheduleType", "Daily").put("hours", 0).put("minutes", 1);
			JSONObject saved = new JSONObject(s.call("/report/saveMonitor", ApiSession.params("JSONString", new JSONObject().put("orgId", orgId)
					.put("categoryId", contentSearch()).put("monitorName", id).put("taskschedule", schedule.toString()).toString())).body);
			assertTrue(saved.toString(), saved.getBoolean("result"));
			// The task_dependency = 'Custom' filter restricts the lookup to the custom report
			// saved under this name.
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ? AND task_dependency = 'Custom'", id));
			Long cvId = SchedulerImpl.lng(SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId));
			String sql = (String) SchedulerImpl.one("SELECT sql_string FROM sqlquery WHERE cv_id = ?", cvId);
			Long configId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM audreportconfig WHERE report_id = ?", reportId));
			// The result table's name is "AllMails" followed by the category id and the config id
			// with no separator; were they 12 and 7, the view's SQL would read "FROM AllMails127
			// AllMails".
			assertTrue(sql, sql.contains("FROM AllMails" + contentSearch() + configId + " AllMails"));
			// This asks for the first page of up to 25 rows, with no filters and the organization
			// given as the only input value.
			JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId)
					.put("orgId", orgId).put("cvId", cvId).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject())
					.put("inputValues", new JSONObject().put("orgId", orgId)).toString())).body);
			// The view exposes three columns, while the row count checked next is zero at this
			// point.
			assertEquals(data.toString(), 3, data.getJSONObject("REPORTDATA").getJSONArray("columnList").length());
			assertEquals(0, data.getJSONObject("tabDetails").getInt("reportRowsCount"));
			// The gathering schedule is named monitor name + "_custom_" + config id, and exactly
			// one schedule with that name must exist.
			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM schedule WHERE schedule_name = ?", id + "_custom_" + configId)).longValue());
		} finally {
			// The organization is dropped even when an assertion fails.
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/** A technician not delegated the report's organization cannot delete the saved custom report (/report/deleteMonitor); the admin can. */
	@Test
	public void customReportOutsideTheTechniciansOrganizationsIsNotDeleted() throws Exception {
		String id = "t97r" + System.nanoTime();
		Long orgId = GatheringTestSupport.newOrg();
		try {
			AdScheduler.createDefaultGatheringSchedule(orgId, id, "test", "Essential Data Gathering", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""));
			GatheringTestSupport.runNow(id);
			ApiSession s = new ApiSession();
			JSONObject schedule = new JSONObject().put("monitorname", id).put("orgid", orgId).put("scheduleType", "Daily").put("hours", 0).put("minutes", 1);
			// The reply to this save is not checked here; the report is located by its name below.
			s.call("/report/saveMonitor", ApiSession.params("JSONString", new JSONObject().put("orgId", orgId).put("categoryId", contentSearch()).put("monitorName", id).put("taskschedule", schedule.toString()).toString()));
			// The technician gets role "1" and empty delegated organizations, forests and tenants,
			// so the new organization is outside their delegation.
			s.call("/admin/addOrUpdateUser", ApiSession.params("queryParams", new JSONObject().put("operation", "add").put("userType", "ERPUser").put("userName", id).put("password", "Tech#2024pass")
					.put("roleName", "1").put("delegatedOrganizations", new JSONObject()).put("delegatedForests", new JSONObject()).put("delegatedTenants", new JSONObject()).toString()));
			String report = new JSONObject().put("reportId", SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ?", id)).toString();
			// This second session logs in as the technician, and the refusal comes back as the
			// literal body "false".
			assertEquals("false", new ApiSession(id, "Tech#2024pass").call("/report/deleteMonitor", ApiSession.params("JSONString", report)).body);
			// The deleted flag is still false, which shows the refused call left the report in
			// place.
			assertEquals(Boolean.FALSE, SchedulerImpl.one("SELECT deleted FROM audreportconfig WHERE report_id = (SELECT report_id FROM reports WHERE report_name = ?)", id));
			// The admin session that saved the report can delete it.
			assertEquals("true", s.call("/report/deleteMonitor", ApiSession.params("JSONString", report)).body);
		} finally {
			// The technician is removed before the organization is dropped.
			UserHandler.deleteUser(UserHandler.getLoginId(id), false);
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/**
	 * A folder-wise unread mails report (category 46) on a mailbox of the described organization saves, its schedule gathers
	 * over EWS through the task engine and its report shows each described folder with its item and unread counts.
	 */
	@Test
	public void unreadMailsReportCountsTheDescribedFolders() throws Exception {
		String id = "t" + System.nanoTime();
		String ann = "CN=Ann,CN=Users,DC=" + id + ",DC=local";
		// Records are separated by empty strings. m1 is read, m2 carries no read flag, and m3 is
		// in Sent Items with no read flag; the expected Inbox=2/1 and Sent Items=1/1 show that a
		// message without folderName counts in Inbox and one without isRead counts as unread.
		java.nio.file.Path dir = GatheringTestSupport.describeEwsOrg(id, "dn: CN=m1," + ann, "objectClass: message", "subject: a", "isRead: TRUE", "",
				"dn: CN=m2," + ann, "objectClass: message", "subject: b", "", "dn: CN=m3," + ann, "objectClass: message", "subject: c", "folderName: Sent Items", "");
		// The described folder is handed over through this property, which the finally block
		// clears again.
		System.setProperty("nativehost.org", dir.toString());
		com.calvodex.erp.server.util.OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id);
		// The organization added under the guid id is stored with org_guid id + "-org".
		Long orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
		try {
			// The test waits on the organization's lowest schedule id, with a limit of 60, before
			// saving the report.
			GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
			ApiSession s = new ApiSession();
			JSONObject schedule = new JSONObject().put("monitorname", id).put("orgid", orgId).put("scheduleType", "Daily").put("hours", 0).put("minutes", 1);
			// The selected mailbox is keyed by Ann's mailbox id and sent as a JSON string inside
			// another JSON string.
			JSONObject saved = new JSONObject(s.call("/report/saveMonitor", ApiSession.params("JSONString", new JSONObject().put("orgId", orgId).put("categoryId", 46)
					.put("monitorName", id).put("taskschedule", schedule.toString()).put("contentMbxSelectedList", new JSONObject().put("mailbox", new JSONObject().put(String.valueOf(
							SchedulerImpl.one("SELECT mailbox_id FROM mailbox WHERE org_id = ? AND mailbox_email = ?", orgId, "ann@" + id + ".local")), "Ann").toString()).toString()).toString())).body);
			assertTrue(saved.toString(), saved.getBoolean("result"));
			// the custom reports page: the create page's picker offers the category, the list's filter its sub category, the list the saved report
			JSONObject picker = new JSONObject(s.call("/report/getCustomReportCategories", ApiSession.params("JSONString", new JSONObject().put("reportCatId", "11").put("orgId", orgId).toString())).body);
			// The picker's first option in its first category must be category 46.
			assertEquals(picker.toString(), 46, picker.getJSONArray("categories").getJSONObject(0).getJSONArray("option").getJSONObject(0).getLong("value"));
			// The default sub category from the defaults call is passed on as the list filter.
			String subCategory = new JSONObject(s.call("/report/getCustomReportDefaults", ApiSession.params()).body).getString("selectedCategory");
			JSONObject list = new JSONObject(s.call("/report/getCustomReportList", ApiSession.params("JSONString", new JSONObject().put("startValue", 1).put("rangeValue", 25)
					.put("selectedCategory", subCategory).put("selectedOrgId", orgId).toString())).body);
			assertEquals(list.toString(), id, list.getJSONArray("customFieldsList").getJSONObject(0).getString("REPORT_NAME"));
			assertEquals("REPORT_NAME", list.getJSONArray("customColumnMap").getJSONObject(0).getString("COLUMNNAME"));
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ?", id));
			Long configId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM audreportconfig WHERE report_id = ?", reportId));
			// The report's custom schedule, named id + "_custom_" + config id, is run directly,
			// and its task execution status must be SUCCESS.
			assertEquals("SUCCESS", String.valueOf(GatheringTestSupport.runNow(id + "_custom_" + configId).get("TASK_EXECUTION_STATUS")));
			Long cvId = SchedulerImpl.lng(SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId));
			JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
					.put("cvId", cvId).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId)).toString())).body);
			org.json.JSONArray rows = data.getJSONObject("REPORTDATA").getJSONArray("reportRows");
			assertEquals(data.toString(), 2, rows.length());
			// The TreeMap sorts the folder names, so the map's string form has a fixed order for
			// the comparison below.
			java.util.Map<String, String> counts = new java.util.TreeMap<>();
			for (int i = 0; i < rows.length(); i++) {
				// Each cell is an object holding its datum under "value"; each folder is mapped to
				// "total/unread".
				counts.put(String.valueOf(rows.getJSONObject(i).getJSONObject("FOLDER_NAME").get("value")), rows.getJSONObject(i).getJSONObject("TOTAL_ITEM_COUNT").get("value")
						+ "/" + rows.getJSONObject(i).getJSONObject("UNREAD_ITEM_COUNT").get("value"));
			}
			assertEquals("{Inbox=2/1, Sent Items=1/1}", counts.toString());
		} finally {
			// Clearing the property keeps later tests from reading this test's described folder.
			System.clearProperty("nativehost.org");
			// privatestoreserverMap and pssessioninfo are keyed by server and are deleted through
			// a subquery on servers; servers comes after them in the array, so those subqueries
			// still find the organization's server ids.
			for (String t : new String[] {"mailbox", "privatestoreserverMap", "privatestores", "pssessioninfo", "servers", "routinggroups", "administrativegroups", "organizationsummary"}) {
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE " + (t.equals("privatestoreserverMap") || t.equals("pssessioninfo")
						? "server_id IN (SELECT server_id FROM servers WHERE org_id = ?)" : "org_id = ?"), orgId);
			}
			// The organization itself is dropped last, after its dependent rows.
			GatheringTestSupport.dropOrg(orgId);
		}
	}
}
