/*
 * Tracks how many rows the OWA_Data table holds and, once a configured limit is reached, rolls it
 * over: the full table is renamed with a timestamp suffix, an empty OWA_Data is recreated from
 * cached DDL, and the old table's time and ID range is recorded in a meta table. A single instance
 * is built when the class loads; its constructor counts the existing rows and caches the
 * create-table SQL. Each call to dumpToDB is synchronized. It recounts the rows, reports the
 * gathering status through the OWA dependency handler, may split the table, and deletes the input
 * file in its finally block.
 */
package com.calvodex.erp.server.gathering.owa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.calvodex.erp.server.util.MetaTableHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OWAWriterUtil
{
	private static Logger logger = Logger.getLogger(OWAWriterUtil.class.getName());
	private static String tableName = new String("OWA_Data");
	private static String tableCreateQuery = null;
	/**
	 * A value that Long.parseLong cannot parse throws here and fails class initialization, so no
	 * instance can be obtained.
	 */
	private static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));
	private static int recordCount = 0;

	/**
	 * Declared after recordCount and tableCreateQuery on purpose, so their initializers run before
	 * the constructor assigns them; moved above them, the constructor's values would be reset to 0
	 * and null.
	 */
	private static OWAWriterUtil owaWriterUtil = new OWAWriterUtil();

	private OWAWriterUtil()
	{
		// Any failure in counting is caught and logged, leaving the count at 0.
		recordCount();
		this.populateCreateTableQuery();
	}

	public static OWAWriterUtil getInstance()
	{
		return owaWriterUtil;
	}

	public static String getDateFormatString(Timestamp timestamp, String format)
	{
		SimpleDateFormat df = new SimpleDateFormat(format);
		return (df.format(timestamp));
	}

	private static void recordCount()
	{
		Connection con = null;
		DataSet ds = null;
		try
		{
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();

			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			// COUNT(*) yields one row; its value is parsed through toString into an int.
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			ds = rapi.executeQuery(sq, con);

			if (ds.next())
			{
				recordCount = Integer.parseInt(ds.getValue(1).toString());
				logger.log(Level.INFO, "OWAWriter : record Count beginning" + recordCount);
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "OWAWriter :Exception while checking tablename  :: \n" + ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			DBUtil.safeClose(ds, con);
		}

	}

	private static void populateCreateTableQuery()
	{
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		OWAWriterUtil.tableCreateQuery = queryGenerator.getCreateTableQuery(tableName);
	}

	private static String getCreateTableQuery()
	{
		return OWAWriterUtil.tableCreateQuery;
	}

	public synchronized void dumpToDB(String fileName, Long serverID, Long orgID) throws Exception
	{
		File tmpFile = null;
		String sql = null;
		Connection con = null;
		Statement stmt = null;
		DataSet ds = null;

		try
		{
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();

			stmt = con.createStatement();
			tmpFile = new File(fileName);
			String filePath = tmpFile.getCanonicalPath();
			// Normalizes Windows separators for the load query, for example C:\logs\a.txt becomes
			// C:/logs/a.txt.
			filePath = filePath.replace('\\', '/');

			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			sql = queryGenerator.loadDataQuery(tableName, new String[]{"COLTIME", "DOMAIN_ID", "USER_NAME", "CLIENT_IP", "BROWSER_NAME", "BROWSER_VERSION", "DEPARTMENT_ID", "SERVER_ID"}, filePath, queryGenerator.getFieldDelimiter(), null, null);
			logger.log(Level.INFO, "rawtbl query=" + sql);
			final int updatedRows = 1;
			// Recounts from the table itself instead of trusting the cached value, so the limit
			// check reflects the rows actually stored.
			recordCount();
			updateGatheredRows(updatedRows, serverID, orgID);
			logger.log(Level.INFO, "OWAWriter : record Coount dumpDB:" + recordCount);
			// With a limit of 500000, a count of exactly 500000 already triggers the split.
			if (recordCount >= TABLE_MAX_ROWS_LIMIT)
			{
				logger.log(Level.INFO, "OWAWriter : record Count splitting :" + recordCount);
				long time = System.currentTimeMillis();
				String format = new String("yyyyMMddHHmmss");

				// Produces names such as OWA_Data_ followed by 14 digits (year through second), so
				// splits made in different seconds get distinct names.
				String splitTableName = new String(tableName + "_" + getDateFormatString(new Timestamp(time), format));

				// The range is read before the rename, so it describes exactly the rows that move
				// into the split table.
				SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
				sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").minimum());
				sq.addSelectColumn(Column.getColumn(tableName, "COLTIME").maximum());
				sq.addSelectColumn(Column.getColumn(tableName, "OWA_ID").maximum());
				ds = rapi.executeQuery(sq, con);

				String minTime = null;
				String maxTime = null;
				String maxID = null;

				if (ds.next())
				{
					minTime = ds.getValue(1).toString();
					maxTime = ds.getValue(2).toString();
					maxID = ds.getString(3).toString();

				}

				// The rename must come first; creating the fresh table while OWA_Data still exists
				// would collide with that name.
				queryGenerator.alterTable(tableName, splitTableName);
				stmt.executeUpdate(this.getCreateTableQuery());
				Object[] values = new Object[]
				{
						tableName, minTime, maxTime, splitTableName, maxID, 0
				};
				// The array gives the source table, the time range, the split table name, the
				// highest OWA_ID and 0, in the order the meta-table handler receives them.
				MetaTableHandler.updateMetaTable(values);
				// Re-registers OWA_Data as its own lookup table so the newly created table has an
				// entry in ERP_MetaTable.
				stmt.executeUpdate("insert into ERP_MetaTable (TABLE_NAME,LOOKUP_TABLE_NAME) values ('OWA_Data','OWA_Data')");
				// The recreated table is empty, so the cached count starts again from zero.
				recordCount = 0;
			}
		}
		catch (ModuleException me)
		{
			me.printStackTrace();
			throw me;
		}
		catch (Exception ex)
		{
			// Other failures are logged with the SQL and rethrown; ModuleException above is
			// rethrown without this log line.
			logger.log(Level.INFO, "OWAWriter :Exception while loading to raw table  ::  \n" + sql + " - " + ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			// Cleanup errors are only printed, so they never replace an exception already
			// propagating, and the input file is removed whether or not the load succeeded.
			try
			{
				if (ds != null)
				{
					ds.close();
				}

				DBUtil.safeClose(stmt, con);
				if (tmpFile != null)
				{
					boolean del = tmpFile.delete();
					logger.log(Level.INFO, "OWAWriter : Deletion of flow log file :" + tmpFile + "::" + del);
					tmpFile = null;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void updateGatheredRows(int updatedRows, Long serverID, Long orgID) throws Exception
	{
		String moduleName=null;
		try
		{
			Persistence pers = CommonUtil.getPersistence();
			SelectQuery sq = new SelectQueryImpl(new Table("IISServer"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			DataObject iisDO = pers.get(sq);

			// Loads every IISServer row, then picks the one matching serverID in memory.
			Criteria crit = new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, 0);
			Row iisRow = iisDO.getRow("IISServer", crit);
			// The log-type check runs first; log fields are checked only when it fails, so at most
			// one module name is chosen.
			if(iisRow != null && updatedRows == 0) {
				HashMap<String, Object> inputs = new HashMap<>();
				inputs.put("iisRow", iisRow);
				if(DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogType", inputs)) {
					moduleName = "LogType";
				} else if(DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogFields", inputs)) {
					moduleName = "LogFields";
				}
			}
			HashMap<String, String> inputs = new HashMap<>();
			inputs.put("orgId", orgID.toString());
			inputs.put("serverId", serverID.toString());
			// A detected module reports errorCode -1 with status 1; otherwise every error field is
			// null and status is 0.
			if(moduleName!=null){
				inputs.put("moduleName",moduleName);
				inputs.put("apiName",moduleName+"_API");
				inputs.put("errorCode", "-1");
				inputs.put("status", "1");
			}
			else{
				inputs.put("moduleName",null);
				inputs.put("apiName",null);
				inputs.put("errorCode", null);
				inputs.put("status", "0");
			}
			DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs);
		}
		catch(Exception e) {
			// Failures are swallowed despite the throws clause, so status reporting never aborts
			// the caller's load.
			e.printStackTrace();
		}
	}
}
