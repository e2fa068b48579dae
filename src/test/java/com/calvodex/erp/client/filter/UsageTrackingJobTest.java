package com.calvodex.erp.client.filter;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.testutil.TaskRun;

/** Usage tracking of page views (METrackFilter, UrlClicksHandler) and the Demo Task, which acts on demo installs only. */
public class UsageTrackingJobTest {

	@Test
	public void dashboardViewsAreCountedAndStoredEveryTenthClick() throws Exception {
		String layout = "Home"; // the shipped home layout, tracked from a fresh install
		SchedulerImpl.exec("UPDATE erpdashboardclicks SET no_of_clicks = 0 WHERE layout_name = ?", layout);
		// the tracker reads the tracked layouts once, when it is made: start from a fresh one (as at server start)
		java.lang.reflect.Field made = com.calvodex.erp.client.tracker.UrlClicksHandler.class.getDeclaredField("handler");
		made.setAccessible(true);
		made.set(null, null);
		try {
			METrackFilter filter = new METrackFilter();
			HttpServletRequest req = mock(HttpServletRequest.class);
			when(req.getRequestURI()).thenReturn("/exchange/Monitor.do");
			when(req.getQueryString()).thenReturn("methodToCall=getDashBoard&selectedTab=monitoring&layoutName=" + layout);
			when(req.getParameter(anyString())).thenAnswer(i -> "layoutName".equals(i.getArgument(0)) ? layout : null);
			HttpServletResponse resp = mock(HttpServletResponse.class);
			FilterChain chain = mock(FilterChain.class);
			for (int i = 0; i < 9; i++) filter.doFilter(req, resp, chain);
			assertEquals(0L, SchedulerImpl.lng(SchedulerImpl.one("SELECT no_of_clicks FROM erpdashboardclicks WHERE layout_name = ?", layout)).longValue());
			filter.doFilter(req, resp, chain);
			assertEquals(10L, SchedulerImpl.lng(SchedulerImpl.one("SELECT no_of_clicks FROM erpdashboardclicks WHERE layout_name = ?", layout)).longValue());
			verify(chain, times(10)).doFilter(req, resp);
		} finally {
			SchedulerImpl.exec("UPDATE erpdashboardclicks SET no_of_clicks = 0 WHERE layout_name = ?", layout);
		}
	}

	/** Views of a shipped report (its page asks getReportInputParams of the served console) count for the report (written back every tenth view). */
	@Test
	public void reportViewsAreCounted() throws Exception {
		java.lang.reflect.Field made = com.calvodex.erp.client.tracker.UrlClicksHandler.class.getDeclaredField("handler");
		made.setAccessible(true);
		made.set(null, null);
		String count = "SELECT no_of_clicks FROM erpurlclicks WHERE uvh_value = 'Reports:REPORT_ID:Mailboxes'";
		long before = SchedulerImpl.lng(SchedulerImpl.one(count));
		com.calvodex.testutil.WebConsole console = new com.calvodex.testutil.WebConsole();
		console.login("admin", "admin");
		for (int i = 0; i < 10; i++) console.post("/exchange/api/json/report/getReportInputParams", "JSONString", "{\"reportId\":1}");
		assertEquals(before + 10, SchedulerImpl.lng(SchedulerImpl.one(count)).longValue());
	}

	/** A run of an organization's Instant Search (a Content Search report) from the console is counted under the Content Search category. */
	@Test
	public void contentSearchRunsAreCounted() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("t" + System.nanoTime());
		try {
			Object reportId = SchedulerImpl.one("SELECT c.report_id FROM audreportconfig c JOIN reports r ON r.report_id = c.report_id WHERE c.org_id = ? AND r.report_category_id = 14", orgId);
			com.calvodex.testutil.WebConsole console = new com.calvodex.testutil.WebConsole();
			console.login("admin", "admin");
			console.post("/exchange/api/json/report/generateReport", "params", "{\"reportId\":" + reportId + ",\"orgId\":" + orgId + ",\"cvId\":"
					+ SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId) + ",\"inputValues\":{\"orgId\":\"" + orgId + "\"}}");
			assertEquals("content_search", SchedulerImpl.one("SELECT category FROM erpreportstracking WHERE report_name = 'Instant Search' AND module_name = 'ContentSearch'"));
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	/** Views of an organization's audit report headers count for the report's category (written back every tenth view), also across a view of a report the tracker does not know. */
	@Test
	public void auditReportViewsAreCounted() throws Exception {
		Long orgId = com.calvodex.erp.server.scheduler.GatheringTestSupport.addDescribedOrg("t" + System.nanoTime());
		java.lang.reflect.Field made = com.calvodex.erp.client.tracker.UrlClicksHandler.class.getDeclaredField("handler");
		made.setAccessible(true);
		made.set(null, null);
		try {
			Object reportId = SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId);
			long before = SchedulerImpl.lng(SchedulerImpl.one("SELECT no_of_clicks FROM erpauditclicks WHERE category_id = 2"));
			HttpServletRequest req = mock(HttpServletRequest.class);
			when(req.getRequestURI()).thenReturn("/exchange/Audit.do");
			when(req.getQueryString()).thenReturn("methodToCall=getReportHeader&selectedTab=audit&reportId=" + reportId);
			when(req.getParameter(anyString())).thenAnswer(i -> "reportId".equals(i.getArgument(0)) ? String.valueOf(reportId) : null);
			METrackFilter filter = new METrackFilter();
			for (int i = 0; i < 10; i++) filter.doFilter(req, mock(HttpServletResponse.class), mock(FilterChain.class));
			assertEquals(before + 10, SchedulerImpl.lng(SchedulerImpl.one("SELECT no_of_clicks FROM erpauditclicks WHERE category_id = 2")).longValue());
			// a view of a report the tracker does not know (an old link to a removed report) keeps the views counted before it
			for (int i = 0; i < 5; i++) filter.doFilter(req, mock(HttpServletResponse.class), mock(FilterChain.class));
			filter.doFilter(reportHeader(SchedulerImpl.lng(SchedulerImpl.one("SELECT max(report_id) FROM audreportconfig")) + 1000), mock(HttpServletResponse.class), mock(FilterChain.class));
			for (int i = 0; i < 5; i++) filter.doFilter(req, mock(HttpServletResponse.class), mock(FilterChain.class));
			assertEquals(before + 20, SchedulerImpl.lng(SchedulerImpl.one("SELECT no_of_clicks FROM erpauditclicks WHERE category_id = 2")).longValue());
		} finally {
			com.calvodex.erp.server.scheduler.GatheringTestSupport.dropDescribedOrg(orgId);
		}
	}

	private static HttpServletRequest reportHeader(Object reportId) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getRequestURI()).thenReturn("/exchange/Audit.do");
		when(req.getQueryString()).thenReturn("methodToCall=getReportHeader&selectedTab=audit&reportId=" + reportId);
		when(req.getParameter(anyString())).thenAnswer(i -> "reportId".equals(i.getArgument(0)) ? String.valueOf(reportId) : null);
		return req;
	}

	/** A page asked with an empty reportId is still served: tracking does not stop the request. */
	@Test
	public void pageWithEmptyReportIdIsServed() throws Exception {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getRequestURI()).thenReturn("/exchange/Reports.do");
		when(req.getQueryString()).thenReturn("methodToCall=createreport&reportId=");
		when(req.getParameter(anyString())).thenAnswer(i -> "reportId".equals(i.getArgument(0)) ? "" : null);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		FilterChain chain = mock(FilterChain.class);
		new METrackFilter().doFilter(req, resp, chain);
		verify(chain).doFilter(req, resp);
	}

	/** A fresh install runs the Demo Task daily (its shipped schedule); without a demo licence (no conf/demo.conf) it leaves stored dates alone. */
	@Test
	public void demoTaskRunsDailyAndChangesNothingOnARealInstall() throws Exception {
		String layout = "t4-demo-" + System.nanoTime();
		java.sql.Timestamp old = java.sql.Timestamp.valueOf("2020-01-02 03:04:05");
		SchedulerImpl.exec("INSERT INTO audalerts (timestamp, alert_profile_name) VALUES (?, ?)", old, layout);
		try {
			Map<String, Object> demo = SchedulerImpl.query("SELECT ti.schedule_id, ti.instance_id, ti.schedule_time FROM task_input ti JOIN schedule s ON s.schedule_id = ti.schedule_id WHERE s.schedule_name = 'Demo Task'").get(0);
			assertTrue("armed for the next day", ((java.sql.Timestamp) demo.get("SCHEDULE_TIME")).getTime() < System.currentTimeMillis() + 86400000L);
			SchedulerImpl.getInstance().preponeTask(SchedulerImpl.lng(demo.get("INSTANCE_ID")));
			Map<String, Object> audit = com.calvodex.erp.server.scheduler.GatheringTestSupport.awaitAudit(SchedulerImpl.lng(demo.get("SCHEDULE_ID")), 60);
			assertEquals(audit.toString(), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
			assertEquals(old, SchedulerImpl.one("SELECT timestamp FROM audalerts WHERE alert_profile_name = ?", layout));
		} finally {
			SchedulerImpl.exec("DELETE FROM audalerts WHERE alert_profile_name = ?", layout);
		}
	}

	/** On a demo install (conf/demo.conf of server.dir says demo.isDemo=true) the Demo Task moves the stored data up to today. */
	@Test
	public void demoTaskMovesTheDemoDataToToday() throws Exception {
		com.adventnet.mfw.Starter.initialize();
		java.io.File dir = java.nio.file.Files.createTempDirectory("demo-install").toFile();
		new java.io.File(dir, "conf").mkdirs();
		java.nio.file.Files.write(new java.io.File(dir, "conf/demo.conf").toPath(), "demo.isDemo=true\n".getBytes());
		String serverDir = System.getProperty("server.dir");
		String layout = "t4-demo-" + System.nanoTime();
		SchedulerImpl.exec("DELETE FROM audalerts");
		SchedulerImpl.exec("INSERT INTO audalerts (timestamp, alert_profile_name) VALUES (?, ?)", java.sql.Timestamp.valueOf("2020-01-02 03:04:05"), layout);
		System.setProperty("server.dir", dir.getPath());
		try {
			Map<String, Object> audit = TaskRun.run("Demo Task");
			assertEquals(audit.toString(), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
			java.sql.Timestamp moved = (java.sql.Timestamp) SchedulerImpl.one("SELECT timestamp FROM audalerts WHERE alert_profile_name = ?", layout);
			assertTrue(moved.toString(), Math.abs(moved.getTime() - System.currentTimeMillis()) < 3L * 86400000L);
		} finally {
			System.setProperty("server.dir", serverDir);
			SchedulerImpl.exec("DELETE FROM audalerts WHERE alert_profile_name = ?", layout);
		}
	}
}
