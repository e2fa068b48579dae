/*
 * Tests the admin API's organization add against global catalogs that cannot be reached or are not
 * described, and checks that a refused add stores no Organizations row. Two tests describe an
 * organization through the nativehost.org system property, which holds the path from
 * GatheringTestSupport.describeOrg; it is cleared in finally so it does not reach other tests. The
 * last test adds a described organization through the console and then enables NTLM single sign-on
 * for its domain, undoing the SSO settings and the organization afterwards.
 */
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

/** Adding an Exchange organization (/admin/addOrUpdateOrg). No global catalog answers here. */
public class OrganizationJobTest {

	@Test
	public void unreachableGlobalCatalogIsRefused() throws Exception {
		// The .invalid top-level name is reserved and never resolves, and nanoTime keeps the name
		// unique.
		String gc = "gc" + System.nanoTime() + ".t1.invalid";
		ApiSession s = new ApiSession();
		ApiSession.Reply r = s.call("/admin/addOrUpdateOrg", ApiSession.params("params", new JSONObject().put("operation", "Add")
			.put("gcName", gc).put("userName", "CORP\\administrator").put("pwd", "secret").put("isLDAPSEnabled", false).toString()));
		// A refusal still comes with HTTP 200; the error is in the body.
		assertEquals(200, r.code);
		JSONObject reply = new JSONObject(r.body);
		assertTrue(r.body, reply.optString("errorMessage").length() > 0);
		assertFalse(reply.has("statusMessage"));
		// The reply echoes an empty password field.
		assertEquals("", reply.getString("password"));
		assertTrue(CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "GLOBAL_CATALOG"), gc, 0)).isEmpty());
	}

	/** A global catalog the directory does not describe, or credentials of no described domain, are refused. */
	@Test
	public void undescribedGlobalCatalogOrDomainIsRefused() throws Exception {
		String id = "t" + System.nanoTime();
		System.setProperty("nativehost.org", com.calvodex.erp.server.scheduler.GatheringTestSupport.describeOrg(id).toString());
		try {
			// First pair: a host under the described domain that the description does not list;
			// second pair: localhost with a domain that is not described.
			for (String[] gcUser : new String[][] {{"dc9." + id + ".local", id + "\\adm"}, {"localhost", "OTHER\\adm"}}) {
				ApiSession.Reply r = new ApiSession().call("/admin/addOrUpdateOrg", ApiSession.params("params", new JSONObject().put("operation", "Add")
					.put("gcName", gcUser[0]).put("userName", gcUser[1]).put("pwd", "secret").put("isLDAPSEnabled", false).toString()));
				JSONObject reply = new JSONObject(r.body);
				assertTrue(r.body, reply.optString("errorMessage").length() > 0);
				assertFalse(reply.has("statusMessage"));
			}
			// describeOrg's organization GUID is the id followed by -org, and no row with it may
			// exist.
			assertTrue(CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_GUID"), id + "-org", 0)).isEmpty());
		} finally {
			System.clearProperty("nativehost.org");
		}
	}

	/**
	 * An organization added in the console hands its domain to the framework's domain configuration
	 * (the DB sync publishes its Domains row as DomainConfiguration), so NTLM can then be enabled for that domain.
	 */
	@Test
	public void addedOrganizationsDomainLetsNtlmBeEnabled() throws Exception {
		String id = "t" + System.nanoTime();
		System.setProperty("nativehost.org", com.calvodex.erp.server.scheduler.GatheringTestSupport.describeOrg(id).toString());
		Long orgId = null;
		com.calvodex.testutil.WebConsole web = new com.calvodex.testutil.WebConsole();
		try {
			web.login("admin", "admin");
			// Posts to the console's JSON endpoint, with the flat domain name in upper case.
			String added = web.post("/exchange/api/json/admin/addOrUpdateOrg", "params", new JSONObject().put("operation", "Add").put("gcName", "localhost")
				.put("userName", id.toUpperCase() + "\\adm").put("pwd", "secret").put("isLDAPSEnabled", false).toString()).body();
			assertTrue(added, added.contains("statusMessage"));
			// Found by the described GUID and kept in orgId so finally can drop it.
			orgId = (Long) CommonUtil.getPersistence().get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_GUID"), id + "-org", 0)).getFirstValue("Organizations", "ORG_ID");
			String domain = (String) CommonUtil.getPersistence().get("Domains", new Criteria(Column.getColumn("Domains", "ORG_ID"), orgId, 0)).getFirstValue("Domains", "DOMAIN_NAME");
			// The framework's domain details must show the flat name taken from the added
			// organization's domain.
			assertEquals(id.toUpperCase(), com.calvodex.ads.fw.domain.ADSDomainHandler.getDomainDetails(domain).optString("DOMAIN_FLAT_NAME"));

			String enabled = web.post("/NTLMSSOAction.do", "methodToCall", "enableSSO", "ENABLE_NTLM", "true", "ACCOUNT_NAME", "ERPSSO", "ACCOUNT_PASSWORD", "secret").body();
			assertEquals("success", enabled);
			assertTrue(com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings.checkNTLMEnabled());
			// The SSO properties are read for the default domain name.
			assertEquals("true", com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings.getSSOProperties(com.calvodex.ads.fw.domain.ADSDomainHandler.getDefaultDomainName()).get("IS_ENABLED"));
		} finally {
			// Undone in reverse order: disable NTLM, delete the SSO account row, then drop the
			// organization.
			web.post("/NTLMSSOAction.do", "methodToCall", "enableSSO", "ENABLE_NTLM", "false");
			com.adventnet.persistence.DataAccess.delete(new Criteria(Column.getColumn("ADSSSOConfig", "ACCOUNT_NAME"), "ERPSSO", 0));
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}
}
