/*
 * Static helpers for the scheduler that work out which directory objects a scheduled task acts on.
 * getDataSources and getDataSourcesEmber pick a fixed SQL text by data source type and task name,
 * and may add a LIKE filter through changeSearchstring, which records the search value in a JSON
 * parameter table under the column's name. They then wrap the query in parentheses, let the query
 * generator add sorting and paging, and run it through QueryUtil. getDataSourceServerIDs,
 * getServerSourcesMap and getPublicFolderIDs take a comma-separated ID string, where an empty
 * string means nothing was selected, and turn it into server IDs, a server-to-source map or public
 * folder IDs. convertToCommaSeparatedString builds that same string from a list. The class has no
 * fields, and each JDBC method opens its own connection from RelationalAPI and releases it in
 * finally.
 */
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
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.gathering.TaskGatheringStatus;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.sql.QueryUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
 * The class has no fields, so calls share no state; every method keeps its working data in locals
 * and can be called in any order.
 */
public class ScheduleDataSources 
{
		/**
		 * Looks up the Organizations row whose ORG_ID matches through the Persistence layer. It
		 * returns an empty string instead of null both when no row exists and when ORG_NAME is
		 * null, so callers can concatenate or compare the result without a null check.
		 */
		public static String getOrganizationName(Long organizationID) throws Exception
		{
			String organizationName = "";
			Persistence persistence	  = CommonUtil.getPersistence();
			
			DataObject organizationDataObject =  persistence.get("Organizations", new Criteria(Column.getColumn("Organizations", "ORG_ID"), organizationID, QueryConstants.EQUAL));
			// getFirstRow gives null when the criteria matched nothing, and the check below
			// handles that case.
			Row organizationsRow = organizationDataObject.getFirstRow("Organizations");
			
			if(organizationsRow != null)
			{
				organizationName = (String)organizationsRow.get("ORG_NAME");

				if(organizationName == null)
					organizationName = "";
			}
			return organizationName;
		}
	/**
	 * <code>getDataSources</code> returns the data sources. 
	 * @param organizationID Organization ID.
	 * @param selectedTaskName Name of the selected task.
	 * @param dataSource Type of the data source.
	 * @param searchPattern Search Pattern.
	 * @param fromIndex From Index.
	 * @param range Range.
	 * @param serverFilter Search Server ID.
	 * @param mailboxStoreFilter Search Private Store ID.
	 * @param sortorder Sort Order.
	 * @param sortcolumn Sort Column.
	 * @param serverAdminStatusCri Server Admin Status Criteria.
	 * @param scheduledServersCri Server Criteria.
	 * @return Map Data Sources Map.
	 */ 
			
	public static Map getDataSources (Long organizationID, String selectedTaskName, String dataSource, String searchPattern, Integer fromIndex, 
				Integer range, String serverFilter, String mailboxStoreFilter, String sortorder, String sortcolumn, String serverAdminStatusCri, String scheduledServersCri) throws Exception
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSources Method Begin...");

		Connection conn             = null;
		Statement stmt              = null;
		String sqlQuery             = null;
		StringBuffer sqlQueryBuffer = null;
		Map objectMap               = null;
		ResultSet rs                = null;
		// This generator is only used to supply the dialect's LIKE keyword in the public folders
		// branch; a second instance is fetched later for the paging query.
		QueryGenerator querygenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		// Collects the search value, if any, keyed by column name. changeSearchstring fills it,
		// and it is later sent to QueryUtil as a JSON string alongside the SQL that carries the
		// matching $$column$$ marker.
		JSONObject parameterizedTable = new JSONObject();
		try
		{
			conn										 = RelationalAPI.getInstance().getConnection();
			// A scrollable, updatable statement is created here and passed to
			// QueryUtil.executeQuery rather than used directly.
			stmt                                         = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
            sqlQuery                                     = new String();
            sqlQueryBuffer                               = new StringBuffer();
		
			// dataSource, sortcolumn and sortorder are dereferenced without null checks, so all
			// three must be non-null. If dataSource matches none of the branches, the buffer stays
			// empty from the line above and the query wrapped later is just "()".
			if(dataSource.equalsIgnoreCase("mailboxes")) // To get the Data Sources of Type Mailboxes.
			{
				// Lists only mailboxes on servers whose STATUS is 'Managed' that are themselves
				// managed and not deleted. One RECIPIENT_TYPE_DETAILS value is excluded while NULL
				// values are kept. serverAdminStatusCri is appended verbatim right after the
				// ORG_ID test, so it must be empty or a fragment that continues the WHERE clause,
				// such as one starting with " AND".
				sqlQueryBuffer = new StringBuffer("SELECT Mailbox.MAILBOX_ID, Mailbox.MAILBOX_DISPLAY_NAME, Mailbox.CANONICAL_NAME FROM Mailbox INNER JOIN PrivateStores ON Mailbox.PRIVATE_STORE_ID = PrivateStores.PRIVATE_STORE_ID INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Mailbox.MANAGED = "+DBUtil.getDBBooleanValue("true")+" AND Mailbox.DELETED = "+DBUtil.getDBBooleanValue("false")+" AND (Mailbox.RECIPIENT_TYPE_DETAILS != 549755813888 or Mailbox.RECIPIENT_TYPE_DETAILS is null) AND Organizations.ORG_ID="+organizationID+""+serverAdminStatusCri); //No I18N

				if(serverFilter != null && !serverFilter.equals("")) // To set the server filter.
				{
					// Long.parseLong throws NumberFormatException for a non-numeric filter. The
					// store filter nested below is applied only when a server filter is also
					// present, so a store filter on its own is ignored.
					sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.SERVER_ID="+Long.parseLong(serverFilter));

					if((mailboxStoreFilter != null) && !mailboxStoreFilter.equals("")) // To set the mailbox store filter.
						sqlQueryBuffer = sqlQueryBuffer.append(" AND Mailbox.PRIVATE_STORE_ID="+Long.parseLong(mailboxStoreFilter));
				}
				if(searchPattern != null && !searchPattern.equals("")) 
				{
					// Adds " AND <column> LIKE ..." to the end of the buffer. It must come after
					// every other WHERE condition because it appends rather than inserts.
					changeSearchstring(sqlQueryBuffer,"Mailbox.MAILBOX_DISPLAY_NAME",searchPattern,parameterizedTable);
				}
				// Any sort column other than "name" (case-insensitive) falls back to the canonical
				// name column. The names are given without a table prefix because they are used to
				// sort the wrapped query.
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"MAILBOX_DISPLAY_NAME":"CANONICAL_NAME";
			}
			
			else if(dataSource.equalsIgnoreCase("organizationalunits")) // To get the Data Sources of Type OrganizationUnits.
			{
				// Organizational units are filtered only by ORG_ID; there is no managed or deleted
				// test here.
				sqlQueryBuffer = new StringBuffer("SELECT OU_ID, NAME, CANONICAL_NAME FROM OrganizationalUnits  WHERE ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals("")) 
				{
					changeSearchstring(sqlQueryBuffer,"NAME",searchPattern,parameterizedTable);
				}
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"NAME":"CANONICAL_NAME";
			}

			else if(dataSource.equalsIgnoreCase("mailboxstores"))  // To get the Data Sources of Type PrivateStores.
			{
				// Only stores on managed servers are listed, and the same caller-supplied
				// serverAdminStatusCri fragment is appended as in the mailboxes branch.
				sqlQueryBuffer = new StringBuffer("SELECT PrivateStores.PRIVATE_STORE_ID, PrivateStores.PRIVATE_STORE_NAME, PrivateStores.CANONICAL_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID+""+serverAdminStatusCri);
				if(searchPattern != null && !searchPattern.equals(""))
				{
					changeSearchstring(sqlQueryBuffer,"PrivateStores.PRIVATE_STORE_NAME",searchPattern,parameterizedTable);
				}
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"PRIVATE_STORE_NAME":"CANONICAL_NAME";
			}
			
			else if(dataSource.equalsIgnoreCase("publicfolders"))  // To get the Data Sources of Type Pulic Folders.
			{
				// Drops deleted folders and any path under NON_IPM_SUBTREE, written with either a
				// forward slash or a backslash. The Java literal with four backslashes puts two
				// backslash characters into the SQL text. The LIKE keyword comes from the
				// dialect's query generator.
				sqlQueryBuffer = new StringBuffer("SELECT PUBLIC_FOLDER_ID, FOLDER_NAME, FOLDER_PATH FROM PublicFolderProperties WHERE (DELETED="+DBUtil.getDBBooleanValue("false")+") AND (FOLDER_PATH NOT "+querygenerator.getLikeString()+" '/NON_IPM_SUBTREE%') AND (FOLDER_PATH NOT "+querygenerator.getLikeString()+" '\\\\NON_IPM_SUBTREE%') AND ORG_ID="+organizationID.toString());
                if(searchPattern != null && !searchPattern.equals("")) 
				{
					changeSearchstring(sqlQueryBuffer,"FOLDER_NAME",searchPattern,parameterizedTable);
				}
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"FOLDER_NAME":"FOLDER_PATH";
			}
			else if(dataSource.equalsIgnoreCase("servers")) // To get the Data Sources of Type Servers.
			{
				// Within the servers type, the task name selects the role filter: SERVER_ROLE 0,
				// or bit 2 set, for the three mailbox tasks. scheduledServersCri sits inside the
				// parentheses next to the DELETED test, so it can extend that condition. A task
				// name matching none of the cases leaves the buffer empty.
				if(selectedTaskName.equalsIgnoreCase("Mailbox Content")   //NO I18N
					|| selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") //NO I18N
					|| selectedTaskName.equalsIgnoreCase("Mailbox Permission")) //NO I18N
						sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+""+serverAdminStatusCri);           //NO I18N
				
				else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs")) //NO I18N
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" )  AND Organizations.ORG_ID="+organizationID.toString()+""+serverAdminStatusCri);           //NO I18N
				
				else if(selectedTaskName.equalsIgnoreCase("OWA Logs") || selectedTaskName.equalsIgnoreCase("Failed OWA Logs")) //No I18N
				{
					// OWA tasks accept role 0 or 1, bit 4 on a server whose version does not start
					// with "15.", or a role that has every bit of 16385 set.
					sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+""+serverAdminStatusCri);     //NO I18N
				}

				if(searchPattern != null && !searchPattern.equals("")) 
				{
					// The search runs on SERVER_NAME, while the listing shows and sorts by
					// SERVER_FLAT_NAME or CANONICAL_NAME.
					changeSearchstring(sqlQueryBuffer,"Servers.SERVER_NAME",searchPattern,parameterizedTable);
				}
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"SERVER_FLAT_NAME":"CANONICAL_NAME";
			}
			
			else if(dataSource.equalsIgnoreCase("administrativegroups")) // To get the Data Sources of Type Administrative Groups.
			{
				// Administrative groups are tied to the organization only through the join on
				// ORG_ID.
				sqlQueryBuffer = new StringBuffer("SELECT AdministrativeGroups.ADMIN_ID, AdministrativeGroups.ADMIN_NAME, AdministrativeGroups.CANONICAL_NAME FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals("")) 
				{
					changeSearchstring(sqlQueryBuffer,"AdministrativeGroups.ADMIN_NAME",searchPattern,parameterizedTable);
				}
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"ADMIN_NAME":"CANONICAL_NAME";
			}

			else if(dataSource.equalsIgnoreCase("routinggroups")) // To get the Data Sources of Type Routing Groups.
			{
				// Routing groups reach the organization through their administrative group, since
				// the join path is RoutingGroups to AdministrativeGroups to Organizations.
				sqlQueryBuffer = new StringBuffer("SELECT RoutingGroups.ROUTE_ID, RoutingGroups.ROUTE_NAME, RoutingGroups.CANONICAL_NAME FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
				if(searchPattern != null && !searchPattern.equals("")) 
				{
					changeSearchstring(sqlQueryBuffer,"RoutingGroups.ROUTE_NAME",searchPattern,parameterizedTable);
				}
				sortcolumn = sortcolumn.equalsIgnoreCase("name")?"ROUTE_NAME":"CANONICAL_NAME";
			}		
			// The parentheses turn the query into a derived table, so getLimitQuery can apply
			// ORDER BY and the page window around it. The page size comes from the sortColumn,
			// sortOrder, startIndex and noOfObjects keys set below.
			sqlQuery = "("+sqlQueryBuffer.toString()+")";
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSources : SQL Query To Fetch The Data Sources - "+sqlQuery);
			// Only "D" (case-insensitive) gives descending order; any other value, including an
			// empty string, sorts ascending.
			sortorder = sortorder.equalsIgnoreCase("D")?"DESC":"ASC";
			Map<String,Object> addionalSQLPropsMap = new HashMap<String,Object>();
			addionalSQLPropsMap.put("sortColumn", sortcolumn);
			addionalSQLPropsMap.put("sortOrder", sortorder);
			// fromIndex and range are unboxed here, so a null in either one throws
			// NullPointerException before the query runs.
			addionalSQLPropsMap.put("startIndex", fromIndex.intValue());
			addionalSQLPropsMap.put("noOfObjects", range.intValue());
			QueryGenerator queryGenerator	= QueryGeneratorFactory.getInstance().getQueryGenerator();
			String constructedSQL = queryGenerator.getLimitQuery(sqlQuery,addionalSQLPropsMap);
			Map<String,String> inputValues = new HashMap<String,String>();
			inputValues.put("parameterizedTable",parameterizedTable.toString());
			// The constructed SQL still contains any $$column$$ marker written by
			// changeSearchstring. The parameter table travels with it in inputValues under the key
			// "parameterizedTable".
			rs = QueryUtil.executeQuery("Report Result ", conn, constructedSQL,inputValues,stmt); //No I18N

			ArrayList<Long> idList      = new ArrayList<Long>();
			ArrayList<String> nameList  = new ArrayList<String>();
			ArrayList<String> dnsList   = new ArrayList<String>();
			// Columns are read by position, so every branch's SELECT must list the ID, then the
			// display name, then the canonical name or path, in that order.
			while(rs.next())
			{
				idList.add(rs.getLong(1));
				nameList.add(rs.getString(2));
				dnsList.add(rs.getString(3));
			}
			// The three lists grow together, one entry per row, so they always have the same size
			// and index i describes the same object in each.
			int count 	   = idList.size();
			Long[] ids     = new Long[count];
			String[] names = new String[count];
			String[] dns   = new String[count];

			// When count is 0 the arrays stay as new zero-length arrays, so the map below always
			// holds arrays and never null.
			if(count > 0)
			{
				ids   = idList.toArray(ids);
				names = nameList.toArray(names);
				dns   = dnsList.toArray(dns);
			}
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSources : Data Sources Count - "+count);
			// The caller reads three parallel arrays: objectIDs[i], objectNames[i] and
			// objectDNs[i] belong to the same row.
			objectMap = new HashMap<String,Object>();
			objectMap.put("objectIDs",ids);
			objectMap.put("objectNames",names);
			objectMap.put("objectDNs",dns);
		}
		catch(Exception exc)
		{
			// The exception is rethrown unchanged. The finally block still closes the result set,
			// statement and connection, and the log lines after the try are skipped.
			throw exc;
		}
		finally
		{
			DBUtil.safeClose(rs, stmt, conn);
		}
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" objectMap : "+objectMap);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSources Method End...");
		return objectMap;
	}

    		
	/**
	 * <code>getDataSourceServerIDs</code> - To get the data source server details. 
	 * @param organizationID Organization ID.
	 * @param taskName Name of the Task.
	 * @param dataSourceType Selected Data Source Type.
	 * @param dataSources Selected Data Sources.
	 * @return ArrayList Data Source Server IDs.
	 */
	@SuppressWarnings("resource")
	public static ArrayList<Long> getDataSourceServerIDs(Long organizationID,String taskName,String dataSourceType, String dataSources) throws Exception 
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourceServerIDs Method Begin...");
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		Connection conn           = null;								
		ResultSet rs        = null;
		ResultSet countRs   = null;
		// retVal becomes true when the organization has fewer than 3000 non-deleted mailboxes. For
		// a small organization it turns off the server trimming in the loop below and lets the
		// gathering status be marked.
		boolean retVal      = false;
		// isTraf marks the message tracking task and isMAP marks the account properties task.
		// Together with retVal they choose which trimming rule the result loop applies.
		boolean isTraf      = false;
		boolean isMAP       = false;
		// The count statement is prepared only by the mailbox-content/account and message-tracking
		// branches. Its result sets serverCount for the half-of-servers rule.
		PreparedStatement countStatement        = null;
		PreparedStatement resultStatement       = null;
        try
        {
			   conn		= RelationalAPI.getInstance().getConnection();
			   // An empty string means no data sources were chosen, so servers are picked from the
			   // whole organization. A null dataSources throws NullPointerException.
			   if (dataSources.equals("")) // No Data Sources, Servers selected
			   {
				 // Counts the organization's non-deleted mailboxes through CommonUtil.getCount.
				 // The ORG_ID is compared using its string form.
				 Criteria crit = new Criteria(Column.getColumn("Mailbox", "ORG_ID"), organizationID.toString(), QueryConstants.EQUAL);
				 crit = crit.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
				 int count = CommonUtil.getCount("Mailbox", crit);
                 // The test is strict: 2999 mailboxes sets retVal, while 3000 or more leaves it
                 // false and trimming applies.
                 if(count<3000)
                     retVal = true;

				// Eligible servers have role 0 or bit 2 set and are managed. They are ordered by
				// SERVER_VERSION ascending, then MAILBOX_COUNT descending, which fixes which
				// servers come first when the loop stops early.
				if (taskName.equalsIgnoreCase("Mailbox Content") || taskName.equalsIgnoreCase("Mailbox Account Properties")) // Account Task or Content Task Selected
				{
					countStatement = conn.prepareStatement("SELECT COUNT(*) FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ?"); //No I18N
					countStatement.setLong(1, organizationID);
					countRs = countStatement.executeQuery();

					resultStatement	= conn.prepareStatement("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ? ORDER BY SERVER_VERSION ASC,MAILBOX_COUNT DESC");         //No I18N
					resultStatement.setLong(1,organizationID);
					rs = resultStatement.executeQuery();
                    // Only the account properties task sets isMAP. For a small organization it
                    // also records the status "SERVER_UPDATED" for that task through
                    // TaskGatheringStatus before any server is read.
                    if(taskName.equalsIgnoreCase("Mailbox Account Properties"))
                    {
                        isMAP = true;
                        if(retVal)
                            TaskGatheringStatus.updateStatus(organizationID,"Mailbox Account Properties","SERVER_UPDATED");     //NO I18N
                    }
				}
				else if(taskName.equalsIgnoreCase("Message Tracking Logs")) //No I18N
				{
                    isTraf = true;
					 // The count query uses the same conditions as the result query below,
					 // including a non-null UPDATED_MSG_LOG_PATH, so serverCount equals the number
					 // of rows the loop can see.
					 countStatement = conn.prepareStatement("SELECT COUNT(*) FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ?"); //No I18N
					 countStatement.setLong(1, organizationID);
					 countRs = countStatement.executeQuery();

					resultStatement	= conn.prepareStatement("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ?");         //No I18N
					resultStatement.setLong(1,organizationID);
					rs = resultStatement.executeQuery();

                    if(retVal)
                        TaskGatheringStatus.updateStatus(organizationID,"Message Tracking Logs","SERVER_UPDATED");     //No I18N
				}
				else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs"))      //No I18N
				{
                 // No count query runs for OWA tasks; only servers with a known IIS log path and
                 // an OWA-capable role are selected.
                 resultStatement	= conn.prepareStatement("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ?");         //No I18N
					resultStatement.setLong(1,organizationID);
					rs = resultStatement.executeQuery();
				}
				else
				{
					// Any other task name takes every managed server of the organization, with no
					// role filter.
					resultStatement	= conn.prepareStatement("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ?");            //No I18N
					resultStatement.setLong(1,organizationID);
					rs = resultStatement.executeQuery();
				}
				int i=0;
				// serverCount stays 2 when no count query ran or it returned no row, as in the OWA
				// and other-task branches.
				long serverCount =2;
				if(countRs !=null && countRs.next())
                { 
					serverCount = countRs.getLong(1);
				}
				int totalMailboxCount =0;
				// Trimming rules, traced by case. Account properties in a large organization adds
				// servers until the running mailbox total passes 3000, and the server that crosses
				// is kept: with counts 1200, 1500 and 800 the total hits 3500 at the third server,
				// so three are kept. Message tracking in a large organization stops once i exceeds
				// serverCount/2 (integer division): with 5 servers, 5/2 is 2, so it stops at i=3
				// and keeps three. Every task other than these two keeps only the first server. In
				// a small organization, account properties and tracking keep all servers.
				while(rs.next())
				{
					 Long serverID = rs.getLong(1);
			         serverIDs.add(serverID);
                     i++;
                     if(!retVal && isMAP)
                     {
                         // Each server's non-deleted mailboxes are counted with a separate query,
                         // which only happens on the large-organization account properties path.
                         Criteria criteria = new Criteria(Column.getColumn("Mailbox", "SERVER_ID"), serverID.toString(), QueryConstants.EQUAL);
				         criteria = criteria.and(new Criteria(Column.getColumn("Mailbox", "DELETED"), false, QueryConstants.EQUAL));
				         int mailboxCount = CommonUtil.getCount("Mailbox", criteria);
                         totalMailboxCount = totalMailboxCount+mailboxCount;

                         if(totalMailboxCount>3000)
                            break;
                     }
                     else if((!retVal && isTraf && (i > (serverCount/2)))  // only the first half of the servers
						   || (!isMAP && !isTraf && i==1))                 // only the first server
                         break;
				}//end of while	
				
			   }// when Servers Selected 
			   else // Data Sources Selected
			   {
				// Tokens are split on commas only. Empty tokens between adjacent commas are
				// skipped by StringTokenizer, and new Long throws NumberFormatException on any
				// token with spaces or other non-digits, such as " 5".
				StringTokenizer dataSourcesArray = new StringTokenizer(dataSources,",");
			    int noOfTokens = dataSourcesArray.countTokens();
				ArrayList<Long> tempDataSourceIDs = new ArrayList<Long>();
				for(int i=0;i<noOfTokens;i++) //No I18N
					tempDataSourceIDs.add(new Long(dataSourcesArray.nextToken()));

                if(dataSourceType.equalsIgnoreCase("servers"))  // Data Source Type is Servers
				{
					// Server IDs are returned exactly as given, with no database check, no
					// managed-status filter and no trimming.
					serverIDs = tempDataSourceIDs;
				}
				else
				{
					String sqlQuery = null;

					// Admin and routing groups are resolved to their managed servers, with the
					// same per-task role and log-path filters used in the organization-wide branch
					// above.
					if(dataSourceType.equalsIgnoreCase("administrativegroups")) // Data Source Type is Administrative Groups
					{
						if(taskName.equalsIgnoreCase("Mailbox Permission") || taskName.equalsIgnoreCase("Mailbox Account Properties")) // Account/Permission Task Selected
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ?");     //No I18N
						else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) //No I18N
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ?");         //No I18N
						else if(taskName.equalsIgnoreCase("Message Tracking Logs")) //No I18N
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ?");           //No I18N

						else
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ?");               //No I18N
					}
					else if(dataSourceType.equalsIgnoreCase("routinggroups")) // Data Source Type is Routing Groups
					{
						if(taskName.equalsIgnoreCase("Mailbox Permission") || taskName.equalsIgnoreCase("Mailbox Account Properties")) // Account/Permission Task Selected
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ?");        //No I18N
						else if(taskName.equalsIgnoreCase("OWA Logs") || taskName.equalsIgnoreCase("Failed OWA Logs")) // OWA Task Selected
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ?");                //No I18N
						else if(taskName.equalsIgnoreCase("Message Tracking Logs")) //No I18N
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ?");              //No I18N
						else
							sqlQuery = new String("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ?");                    //No I18N
					}
						// Runs one query per selected group and appends the servers it finds.
						// Nothing is de-duplicated, so a group ID listed twice adds its servers
						// twice.
						for(int j=0;j<tempDataSourceIDs.size();j++)
						{
							 // Closing the previous statement also closes the result set it
							 // produced, per JDBC, before a new statement takes its place.
							 if(resultStatement != null)
								resultStatement.close();
							 resultStatement=conn.prepareStatement(sqlQuery);
							 resultStatement.setLong(1,tempDataSourceIDs.get(j));
							 rs=resultStatement.executeQuery();
							 while(rs.next())
								serverIDs.add(rs.getLong(1));
						 }
		        }
			}

        }
        catch(Exception exp)
        {
			throw exp;
        }
        finally
        {
			// safeClose covers only the last result set and statement. The count result set and
			// statement are closed separately, and a failure there is printed rather than thrown,
			// so it cannot replace an exception raised in the try.
			DBUtil.safeClose(rs,resultStatement,conn);
			try
			{
				if(countRs != null)
					countRs.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				countRs = null;
			}
			try
			{
				if(countStatement != null)
					countStatement.close();
			}
			catch(Exception ex)
			{
				countStatement =null;
				ex.printStackTrace();
			}
        }
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" serverIDs : "+serverIDs);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourceServerIDs Method End...");
        return serverIDs;								
    }


	/**
	 * <code>getServerSourcesMap</code> - To get the server sources map. 
	 * @param organizationID Organization ID.
	 * @param dataSourceType Selected Data Source Type.
	 * @param dataSources Selected Data Sources.
	 * @return HashMap Server Sources Map.
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	public static  HashMap<Long,ArrayList<Long>> getServerSourcesMap(Long organizationID,String dataSourceType, String dataSources) throws Exception 
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getServerSourcesMap Method Begin...");
        Connection conn                                  = null;
        PreparedStatement preparedStatement              = null;
        ResultSet rs                                     = null;
		ArrayList<Long> serverIDs                        = new ArrayList<Long>();
        // Maps each server ID to the source IDs it hosts; the type of ID in each list depends on
        // the selected data source type.
        HashMap<Long,ArrayList<Long>> serverSourcesMap   = new HashMap<Long, ArrayList<Long>>();
		QueryGenerator querygenerator                    = QueryGeneratorFactory.getInstance().getQueryGenerator(); 
		try
        {
			conn = RelationalAPI.getInstance().getConnection();
			
			// With nothing selected, every managed server of the organization is mapped to all
			// MAILBOX_IDs stored with its SERVER_ID. This lookup has no DELETED filter.
			if (dataSources.equals("")) // No Data Sources, Servers selected
			{
			 preparedStatement = conn.prepareStatement("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = ?"); //No I18N
             preparedStatement.setLong(1,organizationID);
             rs = preparedStatement.executeQuery();
			 while(rs.next())
					serverIDs.add(rs.getLong(1));
			 preparedStatement.close();
			 // One mailbox query runs per server, and each new statement replaces the previous
			 // one. A server with no mailboxes still gets an entry, holding an empty list.
			 for(int i=0;i<serverIDs.size();i++)
			 {
			    preparedStatement.close();
			    preparedStatement = conn.prepareStatement("SELECT MAILBOX_ID FROM Mailbox WHERE SERVER_ID=?");
				preparedStatement.setLong(1,serverIDs.get(i));
				rs = preparedStatement.executeQuery();
				ArrayList<Long> mailboxIDs = new ArrayList<Long>();
				while(rs.next())
					mailboxIDs.add(rs.getLong(1));
				serverSourcesMap.put(serverIDs.get(i), mailboxIDs);
			 }
			}// when Servers Selected 
			else // Data Sources Selected
			{
				// The selected IDs are parsed with the same comma rules as getDataSourceServerIDs,
				// and a non-numeric token throws NumberFormatException.
				StringTokenizer selectedObjectIDsString = new StringTokenizer(dataSources,",");
				ArrayList<Long> selectedObjectIDs		= new ArrayList<Long>();
				int noOfTokens							= selectedObjectIDsString.countTokens();
				for(int i = 0; i < noOfTokens; i++)
				{
					selectedObjectIDs.add(new Long(selectedObjectIDsString.nextToken()));
				}
				// Only these three types produce entries. For any other type, such as servers or
				// groups, the selected IDs are parsed but the returned map is empty.
				if(dataSourceType.equalsIgnoreCase("mailboxes")||dataSourceType.equalsIgnoreCase("mailboxstores")||dataSourceType.equalsIgnoreCase("organizationalunits"))
				{
				   StringBuilder sqlQuery = new StringBuilder();
				   if(dataSourceType.equalsIgnoreCase("mailboxes")) // "Selected Data Source Type is Mailbox
				   {
						sqlQuery.append("SELECT SERVER_ID, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN(");
				   }                                             
				   else if(dataSourceType.equalsIgnoreCase("mailboxstores")) // "Selected Data Source Type is PrivateStores type"
				   {
						// Stores on unmanaged servers are dropped. Each row pairs the hosting
						// server with the store ID, so the map lists store IDs per server.
						sqlQuery.append("SELECT Servers.SERVER_ID,PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND PrivateStores.PRIVATE_STORE_ID IN("); //No I18N
				   }
				   else
				   {
						// A mailbox belongs to an OU when its canonical name starts with the OU's
						// canonical name, built as a LIKE pattern with '%' appended. Mailboxes in
						// nested OUs therefore match too. Each row pairs a server with the OU ID,
						// not the mailbox ID.
						sqlQuery.append("SELECT Mailbox.SERVER_ID, OrganizationalUnits.OU_ID FROM OrganizationalUnits INNER JOIN Mailbox ON (Mailbox.CANONICAL_NAME "+querygenerator.getLikeString()+" ("+querygenerator.concat("OrganizationalUnits.CANONICAL_NAME", "'%'")+")) INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND OrganizationalUnits.OU_ID IN("); //No I18N
				   }
					 // Builds one placeholder per token and then drops the trailing comma. For
					 // example, three IDs give "IN(?,?,?)", and the loop below binds them to
					 // positions 1 to 3.
					 for(int i=0; i < noOfTokens; i++)
					 sqlQuery.append("?,");  //No I18N
					 sqlQuery.deleteCharAt(sqlQuery.length()-1);
					 sqlQuery.append(")"); //No I18N
					 preparedStatement = conn.prepareStatement(sqlQuery.toString());
					 for(int i=0;i<noOfTokens;i++)
					 {
						 long objectId = selectedObjectIDs.get(i);
						 preparedStatement.setLong(i + 1,objectId);
					 }
					 rs=preparedStatement.executeQuery();
					 while(rs.next())
					 {
						 Long serverID = rs.getLong(1);
						 Long sourceID = rs.getLong(2);
						 // Groups rows by server, and contains() skips a source ID already listed.
						 // An OU with many mailboxes on one server therefore appears only once in
						 // that server's list.
						 if(serverSourcesMap.containsKey(serverID))
						 {
							ArrayList<Long> tempSourceIDs = serverSourcesMap.get(serverID);
							if(!tempSourceIDs.contains(sourceID))
							{
								tempSourceIDs.add(sourceID);
								serverSourcesMap.put(serverID, tempSourceIDs);
							}
						 }
						 else
						 {
								ArrayList<Long> tempSourceIDs = new ArrayList<Long>();
								tempSourceIDs.add(sourceID);
								serverSourcesMap.put(serverID, tempSourceIDs);
						 }
					 }	 
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
        {
			DBUtil.safeClose(rs,preparedStatement,conn);
        }
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" serverSourcesMap : "+serverSourcesMap);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getServerSourcesMap Method End...");
		return serverSourcesMap;
	}


	/**
	 * <code>getPublicFolderIDs</code> - To get the public folders. 
	 * @param organizationID Organization ID.
	 * @param dataSourceType Selected Data Source Type.
	 * @param dataSources Selected Data Sources.
	 * @return ArrayList Data Source Public Folders.
	 */
	@SuppressWarnings("resource")
	public static ArrayList<Long> getPublicFolderIDs(Long organizationID,String dataSourceType, String dataSources) throws Exception 
	{
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getPublicFolderIDs Method Begin...");
		// The connection is taken before the try, so it is released in finally even on the
		// selected-IDs path, which never touches the database.
		Connection conn                     = RelationalAPI.getInstance().getConnection();
		ResultSet rs                        = null;
		PreparedStatement preparedStatement = null;
		ArrayList<Long> publicFolderSourceIDs     = new ArrayList<Long>();
        try
        {
			// With nothing selected, every PUBLIC_FOLDER_ID of the organization is returned.
			// Unlike the listing in getDataSources, deleted folders and NON_IPM_SUBTREE paths are
			// not filtered out.
			if(dataSources.equals("")) // No Data Sources are selected.
			{
			     preparedStatement = conn.prepareStatement("SELECT PUBLIC_FOLDER_ID FROM PublicFolderProperties WHERE ORG_ID= ?"); //No I18N
                 preparedStatement.setLong(1, organizationID);
                 rs = preparedStatement.executeQuery();
				 while(rs.next())
					publicFolderSourceIDs.add(rs.getLong(1));
			}
			else // Data Sources Selected
			{
				// Selected folder IDs are parsed from the comma string as given, with no check
				// that they exist or belong to the organization.
				StringTokenizer dataSourcesString = new StringTokenizer(dataSources,",");//No I18N
				int noOfTokens = dataSourcesString.countTokens();
				for(int i=0;i<noOfTokens;i++)  //No I18N
					publicFolderSourceIDs.add(new Long(dataSourcesString.nextToken()));
			}
		}
		catch(Exception exc)
		{
			throw exc;
		}
		finally
        {
			DBUtil.safeClose(rs,preparedStatement,conn);
        }
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" publicFolderSourceIDs : "+publicFolderSourceIDs);
		ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getPublicFolderIDs Method End...");
		return publicFolderSourceIDs;
	}

	/**
	 * <code>getCredentialsMap</code> - To get the credentials map for the selected schedule.
	 * @param scheduleID Selected Schedule ID.
	 * @return Hashtable Credentials Map.
	 */
	public static Hashtable<String,String> getCredentialsMap(Long scheduleID) throws Exception
	{
		// Returns an empty map when the schedule has no linked credential. Hashtable rejects null
		// values, so PASSWORD must be non-null whenever USER_NAME is set, and DOMAIN_NAME must be
		// non-null whenever a row exists.
		Hashtable<String,String> credentialsMap	= new Hashtable<String,String>();
		Table baseTable					= Table.getTable("CREDENTIALS"); //No I18N
		Table joinTable					= Table.getTable("ScheduleInfo"); //No I18N
		SelectQuery query				= new SelectQueryImpl(baseTable);
		// A column with no table and the name "*" selects all columns, so the CREDENTIALS row
		// carries every field read below.
		query.addSelectColumn(Column.getColumn(null,"*"));
		// Inner join on CREDENTIAL_ID, so the schedule filter below reaches the credential through
		// ScheduleInfo. Only the first matching CREDENTIALS row is used.
		Join join 						= new Join(baseTable, joinTable, new String[]{"CREDENTIAL_ID"},new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN);
		query.addJoin(join);
		Criteria c 						= new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"), scheduleID , QueryConstants.EQUAL);
		query.setCriteria(c);
		Row r 							= CommonUtil.getPersistence().get(query).getFirstRow("CREDENTIALS");
		if(r != null)
		{
			// The user name and password are added as a pair only when a user name exists; the
			// domain is added for any matching row.
			if(r.get("USER_NAME") != null)
			{
				credentialsMap.put("userName", (String)r.get("USER_NAME"));
				credentialsMap.put("password", (String)r.get("PASSWORD"));
			}
			credentialsMap.put("domainName", (String)r.get("DOMAIN_NAME"));
		}
		return credentialsMap;
	}

	/**
	 * <code>convertToCommaSeparatedString</code> - To get the comma separated String from the list of Server Ids.
	 * @param serverIDs Server IDs.
	 * @return String Comma Separated String.
	 */
	public static String convertToCommaSeparatedString(ArrayList<Long> serverIDs) throws Exception 
	{
		 // Writes no separator before the first element and no spaces. For example, [3, 7, 9]
		 // becomes "3,7,9", which the tokenizing methods above read back. An empty list gives "",
		 // which those methods treat as nothing selected.
		 String dataSources="";
		 for(int i=0;i<serverIDs.size();i++)
			{
				 if(i > 0)
					 dataSources = dataSources+","+serverIDs.get(i);
				 else
					 dataSources=dataSources+serverIDs.get(i);
			}

		return dataSources;
	}


	/**
	 * Only the three mailbox tasks are checked; every other task name returns "Managed" without a
	 * query. The result is "UnManaged" only when at least one non-deleted server with mailboxes
	 * exists and none of them has STATUS 'Managed'.
	 */
	public static String getErrorMessage(Long organizationID, String selectedTaskName, String dataSource, String searchPattern, String serverFilter, String mailboxStoreFilter) throws Exception
	{
		// flag starts at 1 and is cleared by the first managed server. i counts the non-managed
		// servers seen before that point.
		int flag                    = 1; 
		String status               = ""; 
		Connection conn             = null;
		Statement stmt              = null;
		String sqlQuery             = null;
		StringBuffer sqlQueryBuffer = null;
		ResultSet rs                = null;
		int i                       = 0;

		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt                                         = conn.createStatement();
            sqlQuery                                     = new String();
            sqlQueryBuffer                               = new StringBuffer();
			if(selectedTaskName.equalsIgnoreCase("Mailbox Content")   //NO I18N
				|| selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") //NO I18N
				|| selectedTaskName.equalsIgnoreCase("Mailbox Permission")) //NO I18N
				sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.STATUS FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND  Servers.MAILBOX_COUNT != 0 AND Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" AND Organizations.ORG_ID="+organizationID.toString()); //NO I18N

			else
				return "Managed";

			sqlQuery = sqlQueryBuffer.toString();
			rs = stmt.executeQuery(sqlQuery);
			// Example: statuses UnManaged, UnManaged give i=2 and flag=1, so the result is
			// "UnManaged". UnManaged, Managed clears flag and returns "Managed". Zero rows leave
			// i=0, which also returns "Managed".
			while(rs.next())
			{
				status = rs.getString(2);
				if(status.equalsIgnoreCase("Managed"))
				{
					flag = 0;
					break;
				}
				else
					i++;
			}
			if(flag == 1 && i > 0)
				return "UnManaged";
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
        {
			DBUtil.safeClose(rs,stmt,conn);
		}
		return "Managed";
	}
	/**
	 * Turns the user's pattern into a LIKE clause. A '*' at either end becomes a '%' wildcard, and
	 * a pattern with no '*' at either end is wrapped as a contains-match. The edge wildcards are
	 * moved into SQL literals and only the core value goes into parameterizedTable. The pattern
	 * must be non-empty, because charAt(0) is read without a check; every caller tests for an
	 * empty pattern first.
	 */
	public static void changeSearchstring(StringBuffer sqlQueryBuffer, String columnName, String searchPattern,JSONObject parameterizedTable) {
        int len = searchPattern.length();
        // Backslash, underscore and percent are escaped first, so a user's literal '%' or '_' is
        // matched as text rather than acting as a wildcard.
        String[] ESCAPE_CHARACTERS              = { "\\", "_", "%" };
        searchPattern = CommonUtil.escapeString(searchPattern,ESCAPE_CHARACTERS);
        // Each '$' becomes "\$". The replacement string needs six backslashes in Java source,
        // since both Java and the regex replacement syntax treat backslash as an escape.
        if(searchPattern.contains("$"))
        searchPattern = searchPattern.replaceAll("\\$", "\\\\\\$");
        // escaping may lengthen the pattern
        len = searchPattern.length();
        // Examples: "abc" becomes "%abc%", "ab*" becomes "ab%", and "*ab" becomes "%ab". A '*' in
        // the middle is left as a literal character.
        if((searchPattern.charAt(0) != '*') && (searchPattern.charAt(len - 1) != '*'))
            searchPattern = '%' + searchPattern + '%';
        else {
          searchPattern = (searchPattern.charAt(0) == '*') ? '%' + searchPattern.substring(1, len) : searchPattern;
          // len is still correct here, because swapping a leading '*' for '%' keeps the length the
          // same. A lone "*" becomes "%" on the line above, and this check then sees '%' and
          // leaves it unchanged.
          searchPattern = (searchPattern.charAt(len - 1) == '*') ? searchPattern.substring(0, len - 1) + '%' : searchPattern;
        }
        String startIndex = "";
        String endIndex = "";
        String escStr = "";
        // Removes the edge wildcards so only the core text is bound. For "%abc%", startIndex and
        // endIndex are both "%" and "abc" is stored. For a lone "%", the stored value is "" and
        // endIndex stays "".
        if(searchPattern.startsWith("%")){
            startIndex = "%";
            searchPattern = searchPattern.substring(1);
        }
        if(searchPattern.endsWith("%")){
            endIndex = "%";
            searchPattern = searchPattern.substring(0,searchPattern.length()-1);
        }
        // Keyed by column name, so a second search on the same column would overwrite the first.
        // The key must equal the $$column$$ marker written below.
        parameterizedTable.put(columnName,searchPattern);
        parameterizedTable.put(columnName+"_type","String"); // NO I18N 
        QueryGeneratorFactory.getInstance().getQueryGenerator();
        sqlQueryBuffer.append(" AND ");
        // The configured database name chooses the concatenation syntax: "mssql" uses '+' between
        // strings, and anything else uses concat().
        String dbServerName     =  PersistenceInitializer.getConfigurationValue("DBName");
        if(dbServerName.equalsIgnoreCase("mssql"))
            sqlQueryBuffer = sqlQueryBuffer.append(columnName+" LIKE ('"+startIndex+"'+$$"+columnName+"$$+'"+endIndex+"')"+escStr);
        else
            sqlQueryBuffer = sqlQueryBuffer.append(columnName+" LIKE concat('"+startIndex+"',$$"+columnName+"$$,'"+endIndex+"')"+escStr);
    }
		/**
		 * JSON variant of getDataSources for the server, administrative group and routing group
		 * types only. It returns {"count": total rows before paging, "list": [{"Id", "name"},
		 * ...]} for the requested page. Other data source types leave the buffer empty.
		 */
		public static JSONObject getDataSourcesEmber (Long organizationID, String selectedTaskName, String dataSource, String searchPattern, Integer fromIndex, 
				Integer range, String sortorder, String sortcolumn, String serverAdminStatusCri, String scheduledServersCri) throws Exception
		{
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesEmber Method Begin...");

			JSONObject result  = new JSONObject();
			JSONArray objNames         = new JSONArray();
			Connection conn             = null;
			Statement stmt              = null;
			String sqlQuery             = null;
		    StringBuffer sqlQueryBuffer = null;
			ResultSet rs                = null;
			QueryGeneratorFactory.getInstance().getQueryGenerator();
			try
			{
				conn										 = RelationalAPI.getInstance().getConnection();
				stmt                                         = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
				sqlQuery                                     = new String();
				JSONObject parameterizedTable = new JSONObject();
				sqlQueryBuffer                               = new StringBuffer();
			
				if(dataSource.equalsIgnoreCase("servers")) // To get the Data Sources of Type Servers.
				{
					// The servers case here covers account properties and permission tasks, but
					// not "Mailbox Content"; the role filter and the caller-supplied fragments are
					// otherwise the same as in getDataSources.
					if(selectedTaskName.equalsIgnoreCase("Mailbox Account Properties") //NO I18N
						|| selectedTaskName.equalsIgnoreCase("Mailbox Permission")) //NO I18N
							sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+""+serverAdminStatusCri);           //NO I18N
					
					else if(selectedTaskName.equalsIgnoreCase("Message Tracking Logs")) //NO I18N
						sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" )  AND Organizations.ORG_ID="+organizationID.toString()+""+serverAdminStatusCri);           //NO I18N
					
					else if(selectedTaskName.equalsIgnoreCase("OWA Logs") || selectedTaskName.equalsIgnoreCase("Failed OWA Logs")) //No I18N
					{
						sqlQueryBuffer = new StringBuffer("SELECT Servers.SERVER_ID, Servers.SERVER_FLAT_NAME, Servers.CANONICAL_NAME FROM Servers INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4 AND Servers.SERVER_VERSION not like '15.%') OR ((Servers.SERVER_ROLE & 16385) = 16385)) AND Servers.STATUS = 'Managed'  AND (Servers.DELETED="+DBUtil.getDBBooleanValue("false")+" "+scheduledServersCri+" ) AND Organizations.ORG_ID="+organizationID.toString()+""+serverAdminStatusCri);     //NO I18N
					}

					if(searchPattern != null && !searchPattern.equals("")) 
					{
						changeSearchstring(sqlQueryBuffer,"Servers.SERVER_NAME",searchPattern,parameterizedTable);
					}
					sortcolumn = sortcolumn.equalsIgnoreCase("name")?"SERVER_FLAT_NAME":"CANONICAL_NAME";
				}
				
				else if(dataSource.equalsIgnoreCase("administrativegroups")) // To get the Data Sources of Type Administrative Groups.
				{
					sqlQueryBuffer = new StringBuffer("SELECT AdministrativeGroups.ADMIN_ID, AdministrativeGroups.ADMIN_NAME, AdministrativeGroups.CANONICAL_NAME FROM AdministrativeGroups INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
					if(searchPattern != null && !searchPattern.equals("")) 
					{
						changeSearchstring(sqlQueryBuffer,"AdministrativeGroups.ADMIN_NAME",searchPattern,parameterizedTable);
					}
					sortcolumn = sortcolumn.equalsIgnoreCase("name")?"ADMIN_NAME":"CANONICAL_NAME";
				}

				else if(dataSource.equalsIgnoreCase("routinggroups")) // To get the Data Sources of Type Routing Groups.
				{
					sqlQueryBuffer = new StringBuffer("SELECT RoutingGroups.ROUTE_ID, RoutingGroups.ROUTE_NAME, RoutingGroups.CANONICAL_NAME FROM RoutingGroups INNER JOIN AdministrativeGroups ON RoutingGroups.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Organizations.ORG_ID="+organizationID.toString());
					if(searchPattern != null && !searchPattern.equals("")) 
					{
						changeSearchstring(sqlQueryBuffer,"RoutingGroups.ROUTE_NAME",searchPattern,parameterizedTable);
					}
					sortcolumn = sortcolumn.equalsIgnoreCase("name")?"ROUTE_NAME":"CANONICAL_NAME";
				}		
				
				// The query is wrapped the same way as in getDataSources, and the same text also
				// serves as the derived table for the count below.
				sqlQuery = "("+sqlQueryBuffer.toString()+")";
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSources : SQL Query To Fetch The Data Sources - "+sqlQuery);
				sortorder = sortorder.equalsIgnoreCase("D")?"DESC":"ASC";
				Map<String,Object> addionalSQLPropsMap = new HashMap<String,Object>();
				addionalSQLPropsMap.put("sortColumn", sortcolumn);
				addionalSQLPropsMap.put("sortOrder", sortorder);
				addionalSQLPropsMap.put("startIndex", fromIndex.intValue());
				addionalSQLPropsMap.put("noOfObjects", range.intValue());
				QueryGenerator queryGenerator	= QueryGeneratorFactory.getInstance().getQueryGenerator();
				String constructedSQL = queryGenerator.getLimitQuery(sqlQuery,addionalSQLPropsMap);
				Map<String,String> inputValues = new HashMap<String,String>();
				inputValues.put("parameterizedTable",parameterizedTable.toString());
				// Counts every matching row without paging, so the count is the total for the
				// pager. The same inputValues are passed so a search marker in the inner query is
				// handled the same way. If the count query returns no row, "count" is left out of
				// the result.
				String countQuery = "select count(*) from"+" "+sqlQuery+ " " + "as temp";
				rs = QueryUtil.executeQuery("Report Result ", conn, countQuery,inputValues,stmt);
				if(rs.next())
                result.put("count",rs.getLong(1));
				// The count result set is closed before the same statement runs the page query.
				rs.close();
				rs = QueryUtil.executeQuery("Report Result ", conn, constructedSQL,inputValues,stmt);

				// Only the ID and display name are copied into each entry; the third selected
				// column is read by no code here.
				while(rs.next())
				{
					JSONObject objectMap = new JSONObject();
					objectMap.put("Id", rs.getLong(1)); 
					objectMap.put("name", rs.getString(2)); 
					objNames.put(objectMap);
				}
				int count 	   = objNames.length();
				ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSources : Data Sources Count - "+count);
			}
			catch(Exception exc)
			{
				throw exc;
			}
			finally
			{
				DBUtil.safeClose(rs, stmt, conn);
			}
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" objNames : "+objNames);
			ScheduleHandler.logger.log(Level.CONFIG, Thread.currentThread()+" getDataSourcesEmber Method End...");
            // "list" is added after the finally block, so it is present whenever the method
            // returns normally, even as an empty array; on an exception nothing is returned.
            result.put("list",objNames);
			return result;
		}
	}
