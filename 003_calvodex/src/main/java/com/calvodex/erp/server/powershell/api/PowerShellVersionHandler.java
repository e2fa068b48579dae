package com.calvodex.erp.server.powershell.api;

import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.util.CommonUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * The main functionality of this class is to find the version of PowerShell(32/64) installed in Exchange Server.
 * For Few power shell Operation either 32bit or 64bit power shell will work.
 * Also few operations 32bit power shell needed and few operation 64 bit power shell needed.
 * If OS is 64 bit and EMS and PMP Exchange are in same bit we can simply send the command to cmd.exe window.
 * If OS is 64bit and -EMS is 32 bit then we cannot directly send command from PMP Exchange, we need to read all commands from i/p file and the o/p result also has to be saved in o/p file.
 * These i/p and o/p file should be read by PMP Exchange.
 */

public class PowerShellVersionHandler
{
    private static Logger logger = Logger.getLogger("GatheringLogger");
    /**
     * Holds one instance per orgId for the life of the process; a null orgId is kept under "".
     */
    private static Hashtable instanceTable=null;
    private String exchangeVersion = null;
    private String remoteServerName =null;
    private boolean isEMSInstalled = true;
    private boolean systemVersion = false;
    private PowerShellHandler powershell = null;
    private boolean initialized = false;

    /**
     * Synchronized so concurrent callers for one org get the same cached instance.
     */
    public static synchronized PowerShellVersionHandler getInstance(Long orgId) {
        if(instanceTable==null){
            instanceTable= new Hashtable();
        }
        Object key = (orgId == null) ? "" : orgId;
        PowerShellVersionHandler instance = (PowerShellVersionHandler)instanceTable.get(key);
        if(null == instance)
        {
             instance = new PowerShellVersionHandler(orgId);
            if(instance.initialized)
                instanceTable.put(key, instance);
        }
        return instance;
    }

    /**
     * Failures are only printed. An instance whose probe failed is not cached, so the next call
     * probes again.
     */
    private PowerShellVersionHandler(Long orgId)
    {
        try
        {
            initializeVersion(orgId);
            systemVersion = PowerShellUtil.getSystemBitVersion();
            initialized = true;
            String path = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "PowerShellLog"+File.separator;
            PowerShellUtil.checkAndCreateDirectory(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * "NotInstalled" falls back to the local EMS check. "NoPrivileges" is kept as the version with
     * EMS off. Any other value is taken as the remote server name, and the version becomes
     * "remoteShell".
     */
    public void initializeVersion(Long orgId) throws Exception
    {
        exchangeVersion = PowerShellUtil.checkForRemoteShell(orgId);
        if(exchangeVersion.equalsIgnoreCase("NotInstalled")){
             exchangeVersion = PowerShellUtil.checkForEmsVersion();
        }
        else if(exchangeVersion.equalsIgnoreCase("NoPrivileges"))
        {
            logger.log(Level.INFO,"PowerShellVersionHandler.initializeVersion(): The user which we gave in Organization page doesn't have a Privileges");
            isEMSInstalled=false;
        }
        else{
            remoteServerName = exchangeVersion;
            exchangeVersion = "remoteShell";
            isEMSInstalled=false;
        }
        if(exchangeVersion.equalsIgnoreCase("NotInstalled"))
             isEMSInstalled=false;
        logger.log(Level.INFO,"ExchangeShell version in this machine:"+exchangeVersion);

    }

    public String getExchangeVersion() throws Exception
    {
        return exchangeVersion;
    }

    public String getRemoteServerName()throws Exception
    {
        return remoteServerName;
    }
    public boolean isEMSInstalled(){
        return isEMSInstalled;
    }

    /**
     * Picks PowerShell32 for remote shell, for EMS when systemVersion is false, or with
     * architecture "64". Picks PowerShell64 only for systemVersion true, EMS installed and
     * architecture "32". Otherwise the handler stays null.
     */
    public void createPowerShell() {
        String productArchitecture  =  CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
        if (exchangeVersion.equalsIgnoreCase("remoteShell") || (!systemVersion && isEMSInstalled) || (systemVersion && isEMSInstalled && productArchitecture.equals("64"))) {
            powershell = new PowerShell32();
        } else if (systemVersion && isEMSInstalled && productArchitecture.equals("32")) {
            powershell = new PowerShell64();
        }
    }

    /**
     * Built lazily once. If no case matched, every call retries and returns null.
     */
    public synchronized PowerShellHandler getPowerShell() {
        if (powershell == null) {
            createPowerShell();
        }
        return powershell;
    }
}
