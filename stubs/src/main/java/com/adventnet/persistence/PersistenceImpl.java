// Stand-in for the maker's persistence framework (com.adventnet.persistence): Persistence on PostgreSQL through JDBC.
// Selects fill DataObjects with the rows of each table of the query; add/update write the DataObject's pending changes
// (deleted, new, changed rows) in one transaction; new rows get their generated ids back (INSERT ... RETURNING).
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.*;
import java.util.*;

public class PersistenceImpl implements Persistence {
    private static final PersistenceImpl INSTANCE = new PersistenceImpl();

    public static PersistenceImpl getInstance() { return INSTANCE; }

    private static Connection connection() throws DataAccessException {
        try { return RelationalAPI.getInstance().getConnection(); } catch (SQLException e) { throw new DataAccessException("Cannot connect to the database", e); }
    }

    private static DataAccessException fail(String sql, Exception e) { return new DataAccessException(e.getMessage() + (sql == null ? "" : " [" + sql + "]"), e); }

    public DataObject constructDataObject() { return new WritableDataObject(); }

    // ---- reading

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        java.util.Set<String> others = new java.util.LinkedHashSet<>();
        criteriaTables(criteria, others);
        others.removeIf(t -> t.equalsIgnoreCase(tableName));
        if (!others.isEmpty()) { // criteria on related tables: join them (the rows of tableName are what callers read)
            List<String> tables = new ArrayList<>(others);
            tables.add(0, tableName);
            return get(QueryConstructor.get(tables, criteria));
        }
        SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
        q.addSelectColumn(Column.getColumn(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    private static void criteriaTables(Criteria c, java.util.Set<String> out) {
        if (c == null) return;
        if (c.getLeftCriteria() != null) { criteriaTables(c.getLeftCriteria(), out); criteriaTables(c.getRightCriteria(), out); return; }
        if (c.getColumn() != null && c.getColumn().getTableAlias() != null) out.add(c.getColumn().getTableAlias());
        if (c.getValue() instanceof Column && ((Column) c.getValue()).getTableAlias() != null) out.add(((Column) c.getValue()).getTableAlias());
    }

    public DataObject get(String tableName, Row condition) throws DataAccessException {
        Criteria c = null;
        if (condition != null) for (String col : condition.getColumns()) {
            Object v = condition.get(col);
            if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
            if (v == null) continue;
            Criteria k = new Criteria(Column.getColumn(tableName, col), v, QueryConstants.EQUAL);
            c = c == null ? k : c.and(k);
        }
        return get(tableName, c);
    }

    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        Set<String> others = new LinkedHashSet<>();
        criteriaTables(criteria, others);
        SelectQuery q = QueryConstructor.get(tableNames, criteria);
        for (String t : others) // a table only named in the criteria is joined on the criteria (which relates it)
            if (((List<?>) tableNames).stream().noneMatch(n -> t.equalsIgnoreCase((String) n))) q.addJoin(new Join((String) tableNames.get(0), t, criteria, QueryConstants.INNER_JOIN));
        return get(q);
    }

    public DataObject get(List tableNames, List leftJoinTables, Criteria criteria) throws DataAccessException {
        boolean[] left = new boolean[tableNames.size()];
        for (int i = 0; i < left.length; i++) for (Object t : leftJoinTables) left[i] |= ((String) t).equalsIgnoreCase((String) tableNames.get(i));
        return get(QueryConstructor.get(tableNames, left, criteria));
    }

    private static Table tableOf(SelectQuery q, String alias) {
        if (alias == null) return q.getTableList().get(0);
        for (Table t : q.getTableList()) if (t.getTableAlias().equalsIgnoreCase(alias)) return t;
        for (Table t : q.getTableList()) if (t.getTableName().equalsIgnoreCase(alias)) return t;
        return Table.getTable(alias);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        SelectQuery q = (SelectQuery) query.clone();
        List<Column> cols = new ArrayList<>();
        List<Column> asked = query.getSelectColumns().isEmpty() ? Collections.singletonList(Column.getColumn(null, "*")) : query.getSelectColumns();
        for (Column c : asked) {
            if (!"*".equals(c.getColumnName()) || c.getAggregate() != null) { cols.add(c); continue; }
            for (Table t : c.getTableAlias() == null ? q.getTableList() : Collections.singletonList(tableOf(q, c.getTableAlias()))) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                if (td == null) throw new DataAccessException("No such table: " + t.getTableName());
                for (String n : td.getColumnNames()) cols.add(Column.getColumn(t.getTableAlias(), n));
            }
        }
        for (Column c : new ArrayList<>(q.getSelectColumns())) q.removeSelectColumn(c);
        // Result columns are read by position, so same-named columns of different tables stay apart.
        List<Table> owners = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            Column c = (Column) cols.get(i).clone();
            owners.add(tableOf(q, c.getTableAlias()));
            String n = c.getColumnAlias() != null && (c instanceof Function || c instanceof DerivedColumn || c.getAggregate() != null || c.getTableAlias() == null)
                ? c.getColumnAlias() : c.getColumnName();
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(owners.get(i).getTableName());
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(n);
            names.add(cd != null ? cd.getColumnName() : n);
            q.addSelectColumn(c);
        }
        String sql = SQLGenerator.select(q);
        DataObject d = new WritableDataObject();
        Map<String, Set<List<Object>>> seen = new HashMap<>();
        try (Connection c = connection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<Table, List<Integer>> byTable = new LinkedHashMap<>();
                for (int i = 0; i < cols.size(); i++) byTable.computeIfAbsent(owners.get(i), k -> new ArrayList<>()).add(i);
                for (Map.Entry<Table, List<Integer>> e : byTable.entrySet()) {
                    String tn = e.getKey().getTableName();
                    List<String> rn = new ArrayList<>();
                    List<Object> rv = new ArrayList<>();
                    boolean allNull = true;
                    for (int i : e.getValue()) {
                        if (rn.stream().anyMatch(names.get(i)::equalsIgnoreCase)) continue;
                        Object v = value(rs.getObject(i + 1));
                        rn.add(names.get(i));
                        rv.add(v);
                        allNull &= v == null;
                    }
                    if (allNull && byTable.size() > 1) continue;
                    Row r = Row.loaded(tn, rn, rv);
                    List<String> pk = r.getPKColumns();
                    List<Object> identity = new ArrayList<>();
                    if (!pk.isEmpty() && pk.stream().allMatch(p -> r.get(p) != null)) for (String p : pk) identity.add(r.get(p));
                    else identity.addAll(rv);
                    if (byTable.size() > 1 && !seen.computeIfAbsent(e.getKey().getTableAlias().toLowerCase(), k -> new HashSet<>()).add(identity)) continue;
                    d.addRow(r);
                }
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
        return d;
    }

    private static Object value(Object v) {
        if (v instanceof Short) return ((Short) v).intValue();
        if (v instanceof Array) try { return ((Array) v).getArray(); } catch (SQLException e) { return v; }
        return v;
    }

    private static Properties personalities;

    /** Personality name to its tables, dominant first, from server.home/conf/Persistence/personalities.conf. */
    private static synchronized List<String> personality(String name) {
        if (personalities == null) {
            personalities = new Properties();
            java.io.File f = new java.io.File(PersistenceInitializer.getServerHome(), "conf/Persistence/personalities.conf");
            if (f.isFile()) try (java.io.InputStream in = new java.io.FileInputStream(f)) { personalities.load(in); } catch (java.io.IOException e) { throw new IllegalStateException("Cannot read " + f, e); }
        }
        for (String k : personalities.stringPropertyNames()) if (k.equalsIgnoreCase(name)) return Arrays.asList(personalities.getProperty(k).trim().split("\\s*,\\s*"));
        return null;
    }

    /**
     * The rows matching the criteria in the table of its first column (else the personality's first table), and the rows
     * related to them of the personality's other tables (configured in personalities.conf; for others, of the tables whose
     * foreign keys lead to them).
     */
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
        List<String> members = personality(personalityName);
        Criteria first = criteria;
        while (first != null && first.getLeftCriteria() != null) first = first.getLeftCriteria();
        String table = first != null && first.getColumn() != null ? first.getColumn().getTableAlias() : members != null ? members.get(0) : null;
        if (table == null) throw new DataAccessException("Unknown personality " + personalityName);
        DataObject d = get(table, criteria);
        if (members == null) { addChildren(d, table, 0); return d; }
        List<String> fetched = new ArrayList<>(Collections.singletonList(table));
        for (String m : members) {
            if (fetched.stream().anyMatch(m::equalsIgnoreCase)) continue;
            for (String f : fetched) {
                List<String[]> link = DataObject.link(f, m);
                if (link.isEmpty()) continue;
                Criteria c = null;
                for (String[] p : link) {
                    Set<Object> keys = new LinkedHashSet<>();
                    for (Iterator<Row> it = d.getRows(f); it.hasNext(); ) { Object v = it.next().get(p[0]); if (v != null) keys.add(v); }
                    Criteria k = new Criteria(Column.getColumn(m, p[1]), keys, QueryConstants.IN);
                    c = c == null ? k : c.and(k);
                }
                d.append(get(m, c));
                break;
            }
            fetched.add(m);
        }
        return d;
    }

    private void addChildren(DataObject d, String table, int depth) throws DataAccessException {
        if (depth > 3 || d.size(table) <= 0) return;
        for (ForeignKeyDefinition fk : MetaDataUtil.getReferencingKeys(table)) {
            String child = fk.getSlaveTableName();
            if (child.equalsIgnoreCase(table) || d.containsTable(child)) continue;
            Criteria c = null;
            for (String[] p : fk.getForeignKeyColumns()) {
                List<Object> keys = new ArrayList<>();
                for (Iterator<Row> it = d.getRows(table); it.hasNext(); ) keys.add(it.next().get(p[1]));
                Criteria k = new Criteria(Column.getColumn(child, p[0]), keys, QueryConstants.IN);
                c = c == null ? k : c.and(k);
            }
            DataObject rows = get(child, c);
            if (rows.isEmpty()) continue;
            d.append(rows);
            addChildren(d, child, depth + 1);
        }
    }

    // ---- writing

    public DataObject add(DataObject d) throws DataAccessException { return save(d, false); }
    /** Like add, but a new row whose primary key is given replaces the stored row with that key. */
    public DataObject update(DataObject d) throws DataAccessException { return save(d, true); }

    private DataObject save(DataObject d, boolean upsert) throws DataAccessException {
        List<Row> inserts = new ArrayList<>(), updates = new ArrayList<>();
        for (List<Row> l : d.tables.values()) for (Row r : l) {
            if (r.isNew()) inserts.add(r);
            else if (r.operation == Row.UPDATE || r.isChanged()) updates.add(r);
        }
        String sql = null;
        try (Connection c = connection()) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                for (Row r : d.deleted) st.executeUpdate(sql = "DELETE FROM " + SQLGenerator.id(r.getTableName()) + keyWhere(r));
                List<Row> pending = new ArrayList<>(inserts);
                while (!pending.isEmpty()) {
                    Row next = pending.stream().filter(PersistenceImpl::resolved).findFirst().orElse(pending.get(0));
                    pending.remove(next);
                    insert(st, next, upsert);
                }
                for (Row r : updates) {
                    StringJoiner set = new StringJoiner(", ");
                    for (int i : r.getChangedColumnIndex()) set.add(SQLGenerator.id(r.cols.get(i - 1)) + " = " + SQLGenerator.literal(r.vals.get(i - 1)));
                    if (set.length() > 0) st.executeUpdate(sql = "UPDATE " + SQLGenerator.id(r.getTableName()) + " SET " + set + keyWhere(r));
                }
                sql = null;
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            throw fail(sql, e);
        }
        List<Row> written = new ArrayList<>(d.deleted); // the framework's DB sync publishes the rows of its modules' tables
        written.addAll(inserts);
        written.addAll(updates);
        com.calvodex.ads.fw.dbsync.DBSyncLogHandler.logRows(written);
        for (Row r : inserts) r.markSaved();
        for (Row r : updates) r.markSaved();
        d.deleted.clear();
        return d;
    }

    /** True when every id placeholder of another row that this row refers to already has its value. */
    private static boolean resolved(Row r) {
        for (Object v : r.vals)
            if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null && !r.getTableName().equalsIgnoreCase(((UniqueValueHolder) v).getTableName())) return false;
        return true;
    }

    private static void insert(Statement st, Row r, boolean upsert) throws SQLException {
        StringJoiner names = new StringJoiner(", "), values = new StringJoiner(", "), set = new StringJoiner(", ");
        List<String> pk = r.getPKColumns();
        StringJoiner key = new StringJoiner(", ");
        for (String c : pk) {
            Object v = r.get(c);
            if (v == null || v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) upsert = false;
            key.add(SQLGenerator.id(c));
        }
        for (int i = 0; i < r.cols.size(); i++) {
            Object v = r.vals.get(i);
            if (v == null || v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) continue;
            String n = SQLGenerator.id(r.cols.get(i));
            names.add(n);
            values.add(SQLGenerator.literal(v));
            if (pk.stream().noneMatch(r.cols.get(i)::equalsIgnoreCase)) set.add(n + " = EXCLUDED." + n);
        }
        String sql = "INSERT INTO " + SQLGenerator.id(r.getTableName()) + (names.length() == 0 ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + values + ")")
            + (upsert && !pk.isEmpty() ? " ON CONFLICT (" + key + ") DO " + (set.length() == 0 ? "NOTHING" : "UPDATE SET " + set) : "") + " RETURNING *";
        try (ResultSet rs = st.executeQuery(sql)) {
            if (!rs.next()) return;
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = value(rs.getObject(i));
                int idx = r.findColumn(md.getColumnLabel(i));
                Object old = idx < 0 ? null : r.vals.get(idx - 1);
                if (old instanceof UniqueValueHolder) ((UniqueValueHolder) old).setValue(v);
                if (idx < 0) r.set(md.getColumnLabel(i).toUpperCase(), v); else r.vals.set(idx - 1, v);
            }
        } catch (SQLException e) {
            throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
        }
    }

    /** WHERE clause naming the row as read from the database: by primary key, else by all its original values. */
    private static String keyWhere(Row r) {
        List<String> pk = r.getPKColumns();
        List<String> cols = pk.isEmpty() ? r.cols : pk;
        StringJoiner sj = new StringJoiner(" AND ", " WHERE ", "");
        for (String c : cols) {
            Object v = r.original != null ? r.getOriginalValue(c) : r.get(c);
            if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
            if (v == null && r.original == null && pk.isEmpty()) continue;
            sj.add(SQLGenerator.id(c) + (v == null ? " IS NULL" : " = " + SQLGenerator.literal(v)));
        }
        return sj.toString();
    }

    private int executeUpdate(String sql) throws DataAccessException {
        try (Connection c = connection(); Statement st = c.createStatement()) { return st.executeUpdate(sql); }
        catch (SQLException e) { throw fail(sql, e); }
    }

    public int update(UpdateQuery q) throws DataAccessException { return executeUpdate(SQLGenerator.update(q)); }
    public int delete(DeleteQuery q) throws DataAccessException { return executeUpdate(SQLGenerator.delete(q)); }

    public int delete(Criteria criteria) throws DataAccessException {
        Criteria first = criteria;
        while (first.getLeftCriteria() != null) first = first.getLeftCriteria();
        DeleteQuery q = new DeleteQueryImpl(first.getColumn().getTableAlias());
        q.setCriteria(criteria);
        return delete(q);
    }

    public void delete(Row r) throws DataAccessException { executeUpdate("DELETE FROM " + SQLGenerator.id(r.getTableName()) + keyWhere(r)); }

    // ---- generated values and DDL

    public void generateValues(Row r) throws DataAccessException {
        for (Object v : r.vals) {
            if (!(v instanceof UniqueValueHolder) || ((UniqueValueHolder) v).getValue() != null) continue;
            UniqueValueHolder u = (UniqueValueHolder) v;   // the row's own id, or that of a row it refers to (from its table's sequence)
            String sql = "SELECT nextval(pg_get_serial_sequence(" + SQLGenerator.literal(u.getTableName().toLowerCase()) + ", " + SQLGenerator.literal(u.getColumnName().toLowerCase()) + "))";
            try (Connection c = connection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                rs.next();
                u.setValue(rs.getLong(1));
            } catch (SQLException e) { throw fail(sql, e); }
        }
    }

    public void fillGeneratedValues(Row r) throws DataAccessException {
        generateValues(r);
        for (int i = 0; i < r.vals.size(); i++) if (r.vals.get(i) instanceof UniqueValueHolder && ((UniqueValueHolder) r.vals.get(i)).getValue() != null)
            r.vals.set(i, ((UniqueValueHolder) r.vals.get(i)).getValue());
    }

    public void fillGeneratedValues(DataObject d) throws DataAccessException {
        for (List<Row> l : d.tables.values()) for (Row r : l) fillGeneratedValues(r);
    }

    /** Runs the DDL; a non-null details statement then records or removes the table's TableDetails row (its name the parameter). */
    private void ddl(String table, List<String> statements, String details) throws DataAccessException {
        String sql = null;
        try (Connection c = connection(); Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            try {
                for (String s : statements) st.execute(sql = s);
                if (details != null) try (PreparedStatement ps = c.prepareStatement(sql = details)) { ps.setString(1, table); ps.executeUpdate(); }
                c.commit();
            } catch (SQLException e) { c.rollback(); throw e; }
        } catch (SQLException e) {
            throw fail(sql, e);
        } finally {
            MetaDataUtil.removeTableDefinition(table);
        }
    }

    // Tables created and dropped through persistence are kept in the framework's table list TableDetails, as the
    // framework's own data dictionary would keep them (TableArchiveTask rebuilds a policy's table missing there).
    public void createTable(String moduleName, TableDefinition td) throws DataAccessException { ddl(td.getTableName(), SQLGenerator.createTable(td), "INSERT INTO TableDetails (TABLE_NAME) VALUES (?)"); }
    public void alterTable(AlterTableQuery q) throws DataAccessException { ddl(q.getTableName(), SQLGenerator.alterTable(q), null); }
    public void dropTable(String tableName) throws DataAccessException { ddl(tableName, Collections.singletonList("DROP TABLE " + SQLGenerator.id(tableName) + " CASCADE"), "DELETE FROM TableDetails WHERE lower(TABLE_NAME) = lower(?)"); }
}
