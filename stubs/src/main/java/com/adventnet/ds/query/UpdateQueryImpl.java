// Stand-in for the maker's persistence framework (com.adventnet.ds.query): the UpdateQuery kept as fields.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public UpdateQueryImpl(String tableName) { this.tableName = tableName; }
    public void setUpdateColumn(String columnName, Object value) { values.put(columnName, value); }
    public Map<String, Object> getUpdateColumns() { return values; }
    public void setCriteria(Criteria criteria) { this.criteria = criteria; }
    public Criteria getCriteria() { return criteria; }
    public void addJoin(Join join) { joins.add(join); }
    public List<Join> getJoins() { return joins; }
    public String getTableName() { return tableName; }
    public String toString() { return com.adventnet.db.adapter.SQLGenerator.update(this); }
}
