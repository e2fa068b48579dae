/*
 * Gathers static database helpers for the server: dialect strings from the QueryGenerator the
 * factory supplies, generated row values, column and criteria builders, lookups and updates
 * through CommonUtil's Persistence, and raw SQL run on a RelationalAPI connection. Methods that
 * open a connection, statement, result set or DataSet release them in a finally block through a
 * safeClose overload, which closes the resources in argument order. Several methods print and
 * swallow exceptions and return a default such as 0, true, false or an empty list. updateTable
 * instead rethrows, and the methods declared to throw Exception let failures pass out.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * This is the Utility class used to provide DB-related utilities
 */
public class DBUtil {

	public static String getFieldDelimiter()
	{
		// A generator is fetched from the factory on every call, so the delimiter follows
		// whichever generator the factory returns at that moment.
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String delimiter=queryGenerator.getFieldDelimiter();
		return delimiter;
	}


	public static String getDBNullChar()
	{
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String dbNullValue=queryGenerator.getDBNullValue();
		return dbNullValue;
	}
	
	public static String getDBBooleanValue(String bool){
		// The string is passed straight to the generator and is not checked here.
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String boolValue=queryGenerator.getDBBooleanValue(bool);
		return boolValue;
	}

	/**
	 * Method which is called to fill the generated values.
	 * @param rowToFill the row in which the generated values has to be filled.
	 * @exception DataAccessException if any DataAccess error occurred.
	 */
	public static void fillGeneratedValues(Row rowToFill) throws DataAccessException {
		// Generation runs first. The loop then walks columns 1..size, since Row indices are
		// 1-based, and replaces each UniqueValueHolder with the value it holds. Other values are
		// left untouched.
		DataAccess.generateValues(rowToFill);
		int size = rowToFill.getColumns().size();
		for (int i =1; i<=size; i++) {
			Object value = rowToFill.get(i);
			if (value instanceof UniqueValueHolder) {
				rowToFill.set(i, ((UniqueValueHolder) value).getValue());
			}
		}
	}

	public static ArrayList<Column> getSelectColumnList(String tableName, String[] columnLists) throws Exception {
		// Columns keep the order of columnLists and are all bound to the same table; an empty
		// array gives an empty list.
		ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
		for (int i = 0; i < columnLists.length; i++) {
			addSelectColumnList.add(Column.getColumn(tableName, columnLists[i]));
		}
		return addSelectColumnList;

	}

	/**
	 * It adds "..." to string that exceeds the given length
	 * @param data - String
	 * @param length - max length of the data
	 * @return trimmed string
	 */
	public static  String trimLengthyCharacters(String data, int length) {
		// This fires when data is at least length characters long and keeps length - 10 characters
		// plus "...". For example, 25 chars with length 20 becomes the first 10 chars and "...",
		// 13 in all. It needs a length of at least 10, since substring rejects a negative size.
		if(data.length() >= length) {
			int size = length - 10;
			data = data.substring(0, size)+"...";
		}
		return data;
	}

	/**
	 * returns the archive policy id of the added policy
	 * @param policyName - Archive name
	 * @param tableName - Name of the table to be archived
	 * @param threshold - Threshold for archiving data
	 * @param dataObject - DataObject 
	 * @return policyId - Archive Policy Id
	 * @throws Exception
	 */
	public static Object addArchivePolicy(String policyName, String tableName, Long threshold, DataObject dataObject) throws Exception{
		Row archivePolicyRow = new Row("ArchivePolicy");
		archivePolicyRow.set("ARCHIVE_POLICY_NAME", policyName);
		archivePolicyRow.set("TABLENAME", tableName);
		archivePolicyRow.set("THRESHOLD", threshold);
		// The ID is read before the row is added and is returned as the holder object itself, not
		// a Long. The cast throws ClassCastException if the column holds anything else.
		UniqueValueHolder archivePolicyId = (UniqueValueHolder)archivePolicyRow.get("ARCHIVE_POLICY_ID");
		// The row is only added to the caller's dataObject; nothing here writes it to the
		// database.
		dataObject.addRow(archivePolicyRow);
		return archivePolicyId;
	}
	/**
	 *  It retrieves Task INPUT ID for the SCHEDULE NAME (TableArchiveSchedule1) 
	 * @return Task Input Id
	 * @throws Exception
	 */
	private static Long getTaskInputId() throws Exception{
		Table baseTable = Table.getTable("Schedule");
		Table joinTable = Table.getTable("Task_Input");

		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
		query.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));

		// An inner join on SCHEDULE_ID, so a schedule without a Task_Input row yields no rows.
		Join join = new Join(baseTable, joinTable,
				new String[] {"SCHEDULE_ID"},
				new String[] {"SCHEDULE_ID"},Join.INNER_JOIN);

		query.addJoin(join);


		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),
				"TableArchiveSchedule1", QueryConstants.EQUAL);
		
		query.setCriteria(c);

		DataObject taskInputDO = CommonUtil.getPersistence().get(query);
		// If several rows match the schedule name, only one Task_Input row is used, and its
		// INSTANCE_ID must be a Long for the cast.
		Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
		Long taskInputId = (Long)taskInputRow.get("INSTANCE_ID");
		return taskInputId;
	}

	/**
	 * It returns the Server name from the given server Id
	 * @param serverId - Server id
	 * @return serverName
	 * @throws Exception
	 */
	public static String getServerName(Long serverId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), 
				serverId, QueryConstants.EQUAL);
		DataObject serverDO = CommonUtil.getPersistence().get("Servers",c);
		// Only the first matching Servers row is used, and SERVER_NAME is turned into text with
		// toString.
		Row r = serverDO.getFirstRow("Servers");
		
		return r.get("SERVER_NAME").toString();
	}
	

	/**
	 * @param query - Query to be executed
	 * @param isUpdate - True if the query is an Update query
	 * @return count of the processed row
	 */
	public static int executeQuery(String query, Boolean isUpdate) {
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int processedRow=0;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			// The SQL runs exactly as given, with no parameters bound.
			stmt = conn.prepareStatement(query);
			// A select opens a result set that is only closed in finally, and the method returns
			// 0. An update returns the affected row count. A failure before the count is set
			// prints a stack trace and returns 0.
			if (isUpdate) {
				processedRow = stmt.executeUpdate();
			} else {
				rs = stmt.executeQuery();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The static types ResultSet, PreparedStatement and Connection select the overload
			// declared with PreparedStatement.
			safeClose(rs, stmt, conn);
		}
		return processedRow;
	}

	
	/**
	 * Each resource is closed in its own try, so a failure closing the result set still lets the
	 * statement and connection close. Setting a parameter to null changes only the local copy, not
	 * the caller's variable.
	 */
	public static void safeClose(ResultSet rs, Statement stmt, Connection con) {
		try {
			if (rs != null) {
				
				rs.close();
			}
		} catch (Exception e) {
			rs = null;
			e.printStackTrace();
		}
		try {
			if (stmt != null) {
				
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {

				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the other overloads, a failure to close is dropped without printing anything.
	 */
	public static void safeClose(Closeable closeable) {
		try {
			if (closeable != null) {
				
				closeable.close();
			}
		} catch (Exception e) {
			closeable = null;
			
		}
	}
	/**
	 * Both statements are closed in argument order, between the result set and the connection.
	 */
	public static void safeClose(ResultSet rs, Statement stmt, Statement stment, Connection con) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			rs = null;
			e.printStackTrace();
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}
		try {
			if (stment != null) {
				stment.close();
			}
		} catch (Exception e) {
			stment = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
	}
	/**
	 * No connection is touched; the caller still owns and must close it.
	 */
	public static void safeClose(ResultSet rs, Statement stmt) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			rs = null;
			e.printStackTrace();
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}

	}
	/**
	 * Same close order as the ResultSet overload, applied to a relational DataSet.
	 */
	public static void safeClose(DataSet ds, Statement stmt, Connection con) {
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception e) {
			ds = null;
			e.printStackTrace();
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Chosen over the Statement overload when the caller's variable is typed PreparedStatement;
	 * the behaviour is identical.
	 */
	public static void safeClose(ResultSet rs, PreparedStatement stmt, Connection con) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			rs = null;
			e.printStackTrace();
		}
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
	}
	
	public static void safeClose(Statement stmt, Connection con) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			stmt = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the DataSet before the connection it was read from.
	 */
	public static void safeClose(DataSet ds,Connection con) {
		try {
			if (ds != null) {
				ds.close();
			}
		} catch (Exception e) {
			ds = null;
			e.printStackTrace();
		}
		try {
			if (con != null) {
				con.close();
			}
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
		}
	}


	/**
	 * Checks whether the given table has no rows matching the criteria
	 * @param tableName
	 * @param c
	 * @return true if table is empty false if not
	 */
	public static boolean isTableEmpty(String tableName, Criteria c) {
		// Starts as true, so a failing count is reported as an empty table rather than an error.
		boolean isEmpty = true;
		try {
			int count = CommonUtil.getCount(tableName, c);
			if (count > 0) {
				isEmpty = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isEmpty;
	}


		/**
		 * Failures are rethrown unchecked, so the caller can tell that a write failed.
		 */
		public static void updateTable(String tableName, String[] columns, Object[] values, Criteria crit) {
		try {
			
			// Rows matching crit are loaded into dao, then DefaultGatheringUtil.setRow is given
			// writableDao, dao, the columns and the values. writableDao is added before dao is
			// updated. The first failure stops the remaining steps and is rethrown wrapped in a
			// RuntimeException.
			DataObject writableDao = new WritableDataObject();
			Persistence per = CommonUtil.getPersistence();
			DataObject dao = per.get(tableName, crit);
			DefaultGatheringUtil.setRow(writableDao, dao,tableName, columns, values);
			per.add(writableDao);
			per.update(dao);
		} catch(Exception e) {
			throw new RuntimeException(e);
		} 
	}


	public static <T> List<T> getColumnValuesAsArray(String table, String column, DataObject dataObject) {
		// An empty DataObject, or any failure while reading rows, gives the immutable
		// Collections.emptyList. Otherwise a new ArrayList holds each row's column value in
		// iteration order, nulls included. T is not checked, so a wrong element type surfaces only
		// when the caller reads an element.
		if(!dataObject.isEmpty()) {
			try {
				Iterator iterator = dataObject.getRows(table);
				List result = new ArrayList();
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					result.add(row.get(column));
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Collections.emptyList();
		
	}


	public static <T> List<T> getColumnValuesAsArray(String table, String column, Criteria criteria) {
		try {
			// Loads the table's rows matching criteria and delegates; a DataAccessException from
			// the load also yields an empty list.
			return getColumnValuesAsArray(table, column, CommonUtil.getPersistence().get(table, criteria));
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return Collections.emptyList();
	}
	

	public static int getQueryResultCount(SelectQuery query) {
		int count = 0;
		DataSet dataSet = null;
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			// A new query is built from the first table of the original and copies only its joins
			// and criteria. The original's select columns are not carried over, so the count
			// covers every row the joins and criteria admit.
			SelectQuery sq = new SelectQueryImpl(
					query.getTableList().get(0));

			for (Join j : query.getJoins()) {
				sq.addJoin(j);
			}

			sq.setCriteria(query.getCriteria());

			// COUNT(*) is the only select column, so its value is read back at index 1.
			Column countColumn = new Column(null, "*");
			countColumn.setColumnAlias("COUNT_COLUMN");
			sq.addSelectColumn(countColumn.count());

			dataSet = relationalAPI.executeQuery(sq, connection);

			// The last row's value is kept, and it must be an Integer for the cast. With no row,
			// or on any failure, 0 is returned.
			while (dataSet.next()) {
				count =  (Integer) dataSet.getValue(1);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			safeClose(dataSet, connection);
		}
		return count;
	}

	public static Criteria orCriteria(Criteria... lCriteria)
	{
		// Passes the exact string " OR ". combineCriteria tests only for " AND ", so any other
		// string also means OR.
		return combineCriteria(" OR ", lCriteria);
	}
	
	public static Criteria combineCriteria(String condition,Criteria... lCriteria)
	{
		// Null entries are skipped and the first non-null one becomes the start, so no arguments
		// or all-null arguments return null. For example, (" AND ", null, a, b) gives a.and(b),
		// while "AND" without spaces gives a.or(b).
		Criteria resultCriteria=null;
		for(Criteria criteria:lCriteria)
		{
			if(criteria!=null)
			{
				if(resultCriteria==null)
				{
					resultCriteria=criteria;
				}
				else
				{
					if(condition.equals(" AND "))
					{
						resultCriteria=resultCriteria.and(criteria);
					}
					else
					{
						resultCriteria=resultCriteria.or(criteria);
					}
				}
			}
		}
		return resultCriteria;
	}
	
	public static boolean dropTable(String tableName)
	{
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			// The table name goes into the SQL text as given, with a trailing semicolon, so it
			// must be a name the database accepts verbatim.
			String query = String.format("drop table %s;", tableName);
			stmt = conn.prepareStatement(query);
			stmt.executeUpdate();
			// Returns true only after executeUpdate returns; any failure prints a stack trace and
			// gives false. rs stays null and only fills the close call's argument list.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			safeClose(rs, stmt, conn);
		}
	}
	
	
	
	
	
}
