// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): a foreign key: slave (referencing) table, master table and column pairs {local, referenced}.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements java.io.Serializable {
    String name, masterTableName, slaveTableName;
    boolean bidirectional;
    List<String[]> columns = new ArrayList<>();
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String t) { masterTableName = t; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String t) { slaveTableName = t; }
    public boolean isBidirectional() { return bidirectional; }
    public void setBidirectional(boolean b) { bidirectional = b; }
    /** Pairs {referencing column, referenced column}. */
    public List<String[]> getForeignKeyColumns() { return columns; }
    public void setForeignKeyColumns(List<String[]> columns) { this.columns = new ArrayList<>(columns); }
}
