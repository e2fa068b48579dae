/*
 * Counts and pages the groups or mailboxes of one organization, optionally filtered by a
 * display-name substring. Both methods build SQL text for the object type, bind the search pattern
 * as the only parameter, run it on a connection from RelationalAPI, and close the statement and
 * connection in finally. getObjectCount gives the total that a caller can pair with the slices
 * from getObjectList.
 */
package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectUtil {
	/**
	 * objectType must not be null because equalsIgnoreCase is called on it before the try. A type
	 * other than Group or Mailbox leaves the query empty, and any resulting exception yields 0.
	 */
	public static long getObjectCount(Long orgId,String objectType,String searchPattern){
		long count = 0;	
		String sqlQuery="";
		boolean hasPattern = searchPattern!=null && !searchPattern.isEmpty();
		if(objectType.equalsIgnoreCase("Group")){
			// orgId is written into the SQL text, so only the search pattern is a bind parameter.
			StringBuffer sqlBuf = new StringBuffer("SELECT Count(*) FROM DistributionGroups INNER JOIN Domains ON DistributionGroups.DOMAIN_ID=Domains.DOMAIN_ID WHERE DistributionGroups.DELETED=false AND Domains.ORG_ID="+orgId);
			if(hasPattern){
				sqlBuf=sqlBuf.append(" AND DISPLAY_NAME LIKE ?");
			}
			sqlQuery=sqlBuf.toString();
		}
		else if(objectType.equalsIgnoreCase("Mailbox")){
			// The join with MailboxFolders gives one row per folder, so DISTINCT keeps a mailbox
			// with three folders from counting three times.
			StringBuffer sqlBuf = new StringBuffer("SELECT Count(DISTINCT Mailbox.MAILBOX_ID) FROM Mailbox INNER JOIN MailboxFolders ON Mailbox.MAILBOX_ID=MailboxFolders.MAILBOX_ID INNER JOIN Domains ON Mailbox.DOMAIN_ID=Domains.DOMAIN_ID WHERE Domains.ORG_ID="+orgId);
			if(hasPattern){
				sqlBuf=sqlBuf.append(" AND MAILBOX_DISPLAY_NAME LIKE ?");
			}
			sqlQuery=sqlBuf.toString();
		}
		EmpUtil.emplog(2, "ObjectUtil : getObjectCount: SQL Count Query : "+sqlQuery);
		Connection connection =null;
		PreparedStatement statement =null;
		ResultSet resultSet =null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection =relAPI.getConnection();
			statement = connection.prepareStatement(sqlQuery);
			// the search pattern is bound as a parameter instead of being concatenated
			if(hasPattern){
				// The pattern is wrapped in wildcards for a contains match, so "sales" matches
				// "West Sales Team".
				statement.setString(1, "%"+searchPattern+"%");
			}
			resultSet = statement.executeQuery();
			// COUNT returns a single row, so this loop adds that one value to the starting 0.
			while(resultSet.next()){
				count=count+resultSet.getInt(1);
			}
		}
		catch(Exception e){
			// On any failure the count reached so far, normally 0, is returned.
			e.printStackTrace();
		}
		finally{
			try{
				if(statement != null){
					statement.close();
				}
				if(connection != null){
					connection.close();
				}
			}
			catch(SQLException se){
				
			}
		}
		EmpUtil.emplog(2, "ObjectUtil : getObjectCount: Count : "+count);
		return count;
	}
	
	/**
	 * Returns one map per object with the keys Id, Name and CanonicalName, sorted by display name.
	 * fromIndex is 1-based and range is the page size. On failure the rows read so far are
	 * returned, possibly none.
	 */
	public static List<Map<String,Object>> getObjectList(Long orgId,String objectType, String searchPattern, int fromIndex, int range){
		List<Map<String,Object>> objectList = new ArrayList<Map<String,Object>>();
		String sqlQuery="";
		boolean hasPattern = searchPattern!=null && !searchPattern.isEmpty();
		// Turns the 1-based index into the 0-based LIMIT offset, so fromIndex 11 and range 10 give
		// LIMIT 10,10, which is rows 11 to 20.
		fromIndex = fromIndex-1;
		if(objectType.equalsIgnoreCase("Group")){
			StringBuffer sqlBuf = new StringBuffer("SELECT DIST_GROUP_ID,DISPLAY_NAME,CANONICAL_NAME FROM DistributionGroups INNER JOIN Domains ON DistributionGroups.DOMAIN_ID=Domains.DOMAIN_ID WHERE DistributionGroups.DELETED=false AND Domains.ORG_ID="+orgId);
			if(hasPattern){
				sqlBuf=sqlBuf.append(" AND DISPLAY_NAME LIKE ?");
			}
			sqlBuf=sqlBuf.append(" ORDER BY DISPLAY_NAME ASC");
			sqlBuf=sqlBuf.append(" LIMIT "+fromIndex+","+range);
			sqlQuery=sqlBuf.toString();
		}
		else if(objectType.equalsIgnoreCase("Mailbox")){
			StringBuffer sqlBuf = new StringBuffer("SELECT Mailbox.MAILBOX_ID,MAILBOX_DISPLAY_NAME,CANONICAL_NAME FROM Mailbox INNER JOIN MailboxFolders ON Mailbox.MAILBOX_ID=MailboxFolders.MAILBOX_ID INNER JOIN Domains ON Mailbox.DOMAIN_ID=Domains.DOMAIN_ID WHERE Domains.ORG_ID="+orgId);
			if(hasPattern){
				sqlBuf=sqlBuf.append(" AND MAILBOX_DISPLAY_NAME LIKE ?");
			}
			// Grouping by mailbox id folds the one-row-per-folder join back to one row per
			// mailbox, as DISTINCT does in the count.
			sqlBuf=sqlBuf.append(" GROUP BY Mailbox.MAILBOX_ID");
			sqlBuf=sqlBuf.append(" ORDER BY MAILBOX_DISPLAY_NAME ASC");
			sqlBuf=sqlBuf.append(" LIMIT "+fromIndex+","+range);
			sqlQuery=sqlBuf.toString();
		}
		EmpUtil.emplog(2, "ObjectUtil : getObjectList: SQL Count Query : "+sqlQuery);
		Connection connection =null;
		PreparedStatement statement =null;
		ResultSet resultSet =null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection =relAPI.getConnection();
			statement = connection.prepareStatement(sqlQuery);
			// the search pattern is bound as a parameter instead of being concatenated
			if(hasPattern){
				statement.setString(1, "%"+searchPattern+"%");
			}
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				Map<String,Object> objectMap = new HashMap<String, Object>();
				objectMap.put("Id",resultSet.getObject(1));
				objectMap.put("Name",resultSet.getObject(2));
				objectMap.put("CanonicalName",resultSet.getObject(3));
				objectList.add(objectMap);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try{
				if(statement != null){
					statement.close();
				}
				if(connection != null){
					connection.close();
				}
			}
			catch(SQLException se){
				
			}
		}
		return objectList;
	}
}
