/*
 * Static helpers around database access, with no state kept between calls. Three getters ask the
 * generator from QueryGeneratorFactory for database-specific tokens. Other methods build rows and
 * column lists, read single values through CommonUtil's persistence, run raw SQL over a
 * RelationalAPI connection, and check or update tables. The safeClose overloads release JDBC and
 * DataSet resources; executeQuery relies on one of them in its finally block.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class DBUtil {

	/**
	 * Each of these getters fetches the generator anew on every call, so it follows whatever
	 * generator the factory returns at that moment.
	 */
	public static String getFieldDelimiter(){
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String fD = qGen.getFieldDelimiter();
		return fD;
	}

	public static String getDBNullChar(){
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String nC = qGen.getDBNullValue();
		return nC;
	}

	public static String getDBBooleanValue(String tFValue){
		QueryGenerator qGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
		String bV = qGen.getDBBooleanValue(tFValue);
		return bV;
	}

	/**
	 * After generateValues, any column still holding a UniqueValueHolder is set to the holder's
	 * value, so later reads get the plain value. Row columns are numbered from 1, hence ii runs
	 * from 1 to size.
	 */
	public static void fillGeneratedValues(Row rowToFill) throws DataAccessException{
		DataAccess.generateValues(rowToFill);
		int size=rowToFill.getColumns().size();
		for(int ii=1;ii<=size;ii++)
		{
			Object value=rowToFill.get(ii);
			if(value instanceof UniqueValueHolder ){
				rowToFill.set(ii, ((UniqueValueHolder)value).getValue());
			}						
		}
	}

	/**
	 * One Column per name, in the given order; an empty array gives an empty list.
	 */
	public static ArrayList<Column> getSelectColumnList(String tableName,String[] columnLists) throws Exception{
		ArrayList<Column> addSelectColumnList = new ArrayList<Column>();
		for(int i = 0;i<columnLists.length;i++){
			addSelectColumnList.add(Column.getColumn(tableName, columnLists[i]));
		}
		return addSelectColumnList;
	}

	/**
	 * Text at or over the limit keeps its first length-10 characters plus "...". For data of 50
	 * characters and length 40, the result is 30 characters plus "...", 33 in all. A length below
	 * 10 makes substring throw for such text.
	 */
	public static String trimLengthyCharacters(String data,int length)
	{
		if(data.length() >= length)
		{
			int size=length-10;
			data=data.substring(0, size)+"...";
		}
		return data;
	}

	public static Object addArchivePolicy(String archivePolicyName,String tableName,Long threshold, DataObject dataObject) throws Exception{

		Row archivePolicy=new Row("ArchivePolicy");
		archivePolicy.set("ARCHIVE_POLICY_NAME", archivePolicyName);
		archivePolicy.set("TABLENAME", tableName);
		archivePolicy.set("THRESHOLD", threshold);
		// The cast expects a new Row to hold a UniqueValueHolder for ARCHIVE_POLICY_ID. That
		// holder, not a number, is returned, and the row is only added to dataObject, not written
		// here.
		UniqueValueHolder archivePolicyId = (UniqueValueHolder) archivePolicy.get("ARCHIVE_POLICY_ID");
		dataObject.addRow(archivePolicy);
		return archivePolicyId;
	}

	/**
	 * Joins Schedule to Task_Input on SCHEDULE_ID and returns INSTANCE_ID from the first
	 * Task_Input row of the schedule named TableArchiveSchedule1.
	 */
	private static Long getTaskInputId() throws Exception{

		Table baseTable=Table.getTable("Schedule");
		Table joinTable=Table.getTable("Task_Input");
		SelectQuery query=new SelectQueryImpl(baseTable);
		query.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID"));
		query.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID"));
		Join join=new Join(baseTable, joinTable,new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"},Join.INNER_JOIN);
		query.addJoin(join);		

		Criteria c = 
				new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "TableArchiveSchedule1",QueryConstants.EQUAL);

		query.setCriteria(c);
		DataObject taskInputDO=CommonUtil.getPersistence().get(query);
		Row taskInputRow = taskInputDO.getFirstRow("Task_Input");
		Long taskInputId = (Long)taskInputRow.get("INSTANCE_ID");		
		return taskInputId;
	}

	/**
	 * Returns SERVER_NAME of the first Servers row whose SERVER_ID matches.
	 */
	public static String getServerName(Long serverId) throws Exception
	{
		Criteria c = 
				new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId ,QueryConstants.EQUAL);
		DataObject serverDO=CommonUtil.getPersistence().get("Servers",c);
		Row r =  serverDO.getFirstRow("Servers");
		return r.get("SERVER_NAME").toString();
	}

	/**
	 * Only updates report a count; for a query, the ResultSet is opened and then closed in finally
	 * without being read, so 0 is returned. Any failure, including a null isUpdate, is printed and
	 * gives 0.
	 */
	public static int executeQuery(String sQuery, Boolean isUpdate) {
		Connection con = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		int processedRow = 0;
		try {
			con = RelationalAPI.getInstance().getConnection();
			stmt = con.prepareStatement(sQuery);
			if (isUpdate)
				processedRow = stmt.executeUpdate();
			else
				rs = stmt.executeQuery();
		}
		catch(Exception e){
			e.printStackTrace();
		} finally {
			// Overload resolution picks the (ResultSet, PreparedStatement, Connection) version
			// here, as it is the most specific match.
			safeClose(rs, stmt, con);
		}
		return processedRow;

	}


	/**
	 * Each resource is closed in its own try, so a failure on one is printed and the rest are
	 * still closed; null arguments are skipped. The order is result set, then statement, then
	 * connection.
	 */
	public static void safeClose(ResultSet rs, Statement s, Connection con) {
		try{
			if(rs!=null){
				rs.close();
			}    		
		}
		catch(Exception e){
			e.printStackTrace();
			rs=null;
		}
		try{
			if(s!=null){
				s.close();
			}    		
		}catch(Exception e){
			s=null;
			e.printStackTrace();
		}
		try{
			if(con!=null){
				con.close();	
			}    		
		}catch(Exception e){
			con=null;
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern, closing insertStmt after s and before the connection.
	 */
	public static void safeClose(ResultSet rs, Statement s, Statement insertStmt, Connection con) {
		try{
			if(rs!=null){
				rs.close();
			}    		
		}
		catch(Exception e){
			e.printStackTrace();
			rs=null;
		}
		try{
			if(s!=null){
				s.close();
			}    		
		}catch(Exception e){
			s=null;
			e.printStackTrace();
		}
		try{
			if(insertStmt!=null){
				insertStmt.close();
			}    		
		}catch(Exception e){
			insertStmt=null;
			e.printStackTrace();
		}
		try{
			if(con!=null){
				con.close();	
			}    		
		}catch(Exception e){
			con=null;
			e.printStackTrace();
		}
	}

	/**
	 * The connection is left open; only the result set and the statement are closed.
	 */
	public static void safeClose(ResultSet rs, Statement s) {
		try{
			if(rs!=null){
				rs.close();
			}    		
		}
		catch(Exception e){
			e.printStackTrace();
			rs=null;
		}
		try{
			if(s!=null){
				s.close();
			}    		
		}catch(Exception e){
			s=null;
			e.printStackTrace();
		}
	}

	/**
	 * A DataSet takes the ResultSet's place, closed first as before.
	 */
	public static void safeClose(DataSet ds, Statement s, Connection con) {
		try{
			if(ds!=null){
				ds.close();
			}    		
		}
		catch(Exception e){
			e.printStackTrace();
			ds=null;
		}
		try{
			if(s!=null){
				s.close();
			}    		
		}catch(Exception e){
			s=null;
			e.printStackTrace();
		}
		try{
			if(con!=null){
				con.close();	
			}    		
		}catch(Exception e){
			con=null;
			e.printStackTrace();
		}
	}

	public static void safeClose(ResultSet rs, PreparedStatement s, Connection con) {
		try{
			if(rs!=null){
				rs.close();
			}    		
		}
		catch(Exception e){
			e.printStackTrace();
			rs=null;
		}
		try{
			if(s!=null){
				s.close();
			}    		
		}catch(Exception e){
			s=null;
			e.printStackTrace();
		}
		try{
			if(con!=null){
				con.close();	
			}    		
		}catch(Exception e){
			con=null;
			e.printStackTrace();
		}
	}

	/**
	 * Closes the statement, then the connection, each failure printed separately.
	 */
	public static void safeClose(Statement s, Connection con) {
		try{
			if(s!=null){
				s.close();
			}    		
		}catch(Exception e){
			s=null;
			e.printStackTrace();
		}
		try{
			if(con!=null){
				con.close();	
			}    		
		}catch(Exception e){
			con=null;
			e.printStackTrace();
		}
	}

	/**
	 * Closes the DataSet, then the connection, each failure printed separately.
	 */
	public static void safeClose(DataSet ds, Connection con) {
		try{
			if(ds!=null){
				ds.close();
			}    		
		}catch(Exception e){
			ds=null;
			e.printStackTrace();
		}
		try{
			if(con!=null){
				con.close();	
			}    		
		}catch(Exception e){
			con=null;
			e.printStackTrace();
		}
	}

	/**
	 * Returns boolean instance specifying whether the given table has records or not.
	 * @param tableName
	 * @param queryCriteria
	 * @return true - no records in the table, otherwise false
	 */
	public static boolean isTableEmpty(String tableName, Criteria queryCriteria)
	{
		// Starting at true means a null result reports the table as empty.
		boolean isEmpty = true;

		// Range(0, 1) fetches at most one row, which is enough to decide emptiness; rows are
		// sorted on new Column(tableName, 1) with ascending set to false. Any failure is rethrown
		// unchecked.
		try{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			sql.setRange(new Range(0, 1));
			SortColumn sortcolumn = new SortColumn(new Column(tableName, 1), false);
			sql.addSortColumn(sortcolumn);
			sql.setCriteria(queryCriteria); 
			DataObject dao = CommonUtil.getPersistence().get(sql);
			if(dao!=null){
				isEmpty = dao.isEmpty();
			}
		} catch (Exception ex) {throw new RuntimeException(ex);}
		return isEmpty;
	}

	/**
	 * writableDao is persisted with add, and the fetched dao with update, in that order.
	 * Exceptions are rethrown unchecked, so callers can tell that a write failed.
	 */
	public static void updateTable(String tableName, String[] reqCols, Object[] valueObj,Criteria crit)
	{
		try {
			DataObject writableDao = new WritableDataObject();
			Persistence per = CommonUtil.getPersistence();
			// The rows matching crit are read before setRow, which receives both data objects
			// together with reqCols and valueObj.
			DataObject dao = per.get(tableName,crit); 
			DefaultGatheringUtil.setRow(writableDao, dao, tableName, reqCols, valueObj); 
			per.add(writableDao);   
			per.update(dao);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
