// Stand-in for the audit side of the Windows native libraries (CalvoDexExDataGathering, EventLogCollector): the
// domain controllers of the described organization and their audit policy. NativeHost hands these calls on here.
// Domain controllers are the computer objects of directory.ldif (see NativeHost) whose userAccountControl holds
// SERVER_TRUST_ACCOUNT (8192) or that lie under OU=Domain Controllers; their name is cn, their DNS name dNSHostName. The domain audit policy (the
// "Event Audit" policy of the default domain controllers GPO) is read from the domain object's attributes
// AuditDSAccess and AuditAccountManage (0 none, 1 success, 2 failure, 3 both; 0 when left out); a PUT or
// RECONFIGURE sets both to 3 and an UNCONFIGURE back to 0 for the life of the process. The system ACL (SACL) of a
// path starts empty; manageSystemACL adds or deletes the given entries for each trustee (S-1-1-0 reads as Everyone)
// and getSACL answers the entries the path holds.
// Events: the file events.ldif beside directory.ldif holds the servers' event-log records in the same LDIF form, one
// block per event: "machine" (the server's name or DNS name), "log" (e.g. Security), "eventId", "time" (unix
// seconds), optional "record" (else its place in the file), "message" (repeated lines make a multi-line message) and
// any other attribute, handed on as it is (e.g. "CALLER_USER_NAME: ann" and "USER_NAME: CORP|**|ann", the caller as the 5136
// parser takes it from the message's Subject, "Attribute LDAP Display Name: member", "OBJECT_NAME: CN=Sales,...", the fields the DLL parsed out of a record). readEventLog hands each event of the server and log newer than the
// read position (RECORD_NUMBER; GetEventData: of the event ids asked for) to the program's callbacks as a Hashtable (EVENT_ID Integer, TIME_GENERATED,
// RECORD_ID Long, Message, the server's ORG_ID/SERVER_ID/SERVER_TYPE and MACHINE_NAME, LOG_NAME) and answers the new
// read position (RECORD_NUMBER Long, LAST_ENTRY_READ_TIME Integer). registerWatcher (and its local and pull forms) watches
// the logs in real time: from each log's read position it hands every described event, as soon as events.ldif holds it,
// to the callbacks the same way and tells the controller (updateLastEvent: LOG_NAME, TIME_GENERATED), once a second
// until the controller's terminate() answers true.
// Admin audit logging: Get-AdminAuditLogConfig answers the organization's (msExchOrganizationContainer) attributes
// AdminAuditLogEnabled (False when left out), AdminAuditLogCmdlets and AdminAuditLogParameters ("*"), AdminAuditLogAgeLimit
// ("90.00:00:00"); Set-AdminAuditLogConfig -Name value ... sets them for the life of the process and answers "true".
// Mailbox audit-log entries are blocks of events.ldif with "mailbox" (the owner's UPN) instead of machine and log: "time"
// (unix seconds), optional "record", and the Search-MailboxAuditLog fields as attributes (Operation, LogonType,
// FolderPathName, ClientIPAddress, LogonUserDisplayName, SourceItemSubjectsList, ...). The search hands each entry of the
// audited mailboxes newer than the mailbox's last identity to the callbacks (the asked fields it holds, MailboxOwnerUPN,
// ORG_ID of the credentials, TIME_GENERATED in milliseconds) and answers per UPN its LAST_IDENTITY (record) and COLLECTION_TIME.
// Admin audit-log entries are blocks of events.ldif with "CmdletName" instead of machine and log: "time" (the run date,
// unix seconds), optional "record", Caller, ObjectModified, OriginatingServer, Succeeded (True when left out) and one
// "CmdletParameters: Name=Value" line per parameter. Search-AdminAuditLog hands each entry newer than the organization's
// last identity to the callbacks (the asked fields it holds, RunDate, Identity (record), the parameters' Name and Value
// joined by " ,", ORG_ID of the credentials, TIME_GENERATED in milliseconds) and answers IS_SUCCESS "true", LAST_IDENTITY
// and COLLECTION_TIME.
package nativehost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class AuditHost {
    private static final String[] POLICIES = {"AuditDSAccess", "AuditAccountManage"};
    /** Domain DN (lower case) to the policy values set by PUT/UNCONFIGURE. */
    private static final Map<String, Integer> SET = new HashMap<>();

    /** Path (lower case) to its SACL entries, each as getSACL answers it (AccessMask, AceType, ... Trustee). */
    private static final Map<String, List<Hashtable<String, Object>>> SACL = new HashMap<>();
    private static final String[][] ACE = {{"ACCESS_MASK", "AccessMask"}, {"ACE_TYPE", "AceType"}, {"ACE_FLAGS", "AceFlags"}, {"FLAGS", "Flags"},
        {"OBJECT_TYPE", "ObjectType"}, {"INHERITED_OBJECT_TYPE", "InheritedObjectType"}};

    private AuditHost() { }

    /** The described event-log records (events.ldif), each as attribute to values, in file order. */
    static List<Map<String, List<String>>> events() {
        List<Map<String, List<String>>> all = new ArrayList<>();
        String dir = System.getProperty("nativehost.org");
        Path f = dir == null ? null : Paths.get(dir, "events.ldif");
        if (f == null || !Files.isRegularFile(f)) return all;
        try {
            Map<String, List<String>> o = null;
            for (String line : Files.readAllLines(f)) {
                int i = line.indexOf(':');
                if (line.isBlank() || line.startsWith("#") || i < 0) {
                    o = line.isBlank() ? null : o;
                    continue;
                }
                if (o == null) all.add(o = new HashMap<>());
                o.computeIfAbsent(line.substring(0, i).trim(), k -> new ArrayList<>()).add(line.substring(i + 1).trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return all;
    }

    /** readEventLog / readAdvancedEventLog: hands the log's new events to the callbacks; answers the new read position. */
    static Hashtable<String, Object> readEventLog(Properties log, Properties server, List<?> handlers) {
        return readEventLog(log, server, null, handlers);
    }

    /** registerWatcher: a daemon thread that hands each log's new events on as they are described, until the controller terminates. */
    static void watch(List<?> logs, Properties server, Object controller, List<?> handlers) {
        List<Properties> at = new ArrayList<>();
        for (Object l : logs) at.add((Properties) ((Properties) l).clone());
        Thread t = new Thread(() -> {
            try {
                while (!(Boolean) controller.getClass().getMethod("terminate").invoke(controller)) {
                    for (Properties log : at) {
                        Hashtable<String, Object> status = readEventLog(log, server, null, handlers);
                        if (status.isEmpty()) continue;
                        log.put("RECORD_NUMBER", status.get("RECORD_NUMBER"));
                        Hashtable<String, Object> last = new Hashtable<>();
                        last.put("LOG_NAME", log.getProperty("LOG_NAME"));
                        last.put("TIME_GENERATED", status.get("LAST_ENTRY_READ_TIME").toString());
                        controller.getClass().getMethod("updateLastEvent", Object.class).invoke(controller, last);
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException | ReflectiveOperationException e) {
                // the watch ends
            }
        }, "event-watcher");
        t.setDaemon(true);
        t.start();
    }

    /** Admin audit-log settings changed by Set-AdminAuditLogConfig. */
    private static final Map<String, String> ADMIN_AUDIT = new HashMap<>();

    /** Get-AdminAuditLogConfig: the asked columns of the organization's admin audit-log settings. */
    static Hashtable<String, String> adminAuditLogConfig(String[] columns) {
        Hashtable<String, String> r = new Hashtable<>();
        List<Properties> org = NativeHost.objects("msExchOrganizationContainer");
        Map<String, String> defaults = Map.of("AdminAuditLogEnabled", "False", "AdminAuditLogCmdlets", "*", "AdminAuditLogParameters", "*", "AdminAuditLogAgeLimit", "90.00:00:00");
        if (org.isEmpty()) return r;
        synchronized (ADMIN_AUDIT) {
            for (String c : columns) {
                String v = ADMIN_AUDIT.getOrDefault(c, org.get(0).getProperty(c, defaults.get(c)));
                if (v != null) r.put(c, v);
            }
        }
        return r;
    }

    /** Set-AdminAuditLogConfig -Name value ...: keeps the values given ("1" enables). */
    static String setAdminAuditLogConfig(String command) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\w+)\\s+(\\S+)").matcher(command);
        synchronized (ADMIN_AUDIT) {
            while (m.find()) ADMIN_AUDIT.put(m.group(1), m.group(1).equals("AdminAuditLogEnabled") ? String.valueOf(m.group(2).equals("1") || m.group(2).equalsIgnoreCase("$true") || m.group(2).equalsIgnoreCase("true")) : m.group(2));
        }
        return "true";
    }

    /** Search-MailboxAuditLog for the audited mailboxes (UPNs, lower case, beside their last identities). */
    static Hashtable<String, Hashtable<String, String>> searchMailboxLogs(Properties credentials, String[] identities, String[] columns, List<?> upns, List<?> handlers) {
        Hashtable<String, Hashtable<String, String>> r = new Hashtable<>();
        List<Map<String, List<String>>> all = events();
        for (int m = 0; m < upns.size(); m++) {
            String upn = String.valueOf(upns.get(m));
            long from = identities != null && m < identities.length && identities[m] != null && identities[m].matches("\\d+") ? Long.parseLong(identities[m]) : 0;
            long last = from;
            for (int n = 0; n < all.size(); n++) {
                Map<String, List<String>> e = all.get(n);
                long record = e.containsKey("record") ? Long.parseLong(first(e, "record")) : n + 1;
                if (!first(e, "mailbox").equalsIgnoreCase(upn) || record <= from) continue;
                Hashtable<String, Object> entry = new Hashtable<>();
                for (String c : columns) if (e.containsKey(c)) entry.put(c, String.join("\n", e.get(c)));
                entry.put("MailboxOwnerUPN", upn);
                hand(entry, e, credentials, handlers);
                last = Math.max(last, record);
            }
            Hashtable<String, String> done = new Hashtable<>();
            done.put("LAST_IDENTITY", String.valueOf(last));
            done.put("COLLECTION_TIME", String.valueOf(System.currentTimeMillis()));
            r.put(upn, done);
        }
        return r;
    }

    /** Hands an audit-log entry, with its time and organization, to each callback's update. */
    private static void hand(Hashtable<String, Object> entry, Map<String, List<String>> e, Properties credentials, List<?> handlers) {
        entry.put("TIME_GENERATED", String.valueOf(Long.parseLong(first(e, "time")) * 1000));
        if (credentials.get("ORG_ID") != null) entry.put("ORG_ID", credentials.get("ORG_ID").toString());
        for (Object h : handlers) {
            try {
                h.getClass().getMethod("update", Object.class).invoke(h, new Hashtable<>(entry));
            } catch (ReflectiveOperationException x) {
                throw new IllegalStateException(x);
            }
        }
    }

    /** Search-AdminAuditLog for the organization of the credentials (identities[0]: its last identity). */
    static Hashtable<String, String> searchAdminAuditLogs(Properties credentials, String[] identities, String[] columns, List<?> handlers) {
        long from = identities != null && identities.length > 0 && identities[0] != null && identities[0].matches("\\d+") ? Long.parseLong(identities[0]) : 0, last = from;
        List<Map<String, List<String>>> all = events();
        for (int n = 0; n < all.size(); n++) {
            Map<String, List<String>> e = all.get(n);
            long record = e.containsKey("record") ? Long.parseLong(first(e, "record")) : n + 1;
            if (!e.containsKey("CmdletName") || record <= from) continue;
            Hashtable<String, Object> entry = new Hashtable<>();
            for (String c : columns) if (e.containsKey(c)) entry.put(c, first(e, c));
            entry.putIfAbsent("Succeeded", "True");
            entry.put("RunDate", java.time.Instant.ofEpochSecond(Long.parseLong(first(e, "time"))).toString());
            entry.put("Identity", String.valueOf(record));
            List<String> names = new ArrayList<>(), values = new ArrayList<>();
            for (String p : e.getOrDefault("CmdletParameters", List.of())) {
                names.add(p.substring(0, Math.max(p.indexOf('='), 0)));
                values.add(p.substring(p.indexOf('=') + 1));
            }
            entry.put("Name", String.join(" ,", names));
            entry.put("Value", String.join(" ,", values));
            hand(entry, e, credentials, handlers);
            last = Math.max(last, record);
        }
        Hashtable<String, String> r = new Hashtable<>();
        r.put("IS_SUCCESS", "true");
        r.put("LAST_IDENTITY", String.valueOf(last));
        r.put("COLLECTION_TIME", String.valueOf(System.currentTimeMillis()));
        return r;
    }

    /** GetEventData: the same for the machine's log, events of the given ids only. */
    static Hashtable<String, Object> eventData(Properties server, String machine, String log, long record, int[] ids, List<?> handlers) {
        Properties p = new Properties();
        p.put("MACHINE_NAME", machine);
        p.put("LOG_NAME", log);
        p.put("RECORD_NUMBER", record);
        return readEventLog(p, server, ids, handlers);
    }

    private static Hashtable<String, Object> readEventLog(Properties log, Properties server, int[] ids, List<?> handlers) {
        Hashtable<String, Object> status = new Hashtable<>();
        String machine = log.getProperty("MACHINE_NAME", "").toLowerCase();
        long from = log.get("RECORD_NUMBER") == null ? 0 : Long.parseLong(log.get("RECORD_NUMBER").toString());
        List<Map<String, List<String>>> all = events();
        for (int n = 0; n < all.size(); n++) {
            Map<String, List<String>> e = all.get(n);
            String m = first(e, "machine").toLowerCase();
            long record = e.containsKey("record") ? Long.parseLong(first(e, "record")) : n + 1;
            if (!(m.equals(machine) || m.startsWith(machine + ".") || machine.startsWith(m + ".")) || !first(e, "log").equalsIgnoreCase(log.getProperty("LOG_NAME"))
                    || record <= from || (ids != null && java.util.Arrays.stream(ids).noneMatch(i -> String.valueOf(i).equals(first(e, "eventId"))))) continue;
            Hashtable<String, Object> ev = new Hashtable<>();
            e.forEach((k, v) -> ev.put(k, String.join("\n", v)));
            for (String k : new String[] {"machine", "log", "eventId", "time", "record", "message"}) ev.remove(k);
            ev.put("EVENT_ID", Integer.valueOf(first(e, "eventId")));
            ev.put("TIME_GENERATED", first(e, "time"));
            ev.put("RECORD_ID", record);
            ev.put("Message", String.join("\n", e.getOrDefault("message", List.of())));
            ev.put("MACHINE_NAME", log.getProperty("MACHINE_NAME"));
            ev.put("LOG_NAME", log.getProperty("LOG_NAME"));
            for (String k : new String[] {"ORG_ID", "SERVER_ID", "SERVER_TYPE"}) if (server.get(k) != null) ev.put(k, server.get(k));
            for (Object h : handlers) {
                try {
                    h.getClass().getMethod("update", Object.class).invoke(h, new Hashtable<>(ev));
                } catch (ReflectiveOperationException x) {
                    throw new IllegalStateException(x);
                }
            }
            status.put("RECORD_NUMBER", record);
            status.put("LAST_ENTRY_READ_TIME", Integer.valueOf(first(e, "time")));
        }
        return status;
    }

    private static String first(Map<String, List<String>> e, String k) {
        return e.containsKey(k) ? e.get(k).get(0) : "";
    }

    /** manageSystemACL: applies each entry's OPERATION (add or delete) for each trustee; per trustee SID, ACL_ID to "0" (done). */
    static ArrayList<Hashtable<String, Properties>> manageSystemACL(List<?> aces, List<?> trustees, String path) {
        ArrayList<Hashtable<String, Properties>> r = new ArrayList<>();
        synchronized (SACL) {
            List<Hashtable<String, Object>> sacl = SACL.computeIfAbsent(String.valueOf(path).toLowerCase(), k -> new ArrayList<>());
            for (Object t : trustees) {
                Properties done = new Properties();
                for (Object o : aces) {
                    Map<?, ?> a = (Map<?, ?>) o;
                    Hashtable<String, Object> e = new Hashtable<>();
                    for (String[] c : ACE) if (a.get(c[0]) != null) e.put(c[1], a.get(c[0]));
                    e.put("Trustee", "S-1-1-0".equals(t) ? "Everyone" : String.valueOf(t));
                    sacl.remove(e);
                    if (!"delete".equalsIgnoreCase(String.valueOf(a.get("OPERATION")))) sacl.add(e);
                    done.put(a.get("ACL_ID"), "0");
                }
                Hashtable<String, Properties> h = new Hashtable<>();
                h.put(String.valueOf(t), done);
                r.add(h);
            }
        }
        return r;
    }

    /** getSACL: the entries the path holds. */
    static ArrayList<Hashtable<String, Object>> sacl(String path) {
        synchronized (SACL) {
            return new ArrayList<>(SACL.getOrDefault(String.valueOf(path).toLowerCase(), List.of()));
        }
    }

    /** The described domain controllers, as getDomainControllers answers them. */
    static List<Properties> domainControllers() {
        List<Properties> r = new ArrayList<>();
        for (Properties c : NativeHost.objects("computer")) {
            long uac = Long.parseLong(c.getProperty("userAccountControl", "0"));
            if ((uac & 8192) == 0 && !c.getProperty("distinguishedName").toUpperCase().contains(",OU=DOMAIN CONTROLLERS,")) continue;
            Properties p = new Properties();
            p.put("name", c.getProperty("cn", ""));
            p.put("dnshostname", c.getProperty("dNSHostName", c.getProperty("cn", "")));
            p.put("distinguishedName", c.getProperty("distinguishedName"));
            r.add(p);
        }
        return r;
    }

    /** The described domain of DEFAULT_NAMING_CONTEXT / DOMAIN_NAME in the domain details, or null. */
    private static Properties domain(Properties details) {
        String dn = details.getProperty("DEFAULT_NAMING_CONTEXT"), name = details.getProperty("DOMAIN_NAME");
        for (Properties d : NativeHost.objects("domainDNS")) {
            String ddn = d.getProperty("distinguishedName");
            if (ddn.equalsIgnoreCase(dn) || ddn.replaceAll("(?i)\\s*DC=", "").replace(',', '.').equalsIgnoreCase(name)) return d;
        }
        return null;
    }

    /** getPolicyStatus: PUT, RECONFIGURE and UNCONFIGURE change the domain's policy; every operation answers it. */
    static Hashtable<String, String> policyStatus(Properties details, String operation) {
        Hashtable<String, String> r = new Hashtable<>();
        Properties d = domain(details);
        if (d == null) return r;
        String key = d.getProperty("distinguishedName").toLowerCase();
        synchronized (SET) {
            if (operation.equals("PUT") || operation.equals("RECONFIGURE")) SET.put(key, 3);
            else if (operation.equals("UNCONFIGURE")) SET.put(key, 0);
            StringBuilder s = new StringBuilder();
            for (String p : POLICIES) {
                Integer v = SET.get(key);
                s.append(s.length() == 0 ? "" : "%").append(p).append('=').append(v != null ? v.toString() : d.getProperty(p, "0"));
            }
            r.put("policyStatusKey", s.toString());
            r.put("AdvpolicyStatusKey", "");
        }
        return r;
    }
}
