// Stand-in for the maker's persistence framework (com.adventnet.ds.query): two queries joined by UNION [ALL], with sorting and range.
package com.adventnet.ds.query;

public interface UnionQuery extends Query {
    UnionQuery union(Query query, boolean retainDuplicates);
    void addSortColumn(SortColumn sortColumn);
    void setRange(Range range);
}
