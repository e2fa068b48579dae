/*
 * Collects public folder replica information from each listed Exchange server through a PowerShell
 * data provider and feeds it into the same queue mechanism. The constructor starts the thread. run
 * registers under the PublicFolderMapi queue and sends the table definitions. It then asks a fresh
 * provider for each server id to gather replicas, passing this object as the callback so
 * updateData receives each folder. The queue is released once, either on the normal path or in the
 * finally block, and isCompleted is set last.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.gathering.mapi.PublicFolder;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.PowershellDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class PublicFolderReplicasListener extends Thread implements
		NativeListener {
	private Long registrationID;

	private Long orgID;

	private QueueFactory qf = null;

	private boolean isCompleted = false;

	private String userName;
	
	private String password;
	
	private String domainName;
	
	private String tabName;
	
	/**
	 * Replaced for each server in run; updateData formats data with whichever provider was
	 * assigned most recently.
	 */
	private PowershellDataProvider iDataProvider;
	
	private ArrayList<Long> serverIDs;
	
	private String currentTimeStamp;

	public PublicFolderReplicasListener(Long orgID, String userName,
			String password, String domainName, ArrayList<Long> serverIds, String currentTimeStamp, String tabName) {
		qf = QueueFactory.getInstance();
		this.orgID = orgID;
		this.userName = userName;
		this.password = password;
		this.domainName = domainName;
		this.tabName = tabName;
		this.serverIDs = serverIds;
		this.currentTimeStamp = currentTimeStamp;
		this.start();
	}

	@Override
	public void updateData(Object data) {
		// ORG_ID is added to the raw record before formatting, so the provider's formatData sees
		// it.
		Hashtable prop = (Hashtable) data;
		prop.put("ORG_ID",this.orgID);
		iDataProvider.formatData(prop);
		PublicFolder pf = new PublicFolder((String)prop.get("ParentPath"),(String) prop
				.get("folderType"),(ArrayList)prop.get("Replicas"),(String)prop.get("sourcekey"));
		pf.setOrgID(orgID);
		pf.setDateTime(currentTimeStamp);
		pf.setRegistrationID(registrationID);
		qf.updateData(registrationID, (Object) pf);
	}

	@Override
	public void run() {
			// Records whether the normal path already post-invoked and deregistered, so the
			// finally block does not do it a second time.
			boolean released = false;
			try {
				registrationID = qf.registerForUpdation("PublicFolderMapi");
				EmpUtil.log(2, "PublicFolderReplicasListener:run PublicFolderMapi Queue Registered: Reg ID " + registrationID);
				qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
				Hashtable<String,Object> inputParams = new Hashtable<String,Object>();
				inputParams.put("ORG_ID", orgID);
				inputParams.put("DOMAIN_NAME", domainName);
				// Credentials are added only when a user name was given; otherwise the provider
				// receives the map without them.
				if (!(userName == null))
			    {
					inputParams.put("USER_NAME", userName);
					inputParams.put("PASSWORD", password);
				}
				inputParams.put("CALLBACK_OBJ", this);
				inputParams.put("TAB_NAME", tabName);
				
				// The same map is reused for every server, with SERVER_ID and SERVER_VERSION
				// overwritten on each pass; an empty list goes straight to waiting on the queue.
				for(int i=0; i<serverIDs.size(); i++){
					Long serverID = serverIDs.get(i);
					String serverVersion = ExchangeServerUtil.getServerVersion(serverID);
					inputParams.put("SERVER_ID", serverID);
					inputParams.put("SERVER_VERSION",serverVersion);
					iDataProvider = new PowershellDataProvider();
					boolean dataCollected = iDataProvider.getPublicFolderReplicas(inputParams);
					EmpUtil.log(2, "PublicFolderReplicasListener: data collected for "+ ExchangeServerUtil.getServerName(serverID)+" is "+dataCollected);
				}
				
				// Waits in 100 ms steps until the queue has consumed this registration's data
				// before releasing it.
				while (!qf.isCompleted(registrationID)) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				qf.queuePostInvoke(registrationID);
				qf.deRegister(registrationID);
				released = true;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Releases the queue when an exception skipped the normal release, but only if
				// registration had produced an id.
				if (registrationID != null && !released) {
					try {
						qf.queuePostInvoke(registrationID);
						qf.deRegister(registrationID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				this.isCompleted = true;
			}
	}
	
	@Override
	public boolean isCompleted() {
		return isCompleted;
	}
	
	@Override
	public String getDependencyType() {
		// The dependency type comes from the provider configured for Public_Folder_Properties at
		// server level for this org.
		return DataProviderManager.getInstance().getDependencyType("Public_Folder_Properties", ProviderType.SERVER,
				orgID);
	}
	
	/**
	 * Follows the same structure as the MAPI listener's table setup. Here, though,
	 * PublicFolderProperties gets only the id, path, type and timestamp columns and carries an
	 * isReplicaListener flag in place of InsertOrUpdate.
	 */
	private Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable pfFldrProp = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails.put("TableName", "PublicFolderProperties_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[] { "PUBLIC_FOLDER_ID" });
		pfFldrProp.put("TempTableDetails", tempTableDetails);
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "PublicFolderProperties");
		pfFldrProp.put("TargetTableDetails", targetTableDetails);
		String pubFldrPropCol[] = new String[] { "PUBLIC_FOLDER_ID",
				"FOLDER_PATH",
				"FOLDER_TYPE", 
				"GATHER_TIMESTAMP" };
		pfFldrProp.put("Columns", Arrays.asList(pubFldrPropCol));
		pfFldrProp.put("UpdateQueryCriteriaField",
				new String[] { "PUBLIC_FOLDER_ID" });
		pfFldrProp.put("isReplicaListener",true);
		retVal.put("PublicFolderProperties", pfFldrProp);

		Hashtable pfReplicas = new Hashtable();
		Hashtable pfReplicasTempTable = new Hashtable();
		pfReplicasTempTable.put("TableName", "PublicFolderReplicas_temp_"
				+ (System.currentTimeMillis() + RandomNumberGenerator
						.GetRandomInteger()));
		// Pairing folder id with replica server id allows one row for each server holding a copy
		// of a folder.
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

}
