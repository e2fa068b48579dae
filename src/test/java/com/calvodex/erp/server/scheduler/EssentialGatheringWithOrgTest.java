/*
 * Adds organizations the way the console does and waits for their first Essential Data Gathering.
 * The directory for each test is written under dir and passed in through nativehost.org. The
 * second test then edits the directory, runs the same schedule again, and checks that the stored
 * ids are unchanged and the removed database is gone. tearDown clears each gathered table for
 * orgId before dropping the organization.
 */
package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Essential Data Gathering, run by the task engine, stores the organization the native stand-in describes. */
public class EssentialGatheringWithOrgTest {
    /**
     * The unique prefix for the directory's names and GUIDs; the organization's GUID becomes id +
     * "-org".
     */
    private String id;
    /**
     * Set by each test after the add, so tearDown deletes only that organization's rows.
     */
    private Long orgId;
    private Path dir;

    /** server.home and server.dir as the host sets them (the gathering queues write their load files under server.dir/temp). */
    @BeforeClass
    public static void host() throws Exception {
        com.adventnet.mfw.Starter.initialize();
    }

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        dir = GatheringTestSupport.describeOrg(id);
        System.setProperty("nativehost.org", dir.toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // Each table is deleted in list order; serversdaily, privatestoreserverMap and
        // pssessioninfo are matched through their servers' ids, so they come before servers itself
        // is cleared.
        for (String t : new String[] {"serversdaily", "mailbox", "privatestoreserverMap", "privatestores", "pssessioninfo", "servers", "routinggroups", "administrativegroups",
                "organizationsummary", "contacts", "retentionpolicies", "retentionpoliciestags", "retentionpolicyconsettings", "retentionpoliciesmappingtable"}) {
            try {
                SchedulerImpl.exec("DELETE FROM " + t + " WHERE " + (t.equals("privatestoreserverMap") || t.equals("pssessioninfo") || t.equals("serversdaily")
                        ? "server_id IN (SELECT server_id FROM servers WHERE org_id = ?)" : "org_id = ?"), orgId);
            } catch (java.sql.SQLException e) {
                // table absent
            }
        }
        GatheringTestSupport.dropOrg(orgId);
    }

    @Test
    public void gatheringStoresADescribedContactWithItsOU() throws Exception {
        String dn = "CN=Dan,OU=Sales,DC=" + id + ",DC=local";
        // A contact placed under the described OU Sales; its whenCreated value is what the
        // creation_time check expects.
        Files.write(dir.resolve("directory.ldif"), List.of("dn: " + dn, "objectClass: contact", "objectGUID: " + id + "-dan", "displayName: Dan", "mail: dan@example.com",
                "targetAddress: SMTP:dan@example.com", "legacyExchangeDN: /o=" + id + "/cn=Dan", "whenCreated: 20240102030405.0Z", ""), java.nio.file.StandardOpenOption.APPEND);
        // addOrganization returns null when the organization was added.
        assertNull(OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id));
        orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
        // Waits up to 60 s for the first gathering to finish; its status is not checked here.
        GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
        // Rows come back as maps keyed by upper-case column names, so the alias ou is read as OU
        // and only non-deleted contacts are compared.
        assertEquals(List.of(Map.of("CONTACT_DISPLAY_NAME", "Dan", "DISTINGUISHED_NAME", dn, "OU", "Sales", "CREATION_TIME", java.sql.Timestamp.valueOf("2024-01-02 03:04:05"))),
                SchedulerImpl.query("SELECT c.contact_display_name, c.distinguished_name, o.name AS ou, c.creation_time FROM contacts c JOIN organizationalunits o ON o.ou_id = c.ou_id"
                        + " WHERE c.org_id = ? AND NOT c.deleted", orgId));
    }

    @Test
    public void gatheringStoresTheDescribedOrganizationAndKeepsItsIds() throws Exception {
        // a retention policy linking a tag with its content settings
        String org = "CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local", tag = "CN=Tag30,CN=Retention Policy Tag Container," + org;
        // The policy links to the tag through msExchELCFolderLink, and the content settings sit
        // under the tag with msExchParentDN pointing back to it; the retention query below joins
        // all three.
        Files.write(dir.resolve("directory.ldif"), List.of("dn: CN=Policy1,CN=Retention Policies Container," + org, "objectClass: msExchMailboxRecipientTemplate", "objectGUID: " + id + "-rp",
                "name: Policy1", "msExchELCFolderLink: " + tag, "", "dn: " + tag, "objectClass: msExchELCFolder", "objectGUID: " + id + "-tag", "name: Tag30", "",
                "dn: CN=S1," + tag, "objectClass: msExchELCContentSettings", "objectGUID: " + id + "-cs", "msExchParentDN: " + tag, ""), java.nio.file.StandardOpenOption.APPEND);
        // added as the console adds it: the organization is gathered and its first Essential Data Gathering runs at once
        assertNull(OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id));
        orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
        Long sid = SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId));
        Map<String, Object> audit = GatheringTestSupport.awaitAudit(sid, 60);
        assertEquals(String.valueOf(audit), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // The versions are taken from the serialNumber strings in describeOrg, so "Version 15.1
        // (Build ...)" becomes 15.1; ORDER BY keeps EX1 first.
        assertEquals(List.of(Map.of("SERVER_NAME", "EX1", "SERVER_VERSION", "15.1"), Map.of("SERVER_NAME", "EX2", "SERVER_VERSION", "14.3")),
                SchedulerImpl.query("SELECT server_name, server_version FROM servers WHERE org_id = ? AND NOT deleted ORDER BY server_name", orgId));
        // each server's volume sizes, read from the drive of its database files
        assertEquals(List.of(Map.of("TOTAL_VOLUME_SIZE", 107374182400L, "FREE_SPACE", 53687091200L)), SchedulerImpl.query("SELECT DISTINCT d.total_volume_size, d.free_space"
                + " FROM serversdaily d JOIN servers s ON s.server_id = d.server_id WHERE s.org_id = ?", orgId));
        // the run is recorded as processed, which the console and the audit collectors wait for
        assertEquals("PROCESSED", SchedulerImpl.one("SELECT task_status FROM taskcollectedtime WHERE org_id = ? AND task_name = 'Essential Data Gathering'", orgId));
        // the described mailboxes land in Mailbox through MailboxQueue's load, tied to their server and database
        String mailboxes = "SELECT m.mailbox_id, m.mailbox_email, s.server_name, p.private_store_name"
                + " FROM mailbox m JOIN servers s ON s.server_id = m.server_id JOIN privatestores p ON p.private_store_id = m.private_store_id"
                + " WHERE m.org_id = ? AND NOT m.deleted ORDER BY m.mailbox_email";
        // Kept, with its ids, for the comparison after the second run.
        List<Map<String, Object>> mbx = SchedulerImpl.query(mailboxes, orgId);
        assertEquals(3, mbx.size());
        // Ordered by address, so the rows are ann, bob, cara, and only Cara is in DB2 on EX2.
        assertEquals("ann@" + id + ".local", mbx.get(0).get("MAILBOX_EMAIL"));
        assertEquals("EX1", mbx.get(0).get("SERVER_NAME"));
        assertEquals("DB2", mbx.get(2).get("PRIVATE_STORE_NAME"));
        // users, the group with its members, and the OU
        String users = "SELECT aduser_id, name FROM adusers WHERE org_id = ? AND NOT deleted ORDER BY name";
        List<Map<String, Object>> adUsers = SchedulerImpl.query(users, orgId);
        assertEquals(3, adUsers.size());
        assertEquals("Sales", SchedulerImpl.one("SELECT display_name FROM distributiongroups WHERE org_id = ? AND NOT deleted", orgId));
        // Members are matched by the group's GUID, id + "-sales"; Ann and Bob make 2.
        assertEquals(2L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM distributionmembers WHERE dist_guid LIKE ?", "%" + id + "-sales%")).longValue());
        assertEquals("Sales", SchedulerImpl.one("SELECT name FROM organizationalunits WHERE org_id = ? AND NOT deleted", orgId));
        String retention = "SELECT p.display_name, t.retention_tags_guid, c.con_settings_guid FROM retentionpolicies p JOIN retentionpoliciesmappingtable m ON m.policy_id = p.policy_id"
                + " JOIN retentionpoliciestags t ON t.retention_tags_id = m.retention_tags_id JOIN retentionpolicyconsettings c ON c.retention_tags_id = t.retention_tags_id WHERE p.org_id = ?";
        assertEquals(List.of(Map.of("DISPLAY_NAME", "Policy1", "RETENTION_TAGS_GUID", id + "-tag", "CON_SETTINGS_GUID", id + "-cs")), SchedulerImpl.query(retention, orgId));
        // EX2 owns PF2, so it counts one public store.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT public_store_count FROM servers WHERE org_id = ? AND server_name = 'EX2'", orgId)).longValue());
        // run again, after EX2's public folder database PF2 is removed: the same mailboxes keep their ids (found through the mailbox caches)
        List<String> ldif = new java.util.ArrayList<>(Files.readAllLines(dir.resolve("directory.ldif")));
        int pf = ldif.indexOf("dn: CN=PF2,CN=Databases,CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local");
        ldif.subList(pf, pf + ldif.subList(pf, ldif.size()).indexOf("") + 1).clear();
        Files.write(dir.resolve("directory.ldif"), ldif);
        // Only the lowest instance of the first schedule is preponed, so the audit rows counted
        // below belong to that same schedule.
        SchedulerImpl.getInstance().preponeTask(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(instance_id) FROM task_input WHERE schedule_id = ?", sid)));
        String done = "SELECT COUNT(*) FROM schedule_audit WHERE schedule_id = ? AND task_execution_status <> 'PROCESSING'";
        // Waits up to 60 s until two finished audits exist, the first run and this one, so
        // awaitAudit's newest row is the second run.
        for (int i = 0; i < 600 && SchedulerImpl.lng(SchedulerImpl.one(done, sid)) < 2; i++) Thread.sleep(100);
        audit = GatheringTestSupport.awaitAudit(sid, 1);
        assertEquals(String.valueOf(audit), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // Equal maps, ids included, show that the second run found the same mailboxes and users
        // instead of inserting new ones.
        assertEquals(mbx, SchedulerImpl.query(mailboxes, orgId));
        assertEquals(adUsers, SchedulerImpl.query(users, orgId));
        assertEquals(1, SchedulerImpl.query(retention, orgId).size());
        // Once PF2 is gone, EX2's public_store_count is null, not zero.
        assertNull(SchedulerImpl.one("SELECT public_store_count FROM servers WHERE org_id = ? AND server_name = 'EX2'", orgId));
    }
}
