/*
 * Runs one admin-audit-log collection pass for a single organisation as a Runnable. Under the
 * org's lock, run uses canRunTask to check the licence, any run already in progress and the .NET
 * and PowerShell prerequisites, then marks the org as running. It builds a remote
 * Search-AdminAuditLog command with getCommand and tries the org's servers one at a time,
 * deferring busy ones, until one reports IS_SUCCESS "true". A second pass over all the servers may
 * follow. The result or error is written back through PowerShellOrg.updateOrgStatus, and finally
 * clears the running flag only when this run actually completed.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class PowerShellOrgCollector implements Runnable
{
	private PowerShellOrg logOrg = null;
	/**
	 * Read in finally to tell a run that went past the checks, or failed with an exception, from
	 * one that was refused by canRunTask.
	 */
	private boolean isCompleted = false;
	/**
	 * Chooses whether getCommand adds the -IsSuccess and -Cmdlets filters, and whether the second
	 * server pass runs. run reloads it from the database before choosing the pass.
	 */
	public boolean is2k13 = false; 
	/**
	 * Set when the last first-pass attempt ended with a SEVERE POWERSHELL error, which forces the
	 * second pass.
	 */
	private boolean retry=false;
	
	public PowerShellOrgCollector(PowerShellOrg logOrg)
	{
		this.logOrg = logOrg;
		isCompleted = false;
		is2k13 = false;
		retry = false;
	}
	
	/**
	 * The checks run in order and stop at the first failure. Only the .NET (error code 400) and
	 * PowerShell (error code 401) failures are recorded on the org row; a missing licence or a run
	 * already in progress just logs and returns false.
	 */
	public boolean canRunTask() throws Exception
	{
		if(!LicenseUtil.isAuditEnabledLicense())
		{
			EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run license not available...","audit");
			return false;
		}
		else if(logOrg.getIsRunning())
		{
			EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run already a instance running...","audit");
			return false;
		}
		else if(!(PowerShellServerDBHandler.updateDotNetInstalled("audit")))
		{
			EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run Dot Net Not Installed...","audit");
			Hashtable errorTable = new Hashtable();
			errorTable.put("STATUS", "DOT NET NOT INSTALLED");
			errorTable.put("ERROR_CODE", "400");
			logOrg.updateOrgStatus(errorTable);
			return false;            
		}
		else if(!(PowerShellServerDBHandler.updatePowerShellInstalled("audit")))
		{
			EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run PowerShell Not Installed...","audit");
			Hashtable errorTable = new Hashtable();
			errorTable.put("STATUS", "PowerShell NOT INSTALLED");
			errorTable.put("ERROR_CODE", "401");
			logOrg.updateOrgStatus(errorTable);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public boolean isTaskCompleted()
	{
		return isCompleted;
	}
	
	/**
	 * The stored collection time is used as the start date only when it is all digits; otherwise
	 * the search has no date range and relies on -ResultSize alone.
	 */
	public String getCommand()
	{
		StringBuilder cmdLet = new StringBuilder("Invoke-Command -Session $session -ScriptBlock {Search-AdminAuditLog ");
		// limit the search to the range since the last stored collection time
		 String startDate= this.logOrg.getLastCollectionTime();    
	     if(startDate != null && startDate.equals("") == false && startDate.trim().matches("\\d+"))
			{
				String zoneId = CommonUtil.getERPUsersPersonal("TIMEZONE");
			
			    Long currentTime = System.currentTimeMillis();
		       
		        Long lastReadTime =  Long.parseLong(startDate); 
		        String formatedStartDate =null;
				String endDate=null;
				
				
					// The stored value is parsed as epoch milliseconds, and the end date is the
					// current time, so each run covers the period from the last collection until
					// now.
					formatedStartDate = TimeUtil.getFormattedDate(Long.parseLong(startDate));
					endDate = TimeUtil.getFormattedDate(System.currentTimeMillis());
					cmdLet.append(" -StartDate '");
					cmdLet.append(formatedStartDate);
					cmdLet.append("'");
					if(endDate != null)
					{
						cmdLet.append(" -EndDate '");
						cmdLet.append(endDate);
						cmdLet.append("'");
					}
				
	        }
		cmdLet.append(" -ResultSize 250000");
		
		// The filters are skipped when is2k13 is true. Because run calls getCommand before it
		// reloads is2k13, the first command uses the value already held by this instance; the
		// second pass rebuilds the command after the reload.
		if(!is2k13)
		{
			cmdLet.append(" -IsSuccess 1");
			Hashtable adminAuditParamsHash = PowerShellOrgDBHandler.getAdminAuditLogCmdParams();
			  ArrayList<String> cmdletsList = (ArrayList<String>)adminAuditParamsHash.get("CMDLETS");
			  // A "*" entry means all cmdlets, so no -Cmdlets filter is added. For the list [A, B]
			  // the loop appends " -Cmdlets A,B".
			  if(!cmdletsList.contains("*"))
			    {
			    	cmdLet.append(" -Cmdlets ");
				    for(int j=0;j<cmdletsList.size();j++)
				    {
				    	if(j!=0)
				    	{
				    		cmdLet.append(",");
				    	}
				    	
				    	cmdLet.append(cmdletsList.get(j));
				    }
			    }
		}
		   
	    // Expanding CmdletParameters yields one output row per parameter, and the second
	    // Select-Object adds its Name and Value next to the audit fields that run passes as
	    // columns and selColumns.
	    cmdLet.append(" | Select-Object ObjectModified,CmdletName,Caller,Succeeded,RunDate,OriginatingServer,Identity -ExpandProperty CmdletParameters");
	    cmdLet.append(" | Select-Object ObjectModified,CmdletName,Caller,Succeeded,RunDate,OriginatingServer,Identity,Name,Value }");
	    
	    return cmdLet.toString();
	}
	
	public void run()
	{
		Hashtable status = new Hashtable();
		
		try
		{
			boolean canRun;
			synchronized(logOrg)
			{
				// Set only after canRunTask passes, under the org's lock so two runs cannot both
				// pass. When another instance holds the flag, this run leaves it untouched.
				canRun = canRunTask();
				// setIsRunning synchronizes on the same object, so calling it while already
				// holding the lock is allowed by Java's reentrant monitors.
				if(canRun)
				{
					logOrg.setIsRunning(true);
				}
			}
			if(canRun)
			{
				
				String isSuccess = "false";					
				
				
				EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run going to start update status...","audit");
				logOrg.updateStatus("Processing");
				
				int i=0;
				String identities[]= new String[1];
				
				
				String columns[] = {"ObjectModified","CmdletName","Caller","Succeeded","RunDate","OriginatingServer","Identity"};
				String selColumns[] = {"Name","Value"};
				
				DataObject orgDao = PowerShellOrgDBHandler.getPSOrgDAO(this.logOrg.getOrgId());
				Row orgRow = orgDao.getFirstRow("PowerShellOrg");
				// getFirstRow is used without a null check, so an org with no row fails here and
				// ends up in the catch block.
				identities[0] = (String) orgRow.get("IDENTITY");
				
				
				String command = getCommand();
				EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run cmdlet: " +command,"audit");
				NativeException ne = new NativeException();
				Hashtable successHash = null;
				HashMap<String, String> waitingServers = new HashMap<>();
				
					
				ArrayList<String> triedServers = new ArrayList<>();    
				int serverCount = 0;            
				int exceptionCount=0;
				// Gets the server-name-to-URI map for the org. The size is taken once and is
				// recomputed only when the map is replaced by the waiting servers.
				HashMap<String, String> serverUriMap = PowerShellOrgDBHandler.getServerNameUriMap(this.logOrg.getOrgId(),false,0L,false,"audit");
				int serverSize= serverUriMap.size();
				EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run can Run..."+command+"The server List : "+serverUriMap+" the size : "+serverSize,"audit");
				is2k13 = PowerShellOrgDBHandler.getExchange2k13(this.logOrg.getOrgId()); 
					
				// The first pass, which checks whether servers are busy, runs unless the stored
				// retry status is not "0" on an Exchange 2013 org; in that case control goes
				// directly to the second pass.
				if( (PowerShellOrgDBHandler.getRetryStatus(this.logOrg.getOrgId(),"audit")).equals("0") || !is2k13 )
				{
					// busy servers are queued and tried again once the free ones have been used
					Iterator serverIterator = serverUriMap.keySet().iterator();
					while(serverIterator.hasNext())
					{
						isSuccess ="false";
						String serName = (String) serverIterator.next();
						String connectionUri = serverUriMap.get(serName);
						ne= new NativeException();
						Long serverID = ExchangeServerUtil.getServerID(serName.toLowerCase(),"audit");

						boolean serverBusy = PSNativeHandler.checkServerBusy(serName.toLowerCase());
						EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run Run..."+command+" Server Status of "+serName+" is "+serverBusy,"audit");
						if(serverBusy == true)
						{
							EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run Run..."+command+" going to add for waiting "+serName,"audit");
							waitingServers.put(serName, connectionUri);
						}
						// When every server in the current map is busy, the queue is emptied and
						// the scan restarts after a two-second pause. With servers A, B and C all
						// busy, the size reaches 3 on C and the loop sleeps and begins again at A.
						if(waitingServers.size() == serverSize )
						{
							EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run Run..."+command+" All servers are waiting so going to restart" ,"audit");
							waitingServers = new HashMap<String,String>();
							serverIterator = serverUriMap.keySet().iterator();
							Thread.sleep(2000);
							continue;
						}
						if(serverBusy == true)
						{
							// When the last server is busy but others were deferred, the map is
							// swapped for the deferred set and iteration starts over. For example,
							// with A busy, B tried without success and C busy, the next round
							// covers only A and C.
							if(serverIterator.hasNext() == false && waitingServers.size() != 0)
							{
								EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run Run..."+command+" Last server busy so going to assign : "+waitingServers,"audit");
								serverUriMap.clear();
								serverUriMap = new HashMap<String, String>();
								serverUriMap.putAll(waitingServers);
								serverSize = serverUriMap.size();
								waitingServers = new HashMap<>();
								serverIterator = serverUriMap.keySet().iterator();
							}		
							EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run Run..."+command+" Server Busy so continue","audit");
						   continue;
							}	
						
						// Each attempt gets a fresh NativeException, so severity checks after the
						// call reflect only this server.
						successHash = PSNativeHandler.executeSearchAdminAuditCommand(serName,connectionUri,logOrg.getCredential(),command,identities,columns,selColumns,ne,PowerShellCollectionManager.getInstance().getCallBackList());
						serverCount++;
						if(!triedServers.contains(serName))
						{
							EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run..."+command+" Adding server to tried list "+serName+" the hash : "+successHash,"audit");
							triedServers.add(serName);
						}
						String exceptionSeverity = ne.getSeverityLevel("POWERSHELL");
						if( exceptionSeverity!= null && exceptionSeverity.equals("SEVERE"))
						{
							exceptionCount++;
						}
						// IS_SUCCESS is read only from a non-empty result. When it is "true", the
						// server is reported back through getServerNameUriMap with its id and the
						// final flag set to true, and the scan stops.
						if( (successHash != null && !successHash.isEmpty()) && (((isSuccess=(String)successHash.get("IS_SUCCESS"))).equals("true")))
						{
							PowerShellOrgDBHandler.getServerNameUriMap(this.logOrg.getOrgId(),true,serverID,true,"audit");
							break;
						}
						else
						{
							String severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");
							if(severity!= null && severity.equals("SEVERE"))
							{
								Hashtable hash = ne.getCriticalError();
								String errorCode = (String)hash.get("ERROR_CODE");
								// Error code 402 is reported through the same call with the final
								// flag set to false.
								if(errorCode.equalsIgnoreCase("402"))
								{
									PowerShellOrgDBHandler.getServerNameUriMap(this.logOrg.getOrgId(),true,serverID,false,"audit");
								}
							}
						}

					}
					// Deferred servers still left when the loop exits become the map that the
					// second pass walks.
					if(serverIterator.hasNext() == false && waitingServers.size() != 0)
					{
						EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run Run..."+command+" Last server free so going to assign : "+waitingServers,"audit");
						serverUriMap.clear();
						serverUriMap = new HashMap<String, String>();
						serverUriMap.putAll(waitingServers);
						serverSize = serverUriMap.size();
						waitingServers = new HashMap<>();
						serverIterator = serverUriMap.keySet().iterator();
					}
					String retryseverity = ne.getSeverityLevel("POWERSHELL");
					if(retryseverity != null && retryseverity.equals("SEVERE"))
					{
						retry = true;
					}

				}
				
						
					// The second pass runs when nothing succeeded and the org is Exchange 2013 or
					// the first pass ended with a severe error. It tries every server in the
					// current map in order, without checking whether any are busy.
					if(isSuccess.equalsIgnoreCase("false") && (is2k13 ||retry ))
					{
							command=null;
							command = getCommand();
							successHash = null;
							serverCount = 0;
							exceptionCount=0;
							Iterator serverIterator = serverUriMap.keySet().iterator();
							while(serverIterator.hasNext())
							{
								isSuccess ="false";
								String serName = (String) serverIterator.next();
								String connectionUri = serverUriMap.get(serName);
								ne= new NativeException();
								Long serverID = ExchangeServerUtil.getServerID(serName.toLowerCase(),"audit");
								successHash = PSNativeHandler.executeSearchAdminAuditCommand(serName,connectionUri,logOrg.getCredential(),command,identities,columns,selColumns,ne,PowerShellCollectionManager.getInstance().getCallBackList());
								serverCount++;
								String exceptionSeverity = ne.getSeverityLevel("POWERSHELL");
								if( exceptionSeverity!= null && exceptionSeverity.equals("SEVERE"))
								{
								exceptionCount++;
							     }
								if(successHash != null && !successHash.isEmpty())
								{
									 isSuccess = (String) successHash.get("IS_SUCCESS");
								
									EmpUtil.logging(Level.INFO, "retry isSuccess--->" + isSuccess,"audit");
								
									// A success clears the stored retry status and marks the
									// server's session as good; error code 402 marks it as bad.
									if(isSuccess.equals("true"))
									{
										PowerShellOrgDBHandler.updateRetryStatus(this.logOrg.getOrgId(),"audit");
										PowerShellOrgDBHandler.updatePsSessionInfo(serverID, true);		
										break;
									}
								}
									String severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");
									if(severity!= null && severity.equals("SEVERE"))
									{
										Hashtable hash = ne.getCriticalError();
										String errorCode = (String)hash.get("ERROR_CODE");
										if(errorCode.equalsIgnoreCase("402"))
										{
											 PowerShellOrgDBHandler.updatePsSessionInfo(serverID, false);
								    	}
									}
						}
						
					}
					// This holds when every attempt in the last pass ended with a SEVERE
					// POWERSHELL error. It also holds when no server was tried, in which case the
					// result depends on the last NativeException assigned.
					if(serverCount == exceptionCount)
					{
						String severity = ne.getSeverityLevel("POWERSHELL");
						if(severity != null && severity.equals("SEVERE"))
						{
							EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run - severe error","audit");
							Hashtable hash = ne.getCriticalError();
							status.put("ERROR_CODE", (String)hash.get("ERROR_CODE"));
							status.put("STATUS", "Remote PowerShell Issue");
							EmpUtil.logging(Level.FINE,"PowerShellOrgCollector.run - severe error "+status,"audit");
						}
				   }
				
				if(successHash != null && !successHash.isEmpty())
				{
					// Entries from the successful result are copied in after any error entries, so
					// a matching key from the result replaces the error value.
					status.putAll(successHash);
				}	
				
				isCompleted = true;
				EmpUtil.logging(Level.INFO,"PowerShellOrgCollector.run ends..."+this.logOrg.getOrgId(),"audit");
				logOrg.updateOrgStatus(status);
			}
		}
		catch(Exception ex)
		{
			// Whatever status was gathered before the failure is still written, and the run counts
			// as completed so that finally clears the running flag.
			logOrg.updateOrgStatus(status);
			isCompleted = true;
			ex.printStackTrace();
		}
		finally
		{
			// A run refused by canRunTask leaves isCompleted false, so the flag owned by the other
			// instance is not cleared and only the completion marker is set.
			if(isCompleted==true)
			{
				logOrg.setIsRunning(false);
			}
			else
			{
				isCompleted = true;
			}
		}
	}

}
