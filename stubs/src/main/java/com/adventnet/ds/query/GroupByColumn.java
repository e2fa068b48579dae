// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a GROUP BY item with case sensitivity.
package com.adventnet.ds.query;

public class GroupByColumn implements java.io.Serializable {
    final Column column;
    final boolean caseSensitive;
    public GroupByColumn(Column column, boolean caseSensitive) { this.column = column; this.caseSensitive = caseSensitive; }
    public Column getGroupByColumn() { return column; }
    public boolean isCaseSensitive() { return caseSensitive; }
}
