// Stand-in for the maker's persistence framework (com.adventnet.db.adapter.postgres): the PostgreSQL adapter. The server
// is run outside the program (started by the start command), so it is not a bundled one; startAndCheckDBServer only
// checks that it answers.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import java.io.IOException;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PostgresDBAdapter implements DBAdapter {
    private static final SQLGenerator GENERATOR = new SQLGenerator();
    protected Properties dbProps = new Properties();

    public SQLGenerator getSQLGenerator() { return GENERATOR; }
    public boolean isBundledDB() { return false; }

    public List<String> getTables(Connection c) throws SQLException {
        List<String> l = new ArrayList<>();
        try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next()) l.add(rs.getString("TABLE_NAME"));
        }
        return l;
    }

    public void initialize(Properties props) { if (props != null) dbProps.putAll(props); }

    protected void startAndCheckDBServer(String connectionURL, String userName, String password, int port) throws IOException {
        try (Connection c = DriverManager.getConnection(connectionURL, userName, password)) {
            if (!validateVersion(c)) throw new IOException("Unsupported PostgreSQL version");
        } catch (SQLException e) {
            throw new IOException("PostgreSQL is not answering at " + connectionURL, e);
        }
    }

    public boolean validateVersion(Connection c) {
        try { return c.getMetaData().getDatabaseMajorVersion() >= 10; } catch (SQLException e) { return false; }
    }
}
