/*
 * Builds a fresh organization from a described directory, adds an inbox rule to one user entry and
 * a disconnected-mailbox entry, and registers it so its first Essential Data Gathering runs. It
 * then drives on-demand report refreshes through the API. setUp blocks until the audit of the
 * organization's first schedule finishes, so each refresh sees gathered data. refreshAndList posts
 * generateReport, polls the generation row until its status is 1, then fetches the first page
 * sorted by display name. tearDown deletes generation rows by report and gathered rows by
 * organization before dropping it.
 */
package com.calvodex.erp.client.ember.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * On-demand refresh (/report/generateReport) of the shipped "Mailboxes", "Orphaned Mailboxes" and "Inbox Rules" reports over a
 * described organization with a disconnected mailbox Dan (on DB1) and an inbox rule of Ann's that forwards to Bob.
 */
public class ReportRefreshJobTest {
    /**
     * Unique per run through System.nanoTime; it builds the DC components, the mail domain and the
     * org GUID (id plus "-org") of the described organization.
     */
    private String id;
    /**
     * Resolved once after registration; every later query and cleanup is scoped by it.
     */
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        id = "t" + System.nanoTime();
        Path dir = GatheringTestSupport.describeOrg(id);
        String dc = "DC=" + id + ",DC=local", ag = "CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc;
        List<String> ldif = new java.util.ArrayList<>(Files.readAllLines(dir.resolve("directory.ldif")));
        // Inserting right after the user's dn line puts the rule inside that entry; if the dn were
        // absent, indexOf gives -1 and the line would go to position 0.
        ldif.add(ldif.indexOf("dn: CN=Ann,CN=Users," + dc) + 1, "inboxRule: 7:True:bob@" + id + ".local:");
        // A separate entry on database DB1 under the administrative group built above, with size
        // 3072 and 7 items, which the orphan check looks for; the trailing empty string is the
        // blank line that ends an LDIF entry.
        ldif.addAll(List.of("dn: CN=Dan,CN=Disconnected", "objectClass: disconnectedMailbox", "displayName: Dan", "legacyExchangeDN: /o=" + id + "/cn=Dan",
                "homeMDB: CN=DB1,CN=Databases," + ag, "totalItemSize: 3072", "itemCount: 7", "disconnectDate: 20240102030405.0Z", "disconnectReason: Disabled", ""));
        Files.write(dir.resolve("directory.ldif"), ldif);
        // Set before addOrganization so registration and gathering read the described folder;
        // tearDown clears it.
        System.setProperty("nativehost.org", dir.toString());
        // added as the console adds it; its first Essential Data Gathering runs at once
        com.calvodex.erp.server.util.OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id);
        orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
        // Waits, with a limit of 60, on the lowest schedule id of the organization, the one
        // registration created.
        GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        // Generation rows are keyed by report rather than by organization, so the three refreshed
        // reports are removed by id.
        SchedulerImpl.exec("DELETE FROM erpobjectgenerationdetails WHERE report_id IN (1, 3, 4)");
        for (String t : new String[] {"orphanmailboxes", "mailboxinboxrules", "mailbox", "privatestoreserverMap", "privatestores", "pssessioninfo", "servers", "routinggroups",
                "administrativegroups", "organizationsummary"}) {
            // These two tables are matched through the organization's servers, so they must be
            // deleted while the servers rows still exist, which the array's order keeps.
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE " + (t.equals("privatestoreserverMap") || t.equals("pssessioninfo")
                    ? "server_id IN (SELECT server_id FROM servers WHERE org_id = ?)" : "org_id = ?"), orgId);
        }
        GatheringTestSupport.dropOrg(orgId);
    }

    /** Refreshes the report as the console does and answers its first page of rows. */
    private String refreshAndList(ApiSession s, long reportId, long cvId) throws Exception {
        // The params value is itself a JSON string, and inputValues repeats the org id as a quoted
        // string.
        ApiSession.Reply r = s.call("/report/generateReport",
                ApiSession.params("params", "{\"reportId\":" + reportId + ",\"orgId\":" + orgId + ",\"cvId\":" + cvId + ",\"inputValues\":{\"orgId\":\"" + orgId + "\"}}"));
        JSONObject status = new JSONObject(r.body);
        assertTrue(r.body, status.getBoolean("status"));
        // The reply must carry a status-update flag; its generationId is what the loop below
        // polls.
        assertEquals(true, status.get("isStatusUpd"));
        // the handler's listener runs on and marks its generation done (status 1)
        String done = "SELECT status FROM erpobjectgenerationdetails WHERE report_generation_id = ?";
        // At most 600 polls 100 ms apart, about 60 seconds; Long.valueOf(1).equals accepts a null
        // result without unboxing it.
        for (int i = 0; i < 600 && !Long.valueOf(1).equals(SchedulerImpl.lng(SchedulerImpl.one(done, status.getLong("generationId")))); i++) Thread.sleep(100);
        // A generation that never finished fails here rather than in the listing.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one(done, status.getLong("generationId"))).longValue());
        // fromIndex 1 with range 25 asks for the first page of up to 25 rows.
        JSONObject req = new JSONObject().put("reportId", reportId).put("orgId", orgId).put("cvId", cvId).put("fromIndex", 1).put("range", 25)
                .put("filterInputs", new JSONObject()).put("sortColumn", "DISPLAY_NAME").put("sortOrder", "ASC").put("inputValues", new JSONObject().put("orgId", orgId));
        return new JSONObject(s.call("/report/getReportData", ApiSession.params("JSONString", req.toString())).body).getJSONObject("REPORTDATA").getJSONArray("reportRows").toString();
    }

    @Test
    public void refreshListsTheDescribedOrphanAndInboxRule() throws Exception {
        ApiSession s = new ApiSession();
        // Orphaned Mailboxes is report 3 with view 3; its rows must show the disconnected mailbox
        // and its size 3072.
        String orphans = refreshAndList(s, 3, 3);
        assertTrue(orphans, orphans.contains("Dan") && orphans.contains("3072"));
        // The refresh is recorded as one report generation, under the id the status controller tracks it by.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT COUNT(report_generation_id) FROM erpobjectgenerationdetails WHERE report_id = 3")).longValue());
        // Inbox Rules is report 4 with view 6, and Mailboxes is report 1 with view 1.
        String rules = refreshAndList(s, 4, 6);
        assertTrue(refreshAndList(s, 1, 1).contains("Ann"));
        assertTrue(rules, rules.contains("Ann") && rules.contains("bob@" + id + ".local"));
    }
}
