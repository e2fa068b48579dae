/*
 * Runs Exchange shell commands in-process through MailboxPermUtil, either one command at a time or
 * as a batch whose output goes to a listener. Both methods read the per-organization
 * PowerShellVersionHandler. When its version is "remoteShell", they load the organization's user
 * name, password and domain through ScheduleUtil, along with the remote server name; otherwise
 * those values stay null. Failures are folded into the returned string instead of thrown, and
 * "NET" marks an UnsatisfiedLinkError from the native call.
 */
package com.calvodex.erp.server.powershell.api;

import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShell32 implements PowerShellHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	@Override
	public String executeCommand(String command, Long orgID, String gatheringType) {

		String result = "";
		try {
			String remoteServerName = null;

			String userName = null;
			String password = null;
			String domainName = null;
			// The handler is cached per organization once it has initialized, so these repeated
			// getInstance calls then return the same object.
			String emsVersion = PowerShellVersionHandler.getInstance(orgID, gatheringType).getExchangeVersion();
			boolean isEMSInstalled = PowerShellVersionHandler.getInstance(orgID, gatheringType).isEMSInstalled();
			String emsSnapIn = null;

			if(emsVersion.equalsIgnoreCase("remoteShell")){
				// Credentials are loaded only when an organization is given; with a null orgID, a
				// remote call goes out with a null user, password and domain.
				if (orgID != null) {
					Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
					userName = credentialMap.get("userName");
					password = credentialMap.get("password");
					domainName = credentialMap.get("domainName");
				}
				remoteServerName = PowerShellVersionHandler.getInstance(orgID, gatheringType).getRemoteServerName();
			}
			// The snap-in name is passed only when the management shell is installed locally;
			// remote-shell mode sets isEMSInstalled false, so emsSnapIn stays null there.
			if(isEMSInstalled){
				emsSnapIn = PowerShellUtil.getEmsSnapIn();
			}
			
			result = MailboxPermUtil.executeShellCommand(command, System.getProperty("server.dir"), remoteServerName, userName, password, domainName, isEMSInstalled ,emsSnapIn);
			
		}  
		catch(UnsatisfiedLinkError e){
			return "NET";
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// After any other exception, the result is still the empty string it started as.
		return result;
	}

	/**
	 * Unlike executeCommand, this looks up the handler with a null gathering type and passes no
	 * snap-in name; output is delivered through pl, so the return value only carries status.
	 */
	public String executeCommands(java.lang.String[] commands, java.lang.String[] mailboxArray, PowerShellNativeListener pl , Long orgID) {

		logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell32 - executeCommands Method Begin...");
		String result = null;
		try {
			String remoteServerName = null;

			String userName = null;
			String password = null;
			String domainName = null;
			String emsVersion = PowerShellVersionHandler.getInstance(orgID, null).getExchangeVersion();
			boolean isEMSInstalled = PowerShellVersionHandler.getInstance(orgID, null).isEMSInstalled();
			
			if(emsVersion.equalsIgnoreCase("remoteShell")){
				if (orgID != null) {
					Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
					userName = credentialMap.get("userName");
					password = credentialMap.get("password");
					domainName = credentialMap.get("domainName");
				}
				remoteServerName = PowerShellVersionHandler.getInstance(orgID, null).getRemoteServerName();
			}
			result = MailboxPermUtil.executeShellCommands(commands, mailboxArray, pl, System.getProperty("server.dir"), remoteServerName, userName, password, domainName, isEMSInstalled);

			// Only the three failure markers are passed back; any other output becomes null, which
			// stands for success. Example: "NoPrivileges" is returned as is, while "done" becomes
			// null.
			if( !("remoteShell Failed".equalsIgnoreCase(result)) && !("NoPrivileges".equalsIgnoreCase(result)) && !("ExInfoStoreDown".equalsIgnoreCase(result)) ){ 
				result = null; }
		}  
		catch(UnsatisfiedLinkError e){
			logger.log(Level.INFO, Thread.currentThread() + " Net Framework Not installed...");
			result = "NET";
		}
		catch (Exception e) {
			e.printStackTrace();
			// Other failures return the exception text, a non-null string that callers must tell
			// apart from the three markers.
			result = e.toString();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell32 - executeCommands Method Ends...");
		return result;
	}
}
