// Stand-in for the maker's persistence framework (com.adventnet.ds.query): the AlterTableQuery; the (table, type) and (table, column, type) forms build one column operation through the setters.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    final String tableName;
    final List<AlterOperation> ops = new ArrayList<>();
    ColumnDefinition current;

    public AlterTableQueryImpl(String tableName) { this.tableName = tableName; }
    public AlterTableQueryImpl(String tableName, int operationType) { this(tableName, null, operationType); }
    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName);
        current = new ColumnDefinition();
        current.setTableName(tableName);
        current.setColumnName(columnName);
        ops.add(new AlterOperation(tableName, operationType, operationType == AlterOperation.DELETE_COLUMN ? columnName : current));
    }

    private ColumnDefinition cur() { if (current == null) throw new IllegalStateException("no column operation"); return current; }
    public void setColumnName(String name) {
        cur().setColumnName(name);
        AlterOperation op = ops.get(0);
        if (op.type == AlterOperation.DELETE_COLUMN) op.alterObject = name;
    }
    public void setDataType(String dataType) { cur().setDataType(dataType); }
    public void setMaxLength(int maxLength) { cur().setMaxLength(maxLength); }
    public void setNullable(boolean nullable) { cur().setNullable(nullable); }
    public void setDefaultValue(Object value) { cur().setDefaultValue(value); }

    public String getTableName() { return tableName; }
    public List<AlterOperation> getAlterOperations() { return ops; }
    public void addColumn(ColumnDefinition c) { ops.add(new AlterOperation(tableName, AlterOperation.ADD_COLUMN, c)); }
    public void addColumn(String columnName, String dataType) {
        ColumnDefinition c = new ColumnDefinition(); c.setColumnName(columnName); c.setDataType(dataType); addColumn(c);
    }
    public void modifyColumn(String columnName, ColumnDefinition c) {
        if (c.getColumnName() == null) c.setColumnName(columnName);
        ops.add(new AlterOperation(tableName, AlterOperation.MODIFY_COLUMN, c));
    }
    public void removeColumn(String columnName) { ops.add(new AlterOperation(tableName, AlterOperation.DELETE_COLUMN, columnName)); }
    public void renameColumn(String oldName, String newName) { ops.add(new AlterOperation(tableName, AlterOperation.RENAME_COLUMN, new String[] {oldName, newName})); }
    public void addIndex(IndexDefinition index) { ops.add(new AlterOperation(tableName, AlterOperation.ADD_INDEX, index)); }
    public void dropIndex(String indexName) { ops.add(new AlterOperation(tableName, AlterOperation.DELETE_INDEX, indexName)); }
    public String toString() { return com.adventnet.db.adapter.SQLGenerator.alterTable(this).toString(); }
}
