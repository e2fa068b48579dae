/*
 * Drives the console's audit configuration pages end to end against the database, reading results
 * back with SQL through SchedulerImpl. The main test builds an organization from an LDIF directory
 * description and waits for the gathering to store its domain controller, Exchange server and
 * reports. It then fills each form the way the browser would: fetch the page, take the JSON from
 * its params textarea, post it back as is or edited, and check the saved rows. The ids of what it
 * creates are kept in fields, so tearDown can delete them even when an assertion fails partway.
 */
package com.calvodex.erp.client.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.scheduler.GatheringTestSupport;
import com.calvodex.testutil.WebConsole;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The console's audit pages: after the form login they open, and the new-domain-controller, new-Exchange-server, schedule server configuration, action (new, modify), alert profile and notify forms save what they were given. */
public class AuditPagesTest {
    /**
     * Set by the tests as each object is created; null means nothing of that kind needs deleting.
     */
    private Long orgId, actionId, alertId;

    @After
    public void tearDown() throws Exception {
        // Cleared so the next test does not read this test's LDIF folder.
        System.clearProperty("nativehost.org");
        if (actionId != null) {
            // Rules are found through their groups, so they are deleted before audgroup, and
            // audgroup rows in turn before audaction.
            SchedulerImpl.exec("DELETE FROM audrule WHERE group_id IN (SELECT group_id FROM audgroup WHERE action_id = ?)", actionId);
            for (String t : new String[] {"audgroup", "audaction"}) SchedulerImpl.exec("DELETE FROM " + t + " WHERE action_id = ?", actionId);
        }
        if (alertId != null) {
            // Mail ids and monitor links refer to the profile, so the profile row is deleted last.
            for (String t : new String[] {"audalertmailids", "audalertmonitorsmap", "audalertprofile"}) SchedulerImpl.exec("DELETE FROM " + t + " WHERE alert_profile_id = ?", alertId);
        }
        // Action and alert cleanup can run without an organization; everything below is keyed on
        // it.
        if (orgId == null) return;
        for (String t : new String[] {"eventlogserver", "powershellserver", "powershellmailbox"}) SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        // Domain controllers are reached through domains, which must still exist for the subquery,
        // so this runs before dropOrg.
        SchedulerImpl.exec("DELETE FROM domaincontroller WHERE domain_id IN (SELECT domain_id FROM domains WHERE org_id = ?)", orgId);
        for (String t : new String[] {"audreportconfig", "servers", "routinggroups", "administrativegroups", "organizationsummary"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        }
        // Drops the organization itself once the rows pointing at it are gone.
        GatheringTestSupport.dropOrg(orgId);
    }

    @Test
    public void auditPagesOpenAndTheNewDomainControllerFormStoresIt() throws Exception {
        // A nanoTime id names the organization, its domain and every object, so the rows found
        // below belong to this run alone.
        String id = "t" + System.nanoTime(), dc = "CN=DC1,OU=Domain Controllers,DC=" + id + ",DC=local";
        String ag = "CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local";
        Path dir = Files.createTempDirectory("org");
        // An LDIF description of one Exchange organization: its domain, an administrative group
        // with a routing group and server EX1, and a domain controller whose DN the test later
        // looks up.
        Files.writeString(dir.resolve("directory.ldif"), String.join("\n",
                "dn: CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration,DC=" + id + ",DC=local",
                "objectClass: msExchOrganizationContainer", "objectGUID: " + id + "-org", "cn: " + id, "",
                "dn: DC=" + id + ",DC=local", "objectClass: domainDNS", "netBiosName: " + id.toUpperCase(), "",
                "dn: " + ag, "objectClass: msExchAdminGroup", "objectGUID: " + id + "-ag", "cn: AG", "",
                "dn: CN=RG,CN=Routing Groups," + ag, "objectClass: msExchRoutingGroup", "objectGUID: " + id + "-rg", "cn: RG", "",
                "dn: CN=EX1,CN=Servers," + ag, "objectClass: msExchExchangeServer", "objectGUID: " + id + "-ex1", "cn: EX1",
                "legacyExchangeDN: /o=" + id + "/cn=EX1", "serialNumber: Version 15.1 (Build 30225.42)", "operatingSystemVersion: 10.0 (14393)", "msExchCurrentServerRoles: 16439",
                "msExchHomeRoutingGroup: CN=RG,CN=Routing Groups," + ag, "",
                "dn: " + dc, "objectClass: computer", "cn: DC1", "dNSHostName: dc1." + id + ".local", ""));
        // Points the nativehost.org property at the folder holding the LDIF while the organization
        // is added.
        System.setProperty("nativehost.org", dir.toString());
        WebConsole web = new WebConsole();
        web.login("admin", "admin");
        // Adds the organization through the admin API; it is stored under the id as its name,
        // which is how its org_id is looked up next.
        HttpResponse<String> added = web.post("/exchange/api/json/admin/addOrUpdateOrg", "params", new JSONObject().put("operation", "Add")
                .put("gcName", "localhost").put("userName", id.toUpperCase() + "\\administrator").put("pwd", "secret").put("isLDAPSEnabled", false).toString());
        assertTrue(added.body(), added.body().contains("statusMessage"));
        orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_name = ?", id));
        Long dcId = null;
        // Polls up to 60 times; the sleep in the update part waits a second only after a miss, so
        // polling stops as soon as the row appears and takes about a minute at most.
        for (int i = 0; i < 60 && dcId == null; i++, Thread.sleep(dcId == null ? 1000 : 0)) {
            dcId = SchedulerImpl.lng(SchedulerImpl.one("SELECT domain_controller_id FROM domaincontroller WHERE domain_controller_dn = ?", dc));
        }
        assertNotNull("the gathering stores the described domain controller", dcId);
        // the organization's first gathering ends (it creates and registers the default audit monitors) before the pages configure auditing
        com.calvodex.erp.server.scheduler.GatheringTestSupport.awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);

        HttpResponse<String> landing = web.get("/ServerConfiguration.do?methodToCall=getHeader&selectedTab=audit&init=true");
        assertEquals(200, landing.statusCode());
        // The audit landing page lists the organizations, this one included by name.
        assertTrue(landing.body(), landing.body().contains("ORGANIZATION_LIST") && landing.body().contains(id));

        HttpResponse<String> page = web.get("/DomainController.do?methodToCall=getNewDomainController&ORG_ID=" + orgId);
        assertEquals(200, page.statusCode());
        // The forms embed their data as JSON in a textarea named params; this regex takes its
        // HTML-escaped text.
        Matcher params = Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(page.body());
        assertTrue(page.body(), page.body().contains("NEW_DOMAIN_CONTROLLERS") && params.find());
        // Unescapes &quot; before &amp;, so an escaped sequence such as &amp;quot; becomes the
        // literal text &quot; and not a quote.
        String json = params.group(1).replace("&quot;", "\"").replace("&amp;", "&");
        // The dcs object maps each domain controller id to its name, so the one gathered from the
        // LDIF shows as DC1.
        assertEquals("DC1", new JSONObject(json).getJSONObject("dcs").getString(dcId.toString()));

        // Posting the form's own JSON back adds every listed controller for auditing.
        HttpResponse<String> posted = web.post("/DomainController.do", "methodToCall", "addNewDomainController", "ORG_ID", orgId.toString(), "params", json);
        assertEquals("completed", posted.body());
        // The controller now has an event log server row of type DomainController in this
        // organization.
        assertEquals(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM eventlogserver WHERE server_id = ? AND server_type = 'DomainController'", dcId)));

        // the new Exchange server forms (event log, and PowerShell for 2013 and later) store the server to audit, and the
        // schedule server configuration form switches its event log reading to real time (the server's OS version read)
        Long exId = null;
        // The version comes from the LDIF's serialNumber "Version 15.1 (Build ...)", so EX1 is the
        // row with version 15.1.
        for (int i = 0; i < 60 && exId == null; i++, Thread.sleep(exId == null ? 1000 : 0)) {
            exId = SchedulerImpl.lng(SchedulerImpl.one("SELECT server_id FROM servers WHERE org_id = ? AND server_version = '15.1'", orgId));
        }
        // The event log form and the form for 2013 and later are each opened and posted back
        // unchanged.
        for (String action : new String[] {"/ExchangeServer.do", "/ExchangeServer2K13.do"}) {
            Matcher form = Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(web.get(action + "?methodToCall=getNewExchangeServer&ORG_ID=" + orgId).body());
            assertTrue(form.find());
            web.post(action, "methodToCall", "addNewExchangeServer", "ORG_ID", orgId.toString(), "params", form.group(1).replace("&quot;", "\"").replace("&amp;", "&"));
        }
        assertEquals(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM eventlogserver WHERE server_id = ? AND server_type = 'ExchangeServer'", exId)));
        assertEquals(orgId, SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM powershellserver WHERE server_id = ?", exId)));
        // Asks for real-time reading of EX1's event log, with the server chosen by id in the
        // exchangeServer object.
        HttpResponse<String> realtime = web.post("/ServerConfiguration.do", "methodToCall", "changeScheduleType", "ORG_ID", orgId.toString(), "SERVER_TYPE", "ExchangeServer",
                "SCHEDULE_TYPE", "REALTIME", "params", new JSONObject().put("exchangeServer", new JSONObject().put(exId.toString(), "EX1")).toString());
        assertTrue(realtime.body(), realtime.body().contains("SUCCESS"));
        assertEquals("EventLogWatcher2k8", SchedulerImpl.one("SELECT api_name FROM eventlogserver WHERE server_id = ? AND server_type = 'ExchangeServer'", exId));
        // The LDIF's operatingSystemVersion "10.0 (14393)" is expected in servers.os_version as
        // 10.0.14393 once the schedule type changes.
        assertEquals("10.0.14393", SchedulerImpl.one("SELECT os_version FROM servers WHERE server_id = ?", exId));

        // with audit configured, the new action form saves the action with its group and rule
        assertTrue(web.get("/AuditAction.do?methodToCall=create&selectedTab=audit&categoryId=2").body().contains("name=\"ACTION_GROUPS[0].GROUP_RULES[0].VARIABLE_ID\""));
        // The indexed field names bind to the action form's nested groups and rules; group 5136 on
        // the Security log gets one rule whose value is the id, so it can be found again.
        web.post("/AuditAction.do", "methodToCall", "save", "selectedTab", "audit", "CATEGORY_ID", "2", "ACTION_NAME", id, "ACTION_DESCRIPTION", id, "TIME_INTERVAL", "",
                "ACTION_GROUPS[0].GROUP_NAME", "5136", "ACTION_GROUPS[0].OPERATOR", "1", "ACTION_GROUPS[0].LOG_SOURCE", "Security", "ACTION_GROUPS[0].GROUP_RULES[0].VARIABLE_ID", "1",
                "ACTION_GROUPS[0].GROUP_RULES[0].REL_OPERATOR", "1", "ACTION_GROUPS[0].GROUP_RULES[0].VALUE_TEXT", id, "ACTION_GROUPS[0].GROUP_RULES[0].RULE_INDEX", "1");
        // The action is found by its unique name to read back its rule and to record it for
        // cleanup.
        actionId = SchedulerImpl.lng(SchedulerImpl.one("SELECT action_id FROM audaction WHERE action_name = ?", id));
        assertEquals(id, SchedulerImpl.one("SELECT r.value FROM audgroup g JOIN audrule r ON r.group_id = g.group_id WHERE g.action_id = ? AND g.group_name = '5136'", actionId));
        // its modify form shows what was saved, and posted back with a new rule value updates it
        assertTrue(web.get("/AuditAction.do?methodToCall=modify&selectedTab=audit&actionID=" + actionId).body().contains("name=\"ACTION_GROUPS[0].GROUP_RULES[0].VALUE_TEXT\" value=\"" + id + "\""));
        // The update posts the same fields plus ACTION_ID and a new rule value; the check below
        // expects the action's rule to now hold id-2.
        web.post("/AuditAction.do", "methodToCall", "update", "selectedTab", "audit", "ACTION_ID", actionId.toString(), "CATEGORY_ID", "2", "ACTION_NAME", id, "ACTION_DESCRIPTION", id,
                "TIME_INTERVAL", "", "ACTION_GROUPS[0].GROUP_NAME", "5136", "ACTION_GROUPS[0].OPERATOR", "(1)", "ACTION_GROUPS[0].LOG_SOURCE", "Security", "ACTION_GROUPS[0].GROUP_RULES[0].VARIABLE_ID", "1",
                "ACTION_GROUPS[0].GROUP_RULES[0].REL_OPERATOR", "1", "ACTION_GROUPS[0].GROUP_RULES[0].VALUE_TEXT", id + "-2", "ACTION_GROUPS[0].GROUP_RULES[0].RULE_INDEX", "1");
        assertEquals(id + "-2", SchedulerImpl.one("SELECT r.value FROM audgroup g JOIN audrule r ON r.group_id = g.group_id WHERE g.action_id = ?", actionId));

        // an alert profile on the organization's directory changes report, then its notification by mail
        Long reportId = null;
        // Waits, like the loops above, for the gathering to create the organization's category 2
        // report that the alert profile watches.
        for (int i = 0; i < 60 && reportId == null; i++, Thread.sleep(reportId == null ? 1000 : 0)) {
            reportId = SchedulerImpl.lng(SchedulerImpl.one("SELECT report_id FROM audreportconfig WHERE org_id = ? AND category_id = 2", orgId));
        }
        HttpResponse<String> create = web.get("/Alerts.do?methodToCall=createModifyAlertProfile&selectedTab=audit");
        // The create page carries two textareas, params and filter, and both are sent back.
        Matcher profile = Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(create.body()), filter = Pattern.compile("<textarea name=\"filter\"[^>]*>([^<]*)</textarea>").matcher(create.body());
        assertTrue(create.body(), profile.find() && filter.find());
        // Only &quot; is unescaped in this and the following forms; the profile's params get the
        // name and a REPORTS object mapping the report id to a label.
        web.post("/Alerts.do", "methodToCall", "saveAlertProfile", "filter", filter.group(1).replace("&quot;", "\""), "params", new JSONObject(profile.group(1).replace("&quot;", "\""))
                .put("ALERT_PROFILE_NAME", id).put("REPORTS", new JSONObject().put(reportId.toString(), id)).toString());
        // The profile is looked up by name and by its link to the chosen report, which shows the
        // link was saved.
        alertId = SchedulerImpl.lng(SchedulerImpl.one("SELECT p.alert_profile_id FROM audalertprofile p JOIN audalertmonitorsmap m ON m.alert_profile_id = p.alert_profile_id WHERE p.alert_profile_name = ? AND m.report_id = ?", id, reportId));
        Matcher notify = Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(web.get("/Alerts.do?methodToCall=getMailDetails&alertId=" + alertId).body());
        assertTrue(notify.find());
        // The mail form's JSON is edited to enable mail and send to one address, which must then
        // be stored for the profile.
        web.post("/Alerts.do", "methodToCall", "updateNotification", "params", new JSONObject(notify.group(1).replace("&quot;", "\"")).put("IS_MAIL_ENABLED", true)
                .put("MAIL_IDS", new org.json.JSONArray().put("ann@" + id + ".local")).put("MAIL_SUBJECT", id).toString());
        assertEquals("ann@" + id + ".local", SchedulerImpl.one("SELECT mail_id FROM audalertmailids WHERE alert_profile_id = ?", alertId));
        // the alerts' retention (shown on the profiles page) saves a new value (then set back)
        web.post("/Alerts.do", "methodToCall", "updateRetention", "retention", "30");
        assertEquals("30", SchedulerImpl.one("SELECT parameter_value FROM alertsettings WHERE parameter_name = 'Retention'"));
        // Writes 7 after the check; no assertion is made on this value.
        web.post("/Alerts.do", "methodToCall", "updateRetention", "retention", "7");

        // the audit monitor form (MonitorAction create) saves a monitor watching the category's default action
        Matcher monitor = Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(web.get("/MonitorAction.do?methodToCall=create&SubCategoryId=2&selectedTab=audit&orgId=" + orgId).body());
        assertTrue(monitor.find());
        web.post("/MonitorAction.do", "methodToCall", "saveMonitor", "selectedTab", "audit", "params", new JSONObject(monitor.group(1).replace("&quot;", "\"")).put("monitorName", id + "-mon").toString());
        // The saved monitor, found through its report name, is expected to map to action id 1 in
        // audmonitoractionsmap.
        assertEquals(1L, (long) SchedulerImpl.lng(SchedulerImpl.one("SELECT m.action_id FROM audreportconfig c JOIN reports r ON r.report_id = c.report_id JOIN audmonitoractionsmap m ON m.report_config_id = c.report_config_id WHERE r.report_name = ?", id + "-mon")));

        // a directory changes report the user creates opens in the audit report header with its view
        Matcher report = Pattern.compile("<textarea name=\"params\"[^>]*>([^<]*)</textarea>").matcher(web.get("/Reports.do?methodToCall=createreport&categoryId=2").body());
        assertTrue(report.find());
        // The create-report form is saved through the saveMonitor method, with the organization id
        // and a name added to its JSON.
        web.post("/Reports.do?methodToCall=saveMonitor", "params", new JSONObject(report.group(1).replace("&quot;", "\"")).put("orgId", orgId).put("monitorName", id + "-ds").toString());
        Object created = SchedulerImpl.one("SELECT report_id FROM reports WHERE report_name = ?", id + "-ds");
        // The query result is passed as returned, so its string form becomes the reportId
        // parameter.
        String header = web.get("/Audit.do?methodToCall=getReportHeader&reportId=" + created).body();
        // Besides the header naming the report, a view mapping in reportcvmapping must exist for
        // it.
        assertTrue(header, header.contains(id + "-ds") && SchedulerImpl.one("SELECT cv_id FROM reportcvmapping WHERE report_id = ?", created) != null);
    }

    @Test
    public void theMonitorListOpensWithTheDefaultSortWhenNoneIsSent() throws Exception {
        // Adds a described organization directly, without the LDIF and polling of the other test;
        // tearDown drops it.
        orgId = GatheringTestSupport.addDescribedOrg("t" + System.nanoTime());
        WebConsole web = new WebConsole();
        web.login("admin", "admin");
        // The params JSON names the organization and subcategory but no sort, and is URL-encoded
        // into the query string.
        String params = java.net.URLEncoder.encode(new JSONObject().put("orgId", orgId).put("SubCategoryId", 2).toString(), "UTF-8");
        String page = web.get("/MonitorAction.do?methodToCall=getMonitorList&selectedTab=audit&params=" + params).body();
        // With no sort sent, the list is expected to fall back to MODIFIED_TIME descending.
        assertTrue(page, page.contains("MODIFIED_TIME") && page.contains("DESC"));
    }
}
