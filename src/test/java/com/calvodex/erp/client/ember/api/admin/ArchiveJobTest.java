package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/** Job 38: audit archive (/exchange/api/json/admin/archiveRunNow, getArchiveConfiguration). */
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
}
