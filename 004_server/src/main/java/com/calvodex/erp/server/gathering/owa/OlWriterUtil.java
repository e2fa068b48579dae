/*
 * Moves one collected Outlook data file into IIS_Outlook_Data through a staging table made for
 * each call, keeps only sessions that are not already stored, and splits the main table once it
 * grows too large. dumpToDB creates a timestamped temp table and builds a load statement for nine
 * columns and the file's normalized path. It copies across the rows whose SESSION_ID is new, then
 * drops the temp table. It then recounts the main table, reports the batch as gathered, and at the
 * inherited row limit renames the table, recreates it and records the archived range in the meta
 * tables. The input file is deleted in every outcome.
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

/*
Description - This file will be used to load into IIS_Outlook_Data table. 
 *
 */

public class OlWriterUtil extends WriterUtil
{
  private static Logger logger = Logger.getLogger(OlWriterUtil.class.getName());
  /**
   * Created when the class loads and shared by every caller, so the synchronized dumpToDB
   * serializes all Outlook writes and all access to the inherited recordCount.
   */
  private static OlWriterUtil olWriterUtil = new OlWriterUtil();

  private OlWriterUtil()
  {
    // Gives the inherited setup the base name; the statements below also write IIS_Outlook_Data
    // out directly, so renaming the table means changing both.
    init("IIS_Outlook_Data");
  }

  public static OlWriterUtil getInstance()
  {
    return olWriterUtil;
  }

  /**
   * Synchronized so that one batch's staging table, session filter and split check all finish
   * before the next batch starts on the shared instance.
   */
  @Override
  public synchronized void dumpToDB(String fileName, Long serverID,Long orgID) throws Exception
  {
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
        // The canonical form plus forward slashes, e.g. D:\logs\ol.txt becomes D:/logs/ol.txt,
        // gives the generated statement one separator style.
        filePath = filePath.replace('\\','/');

       logger.log(Level.INFO,"dumping started at: "+getCurrentTime());
        QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        // The time suffix keeps each call's staging table apart from the main table and from the
        // staging tables of earlier calls.
        String tempTableName = "Temp_IIS_Outlook_Data"+ getCurrentTime();
        stmt.executeUpdate(queryGenerator.getCreateTableQuery(tempTableName));
        // The file's nine fields are expected in this column order, and OL_DATA_ID comes from the
        // file itself and is copied unchanged into the main table.
        sql = queryGenerator.loadDataQuery(tempTableName, new String[]{"COLTIME","DOMAIN_ID","USER_NAME","CLIENT_IP","OUTLOOK_VERSION","SERVER_ID","OL_DATA_ID","SESSION_ID","EMAIL_ADDRESS"}, filePath, queryGenerator.getFieldDelimiter(), null, null);
        logger.log(Level.INFO,"temp table dumping finished at: "+getCurrentTime());
        logger.log(Level.INFO,"rawtbl query="+sql);
                // Copy only sessions not already present in the main table
                stmt.executeUpdate("INSERT INTO IIS_Outlook_Data (OL_DATA_ID,SESSION_ID,SERVER_ID,USER_NAME,OUTLOOK_VERSION,DOMAIN_ID,COLTIME,CLIENT_IP,EMAIL_ADDRESS) SELECT OL_DATA_ID,SESSION_ID,SERVER_ID,USER_NAME,OUTLOOK_VERSION,DOMAIN_ID,COLTIME,CLIENT_IP,EMAIL_ADDRESS FROM "+tempTableName+" WHERE SESSION_ID NOT IN(SELECT SESSION_ID FROM IIS_OUTLOOK_DATA );");
                // Dropping the staging table right after the copy keeps timestamped tables from
                // piling up across calls; this step is reached only when the insert above
                // succeeded.
                stmt.executeUpdate("DROP TABLE "+tempTableName+";");
                logger.log(Level.INFO,"dumping finished at: "+getCurrentTime());
        
        // Reported as one, however many rows were copied or skipped.
        int updated_rows = 1;
        // Counted after the copy, so the limit check includes the rows this batch added.
        recordCount = recordCount(tableName);
        
        updateGatheredRows(updated_rows, serverID,orgID);
        
        logger.log(Level.INFO,"OL Writer : record Coount dumpDB:"+recordCount);
        
        // Reaching the limit archives the whole table, not just the rows over the limit.
        if(recordCount >= TABLE_MAX_ROWS_LIMIT) {
          logger.log(Level.INFO,"OL Writer : record Count splitting :"+recordCount);

         long tt = System.currentTimeMillis();

          String splitTableName = new String("IIS_Outlook_Data_"+this.getCurrentTime());

          SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
          sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").minimum());
          sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").maximum());
          // The oldest and newest COLTIME and the highest OL_DATA_ID of the archived rows become
          // part of its meta record.
          sq.addSelectColumn(Column.getColumn(tableName,"OL_DATA_ID").maximum());

          ds = rapi.executeQuery(sq,con);
          String minTime = null;
          String maxTime = null;
          String maxID = null;

          if(ds.next()){
            minTime = (ds.getValue(1)).toString();
            maxTime = (ds.getValue(2)).toString();
            maxID = (ds.getString(3)).toString();
          }
          // The full table is renamed before the inherited create statement runs, so the archived
          // rows stay under splitTableName.
          queryGenerator.alterTable(tableName, splitTableName);
          stmt.executeUpdate(tableCreateQuery);
          
          /** Insert it to ERP_MetaTable**/
          
          Object[] values = { "IIS_Outlook_Data",minTime,maxTime,splitTableName,maxID,0 };
          // The field order is base name, first time, last time, archive name, highest id and a
          // trailing zero.
          MetaTableHandler.updateMetaTable(values);
          
          // A second, fixed row links the base table to itself in ERP_MetaTable, and it is
          // inserted again on every split.
          String query = "insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('IIS_Outlook_Data','IIS_Outlook_Data')";
          int rows = stmt.executeUpdate(query);
          
            // Resetting the OL_DATA_ID primary column and recordCount leaves the shared state
            // matching the split until the next call recounts.
            queryGenerator.dropAndAddPrimaryColumn("IIS_Outlook_Data","OL_DATA_ID");
            recordCount = 0L;
          
        }

      }catch(ModuleException me){
        // ModuleException reaches the caller. Any other exception is logged with the query and
        // passed on too.
        me.printStackTrace();
        throw me;
      }catch(Exception ex) {
        logger.log(Level.INFO,"OL Writer :Exception while loading to raw table  :: "+" \n"+ sql+ " - "+ex.getMessage());
        ex.printStackTrace();
        throw ex;
      }finally{
              // Cleanup exceptions are caught here, so they cannot hide the exception that the
              // catch blocks rethrow.
              try{
                      if(ds!=null){
                              ds.close();
                      }
                      DBUtil.safeClose(stmt, con);
                      if(tmpFile != null){
                              // The input file is deleted whether loading succeeded or not, and a
                              // failed delete is only logged.
                              boolean del = tmpFile.delete();
                              logger.log(Level.INFO,"OL Writer : Deletion of flow log file :" +tmpFile+"::"+del);
                              tmpFile = null;
                      }
              }catch(Exception ex){
                      ex.printStackTrace();
              }
      }
  }
}
