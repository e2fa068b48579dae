package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The on-demand reports of the report handlers (automatic replies, mailbox policies, account expiration, public
 * folder client and administrative permissions, public folder replicas, real time traffic, ActiveSync devices, room and equipment mailboxes) refresh through
 * /report/generateReport on the described organization, and their views answer through /report/getReportData with what it describes.
 */
public class HandlerReportsJobTest {
    private Long orgId;
    private final String id = "t" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        orgId = GatheringTestSupport.addDescribedOrg(id);
    }

    @After
    public void tearDown() throws Exception {
        SchedulerImpl.exec("DELETE FROM erpobjectgenerationdetails WHERE report_id BETWEEN 27 AND 36");
        SchedulerImpl.exec("DELETE FROM serversenttraf WHERE server_id IN (SELECT server_id FROM servers WHERE org_id = ?)", orgId);
        for (String t : new String[] {"pfclientpermission", "pfadminpermission", "publicfolderreplicas", "publicfolderproperties", "roomdetails", "roomdelegates", "equipmentdetails", "equipmentdelegates",
                "mailboxautoreply", "mailboxpolicydetails", "devicedetails"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        }
        GatheringTestSupport.dropDescribedOrg(orgId);
    }

    /** Refreshes the report as the console does, follows its generation to done when asked, and answers its rows. */
    private String refreshAndList(ApiSession s, long reportId, String sortColumn, boolean awaitDone) throws Exception {
        return refreshAndList(s, reportId, sortColumn, awaitDone, new JSONObject());
    }

    private String refreshAndList(ApiSession s, long reportId, String sortColumn, boolean awaitDone, JSONObject inputs) throws Exception {
        return refreshAndList(s, reportId, reportId, sortColumn, awaitDone, inputs);
    }

    private String refreshAndList(ApiSession s, long reportId, long cvId, String sortColumn, boolean awaitDone, JSONObject inputs) throws Exception {
        JSONObject status = new JSONObject(s.call("/report/generateReport", ApiSession.params("params",
                new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", cvId).put("inputValues", inputs.put("orgId", "" + orgId)).toString())).body);
        assertTrue(reportId + ": " + status, status.getBoolean("status"));
        if (awaitDone) {
            String done = "SELECT status FROM erpobjectgenerationdetails WHERE report_generation_id = ?";
            for (int i = 0; i < 600 && !Long.valueOf(1).equals(SchedulerImpl.lng(SchedulerImpl.one(done, status.getLong("generationId")))); i++) Thread.sleep(100);
            assertEquals(reportId + "", 1L, SchedulerImpl.lng(SchedulerImpl.one(done, status.getLong("generationId"))).longValue());
        }
        return list(s, reportId, cvId, sortColumn);
    }

    /** The organization's first gathering (Essential Data Gathering) runs again, over what the test added to the description. */
    /** EX1's message tracking log of the day, in which Ann sent 2048 bytes outside (received and sent at the given times of the day). */
    private java.nio.file.Path writeTrackingLog(java.time.LocalDate day, String received, String sent) throws Exception {
        java.nio.file.Path log = java.nio.file.Path.of(System.getProperty("nativehost.org"), "logs", "EX1", "MSGTRK" + day.format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE) + "-1.log");
        java.nio.file.Files.createDirectories(log.getParent());
        String ann = SchedulerImpl.one("SELECT mailbox_email FROM mailbox WHERE org_id = ? AND mailbox_display_name = 'Ann'", orgId) + "";
        return java.nio.file.Files.write(log, java.util.List.of("#Software: Microsoft Exchange Server", "#Version: 15.01.0225.042", "#Log-type: Message Tracking Log",
                "#Date: " + day + "T00:00:00.000Z", "#Fields: date-time,client-ip,client-hostname,server-ip,server-hostname,source-context,connector-id,source,event-id,"
                        + "internal-message-id,message-id,network-message-id,recipient-address,recipient-status,total-bytes,recipient-count,related-recipient-address,reference,"
                        + "message-subject,sender-address,return-path,message-info,directionality,tenant-id,original-client-ip,original-server-ip,custom-data",
                day + received + ",,,,EX1,,,STOREDRIVER,RECEIVE,1,<m1." + orgId + "@ex1>,n1,ext@example.com,,2048,1,,,Hello," + ann + "," + ann + ","
                        + day + sent + ",Originating,,,,S:AccountForest=x"));
    }

    private void regather() throws Exception {
        GatheringTestSupport.runNow((String) SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_id = (SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?)", orgId));
    }

    private String list(ApiSession s, long reportId, long cvId, String sortColumn) throws Exception {
        JSONObject req = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", cvId).put("fromIndex", 1).put("range", 25)
                .put("filterInputs", new JSONObject()).put("sortColumn", sortColumn).put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
        return new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
    }

    @Test
    public void eachHandlerReportRefreshesAndAnswers() throws Exception {
        // Ann's automatic replies, account expiration (2030-01-01 12:00 GMT, listed as the last day before it) and iPhone, and the mobile mailbox policy Mobile
        String dc = "DC=" + id + ",DC=local";
        java.nio.file.Path ldif = java.nio.file.Path.of(System.getProperty("nativehost.org"), "directory.ldif");
        java.nio.file.Files.writeString(ldif, java.nio.file.Files.readString(ldif).replace("displayName: Ann\n", "displayName: Ann\nautoReplyState: Scheduled\n"
                + "startTime: 20240102030405.0Z\nendTime: 20240109030405.0Z\nexternalAudience: All\naccountExpires: 135379728000000000\n"));
        java.nio.file.Files.write(ldif, java.util.List.of("", "dn: CN=Mobile,CN=Mobile Mailbox Policies,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc,
                "objectClass: msExchMobileMailboxPolicy", "objectGUID: " + id + "-pol", "cn: Mobile", "createTimeStamp: 133488000000000000", "modifyTimeStamp: 133488000000000000",
                "msExchMobileFlags: 4096", "msExchMobileMaxEmailAgeFilter: 3", "msExchMobileMaxCalendarAgeFilter: -1", "msExchMobileMaxDevicePasswordFailedAttempts: 8", "",
                "dn: CN=iPhone1,CN=ExchangeActiveSyncDevices,CN=Ann,CN=Users," + dc, "objectClass: msExchActiveSyncDevice", "objectGUID: " + id + "-dev",
                "msExchDeviceType: iPhone", "msExchDeviceID: APPLE123", ""), java.nio.file.StandardOpenOption.APPEND);
        ApiSession s = new ApiSession();
        // the automatic replies listener marks its generation done
        String replies = refreshAndList(s, 27, "IDENTITY", true);
        assertTrue(replies, replies.contains("/Users/Ann") && replies.contains("Scheduled") && replies.contains("2024-01-02 03:04:05") && replies.contains("All"));
        String policies = refreshAndList(s, 28, "POLICY_NAME", false);
        assertTrue(policies, policies.contains("Mobile") && policies.contains("\"8\""));
        String expiring = refreshAndList(s, 29, "MAILBOX_DISPLAY_NAME", false);
        assertTrue(expiring, expiring.contains("Ann") && expiring.contains("2029-12-31"));
        // the public folder Projects, once its properties are gathered (by PowerShell, the provider the replica gathering reads):
        // Ann's client rights, Bob's administrative right, its replica on EX2
        String pfTask = "Public Folder Properties-" + orgId;
        com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler.createSchedule(pfTask, "test", "Public Folder Properties", GatheringTestSupport.daily(),
                GatheringTestSupport.taskInput("", ""), orgId, "", "");
        assertEquals("SUCCESS", GatheringTestSupport.runNow(pfTask).get("TASK_EXECUTION_STATUS"));
        String client = refreshAndList(s, 30, "FOLDER_NAME", false);
        assertTrue(client, client.contains("Projects") && client.contains("CORP\\\\ann") && client.contains("ReadItems") && client.contains("CreateItems"));
        String admin = refreshAndList(s, 31, "FOLDER_NAME", false);
        assertTrue(admin, admin.contains("Projects") && admin.contains("CORP\\\\bob") && admin.contains("ModifyPublicFolderACL"));
        String replicas = refreshAndList(s, 32, "FOLDER_NAME", true);
        assertTrue(replicas, replicas.contains("Projects") && replicas.contains("EX2"));
        String devices = refreshAndList(s, 34, "USER_CN", true);
        assertTrue(devices, devices.contains("/Users/Ann") && devices.contains("iPhone") && devices.contains("APPLE123"));
        // real time traffic gathers yesterday's message tracking log of EX1 (its folder set on the log path settings page),
        // in which Ann sent 2048 bytes outside
        java.time.LocalDate day = java.time.LocalDate.now().minusDays(1);
        java.nio.file.Path log = writeTrackingLog(day, "T10:00:00.000Z", "T09:59:59.000Z");
        java.nio.file.Files.setLastModifiedTime(log, java.nio.file.attribute.FileTime.from(day.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant()));
        s.call("/admin/updateLogPath", ApiSession.params("queryParams", new JSONObject().put("id", "msgLogPath").put("logPath", "C:\\TransportRoles\\Logs\\MessageTracking")
                .put("serverId", SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ? AND server_name = 'EX1'", orgId)).toString()));
        String traffic = refreshAndList(s, 33, "SERVER_NAME", false, new JSONObject().put("startTime", day + " 00:00").put("endTime", day.plusDays(1) + " 00:00"));
        assertTrue(traffic, traffic.contains("EX1") && traffic.contains("2048"));
    }

    /** Real time traffic refreshed with no period gathers today's message tracking log of EX1, in which Ann sent 2048 bytes outside. */
    @Test
    public void realTimeTrafficWithoutAPeriodGathersToday() throws Exception {
        writeTrackingLog(java.time.LocalDate.now(java.time.ZoneOffset.UTC), "T00:00:01.000Z", "T00:00:00.000Z");
        ApiSession s = new ApiSession();
        s.call("/admin/updateLogPath", ApiSession.params("queryParams", new JSONObject().put("id", "msgLogPath").put("logPath", "C:\\TransportRoles\\Logs\\MessageTracking")
                .put("serverId", SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ? AND server_name = 'EX1'", orgId)).toString()));
        String traffic = refreshAndList(s, 33, "SERVER_NAME", false);
        assertTrue(traffic, traffic.contains("EX1") && traffic.contains("2048"));
    }

    /** The room mailbox Hall, once the essential gathering has stored it, is listed with its booking settings and delegate after a refresh of report 35, whose generation ends. */
    @Test
    public void roomReportListsTheDescribedRooms() throws Exception {
        String dc = "DC=" + id + ",DC=local";
        java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "directory.ldif"), java.util.List.of("", "dn: CN=Hall,CN=Users," + dc,
                "objectClass: user", "objectGUID: " + id + "-hall", "cn: Hall", "displayName: Hall", "mail: hall@" + id + ".local", "sAMAccountName: hall",
                "legacyExchangeDN: /o=" + id + "/cn=Hall", "homeMDB: CN=DB1,CN=Databases,CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc,
                "msExchHomeServerName: /o=" + id + "/cn=EX1", "msExchRecipientTypeDetails: 16", "BookingWindowInDays: 90", "MaximumDurationInMinutes: 120",
                "AutomateProcessing: AutoAccept", "AllowConflicts: False", "msExchResourceCapacity: 12", "publicDelegates: CN=Bob,CN=Users," + dc, "l: Lyon", "co: France", ""),
                java.nio.file.StandardOpenOption.APPEND);
        regather();
        ApiSession s = new ApiSession();
        String rooms = refreshAndList(s, 35, "ROOM_DISPLAYNAME", true); // the generation ends
        for (int i = 0; i < 300 && !rooms.contains("Hall"); i++) {
            Thread.sleep(100);
            rooms = list(s, 35, 35, "ROOM_DISPLAYNAME");
        }
        assertTrue(rooms, rooms.contains("Hall") && rooms.contains("90") && rooms.contains("AutoAccept") && rooms.contains("12") && rooms.contains("/Users/Bob") && rooms.contains("Lyon"));
    }

    /** The equipment mailbox Cart, once gathered, is listed after a refresh of report 36 (OnclickReportHandler runs EquipmentListener and waits for it). */
    @Test
    public void equipmentReportListsTheDescribedEquipment() throws Exception {
        String dc = "DC=" + id + ",DC=local";
        java.nio.file.Files.write(java.nio.file.Path.of(System.getProperty("nativehost.org"), "directory.ldif"), java.util.List.of("", "dn: CN=Cart,CN=Users," + dc,
                "objectClass: user", "objectGUID: " + id + "-cart", "cn: Cart", "mail: cart@" + id + ".local", "sAMAccountName: cart", "legacyExchangeDN: /o=" + id + "/cn=Cart",
                "homeMDB: CN=DB1,CN=Databases,CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc,
                "msExchHomeServerName: /o=" + id + "/cn=EX1", "msExchRecipientTypeDetails: 32", "BookingWindowInDays: 30", "AutomateProcessing: AutoAccept", "l: Oslo", ""),
                java.nio.file.StandardOpenOption.APPEND);
        regather();
        String equipment = refreshAndList(new ApiSession(), 36, "EQUIPMENT_DISPLAYNAME", false);
        assertTrue(equipment, equipment.contains("Cart") && equipment.contains("30") && equipment.contains("AutoAccept") && equipment.contains("Oslo"));
    }

    /** Saves a custom report of the category on Ann's mailbox, as the custom reports page does, then refreshes and lists it. */
    private String customReport(ApiSession s, long categoryId, String sortColumn) throws Exception {
        return customReport(s, categoryId, sortColumn, "contentMbxSelectedList", "mailbox", SchedulerImpl.one("SELECT mailbox_id FROM mailbox WHERE org_id = ? AND mailbox_display_name = 'Ann'", orgId), "Ann");
    }

    private String customReport(ApiSession s, long categoryId, String sortColumn, String list, String objectClass, Object objectId, String objectName) throws Exception {
        String name = id + "-" + categoryId;
        JSONObject schedule = new JSONObject().put("monitorname", name).put("orgid", orgId).put("scheduleType", "Daily").put("hours", 0).put("minutes", 1);
        JSONObject saved = new JSONObject(s.call("/report/saveMonitor", ApiSession.params("JSONString", new JSONObject().put("orgId", orgId).put("categoryId", categoryId)
                .put("monitorName", name).put("taskschedule", schedule.toString()).put(list, new JSONObject().put(objectClass, new JSONObject().put(String.valueOf(objectId),
                        objectName).toString()).toString()).toString())).body);
        assertTrue(saved.toString(), saved.getBoolean("result"));
        Long reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ?", name));
        return refreshAndList(s, reportId, SchedulerImpl.lng(SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", reportId)), sortColumn, false, new JSONObject());
    }

    /** The custom reports of the report handlers gather on a refresh from what Ann's mailbox holds (two mails in two folders, one answering the other), over EWS. */
    @Test
    public void customHandlerReportsGatherOnRefresh() throws Exception {
        java.nio.file.Path dir = java.nio.file.Path.of(System.getProperty("nativehost.org"));
        String ann = "CN=Ann,CN=Users,DC=" + id + ",DC=local";
        java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of("", "dn: CN=m1," + ann, "objectClass: message", "subject: a", "messageSize: 3", "dateTimeReceived: 20240102030405.0Z", "internetMessageId: <a@x>", "",
                "dn: CN=m2," + ann, "objectClass: message", "subject: b", "folderName: Sent Items", "messageSize: 5", "inReplyTo: <a@x>", "dateTimeSent: 20240102040405.0Z", ""), java.nio.file.StandardOpenOption.APPEND);
        java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Classes\\Installer\\Products\\9B6DF9E910F040747B64C9785D6DF13D\\ProductName="
                + "Microsoft Exchange Web Services Managed API 2.2"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        ApiSession s = new ApiSession();
        String folders = customReport(s, 47, "FOLDER_NAME");
        assertTrue(folders, folders.contains("Inbox") && folders.contains("Sent Items") && folders.contains("\\\\Sent Items"));
        String ages = customReport(s, 48, "DATE_TIME_CREATED");
        assertTrue(ages, ages.contains("2024-01-02 03:04:05") && ages.contains("Sent Items"));
        // the reply in Sent Items answers the received mail
        String responses = customReport(s, 49, "DATE_TIME_RCVD");
        assertTrue(responses, responses.contains("2024-01-02 04:04:05") && responses.split("<a@x>", -1).length == 3);
        String content = customReport(s, 50, "DELIVERY_TIME");
        assertTrue(content, content.contains("5120") && content.contains("2024-01-02 03:04:05"));
        // the public folder's mail, once the public folder properties gathering has stored the folder; the search opens it as
        // a user mailbox (Ann's, a user mailbox in the description after the next essential gathering), the admin having none
        java.nio.file.Path ldif = dir.resolve("directory.ldif");
        java.nio.file.Files.writeString(ldif, java.nio.file.Files.readString(ldif).replace("displayName: Ann\n", "displayName: Ann\nmsExchRecipientTypeDetails: 1\n"));
        java.nio.file.Files.write(ldif, java.util.List.of("", "dn: CN=p1,CN=Projects,CN=Microsoft Exchange System Objects,DC=" + id + ",DC=local",
                "objectClass: message", "subject: minutes", "messageSize: 2", ""), java.nio.file.StandardOpenOption.APPEND);
        regather();
        com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler.createSchedule("pf-" + id, "test", "Public Folder Properties", GatheringTestSupport.daily(),
                GatheringTestSupport.taskInput("", ""), orgId, "", "");
        assertEquals("SUCCESS", GatheringTestSupport.runNow("pf-" + id).get("TASK_EXECUTION_STATUS"));
        String pf = customReport(s, 51, "DELIVERY_TIME", "contentPfSelectedList", "publicfolder",
                SchedulerImpl.one("SELECT public_folder_id FROM publicfolderproperties WHERE entryid = ?", id + "-pf"), "Projects");
        assertTrue(pf, pf.contains("minutes") && pf.contains("2048"));
    }

    /** A custom report of the permissions on Ann's mailbox folders gathers on a refresh what her mailbox describes, over remote PowerShell. */
    @Test
    public void mailboxFolderPermissionsGatherOnRefresh() throws Exception {
        java.nio.file.Path ldif = java.nio.file.Path.of(System.getProperty("nativehost.org"), "directory.ldif");
        java.nio.file.Files.writeString(ldif, java.nio.file.Files.readString(ldif).replace("displayName: Ann\n", "displayName: Ann\nmailboxFolderPermission: Calendar:CORP\\bob:Reviewer\n"));
        String permissions = customReport(new ApiSession(), 52, "FOLDER_NAME");
        assertTrue(permissions, permissions.contains("Calendar") && permissions.contains("CORP\\\\bob") && permissions.contains("Reviewer"));
    }

    /** A room usage custom report on the room mailbox Hall, once gathered, lists after a refresh the appointment its calendar describes (over EWS), per room and one by one. */
    @Test
    public void roomUsageGathersOnRefresh() throws Exception {
        java.nio.file.Path dir = java.nio.file.Path.of(System.getProperty("nativehost.org"));
        String dc = "DC=" + id + ",DC=local", day = java.time.LocalDate.now().minusDays(2).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of("", "dn: CN=Hall,CN=Users," + dc, "objectClass: user", "objectGUID: " + id + "-hall", "cn: Hall",
                "displayName: Hall", "mail: hall@" + id + ".local", "sAMAccountName: hall", "legacyExchangeDN: /o=" + id + "/cn=Hall", "msExchRecipientTypeDetails: 16",
                "homeMDB: CN=DB1,CN=Databases,CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc, "msExchHomeServerName: /o=" + id + "/cn=EX1",
                "roomAppointment: " + day + "090000.0Z;" + day + "103000.0Z;Busy;ann@" + id + ".local;Planning;bob@" + id + ".local;", ""), java.nio.file.StandardOpenOption.APPEND);
        java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Classes\\Installer\\Products\\9B6DF9E910F040747B64C9785D6DF13D\\ProductName="
                + "Microsoft Exchange Web Services Managed API 2.2"), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        // the calendars are opened as a user mailbox (Ann's), the admin having none
        java.nio.file.Files.writeString(dir.resolve("directory.ldif"), java.nio.file.Files.readString(dir.resolve("directory.ldif")).replace("displayName: Ann\n", "displayName: Ann\nmsExchRecipientTypeDetails: 1\n"));
        regather();
        ApiSession s = new ApiSession();
        Object hall = SchedulerImpl.one("SELECT mailbox_id FROM mailbox WHERE org_id = ? AND mailbox_display_name = 'Hall'", orgId);
        String rooms = customReport(s, 53, "ROOM_NAME", "roomSelectedList", "mailbox", hall, "Hall");
        assertTrue(rooms, rooms.contains("Hall") && rooms.contains("1.5"));
        String appointments = customReport(s, 55, "START_TIME", "roomSelectedList", "mailbox", hall, "Hall");
        assertTrue(appointments, appointments.contains("Planning") && appointments.contains("ann@") && appointments.contains("Busy"));
    }
}
