/*
 * Detects whether PowerShell and the EMS snap-in can be used on this machine or through a remote
 * server, and launches the native shell helper executable as a child process. Version and snap-in
 * checks read registry values through the DependencyChecker handler. checkForEmsVersion combines
 * these with either getExeDefaultParams plus executeShellCommand or MailboxPermUtil, while
 * checkForRemoteShell tries each stored server with the organization's credentials.
 * executeShellCommands streams multi-record output to a PowerShellNativeListener and is what
 * PowerShellListener runs on the pool.
 */
package com.calvodex.erp.server.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.powershell.model.PowerShellNativeListener;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.MailboxPermUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util methods for PowerShell
 *
 */
public class PowerShellUtil {
	
	private static Logger logger = Logger.getLogger("GatheringLogger");
	
	/**
	 * Check for EMS version is Installed or not
	 * 
	 * @return String Installed - if Exchange Management shell is
	 *         Installed NotInstalled - if Local Exchange Management shell is not
	 *         installed in this machine NoPrivileges - if the user doesn't have a
	 *         sufficient privileges to run command
	 * 
	 * @throws Exception
	 */
	public static String checkForEmsVersion() throws Exception{
		String snapin = null;
		/*Check Power Shell Version is installed or not*/
		Float powerShellVersion = getPowerShellVersion();
		// getPowerShellVersion returns only the major number, and 0 when the registry has no value
		// or parsing fails, so a value below 1 means no usable PowerShell.
		if(powerShellVersion.floatValue() < 1) {
			logger.log(Level.INFO, "Requesting Powershell is Not installed: "+powerShellVersion);
			return "NotInstalled";
		}
		snapin = getEmsSnapIn();
		if(snapin == null) {
			return "NotInstalled";
		}
		String productArchitecture = CommonUtil.getSymParameter("PRODUCT_ARCHITECTURE");
		// The helper-executable path is taken only on a 64-bit system running a product built as
		// 32-bit. Every other combination goes through MailboxPermUtil.
		if(getSystemBitVersion() && productArchitecture.equals("32")) {
			ArrayList shellCommandParms = getExeDefaultParams("executeCommand", snapin,"Get-PSSnapin -registered");
			String emsStatus = executeShellCommand(shellCommandParms);
			// A null result, or one starting with EMS, counts as not installed.
			// executeShellCommand returns EMS when the helper printed nothing and exited with a
			// negative status. Any other reply leaves snapin as the snap-in name, which is then
			// returned instead of Installed.
			if(emsStatus == null || emsStatus.startsWith("EMS")) {
				snapin = "NotInstalled";
			}else if(emsStatus.trim().equalsIgnoreCase("NoPrivileges")) {
				logger.log(Level.INFO,"The user doesn't have a sufficient privileges to run command on 64-bit ExchangeManagementShell"+emsStatus);
				return "NoPrivileges";
			}
		}else{
			logger.log(Level.CONFIG, Thread.currentThread()+"checkForEmsVersion - going to load ManagedDLL");
			MailboxPermUtil.loadManagedDLL(null);
			String command = "Get-MailboxPermission Sample";
			// Unlike the remote check, this call passes no server or credentials, passes true, and
			// passes the snap-in name found above.
			snapin = MailboxPermUtil.executeShellCommand(command, System.getProperty("server.dir"), null, null, null, null, true,snapin);
			// The probe reply is sorted into three results: NET, EMS, PowerShell or anything
			// starting with EMSError means not installed, NoPrivileges is passed through, and any
			// other reply counts as success and becomes Installed.
			if(snapin.equalsIgnoreCase("NET") || snapin.equalsIgnoreCase("EMS") || snapin.equalsIgnoreCase("PowerShell") || snapin.startsWith("EMSError")) {
				logger.log(Level.INFO,"Local ExchangeManagementShell is not installed in this machine:"+snapin);
				return "NotInstalled";
			}else if(snapin.equalsIgnoreCase("NoPrivileges")){
				logger.log(Level.INFO,"The user doesn't have a sufficient privileges to run command on 32-bit ExchangeManagementShell"+snapin);
				return "NoPrivileges";
			}
			snapin = "Installed";
		}
		return snapin;
	}
	
	/**
	 * method to check for remote shell versions
	 * @param orgId
	 * @return String
	 * @throws Exception
	 */
	public static String checkForRemoteShell(Long orgId) throws Exception{
		/*Check Power Shell Version is installed or not*/
		Float powerShellVersion = getPowerShellVersion();
		// Remote sessions need a major version of at least 2, so a machine reporting 1 returns
		// before any database or credential work.
		if(powerShellVersion.floatValue() < 2) {
			logger.log(Level.INFO, "Remote Powershell Not Supported for LowerEnd Version: "+powerShellVersion);
			return "NotInstalled";
		}
		logger.log(Level.CONFIG, Thread.currentThread()+"checkForRemoteShell - going to load ManagedDLL");
		MailboxPermUtil.loadManagedDLL(null);
		SelectQuery serverList = new SelectQueryImpl(Table.getTable("Servers"));
		String[] columnList = new String[] { "SERVER_ID", "SERVER_NAME" };
		serverList.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
		Criteria c = new Criteria(Column.getColumn("Servers", "SERVER_VERSION"), "6.5",QueryConstants.NOT_CONTAINS);
		c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), false, QueryConstants.EQUAL));
		c = c.and(new Criteria(Column.getColumn("Servers", "ORG_ID"), orgId, QueryConstants.EQUAL));	
		serverList.setCriteria(c);
		DataObject dataObject = CommonUtil.getPersistence().get(serverList);
		// With no orgId given, the organization of the first returned server is looked up so its
		// credentials can be fetched. If no server rows come back, orgId stays null.
		if(orgId == null && dataObject.size("Servers")>0){
			Row r = dataObject.getFirstRow("Servers");
			orgId = ExchangeServerUtil.getOrgID((Long) r.get("SERVER_ID"), null);
		}
		logger.log(Level.CONFIG, "Getting credential for orgId: "+orgId);
		// A key missing from the returned map gives null for that value.
		Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
		String userName = credentialMap.get("userName");
		String password =  credentialMap.get("password");
		String domainName = credentialMap.get("domainName");
		String command = "Get-MailboxPermission Sample";
		// Only the domain and user name are logged, not the password.
		logger.log(Level.INFO, "Remote Powershell Credentials: "+domainName+"\\"+userName);
		// Servers are tried in query order. The first NoPrivileges reply stops the loop, and the
		// first reply that is neither NoPrivileges nor "remoteShell Failed" returns that server's
		// name. So callers receive a server name, NoPrivileges or NotInstalled.
		Iterator<Row> itr = dataObject.getRows("Servers");
		while(itr.hasNext()){
			Row serverRow = itr.next();
			String serverName = (String) serverRow.get("SERVER_NAME");
			String remoteStatus = MailboxPermUtil.executeShellCommand(command, System.getProperty("server.dir"), serverName, userName, password, domainName, false, null);
			logger.log(Level.INFO, serverName+" : Remote Powershell Connection Status:"+remoteStatus);
			if(remoteStatus.equalsIgnoreCase("NoPrivileges")) {
				logger.log(Level.INFO,"PowerShellUtil.checkForRemoteShell(): The user which we gave in Organization page doesn't have a Privileges to run command");
				return remoteStatus;
			}else if(!remoteStatus.equalsIgnoreCase("remoteShell Failed")){
				logger.log(Level.INFO, "Remote Powershell Connection Established - ServerName:"+serverName);
				return serverName;
			}
		}
		return "NotInstalled";
	}
	
	/**
	 * method to get the powershell version
	 * @return Float
	 */
	public static Float getPowerShellVersion(){
		// The key under PowerShell\3 is read first, and PowerShell\1 only when that is empty. Only
		// the part before the first dot is parsed, so a value of 2.0 gives 2.0 and 5.1 gives 5.0.
		// Any exception leaves the result at 0.
		Float powerShellVersion = new Float("0");
		try{
			 String powerShellversion = 
			DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine", "PowerShellVersion");
			if(powerShellversion == null || powerShellversion.trim().equals("")){
				powerShellversion = DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellEngine", "PowerShellVersion");
			}
			powerShellversion = (powerShellversion == null || powerShellversion.trim().equals("")) ? "0" : powerShellversion;
			logger.log(Level.INFO, "Remote Powershell Version - Registry Values: "+powerShellversion);
			powerShellVersion = new Float(powerShellversion.split("\\.")[0]);
			logger.log(Level.INFO, "Remote Powershell Version: "+powerShellVersion);
		}catch(Exception e){
			e.printStackTrace();
		}
		return powerShellVersion;
	}
	
    /**
     * Same lookup and parsing as the no-argument form, but the handler is fetched for the given
     * gathering type and messages are logged through EmpUtil.logging with that type.
     */
    public static Float getPowerShellVersion(final String gatheringType) {
        Float powerShellVersion = new Float("0");
        try {
            String powerShellversion = DependencyChecker.getInstance().getHandler("EMC", null, gatheringType).getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine", "PowerShellVersion");
            if (powerShellversion == null || powerShellversion.trim().equals("")) {
                powerShellversion = DependencyChecker.getInstance().getHandler("EMC", null, gatheringType).getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellEngine", "PowerShellVersion");
            }
            powerShellversion = ((powerShellversion != null && !powerShellversion.trim().equals("")) ? powerShellversion : "0");
            EmpUtil.logging(Level.INFO, "Remote Powershell Version - Registry Values: " + powerShellversion, gatheringType);
            powerShellVersion = new Float(powerShellversion.split("\\.")[0]);
            EmpUtil.logging(Level.INFO, "Remote Powershell Version: " + powerShellVersion, gatheringType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return powerShellVersion;
    }

	/**
	 * method to get system bit version
	 * @return boolean
	 */
	public static boolean getSystemBitVersion() {
		 // True when the PROCESSOR_ARCHITECTURE value stored in the registry environment key ends
		 // with 64.
		 return DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PROCESSOR_ARCHITECTURE").endsWith("64");
	}
	
	/**
	 * PowerShell Parameter for execution
	 * 
	 *
	 */
	public static ArrayList getExeDefaultParams(String functionName, String exVersion, String command){
		// Builds the ProcessBuilder command line in a fixed order: executable path, function name,
		// server directory, snap-in or version string, then the shell command. Element 0 must stay
		// the executable.
		ArrayList shellCommandParms = new ArrayList();
		// An os.version that is not a plain decimal makes the Float constructor throw, and the
		// exception goes up to the caller.
		Float osVersion = new Float((String)System.getProperties().get("os.version"));
		boolean exchVersion = MailboxPermUtil.getExchangeVersion();
		// The alternate executable is chosen only when os.version is at least 6.2 and
		// MailboxPermUtil.getExchangeVersion returns true.
		String exeName = (osVersion.floatValue() >=6.2f && exchVersion)? "ExchangeShellWin8.exe " : "ExchangeShell.exe ";
		String exchangeExePath = System.getProperty("server.dir")+File.separator+"lib"+File.separator+"native"+File.separator+exeName;
		shellCommandParms.add(exchangeExePath);
		shellCommandParms.add(functionName);
		shellCommandParms.add(System.getProperty("server.dir"));	
		shellCommandParms.add(exVersion);		
		shellCommandParms.add(command);
		return shellCommandParms;
	}
	
	/**
	 * method to create the directory if not exist based on the given path
	 * @param path
	 */
	public static void checkAndCreateDirectory(String path) {
		try{
			File file = new File(path);
			// mkdir creates only the last path element, so it returns false and creates nothing
			// when a parent is missing. Its result is not checked.
			if(!file.exists()){
				new File(path).mkdir();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static String executeShellCommand(ArrayList shellCommandParms) throws Exception{
		String line = null;
		BufferedReader input = null;
		try{
		    ProcessBuilder processBuilder = new ProcessBuilder( shellCommandParms );
		    // stderr goes straight to this JVM's stderr, so only stdout has to be read here and
		    // the child cannot stall on a full error pipe.
		    processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		    Process process = processBuilder.start();
		    input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    StringBuilder sb = new StringBuilder();
		    // Reading stops at end of stream or at a line equal to (***), compared ignoring case.
		    while ( ( line = input.readLine() ) != null && !line.equalsIgnoreCase("(***)") )
		    {
		    	sb.append(line).append("\n");
		    }
		    line = sb.toString();
		    long status= process.waitFor();
		    // waitFor returns the exit code. EMS is substituted only when there was no output at
		    // all and the code is negative. If starting the process throws, null is returned.
		    if(line.equalsIgnoreCase("") && status<0){line = "EMS";}
		    logger.log(Level.CONFIG, "executeShellCommand result:"+line);
		    logger.log(Level.CONFIG, "executeShellCommand process status:"+status);
		    process.destroy();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(input != null){
				input.close();				
			}
		}
		return line;
	}

	public static Long executeShellCommands(ArrayList shellCommandParms, PowerShellNativeListener pl) throws Exception{
		// Stays -9 when the process cannot be started or reading fails before waitFor.
		long status=-9;
		BufferedReader input = null;
		Process process = null;
		try{
		    ProcessBuilder processBuilder = new ProcessBuilder( shellCommandParms );
		    processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
		    process = processBuilder.start();
		    input = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String line = null;
		    String from = "emsexe";
		    // Output is read as records: one line holding a mailbox id, then body lines up to a
		    // (***) line. For example, "mb1", "User : a", "(***)" leads to updateData("mb1", "User
		    // : a\n", "emsexe"), and a blank body is skipped. If the stream ends before a record's
		    // (***) line, readLine returns null, the exception is caught, and -9 is returned.
		    while ( ( line = input.readLine() ) != null )  {
		    	StringBuilder sb = new StringBuilder();
		    	String mailboxId = line;
		    	line = input.readLine();
		    	while (!line.equalsIgnoreCase("(***)")) {
		    		sb.append(line).append("\n");
		    		line = input.readLine();
		    	}
		    	if(!(sb.toString().trim().isEmpty())) {
		    		logger.log(Level.FINE, "mailboxId:"+mailboxId+" result:"+sb.toString());
		    		pl.updateData(mailboxId,sb.toString(),from);
		    	}
		    }
		     status= process.waitFor();
		    logger.log(Level.CONFIG, "executeShellCommands process status:"+status);
		    process.destroy();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The destroy in finally also stops the child when reading failed; repeating it after
			// a normal exit has no effect.
			if(process != null){
				process.destroy();
			}
			if(input != null){
				input.close();				
			}
		}
		return status;
	}
	/**
	 * method to get the installed EMS snap-in name
	 * @return String
	 */
	public static String getEmsSnapIn(){
		// The Admin snap-in key is checked first and wins if it has a version; otherwise the E2010
		// key is tried. The result is the snap-in name, not its version, or null when neither key
		// holds a non-empty version.
		String emsSnapIn = DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.Admin", "Version");
		if(emsSnapIn == null || emsSnapIn.equals("")){
			emsSnapIn = DependencyChecker.getInstance().getHandler("EMC").getRegistryValues("SOFTWARE\\Microsoft\\PowerShell\\1\\PowerShellSnapIns\\Microsoft.Exchange.Management.PowerShell.E2010", "Version");
			if(emsSnapIn != null && (!emsSnapIn.equals(""))){
				emsSnapIn = "Microsoft.Exchange.Management.PowerShell.E2010";
			}
		}else{
			emsSnapIn = "Microsoft.Exchange.Management.PowerShell.Admin";
		}
		return (emsSnapIn == null || emsSnapIn.equals("")) ? null:emsSnapIn; 
	}

}
