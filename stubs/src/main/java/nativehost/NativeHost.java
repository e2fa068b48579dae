// Stand-in for the program's Windows native libraries (JNI DLLs: CalvoDexExDataGathering, PowerShellCollector,
// EventLogCollector, EwsCollector, MAPI, registry and O365 PowerShell ones) and for the Exchange, Active Directory and
// Office 365 hosts behind them. stubs/native/build.sh builds lib<Name>.so for every name the code loads; each native
// method there calls the method of the same name and parameters here (program types as Object, and for an instance
// method the receiver first).
// The organization answered is the one described in the folder named by the system property "nativehost.org": its
// file directory.ldif holds the directory objects in LDIF ("dn: ..." starts an object, "attribute: value" lines, a
// repeated attribute is multi-valued, blank lines separate objects, "#" lines are comments). Objects by objectClass:
// msExchOrganizationContainer (the organization), domainDNS (domains; netBiosName), msExchAdminGroup,
// msExchRoutingGroup, msExchExchangeServer, msExchMDBAvailabilityGroup, msExchStorageGroup, msExchPrivateMDB (mailbox
// databases), msExchPublicMDB, computer (a domain controller when under OU=Domain Controllers; dNSHostName; a server's or computer's
// operatingSystemVersion, e.g. "10.0 (14393)", is its WMI Win32_OperatingSystem Version), and user, group,
// contact, publicFolder (read by the directory sync, ADSyncHandler; a
// user with homeMDB is a mailbox). An object belongs to the admin group, server or storage group whose DN ends its own
// DN. Numeric database attributes left out read as -1 (not set). With no folder, or none named, the answers are those
// of a reachable but empty organization: one global catalog (GC) and an organization object with no servers,
// mailboxes, groups, folders, events or logs; lists and tables come back empty, sessions open, and no error is put in
// the NativeException. The Office 365 PowerShell calls are answered by O365Host from the tenant described there.
package nativehost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class NativeHost {
    static final String GC = "localhost";

    /** The described directory objects (attribute to values, "dn" included), read afresh; empty without a description. */
    static List<Map<String, List<String>>> directory() {
        List<Map<String, List<String>>> all = new ArrayList<>();
        String dir = System.getProperty("nativehost.org");
        Path f = dir == null ? null : Paths.get(dir, "directory.ldif");
        if (f == null || !Files.isRegularFile(f)) {
            return all;
        }
        try {
            Map<String, List<String>> o = null;
            for (String line : Files.readAllLines(f)) {
                int i = line.indexOf(':');
                if (line.isBlank() || line.startsWith("#") || i < 0) {
                    o = line.isBlank() ? null : o;
                    continue;
                }
                if (o == null) {
                    all.add(o = new LinkedHashMap<>());
                }
                // This parser reads a simpler form than LDIF (RFC 2849). A value written as
                // "attr:: base64" or "attr:< url" keeps its leading ":" or "<" and is not decoded
                // or fetched. A folded continuation line is not joined to the line before: it is
                // dropped when it has no colon and otherwise read as an attribute of its own. A
                // "version: 1" line becomes an attribute of whichever object it falls in.
                o.computeIfAbsent(line.substring(0, i).trim(), k -> new ArrayList<>()).add(line.substring(i + 1).trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return all;
    }

    static String dn(Map<String, List<String>> o) { return o.containsKey("dn") ? o.get("dn").get(0) : ""; }

    /** The objects of a class, each as Properties of first values (distinguishedName from dn; numbers left out read -1). */
    static List<Properties> objects(String objectClass, String... numbers) {
        List<Properties> r = new ArrayList<>();
        for (Map<String, List<String>> o : directory()) {
            if (o.getOrDefault("objectClass", List.of()).stream().anyMatch(objectClass::equalsIgnoreCase)) {
                Properties p = new Properties();
                for (String n : numbers) p.put(n, "-1");
                o.forEach((k, v) -> p.put(k, v.get(0)));
                p.put("distinguishedName", dn(o));
                r.add(p);
            }
        }
        return r;
    }

    /** True when the object's DN lies under parent's DN. */
    static boolean under(Properties o, Properties parent) {
        // DNs are compared as lower-cased text. The directory must therefore spell each DN with
        // the same spacing after commas and around "=" as its parent's. LDAP matches DNs by their
        // components, so such spacing does not matter there. Any depth counts, not only a direct
        // child.
        return o.getProperty("distinguishedName").toLowerCase().endsWith("," + parent.getProperty("distinguishedName").toLowerCase());
    }

    /** The organization object in the directory: its GUID and name. */
    static Properties org() {
        List<Properties> d = objects("msExchOrganizationContainer");
        if (!d.isEmpty()) return d.get(0);
        Properties p = new Properties();
        // With no organization described, the GUID is a name-based (version 3) UUID made from the
        // bytes of the GC name, so it is the same on every run and every host, whereas Active
        // Directory gives each organization object its own objectGUID when it is created.
        p.put("objectGUID", UUID.nameUUIDFromBytes(GC.getBytes()).toString());
        p.put("cn", "First Organization");
        return p;
    }

    static Object make(String type, Object arg) throws ReflectiveOperationException {
        return Class.forName("com.calvodex.erp.server.gathering." + type).getConstructor(arg.getClass()).newInstance(arg);
    }

    /** Puts a SEVERE error in the program's NativeException ne (setErrorList), as the native libraries report a failure. */
    static void error(Object ne, String key, String code, String module, String api, String message) {
        try {
            ne.getClass().getMethod("setErrorList", Object.class, String.class, Object.class, Object.class, Object.class, Object.class)
                .invoke(ne, key, "SEVERE", code, module, api, message);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void add(Object to, String method, Object what) throws ReflectiveOperationException {
        to.getClass().getMethod(method, what instanceof Properties ? Properties.class : what.getClass()).invoke(to, what);
    }

    /** The program's com.calvodex.erp.server.gathering.Organization for the description, built as the DLL did. */
    static Object organization() {
        try {
            Object org = make("Organization", org());
            for (Properties d : objects("domainDNS")) {
                if (d.getProperty("canonicalName") == null) // DC=corp,DC=local gives corp.local/
                    d.put("canonicalName", d.getProperty("distinguishedName").replaceAll("(?i)\\s*DC=", "").replace(',', '.') + "/");
                add(org, "addDomain", make("Domain", d));
            }
            String[] mdb = {"mDBStorageQuota", "mDBOverQuotaLimit", "mDBOverHardQuotaLimit", "msExchMailboxRetentionPeriod", "garbageCollPeriod",
                "msExchESEParamBackgroundDatabaseMaintenance", "msExchProvisioningFlags", "messageSizeLimit"};
            List<Properties> servers = objects("msExchExchangeServer"), sgs = objects("msExchStorageGroup");
            List<Properties> pri = objects("msExchPrivateMDB", mdb), pub = objects("msExchPublicMDB", mdb);
            for (Properties a : objects("msExchAdminGroup")) {
                Object ag = make("AdministrativeGroup", a);
                add(org, "addAdminGroup", ag);
                for (Properties r : objects("msExchRoutingGroup")) if (under(r, a)) add(ag, "addRouteGroup", make("RoutingGroup", r));
                for (Properties g : objects("msExchMDBAvailabilityGroup")) if (under(g, a)) add(ag, "addDAGs", g);
                for (Properties s : servers) {
                    if (!under(s, a)) continue;
                    Object server = make("Server", ExchangeHost.server(s));
                    ExchangeHost.virtualDirectories(server, s);
                    ExchangeHost.address(server, s);
                    add(ag, "addServer", server);
                    for (Properties g : sgs) {
                        if (!under(g, s)) continue;
                        Object sg = make("StorageGroup", g);
                        add(server, "addStorageGroup", sg);
                        for (Properties p : pri) if (under(p, g)) add(sg, "addPrivateStore", store("PrivateStore", p));
                        for (Properties p : pub) if (under(p, g)) add(sg, "addPublicStore", store("PublicStore", p));
                    }
                }
                for (Properties p : pri) if (under(p, a) && sgs.stream().noneMatch(g -> under(p, g))) add(ag, "addMailboxDatabases", store("PrivateStore", p));
                for (Properties p : pub) if (under(p, a) && sgs.stream().noneMatch(g -> under(p, g))) add(ag, "addPublicFolderDatabases", store("PublicStore", p));
            }
            return org;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A database, with its owning server as the server it is mounted on. */
    static Object store(String type, Properties p) throws ReflectiveOperationException {
        Object s = make(type, p);
        if (type.equals("PrivateStore") && p.getProperty("msExchOwningServer") != null)
            s.getClass().getMethod("addServerDN", List.class).invoke(s, List.of(p.getProperty("msExchOwningServer")));
        return s;
    }

    /** The domain of the credentials (DOMAIN_NAME, a DNS or NetBIOS name), or null. */
    static Properties domain(Properties cred) {
        String n = cred == null ? null : cred.getProperty("DOMAIN_NAME");
        for (Properties d : objects("domainDNS")) {
            String dns = d.getProperty("distinguishedName").replaceAll("(?i)\\s*DC=", "").replace(',', '.');
            if (dns.equalsIgnoreCase(n) || String.valueOf(d.getProperty("netBiosName")).equalsIgnoreCase(n)) return d;
        }
        return null;
    }

    /** The naming contexts of the credentials' domain, as getDomainDetails answers them; empty when not described. */
    static Properties domainDetails(Properties cred) {
        Properties r = new Properties();
        Properties d = domain(cred);
        if (d != null) {
            // The root naming context is taken from the first domainDNS object in the file. Active
            // Directory instead answers the forest root domain wherever it is described, so a
            // child domain listed first becomes the root here.
            String dn = d.getProperty("distinguishedName"), root = objects("domainDNS").get(0).getProperty("distinguishedName");
            r.put("DEFAULT_NAMING_CONTEXT", dn);
            r.put("ROOT_DOMAIN_NAMING_CONTEXT", root);
            r.put("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + root);
            r.put("SCHEMA_NAMING_CONTEXT", "CN=Schema,CN=Configuration," + root);
            r.put("DOMAIN_DNS_NAME", dn.replaceAll("(?i)\\s*DC=", "").replace(',', '.'));
            r.put("DOMAIN_FUNCTIONAL_LEVEL", d.getProperty("msDS-Behavior-Version", "7"));
        }
        return r;
    }

    /**
     * Directory sync (for com.calvodex.ads.fw.adsync.ADSyncHandler): the described objects of a sync type under baseDN,
     * each as attribute to ArrayList of values. Mailbox types read users with homeMDB.
     */
    public static List<Properties> syncObjects(String syncType, String baseDN) {
        String t = syncType.toLowerCase();
        List<Properties> r = new ArrayList<>();
        for (Map<String, List<String>> o : directory()) {
            // As in an LDAP subtree search, the base object itself is included, since its DN ends
            // with baseDN. Unlike LDAP, the match is plain lower-cased text, so a baseDN spaced
            // differently from the described DNs selects nothing.
            boolean in = baseDN == null || dn(o).toLowerCase().endsWith(baseDN.toLowerCase());
            if (in && ExchangeHost.syncs(t, o)) {
                Properties p = new Properties();
                o.forEach((k, v) -> p.put(k, new ArrayList<>(v)));
                p.put("distinguishedName", new ArrayList<>(List.of(dn(o))));
                ExchangeHost.nativeForms(p, dn(o));
                if (t.equals("mailboxpermissionchangelistener")) p.putIfAbsent("nTSecurityDescriptor", new ArrayList<>(List.of(ExchangeHost.securityDescriptor(o))));
                if (t.equals("mailboxpermissionchangelistener")) p.putIfAbsent("msExchMailboxSecurityDescriptor", new ArrayList<>(List.of(ExchangeHost.mailboxSecurityDescriptor(o))));
                r.add(p);
            }
        }
        return r;
    }

    // com.calvodex.erp.server.datacollection.Ews.EwsNativeHandler
    public static Object getRoomUsage(String[] p0, String p1, String p2, Properties p3, Object p4, Object p5, String p6, String p7, String[] p8) { return ExchangeHost.roomUsage(p0, p4, p6, p7); }
    public static Object getUnreadMails(String p0, String p1, Properties p2, Object p3, String[] p4, Object p5) { return new ArrayList<String>(); }
    public static Object getMailboxFolder(String p0, String p1, Properties p2, Object p3, String[] p4, Object p5) { return new ArrayList<String>(); }
    public static Object searchMailbox(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String p6, String p7, String p8, String p9, int p10, String[] p11, String p12, String p13, String p14, boolean p15) { return ExchangeHost.searchMailbox(p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14); }
    public static Object searchPublicFolder(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String p6, String p7, String p8, String p9, int p10, String p11, String p12, String p13, boolean p14) { return ExchangeHost.searchPublicFolder(p4, p5, p6, p7, p8, p9, p10, p11, p12, p13); }
    public static Object getAgeOfMessage(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String[] p6, String p7, String p8, String p9, boolean p10, String p11, String[] p12) { return ExchangeHost.ageOfMessage(p4, p5, p6, p7, p8, p11, p12); }
    public static Object getMailRespTime(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String p6, String p7, String p8, boolean p9) { return ExchangeHost.mailResponseTimes(p4, p5, p6, p7, p8); }
    public static Object getUnreadMails(String p0, String p1, Properties p2, Object p3, String[] p4, String[] p5, Object p6) { return ExchangeHost.unreadMails(p4, p5, p6); }
    public static Object getMailboxFolder(String p0, String p1, Properties p2, Object p3, String[] p4, String[] p5, Object p6) { return ExchangeHost.mailboxFolders(p4, p5, p6); }
    public static Object contentSearch(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String[] p6, String[] p7, String[] p8, String[] p9, String p10, String[] p11, String p12, String p13, String p14, boolean p15, String p16, Object p17) { return ExchangeHost.contentSearch(p4, p5, p6, p7, p8, p9, p11, p12, p13, p14, p17); }
    public static Object unreadmailssearchMailbox(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String[] p6, String p7, String p8, String p9, boolean p10) { return new ArrayList<String>(); }
    public static Object readMailsSearchMailbox(String p0, String p1, Properties p2, Object p3, String[] p4, Long[] p5, String[] p6, String p7, String p8, String p9, boolean p10) { return new ArrayList<String>(); }
    public static void testConnection(String p0, String p1, Properties p2, Object p3) { }
    // com.calvodex.erp.server.datacollection.eventlog.NativeHandler
    public static Hashtable readAdvancedEventLog(Properties p0, Properties p1, Object p2, List p3) { return AuditHost.readEventLog(p0, p1, p3); }
    public static Hashtable readEventLog(Properties p0, Properties p1, Object p2, List p3) { return AuditHost.readEventLog(p0, p1, p3); }
    public static void registerWatcher(List p0, Properties p1, Object p2, Object p3, List p4) { AuditHost.watch(p0, p1, p3, p4); }
    public static void registerLocalWatcher(List p0, Properties p1, Object p2, Object p3, List p4) { AuditHost.watch(p0, p1, p3, p4); }
    public static void openAdvancedEventLog(Properties p0, Properties p1, Object p2) { }
    public static void openEventLog(Properties p0, Properties p1, Object p2) { }
    // com.calvodex.erp.server.datalisteners.ADUsersListener
    public static boolean getADUsers(Object p0, String p1, Properties p2, Object p3) { return true; }
    // com.calvodex.erp.server.datalisteners.ContactListener
    public static void getMailEnabledContacts(Object p0, String p1, Properties p2, Object p3, Object p4) { }
    // com.calvodex.erp.server.datalisteners.DLListener
    public static void getDistributionListMembers(Object p0, String p1, String p2, Properties p3, Object p4, Object p5) { }
    public static List getDistributionListMembers(Object p0, ArrayList p1, String p2, String p3, Properties p4, Object p5, Object p6) { return new ArrayList<>(); }
    // com.calvodex.erp.server.datalisteners.DistributionGroupsListener
    public static void getDistributionGroups(Object p0, String p1, String p2, Properties p3, Object p4, Object p5) { }
    public static void getDistributionGroups(Object p0, String p1, String p2, Properties p3, ArrayList p4, Object p5, Object p6) { }
    // com.calvodex.erp.server.datalisteners.MailEnabledUserListener
    public static void getMailEnabledUsers(Object p0, String p1, Properties p2, Object p3, Object p4) { }
    // com.calvodex.erp.server.datalisteners.MailboxMapiListener
    public static void gatherMailboxNativeProperties(Object p0, String p1, String[] p2, String p3, String p4, String p5, String p6, String p7, String p8, int p9, boolean p10, Object p11, Object p12) { }
    // com.calvodex.erp.server.datalisteners.PublicFolderListener
    public static void getPublicFoldersInfo(Object p0, String p1, Properties p2, Object p3, Object p4) { }
    // com.calvodex.erp.server.datalisteners.PublicFolderMapiListener
    public static void gatherPublicFolderProperties(Object p0, String p1, String p2, String p3, String p4, String p5, String p6, int p7, boolean p8, Object p9, Object p10) { }
    // com.calvodex.erp.server.datalisteners.SyncDeviceListener
    public static void getSyncDevices(Object p0, String p1, Properties p2, Object p3) { }
    // com.calvodex.erp.server.exception.ExchangeDependencyHandler
    // registry of a 64-bit Windows host; no Exchange snap-in, MAPI or Outlook installed (empty, 0)
    public static String GetRegValues(Object p0, String p1, String CurrentKey) { String v = ExchangeHost.registry(p1, CurrentKey); return v != null ? v : String.valueOf(CurrentKey).endsWith("ARCHITECTURE") ? "AMD64" : ""; }
    // com.calvodex.erp.server.exception.MapiDependencyHandler
    public static Properties getRegistryValues(Object p0) { return ExchangeHost.mapiRegistry(); }
    public static int getDLLMajorVersion(Object p0, String p1) { return ExchangeHost.dllVersion(p1, 0); }
    public static int getDLLMinorVersion(Object p0, String p1) { return ExchangeHost.dllVersion(p1, 1); }
    public static int getDLLBuildNumber(Object p0, String p1) { return ExchangeHost.dllVersion(p1, 2); }
    public static int getDLLPlatformID(Object p0, String p1) { return ExchangeHost.dllVersion(p1, 0) > 0 ? 2 : 0; }
    public static int getOutlookVersion(Object p0) { return 0; }
    // com.calvodex.erp.server.gathering.DefaultGatheringUtil
    public static String getGC(Object p0) { return GC; }
    public static Properties validateOrg(Object p0, String p1, Properties p2) { return ExchangeHost.validateOrg(p1, p2); }
    public static Object getDefaultGatheringInfo(Object p0, String p1, Properties p2) { return organization(); }
    public static List getStoreSize(Object p0, Properties p1, List p2) { return MonitorHost.storeSizes(p2); }
    public static Properties getVolumeSize(Object p0, Properties p1, String p2, String p3, String[] p4) { return new Properties(); }
    public static List getMailboxes(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getMailboxProps(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getExpirationDate(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getMailEnabledUsers(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getContacts(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getDistributionGroups(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getDistributionMembers(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getPublicFolders(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getVirtualServers(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getConnectors(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getSystemObjects(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getADUsers(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    public static List getAllOUs(Object p0, String p1, Properties p2) { return ExchangeHost.ous(); }
    public static List getRecipientPolicies(Object p0, String p1, Properties p2) { return new ArrayList<>(); }
    // no other global catalog
    public static String findNextGC(String p0, Properties p1) { return null; }
    public static void getCPUDetails(Properties p0, String p1, String p2, Hashtable p3, Object p4, Object p5) { MonitorHost.cpu(p1, p3, p5); }
    public static void getMemoryDetails(Properties p0, String p1, String p2, Hashtable p3, Object p4, Object p5) { MonitorHost.memory(p1, p3, p5); }
    public static List searchMailboxes(String p0, Properties p1, ArrayList p2, String p3, Object p4) { return new ArrayList<>(); }
    public static List getDomainControllers(String p0, Properties p1) { return AuditHost.domainControllers(); }
    public static List getDCProperties(Properties p0) { return new ArrayList<>(); }
    public static Hashtable getPolicyStatus(Properties p0, String p1, String p2, String p3, Object p4, String p5, Object p6) { return AuditHost.policyStatus(p0, p2); }
    public static Properties getDomainDetails(Properties p0, Object p1) { return domainDetails(p0); }
    public static ArrayList manageSystemACL(Properties p0, ArrayList p1, ArrayList p2, String p3, Object p4) { return AuditHost.manageSystemACL(p1, p2, p3); }
    public static ArrayList getSACL(Properties p0, String p1) { return AuditHost.sacl(p1); }
    public static List getMemberOf(String p0, Properties p1) { return new ArrayList<>(); }
    public static Hashtable GetSecurityDescriptorFromStringSD(Properties p0, String p1, Object p2) { return new Hashtable<>(); }
    public static List getComputerOSDetails(Properties p0, String p1) { return new ArrayList<>(); }
    public static List getGroupMembersForUser(String p0, ArrayList p1, Properties p2, Object p3) { return ExchangeHost.groupDetails(p0, p1, p2); }
    // no directory account to log in with
    public static boolean authenticateUser(String p0, String p1, String p2, String p3, String p4, String p5) { return false; }
    public static String getValidDcName(Properties p0, Object p1) { return GC; }
    public static Hashtable GetEventData(Properties p0, String p1, String p2, String p3, String p4, String p5, long p6, long p7, int[] p8, String p9, int p10, String p11, Object p12, List p13) { return AuditHost.eventData(p0, p1, p5, p6, p8, p13); }
    public static void OpenEventLog(Properties p0, String p1, String p2, int p3, String p4, int[] p5, Object p6) { }
    /** WMI: "select * from Win32_OperatingSystem" on machine p0 answers the described server's or computer's operatingSystemVersion ("10.0 (14393)" as Version 10.0.14393); other queries, nothing. */
    public static ArrayList GetMachineDetails(String p0, String p1, String p2, String p3, String[] p4, String p5, Hashtable p6, int p7, int p8, String[][] p9, int[][] p10, Object p11) {
        ArrayList<Properties> r = new ArrayList<>();
        if (String.valueOf(p5).contains("Win32_OperatingSystem")) for (String c : new String[] {"msExchExchangeServer", "computer"}) for (Properties o : objects(c)) {
            if (o.getProperty("operatingSystemVersion") != null && r.isEmpty() && (String.valueOf(p0).equalsIgnoreCase(o.getProperty("cn")) || String.valueOf(p0).equalsIgnoreCase(o.getProperty("dNSHostName")))) {
                Properties os = new Properties();
                os.put("Name", o.getProperty("cn"));
                os.put("Version", o.getProperty("operatingSystemVersion").replaceAll("^\\s*(\\d+\\.\\d+)\\s*\\((\\d+)\\).*$", "$1.$2"));
                r.add(os);
            }
        }
        return r;
    }
    public static void getMailboxes(String p0, Properties p1, ArrayList p2, Object p3, Object p4) { }
    public static void getMailboxCustomAttributes(String p0, Properties p1, ArrayList p2, Object p3, Object p4) { }
    public static Hashtable getRetentionPolicies(String p0, Properties p1, Object p2) { return ExchangeHost.retentionPolicies(); }
    public static void gatherMailboxCreationTime(String p0, Properties p1, Object p2, Object p3) { }
    public static ArrayList setMailboxesAudit(String p0, Properties p1, String[] p2, boolean p3, Object p4) { return new ArrayList<>(); }
    /** Sets the logging flag of the given users: answers the distinguished names of p2 that are described users (those set). */
    public static ArrayList setUsersLogging(String p0, Properties p1, String[] p2, boolean p3, Object p4) {
        ArrayList<String> set = new ArrayList<>();
        for (Properties u : objects("user")) for (String dn : p2) if (dn != null && dn.equalsIgnoreCase(u.getProperty("distinguishedName"))) set.add(dn);
        return set;
    }
    public static String getMailBoxRights(String[] p0, String[] p1, String p2, Properties p3, Object p4, Object p5) { return ""; }
    // no LDAPS certificate
    public static boolean ValidateLDAPSSL(String p0, Properties p1) { return false; }
    public static String GetLocalRootDomainNamingContext() { return ""; }
    public static String getLogonUserName() { return System.getProperty("user.name"); }
    public static void getMailboxes(String p0, Properties p1, Object p2, Object p3) { }
    public static String GetACLsFromDN(Properties p0, String[] p1, String[] p2, Object p3, Object p4) { return ""; }
    // com.calvodex.erp.server.gathering.defaultgathering.DefaultGatheringUtil
    public static String getGC() { return GC; }
    public static Properties validateOrg(String p0, Properties p1) { return ExchangeHost.validateOrg(p0, p1); }
    public static Object getDefaultGatheringInfo(String p0, Properties p1) { return organization(); }
    public static List getStoreSize(Properties p0, List p1) { return MonitorHost.storeSizes(p1); }
    public static Properties getVolumeSize(Properties p0, String p1, String p2, String[] p3) { return new Properties(); }
    public static List getMailboxes(String p0, Properties p1) { return new ArrayList<>(); }
    public static List searchMailboxes(String p0, Properties p1, String p2, Object p3) { return new ArrayList<>(); }
    public static List getExpirationDate(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getMailEnabledUsers(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getContacts(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getDistributionGroups(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getDistributionMembers(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getPublicFolders(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getVirtualServers(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getConnectors(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getSystemObjects(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getADUsers(String p0, Properties p1) { return new ArrayList<>(); }
    public static List getAllOUs(String p0, Properties p1) { return ExchangeHost.ous(); }
    public static List getRecipientPolicies(String p0, Properties p1) { return new ArrayList<>(); }
    public static HashSet getAllDepartments(String p0, Properties p1) { return new HashSet<>(); }
    public static ArrayList GetMailBoxRights(String p0, String p1, Properties p2) { return new ArrayList<>(); }
    // com.calvodex.erp.server.gathering.mapi.MailboxContents
    public static void searchMailboxContentsNative(String p0, String[] p1, String p2, String p3, String p4, String p5, String p6, String p7, int p8, List p9, boolean p10, boolean p11, Boolean[] p12, String[] p13, boolean p14, String p15, boolean p16, String p17, boolean p18, String p19, boolean p20, String p21, boolean p22, String p23, long p24, String p25, String p26, String p27, String p28, String p29, boolean p30, Object p31, long p32, long p33, String[] p34, boolean p35, boolean p36) { ExchangeHost.mailboxContents(p1, p14, p15, p16, p17, p18, p19, p20, p21, p22, p23, p24, p25, p26); }
    // com.calvodex.erp.server.gathering.mapi.PublicFolderContents
    public static void searchPublicFolderContents(Object p0, String[] p1, String p2, String p3, String p4, String p5, String p6, String p7, int p8, boolean p9, boolean p10, String p11, boolean p12, String p13, boolean p14, String p15, boolean p16, String p17, boolean p18, String p19, long p20, String p21, String p22, String p23, long p24, long p25, Object p26, boolean p27) { ExchangeHost.publicFolderContents(p1, p10, p11, p12, p13, p14, p15, p16, p17, p18, p19, p20, p21); }
    // com.calvodex.erp.server.gathering.owa.IISHandler
    // the described OWA virtual directories and their web sites' IIS logging (ExchangeHost)
    // (a wrong password fails the directory bind: the error is put in the NativeException under "OWA", as the library did)
    public static String getOWAMetabasePath(String p0, String p1, Properties p2, ArrayList p3, String p4, Object p5) {
        if (!ExchangeHost.refused(p2)) return ExchangeHost.owaDirectory(p0, p3, p4);
        error(p5, "OWA", "-2147023570", "GetOWAMetabasePath", "ADsOpenObject", "The user name or password is incorrect.");
        return null;
    }
    public static Properties getOWALoggingInfo(String p0, Properties p1, Object p2) { return ExchangeHost.iisLogging(p0); }
    public static String getOWADefaultLogonDomain(String p0, Properties p1, Object p2) { Properties v = ExchangeHost.owa(p0); return v == null ? null : v.getProperty("DefaultLogonDomain"); }
    public static void setLoggingFieldFlags(String p0, Properties p1, Object p2) { ExchangeHost.iisSet(p0, 1, 198415); }
    public static void setLogType(String p0, Properties p1, Object p2) { ExchangeHost.iisSet(p0, 0, 1); }
    // com.calvodex.erp.server.log.LogCopyThread
    public static ArrayList getLogFileNamesNative(Object p0, String p1, String p2, String p3, String p4, String p5) { return new ArrayList<>(); }
    public static void copyLogFileNative(Object p0, String p1, String p2, String p3, String p4, String p5, String p6) { }
    public static ArrayList getLogFileNamesNative(Object p0, String p1, String p2, String p3, String p4, String p5, String p6, boolean p7, Object p8) { return ExchangeHost.logFileNames(p4, p6); }
    public static void copyLogFileNative(Object p0, String p1, String p2, String p3, String p4, String p5, String p6, Object p7) { }
    public static void copyLogFileListNative(Object p0, List p1, String p2, String p3, String p4, List p5, List p6, Object p7, Object p8) { ExchangeHost.copyLogFiles(p1, p5, p6, p8); }
    // com.calvodex.erp.server.objectsync.SyncADObjects
    public static void syncADObjects(Object p0, String p1, String p2, String p3, String p4, Object p5) { }
    // com.calvodex.erp.server.reports.reporthandler.MbxPolicyHandler
    public static ArrayList getPolicyDetails(Object p0, String p1, Properties p2) throws ReflectiveOperationException { return ExchangeHost.mobilePolicies(); }
    // com.calvodex.erp.server.util.MailboxPermUtil
    public static String executeShellCommand(String p0, String p1, String p2, String p3, String p4, String p5, boolean p6, String p7) { return ""; }
    public static String executeShellCommands(String[] p0, String[] p1, Object p2, String p3, String p4, String p5, String p6, String p7, boolean p8) { return ""; }
    // no account has the SID (the caller keeps the SID)
    public static String[] convertSidToName(String p0, String p1, String p2, String p3, String p4) { return null; }
    // com.calvodex.erp.server.util.MapiUtil
    public static void createProfileNative(String p0, String p1, String p2, String p3, String p4, String p5, int p6, List p7, boolean p8) { }
    public static void deleteProfileNative(String p0, String p1, String p2, String p3) { }
    public static void gatherMailboxNativeProperties(String p0, String[] p1, String p2, String p3, String p4, String p5, String p6, String p7, int p8, boolean p9, Object p10, Object p11) { }
    public static void gatherPublicFolderProperties(String p0, String p1, String p2, String p3, String p4, String p5, int p6, boolean p7, Object p8, Object p9) { }
    public static void gatherUnreadMailsNative(String p0, String[] p1, String p2, String p3, String p4, String p5, String p6, String p7, int p8, boolean p9, Object p10, Object p11, String p12) { }
    public static void createProfileNative(String p0, String p1, String p2, String p3, String p4, String p5, int p6, List p7, boolean p8, boolean p9, Object p10) { }
    public static void openProfileStoreNative(String p0, String p1, String p2, String p3, String p4, String p5, int p6, boolean p7, Object p8) { }
    public static void deleteProfileNative(String p0, String p1, String p2, String p3, Object p4) { }
    public static void deleteProfileNativePF(String p0, String p1, String p2, String p3, Object p4) { }
    public static void createProfileNative2k13(String p0, int p1, int p2, String p3, String p4, String p5, String p6, String p7, String p8, int p9, boolean p10, Object p11) { }
    // com.calvodex.erp.server.util.PrivilegeCheck
    public static List checkPrivileges(Object p0, String p1, Properties p2) { return ExchangeHost.privileges(p2); }
    // com.calvodex.erp.server.datacollection.eventlog.configuration.Configurator
    // .NET 3.5 and 4.5, which the native libraries themselves run on
    public static Properties getDotNetFrameworkRegValue() { Properties p = new Properties(); p.put("is3.5Install", 1); p.put("is4.5Install", 1); return p; }
    // com.calvodex.erp.server.datacollection.powershell.PSNativeHandler
    public static Hashtable executeSearchMailboxLogs(String p0, String p1, Properties p2, String[] p3, String[] p4, ArrayList p5, Object p6, List p7, ArrayList p8, ArrayList p9, ArrayList p10, String p11) { return AuditHost.searchMailboxLogs(p2, p3, p4, p5, p7); }
    public static Hashtable executeSearchAdminAuditLogs(String p0, String p1, Properties p2, String p3, String[] p4, String[] p5, String[] p6, Object p7, List p8) { return AuditHost.searchAdminAuditLogs(p2, p4, p5, p8); }
    public static Object getAdminAuditLogPolicy(String p0, String p1, Properties p2, String p3, String[] p4, Object p5) { return AuditHost.adminAuditLogConfig(p4); }
    // a Set- command succeeds; the audit log configuration reads back empty
    public static String configureUnconfigureAdminAuditLogPolicy(String p0, String p1, Properties p2, String p3, Object p4) { return AuditHost.setAdminAuditLogConfig(p3); }
    public static Hashtable executeMonitorCommandNative(String p0, String p1, Properties p2, String p3, String[] p4, Hashtable p5, Object p6, Object p7) { return MonitorHost.command(p3, p5, p7); }
    public static Hashtable getVolumeSizeNative(Properties p0, String p1, String[] p2, String[] p3, String p4) { return ExchangeHost.volumeSize(p1, p2); }
    public static Hashtable getCultureNative(Properties p0, String p1, String p2) { return new Hashtable<>(); }
    public static void getNativeMemoryDetails(Properties p0, String p1, Hashtable p2, Object p3, Object p4, String p5) { MonitorHost.memory(p1, p2, p4); }
    public static void getNativeCPUDetails(Properties p0, String p1, Hashtable p2, Object p3, Object p4, String p5, String p6) { MonitorHost.cpu(p1, p2, p4); }
    public static Hashtable getIISVersion(String p0, Properties p1, String p2) { return new Hashtable<>(); }
    public static void getPublicFolderSize(String p0, String p1, String p2, String p3, Properties p4, Object p5, Object p6, String p7, boolean p8) { ExchangeHost.publicFolderStatistics(p2, p5); }
    public static void getRoomDetails(String[] p0, String p1, String p2, String p3, String p4, Properties p5, Object p6, Object p7, String[] p8, String p9) { ExchangeHost.roomDetails(p0, p8, p6); }
    public static void getWhitespace(String[] p0, String p1, String p2, String p3, String p4, Properties p5, Object p6, Object p7, String[] p8, String p9) { }
    public static void executeCommand(String p0, String p1, String p2, String[] p3, Properties p4, Object p5, Object p6, String p7) { ExchangeHost.command(p2, p3, p5); }
    public static void executeStatisticsCommand(String p0, String p1, String[] p2, Properties p3, Object p4, Object p5, String p6, boolean p7, String p8) { ExchangeHost.mailboxStatistics(p2, p4, p8, null); }
    public static void executeCreationCommand(String p0, String p1, String[] p2, String[] p3, Properties p4, Object p5, Object p6, String p7, boolean p8) { }
    public static void executeArchiveCommand(String p0, String p1, String[] p2, String[] p3, Properties p4, Object p5, Object p6, String p7, boolean p8, String p9, boolean p10) { }
    public static void executeO365Commands(String p0, String[] p1, Properties p2, Object p3, Object p4) { O365Host.runAsync(p0, p1, p2, p4, p3); }
    public static List executeO365Command(String p0, String[] p1, Properties p2, Object p3) { return O365Host.run(p0, p1, p2, p3); }
    public static void executeO365StatisticsCommand(String[] p0, String p1, String[] p2, Properties p3, Object p4, Object p5) { O365Host.perMailbox(p0, p1, p2, p3, p5, p4); }
    public static void rmvO365RunSpaceCache(Properties p0, Object p1) { }
    public static void executePFAdminPermissionCommand(String p0, String p1, String p2, String p3, String[] p4, Properties p5, Object p6, Object p7, String p8) { ExchangeHost.publicFolderPermissions(p2, true, p6); }
    public static void executeO365SyncCommand(String[] p0, String[] p1, Properties p2, Object p3, Object p4) { O365Host.perMailbox(p0, "Device", p1, p2, p4, p3); }
    public static void executePFClientPermissionCommand(String p0, String p1, String p2, String p3, String[] p4, Properties p5, Object p6, Object p7, String p8) { ExchangeHost.publicFolderPermissions(p2, false, p6); }
    public static void setCalendarpermission(String p0, String p1, Properties p2, Object p3, String p4, String p5, String[] p6) { }
    public static void setMbxPermission(String p0, String p1, Properties p2, Object p3, String p4, String p5, String[] p6, String[] p7) { }
    public static void assignRolePermission(String p0, String p1, Properties p2, Object p3, String p4, String p5) { }
    public static void executeArrayCommand(String p0, String p1, String p2, String[] p3, Properties p4, Object p5, Object p6, HashMap p7, Object p8, String p9) throws ReflectiveOperationException { ExchangeHost.arrayCommand(p2, p3, p5, p7, p8); }
    public static int getInboxRules(String[] p0, String p1, String p2, String[] p3, Properties p4, Object p5, Object p6, String p7) { return ExchangeHost.inboxRules(p0, p3, p5); }
    public static void getMailboxPermission(String p0, String p1, String[] p2, String[] p3, Properties p4, Object p5, Object p6, String[] p7, String p8, boolean p9, String p10) { ExchangeHost.mailboxPermission(p2, p3, p5); }
    public static void getSendAsProperty(String p0, String p1, String[] p2, String[] p3, String p4, Properties p5, Object p6, Object p7, String p8, boolean p9) { ExchangeHost.sendAs(p2, p3, p6); }
    public static void createTestUserMbx(String p0, String p1, Properties p2, String p3, String p4, String p5, String p6, Object p7) { }
    public static void testPowershellConnectionPS(String p0, String p1, Properties p2, Object p3) { }
    public static void executeSyncCommand(String p0, String p1, String p2, String[] p3, Properties p4, Object p5, Object p6, String p7) { }
    public static void executeMailboxFolderPermissionCommand(String p0, String p1, String p2, String p3, String[] p4, String[] p5, String[] p6, Properties p7, Object p8, Object p9, String p10) { ExchangeHost.mailboxFolderPermissions(p4, p5, p6, p8); }
    public static void getPublicFolderReplicas(String p0, String p1, String p2, Properties p3, Object p4, Object p5, HashMap p6, Object p7, String p8, boolean p9) { ExchangeHost.publicFolderReplicas(p4); }
    public static void executeStatisticsCommand(String p0, String p1, String[] p2, String[] p3, Properties p4, Object p5, Object p6, String p7, boolean p8) { ExchangeHost.mailboxStatistics(p3, p5, null, p2); }
    public static void executeArchiveCommand(String p0, String p1, String[] p2, String[] p3, String[] p4, Properties p5, Object p6, Object p7, String p8, boolean p9) { }
    public static void getMailboxPermission(String p0, String p1, String[] p2, String[] p3, Properties p4, Object p5, Object p6, String[] p7, String p8, boolean p9) { ExchangeHost.mailboxPermission(p2, p3, p5); }
    public static void executeSyncCommand(String p0, String p1, String p2, String[] p3, Properties p4, Object p5, Object p6, String p7, String[] p8) { }
    // com.calvodex.erp.server.datalisteners.DLCustomGatheringListener
    public static void getDistListCustomAttributes(Object p0, String p1, Properties p2, ArrayList p3, Object p4, Object p5) { }
    // com.calvodex.erp.server.datalisteners.MailBoxAccountExpirationListener
    public static void getExpirationDate(Object p0, String p1, Properties p2, Object p3) throws ReflectiveOperationException { ExchangeHost.accountExpirations(p1, p3); }
    // com.calvodex.erp.server.datalisteners.MailboxPermissionListener
    public static void getMailboxPermission(Object p0, Properties p1, String[] p2, Object p3, Object p4) { ExchangeHost.adSendAs(p2, p4); }
    // com.calvodex.erp.server.migration.jni.ERPExchangeManagedNative
    public static void InitializeERPJNIIDs() { }
    // EWS of the described organization (source) and tenant (target): ExchangeHost answers the mailboxes' folders and items
    public static HashMap connectToOrganization(Properties p0, String p1, long p2, int p3) { return new HashMap<>(Map.of("status", "true")); }
    public static HashMap syncFolders(Properties p0, String p1, long p2, int p3, boolean p4, int p5) { return ExchangeHost.syncFolders(p0, p3); }
    public static ArrayList checkAndUpdateFolderStatus(Properties p0, String p1, long p2, int p3, ArrayList arFolderSyncStatus) { return ExchangeHost.checkFolders(p0, arFolderSyncStatus); }
    public static void migrateItems(Properties p0, String p1, long p2, int p3, HashMap p4, Properties p5, String p6, long p7, int p8, HashMap p9, Object p10, Properties p11) { ExchangeHost.migrateItems(p0, p4, p10); }
    // com.calvodex.erp.server.datacollection.eventlog.EventPullNativeHandler
    public static void registerPullWatcher(Properties p0, Properties p1, Object p2, Object p3, List p4) { AuditHost.watch(List.of(p1), p0, p3, p4); }
    // com.calvodex.o365.server.management.handler.powershell.PSNativeHandler
    public static Hashtable executeMsolCmd(String p0, String[] p1, Properties p2, Object p3) { O365Host.run(p0, p1, p2, p3); return new Hashtable<>(); }
    public static Hashtable executeExchangeCmd(String p0, String[] p1, Properties p2, Object p3, boolean p4) { O365Host.run(p0, p1, p2, p3); return new Hashtable<>(); }
    public static boolean prepareExchangeSession(Properties p0, Object p1, boolean p2) { return O365Host.signIn(p0, p1); }
    public static boolean prepareMsolSession(Properties p0, Object p1) { return O365Host.signIn(p0, p1); }
    public static void removeMsolRunspaceCache(Properties p0, Object p1) { }
    public static void removeExchangeRunspaceCache(Properties p0, Object p1, boolean p2) { }
    // com.calvodex.o365.server.powershell.PSNativeHandler
    public static void executePSCommand(String p0, Object p1) { }
    public static List executePSObjectCommand(String p0, String[] p1, Object p2) { return new ArrayList<>(); }
    public static boolean hasInternetConnection(Object p0) { return true; }
    public static void executeMSOnlineCommandAsync(String p0, String[] p1, Properties p2, String p3, Object p4, Object p5) { O365Host.runAsync(p0, p1, p2, p4, p5); }
    public static List executeMSOnlineCommandSyncList(String p0, String[] p1, Properties p2, String p3, Object p4) { return O365Host.runList(p0, p1, p2, p4); }
    public static Hashtable executeMSOnlineCommandSyncHashTable(String p0, String[] p1, Properties p2, String p3, Object p4) { return new Hashtable<>(); }
    public static void rmvMSOnlineRunSpaceCache(Properties p0, String p1, Object p2) { }
    public static void stopMsolOperation(Properties p0, String p1, Object p2) { }
    public static boolean prepareMsolSession(Properties p0, String p1, Object p2) { return O365Host.signIn(p0, p2); }
    public static void executeExchangeCommandAsync(String p0, String[] p1, Properties p2, String p3, Object p4, Object p5, boolean p6) { O365Host.runAsync(p0, p1, p2, p4, p5); }
    public static List executeExchangeCommandSyncList(String p0, String[] p1, Properties p2, String p3, Object p4, boolean p5) { return O365Host.runList(p0, p1, p2, p4); }
    public static Hashtable executeExchangeCommandSyncHashTable(String p0, String[] p1, Properties p2, String p3, Object p4, boolean p5) { return O365Host.runOne(p0, p1, p2, p4); }
    public static void rmvExchangeRunSpaceCache(Properties p0, String p1, Object p2) { }
    public static void stopExchangeOperation(Properties p0, String p1, Object p2) { }
    public static boolean prepareExchangeSession(Properties p0, String p1, Object p2, boolean p3) { return O365Host.signIn(p0, p2); }
    // a host with what the Office 365 module needs: .NET 4.8, PowerShell 5, the MSOnline and AzureAD modules, the sign-in assistant
    public static List checkInstallRequirements(Object p0) {
        return new ArrayList<>(List.of("{\"dotNetVersion\":\"4.8\",\"PSVersion\":\"5\",\"hasMsolModule\":true,\"hasAzureADModule\":true,"
            + "\"hasSignInAssistant\":true,\"hasInternet\":" + hasInternetConnection(p0) + "}"));
    }
    public static boolean authenticateO365User(Properties p0, String p1, Object p2, boolean p3, boolean p4) { return O365Host.signIn(p0, p2); }
    public static void executeAzureADCommandAsync(String p0, String[] p1, Properties p2, String p3, Object p4, Object p5) { O365Host.runAsync(p0, p1, p2, p4, p5); }
    public static List executeAzureADCommandSyncList(String p0, String[] p1, Properties p2, String p3, Object p4) { return O365Host.runList(p0, p1, p2, p4); }
    public static Hashtable executeAzureADCommandSyncHashTable(String p0, String[] p1, Properties p2, String p3, Object p4) { return new Hashtable<>(); }
    public static void rmvAzureADRunSpaceCache(Properties p0, String p1, Object p2) { }
    public static void stopAzureADOperation(Properties p0, String p1, Object p2) { }
    public static boolean prepareAzureADSession(Properties p0, String p1, Object p2) { return O365Host.signIn(p0, p2); }
}
