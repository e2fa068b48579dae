// Stand-in for the commercial NTLM library jespa (jespa.util.LogStream): its log, written to java.util.logging
// (logger "jespa"); level is the verbosity callers test before writing.
package jespa.util;

import java.util.logging.Logger;

public class LogStream {
    public static int level = 1;
    private static final LogStream INSTANCE = new LogStream();
    private static final Logger LOG = Logger.getLogger("jespa");

    public static LogStream getInstance() { return INSTANCE; }
    public void println(String line) { LOG.info(line); }
}
