// Stand-in for the maker's persistence framework (com.adventnet.db.adapter): the database adapter reached through
// RelationalAPI.getDBAdapter().
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface DBAdapter {
    SQLGenerator getSQLGenerator();
    /** Names of the tables of the connection's current schema. */
    List<String> getTables(Connection connection) throws SQLException;
    /** True when the database server is the one shipped with and started by the product. */
    boolean isBundledDB();
}
