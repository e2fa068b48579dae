/*
 * Postgres adapter that, before the inherited start-and-check step, copies superuser_pass from the
 * database params file into the inherited dbProps when no url is configured. Its version check
 * always passes.
 */
package com.calvodex.erp.server.postgres;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter;

import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ERPPostgresDBAdapter extends ADSPostgresDBAdapter{

    Logger logger = Logger.getLogger(ERPPostgresDBAdapter.class.getName());

    @Override
    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
        try {
            if (!dbProps.containsKey("url")) {
                Properties properties = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
                if (properties != null && properties.containsKey("superuser_pass")) {
                    this.dbProps.put("superuser_pass", properties.getProperty("superuser_pass"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting superuser password", e);
        }finally {
            // Because this call sits in finally, the server start still runs when reading the
            // params file fails; that failure is only logged at INFO.
            super.startAndCheckDBServer(connectionURL,userName,password,port);
        }
    }

    /**
     * Always returns true after logging, so any connected server version is accepted.
     */
    public boolean validateVersion(Connection con) {
        logger.log(Level.INFO,"validateVersion");
        return true;
    }
}
