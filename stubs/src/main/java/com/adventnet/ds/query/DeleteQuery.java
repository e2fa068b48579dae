// Stand-in for the maker's persistence framework (com.adventnet.ds.query): a DELETE from one table, optionally restricted through joins.
package com.adventnet.ds.query;

public interface DeleteQuery extends java.io.Serializable {
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addJoin(Join join);
    java.util.List<Join> getJoins();
    String getTableName();
}
