// Stand-in for the maker's persistence framework (com.adventnet.ds.query): the result of a select, over a JDBC ResultSet (column names match case-insensitively).
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    final ResultSet rs;
    final Statement stmt;

    public DataSet(ResultSet rs, Statement stmt) { this.rs = rs; this.stmt = stmt; }

    public boolean next() throws SQLException { return rs.next(); }
    public Object getValue(String column) throws SQLException { return rs.getObject(column); }
    public Object getValue(int index) throws SQLException { return rs.getObject(index); }
    public String getAsString(String column) throws SQLException { Object v = getValue(column); return v == null ? null : v.toString(); }
    public String getAsString(int index) throws SQLException { Object v = getValue(index); return v == null ? null : v.toString(); }
    public String getString(String column) throws SQLException { return getAsString(column); }
    public String getString(int index) throws SQLException { return getAsString(index); }
    public Long getAsLong(String column) throws SQLException { return toLong(getValue(column)); }
    public Long getAsLong(int index) throws SQLException { return toLong(getValue(index)); }
    public long getLong(String column) throws SQLException { return rs.getLong(column); }
    public long getLong(int index) throws SQLException { return rs.getLong(index); }
    public Boolean getAsBoolean(String column) throws SQLException { return toBoolean(getValue(column)); }
    public Boolean getAsBoolean(int index) throws SQLException { return toBoolean(getValue(index)); }
    public int findColumn(String column) throws SQLException { return rs.findColumn(column); }
    public int getColumnCount() throws SQLException { return rs.getMetaData().getColumnCount(); }
    public String getColumnName(int index) throws SQLException { return rs.getMetaData().getColumnLabel(index); }
    public int getColumnType(int index) throws SQLException { return rs.getMetaData().getColumnType(index); }
    public boolean isClosed() throws SQLException { return rs.isClosed(); }
    public ResultSet getResultSet() { return rs; }
    public void close() throws SQLException {
        try { rs.close(); } finally { if (stmt != null) stmt.close(); }
    }

    static Long toLong(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof java.util.Date) return ((java.util.Date) v).getTime();
        return Long.valueOf(v.toString().trim());
    }
    static Boolean toBoolean(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("t");
    }
}
