// Stand-in for the maker's persistence framework (com.adventnet.db.archive): SQL for the archiver's table changes.
package com.adventnet.db.archive;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

public class DefaultArchiveAdapter {
    protected String getSQLStringForAlterQuery(AlterTableQuery atq) throws QueryConstructionException {
        try { return String.join(";\n", SQLGenerator.alterTable(atq)); } catch (RuntimeException e) { throw new QueryConstructionException("Cannot make SQL of the alter query", e); }
    }
}
