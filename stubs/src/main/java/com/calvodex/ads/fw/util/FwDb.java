// Helper of the stand-ins for the maker's shared framework (com.calvodex.ads.fw); not a maker class.
// Plain JDBC on the program's database through RelationalAPI, plus the server.home paths and
// conf/product.conf that the stand-ins read. Table and column names are unquoted (Postgres folds
// them to lower case); result rows come back as JSONObjects keyed by UPPER-case column names.
package com.calvodex.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;

public final class FwDb {
    private FwDb() {}

    public static String home() {
        return System.getProperty("server.home", "003_calvodex/src/main/resources/server-home");
    }

    public static String serverDir() {
        return System.getProperty("server.dir", home());
    }

    public static File file(String relative) {
        return new File(home(), relative);
    }

    public static Properties props(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (Exception e) { /* unreadable: empty */ }
        }
        return p;
    }

    public static Properties productConf() {
        return props(file("conf/product.conf"));
    }

    public static Connection connection() throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    public static List<JSONObject> query(String sql, Object... args) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Integer && md.getColumnType(i) == java.sql.Types.BIGINT) v = ((Integer) v).longValue();
                    if (v != null) row.put(md.getColumnLabel(i).toUpperCase(), v);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public static JSONObject first(String sql, Object... args) throws Exception {
        List<JSONObject> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static Object scalar(String sql, Object... args) throws Exception {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    public static int update(String sql, Object... args) throws Exception {
        try (Connection c = connection(); PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** Inserts values into table and returns the primary key: the database's generated one, else MAX+1. */
    public static Long insert(String table, String pkColumn, Map<String, Object> values) throws Exception {
        values.remove(pkColumn);
        try {
            return toLong(scalar(insertSql(table, values, pkColumn), values.values().toArray()));
        } catch (SQLException e) {
            if (!"23502".equals(e.getSQLState())) throw e; // no default for the key: number it here
        }
        synchronized (FwDb.class) {
            Object max = scalar("SELECT MAX(" + pkColumn + ") FROM " + table);
            long id = max == null ? 1L : toLong(max) + 1L;
            values.put(pkColumn, id);
            scalar(insertSql(table, values, pkColumn), values.values().toArray());
            return id;
        }
    }

    private static String insertSql(String table, Map<String, Object> values, String pkColumn) {
        return "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ") RETURNING " + pkColumn;
    }

    public static Long toLong(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).longValue();
        return Long.valueOf(o.toString().trim());
    }
}
