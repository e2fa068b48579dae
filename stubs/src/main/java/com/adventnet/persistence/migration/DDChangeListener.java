// Stand-in for the maker's persistence framework (com.adventnet.persistence.migration.DDChangeListener): hooks around
// the table changes a patch makes, and the kind of migration running.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public interface DDChangeListener {
    enum MigrationType { INSTALL, UNINSTALL, UNINSTALL_FAILURE }

    boolean preInvokeForCreateTable(TableDefinition td) throws Exception;
    boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception;
    boolean preInvokeForDropTable(TableDefinition td) throws Exception;
    void postInvokeForCreateTable(TableDefinition td) throws Exception;
    void postInvokeForAlterTable(AlterTableQuery atq) throws Exception;
    void postInvokeForDropTable(TableDefinition td) throws Exception;
}
