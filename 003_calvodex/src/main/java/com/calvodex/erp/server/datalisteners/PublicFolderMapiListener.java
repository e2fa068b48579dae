/*
 * Gathers Exchange public folder properties through a native MAPI call and streams each folder
 * into a shared queue for storage. The constructor stores the connection settings and starts the
 * thread. run registers with QueueFactory and hands it three table definitions from
 * getPreInvokeDetails. It then creates a MAPI profile and triggers the native gather, which calls
 * updateData for each folder it reports. After deleting the profile, run polls until the queue
 * reports the registration done, then post-invokes and deregisters before setting isCompleted.
 * Severe native failures become a ModuleException exposed through getError.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class PublicFolderMapiListener extends Thread implements
		NativeListener {

	/**
	 * Assigned by run when it registers with the queue; updateData stamps it on every folder, so
	 * callbacks are expected only after registration.
	 */
	private Long registrationID;

	private Long orgId;

	private QueueFactory qf = null;

	/**
	 * Set only at the very end of run, after the queue has been drained and released; callers poll
	 * it through isCompleted.
	 */
	private boolean isCompleted = false;

	private String serverName;

	private String mailboxName;

	private String profileName;

	private String domainName;

	private String userName;

	private String password;

	private int serverVersion;
	
	private boolean serviceInstalledFlag;
	
	private String currentTimeStamp;
	
	private List<String> clientAccessServers;

	/**
	 * Counts folders received through updateData; for example, three callbacks leave it at 3.
	 */
	private Integer publicFoldersCount = 0;
	
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * Stays null unless the native gather reports a SEVERE MAPI error.
	 */
	private ModuleException me = null;

	/**
	 * Native entry point that reports folders back through listener.updateData and writes failure
	 * details into error, which the wrapper below inspects.
	 */
	private native void gatherPublicFolderProperties(String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion, boolean serviceInstalledFlag,
			NativeListener listener, NativeException error);

	public PublicFolderMapiListener(long orgID, String serverName,
			String mailboxName, String profileName, String domainName,
			String userName, String password, int serverVersion, boolean serviceInstalledFlag,
			String currentTimeStamp, List<String> clientAccessServers) {
		qf = QueueFactory.getInstance();
		orgId = orgID;
		this.serverName = serverName;
		this.mailboxName = mailboxName;
		this.profileName = profileName;
		this.domainName = domainName;
		this.userName = userName;
		this.password = password;
		this.serverVersion = serverVersion;
		this.serviceInstalledFlag = serviceInstalledFlag;
		this.currentTimeStamp = currentTimeStamp;
		this.clientAccessServers = clientAccessServers;
		// The thread starts as soon as the constructor reaches this line, so every field must be
		// assigned before this call.
		this.start();
	}

	@Override
	public void updateData(Object data) {
		Properties prop = (Properties) data;
		// The IPM type is the default; a false isIPM switches it below.
		String folderType = rb.getString("erp.taskScheduling.publicFolderProperties.ipm_folder_type");
		Boolean isIPM = (Boolean) prop.get("isIPM");
		
		if(!isIPM){
			folderType = rb.getString("erp.taskScheduling.publicFolderProperties.non_ipm_folder_type");
		}
		// The folder is built with an empty replica list; replica ids are not among the MAPI
		// properties read here.
		PublicFolder pf = new PublicFolder((String) prop.get("displayname"),
				(String) prop.get("folderpath"),
				(Long) prop.get("messagesize"),
				(Long) prop.get("messagecount"),
				(String) prop.get("lastmodifiedtime"),
				new ArrayList<Long>(),
				(String) prop.get("sourcekey"), folderType);
		pf.setOrgID(orgId);
		pf.setDateTime(currentTimeStamp);
		pf.setRegistrationID(registrationID);
		qf.updateData(registrationID, pf);
		publicFoldersCount ++;
	}
	
	public Integer getPublicFoldersCount() {
		return publicFoldersCount;
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	public Object getError() {
		return me;
	}

	private void gatherPublicFolderProperties() throws Exception {
		// The native call records errors in this holder, so its severity is checked after the call
		// returns.
		NativeException ne = new NativeException();
		gatherPublicFolderProperties(serverName, mailboxName, profileName,
				domainName, userName, password, serverVersion, serviceInstalledFlag, this, ne);
		String severity = ne.getSeverityLevel("MAPI");
		// Only a SEVERE MAPI error aborts; lower severities let the gather finish as successful.
		if(severity != null && severity.equals("SEVERE")){
			throw ne;
		}
		OrgSettingsUtil.getOrgId(domainName);
	}

	/**
	 * For each target table, describes a uniquely named temp table, its primary key, the columns
	 * to fill, the key fields used to match existing rows, and whether rows are inserted or
	 * updated. The queue receives this before any data arrives.
	 */
	private Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable pfFldrProp = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The suffix is the arithmetic sum of the current millis and a random integer, not a
		// concatenation; for example, 1000 plus 7 yields PublicFolderProperties_temp_1007.
		tempTableDetails.put("TableName", "PublicFolderProperties_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "PUBLIC_FOLDER_ID" });
		pfFldrProp.put("TempTableDetails", tempTableDetails);
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "PublicFolderProperties");
		pfFldrProp.put("TargetTableDetails", targetTableDetails);
		String pubFldrPropCol[] = new String[] { "PUBLIC_FOLDER_ID",
				"FOLDER_SOURCE_KEY", "FOLDER_NAME", "FOLDER_PATH",
				"FOLDER_TYPE", "LAST_MODIFICATION_TIME", "DELETED",
				"GATHER_TIMESTAMP", "ORG_ID" };
		pfFldrProp.put("Columns", Arrays.asList(pubFldrPropCol));
		// Matches the temp table's primary key, so existing rows are found by the same fields that
		// identify them.
		pfFldrProp.put("UpdateQueryCriteriaField",
				new String[] { "PUBLIC_FOLDER_ID" });
		pfFldrProp.put("InsertOrUpdate", true);
		retVal.put("PublicFolderProperties", pfFldrProp);

		Hashtable pfDaily = new Hashtable();
		Hashtable pfDailyTempTable = new Hashtable();
		pfDailyTempTable.put("TableName", "PublicFoldersDaily_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		// Keying by date and folder keeps one size and count row per folder for each gathering
		// date.
		pfDailyTempTable.put("PrimaryKey", new String[] { "GATHERING_DATE",
				"PUBLIC_FOLDER_ID" });
		pfDaily.put("TempTableDetails", pfDailyTempTable);
		Hashtable pfDailyTargetTable = new Hashtable();
		pfDailyTargetTable.put("TableName", "PublicFoldersDaily");
		pfDaily.put("TargetTableDetails", pfDailyTargetTable);
		String pfDailyColumns[] = new String[] { "GATHERING_DATE",
				"PUBLIC_FOLDER_ID", "FOLDER_SIZE", "FOLDER_MESSAGE_COUNT" };
		pfDaily.put("Columns", Arrays.asList(pfDailyColumns));
		pfDaily.put("UpdateQueryCriteriaField", new String[] {
				"GATHERING_DATE", "PUBLIC_FOLDER_ID" });
		pfDaily.put("InsertOrUpdate", true);
		retVal.put("PublicFoldersDaily", pfDaily);

		Hashtable pfReplicas = new Hashtable();
		Hashtable pfReplicasTempTable = new Hashtable();
		pfReplicasTempTable.put("TableName", "PublicFolderReplicas_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		pfReplicasTempTable.put("PrimaryKey", new String[] { "PUBLIC_FOLDER_ID",
				"REPLICA_SERVER_ID" });
		pfReplicas.put("TempTableDetails", pfReplicasTempTable);
		Hashtable pfReplicasTargetTable = new Hashtable();
		pfReplicasTargetTable.put("TableName", "PublicFolderReplicas");
		pfReplicas.put("TargetTableDetails", pfReplicasTargetTable);
		String pfReplicasColumns[] = new String[] { "PUBLIC_FOLDER_ID",
				"REPLICA_SERVER_ID", "ORG_ID" };
		pfReplicas.put("Columns", Arrays.asList(pfReplicasColumns));
		pfReplicas.put("UpdateQueryCriteriaField", new String[] {
				"PUBLIC_FOLDER_ID", "REPLICA_SERVER_ID" });
		pfReplicas.put("InsertOrUpdate", true);
		retVal.put("PublicFolderReplicas", pfReplicas);
		return retVal;
	}

	@Override
	public void run() {
		boolean isDeleteProfileNeeded = true;
		try {

			// Registration must come before queuePreInvoke and profile creation, because both the
			// table setup and every updateData call use this id.
			registrationID = qf.registerForUpdation("PublicFolderMapi");
			EmpUtil
					.log(
							2,
							"PublicFolderMapiListener:run PublicFolderMapi Queue Registered: Reg ID "
									+ registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

			// The native gather receives the same profileName, so the profile is created first.
			MapiUtil.createProfile(serverName, mailboxName, profileName,
					domainName, userName, password, serverVersion, clientAccessServers, serviceInstalledFlag);

			gatherPublicFolderProperties();
		} catch (NativeException ne) {
			// Takes the module, API and error code from the native error to build the
			// ModuleException that getError returns.
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String) hash
					.get("MODULE_NAME");
			String apiName = (String) hash.get("API_NAME");
			String errorCode = (String) hash.get("ERROR_CODE");
			OrgSettingsUtil.getOrgId(domainName);
			me = ModuleExceptionFactory.getException("MailboxMAPI",
					moduleName, apiName, errorCode, this.mailboxName,
					this.domainName, this.orgId);
		} catch (DependencyException e) {
			// Nothing received and nothing to delete profile
			isDeleteProfileNeeded = false;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Profile deletion runs whether the gather succeeded or failed, except after a
			// DependencyException.
			try {
				if (isDeleteProfileNeeded) {
					MapiUtil.deleteProfilePF(profileName, domainName, userName,
							password);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Waits in 100 ms steps until the queue has consumed everything pushed for this
		// registration, and only then runs post-invoke.
		while (!qf.isCompleted(registrationID)) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		qf.queuePostInvoke(registrationID);
		qf.deRegister(registrationID);
		isCompleted = true;
	}
	
	@Override
	public String getDependencyType() {
		return null;
	}

}
