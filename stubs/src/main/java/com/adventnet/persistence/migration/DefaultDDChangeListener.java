// Stand-in for the maker's persistence framework (com.adventnet.persistence.migration.DefaultDDChangeListener): lets
// every table change go ahead (no migration runs in this build besides an install).
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

public class DefaultDDChangeListener implements DDChangeListener {
    public MigrationType getMigrationType() { return MigrationType.INSTALL; }

    public boolean preInvokeForCreateTable(TableDefinition td) throws Exception { return true; }
    public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception { return true; }
    public boolean preInvokeForDropTable(TableDefinition td) throws Exception { return true; }
    public void postInvokeForCreateTable(TableDefinition td) throws Exception { }
    public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception { }
    public void postInvokeForDropTable(TableDefinition td) throws Exception { }
}
