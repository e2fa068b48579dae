/*
 * Reads and updates rows of ERP_MetaTable, which links a table name and a time span to lookup
 * table names. getTableNames builds an optional time filter from either FROM/TO or a single
 * inputDate and returns the LOOKUP_TABLE_NAME of each non-deleted matching row. updateMetaTable
 * overwrites six columns of the rows chosen by lookup name, while updateMetatableValue and
 * getIsPrimaryColAtEnd set and read the IS_PRIMARYCOLUMNATEND flag. Every method except
 * updateMetaTable catches its own exceptions and prints them, so callers see null, false or no
 * change instead of an error.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaTableHandler  {
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Returns null when inputValues is null or empty, or when any step throws. A non-empty map
	 * with neither FROM/TO nor inputDate still runs the query, with no time filter.
	 */
	public static String[] getTableNames(String tableName, Map<String, String> inputValues){
		String[] tableNameList = null;
		try{
			if (inputValues != null && !inputValues.isEmpty()) {
				Timestamp from=null;
				Timestamp to=null;
				
				if(inputValues.containsKey("FROM") && inputValues.containsKey("TO"))
				{
					// Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss, so a badly formatted
					// value throws IllegalArgumentException, which the catch below turns into a
					// null result.
					from=Timestamp.valueOf(inputValues.get("FROM"));
					to=Timestamp.valueOf(inputValues.get("TO"));
				}
				else if(inputValues.containsKey("inputDate"))
				{
					if(inputValues.get("inputDate") != null && !inputValues.get("inputDate").isEmpty())
					{
						// inputDate must hold only the date part. For example, 2020-05-01 becomes
						// the whole day, 2020-05-01 00:00:00 to 2020-05-01 23:59:59.
						from=Timestamp.valueOf(inputValues.get("inputDate")+" 00:00:00");
						to=Timestamp.valueOf(inputValues.get("inputDate")+" 23:59:59");
					}
				}
				
				SelectQuery stquery = new SelectQueryImpl(Table.getTable("ERP_MetaTable"));
				Criteria crit=new Criteria(Column.getColumn("ERP_MetaTable","TABLE_NAME"),tableName,QueryConstants.EQUAL,false);
				crit = crit.and(new Criteria(Column.getColumn("ERP_MetaTable", "DELETED"), false, QueryConstants.EQUAL));

				
				// The range filter is added only when both bounds were set. Otherwise every
				// non-deleted row for tableName is returned.
				if(!(from==null || from.equals("")) && !(to==null || to.equals("")))
				{
					// Tables starting within the range
					Criteria startsInRange = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), from, QueryConstants.GREATER_EQUAL);
					startsInRange = startsInRange.and(new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), to, QueryConstants.LESS_EQUAL));
	
					// Tables ending within the range
					Criteria endsInRange = new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), from, QueryConstants.GREATER_EQUAL);
					endsInRange = endsInRange.and(new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), to, QueryConstants.LESS_EQUAL));
	
					// Tables with the epoch as start time
					Criteria startsAtEpoch = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), "1970-01-01 00:00:00", QueryConstants.EQUAL);
	
					// Tables spanning the start or the end of the range
					Criteria spansFrom = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), from, QueryConstants.LESS_EQUAL);
					spansFrom = spansFrom.and(new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), from, QueryConstants.GREATER_EQUAL));
					
					Criteria spansTo = new Criteria(Column.getColumn("ERP_MetaTable", "START_TIME"), to, QueryConstants.LESS_EQUAL);
					spansTo = spansTo.and(new Criteria(Column.getColumn("ERP_MetaTable", "END_TIME"), to, QueryConstants.GREATER_EQUAL));
	
					// Comparator 4 is >= and 6 is <=. A row matches when it touches the range.
					// With a range of 10:00 to 12:00, a row from 09:00 to 13:00 matches spansFrom.
					// Rows starting at the epoch are always included.
					Criteria touchesRange = startsInRange.or(endsInRange).or(startsAtEpoch).or(spansFrom).or(spansTo);
					crit = crit.and(touchesRange);
				}
		
				stquery.setCriteria(crit);
				stquery.addSelectColumn(Column.getColumn("ERP_MetaTable", "*"));
				DataObject dataObject = CommonUtil.getPersistence().get(stquery);
				
				Iterator<Row> tableRows = dataObject.getRows("ERP_MetaTable");
				int count = 0;
				// The array is sized to the row count, and the loop fills it in the order the rows
				// come back.
				tableNameList = new String[Math.max(0, dataObject.size("ERP_MetaTable"))];
				while(tableRows.hasNext())
				{
					Row row = tableRows.next();
					String newTableName = (String) row.get("LOOKUP_TABLE_NAME");
					tableNameList[count] = newTableName;
					count++;
				}
			}	
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return tableNameList;
	}
	
	/**
	 * The values must follow the order of columns. values[0] is also cast to String and used to
	 * pick the rows by LOOKUP_TABLE_NAME, so it must be a String.
	 */
	public static void updateMetaTable(Object[] values){
		
		String[] columns = {"TABLE_NAME", "START_TIME", "END_TIME", "LOOKUP_TABLE_NAME","MAX_ID","ARCHIVE_ID"};
		Criteria crit = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), (String) values[0], QueryConstants.EQUAL);
		DBUtil.updateTable("ERP_MetaTable", columns, values, crit);
	}
	
	/**
	 * Sets the flag to true on every row whose lookup name matches. If no row matches, nothing
	 * changes.
	 */
	public static void updateMetatableValue( String tableName ) {
		logger.log(Level.INFO,"MetaTableHandler::updateMetatableValue() - tableName : "+tableName);
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if(!dataObj.isEmpty())
			{
				Iterator ite = dataObj.getRows("ERP_MetaTable", criteria);
				while(ite.hasNext())
				{
					Row r = (Row)ite.next();
					r.set("IS_PRIMARYCOLUMNATEND",true);
					dataObj.updateRow(r);
					// The update is sent once per matching row, inside the loop.
					CommonUtil.getPersistence().update( dataObj);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO,"MetaTableHandler::updateMetatableValue() - Ends");
	}
	
	/**
	 * Reads the flag from the first matching row only. The result is false when no row matches. A
	 * null flag fails on unboxing, and the catch then leaves the result false.
	 */
	public static boolean getIsPrimaryColAtEnd( String tableName ) {
		logger.log(Level.INFO,"MetaTableHandler::getIsPrimaryColAtEnd() - tableName : "+tableName);
		boolean retVal = false;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ERP_MetaTable", "LOOKUP_TABLE_NAME"), tableName, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("ERP_MetaTable", criteria);
			if(!dataObj.isEmpty()) {
				Row r = dataObj.getFirstRow("ERP_MetaTable");
				retVal = (Boolean) r.get("IS_PRIMARYCOLUMNATEND");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO,"MetaTableHandler::getIsPrimaryColAtEnd() - retVal : "+retVal);
		return retVal;
	}
}
