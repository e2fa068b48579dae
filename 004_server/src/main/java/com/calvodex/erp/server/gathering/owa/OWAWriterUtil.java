/*
 * Passes a collected OWA data file to the database layer through one shared writer, and splits the
 * raw table once it grows too large. dumpToDB builds a load statement that names eight columns and
 * the file's normalized path. It then recounts the inherited table and reports the batch as
 * gathered for the given server and organization. When the count reaches the inherited row limit,
 * the table is renamed to a timestamped name, the inherited create statement runs, and the
 * archived range is recorded in the meta tables. The input file is deleted in every outcome.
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

public class OWAWriterUtil extends WriterUtil {
	private static Logger logger = Logger.getLogger(OWAWriterUtil.class.getName());
	/**
	 * Created when the class loads, so getInstance never returns null, and every caller shares the
	 * inherited table state and recordCount.
	 */
	private static OWAWriterUtil owaWriterUtil = new OWAWriterUtil();

    private OWAWriterUtil() {
      // Passes the base name OWA_Data to the inherited setup; the split branch below also writes
      // this name out directly for the meta rows and the primary column reset.
      init("OWA_Data");
    }

    public static OWAWriterUtil getInstance() {
      return owaWriterUtil;
    }

    /**
     * Synchronized because this method reads, compares and resets recordCount on the shared
     * instance, so two batches cannot both decide to split the same table.
     */
    @Override
    public synchronized void dumpToDB(String fileName,Long serverID,Long orgID) throws Exception {

      File tmpFile = null;
      String sql = null;
      Connection con = null;
      Statement stmt = null;
      DataSet ds = null;
      try {

        RelationalAPI rapi = RelationalAPI.getInstance();
        con = rapi.getConnection();

        stmt = con.createStatement();

        tmpFile = new File(fileName);
        String filePath = tmpFile.getCanonicalPath();
        // The canonical form resolves relative parts, and backslashes become forward slashes, e.g.
        // C:\gather\owa.txt becomes C:/gather/owa.txt, so the path in the generated statement uses
        // one separator style.
        filePath = filePath.replace('\\','/');

        logger.log(Level.INFO,"rawtbl tableName="+tableName);

        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        // The column order must match the field order of each line in the file, which is split on
        // the generator's own field delimiter.
        sql = queryGenerator.loadDataQuery(tableName, new String[]{"COLTIME","DOMAIN_ID","USER_NAME","CLIENT_IP","BROWSER_NAME","BROWSER_VERSION","DEPARTMENT_ID","SERVER_ID"}, filePath, queryGenerator.getFieldDelimiter(), null, null);

        logger.log(Level.INFO,"rawtbl query="+sql);

        // The gathered-rows update always reports one, whatever the file held.
        int updated_rows = 1;
        // The count is refreshed from the table on every call, so the split test below sees the
        // rows from all earlier batches.
        recordCount = recordCount(tableName);

        updateGatheredRows(updated_rows,serverID,orgID);

        logger.log(Level.INFO,"OWAWriter : record Coount dumpDB:"+recordCount);

        // Split the raw table once it reaches the row limit
        if(recordCount >= TABLE_MAX_ROWS_LIMIT) {
          logger.log(Level.INFO,"OWAWriter : record Count splitting :"+recordCount);

          // Appending the current time names the archived table after the moment it was split.
          String splitTableName = new String("OWA_Data_"+this.getCurrentTime());

          SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
          sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").minimum());
          sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").maximum());
          // A single aggregate row gives the time span and the highest OWA_ID of the rows about to
          // be archived, and these are stored in the meta record below.
          sq.addSelectColumn(Column.getColumn(tableName,"OWA_ID").maximum());

          ds = rapi.executeQuery(sq,con);
          String minTime = null;
          String maxTime = null;
          String maxID = null;

          if(ds.next()){
            minTime = (ds.getValue(1)).toString();
            maxTime = (ds.getValue(2)).toString();
            maxID = (ds.getString(3)).toString();
          }
          // Renaming comes before the inherited create statement, so the archived rows stay under
          // splitTableName.
          queryGenerator.alterTable(tableName, splitTableName);
          stmt.executeUpdate(tableCreateQuery);
          // The fields are the base table, the first and last time, the archive's name, its
          // highest id and a trailing zero.
          Object[] values = { "OWA_Data",minTime,maxTime,splitTableName,maxID,0 };
          MetaTableHandler.updateMetaTable(values);
          /** Insert it to ERP_MetaTable **/
          String query = "insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('OWA_Data','OWA_Data')";
          stmt.executeUpdate(query);

          // Rebuilds the OWA_ID primary column, and the reset below keeps the shared count in step
          // with the split until the next call recounts.
          queryGenerator.dropAndAddPrimaryColumn("OWA_Data","OWA_ID");

          recordCount = 0L;
        }

      }catch(ModuleException me){
        // ModuleException reaches the caller. Any other exception is logged with the query and
        // passed on too.
        me.printStackTrace();
        throw me;
      }catch(Exception ex) {
        logger.log(Level.INFO,"OWAWriter :Exception while loading to raw table  :: "+" \n"+ sql+ " - "+ex.getMessage());
        ex.printStackTrace();
        throw ex;
      }finally{
              // Cleanup runs after success and after failure; its own exceptions are caught and
              // printed, so they cannot replace the exception already being thrown.
              try{
                      if(ds!=null){
                              ds.close();
                      }
                      DBUtil.safeClose(stmt, con);
                      if(tmpFile != null){
                              // The input file is removed even when loading failed, and the result
                              // of delete is only logged, so a file that cannot be deleted raises
                              // no error.
                              boolean del = tmpFile.delete();
                              logger.log(Level.INFO,"OWAWriter : Deletion of flow log file :" +tmpFile+"::"+del);
                              tmpFile = null;
                      }
              }catch(Exception ex){
                      ex.printStackTrace();
              }
      }
    }
}
