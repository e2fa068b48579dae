/*
 * Runs mailbox account property gathering over all mailbox servers of a test organization and
 * checks the daily size row. setUp writes a temporary directory with a directory file describing
 * one mailbox and a registry file giving the host's PowerShell version, then points nativehost.org
 * at it. The test creates the schedule and runs it at once. It then waits for the size row,
 * because that row is written after the task finishes.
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

/** Mailbox properties and sizes of the organization's mailbox server, gathered by the task engine. */
public class MailboxPropertiesJobTest {
    private String id;
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        orgId = GatheringTestSupport.orgWithServer(id);
        // the stand-in Exchange describes that mailbox (5 MB in 42 items) and the host's PowerShell
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("org");
        // totalItemSize and itemCount are the values the test later expects as SIZE and COUNT.
        java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of("dn: CN=adm,CN=Users,DC=" + id + ",DC=local", "objectClass: user",
                "objectGUID: " + id + "-adm", "cn: adm", "mail: adm@" + id + ".local", "legacyExchangeDN: /o=" + id + "/cn=adm",
                "homeMDB: CN=DB1", "msExchHomeServerName: /o=" + id + "/cn=EX1", "totalItemSize: 5242880", "itemCount: 42", ""));
        java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\\PowerShellVersion=5.1.14409"));
        System.setProperty("nativehost.org", dir.toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // Daily rows go first because they are found through the organization's mailboxes, which
        // dropOrgWithServer removes.
        SchedulerImpl.exec("DELETE FROM mailboxdaily WHERE mailbox_id IN (SELECT mailbox_id FROM mailbox WHERE org_id = ?)", orgId);
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

    /**
     * task names the collected-time row; name names the schedule to run.
     */
    private void runAndCheck(String task, String name) throws Exception {
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = ?", orgId, task));
    }

    @Test
    public void scheduleOnAllMailboxServersRunsAndStoresTheCollectedTime() throws Exception {
        String task = "Mailbox Account Properties";
        TaskSchedulingHandler.createSchedule(id, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        runAndCheck(task, id);
        String daily = "SELECT d.size, d.count FROM mailboxdaily d JOIN mailbox m ON m.mailbox_id = d.mailbox_id WHERE m.org_id = ?";
        // the sizes reach MailboxDaily through the program's queues, after the task
        for (int i = 0; i < 100 && SchedulerImpl.query(daily, orgId).isEmpty(); i++) Thread.sleep(100);
        // The size is stored unchanged in bytes, and exactly one daily row must exist.
        assertEquals(java.util.List.of(java.util.Map.of("SIZE", 5242880L, "COUNT", 42L)), SchedulerImpl.query(daily, orgId));
    }
}
