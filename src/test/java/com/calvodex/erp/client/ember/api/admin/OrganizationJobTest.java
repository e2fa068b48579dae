package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.util.CommonUtil;
import org.json.JSONObject;
import org.junit.Test;

/** Job 7: adding an Exchange organization (/admin/addOrUpdateOrg). No global catalog answers here. */
public class OrganizationJobTest {

	@Test
	public void unreachableGlobalCatalogIsRefused() throws Exception {
		String gc = "gc" + System.nanoTime() + ".t1.invalid";
		ApiSession s = new ApiSession();
		ApiSession.Reply r = s.call("/admin/addOrUpdateOrg", ApiSession.params("params", new JSONObject().put("operation", "Add")
			.put("gcName", gc).put("userName", "CORP\\administrator").put("pwd", "secret").put("isLDAPSEnabled", false).toString()));
		assertEquals(200, r.code);
		JSONObject reply = new JSONObject(r.body);
		assertTrue(r.body, reply.optString("errorMessage").length() > 0);
		assertFalse(reply.has("statusMessage"));
		assertEquals("", reply.getString("password"));
		assertTrue(CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), gc, 0)).isEmpty());
	}

	/** A global catalog the directory does not describe, or credentials of no described domain, are refused. */
	@Test
	public void undescribedGlobalCatalogOrDomainIsRefused() throws Exception {
		String id = "t" + System.nanoTime();
		System.setProperty("nativehost.org", com.calvodex.erp.server.scheduler.GatheringTestSupport.describeOrg(id).toString());
		try {
			for (String[] gcUser : new String[][] {{"dc9." + id + ".local", id + "\\adm"}, {"localhost", "OTHER\\adm"}}) {
				ApiSession.Reply r = new ApiSession().call("/admin/addOrUpdateOrg", ApiSession.params("params", new JSONObject().put("operation", "Add")
					.put("gcName", gcUser[0]).put("userName", gcUser[1]).put("pwd", "secret").put("isLDAPSEnabled", false).toString()));
				JSONObject reply = new JSONObject(r.body);
				assertTrue(r.body, reply.optString("errorMessage").length() > 0);
				assertFalse(reply.has("statusMessage"));
			}
			assertTrue(CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_GUID"), id + "-org", 0)).isEmpty());
		} finally {
			System.clearProperty("nativehost.org");
		}
	}
}
