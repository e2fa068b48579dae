// Stand-in for the maker's persistence framework (com.adventnet.persistence): placeholder for a database-generated id of a row not yet added; it gets its value when the row is added (or generateValues runs).
package com.adventnet.persistence.internal;

public class UniqueValueHolder implements java.io.Serializable {
    final String tableName, columnName;
    Object value;

    public UniqueValueHolder(String tableName, String columnName) { this.tableName = tableName; this.columnName = columnName; }
    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String toString() { return value != null ? value.toString() : "UVH@" + tableName + "." + columnName + "@" + Integer.toHexString(System.identityHashCode(this)); }
}
