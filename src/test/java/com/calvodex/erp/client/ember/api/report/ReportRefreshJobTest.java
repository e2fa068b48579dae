package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 27: on-demand refresh of the shipped "Orphaned Mailboxes" report through /report/generateReport. */
public class ReportRefreshJobTest {
    private Long orgId;
    private Long reportId;

    @Before
    public void setUp() throws Exception {
        orgId = GatheringTestSupport.newOrg();
        reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = 'Orphaned Mailboxes'"));
    }

    @After
    public void tearDown() throws Exception {
        SchedulerImpl.exec("DELETE FROM erpobjectgenerationdetails WHERE report_id = ?", reportId);
        GatheringTestSupport.dropOrg(orgId);
    }

    @Test
    public void generateReportRunsTheReportsHandlerForTheOrganization() throws Exception {
        ApiSession.Reply r = new ApiSession().call("/report/generateReport",
                ApiSession.params("params", "{\"reportId\":" + reportId + ",\"orgId\":" + orgId + ",\"cvId\":3,\"inputValues\":{\"orgId\":\"" + orgId + "\"}}"));
        JSONObject status = new JSONObject(r.body);
        assertTrue(r.body, status.getBoolean("status"));
        assertEquals(false, status.get("isStatusUpd"));
        // The refresh is recorded as one report generation, under the id the status controller tracks it by.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(report_generation_id) FROM erpobjectgenerationdetails WHERE report_id = ?", reportId)).longValue());
    }
}
