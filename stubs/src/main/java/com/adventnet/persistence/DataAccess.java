// Stand-in for the maker's persistence framework (com.adventnet.persistence): static access to the Persistence
// (PersistenceImpl on PostgreSQL).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.*;
import java.util.List;

public class DataAccess {
    private static Persistence p() { return PersistenceImpl.getInstance(); }

    public static DataObject constructDataObject() { return p().constructDataObject(); }
    public static DataObject get(String tableName, Criteria c) throws DataAccessException { return p().get(tableName, c); }
    public static DataObject get(SelectQuery q) throws DataAccessException { return p().get(q); }
    public static DataObject get(List tableNames, Criteria c) throws DataAccessException { return p().get(tableNames, c); }
    public static DataObject get(List tableNames, List leftJoinTables, Criteria c) throws DataAccessException { return p().get(tableNames, leftJoinTables, c); }
    public static DataObject add(DataObject d) throws DataAccessException { return p().add(d); }
    public static DataObject update(DataObject d) throws DataAccessException { return p().update(d); }
    public static int update(UpdateQuery q) throws DataAccessException { return p().update(q); }
    public static int delete(Criteria c) throws DataAccessException { return p().delete(c); }
    public static int delete(DeleteQuery q) throws DataAccessException { return p().delete(q); }
    public static int delete(String tableName, Criteria c) throws DataAccessException {
        DeleteQuery q = new DeleteQueryImpl(tableName);
        q.setCriteria(c);
        return p().delete(q);
    }
    public static DataObject get(String tableName, Row condition) throws DataAccessException { return p().get(tableName, condition); }
    public static void fillGeneratedValues(Row r) throws DataAccessException { p().fillGeneratedValues(r); }
    public static void fillGeneratedValues(DataObject d) throws DataAccessException {
        p().fillGeneratedValues(d);
    }
    public static void generateValues(Row r) throws DataAccessException { p().generateValues(r); }
    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException { p().createTable(moduleName, td); }
    public static void alterTable(AlterTableQuery q) throws DataAccessException { p().alterTable(q); }
    public static void dropTable(String tableName) throws DataAccessException { p().dropTable(tableName); }
}
