/*
 * Gathers public folder data for one organization and records the results in the database. The
 * constructor fixes a GMT timestamp for the run. gatherPublicFolderProps first runs
 * publicFolderPropertiesGathering, which clears the organization's replica rows, waits for a size
 * listener and then a replica listener, and writes per-organization and per-server folder counts.
 * It then runs processDeletedPublicFolders, which compares rows against the same currentTimestamp
 * that was handed to those listeners, so it has to run after them.
 */
package com.calvodex.erp.server.gathering.mapi;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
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
import java.util.ResourceBundle;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class retrieves the properties of Public Folders from the different servers and stores it in the appropriate tables.
 */
public class PublicFolderProperties {

	/**
	 * Every query and update in this class is filtered by this organization ID.
	 */
	private Long organizationID;
	private String domainName;
	private String userName;
	private String password;
	private String tabName;
	private ArrayList<PublicFolder> publicFolders;
	private String currentDate;
	/**
	 * Set once per instance in "yyyy-MM-dd HH:mm:ss" form, which is the form Timestamp.valueOf
	 * accepts, so it can later be turned back into a Timestamp for comparison.
	 */
	private String currentTimestamp;

	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	public PublicFolderProperties(Long organizationID, String domainName, String userName, String password, String tabName) throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - Constructor Begin...");

		this.organizationID = organizationID;
		this. domainName = domainName;
		this.userName = userName;
		this.password = password;
		this.tabName = tabName;
		this.publicFolders = new ArrayList<PublicFolder>();

		// One Date is captured so that both formatted strings describe the same instant.
		Date date = new Date();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A zero offset makes both strings independent of the server's default time zone.
		dateFormat.setTimeZone(new SimpleTimeZone(0 , "GMT"));
		this.currentTimestamp = dateFormat.format(date);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		currentDate = dateFormat.format(date);

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - Constructor End...");
	}

	/**
	 * This method marks as deleted every Public Folder of the organization whose gather timestamp differs from the current one.
	 */
	public void processDeletedPublicFolders() throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - processDeletedPublicFolders Method Begin...");

		Persistence persistence = CommonUtil.getPersistence();
		UpdateQuery updateQuery = new UpdateQueryImpl("PublicFolderProperties");

		Criteria c = new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"), organizationID, QueryConstants.EQUAL);
		// Any row whose GATHER_TIMESTAMP is not this run's exact timestamp matches, so rows
		// stamped by an earlier run are caught.
		Criteria c1 = new Criteria(Column.getColumn("PublicFolderProperties", "GATHER_TIMESTAMP"), Timestamp.valueOf(currentTimestamp), QueryConstants.NOT_EQUAL);
		updateQuery.setCriteria(c.and(c1));
		// Only the DELETED flag is set, so the matching rows stay in the table.
		updateQuery.setUpdateColumn("DELETED", new Boolean(true));

		persistence.update(updateQuery);

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - processDeletedPublicFolders Method End...");
	}

	/**
	 * This method retrieves the properties of all Public Folders.
	 */
	public void gatherPublicFolderProps() throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - gatherPublicFolderProps Method Begin...");

		try {

			// Gathering must finish before deleted folders are marked, because the marking
			// compares against the timestamp the listeners were given.
			publicFolderPropertiesGathering();

			//Process all deleted Public Folders
			processDeletedPublicFolders();

		} catch(Exception e) {
			// The exception is rethrown unchanged, so the End log line is written only when both
			// steps succeed.
			throw e;
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - gatherPublicFolderProps Method End...");
	}

	/**
	 * This method populates the public folder size and public folder replicas.
	 */
	public void publicFolderPropertiesGathering() throws Exception {

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - populatePublicFolderTables Method Begin...");

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {

			// A raw JDBC connection is used for the aggregate SQL below, while Persistence handles
			// the row-level reads and writes.
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();

			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			// All replica rows of the organization are loaded, deleted and committed, so the
			// replica listener refills the table from empty.
			DataObject publicFolderReplicaServersDataObject = persistence.get("PublicFolderReplicas", new Criteria(Column.getColumn("PublicFolderReplicas", "ORG_ID"), organizationID, QueryConstants.EQUAL));
			publicFolderReplicaServersDataObject.deleteRows("PublicFolderReplicas", new Criteria(Column.getColumn("PublicFolderReplicas", "ORG_ID"), organizationID, QueryConstants.EQUAL));
			persistence.update(publicFolderReplicaServersDataObject);

			PublicFolderSizeListener pfSize = new PublicFolderSizeListener(organizationID, userName, password, domainName, currentTimestamp, tabName);
			// The constructed listener is polled every 100 ms with no timeout, so this method
			// blocks for as long as the listener runs.
			while(!pfSize.isCompleted()) {
				Thread.sleep(100);
			}

			// Selects the distinct servers that have PublicFolderProperties rows with PROVIDER_ID
			// 2 and that are managed, not deleted and admin-enabled in this organization. DBUtil
			// supplies the database's boolean literals.
			resultSet = statement.executeQuery("SELECT distinct(pfp.SERVER_ID) FROM PublicFolderProperties as pfp INNER JOIN (select SERVER_ID from Servers WHERE Servers.STATUS='Managed' AND Servers.DELETED="+DBUtil.getDBBooleanValue("FALSE")+" AND Servers.ADMIN_ENABLED="+DBUtil.getDBBooleanValue("true")+" AND Servers.ORG_ID="+organizationID+") as Servers ON (Servers.SERVER_ID=pfp.SERVER_ID) where pfp.PROVIDER_ID=2");
			ArrayList<Long> serverIds = new ArrayList<Long>();
			while(resultSet.next()) {
				serverIds.add(resultSet.getLong("SERVER_ID"));
			}

			//Close the result set
			if(resultSet != null) {
				// This result set is closed here because the variable is reused below, and the
				// finally block closes only the last one.
				resultSet.close();
			}

			// Replica gathering is skipped entirely when no server qualifies.
			if(serverIds.size() > 0) {
				PublicFolderReplicasListener pfReplicas = new PublicFolderReplicasListener(organizationID, userName, password, domainName, serverIds, currentTimestamp, tabName);
				while(!pfReplicas.isCompleted()) {
					Thread.sleep(100);
				}
			}

			DataObject organizationSummaryDataObject = persistence.get("OrganizationSummary", new Criteria(Column.getColumn("OrganizationSummary", "ORG_ID"), organizationID, QueryConstants.EQUAL));
			// The summary is updated only when the organization already has a row, and only the
			// first row returned is changed.
			if(organizationSummaryDataObject.size("OrganizationSummary") > 0) {
				Row organizationsSummaryRow = organizationSummaryDataObject.getRow("OrganizationSummary");
				organizationsSummaryRow.set("PUBLIC_FOLDERS_COUNT", pfSize.getPublicFoldersCount());
				organizationSummaryDataObject.updateRow(organizationsSummaryRow);
				persistence.update(organizationSummaryDataObject);
			}

			// Counts folders per replica server over the whole PublicFolderReplicas table. For
			// example, a server holding 3 replicas gives the pair (that server, 3).
			resultSet = statement.executeQuery("SELECT REPLICA_SERVER_ID, COUNT(PUBLIC_FOLDER_ID) AS PUBLIC_FOLDER_COUNT FROM PublicFolderReplicas GROUP BY REPLICA_SERVER_ID");
			ArrayList<Long> serverIDs = new ArrayList<Long>();
			ArrayList<Long> publicFolderCounts = new ArrayList<Long>();
			// serverIDs and publicFolderCounts are filled in step, so index i in both lists refers
			// to the same server.
			while(resultSet.next()) {
				Long serverID = resultSet.getLong("REPLICA_SERVER_ID");
				Long publicFolderCount = resultSet.getLong("PUBLIC_FOLDER_COUNT");
				if(serverID != null) {
					serverIDs.add(serverID);

					if(publicFolderCount != null) {
						publicFolderCounts.add(publicFolderCount);
					} else {
						publicFolderCounts.add(new Long(0));
					}
				}
			}
			// Every server of the organization is first reset to 0, so a server that no longer
			// holds replicas ends at zero instead of keeping its old count.
			PreparedStatement resetStatement = connection.prepareStatement("UPDATE Servers SET PUBLIC_FOLDER_COUNT=0 WHERE ORG_ID=?");
			try {
				resetStatement.setLong(1, organizationID);
				resetStatement.executeUpdate();
			} finally {
				resetStatement.close();
			}
			// The counted value is then written per server, overwriting the zero for each server
			// that appears in the grouping.
			for(int i = 0; i < serverIDs.size(); i++) {
				statement.executeUpdate("UPDATE Servers SET PUBLIC_FOLDER_COUNT="+publicFolderCounts.get(i)+" WHERE SERVER_ID="+serverIDs.get(i));
			}

			String dependencyType;
			try {
				// When the size listener reports a dependency type, the handler for that type
				// checks the organization's status; a DependencyException from it propagates to
				// the caller.
				dependencyType = pfSize.getDependencyType();
				if(dependencyType != null){
					DependencyHandler handler = DependencyChecker.getInstance().getHandler(dependencyType);
					handler.checkStatus(organizationID, null);
				}
			} catch (DependencyException de) {
				throw de;
			}
		} finally {
			// Runs on success and on failure, closing the last result set, the statement and the
			// connection.
			DBUtil.safeClose(resultSet, statement, connection);
		}

		logger.log(Level.CONFIG, Thread.currentThread() + " PublicFolderProperties - populatePublicFolderTables Method End...");
	}
}
