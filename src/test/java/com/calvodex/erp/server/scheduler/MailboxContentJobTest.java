/*
 * Runs mailbox content gathering end to end on a test organization whose host is described by
 * files in the directory named by the nativehost.org property. setUp creates the organization with
 * a server and writes a registry file of MAPI keys and DLL versions. It also appends to the
 * directory file a user whose homeMDB is DB1, holding one Inbox message. Each test sets the server
 * version, maps the server id to a list of sources (a private store or an organizational unit) and
 * creates the schedule through ContentScheduler. It then runs the schedule and checks the audit
 * status and the stored messages. tearDown clears the property and deletes message rows before the
 * organization.
 */
package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Mailbox content (MAPI) gathering of one mailbox database, run by the task engine on the described organization. */
public class MailboxContentJobTest {
    /**
     * Unique per test from nanoTime; it serves as the schedule name, as the directory's domain
     * component and as the key of the organization.
     */
    private String id;
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        orgId = GatheringTestSupport.orgWithServer(id);
        // the host has Exchange MAPI/CDO 6.5.8353 (registry and DLL version), and adm's mailbox holds one described message
        java.nio.file.Path org = GatheringTestSupport.describeOrg(id);
        // Registry lines are key=value; the entries with a DLL path as key give that file's
        // version.
        java.nio.file.Files.write(org.resolve("registry.txt"), List.of("SOFTWARE\\Microsoft\\Windows Messaging Subsystem\\MAPIX=1",
                "SOFTWARE\\Clients\\Mail\\ExchangeMAPI\\DLLPathEx=C:\\Windows\\system32\\exmapi32.dll", "C:\\Windows\\system32\\exmapi32.dll=6.5.8353",
                "C:\\Windows\\system32\\mapi32.dll=1.0.2536"));
        String adm = "CN=adm,CN=Users,DC=" + id + ",DC=local";
        // Appends because the directory file already holds the organization's entries; the message
        // entry's dn lies under adm, and each blank line ends an entry.
        java.nio.file.Files.write(org.resolve("directory.ldif"), List.of("dn: " + adm, "objectClass: user", "cn: adm", "legacyExchangeDN: /o=" + id + "/cn=adm",
                "homeMDB: CN=DB1", "", "dn: CN=m1," + adm, "objectClass: message", "subject: Budget", "from: ann@" + id + ".local", "folderName: Inbox",
                "messageSize: 3", ""), java.nio.file.StandardOpenOption.APPEND);
        // Must be set before the schedule runs; tearDown clears it so later tests do not read this
        // organization's files.
        System.setProperty("nativehost.org", org.toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // Messages go first because they are found through this organization's mailboxes, which
        // dropOrgWithServer removes.
        SchedulerImpl.exec("DELETE FROM mailboxmessage WHERE mailbox_id IN (SELECT mailbox_id FROM mailbox WHERE org_id = ?)", orgId);
        SchedulerImpl.exec("DELETE FROM organizationalunits WHERE org_id = ?", orgId);
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

    @Test
    public void scheduleOnTheDatabaseStoresTheDescribedMessagesOfItsMailboxes() throws Exception {
        String task = "Mailbox Content";
        // MAPI content gathering is made for Exchange 2010 and older.
        SchedulerImpl.exec("UPDATE servers SET server_version = '14.3.123.4' WHERE org_id = ?", orgId);
        // Takes the first private store of the organization's server and throws if there is none;
        // result keys are upper case.
        Map<String, Object> db = SchedulerImpl.query("SELECT p.server_id, p.private_store_id FROM privatestores p JOIN servers s ON s.server_id = p.server_id WHERE s.org_id = ?", orgId).get(0);
        java.util.HashMap<Long, java.util.ArrayList<Long>> sources = new java.util.HashMap<>();
        // The sources map has the server id as key and the list of sources to gather as value,
        // here the single private store.
        sources.put(SchedulerImpl.lng(db.get("SERVER_ID")), new java.util.ArrayList<>(List.of(SchedulerImpl.lng(db.get("PRIVATE_STORE_ID")))));
        java.util.Hashtable<String, Object> input = GatheringTestSupport.taskInput("mailboxstores", "");
        input.put("serverSourcesMap", sources);
        input.put("contentFilters", "{}");
        // The schedule is named by id, which is how runNow finds it.
        com.calvodex.erp.server.scheduler.util.ContentScheduler.createMailboxContentGatheringSchedule(orgId, id, "test", task, GatheringTestSupport.daily(), input);
        Map<String, Object> audit = GatheringTestSupport.runNow(id);
        // The status message is the assertion text, so a failed run shows why.
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // Exact list equality demands one stored message and no others; the described messageSize
        // of 3 is expected as 3072, that is 3 × 1024.
        assertEquals(List.of(Map.of("FOLDER_NAME", "Inbox", "MESSAGE_SUBJECT", "Budget", "MESSAGE_SIZE", 3072L)), SchedulerImpl.query("SELECT m.folder_name, m.message_subject, m.message_size"
                + " FROM mailboxmessage m JOIN mailbox b ON b.mailbox_id = m.mailbox_id WHERE b.org_id = ?", orgId));
    }

    @Test
    public void scheduleOnAnOrganizationalUnitStoresTheDescribedMessagesOfItsMailboxes() throws Exception {
        SchedulerImpl.exec("UPDATE servers SET server_version = '14.3.123.4' WHERE org_id = ?", orgId);
        Long server = SchedulerImpl.lng(SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ?", orgId));
        // RETURNING hands back the new ou_id; the canonical name, the domain followed by /Users,
        // matches the CN=Users container that holds adm.
        Long ou = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO organizationalunits (name, deleted, org_id, canonical_name) VALUES ('Users', false, ?, ?) RETURNING ou_id",
                orgId, id + ".local/Users"));
        java.util.HashMap<Long, java.util.ArrayList<Long>> sources = new java.util.HashMap<>();
        sources.put(server, new java.util.ArrayList<>(List.of(ou)));
        java.util.Hashtable<String, Object> input = GatheringTestSupport.taskInput("organizationalunits", "");
        input.put("serverSourcesMap", sources);
        input.put("contentFilters", "{}");
        com.calvodex.erp.server.scheduler.util.ContentScheduler.createMailboxContentGatheringSchedule(orgId, id, "test", "Mailbox Content", GatheringTestSupport.daily(), input);
        Map<String, Object> audit = GatheringTestSupport.runNow(id);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // Only folder and subject are compared here, not size.
        assertEquals(List.of(Map.of("FOLDER_NAME", "Inbox", "MESSAGE_SUBJECT", "Budget")), SchedulerImpl.query("SELECT m.folder_name, m.message_subject"
                + " FROM mailboxmessage m JOIN mailbox b ON b.mailbox_id = m.mailbox_id WHERE b.org_id = ?", orgId));
    }
}
