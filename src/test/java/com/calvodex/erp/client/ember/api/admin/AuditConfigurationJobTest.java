/*
 * Exercises the configureAuditing and configureDataCollection admin endpoints through ApiSession
 * and checks the rows they leave in the database. The failure case posts a clock-made org id with
 * empty domain and server maps. The other two tests describe an organization in an LDIF folder
 * named by the nativehost.org system property, add it with OrgSettingsUtil and wait for its first
 * gathering. They then read the gathered domain, controller and server ids back by SQL and post
 * them as JSON string maps keyed by id. Each finally block deletes the rows the organization
 * produced before dropping the organization itself.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

/** Configure auditing (/exchange/api/json/admin/configureAuditing). */
public class AuditConfigurationJobTest {

	/** An organization with no audited domain controller and no Exchange server has nothing configured: failure. */
	@Test
	public void nothingToConfigureIsAFailure() throws Exception {
		// The id comes from the clock, so no organization row is likely to exist for it; the
		// remainder keeps it within 90000 of 700000.
		long orgId = 700000 + System.nanoTime() % 90000;
		// The domains and exchangeServer values are JSON strings nested inside queryParams; here
		// both are the empty object, so nothing is selected.
		ApiSession.Reply r = new ApiSession().call("/admin/configureAuditing", ApiSession.params("queryParams", new JSONObject()
			.put("orgId", orgId).put("domains", "{}").put("exchangeServer", "{}").toString()));
		// The endpoint still answers HTTP 200, so the outcome is read from the body's eSTATUS
		// field and not from the status code.
		assertEquals(200, r.code);
		assertEquals("Failure", new JSONObject(r.body).getString("eSTATUS"));
	}

	/**
	 * A new organization gets its default audit reports, its Instant Search and health monitors at its first gathering; auditing its
	 * described domain sets the domain's audit policy and SACL, and data collection then sets up its domain controller.
	 */
	@Test
	public void describedDomainIsAudited() throws Exception {
		// Starts the framework before any persistence or scheduler call in this test.
		com.adventnet.mfw.Starter.initialize();
		// The prefix plus nanoTime makes the org GUID, domain name and DNS names unique per run,
		// so rows left by earlier runs cannot match these queries.
		String id = "t25" + System.nanoTime();
		// Distinguished name of the administrative group under the org container; it is reused as
		// the parent of the EX1 server entry.
		String ag = "CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local";
		Path dir = Files.createTempDirectory("org");
		// Five LDIF entries, separated by blank lines: the Exchange organization container (its
		// objectGUID id-org is what the org lookup below matches), the domain, the domain
		// controller DC1, the administrative group and the Exchange server EX1.
		Files.writeString(dir.resolve("directory.ldif"), String.join("\n",
				"dn: CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local",
				"objectClass: msExchOrganizationContainer", "objectGUID: " + id + "-org", "cn: " + id, "",
				"dn: DC=" + id + ",DC=local", "objectClass: domainDNS", "netBiosName: " + id.toUpperCase(), "",
				"dn: CN=DC1,OU=Domain Controllers,DC=" + id + ",DC=local", "objectClass: computer", "cn: DC1",
				"dNSHostName: dc1." + id + ".local", "userAccountControl: 532480", "",
				"dn: " + ag, "objectClass: msExchAdminGroup", "objectGUID: " + id + "-ag", "cn: AG", "",
				"dn: CN=EX1,CN=Servers," + ag, "objectClass: msExchExchangeServer", "objectGUID: " + id + "-ex1", "cn: EX1",
				"serialNumber: 15.1", "msExchCurrentServerRoles: 16439", ""));
		// The described folder is found through this property; it is cleared in finally so later
		// tests do not read this organization.
		System.setProperty("nativehost.org", dir.toString());
		Long orgId = null;
		try {
			// addOrganization returns null when the organization is added.
			assertNull(OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id));
			orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
			// The lowest schedule id of the organization is taken as its first gathering, which is
			// awaited with a limit of 60.
			GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
			// string_agg joins the category ids in ascending order, so this one string fixes both
			// the set of default report categories and their order; a missing or extra category
			// changes it.
			assertEquals("1,2,3,5,6,9,10", SchedulerImpl.one("SELECT string_agg(category_id::text, ',' ORDER BY category_id) FROM audreportconfig WHERE org_id = ?", orgId));
			assertEquals(false, SchedulerImpl.one("SELECT monitor_enabled FROM erpmonitorconfiguration WHERE org_id = ?", orgId));
			Long domainId = SchedulerImpl.lng(SchedulerImpl.one("SELECT domain_id FROM domains WHERE org_id = ?", orgId));
			Long dcId = SchedulerImpl.lng(SchedulerImpl.one("SELECT domain_controller_id FROM domaincontroller WHERE domain_id = ?", domainId));

			// Only the one domain is selected, as a map such as {"123":""} serialized to a string;
			// exchangeServer stays empty, so no server is configured.
			JSONObject query = new JSONObject().put("orgId", orgId).put("domains", new JSONObject().put(domainId.toString(), "").toString()).put("exchangeServer", "{}");
			ApiSession s = new ApiSession();
			// A successful reply carries its outcome under "status", not under the "eSTATUS" key
			// of the failure reply.
			assertEquals("Success", new JSONObject(s.call("/admin/configureAuditing", ApiSession.params("queryParams", query.toString())).body).getString("status"));
			// Rows are joined as name=value sorted by name, so exactly these two policy attributes
			// and values must be stored for the domain.
			assertEquals("AuditAccountManage=3,AuditDSAccess=3", SchedulerImpl.one(
					"SELECT string_agg(attribute_name || '=' || attribute_value, ',' ORDER BY attribute_name) FROM auditpolicy WHERE domain_id = ?", domainId));
			assertEquals("Everyone", SchedulerImpl.one("SELECT security_principal_name FROM saclstatus WHERE domain_id = ? AND status", domainId));

			// The same query is posted, so data collection works on the same selected domain.
			assertEquals("Success", new JSONObject(s.call("/admin/configureDataCollection", ApiSession.params("queryParams", query.toString())).body).getString("status"));
			List<Map<String, Object>> ev = SchedulerImpl.query("SELECT * FROM eventlogserver WHERE org_id = ? AND server_type = 'DomainController'", orgId);
			assertEquals(1, ev.size());
			// Returned row maps use upper-case column names; the single DomainController row must
			// point at the domain controller read before configuring.
			assertEquals(dcId, SchedulerImpl.lng(ev.get(0).get("SERVER_ID")));
			assertEquals(true, ev.get(0).get("ADMIN_STATUS"));
		} finally {
			System.clearProperty("nativehost.org");
			if (orgId != null) {
				// Rows keyed by org_id and the domain's audit policy rows are removed before
				// dropOrg removes the organization.
				for (String t : new String[] {"eventlogserver", "audreportconfig", "erpmonitorconfiguration", "servers", "administrativegroups"}) SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
				SchedulerImpl.exec("DELETE FROM auditpolicy WHERE domain_id IN (SELECT domain_id FROM domains WHERE org_id = ?)", orgId);
				GatheringTestSupport.dropOrg(orgId);
			}
		}
	}

	/**
	 * The described organization with a second domain: auditing both domains and both Exchange servers (15.1 and 14.3)
	 * lists both domains and both configured servers in the console's audit configuration.
	 */
	@Test
	public void bothDomainsAndExchangeServersAreConfigured() throws Exception {
		String id = "t32" + System.nanoTime();
		// describeOrg returns the LDIF folder; appending a child domainDNS entry gives the
		// organization a second domain.
		Path dir = GatheringTestSupport.describeOrg(id);
		Files.write(dir.resolve("directory.ldif"), List.of("dn: DC=child,DC=" + id + ",DC=local", "objectClass: domainDNS", "netBiosName: CHILD", ""), java.nio.file.StandardOpenOption.APPEND);
		System.setProperty("nativehost.org", dir.toString());
		Long orgId = null;
		try {
			com.adventnet.mfw.Starter.initialize();
			assertNull(OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id));
			orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
			GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
			JSONObject domains = new JSONObject(), servers = new JSONObject();
			// Every gathered domain and server id becomes a key with an empty value, the shape the
			// endpoints take.
			for (Map<String, Object> r : SchedulerImpl.query("SELECT domain_id FROM domains WHERE org_id = ?", orgId)) domains.put(r.get("DOMAIN_ID").toString(), "");
			for (Map<String, Object> r : SchedulerImpl.query("SELECT server_id FROM servers WHERE org_id = ?", orgId)) servers.put(r.get("SERVER_ID").toString(), "");
			// These guard the precondition: the described organization must have gathered two
			// domains and two Exchange servers.
			assertEquals(2, domains.length());
			assertEquals(2, servers.length());
			ApiSession s = new ApiSession();
			JSONObject query = new JSONObject().put("orgId", orgId).put("domains", domains.toString()).put("exchangeServer", servers.toString());
			assertEquals("Success", new JSONObject(s.call("/admin/configureAuditing", ApiSession.params("queryParams", query.toString())).body).getString("status"));
			assertEquals("Success", new JSONObject(s.call("/admin/configureDataCollection", ApiSession.params("queryParams", query.toString())).body).getString("status"));
			// The read endpoints take the organization under selectedOrgId rather than orgId.
			JSONObject conf = new JSONObject(s.call("/admin/getAuditConfiguration", ApiSession.params("queryParams", new JSONObject().put("selectedOrgId", orgId).toString())).body);
			assertEquals(2, conf.getJSONArray("configuredExchangeServers").length());
			JSONObject dom = new JSONObject(s.call("/admin/getDomainConfiguration", ApiSession.params("queryParams",
					new JSONObject().put("selectedOrgId", orgId).put("selectedDomainId", Long.parseLong(domains.keys().next())).toString())).body);
			assertEquals(2, dom.getJSONArray("domainList").length());
		} finally {
			if (orgId != null) {
				SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
				SchedulerImpl.exec("DELETE FROM auditpolicy WHERE domain_id IN (SELECT domain_id FROM domains WHERE org_id = ?)", orgId);
			}
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}
}
