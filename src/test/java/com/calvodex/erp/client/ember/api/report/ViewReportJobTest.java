/*
 * Seeds one server and four mailboxes under a pseudo-random org id, then checks report viewing
 * through the API: listing, paging and sorting, column search, report search, graph bars,
 * statistics, drill-down, the server filter, search on a number column and refusal of an
 * undelegated report. request builds the shared body, with cvId equal to the report id, sorted by
 * display name over a one-day window. names flattens the first page into a space-separated string
 * of display names. drop removes the mailboxes before the server they point to, and the orphan row
 * is removed in its test's own finally.
 */
package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import java.sql.Connection;
import java.sql.PreparedStatement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * View reports (/report/getReportData over the seeded Mailboxes report 1, CV 1, and "Mailboxes by Server",
 * report 2, CV 2, with its graph 1, statistics 1 and server filter).
 */
public class ViewReportJobTest {
	/**
	 * 900000 plus nanoTime modulo 100000; a negative nanoTime gives a negative remainder, so ids
	 * fall between 800001 and 999999.
	 */
	private final long orgId = 900000L + (System.nanoTime() % 100000L);
	/**
	 * Filled from the insert's RETURNING clause; it is both the mailboxes' SERVER_ID and the
	 * server filter's key.
	 */
	private Long serverId;

	/** Carol, Alice and Bob live (Alice and Bob on server EX9), Gone deleted. */
	@Before
	public void mailboxes() throws Exception {
		serverId = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO Servers (ORG_ID, SERVER_NAME, DELETED, ADMIN_ENABLED) VALUES (?, 'EX9', false, true) RETURNING SERVER_ID", orgId));
		try (Connection c = RelationalAPI.getInstance().getConnection();
			PreparedStatement ps = c.prepareStatement("INSERT INTO Mailbox (ORG_ID, DELETED, MANAGED, MAILBOX_DISPLAY_NAME, MAILBOX_EMAIL, MAILBOX_ALIAS_NAME, SERVER_ID) VALUES (?, ?, true, ?, ?, ?, ?)")) {
			String[][] rows = {{"Carol", "false"}, {"Alice", "false"}, {"Bob", "false"}, {"Gone", "true"}};
			for (String[] r : rows) {
				ps.setLong(1, orgId);
				ps.setBoolean(2, Boolean.parseBoolean(r[1]));
				ps.setString(3, r[0]);
				ps.setString(4, r[0].toLowerCase() + "@example.test");
				ps.setString(5, r[0].toLowerCase());
				// Carol gets no server, which gives the per-server graph a null bucket of one and
				// keeps her out of the EX9 filter.
				ps.setObject(6, r[0].equals("Carol") ? null : serverId);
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
		// Runs after the mailbox delete, since mailboxes reference the server.
		SchedulerImpl.exec("DELETE FROM Servers WHERE ORG_ID = ?", orgId);
	}

	private JSONObject request(long report, JSONObject filterInputs) {
		// Using the report id as cvId matches the seeded pairs 1/1 and 2/2; inputValues adds
		// Summary granularity and a one-day FROM/TO window next to the org.
		return new JSONObject().put("reportId", report).put("orgId", orgId).put("cvId", report).put("fromIndex", 1).put("range", 25)
			.put("filterInputs", filterInputs).put("sortColumn", "MAILBOX_DISPLAY_NAME").put("sortOrder", "ASC")
			.put("inputValues", new JSONObject().put("orgId", orgId).put("granularity", "Summary").put("FROM", "2026-01-01 00:00:00").put("TO", "2026-01-02 00:00:00"));
	}

	private static String names(JSONObject data) {
		StringBuilder b = new StringBuilder();
		JSONArray rows = data.getJSONObject("REPORTDATA").getJSONArray("reportRows");
		// Each cell is an object whose value field holds the text; a row without this column
		// throws a JSONException.
		for (int i = 0; i < rows.length(); i++) b.append(rows.getJSONObject(i).getJSONObject("MAILBOX_DISPLAY_NAME").get("value")).append(' ');
		return b.toString().trim();
	}

	/** The column search finds the rows whose column holds the text; the report search form finds the report by its title. */
	@Test
	public void columnSearchAndReportSearchFindTheirMatches() throws Exception {
		ApiSession s = new ApiSession();
		// Of the three live names only Carol contains "ar", so the column search must return just
		// her.
		JSONObject req = request(1, new JSONObject()).put("searchText", new JSONObject().put("MAILBOX_DISPLAY_NAME", "ar"));
		JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body);
		assertEquals("Carol", names(data));
		ApiSession.Reply found = s.call("/report/searchReports", ApiSession.params("query", "by server", "type", "Reports"));
		// The first hit for "by server" must be report 2, found by its title.
		assertEquals(2, new JSONArray(found.body).getJSONObject(0).getInt("modelId"));
	}

	/** Report 2 shows its graph (mailboxes per server), its statistics, its server filter, and the graph's drill-down rows. */
	@Test
	public void reportShowsGraphStatisticsFilterAndDrillDown() throws Exception {
		ApiSession s = new ApiSession();
		JSONObject data = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", request(2, new JSONObject()).toString())).body);
		assertTrue(data.getBoolean("isGraph"));
		assertEquals("Alice Bob Carol", names(data));
		// filterValue is itself a JSON string mapping the server id to its name, as the console's
		// filter sends it.
		JSONObject filter = new JSONObject().put("filter_0", new JSONObject().put("filterName", "Servers").put("relOperator", "equals")
			.put("filterValue", new JSONObject().put(String.valueOf(serverId), "EX9").toString()));
		// With the EX9 filter the serverless mailbox drops out, leaving two names.
		assertEquals("Alice Bob", names(new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", request(2, filter).toString())).body)));

		JSONObject graph = new JSONObject(s.call("/graph/getGraphData", ApiSession.params("JSONString", request(2, new JSONObject()).put("graphId", 1).toString())).body);
		String bars = graph.getJSONObject("data").getJSONArray("columns").getJSONObject(0).getJSONArray("data").toString();
		// Each bar is a [label, count] pair: two mailboxes on EX9 and one without a server, whose
		// label comes back as null.
		assertTrue(bars, bars.contains("[\"EX9\",2]") && bars.contains("[null,1]"));

		JSONObject stats = new JSONObject(s.call("/report/getReportStatistics", ApiSession.params("statisticsId", "1", "params", request(2, new JSONObject()).toString())).body);
		// value_0 is 3, the live mailboxes; value_1 is 1.
		assertEquals(stats.toString(), 3, stats.getJSONObject("rowValues").getInt("value_0"));
		assertEquals(1, stats.getJSONObject("rowValues").getInt("value_1"));

		// inputData is the clicked bar's label; with it the drill-down keeps EX9's two rows, and
		// after it is removed all three come back.
		JSONObject drill = request(2, new JSONObject()).put("graphId", 1).put("inputData", "EX9").put("reportInputParams", new JSONObject());
		assertEquals("Alice Bob", names(new JSONObject(s.call("/graph/reportGraphData", ApiSession.params("JSONString", drill.toString())).body)));
		drill.remove("inputData");
		assertEquals("Alice Bob Carol", names(new JSONObject(s.call("/graph/reportGraphData", ApiSession.params("JSONString", drill.toString())).body)));
	}

	/** Text typed in the search box of the Orphaned Mailboxes report's item count (a number column) finds no orphan; the number finds it. */
	@Test
	public void itemCountSearchKeepsItsFilterForText() throws Exception {
		// Inserted straight into the table without gathering; 7 is the item count the search
		// targets.
		SchedulerImpl.exec("INSERT INTO OrphanMailboxes (ORG_ID, DISPLAY_NAME, COUNT, SIZE) VALUES (?, 'Dan', 7, 3072)", orgId);
		try {
			ApiSession s = new ApiSession();
			for (String text : new String[] {"7", "seven"}) {
				JSONObject req = new JSONObject().put("reportId", 3).put("orgId", orgId).put("cvId", 3).put("fromIndex", 1).put("range", 25).put("filterInputs", new JSONObject())
					.put("inputValues", new JSONObject().put("orgId", orgId)).put("searchText", new JSONObject().put("COUNT", text));
				String rows = new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
				// The numeric text must find the row and the word form must find nothing; the
				// assertion compares that expectation with the row's presence.
				assertEquals(rows, text.equals("7"), rows.contains("Dan"));
			}
		} finally {
			SchedulerImpl.exec("DELETE FROM OrphanMailboxes WHERE ORG_ID = ?", orgId);
		}
	}

	private JSONObject reportData(ApiSession s) throws Exception {
		// range 2 cuts the three live rows to a page of two, so paging shows.
		JSONObject req = new JSONObject().put("reportId", 1).put("orgId", orgId).put("cvId", 1).put("fromIndex", 1).put("range", 2)
			.put("filterInputs", new JSONObject()).put("sortColumn", "MAILBOX_DISPLAY_NAME").put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
		ApiSession.Reply r = s.call("/report/getReportData", ApiSession.params("JSONString", req.toString()));
		// Checking the HTTP code first makes a failure show the body.
		assertEquals(r.body, 200, r.code);
		return new JSONObject(r.body);
	}

	/** The live mailboxes of the organization are counted, sorted by name and paged; the deleted one is left out. */
	@Test
	public void listsMailboxesSortedAndPaged() throws Exception {
		JSONObject data = reportData(new ApiSession());
		JSONObject tab = data.getJSONObject("tabDetails");
		// reportRowsCount is the total over all pages, 3, not the page size of 2.
		assertEquals(data.toString(), 3, tab.getInt("reportRowsCount"));
		JSONArray rows = data.getJSONObject("REPORTDATA").getJSONArray("reportRows");
		assertEquals(rows.toString(), 2, rows.length());
		assertTrue(rows.toString(), rows.getJSONObject(0).toString().contains("Alice"));
		assertTrue(rows.toString(), rows.getJSONObject(1).toString().contains("Bob"));
	}

	/** A report that is not delegated to the technician's role is refused before it is run. */
	@Test
	public void refusesReportNotDelegated() throws Exception {
		// An id no role has been given.
		JSONObject req = new JSONObject().put("reportId", 987654321L).put("orgId", orgId).put("cvId", 1).put("fromIndex", 1).put("range", 2)
			.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId));
		ApiSession.Reply r = new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", req.toString()));
		// The refusal is code 420 with an empty body, not a JSON error.
		assertEquals(420, r.code);
		assertEquals("", r.body);
	}
}
