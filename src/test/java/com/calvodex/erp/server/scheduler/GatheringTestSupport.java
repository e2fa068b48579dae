package com.calvodex.erp.server.scheduler;

import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.gathering.defaultgathering.DefaultGathering;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/** Shared by the gathering job tests: an organization of rows, schedule inputs, and one run through the task engine. */
public final class GatheringTestSupport {
    private GatheringTestSupport() { }

    /**
     * Stores the organization the directory answers for GC localhost as the console's add does (CREDENTIALS and
     * Organizations rows keyed by the organization's GUID). The console itself refuses an organization without
     * Exchange servers, and the directory here has none, so the rows are written directly.
     */
    public static Long newOrg() throws Exception {
        DefaultGathering df = new DefaultGathering("adm", "pw", "corp", "localhost", null, false);
        if (!df.validateOrganization()) {
            throw new AssertionError("organization not validated");
        }
        Properties org = df.getOrgProperties();
        Long cred = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO credentials (user_name, password, domain_name) VALUES ('adm', 'pw', 'corp') RETURNING credential_id"));
        return SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO organizations (org_guid, org_name, global_catalog, display_name, is_default, credential_id, use_ldaps)"
                + " VALUES (?, ?, 'localhost', ?, false, ?, false) RETURNING org_id", org.getProperty("objectGUID"), org.getProperty("cn"), org.getProperty("cn"), cred));
    }

    /** Adds the organization describeOrg(id) describes as the console does (OrgSettingsUtil.addOrganization) and waits for its first gathering. */
    public static Long addDescribedOrg(String id) throws Exception {
        return addDescribedOrg(id, describeOrg(id));
    }

    /** addDescribedOrg over an organization already described in dir (describeOrg(id) and what the caller adds). */
    public static Long addDescribedOrg(String id, java.nio.file.Path dir) throws Exception {
        System.setProperty("nativehost.org", dir.toString());
        if (com.calvodex.erp.server.util.OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id) != null) {
            throw new AssertionError("organization not added");
        }
        Long orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
        awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
        return orgId;
    }

    /**
     * addDescribedOrg with the domain controller DC1, whose domain and Exchange servers the console then audits
     * (/admin/configureAuditing and /admin/configureDataCollection).
     */
    public static Long addAuditedOrg(String id) throws Exception {
        return addAuditedOrg(id, true);
    }

    /** addAuditedOrg, its Exchange servers audited too only when withServers. */
    public static Long addAuditedOrg(String id, boolean withServers) throws Exception {
        java.nio.file.Path dir = describeOrg(id);
        java.nio.file.Files.write(dir.resolve("directory.ldif"), List.of("dn: CN=DC1,OU=Domain Controllers,DC=" + id + ",DC=local", "objectClass: computer", "cn: DC1",
                "dNSHostName: dc1." + id + ".local", "userAccountControl: 532480", "operatingSystemVersion: 10.0 (14393)", ""), java.nio.file.StandardOpenOption.APPEND);
        System.setProperty("nativehost.org", dir.toString());
        if (com.calvodex.erp.server.util.OrgSettingsUtil.addOrganization("localhost", "adm", "pw", id) != null) {
            throw new AssertionError("organization not added");
        }
        Long orgId = SchedulerImpl.lng(SchedulerImpl.one("SELECT org_id FROM organizations WHERE org_guid = ?", id + "-org"));
        awaitAudit(SchedulerImpl.lng(SchedulerImpl.one("SELECT MIN(schedule_id) FROM scheduleinfo WHERE org_id = ?", orgId)), 60);
        org.json.JSONObject servers = new org.json.JSONObject();
        if (withServers) for (Map<String, Object> r : SchedulerImpl.query("SELECT server_id FROM servers WHERE org_id = ?", orgId)) servers.put(r.get("SERVER_ID").toString(), "");
        String query = new org.json.JSONObject().put("orgId", orgId).put("exchangeServer", servers.toString()).put("domains", new org.json.JSONObject()
                .put(SchedulerImpl.one("SELECT domain_id FROM domains WHERE org_id = ?", orgId).toString(), "").toString()).toString();
        com.calvodex.erp.client.ember.api.ApiSession s = new com.calvodex.erp.client.ember.api.ApiSession();
        s.call("/admin/configureAuditing", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams", query));
        s.call("/admin/configureDataCollection", com.calvodex.erp.client.ember.api.ApiSession.params("queryParams", query));
        return orgId;
    }

    /** describeOrg(id) with the given LDIF lines appended (e.g. messages under a user) and the EWS Managed API on the host (registry.txt). */
    public static java.nio.file.Path describeEwsOrg(String id, String... ldif) throws Exception {
        java.nio.file.Path dir = describeOrg(id);
        java.nio.file.Files.write(dir.resolve("directory.ldif"), java.util.List.of(ldif), java.nio.file.StandardOpenOption.APPEND);
        java.nio.file.Files.write(dir.resolve("registry.txt"), java.util.List.of("SOFTWARE\\Classes\\Installer\\Products\\9B6DF9E910F040747B64C9785D6DF13D\\ProductName="
                + "Microsoft Exchange Web Services Managed API 2.2"), java.nio.file.StandardOpenOption.APPEND);
        return dir;
    }

    /** Removes what addDescribedOrg made: the rows its first gathering stored, its default reports and the organization. */
    public static void dropDescribedOrg(Long orgId) throws Exception {
        System.clearProperty("nativehost.org");
        if (orgId == null) return;
        for (String t : new String[] {"audreportconfig", "erpmonitorconfiguration", "mailbox", "privatestores", "publicstores", "servers", "administrativegroups"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        }
        dropOrg(orgId);
    }

    /** Removes the organization's schedules and the rows gathering stored for it. */
    public static void dropOrg(Long orgId) throws Exception {
        for (Map<String, Object> r : SchedulerImpl.query("SELECT schedule_id FROM scheduleinfo WHERE org_id = ?", orgId)) {
            SchedulerImpl.exec("DELETE FROM schedule WHERE schedule_id = ?", r.get("SCHEDULE_ID"));
            SchedulerImpl.exec("DELETE FROM scheduleinfo WHERE schedule_id = ?", r.get("SCHEDULE_ID"));
        }
        Object cred = SchedulerImpl.one("SELECT credential_id FROM organizations WHERE org_id = ?", orgId);
        String ads = "(SELECT domain_id FROM adsdomainconfiguration WHERE domain_name IN (SELECT domain_name FROM domains WHERE org_id = ?))"; // its domains in the framework's domain configuration
        SchedulerImpl.exec("DELETE FROM adsdcconfiguration WHERE domain_id IN " + ads, orgId);
        SchedulerImpl.exec("DELETE FROM adscredentials WHERE credential_id IN (SELECT credential_id FROM adsdomainconfiguration WHERE domain_id IN " + ads + ")", orgId);
        SchedulerImpl.exec("DELETE FROM adsdomainconfiguration WHERE domain_id IN " + ads, orgId);
        for (String t : new String[] {"taskcollectedtime", "domains", "servers", "orgscheduleinfo", "organizations"}) {
            try {
                SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
            } catch (java.sql.SQLException e) {
                // table absent
            }
        }
        SchedulerImpl.exec("DELETE FROM credentials WHERE credential_id = ?", cred);
    }

    /** Daily at 00:01 GMT: never due while a test runs, so only preponeTask runs it. */
    public static Hashtable<String, Object> daily() {
        Hashtable<String, Object> s = new Hashtable<>();
        s.put("scheduleType", "Daily");
        s.put("scheduleHours", "0");
        s.put("scheduleMinutes", "1");
        s.put("scheduleSeconds", 0);
        s.put("timeZone", "GMT");
        return s;
    }

    public static Hashtable<String, Object> runImmediately() {
        Calendar now = Calendar.getInstance();
        Hashtable<String, Object> s = new Hashtable<>();
        s.put("scheduleType", "Run Immediately");
        s.put("scheduleMonthOfYear", "" + (now.get(Calendar.MONTH) + 1));
        s.put("scheduleDateOfMonth", "" + now.get(Calendar.DAY_OF_MONTH));
        s.put("scheduleYearOfDecade", "" + now.get(Calendar.YEAR));
        s.put("scheduleHours", "" + now.get(Calendar.HOUR_OF_DAY));
        s.put("scheduleMinutes", "" + now.get(Calendar.MINUTE));
        s.put("scheduleSeconds", now.get(Calendar.SECOND) + 5);
        s.put("timeZone", TimeZone.getDefault().getID());
        return s;
    }

    public static Hashtable<String, Object> taskInput(String dataSourceType, String dataSources) {
        Hashtable<String, Object> g = new Hashtable<>();
        g.put("scheduleTypeChangedFlag", false);
        g.put("defaultCredentialsUsedFlag", true);
        g.put("credentialsChangedFlag", false);
        g.put("rangeDateType", "Yesterday");
        g.put("dataSourceType", dataSourceType);
        g.put("dataSources", dataSources);
        return g;
    }

    public static Long scheduleId(String scheduleName) throws Exception {
        return SchedulerImpl.lng(SchedulerImpl.one("SELECT MAX(schedule_id) FROM schedule WHERE schedule_name = ?", scheduleName));
    }

    /** Runs the schedule's task input now through the task engine and returns its finished Schedule_Audit row. */
    public static Map<String, Object> runNow(String scheduleName) throws Exception {
        Long sid = scheduleId(scheduleName);
        List<Map<String, Object>> instances = SchedulerImpl.query("SELECT instance_id FROM task_input WHERE schedule_id = ?", sid);
        if (instances.isEmpty()) {
            throw new AssertionError("schedule " + scheduleName + " has no task input");
        }
        // each instance (one a server where the schedule names several) runs now; the schedule's run ends with the last of them
        String ended = "SELECT COUNT(*) FROM schedule_audit WHERE schedule_id = ? AND task_execution_status <> 'PROCESSING'";
        long before = SchedulerImpl.lng(SchedulerImpl.one(ended, sid));
        for (Map<String, Object> i : instances) SchedulerImpl.getInstance().preponeTask(SchedulerImpl.lng(i.get("INSTANCE_ID")));
        for (int i = 0; i < 600 && SchedulerImpl.lng(SchedulerImpl.one(ended, sid)) < before + instances.size(); i++) Thread.sleep(100);
        return awaitAudit(sid, 60);
    }

    public static Map<String, Object> awaitAudit(Long sid, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            List<Map<String, Object>> rows = SchedulerImpl.query("SELECT * FROM schedule_audit WHERE schedule_id = ? AND task_execution_status <> 'PROCESSING' ORDER BY audit_id DESC", sid);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("schedule " + sid + " did not finish in " + seconds + "s");
    }

    /**
     * newOrg plus the rows Essential Data Gathering stores for an Exchange 2016 server EX1 holding every role (mailbox,
     * CAS, hub) and its database DB1.
     */
    public static Long orgWithServer(String id) throws Exception {
        Long orgId = newOrg();
        Long admin = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO administrativegroups (org_id, admin_name, deleted, admin_guid) VALUES (?, 'AG', false, ?) RETURNING admin_id", orgId, id + "-ag"));
        Long server = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO servers (org_id, server_version, server_role, deleted, status, server_name, admin_id, server_guid, server_dns_name, mailbox_count,"
                + " server_legacy_exch_dn, has_public_folder, server_flat_name, connection_uri, updated_msg_log_path, updated_iis_log_path) VALUES (?, '15.1', 16439, false, 'Managed', 'EX1', ?, ?,"
                + " 'ex1.local', 1, ?, false, 'EX1', 'ex1.local', 'C:\\TransportRoles\\Logs\\MessageTracking', 'C:\\inetpub\\logs\\LogFiles\\W3SVC1') RETURNING server_id", orgId, admin, id + "-ex1", "/o=" + id + "/cn=EX1"));
        Long db = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO privatestores (server_id, private_store_name, deleted, org_id, admin_id, private_store_guid) VALUES (?, 'DB1', false, ?, ?, ?) RETURNING private_store_id",
                server, orgId, admin, id + "-db1"));
        // The gathering credential's domain and its mailbox on EX1 (the MAPI profile is made from it).
        SchedulerImpl.exec("UPDATE credentials SET domain_name = ? WHERE credential_id = (SELECT credential_id FROM organizations WHERE org_id = ?)", id, orgId);
        Long domain = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO domains (org_id, domain_name, domain_netbios_name, deleted, domain_dns_name, domain_dn) VALUES (?, ?, ?, false, ?, ?) RETURNING domain_id",
                orgId, id, id, id + ".local", "DC=" + id + ",DC=local"));
        Long mbx = SchedulerImpl.lng(SchedulerImpl.one("INSERT INTO mailbox (deleted, managed, mailbox_email, server_id, mailbox_display_name, org_id, legacy_exchange_dn, domain_id, sam_account_name,"
                + " private_store_id, mailbox_guid, canonical_name, mailbox_alias_name, mailbox_upn) VALUES (false, true, ?, ?, 'adm', ?, ?, ?, 'adm', ?, ?, ?, 'adm', ?) RETURNING mailbox_id", "adm@" + id + ".local", server, orgId, "/o=" + id + "/cn=adm",
                domain, db, id + "-adm", id + ".local/Users/adm", "adm@" + id + ".local"));
        SchedulerImpl.exec("INSERT INTO mailboxproperties (mailbox_id, hidden) VALUES (?, false)", mbx);
        // the lookup caches load these rows afresh, as after a restart (gathering itself adds what it stores)
        com.calvodex.erp.server.cache.CacheManager.getInstance().resetAllCache();
        return orgId;
    }

    /** Removes what orgWithServer and the gathering stored for the organization. */
    public static void dropOrgWithServer(Long orgId) throws Exception {
        SchedulerImpl.exec("DELETE FROM mailboxproperties WHERE mailbox_id IN (SELECT mailbox_id FROM mailbox WHERE org_id = ?)", orgId);
        for (String t : new String[] {"mailbox", "privatestores", "servers", "administrativegroups"}) {
            SchedulerImpl.exec("DELETE FROM " + t + " WHERE org_id = ?", orgId);
        }
        dropOrg(orgId);
    }

    /**
     * Writes the organization the native stand-in answers (directory.ldif in a new folder, for nativehost.org): domain
     * &lt;id&gt;.local (NetBIOS &lt;ID&gt;), Exchange 2016 server EX1 (all roles, DB1) and Exchange 2010 server EX2 (mailbox, CAS, hub;
     * DB2), each with address 10.0.0.<n> and a 100 GB drive C: half free, mailboxes Ann (DB1, 5 MB in 42 items, Bob has full access, Cara may send as her), Bob (DB1) and Cara (DB2, in OU Sales), the group
     * Sales with members Ann and Bob (Cara may send as it), the public folder Projects (replica in EX2's public folder database PF2; Bob may
     * change its permissions, Ann read and create its items); each server's PowerShell address, and the host's PowerShell
     * 5.1 (registry.txt).
     */
    public static java.nio.file.Path describeOrg(String id) throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("org");
        String dc = "DC=" + id + ",DC=local", ag = "CN=AG,CN=Administrative Groups,CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc;
        List<String> l = new java.util.ArrayList<>(List.of(
                "dn: CN=" + id + ",CN=Microsoft Exchange,CN=Services,CN=Configuration," + dc,
                "objectClass: msExchOrganizationContainer", "objectGUID: " + id + "-org", "cn: " + id, "",
                "dn: " + dc, "objectClass: domainDNS", "netBiosName: " + id.toUpperCase(), "",
                "dn: OU=Sales," + dc, "objectClass: organizationalUnit", "objectGUID: " + id + "-ou", "ou: Sales", "",
                "dn: " + ag, "objectClass: msExchAdminGroup", "objectGUID: " + id + "-ag", "cn: AG", "",
                "dn: CN=RG,CN=Routing Groups," + ag, "objectClass: msExchRoutingGroup", "objectGUID: " + id + "-rg", "cn: RG", ""));
        String[][] servers = {{"EX1", "Version 15.1 (Build 30225.42)", "16439"}, {"EX2", "Version 14.3 (Build 123.4)", "38"}};
        for (String[] s : servers) {
            l.addAll(List.of("dn: CN=" + s[0] + ",CN=Servers," + ag, "objectClass: msExchExchangeServer", "objectGUID: " + id + "-" + s[0].toLowerCase(), "cn: " + s[0],
                    "legacyExchangeDN: /o=" + id + "/cn=" + s[0], "serialNumber: " + s[1], "msExchCurrentServerRoles: " + s[2],
                    "msExchHomeRoutingGroup: CN=RG,CN=Routing Groups," + ag, "ipHostNumber: 10.0.0." + s[0].charAt(2), "volume: c: 107374182400 53687091200", "",
                    "dn: CN=PowerShell (Default Web Site),CN=HTTP,CN=Protocols,CN=" + s[0] + ",CN=Servers," + ag, "objectClass: msExchPowerShellVirtualDirectory",
                    "msExchInternalHostName: http://" + s[0].toLowerCase() + "." + id + ".local/PowerShell", "",
                    "dn: CN=DB" + s[0].charAt(2) + ",CN=Databases," + ag, "objectClass: msExchPrivateMDB", "objectGUID: " + id + "-db" + s[0].charAt(2), "cn: DB" + s[0].charAt(2),
                    "msExchOwningServer: CN=" + s[0] + ",CN=Servers," + ag, "msExchEDBFile: C:\\DB\\DB" + s[0].charAt(2) + ".edb", "mDBStorageQuota: 2000000", ""));
        }
        l.addAll(List.of("dn: CN=PF2,CN=Databases," + ag, "objectClass: msExchPublicMDB", "objectGUID: " + id + "-pf2", "cn: PF2", "msExchOwningServer: CN=EX2,CN=Servers," + ag, ""));
        String[][] users = {{"Ann", "CN=Users", "1", "5242880", "42", id.toUpperCase() + "\\bob:FullAccess"}, {"Bob", "CN=Users", "1", "1024", "1", null}, {"Cara", "OU=Sales", "2", "2048", "2", null}};
        for (String[] u : users) {
            String n = u[0].toLowerCase();
            l.addAll(List.of("dn: CN=" + u[0] + "," + u[1] + "," + dc, "objectClass: user", "objectGUID: " + id + "-" + n, "objectSid: S-1-5-21-" + id.substring(1, 9) + "-" + n.length() + (int) n.charAt(0),
                    "cn: " + u[0], "displayName: " + u[0], "mailNickname: " + n, "mail: " + n + "@" + id + ".local", "sAMAccountName: " + n,
                    "userPrincipalName: " + n + "@" + id + ".local", "legacyExchangeDN: /o=" + id + "/cn=" + u[0], "homeMDB: CN=DB" + u[2] + ",CN=Databases," + ag,
                    "msExchHomeServerName: /o=" + id + "/cn=EX" + u[2], "totalItemSize: " + u[3], "itemCount: " + u[4]));
            if (u[5] != null) l.add("mailboxPermission: " + u[5]);
            if (u[5] != null) l.add("sendAsPermission: " + id.toUpperCase() + "\\cara");
            l.add("");
        }
        l.addAll(List.of("dn: CN=Sales,CN=Users," + dc, "objectClass: group", "objectGUID: " + id + "-sales", "objectSid: S-1-5-21-" + id.substring(1, 9) + "-900",
                "cn: Sales", "displayName: Sales", "whenCreated: 20240102030405.0Z", "sAMAccountName: sales", "mail: sales@" + id + ".local", "mailNickname: sales", "groupType: -2147483646",
                "member: CN=Ann,CN=Users," + dc, "member: CN=Bob,CN=Users," + dc, "sendAsPermission: " + id.toUpperCase() + "\\cara", "",
                "dn: CN=Projects,CN=Microsoft Exchange System Objects," + dc, "objectClass: publicFolder", "objectGUID: " + id + "-pf", "cn: Projects",
                "displayName: Projects", "mail: projects@" + id + ".local", "mailNickname: projects", "folderPath: \\Projects", "whenChanged: 20240102030405.0Z", "totalItemSize: 4096", "itemCount: 3",
                "replica: PF2", "pfAdminPermission: CORP\\bob:ModifyPublicFolderACL", "pfClientPermission: CORP\\ann:ReadItems,CreateItems", ""));
        java.nio.file.Files.write(dir.resolve("directory.ldif"), l);
        java.nio.file.Files.write(dir.resolve("registry.txt"), List.of("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine\\PowerShellVersion=5.1.14409"));
        return dir;
    }
}
