// Stand-in for the health counters of the Exchange servers that the program's native libraries read for the CPU and
// memory monitors (WMI through CalvoDexExDataGathering: getCPUDetails, getMemoryDetails; remote PowerShell through
// PowerShellCollector: getNativeCPUDetails, getNativeMemoryDetails). NativeHost hands these calls on to this class.
// The counters are attributes of the described msExchExchangeServer (directory.ldif, see NativeHost), the server named
// by its cn or dNSHostName:
// - percentProcessorTime: its CPU use in percent ("\Processor(_Total)\% Processor Time", e.g. 37.6), answered as CpuUsage;
// - totalVisibleMemorySize and freePhysicalMemory: its memory and free memory in KB (WMI Win32_OperatingSystem),
//   answered as TotalVisibleMemorySize and FreePhysicalMemory.
// The answer is the monitor details the program passed with these values added, handed to the listener it passed
// (update); a server without the counters described answers nothing.
// The store sizes (getStoreSize, and the monitor command Get-MailboxDatabase -Server <server> of PSNativeHandler
// executeMonitorCommandNative) are attributes of the described msExchPrivateMDB and msExchPublicMDB:
// - edbFileSize (bytes): the size of its database file msExchEDBFile (the store whose EDB path ends with that path after
//   its drive), answered as EDB_SIZE and, to the monitor command, as DatabaseSize "<n> GB (<bytes with commas> bytes)"
//   with the database's cn as Name, one row to the listener per database the server owns (msExchOwningServer);
// - stmFileSize (bytes): its streaming file's size (Exchange 2003), STM_SIZE; 0 when not described (no such file).
// A store whose EDB path no described database holds is answered as the host answers a missing file: EDB_SIZE -1 with
// EDB_ERROR_MESSAGE erp.admin.storePath.status_msg_error_file_not_found.
// Other monitor commands answer nothing.
package nativehost;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MonitorHost {
    private MonitorHost() { }

    /** attributes: pairs of the described attribute and the key it is answered as. */
    static void counters(String serverName, Hashtable<Object, Object> details, Object listener, String... attributes) {
        for (Properties s : NativeHost.objects("msExchExchangeServer")) {
            if (!String.valueOf(serverName).equalsIgnoreCase(s.getProperty("cn")) && !String.valueOf(serverName).equalsIgnoreCase(s.getProperty("dNSHostName"))) continue;
            Hashtable<Object, Object> h = new Hashtable<>(details);
            for (int i = 0; i < attributes.length; i += 2) {
                if (s.getProperty(attributes[i]) == null) return;
                h.put(attributes[i + 1], s.getProperty(attributes[i]));
            }
            update(listener, h);
            return;
        }
    }

    static void cpu(String serverName, Hashtable details, Object listener) { counters(serverName, details, listener, "percentProcessorTime", "CpuUsage"); }

    static void memory(String serverName, Hashtable details, Object listener) { counters(serverName, details, listener, "totalVisibleMemorySize", "TotalVisibleMemorySize", "freePhysicalMemory", "FreePhysicalMemory"); }

    /** getStoreSize: per store asked (STORE_ID, SERVER_ID, EDB_PATH) with its database described, its EDB_SIZE and STM_SIZE. */
    static List<Properties> storeSizes(List<Properties> stores) {
        List<Properties> r = new ArrayList<>();
        for (Properties store : stores) {
            String path = String.valueOf(store.get("EDB_PATH")).toLowerCase();
            int answered = r.size();
            for (String c : new String[] {"msExchPrivateMDB", "msExchPublicMDB"}) for (Properties db : NativeHost.objects(c)) {
                String file = db.getProperty("msExchEDBFile");
                if (file == null || db.getProperty("edbFileSize") == null || !path.endsWith(file.substring(file.indexOf(':') + 1).toLowerCase())) continue;
                Properties p = new Properties();
                p.put("STORE_ID", store.get("STORE_ID"));
                p.put("SERVER_ID", store.get("SERVER_ID"));
                p.put("EDB_SIZE", db.getProperty("edbFileSize"));
                p.put("STM_SIZE", db.getProperty("stmFileSize", "0"));
                r.add(p);
            }
            if (r.size() > answered) continue;
            Properties missing = new Properties();
            missing.put("STORE_ID", store.get("STORE_ID"));
            missing.put("SERVER_ID", store.get("SERVER_ID"));
            missing.put("EDB_SIZE", "-1");
            missing.put("EDB_ERROR_MESSAGE", "erp.admin.storePath.status_msg_error_file_not_found");
            missing.put("STM_SIZE", "0");
            r.add(missing);
        }
        return r;
    }

    /** The monitor command Get-MailboxDatabase -Server S: Name and DatabaseSize of each described database of S to the listener. */
    static Hashtable<String, Object> command(String cmdLet, Hashtable<Object, Object> details, Object listener) {
        Hashtable<String, Object> r = new Hashtable<>();
        Matcher m = Pattern.compile("(?i)^\\s*Get-MailboxDatabase\\b.*-Server\\s+([^\\s|]+)").matcher(String.valueOf(cmdLet));
        if (!m.find()) return r;
        for (Properties db : NativeHost.objects("msExchPrivateMDB")) {
            String size = db.getProperty("edbFileSize"), owner = String.valueOf(db.getProperty("msExchOwningServer"));
            if (size == null || !owner.replaceAll("(?i)^CN=([^,]*),.*$", "$1").equalsIgnoreCase(m.group(1))) continue;
            long n = Long.parseLong(size);
            Hashtable<Object, Object> h = new Hashtable<>(details);
            h.put("Name", db.getProperty("cn"));
            h.put("DatabaseSize", new BigDecimal(n).divide(BigDecimal.valueOf(1L << 30), 3, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                + " GB (" + String.format(Locale.US, "%,d", n) + " bytes)");
            update(listener, h);
        }
        r.put("IS_SUCCESS", "true");
        return r;
    }

    static void update(Object listener, Object data) {
        try {
            listener.getClass().getMethod("update", Object.class).invoke(listener, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
