/*
 * Tests report scheduling end to end against the running server. Schedules are made either
 * directly with ReportSchedulerCreator or by posting the console's schedule form through
 * WebConsole, then run through the task engine. Results are checked in the database, in the
 * storage folder and in an in-process SMTP sink. deliver covers both createSchedule overloads, and
 * saveScheduleForm builds the form the three console tests post. Mail settings point at the sink
 * only for the length of a test, and each test deletes the schedules, rows, settings and files it
 * made in finally.
 */
package com.calvodex.erp.server.reportscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.erp.server.datacollection.eventlog.RealTimeEventJobTest;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.testutil.SmtpSink;
import com.calvodex.testutil.WebConsole;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * A schedule of the seeded Mailboxes report (report 1) made by ReportSchedulerCreator, in its form for several
 * reports and in the single-report form the console's schedule form and Run Now use, run once through the task engine
 * (ReportSchedulingTask): the report is exported into the storage path and mailed as an attachment.
 */
public class ScheduledReportDeliveryJobTest {

	@Test
	public void scheduledReportIsExportedAndMailed() throws Exception {
		// Uses the createSchedule overload that takes several reports.
		deliver(false);
	}

	@Test
	public void singleReportScheduleIsExportedAndMailed() throws Exception {
		// Uses the single-report overload that the console's form and Run Now go through.
		deliver(true);
	}

	private void deliver(boolean single) throws Exception {
		// Keeps ids unique per run within a fixed range, e.g. mark 12345678 gives org 812345678
		// and name t7-sched-12345678; org ids stay between 800000000 and 899999999.
		long mark = System.nanoTime() % 100000000L;
		long orgId = 800000000L + mark;
		String name = "t7-sched-" + mark;
		Path store = Files.createTempDirectory("t7-sched");
		// Saved so that finally can restore the server's own mail settings.
		JSONObject savedMail = MailHandler.getMailSettings();
		Long sid = null;
		try (SmtpSink smtp = new SmtpSink()) {
			// Two managed, undeleted mailboxes in the new org are the rows the exported report
			// must contain.
			SchedulerImpl.exec("INSERT INTO mailbox (org_id, deleted, managed, mailbox_display_name, mailbox_email, mailbox_alias_name) VALUES"
					+ " (?, false, true, 'Alice', 'alice@example.test', 'alice'), (?, false, true, 'Bob', 'bob@example.test', 'bob')", orgId, orgId);
			// Sends outgoing mail to the local sink on the port it listens on.
			MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port())
					.put("FROM_MAIL_ID", "erp@example.test").put("CONNECTION_SECURITY_ID", 0));
			// The admin login is used as the schedule's owner.
			Long owner = SchedulerImpl.lng(SchedulerImpl.one("SELECT login_id FROM aaalogin WHERE name = 'admin'"));

			// Daily at 00:01, but the test does not wait for that time: it brings the first
			// instance forward.
			Hashtable<String, Object> time = new Hashtable<>();
			time.put("scheduleFrequency", "Daily");
			time.put("hours", "0");
			time.put("minutes", "1");
			Hashtable<String, Object> inputs = new Hashtable<>();
			inputs.put("orgId", orgId);
			inputs.put("owner", owner);
			inputs.put("scheduleFrequency", "Daily");
			inputs.put("reportFormat", "csv");
			inputs.put("storagePath", store.toString());
			inputs.put("emailNotification", true);
			inputs.put("toAddress", "boss@example.test");
			inputs.put("mailSubject", "Mailboxes");
			inputs.put("mailContent", "Attached");
			inputs.put("sendingOptions", "ATTACHMENT");
			inputs.put("isZipFile", false);
			// The single form carries reportId and reportType in inputs plus one element map; the
			// other form passes report ids as the array [1] and per-report inputs keyed by "1".
			if (single) {
				inputs.put("reportId", 1L);
				inputs.put("reportType", "Reports");
				Hashtable<String, Object> elements = new Hashtable<>();
				elements.put("reportInput", "noInput");
				sid = new ReportSchedulerCreator().createSchedule(orgId, name, "t7", time, inputs, elements, new java.util.ArrayList<>());
			} else {
				sid = new ReportSchedulerCreator().createSchedule(orgId, null, name, "t7", time, inputs,
						new JSONObject().put("1", new JSONArray()), new JSONArray().put(1L),
						new JSONObject().put("1", new JSONObject().put("reportInput", "noInput")), null, "admin");
			}
			assertNotNull(sid);
			// Either form must map the schedule to report 1.
			assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reportschedulermapping WHERE schedule_id = ?", sid)).longValue());

			// The lowest instance id is the first run the schedule queued; preponeTask makes it
			// run now.
			Long instance = SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(instance_id) FROM task_input WHERE schedule_id = ?", sid));
			SchedulerImpl.getInstance().preponeTask(instance);
			Object auditId = null;
			// Polls up to 600 times at 100 ms, about 60 seconds, for an audit row whose status has
			// left PROCESSING.
			for (int i = 0; i < 600 && auditId == null; i++) {
				auditId = SchedulerImpl.one("SELECT audit_id FROM schedule_audit WHERE schedule_id = ? AND task_execution_status <> 'PROCESSING'", sid);
				Thread.sleep(100);
			}
			assertNotNull("the schedule did not run", auditId);
			List<Map<String, Object>> result = SchedulerImpl.query("SELECT status, message FROM reportschedulerauditmapping WHERE audit_id = ?", auditId);
			// The audit rows form the assertion message, so a failing status shows the stored
			// message.
			assertEquals(result.toString(), "Success", result.get(0).get("STATUS"));

			List<Path> files;
			try (java.util.stream.Stream<Path> s = Files.walk(store)) {
				files = s.filter(Files::isRegularFile).collect(Collectors.toList());
			}
			// Walking the store must find exactly one regular file, the export.
			assertEquals(files.toString(), 1, files.size());
			String exported = new String(Files.readAllBytes(files.get(0)));
			assertTrue(exported, exported.contains("Alice") && exported.contains("bob@example.test"));

			assertEquals(1, smtp.mails.size());
			String mail = smtp.mails.get(0);
			assertTrue(mail, mail.contains("To: boss@example.test"));
			// The mail names the exported file, showing that it went out as the attachment.
			assertTrue(mail, mail.contains(files.get(0).getFileName().toString()));
		} finally {
			if (sid != null) {
				// Rows are deleted from the referring tables first: audit mappings, audit, task
				// input, then the schedule.
				SchedulerImpl.exec("DELETE FROM reportschedulerauditmapping WHERE audit_id IN (SELECT audit_id FROM schedule_audit WHERE schedule_id = ?)", sid);
				SchedulerImpl.exec("DELETE FROM schedule_audit WHERE schedule_id = ?", sid);
				SchedulerImpl.exec("DELETE FROM task_input WHERE schedule_id = ?", sid);
				SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", sid);
			}
			SchedulerImpl.exec("DELETE FROM mailbox WHERE org_id = ?", orgId);
			// Settings are restored only if the saved ones had a server name; otherwise the table
			// is left empty.
			SchedulerImpl.exec("DELETE FROM ADSMailSettings");
			if (savedMail.has("SERVER_NAME")) MailHandler.setMailSettings(savedMail);
			try (java.util.stream.Stream<Path> s = Files.walk(store)) {
				// Reverse order deletes files before the folders that hold them.
				s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** The console's new report schedule page (/ReportScheduler.do, form bean ReportSchedulerBean): its form, posted as the page posts it, saves the schedule under its maker. */
	@Test
	public void createSchedulePageSavesTheSchedule() throws Exception {
		Long orgId = GatheringTestSupport.newOrg();
		String name = "t7-form-" + System.nanoTime();
		try {
			WebConsole browser = new WebConsole();
			browser.login("admin", "admin");
			// The page must offer the scheduleName field and an option for report 1.
			String page = browser.get("/ReportScheduler.do?methodToCall=createSchedule&reportCatType=Reports").body();
			assertTrue(page, page.contains("name=\"scheduleName\"") && page.contains("<option value=\"1\""));
			// An empty mail address makes emailNotification false; the export goes to the system
			// temp folder.
			String list = saveScheduleForm(browser, orgId, name, 1L, System.getProperty("java.io.tmpdir"), "");
			assertTrue(list, list.contains(name));
			// owned by the user who made it (the task formats the export for its owner)
			assertEquals(orgId + "/1/true", SchedulerImpl.one("SELECT r.org_id || '/' || r.report_id || '/' || (r.owner = (SELECT login_id FROM aaalogin WHERE name = 'admin'))"
					+ " FROM reportscheduler r JOIN schedule s ON s.schedule_id = r.schedule_id WHERE s.schedule_name = ?", name));
		} finally {
			// Cleanup finds schedules by name, so it also runs when the post failed and no id is
			// known.
			for (Map<String, Object> r : SchedulerImpl.query("SELECT schedule_id FROM schedule WHERE schedule_name = ?", name)) {
				ReportSchedulerList.deleteSchedule((Long) r.get("SCHEDULE_ID"));
			}
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/** Report 2 scheduled with its server filter left empty (all servers) is saved, the filter stored as All. */
	@Test
	public void scheduleWithAnEmptyFilterValueIsSaved() throws Exception {
		Long orgId = GatheringTestSupport.newOrg();
		String name = "t87-filter-" + System.nanoTime();
		try {
			WebConsole browser = new WebConsole();
			browser.login("admin", "admin");
			// The report-change page for report 2 is requested before the post, as the page does
			// when report 2 is chosen.
			browser.get("/ReportScheduler.do?methodToCall=reportChange&reportId=2&orgId=" + orgId);
			// One filter row: Servers equals an empty value, which the check expects to be stored
			// as All.
			saveScheduleForm(browser, orgId, name, 2L, System.getProperty("java.io.tmpdir"), "", "filterName_0", "Servers", "relOperator_0", "equals", "filterInputValue_0", "");
			assertEquals("All", SchedulerImpl.one("SELECT i.param_value FROM reportschedulerinput i JOIN schedule s ON s.schedule_id = i.schedule_id"
					+ " WHERE s.schedule_name = ? AND i.param_name = 'filterInputValue_0'", name));
		} finally {
			for (Map<String, Object> r : SchedulerImpl.query("SELECT schedule_id FROM schedule WHERE schedule_name = ?", name)) {
				ReportSchedulerList.deleteSchedule((Long) r.get("SCHEDULE_ID"));
			}
			GatheringTestSupport.dropOrg(orgId);
		}
	}

	/** The schedule page's form for one report, posted as the page posts it (mailed to mailAddress unless it is empty), with any filter fields. */
	private static String saveScheduleForm(WebConsole browser, Long orgId, String name, Long reportId, String storagePath, String mailAddress, String... filter) throws Exception {
		String[] form = {"methodToCall", "createSchedule", "action", "create", "reportCatType", "Reports",
				"organizationId", orgId.toString(), "scheduleName", name, "scheduleDescription", "form", "reportId", reportId.toString(), "reportInput", "noInput",
				"scheduleFrequency", "daily", "hours", "0", "minutes", "1", "date", "", "weekDay", "", "monthDay", "", "dailyPeriod", "",
				"weeklyPeriod", "", "monthlyPeriod", "", "onlyOncePeriod", "", "customInputFromDate", "", "customInputToDate", "",
				"reportFormat", "csv", "storagePath", storagePath, "emailNotification", String.valueOf(!mailAddress.isEmpty()), "mailAddress", mailAddress,
				"mailSubject", "", "mailContent", "", "sendingOptions", "ATTACHMENT", "isZipFile", "false"};
		// Filter pairs go after the fixed fields, e.g. six filter strings make the array six
		// entries longer.
		String[] all = java.util.Arrays.copyOf(form, form.length + filter.length);
		System.arraycopy(filter, 0, all, form.length, filter.length);
		return browser.post("/ReportScheduler.do", all).body();
	}

	/**
	 * The audited organization's Directory Object Changes report, scheduled in the console's schedule page (the audit
	 * reports of its report category, reportCategoryChange) and run with Run Now (a one-time schedule the task engine runs through
	 * ReportSchedulerTaskHandler): the mail carries the report with the directory change its domain controller logged (collected
	 * in real time, as RealTimeEventJobTest has it).
	 */
	@Test
	public void auditReportScheduleMailsItsRows() throws Exception {
		// The same id serves as the org's name, the domain component of the logged change and the
		// schedule name.
		String id = "t58" + System.nanoTime();
		Long orgId = GatheringTestSupport.addAuditedOrg(id);
		Path store = Files.createTempDirectory("t58-sched");
		JSONObject savedMail = MailHandler.getMailSettings();
		// Watching starts before the change is described, so the change is collected in real time.
		com.calvodex.erp.server.datacollection.eventlog.RealTimeEventCollector collector = RealTimeEventJobTest.watchDomainController(orgId);
		try (SmtpSink smtp = new SmtpSink()) {
			RealTimeEventJobTest.describeDirectoryChange(id);
			Map<String, Object> config = SchedulerImpl.query("SELECT report_id, report_config_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId).get(0);
			// Waits up to 60 tries of 500 ms, about 30 seconds, for this config's change table to
			// hold a row; the loop never fails on its own, and the mail assertions catch a miss.
			for (int i = 0; i < 60 && SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM auddschangeevents2" + config.get("REPORT_CONFIG_ID"))) == 0; i++) Thread.sleep(500);
			MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", smtp.port())
					.put("FROM_MAIL_ID", "erp@example.test").put("CONNECTION_SECURITY_ID", 0));
			WebConsole browser = new WebConsole();
			browser.login("admin", "admin");
			Long reportId = SchedulerImpl.lng(config.get("REPORT_ID"));
			// Category 8 lists the audit reports, and the list must include this org's report.
			String reports = browser.get("/ReportScheduler.do?methodToCall=reportCategoryChange&action=create&reportCategoryId=8&orgId=" + orgId).body();
			assertTrue(reports, reports.contains("\"reportID\":" + reportId));
			saveScheduleForm(browser, orgId, id, reportId, store.toString(), "boss@example.test");
			Object sid = SchedulerImpl.one("SELECT schedule_id FROM schedule WHERE schedule_name = ?", id);
			// Run Now on the saved schedule triggers the run that sends the mail.
			browser.post("/ReportScheduler.do", "methodToCall", "scheduleNow", "scheduleId", sid.toString());
			// Waits up to about 60 seconds for the first mail.
			for (int i = 0; i < 600 && smtp.mails.isEmpty(); i++) Thread.sleep(100);
			assertEquals(1, smtp.mails.size());
			String mail = smtp.mails.get(0);
			// The attachment name and the changed object's distinguished name prove the report
			// carried the collected row.
			assertTrue(mail, mail.contains("To: boss@example.test") && mail.contains("Directory_Object_Changes.csv") && mail.contains("CN=Sales,CN=Users,DC=" + id));
		} finally {
			// The collector is stopped first, so it stops working while the org is torn down.
			collector.setTerminate(true);
			// The LIKE prefix removes every schedule whose name starts with id, not only the one
			// the form saved.
			for (Map<String, Object> r : SchedulerImpl.query("SELECT schedule_id FROM schedule WHERE schedule_name LIKE ?", id + "%")) {
				ReportSchedulerList.deleteSchedule((Long) r.get("SCHEDULE_ID"));
			}
			SchedulerImpl.exec("DELETE FROM ADSMailSettings");
			if (savedMail.has("SERVER_NAME")) MailHandler.setMailSettings(savedMail);
			SchedulerImpl.exec("DELETE FROM eventlogserver WHERE org_id = ?", orgId);
			GatheringTestSupport.dropDescribedOrg(orgId);
			try (java.util.stream.Stream<Path> s = Files.walk(store)) {
				s.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
