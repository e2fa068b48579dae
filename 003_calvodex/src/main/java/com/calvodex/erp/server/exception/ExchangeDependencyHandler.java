/*
 * Checks Exchange-side prerequisites and reports failures by throwing. checkActions dispatches an
 * action name to the PowerShell and snap-in check, the ESM mailbox-rights check or the OS bitness
 * check; failures are recorded as POWERSHELL server rows through DependencyDBHandler, and any
 * ModuleException is wrapped into a ServerDependencyException. checkStatus instead reads the
 * stored EMC organization row and throws an OrgDependencyException when that row holds a failure.
 * Registry reads go through a native method whose library is loaded when the class is initialised,
 * and a successful snap-in check leaves the snap-in name in the shared static psSnapIn.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.OrgDependencyException;
import com.calvodex.erp.server.exception.dependencyexception.ServerDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.gathering.MailboxPermissionHandler;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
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
	private static Logger logger=Logger.getLogger("GatheringLogger");
	public  ExchangeDependencyHandler()
	{

	}

	/**
	 * Any use of the class fails at initialisation if the native library cannot be loaded, so
	 * GetRegValues is never reached without it.
	 */
	static
	{
		System.loadLibrary("CalvoDexExDLLVersionCheck");
	}
	private native String GetRegValues(String SubKey, String CurrentKey);
	/**
	 * Set only by isEMSInstalled after a snap-in is found. It stays null until then and, being
	 * static, holds the last value found for any organization.
	 */
	public static String psSnapIn = null;

	/**
	 * Returns normally when the organization has no EMC row or its STATUS is 0. Otherwise it
	 * builds a ModuleException from the stored module, API and error code and throws it inside an
	 * OrgDependencyException that carries the row's DATA_COLLECTED_ONCE flag.
	 */
	public void checkStatus(Long orgId,HashMap typeIdMap) throws Exception
	{

		{
			logger.log(Level.INFO,"Entering checkStatus for Exchange Dependency");
			ArrayList<ModuleException> depArrayList = null;
			/* Check Exchange Management Console Dependency */
			Row r = DependencyDBHandler.getOrgDependencyRow("EMC",orgId);
			boolean dataCollectedOnce = false;
			if(r != null)
			{
				Integer status = (Integer)r.get("STATUS");
				if(status != 0)
				{
					if(depArrayList == null)
					{
						depArrayList = new ArrayList();
					}
					String moduleName = (String)r.get("MODULE_NAME");
					String apiName = (String)r.get("API_NAME");
					String errorCode = (String)r.get("ERROR_CODE");
					ModuleException me = ModuleExceptionFactory.getException("EMC",moduleName,apiName,errorCode,null,null,orgId);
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
			else
			{
				return;
			}
		}
	}
	/**
	 * Reads orgId, the optional serverID (default 0), providerId and clientName, then dispatches
	 * on type, ignoring case. orgId is required whenever inputs is non-null: a missing entry
	 * throws before the try. Unknown actions, and any exception other than ModuleException, give
	 * false.
	 */
	public boolean checkActions(String type,HashMap<String, Object> inputs) throws Exception
	{
		Long orgId=null;
		Long serverId=(long)0;
		String providerId=null;
		String clientName=null;
		Map<Long, ModuleException> depArrayList = null;
		if (inputs != null) {
			orgId = Long.parseLong(inputs.get("orgId").toString());
			if (inputs.get("serverID") != null) {
				serverId = Long.parseLong(inputs.get("serverID").toString());
			}
			providerId = (String) inputs.get("providerId");
			clientName = (String) inputs.get("clientName");
		}
		try{
		logger.log(Level.INFO,"Entering checkActions for Exchange Dependency");

			if(type.equalsIgnoreCase("CheckEMC") || type.equalsIgnoreCase("isEMSInstalled"))
			{
				return isEMSInstalled(orgId,serverId, providerId, clientName);
			}
			else if(type.equalsIgnoreCase("CheckESM"))
			{
				return checkESMInstallation(orgId,serverId);
			}
			else if(type.equalsIgnoreCase("checkSystemBitVersion"))
			{
				return checkSystemBitVersion();
			}
			else
			{
				return false;
			}
		}
		catch(ModuleException me)
		{

			// A ModuleException from a check becomes a ServerDependencyException keyed by
			// serverId. It is thrown from this catch block, so the next catch does not see it and
			// it reaches the caller. The collected flag is set when a POWERSHELL
			// ServerDependencyStatus row already exists for this organization and server.
			if(depArrayList == null)
			{
				depArrayList = new HashMap();
			}
			depArrayList.put(serverId,me);
			DependencyException de = new ServerDependencyException(orgId,depArrayList);
			Criteria serverIDCri=new Criteria(Column.getColumn("ServerDependencyStatus","SERVER_ID"),serverId,0);
			Criteria orgID=new Criteria(Column.getColumn("ServerDependencyStatus","ORG_ID"),orgId,0);
			DataObject dao=DependencyDBHandler.getDependencyData("POWERSHELL");
			Row r = dao.getRow("ServerDependencyStatus",orgID.and(serverIDCri));
			de.setDataCollectedOnce(r != null);
			throw de;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses orgId, serverId and status from the map, so each must be present and numeric. It
	 * always records against the POWERSHELL dependency, whatever type the caller routed through.
	 */
	public void updateStatus(HashMap<String,String> inputs)
	{
		Long orgId = Long.parseLong(inputs.get("orgId"));
		Long serverId = Long.parseLong(inputs.get("serverId"));
		String moduleName = (String)inputs.get("moduleName");
		String apiName = (String)inputs.get("apiName");
		String errorCode = (String)inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		this.updateStatus(orgId,status,moduleName,apiName,errorCode,serverId);
	}

	/**
	 * Status is passed through unchanged; DependencyDBHandler.updateServerStatus folds it into the
	 * stored 0/1 value.
	 */
	private synchronized void updateStatus(Long orgId,Integer status,String moduleName,String apiName,String errorCode,Long serverId)
	{
		DependencyDBHandler.updateServerStatus("POWERSHELL",orgId,serverId,status,moduleName,apiName,errorCode);
	}

	/**
	 * Picks the organization's first server whose version starts with 6.5, whose SERVER_ROLE is 0
	 * and which has at least one Mailbox row. serverID is reset to 0 after each candidate without
	 * mailboxes, so 0 afterwards means none qualified. For a qualifying server, it checks that the
	 * organization's credentials give any mailbox rights on that mailbox's DN through the global
	 * catalog server.
	 */
	private boolean checkESMInstallation(Long orgId,Long serverId)throws Exception
	{
		boolean retVal = true;
		String dn="";
		Long serverID=0L;
		DataObject serverdataObj = CommonUtil.getPersistence().get("Servers",new Criteria(new Column("Servers","ORG_ID"),orgId,0));
		Iterator itr=serverdataObj.getRows("Servers");
		ArrayList columnList=new ArrayList();
		columnList.add("MAILBOX_DN");
		DataObject dnDataObject=null;
		while(itr.hasNext())
		{
			Row r=(Row)itr.next();
			String serverVersion=(String)r.get("SERVER_VERSION");
			Integer serverRole=(Integer)r.get("SERVER_ROLE");
			if(serverVersion.startsWith("6.5") && serverRole==0){
					serverID=(Long)r.get("SERVER_ID");
					dnDataObject= MailboxPermUtil.getMailboxProperties(columnList,serverID);
					if (dnDataObject != null && dnDataObject.size("Mailbox") > 0 ){
						break;
						}else{
						serverID=0L;
					}
			}
		}

		if(serverID == 0){
			retVal=false;
		}else{
			if (dnDataObject != null && dnDataObject.size("Mailbox") > 0 ){
				Row dnRow=dnDataObject.getFirstRow("Mailbox");
				if(dnRow != null){
					dn=(String)dnRow.get("MAILBOX_DN");
				}
			}
			Hashtable<String,String> credentialMap=ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String password = credentialMap.get("password");
			String domainName = credentialMap.get("domainName");
			String globalCatalogServer = MailboxPermUtil.getGlobalCatalogServer(orgId);		
			Properties domainCredentials = new java.util.Properties();
			// Credentials are added only when both user name and password are set; otherwise the
			// rights lookup gets only the domain name.
			if(userName!= null && password !=null){
				domainCredentials.put("USER_NAME", userName);
				domainCredentials.put("PASSWORD", password);
			}		
			domainCredentials.put("DOMAIN_NAME",domainName);
			retVal = (MailboxPermissionHandler.getMailBoxRights(dn, globalCatalogServer, domainCredentials).size() != 0);
		}

		// On failure, updateStatus records module ESM and throws, so a false result reaches
		// callers as a ModuleException, not as a return value.
		updateStatus(orgId,serverId,retVal ? null: "ESM");
		return retVal;
	}

	/**
	 * True when the natively read registry value ends in 64. A null from the native call throws
	 * NullPointerException, which checkActions turns into false.
	 */
	private boolean checkSystemBitVersion()
	{
		String regPath="SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
        String regKey="PRODUCT_ARCHITECTURE";
        String sysArc = GetRegValues(regPath, regKey);
        return sysArc.endsWith("64"); 
	}
	/**
	 * With a module name, records status 1 with API name moduleName_API and error code -1, then
	 * throws a matching ModuleException (ESM gives ESM_API). With null, it records status 0 and
	 * clears the module, API and error fields. A ModuleException is rethrown as is; other failures
	 * are printed and rethrown.
	 */
	private void updateStatus(Long orgId,Long serverId,String moduleName) throws Exception
	{
		try
		{
			if(moduleName != null)
			{
				String apiName = new String(moduleName+"_API");
				String errorCode= "-1";
				updateStatus(orgId,1,moduleName,apiName,errorCode,serverId);
				ModuleException me = ModuleExceptionFactory.getException("POWERSHELL",moduleName,apiName,errorCode,null,null,orgId);
				logger.log(Level.CONFIG,Thread.currentThread()+" Dependency Checker Exception - "+moduleName);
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

	/**
	 * Public wrapper that exposes the native registry read through the DependencyHandler
	 * interface.
	 */
	public String getRegistryValues(String path,String key)
	{
		return this.GetRegValues(path,key);
	}

	/**
	 * Succeeds only when PowerShell is at least version 1 and one of the two Exchange snap-ins is
	 * registered; the Admin snap-in is checked before E2010. Each failure records a POWERSHELL
	 * server error through DependencyDBHandler.updateServerStatus(HashMap) and then throws a
	 * ModuleException. That write happens only if providerId is set and the provider check allows
	 * it. Success writes no row here.
	 */
	public boolean isEMSInstalled(Long orgId, Long serverId, String providerId, String clientName) throws Exception {
		boolean retVal = true;
        Float version = PowerShellUtil.getPowerShellVersion();
        // Error fields shared by both failure paths; only moduleName, and apiName in the snap-in
        // case, differ.
        HashMap<String, String> errorTable = new HashMap<String, String>();
        errorTable.put("type", "POWERSHELL");
        errorTable.put("orgId", orgId.toString());
        errorTable.put("apiName", "");
        errorTable.put("errorCode", "-1");
        errorTable.put("status", "1");
        errorTable.put("serverId", serverId.toString());
        errorTable.put("clientName", clientName);
        errorTable.put("providerId", providerId);
        if(version < 1f) {
            retVal = false;
            errorTable.put("moduleName", "REMOTE_POWERSHELL_AVAILABILITY");
            DependencyDBHandler.updateServerStatus(errorTable);
            ModuleException me = ModuleExceptionFactory.getException("POWERSHELL","REMOTE_POWERSHELL_AVAILABILITY",null,"-1",null,null,orgId);
            throw me;
        }
		String pssnapin=null;
		String Vesrsion = GetRegValues(
				"SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.Admin",
				"Version");
		// A null or empty Version value counts as not registered.
		if (Vesrsion != null && !Vesrsion.equalsIgnoreCase("")) {
			pssnapin="Microsoft.Exchange.Management.PowerShell.Admin";
		} else {
			Vesrsion = GetRegValues(
					"SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.E2010",
					"Version");
			if (Vesrsion != null && !Vesrsion.equalsIgnoreCase("")) {
				pssnapin="Microsoft.Exchange.Management.PowerShell.E2010";
			}
		}


		if (pssnapin==null){
			retVal = false;
            errorTable.put("moduleName", "EMC");
            errorTable.put("apiName", "EMC_API");
            DependencyDBHandler.updateServerStatus(errorTable);
            ModuleException me = ModuleExceptionFactory.getException("POWERSHELL","EMC","EMC_API","-1",null,null,orgId);
            throw me;
		}

        // Reached only on success, so a failed check never changes psSnapIn and retVal is true
        // here.
        psSnapIn = pssnapin;
        return retVal;
    }
	
}
