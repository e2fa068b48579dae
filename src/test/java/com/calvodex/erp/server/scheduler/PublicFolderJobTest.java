/*
 * Tests the public folder properties and content gathering tasks through the task engine and
 * checks the rows stored in publicfolderproperties and publicfoldermessage. setUp describes an
 * organization, moves its public folder database PF2 onto EX1 and points nativehost.org at the
 * description. tearDown removes the stored messages and folders before the organization. Two tests
 * swap orgId for an organization of their own and restore it in finally, so tearDown still cleans
 * up the one setUp made. Content gathering needs a properties run first, since the folder id its
 * schedule is given comes from that run's row.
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

/** Public folder properties gathering, run by the task engine on a mailbox server whose shell reports one folder. */
public class PublicFolderJobTest {
    /**
     * Read by runAndCheck and tearDown; two tests replace it for a while and restore it in
     * finally.
     */
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix keeps organizations of separate runs apart; unlike in the other
        // tests, id is not kept in a field.
        String id = "t" + System.nanoTime();
        orgId = GatheringTestSupport.orgWithServer(id);
        // describeOrg returns the organization's directory, and its directory.ldif is edited in
        // place.
        java.nio.file.Path ldif = GatheringTestSupport.describeOrg(id).resolve("directory.ldif");
        // the public folder database PF2 is on the organization's server EX1
        java.nio.file.Files.writeString(ldif, java.nio.file.Files.readString(ldif).replace("cn: PF2\nmsExchOwningServer: CN=EX2", "cn: PF2\nmsExchOwningServer: CN=EX1"));
        // ldif.getParent() is the directory describeOrg returned, so the later registry and ldif
        // writes resolve against it.
        System.setProperty("nativehost.org", ldif.getParent().toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // Messages are removed first, because they are found through the folders the next
        // statement deletes.
        SchedulerImpl.exec("DELETE FROM publicfoldermessage WHERE public_folder_id IN (SELECT public_folder_id FROM publicfolderproperties WHERE org_id = ?)", orgId);
        SchedulerImpl.exec("DELETE FROM publicfolderproperties WHERE org_id = ?", orgId);
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

    /**
     * The nanoTime suffix gives every call its own schedule, so calling it twice in one test runs
     * two separate schedules.
     */
    private void runAndCheck(String task) throws Exception {
        String name = task + "-" + System.nanoTime();
        TaskSchedulingHandler.createSchedule(name, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""), orgId, "", "");
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // The collected time is looked up by the task type, not by the schedule name.
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = ?", orgId, task));
    }

    @Test
    public void propertiesGatheringFinishesAndStoresTheCollectedTime() throws Exception {
        // Properties gathering needs no extra input, so the empty taskInput is used.
        runAndCheck("Public Folder Properties");
        // the folder the Exchange shell reports for the organization's mailbox server
        assertEquals("Projects", SchedulerImpl.one("SELECT folder_name FROM publicfolderproperties WHERE org_id = ?", orgId));
        // this run's folders are not marked deleted
        assertEquals(Boolean.FALSE, SchedulerImpl.one("SELECT deleted FROM publicfolderproperties WHERE org_id = ?", orgId));
    }

    @Test
    public void contentGatheringOfTheFolderStoresItsDescribedMessage() throws Exception {
        // This run stores the folder row whose entryid and id the content schedule below is built
        // from.
        runAndCheck("Public Folder Properties");
        // the host has Exchange MAPI/CDO, and the folder Projects holds one described message
        java.nio.file.Path org = java.nio.file.Paths.get(System.getProperty("nativehost.org"));
        // Overwrites registry.txt with the MAPI keys and the DLL version.
        java.nio.file.Files.write(org.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Microsoft\\Windows Messaging Subsystem\\MAPIX=1",
                "SOFTWARE\\Clients\\Mail\\ExchangeMAPI\\DLLPathEx=C:\\Windows\\system32\\exmapi32.dll", "C:\\Windows\\system32\\exmapi32.dll=6.5.8353"));
        // The entryid is read now and used below to look the folder's id up again.
        String folder = (String) SchedulerImpl.one("SELECT entryid FROM publicfolderproperties WHERE org_id = ?", orgId);
        // Rebuilds the directory's base DN from the stored domain name, so the message entry lands
        // under CN=Projects of this organization.
        String dc = "DC=" + SchedulerImpl.one("SELECT domain_name FROM domains WHERE org_id = ?", orgId) + ",DC=local";
        // Appends a message entry with subject Minutes and messageSize 2; the trailing empty
        // string ends the LDIF record.
        java.nio.file.Files.write(org.resolve("directory.ldif"), java.util.List.of("dn: CN=m1,CN=Projects,CN=Microsoft Exchange System Objects," + dc, "objectClass: message",
                "subject: Minutes", "messageSize: 2", ""), java.nio.file.StandardOpenOption.APPEND);
        // MAPI content gathering is made for Exchange 2010 and older.
        SchedulerImpl.exec("UPDATE servers SET server_version = '14.3.123.4' WHERE org_id = ?", orgId);
        // The publicfolders input is then given the folder ids and an empty filter.
        java.util.Hashtable<String, Object> input = GatheringTestSupport.taskInput("publicfolders", "");
        // Holds one Long, the id of the folder whose entryid was read above.
        input.put("publicFolderIDsList", new java.util.ArrayList<>(java.util.List.of(SchedulerImpl.lng(SchedulerImpl.one("SELECT public_folder_id FROM publicfolderproperties WHERE entryid = ?", folder)))));
        input.put("contentFilters", "{}");
        String name = "pfc-" + System.nanoTime();
        // The content schedule is made by ContentScheduler, not by TaskSchedulingHandler as the
        // properties runs are.
        com.calvodex.erp.server.scheduler.util.ContentScheduler.createPublicFolderContentGatheringSchedule(orgId, name, "test", "Public Folder Content", GatheringTestSupport.daily(), input);
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // An exact list match, so the organization has just one message. The described messageSize
        // of 2 is expected as 2048, which is 2 × 1024.
        assertEquals(java.util.List.of(Map.of("MESSAGE_SUBJECT", "Minutes", "MESSAGE_SIZE", 2048L)), SchedulerImpl.query("SELECT m.message_subject, m.message_size FROM publicfoldermessage m"
                + " JOIN publicfolderproperties p ON p.public_folder_id = m.public_folder_id WHERE p.org_id = ?", orgId));
    }

    /** In a described organization of two servers the folder Projects is stored once, on EX2 (its database PF2's server), and a second run keeps it. */
    @Test
    public void folderIsStoredOnceOnItsServerAndKeptByASecondRun() throws Exception {
        // The setUp organization is kept aside, so runAndCheck works on the two-server one and
        // finally can restore it for tearDown.
        Long own = orgId;
        orgId = GatheringTestSupport.addDescribedOrg("t23p" + System.nanoTime());
        try {
            // Two runs in a row; the assertion after them checks what the second run leaves.
            runAndCheck("Public Folder Properties");
            runAndCheck("Public Folder Properties");
            // Exactly one row, on EX2 and not deleted, so neither run stored the folder a second
            // time or on the other server.
            assertEquals(java.util.List.of(Map.of("SERVER_NAME", "EX2", "DELETED", false)), SchedulerImpl.query("SELECT s.server_name, p.deleted FROM publicfolderproperties p"
                    + " JOIN servers s ON s.server_id = p.server_id WHERE p.org_id = ?", orgId));
        } finally {
            // This organization's folders are removed here, because tearDown only cleans the
            // restored orgId.
            SchedulerImpl.exec("DELETE FROM publicfolderproperties WHERE org_id = ?", orgId);
            GatheringTestSupport.dropDescribedOrg(orgId);
            orgId = own;
        }
    }

    /** On the Exchange 2010 server holding the public folder database the content run stores Projects' items, and the replica gathering keeps the folder's own path. */
    @Test
    public void contentOfAFolderOnAnExchange2010ServerIsStored() throws Exception {
        Long own = orgId;
        // dc is the directory base DN that every appended entry below is placed under.
        String id = "t23c" + System.nanoTime(), dc = "DC=" + id + ",DC=local";
        // The organization is described first, and its files are edited before addDescribedOrg
        // reads them.
        java.nio.file.Path dir = GatheringTestSupport.describeOrg(id), ldif = dir.resolve("directory.ldif");
        // the domain's NetBIOS name as the console's add gives the account's domain (the MAPI profile's mailbox is looked up by both)
        java.nio.file.Files.writeString(ldif, java.nio.file.Files.readString(ldif).replace("netBiosName: " + id.toUpperCase(), "netBiosName: " + id));
        // the gathering account adm has its mailbox on EX2 (DB2), Projects holds a described item, and the host has Exchange MAPI/CDO
        java.nio.file.Files.write(ldif, java.util.List.of("dn: CN=adm,CN=Users," + dc, "objectClass: user", "objectGUID: " + id + "-adm", "cn: adm",
                "mail: adm@" + id + ".local", "mailNickname: adm", "sAMAccountName: adm", "legacyExchangeDN: /o=" + id + "/cn=adm",
                "homeMDB: CN=DB2,CN=Databases,CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc, "msExchHomeServerName: /o=" + id + "/cn=EX2", "",
                "dn: CN=m1,CN=Projects,CN=Microsoft Exchange System Objects," + dc, "objectClass: message", "subject: Minutes", "messageSize: 2", ""), java.nio.file.StandardOpenOption.APPEND);
        // Unlike the other content test, the MAPI keys are appended to the described registry.txt
        // rather than written over it.
        java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Microsoft\\Windows Messaging Subsystem\\MAPIX=1",
                "SOFTWARE\\Clients\\Mail\\ExchangeMAPI\\DLLPathEx=C:\\Windows\\system32\\exmapi32.dll", "C:\\Windows\\system32\\exmapi32.dll=6.5.8353"), java.nio.file.StandardOpenOption.APPEND);
        // Adds the organization from the edited directory, so the adm mailbox, the message and the
        // registry keys are all present.
        orgId = GatheringTestSupport.addDescribedOrg(id, dir);
        try {
            runAndCheck("Public Folder Properties");
            // The id of the folder the properties run just stored.
            Object folder = SchedulerImpl.one("SELECT public_folder_id FROM publicfolderproperties WHERE org_id = ?", orgId);
            java.util.Hashtable<String, Object> input = GatheringTestSupport.taskInput("publicfolders", "");
            input.put("publicFolderIDsList", new java.util.ArrayList<>(java.util.List.of(SchedulerImpl.lng(folder))));
            input.put("contentFilters", "{}");
            String name = "pfc-" + System.nanoTime();
            com.calvodex.erp.server.scheduler.util.ContentScheduler.createPublicFolderContentGatheringSchedule(orgId, name, "test", "Public Folder Content", GatheringTestSupport.daily(), input);
            Map<String, Object> audit = GatheringTestSupport.runNow(name);
            assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
            // The Java literal \\Projects is the path \Projects, which must still be set after the
            // content run.
            assertEquals("\\Projects", SchedulerImpl.one("SELECT folder_path FROM publicfolderproperties WHERE public_folder_id = ?", folder));
            // The content run stored the one described item, Minutes, for that folder.
            assertEquals(java.util.List.of(Map.of("MESSAGE_SUBJECT", "Minutes")), SchedulerImpl.query("SELECT message_subject FROM publicfoldermessage WHERE public_folder_id = ?", folder));
        } finally {
            // Messages first, then folders, then the organization, the same order tearDown uses.
            SchedulerImpl.exec("DELETE FROM publicfoldermessage WHERE public_folder_id IN (SELECT public_folder_id FROM publicfolderproperties WHERE org_id = ?)", orgId);
            SchedulerImpl.exec("DELETE FROM publicfolderproperties WHERE org_id = ?", orgId);
            GatheringTestSupport.dropDescribedOrg(orgId);
            orgId = own;
        }
    }
}
