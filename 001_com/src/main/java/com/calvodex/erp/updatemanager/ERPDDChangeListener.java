/*
 * Acts as a schema-migration listener that logs the generated SQL for each table create and alter,
 * and the name of each dropped table, before and after the change runs. During an uninstall or
 * failed-uninstall migration, it also rewrites column-modify operations in alter queries so that
 * CHAR and NCHAR columns keep their current length. Apart from the drop pre-check, every hook ends
 * by calling the default listener.
 */
package com.calvodex.erp.updatemanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ERPDDChangeListener extends DefaultDDChangeListener
{
    Logger logger = Logger.getLogger(ERPDDChangeListener.class.getName());
    private Hashtable credHash = new Hashtable();
    private AlterTableQuery distMemberFkDelete;
    private AlterTableQuery distGroupPkDelete;
    private ArrayList contentKeywordDataList;


    @Override
    public boolean preInvokeForCreateTable( TableDefinition atq ) throws Exception
    {
        // The create-table SQL is built from the database adapter's SQL generator only for
        // logging. Whether to proceed is decided by the superclass.
        logger.log(Level.INFO, "preInvoke For Create Table :: " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable( atq ));
        return super.preInvokeForCreateTable( atq );
    }


    @Override
    public boolean preInvokeForAlterTable( AlterTableQuery atq ) throws Exception
    {
        // Length protection applies only to uninstall and failed-uninstall runs. Alter queries
        // from other migration types pass through unchanged.
        if(getMigrationType() == DDChangeListener.MigrationType.UNINSTALL || getMigrationType() == DDChangeListener.MigrationType.UNINSTALL_FAILURE) {
            // This runs before the SQL is generated and before super is called. Any restored
            // length is set on the operation's column definition first.
            handleAlterQueryForRevert(atq);
        }
        String AlterTableQuery =RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable( atq );
        logger.log(Level.INFO, "preInvoke For Alter Table Query :: "+AlterTableQuery);
        
        return super.preInvokeForAlterTable( atq );
    }

    // On revert, keeps CHAR/NCHAR columns from being shrunk below their current length
    private void handleAlterQueryForRevert(AlterTableQuery atq) {
        try {
        String tableName = atq.getTableName();
        // The Row supplies the table's current definition, which is the source of each column's
        // present length.
        Row r = new Row(tableName);
        TableDefinition tableDefinition = r.getTableDefinition();
        List<AlterOperation> operations = atq.getAlterOperations();
        for( AlterOperation operation : operations ){
            int type = operation.getOperationType();
            // column modification
            if(type == 2){
                ColumnDefinition modifiedColumnDefinition = (ColumnDefinition) operation.getAlterObject();
                if(modifiedColumnDefinition.getDataType().equals("NCHAR") || modifiedColumnDefinition.getDataType().equals("CHAR")) {
                    String columnName = modifiedColumnDefinition.getColumnName();
                    ColumnDefinition originalDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                    int actualMaxLength = originalDefinition.getMaxLength();
                    int modifiedMaxLength = modifiedColumnDefinition.getMaxLength();
                    // The requested length is kept when it is at least the current one. For
                    // example, current 100 with requested 50 becomes 100, while current 100 with
                    // requested 200 stays 200. A current length of -1 never passes this test, so
                    // the requested length is then replaced with -1.
                    if (actualMaxLength <= modifiedMaxLength && actualMaxLength != -1){
                        continue;
                    }
                    logger.log(Level.INFO, "Skipped Column Size Change for Table Name :: {0}  Column Name :: {1}  Actual Length :: {2}  Modified Length :: {3}", new String[]{tableName, columnName, String.valueOf(actualMaxLength), String.valueOf(modifiedMaxLength)});
                    modifiedColumnDefinition.setMaxLength(actualMaxLength);
                }
            }
        }
        }
        catch(Exception e) {
            // Any failure is only logged, without the exception. The alter then goes ahead with
            // whatever changes were already made to earlier operations.
            logger.log(Level.SEVERE, "Exception Occurred while checking AlterQuery");
        }
    }

    @Override
    public boolean preInvokeForDropTable( TableDefinition tabDef ) throws Exception
    {
        String tableName =  tabDef.getTableName();        
        logger.log(Level.INFO, "preInvoke For Drop Table :: "+ tableName);
        // This returns true directly instead of asking the superclass, so this hook never vetoes a
        // drop.
        return true;
    }

    @Override
    public void postInvokeForCreateTable( TableDefinition tabDef ) throws Exception
    {
        logger.log(Level.INFO, "postInvoke For Create Table :: " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForCreateTable( tabDef  ));
         
        super.postInvokeForCreateTable( tabDef );
    }

    @Override
    public void postInvokeForAlterTable( AlterTableQuery atq  ) throws Exception
    {
        
        logger.log(Level.INFO, "postInvoke For Alter Table :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable( atq  ));
        super.postInvokeForAlterTable( atq );
    }

    @Override
    public void postInvokeForDropTable( TableDefinition tabDef ) throws Exception
    {
        String tableName =  tabDef.getTableName();        
        logger.log(Level.INFO, "postInvoke For Drop Table :: "+ tableName);
       
        super.postInvokeForDropTable( tabDef );
    }

    
        

}
