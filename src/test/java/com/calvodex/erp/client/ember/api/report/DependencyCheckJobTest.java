package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import com.adventnet.taskengine.internal.SchedulerImpl;
import org.json.JSONObject;
import org.junit.Test;

/** Why a report has no data (prerequisite checks), through /exchange/api/json/report/getDependencyDetails. */
public class DependencyCheckJobTest {

	private static JSONObject details(String type, String task, boolean instant, long orgId) throws Exception {
		ApiSession.Reply r = new ApiSession().call("/report/getDependencyDetails", ApiSession.params("JSONString", new JSONObject()
			.put("dependencyType", type).put("orgId", orgId).put("taskDependency", task).put("isInstant", instant).toString()));
		assertEquals(200, r.code);
		return new JSONObject(r.body).getJSONObject("dependencyDetails");
	}

	private static long newOrgId() {
		return 900000 + (System.nanoTime() % 90000);
	}

	/** A report whose gathering task was never scheduled answers with the "schedule the task" dependency (NOT_SCHEDULED). */
	@Test
	public void unscheduledTaskIsReportedAsDependency() throws Exception {
		long orgId = newOrgId();
		JSONObject d = details("POWERSHELL", "Public Folder Content", false, orgId);
		assertEquals(orgId, d.getLong("orgId"));
		assertEquals("ScheduleTask", d.optString("ScheduleTask"));
		JSONObject ex = d.getJSONObject("dependencyExceptionDetails");
		assertEquals(501, ex.getInt("type"));
		assertEquals("erp.report.dependency_checker.task_not_scheduled", ex.getString("errorMsg"));
	}

	/** Once its task has run, the check answers with the task's status instead of asking to schedule it. */
	@Test
	public void scheduledTaskAnswersWithItsStatus() throws Exception {
		String id = "t31-" + System.nanoTime();
		Long orgId = GatheringTestSupport.newOrg();
		try {
			AdScheduler.createDefaultGatheringSchedule(orgId, id, "test", "Essential Data Gathering", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""));
			GatheringTestSupport.runNow(id);
			JSONObject d = details("POWERSHELL", "Essential Data Gathering", false, orgId);
			assertTrue(d.toString(), !d.has("ScheduleTask"));
			assertEquals("PROCESSED", d.getString("taskStatus"));
			// the permission gatherings are named too once they ran
			for (String task : new String[] {"Basic Mailbox Permission", "Distribution Group Permission"}) {
				com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler.createSchedule(id + task, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""), orgId, "", "");
				GatheringTestSupport.runNow(id + task);
				d = details("POWERSHELL", task, false, orgId);
				assertTrue(d.toString(), !d.has("ScheduleTask"));
			}
		} finally {
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/**
	 * The EWS check of a described organization fails while the host's registry lacks the EWS Managed API. Its OWA check
	 * reads the IIS logging of EX2's described OWA virtual directory: logging was off, so the check turns it on and
	 * answers that data comes from now on, sets the server's IIS log path to the described log folder, and passes next time.
	 */
	@Test
	public void ewsAndOwaChecksOfADescribedOrganization() throws Exception {
		String id = "t31e" + System.nanoTime() % 100000000;
		Long orgId = GatheringTestSupport.addDescribedOrg(id);
		try {
			for (java.util.Map<String, Object> s : SchedulerImpl.query("SELECT schedule_id FROM scheduleinfo WHERE org_id = ? AND run_immediately_flag", orgId))
				GatheringTestSupport.awaitAudit(SchedulerImpl.lng(s.get("SCHEDULE_ID")), 120);
			// EX2's OWA virtual directory, described once the runs the program starts at once have ended (their OWA run may
			// meet EX2 and turn its logging on)
			java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "directory.ldif"), java.util.List.of("dn: CN=owa,CN=HTTP,CN=Protocols,CN=EX2,CN=Servers,CN=AG,CN=Administrative Groups,CN=" + id
				+ ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local", "objectClass: msExchOWAVirtualDirectory",
				"msExchMetabasePath: IIS://ex2/W3SVC/2/ROOT/owa", "LogType: 0", "LogFileDirectory: D:\\IISLogs", ""), java.nio.file.StandardOpenOption.APPEND);
			ApiSession.Reply r = new ApiSession().call("/report/checkActions", ApiSession.params("JSONString", new JSONObject()
				.put("dependencyType", "EWS").put("actionType", "checkEWS").put("orgId", orgId).toString()));
			assertEquals(r.body, "failed", new JSONObject(r.body).getString("status"));
			String owa = new JSONObject().put("dependencyType", "OWA").put("actionType", "checkCredentials").put("orgId", orgId).put("userName", id.toUpperCase() + "\\adm").put("password", "pw").toString();
			assertEquals("info", new JSONObject(new ApiSession().call("/report/checkActions", ApiSession.params("JSONString", owa)).body).getString("status"));
			assertEquals("D:\\IISLogs\\W3SVC2", SchedulerImpl.one("SELECT updated_iis_log_path FROM servers WHERE org_id = ? AND server_name = 'EX2'", orgId));
			assertEquals("success", new JSONObject(new ApiSession().call("/report/checkActions", ApiSession.params("JSONString", owa)).body).getString("status"));
		} finally {
			SchedulerImpl.exec("DELETE FROM iisserver WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
			SchedulerImpl.exec("DELETE FROM serverdependencystatus WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
			SchedulerImpl.exec("DELETE FROM credentials WHERE domain_name = ? AND credential_id <> (SELECT credential_id FROM organizations WHERE org_id = ?)", id.toUpperCase(), orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** The OWA check with a wrong password fails with the program's message for the directory search and does not save that password. */
	@Test
	public void owaCheckRefusesAWrongPassword() throws Exception {
		String id = "t31w" + System.nanoTime() % 100000000;
		java.nio.file.Path dir = GatheringTestSupport.describeOrg(id);
		java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of("dn: CN=adm,CN=Users,DC=" + id + ",DC=local", "objectClass: user",
			"sAMAccountName: adm", "userPassword: pw", ""), java.nio.file.StandardOpenOption.APPEND);
		Long orgId = GatheringTestSupport.addDescribedOrg(id, dir);
		try {
			for (java.util.Map<String, Object> s : SchedulerImpl.query("SELECT schedule_id FROM scheduleinfo WHERE org_id = ? AND run_immediately_flag", orgId))
				GatheringTestSupport.awaitAudit(SchedulerImpl.lng(s.get("SCHEDULE_ID")), 120);
			JSONObject reply = new JSONObject(new ApiSession().call("/report/checkActions", ApiSession.params("JSONString", new JSONObject().put("dependencyType", "OWA")
				.put("actionType", "checkCredentials").put("orgId", orgId).put("userName", id.toUpperCase() + "\\adm").put("password", "wrong").toString())).body);
			assertEquals(reply.toString(), "failed", reply.getString("status"));
			assertEquals("erp.report.dependency_checker.owa.insufficient_privileges", reply.getString("message"));
			assertEquals(0L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM credentials WHERE domain_name = ? AND password = 'wrong'", id.toUpperCase())).longValue());
		} finally {
			SchedulerImpl.exec("DELETE FROM serverdependencystatus WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
			SchedulerImpl.exec("DELETE FROM credentials WHERE domain_name = ? AND credential_id <> (SELECT credential_id FROM organizations WHERE org_id = ?)", id.toUpperCase(), orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** With the MAPI check failing, "execute the cmdlet" is not reported done when the shell's permission list lacks the granted right. */
	@Test
	public void mapiCmdletFailsWhenTheGrantIsNotListed() throws Exception {
		String id = "t31m" + System.nanoTime() % 100000000;
		Long orgId = GatheringTestSupport.addDescribedOrg(id);
		try {
			ApiSession s = new ApiSession();
			// adm has no mailbox, so the MAPI check fails and stays failed
			s.call("/report/checkActions", ApiSession.params("JSONString", new JSONObject().put("dependencyType", "MAPI").put("actionType", "checkCredentials")
				.put("orgId", orgId).put("userName", id.toUpperCase() + "\\adm").put("password", "pw").toString()));
			JSONObject reply = new JSONObject(s.call("/report/checkActions", ApiSession.params("JSONString", new JSONObject().put("dependencyType", "MAPI")
				.put("actionType", "executeCmdlet").put("orgId", orgId).toString())).body);
			assertEquals(reply.toString(), false, reply.optBoolean("executeCmdlet", true));
		} finally {
			SchedulerImpl.exec("DELETE FROM orgdependencystatus WHERE org_id = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** An on-demand report checks its host dependency directly; an org with no Exchange server yields no task status. */
	@Test
	public void instantReportChecksHostDependency() throws Exception {
		long orgId = newOrgId();
		JSONObject d = details("POWERSHELL", "Mailbox Account Properties", true, orgId);
		assertEquals(orgId, d.getLong("orgId"));
		assertTrue(d.toString(), !d.has("ScheduleTask"));
	}
}
