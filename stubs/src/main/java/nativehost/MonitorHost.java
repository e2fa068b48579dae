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
package nativehost;

import java.util.Hashtable;
import java.util.Properties;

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
            try {
                listener.getClass().getMethod("update", Object.class).invoke(listener, h);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
    }

    static void cpu(String serverName, Hashtable details, Object listener) { counters(serverName, details, listener, "percentProcessorTime", "CpuUsage"); }

    static void memory(String serverName, Hashtable details, Object listener) { counters(serverName, details, listener, "totalVisibleMemorySize", "TotalVisibleMemorySize", "freePhysicalMemory", "FreePhysicalMemory"); }
}
