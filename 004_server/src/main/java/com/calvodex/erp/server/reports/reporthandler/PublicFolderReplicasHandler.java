/*
 * Builds the public folder replicas report for one organization. Both entry points read the
 * organization's stored credentials, collect qualifying server ids through getServerIds, open a
 * report generation with ReportController and register a PFReplicasUpdater under it, then
 * construct a PublicFolderReplicasListener from those inputs. getServerIds first deletes the
 * organization's existing PublicFolderReplicas rows, so every gathering call clears them before it
 * queries. updatePublicFolderCount runs on its own: it counts replica rows per replica server and
 * writes each count into Servers. Exceptions are printed and swallowed, so callers get default
 * results instead of errors.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.erp.server.datalisteners.PublicFolderReplicasListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.statusupdater.PFReplicasUpdater;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public class PublicFolderReplicasHandler extends ReportHandler {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		try {
			// The password is read only when a user name exists; otherwise null is passed on as
			// the password.
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if (userName != null) {
				passWord = credentialMap.get("password");
			}
			String domainName = credentialMap.get("domainName");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			String tabName = "Reports";
			ArrayList<Long> serverIds = getServerIds(orgId);
			// When no server qualifies, no generation is opened and no listener is built, yet the
			// method still returns true.
			if (serverIds.size() > 0) {
				// The scheduled run records login id 0L, while the on-click path passes the real
				// loginId.
				Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0L, "Scheduled PF Replicas Report Generation", 0L);
				StatusUpdater statusUpdater = new PFReplicasUpdater(orgId);
				// The scheduled variant uses the shorter constructor, which is given no status
				// updater, generation id, login id or report id.
				PublicFolderReplicasListener publicFolderReplicasListener = new PublicFolderReplicasListener(orgId, userName, passWord, domainName, serverIds, currentDateTime, tabName);
				ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
				ReportController.getInstance().addReportIdGenerationIdMap(reportId, generationId, orgId);
			}
			EmpUtil.emplog(2,	"gatherReportData:Onclick Report Scheduler PublicFolderReplicas gathering Ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true even after a caught exception, so the result does not show whether
		// gathering started.
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "resource" })
	@Override
	public JSONObject triggerDataListeners(Long  reportId, Long orgId, Long loginId) {
		JSONObject json = new JSONObject();
		try {
			EmpUtil.emplog(2,"triggerDataListeners:Onclick PublicFolderReplicas Gathering Starts");
			// The generation is opened before anything else, so it exists and is returned even
			// when no server qualifies or a later step fails.
			Long generationId = ReportController.addReportGenerationDetails(reportId.intValue(), 0L, "Onclick PF Replicas Report Generation", loginId);
	
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if (userName != null) {
				passWord = credentialMap.get("password");
			}
			String domainName = credentialMap.get("domainName");
			
			String tabName = "Reports";
	
			EmpUtil.emplog(2,"triggerDataListeners:Onclick PublicFolderReplicas Gathering Listener Starts");
	
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();
			ArrayList<Long> serverIds = getServerIds(orgId);
			// The updater is created and registered whether or not a listener is built, so status
			// lookups by generationId always find one.
			StatusUpdater statusUpdater = new PFReplicasUpdater(orgId);
			if (serverIds.size() > 0) {
				PublicFolderReplicasListener publicFolderReplicasListener = new PublicFolderReplicasListener(orgId, userName, passWord, domainName, serverIds, currentDateTime, tabName, statusUpdater, generationId, loginId, reportId);
			}
			ReportController.getInstance().addStatusUpdater(generationId, statusUpdater);
			ReportController.getInstance().addReportIdGenerationIdMap(reportId, generationId,orgId);
			// On exception the returned object may lack one or both keys, because the catch block
			// falls through to return json.
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
			EmpUtil.emplog(2,"triggerDataListeners:Onclick PublicFolderReplicas Gathering Ends");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns distinct SERVER_ID values from PublicFolderProperties with PROVIDER_ID 2 whose
	 * Servers row is Managed, not deleted, admin-enabled and in the organization. On any exception
	 * it returns the ids collected so far, possibly none.
	 */
	public ArrayList<Long> getServerIds(Long orgId) {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ArrayList<Long> serverIds = new ArrayList<Long>();
		try {
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			// Loads the organization's PublicFolderReplicas rows, marks them deleted and persists
			// that. This runs on every call, including the on-click path.
			DataObject publicFolderReplicaServersDataObject = persistence.get("PublicFolderReplicas",new Criteria(Column.getColumn("PublicFolderReplicas", "ORG_ID"), orgId, QueryConstants.EQUAL));
			publicFolderReplicaServersDataObject.deleteRows("PublicFolderReplicas", new Criteria(Column.getColumn("PublicFolderReplicas", "ORG_ID"), orgId, QueryConstants.EQUAL));
			persistence.update(publicFolderReplicaServersDataObject);
			// Boolean literals go through DBUtil.getDBBooleanValue so the SQL matches the
			// database's boolean representation.
			resultSet = statement.executeQuery("SELECT distinct(pfp.SERVER_ID) FROM PublicFolderProperties as pfp INNER JOIN (select SERVER_ID from Servers WHERE Servers.STATUS='Managed' AND Servers.DELETED="+ DBUtil.getDBBooleanValue("FALSE") + " AND Servers.ADMIN_ENABLED="+ DBUtil.getDBBooleanValue("true") + " AND Servers.ORG_ID=" + orgId + ") as Servers ON (Servers.SERVER_ID=pfp.SERVER_ID) where pfp.PROVIDER_ID=2");
			while (resultSet.next()) {
				serverIds.add(resultSet.getLong("SERVER_ID"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
		return serverIds;
	}
	
	/**
	 * Replica rows (server 7, folder 1), (7, 2), (9, 3) give server 7 a count of 2 and server 9 a
	 * count of 1. Servers with no replica rows are not touched and keep their previous
	 * PUBLIC_FOLDER_COUNT.
	 */
	public static void updatePublicFolderCount() {
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		ArrayList<Long> serverIDs = new ArrayList<Long>();
		try {
			// Get server IDs and public folder counts
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			resultSet = statement.executeQuery("SELECT REPLICA_SERVER_ID, COUNT(PUBLIC_FOLDER_ID) AS PUBLIC_FOLDER_COUNT FROM PublicFolderReplicas GROUP BY REPLICA_SERVER_ID");
			// publicFolderCounts is kept index-aligned with serverIDs: each id added gets exactly
			// one count, so position i in both lists describes the same server.
			ArrayList<Long> publicFolderCounts = new ArrayList<Long>();
			while (resultSet.next()) {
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

			// Update servers with their public folder counts
			for (int i = 0; i < serverIDs.size(); i++) {
				// The result set is fully read before this loop. Running another statement on the
				// same Statement closes its open ResultSet.
				statement.executeUpdate("UPDATE Servers SET PUBLIC_FOLDER_COUNT=" + publicFolderCounts.get(i) + " WHERE SERVER_ID=" + serverIDs.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.safeClose(resultSet, statement, connection);
		}
	}

}
