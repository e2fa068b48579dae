// Stand-in for the maker's framework (com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter): PostgreSQL adapter of the
// product. dbProps holds server.home/conf/database_params.conf. PostgreSQL runs here as a system service started
// outside the program, so startAndCheckDBServer only waits (up to 30 s) until the server accepts a connection.
package com.calvodex.ads.fw.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class ADSPostgresDBAdapter {
    protected Properties dbProps = new Properties();

    public ADSPostgresDBAdapter() {
        try {
            Properties p = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
            if (p != null) dbProps.putAll(p);
        } catch (Exception e) {
            // no params file: the caller passes the connection details
        }
    }

    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Connection c = DriverManager.getConnection(connectionURL, userName, password)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new IOException("PostgreSQL does not answer at " + connectionURL + ": " + e.getMessage(), e);
            }
            try { Thread.sleep(1000); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); throw new IOException(ie); }
        }
    }
}
