// Stand-in for the maker's persistence framework (com.adventnet.ds.query): the SelectQuery kept as lists and rendered by the SQL generator.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    List<Table> tables = new ArrayList<>();
    List<Column> columns = new ArrayList<>();
    List<Join> joins = new ArrayList<>();
    List<SortColumn> sorts = new ArrayList<>();
    List<Column> groupBy = new ArrayList<>();
    GroupByClause groupByClause;
    Criteria criteria;
    Range range;
    boolean distinct;

    public SelectQueryImpl(Table baseTable) { tables.add(baseTable); }

    public void addSelectColumn(Column column) { columns.add(column); }
    public void addSelectColumns(List cols) { for (Object c : cols) columns.add((Column) c); }
    public List<Column> getSelectColumns() { return columns; }
    public void removeSelectColumn(Column column) { columns.remove(column); }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addJoin(Join join) { joins.add(join); tables.add(join.getReferencedTable()); }
    public List<Join> getJoins() { return joins; }
    public List<Table> getTableList() { return tables; }
    public void addSortColumn(SortColumn s) { sorts.add(s); }
    public void addSortColumn(SortColumn s, int index) { sorts.add(index, s); }
    public void addSortColumns(List list) { for (Object s : list) sorts.add((SortColumn) s); }
    public List<SortColumn> getSortColumns() { return sorts; }
    public void removeSortColumn(SortColumn s) { sorts.remove(s); }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }
    public void addGroupByColumn(Column column) { groupBy.add(column); }
    public void setGroupByClause(GroupByClause clause) { groupByClause = clause; }
    public GroupByClause getGroupByClause() {
        if (groupBy.isEmpty()) return groupByClause;
        List<Object> all = new ArrayList<>(groupBy);
        if (groupByClause != null) all.addAll(groupByClause.columns);
        return new GroupByClause(all, groupByClause == null ? null : groupByClause.having);
    }
    public void setDistinct(boolean distinct) { this.distinct = distinct; }
    public boolean isDistinct() { return distinct; }

    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = new ArrayList<>(tables); q.columns = new ArrayList<>(columns); q.joins = new ArrayList<>(joins);
            q.sorts = new ArrayList<>(sorts); q.groupBy = new ArrayList<>(groupBy);
            if (criteria != null) q.criteria = (Criteria) criteria.clone();
            return q;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }
    public String toString() {
        try { return com.adventnet.db.adapter.SQLGenerator.select(this); } catch (Exception e) { return "SelectQuery(" + tables + "): " + e; }
    }
}
