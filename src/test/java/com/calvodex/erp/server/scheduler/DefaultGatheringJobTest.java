/*
 * Runs gathering schedules through the task engine and checks the audit status and the rows
 * stored. The first test uses the row-built organization that setUp makes, which has no servers.
 * The other two tests add organizations from directories written by describeOrg and then drop them
 * in finally blocks, while tearDown still drops the setUp organization.
 */
package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.scheduler.util.AdScheduler;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Essential Data Gathering run by the task engine against a reachable, empty organization. */
public class DefaultGatheringJobTest {
    /**
     * Created fresh before each test and dropped after it, even by tests that never use it.
     */
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        orgId = GatheringTestSupport.newOrg();
    }

    @After
    public void tearDown() throws Exception {
        GatheringTestSupport.dropOrg(orgId);
    }

    @Test
    public void gatheringAnEmptyOrganizationSucceedsUpdatesItInPlaceAndStoresTheCollectedTime() throws Exception {
        // runNow looks the schedule up by name (its highest id), so a unique suffix keeps runs
        // from earlier tests from being picked.
        String name = "EDG-" + System.nanoTime();
        // A daily schedule is never due during the test; runNow prepones its task input to run it.
        AdScheduler.createDefaultGatheringSchedule(orgId, name, "test", "Essential Data Gathering", GatheringTestSupport.daily(), GatheringTestSupport.taskInput("", ""));
        Map<String, Object> audit = GatheringTestSupport.runNow(name);
        assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        // The self-join counts organizations rows that share this organization's GUID; 1 means the
        // run updated the existing row instead of adding a second one.
        assertEquals(1L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM organizations o JOIN organizations m ON m.org_guid = o.org_guid WHERE o.org_id = ?", orgId)).longValue());
        assertEquals(0L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM servers WHERE org_id = ?", orgId)).longValue());
        assertNotNull(SchedulerImpl.one("SELECT task_collected_time FROM taskcollectedtime WHERE org_id = ? AND task_name = 'Essential Data Gathering'", orgId));
    }

    /** Every mailbox of a gathered organization gone from the directory: the next run counts none on its servers. */
    @Test
    public void aRunAfterEveryMailboxIsGoneCountsNoneOnTheServers() throws Exception {
        String id = "t" + System.nanoTime();
        java.nio.file.Path dir = GatheringTestSupport.describeOrg(id);
        Long described = GatheringTestSupport.addDescribedOrg(id, dir);
        try {
            String count = "SELECT SUM(mailbox_count) FROM servers WHERE org_id = ?";
            // describeOrg puts three mailboxes (Ann, Bob, Cara) on EX1 and EX2.
            assertEquals(3L, SchedulerImpl.lng(SchedulerImpl.one(count, described)).longValue());
            StringBuilder kept = new StringBuilder();
            // LDIF entries are separated by blank lines; every entry except the users is kept, so
            // the servers and databases are still found on the next run.
            for (String entry : java.nio.file.Files.readString(dir.resolve("directory.ldif")).split("\n\n")) if (!entry.contains("objectClass: user")) kept.append(entry).append("\n\n");
            java.nio.file.Files.writeString(dir.resolve("directory.ldif"), kept);
            // The lowest schedule id of the organization is the one whose first run
            // addDescribedOrg waited for.
            Object name = SchedulerImpl.one("SELECT schedule_name FROM schedule WHERE schedule_id = (SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?)", described);
            Map<String, Object> audit = GatheringTestSupport.runNow(name.toString());
            assertEquals(audit.get("STATUS_MESSAGE") + "", "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
            // The servers are still there, but their mailbox counts now add up to zero.
            assertEquals(0L, SchedulerImpl.lng(SchedulerImpl.one(count, described)).longValue());
        } finally {
            GatheringTestSupport.dropDescribedOrg(described);
        }
    }

    /**
     * The mailboxes of an organization with a default mobile mailbox policy, and no policy link of their own, get that policy;
     * those of an organization gathered next, which has none, get no policy of the first.
     */
    @Test
    public void mailboxesWithoutAPolicyLinkGetOnlyTheirOrganizationsDefaultPolicy() throws Exception {
        String a = "t" + System.nanoTime();
        java.nio.file.Path dir = GatheringTestSupport.describeOrg(a);
        // Appended before the organization is added, so its first gathering already sees a default
        // policy named Mobile.
        java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of("dn: CN=Mobile,CN=Mobile Mailbox Policies,CN=" + a + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + a + ",DC=local",
                "objectClass: msExchMobileMailboxPolicy", "objectGUID: " + a + "-pol", "cn: Mobile", "createTimeStamp: 133488000000000000", "modifyTimeStamp: 133488000000000000",
                "msExchMobileFlags: 4096", "msExchMobileMaxEmailAgeFilter: 3", "msExchMobileMaxCalendarAgeFilter: -1", ""), java.nio.file.StandardOpenOption.APPEND);
        // second starts as null so the finally block can pass it on; dropDescribedOrg returns at
        // once for null.
        Long first = GatheringTestSupport.addDescribedOrg(a, dir), second = null;
        try {
            // The join requires that each of the three mailboxes point to the first organization's
            // own Mobile policy.
            assertEquals(3L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM mailbox m JOIN mailboxpolicydetails p ON p.policy_id = m.mbx_policy_id"
                    + " WHERE m.org_id = ? AND p.org_id = ? AND p.policy_name = 'Mobile'", first, first)).longValue());
            second = GatheringTestSupport.addDescribedOrg("t" + System.nanoTime());
            assertEquals(3L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM mailbox WHERE org_id = ?", second)).longValue());
            // The second directory has no policy entry, so none of its mailboxes may have a policy
            // id or link, and in particular not the first organization's.
            assertEquals(0L, SchedulerImpl.lng(SchedulerImpl.one("SELECT count(*) FROM mailbox WHERE org_id = ? AND (mbx_policy_id IS NOT NULL OR mbx_policy_link IS NOT NULL)", second)).longValue());
        } finally {
            // dropDescribedOrg does not clear mailboxpolicydetails, so the policy rows are deleted
            // here first.
            SchedulerImpl.exec("DELETE FROM mailboxpolicydetails WHERE org_id = ?", first);
            GatheringTestSupport.dropDescribedOrg(second);
            GatheringTestSupport.dropDescribedOrg(first);
        }
    }
}
