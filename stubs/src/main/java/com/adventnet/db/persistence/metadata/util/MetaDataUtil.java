// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata.util): table definitions read
// from the live database (JDBC DatabaseMetaData of the current schema), cached by lower-case name, named as the schema file
// writes them; value conversion by type name.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.*;
import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Long> MISSING = new ConcurrentHashMap<>();   // name -> when it was found missing

    /** The definition of the table, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) return null;
        String key = tableName.toLowerCase();
        TableDefinition td = CACHE.get(key);
        if (td != null) return td;
        Long missing = MISSING.get(key);
        // A table found missing stays null here for 30 seconds, even if it is created in that
        // time; the framework serves definitions from its data dictionary held in memory instead
        // of reading the live database.
        if (missing != null && System.currentTimeMillis() - missing < 30000) return null;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            td = read(c, definedName(tableName));
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the definition of table " + tableName, e);
        }
        if (td != null) { CACHE.put(key, td); MISSING.remove(key); } else MISSING.put(key, System.currentTimeMillis());
        return td;
    }

    private static volatile Map<String, String> defined;

    /**
     * The table's name as conf/erp-schema.sql writes it (PostgreSQL keeps names in lower case), else as asked: the program
     * matches a definition's name as written (FileDumpUtil renames Failed_OWA_Data in its DDL for a scratch copy).
     */
    private static String definedName(String tableName) {
        if (defined == null) {
            Map<String, String> m = new HashMap<>();
            try {
                java.util.regex.Matcher x = java.util.regex.Pattern.compile("(?i)CREATE TABLE\\s+(?:IF NOT EXISTS\\s+)?(\\w+)").matcher(new String(java.nio.file.Files.readAllBytes(
                        java.nio.file.Paths.get(com.adventnet.persistence.PersistenceInitializer.getServerHome(), "conf", "erp-schema.sql"))));
                while (x.find()) m.putIfAbsent(x.group(1).toLowerCase(), x.group(1));
            } catch (java.io.IOException | RuntimeException e) {
                // no schema file: names as asked
            }
            defined = m;
        }
        return defined.getOrDefault(tableName.toLowerCase(), tableName);
    }

    /** Foreign keys of other tables that refer to the given table. */
    public static List<ForeignKeyDefinition> getReferencingKeys(String tableName) {
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.getMetaData().getExportedKeys(null, c.getSchema(), tableName.toLowerCase())) {
            while (rs.next()) {
                ForeignKeyDefinition fk = fks.computeIfAbsent(rs.getString("FKTABLE_NAME") + "." + rs.getString("FK_NAME"), n -> new ForeignKeyDefinition());
                fk.setName(rs.getString("FK_NAME"));
                fk.setMasterTableName(tableName);
                fk.setSlaveTableName(rs.getString("FKTABLE_NAME"));
                fk.getForeignKeyColumns().add(new String[] {rs.getString("FKCOLUMN_NAME").toUpperCase(), rs.getString("PKCOLUMN_NAME").toUpperCase()});
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the keys referring to " + tableName, e);
        }
        return new ArrayList<>(fks.values());
    }

    public static void removeTableDefinition(String tableName) {
        if (tableName != null) { CACHE.remove(tableName.toLowerCase()); MISSING.remove(tableName.toLowerCase()); }
    }

    /** Type name of a table column (table by name), or null when unknown. */
    public static String getColumnType(String tableName, String columnName) {
        TableDefinition td = tableName == null ? null : getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getDataType();
    }

    private static TableDefinition read(Connection c, String tableName) throws SQLException {
        DatabaseMetaData md = c.getMetaData();
        String schema = c.getSchema(), t = tableName.toLowerCase();
        TableDefinition td = new TableDefinition();
        td.setTableName(tableName);
        try (ResultSet rs = md.getColumns(null, schema, t, null)) {
            while (rs.next()) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(tableName);
                cd.setColumnName(rs.getString("COLUMN_NAME").toUpperCase());
                cd.setDataType(typeName(rs.getInt("DATA_TYPE")));
                String pgType = rs.getString("TYPE_NAME");
                if ("varchar".equals(pgType) || "bpchar".equals(pgType)) cd.setMaxLength(rs.getInt("COLUMN_SIZE"));
                cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                String def = rs.getString("COLUMN_DEF");
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT")) || (def != null && def.startsWith("nextval("))) {
                    UniqueValueGeneration u = new UniqueValueGeneration();
                    u.setGeneratorName(tableName + "." + cd.getColumnName());
                    cd.setUniqueValueGeneration(u);
                } else if (def != null) cd.setDefaultValue(def);
                td.addColumnDefinition(cd);
            }
        }
        if (td.getColumnList().isEmpty()) return null;
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setTableName(tableName);
        TreeMap<Integer, String> pkCols = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, t)) {
            while (rs.next()) { pkCols.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase()); pk.setName(rs.getString("PK_NAME")); }
        }
        for (String col : pkCols.values()) pk.addColumnName(col);
        td.setPrimaryKey(pk);
        Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
        try (ResultSet rs = md.getImportedKeys(null, schema, t)) {
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                ForeignKeyDefinition fk = fks.computeIfAbsent(name, n -> new ForeignKeyDefinition());
                fk.setName(name);
                fk.setSlaveTableName(tableName);
                fk.setMasterTableName(rs.getString("PKTABLE_NAME"));
                fk.getForeignKeyColumns().add(new String[] {rs.getString("FKCOLUMN_NAME").toUpperCase(), rs.getString("PKCOLUMN_NAME").toUpperCase()});
            }
        }
        for (ForeignKeyDefinition fk : fks.values()) td.addForeignKey(fk);
        Map<String, IndexDefinition> idx = new LinkedHashMap<>();
        try (ResultSet rs = md.getIndexInfo(null, schema, t, false, true)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                if (name == null || name.equals(pk.getName()) || rs.getString("COLUMN_NAME") == null) continue;
                IndexDefinition ix = idx.computeIfAbsent(name, n -> new IndexDefinition());
                ix.setName(name.startsWith(t) ? tableName + name.substring(t.length()) : name); // as the schema names it (Failed_OWA_Data_idx1): a copy of the DDL renames it with the table
                ix.setUnique(!rs.getBoolean("NON_UNIQUE"));
                ix.addColumn(rs.getString("COLUMN_NAME").toUpperCase());
            }
        }
        for (IndexDefinition ix : idx.values()) td.addIndex(ix);
        return td;
    }

    /** The type name (CHAR, BIGINT, INTEGER, BOOLEAN, DOUBLE, DECIMAL, DATETIME, DATE, TIME, BLOB) of a java.sql.Types code. */
    public static String typeName(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return "BIGINT";
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return "INTEGER";
            case Types.BOOLEAN: case Types.BIT: return "BOOLEAN";
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return "DOUBLE";
            case Types.DECIMAL: case Types.NUMERIC: return "DECIMAL";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "DATETIME";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return "BLOB";
            default: return "CHAR";
        }
    }

    /** The java.sql.Types code of a type name. */
    public static int sqlType(String typeName) {
        switch (typeName == null ? "CHAR" : typeName.toUpperCase()) {
            case "BIGINT": return Types.BIGINT;
            case "INTEGER": case "INT": case "TINYINT": return Types.INTEGER;
            case "BOOLEAN": return Types.BOOLEAN;
            case "DOUBLE": case "FLOAT": return Types.DOUBLE;
            case "DECIMAL": return Types.DECIMAL;
            case "DATETIME": case "TIMESTAMP": return Types.TIMESTAMP;
            case "DATE": return Types.DATE;
            case "TIME": return Types.TIME;
            case "BLOB": return Types.VARBINARY;
            default: return Types.VARCHAR;
        }
    }

    /** The value as the Java type of the given type name (Long for BIGINT, Integer, Boolean, ...). */
    public static Object convert(Object value, String typeName) {
        if (value == null || typeName == null) return value;
        String s = value.toString().trim();
        switch (typeName.toUpperCase()) {
            case "BIGINT":
                if (value instanceof Long) return value;
                if (value instanceof Number) return ((Number) value).longValue();
                if (value instanceof java.util.Date) return ((java.util.Date) value).getTime();
                return s.isEmpty() ? null : Long.valueOf(s);
            case "INTEGER": case "INT": case "TINYINT":
                if (value instanceof Integer) return value;
                if (value instanceof Number) return ((Number) value).intValue();
                return s.isEmpty() ? null : Integer.valueOf(s);
            case "BOOLEAN":
                if (value instanceof Boolean) return value;
                if (value instanceof Number) return ((Number) value).intValue() != 0;
                return s.isEmpty() ? null : (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("t"));
            case "DOUBLE": case "FLOAT":
                if (value instanceof Double) return value;
                if (value instanceof Number) return ((Number) value).doubleValue();
                return s.isEmpty() ? null : Double.valueOf(s);
            case "DECIMAL":
                if (value instanceof BigDecimal) return value;
                return s.isEmpty() ? null : new BigDecimal(s);
            case "DATETIME": case "TIMESTAMP":
                if (value instanceof Timestamp) return value;
                if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
                if (value instanceof Number) return new Timestamp(((Number) value).longValue());
                if (s.isEmpty()) return null;
                return s.matches("-?\\d+") ? new Timestamp(Long.parseLong(s)) : Timestamp.valueOf(s);
            case "CHAR": case "VARCHAR": case "NCHAR": case "SCHAR":
                return value instanceof String ? value : (value instanceof byte[] ? value : value.toString());
            default:
                return value;
        }
    }
}
