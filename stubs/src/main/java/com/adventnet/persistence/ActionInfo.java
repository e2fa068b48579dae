// Stand-in for the maker's persistence framework (com.adventnet.persistence): one change of a DataObject (insert, update or delete) and its row.
package com.adventnet.persistence;

public class ActionInfo implements java.io.Serializable {
    public static final int INSERT = Row.INSERT, UPDATE = Row.UPDATE, DELETE = Row.DELETE;
    final int operation;
    final Row row;

    public ActionInfo(int operation, Row row) { this.operation = operation; this.row = row; }
    public int getOperation() { return operation; }
    public Row getValue() { return row; }
    public String toString() { return (operation == INSERT ? "insert " : operation == UPDATE ? "update " : "delete ") + row; }
}
