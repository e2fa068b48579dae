// Stand-in for the maker's persistence framework (com.adventnet.db.archive): where archived tables go; the archiver
// hands it the names of the tables it has just archived.
package com.adventnet.db.archive;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import java.util.List;

public interface StorageAdapter {
    void moveArchiveTables(List tableNames);
    void cleanUpTables(List tableNames);
    DataSet getArchiveData(String archiveTable, Criteria criteria) throws Exception;
}
