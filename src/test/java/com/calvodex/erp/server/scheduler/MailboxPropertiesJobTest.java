package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 19: mailbox properties and sizes of the organization's mailbox server, gathered by the task engine. */
public class MailboxPropertiesJobTest {
    private String id;
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        orgId = GatheringTestSupport.orgWithServer(id);
    }

    @After
    public void tearDown() throws Exception {
        GatheringTestSupport.dropOrgWithServer(orgId);
    }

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
    }
}
