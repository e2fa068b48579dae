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
}
