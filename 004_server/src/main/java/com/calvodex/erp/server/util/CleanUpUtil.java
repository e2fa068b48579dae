/*
 * Deletes rows from TABLEDETAILS whose ISTEMPLATE is '0' and whose named table no longer exists in
 * the database. It reads the live table list through the RelationalAPI DB adapter and lower-cases
 * it. It then scans TABLEDETAILS and collects every name missing from that list. Finally it builds
 * a parameterised DELETE with one placeholder per collected name. Any exception is printed and
 * swallowed, and the connection is closed in the finally block.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanUpUtil 
{
	 private static Logger logger = Logger.getLogger("ERPLogger");
	 public static void cleanTempTables()
	 {
		 PreparedStatement preparedStatement = null;
		 ResultSet rs = null;
		 Connection connection =null;
		 logger.log( Level.INFO,"CleanUpUtil.cleanTempTables started");
		 try
		 {
			 RelationalAPI relapi = RelationalAPI.getInstance();
			 connection =  relapi.getConnection();
			 List<String> tables  = new ArrayList();
			 List tobeRemoved = new ArrayList();
			 
			 RelationalAPI relAPI = RelationalAPI.getInstance();			  
			 tables =    relAPI.getDBAdapter().getTables(connection);
			 // Lower-casing here and at the contains check makes the comparison case-insensitive,
			 // so a TABLEDETAILS entry "Orders" still matches a live table "orders".
			 for(int i=0;i<tables.size();i++)
			 {
				String tableName = tables.get(i);
				tables.set(i,tableName.toLowerCase());
			 }
			 preparedStatement = connection.prepareStatement("SELECT TABLE_NAME FROM TABLEDETAILS WHERE ISTEMPLATE='0'");
			 rs = preparedStatement.executeQuery();
			 while(rs.next())
			 {
				 String tableName = rs.getString(1);
				 if(!tables.contains(tableName.toLowerCase()))
				 {
					 tobeRemoved.add(tableName);
				 }
			 }
			 // One "?" per name, so three stale names give "... IN (?,?,?)".
			 StringBuilder delString = new StringBuilder("DELETE FROM TABLEDETAILS WHERE TABLE_NAME IN (");
			 for(int i=0;i<tobeRemoved.size();i++)
			 {
				 if(i>0)
				 {
					 delString.append(",");
				 }
				 delString.append("?");
			 }
			 delString.append(")");
			 // The SELECT is closed before the variable is reused, so the finally block only has
			 // the DELETE statement left to close.
			 rs.close();
			 preparedStatement.close();
			 preparedStatement = connection.prepareStatement(delString.toString());
			 for(int i=0;i<tobeRemoved.size();i++)
			 {
				 // JDBC parameters are 1-based, so list index i binds to placeholder i+1.
				 preparedStatement.setString((i+1),tobeRemoved.get(i).toString());
			 }
			 // The DELETE runs only when at least one stale name was found.
			 if(tobeRemoved.size()>0)
			 {
				 logger.log(Level.INFO,"CleanUpUtil.cleanTempTables - removing the table details entry for :"+tobeRemoved +" "
				 		+ "as these tables are not present in DB");
				 preparedStatement.executeUpdate();
			 }
		 }
		 catch(Exception e)
		 {
			 // The error is not rethrown, so callers see a normal return even when nothing was
			 // deleted.
			 e.printStackTrace();
		 }
		 finally 
		 {
			 DBUtil.safeClose(rs, preparedStatement, connection);
		 }
		 logger.log( Level.INFO,"CleanUpUtil.cleanTempTables finished");
	 }
}
