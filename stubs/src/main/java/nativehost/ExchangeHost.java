// Stand-in for the Exchange servers and Active Directory behind the program's native libraries (the gathering calls of
// CalvoDexExDataGathering, PowerShellCollector, CalvoDexExLogGathering, CalvoDexExPrivilegeCheck and the registry reads of
// CalvoDexExDLLVersionCheck), answering from the organization NativeHost reads from <nativehost.org>/directory.ldif.
// NativeHost hands these calls on to this class. What each described attribute feeds:
// - msExchExchangeServer serialNumber: the server version. The directory form "Version 15.1 (Build 30225.42)" is passed on
//   as the native library passed it, "15.1" (major.minor), which Server reads for roles, log paths and providers.
// - msExchPowerShellVirtualDirectory, msExchWebServicesVirtualDirectory, msExchMobileVirtualDirectory,
//   msExchRpcHttpVirtualDirectory under a server's DN (msExchInternalHostName, ...): its remote PowerShell, EWS, ActiveSync
//   and RPC addresses.
// - msExchExchangeServer ipHostNumber: the server's IP address, as the native gathering resolved its name (Servers.SERVER_IP).
// - msExchExchangeServer volume ("<drive> <size bytes> <free bytes>", repeatable, e.g. "c: 107374182400 53687091200"): its
//   disks, whose sizes and free space Get-WmiObject Win32_LogicalDisk sums over the drives asked (the server volume sizes).
// - computer dNSHostName / cn: the domain controllers a global catalog may be named by ("localhost", this machine's name
//   and the GC NativeHost.getGC answers are always accepted). validateOrg answers no organization GUID for another name,
//   and no answer for credentials whose DOMAIN_NAME is no described domainDNS (when domains are described) or whose
//   PASSWORD differs from the userPassword of the described user of that sAMAccountName.
// - organizationalUnit: getAllOUs (name, distinguishedName, objectGUID, canonicalName; canonicalName is made from the DN
//   when not described, for every synced object too; a synced object's name, when not described, is its RDN value).
// - group member: the "distmembers" sync; the groups checkPrivileges and getGroupMembersForUser answer for a user (none
//   when the credentials' PASSWORD differs from the described userPassword of their user).
// - any attribute an LDAP custom attribute of the settings page names (e.g. extensionAttribute6): on a user with homeMDB, the
//   "mailboxcustomattribute" sync; on a group, the "distgroupscustomattribute" sync (their custom columns of the mailbox and group reports).
// - user homeMDB (a mailbox): the mailbox statistics of the server owning that database (msExchOwningServer of the
//   msExchPrivateMDB, else the cn at the end of msExchHomeServerName): displayName, legacyExchangeDN, msExchMailboxGuid
//   (else objectGUID), totalItemSize (bytes), itemCount, lastLogonTimestamp (AD file time), lastLoggedOnUserAccount.
// - user mailboxPermission ("DOMAIN\name:Right1,Right2", repeatable, e.g. "CORP\bob:FullAccess"): the mailbox's permissions, keyed by its
//   canonicalName as the shell's Identity; its FullAccess accounts with a numeric objectSid are also the allow ACEs (mask 1) of
//   the msExchMailboxSecurityDescriptor the "Basic Mailbox Permission" AD permission sync gives each mailbox when none is described.
// - user mailboxFolderPermission ("<folder>:DOMAIN\name:Right1,Right2", repeatable, e.g. "Calendar:CORP\bob:Reviewer"): the
//   permissions on the mailbox's folders, as Get-MailboxFolderPermission lists them for the "Mailbox Folder Permissions" custom report.
// - group sendAsPermission ("DOMAIN\name", the domain's NetBIOS name, repeatable, e.g. "CORP\bob"): the accounts with Send-As on
//   the group (Get-ADPermission; the "Distribution Group Permission" task stores them in DistributionGroups.SEND_AS as name@domain,
//   listed by the "Distribution Group Members" report); user sendAsPermission (the same form): the accounts with Send-As on the
//   mailbox, by their objectSid (the "Basic Mailbox Permission" task: its AD permission sync gives each mailbox this nTSecurityDescriptor
//   when none is described, and the native Send-As read answers them; MailboxAdPermission, listed by the "Mailbox Permissions" report).
// - whenCreated / whenChanged (directory time, e.g. 20240102030405.0Z): the creation and change times the sync reports.
// - user department: the "department" sync; user or contact with mail and no homeMDB: the "mailusercontact" sync.
// - publicFolder: folder statistics (on the servers holding a replica of it): cn (Name), folderPath ("\Top\Sub"), entryID (else objectGUID), totalItemSize
//   (bytes), itemCount, whenChanged (directory time).
// - publicFolder replica (repeatable, the cn of a msExchPublicMDB, e.g. "PF2"): its replicas as Get-PublicFolder lists them
//   (the replica gathering of the PowerShell-gathered public folder servers; the "Public Folder Replicas" report names the
//   server owning each database: its msExchOwningServer, else the server whose DN ends the database's).
// - publicFolder pfAdminPermission / pfClientPermission ("DOMAIN\name:Right1,Right2", repeatable, e.g. "CORP\bob:ModifyPublicFolderACL",
//   "CORP\ann:ReadItems,CreateItems"; rights as PFAdminRights / PFClientRights name them): the folder's administrative and client
//   permissions, answered by Get-PublicFolderAdministrativePermission / Get-PublicFolderClientPermission on the servers holding
//   a replica of it (the "Public Folder Administrative/Client Permissions" reports).
// - message (objectClass) under a publicFolder's DN: an item of that public folder, for the MAPI public folder content
//   search (the same attributes as a mailbox's message: internetMessageId, subject, from, to, body, messageSize (KB),
//   dateTimeReceived, messageClass, attachmentName/attachmentSize).
// - msExchMailboxRecipientTemplate, msExchRecipientPolicy, msExchELCFolder (retention tags), msExchELCContentSettings:
//   the retention policies getRetentionPolicies answers (objectGUID, name, canonicalName, msExchVersion, modifyTimeStamp and
//   createTimeStamp (file time), msExchELCFolderLink (repeatable), and the msExchELC* settings the program reads).
// - disconnectedMailbox (a mailbox of the store that no user owns any more; no AD object): the disconnected mailboxes
//   Get-MailboxStatistics -server S answers for S (the on-demand "Orphaned Mailboxes" report): displayName,
//   legacyExchangeDN, homeMDB (its database, whose msExchOwningServer is S), totalItemSize (bytes), itemCount,
//   disconnectDate (directory time), disconnectReason (e.g. Disabled), lastLogonTimestamp, lastLoggedOnUserAccount.
// - user inboxRule ("<rule id>:<True|False>:<forward-to address>:<redirect-to address>", an address may be empty,
//   repeatable, e.g. "7:True:bob@corp.local:"): the mailbox's inbox rules (Get-InboxRule; the "Inbox Rules" report).
// - user autoReplyState (e.g. "Enabled", "Scheduled"), startTime and endTime (directory time; both needed, the shell always answers them), externalAudience (e.g. "All"): the
//   mailbox's automatic replies (Get-MailboxAutoReplyConfiguration; the on-demand "Mailbox Automatic Replies" report).
// - user accountExpires (AD file time, 100 ns since 1601): when the mailbox's account expires (getExpirationDate of its domain; the
//   on-demand "Mailbox Account Expiration" report).
// - msExchMobileMailboxPolicy: a mobile mailbox policy (getPolicyDetails; the "Mailbox Policies" report): cn, objectGUID and the
//   attributes MbxPolicy reads (createTimeStamp and modifyTimeStamp as file time, msExchMobileFlags, the age filters
//   msExchMobileMaxEmailAgeFilter and msExchMobileMaxCalendarAgeFilter are needed; msExchMobileMinDevicePasswordLength ...).
// - msExchActiveSyncDevice (under CN=ExchangeActiveSyncDevices,<its user's DN>): a mobile device (Get-ActiveSyncDevice; the
//   "ActiveSync Devices" report): objectGUID and the shell's properties as same-named attributes or msExch + name (msExchDeviceType,
//   msExchDeviceID, msExchDeviceModel, LastSuccessSync ...).
// - user msExchRecipientTypeDetails 16 (a room mailbox; 32, equipment, the same): Get-CalendarProcessing of the mailboxes asked
//   (for a room, the on-demand "Room Mailboxes" report; for equipment, "Equipment Mailboxes"): its settings as attributes of the same names (BookingWindowInDays, MaximumDurationInMinutes, MaximumConflictInstances,
//   ConflictPercentageAllowed as numbers; AutomateProcessing, AllowConflicts, AllowRecurringMeetings, ScheduleOnlyDuringWorkHours,
//   DeleteAttachments, DeleteComments, DeleteSubject, DeleteNonCalendarItems, AddOrganizerToSubject as text, e.g. "AutoAccept",
//   "False"), publicDelegates (repeatable, DNs: its resource delegates), msExchResourceCapacity, l (city) and co (country).
// - room mailbox roomAppointment ("<start>;<end>;<Busy|Tentative|Free>;<organizer>;<subject>;<required attendees>;<optional
//   attendees>", times as directory time, attendees comma-separated, repeatable, e.g. "20240102090000.0Z;20240102100000.0Z;Busy;
//   ann@corp.local;Planning;bob@corp.local;"): the room's calendar, whose appointments within the asked dates getRoomUsage hands
//   the listener (the room usage custom reports).
// - message (objectClass) under a mailbox user's DN: an item of that mailbox, for the EWS content search and the MAPI
//   mailbox content search: objectGUID (its EWS item id), subject, from, to, cc, bcc, body, folderName (else Inbox),
//   dateTimeReceived (directory time), messageSize (KB), isRead, importance, internetMessageId, messageClass (else IPM.Note),
//   attachmentName and attachmentSize (KB; repeatable, in pairs); and for the mailbox migration (syncFolders, migrateItems)
//   the mailbox's folders (Inbox and each folderName) and the items copied to the tenant's mailbox of the mapped address.
// - message folderName (else Inbox) and isRead (TRUE/true, else unread): the EWS unread mails of each folder of a mailbox;
//   folderName and messageSize (KB): the EWS folders of a mailbox (getMailboxFolder: item count and size of each folder);
//   with dateTimeReceived (directory time), the age of message report's rows (getAgeOfMessage, one per message); with from,
//   to, subject, internetMessageId, inReplyTo (the internetMessageId it answers) and dateTimeSent, the mail response time
//   report's rows (getMailRespTime; a message in Sent Items is a sent one); the EWS mailbox content search's rows
//   (searchMailbox: the same attributes as the MAPI one), and under a publicFolder the EWS public folder content search's
//   (searchPublicFolder).
// - <nativehost.org>/registry.txt: the registry of the host the program runs on, lines "<key path>\<value name>=<data>"
//   (e.g. SOFTWARE\Microsoft\PowerShell\3\PowerShellEngine\PowerShellVersion=5.1.14409).
// - registry.txt MAPI values (MapiDependencyHandler): MAPIX, ExchangeServerAdmin Version, ServicePackBuild, DLLPathEx
//   and MailClient by value name under any key (e.g. SOFTWARE\Clients\Mail\ExchangeMAPI\DLLPathEx=C:\Windows\system32\exmapi32.dll);
//   a DLL's file version as a line "<its path>=major.minor.build", matched by file name (e.g. C:\Windows\system32\exmapi32.dll=6.5.8353);
//   a described version answers platform id 2 (Windows NT). Not described: no MAPI installed.
// - <nativehost.org>/logs/<server>/...: the log files of a server (message tracking logs directly in it, IIS logs in
//   W3SVC1/ and the like), listed in the folder the log path names (its last part, else the server's folder) by the
//   search pattern and copied as the log copy asks. IIS failed-request traces (the failed OWA logons) are fr<N>.xml files in
//   the same W3SVC1/ (both IIS log paths end in it), as FailedOWALogTask reads them: root failedRequest (userName, e.g. CORP\ann,
//   url, siteId, appPoolId, triggerStatusCode, activityId), events with TimeCreated SystemTime and Data RemoteAddress,
//   RemotePort, Headers (User-Agent: ...); a file counts from its modification day on.
// - msExchOWAVirtualDirectory under a server's DN (e.g. CN=owa (Default Web Site),CN=HTTP,CN=Protocols,CN=EX1,...; the RDN is
//   its cn, matched as IISHandler searches: "owa (Default Web Site)" for 15.x, "owa*" for 8.x/14.x): msExchMetabasePath
//   (e.g. IIS://ex1.corp.local/W3SVC/1/ROOT/owa) and the IIS settings of its web site (the path before /ROOT): LogType
//   (else 1, logging on), LogExtFileFlags (else 2478031, IIS's default W3C fields), LogFileDirectory (else
//   C:\inetpub\logs\LogFiles; the log path becomes it plus \W3SVC<site number>) and DefaultLogonDomain (else none). setLogType and
//   setLoggingFieldFlags turn on the log type bit and the fields the program needs (198415) for later reads of this run.
//   getOWAMetabasePath, the directory search, fails (a SEVERE "OWA" error, module GetOWAMetabasePath) when the credentials'
//   PASSWORD differs from the described userPassword of their user.
package nativehost;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ExchangeHost {
    private ExchangeHost() { }

    /** A server's properties with its version as the native library gave it: "Version 15.1 (Build ...)" gives "15.1". */
    static Properties server(Properties s) {
        String v = s.getProperty("serialNumber");
        if (v != null) s.put("serialNumber", v.replaceAll("(?i)^\\s*Version\\s+(\\d+\\.\\d+).*$", "$1"));
        return s;
    }

    /** The server's virtual directories (objects under its DN) handed to it as the native gathering did. */
    static void virtualDirectories(Object server, Properties s) throws ReflectiveOperationException {
        String[][] kinds = {{"msExchPowerShellVirtualDirectory", "addConnectionUri"}, {"msExchWebServicesVirtualDirectory", "addEWSUrl"},
            {"msExchMobileVirtualDirectory", "addActiveSyncUrl"}, {"msExchRpcHttpVirtualDirectory", "addRPCVirtualDirectory"}};
        for (String[] k : kinds) {
            for (Properties v : NativeHost.objects(k[0])) {
                if (NativeHost.under(v, s)) server.getClass().getMethod(k[1], Properties.class).invoke(server, v);
            }
        }
    }

    /** The server's address as the native gathering gave it (its name resolved here: the described ipHostNumber). */
    static void address(Object server, Properties s) throws ReflectiveOperationException {
        java.lang.reflect.Field ip = server.getClass().getDeclaredField("ipAddress");
        ip.setAccessible(true);
        if (s.getProperty("ipHostNumber") != null) ip.set(server, s.getProperty("ipHostNumber"));
    }

    /** Get-WmiObject Win32_LogicalDisk on the server: Size and FreeSpace (bytes) summed over its described volumes of the asked drives; empty when none is described. */
    static Hashtable<String, Object> volumeSize(String serverName, String[] drives) {
        Hashtable<String, Object> r = new Hashtable<>();
        long size = 0, free = 0;
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!isClass(o, "msExchExchangeServer") || serverName == null || !serverName.equalsIgnoreCase(first(o, "cn"))) continue;
            for (String v : o.getOrDefault("volume", List.of())) {
                String[] f = v.trim().split("\\s+");
                if (f.length == 3 && drives != null && Stream.of(drives).anyMatch(f[0]::equalsIgnoreCase)) {
                    size += Long.parseLong(f[1]);
                    free += Long.parseLong(f[2]);
                    r.put("Size", String.valueOf(size));
                    r.put("FreeSpace", String.valueOf(free));
                }
            }
        }
        return r;
    }

    static boolean isClass(Map<String, List<String>> o, String c) {
        return o.getOrDefault("objectClass", List.of()).stream().anyMatch(c::equalsIgnoreCase);
    }

    static String first(Map<String, List<String>> o, String a) {
        for (Map.Entry<String, List<String>> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(a) && !e.getValue().isEmpty()) return e.getValue().get(0);
        return null;
    }

    /** The objects a directory sync type reads (null: the type is not answered). */
    static boolean syncs(String type, Map<String, List<String>> o) {
        boolean mailbox = o.containsKey("homeMDB");
        switch (type) {
            case "aduser": return isClass(o, "user");
            case "adgroup": case "distmembers": case "distgroupscustomattribute": return isClass(o, "group");
            case "contact": return isClass(o, "contact");
            case "publicfolder": return isClass(o, "publicFolder");
            case "department": return isClass(o, "user") && o.containsKey("department");
            case "mailusercontact": return (isClass(o, "user") || isClass(o, "contact")) && !mailbox && o.containsKey("mail");
            default: return type.startsWith("mailbox") && isClass(o, "user") && mailbox;
        }
    }

    /** The canonical name AD makes from a DN: CN=Ann,OU=Sales,DC=corp,DC=local gives corp.local/Sales/Ann. */
    static String canonicalName(String dn) {
        List<String> dc = new ArrayList<>(), rest = new ArrayList<>();
        for (String rdn : dn.split("(?<!\\\\),")) {
            String[] kv = rdn.trim().split("=", 2);
            if (kv.length == 2) (kv[0].equalsIgnoreCase("DC") ? dc : rest).add(kv[1]);
        }
        StringBuilder b = new StringBuilder(String.join(".", dc));
        for (int i = rest.size() - 1; i >= 0; i--) b.append('/').append(rest.get(i));
        return b.toString();
    }

    /**
     * A synced object's values in the form the native sync gave them: canonicalName made from the DN when not described,
     * name (AD's RDN value, e.g. "Sales" for CN=Sales,...) when not described, whenCreated and whenChanged in directory time ("20240102030405.0Z") as file time (100 ns since 1601).
     */
    @SuppressWarnings("unchecked")
    static void nativeForms(Properties p, String dn) {
        p.putIfAbsent("canonicalName", new ArrayList<>(List.of(canonicalName(dn))));
        p.putIfAbsent("name", new ArrayList<>(List.of(dn.split("(?<!\\\\),")[0].replaceFirst("^[^=]*=", "").trim())));
        for (String a : new String[] {"whenCreated", "whenChanged"}) {
            List<String> v = (List<String>) p.get(a);
            if (v == null || v.isEmpty() || !v.get(0).matches("\\d{14}.*")) continue;
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                p.put(a, new ArrayList<>(List.of(String.valueOf((f.parse(v.get(0).substring(0, 14)).getTime() + 11644473600000L) * 10000L))));
            } catch (java.text.ParseException e) {
                // left as described
            }
        }
    }

    /** The directory answer of validateOrg for a GC and credentials. */
    static Properties validateOrg(String gc, Properties cred) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        if (dir.isEmpty()) return NativeHost.org();
        if (!isDescribedGC(gc, dir)) return new Properties();
        if (!NativeHost.objects("domainDNS").isEmpty()) {
            Properties d = NativeHost.domain(cred);
            if (d == null) return null;
            String user = cred.getProperty("USER_NAME");
            for (Map<String, List<String>> o : dir) {
                if (isClass(o, "user") && user != null && user.equalsIgnoreCase(first(o, "sAMAccountName")) && NativeHost.dn(o).toLowerCase().endsWith(d.getProperty("distinguishedName").toLowerCase())
                        && first(o, "userPassword") != null && !first(o, "userPassword").equals(cred.getProperty("PASSWORD"))) return null;
            }
        }
        return NativeHost.org();
    }

    static boolean isDescribedGC(String gc, List<Map<String, List<String>>> dir) {
        if (gc == null) return false;
        String host = gc.trim();
        if (host.equalsIgnoreCase(NativeHost.GC)) return true;
        try {
            String me = InetAddress.getLocalHost().getHostName();
            if (host.equalsIgnoreCase(me) || host.equalsIgnoreCase(me.split("\\.")[0])) return true;
        } catch (IOException e) {
            // no local name
        }
        for (Map<String, List<String>> o : dir) {
            if (isClass(o, "computer") && (host.equalsIgnoreCase(first(o, "dNSHostName")) || host.equalsIgnoreCase(first(o, "cn")))) return true;
        }
        return false;
    }

    /** A registry value of this host as described in registry.txt, or null when not described. */
    static String registry(String subKey, String value) {
        String dir = System.getProperty("nativehost.org");
        Path f = dir == null ? null : Paths.get(dir, "registry.txt");
        if (f == null || !Files.isRegularFile(f)) return null;
        String key = (subKey + "\\" + value).toLowerCase();
        try {
            for (String line : Files.readAllLines(f)) {
                int i = line.indexOf('=');
                if (i > 0 && line.substring(0, i).trim().toLowerCase().equals(key)) return line.substring(i + 1).trim();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** The described registry value of that name under any key (the last path part before '='), or null. */
    static String registryValue(String name) {
        String dir = System.getProperty("nativehost.org");
        Path f = dir == null ? null : Paths.get(dir, "registry.txt");
        if (f == null || !Files.isRegularFile(f)) return null;
        try {
            for (String line : Files.readAllLines(f)) {
                int i = line.indexOf('=');
                if (i > 0 && line.substring(0, i).trim().replaceAll("^.*\\\\", "").equalsIgnoreCase(name)) return line.substring(i + 1).trim();
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** The MAPI values MapiDependencyHandler reads, as described in registry.txt (numbers as Integer). */
    static Properties mapiRegistry() {
        Properties p = new Properties();
        for (String n : new String[] {"MAPIX", "ExchangeServerAdmin Version", "ServicePackBuild", "DLLPathEx", "MailClient"}) {
            String v = registryValue(n);
            if (v != null) p.put(n, n.equals("DLLPathEx") || n.equals("MailClient") ? v : Integer.valueOf(v));
        }
        return p;
    }

    /** Part (0 major, 1 minor, 2 build) of a DLL's file version described as "<path>=major.minor.build" (matched by file name); 0 when not described. */
    static int dllVersion(String path, int part) {
        String v = path == null ? null : registryValue(path.replaceAll("^.*[\\\\/]", ""));
        String[] n = v == null ? new String[0] : v.split("\\.");
        return part < n.length ? Integer.parseInt(n[part].trim()) : 0;
    }

    /**
     * searchMailboxContentsNative: the described messages of the asked mailboxes (legacy DNs) that the set keyword filters
     * match (any comma-separated keyword in the subject, body, an attachment's name or extension; an attachment size in KB
     * against the relation), one row per message (per matching attachment when attachment filters are set) in the
     * message file, and per folder the count and size of all its messages in the folder file; tab-separated as populateDB
     * loads them.
     */
    static void mailboxContents(String[] mailboxDNs, boolean subjectFlag, String subjects, boolean bodyFlag, String bodies, boolean nameFlag, String names,
            boolean extFlag, String exts, boolean sizeFlag, String relation, long size, String folderFile, String messageFile) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        StringBuilder messages = new StringBuilder(), folders = new StringBuilder();
        String nl = System.lineSeparator();
        long msgId = 0, folderId = 0;
        for (Map<String, List<String>> u : dir) {
            if (!isClass(u, "user") || mailboxDNs == null || !matches(u, mailboxDNs)) continue;
            Object mailboxId = mailboxId(first(u, "legacyExchangeDN"));
            Map<String, long[]> perFolder = new java.util.LinkedHashMap<>();
            for (Map<String, List<String>> m : dir) {
                if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())) continue;
                String folder = first(m, "folderName") != null ? first(m, "folderName") : "Inbox";
                long kb = Long.parseLong(first(m, "messageSize") == null ? "0" : first(m, "messageSize").trim());
                long[] f = perFolder.computeIfAbsent(folder, k -> new long[2]);
                f[0]++;
                f[1] += kb * 1024;
                if (subjectFlag && !any(first(m, "subject"), subjects) || bodyFlag && !any(first(m, "body"), bodies)) continue;
                List<String> files = m.getOrDefault("attachmentName", List.of()), sizes = m.getOrDefault("attachmentSize", List.of());
                boolean attachmentFilter = nameFlag || extFlag || sizeFlag;
                for (int i = 0; i < (attachmentFilter ? files.size() : 1); i++) {
                    String file = i < files.size() ? files.get(i) : "", ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
                    long fileKb = i < sizes.size() ? Long.parseLong(sizes.get(i).trim()) : 0;
                    if (nameFlag && !any(file, names) || extFlag && !any(ext, exts) || sizeFlag && !compare(fileKb * 1024, relation, size)) continue;
                    String t = directoryTimeMillis(first(m, "dateTimeReceived"));
                    messages.append(String.join("\t", String.valueOf(++msgId), String.valueOf(mailboxId), folder, orEmpty(first(m, "internetMessageId")),
                            orEmpty(first(m, "subject")), orEmpty(first(m, "from")), orEmpty(first(m, "to")), first(m, "messageClass") != null ? first(m, "messageClass") : "IPM.Note", String.valueOf(kb * 1024),
                            t.isEmpty() ? "\\N" : new java.sql.Timestamp(Long.parseLong(t)).toString(), attachmentFilter ? file : "\\N", attachmentFilter ? ext : "\\N",
                            attachmentFilter ? String.valueOf(fileKb * 1024) : "\\N")).append(nl);
                }
            }
            for (Map.Entry<String, long[]> f : perFolder.entrySet()) {
                folders.append(String.join("\t", String.valueOf(++folderId), String.valueOf(mailboxId), f.getKey(), String.valueOf(f.getValue()[0]),
                        String.valueOf(f.getValue()[1]), "\\" + f.getKey())).append(nl);
            }
        }
        try {
            Files.write(Paths.get(messageFile), messages.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            Files.write(Paths.get(folderFile), folders.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    static boolean any(String text, String keywords) {
        for (String k : orEmpty(keywords).split(",")) if (!k.isBlank() && orEmpty(text).toLowerCase().contains(k.trim().toLowerCase())) return true;
        return false;
    }

    static boolean compare(long a, String relation, long b) {
        switch (orEmpty(relation).trim()) {
            case ">": return a > b;
            case "<": return a < b;
            case "!=": return a != b;
            case "<=": return a <= b;
            case ">=": return a >= b;
            default: return a == b;
        }
    }

    /** The program's MAILBOX_ID of a legacy DN, as the native gathering read it from the program's database. */
    static Object mailboxId(String legacyDN) {
        return idOf("SELECT mailbox_id FROM mailbox WHERE lower(legacy_exchange_dn) = lower(?)", legacyDN);
    }

    /** The first id the query finds for the key in the program's database, or \\N (the load's null). */
    static Object idOf(String sql, String key) {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, key);
            java.sql.ResultSet r = s.executeQuery();
            return r.next() ? r.getLong(1) : "\\N";
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The described organizational units as getAllOUs answers them. */
    static List<Properties> ous() {
        List<Properties> r = new ArrayList<>();
        for (Properties p : NativeHost.objects("organizationalUnit")) {
            p.putIfAbsent("name", p.getProperty("ou", p.getProperty("cn", "")));
            p.putIfAbsent("canonicalName", canonicalName(p.getProperty("distinguishedName")));
            r.add(p);
        }
        return r;
    }

    /** The cn of the server a mailbox user lives on. */
    static String serverOf(Map<String, List<String>> user, List<Map<String, List<String>>> dir) {
        String mdb = first(user, "homeMDB");
        for (Map<String, List<String>> o : dir) {
            if (mdb != null && NativeHost.dn(o).equalsIgnoreCase(mdb) && first(o, "msExchOwningServer") != null) {
                for (Map<String, List<String>> s : dir) if (NativeHost.dn(s).equalsIgnoreCase(first(o, "msExchOwningServer"))) return first(s, "cn");
            }
        }
        String home = first(user, "msExchHomeServerName");
        return home == null ? null : home.replaceAll("(?i)^.*cn=", "");
    }

    static String orEmpty(String s) { return s == null ? "" : s; }

    static String bytes(Map<String, List<String>> o) {
        String n = orEmpty(first(o, "totalItemSize")).trim();
        n = n.isEmpty() ? "0" : n;
        return n + " B (" + n + " bytes)";
    }

    /** AD file time (100 ns since 1601) as the shell's millisecond text; "" when not set. */
    static String fileTimeMillis(String ft) {
        return ft == null || ft.isBlank() ? "" : String.valueOf(Long.parseLong(ft.trim()) / 10000L - 11644473600000L);
    }

    /** Directory time ("20240102030405.0Z") as the shell's millisecond text; "" when not set. */
    static String directoryTimeMillis(String t) {
        if (t == null || !t.matches("\\d{14}.*")) return "";
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return String.valueOf(f.parse(t.substring(0, 14)).getTime());
        } catch (java.text.ParseException e) {
            return "";
        }
    }

    static void update(Object listener, Object data) {
        try {
            Class.forName("com.calvodex.erp.server.model.NativeListener").getMethod("updateData", Object.class).invoke(listener, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Get-MailboxStatistics: one row of the asked columns per described mailbox of the server, or of the listed mailboxes. */
    static void mailboxStatistics(String[] columns, Object listener, String serverName, String[] mailboxes) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        for (Map<String, List<String>> o : dir) {
            if (!syncs("mailbox", o)) continue;
            if (mailboxes != null ? !matches(o, mailboxes) : serverName != null && !serverName.equalsIgnoreCase(serverOf(o, dir))) continue;
            Map<String, String> v = new HashMap<>();
            v.put("MailboxGuid", orEmpty(first(o, "msExchMailboxGuid") != null ? first(o, "msExchMailboxGuid") : first(o, "objectGUID")));
            v.put("LegacyDN", orEmpty(first(o, "legacyExchangeDN")));
            v.put("ItemCount", first(o, "itemCount") == null ? "0" : first(o, "itemCount").trim());
            v.put("TotalItemSize", bytes(o));
            v.put("IsArchiveMailbox", "False");
            v.put("DisplayName", orEmpty(first(o, "displayName") != null ? first(o, "displayName") : first(o, "cn")));
            v.put("LastLogonTime", fileTimeMillis(first(o, "lastLogonTimestamp")));
            v.put("LastLoggedOnUserAccount", orEmpty(first(o, "lastLoggedOnUserAccount")));
            v.put("IsMoveDestination", "False");
            Hashtable<String, Object> row = new Hashtable<>();
            for (String c : columns) row.put(c, v.getOrDefault(c, ""));
            update(listener, row);
        }
    }

    static boolean matches(Map<String, List<String>> o, String[] ids) {
        for (String id : ids) {
            for (String a : new String[] {"mail", "legacyExchangeDN", "objectGUID", "msExchMailboxGuid", "sAMAccountName", "userPrincipalName"}) {
                if (id != null && id.equalsIgnoreCase(first(o, a))) return true;
            }
        }
        return false;
    }

    /** Get-MailboxPermission: per asked mailbox (by mail), its described permissions in the rows the listener reads. */
    static void mailboxPermission(String[] emails, String[] ids, Object listener) {
        for (int i = 0; i < emails.length; i++) {
            for (Map<String, List<String>> o : NativeHost.directory()) {
                if (!syncs("mailbox", o) || !matches(o, new String[] {emails[i]})) continue;
                String identity = first(o, "canonicalName") != null ? first(o, "canonicalName") : canonicalName(NativeHost.dn(o));
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, List<String>> e : o.entrySet()) {
                    if (!e.getKey().equalsIgnoreCase("mailboxPermission")) continue;
                    for (String p : e.getValue()) {
                        int c = p.lastIndexOf(':');
                        Map<String, String> row = new HashMap<>();
                        row.put("User", p.substring(0, c).trim());
                        row.put("AccessRights", "{" + p.substring(c + 1).trim() + "}");
                        row.put("IsInherited", "False");
                        row.put("Deny", "False");
                        row.put("Identity", identity);
                        rows.add(row);
                    }
                }
                try {
                    Class.forName("com.calvodex.erp.server.powershell.model.PowerShellNativeListener").getMethod("updateData", Object.class, Object.class, Object.class)
                            .invoke(listener, ids[i], rows, "powershell");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Get-MailboxFolderPermission: per asked mailbox (by mail), its described mailboxFolderPermission entries on the asked folders
     * (all when none are asked), a row each of the asked columns with the suffix "_mbfp" and the mailbox's mail (MailboxName_mbfp).
     */
    static void mailboxFolderPermissions(String[] columns, String[] emails, String[] folders, Object listener) {
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!syncs("mailbox", o) || emails == null || !matches(o, emails)) continue;
            for (String p : o.getOrDefault("mailboxFolderPermission", List.of())) {
                int a = p.indexOf(':'), b = p.lastIndexOf(':');
                Map<String, String> v = Map.of("FolderName", p.substring(0, a).trim(), "User", p.substring(a + 1, b).trim(), "AccessRights", p.substring(b + 1).trim());
                if (folders != null && Stream.of(folders).noneMatch(f -> f.trim().equalsIgnoreCase(v.get("FolderName")))) continue;
                Hashtable<String, Object> row = new Hashtable<>();
                for (String c : columns) row.put(c + "_mbfp", v.getOrDefault(c, ""));
                row.put("MailboxName_mbfp", orEmpty(first(o, "mail")));
                update(listener, row);
            }
        }
    }

    /**
     * getSendAsProperty (Get-ADPermission's Send-As entries): per asked object (by DN, with the program's id), its described
     * sendAsPermission accounts as the rows ("User": "DOMAIN\\name") the listener reads; an object with none answers no rows.
     */
    static void sendAs(String[] dns, String[] ids, Object listener) {
        for (int i = 0; dns != null && i < dns.length; i++) {
            for (Map<String, List<String>> o : NativeHost.directory()) {
                if (!NativeHost.dn(o).equalsIgnoreCase(dns[i])) continue;
                List<Map<String, String>> rows = new ArrayList<>();
                for (String a : o.getOrDefault("sendAsPermission", List.of())) rows.add(new HashMap<>(Map.of("User", a.trim())));
                try {
                    Class.forName("com.calvodex.erp.server.powershell.model.PowerShellNativeListener").getMethod("updateData", Object.class, Object.class, Object.class)
                            .invoke(listener, ids[i], rows, "powershell");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The objectSid of the described user or group named "DOMAIN\\name" (sAMAccountName, in the domain of that NetBIOS name when described), or null. */
    static String sidOf(String account) {
        String[] a = account.trim().split("\\\\", 2);
        String name = a[a.length - 1];
        Properties q = new Properties();
        if (a.length == 2) q.put("DOMAIN_NAME", a[0]);
        Properties d = a.length == 2 ? NativeHost.domain(q) : null;
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if ((isClass(o, "user") || isClass(o, "group")) && name.equalsIgnoreCase(first(o, "sAMAccountName"))
                    && (d == null || NativeHost.dn(o).toLowerCase().endsWith(d.getProperty("distinguishedName").toLowerCase()))) return first(o, "objectSid");
        }
        return null;
    }

    /**
     * The native Send-As read of the mailboxes whose security descriptor changed (MailboxPermissionListener): per asked DN, a
     * MailboxUserPermission (distinguishedName, SendAs: "User:&lt;SID&gt;,IsInherited:False,Deny:False," per described
     * sendAsPermission account, "-1" for none) handed to the listener.
     */
    static void adSendAs(String[] dns, Object listener) {
        try {
            Class<?> mup = Class.forName("com.calvodex.erp.server.gathering.MailboxUserPermission");
            for (String dn : dns == null ? new String[0] : dns) {
                for (Map<String, List<String>> o : NativeHost.directory()) {
                    if (!NativeHost.dn(o).equalsIgnoreCase(dn)) continue;
                    StringBuilder sendAs = new StringBuilder();
                    for (String a : o.getOrDefault("sendAsPermission", List.of())) {
                        if (sidOf(a) != null) sendAs.append("User:").append(sidOf(a)).append(",IsInherited:False,Deny:False,");
                    }
                    Properties p = new Properties();
                    p.put("distinguishedName", NativeHost.dn(o));
                    p.put("SendAs", sendAs.length() == 0 ? "-1" : sendAs.toString());
                    Class.forName("com.calvodex.erp.server.powershell.model.PowerShellNativeListener").getMethod("updateData", Object.class, Object.class, Object.class)
                            .invoke(listener, null, mup.getConstructor(Properties.class).newInstance(p), null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mailbox's msExchMailboxSecurityDescriptor as the permission change sync gives it (hex of the self-relative descriptor): an allow ACE of FullAccess (mask 1) per described FullAccess mailboxPermission account with a numeric objectSid. */
    static String mailboxSecurityDescriptor(Map<String, List<String>> o) {
        java.io.ByteArrayOutputStream aces = new java.io.ByteArrayOutputStream();
        int n = 0;
        for (String p : o.getOrDefault("mailboxPermission", List.of())) {
            String sid = sidOf(p.substring(0, p.lastIndexOf(':')));
            if (sid == null || !sid.matches("S-1-\\d+(-\\d+)+") || !p.substring(p.lastIndexOf(':')).toLowerCase().contains("fullaccess")) continue;
            String[] s = sid.split("-");
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16 + 4 * (s.length - 3)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put((byte) 0).put((byte) 0).putShort((short) b.capacity()).putInt(1).put((byte) 1).put((byte) (s.length - 3));
            b.order(java.nio.ByteOrder.BIG_ENDIAN).putShort((short) 0).putInt((int) Long.parseLong(s[2])).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int i = 3; i < s.length; i++) b.putInt((int) Long.parseLong(s[i]));
            aces.writeBytes(b.array());
            n++;
        }
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(28).order(java.nio.ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 0).putShort((short) 0x8004).putInt(0).putInt(0).putInt(0).putInt(20);
        h.put((byte) 2).put((byte) 0).putShort((short) (8 + aces.size())).putShort((short) n).putShort((short) 0);
        return java.util.HexFormat.of().formatHex(h.array()) + java.util.HexFormat.of().formatHex(aces.toByteArray());
    }

    /** A mailbox's nTSecurityDescriptor as the permission change sync reads it (SDDL): an ACE of the Send-As right for each described sendAsPermission account. */
    static String securityDescriptor(Map<String, List<String>> o) {
        StringBuilder b = new StringBuilder("O:DAG:DAD:");
        for (String a : o.getOrDefault("sendAsPermission", List.of())) if (sidOf(a) != null) b.append("(OA;;CR;ab721a54-1e2f-11d0-9819-00aa0040529b;;").append(sidOf(a)).append(')');
        return b.toString();
    }

    /** Get-PublicFolderStatistics -Server S: one row per described public folder with a replica in a public folder database of S. */
    static void publicFolderStatistics(String serverName, Object listener) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        for (Map<String, List<String>> o : dir) {
            if (!isClass(o, "publicFolder") || o.getOrDefault("replica", List.of()).stream().noneMatch(db -> String.valueOf(serverName).equalsIgnoreCase(publicDatabaseServer(db, dir)))) continue;
            String path = orEmpty(first(o, "folderPath")).replaceAll("^\\\\+", "").replace('\\', ';');
            Hashtable<String, Object> row = new Hashtable<>();
            row.put("Name", orEmpty(first(o, "cn")));
            row.put("FolderPath", path.isEmpty() ? orEmpty(first(o, "cn")) : path);
            row.put("EntryID", orEmpty(first(o, "entryID") != null ? first(o, "entryID") : first(o, "objectGUID")));
            row.put("TotalItemSize", bytes(o));
            row.put("ItemCount", first(o, "itemCount") == null ? "0" : first(o, "itemCount").trim());
            if (!directoryTimeMillis(first(o, "whenChanged")).isEmpty()) row.put("LastModificationTime", directoryTimeMillis(first(o, "whenChanged")));
            update(listener, row);
        }
    }

    /** A public folder's identity as the shell prints it: "\Projects\Q1" for folderPath "\Projects\Q1" (else its cn). */
    static String folderIdentity(Map<String, List<String>> pf) {
        String path = orEmpty(first(pf, "folderPath")).replaceAll("^\\\\+", "");
        return "\\" + (path.isEmpty() ? orEmpty(first(pf, "cn")) : path);
    }

    /** Get-PublicFolder (the replica gathering): one row per described public folder, its replica databases as the shell lists them; ParentPath the folder's own path, as the program reads it. */
    static void publicFolderReplicas(Object listener) {
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!isClass(o, "publicFolder")) continue;
            String identity = folderIdentity(o);
            Hashtable<String, Object> row = new Hashtable<>();
            row.put("Identity", identity);
            row.put("ParentPath", identity);
            row.put("EntryID", orEmpty(first(o, "entryID") != null ? first(o, "entryID") : first(o, "objectGUID")));
            row.put("Replicas", String.join(";", o.getOrDefault("replica", List.of())));
            update(listener, row);
        }
    }

    /**
     * Get-PublicFolderAdministrativePermission (admin) or Get-PublicFolderClientPermission on the server: the described
     * pfAdminPermission or pfClientPermission entries of each public folder with a replica in a public folder database of
     * that server, the admin one a row per right (Identity, User, AccessRights, Deny, IsInherited), the client one a row per
     * entry (clientIdentity, clientUser, clientAccessRights joined by ";"), each with the folder's UniqueID.
     */
    static void publicFolderPermissions(String serverName, boolean admin, Object listener) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        for (Map<String, List<String>> o : dir) {
            if (!isClass(o, "publicFolder") || o.getOrDefault("replica", List.of()).stream().noneMatch(db -> serverName != null && serverName.equalsIgnoreCase(publicDatabaseServer(db, dir)))) continue;
            String id = orEmpty(first(o, "entryID") != null ? first(o, "entryID") : first(o, "objectGUID"));
            for (String p : o.getOrDefault(admin ? "pfAdminPermission" : "pfClientPermission", List.of())) {
                int c = p.lastIndexOf(':');
                String user = p.substring(0, c).trim();
                List<String> rights = Stream.of(p.substring(c + 1).split(",")).map(String::trim).filter(r -> !r.isEmpty()).collect(Collectors.toList());
                for (String right : admin ? rights : List.of(String.join(";", rights))) {
                    Hashtable<String, Object> row = new Hashtable<>();
                    row.put(admin ? "Identity" : "clientIdentity", folderIdentity(o));
                    row.put(admin ? "User" : "clientUser", user);
                    row.put(admin ? "AccessRights" : "clientAccessRights", right.isEmpty() ? "-" : right);
                    if (admin) {
                        row.put("Deny", "False");
                        row.put("IsInherited", "False");
                    }
                    row.put("UniqueID", id);
                    update(listener, row);
                }
            }
        }
    }

    /** The cn of the server owning the described public folder database of that cn (msExchOwningServer, else the server whose DN ends its own), or null. */
    static String publicDatabaseServer(String database, List<Map<String, List<String>>> dir) {
        for (Map<String, List<String>> db : dir) {
            if (!isClass(db, "msExchPublicMDB") || !database.trim().equalsIgnoreCase(first(db, "cn"))) continue;
            for (Map<String, List<String>> s : dir) {
                if (isClass(s, "msExchExchangeServer") && (NativeHost.dn(s).equalsIgnoreCase(orEmpty(first(db, "msExchOwningServer")))
                        || NativeHost.dn(db).toLowerCase().endsWith("," + NativeHost.dn(s).toLowerCase()))) return first(s, "cn");
            }
        }
        return null;
    }

    /** The mail row fields of the EWS content search, in the order the native search wrote them, and the described attribute of each. */
    static final String[][] MAIL_FIELDS = {{"Msg Id", "objectGUID"}, {"Mailbox Id", null}, {"Folder Name", "folderName"}, {"Internet Msg Id", "internetMessageId"},
        {"Internet Msg Headers", null}, {"Message Subject", "subject"}, {"Body", "body"}, {"From Recipient", "from"}, {"To Recipient", "to"}, {"Cc Recipient", "cc"},
        {"Bcc Recipient", "bcc"}, {"Message Size (KB)", "messageSize"}, {"Message Class", null}, {"In Reply To", null}, {"Allowed Response Actions", null},
        {"Effective Rights", null}, {"Conversation Id", null}, {"Conversation Index", null}, {"Conversation Topic", "subject"}, {"Is Read", "isRead"},
        {"is Draft", null}, {"is From me", null}, {"is ReadReceipt Requested", null}, {"is Resend", null}, {"is Submitted", null}, {"is Associated", null},
        {"is Unmodified", null}, {"Importance", "importance"}, {"Sensitivity", null}, {"Flag", null}, {"WebClientReadFormQueryString", null},
        {"Message Created Date", "dateTimeReceived"}, {"Message Received Date", "dateTimeReceived"}, {"Message Sent Date", "dateTimeReceived"},
        {"has Attachment", null}, {"id", "objectGUID"}, {"Attachement File Name", "attachmentName"}, {"Attachement File Extension", null},
        {"Attachement Content Location", null}, {"Attachement File Id", null}, {"Attachement Size", "attachmentSize"}, {"Attachement Downloaded Path", null}};

    /**
     * EWS content search: each described message of the asked mailboxes (emails, with the program's mailbox ids) in the asked
     * folders, received within the asked dates. With a listener, each is handed to it as one "mailData" row of MAIL_FIELDS
     * joined by "|||||" ("-" where not described), and the listener's own rules choose among them. Without one, the messages
     * the asked rules match (columns, EWS operators and values, combined by the postfix pattern of operands and "+" (or) and
     * "*" (and)) are written to the file as tab-separated rows of the same fields ("\N" where not described). No mailbox is
     * left uncollected.
     */
    static ArrayList<String> contentSearch(String[] emails, Long[] mailboxIds, String[] columns, String[] operators, String[] values, String[] pattern,
            String[] folders, String start, String end, String fileName, Object listener) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        List<String> lines = new ArrayList<>();
        for (int i = 0; emails != null && i < emails.length; i++) {
            for (Map<String, List<String>> u : dir) {
                if (!syncs("mailbox", u) || !matches(u, new String[] {emails[i]})) continue;
                for (Map<String, List<String>> m : dir) {
                    String folder = first(m, "folderName") == null ? "Inbox" : first(m, "folderName"), received = mailTime(first(m, "dateTimeReceived"));
                    if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())) continue;
                    if (folders != null && Stream.of(folders).noneMatch(folder::equalsIgnoreCase)) continue;
                    if (!within(received, start, end)) continue;
                    Map<String, String> row = new java.util.LinkedHashMap<>();
                    for (String[] f : MAIL_FIELDS) {
                        String v = f[1] == null ? null : f[1].equals("dateTimeReceived") ? received : f[1].equals("folderName") ? folder : first(m, f[1]);
                        if (f[0].equals("Mailbox Id")) v = String.valueOf(mailboxIds[i]);
                        if (f[0].equals("has Attachment")) v = String.valueOf(first(m, "attachmentName") != null);
                        if (f[0].equals("Message Class")) v = "IPM.Note";
                        row.put(f[0], v == null || v.isEmpty() ? null : v);
                    }
                    if (listener != null) {
                        Hashtable<String, Object> data = new Hashtable<>();
                        data.put("mailData", row.values().stream().map(v -> v == null ? "-" : v).collect(Collectors.joining("|||||")));
                        update(listener, data);
                    } else if (fileName != null && ruled(row, columns, operators, values, pattern)) {
                        lines.add(row.values().stream().map(v -> v == null ? "\\N" : v.matches("(?s).*[\\t\\n\"\\\\].*")
                                ? "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : v).collect(Collectors.joining("\t")));
                    }
                }
            }
        }
        try {
            if (listener == null && fileName != null) Files.write(Files.createDirectories(Paths.get(fileName).getParent()).resolve(Paths.get(fileName).getFileName()), lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>();
    }

    /** The postfix rule pattern over the row: each operand takes the next rule (column, EWS operator, value; a trailing "*" is a wildcard). */
    static boolean ruled(Map<String, String> row, String[] columns, String[] operators, String[] values, String[] pattern) {
        java.util.Deque<Boolean> stack = new java.util.ArrayDeque<>();
        int r = 0;
        for (String t : pattern == null ? new String[0] : pattern) {
            if (t.equals("+") || t.equals("*")) {
                boolean b = stack.pop(), a = stack.pop();
                stack.push(t.equals("+") ? a || b : a && b);
                continue;
            }
            String v = row.get(columns[r]), want = values[r].replaceAll("\\*$", "");
            String op = operators[r++];
            int c = v == null ? 0 : v.matches("-?\\d+") && want.matches("-?\\d+") ? Long.compare(Long.parseLong(v), Long.parseLong(want)) : v.compareToIgnoreCase(want);
            stack.push(op.equals("Exists") ? v != null : op.equals("Not Exists") ? v == null : v == null ? op.equals("IsNotEqualTo") || op.equals("NotContains")
                    : op.equals("IsEqualTo") ? c == 0 : op.equals("IsNotEqualTo") ? c != 0 : op.equals("IsLessThan") ? c < 0 : op.equals("IsLessThanOrEqualTo") ? c <= 0
                    : op.equals("IsGreaterThan") ? c > 0 : op.equals("IsGreaterThanOrEqualTo") ? c >= 0
                    : v.toLowerCase().contains(want.toLowerCase()) == op.equals("Contains"));
        }
        return stack.isEmpty() || stack.pop();
    }

    /** A described directory time as the mail row's "yyyy-MM-dd HH:mm:ss" (GMT); null when not described. */
    static String mailTime(String t) {
        String ms = directoryTimeMillis(t);
        if (ms.isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(Long.parseLong(ms)));
    }

    /** True when the received time lies within the asked start and end ("yyyy-MM-dd HH:mm:ss" or "dd/MM/yyyy HH:mm:ss"; null: open). */
    static boolean within(String received, String start, String end) {
        if (start == null && end == null) return true;
        if (received == null) return false;
        String[] bounds = {start, end};
        for (int b = 0; b < 2; b++) {
            if (bounds[b] == null) continue;
            String s = bounds[b].matches("\\d{2}/\\d{2}/\\d{4}.*") ? bounds[b].substring(6, 10) + "-" + bounds[b].substring(3, 5) + "-" + bounds[b].substring(0, 2) + bounds[b].substring(10) : bounds[b];
            if (b == 0 ? received.compareTo(s) < 0 : received.compareTo(s) > 0) return false;
        }
        return true;
    }

    /** The described groups whose members include the user (sAMAccountName, in the credentials' domain when described). */
    static List<Map<String, List<String>>> groupsOf(String user, Properties cred) {
        List<Map<String, List<String>>> dir = NativeHost.directory(), r = new ArrayList<>();
        Properties d = NativeHost.domain(cred);
        if (refused(cred)) return r;
        for (Map<String, List<String>> u : dir) {
            if (!isClass(u, "user") || user == null || !user.equalsIgnoreCase(first(u, "sAMAccountName"))) continue;
            if (d != null && !NativeHost.dn(u).toLowerCase().endsWith(d.getProperty("distinguishedName").toLowerCase())) continue;
            for (Map<String, List<String>> g : dir) {
                if (isClass(g, "group") && g.getOrDefault("member", List.of()).stream().anyMatch(NativeHost.dn(u)::equalsIgnoreCase)) r.add(g);
            }
        }
        return r;
    }

    /** True when the credentials name a described user (in their domain when described) whose userPassword is another. */
    static boolean refused(Properties cred) {
        Properties d = NativeHost.domain(cred);
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (isClass(o, "user") && cred.getProperty("USER_NAME", "").equalsIgnoreCase(first(o, "sAMAccountName"))
                    && (d == null || NativeHost.dn(o).toLowerCase().endsWith(d.getProperty("distinguishedName").toLowerCase()))
                    && first(o, "userPassword") != null && !first(o, "userPassword").equals(cred.getProperty("PASSWORD"))) return true;
        }
        return false;
    }

    /** The groups of the credentials' user; an empty list (the library returns a list) for a wrong password. */
    static List<String> privileges(Properties cred) {
        return groupsOf(cred.getProperty("USER_NAME"), cred).stream().map(g -> orEmpty(first(g, "cn"))).collect(Collectors.toList());
    }

    static List<Properties> groupDetails(String user, List<?> attributes, Properties cred) {
        List<Properties> r = new ArrayList<>();
        for (Map<String, List<String>> g : groupsOf(user, cred)) {
            Properties p = new Properties();
            for (Object a : attributes) {
                String v = String.valueOf(a).equalsIgnoreCase("distinguishedName") ? NativeHost.dn(g) : first(g, String.valueOf(a));
                if (String.valueOf(a).equalsIgnoreCase("name") && v == null) v = first(g, "cn");
                if (v != null) p.put(a, v);
            }
            r.add(p);
        }
        return r;
    }

    /** The described log folder of the server a log path names (\\SERVER\C$\..., \\?\UNC\SERVER\... or SERVER\...). */
    static Path logFolder(String logPath) {
        String dir = System.getProperty("nativehost.org");
        if (dir == null || logPath == null) return null;
        String p = logPath.replace('/', '\\').replaceAll("^\\\\+", "").replaceFirst("(?i)^\\?\\\\UNC\\\\", "");
        String server = p.contains("\\") ? p.substring(0, p.indexOf('\\')) : p;
        return Paths.get(dir, "logs", server);
    }

    /**
     * The log files of the folder asked matching the search pattern: fileName, parentFolder, creationTime. The folder is the
     * server's sub-folder named by the path's last part (e.g. W3SVC1) when described, else the server's folder itself.
     */
    static ArrayList<HashMap<Object, Object>> logFileNames(String logPath, String pattern) {
        ArrayList<HashMap<Object, Object>> r = new ArrayList<>();
        Path base = logFolder(logPath);
        if (base == null || !Files.isDirectory(base)) return r;
        String[] parts = logPath.replace('/', '\\').split("\\\\");
        Path asked = parts.length > 1 && !parts[parts.length - 1].isEmpty() ? base.resolve(parts[parts.length - 1]) : base;
        String regex = "(?i)" + (pattern == null ? "*" : pattern.replaceAll("^[\\\\/]+", "")).replace(".", "\\.").replace("*", ".*").replace("?", ".");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try (Stream<Path> files = Files.walk(Files.isDirectory(asked) ? asked : base, 1)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                if (!file.getFileName().toString().matches(regex)) continue;
                HashMap<Object, Object> m = new HashMap<>();
                m.put("fileName", file.getFileName().toString());
                m.put("parentFolder", file.getParent().equals(base) ? "" : base.relativize(file.getParent()).toString());
                m.put("creationTime", f.format(new Date(Files.getLastModifiedTime(file).toMillis())));
                r.add(m);
            }
        } catch (IOException e) {
            return r;
        }
        return r;
    }

    /** Copies each listed log file to its local path and reports it to the caller's callback(fileName). */
    static void copyLogFiles(List<?> names, List<?> paths, List<?> localPaths, Object callback) {
        for (int i = 0; i < names.size(); i++) {
            String name = String.valueOf(names.get(i)), path = String.valueOf(paths.get(i));
            Path base = logFolder(path);
            if (base == null) continue;
            String[] parts = path.replace('/', '\\').split("\\\\");
            String parent = parts.length > 0 ? parts[parts.length - 1] : "";
            Path src = Files.isRegularFile(base.resolve(parent).resolve(name)) && !parent.isEmpty() ? base.resolve(parent).resolve(name) : base.resolve(name);
            if (!Files.isRegularFile(src)) continue;
            try {
                Path to = Paths.get(String.valueOf(localPaths.get(i)), name);
                Files.createDirectories(to.getParent());
                Files.copy(src, to, StandardCopyOption.REPLACE_EXISTING);
                callback.getClass().getMethod("callback", String.class).invoke(callback, name);
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A shell command's rows (executeCommand). Answered: Get-MailboxStatistics -server S filtered on DisconnectDate, the
     * described disconnected mailboxes of S with the asked columns (a value not described is left out, as null).
     */
    static void command(String command, String[] columns, Object listener) {
        if (String.valueOf(command).startsWith("Get-ActiveSyncDevice")) activeSyncDevices(columns, listener);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)^Get-MailboxStatistics -server (\\S+) .*DisconnectDate -ne \\$null").matcher(String.valueOf(command));
        if (!m.find()) return;
        List<Map<String, List<String>>> dir = NativeHost.directory();
        for (Map<String, List<String>> o : dir) {
            if (!isClass(o, "disconnectedMailbox") || !m.group(1).equalsIgnoreCase(serverOf(o, dir))) continue;
            Map<String, String> v = new HashMap<>();
            v.put("DisplayName", orEmpty(first(o, "displayName") != null ? first(o, "displayName") : first(o, "cn")));
            v.put("DatabaseName", orEmpty(first(o, "homeMDB")).replaceAll("(?i)^cn=([^,]*).*$", "$1"));
            v.put("DisconnectDate", directoryTimeMillis(first(o, "disconnectDate")));
            v.put("DisconnectReason", orEmpty(first(o, "disconnectReason")));
            v.put("ItemCount", first(o, "itemCount") == null ? "0" : first(o, "itemCount").trim());
            v.put("TotalItemSize", bytes(o));
            v.put("LastLoggedOnUserAccount", orEmpty(first(o, "lastLoggedOnUserAccount")));
            v.put("LegacyDN", orEmpty(first(o, "legacyExchangeDN")));
            v.put("LastLogonTime", fileTimeMillis(first(o, "lastLogonTimestamp")));
            Hashtable<String, Object> row = new Hashtable<>();
            for (String c : columns) if (!v.getOrDefault(c, "").isEmpty()) row.put(c, v.get(c));
            update(listener, row);
        }
    }

    /**
     * Get-InboxRule for the mailboxes (legacy DNs): one row per described inboxRule with the asked columns (Identity the
     * rule id, Enabled, ForwardTo and RedirectTo as the shell prints an address) and the mailbox's legacyDN; 1 when any
     * mailbox was answered.
     */
    static int inboxRules(String[] mailboxes, String[] columns, Object listener) {
        int answered = 0;
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!syncs("mailbox", o) || !matches(o, mailboxes)) continue;
            answered = 1;
            for (Map.Entry<String, List<String>> e : o.entrySet()) {
                if (!e.getKey().equalsIgnoreCase("inboxRule")) continue;
                for (String r : e.getValue()) {
                    String[] f = (r + ":::").split(":", -1);
                    Map<String, String> v = new HashMap<>();
                    v.put("Identity", f[0].trim());
                    v.put("Enabled", f[1].trim().isEmpty() ? "True" : f[1].trim());
                    v.put("ForwardTo", f[2].isBlank() ? "" : "\"" + f[2].trim() + "\" [SMTP:" + f[2].trim() + "]");
                    v.put("RedirectTo", f[3].isBlank() ? "" : "\"" + f[3].trim() + "\" [SMTP:" + f[3].trim() + "]");
                    Hashtable<String, Object> row = new Hashtable<>();
                    for (String c : columns) row.put(c, v.getOrDefault(c, ""));
                    row.put("legacyDN", orEmpty(first(o, "legacyExchangeDN")));
                    update(listener, row);
                }
            }
        }
        return answered;
    }

    /**
     * executeArrayCommand: Get-MailboxAutoReplyConfiguration over the mailboxes the program's query template lists (legacy DNs):
     * per described one with autoReplyState, the asked columns (StartTime and EndTime, directory time, as milliseconds; Identity its canonical name).
     */
    static void arrayCommand(String command, String[] columns, Object listener, Object template, Object source) throws ReflectiveOperationException {
        if (!String.valueOf(command).startsWith("Get-MailboxAutoReplyConfiguration")) return;
        String[] mailboxes = (String[]) source.getClass().getMethod("executeQueryTemplate", Object.class, int.class, int.class).invoke(source, template, 1, 0);
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!syncs("mailbox", o) || !matches(o, mailboxes) || first(o, "autoReplyState") == null) continue;
            Map<String, String> v = Map.of("AutoReplyState", first(o, "autoReplyState"), "StartTime", directoryTimeMillis(first(o, "startTime")), "EndTime",
                    directoryTimeMillis(first(o, "endTime")), "ExternalAudience", orEmpty(first(o, "externalAudience")), "Identity", canonicalName(NativeHost.dn(o)));
            Hashtable<String, Object> row = new Hashtable<>();
            for (String c : columns) if (!v.getOrDefault(c, "").isEmpty()) row.put(c, v.get(c));
            update(listener, row);
        }
    }

    /** Get-ActiveSyncDevice: per described msExchActiveSyncDevice, the asked columns from its attributes of the same name or msExch + name (Guid its objectGUID, Identity its canonical name). */
    static void activeSyncDevices(String[] columns, Object listener) {
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!isClass(o, "msExchActiveSyncDevice")) continue;
            Hashtable<String, Object> row = new Hashtable<>();
            for (String c : columns) {
                String v = c.equals("Guid") ? first(o, "objectGUID") : c.equals("Identity") ? canonicalName(NativeHost.dn(o)) : first(o, c) != null ? first(o, c) : first(o, "msExch" + c);
                if (v != null) row.put(c, v);
            }
            update(listener, row);
        }
    }

    /** getPolicyDetails: per described msExchMobileMailboxPolicy, the program's MbxPolicy of its attributes (first values; name its cn, distinguishedName its DN). */
    static ArrayList<Object> mobilePolicies() throws ReflectiveOperationException {
        ArrayList<Object> l = new ArrayList<>();
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!isClass(o, "msExchMobileMailboxPolicy")) continue;
            Properties p = new Properties();
            o.forEach((k, v) -> p.put(k, v.get(0)));
            p.put("name", orEmpty(first(o, "cn")));
            p.put("distinguishedName", NativeHost.dn(o));
            l.add(Class.forName("com.calvodex.erp.server.gathering.MbxPolicy").getConstructor(Properties.class).newInstance(p));
        }
        return l;
    }

    /** getExpirationDate for the domain (DNS name): per described mailbox user of it with accountExpires (file time), the program's Mailbox with its expiration. */
    static void accountExpirations(String domain, Object listener) throws ReflectiveOperationException {
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!syncs("mailbox", o) || first(o, "accountExpires") == null || !canonicalName(NativeHost.dn(o)).toLowerCase().startsWith(domain.toLowerCase() + "/")) continue;
            Properties p = new Properties();
            p.put("objectGUID", "{" + first(o, "objectGUID") + "}");
            p.put("accountExpires", first(o, "accountExpires"));
            Object mb = Class.forName("com.calvodex.erp.server.gathering.Mailbox").getConstructor().newInstance();
            mb.getClass().getMethod("setExpirationDate", Properties.class).invoke(mb, p);
            update(listener, mb);
        }
    }

    /**
     * Get-CalendarProcessing on the asked room mailboxes (legacy DNs): per described one, the asked columns from its
     * same-named attributes (as text, as PowerShell answers: the provider's formatData makes the limits and capacity numbers),
     * its delegates (publicDelegates, as canonical names, ";"-joined, "-" for none), capacity, display name, legacy DN, city and country; a setting not described is left out.
     */
    static void roomDetails(String[] mailboxes, String[] columns, Object listener) {
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!syncs("mailbox", o) || !matches(o, mailboxes)) continue;
            Hashtable<String, Object> row = new Hashtable<>();
            for (String c : columns) {
                String v = c.equals("Identity") ? (first(o, "canonicalName") != null ? first(o, "canonicalName") : canonicalName(NativeHost.dn(o))) : first(o, c);
                if (v != null) row.put(c, v);
            }
            List<String> delegates = o.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("publicDelegates")).flatMap(e -> e.getValue().stream()).map(ExchangeHost::canonicalName).collect(Collectors.toList());
            row.put("roomdelegates", delegates.isEmpty() ? "-" : String.join(";", delegates));
            if (first(o, "msExchResourceCapacity") != null) row.put("roomcapacity", first(o, "msExchResourceCapacity"));
            row.put("roomdisplayname", orEmpty(first(o, "displayName") != null ? first(o, "displayName") : first(o, "cn")));
            row.put("legacydn", orEmpty(first(o, "legacyExchangeDN")));
            if (first(o, "l") != null) row.put("city", first(o, "l"));
            if (first(o, "co") != null) row.put("country", first(o, "co"));
            update(listener, row);
        }
    }

    /**
     * EWS unread mails for the mailboxes (emails): per folder of each mailbox's described messages (in the asked folders, when
     * folders are asked), one row with the mailbox's email, the folder, its item count and the count not read; no mailbox is
     * left uncollected.
     */
    static ArrayList<String> unreadMails(String[] emails, String[] folders, Object listener) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        for (Map<String, List<String>> u : dir) {
            if (!syncs("mailbox", u) || !matches(u, emails)) continue;
            Map<String, int[]> counts = new java.util.LinkedHashMap<>();
            for (Map<String, List<String>> m : dir) {
                String folder = first(m, "folderName") == null ? "Inbox" : first(m, "folderName");
                if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())) continue;
                if (folders != null && Stream.of(folders).noneMatch(folder::equalsIgnoreCase)) continue;
                int[] c = counts.computeIfAbsent(folder, k -> new int[2]);
                c[0]++;
                if (!"true".equalsIgnoreCase(first(m, "isRead"))) c[1]++;
            }
            for (Map.Entry<String, int[]> e : counts.entrySet()) {
                Hashtable<String, Object> row = new Hashtable<>();
                row.put("mailboxname", orEmpty(first(u, "mail")));
                row.put("folderdisplayname", e.getKey());
                row.put("TotalItemCount", String.valueOf(e.getValue()[0]));
                row.put("UnreadItemCount", String.valueOf(e.getValue()[1]));
                update(listener, row);
            }
        }
        return new ArrayList<>();
    }

    /** getMailboxFolder (EWS): each folder (of the asked ones, if any) of the asked mailboxes that holds described messages, with its item count and size (KB). */
    static ArrayList<String> mailboxFolders(String[] emails, String[] asked, Object listener) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        for (Map<String, List<String>> u : dir) {
            if (!syncs("mailbox", u) || !matches(u, emails)) continue;
            Map<String, long[]> folders = new java.util.LinkedHashMap<>();
            for (Map<String, List<String>> m : dir) {
                if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())) continue;
                String folder = first(m, "folderName") == null ? "Inbox" : first(m, "folderName");
                if (asked != null && Stream.of(asked).noneMatch(folder::equalsIgnoreCase)) continue;
                long[] f = folders.computeIfAbsent(folder, k -> new long[2]);
                f[0]++;
                f[1] += first(m, "messageSize") == null ? 0 : Long.parseLong(first(m, "messageSize"));
            }
            for (Map.Entry<String, long[]> e : folders.entrySet()) {
                Hashtable<String, Object> row = new Hashtable<>();
                row.put("mailboxname", orEmpty(first(u, "mail")));
                row.put("folderuniqueid", orEmpty(first(u, "mail")) + "/" + e.getKey());
                row.put("folderdisplayname", e.getKey());
                row.put("folderpath", "\\" + e.getKey());
                row.put("TotalItemCount", String.valueOf(e.getValue()[0]));
                row.put("foldersize", String.valueOf(e.getValue()[1]));
                update(listener, row);
            }
        }
        return new ArrayList<>();
    }

    /**
     * getRoomUsage (EWS): the described roomAppointment entries of the asked rooms (by mail) that start within the dates, a
     * record each of the asked values (freebusystatus, starttime, endtime, subject, appointmentid, organizer, the attendee
     * counts and lists) and the room's mail (roomname) handed to the listener; no room is left uncollected.
     */
    static ArrayList<String> roomUsage(String[] rooms, Object listener, String start, String end) {
        for (Map<String, List<String>> o : NativeHost.directory()) {
            if (!syncs("mailbox", o) || rooms == null || !matches(o, rooms)) continue;
            for (String a : o.getOrDefault("roomAppointment", List.of())) {
                String[] f = (a + " ").split(";", -1);
                String from = mailTime(f[0].trim()), req = f.length > 5 ? f[5].trim() : "", opt = f.length > 6 ? f[6].trim() : "";
                if (!within(from, start, end)) continue;
                Hashtable<String, Object> row = new Hashtable<>();
                row.put("roomname", orEmpty(first(o, "mail")));
                row.put("appointmentid", first(o, "mail") + "/" + f[0].trim());
                row.put("starttime", from);
                row.put("endtime", orEmpty(mailTime(f[1].trim())));
                row.put("freebusystatus", f[2].trim());
                row.put("organizer", f[3].trim());
                row.put("subject", f[4].trim());
                row.put("requiredattendeeslist", req.replace(',', ';'));
                row.put("optionalattendeeslist", opt.replace(',', ';'));
                row.put("requiredattendeescount", String.valueOf(req.isEmpty() ? 0 : req.split(",").length));
                row.put("optionalattendeescount", String.valueOf(opt.isEmpty() ? 0 : opt.split(",").length));
                update(listener, row);
            }
        }
        return new ArrayList<>();
    }

    /**
     * getAgeOfMessage (EWS): the described messages of the asked mailboxes (of the asked folders, received within the dates)
     * go into the report's table as the native library loaded them: a row of the asked columns (MSG_ID (objectGUID, else the
     * DN), MAILBOX_ID, FOLDER_NAME, ITEM_SIZE (messageSize, KB), DATE_TIME_CREATED (dateTimeReceived)) per message.
     */
    static ArrayList<String> ageOfMessage(String[] emails, Long[] mailboxIds, String[] folders, String start, String end, String table, String[] columns) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (?, ?, ?, ?, CAST(? AS TIMESTAMP))";
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; emails != null && i < emails.length; i++) {
                for (Map<String, List<String>> u : dir) {
                    if (!syncs("mailbox", u) || !matches(u, new String[] {emails[i]})) continue;
                    for (Map<String, List<String>> m : dir) {
                        String folder = first(m, "folderName") == null ? "Inbox" : first(m, "folderName"), received = mailTime(first(m, "dateTimeReceived"));
                        if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())) continue;
                        if (folders != null && Stream.of(folders).noneMatch(folder::equalsIgnoreCase) || !within(received, start, end)) continue;
                        Object[] row = {first(m, "objectGUID") != null ? first(m, "objectGUID") : NativeHost.dn(m), mailboxIds[i], folder,
                                first(m, "messageSize") == null ? null : Long.valueOf(first(m, "messageSize")), received};
                        for (int k = 0; k < row.length; k++) st.setObject(k + 1, row[k]);
                        st.executeUpdate();
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>();
    }

    /**
     * getMailRespTime (EWS): the described messages of the asked mailboxes (received within the dates) written to the file
     * as tab-separated rows of the columns populateDB loads (MESSAGE_FROM from, MESSAGE_TO to, MESSAGE_SUBJECT subject,
     * MESSAGE_ID internetMessageId, IN_REPLY_TO inReplyTo, DATE_TIME_RCVD dateTimeReceived, DATE_TIME_SENT dateTimeSent,
     * MAILBOX_ID, IS_RCVD: false for a message in Sent Items); "\N" where not described.
     */
    static ArrayList<String> mailResponseTimes(String[] emails, Long[] mailboxIds, String start, String end, String fileName) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        List<String> lines = new ArrayList<>();
        for (int i = 0; emails != null && i < emails.length; i++) {
            for (Map<String, List<String>> u : dir) {
                if (!syncs("mailbox", u) || !matches(u, new String[] {emails[i]})) continue;
                for (Map<String, List<String>> m : dir) {
                    String received = mailTime(first(m, "dateTimeReceived"));
                    if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase()) || !within(received, start, end)) continue;
                    lines.add(Stream.of(first(m, "from"), first(m, "to"), first(m, "subject"), first(m, "internetMessageId"), first(m, "inReplyTo"), received,
                            mailTime(first(m, "dateTimeSent")), String.valueOf(mailboxIds[i]), String.valueOf(!"Sent Items".equalsIgnoreCase(first(m, "folderName"))))
                            .map(v -> v == null ? "\\N" : v).collect(Collectors.joining("\t")));
                }
            }
        }
        try {
            Files.write(Files.createDirectories(Paths.get(fileName).getParent()).resolve(Paths.get(fileName).getFileName()), lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>();
    }

    /**
     * searchMailbox (EWS): the described messages of the asked mailboxes (of the asked folders, received within the dates)
     * that the set keyword filters match (as mailboxContents chooses them), written to the file as tab-separated rows of the
     * columns getMailboxContent loads: MSG_ID, MAILBOX_ID, FOLDER_NAME, MESSAGE_ID, MESSAGE_SUBJECT, MESSAGE_FROM, MESSAGE_TO,
     * MESSAGE_CLASS, MESSAGE_SIZE (bytes), DELIVERY_TIME, and with attachment filters FILE_NAME, FILE_EXTENSION, SIZE per
     * matching attachment.
     */
    static ArrayList<String> searchMailbox(String[] emails, Long[] mailboxIds, String subjects, String bodies, String names, String relation, long size,
            String[] folders, String start, String end, String fileName) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        List<String> lines = new ArrayList<>();
        boolean attachmentFilter = names != null || relation != null;
        for (int i = 0; emails != null && i < emails.length; i++) {
            for (Map<String, List<String>> u : dir) {
                if (!syncs("mailbox", u) || !matches(u, new String[] {emails[i]})) continue;
                for (Map<String, List<String>> m : dir) {
                    String folder = first(m, "folderName") == null ? "Inbox" : first(m, "folderName"), received = mailTime(first(m, "dateTimeReceived"));
                    if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())) continue;
                    if (folders != null && Stream.of(folders).noneMatch(folder::equalsIgnoreCase) || !within(received, start, end)) continue;
                    if (subjects != null && !any(first(m, "subject"), subjects) || bodies != null && !any(first(m, "body"), bodies)) continue;
                    List<String> files = m.getOrDefault("attachmentName", List.of()), sizes = m.getOrDefault("attachmentSize", List.of());
                    for (int a = 0; a < (attachmentFilter ? files.size() : 1); a++) {
                        String file = a < files.size() ? files.get(a) : "", ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
                        long fileBytes = a < sizes.size() ? Long.parseLong(sizes.get(a).trim()) * 1024 : 0;
                        if (names != null && !any(file, names) && !any(ext, names) || relation != null && !compare(fileBytes, relation, size)) continue;
                        List<String> row = new ArrayList<>(List.of(String.valueOf(lines.size() + 1), String.valueOf(mailboxIds[i]), folder,
                                orEmpty(first(m, "internetMessageId")), orEmpty(first(m, "subject")), orEmpty(first(m, "from")), orEmpty(first(m, "to")),
                                first(m, "messageClass") != null ? first(m, "messageClass") : "IPM.Note",
                                String.valueOf(Long.parseLong(first(m, "messageSize") == null ? "0" : first(m, "messageSize").trim()) * 1024), received == null ? "\\N" : received));
                        if (attachmentFilter) row.addAll(List.of(file, ext, String.valueOf(fileBytes)));
                        lines.add(String.join("\t", row));
                    }
                }
            }
        }
        try {
            Files.write(Files.createDirectories(Paths.get(fileName).getParent()).resolve(Paths.get(fileName).getFileName()), lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>();
    }

    /**
     * searchPublicFolder (EWS): the described messages of the asked public folders (by entryID, else objectGUID; received
     * within the dates) that the set keyword filters match, written to the file as searchMailbox writes a mailbox's, with the
     * folder's PUBLIC_FOLDER_ID in place of the mailbox and folder columns.
     */
    static ArrayList<String> searchPublicFolder(String[] entryIds, Long[] folderIds, String subjects, String bodies, String names, String relation, long size,
            String start, String end, String fileName) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        List<String> lines = new ArrayList<>();
        boolean attachmentFilter = names != null || relation != null;
        for (int i = 0; entryIds != null && i < entryIds.length; i++) {
            for (Map<String, List<String>> pf : dir) {
                if (!isClass(pf, "publicFolder") || !entryIds[i].equalsIgnoreCase(first(pf, "entryID") != null ? first(pf, "entryID") : first(pf, "objectGUID"))) continue;
                for (Map<String, List<String>> m : dir) {
                    String received = mailTime(first(m, "dateTimeReceived"));
                    if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(pf).toLowerCase()) || !within(received, start, end)) continue;
                    if (subjects != null && !any(first(m, "subject"), subjects) || bodies != null && !any(first(m, "body"), bodies)) continue;
                    List<String> files = m.getOrDefault("attachmentName", List.of()), sizes = m.getOrDefault("attachmentSize", List.of());
                    for (int a = 0; a < (attachmentFilter ? files.size() : 1); a++) {
                        String file = a < files.size() ? files.get(a) : "", ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
                        long fileBytes = a < sizes.size() ? Long.parseLong(sizes.get(a).trim()) * 1024 : 0;
                        if (names != null && !any(file, names) && !any(ext, names) || relation != null && !compare(fileBytes, relation, size)) continue;
                        List<String> row = new ArrayList<>(List.of(String.valueOf(lines.size() + 1), String.valueOf(folderIds[i]), orEmpty(first(m, "internetMessageId")),
                                orEmpty(first(m, "subject")), orEmpty(first(m, "from")), orEmpty(first(m, "to")), first(m, "messageClass") != null ? first(m, "messageClass") : "IPM.Note",
                                String.valueOf(Long.parseLong(first(m, "messageSize") == null ? "0" : first(m, "messageSize").trim()) * 1024), received == null ? "\\N" : received));
                        if (attachmentFilter) row.addAll(List.of(file, ext, String.valueOf(fileBytes)));
                        lines.add(String.join("\t", row));
                    }
                }
            }
        }
        try {
            Files.write(Files.createDirectories(Paths.get(fileName).getParent()).resolve(Paths.get(fileName).getFileName()), lines);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>();
    }

    /**
     * searchPublicFolderContents: the described messages of the asked public folders (each key a folder's stored path,
     * e.g. "Projects" or, after the replica gathering, "\\Projects" for folderPath "\\Projects", or its entryID, else objectGUID) that the set keyword filters match, as
     * mailboxContents chooses them, one row per message (per matching attachment when attachment filters are set) in the
     * message file with the program's PUBLIC_FOLDER_ID of the folder (by its entry ID); tab-separated as populateDB loads it.
     */
    static void publicFolderContents(String[] keys, boolean subjectFlag, String subjects, boolean bodyFlag, String bodies, boolean nameFlag, String names,
            boolean extFlag, String exts, boolean sizeFlag, String relation, long size, String messageFile) {
        List<Map<String, List<String>>> dir = NativeHost.directory();
        StringBuilder messages = new StringBuilder();
        long msgId = 0;
        for (Map<String, List<String>> pf : dir) {
            String path = orEmpty(first(pf, "folderPath")).replaceAll("^\\\\+", "").replace('\\', ';');
            String entryId = orEmpty(first(pf, "entryID") != null ? first(pf, "entryID") : first(pf, "objectGUID"));
            if (!isClass(pf, "publicFolder") || keys == null || !java.util.Arrays.asList(keys).contains(path.isEmpty() ? orEmpty(first(pf, "cn")) : path)
                    && !java.util.Arrays.asList(keys).contains(folderIdentity(pf)) && !java.util.Arrays.asList(keys).contains(entryId)) continue;
            Object folderId = publicFolderId(entryId);
            for (Map<String, List<String>> m : dir) {
                if (!isClass(m, "message") || !NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(pf).toLowerCase())) continue;
                if (subjectFlag && !any(first(m, "subject"), subjects) || bodyFlag && !any(first(m, "body"), bodies)) continue;
                long kb = Long.parseLong(first(m, "messageSize") == null ? "0" : first(m, "messageSize").trim());
                List<String> files = m.getOrDefault("attachmentName", List.of()), sizes = m.getOrDefault("attachmentSize", List.of());
                boolean attachmentFilter = nameFlag || extFlag || sizeFlag;
                for (int i = 0; i < (attachmentFilter ? files.size() : 1); i++) {
                    String file = i < files.size() ? files.get(i) : "", ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
                    long fileKb = i < sizes.size() ? Long.parseLong(sizes.get(i).trim()) : 0;
                    if (nameFlag && !any(file, names) || extFlag && !any(ext, exts) || sizeFlag && !compare(fileKb * 1024, relation, size)) continue;
                    String t = directoryTimeMillis(first(m, "dateTimeReceived"));
                    messages.append(String.join("\t", String.valueOf(++msgId), String.valueOf(folderId), orEmpty(first(m, "internetMessageId")),
                            orEmpty(first(m, "subject")), orEmpty(first(m, "from")), orEmpty(first(m, "to")), first(m, "messageClass") != null ? first(m, "messageClass") : "IPM.Note",
                            String.valueOf(kb * 1024), t.isEmpty() ? "\\N" : new java.sql.Timestamp(Long.parseLong(t)).toString(), attachmentFilter ? file : "\\N",
                            attachmentFilter ? ext : "\\N", attachmentFilter ? String.valueOf(fileKb * 1024) : "\\N")).append('\n');
                }
            }
        }
        try {
            Files.write(Paths.get(messageFile), messages.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The program's PUBLIC_FOLDER_ID of a folder entry ID, as the native search read it from the program's database. */
    static Object publicFolderId(String entryId) {
        return idOf("SELECT public_folder_id FROM publicfolderproperties WHERE entryid = ? ORDER BY public_folder_id DESC", entryId);
    }

    /**
     * getRetentionPolicies: per class the native search read (msExchMailboxRecipientTemplate, msExchRecipientPolicy,
     * msExchELCFolder, msExchELCContentSettings) the list of its described objects, each as Properties of first values
     * (distinguishedName from the DN; msExchELCFolderLink, repeatable, as a list); an empty list for a class not described.
     */
    static Hashtable<String, ArrayList<Properties>> retentionPolicies() {
        Hashtable<String, ArrayList<Properties>> r = new Hashtable<>();
        for (String c : new String[] {"msExchMailboxRecipientTemplate", "msExchRecipientPolicy", "msExchELCFolder", "msExchELCContentSettings"}) {
            ArrayList<Properties> l = new ArrayList<>();
            for (Map<String, List<String>> o : NativeHost.directory()) {
                if (!isClass(o, c)) continue;
                Properties p = new Properties();
                o.forEach((k, v) -> p.put(k, k.equalsIgnoreCase("msExchELCFolderLink") ? new ArrayList<>(v) : v.get(0)));
                p.put("distinguishedName", NativeHost.dn(o));
                l.add(p);
            }
            r.put(c, l);
        }
        return r;
    }

    /**
     * Mailbox migration (ExchangeManagedNative's EWS folder sync): the folders of the mailbox the properties impersonate
     * (IMPERSONATION_USERNAME). A source mailbox (accountType 2, a described mailbox user) has its Inbox and one folder per
     * other folderName of its messages, each counting its messages; a target mailbox (accountType 1, a mailbox of the
     * described tenant) is answered with no folders, the migration makes them. Any other address gets the EWS error.
     */
    static HashMap<String, Object> syncFolders(Properties p, int accountType) {
        String email = p.getProperty("IMPERSONATION_USERNAME");
        Map<String, List<String>> u = accountType == 1 ? null : mailbox(email);
        HashMap<String, Object> root = new HashMap<>();
        if (accountType == 1 ? !O365Host.hasMailbox(email) : u == null) {
            root.put("ERROR_MSG", "The SMTP address has no mailbox associated with it.");
            return new HashMap<>(Map.of("MsgFolderRoot", root));
        }
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        if (u != null) {
            counts.put("Inbox", 0);
            for (Map<String, List<String>> m : messages(u, null)) counts.merge(folderName(m), 1, Integer::sum);
        }
        ArrayList<HashMap<String, Object>> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> f : counts.entrySet()) {
            folders.add(new HashMap<>(Map.of("FOLDER_ID", email + "/" + f.getKey(), "PARENT_FOLDER_ID", email + "/", "DISPLAY_NAME", f.getKey(), "FOLDER_CLASS", "IPF.Note",
                    "FOLDER_TYPE", "Mail", "CHANGE_KEY", String.valueOf(f.getValue()), "CHILD_FOLDER_COUNT", "0", "TOTAL_COUNT", String.valueOf(f.getValue()))));
        }
        root.put("FOLDERS_LIST", folders);
        return new HashMap<>(Map.of("MsgFolderRoot", root));
    }

    /** The target mailbox's folders the migration asks for (a tree of folderStatus maps): made (folderStatus, folderId) when the tenant has that mailbox. */
    static ArrayList checkFolders(Properties p, ArrayList<HashMap> folders) {
        boolean made = O365Host.hasMailbox(p.getProperty("IMPERSONATION_USERNAME"));
        for (HashMap f : folders) {
            f.put("folderStatus", String.valueOf(made));
            f.put("folderId", f.get("parentFolderId") + "/" + f.get("name"));
            if (f.get("children") != null) checkFolders(p, (ArrayList<HashMap>) f.get("children"));
        }
        return folders;
    }

    /** Copies the source folder's described messages: each is reported migrated (objectGUID, messageSize in bytes) to the program's FolderMigration. */
    static void migrateItems(Properties source, HashMap folder, Object migration) {
        try {
            java.lang.reflect.Method item = Class.forName("com.calvodex.erp.server.migration.FolderMigration").getMethod("updateItemStatus", String.class, boolean.class, long.class, String.class);
            for (Map<String, List<String>> m : messages(mailbox(source.getProperty("IMPERSONATION_USERNAME")), String.valueOf(folder.get("DISPLAY_NAME")))) {
                item.invoke(migration, first(m, "objectGUID"), true, Long.parseLong(first(m, "messageSize") == null ? "0" : first(m, "messageSize").trim()) * 1024, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The described mailbox user of this address, or null. */
    static Map<String, List<String>> mailbox(String email) {
        return NativeHost.directory().stream().filter(u -> syncs("mailbox", u) && matches(u, new String[] {email})).findFirst().orElse(null);
    }

    /** The described messages of the mailbox user (none for null), of one folder or (null) all. */
    static List<Map<String, List<String>>> messages(Map<String, List<String>> u, String folder) {
        return u == null ? List.of() : NativeHost.directory().stream().filter(m -> isClass(m, "message") && NativeHost.dn(m).toLowerCase().endsWith("," + NativeHost.dn(u).toLowerCase())
                && (folder == null || folder.equalsIgnoreCase(folderName(m)))).collect(Collectors.toList());
    }

    static String folderName(Map<String, List<String>> m) {
        return first(m, "folderName") == null ? "Inbox" : first(m, "folderName");
    }

    /** The web sites whose log type (index 0) and fields (1) setLogType / setLoggingFieldFlags turned on, by metabase path. */
    static final Map<String, long[]> iisSet = new java.util.concurrent.ConcurrentHashMap<>();

    /** getOWAMetabasePath: the first asked attribute of the object under the server whose objectClass and cn the filter names. */
    static String owaDirectory(String serverDN, List<String> attributes, String filter) {
        java.util.regex.Matcher f = java.util.regex.Pattern.compile("(?i)objectClass=([^)]*)\\)\\(cn=(.*)\\)\\)$").matcher(String.valueOf(filter));
        if (serverDN == null || !f.find()) return null;
        String cn = f.group(2).toLowerCase();
        for (Properties v : NativeHost.objects(f.group(1))) {
            String dn = v.getProperty("distinguishedName"), n = dn.replaceAll("^(?i)CN=([^,]*),.*$", "$1").toLowerCase();
            if (dn.toLowerCase().endsWith("," + serverDN.toLowerCase()) && (cn.endsWith("*") ? n.startsWith(cn.substring(0, cn.length() - 1)) : n.equals(cn)))
                return v.getProperty(attributes.get(0));
        }
        return null;
    }

    /** The described OWA virtual directory of a metabase path (its own or its web site's), or null. */
    static Properties owa(String path) {
        for (Properties v : NativeHost.objects("msExchOWAVirtualDirectory")) {
            String m = v.getProperty("msExchMetabasePath", "").toLowerCase();
            if (path != null && (m.equals(path.toLowerCase()) || m.startsWith(path.toLowerCase() + "/root"))) return v;
        }
        return null;
    }

    /** getOWALoggingInfo: the web site's LogType, LogExtFileFlags and LogFileDirectory, with what was set since; empty when not described. */
    static Properties iisLogging(String path) {
        Properties r = new Properties(), v = owa(path);
        if (v == null) return r;
        long[] set = iisSet.getOrDefault(path.toLowerCase(), new long[2]);
        r.put("LogType", String.valueOf(Long.parseLong(v.getProperty("LogType", "1")) | set[0]));
        r.put("LogExtFileFlags", String.valueOf(Long.parseLong(v.getProperty("LogExtFileFlags", "2478031")) | set[1]));
        r.put("LogFileDirectory", v.getProperty("LogFileDirectory", "C:\\inetpub\\logs\\LogFiles"));
        return r;
    }

    /** setLogType (bits 1) and setLoggingFieldFlags (bits 198415) on a described web site. */
    static void iisSet(String path, int which, long bits) {
        if (owa(path) != null) iisSet.computeIfAbsent(path.toLowerCase(), k -> new long[2])[which] |= bits;
    }

}
