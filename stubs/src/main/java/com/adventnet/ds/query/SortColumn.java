// Stand-in for the maker's persistence framework (com.adventnet.ds.query): an ORDER BY item.
package com.adventnet.ds.query;

public class SortColumn implements java.io.Serializable {
    final Column column;
    final boolean ascending, caseSensitive;
    public SortColumn(Column column, boolean ascending) { this(column, ascending, true); }
    public SortColumn(Column column, boolean ascending, boolean caseSensitive) { this.column = column; this.ascending = ascending; this.caseSensitive = caseSensitive; }
    public SortColumn(String tableAlias, String columnName, boolean ascending) { this(Column.getColumn(tableAlias, columnName), ascending); }
    public Column getColumn() { return column; }
    public boolean isAscending() { return ascending; }
    public boolean isCaseSensitive() { return caseSensitive; }
    public boolean equals(Object o) { return o instanceof SortColumn && column.equals(((SortColumn) o).column) && ascending == ((SortColumn) o).ascending; }
    public int hashCode() { return column.hashCode(); }
    public String toString() { return column + (ascending ? " ASC" : " DESC"); }
}
