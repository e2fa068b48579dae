/*
 * Runs Exchange shell commands by launching an external executable through PowerShellUtil, always
 * passing the management-shell snap-in name. A single command goes straight onto the argument
 * list, and its output is returned. A batch is first written to two temporary text files, one for
 * commands and one for mailbox IDs, and their paths are appended as arguments. A
 * PowerShellListener then runs the executable on the shared PowerShellThreadpool and reports
 * through the native listener while the caller waits.
 */
package com.calvodex.erp.server.powershell.api;

import com.calvodex.erp.server.powershell.PowerShellListener;
import com.calvodex.erp.server.powershell.PowerShellThreadpool;
import com.calvodex.erp.server.powershell.PowerShellUtil;
import com.calvodex.erp.server.powershell.model.PowerShellHandler;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.util.RandomNumberGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PowerShell64 implements PowerShellHandler {

	private static Logger logger = Logger.getLogger("GatheringLogger");

	public String executeCommand(String command, Long orgID, String gatheringType) {
		logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell64 - executeCommand Method Begin...");
		String result = null;
		try {
			String emsSnapIn = PowerShellUtil.getEmsSnapIn();
			// Raw list type: the elements are whatever getExeDefaultParams builds from the mode
			// "executeCommand", the snap-in and the command.
			ArrayList shellCommandParms = PowerShellUtil.getExeDefaultParams("executeCommand", emsSnapIn, command);
			logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell64 - shellCommandParms:" + shellCommandParms);
			result = PowerShellUtil.executeShellCommand(shellCommandParms);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell64 - executeCommand Method end...");
		// Null when building or running the command threw.
		return result;
	}

	public String executeCommands(java.lang.String[] commands, java.lang.String[] mailboxArray, PowerShellNativeListener pl, Long orgID) {
		String fileName = null;
		logger.log(Level.INFO, Thread.currentThread() + " PowerShell64 - executeCommands Method Begin...");
		try {
			String emsSnapIn = PowerShellUtil.getEmsSnapIn();
			// Both input files share one suffix so they can be matched. For example, suffix
			// "_1234_56.txt" gives "command_1234_56.txt" and "mailboxID_1234_56.txt". This suffix,
			// not a full path, is what the method returns.
			fileName = "_" + System.currentTimeMillis() + "_" + RandomNumberGenerator.GetRandomInteger() + ".txt";
			ArrayList shellCommandParms = PowerShellUtil.getExeDefaultParams("executeCommands", emsSnapIn, createInputFile(commands, "command" + fileName));
			shellCommandParms.add(createInputFile(mailboxArray, "mailboxID" + fileName)); // Pass the input to Executable

			logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell64 - shellCommandParms:" + shellCommandParms);
			PowerShellThreadpool powerShellPool = PowerShellThreadpool.getInstance();
			PowerShellListener powerShellListener = new PowerShellListener(shellCommandParms, pl);
			powerShellPool.runTask(powerShellListener);
			//wait until the listener reports that the executable has completed
			while (!powerShellListener.iscompleted()) {
				// The calling thread sleeps one second between checks and stays blocked until the
				// listener marks completion.
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.CONFIG, Thread.currentThread() + " PowerShell64 - executeCommands Method end...");
		// If an exception occurs after the suffix is built, the suffix is still returned even
		// though the files or the run may be incomplete.
		return fileName;
	}

	/**
	 * Writes each array element as its own newline-terminated line under
	 * server.dir/temp/PowerShellLog and returns the full path. mkdir creates only the last folder,
	 * so server.dir/temp must already exist. Write errors are printed and the path is still
	 * returned, while a failure closing the writer propagates to the caller.
	 */
	private String createInputFile(String commandArray[], String fileName) throws Exception {
		BufferedWriter bfWriter = null;
		try {
			String path = System.getProperty("server.dir") + File.separator + "temp" + File.separator + "PowerShellLog";

			File pathDir = new File(path);
			if (!pathDir.exists())
				pathDir.mkdir();

			fileName = path + File.separator + fileName;
			FileWriter fWriter = new FileWriter(fileName);
			bfWriter = new BufferedWriter(fWriter);
			for (int i = 0; i < commandArray.length; i++) {
				bfWriter.write(commandArray[i] + "\n");
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if(bfWriter != null)
				bfWriter.close();
		}
		return fileName;
	}

}
