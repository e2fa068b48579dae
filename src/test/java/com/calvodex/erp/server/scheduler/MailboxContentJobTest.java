package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 22: mailbox content (MAPI) gathering of one mailbox database, run by the task engine. */
public class MailboxContentJobTest {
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

    @Test
    public void scheduleOnTheDatabaseStopsWhereMapiIsMissingOnThisHost() throws Exception {
        String task = "Mailbox Content";
        // MAPI content gathering is made for Exchange 2010 and older.
        SchedulerImpl.exec("UPDATE servers SET server_version = '14.3.123.4' WHERE org_id = ?", orgId);
        Map<String, Object> db = SchedulerImpl.query("SELECT p.server_id, p.private_store_id FROM privatestores p JOIN servers s ON s.server_id = p.server_id WHERE s.org_id = ?", orgId).get(0);
        java.util.HashMap<Long, java.util.ArrayList<Long>> sources = new java.util.HashMap<>();
        sources.put(SchedulerImpl.lng(db.get("SERVER_ID")), new java.util.ArrayList<>(java.util.List.of(SchedulerImpl.lng(db.get("PRIVATE_STORE_ID")))));
        java.util.Hashtable<String, Object> input = GatheringTestSupport.taskInput("mailboxstores", "");
        input.put("serverSourcesMap", sources);
        input.put("contentFilters", "{}");
        com.calvodex.erp.server.scheduler.util.ContentScheduler.createMailboxContentGatheringSchedule(orgId, id, "test", task, GatheringTestSupport.daily(), input);
        // MAPI/CDO is a Windows client library; this host has none, and the run says so.
        Map<String, Object> audit = GatheringTestSupport.runNow(id);
        assertEquals("FAILURE", audit.get("TASK_EXECUTION_STATUS"));
        assertEquals("EX1 -> erp.report.dependency_checker.mapi_not_installed", audit.get("STATUS_MESSAGE"));
    }
}
