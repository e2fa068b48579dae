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

/** Job 17: Essential Data Gathering, run by the task engine, stores the organization the native stand-in describes. */
public class EssentialGatheringWithOrgTest {
    private String id;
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
        dir = Files.createTempDirectory("org");
        String ag = "CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local";
        Files.writeString(dir.resolve("directory.ldif"), String.join("\n",
                "dn: CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local",
                "objectClass: msExchOrganizationContainer", "objectGUID: " + id + "-org", "cn: " + id, "",
                "dn: DC=" + id + ",DC=local", "objectClass: domainDNS", "netBiosName: " + id.toUpperCase(), "",
                "dn: " + ag, "objectClass: msExchAdminGroup", "objectGUID: " + id + "-ag", "cn: AG", "",
                "dn: CN=RG,CN=Routing Groups," + ag, "objectClass: msExchRoutingGroup", "objectGUID: " + id + "-rg", "cn: RG", "",
                "dn: CN=EX1,CN=Servers," + ag, "objectClass: msExchExchangeServer", "objectGUID: " + id + "-ex1", "cn: EX1",
                "legacyExchangeDN: /o=" + id + "/cn=EX1", "serialNumber: Version 15.1 (Build 30225.42)",
                "msExchCurrentServerRoles: 16439", "msExchHomeRoutingGroup: CN=RG,CN=Routing Groups," + ag, "",
                "dn: CN=DB1,CN=Databases," + ag, "objectClass: msExchPrivateMDB", "objectGUID: " + id + "-db1", "cn: DB1",
                "msExchOwningServer: CN=EX1,CN=Servers," + ag, "msExchEDBFile: C:\\DB1\\DB1.edb", "mDBStorageQuota: 2000000", "",
                "dn: CN=Ann,CN=Users,DC=" + id + ",DC=local", "objectClass: user", "objectGUID: " + id + "-ann", "cn: Ann",
                "mailNickname: ann", "mail: ann@" + id + ".local", "sAMAccountName: ann", "legacyExchangeDN: /o=" + id + "/cn=Ann",
                "homeMDB: CN=DB1,CN=Databases," + ag, "msExchHomeServerName: /o=" + id + "/cn=EX1", ""));
        System.setProperty("nativehost.org", dir.toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        for (String t : new String[] {"mailbox", "privatestoreserverMap", "privatestores", "pssessioninfo", "servers", "routinggroups", "administrativegroups",
                "organizationsummary"}) {
            try {
                SchedulerImpl.exec("DELETE FROM " + t + " WHERE " + (t.equals("privatestoreserverMap") || t.equals("pssessioninfo")
                        ? "server_id IN (SELECT server_id FROM servers WHERE org_id = ?)" : "org_id = ?"), orgId);
            } catch (java.sql.SQLException e) {
                // table absent
            }
        }
        GatheringTestSupport.dropOrg(orgId);
    }

    @Test
    public void gatheringStoresTheDescribedServerDatabaseAndMailbox() throws Exception {
        // added as the console adds it: the organization is gathered and its first Essential Data Gathering runs at once
        assertNull(OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id));
        orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
        Long sid = SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId));
        Map<String, Object> audit = GatheringTestSupport.awaitAudit(sid, 60);
        assertEquals(String.valueOf(audit), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        List<Map<String, Object>> servers = SchedulerImpl.query("SELECT server_name, server_guid FROM servers WHERE org_id = ? AND NOT deleted", orgId);
        assertEquals(1, servers.size());
        assertEquals(id + "-ex1", servers.get(0).get("SERVER_GUID"));
        assertEquals("DB1", SchedulerImpl.one("SELECT p.private_store_name FROM privatestores p JOIN servers s ON s.server_id = p.server_id WHERE s.org_id = ?", orgId));
        // the run is recorded as processed, which the console and the audit collectors wait for
        assertEquals("PROCESSED", SchedulerImpl.one("SELECT task_status FROM taskcollectedtime WHERE org_id = ? AND task_name = 'Essential Data Gathering'", orgId));
        // user Ann, homed on DB1 of EX1, lands in Mailbox through MailboxQueue's load, tied to that server and database
        String mailboxes = "SELECT m.mailbox_id, m.mailbox_email, m.sam_account_name, m.managed, s.server_guid, p.private_store_name"
                + " FROM mailbox m JOIN servers s ON s.server_id = m.server_id JOIN privatestores p ON p.private_store_id = m.private_store_id"
                + " WHERE m.org_id = ? AND NOT m.deleted ORDER BY m.mailbox_email";
        List<Map<String, Object>> mbx = SchedulerImpl.query(mailboxes, orgId);
        assertEquals(1, mbx.size());
        assertEquals("ann@" + id + ".local", mbx.get(0).get("MAILBOX_EMAIL"));
        assertEquals("ann", mbx.get(0).get("SAM_ACCOUNT_NAME"));
        assertEquals(Boolean.TRUE, mbx.get(0).get("MANAGED"));
        assertEquals(id + "-ex1", mbx.get(0).get("SERVER_GUID"));
        assertEquals("DB1", mbx.get(0).get("PRIVATE_STORE_NAME"));
        // run again: the same mailboxes keep their ids (found through the mailbox caches)
        SchedulerImpl.getInstance().preponeTask(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(instance_id) FROM task_input WHERE schedule_id = ?", sid)));
        String done = "SELECT COUNT(*) FROM schedule_audit WHERE schedule_id = ? AND task_execution_status <> 'PROCESSING'";
        for (int i = 0; i < 600 && SchedulerImpl.lng(SchedulerImpl.one(done, sid)) < 2; i++) Thread.sleep(100);
        audit = GatheringTestSupport.awaitAudit(sid, 1);
        assertEquals(String.valueOf(audit), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertEquals(mbx, SchedulerImpl.query(mailboxes, orgId));
    }
}
