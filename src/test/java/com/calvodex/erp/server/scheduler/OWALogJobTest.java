/*
 * Tests the OWA, ActiveSync, Outlook and failed-logon gathering tasks end to end against a
 * described organization. Each test writes log files under the directory named by the
 * nativehost.org system property, then either creates a schedule or posts an instant task from the
 * web console. It waits for the task engine's audit row and counts the rows stored for the
 * organization's servers. setUp and tearDown share the id and orgId fields, so each test starts
 * from a fresh organization and leaves no gathered rows behind. Several tests run a task twice to
 * show that a later run reads on from where the earlier one stopped instead of storing a line
 * again.
 */
package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** OWA/ActiveSync and failed OWA logon gathering from the IIS logs of the organization's CAS, run by the task engine. */
public class OWALogJobTest {
    /**
     * Unique per test. It serves as the schedule name and the described organization's id, and
     * upper-cased it is the domain part of the logged user, so id t42 logs as T42\adm.
     */
    private String id;
    /**
     * Set by setUp; every cleanup delete in tearDown is scoped by it.
     */
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix keeps the schedules and organizations of separate test runs apart.
        id = "t" + System.nanoTime();
        // The organization gets one server described as EX1; the tests take its id with SELECT
        // server_id and write its logs under logs/EX1.
        orgId = GatheringTestSupport.orgWithServer(id);
        // Must be set before any log is written, because every log path below is resolved under
        // this property's directory.
        System.setProperty("nativehost.org", GatheringTestSupport.describeOrg(id).toString());
        // the organization's recipient maps, as the service loads them at start
        com.calvodex.erp.server.util.EmpUtil.getInstance().setExchangeObjMaps();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared first so no later test sees this test's organization directory.
        System.clearProperty("nativehost.org");
        // Gathered rows are removed through the organization's server ids. This has to happen
        // before dropOrgWithServer removes the servers, since the subquery would then match
        // nothing.
        for (String t : new String[] {"owa_data", "activesync_data", "failed_owa_data", "iis_outlook_data"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
        }
        // Also clears the gatheredlogfiles rows of these servers, so nothing this test gathered
        // carries over to the next test.
        SchedulerImpl.exec("DELETE FROM gatheredlogfiles WHERE log_gathering_server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

    /** Yesterday's IIS log of EX1 (logs/EX1/W3SVC1/u_ex&lt;yyMMdd&gt;.log): an OWA logon and an ActiveSync sync of adm, beside its message tracking log. */
    private void describeIisLog() throws Exception {
        describeIisLog(java.time.LocalDate.now().minusDays(1));
    }

    /**
     * Writes the logs for any day; the tests that gather with the Today range pass today's date.
     */
    private void describeIisLog(java.time.LocalDate day) throws Exception {
        // Gives the path nativehost.org/logs/EX1/W3SVC1, created with its parents if missing.
        java.nio.file.Path dir = java.nio.file.Paths.get(System.getProperty("nativehost.org"), "logs", "EX1", "W3SVC1");
        java.nio.file.Files.createDirectories(dir);
        // Forms the cs-username field as DOMAIN\adm, with the domain upper-cased from id.
        String user = id.toUpperCase() + "\\adm";
        // The daily file name is u_ex followed by the two-digit year, month and day, so a log for
        // another day gets another file.
        java.nio.file.Path log = dir.resolve("u_ex" + day.format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd")) + ".log");
        // Files.write without options creates or truncates the file, so this replaces any earlier
        // content. The #Fields line fixes the order of the space-separated columns. In the first
        // data line the OWA logon comes from c-ip 192.168.1.5. In the second line the ActiveSync
        // query carries DeviceId=DEV1. Those are the two values the tests count.
        java.nio.file.Files.write(log, java.util.List.of("#Software: Microsoft Internet Information Services 10.0", "#Version: 1.0", "#Date: " + day + " 00:00:00",
                "#Fields: date time s-ip cs-method cs-uri-stem cs-uri-query s-port cs-username c-ip cs(User-Agent) cs(Cookie) cs(Referer) sc-status sc-substatus sc-win32-status time-taken",
                day + " 10:00:00 10.0.0.1 GET /owa/ &ClientId=ABC 443 " + user + " 192.168.1.5 Mozilla/5.0+(Windows+NT+10.0;+Win64;+x64)+Chrome/120.0.0.0 cadata=s1 - 200 0 0 15",
                day + " 10:05:00 10.0.0.1 POST /Microsoft-Server-ActiveSync/default.eas Cmd=Sync&User=adm&DeviceId=DEV1&DeviceType=iPhone 443 " + user
                        + " 192.168.1.6 Apple-iPhone9C1/1602.92 - - 200 0 0 20"));
        // The message tracking log sits one level up in logs/EX1. It is named with a four-digit
        // year and the -1 suffix, and it holds a single RECEIVE event.
        java.nio.file.Path trk = java.nio.file.Files.write(dir.getParent().resolve("MSGTRK" + day.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")) + "-1.LOG"),
                java.util.List.of("#Software: Microsoft Exchange Server", "#Log-type: Message Tracking Log", "#Fields: date-time,client-ip,server-hostname,source,event-id,recipient-address",
                        day + "T10:00:00.000Z,,EX1,STOREDRIVER,RECEIVE,ext@example.com"));
        // Both files are stamped at noon of the described day in the system zone, so their
        // modification time falls on the day their content names, whatever day the test runs.
        for (java.nio.file.Path f : new java.nio.file.Path[] {log, trk}) {
            java.nio.file.Files.setLastModifiedTime(f, java.nio.file.attribute.FileTime.from(day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant()));
        }
    }

    /**
     * Runs the schedule called name at once and asserts SUCCESS, then asserts that the task type
     * task now has a collected time for the organization.
     */
    private void runAndCheck(String task, String name) throws Exception {
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        // The status message is the failure text, and + "" turns a null message into "null"
        // instead of throwing.
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // task is the task type, for example "OWA Logs", not the schedule name; the row only has
        // to exist.
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = ?", orgId, task));
    }

    @Test
    public void owaScheduleStoresTheOwaAndActiveSyncUsageOfTheDescribedLog() throws Exception {
        // Yesterday's log is written, and this schedule is created without a rangeDateType.
        describeIisLog();
        // The schedule is named id and runs "OWA Logs" daily, with an empty servers input.
        TaskSchedulingHandler.createSchedule(id, "test", "OWA Logs", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        runAndCheck("OWA Logs", id);
        // Exactly one row for each of the two log lines: the OWA logon counted by client IP, the
        // ActiveSync sync by device id.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?) AND client_ip = '192.168.1.5'", orgId)).longValue());
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM activesync_data WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?) AND device_id = 'DEV1'", orgId)).longValue());
    }

    /**
     * The console's instant OWA task (/Scheduler.do createMAPIInstantTask, as its page posts it) stores the OWA usage; then the
     * Failed OWA Logs schedule the failed logon traced in EX1's failed-request folder (W3SVC1/fr000001.xml), named on the log path page.
     */
    @Test
    public void instantOwaTaskOfThePageAndFailedOwaScheduleGatherTheDescribedLogs() throws Exception {
        describeIisLog();
        java.nio.file.Files.write(java.nio.file.Paths.get(System.getProperty("nativehost.org"), "logs", "EX1", "W3SVC1", "fr000001.xml"), java.util.List.of(
                "<failedRequest url=\"https://ex1/owa/auth.owa\" siteId=\"1\" appPoolId=\"MSExchangeOWAAppPool\" userName=\"" + id.toUpperCase() + "\\adm\""
                        + " activityId=\"{A1}\" triggerStatusCode=\"302\"><Event xmlns=\"http://schemas.microsoft.com/win/2004/08/events/event\">"
                        + "<System><TimeCreated SystemTime=\"2024-01-02T10:00:00.000Z\"/></System><EventData><Data Name=\"RemoteAddress\">192.168.1.9</Data></EventData></Event></failedRequest>"));
        // Kept as an Object and passed unchanged into the JSON request, the form fields (as a
        // string) and the queries.
        Object server = SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId);
        // Sets the server's failedOwaLogPath through the console API before the Failed OWA Logs
        // schedule is created.
        new com.calvodex.erp.client.ember.api.ApiSession().call("/admin/updateLogPath", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams",
                new org.json.JSONObject().put("serverId", server).put("id", "failedOwaLogPath").put("logPath", "C:\\inetpub\\logs\\FailedReqLogFiles\\W3SVC1").toString()));
        com.calvodex.testutil.WebConsole browser = new com.calvodex.testutil.WebConsole();
        browser.login("admin", "admin");
        // The response body is XML whose SCHEDULE_ID attribute names the instant task's schedule;
        // instantRunOf waits on it.
        String xml = browser.post("/Scheduler.do", "methodToCall", "createMAPIInstantTask", "orgId", orgId.toString(), "task", "OWA", "serverIDs", server.toString(),
                "rangeDateType", "Yesterday").body();
        Map<String, Object> audit = instantRunOf(xml);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // Only the OWA line is counted here; the instant task was posted with the Yesterday range
        // to match the log written above.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id = ? AND client_ip = '192.168.1.5'", server)).longValue());
        TaskSchedulingHandler.createSchedule(id, "test", "Failed OWA Logs", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        runAndCheck("Failed OWA Logs", id);
        // The failed logon has to be stored with a non-null coltime, not just as a row.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM failed_owa_data WHERE server_id = ? AND client_ip = '192.168.1.9' AND coltime IS NOT NULL", server)).longValue());
    }

    /**
     * Waits for the audit row of the schedule the console created.
     */
    private static Map<String, Object> instantRunOf(String xml) throws Exception {
        // With (?s) the dot also matches newlines. Because the leading .* is greedy, the digits of
        // the last SCHEDULE_ID attribute replace the whole body, so a body of <r
        // SCHEDULE_ID="812"/> yields 812. A body without the attribute stays unchanged, and
        // Long.valueOf then throws NumberFormatException.
        return GatheringTestSupport.awaitAudit(Long.valueOf(xml.replaceAll("(?s).*SCHEDULE_ID=\"(\\d+)\".*", "$1")), 60);
    }

    /** Run twice on today's log, the console's instant OWA task reads on from where the first run stopped: the OWA line is stored once. */
    @Test
    public void instantOwaTaskStoresTodaysLineOnce() throws Exception {
        // Today's log is used so the posts below with rangeDateType Today read it.
        describeIisLog(java.time.LocalDate.now());
        Object server = SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId);
        com.calvodex.testutil.WebConsole browser = new com.calvodex.testutil.WebConsole();
        browser.login("admin", "admin");
        // Two identical instant posts. Both must succeed, yet the assertion after the loop allows
        // only one stored OWA row.
        for (int run = 0; run < 2; run++) {
            Map<String, Object> audit = instantRunOf(browser.post("/Scheduler.do", "methodToCall", "createMAPIInstantTask", "orgId", orgId.toString(), "task", "OWA",
                    "serverIDs", server.toString(), "rangeDateType", "Today").body());
            assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        }
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id = ? AND client_ip = '192.168.1.5'", server)).longValue());
    }

    /** A logon written to today's log after the first instant OWA run is stored by the next run. */
    @Test
    public void instantOwaTaskStoresTheLineWrittenAfterTheLastRun() throws Exception {
        describeIisLog(java.time.LocalDate.now());
        Object server = SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId);
        com.calvodex.testutil.WebConsole browser = new com.calvodex.testutil.WebConsole();
        browser.login("admin", "admin");
        for (int run = 0; run < 2; run++) {
            if (run == 1) {
                java.nio.file.Path log = java.nio.file.Paths.get(System.getProperty("nativehost.org"), "logs", "EX1", "W3SVC1",
                        "u_ex" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd")) + ".log");
                java.nio.file.Files.write(log, java.util.List.of(java.time.LocalDate.now() + " 11:00:00 10.0.0.1 GET /owa/ &ClientId=DEF 443 " + id.toUpperCase()
                        + "\\adm 192.168.1.7 Mozilla/5.0+(Windows+NT+10.0;+Win64;+x64)+Chrome/120.0.0.0 cadata=s2 - 200 0 0 15"), java.nio.file.StandardOpenOption.APPEND);
            }
            Map<String, Object> audit = instantRunOf(browser.post("/Scheduler.do", "methodToCall", "createMAPIInstantTask", "orgId", orgId.toString(), "task", "OWA",
                    "serverIDs", server.toString(), "rangeDateType", "Today").body());
            assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        }
        // The appended line is stored once, so the second run read the text added after the first
        // run.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id = ? AND client_ip = '192.168.1.7'", server)).longValue());
    }

    /** Outlook's EWS request with its session cookie in today's log is stored as Outlook usage; the next run stores the OWA line no second time. */
    @Test
    public void owaScheduleStoresOutlookSessionsAndTheOwaLineOnce() throws Exception {
        describeIisLog(java.time.LocalDate.now());
        java.nio.file.Files.write(java.nio.file.Paths.get(System.getProperty("nativehost.org"), "logs", "EX1", "W3SVC1", "u_ex" + java.time.LocalDate.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyMMdd")) + ".log"), java.util.List.of(java.time.LocalDate.now() + " 10:10:00 10.0.0.1 POST /EWS/Exchange.asmx - 443 "
                + id.toUpperCase() + "\\adm 192.168.1.8 Microsoft+Office/16.0+(Windows+NT+10.0;+Microsoft+Outlook+16.0.5110;+Pro) OutlookSession=\"s1\" - 200 0 0 30"),
                java.nio.file.StandardOpenOption.APPEND);
        // taskInput returns a Hashtable, so the Today range can be added before the schedule is
        // created.
        java.util.Hashtable<String, Object> today = GatheringTestSupport.taskInput("servers", "");
        today.put("rangeDateType", "Today");
        TaskSchedulingHandler.createSchedule(id, "test", "OWA Logs", GatheringTestSupport.daily(), today, orgId, "servers", "");
        // The same schedule runs twice, and each run must succeed and leave a collected time.
        runAndCheck("OWA Logs", id);
        runAndCheck("OWA Logs", id);
        Object server = SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId);
        // The EWS line goes to iis_outlook_data once, and after both runs the OWA line is still
        // counted once.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM iis_outlook_data WHERE server_id = ? AND client_ip = '192.168.1.8'", server)).longValue());
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id = ? AND client_ip = '192.168.1.5'", server)).longValue());
    }

    /**
     * A second web site of EX1 writes its log under the same daily name as W3SVC1's (W3SVC2/u_ex&lt;yyMMdd&gt;.log, a longer one).
     * With the log path set to it, the OWA schedule stores all its logons; set back to W3SVC1, the logon written there meanwhile.
     */
    @Test
    public void owaScheduleKeepsEachSitesReadPositionApart() throws Exception {
        describeIisLog(java.time.LocalDate.now());
        Object server = SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId);
        // W3SVC1's file for today, as describeIisLog wrote it.
        java.nio.file.Path site1 = java.nio.file.Paths.get(System.getProperty("nativehost.org"), "logs", "EX1", "W3SVC1",
                "u_ex" + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd")) + ".log");
        // createDirectories returns the new W3SVC2 folder; the file inside it has the same name as
        // site1's.
        java.nio.file.Path site2 = java.nio.file.Files.createDirectories(site1.getParent().resolveSibling("W3SVC2")).resolve(site1.getFileName());
        java.util.Hashtable<String, Object> today = GatheringTestSupport.taskInput("servers", "");
        today.put("rangeDateType", "Today");
        TaskSchedulingHandler.createSchedule(id, "test", "OWA Logs", GatheringTestSupport.daily(), today, orgId, "servers", "");
        com.calvodex.erp.client.ember.api.ApiSession console = new com.calvodex.erp.client.ember.api.ApiSession();
        // Run 0 reads W3SVC1 as written. Run 1 writes W3SVC2 and points the log path there. Run 2
        // appends to W3SVC1 and points the path back.
        for (int run = 0; run < 3; run++) {
            if (run > 0) { // W3SVC2's header and four logons, then one more logon on W3SVC1
                // For run 1 the list starts with site1's first four lines, which are its header,
                // so W3SVC2 gets the same #Fields layout. For run 2 it starts empty.
                java.util.List<String> lines = new java.util.ArrayList<>(run == 1 ? java.nio.file.Files.readAllLines(site1).subList(0, 4) : java.util.List.of());
                for (int i = 1; i <= (run == 1 ? 4 : 1); i++) {
                    lines.add(java.time.LocalDate.now() + " 11:0" + i + ":00 10.0.0.1 GET /owa/ &ClientId=S" + run + i + " 443 " + id.toUpperCase() + "\\adm 192.168." + (run == 1 ? "2." + i : "1.7")
                            + " Mozilla/5.0+(Windows+NT+10.0;+Win64;+x64)+Chrome/120.0.0.0 cadata=s" + run + i + " - 200 0 0 15");
                }
                // CREATE makes site2 on run 1; on run 2 APPEND adds to the existing site1.
                java.nio.file.Files.write(run == 1 ? site2 : site1, lines, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                // Run 1 names the W3SVC2 folder as the server's owaLogPath; run 2 names W3SVC1
                // again.
                console.call("/admin/updateLogPath", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams",
                        new org.json.JSONObject().put("serverId", server).put("id", "owaLogPath").put("logPath", "C:\\inetpub\\logs\\LogFiles\\W3SVC" + (run == 1 ? 2 : 1)).toString()));
            }
            runAndCheck("OWA Logs", id);
        }
        // All four W3SVC2 logons are stored, though that file has the same name as W3SVC1's and
        // more lines.
        assertEquals(4L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id = ? AND client_ip LIKE '192.168.2.%'", server)).longValue());
        // Back on W3SVC1, only the line appended on run 2 adds a row, with one row for
        // 192.168.1.7.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM owa_data WHERE server_id = ? AND client_ip = '192.168.1.7'", server)).longValue());
    }

    @Test
    public void failedOwaScheduleStopsWhenFailedRequestTracingIsNotSetUp() throws Exception {
        // Failed logons are read from IIS failed-request tracing, which the server here does not have configured.
        TaskSchedulingHandler.createSchedule(id, "test", "Failed OWA Logs", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        // No logs are written, and runAndCheck is not used, because the run is expected to fail.
        Map<String, Object> audit = GatheringTestSupport.runNow(id);
        // The status message names the server, then an arrow, then the message key.
        assertEquals("FAILURE", audit.get("TASK_EXECUTION_STATUS"));
        assertEquals("EX1 -> erp.report.dependency_checker.owa.frt_not_configured", audit.get("STATUS_MESSAGE"));
    }
}
