/*
 * Runs as an update pre-process step. When the bundled PostgreSQL server is in use and the
 * configured user is postgres with an empty password, it gives that user a password and records it
 * in the database params file. install first loads the execution properties, the database params
 * and the persistence configuration; any failure there returns 9. It then connects as postgres and
 * reads that account's stored password from pg_shadow. If the stored value equals a fixed value,
 * it only rewrites the params file; otherwise it runs ALTER USER first and then rewrites the file.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DBParamsPreProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(DBParamsPreProcessor.class.getName());
    /**
     * Holds the database params loaded by install; null until install loads them, and read again
     * later in the same call.
     */
    static Properties dbParams = null;

    @Override
    public String getErrorMsg() {
        return null;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public int install(Properties executionProperties) {
        // Sets the system property UpdateOperation to "1" before any other step runs.
        System.setProperty("UpdateOperation", String.valueOf(1));
        ConfigurationParser instance;
        try {
            UpdateManagerUtil.init(executionProperties);
            dbParams = PersistenceInitializer.getDBProps(Paths.get(UpdateManagerUtil.getServerDir(), "conf", "database_params.conf").toString());
            Path pers_conf_xml_Path = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "Persistence", "persistence-configurations.xml");
            instance = new ConfigurationParser(pers_conf_xml_Path.toString());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return 9;
        }
        String dbName = instance.getConfigurationValue("DBName");
        // Boolean.valueOf gives false for null or any text other than "true" in any case, so only
        // an explicit true enables the path below.
        boolean startDBServer = Boolean.valueOf(instance.getConfigurationValue("StartDBServer"));
        LOGGER.log(Level.INFO, "DBName ::: {0}", dbName);
        LOGGER.log(Level.INFO, "startDBServer ::: {0}", startDBServer);
        // Only the bundled-server case goes on; any other database, or StartDBServer not true,
        // returns 1 without changes.
        if (dbName.equalsIgnoreCase("postgres") && startDBServer) {
            String username = dbParams.getProperty("username");
            String password = dbParams.getProperty("password");
            String url = dbParams.getProperty("url");
            String dbPass = null;
            try {
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException ex) {
                LOGGER.info("Error while loading driver");
                LOGGER.log(Level.SEVERE, null, ex);
                return 9;
            }
            // Only a postgres user (any case) with a missing or blank password is handled; a
            // non-blank password returns 1 untouched.
            if (username.equalsIgnoreCase("postgres") && (password == null || password.trim().isEmpty())) {
                // Any exception not handled by the inner catches ends in the outer catch and
                // returns 9, including a failed connection or an IOException from rewriting the
                // file.
                try (Connection conn = DriverManager.getConnection(url, "postgres", "dummyabc")) {
                    try (Statement createStatement1 = conn.createStatement()) {
                        ResultSet rs = null;
                        try {
                            rs = createStatement1.executeQuery("SELECT * FROM pg_shadow WHERE usename='postgres'");
                            // If several rows come back, the last row's passwd is kept; with no
                            // rows dbPass stays null and the else branch runs.
                            while (rs.next()) {
                                dbPass = rs.getString("passwd");
                            }
                        } catch (Exception ex) {
                            LOGGER.info("Error while executing query");
                            LOGGER.log(Level.SEVERE, null, ex);
                            return 9;
                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                        }
                    }
                    // A stored value equal to this fixed value, ignoring case, skips ALTER USER,
                    // and only the params file is rewritten.
                    if (dbPass != null && !dbPass.trim().isEmpty() && dbPass.equalsIgnoreCase("md53175bce1d3201d16594cebf9d7eb3f9d")) {
                        LOGGER.info("Updating DB params conf");
                        if (updatePasswordInDBConf("postgres")) {
                            LOGGER.info("Updated DB params conf");
                        }
                    } else {
                        final String query = "ALTER USER " + username + " WITH ENCRYPTED PASSWORD '" + "postgres" + "'";
                        try {
                            try (Statement stmt = conn.createStatement()) {
                                // The masking replaces every case-sensitive occurrence of
                                // "postgres" in the logged text, so a user name spelled that way
                                // is masked too.
                                LOGGER.log(Level.FINE, "Going to execute statement :: [{0}]", new Object[]{query.replace("postgres", "*********")});
                                stmt.executeUpdate(query);
                                LOGGER.log(Level.FINE, "Executed statement :: [{0}]", new Object[]{query.replace("postgres", "*********")});
                                if (updatePasswordInDBConf("postgres")) {
                                    LOGGER.info("Updated DB params conf");
                                }
                            }
                        } catch (SQLException ex) {
                            LOGGER.info("Problem while setting password.");
                            LOGGER.log(Level.SEVERE, null, ex);
                            return 9;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.info("Trust mode is not enabled");
                    LOGGER.log(Level.SEVERE, null, e);
                    return 9;
                }
            } else {
                LOGGER.info("Password already present in DB params so ignoring execution");
                return 1;
            }
        } else {
            LOGGER.info("Database is not bundled postgres hence ignoring execution");
            return 1;
        }
        // Reached after either successful branch; a false result from the file rewrite still
        // returns 1.
        return 1;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override
    public int revert(Properties executionProperties) {
        // revert does nothing and always reports 0.
        return 0;
    }

    /**
     * Rewrites the params file so it holds exactly one uncommented password line. It returns true
     * whenever it returns normally, because a missing line is appended.
     */
    private static boolean updatePasswordInDBConf(final String password) throws IOException {
        String fileNameWithAbsolutePath = PersistenceInitializer.getDBParamsFilePath();
        final File dbparamsPath = new File(fileNameWithAbsolutePath);
        if (!dbparamsPath.exists()) {
            throw new FileNotFoundException("Specified File Not Found :: [" + fileNameWithAbsolutePath + "]");
        }
        final StringBuffer buffer = new StringBuffer();
        BufferedReader br = null;
        BufferedWriter bw = null;
        boolean addedNewPassword = false;
        try {
            br = new BufferedReader(new FileReader(dbparamsPath));
            String line = br.readLine();
            // Matches a trimmed line of any number of '#', then "password", then '=' or a space.
            // For example, "#password=" and "password abc" both match: the first becomes
            // "password=postgres" and the second is dropped.
            final String regex = "(#*)(password)(=| ).*";
            Pattern.compile(regex);
            while (line != null) {
                // Every kept line is written back trimmed, so leading and trailing whitespace is
                // lost.
                line = line.trim();
                if (line.matches(regex)) {
                    if (!addedNewPassword) {
                        buffer.append("password=" + password + "\n");
                        addedNewPassword = true;
                    }
                }
                else {
                    buffer.append(line + "\n");
                }
                line = br.readLine();
            }
            // No matching line was found, so the password line is appended at the end.
            if (!addedNewPassword) {
                buffer.append("password=" + password + "\n");
                addedNewPassword = true;
            }
            // The file is opened for writing only after reading has finished, so a read failure
            // leaves it unchanged.
            bw = new BufferedWriter(new FileWriter(dbparamsPath));
            bw.write(buffer.toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The exception is printed and rethrown; the finally block still closes the reader
            // and, if it was opened, the writer.
            throw ex;
        }
        finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }
        return addedNewPassword;
    }
}
