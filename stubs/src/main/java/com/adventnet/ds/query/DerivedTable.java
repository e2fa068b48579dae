// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a sub-select used as a table in FROM.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    final Query subQuery;
    public DerivedTable(String alias, Query subQuery) { super(alias, alias); this.subQuery = subQuery; }
    public Query getSubQuery() { return subQuery; }
}
