/*
 * Builds a fresh organization whose directory is a one-user LDIF file in a temp folder, adds a
 * domain row matching that file's DC components, then runs user gathering either through the admin
 * API route or the scheduled ADUsersGathering task. Both tests check that Bob's distinguished name
 * ends up as a non-deleted adusers row of the organization; tearDown clears the property and the
 * rows.
 */
package com.calvodex.erp.client.ember.api.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.client.ember.api.ApiSession;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The console's "sync AD users" stores the users of the organization's domain the directory describes. */
public class ADUsersSyncJobTest {
    private String id;
    private Long orgId;

    @Before
    public void setUp() throws Exception {
        // The id names the domain, its NetBIOS name and Bob's GUID, e.g. "t42" gives t42.local and
        // DC=t42,DC=local.
        id = "t" + System.nanoTime();
        Path dir = Files.createTempDirectory("org");
        Files.writeString(dir.resolve("directory.ldif"), String.join("\n",
                "dn: CN=Bob,CN=Users,DC=" + id + ",DC=local", "objectClass: user", "objectGUID: " + id + "-bob", "cn: Bob", "name: Bob",
                "sAMAccountName: bob", "displayName: Bob", "userPrincipalName: bob@" + id + ".local", ""));
        // Cleared in tearDown so later tests don't read this folder.
        System.setProperty("nativehost.org", dir.toString());
        orgId = GatheringTestSupport.newOrg();
        // The domain row reuses the organization's own credential.
        Long cred = SchedulerImpl.lng(SchedulerImpl.one("SELECT credential_id FROM organizations WHERE org_id = ?", orgId));
        // domain_dn and default_naming_context equal the suffix of Bob's DN in the LDIF, so his
        // entry lies inside this domain.
        SchedulerImpl.exec("INSERT INTO domains (org_id, domain_name, domain_netbios_name, deleted, domain_dn, domain_dns_name, default_naming_context, credential_id)"
                + " VALUES (?, ?, ?, false, ?, ?, ?, ?)", orgId, id + ".local", id, "DC=" + id + ",DC=local", id + ".local", "DC=" + id + ",DC=local", cred);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("nativehost.org");
        SchedulerImpl.exec("DELETE FROM adusers WHERE org_id = ?", orgId);
        GatheringTestSupport.dropOrg(orgId);
    }

    @Test
    public void triggerUserGatheringStoresTheDirectoryUsers() throws Exception {
        ApiSession.Reply r = new ApiSession().call("/admin/triggerUserGathering", ApiSession.params("queryParams", "{\"orgId\":" + orgId + "}"));
        // optString falls back to the whole body when there is no status key, and the body is the
        // failure message.
        assertEquals(r.body, "success", new org.json.JSONObject(r.body).optString("status", r.body));
        assertEquals("CN=Bob,CN=Users,DC=" + id + ",DC=local", SchedulerImpl.one("SELECT distinguished_name FROM adusers WHERE org_id = ? AND NOT deleted", orgId));
    }

    /** The product's own daily AD sync schedule, run now, stores the same users. */
    @Test
    public void dailyAdSyncScheduleStoresTheDirectoryUsers() throws Exception {
        java.util.Map<String, Object> audit = GatheringTestSupport.runNow("ADUsersGathering");
        assertEquals(String.valueOf(audit), "SUCCESS", audit.get("TASK_EXECUTION_STATUS"));
        assertEquals("CN=Bob,CN=Users,DC=" + id + ",DC=local", SchedulerImpl.one("SELECT distinguished_name FROM adusers WHERE org_id = ? AND NOT deleted", orgId));
    }
}
