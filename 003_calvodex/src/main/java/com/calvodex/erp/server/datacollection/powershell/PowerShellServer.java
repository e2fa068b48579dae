/*
 * Represents one PowerShell server row identified by serverID, carrying its mailbox ids and an
 * action. It lazily reads and caches its name, connection URI and organization id from the
 * database. Its other methods read and write status and admin fields on the PowerShellServer row,
 * fetching a fresh data object on each call. The running flag is guarded by the instance monitor
 * so threads can share it.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class PowerShellServer 
{
	private Long serverID;
	private String serverName=null;
	private boolean isRunning=false;
	private Long orgID;
	/**
	 * The change this server entry represents, fixed at construction.
	 */
	private PowerShellServerAction pssAction;
	private String connectionUri = null;
	private ArrayList<Long> mailboxIds;
	
	public PowerShellServer(Long serverId,ArrayList<Long> mailboxIds,PowerShellServerAction action) 
	{
		this.serverID = serverId;
		this.mailboxIds = mailboxIds;
		this.pssAction = action;
		this.isRunning = false;
		
	}
	
	/**
	 * Synchronized so a flag set by one thread is seen by others reading through getIsRunning.
	 */
	public synchronized void setIsRunning(boolean value)
	{
		this.isRunning = value;
	}

	public synchronized boolean getIsRunning()
	{
		return this.isRunning;
	}

	public Long getServerID() {
		return serverID;
	}

	/**
	 * Queried once and then cached; if no row matches or the query throws, null is returned and
	 * the next call queries again.
	 */
	public String getServerName()
	{
		if(serverName==null)
		{
			try
			{
				Criteria serverIDCriteria =
					new Criteria(Column.getColumn("Servers", "SERVER_ID"),this.serverID,0);
				DataObject evtServerDAO = CommonUtil.getPersistence().get("Servers", serverIDCriteria);
				Row row = evtServerDAO.getRow("Servers");

				if(row!=null)
				{
					serverName = (String)row.get("SERVER_NAME");
				}				
			}
			catch(Exception e)
				{e.printStackTrace();}
		}
		return serverName;
	}

	/**
	 * Writes the current time, STATUS and ERROR_CODE from the table; absent keys yield null for
	 * that column. The row is logged only when an error code is present. Exceptions are printed
	 * and swallowed, so callers get no failure signal.
	 */
	public void updateServerStatus(Hashtable status)
	{
		try
		{
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(this.serverID);
			Row rowEvtServer = evtServerDAO.getRow("PowerShellServer");
			if(rowEvtServer!=null)
			{
				rowEvtServer.set("LAST_READ_TIME",TimeUtil.getCurrentDateTime());
				rowEvtServer.set("STATUS",(String)status.get("STATUS"));
				rowEvtServer.set("ERROR_CODE",(String)status.get("ERROR_CODE"));
				evtServerDAO.updateRow(rowEvtServer);
				
				if(status.get("ERROR_CODE")!=null)
				{
					EmpUtil.log(Level.INFO,"RowEvtServer "+rowEvtServer);
				}
			}

			CommonUtil.getPersistence().update(evtServerDAO);
			EmpUtil.log(Level.FINE,"updateLastEventStatus ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Changes only the STATUS column, leaving LAST_READ_TIME and ERROR_CODE as stored.
	 */
	public void updateStatus(String status)
	{
		try
		{
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(this.serverID);
			Row rowEvtServer = evtServerDAO.getRow("PowerShellServer");
			if(rowEvtServer!=null)
			{
				rowEvtServer.set("STATUS",status);
				evtServerDAO.updateRow(rowEvtServer);
				EmpUtil.log(Level.FINE,"RowEvtServer "+rowEvtServer);
			}

			CommonUtil.getPersistence().update(evtServerDAO);
			EmpUtil.log(Level.FINE,"updateLastEventStatus ends...");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Defaults to true, so a missing row or a failed read reports the server as enabled.
	 */
	public Boolean getAdminStatus()
	{
		Boolean retVal = true;
		try
		{
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(this.serverID);
			Row row = evtServerDAO.getFirstRow("PowerShellServer");
			if(row!=null)
			{
				retVal = (Boolean)row.get("ADMIN_STATUS");
				EmpUtil.log(Level.INFO,"EventLogServer.getAdminStatus "+retVal);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	public void setAdminStatus(Boolean status)
	{
		try
		{
			DataObject evtServerDAO = PowerShellServerDBHandler.getPSServerDAO(serverID);
			Row row = evtServerDAO.getFirstRow("PowerShellServer");
			if(row!=null)
			{
				row.set("ADMIN_STATUS",status);
				evtServerDAO.updateRow(row);
				CommonUtil.getPersistence().update(evtServerDAO);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public ArrayList<Long> getMailboxIds()
	{
		return this.mailboxIds;
	}
	
	public PowerShellServerAction getAction()
	{
		return pssAction;
	}
	
	/**
	 * Cached after the first lookup that returns a non-null id; a null result is looked up again
	 * on the next call.
	 */
	public Long getPowerShellServerOrgID() throws Exception
	{
		if(this.orgID== null)
		{
			this.orgID = PowerShellServerDBHandler.getPowerShellServerOrgID(this.serverID);
			return this.orgID;
		}
		return this.orgID;
	}
	
	/**
	 * Starts the property set with SERVER_ID and, when known, ORG_ID, then has CredentialUtil add
	 * the Exchange server credential entries to the same object.
	 */
	public Properties getCredential() throws Exception
	{
		Properties retVal = new Properties();
		
		retVal.put("SERVER_ID",this.serverID.toString());
		Long orgId = this.getPowerShellServerOrgID();
		if(orgId != null)
		{
			retVal.put("ORG_ID",orgId.toString());
		}
		
		CredentialUtil.getExchangeServerCredential(serverID,retVal);
		return retVal;
	}

	/**
	 * Uses the same lookup-and-cache pattern as getServerName, reading CONNECTION_URI instead.
	 */
	public String getConnectionUri()
	{
		if(connectionUri == null)
		{
			try
			{
				Criteria serverIDCriteria =
					new Criteria(Column.getColumn("Servers", "SERVER_ID"),this.serverID,0);
				DataObject evtServerDAO = CommonUtil.getPersistence().get("Servers", serverIDCriteria);
				Row row = evtServerDAO.getRow("Servers");

				if(row!=null)
				{
					connectionUri = (String)row.get("CONNECTION_URI");
				}				
			}
			catch(Exception e)
				{e.printStackTrace();}
		}
		return connectionUri;
	}
}
