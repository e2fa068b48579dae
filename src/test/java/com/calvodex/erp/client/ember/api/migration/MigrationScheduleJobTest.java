/*
 * Exercises the migration schedule endpoints from an organization to a tenant: a test sets the
 * orgId and tenantId fields, optionally runs match to gather the tenant's mailboxes and users and
 * pair them with source mailboxes, then saves a schedule through save and either lists it or runs
 * migrateNow. The migrateNow tests wait for the run's audit, then read MigrationObjectStatus
 * joined to the schedule's audit to check each mailbox's target, status and item counts. Each
 * test's finally block deletes the schedule through the API, removes the Migration and
 * MigrationParams rows of the source organization with raw SQL, and drops the tenant and the
 * organization.
 */
package com.calvodex.erp.client.ember.api.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Exchange to Office 365 migration schedules (/exchange/api/json/migration/...). */
public class MigrationScheduleJobTest {

	/**
	 * Runs one update on its own connection from RelationalAPI; try-with-resources closes the
	 * connection even when the update throws.
	 */
	private static void sql(String sql) throws Exception {
		try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
			c.createStatement().executeUpdate(sql);
		}
	}

	/**
	 * Set by each test before save or match is called; both read them as sourceID and targetID.
	 */
	private long orgId, tenantId;

	/**
	 * A nanoTime generation id and empty mapping array suit a schedule that is only saved and
	 * listed, never run.
	 */
	private JSONObject save(ApiSession s, String name) throws Exception {
		return save(s, name, System.nanoTime(), new JSONArray());
	}

	private JSONObject save(ApiSession s, String name, long generationID, JSONArray mappings) throws Exception {
		return save(s, name, generationID, mappings, new JSONObject());
	}

	/**
	 * params is changed in place: PASSWORD_DETAILS is added to the caller's object before it is
	 * sent as migrationParams, next to any licence or location keys already in it.
	 */
	private JSONObject save(ApiSession s, String name, long generationID, JSONArray mappings, JSONObject params) throws Exception {
		JSONObject req = new JSONObject()
			.put("scheduleProps", new JSONObject().put("SCHEDULE_NAME", name).put("scheduleFrequency", "daily").put("hours", 3).put("mins", 0))
			.put("generationID", generationID).put("selectedMappings", mappings).put("excludeFolder", new JSONArray())
			.put("selectedAttributes", new JSONArray()).put("sourceID", orgId).put("targetID", tenantId).put("migTypeID", 1)
			.put("migrationParams", params.put("PASSWORD_DETAILS", new JSONObject().put("Random", false).put("forcePasswordReset", true)));
		// The whole request travels as one JSONString parameter; a non-200 status fails here,
		// before the body is parsed.
		ApiSession.Reply r = s.call("/migration/saveMigrationSchedule", ApiSession.params("JSONString", req.toString()));
		assertEquals(200, r.code);
		return new JSONObject(r.body);
	}

	/** A saved schedule (an organization to a tenant) is listed; a second schedule with the same name is refused. */
	@Test
	public void savesScheduleAndRefusesDuplicateName() throws Exception {
		String name = "mig-" + System.nanoTime();
		orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("t" + System.nanoTime());
		com.calvodex.testutil.O365Tenant tenant = new com.calvodex.testutil.O365Tenant();
		ApiSession s = new ApiSession();
		tenantId = tenant.add(s);
		// -1 marks a schedule that was never saved, so the finally block calls
		// deleteMigrationSchedule only after a successful save.
		long scheduleId = -1;
		try {
		JSONObject saved = save(s, name);
		assertEquals(saved.toString(), "Success", saved.getString("status"));
		scheduleId = saved.getLong("scheduleID");
			// Paging starts at 1 with a range of 500, which must be large enough for the new name
			// to appear among existing schedules.
			ApiSession.Reply list = s.call("/migration/getScheduledMigrations", ApiSession.params("JSONString", new JSONObject()
				.put("sortOrder", "ASC").put("sortColumn", "MIGRATION_JOB_NAME").put("startValue", 1).put("rangeValue", 500).toString()));
			assertTrue(list.body, list.body.contains(name));
			assertTrue(list.body, new JSONObject(list.body).getJSONArray("colsList").length() > 0);
			// A second save with the same name answers status Failed with the name-exists error
			// key instead of creating a second schedule.
			JSONObject dup = save(s, name);
			assertEquals("Failed", dup.getString("status"));
			assertEquals("erp_migration_schedule_name_already_exist", dup.getString("error"));
		} finally {
			if (scheduleId > 0) s.call("/migration/deleteMigrationSchedule", ApiSession.params("JSONString", new JSONObject().put("scheduleId", scheduleId).toString()));
			// MigrationParams rows go before Migration because their subquery finds them through
			// Migration's SOURCE_ACCOUNT.
			sql("DELETE FROM MigrationParams WHERE MIGRATION_ID IN (SELECT MIGRATION_ID FROM Migration WHERE SOURCE_ACCOUNT = " + orgId + ")");
			sql("DELETE FROM Migration WHERE SOURCE_ACCOUNT = " + orgId);
			tenant.remove(s, tenantId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** The tenant's app (getRestAPIDetails), its mailboxes and users generated on the reports screen (and the mailboxes made managed, as matching takes only those), then the source mailboxes matched to them by address. */
	private JSONObject match(ApiSession s) throws Exception {
		// The tenant's app details are fetched before the reports are generated for it.
		com.calvodex.testutil.O365Call.call(new com.calvodex.o365.client.admin.Office365Settings(), "getRestAPIDetails", "O365_ACCOUNT_ID", String.valueOf(tenantId));
		for (String report : new String[] {"O365_MAILBOXES", "ALL_USERS"}) {
			// Report ids are looked up by report_name, and IS_REAL_TIME asks for the data to be
			// generated now.
			com.calvodex.testutil.O365Call.call(new com.calvodex.o365.client.reports.ReportsAction(), "generateReport", "REPORT_ID", SchedulerImpl.one("SELECT report_id FROM o365reports WHERE report_name = ?", report).toString(),
				"O365_ACCOUNT_ID", String.valueOf(tenantId), "IS_REAL_TIME", "true");
		}
		// Polls every 200 ms for up to 60 s until at least two managed tenant mailboxes are joined
		// to their users; at the deadline it stops without failing, and the later count assertions
		// catch a shortfall.
		for (long end = System.currentTimeMillis() + 60000; SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM o365mailboxes x JOIN o365users u ON u.object_id = x.ext_object_id WHERE x.o365_account_id = ? AND x.managed", tenantId)) < 2
			&& System.currentTimeMillis() < end; Thread.sleep(200)) { }
		// An empty nameSearchVal with one auto-match filter pairs sources to targets; the answer
		// carries generationID and the matched and unmatched item arrays.
		return new JSONObject(s.call("/migration/matchSearchValue", ApiSession.params("JSONString", new JSONObject().put("sourceID", orgId).put("targetID", tenantId).put("nameSearchVal", "")
			.put("autoMatchFilters", new JSONArray().put(new JSONObject().put("selectedSourceValue", "1").put("selectedTargetValue", "1"))).toString())).body);
	}

	/**
	 * migrateNow of the mailbox with no match in the tenant (the organization's Cara) creates her user in the tenant, applies the
	 * schedule's location and licence (which gives her a mailbox) and copies her items to it.
	 */
	@Test
	public void migrateNowCreatesTheUnmatchedUser() throws Exception {
		String id = "m" + System.nanoTime();
		orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg(id);
		// Appends a message entry with messageSize 2 under the unmatched user's DN; the leading
		// empty string adds a blank line so it stays separate from the entries already in the
		// file.
		java.nio.file.Files.write(java.nio.file.Paths.get(System.getProperty("nativehost.org"), "directory.ldif"), java.util.List.of("",
			"dn: CN=m1,CN=Cara,OU=Sales,DC=" + id + ",DC=local", "objectClass: message", "objectGUID: " + id + "-m1", "subject: Offer", "messageSize: 2", ""), java.nio.file.StandardOpenOption.APPEND);
		com.calvodex.testutil.O365Tenant tenant = new com.calvodex.testutil.O365Tenant();
		tenantId = tenant.add(new ApiSession());
		// A new session after tenant.add, so the session knows the new tenant.
		ApiSession s = new ApiSession();
		long scheduleId = -1;
		try {
			JSONObject match = match(s);
			assertEquals(match.toString(), 1, match.getJSONArray("totalUnMatchedItems").length());
			// The licence SKU is the tenant domain up to its first dot plus ":ENTERPRISEPACK"; for
			// example, a domain "abc.example" gives "abc:ENTERPRISEPACK".
			String sku = tenant.domain.substring(0, tenant.domain.indexOf('.')) + ":ENTERPRISEPACK";
			// The unmatched items become the schedule's mappings, and the licence and usage
			// location travel in its migration params.
			scheduleId = save(s, "mig-" + System.nanoTime(), match.getLong("generationID"), match.getJSONArray("totalUnMatchedItems"),
				new JSONObject().put("LICENSE_DETAILS", new JSONObject().put("selectedLicense", new JSONArray().put(sku))).put("USAGE_LOCATION", "US")).getLong("scheduleID");
			s.call("/migration/migrateNow", ApiSession.params("scheduleId", String.valueOf(scheduleId)));
			com.calvodex.erp.server.scheduler.GatheringTestSupport.awaitAudit(scheduleId, 120);
			// the tenant's mailboxes gathered again and the created users' mailboxes migrated: schedules the run left for later, run at their time
			for (String later : new String[] {"O365Gathering account ID =" + tenantId + " %", "UserCreationSchedule for ID=" + scheduleId + " %"}) {
				// Each follow-up schedule is found by a LIKE prefix on its name and polled for up
				// to 60 s. It is then run at once rather than waiting for its own time.
				for (long end = System.currentTimeMillis() + 60000; SchedulerImpl.one("SELECT 1 FROM schedule WHERE schedule_name LIKE ?", later) == null && System.currentTimeMillis() < end; Thread.sleep(200)) { }
				com.calvodex.erp.server.scheduler.GatheringTestSupport.runNow((String) SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_name LIKE ?", later));
			}
			java.util.List<java.util.Map<String, Object>> done = SchedulerImpl.query("SELECT o.target_object_id, st.status, st.message, st.total_items_migrated FROM MigrationObjectStatus st JOIN MigrationObjects o ON o.migration_object_id = st.migration_object_id"
				+ " JOIN schedule_audit a ON a.audit_id = st.audit_id WHERE a.schedule_id = ?", scheduleId);
			assertEquals(done.toString(), 1, done.size());
			// The target object must be the mailbox created in the tenant at the user's address,
			// so the migration wrote into the new mailbox.
			assertEquals(done.toString(), SchedulerImpl.one("SELECT object_id FROM o365mailboxes WHERE mailbox_email = ?", "cara@" + tenant.domain), done.get(0).get("TARGET_OBJECT_ID"));
			assertEquals(done.toString(), com.calvodex.erp.server.migration.MigrationConstants.SUCCESSFUL, SchedulerImpl.lng(done.get(0).get("STATUS")));
			assertEquals(done.toString(), 1L, (long) SchedulerImpl.lng(done.get(0).get("TOTAL_ITEMS_MIGRATED")));
		} finally {
			if (scheduleId > 0) s.call("/migration/deleteMigrationSchedule", ApiSession.params("JSONString", new JSONObject().put("scheduleId", scheduleId).toString()));
			sql("DELETE FROM MigrationParams WHERE MIGRATION_ID IN (SELECT MIGRATION_ID FROM Migration WHERE SOURCE_ACCOUNT = " + orgId + ")");
			sql("DELETE FROM Migration WHERE SOURCE_ACCOUNT = " + orgId);
			SchedulerImpl.exec("DELETE FROM o365mailboxes WHERE o365_account_id = ?", tenantId);
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", tenantId);
			tenant.remove(s, tenantId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * migrateNow, for an organization and a tenant added in the console whose mailboxes are matched by their address
	 * (the described organization's Ann and Bob to the tenant's ann and bob), finds each target mailbox and records each
	 * mailbox's migration result.
	 */
	@Test
	public void migrateNowFindsTheTargetMailboxes() throws Exception {
		String name = "mig-" + System.nanoTime();
		String id = "m" + System.nanoTime();
		orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg(id);
		// Two messages under one user, one in the Projects folder; their messageSize values 3 and
		// 5 sum to 8, which the last check expects as 8 * 1024 = 8192 in TOTAL_DATA_MIGRATED.
		java.nio.file.Files.write(java.nio.file.Paths.get(System.getProperty("nativehost.org"), "directory.ldif"), java.util.List.of("", // Ann's mail: the items to copy
			"dn: CN=m1,CN=Ann,CN=Users,DC=" + id + ",DC=local", "objectClass: message", "objectGUID: " + id + "-m1", "subject: Plan", "messageSize: 3", "",
			"dn: CN=m2,CN=Ann,CN=Users,DC=" + id + ",DC=local", "objectClass: message", "objectGUID: " + id + "-m2", "subject: Draft", "folderName: Projects", "messageSize: 5", ""), java.nio.file.StandardOpenOption.APPEND);
		com.calvodex.testutil.O365Tenant tenant = new com.calvodex.testutil.O365Tenant();
		tenantId = tenant.add(new ApiSession());
		ApiSession s = new ApiSession(); // signed in again: the session knows the tenant now
		long scheduleId = -1;
		try {
			JSONObject match = match(s);
			// Both source mailboxes must pair with tenant mailboxes by address, and none may be
			// left unmatched.
			assertEquals(match.toString(), 2, match.getJSONArray("totalMatchedItems").length());
			// The matched pairs for this generationID must also be listed by getSearchMapData,
			// sorted by source address.
			ApiSession.Reply map = s.call("/migration/getSearchMapData", ApiSession.params("JSONString", new JSONObject().put("sourceID", orgId).put("targetID", tenantId)
				.put("isMatched", true).put("generationID", match.getLong("generationID")).put("sortOrder", "ASC").put("sortColumn", "SOURCE_MAILBOX_EMAIL").put("startValue", 1).put("rangeValue", 500).toString()));
			assertTrue(map.body, new JSONObject(map.body).getJSONArray("colsList").length() > 0);
			scheduleId = save(s, name, match.getLong("generationID"), match.getJSONArray("totalMatchedItems")).getLong("scheduleID");
			s.call("/migration/migrateNow", ApiSession.params("scheduleId", String.valueOf(scheduleId)));
			com.calvodex.erp.server.scheduler.GatheringTestSupport.awaitAudit(scheduleId, 120);
			// ORDER BY 1 sorts the rows by source mailbox address, so get(0) is always the first
			// address alphabetically, which the following checks rely on.
			java.util.List<java.util.Map<String, Object>> done = SchedulerImpl.query("SELECT m.mailbox_email, o.target_object_id, st.status, st.message, st.total_items_migrated, st.total_data_migrated FROM MigrationObjectStatus st JOIN MigrationObjects o ON o.migration_object_id = st.migration_object_id"
				+ " JOIN Mailbox m ON m.mailbox_id = o.source_object_id JOIN schedule_audit a ON a.audit_id = st.audit_id WHERE a.schedule_id = ? ORDER BY 1", scheduleId);
			assertEquals(done.toString(), 2, done.size());
			assertEquals(done.toString(), SchedulerImpl.one("SELECT object_id FROM o365mailboxes WHERE mailbox_email = ?", "ann@" + tenant.domain), done.get(0).get("TARGET_OBJECT_ID"));
			assertEquals(done.toString(), com.calvodex.erp.server.migration.MigrationConstants.SUCCESSFUL, SchedulerImpl.lng(done.get(0).get("STATUS")));
			assertEquals(done.toString(), 2L, (long) SchedulerImpl.lng(done.get(0).get("TOTAL_ITEMS_MIGRATED")));
			assertEquals(done.toString(), 8L * 1024, (long) SchedulerImpl.lng(done.get(0).get("TOTAL_DATA_MIGRATED")));
		} finally {
			if (scheduleId > 0) s.call("/migration/deleteMigrationSchedule", ApiSession.params("JSONString", new JSONObject().put("scheduleId", scheduleId).toString()));
			sql("DELETE FROM MigrationParams WHERE MIGRATION_ID IN (SELECT MIGRATION_ID FROM Migration WHERE SOURCE_ACCOUNT = " + orgId + ")");
			sql("DELETE FROM Migration WHERE SOURCE_ACCOUNT = " + orgId);
			// The tenant's gathered mailboxes and users are deleted before the tenant itself is
			// removed.
			SchedulerImpl.exec("DELETE FROM o365mailboxes WHERE o365_account_id = ?", tenantId);
			SchedulerImpl.exec("DELETE FROM o365users WHERE o365_account_id = ?", tenantId);
			tenant.remove(s, tenantId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}
}
