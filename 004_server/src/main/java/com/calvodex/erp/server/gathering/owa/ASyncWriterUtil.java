/*
 * Keeps one shared writer for ActiveSync records, set up through init with ActiveSync_Data.
 * dumpToDB takes a delimited file, builds a load statement for thirteen named columns and checks
 * the live table's row count. Once the count reaches the inherited limit, the table is split off
 * under a time-stamped name and recorded in the meta tables, and the inherited tableCreateQuery
 * runs again. The input file is deleted after every call, whatever the outcome.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ASyncWriterUtil extends WriterUtil {
    private static Logger logger = Logger.getLogger(ASyncWriterUtil.class.getName());
    /**
     * Created eagerly when the class loads. The private constructor makes this the only instance,
     * so the synchronized dumpToDB serializes every caller.
     */
    private static ASyncWriterUtil asyncWriterUtil = new ASyncWriterUtil();

    private ASyncWriterUtil() {
    	super();
    	init("ActiveSync_Data");
    }

    public static ASyncWriterUtil getInstance() {
        return asyncWriterUtil;
    }
    
    /**
     * The singleton's lock is held for the whole call, so count checks and table splits from two
     * callers cannot interleave. Failures are logged and rethrown, and a ModuleException passes
     * through unchanged.
     */
    @Override
    public synchronized void dumpToDB(String fileName, Long serverID, Long orgID) throws Exception {
        Connection con = null;
        Statement stmt = null;
        DataSet ds = null;
        String sql = null;
        File tmpFile = null;
        try {
            RelationalAPI rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();
            tmpFile = new File(fileName);
            String filePath = tmpFile.getCanonicalPath();
            // Separators are normalized before the path goes into the load query, e.g.
            // C:\srv\data\a.txt becomes C:/srv/data/a.txt.
            filePath = filePath.replace('\\', '/');
            QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();

            logger.log(Level.INFO, "rawtbl tableName=" + tableName);

            sql = queryGenerator.loadDataQuery(tableName,
                    new String[]{"COLTIME", "USER_NAME", "DEVICE_TYPE", "DEVICE_ID", "ASYNC_CMD",
                            "SYNC_FOLDER", "FILTER_TYPE" , "SYNC_TYPE",  "IS_MAIL", "MAILBOX_ID",
                            "DOMAIN_ID", "SERVER_ID", "CLIENT_IP"},
                    filePath, queryGenerator.getFieldDelimiter(), null, null);


            logger.log(Level.INFO, "rawtbl query=" + sql);
            int updated_rows =0;
            // recordCount is an inherited field. It is refreshed from the table here and reset to
            // zero after a split.
            recordCount = recordCount(tableName);
            updateGatheredRows(updated_rows, serverID, orgID);
            logger.log(Level.INFO, "ASyncWriterUtil : record Coount dumpDB:" + recordCount);
            // A count equal to the limit already triggers the split.
            if (recordCount >= TABLE_MAX_ROWS_LIMIT) {
                logger.log(Level.INFO, "ASyncWriterUtil : record Count splitting :" + recordCount);
                // The base name plus '_' and getCurrentTime() gives each rollover its own table
                // name.
                String splitTableName = new String("ActiveSync_Data" + '_' + getCurrentTime());
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").minimum());
                sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").maximum());
                sq.addSelectColumn(Column.getColumn(tableName, "ActiveSync_ID").maximum());
                ds = rapi.executeQuery(sq, con);
                String minTime = null;
                String maxTime = null;
                String maxID = null;
                // Columns 1 and 2 are the earliest and latest COLTIME, and column 3 is the highest
                // ActiveSync_ID. These values bound the split table in its meta row.
                if (ds.next()) {
                    minTime = ds.getValue(1).toString();
                    maxTime = ds.getValue(2).toString();
                    maxID = ds.getString(3).toString();
                }
                // The live table is handed to alterTable under the split name before
                // tableCreateQuery runs. Only then are both meta records written and the primary
                // column reset.
                queryGenerator.alterTable(tableName, splitTableName);

                stmt.executeUpdate(tableCreateQuery);
                Object[] values = new Object[]{"ActiveSync_Data", minTime, maxTime, splitTableName, maxID, 0};
                MetaTableHandler.updateMetaTable(values);
                stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('ActiveSync_Data','ActiveSync_Data')");
                queryGenerator.dropAndAddPrimaryColumn("ActiveSync_Data", "ActiveSync_ID");
                recordCount = 0L;
            }
        } catch (ModuleException me){
            me.printStackTrace();
            throw me;
        }catch (Exception ex) {
            logger.log(Level.INFO, "ASyncWriterUtil :Exception while loading to raw table  ::  \n" + sql + " - " + ex.getMessage());
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                // This runs on success and on failure. Any cleanup error is only printed, so it
                // cannot replace the exception already being thrown.
                DBUtil.safeClose(ds, stmt, con);
                if (tmpFile != null) {
                    boolean del = tmpFile.delete();
                    logger.log(Level.INFO, "ASyncWriterUtil : Deletion of flow log file :" + tmpFile + "::" + del);
                    tmpFile = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }	
}
