// Stand-in for the maker's persistence framework (com.adventnet.persistence): persistence started outside the server
// (for tools and alarms). The database runs on its own, so starting checks that it answers and stopping does nothing.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;

public class StandAlonePersistence {
    public void startServer() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) { c.isValid(5); }
    }

    public static void stopDB() { PersistenceInitializer.stopDB(); }
}
