// Stand-in for the maker's persistence framework (com.adventnet.ds.query): an UPDATE of one table, optionally restricted through joins.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends java.io.Serializable {
    void setUpdateColumn(String columnName, Object value);
    Map<String, Object> getUpdateColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addJoin(Join join);
    java.util.List<Join> getJoins();
    String getTableName();
}
