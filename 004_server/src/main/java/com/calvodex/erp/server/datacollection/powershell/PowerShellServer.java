/*
 * Wraps one server id and reads its details from persistence on demand. The name and connection
 * URI come from the Servers table, and the org id comes through PowerShellServerDBHandler. Status,
 * error code, read time and admin flag are read or written on the PowerShellServer row fetched by
 * that handler. Each status method fetches a fresh DataObject, changes the row in it, then writes
 * the whole object back through CommonUtil's persistence. The running flag lives only in memory
 * and is guarded by the object's lock, while the mailbox id list and action are kept as passed in.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/** This class define Exchange Server. */
public class PowerShellServer {

	/**
	 * Key for every lookup below; the cached name, URI and org id all depend on it staying the
	 * same for the object's life.
	 */
	private Long serverID;

	private String serverName = null;

	/**
	 * Held only in memory, never persisted, and false on every new instance.
	 */
	private boolean isRunning = false;

	private ArrayList<Long> mailboxIds;

	private PowerShellServerAction pssAction;

	private String connectionUri = null;

	private Long orgID;

	public PowerShellServer(Long serverID, ArrayList<Long> mailboxIds, PowerShellServerAction dclsAction) {
		this.serverID = serverID;
		this.mailboxIds = mailboxIds;
		this.pssAction = dclsAction;
		isRunning = false;
	}

	/** Syncronized to avoid concurrent read write */
	public synchronized void setIsRunning(boolean value){
		isRunning = value;
	}

	/** Syncronized to avoid concurrent read write */
	public synchronized boolean getIsRunning(){
		return isRunning;
	}

	public Long getServerID(){
		return serverID;
	}

	public String getServerName() {
		// Cached after the first successful read; if no Servers row matches or the query throws,
		// the field stays null and the next call queries again.
		if(serverName == null) {
			try {
				Criteria serverIDCriteria = new Criteria(	Column.getColumn("Servers", "SERVER_ID"),	serverID, QueryConstants.EQUAL);
				DataObject evtServerDAO = CommonUtil.getPersistence().get("Servers", serverIDCriteria);
				Row row = evtServerDAO.getRow("Servers");
				if (row != null) {
					serverName = (String) row.get("SERVER_NAME");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return serverName;
	}

	/**
	 * This fn is used to update the microsoft Exchange server
	 * table with the latest read time and status.
	 *
	 */
	@SuppressWarnings("rawtypes")
	public void updateServerStatus(Hashtable status, String gatheringType) {
		try {

			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(serverID);

			Row rowEvtServer = evtServerDAO.getRow("PowerShellServer");
			if (rowEvtServer != null) {
				// The read time is stamped on every call, whatever status is passed.
				rowEvtServer.set("LAST_READ_TIME", TimeUtil.getCurrentDateTime());

				// Values are cast to String, so a non-String entry throws ClassCastException; the
				// catch below only prints it, and the update at the end is never reached. A
				// missing key writes null to the column.
				rowEvtServer.set("STATUS", (String)status.get("STATUS"));
				rowEvtServer.set("ERROR_CODE", (String)status.get("ERROR_CODE"));

				evtServerDAO.updateRow(rowEvtServer);

				// The row is logged only when an error code is present.
				if(status.get("ERROR_CODE") != null)
				{
					EmpUtil.logging(Level.FINE, "RowEvtServer " + rowEvtServer, gatheringType);
				}
			}
			// Runs whether or not a row was found.
			CommonUtil.getPersistence().update(evtServerDAO);
			EmpUtil.logging(Level.FINE, "updateLastEventStatus ends...", gatheringType);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This fn is used to update the microsoft Exchange server table with the latest status. Only status is updated
	 *
	 */
	public void updateStatus(String status, String gatheringType) {
		try {
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(serverID);
			Row rowEvtServer = evtServerDAO.getRow("PowerShellServer");
			if (rowEvtServer != null) {
				rowEvtServer.set("STATUS", status);
				evtServerDAO.updateRow(rowEvtServer);
				EmpUtil.log(Level.FINE, "RowEvtServer " + rowEvtServer);
			}
			CommonUtil.getPersistence().update(evtServerDAO);
			EmpUtil.logging(Level.FINE, "updateLastEventStatus ends...", gatheringType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This function is used to get the admin status of the server from the microsoft Exchange Server table. 
	 * @return retVal Admin status of the server
	 */
	public Boolean getAdminStatus(String gatheringType) {
		// Defaults to true, so a missing row or a failed lookup reports the server as enabled; a
		// null column value is returned as null.
		Boolean retVal = true;
		try {
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(serverID);
			Row row = evtServerDAO.getFirstRow("PowerShellServer");
			if (row != null) {
				retVal = (Boolean) row.get("ADMIN_STATUS");
				EmpUtil.logging(Level.INFO, "EventLogServer.getAdminStatus " + retVal, gatheringType);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * This function is used to update the admin status of the microsoft Exchange server in
	 * database. 
	 * @param status Admin status of the server.
	 */
	public void setAdminStatus(Boolean status) {
		try {
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(serverID);
			Row row = evtServerDAO.getFirstRow("PowerShellServer");
			if (row != null) {
				row.set("ADMIN_STATUS", status);
				evtServerDAO.updateRow(row);
				CommonUtil.getPersistence().update(evtServerDAO);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<Long> getMailboxIds(){
		return mailboxIds;
	}

	public PowerShellServerAction getAction(){
		return pssAction;
	}

	public Long getPowerShellServerOrgID() throws Exception {
		// The org id is cached after the first non-null result; a null result is fetched again
		// next time, and handler exceptions propagate to the caller.
		if(orgID == null) {
			orgID = PowerShellServerDBHandler.getPowerShellServerOrgID(serverID);
			return orgID;
		}
		else {
			return orgID;
		}
	}
	public Properties getCredential() throws Exception {
		Properties retVal = new Properties();
		// SERVER_ID and ORG_ID are stored as strings before CredentialUtil fills in the rest; the
		// org lookup runs first, so its failure stops the call before any credential is read.
		retVal.put("SERVER_ID", serverID.toString());
		retVal.put("ORG_ID", getPowerShellServerOrgID().toString());
		CredentialUtil.getExchangeServerCredential(serverID, retVal);
		return retVal;
	}

	public String getConnectionUri() {
		// Same lazy caching as getServerName: a null result, from no row or a caught exception, is
		// retried on the next call.
		if (connectionUri == null) {
			try {
				Criteria serverIDCriteria = new Criteria(	Column.getColumn("Servers", "SERVER_ID"),	serverID, QueryConstants.EQUAL);
				DataObject evtServerDAO = CommonUtil.getPersistence().get("Servers", serverIDCriteria);
				Row row = evtServerDAO.getRow("Servers");
				if (row != null) {
					connectionUri = (String) row.get("CONNECTION_URI");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return connectionUri;
	}
}
