// Stand-in for the maker's persistence framework (com.adventnet.db.adapter): renders queries, criteria and table
// definitions as PostgreSQL SQL. Names are written unquoted (Postgres folds them to lower case) unless they are
// reserved words or not plain identifiers; values are written as quoted literals, which Postgres coerces to the
// column's type.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.lang.reflect.Array;
import java.util.*;

public class SQLGenerator {
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("all analyse analyze and any array as asc asymmetric "
        + "authorization binary both case cast check collate collation column concurrently constraint create cross current_catalog "
        + "current_date current_role current_schema current_time current_timestamp current_user default deferrable desc distinct do "
        + "else end except false fetch for foreign freeze from full grant group having ilike in initially inner intersect into is "
        + "isnull join lateral leading left like limit localtime localtimestamp natural not notnull null offset on only or order "
        + "outer overlaps placing primary references returning right select session_user similar some symmetric table tablesample "
        + "then to trailing true union unique user using variadic verbose when where window with").split(" ")));

    public static String id(String name) {
        if (name == null) return null;
        boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_$]*");
        if (plain && !RESERVED.contains(name.toLowerCase())) return name;
        return "\"" + (plain ? name.toLowerCase() : name.replace("\"", "\"\"")) + "\"";
    }

    public static String literal(Object v) {
        if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
        if (v == null) return "NULL";
        if (v instanceof Column) return column((Column) v);
        if (v instanceof byte[]) {
            StringBuilder sb = new StringBuilder("'\\x");
            for (byte b : (byte[]) v) sb.append(String.format("%02x", b));
            return sb.append("'").toString();
        }
        String s;
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time) s = v.toString();
        else if (v instanceof java.util.Date) s = new java.sql.Timestamp(((java.util.Date) v).getTime()).toString();
        else s = v.toString();
        return "'" + s.replace("\u0000", "").replace("'", "''") + "'";
    }

    // ---- columns and functions

    public static String column(Column c) {
        String expr;
        if (c instanceof DerivedColumn) expr = "(" + query(((DerivedColumn) c).getSubQuery()) + ")";
        else if (c instanceof Function) expr = function((Function) c);
        else if ("*".equals(c.getColumnName())) expr = c.getTableAlias() == null || c.getAggregate() != null ? "*" : id(c.getTableAlias()) + ".*";
        else expr = (c.getTableAlias() == null ? "" : id(c.getTableAlias()) + ".") + id(c.getColumnName());
        if (c.getAggregate() != null) {
            if ("*".equals(c.getColumnName())) expr = "*";
            String agg = c.getAggregate() + "(" + (c.isDistinct() ? "DISTINCT " : "") + expr + ")";
            return "COUNT".equals(c.getAggregate()) ? "CAST(" + agg + " AS INTEGER)" : agg; // callers read counts as Integer
        }
        return c.isDistinct() ? "DISTINCT " + expr : expr;
    }

    private static String arg(Object a) {
        if (a instanceof Function.ReservedParameter) return a.toString();
        if (a instanceof Number) return a.toString();
        return literal(a);
    }

    private static String function(Function f) {
        Object[] a = f.getFunctionArguments();
        String name = f.getFunctionName().toUpperCase();
        switch (name) {
            case "DATEADD": return "(" + arg(a[0]) + " + INTERVAL '" + a[1] + " " + a[2] + "')";
            case "CAST": return "CAST(" + arg(a[0]) + " AS " + a[1] + ")";
            case "CHARINDEX": return "POSITION(" + arg(a[0]) + " IN CAST(" + arg(a[1]) + " AS TEXT))";
            case "SUBSTRING": return "SUBSTRING(CAST(" + arg(a[0]) + " AS TEXT), " + arg(a[1]) + (a.length > 2 ? ", " + arg(a[2]) : "") + ")";
            case "DUMMY_COL": return arg(a[0]);
            case "NAME_OF_DAY": return "TO_CHAR(" + arg(a[0]) + ", 'Day')";
            default:
                StringJoiner sj = new StringJoiner(", ", name + "(", ")");
                for (Object o : a) sj.add(arg(o));
                return sj.toString();
        }
    }

    private static String selectItem(Column c) {
        String alias = c.getColumnAlias();
        if (alias == null && (c.getAggregate() != null) && !"*".equals(c.getColumnName())) alias = c.getColumnName();
        return column(c) + (alias == null ? "" : " AS " + alias(alias));
    }

    /** An alias as written, quoted (callers' SQL names it so, e.g. DISTMEMB."MEM_COUNT"). */
    private static String alias(String name) { return "\"" + name.replace("\"", "\"\"") + "\""; }

    // ---- criteria

    private static List<Object> list(Object v) {
        if (v instanceof Collection) return new ArrayList<>((Collection<?>) v);
        if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) l.add(Array.get(v, i));
            return l;
        }
        return null;
    }

    private static String likeEscape(String s) { return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"); }

    public static String criteria(Criteria c) {
        if (c == null) return null;
        String s;
        if (c.getLeftCriteria() != null) s = "(" + criteria(c.getLeftCriteria()) + c.getOperator() + criteria(c.getRightCriteria()) + ")";
        else if (c.getColumn() == null) s = "(1=1)";
        else s = leaf(c);
        return c.isNegate() ? "(NOT " + s + ")" : s;
    }

    /** The value as the column's type (a number string for a DATETIME column becomes a Timestamp, ...). */
    private static Object typed(Column c, Object v) {
        if (v == null || v instanceof Column || c instanceof Function || c instanceof DerivedColumn || "COUNT".equals(c.getAggregate())) return v;
        try {
            String type = MetaDataUtil.getColumnType(c.getTableAlias(), c.getColumnName());
            return type == null || type.equals("CHAR") ? v : MetaDataUtil.convert(v, type);
        } catch (RuntimeException e) {
            return v;
        }
    }

    private static String leaf(Criteria c) {
        String lhs = column(c.getColumn());
        Object v = c.getValue();
        if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
        int cmp = c.getComparator();
        List<Object> l = list(v);
        boolean like = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE || (cmp >= QueryConstants.STARTS_WITH && cmp <= QueryConstants.NOT_CONTAINS);
        if (!like) {
            if (l != null) { List<Object> m = new ArrayList<>(); for (Object o : l) m.add(typed(c.getColumn(), o)); l = m; }
            else v = typed(c.getColumn(), v);
        }
        boolean ci = !c.isCaseSensitive();
        if (ci && !like && (v instanceof String || l != null && l.stream().anyMatch(o -> o instanceof String))) {
            lhs = "LOWER(CAST(" + lhs + " AS TEXT))";
            if (l != null) { List<Object> m = new ArrayList<>(); for (Object o : l) m.add(o instanceof String ? ((String) o).toLowerCase() : o); l = m; }
            else if (v instanceof String) v = ((String) v).toLowerCase();
        }
        String text = "CAST(" + lhs + " AS TEXT)", likeOp = ci ? " ILIKE " : " LIKE ", notLike = ci ? " NOT ILIKE " : " NOT LIKE ";
        switch (cmp) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                if (v instanceof DerivedColumn) return lhs + " IN " + column((Column) v);
                if (l != null) return in(lhs, l, false);
                if (v == null) return lhs + " IS NULL";
                return lhs + " = " + literal(v);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                if (v instanceof DerivedColumn) return lhs + " NOT IN " + column((Column) v);
                if (l != null) return in(lhs, l, true);
                if (v == null) return lhs + " IS NOT NULL";
                return lhs + " <> " + literal(v);
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
                if (v == null) return lhs + (cmp == QueryConstants.LIKE ? " IS NULL" : " IS NOT NULL");
                return text + (cmp == QueryConstants.LIKE ? likeOp : notLike) + literal(likeEscape(v.toString()).replace('*', '%'));
            case QueryConstants.STARTS_WITH: return text + likeOp + literal(likeEscape(String.valueOf(v)) + "%");
            case QueryConstants.ENDS_WITH: return text + likeOp + literal("%" + likeEscape(String.valueOf(v)));
            case QueryConstants.CONTAINS: return text + likeOp + literal("%" + likeEscape(String.valueOf(v)) + "%");
            case QueryConstants.NOT_CONTAINS: return text + notLike + literal("%" + likeEscape(String.valueOf(v)) + "%");
            case QueryConstants.GREATER_EQUAL: return lhs + " >= " + literal(v);
            case QueryConstants.GREATER_THAN: return lhs + " > " + literal(v);
            case QueryConstants.LESS_EQUAL: return lhs + " <= " + literal(v);
            case QueryConstants.LESS_THAN: return lhs + " < " + literal(v);
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                if (l == null || l.size() != 2) throw new IllegalArgumentException("BETWEEN needs two values: " + v);
                return lhs + (cmp == QueryConstants.BETWEEN ? " BETWEEN " : " NOT BETWEEN ") + literal(l.get(0)) + " AND " + literal(l.get(1));
            default: throw new IllegalArgumentException("Unknown comparator " + cmp);
        }
    }

    private static String in(String lhs, List<Object> l, boolean not) {
        boolean hasNull = l.remove(null);
        if (l.isEmpty()) return hasNull ? lhs + (not ? " IS NOT NULL" : " IS NULL") : (not ? "(1=1)" : "(1=0)");
        StringJoiner sj = new StringJoiner(", ", lhs + (not ? " NOT IN (" : " IN ("), ")");
        for (Object o : l) sj.add(literal(o));
        if (!hasNull) return sj.toString();
        return "(" + sj + (not ? " AND " + lhs + " IS NOT NULL)" : " OR " + lhs + " IS NULL)");
    }

    // ---- select / union / update / delete

    private static String tableRef(Table t) {
        if (t instanceof DerivedTable) return "(" + query(((DerivedTable) t).getSubQuery()) + ") " + id(t.getTableAlias());
        return t.getTableName().equalsIgnoreCase(t.getTableAlias()) ? id(t.getTableName()) : id(t.getTableName()) + " " + id(t.getTableAlias());
    }

    public static String join(Join j) { return join(j, null); }

    private static String join(Join j, Set<String> present) {
        Table base = j.getBaseTable(), ref = j.getReferencedTable();
        Table added = ref;
        if (present != null) {
            if (present.contains(ref.getTableAlias().toLowerCase()) && !present.contains(base.getTableAlias().toLowerCase())) added = base;
            present.add(added.getTableAlias().toLowerCase());
        }
        StringJoiner on = new StringJoiner(" AND ");
        String[] bc = j.getBaseTableColumns(), rc = j.getReferencedTableColumns();
        if (bc != null) for (int i = 0; i < bc.length; i++)
            on.add(id(base.getTableAlias()) + "." + id(bc[i]) + " = " + id(ref.getTableAlias()) + "." + id(rc[i]));
        if (j.getCriteria() != null) on.add(criteria(j.getCriteria()));
        return (j.getJoinType() == QueryConstants.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ") + tableRef(added)
            + " ON " + (on.length() == 0 ? "1=1" : on.toString());
    }

    private static String from(Table base, List<Join> joins) {
        StringBuilder sb = new StringBuilder(" FROM ").append(tableRef(base));
        Set<String> present = new HashSet<>(Collections.singleton(base.getTableAlias().toLowerCase()));
        for (Join j : joins) sb.append(join(j, present));
        return sb.toString();
    }

    private static String range(Range r) {
        if (r == null || r.getNumberOfObjects() <= 0) return r == null || r.getStartIndex() <= 1 ? "" : " OFFSET " + (r.getStartIndex() - 1);
        return " LIMIT " + r.getNumberOfObjects() + (r.getStartIndex() > 1 ? " OFFSET " + (r.getStartIndex() - 1) : "");
    }

    private static String sort(SortColumn s, boolean bare) {
        Column c = s.getColumn();
        String e = bare && c.getAggregate() == null && !(c instanceof Function) ? (c.getColumnAlias() != null ? alias(c.getColumnAlias()) : id(c.getColumnName())) : column(c);
        if (!s.isCaseSensitive()) e = "LOWER(CAST(" + e + " AS TEXT))";
        return e + (s.isAscending() ? " ASC" : " DESC");
    }

    public static String query(Query q) {
        if (q instanceof UnionQueryImpl) return union((UnionQueryImpl) q);
        return select((SelectQuery) q);
    }

    public static String select(SelectQuery q) {
        StringBuilder sb = new StringBuilder("SELECT ");
        if (q.isDistinct()) sb.append("DISTINCT ");
        if (q.getSelectColumns().isEmpty()) sb.append("*");
        else {
            StringJoiner sj = new StringJoiner(", ");
            for (Column c : q.getSelectColumns()) sj.add(selectItem(c));
            sb.append(sj);
        }
        sb.append(from(q.getTableList().get(0), q.getJoins()));
        if (q.getCriteria() != null && (q.getCriteria().getColumn() != null || q.getCriteria().getLeftCriteria() != null))
            sb.append(" WHERE ").append(criteria(q.getCriteria()));
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            StringJoiner sj = new StringJoiner(", ", " GROUP BY ", "");
            for (Object o : g.getGroupByColumns()) {
                if (o instanceof GroupByColumn) {
                    GroupByColumn gc = (GroupByColumn) o;
                    String e = column(gc.getGroupByColumn());
                    sj.add(gc.isCaseSensitive() ? e : "LOWER(CAST(" + e + " AS TEXT))");
                } else sj.add(column((Column) o));
            }
            sb.append(sj);
            if (g.getCriteriaForHavingClause() != null) sb.append(" HAVING ").append(criteria(g.getCriteriaForHavingClause()));
        }
        if (!q.getSortColumns().isEmpty()) {
            StringJoiner sj = new StringJoiner(", ", " ORDER BY ", "");
            for (SortColumn s : q.getSortColumns()) sj.add(sort(s, false));
            sb.append(sj);
        }
        return sb.append(range(q.getRange())).toString();
    }

    public static String union(UnionQueryImpl u) {
        StringBuilder sb = new StringBuilder("(").append(query(u.getLeftQuery())).append(u.isRetainDuplicateRows() ? ") UNION ALL (" : ") UNION (")
            .append(query(u.getRightQuery())).append(")");
        if (!u.getSortColumns().isEmpty()) {
            StringJoiner sj = new StringJoiner(", ", " ORDER BY ", "");
            for (SortColumn s : u.getSortColumns()) sj.add(sort(s, true));
            sb.append(sj);
        }
        return sb.append(range(u.getRange())).toString();
    }

    /** WHERE part for a single-table statement, going through the joins when there are any. */
    private static String where(String table, List<Join> joins, Criteria c) {
        boolean hasCrit = c != null && (c.getColumn() != null || c.getLeftCriteria() != null);
        if (joins.isEmpty()) return hasCrit ? " WHERE " + criteria(c) : "";
        return " WHERE ctid IN (SELECT " + id(table) + ".ctid" + from(Table.getTable(table), joins) + (hasCrit ? " WHERE " + criteria(c) : "") + ")";
    }

    public static String update(UpdateQuery q) {
        StringJoiner set = new StringJoiner(", ");
        // With joins, values taken from joined columns come through a FROM subquery (PostgreSQL needs them in FROM).
        StringJoiner sel = new StringJoiner("", "SELECT " + id(q.getTableName()) + ".ctid AS u_c", "");
        int i = 0;
        for (Map.Entry<String, Object> e : q.getUpdateColumns().entrySet()) {
            boolean fromJoin = !q.getJoins().isEmpty() && e.getValue() instanceof Column;
            if (fromJoin) sel.add(", " + literal(e.getValue()) + " AS u_v" + i);
            set.add(id(e.getKey()) + " = " + (fromJoin ? "u_s.u_v" + i++ : literal(typed(Column.getColumn(q.getTableName(), e.getKey()), e.getValue()))));
        }
        if (i == 0) return "UPDATE " + id(q.getTableName()) + " SET " + set + where(q.getTableName(), q.getJoins(), q.getCriteria());
        Criteria c = q.getCriteria();
        return "UPDATE " + id(q.getTableName()) + " SET " + set + " FROM (" + sel + from(Table.getTable(q.getTableName()), q.getJoins())
            + (c != null && (c.getColumn() != null || c.getLeftCriteria() != null) ? " WHERE " + criteria(c) : "") + ") u_s WHERE " + id(q.getTableName()) + ".ctid = u_s.u_c";
    }

    public static String delete(DeleteQuery q) {
        return "DELETE FROM " + id(q.getTableName()) + where(q.getTableName(), q.getJoins(), q.getCriteria());
    }

    // ---- DDL

    public static String sqlType(ColumnDefinition c) {
        String t = c.getDataType() == null ? "CHAR" : c.getDataType().toUpperCase();
        boolean gen = c.getUniqueValueGeneration() != null;
        switch (t) {
            case "BIGINT": return gen ? "BIGSERIAL" : "BIGINT";
            case "INTEGER": case "INT": return gen ? "SERIAL" : "INTEGER";
            case "TINYINT": case "SMALLINT": return "SMALLINT";
            case "BOOLEAN": case "BIT": return "BOOLEAN";
            case "FLOAT": case "DOUBLE": return "DOUBLE PRECISION";
            case "DECIMAL": case "NUMERIC": return "NUMERIC";
            case "DATETIME": case "TIMESTAMP": return "TIMESTAMP";
            case "DATE": return "DATE";
            case "TIME": return "TIME";
            case "BLOB": case "SBLOB": return "BYTEA";
            default: return c.getMaxLength() > 0 ? "VARCHAR(" + c.getMaxLength() + ")" : "TEXT";
        }
    }

    private static String columnDDL(ColumnDefinition c) {
        return id(c.getColumnName()) + " " + sqlType(c) + (c.getDefaultValue() != null ? " DEFAULT " + literal(c.getDefaultValue()) : "")
            + (c.isNullable() ? "" : " NOT NULL");
    }

    public static List<String> createTable(TableDefinition td) {
        StringJoiner cols = new StringJoiner(", ", "CREATE TABLE " + id(td.getTableName()) + " (", ")");
        for (ColumnDefinition c : td.getColumnList()) cols.add(columnDDL(c));
        if (td.getPrimaryKey() != null && !td.getPrimaryKey().getColumnList().isEmpty()) {
            StringJoiner pk = new StringJoiner(", ", "PRIMARY KEY (", ")");
            for (String c : td.getPrimaryKey().getColumnList()) pk.add(id(c));
            cols.add(pk.toString());
        }
        for (ForeignKeyDefinition fk : td.FKDefs()) {
            StringJoiner l = new StringJoiner(", "), r = new StringJoiner(", ");
            for (String[] p : fk.getForeignKeyColumns()) { l.add(id(p[0])); r.add(id(p[1])); }
            cols.add("FOREIGN KEY (" + l + ") REFERENCES " + id(fk.getMasterTableName()) + " (" + r + ") ON DELETE CASCADE");
        }
        List<String> out = new ArrayList<>(Collections.singletonList(cols.toString()));
        for (IndexDefinition ix : td.getIndexes()) out.add(createIndex(td.getTableName(), ix));
        return out;
    }

    private static String createIndex(String table, IndexDefinition ix) {
        StringJoiner sj = new StringJoiner(", ", "CREATE INDEX " + id(ix.getName()) + " ON " + id(table) + " (", ")");
        for (String c : ix.getColumns()) sj.add(id(c));
        return sj.toString();
    }

    public static List<String> alterTable(AlterTableQuery q) {
        List<String> out = new ArrayList<>();
        String t = "ALTER TABLE " + id(q.getTableName());
        for (AlterOperation op : q.getAlterOperations()) {
            Object o = op.getAlterObject();
            switch (op.getOperationType()) {
                case AlterOperation.ADD_COLUMN: out.add(t + " ADD COLUMN " + columnDDL((ColumnDefinition) o)); break;
                case AlterOperation.MODIFY_COLUMN: {
                    ColumnDefinition c = (ColumnDefinition) o;
                    String col = t + " ALTER COLUMN " + id(c.getColumnName());
                    out.add(col + " TYPE " + sqlType(c) + " USING " + id(c.getColumnName()) + "::" + sqlType(c));
                    out.add(col + (c.getDefaultValue() == null ? " DROP DEFAULT" : " SET DEFAULT " + literal(c.getDefaultValue())));
                    out.add(col + (c.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
                    break;
                }
                case AlterOperation.DELETE_COLUMN: out.add(t + " DROP COLUMN " + id(o instanceof ColumnDefinition ? ((ColumnDefinition) o).getColumnName() : (String) o)); break;
                case AlterOperation.RENAME_COLUMN: out.add(t + " RENAME COLUMN " + id(((String[]) o)[0]) + " TO " + id(((String[]) o)[1])); break;
                case AlterOperation.ADD_INDEX: out.add(createIndex(q.getTableName(), (IndexDefinition) o)); break;
                case AlterOperation.DELETE_INDEX: out.add("DROP INDEX IF EXISTS " + id((String) o)); break;
                default: throw new IllegalArgumentException("Unknown alter operation " + op.getOperationType());
            }
        }
        return out;
    }

    // ---- instance side, as reached through DBAdapter.getSQLGenerator()

    public String getSQLForSelect(Query q) { return query(q); }
    public String getSQLForAlterTable(AlterTableQuery q) { return String.join(";\n", alterTable(q)); }
    public String getSQLForCreateTable(TableDefinition td) { return String.join(";\n", createTable(td)); }
    /** Template values for user data ranges: this install keeps no reserved ranges, so nothing is added. */
    public void fillUserDataRange(Map templateValues) { }
}
