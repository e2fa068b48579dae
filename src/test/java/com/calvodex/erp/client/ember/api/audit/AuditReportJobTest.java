package com.calvodex.erp.client.ember.api.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The directory changes (and mailbox access) audit report a new organization gets at its first gathering: its elements (/audit/getReportElements) and its view;
 *  Report Configuration (/admin/loadReportList, /monitor/getScheduledTasks) lists it and the other default reports with their status. */
public class AuditReportJobTest {
	private Long orgId;

	@After
	public void drop() throws Exception {
		GatheringTestSupport.dropDescribedOrg(orgId);
	}

	@Test
	public void defaultDirectoryChangesReportOpensWithItsView() throws Exception {
		orgId = GatheringTestSupport.addDescribedOrg("t35" + System.nanoTime());
		Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId));
		ApiSession s = new ApiSession();
		JSONObject inputs = new JSONObject().put("orgId", orgId).put("isMultipleTable", "false");
		JSONObject plain = new JSONObject(s.call("/audit/getReportElements", ApiSession.params("JSONString",
				new JSONObject().put("reportId", reportId).put("orgId", orgId).put("inputValues", inputs).toString())).body);
		assertEquals(plain.toString(), 2L, plain.getJSONObject("dependencyDetails").getLong("subCatID"));
		assertTrue(plain.toString(), plain.getJSONObject("inputParams").has("filterList"));

		// the report's own copy of the category's view, over the report's table
		Object cvId = SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId);
		ApiSession.Reply r = s.call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
				.put("cvId", cvId).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject()).put("inputValues", inputs).toString()));
		assertEquals(r.body, 200, r.code);
		JSONObject data = new JSONObject(r.body).getJSONObject("REPORTDATA");
		assertEquals(r.body, "TIME_GENERATED", data.getJSONArray("columnList").getJSONObject(0).getString("COLUMNNAME"));
		assertEquals(0, data.getJSONArray("reportRows").length());
		// the mailbox access report gets its view too
		assertTrue(SchedulerImpl.one("SELECT m.cv_id FROM reportcvmapping m JOIN audreportconfig c ON c.report_id = m.report_id WHERE c.org_id = ? AND c.category_id = 3", orgId) != null);

		// Report Configuration lists the organization's default reports with their status, beside a monitor made in the console
		s.call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t35-cpu").put("categoryId", 5).put("orgId", orgId).toString()));
		JSONArray list = new JSONObject(s.call("/admin/loadReportList", ApiSession.params("queryParams", new JSONObject().put("selectedCategory", 2).put("selectedOrgId", orgId).toString())).body).getJSONArray("monitorsList");
		assertEquals(list.toString(), "AUDIT_DC", list.getJSONObject(0).getString("DEPENDENCY"));
		list = new JSONObject(s.call("/monitor/getScheduledTasks", ApiSession.params("params", new JSONObject().put("SubCategoryIds", new JSONArray("[2,3,9,5]")).put("orgId", orgId).toString())).body).getJSONArray("monitorsList");
		assertEquals(list.toString(), 7, list.length()); // the six default reports and the console's
		for (int i = 0; i < list.length(); i++) assertTrue(list.toString(), list.getJSONObject(i).has("ERROR_MESSAGE"));
	}
}
