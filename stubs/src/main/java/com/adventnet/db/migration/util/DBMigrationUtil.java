// Stand-in for the maker's persistence framework (com.adventnet.db.migration.util): copies the data to another
// database server (its password as ChangeDBServer stores it, encrypted by DefaultDBPasswordProvider). PostgreSQL to
// PostgreSQL is done (tables created from the live definitions, rows copied); other targets (MS SQL Server) cannot run
// here and are refused with an SQLException.
package com.adventnet.db.migration.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.mickey.crypto.DefaultDBPasswordProvider;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

public class DBMigrationUtil {
    private static Properties dest;
    private static final DBAdapter ADAPTER = new PostgresDBAdapter();

    public static void initializeMickeyForMigration(String dbType, Properties destDBProps) throws SQLException {
        if (!"postgres".equalsIgnoreCase(dbType)) throw new SQLException("Migration to " + dbType + " is not available in this install");
        dest = destDBProps;
    }

    public static Connection getSrcConnection() throws SQLException { return RelationalAPI.getInstance().getConnection(); }

    public static Connection getDestConnection() throws SQLException {
        if (dest == null) throw new SQLException("No destination database initialized");
        return DriverManager.getConnection(dest.getProperty("url"), dest.getProperty("username"), new DefaultDBPasswordProvider().getPassword(dest.getProperty("password")));
    }

    /**
     * This always returns the PostgreSQL adapter, whatever database type was named, while the
     * framework's version gives the adapter for the destination's own database type.
     */
    public static DBAdapter getDestDBAdapter() { return ADAPTER; }

    public static void migrateTables(String dbType, Properties destDBProps) throws SQLException {
        initializeMickeyForMigration(dbType, destDBProps);
        try (Connection src = getSrcConnection(); Connection dst = getDestConnection(); Statement ss = src.createStatement(); Statement ds = dst.createStatement()) {
            dst.setAutoCommit(false);
            for (String t : ADAPTER.getTables(src)) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t);
                if (td == null) { ds.execute("CREATE TABLE " + SQLGenerator.id(t) + " ()"); continue; } // a table with no columns yet
                td.FKDefs().clear();
                List<String> defaults = new ArrayList<>(); // the source's default expressions, set as they are
                for (ColumnDefinition cd : td.getColumnList()) if (cd.getDefaultValue() != null) {
                    defaults.add("ALTER TABLE " + SQLGenerator.id(t) + " ALTER COLUMN " + SQLGenerator.id(cd.getColumnName()) + " SET DEFAULT " + cd.getDefaultValue());
                    cd.setDefaultValue(null);
                }
                for (String sql : SQLGenerator.createTable(td)) ds.execute(sql);
                for (String sql : defaults) ds.execute(sql);
                StringJoiner cols = new StringJoiner(", "), marks = new StringJoiner(", ");
                for (String c : td.getColumnNames()) { cols.add(SQLGenerator.id(c)); marks.add("?"); }
                try (ResultSet rs = ss.executeQuery("SELECT " + cols + " FROM " + SQLGenerator.id(t));
                     PreparedStatement ps = dst.prepareStatement("INSERT INTO " + SQLGenerator.id(t) + " (" + cols + ") VALUES (" + marks + ")")) {
                    int n = td.getColumnNames().size();
                    while (rs.next()) {
                        for (int i = 1; i <= n; i++) ps.setObject(i, rs.getObject(i));
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                for (ColumnDefinition cd : td.getColumnList()) if (cd.getUniqueValueGeneration() != null)
                    ds.execute("SELECT setval(pg_get_serial_sequence(" + SQLGenerator.literal(t.toLowerCase()) + ", " + SQLGenerator.literal(cd.getColumnName().toLowerCase())
                        + "), COALESCE((SELECT MAX(" + SQLGenerator.id(cd.getColumnName()) + ") FROM " + SQLGenerator.id(t) + "), 0) + 1, false)");
                MetaDataUtil.removeTableDefinition(t);
            }
            dst.commit();
        }
    }
}
