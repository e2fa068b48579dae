/*
 * Tests mailbox permission gathering through schedules made by TaskSchedulingHandler and run at
 * once. The first test runs the basic task on the empty organization made in setUp and expects a
 * successful audit and a collected-time row. The second builds its own organization with a server
 * and a directory file whose user carries a mailboxPermission entry, and counts the stored
 * permission rows.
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

/** Basic mailbox permission gathering, run by the task engine on an empty organization. */
public class MailboxPermissionJobTest {
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        orgId = GatheringTestSupport.newOrg();
    }

    @After
    public void tearDown() throws Exception {
        GatheringTestSupport.dropOrg(orgId);
    }

    /**
     * Adds nanoTime to the schedule name so repeated schedules of one task never clash; the
     * collected-time row is looked up by task name, not schedule name.
     */
    private void runAndCheck(String task) throws Exception {
        String name = task + "-" + System.nanoTime();
        TaskSchedulingHandler.createSchedule(name, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""), orgId, "", "");
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = ?", orgId, task));
    }

    @Test
    public void basicPermissionGatheringFinishesAndStoresTheCollectedTime() throws Exception {
        runAndCheck("Basic Mailbox Permission");
    }

    /** A schedule on the mailbox server stores the permissions the Exchange shell reports for its mailbox. */
    @Test
    public void permissionGatheringStoresTheDescribedPermissions() throws Exception {
        String id = "t" + System.nanoTime();
        Long org = GatheringTestSupport.orgWithServer(id);
        // A fresh temporary directory holds only the two files written here.
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("org");
        java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of("dn: CN=adm,CN=Users,DC=" + id + ",DC=local", "objectClass: user",
                "objectGUID: " + id + "-adm", "cn: adm", "mail: adm@" + id + ".local", "homeMDB: CN=DB1", "mailboxPermission: " + id.toUpperCase() + "\\bob:FullAccess,ReadPermission", ""));
        java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\\PowerShellVersion=5.1.14409"));
        System.setProperty("nativehost.org", dir.toString());
        try {
            TaskSchedulingHandler.createSchedule(id, "test", "Mailbox Permission", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), org, "servers", "");
            Map<String, Object> audit = GatheringTestSupport.runNow(id);
            assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
            // Two rows, one for each right listed, both stored under the plain user name bob.
            assertEquals(2L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(*) FROM mailboxpermission WHERE org_id = ? AND user_mailboxpermission = 'bob'", org)).longValue());
        } finally {
            // The finally block cleans up even when an assertion fails; this organization is
            // separate from the one tearDown drops.
            System.clearProperty("nativehost.org");
            SchedulerImpl.exec("DELETE FROM mailboxpermission WHERE org_id = ?", org);
            GatheringTestSupport.dropOrgWithServer(org);
        }
    }
}
