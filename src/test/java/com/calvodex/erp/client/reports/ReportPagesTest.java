/*
 * Drives the web console through WebConsole against a running server, checking pages by substrings
 * of their HTML and by database reads through SchedulerImpl. The first test writes an LDIF
 * directory description into a temporary directory, points the nativehost.org property at it and
 * adds the organization through the admin API. It then polls until gathering puts the mailbox into
 * report rows, saves report, monitor and schedule forms as the pages fill them, and hides and
 * shows an optional column. The second test builds a described organization and checks its chart
 * and statistics pages. Both tests store the organization key in orgId, which tearDown uses for
 * cleanup.
 */
package com.calvodex.erp.client.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.testutil.WebConsole;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The console's report and monitor pages, for an organization added through the console and gathered. */
public class ReportPagesTest {
	/**
	 * Suffix taken from nanoTime, so each run's organization GUIDs, names and domain differ from
	 * rows left by earlier runs; it also prefixes the names of created reports.
	 */
	private final String id = "r" + System.nanoTime();
	/**
	 * Stays null until a test knows the organization key, and tearDown skips database cleanup
	 * while it is null, for example when the add request's assertion fails before the lookup.
	 */
	private Long orgId;

	@After
	public void tearDown() throws Exception {
		// Cleared in every case, so a later test does not read this test's temporary directory
		// description.
		System.clearProperty("nativehost.org");
		if (orgId != null) {
			// Rows keyed by org_id are deleted one table at a time, in this order, before dropOrg
			// removes the organization itself.
			for (String t : new String[] {"audreportconfig", "mailbox", "privatestores", "servers", "routinggroups", "administrativegroups", "organizationsummary"}) {
				SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
			}
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/** The JSON a page's params form starts from. */
	private static JSONObject formParams(HttpResponse<String> page) {
		// Takes the text of the first textarea named params; [^<]* stops at the first '<', so the
		// form's JSON must contain none.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(page.body());
		// Status and match are asserted together, with the whole body as the message, so a missing
		// form shows the page that came back.
		assertTrue(page.body(), page.statusCode() == 200 && m.find());
		// Only &quot; and &amp; are undone, &amp; last: "&amp;quot;" becomes the literal "&quot;"
		// rather than a quote.
		return new JSONObject(m.group(1).replace("&quot;", "\"").replace("&amp;", "&"));
	}

	@Test
	public void reportRowsMonitorScheduleAndColumnsSave() throws Exception {
		// Distinguished name of the administrative group; the routing group, server and database
		// entries sit under it, and the server and user entries refer to them by these exact
		// strings.
		String ag = "CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local";
		Path dir = Files.createTempDirectory("org");
		// Each record ends with an empty string, so String.join leaves the blank line that
		// separates LDIF records; the user's homeMDB and home server name tie the mailbox to DB1
		// on EX1.
		Files.writeString(dir.resolve("directory.ldif"), String.join("\n",
				"dn: CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local",
				"objectClass: msExchOrganizationContainer", "objectGUID: " + id + "-org", "cn: " + id, "",
				"dn: DC=" + id + ",DC=local", "objectClass: domainDNS", "netBiosName: " + id.toUpperCase(), "",
				"dn: " + ag, "objectClass: msExchAdminGroup", "objectGUID: " + id + "-ag", "cn: AG", "",
				"dn: CN=RG,CN=Routing Groups," + ag, "objectClass: msExchRoutingGroup", "objectGUID: " + id + "-rg", "cn: RG", "",
				"dn: CN=EX1,CN=Servers," + ag, "objectClass: msExchExchangeServer", "objectGUID: " + id + "-ex1", "cn: EX1",
				"legacyExchangeDN: /o=" + id + "/cn=EX1", "serialNumber: Version 15.1 (Build 30225.42)",
				"msExchCurrentServerRoles: 16439", "msExchHomeRoutingGroup: CN=RG,CN=Routing Groups," + ag, "",
				"dn: CN=DB1,CN=Databases," + ag, "objectClass: msExchPrivateMDB", "objectGUID: " + id + "-db1", "cn: DB1",
				"msExchOwningServer: CN=EX1,CN=Servers," + ag, "", "dn: CN=Ann,CN=Users,DC=" + id + ",DC=local", "objectClass: user",
				"objectGUID: " + id + "-ann", "cn: Ann", "mailNickname: ann", "mail: ann@" + id + ".local", "sAMAccountName: ann",
				"legacyExchangeDN: /o=" + id + "/cn=Ann", "homeMDB: CN=DB1,CN=Databases," + ag, "msExchHomeServerName: /o=" + id + "/cn=EX1", ""));
		// The temporary directory holding the description is passed through this system property,
		// which tearDown clears.
		System.setProperty("nativehost.org", dir.toString());
		WebConsole console = new WebConsole();
		console.login("admin", "admin");
		// The user name is qualified with the upper-cased id, the same value written as the
		// domain's netBiosName.
		HttpResponse<String> r = console.post("/exchange/api/json/admin/addOrUpdateOrg", "params", new JSONObject().put("operation", "Add").put("gcName", "localhost")
				.put("userName", id.toUpperCase() + "\\administrator").put("pwd", "secret").put("isLDAPSEnabled", false).toString());
		assertTrue(r.body(), new JSONObject(r.body()).has("statusMessage"));
		// The new organization is found by the GUID the description gave it, id + "-org".
		orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));

		// the Mailboxes report of the organization: its rows, once Essential Data Gathering has stored the mailbox
		String params = new JSONObject().put("reportId", 1).put("orgId", orgId).put("cvId", 1).put("fromIndex", 1).put("range", 25)
				.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId.toString())).toString();
		// Gathering is asynchronous, so the report data is asked for up to 120 times, one second
		// apart (about two minutes), until the address appears; r keeps the last response, so on a
		// timeout the assertions below show its body.
		for (int i = 0; i < 120 && !(r = console.post("/ReportTableAction.do?methodToCall=getReportData", "params", params)).body().contains("ann@" + id); i++) {
			Thread.sleep(1000);
		}
		assertEquals(200, r.statusCode());
		// The address and the nickname must be adjacent cells of one row.
		assertTrue(r.body(), r.body().contains("<td>ann@" + id + ".local</td><td>ann</td>"));

		// a monitor page: the schedule form of a monitor with its defaults
		r = console.get("/MonitorConfiguration.do?methodToCall=getCreateSchedulePopUp&action=create&monitorId=1");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("action=\"/MonitorConfiguration.do?methodToCall=scheduleAction&action=create\"") && r.body().contains("Daily"));

		// create report, custom monitor and create schedule: each form, posted as the page fills it, saves
		String report = formParams(console.get("/Reports.do?methodToCall=createreport&categoryId=2")).put("orgId", orgId).put("monitorName", id + "-report").toString();
		console.post("/Reports.do?methodToCall=saveMonitor", "params", report);
		// The saved configuration is found by its unique report name within this organization.
		Long reportMonitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT c.report_config_id FROM audreportconfig c JOIN reports r ON r.report_id = c.report_id WHERE c.org_id = ? AND r.report_name = ?", orgId, id + "-report"));
		assertTrue("the created report's action is kept", SchedulerImpl.one("SELECT action_id FROM audmonitoractionsmap WHERE report_config_id = ?", reportMonitor) != null);
		// SubCategoryId=5 asks for the custom monitor form; the lookup below finds the result by
		// category_id 5.
		String monitor = formParams(console.get("/MonitorConfiguration.do?methodToCall=create&SubCategoryId=5&orgId=" + orgId)).put("monitorName", id + "-cpu").toString();
		console.post("/MonitorConfiguration.do?methodToCall=saveMonitor", "params", monitor);
		Long cpuMonitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT c.report_config_id FROM audreportconfig c JOIN reports r ON r.report_id = c.report_id WHERE c.org_id = ? AND r.report_name = ? AND c.category_id = 5", orgId, id + "-cpu"));
		// The schedule form is opened for the new monitor's configuration id, and only hours is
		// changed before posting.
		String schedule = formParams(console.get("/MonitorConfiguration.do?methodToCall=getCreateSchedulePopUp&action=create&monitorId=" + cpuMonitor)).put("hours", "3").toString();
		console.post("/MonitorConfiguration.do?methodToCall=scheduleAction&action=create", "params", schedule);
		assertEquals(true, SchedulerImpl.one("SELECT is_scheduled FROM audreportconfig WHERE report_config_id = ? AND schedule_id IS NOT NULL", cpuMonitor));
		// The content search category is looked up by its message key instead of a fixed id.
		Object contentSearch = SchedulerImpl.one("SELECT category_id FROM audcategories WHERE category_name = 'erp.audit.audmonitor.monitor_name.mailbox_content_search_reports'");
		String search = formParams(console.get("/Reports.do?methodToCall=createreport&categoryId=" + contentSearch)).put("orgId", orgId).put("monitorName", id + "-search").toString();
		console.post("/Reports.do?methodToCall=saveMonitor", "params", search);
		Long searchMonitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT c.report_config_id FROM audreportconfig c JOIN reports r ON r.report_id = c.report_id WHERE c.org_id = ? AND r.report_name = ? AND c.category_id = ?", orgId, id + "-search", contentSearch));
		assertTrue("the content search report is saved", searchMonitor != null);
		// The three configurations are deleted through the console; tearDown still removes any
		// audreportconfig rows left for the organization.
		for (Long m : new Long[] {reportMonitor, cpuMonitor, searchMonitor}) console.post("/MonitorConfiguration.do", "methodToCall", "deleteMonitor", "monitorId", m.toString());

		// the columns page saves the optional columns shown: hidden through the console's API, shown again through the page's form
		console.post("/exchange/api/json/report/saveAddOrRemoveColumns", "JSONString", "{\"inputParams\":{\"orgId\":" + orgId + ",\"cvId\":1,\"columnIds\":[]}}");
		assertFalse(console.post("/ReportTableAction.do?methodToCall=getReportData", "params", params).body().contains("<th>Alias</th>"));
		assertEquals(200, console.get("/ReportTableAction.do?methodToCall=customColumns&reportId=1&cvId=1").statusCode());
		// The Alias column's configuration id is sent as saveTable's substring parameter to show
		// that column again.
		Object alias = SchedulerImpl.one("SELECT column_conf_id FROM columnconfiguration WHERE cv_id = 1 AND columnname = 'MAILBOX_ALIAS_NAME'");
		r = console.post("/ReportTableAction.do", "methodToCall", "saveTable", "cvId", "1", "reportId", "1", "substring", alias.toString());
		assertTrue(r.body(), r.body().contains("Successfully Saved"));
		assertTrue(console.post("/ReportTableAction.do?methodToCall=getReportData", "params", params).body().contains("<th>Alias</th>"));
	}

	/** The report graph page draws report 2's chart for a described organization: a picture of the mailboxes per server (Ann and Bob on EX1); its statistics page counts them. */
	@Test
	public void reportGraphPageDrawsTheChart() throws Exception {
		// Assigned to the field so tearDown drops this organization too.
		orgId = GatheringTestSupport.addDescribedOrg(id);
		WebConsole console = new WebConsole();
		console.login("admin", "admin");
		String params = new JSONObject().put("reportId", 2).put("orgId", orgId).put("cvId", 2).put("fromIndex", 1).put("range", 25)
				.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId)).toString();
		String page = console.post("/ReportGraphAction.do?methodToCall=getReportGraph&graphId=1", "params", params).body();
		// The graph page links its chart as an HTML file under charts/; the first such link is
		// followed.
		java.util.regex.Matcher url = java.util.regex.Pattern.compile("charts/[^<\"]*\\.html").matcher(page);
		assertTrue(page, url.find());
		String chart = console.get("/" + url.group()).body();
		// The chart marks the EX1 bar with a mailbox count of 2 (two spaces before the number, as
		// the chart writes it).
		assertTrue(chart, chart.contains("title=\"EX1 : Mailboxes  2\""));
		// The picture is fetched by swapping .html for .png, and only the media type before any
		// ';' parameters is compared.
		assertEquals("image/png", console.get("/" + url.group().replace(".html", ".png")).headers().firstValue("Content-Type").orElse("").split(";")[0]);
		// its statistics page, with the inputs the report's page starts from (its period and granularity): mailboxes and servers
		JSONObject start = new JSONObject(console.post("/Reports.do?methodToCall=getReportConfiguration&reportId=2&orgId=" + orgId, "requestMap", "{}").body());
		// The report's starting inputValues, from getReportConfiguration asked with an empty
		// request map, replace the orgId-only ones.
		String stats = console.post("/ReportStatisticsAction.do?statisticsId=1", "params", new JSONObject(params).put("inputValues", start.getJSONObject("inputValues")).toString()).body();
		assertTrue(stats, stats.contains("<dt>rowValues</dt><dd><ul><li>3</li><li>2</li></ul></dd>"));
	}
}
