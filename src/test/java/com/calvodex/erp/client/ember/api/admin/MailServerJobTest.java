/*
 * Tests that mail server settings saved through the admin API and through the console are stored,
 * that a test mail reaches a local SMTP listener, and that a refused connection is reported.
 * Before each test the current ADSMailSettings rows are copied into memory and a listener on a
 * free loopback port starts on a daemon thread. After each test the listener is closed and the
 * table is emptied and refilled from the copy. The listener thread puts each received message on a
 * blocking queue, and the tests poll that queue for up to ten seconds, so the queue is the channel
 * between the sending server and the assertions.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mail server settings (/admin/setMailServerSettings) and a test mail, sent to an SMTP sink on 127.0.0.1. */
public class MailServerJobTest {
	/**
	 * One list per stored row, holding the values in column order, so tearDown can insert them
	 * back by position with as many placeholders as there are columns.
	 */
	private final List<List<Object>> savedSettings = new ArrayList<>();
	/**
	 * Filled by the listener thread and drained by the test thread; a blocking queue lets the test
	 * wait for a message without extra locking, and each poll takes the oldest message not yet
	 * taken.
	 */
	private final BlockingQueue<String> mails = new LinkedBlockingQueue<>();
	/**
	 * Bound to port 0, so the system picks a free port; the tests read it back with getLocalPort
	 * and point the mail settings at it.
	 */
	private ServerSocket smtp;

	/** Keeps the stored settings (one row of ADSMailSettings) to put back afterwards, and opens the sink. */
	@Before
	public void setUp() throws Exception {
		// Reads every column of every row with getObject, so the saved values keep their JDBC
		// types for setObject on restore.
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM ADSMailSettings")) {
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getObject(i));
				savedSettings.add(row);
			}
		}
		// Bound only to the loopback address, with room for five pending connections.
		smtp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		// Daemon, so a listener still blocked in accept cannot keep the JVM alive after the tests
		// end.
		Thread t = new Thread(this::serve, "smtp-sink");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Closes the listener first, which makes its blocked accept throw and ends the serve loop. It
	 * then replaces the whole table with the saved rows, so settings written by a test do not
	 * reach the next one; if no rows were saved, the table is left empty.
	 */
	@After
	public void tearDown() throws Exception {
		smtp.close();
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
			s.executeUpdate("DELETE FROM ADSMailSettings");
			for (List<Object> row : savedSettings) {
				// One placeholder per column, e.g. a row of 3 values gives VALUES (?,?,?); this
				// relies on the saved column order matching the table's column order.
				java.sql.PreparedStatement p = c.prepareStatement("INSERT INTO ADSMailSettings VALUES (" + String.join(",", java.util.Collections.nCopies(row.size(), "?")) + ")");
				for (int i = 0; i < row.size(); i++) p.setObject(i + 1, row.get(i));
				p.executeUpdate();
			}
		}
	}

	/** A minimal SMTP server: answers each command and keeps each message (envelope recipients and data). */
	private void serve() {
		// Serves one connection at a time until the socket is closed; an exception from accept or
		// from a connection lands in the catch, and the loop then checks isClosed again.
		while (!smtp.isClosed()) {
			try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				// Greeting first: an SMTP client waits for a 220 line before it sends any command.
				out.print("220 sink\r\n"); out.flush();
				// Collects the RCPT lines and then the DATA body of the current message; it is
				// reset after each message, so several messages on one connection stay apart.
				StringBuilder mail = new StringBuilder();
				for (String line; (line = in.readLine()) != null;) {
					// Upper-cased only for matching, so lower-case verbs are accepted; the stored
					// RCPT line keeps its original case.
					String cmd = line.toUpperCase();
					if (cmd.startsWith("DATA")) {
						out.print("354 go\r\n"); out.flush();
						// Reads body lines until the lone dot that ends SMTP data, or until the
						// stream ends; the dot itself is not stored.
						for (String d; (d = in.readLine()) != null && !d.equals(".");) mail.append(d).append('\n');
						// One queue entry per message: the envelope recipient lines, then the
						// headers and body. This is why a test can find the address in angle
						// brackets taken from the RCPT TO line.
						mails.add(mail.toString());
						mail.setLength(0);
						out.print("250 ok\r\n");
					} else if (cmd.startsWith("RCPT")) {
						mail.append(line).append('\n');
						out.print("250 ok\r\n");
					} else if (cmd.startsWith("QUIT")) {
						out.print("221 bye\r\n"); out.flush();
						// Leaves the read loop; try-with-resources then closes the socket, and the
						// outer loop waits for the next connection.
						break;
					} else {
						// HELO, EHLO, MAIL FROM and any other command just get 250, so any client
						// sequence proceeds.
						out.print("250 ok\r\n");
					}
					out.flush();
				}
			} catch (Exception e) {
				// closed
			}
		}
	}

	/**
	 * Saves settings that point at the listener and reads them back, then switches the down-time
	 * alarm on and off while checking its schedule, and last sends a test mail and inspects what
	 * the listener received.
	 */
	@Test
	public void settingsAreSavedAndTestMailIsSent() throws Exception {
		// nanoTime makes the address unique per run, so the contains check on the stored settings
		// cannot match leftovers.
		String to = "t1-" + System.nanoTime() + "@example.com";
		JSONObject q = new JSONObject().put("mailServer", "127.0.0.1").put("mailPort", String.valueOf(smtp.getLocalPort()))
			.put("isAuthenticationRequired", "false").put("fromAddress", "erp@example.com").put("toAddress", to).put("conSecurity", "None")
			.put("isLicenseExpNotifReq", "false").put("ENABLE_INSTA_NOTIFICATION", "false").put("INSTA_NOTIFICATION_TYPES_STATUS", "{}");
		ApiSession s = new ApiSession();
		// The query parameters are copied from q for each call, so the save flag does not stick to
		// later calls that use q, such as the test mail.
		JSONObject saved = new JSONObject(s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", new JSONObject(q.toString()).put("save", true).toString())).body);
		assertTrue(saved.toString(), saved.has("sSTATUS"));
		JSONObject stored = new JSONObject(s.call("/admin/getMailServerSettings", ApiSession.params()).body);
		assertTrue(stored.toString(), stored.toString().contains(to));

		// notification settings: the down-time alarm is switched on and reads back on
		JSONObject notify = new JSONObject(s.call("/admin/getNotificationSettings", ApiSession.params()).body).getJSONObject("NOTIFICATION_SETTINGS");
		notify.getJSONObject("DOWNTIME_SETTINGS").put("IS_ENABLED", "true");
		JSONObject licence = notify.getJSONObject("LICENSE_EXPIRY_SETTINGS");
		// Sets ENABLE_LICENSE_EXPIRY from the stored days-notification flag before the whole
		// object is sent back with only the down-time switch changed.
		licence.put("ENABLE_LICENSE_EXPIRY", licence.getJSONObject("ALERT_SETTINGS").getBoolean("DAYS_NOTIFICATION"));
		JSONObject set = new JSONObject(s.call("/admin/setNotificationSettings", ApiSession.params("queryParams", notify.toString())).body);
		assertTrue(set.toString(), set.has("sSTATUS"));
		notify = new JSONObject(s.call("/admin/getNotificationSettings", ApiSession.params()).body).getJSONObject("NOTIFICATION_SETTINGS");
		assertEquals("true", notify.getJSONObject("DOWNTIME_SETTINGS").getString("IS_ENABLED"));
		// its schedule is switched on and runs
		String downTime = "SELECT ti.%s FROM task_input ti JOIN schedule s ON s.schedule_id = ti.schedule_id WHERE s.schedule_name = 'AutomaticDownTimeSchedule'";
		// The test expects admin_status 3 while the alarm is on, and 4 after it is switched off
		// further down.
		assertEquals(3, ((Number) SchedulerImpl.one(String.format(downTime, "admin_status"))).intValue());
		long run = SchedulerImpl.lng(SchedulerImpl.one(String.format(downTime, "instance_id")));
		// Moves the scheduled run forward so it executes now, not at its planned time.
		SchedulerImpl.getInstance().preponeTask(run);
		// Polls every 100 ms for up to 300 tries, about 30 seconds, until the run records a finish
		// time; if it never does, the audit assertion below fails.
		for (int i = 0; i < 300 && SchedulerImpl.one("SELECT execution_finish_time FROM task_input WHERE instance_id = ?", run) == null; i++) Thread.sleep(100);
		assertEquals("SUCCESS", SchedulerImpl.one("SELECT task_execution_status FROM schedule_audit WHERE task_input_id = ?", run));
		// Switches the alarm off again so the schedule does not stay enabled after the test.
		notify.getJSONObject("DOWNTIME_SETTINGS").put("IS_ENABLED", "false");
		s.call("/admin/setNotificationSettings", ApiSession.params("queryParams", notify.toString()));
		assertEquals(4, ((Number) SchedulerImpl.one(String.format(downTime, "admin_status"))).intValue());

		JSONObject sent = new JSONObject(s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", new JSONObject(q.toString()).put("testMail", true).toString())).body);
		// Only rules out the send_fail error key; the listener receiving the message is what shows
		// the mail was sent.
		assertFalse(sent.toString(), sent.optString("eSTATUS").contains("send_fail"));
		// Waits up to ten seconds for the listener thread; null means nothing arrived.
		String mail = mails.poll(10, TimeUnit.SECONDS);
		assertNotNull("the test mail reaches the mail server", mail);
		assertTrue(mail, mail.contains("<" + to + ">"));
		assertTrue(mail, mail.contains("From: erp@example.com"));
	}

	/** The console's mail server form sends a test mail with no attachment: its body goes out as HTML. */
	@Test
	public void consoleTestMailBodyIsHtml() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.newOrg(); // the console opens its forms once an organization is added
		// The finally block drops the organization even when the mail never arrives.
		try {
			com.calvodex.testutil.WebConsole browser = new com.calvodex.testutil.WebConsole();
			browser.login("admin", "admin");
			// Posts the form with the listener's port, so the mail it sends lands in the queue.
			browser.post("/MailServer.do", "mailServer", "127.0.0.1", "mailPort", String.valueOf(smtp.getLocalPort()), "CONNECTION_SECURITY_ID", "none",
				"isAuthenticationRequired", "false", "isPwdChanged", "false", "fromAddress", "erp@example.com", "toAddress", "html@example.com", "testMail", "1");
			String mail = mails.poll(10, TimeUnit.SECONDS);
			assertNotNull("the test mail reaches the mail server", mail);
			// Checks a header in the DATA part, which follows the RCPT lines in the queued entry.
			assertTrue(mail, mail.contains("Content-Type: text/html"));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropOrg(orgId);
		}
	}

	/** After a save, a plain open of the console's page in a new login loads the stored settings into the form. */
	@Test
	public void plainOpenShowsStoredSettings() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.newOrg();
		try {
			// Saved through the API, then read from the page in a separate console login.
			JSONObject q = new JSONObject().put("mailServer", "smtp.example.com").put("mailPort", "25").put("isAuthenticationRequired", "false")
				.put("fromAddress", "stored@example.com").put("toAddress", "to@example.com").put("conSecurity", "None").put("isLicenseExpNotifReq", "false")
				.put("ENABLE_INSTA_NOTIFICATION", "false").put("INSTA_NOTIFICATION_TYPES_STATUS", "{}").put("save", true);
			new ApiSession().call("/admin/setMailServerSettings", ApiSession.params("queryParams", q.toString()));
			com.calvodex.testutil.WebConsole browser = new com.calvodex.testutil.WebConsole();
			browser.login("admin", "admin");
			String page = browser.get("/MailServer.do").body();
			assertTrue(page, page.contains("value=\"smtp.example.com\"") && page.contains("value=\"stored@example.com\""));
			// "Cannot invoke" begins Java's NullPointerException messages, so its absence shows
			// the page rendered without such an error text.
			assertFalse(page, page.contains("Cannot invoke"));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropOrg(orgId);
		}
	}

	/** A mail server that refuses the connection: the test mail is reported as not sent. */
	@Test
	public void unreachableMailServerIsReported() throws Exception {
		int closedPort;
		// Binds a free loopback port and closes it at once, leaving a port that refuses the mail
		// connection.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = free.getLocalPort();
		}
		JSONObject q = new JSONObject().put("mailServer", "127.0.0.1").put("mailPort", String.valueOf(closedPort))
			.put("isAuthenticationRequired", "false").put("fromAddress", "erp@example.com").put("toAddress", "nobody@example.com").put("conSecurity", "None")
			.put("isLicenseExpNotifReq", "false").put("ENABLE_INSTA_NOTIFICATION", "false").put("INSTA_NOTIFICATION_TYPES_STATUS", "{}");
		ApiSession s = new ApiSession();
		// Saves first, then asks for the test mail with the same settings.
		s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", new JSONObject(q.toString()).put("save", true).toString()));
		JSONObject sent = new JSONObject(s.call("/admin/setMailServerSettings", ApiSession.params("queryParams", new JSONObject(q.toString()).put("testMail", true).toString())).body);
		// The exact send_fail key is expected, not just any error.
		assertEquals("ads.admin.server_settings.mail_settings.send_fail", sent.getString("eSTATUS"));
	}
}
