// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): an index: name and columns.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements java.io.Serializable {
    String name;
    final List<String> columns = new ArrayList<>();
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void addColumn(String column) { columns.add(column); }
    public List<String> getColumns() { return columns; }
}
