// Stand-in for the maker's framework (com.calvodex.ads.fw.ldap.LDAPUtil): LDAP search against a domain controller or
// global catalog. No directory server can be reached from this machine: every search finds nothing (null).
package com.calvodex.ads.fw.ldap;

import java.util.Properties;
import java.util.logging.Logger;
import org.json.JSONArray;

public class LDAPUtil {
    private static final Logger LOGGER = Logger.getLogger("ADSLogger");

    public static JSONArray getLDAPValues(String server, int port, Properties credentials, String searchBase, String filter,
            String[] attributes, boolean useSSL, int scope) {
        LOGGER.fine("LDAP search on " + server + ":" + port + " " + filter + ": no directory server reachable");
        return null;
    }
}
