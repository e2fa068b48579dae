/*
 * Runs one PowerShell monitoring command on a worker thread and reports its outcome through the
 * command's updateStatus. canRunTask checks the license, then .NET, then PowerShell, and run marks
 * the command Running only after all three pass. run then picks the native CPU or memory call by
 * the cmdlet's prefix and turns any severe NativeException into the final status table. Missing
 * .NET reports error code 400, missing PowerShell 401, and any exception 515.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.Hashtable;
import java.util.logging.Level;

public class InvokeCmdMonitorCollector implements Runnable {
	
	
	private PowerShellCommand psCmd = null;
	
	public InvokeCmdMonitorCollector(PowerShellCommand psCmd) {
		this.psCmd = psCmd;
	}
	
	/**
	 * Stops at the first failing check in the order license, .NET, PowerShell. A license failure
	 * is only logged, while the two installation failures also send a status to the command.
	 */
	public boolean canRunTask() throws Exception {
		
		if(!LicenseUtil.isAuditEnabledLicense()) {
			EmpUtil.log(Level.INFO,"InvokeCmdMonitorCollector.run license not available...");
			return false;
		}
		if(!PowerShellServerDBHandler.updateDotNetInstalled()) {
			EmpUtil.log(Level.INFO,"InvokeCmdMonitorCollector.run Dot Net Not Installed...");
	    	Hashtable errorTable = new Hashtable();
	    	errorTable.put("STATUS", "DOT NET NOT INSTALLED");
	    	errorTable.put("ERROR_CODE", "400");
	    	psCmd.updateStatus(errorTable);
	    	return false;
	    }
		if(!PowerShellServerDBHandler.updatePowerShellInstalled()){
			EmpUtil.log(Level.INFO,"InvokeCmdMonitorCollector.run PowerShell Not Installed...");
	    	Hashtable errorTable = new Hashtable();
	    	errorTable.put("STATUS", "PowerShell NOT INSTALLED");
	    	errorTable.put("ERROR_CODE", "401");
	    	psCmd.updateStatus(errorTable);
	    	return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		// Created before the try so the catch block always has a table to fill, even when the
		// failure comes before the inner reassignment.
		Hashtable status = new Hashtable();
		try {
			EmpUtil.log(Level.INFO,"InvokeCmdMonitorCollector.run starts...");	  
			EmpUtil.log(Level.INFO,"cmdlet: " + psCmd.getcommandLet());	  
			if(canRunTask()) {
								
				Hashtable runStatus = new Hashtable();
				runStatus.put("STATUS", "Running");
				runStatus.put("ERROR_CODE", "0");
				psCmd.updateStatus(runStatus);

				String commandLet = psCmd.getcommandLet();
				EmpUtil.log(Level.FINE,"InvokeCmdMonitorCollector.run can Run...");	
				NativeException ne = new NativeException();
				psCmd.getColumnList();
				status = new Hashtable();
				ne = new NativeException();				
				Hashtable successHash = null;				
										
				// The match is by prefix. A cmdlet with neither prefix makes no native call, so ne
				// stays empty, severity is null and an empty status table is sent at the end.
				if(commandLet.startsWith("cpuUtilizationDtls")) {
					PSNativeHandler.getCPUDetails(psCmd.getCredential(), (String)psCmd.getSendBackDetails().get("OBJECT_NAME"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener());									
				}
				else if(commandLet.startsWith("memoryUtilizationDtls")){
					PSNativeHandler.getMemoryDetails(psCmd.getCredential(), (String)psCmd.getSendBackDetails().get("OBJECT_NAME"), psCmd.getSendBackDetails(), ne, psCmd.getCallBackListener());					
				}					

				// Prefers the "PowerShellGathering" severity and falls back to the "POWERSHELL"
				// one only when the first is null.
				String severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");					    					
				if(severity != null && severity.equals("SEVERE")) {
					Hashtable hash = ne.getCriticalError();
					status.put("ERROR_CODE", hash.get("ERROR_CODE"));
					// Module and API names are joined with no separator between them.
					status.put("STATUS", (String)hash.get("MODULE_NAME") + (String)hash.get("API_NAME"));
					EmpUtil.log(Level.INFO,"InvokeCmdMonitorCollector.run - severe error " + status);
				}				
				// Sent even when no severe error was found, in which case the table is empty.
				psCmd.updateStatus(status);
			}
			EmpUtil.log(Level.INFO,"InvokeCmdMonitorCollector.run ends...");
		}catch(Exception ex){
			// Any exception, including one from canRunTask, ends in code 515, written over
			// whatever the table already held.
			status.put("ERROR_CODE", "515");
			status.put("STATUS", "Some Exception");
			psCmd.updateStatus(status);
			ex.printStackTrace();
		}
	}
}
