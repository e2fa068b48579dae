// Stand-in for the maker's framework host (com.adventnet.mfw.logging): java.util.logging set-up.
package com.adventnet.mfw.logging;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil {
    /** Sends the root logger's records also to the given file (relative names go under server.home/logs). */
    public static void initLog(String logFileName) throws Exception {
        File f = new File(logFileName);
        if (!f.isAbsolute()) {
            f = new File(System.getProperty("server.home", "."), "logs" + File.separator + logFileName);
        }
        f.getParentFile().mkdirs();
        FileHandler handler = new FileHandler(f.getPath(), true);
        handler.setFormatter(new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
    }

    public static void setLoggerLevel(String loggerName, Level level, boolean withHandlers) {
        Logger logger = Logger.getLogger(loggerName);
        logger.setLevel(level);
        if (withHandlers) {
            for (java.util.logging.Handler h : logger.getHandlers()) {
                h.setLevel(level);
            }
        }
    }
}
