// Stand-in for the maker's persistence framework (com.adventnet.db.adapter.postgres): PostgreSQL helpers.
package com.adventnet.db.adapter.postgres;

import com.adventnet.persistence.PersistenceInitializer;
import java.util.Properties;

public class PostgresUtil {
    /** The superuser password from database_params.conf (superuser_pass, else password). */
    public static String getSuperUserPasswordFromDB() {
        Properties p = PersistenceInitializer.getDefaultDBProps();
        return p.getProperty("superuser_pass", p.getProperty("password"));
    }
}
