/*
 * Builds and schedules PowerShell data-collection work: it starts server and organisation
 * collectors, deletes an organisation's audit schedules, and turns a monitor's category and inputs
 * into concrete PowerShell commands. triggerDataCollection is the main path. It reads the enabled,
 * non-deleted Servers rows and the monitor's category. It fills a map of command details, either
 * itself or through getFinalQuery and setCmdParameters. It then hands each entry to
 * PowerShellThreadPool under the "monitor" type, wrapped in one of three collectors.
 * setCmdParameters relies on getObjectName, getNewParamDetails and updateMonitorCmdletMap to
 * resolve object names and to swap in a conflicting parameter when the org's version does not
 * support the configured one.
 */
package com.calvodex.erp.server.datacollection.powershell.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.audit.AuditCategoryHandler;
import com.calvodex.erp.server.audit.AuditReportConfigCreator;
import com.calvodex.erp.server.audit.Category;
import com.calvodex.erp.server.datacollection.powershell.InvokeCmdMonitorCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollectionManager;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellCommand;
import com.calvodex.erp.server.datacollection.powershell.PowerShellMonitorCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellOrg;
import com.calvodex.erp.server.datacollection.powershell.PowerShellOrgCollector;
import com.calvodex.erp.server.datacollection.powershell.PowerShellServer;
import com.calvodex.erp.server.datacollection.powershell.PowerShellThreadPool;
import com.calvodex.erp.server.datacollection.powershell.StorageMonitorCollector;
import com.calvodex.erp.server.datacollection.powershell.model.PowerShellCallbackHandler;
import com.calvodex.erp.server.monitor.NewMonitor;
import com.calvodex.erp.server.monitor.monitoring.MonitoringManager;
import com.calvodex.erp.server.querygenerator.QueryGenerator;
import com.calvodex.erp.server.querygenerator.QueryGeneratorFactory;
import com.calvodex.erp.server.scheduler.ScheduleHandler;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.CredentialUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.ExchangeObjMaps;
import com.calvodex.erp.server.util.ExchangeServerUtil;
import com.calvodex.erp.server.util.OrgSettingsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

public class PowerShellTaskUtil {
	/**
	 * start data collection for all admin enabled log server
	 */
	public static void startDataCollection(String orgId, String gatheringType){
		// A non-numeric orgId makes parseLong throw, and the catch below only prints the trace, so
		// no collection starts.
		try{
			Long orgID = Long.parseLong(orgId);
			DataObject eventServerDO = PowerShellServerDBHandler.getExchangeServers(orgID,gatheringType);
			startDataCollection(eventServerDO, gatheringType);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Removes the scheduler entry of every PowerShellServer row of the organisation that has a
	 * SCHEDULE_ID; the rows themselves stay in the table.
	 */
	public static void deleteAuditTask(Long orgID)
	{
		try
		{
			EmpUtil.log(Level.INFO, "deleteAuditTask starts");
			
		    Criteria orgIDcri = new Criteria(Column.getColumn("PowerShellServer", "ORG_ID"), orgID, QueryConstants.EQUAL);
			DataObject evtServer = CommonUtil.getPersistence().get("PowerShellServer",orgIDcri);
			
			Iterator<Row> rows = evtServer.getRows("PowerShellServer");
			while (rows.hasNext()){
				Row row = rows.next();
				Object scheduleID = row.get("SCHEDULE_ID");
				if(scheduleID != null)
				{
					EmpUtil.log(Level.INFO, "deleteAuditSchedules schedule id = "+scheduleID);
					ScheduleHandler.deleteSchedule((Long) scheduleID);
				}
			}
			EmpUtil.log(Level.INFO, "deleteAuditTask ends");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * A server row starts a collector only when the collection manager knows its SERVER_ID and its
	 * admin status for this gathering type is on; every other row is skipped without logging.
	 */
	public static void startDataCollection(DataObject configuredServers, String gatheringType){
		try{
			Iterator<Row> rows = configuredServers.getRows("PowerShellServer");
			while(rows.hasNext()){
				Row row = rows.next();
				PowerShellServer logServer = PowerShellCollectionManager.getInstance().getDataCollectionServer((Long)row.get("SERVER_ID"));
				if (logServer != null && logServer.getAdminStatus(gatheringType)) {
					
					EmpUtil.logging(Level.INFO, "PowerShellTaskUtil.startDataCollection " +  logServer.getServerID().toString(), gatheringType);
					
					PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
					PowerShellCollector collector = new PowerShellCollector(logServer);
					threadPool.runTask(collector, gatheringType);			
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Counterpart of startDataCollection for organisations: rows with IS_CONFIGURED false are
	 * skipped, and the rest run a PowerShellOrgCollector under the fixed "audit" type when the org
	 * is known and admin-enabled.
	 */
	public static void startDataCollectionOrg(DataObject configuredOrg){
		try
		{
			if(configuredOrg==null || configuredOrg.isEmpty()){return;}
			Iterator<Row> rows = configuredOrg.getRows("PowerShellOrg");
			while (rows.hasNext())
			{
				Row row    		 = rows.next();
				Boolean isConfigured = (Boolean)row.get("IS_CONFIGURED");
				if(!isConfigured){continue;}	
				
				PowerShellOrg logOrg = PowerShellCollectionManager.getInstance().getDataCollectionOrg((Long)row.get("ORG_ID"));
				if (logOrg != null && logOrg.getAdminStatus()){
					EmpUtil.logging(Level.INFO,"PowerShellTaskUtil.startDataCollectionOrg " +  logOrg.getOrgId().toString(),"audit");
				
					PowerShellThreadPool  threadPool = PowerShellThreadPool.getInstance();
					PowerShellOrgCollector collector = new PowerShellOrgCollector(logOrg);
					threadPool.runTask(collector, "audit");			
				}
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Builds finalCmd, a map keyed by command text plus "_" plus category id, so identical
	 * commands for the same category collapse into one entry. It then queues one collector per
	 * entry. Nothing is built when inputs are null or the monitor is disabled, and the dispatch
	 * loop then finds an empty map.
	 */
	public static void triggerDataCollection(Long monitorID,NewMonitor elm)
	{
		try
		{
			HashMap finalCmd = new HashMap();
			HashMap cmdDetails = null;
			ArrayList paramsList = null;
			ArrayList<Long> inputs = elm.getInputs();
			Long orgId = elm.getOrgId();
			boolean isEnabled = elm.getIsEnabled();
			
			// Loads every admin-enabled, non-deleted server once, so the branches below can look
			// up SERVER_VERSION, SERVER_ROLE and SERVER_IP by SERVER_ID without further queries.
			SelectQuery sqServer = new SelectQueryImpl(Table.getTable("Servers"));
			sqServer.addSelectColumn(Column.getColumn("Servers", "*"));
			Criteria c = new Criteria(Column.getColumn("Servers", "ADMIN_ENABLED"),true,QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("Servers", "DELETED"),false,QueryConstants.EQUAL));
			sqServer.setCriteria(c);
			

			DataObject serverDO = CommonUtil.getPersistence().get(sqServer);
			if(inputs!=null && isEnabled)
			{
				Long categoryId = elm.getCategoryId();
				Category cat = AuditCategoryHandler.getInstance().getCategoryObject(categoryId);
				if(cat != null)
				{
					String schemaCmd = cat.getCommandSchema();
					String objType = cat.getObjectType();
					
					cat.getIsVersionSpecific();
					
					paramsList = AuditCategoryHandler.getInstance().getMonitorParams(monitorID);
					String paramName = "";
					
					// getParamName returns the name of the last parameter in the list, and it is
					// only read for "URL" categories, where "ClientAccessServer" switches the
					// object map to server names further down.
					if(objType.equals("URL"))
					{
						paramName = getParamName(paramsList);

					}
					if(schemaCmd !=null)
					{
						// This branch ignores the monitor's inputs and walks every server in the
						// org's id-to-name map. A server is kept only if it is managed, has a name
						// and a Servers row, and has the Mailbox role installed for its version.
						// Each kept server gets "<schema> -Server <name>".
						if(AuditCategoryHandler.getInstance().isSizeStorageMonitoringCat(categoryId))
						{
							ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
							Map<Long,String> idNameMap=exchObjMap.getServersIDNameMap();
							String serverVersion = "0.0";
							String objectName = "";
							for(Map.Entry<Long,String> input : idNameMap.entrySet())
							{
								String newCmd = "";
								if(!ExchangeServerUtil.isManaged(input.getKey()))
								{
									continue;
								}
								
								objectName = input.getValue();
								
								if(objectName == null)
								{
									continue;
								}
								
								Row row = serverDO.getRow("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), input.getKey(), QueryConstants.EQUAL));
								if(row!=null)
								{
									serverVersion = (String)row.get("SERVER_VERSION");
								}
								// row is null-checked first, so the role lookup only runs for
								// servers present in serverDO.
								if(row == null || !ExchangeServerUtil.isServerRoleInstalled((Integer) row.get("SERVER_ROLE") ,ExchangeServerUtil.ServerRoles.Mailbox, serverVersion,"monitor")) {
									continue;
								}
								newCmd = schemaCmd + " -" + "Server" + " " + objectName;
								
								cmdDetails = new HashMap();
								ArrayList cmdmonitorList = new ArrayList();
								cmdmonitorList.add(monitorID);
								cmdDetails.put("MONITOR_LIST", cmdmonitorList);
								cmdDetails.put("ORG_ID", orgId);
								// OBJECT_ID is a fixed value here, not the server id. Since a
								// second identical command would replace this entry, MONITOR_LIST
								// holds only this monitor.
								cmdDetails.put("OBJECT_ID", 11L);
								cmdDetails.put("CATEGORY_ID", categoryId);
								
								// OBJECT_NAME is chosen from the cmdlet text: public-folder
								// statistics give "pbdb", mailbox-database commands give
								// "Database", and anything else gives "Mailbox".
								if(newCmd.contains("Get-PublicFolderStatistics")){
									cmdDetails.put("OBJECT_NAME", "pbdb");								
								}else if(newCmd.contains("Get-MailboxDatabase")){
									cmdDetails.put("OBJECT_NAME", "Database");
								}
								else
								{
									cmdDetails.put("OBJECT_NAME", "Mailbox");
								}
								cmdDetails.put("SERVER_VERSION", serverVersion);
								cmdDetails.put("COMMAND", newCmd);
								finalCmd.put(newCmd+"_"+categoryId, cmdDetails);
								EmpUtil.log(Level.INFO, "PowershellTaskUtil Cmdlet added ::"+newCmd);
							}
							
						}	
						else if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(categoryId))
						{
							getFinalQuery(monitorID,elm, cat, finalCmd, objType, schemaCmd, categoryId);
						}
						else if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(categoryId))
						{
							getFinalQuery(inputs, monitorID, finalCmd, objType, schemaCmd, categoryId, orgId, serverDO);
						}
						else
						{
							String objectName = "";
							Map<Long, String> idNameMap = null;
							// Picks the id-to-name map used for OBJECT_NAME: server names for
							// "Servers" or for URL categories whose last parameter is
							// ClientAccessServer, store names for "Database", and internal URLs
							// for "URL". Any other object type leaves the map null and OBJECT_NAME
							// empty.
							if(objType.equals("Servers") || paramName.equals("ClientAccessServer"))
							{
								ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
								idNameMap=exchObjMap.getServersIDNameMap();
							}
							else if(objType.equals("Database"))
							{
								ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
								idNameMap=exchObjMap.getprivatestoreNameIDMap();
							}
							else if(objType.equals("URL")){
								ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
								idNameMap=exchObjMap.getserversIDactiveSyncInternalURLMap();
							}

							for(Long input : inputs)
							{
								String serverVersion = "0.0";
								if(objType.equals("Servers"))
								{
									if(!ExchangeServerUtil.isManaged(input)) {
										continue;
									}
									String catName =cat.getName();
									// For the mail-flow health category, a server without private
									// stores is skipped.
									if(catName.equalsIgnoreCase("erp.monitor.audmonitor.description.monitors_test_mailflow_health") && !ExchangeServerUtil.hasPrivateStores(input)){
										continue;
									}
								}
								else if(objType.equals("Database") && !ExchangeServerUtil.isManaged(ExchangeServerUtil.getSrvIdUsingPrivateStoreId(input)))
								{
									continue;
								}
								
								// The version stays "0.0" for databases and for servers missing
								// from serverDO; setCmdParameters uses it for the
								// Test-WebServicesConnectivity check.
								if(objType.equals("Servers") || objType.equals("URL"))
								{
									Row row = serverDO.getRow("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), input, QueryConstants.EQUAL));
									if(row!=null)
									{
										serverVersion = (String)row.get("SERVER_VERSION");
									}
								}
								
								ArrayList<String> cmdList = setCmdParameters(schemaCmd, input, monitorID, cat, orgId, paramsList, serverVersion);
								
								// A mapped input with no name is dropped even though its commands
								// were already built.
								objectName = idNameMap != null ? idNameMap.get(input) : "";
								
								if(objectName == null)
								{
									continue;
								}
								
								for(String cmd: cmdList )
								{
									// Entries for a command already produced by another input are
									// reused. MONITOR_LIST keeps one copy of this monitor, while
									// OBJECT_ID and OBJECT_NAME end up with the last input that
									// produced that command.
									cmdDetails = (HashMap) finalCmd.get(cmd+"_"+categoryId);
									if(cmdDetails ==null)
									{
										cmdDetails = new HashMap();
									}
									ArrayList cmdmonitorList = (ArrayList) cmdDetails.get("MONITOR_LIST");
		
									if(cmdmonitorList ==null)
									{
										cmdmonitorList = new ArrayList();
									}
		
									if(!cmdmonitorList.contains(monitorID))
									{
										cmdmonitorList.add(monitorID);
									}
		
									cmdDetails.put("MONITOR_LIST", cmdmonitorList);
									cmdDetails.put("ORG_ID", orgId);
									cmdDetails.put("OBJECT_ID", input);
									cmdDetails.put("CATEGORY_ID", categoryId);
									cmdDetails.put("OBJECT_NAME", objectName);
									// Test-ExchangeSearch commands are always tagged with version
									// "15.0" instead of the server's own version.
									if(cmd.contains("Test-ExchangeSearch -Identity"))
									{
										cmdDetails.put("SERVER_VERSION", "15.0");
									}
									else
									{
										cmdDetails.put("SERVER_VERSION", serverVersion);
									}
									cmdDetails.put("COMMAND", cmd);
									finalCmd.put(cmd+"_"+categoryId, cmdDetails);
								}
							}
						}
					}
				}
			}

			PowerShellCallbackHandler callbackListener = MonitoringManager.getInstance().getProcessor();
			PowerShellThreadPool threadPool = PowerShellThreadPool.getInstance();
			Iterator cmdItr = finalCmd.keySet().iterator();
			
			while(cmdItr.hasNext())
			{
				// Blocks the calling thread, checking once a second, until the pool queue holds
				// five or fewer tasks, so a large monitor cannot flood the queue.
				while(threadPool.getQueueSize()>5)
				{
					// wait until the pool queue drains before adding more tasks
					Thread.sleep(1000);
				}
				
				String key = (String) cmdItr.next();
				cmdDetails = (HashMap) finalCmd.get(key);
				
				Long catId=(Long) cmdDetails.get("CATEGORY_ID");
				
				String command =(String)cmdDetails.get("COMMAND");
				
				// Every command shares the monitoring processor as its callback, and the whole
				// details map travels with the command to the collector.
				PowerShellCommand psCmd = new PowerShellCommand(command,cmdDetails, callbackListener);
				
				// The collector type is chosen again from the category. Storage and invoke-command
				// categories get their own collectors, and every other category, including the
				// size-storage one, goes to PowerShellMonitorCollector.
				if(AuditCategoryHandler.getInstance().isStorageMonitoringCat(catId))
				{
					StorageMonitorCollector diskCmd = new StorageMonitorCollector(psCmd);
					threadPool.runTask(diskCmd, "monitor");
				}
				else if(AuditCategoryHandler.getInstance().isInvokeCmdMonitoringCat(catId))
				{
					InvokeCmdMonitorCollector diskCmd = new InvokeCmdMonitorCollector(psCmd);
					threadPool.runTask(diskCmd, "monitor");
				}
				else
				{
					PowerShellMonitorCollector psCmdCollector = new PowerShellMonitorCollector(psCmd);
					threadPool.runTask(psCmdCollector, "monitor");
				}
			}
			
			Thread.sleep(1000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds the invoke-command entries: one per managed input server, with the command formed by
	 * appending "-" and the server name directly to the schema. SERVER_VERSION and SERVER_IP are
	 * attached only when the server appears in the enabled-servers data object passed in as dao.
	 */
	public static void getFinalQuery(ArrayList<Long> inputs, Long monitorID,HashMap finalCmd,String objType,
										String schemaCmd,Long categoryId,Long orgId,DataObject dao)
	{
		try
		{
			ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
			String objectName = ""; HashMap cmdDetails;
			Map<Long,String> idNameMap=exchObjMap.getServersIDNameMap();
			for(Long input : inputs)
			{
				if(!ExchangeServerUtil.isManaged(input))
				{
					continue;
				}

				objectName = idNameMap.get(input);
				String cmd = schemaCmd + "-"+ objectName;
				cmdDetails = new HashMap();
				ArrayList cmdmonitorList = new ArrayList();
				cmdmonitorList.add(monitorID);
				cmdDetails.put("MONITOR_LIST", cmdmonitorList);
				cmdDetails.put("ORG_ID", orgId);
				cmdDetails.put("OBJECT_ID", input);
				cmdDetails.put("CATEGORY_ID", categoryId);
				cmdDetails.put("OBJECT_NAME", objectName);

				cmdDetails.put("COMMAND", cmd);
				Row row = dao.getRow("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), input, QueryConstants.EQUAL));
				if(row!=null)
				{
					cmdDetails.put("SERVER_VERSION", (String)row.get("SERVER_VERSION"));
					String serverIP = (String) row.get("SERVER_IP");
					if(serverIP != null) {
						cmdDetails.put("SERVER_IP", serverIP);
					}
				}
				finalCmd.put(cmd+"_"+categoryId, cmdDetails);
				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
	/**
	 * Turns a schema command into one or more command lines by appending each configured parameter
	 * in list order. Example: schema "Get-X", a list parameter A with values [a, b], then a type-5
	 * parameter B with value 3. This gives "Get-X -A a -B 3" as the main command. A pending "Get-X
	 * -A b" is stored with offset 10, the length of "Get-X -A a". Later parameters are then
	 * appended to it from that offset, giving "Get-X -A b -B 3". On any exception the list built
	 * so far is returned, which may be empty.
	 */
	public static ArrayList<String> setCmdParameters(String schemaCmd, Long input, Long monitorID, Category cat, Long orgId, ArrayList paramsList, String serverVersion)
	{
		ArrayList<String> cmdList = new ArrayList<String>();
		try
		{
			String command = schemaCmd;
			ArrayList<Object[]> pendingCmds = new ArrayList<Object[]>();
			if(paramsList!=null)
			{
				Iterator paramIter = paramsList.iterator();
				while(paramIter.hasNext())
				{
					HashMap paramDetails = (HashMap) paramIter.next();
					String version = (String) paramDetails.get("version");
					
					Long inputId = 0L;
					
					String paramName = (String) paramDetails.get("name");
					
					// Only a MailboxDatabase parameter in a mixed org passes the input id to the
					// version check; every other parameter is checked with 0.
					if(paramName.equalsIgnoreCase("MailboxDatabase") && OrgSettingsUtil.isMixed2k10AndAbove(orgId))
					{
						inputId = input;
					}
					
					// A parameter whose version is not supported is replaced by its conflicting
					// counterpart. If no usable counterpart exists, the parameter is left out of
					// the command.
					if(!version.equalsIgnoreCase("NOT_APPLICABLE"))
					{
						if(!OrgSettingsUtil.checkSupportedVersion(orgId, version, inputId))
						{
							paramDetails = getNewParamDetails(paramDetails, orgId, monitorID);
							if(paramDetails==null || paramDetails.isEmpty())
							{
								continue;
							}
						}
					}


					Object value = paramDetails.get("value");
					int type = (Integer) paramDetails.get("type");
					paramName = (String) paramDetails.get("name");
					// Quoted, escaped string value. A Filter value starting with "{" is emitted
					// without quotes so it stays a script block.
					if(type==3)
					{
						if(paramName.equalsIgnoreCase("Filter") && value.toString().startsWith("{"))
						{
							command += " -"+paramName+ " " + CommonUtil.escapePSString(value.toString());
						}
						else
						{
							command += " -"+paramName+ " " +"'" + CommonUtil.escapePSString(value.toString()) + "'";
						}
						continue;
					}
					else if(type==5)
					{
						command += " -"+paramName+ " " + value.toString();
					}
					else if(type==2)
					{
						// The value is prefixed with "$", so PowerShell reads it as a variable or
						// an automatic value.
						command += " -"+paramName+ " $" + value.toString();
					}
					else if(type==4)
					{
						// Only the parameter name is added, as a switch with no value.
						command += " -"+paramName;
					}
					else if(type==1 && value!=null)
					{
						ArrayList valueList = (ArrayList) value;
						if(valueList.size()>0)
						{
							// first value extends the current command, each further value gets its own command,
							// which also takes the parameters that follow
							String orignalCmd = command;
							String tempVal= CommonUtil.escapePSString(valueList.get(0).toString());
							command += " -"+paramName+ " " + tempVal;
							for(int i=1; i<valueList.size(); i++)
							{
								tempVal= CommonUtil.escapePSString(valueList.get(i).toString());
								String newCommand = orignalCmd + " -"+paramName+ " " + tempVal ;
								pendingCmds.add(new Object[] { newCommand, command.length() });

							}
						}
					}
					else if(type==6)
					{
						// The object is resolved by input id. ClientAccessServer and Server
						// parameters always use server names, and InternalURL is renamed to a -URL
						// flag and looked up in the URL map.
						String objType = cat.getObjectType();
						if(paramName.equals("ClientAccessServer")||paramName.equals("Server")){
							objType = "Servers";
						}
						else if(paramName.equals("InternalURL")){
							paramName="URL";
						}
						String objectName =getObjectName(objType, input, orgId);

						if(objectName!=null)
						{
							command += " -"+paramName+ " "  + "'" +  CommonUtil.escapePSString(objectName) + "'";
						}
						
						// For Get-ServerHealth, a pipeline is appended. For each result whose
						// alertvalue is "unhealthy", it reads the probe-result event log on the
						// named computer for that result's LastFailedProbeResultId. It then adds
						// the event's error and exception as eventviewer_error and
						// eventviewer_exception properties. Org credentials are added only when
						// both userName and password are present.
						if(command.contains("Get-ServerHealth")) {
							Hashtable<String,String> credentials = CredentialUtil.getOrgCredentialsMap(orgId);
							String userName=credentials.get("domainName") + "\\" + credentials.get("userName");	
							String password=credentials.get("password");
							
							// for unhealthy entries, attach error details of the last failed probe from the event log
							command+=" | %{if($_.alertvalue -eq 'unhealthy'){$filterVal=\"*[UserData[EventXML[ResultId=\"+$_.LastFailedProbeResultId+\"]]]\";";
							command+="$s=(Get-WinEvent -LogName Microsoft-Exchange-ActiveMonitoring/ProbeResult ";
							if(credentials.get("userName")!=null && credentials.get("password")!=null) {
								command+="-Credential  (New-Object -TypeName System.Management.Automation.PSCredential -ArgumentList '"+CommonUtil.escapePSString(userName)+"', (ConvertTo-SecureString -string '"+CommonUtil.escapePSString(password)+"' -Force -AsPlainText)) ";
							}
							command+="-ComputerName '"+CommonUtil.escapePSString(objectName)+"' -FilterXPath $filterVal |";
							command+="%{[XML]$_.toXml()}).event.UserData.EventXML|select -Property error,exception;$_|Add-Member NoteProperty 'eventviewer_error' $s.error;$_|Add-Member NoteProperty 'eventviewer_exception' $s.exception|select -Property error,exception;}$_";
						}
					}
					else if(type==7)
					{
						// The value is the mailbox user name, and its password is looked up from
						// it. Both go into a PSCredential object built inline in the command.
						String password = AuditReportConfigCreator.getCmdletMbxPassword(value.toString()); 
						// On servers whose version starts with "15", Test-WebServicesConnectivity
						// also gets the user name as -Identity before the credential.
						if(command.contains("Test-WebServicesConnectivity") && serverVersion.startsWith("15"))
						{
							command += " -Identity "+ CommonUtil.escapePSString(value.toString());
						}
						command += " -" + paramName+ " " + "(New-Object -TypeName System.Management.Automation.PSCredential -ArgumentList '"+CommonUtil.escapePSString(value.toString())+"', (ConvertTo-SecureString -string '"+CommonUtil.escapePSString(password)+"' -Force -AsPlainText))";
					}
					else if(type==8)
					{
						// The value is a template. %SERVER_NAME% or %DATABASE_NAME% is replaced
						// with the quoted, escaped object name, and the rest of the template is
						// inserted unquoted. Without an object name, or with an empty value, the
						// whole value is added as one quoted string instead.
						String objType = cat.getObjectType();
						String val = value.toString();
						String objectName =getObjectName(objType, input, orgId);
						if(objectName!=null && !val.equals(""))
						{
							if(objType.equals("Servers"))
							{
								val = val.replace("%SERVER_NAME%", "'" +  CommonUtil.escapePSString(objectName) + "'");
							}
							else if(objType.equals("Database"))
							{
								val = val.replace("%DATABASE_NAME%", "'" +  CommonUtil.escapePSString(objectName) + "'");
							}
							command += " -"+paramName+ " " + val;
						}
						else
						{
							command += " -"+paramName+ " " +"'" + CommonUtil.escapePSString(val) + "'";
						}
					}
				}
			}
			
			// Pending commands are completed with whatever the main command gained after their
			// offset. They come before the main command in the returned list.
			for(Object[] pending : pendingCmds)
			{
				cmdList.add((String) pending[0] + command.substring((Integer) pending[1]));
			}
			cmdList.add(command);

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return cmdList;
	}
	/**
	 * Builds one storage-monitor entry for all inputs together. The placeholder for the object
	 * type is replaced with a comma list of input ids, for example [4, 7, 9] gives "4,7,9", or "0"
	 * when there are no inputs. %DATE% is replaced with today's midnight as converted by the query
	 * generator. OBJECT_ID is 0 and OBJECT_NAME is the object type.
	 */
	public static void getFinalQuery(Long monitorID, NewMonitor elm,Category cat, HashMap finalCmd, String objType, String schemaCmd, Long categoryId)
	{
		HashMap cmdDetails = new HashMap();
		ArrayList cmdmonitorList = new ArrayList();
		Long orgId = elm.getOrgId();
		ArrayList<Long> inputs = elm.getInputs();
		String idList = "0";
		String replaceCol = "";
		int count = 0;
		if(objType.equals("Mailbox")){
			
			replaceCol = "%MAILBOX_ID%";
			
		}
		else if(objType.equals("Servers")){
			replaceCol = "%SERVER_ID%";
			
		}
		else if(objType.equals("Database")){
			replaceCol = "%PRIVATE_STORE_ID%";
			
		}
		else if(objType.equals("PFDatabase")){
			replaceCol = "%PUBLIC_STORE_ID%";
			
		}
		for(Long input : inputs)
		{
			if(count==0)
			{
				idList = input.toString();
				count++;
			}
			else
			{
				idList = idList + "," + input.toString();
			}
		}
		String newschemaCmd = schemaCmd.replace(replaceCol, idList);
		
		SimpleDateFormat datetimeFormat1 = new SimpleDateFormat( "yyyy-MM-dd" );
		String dateVal = datetimeFormat1.format(new Date());
		
		QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
		dateVal = queryGenerator.getTime(dateVal+" 00:00:00",    "yyyy-MM-dd 00:00:00");
		
		String finalQuery = newschemaCmd.replace("%DATE%", dateVal);
		cmdmonitorList.add(monitorID);
		cmdDetails.put("MONITOR_LIST", cmdmonitorList);
		cmdDetails.put("ORG_ID", orgId);
		cmdDetails.put("OBJECT_ID", 0L);
		cmdDetails.put("CATEGORY_ID", categoryId);
		cmdDetails.put("OBJECT_NAME", objType);
		cmdDetails.put("COMMAND", finalQuery);
		finalCmd.put(finalQuery+"_"+categoryId, cmdDetails);
	
	}
	
	/**
	 * Returns the name or URL for the input id from the org's object maps. It returns null for a
	 * null input, an unmatched object type, a missing map entry or any exception.
	 */
	private static String getObjectName(String objType, Long input, Long orgId)
	{
		String retVal = null;
		try
		{
			if(input != null)
			{
				if(objType.equals("Servers"))
				{
					ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
					Map<Long,String> idNameMap=exchObjMap.getServersIDNameMap();
					retVal = idNameMap.get(input);
				}
				else if(objType.equals("Database"))
				{
					ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
					Map<Long,String> idNameMap=exchObjMap.getprivatestoreNameIDMap();
					retVal = idNameMap.get(input);
				}
				else if(objType.equals("URL")){
					ExchangeObjMaps exchObjMap=EmpUtil.getInstance().getExchangeObjMaps(orgId);
					Map<Long,String> idURLMap=exchObjMap.getserversIDactiveSyncInternalURLMap();
					retVal = idURLMap.get(input);
				}
				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Finds the other parameter of the first conflict pair that contains the given parameter and
	 * returns its type, name, version, id and value. An empty map means no usable replacement:
	 * there is no conflict row, no parameter row, or the replacement's version is unsupported.
	 * When there is no set value, the map has no "value" key.
	 */
	private static HashMap getNewParamDetails(HashMap paramDetails, Long orgId, Long monitorID)
	{
		HashMap retVal = new HashMap();
	
		try
		{
			Long oldParamId = (Long) paramDetails.get("paramId");
			
			Criteria firstCri = new Criteria(Column.getColumn("AUDConflictParamMap", "FIRST_PARAM_ID"), oldParamId, QueryConstants.EQUAL);
			Criteria secondCri = new Criteria(Column.getColumn("AUDConflictParamMap", "SECOND_PARAM_ID"), oldParamId, QueryConstants.EQUAL);
			DataObject dao = CommonUtil.getCachedPersistence().get("AUDConflictParamMap", firstCri.or(secondCri));
			if(dao==null || dao.isEmpty())
			{
				return retVal;
			}
			Row row = dao.getFirstRow("AUDConflictParamMap");
			Long fpId = (Long) row.get("FIRST_PARAM_ID");
			Long spId = (Long) row.get("SECOND_PARAM_ID");
			
			// use the other parameter of the conflicting pair
			Long newParamId = Objects.equals(fpId, oldParamId) ? spId : fpId;
			
			Criteria cri = new Criteria(Column.getColumn("AUDCmdletParams", "PARAM_ID"), newParamId, QueryConstants.EQUAL);
			DataObject paramDao = CommonUtil.getCachedPersistence().get("AUDCmdletParams", cri);
			
			Criteria valCri = new Criteria(Column.getColumn("AUDCmdletParamValue", "PARAM_ID"), newParamId, QueryConstants.EQUAL);
			DataObject valueDao = CommonUtil.getCachedPersistence().get("AUDCmdletParamValue", valCri);
			
			if(paramDao==null || paramDao.isEmpty())
			{
				return retVal;
			}
			
			Row paramRow = paramDao.getFirstRow("AUDCmdletParams");

			Integer type = (Integer) paramRow.get("TYPE");
			String paramVersion = (String) paramRow.get("VERSION");

			if(!paramVersion.equalsIgnoreCase("NOT_APPLICABLE"))
			{
				if(!OrgSettingsUtil.checkSupportedVersion(orgId, paramVersion))
				{
					return retVal;
				}
			}
			
			retVal.put("type", type);
			retVal.put("name", paramRow.get("PARAM_NAME"));
			retVal.put("version", paramRow.get("VERSION"));
			retVal.put("paramId", newParamId);
			
			if(valueDao==null || valueDao.isEmpty())
			{
				return retVal;
			}
			
			cri = valCri.and(new Criteria(Column.getColumn("AUDCmdletParamValue", "IS_SET"), true, QueryConstants.EQUAL));
			Row valueRow = valueDao.getRow("AUDCmdletParamValue", cri);
			if(valueRow==null)
			{
				return retVal;
			}
			
			Object value = valueRow.get("VALUE");
			if(type.intValue()==1)
			{
				ArrayList valueList = new ArrayList();
				String tempValue = (String) valueRow.get("VALUE");
				// A set value of "BOTH" or "ALL" expands into every stored value of the parameter.
				// The "BOTH" or "ALL" entry itself is then removed, so the remaining concrete
				// values become the list.
				if(tempValue.equalsIgnoreCase("BOTH") || tempValue.equalsIgnoreCase("ALL"))
				{
					Iterator<Row> iter = valueDao.getRows("AUDCmdletParamValue", valCri);
					while(iter.hasNext())
					{
						Row r = iter.next();
						valueList.add(r.get("VALUE"));
					}
					valueList.remove(value);
				}
				else
				{
					valueList.add(value);
				}
				
				retVal.put("value", valueList);
			}
			else
			{
				retVal.put("value", value);
			}
			
			// Outside mixed orgs, the replacement is written back to the monitor's stored mapping,
			// so later runs use the new parameter directly.
			if(!OrgSettingsUtil.isMixed2k10AndAbove(orgId))
			{
				updateMonitorCmdletMap(monitorID, oldParamId, newParamId, value);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Rewrites the first mapping row of this monitor that still points at the old parameter, then
	 * reloads the category handler's monitor parameter map so the cached lists match the database.
	 */
	private static void updateMonitorCmdletMap(Long monitorID, Long oldParamId, Long newParamId, Object value)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("AUDMonitorCmdletMap", "REPORT_CONFIG_ID"), monitorID, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("AUDMonitorCmdletMap", "PARAM_ID"), oldParamId, QueryConstants.EQUAL));
			
			DataObject dao = CommonUtil.getPersistence().get("AUDMonitorCmdletMap", cri);
			if(dao!=null && !dao.isEmpty())
			{
				Row row = dao.getFirstRow("AUDMonitorCmdletMap");
				row.set("PARAM_ID", newParamId);
				row.set("VALUE", value);
				dao.updateRow(row);
				CommonUtil.getPersistence().update(dao);
				
				AuditCategoryHandler.getInstance().setMonitorParamMap();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the name of the last entry in the list, or an empty string for a null or empty list.
	 */
	public static String getParamName(ArrayList paramsList)
	{
		String	paramName = "";
		if(paramsList!=null)
		{
			Iterator paramIter = paramsList.iterator();
			while(paramIter.hasNext())
			{
				HashMap paramDetails = (HashMap) paramIter.next();
			    paramName = (String) paramDetails.get("name");
			}
		}
		return paramName;
	}
}
