// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): an index: name, columns, unique or not.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements java.io.Serializable {
    String name;
    final List<String> columns = new ArrayList<>();
    boolean unique;
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void addColumn(String column) { columns.add(column); }
    public List<String> getColumns() { return columns; }
}
