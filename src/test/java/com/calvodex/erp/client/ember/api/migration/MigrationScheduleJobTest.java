package com.calvodex.erp.client.ember.api.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.erp.client.ember.api.ApiSession;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 45: Exchange to Office 365 migration schedules (/exchange/api/json/migration/...). */
public class MigrationScheduleJobTest {

	private static long insert(String sql) throws Exception {
		try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
			java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static void sql(String sql) throws Exception {
		try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection()) {
			c.createStatement().executeUpdate(sql);
		}
	}

	private long orgId, tenantId;

	private JSONObject save(ApiSession s, String name) throws Exception {
		JSONObject req = new JSONObject()
			.put("scheduleProps", new JSONObject().put("SCHEDULE_NAME", name).put("scheduleFrequency", "daily").put("hours", 3).put("mins", 0))
			.put("generationID", System.nanoTime()).put("selectedMappings", new JSONArray()).put("excludeFolder", new JSONArray())
			.put("selectedAttributes", new JSONArray()).put("sourceID", orgId).put("targetID", tenantId).put("migTypeID", 1)
			.put("migrationParams", new JSONObject().put("PASSWORD_DETAILS", new JSONObject().put("Random", false).put("forcePasswordReset", true)));
		ApiSession.Reply r = s.call("/migration/saveMigrationSchedule", ApiSession.params("JSONString", req.toString()));
		assertEquals(200, r.code);
		return new JSONObject(r.body);
	}

	/** A saved schedule (an organization to a tenant) is listed; a second schedule with the same name is refused. */
	@Test
	public void savesScheduleAndRefusesDuplicateName() throws Exception {
		String name = "mig-" + System.nanoTime();
		orgId = insert("INSERT INTO Organizations (ORG_NAME, DISPLAY_NAME, ORG_GUID) VALUES ('" + name + ".local', '" + name + "', '" + name + "') RETURNING ORG_ID");
		com.calvodex.testutil.O365Tenant tenant = new com.calvodex.testutil.O365Tenant();
		ApiSession s = new ApiSession();
		tenantId = tenant.add(s);
		long scheduleId = -1;
		try {
		JSONObject saved = save(s, name);
		assertEquals(saved.toString(), "Success", saved.getString("status"));
		scheduleId = saved.getLong("scheduleID");
			ApiSession.Reply list = s.call("/migration/getScheduledMigrations", ApiSession.params("JSONString", new JSONObject()
				.put("sortOrder", "ASC").put("sortColumn", "MIGRATION_JOB_NAME").put("startValue", 1).put("rangeValue", 500).toString()));
			assertTrue(list.body, list.body.contains(name));
			JSONObject dup = save(s, name);
			assertEquals("Failed", dup.getString("status"));
			assertEquals("erp_migration_schedule_name_already_exist", dup.getString("error"));
		} finally {
			if (scheduleId > 0) s.call("/migration/deleteMigrationSchedule", ApiSession.params("JSONString", new JSONObject().put("scheduleId", scheduleId).toString()));
			sql("DELETE FROM MigrationParams WHERE MIGRATION_ID IN (SELECT MIGRATION_ID FROM Migration WHERE SOURCE_ACCOUNT = " + orgId + ")");
			sql("DELETE FROM Migration WHERE SOURCE_ACCOUNT = " + orgId);
			sql("DELETE FROM Organizations WHERE ORG_ID = " + orgId);
			tenant.remove(s, tenantId);
		}
	}

	/** migrateNow runs the saved schedule's task (the migration type's handler) against a tenant added in the console. */
	@Test
	public void migrateNowRunsTheScheduleForAConsoleTenant() throws Exception {
		String name = "mig-" + System.nanoTime();
		orgId = insert("INSERT INTO Organizations (ORG_NAME, DISPLAY_NAME, ORG_GUID) VALUES ('" + name + ".local', '" + name + "', '" + name + "') RETURNING ORG_ID");
		com.calvodex.testutil.O365Tenant tenant = new com.calvodex.testutil.O365Tenant();
		ApiSession s = new ApiSession();
		tenantId = tenant.add(s);
		long scheduleId = -1;
		try {
			String app = com.calvodex.testutil.O365Call.call(new com.calvodex.o365.client.admin.Office365Settings(), "getRestAPIDetails", "O365_ACCOUNT_ID", String.valueOf(tenantId));
			assertTrue(app, new JSONObject(app).getBoolean("IS_NEW_APP"));
			scheduleId = save(s, name).getLong("scheduleID");
			ApiSession.Reply now = s.call("/migration/migrateNow", ApiSession.params("scheduleId", String.valueOf(scheduleId)));
			assertEquals(now.body, true, new JSONObject(now.body).getBoolean("status"));
			Object status = null;
			for (long end = System.currentTimeMillis() + 60000; (status == null || "PROCESSING".equals(status)) && System.currentTimeMillis() < end; Thread.sleep(200)) {
				status = com.adventnet.taskengine.internal.SchedulerImpl.one("SELECT task_execution_status FROM schedule_audit WHERE schedule_id = ?", scheduleId);
			}
			assertEquals(com.adventnet.taskengine.internal.SchedulerImpl.query("SELECT * FROM schedule_audit WHERE schedule_id = ?", scheduleId).toString(), "SUCCESS", status);
			// the target tenant's app registration (made through the console above) lets the run get past its initialisation
			Object step = com.adventnet.taskengine.internal.SchedulerImpl.one("SELECT m.message FROM MigrationAudit m JOIN schedule_audit a ON a.audit_id = m.audit_id WHERE a.schedule_id = ?", scheduleId);
			assertTrue(String.valueOf(step), step != null && !"erp.migration.failed_initialize_migration".equals(step));
		} finally {
			if (scheduleId > 0) s.call("/migration/deleteMigrationSchedule", ApiSession.params("JSONString", new JSONObject().put("scheduleId", scheduleId).toString()));
			sql("DELETE FROM MigrationParams WHERE MIGRATION_ID IN (SELECT MIGRATION_ID FROM Migration WHERE SOURCE_ACCOUNT = " + orgId + ")");
			sql("DELETE FROM Migration WHERE SOURCE_ACCOUNT = " + orgId);
			sql("DELETE FROM Organizations WHERE ORG_ID = " + orgId);
			tenant.remove(s, tenantId);
		}
	}
}
