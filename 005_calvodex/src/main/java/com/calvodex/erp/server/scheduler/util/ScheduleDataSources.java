package com.calvodex.erp.server.scheduler.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to find out the Data Sources to be added for a
 * particular Administrative Group, Routing Group, Server and to create
 * an array of server IDs, server names, mailbox store names and mailbox
 * store IDs for a particular Data Sources that is selected.
 *
 */
public class ScheduleDataSources
{		
	
	/**
	 * Reads one Organizations row by ORG_ID through the persistence layer and returns its
	 * ORG_NAME. The result is never null: it stays the empty string when no row matches or when
	 * the name column is null, so callers can concatenate or compare it without a null check.
	 */
	public static String getOrganizationName(Long organizationID) throws Exception
	{
		
		String organizationName = "";
		Persistence persistence = CommonUtil.getPersistence();
		DataObject organizationDataObject = persistence.get("Organizations",new Criteria
															(Column.getColumn("Organizations","ORG_ID"),organizationID,QueryConstants.EQUAL));
		// getFirstRow gives null here when the criteria matched nothing, which is why the read
		// below is guarded.
		Row organizationsRow = organizationDataObject.getFirstRow("Organizations");
		
		if(organizationsRow != null)
		{
			organizationName = (String)organizationsRow.get("ORG_NAME");
			if(organizationName == null ){
				organizationName = "";
			}
		}
		
		return organizationName;
	}
	
	/**
	 * Used to fetch the count of Data Sources that are to be added
	 * in the Data Source Table
	 * @param organizationID - Long
	 * @param selectedTaskName - String
	 * @param dataSource - String
	 * @param searchPattern - String
	 * @param serverFilter - String
	 * @param mailboxStoreFilter - String 
	 * @param serverAdminStatusCri - String
	 * @param scheduledServersCri - String
	 * @return count - Long
	 * @throws Exception
	 */
	public static Long getDataSourcesCount(Long organizationID,String selectedTaskName,String dataSource,String searchPattern,String serverFilter,String mailboxStoreFilter,String serverAdminStatusCri,String scheduledServersCri) throws Exception
	{
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount Method Begin...");

		 Connection conn = null;
		 Statement stmt = null;
		 // count starts at zero so a query that yields no row still returns 0 rather than null.
		 Long count = new Long(0);
		 String sqlQuery = null;
		 StringBuffer sqlQueryBuffer = null;
		 ResultSet rs = null;
		 // The query generator supplies the search clause and the LIKE keyword that are spliced
		 // into the SQL text below.
		 QueryGenerator querygenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		 try
		 {
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
				count = new Long(0);
				sqlQuery = new String();
				sqlQueryBuffer = new StringBuffer(); 
				// Each branch builds a complete COUNT query for one data-source type, matched
				// case-insensitively. serverAdminStatusCri is appended straight after the ORG_ID
				// value with no separator, so it must be the empty string or text that starts with
				// a space and a connective such as " AND ..."; the same holds in every method that
				// takes it.
				if(dataSource.equalsIgnoreCase("mailboxes"))
				{
					// Counts only managed, non-deleted mailboxes on servers whose STATUS is
					// 'Managed'. The OR ... IS NULL half keeps mailboxes with no
					// RECIPIENT_TYPE_DETAILS value, because in SQL a != comparison against NULL is
					// not true and would otherwise drop those rows.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(Mailbox.MAILBOX_ID) FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Mailbox.MANAGED = "+DBUtil.getDBBooleanValue("true")+" AND Mailbox.DELETED = "+DBUtil.getDBBooleanValue("false")+" AND (Mailbox.RECIPIENT_TYPE_DETAILS != 549755813888 or Mailbox.RECIPIENT_TYPE_DETAILS is null) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
					// The store filter is nested inside the server filter, so a store ID given
					// without a server ID has no effect. Both are parsed with Long.parseLong, so a
					// non-numeric value throws NumberFormatException, which is rethrown after the
					// finally block releases the connection.
					if(serverFilter != null && !serverFilter.equals(""))
					{
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID="+Long.parseLong(serverFilter));
						if(mailboxStoreFilter != null && !mailboxStoreFilter.equals(""))
						{
							sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID="+Long.parseLong(mailboxStoreFilter));
						}
					}
					// The search clause is always added last behind " AND ", so it narrows
					// whatever filters came before it; a null or empty pattern adds nothing.
					if(searchPattern != null && !searchPattern.equals(""))
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("Mailbox.MAILBOX_DISPLAY_NAME",searchPattern));
					}	
				}
				else if(dataSource.equalsIgnoreCase("organizationalunits"))
				{
					// Organizational units are filtered only by ORG_ID and the optional name
					// search, with no managed-server condition.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(OU_ID) FROM OrganizationalUnits WHERE ORG_ID="+organizationID.toString());
					if(searchPattern != null && !searchPattern.equals(""))	
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("NAME",searchPattern));
					}
				}
				else if(dataSource.equalsIgnoreCase("mailboxstores"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(PrivateStores.PRIVATE_STORE_ID) FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
					if(searchPattern != null && !searchPattern.equals(""))
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("PrivateStores.PRIVATE_STORE_NAME",searchPattern));
					}	
				}
				else if(dataSource.equalsIgnoreCase("publicfolders"))
				{
					// Counts non-deleted public folders, leaving out any FOLDER_PATH that begins
					// with NON_IPM_SUBTREE whether the path is written with forward slashes or
					// backslashes. The Java literal "\\\\" places two backslash characters in the
					// SQL text.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(PUBLIC_FOLDER_ID) FROM PublicFolderProperties WHERE (DELETED="+DBUtil.getDBBooleanValue("false")+") AND (FOLDER_PATH NOT "+querygenerator.getLikeString()+" '/NON_IPM_SUBTREE%') AND (FOLDER_PATH NOT "+querygenerator.getLikeString()+" '\\\\NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString());
					if(searchPattern != null && !searchPattern.equals(""))
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("FOLDER_NAME",searchPattern));
					}
				}
				else if(dataSource.equalsIgnoreCase("servers"))
				{
					// The server query depends on the task name. A server qualifies when
					// SERVER_ROLE is 0 or a bit test on the role succeeds; for example a role of 6
					// passes the (role & 2) = 2 test because 6 & 2 = 2, while a role of 4 fails it
					// because 4 & 2 = 0.
					if(selectedTaskName.equalsIgnoreCase("Mailbox Content")   || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") || selectedTaskName.equalsIgnoreCase("Mailbox Permission"))
					{
						// scheduledServersCri sits inside the parentheses right after the DELETED
						// test, so whatever it contains is combined with that test rather than
						// with the rest of the WHERE clause; it must be empty or a clause that
						// starts with a connective.
						sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
					}
					else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
					{
						// A role of 34 passes this test since 34 & 32 = 32, while a role of 2
						// gives 0 and fails unless the role is exactly 0.
						sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
					}
					else if(selectedTaskName.equalsIgnoreCase("OWA Logs") || selectedTaskName.equalsIgnoreCase("Failed OWA Logs"))
					{
						// Servers qualify through any of four tests: role 0, role 1, the 4 bit set
						// with a SERVER_VERSION not starting with "15.", or every bit of 16385
						// set. For the last test 16385 & 16385 = 16385 passes, but 16384 & 16385 =
						// 16384 fails because one required bit is missing.
						sqlQueryBuffer = new StringBuffer("SELECT COUNT(Servers.SERVER_ID) FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
					}	
					// The server search tests SERVER_NAME, whichever task branch built the query.
					if(searchPattern != null && !searchPattern.equals(""))
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("Servers.SERVER_NAME",searchPattern));
					}
				}
				else if(dataSource.equalsIgnoreCase("administrativegroups"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(AdministrativeGroups.ADMIN_ID) FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
					if(searchPattern != null && !searchPattern.equals(""))
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("AdministrativeGroups.ADMIN_NAME",searchPattern));
					}
				}
				else if(dataSource.equalsIgnoreCase("routinggroups"))
				{
					// Routing groups carry no organization column in this query, so they reach
					// Organizations through their administrative group.
					sqlQueryBuffer = new StringBuffer("SELECT COUNT(RoutingGroups.ROUTE_ID) FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
					if(searchPattern != null && !searchPattern.equals(""))	
					{
						sqlQueryBuffer.append(" AND ");
						sqlQueryBuffer.append(querygenerator.search("RoutingGroups.ROUTE_NAME",searchPattern));
					}
				}
				// The buffer becomes text only here and is logged before running, so the exact SQL
				// with all filters appears in the CONFIG log.
				sqlQuery = sqlQueryBuffer.toString();
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount : sqlQuery To Fetch The Data Sources Count - "+sqlQuery);
				rs = stmt.executeQuery(sqlQuery);

				// A COUNT query returns one row; if none comes back, count keeps its initial 0.
				if(rs.next())
					count = rs.getLong(1);
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
			
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" Data Sources Count : "+ count);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesCount Method End...");
		 
		 return count;	
	}
	
	/**
	 * Used to fetch the Data Sources that are to be added
	 * in the Data Source Table for the given start index and range
	 * @param organizationID - Long
	 * @param selectedTaskName - String
	 * @param dataSource - String
	 * @param searchPattern - String
	 * @param fromIndex - Integer
	 * @param range - Integer
	 * @param serverFilter - String
	 * @param mailboxStoreFilter - String 
	 * @param sortorder - String
	 * @param sortcolumn - String
	 * @param serverAdminStatusCri - String
	 * @param scheduledServersCri - String
	 * @return objectMap - Map
	 * @throws Exception
	 */
	public static Map getDataSources(Long organizationID,String selectedTaskName,String dataSource,String searchPattern,Integer fromIndex,Integer range,String serverFilter,String mailboxStoreFilter,String sortorder, String sortcolumn,String serverAdminStatusCri, String scheduledServersCri) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources Method Begin...");
		 
		 Connection conn = null;
		 Statement stmt = null;
		 String sqlQuery = null;
		 StringBuffer sqlQueryBuffer = null;
		 Map objectMap = null;
		 ResultSet rs = null;
		 QueryGenerator querygenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		 try
		 {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
			sqlQuery = new String();
			sqlQueryBuffer = new StringBuffer();
			
			// Every branch selects three columns in the same order, ID, display name, then
			// canonical name or path, because the loop below reads them by position 1, 2 and 3.
			// The WHERE text matches getDataSourcesCount branch for branch, so that method's total
			// describes the full set this method pages through.
			if(dataSource.equalsIgnoreCase("mailboxes"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT Mailbox.MAILBOX_ID, Mailbox.MAILBOX_DISPLAY_NAME, Mailbox.CANONICAL_NAME FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Mailbox.MANAGED = "+DBUtil.getDBBooleanValue("true")+" AND Mailbox.DELETED = "+DBUtil.getDBBooleanValue("false")+" AND (Mailbox.RECIPIENT_TYPE_DETAILS != 549755813888 or Mailbox.RECIPIENT_TYPE_DETAILS is null) AND Organizations.ORG_ID="+organizationID+serverAdminStatusCri);
				if(serverFilter != null && !serverFilter.equals("")){
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID="+Long.parseLong(serverFilter));
					if(mailboxStoreFilter != null && !mailboxStoreFilter.equals(""))
					{
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID="+Long.parseLong(mailboxStoreFilter));
					}
				}
				if(searchPattern != null && !searchPattern.equals("")){
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("Mailbox.MAILBOX_DISPLAY_NAME",searchPattern));
				}
				// sortcolumn is replaced with a bare column name of this query: "name" in any case
				// picks the display-name column and any other value picks CANONICAL_NAME, so "dn"
				// becomes CANONICAL_NAME. A null sortcolumn throws NullPointerException here.
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "MAILBOX_DISPLAY_NAME" : "CANONICAL_NAME";
			}
			else if(dataSource.equalsIgnoreCase("organizationalunits"))
			{	
				sqlQueryBuffer = new StringBuffer("SELECT OU_ID, NAME, CANONICAL_NAME FROM OrganizationalUnits  WHERE ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals(""))
				{
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("NAME",searchPattern));
				}
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "NAME" : "CANONICAL_NAME";
			}
			else if(dataSource.equalsIgnoreCase("mailboxstores"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT PrivateStores.PRIVATE_STORE_ID, PrivateStores.PRIVATE_STORE_NAME, PrivateStores.CANONICAL_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID+serverAdminStatusCri);
				if(searchPattern != null && !searchPattern.equals(""))
				{
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("PrivateStores.PRIVATE_STORE_NAME",searchPattern));
				}
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "PRIVATE_STORE_NAME" : "CANONICAL_NAME";
			}
			else if(dataSource.equalsIgnoreCase("publicfolders"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT PUBLIC_FOLDER_ID, FOLDER_NAME, FOLDER_PATH FROM PublicFolderProperties WHERE (DELETED="+DBUtil.getDBBooleanValue("false")+") AND (FOLDER_PATH NOT "+querygenerator.getLikeString()+" '/NON_IPM_SUBTREE%') AND (FOLDER_PATH NOT "+querygenerator.getLikeString()+" '\\\\NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals(""))
				{
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("FOLDER_NAME",searchPattern));
				}
				// Public folders select no canonical name, so the non-"name" choice sorts by
				// FOLDER_PATH, the third selected column.
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "FOLDER_NAME" : "FOLDER_PATH";
			}
			else if(dataSource.equalsIgnoreCase("servers"))
			{
				if(selectedTaskName.equalsIgnoreCase("Mailbox Content")  || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") || selectedTaskName.equalsIgnoreCase("Mailbox Permission"))
					{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
				}
				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" )  AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
				}
				else if(selectedTaskName.equalsIgnoreCase("OWA Logs") || selectedTaskName.equalsIgnoreCase("Failed OWA Logs"))
				{
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
				}
				
				if(searchPattern != null && !searchPattern.equals(""))
				{
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("Servers.SERVER_NAME",searchPattern));
				}
				// Servers are shown and sorted by SERVER_FLAT_NAME, while the search above tests
				// SERVER_NAME.
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "SERVER_FLAT_NAME" : "CANONICAL_NAME";
			}
			else if(dataSource.equalsIgnoreCase("administrativegroups"))
			{
				sqlQueryBuffer  =  new StringBuffer("SELECT AdministrativeGroups.ADMIN_ID, AdministrativeGroups.ADMIN_NAME, AdministrativeGroups.CANONICAL_NAME FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals(""))
				{
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("AdministrativeGroups.ADMIN_NAME",searchPattern));
				}
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "ADMIN_NAME" : "CANONICAL_NAME";
			}
			else if(dataSource.equalsIgnoreCase("routinggroups"))
			{
				sqlQueryBuffer = new StringBuffer("SELECT RoutingGroups.ROUTE_ID, RoutingGroups.ROUTE_NAME, RoutingGroups.CANONICAL_NAME FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals(""))	
				{
					sqlQueryBuffer.append(" AND ");
					sqlQueryBuffer.append(querygenerator.search("RoutingGroups.ROUTE_NAME",searchPattern));
				}
				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "ROUTE_NAME" : "CANONICAL_NAME";
			}
			// The finished query is wrapped in parentheses and handed to getLimitQuery along with
			// the sort and paging settings; the statement it returns is the one actually executed.
			sqlQuery = "("+sqlQueryBuffer.toString()+")";
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : SQL Query To Fetch The Data Sources - "+sqlQuery);
			// "D" in any case means descending; every other value, including "A" or an empty
			// string, means ascending.
			sortorder = sortorder.equalsIgnoreCase("D") ? "DESC" : "ASC";
			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
			addionalSQLPropsMap.put("sortColumn", sortcolumn);
			addionalSQLPropsMap.put("sortOrder", sortorder);
			// fromIndex and range are unboxed with intValue, so both must be non-null; they become
			// startIndex and noOfObjects.
			addionalSQLPropsMap.put("startIndex", fromIndex.intValue());
			addionalSQLPropsMap.put("noOfObjects", range.intValue());
			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
			String constructedSQL = queryGenerator.getLimitQuery(sqlQuery, addionalSQLPropsMap);
			rs = stmt.executeQuery(constructedSQL);

			// Three lists are filled in step, so index i in each refers to the same row: its ID,
			// its name and its canonical name or folder path.
			ArrayList<Long> idList = new ArrayList<Long>();
			ArrayList<String> nameList = new ArrayList<String>();
			ArrayList<String> dnsList = new ArrayList<String>();
			
			while(rs.next())
			{
				// getLong returns 0 for a SQL NULL, while getString returns null.
				idList.add(rs.getLong(1));
				nameList.add(rs.getString(2));
				dnsList.add(rs.getString(3));
			}
			
			int count = idList.size();
			// The arrays are sized to the row count so toArray fills them in place; with no rows
			// the empty arrays are returned as they are, never null.
			Long[] ids = ids = new Long[count];
			String[] names = new String[count];
			String[] dns = new String[count];
			
			if(count > 0)
			{
				ids = idList.toArray(ids);
				names = nameList.toArray(names);
				dns = dnsList.toArray(dns);
			}	
			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : Data Sources Count - "+count);
			
			// The map holds three parallel arrays under objectIDs, objectNames and objectDNs,
			// where entries at the same index describe the same row; for public folders objectDNs
			// holds folder paths.
			objectMap = new HashMap();
			objectMap.put("objectIDs",ids);
			objectMap.put("objectNames",names);
			objectMap.put("objectDNs",dns);
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
		 
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" objectMap : "+objectMap);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources Method End...");
		 
		 return objectMap;	
	}
	
	/**
	 * Used to fetch the server IDs for the server under the
	 * Managed status of the given Organization
	 * @param organizationID - Long
	 * @param serverAdminStatusCri - String
	 * @return serverIDs - String[]
	 * @throws Exception
	 */
	public static String[] getServerIDs(Long organizationID,String serverAdminStatusCri) throws Exception
	{
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getServerIDs Method Begin...");
		 
		 Connection conn = null;
		 Statement stmt = null;
		 ResultSet rs = null;
		 String[] serverIDs = null;

		 try
		 {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
			// Lists every managed server of the organization with no role or deleted filter,
			// narrowed only by serverAdminStatusCri, and turns each ID into a decimal string.
			rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
			ArrayList<String> serverIdList = new ArrayList<String>();
			while(rs.next()){
				serverIdList.add(rs.getLong(1)+"");
			}
			// The array is sized to the list, so an organization with no matching server yields an
			// empty array rather than null.
			serverIDs = new String[serverIdList.size()];
			if(serverIdList.size() > 0)
			{
				serverIDs = serverIdList.toArray(serverIDs);
			}	
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
		
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" serverIDs : "+serverIDs);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getServerIDs Method End...");
		 
		return serverIDs;
	}
	
	/**
	 * Used to find out the server names for the servers under 
	 * the 'Managed' status of the given Organization
	 * @param organizationID - Long
	 * @param serverAdminStatusCri - String
	 * @return serverNames - String[]
	 * @throws Exception
	 */
	public static String[] getServerNames(Long organizationID,String serverAdminStatusCri)throws Exception
	{
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getServerNames Method Begin...");
		 
		 Connection conn = null;
		 Statement stmt = null;
		 String[] serverNames = null;
		 ResultSet rs = null;

		 try
		 {
			 conn = RelationalAPI.getInstance().getConnection();
			 stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

			 // Same WHERE clause as getServerIDs but selecting SERVER_NAME; no ORDER BY is given,
			 // so the order of names is left to the database.
			 String sqlQuery = new String("SELECT Servers.SERVER_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);

			 rs = stmt.executeQuery(sqlQuery);
			 ArrayList<String> serverNameList = new ArrayList<String>();
			 while(rs.next()){
				serverNameList.add(rs.getString(1));
			 }
			 serverNames = new String[serverNameList.size()];
			 if(serverNameList.size() > 0)
			 {
				 serverNames = serverNameList.toArray(serverNames);
			 } 
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
		
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" serverNames : "+serverNames);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getServerNames Method End...");
		 
	     return serverNames;
	}
	
	/**
	 * Used to find out the mailbox store IDs for the mailbox stores
	 * under the 'Managed' status of the servers from the given 
	 * Organization and serverFilter
	 * @param organizationID - Long
	 * @param serverFilter - Long
	 * @param serverAdminStatusCri - String
	 * @return mailboxStoreIDs - String[]
	 * @throws Exception
	 */
	public static String[] getMailboxStoreIDs(Long organizationID,Long serverFilter,String serverAdminStatusCri) throws Exception
	{
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getMailboxStoreIDs Method Begin...");
		 
		 Connection conn = null;
		 Statement stmt = null;
		 String[] mailboxStoreIDs = null;
		 ResultSet rs = null;

		 try
		 {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

			String sqlQuery = new String("SELECT PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID=Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString()+serverAdminStatusCri);

			// Long.toString never returns an empty string, so only the null test decides whether
			// the server condition is added; a null serverFilter returns the stores of every
			// managed server in the organization.
			if(serverFilter!=null && !serverFilter.toString().equals("")){	
				sqlQuery = sqlQuery.concat(" AND Servers.SERVER_ID="+serverFilter);
			}
		
			rs = stmt.executeQuery(sqlQuery);
			ArrayList<String> mailboxStoreIDList = new ArrayList<String>();
			while(rs.next()){
				// Each ID is kept as a decimal string, so 42 becomes "42".
				mailboxStoreIDList.add(rs.getLong(1)+"");
			}
			mailboxStoreIDs = new String[mailboxStoreIDList.size()];
			if(mailboxStoreIDList.size() > 0)
			{
				mailboxStoreIDs = mailboxStoreIDList.toArray(mailboxStoreIDs);
			}	
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
		 
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" mailboxStoreIDs : "+mailboxStoreIDs);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getMailboxStoreIDs Method End...");
		 
		 return mailboxStoreIDs;
	}
	
	/**
	 * Used to find out the mailbox store names for the mailbox stores
	 * under the 'Managed' status of the servers from the given 
	 * Organization and serverFilter
	 * @param organizationID - Long
	 * @param serverFilter - Long
	 * @param serverAdminStatusCri - String
	 * @return mailboxStoreNames - String[]
	 * @throws Exception
	 */
	public static String[] getMailboxStoreNames(Long organizationID,Long serverFilter,String serverAdminStatusCri) throws Exception
	{
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getMailboxStoreNames Method Begin...");
		 
		 Connection conn = null;
		 Statement stmt = null;
		 String[] mailboxStoreNames = null;
		 ResultSet rs = null;
		 ArrayList<String> mailboxStoreNamesList = new ArrayList<String>();
		 try
		 {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);

			String sqlQuery = new String("SELECT PrivateStores.PRIVATE_STORE_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID=Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);

			if(serverFilter!=null && !serverFilter.toString().equals("")){	
				sqlQuery = sqlQuery.concat(" AND Servers.SERVER_ID="+serverFilter);
			}
			
			rs = stmt.executeQuery(sqlQuery);
			while(rs.next()){
				// Concatenating with "" turns a SQL NULL store name into the four-character string
				// "null" rather than a null element.
				mailboxStoreNamesList.add(""+rs.getString(1));
			}
			mailboxStoreNames = new String[mailboxStoreNamesList.size()];
			if(mailboxStoreNamesList.size() > 0)
			{
				mailboxStoreNames = mailboxStoreNamesList.toArray(mailboxStoreNames);
			}	
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }

		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" mailboxStoreNames : "+mailboxStoreNamesList);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getMailboxStoreNames Method End...");
		 
		 return mailboxStoreNames;
	}
	
	
	/**
	 * Used to find out the server IDs for all the data source IDs
	 * that are selected by the user for executing scheduled task
	 * @param organizationID - Long
	 * @param taskName - String
	 * @param dataSourceType - String
	 * @param dataSources - String
	 * @return serverIDs - ArrayList<Long>
	 * @throws Exception
	 */
	 public static ArrayList<Long> getDataSourceServerIDs(Long organizationID,String taskName,String dataSourceType,String dataSources) throws Exception
	 {
		  // Resolves which servers a scheduled task runs on. An empty dataSources string means no
		  // explicit selection, and servers are picked from the whole organization by task rules;
		  // otherwise dataSources is a comma-separated ID list read according to dataSourceType.
		  // The list can hold a server more than once when the same group ID is listed twice.
		  ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourceServerIDs Method Begin...");
		  
		  ArrayList<Long> serverIDs = new ArrayList<Long>();
		  Connection conn = null;
		  Statement stmt = null;
		  ResultSet rs = null;
		  Statement countStmt=null;
		  ResultSet countRs= null;
		  // retVal becomes true when the organization has fewer than 3000 non-deleted mailboxes;
		  // then Mailbox Account Properties and Message Tracking Logs keep every matching server,
		  // otherwise they stop early. isMAP and isTraf record which of those two tasks was
		  // chosen.
		  boolean retVal = false;
		  boolean isTraf=false;
		  
		  boolean isMAP=false;

		  try
		  {
			 conn = RelationalAPI.getInstance().getConnection();
			 stmt = conn.createStatement();
			 
			 // A second statement is needed because the count query and the server query are both
			 // open at once, and executing another query on stmt would close the server result
			 // set.
			 countStmt=conn.createStatement();
			 if(dataSources.equals(""))
			 {
					// Counts the organization's non-deleted mailboxes; the ORG_ID value is passed
					// as a string, DELETED as a boolean.
					Criteria crit = new Criteria(new Column("Mailbox","ORG_ID"), organizationID.toString(),QueryConstants.EQUAL);
					crit = crit.and((new Criteria(Column.getColumn("Mailbox","DELETED"),false,QueryConstants.EQUAL)));
					int count=CommonUtil.getCount("Mailbox",crit);
					// 2999 mailboxes set retVal; 3000 or more leave it false.
					if(count < 3000)
						retVal = true;
					
					if(taskName.equalsIgnoreCase("Mailbox Content")  || taskName.equalsIgnoreCase("Mailbox Account Properties"))
					{
						// These servers reach Organizations through AdministrativeGroups rather
						// than through Servers.ORG_ID as the listing queries do; the count uses
						// the same conditions as the server query.
						countRs=countStmt.executeQuery("SELECT COUNT(*) FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
						// Rows come back by SERVER_VERSION ascending, then MAILBOX_COUNT
						// descending, so within one version the servers with the most mailboxes
						// are taken first when the loop stops early.
						rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString()+" ORDER BY SERVER_VERSION ASC,MAILBOX_COUNT DESC");
					    if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
					    {
					    	isMAP=true;
					    	// With a small organization the task's gathering status is set to
					    	// "SERVER_UPDATED" before any server is read.
					    	if(retVal)
								TaskGatheringStatus.updateStatus(organizationID, "Mailbox Account Properties", "SERVER_UPDATED");
							
					    }	
					}
					else if(taskName.equalsIgnoreCase("Message Tracking Logs"))
					{
						isTraf=true;
						// Message-tracking servers must also have a non-null UPDATED_MSG_LOG_PATH,
						// and the count uses the same conditions so serverCount matches the rows
						// read below.
						countRs=countStmt.executeQuery("SELECT COUNT(*) FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
						rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
						if(retVal)
							TaskGatheringStatus.updateStatus(organizationID, "Message Tracking Logs", "SERVER_UPDATED");
					}	
			    	else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs"))
					{
			    		// Log-task servers must have a non-null UPDATED_IIS_LOG_PATH. No count
			    		// query runs for these tasks or for the final fallback, so countRs stays
			    		// null.
			    		rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
					}
			    	else
			    		rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
					int i=0;
					// serverCount defaults to 2 and is replaced only when a count query ran and
					// returned a row; only the message-tracking branch reads it.
					long serverCount=2;
					if(countRs!=null&&countRs.next())
						serverCount=countRs.getLong(1);
					
					int totalMailboxCount=0;
					// Each server is added before the stop tests run, so the server that triggers
					// a stop is kept. i counts servers added so far, and totalMailboxCount sums
					// their mailboxes for the Mailbox Account Properties branch.
					while(rs.next()) 
					{ 
						Long serverID = rs.getLong(1); 
						serverIDs.add(serverID); 
						i++;
						 // With 3000 or more mailboxes, servers are added until their combined
						 // non-deleted mailbox count passes 3000. For servers holding 2000, 1500
						 // and 800 mailboxes the total is 2000 after the first and 3500 after the
						 // second, so two servers are kept.
						 if(!retVal&&isMAP)
						 {
							 Criteria criteria = new Criteria(new Column("Mailbox","SERVER_ID"), serverID.toString(),QueryConstants.EQUAL);
							 criteria = criteria.and((new Criteria(Column.getColumn("Mailbox","DELETED"),false,QueryConstants.EQUAL)));
							 int mailboxCount=CommonUtil.getCount("Mailbox",criteria);
							 totalMailboxCount=totalMailboxCount+mailboxCount;
							 if(totalMailboxCount>3000)
								 break;
						 }
						 else if(!retVal && isTraf)
						 {
							 // Stops once more than half the counted servers are taken, using
							 // integer division. With 5 servers 5/2 = 2, so the loop stops after
							 // the third; 4 servers also stop after the third; 1 server gives 0
							 // and stops after the first.
							 if(i>(serverCount/2))
								 break;
						 }
						 else
						 {
							 // Every other task, whatever retVal is, ends after the first row, so
							 // one server is returned when any matches; this covers Mailbox
							 // Content, the log tasks and the fallback query.
							 if(!isMAP && !isTraf && i==1)
								 break;
						 }
					}
			 }
			 else
			 {
					 // dataSources is split on commas and each token parsed with new Long, which
					 // does not trim, so "1, 2" throws NumberFormatException on " 2".
					 // StringTokenizer skips empty tokens, so ",," adds nothing.
					 StringTokenizer dataSourcesArray = new StringTokenizer(dataSources,",");
					 int noOfTokens = dataSourcesArray.countTokens();
					 ArrayList<Long> tempDataSourceIDs = new ArrayList<Long>();
					 for(int i=0;i<noOfTokens;i++) { tempDataSourceIDs.add(new Long(dataSourcesArray.nextToken())); }

					 // Server IDs are used as given, with no check that they exist or are managed.
					 if(dataSourceType.equalsIgnoreCase("servers")){ serverIDs = tempDataSourceIDs; }
					 else 
					 {
						String sqlQuery= null;
						// For group selections a query prefix ending in "= " is chosen by task
						// name and each group ID is appended to it. Mailbox Permission and Mailbox
						// Account Properties use the role-2 test; Mailbox Content is not listed
						// here and gets the generic managed-only query.
						if(dataSourceType.equalsIgnoreCase("administrativegroups"))
						{
							if(taskName.equalsIgnoreCase("Mailbox Permission")|| taskName.equalsIgnoreCase("Mailbox Account Properties")){
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ");
							}
							else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs") )
							{
								// Log-task servers here must also have a non-null
								// UPDATED_IIS_LOG_PATH, alongside the same role tests as the
								// listing queries.
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ");
							}
							else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ");
							}
							else{
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ");
							}
						}
						else if(dataSourceType.equalsIgnoreCase("routinggroups")) 
						{
							// Routing-group selections follow the same task rules, joining Servers
							// to RoutingGroups on ROUTE_ID instead.
							if(taskName.equalsIgnoreCase("Mailbox Permission")|| taskName.equalsIgnoreCase("Mailbox Account Properties")){
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ");
							}
							else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")){
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ");
							}
							else if(taskName.equalsIgnoreCase("Message Tracking Logs")){
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ");
							}
							else{
								sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ");
							}
						}
						// One query runs per selected group, in input order, and results are
						// appended, so the list follows group order.
						for(int j=0;j<tempDataSourceIDs.size();j++) 
						{
							 // Under JDBC, re-executing stmt closes its previous ResultSet; each
							 // one is fully read before the next ID is queried.
							 rs = stmt.executeQuery(sqlQuery+tempDataSourceIDs.get(j));
							 while(rs.next()){  serverIDs.add(rs.getLong(1)); }
						}
					 }
				}
		  }
		  catch(Exception e){ throw e; }
		  finally
		  {
			  // safeClose releases the main result set, statement and connection; the count result
			  // set and statement are closed separately, each in its own try so a failure closing
			  // one still lets the other close, and such a failure is only printed.
			  DBUtil.safeClose(rs,stmt,conn);
			  try
			  {
				  if(countRs!=null)
					  countRs.close();
			  }
			  catch(Exception e)
			  {
				  countRs=null;
				  e.printStackTrace();
			  }
			  try
			  {
				  if(countStmt!=null)
					  countStmt.close();
			  }
			  catch(Exception e)
			  {
				  countStmt=null;
				  e.printStackTrace();
			  }
			  
		  }
		  
		  ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" serverIDs : "+serverIDs);
		  ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourceServerIDs Method End...");
		  
		  return serverIDs; 
	 }
	 
	 /**
	  * Maps each server ID to the IDs of the selected sources on it. With an empty dataSources
	  * string every managed server of the organization is mapped to all mailbox IDs whose
	  * SERVER_ID matches it; with a list, mailboxes, mailbox stores and organizational units are
	  * resolved to their servers, and any other dataSourceType returns an empty map.
	  */
	 public static HashMap<Long,ArrayList<Long>> getServerSourcesMap(Long organizationID,String dataSourceType,String dataSources) throws Exception
	 {
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getServerSourcesMap Method Begin...");
		  
		 Connection conn = null;
		 Statement stmt = null;
		 ResultSet rs = null;
		 ArrayList<Long> serverIDs = new ArrayList<Long>();
		 HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
		 QueryGenerator querygenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		 try
		 {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			
			if(dataSources.equals(""))
			{
				rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
				// All server IDs are read into a list first, because the loop below reuses stmt
				// and each new execution closes the previous result set.
				while(rs.next()) {  serverIDs.add(rs.getLong(1)); }

				for(int i=0;i<serverIDs.size();i++) 
				{
					  rs = stmt.executeQuery("SELECT MAILBOX_ID FROM Mailbox WHERE SERVER_ID="+serverIDs.get(i));
					  ArrayList<Long> mailboxIDs = new ArrayList<Long>();
					  while(rs.next()){ mailboxIDs.add(rs.getLong(1)); }

					  // A server with no mailboxes still gets an entry with an empty list.
					  serverSourcesMap.put(serverIDs.get(i),mailboxIDs);
				}
			}
			else
			{
					 // Each token is parsed with new Long before any query runs, so a non-numeric
					 // token throws NumberFormatException before the raw dataSources text is
					 // placed in an IN list below.
					 StringTokenizer selectedObjectIDsString = new StringTokenizer(dataSources,",");
					 ArrayList<Long> selectedObjectIDs = new ArrayList<Long>();
					 int noOfTokens = selectedObjectIDsString.countTokens();
					 for(int i=0;i<noOfTokens;i++){ selectedObjectIDs.add(new Long(selectedObjectIDsString.nextToken())); }

					 if(dataSourceType.equalsIgnoreCase("mailboxes") || dataSourceType.equalsIgnoreCase("mailboxstores") || dataSourceType.equalsIgnoreCase("organizationalunits")) 
					 {
						// Mailboxes map straight to their SERVER_ID, and stores are kept only on
						// managed servers. An organizational unit is linked to every mailbox whose
						// CANONICAL_NAME starts with the unit's canonical name, built as LIKE with
						// '%' appended, so a unit "corp/sales" matches a mailbox
						// "corp/sales/user1" and yields that mailbox's server.
						if(dataSourceType.equalsIgnoreCase("mailboxes")) { rs = stmt.executeQuery("SELECT SERVER_ID, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN("+dataSources+")"); }
						else if(dataSourceType.equalsIgnoreCase("mailboxstores")) { rs = stmt.executeQuery("SELECT Servers.SERVER_ID,PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND (PrivateStores.PRIVATE_STORE_ID IN("+dataSources+"))"); }
						else { rs = stmt.executeQuery("SELECT Mailbox.SERVER_ID, OrganizationalUnits.OU_ID FROM OrganizationalUnits INNER JOIN Mailbox ON (Mailbox.CANONICAL_NAME "+querygenerator.getLikeString()+" ("+querygenerator.concat("OrganizationalUnits.CANONICAL_NAME", "'%'")+")) INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND (OrganizationalUnits.OU_ID IN("+dataSources+"))"); }
						
						Long serverID,sourceID;
						ArrayList<Long> tempSourceIDs = null;
						while(rs.next())
						{
							serverID = rs.getLong(1);
							sourceID = rs.getLong(2);
							if(serverSourcesMap.containsKey(serverID))
							{
								tempSourceIDs = serverSourcesMap.get(serverID);
								// The contains test skips repeats, which arise for organizational
								// units because one unit matching many mailboxes on a server
								// returns one row per mailbox. Rows (7,3), (7,3), (8,3) give 7
								// mapped to [3] and 8 mapped to [3].
								if(!tempSourceIDs.contains(sourceID)){ tempSourceIDs.add(sourceID); serverSourcesMap.put(serverID,tempSourceIDs); }
							}
							else
							{
								tempSourceIDs = new ArrayList<Long>();
								tempSourceIDs.add(sourceID); serverSourcesMap.put(serverID,tempSourceIDs);
							}
						}
					 }
			}
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
		  
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" serverSourcesMap : "+serverSourcesMap);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getServerSourcesMap Method End...");
	 
		 return serverSourcesMap;
	 }
	 
	 /**
	  * Returns every PUBLIC_FOLDER_ID row of the organization when dataSources is empty, with no
	  * DELETED or path filter, unlike the listing queries; otherwise returns the comma-separated
	  * IDs as given.
	  */
	 public static ArrayList<Long> getPublicFolderIDs(Long organizationID,String dataSourceType,String dataSources) throws Exception
	 {
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getPublicFolderIDs Method Begin...");

		 Connection conn = RelationalAPI.getInstance().getConnection();
		 Statement stmt = conn.createStatement();
		 ResultSet rs = null;
		 ArrayList<Long> publicFolderSourceIDs = new ArrayList<Long>();
	 
		 try
		 {
			 if(dataSources.equals(""))
			 {
				rs = stmt.executeQuery("SELECT PUBLIC_FOLDER_ID FROM PublicFolderProperties WHERE ORG_ID="+organizationID.toString());
				while(rs.next()){ publicFolderSourceIDs.add(rs.getLong(1)); }
			 }
			 else
			 {
					 StringTokenizer dataSourcesString = new StringTokenizer(dataSources,",");
					 int noOfTokens = dataSourcesString.countTokens();
					 // Tokens are parsed with new Long, so spaces or non-numeric text throw
					 // NumberFormatException; the list keeps duplicates and input order.
					 for(int i=0;i<noOfTokens;i++) { publicFolderSourceIDs.add(new Long(dataSourcesString.nextToken())); }
			 }
		 }
		 catch(Exception e){ throw e; }
		 finally{ DBUtil.safeClose(rs,stmt,conn); }
			
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" publicFolderSourceIDs : "+publicFolderSourceIDs);
		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getPublicFolderIDs Method End...");
		 return publicFolderSourceIDs;
	 }
	 
	 /**
	  * Used to fetch the credentials associated with scheduled task
	  * from the corresponding credential table
	  * @param scheduleID - Long
	  * @return credentialsMap - Hashtable<String, String>
	  * @throws Exception
	  */
	 public static Hashtable<String, String> getCredentialsMap(Long scheduleID) throws Exception
	 {
			Hashtable<String, String> credentialsMap = new Hashtable<String, String>();
			// CREDENTIALS is the base table and is joined to ScheduleInfo on CREDENTIAL_ID so the
			// schedule ID can select its credential row.
			Table baseTable = Table.getTable("CREDENTIALS");
			Table joinTable = Table.getTable("ScheduleInfo");

			SelectQuery query = new SelectQueryImpl(baseTable);
			// A null table with "*" selects every column.
			query.addSelectColumn(Column.getColumn(null,"*"));
			Join join = new Join(baseTable,joinTable,new String[]{"CREDENTIAL_ID"},new String[]{"CREDENTIAL_ID"},Join.INNER_JOIN);
			query.addJoin(join);
			Criteria c = new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"),scheduleID,QueryConstants.EQUAL);
			query.setCriteria(c);

			// Only the first CREDENTIALS row is used; with no linked credential r is null and the
			// map is returned empty.
			Row r = CommonUtil.getPersistence().get(query).getFirstRow("CREDENTIALS");

			if(r != null)
			{
				// Each put is guarded because Hashtable rejects null values with
				// NullPointerException. A password is stored only together with a user name, while
				// domainName is stored whenever present.
				if(r.get("USER_NAME")!=null)
				{
					credentialsMap.put("userName",(String)r.get("USER_NAME"));
					if(r.get("PASSWORD")!=null)
						credentialsMap.put("password",(String)r.get("PASSWORD"));
				}
				if(r.get("DOMAIN_NAME")!=null)
					credentialsMap.put("domainName",(String)r.get("DOMAIN_NAME"));
			}	
			
			return credentialsMap;
	 }
	 
	 /**
	  * Used to form a Comma separated String with the given items
	  * @param serverIDs - ArrayList<Long>
	  * @return dataSources - String
	  * @throws Exception
	  */
	 public static String convertToCommaSeparatedString(ArrayList<Long> serverIDs) throws Exception
	 {
		// Builds the comma-separated form the other methods tokenize: [5, 9, 12] gives "5,9,12", a
		// single ID gives "5", and an empty list gives "". A null list throws
		// NullPointerException.
		String dataSources = "";
		for(int i=0;i<serverIDs.size();i++)
		{
			// The comma goes before every element but the first, so there is no leading or
			// trailing separator.
			if(i>0){ dataSources = dataSources+","+serverIDs.get(i); }
			else{ dataSources = dataSources+serverIDs.get(i); }
		}
		return dataSources;
	 }
	 
	 
	 /**	
	  *  This method used to check the status of each server 
	  *  in an organization , and to determine whether to throw an error or not.
	  *	@param organizationID - Long
	  *	@param selectedTaskName - String
	  *	@param dataSource - String
	  *	@param searchPattern - String
	  *	@param serverFilter - String
	  *	@param mailboxStoreFilter - String
	  *	@return status - String
	  * @throws Exception
	  */
	 public static String getErrorMessage(Long organizationID,String selectedTaskName,String dataSource,String searchPattern,String serverFilter,String mailboxStoreFilter) throws Exception
	 {
			// flag stays 1 until a managed server is seen, and i counts the non-managed servers
			// read before that.
			int flag = 1;
			String status = "";
			Connection conn = null;
			Statement stmt = null;
			String sqlQuery = null;
			StringBuffer sqlQueryBuffer = null;
			ResultSet rs = null;
			int i=0;
			
			try
			{
					
				conn = RelationalAPI.getInstance().getConnection();
				stmt = conn.createStatement();
				sqlQuery = new String();
				sqlQueryBuffer = new StringBuffer(); 
				
			// Only the three mailbox tasks check server status; every other task returns "Managed"
			// without a query.
			if(selectedTaskName.equalsIgnoreCase("Mailbox Content")  || selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") || selectedTaskName.equalsIgnoreCase("Mailbox Permission")) 
			{
				// Selects the organization's mailbox-capable, non-deleted servers with a nonzero
				// MAILBOX_COUNT and no STATUS condition, because STATUS is what the loop inspects.
				sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.STATUS FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND  Servers.MAILBOX_COUNT != 0 AND Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" AND Organizations.ORG_ID="+organizationID.toString()); 
				
				sqlQuery = sqlQueryBuffer.toString();
				
				
				rs = stmt.executeQuery(sqlQuery);
				
				while(rs.next())
				{
					status = rs.getString(2);
					
					if(status.equalsIgnoreCase("Managed"))
					{
						flag=0;
						break;
					}
					i++;
				}
				
				// "UnManaged" results only when at least one server matched and none is managed.
				// Statuses UnManaged, UnManaged give i = 2 and flag 1, so "UnManaged"; UnManaged
				// then Managed stops with flag 0, so "Managed"; no rows give i = 0, also
				// "Managed".
				if(flag == 1 && i > 0)
				{
					status="UnManaged";
				}
				else
				{
					status="Managed";
				}
			}
			else 
			{
				status="Managed";
			}
			
			}
			catch(Exception e){ throw e; }
			finally{ DBUtil.safeClose(rs,stmt,conn); }
			
			return status;
			
	 }

	 /**
	  * Pages servers, administrative groups or routing groups with the same filters, sort mapping
	  * and getLimitQuery call as getDataSources, but returns a JSONArray of objects with "Id" and
	  * "name" keys. The canonical name is still selected so it can serve as the sort column, yet
	  * it is not copied into the result. In the servers branch only Mailbox Account Properties and
	  * Mailbox Permission match among the mailbox tasks.
	  */
	 public static JSONArray getDataSourcesEmber(Long organizationID,String selectedTaskName,String dataSource,String searchPattern,Integer fromIndex,Integer range,String sortorder, String sortcolumn,String serverAdminStatusCri, String scheduledServersCri) throws Exception
	 	{
	 		ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesEmber Method Begin...");
	 		 
	 		 JSONArray objNames  =  new JSONArray();
	 		 Connection conn = null;
	 		 Statement stmt = null;
	 		 String sqlQuery = null;
	 		 StringBuffer sqlQueryBuffer = null;
	 		 ResultSet rs = null;
	 		 QueryGenerator querygenerator  =  QueryGeneratorFactory.getInstance().getQueryGenerator();
	 		 try
	 		 {
	 			conn = RelationalAPI.getInstance().getConnection();
	 			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
	 			sqlQuery = new String();
	 			sqlQueryBuffer = new StringBuffer();
	 		
	 			if(dataSource.equalsIgnoreCase("servers"))
	 			{
	 				if(selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") || selectedTaskName.equalsIgnoreCase("Mailbox Permission"))
	 				{
	 					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
	 				}
	 				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs"))
	 				{
	 					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" )  AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
	 				}
	 				else if(selectedTaskName.equalsIgnoreCase("OWA Logs") || selectedTaskName.equalsIgnoreCase("Failed OWA Logs"))
	 				{
	 					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+serverAdminStatusCri);
	 				}	
	 				if(searchPattern != null && !searchPattern.equals(""))
	 				{
	 					sqlQueryBuffer.append(" AND ");
	 					sqlQueryBuffer.append(querygenerator.search("Servers.SERVER_NAME",searchPattern));
	 				}
	 				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "SERVER_FLAT_NAME" : "CANONICAL_NAME";
	 			}
	 			else if(dataSource.equalsIgnoreCase("administrativegroups"))
	 			{
	 				sqlQueryBuffer  =  new StringBuffer("SELECT AdministrativeGroups.ADMIN_ID, AdministrativeGroups.ADMIN_NAME, AdministrativeGroups.CANONICAL_NAME FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
	 				if(searchPattern != null && !searchPattern.equals(""))
	 				{
	 					sqlQueryBuffer.append(" AND ");
	 					sqlQueryBuffer.append(querygenerator.search("AdministrativeGroups.ADMIN_NAME",searchPattern));
	 				}
	 				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "ADMIN_NAME" : "CANONICAL_NAME";
	 			}
	 			else if(dataSource.equalsIgnoreCase("routinggroups"))
	 			{
	 				sqlQueryBuffer = new StringBuffer("SELECT RoutingGroups.ROUTE_ID, RoutingGroups.ROUTE_NAME, RoutingGroups.CANONICAL_NAME FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
	 				if(searchPattern != null && !searchPattern.equals(""))	
	 				{
	 					sqlQueryBuffer.append(" AND ");
	 					sqlQueryBuffer.append(querygenerator.search("RoutingGroups.ROUTE_NAME",searchPattern));
	 				}
	 				sortcolumn  =  sortcolumn.equalsIgnoreCase("name") ? "ROUTE_NAME" : "CANONICAL_NAME";
	 			}
	 			sqlQuery = "("+sqlQueryBuffer.toString()+")";
	 			ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : SQL Query To Fetch The Data Sources - "+sqlQuery);
	 			sortorder = sortorder.equalsIgnoreCase("D") ? "DESC" : "ASC";
	 			Map<String, Object> addionalSQLPropsMap = new HashMap<String, Object>();
	 			addionalSQLPropsMap.put("sortColumn", sortcolumn);
	 			addionalSQLPropsMap.put("sortOrder", sortorder);
	 			addionalSQLPropsMap.put("startIndex", fromIndex.intValue());
	 			addionalSQLPropsMap.put("noOfObjects", range.intValue());
	 			QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
				String constructedSQL = queryGenerator.getLimitQuery(sqlQuery, addionalSQLPropsMap);
				rs = stmt.executeQuery(constructedSQL);

				// Each row becomes an object such as Id 12 with name "srv01", appended in the
				// order the paged query returns.
				while(rs.next()){
					JSONObject objectMap = new JSONObject();
					objectMap.put("Id",rs.getLong(1));
					objectMap.put("name",rs.getString(2));
					objNames.put(objectMap);	
					}
	 			
	 			int count = objNames.length();
				ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSources : Data Sources Count - "+count);
	 			
	 		 }
	 		 catch(Exception e){ throw e; }
	 		 finally{ DBUtil.safeClose(rs,stmt,conn); }
	 		 
	 		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" objNames : "+objNames);
	 		 ScheduleHandler.logger.log(Level.CONFIG,Thread.currentThread()+" getDataSourcesEmber Method End...");
	 		 
	 		 return objNames;	
	 	}

}
