/*
 * Reports MTL dependency failures for an organization's servers and validates the credentials that
 * MTL uses. checkStatus reads the MTL status data from DependencyDBHandler, skips rows whose
 * server is deleted, and throws a ServerDependencyException holding one ModuleException per
 * failing server. updateStatus parses string inputs and writes one server's status row.
 * checkActions handles only "checkCredentials": it validates through CredentialUtil, clears stored
 * logon failures when the credentials pass, and turns a failure into a ServerDependencyException.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MtlDependencyHandler implements DependencyHandler {
	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public void checkStatus(Long orgId, HashMap inputMap) throws Exception {
		logger.log(Level.INFO, "MtlDependencyHandler::checkStatus begins");
		// Stays null until the first failing row is found; if it is still null at the end, nothing
		// is thrown.
		Map<Long, ModuleException> serverExceptionList = null;
		try {
			Iterator<Row> rows = null;
			// server id
			Object serverID = null;
			// Without a SERVER_ID every status row of the organization is checked; with one, only
			// that server's rows are checked.
			if (inputMap != null) {
				serverID = inputMap.get("SERVER_ID");
			}
			Criteria orgIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject data = DependencyDBHandler.getDependencyData("MTL");
			if (serverID != null) {
				Criteria serverIdCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, QueryConstants.EQUAL);
				rows = data.getRows("ServerDependencyStatus", orgIdCrit.and(serverIdCrit));
			} else {
				rows = data.getRows("ServerDependencyStatus", orgIdCrit);
			}
			while (rows.hasNext()) {
				Row r = rows.next();
				if (r != null) {
					// Skip deleted servers which are still residing in
					// the ServerDependencyStatus table
					Criteria serverDelCrit = new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.FALSE, QueryConstants.EQUAL);
					// This runs a separate Servers query for every status row.
					serverDelCrit = serverDelCrit.and(new Criteria(Column.getColumn("Servers", "SERVER_ID"), r.get("SERVER_ID"), QueryConstants.EQUAL));
					DataObject serverDO = CommonUtil.getPersistence().get("Servers", serverDelCrit);
					// A server with no non-deleted Servers row is skipped, even if its status
					// shows a failure.
					if (serverDO.size("Servers") <= 0) {
						continue;
					}

					Integer status = (Integer) r.get("STATUS");
					// Status 0 means healthy, and any nonzero value becomes an exception.
					if (status != 0) {
						if (serverExceptionList == null) {
							serverExceptionList = new HashMap<Long, ModuleException>();
						}
						String moduleName = (String) r.get("MODULE_NAME");
						String apiName = (String) r.get("API_NAME");
						String errorCode = (String) r.get("ERROR_CODE");
						Long server = (Long) r.get("SERVER_ID");
						ModuleException me = ModuleExceptionFactory.getException("MTL", moduleName, apiName, errorCode, null, null, orgId);
						// Keyed by server id, so when one server has several failing rows, the
						// last row read wins.
						serverExceptionList.put(server, me);
					}
				}
			}
			if (serverExceptionList != null) {
				DependencyException de = new ServerDependencyException(orgId, serverExceptionList);
				// Any MTL row of this org with DATA_COLLECTED_ONCE true sets the flag. The lookup is not
				// limited to one server.
				Criteria dataCollectedOnceCrit = new Criteria(Column.getColumn("ServerDependencyStatus", "DATA_COLLECTED_ONCE"), true, QueryConstants.EQUAL);
				Row r = data.getRow("ServerDependencyStatus", orgIdCrit.and(dataCollectedOnceCrit));
				de.setDataCollectedOnce(r != null);
				throw de;
			}
		} catch (DependencyException de) {
			throw de;
		} catch (Exception e) {
			// Any other failure is printed and swallowed; the method then logs its end and returns
			// normally, reporting no problem.
			e.printStackTrace();
		}
		logger.log(Level.INFO, "MtlDependencyHandler::checkStatus ends");

	}

	@Override
	public void updateStatus(HashMap<String, String> inputs) {
		// All values arrive as strings; a missing or non-numeric orgId, serverId or status raises
		// a NumberFormatException to the caller, since nothing here catches it.
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName = inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		DependencyDBHandler.updateServerStatus("MTL", orgId, serverId, status, moduleName, apiName, errorCode, null);

	}

	/**
	 * @param type
	 *            "checkCredentials"; any other type returns false.
	 * @param inputs
	 *            The Map contains the inputs:
	 *            <ul>
	 *            <li><b>orgId</b> - The organization id.</li>
	 *            <li><b>domainName</b> - The domain name of the credential.</li>
	 *            <li><b>userName</b> - The user name of the credential.</li>
	 *            <li><b>password</b> - The password of the credential.</li>
	 *            </ul>
	 *            Returns true if the credentials are valid; invalid credentials are reported
	 *            as a DependencyException for the UI to show.
	 * 
	 * @throws Exception
	 */
	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {

		logger.log(Level.INFO, "Entering checkActions for MTL Dependency");
		Map<Long, ModuleException> serverExceptionMap = null;
		Long orgId = null;
		// A credential check is not tied to one server, so a failure is keyed under server id 0.
		Long serverID = 0L;
		if (inputs != null) {
			// orgId is parsed outside the try block, so a non-numeric value reaches the caller as
			// a NumberFormatException rather than a false result.
			orgId = Long.parseLong((String) inputs.get("orgId"));
		}

		try {
			if (type.equalsIgnoreCase("checkCredentials")) {
				String domainName = (String) inputs.get("domainName");
				String userName = (String) inputs.get("userName");
				String password = (String) inputs.get("password");
				if (!validateCredentials(orgId, userName, domainName, password)) {
					return false;
				}
			} else {
				return false;
			}
		}

		catch (ModuleException me) {

			// The ModuleException thrown by validateCredentials is wrapped under server 0 in a
			// ServerDependencyException for the UI.
			if (serverExceptionMap == null) {

				serverExceptionMap = new HashMap<Long, ModuleException>();
			}
			serverExceptionMap.put(serverID, me);
			DependencyException de = new ServerDependencyException(orgId, serverExceptionMap);

			Criteria serverIDCri = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria orgID = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dao = DependencyDBHandler.getDependencyData("MTL");
			// Unlike checkStatus, the collected-once flag here reflects only whether a status row
			// exists for this organization and server 0, whatever its DATA_COLLECTED_ONCE value.
			Row r = dao.getRow("ServerDependencyStatus", orgID.and(serverIDCri));
			de.setDataCollectedOnce(r != null);
			throw de;
		}

		catch (Exception e) {
			// Any other failure, including a database error during the status cleanup, is printed
			// and reported as false.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * This method validates credentials and, when they are valid, clears the
	 * stored logon failure statuses.
	 * 
	 * @param orgID
	 * @param userName
	 * @param domainName
	 * @param password
	 * @throws ModuleException
	 */

	private boolean validateCredentials(Long orgID, String userName, String domainName, String password) throws Exception {
		boolean retVal = true;

		// A rejected credential throws a logon-failure exception carrying the user and domain. It
		// uses the same module, API and code that the cleanup below matches on.
		if (!CredentialUtil.validateAndUpdateCredential(domainName, userName, password, orgID, null)) {
			retVal = false;
			throw ModuleExceptionFactory.getException("MTL", "getLogFileNames", "FindFirstFile", "8007052e", userName, domainName, orgID);
		} else {
			logger.log(Level.INFO, "MtlDependencyHandler::validateCredentials() logon failure - unknown username or bad password error");
			DataObject data = DependencyDBHandler.getDependencyData("MTL");
			// On valid credentials, every MTL status row of this org holding this exact logon failure is reset
			// to status 0 with module, API and code cleared.
			Iterator rows = data.getRows("ServerDependencyStatus", new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgID, QueryConstants.EQUAL));
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Integer status = (Integer) row.get("STATUS");

				if (status != 0) {

					String moduleName = (String) row.get("MODULE_NAME");
					String errorCode = (String) row.get("ERROR_CODE");
					String apiName = (String) row.get("API_NAME");
					Long serverID = (Long) row.get("SERVER_ID");

					// Matching is case-insensitive, and rows that hold other failures are left
					// untouched.
					if (moduleName.equalsIgnoreCase("getLogFileNames") && errorCode.equalsIgnoreCase("8007052e") && apiName.equalsIgnoreCase("FindFirstFile")) {

						DependencyDBHandler.updateServerStatus("MTL", orgID, serverID, Integer.valueOf(0), null, null, null, null);
					}
				}
			}

		}
		return retVal;
	}

	@Override
	public String getRegistryValues(String path, String key) {

		// MTL has no registry values, so this always returns null.
		return null; // No registry values
	}

}
