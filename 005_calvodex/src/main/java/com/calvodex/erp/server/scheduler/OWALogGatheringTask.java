/*
 * Gathers OWA (IIS) log files for one scheduled task instance. It looks up the instance's
 * gathering server and refreshes the server's IIS logging settings unless they were
 * custom-updated. A background LogCopyThread then copies log files into a local data folder while
 * this thread polls its queue, parses each file with OWALogTask, records its processed status and
 * deletes the local copy. Failures found while parsing are collected into one message on the
 * errorParsingLogFile and errorMessage fields. executeTask reads those fields after
 * startOWALogsGathering returns and turns them into a TaskExecutionException and an audit status
 * message. executeTask has to run first, because it sets the IDs and the gatheringServerName that
 * the other methods read.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.NativeException;
import com.calvodex.erp.server.gathering.owa.IISDBHandler;
import com.calvodex.erp.server.gathering.owa.IISHandler;
import com.calvodex.erp.server.gathering.owa.OWAException;
import com.calvodex.erp.server.gathering.owa.OWALogTask;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.LogCopyThread;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.LogUtil;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OWALogGatheringTask implements Task
{
		/**
		 * Looked up in the constructor and used only for the ScheduleInfo query near the end of
		 * startOWALogsGathering; executeTask and startOWALogsGathering otherwise use a Persistence
		 * obtained from CommonUtil.
		 */
		private Persistence persistence = null;

		private Long scheduleID = null;

		private Long taskID = null;

		private Long taskInstanceID = null;

		private String userName = null;

		private String password = null;

		private String domainName = null;

		private String gatheringServerName = null;

		private String serverLogDirPath = null;

		private String localLogDirPath = null;
		
		private String fowaServerDirLogDirPath = null;
		
		/**
		 * Set once, when startOWALogsGathering first calls EmpUtil.setOwaMap, so the map is set
		 * only once per task object; the finally block in executeTask removes the map only when
		 * this flag is true.
		 */
		private boolean isSidMapInitialized = false;
		
		private Long organizationId = null;
		
		private Long serverID = null;
		
		private Date fromDate = null;

		private Date toDate = null;

		/**
		 * Set in the constructor; formatLogDirPath puts it in front of drive-letter paths so they
		 * become UNC paths through the server's administrative share.
		 */
		private String serverLogDirPathPrefix = null;

		final private String currentWorkDir = System.getProperty("server.dir");
		
		/**
		 * Passed to LogCopyThread as the file search pattern.
		 */
		private static String owaSearchPattern = "\\*";
		
		/**
		 * Static, so it is shared by every task object in the JVM; once set, later license-expired
		 * failures no longer overwrite the audit status message.
		 */
		private static boolean licenseFlag = false;

		/**
		 * Set together with errorMessage by startOWALogsGathering instead of throwing, so the
		 * collected time is still recorded; executeTask reads both fields and resets them.
		 */
		private boolean errorParsingLogFile = false;
		
		private String errorMessage = null;

		private static Logger logger = Logger.getLogger("GatheringLogger");

		private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		
		public OWALogGatheringTask() throws Exception
		{
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task Constructor Begin...");

				try
				{
						// A failed lookup is rethrown, so the task object is never created without
						// a Persistence.
						persistence = (Persistence) BeanUtil.lookup("Persistence");
						serverLogDirPathPrefix = "\\\\?\\UNC\\";
				}
				catch(Exception e)
				{
						e.printStackTrace();
						throw e;
				}

				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task Constructor End...");
		}

		public void stopTask() throws TaskExecutionException
		{
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - Stopped");
		}

		public String tostring()
		{
				return (new String("OWA Logs Gathering Task"));
		}

		public void executeTask(TaskContext taskContext) throws TaskExecutionException
		{
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task executeTask Method Begin...");

				scheduleID = taskContext.getScheduleID();
				taskID = taskContext.getTaskID();
				taskInstanceID = taskContext.getID();
				EmpUtil empUtil = EmpUtil.getInstance();
				
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - The Schedule ID : " + scheduleID);
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - The Task ID     : " + taskID);
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task - The Instance ID : " + taskInstanceID);

				try
				{
						Persistence persistence = CommonUtil.getPersistence();
						
						// Resolves this task instance's SERVER_ID from GatheringServers and then
						// the server's name. If no Servers row matches, gatheringServerName keeps
						// its earlier value, which is null on a new object.
						DataObject selectedServerDNDataObject = persistence.get("GatheringServers", new Criteria(Column.getColumn("GatheringServers", "INSTANCE_ID"), taskInstanceID, 0)); 
						Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
						
						serverID = (Long) tempRow.get("SERVER_ID");
						
						DataObject serversDataObject = persistence.get("Servers", new Criteria(Column.getColumn("Servers", "SERVER_ID"), serverID, 0)); 
						
						Iterator<Row> serversRows = serversDataObject.getRows("Servers");
						if(serversRows.hasNext())
						{
								tempRow = serversRows.next();
								gatheringServerName = (String) tempRow.get("SERVER_NAME");
						}

						// Registers the instance-to-name mapping; the finally block checks this
						// instance's map before releasing the organization's OWA map.
						empUtil.setServerInstanceIdNameMap(taskInstanceID, gatheringServerName);		
						// Servers whose admin status is disabled fail the run before any gathering
						// starts.
						Boolean isAdminEnabled=ScheduleUtil.checkServerAdminStatus(serverID);
            			if(!isAdminEnabled){
            				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_choosen"));
            			}
						startOWALogsGathering();
						
						// startOWALogsGathering reports parse and copy errors only through these
						// fields. They are cleared before the throw so that a reused task object
						// starts the next run clean.
						if(errorParsingLogFile)
						{
								logger.log(Level.INFO, Thread.currentThread() + " Error while running the owa log gathering");
								String tempErrorMessage = errorMessage;
								if(tempErrorMessage == null)
								{
										tempErrorMessage = "Error while parsing";
								}
								errorParsingLogFile = false;
								errorMessage = null;
								throw new Exception(tempErrorMessage);
						}
				}
				catch(Exception e)
				{
						e.printStackTrace();
						// Picks the audit text. A null message gives the generic gathering-failed
						// text; the license-expired text is recorded only the first time in the
						// JVM; any other message is prefixed with the server, e.g. "WEB01 ->
						// Access denied". Every path then rethrows.
						String message=e.getMessage();
						if(message == null ){
				      		if(gatheringServerName!=null){
				        		taskContext.setAuditStatusMessage(gatheringServerName+" -> "+rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				      		}
				      		else{
				      			taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));	
				      		}
				      	}
				      	else if(message.equals(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"))){
				      		if(!licenseFlag){
				      			taskContext.setAuditStatusMessage(e.getMessage());	
				      			licenseFlag=true;
				      		}
				      	}
				    	else{
				    		if(gatheringServerName!=null){
				    			taskContext.setAuditStatusMessage(gatheringServerName+" -> "+e.getMessage());
				    		}
				    		else{
				    			taskContext.setAuditStatusMessage(e.getMessage());
				    		}
				    	}
						throw new TaskExecutionException(e.getMessage());
				}
				
				finally
				{
						// Releases the organization's OWA map only when this object created it and
						// the server-instance map for this instance is empty.
						if(empUtil.getServerInstanceIdNameMap(taskInstanceID).isEmpty() && isSidMapInitialized)
						{
								EmpUtil.getInstance().removeOwaMap(organizationId);
						}
						logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task executeTask Method End...");
				}
		}

		/**
		 * Does the whole gathering pass for the current task instance and returns normally when
		 * individual files fail, leaving their messages in errorMessage. It throws only when
		 * server information, the managed status or the gathering period is missing or wrong, or
		 * when an unhandled step fails.
		 */
		public void startOWALogsGathering() throws Exception
		{
				HashSet<String> tempOwaErrorMessages = new HashSet<String>();
				logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task startOWALogsGathering Method Begin...");

				HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(taskInstanceID);
				Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
				String serverStatus = (String)taskInstanceServerInfo.get("STATUS");
				Long orgId = (Long)taskInstanceServerInfo.get("ORG_ID");
				// All four values are required; if any is missing, the method throws the "unable
				// to retrieve gathering servers information" message from the else branch at the
				// end.
				if(gatheringServerID != null && gatheringServerName != null && serverStatus != null && orgId != null)
				{
						if(serverStatus.equalsIgnoreCase("Unmanaged"))
						{
								throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
						}
						if(!isSidMapInitialized)
						{
								organizationId = orgId;
								EmpUtil.getInstance().setOwaMap(orgId);
								isSidMapInitialized = true;
						}
						// The schedule's credentials are used both to query IIS and to copy the
						// log files.
						Hashtable<String, String> credentialMap = ScheduleDataSources.getCredentialsMap(scheduleID);
						userName = (String)credentialMap.get("userName");
						password = (String)credentialMap.get("password");
						domainName = (String)credentialMap.get("domainName");

						Properties loggingProps = null;
						Persistence pers = CommonUtil.getPersistence();
						// Reads every Servers row and then picks this server's row in memory with
						// criteria1.
						SelectQuery serverSq = new SelectQueryImpl(new Table("Servers"));
						serverSq.addSelectColumn(Column.getColumn("Servers", "*"));
						DataObject serversDataObject = pers.get(serverSq);
						Criteria criteria1 = new Criteria(Column.getColumn("Servers", "SERVER_ID"), gatheringServerID, 0);

						Row serverRow = serversDataObject.getRow("Servers", criteria1);
						try
						{
								// When IS_CUSTOM_UPDATED is false, the IIS log settings are read
								// from the server and written back to the database. A
								// NativeException reports the module, API and error code to the
								// OWA dependency handler with status "1". Any other exception is
								// only printed, and gathering continues with the stored path.
								boolean customUpd = (Boolean)serverRow.get("IS_CUSTOM_UPDATED");
								if(!customUpd)
								{
										 loggingProps = IISHandler.getIISDetails(gatheringServerID,userName,password,domainName);									 
									 IISDBHandler.updateIISServerLogInfo(gatheringServerID,loggingProps);
								}
						}
						catch(NativeException ne)
						{
							Hashtable hash=ne.getCriticalError();
			      			String moduleName=(String)hash.get("MODULE_NAME");
			      			String apiName=(String)hash.get("API_NAME");
			      			String errorCode=(String)hash.get("ERROR_CODE");
			      			HashMap<String, String> inputs = new HashMap<String, String>();
					   		inputs.put("orgId", orgId.toString());
		            		inputs.put("serverId", gatheringServerID.toString());
		            		inputs.put("moduleName", moduleName);
		           			inputs.put("apiName", apiName);
		           			inputs.put("errorCode", errorCode);
		           			inputs.put("status", "1");
			        		DependencyChecker.getInstance().getHandler("OWA").updateStatus(inputs); 
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}

						// Converts the stored IIS log path into a path that can be reached
						// remotely; a null result leads to the "unable to get server log files
						// path" message below instead of a copy.
						serverLogDirPath = formatLogDirPath((String)serverRow.get("UPDATED_IIS_LOG_PATH"));
						
						ArrayList<Date> gatheringPeriod = ScheduledDetails.getLogGatheringPeriodInfo(scheduleID);
						// The period must hold exactly two dates, from and to; any other size
						// fails the run with the gathering-period message.
						if(gatheringPeriod.size() == 2)
						{
								fromDate = (Date)gatheringPeriod.get(0);
								toDate = (Date)gatheringPeriod.get(1);

								// The local target is <server.dir>/data/<serverName>/. Because
								// mkdir creates only one level, the data folder is created first.
								localLogDirPath = new String(currentWorkDir + File.separator + "data" + File.separator + gatheringServerName + File.separator);

								File tempDir = new File(currentWorkDir + File.separator + "data" + File.separator);
								if(!tempDir.exists())
								{
										logger.log(Level.CONFIG, Thread.currentThread() + " '" + currentWorkDir + "\\Data' Directory Does Not Exists. Creating The Directory...");
										tempDir.mkdir();
								}
								else
								{
										logger.log(Level.CONFIG, Thread.currentThread() + " '" + currentWorkDir + "\\Data' Directory Exists.");
								}

								File tempFile = new File(localLogDirPath);
								if(!tempFile.exists())
								{
										logger.log(Level.CONFIG, Thread.currentThread() + " " + localLogDirPath + " Does Not Exists. Creating The Directory...");
										tempFile.mkdir();
								}
								else
								{
										logger.log(Level.CONFIG, Thread.currentThread() + " " + localLogDirPath + " Exists.");
								}

								logger.log(Level.CONFIG, Thread.currentThread() + " serverLogDirPath : " + serverLogDirPath);
								logger.log(Level.CONFIG, Thread.currentThread() + " fowaServerDirLogDirPath : " + fowaServerDirLogDirPath);
								logger.log(Level.CONFIG, Thread.currentThread() + " localLogDirPath : " + localLogDirPath);
								logger.log(Level.CONFIG, Thread.currentThread() + " fromDate : " + fromDate.toString());
								logger.log(Level.CONFIG, Thread.currentThread() + " toDate : " + toDate.toString());

								if(serverLogDirPath != null)
								{
										// The copy runs on its own thread; this thread reads files
										// from its queue as they arrive.
										LogCopyThread logCopyThread = new LogCopyThread(orgId, gatheringServerID, userName, password, domainName, serverLogDirPath, localLogDirPath, owaSearchPattern, fromDate, toDate, true, "OWA");
										
										(new Thread(logCopyThread)).start();

										// Loops while the copier is still running or files are
										// still queued. For example, if copying has finished with
										// two files queued, the loop runs twice more and then
										// stops.
										while(!logCopyThread.getAllLogFilesCopiedFlag() || logCopyThread.getCopiedLogFilesListSize() > 0)
										{
												logger.log(Level.CONFIG, Thread.currentThread() + " Checking If Any Files Are Available For Parsing..");
												
												logCopyThread.checkCopiedLogFilesListSize();

												if(logCopyThread.getCopiedLogFilesListSize() > 0)
												{
														String logFile = "";
														String parentFolder = "";
														try
														{
																// Always takes the head of the queue and removes it
																// at the end of the iteration, so files are parsed
																// in queue order, one at a time.
																HashMap<Object, Object> fileDetails = logCopyThread.getCopiedLogFilesListDetails(0);
																logFile = (String) fileDetails.get("fileName");
																parentFolder = (String) fileDetails.get("parentFolder");

																// Files whose names start with "fr" in any case are
																// not parsed and get no status update, but they are
																// still deleted and removed from the queue.
																if(!logFile.toLowerCase().startsWith("fr"))
																{
																		logger.log(Level.CONFIG, Thread.currentThread() + " parsing file logFile : " + logFile + " | parentFolder: " + parentFolder);
																		OWALogTask task = new OWALogTask(gatheringServerName, orgId, logFile, parentFolder);
																		task.process();
																		// A parsed file is marked with status 3, and a file
																		// that failed is marked with status 1 in either
																		// catch.
																		LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 3);
																}
														}
														catch(OWAException e) 
														{
																LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
																// Messages go into a HashSet, so the same error from
																// many files is reported once.
																tempOwaErrorMessages.add(e.getMessage());
														}
														catch(Exception e) 
														{
																LogUtil.setLogFileProcessedStatus(gatheringServerID, logFile, parentFolder, 1);
																tempOwaErrorMessages.add(e.getMessage());
														}
														finally
														{
																// Rebuilds the local path the file was copied to,
																// including the optional parentFolder subfolder, and
																// deletes the copy whether or not parsing succeeded.
																String fileToBeDeleted =  "";
																if (parentFolder != null && !parentFolder.equals("") ) {
																	fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + gatheringServerName + File.separator + parentFolder + File.separator + logFile);
																}
																else {
																	fileToBeDeleted = new String(System.getProperty("server.dir") + File.separator + "data" + File.separator + gatheringServerName + File.separator + logFile);
																}
																new File(fileToBeDeleted).delete();
														}
														// Removed only after the finally block has run, so
														// the queue head stays the same file for the whole
														// iteration.
														logCopyThread.removeCopiedLogFilesListElement(0);
												}
										}
		
										// Errors from the copy thread itself are merged with the
										// per-file parse errors.
										if(logCopyThread.getErrorMessage() != null)
										{
												tempOwaErrorMessages.add(logCopyThread.getErrorMessage());
										}
								}
								else
								{
										tempOwaErrorMessages.add(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_owa"));
								}
								
								if(tempOwaErrorMessages.size() > 0)
								{
										errorParsingLogFile = true;
										errorMessage = constructErrorMsgString(tempOwaErrorMessages);
								}

								Long orgID = null;
		
								// The organization ID for the collected-time record comes from
								// ScheduleInfo; if no row is found, orgID stays null and is passed
								// on as null.
								DataObject scheduleCredentialDataObject = persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo", "SCHEDULE_ID"), scheduleID, 0)); 
								if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo") > 0)
								{
										Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
										if (scRow != null) {
											orgID = (Long) scRow.get("ORG_ID");
										}
								}

								java.util.Date today = new java.util.Date();
								Calendar cal = Calendar.getInstance();
								// Subtracts the zone and daylight-saving offsets from the epoch
								// time. At UTC+5:30 the offset is 19,800,000 ms, so the stored
								// timestamp is 5.5 hours earlier. setNanos(0) drops the fractional
								// second.
								int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
								Timestamp currentTime = new Timestamp(today.getTime() - offset);
								currentTime.setNanos(0);
								
								// Recorded even when errors were collected, because those errors
								// were put on fields instead of thrown.
								CommonUtil.setTaskCollectedTime("OWA Logs", orgID, currentTime);

								logger.log(Level.CONFIG, Thread.currentThread() + " OWA Logs Gathering Task startOWALogsGathering Method End...");
						}
						else
						{
								throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
						}
				}
				else
				{
						throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
				}
		}

		/**
		 * Joins the messages with "; " after each one, trailing separator included; {"A","B"}
		 * gives "A; B; " in HashSet iteration order, and an empty set gives "".
		 */
		public String constructErrorMsgString(HashSet<String> errSet)
		{
				String errMsg = "";
				for(Iterator<String> it = errSet.iterator(); it.hasNext();)
				{
						String message = it.next();
						errMsg += message + "; ";
				}
				return errMsg;
		}
		
		/**
		 * Builds a bitmask with bits 2 to 10, one for each known resource-bundle message, matched
		 * case-insensitively; any unknown message sets bit 11. For example, access denied plus
		 * logon failure gives 64 | 128 = 192, and an empty set gives 0.
		 */
		public int getErrorCode(HashSet<String> errSet)
		{
					int errorCode = 0;
					for(Iterator<String>it=errSet.iterator();it.hasNext();)
					{
					  	String message = it.next();
					  	if(message.equalsIgnoreCase(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception")))
					  	{
					  		errorCode |= (1<<2);
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.db_dump_exception"))) 
					  	{
					  		errorCode |= (1<<3);
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.log_path_not_found_error_text"))) 
					  	{
					  		errorCode |= (1<<4); 
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.no_log_files_found_text")))
					  	{
					  		errorCode |= (1<<5);
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.access_denied_text"))) 
					  	{
					  		errorCode |= (1<<6); 
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.logon_failure_text")))
					  	{
					  		errorCode |= (1<<7);
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_netpath_text")))
					  	{
					  		errorCode |= (1<<8);
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_pathname_text")))
					  	{
					  		errorCode |= (1<<9);
					  	}
					  	else if(message.equalsIgnoreCase(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa")))
					  	{
					  		errorCode |= (1<<10);
					  	}
					  	else
					  	{
					  		errorCode |= (1<<11);
					  	}
					}
					return errorCode;
		}
		
		/**
		 * A path with a colon becomes a UNC share path built from gatheringServerName. For
		 * example, on WEB01 the path C:\inetpub\logs becomes \\?\UNC\WEB01\C$\inetpub\logs\ on
		 * Windows. A path that starts with a backslash only gets a trailing separator, any other
		 * path is returned unchanged, and null stays null.
		 */
		public String formatLogDirPath(String serverLogDirPath) throws Exception
		{
				if(serverLogDirPath != null)
				{
						if(serverLogDirPath.contains(":"))
						{
								serverLogDirPath = serverLogDirPathPrefix + gatheringServerName + File.separator + serverLogDirPath.replace(":", "$") + File.separator;
						} 
						else if (serverLogDirPath.startsWith("\\"))						
						{
								serverLogDirPath = serverLogDirPath + File.separator;						
						}
				
				}
				return serverLogDirPath;
		}
}
