package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each gathering schedule of the described organization (Ann: 5 MB in 42 items, Bob has full
 * access to her mailbox, Cara may send as her; group Sales with Ann and Bob, Cara may send as it; public folder Projects; yesterday's tracking and IIS logs of EX1)
 * runs once, and its report (/report/getReportData) lists what it gathered.
 */
public class GatheredReportsJobTest {
    private String id;
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        Path dir = GatheringTestSupport.describeOrg(id);
        System.setProperty("nativehost.org", dir.toString());
        describeLogs();
        orgId = GatheringTestSupport.addDescribedOrg(id, dir);
        // the runs the program starts at once for a new organization end before the schedules below run
        for (Map<String, Object> r : SchedulerImpl.query("SELECT schedule_id FROM scheduleinfo WHERE org_id = ? AND run_immediately_flag", orgId)) {
            GatheringTestSupport.awaitAudit(SchedulerImpl.lng(r.get("SCHEDULE_ID")), 120);
            // each of its instances (one a server)
            String left = "SELECT (SELECT COUNT(*) FROM task_input WHERE schedule_id = ?) - (SELECT COUNT(*) FROM schedule_audit WHERE schedule_id = ? AND task_execution_status <> 'PROCESSING')";
            for (int i = 0; i < 600 && SchedulerImpl.lng(SchedulerImpl.one(left, r.get("SCHEDULE_ID"), r.get("SCHEDULE_ID"))) > 0; i++) Thread.sleep(100);
        }
    }

    @After
    public void tearDown() throws Exception {
        for (String t : new String[] {"owa_data", "activesync_data"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
        }
        SchedulerImpl.exec("DELETE FROM mailboxdaily WHERE mailbox_id IN (SELECT mailbox_id FROM mailbox WHERE org_id = ?)", orgId);
        for (String t : new String[] {"mailboxpermission", "mailboxadpermission", "distributionmembers", "distributiongroups", "publicfolderproperties"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        }
        GatheringTestSupport.dropDescribedOrg(orgId);
    }

    /** Yesterday's logs of EX1: Ann sends 2048 bytes outside (message tracking), and signs in to OWA and syncs her iPhone (IIS). */
    private void describeLogs() throws Exception {
        LocalDate day = LocalDate.now().minusDays(1);
        Path ex1 = Path.of(System.getProperty("nativehost.org"), "logs", "EX1");
        Files.createDirectories(ex1.resolve("W3SVC1"));
        String ann = "ann@" + id + ".local";
        Files.write(ex1.resolve("MSGTRK" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "-1.log"), List.of("#Software: Microsoft Exchange Server",
                "#Version: 15.01.0225.042", "#Log-type: Message Tracking Log", "#Date: " + day + "T00:00:00.000Z",
                "#Fields: date-time,client-ip,client-hostname,server-ip,server-hostname,source-context,connector-id,source,event-id,internal-message-id,message-id,"
                        + "network-message-id,recipient-address,recipient-status,total-bytes,recipient-count,related-recipient-address,reference,message-subject,"
                        + "sender-address,return-path,message-info,directionality,tenant-id,original-client-ip,original-server-ip,custom-data",
                day + "T10:00:00.000Z,,,,EX1,,,STOREDRIVER,RECEIVE,1,<m1." + id + "@ex1>,n1,ext@example.com,,2048,1,,,Hello," + ann + "," + ann + ","
                        + day + "T09:59:59.000Z,Originating,,,,S:AccountForest=" + id + ".local"));
        String user = id.toUpperCase() + "\\ann";
        Files.write(ex1.resolve("W3SVC1").resolve("u_ex" + day.format(DateTimeFormatter.ofPattern("yyMMdd")) + ".log"), List.of(
                "#Software: Microsoft Internet Information Services 10.0", "#Version: 1.0", "#Date: " + day + " 00:00:00",
                "#Fields: date time s-ip cs-method cs-uri-stem cs-uri-query s-port cs-username c-ip cs(User-Agent) cs(Cookie) cs(Referer) sc-status sc-substatus sc-win32-status time-taken",
                day + " 10:00:00 10.0.0.1 GET /owa/ &ClientId=ABC 443 " + user + " 192.168.1.5 Mozilla/5.0+(Windows+NT+10.0;+Win64;+x64)+Chrome/120.0.0.0 cadata=s1 - 200 0 0 15",
                day + " 10:05:00 10.0.0.1 POST /Microsoft-Server-ActiveSync/default.eas Cmd=Sync&User=ann&DeviceId=DEV1&DeviceType=iPhone 443 " + user
                        + " 192.168.1.6 Apple-iPhone9C1/1602.92 - - 200 0 0 20"));
        for (Path f : Files.newDirectoryStream(ex1, "*.log")) Files.setLastModifiedTime(f, java.nio.file.attribute.FileTime.from(day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant()));
        for (Path f : Files.newDirectoryStream(ex1.resolve("W3SVC1"))) Files.setLastModifiedTime(f, java.nio.file.attribute.FileTime.from(day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant()));
    }

    private void run(String task, String dataSourceType) throws Exception {
        run(task, dataSourceType, "");
    }

    /** A schedule of the task on the data sources chosen (none chosen: the program's default ones; for most tasks one server), run once. */
    private void run(String task, String dataSourceType, String dataSources) throws Exception {
        String name = task + "-" + id;
        TaskSchedulingHandler.createSchedule(name, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput(dataSourceType, dataSources), orgId, dataSourceType, dataSources);
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(task + ": " + audit.get("STATUS_MESSAGE"), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
    }

    /** The report's first page of rows, as the console asks for it. */
    private String list(ApiSession s, long reportId, String sortColumn) throws Exception {
        JSONObject req = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", reportId).put("fromIndex", 1).put("range", 25)
                .put("filterInputs", new JSONObject()).put("sortColumn", sortColumn).put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
        return new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
    }

    @Test
    public void eachGatheredReportListsTheDescribedValues() throws Exception {
        com.calvodex.erp.server.util.EmpUtil.getInstance().setExchangeObjMaps(); // the recipient maps, as the service loads them at start
        run("Mailbox Account Properties", "servers");
        // no server chosen: the schedule gathers each mailbox server (EX1 and EX2)
        assertEquals(2L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM task_input WHERE schedule_id = ?", GatheringTestSupport.scheduleId("Mailbox Account Properties-" + id))).longValue());
        String ex1 = "" + SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ? AND server_name = 'EX1'", orgId);
        run("Mailbox Permission", "servers", ex1); // Ann's server
        run("Basic Mailbox Permission", "");
        run("Distribution List Membership", "");
        run("Distribution Group Permission", "");
        run("Public Folder Properties", "");
        ApiSession s = new ApiSession();
        // the message tracking log folder of EX1, as set on the log path settings page
        s.call("/admin/updateLogPath", ApiSession.params("queryParams", new JSONObject().put("id", "msgLogPath").put("logPath", "C:\\TransportRoles\\Logs\\MessageTracking")
                .put("serverId", ex1).toString()));
        run("Message Tracking Logs", "servers");
        run("OWA Logs", "servers", ex1); // the server whose IIS logs are described
        String sizes = list(s, 20, "MAILBOX_DISPLAY_NAME");
        assertTrue(sizes, sizes.contains("\"Ann\"") && sizes.contains("5242880") && sizes.contains("42"));
        String perms = list(s, 21, "MAILBOX_DISPLAY_NAME");
        assertTrue(perms, perms.contains("\"Ann\"") && perms.contains("bob") && perms.contains("FullAccess") && perms.contains("cara") && perms.contains("SendAs"));
        // Bob's full access, gathered by the shell and by the AD sync alike, is listed once
        assertEquals(perms, 1, perms.split("FullAccess", -1).length - 1);
        String members = list(s, 22, "DISPLAY_NAME");
        assertTrue(members, members.contains("Sales") && members.contains("CN=Ann,") && members.contains("CN=Bob,") && members.contains("cara@"));
        String folders = list(s, 23, "FOLDER_NAME");
        assertTrue(folders, folders.contains("Projects") && folders.contains("4096"));
        String owa = list(s, 24, "USER_NAME");
        assertTrue(owa, owa.contains("192.168.1.5") && owa.contains("Chrome"));
        String sync = list(s, 25, "USER_NAME");
        assertTrue(sync, sync.contains("DEV1") && sync.contains("iPhone"));
        String sent = list(s, 26, "MAILBOX_DISPLAY_NAME");
        assertTrue(sent, sent.contains("\"Ann\"") && sent.contains("2048"));
    }
}
