/*
 * A Runnable that runs one shell helper process through PowerShellUtil.executeShellCommands, which
 * streams output records to the given native listener, and records whether that call returned.
 */
package com.calvodex.erp.server.powershell;

import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;

import java.util.ArrayList;
import java.util.logging.Logger;

public class PowerShellListener implements Runnable {
	
	 private ArrayList shellCommandParms;
	 private PowerShellNativeListener pl;
	 private boolean iscompleted;
	 private static Logger logger = Logger.getLogger("GatheringLogger");
	 
	 public PowerShellListener(ArrayList shellCommandParms, PowerShellNativeListener pl){
		 this.shellCommandParms = shellCommandParms;
		 this.pl = pl;
		 this.iscompleted = false;
	 }

	@Override
	public void run() {
		Long status= 0L;
		try {
			status = PowerShellUtil.executeShellCommands(shellCommandParms, pl);
		    // The flag is set only when executeShellCommands returns normally. If it throws, the
		    // flag stays false and the stack trace is printed.
		    iscompleted = true;
		    Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean iscompleted(){
		return iscompleted;
	}

}
