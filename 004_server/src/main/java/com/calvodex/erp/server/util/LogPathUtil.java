/*
 * Reads and writes per-server log locations and advanced IIS logging settings through the
 * persistence layer returned by CommonUtil.getPersistence(). Read methods query the Servers or
 * AdvanceIISLoggingDetails table by server id and copy row columns into maps keyed by fixed
 * strings, or return a single path. Update methods fetch the row, set its columns, then call
 * updateRow followed by the persistence update. Every method catches exceptions, prints the stack
 * trace and returns what it had built so far, a default, or a message from the bundle. Null paths
 * read back as "" or "-", and "" or "-" sent on update are stored as null, so the two directions
 * round-trip.
 */
package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class LogPathUtil {
	/**
	 * Builds an id-to-display-name map from every Organizations row, since the null Criteria puts
	 * no filter on the fetch; if the query fails the map comes back empty or partly filled.
	 */
	public static Map<Long, String> getOrganizationMap() {
		final Map<Long, String> organizationMap = new HashMap<>();
		try {
			final Criteria c = null;
			final DataObject dao = CommonUtil.getPersistence().get("Organizations", c);
			if (dao.size("Organizations") > 0) {
				Iterator<Row> iterator = dao.getRows("Organizations");
				while (iterator.hasNext()) {
					Row orgRow = iterator.next();
					// If two rows share an ORG_ID, the later row's name replaces the earlier one.
					organizationMap.put((Long) orgRow.get("ORG_ID"), (String) orgRow.get("DISPLAY_NAME"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return organizationMap;
	}

	/**
	 * Copies the matching Servers row into the map, turning missing paths into "" rather than the
	 * "-" used by getLogPath(Long), and leaving out serverRole; when no row matches, the map is
	 * empty.
	 */
	public static Map<String, Object> getLogPaths(Long serverId) {
		final Map<String, Object> logPathMap = new HashMap<>();
		try {
			final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			final DataObject dao = CommonUtil.getPersistence().get("Servers", c);
			if (dao.size("Servers") > 0) {
				Iterator<Row> iterator = dao.getRows("Servers");
				// Each pass writes the same keys, so if several rows matched, the last one read is
				// what remains.
				while (iterator.hasNext()) {
					Row serverRow = iterator.next();
					logPathMap.put("serverId", (Long) serverRow.get("SERVER_ID"));
					logPathMap.put("serverName", (String) serverRow.get("SERVER_NAME"));
					String msgLogPath = (String) serverRow.get("UPDATED_MSG_LOG_PATH");
					if(msgLogPath==null) {
						msgLogPath= "";
					}
					logPathMap.put("msgLogPath", msgLogPath);
					String owaLogPath = (String) serverRow.get("UPDATED_IIS_LOG_PATH");
					if(owaLogPath==null) {
						owaLogPath= "";
					}
					logPathMap.put("owaLogPath", owaLogPath);
					String failedOwaLogPath = (String) serverRow.get("IIS_FAILED_LOG_PATH");
					if(failedOwaLogPath==null) {
						failedOwaLogPath= "";
					}
					logPathMap.put("failedOwaLogPath", failedOwaLogPath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logPathMap;
	}

	/**
	 * Same lookup as getLogPaths but reads the one row with getRow, adds serverRole, and shows
	 * missing paths as "-", the placeholder that updateLogPath turns back into null.
	 */
	public static Map<String, Object> getLogPath(Long serverId) {
		final Map<String, Object> logPathMap = new HashMap<>();
		try {
			final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			final DataObject dao = CommonUtil.getPersistence().get("Servers", c);
			if (dao.size("Servers") > 0) {
				Row serverRow = dao.getRow("Servers");
				logPathMap.put("serverName", (String) serverRow.get("SERVER_NAME"));
				logPathMap.put("serverRole", (Integer) serverRow.get("SERVER_ROLE"));
				// fetching msg , owa & failed owa logs
				String msgLogPath = (String) serverRow.get("UPDATED_MSG_LOG_PATH");
				if(msgLogPath==null) {
					msgLogPath= "-";
				}
				logPathMap.put("msgLogPath", msgLogPath);
				String owaLogPath = (String) serverRow.get("UPDATED_IIS_LOG_PATH");
				if(owaLogPath==null) {
					owaLogPath= "-";
				}
				logPathMap.put("owaLogPath", owaLogPath);
				String failedOwaLogPath = (String) serverRow.get("IIS_FAILED_LOG_PATH");
				if(failedOwaLogPath==null) {
					failedOwaLogPath= "-";
				}
				logPathMap.put("failedOwaLogPath", failedOwaLogPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logPathMap;
	}

	/**
	 * Changes only the path columns whose keys are present in json and leaves the others as
	 * stored; returns null on success or when no server row matches, and the bundle's error text
	 * when anything throws.
	 */
	public static String updateLogPath(ResourceBundle resourceBundle, Long serverId, JSONObject json) {
		String message = null;
		try {
			final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			final DataObject dao = CommonUtil.getPersistence().get("Servers", c);
			if (dao.size("Servers") > 0) {
				Row serverRow = dao.getRow("Servers");
				String value = null;
				// A non-string value for a key fails the cast below, which is caught and turned
				// into the error message.
				if (json.has("msgLogPath")) {
					value = (String) json.get("msgLogPath");
					// Both "" and "-" clear the column, so sending msgLogPath "-" stores null, and
					// getLogPath later reports it as "-" again.
					serverRow.set("UPDATED_MSG_LOG_PATH", ((value.equals("") || value.equals("-")) ? null : value));
				}
				if (json.has("owaLogPath")) {
					value = (String) json.get("owaLogPath");
					serverRow.set("UPDATED_IIS_LOG_PATH", ((value.equals("") | value.equals("-")) ? null : value));
				}
				if (json.has("failedOwaLogPath")) {
					value = (String) json.get("failedOwaLogPath");
					serverRow.set("IIS_FAILED_LOG_PATH", ((value.equals("") | value.equals("-")) ? null : value));
				}
				// The flag is set whenever the row exists, even if json held none of the three
				// keys.
				serverRow.set("IS_CUSTOM_UPDATED", Boolean.TRUE);
				dao.updateRow(serverRow);
				// updateRow records the change in the in-memory DataObject, and the persistence
				// update call saves it.
				CommonUtil.getPersistence().update(dao);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = resourceBundle.getString("erp.admin.logPath.status_msg_error_updating_log_path");
		}
		return message;
	}

	/**
	 * Picks one path by logType, matched without regard to case: "owa", "failed_owa" or "msg"; any
	 * other type, no matching row or a failed query leaves the "-" default.
	 */
	public static String getLogPath(Long serverId, String logType) {
		String logPath = "-";
		try {
			final Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			final DataObject dao = CommonUtil.getPersistence().get("Servers", c);
			if (dao != null && !dao.isEmpty()) {
				Row row = dao.getRow("Servers");
				if (logType.equalsIgnoreCase("owa")) {
					logPath = (String) row.get("UPDATED_IIS_LOG_PATH");
				} else if (logType.equalsIgnoreCase("failed_owa")) {
					logPath = (String) row.get("IIS_FAILED_LOG_PATH");
				} else if (logType.equalsIgnoreCase("msg")) {
					logPath = (String) row.get("UPDATED_MSG_LOG_PATH");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A null column value read above also comes back as "-".
		return (logPath == null ? "-"  : logPath);
	}

	/**
	 * First asks LogUtil for the server's IIS version and stores it through updateIISVersion when
	 * one is found; a null or empty version only adds IISErr "true", and the settings row is still
	 * read. If no row exists, the map holds at most IISErr.
	 */
	public static Map<String, Object> getAdvancedIISSettings(Long orgID, Long serverID) {

		final Map<String, Object> advIISMap = new HashMap<>();		
		/* Function calls for IIS Log */
		String iisversion = LogUtil.getIISVersion(orgID,serverID);
		if((iisversion != null) && !iisversion.equalsIgnoreCase("")) {
			LogUtil.updateIISVersion(serverID, iisversion);
		}else {
			advIISMap.put("IISErr", "true");
		}
		try {
			final SelectQuery sqServer = new SelectQueryImpl(Table.getTable("AdvanceIISLoggingDetails"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "IIS_VERSION"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "HEADER_NAMES"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "ADV_LOG_NAME"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "ADV_LOGGING_ENABLED_IIS"));
			Criteria crit = new Criteria(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			sqServer.setCriteria(crit);

			final DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			
			if (serverDO.size("AdvanceIISLoggingDetails") > 0) {
				final Row serverRow = serverDO.getRow("AdvanceIISLoggingDetails");
				// serverId and isAdvenabled keep the types the row returns, while the other three
				// values are cast to String.
				advIISMap.put("serverId", serverRow.get("SERVER_ID"));
				advIISMap.put("iisVersion", (String) serverRow.get("IIS_VERSION"));
				advIISMap.put("advHeaderName", (String) serverRow.get("HEADER_NAMES"));
				advIISMap.put("advLogName", (String)serverRow.get("ADV_LOG_NAME"));
				advIISMap.put("isAdvenabled",serverRow.get("ADV_LOGGING_ENABLED_IIS"));
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return advIISMap;
	}

	/**
	 * Returns true only when at least one AdvanceIISLoggingDetails row exists for the server; a
	 * failed query is reported as false.
	 */
	public static boolean isAdvancedIISSettingsAvailable(Long serverID) {

		try {
			final SelectQuery sqServer = new SelectQueryImpl(Table.getTable("AdvanceIISLoggingDetails"));
			sqServer.addSelectColumn(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"));
			Criteria crit = new Criteria(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			sqServer.setCriteria(crit);

			final DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			
			if (serverDO.size("AdvanceIISLoggingDetails") > 0) { // Available
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/*
	 * updates, advanced IIS settings(logName, headerName, isAdvEnabled) information
	 */

	public static String updateAdvancedIISSettings(ResourceBundle resourceBundle, Long serverId, String logName, String headerName,
			String isAdvenabled) {
		// Stays null on success and when no settings row can be found even after the create step;
		// set only in the catch block.
		String message = null;
		try {
			Criteria c = new Criteria(Column.getColumn("AdvanceIISLoggingDetails", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getPersistence().get("AdvanceIISLoggingDetails", c);
			
			if (dao.size("AdvanceIISLoggingDetails") == -1) {
				// no settings row yet: create one with the default IIS version
				LogUtil.updateIISVersion(serverId, "IIS 7");
			}
			// The query runs again so that a row created by updateIISVersion just above is seen by
			// the update below.
			dao = CommonUtil.getPersistence().get("AdvanceIISLoggingDetails", c);

			if (dao.size("AdvanceIISLoggingDetails") > 0) {
				Row sttingsRow = dao.getRow("AdvanceIISLoggingDetails");
				sttingsRow.set("ADV_LOG_NAME", logName);
				sttingsRow.set("HEADER_NAMES", headerName);
				// The flag is written exactly as the caller passed it, as a String.
				sttingsRow.set("ADV_LOGGING_ENABLED_IIS", isAdvenabled);
				dao.updateRow(sttingsRow);
				CommonUtil.getPersistence().update(dao);
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = resourceBundle.getString("error while saving settings");
		}
		return message;
	}
}
