// Stand-in for the maker's persistence framework (com.adventnet.persistence): reads and writes DataObjects and runs
// update/delete queries and DDL; implemented on PostgreSQL by PersistenceImpl.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence extends ReadOnlyPersistence {
    DataObject constructDataObject();
    DataObject add(DataObject dataObject) throws DataAccessException;
    DataObject update(DataObject dataObject) throws DataAccessException;
    int update(UpdateQuery query) throws DataAccessException;
    int delete(Criteria criteria) throws DataAccessException;
    int delete(DeleteQuery query) throws DataAccessException;
    void delete(Row row) throws DataAccessException;
    void createTable(String moduleName, TableDefinition td) throws DataAccessException;
    void alterTable(AlterTableQuery query) throws DataAccessException;
    void dropTable(String tableName) throws DataAccessException;
    void fillGeneratedValues(Row row) throws DataAccessException;
    void fillGeneratedValues(DataObject dataObject) throws DataAccessException;
    void generateValues(Row row) throws DataAccessException;
}
