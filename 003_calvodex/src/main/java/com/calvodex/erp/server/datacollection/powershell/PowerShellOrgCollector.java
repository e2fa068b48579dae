/*
 * Collects an organization's admin audit log by running a built PowerShell command against the
 * org's servers, one server after another, until one returns IS_SUCCESS "true". run checks the
 * prerequisites in canRunTask under a lock on the PowerShellOrg and marks it running, builds the
 * command with getCommand, and makes a first pass that skips busy servers. If that fails and the
 * org is flagged as Exchange 2013 or the last error was SEVERE, it rebuilds the command and makes
 * a second pass. It writes the final status back to the org and clears its running flag. is2k13
 * changes what getCommand produces, so it must be set before the command is built.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

/**
 * A Runnable meant to be handed to an executor; each instance serves one PowerShellOrg and keeps
 * per-run state in its fields.
 */
public class PowerShellOrgCollector implements Runnable
{

	private PowerShellOrg logOrg = null;
	/**
	 * Set once run has finished its work or failed; isTaskCompleted reports it to callers polling
	 * this task.
	 */
	private boolean isCompleted = false;
	/**
	 * When true, getCommand leaves out the -IsSuccess and -Cmdlets filters; run reloads it from
	 * the database before the second pass.
	 */
	public boolean is2k13 = false;
	/**
	 * Set when the first pass ends with a SEVERE PowerShell error, so the second pass runs even
	 * when the org is not flagged as Exchange 2013.
	 */
	private boolean retry = false;
	
	public PowerShellOrgCollector(PowerShellOrg myLogOrg)
	{
		logOrg = myLogOrg;
		isCompleted = false;
		is2k13 = false;
		retry = false;
    }

    /**
     * Returns false without side effects when the license lacks audit or the org is already
     * running; a missing .NET or PowerShell also writes STATUS with ERROR_CODE 400 or 401 to the
     * org before returning false.
     */
    public boolean canRunTask() throws Exception
    {
    	if(!LicenseUtil.isAuditEnabledLicense()){
    		EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run "+"license not available...");
        	return false;
    	}
    	
        if(logOrg.getIsRunning())
          {
            EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run "+"already a instance running...");
            return false;
          }
        if(!PowerShellServerDBHandler.updateDotNetInstalled())
        {
            EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run "+"Dot Net Not Installed...");	
            Hashtable errorTable    =   new Hashtable();
            errorTable.put("STATUS","DOT NET NOT INSTALLED");
            errorTable.put("ERROR_CODE","400");
            logOrg.updateOrgStatus(errorTable);
            return false;
        }
        if(!PowerShellServerDBHandler.updatePowerShellInstalled())
        {
            EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run "+"PowerShell Not Installed...");	
            Hashtable errorTable    =   new Hashtable();
            errorTable.put("STATUS","PowerShell NOT INSTALLED");
            errorTable.put("ERROR_CODE","401");
            logOrg.updateOrgStatus(errorTable);
            return false;
        }
        
        return true;
    }
    public boolean isTaskCompleted()
    {
        return isCompleted;
    }

    /**
     * Builds the script text run inside the remote session: Search-AdminAuditLog, optionally
     * bounded by a date window and filtered to chosen cmdlets, piped through two Select-Object
     * stages.
     */
    public String getCommand()
    {
			StringBuilder cmdLet = new StringBuilder();
		
			cmdLet.append("Invoke-Command -Session $session -ScriptBlock {Search-AdminAuditLog ");
        
        String startDate = logOrg.getLastCollectionTime();
        // The last collection time is used only when it is all digits, read as epoch milliseconds;
        // the window then runs from it to now, otherwise no date bounds are added.
        if(startDate != null && !startDate.equals("") && startDate.trim().matches("\\d+"))
        {
        	String formatedStartDate = TimeUtil.getDateFromTimeStamp(Long.parseLong(startDate));
        	String endDate = TimeUtil.getDateFromTimeStamp(System.currentTimeMillis());
        	
        	cmdLet.append(" -StartDate '").append(formatedStartDate).append("'");
        	cmdLet.append(" -EndDate '").append(endDate).append("'");
        }
        
        if (!is2k13) {
        cmdLet.append(" -IsSuccess 1");
        
        Hashtable adminAuditParamsHash = PowerShellOrgDBHandler.getAdminAuditLogCmdParams();
        ArrayList<String> cmdletsList = (ArrayList) adminAuditParamsHash.get("CMDLETS");
        // A "*" entry means every cmdlet, so no -Cmdlets filter is added; for a list [New-Mailbox,
        // Set-Mailbox] the loop appends " -Cmdlets New-Mailbox,Set-Mailbox".
        if(!cmdletsList.contains("*"))
        {
        	cmdLet.append(" -Cmdlets ");
        	for(int j=0;j<cmdletsList.size();j++)
        	{
        		if(j!= 0)
        		{
        			cmdLet.append(",");
        		}
        		cmdLet.append(cmdletsList.get(j));
        	}
        }
        }
        // -ExpandProperty turns each audit entry into one object per entry in CmdletParameters,
        // carrying the listed fields along; the second stage then keeps those fields plus each
        // parameter's Name and Value.
        cmdLet.append(" | Select-Object ObjectModified,CmdletName,Caller,Succeeded,RunDate,OriginatingServer,Identity -ExpandProperty CmdletParameters");
        cmdLet.append(" | Select-Object ObjectModified,CmdletName,Caller,Succeeded,RunDate,OriginatingServer,Identity,Name,Value }");
           
        return cmdLet.toString();
    }

    /**
     * Any exception lands in the catch, which still writes whatever status was gathered and marks
     * the task completed.
     */
    public void run()
    {
        Hashtable status = new Hashtable();
        Hashtable successHash = null;
    
          try 
          {
            boolean canRun;
            // Checking and setting the running flag under the org's monitor keeps two collectors
            // that lock the same org object from both starting.
            synchronized (logOrg)
            {
              canRun = canRunTask();
              if (canRun)
                logOrg.setIsRunning(true);
            }
            if (canRun)
              {

              String isSuccess = "false";
            EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run "+"going to start update status...");
            logOrg.updateStatus("Processing");	
            int i = 0;
            String identities[] = new String[1];
            String[] columns = { "ObjectModified", "CmdletName", "Caller","Succeeded","RunDate","OriginatingServer","Identity" };
            String[] selColumns = { "Name", "Value" };
            DataObject orgDao = PowerShellOrgDBHandler.getPSOrgDAO(logOrg.getOrgId());
            Row orgRow = orgDao.getFirstRow("PowerShellOrg");
            identities[0]= (String)orgRow.get("IDENTITY");
            String command = getCommand();
            EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"cmdlet: "+command);
            NativeException ne = new NativeException();
            successHash = null;
            HashMap<String, String> waitingServers = new HashMap();
            ArrayList<String> triedServers = new ArrayList<String>();
            int serverCount = 0;
            int exceptionCount = 0;

            HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(logOrg.getOrgId());

            int serverSize = serverUriMap.size();
            EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"can Run..."+command+"The server List : "+serverUriMap+" the size : "+serverSize);

            // The first pass runs only when the stored retry status is "0"; otherwise only the
            // second pass below can run.
            if(PowerShellOrgDBHandler.getRetryStatus(logOrg.getOrgId()).equals("0"))
            {
				Iterator mapIterator = serverUriMap.keySet().iterator();

				while (mapIterator.hasNext())
				{
					isSuccess = "false";
					String serName = (String) mapIterator.next();
					String connectionUri = (String) serverUriMap.get(serName);

					ne = new NativeException();
					// Busy servers are set aside in waitingServers rather than called.
					boolean serverBusy = PSNativeHandler.checkServerBusy(serName.toLowerCase());
					EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"Run..."+command+" Server Status of " +serName+ " is "+ serverBusy );
					if (serverBusy)
					{
						EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"Run..."+command+" going to add for waiting " + serName);
						waitingServers.put(serName,connectionUri);
					}
					// When every server in the current set is busy, the pass restarts over the
					// same set after a 2 second pause. For example, with servers A, B and C all
					// busy, the third put makes the size 3, which equals serverSize, so the loop
					// sleeps and starts again.
					if (waitingServers.size() == serverSize)
					{
						EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"Run..."+command+" All servers are waiting so going to restart");
						waitingServers = new HashMap();
						mapIterator = serverUriMap.keySet().iterator();
						Thread.sleep(2000);
						continue;
					}
					if (serverBusy)
					{
						// If the last server is busy, the set is narrowed to the waiting servers
						// and iterated again. For example, with A busy, B failed and C busy, the
						// set becomes {A, C} with serverSize 2.
						if (!mapIterator.hasNext() && waitingServers.size() != 0)
						{
							EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"Run..."+command+" Last server busy so going to assign : " + waitingServers);
							serverUriMap.clear();
							serverUriMap = new HashMap<String, String>();
							serverUriMap.putAll(waitingServers);
							serverSize = serverUriMap.size();
							waitingServers = new HashMap();
							mapIterator = serverUriMap.keySet().iterator();
						}
						EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"Run..."+command+" Server Busy so continue");
						continue;
					}

					// ne collects this call's errors; a fresh NativeException is made per server,
					// so later checks see only the last server tried.
					successHash = PSNativeHandler.executeSearchAdminAuditCommand(serName, connectionUri, logOrg.getCredential(), command, identities, columns, selColumns, ne, PowerShellCollectionManager.getInstance().getCallBackList());

					serverCount++;

					if (!triedServers.contains(serName))
					{
						EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run " + "Run..." + command + " Adding server to tried list " + serName + " the hash : " + successHash);
						triedServers.add(serName);
					}

					String exceptionSeverity = ne.getSeverityLevel("POWERSHELL");
					if (exceptionSeverity != null && exceptionSeverity.equals("SEVERE"))
					{
						exceptionCount++;
					}
					// The first server reporting IS_SUCCESS "true" ends the pass; any other result
					// moves on to the next server.
					if (successHash != null && !successHash.isEmpty())
					{
						isSuccess = (String) successHash.get("IS_SUCCESS");
						if (isSuccess.equals("true"))
						{
							break;
						}
					}
				}

				// Narrowing again here means a second pass uses only servers that were still
				// waiting when the first pass ran out.
				if (!mapIterator.hasNext() && waitingServers.size() != 0)
				{
					EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run "+"Run..."+command+" Last server free so going to assign : " + waitingServers);
					serverUriMap.clear();
					serverUriMap = new HashMap<String, String>();
					serverUriMap.putAll(waitingServers);
					serverSize = serverUriMap.size();
					waitingServers = new HashMap();
					mapIterator = serverUriMap.keySet().iterator();
				}

				String retryseverity = ne.getSeverityLevel("POWERSHELL");
				if (retryseverity != null && retryseverity.equals("SEVERE"))
				{
					retry = true; //for exchange 2k13 checks
				}
            }
            
          // Reloaded here so the rebuilt command below reflects the org's Exchange 2013 flag.
          is2k13 = PowerShellOrgDBHandler.getExchange2k13(logOrg.getOrgId());
          
          // The second pass calls every server in serverUriMap with no busy check. Its counters
          // restart, so the error check after it covers only this pass.
          if(isSuccess.equalsIgnoreCase("false") && (is2k13 || retry))
          {
        	  command = null;
              command = getCommand();
        	  
        	successHash = null;
        	serverCount = 0;
            exceptionCount = 0;
  
             Iterator serverIterator = serverUriMap.keySet().iterator();
             while (serverIterator.hasNext())
            {
            	isSuccess = "false";
			      
            	String serName = (String) serverIterator.next();
    			String connectionUri = (String) serverUriMap.get(serName);

    			ne = new NativeException();
    			successHash = PSNativeHandler.executeSearchAdminAuditCommand(serName, connectionUri, logOrg.getCredential(), command, identities, columns, selColumns, ne, PowerShellCollectionManager.getInstance().getCallBackList());
    			serverCount++;
    			String exceptionSeverity = ne.getSeverityLevel("POWERSHELL");
    			if (exceptionSeverity != null && exceptionSeverity.equals("SEVERE"))
    			{
    				exceptionCount++;
    			}
    			if (successHash != null && !successHash.isEmpty())
    			{
    				isSuccess = (String) successHash.get("IS_SUCCESS");
    				EmpUtil.log(Level.INFO, "retry isSuccess--->"+isSuccess);
    				if (isSuccess.equals("true"))
    				{
    					// A success in the second pass is recorded in the database through
    					// updateRetryStatus.
    					PowerShellOrgDBHandler.updateRetryStatus(logOrg.getOrgId());
    					break;
    				}
    			}
            }
          } 
          // Reports a remote PowerShell issue only when every attempted call raised a SEVERE
          // error. When no call was made, both counts are 0, so only the severity of the last ne
          // decides.
          if (serverCount == exceptionCount)
				{
    				String severity = ne.getSeverityLevel("POWERSHELL");
    				if (severity != null && severity.equals("SEVERE"))
    				{
    					EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run - severe error");
    					Hashtable hash = ne.getCriticalError();
    					status.put("ERROR_CODE", (String) hash.get("ERROR_CODE"));
    					status.put("STATUS", "Remote PowerShell Issue");

    					EmpUtil.log(Level.FINE,"PowerShellOrgCollector.run - severe error " + status);
    				}
				}
            // Fields from the last result are merged on top, so keys such as STATUS in successHash
            // replace the error values set above.
            if(successHash != null && !successHash.isEmpty())
            {
            	status.putAll(successHash);
            }
            isCompleted = true;
            EmpUtil.log(Level.INFO,"PowerShellOrgCollector.run ends..."+logOrg.getOrgId());
            logOrg.updateOrgStatus(status);
          }
    }
    catch (Exception ex) {
    
      // Writes whatever status was built before the failure.
      logOrg.updateOrgStatus(status);
      isCompleted = true;
      ex.printStackTrace();
    } finally {
      // Clears the running flag only when the task completed. When canRunTask returned false the
      // flag was never set, so only isCompleted is set.
      if (isCompleted)
        logOrg.setIsRunning(false);
      else
        isCompleted = true;
    }
	}
}
