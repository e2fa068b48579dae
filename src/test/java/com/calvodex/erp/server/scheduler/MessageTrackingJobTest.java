/*
 * Runs message tracking log gathering for a test organization and checks the stored traffic. setUp
 * creates the organization, points nativehost.org at its description and loads the recipient maps.
 * describeTrackingLog writes a comma-separated log under logs/EX1 with header lines and two
 * events. The tests run the schedule, then count rows across every table whose name matches the
 * sent or received traffic pattern, keeping only message ids that contain the test id. The second
 * test appends a line and runs again to check that the next run reads only the new line.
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

/** Message tracking log gathering of the organization's hub server, run by the task engine. */
public class MessageTrackingJobTest {
    private String id;
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        orgId = GatheringTestSupport.orgWithServer(id);
        System.setProperty("nativehost.org", GatheringTestSupport.describeOrg(id).toString());
        // the organization's recipient maps, as the service loads them at start
        com.calvodex.erp.server.util.EmpUtil.getInstance().setExchangeObjMaps();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // Traffic rows may lie in several tables matching the pattern; the test's rows are found
        // by the id embedded in each message id.
        for (String t : tables("raw%traf2%")) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE message_id LIKE ?", "%" + id + "%");
        }
        // Removes the rows tied to this organization's servers before the organization itself.
        SchedulerImpl.exec("DELETE FROM gatheredlogfiles WHERE log_gathering_server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

    /**
     * Lists the current schema's tables whose names match the LIKE pattern, taking the single
     * column of each row whatever case its key has; it returns an empty list when none match.
     */
    private static java.util.List<String> tables(String like) throws Exception {
        java.util.List<String> r = new java.util.ArrayList<>();
        for (Map<String, Object> t : SchedulerImpl.query("SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema() AND table_name LIKE ?", like)) {
            r.add(String.valueOf(t.values().iterator().next()));
        }
        return r;
    }

    /**
     * Sums COUNT(*) over every matching table, giving 0 when no table matches; where is pasted
     * into the SQL as it stands, so callers pass fixed conditions.
     */
    private long count(String like, String where) throws Exception {
        long n = 0;
        for (String t : tables(like)) {
            n += SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM " + t + " WHERE message_id LIKE ? AND " + where, "%" + id + "%"));
        }
        return n;
    }

    /**
     * The day's message tracking log of EX1 (logs/EX1/MSGTRK&lt;yyyyMMdd&gt;-1.log, the 2013 layout): adm sends a
     * message of 2048 bytes to an outside address, and a message of 4096 bytes from outside is delivered to adm.
     */
    private java.nio.file.Path describeTrackingLog(java.time.LocalDate day) throws Exception {
        // Built from the property, so setUp must set it first; Paths.get throws on null.
        java.nio.file.Path dir = java.nio.file.Paths.get(System.getProperty("nativehost.org"), "logs", "EX1");
        java.nio.file.Files.createDirectories(dir);
        String adm = "adm@" + id + ".local";
        // BASIC_ISO_DATE writes the day as eight digits, year then month then day, giving a file
        // name of MSGTRK, the date and -1.log.
        java.nio.file.Path log = dir.resolve("MSGTRK" + day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + "-1.log");
        // Lines starting with # are headers, and the #Fields line names the data columns in order.
        // The RECEIVE row from adm to the outside address should count as sent traffic, and the
        // DELIVER row from outside to adm as received traffic.
        java.nio.file.Files.write(log, java.util.List.of("#Software: Microsoft Exchange Server", "#Version: 15.01.0225.042", "#Log-type: Message Tracking Log",
                "#Date: " + day + "T00:00:00.000Z",
                "#Fields: date-time,client-ip,client-hostname,server-ip,server-hostname,source-context,connector-id,source,event-id,internal-message-id,message-id,"
                        + "network-message-id,recipient-address,recipient-status,total-bytes,recipient-count,related-recipient-address,reference,message-subject,"
                        + "sender-address,return-path,message-info,directionality,tenant-id,original-client-ip,original-server-ip,custom-data",
                day + "T10:00:00.000Z,,,,EX1,,,STOREDRIVER,RECEIVE,1,<m1." + id + "@ex1>,n1,ext@example.com,,2048,1,,,Hello,"
                        + adm + "," + adm + "," + day + "T09:59:59.000Z,Originating,,,,S:AccountForest=" + id + ".local",
                day + "T11:00:00.000Z,,,,EX1,,,STOREDRIVER,DELIVER,2,<m2." + id + "@example.com>,n2," + adm + ",,4096,1,,,Hi,"
                        + "ext@example.com,ext@example.com," + day + "T10:59:58.000Z,Incoming,,,,S:AccountForest=" + id + ".local"));
        // The file time is set to noon of the given day in the system zone, so the file is dated
        // on that day.
        java.nio.file.Files.setLastModifiedTime(log, java.nio.file.attribute.FileTime.from(day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant()));
        return log;
    }

    private void runAndCheck(String task, String name) throws Exception {
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = ?", orgId, task));
    }

    @Test
    public void scheduleOnAllHubServersStoresTheTrafficOfTheDescribedLog() throws Exception {
        // Yesterday's log is a completed day, which the schedule reads without a date range.
        describeTrackingLog(java.time.LocalDate.now().minusDays(1));
        String task = "Message Tracking Logs";
        TaskSchedulingHandler.createSchedule(id, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        runAndCheck(task, id);
        assertEquals(1L, count("rawsenttraf2%", "message_size = 2048 AND recipient_address = 'ext@example.com'"));
        assertEquals(1L, count("rawrcvdtraf2%", "message_size = 4096 AND recipient_address = 'adm@" + id + ".local'"));
        // Sending adm's message must also set the mailbox's last sent time.
        assertNotNull(SchedulerImpl.one("SELECT last_mail_sent_on FROM mailbox WHERE org_id = ?", orgId));
    }

    /** Today's log is read again by the next run, which stores the line written since and not the lines read before. */
    @Test
    public void nextRunStoresOnlyTheLinesAddedToTodaysLog() throws Exception {
        java.time.LocalDate day = java.time.LocalDate.now();
        java.nio.file.Path log = describeTrackingLog(day);
        String task = "Message Tracking Logs";
        java.util.Hashtable<String, Object> input = GatheringTestSupport.taskInput("servers", "");
        // The range is limited to today, the day this log is written for.
        input.put("rangeDateType", "Today");
        TaskSchedulingHandler.createSchedule(id, "test", task, GatheringTestSupport.daily(), input, orgId, "servers", "");
        runAndCheck(task, id);
        String adm = "adm@" + id + ".local";
        // Adds a third event of 1024 bytes after the first run has read the file.
        java.nio.file.Files.write(log, java.util.List.of(day + "T11:30:00.000Z,,,,EX1,,,STOREDRIVER,RECEIVE,3,<m3." + id + "@ex1>,n3,ext@example.com,,1024,1,,,Again,"
                + adm + "," + adm + "," + day + "T11:29:59.000Z,Originating,,,,S:AccountForest=" + id + ".local"), java.nio.file.StandardOpenOption.APPEND);
        runAndCheck(task, id);
        // The new line is stored once.
        assertEquals(1L, count("rawsenttraf2%", "message_size = 1024 AND recipient_address = 'ext@example.com'"));
        // The 2048-byte line read in the first run is still counted once, so the second run did
        // not store it again.
        assertEquals(1L, count("rawsenttraf2%", "message_size = 2048 AND recipient_address = 'ext@example.com'"));
    }
}
