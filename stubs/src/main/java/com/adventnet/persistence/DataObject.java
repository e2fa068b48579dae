// Stand-in for the maker's persistence framework (com.adventnet.persistence): rows of one or more tables held in memory,
// filtered in memory by Criteria, with the changes (added, changed, deleted rows) that Persistence.add/update write
// back. Table names match case-insensitively.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.*;

public class DataObject implements Cloneable, java.io.Serializable {
    LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    List<Row> deleted = new ArrayList<>();
    HashMap<String, HashMap<String, ArrayList<ActionInfo>>> actions;

    private static String key(String t) { return t.toLowerCase(); }
    private List<Row> list(String t) { return tables.getOrDefault(key(t), Collections.emptyList()); }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) if (!l.isEmpty()) return false;
        return true;
    }
    public boolean containsTable(String t) throws DataAccessException { return tables.containsKey(key(t)); }
    public List<String> getTableNames() {
        List<String> l = new ArrayList<>();
        for (List<Row> rows : tables.values()) if (!rows.isEmpty()) l.add(rows.get(0).getTableName());
        return l;
    }
    /** Number of rows of the table, -1 when the table is not in this DataObject. */
    public int size(String t) throws DataAccessException { List<Row> l = tables.get(key(t)); return l == null ? -1 : l.size(); }

    public Iterator<Row> getRows(String t) throws DataAccessException { return new ArrayList<>(list(t)).iterator(); }
    public Iterator<Row> getRows(String t, Criteria c) throws DataAccessException { return matching(t, c, null).iterator(); }
    public Iterator<Row> getRows(String t, Criteria c, Join j) { return matching(t, c, j).iterator(); }
    public Iterator<Row> getRows(String t, Row related) { return related(t, related).iterator(); }
    public Row getRow(String t) throws DataAccessException { List<Row> l = list(t); return l.isEmpty() ? null : l.get(0); }
    public Row getRow(String t, Criteria c) { List<Row> l = matching(t, c, null); return l.isEmpty() ? null : l.get(0); }
    public Row getRow(String t, Row related) { List<Row> l = related(t, related); return l.isEmpty() ? null : l.get(0); }
    public Row getFirstRow(String t) throws DataAccessException { return getRow(t); }
    public Object getFirstValue(String t, String col) throws DataAccessException { Row r = getRow(t); return r == null ? null : r.get(col); }
    public Object getValue(String t, String col, Criteria c) { Row r = getRow(t, c); return r == null ? null : r.get(col); }
    public Iterator<Object> get(String t, String col) {
        List<Object> l = new ArrayList<>();
        for (Row r : list(t)) l.add(r.get(col));
        return l.iterator();
    }

    public void addRow(Row r) {
        List<Row> l = tables.computeIfAbsent(key(r.getTableName()), k -> new ArrayList<>());
        for (Row x : l) if (x == r) return;
        if (r.isNew()) r.operation = Row.INSERT;
        l.add(r);
    }

    public void updateRow(Row r) {
        List<Row> l = tables.computeIfAbsent(key(r.getTableName()), k -> new ArrayList<>());
        for (int i = 0; i < l.size(); i++) {
            Row x = l.get(i);
            if (x == r || samePK(x, r)) {
                if (x != r) for (String c : r.getColumns()) x.set(c, r.get(c));
                if (!x.isNew()) x.operation = Row.UPDATE;
                return;
            }
        }
        if (!r.isNew()) r.operation = Row.UPDATE;
        l.add(r);
    }

    public void deleteRow(Row r) {
        List<Row> l = list(r.getTableName());
        for (Iterator<Row> it = l.iterator(); it.hasNext(); ) {
            Row x = it.next();
            if (x == r || samePK(x, r)) {
                it.remove();
                if (!x.isNew()) { x.operation = Row.DELETE; deleted.add(x); }
                return;
            }
        }
        if (!r.isNew()) { r.operation = Row.DELETE; deleted.add(r); }
    }
    public void deleteRowIgnoreFK(Row r) { deleteRow(r); }
    public void deleteRows(String t, Criteria c) { for (Row r : matching(t, c, null)) deleteRow(r); }

    public Row findRow(Row r) {
        for (Row x : list(r.getTableName())) if (x == r || samePK(x, r)) return x;
        return null;
    }

    public void set(String t, String col, Object value) { for (Row r : list(t)) r.set(col, value); }

    public void sortRows(String t, SortColumn... sorts) {
        List<Row> l = tables.get(key(t));
        if (l == null) return;
        l.sort((a, b) -> {
            for (SortColumn s : sorts) {
                String c = s.getColumn().getColumnName();
                int d = compare(a.get(c), b.get(c), s.isCaseSensitive());
                if (d != 0) return s.isAscending() ? d : -d;
            }
            return 0;
        });
    }

    public void append(DataObject o) {
        if (o == null) return;
        for (List<Row> l : o.tables.values()) {
            if (!l.isEmpty()) tables.computeIfAbsent(key(l.get(0).getTableName()), k -> new ArrayList<>());
            for (Row r : l) addRow(r);
        }
        deleted.addAll(o.deleted);
    }

    public void merge(DataObject o) {
        if (o == null) return;
        for (List<Row> l : o.tables.values())
            for (Row r : l) { Row x = findRow(r); if (x == null) addRow(r); else for (String c : r.getColumns()) x.set(c, r.get(c)); }
        deleted.addAll(o.deleted);
    }

    /** The given row and the rows of the given tables related to it (through foreign keys or shared key columns). */
    public DataObject getDataObject(List tableNames, Row r) {
        DataObject d = new WritableDataObject();
        d.addRow(r);
        for (Object t : tableNames) if (!((String) t).equalsIgnoreCase(r.getTableName())) for (Row x : related((String) t, r)) d.addRow(x);
        return d;
    }

    /** The changes that turn this DataObject into the given one, by primary key: getActionsFor("insert"/"update"/"delete"). */
    public DataObject diff(DataObject newer) {
        DataObject d = new WritableDataObject();
        d.actions = new HashMap<>();
        for (String op : new String[] {"insert", "update", "delete"}) d.actions.put(op, new HashMap<>());
        for (List<Row> l : newer.tables.values()) for (Row r : l) {
            Row old = findRow(r);
            if (old == null) d.action("insert", Row.INSERT, r);
            else for (String c : r.getColumns()) if (!Objects.equals(str(old.get(c)), str(r.get(c)))) { d.action("update", Row.UPDATE, r); break; }
        }
        for (List<Row> l : tables.values()) for (Row r : l) if (newer.findRow(r) == null) d.action("delete", Row.DELETE, r);
        return d;
    }
    private static String str(Object o) { return o instanceof UniqueValueHolder ? null : o == null ? null : o.toString(); }
    private void action(String op, int type, Row r) {
        actions.get(op).computeIfAbsent(r.getTableName(), k -> new ArrayList<>()).add(new ActionInfo(type, r));
        if (type == Row.DELETE) deleted.add(r); else addRow(r);
    }
    /** Table name to list of ActionInfo for "insert", "update" or "delete"; null when there are none. */
    public HashMap getActionsFor(String op) { return actions == null ? null : actions.get(op.toLowerCase()); }
    public void removeActionsFor(String op) { if (actions != null) actions.remove(op.toLowerCase()); }

    public Object clone() {
        try {
            DataObject d = (DataObject) super.clone();
            d.tables = new LinkedHashMap<>();
            for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
                List<Row> l = new ArrayList<>();
                for (Row r : e.getValue()) l.add(r.copy());
                d.tables.put(e.getKey(), l);
            }
            d.deleted = new ArrayList<>(deleted);
            return d;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (List<Row> l : tables.values()) for (Row r : l) sb.append("\n  ").append(r);
        return sb.append("\n</DataObject>").toString();
    }

    // ---- in-memory matching

    static boolean samePK(Row a, Row b) {
        if (!a.getTableName().equalsIgnoreCase(b.getTableName())) return false;
        List<String> pk = a.getPKColumns();
        if (pk.isEmpty()) return false;
        for (String c : pk) {
            Object x = a.get(c), y = b.get(c);
            if (x instanceof UniqueValueHolder) x = ((UniqueValueHolder) x).getValue();
            if (y instanceof UniqueValueHolder) y = ((UniqueValueHolder) y).getValue();
            if (x == null || y == null || compare(x, y, true) != 0) return false;
        }
        return true;
    }

    private List<Row> matching(String t, Criteria c, Join j) {
        List<Row> out = new ArrayList<>();
        for (Row r : list(t)) {
            if (c == null) { out.add(r); continue; }
            if (j == null) { if (matches(c, col -> r.get(col.getColumnName()))) out.add(r); continue; }
            boolean base = j.getBaseTableName().equalsIgnoreCase(t) || j.getBaseTableAlias().equalsIgnoreCase(t);
            String other = base ? j.getReferencedTableName() : j.getBaseTableName();
            String[] mine = base ? j.getBaseTableColumns() : j.getReferencedTableColumns(), theirs = base ? j.getReferencedTableColumns() : j.getBaseTableColumns();
            for (Row o : list(other)) {
                boolean linked = true;
                if (mine != null) for (int i = 0; i < mine.length && linked; i++) linked = compare(r.get(mine[i]), o.get(theirs[i]), true) == 0;
                if (linked && matches(c, col -> (col.getTableAlias() != null && (col.getTableAlias().equalsIgnoreCase(other)
                    || col.getTableAlias().equalsIgnoreCase(base ? j.getReferencedTableAlias() : j.getBaseTableAlias())) ? o : r).get(col.getColumnName()))) {
                    out.add(r); break;
                }
            }
        }
        return out;
    }

    private List<Row> related(String t, Row r) {
        List<String[]> link = link(r.getTableName(), t);
        // A new row whose generated id is not drawn yet is the stored row of its table that has its unique key.
        Object id = r.getTableName().equalsIgnoreCase(t) && r.td != null && r.td.getGeneratedColumn() != null ? r.get(r.td.getGeneratedColumn()) : null;
        if (id instanceof UniqueValueHolder && ((UniqueValueHolder) id).getValue() == null) for (com.adventnet.db.persistence.metadata.IndexDefinition ix : r.td.getIndexes()) {
            if (ix.isUnique()) { link = new ArrayList<>(); for (String c : ix.getColumns()) link.add(new String[] {c, c}); break; }
        }
        List<Row> out = new ArrayList<>();
        if (link.isEmpty()) return out;
        for (Row x : list(t)) {
            boolean ok = true;
            for (String[] p : link) { Object v = r.get(p[0]); ok &= v != null && !(v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) && compare(v, x.get(p[1]), true) == 0; }
            if (ok) out.add(x);
        }
        return out;
    }

    /** Column pairs {column of a, column of b} linking two tables: a foreign key either way, else shared primary key columns. */
    static List<String[]> link(String a, String b) {
        List<String[]> out = new ArrayList<>();
        TableDefinition ta = MetaDataUtil.getTableDefinitionByName(a), tb = MetaDataUtil.getTableDefinitionByName(b);
        if (ta == null || tb == null) return out;
        for (ForeignKeyDefinition fk : tb.FKDefs()) if (fk.getMasterTableName().equalsIgnoreCase(a)) {
            for (String[] p : fk.getForeignKeyColumns()) out.add(new String[] {p[1], p[0]});
            return out;
        }
        for (ForeignKeyDefinition fk : ta.FKDefs()) if (fk.getMasterTableName().equalsIgnoreCase(b)) {
            for (String[] p : fk.getForeignKeyColumns()) out.add(new String[] {p[0], p[1]});
            return out;
        }
        for (TableDefinition[] pair : new TableDefinition[][] {{ta, tb}, {tb, ta}}) {
            if (pair[0].getPrimaryKey() == null) continue;
            for (String c : pair[0].getPrimaryKey().getColumnList()) if (pair[1].hasColumn(c)) out.add(new String[] {c, c});
            if (!out.isEmpty()) return out;
        }
        return out;
    }

    interface Resolver { Object value(Column c); }

    static boolean matches(Criteria c, Resolver res) {
        boolean b;
        if (c.getLeftCriteria() != null) {
            boolean l = matches(c.getLeftCriteria(), res);
            b = c.getOperator().trim().equalsIgnoreCase("AND") ? l && matches(c.getRightCriteria(), res) : l || matches(c.getRightCriteria(), res);
        } else if (c.getColumn() == null) b = true;
        else b = leaf(c, res);
        return c.isNegate() != b;
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) return new ArrayList<>((Collection<?>) v);
        if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) l.add(java.lang.reflect.Array.get(v, i));
            return l;
        }
        return null;
    }

    private static boolean like(Object a, String regexBody, boolean cs) {
        if (a == null) return false;
        return java.util.regex.Pattern.compile(regexBody, cs ? java.util.regex.Pattern.DOTALL : java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE)
            .matcher(a.toString()).matches();
    }

    private static boolean leaf(Criteria c, Resolver res) {
        if (c.getColumn() instanceof DerivedColumn || c.getValue() instanceof DerivedColumn)
            throw new IllegalArgumentException("A sub-query criteria cannot be matched in memory: " + c);
        Object a = res.value(c.getColumn()), v = c.getValue();
        // a placeholder not yet given its id is equal to itself only
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null && (c.getComparator() == QueryConstants.EQUAL || c.getComparator() == QueryConstants.NOT_EQUAL))
            return (a == v) == (c.getComparator() == QueryConstants.EQUAL);
        if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
        if (a instanceof UniqueValueHolder) a = ((UniqueValueHolder) a).getValue();
        if (v instanceof Column) v = res.value((Column) v);
        boolean cs = c.isCaseSensitive();
        List<Object> l = values(v);
        String q = v == null ? "" : java.util.regex.Pattern.quote(v.toString());
        switch (c.getComparator()) {
            case QueryConstants.EQUAL: case QueryConstants.IN:
                if (l != null) { for (Object o : l) if (o == null ? a == null : a != null && compare(a, o, cs) == 0) return true; return false; }
                return v == null ? a == null : a != null && compare(a, v, cs) == 0;
            case QueryConstants.NOT_EQUAL: case QueryConstants.NOT_IN:
                if (l != null) { for (Object o : l) if (o == null ? a == null : a == null || compare(a, o, cs) == 0) return false; return true; }
                return v == null ? a != null : a != null && compare(a, v, cs) != 0;
            case QueryConstants.LIKE: case QueryConstants.NOT_LIKE: {
                StringJoiner re = new StringJoiner(".*");
                for (String part : String.valueOf(v).split("\\*", -1)) re.add(part.isEmpty() ? "" : java.util.regex.Pattern.quote(part));
                String body = re.toString();
                boolean m = v == null ? a == null : like(a, body, cs);
                return c.getComparator() == QueryConstants.LIKE ? m : a != null && !m;
            }
            case QueryConstants.STARTS_WITH: return like(a, q + ".*", cs);
            case QueryConstants.ENDS_WITH: return like(a, ".*" + q, cs);
            case QueryConstants.CONTAINS: return like(a, ".*" + q + ".*", cs);
            case QueryConstants.NOT_CONTAINS: return a != null && !like(a, ".*" + q + ".*", cs);
            case QueryConstants.GREATER_EQUAL: return a != null && v != null && compare(a, v, cs) >= 0;
            case QueryConstants.GREATER_THAN: return a != null && v != null && compare(a, v, cs) > 0;
            case QueryConstants.LESS_EQUAL: return a != null && v != null && compare(a, v, cs) <= 0;
            case QueryConstants.LESS_THAN: return a != null && v != null && compare(a, v, cs) < 0;
            case QueryConstants.BETWEEN: case QueryConstants.NOT_BETWEEN: {
                boolean in = a != null && compare(a, l.get(0), cs) >= 0 && compare(a, l.get(1), cs) <= 0;
                return c.getComparator() == QueryConstants.BETWEEN ? in : a != null && !in;
            }
            default: throw new IllegalArgumentException("Unknown comparator " + c.getComparator());
        }
    }

    /** Compares values of possibly different Java types the way the database would after coercion (nulls first). */
    static int compare(Object a, Object b, boolean cs) {
        if (a instanceof UniqueValueHolder) a = ((UniqueValueHolder) a).getValue();
        if (b instanceof UniqueValueHolder) b = ((UniqueValueHolder) b).getValue();
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof java.util.Date) a = ((java.util.Date) a).getTime();
        if (b instanceof java.util.Date) b = ((java.util.Date) b).getTime();
        if (a instanceof Boolean || b instanceof Boolean)
            return Boolean.compare(Boolean.TRUE.equals(MetaDataUtil.convert(a, "BOOLEAN")), Boolean.TRUE.equals(MetaDataUtil.convert(b, "BOOLEAN")));
        if (a instanceof Number || b instanceof Number) {
            try { return new java.math.BigDecimal(a.toString().trim()).compareTo(new java.math.BigDecimal(b.toString().trim())); }
            catch (NumberFormatException e) { /* compare as text */ }
        }
        return cs ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
    }
}
