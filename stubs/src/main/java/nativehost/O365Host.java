// Stand-in for the Office 365 hosts behind the module's PowerShell native libraries (Exchange Online, MSOnline and
// Azure AD PowerShell; NativeHost hands the calls on): answers the cmdlet calls from the tenants described in the files
// o365tenant.json and o365tenant-<name>.json (one tenant each, all answering at once) of the folder named by the system
// property "nativehost.org"; a call is answered by the tenant of its admin's domain. Format of each (JSON):
//   { "admin": "admin@contoso.onmicrosoft.com", "password": "...",        sign-in: only these credentials open a session
//     "passwordValidityDays": 90,                                         password policy of the tenant's users
//     "licenses": [ { "AccountSkuId": "contoso:ENTERPRISEPACK", "ActiveUnits": 25, "services": ["EXCHANGE_S_ENTERPRISE"] } ],
//     "users": [ { "UserPrincipalName": "...", "DisplayName": "...", "FirstName": "...", "LastName": "...",
//                  "Licenses": ["contoso:ENTERPRISEPACK"], "LastPasswordChangeTimestamp": "2026-10-01T00:00:00",
//                  "PasswordNeverExpires": false, "Manager": "boss@...",
//                  "mailbox": { "Alias": "...", "PrimarySmtpAddress": "...", "TotalItemSize": 1048576, "ItemCount": 12,
//                               "archive": { "TotalItemSize": 2097152, "ItemCount": 5 },   its archive (ArchiveState Local)
//                               "devices": [ { "DeviceType": "iPhone", "DeviceID": "...", "DeviceModel": "...", "DeviceOS": "..." } ] } } ],
//     "auditLog": [ { "CreationDate": "2026-12-01T10:00:00", "UserIds": "...", "Operations": "...", "RecordType": "...",
//                     "AuditData": { ... } } ],        Search-UnifiedAuditLog answers those within -StartDate/-EndDate
//                                                       and of the -Operations / -RecordType given
//     "mailTraffic": [ { "Date": "2026-12-01T00:00:00", "Domain": "contoso.com", "Direction": "Inbound",
//                        "EventType": "GoodMail", "MessageCount": 12 } ] }   Get-MailTrafficReport answers them
// Any other property of a user, mailbox, licence or audit entry is answered as given. A user with "mailbox" has one.
// Records (Properties) carry the asked properties (all when none are asked), as text; ids (ObjectId, ExchangeGuid, LegacyExchangeDN) are derived from
// the names unless given. A command is answered by the first cmdlet it names that the tenant has records for; other
// cmdlets (Set-, New-, ...) succeed with no records, but Enable-Mailbox -Archive (a management task) turns the named
// mailbox's archive on in its file. Get-MailboxStatistics [-Archive] and Get-MobileDeviceStatistics of the mailboxes named by
// their LegacyExchangeDN (perMailbox) answer their size and item count, their "archive" and their "devices". Without a file, NativeHost answers as a reachable empty tenant.
// A described tenant also starts nativehost.AzureHost, its sign-in service and Azure AD Graph.
package nativehost;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class O365Host {
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    private O365Host() { }

    /** The described tenants (o365tenant.json and each o365tenant-<name>.json of the folder), read afresh; empty without a description. */
    static List<JSONObject> tenants() {
        List<JSONObject> out = new ArrayList<>();
        for (Path f : files()) out.add(read(f));
        return out;
    }

    private static List<Path> files() {
        List<Path> out = new ArrayList<>();
        String dir = System.getProperty("nativehost.org");
        if (dir == null || !Files.isDirectory(Paths.get(dir))) return out;
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get(dir))) {
            files.filter(f -> f.getFileName().toString().matches("o365tenant(-.+)?\\.json")).sorted().forEach(out::add);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!out.isEmpty()) AzureHost.start();
        return out;
    }

    static JSONObject read(Path f) {
        try {
            return new JSONObject(new String(Files.readAllBytes(f), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The description of a user's (admin@domain) or domain name's tenant: the one whose admin has that domain; null when none. */
    static Path file(String user) {
        String domain = user == null ? "" : user.substring(user.indexOf('@') + 1);
        for (Path f : files()) {
            String admin = read(f).optString("admin");
            if (admin.substring(admin.indexOf('@') + 1).equalsIgnoreCase(domain)) return f;
        }
        return null;
    }

    /** The described tenant of a user (admin@domain) or domain name; null when none. */
    static JSONObject tenant(String user) {
        Path f = file(user);
        return f == null ? null : read(f);
    }

    /** True when the credentials are the described admin's (or nothing is described); else the error is put in ne. */
    static boolean signIn(Properties creds, Object ne) {
        JSONObject t = creds == null ? null : tenant(creds.getProperty("USER_NAME"));
        if (tenants().isEmpty() || (t != null && t.optString("admin").equalsIgnoreCase(creds.getProperty("USER_NAME"))
                && t.optString("password").equals(creds.getProperty("PASSWORD")))) return true;
        error(ne, "AADSTS50126: Error validating credentials due to invalid username or password.");
        return false;
    }

    static void error(Object ne, String message) {
        NativeHost.error(ne, "POWERSHELL", "AuthenticationFailed", "O365", "Connect", message);
    }

    /** The records a command answers, each holding the asked properties. */
    static List<Properties> run(String command, String[] asked, Properties creds, Object ne) {
        List<Properties> out = new ArrayList<>();
        if (tenants().isEmpty() || !signIn(creds, ne)) return out;
        JSONObject t = tenant(creds.getProperty("USER_NAME"));
        for (JSONObject r : records(t, command)) out.add(answer(r, asked));
        return out;
    }

    private static Properties answer(JSONObject r, String[] asked) {
        Properties h = new Properties();
        if (asked == null || asked.length == 0) {
            for (String k : r.keySet()) h.put(k, text(r.get(k)));
        } else {
            for (String a : asked) {
                String k = key(r, a.trim());
                if (k != null && !r.isNull(k)) h.put(a.trim(), text(r.get(k)));
            }
        }
        return h;
    }

    /**
     * The per-mailbox statistics calls of the mailboxes named by LegacyExchangeDN, one updateData per record: "MailboxSize"
     * (Get-MailboxStatistics: DisplayName, TotalItemSize, ItemCount, LegacyDN), "Archive" (-Archive, of a mailbox with an
     * "archive": its DisplayName, TotalItemSize, ItemCount, MailboxGuid, LegacyDN) or "Device" (Get-MobileDeviceStatistics: each
     * of its "devices", with Guid and Identity ".../<mailbox name>/ExchangeActiveSyncDevices/<type>§<id>" unless given).
     */
    static void perMailbox(String[] dns, String kind, String[] asked, Properties creds, Object ne, Object listener) {
        if (tenants().isEmpty() || !signIn(creds, ne)) return;
        JSONObject t = tenant(creds.getProperty("USER_NAME"));
        JSONArray users = t.getJSONArray("users");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject mbx : records(t, "mailboxes", "")) {
            if (dns == null || !java.util.Arrays.asList(dns).contains(mbx.getString("LegacyExchangeDN"))) continue;
            String upn = mbx.getString("UserPrincipalName"), name = mbx.getString("DisplayName");
            JSONObject m = null;
            for (int i = 0; i < users.length(); i++) if (upn.equals(users.getJSONObject(i).optString("UserPrincipalName"))) m = users.getJSONObject(i).getJSONObject("mailbox");
            mbx.put("LegacyDN", mbx.get("LegacyExchangeDN"));
            if (kind.equals("MailboxSize")) out.add(mbx);
            JSONObject a = m.optJSONObject("archive");
            if (kind.equals("Archive") && a != null) {
                JSONObject r = new JSONObject(a.toMap()).put("LegacyDN", mbx.get("LegacyDN"));
                r.put("DisplayName", a.optString("DisplayName", "In-Place Archive - " + name));
                r.put("MailboxGuid", a.optString("MailboxGuid", UUID.nameUUIDFromBytes(("archive:" + upn).getBytes()).toString()));
                if (a.has("TotalItemSize")) r.put("TotalItemSize", size(a.getLong("TotalItemSize")));
                out.add(r);
            }
            JSONArray d = m.optJSONArray("devices");
            for (int i = 0; kind.equals("Device") && d != null && i < d.length(); i++) {
                JSONObject r = new JSONObject(d.getJSONObject(i).toMap());
                String id = r.optString("DeviceType") + "\u00a7" + r.optString("DeviceID");
                r.put("Guid", r.optString("Guid", UUID.nameUUIDFromBytes(("device:" + upn + id).getBytes()).toString()));
                r.put("Identity", r.optString("Identity", t.optString("admin").substring(t.optString("admin").indexOf('@') + 1) + "/" + name + "/ExchangeActiveSyncDevices/" + id));
                out.add(r);
            }
        }
        try {
            Method update = listener.getClass().getMethod("updateData", Object.class);
            for (JSONObject r : out) update.invoke(listener, answer(r, asked));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The records as the listener of an asynchronous call receives them, one updateData per record. */
    static void runAsync(String command, String[] asked, Properties creds, Object ne, Object listener) {
        try {
            Method update = listener.getClass().getMethod("updateData", Object.class);
            for (Properties h : run(command, asked, creds, ne)) update.invoke(listener, h);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A management task's cmdlet for one object: Enable-Mailbox -Archive on the mailbox of the -Identity given (its user's
     * UserPrincipalName, or the mailbox's PrimarySmtpAddress or Alias) turns its archive on in the description
     * (ArchiveStatus Active, ArchiveState HostedProvisioned), so later answers show it; the answer holds the identity and the
     * asked properties of the mailbox. An unknown identity is the cmdlet's error; other cmdlets succeed with an empty answer.
     */
    static synchronized Hashtable<String, String> runOne(String command, String[] asked, Properties creds, Object ne) {
        Hashtable<String, String> out = new Hashtable<>();
        Path f = creds == null ? null : file(creds.getProperty("USER_NAME"));
        JSONObject t = f == null ? null : read(f);
        Matcher id = Pattern.compile("(?i)-Identity\\s+'((?:[^']|'')*)'").matcher(command);
        if (t == null || !signIn(creds, ne) || !Pattern.compile("(?i)^\\s*Enable-Mailbox\\b.*-Archive\\b").matcher(command).find() || !id.find()) return out;
        String identity = id.group(1).replace("''", "'");
        JSONArray users = t.optJSONArray("users") == null ? new JSONArray() : t.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i), m = u.optJSONObject("mailbox");
            if (m == null || !(identity.equalsIgnoreCase(u.optString("UserPrincipalName")) || identity.equalsIgnoreCase(m.optString("PrimarySmtpAddress"))
                    || identity.equalsIgnoreCase(m.optString("Alias")))) continue;
            m.put("ArchiveStatus", "Active").put("ArchiveState", "HostedProvisioned");
            try {
                Files.write(f, t.toString(2).getBytes("UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            out.put("Identity", identity);
            for (String a : asked == null ? new String[0] : asked) if (key(m, a) != null) out.put(a, text(m.get(key(m, a))));
            return out;
        }
        NativeHost.error(ne, "POWERSHELL", "ManagementObjectNotFoundException", "O365", "Enable-Mailbox",
            "The operation couldn't be performed because object '" + identity + "' couldn't be found.");
        return out;
    }

    /** The records of a synchronous call: each a JSON text, as the callers parse them. */
    static List<String> runList(String command, String[] asked, Properties creds, Object ne) {
        List<String> out = new ArrayList<>();
        for (Properties h : run(command, asked, creds, ne)) out.add(new JSONObject(h).toString());
        return out;
    }

    private static String text(Object v) {
        return v instanceof JSONArray ? String.join(",", ((JSONArray) v).toList().stream().map(String::valueOf).toArray(String[]::new)) : String.valueOf(v);
    }

    private static String key(JSONObject r, String name) {
        for (String k : r.keySet()) if (k.equalsIgnoreCase(name)) return k;
        return null;
    }

    private static final String[][] CMDLETS = {
        {"Search-UnifiedAuditLog", "audit"}, {"Get-MailboxStatistics", "mailboxes"}, {"Get-EXOMailboxStatistics", "mailboxes"},
        {"Get-EXOMailbox", "mailboxes"}, {"Get-Mailbox", "mailboxes"}, {"Get-Recipient", "mailboxes"},
        {"Get-MsolRoleMember", "admins"}, {"Get-MsolAccountSku", "licenses"}, {"Get-AzureADSubscribedSku", "licenses"},
        {"Get-MsolUser", "users"}, {"Get-AzureADUser", "users"}, {"Get-User", "users"}, {"Get-MsolDomain", "domains"},
        {"Get-AcceptedDomain", "domains"}, {"Get-AdminAuditLogConfig", "auditConfig"}, {"Get-MailTrafficReport", "mailTraffic"}};

    static List<JSONObject> records(JSONObject t, String command) {
        for (String[] c : CMDLETS) {
            if (Pattern.compile("(?i)(^|[^\\w-])" + Pattern.quote(c[0]) + "\\b(?!-)").matcher(command).find()) return records(t, c[1], command);
        }
        return new ArrayList<>();
    }

    private static List<JSONObject> records(JSONObject t, String kind, String command) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = t.optJSONArray("users") == null ? new JSONArray() : t.getJSONArray("users");
        String tenant = t.optString("admin").substring(t.optString("admin").indexOf('@') + 1);
        switch (kind) {
            case "users":
                for (int i = 0; i < users.length(); i++) out.add(user(t, users.getJSONObject(i)));
                break;
            case "mailboxes":
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i), m = u.optJSONObject("mailbox");
                    if (m == null) continue;
                    JSONObject r = new JSONObject(m.toMap());
                    String upn = u.getString("UserPrincipalName");
                    r.put("ExternalDirectoryObjectId", user(t, u).get("ObjectId"));
                    r.put("UserPrincipalName", upn);
                    r.put("DisplayName", u.optString("DisplayName", upn));
                    r.putOpt("Alias", m.optString("Alias", upn.substring(0, upn.indexOf('@'))));
                    r.put("PrimarySmtpAddress", m.optString("PrimarySmtpAddress", upn));
                    r.put("ExchangeGuid", m.optString("ExchangeGuid", UUID.nameUUIDFromBytes(("mailbox:" + upn).getBytes()).toString()));
                    r.put("Guid", r.get("ExchangeGuid"));
                    r.put("LegacyExchangeDN", m.optString("LegacyExchangeDN", "/o=ExchangeLabs/ou=Exchange Administrative Group/cn=Recipients/cn=" + r.getString("Alias")));
                    r.put("RecipientTypeDetails", m.optString("RecipientTypeDetails", "UserMailbox"));
                    if (m.has("TotalItemSize")) r.put("TotalItemSize", size(m.getLong("TotalItemSize")));
                    if (m.has("archive")) r.put("ArchiveState", m.optString("ArchiveState", "Local"));
                    r.remove("archive");
                    r.remove("devices");
                    out.add(r);
                }
                break;
            case "admins":
                out.add(new JSONObject().put("EmailAddress", t.optString("admin")).put("RoleMemberType", "User"));
                break;
            case "licenses":
                JSONArray l = t.optJSONArray("licenses") == null ? new JSONArray() : t.getJSONArray("licenses");
                for (int i = 0; i < l.length(); i++) {
                    JSONObject r = new JSONObject(l.getJSONObject(i).toMap());
                    int used = 0;
                    for (int j = 0; j < users.length(); j++) {
                        JSONArray held = users.getJSONObject(j).optJSONArray("Licenses");
                        if (held != null && held.toList().contains(r.getString("AccountSkuId"))) used++;
                    }
                    r.put("ConsumedUnits", used);
                    r.put("SkuPartNumber", r.getString("AccountSkuId").substring(r.getString("AccountSkuId").indexOf(':') + 1));
                    JSONObject status = new JSONObject();
                    JSONArray services = r.optJSONArray("services");
                    for (int j = 0; services != null && j < services.length(); j++) status.put(services.getString(j), "Success");
                    r.put("ServiceStatus", status.toString());
                    r.remove("services");
                    out.add(r);
                }
                break;
            case "domains":
                out.add(new JSONObject().put("Name", tenant).put("DomainName", tenant).put("DistinguishedName", "DC=" + tenant.replace(".", ",DC=")).put("Status", "Verified").put("Authentication", "Managed").put("IsDefault", true));
                break;
            case "mailTraffic":
                JSONArray m = t.optJSONArray("mailTraffic") == null ? new JSONArray() : t.getJSONArray("mailTraffic");
                for (int i = 0; i < m.length(); i++) out.add(m.getJSONObject(i));
                break;
            case "auditConfig":
                out.add(new JSONObject().put("UnifiedAuditLogIngestionEnabled", t.has("auditLog")));
                break;
            case "audit":
                JSONArray a = t.optJSONArray("auditLog") == null ? new JSONArray() : t.getJSONArray("auditLog");
                Long from = date(command, "StartDate"), to = date(command, "EndDate");
                List<String> operations = values(command, "Operations"), types = values(command, "RecordType");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject r = new JSONObject(a.getJSONObject(i).toMap());
                    long at = millis(r.getString("CreationDate"));
                    if ((from != null && at < from) || (to != null && at > to)) continue;
                    if ((operations != null && !operations.contains(r.optString("Operations").toLowerCase(Locale.ENGLISH)))
                        || (types != null && !types.contains(r.optString("RecordType").toLowerCase(Locale.ENGLISH)))) continue;
                    if (r.has("AuditData")) r.put("AuditData", a.getJSONObject(i).get("AuditData").toString());
                    r.put("Identity", r.optString("Identity", UUID.nameUUIDFromBytes(("audit:" + t.optString("admin") + i + r.getString("CreationDate")).getBytes()).toString()));
                    out.add(r);
                }
                break;
            default:
                break;
        }
        return out;
    }

    /** A user record: the description plus the properties PowerShell computes (ids, licence flag, password expiry). */
    static JSONObject user(JSONObject t, JSONObject u) {
        JSONObject r = new JSONObject(u.toMap());
        r.remove("mailbox");
        String upn = u.getString("UserPrincipalName");
        r.put("ObjectId", u.optString("ObjectId", UUID.nameUUIDFromBytes(("user:" + upn).getBytes()).toString()));
        r.putOpt("GivenName", u.opt("FirstName"));
        r.putOpt("Surname", u.opt("LastName"));
        JSONArray licenses = u.optJSONArray("Licenses");
        r.put("IsLicensed", licenses != null && licenses.length() > 0);
        r.put("SKUAssigned", r.get("IsLicensed"));
        r.put("ExternalDirectoryObjectId", r.get("ObjectId"));
        r.put("Licenses", licenses == null ? new JSONArray() : licenses);
        if (u.has("LastPasswordChangeTimestamp") && !u.optBoolean("PasswordNeverExpires") && t.has("passwordValidityDays")) {
            long changed = millis(u.getString("LastPasswordChangeTimestamp"));
            r.put("PasswordExpirationDate", new SimpleDateFormat(ISO, Locale.ENGLISH).format(new Date(changed + t.getLong("passwordValidityDays") * 86400000L)));
        }
        return r;
    }

    /** PowerShell's size text: "1.5 MB (1,572,864 bytes)". */
    private static String size(long bytes) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = 0;
        while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
        return String.format(Locale.ENGLISH, "%.2f %s (%,d bytes)", v, units[u], bytes);
    }

    private static long millis(String date) {
        try {
            return new SimpleDateFormat(ISO, Locale.ENGLISH).parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("o365tenant.json: a date is written " + ISO + ": " + date, e);
        }
    }

    /** The values of a list parameter (-Operations a,'b'), lower case, or null when the command has none. */
    private static List<String> values(String command, String name) {
        Matcher m = Pattern.compile("(?i)-" + name + "\\s+((?:'[^']*'|[\\w.]+)(?:\\s*,\\s*(?:'[^']*'|[\\w.]+))*)").matcher(command);
        if (!m.find()) return null;
        List<String> out = new ArrayList<>();
        for (String v : m.group(1).split(",")) out.add(v.trim().replace("'", "").toLowerCase(Locale.ENGLISH));
        return out;
    }

    /** The -StartDate / -EndDate of a command ([DateTime]'MM/dd/yyyy HH:mm:ss a' as the module writes them), or null. */
    private static Long date(String command, String name) {
        Matcher m = Pattern.compile("(?i)-" + name + "\\s*\\(?\\s*(?:\\[DateTime\\])?\\s*['\"]([^'\"]+)['\"]").matcher(command);
        if (!m.find()) return null;
        for (String f : new String[] {"MM/dd/yyyy HH:mm:ss a", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", ISO}) {
            try {
                return new SimpleDateFormat(f, Locale.ENGLISH).parse(m.group(1)).getTime();
            } catch (java.text.ParseException e) {
                // the next form
            }
        }
        return null;
    }

    /** True when a described tenant has a mailbox of this address (its user's UserPrincipalName or the mailbox's PrimarySmtpAddress). */
    static boolean hasMailbox(String address) {
        for (JSONObject t : tenants()) {
            JSONArray users = t.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i), m = u.optJSONObject("mailbox");
                if (m != null && (u.optString("UserPrincipalName").equalsIgnoreCase(address) || m.optString("PrimarySmtpAddress").equalsIgnoreCase(address))) return true;
            }
        }
        return false;
    }
}
