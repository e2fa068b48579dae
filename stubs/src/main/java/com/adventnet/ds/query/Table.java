// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a table reference (name and optional alias).
package com.adventnet.ds.query;

public class Table implements Cloneable, java.io.Serializable {
    final String tableName, tableAlias;
    public Table(String tableName) { this(tableName, tableName); }
    public Table(String tableName, String tableAlias) { this.tableName = tableName; this.tableAlias = tableAlias == null ? tableName : tableAlias; }
    public static Table getTable(String tableName) { return new Table(tableName); }
    public static Table getTable(String tableName, String tableAlias) { return new Table(tableName, tableAlias); }
    public String getTableName() { return tableName; }
    public String getTableAlias() { return tableAlias; }
    public boolean equals(Object o) { return o instanceof Table && tableAlias.equalsIgnoreCase(((Table) o).tableAlias); }
    public int hashCode() { return tableAlias.toLowerCase().hashCode(); }
    public String toString() { return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias; }
}
