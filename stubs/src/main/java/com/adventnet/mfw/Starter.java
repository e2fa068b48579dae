// Stand-in for the maker's framework host (com.adventnet.mfw.Starter): a host that starts the program here. It runs the
// program from server.home/bin (in a JVM of its own when started elsewhere, e.g. by exec:java), sets
// server.home/server.dir and the folder the product runs from (user.dir: server.home/bin), brings up persistence (the
// first connection creates the database and, on a cold start, the schema), writes the log to server.home/logs too, starts the task engine and the bundled Redis (when installed), starts the sign-in and support upload stand-ins (nativehost.AzureHost, supporthost.SupportUploadHost), creates and starts the services named in server.home/conf/services.conf and serves
// the web layer server.home/webapps/erp (its WEB-INF/web.xml) in embedded Tomcat on port -Dhttp.port (8080), which its
// start records as the install's port in conf/server.xml.
// Filters and listeners of web.xml whose class is not in the build are left out with a warning, so the rest starts.
// Cookies are read and written by Tomcat's legacy cookie processor, as in the Tomcat the program shipped with: the
// program's cookies hold values with spaces (the SSO ticket's product name), which the RFC 6265 processor refuses.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.erp.server.redis.RedisManager;
import com.calvodex.erp.start.util.SDInstallUtil;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public class Starter {
    private static final Logger LOG = Logger.getLogger(Starter.class.getName());
    private static final List<Service> SERVICES = new ArrayList<>();
    private static boolean redisStarted;
    private static boolean fileLog;

    public static void main(String[] args) throws Exception {
        File bin = new File(System.getProperty("server.home", "003_calvodex/src/main/resources/server-home"), "bin").getCanonicalFile();
        if (!bin.equals(new File("").getCanonicalFile())) System.exit(runIn(bin, args));
        initialize();
        startServices();
        int port = Integer.getInteger("http.port", 8080);
        if (port != SDInstallUtil.getWebServerPort()) SDInstallUtil.changeWebServerPort(port); // the install's port (conf/server.xml), which the update tool checks
        Tomcat tomcat = startWeb();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { tomcat.stop(); } catch (Exception e) { LOG.log(Level.WARNING, "Cannot stop Tomcat", e); }
            for (Service s : SERVICES) {
                try { s.stop(); } catch (Throwable e) { LOG.log(Level.WARNING, "Cannot stop " + s.getClass().getName(), e); }
            }
            SchedulerImpl.stop();
        }));
        tomcat.getServer().await();
    }

    /** The program opens files relative to the folder it runs from (server.home/bin: ../logs/...), and a JVM cannot change
     *  its working folder (exec:java runs the start in Maven's, at the project root); so the start goes on in a JVM that runs
     *  there, with the same class path (exec:java's: the class loader's), settings and output, stopped with this one. */
    private static int runIn(File bin, String[] args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", Starter.class.getClassLoader() instanceof URLClassLoader
                ? Arrays.stream(((URLClassLoader) Starter.class.getClassLoader()).getURLs()).map(u -> new File(u.getPath()).getPath()).collect(Collectors.joining(File.pathSeparator))
                : System.getProperty("java.class.path"), "-Djava.library.path=" + Arrays.stream(System.getProperty("java.library.path").split(File.pathSeparator))
                .map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator)), "-Dserver.home=" + bin.getParent()));
        for (String k : System.getProperties().stringPropertyNames())
            if (!k.matches("(java|sun|os|user|file|line|path|native|stdout|stderr|jdk\\.debug|server\\.home)\\b.*")) cmd.add("-D" + k + "=" + System.getProperty(k));
        cmd.add(Starter.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(bin).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        return p.waitFor();
    }

    /** server.home/server.dir, the folder it runs from (user.dir: server.home/bin), persistence (schema on a cold start)
     *  and the task engine. */
    public static void initialize() throws Exception {
        String home = new File(System.getProperty("server.home", "003_calvodex/src/main/resources/server-home")).getAbsolutePath();
        System.setProperty("server.home", home);
        if (System.getProperty("server.dir") == null) System.setProperty("server.dir", home);
        System.setProperty("user.dir", new File(home, "bin").getPath()); // the product runs from its bin folder (uploads in license/)
        logToFile(home);
        RelationalAPI.getInstance().getConnection().close();
        SchedulerImpl.start();
        startRedis();
    }

    /** The program's log (java.util.logging) goes to server.home/logs/serverout<n>.txt too, where the program keeps its
     *  logs (build.log, thread dumps) and from where the support bundle zips them. */
    private static synchronized void logToFile(String home) {
        if (fileLog) return;
        try {
            new File(home, "logs").mkdirs();
            FileHandler file = new FileHandler(new File(home, "logs/serverout%g.txt").getPath(), 10_000_000, 10, true);
            file.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(file);
            fileLog = true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot write the log under " + home + "/logs", e);
        }
    }

    /** The bundled Redis (server.home/redis, see stubs/redis/setup): its password is read (and the placeholder replaced,
     *  which starts the server on the first start) in the background and the server is started; it is shut down with the
     *  host. Left out when it is not installed. The program reads redis.conf as "key value" lines, so the blank lines that
     *  Redis's CONFIG REWRITE (the password change) leaves in it are taken out first. */
    private static synchronized void startRedis() {
        File conf = new File(System.getProperty("server.home"), "redis/conf/redis.conf");
        if (redisStarted || !conf.isFile()) return;
        redisStarted = true;
        try {
            List<String> lines = Files.readAllLines(conf.toPath());
            if (lines.removeIf(String::isBlank)) Files.write(conf.toPath(), lines);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Cannot read " + conf, e);
        }
        new Thread(() -> {
            RedisManager.setPassword();
            RedisManager.checkAndStartServer(5);
        }, "RedisStart").start();
        Runtime.getRuntime().addShutdownHook(new Thread(RedisManager::stopServer));
    }

    /** Creates and starts each service class named in conf/services.conf (one a line, # comments); a failing one is skipped. */
    static void startServices() throws Exception {
        File conf = new File(System.getProperty("server.home"), "conf/services.conf");
        nativehost.AzureHost.start(); // the sign-in stand-in, which the Office 365 service's app-status check reaches at its start
        supporthost.SupportUploadHost.start(); // the vendor's support upload service, unless -Do365.support.upload.url names one
        for (String line : Files.readAllLines(conf.toPath())) {
            String name = line.trim();
            if (name.isEmpty() || name.startsWith("#")) continue;
            try {
                Service s = (Service) Class.forName(name).getDeclaredConstructor().newInstance();
                s.create(null);
                s.start();
                SERVICES.add(s);
                LOG.info("Started service " + name);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Service " + name + " not started", e);
            }
        }
    }

    static Tomcat startWeb() throws Exception {
        File webapp = new File(System.getProperty("server.home"), "webapps/erp");
        int port = Integer.getInteger("http.port", 8080);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "erp-tomcat-" + port).getPath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context ctx = tomcat.addWebapp("", webapp.getAbsolutePath());
        ctx.setParentClassLoader(Starter.class.getClassLoader());
        // the web client's files are served under /exchange too (the program's links: /exchange/charts/, /exchange/index.html)
        WebResourceRoot resources = new StandardRoot(ctx);
        resources.addPreResources(new DirResourceSet(resources, "/exchange", webapp.getAbsolutePath(), "/"));
        ctx.setResources(resources);
        ctx.setCookieProcessor(new LegacyCookieProcessor());
        ctx.setAllowCasualMultipartParsing(true); // uploads reach the program through SecurityRequestWrapper.getMultipartParameter
        ctx.getPipeline().addValve(new WebLogin());
        ctx.setRealm(new WebLogin.Realm());
        // runs after ContextConfig has read web.xml and before the filters and listeners start
        ctx.addLifecycleListener(event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) configure(ctx);
        });
        tomcat.start();
        LOG.info("Web layer on http://localhost:" + port + "/ (webapp " + webapp + ")");
        return tomcat;
    }

    private static void configure(Context ctx) {
        for (FilterDef def : ctx.findFilterDefs()) {
            if (loadable(def.getFilterClass())) continue;
            LOG.warning("Filter " + def.getFilterName() + " left out: class " + def.getFilterClass() + " is not in the build");
            for (FilterMap map : ctx.findFilterMaps()) if (map.getFilterName().equals(def.getFilterName())) ctx.removeFilterMap(map);
            ctx.removeFilterDef(def);
        }
        for (String listener : ctx.findApplicationListeners()) {
            if (loadable(listener)) continue;
            LOG.warning("Listener " + listener + " left out: it is not in the build");
            ctx.removeApplicationListener(listener);
        }
        FilterDef host = new FilterDef();
        host.setFilterName("HostCredentialFilter");
        host.setFilter(new WebLogin.CredentialFilter());
        host.setFilterClass(WebLogin.CredentialFilter.class.getName());
        ctx.addFilterDef(host);
        FilterMap map = new FilterMap();
        map.setFilterName("HostCredentialFilter");
        map.addURLPattern("/*");
        ctx.addFilterMapBefore(map);
    }

    private static boolean loadable(String className) {
        try {
            Class.forName(className, true, Starter.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
