/*
 * Postgres initializer whose version validation only logs a message and does not call the parent's
 * check.
 */
package com.calvodex.erp.server.postgres;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ERPPostgresDBInitializer extends DefaultPostgresDBInitializer {

    Logger logger = Logger.getLogger(ERPPostgresDBInitializer.class.getName());

    protected void validateVersion() {
        logger.log(Level.INFO,"validateVersion");
    }
}
