/*
 * Checks whether this host can reach mailboxes through MAPI for an organization, stores the result
 * in the dependency table and reports failures as an OrgDependencyException. checkStatus either
 * rebuilds the error from the stored row or, when no row exists, runs the live checks.
 * checkMAPIInstallation reads registry values and DLL versions through native methods.
 * checkMAPIProfile then creates, opens and deletes a temporary profile. Each live failure writes
 * status 1 before it throws, and a successful profile open writes status 0, so later checkStatus
 * calls find the stored outcome.
 */
package com.calvodex.erp.server.exception;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.eventlog.configuration.PrivilegeHandler;
import com.calvodex.erp.server.exception.dependencyexception.DependencyException;
import com.calvodex.erp.server.exception.dependencyexception.OrgDependencyException;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.exception.moduleexception.ModuleExceptionFactory;
import com.calvodex.erp.server.powershell.api.PowerShellVersionHandler;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MapiUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MapiDependencyHandler implements DependencyHandler{
	
	private static Logger logger = Logger.getLogger("GatheringLogger");

	static{
		// The native methods below are bound from this library when the class is initialised; if
		// it cannot be loaded, System.loadLibrary throws and the class cannot be used.
		System.loadLibrary("CalvoDexExDLLVersionCheck");
	}
	/**
	 * Keys read from this result are MAPIX, ExchangeServerAdmin Version, ServicePackBuild (as
	 * Integer), DLLPathEx and MailClient (as String); any of them may be absent.
	 */
	private native Properties getRegistryValues();
	private native int getDLLMajorVersion(String dllPath);
	private native int getDLLMinorVersion(String dllPath);
	private native int getDLLBuildNumber(String dllPath);
	private native int getDLLPlatformID(String dllPath);
	private native int getOutlookVersion();
	
	/**
	 * Reports through an OrgDependencyException rather than a return value; returning normally
	 * means no failure is known for the organization.
	 */
	@Override
	public void checkStatus(Long orgId, HashMap typeIdMap) throws Exception {
		logger.log(Level.INFO,"Entering checkStatus for MAPI Dependency");
		ArrayList<ModuleException> depArrayList = null;
		Row r = DependencyDBHandler.getOrgDependencyRow("MailboxMAPI", orgId);
		boolean dataCollectedOnce=false;
		// The live check runs unless the caller passes Boolean false under CHECK_CURRENT_STATUS; a
		// non-Boolean value there fails the cast.
		Boolean	checkCurrentStatus = true; 
		if(typeIdMap != null){
			if(typeIdMap.get("CHECK_CURRENT_STATUS") != null){
				checkCurrentStatus = (Boolean) typeIdMap.get("CHECK_CURRENT_STATUS") ;
			}
		}
		// No stored row means no outcome has been recorded yet, so the live check decides the
		// result.
		if(r == null) {
			try {
				if(checkCurrentStatus) {
					checkCurrentStatus(orgId);					
				}
				// Reached after a successful check, and also when the check was skipped, so a
				// missing row with CHECK_CURRENT_STATUS false reports nothing.
				dataCollectedOnce=true;
			} catch(ModuleException me) {
				if (depArrayList == null) {
					 depArrayList = new ArrayList<ModuleException>();
				}
				depArrayList.add(me);
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
			
		} else {
			// A stored status of 0 means the last check passed, so nothing is thrown; any other
			// value is turned back into the ModuleException it was recorded from.
			Integer status = (Integer)r.get("STATUS");
			if(status.intValue() != 0) {
				String moduleName = (String)r.get("MODULE_NAME");
				String apiName = (String)r.get("API_NAME");
				String errorCode = (String)r.get("ERROR_CODE");
				String userName = (String)r.get("USER_NAME");
				String domainName = (String)r.get("DOMAIN_NAME");
				ModuleException me = ModuleExceptionFactory.getException("MailboxMAPI", moduleName, apiName, errorCode, userName, domainName, orgId);
				depArrayList = new ArrayList<ModuleException>();
				depArrayList.add(me);
				// Unlike the live path, this flag comes from the stored row, so the column must
				// hold a non-null Boolean.
				dataCollectedOnce=(Boolean) r.get("DATA_COLLECTED_ONCE");
			}
		}
		
		// Only a ModuleException reaches this list; other exceptions from the live check were
		// already rethrown unchanged.
		if(depArrayList != null) {
			DependencyException de = new OrgDependencyException(depArrayList);			
			de.setDataCollectedOnce(dataCollectedOnce);
			throw de;
		}
	}
	
	/**
	 * Installation is checked first because checkMAPIInstallation throws on a failed installation
	 * check, so no profile is created on a host without usable MAPI.
	 */
	private void checkCurrentStatus(Long orgId) throws Exception {
		try {
			checkMAPIInstallation(orgId);
			checkMAPIProfile(orgId);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Dispatches on type, ignoring case; an unknown type returns false, and a ModuleException from
	 * any branch is wrapped in an OrgDependencyException.
	 */
	@Override
	public boolean checkActions(String type, HashMap<String, Object> inputs) throws Exception {
		logger.log(Level.INFO,"Entering checkActions for MAPI Dependency");
		Long orgId = null;
		boolean cmdsuccess=false;
		boolean execmd=false;
		ArrayList<ModuleException> depArrayList = null;
		if(inputs!=null){
			 // orgId must be a decimal string; when inputs is null it stays null and only types
			 // that do not use it can succeed.
			 orgId = Long.parseLong((String)inputs.get("orgId"));
		}
		try {
		if(type.equalsIgnoreCase("checkMAPI")){
			return checkMAPIInstallation(orgId);
		} else if(type.equalsIgnoreCase("checkCDOInstallation")){
			return getIsMAPICdoInstalled();
		} else if(type.equalsIgnoreCase("checkCredentials")) {
			String domainName = (String) inputs.get("domainName");
			String userName = (String) inputs.get("userName");
			String password = (String) inputs.get("password");
			// The credential is stored before it is tested, so a failed profile check still leaves
			// the new credential saved.
			CredentialUtil.updateMAPICredential(orgId,domainName, userName, password);
			checkMAPIProfile(domainName, userName, password);
			return true;
		}else if(type.equalsIgnoreCase("checkMembership")) {
			try{
				   List<String> membership=PrivilegeHandler.getMembership(orgId);
				   // Membership strings are matched exactly, brackets included; any one of the
				   // three groups is enough.
				   if (membership.contains("[Exchange Organization Administrators]") ||  membership.contains("[Exchange View-Only Administrators]") || membership.contains("[Organization Management]")){
					   execmd=true;
			       }
				   return execmd;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}else if(type.equalsIgnoreCase("executeCmdlet")) {
			try{
		    cmdsuccess = executeCmdlet(orgId);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return cmdsuccess;
		}
		}catch(ModuleException me) {
			if (depArrayList == null) {
				 depArrayList = new ArrayList<ModuleException>();
			}
			depArrayList.add(me);
			DependencyException de = new OrgDependencyException(depArrayList);
			Row r = DependencyDBHandler.getOrgDependencyRow("MailboxMAPI", orgId);			
			// The stored row for the organization supplies the data-collected flag.
			de.setDataCollectedOnce((Boolean) r.get("DATA_COLLECTED_ONCE"));
			throw de;
		}
		return false;
	}

	/**
	 * Every value arrives as a string; orgId and status are parsed, so a missing or non-numeric
	 * value makes Long.parseLong or Integer.parseInt throw.
	 */
	@Override
	public void updateStatus(HashMap<String, String> inputs) {
		Long orgId = Long.parseLong(inputs.get("orgId"));
		String moduleName = inputs.get("moduleName");
		String apiName = inputs.get("apiName");
		String errorCode = inputs.get("errorCode");
		Integer status = Integer.parseInt(inputs.get("status"));
		String userName = inputs.get("userName");
		String domainName = inputs.get("domainName");
		
		updateStatus(orgId, status, moduleName, apiName, errorCode, userName, domainName);
	}
	
	private void updateStatus(Long orgId, Integer status, String moduleName, String apiName, String errorCode, String userName, String domainName) {
		DependencyDBHandler.updateStatus("MailboxMAPI", orgId, status, moduleName, apiName, errorCode, userName, domainName);
	}
	/**
	 * Returns true only when a MAPI source is found and, as a side effect, stores its kind in the
	 * MAPI_TYPE system parameter; every failing path records status 1 and throws instead of
	 * returning false.
	 */
	private boolean checkMAPIInstallation(Long orgId) throws Exception {
		boolean mapiInstallationStatus = false;
		String mapiType = null;
		Hashtable<String, String> credentialMap = CredentialUtil.getOrgCredentialsMap(orgId);
		String userName = credentialMap.get("userName");
		String domainName = credentialMap.get("domainName");
		// Without a stored credential, the account running this process and the USERDOMAIN
		// environment value are used for the server-version lookup and in any recorded error.
		userName = (userName == null)?System.getProperty("user.name"):userName;
		domainName = (domainName == null)? System.getenv().get("USERDOMAIN"):domainName;
		String userServerVersion = ExchangeServerUtil.getServerVersion(userName, domainName, orgId);
		// Each missing registry value stays at -1, which the checks below treat as unknown.
		Properties props = getRegistryValues();
		logger.log(Level.INFO,"Thread ID: " +Thread.currentThread().getId()+" Properties from getRegistryValues : "+props);
		int mapixValue=-1;
		int serverAdminVersion=-1;
		int servicePackBuild=-1;
		if(props.get("MAPIX")!=null){
			mapixValue = ((Integer)props.get("MAPIX")).intValue();
		}
		if(props.get("ExchangeServerAdmin Version")!=null){
			serverAdminVersion = ((Integer)props.get("ExchangeServerAdmin Version")).intValue();
		}
		if(props.get("ServicePackBuild")!=null){
			servicePackBuild = ((Integer)props.get("ServicePackBuild")).intValue();
		}
		String dllPath=(String)props.get("DLLPathEx");
		String mailClient=(String)props.get("MailClient");
		// The system copy of mapi32.dll is always probed, even when DLLPathEx names a separate
		// DLL.
		String mapiDllPath=System.getenv("WINDIR")+File.separator+"system32"+File.separator+"mapi32.dll";
		int mapiMajorVersion=getDLLMajorVersion(mapiDllPath);
		int mapiMinorVersion=getDLLMinorVersion(mapiDllPath);
		int mapiBuildNumber=getDLLBuildNumber(mapiDllPath);
		int mapiPlatformId=getDLLPlatformID(mapiDllPath);
		logger.log(Level.INFO,"Thread ID: " +Thread.currentThread().getId()+" MAPI dll's major version : "+mapiMajorVersion+", minor version : "+mapiMinorVersion+", build no: "+mapiBuildNumber+", Platform id : "+mapiPlatformId);
		int majorVersion=-1;
		int minorVersion=-1;
		int buildNumber=-1;
		int platformId=-1;
		// With no separate DLL path, these four parts stay -1 and the two DLL-version branches
		// below cannot match.
		if(dllPath!=null && !dllPath.equalsIgnoreCase("")){
			majorVersion=getDLLMajorVersion(dllPath);
			minorVersion=getDLLMinorVersion(dllPath);
			buildNumber=getDLLBuildNumber(dllPath);
			platformId=getDLLPlatformID(dllPath);
			logger.log(Level.INFO,"Thread ID: " +Thread.currentThread().getId()+" Exchange MAPI dll's major version : "+majorVersion+", minor version : "+minorVersion+", build no: "+buildNumber+", Platform id : "+platformId);
		}
		int outlookVersion=getOutlookVersion();
		logger.log(Level.INFO,"Thread ID: " +Thread.currentThread().getId()+" Outlook version : "+outlookVersion);
		boolean server2010Flag =false;
		boolean server2013Flag =false;		
		// One row per server of this organization; a single server whose version starts with 14 or
		// 15 is enough to set the flag.
		DataObject serverdataObj=CommonUtil.getPersistence().get("Servers", new Criteria(new Column("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));
		Iterator itr = serverdataObj.getRows("Servers");
		while(itr.hasNext()){
			Row r = (Row) itr.next();
			 String serverVersion = (String)r.get("SERVER_VERSION");
			 if(serverVersion.startsWith("14")){ // 14 - Microsoft Exchange Server 2010
				 server2010Flag = true;
			 }
			 if(serverVersion.startsWith("15")){ // 15 - Microsoft Exchange Server 2013
				 server2013Flag = true;
			 }
			}
		// Checked before any other rule, so this combination fails even when a usable MAPI DLL is
		// present.
		if((server2010Flag || server2013Flag)
		  && (outlookVersion == 11 || outlookVersion == 12 || outlookVersion == 14 || outlookVersion == 15)) // 11 - Outlook2003, 12 -Outlook2007, 14 - Outlook2010, 15 - Outlook2013
		{
			updateStatus(orgId, 1, "MAPI", "MAPI_2010_OUTLOOK", "-1", userName, domainName);
			throw ModuleExceptionFactory.getException("MailboxMAPI", "MAPI", "MAPI_2010_OUTLOOK", "-1", userName, domainName, orgId);
		}
		// Both the MAPIX value and the system DLL major version must be known; otherwise the
		// MAPI_API error is recorded.
		if(mapixValue!=-1 && mapiMajorVersion!=-1)
		{
			// Branches are tried in order and the first match wins; each version part is compared
			// on its own, so a DLL at 6.5.8320 is typed MapiDownload2013 even though it also
			// satisfies the later 7638 test.
			if(mapixValue==1 && (outlookVersion == 11 || outlookVersion == 12 || outlookVersion == 14)) // 11 - Outlook2003, 12 - Outlook2007,  14 - Outlook2010
			{
				if(mailClient!=null && !mailClient.equalsIgnoreCase("Microsoft Outlook")) {
					mapiInstallationStatus = false;
					this.updateStatus(orgId, 1, "MAPI", "MAIL_CLIENT", "-1", userName, domainName);
					throw ModuleExceptionFactory.getException("MailboxMAPI", "MAPI", "MAIL_CLIENT", "-1", userName, domainName, orgId);
				} else {
					mapiInstallationStatus = true;
					mapiType = "Outlook";
				}
			}
			else if (mapixValue==1 && serverAdminVersion == 65 && servicePackBuild==7638
					&& mapiMajorVersion >= 6 && mapiMinorVersion >= 5 && mapiBuildNumber >= 7638)
			{
				mapiInstallationStatus = true;
				mapiType = "ESM";
			}
			else if(majorVersion >= 6 && minorVersion >= 5 && buildNumber >= 8320)
			{
				mapiInstallationStatus = true;
				mapiType = "MapiDownload2013";
			}
			else if(majorVersion >= 6 && minorVersion >= 5 && buildNumber >= 7638)
			{
				// Example: a DLL at 6.5.7638 is accepted here, but if the user's server version
				// starts with 15 the type is still saved and MAPI_OLD_API is recorded and thrown.
				mapiInstallationStatus = true;
				mapiType = "MapiDownload";
				if(userServerVersion.startsWith("15")) {
					CommonUtil.setSymParameter("MAPI_TYPE", mapiType);
					this.updateStatus(orgId, 1, "MAPI", "MAPI_OLD_API", "-1", userName, domainName);
					throw ModuleExceptionFactory.getException("MailboxMAPI", "MAPI", "MAPI_OLD_API", "-1", userName, domainName, orgId);
				}
			}
		 else
		{
			// Reached when MAPIX and the system DLL version are known but no source matched.
			this.updateStatus(orgId, 1, "MAPI", "MAPI_API", "-1", userName, domainName);
			throw ModuleExceptionFactory.getException("MailboxMAPI", "MAPI", "MAPI_API", "-1", userName, domainName, orgId);
		}
		}
		else
		{
			this.updateStatus(orgId, 1, "MAPI", "MAPI_API", "-1", userName, domainName);
			throw ModuleExceptionFactory.getException("MailboxMAPI", "MAPI", "MAPI_API", "-1", userName, domainName, orgId);
		}
		// Only reached on success, so MAPI_TYPE is left unchanged by failed checks, except on the
		// MAPI_OLD_API path, which saves it first.
		CommonUtil.setSymParameter("MAPI_TYPE", mapiType);
		return mapiInstallationStatus;
	}
	/**
	 * Takes the credential from ScheduleUtil, whereas checkMAPIInstallation takes it from
	 * CredentialUtil.
	 */
	private void checkMAPIProfile(Long orgId) throws Exception {
		Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		String userName = credentialMap.get("userName");
		String password = credentialMap.get("password");
		String domainName = credentialMap.get("domainName");
		checkMAPIProfile(domainName, userName, password);
	}
	
	/**
	 * Looks only at the DLL named by DLLPathEx; when it is missing or empty, all parts stay -1 and
	 * the result is false.
	 */
	public boolean getIsMAPICdoInstalled() throws Exception {
		boolean isMAPICdoInstalled=false;
		
		Properties props = getRegistryValues();
		logger.log(Level.INFO,"Thread ID: " +Thread.currentThread().getId()+" Properties from getRegistryValues : "+props);
		
		String dllPath=(String)props.get("DLLPathEx");
		int majorVersion=-1;
		int minorVersion=-1;
		int buildNumber=-1;
		int platformId=-1;
		if(dllPath!=null && !dllPath.equalsIgnoreCase("")){
			majorVersion=getDLLMajorVersion(dllPath);
			minorVersion=getDLLMinorVersion(dllPath);
			buildNumber=getDLLBuildNumber(dllPath);
			platformId=getDLLPlatformID(dllPath);
			logger.log(Level.INFO,"Thread ID: " +Thread.currentThread().getId()+" Exchange MAPI dll's major version : "+majorVersion+", minor version : "+minorVersion+", build no: "+buildNumber+", Platform id : "+platformId);
		}
		
		// Exchange MAPI dll 6.5.7638 or later is accepted
		if(majorVersion >= 6 && minorVersion >= 5 && buildNumber >= 7638)
		{
			isMAPICdoInstalled = true;
		}
		return isMAPICdoInstalled;
		
	}
	
	/**
	 * The organization is found from the domain name, so the recorded status belongs to whichever
	 * organization that domain maps to.
	 */
	private void checkMAPIProfile(String domainName, String userName, String password) throws Exception {
		boolean profileCreationStarted = false;
		String profileName=null;
		Long orgId = OrgSettingsUtil.getOrgId(domainName);
		try 
		{
			Map<String, Object> mapiProfileData = MapiUtil.getMapiProfileData(domainName, userName, password);
			String mailboxEmail = (String)mapiProfileData.get("mailboxEmail");
			String serverName = (String) mapiProfileData.get("serverName");
			Integer serverVersion = Integer.parseInt((String) mapiProfileData.get("serverVersion"));
			ArrayList clientAccessServers = (ArrayList) mapiProfileData.get("clientAccessServerList");
			profileName = MapiUtil.getProfileName(mailboxEmail);
			// Set just before createProfile so the finally block deletes the profile even if
			// creation fails partway, but not when fetching the profile data fails.
			profileCreationStarted = true;
			MapiUtil.createProfile(serverName, mailboxEmail, profileName, domainName, userName, password, serverVersion, clientAccessServers, EmpUtil.getInstance().getNTServiceInstalledFlag());
			MapiUtil.openProfileStore(serverName, mailboxEmail, profileName, domainName, userName, password, serverVersion, EmpUtil.getInstance().getNTServiceInstalledFlag());
			// A successful open records status 0 with null details, replacing any earlier error
			// for the organization.
			this.updateStatus(orgId, 0, null, null, null, null, null);
		} catch(NativeException ne) {
			// The native error carries the failing module, API and error code, which are stored
			// and then rebuilt into a ModuleException.
			Hashtable hash = ne.getCriticalError();
			String moduleName = (String)hash.get("MODULE_NAME");
			String apiName = (String)hash.get("API_NAME");
			String errorCode = (String)hash.get("ERROR_CODE");
			
			updateStatus(orgId, 1, moduleName, apiName, errorCode, userName, domainName);
			
			ModuleException me = ModuleExceptionFactory.getException("MailboxMAPI", moduleName, apiName, errorCode, userName, domainName, orgId);
			throw me;
			
		} catch (ModuleException me) {
			throw me;
		} catch(DependencyException e) {
			 // Passes on the first key of the dependency exception's map as the exception to
			 // throw.
			 throw e.getExceptionMap().firstKey();
			} catch (Exception e) {
			// Any other exception is printed and passed on, and the stored status is left
			// unchanged.
			e.printStackTrace();
			throw e;
		} finally {
			// The temporary profile is always removed after a create attempt; deletion errors are
			// only printed so they do not replace the exception already in flight.
			if(profileCreationStarted) {
				try {
					MapiUtil.deleteProfile(profileName, domainName, userName, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * The interface lookup is not served by this handler and returns null; registry data comes
	 * from the native no-argument method instead.
	 */
	@Override
	public String getRegistryValues(String path,String key){
		return null;
	}
	
	/**
	 * To run the powershell command
	 **/
	public static boolean executeCmdlet(Long orgID) throws Exception {
		// Every exception inside is printed and swallowed, so callers see false both for a failed
		// grant and for an error.
		boolean cmdsuccess = false;
		String userName="";
		String domainName="";
		EmpUtil.log(Level.INFO, Thread.currentThread()+"MapiDependencyHandler - powershell command execution");
		try{
		Properties credentials = new Properties();
		// Fills the given Properties; USER_NAME and DOMAIN_FLAT_NAME must be present or toString
		// throws inside the try.
		CredentialUtil.getDomainUserName(orgID, credentials);
		userName=credentials.get("USER_NAME").toString();
		domainName=credentials.get("DOMAIN_FLAT_NAME").toString();
		PowerShellHandler powerShell=PowerShellVersionHandler.getInstance(orgID).getPowerShell();
		// Without a PowerShell session, no command is run and false is returned.
		if(powerShell != null) {
			// single quotes are doubled so the account stays inside the PowerShell literal
		 String quotedUser = (domainName+"\\"+userName).replace("'", "''");
			//Execute the command 
		 String command = "Get-MailboxDatabase | Add-ADPermission -User '"+quotedUser+"' -AccessRights GenericAll";
		 EmpUtil.log(Level.INFO, command);
		 powerShell.executeCommand(command,orgID);
		 
		 //Verify the given cmdlet is executed or not
		 command="Get-MailboxDatabase | Get-ADPermission -User '"+quotedUser+"' | Fl AccessRights";
		 EmpUtil.log(Level.INFO, command);
		 String cmdresult=powerShell.executeCommand(command,orgID);
		 EmpUtil.log(Level.INFO, Thread.currentThread()+"MapiDependencyHandler - Powershell command execution result : "+cmdresult);
		 // Success is judged only by the text GenericAll appearing anywhere in the listing, not by
		 // the result of the grant command.
		 if(cmdresult.contains("GenericAll")){
		 cmdsuccess=true;
		 } 
		 }
		EmpUtil.log(Level.INFO, Thread.currentThread()+"MapiDependencyHandler - executeCmdlet() - cmdsuccess :  "+cmdsuccess);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		EmpUtil.log(Level.INFO, Thread.currentThread()+"MapiDependencyHandler - executeCmdlet() ends ");
		return cmdsuccess;
	}
}
