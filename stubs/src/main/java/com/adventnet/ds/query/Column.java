// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a column of a table (by table name or alias), optionally aggregated, aliased or distinct.
package com.adventnet.ds.query;

import java.sql.Types;

public class Column implements Cloneable, java.io.Serializable {
    String tableAlias, columnName, columnAlias, aggregate;
    boolean distinct;
    int type = Types.OTHER;

    public Column(String tableAlias, String columnName) { this.tableAlias = tableAlias; this.columnName = columnName; }
    public Column(String tableAlias, String columnName, String columnAlias) { this(tableAlias, columnName); this.columnAlias = columnAlias; }

    public static Column getColumn(String tableAlias, String columnName) { return new Column(tableAlias, columnName); }
    public static Column getColumn(String tableAlias, String columnName, String columnAlias) { return new Column(tableAlias, columnName, columnAlias); }
    public static Function createFunction(String name, Object... args) { return new Function(name, args); }

    private Column agg(String f) { Column c = (Column) clone(); c.aggregate = f; return c; }
    public Column count() { return agg("COUNT"); }
    public Column maximum() { return agg("MAX"); }
    public Column minimum() { return agg("MIN"); }
    public Column average() { return agg("AVG"); }
    public Column summation() { return agg("SUM"); }
    public Column distinct() { Column c = (Column) clone(); c.distinct = true; return c; }

    public String getTableAlias() { return tableAlias; }
    public String getColumnName() { return columnName; }
    public String getColumnAlias() { return columnAlias; }
    public void setColumnAlias(String alias) { columnAlias = alias; }
    public String getAggregate() { return aggregate; }
    public boolean isDistinct() { return distinct; }
    public void setType(int sqlType) { type = sqlType; }
    public int getType() { return type; }
    public String getDataType() { return com.adventnet.db.persistence.metadata.util.MetaDataUtil.typeName(type); }

    public Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); } }
    public boolean equals(Object o) { return o instanceof Column && toString().equalsIgnoreCase(o.toString()); }
    public int hashCode() { return toString().toLowerCase().hashCode(); }
    public String toString() { return com.adventnet.db.adapter.SQLGenerator.column(this) + (columnAlias == null ? "" : " AS " + columnAlias); }
}
