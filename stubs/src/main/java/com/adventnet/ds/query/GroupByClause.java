// Stand-in for the maker's persistence framework (com.adventnet.ds.query): GROUP BY columns (Column or GroupByColumn) and an optional HAVING criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements java.io.Serializable {
    final List<Object> columns;
    final Criteria having;
    public GroupByClause(List<?> columns) { this(columns, null); }
    public GroupByClause(List<?> columns, Criteria having) { this.columns = new ArrayList<>(columns); this.having = having; }
    public List<Object> getGroupByColumns() { return columns; }
    public Criteria getCriteriaForHavingClause() { return having; }
}
