/*
 * Collects Exchange mailbox permissions for one server on its own thread and posts the parsed rows
 * to a QueueFactory registration. The constructor reads org and credential values from the map,
 * registers with the queue, loads the identity-to-id map and then starts the thread itself, so
 * these fields are set before run executes. run asks DataProviderManager for this server's
 * providers and tries them until one reports success. Providers hand each mailbox's result back
 * through updateData, which clears the server's old permissions on its first call. run then waits
 * for the queue to drain and deregisters.
 */
package com.calvodex.erp.server.datalisteners;

import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.providers.DataProviderManager;
import com.calvodex.erp.server.providers.ProviderInfo;
import com.calvodex.erp.server.providers.ProviderType;
import com.calvodex.erp.server.providers.providercollection.IDataProvider;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MBXPermissionDataListener extends Thread implements PowerShellNativeListener {

	private String mailboxEmailArray[] = null;
	private String mailboxIdArray[] = null;
	private Long serverID = (long) 0;
	private Long orgID = (long) 0;
	/**
	 * Volatile because run sets it on the worker thread while other threads poll isCompleted.
	 */
	private volatile boolean isCompleted = false;
	/**
	 * Limits the delete of the server's existing permissions to the first updateData call. Later
	 * calls only add rows.
	 */
	private boolean isServerDataDeleted = false;
	private String dataCollectingFrom = null;
	private String functionName;

	private Long registrationId;
	private QueueFactory qf = null;
	private String serverVersion;

	private String domainName;
	private String userName;
	private String password;
	private String tabName;

	private IDataProvider iDataProvider;
	private ProviderInfo providerInfo;
	private HashMap<String, Long> mailboxIdentityVsId;

	private static Logger logger = Logger.getLogger("GatheringLogger");

	long totalTaskCount;
	long completedTaskCount = 0;

	public MBXPermissionDataListener(String[] mailboxEmailArray, String[] mailboxIdArray, Long serverID,
			Hashtable credentialInputsMap, String tabName) {
		this.mailboxEmailArray = mailboxEmailArray;
		this.mailboxIdArray = mailboxIdArray;
		this.serverID = serverID;
		this.serverVersion = ExchangeServerUtil.getServerVersion(this.serverID);
		isCompleted = false;
		// orgID must be a numeric String in the map. A missing or non-numeric value throws here,
		// before the thread is started.
		this.orgID = Long.parseLong((String) credentialInputsMap.get("orgID"));
		this.domainName = (String) credentialInputsMap.get("domainName");
		this.userName = (String) credentialInputsMap.get("userName");
		this.password = (String) credentialInputsMap.get("password");
		this.tabName = tabName;
		qf = QueueFactory.getInstance();
		registrationId = qf.registerForUpdation("MailboxPermission");

		try {
			// If loading fails, the map stays null and is passed as null to
			// populateMailboxPermission.
			this.mailboxIdentityVsId = MailboxPermissionHandler.poulateIdVsIdentity(serverID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Thread.start happens-before the new thread's actions, so run sees every field assigned
		// above.
		start();
	}

	@Override
	public void updateData(Object mailboxId, Object result, Object from) {
		try {
			if (isServerDataDeleted == false) {
				MailboxPermUtil.deleteMailboxPermission(serverID);
				isServerDataDeleted = true;
				// Only the first callback's source is recorded. getDataCollectingFrom returns null
				// until then.
				dataCollectingFrom = from.toString();
			}

			ArrayList mbxermissionStringList = MailboxPermissionHandler.populateMailboxPermission(result,
					Long.parseLong(mailboxId.toString()), serverID, orgID, from.toString(), mailboxIdentityVsId);
			qf.updateData(registrationId, mbxermissionStringList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDependencyType() {

		// providerInfo is assigned in run, so a call made before run reaches that step passes
		// null.
		String depType = DataProviderManager.getInstance().getUsedDependencyType(providerInfo, ProviderType.SERVER);
		return depType;

	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public String getDataCollectingFrom() {
		return dataCollectingFrom;
	}

	public void run() {

		try {
			logger.log(Level.INFO,
					Thread.currentThread() + " Mailbox Permission Gathering Task - MBXPermissionDataListener Method Begin...");
			providerInfo = new ProviderInfo("Mailbox_Permission", serverVersion, serverID, ProviderType.SERVER);
			Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
			inputParams.put("SERVER_ID", serverID);
			inputParams.put("DOMAIN_NAME", domainName);
			// Credentials are added only when a user name was supplied. Otherwise the provider
			// gets no USER_NAME or PASSWORD keys.
			if (userName != null) {
				inputParams.put("USER_NAME", userName);
				inputParams.put("PASSWORD", password);
			}
			inputParams.put("ORG_ID", orgID);
			// Providers use this entry to call updateData on this object.
			inputParams.put("CALLBACK_OBJ", this);
			inputParams.put("SERVER_VERSION", serverVersion);
			inputParams.put("mailboxEmailArray", mailboxEmailArray);
			inputParams.put("mailboxIdArray", mailboxIdArray);
			inputParams.put("CLIENT_NAME", providerInfo.getClientName());
			inputParams.put("TAB_NAME", tabName);
			totalTaskCount = mailboxIdArray.length;
			List<IDataProvider> providerList = DataProviderManager.getInstance().getProvider(providerInfo, null);
			// An empty provider list records a NEED_32BIT_EXE status through the EMC dependency
			// handler. The loop below then does nothing, and run goes straight to waiting on the
			// queue.
			if (providerList.size() < 1) {
				HashMap<String, String> inputs = new HashMap<>();
				inputs.put("orgId", orgID.toString());
				inputs.put("moduleName", "NEED_32BIT_EXE");
				inputs.put("apiName", "NEED_32BIT_EXE_API");
				inputs.put("errorCode", "-1");
				inputs.put("status", "1");
				inputs.put("userName", userName);
				inputs.put("domainName", domainName);
				inputs.put("serverId", serverID.toString());
				DependencyChecker.getInstance().getHandler("EMC", null).updateStatus(inputs);
			}
			for (Iterator<IDataProvider> iterator = providerList.iterator(); iterator.hasNext();) {
				iDataProvider = iterator.next();
				// Providers are tried in list order, and the first to return true ends the loop.
				// Each outcome is passed to updateProvider before the next provider is tried.
				boolean dataCollected = iDataProvider.getMailboxPermission(inputParams);
				DataProviderManager.getInstance().updateProvider(providerInfo, iDataProvider.getProviderID(), dataCollected, null);
				if (dataCollected)
					break;
			}

			// Polls every 100 ms with no timeout until the queue reports the registration
			// complete.
			while (qf.isCompleted(registrationId) == false) {
				Thread.sleep(100);
			}

			qf.deRegister(registrationId);
			logger.log(Level.INFO, Thread.currentThread()
					+ " Mailbox Permission Gathering Task - MBXPermissionDataListener Method End...");

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// Deregisters on the failure path too, so the registration does not outlive the
				// thread.
				qf.deRegister(registrationId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			// Set on every path so callers waiting on isCompleted finish.
			isCompleted = true;
		}
	}
}
