// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): a table's primary key columns.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements java.io.Serializable {
    String name, tableName;
    final List<String> columns = new ArrayList<>();
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public void addColumnName(String column) { columns.add(column); }
    public List<String> getColumnList() { return columns; }
}
