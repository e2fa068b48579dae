/*
 * Checks whether the Exchange management tooling needed for PowerShell-based gathering is present,
 * and records the outcome in dependency status tables. checkActions dispatches on a type string to
 * the EMS snap-in check, the ESM mailbox-rights check or a bitness check. Failures are written as
 * status 1 rows under POWERSHELL and raised as ModuleException, which checkActions wraps in a
 * ServerDependencyException keyed by server. checkStatus instead reads the stored EMC row for an
 * organization and raises an OrgDependencyException when its status is not 0. Registry reads go
 * through a native method, so the static block must load its library first, and a successful
 * snap-in check leaves its name in the shared static psSnapIn.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.OrgDependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DomainUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeDependencyHandler implements DependencyHandler
{
	private static Logger logger =  Logger.getLogger("GatheringLogger");
	/**
	 * Set by isEMSInstalled to the name of the snap-in found in the registry; it stays null until
	 * a check succeeds and is shared by every instance.
	 */
	public static String psSnapIn = null; 

	/**
	 * Runs once at class initialisation so that GetRegValues can be called; if the library cannot
	 * be loaded, initialisation of this class fails.
	 */
	static
	{
		System.loadLibrary("CalvoDexExDLLVersionCheck");
	}

	// Reads a value from the Windows registry (native)
	private native String GetRegValues(String path, String key);

	/**
	 * Only a stored EMC row with a non-zero STATUS produces an error. Its module, API and error
	 * code become one ModuleException, thrown inside an OrgDependencyException that carries the
	 * row's DATA_COLLECTED_ONCE flag. A missing row or STATUS 0 returns normally.
	 */
	public void checkStatus(Long orgId,HashMap typeIdMap) throws Exception 
	{
		 logger.log(Level.INFO,"Entering checkStatus for Exchange Dependency");
		ArrayList<ModuleException> depArrayList = null;
		Row r = DependencyDBHandler.getOrgDependencyRow("EMC",orgId);
		boolean dataCollectedOnce = false;
		if(r != null)
		{
			Integer status = (Integer)r.get("STATUS");
			if(status != 0)
			{
				if(depArrayList == null)
				{
					depArrayList = new ArrayList<ModuleException>();
				}
				String moduleName= (String)r.get("MODULE_NAME");
				String apiName =  (String)r.get("API_NAME");
				String errorCode = (String)r.get("ERROR_CODE");
				ModuleException me = ModuleExceptionFactory.getException("EMC",moduleName,apiName,errorCode,null,null,orgId, (String)null);
				depArrayList.add(me);
				dataCollectedOnce = (Boolean)r.get("DATA_COLLECTED_ONCE");
			}
		}
		if(depArrayList != null)
		{
			DependencyException de = new OrgDependencyException(depArrayList);
			de.setDataCollectedOnce(dataCollectedOnce);
			throw de;
		}
	}

	public boolean checkActions(String type,HashMap<String, Object> inputs,String gatheringType) throws Exception
	{
		// serverId defaults to 0 when inputs has no serverID key (note the capital ID), so a
		// failure is then keyed under server 0.
		Long orgId = null, serverId = 0L;
		String providerId = null, clientName = null;
		Map<Long,ModuleException> depArrayList = null;
		if(inputs != null)
		{
			orgId = Long.parseLong(inputs.get("orgId").toString());
			if (inputs.get("serverID") != null)
			{
				serverId = Long.parseLong(inputs.get("serverID").toString());
			}
			providerId = (String)inputs.get("providerId");
			clientName = (String)inputs.get("clientName");
		}

		try
		{
			EmpUtil.logging(Level.INFO,"Entering checkActions for Exchange Dependency",gatheringType);
			// CheckEMC and isEMSInstalled are aliases; any other type falls through and returns
			// false.
			if(type.equalsIgnoreCase("CheckEMC") ||  type.equalsIgnoreCase("isEMSInstalled"))
			{
				return isEMSInstalled(orgId, serverId, providerId, clientName, gatheringType);
			}
			else if(type.equalsIgnoreCase("CheckESM"))
			{
				return checkESMInstallation(orgId, serverId,gatheringType);
			}
			else if(type.equalsIgnoreCase("checkSystemBitVersion"))
			{
				return checkSystemBitVersion();
			}
		}
		catch(ModuleException me)
		{
			// A ModuleException from a check becomes a ServerDependencyException holding only this
			// server's error. DATA_COLLECTED_ONCE is reported true when a POWERSHELL status row
			// already exists for this organization and server.
			if(depArrayList == null)
			{
				depArrayList = new HashMap<Long,ModuleException>();
			}
			depArrayList.put(serverId, me);
			DependencyException de = new ServerDependencyException(orgId,depArrayList);
			Criteria serverIDCri = new Criteria(Column.getColumn("ServerDependencyStatus", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			Criteria orgID = new Criteria(Column.getColumn("ServerDependencyStatus", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dao = DependencyDBHandler.getDependencyData("POWERSHELL");
			Row r = dao.getRow("ServerDependencyStatus", orgID.and(serverIDCri));
			de.setDataCollectedOnce(r != null);
			throw de;
		}
		catch(Exception e)
		{
		// Any other exception is printed and the method returns false.
		e.printStackTrace();
		}
		return false;
	}

	public void updateStatus(HashMap<String, String> inputs)
	{
		
		// orgId, serverId and status must be present as numeric strings; parseLong and parseInt
		// throw NumberFormatException on a null value.
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName =inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		updateStatus(orgId,status,moduleName,apiName,errorCode,serverId);
	}

	/**
	 * Synchronized on this handler, so status writes made through one instance happen one at a
	 * time.
	 */
	private synchronized void updateStatus(Long orgId,Integer status,String moduleName,String apiName,String errorCode,Long serverId)
	{
		DependencyDBHandler.updateServerStatus("POWERSHELL", orgId, serverId, status, moduleName, apiName, errorCode,null);
	}    

	private boolean checkESMInstallation(Long orgId, Long serverId, String gatheringType) throws Exception
	{
		boolean retVal=true;
		String dn = "";
		Long serverID = 0L;

		DataObject serverdataObj =
				CommonUtil.getPersistence().get("Servers", new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
		Iterator itr = serverdataObj.getRows("Servers");
		java.util.ArrayList columnList = new java.util.ArrayList();
		columnList.add("MAILBOX_DN");
		DataObject dnDataObject = null;

		// Picks the first server whose version starts with 6.5, whose role is 0 and which has at
		// least one Mailbox row. serverID is reset to 0 after each such server without mailboxes,
		// so 0 after the loop means none qualified.
		while(itr.hasNext())
		{
			Row r = (Row)itr.next();
			String serverVersion = (String)r.get("SERVER_VERSION");
			Integer serverRole = (Integer)r.get("SERVER_ROLE");
			if(serverVersion.startsWith("6.5"))
			{
				if(serverRole == 0)
				{
					serverID = (Long)r.get("SERVER_ID");
					dnDataObject = MailboxPermUtil.getMailboxProperties(columnList,serverID);
					if(dnDataObject != null && dnDataObject.size("Mailbox") > 0)
					{
						break;
					}
					else
					{
						serverID = 0L;
					}
				}
			}
		}
		if(serverID == 0)
		{
			retVal=false;
		}
		else
		{
			if(dnDataObject != null && dnDataObject.size("Mailbox") > 0)
			{
				Row dnRow = dnDataObject.getFirstRow("Mailbox");
				if(dnRow != null)
				{
					dn = (String)dnRow.get("MAILBOX_DN");
				}
			}

			Hashtable<String,String> credentialMap = com.calvodex.erp.server.scheduler.util.ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String password = credentialMap.get("password");
			String domainName = credentialMap.get("domainName");
			String globalCatalogServer = MailboxPermUtil.getGlobalCatalogServer(orgId);

			Properties domainCredentials = new Properties();
			// User name and password are passed only as a pair; the domain and the LDAPS flag are
			// always passed to the rights lookup.
			if(userName != null && password != null)
			{
				domainCredentials.put("USER_NAME", userName);
				domainCredentials.put("PASSWORD", password);
			}
			domainCredentials.put("DOMAIN_NAME", domainName);
			domainCredentials.put("USE_LDAPS", ""+DomainUtil.getIsLDAPSEnabled(orgId));

			retVal = MailboxPermissionHandler.getMailBoxRights(dn, globalCatalogServer, domainCredentials).size() == 0 ? false : true;
		}

		// The status row is keyed by the caller's serverId, not the server found above. A false
		// result makes updateStatus record ESM as failed and throw, so this method either returns
		// true or throws.
		updateStatus(orgId,serverId,retVal == true ? null : "ESM",gatheringType);

		return retVal;
	}

	private boolean checkSystemBitVersion() 
	{
		// True when the registry value ends in 64; a null from the native read would throw
		// NullPointerException.
		return GetRegValues("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment","PRODUCT_ARCHITECTURE").endsWith("64");
	}
	/**
	 * A non-null moduleName stores status 1 with API name moduleName + "_API" (ESM gives ESM_API)
	 * and error code -1, then throws the matching ModuleException. A null moduleName stores status
	 * 0 and returns.
	 */
	private void updateStatus(Long orgId, Long serverId, String moduleName, String gatheringType)throws Exception
	{
		try
		{
			if(moduleName != null )
			{
				String apiName = new String(moduleName+"_API");
				String errorCode ="-1";
				updateStatus(orgId,1,moduleName,apiName,errorCode,serverId);
				ModuleException me = ModuleExceptionFactory.getException("POWERSHELL",moduleName,apiName,errorCode,null,null,orgId, gatheringType);
				EmpUtil.logging(Level.CONFIG, Thread.currentThread()+" Dependency Checker Exception - "+moduleName, gatheringType);
				throw me;
			}
			else
			{
				updateStatus(orgId,0,null,null,null,serverId);
			}
		}	
		catch(ModuleException me)
		{
			throw me;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	public String getRegistryValues(String path, String key)
	{
		return GetRegValues(path, key);
	}
	
	public boolean isEMSInstalled(Long orgId, Long serverId, String providerId, String clientName, String gatheringType) throws Exception
	{
		boolean retVal = true;
		Float version = com.calvodex.erp.server.powershell.PowerShellUtil.getPowerShellVersion(gatheringType);
		// Prefilled as a failure row (status 1, error code -1) for this server; a failed check
		// adds only the module name, plus the API name for EMC, before storing it.
		HashMap<String, String> errorTable = new HashMap<String, String>();
		errorTable.put("type","POWERSHELL");
		errorTable.put("orgId",orgId.toString());
		errorTable.put("apiName","");
		errorTable.put("errorCode","-1");
		errorTable.put("status","1");
		errorTable.put("serverId",serverId.toString());
		errorTable.put("clientName", clientName);
		errorTable.put("providerId", providerId);
		// A PowerShell version below 1.0 records REMOTE_POWERSHELL_AVAILABILITY as failed and
		// throws before any snap-in lookup.
		if (version < 1.0)
		{
			retVal = false;
			errorTable.put("moduleName", "REMOTE_POWERSHELL_AVAILABILITY");
			DependencyDBHandler.updateServerStatus(errorTable, gatheringType);
			throw ModuleExceptionFactory.getException("POWERSHELL","REMOTE_POWERSHELL_AVAILABILITY",null,"-1",null,null,orgId, gatheringType);
		}
		
		// Look for the Exchange 2007 snap-in first, then the Exchange 2010 one
		String pssnapin = null;
		String Vesrsion = GetRegValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.Admin","Version");
		// An empty string counts as absent, so an empty Admin version falls through to the E2010
		// key.
		if(Vesrsion == null || Vesrsion.equalsIgnoreCase(""))
		{
			Vesrsion = GetRegValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.E2010","Version");
			if(Vesrsion != null && !Vesrsion.equalsIgnoreCase(""))
			{
				pssnapin = "Microsoft.Exchange.Management.PowerShell.E2010";
			} 
		}
		else
		{
			pssnapin = "Microsoft.Exchange.Management.PowerShell.Admin";
		}
		// When neither snap-in is found, the EMC failure is stored with a null gathering type and
		// a ModuleException is thrown.
		if(pssnapin == null)
		{
			retVal = false;
			errorTable.put("moduleName", "EMC");
			errorTable.put("apiName","EMC_API");
			DependencyDBHandler.updateServerStatus(errorTable, null);
			throw ModuleExceptionFactory.getException("POWERSHELL","EMC","EMC_API","-1",null,null,orgId, gatheringType);
		}
		// On success no status row is written here; the found name is kept in the static field.
		psSnapIn = pssnapin;

		return retVal;
	}
}
