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

/**
 * Job 27: the on-demand reports of the report handlers (automatic replies, mailbox policies, account expiration, public
 * folder client and administrative permissions, public folder replicas) refresh through /report/generateReport on the
 * described organization, and their views answer through /report/getReportData.
 */
public class HandlerReportsJobTest {
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        orgId = GatheringTestSupport.addDescribedOrg("t" + System.nanoTime());
    }

    @After
    public void tearDown() throws Exception {
        SchedulerImpl.exec("DELETE FROM erpobjectgenerationdetails WHERE report_id BETWEEN 27 AND 32");
        GatheringTestSupport.dropDescribedOrg(orgId);
    }

    /** Refreshes the report as the console does, follows its generation to done when asked, and answers its rows. */
    private String refreshAndList(ApiSession s, long reportId, String sortColumn, boolean awaitDone) throws Exception {
        JSONObject status = new JSONObject(s.call("/report/generateReport", ApiSession.params("params",
                new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", reportId).put("inputValues", new JSONObject().put("orgId", "" + orgId)).toString())).body);
        assertTrue(reportId + ": " + status, status.getBoolean("status"));
        if (awaitDone) {
            String done = "SELECT status FROM erpobjectgenerationdetails WHERE report_generation_id = ?";
            for (int i = 0; i < 600 && !Long.valueOf(1).equals(SchedulerImpl.lng(SchedulerImpl.one(done, status.getLong("generationId")))); i++) Thread.sleep(100);
            assertEquals(reportId + "", 1L, SchedulerImpl.lng(SchedulerImpl.one(done, status.getLong("generationId"))).longValue());
        }
        JSONObject req = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", reportId).put("fromIndex", 1).put("range", 25)
                .put("filterInputs", new JSONObject()).put("sortColumn", sortColumn).put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
        return new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
    }

    @Test
    public void eachHandlerReportRefreshesAndAnswers() throws Exception {
        ApiSession s = new ApiSession();
        // the automatic replies listener marks its generation done; the organization describes no automatic replies
        assertEquals("[]", refreshAndList(s, 27, "IDENTITY", true));
        assertEquals("[]", refreshAndList(s, 28, "POLICY_NAME", false));
        assertEquals("[]", refreshAndList(s, 29, "MAILBOX_DISPLAY_NAME", false));
        assertEquals("[]", refreshAndList(s, 30, "FOLDER_NAME", false));
        assertEquals("[]", refreshAndList(s, 31, "FOLDER_NAME", false));
        // replicas are read from the legacy public folder servers only (PublicFolderReplicasHandler.getServerIds), which it has none of
        assertEquals("[]", refreshAndList(s, 32, "FOLDER_NAME", false));
    }
}
