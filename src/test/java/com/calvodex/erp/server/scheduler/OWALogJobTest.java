package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.admin.TaskSchedulingHandler;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 26: OWA/ActiveSync and failed OWA logon gathering from the IIS logs of the organization's CAS, run by the task engine. */
public class OWALogJobTest {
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
    public void owaScheduleRunsAndStoresTheCollectedTime() throws Exception {
        TaskSchedulingHandler.createSchedule(id, "test", "OWA Logs", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        runAndCheck("OWA Logs", id);
    }

    @Test
    public void failedOwaScheduleStopsWhenFailedRequestTracingIsNotSetUp() throws Exception {
        // Failed logons are read from IIS failed-request tracing, which the server here does not have configured.
        TaskSchedulingHandler.createSchedule(id, "test", "Failed OWA Logs", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("servers", ""), orgId, "servers", "");
        Map<String, Object> audit = GatheringTestSupport.runNow(id);
        assertEquals("FAILURE", audit.get("TASK_EXECUTION_STATUS"));
        assertEquals("EX1 -> erp.report.dependency_checker.owa.frt_not_configured", audit.get("STATUS_MESSAGE"));
    }
}
