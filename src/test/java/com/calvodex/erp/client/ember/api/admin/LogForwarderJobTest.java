package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.erp.client.ember.api.ApiSession;
import java.net.ServerSocket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Log forwarding settings (/admin/updateLogForwarderSettings, /admin/getLogForwarderSettings). */
public class LogForwarderJobTest {
	/**
	 * Names of the profiles this test saved; the After method deletes exactly these.
	 */
	private final java.util.List<String> names = new java.util.ArrayList<>();

	@org.junit.After
	public void dropProfiles() throws Exception {
		try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
			java.sql.PreparedStatement ps = c.prepareStatement("DELETE FROM ADSLogForwardConfig WHERE FORWARDER_NAME = ?")) {
			for (String n : names) {
				ps.setString(1, n);
				ps.executeUpdate();
			}
		}
	}

	private JSONObject syslog(String name, int port) {
		names.add(name);
		return new JSONObject().put("FORWARDER_NAME", name).put("TYPE", "syslog").put("IS_ENABLED", true)
			.put("HOST", "127.0.0.1").put("PORT", port).put("PARAMS", new JSONObject().put("protocol", "tcp").put("format", "syslog"));
	}

	private static JSONObject update(ApiSession s, JSONObject settings) throws Exception {
		ApiSession.Reply r = s.call("/admin/updateLogForwarderSettings", ApiSession.params("SETTINGS", settings.toString()));
		assertEquals(200, r.code);
		return new JSONObject(r.body);
	}

	/** A reachable syslog server is saved without warning and listed back; this install is not licensed for audit forwarding. */
	@Test
	public void savesReachableSyslogServer() throws Exception {
		ApiSession s = new ApiSession();
		String name = "syslog-" + System.nanoTime();
		JSONObject status;
		// Port 0 lets the system pick a free port on the loopback address; the socket stays open
		// while update runs, so the connection succeeds.
		try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
			status = update(s, new JSONObject().put("SYSLOG_SETTINGS", syslog(name, server.getLocalPort())));
		}
		assertTrue(status.toString(), status.has("sSTATUS"));
		JSONObject settings = new JSONObject(s.call("/admin/getLogForwarderSettings", ApiSession.params()).body);
		JSONArray list = settings.getJSONArray("SYSLOG_SETTINGS");
		assertTrue(list.toString(), list.toString().contains(name));
		// This install reports no licence for audit forwarding, even though the profile was saved.
		assertFalse(settings.getBoolean("IS_LICENSED"));
	}

	/** An unreachable server is still saved, with a warning. */
	@Test
	public void warnsWhenServerUnreachable() throws Exception {
		int port;
		// A free port is found and its socket closed at once, so nothing listens there when the
		// profile is saved.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		JSONObject status = update(new ApiSession(), new JSONObject().put("SYSLOG_SETTINGS", syslog("down-" + System.nanoTime(), port)));
		assertTrue(status.toString(), status.has("wSTATUS"));
	}
}
