// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): a table's columns (in order), primary key, foreign keys and indexes.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements java.io.Serializable {
    String tableName;
    final List<ColumnDefinition> columns = new ArrayList<>();
    PrimaryKeyDefinition primaryKey;
    final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition() { }
    public TableDefinition(boolean system) { }

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public void addColumnDefinition(ColumnDefinition c) { columns.add(c); }
    public List<ColumnDefinition> getColumnList() { return columns; }
    public List<String> getColumnNames() { List<String> l = new ArrayList<>(); for (ColumnDefinition c : columns) l.add(c.columnName); return l; }
    public ColumnDefinition getColumnDefinitionByName(String name) {
        for (ColumnDefinition c : columns) if (c.columnName.equalsIgnoreCase(name)) return c;
        return null;
    }
    public boolean hasColumn(String name) { return getColumnDefinitionByName(name) != null; }
    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(PrimaryKeyDefinition pk) { primaryKey = pk; }
    public List<ForeignKeyDefinition> FKDefs() { return foreignKeys; }
    public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeys; }
    public void addForeignKey(ForeignKeyDefinition fk) { foreignKeys.add(fk); }
    public List<IndexDefinition> getIndexes() { return indexes; }
    public void addIndex(IndexDefinition index) { indexes.add(index); }
    /** The column whose value the database generates (serial), or null. */
    public String getGeneratedColumn() {
        for (ColumnDefinition c : columns) if (c.uniqueValueGeneration != null) return c.columnName;
        return null;
    }
}
