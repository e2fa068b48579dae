// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a SELECT over a base table with joins, criteria, sorting, grouping and a row range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query, QueryConstants {
    void addSelectColumn(Column column);
    void addSelectColumns(List columns);
    List<Column> getSelectColumns();
    void removeSelectColumn(Column column);
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addJoin(Join join);
    List<Join> getJoins();
    List<Table> getTableList();
    void addSortColumn(SortColumn sortColumn);
    void addSortColumns(List sortColumns);
    List<SortColumn> getSortColumns();
    void removeSortColumn(SortColumn sortColumn);
    void setRange(Range range);
    Range getRange();
    void addGroupByColumn(Column column);
    void setGroupByClause(GroupByClause clause);
    GroupByClause getGroupByClause();
    void setDistinct(boolean distinct);
    boolean isDistinct();
}
