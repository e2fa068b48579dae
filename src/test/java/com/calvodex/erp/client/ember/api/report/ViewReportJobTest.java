package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.erp.client.ember.api.ApiSession;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 40: view reports (/report/getReportData over the seeded Mailboxes report 1, CV 1). */
public class ViewReportJobTest {
	private final long orgId = 900000L + (System.nanoTime() % 100000L);

	@Before
	public void mailboxes() throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = c.prepareStatement("INSERT INTO Mailbox (ORG_ID, DELETED, MANAGED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL, MAILBOX_ALIAS_NAME) VALUES (?, ?, true, ?, ?, ?)")) {
			String[][] rows = {{"Carol", "false"}, {"Alice", "false"}, {"Bob", "false"}, {"Gone", "true"}};
			for (String[] r : rows) {
				ps.setLong(1, orgId);
				ps.setBoolean(2, Boolean.parseBoolean(r[1]));
				ps.setString(3, r[0]);
				ps.setString(4, r[0].toLowerCase() + "@example.test");
				ps.setString(5, r[0].toLowerCase());
				ps.executeUpdate();
			}
		}
	}

	@After
	public void drop() throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = c.prepareStatement("DELETE FROM Mailbox WHERE ORG_ID = ?")) {
			ps.setLong(1, orgId);
			ps.executeUpdate();
		}
	}

	private JSONObject reportData(ApiSession s) throws Exception {
		JSONObject req = new JSONObject().put("reportId", 1).put("orgId", orgId).put("cvId", 1).put("fromIndex", 1).put("range", 2)
			.put("filterInputs", new JSONObject()).put("sortColumn", "MAILBOX_DISPLAY_NAME").put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
		ApiSession.Reply r = s.call("/report/getReportData", ApiSession.params("JSONString", req.toString()));
		assertEquals(r.body, 200, r.code);
		return new JSONObject(r.body);
	}

	/** The live mailboxes of the organization are counted, sorted by name and paged; the deleted one is left out. */
	@Test
	public void listsMailboxesSortedAndPaged() throws Exception {
		JSONObject data = reportData(new ApiSession());
		JSONObject tab = data.getJSONObject("tabDetails");
		assertEquals(data.toString(), 3, tab.getInt("reportRowsCount"));
		JSONArray rows = data.getJSONObject("REPORTDATA").getJSONArray("reportRows");
		assertEquals(rows.toString(), 2, rows.length());
		assertTrue(rows.toString(), rows.getJSONObject(0).toString().contains("Alice"));
		assertTrue(rows.toString(), rows.getJSONObject(1).toString().contains("Bob"));
	}

	/** A report that is not delegated to the technician's role is refused before it is run. */
	@Test
	public void refusesReportNotDelegated() throws Exception {
		JSONObject req = new JSONObject().put("reportId", 987654321L).put("orgId", orgId).put("cvId", 1).put("fromIndex", 1).put("range", 2)
			.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId));
		ApiSession.Reply r = new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", req.toString()));
		assertEquals(420, r.code);
		assertEquals("", r.body);
	}
}
