package com.calvodex.erp.client.ember.api.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.util.CommonUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Exchange health monitoring (/exchange/api/json/monitor/...). */
public class MonitoringJobTest {
	private final long org = 600000000L + (System.nanoTime() % 100000000L);

	/** server.home and server.dir as the host sets them (the default monitors are read from conf/erp/monitor). */
	@BeforeClass
	public static void host() throws Exception {
		com.adventnet.mfw.Starter.initialize();
	}

	@After
	public void clean() throws Exception {
		SchedulerImpl.exec("DELETE FROM ERPMonitorConfiguration WHERE ORG_ID = ?", org);
		SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", org);
	}

	/**
	 * Monitoring is an audit-licence feature: an unlicensed install refuses to configure it (licenseError), leaves the organization's
	 * monitoring off, and runNow of a monitor that is not loaded does nothing and reports no error.
	 */
	@Test
	public void unlicensedInstallCannotTurnMonitoringOn() throws Exception {
		// the default monitors and the monitoring row a new organization's first gathering creates
		MonitoringManager.createMonitoringDefaultMonitors(org);
		assertEquals(2L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM AUDReportConfig WHERE ORG_ID = ?", org)));
		ApiSession s = new ApiSession();
		ApiSession.Reply r = s.call("/monitor/updateMonitoringConfiguration",
				ApiSession.params("params", new JSONObject().put("orgId", String.valueOf(org)).put("action", "configure").toString()));
		assertEquals(200, r.code);
		assertEquals("licenseError", new JSONObject(r.body).getString("status"));
		assertEquals(false, SchedulerImpl.one("SELECT MONITOR_CONFIGURED FROM ERPMonitorConfiguration WHERE ORG_ID = ?", org));

		r = s.call("/monitor/getMonitoringConfiguration", ApiSession.params("JSONString", new JSONObject().put("orgId", String.valueOf(org)).toString()));
		assertFalse(new JSONObject(r.body).getBoolean("status"));

		r = s.call("/monitor/runNow", ApiSession.params("params", new JSONObject().put("monitorId", 987654321L).toString()));
		assertEquals(200, r.code);
		assertFalse(new JSONObject(r.body).has("errorMessage"));
	}

	/** A CPU monitor saved for an organization watches its Exchange servers (run now then stops at the licence rule). */
	@Test
	public void savedMonitorWatchesTheServers() throws Exception {
		Long orgId = GatheringTestSupport.orgWithServer("t39" + System.nanoTime());
		try {
			new ApiSession().call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t39-" + orgId).put("categoryId", 5).put("orgId", orgId).toString()));
			Long id = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = 5", orgId));
			assertEquals(java.util.List.of(SchedulerImpl.lng(SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId))),
					((NewMonitor) MonitoringManager.getInstance().getMonitors().get(id)).getInputs());
		} finally {
			SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", orgId);
			GatheringTestSupport.dropOrgWithServer(orgId);
		}
	}

	/** Disabling a saved monitor succeeds, and the activity log records it with the success status. */
	@Test
	public void disabledMonitorIsLoggedAsSucceeded() throws Exception {
		Long orgId = GatheringTestSupport.orgWithServer("t39e" + System.nanoTime());
		try {
			ApiSession s = new ApiSession();
			s.call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t39e-" + orgId).put("categoryId", 5).put("orgId", orgId).toString()));
			Long id = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = 5", orgId));
			assertEquals("SuccessfullyDisabled", new JSONObject(s.call("/monitor/enableDisable", ApiSession.params("params", new JSONObject().put("monitorId", id).put("action", "Disable").toString())).body).getString("status"));
			assertEquals(com.calvodex.erp.server.i18n.ResourceBundleMgr.getInstance().getBundle().getString("erp.audit.Success"),
					SchedulerImpl.one("SELECT status FROM ERPHDTActivityDetails WHERE organization_id = ? AND hdt_activity_type_id = 9 ORDER BY unique_id DESC LIMIT 1", orgId));
		} finally {
			SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", orgId);
			GatheringTestSupport.dropOrgWithServer(orgId);
		}
	}

	/** The CPU and memory monitors a new organization gets at its first gathering open with their views (time, server, usage). */
	@Test
	public void defaultMonitorReportsOpenWithTheirViews() throws Exception {
		Long orgId = GatheringTestSupport.addDescribedOrg("t39v" + System.nanoTime());
		try {
			for (long category : new long[] {5, 6}) {
				Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = ?", orgId, category));
				ApiSession.Reply r = new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
						.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
						.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId)).toString()));
				JSONObject data = new JSONObject(r.body).getJSONObject("REPORTDATA");
				assertEquals(r.body, "SERVER_NAME", data.getJSONArray("columnList").getJSONObject(1).getString("COLUMNNAME"));
				assertEquals(r.body, 0, data.getJSONArray("reportRows").length());
			}
		} finally {
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Begun behind the licence check: CPU, memory, mailbox database size and server volume monitors saved for a described
	 * organization whose server EX1 has its counters and database DB1 its size described; the monitors' commands are made as
	 * MonitorTrigger makes them and run as InvokeCmdMonitorCollector, PowerShellMonitorCollector and StorageMonitorCollector run
	 * them once the check has passed, and the monitors' reports show EX1's CPU use, its memory (75 % of 8 GB used), DB1's
	 * 12.5 GB and EX1's 50 GB free on its volume.
	 */
	@Test
	public void monitorsShowTheDescribedCounters() throws Exception {
		Long orgId = countedOrg("t39c");
		try {
			for (Object[] c : new Object[][] {{5L, "\"CPU_UTILIZATION\":{\"isHTML\":false,\"value\":\"38\"}"}, {6L, "\"MEMORY_UTILIZATION\":{\"isHTML\":false,\"value\":\"75\"}"},
					{39L, "\"SIZE\":{\"isHTML\":false,\"value\":\"13421772800\"}"}, {40L, "\"FREE_SPACE\":{\"isHTML\":false,\"value\":\"53687091200\"}"}}) {
				new ApiSession().call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t39-" + c[0]).put("categoryId", c[0]).put("orgId", orgId).toString()));
				Long monitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT MAX(report_config_id) FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = ?", orgId, c[0]));
				if (c[0].equals(39L)) {
					databaseSizes(orgId, monitor);
				} else if (c[0].equals(40L)) {
					HashMap<String, HashMap> commands = new HashMap<>();
					PowerShellTaskUtil.getFinalQuery(monitor, (NewMonitor) MonitoringManager.getInstance().getMonitors().get(monitor), AuditCategoryHandler.getInstance().getCategoryObject(40L),
							commands, "Servers", AuditCategoryHandler.getInstance().getCategoryObject(40L).getCommandSchema(), 40L);
					for (HashMap d : commands.values()) { // StorageMonitorCollector: its SQL, a row of each managed server to the listener
						PowerShellCommand psCmd = new PowerShellCommand((String) d.get("COMMAND"), d, MonitoringManager.getInstance().getProcessor());
						try (java.sql.Connection con = RelationalAPI.getInstance().getConnection(); java.sql.ResultSet rs = con.createStatement().executeQuery(psCmd.getcommandLet())) {
							while (rs.next()) psCmd.getCallBackListener().update(new java.util.Hashtable<>(java.util.Map.of("TotalVolume", rs.getLong("TOTAL_VOLUME_SIZE"), "FreeSpace", rs.getLong("FREE_SPACE"),
									"OBJECT_NAME", rs.getString("SERVER_NAME"), "OBJECT_ID", rs.getLong("SERVER_ID"), "MONITOR_LIST", psCmd.getMonitorList(), "EVENT_ID", 1000, "CategoryId", 40L, "ORG_ID", orgId)));
						}
					}
				} else {
					counters(orgId, monitor, (Long) c[0]);
				}
				Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE report_config_id = ?", monitor));
				String rows = "";
				for (int i = 0; i < 60 && !rows.contains("value"); i++, Thread.sleep(500)) {
					rows = new JSONObject(new ApiSession().call("/report/getReportData", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).put("orgId", orgId)
							.put("cvId", SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)).put("fromIndex", 1).put("range", 25)
							.put("filterInputs", new JSONObject()).put("inputValues", new JSONObject().put("orgId", orgId)).toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
				}
				assertEquals(rows, true, rows.contains((String) c[1]));
			}
		} finally {
			SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Begun behind the licence check: a CPU monitor saved through the console, EX1's counters collected (run as in monitorsShowTheDescribedCounters),
	 * opens as the console opens it (getReportInputParams) and exports its rows as CSV through /report/exportReport, sorted as its view says
	 * (getCustomView's tableViewConfig: TIME_GENERATED, DESC).
	 */
	@Test
	public void savedMonitorExportsItsRows() throws Exception {
		Long orgId = countedOrg("t58m");
		try {
			ApiSession s = new ApiSession();
			s.call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t58").put("categoryId", 5).put("orgId", orgId).toString()));
			Long monitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT MAX(report_config_id) FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = 5", orgId));
			counters(orgId, monitor, 5L);
			Object reportId = SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE report_config_id = ?", monitor);
			JSONObject input = new JSONObject(s.call("/monitor/getReportInputParams", ApiSession.params("JSONString", new JSONObject().put("reportId", reportId).toString())).body);
			JSONObject tab = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", input.getJSONObject("inputParams").getJSONObject("cvIdObj").get("cvID"))
					.put("fromIndex", 1).put("range", 25).put("sortColumn", "TIME_GENERATED").put("sortOrder", "DESC").put("filterInputs", new JSONObject())
					.put("inputValues", input.getJSONObject("inputValues"));
			String csv = "";
			for (int i = 0; i < 60 && !csv.contains("EX1,38"); i++, Thread.sleep(500)) {
				csv = new String(s.call("/report/exportReport", ApiSession.params("reportType", "csv", "params", new JSONObject().put("tabInputParams", tab).toString())).bytes, "UTF-8");
			}
			assertEquals(csv, true, csv.startsWith("Time,Server,CPU usage (%)") && csv.contains("EX1,38"));
		} finally {
			SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Begun behind the licence check: the CPU and memory monitors a described organization gets at its first gathering, started as enabling monitoring
	 * starts them, collect EX1's counters (run as in monitorsShowTheDescribedCounters), and the CPU and memory dashboard shows them: on Monitor.do and in its widgets' JSON
	 * (/RestAPI/GetEmberDashboard loadComponent of the layout's containers: top ten CPU use 38 %, top ten memory use 75 %).
	 */
	@Test
	public void dashboardShowsTheCollectedCounters() throws Exception {
		Long orgId = countedOrg("t39d");
		try {
			MonitoringManager.EnableDisableMonitoring(orgId, "enable"); // what updateMonitoringConfiguration does once the licence check passed
			for (long c : new long[] {5, 6}) {
				counters(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = ? AND IS_DEFAULT", orgId, c)), c);
			}
			com.calvodex.testutil.WebConsole web = new com.calvodex.testutil.WebConsole();
			web.login("admin", "admin");
			String page = "";
			for (int i = 0; i < 60 && !page.contains("75%"); i++, Thread.sleep(500)) {
				page = web.get("/Monitor.do?methodToCall=getDashBoard&layoutName=erp.home.layout.name.cpumemoryusage&orgId=" + orgId).body();
			}
			assertEquals(page, true, page.contains("38%") && page.contains("75%"));
			for (String[] w : new String[][] {{"11", "38%"}, {"12", "75%"}}) {
				String widget = web.post("/RestAPI/GetEmberDashboard", "operation", "loadComponent", "params", new JSONObject().put("isEmber", true).put("containerId", w[0])
						.put("layoutName", "erp.home.layout.name.cpumemoryusage").put("tabId", 3).put("orgId", orgId).put("timeduration", "today").toString()).body();
				assertEquals(widget, "EX1", new JSONObject(widget).getJSONObject("DATA").getJSONArray("reportList").getJSONArray(0).getJSONObject(0).get("value"));
				assertEquals(widget, w[1], new JSONObject(widget).getJSONObject("DATA").getJSONArray("reportList").getJSONArray(0).getJSONObject(1).get("value"));
			}
		} finally {
			SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * Begun behind the licence check: alert profiles saved through the console for a described organization, one on its CPU monitor and two
	 * on a mailbox database size monitor with the thresholds the user sets (Size over 10GB, over 20GB), which the console runs now; when EX1's
	 * counters and its databases' sizes (DB1 12.5 GB, DB3 1 GB, one answer) come in (run as in monitorsShowTheDescribedCounters), the CPU
	 * profile mails the server with its CPU use, the 10GB profile the database past its threshold alone, the 20GB profile nothing.
	 */
	@Test
	public void alertMailsCarryServerAndValue() throws Exception {
		Long orgId = countedOrg("t36c");
		try (com.calvodex.testutil.SmtpSink smtp = new com.calvodex.testutil.SmtpSink()) {
			MonitoringManager.EnableDisableMonitoring(orgId, "enable");
			Long cpu = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = 5 AND IS_DEFAULT", orgId));
			alertProfile(smtp, cpu, "t36-cpu", "CPU use %CPU Utilization%", "", new JSONObject());
			new ApiSession().call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t36d").put("categoryId", 39).put("orgId", orgId).put("gatheringInterval", 15).toString()));
			Long size = SchedulerImpl.lng(SchedulerImpl.one("SELECT MAX(report_config_id) FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = 39", orgId));
			for (String t : new String[] {"10GB", "20GB"}) {
				alertProfile(smtp, size, "t36-" + t, "", "39", new JSONObject().put("0", new JSONObject().put("VARIABLE_ID", "Size").put("REL_OPERATOR", "5").put("VALUE_TEXT", t).put("RULE_INDEX", 1)));
			}
			new ApiSession().call("/monitor/runNow", ApiSession.params("params", new JSONObject().put("monitorId", size).toString()));
			counters(orgId, cpu, 5L);
			databaseSizes(orgId, size);
			for (int i = 0; i < 60 && smtp.mails.size() < 2; i++) Thread.sleep(500);
			String mails = smtp.mails.toString();
			assertEquals(mails, true, mails.contains("EX1 server CPU use 38") && mails.contains("Subject: t36-10GB") && mails.contains("\"Mailbox Database Name\"\n\"DB1\"\n\n")
					&& !mails.contains("t36-20GB"));
		} finally {
			SchedulerImpl.exec("DELETE FROM AUDReportConfig WHERE ORG_ID = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/**
	 * A described organization (as the console adds it) whose server EX1 has its CPU (37.6 %) and memory (75 % of 8 GB used) counters
	 * described and owns database DB1 (12.5 GB) and DB3 (1 GB).
	 */
	private static Long countedOrg(String id) throws Exception {
		String org = id + System.nanoTime();
		Path dir = GatheringTestSupport.describeOrg(org), ldif = dir.resolve("directory.ldif");
		String text = String.join("\n", Files.readAllLines(ldif)).replace("cn: EX1\n", "cn: EX1\npercentProcessorTime: 37.6\ntotalVisibleMemorySize: 8388608\nfreePhysicalMemory: 2097152\n");
		String db1 = text.substring(text.indexOf("dn: CN=DB1,"), text.indexOf("\n\n", text.indexOf("dn: CN=DB1,")));
		Files.write(ldif, java.util.List.of(text.replace(db1, db1 + "\nedbFileSize: 13421772800"), "", db1.replace("DB1", "DB3").replace("-db1", "-db3") + "\nedbFileSize: 1073741824", ""));
		return GatheringTestSupport.addDescribedOrg(org, dir);
	}

	/** The CPU or memory monitor's commands made as MonitorTrigger makes them, run as InvokeCmdMonitorCollector runs them once the licence check has passed. */
	private static void counters(Long orgId, Long monitor, long category) throws Exception {
		HashMap<String, HashMap> commands = new HashMap<>();
		PowerShellTaskUtil.getFinalQuery(((NewMonitor) MonitoringManager.getInstance().getMonitors().get(monitor)).getInputs(), monitor, commands, "Servers",
				AuditCategoryHandler.getInstance().getCategoryObject(category).getCommandSchema(), category, orgId, CommonUtil.getPersistence().get("Servers", (com.adventnet.ds.query.Criteria) null));
		for (HashMap d : commands.values()) {
			PowerShellCommand psCmd = new PowerShellCommand((String) d.get("COMMAND"), d, MonitoringManager.getInstance().getProcessor());
			for (IDataProvider p : DataProviderManager.getInstance().getProvider(new ProviderInfo("Cpu_Monitor", psCmd.getServerVersion().toString(), (Long) d.get("OBJECT_ID"), ProviderType.SERVER))) {
				if (p.getCpuUsage(psCmd)) break;
			}
		}
	}

	/**
	 * The database size monitor's command on EX1 as MonitorTrigger makes it (one per Mailbox server), run as PowerShellMonitorCollector runs it once the
	 * licence check has passed: the command with its columns, on the organization's servers.
	 */
	private static void databaseSizes(Long orgId, Long monitor) throws Exception {
		PowerShellCommand psCmd = new PowerShellCommand(AuditCategoryHandler.getInstance().getCategoryObject(39L).getCommandSchema() + " -Server EX1", new HashMap(java.util.Map.of("MONITOR_LIST",
				new java.util.ArrayList<>(java.util.List.of(monitor)), "ORG_ID", orgId, "OBJECT_ID", 11L, "CATEGORY_ID", 39L, "OBJECT_NAME", "Database", "SERVER_VERSION",
				SchedulerImpl.one("SELECT server_version FROM servers WHERE org_id = ? AND server_name = 'EX1'", orgId))), MonitoringManager.getInstance().getProcessor());
		for (java.util.Map.Entry<String, String> e : PowerShellOrgDBHandler.getServerNameUriMap(orgId, psCmd.getServerVersion(), false, 0L, false, "monitor").entrySet()) {
			PSNativeHandler.executeMonitorCommand(e.getKey(), e.getValue(), psCmd.getCredential(), psCmd.getcommandLet() + " | Select " + String.join(",", psCmd.getColumnList()),
					psCmd.getColumnList(), psCmd.getSendBackDetails(), new NativeException(), psCmd.getCallBackListener());
		}
	}

	/** Points the program's mail settings at smtp and saves, as the console does, a mailing alert profile (name, mail subject) on the monitor's report with its message and rules. */
	private static void alertProfile(com.calvodex.testutil.SmtpSink smtp, Long monitor, String name, String message, String categoryId, JSONObject rules) throws Exception {
		com.calvodex.ads.fw.mail.MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port()).put("FROM_MAIL_ID", "erp@example.test").put("CONNECTION_SECURITY_ID", 0));
		new ApiSession().call("/admin/saveAlertProfile", ApiSession.params("queryParams", new JSONObject().put("params", new JSONObject().put("MODULE_NAME", "monitor")
				.put("ALERT_PROFILE_ID", "0").put("ALERT_PROFILE_NAME", name).put("DESCRIPTION", "").put("ALERT_PROFILE_TYPE", 1).put("IS_ENABLED", true).put("IS_MAIL_ENABLED", true)
				.put("MAIL_SUBJECT", name).put("MSG_MACRO", message).put("MAIL_IDS", new org.json.JSONArray().put("ops@example.test")).put("IS_SMS_ENABLED", false)
				.put("REPORTS", new JSONObject().put(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE report_config_id = ?", monitor).toString(), name)).toString())
				.put("filter", new JSONObject().put("categoryId", categoryId).put("Rules", rules).put("profileName", name).put("operator", "101").toString()).toString()));
	}
}
