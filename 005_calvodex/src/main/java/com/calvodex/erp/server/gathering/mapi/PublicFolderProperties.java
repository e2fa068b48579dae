/*
 * Refreshes public folder data for one organization in a single run. It clears the organization's
 * replica rows and runs a size listener, then a replica listener when qualifying servers exist,
 * waiting on each by polling. It then writes public folder counts back to OrganizationSummary and
 * Servers. The GMT stamp fixed in the constructor is handed to both listeners and later compared
 * against GATHER_TIMESTAMP to flag PublicFolderProperties rows as DELETED, so gathering must
 * finish before processDeletedPublicFolders runs, the order gatherPublicFolderProps keeps. A
 * dependency problem reported by the size listener surfaces as an exception only after every count
 * has been written.
 */
package com.calvodex.erp.server.gathering.mapi;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.PublicFolderReplicasListener;
import com.calvodex.erp.server.datalisteners.PublicFolderSizeListener;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.DependencyHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds one organization's credentials and a run stamp fixed at construction, so one instance
 * stands for one gathering run.
 */
public class PublicFolderProperties {

	private Long organizationID;
	private String domainName;
	private String userName;
	private String password;
	private String tabName;
	private ArrayList<PublicFolder> publicFolders;
	private String currentDate;
	/**
	 * Formatted as yyyy-MM-dd HH:mm:ss, the pattern Timestamp.valueOf accepts in
	 * processDeletedPublicFolders; a different pattern would make that call throw
	 * IllegalArgumentException.
	 */
	private String currentTimestamp;
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	public PublicFolderProperties(Long organizationID, String domainName, String userName, String password, String tabName) throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - Constructor Begin...");
		
		this.organizationID = organizationID;
		this.domainName = domainName;
		this.userName = userName;
		this.password = password;
		this.tabName = tabName;
		publicFolders = new ArrayList<PublicFolder>();
		
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A zero-offset zone makes the same instant give the same string whatever the host's
		// default zone is.
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		currentTimestamp = dateFormat.format(date);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		currentDate = dateFormat.format(date);
		
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - Constructor End...");
	}

	public void processDeletedPublicFolders() throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - processDeletedPublicFolders Method Begin...");
		
		Persistence persistence = CommonUtil.getPersistence();
		// Sets DELETED on this organization's rows whose GATHER_TIMESTAMP matches criteria code 1
		// against the stamp this run passed to the listeners.
		UpdateQuery updateQuery = new UpdateQueryImpl("PublicFolderProperties");
    	Criteria orgCriteria = new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"), organizationID, 0);
    	Criteria timestampCriteria = new Criteria(Column.getColumn("PublicFolderProperties", "GATHER_TIMESTAMP"), Timestamp.valueOf(currentTimestamp), 1);
    	updateQuery.setCriteria(orgCriteria.and(timestampCriteria));
    	updateQuery.setUpdateColumn("DELETED", new Boolean(true));
    	persistence.update(updateQuery);
		
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - processDeletedPublicFolders Method End...");
	}
	
	public void gatherPublicFolderProps() throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - gatherPublicFolderProps Method Begin...");
		
		try{
			// The DELETED pass runs only after gathering returns without exception, so a failed
			// gathering flags nothing.
			publicFolderPropertiesGathering();
			processDeletedPublicFolders();
		}
		catch(Exception e){
			// Rethrown unchanged, so the end log line is written only on success.
			throw e;
		}
		
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - gatherPublicFolderProps Method End...");
	}
		
	public void publicFolderPropertiesGathering() throws Exception{
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - populatePublicFolderTables Method Begin...");
		
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try{
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			
			Persistence persistence = ((Persistence)BeanUtil.lookup("Persistence"));
			// Every replica row of this organization is removed before the listeners run, so none
			// from earlier runs remain when the counts below are taken.
			DataObject publicFolderReplicaServersDataObject = persistence.get("PublicFolderReplicas", new Criteria(Column.getColumn("PublicFolderReplicas", "ORG_ID"), organizationID, 0));
			publicFolderReplicaServersDataObject.deleteRows("PublicFolderReplicas",new Criteria(Column.getColumn("PublicFolderReplicas", "ORG_ID"), organizationID, 0) );
			persistence.update(publicFolderReplicaServersDataObject);
			
			PublicFolderSizeListener pfSize = new PublicFolderSizeListener(organizationID, userName, password, domainName, currentTimestamp, tabName);
			// Blocks this thread, checking every 100 ms, until the listener reports completion;
			// this loop has no time limit.
			while(pfSize.isCompleted() != true){
				Thread.sleep(100);
			}
			
			// Finds servers with PROVIDER_ID 2 folder rows that belong to this organization and
			// are Managed, not deleted and admin-enabled; DBUtil supplies the database's boolean
			// literals.
			resultSet = statement.executeQuery("SELECT distinct(pfp.SERVER_ID)"
					+ " FROM PublicFolderProperties as pfp"
					+ " INNER JOIN (select SERVER_ID from Servers WHERE Servers.STATUS='Managed' AND Servers.DELETED=" + DBUtil.getDBBooleanValue("FALSE") + " AND Servers.ADMIN_ENABLED=" + DBUtil.getDBBooleanValue("true") + " AND Servers.ORG_ID=" + organizationID + ") as Servers ON (Servers.SERVER_ID=pfp.SERVER_ID)"
					+ " where pfp.PROVIDER_ID=2");
			ArrayList<Long> serverIds = new ArrayList<Long>();
			while(resultSet.next()){
				serverIds.add(resultSet.getLong("SERVER_ID"));
			}
			// Closed here because resultSet is reused for the grouped count query, and the finally
			// block closes only the last one.
			if(resultSet != null) resultSet.close();
			// With no qualifying server the replica listener is skipped and this organization
			// keeps no replica rows after the delete above.
			if(serverIds.size() > 0){
				PublicFolderReplicasListener pfReplicas = new PublicFolderReplicasListener(organizationID, userName, password, domainName, serverIds, currentTimestamp, tabName);
				while(pfReplicas.isCompleted() != true){
					Thread.sleep(100);
				}
			}
			
			DataObject organizationSummaryDataObject = persistence.get("OrganizationSummary", new Criteria(Column.getColumn("OrganizationSummary", "ORG_ID"), organizationID, 0));
			// Without a summary row the count is not written and no row is created.
			if(organizationSummaryDataObject.size("OrganizationSummary") > 0){
				Row organizationsSummaryRow = organizationSummaryDataObject.getRow("OrganizationSummary");
				organizationsSummaryRow.set("PUBLIC_FOLDERS_COUNT", pfSize.getPublicFoldersCount());
				organizationSummaryDataObject.updateRow(organizationsSummaryRow);
				persistence.update(organizationSummaryDataObject);
			}
			
			// Groups the whole PublicFolderReplicas table, not only this organization. Servers
			// without replica rows are absent from the result, so this organization's servers
			// are reset to zero below before the counts are written.
			resultSet = statement.executeQuery("SELECT REPLICA_SERVER_ID, COUNT(PUBLIC_FOLDER_ID) AS PUBLIC_FOLDER_COUNT FROM PublicFolderReplicas GROUP BY REPLICA_SERVER_ID");
			ArrayList<Long> serverIDs = new ArrayList<Long>();
			ArrayList<Long> publicFolderCounts = new ArrayList<Long>();
			while(resultSet.next()){
				Long serverID = resultSet.getLong("REPLICA_SERVER_ID");
				Long publicFolderCount = resultSet.getLong("PUBLIC_FOLDER_COUNT");
				if(serverID != null){
					serverIDs.add(serverID);
					if(publicFolderCount != null){
						publicFolderCounts.add(publicFolderCount);
					}
					else{
						publicFolderCounts.add(new Long(0));
					}
				}
			}
			// Zeroes every server of this organization first, so a server that has lost all its
			// replicas does not keep an old count.
			PreparedStatement resetStatement = connection.prepareStatement("UPDATE Servers SET PUBLIC_FOLDER_COUNT=0 WHERE ORG_ID=?");
			try{
				resetStatement.setLong(1, organizationID);
				resetStatement.executeUpdate();
			}
			finally{
				resetStatement.close();
			}
			// Both lists are filled in step, one count per server ID, so index i pairs them; for
			// example, grouped rows (7, 3) and (9, 5) set server 7 to 3 and server 9 to 5, while
			// this organization's other servers keep 0. Servers of other organizations in the
			// result are updated too.
			for(int i = 0; i < serverIDs.size(); i++){
				statement.executeUpdate("UPDATE Servers SET PUBLIC_FOLDER_COUNT="+publicFolderCounts.get(i)+" WHERE SERVER_ID="+serverIDs.get(i));
			}			
			
			// Rethrow the dependency failure reported by the size listener, if any.
			try{
				// Checked after all writes, so the counts are saved even when checkStatus throws.
				String dependencyType = pfSize.getDependencyType();
				if(dependencyType != null){
					DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType);
					handler.checkStatus(organizationID,null);
				}
			}
			catch(DependencyException de){
				throw de;
			}
		}
		finally{
			// Closes whatever was opened, on success or failure.
			DBUtil.safeClose(resultSet, statement, connection);
		}
		
		logger.log(Level.CONFIG, Thread.currentThread()+" PublicFolderProperties - populatePublicFolderTables Method End...");
	}

}
