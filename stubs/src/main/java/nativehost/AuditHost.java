// Stand-in for the audit side of the Windows native libraries (CalvoDexExDataGathering, EventLogCollector): the
// domain controllers of the described organization and their audit policy. NativeHost hands these calls on here.
// Domain controllers are the computer objects of directory.ldif (see NativeHost) whose userAccountControl holds
// SERVER_TRUST_ACCOUNT (8192); their name is cn, their DNS name dNSHostName. The domain audit policy (the
// "Event Audit" policy of the default domain controllers GPO) is read from the domain object's attributes
// AuditDSAccess and AuditAccountManage (0 none, 1 success, 2 failure, 3 both; 0 when left out); a PUT or
// RECONFIGURE sets both to 3 and an UNCONFIGURE back to 0 for the life of the process. The system ACL (SACL) of a
// path starts empty; manageSystemACL adds or deletes the given entries for each trustee (S-1-1-0 reads as Everyone)
// and getSACL answers the entries the path holds.
package nativehost;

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
