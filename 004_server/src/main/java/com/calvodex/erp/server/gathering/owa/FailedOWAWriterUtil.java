/*
 * Loads failed OWA logon dump files into the Failed_OWA_Data table through one shared instance,
 * then reports each server's gathering status. dumpToDB bulk-loads a file, recounts the table and
 * calls updateGatheredRows. That method picks an error code from the rows stored for the server
 * and from the OWA_FAILED_LOGON dependency checks, then posts the status through the same handler.
 * When the row count reaches WriterUtil.TABLE_MAX_ROWS_LIMIT, the full table is renamed with a
 * time suffix, the create query runs again, and the archived table's COLTIME range goes into the
 * meta table. Once the File object exists, the input file is deleted whether or not the load
 * succeeds.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.FileDumpUtil;
import com.calvodex.erp.server.util.MetaTableHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailedOWAWriterUtil extends WriterUtil {

	private static Logger logger = Logger.getLogger(FailedOWAWriterUtil.class.getName());
	
	/**
	 * Created eagerly and the constructor is private, so getInstance returns the only instance;
	 * dumpToDB synchronizes on it, so loads and rollovers from different threads run one after
	 * another.
	 */
	private static FailedOWAWriterUtil fowaWriterUtil = new FailedOWAWriterUtil();
	
	
	private FailedOWAWriterUtil(){
		// The same base name is written as a literal in the split name and in both meta table
		// entries, so a rename has to change all of them.
		init("Failed_OWA_Data");
	}

	public static FailedOWAWriterUtil getInstance(){
		return fowaWriterUtil;
	}
	
	/**
	 * Loads one dump file into the raw table, records the gathering status for the server, and
	 * rolls the table over once it reaches the row limit. It is synchronized, so on the shared
	 * instance two dumps never interleave with a rollover. Any failure is logged and reaches the
	 * caller.
	 */
	public synchronized void dumpToDB(String fileName, Long serverID,Long orgID) throws Exception {
		File tmpFile = null;
		String sql = null;
		Connection con = null;
		Statement stmt = null;
		DataSet ds = null;

		try {
			// The order of these names is the order of fields expected on each line of the dump
			// file; ACTIVITY_ID is also passed on its own as a separate column array.
			String[] columns = {"ACTIVITY_ID","COLTIME",
					"DOMAIN_ID","USER_NAME","CLIENT_IP","BROWSER_NAME",
					"BROWSER_VERSION","DEPARTMENT_ID","SERVER_ID","CLIENT_PORT",
					"REQUEST_URL","SITE_ID","APP_POOL_ID","TRIGGER_STATUS_CODE"};

			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();
			stmt = con.createStatement();
			tmpFile = new File(fileName);
			// The canonical path is rewritten with forward slashes before it reaches the bulk
			// load, for example C:\dumps\f.txt becomes C:/dumps/f.txt.
			String filePath = tmpFile.getCanonicalPath();
			filePath = filePath.replace('\\', '/');
			String lineSeparator = System.getProperty("line.separator");

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			// The tab, the platform line separator and a double quote are passed as the file's
			// field, line and quote characters.
			int updatedRows = FileDumpUtil.advancedFileDump(filePath, tableName, new String[]{"ACTIVITY_ID"}, columns, "\t", lineSeparator, "\"");
			// The count is read back from the table rather than added up from updatedRows, so it
			// includes rows from every server and from earlier dumps.
			recordCount = recordCount(tableName);

			// This runs before any rollover, so the per-server count in updateGatheredRows still
			// sees the rows just loaded rather than an emptied table.
			updateGatheredRows(updatedRows, serverID, orgID);
			logger.log(Level.INFO,"FailedOWAWriterUtil : record Count dumpDB:"+recordCount );
			if(recordCount >= WriterUtil.TABLE_MAX_ROWS_LIMIT){

				logger.log(Level.INFO,"FailedOWAWriterUtil : record Count splitting :"+recordCount);

				String splitTableName = new String("Failed_OWA_Data_"+getCurrentTime());
				// getting minimum and maximum time
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").minimum());
				sq.addSelectColumn(Column.getColumn(tableName,"COLTIME").maximum());
				ds = rapi.executeQuery(sq, con);
				String minTime = null;
				String maxTime = null;
				String maxID =  null;
				// The COLTIME range is read before the rename, so it describes exactly the rows
				// being archived.
				if(ds.next()){
					minTime = ds.getValue(1).toString();
					maxTime = ds.getValue(2).toString();
				}
				// The full table is moved aside under splitTableName before tableCreateQuery runs,
				// so later dumps start again from an empty table under tableName.
				queryGenerator.alterTable(tableName, splitTableName);
				stmt.executeUpdate(tableCreateQuery);
				// Records the archived table together with its minimum and maximum COLTIME under
				// the base name.
				Object[] values = new Object[]{"Failed_OWA_Data",minTime,maxTime,splitTableName,0,0};
				MetaTableHandler.updateMetaTable(values);
				// A second meta row maps the base name to itself as its own lookup table.
				stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('Failed_OWA_Data','Failed_OWA_Data')");
				// Keeps the field at zero until the next dump recounts the table.
				recordCount = 0;
			}

		}
		catch (ModuleException me) {
			me.printStackTrace();
			throw me;
		}
		catch (Exception ex) {
			// Logged and rethrown, so the caller still sees the failure after the finally block
			// runs.
			logger.log(Level.INFO,"FailedOWAWriterUtil :Exception while loading to raw table  ::  \n"+sql+" - "+ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		finally {
			// Cleanup errors are printed and not thrown, so they cannot replace an exception
			// already on its way to the caller.
			try {
				if(ds != null){
					ds.close();
				}
				DBUtil.safeClose(stmt, con);
				if (tmpFile != null) {
					// The delete result is only logged; if deletion fails, the file stays on disk
					// and the method still completes normally.
					boolean del = tmpFile.delete();
					logger.log(Level.INFO,"FailedOWAWriterUtil : Deletion of flow log file :" + tmpFile + "::" + del);
					tmpFile = null;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Reports the status for this server through the OWA_FAILED_LOGON handler. Error code 1 means
	 * the server has no stored rows at all. Code 2 means nothing was loaded and the log type check
	 * matched. Code 3 means the same for the log fields check. Otherwise the status is cleared.
	 * Failures are printed and thrown to the caller.
	 */
	public void updateGatheredRows(int updatedRows,Long serverID,Long orgID) throws Exception {

		try{

			String moduleName 	= null;
			// Used only when moduleName is set; the cleared branch always sends "0".
			String status		= "1";
			Integer errorCode 	= 0;
			Persistence pers = CommonUtil.getPersistence();
			// Counts every row this server has in the current table, not just this load; a server
			// with no rows gets code 1 even if the IISServer checks would match.
			int dataCount = CommonUtil.getCount("Failed_OWA_Data", new Criteria(Column.getColumn("Failed_OWA_Data", "SERVER_ID") ,serverID,QueryConstants.EQUAL));
			if(dataCount == 0){
				moduleName = "IIS_FRT_NOT_CONFIGURED";
				status = "1";
				errorCode = 1;
			}
			else{
				// Loads all IISServer rows and picks this server's row in memory with the criteria
				// below.
				SelectQuery sq = new SelectQueryImpl(Table.getTable("IISServer"));
				sq.addSelectColumn(Column.getColumn(null, "*"));
				DataObject iisDO = pers.get(sq);
				Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, QueryConstants.EQUAL);
				Row iisRow = iisDO.getRow("IISServer", crit);
				// The checks run only when the server has an IISServer row and this load added
				// nothing; for example, updatedRows of 5 or a missing row leads straight to a
				// cleared status.
				if(iisRow != null && updatedRows == 0){
					HashMap<String,Object> inputs = new HashMap<String,Object>();
					inputs.put("iisRow", iisRow);
					// checkLogType is tried first, so when both checks would match, only code 2 is
					// reported.
					if(DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON",null).checkActions("checkLogType", inputs, null)){
						moduleName = "LogType";
						errorCode = 2;
					}
					else if(DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON",null).checkActions("checkLogFields", inputs, null)){
						moduleName = "LogFields";
						errorCode = 3;
					}
				}
			}
			HashMap<String,String> inputs = new HashMap<String,String>();
			inputs.put("orgId",orgID.toString());
			inputs.put("serverId", serverID.toString());
			// For example, moduleName "LogType" sends apiName "LogType_API", errorCode "2" and
			// status "1".
			if(moduleName != null){
				inputs.put("moduleName", moduleName);
				inputs.put("apiName", moduleName+"_API");
				inputs.put("errorCode", errorCode.toString());
				inputs.put("status", status);
			}
			else{
				inputs.put("moduleName", null);
				inputs.put("apiName", null);
				inputs.put("errorCode", "0");
				inputs.put("status", "0");
			}
			DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON",null).updateStatus(inputs);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
}
