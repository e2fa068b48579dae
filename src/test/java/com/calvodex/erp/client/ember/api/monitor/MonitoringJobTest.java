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
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 39: Exchange health monitoring (/exchange/api/json/monitor/...). */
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
		Long orgId = GatheringTestSupport.addDescribedOrg("t39c" + System.nanoTime());
		Path ldif = Paths.get(System.getProperty("nativehost.org"), "directory.ldif");
		Files.write(ldif, Files.readAllLines(ldif).stream().map(l -> l.equals("cn: EX1") ? l + "\npercentProcessorTime: 37.6\ntotalVisibleMemorySize: 8388608\nfreePhysicalMemory: 2097152"
				: l.equals("cn: DB1") ? l + "\nedbFileSize: 13421772800" : l).collect(Collectors.toList()));
		try {
			for (Object[] c : new Object[][] {{5L, "\"CPU_UTILIZATION\":{\"isHTML\":false,\"value\":\"38\"}"}, {6L, "\"MEMORY_UTILIZATION\":{\"isHTML\":false,\"value\":\"75\"}"},
					{39L, "\"SIZE\":{\"isHTML\":false,\"value\":\"13421772800\"}"}, {40L, "\"FREE_SPACE\":{\"isHTML\":false,\"value\":\"53687091200\"}"}}) {
				new ApiSession().call("/monitor/saveMonitor", ApiSession.params("params", new JSONObject().put("monitorName", "t39-" + c[0]).put("categoryId", c[0]).put("orgId", orgId).toString()));
				Long monitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT MAX(report_config_id) FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = ?", orgId, c[0]));
				String schema = AuditCategoryHandler.getInstance().getCategoryObject((Long) c[0]).getCommandSchema();
				HashMap<String, HashMap> commands = new HashMap<>();
				if (c[0].equals(39L)) { // MonitorTrigger's size commands: one per Mailbox server
					commands.put("", new HashMap(java.util.Map.of("MONITOR_LIST", new java.util.ArrayList<>(java.util.List.of(monitor)), "ORG_ID", orgId, "OBJECT_ID", 11L, "CATEGORY_ID", c[0],
							"OBJECT_NAME", "Database",
							"SERVER_VERSION", SchedulerImpl.one("SELECT server_version FROM servers WHERE org_id = ? AND server_name = 'EX1'", orgId), "COMMAND", schema + " -Server EX1")));
				} else if (c[0].equals(40L)) {
					PowerShellTaskUtil.getFinalQuery(monitor, (NewMonitor) MonitoringManager.getInstance().getMonitors().get(monitor), AuditCategoryHandler.getInstance().getCategoryObject(40L),
							commands, "Servers", schema, 40L);
				} else {
					PowerShellTaskUtil.getFinalQuery(((NewMonitor) MonitoringManager.getInstance().getMonitors().get(monitor)).getInputs(), monitor, commands, "Servers",
							schema, (Long) c[0], orgId, CommonUtil.getPersistence().get("Servers", (com.adventnet.ds.query.Criteria) null));
				}
				for (HashMap d : commands.values()) {
					PowerShellCommand psCmd = new PowerShellCommand((String) d.get("COMMAND"), d, MonitoringManager.getInstance().getProcessor());
					if (c[0].equals(39L)) { // PowerShellMonitorCollector: the command with its columns, on the organization's servers
						for (java.util.Map.Entry<String, String> e : PowerShellOrgDBHandler.getServerNameUriMap(orgId, psCmd.getServerVersion(), false, 0L, false, "monitor").entrySet()) {
							PSNativeHandler.executeMonitorCommand(e.getKey(), e.getValue(), psCmd.getCredential(), psCmd.getcommandLet() + " | Select " + String.join(",", psCmd.getColumnList()),
									psCmd.getColumnList(), psCmd.getSendBackDetails(), new NativeException(), psCmd.getCallBackListener());
						}
						continue;
					}
					if (c[0].equals(40L)) { // StorageMonitorCollector: its SQL, a row of each managed server to the listener
						try (java.sql.Connection con = RelationalAPI.getInstance().getConnection(); java.sql.ResultSet rs = con.createStatement().executeQuery(psCmd.getcommandLet())) {
							while (rs.next()) psCmd.getCallBackListener().update(new java.util.Hashtable<>(java.util.Map.of("TotalVolume", rs.getLong("TOTAL_VOLUME_SIZE"), "FreeSpace", rs.getLong("FREE_SPACE"),
									"OBJECT_NAME", rs.getString("SERVER_NAME"), "OBJECT_ID", rs.getLong("SERVER_ID"), "MONITOR_LIST", psCmd.getMonitorList(), "EVENT_ID", 1000, "CategoryId", 40L, "ORG_ID", orgId)));
						}
						continue;
					}
					for (IDataProvider p : DataProviderManager.getInstance().getProvider(new ProviderInfo("Cpu_Monitor", psCmd.getServerVersion().toString(), (Long) d.get("OBJECT_ID"), ProviderType.SERVER))) {
						if (p.getCpuUsage(psCmd)) break;
					}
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
	 * Begun behind the licence check: the CPU and memory monitors a described organization gets at its first gathering, started as enabling monitoring
	 * starts them, collect EX1's counters (run as in monitorsShowTheDescribedCounters), and the CPU and memory dashboard shows them: on Monitor.do and in its widgets' JSON
	 * (/RestAPI/GetEmberDashboard loadComponent of the layout's containers: top ten CPU use 38 %, top ten memory use 75 %).
	 */
	@Test
	public void dashboardShowsTheCollectedCounters() throws Exception {
		Long orgId = GatheringTestSupport.addDescribedOrg("t39d" + System.nanoTime());
		Path ldif = Paths.get(System.getProperty("nativehost.org"), "directory.ldif");
		Files.write(ldif, Files.readAllLines(ldif).stream().map(l -> l.equals("cn: EX1") ? l + "\npercentProcessorTime: 37.6\ntotalVisibleMemorySize: 8388608\nfreePhysicalMemory: 2097152" : l)
				.collect(Collectors.toList()));
		try {
			MonitoringManager.EnableDisableMonitoring(orgId, "enable"); // what updateMonitoringConfiguration does once the licence check passed
			for (long c : new long[] {5, 6}) {
				Long monitor = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_config_id FROM AUDReportConfig WHERE ORG_ID = ? AND CATEGORY_ID = ? AND IS_DEFAULT", orgId, c));
				HashMap<String, HashMap> commands = new HashMap<>();
				PowerShellTaskUtil.getFinalQuery(((NewMonitor) MonitoringManager.getInstance().getMonitors().get(monitor)).getInputs(), monitor, commands, "Servers",
						AuditCategoryHandler.getInstance().getCategoryObject(c).getCommandSchema(), c, orgId, CommonUtil.getPersistence().get("Servers", (com.adventnet.ds.query.Criteria) null));
				for (HashMap d : commands.values()) {
					PowerShellCommand psCmd = new PowerShellCommand((String) d.get("COMMAND"), d, MonitoringManager.getInstance().getProcessor());
					for (IDataProvider p : DataProviderManager.getInstance().getProvider(new ProviderInfo("Cpu_Monitor", psCmd.getServerVersion().toString(), (Long) d.get("OBJECT_ID"), ProviderType.SERVER))) {
						if (p.getCpuUsage(psCmd)) break;
					}
				}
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
}
