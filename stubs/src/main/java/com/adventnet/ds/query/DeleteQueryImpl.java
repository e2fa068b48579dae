// Stand-in for the maker's persistence framework (com.adventnet.ds.query): the DeleteQuery kept as fields.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    final String tableName;
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public DeleteQueryImpl(String tableName) { this.tableName = tableName; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addJoin(Join join) { joins.add(join); }
    public List<Join> getJoins() { return joins; }
    public String getTableName() { return tableName; }
    public String toString() { return com.adventnet.db.adapter.SQLGenerator.delete(this); }
}
