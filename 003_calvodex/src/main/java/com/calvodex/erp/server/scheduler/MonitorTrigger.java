/*
 * Decides which monitors are due, builds PowerShell commands for them, and submits those commands
 * to a shared PowerShell thread pool. executeTask walks every monitor held by MonitoringManager,
 * removes monitors whose report was deleted, advances each monitor's value by the schedule time,
 * and only processes monitors whose value reaches zero. Commands from all due monitors are merged
 * into one map keyed by command text, so monitors that yield an identical command share a single
 * submission. The static helpers read the powershellmonitor table to skip monitors that are still
 * running and to limit work while a client-access test-user error (code 409) persists.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigView;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.datacollection.powershell.InvokeCmdMonitorCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.datacollection.powershell.PowerShellMonitorCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellThreadPool;
import com.calvodex.erp.server.datacollection.powershell.StorageMonitorCollector;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.datacollection.powershell.util.PowerShellTaskUtil;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.util.DBUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.ExchangeServerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MonitorTrigger implements Task {
	
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	public void stopTask() throws TaskExecutionException
	{
		logger.log (Level.CONFIG, Thread.currentThread()+" TableArchiveTask Task - Stopped");
	}

	public String tostring()
	{
		return new String("Monitor Trigger Task");
	}

	@Override
	public String toString()
	{
		return tostring();
	}
	
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			EmpUtil.log(Level.INFO, "MonitorTrigger Started...");
			
			HashMap monitorList = MonitoringManager.getInstance().getMonitors();
			// Maps each command string to a details map holding MONITOR_LIST, ORG_ID, OBJECT_ID,
			// CATEGORY_ID and OBJECT_NAME; the collectors later receive this details map.
			HashMap finalCmd = new HashMap();
			ArrayList paramsList = null;
			Iterator cmdItr;
			String command;
			HashMap cmdDetails;
			ArrayList cmdmonitorList;
			Long scheduleTime = MonitoringManager.getInstance().getScheduleTime();
			// Once a test-user error is confirmed, only the first affected monitor in this run
			// goes ahead; later affected monitors are skipped.
			boolean isFirstMonitor = true;
					
			for (Iterator monitorIterator = monitorList.keySet().iterator(); monitorIterator.hasNext();) {
				// Each monitor has its own try block, so an exception for one monitor is printed
				// and the loop moves on to the next.
				try {
					Long monitorID = (Long)monitorIterator.next();
					if(AuditReportConfigView.isReportDeleted(monitorID)){
						MonitoringManager.getInstance().delete(monitorID);
						continue;
					}
					NewMonitor elm = (NewMonitor)monitorList.get(monitorID);
					elm.updateCurrentValue(scheduleTime);
					Long orgId = elm.getOrgId();
					Long currentValue = elm.getCurrentValue();
					
					// A value of zero means the monitor is due. Its interval is reset before the
					// running and test-user checks, so the reset happens even when the monitor is
					// then skipped.
					if(currentValue == 0){
						elm.resetCurrentInterval();
						
						if(checkIfMonitorRunning(monitorID)) {
							continue;
						}
						
						if(checkTestUserError(monitorID)) {
							EmpUtil.log(Level.INFO, "MonitorTrigger - checkTestUserError - monitorID : "+monitorID);
							// The monitor is treated as affected only if it has a 409 code and
							// every client-access monitor has code 0 or 409.
							if(confirmTestUserError()) { 
								EmpUtil.log(Level.INFO, "MonitorTrigger - testUserError... ");
								if(!isFirstMonitor) {
									continue;
								} else {
									isFirstMonitor= false;
								}
							}
						}													
						ArrayList<Long> inputs = elm.getInputs();
						boolean isEnabled = elm.getIsEnabled();
						if(inputs != null && isEnabled){
							
							Long categoryId = elm.getCategoryId();
							Category cat = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
							if(cat != null){
								String schemaCmd = cat.getCommandSchema();
								String objType = cat.getObjectType();
								if(schemaCmd != null){
									// Storage and invoke-command categories write their queries
									// straight into finalCmd through getFinalQuery and bypass the
									// per-input grouping below.
									if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId)){
										PowerShellTaskUtil.getFinalQuery(monitorID, elm, cat, finalCmd, objType, schemaCmd,categoryId);
										continue;
									}
									if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId)){
										PowerShellTaskUtil.getFinalQuery(inputs, monitorID, finalCmd, objType, schemaCmd,categoryId,orgId);
										continue;
									}
									
									String objectName = "";
									Map<Long, String> idNameMap = null;
									
									// Names are looked up only for the Servers and Database object
									// types; other types keep an empty object name.
									if(objType.equals("Servers")){
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
										idNameMap = exchObjMap.getServersIDNameMap();
									}else if(objType.equals("Database")){
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
										idNameMap = exchObjMap.getprivatestoreNameIDMap();
									}
									
									paramsList = AuditCategoryHandler.getInstance().getMonitorParams(monitorID);
									for(Long input : inputs){
										
										// Inputs are skipped when they are unmanaged servers, or
										// databases whose owning server is unmanaged.
										if((objType.equals("Servers") && !ExchangeServerUtil.isManaged(input)) || objType.equals("Database") && !ExchangeServerUtil.isManaged(ExchangeServerUtil.getSrvIdUsingPrivateStoreId(input)) ){ 
											continue;
										}
										
										//Builds the commands for this input from the schema cmd
										ArrayList<String> cmdList = PowerShellTaskUtil.setCmdParameters(schemaCmd, input, monitorID, cat, orgId, paramsList);
										
										objectName = (idNameMap != null) ? idNameMap.get(input) : "";
										
										//Groups the monitor details by command
										for(String cmd : cmdList){
											// When several inputs or monitors produce the same
											// command, MONITOR_LIST grows without duplicates,
											// while ORG_ID, OBJECT_ID, CATEGORY_ID and OBJECT_NAME
											// keep the last writer. For example, if monitors 7 and
											// then 9 both produce command X, X gets [7, 9] and
											// monitor 9's details.
											cmdDetails = (HashMap) finalCmd.get(cmd);
											if(cmdDetails == null){
												cmdDetails = new HashMap();
											}
											cmdmonitorList = (ArrayList) cmdDetails.get("MONITOR_LIST");
											if(cmdmonitorList == null){
												cmdmonitorList = new ArrayList();
											}
											if(!cmdmonitorList.contains(monitorID)){
												cmdmonitorList.add(monitorID);
											}
											
											cmdDetails.put("MONITOR_LIST", cmdmonitorList);
											cmdDetails.put("ORG_ID", orgId);
											cmdDetails.put("OBJECT_ID", input);
											cmdDetails.put("CATEGORY_ID", categoryId);
											cmdDetails.put("OBJECT_NAME", objectName);
											finalCmd.put(cmd, (HashMap)cmdDetails);	
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//Start PowerShell Thread Pool Process here
			PowerShellCallbackHandler callbackListener = MonitoringManager.getInstance().getProcessor();
			
			PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
			for(cmdItr = finalCmd.keySet().iterator(); cmdItr.hasNext();){
				// Before each command is submitted, the loop waits in one-second steps while the
				// pool's queue holds more than five entries.
				while(threadPool.getQueueSize() > 5)
					
					Thread.sleep(1000);
				command = (String) cmdItr.next();
				cmdDetails = (HashMap) finalCmd.get(command);
				Long catId = (Long) cmdDetails.get("CATEGORY_ID");
				PowerShellCommand psCmd = new PowerShellCommand(command, cmdDetails, callbackListener);
				
				// The collector type is chosen from the CATEGORY_ID stored for the command,
				// matching the branches used when the command was built.
				if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(catId)){
					StorageMonitorCollector diskCmd = new StorageMonitorCollector(psCmd);
					threadPool.runTask(diskCmd);
					
				}else  if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(catId)){
					InvokeCmdMonitorCollector invokekCmd = new InvokeCmdMonitorCollector(psCmd);
					threadPool.runTask(invokekCmd);
				}else{
					PowerShellMonitorCollector psCmdCollector = new PowerShellMonitorCollector(psCmd);
					threadPool.runTask(psCmdCollector);
				}
			}
			EmpUtil.log(Level.INFO, "MonitorTrigger Completed...");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true if any powershellmonitor row for the monitor has the status "running", compared
	 * without regard to case. It returns false when there are no rows or when the query fails.
	 */
	private static boolean checkIfMonitorRunning(Long monitorId) {
		
		Connection conn = null;  
		Statement stmt = null;  
		ResultSet rs = null; 
		boolean monitorRunning = false;
		
		try 
        {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			EmpUtil.log(Level.INFO, "checkIfMonitorRunning - monitorId : "+monitorId);
			rs = stmt.executeQuery("SELECT status FROM powershellmonitor WHERE report_config_id = "+monitorId);
			while (rs.next()) {
				String status = rs.getString(1);
				if(status != null && status.equalsIgnoreCase("running")) {
					EmpUtil.log(Level.INFO, "checkIfMonitorRunning - status : running... ");
					monitorRunning = true;
					break;
				}
			}
        }
		catch(Exception e)
        {
			e.printStackTrace();
		}
		finally
        { 
			DBUtil.safeClose(rs, stmt, conn);
		}
		return monitorRunning;
	}
	
	/**
	 * Returns true if any powershellmonitor row for the monitor has error code 409. It returns
	 * false when there are no rows or when the query fails.
	 */
	private static boolean checkTestUserError(Long monitorId) {
		
		Connection conn = null;  
		Statement stmt = null;  
		ResultSet rs = null; 
		boolean testUserError = false;
		
		try 
        {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			EmpUtil.log(Level.INFO, "checkTestUserError - monitorId : "+monitorId);
			rs = stmt.executeQuery("SELECT error_code FROM powershellmonitor WHERE report_config_id = "+monitorId);
			while (rs.next()) {
				String errorCode = rs.getString(1);
				if(errorCode != null && errorCode.equalsIgnoreCase("409")) {
					testUserError = true;
					break;
				}
			}
			EmpUtil.log(Level.INFO, "checkTestUserError - testUserError : "+testUserError);
        }
		catch(Exception e)
        {
			e.printStackTrace();
		}
		finally
        { 
			DBUtil.safeClose(rs, stmt, conn);
		}
		return testUserError;
	}
	
	
	/**
	 * Starts from true and turns false only if a client-access monitor has an error code that is
	 * null or other than 0 and 409. For example, codes 0, 409, 409 give true, while 0, 500 give
	 * false. If any step throws, the exception is printed and the initial true is returned.
	 */
	private static boolean confirmTestUserError() {
		
		Connection conn = null;  
		Statement stmt = null;  
		ResultSet rs = null; 
		boolean testUserError = true;
		String categoryIdList = "";
		String reportConfigIdList = "";
		
		try 
        {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT category_id FROM audcategories WHERE report_dependency ='CLIENT_ACCESS'");
			while (rs.next()) {
				categoryIdList += rs.getString(1) + ",";
			}
			// Drops the trailing comma left by the loop, so "3,8," becomes "3,8" for the IN list.
			categoryIdList = categoryIdList.substring(0, categoryIdList.length()-1);
			EmpUtil.log(Level.INFO, "confirmTestUserError - categoryIdList : "+categoryIdList);
			rs = stmt.executeQuery("SELECT report_config_id FROM audreportconfig WHERE category_id IN ("+categoryIdList+")");
			while (rs.next()) {
				reportConfigIdList += rs.getString(1) + ",";
			}
			reportConfigIdList = reportConfigIdList.substring(0, reportConfigIdList.length()-1);
			EmpUtil.log(Level.INFO, "confirmTestUserError - reportConfigIdList : "+reportConfigIdList);
			rs = stmt.executeQuery("SELECT error_code FROM powershellmonitor WHERE report_config_id IN ("+reportConfigIdList+")");
			while (rs.next()) {
				String errorCode = rs.getString(1);
				if(errorCode == null || (errorCode != null && (!errorCode.equalsIgnoreCase("0") && !errorCode.equalsIgnoreCase("409")))) {
					testUserError = false;
					break;
				}
			}
			EmpUtil.log(Level.INFO, "confirmTestUserError - testUserError : "+testUserError);
        }
		catch(Exception e)
        {
			e.printStackTrace();
		}
		finally
        { 
			DBUtil.safeClose(rs, stmt, conn);
		}
		return testUserError;
	}
}
