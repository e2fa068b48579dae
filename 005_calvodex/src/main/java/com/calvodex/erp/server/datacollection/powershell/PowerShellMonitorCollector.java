/*
 * Runs one PowerShellCommand against the organisation's servers and records the outcome in its
 * status rows. run first checks licence, .NET and PowerShell through canRunTask, saves the current
 * status and marks the command Running. It builds "cmdlet | Select col1,col2" and walks the server
 * map, putting busy servers aside to retry later, until a server returns data, a severe error code
 * ends the run, or five retries pass. The last attempt's status is written when any server
 * executed; otherwise the saved status is restored. The first test user name a server reports is
 * stored on the organisation.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellOrgDBHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellServerDBHandler;
import com.calvodex.erp.server.exception.DependencyDBHandler;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;

public class PowerShellMonitorCollector implements Runnable{

	private PowerShellCommand psCmd = null;
	
	public PowerShellMonitorCollector(PowerShellCommand psCmd){
		this.psCmd = psCmd;
	}
	
	/**
	 * Checks run in order. A licence failure writes no status. A .NET or PowerShell failure writes
	 * code 400 or 401 with the read time refreshed.
	 */
	public boolean canRunTask() throws Exception {
		if(!LicenseUtil.isAuditEnabledLicense()){
			EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run license not available...");
			return false;
		}
		
		if(!PowerShellServerDBHandler.updateDotNetInstalled()){
			EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Dot Net Not Installed...");
			HashMap<String, Object> errorTable = new HashMap<String, Object>();
			errorTable.put("STATUS", "DOT NET NOT INSTALLED");
			errorTable.put("ERROR_CODE", "400");
			psCmd.updateStatus(errorTable);
			return false;
		}
		if(!PowerShellServerDBHandler.updatePowerShellInstalled()){
			EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run PowerShell Not Installed...");
			HashMap<String, Object> errorTable = new HashMap<String, Object>();
			errorTable.put("STATUS", "PowerShell NOT INSTALLED");
			errorTable.put("ERROR_CODE", "401");
			psCmd.updateStatus(errorTable);
			return false;
		}
		return true;
	}
	
	

    public void run()
    {
    	// Declared outside the try so the catch block can still write code 515 into status.
    	HashMap<String, Object> status=new HashMap<String, Object>();
    	HashMap<String, Object> oldStatus = new HashMap<String, Object>();
    	try{
    		boolean taskExec = false;
    		EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run starts...");
    		
    		// Any cmdlet containing "credential" in any letter case is logged only up to its first
    		// 30 characters.
    		if(!psCmd.getcommandLet().toLowerCase().contains("credential"))
    		{
    		   EmpUtil.log(Level.INFO,"cmdlet: "+ psCmd.getcommandLet()) ;
    		}
    		else
    		{
    			EmpUtil.log(Level.INFO,"cmdlet has credential parameter: "+psCmd.getcommandLet().substring(0, Math.min(30, psCmd.getcommandLet().length()))) ;
    		}
    		
    		if(canRunTask()){
    			// Snapshot taken before "Running" overwrites it; it is written back when no server
    			// ends up executing the command.
    			oldStatus = psCmd.getStatus();
    			HashMap<String, Object> runStatus = new HashMap<String, Object>();
    			runStatus.put("STATUS", "Running");
    			runStatus.put("ERROR_CODE", "0");
    			psCmd.updateStatus(runStatus, false);
    			
    			String commandLet = psCmd.getcommandLet();
    			StringBuffer finalCommand = new StringBuffer(commandLet);
    			finalCommand.append(" | Select ");
    			
    			EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run can Run...");
    			NativeException ne = new NativeException();
    			Hashtable successHash = null;
    			HashMap<String,String> serverUriMap = PowerShellOrgDBHandler.getServerUriMap(psCmd.getOrgId(),psCmd.getServerVersion());
    			int serverSize = serverUriMap.size();
    			EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run can Run...The server List : "+ serverUriMap+" the size : "+serverSize);
    			
    			// For cmdlet "Get-X" with columns {"Name","Status"}, the loop produces "Get-X |
    			// Select Name,Status"; with no columns, the text ends in "Select ".
    			String[] columns = psCmd.getColumnList();
    			for(int i=0;i<columns.length;i++){
    				if(i !=0){
    					//for appending first element, we dont need to give comma
    					finalCommand =finalCommand.append(",");
    				}
    				finalCommand = finalCommand.append(columns[i]);
    			}
    			
    			HashMap<String,String> waitingServers = new HashMap<String,String>();
    			ArrayList<String> triedServers = new ArrayList<String>();
    			
    			int retryCount = 0;
    			Iterator mapIterator = serverUriMap.keySet().iterator();
    			while(mapIterator.hasNext()){
    				String serName = (String) mapIterator.next();
    				String connectionUri = serverUriMap.get(serName);
    				Long serverID = ExchangeServerUtil.getServerID(serName.toLowerCase());
    				// Checked before each server is handled, so once five restarts or requeues
    				// have happened, the next pick ends the loop.
    				if(retryCount == 5){
    					EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Run - retryCount : "+retryCount);
    					break;
    				}
    				// Resets the server's dependency status to 0 before it is checked or tried.
    				DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS", psCmd.getOrgId(), serverID, 0, null, null, null);
    				boolean serverBusy = PSNativeHandler.checkServerBusy(serName.toLowerCase());
    				EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Server Status of "+serName+" is "+(serverBusy));
    				if(serverBusy){
    					//add server to other hash
    					EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... going to add for waiting "+serName);
    					waitingServers.put(serName, connectionUri);
    				}
    				// The count grows only for busy servers. With three servers all busy, the
    				// third brings it to 3, equal to serverSize, so the pass restarts after a
    				// two-second sleep.
    				if(waitingServers.size() == serverSize){
    					// all servers are busy
    					EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... All servers are waiting so going to restart");
    					waitingServers = new HashMap<String,String>();
    					//reset the iterator
    					mapIterator = serverUriMap.keySet().iterator();
    					retryCount++;
    					Thread.sleep(2*1000);
    					continue;
    				}
    				
    				if(serverBusy){
    					//last server so proceed to next iteration
    					if(!mapIterator.hasNext() && waitingServers.size() != 0){
    						EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Last server busy so going to assign : "+waitingServers);
    						serverUriMap.clear();
    		    			serverUriMap = new HashMap<String,String>();
    		    			serverUriMap.putAll(waitingServers);
    		    			serverSize = serverUriMap.size();
    		    			waitingServers = new HashMap<String,String>();
    		    			mapIterator = serverUriMap.keySet().iterator();
    		    			retryCount++;
    					}
    					
    					EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Server Busy so continue");
    					continue;
    				}
    				
    				status = new HashMap<String, Object>();
    				
    				// A fresh NativeException per attempt, so the severity read below reflects
    				// only this server.
    				ne = new NativeException();
    				successHash = PSNativeHandler.executeMonitorCommand(serName, connectionUri, psCmd.getCredential(), finalCommand.toString(),psCmd.getColumnList(), psCmd.getSendBackDetails(),ne,psCmd.getCallBackListener());
    				taskExec = true;
    				if(!triedServers.contains(serName)){
    					EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Adding server to tried list "+serName+" the hash : "+successHash);
    					triedServers.add(serName);
    				}
    				// The test user name is recorded whether or not the attempt succeeded.
    				String userName = successHash != null ? (String)successHash.get("TESTUSER_NAME") : null;
    				setTestUserName(userName);
    				
    				// Only IS_SUCCESS "true" ends the loop; "timeout" is logged and falls through
    				// to the error handling.
    				if((successHash != null)){ //if hash is not empty
    					if(!successHash.isEmpty()){
    						String isSuccess = (String)successHash.get("IS_SUCCESS");
    						if(isSuccess.equals("true")){
    							EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Got data so leaving");
    							break;
    						}else if(isSuccess.equals("timeout")){ //no I18N
    							EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Run : "+commandLet+" ---> timeout");  //no I18N
    						}
    					}
    				}
    				// Uses the PowerShellGathering severity when one is set, otherwise the
    				// POWERSHELL one.
    				String severity =(!((ne.getSeverityLevel("PowerShellGathering")) == null))?ne.getSeverityLevel("PowerShellGathering"):ne.getSeverityLevel("POWERSHELL"); //no I18N
    				if(severity   != null && (severity.equals("SEVERE"))){ //no I18N
    					
    						Hashtable hash = ne.getCriticalError();
    						status.put("ERROR_CODE",hash.get("ERROR_CODE")); //no I18N
    						// For code 455, the STATUS text returned by the server is used when
    						// present; for other codes, the module and API names are joined with
    						// nothing between them.
    						if(hash.get("ERROR_CODE").toString().equals("455") && (successHash!=null) && (successHash.get("STATUS")!=null)){  //no I18N
    							
    							status.put("STATUS", successHash.get("STATUS")); //no I18N
        					}
    						else
            				status.put("STATUS",(String)hash.get("MODULE_NAME")+(String)hash.get("API_NAME")); //no I18N
    						EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run - severe error "+status);
    	    				
    						String errorCode = (String)hash.get("ERROR_CODE");
    						// Code 402 marks the server's dependency status as 1 and the loop
    						// moves on to the next server. Codes 499, 465, 404 and 409 end the
    						// loop, and any other code continues.
    						if(errorCode.equalsIgnoreCase("402")){
    							DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS", psCmd.getOrgId(), serverID, 1, "PrepareRemotePowerShell", "PSInvoke",  "402" ); //no I18N
    						}else if(errorCode.equalsIgnoreCase("499")){ //no I18N
        						EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Run : "+commandLet+" ---> timeout - So breaking");  //no I18N
    							break;
        					}else if(errorCode.equalsIgnoreCase("465")){ //no I18N
    							// break if the connected server itself is down, with a custom error message
        						EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run Run : server down error - So breaking");//no I18N
        						
        						status.put("STATUS","Couldn't get information about the Exchange services using Windows Management Instrumentation (WMI) due to error: WMI exception occurred : The RPC server is unavailable");//no I18N
    							break;
    						}else if(errorCode.equalsIgnoreCase("404") || errorCode.equalsIgnoreCase("409")){
    							break;
    						}
    					
    				}
    				// After the last free server in this pass has been tried, any busy servers set
    				// aside become the next pass.
    				if(!mapIterator.hasNext()){
    					//last server so proceed to next iteration
    					if(waitingServers.size() != 0){
    						EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Last server free so going to assign : "+waitingServers);
    						serverUriMap.clear();
    						serverUriMap = new HashMap<String,String>();
    						serverUriMap.putAll(waitingServers);
    						serverSize = serverUriMap.size();
    						waitingServers = new HashMap<String,String>();
    						mapIterator = serverUriMap.keySet().iterator();
    						retryCount++;
    					}
    					
    				}
    			}
    			EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run loop over Tried servers ..."+triedServers); 
    			
    			EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run loop over ...");
    			// status holds only the last executed attempt. A successful attempt leaves it
    			// empty, so STATUS and ERROR_CODE are cleared and the read time is set to now.
    			if(taskExec){
    				psCmd.updateStatus(status);
    			}else{
    				psCmd.updateStatus(oldStatus);
    			}
    			
    		}
    		EmpUtil.log(Level.INFO,"PowerShellMonitorCollector.run ends...");
    	}catch(Exception ex)
		{
		  // Any exception, including one from canRunTask, is recorded as code 515.
		  status.put("ERROR_CODE","515");
	      status.put("STATUS","Some Exception");
	      psCmd.updateStatus(status);
		  ex.printStackTrace();
		}
    }
    
    /**
     * Null or empty names skip the database. TEST_USERNAME is filled only when it is still null or
     * empty, so the first name stored is never overwritten.
     */
    public void setTestUserName(String testUserName){
    	if(testUserName!=null && !testUserName.isEmpty())
    	{
	    	try
	    	{
	    		Criteria criteria = new Criteria(Column.getColumn("Organizations","ORG_ID"),psCmd.getOrgId(),QueryConstants.EQUAL);
	    		DataObject dataDO = CommonUtil.getPersistence().get("Organizations",criteria); 
	            Row orgRow = dataDO.getRow("Organizations"); 
	            String entry = (String)orgRow.get("TEST_USERNAME");
	            if(entry == null || entry.isEmpty())
	            {
	            	orgRow.set("TEST_USERNAME", testUserName);
	            	dataDO.updateRow(orgRow);
	            	CommonUtil.getPersistence().update(dataDO);
	            	EmpUtil.log(Level.FINE,"PowerShellMonitorCollector.run Run... Organizations table updated with testUserName :"+testUserName);
	            }
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    }
}
