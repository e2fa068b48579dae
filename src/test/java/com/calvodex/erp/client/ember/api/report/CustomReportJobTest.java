package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;

import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/** Job 28: building a custom report starts with /report/createreport, which answers the chosen audit category's name and input objects. */
public class CustomReportJobTest {

	@Test
	public void createReportAnswersTheCategoryNameAndItsInputObjects() throws Exception {
		// category 1 is the seeded custom-report category (content search), shown without input objects
		ApiSession.Reply r = new ApiSession().call("/report/createreport",
				ApiSession.params("JSONString", new JSONObject().put("categoryId", "1").toString()));
		assertEquals(r.body, 200, r.code);
		JSONObject body = new JSONObject(r.body);
		assertEquals(r.body, "erp.audit.audmonitor.monitor_name.mailbox_content_search_reports", body.getString("categoryName"));
		assertEquals(r.body, 0, body.getJSONArray("inputObjects").length());
	}
}
