/*
 * Runs one PowerShellCommand against the organisation's Exchange servers and records the result in
 * the command's monitor rows. It first checks the licence and whether .NET and PowerShell are
 * installed. It then saves the old status, marks the command Running, and builds the final
 * pipeline by adding a Select of the configured columns. It walks the server-to-URI map, skipping
 * busy servers and repeating the pass, and runs the command on each free server. It stops on the
 * first success, on certain severe error codes, or after five retries. The status of the last run
 * attempt is written at the end; if no attempt ran, the old status is restored.
 */
package com.calvodex.erp.server.datacollection.powershell;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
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
	 * Checks in this order: licence, then .NET, then PowerShell. A missing licence returns false
	 * without writing any status. A missing .NET or PowerShell writes error 400 or 401 with the
	 * current time. Exceptions go up to run, which records them as error 515.
	 */
	public boolean canRunTask() throws Exception{
		
		if(!LicenseUtil.isAuditEnabledLicense()){
			EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run license not available...","monitor");
			return false;
		}
		
		if(!PowerShellServerDBHandler.updateDotNetInstalled("monitor")){
			EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run Dot Net Not Installed...","monitor");
			HashMap<String,Object> errorTable = new HashMap<String,Object>();
			errorTable.put("STATUS","DOT NET NOT INSTALLED");
			errorTable.put("ERROR_CODE","400");
			psCmd.updateStatus(errorTable);
			return false;
		}
		if(!PowerShellServerDBHandler.updatePowerShellInstalled("monitor")){
			EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run PowerShell Not Installed...","monitor");
			HashMap<String,Object> errorTable = new HashMap<String,Object>();
			errorTable.put("STATUS","PowerShell NOT INSTALLED");
			errorTable.put("ERROR_CODE","401");
			psCmd.updateStatus(errorTable);
			return false;
		}

		return true;

	}
	
	@Override
	public void run(){
		
		HashMap<String,Object> status = new HashMap<String,Object>();
		HashMap<String,Object> oldStatus = new HashMap<String,Object>();
		
		try{
			boolean taskExec = false;
			EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run starts...","monitor");
			String commandLet = psCmd.getcommandLet();
			// A cmdlet whose text contains "credential" is logged only up to its first 30
			// characters, so its parameter values are left out of the log.
			if(!commandLet.toLowerCase().contains("credential")){
				EmpUtil.logging(Level.INFO,"cmdlet: "+commandLet,"monitor");
			}else{
				EmpUtil.logging(Level.INFO,"cmdlet has credential parameter: "+commandLet.substring(0,Math.min(30,commandLet.length())),"monitor");
			}

			if(canRunTask()){
			
				// Read before the "Running" update below overwrites it, so it can be put back if
				// no server runs the command.
				oldStatus = psCmd.getStatus();
				
				HashMap<String,Object> runStatus = new HashMap<String,Object>();
				runStatus.put("STATUS","Running");
				runStatus.put("ERROR_CODE","0");
				// false keeps the previous LAST_READ_TIME while the run is in progress.
				psCmd.updateStatus(runStatus,false);

				commandLet = psCmd.getcommandLet();
				// With cmdlet "Get-X" and columns [A, B], the loops below give "Get-X | Select
				// A,B".
				StringBuffer finalCommand = new StringBuffer(commandLet);
				finalCommand.append(" | Select ");

				EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run can Run...","monitor");			
				
				NativeException ne = new NativeException();
				Hashtable successHash = null;
				HashMap<String,String> serverUriMap = null;
				// Only the test_exchange_search category passes the object id into the server
				// lookup.
				if(AuditCategoryHandler.getAUDCategoryName(psCmd.getCategoryId()).equals("erp.monitor.categories.category_name.test_exchange_search"))
				{
				 serverUriMap = PowerShellOrgDBHandler.getServerNameUriMap(psCmd.getOrgId(),psCmd.getServerVersion(),false,Long.valueOf(0L),false,"monitor",psCmd.getObjectId());
				}
				else
				{
				 serverUriMap = PowerShellOrgDBHandler.getServerNameUriMap(psCmd.getOrgId(),psCmd.getServerVersion(),false,Long.valueOf(0L),false,"monitor");
				}
				// serverSize follows the map that is currently being walked; it is compared with
				// waitingServers to tell when every server in it is busy.
				int serverSize = serverUriMap.size();

				EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run can Run...The server List : "+serverUriMap+" the size : "+serverSize,"monitor");
				String[] columns = psCmd.getColumnList();
				int size = columns.length;
				for(int i=0;i<size;i++){
					if(i != 0){
						finalCommand = finalCommand.append(",");
					}
					finalCommand = finalCommand.append(columns[i]);
				}
				// For Get-ServerHealth, a closing brace is added after the column list.
				if(commandLet.contains("Get-ServerHealth")) {
					finalCommand.append("}");
				}
				HashMap<String,String> waitingServers = new HashMap<String,String>();
				ArrayList<String> triedServers = new ArrayList<String>();
				// retryCount counts how many times the pass restarts. The check at the top of the
				// loop breaks once it reaches 5, but only when another server key is still left to
				// take.
				int retryCount = 0;
				Iterator mapIterator = serverUriMap.keySet().iterator();
				loop:while(mapIterator.hasNext()){
					
					String serName = (String)mapIterator.next();
					String connectionUri = serverUriMap.get(serName);
					Long serverID = ExchangeServerUtil.getServerID(serName.toLowerCase(),"monitor");
					if(retryCount == 5){
						EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run Run - retryCount : "+retryCount,"monitor");
						break;
					}
					// Before each server is checked, its dependency status is reset to 0.
					DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS",psCmd.getOrgId(),serverID,0,null,null,null,"monitor");
					boolean serverBusy = PSNativeHandler.checkServerBusy(serName.toLowerCase());
					
					EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Server Status of "+serName+" is "+serverBusy,"monitor");
					
					if(serverBusy){
						EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... going to add for waiting "+serName,"monitor");
						waitingServers.put(serName,connectionUri);
					}
					// When every server in the current map is busy, the pass starts again over the
					// same map after a 2-second sleep. For example, with A, B and C all busy, the
					// third one makes the waiting count 3, which equals serverSize.
					if(waitingServers.size() == serverSize){
						EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... All servers are waiting so going to restart","monitor");
						waitingServers = new HashMap<String,String>();
						mapIterator = serverUriMap.keySet().iterator();
						retryCount++;
						Thread.sleep(2*1000);
						continue;
					}
					// if the last server is busy, retry with the waiting servers
					if(serverBusy){					
						// When the last server is busy and others are waiting, the next pass
						// covers only the waiting servers. For example, with servers A, B and C,
						// where A is busy, B runs but fails and C is busy, the next pass is {A,
						// C}.
						if(!mapIterator.hasNext() && waitingServers.size() != 0){
							EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Last server busy so going to assign : "+waitingServers,"monitor");
							serverUriMap.clear();
							serverUriMap = new HashMap<String,String>();
							
							serverUriMap.putAll(waitingServers);
							serverSize = serverUriMap.size();
							waitingServers = new HashMap<String,String>();
							mapIterator = serverUriMap.keySet().iterator();
							retryCount++;
						}
						EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Server Busy so continue","monitor");
						continue;
					}
					
					
					// status and ne are reset for each attempt, so the final status reflects only
					// the last server that ran the command.
					status = new HashMap<String,Object>();
					ne = new NativeException();
					successHash = PSNativeHandler.executeMonitorCommand(serName,connectionUri,psCmd.getCredential(),finalCommand.toString(),psCmd.getColumnList(),psCmd.getSendBackDetails(),ne,psCmd.getCallBackListener());
					taskExec = true;
					if(!triedServers.contains(serName)){
						EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Adding server to tried list "+serName+" the hash : "+successHash,"monitor");
						triedServers.add(serName);
					}
					// setTestUserName ignores a null or empty name, so a missing TESTUSER_NAME is
					// harmless.
					String userName = successHash != null ? (String)successHash.get("TESTUSER_NAME") : null;
					setTestUserName(userName);							
					if(successHash != null && !successHash.isEmpty()){
						String isSuccess = (String)successHash.get("IS_SUCCESS");
						// On success the loop ends while status is still the empty map, so the
						// final update stores null STATUS and ERROR_CODE with the current time.
						if("true".equals(isSuccess)){
							EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Got data so leaving","monitor");
							PowerShellOrgDBHandler.getServerNameUriMap(psCmd.getOrgId(),psCmd.getServerVersion(),true,serverID,true,null);
							
							break loop;
						}else if("timeout".equals(isSuccess)){
							EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run Run : "+commandLet+" ---> timeout","monitor");
							
						}
					}
					
					
					// Uses the PowerShellGathering severity if there is one, and otherwise the
					// POWERSHELL one. Only SEVERE fills status; other failures leave it empty.
					String severity = ne.getSeverityLevel("PowerShellGathering") == null ? ne.getSeverityLevel("POWERSHELL") : ne.getSeverityLevel("PowerShellGathering");
						if(severity != null && severity.equals("SEVERE")){

						Hashtable hash = ne.getCriticalError();
						status.put("ERROR_CODE",hash.get("ERROR_CODE"));
						
						if ((hash.get("ERROR_CODE").toString()).equals("455") && successHash!=null && successHash.get("STATUS")!=null ){
						  String taskStatus = (String) successHash.get("STATUS");
						  // Error 455 shows the task's own STATUS. Anything over 255 characters
						  // becomes its first 250 plus "...", 253 in all, which fits the 255 cap.
						  if(taskStatus.length() > 255){
						  	taskStatus = taskStatus.substring(0,250) + "...";
						  }
						  status.put("STATUS",taskStatus);
						}else{
						  // For severe errors other than 455 with a task STATUS, the message is
						  // the module name followed directly by the API name.
						  status.put("STATUS",(String)hash.get("MODULE_NAME") + (String)hash.get("API_NAME"));
						}
						EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run - severe error "+status,"monitor");
						String errorCode = (String)hash.get("ERROR_CODE");
						
						// Error 402 marks the server's dependency status as failed, updates it
						// through the server map handler and upatePriority, and then moves on to
						// the next server. Errors 499, 465, 404 and 409 end the loop, and any
						// other severe code goes on to the next server.
						if(errorCode.equalsIgnoreCase("402")){
							DependencyDBHandler.updateServerStatus("MONITOR_AUDIT_PS",psCmd.getOrgId(),serverID,1,"PrepareRemotePowerShell","PSInvoke","402","monitor");
							PowerShellOrgDBHandler.getServerNameUriMap(psCmd.getOrgId(),psCmd.getServerVersion(),true,serverID,false,null);
							DependencyDBHandler.upatePriority(serverID);
						}else if(errorCode.equalsIgnoreCase("499")){
							EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run Run : "+commandLet+" ---> timeout - So breaking","monitor");
							break loop;
						}else if(errorCode.equalsIgnoreCase("465")){
							EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run Run : server down error - So breaking","monitor");
							// This fixed message replaces the module/API status set above.
							status.put("STATUS","Couldn't get information about the Exchange services using Windows Management Instrumentation (WMI) due to error: WMI exception occurred : The RPC server is unavailable");
							break loop;
						}  else if(errorCode.equalsIgnoreCase("404") || errorCode.equalsIgnoreCase("409")){							
							break loop;
						}
					}
					
					// After an attempt on the last server that did not stop the loop, the servers
					// that were busy get one more pass.
					if(!mapIterator.hasNext() && waitingServers.size() != 0){
						EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Last server free so going to assign : "+waitingServers,"monitor");
						serverUriMap.clear();
						serverUriMap = new HashMap<String,String>();
						serverUriMap.putAll(waitingServers);
						serverSize = serverUriMap.size();
						waitingServers = new HashMap<String,String>();
						mapIterator = serverUriMap.keySet().iterator();
						retryCount++;
					}

				}
				
				EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run loop over Tried servers ..."+triedServers,"monitor");
				EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run loop over ...","monitor");

				// If any attempt ran, its status is written, even if it is empty. Otherwise the
				// saved status is put back, unless it was missing or still "Running"; in that case
				// an empty status is written, which clears STATUS and ERROR_CODE.
				if(taskExec){
					psCmd.updateStatus(status);
				}else{
					String oldStus = (String)oldStatus.get("STATUS");
				
				
					if(oldStus != null && !oldStus.equalsIgnoreCase("Running")){
						psCmd.updateStatus(oldStatus);
					}else{	
						status = new HashMap<String,Object>();
						psCmd.updateStatus(status);
					}
				}
			}
			
			EmpUtil.logging(Level.INFO,"PowerShellMonitorCollector.run ends...","monitor");
		}catch(Exception ex){
			// Overwrites only these two keys, so any other values already in status from an
			// attempt are kept.
			status.put("ERROR_CODE","515");
			status.put("STATUS","Some Exception");
			psCmd.updateStatus(status);
			ex.printStackTrace();
		}
	}
	
  /**
   * Fills the organisation's TEST_USERNAME only when it is null or empty, and never replaces a
   * value already stored. Errors are printed and swallowed.
   */
  public void setTestUserName(String testUserName){
  	if(testUserName != null && !testUserName.isEmpty()){
  		try{
	  		Criteria criteria = new Criteria(Column.getColumn("Organizations","ORG_ID"),psCmd.getOrgId(),QueryConstants.EQUAL);
			DataObject dataDO = CommonUtil.getPersistence().get("Organizations",criteria);	  		
			Row orgRow = dataDO.getRow("Organizations");
			String entry = (String)orgRow.get("TEST_USERNAME");
			
			if(entry == null || entry.isEmpty()){
				orgRow.set("TEST_USERNAME",testUserName);
				dataDO.updateRow(orgRow);
				CommonUtil.getPersistence().update(dataDO);
				EmpUtil.logging(Level.FINE,"PowerShellMonitorCollector.run Run... Organizations table updated with testUserName :"+testUserName,"monitor");
			}
  		}catch(Exception e){
  			e.printStackTrace();
  		}
  	}
	}
}
