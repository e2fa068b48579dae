// Stand-in for the maker's persistence framework (com.adventnet.ds.query): the UnionQuery rendered by the SQL generator.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {
    final Query left, right;
    final boolean all;
    List<SortColumn> sorts = new ArrayList<>();
    Range range;

    public UnionQueryImpl(Query left, Query right, boolean retainDuplicates) { this.left = left; this.right = right; this.all = retainDuplicates; }
    public UnionQuery union(Query query, boolean retainDuplicates) { return new UnionQueryImpl(this, query, retainDuplicates); }
    public void addSortColumn(SortColumn s) { sorts.add(s); }
    public List<SortColumn> getSortColumns() { return sorts; }
    public void setRange(Range range) { this.range = range; }
    public Range getRange() { return range; }
    public Query getLeftQuery() { return left; }
    public Query getRightQuery() { return right; }
    public boolean isRetainDuplicateRows() { return all; }
    public Object clone() { try { return super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); } }
    public String toString() {
        try { return com.adventnet.db.adapter.SQLGenerator.union(this); } catch (Exception e) { return "UnionQuery: " + e; }
    }
}
