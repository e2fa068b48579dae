package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/** Audit archive (/exchange/api/json/admin/archiveRunNow, getArchiveConfiguration). */
public class ArchiveJobTest {

	/**
	 * The audit and monitor categories are offered for archiving; with none chosen, "run now" archives nothing, says so
	 * and records the run on the archive schedule.
	 */
	@Test
	public void runNowWithoutArchivedCategoriesHasNoData() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject config = new JSONObject(s.call("/admin/getArchiveConfiguration", ApiSession.params()).body);
		org.json.JSONArray groups = config.getJSONArray("archiveDataConfigList");
		assertEquals(3, groups.getJSONObject(0).getJSONArray("archiveDataList").length());
		for (int i = 0; i < groups.length(); i++)
			for (Object c : groups.getJSONObject(i).getJSONArray("archiveDataList"))
				org.junit.Assume.assumeTrue("a category is set for archiving", "disabled".equalsIgnoreCase(String.valueOf(((JSONObject) c).get("disable"))));
		ApiSession.Reply r = s.call("/admin/archiveRunNow", ApiSession.params());
		assertEquals(200, r.code);
		assertEquals("erp_admin_archive_settings_run_now_success_no_data", new JSONObject(r.body).getString("statusMessage"));
		org.junit.Assert.assertNotEquals("-", new JSONObject(r.body).getString("archiveLastRunTime"));
	}

	/** Directory changes set for archiving into a folder: saved with the folder's separator, and run now finds nothing to archive yet. */
	@Test
	public void categorySetForArchivingIsSaved() throws Exception {
		ApiSession s = new ApiSession();
		java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("archive");
		JSONObject form = new JSONObject().put("archiveDirectory", dir.toString()).put("checkBoxValue", "{2:true,3:false,5:false}").put("textBoxValue", "{2:30,3:,5:}")
				.put("retention", "-1").put("hours", "2").put("minutes", "0");
		try {
			s.call("/admin/saveArchiveConfiguration", ApiSession.params("queryParams", form.toString()));
			assertEquals(dir + java.io.File.separator, com.calvodex.erp.server.util.CommonUtil.getSymParameter("ARCHIVE_DIRECTORY"));
			assertEquals(30L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT time_period FROM audbackupdataconfig WHERE sub_category_id = 2 AND is_backup")));
			assertEquals("erp_admin_archive_settings_run_now_success_no_data", new JSONObject(s.call("/admin/archiveRunNow", ApiSession.params()).body).getString("statusMessage"));
		} finally {
			s.call("/admin/saveArchiveConfiguration", ApiSession.params("queryParams", form.put("checkBoxValue", "{2:false,3:false,5:false}").toString()));
		}
	}

	/** The audit archive page (/ArchiveAction.do, its save) with a period that is not a number answers with an error, not with the page as if saved. */
	@Test
	public void archivePageSaveOfAPeriodThatIsNotANumberFails() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("t38p" + System.nanoTime());
		try {
			com.calvodex.testutil.WebConsole browser = new com.calvodex.testutil.WebConsole();
			browser.login("admin", "admin");
			assertEquals(500, browser.post("/ArchiveAction.do", "methodToCall", "archiveAction", "action", "save", "selectedTab", "audit", "params", new JSONObject()
					.put("checkBoxValue", new JSONObject().put("3", "true")).put("textBoxValue", new JSONObject().put("3", "ninety")).put("archiveDir", "archive/").toString()).statusCode());
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Behind the licence check an admin audit entry reaches the admin audit log report of an audited organization; the split
	 * (TableArchiveTask's schedule) takes it off the report's table, "run now" archives the split part into a zip of the
	 * archive folder, taking it out of the report, the restore page lists that file, and restoring it brings the entry back.
	 */
	@Test
	public void splitDataIsArchivedAndRestored() throws Exception {
		String id = "t38" + System.nanoTime();
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg(id);
		ApiSession s = new ApiSession();
		JSONObject form = new JSONObject().put("archiveDirectory", java.nio.file.Files.createTempDirectory("archive").toString()).put("checkBoxValue", "{2:false,3:false,5:false,9:true}")
				.put("textBoxValue", "{2:,3:,5:,9:30}").put("retention", "-1").put("hours", "2").put("minutes", "0");
		try {
			java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "events.ldif"), java.util.List.of("CmdletName: Set-Mailbox", "time: 1767261600",
					"Caller: " + id + ".local/Users/Administrator", "ObjectModified: " + id + ".local/Users/ann", "OriginatingServer: EX1 (15.01.2507.006)", "CmdletParameters: Identity=ann", ""));
			// what PowerShellOrgCollector.run does for the organization once the licence check has passed
			com.calvodex.erp.server.datacollection.powershell.PowerShellOrg psOrg = com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getDataCollectionOrg(orgId);
			java.util.Map<String, String> uris = com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler.getServerNameUriMap(orgId, false, 0L, false, "audit");
			String server = uris.keySet().iterator().next();
			com.calvodex.erp.server.datacollection.powershell.PSNativeHandler.executeSearchAdminAuditCommand(server, uris.get(server), psOrg.getCredential(),
					new com.calvodex.erp.server.datacollection.powershell.PowerShellOrgCollector(psOrg).getCommand(), new String[] {(String) SchedulerImpl.one("SELECT identity FROM powershellorg WHERE org_id = ?", orgId)},
					new String[] {"ObjectModified", "CmdletName", "Caller", "Succeeded", "RunDate", "OriginatingServer", "Identity"}, new String[] {"Name", "Value"},
					new com.calvodex.erp.server.exception.NativeException(), com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getCallBackList());
			assertEquals(1, awaitRows(s, orgId, 9, 1));
			// the split waits for 500000 rows in the report's table (its ArchivePolicy's threshold): this entry stands for them
			SchedulerImpl.exec("UPDATE archivepolicy SET threshold = 0 WHERE archive_policy_id = (SELECT archive_policy_id FROM audreportconfig WHERE org_id = ? AND category_id = 9)", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.runNow("TableArchiveSchedule1");
			assertEquals(1, awaitRows(s, orgId, 9, 1));
			s.call("/admin/saveArchiveConfiguration", ApiSession.params("queryParams", form.toString()));
			assertEquals("erp_admin_archive_settings_run_now_success", new JSONObject(s.call("/admin/archiveRunNow", ApiSession.params()).body).getString("statusMessage"));
			assertEquals(0, awaitRows(s, orgId, 9, 0));
			org.json.JSONArray files = new JSONObject(s.call("/admin/getBackupDataDetails", ApiSession.params("queryParams", new JSONObject().put("selectedCategory", 9).put("startValue", 1)
					.put("rangeValue", 25).put("searchText", "").toString())).body).getJSONArray("backupList");
			JSONObject file = files.getJSONObject(files.length() - 1);
			assertEquals(file.toString(), "erp.audit.archive.restore_archived_text", file.get("STATUS"));
			s.call("/admin/loadBackupData", ApiSession.params("queryParams", new JSONObject().put("fileName", file.getString("FILE_NAME")).put("action", "load").toString()));
			assertEquals(1, awaitRows(s, orgId, 9, 1));
		} finally {
			s.call("/admin/saveArchiveConfiguration", ApiSession.params("queryParams", form.put("checkBoxValue", "{2:false,3:false,5:false,9:false}").toString()));
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Behind the licence check a directory change reaches the directory changes report of an audited organization (as in
	 * RealTimeEventJobTest); the split takes it off the report's table, and the report still shows it.
	 */
	@Test
	public void splitDirectoryChangeStaysInItsReport() throws Exception {
		String id = "t38d" + System.nanoTime();
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg(id);
		com.calvodex.erp.server.datacollection.eventlog.RealTimeEventCollector collector = com.calvodex.erp.server.datacollection.eventlog.RealTimeEventJobTest.watchDomainController(orgId);
		ApiSession s = new ApiSession();
		try {
			com.calvodex.erp.server.datacollection.eventlog.RealTimeEventJobTest.describeDirectoryChange(id);
			assertEquals(1, awaitRows(s, orgId, 2, 1));
			SchedulerImpl.exec("UPDATE archivepolicy SET threshold = 0 WHERE archive_policy_id = (SELECT archive_policy_id FROM audreportconfig WHERE org_id = ? AND category_id = 2)", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.runNow("TableArchiveSchedule1");
			assertEquals(1, awaitRows(s, orgId, 2, 1));
		} finally {
			collector.setTerminate(true);
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** The rows of the organization's report of the category (as the console asks for them), read until there are the expected many (or 30 s passed). */
	private static int awaitRows(ApiSession s, Long orgId, long category, int expected) throws Exception {
		Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = ?", orgId, category));
		int rows = -1;
		for (int i = 0; i < 60 && rows != expected; i++) {
			Thread.sleep(500);
			JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
					.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
					.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId).put("isMultipleTable", "false")).toString())).body);
			rows = data.has("REPORTDATA") ? data.getJSONObject("REPORTDATA").getJSONArray("reportRows").length() : -1;
		}
		return rows;
	}
}
