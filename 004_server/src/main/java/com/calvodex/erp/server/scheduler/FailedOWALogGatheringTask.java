/*
 * Runs one scheduled gathering of IIS failed-request log files for the server tied to a task
 * instance. executeTask resolves that server, checks that it is admin-enabled and calls
 * startFOWALogsGathering. startFOWALogsGathering starts a LogCopyThread that copies matching files
 * into a local folder, and meanwhile parses each copied "fr" file into a DumpWriter. Errors from
 * every stage go into one set of messages. That set decides the status and bit-flag code reported
 * to the dependency checker, and it also sets errorParsingLogFile and errorMessage, which
 * executeTask turns into a failed audit. The instance fields carry data between these methods, so
 * executeTask must fill the identifiers and server name before the gathering step reads them.
 */
package com.calvodex.erp.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.erp.server.exception.DependencyChecker;
import com.calvodex.erp.server.exception.moduleexception.ModuleException;
import com.calvodex.erp.server.gathering.owa.DumpWriter;
import com.calvodex.erp.server.gathering.owa.FailedOWALogTask;
import com.calvodex.erp.server.gathering.owa.FailedOWAWriterUtil;
import com.calvodex.erp.server.gathering.owa.OWAException;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.log.LogCopyThread;
import com.calvodex.erp.server.scheduler.util.ScheduleDataSources;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.scheduler.util.ScheduledDetails;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.DBUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FailedOWALogGatheringTask implements Task
{
	//Persistence
	private Persistence persistence;

	/**
	 * Task Identifiers
	 */
	private Long scheduleID;
	private Long taskID;
	/**
	 * Key used to find this run's GatheringServers row and its server info in ScheduledDetails.
	 */
	private Long taskInstanceID;
	/**
	 * Read from the task-engine audit row and used as the parent of the generation audit created
	 * once the gathering period is known.
	 */
	private Long auditID;
	/**
	 * Stays null until a gathering period of exactly two timestamps is found; the finally block of
	 * executeTask hands it to updateTaskGenerationAudit.
	 */
	private Long generationID;

	/**
	 * Credentials
	 */
	private String userName;
	/**
	 * Filled from the schedule's credential map and passed, with userName and domainName, to
	 * LogCopyThread for access to the remote folder.
	 */
	private String password;
	private String domainName;

	/**
	 * Server And Log Paths
	 */
	private String gatheringServerName;
	private String serverLogDirPath;
	private String localLogDirPath;
	/**
	 * IIS_FAILED_LOG_PATH after formatLogDirPath; when it is null, no copying happens and the
	 * path-information error is recorded instead.
	 */
	private String fowaServerDirLogDirPath;

	/**
	 * Gathering Period
	 */
	private Timestamp fromDate;
	/**
	 * End of the gathering period; on success it is also written back to the generation audit.
	 */
	private Timestamp toDate;

	/**
	 * UNC Prefix For Server Log Paths
	 */
	private String serverLogDirPathPrefix;

	/**
	 * The SERVER Directory Value Is Obtained From System Variable.
	 * May be used to get current work directory.
	 */
	private final String currentWorkDir = System.getProperty("server.dir");

	/**
	 * The Java literal is one backslash followed by an asterisk; it is passed to LogCopyThread as
	 * the file search pattern.
	 */
	private static String failedOwaSearchPattern = "\\*";

	/**
	 * Static, so it is shared by every instance: only the first run that fails with the
	 * license-expired message writes it to its audit, and later runs with that message set no
	 * audit text but still throw.
	 */
	private static boolean licenseFlag = false;

	/**
	 * Set by startFOWALogsGathering when any error was collected; executeTask reads both fields,
	 * resets them and then throws.
	 */
	private boolean errorParsingLogFile = false;
	private String errorMessage = null;


	private static Logger logger = Logger.getLogger("GatheringLogger");

	/*
	 * Hold the i18n resource bundle obtained from "ResourceBundleMgr".
	 */
	private static ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

	/**
	 * Counts files whose parse returned true since the last flush; on the 201st such file the
	 * writer is flushed and the count restarts at 0.
	 */
	private int recordCount = 0;

	/**
	 * Cleared by any exception in executeTask, and it gates the generation-audit update in the
	 * finally block.
	 */
	private boolean isSuccess = true;
	
	/**
	 * Method Used To Construct "FailedOWALogGatheringTask"
	 * @throws Exception
	 */
	public FailedOWALogGatheringTask() throws Exception
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task Constructor Begin...");

		// A failure to get persistence is printed and rethrown, so the task object is never built.
		try
		{
			/**
			 * Get Persistence
			 */
			this.persistence = CommonUtil.getPersistence();

			/**
			 * UNC Path Prefix For Server Log Paths
			 */
			this.serverLogDirPathPrefix = "\\\\?\\UNC\\";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task Constructor End...");
	}
	
	/**
	 * Method Used To Stop The Task
	 */
	public void stopTask() throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task - Stopped");
	}
	
	/**
	 * Method Used To Name The Task
	 */
	public String tostring()
	{
		return new String("FOWA Logs Gathering Task");
	}
	
	/**
	 * Method Used To Execute The Task
	 * @param taskContext
	 * @throws TaskExecutionException
	 */
	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task executeTask Method Begin...");

		// The schedule is removed from ScheduledDetails' waiting entries before any lookup, so
		// this happens even when a later step fails.
		ScheduledDetails.removeIfWaiting(taskContext.getScheduleID());

		this.scheduleID	= taskContext.getScheduleID();
		this.taskID = taskContext.getTaskID();
		this.taskInstanceID = taskContext.getID();
		this.auditID = (Long)taskContext.getAuditRow().get("AUDIT_ID");

		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task - The Schedule ID : "+scheduleID);
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task - The Task ID     : "+taskID);
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task - The Instance ID : "+taskInstanceID);

		try
		{
			Persistence persistence = CommonUtil.getPersistence();
			// Server ID comes from the GatheringServers row keyed by instance ID, then the name
			// from Servers; the name is set before the admin check so that later audit messages
			// can carry the "server -> " prefix.
			DataObject selectedServerDNDataObject = persistence.get("GatheringServers",new Criteria(Column.getColumn("GatheringServers","INSTANCE_ID"),this.taskInstanceID,QueryConstants.EQUAL));
			Row tempRow = selectedServerDNDataObject.getFirstRow("GatheringServers");
			Long serverID = (Long) tempRow.get("SERVER_ID");

			DataObject serversDataObject = persistence.get("Servers",new Criteria(Column.getColumn("Servers","SERVER_ID"), serverID,QueryConstants.EQUAL));
			Row serversRow = serversDataObject.getFirstRow("Servers");
			this.gatheringServerName = (String) serversRow.get("SERVER_NAME");
			Boolean isAdminEnabled = ScheduleUtil.checkServerAdminStatus(serverID);
			if(!isAdminEnabled){
				throw new Exception(rb.getString("erp.admin.scheduling.task_status.disable_servers_are_chosen"));
			}

			this.startFOWALogsGathering();		
			
			// The gathering step reports per-file and copy problems through flags rather than by
			// throwing; here they become an exception so the audit and the task fail. The flags
			// are reset first so they don't carry into the next run on this instance.
			if(errorParsingLogFile){
				logger.log(Level.INFO, Thread.currentThread()+" Error while running the fowa log gathering");
				String tempErrorMessage = this.errorMessage;
				if(tempErrorMessage == null){
					tempErrorMessage = "Error while parsing";
				}
				this.errorParsingLogFile = false;
				this.errorMessage = null;
				throw new Exception(tempErrorMessage);
			}
		}
		catch(Exception e)
		{
			this.isSuccess = false;
			e.printStackTrace();
			// The audit text is picked in this order: a null message gives the generic failure
			// text; the license-expired text is written only once across all instances; any other
			// text is prefixed with the server name when it is known.
			String message = e.getMessage();
			if(message == null){
				if(this.gatheringServerName != null){
					taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
				else{
					taskContext.setAuditStatusMessage(rb.getString("erp.admin.taskScheduling.gathering_failed_text"));
				}
			}
			else{
				if(message.equals(rb.getString("erp.admin.taskScheduling.license_expired_disable_schedules_text"))){
					if(licenseFlag == false){
						taskContext.setAuditStatusMessage(e.getMessage());
						licenseFlag = true;
					}
				}
				else{
					if(this.gatheringServerName != null){
						taskContext.setAuditStatusMessage(this.gatheringServerName+" -> "+e.getMessage());
					}
					else{
						taskContext.setAuditStatusMessage(e.getMessage());
					}
				}
			}

			// Each failure path ends here, so the task engine always sees a
			// TaskExecutionException.
			throw new TaskExecutionException(e.getMessage());
		}finally{
			// When a run succeeds, this writes toDate to the generation audit created from
			// fromDate.
			if(isSuccess){
				CommonUtil.updateTaskGenerationAudit(this.toDate, this.generationID);
			}
		}
		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task executeTask Method End...");
	}

	/**
	 * Method Used To Start Failed OWA Logs Gathering
	 * @throws Exception
	 */
	public void startFOWALogsGathering() throws Exception
	{
		// Collects the distinct error messages from setup, copying, parsing and closing;
		// duplicates, such as the same parse error on many files, are kept once.
		HashSet<String> tempfowaErrorMessages = new HashSet<String>();

		logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task startOWALogsGathering Method Begin...");

		/**
		 * Construct:
		 * 1. Instances - Server ID
		 */
		HashMap taskInstanceServerInfo = ScheduledDetails.getTaskInstanceServerInfo(this.taskInstanceID);
		Long gatheringServerID = (Long)taskInstanceServerInfo.get("SERVER_ID");
		String serverStatus = (String)taskInstanceServerInfo.get("STATUS");
		Long orgId = (Long)taskInstanceServerInfo.get("ORG_ID");

		// Every lookup value and the server name must be present; otherwise the else branch at the
		// end throws the server-information error.
		if(gatheringServerID != null && this.gatheringServerName != null && serverStatus != null && orgId != null)
		{
			// The status is compared case-insensitively, so "UNMANAGED" also stops the run before
			// credentials or files are touched.
			if(serverStatus.equalsIgnoreCase("Unmanaged")){
				throw new Exception(rb.getString("erp.admin.taskScheduling.server_unmanaged"));
			}
			/**
			 * Construct:
			 * 1. Credentials
			 */	
			Hashtable<String,String> credentialMap = ScheduleDataSources.getCredentialsMap(this.scheduleID);
			userName = credentialMap.get("userName");
			password = credentialMap.get("password");
			domainName = credentialMap.get("domainName");

			/**
			 * Construct:
			 * 1. Server Path Of Folder Containing Log Files
			 * 2. Local Directory To Hold The Log Files
			 */
			Persistence pers = CommonUtil.getPersistence();
			String[] columnList = {"SERVER_ID","IIS_FAILED_LOG_PATH"};
			// The query loads SERVER_ID and IIS_FAILED_LOG_PATH for all servers, and the row for
			// this server is then picked from the result with criteria1.
			SelectQuery serverSq = new SelectQueryImpl(Table.getTable("Servers"));
			serverSq.addSelectColumns(DBUtil.getSelectColumnList("Servers", columnList));
			DataObject serversDataObject = pers.get(serverSq);
			Criteria criteria1 = new Criteria(Column.getColumn("Servers","SERVER_ID"),gatheringServerID,QueryConstants.EQUAL);
			Row serverRow = serversDataObject.getRow("Servers",criteria1);
			this.fowaServerDirLogDirPath = formatLogDirPath((String) serverRow.get("IIS_FAILED_LOG_PATH"));
			/**
			 *
			 * 2. From Date And To Date
			 */
			ArrayList<Timestamp> gatheringPeriod = ScheduledDetails.getLogGatheringPeriodInfo(this.scheduleID,this.taskInstanceID);

			// The period must hold exactly [fromDate, toDate]; any other size throws the
			// period-information error.
			if(gatheringPeriod.size() == 2)
			{
				this.fromDate = gatheringPeriod.get(0);
				this.toDate = gatheringPeriod.get(1);
				this.generationID = CommonUtil.addTaskGenerationAudit(this.auditID, this.fromDate);
				// The local target is server.dir/data/<server name>/ with a trailing separator;
				// the cleanup in the parse loop rebuilds the same prefix.
				this.localLogDirPath = new String(this.currentWorkDir+File.separator+"data"+File.separator+this.gatheringServerName+File.separator);

				/**
				 * Check If "Data" Directory Exists & Create The Directory If It Does Not Exists
				 */
				File tempDir = new File(this.currentWorkDir+File.separator+"data"+File.separator);
				if(!tempDir.exists())
				{
					logger.log(Level.CONFIG, Thread.currentThread()+" '"+this.currentWorkDir+"\\Data' Directory Does Not Exists. Creating The Directory...");
					// mkdir creates only one level, so the data folder must exist before the
					// per-server folder below it can be made.
					tempDir.mkdir();
				}
				else
				{
					logger.log(Level.CONFIG, Thread.currentThread()+" '"+this.currentWorkDir+"\\Data' Directory Exists.");
				}

				/**
				 * Check If "Local" Directory Exists & Create The Directory If It Does Not Exists
				 */
				File tempFile = new File(this.localLogDirPath);
				if(!tempFile.exists())
				{
					logger.log(Level.CONFIG, Thread.currentThread()+" "+this.localLogDirPath+" Does Not Exists. Creating The Directory...");
					tempFile.mkdir();
				}
				else
				{
					logger.log(Level.CONFIG, Thread.currentThread()+" "+this.localLogDirPath+" Exists.");
				}

				logger.log(Level.CONFIG, Thread.currentThread()+" serverLogDirPath : "	+ this.serverLogDirPath);
				logger.log(Level.CONFIG, Thread.currentThread()+" fowaServerDirLogDirPath : "+ this.fowaServerDirLogDirPath);
				logger.log(Level.CONFIG, Thread.currentThread()+" localLogDirPath : "		+ this.localLogDirPath);
				logger.log(Level.CONFIG, Thread.currentThread()+" fromDate : "				+ this.fromDate.toString());
				logger.log(Level.CONFIG, Thread.currentThread()+" toDate : "				+ this.toDate.toString());

				/**
				 * Start Parsing & Dumping
				 */
				if(this.fowaServerDirLogDirPath != null)
				{
					DumpWriter owaWriter = null;

					try
					{
						// The writer is opened before the copy thread starts, and the outer
						// finally always closes it, even after a failure.
						owaWriter = new DumpWriter(this.gatheringServerName, gatheringServerID, orgId, "FailedOWA",FailedOWAWriterUtil.getInstance());
						/**
						 * Construct Failed OWA Thread & Start It
						 */
						logger.log(Level.CONFIG, Thread.currentThread()+" Failed OWA Logs Gathering Task FailedOWALogThread Begin...");
						LogCopyThread owaLogCopyThread = new LogCopyThread(orgId, gatheringServerID, this.userName, this.password, this.domainName, this.fowaServerDirLogDirPath, this.localLogDirPath, failedOwaSearchPattern, this.fromDate, this.toDate, true, "FOWA");
						// Copying runs on its own thread while this thread drains the copied-file
						// list.
						new Thread(owaLogCopyThread).start();

						/**
						 * Parsing Failed OWA Logs
						 */
						while(!owaLogCopyThread.getAllLogFilesCopiedFlag() || owaLogCopyThread.getCopiedLogFilesListSize() > 0)
						{
							// The loop keeps going while copying is unfinished or copied files are
							// still queued, so files that are queued just before the all-copied
							// flag is set are still parsed.
							logger.log(Level.CONFIG, Thread.currentThread()+" Checking If Any Files Are Available For Parsing..");
							owaLogCopyThread.checkCopiedLogFilesListSize();

							if(owaLogCopyThread.getCopiedLogFilesListSize() > 0)
							{

								String logFile = "";
								String parentFolder = "";
								try
								{
									// The head of the list is always taken and removed only after
									// processing, so files are handled in the order they were
									// queued.
									HashMap<Object, Object> fileDetails = owaLogCopyThread.getCopiedLogFilesListDetails(0);
									logFile = (String) fileDetails.get("fileName");
									parentFolder = (String) fileDetails.get("parentFolder");
									// Only names starting with "fr" in any case are parsed, for
									// example "FR000012.xml"; other copied files are just deleted.
									if(logFile.toLowerCase().startsWith("fr")){
										FailedOWALogTask parser = new FailedOWALogTask(this.gatheringServerName, orgId, logFile, owaWriter,parentFolder);
										if(parser.process()){
											recordCount++;
										}
										if(recordCount>200){
											owaWriter.flush();
											recordCount = 0;
										}
									}
								}
								catch(OWAException e)
								{

									// OWAException messages are recorded as they stand and map to
									// a specific bit in getErrorCode when they match a known text.
									tempfowaErrorMessages.add(e.getMessage());

								}
								catch(Exception e)
								{
									// A message that is null, the literal "null" or empty is
									// replaced by the single localized parsing-exception text,
									// which getErrorCode maps to bit 4.
									if(e.getMessage() != null && !e.getMessage().equals("null") && !e.getMessage().equals("")){
										tempfowaErrorMessages.add(e.getMessage());
									}
									else if(!tempfowaErrorMessages.contains(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception")))
									{
										tempfowaErrorMessages.add(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"));
									}
								}
								finally{
									// The local copy is deleted whether parsing worked or not,
									// under parentFolder when one is given; the boolean result of
									// delete is not checked.
									String fileToBeDeleted = "";
									if(parentFolder != null && !parentFolder.equals("")){
										fileToBeDeleted = new String(System.getProperty("server.dir")+File.separator+"data"+File.separator+this.gatheringServerName+File.separator+ parentFolder +File.separator+logFile);
									}
									else{
										fileToBeDeleted = new String(System.getProperty("server.dir")+File.separator+"data"+File.separator+this.gatheringServerName+File.separator+logFile);
									}
									new File(fileToBeDeleted).delete();
								}

								owaLogCopyThread.removeCopiedLogFilesListElement(0);
							}
						}
						// The copy thread's own error, such as a bad path or a logon failure, is
						// added only after the loop ends.
						if(owaLogCopyThread.getErrorMessage() != null){
							tempfowaErrorMessages.add(owaLogCopyThread.getErrorMessage());
						}

					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						// Setup failures, such as the writer or thread not being created, fall
						// back to the parsing-exception text when the message is null.
						tempfowaErrorMessages.add(ex.getMessage() != null ? ex.getMessage() : rb.getString("erp.loggathering.failed_owa_logon.parsing_exception"));
					}
					finally
					{
						if(owaWriter != null)
						{	
							try{
								owaWriter.close();
							}
							catch(ModuleException me){
								me.printStackTrace();
								// A failed close is recorded as the db-dump text, which
								// getErrorCode maps to bit 8.
								tempfowaErrorMessages.add(rb.getString("erp.loggathering.db_dump_exception"));
							}
						}
					}
				}
				else
				{
					// This text maps to bit 1024 in getErrorCode.
					tempfowaErrorMessages.add(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"));
				}

				HashMap<String, String> inputs = new HashMap<String, String>();
				inputs.put("orgId", orgId.toString());
				inputs.put("serverId", gatheringServerID.toString());
				String moduleName = null;
				String errorCodeStr = null;
				String apiName = null;
				// With no errors, the handler gets status "0" and null module, api and error-code
				// values.
				Integer status = 0;

				if(tempfowaErrorMessages.size() > 0){
					errorParsingLogFile = true;
					// The default is "not configured" with base code 1; when FAILED_OWA_DATA
					// already has rows for this server, it becomes a gathering error with base
					// code 0 and the joined messages.
					moduleName = "IIS_FRT_NOT_CONFIGURED";
					apiName="IIS_FRT_NOT_CONFIGURED_API";
					errorCodeStr = "1";
					Criteria c = new Criteria (Column.getColumn("FAILED_OWA_DATA", "SERVER_ID"), gatheringServerID, QueryConstants.EQUAL);
					errorMessage = rb.getString("erp.report.dependency_checker.owa.frt_not_configured");
					if(!DBUtil.isTableEmpty("FAILED_OWA_DATA", c)){
						moduleName = "IIS_FRT_GatheringError";
						apiName = "IIS_FRT_GatheringError_API";
						errorMessage = this.constructErrorMsgString(tempfowaErrorMessages);
						errorCodeStr = "0";
					}
					status = 1;
					// The base code is ORed with the message bits; for example, an empty table
					// with parse and access-denied errors gives 1 | 4 | 64 = 69.
					Integer errorCode = ((errorCodeStr != null && !errorCodeStr.equals(""))? Integer.parseInt(errorCodeStr):0);
					int err =  this.getErrorCode(tempfowaErrorMessages);
					errorCode = errorCode | err;
					inputs.put("moduleName", moduleName);
					inputs.put("apiName", apiName);
					inputs.put("errorCode",errorCode.toString());
					inputs.put("status", status.toString());

					logger.log(Level.INFO, Thread.currentThread()+" Failed Owa Logon Error msg : "+ errorMessage);
				}
				else{
					inputs.put("moduleName", moduleName);
					inputs.put("apiName",apiName);
					inputs.put("errorCode",errorCodeStr);
					inputs.put("status", status.toString());
				}
				// The handler is updated on both paths, so a clean run clears an earlier error
				// state.
				DependencyChecker.getInstance().getHandler("OWA_FAILED_LOGON",null).updateStatus(inputs);

				Long orgID = null;
				// The org ID for the collected time comes from ScheduleInfo rather than the server
				// info; it stays null when no schedule row exists.
				DataObject scheduleCredentialDataObject = this.persistence.get("ScheduleInfo", new Criteria(Column.getColumn("ScheduleInfo","SCHEDULE_ID"),this.scheduleID,QueryConstants.EQUAL));
				if(scheduleCredentialDataObject != null && scheduleCredentialDataObject.size("ScheduleInfo")>0)
				{
					Row scRow = scheduleCredentialDataObject.getFirstRow("ScheduleInfo");
					if(scRow != null)
					{
						orgID = (Long) scRow.get("ORG_ID");
					}
				}
				/**
				 * Set log collected time
				 */				
				Date today = new Date();
				Calendar cal = Calendar.getInstance();
				// The zone and DST offsets are subtracted from the current instant; at UTC+1 with
				// no DST, 3600000 ms is taken off.
				int offset = cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET);
				Timestamp currentTime = new Timestamp(today.getTime()-offset);
				// Setting nanos to zero also drops the milliseconds, so the stored time has whole
				// seconds.
				currentTime.setNanos(0);
				
				CommonUtil.setTaskCollectedTime("Failed OWA Logs", orgID, currentTime);
			}
			else
			{
				throw new Exception(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_log_gathering_period_information_text"));
			}

			logger.log(Level.CONFIG, Thread.currentThread()+" FOWA Logs Gathering Task startOWALogsGathering Method End...");
		}
		else
		{
			throw new Exception(rb.getString("erp.taskScheduling.getServerInfo.Unable_to_retrieve_gathering_servers_information_from_database_text"));
		}
	}

	/**
	 * Method to construct the error message.
	 * @param errSet
	 * @return
	 */
	public String constructErrorMsgString(HashSet<String> errSet){
		// Each message is followed by "; " in HashSet iteration order, which is not fixed;
		// {"a","b"} can give "a; b; " or "b; a; ", and an empty set gives "".
		String errMsg = "";

		for (Iterator<String> it = errSet.iterator(); it.hasNext();) {
			String message =  it.next();
			errMsg = errMsg + message + "; ";
		}
		return errMsg;
	}

	/**
	 * Mehtod to get ErrorCode from the Error Message, an integer representing the error
	 */

	public int getErrorCode(HashSet<String> errSet){
		// Each message is compared case-insensitively against the localized texts and sets the
		// first matching bit; an unmatched message sets 2048. Bits are ORed, so {access denied,
		// "xyz"} gives 64 | 2048 = 2112, and bit 1 comes only from the base code in the caller.
		int errorCode = 0;
		for (Iterator<String> it = errSet.iterator(); it.hasNext();) {
			String message = it.next();
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.failed_owa_logon.parsing_exception")))	{
				errorCode = errorCode | 4; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.db_dump_exception"))){
				errorCode = errorCode | 8; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.log_path_not_found_error_text"))){
				errorCode = errorCode | 16; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.no_log_files_found_text"))){
				errorCode = errorCode | 32; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.access_denied_text"))){
				errorCode = errorCode | 64; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.logon_failure_text"))){
				errorCode = errorCode | 128; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_netpath_text"))){
				errorCode = errorCode | 256; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.loggathering.bad_pathname_text"))){
				errorCode = errorCode | 512; continue;
			}
			if(message.equalsIgnoreCase(rb.getString("erp.taskScheduling.logGathering.Unable_to_get_server_log_files_path_information_text_failed_owa"))){
				errorCode = errorCode | 1024; continue;
			}
			errorCode = errorCode | 2048;
		}
		return errorCode;
	}

	/**
	 * A path with a colon becomes a long UNC admin-share path, so server "srv1" with "C:\logs"
	 * gives "\\?\UNC\srv1\C$\logs" plus File.separator. A path starting with a backslash only
	 * gains a trailing separator, and any other path, null included, is returned as is.
	 * gatheringServerName and the prefix must already be set.
	 */
	public String formatLogDirPath(String serverLogDirPath) throws Exception{
		if(serverLogDirPath != null){
			if(serverLogDirPath.contains(":")){
				serverLogDirPath = this.serverLogDirPathPrefix + this.gatheringServerName+File.separator+serverLogDirPath.replace(":", "$")+File.separator ;
			}
			else if(serverLogDirPath.startsWith("\\")){
				serverLogDirPath = serverLogDirPath +File.separator;
			}
		}
		return serverLogDirPath;
	}

}
