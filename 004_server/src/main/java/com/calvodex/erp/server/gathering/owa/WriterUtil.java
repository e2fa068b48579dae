package com.calvodex.erp.server.gathering.owa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the writers that load the parsed IIS log records (OWA, ActiveSync, Outlook, failed OWA
 * logons) from a dump file into their raw table. A raw table is split off (renamed with a time
 * suffix and recreated empty) once it holds TABLE_SPLIT_UP_LIMIT rows; each writer keeps the row
 * count of its table and the statement that recreates it.
 */
public abstract class WriterUtil {

	private static Logger logger = Logger.getLogger(WriterUtil.class.getName());

	/**
	 * Row count at which a raw table is split, the system parameter TABLE_SPLIT_UP_LIMIT.
	 */
	protected static final long TABLE_MAX_ROWS_LIMIT = Long.parseLong(CommonUtil.getSymParameter("TABLE_SPLIT_UP_LIMIT"));

	protected String tableName = null;
	protected String tableCreateQuery = null;
	protected long recordCount = 0;

	/**
	 * Loads the dump file into the raw table, then records the gathering status of the server.
	 */
	public abstract void dumpToDB(String fileName, Long serverID, Long orgID) throws Exception;

	/**
	 * Sets the raw table of this writer, reads its row count and keeps its create statement.
	 */
	protected void init(String tableName) {
		this.tableName = tableName;
		this.recordCount = recordCount(tableName);
		this.tableCreateQuery = QueryGeneratorFactory.getInstance().getQueryGenerator().getCreateTableQuery(tableName);
	}

	/**
	 * The number of rows in the table; 0 when it cannot be read.
	 */
	protected long recordCount(String tableName) {
		Connection con = null;
		DataSet ds = null;
		long count = 0;
		try {
			RelationalAPI rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			ds = rapi.executeQuery(sq, con);
			if (ds.next()) {
				count = Long.parseLong(ds.getValue(1).toString());
			}
		} catch (Exception ex) {
			logger.log(Level.INFO, "WriterUtil: could not count the rows of " + tableName, ex);
		} finally {
			DBUtil.safeClose(ds, con);
		}
		return count;
	}

	/**
	 * The current time as yyyyMMddHHmmss, used to name split and temporary tables.
	 */
	protected String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Records the OWA gathering status of the server. When nothing was loaded, the IIS settings of
	 * the server are checked: a log type or log fields the gathering cannot read are reported as
	 * the error.
	 */
	public void updateGatheredRows(int updatedRows, Long serverID, Long orgID) throws Exception {
		try {
			String moduleName = null;
			DataObject iisDO = CommonUtil.getPersistence().get("IISServer", new Criteria(Column.getColumn("IISServer", "SERVER_ID"), serverID, QueryConstants.EQUAL));
			Row iisRow = iisDO.getRow("IISServer");
			if (iisRow != null && updatedRows == 0) {
				HashMap<String, Object> inputs = new HashMap<>();
				inputs.put("iisRow", iisRow);
				if (DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogType", inputs)) {
					moduleName = "LogType";
				} else if (DependencyChecker.getInstance().getHandler("OWA").checkActions("checkLogFields", inputs)) {
					moduleName = "LogFields";
				}
			}
			HashMap<String, String> inputs = new HashMap<>();
			inputs.put("orgId", orgID.toString());
			inputs.put("serverId", serverID.toString());
			inputs.put("moduleName", moduleName);
			inputs.put("apiName", moduleName != null ? moduleName + "_API" : null);
			inputs.put("errorCode", moduleName != null ? "-1" : null);
			inputs.put("status", moduleName != null ? "1" : "0");
			DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "WriterUtil: could not record the gathering status of server " + serverID, e);
			throw e;
		}
	}
}
