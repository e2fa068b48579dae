package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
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
        orgId = GatheringTestSupport.newOrg();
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
        AdScheduler.createDefaultGatheringSchedule(orgId, id, "test", "Essential Data Gathering", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""));
        Map<String, Object> audit = GatheringTestSupport.runNow(id);
        assertEquals(String.valueOf(audit), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        List<Map<String, Object>> servers = SchedulerImpl.query("SELECT server_name, server_guid FROM servers WHERE org_id = ? AND NOT deleted", orgId);
        assertEquals(1, servers.size());
        assertEquals(id + "-ex1", servers.get(0).get("SERVER_GUID"));
        assertEquals("DB1", SchedulerImpl.one("SELECT p.private_store_name FROM privatestores p JOIN servers s ON s.server_id = p.server_id WHERE s.org_id = ?", orgId));
        // user Ann, homed on DB1 of EX1, lands in Mailbox through MailboxQueue's load, tied to that server and database
        List<Map<String, Object>> mbx = SchedulerImpl.query("SELECT m.mailbox_email, m.sam_account_name, m.managed, s.server_guid, p.private_store_name"
                + " FROM mailbox m JOIN servers s ON s.server_id = m.server_id JOIN privatestores p ON p.private_store_id = m.private_store_id"
                + " WHERE m.org_id = ? AND NOT m.deleted", orgId);
        assertEquals(1, mbx.size());
        assertEquals("ann@" + id + ".local", mbx.get(0).get("MAILBOX_EMAIL"));
        assertEquals("ann", mbx.get(0).get("SAM_ACCOUNT_NAME"));
        assertEquals(Boolean.TRUE, mbx.get(0).get("MANAGED"));
        assertEquals(id + "-ex1", mbx.get(0).get("SERVER_GUID"));
        assertEquals("DB1", mbx.get(0).get("PRIVATE_STORE_NAME"));
    }
}
