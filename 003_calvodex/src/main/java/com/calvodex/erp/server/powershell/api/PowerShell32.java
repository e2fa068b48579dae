/*
 * Runs PowerShell commands by handing them to MailboxPermUtil, which receives the server directory
 * and, in remote-shell mode, the organization's credentials and remote server name. Both methods
 * first ask the per-organization PowerShellVersionHandler for the shell mode and for whether the
 * Exchange Management Shell is installed, so that handler must have probed for the org. An
 * UnsatisfiedLinkError from the native side is reported as the string "NET" rather than thrown.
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

    /**
     * Returns the shell output, or an empty string when any exception other than the linkage error
     * occurs, because result starts as "" and the catch only prints the stack trace.
     */
    public String executeCommand(String command, Long orgID)
    {
        String result = "";
        try
        {
            String remoteServerName=null;
            String userName =null;
            String password =null;
            String domainName=null;
            String emsVersion = PowerShellVersionHandler.getInstance(orgID).getExchangeVersion();
            boolean isEMSInstalled = PowerShellVersionHandler.getInstance(orgID).isEMSInstalled();

            String emsSnapIn = null;

            // Credentials and the remote server name are looked up only in remote-shell mode;
            // otherwise all four stay null and are passed on as null. With a null orgID the
            // credentials stay null even in remote mode.
            if(emsVersion.equalsIgnoreCase("remoteShell"))
            {
                if(orgID!=null) {
                    Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
                    userName = credentialMap.get("userName");
                    password = credentialMap.get("password");
                    domainName = credentialMap.get("domainName");
                }
                remoteServerName = PowerShellVersionHandler.getInstance(orgID).getRemoteServerName();
            }
            // The snap-in name is fetched only when EMS is installed; MailboxPermUtil receives
            // null otherwise.
            if (isEMSInstalled)
                 emsSnapIn = PowerShellUtil.getEmsSnapIn();

            result = MailboxPermUtil.executeShellCommand(command,System.getProperty("server.dir"),remoteServerName,userName,password,domainName,isEMSInstalled,emsSnapIn);
        }
        catch(UnsatisfiedLinkError e)
        {
            return "NET";
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Unlike executeCommand, failures come back as text: e.toString() for an ordinary exception,
     * or "NET" for the linkage error.
     */
    public String executeCommands(String[] commands, String[] mailboxArray, PowerShellNativeListener pl,Long orgID){
    logger.log(Level.CONFIG,Thread.currentThread() +" PowerShell32 - executeCommands Method Begin...");
        String result = null;
        try
        {
            String remoteServerName=null;
            String userName =null;
            String password =null;
            String domainName=null;
            String emsVersion = PowerShellVersionHandler.getInstance(orgID).getExchangeVersion();
            boolean isEMSInstalled = PowerShellVersionHandler.getInstance(orgID).isEMSInstalled();

            if(emsVersion.equalsIgnoreCase("remoteShell"))
            {
                if(orgID!=null) {
                    Hashtable<String,String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgID);
                    userName = credentialMap.get("userName");
                    password = credentialMap.get("password");
                    domainName = credentialMap.get("domainName");
                }
                remoteServerName = PowerShellVersionHandler.getInstance(orgID).getRemoteServerName();
            }
            result = MailboxPermUtil.executeShellCommands(commands, mailboxArray, pl, System.getProperty("server.dir"),remoteServerName,userName ,password,domainName,isEMSInstalled);
            // Only the three known failure markers pass through unchanged; any other output,
            // including a real command result, is replaced with null. A null return therefore
            // means the batch ran without a recognised failure.
            if (!"remoteShell Failed".equalsIgnoreCase(result) && !"NoPrivileges".equalsIgnoreCase(result) && !"ExInfoStoreDown".equalsIgnoreCase(result))
                result = null;
        }
        catch(UnsatisfiedLinkError e)
        {
            logger.log(Level.INFO,Thread.currentThread() + " Net Framework Not installed...");
            result = "NET";
        }
        catch(Exception e){
            e.printStackTrace();
            result = e.toString();
        }
        logger.log(Level.CONFIG,Thread.currentThread() +" PowerShell32 - executeCommands Method Ends...");
        return result;
    }

}
