/*
 * Gathers Exchange ActiveSync device details for the mailboxes of one Office 365 account and
 * stages them into O365DeviceDetails through a shared queue. The constructor reads the settings
 * and starts the thread. run() registers a "Device" queue and sends the table layout, including a
 * delete handler keyed on TIMESTAMP. It then queries managed, non-deleted mailbox DNs and runs a
 * PowerShell device query over them. Each returned row reaches updateData, which derives a braced
 * upper-case GUID and a canonical name before queueing it. The finally block always post-invokes,
 * deregisters and sets isCompleted, on success, empty input or failure.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class O365SyncDeviceListner extends Thread implements NativeListener {
	private Long registrationID = null;
	private Long accountId = null;
	private QueueFactory qf = null;
	private Properties credentials;
	private boolean isCompleted = false;
	private Long genId = 0l;
	private Long loginId = 0l;
	private StatusUpdater statusUpdater = null;

	/**
	 * Field setup mirrors the mailbox-size listener: genId and loginId are read only when a status
	 * updater is present, and start() comes last so run() sees assigned fields.
	 */
	public O365SyncDeviceListner(Properties props) {
		qf = QueueFactory.getInstance();
		credentials = (Properties) props.get("CREDENTIALS");
		accountId = (Long) props.get("ACCOUNT_ID");
		if (props.get("STATUS_UPDATER") != null) {
			statusUpdater = (StatusUpdater) props.get("STATUS_UPDATER");
			genId = (Long) props.get("GENERATION_ID");
			loginId = (Long) props.get("LOGIN_ID");
			statusUpdater.setIsCompleted(false);
		}
		this.start();
	}

	public void updateData(Object data) {
		// A null row still yields a record carrying only REG_ID, APP_CONFIG_ID and REPORT_TYPE.
		Hashtable hash = (Hashtable) data;
		Properties prop = new Properties();
		if (hash != null) {
			prop.putAll(hash);
			String value = prop.getProperty("Guid");
			// Wraps the GUID in braces and upper-cases it; e.g. "ab-12" becomes "{AB-12}".
			value = "{" + value.toUpperCase() + "}";
			prop.put("objectGUID", value);

			// Calculating canonicalName: the path segment of Identity
			// just before ExchangeActiveSyncDevices
			value = prop.getProperty("Identity");
			int pos = value.indexOf("ExchangeActiveSyncDevices");
			// pos - 1 drops the separator before the marker. For
			// "org/user1/ExchangeActiveSyncDevices/x", pos is 10 and this gives "org/user1".
			value = value.substring(0, pos - 1);
			int startPos = value.lastIndexOf("/");
			// lastIndexOf gives 3, so substring(4, 9) yields "user1". pos - 1 equals the truncated
			// length here, so the end index stays in range.
			value = value.substring(startPos + 1, pos - 1);
			prop.put("canonicalName", value);

		}
		// registrationID was assigned at the start of run(), before PowerShell could call back
		// here.
		prop.setProperty("REG_ID", registrationID.toString());
		prop.setProperty("APP_CONFIG_ID", accountId.toString());
		prop.setProperty("REPORT_TYPE", "O365");
		if (statusUpdater != null) {
			statusUpdater.updateStatus(prop);
		}
		qf.updateData(registrationID, prop);
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();

		Hashtable userPreInvokeDetails = new Hashtable();
		// Start, Temp table Details
		Hashtable tempTableDetails = new Hashtable();
		tempTableDetails
				.put("TableName", "O365DeviceDetails_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		// DEVICE_GUID is both the temp table key and the insert-or-update match field, so a device
		// seen again is updated rather than duplicated.
		tempTableDetails.put("PrimaryKey", new String[] { "DEVICE_GUID" });
		userPreInvokeDetails.put("TempTableDetails", tempTableDetails);
		// End, Temp Table Details

		// Start, Target Table Details
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "O365DeviceDetails");

		// Start, Delete Handler
		Hashtable deleteHndlr = new Hashtable();
		deleteHndlr.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHndlr.put("TableName", "O365DeviceDetails");
		deleteHndlr.put("TimeFieldName", "TIMESTAMP");
		// The current time is captured once, when the details are built, and passed with the
		// account id to the UpdateDeleteField handler that works on the TIMESTAMP column.
		deleteHndlr.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHndlr.put("AccountId", accountId);
		targetTableDetails.put("DeleteHandler", deleteHndlr);
		// End, Delete Handler
		userPreInvokeDetails.put("TargetTableDetails", targetTableDetails);
		// End, Target Table Details

		userPreInvokeDetails.put("InsertOrUpdate", true);
		userPreInvokeDetails.put("UpdateQueryCriteriaField", new String[] { "DEVICE_GUID" });

		// The list names the target columns for the staged rows. It is separate from the
		// PowerShell property names requested in run(); the two lists differ in names and count.
		String[] user_columns = {
				"DEVICE_GUID",
				"USER_CN",
				"DEVICE_TYPE",
				"DEVICE_ID",
				"FIRST_SYNC",
				"DEVICE_MODEL",
				"DEVICE_IMEI",
				"DEVICE_OS",
				"DISPLAY_NAME",
				"DELETED",
				"TIMESTAMP",
				"APP_CONFIG_ID",
				"LAST_SUCCESS_SYNC",
				"LAST_ATTEMPT_SYNC",
				"IDENTITY",
				"FOLDERS_SYNC",
				"STATUS",
				"DEVICE_OPERATOR",
				"CLIENT_TYPE",
				"CLIENT_VERSION",
				"DEVICE_ACCESS_STATE",
				"DEVICE_ACCESS_STATE_REASON",
				"POLICY_APPLIED",
				"POLICY_APPLICATION_STATUS",
				"LAST_POLICY_UPDATE_TIME",
				"IS_REMOTE_WIPE_SUPPORTED",
				"ENABLE_OUTBOUND_SMS", };
		userPreInvokeDetails.put("Columns", Arrays.asList(user_columns));
		retVal.put("O365DeviceDetails", userPreInvokeDetails);
		return retVal;
	}

	public void run() {
		try {
			registrationID = qf.registerForUpdation("Device");
			EmpUtil.log(2, "O365SyncDeviceListner:run Device Queue Registered: Reg ID " + registrationID);
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);

			// These are the device properties the PowerShell call is asked to return; updateData
			// reads Guid and Identity from them by these exact names.
			String columnList[] = { "Guid", "Identity",
					"LastSyncAttemptTime", "LastSuccessSync",
					"NumberOfFoldersSynced", "Status", "DeviceEnableOutboundSMS", "DevicePolicyApplied",
					"DevicePolicyApplicationStatus", "LastPolicyUpdateTime", "DeviceType", "DeviceID", "DeviceModel",
					"DeviceImei", "DeviceFriendlyName", "DeviceOS", "DeviceMobileOperator",
					"IsRemoteWipeSupported", "DeviceAccessState", "DeviceAccessStateReason", "ClientVersion",
					"ClientType", "FirstSyncTime" };

			SelectQuery sq = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
			sq.addSelectColumn(Column.getColumn("O365Mailboxes", "O365MAILBOX_ID"));
			sq.addSelectColumn(Column.getColumn("O365Mailboxes", "LEGACY_EXCHANGE_DN"));
			// Only this account's managed, non-deleted mailboxes are queried for devices.
			Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "APP_CONFIG_ID"), accountId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "MANAGED"), true, QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "DELETED"), false, QueryConstants.EQUAL));
			sq.setCriteria(c);
			DataObject mailboxDO = CommonUtil.getPersistence().get(sq);
			ArrayList<String> mailboxDNArrayList = new ArrayList<String>();
			Iterator<Row> iterator = mailboxDO.getRows("O365Mailboxes");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				mailboxDNArrayList.add((String) row.get("LEGACY_EXCHANGE_DN"));
			}
			// if size of mailboxDNs list is not 0, execute powershell command
			if (mailboxDNArrayList.size() != 0) {
				String mbxarray[] = mailboxDNArrayList.toArray(new String[mailboxDNArrayList.size()]);
				NativeException ne = new NativeException();
				// Passes this listener so each device row is delivered to updateData.
				PSNativeHandler.executePSCommand(mbxarray,columnList, credentials, this,ne);
				String severity = ne.getSeverityLevel("POWERSHELL");
				// A SEVERE error is thrown to the generic catch below, which only updates the
				// status updater. Otherwise the O365 dependency status is reset to "0".
				if(severity != null && severity.equals("SEVERE")) {
				throw ne;}
				else{
					HashMap<String,String> inputs=new HashMap<String,String>();
					inputs.put("moduleName", null);
					inputs.put("apiName", null);
					inputs.put("errorCode", null);
					inputs.put("status", "0");
					inputs.put("accountId", accountId.toString());
					DependencyChecker.getInstance().getHandler("O365").updateStatus(inputs);
				}

				// Polls every 100 ms until the queue has processed every queued row, so the
				// finally block does not close the queue early.
				while (!qf.isCompleted(registrationID)) {
					try {
						sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (statusUpdater != null) {
					statusUpdater.setIsCompleted(true);
					ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Sync Devices", loginId);
					ReportController.getInstance().removeStatusUpdater(genId);
				}
				EmpUtil.log(2, "SyncDevicePowerShellListener:end Device Queue Registered: Reg ID " + registrationID);
			} else {
				// With no mailboxes the PowerShell step and the wait are skipped; completion is
				// reported directly and the finally block still closes the queue.
				EmpUtil.log(2, "O365SyncDeviceListener::getMailboxLastLogonTime - mailboxDNArrayList.size() = 0");
				if (statusUpdater != null) {
					statusUpdater.setIsCompleted(true);
					ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Sync Devices", loginId);
					ReportController.getInstance().removeStatusUpdater(genId);
				}
			}
		} catch (Exception ex) {
			if (statusUpdater != null) {
				statusUpdater.setIsCompleted(true);
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering Sync Devices", loginId);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
			ex.printStackTrace();
		} finally {
			// Runs on every path, so the registration is always released and isCompleted becomes
			// true even after an exception.
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
		}
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
