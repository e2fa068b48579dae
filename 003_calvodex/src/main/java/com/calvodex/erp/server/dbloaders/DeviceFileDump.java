package com.calvodex.erp.server.dbloaders;

import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Writes ActiveSync devices to the DeviceDetails and O365DeviceDetails temp tables. Each device is
 * a Properties as the sync device listeners queue it: the Exchange PowerShell property names
 * (DeviceType, ...) or the directory attribute names (msExchDeviceType, ...), plus objectGUID,
 * canonicalName (the owner), ORG_ID or APP_CONFIG_ID.
 */
public class DeviceFileDump extends FileDumpWriter {

	/**
	 * Column name to property name (PowerShell form; the directory form is "msExch" + name).
	 */
	private static final HashMap<String, String> COLUMN_PROPERTIES = new HashMap<String, String>();

	static {
		String[][] columnProperties = {{"DEVICE_GUID", "objectGUID"}, {"USER_CN", "canonicalName"},
				{"DEVICE_TYPE", "DeviceType"}, {"DEVICE_ID", "DeviceID"}, {"FIRST_SYNC", "FirstSyncTime"},
				{"DEVICE_MODEL", "DeviceModel"}, {"DEVICE_IMEI", "DeviceImei"}, {"DEVICE_OS", "DeviceOS"},
				{"DISPLAY_NAME", "DeviceFriendlyName"}, {"ORG_ID", "ORG_ID"}, {"APP_CONFIG_ID", "APP_CONFIG_ID"},
				{"LAST_SUCCESS_SYNC", "LastSuccessSync"}, {"LAST_ATTEMPT_SYNC", "LastSyncAttemptTime"},
				{"IDENTITY", "Identity"}, {"FOLDERS_SYNC", "NumberOfFoldersSynced"}, {"STATUS", "Status"},
				{"DEVICE_OPERATOR", "DeviceMobileOperator"}, {"CLIENT_TYPE", "ClientType"},
				{"CLIENT_VERSION", "ClientVersion"}, {"DEVICE_ACCESS_STATE", "DeviceAccessState"},
				{"DEVICE_ACCESS_STATE_REASON", "DeviceAccessStateReason"}, {"POLICY_APPLIED", "DevicePolicyApplied"},
				{"POLICY_APPLICATION_STATUS", "DevicePolicyApplicationStatus"},
				{"LAST_POLICY_UPDATE_TIME", "LastPolicyUpdateTime"}, {"IS_REMOTE_WIPE_SUPPORTED", "IsRemoteWipeSupported"},
				{"ENABLE_OUTBOUND_SMS", "DeviceEnableOutboundSMS"}};
		for (String[] columnProperty : columnProperties) {
			COLUMN_PROPERTIES.put(columnProperty[0], columnProperty[1]);
		}
	}

	public DeviceFileDump(String tableName) {
		super(tableName);
	}

	public void writeData(ArrayList devices, List<String> columns) {
		String fieldDelimiter = DBUtil.getFieldDelimiter();
		String dateTime = TimeUtil.getCurrentDateTime();
		Iterator iterator = devices.iterator();
		while (iterator.hasNext()) {
			Properties device = (Properties) iterator.next();
			String writeToFile = "";
			for (int i = 0; i < columns.size(); i++) {
				writeToFile += getDeviceFieldValue(columns.get(i), device, dateTime);
				if (i != columns.size() - 1) {
					writeToFile += fieldDelimiter;
				}
			}
			writeToFile = writeToFile.replaceAll("\\u000A", " ");
			writer.println(writeToFile);
		}
	}

	private String getDeviceFieldValue(String fieldName, Properties device, String dateTime) {
		String value = null;
		if (fieldName.equals("DELETED")) {
			value = "0";
		} else if (fieldName.equals("TIMESTAMP")) {
			value = dateTime;
		} else {
			String property = COLUMN_PROPERTIES.containsKey(fieldName) ? COLUMN_PROPERTIES.get(fieldName) : fieldName;
			value = getProperty(device, property);
			if (value == null) {
				value = getProperty(device, "msExch" + property);
			}
		}
		if (value == null || value.equals("-1")) {
			return nullChar;
		}
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		return queryGenerator.getEscapedString(value);
	}

	/**
	 * The value of the property, its name matched ignoring case.
	 */
	private static String getProperty(Properties device, String name) {
		String value = device.getProperty(name);
		if (value == null) {
			for (String key : device.stringPropertyNames()) {
				if (key.equalsIgnoreCase(name)) {
					return device.getProperty(key);
				}
			}
		}
		return value;
	}
}
