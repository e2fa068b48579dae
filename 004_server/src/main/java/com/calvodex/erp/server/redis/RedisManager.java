/*
 * Controls a bundled Redis server process and the one shared connection pool to it. getJedisPool
 * builds the pool lazily under a lock, once checkAndStartServer or pingServer shows the server
 * answering. startServer runs RedisServer on its own thread and then polls with pingServer.
 * Settings come from redis.conf under server.home and are cached. setPassword takes requirepass
 * from it, or generates a password and installs it through changePassword, which rebuilds the
 * pool. Stopping tries SHUTDOWN, then destroys the child process, then runs a WMIC terminate
 * command.
 */
package com.calvodex.erp.server.redis;

import com.adventnet.persistence.PersistenceUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;

public class RedisManager {

    /**
     * Null until getJedisPool builds it; changePassword sets it back to null to force a rebuild
     * with the new password.
     */
    private static CustomJedisPool jedisPool = null;
    private static Object sync = new Object();
    private static Logger logger = Logger.getLogger("ERPLogger");
    private static Properties redisProperties;
    /**
     * Used for AUTH by pingServer and stopServer, and passed to each new pool. It stays null until
     * setPassword or changePassword assigns it.
     */
    private static String password;

    /**
     * Every pool gets the same fixed limits. It holds up to 50 connections and keeps 5 to 25 idle.
     * Each connection is validated on borrow, on return and while idle. Every 60 s an eviction run
     * checks 3 idle connections, and those idle over 60 s can be evicted. Borrowers block while
     * all 50 are in use.
     */
    private static JedisPoolConfig getPoolConfig(Properties props) {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(50);
        jedisPoolConfig.setMaxIdle(25);
        jedisPoolConfig.setMinIdle(5);
        jedisPoolConfig.setTestOnBorrow(true);
        jedisPoolConfig.setTestOnReturn(true);
        jedisPoolConfig.setTestWhileIdle(true);
        jedisPoolConfig.setMinEvictableIdleTimeMillis(60000);
        jedisPoolConfig.setTimeBetweenEvictionRunsMillis(60000);
        jedisPoolConfig.setNumTestsPerEvictionRun(3);
        jedisPoolConfig.setBlockWhenExhausted(true);
        return jedisPoolConfig;
    }

    protected static CustomJedisPool getJedisPool() {
        synchronized (sync) {
            if (jedisPool == null) {
                // With retry 5 there are up to 6 start attempts, each failure followed by a 1 s
                // pause. If the server neither started nor answers a ping, jedisPool stays null
                // and null is returned, so the next call tries again.
                boolean started = checkAndStartServer(5);
                logger.log(Level.INFO, "redis server started: "+started);
                if(started || pingServer()) {
                    jedisPool = new CustomJedisPool(getPoolConfig(null), password);
                }
            }
        }
        return jedisPool;
    }

    private static Properties getServerProps() {
        try {
            // Loaded only on the first call. If reading throws, the exception is logged and
            // whatever lines were read before it stay cached; the file is not read again.
            if(redisProperties==null){
                redisProperties = new Properties();
                // Reads server.home/redis/conf/redis.conf once and caches it. Each line is split
                // on single spaces: the first token is the key, the second the value, and any
                // further tokens are ignored. A line without a space is skipped.
                try (FileReader fileReader = new FileReader(new File(System.getProperty("server.home")+File.separator+"redis"+File.separator+"conf"+File.separator+"redis.conf"));
                     BufferedReader bufferedReader = new BufferedReader(fileReader)) {
                    String readLine;
                    while ( (readLine = bufferedReader.readLine() ) != null) {
                        String []p = readLine.split(" ");
                        if (p.length > 1) {
                            redisProperties.put(p[0], p[1]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return redisProperties;
    }

   /**
    * Values are the raw second tokens from redis.conf; for example, the line "port 6380" yields
    * "6380". defaultValue is used only when the key is absent.
    */
   public static String getServerProps(String param, String defaultValue) {
        Properties props = getServerProps();
        return props.getOrDefault(param, defaultValue).toString();
    }

    /**
     * Tries port, port+1 and so on up to port+range inclusive, returning the first number a
     * ServerSocket can bind or null when none can. For example, (6479, 100) tries 6479 through
     * 6579.
     */
    public static Integer getAvailablePort(int port, int range) {
        return getAvailablePort(port, range, (port + range));
    }

    private static Integer getAvailablePort(int port, int range, int max) {
        try {
            if (port > max) {
                return null;
            }
            // Binding and closing at once only shows the port is free at this moment. Any
            // exception, not just a port in use, moves on to the next number.
            ServerSocket s = new ServerSocket(port);
            s.setReuseAddress(true);
            s.close();
            return port;
        } catch (Exception e) {
            port++;
            return getAvailablePort(port, range, max);
        }
    }

    public static void init() {
        // Does nothing when the build architecture string contains 32. A failed stop is logged so
        // the start still runs.
        if (!CommonUtil.getBuildArchitecture().contains("32")) {
            try {
                stopServer();
            } catch (Exception e) {
                logger.log(Level.INFO, "Redis server stop before start: "+e.getMessage());
            }
            try {
                startServer();
            } catch (Exception e) {
                logger.log(Level.INFO, "Redis server start: "+e.getMessage());
            }
        }
    }

    /**
     * Returns true at once if the server already answers a ping. Otherwise it calls startServer up
     * to retry+1 times. On a 32 build it returns false without trying.
     */
    public static boolean checkAndStartServer(int retry) {
        boolean started = false;
        if (!CommonUtil.getBuildArchitecture().contains("32")) {
            if (pingServer()) {
                return true;
            }
            while (retry >= 0) {
                started = startServer();
                if (started) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retry--;
            }
        }
        return started;      
    }
    
    public static void setPassword() {
        Properties props = getServerProps();
        password = props.getProperty("requirepass");
        // A missing requirepass, or the placeholder value, gets a new random password;
        // changePassword sets it on the server and writes it to redis.conf with CONFIG REWRITE. A
        // configured value only has its double quotes stripped, so "abc" becomes abc.
        if (password == null || password.equalsIgnoreCase("<default-redis-password>")) {
            String newPassword = PersistenceUtil.generateRandomPassword();
            changePassword(newPassword);
        } else {
            password = password.replace("\"", "");
        }
    }
    
    public static void changePassword(String newPassword) {
        try {
            // This connection comes from the current pool, which still authenticates with the old
            // password.
            try (Jedis jedis = getJedisPool().getResource()) {
                jedis.configSet("requirepass", newPassword);
                jedis.configRewrite();
                password = newPassword;
                // Nulling jedisPool makes getJedisPool build a pool with the new password. The old
                // pool is closed only after a connection from the new one authenticates, and any
                // failure is logged.
                CustomJedisPool oldPool = jedisPool;
                jedisPool = null;
                try (Jedis redisCon = getJedisPool().getResource()) {
                    redisCon.auth(password);
                }
                if (oldPool != null) {
                    oldPool.close();
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while changing Redis password :"+e.getMessage() );
        }
    }

    /**
     * Synchronized so concurrent callers cannot launch two processes. If the child process started
     * earlier is still running, it returns true without pinging. Otherwise it starts a RedisServer
     * thread, waits 5 s and then polls readiness.
     */
    public static synchronized boolean startServer() {
        logger.log(Level.INFO, "Going to start Redis Server");
        try {
            if (isProcessAlive()) {
                return true;
            }

            logger.log(Level.INFO, "Redis Server Process not alive.");
            RedisServer redisServer = new RedisServer();
            redisServer.start();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                logger.log(Level.INFO, "", ex);
            }

            Boolean isReady = isServerReady(600000L, 5);
            logger.log(Level.INFO, "Redis Server Started.:{0}", isReady);
            // isServerReady gives true or null. A null makes the unboxing for the boolean return
            // throw, and the catch below turns that into false.
            return isReady;
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return false;
    }

    /**
     * exitValue throws IllegalThreadStateException while the child is still running, which is what
     * counts as alive here. A server not launched by this JVM always reads as not alive.
     */
    public static boolean isProcessAlive() {
        if (RedisServer.getRedisProcess() != null) {
           try {
               RedisServer.getRedisProcess().exitValue();
               return false;
           }catch (IllegalThreadStateException  e) {
               return true;
           }
        }
        return false;
    }


    /**
     * Three steps run in order: a SHUTDOWN over a fresh connection, then destroy on the child
     * process (tried twice), then killServer's WMIC command. That last step also reaches a server
     * this JVM did not launch. A failed SHUTDOWN is logged and the later steps still run.
     */
    public static void stopServer() {
        try {
            try (Jedis jedis = new Jedis(RedisServer.host, RedisServer.getPort())) {
                jedis.auth(password);
                jedis.shutdown();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Issue in stopping redis server", e);
        }
        
        if (isProcessAlive()) {
            RedisServer.getRedisProcess().destroy();
            if(isProcessAlive()){
                RedisServer.getRedisProcess().destroy();
            }
        }  
        killServer();
    }

    /**
     * Ready only when PING with the message erp echoes erp back. Any connection or AUTH error
     * counts as not ready.
     */
    public static boolean pingServer() {
        try (Jedis jedis = new Jedis("localhost", RedisServer.getPort())) {
           jedis.auth(password);
           boolean ready = "erp".equals(jedis.ping("erp"));
           logger.log(Level.INFO, "Redis ping: {0}", ready);
           jedis.close();
           return ready;
        } catch (Exception e) {
           logger.log(Level.INFO, "", e);
        }
        return false;
    }
    
    public static Boolean isServerReady(Long waitTime, Integer retry) {
        try {
            // Null arguments default to 1200000 ms and 5 retries. The result is true once a ping
            // succeeds. When retries or time run out, the exception is logged and null is
            // returned, never false.
            return isServerReady(waitTime != null ? waitTime.longValue() : 1200000, retry != null ? retry : 5, System.currentTimeMillis());
        } catch (IllegalStateException | TimeoutException | InterruptedException e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }
    
    private static boolean isServerReady(long waitTime, int retry, long startTime) throws InterruptedException, TimeoutException {
        if (pingServer()) {
            return true;
        }
        // Pings follow each other without a pause, and the time limit is measured from the start
        // time passed down unchanged. With retry 5 there are at most 6 pings.
        if ((startTime) + waitTime < System.currentTimeMillis()) {
            throw new TimeoutException("Max wait time reached");
        }
        if (retry == 0) {
            throw new IllegalStateException("Max retry count reached...");
        }
        return isServerReady(waitTime, retry - 1, startTime);
    }

    public static void killServer() {
        try {
            // Builds a Windows WMIC command that terminates processes with this executable name
            // whose path starts with server.home. Each backslash in server.home is doubled, as WQL
            // string literals require.
            String redisExe =CommonUtil.getBuildArchitecture().contains("32") ? "erp-redis-server-32.exe" :"erp-redis-server.exe" ;
            String[] command = { "WMIC", "/LOCALE:MS_409", "PROCESS", "where",
                    "(NAME='" + redisExe + "' AND ExecutablePath LIKE '" + System.getProperty("server.home").replaceAll("\\\\", "\\\\\\\\") + "%')", "call", "terminate" };
            ProcessBuilder pb = new ProcessBuilder(command);
            Process process = pb.start();
            BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String s;
            // The command's output lines are joined without separators into a single log entry.
            while ((s = inStreamReader.readLine()) != null) {
                output.append(s);
            }
            logger.log(Level.INFO, "Redis StopServer() "+output);
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Issue while killing redis process" , e);
        }
    }
    
}
