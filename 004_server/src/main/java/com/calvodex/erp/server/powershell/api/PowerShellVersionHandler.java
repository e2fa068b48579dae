/*
 * Works out, once per organization, how Exchange shell commands can be reached and picks the
 * PowerShellHandler that should run them. The constructor probes for a remote shell and falls back
 * to a local management-shell version. It also records the system bitness and makes sure the
 * PowerShellLog temp folder exists. Instances are cached by organization only after that probe
 * succeeds, and the concrete handler is chosen lazily on the first getPowerShell call.
 */
package com.calvodex.erp.server.powershell.api;

import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShellVersionHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");
	private static Hashtable instanceTable = null;
	private String exchangeVersion = null;
	private String remoteServerName = null;
	private boolean isEMSInstalled = true;
	private boolean systemVersion = false;
	private PowerShellHandler powershell = null;
	private String gatheringType = null;
	private boolean initialized = false;

	public static synchronized PowerShellVersionHandler getInstance(Long orgId, String gatheringType) {
		if(instanceTable == null) {
			instanceTable = new Hashtable();
		}
		// Hashtable rejects null keys, so a null orgId is stored under the empty string.
		Object key = (orgId == null) ? (Object) "" : orgId;
		PowerShellVersionHandler instance = (PowerShellVersionHandler) instanceTable.get(key);
		if(instance == null) {
			instance = new PowerShellVersionHandler(orgId, gatheringType);
			// A failed probe leaves initialized false; that instance is returned but not cached,
			// so the next call probes again. A cached instance keeps the gatheringType it was
			// first built with.
			if(instance.initialized) {
				instanceTable.put(key,instance);
			}
		}
		return instance;
	}

	private PowerShellVersionHandler(Long orgId, String gatheringType){
		try{
			this.gatheringType = gatheringType;
			initializeVersion(orgId); //initialize the remoteServerName, exchangeVersion and isEMSInstalled fields.
			systemVersion = PowerShellUtil.getSystemBitVersion(gatheringType);
			initialized = true;

			String path = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "PowerShellLog" + File.separator;
			PowerShellUtil.checkAndCreateDirectory(path);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void initializeVersion(Long orgId) throws Exception {

		// checkForRemoteShell answers "NotInstalled", "NoPrivileges" or, in any other case, the
		// remote server's name.
		exchangeVersion = PowerShellUtil.checkForRemoteShell(orgId, gatheringType);

		if(exchangeVersion.equalsIgnoreCase("NotInstalled")){
			exchangeVersion = PowerShellUtil.checkForEmsVersion(gatheringType);
		}
		else if(exchangeVersion.equalsIgnoreCase("NoPrivileges")){
			EmpUtil.logging(Level.INFO, "PowerShellVersionHandler.initializeVersion(): The user which we gave in Organization page doesn't have a Privileges", gatheringType);
			isEMSInstalled = false;
		}
		else{
			// Example: a result of "SRV1" becomes remoteServerName "SRV1" with exchangeVersion
			// "remoteShell"; a remote shell never uses the local snap-in, hence isEMSInstalled is
			// false.
			remoteServerName = exchangeVersion;
			exchangeVersion = "remoteShell";
			isEMSInstalled = false;
		}

		// Still "NotInstalled" here only when the local version check also found nothing.
		if(exchangeVersion.equalsIgnoreCase("NotInstalled")){
			isEMSInstalled = false;
		}
		EmpUtil.logging(Level.INFO, "ExchangeShell version in this machine:" + exchangeVersion, gatheringType);
	}
	
	public String getExchangeVersion() throws Exception {
		return exchangeVersion;
	}

	public String getRemoteServerName() throws Exception {
		return remoteServerName;
	}

	public boolean isEMSInstalled() {
		return isEMSInstalled;
	}

	public void createPowerShell() {
		String productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
		// PowerShell32 is selected for a remote shell, for a false systemVersion with EMS, or for
		// a true systemVersion with EMS on product architecture "64". A true systemVersion with
		// EMS on "32" selects PowerShell64. Any other mix, such as NoPrivileges, leaves powershell
		// null.
		if((exchangeVersion.equalsIgnoreCase("remoteShell")) || (systemVersion == false && isEMSInstalled == true)
				|| (systemVersion == true && isEMSInstalled == true && productArchitecture.equals("64"))){
			powershell = new PowerShell32();
		}
		else if(systemVersion == true && isEMSInstalled == true && productArchitecture.equals("32")){
			powershell = new PowerShell64();
		}
	}

	/**
	 * Synchronized so concurrent first calls create one handler; while createPowerShell finds no
	 * match, this returns null and tries again on the next call.
	 */
	public synchronized PowerShellHandler getPowerShell(){
		if(powershell == null)
			createPowerShell();

		return powershell;
	}
}
