/*
 * Runs one admin audit log collection for an organisation as a Runnable. run first claims the
 * organisation through startTask, which checks the license, checks that no other collection is
 * marked running, and checks that .NET and PowerShell are installed; it records status codes 400
 * or 401 when either is missing. It then builds a Search-AdminAuditLog command with getCommand,
 * starting from the stored collection time, and sends it to the organisation's servers one at a
 * time until one reports IS_SUCCESS true, setting busy servers aside and returning to them later.
 * A second pass over the servers follows when the first fails and either is2k13 is set or the last
 * attempt ended with a SEVERE PowerShell error. The result hash, plus any severe error code, is
 * written back through PowerShellOrg.updateOrgStatus, and the org's running flag is cleared once
 * the run has completed.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * {@link PowerShellOrgCollector} implements the Runnable interface and collects the admin audit log
 * of a {@link PowerShellOrg} through its PowerShell servers.
 *
 */
public class PowerShellOrgCollector implements Runnable
{
	/**
	 * startTask locks on this object, and PowerShellOrg's synchronized getIsRunning and
	 * setIsRunning lock on the same object, so checking and setting the running flag cannot
	 * interleave with another thread holding that lock.
	 */
	private PowerShellOrg logOrg = null;
	/**
	 * Set true on every path that got past startTask, whether it succeeded or threw; the finally
	 * block uses it to decide whether to clear the org's running flag.
	 */
	private boolean isCompleted = false;
	/**
	 * Read from the DB during run. When false, getCommand adds -IsSuccess and the -Cmdlets filter;
	 * when true, a failed first pass always leads to the retry pass.
	 */
	public boolean is2k13 = false;
	/**
	 * Becomes true when the first pass ends with a SEVERE PowerShell error, which makes run call
	 * every server a second time.
	 */
	private boolean retry = false;


	/**
	 * Creates a <code>PowerShellOrgCollector</code> for the given organisation.
	 * @param logOrg {@link PowerShellOrg} to collect from
	 */
	public PowerShellOrgCollector(PowerShellOrg logOrg)
	{
		this.logOrg = logOrg;
		this.isCompleted = false;
		this.is2k13 = false;
		this.retry = false;
	}

	/**
	 * Checking whether the task to be executed or not based on license and updating status and errorcodes based on
	 * the needed preconfiguration
	 */
	public boolean canRunTask() throws Exception
	{

		// Each failed check returns false. Only the .NET and PowerShell failures are written to
		// the organisation status, so a missing license or a collection already running leaves the
		// stored status as it was.
		if(!LicenseUtil.isAuditEnabledLicense())
		{
			EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run license not available...");
			return false;
		}

		if(logOrg.getIsRunning())
		{
			EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run already a instance running...");
			return false;
		}

		// The error hash goes through updateOrgStatus, which also stamps LAST_READ_TIME; it has no
		// COLLECTION_TIME key, so the stored collection time is kept.
		if ( !PowerShellServerDBHandler.updateDotNetInstalled() ) 
		{
			EmpUtil.log( Level.INFO, "PowerShellOrgCollector.run Dot Net Not Installed..." );
			Hashtable errorTable = new Hashtable();
			errorTable.put( "STATUS", "DOT NET NOT INSTALLED" );
			errorTable.put( "ERROR_CODE", "400" );
			logOrg.updateOrgStatus( errorTable );
			return false;
		}
		
		if ( !PowerShellServerDBHandler.updatePowerShellInstalled() ) 
		{
			EmpUtil.log( Level.INFO, "PowerShellOrgCollector.run PowerShell Not Installed..." );
			Hashtable errorTable = new Hashtable();
			errorTable.put( "STATUS", "PowerShell NOT INSTALLED" );
			errorTable.put( "ERROR_CODE", "401" );
			logOrg.updateOrgStatus( errorTable );
			return false;
		}
		return true;
	}

	private boolean startTask() throws Exception
	{
		// Holding the org's lock across canRunTask and setIsRunning means two collectors sharing
		// one PowerShellOrg object cannot both pass the running check.
		synchronized(logOrg)
		{
			if(!canRunTask())
			{
				return false;
			}
			this.logOrg.setIsRunning(true);
			return true;
		}
	}

	/**
	 * @return true-if the task execution is completed
	 */
	public boolean isTaskCompleted()
	{
		return isCompleted;
	}

	/**
	 * Returning command which is executed using PowerShell Scripts.
	 */
	public String getCommand()
	{
		StringBuilder cmdLet = new StringBuilder("Invoke-Command -Session $session -ScriptBlock {Search-AdminAuditLog ");
		// COLLECTION_TIME is read fresh from the DB. If it is null, blank or not all digits, no
		// -StartDate is added and the search has no lower bound.
		String startDate = logOrg.getLastCollectionTime();
		if(startDate != null && !startDate.equals("") && startDate.trim().matches("\\d+") ){
			CommonUtil.getSymParameter("TIMEZONE");
			int offset = TimeUtil.getOffset();
			// An end date is added when the start date lies more than this many milliseconds back
			final long thirtyDays = 2500000000L;
			long currentUnixTime = System.currentTimeMillis();
			long lastReadTime = Long.parseLong(startDate);
			String formatedStartDate = null;
			String endDate = null;
			boolean gmtBug = logOrg.getGmtBugStatus();
			// This is the same test updateOrgStatus uses to set CONVERT_GMT, or that stored flag
			// itself. When either holds, both dates are formatted without the "Local" argument.
			if((offset > 0 && (lastReadTime+offset) > currentUnixTime) || (offset < 0 && lastReadTime < currentUnixTime) || gmtBug ){
				formatedStartDate = TimeUtil.getDateFromTimeStamp(Long.parseLong(startDate));
				// Example: a start 30 days back is 2,592,000,000 ms old, above 2,500,000,000, so
				// an -EndDate of now is added; a start one day back gets no end date.
				if(currentUnixTime - lastReadTime > thirtyDays){
					endDate = TimeUtil.getDateFromTimeStamp(System.currentTimeMillis());
				}
			}else{
				formatedStartDate = TimeUtil.getDateFromTimeStamp(Long.parseLong(startDate),"Local");
				if(currentUnixTime - lastReadTime > thirtyDays){
					endDate = TimeUtil.getDateFromTimeStamp(System.currentTimeMillis(),"Local");
				}
			}
			cmdLet.append(" -StartDate '");
			cmdLet.append(formatedStartDate);
			cmdLet.append("'");
			if(endDate != null){
				cmdLet.append(" -EndDate '");
				cmdLet.append(endDate);
				cmdLet.append("'");
			}
		}	
		
		cmdLet.append(" -ResultSize 250000");
		
		// With a configured list [A, B], this appends " -Cmdlets A,B"; a list containing "*" adds
		// no cmdlet filter at all.
		if(!is2k13){
			cmdLet.append(" -IsSuccess 1");	
			Hashtable adminAuditParamsHash = PowerShellOrgDBHandler.getAdminAuditLogCmdParams();
			ArrayList<String> cmdletsList = (ArrayList) adminAuditParamsHash.get("CMDLETS");
			
			if(!cmdletsList.contains("*")){
				cmdLet.append(" -Cmdlets ");
				for(int j = 0 ;j<cmdletsList.size(); j++){
					if(j!=0){
						cmdLet.append(",");
					}
					cmdLet.append(cmdletsList.get(j));
				}
			}
		}
		
		// The second Select-Object keeps the seven audit columns plus Name and Value, which match
		// the columns and selColumns arrays passed to the native call in run.
		cmdLet.append(" | Select-Object ObjectModified,CmdletName,Caller,Succeeded,RunDate,OriginatingServer,Identity -ExpandProperty CmdletParameters");
		cmdLet.append(" | Select-Object ObjectModified,CmdletName,Caller,Succeeded,RunDate,OriginatingServer,Identity,Name,Value }");
		return cmdLet.toString();
	}

	/**
	 * Runs the admin audit log collection of the organisation on its servers and updates the organisation status.
	 */
	public void run()
	{
		Hashtable status = new Hashtable();
		try
		{
			if(startTask())
			{
				this.logOrg.setIsRunning(true);
				String isSuccess = "false";
				EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run going to start update status...");
				logOrg.updateStatus("Processing");

				// The single identity is the IDENTITY value that updateOrgStatus stored from
				// LAST_IDENTITY on an earlier run.
				String[] identities = new String[1];
				String[] columns = {"ObjectModified","CmdletName","Caller","Succeeded","RunDate","OriginatingServer","Identity"};
				String[] selColumns = {"Name","Value"};
				Row orgRow = null;
				
				DataObject orgDao = PowerShellOrgDBHandler.getPSOrgDAO(logOrg.getOrgId());
				orgRow = orgDao.getFirstRow("PowerShellOrg");
				identities[0] = (String)orgRow.get("IDENTITY");

				// This is built before is2k13 is read below, so it uses the field's value from
				// before this read; the retry pass rebuilds the command.
				String command = getCommand();
				EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run cmdlet: "+command);
				NativeException ne = new NativeException();
				Hashtable successHash = null;
				HashMap<String, String> waitingServers = new HashMap<String, String>();
				ArrayList<String> triedServers = new ArrayList<String>();
				int serverCount = 0;
				int exceptionCount = 0;
				HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(logOrg.getOrgId());
				int serverSize = serverUriMap.size();
				EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run can Run..." + command + "The server List : " + serverUriMap + " the size : " + serverSize);
				is2k13 = PowerShellOrgDBHandler.getExchange2k13(logOrg.getOrgId());
				// When is2k13 holds and the stored retry status is not "0", this first pass is
				// skipped and only the retry pass runs.
				if(PowerShellOrgDBHandler.getRetryStatus(logOrg.getOrgId()).equals("0") || !is2k13){
				Iterator mapIterator = serverUriMap.keySet().iterator();
				while(mapIterator.hasNext()){
					isSuccess = "false";
					String serName = (String)mapIterator.next();
					String connectionUri = serverUriMap.get(serName);
					ne = new NativeException();
					boolean serverBusy = PSNativeHandler.checkServerBusy(serName.toLowerCase());
					EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run Run..." + command + " Server Status of " + serName + " is " + serverBusy);
					if(serverBusy)	{
						EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run Run..." + command + " going to add for waiting " + serName);
						waitingServers.put(serName, connectionUri);
					}
					// When all servers are busy, the waiting set is emptied and iteration restarts
					// over the full map after a two second pause. This repeats until some server
					// is free.
					if(waitingServers.size() == serverSize){
						EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run Run..." + command + " All servers are waiting so going to restart");
						waitingServers = new HashMap();
						mapIterator = serverUriMap.keySet().iterator();
						Thread.sleep(2000);
						continue;
					}
					else if(!serverBusy)	{
						successHash = PSNativeHandler.executeSearchAdminAuditCommand(serName, connectionUri, this.logOrg.getCredential(), command, identities, columns,selColumns, ne, PowerShellCollectionManager.getInstance().getCallBackList());
						serverCount++;
						if(!triedServers.contains(serName)){
							EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run..." + command + " Adding server to tried list " + serName + " the hash : " + successHash);
							triedServers.add(serName);
						}
						String severity = ne.getSeverityLevel("POWERSHELL");
						if(severity != null && severity.equals("SEVERE")){
							exceptionCount++;
						}
						if(successHash != null && !successHash.isEmpty())	{
							isSuccess = (String)successHash.get("IS_SUCCESS");
							if(isSuccess.equals("true")){
								break;	
							}
						}
					}
					else{
						// After the last server, the busy ones become the new server map and are
						// walked again, so a server set aside as busy is tried once it frees up.
						if(!mapIterator.hasNext() && waitingServers.size() != 0){
							EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run Run..." + command + " Last server busy so going to assign : " + waitingServers);
							serverUriMap.clear();
							serverUriMap = new HashMap();
							serverUriMap.putAll(waitingServers);
							serverSize = serverUriMap.size();
							waitingServers = new HashMap();
							mapIterator = serverUriMap.keySet().iterator();
						}
						EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run Run..." + command + " Server Busy so continue");
						continue;
					}
				}
				// Reached after a break or after the last server in the map was handled. The map
				// is cut down to the still-waiting servers, and that smaller map is what the retry
				// pass walks.
				if(!mapIterator.hasNext() && waitingServers.size() != 0){
					EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run Run..." + command + " Last server free so going to assign : " + waitingServers);
					serverUriMap.clear();
					serverUriMap = new HashMap();
					serverUriMap.putAll(waitingServers);
					serverSize = serverUriMap.size();
					waitingServers = new HashMap();
					mapIterator = serverUriMap.keySet().iterator();
				}
				// ne holds only the last server's outcome, so only the last attempt's severity
				// decides retry.
				String retryseverity = ne.getSeverityLevel("POWERSHELL");
				if(retryseverity != null && retryseverity.equals("SEVERE")){
					retry = true;
				}
			}
			// The retry pass calls each server in serverUriMap without a busy check and calls
			// updateRetryStatus on the first success.
			if(isSuccess.equalsIgnoreCase("false") && (is2k13 || retry)){
				command =null;
				command = getCommand();
				 successHash = null;
				 serverCount = 0;
				 exceptionCount = 0;
				for(Iterator serverIterator = serverUriMap.keySet().iterator(); serverIterator.hasNext();){
					isSuccess = "false";
					String serName = (String)serverIterator.next();
					String connectionUri = serverUriMap.get(serName);
					ne = new NativeException();
					successHash = PSNativeHandler.executeSearchAdminAuditCommand(serName, connectionUri, this.logOrg.getCredential(), command, identities, columns,selColumns, ne, PowerShellCollectionManager.getInstance().getCallBackList());
					serverCount++;
					String severity = ne.getSeverityLevel("POWERSHELL");
					if(severity != null && severity.equals("SEVERE")){
						exceptionCount++;
					}
					if(successHash != null && !successHash.isEmpty())	{
						isSuccess = (String)successHash.get("IS_SUCCESS");
						EmpUtil.log(Level.INFO,"retry isSuccess--->"+isSuccess);
						if(isSuccess.equals("true")){
							PowerShellOrgDBHandler.updateRetryStatus(logOrg.getOrgId());
						    break;	
						}
					}
				}
			}
				// If no server was called, both counts are zero, so the outcome rests on ne's
				// severity as it stands; when SEVERE, STATUS and ERROR_CODE come from the critical
				// error.
				if(serverCount == exceptionCount){
					String severity = ne.getSeverityLevel("POWERSHELL");
					if(severity != null && severity.equals("SEVERE")){
						EmpUtil.log(Level.INFO, "PowerShellOrgCollector.run - severe error");
						Hashtable hash = ne.getCriticalError();
						status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
						status.put("STATUS", "Remote PowerShell Issue");
						EmpUtil.log(Level.FINE, "PowerShellOrgCollector.run - severe error " + status);
					}
				}

				// Merged after the error keys, so any STATUS or ERROR_CODE in the success hash
				// replaces them. Any COLLECTION_TIME it carries is stored by updateOrgStatus and
				// becomes the next command's start date.
				if(successHash != null && !successHash.isEmpty()){
					status.putAll(successHash);
				}
				isCompleted = true;
				EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run ends..."+this.logOrg.getOrgId());
				logOrg.updateOrgStatus(status);
			}
		}
		catch(Exception ex)
		{
			// Writes whatever status was gathered before the failure; with an empty hash,
			// updateOrgStatus still sets LAST_READ_TIME and writes null STATUS and ERROR_CODE.
			logOrg.updateOrgStatus(status);
			isCompleted = true;
			ex.printStackTrace();
		}finally
		{
			// False only when startTask returned false; in that case the running flag is left as
			// it was and the collector is just marked completed.
			if(isCompleted)	{
				this.logOrg.setIsRunning(false);
			}
			else{
				isCompleted = true;
			}
		}
	}
}
