// Stand-in for the maker's persistence framework (com.adventnet.ds.query): one change of an ALTER TABLE (type and the changed object: a ColumnDefinition, IndexDefinition, name or name pair).
package com.adventnet.ds.query;

public class AlterOperation implements java.io.Serializable {
    public static final int ADD_COLUMN = 1, MODIFY_COLUMN = 2, DELETE_COLUMN = 3, RENAME_COLUMN = 4, ADD_INDEX = 5, DELETE_INDEX = 6;
    final String tableName;
    final int type;
    Object alterObject;

    public AlterOperation(String tableName, int type, Object alterObject) { this.tableName = tableName; this.type = type; this.alterObject = alterObject; }
    public String getTableName() { return tableName; }
    public int getOperationType() { return type; }
    public Object getAlterObject() { return alterObject; }
}
