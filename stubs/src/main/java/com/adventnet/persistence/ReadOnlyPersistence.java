// Stand-in for the maker's persistence framework (com.adventnet.persistence): the reading side of Persistence.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import java.util.List;

public interface ReadOnlyPersistence {
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;
    DataObject get(SelectQuery query) throws DataAccessException;
    /** Rows of the table equal to the row's set values (the whole table for null). */
    DataObject get(String tableName, Row condition) throws DataAccessException;
    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;
    DataObject get(List tableNames, List leftJoinTables, Criteria criteria) throws DataAccessException;
    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;
}
