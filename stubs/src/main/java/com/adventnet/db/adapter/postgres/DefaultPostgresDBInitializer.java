// Stand-in for the maker's persistence framework (com.adventnet.db.adapter.postgres): the PostgreSQL server initializer
// the program extends. The server runs outside the program; this checks its version.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.util.logging.Logger;

public class DefaultPostgresDBInitializer {
    protected void validateVersion() {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            if (!new PostgresDBAdapter().validateVersion(c)) throw new IllegalStateException("Unsupported PostgreSQL version");
        } catch (java.sql.SQLException e) {
            Logger.getLogger(DefaultPostgresDBInitializer.class.getName()).warning("Cannot check the PostgreSQL version: " + e);
        }
    }
}
