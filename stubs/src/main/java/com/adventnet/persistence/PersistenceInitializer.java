// Stand-in for the maker's persistence framework (com.adventnet.persistence): configuration of the persistence layer.
// DB connection settings come from server.home/conf/database_params.conf (Properties: url, username, password,
// drivername, ...), other settings from server.home/conf/Persistence/persistence-configurations.xml (and the -ext.xml
// written by ConfigurationParser). The database server runs outside the program, so stopDB does nothing.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class PersistenceInitializer {
    private static Map<String, String> configuration;

    public static String getServerHome() {
        return System.getProperty("server.home", System.getProperty("server.dir", "003_calvodex/src/main/resources/server-home"));
    }

    public static String getDBParamsFilePath() { return new File(getServerHome(), "conf/database_params.conf").getPath(); }

    public static Properties getDBProps(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) { p.load(in); }
        return p;
    }

    /** database_params.conf with defaults for what it does not set. */
    public static Properties getDefaultDBProps() {
        Properties p = new Properties();
        p.setProperty("url", "jdbc:postgresql://localhost:5432/erpdb");
        p.setProperty("username", "postgres");
        p.setProperty("password", "postgres");
        p.setProperty("drivername", "org.postgresql.Driver");
        File f = new File(getDBParamsFilePath());
        if (f.isFile()) try { p.putAll(getDBProps(f.getPath())); } catch (IOException e) {
            Logger.getLogger(PersistenceInitializer.class.getName()).warning("Cannot read " + f + ": " + e);
        }
        return p;
    }

    public static synchronized void loadPersistenceConfigurations() {
        File dir = new File(getServerHome(), "conf/Persistence");
        Map<String, String> m = ConfigurationParser.read(new File(dir, "persistence-configurations.xml"));
        m.putAll(ConfigurationParser.read(new File(getServerHome(), "conf/" + ConfigurationParser.EXTENDED_FILE)));
        m.putIfAbsent("DBName", "postgres");
        configuration = m;
    }

    public static synchronized String getConfigurationValue(String name) {
        if (configuration == null) loadPersistenceConfigurations();
        return configuration.get(name);
    }

    /** True when this run created the schema (the table systemparams was missing). */
    public static boolean isColdStart() {
        try { return RelationalAPI.getInstance().isColdStart(); } catch (java.sql.SQLException e) { throw new IllegalStateException("Database not reachable", e); }
    }

    /** Personalities are not configured from files here: Persistence.getForPersonality follows the foreign keys. */
    public static void loadPersonality(String moduleName, String moduleDir) { }

    public static void stopDB() { }

    public static void stopDB(Properties dbProps, DBAdapter adapter) { }
}
