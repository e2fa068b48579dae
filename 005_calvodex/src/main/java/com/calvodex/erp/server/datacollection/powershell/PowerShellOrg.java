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

/**
 * {<code>PowerShellOrg</code>} represents the PowerShell org
 * and provides methods to get and update status and log times.
 *
 */
public class PowerShellOrg
{
	private Long orgId = null;
	private Boolean isRunning = false;
	private String lastReadTime = null;
	private String lastCollectionTime = null;
	private PowerShellServerAction psAction;

	/**
	 * Creates a <code>PowerShellOrg</code> object with the given orgId.
	 * @param orgId ID of the organisation
	 * @param dclsAction	{@link PowerShellServerAction} configured for this orgID
	 */
	public PowerShellOrg(Long orgId,PowerShellServerAction dclsAction)
	{
		this.orgId = orgId;
		this.isRunning = false;
		// Needs orgId already set, since it loads the row by orgId; a failed load is only printed
		// and leaves both times null.
		setLastReadTimeAndColTimeFromDB();
		this.psAction = dclsAction;
	}


	/**
	 * Sets whether the collector of this organisation is running.
	 * @param isRunning
	 */
	public synchronized void setIsRunning(Boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	/**
	 * Returns whether the collector of this organisation is running.
	 * @return true - if the collector is running<br>
	 *         false - otherwise.
	 */
	public synchronized Boolean getIsRunning()
	{
		return this.isRunning;
	}

	/**
	 * Returns the OrgID of this organisation.
	 * @return Organisation ID
	 */
	public Long getOrgId()
	{
		return orgId;
	}



	/**
	 * Updates the organisation's status in the DB.
	 * @param status
	 */
	public void updateOrgStatus(Hashtable status)
	{
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow){
				// Stamped on every call, so it changes even when only an error status is passed
				// in.
				orgRow.set("LAST_READ_TIME",TimeUtil.getCurrentDateTime());
				// A key missing from status writes null into its column.
				orgRow.set("STATUS",(String)status.get("STATUS"));
				orgRow.set("ERROR_CODE",(String)status.get("ERROR_CODE"));
				
				// COLLECTION_TIME and CONVERT_GMT change only for an all-digit value; anything
				// else keeps the stored ones. A digit string too long for a long makes parseLong
				// throw, and then nothing is saved.
				String colTime = status.get("COLLECTION_TIME") !=null ? status.get("COLLECTION_TIME").toString() : null ;
				if(colTime != null && colTime.matches("^[0-9]+$")){
					orgRow.set("COLLECTION_TIME", colTime);
					long currentUnixTime = System.currentTimeMillis();
					long lastReadTime = Long.parseLong(colTime);
					int offset = TimeUtil.getOffset();
					// True for a positive offset when time plus offset lies ahead of now, or for a
					// negative offset when the time lies before now; a zero offset always gives
					// false. Example: offset 3600000, now 1000000000, time 998000000 gives
					// 1001600000 > now, so true.
					if((offset > 0 && (lastReadTime+offset) > currentUnixTime) || (offset < 0 && lastReadTime < currentUnixTime)){
						orgRow.set("CONVERT_GMT", Boolean.valueOf(true));
					}else{
						orgRow.set("CONVERT_GMT", Boolean.valueOf(false));
					}
				}

				String identity = (String)status.get("LAST_IDENTITY");
				// An empty or missing identity keeps the stored one.
				if(identity != null && !identity.equals("")){
					orgRow.set("IDENTITY",identity);
				}

				dao.updateRow(orgRow);
			}
			CommonUtil.getPersistence().update(dao);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Updates the status of the given organisation's status to
	 * the new status value.
	 * @param status new status
	 */
	public void updateStatus(String status)
	{
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow)
			{
				orgRow.set("STATUS",status);
				dao.updateRow(orgRow);
				CommonUtil.getPersistence().update(dao);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Returns the Last Read Time of this organisation.
	 */
	public String getLastReadTime()
	{
		// Cached once at construction; updateOrgStatus does not refresh it.
		return lastReadTime;
	}

	/**
	 * Returns the LastCollectionTime of this organisation.
	 */
	public String getLastCollectionTime()
	{
		String retVal = "";
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow)
			{
				// Read from the DB on each call, unlike the lastCollectionTime field. Gives an
				// empty string when the row is missing or the read fails, and null when the column
				// is null.
				retVal = (String)orgRow.get("COLLECTION_TIME");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Initializes the Last Read Time and Last Collection Time
	 * from the DB.
	 */
	public void setLastReadTimeAndColTimeFromDB()
	{
		try{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow){
				lastReadTime = (String)orgRow.get("LAST_READ_TIME");
				lastCollectionTime = (String)orgRow.get("COLLECTION_TIME");
				EmpUtil.log(Level.FINE, "PowerShellOrg.setLastReadTimeAndColTimeFromDB - "
						+ "lastReadTime = "+lastReadTime+" "+"lastCollectionTime = "+lastCollectionTime);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the admin status (Enabled / Disabled) of
	 * this organisation.
	 * @return true - if the admin status is "Enabled"<br>
	 *		   false - otherwise
	 */
	public Boolean getAdminStatus()
	{
		// Defaults to enabled when the row is missing or the read fails.
		Boolean retVal = true;
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow)
			{
				retVal = (Boolean)orgRow.get("ADMIN_STATUS");
				EmpUtil.log(java.util.logging.Level.INFO,"PowerShellOrg.getAdminStatus "+retVal);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	/**
	 * Sets the details of the organisation admin status.
	 * @param status admin status.
	 */
	public void setAdminStatus(Boolean status)
	{
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow)
			{
				orgRow.set("ADMIN_STATUS",status);
				dao.updateRow(orgRow);
				CommonUtil.getPersistence().update(dao);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the Credentials of this organisation to execute
	 * the various tasks.
	 * @throws Exception
	 */
	public Properties getCredential() throws Exception
	{
		Properties retVal = new Properties();
		retVal.put("ORG_ID", orgId.toString());
		CredentialUtil.getOrganisationCredential(orgId, retVal);
		return retVal;
	}

	/**
	 * Returns the PowerShellServerAction instance of this organisation.
	 */
	public PowerShellServerAction getAction()
	{
		return this.psAction;
	}

	/**
	 * Returns the IS_CONFIGURED flag, or false when the row is missing or the read fails.
	 */
	public Boolean getIsConfigured()
	{
		Boolean retVal = false;
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow)
			{
				retVal = (Boolean)orgRow.get("IS_CONFIGURED");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns the CONVERT_GMT flag written by updateOrgStatus, or false when the row is missing or
	 * the read fails.
	 */
	public Boolean getGmtBugStatus()
	{
		Boolean retVal = false;
		try
		{
			DataObject dao = PowerShellOrgDBHandler.getPSOrgDAO(orgId);
			Row orgRow = dao.getRow("PowerShellOrg");
			if(null != orgRow)
			{
				retVal = (Boolean)orgRow.get("CONVERT_GMT");
				EmpUtil.log(java.util.logging.Level.INFO,"PowerShellOrg.getGmtBugStatus "+retVal);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

}
