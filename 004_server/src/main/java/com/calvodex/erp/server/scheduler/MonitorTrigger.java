/*
 * Builds one round of monitoring commands and hands them to the PowerShell thread pool.
 * executeTask loads enabled, non-deleted Servers rows once, then walks every monitor that
 * MonitoringManager holds. Each monitor that is due, not already running and not held back by the
 * test-user-error gate adds command entries to finalCmd. An entry's key is the command text, an
 * underscore and the category id, so monitors sharing a command are merged into one MONITOR_LIST.
 * Afterwards each entry becomes a PowerShellCommand, wrapped in a collector chosen by its category
 * and submitted while the queue is throttled. The three private helpers read the powershellmonitor
 * table over plain JDBC to decide skips.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import com.calvodex.erp.server.util.CommonUtil;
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

/**
* This class is used to trigger the monitoring data collections
*/
public class MonitorTrigger implements Task {

	/**
	 * Only stopTask writes here; executeTask logs through EmpUtil on the "monitor" channel.
	 */
	private static Logger logger = Logger.getLogger("ERPLogger");	

	/**
	 * Only logs; commands already queued in the thread pool keep running.
	 */
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.CONFIG, Thread.currentThread()+" TableArchiveTask Task - Stopped");
	}
	public String tostring(){
		return new String("Monitor Trigger Task");
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException 	{
		try {
			EmpUtil.logging(Level.INFO, "MonitorTrigger Started...", "monitor");

			HashMap monitorList = MonitoringManager.getInstance().getMonitors();
			// Maps a key such as "Get-X -Server EX01_5" (command, underscore, category 5) to a
			// detail map holding MONITOR_LIST, ORG_ID, OBJECT_ID, CATEGORY_ID, OBJECT_NAME,
			// SERVER_VERSION and COMMAND.
			HashMap finalCmd = new HashMap();
			// Assigned only in the generic branch below, where each monitor overwrites the value
			// left by the one before.
			ArrayList paramsList = null;
			Long scheduleTime = MonitoringManager.getInstance().getScheduleTime();	

			// Declared once per executeTask call, so the gate below lets through at most one
			// monitor per round whose test-user error is confirmed.
			boolean isFirstMonitor = true;

			// admin enabled, not deleted servers
			DataObject serverDO = null;
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "*"));
			Criteria c = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
			sqServer.setCriteria(c);
			// Loaded once and searched by SERVER_ID below; a server that is disabled or deleted
			// has no row here, so it is skipped or keeps version "0.0".
			serverDO = CommonUtil.getPersistence().get(sqServer);
			
			for(Iterator monitorIterator = monitorList.keySet().iterator();monitorIterator.hasNext();)	{

				// The per-monitor try means an exception is printed and only that monitor is
				// skipped; the rest of the round goes on.
				try {
					Long monitorID = (Long) monitorIterator.next();

					if(AuditReportConfigView.isReportDeleted(monitorID)) {
						MonitoringManager.getInstance().delete(monitorID);
						continue;
					}
	
					NewMonitor elm = (NewMonitor) monitorList.get(monitorID);
					// A monitor is processed only when its current value is 0 after this update.
					// resetCurrentInterval runs before the running check, so a monitor skipped as
					// running still restarts its interval.
					elm.updateCurrentValue(scheduleTime);
	
					Long orgId = elm.getOrgId();
					Long currentValue = elm.getCurrentValue();
					
					if(currentValue == 0L) {
	
						elm.resetCurrentInterval();
						// check if monitor is already running
						if(checkIfMonitorRunning(monitorID)) {
							continue;
						}
												
						// check any of the test-user monitor is failed
						if(checkTestUserError(monitorID)) {
							EmpUtil.logging(Level.FINE, "MonitorTrigger - checkTestUserError - monitorID : "+monitorID, "monitor");
							// confirm that no client access category monitor failed with another error
							if(confirmTestUserError()) {
								EmpUtil.logging(Level.INFO, "MonitorTrigger - testUserError... ", "monitor");
								
								// if the test-user error is confirmed, only the first such monitor goes on
								if(isFirstMonitor) {
									isFirstMonitor = false;
								} else {
									// When checkTestUserError is true but confirmTestUserError is
									// false, neither branch of this gate runs and the monitor
									// proceeds without consuming the flag.
									continue;
								}
							}
						}
						
						ArrayList<Long> inputs = elm.getInputs();
						boolean isEnabled = elm.getIsEnabled();
	
						// Monitors with null inputs, disabled monitors, unknown categories and
						// categories without a command schema add no commands.
						if(inputs != null && isEnabled) {
							Long categoryId = elm.getCategoryId();
	
							Category cat = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
	
							if(cat != null) {
								String schemaCmd = cat.getCommandSchema();
								String objType = cat.getObjectType(); 
								cat.getIsVersionSpecific();
	
								if(schemaCmd != null) {
	
									// Size-storage categories ignore the monitor's inputs. They
									// build one command per managed server that has a name and a
									// Servers row, and whose role check for Mailbox passes for
									// that row's version.
									if(AuditCategoryHandler.getInstance().isSizeStorageMonitoringCat(categoryId)) {
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
										Map<Long,String> idNameMap = exchObjMap.getServersIDNameMap();	
	
										String serverVersion = "0.0";
										String objectName = "";
										
										for(Map.Entry<Long, String> input : idNameMap.entrySet()){
											String newCmd = "";
											if(!ExchangeServerUtil.isManaged(input.getKey())){
												continue;
											}
											objectName = input.getValue();
											if(objectName == null) {
												continue;
											}
											Row row = serverDO.getRow("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"), input.getKey(), QueryConstants.EQUAL));
											if(row !=null){
												serverVersion = (String) row.get("SERVER_VERSION");
											}		
											if(row == null || !ExchangeServerUtil.isServerRoleInstalled((Integer) row.get("SERVER_ROLE"), ExchangeServerUtil.ServerRoles.Mailbox,serverVersion, "monitor")) {
												continue;
											}
											// With schema "Get-MailboxDatabase" and server EX01,
											// this gives "Get-MailboxDatabase -Server EX01",
											// stored under that text plus "_" plus categoryId.
											newCmd = schemaCmd +" -Server "+objectName;
	
											HashMap cmdDetails = (HashMap) finalCmd.get(newCmd+"_"+categoryId);
											if(cmdDetails == null) {
												cmdDetails = new HashMap();
											}
											ArrayList cmdmonitorList = (ArrayList) cmdDetails.get("MONITOR_LIST");
											if(cmdmonitorList == null) {
												cmdmonitorList = new ArrayList();
											}
											// The contains check stops a monitor from being listed
											// twice when the same command key comes up again.
											if(!cmdmonitorList.contains(monitorID)) {
												cmdmonitorList.add(monitorID);
											}
											cmdDetails.put("MONITOR_LIST",cmdmonitorList); 
											cmdDetails.put("ORG_ID", orgId);
											// OBJECT_ID is the fixed value 11 here instead of the
											// server id used in the generic branch.
											cmdDetails.put("OBJECT_ID", 11L);
	
											cmdDetails.put("CATEGORY_ID", categoryId);	
											// Checked in this order: text containing
											// "Get-PublicFolderStatistics" gives "pbdb",
											// "Get-MailboxDatabase" gives "Database", and anything
											// else gives "Mailbox".
											if(newCmd.contains("Get-PublicFolderStatistics")) {
												cmdDetails.put("OBJECT_NAME", "pbdb");
											} else if (newCmd.contains("Get-MailboxDatabase")) {
												cmdDetails.put("OBJECT_NAME", "Database");
											} else {
												cmdDetails.put("OBJECT_NAME", "Mailbox");
											}
											cmdDetails.put("SERVER_VERSION", serverVersion);
											cmdDetails.put("COMMAND", newCmd);
	
											finalCmd.put(newCmd+"_"+categoryId, cmdDetails);
											EmpUtil.logging(Level.INFO, "PowershellTaskUtil Cmdlet added ::" + newCmd, "monitor");
										}
									} else if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId)) {
										// Storage and invoke-command categories pass finalCmd to
										// PowerShellTaskUtil builders instead of assembling
										// entries here.
										PowerShellTaskUtil.getFinalQuery(monitorID,elm,cat,finalCmd,objType,schemaCmd,categoryId);
	
									} else if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId)) {
										PowerShellTaskUtil.getFinalQuery(inputs,monitorID,finalCmd,objType,schemaCmd,categoryId,orgId,serverDO);	
	
									} else {
	
										paramsList = AuditCategoryHandler.getInstance().getMonitorParams(monitorID);
	
										String paramName = "";
										// paramName is computed only for URL objects; for other
										// types it stays empty, so the ClientAccessServer test
										// below fails.
										if(objType.equals("URL")){
											paramName = PowerShellTaskUtil.getParamName(paramsList);
										}
	
										String objectName = "";
										Map<Long,String> idNameMap = null;
	
										// A URL monitor whose parameter is ClientAccessServer
										// takes the server name map, and other URL monitors take
										// the ActiveSync internal URL map. For types other than
										// Servers, Database and URL, the map stays null.
										if(objType.equals("Servers") || paramName.equals("ClientAccessServer") ){
											ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
											idNameMap = exchObjMap.getServersIDNameMap();
	
										} else if(objType.equals("Database")){
											ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
											idNameMap = exchObjMap.getprivatestoreNameIDMap();
	
										} else if(objType.equals("URL")){
											ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
											idNameMap = exchObjMap.getserversIDactiveSyncInternalURLMap();
										}
	
										for(Long input : inputs) {
	
											String serverVersion = "0.0";
											// Servers inputs are skipped when unmanaged, and for
											// the mail-flow health category also when the server
											// has no private stores; Database inputs are skipped
											// when their owning server is unmanaged.
											if(objType.equals("Servers")) {
	
												if(!ExchangeServerUtil.isManaged(input))
												{
													continue;
												}
												else {
													String catName = cat.getName();
													if(catName.equalsIgnoreCase("erp.monitor.audmonitor.description.monitors_test_mailflow_health") && (!ExchangeServerUtil.hasPrivateStores(input)))
													{
														continue;
													}
												}
											}
											else if(objType.equals("Database") && !ExchangeServerUtil.isManaged(ExchangeServerUtil.getSrvIdUsingPrivateStoreId(input))) {
												continue;
											}
											// The server version is looked up only for Servers and
											// URL inputs, and stays "0.0" when no enabled Servers
											// row matches.
											if(objType.equals("Servers") || (objType.equals("URL")) ){
												Row row = serverDO.getRow("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"), input, QueryConstants.EQUAL));

												if(row != null) {
													serverVersion = (String) row.get("SERVER_VERSION");
												}
											}
	
											// One input can yield several commands, and each one
											// is merged under its own key.
											ArrayList<String> cmdList = PowerShellTaskUtil.setCmdParameters(schemaCmd, input, monitorID, cat, orgId, paramsList, serverVersion);
	
											// The name is looked up after the commands are built,
											// and an input with no name adds nothing.
											objectName = idNameMap.get(input);
	
											if(objectName == null) {
												continue;
											}
	
											for(String cmd : cmdList) {
	
	
												HashMap cmdDetails = (HashMap) finalCmd.get(cmd+"_"+categoryId);
	
												if(cmdDetails == null) {
													cmdDetails = (new HashMap());
												}
	
												ArrayList cmdmonitorList = (ArrayList) cmdDetails.get("MONITOR_LIST");
	
												if(cmdmonitorList == null) {
													cmdmonitorList = new ArrayList();
												}
												if(!cmdmonitorList.contains(monitorID)) {
													cmdmonitorList.add(monitorID);
												}
	
												// When several monitors share a key, MONITOR_LIST
												// accumulates, but the scalar fields below keep the
												// values of the last monitor written.
												cmdDetails.put("MONITOR_LIST",cmdmonitorList); 
												cmdDetails.put("ORG_ID", orgId);
												cmdDetails.put("OBJECT_ID", input);
												cmdDetails.put("CATEGORY_ID", categoryId);
												cmdDetails.put("OBJECT_NAME", objectName);
												cmdDetails.put("SERVER_VERSION", serverVersion);
												cmdDetails.put("COMMAND", cmd);
	
												finalCmd.put(cmd+"_"+categoryId, cmdDetails);
	
											}
										}
	
									}
								}			
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			PowerShellCallbackHandler callbackListener = MonitoringManager.getInstance().getProcessor();
			PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();

			for(Iterator cmdItr = finalCmd.keySet().iterator();cmdItr.hasNext();) {
				// Waits in one-second steps while more than five tasks are queued; with 6 queued
				// it sleeps until the count drops to 5 or fewer before taking the next key.
				while(threadPool.getQueueSize() > 5) {
					Thread.sleep(1000);
				}

				String key = (String)cmdItr.next();

				HashMap cmdDetails = (HashMap) finalCmd.get(key);
				Long catId = (Long) cmdDetails.get("CATEGORY_ID");
				String command= (String) cmdDetails.get("COMMAND");


				PowerShellCommand psCmd =  new PowerShellCommand(command, cmdDetails, callbackListener);
				// Categories matching neither check are wrapped in PowerShellMonitorCollector.
				if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(catId)) {
					StorageMonitorCollector diskCmd = new StorageMonitorCollector(psCmd);
					threadPool.runTask(diskCmd,"monitor");

				} else if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(catId)) {
					InvokeCmdMonitorCollector invokekCmd = new InvokeCmdMonitorCollector(psCmd);
					threadPool.runTask(invokekCmd,"monitor");

				} else {
					PowerShellMonitorCollector psCmdCollector = new PowerShellMonitorCollector(psCmd);
					threadPool.runTask(psCmdCollector,"monitor");
				}
			}

			EmpUtil.logging(Level.INFO, "MonitorTrigger Completed...", "monitor");

		} catch(Exception ex) {
			ex.printStackTrace();
			// Restores the interrupt flag, which a sleep in the throttle loop clears, before the
			// exception is wrapped; only the message is passed on, not the cause.
			if(ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			throw new TaskExecutionException(ex.getMessage());
		}
	} 
	
	/**
	 * Returns true if any powershellmonitor row for the monitor has status "running", ignoring
	 * case. Any exception returns false, so a failed query lets the monitor run.
	 */
	private static boolean checkIfMonitorRunning(Long monitorId) {
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean monitorRunning = false;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			
			EmpUtil.logging(Level.FINE, "checkIfMonitorRunning - monitorId : "+monitorId, "monitor");
			
			rs = stmt.executeQuery("SELECT status FROM powershellmonitor WHERE report_config_id = "+monitorId);
			while(rs.next()){
				String status = rs.getString(1);
				if(status != null && status.equalsIgnoreCase("running")) {
					EmpUtil.logging(Level.INFO, "checkIfMonitorRunning - status --> running for monitorId : "+monitorId, "monitor");
					monitorRunning = true;
					break;
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.safeClose(rs,stmt,conn);
		}
		
		return monitorRunning;
	}
	
	/**
	 * Returns true if any powershellmonitor row for the monitor has error code "409"; any
	 * exception returns false.
	 */
	private static boolean checkTestUserError(Long monitorId) {
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean testUserError = false;
		
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			
			EmpUtil.logging(Level.FINE, "checkTestUserError - monitorId : "+monitorId, "monitor");
			
			rs = stmt.executeQuery("SELECT error_code FROM powershellmonitor WHERE report_config_id = "+monitorId);
			while(rs.next()){
				String errorCode = rs.getString(1);
				if(errorCode != null && errorCode.equalsIgnoreCase("409")) {
					testUserError = true;
					break;
				}
			}
			
			EmpUtil.logging(Level.FINE, "checkTestUserError - testUserError : "+testUserError, "monitor");
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.safeClose(rs,stmt,conn);
		}
		
		return testUserError;
	}
	
	/**
	 * Starts at true, and becomes false if any monitor in a CLIENT_ACCESS category has a null
	 * error code or one other than "0" or "409". If no such category or report exists, the comma
	 * trim throws, the catch prints it and true is returned.
	 */
	private static boolean confirmTestUserError() {
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean testUserError = true;
		String categoryIdList = "";
		String reportConfigIdList = "";
		
		try{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
						
			rs = stmt.executeQuery("SELECT category_id FROM audcategories WHERE report_dependency ='CLIENT_ACCESS'");
			while(rs.next()){
				categoryIdList += rs.getString(1)+",";
			}
			// Drops the trailing comma, so "12,15," becomes "12,15" for the IN list.
			categoryIdList = categoryIdList.substring(0, categoryIdList.length()-1);
			EmpUtil.logging(Level.FINE, "confirmTestUserError - categoryIdList : "+categoryIdList, "monitor");
			
			// Running another query on the same Statement closes the previous ResultSet, so only
			// the last one reaches safeClose.
			rs = stmt.executeQuery("SELECT report_config_id FROM audreportconfig WHERE category_id IN ("+categoryIdList+")");
			while(rs.next()){
				reportConfigIdList += rs.getString(1)+",";
			}
			reportConfigIdList = reportConfigIdList.substring(0, reportConfigIdList.length()-1);

			EmpUtil.logging(Level.FINE, "confirmTestUserError - reportConfigIdList : "+reportConfigIdList, "monitor");

			rs = stmt.executeQuery("SELECT error_code FROM powershellmonitor WHERE report_config_id IN ("+reportConfigIdList+")");
			while(rs.next()){
				String errorCode = rs.getString(1);
				if(errorCode == null || (errorCode != null && !errorCode.equalsIgnoreCase("0") && !errorCode.equalsIgnoreCase("409"))) {
					testUserError = false;
					break;
				}
			}
			
			EmpUtil.logging(Level.FINE, "confirmTestUserError - testUserError : "+testUserError, "monitor");
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DBUtil.safeClose(rs,stmt,conn);
		}
		
		return testUserError;
	}
}
