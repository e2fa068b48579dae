package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that each take their own connection from RelationalAPI and close it before
 * returning, so no connection or statement outlives a single call.
 */
public class SchedulerUtil
{
	// Logger object
	private static Logger logger = Logger.getLogger("ERPLogger");
	
// JDBC Code
	/**
	 * Method to get the number of data sources of the given type in an organization
	 * @param organizationID - ID Of The Organization
	 * @param selectedTaskName - Name Of The Selected Task
	 * @param dataSource - Type Of The Data Source
	 * @param searchPattern - Pattern To Match The Data Source Names Against
	 * @param serverFilter - ID Of The Server To Filter The Mailboxes By
	 * @param mailboxStoreFilter - ID Of The Mailbox Store To Filter The Mailboxes By
	 * @return Long - Count Of The Data Sources
	 * @throws Exception
	 */
	public static Long getDataSourcesCount(final Long organizationID, final String selectedTaskName, final String dataSource, final String searchPattern, final String serverFilter, final String mailboxStoreFilter) throws Exception
	{
		// Logged at CONFIG with the current thread as prefix, so entries from calls running at the
		// same time can be told apart.
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount Method Begin...");
		// Connection
		Connection conn = null;
		// Statement
		PreparedStatement stmt = null;
		// Count
		Long count = new Long(0);
		// SQL Query
		String sqlQuery = null;
		// String Buffer object
		StringBuffer sqlQueryBuffer = null;
		// Values bound to the placeholders of the SQL Query, in order
		List<Object> queryParams = new ArrayList<>();
		// The statement is closed before the connection, and both are closed whether the query
		// succeeds or throws.
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			count = new Long(0);
			sqlQuery = new String();
			sqlQueryBuffer = new StringBuffer();
			// Checking for the data source
			if(dataSource.equalsIgnoreCase("mailboxes"))
			{
				// organizationID must be non-null; toString is called on it. The ID is written
				// into the query text, while the filter and pattern values are bound as
				// parameters.
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(Mailbox.MAILBOX_ID) FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				// Checking for the selected server filter
				if(serverFilter != null && !serverFilter.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID=?"); 
					// The filter text is trimmed and parsed as a number, so " 12 " binds 12L.
					// Non-numeric text throws NumberFormatException before the query runs; the
					// finally block still closes the connection.
					queryParams.add(Long.valueOf(serverFilter.trim()));
					// Checking for the selected mailboxstore filter
					if(mailboxStoreFilter != null && !mailboxStoreFilter.equals(""))
					{
						// Retrieving the SQL Query Buffer
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID=?"); 
						queryParams.add(Long.valueOf(mailboxStoreFilter.trim()));
					}
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.MAILBOX_DISPLAY_NAME LIKE ?"); 
					// The pattern is wrapped in "%" for a substring match, so "ex" becomes "%ex%".
					// Any "%" or "_" the caller passes still acts as a LIKE wildcard.
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("organizationalunits"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(OU_ID) FROM OrganizationalUnits WHERE ORG_ID="+organizationID.toString());
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("mailboxstores"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(PrivateStores.PRIVATE_STORE_ID) FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND PrivateStores.PRIVATE_STORE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("publicfolders"))
			{
				// Folders whose path starts with /NON_IPM_SUBTREE are left out. getDataSources
				// uses the same condition, so the count and the listed pages agree.
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(PUBLIC_FOLDER_ID) FROM PublicFolderProperties WHERE (FOLDER_PATH NOT LIKE '/NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND FOLDER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("servers"))
			{
				// Checking for the specified task
				if(selectedTaskName.equalsIgnoreCase("Mailbox Content") || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties"))
				{
					// SERVER_ROLE is tested bit by bit. A server passes if its role is 0 or has
					// the 2 bit set. A role of 6 (2|4) therefore also passes the OWA Logs filter.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
				{
					// The same role test as above, but on the 32 bit.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("OWA Logs"))
				{
					// Unlike the other tasks, role 1 is accepted by exact value here, alongside 0
					// and any role with the 4 bit set.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Servers.SERVER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("administrativegroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(AdministrativeGroups.ADMIN_ID) FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND AdministrativeGroups.ADMIN_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("routinggroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT COUNT(RoutingGroups.ROUTE_ID) FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND RoutingGroups.ROUTE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
			}
			// Retrieving the SQL Query From The String Buffer
			sqlQuery = sqlQueryBuffer.toString();
			// The logged query shows "?" where values are bound; the bound values are not written
			// to the log.
			logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount : sqlQuery To Fetch The Data Sources Count - "+sqlQuery);
			// Preparing the statement and binding the query values
			stmt = conn.prepareStatement(sqlQuery);
			// Placeholders are bound in the order their "?" was appended, and JDBC indexes start
			// at 1. For example, server filter "12", store filter "7" and pattern "ex" bind 1=12L,
			// 2=7L and 3="%ex%". Any new condition must add its value to queryParams at the same
			// point it appends its "?".
			for(int index = 0; index < queryParams.size(); index++)
			{
				stmt.setObject(index + 1, queryParams.get(index));
			}
			// Executing the SQL Query
			ResultSet rs = stmt.executeQuery();
			// Checking for the result set
			if(rs.next())
			{
				// Retrieving the count
				count = rs.getLong(1);
			}
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" Data Sources Count : "+count);
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount Method End...");
		// Returning the count
		return count;
	}
	
	/*
	 * Method to get one page of data sources of the given type in an organization.
	 * The returned map holds the ID's, names and canonical names under
	 * "objectIDs", "objectNames" and "objectDNs"; fromIndex starts at 1.
	 */
	public static Map getDataSources(final Long organizationID, final String selectedTaskName, final String dataSource, final String searchPattern, final Integer fromIndex, final Integer range,  final String serverFilter, final String mailboxStoreFilter) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources Method Begin...");
		// Connection
		Connection conn = null;
		// Statement		
		PreparedStatement stmt = null;
		// SQL Query
		String sqlQuery = null;
		// SQL Query Buffer
		StringBuffer sqlQueryBuffer = null;
		// Map
		Map objectMap = null;
		// Values bound to the placeholders of the SQL Query, in order
		List<Object> queryParams = new ArrayList<>();
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			sqlQuery = new String();
			sqlQueryBuffer = new StringBuffer();
			// Checking for the data source
			if(dataSource.equalsIgnoreCase("mailboxes"))
			{
				// organizationID is concatenated directly here, without toString.
				sqlQueryBuffer = new StringBuffer("SELECT Mailbox.MAILBOX_ID, Mailbox.MAILBOX_DISPLAY_NAME, Mailbox.CANONICAL_NAME FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID); 
				// Checking for the selected server filter
				if(serverFilter != null && !serverFilter.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID=?"); 
					queryParams.add(Long.valueOf(serverFilter.trim()));
					// Checking for the selected mailboxstore filter
					if(mailboxStoreFilter != null && !mailboxStoreFilter.equals(""))
					{
						// Retrieving the SQL Query Buffer
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID=?"); 
						queryParams.add(Long.valueOf(mailboxStoreFilter.trim()));
					}
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.MAILBOX_DISPLAY_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				// fromIndex is 1-based and the LIMIT offset is 0-based, hence the minus one. For
				// example, fromIndex 21 and range 10 give "LIMIT 20,10", which returns rows 21 to
				// 30. A null fromIndex or range fails on unboxing before the query is built.
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("organizationalunits"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT OU_ID, NAME, CANONICAL_NAME FROM OrganizationalUnits  WHERE ORG_ID="+organizationID.toString());
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("mailboxstores"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT PrivateStores.PRIVATE_STORE_ID, PrivateStores.PRIVATE_STORE_NAME, PrivateStores.CANONICAL_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID);
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND PrivateStores.PRIVATE_STORE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("publicfolders"))
			{
				// For public folders the third column is FOLDER_PATH, and it is stored under
				// "objectDNs" like the canonical names of the other types.
				sqlQueryBuffer = new StringBuffer("SELECT PUBLIC_FOLDER_ID, FOLDER_NAME, FOLDER_PATH FROM PublicFolderProperties WHERE (FOLDER_PATH NOT LIKE '/NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND FOLDER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("servers"))
			{
				// Checking for the specified task
				if(selectedTaskName.equalsIgnoreCase("Mailbox Content") || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking for the specified task
				else if(selectedTaskName.equalsIgnoreCase("OWA Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()); 
				}
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Servers.SERVER_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("administrativegroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT AdministrativeGroups.ADMIN_ID, AdministrativeGroups.ADMIN_NAME, AdministrativeGroups.CANONICAL_NAME FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND AdministrativeGroups.ADMIN_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Checking for the data source
			else if(dataSource.equalsIgnoreCase("routinggroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT RoutingGroups.ROUTE_ID, RoutingGroups.ROUTE_NAME, RoutingGroups.CANONICAL_NAME FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString()); 
				// Checking whether the search pattern is specified
				if(searchPattern != null && !searchPattern.equals(""))
				{
					// Retrieving the SQL Query Buffer
					sqlQueryBuffer = sqlQueryBuffer.append(" AND RoutingGroups.ROUTE_NAME LIKE ?"); 
					queryParams.add("%"+searchPattern+"%");
				}
				sqlQueryBuffer = sqlQueryBuffer.append(" LIMIT "+(fromIndex-1)+","+range); 
			}
			// Retrieving the SQL Query From The String Buffer
			sqlQuery = sqlQueryBuffer.toString();
			// The logged text includes the LIMIT clause but not the bound values.
			logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : SQL Query To Fetch The Data Sources - "+sqlQuery);
			// Preparing the statement and binding the query values
			stmt = conn.prepareStatement(sqlQuery);
			// Binding order must match the order the "?" markers were appended above. The LIMIT
			// clause is plain text and adds no parameter.
			for(int index = 0; index < queryParams.size(); index++)
			{
				stmt.setObject(index + 1, queryParams.get(index));
			}
			// Executing the SQL Query
			ResultSet rs = stmt.executeQuery();
			// The map is created only after the query succeeds. On a thrown exception the caller
			// gets no map.
			objectMap = new HashMap();
			long count = 0;
			// The row count is read by moving to the last row and taking its row number, then
			// rewinding so the loop below starts at the first row. With no rows, getRow returns 0
			// and all three arrays are empty.
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : Data Sources Count - "+count);
			// Array Of Object ID's
			Long[] ids = new Long[(int)count];
			// Array Of Object Names
			String[] names = new String[(int)count];
			// Array Of Object Canonical Name's
			String[] dns = new String[(int)count];
			// Looping through the result set
			for(int i=0; rs.next(); i++)
			{
				// Retrieving the object id
				ids[i] = rs.getLong(1);
				// Retrieving the object name
				names[i] = rs.getString(2);
				// Retrieving the object DN
				dns[i] = rs.getString(3);
			}
			// Putting the ID in the map
			objectMap.put("objectIDs", ids);
			// Putting the Name in the map
			objectMap.put("objectNames", names);
			// Putting the Canonical Name in the map
			objectMap.put("objectDNs", dns);
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" objectMap : "+objectMap);
		logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources Method End...");
		// Returning the object map
		return objectMap;
	}
	
	/*
	 * Method to get server IDs of a particular organization 
	 * @param organizationID
	 * @throws Exception
	 * @return serverIDs
	 */
	public static String[] getServerIDs(final Long organizationID) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerIDs Method Begin...");
		// Connection
		Connection conn = null;
		// Statement
		Statement stmt = null;
		// Result Set
		ResultSet rs = null;
		// Server IDs
		String[] serverIDs = null;
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			// Creating the statement
			stmt = conn.createStatement();
			// Getting the result set
			rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());
			// The count is taken the same way as in getDataSources: jump to the last row, read its
			// number, then rewind.
			int count = 0;
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			// The array is sized from the row count, so it holds exactly one entry per managed
			// server of the organization.
			serverIDs = new String[count];
			int i=0;
			while(rs.next())
			{
				// Each ID is returned as its decimal text, e.g. 42 becomes "42".
				serverIDs[i++] = (Long.valueOf(rs.getLong(1))).toString();
			}
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement 
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" serverIDs : "+serverIDs);
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerIDs Method End...");
		return serverIDs;
	}
	
	/*
	 * Method to get server names of a particular organization 
	 * @param organizationID
	 * @throws Exception
	 * @return serverNames
	 */
	public static String[] getServerNames(final Long organizationID) throws Exception
	{
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerNames Method Begin...");
		// Connection
		Connection conn = null;
		// Statement
		Statement stmt = null;
		// Server Names
		String[] serverNames = null;
		try
		{
			// Retrieving the connection
			conn = RelationalAPI.getInstance().getConnection();
			// Creating the statement
			stmt = conn.createStatement();
			String sqlQuery = new String("SELECT Servers.SERVER_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());
			// Getting the result set
			ResultSet rs = stmt.executeQuery(sqlQuery);
			// Same last/getRow/beforeFirst sequence as getServerIDs. With no rows the returned
			// array is empty.
			int count = 0;
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			serverNames = new String[count];
			int i=0;
			while(rs.next())
			{
				// Names keep the order in which the database returns rows; no ORDER BY is given.
				serverNames[i++] = rs.getString(1);
			}
		}
		catch (Exception e)
		{
			// Throw the exception to called method
			throw e;
		}
		finally
		{
			// Checking whether statement object is not null
			if(stmt != null)
				// Closing the statement 
				stmt.close();
			// Checking whether connection object is not null
			if(conn != null)
				// Closing the connection
				conn.close();
		}
		logger.log(Level.CONFIG,Thread.currentThread()+" serverNames : "+serverNames);
		logger.log(Level.CONFIG,Thread.currentThread()+" getServerNames Method End...");
		return serverNames;
	}
	
}
