/*
 * Tests that Configurator registers an Exchange server for event-log collection and writes the
 * rows that collection needs: one EventLogServer row, one EventLog row per log, and a schedule
 * bound to the "EventLog Audit" task. The first two tests insert their own Servers row under a
 * per-instance org id, and clean() removes everything reachable from that id afterwards. The third
 * test works on an organization built by GatheringTestSupport instead. It writes an event record
 * to the native host's events.ldif and runs the OpenEventLog fetcher over each configured log, as
 * collection would. It then polls the report API until the event shows up.
 */
package com.calvodex.erp.server.datacollection.eventlog.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.datacollection.eventlog.EventLogCollectionManager;
import com.calvodex.erp.server.datacollection.eventlog.EventLogServer;
import com.calvodex.erp.server.datacollection.eventlog.ServerType;
import com.calvodex.erp.server.datacollection.eventlog.api.EventLogAPIFactory;
import com.calvodex.erp.server.datacollection.eventlog.api.dotnet.APIName;
import com.calvodex.erp.server.datacollection.eventlog.api.model.EventLogFetcher;
import com.calvodex.erp.server.datacollection.eventlog.util.EventLogServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Event-log audit collection of an Exchange server (Configurator, then the "EventLog Audit" task of its schedule). */
public class EventLogAuditJobTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own org id; clean()
	 * deletes only rows under this id.
	 */
	private final long org = 800000000L + (System.nanoTime() % 100000000L);
	/**
	 * The org id is embedded in the name, so the schedule name derived from it (name +
	 * "_EventLog_Audit") is unique per test too.
	 */
	private final String name = "t8-ex-" + org;
	private Long server;

	@After
	public void clean() throws Exception {
		// Each EventLogServer row of the org is visited first, because its SCHEDULE_ID is the only
		// link to the schedule rows that must go as well. Result maps are keyed by upper-case
		// column names even though the query uses lower case.
		for (Map<String, Object> r : SchedulerImpl.query("SELECT eventlogserver_id, schedule_id FROM EventLogServer WHERE ORG_ID = ?", org)) {
			SchedulerImpl.exec("DELETE FROM EventLog WHERE EVENTLOGSERVER_ID = ?", r.get("EVENTLOGSERVER_ID"));
			Object sid = r.get("SCHEDULE_ID");
			// The schedule row itself is deleted last, after every table that refers to it by
			// schedule_id.
			for (String t : new String[] {"schedule_audit", "task_input", "scheduled_task", "periodic", "schedule"})
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE schedule_id = ?", sid);
		}
		// These deletes come after the loop, which still needs the EventLogServer rows to find
		// their schedules.
		SchedulerImpl.exec("DELETE FROM EventLogServer WHERE ORG_ID = ?", org);
		SchedulerImpl.exec("DELETE FROM Servers WHERE ORG_ID = ?", org);
	}

	/**
	 * A 2010 Exchange server is set up for scheduled collection (every 120 min) of its Application and HighAvailability logs;
	 * running that schedule, with no collection server registered in this JVM (the service registers them at start), ends
	 * normally and leaves the server's status untouched.
	 */
	@Test
	public void exchangeServerGetsScheduledCollection() throws Exception {
		server = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO Servers (ORG_ID, SERVER_NAME, OS_VERSION, SERVER_VERSION, DELETED) VALUES (?, ?, '6.1.7601', '14.3', false) RETURNING SERVER_ID", org, name));
		// The argument maps the server id, as a string, to an empty value; only the key is
		// meaningful here.
		Configurator.configureExchangeServer(new JSONObject().put(String.valueOf(server), ""));

		List<Map<String, Object>> evs = SchedulerImpl.query("SELECT * FROM EventLogServer WHERE ORG_ID = ?", org);
		assertEquals(1, evs.size());
		Map<String, Object> ev = evs.get(0);
		assertEquals(server, SchedulerImpl.lng(ev.get("SERVER_ID")));
		assertEquals("ExchangeServer", ev.get("SERVER_TYPE"));
		assertEquals("OpenEventLog", ev.get("API_NAME"));
		// After scheduled configuration, FETCH_MODE is 2; the real-time test below expects 1 after
		// the switch.
		assertEquals(2, ((Number) ev.get("FETCH_MODE")).intValue());
		List<Object> logs = new ArrayList<>();
		// ORDER BY makes the list order deterministic, so it can be compared with a fixed List.
		for (Map<String, Object> l : SchedulerImpl.query("SELECT eventlog_name FROM EventLog WHERE EVENTLOGSERVER_ID = ? ORDER BY eventlog_name", ev.get("EVENTLOGSERVER_ID")))
			logs.add(l.get("EVENTLOG_NAME"));
		assertEquals(List.of("Application", "Microsoft-Exchange-HighAvailability/Operational"), logs);
		Object sid = ev.get("SCHEDULE_ID");
		assertEquals(name + "_EventLog_Audit", SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_id = ?", sid));
		assertEquals("EventLog Audit", SchedulerImpl.one("SELECT t.task_name FROM scheduled_task s JOIN taskengine_task t ON t.task_id = s.task_id WHERE s.schedule_id = ?", sid));

		// a second configuration of the same server adds nothing
		Configurator.configureExchangeServer(new JSONObject().put(String.valueOf(server), ""));
		// Configuring the same server again must be idempotent: the count stays at 1.
		assertEquals(1L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM EventLogServer WHERE ORG_ID = ?", org)));

		// The task_input row holds the schedule's pending instance; preponeTask runs it now
		// instead of waiting the 120-minute interval.
		Long iid = SchedulerImpl.lng(SchedulerImpl.one("SELECT instance_id FROM task_input WHERE schedule_id = ?", sid));
		assertNotNull(iid);
		SchedulerImpl.getInstance().preponeTask(iid);
		// Polls every 100 ms for up to 30 s until the run records an execution_finish_time; on
		// timeout the test fails with an AssertionError.
		long end = System.currentTimeMillis() + 30000;
		while (SchedulerImpl.one("SELECT execution_finish_time FROM task_input WHERE instance_id = ?", iid) == null) {
			if (System.currentTimeMillis() > end) throw new AssertionError("EventLog Audit did not finish");
			Thread.sleep(100);
		}
		// This short pause gives work that follows the recorded finish time a moment to land
		// before the status is read.
		Thread.sleep(500);
		assertNull(SchedulerImpl.one("SELECT status FROM EventLogServer WHERE ORG_ID = ?", org));
	}

	/** Switching that server to real-time collection gives each of its two logs a bookmark file. */
	@Test
	public void realTimeSwitchBookmarksEveryLog() throws Exception {
		server = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO Servers (ORG_ID, SERVER_NAME, OS_VERSION, SERVER_VERSION, DELETED) VALUES (?, ?, '6.1.7601', '14.3', false) RETURNING SERVER_ID", org, name));
		Configurator.configureExchangeServer(new JSONObject().put(String.valueOf(server), ""));
		// The schedule id is captured before the switch. The finally block can then remove the
		// first configuration's schedule even if the switch changes the server's SCHEDULE_ID,
		// which is the column clean() reads.
		Object sid = SchedulerImpl.one("SELECT schedule_id FROM EventLogServer WHERE ORG_ID = ?", org);
		try {
			Configurator.configureRealTimeEventType(server, ServerType.ExchangeServer, name, APIName.EventPullWatcher2k8, org);
			assertEquals(1, ((Number) SchedulerImpl.one("SELECT fetch_mode FROM EventLogServer WHERE ORG_ID = ?", org)).intValue());
			List<Map<String, Object>> logs = SchedulerImpl.query("SELECT l.eventlog_name, l.bookmark_file_name FROM EventLog l JOIN EventLogServer e ON e.eventlogserver_id = l.eventlogserver_id WHERE e.org_id = ?", org);
			assertEquals(2, logs.size());
			// The row's toString is the failure message, so a failure names the log that lacks a
			// bookmark file.
			for (Map<String, Object> l : logs) assertNotNull(l.toString(), l.get("BOOKMARK_FILE_NAME"));
		} finally {
			for (String t : new String[] {"schedule_audit", "task_input", "scheduled_task", "periodic", "schedule"})
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE schedule_id = ?", sid);
		}
	}

	/**
	 * The described organization's Exchange servers audited through the console: behind the licence check, EX2's (Exchange 2010)
	 * "EventLog Audit" run (the server its task finds registered, read as EventLogCollector reads it) collects the non-owner
	 * mailbox logon (1016) EX2's Application log describes, and the organization's Mailbox Logon report shows it.
	 */
	@Test
	public void exchangeServerEventsAreCollected() throws Exception {
		// The id becomes the domain: lower case in bob@<id>.local, and upper case as the prefix of
		// the logging-on user.
		String id = "t33ex" + System.nanoTime();
		Long orgId = GatheringTestSupport.addAuditedOrg(id);
		try {
			Files.write(Path.of(System.getProperty("nativehost.org"), "events.ldif"), List.of("machine: EX2", "log: Application", "eventId: 1016",
					"time: " + System.currentTimeMillis() / 1000, "record: 7", "SOURCE: MSExchangeIS Mailbox Store",
					"message: Non-owner access: User " + id.toUpperCase() + "\\ann logged on to bob@" + id + ".local mailbox, and is not the mailbox owner.", ""));
			Long els = SchedulerImpl.lng(SchedulerImpl.one("SELECT e.eventlogserver_id FROM eventlogserver e JOIN servers s ON s.server_id = e.server_id WHERE e.org_id = ?"
					+ " AND e.server_type = 'ExchangeServer' AND s.server_name = 'EX2'", orgId));
			// Collection uses the server object registered with the manager, not a fresh one, so
			// it must already exist.
			EventLogServer ex2 = EventLogCollectionManager.getInstance().getDataCollectionServer(els);
			assertNotNull(ex2);
			EventLogFetcher fetcher = (EventLogFetcher) EventLogAPIFactory.getInstance().getAPI(APIName.OpenEventLog);
			// One read per configured log. LOG_NAME is added to the returned status so that
			// updateLastEventStatus knows which EventLog row to update.
			for (Properties log : EventLogServerDBHandler.getEventLogInformation(ex2)) {
				Hashtable status = fetcher.readEventLog(log, ex2.getCredential(), new NativeException(), EventLogCollectionManager.getInstance().getCallBackList());
				status.put("LOG_NAME", log.get("LOG_NAME"));
				ex2.updateLastEventStatus(status);
			}
			// The stored record number must match the record field written to events.ldif.
			assertEquals(7L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT record_number FROM eventlog WHERE eventlogserver_id = ? AND eventlog_name = 'Application'", els)));
			Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 1", orgId));
			String rows = "";
			// The report is filled asynchronously, so it is re-queried every 500 ms, up to 60
			// times, until a row mentions "ann".
			for (int i = 0; i < 60 && !rows.contains("ann"); i++) {
				Thread.sleep(500);
				rows = new JSONObject(new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
						.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
						.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId).put("isMultipleTable", "false")).toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
			}
			// The rows text is the failure message; the assertion needs the mailbox, the logon
			// type text and the server name together.
			assertEquals(rows, true, rows.contains("bob@" + id + ".local") && rows.contains("Non Self Logon") && rows.contains("EX2"));
		} finally {
			// Rows that the organization teardown does not cover are removed before
			// dropDescribedOrg runs.
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			SchedulerImpl.exec("DELETE FROM serverstatustable WHERE org_id = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}
}
