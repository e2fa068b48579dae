package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 21: distribution group membership and permission gathering, run by the task engine on an empty organization. */
public class DistributionGroupsJobTest {
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        orgId = GatheringTestSupport.newOrg();
    }

    @After
    public void tearDown() throws Exception {
        GatheringTestSupport.dropOrg(orgId);
    }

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
    }

    @Test
    public void permissionGatheringFinishesAndStoresTheCollectedTime() throws Exception {
        runAndCheck("Distribution Group Permission");
    }
}
