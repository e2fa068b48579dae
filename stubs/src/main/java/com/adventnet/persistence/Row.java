// Stand-in for the maker's persistence framework (com.adventnet.persistence): one row of a table. Columns keep the
// table's order (upper-case names from the database), are matched case-insensitively and indexed from 1. A new row of a
// table with a database-generated id holds a UniqueValueHolder in that column until it is added.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.*;
import org.json.JSONObject;

public class Row implements Cloneable, java.io.Serializable {
    public static final int NONE = 0, INSERT = 1, UPDATE = 2, DELETE = 3;
    String tableName;
    transient TableDefinition td;
    ArrayList<String> cols = new ArrayList<>();
    ArrayList<Object> vals = new ArrayList<>();
    Object[] original;
    int operation = NONE;

    public Row() { }

    public Row(String tableName) {
        this.tableName = tableName;
        td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) for (ColumnDefinition c : td.getColumnList()) {
            cols.add(c.getColumnName());
            vals.add(c.getUniqueValueGeneration() != null ? new UniqueValueHolder(tableName, c.getColumnName()) : literalDefault(c));
        }
    }

    /** A new row starts with the column's plain default (e.g. 100, false, 'x'::text); function defaults are left to the database. */
    private static Object literalDefault(ColumnDefinition c) {
        Object d = c.getDefaultValue();
        if (d == null || d.toString().contains("(")) return null;
        String s = d.toString().replaceAll("^'(.*)'::.*$", "$1");
        try { return MetaDataUtil.convert(s, c.getDataType()); } catch (RuntimeException e) { return null; }
    }

    /** A row as read from the database: its values are also its original values. */
    static Row loaded(String tableName, List<String> names, List<Object> values) {
        Row r = new Row();
        r.tableName = tableName;
        r.td = MetaDataUtil.getTableDefinitionByName(tableName);
        r.cols.addAll(names);
        r.vals.addAll(values);
        r.original = values.toArray();
        return r;
    }

    void markSaved() { original = vals.toArray(); operation = NONE; }
    boolean isNew() { return original == null; }

    public String getTableName() { return tableName; }
    public String getOriginalTableName() { return tableName; }
    public TableDefinition getTableDefinition() { return td; }
    public int getOperationIndex() { return operation; }

    public int findColumn(String name) {
        for (int i = 0; i < cols.size(); i++) if (cols.get(i).equalsIgnoreCase(name)) return i + 1;
        return -1;
    }

    public Object get(String name) { int i = findColumn(name); return i < 0 ? null : vals.get(i - 1); }
    public Object get(int index) { return vals.get(index - 1); }

    public void set(String name, Object value) {
        int i = findColumn(name);
        if (i < 0) { cols.add(name); vals.add(value); } else set(i, value);
    }

    public void set(int index, Object value) {
        if (td != null && value != null && !(value instanceof UniqueValueHolder)) {
            ColumnDefinition c = td.getColumnDefinitionByName(cols.get(index - 1));
            if (c != null) try { value = MetaDataUtil.convert(value, c.getDataType()); } catch (RuntimeException e) { /* the database reports it */ }
        }
        vals.set(index - 1, value);
    }

    public void setAll(List<?> values) { for (int i = 0; i < values.size() && i < vals.size(); i++) set(i + 1, values.get(i)); }
    public void setAll(Map<?, ?> values) { for (Map.Entry<?, ?> e : values.entrySet()) set(String.valueOf(e.getKey()), e.getValue()); }

    public List<String> getColumns() { return new ArrayList<>(cols); }
    public List<Object> getValues() { return new ArrayList<>(vals); }

    public List<String> getPKColumns() {
        return td == null || td.getPrimaryKey() == null ? new ArrayList<>() : new ArrayList<>(td.getPrimaryKey().getColumnList());
    }

    /** Type name of the column (CHAR, BIGINT, INTEGER, BOOLEAN, DATETIME, ...). */
    public String getColumnType(String name) {
        ColumnDefinition c = td == null ? null : td.getColumnDefinitionByName(name);
        if (c != null) return c.getDataType();
        Object v = get(name);
        return v instanceof Long ? "BIGINT" : v instanceof Integer ? "INTEGER" : v instanceof Boolean ? "BOOLEAN"
            : v instanceof java.util.Date ? "DATETIME" : v instanceof Double ? "DOUBLE" : "CHAR";
    }

    public int getSQLType(int index) { return MetaDataUtil.sqlType(getColumnType(cols.get(index - 1))); }

    public Object getOriginalValue(String name) {
        int i = findColumn(name);
        return i < 0 || original == null || i > original.length ? null : original[i - 1];
    }

    /** 1-based indexes of the columns whose value differs from the one read from the database (all set columns for a new row, not its undrawn generated id). */
    public int[] getChangedColumnIndex() {
        List<Integer> l = new ArrayList<>();
        for (int i = 0; i < vals.size(); i++) {
            Object o = original == null || i >= original.length ? null : original[i], v = vals.get(i);
            if (original == null ? v != null && !(v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) : !Objects.equals(o, v)) l.add(i + 1);
        }
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    boolean isChanged() { return original != null && getChangedColumnIndex().length > 0; }

    public JSONObject getAsJSON() {
        JSONObject o = new JSONObject();
        for (int i = 0; i < cols.size(); i++) {
            Object v = vals.get(i);
            if (v instanceof UniqueValueHolder) v = ((UniqueValueHolder) v).getValue();
            o.put(cols.get(i).toLowerCase(), v == null ? JSONObject.NULL : v);
        }
        return o;
    }

    /** A copy of this row as a new row (added as a new row when put in a DataObject). */
    public Object clone() {
        Row r = copy();
        r.original = null;
        r.operation = NONE;
        return r;
    }

    /** A copy that keeps the state read from the database. */
    Row copy() {
        try {
            Row r = (Row) super.clone();
            r.cols = new ArrayList<>(cols);
            r.vals = new ArrayList<>(vals);
            return r;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    public String toString() {
        StringJoiner sj = new StringJoiner(", ", "<" + tableName + " ", ">");
        for (int i = 0; i < cols.size(); i++) sj.add(cols.get(i) + "=" + vals.get(i));
        return sj.toString();
    }
}
