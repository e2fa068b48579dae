/*
 * Runs as a scheduled task that finds every registered monitor whose countdown has reached zero,
 * builds the PowerShell commands it needs, and submits them to a shared thread pool. The first
 * phase fills one map, keyed by command text, in which monitors that produce the same command
 * share a single entry. The second phase turns each entry into a collector chosen by category and
 * queues it. Helper queries on the powershellmonitor table skip monitors that are still running,
 * and they limit test-user-error cycles to one client access monitor per run.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
 * Task-engine entry point; it keeps no instance state, so every run starts from what
 * MonitoringManager and the database hold at that moment.
 */
public class MonitorTrigger implements Task{
	
	private static Logger logger = Logger.getLogger("ERPLogger");
	
	/**
	 * Only logs; nothing is held between runs, so there is nothing to release.
	 */
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()+ " TableArchiveTask Task - Stopped");
	}
	public String tostring()
	{
		return new String("Monitor Trigger Task");
	}
	/**
	 * Builds all commands before submitting any, so a command shared by several monitors is queued
	 * once per run rather than once per monitor.
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		try{
			EmpUtil.log(Level.INFO, "MonitorTrigger Started...");
			// Keys are monitor IDs (Long) and values are NewMonitor objects, as the casts in the
			// loop below require.
			HashMap monitorList = MonitoringManager.getInstance().getMonitors();
			// Maps command text to a details map holding MONITOR_LIST, ORG_ID, OBJECT_ID,
			// CATEGORY_ID, OBJECT_NAME and SERVER_VERSION, which PowerShellCommand receives later.
			HashMap finalCmd = new HashMap();
			NewMonitor elm = null;
			ArrayList<String> cmdList = null;
			ArrayList paramsList = null;
			ArrayList<Long> inputs =null;
			Long scheduleTime = MonitoringManager.getInstance().getScheduleTime();
			Long categoryId = null;
			Long currentValue = null;
			Long monitorID = null;
			Long orgId=null;
			Category cat = null;
			String cmd = null;
			String schemaCmd = null;
			String objType = null;
			String objectName = null;
			String serverVersion = null;
			Map<Long, String> idNameMap = null;
			boolean isEnabled = false;
			// Shared across the whole loop, so at most one monitor per run gets past the confirmed
			// test-user-error check.
			boolean isFirstMonitor = true;
			Iterator monitorIterator = monitorList.keySet().iterator();
			DataObject serverDO = null;
			// Loaded once per run, not per monitor; it holds only admin-enabled, non-deleted
			// servers and feeds both the version lookup and the invoke-command queries.
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
	        sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_ID"));
	        sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_VERSION"));
	        sqServer.addSelectColumn(Column.getColumn("Servers", "SERVER_IP"));
	        Criteria c = new Criteria(Column.getColumn("Servers","ADMIN_ENABLED"),true,0);
	        c = c.and(new Criteria(Column.getColumn("Servers","DELETED"),false,0));
	        sqServer.setCriteria(c);
	        serverDO = CommonUtil.getPersistence().get(sqServer);
	        
	        PowerShellCallbackHandler callbackListener;
	        PowerShellThreadPool threadPool ;
	        Iterator cmdItr = null;
	        
	        // Each monitor has its own try block, so an exception in one monitor skips only that
	        // monitor and the loop moves on.
	        while (monitorIterator.hasNext()){
				try{
					monitorID = (Long) monitorIterator.next();
					// A monitor whose report was deleted is dropped from the manager and never
					// builds a command.
					if(AuditReportConfigView.isReportDeleted(monitorID)){
						MonitoringManager.getInstance().delete(monitorID);
						continue;
					}
					elm = (NewMonitor) monitorList.get(monitorID);
					// A monitor counts as due only when getCurrentValue returns 0 after this
					// update.
					elm.updateCurrentValue(scheduleTime);
					orgId = elm.getOrgId();
					currentValue = elm.getCurrentValue();
					if(currentValue == 0){
						// The interval is reset before the running check, so a monitor skipped as
						// still running waits a full interval before its next attempt.
						elm.resetCurrentInterval();
                        if(checkIfMonitorRunning(monitorID)) {
                            continue;
                        }
                        //When every client access monitor reports a test user error (409), only the first
                        //such monitor of this collection cycle goes on; the others are skipped.
                        if(checkTestUserError(monitorID)) {
                        	EmpUtil.log(Level.INFO, "MonitorTrigger - checkTestUserError - monitorID : "+monitorID);
                            if (confirmTestUserError()) {
                            	EmpUtil.log(Level.INFO, "MonitorTrigger - testUserError... ");
                                if (!isFirstMonitor) {
                                    continue;
                                }
                                isFirstMonitor = false;
                            }
                        }
						inputs = elm.getInputs();
						isEnabled = elm.getIsEnabled();
						// Null inputs or a disabled monitor leave finalCmd untouched for this
						// monitor.
						if(inputs != null && isEnabled){
							categoryId = elm.getCategoryId();
							cat = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
							if(cat == null){
								continue;
							}
							schemaCmd = cat.getCommandSchema();
							objType = cat.getObjectType();
							cat.getIsVersionSpecific();
							if(schemaCmd != null){	
								// Storage and invoke-command categories have PowerShellTaskUtil
								// fill finalCmd directly; every other category is expanded per
								// input below.
								if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId)){
									PowerShellTaskUtil.getFinalQuery(monitorID,elm, cat,finalCmd,objType,schemaCmd,categoryId);
								} else if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId)){
									PowerShellTaskUtil.getFinalQuery(inputs,monitorID,finalCmd,objType,schemaCmd,categoryId,orgId,serverDO);
								} else{
									paramsList = AuditCategoryHandler.getInstance().getMonitorParams(monitorID);
									String paramName = "";
									// paramName is looked up only for URL objects; otherwise it
									// stays "", so the ClientAccessServer test below is false.
									if(objType.equals("URL")){
										paramName = PowerShellTaskUtil.getParamName(paramsList);
									}
									objectName="";
									idNameMap=null;
									// Picks the ID-to-name map by object type: server names for
									// Servers and for URL monitors whose parameter is
									// ClientAccessServer, private-store names for Database, and
									// ActiveSync internal URLs for other URL monitors.
									if(objType.equals("Servers") || paramName.equals("ClientAccessServer")){
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
										idNameMap = exchObjMap.getServersIDNameMap();
									} else if(objType.equals("Database")){
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
										idNameMap = exchObjMap.getprivatestoreNameIDMap();
									} else if(objType.equals("URL")){
										ExchangeObjMaps exchObjMap = EmpUtil.getInstance().getExchangeObjMaps(orgId);
										idNameMap = exchObjMap.getserversIDactiveSyncInternalURLMap();
									}

									// Each input is an object ID whose kind depends on objType: a
									// server ID, a private store ID, or a server ID for URL
									// lookups.
									for(Long input : inputs){
										// "0.0" stays as the version for every non-server object
										// and for any server missing from serverDO.
										serverVersion = "0.0";
										if(objType.equals("Servers")){
											// Unmanaged servers are skipped, and the mail flow
											// health category also needs the server to have
											// private stores.
											if(!ExchangeServerUtil.isManaged(input)){
												continue;
											}else{
												String catName = cat.getName();
												if(catName.equalsIgnoreCase("erp.monitor.audmonitor.description.monitors_test_mailflow_health")){
													if(!ExchangeServerUtil.hasPrivateStores(input)){
														continue;
													}
												}
											}
										} else if(objType.equals("Database")){
											// A database input is a private store ID, so its
											// owning server is resolved before the managed check.
											if(!ExchangeServerUtil.isManaged(ExchangeServerUtil.getSrvIdUsingPrivateStoreId(input))){
												continue;
											}
										}
										if(objType.equals("Servers")){
											// Only servers that passed the admin-enabled,
											// non-deleted filter are in serverDO; a server
											// filtered out there keeps "0.0".
											Row row = serverDO.getRow("Servers",new Criteria(Column.getColumn("Servers", "SERVER_ID"), input, 0));
		        					        if(row != null){
		        					        	serverVersion = (String)row.get("SERVER_VERSION");
		        					        }
										}
										// One input can yield several command strings, and each
										// one is merged into finalCmd separately.
										cmdList = PowerShellTaskUtil.setCmdParameters(schemaCmd,input,monitorID,cat,orgId,paramsList);
										objectName = (String)idNameMap.get(input);
										// An object with no entry in the chosen name map produces
										// no command.
										if(objectName != null){
											for(String command:cmdList){
												// Merging example: if monitors 7 and 9 both produce
												// the same command for server 3, one entry remains
												// with MONITOR_LIST [7, 9]. Its single-valued fields
												// hold whatever the last writer stored.
												HashMap cmdDetails = (HashMap) finalCmd.get(command);
												if(cmdDetails == null){ 
													cmdDetails = new HashMap();
												}
												ArrayList cmdmonitorList = (ArrayList)cmdDetails.get("MONITOR_LIST");
												if(cmdmonitorList == null){
													cmdmonitorList=new ArrayList();
												}
												// Stops the same monitor from being listed twice
												// when two of its inputs produce identical command
												// text.
												if(!cmdmonitorList.contains(monitorID)){
													cmdmonitorList.add(monitorID);
												}
												cmdDetails.put("MONITOR_LIST", cmdmonitorList);
												cmdDetails.put("ORG_ID",orgId);
												cmdDetails.put("OBJECT_ID",input);
												cmdDetails.put("CATEGORY_ID",categoryId);
												cmdDetails.put("OBJECT_NAME",objectName);
												cmdDetails.put("SERVER_VERSION",serverVersion);
												// Needed because the details map may be new;
												// re-putting an existing map is harmless.
												finalCmd.put(command, cmdDetails);
											}
										}
									}
								}
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			 
			 // Second phase: every merged command is wrapped with the manager's shared callback
			 // listener and submitted.
			 callbackListener= MonitoringManager.getInstance().getProcessor();
			 threadPool = PowerShellThreadPool.getInstance();
			 cmdItr = finalCmd.keySet().iterator();
			 HashMap cmdDetails;
			 while(cmdItr.hasNext()){
				 // The wait blocks this task thread; an interrupt during the sleep ends the whole
				 // run through the outer catch.
				 while(threadPool.getQueueSize() > 5){//This code for managing the thread pool;it will reduced the frequency of add command from finalCommand to the thread pool;
					 Thread.sleep(1000);
				 }
				 cmd=(String)cmdItr.next();
				 cmdDetails = (HashMap) finalCmd.get(cmd);
				 Long catId=(Long)cmdDetails.get("CATEGORY_ID");
			     PowerShellCommand psCmd = new PowerShellCommand(cmd,cmdDetails,callbackListener);
				 // Uses the same category tests as the first phase, so commands built by the
				 // storage and invoke-command branches go to their matching collectors.
				 if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(catId)){
					 StorageMonitorCollector diskCmd = new StorageMonitorCollector(psCmd);
					 threadPool.runTask(diskCmd);
				 } else if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(catId)){
					 InvokeCmdMonitorCollector invokekCmd = new InvokeCmdMonitorCollector(psCmd);
					 threadPool.runTask(invokekCmd);
				 } else{
					 PowerShellMonitorCollector psCmdCollector = new PowerShellMonitorCollector(psCmd);
					 threadPool.runTask(psCmdCollector);
				 }
			 }
			 
			 EmpUtil.log(Level.INFO, "MonitorTrigger Completed...");
		}
		catch(Exception ex){
			ex.printStackTrace();
			// Restores the interrupt flag cleared by the caught InterruptedException before the
			// failure is reported as a TaskExecutionException.
			if(ex instanceof InterruptedException){
				Thread.currentThread().interrupt();
			}
			throw new TaskExecutionException(ex.getMessage());
		}
	}
    /**
     * Returns true if any powershellmonitor row for the monitor has status "running", in any
     * letter case. A database error leaves the result false, so the monitor is treated as not
     * running.
     */
    private static boolean checkIfMonitorRunning(Long monitorId){
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        boolean monitorRunning=false;
        try{
            conn = RelationalAPI.getInstance().getConnection(); 
            stmt = conn.createStatement();
            EmpUtil.log(Level.INFO, "checkIfMonitorRunning - monitorId : "+monitorId);
            rs=stmt.executeQuery("SELECT status FROM powershellmonitor WHERE report_config_id = "+monitorId);
            while(rs.next()){
                String status=rs.getString(1);
                if(status!=null && status.equalsIgnoreCase("running")){
                	EmpUtil.log(Level.INFO, "checkIfMonitorRunning - status : running... ");
                    monitorRunning=true;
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
     * Returns true if any row for the monitor has error code "409". Errors leave the result false.
     */
    private static boolean checkTestUserError(Long monitorId){
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        boolean testUserError=false;
        try{
            conn = RelationalAPI.getInstance().getConnection(); 
            stmt = conn.createStatement();
            EmpUtil.log(Level.INFO, "checkTestUserError - monitorId : "+monitorId);
            rs=stmt.executeQuery("SELECT error_code FROM powershellmonitor WHERE report_config_id = "+monitorId);
            while(rs.next()){
                String errorCode=rs.getString(1);
                if(errorCode!=null && errorCode.equalsIgnoreCase("409")){
                	testUserError=true;
                    break;
                }
            }
            EmpUtil.log(Level.INFO, "checkTestUserError - testUserError : "+testUserError);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.safeClose(rs,stmt,conn);
        }
        return testUserError;
    }
    /**
     * Chains three queries: client-access categories, then their report configs, then the error
     * codes of those configs. The result stays true unless some row has a null code or a code
     * other than "0" or "409". For example, codes 409, 0, 409 give true, while 409, 500 give
     * false.
     */
    private static boolean confirmTestUserError(){
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        // Starts true, so a run that hits an exception before finding a disqualifying row still
        // reports a confirmed test-user error.
        boolean testUserError=true;
        String categoryIdList="";
        String reportConfigIdList="";
        try{
            conn = RelationalAPI.getInstance().getConnection(); 
            stmt = conn.createStatement();
            rs=stmt.executeQuery("SELECT category_id FROM audcategories WHERE report_dependency ='CLIENT_ACCESS'");
            while(rs.next()){
                categoryIdList+=rs.getString(1)+",";
            }
            // Drops the trailing comma, turning "12,15," into "12,15" for the IN list.
            categoryIdList=categoryIdList.substring(0, categoryIdList.length()-1);
            EmpUtil.log(Level.INFO, "confirmTestUserError - categoryIdList : "+categoryIdList);
            
            // Reuses the same Statement; under JDBC, running a new query closes the previous
            // ResultSet, so only the last one is closed in the finally block.
            rs=stmt.executeQuery("SELECT report_config_id FROM audreportconfig WHERE category_id IN ("+categoryIdList+")");
            while(rs.next()){
                reportConfigIdList+=rs.getString(1)+",";
            }
            reportConfigIdList=reportConfigIdList.substring(0, reportConfigIdList.length()-1);
            EmpUtil.log(Level.INFO, "confirmTestUserError - reportConfigIdList : "+reportConfigIdList);

            rs=stmt.executeQuery("SELECT error_code FROM powershellmonitor WHERE report_config_id IN ("+reportConfigIdList+")");
            while(rs.next()){
                String errorCode=rs.getString(1);
                if((errorCode==null) || ((errorCode!=null) && (!errorCode.equalsIgnoreCase("0")) && (!errorCode.equalsIgnoreCase("409")))){
                    testUserError=false;
                    break;
                }
            }
            EmpUtil.log(Level.INFO, "confirmTestUserError - testUserError : "+testUserError);
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            DBUtil.safeClose(rs,stmt,conn);
        }
        return testUserError;
    }
}
