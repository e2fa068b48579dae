/*
 * Runs the two distribution-group tasks through the task engine on an organization made of rows by
 * orgWithServer. The directory for those tasks is the folder describeOrg writes, passed in through
 * the nativehost.org property for the length of each test. Each run must succeed and record its
 * collected time; the membership run must also count the group's recipients.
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

/** Distribution group membership and permission gathering, run by the task engine on the described organization. */
public class DistributionGroupsJobTest {
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        String id = "t" + System.nanoTime();
        orgId = GatheringTestSupport.orgWithServer(id);
        // The id given to describeOrg matches the one orgWithServer used, so the directory's names
        // match the stored domain and server.
        System.setProperty("nativehost.org", GatheringTestSupport.describeOrg(id).toString());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // The group rows are deleted first because dropOrgWithServer only clears mailboxes,
        // stores, servers and groups of servers.
        for (String t : new String[] {"distributionmembers", "distributiongroups"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        }
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

    /**
     * Makes a daily schedule for the named task with a unique name, runs it at once, and checks
     * both the audit status and the taskcollectedtime row under that task name.
     */
    private void runAndCheck(String task) throws Exception {
        String name = task + "-" + System.nanoTime();
        TaskSchedulingHandler.createSchedule(name, "test", task, GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""), orgId, "", "");
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = ?", orgId, task));
    }

    @Test
    public void membershipGatheringFinishesAndStoresTheCollectedTime() throws Exception {
        runAndCheck("Distribution List Membership");
        // the described group Sales has the members Ann and Bob
        assertEquals(2, ((Number) SchedulerImpl.one("SELECT total_recipients FROM distributiongroups WHERE org_id = ? AND display_name = 'Sales'", orgId)).intValue());
    }

    @Test
    public void permissionGatheringFinishesAndStoresTheCollectedTime() throws Exception {
        runAndCheck("Distribution Group Permission");
    }
}
