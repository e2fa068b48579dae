// Stand-in for the maker's persistence framework (com.adventnet.db.persistence.metadata): a column's name, type name (CHAR, BIGINT, INTEGER, BOOLEAN, DATETIME, ...), length, nullability, default.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable, java.io.Serializable {
    String tableName, columnName, dataType, description;
    int maxLength = -1;
    boolean nullable = true;
    Object defaultValue;
    UniqueValueGeneration uniqueValueGeneration;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public UniqueValueGeneration getUniqueValueGeneration() { return uniqueValueGeneration; }
    public void setUniqueValueGeneration(UniqueValueGeneration u) { uniqueValueGeneration = u; }
    public Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); } }
    public String toString() { return columnName + " " + dataType + (maxLength > 0 ? "(" + maxLength + ")" : ""); }
}
