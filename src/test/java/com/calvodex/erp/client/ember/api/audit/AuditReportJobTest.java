package com.calvodex.erp.client.ember.api.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 35: the elements of an audit report (/audit/getReportElements): its sub-category, task dependency and filters. */
public class AuditReportJobTest {
	private final long orgId = 600000000L + System.nanoTime() % 100000000L;
	private Long reportId;

	@Before
	public void auditReport() throws Exception {
		reportId = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO reports (title, report_name, report_category_id, priority, description, is_multiple_table,"
				+ " is_input_needed, search_tag, is_statusupdater, display_type, es_enabled, sub_category_id, task_dependency)"
				+ " VALUES ('t7 audit', 't7 audit', 1, 99, 't7', false, false, 't7', false, 'TABLE', false, 42, 'AUDIT') RETURNING report_id"));
		SchedulerImpl.exec("INSERT INTO reportcvmapping (report_id, cv_id, priority, es_enabled) VALUES (?, 1, 1, false)", reportId);
		SchedulerImpl.exec("INSERT INTO erpactionvsreports (action_id, report_id) VALUES (14, ?)", reportId);
	}

	@After
	public void drop() throws Exception {
		SchedulerImpl.exec("DELETE FROM erpactionvsreports WHERE report_id = ?", reportId);
		SchedulerImpl.exec("DELETE FROM reportcvmapping WHERE report_id = ?", reportId);
		SchedulerImpl.exec("DELETE FROM reports WHERE report_id = ?", reportId);
	}

	private JSONObject elements(JSONObject req) throws Exception {
		ApiSession.Reply r = new ApiSession().call("/audit/getReportElements", ApiSession.params("JSONString", req.toString()));
		assertEquals(r.body, 200, r.code);
		return new JSONObject(r.body);
	}

	@Test
	public void reportElementsCarryTheAuditSubCategoryAndDependency() throws Exception {
		JSONObject req = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("inputValues", new JSONObject().put("orgId", orgId));
		JSONObject plain = elements(req);
		JSONObject dep = plain.getJSONObject("dependencyDetails");
		assertEquals(dep.toString(), "AUDIT", dep.getString("taskDependency"));
		assertEquals(dep.toString(), 42L, dep.getLong("subCatID"));
		assertTrue(dep.toString(), dep.getBoolean("dataCollectedOnce"));
		assertTrue(plain.toString(), plain.getJSONObject("inputParams").has("filterList"));
	}
}
