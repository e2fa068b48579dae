/*
 * Wraps one organisation's row in the PowerShellOrg table. Most getters and setters reload that
 * row through PowerShellOrgDBHandler on every call, and the writers push the changed row back
 * through the shared persistence layer, so those values are read fresh rather than cached. Only
 * lastReadTime and lastCollectionTime are loaded once, in the constructor. The running flag lives
 * only in memory and is guarded by this object's monitor, which the collector also locks while it
 * checks and sets the flag. Apart from getCredential, database errors are printed and swallowed,
 * so callers get the default return values instead of exceptions.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class PowerShellOrg
{
	/**
	 * Key used for every row lookup; it must be set before any database method runs.
	 */
	private Long orgId = null;
	/**
	 * In-memory guard against overlapping collections for this org; it is not stored in the
	 * database.
	 */
	private Boolean isRunning = false;
	private String lastReadTime = null;
	private String lastCollectionTime = null;
	private PowerShellServerAction psAction;
	
	/**
	 * orgId is assigned before the database load because setLastReadTimeAndColTimeFromDB looks the
	 * row up by it.
	 */
	public PowerShellOrg(Long orgId, PowerShellServerAction dclsAction)
	{
		this.orgId = orgId;
		this.isRunning = false;
		setLastReadTimeAndColTimeFromDB();
		psAction = dclsAction;
	}
	
	public synchronized void setIsRunning(Boolean isRunning)
	{
		this.isRunning = isRunning;
	}
	
	public synchronized Boolean getIsRunning()
	{
		return this.isRunning;
	}
	
	public Long getOrgId()
	{
		return this.orgId;
	}
	
	/**
	 * Writes the outcome of a collection run: LAST_READ_TIME is always stamped with the current
	 * time, while STATUS and ERROR_CODE are copied from the table and become null when their keys
	 * are absent.
	 */
	public void updateOrgStatus(Hashtable status)
	{
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
			    {
					orgRow.set("LAST_READ_TIME", TimeUtil.getCurrentDateTime());
					orgRow.set("STATUS", (String)status.get("STATUS"));
					orgRow.set("ERROR_CODE", (String)status.get("ERROR_CODE"));
					
					
					// The time is only stored when it is all digits, so "12345" is accepted, while
					// "12:30" or an empty string leaves the previous COLLECTION_TIME in place.
					String colTime = status.get("COLLECTION_TIME") != null ? status.get("COLLECTION_TIME").toString() : null;
					if(colTime != null && colTime.matches("^[0-9]+$"))
					{
						orgRow.set("COLLECTION_TIME", colTime);
						// A digit-only time is treated as already in the stored form, so the GMT
						// conversion flag is cleared together with it.
						orgRow.set("CONVERT_GMT", false);
					}
					
					String identity = (String)status.get("LAST_IDENTITY");
					// An empty or missing identity keeps the stored one, so a run that returns no
					// identity does not wipe the resume point.
					if(identity != null && identity.equals("") == false)
					{
						orgRow.set("IDENTITY", identity);
					}
					
					dao.updateRow(orgRow);
			    }
				// The update is issued even when no row was found, in which case there are no
				// changed rows to write.
				CommonUtil.getPersistence().update(dao);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void updateStatus(String status)
	{
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
				{
					orgRow.set("STATUS", status);
					dao.updateRow(orgRow);
					CommonUtil.getPersistence().update(dao);
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String getLastReadTime()
	{
		return this.lastReadTime;
	}
	
	/**
	 * Reads COLLECTION_TIME straight from the database, not the field cached at construction. It
	 * returns "" when there is no row or the lookup fails, and null when the column itself is
	 * null.
	 */
	public String getLastCollectionTime()
	{
		String retVal = "";
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(orgRow != null)
			{
				retVal = (String)orgRow.get("COLLECTION_TIME");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Exceptions are swallowed, so when the load fails both cached times stay null.
	 */
	public void setLastReadTimeAndColTimeFromDB()
	{
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
				{
					this.lastReadTime = (String)orgRow.get("LAST_READ_TIME");
					this.lastCollectionTime = (String)orgRow.get("COLLECTION_TIME");
					EmpUtil.logging(Level.FINE, "PowerShellOrg.setLastReadTimeAndColTimeFromDB - lastReadTime = " + this.lastReadTime + " lastCollectionTime = " + this.lastCollectionTime, "audit");
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to true when the org has no row or the lookup fails. A null column value is
	 * returned as null.
	 */
	public Boolean getAdminStatus()
	{
		Boolean retVal = true;
		
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
				{
					retVal = (Boolean)orgRow.get("ADMIN_STATUS");
					EmpUtil.logging(Level.INFO, "PowerShellOrg.getAdminStatus "+retVal, "audit");
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	public void setAdminStatus(Boolean status)
	{
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
				{
					orgRow.set("ADMIN_STATUS", status);
					dao.updateRow(orgRow);
					CommonUtil.getPersistence().update(dao);
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * ORG_ID is placed first so that CredentialUtil receives and fills the same Properties object.
	 * Unlike the other methods, failures propagate to the caller.
	 */
	public Properties getCredential() throws Exception
	{
		Properties retVal = new Properties();
		retVal.put("ORG_ID", this.orgId.toString());
		CredentialUtil.getOrganisationCredential(this.orgId, retVal);
		return retVal;
	}
	
	public PowerShellServerAction getAction()
	{
		return psAction;
	}
	
	/**
	 * Returns false when there is no row or the lookup fails.
	 */
	public Boolean getIsConfigured()
	{
		Boolean retVal = false;
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
				{
					retVal = (Boolean)orgRow.get("IS_CONFIGURED");
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Reports the CONVERT_GMT column, which updateOrgStatus clears whenever it stores a digit-only
	 * collection time. The method returns false when there is no row.
	 */
	public Boolean getGmtBugStatus()
	{
		Boolean retVal = false;
		try
		{
				DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(this.orgId);
				Row orgRow = dao.getRow("PowerShellOrg");
				if(orgRow != null)
				{
					retVal = (Boolean)orgRow.get("CONVERT_GMT");
					EmpUtil.logging(Level.INFO, "PowerShellOrg.getGmtBugStatus "+retVal, "audit");
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return retVal;
	}
}
