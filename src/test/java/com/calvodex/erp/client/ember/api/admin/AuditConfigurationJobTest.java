package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;

import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONObject;
import org.junit.Test;

/** Job 32: configure auditing (/exchange/api/json/admin/configureAuditing). */
public class AuditConfigurationJobTest {

	/** An organization with no audited domain controller and no Exchange server has nothing configured: failure. */
	@Test
	public void nothingToConfigureIsAFailure() throws Exception {
		long orgId = 700000 + System.nanoTime() % 90000;
		ApiSession.Reply r = new ApiSession().call("/admin/configureAuditing", ApiSession.params("queryParams", new JSONObject()
			.put("orgId", orgId).put("domains", "{}").put("exchangeServer", "{}").toString()));
		assertEquals(200, r.code);
		assertEquals("Failure", new JSONObject(r.body).getString("eSTATUS"));
	}
}
