package com.calvodex.erp.server.datacollection.powershell.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** PowerShell (mailbox) audit collection: a server's "PowerShell Audit" schedule and its mailboxes' audit logging. */
public class PowerShellAuditJobTest {
	private final long org = 700000000L + (System.nanoTime() % 100000000L);
	private Long server;

	@After
	public void clean() throws Exception {
		for (Map<String, Object> r : SchedulerImpl.query("SELECT SCHEDULE_ID FROM PowerShellServer WHERE ORG_ID = ?", org)) {
			for (String t : new String[] {"schedule_audit", "task_input", "scheduled_task", "periodic", "schedule"})
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE schedule_id = ?", r.get("SCHEDULE_ID"));
		}
		SchedulerImpl.exec("DELETE FROM PowerShellServer WHERE ORG_ID = ?", org);
		SchedulerImpl.exec("DELETE FROM Mailbox WHERE ORG_ID = ?", org);
		SchedulerImpl.exec("DELETE FROM Organizations WHERE ORG_ID = ?", org);
		SchedulerImpl.exec("DELETE FROM Servers WHERE ORG_ID = ?", org);
	}

	private Long mailbox(String alias, boolean audited) throws Exception {
		return SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO Mailbox (ORG_ID, SERVER_ID, DELETED, MANAGED, AUDIT_LOGGING_STATUS, MAILBOX_ALIAS_NAME, MAILBOX_DN) "
				+ "VALUES (?, ?, false, true, ?, ?, ?) RETURNING MAILBOX_ID", org, server, audited, alias, "CN=" + alias + "/x,DC=t8"));
	}

	private boolean audited(Long mailbox) throws Exception {
		return (Boolean) SchedulerImpl.one("SELECT AUDIT_LOGGING_STATUS FROM Mailbox WHERE MAILBOX_ID = ?", mailbox);
	}

	/**
	 * An Exchange server gets one "PowerShell Audit" schedule (a second configuration adds none); choosing the audited mailboxes
	 * turns logging on for the chosen and off for the others (the native stand-in confirms none, the status is stored anyway); the
	 * scheduled run, with no collection server registered in this JVM (the service registers them at start), ends without a status.
	 */
	@Test
	public void serverScheduleAndMailboxAuditLogging() throws Exception {
		server = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO Servers (ORG_ID, SERVER_NAME, SERVER_VERSION, DELETED, MAILBOX_COUNT) VALUES (?, ?, '15.1', false, 2) RETURNING SERVER_ID", org, "t8-ps-" + org));
		SchedulerImpl.exec("INSERT INTO Organizations (ORG_ID, ORG_NAME, GLOBAL_CATALOG) VALUES (?, ?, 'gc.t8.test')", org, "t8-" + org);
		JSONObject servers = new JSONObject().put(String.valueOf(server), "");
		PSConfigurator.configureExchangeServer(servers, "audit");
		PSConfigurator.configureExchangeServer(servers, "audit");

		List<Map<String, Object>> ps = SchedulerImpl.query("SELECT * FROM PowerShellServer WHERE ORG_ID = ?", org);
		assertEquals(1, ps.size());
		assertEquals(server, SchedulerImpl.lng(ps.get(0).get("SERVER_ID")));
		assertEquals(0, ((Number) ps.get(0).get("IS_CONFIGURED")).intValue());
		Object sid = ps.get(0).get("SCHEDULE_ID");
		assertEquals(server + "_PowerShell_Audit", SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_id = ?", sid));
		assertEquals("PowerShell Audit", SchedulerImpl.one("SELECT t.task_name FROM scheduled_task s JOIN taskengine_task t ON t.task_id = s.task_id WHERE s.schedule_id = ?", sid));

		Long chosen = mailbox("ann", false), dropped = mailbox("bob", true);
		JSONObject reply = PSConfigurator.configureMailboxLogging(new JSONObject().put(String.valueOf(chosen), "").toString(), org, server);
		assertEquals("Success", reply.getString("status"));
		assertEquals(true, audited(chosen));
		assertEquals(false, audited(dropped));

		Long iid = SchedulerImpl.lng(SchedulerImpl.one("SELECT instance_id FROM task_input WHERE schedule_id = ?", sid));
		assertNotNull(iid);
		SchedulerImpl.getInstance().preponeTask(iid);
		long end = System.currentTimeMillis() + 30000;
		while (SchedulerImpl.one("SELECT execution_finish_time FROM task_input WHERE instance_id = ?", iid) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("PowerShell Audit did not finish");
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertEquals(null, SchedulerImpl.one("SELECT STATUS FROM PowerShellServer WHERE ORG_ID = ?", org));
	}

	/** Applying the default mailbox audit settings of an organization on the console turns audit logging on for its mailbox that has it off. */
	@Test
	public void defaultMailboxAuditSettingsReachMailboxWithLoggingOff() throws Exception {
		server = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO Servers (ORG_ID, SERVER_NAME, SERVER_VERSION, DELETED, MAILBOX_COUNT) VALUES (?, ?, '15.1', false, 1) RETURNING SERVER_ID", org, "t8-ps-" + org));
		SchedulerImpl.exec("INSERT INTO Organizations (ORG_ID, ORG_NAME, GLOBAL_CATALOG) VALUES (?, ?, 'gc.t8.test')", org, "t8-" + org);
		Long ann = mailbox("ann", false);
		String reply = new com.calvodex.erp.client.ember.api.ApiSession().call("/admin/configureMailboxOwnerLogging", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams",
				new JSONObject().put("selectedOrgId", org).put("action", "configure").toString())).body;
		assertEquals(reply, true, new JSONObject(reply).has("sSTATUS"));
		assertEquals(true, audited(ann));
	}

	/** Auditing an organization through the console turns its admin audit logging on (Set-AdminAuditLogConfig), and the admin audit page shows it configured. */
	@Test
	public void adminAuditLoggingIsConfigured() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg("t34a" + System.nanoTime());
		try {
			assertEquals(true, SchedulerImpl.one("SELECT is_configured FROM powershellorg WHERE org_id = ?", orgId));
			String page = new com.calvodex.erp.client.ember.api.ApiSession().call("/admin/getAdminAuditConfiguration", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams",
					new JSONObject().put("selectedOrgId", orgId).toString())).body;
			assertEquals(page, true, new JSONObject(page).getJSONObject("psConfiguredOrgList").toString().contains("\"IS_CONFIGURED\":true"));
		} finally {
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** Choosing Bob and Cara as bypass accounts on the console sets their logging bypass in the directory, and both are counted. */
	@Test
	public void bypassAccountsAreSet() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg("t32b" + System.nanoTime());
		try {
			JSONObject chosen = new JSONObject();
			for (Map<String, Object> r : SchedulerImpl.query("SELECT aduser_id FROM adusers WHERE org_id = ? AND deleted = false AND lower(distinguished_name) ~ '^cn=(bob|cara),'", orgId))
				chosen.put(r.get("ADUSER_ID").toString(), "");
			String reply = new com.calvodex.erp.client.ember.api.ApiSession().call("/admin/configureBypassAuditing", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams",
					new JSONObject().put("selectedOrgId", orgId).put("selectedList", chosen).put("unSelectedList", new JSONObject()).toString())).body;
			assertEquals(reply, 2, new JSONObject(reply).getInt("configuredbypassCount"));
		} finally {
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * The console audits Ann's server's mailboxes; behind the licence check the mailbox audit-log search PowerShellCollector
	 * makes for them hands the two described non-owner accesses of Ann's mailbox on, and they reach the mailbox access report.
	 */
	@Test
	public void mailboxAccessReachesReport() throws Exception {
		String id = "t34m" + System.nanoTime();
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg(id);
		try {
			Long ex1 = SchedulerImpl.lng(SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ? AND server_name = 'EX1'", orgId));
			com.calvodex.erp.client.ember.api.ApiSession s = new com.calvodex.erp.client.ember.api.ApiSession();
			s.call("/admin/configureAllMailboxes", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams", new JSONObject().put("action", "configureAll").put("serverId", ex1).toString()));
			java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "events.ldif"), List.of(
					"mailbox: ann@" + id + ".local", "time: 1767261600", "Operation: FolderBind", "LogonType: Delegate", "FolderPathName: \\Inbox", "LogonUserDisplayName: Bob", "ClientIPAddress: 10.0.0.5", "",
					"mailbox: ann@" + id + ".local", "time: 1767261660", "Operation: SendAs", "LogonType: Delegate", "FolderPathName: \\Sent Items", "LogonUserDisplayName: Bob",
					"SourceItemSubjectsList: Budget", "ClientIPAddress: 10.0.0.5", ""));
			// what PowerShellCollector.run does for the server once the licence check has passed
			com.calvodex.erp.server.datacollection.powershell.PowerShellServer server = com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getDataCollectionServer(ex1);
			java.util.ArrayList<String> upns = new java.util.ArrayList<>(), names = new java.util.ArrayList<>(), dates = new java.util.ArrayList<>();
			for (Map<String, Object> r : SchedulerImpl.query("SELECT m.mailbox_upn, m.mailbox_alias_name FROM mailbox m JOIN powershellmailbox p ON p.mailbox_id = m.mailbox_id WHERE m.server_id = ?", ex1)) {
				upns.add(r.get("MAILBOX_UPN").toString().toLowerCase());
				names.add((String) r.get("MAILBOX_ALIAS_NAME"));
				dates.add("");
			}
			String serName = com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler.getServerNameUriMap(orgId, false, 0L, false, "audit").keySet().iterator().next();
			com.calvodex.erp.server.datacollection.powershell.PSNativeHandler.executeSearchMailboxCommand(serName, com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler
					.getServerNameUriMap(orgId, false, 0L, false, "audit").get(serName), server.getCredential(), new String[upns.size()], new String[] {"Operation", "OperationResult", "LogonType",
					"FolderPathName", "ClientInfoString", "ClientIPAddress", "MailboxOwnerUPN", "OriginatingServer", "Identity", "LastAccessed", "LogonUserSid", "LogonUserDisplayName",
					"MailboxResolvedOwnerName", "SourceItemSubjectsList", "DestFolderPathName", "SourceItemFolderPathNamesList"}, upns, new com.calvodex.erp.server.exception.NativeException(),
					com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getCallBackList(), names, dates, dates, "Search-MailboxAuditLog -ShowDetails -ResultSize 250000");
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 3", orgId));
			JSONObject data = null;
			for (int i = 0; i < 60; i++) {
				Thread.sleep(500);
				data = new JSONObject(s.call("/report/getReportData", com.calvodex.erp.client.ember.api.ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
						.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
						.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId).put("isMultipleTable", "false")).toString())).body).getJSONObject("REPORTDATA");
				if (data.getJSONArray("reportRows").length() > 1) break;
			}
			assertEquals(data.toString(), 2, data.getJSONArray("reportRows").length());
			assertEquals(data.toString(), true, data.toString().contains("SendAs") && data.toString().contains("Bob"));
		} finally {
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * An audited organization (its admin audit log not yet retried); behind the licence check the admin audit-log search PowerShellOrgCollector makes hands the
	 * described Set-Mailbox run on Ann's gathered mailbox on; it reaches the admin audit log report with its caller, object and parameters, stored against her mailbox.
	 * An entry of the same search whose object is no mailbox (it keeps no mailbox id) is stored beside it.
	 */
	@Test
	public void adminAuditEntryReachesReport() throws Exception {
		String id = "t34x" + System.nanoTime();
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg(id);
		try {
			assertEquals("true", searchAdminAudit(id, orgId, "CmdletName: Set-AdminAuditLogConfig", "time: 1767261660", "Caller: " + id + ".local/Users/Administrator",
					"ObjectModified: Admin Audit Log Settings", "CmdletParameters: AdminAuditLogEnabled=True", "").get("IS_SUCCESS"));
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 9", orgId));
			com.calvodex.erp.client.ember.api.ApiSession s = new com.calvodex.erp.client.ember.api.ApiSession();
			JSONObject data = null;
			for (int i = 0; i < 60; i++) {
				Thread.sleep(500);
				data = new JSONObject(s.call("/report/getReportData", com.calvodex.erp.client.ember.api.ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
						.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
						.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId).put("isMultipleTable", "false")).toString())).body).getJSONObject("REPORTDATA");
				if (data.getJSONArray("reportRows").length() > 1) break;
			}
			assertEquals(data.toString(), 2, data.getJSONArray("reportRows").length());
			assertEquals(data.toString(), true, data.toString().contains("Set-AdminAuditLogConfig") && data.toString().contains("Set-Mailbox") && data.toString().contains("Users/Administrator") && data.toString().contains("Identity ,ProhibitSendQuota"));
			// stored against Ann's gathered mailbox: its object resolved to her (canonical name) and passed PSProcessor.checkMailboxes as MANAGED
			assertEquals(SchedulerImpl.one("SELECT mailbox_id FROM mailbox WHERE org_id = ? AND lower(canonical_name) = ?", orgId, id + ".local/users/ann").toString(), SchedulerImpl.one("SELECT mailbox_id FROM "
					+ SchedulerImpl.one("SELECT a.tablename FROM archivepolicy a JOIN audreportconfig c ON c.archive_policy_id = a.archive_policy_id WHERE c.report_id = ?", reportId) + " WHERE org_id = ? AND cmdlet_name = 'Set-Mailbox'", orgId));
		} finally {
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Organization A is audited without its Exchange servers, whose PowerShell audit is added afterwards on the console; auditing a second
	 * organization the same way hands A's servers, now configured, to PowerShell collection whatever the second organization's state.
	 */
	@Test
	public void configuredServersRegisterWhicheverOrgUpdates() throws Exception {
		Long a = null, c = null;
		try {
			a = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg("t94a" + System.nanoTime(), false);
			Long ex1 = SchedulerImpl.lng(SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ? AND server_name = 'EX1'", a));
			new com.calvodex.erp.client.ember.api.ApiSession().call("/admin/addNewServer", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams", new JSONObject()
					.put("selectedOrgId", a).put("selecedServerType", "exchangePSServer").put("serverValue", new JSONObject().put(ex1.toString(), "").toString()).toString()));
			c = com.calvodex.erp.server.scheduler.GatheringTestSupport.addAuditedOrg("t94c" + System.nanoTime(), false);
			assertNotNull(com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getDataCollectionServer(ex1));
		} finally {
			for (Long o : new Long[] {a, c}) {
				if (o == null) continue;
				SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", o);
				SchedulerImpl.exec("DELETE FROM powershellserver WHERE org_id = ?", o);
				com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(o);
			}
		}
	}

	/** Describes Administrator's Set-Mailbox run on Ann (and the more entries given) and makes the admin audit-log search PowerShellOrgCollector.run makes for the organization once the licence check has passed (its first pass, retry status "0"). */
	public static java.util.Hashtable searchAdminAudit(String id, Long orgId, String... more) throws Exception {
		assertEquals("0", com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler.getRetryStatus(orgId, "audit"));
		java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "events.ldif"), List.of("CmdletName: Set-Mailbox", "time: 1767261600",
				"Caller: " + id + ".local/Users/Administrator", "ObjectModified: " + id + ".local/Users/ann", "OriginatingServer: EX1 (15.01.2507.006)",
				"CmdletParameters: Identity=ann", "CmdletParameters: ProhibitSendQuota=2GB", ""));
		java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "events.ldif"), List.of(more), java.nio.file.StandardOpenOption.APPEND);
		com.calvodex.erp.server.datacollection.powershell.PowerShellOrg psOrg = com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getDataCollectionOrg(orgId);
		Map<String, String> uris = com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler.getServerNameUriMap(orgId, false, 0L, false, "audit");
		String serName = uris.keySet().iterator().next();
		return com.calvodex.erp.server.datacollection.powershell.PSNativeHandler.executeSearchAdminAuditCommand(serName, uris.get(serName), psOrg.getCredential(),
				new com.calvodex.erp.server.datacollection.powershell.PowerShellOrgCollector(psOrg).getCommand(), new String[] {(String) SchedulerImpl.one("SELECT identity FROM powershellorg WHERE org_id = ?", orgId)},
				new String[] {"ObjectModified", "CmdletName", "Caller", "Succeeded", "RunDate", "OriginatingServer", "Identity"}, new String[] {"Name", "Value"},
				new com.calvodex.erp.server.exception.NativeException(), com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager.getInstance().getCallBackList());
	}
}
