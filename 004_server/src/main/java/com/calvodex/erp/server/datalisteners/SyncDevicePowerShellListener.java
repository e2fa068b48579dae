/*
 * Gathers ActiveSync devices on its own thread and feeds them to the QueueFactory registration for
 * Device. run registers and sends the pre-invoke details, then finds a connection server and runs
 * the PowerShell command with this object as the callback, so each device map arrives in
 * updateData. updateData reads registrationID, which run sets before the command, and queues one
 * Properties per device. run then waits for the queue, and its finally block post-invokes,
 * de-registers and marks this listener and any status updater complete.
 */
package com.calvodex.erp.server.datalisteners;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.PSNativeHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.queue.QueueFactory;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.StatusUpdater;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.RandomNumberGenerator;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Gathers the ActiveSync devices of an organization through Exchange PowerShell
 * (Get-ActiveSyncDevice, run on the organization's first Exchange 2010 or later server that has a
 * PowerShell connection URI) and queues them for the DeviceDetails table, like SyncDeviceListener
 * does for the devices read from the directory. Each device is passed on with the directory
 * attribute names as well (msExchDeviceType for DeviceType ...), so status updaters and the device
 * dump read both kinds alike. The thread starts in the constructor.
 */
public class SyncDevicePowerShellListener extends Thread implements NativeListener {

	/**
	 * DeviceDetails columns written when the caller names none.
	 */
	private static final String[] DEFAULT_COLUMNS = {"DEVICE_GUID", "USER_CN", "DEVICE_TYPE", "DEVICE_ID", "FIRST_SYNC",
			"DEVICE_MODEL", "DEVICE_IMEI", "DEVICE_OS", "DISPLAY_NAME", "DELETED", "TIMESTAMP", "ORG_ID",
			"LAST_SUCCESS_SYNC", "LAST_ATTEMPT_SYNC", "IDENTITY", "FOLDERS_SYNC", "STATUS", "DEVICE_OPERATOR",
			"CLIENT_TYPE", "CLIENT_VERSION", "DEVICE_ACCESS_STATE", "DEVICE_ACCESS_STATE_REASON", "POLICY_APPLIED",
			"POLICY_APPLICATION_STATUS", "LAST_POLICY_UPDATE_TIME", "IS_REMOTE_WIPE_SUPPORTED", "ENABLE_OUTBOUND_SMS"};

	/**
	 * Properties asked from Get-ActiveSyncDevice.
	 */
	private static final String[] PS_COLUMNS = {"Guid", "Identity", "LastSyncAttemptTime", "LastSuccessSync",
			"NumberOfFoldersSynced", "Status", "DeviceEnableOutboundSMS", "DevicePolicyApplied",
			"DevicePolicyApplicationStatus", "LastPolicyUpdateTime", "DeviceType", "DeviceID", "DeviceModel",
			"DeviceImei", "DeviceFriendlyName", "DeviceOS", "DeviceMobileOperator", "IsRemoteWipeSupported",
			"DeviceAccessState", "DeviceAccessStateReason", "ClientVersion", "ClientType", "FirstSyncTime"};

	/**
	 * Assigned in run, not in the constructor; updateData and the finally block of run read it.
	 */
	private Long registrationID;
	private Long orgId;
	private QueueFactory qf = null;
	private String gc = null;
	private Properties domainCredentials = null;
	/**
	 * Volatile because run sets it on this thread while other threads poll isCompleted.
	 */
	private volatile boolean isCompleted = false;
	private Long genId = 0L;
	private Long loginId = 0L;
	private StatusUpdater syncDeviceStatus = null;
	/**
	 * Sent to the queue as Columns; the shorter constructors pass DEFAULT_COLUMNS.
	 */
	private List colList = null;

	/**
	 * With no status updater, genId and loginId are 0 and no report generation details are
	 * written.
	 */
	public SyncDevicePowerShellListener(String gc, Properties domainCredentials, long orgID) {
		this(gc, domainCredentials, orgID, null, 0L, 0L, Arrays.asList(DEFAULT_COLUMNS));
	}

	public SyncDevicePowerShellListener(String gc, Properties domainCredentials, long orgID, StatusUpdater statupd, Long genId, Long loginId) {
		this(gc, domainCredentials, orgID, statupd, genId, loginId, Arrays.asList(DEFAULT_COLUMNS));
	}

	public SyncDevicePowerShellListener(String gc, Properties domainCredentials, long orgID, StatusUpdater statupd, Long genId, Long loginId, List colList) {
		qf = QueueFactory.getInstance();
		this.gc = gc;
		this.orgId = orgID;
		this.domainCredentials = domainCredentials;
		this.syncDeviceStatus = statupd;
		this.genId = genId;
		this.loginId = loginId;
		this.colList = colList;
		// Marked incomplete before the thread starts, so the updater reads as running until the
		// finally block of run sets it back to true.
		if (syncDeviceStatus != null) {
			syncDeviceStatus.setIsCompleted(false);
		}
		// start comes last, so run sees every field assigned above.
		start();
	}

	@Override
	public void updateData(Object data) {
		if (data == null) {
			return;
		}
		Properties prop = new Properties();
		// Entries with a null key or value are dropped, and every other value is stored as its
		// string form. Keys that start with Device, and FirstSyncTime, are also stored with an
		// msExch prefix, so DeviceModel is stored under msExchDeviceModel as well.
		for (Object entryObj : ((Map) data).entrySet()) {
			Map.Entry entry = (Map.Entry) entryObj;
			if (entry.getKey() != null && entry.getValue() != null) {
				String key = entry.getKey().toString();
				prop.setProperty(key, entry.getValue().toString());
				if (key.startsWith("Device") || key.equals("FirstSyncTime")) {
					prop.setProperty("msExch" + key, entry.getValue().toString());
				}
			}
		}
		String guid = prop.getProperty("Guid");
		// A device without a Guid has no DEVICE_GUID key, so it is neither reported nor queued.
		if (guid == null) {
			return;
		}
		// A Guid of ab12 becomes {AB12}, the braced upper-case form.
		prop.setProperty("objectGUID", "{" + guid.toUpperCase() + "}");
		// The owner is the part of the identity before the device container, as in
		// SyncDeviceListener: "example.com/Users/u1/ExchangeActiveSyncDevices/dev1" gives
		// "example.com/Users/u1".
		String identity = prop.getProperty("Identity", "");
		int pos = identity.indexOf("/ExchangeActiveSyncDevices");
		// The test is pos > 0, not pos >= 0, so an identity that lacks the container text, or
		// starts with it, is kept whole.
		prop.setProperty("canonicalName", pos > 0 ? identity.substring(0, pos) : identity);
		prop.setProperty("ORG_ID", orgId.toString());
		prop.setProperty("REG_ID", registrationID.toString());
		prop.setProperty("REPORT_TYPE", "GENERAL");
		// The status updater sees each device before it is queued.
		if (syncDeviceStatus != null) {
			syncDeviceStatus.updateStatus(prop);
		}
		qf.updateData(registrationID, prop);
	}

	public Hashtable getPreInvokeDetails() {
		Hashtable retVal = new Hashtable();
		Hashtable devicePreInvokeDetails = new Hashtable();
		Hashtable tempTableDetails = new Hashtable();
		// The current milliseconds plus a random integer make it unlikely that two listeners
		// started in the same millisecond share a temp table name.
		tempTableDetails.put("TableName", "DeviceDetails_temp_" + (System.currentTimeMillis() + RandomNumberGenerator.GetRandomInteger()));
		tempTableDetails.put("PrimaryKey", new String[]{"DEVICE_GUID"});
		devicePreInvokeDetails.put("TempTableDetails", tempTableDetails);
		Hashtable targetTableDetails = new Hashtable();
		targetTableDetails.put("TableName", "DeviceDetails");
		Hashtable deleteHandler = new Hashtable();
		deleteHandler.put("DeleteHandlerType", "UpdateDeleteField");
		deleteHandler.put("TableName", "DeviceDetails");
		deleteHandler.put("TimeFieldName", "TIMESTAMP");
		// The current time is captured when the details are built, at the start of run, and passed
		// to the delete handler with the organization id.
		deleteHandler.put("CurrentDateTime", TimeUtil.getCurrentDateTime());
		deleteHandler.put("OrgID", orgId);
		targetTableDetails.put("DeleteHandler", deleteHandler);
		devicePreInvokeDetails.put("TargetTableDetails", targetTableDetails);
		// DEVICE_GUID is both the temp table key and the field that matches rows in DeviceDetails.
		devicePreInvokeDetails.put("UpdateQueryCriteriaField", new String[]{"DEVICE_GUID"});
		devicePreInvokeDetails.put("InsertOrUpdate", true);
		devicePreInvokeDetails.put("Columns", colList);
		retVal.put("Device", devicePreInvokeDetails);
		return retVal;
	}

	@Override
	public boolean isCompleted() {
		return isCompleted;
	}

	@Override
	public void run() {
		try {
			// Registration and pre-invoke come before any PowerShell output, because updateData
			// needs registrationID and the queue must already be set up.
			registrationID = qf.registerForUpdation("Device");
			setName(getClass().getSimpleName() + "_" + orgId);
			qf.queuePreInvoke(getPreInvokeDetails(), registrationID);
			Row server = getConnectionServer();
			if (server != null) {
				NativeException ne = new NativeException();
				PSNativeHandler.executePSCommand((String) server.get("SERVER_FLAT_NAME"), (String) server.get("CONNECTION_URI"),
						"Get-ActiveSyncDevice", PS_COLUMNS, domainCredentials, this, ne, null);
				// Only a SEVERE PowerShell severity aborts the run. The catch block then reports
				// the error text instead of plain completion.
				String severity = ne.getSeverityLevel("POWERSHELL");
				if (severity != null && severity.equals("SEVERE")) {
					throw ne;
				}
			} else {
				// When no server matches, nothing is queued, but run still waits on the queue and
				// reports completion.
				EmpUtil.log(2, "SyncDevicePowerShellListener: no Exchange 2010 or later server with a PowerShell URI in org " + orgId);
			}
			// Polls every 100 ms until the queue reports this registration completed.
			while (!qf.isCompleted(registrationID)) {
				Thread.sleep(100);
			}
			if (syncDeviceStatus != null) {
				ReportController.updateReportGenerationDetails(genId, 1, "Completed Gathering Sync Devices", loginId);
			}
		} catch (Exception e) {
			if (syncDeviceStatus != null) {
				ReportController.updateReportGenerationDetails(genId, 1, "Error - Completed Gathering Sync Devices", loginId);
			}
			e.printStackTrace();
		} finally {
			// Post-invoke and de-registration run on success and failure alike; isCompleted is set
			// only after both.
			qf.queuePostInvoke(registrationID);
			qf.deRegister(registrationID);
			isCompleted = true;
			if (syncDeviceStatus != null) {
				syncDeviceStatus.setIsCompleted(true);
				ReportController.getInstance().removeStatusUpdater(genId);
			}
		}
	}

	/**
	 * The organization's first Exchange 2010 or later server, edge transport servers left out,
	 * that has a PowerShell connection URI; null when there is none.
	 */
	private Row getConnectionServer() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Servers"));
		// A null table with * selects every Servers column.
		sq.addSelectColumn(Column.getColumn(null, "*"));
		Criteria crit = new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL);
		// Only servers of this organization that are not marked deleted.
		crit = crit.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
		sq.setCriteria(crit);
		Iterator iterator = CommonUtil.getPersistence().get(sq).getRows("Servers");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			String version = (String) row.get("SERVER_VERSION");
			Object role = row.get("SERVER_ROLE");
			// The role is tested as a bit mask: a role value of 96 (0x60) has 0x40 set, so that
			// server is skipped.
			boolean isEdge = role != null && (((Number) role).intValue() & 0x40) == 64;
			// The server needs a 14. or 15. version prefix, no 0x40 role bit and a non-null
			// CONNECTION_URI; the first matching row in result order is used.
			if (version != null && (version.startsWith("14.") || version.startsWith("15.")) && !isEdge
					&& row.get("CONNECTION_URI") != null) {
				return row;
			}
		}
		return null;
	}

	@Override
	public String getDependencyType() {
		return null;
	}
}
