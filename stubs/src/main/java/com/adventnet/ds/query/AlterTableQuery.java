// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a list of changes to one table.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import java.util.List;

public interface AlterTableQuery extends java.io.Serializable {
    String getTableName();
    List<AlterOperation> getAlterOperations();
    void addColumn(ColumnDefinition column);
    void modifyColumn(String columnName, ColumnDefinition column);
    void removeColumn(String columnName);
    void renameColumn(String oldName, String newName);
    void addIndex(IndexDefinition index);
    void dropIndex(String indexName);
}
