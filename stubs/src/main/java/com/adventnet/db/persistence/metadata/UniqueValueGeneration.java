// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): marks a column whose values the database generates (a serial column).
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration implements java.io.Serializable {
    String generatorName;
    public String getGeneratorName() { return generatorName; }
    public void setGeneratorName(String name) { generatorName = name; }
}
