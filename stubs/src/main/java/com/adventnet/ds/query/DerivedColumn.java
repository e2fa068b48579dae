// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a sub-select used as a column or as the value of an IN criteria.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    final Query subQuery;
    public DerivedColumn(String alias, Query subQuery) { super(null, alias, alias); this.subQuery = subQuery; }
    public Query getSubQuery() { return subQuery; }
}
