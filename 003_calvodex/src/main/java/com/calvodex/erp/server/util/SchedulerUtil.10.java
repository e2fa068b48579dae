package com.calvodex.erp.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerUtil 
{
	private static Logger logger= Logger.getLogger("ERPLogger");
	
	/**
	 * Returns the IDs of private stores on managed servers of the organization, optionally
	 * narrowed to one server. Each ID is returned as a string.
	 */
	public static String[] getMailboxStoreIDs ( Long organizationID , Long serverFilter ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreIDs Method Begin...");
		
		Connection conn = null;
		Statement stmt = null;
		String[] mailboxStoreIDs = null;
		
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
		
			String sqlQuery = new String ("SELECT PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID=Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+organizationID.toString());
			
			if ( serverFilter  != null && !serverFilter.toString().equals("") )
				sqlQuery = sqlQuery.concat ( " AND Servers.SERVER_ID="+serverFilter );

			ResultSet rs = stmt.executeQuery( sqlQuery );
			int count = 0 ;
			// Counts the rows by moving to the last one and reading its row number, then rewinds
			// so the loop fills from the first row. No matches give a zero-length array.
			rs.last();
			count = rs.getRow();
			rs.beforeFirst();
			
			mailboxStoreIDs = new String [ count ];
			int i = 0 ;
			while( rs.next() )
				mailboxStoreIDs[i++] = new Long (rs.getLong( 1 )).toString();
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{

			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}		
		logger.log (Level.CONFIG, Thread.currentThread()+" mailboxStoreIDs : "+mailboxStoreIDs );
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreIDs Method End...");	
		return mailboxStoreIDs;
	}
	
	/**
	 * Same query and filter as getMailboxStoreIDs but returns store names. Row order comes from
	 * the database, so the two arrays are not guaranteed to line up.
	 */
	public static String[] getMailboxStoreNames ( Long organizationID , Long serverFilter ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreNames Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		String[] mailboxStoreNames = null;

		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			String sqlQuery = new String ("SELECT PrivateStores.PRIVATE_STORE_NAME FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID=Servers.SERVER_ID INNER JOIN Organizations ON Servers.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID="+organizationID.toString());

			if ( serverFilter  != null && !serverFilter.toString().equals("") )
				sqlQuery = sqlQuery.concat ( " AND Servers.SERVER_ID="+serverFilter );

			ResultSet rs = stmt.executeQuery( sqlQuery );
			int count = 0;
			rs.last();
			count =rs.getRow();
			rs.beforeFirst();
			
			mailboxStoreNames = new String [ count ];
			int i=0;
			while( rs.next() )
				mailboxStoreNames[i++] = rs.getString( 1 );
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{

			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}		
		logger.log (Level.CONFIG, Thread.currentThread()+" mailboxStoreNames : "+mailboxStoreNames );
		logger.log (Level.CONFIG, Thread.currentThread()+" getMailboxStoreNames Method End...");	
		return mailboxStoreNames;
	}
	
	/**
	 * Resolves a schedule's data sources to server IDs. An empty source string picks the first
	 * managed server that suits the task. Otherwise the comma-separated IDs are parsed with new
	 * Long, which throws on non-numeric tokens.
	 */
	public ArrayList<Long> getDataSourceServerIDs( Long organizationID , String taskName , String dataSourceType , String dataSources ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceServerIDs Method Begin...");
		
		ArrayList<Long> serverIDs= new ArrayList<Long> ( );

		Connection conn = null;
		Statement stmt = null;

		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			//Adding ServerID in default case
			if ( dataSources.equals("") )
			{
				ResultSet rs;
				
				if ( taskName.equalsIgnoreCase ( "Mailbox Content" ) || taskName.equalsIgnoreCase ( "Mailbox Account Properties" ) )
					rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 2) = 2)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
	 			else if ( taskName.equalsIgnoreCase("Message Tracking Logs") )
	 				rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_MSG_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR ((Servers.SERVER_ROLE & 32) = 32)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
	 			else if ( taskName.equalsIgnoreCase("OWA Logs") )
				    rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE (Servers.UPDATED_IIS_LOG_PATH IS NOT NULL) AND ((Servers.SERVER_ROLE = 0) OR (Servers.SERVER_ROLE = 1) OR ((Servers.SERVER_ROLE & 4) = 4)) AND Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
				else
					rs = stmt.executeQuery( "SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());
                
				// Only the first matching server is taken
				for ( int i = 0; rs.next(); i++)
				{
					serverIDs.add ( new Long ( rs.getLong ( 1 )));
					if ( i == 0 )
						break;
				}				
			}
			else {
					StringTokenizer dataSourcesArray =  new StringTokenizer ( dataSources ,"," );
					int noOfTokens = dataSourcesArray.countTokens();	
					ArrayList<Long> tempDataSourceIDs = new ArrayList<Long> ();
					for ( int i=0 ; i < noOfTokens ; i++)
						tempDataSourceIDs.add ( new Long ( dataSourcesArray.nextToken ( ) ));

					//Adding ServerID in case of servers
					if ( dataSourceType.equalsIgnoreCase ( "servers" ))
						serverIDs = tempDataSourceIDs;
					else{
						    String sqlQuery = null;
							if ( dataSourceType.equalsIgnoreCase ( "administrativegroups" ) )
								sqlQuery = new String ("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID WHERE Servers.STATUS = 'Managed' AND AdministrativeGroups.ADMIN_ID = ");
							else if ( dataSourceType.equalsIgnoreCase ( "routinggroups" ) )
								sqlQuery = new String ("SELECT Servers.SERVER_ID FROM Servers INNER JOIN RoutingGroups ON Servers.ROUTE_ID = RoutingGroups.ROUTE_ID WHERE Servers.STATUS = 'Managed' AND RoutingGroups.ROUTE_ID = ");

							// Runs one query per group ID and appends the results in token order.
							// Nothing is removed if the same server is reached twice.
							for ( int j=0; j < tempDataSourceIDs.size(); j++)
							{	
								ResultSet rs = stmt.executeQuery( sqlQuery +tempDataSourceIDs.get(j) );
								while(rs.next())
									serverIDs.add ( new Long ( rs.getLong ( 1 )));
							}				
					}
				}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" serverIDs : "+serverIDs );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceServerIDs Method End...");	

	return 	serverIDs;
	}
	
	/**
	 * Maps each server ID to the source IDs that live on it. With no sources given, every managed
	 * server in the organization maps to its mailbox IDs, and a server without mailboxes maps to
	 * an empty list. A type other than the three handled below returns an empty map.
	 */
	public HashMap<Long,ArrayList<Long>> getServerSourcesMap ( Long organizationID , String dataSourceType , String dataSources ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getServerSourcesMap Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		
		ArrayList<Long> serverIDs= new ArrayList<Long> ( );
		HashMap<Long,ArrayList<Long>> serverSourcesMap = new HashMap<Long,ArrayList<Long>>();
		
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			ResultSet rs;
			if ( dataSources.equals("") )
			{
				rs = stmt.executeQuery("SELECT Servers.SERVER_ID FROM Servers INNER JOIN AdministrativeGroups ON Servers.ADMIN_ID = AdministrativeGroups.ADMIN_ID INNER JOIN Organizations ON AdministrativeGroups.ORG_ID = Organizations.ORG_ID WHERE Servers.STATUS = 'Managed' AND Organizations.ORG_ID = "+ organizationID.toString());

				while(rs.next())
					serverIDs.add( new Long ( rs.getLong ( 1 )));
				
				for ( int i=0 ; i < serverIDs.size(); i++ )
				{
					// Re-executing the shared statement closes the previous result set, which is
					// why all server IDs are collected into a list before this loop starts.
					rs = stmt.executeQuery("SELECT MAILBOX_ID FROM Mailbox WHERE SERVER_ID="+serverIDs.get(i) );
					ArrayList<Long> mailboxIDs = new ArrayList<Long>();
					while(rs.next())
						mailboxIDs.add ( new Long ( rs.getLong ( 1 )));
					serverSourcesMap.put(serverIDs.get(i), mailboxIDs);
				}
			}
			else {	
					StringTokenizer selectedObjectIDsString =  new StringTokenizer ( dataSources ,"," );
					ArrayList<Long> selectedObjectIDs = new ArrayList<Long>();
					int noOfTokens = selectedObjectIDsString.countTokens();
					for ( int i=0 ; i < noOfTokens ; i++ )
						selectedObjectIDs.add ( new Long ( selectedObjectIDsString.nextToken ( ) ));

					if ( dataSourceType.equalsIgnoreCase ( "mailboxes" )|| dataSourceType.equalsIgnoreCase ( "mailboxstores" )|| dataSourceType.equalsIgnoreCase ( "organizationalunits" ))
					{
						String dataSourceIDList = toIdList ( dataSources );
						if ( dataSourceType.equalsIgnoreCase ( "mailboxes" ) )
							rs = stmt.executeQuery("SELECT SERVER_ID, MAILBOX_ID FROM Mailbox WHERE MAILBOX_ID IN("+dataSourceIDList+")");
						else if ( dataSourceType.equalsIgnoreCase ( "mailboxstores" ) )
							rs = stmt.executeQuery("SELECT Servers.SERVER_ID,PrivateStores.PRIVATE_STORE_ID FROM PrivateStores INNER JOIN Servers ON PrivateStores.SERVER_ID = Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND (PrivateStores.PRIVATE_STORE_ID IN("+dataSourceIDList+"))");
						else{
							// Matches a mailbox to an organizational unit when the mailbox
							// canonical name starts with the unit's canonical name. The stored
							// source ID is the unit ID, so a unit appears once per server that
							// holds any of its mailboxes.
							rs = stmt.executeQuery("SELECT Mailbox.SERVER_ID, OrganizationalUnits.OU_ID FROM OrganizationalUnits INNER JOIN Mailbox ON (Mailbox.CANONICAL_NAME LIKE CONCAT(OrganizationalUniTS.CANONICAL_NAME,'%')) INNER JOIN Servers ON Mailbox.SERVER_ID=Servers.SERVER_ID WHERE (Servers.STATUS='Managed') AND (OrganizationalUnits.OU_ID IN("+dataSourceIDList+"))" );						}
						
						while ( rs.next() )
						{
							Long serverID = rs.getLong ( 1 );
							Long sourceID = rs.getLong ( 2 );
							if ( serverSourcesMap.containsKey ( serverID ) )
							{
								ArrayList<Long> tempSourceIDs = serverSourcesMap.get(serverID);
								// Keeps each source ID once per server, even when a join returns
								// the same pair several times.
								if ( !tempSourceIDs.contains(sourceID) ) {
									tempSourceIDs.add(sourceID);
									serverSourcesMap.put(serverID, tempSourceIDs);
								}
							}else{
								ArrayList<Long> tempSourceIDs = new ArrayList<Long>();
								tempSourceIDs.add(sourceID);
								serverSourcesMap.put(serverID, tempSourceIDs);
							}
						}
					}
				}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" serverSourcesMap : "+serverSourcesMap );
		logger.log (Level.CONFIG, Thread.currentThread()+" getServerSourcesMap Method End...");	

		return serverSourcesMap;	
	}

	
	/**
	 * With no sources given, returns every public folder ID of the organization. Otherwise the
	 * listed IDs are parsed and returned without any database lookup.
	 */
	public ArrayList<Long> getPublicFolderIDs ( Long organizationID , String dataSourceType , String dataSources )throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getPublicFolderIDs Method Begin...");

		// The connection and statement are opened before the try block, so a failure here
		// propagates before the finally block can run.
		Connection conn = RelationalAPI.getInstance().getConnection();
		Statement stmt = conn.createStatement();

		ArrayList<Long> publicFolderSourceIDs = new ArrayList<Long>();

		try{
			if ( dataSources.equals("") )
			{
				ResultSet rs = stmt.executeQuery("SELECT PUBLIC_FOLDER_ID FROM PublicFolderProperties WHERE ORG_ID="+organizationID.toString());
				while(rs.next())
					publicFolderSourceIDs.add ( new Long (rs.getLong ( 1 )) );
			}
			else {	
					StringTokenizer dataSourcesString =  new StringTokenizer ( dataSources ,"," );

					int noOfTokens = dataSourcesString.countTokens();	
					for ( int i=0 ; i < noOfTokens ; i++)
						publicFolderSourceIDs.add ( new Long ( dataSourcesString.nextToken ( ) ) );
				}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" publicFolderSourceIDs : "+publicFolderSourceIDs );
		logger.log (Level.CONFIG, Thread.currentThread()+" getPublicFolderIDs Method End...");	
		return publicFolderSourceIDs;
	}
	
	/**
	 * Reads only the first DataSources row for the schedule. Returns "" when there is none, and
	 * null when the column itself is null.
	 */
	public String getDataSourceType ( Long scheduleID ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");

		String dataSourceType = "";
		
		Persistence persistence =CommonUtil.getPersistence();
		DataObject dataSourcesDO = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, 0));
		if ( dataSourcesDO.size ( "DataSources" ) > 0 ) {
			Row dataSourcesRow = dataSourcesDO.getFirstRow ( "DataSources" );
			dataSourceType = (String)dataSourcesRow.get("DATA_SOURCE_TYPE");
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" dataSourceType : "+dataSourceType );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourceType Method End...");	

		return dataSourceType;
	}
	
	/**
	 * Same lookup as getDataSourceType but returns the raw DATA_SOURCES string.
	 */
	public String getDataSourcesString ( Long scheduleID ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method Begin...");

		String dataSources = "";

		Persistence persistence =CommonUtil.getPersistence();
		DataObject dataSourcesDO = persistence.get("DataSources", new Criteria(Column.getColumn("DataSources", "SCHEDULE_ID"), scheduleID, 0));
		if ( dataSourcesDO.size ( "DataSources" ) > 0 )	{
			Row dataSourcesRow = dataSourcesDO.getFirstRow ( "DataSources" );
			dataSources = (String)dataSourcesRow.get("DATA_SOURCES");
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" dataSources : "+dataSources );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesString Method End...");	

		return dataSources;
	}

	/**
	 * Builds a comma-joined list of display names for a schedule's sources, e.g. "A,B,C". It stays
	 * empty when there is no row or the type is not recognised. Names follow database order, not
	 * the order of the stored IDs.
	 */
	public String getDataSourcesNamesString ( Long scheduleID ) throws Exception
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method Begin...");

		Connection conn = null;
		Statement stmt = null;
		String dataSourcesNames ="";

		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			ResultSet rs = stmt.executeQuery("SELECT DATA_SOURCES, DATA_SOURCE_TYPE FROM DataSources WHERE SCHEDULE_ID="+scheduleID.toString());

			String dataSourcesType="";
			String dataSourcesString="";

			if ( rs.next() )
			{
				// Both columns are read before the next query runs on the same statement, because
				// that query closes this result set.
				dataSourcesString = toIdList ( rs.getString( 1 ) );
				dataSourcesType = rs.getString( 2 );

				String sqlQuery ="";				
				
				if ( dataSourcesType.equalsIgnoreCase ( "mailboxes" ) )
					sqlQuery = new String ( "SELECT MAILBOX_DISPLAY_NAME FROM Mailbox WHERE MAILBOX_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "publicfolders" ) ) 
					sqlQuery = new String ( "SELECT FOLDER_NAME FROM PublicFolderProperties WHERE PUBLIC_FOLDER_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "mailboxstores" ) )
					sqlQuery = new String ( "SELECT PRIVATE_STORE_NAME FROM PrivateStores WHERE PRIVATE_STORE_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "servers" ) || dataSourcesType.equalsIgnoreCase ( "mailboxservers" ) )
					sqlQuery = new String ( "SELECT SERVER_NAME FROM Servers WHERE SERVER_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "administrativegroups" ) )
					sqlQuery = new String ( "SELECT ADMIN_NAME FROM AdministrativeGroups WHERE ADMIN_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "routinggroups" ) )
					sqlQuery = new String ( "SELECT ROUTE_NAME FROM RoutingGroups WHERE ROUTE_ID IN("+dataSourcesString+")");
				else if ( dataSourcesType.equalsIgnoreCase ( "organizationalunits" ) )
					sqlQuery = new String ( "SELECT NAME FROM OrganizationalUnits  WHERE OU_ID IN("+dataSourcesString+")");

				ResultSet rs1 = null;
				if ( !sqlQuery.equalsIgnoreCase ( "" ) )
					rs1 = stmt.executeQuery( sqlQuery );
				
				if ( rs1 != null )
				{
					// The first name is added without a leading comma and every later one with a
					// comma, so the list has no trailing separator.
					if ( rs1.next() )
						dataSourcesNames += rs1.getString( 1 );

					while ( rs1.next() )
						dataSourcesNames += "," + rs1.getString( 1 );
				}
			}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally{
			if ( stmt != null )
				stmt.close ( );
			if ( conn != null )
				conn.close();
		}
		logger.log (Level.CONFIG, Thread.currentThread()+" dataSourcesNames : "+dataSourcesNames );
		logger.log (Level.CONFIG, Thread.currentThread()+" getDataSourcesNamesString Method End...");	

		return dataSourcesNames;
	}

	/**
	 * Turns a comma-separated ID string into a numeric SQL list. Each token is trimmed and parsed
	 * as a long, so " 12, 7,,3" becomes "12,7,3" because empty tokens are skipped, and a
	 * non-numeric token throws NumberFormatException. A null input gives "NULL", so IN(NULL)
	 * matches no rows. An empty string gives an empty list.
	 */
	private static String toIdList ( String ids )
	{
		if ( ids == null )
			return "NULL";
		StringBuilder idList = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer ( ids, "," );
		while ( tokens.hasMoreTokens() )
		{
			if ( idList.length() > 0 )
				idList.append( "," );
			idList.append( Long.parseLong( tokens.nextToken().trim() ) );
		}
		return idList.toString();
	}
}
