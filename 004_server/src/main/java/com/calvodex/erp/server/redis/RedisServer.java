/*
 * Runs the Redis executable bundled under server.home as a child process on its own thread. It
 * records the process, the port used and whether the server reported readiness in static fields
 * that RedisManager and CustomJedisPool read. run takes the port from redis.conf, moving to the
 * first free one within 100 above it, and passes that port on the command line. It then reads the
 * process's merged output until the stream closes, so the thread lives as long as that stream
 * stays open.
 */
package com.calvodex.erp.server.redis;

import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisServer extends Thread {

    private static Logger logger = Logger.getLogger("ERPLogger");
    private static Process redisProcess = null;
    /**
     * Used as the default when redis.conf has no port entry. run overwrites it with the port
     * actually chosen, and it is volatile so other threads see the new value.
     */
    private static volatile int port = 6479;
    /**
     * Set to true when the startup banner appears; this class never sets it back to false.
     */
    private static volatile boolean isReady = false;
    public static String host = "localhost";

    public static boolean isIsReady() {
        return isReady;
    }

    public static int getPort() {
        return port;
    }

    public static Process getRedisProcess() {
        return redisProcess;
    }

    @Override
    public void run() {
        try {
            setName(this.getClass().getSimpleName());
            String serverHome = new File(System.getProperty("server.home")).getCanonicalPath();
            String redisHome = serverHome + File.separator + "redis";
            String redisExeHome = redisHome + File.separator + "bin";
            String redisConfFileName = redisHome + File.separator + "conf" + File.separator + "redis.conf";
            String redisExe;
            if ("32".equalsIgnoreCase(CommonUtil.getBuildArchitecture())) {
                redisExe = redisExeHome + File.separator + "erp-redis-server-32.exe";
            } else {
                redisExe = redisExeHome + File.separator + "erp-redis-server.exe";
            }
            String redisData = redisHome + File.separator + "data";
            String redisLogs = redisHome + File.separator + "logs";
            File f = new File(redisData);
            File logs = new File(redisLogs);
            f.mkdirs();
            logs.mkdirs();
            List<String> command = new ArrayList<>();
            command.add(redisExe);
            command.add(redisConfFileName);
            // For example, a conf value of 6479 with 6479 taken and 6480 free yields 6480, and
            // --port makes the server use it over the conf file. If nothing in range is free, the
            // null result throws on unboxing, the catch logs it and no process is launched.
            Integer defaultPort = Integer.parseInt(RedisManager.getServerProps("port", port + ""));
            Integer availablePort = RedisManager.getAvailablePort(defaultPort, 100);
            port = availablePort;
            command.add("--port");
            command.add(availablePort.toString());
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(new File(redisExeHome));
            // Merging stderr into stdout lets one reader drain all the output, so the child does
            // not stall on a full error pipe.
            processBuilder.redirectErrorStream(true);
            String result = "";
            redisProcess = processBuilder.start();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(redisProcess.getInputStream()));
            String str = bufferReader.readLine();
            while (str != null) {
                result = result + str + "\n";
                // The line must contain the banner, ignoring case.
                if (str.toLowerCase(Locale.ROOT).contains("ready to accept connections")) {
                    isReady = true;
                }
                str = bufferReader.readLine();
            }
            bufferReader.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while starting server", e);
        }

    }
}
